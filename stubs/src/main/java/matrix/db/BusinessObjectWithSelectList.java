// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;

/** A list of business objects with select values. */
public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

    private static final long serialVersionUID = 1L;

    public BusinessObjectWithSelect firstElement() {
        return get(0);
    }
}
