package com.calnera.vplmintegration.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.vplmintegration.util.SyncReporter;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Instances are built by VPLMIntegSyncFactory through a no-argument constructor, so initialize
 * must supply their dependencies.
 */
public interface IVPLMIntegSynchronizer
{
    public abstract void initialize(final Context context, final PLMCoreModelerSession modelerSession, final Map conversionMap, final Map ctx, final SyncReporter reporter) throws MatrixException;
    
    public abstract boolean synchronize(final String p0) throws MatrixException;
}
