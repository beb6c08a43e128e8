// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;

/** A list of attributes. */
public class AttributeList extends ArrayList<Attribute> {

    private static final long serialVersionUID = 1L;

    public AttributeList() {
        super();
    }

    public AttributeList(int capacity) {
        super(capacity);
    }

    public void addElement(Attribute attribute) {
        add(attribute);
    }

    public Attribute elementAt(int index) {
        return get(index);
    }
}
