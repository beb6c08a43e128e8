// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;

/** A list of connections with select values. */
public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {

    private static final long serialVersionUID = 1L;

    public RelationshipWithSelect elementAt(int index) {
        return get(index);
    }

    public RelationshipWithSelect getElement(int index) {
        return get(index);
    }
}
