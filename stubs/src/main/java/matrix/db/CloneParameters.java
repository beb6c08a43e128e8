// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** What a clone is made with: name, revision and vault of the copy and how it is made. */
public class CloneParameters {

    private final String name;
    private final String revision;
    private final String vault;
    private final boolean cloneChildren;

    public CloneParameters(String name, String revision, String vault, boolean copyFiles, boolean copyConnections,
            boolean cloneChildren, String childType, String childPolicy, String childVault, String instanceName,
            String instanceTitle, int reviseOption, int keepHistory) {
        this.name = name;
        this.revision = revision;
        this.vault = vault;
        this.cloneChildren = cloneChildren;
    }

    String getName() {
        return name;
    }

    String getRevision() {
        return revision;
    }

    String getVault() {
        return vault;
    }

    boolean isCloneChildren() {
        return cloneChildren;
    }
}
