/*
 * Reads effectivity data for the collaboration interface by handing each request to lookups
 * inherited from VPLMEffectivitySynchronizer. getEffectivity sends a feature to
 * getEffectivityFromConfigurationFeature, and getAttachedModelIds sends a configuration context id
 * to getAttachedModelIdsFromConfigurationContext. Any exception from those lookups is rethrown as
 * a MatrixException, so callers deal with a single checked type. The caller's Context goes
 * straight through, and the class keeps no fields of its own.
 */
package com.calnera.vplmintegration.impl;

import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The superclass supplies the lookup logic, and the interface fixes the method signatures that
 * callers use.
 */
public class VPLMSyncEffectivityForGBOM extends VPLMEffectivitySynchronizer implements IVPLMCollabEffectivity {

    public String getEffectivity(Context context, String feature) throws MatrixException {
        // The result starts as null, and whatever the lookup returns, null included, is passed
        // back unchanged.
        String effstr = null;
        try {
            effstr = getEffectivityFromConfigurationFeature(context, feature);
        } catch (Exception ex) {
            // Both checked and runtime failures land here, so the declared throws clause holds for
            // every failure from the lookup.
            throw new MatrixException(ex);
        }
        return effstr;
    }
    
    public List<String> getAttachedModelIds(Context context, String context_id) throws MatrixException {
        // This list is always replaced by the lookup's result. If the lookup fails, the method
        // throws instead, so this empty list is never returned.
        List<String> modlist = new ArrayList<String>();
        try {
            modlist = getAttachedModelIdsFromConfigurationContext(context, context_id);
        } catch (Exception ex) {
            // The wrapping mirrors getEffectivity, so both read paths report errors the same way.
            throw new MatrixException(ex);
        }
        return modlist;
    }

    /* (non-Javadoc)
     * @see com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity#attachModels(matrix.db.Context, java.util.List, java.lang.String, java.util.Hashtable)
     */
    @Override
    public void attachModels(Context context, List<String> modelsToAttachList, String configurationContextId, Hashtable parameters) throws MatrixException {
    }

    /* (non-Javadoc)
     * @see com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity#detachModels(matrix.db.Context, java.util.List, java.lang.String, java.util.Hashtable)
     */
    @Override
    public void detachModels(Context context, List modelsToDetachList, String configurationContextId, Hashtable parameters) throws MatrixException {
    }

    /* (non-Javadoc)
     * @see com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity#manageEffectivity(matrix.db.Context, java.lang.String, java.lang.String, java.lang.String, java.util.Hashtable)
     */
    @Override
    public void manageEffectivity(Context context, String geom64Id, String feature, String model, Hashtable parameters)  throws MatrixException {
    }

    /* (non-Javadoc)
     * @see com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity#setEffectivity(matrix.db.Context, java.lang.String, java.lang.String, java.util.Hashtable)
     */
    @Override
    public void setEffectivity(Context context, String geom64Id, String feature, Hashtable parameters)  throws MatrixException {
    }

    /* (non-Javadoc)
     * @see com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity#unsetEffectivity(matrix.db.Context, java.lang.String, java.util.Hashtable)
     */
    @Override
    public void unsetEffectivity(Context context, String geom64Id, Hashtable parameters)  throws MatrixException {
    }
}
