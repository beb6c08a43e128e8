// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import matrix.util.MatrixException;

/** The failure of an application framework call (a kernel failure with the framework's message). */
public class FrameworkException extends MatrixException {

    public FrameworkException(String message) {
        super(message);
    }

    public FrameworkException(Throwable cause) {
        super(cause);
    }
}
