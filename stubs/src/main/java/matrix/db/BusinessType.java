// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** A type of the schema. */
public class BusinessType {

    private final String name;
    private final Vault vault;

    public BusinessType(String name, Vault vault) {
        this.name = name == null ? "" : name;
        this.vault = vault;
    }

    public String getName() {
        return name;
    }

    /** @return the parent type (none for a top type); fails for a type the schema lacks */
    public StringList getParents(Context context) throws MatrixException {
        if (!Kernel.store().hasType(name)) {
            throw new MatrixException("Type '" + name + "' does not exist");
        }
        StringList parents = new StringList();
        parents.addAll(Kernel.parents(name));
        return parents;
    }

    @Override
    public String toString() {
        return name;
    }
}
