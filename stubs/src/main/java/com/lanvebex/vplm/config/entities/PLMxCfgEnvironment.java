// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

/**
 * The configuration environment of a reference: its configuration context and the variability
 * space the context points on.
 */
public class PLMxCfgEnvironment {

    private final PLMxCfgVariabilitySpaceEntity vs;
    private final PLMxCfgContextEntity context;

    public PLMxCfgEnvironment(PLMxCfgVariabilitySpaceEntity vs, PLMxCfgContextEntity context) {
        this.vs = vs;
        this.context = context;
    }

    public PLMxCfgVariabilitySpaceEntity getVS() {
        return vs;
    }

    public PLMxCfgContextEntity getContext() {
        return context;
    }
}
