// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.authoring.factory;

import java.util.List;

import com.lanvebex.vplm.config.authoring.interfaces.modeler.IConfiguredEntityAuthoringModeler;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IFilterableAuthoringModeler;
import com.lanvebex.vplm.config.modelers.PLMxCfgStore;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import matrix.db.Context;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;
import matrix.util.MatrixException;

/** Hands out the configuration authoring modelers of a session (data laid out as {@link PLMxCfgStore} says). */
public class ConfigurationAuthoringFactory {

    /** @return the modeler changing the models attached to configured entities, null without a session */
    public IConfiguredEntityAuthoringModeler getConfiguredEntityAuthoringModeler(PLMCoreModelerSession session) {
        return session == null ? null : new Author();
    }

    /** @return the modeler changing the effectivity of instances, null without a session */
    public IFilterableAuthoringModeler getFilterableAuthoringModeler(PLMCoreModelerSession session) {
        return session == null ? null : new Author();
    }

    private static final class Author implements IConfiguredEntityAuthoringModeler, IFilterableAuthoringModeler {

        @Override
        public void attachModels(Context context, String entityId, List<String> modelIds) throws MatrixException {
            Item entity = PLMxCfgStore.existing(entityId, "configured entity");
            if (modelIds != null) {
                for (String modelId : modelIds) {
                    PLMxCfgStore.attachModel(entity, PLMxCfgStore.existing(modelId, "model"));
                }
            }
        }

        @Override
        public void detachModels(Context context, String entityId, List<String> modelIds) throws MatrixException {
            Item entity = PLMxCfgStore.existing(entityId, "configured entity");
            if (modelIds != null) {
                for (String modelId : modelIds) {
                    Item model = PLMxCfgStore.find(modelId);
                    if (model != null) {
                        PLMxCfgStore.detachModel(entity, model);
                    }
                }
            }
        }

        @Override
        public void enableCriteria(Context context, String entityId, ConfigurationConstants.Criteria criteria)
                throws MatrixException {
            Item entity = PLMxCfgStore.existing(entityId, "configured entity");
            if (criteria == null) {
                throw new MatrixException("No criteria to enable on " + entityId);
            }
            String itf = PLMxCfgStore.CRITERION_PREFIX + criteria.name();
            if (entity.interfaces.add(itf)) {
                PLMxCfgStore.store().touch(entity, "interface " + itf);
            }
        }

        @Override
        public String getPLMID(Context context, String objectId) throws MatrixException {
            return PLMxCfgStore.plmId(PLMxCfgStore.existing(objectId, "object"));
        }

        @Override
        public void setEffectivityExpression(Context context, String instanceId, String expression)
                throws MatrixException {
            PLMxCfgStore.setEffectivity(instanceOf(instanceId), null, expression);
        }

        @Override
        public void unsetEffectivityExpression(Context context, String instanceId) throws MatrixException {
            PLMxCfgStore.removeEffectivities(instanceOf(instanceId));
        }

        private static Conn instanceOf(String instanceId) throws MatrixException {
            Item instance = PLMxCfgStore.existing(instanceId, "instance");
            if (!instance.isConnection()) {
                throw new MatrixException(instanceId + " is not an instance");
            }
            return (Conn) instance;
        }
    }
}
