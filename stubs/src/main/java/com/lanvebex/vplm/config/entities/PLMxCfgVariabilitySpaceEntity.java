// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import matrix.db.HostStore;

/** A variability space: the configuration reference that instantiates the configuration variables of a product. */
public class PLMxCfgVariabilitySpaceEntity extends PLMxCfgEntity<PLMxReferenceEntity> {

    public PLMxCfgVariabilitySpaceEntity(PLMxReferenceEntity entity) {
        super(entity);
    }

    /** @return the name of the variability space in the database, null when it no longer exists */
    public String getName() {
        HostStore.Item item = PLMxEntityStore.itemOf(getEntity());
        return item == null || item.isConnection() ? null : ((HostStore.Obj) item).name;
    }
}
