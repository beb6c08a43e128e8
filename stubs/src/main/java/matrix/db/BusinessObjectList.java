// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;

/** A list of business objects. */
public class BusinessObjectList extends ArrayList<BusinessObject> {

    private static final long serialVersionUID = 1L;

    public BusinessObject elementAt(int index) {
        return get(index);
    }
}
