package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigEntityServicesUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 *  VPLMIntegNavRelSynchronizerVPLM provides generic behavior for implementing publication/synchronization of ENO Relationships between ENO business items to
 *  VPLM instances
 */
public abstract class VPLMIntegNavRelSynchronizerVPLM extends VPLMIntegNavRelSynchronizer {

    /**
     * Fixed at construction by the subclass.
     */
    boolean m_hasConfigContext = false;

    protected VPLMIntegNavRelSynchronizerVPLM(boolean hasConfigContext) {
        super();
        m_hasConfigContext = hasConfigContext;
    }
    
    /**
     * This method returns the relationship type name.
     * 
     * @param context
     * @param rel : Relationship
     * @return : String : value of the relationship type name
     * @throws : MatrixException
     */
    protected static String getRelationshipTypeName(Context context, Relationship rel) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerBase.getRelationshipTypeName");  
        // Opens rel before reading its type; rel is left open afterwards.
        rel.open(context);
        String strFromRelType = rel.getTypeName();
        VPLMIntegTraceUtil.trace(context, "fromRelType:" + strFromRelType);
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerBase.getRelationshipTypeName");
        return strFromRelType;
    } 

    /**
     * This method updates Effectivity.
     * 
     * @param context
     * @param session
     * @param filterRel : Relationship
     * @param vplmPath : Relationship
     * @return : TRUE if Effectivity has been updated or FALSE otherwise
     * @throws : MatrixException
     */
    protected static boolean updateEffectivity(Context context, PLMCoreModelerSession session, Relationship filterRel, Relationship vplmPath) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerBase.updateEffectivity");
        boolean bIsUpdated = false;
        String attEffectivty = VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance(context, session, filterRel.toString());
        // A non-empty effectivity on filterRel is copied onto vplmPath, and only this case returns
        // true.
        if(null != attEffectivty && !attEffectivty.isEmpty()) {
            VPLMIntegConfigEntityServicesUtil.seteffectivityExpressionOnEBOM(context, vplmPath.toString(), attEffectivty);
            bIsUpdated = true;
        } else if ((null == attEffectivty) || attEffectivty.isEmpty()) {
            String effExpr = VPLMIntegConfigEntityServicesUtil.getEffectivityInformationForECC(context, vplmPath);
            if((null != effExpr) && !effExpr.isEmpty()){
                VPLMIntegConfigEntityServicesUtil.seteffectivityExpressionOnEBOM(context, vplmPath.toString(), "");
            }
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerBase.updateEffectivity");
        return bIsUpdated;
    }
}
