package com.calnera.vplmintegration;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.navigation.VPLMIntegStructureNavigatorFactory;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

/**
 * Name:      VPLMIntegGenericMatrixSynchronizer
 * Principle: ENOVIA/VPLM
 * Tasks:     This class is the entry point class for the the ENOVIA and VPLM
 *                   type objects for ENOVIA side.
 */
public class VPLMIntegGenericMatrixSynchronizer extends VPLMIntegSynchronizerBase
{

    /**
     * To synchronize given object.
     *
     * @param object VPLMBusObject
     * @return boolean
     */
    @Override
    public boolean synchronize(VPLMBusObject object) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegGenericMatrixSynchronizer.synchronize");
        // Navigates from the web side ("WEB") along "NAV_REL". It reads collabSession and
        // inputArgs, so initialize must have run on this instance first.
        VPLMIntegStructureNavigatorFactory.getStructureNavigatorSynchronizer(object, "WEB", "NAV_REL").synchronizeStructure(this.collabSession, this.inputArgs);
        VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegGenericMatrixSynchronizer.synchronize");

        // Always false. VPLMIntegProductSynchronizer stores this as its "failed" result, so a
        // completed run reports no failure.
        return false;
    }
}
