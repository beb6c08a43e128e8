// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;

/** An effectivity: a connection owned by a reference, holding the expression that filters one of its instances. */
public class PLMxCfgEffectivityEntity extends PLMxCfgEntity<PLMxConnectionEntity> {

    public PLMxCfgEffectivityEntity(PLMxConnectionEntity entity) {
        super(entity);
    }
}
