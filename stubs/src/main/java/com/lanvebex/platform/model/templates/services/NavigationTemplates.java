// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.templates.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.services.MdNavigationBaseServices;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.Query;
import matrix.util.MatrixException;

/** Ready-made navigations over the connections of business objects. */
public final class NavigationTemplates {

    private NavigationTemplates() {
    }

    /**
     * @return for each business object, in the order of the ids, one map per connection of the
     *         relationship type (derived types included) that leaves it, from each select (read on
     *         the connection) to its value (a {@code List<List<Map<String, String>>>})
     */
    @SuppressWarnings("rawtypes")
    public static List getRelationshipsFrom_fromBusinessObjects(Context context, List<String> physicalIds, String relationshipType,
            List<String> selects) throws CommonWebException, MatrixException {
        return relationships(context, physicalIds, relationshipType, selects, true);
    }

    /**
     * @return for each business object, in the order of the ids, one map per connection of the
     *         relationship type (derived types included) that reaches it, from each select (read
     *         on the connection) to its value (a {@code List<List<Map<String, String>>>})
     */
    @SuppressWarnings("rawtypes")
    public static List getRelationshipsTo_fromBusinessObjects(Context context, List<String> physicalIds, String relationshipType,
            List<String> selects) throws CommonWebException, MatrixException {
        return relationships(context, physicalIds, relationshipType, selects, false);
    }

    @SuppressWarnings("unchecked")
    private static List<List<Map<String, String>>> relationships(Context context, List<String> ids, String relationshipType,
            List<String> selects, boolean from) throws CommonWebException, MatrixException {
        HostStore store = HostStore.get();
        List<List<Map<String, String>>> result = new ArrayList<List<Map<String, String>>>();
        if (ids == null) {
            return result;
        }
        for (String id : ids) {
            HostStore.Item item = store.find(id);
            if (item == null) {
                throw new MatrixException("Business object '" + id + "' does not exist");
            }
            if (item.isConnection()) {
                throw new CommonWebException("'" + id + "' is a connection, not a business object");
            }
            List<String> connectionIds = new ArrayList<String>();
            for (HostStore.Conn conn : store.connectionsOf(item.id, from)) {
                if (Query.typeMatches(relationshipType, conn.type)) {
                    connectionIds.add(conn.physicalId);
                }
            }
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Object read : MdNavigationBaseServices.getAttributesFromRelationships(context, connectionIds, selects)) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) read).entrySet()) {
                    row.put(e.getKey(), String.valueOf(e.getValue()));
                }
                rows.add(row);
            }
            result.add(rows);
        }
        return result;
    }
}
