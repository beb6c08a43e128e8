// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;


import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;

/**
 * A reference: an object of the store. Its instances and representation instances are the
 * connections leaving it, its ports and connections the objects it owns.
 */
public class PLMxReferenceEntity extends PLMxEntityDef {

    private String[] connectionTypes;

    PLMxReferenceEntity(Item item) {
        super(item);
    }

    protected PLMxReferenceEntity(PLMxReferenceEntity source) {
        super(source);
        this.connectionTypes = source.connectionTypes;
    }

    void setConnectionTypes(String[] types) {
        this.connectionTypes = types == null ? null : types.clone();
    }

    private List<PLMxEntityDef> aggregated(PLMxEntityStore.Kind kind) {
        List<PLMxEntityDef> result = new ArrayList<PLMxEntityDef>();
        Item item = PLMxEntityStore.itemOf(this);
        if (item != null) {
            for (Conn conn : HostStore.get().connectionsOf(item.id, true)) {
                if (PLMxEntityStore.kindOf(conn) == kind) {
                    result.add(PLMxEntityStore.entityOf(conn));
                }
            }
        }
        return result;
    }

    private List<PLMxEntityDef> owned(PLMxEntityStore.Kind kind) {
        List<PLMxEntityDef> result = new ArrayList<PLMxEntityDef>();
        Item item = PLMxEntityStore.itemOf(this);
        if (item != null) {
            for (Item owned : PLMxEntityStore.ownedBy(item)) {
                if (PLMxEntityStore.kindOf(owned) == kind) {
                    result.add(PLMxEntityStore.entityOf(owned));
                }
            }
        }
        return result;
    }

    /** @return the instances aggregated under this reference */
    public PLMxRefInstanceEntity[] getRefInstances() {
        return aggregated(PLMxEntityStore.Kind.INSTANCE).toArray(new PLMxRefInstanceEntity[0]);
    }

    /** @return the representation instances aggregated under this reference */
    public PLMxRepInstanceEntity[] getRepInstances() {
        return aggregated(PLMxEntityStore.Kind.REP_INSTANCE).toArray(new PLMxRepInstanceEntity[0]);
    }

    /** @return the instances aggregated under this reference */
    public Enumeration<PLMxRefInstanceEntity> getChildren() {
        return Collections.enumeration(Arrays.asList(getRefInstances()));
    }

    /** @return the ports this reference owns */
    public PLMxPortEntity[] getPorts() {
        return owned(PLMxEntityStore.Kind.PORT).toArray(new PLMxPortEntity[0]);
    }

    /** @return the connections this reference owns, of the types they were loaded for */
    public PLMxConnectionEntity[] getConnections() {
        List<PLMxConnectionEntity> result = new ArrayList<PLMxConnectionEntity>();
        for (PLMxEntityDef entity : owned(PLMxEntityStore.Kind.CONNECTION)) {
            if (connectionTypes == null || matches(entity)) {
                result.add((PLMxConnectionEntity) entity);
            }
        }
        return result.toArray(new PLMxConnectionEntity[0]);
    }

    private boolean matches(PLMxEntityDef entity) {
        Item item = PLMxEntityStore.itemOf(entity);
        for (String type : connectionTypes) {
            if (item != null && (HostStore.get().isKindOf(item.type, type)
                    || PLMxEntityStore.shortName(item.type).equals(PLMxEntityStore.shortName(type)))) {
                return true;
            }
        }
        return false;
    }
}
