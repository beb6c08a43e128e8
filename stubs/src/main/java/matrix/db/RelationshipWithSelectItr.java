// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** Walks a list of connections with select values: next() moves on and says whether there is one, obj() gives it. */
public class RelationshipWithSelectItr {

    private final RelationshipWithSelectList list;
    private int index = -1;

    public RelationshipWithSelectItr(RelationshipWithSelectList list) {
        this.list = list == null ? new RelationshipWithSelectList() : list;
    }

    public boolean next() {
        if (index < list.size()) {
            index++;
        }
        return index < list.size();
    }

    public RelationshipWithSelect obj() {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }
}
