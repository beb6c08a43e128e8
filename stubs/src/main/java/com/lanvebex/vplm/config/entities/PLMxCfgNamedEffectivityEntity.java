// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;

/** A named effectivity: a connection holding a named expression on configuration variables. */
public class PLMxCfgNamedEffectivityEntity extends PLMxCfgEntity<PLMxConnectionEntity> {

    public PLMxCfgNamedEffectivityEntity(PLMxConnectionEntity entity) {
        super(entity);
    }
}
