// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.exception;

/** A modeler operation that failed. */
public class PLMxModelerException extends Exception {

    public PLMxModelerException(String message) {
        super(message);
    }

    public PLMxModelerException(String message, Throwable cause) {
        super(message, cause);
    }
}
