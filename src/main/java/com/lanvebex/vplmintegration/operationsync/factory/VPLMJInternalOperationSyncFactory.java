package com.lanvebex.vplmintegration.operationsync.factory;

import com.lanvebex.vplmintegration.operationsync.impl.VPLMJInternalOperationSyncModeler;
import com.lanvebex.vplmintegration.operationsync.itf.IVPLMJInternalOperationSyncModeler;

/**
 * Hands out the modeler that carries out the collaboration operations.
 */
public final class VPLMJInternalOperationSyncFactory
{
    private VPLMJInternalOperationSyncFactory()
    {
    }

    /**
     * The modeler keeps no state between calls, so every caller gets a fresh one.
     */
    public static IVPLMJInternalOperationSyncModeler getInternalOperationSyncAbstraction()
    {
        return new VPLMJInternalOperationSyncModeler();
    }
}
