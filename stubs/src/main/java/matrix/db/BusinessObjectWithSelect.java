// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** A business object with the values of the selects asked for, read when it was made. */
public class BusinessObjectWithSelect extends BusinessObject {

    private final SelectData data;

    BusinessObjectWithSelect(String objectId, StringList selects) throws MatrixException {
        super(objectId);
        this.data = new SelectData(objectId, selects);
    }

    /** @return the value of a select ("" when it has none) */
    public String getSelectData(String select) {
        return data.first(select);
    }

    /** @return all values of a select, null when it has none */
    public StringList getSelectDataList(String select) {
        return data.list(select);
    }
}
