// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;

/**
 * Runs a command of the host's command language (see {@link MqlInterpreter}) on the store.
 * $1, $2 ... in the command stand for the arguments. A command the host refuses makes
 * executeCommand return false, with the reason in getError().
 */
public class MQLCommand {

    private String result = "";
    private String error = "";

    public MQLCommand() {
    }

    public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
        result = "";
        error = "";
        if (context == null) {
            throw new MatrixException("No context to run the MQL command '" + command + "'");
        }
        try {
            result = MqlInterpreter.run(context, command, args);
            return true;
        } catch (MqlInterpreter.Failure e) {
            error = e.getMessage() == null ? "" : e.getMessage();
            return false;
        }
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
