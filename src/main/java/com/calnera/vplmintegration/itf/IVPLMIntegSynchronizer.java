package com.calnera.vplmintegration.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.SyncReporter;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Instances are built by VPLMIntegSyncFactory through a no-argument constructor, so initialize
 * must supply their dependencies. The engines call the collaboration session form; the
 * configuration utilities call the older form with the context, the modeler session and the
 * maps.
 */
public interface IVPLMIntegSynchronizer
{
    public abstract void initialize(final VPLMIntegCollaborationSession collabSession, final Map inputArgs) throws VPLMIntegException;

    public abstract boolean synchronize(final VPLMBusObject object) throws VPLMIntegException;

    public abstract void initialize(final Context context, final PLMCoreModelerSession modelerSession, final Map conversionMap, final Map ctx, final SyncReporter reporter) throws MatrixException;
    
    public abstract boolean synchronize(final String objectId) throws MatrixException;
}
