// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

import matrix.db.HostStore.Item;

/** A representation: an object of the store. */
public class PLMxRepresentationEntity extends PLMxEntityDef {

    PLMxRepresentationEntity(Item item) {
        super(item);
    }

    protected PLMxRepresentationEntity(PLMxRepresentationEntity source) {
        super(source);
    }
}
