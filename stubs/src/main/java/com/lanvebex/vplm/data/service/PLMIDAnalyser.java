// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.data.service;

import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.HostStore.Item;

/** Reads the parts of PLM identifiers. */
public final class PLMIDAnalyser {

    private PLMIDAnalyser() {
    }

    /** @return the "modeler/type" of a PLM identifier (or of the item of an id), null when unknown */
    public static String getTypeName(String plmId) {
        String[] parts = PLMxEntityStore.parsePlmId(plmId);
        if (parts != null) {
            return parts[0];
        }
        Item item = PLMxEntityStore.itemOfId(plmId);
        return item == null ? null : PLMxEntityStore.vplmType(item.type);
    }
}
