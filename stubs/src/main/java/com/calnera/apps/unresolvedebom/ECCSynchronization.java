// Stands in for a host program of the configured engineering application (plain in-memory stand-in, not the real server).
package com.calnera.apps.unresolvedebom;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/**
 * Effectivity of the enterprise side's changes and connections. The effectivity expression of an
 * object or connection is the value of its effectivity expression attribute (symbolic name
 * {@code attribute_EffectivityExpression}); its models are the objects its outgoing Configuration
 * Context connections reach (for a connection: those of its from object). Only reading them is
 * served.
 */
public class ECCSynchronization implements IVPLMCollabEffectivity {

    private static final String CONFIGURATION_CONTEXT = "Configuration Context";

    private static String effectivityAttribute() {
        return PropertyUtil.getSchemaProperty("attribute_EffectivityExpression");
    }

    private static HostStore.Item item(String id) throws MatrixException {
        HostStore.Item item = HostStore.get().find(id);
        if (item == null) {
            throw new MatrixException("Business object or connection '" + id + "' does not exist");
        }
        return item;
    }

    /** @return the object that holds the models of an object or connection */
    private static String modelHolder(HostStore.Item item) {
        return item.isConnection() ? ((HostStore.Conn) item).fromId : item.id;
    }

    /** @return the effectivity expression of the object or connection, "" when it has none */
    public String getEffectivity(Context context, String id) throws MatrixException {
        String expression = item(id).attributes.get(effectivityAttribute());
        return expression == null ? "" : expression;
    }

    /** @return the ids of the models of the object or connection */
    public List<String> getAttachedModelIds(Context context, String id) throws MatrixException {
        List<String> result = new ArrayList<String>();
        for (HostStore.Conn conn : HostStore.get().connectionsOf(modelHolder(item(id)), true, CONFIGURATION_CONTEXT)) {
            if (!result.contains(conn.toId)) {
                result.add(conn.toId);
            }
        }
        return result;
    }

    public void attachModels(Context context, List modelIds, String id, Hashtable parameters) throws MatrixException {
        throw new MatrixException("attachModels is not supported by the host stand-in");
    }

    public void detachModels(Context context, List modelIds, String id, Hashtable parameters) throws MatrixException {
        throw new MatrixException("detachModels is not supported by the host stand-in");
    }

    public void manageEffectivity(Context context, String sourceId, String featureId, String targetId,
            Hashtable parameters) throws MatrixException {
        throw new MatrixException("manageEffectivity is not supported by the host stand-in");
    }

    public void setEffectivity(Context context, String expression, String id, Hashtable parameters)
            throws MatrixException {
        throw new MatrixException("setEffectivity is not supported by the host stand-in");
    }

    public void unsetEffectivity(Context context, String id, Hashtable parameters) throws MatrixException {
        throw new MatrixException("unsetEffectivity is not supported by the host stand-in");
    }
}
