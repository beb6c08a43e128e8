// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;

/** What business objects and connections share as host objects: a name and opening. */
public abstract class ErrorObject {

    /** @return the name (of an object) or the id (of a connection) */
    public abstract String getName();

    public abstract void open(Context context) throws MatrixException;
}
