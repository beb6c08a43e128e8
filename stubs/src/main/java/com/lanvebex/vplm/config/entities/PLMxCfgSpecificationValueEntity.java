// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;

/** A specification value: a port of a specification. */
public class PLMxCfgSpecificationValueEntity extends PLMxCfgEntity<PLMxPortEntity> {

    public PLMxCfgSpecificationValueEntity(PLMxPortEntity entity) {
        super(entity);
    }
}
