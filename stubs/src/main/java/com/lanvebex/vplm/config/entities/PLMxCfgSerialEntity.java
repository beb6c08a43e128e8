// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

/** An evolution serial: a configuration reference whose range is held in its attributes. */
public class PLMxCfgSerialEntity extends PLMxCfgEntity<PLMxReferenceEntity> {

    public PLMxCfgSerialEntity(PLMxReferenceEntity entity) {
        super(entity);
    }
}
