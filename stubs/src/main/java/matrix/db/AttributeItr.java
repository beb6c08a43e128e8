// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** Walks an attribute list: next() moves on and says whether there is an attribute, obj() gives it. */
public class AttributeItr {

    private final AttributeList list;
    private int index = -1;

    public AttributeItr(AttributeList list) {
        this.list = list == null ? new AttributeList() : list;
    }

    public boolean next() {
        if (index < list.size()) {
            index++;
        }
        return index < list.size();
    }

    public Attribute obj() {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public void reset() {
        index = -1;
    }
}
