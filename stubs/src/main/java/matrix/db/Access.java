// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** The accesses that a user has on an object. The store keeps no access rules, so all or none are granted. */
public class Access {

    private final boolean granted;

    Access(boolean granted) {
        this.granted = granted;
    }

    public boolean hasReadAccess() {
        return granted;
    }

    public boolean hasModifyAccess() {
        return granted;
    }
}
