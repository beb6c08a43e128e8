// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.util;

/** A failure reported by the host; further messages can be added to it. */
public class MatrixException extends Exception {

    private final StringBuilder extraMessages = new StringBuilder();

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

    /** Adds a message line to the error. */
    public void addMessage(String message) {
        if (message != null && !message.isEmpty()) {
            extraMessages.append('\n').append(message);
        }
    }

    @Override
    public String getMessage() {
        String base = super.getMessage();
        if (extraMessages.length() == 0) {
            return base;
        }
        return (base == null ? "" : base) + extraMessages;
    }
}
