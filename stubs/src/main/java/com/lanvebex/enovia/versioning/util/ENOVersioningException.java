// Stands in for the host server's versioning API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.versioning.util;

/** Failure of a versioning service. */
public class ENOVersioningException extends Exception {

    private static final long serialVersionUID = 1L;

    public ENOVersioningException(String message) {
        super(message);
    }
}
