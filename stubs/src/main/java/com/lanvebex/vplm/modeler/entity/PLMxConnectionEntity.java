// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

import java.util.ArrayList;
import java.util.List;

import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;

/** A connection: an object owned by a reference, whose other outgoing links are its semantic relations. */
public class PLMxConnectionEntity extends PLMxEntityDef {

    PLMxConnectionEntity(Item item) {
        super(item);
    }

    protected PLMxConnectionEntity(PLMxConnectionEntity source) {
        super(source);
    }

    /** @return the PLM identifier of the owner, null when there is none */
    public String getOwner() {
        Item item = PLMxEntityStore.itemOf(this);
        Item owner = item == null ? null : PLMxEntityStore.ownerOf(item);
        return owner == null ? null : PLMxEntityStore.plmId(owner);
    }

    /** @return the semantic relations of this connection: its outgoing links other than V_Owner */
    public PLMxSemanticRelation[] getRelations() {
        List<PLMxSemanticRelation> relations = new ArrayList<PLMxSemanticRelation>();
        Item item = PLMxEntityStore.itemOf(this);
        if (item != null) {
            for (Conn conn : HostStore.get().connectionsOf(item.id, true)) {
                if (!PLMxEntityStore.OWNER_LINK.equals(PLMxEntityStore.shortName(conn.type))) {
                    Item target = HostStore.get().find(conn.toId);
                    PLMxEntityDef[] path = target == null ? new PLMxEntityDef[0]
                            : new PLMxEntityDef[] { PLMxEntityStore.viewOf(target) };
                    relations.add(new PLMxSemanticRelation(conn.id, PLMxEntityStore.shortName(conn.type), path));
                }
            }
        }
        return relations.toArray(new PLMxSemanticRelation[0]);
    }
}
