// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvebex.vplm.data.PLMQLNULL;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;
import matrix.db.HostStore.Obj;

/**
 * How the modeler stand-in sees the items of {@link HostStore}; shared by the classes of the
 * stand-in, not part of the host's API.
 * <p>
 * <b>Kinds.</b> An item is a modeler entity when its type derives from a core type (names compared
 * on the text after the last '/' or '.'): objects of PLMCoreReference are references, of
 * PLMCoreRepReference representations, of PLMPort ports, of PLMConnection connections;
 * connections of PLMCoreInstance are instances (from = parent reference, to = instantiated
 * reference), of PLMCoreRepInstance representation instances (from = reference, to =
 * representation). Without a core type: an object whose type carries the "VPLMtyp/" prefix is a
 * reference, and a connection whose type carries the "VPLMrel/" prefix is an instance when it links
 * two references, a representation instance when it links a reference to a representation.
 * <p>
 * <b>Ownership.</b> Ports, connections and other owned objects hang under their owner by a
 * connection whose type ends with V_Owner, from the owner to the owned object. The other
 * connections leaving a connection object are its semantic relations; the semantic is the end of
 * their type name.
 * <p>
 * <b>PLM identifiers</b> read {@code PLMIDv0(<modeler>/<type>,<vault>,<physicalid>,PLM1)}.
 * <p>
 * <b>Dictionary declarations</b> that the schema has no place for are environment entries:
 * {@code VPLMDictionary.Modeler.<type>} names the modeler of a type or extension (default: its core
 * type, an extension its own name), {@code VPLMDictionary.SuperModeler.<modeler>} the modeler it
 * extends, {@code VPLMDictionary.Enum.<attribute>} the values of an enumerated attribute as
 * {@code name=value,name=value}.
 * <p>
 * <b>Attributes</b> are seen under their short names; an attribute A of an extension X the item
 * carries (key {@code X.A} or {@code .../X/A}) is seen as {@code Ext(<modeler>/X).A}. An object
 * also shows PLM_ExternalID (its name), V_description and V_version (its revision) when it has no
 * such attribute. Writing a short name updates the attribute of that short name, else creates it.
 */
public final class PLMxEntityStore {

    /** What an item is for the modeler. */
    public enum Kind {
        REFERENCE, REP_REFERENCE, PORT, CONNECTION, INSTANCE, REP_INSTANCE
    }

    public static final String CORE_REFERENCE = "PLMCoreReference";
    public static final String CORE_REP_REFERENCE = "PLMCoreRepReference";
    public static final String CORE_PORT = "PLMPort";
    public static final String CORE_CONNECTION = "PLMConnection";
    public static final String CORE_INSTANCE = "PLMCoreInstance";
    public static final String CORE_REP_INSTANCE = "PLMCoreRepInstance";
    public static final List<String> CORE_TYPES = Arrays.asList(CORE_REFERENCE, CORE_INSTANCE,
            CORE_REP_REFERENCE, CORE_REP_INSTANCE, CORE_CONNECTION, CORE_PORT);

    public static final String OWNER_LINK = "V_Owner";
    public static final String ENV_MODELER = "VPLMDictionary.Modeler.";
    public static final String ENV_SUPER_MODELER = "VPLMDictionary.SuperModeler.";
    public static final String ENV_ENUM = "VPLMDictionary.Enum.";

    private static final Pattern PLMID = Pattern.compile("PLMIDv0\\((.*),([^,]*),([^,]*),([^,]*)\\)");
    private static final Pattern EXT_ATTRIBUTE = Pattern.compile("Ext\\((.*)\\)\\.([^.]*)");

    private PLMxEntityStore() {
    }

    static HostStore store() {
        return HostStore.get();
    }

    // ---------------------------------------------------------------- names and types

