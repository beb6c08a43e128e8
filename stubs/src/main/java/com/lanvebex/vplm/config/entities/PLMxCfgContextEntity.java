// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;

/** The configuration context of a reference: a connection it owns that points on its variability space. */
public class PLMxCfgContextEntity extends PLMxCfgEntity<PLMxConnectionEntity> {

    public PLMxCfgContextEntity(PLMxConnectionEntity entity) {
        super(entity);
    }
}
