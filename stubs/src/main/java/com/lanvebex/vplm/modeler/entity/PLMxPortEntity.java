// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

import matrix.db.HostStore.Item;

/** A port: an object owned by a reference. */
public class PLMxPortEntity extends PLMxEntityDef {

    PLMxPortEntity(Item item) {
        super(item);
    }

    protected PLMxPortEntity(PLMxPortEntity source) {
        super(source);
    }

    /** @return the PLM identifier of the owner, null when there is none */
    public String getOwner() {
        Item item = PLMxEntityStore.itemOf(this);
        Item owner = item == null ? null : PLMxEntityStore.ownerOf(item);
        return owner == null ? null : PLMxEntityStore.plmId(owner);
    }
}
