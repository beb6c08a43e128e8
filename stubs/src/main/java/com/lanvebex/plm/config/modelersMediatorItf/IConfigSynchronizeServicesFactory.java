// Stands in for the host server's configuration synchronization API (plain in-memory stand-in, not the real server).
package com.lanvebex.plm.config.modelersMediatorItf;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices.SyncCfgReport.SyncMapCfgStatus;
import com.lanvebex.vplm.config.modelers.PLMxCfgStore;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;
import matrix.util.MatrixException;

/** Hands out the configuration synchronization services, loaded by class name. */
public final class IConfigSynchronizeServicesFactory {

    private static final String SERVICES_CLASS = IConfigSynchronizeServicesFactory.class.getName() + "$StoreServices";

    private IConfigSynchronizeServicesFactory() {
    }

    /** @return the services of the host */
    public static IConfigSynchronizeServices getSynchronizationServices() throws ClassNotFoundException,
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return (IConfigSynchronizeServices) Class.forName(SERVICES_CLASS).getDeclaredConstructor().newInstance();
    }

    /**
     * The services over the store. The effectivity of a design-side instance is its effectivity
     * connection (see {@link PLMxCfgStore}); that of an enterprise connection the attribute the
     * schema names attribute_EffectivityExpression. The models attached to an object are its
     * attached-model links on either side.
     */
    static final class StoreServices implements IConfigSynchronizeServices {

        StoreServices() {
        }

        private static String enterpriseEffectivityAttribute() {
            String registered = HostStore.get().environment().get("attribute_EffectivityExpression");
            return registered == null || registered.isEmpty() ? "EffectivityExpression" : registered;
        }

        private static boolean isDesignInstance(Item item) {
            return PLMxEntityStore.kindOf(item) == PLMxEntityStore.Kind.INSTANCE;
        }

        private static String effectivityOf(Item connection) {
            if (isDesignInstance(connection)) {
                return PLMxCfgStore.effectivityExpression(connection);
            }
            String value = connection.attributes.get(enterpriseEffectivityAttribute());
            return value == null ? "" : value;
        }

        private static void setEffectivity(Item connection, String expression) throws MatrixException {
            if (isDesignInstance(connection)) {
                if (expression.isEmpty()) {
                    PLMxCfgStore.removeEffectivities(connection);
                } else {
                    PLMxCfgStore.setEffectivity((Conn) connection, null, expression);
                }
            } else {
                HostStore.get().setAttribute(connection, enterpriseEffectivityAttribute(), expression);
            }
        }

        private static void setModels(Item target, Item source) throws MatrixException {
            List<String> wanted = PLMxCfgStore.attachedModels(source);
            for (String model : PLMxCfgStore.attachedModels(target)) {
                if (!wanted.contains(model)) {
                    PLMxCfgStore.detachModel(target, PLMxCfgStore.existing(model, "model"));
                }
            }
            for (String model : wanted) {
                PLMxCfgStore.attachModel(target, PLMxCfgStore.existing(model, "model"));
            }
        }

        /** @return the failure of one entry, null when every target got the source's configuration */
        private static String synchronize(SyncMapCfgData data) {
            Item source = PLMxCfgStore.find(data.getSourceIdentifier());
            if (source == null || source.isConnection() != data.isRelationship()) {
                return "The source " + data.getSourceIdentifier() + " is no "
                        + (data.isRelationship() ? "connection" : "object") + " of the database";
            }
            StringBuilder failures = new StringBuilder();
            for (String targetId : data.getTargetIdentifiers()) {
                Item target = PLMxCfgStore.find(targetId);
                try {
                    if (target == null || target.isConnection() != data.isRelationship()) {
                        throw new MatrixException("The target " + targetId + " is no "
                                + (data.isRelationship() ? "connection" : "object") + " of the database");
                    }
                    if (data.isRelationship()) {
                        setEffectivity(target, effectivityOf(source));
                    } else {
                        setModels(target, source);
                    }
                } catch (MatrixException e) {
                    failures.append(failures.length() == 0 ? "" : "; ").append(e.getMessage());
                }
            }
            return failures.length() == 0 ? null : failures.toString();
        }

        @Override
        public SyncCfgReport synchronizeConfigurationWithoutPendingCA(Context context, List<SyncMapCfgDataRel> relData,
                List<SyncMapCfgDataBus> busData, String changeActionId) throws MatrixException {
            if (context == null) {
                throw new MatrixException("No context to synchronize the configuration in");
            }
            List<SyncMapCfgData> all = new ArrayList<SyncMapCfgData>();
            if (busData != null) {
                all.addAll(busData);
            }
            if (relData != null) {
                all.addAll(relData);
            }
            SyncCfgReport report = new SyncCfgReport();
            Map<SyncMapCfgData, Boolean> done = new IdentityHashMap<SyncMapCfgData, Boolean>();
            for (SyncMapCfgData data : all) {
                if (data == null || done.put(data, Boolean.TRUE) != null) {
                    continue;
                }
                String failure = synchronize(data);
                report.add(new SyncMapCfgStatus(data, failure == null ? "OK" : "KO", failure == null ? "" : failure));
            }
            return report;
        }
    }
}
