// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;

/** An inclusion rule: a connection owned by a variability space, holding an expression on configuration variables. */
public class PLMxCfgInclusionRuleEntity extends PLMxCfgEntity<PLMxConnectionEntity> {

    public PLMxCfgInclusionRuleEntity(PLMxConnectionEntity entity) {
        super(entity);
    }
}
