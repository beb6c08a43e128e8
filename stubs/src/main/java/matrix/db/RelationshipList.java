// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;

/** A list of connections. */
public class RelationshipList extends ArrayList<Relationship> {

    private static final long serialVersionUID = 1L;

    public Relationship elementAt(int index) {
        return get(index);
    }
}
