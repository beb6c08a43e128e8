// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** A relationship type of the schema. */
public class RelationshipType {

    private final String name;

    public RelationshipType(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    /** Fails as the host does for a relationship type the schema lacks. */
    public void open(Context context) throws MatrixException {
        if (!Kernel.store().hasRelationshipType(name)) {
            throw new MatrixException("Relationship type '" + name + "' does not exist");
        }
    }

    public void open(Context context, boolean forUpdate) throws MatrixException {
        open(context);
    }

    public void close(Context context) throws MatrixException {
    }

    /** @return the parent relationship type (none for a top one) */
    public StringList getParents(Context context) throws MatrixException {
        open(context);
        StringList parents = new StringList();
        parents.addAll(Kernel.parents(name));
        return parents;
    }

    @Override
    public String toString() {
        return name;
    }
}
