// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.calnera.apps.domain.util.MapList;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A business object of the store, named by its id (or physical id) or by type, name, revision
 * and vault. The getters read the store as it is now; writes go to the store at once.
 */
public class BusinessObject extends ErrorObject {

    private String objectId;
    private String type;
    private String name;
    private String revision;
    private String vault;
    private boolean opened;

    public BusinessObject(String objectId) {
        this.objectId = objectId == null ? "" : objectId.trim();
    }

    public BusinessObject(String type, String name, String revision, String vault) {
        this.objectId = "";
        this.type = type;
        this.name = name;
        this.revision = revision == null ? "" : revision;
        this.vault = vault;
    }

    // ---------------------------------------------------------------- identity

    /** @return the store object, or null when there is none (yet) */
    private HostStore.Obj lookup() {
        if (!objectId.isEmpty()) {
            HostStore.Item item = Kernel.store().find(objectId);
            return item == null || item.isConnection() ? null : (HostStore.Obj) item;
        }
        if (type != null && name != null) {
            // type, name and revision name one object across the vaults
            HostStore.Obj obj = Kernel.find(type, name, revision);
            if (obj != null) {
                objectId = obj.id;
            }
            return obj;
        }
        return null;
    }

    /** @return the store object; fails as the host does when it does not exist */
    HostStore.Obj obj() throws MatrixException {
        HostStore.Obj obj = lookup();
        if (obj == null) {
            throw new MatrixException("Business Object '" + describe() + "' does not exist");
        }
        return obj;
    }

    private String describe() {
        return objectId.isEmpty() ? type + " " + name + " " + revision : objectId;
    }

    /** Becomes the given store object. */
    void bind(HostStore.Obj obj) {
        objectId = obj.id;
        type = obj.type;
        name = obj.name;
        revision = obj.revision;
        vault = obj.vault;
    }

    public void open(Context context) throws MatrixException {
        bind(obj());
        opened = true;
    }

    public void open(Context context, boolean forUpdate) throws MatrixException {
        if (forUpdate) {
            Kernel.checkWrite(context);
        }
        open(context);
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

    /** Writes pending changes: changes go to the store at once, so it checks the object is there. */
    public void update(Context context) throws MatrixException {
        Kernel.checkWrite(context);
        obj();
    }

    /** Deletes the object and its connections. */
    public void remove(Context context) throws MatrixException {
        Kernel.checkWrite(context);
        Kernel.store().delete(obj().id);
        opened = false;
    }

    /** @return the id, "" when the object is named by type, name and revision and does not exist */
    public String getObjectId() {
        lookup();
        return objectId;
    }

    public String getObjectId(Context context) throws MatrixException {
        obj();
        return objectId;
    }

    @Override
    public String getName() {
        HostStore.Obj obj = lookup();
        return obj != null ? obj.name : name == null ? "" : name;
    }

    public String getRevision() {
        HostStore.Obj obj = lookup();
        return obj != null ? obj.revision : revision == null ? "" : revision;
    }

    public String getTypeName() {
        HostStore.Obj obj = lookup();
        return obj != null ? obj.type : type == null ? "" : type;
    }

    public String getVault() {
        HostStore.Obj obj = lookup();
        return obj != null ? obj.vault : vault == null ? "" : vault;
    }

    @Override
    public String toString() {
        return getObjectId();
    }

    // ---------------------------------------------------------------- basics

    public String getDescription(Context context) throws MatrixException {
        return obj().description;
    }

    public void setDescription(Context context, String description) throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj obj = obj();
        obj.description = description == null ? "" : description;
        Kernel.store().touch(obj, "description=" + obj.description);
    }

    public User getOwner(Context context) throws MatrixException {
        return new User(obj().owner);
    }

