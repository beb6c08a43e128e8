// Stands in for the host server's database (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one in-memory store of a run, shared by every Context: business objects, connections
 * (whose ends are objects or connections), the schema's types and relationship types with their
 * parents, policies with their states, the host environment and the registered programs.
 */
public final class HostStore {

    /** What objects and connections share: id, physical id, type, attributes, interfaces. */
    public abstract static class Item {
        public String id;
        public String physicalId;
        public String type;
        public String owner = "creator";
        public String originated;
        public String modified;
        public final Map<String, String> attributes = new LinkedHashMap<String, String>();
        public final Set<String> interfaces = new LinkedHashSet<String>();

        public abstract boolean isConnection();
    }

    /** A business object. */
    public static final class Obj extends Item {
        public String name;
        public String revision;
        public String policy = "";
        public String current = "";
        public String vault = "vplm";
        public String description = "";
        public String organization = "";
        public String project = "";

        @Override
        public boolean isConnection() {
            return false;
        }
    }

    /** A connection between two items. */
    public static final class Conn extends Item {
        public String fromId;
        public String toId;

        @Override
        public boolean isConnection() {
            return true;
        }
    }

    private static HostStore instance = new HostStore();

    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    private final Map<String, String> physicalToId = new LinkedHashMap<String, String>();
    private final Map<String, String> typeParents = new LinkedHashMap<String, String>();
    private final Map<String, String> relTypeParents = new LinkedHashMap<String, String>();
    private final Map<String, String[]> relationshipEnds = new LinkedHashMap<String, String[]>();
    private final Map<String, Map<String, String>> attributeDefaults = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, List<String>> policyStates = new LinkedHashMap<String, List<String>>();
    private final Map<String, String> environment = new LinkedHashMap<String, String>();
    private final Map<String, Class<?>> programs = new LinkedHashMap<String, Class<?>>();
    private final List<String> changes = new ArrayList<String>();
    private int nextId = 1;
    private long clock = 0;

    private HostStore() {
    }

    /** @return the store of this run */
    public static HostStore get() {
        return instance;
    }

    /** Empties the store (a new run). */
    public static void reset() {
        instance = new HostStore();
    }

    // ---------------------------------------------------------------- schema

    public void addType(String type, String parent) {
        typeParents.put(type, parent == null ? "" : parent);
    }

    public void addRelationshipType(String type, String parent) {
        relTypeParents.put(type, parent == null ? "" : parent);
    }

    /** Declares the types a relationship type allows at its from and to ends ("all" for any). */
    public void setRelationshipEnds(String type, String fromTypes, String toTypes) {
        relationshipEnds.put(type, new String[] { fromTypes, toTypes });
    }

    /** @return the declared from (or to) types of a relationship type, null when none are declared */
    public String relationshipEnds(String type, boolean from) {
        String[] ends = relationshipEnds.get(type);
        return ends == null ? null : ends[from ? 0 : 1];
    }

    /** Declares an attribute of a type or relationship type and the value a new item of it gets. */
    public void addAttribute(String type, String attribute, String defaultValue) {
        if (!attributeDefaults.containsKey(type)) {
            attributeDefaults.put(type, new LinkedHashMap<String, String>());
        }
        attributeDefaults.get(type).put(attribute, defaultValue == null ? "" : defaultValue);
    }

    public boolean hasType(String type) {
        return typeParents.containsKey(type);
    }

    public boolean hasRelationshipType(String type) {
        return relTypeParents.containsKey(type);
    }

    public Set<String> types() {
        return typeParents.keySet();
    }

    public Set<String> relationshipTypes() {
        return relTypeParents.keySet();
    }

    /** @return the parent of a type or relationship type, "" for none */
    public String parentOf(String type) {
        String parent = typeParents.get(type);
        if (parent == null) {
            parent = relTypeParents.get(type);
        }
        return parent == null ? "" : parent;
    }

