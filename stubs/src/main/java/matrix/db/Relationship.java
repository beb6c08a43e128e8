// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** A connection of the store, named by its id (or physical id). Its name is its id. */
public class Relationship extends ErrorObject {

    private final String relId;
    private boolean opened;

    public Relationship(String relId) {
        this.relId = relId == null ? "" : relId.trim();
    }

    /** @return the store connection; fails as the host does when it does not exist */
    HostStore.Conn conn() throws MatrixException {
        return Kernel.connection(relId);
    }

    private HostStore.Conn lookup() {
        HostStore.Item item = relId.isEmpty() ? null : Kernel.store().find(relId);
        return item != null && item.isConnection() ? (HostStore.Conn) item : null;
    }

    @Override
    public void open(Context context) throws MatrixException {
        conn();
        opened = true;
    }

    public void close(Context context) throws MatrixException {
        opened = false;
    }

    public boolean isOpen() {
        return opened;
    }

    public boolean exists(Context context) throws MatrixException {
        return lookup() != null;
    }

    /** Writes pending changes: changes go to the store at once, so it checks the connection is there. */
    public void update(Context context) throws MatrixException {
        Kernel.checkWrite(context);
        conn();
    }

    /** Deletes the connection (and the connections at its ends). */
    public void remove(Context context) throws MatrixException {
        Kernel.checkWrite(context);
        Kernel.store().delete(conn().id);
        opened = false;
    }

    /** @return the id of the connection */
    @Override
    public String getName() {
        return relId;
    }

    public String getTypeName() {
        HostStore.Conn conn = lookup();
        return conn == null ? "" : conn.type;
    }

    public RelationshipType getRelationshipType() {
        return new RelationshipType(getTypeName());
    }

    /** @return the item at the from end (an object, or a connection for a connection to a connection) */
    public BusinessObject getFrom() {
        HostStore.Conn conn = lookup();
        return new BusinessObject(conn == null ? "" : conn.fromId);
    }

    /** @return the item at the to end */
    public BusinessObject getTo() {
        HostStore.Conn conn = lookup();
        return new BusinessObject(conn == null ? "" : conn.toId);
    }

    @Override
    public String toString() {
        return relId;
    }

    // ---------------------------------------------------------------- attributes

    public Attribute getAttributeValues(Context context, String attribute) throws MatrixException {
        return Attributes.get(conn(), attribute);
    }

    public Attribute getAttributeValues(Context context, String attribute, boolean withType) throws MatrixException {
        return Attributes.get(conn(), attribute);
    }

    public AttributeList getAttributeValues(Context context, boolean withType) throws MatrixException {
        return Attributes.all(conn());
    }

    public AttributeList getAttributeValues(Context context, StringList attributes, boolean withType) throws MatrixException {
        return Attributes.some(conn(), attributes);
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        Kernel.checkWrite(context);
        Attributes.set(conn(), attributes);
    }

    // ---------------------------------------------------------------- selects

    public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] relIds,
            StringList selects) throws MatrixException {
        RelationshipWithSelectList list = new RelationshipWithSelectList();
        for (String id : relIds) {
            list.add(new RelationshipWithSelect(Kernel.connection(id).id, selects));
        }
        return list;
    }
}
