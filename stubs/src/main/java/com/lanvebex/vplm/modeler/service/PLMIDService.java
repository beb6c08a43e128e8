// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.service;

import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.HostStore.Item;
import matrix.db.HostStore.Obj;

/**
 * Builds PLM identifiers, {@code PLMIDv0(<modeler>/<type>,<vault>,<physicalid>,PLM1)}, from their
 * text or from their parts.
 */
public final class PLMIDService {

    private PLMIDService() {
    }

    /**
     * @param plmId a PLM identifier; an id or physical id of a stored item is taken too
     * @return the identifier; a text that is neither has no type and is its own physical id
     */
    public static PLMIDInterface convertToPLMID(String plmId) {
        String[] parts = PLMxEntityStore.parsePlmId(plmId);
        if (parts != null) {
            return new PLMID(parts[0], parts[1], parts[2]);
        }
        Item item = PLMxEntityStore.itemOfId(plmId);
        if (item != null) {
            return new PLMID(PLMxEntityStore.vplmType(item.type), vaultOf(item), item.physicalId);
        }
        return new PLMID(null, null, plmId);
    }

    /**
     * @return the identifier of the entity of that "modeler/type" and physical id, null when the
     *         type or the physical id is missing
     */
    public static PLMIDInterface convertToPLMID(String type, String physicalId, String logicalId, String majorId) {
        if (type == null || type.isEmpty() || physicalId == null || physicalId.isEmpty()) {
            return null;
        }
        Item item = PLMxEntityStore.itemOfId(physicalId);
        return new PLMID(type, item == null ? "vplm" : vaultOf(item), physicalId);
    }

    private static String vaultOf(Item item) {
        return item.isConnection() ? "vplm" : ((Obj) item).vault;
    }

    private static final class PLMID implements PLMIDInterface {
        private final String type;
        private final String vault;
        private final String pid;

        PLMID(String type, String vault, String pid) {
            this.type = type;
            this.vault = vault;
            this.pid = pid;
        }

        @Override
        public String getTypeName() {
            return type;
        }

        @Override
        public String getPid() {
            return pid;
        }

        @Override
        public String toPLMQLFormat() {
            return type == null ? pid : PLMxEntityStore.plmId(type, vault, pid);
        }

        @Override
        public String toString() {
            return toPLMQLFormat();
        }
    }
}
