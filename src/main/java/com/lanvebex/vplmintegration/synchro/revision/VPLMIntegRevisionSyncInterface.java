/*
 * Declares the contract for revision synchronization. An implementation is initialized with the
 * context, modeler session, parameter object, utility modeler, reporter, a parameter map and a
 * where-used flag. It is then asked to publish or synchronize revisions, and each call returns
 * pairs of a business object and an entity definition.
 */
package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public interface VPLMIntegRevisionSyncInterface
{
    public abstract void initialize(final Context context, final PLMCoreModelerSession modelerSession, final VPLMIntegParamObject paramsObj, final PLMxIntegUtilityModeler utilityModeler, final SyncReporter reporter, final Map params, final boolean initWhereUsed) throws MatrixException;
    
    /**
     * revisions groups business objects under string keys.
     */
    public abstract List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(final Context context, final BusinessObject referenceObj, final Map<String, List<BusinessObject>> revisions, final String modeler) throws MatrixException;
    
    public abstract List<Map.Entry<BusinessObject, PLMxEntityDef>> synchRevisions(final Context context, final BusinessObject object, final BusinessObject synchRevision, final String rel, final List<String> revisionsRel, final BusinessObject mainObject, final boolean publishIfOther) throws MatrixException;
}
