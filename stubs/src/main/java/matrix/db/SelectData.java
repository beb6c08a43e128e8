// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** The values of select expressions, evaluated on one item when asked for. */
final class SelectData {

    private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    SelectData(String id, List<String> selects) throws MatrixException {
        if (selects != null) {
            for (String select : selects) {
                if (select != null && !values.containsKey(select)) {
                    values.put(select, Kernel.select(id, select));
                }
            }
        }
    }

    /** @return the (first) value of a select, "" when it has none or was not selected */
    String first(String select) {
        List<String> v = values.get(select);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** @return all values of a select, null when it has none or was not selected */
    StringList list(String select) {
        List<String> v = values.get(select);
        if (v == null || v.isEmpty()) {
            return null;
        }
        StringList list = new StringList();
        list.addAll(v);
        return list;
    }
}
