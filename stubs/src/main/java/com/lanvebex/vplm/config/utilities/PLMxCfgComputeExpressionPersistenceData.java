// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.utilities;

import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

/** What the configuration modeler needs to persist an expression on configuration variables. */
public final class PLMxCfgComputeExpressionPersistenceData {

    private PLMxCfgComputeExpressionPersistenceData() {
    }

    /**
     * One configuration variable an expression may use: a port (option, specification value) of
     * a configuration reference, or the reference itself (serial), with the usage that
     * instantiates the reference in the variability space.
     */
    public static class CfgVariableEntities {
        private final boolean isPort;
        private final PLMxPortEntity port;
        private final PLMxReferenceEntity reference;
        private final PLMxRefInstanceEntity usage;

        public CfgVariableEntities(boolean isPort, PLMxPortEntity port, PLMxReferenceEntity reference,
                PLMxRefInstanceEntity usage) {
            this.isPort = isPort;
            this.port = port;
            this.reference = reference;
            this.usage = usage;
        }

        public boolean isPort() {
            return isPort;
        }

        public PLMxPortEntity getPort() {
            return port;
        }

        public PLMxReferenceEntity getReference() {
            return reference;
        }

        public PLMxRefInstanceEntity getUsage() {
            return usage;
        }
    }
}
