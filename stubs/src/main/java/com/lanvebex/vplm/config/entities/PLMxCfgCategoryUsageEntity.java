// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;

/** The instance of a category in a variability space. */
public class PLMxCfgCategoryUsageEntity extends PLMxCfgEntity<PLMxRefInstanceEntity> {

    public PLMxCfgCategoryUsageEntity(PLMxRefInstanceEntity entity) {
        super(entity);
    }
}
