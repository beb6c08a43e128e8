// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;

/** A representation instance: a connection from a reference to a representation. */
public class PLMxRepInstanceEntity extends PLMxEntityDef {

    private final String repPLMId;

    PLMxRepInstanceEntity(Conn conn) {
        super(conn);
        Item to = HostStore.get().find(conn.toId);
        this.repPLMId = to == null ? null : PLMxEntityStore.plmId(to);
    }

    protected PLMxRepInstanceEntity(PLMxRepInstanceEntity source) {
        super(source);
        this.repPLMId = source.repPLMId;
    }

    /** @return the PLM identifier of the instantiated representation */
    public String getRepPLMIdentifier() {
        return repPLMId;
    }
}
