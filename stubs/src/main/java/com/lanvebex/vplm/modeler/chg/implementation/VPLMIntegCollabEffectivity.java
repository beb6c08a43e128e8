// Stands in for a host program of the design side's change modeler (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.chg.implementation;

import java.util.Hashtable;
import java.util.List;

import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/**
 * Effectivity of design-side entities, given by PLM identifier (or id). The expression is the
 * entity's V_EffectivityCompiledForm, flagged by V_hasConfigEffectivity. Only setting it is served.
 */
public class VPLMIntegCollabEffectivity implements IVPLMCollabEffectivity {

    /**
     * setEffectivity needs an item that the store sees as a modeler entity and throws
     * MatrixException for any other. A null or empty expression is stored and flagged FALSE, and
     * any other expression is flagged TRUE. Every other method throws MatrixException.
     */
    private static final String EXPRESSION = "V_EffectivityCompiledForm";
    private static final String FLAG = "V_hasConfigEffectivity";

    private static HostStore.Item entity(String id) throws MatrixException {
        HostStore.Item item = PLMxEntityStore.itemOfId(id);
        if (PLMxEntityStore.kindOf(item) == null) {
            throw new MatrixException("The design-side entity " + id + " does not exist");
        }
        return item;
    }

    public String getEffectivity(Context context, String id) throws MatrixException {
        throw new MatrixException("getEffectivity is not supported by the host stand-in");
    }

    public List<String> getAttachedModelIds(Context context, String id) throws MatrixException {
        throw new MatrixException("getAttachedModelIds is not supported by the host stand-in");
    }

    public void attachModels(Context context, List modelIds, String id, Hashtable parameters) throws MatrixException {
        throw new MatrixException("attachModels is not supported by the host stand-in");
    }

    public void detachModels(Context context, List modelIds, String id, Hashtable parameters) throws MatrixException {
        throw new MatrixException("detachModels is not supported by the host stand-in");
    }

    public void manageEffectivity(Context context, String parentId, String relId, String objectId,
            Hashtable parameters) throws MatrixException {
        throw new MatrixException("manageEffectivity is not supported by the host stand-in");
    }

    public void setEffectivity(Context context, String effectivity, String id, Hashtable parameters)
            throws MatrixException {
        HostStore.Item item = entity(id);
        PLMxEntityStore.setAttribute(item, EXPRESSION, effectivity);
        PLMxEntityStore.setAttribute(item, FLAG, effectivity == null || effectivity.isEmpty() ? "FALSE" : "TRUE");
    }

    public void unsetEffectivity(Context context, String id, Hashtable parameters) throws MatrixException {
        throw new MatrixException("unsetEffectivity is not supported by the host stand-in");
    }
}
