// Stands in for a host program of the design side's change modeler (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler.chg.implementation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/**
 * Effectivity of design-side entities, given by PLM identifier (or id). The expression is the
 * entity's V_EffectivityCompiledForm, flagged by V_hasConfigEffectivity; its models are the objects
 * its outgoing Configuration Context connections reach (for an instance: those of its parent).
 */
public class VPLMIntegCollabEffectivity implements IVPLMCollabEffectivity {

    private static final String CONFIGURATION_CONTEXT = "Configuration Context";
    private static final String EXPRESSION = "V_EffectivityCompiledForm";
    private static final String FLAG = "V_hasConfigEffectivity";

    private static HostStore.Item entity(String id) throws MatrixException {
        HostStore.Item item = PLMxEntityStore.itemOfId(id);
        if (PLMxEntityStore.kindOf(item) == null) {
            throw new MatrixException("The design-side entity " + id + " does not exist");
        }
        return item;
    }

    private static String modelHolder(HostStore.Item item) {
        return item.isConnection() ? ((HostStore.Conn) item).fromId : item.id;
    }

    /** @return the effectivity expression, null when the entity has none */
    public String getEffectivity(Context context, String id) throws MatrixException {
        Object expression = PLMxEntityStore.attributesOf(entity(id)).get(EXPRESSION);
        return expression == null || expression.toString().isEmpty() ? null : expression.toString();
    }

    public List<String> getAttachedModelIds(Context context, String id) throws MatrixException {
        List<String> result = new ArrayList<String>();
        for (HostStore.Conn conn : HostStore.get().connectionsOf(modelHolder(entity(id)), true, CONFIGURATION_CONTEXT)) {
            if (!result.contains(conn.toId)) {
                result.add(conn.toId);
            }
        }
        return result;
    }

    public void attachModels(Context context, List modelIds, String id, Hashtable parameters) throws MatrixException {
        String holder = modelHolder(entity(id));
        List<String> attached = getAttachedModelIds(context, id);
        for (Object modelId : modelIds) {
            HostStore.Item model = HostStore.get().find(String.valueOf(modelId));
            if (model == null) {
                throw new MatrixException("Model '" + modelId + "' does not exist");
            }
            if (!attached.contains(model.id)) {
                HostStore.get().connect(CONFIGURATION_CONTEXT, holder, model.id);
                attached.add(model.id);
            }
        }
    }

    public void detachModels(Context context, List modelIds, String id, Hashtable parameters) throws MatrixException {
        List<String> models = new ArrayList<String>();
        for (Object modelId : modelIds) {
            HostStore.Item model = HostStore.get().find(String.valueOf(modelId));
            if (model != null) {
                models.add(model.id);
            }
        }
        for (HostStore.Conn conn : HostStore.get().connectionsOf(modelHolder(entity(id)), true, CONFIGURATION_CONTEXT)) {
            if (models.contains(conn.toId)) {
                HostStore.get().delete(conn.id);
            }
        }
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
        HostStore.Item item = entity(id);
        PLMxEntityStore.setAttribute(item, EXPRESSION, "");
        PLMxEntityStore.setAttribute(item, FLAG, "FALSE");
    }
}