    /** @return whether type is base or derives from it */
    public boolean isKindOf(String type, String base) {
        Set<String> seen = new HashSet<String>();
        for (String t = type; t != null && !t.isEmpty() && seen.add(t); t = parentOf(t)) {
            if (t.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /** @return the types and relationship types that derive from base (base excluded) */
    public List<String> derivatives(String base) {
        List<String> result = new ArrayList<String>();
        Set<String> all = new LinkedHashSet<String>(typeParents.keySet());
        all.addAll(relTypeParents.keySet());
        for (String t : all) {
            if (!t.equals(base) && isKindOf(t, base)) {
                result.add(t);
            }
        }
        return result;
    }

    public void addPolicy(String policy, List<String> states) {
        policyStates.put(policy, new ArrayList<String>(states));
    }

    public List<String> statesOf(String policy) {
        List<String> states = policyStates.get(policy);
        return states == null ? new ArrayList<String>() : states;
    }

    public Set<String> policies() {
        return policyStates.keySet();
    }

    // ---------------------------------------------------------------- environment and programs

    public Map<String, String> environment() {
        return environment;
    }

    public void registerProgram(String name, Class<?> programClass) {
        programs.put(name, programClass);
    }

    public Class<?> program(String name) {
        return programs.get(name);
    }

    // ---------------------------------------------------------------- items

    private String newId() {
        int n = nextId++;
        return "1." + n + "." + (1000 + n) + "." + (n % 97);
    }

    private String now() {
        return String.valueOf(++clock);
    }

    private void register(Item item, String type) {
        item.id = newId();
        item.physicalId = String.format("%032X", nextId - 1);
        item.type = type;
        item.originated = now();
        item.modified = item.originated;
        items.put(item.id, item);
        physicalToId.put(item.physicalId, item.id);
        changes.add("created " + describe(item));
        giveTypeAttributes(item);
    }

    /**
     * A new item has the attributes of its type, as on a real host: those declared for its type or
     * its parents, with their defaults, and those the items of its type or of its parents carry,
     * with empty values.
     */
    private void giveTypeAttributes(Item item) {
        Set<String> seen = new HashSet<String>();
        for (String t = item.type; t != null && !t.isEmpty() && seen.add(t); t = parentOf(t)) {
            if (attributeDefaults.containsKey(t)) {
                for (Map.Entry<String, String> declared : attributeDefaults.get(t).entrySet()) {
                    if (!item.attributes.containsKey(declared.getKey())) {
                        item.attributes.put(declared.getKey(), declared.getValue());
                    }
                }
            }
        }
        for (Item other : items.values()) {
            if (other != item && other.isConnection() == item.isConnection() && isKindOf(item.type, other.type)) {
                for (String attribute : other.attributes.keySet()) {
                    if (!item.attributes.containsKey(attribute)) {
                        item.attributes.put(attribute, "");
                    }
                }
            }
        }
    }

    public Obj createObject(String type, String name, String revision, String policy, String vault) {
        Obj obj = new Obj();
        obj.name = name;
        obj.revision = revision == null ? "" : revision;
        obj.policy = policy == null ? "" : policy;
        List<String> states = statesOf(obj.policy);
        obj.current = states.isEmpty() ? "" : states.get(0);
        if (vault != null && !vault.isEmpty()) {
            obj.vault = vault;
        }
        register(obj, type);
        return obj;
    }

    public Conn connect(String type, String fromId, String toId) {
        Conn conn = new Conn();
        conn.fromId = item(fromId).id;
        conn.toId = item(toId).id;
        register(conn, type);
        return conn;
    }

    /** @return the item of an id or physical id, or null */
    public Item find(String id) {
        if (id == null) {
            return null;
        }
        Item item = items.get(id);
        if (item == null) {
            String internal = physicalToId.get(id);
            item = internal == null ? null : items.get(internal);
        }
        return item;
    }

    /** @return the item of an id or physical id; fails as the host does when there is none */
    public Item item(String id) {
        Item item = find(id);
        if (item == null) {
            throw new IllegalArgumentException("Business object '" + id + "' does not exist");
        }
        return item;
    }

    public Obj object(String id) {
        Item item = item(id);
        if (item.isConnection()) {
            throw new IllegalArgumentException("'" + id + "' is a connection, not a business object");
        }
        return (Obj) item;
    }

    public Conn connection(String id) {
        Item item = item(id);
        if (!item.isConnection()) {
            throw new IllegalArgumentException("Connection '" + id + "' does not exist");
        }
        return (Conn) item;
    }

    /** @return the object of that type, name and revision, or null */
    public Obj find(String type, String name, String revision) {
        for (Item item : items.values()) {
            if (!item.isConnection()) {
                Obj obj = (Obj) item;
                if (obj.type.equals(type) && obj.name.equals(name) && obj.revision.equals(revision)) {
                    return obj;
                }
            }
        }
        return null;
    }

    public List<Obj> objects() {
        List<Obj> result = new ArrayList<Obj>();
        for (Item item : items.values()) {
            if (!item.isConnection()) {
                result.add((Obj) item);
            }
        }
        return result;
    }

    public List<Conn> connections() {
        List<Conn> result = new ArrayList<Conn>();
        for (Item item : items.values()) {
            if (item.isConnection()) {
                result.add((Conn) item);
            }
        }
        return result;
    }

    /** @return the connections leaving (from) or reaching (to) an item */
    public List<Conn> connectionsOf(String id, boolean from) {
        String internal = item(id).id;
        List<Conn> result = new ArrayList<Conn>();
        for (Conn conn : connections()) {
            if (internal.equals(from ? conn.fromId : conn.toId)) {
                result.add(conn);
            }
        }
        return result;
    }

    /** @return the connections leaving (from) or reaching (to) an item whose type is kind of kind */
    public List<Conn> connectionsOf(String id, boolean from, String kind) {
        List<Conn> result = new ArrayList<Conn>();
        for (Conn conn : connectionsOf(id, from)) {
            if (isKindOf(conn.type, kind)) {
                result.add(conn);
            }
        }
        return result;
    }

    /** Deletes an item and the connections at its ends. */
    public void delete(String id) {
        Item item = item(id);
        for (Conn conn : connections()) {
            if (conn.fromId.equals(item.id) || conn.toId.equals(item.id)) {
                delete(conn.id);
            }
        }
        items.remove(item.id);
        physicalToId.remove(item.physicalId);
        changes.add("deleted " + describe(item));
    }

    /** Records a change of an item. */
    public void touch(Item item, String what) {
        item.modified = now();
        changes.add("modified " + describe(item) + ": " + what);
    }

    public void setAttribute(Item item, String attribute, String value) {
        item.attributes.put(attribute, value == null ? "" : value);
        touch(item, attribute + "=" + value);
    }

    /** @return what the run created, changed and deleted, in order */
    public List<String> changes() {
        return changes;
    }

    public String describe(Item item) {
        if (item.isConnection()) {
            Conn conn = (Conn) item;
            return "connection " + conn.type + " " + conn.id + " (" + conn.fromId + " -> " + conn.toId + ")";
        }
        Obj obj = (Obj) item;
        return "object " + obj.type + " " + obj.name + " " + obj.revision + " " + obj.id;
    }

    // ---------------------------------------------------------------- selects

    private static final Pattern STEP = Pattern.compile("([a-zA-Z_]+)(?:\\[([^\\]]*)\\])?");

    /**
     * Evaluates a select expression such as {@code attribute[X]}, {@code from[R].to.id},
     * {@code relationship[R].attribute[A]}, {@code type.kindof[T]} on an item.
     *
     * @return the values, empty when the expression selects nothing
     */
    public List<String> select(String id, String expression) {
        List<Object> nodes = new ArrayList<Object>();
        nodes.add(item(id));
        String rest = expression.trim();
        while (!rest.isEmpty() && !nodes.isEmpty()) {
            Matcher m = STEP.matcher(rest);
            if (!m.lookingAt()) {
                break;
            }
            String step = m.group(1);
            String arg = m.group(2);
            rest = rest.substring(m.end());
            if (rest.startsWith(".")) {
                rest = rest.substring(1);
            }
            List<Object> next = new ArrayList<Object>();
            for (Object node : nodes) {
                next.addAll(step(node, step, arg, rest.isEmpty()));
            }
            nodes = next;
        }
        List<String> values = new ArrayList<String>();
        for (Object node : nodes) {
            values.add(node instanceof Item ? ((Item) node).id : String.valueOf(node));
        }
        return values;
    }

    private Collection<Object> step(Object node, String step, String arg, boolean last) {
        List<Object> out = new ArrayList<Object>();
        if (node instanceof String) {
            String value = (String) node;
            if ("kindof".equals(step)) {
                out.add(isKindOf(value, arg) ? "TRUE" : "FALSE");
            } else if ("property".equals(step) || "value".equals(step) || "name".equals(step)) {
                out.add("property".equals(step) ? arg == null ? "" : arg.replaceFirst("^state_", "") : value);
            } else if ("derived".equals(step) || "parent".equals(step)) {
                out.add(parentOf(value));
            }
            return out;
        }
        Item item = (Item) node;
        boolean conn = item.isConnection();
        String s = step.toLowerCase();
        if ("id".equals(s)) {
            out.add(item.id);
        } else if ("physicalid".equals(s) || "logicalid".equals(s) || "majorid".equals(s) || "versionid".equals(s)) {
            out.add(item.physicalId);
        } else if ("type".equals(s)) {
            out.add(item.type);
        } else if ("owner".equals(s)) {
            out.add(item.owner);
        } else if ("originated".equals(s)) {
            out.add(item.originated);
        } else if ("modified".equals(s)) {
            out.add(item.modified);
        } else if ("interface".equals(s)) {
            if (arg == null) {
                out.addAll(item.interfaces);
            } else {
                out.add(item.interfaces.contains(arg) ? "TRUE" : "FALSE");
            }
        } else if ("attribute".equals(s)) {
            if (arg == null) {
                out.addAll(item.attributes.keySet());
            } else if (item.attributes.containsKey(arg)) {
                out.add(item.attributes.get(arg));
            }
        } else if (conn && ("to".equals(s) || "from".equals(s) || "torel".equals(s) || "fromrel".equals(s))) {
            Conn c = (Conn) item;
            Item end = find("to".equals(s) || "torel".equals(s) ? c.toId : c.fromId);
            if (end != null && (arg == null || isKindOf(end.type, arg))) {
                out.add(end);
            }
        } else if (!conn && ("from".equals(s) || "to".equals(s) || "relationship".equals(s))) {
            List<Conn> conns = new ArrayList<Conn>();
            if (!"to".equals(s)) {
                conns.addAll(connectionsOf(item.id, true));
            }
            if (!"from".equals(s)) {
                conns.addAll(connectionsOf(item.id, false));
            }
            for (Conn c : conns) {
                if (arg == null || "*".equals(arg) || c.type.equals(arg)) {
                    out.add(c);
                }
            }
            if (last) {
                boolean any = !out.isEmpty();
                out.clear();
                out.add(any ? "TRUE" : "FALSE");
            }
        } else if (!conn) {
            Obj obj = (Obj) item;
            if ("name".equals(s)) {
                out.add(obj.name);
            } else if ("revision".equals(s)) {
                out.add(obj.revision);
            } else if ("policy".equals(s)) {
                out.add(obj.policy);
            } else if ("current".equals(s)) {
                out.add(obj.current);
            } else if ("vault".equals(s)) {
                out.add(obj.vault);
            } else if ("description".equals(s)) {
                out.add(obj.description);
            } else if ("organization".equals(s)) {
                out.add(obj.organization);
            } else if ("project".equals(s)) {
                out.add(obj.project);
            } else if ("exists".equals(s)) {
                out.add("TRUE");
            } else if ("last".equals(s) || "previous".equals(s) || "next".equals(s) || "first".equals(s)) {
                Obj other = revisionNeighbour(obj, s);
                if (other != null) {
                    out.add(other);
                }
            } else if ("revisions".equals(s)) {
                out.addAll(revisions(obj));
            }
        } else if ("name".equals(s)) {
            out.add(item.id);
        }
        return out;
    }

    /** @return the revisions of an object (same type and name, same policy), in creation order */
    public List<Obj> revisions(Obj obj) {
        List<Obj> result = new ArrayList<Obj>();
        for (Obj o : objects()) {
            if (o.type.equals(obj.type) && o.name.equals(obj.name)) {
                result.add(o);
            }
        }
        return result;
    }

    private Obj revisionNeighbour(Obj obj, String which) {
        List<Obj> revs = revisions(obj);
        int i = revs.indexOf(obj);
        if ("first".equals(which)) {
            return revs.get(0);
        }
        if ("last".equals(which)) {
            return revs.get(revs.size() - 1);
        }
        int j = "previous".equals(which) ? i - 1 : i + 1;
        return j >= 0 && j < revs.size() ? revs.get(j) : null;
    }
}
