// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A query for business objects: type, name, revision, vault and owner patterns ('*' wildcards,
 * comma lists), derived types when expandType is set, and a where clause.
 */
public class Query {

    private String type = "*";
    private String name = "*";
    private String revision = "*";
    private String vault = "*";
    private String owner = "*";
    private String where = "";
    private boolean expandType;

    public Query() {
    }

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setBusinessObjectName(String name) {
        this.name = name;
    }

    public void setBusinessObjectRevision(String revision) {
        this.revision = revision;
    }

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public void setOwnerPattern(String owner) {
        this.owner = owner;
    }

    public void setWhereExpression(String where) {
        this.where = where == null ? "" : where;
    }

    public void setExpandType(boolean expandType) {
        this.expandType = expandType;
    }

    /** @return the objects found with the values of the selects, read now */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        List<BusinessObjectWithSelect> found = new ArrayList<BusinessObjectWithSelect>();
        for (HostStore.Obj obj : find(type, name, revision, vault, owner, where, expandType)) {
            found.add(new BusinessObjectWithSelect(obj.id, selects));
        }
        return new QueryIterator(found);
    }

    public void close(Context context) throws MatrixException {
    }

    /**
     * The kernel's where clause evaluation for the host's own layers above it (the applications
     * and platform stand-ins); the program evaluates where clauses through MQL.
     *
     * @return whether the object or connection satisfies the where clause (an empty clause is
     *         satisfied)
     */
    public static boolean satisfies(String itemId, String where) throws MatrixException {
        return new Where(where).test(itemId);
    }

    /**
     * The kernel's type pattern matching for the host's own layers above it.
     *
     * @return whether the type matches the pattern (a comma list, '*' and '?' wildcards; a name
     *         without wildcards also matches its derived types)
     */
    public static boolean typeMatches(String pattern, String type) {
        return Kernel.typeMatches(pattern, type, true);
    }

    /** @return the store objects that match the patterns and the where clause, in creation order */
    static List<HostStore.Obj> find(String type, String name, String revision, String vault, String owner, String where,
            boolean expandType) throws MatrixException {
        Where clause = new Where(where);
        List<HostStore.Obj> result = new ArrayList<HostStore.Obj>();
        for (HostStore.Obj obj : Kernel.store().objects()) {
            if (Kernel.typeMatches(type, obj.type, expandType) && Kernel.matches(name, obj.name)
                    && Kernel.matches(revision, obj.revision) && Kernel.matches(vault, obj.vault)
                    && Kernel.matches(owner, obj.owner) && clause.test(obj.id)) {
                result.add(obj);
            }
        }
        return result;
    }
}