    public void setOwner(Context context, String owner) throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj obj = obj();
        obj.owner = owner == null ? "" : owner;
        Kernel.store().touch(obj, "owner=" + obj.owner);
    }

    /** Sets the owner, organization and project of the object (each flag says whether to keep the history). */
    public void setOwnership(Context context, boolean historyOwner, boolean historyOrganization, boolean historyProject,
            String owner, String organization, String project) throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj obj = obj();
        obj.owner = owner == null ? "" : owner;
        obj.organization = organization == null ? "" : organization;
        obj.project = project == null ? "" : project;
        Kernel.store().touch(obj, "owner=" + obj.owner + " organization=" + obj.organization + " project=" + obj.project);
        Kernel.addHistory(context, obj, "change ownership", obj.owner + " " + obj.organization + " " + obj.project);
    }

    public Policy getPolicy(Context context) throws MatrixException {
        return new Policy(obj().policy);
    }

    public BusinessType getBusinessType(Context context) throws MatrixException {
        return new BusinessType(obj().type, new Vault(obj().vault));
    }

    /** @return when the object was created, in the host's date format */
    public String getCreated(Context context) throws MatrixException {
        return Kernel.hostDate(obj().originated);
    }

    /** @return when the object was last modified, in the host's date format */
    public String getModified(Context context) throws MatrixException {
        return Kernel.hostDate(obj().modified);
    }

    /** The store keeps no access rules: every user may read and modify every object. */
    public boolean checkAccess(Context context, short access) throws MatrixException {
        obj();
        return true;
    }

    /** The store keeps no access rules: the mask grants every access. */
    public Access getAccessMask(Context context) throws MatrixException {
        obj();
        return new Access(true);
    }

    // ---------------------------------------------------------------- attributes

    public Attribute getAttributeValues(Context context, String attribute) throws MatrixException {
        return Attributes.get(obj(), attribute);
    }

    public Attribute getAttributeValues(Context context, String attribute, boolean withType) throws MatrixException {
        return Attributes.get(obj(), attribute);
    }

    public AttributeList getAttributeValues(Context context, boolean withType) throws MatrixException {
        return Attributes.all(obj());
    }

    public AttributeList getAttributeValues(Context context, StringList attributes) throws MatrixException {
        return Attributes.some(obj(), attributes);
    }

    public AttributeList getAttributeValues(Context context, StringList attributes, boolean withType) throws MatrixException {
        return Attributes.some(obj(), attributes);
    }

    public AttributeList getAttributes(Context context, StringList attributes, boolean withType) throws MatrixException {
        return Attributes.some(obj(), attributes);
    }

    public void setAttributeValue(Context context, String attribute, String value) throws MatrixException {
        Kernel.checkWrite(context);
        Kernel.store().setAttribute(obj(), attribute, value);
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        Kernel.checkWrite(context);
        Attributes.set(obj(), attributes);
    }

    public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
        setAttributeValues(context, attributes);
    }

    public BusinessInterfaceList getBusinessInterfaces(Context context) throws MatrixException {
        BusinessInterfaceList list = new BusinessInterfaceList();
        for (String name : obj().interfaces) {
            list.add(new BusinessInterface(name, new Vault(obj().vault)));
        }
        return list;
    }

    // ---------------------------------------------------------------- connections

    /** Connects this object and another: from this one to the other when isFrom, else the other way. */
    public Relationship connect(Context context, RelationshipType relType, boolean isFrom, BusinessObject other)
            throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj me = obj();
        HostStore.Obj them = other.obj();
        HostStore.Conn conn = isFrom ? Kernel.store().connect(relType.getName(), me.id, them.id)
                : Kernel.store().connect(relType.getName(), them.id, me.id);
        conn.owner = context == null ? conn.owner : context.getUser();
        return new Relationship(conn.id);
    }

    public void disconnect(Context context, Relationship relationship) throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj me = obj();
        HostStore.Conn conn = relationship.conn();
        if (!conn.fromId.equals(me.id) && !conn.toId.equals(me.id)) {
            throw new MatrixException("Connection '" + conn.id + "' is not connected to '" + me.id + "'");
        }
        Kernel.store().delete(conn.id);
    }

    /** Deletes the connections of that type between this object and the other (direction as in connect). */
    public void disconnect(Context context, RelationshipType relType, boolean isFrom, BusinessObject other)
            throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj me = obj();
        HostStore.Obj them = other.obj();
        String fromId = isFrom ? me.id : them.id;
        String toId = isFrom ? them.id : me.id;
        boolean found = false;
        for (HostStore.Conn conn : Kernel.store().connectionsOf(fromId, true)) {
            if (conn.toId.equals(toId) && conn.type.equals(relType.getName())) {
                Kernel.store().delete(conn.id);
                found = true;
            }
        }
        if (!found) {
            throw new MatrixException("No connection '" + relType.getName() + "' from '" + fromId + "' to '" + toId + "'");
        }
    }

    public RelationshipList getFromRelationship(Context context) throws MatrixException {
        return relationships(Kernel.store().connectionsOf(obj().id, true));
    }

    public RelationshipList getToRelationship(Context context) throws MatrixException {
        return relationships(Kernel.store().connectionsOf(obj().id, false));
    }

    public RelationshipList getAllRelationship(Context context) throws MatrixException {
        List<HostStore.Conn> conns = new ArrayList<HostStore.Conn>(Kernel.store().connectionsOf(obj().id, true));
        conns.addAll(Kernel.store().connectionsOf(obj().id, false));
        return relationships(conns);
    }

    private static RelationshipList relationships(List<HostStore.Conn> conns) {
        RelationshipList list = new RelationshipList();
        for (HostStore.Conn conn : conns) {
            list.add(new Relationship(conn.id));
        }
        return list;
    }

    // ---------------------------------------------------------------- revisions

    /** @return the revisions of the object (same type and name), in creation order */
    public BusinessObjectList getRevisions(Context context) throws MatrixException {
        BusinessObjectList list = new BusinessObjectList();
        for (HostStore.Obj o : Kernel.store().revisions(obj())) {
            list.add(new BusinessObject(o.id));
        }
        return list;
    }

    /** @return the next revision, or an object with an empty id when this is the last one */
    public BusinessObject getNextRevision(Context context) throws MatrixException {
        return neighbour(1);
    }

    /** @return the previous revision, or an object with an empty id when this is the first one */
    public BusinessObject getPreviousRevision(Context context) throws MatrixException {
        return neighbour(-1);
    }

    private BusinessObject neighbour(int step) throws MatrixException {
        if (lookup() == null && objectId.isEmpty()) {
            return new BusinessObject("");
        }
        HostStore.Obj obj = obj();
        List<HostStore.Obj> revisions = Kernel.store().revisions(obj);
        int i = revisions.indexOf(obj) + step;
        return i >= 0 && i < revisions.size() ? new BusinessObject(revisions.get(i).id) : new BusinessObject("");
    }

    /** Moves the object to the next state of its policy; fails when it is in the last one. */
    public void promote(Context context) throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj obj = obj();
        List<String> states = Kernel.store().statesOf(obj.policy);
        int index = states.indexOf(obj.current);
        if (index < 0 || index + 1 >= states.size()) {
            throw new MatrixException("Business Object '" + obj.type + " " + obj.name + " " + obj.revision + "' cannot be promoted: state '"
                    + obj.current + "' is the last state of policy '" + obj.policy + "'");
        }
        obj.current = states.get(index + 1);
        Kernel.store().touch(obj, "current=" + obj.current);
    }

    /** @return the revision label that follows this object's one in its policy's sequence */
    public String getNextSequence(Context context) throws MatrixException {
        HostStore.Obj obj = obj();
        return Kernel.nextLabel(obj.revision, obj.policy);
    }

    /**
     * Revises the object: a new object of the same type and name, with that revision (the label
     * after the last revision when none is given), same policy, attributes and interfaces.
     */
    public BusinessObject revise(Context context, String newRevision, String newVault) throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj source = obj();
        List<HostStore.Obj> chain = Kernel.store().revisions(source);
        String rev = Kernel.isEmpty(newRevision) ? Kernel.nextLabel(chain.get(chain.size() - 1).revision, source.policy)
                : newRevision;
        HostStore.Obj created = Creation.copy(context, source, source.type, source.name, rev,
                Kernel.isEmpty(newVault) ? source.vault : newVault);
        Kernel.addHistory(context, created, "revise", "revised from " + source.revision);
        return new BusinessObject(created.id);
    }

    /**
     * Creates this object (named by type, name and revision) as the next revision of its type and
     * name: it takes the attributes, interfaces and description of the last existing revision,
     * then the given ones. The store gives the ids, so the given ids are not used; the minor
     * order is the position in the revision chain.
     */
    public BusinessObject revise(Context context, String policy, Visuals visuals, AttributeList attributes,
            String description, String newVault, String objectId, String logicalId, String majorId, String versionId,
            int reviseMode, int minorOrder, BusinessInterfaceList interfaces) throws MatrixException {
        Kernel.checkWrite(context);
        if (lookup() != null) {
            throw new MatrixException("Business Object '" + type + " " + name + " " + revision + "' already exists");
        }
        HostStore.Obj last = null;
        for (HostStore.Obj o : Kernel.store().objects()) {
            if (o.type.equals(type) && o.name.equals(name)) {
                last = o;
            }
        }
        String rev = Kernel.isEmpty(revision) ? Kernel.nextLabel(last == null ? "" : last.revision, policy) : revision;
        String v = Kernel.isEmpty(newVault) ? (Kernel.isEmpty(vault) ? null : vault) : newVault;
        HostStore.Obj created;
        if (last != null) {
            created = Creation.copy(context, last, type, name, rev, v == null ? last.vault : v);
            if (!Kernel.isEmpty(policy)) {
                created.policy = policy;
            }
        } else {
            created = Creation.create(context, type, name, rev, policy, v);
        }
        Creation.fill(created, description, attributes, interfaces);
        Kernel.addHistory(context, created, "revise", last == null ? "" : "revised from " + last.revision);
        bind(created);
        return new BusinessObject(created.id);
    }

    /** Makes this object a revision of the family of the given object: only objects of that family (same type and name) can be. */
    public void addAsMinorRevision(Context context, String familyObjectId, int minorOrder) throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj me = obj();
        HostStore.Obj family = Kernel.object(familyObjectId);
        if (!family.type.equals(me.type) || !family.name.equals(me.name)) {
            throw new MatrixException("Cannot add '" + me.id + "' to the revisions of '" + family.id
                    + "': the host stand-in chains the revisions of one type and name only");
        }
        int position = Kernel.store().revisions(me).indexOf(me);
        if (position != minorOrder) {
            throw new MatrixException("'" + me.id + "' is revision " + position + " of its chain, not " + minorOrder
                    + ": the host stand-in orders revisions by creation");
        }
    }

    // ---------------------------------------------------------------- creation and cloning

    /** Creates this object (named by type, name and revision) under the policy. */
    public void create(Context context, String policy) throws MatrixException {
        Kernel.checkWrite(context);
        if (lookup() != null) {
            throw new MatrixException("Business Object '" + type + " " + name + " " + revision + "' already exists");
        }
        if (type == null || name == null) {
            throw new MatrixException("A business object is created from its type, name and revision");
        }
        HostStore.Obj created = Creation.create(context, type, name, revision, policy, vault);
        bind(created);
    }

    /**
     * Creates this object (named by type, name and revision) with policy, description, vault,
     * attributes and interfaces. The store gives the ids, so the given ids are not used.
     */
    public void create(Context context, String policy, Visuals visuals, AttributeList attributes, String description,
            String newVault, String objectId, String physicalId, String logicalId, String majorId, int majorOrder,
            int minorOrder, BusinessInterfaceList interfaces) throws MatrixException {
        if (!Kernel.isEmpty(newVault)) {
            vault = newVault;
        }
        create(context, policy);
        Creation.fill(obj(), description, attributes, interfaces);
    }

    /** @return a copy of the object with another name, revision and vault (same type and policy) */
    public BusinessObject clone(Context context, String newName, String newRevision, String newVault)
            throws MatrixException {
        Kernel.checkWrite(context);
        HostStore.Obj source = obj();
        String n = Kernel.isEmpty(newName) ? source.name : newName;
        String r = newRevision == null ? source.revision : newRevision;
        String v = Kernel.isEmpty(newVault) ? source.vault : newVault;
        if (Kernel.find(source.type, n, r) != null) {
            throw new MatrixException("Business Object '" + source.type + " " + n + " " + r + "' already exists");
        }
        HostStore.Obj created = Creation.copy(context, source, source.type, n, r, v);
        Kernel.addHistory(context, created, "clone", "cloned from " + source.type + " " + source.name + " " + source.revision);
        return new BusinessObject(created.id);
    }

    /** @return a copy of the object as the parameters say (name, revision, vault) */
    public BusinessObject clone(Context context, String newName, CloneParameters parameters) throws MatrixException {
        if (parameters.isCloneChildren()) {
            throw new MatrixException("Cloning the children of an object is not supported by the host stand-in");
        }
        String n = Kernel.isEmpty(newName) ? parameters.getName() : newName;
        return clone(context, n, parameters.getRevision(), parameters.getVault());
    }

    // ---------------------------------------------------------------- files

    /** The store keeps no files: an object has none. */
    public FileList getFiles(Context context, String format) throws MatrixException {
        obj();
        return new FileList();
    }

    /** The store keeps no files: the list of files of all formats is empty. */
    public MapList getAllFormatFiles(Context context) throws MatrixException {
        obj();
        return new MapList(0);
    }

    public void checkoutFile(Context context, boolean lock, String format, String fileName, OutputStream out)
            throws MatrixException {
        throw new MatrixException("File '" + fileName + "' of format '" + format + "' is not checked in on '"
                + obj().id + "': the host stand-in keeps no files");
    }

    public StringList checkoutFilesForView(Context context, boolean lock, String format, FileList files, String directory)
            throws MatrixException {
        obj();
        if (files == null || files.isEmpty()) {
            return new StringList();
        }
        throw new MatrixException("File '" + files.get(0).getName() + "' of format '" + format
                + "' is not checked in on '" + obj().id + "': the host stand-in keeps no files");
    }

    // ---------------------------------------------------------------- selects

    public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
        return new BusinessObjectWithSelect(obj().id, selects);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] objectIds,
            StringList selects) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : objectIds) {
            list.add(new BusinessObjectWithSelect(Kernel.object(id).id, selects));
        }
        return list;
    }
}
