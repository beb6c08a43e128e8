// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lanvebex.vplm.data.PLMQLNULL;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.db.HostStore.Item;

/**
 * An entity of the modeler: a view over one item of the store (see {@link PLMxEntityStore}).
 * Attribute updates stay in memory until the life cycle operations write them.
 */
public class PLMxEntityDef {

    final String itemId;
    private final String plmId;
    private final String plmType;
    final Map<String, Object> pending;

    PLMxEntityDef(Item item) {
        this.itemId = item.id;
        this.plmId = PLMxEntityStore.plmId(item);
        this.plmType = PLMxEntityStore.vplmType(item.type);
        this.pending = new LinkedHashMap<String, Object>();
    }

    /** A view of the same item as source, sharing its in-memory changes. */
    protected PLMxEntityDef(PLMxEntityDef source) {
        this.itemId = source.itemId;
        this.plmId = source.plmId;
        this.plmType = source.plmType;
        this.pending = source.pending;
    }

    public String getPLMIdentifier() {
        return plmId;
    }

    /** @return "modeler/type" */
    public String getPLMType() {
        return plmType;
    }

    /** @return the attributes as stored, with the in-memory changes over them */
    public Hashtable<String, Object> getAttributes() {
        Item item = PLMxEntityStore.itemOf(this);
        Hashtable<String, Object> table = item == null ? new Hashtable<String, Object>()
                : PLMxEntityStore.attributesOf(item);
        table.putAll(pending);
        return table;
    }

    /** Changes an attribute in memory; null sets it to no value. */
    public void updateAttribute(String name, Object value) throws PLMxModelerException {
        PLMxEntityStore.existingItemOf(this);
        pending.put(name, value == null ? new PLMQLNULL() : value);
    }

    /** @return the stamp of the last change in the store, null when the entity is not in the store */
    public String getCEStamp() {
        Item item = PLMxEntityStore.itemOf(this);
        return item == null ? null : item.modified;
    }

    /** @return false only when V_isVPLMControlled says FALSE */
    public boolean isVPLMControlled() {
        Object value = getAttributes().get("V_isVPLMControlled");
        return value == null || !"FALSE".equalsIgnoreCase(value.toString().trim());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PLMxEntityDef && ((PLMxEntityDef) other).itemId.equals(itemId);
    }

    @Override
    public int hashCode() {
        return itemId.hashCode();
    }

    @Override
    public String toString() {
        return plmId;
    }
}
