// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.CommonWebException;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/**
 * Reads values on business objects and connections of the store. A select that names an
 * attribute of the item gives that attribute; any other select is evaluated by the store; a
 * select that gives nothing reads as "" and several values are joined with ",".
 */
public final class MdNavigationBaseServices {

    private MdNavigationBaseServices() {
    }

    /**
     * @return one map per business object, in the order of the ids, from each select to its value
     *         (a {@code List<Map<String, Object>>})
     */
    @SuppressWarnings("rawtypes")
    public static List getAttributesFromBusinessObjects(Context context, List<String> physicalIds, List<String> selects)
            throws CommonWebException, MatrixException {
        return read(physicalIds, selects, false);
    }

    /**
     * @return one map per connection, in the order of the ids, from each select to its value (a
     *         {@code List<Map<String, Object>>})
     */
    @SuppressWarnings("rawtypes")
    public static List getAttributesFromRelationships(Context context, List<String> physicalIds, List<String> selects)
            throws CommonWebException, MatrixException {
        return read(physicalIds, selects, true);
    }

    private static List<Map<String, Object>> read(List<String> ids, List<String> selects, boolean connections)
            throws CommonWebException, MatrixException {
        HostStore store = HostStore.get();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (ids == null) {
            return rows;
        }
        for (String id : ids) {
            HostStore.Item item = store.find(id);
            if (item == null) {
                throw new MatrixException((connections ? "Connection '" : "Business object '") + id + "' does not exist");
            }
            if (item.isConnection() != connections) {
                throw new CommonWebException("'" + id + "' is " + (connections ? "a business object, not a connection" : "a connection, not a business object"));
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            if (selects != null) {
                for (String select : selects) {
                    if (select != null && !select.isEmpty()) {
                        row.put(select, valueOf(store, item, select));
                    }
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static String valueOf(HostStore store, HostStore.Item item, String select) {
        if (item.attributes.containsKey(select)) {
            return item.attributes.get(select);
        }
        List<String> values = store.select(item.id, select);
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(value);
        }
        return joined.toString();
    }
}
