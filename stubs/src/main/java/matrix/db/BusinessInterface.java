// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** An interface that objects and connections carry, by name. */
public class BusinessInterface {

    private final String name;
    private final Vault vault;

    public BusinessInterface(String name, Vault vault) {
        this.name = name == null ? "" : name;
        this.vault = vault;
    }

    public String getName() {
        return name;
    }

    /** Fails as the host does for an interface that no item of the store carries. */
    public void open(Context context) throws MatrixException {
        if (!Kernel.interfaceKnown(name) && !Kernel.store().hasType(name)) {
            throw new MatrixException("Interface '" + name + "' does not exist");
        }
    }

    /** @return the parent interfaces (declared in the schema as the parent type of that name) */
    public StringList getParents(Context context) throws MatrixException {
        StringList parents = new StringList();
        parents.addAll(Kernel.parents(name));
        return parents;
    }

    @Override
    public String toString() {
        return name;
    }
}
