package com.calnera.vplmintegration;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationCnxInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import matrix.util.MatrixException;

/**
 * Name:      VPLMIntegProductSynchronizer
 * Principle: ENOVIA/VPLM
 * Tasks:     This class is the entry point class for the the ENOVIA and VPLM
 *            type objects for ENOVIA side.
 */
public class VPLMIntegProductSynchronizer
        extends VPLMIntegGenericMatrixSynchronizer
{

    /**
     * The entry point method by depending on the input hash map, it will
     * determine the execution path. when SYNCVERSION is present, it would
     * execute differently compare to the one where SYNCVERSION is not present.
     *
     * @param object VPLMBusObject
     * @return boolean
     */
    @Override
    public boolean synchronize(VPLMBusObject object)
            throws VPLMIntegException {
        // Stays false on the unpublish path and for any SYNCVERSION other than "product", since
        // neither runs a synchronizer.
        boolean failed = false;

        // A null inputArgs is rejected with SYN_ERR_VPM_SYNC_FAILED instead of falling back to a
        // default run.
        if (this.inputArgs != null) {
            String syncVersion = (String) inputArgs.get("SYNCVERSION");

            if (syncVersion == null) {
                //call the VPLMIntegGenericMatrixSynchronizer class
                failed = super.synchronize(object);
            } else {
                // Any SYNCVERSION ending in "unpublish" skips collaboration, but still clears the
                // three result entries below.
                if (syncVersion.endsWith("unpublish")) {
                    //no collaboration is performed for unpublish
                } else {
                    // Only the exact value "product" collaborates. Other non-null values only
                    // clear the result entries.
                    if ("product".equals(syncVersion)) {
                        //check if the root type is supported for synchronization
                        boolean isTypeSynchronized;
                        try {
                            isTypeSynchronized = collabSession.getParamObject().
                                isTypeSynchronized(collabSession.getContext(), object.getSelectableValue("type"),
                                           null, null);
                        } catch (MatrixException e) {
                            throw new VPLMIntegException(e);
                        }
                        if (isTypeSynchronized) {

                            // perform collaboration of its children
                            VPLMIntegGenericMatrixSynchronizer synchronizer = new
                                    VPLMIntegGenericMatrixSynchronizer();


                            // Set the synchronizer parameters
                            synchronizer.initialize(collabSession,
                                    inputArgs);

                            // Runs as a separate instance with the same session and args. Its
                            // initialize removes the IDS_PROCESSED_BY_* entries from the shared
                            // result hash.
                            failed = synchronizer.synchronize(object);

                            VPLMIntegSynchronizationCnxInfo vplmIntegSynchronizationCnxInfosFirst = VPLMIntegSynchronizationCnxInfo.getVPLMIntegSynchronizationCnxInfosFirst(collabSession.getResultHash(), object);
                            // "prodSize" is set to "1" only when connection info exists for this
                            // object and has a synchro connection type.
                            if (null != vplmIntegSynchronizationCnxInfosFirst && null != vplmIntegSynchronizationCnxInfosFirst.getSynchroCnxType()) {
                                collabSession.getResultHash().put("prodSize", String.valueOf(1));
                            }
                        } else {
                            // The message takes the root's type as its single argument.
                            String message = VPLMIntegrationReporter.getMessage(collabSession.getContext(),
                                    "emxVPLMSynchroStringResource", "emxVPLMSynchro.Notify.CollaborationOfRootNotPossible", new Object[]
                                    {
                                    object.getSelectableValue("type")});
                            throw new VPLMIntegException(message);
                        }

                    }

                }
                // Runs for every non-null SYNCVERSION, unpublish included, but not when
                // SYNCVERSION is absent.
                collabSession.getResultHash().remove("cfgEnv");
                collabSession.getResultHash().remove("Usage");
                collabSession.getResultHash().remove("Context");
            }
        } else {
            String message = VPLMIntegrationReporter.getMessage(collabSession.getContext(),
                    VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_FAILED, new Object[0]);
            throw new VPLMIntegException(message);
        }
        return failed;
    }

}
