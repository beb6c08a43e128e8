// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.Query;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A business object as the applications see it: a kernel business object with reads by select
 * expression and navigation of its connections, all on the store.
 */
public class DomainObject extends BusinessObject implements DomainConstants {

    public DomainObject(String objectId) {
        super(objectId);
    }

    public DomainObject(BusinessObject object) {
        super(object == null ? "" : object.getObjectId());
    }

    /** @return the object of the id; fails when there is no such object */
    public static DomainObject newInstance(Context context, String objectId) throws FrameworkException {
        HostStore.Item item = HostStore.get().find(objectId);
        if (item == null) {
            throw new FrameworkException("Business object '" + objectId + "' does not exist");
        }
        if (item.isConnection()) {
            throw new FrameworkException("'" + objectId + "' is a connection, not a business object");
        }
        return new DomainObject(item.id);
    }

    private HostStore.Obj storeObject(Context context) throws FrameworkException {
        String id;
        try {
            id = getObjectId(context);
        } catch (MatrixException e) {
            throw new FrameworkException(e.getMessage());
        }
        HostStore.Item item = HostStore.get().find(id);
        if (item == null || item.isConnection()) {
            throw new FrameworkException("Business object '" + id + "' does not exist");
        }
        return (HostStore.Obj) item;
    }

    /**
     * @return the value of a select expression on the object (the first value when it selects
     *         several), "" when it selects nothing
     */
    public String getInfo(Context context, String select) throws FrameworkException {
        List<String> values = HostStore.get().select(storeObject(context).id, select);
        return values.isEmpty() ? "" : values.get(0);
    }

    /** @return whether the object's type is the type or derives from it */
    public boolean isKindOf(Context context, String type) throws FrameworkException {
        return HostStore.get().isKindOf(storeObject(context).type, type);
    }

    /**
     * @param relPattern the relationship types to follow (comma list, '*' wildcard)
     * @param getFrom true to follow the connections leaving the object, false for those reaching it
     * @return the first object one connection away (as a row of {@link #getRelatedObjects}), null
     *         when there is none
     */
    public Map getRelatedObject(Context context, String relPattern, boolean getFrom, StringList objectSelects,
            StringList relationshipSelects) throws FrameworkException {
        MapList rows = getRelatedObjects(context, relPattern, "*", objectSelects, relationshipSelects, !getFrom,
                getFrom, (short) 1, "", "", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Expands the object through its connections, depth first.
     *
     * @param relPattern the relationship types to follow (comma list, '*' wildcard; derived types match)
     * @param typePattern the types of the objects to return (comma list, '*' wildcard; derived types match)
     * @param objectSelects select expressions evaluated on each related object
     * @param relationshipSelects select expressions evaluated on each connection ({@code X[connection]}
     *            is {@code X} of the connection)
     * @param getTo follow the connections that reach the object (towards the from ends)
     * @param getFrom follow the connections that leave the object (towards the to ends)
     * @param level how many connections deep (0: all)
     * @param objectWhere condition on the related objects ("" for none)
     * @param relationshipWhere condition on the connections ("" for none)
     * @param limit the most rows to return (0: no limit)
     * @return one map per related object found: {@code id}, {@code level}, {@code relationship}
     *         (the connection's type), {@code id[connection]} and the selects, each a String, or a
     *         StringList when the expression selects several values
     */
    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
            StringList relationshipSelects, boolean getTo, boolean getFrom, short level, String objectWhere,
            String relationshipWhere, int limit) throws FrameworkException {
        HostStore.Obj root = storeObject(context);
        MapList rows = new MapList(16);
        expand(root.id, 1, level, relPattern, typePattern, objectSelects, relationshipSelects, getTo, getFrom,
                objectWhere, relationshipWhere, limit, new HashSet<String>(), rows);
        return rows;
    }

    private static void expand(String id, int depth, short level, String relPattern, String typePattern,
            StringList objectSelects, StringList relationshipSelects, boolean getTo, boolean getFrom, String busWhere,
            String relWhere, int limit, Set<String> followed, MapList rows) throws FrameworkException {
        HostStore store = HostStore.get();
        List<HostStore.Conn> conns = new ArrayList<HostStore.Conn>();
        if (getTo) {
            conns.addAll(store.connectionsOf(id, false));
        }
        if (getFrom) {
            conns.addAll(store.connectionsOf(id, true));
        }
        for (HostStore.Conn conn : conns) {
            if (limit > 0 && rows.size() >= limit) {
                return;
            }
            if (followed.contains(conn.id) || !Query.typeMatches(relPattern, conn.type)) {
                continue;
            }
            String otherId = id.equals(conn.toId) && getTo ? conn.fromId : conn.toId;
            HostStore.Item other = store.find(otherId);
            if (other == null || other.isConnection() || !Query.typeMatches(typePattern, other.type)
                    || !satisfies(other.id, busWhere) || !satisfies(conn.id, relWhere)) {
                continue;
            }
            followed.add(conn.id);
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("id", other.id);
            row.put("level", String.valueOf(depth));
            row.put("relationship", conn.type);
            row.put("id[connection]", conn.id);
            if (objectSelects != null) {
                for (String select : objectSelects) {
                    row.put(select, value(store.select(other.id, select)));
                }
            }
            if (relationshipSelects != null) {
                for (String select : relationshipSelects) {
                    String expression = select.endsWith("[connection]")
                            ? select.substring(0, select.length() - "[connection]".length()) : select;
                    row.put(select, value(store.select(conn.id, expression)));
                }
            }
            rows.add(row);
            if (level == 0 || depth < level) {
                expand(other.id, depth + 1, level, relPattern, typePattern, objectSelects, relationshipSelects, getTo,
                        getFrom, busWhere, relWhere, limit, followed, rows);
            }
        }
    }

    private static Object value(List<String> values) {
        if (values.size() == 1) {
            return values.get(0);
        }
        if (values.isEmpty()) {
            return "";
        }
        StringList list = new StringList();
        list.addAll(values);
        return list;
    }

    /** @return whether the object or connection satisfies the where clause (the kernel's evaluation) */
    private static boolean satisfies(String id, String where) throws FrameworkException {
        try {
            return Query.satisfies(id, where);
        } catch (MatrixException e) {
            throw new FrameworkException(e.getMessage());
        }
    }
}
