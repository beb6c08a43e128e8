// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;

/** An option: a port of a category. */
public class PLMxCfgOptionEntity extends PLMxCfgEntity<PLMxPortEntity> {

    public PLMxCfgOptionEntity(PLMxPortEntity entity) {
        super(entity);
    }
}
