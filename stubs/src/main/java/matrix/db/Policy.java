// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;

/**
 * A policy of the schema. Its revision sequence starts with the revision that the first
 * revisions of its objects carry ("A" when it governs none yet) and counts up from there.
 */
public class Policy {

    private final String name;

    public Policy(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    /** Fails as the host does for a policy the schema lacks. */
    public void open(Context context) throws MatrixException {
        if (!Kernel.store().policies().contains(name)) {
            throw new MatrixException("Policy '" + name + "' does not exist");
        }
    }

    public void close(Context context) throws MatrixException {
    }

    public String getFirstInSequence(Context context) throws MatrixException {
        return Kernel.firstLabel(name);
    }

    /** @return the label at that position (0 = the first) of the sequence */
    public String getNthInMinorSequence(Context context, int position) throws MatrixException {
        if (position < 0) {
            throw new MatrixException("No revision at position " + position + " of policy '" + name + "'");
        }
        return Kernel.nthLabel(name, position);
    }

    @Override
    public String toString() {
        return name;
    }
}
