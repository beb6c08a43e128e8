// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

/** A category: a configuration reference whose ports are its options. */
public class PLMxCfgCategoryEntity extends PLMxCfgEntity<PLMxReferenceEntity> {

    public PLMxCfgCategoryEntity(PLMxReferenceEntity entity) {
        super(entity);
    }
}
