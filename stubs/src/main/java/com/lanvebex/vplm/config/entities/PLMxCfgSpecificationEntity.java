// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

/** A specification: a configuration reference whose ports are its values. */
public class PLMxCfgSpecificationEntity extends PLMxCfgEntity<PLMxReferenceEntity> {

    public PLMxCfgSpecificationEntity(PLMxReferenceEntity entity) {
        super(entity);
    }
}
