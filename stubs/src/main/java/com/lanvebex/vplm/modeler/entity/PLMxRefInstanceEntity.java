// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;


import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;

/** An instance: a connection from the parent reference to the instantiated reference. */
public class PLMxRefInstanceEntity extends PLMxEntityDef {

    private final String ownerPLMId;
    private final String refPLMId;
    private final String refId;

    PLMxRefInstanceEntity(Conn conn) {
        super(conn);
        Item from = HostStore.get().find(conn.fromId);
        Item to = HostStore.get().find(conn.toId);
        this.ownerPLMId = from == null ? null : PLMxEntityStore.plmId(from);
        this.refPLMId = to == null ? null : PLMxEntityStore.plmId(to);
        this.refId = conn.toId;
    }

    protected PLMxRefInstanceEntity(PLMxRefInstanceEntity source) {
        super(source);
        this.ownerPLMId = source.ownerPLMId;
        this.refPLMId = source.refPLMId;
        this.refId = source.refId;
    }

    /** @return the PLM identifier of the parent reference */
    public String getOwnerPLMIdentifier() {
        return ownerPLMId;
    }

    /** @return the PLM identifier of the instantiated reference */
    public String getRefPLMIdentifier() {
        return refPLMId;
    }

    /** @return the instantiated reference, null when it no longer exists */
    public PLMxReferenceEntity getReference() {
        PLMxEntityDef entity = PLMxEntityStore.entityOf(HostStore.get().find(refId));
        return entity instanceof PLMxReferenceEntity ? (PLMxReferenceEntity) entity : null;
    }
}
