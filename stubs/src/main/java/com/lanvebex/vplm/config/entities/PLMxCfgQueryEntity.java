// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;

/** A query (product configuration): a connection owned by a variability space, holding a selection of configuration variables. */
public class PLMxCfgQueryEntity extends PLMxCfgEntity<PLMxConnectionEntity> {

    public PLMxCfgQueryEntity(PLMxConnectionEntity entity) {
        super(entity);
    }
}
