// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.Map;

import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** Reads and writes the attributes of store items for the kernel classes. */
final class Attributes {

    private static final String PHYSICAL_ID = "VPLMsys/PHYSICALID";

    private Attributes() {
    }

    /**
     * @return the attribute of an item; an attribute the item lacks but the store knows reads as
     *         empty, one the store does not know at all fails as the host does
     */
    static Attribute get(HostStore.Item item, String name) throws MatrixException {
        String value = item.attributes.get(name);
        // the host keeps the physical id of every design-side entity in this system attribute
        if (value == null && PHYSICAL_ID.equals(name) && PLMxEntityStore.kindOf(item) != null) {
            value = item.physicalId;
        }
        if (value == null) {
            if (!Kernel.attributeKnown(name)) {
                throw new MatrixException("Attribute '" + name + "' does not exist");
            }
            value = "";
        }
        return new Attribute(new AttributeType(name), value);
    }

    static AttributeList all(HostStore.Item item) {
        AttributeList list = new AttributeList();
        for (Map.Entry<String, String> e : item.attributes.entrySet()) {
            list.add(new Attribute(new AttributeType(e.getKey()), e.getValue()));
        }
        return list;
    }

    /** @return the named attributes that the store knows, in the order asked */
    static AttributeList some(HostStore.Item item, StringList names) {
        AttributeList list = new AttributeList();
        if (names == null) {
            return list;
        }
        for (String name : names) {
            String value = item.attributes.get(name);
            if (value == null && Kernel.attributeKnown(name)) {
                value = "";
            }
            if (value != null) {
                list.add(new Attribute(new AttributeType(name), value));
            }
        }
        return list;
    }

    static void set(HostStore.Item item, AttributeList attributes) {
        if (attributes == null) {
            return;
        }
        for (Attribute attribute : attributes) {
            Kernel.store().setAttribute(item, attribute.getName(), attribute.getValue());
        }
    }
}
