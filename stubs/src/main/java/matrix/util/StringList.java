// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.util;

import java.util.ArrayList;

/** The host's list of strings. */
public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
        super();
    }

    public StringList(int capacity) {
        super(capacity);
    }

    public StringList(String value) {
        super();
        add(value);
    }

    public StringList(String[] values) {
        super();
        for (String value : values) {
            add(value);
        }
    }

    public void addElement(String value) {
        add(value);
    }

    public String elementAt(int index) {
        return get(index);
    }
}
