// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;

/** A list of files. */
public class FileList extends ArrayList<File> {

    private static final long serialVersionUID = 1L;

    public File firstElement() {
        return get(0);
    }
}
