// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model;

import matrix.db.HostStore;

/**
 * Identifies a business object or a connection of the store by its physical id, with the type
 * and kind it was given. Two oxids are equal when they name the same physical id and kind.
 */
public class Oxid {

    private final String physicalid;
    private final String type;
    private final BaseKind kind;

    public Oxid(String physicalid, String type, BaseKind kind) {
        this.physicalid = physicalid;
        this.type = type;
        this.kind = kind;
    }

    public String getPhysicalid() {
        return physicalid;
    }

    public String getType() {
        return type;
    }

    public BaseKind getKind() {
        return kind;
    }

    /** @return the store id of the item, or the physical id when the store does not hold it */
    public String getId() {
        HostStore.Item item = HostStore.get().find(physicalid);
        return item == null ? physicalid : item.id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Oxid)) {
            return false;
        }
        Oxid o = (Oxid) other;
        return (physicalid == null ? o.physicalid == null : physicalid.equals(o.physicalid)) && kind == o.kind;
    }

    @Override
    public int hashCode() {
        return (physicalid == null ? 0 : physicalid.hashCode()) * 31 + (kind == null ? 0 : kind.hashCode());
    }

    @Override
    public String toString() {
        return kind + " " + type + " " + physicalid;
    }
}