    /** @return the text after the last '/' or '.' */
    public static String shortName(String name) {
        if (name == null) {
            return null;
        }
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('.'));
        return name.substring(i + 1);
    }

    /** @return the core type a store type derives from (short name), or null */
    public static String coreType(String storeType) {
        Set<String> seen = new HashSet<String>();
        for (String t = storeType; t != null && !t.isEmpty() && seen.add(t); t = store().parentOf(t)) {
            if (CORE_TYPES.contains(shortName(t))) {
                return shortName(t);
            }
        }
        return null;
    }

    /** @return the short name of the top of a store type's hierarchy */
    public static String rootType(String storeType) {
        Set<String> seen = new HashSet<String>();
        String root = storeType;
        for (String t = storeType; t != null && !t.isEmpty() && seen.add(t); t = store().parentOf(t)) {
            root = t;
        }
        return shortName(root);
    }

    /** @return the modeler of a dictionary type (short name of a store type) */
    public static String modelerOfType(String storeType) {
        String declared = store().environment().get(ENV_MODELER + shortName(storeType));
        if (declared != null && !declared.isEmpty()) {
            return declared;
        }
        String core = coreType(storeType);
        return core != null ? core : rootType(storeType);
    }

    /** @return the modeler of an extension (interface) */
    public static String modelerOfExtension(String extension) {
        String declared = store().environment().get(ENV_MODELER + shortName(extension));
        return declared != null && !declared.isEmpty() ? declared : shortName(extension);
    }

    /** @return the modeler a modeler extends, or null */
    public static String superModelerOf(String modeler) {
        String declared = store().environment().get(ENV_SUPER_MODELER + modeler);
        return declared == null || declared.isEmpty() ? null : declared;
    }

    /** @return "modeler/type" of an item's type */
    public static String vplmType(String storeType) {
        return modelerOfType(storeType) + "/" + shortName(storeType);
    }

    /** @return the store type (or relationship type) whose name or short name is given, or null */
    public static String storeType(String name, boolean relationship) {
        if (name == null) {
            return null;
        }
        Set<String> types = relationship ? store().relationshipTypes() : store().types();
        if (types.contains(name)) {
            return name;
        }
        String wanted = shortName(name);
        for (String t : types) {
            if (shortName(t).equals(wanted)) {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- kinds and views

    /** @return what an item is for the modeler, null when it is no modeler entity */
    public static Kind kindOf(Item item) {
        if (item == null) {
            return null;
        }
        String core = coreType(item.type);
        if (!item.isConnection()) {
            if (CORE_REFERENCE.equals(core)) {
                return Kind.REFERENCE;
            } else if (CORE_REP_REFERENCE.equals(core)) {
                return Kind.REP_REFERENCE;
            } else if (CORE_PORT.equals(core)) {
                return Kind.PORT;
            } else if (CORE_CONNECTION.equals(core)) {
                return Kind.CONNECTION;
            } else if (core == null && item.type.startsWith("VPLMtyp/")) {
                return Kind.REFERENCE;
            }
            return null;
        }
        if (CORE_INSTANCE.equals(core)) {
            return Kind.INSTANCE;
        } else if (CORE_REP_INSTANCE.equals(core)) {
            return Kind.REP_INSTANCE;
        } else if (core == null && item.type.startsWith("VPLMrel/") && !OWNER_LINK.equals(shortName(item.type))) {
            Conn conn = (Conn) item;
            Item from = store().find(conn.fromId);
            Item to = store().find(conn.toId);
            if (from != null && to != null && !from.isConnection() && !to.isConnection()
                    && kindOf(from) == Kind.REFERENCE) {
                Kind toKind = kindOf(to);
                if (toKind == Kind.REFERENCE) {
                    return Kind.INSTANCE;
                } else if (toKind == Kind.REP_REFERENCE) {
                    return Kind.REP_INSTANCE;
                }
            }
        }
        return null;
    }

    /** @return the entity view of an item, null when it is no modeler entity */
    public static PLMxEntityDef entityOf(Item item) {
        Kind kind = kindOf(item);
        if (kind == null) {
            return null;
        }
        switch (kind) {
        case REFERENCE:
            return new PLMxReferenceEntity(item);
        case REP_REFERENCE:
            return new PLMxRepresentationEntity(item);
        case PORT:
            return new PLMxPortEntity(item);
        case CONNECTION:
            return new PLMxConnectionEntity(item);
        case INSTANCE:
            return new PLMxRefInstanceEntity((Conn) item);
        default:
            return new PLMxRepInstanceEntity((Conn) item);
        }
    }

    /** @return a view of any item: its entity, or a plain one for items that are no entities */
    static PLMxEntityDef viewOf(Item item) {
        PLMxEntityDef entity = entityOf(item);
        return entity != null ? entity : new PLMxEntityDef(item);
    }

    /** @return the item an entity views, null when it no longer exists */
    public static Item itemOf(PLMxEntityDef entity) {
        return entity == null ? null : store().find(entity.itemId);
    }

    /** @return the item an entity views; fails when it no longer exists */
    public static Item existingItemOf(PLMxEntityDef entity) throws PLMxModelerException {
        Item item = itemOf(entity);
        if (item == null) {
            throw new PLMxModelerException("The entity " + (entity == null ? null : entity.getPLMIdentifier())
                    + " does not exist");
        }
        return item;
    }

    /** @return the reference view of the given one, whose connections are those of the given types */
    public static PLMxReferenceEntity withConnectionTypes(PLMxReferenceEntity reference, String[] types) {
        PLMxReferenceEntity loaded = new PLMxReferenceEntity(reference);
        loaded.setConnectionTypes(types);
        return loaded;
    }

    /** @return the connection id a semantic relation stands on */
    public static String connectionOf(PLMxSemanticRelation relation) {
        return relation.connectionId;
    }

    // ---------------------------------------------------------------- PLM identifiers

    /** @return the PLM identifier of an item */
    public static String plmId(Item item) {
        String vault = item.isConnection() ? "vplm" : ((Obj) item).vault;
        return plmId(vplmType(item.type), vault, item.physicalId);
    }

    /** @return a PLM identifier from its parts */
    public static String plmId(String vplmType, String vault, String physicalId) {
        return "PLMIDv0(" + vplmType + "," + vault + "," + physicalId + ",PLM1)";
    }

    /** @return type, vault and physical id of a PLM identifier, or null when it is no such identifier */
    public static String[] parsePlmId(String plmId) {
        if (plmId == null) {
            return null;
        }
        Matcher m = PLMID.matcher(plmId.trim());
        return m.matches() ? new String[] { m.group(1), m.group(2), m.group(3) } : null;
    }

    /** @return the item of a PLM identifier, physical id or id, or null */
    public static Item itemOfId(String id) {
        String[] parts = parsePlmId(id);
        return store().find(parts != null ? parts[2] : id == null ? null : id.trim());
    }

    // ---------------------------------------------------------------- ownership

    /** @return the owner of an item, or null */
    public static Item ownerOf(Item item) {
        for (Conn conn : store().connectionsOf(item.id, false)) {
            if (OWNER_LINK.equals(shortName(conn.type))) {
                return store().find(conn.fromId);
            }
        }
        return null;
    }

    /** @return the items an item owns */
    public static List<Item> ownedBy(Item owner) {
        List<Item> owned = new ArrayList<Item>();
        for (Conn conn : store().connectionsOf(owner.id, true)) {
            if (OWNER_LINK.equals(shortName(conn.type))) {
                Item item = store().find(conn.toId);
                if (item != null) {
                    owned.add(item);
                }
            }
        }
        return owned;
    }

    // ---------------------------------------------------------------- attributes

    private static String ownerSegment(String key) {
        int i = Math.max(key.lastIndexOf('/'), key.lastIndexOf('.'));
        if (i < 0) {
            return null;
        }
        String rest = key.substring(0, i);
        return rest.substring(Math.max(rest.lastIndexOf('/'), rest.lastIndexOf('.')) + 1);
    }

    private static boolean carries(Item item, String extension) {
        for (String itf : item.interfaces) {
            if (shortName(itf).equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /** @return the name under which the modeler sees an attribute key of an item */
    public static String attributeName(Item item, String key) {
        String owner = ownerSegment(key);
        if (owner != null && carries(item, owner)) {
            return "Ext(" + modelerOfExtension(owner) + "/" + owner + ")." + shortName(key);
        }
        return shortName(key);
    }

    /** @return the attributes of an item under the names the modeler sees */
    public static Hashtable<String, Object> attributesOf(Item item) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (Map.Entry<String, String> e : item.attributes.entrySet()) {
            String name = attributeName(item, e.getKey());
            if (!table.containsKey(name)) {
                String value = e.getValue() == null ? "" : e.getValue();
                // the configuration key is binary data, kept in the store as a decimal number
                table.put(name, "V_CfgKey".equals(name) && !value.isEmpty() ? new java.math.BigInteger(value).toByteArray() : value);
            }
        }
        if (!item.isConnection()) {
            Obj obj = (Obj) item;
            if (!table.containsKey("PLM_ExternalID")) {
                table.put("PLM_ExternalID", obj.name);
            }
            if (!table.containsKey("V_description")) {
                table.put("V_description", obj.description);
            }
            if (!table.containsKey("V_version")) {
                table.put("V_version", obj.revision);
            }
        }
        return table;
    }

    /** @return the store key an attribute name is written to */
    private static String keyFor(Item item, String name) {
        Matcher ext = EXT_ATTRIBUTE.matcher(name);
        String extension = ext.matches() ? shortName(ext.group(1)) : null;
        String attribute = ext.matches() ? ext.group(2) : shortName(name);
        for (String key : item.attributes.keySet()) {
            if (key.equals(name)) {
                return key;
            }
        }
        for (String key : item.attributes.keySet()) {
            if (shortName(key).equals(attribute)) {
                String owner = ownerSegment(key);
                boolean extensionKey = owner != null && carries(item, owner);
                if (extension == null ? !extensionKey : extension.equals(owner)) {
                    return key;
                }
            }
        }
        if (extension != null) {
            if (!carries(item, extension)) {
                item.interfaces.add(extension);
            }
            return extension + "." + attribute;
        }
        return name;
    }

    /** Writes an attribute of an item, given under the name the modeler sees. */
    public static void setAttribute(Item item, String name, Object value) {
        String text = value == null || value instanceof PLMQLNULL ? "" : String.valueOf(value);
        String key = keyFor(item, name);
        if (!item.isConnection() && "V_description".equals(name) && !item.attributes.containsKey(key)) {
            Obj obj = (Obj) item;
            obj.description = text;
            store().touch(obj, "description=" + text);
            return;
        }
        store().setAttribute(item, key, text);
    }

    /** Writes the attribute changes an entity holds in memory to the store. */
    public static void persist(PLMxEntityDef entity) throws PLMxModelerException {
        Item item = existingItemOf(entity);
        Map<String, Object> changes = new LinkedHashMap<String, Object>(entity.pending);
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            setAttribute(item, e.getKey(), e.getValue());
        }
        entity.pending.keySet().removeAll(changes.keySet());
    }
}
