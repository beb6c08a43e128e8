// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.dbutil.SelectUser;
import matrix.util.MatrixException;

/** An admin command object, by name. The store keeps no admin commands. */
public class Command {

    private final String name;

    public Command(Context context, String name) {
        this.name = name == null ? "" : name;
    }

    /** Fails: the store keeps no admin commands, so none has users. */
    public SelectUser getUsers() throws MatrixException {
        throw new MatrixException("Command '" + name + "' does not exist: the host stand-in keeps no admin commands");
    }
}
