// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;

/** The instance of a serial in a variability space. */
public class PLMxCfgSerialUsageEntity extends PLMxCfgEntity<PLMxRefInstanceEntity> {

    public PLMxCfgSerialUsageEntity(PLMxRefInstanceEntity entity) {
        super(entity);
    }
}
