// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model;

/** Failure of a platform model service. */
public class CommonWebException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommonWebException(String message) {
        super(message);
    }

    public CommonWebException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommonWebException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
