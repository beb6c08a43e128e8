// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException() {
        super();
    }

    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(String message, Throwable cause) {
        super(message, cause);
    }

    public MatrixException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
