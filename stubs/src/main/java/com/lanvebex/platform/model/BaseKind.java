// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model;

/** What an {@link Oxid} identifies: a business object or a connection of the store. */
public enum BaseKind {
    businessobject,
    connection
}
