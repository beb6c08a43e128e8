package com.calnera.vplmintegration;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.navigation.VPLMIntegStructureNavigatorFactory;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

/**
 * Name:      VPLMIntegVPMReferenceSynchronizer
 * Principle: ENOVIA/VPLM
 * Tasks:     This class is the entry point class for the the ENOVIA and VPLM
 *            type objects.
 *            This is the default synchronizer used for the VPLM side
 *            structures.
 */
public class VPLMIntegVPMReferenceSynchronizer
        extends VPLMIntegSynchronizerBase
{

    /**
     * This method will perform a synchronization of the structure
     * from VPM to MX.
     *
     * @param vpmRoot VPLMBusObject
     * @return boolean
     */
    @Override
    public boolean synchronize(VPLMBusObject vpmRoot)
            throws VPLMIntegException
    {
        // Navigates from the VPLM side along "NAV_REL". collabSession and inputArgs must have been
        // set by initialize beforehand.
        VPLMIntegTraceUtil.trace(collabSession.getContext(), ">> VPLMIntegVPMReferenceSynchronizer.synchronize");
        //on basis of configuration to find synchronization type
        VPLMIntegStructureNavigatorFactory.getStructureNavigatorSynchronizer(vpmRoot, "VPLM", "NAV_REL").synchronizeStructure(this.collabSession, this.inputArgs);
        VPLMIntegTraceUtil.trace(collabSession.getContext(), "<< VPLMIntegVPMReferenceSynchronizer.synchronize");
        // Always true. The engine's executePerBO ignores this value.
        return true;
    }
}
