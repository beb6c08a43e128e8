// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

/** Anything a navigation walks through: a business object or a connection. */
public interface INavBus {
}
