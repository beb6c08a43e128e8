package com.calnera.vplmintegrationitf.factory;

import com.calnera.vplmintegration.impl.VPLMSyncECCModelerAbstraction;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;

/**
 * Gives the abstraction of the configured parts of the enterprise structure.
 */
public final class ECCSyncAbstractionFactory {

    private ECCSyncAbstractionFactory() {
    }

    /**
     * @return a new abstraction; each keeps the models of its own last structure walk
     */
    public static IVPLMSyncECCModelerAbstraction getECCSyncAbstraction() {
        return new VPLMSyncECCModelerAbstraction();
    }
}
