// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;

/** A list of interfaces. */
public class BusinessInterfaceList extends ArrayList<BusinessInterface> {

    private static final long serialVersionUID = 1L;
}
