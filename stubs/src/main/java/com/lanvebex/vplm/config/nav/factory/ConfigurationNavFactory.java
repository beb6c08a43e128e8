// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.nav.factory;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.config.modelers.PLMxCfgStore;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IConfiguredEntityNavModeler;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IFilterableNavModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import matrix.db.Context;
import matrix.db.HostStore.Item;
import matrix.util.MatrixException;

/** Hands out the configuration navigation modelers of a session (data laid out as {@link PLMxCfgStore} says). */
public class ConfigurationNavFactory {

    /** @return the modeler reading the models attached to configured entities, null without a session */
    public IConfiguredEntityNavModeler getConfiguredEntityNavModeler(PLMCoreModelerSession session) {
        return session == null ? null : new Navigator();
    }

    /** @return the modeler reading the effectivity of instances, null without a session */
    public IFilterableNavModeler getFilterableNavModeler(PLMCoreModelerSession session) {
        return session == null ? null : new Navigator();
    }

    private static final class Navigator implements IConfiguredEntityNavModeler, IFilterableNavModeler {

        @Override
        public List<String> getAttachedModels(Context context, String entityId) throws MatrixException {
            return PLMxCfgStore.attachedModels(PLMxCfgStore.existing(entityId, "configured entity"));
        }

        @Override
        public String getEffectivityExpression(Context context, String instanceId) throws MatrixException {
            Item instance = PLMxCfgStore.existing(instanceId, "instance");
            if (!instance.isConnection()) {
                throw new MatrixException(instanceId + " is not an instance");
            }
            return PLMxCfgStore.effectivityExpression(instance);
        }

        @Override
        public List<String> getCriteriaModels(Context context, String instanceId) throws MatrixException {
            Item instance = PLMxCfgStore.existing(instanceId, "instance");
            for (String itf : instance.interfaces) {
                if (itf.startsWith(PLMxCfgStore.CRITERION_PREFIX)) {
                    return PLMxCfgStore.attachedModels(instance);
                }
            }
            return new ArrayList<String>();
        }
    }
}
