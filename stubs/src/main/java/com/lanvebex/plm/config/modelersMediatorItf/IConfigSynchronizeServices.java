// Stands in for the host server's configuration synchronization API (plain in-memory stand-in, not the real server).
package com.lanvebex.plm.config.modelersMediatorItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Copies the configuration data of synchronized items (the effectivity of connections, the models
 * attached to objects) from each source item to its target items.
 */
public interface IConfigSynchronizeServices {

    /**
     * Synchronizes the configuration of the given connections and objects, without a pending
     * change action.
     *
     * @param context the user context
     * @param relData the connections to synchronize
     * @param busData the objects to synchronize
     * @param changeActionId the change action to run under, or null for none
     * @return one status per synchronized item
     */
    SyncCfgReport synchronizeConfigurationWithoutPendingCA(Context context, List<SyncMapCfgDataRel> relData,
            List<SyncMapCfgDataBus> busData, String changeActionId) throws MatrixException;

    /** A source item and the target items that receive its configuration. */
    abstract class SyncMapCfgData {
        private final String sourceIdentifier;
        private final boolean sourceVPM;
        private final List<String> targetIdentifiers = new ArrayList<String>();

        protected SyncMapCfgData(String sourceIdentifier, boolean sourceVPM) {
            this.sourceIdentifier = sourceIdentifier;
            this.sourceVPM = sourceVPM;
        }

        public String getSourceIdentifier() {
            return sourceIdentifier;
        }

        /** @return whether the source item is on the design side */
        public boolean isSourceVPM() {
            return sourceVPM;
        }

        public List<String> getTargetIdentifiers() {
            return targetIdentifiers;
        }

        public void addTargetIdentifier(String targetIdentifier) {
            if (!targetIdentifiers.contains(targetIdentifier)) {
                targetIdentifiers.add(targetIdentifier);
            }
        }

        /** @return whether source and targets are connections */
        public abstract boolean isRelationship();
    }

    /** Objects: the models attached to the source are attached to the targets. */
    class SyncMapCfgDataBus extends SyncMapCfgData {
        public SyncMapCfgDataBus(String sourceIdentifier, boolean sourceVPM) {
            super(sourceIdentifier, sourceVPM);
        }

        @Override
        public boolean isRelationship() {
            return false;
        }
    }

    /** Connections: the effectivity of the source is set on the targets. */
    class SyncMapCfgDataRel extends SyncMapCfgData {
        public SyncMapCfgDataRel(String sourceIdentifier, boolean sourceVPM) {
            super(sourceIdentifier, sourceVPM);
        }

        @Override
        public boolean isRelationship() {
            return true;
        }
    }

    /** What a synchronization did, one status per item. */
    class SyncCfgReport {
        private final List<SyncMapCfgStatus> statuses = new ArrayList<SyncMapCfgStatus>();

        public List<SyncMapCfgStatus> getAllSyncNodeData() {
            return statuses;
        }

        void add(SyncMapCfgStatus status) {
            statuses.add(status);
        }

        /** The outcome for one item: "OK" or "KO", with a message for "KO". */
        public static class SyncMapCfgStatus {
            private final SyncMapCfgData data;
            private final String status;
            private final String message;

            SyncMapCfgStatus(SyncMapCfgData data, String status, String message) {
                this.data = data;
                this.status = status;
                this.message = message;
            }

            public SyncMapCfgData getSyncMapCfgData() {
                return data;
            }

            public String getStatus() {
                return status;
            }

            public String getMessage() {
                return message;
            }
        }
    }
}
