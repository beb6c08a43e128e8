// Stands in for the host server's effectivity API (plain in-memory stand-in, not the real server).
package com.calnera.apps.effectivity;

import java.util.HashMap;
import java.util.Map;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * Effectivity of connections: the expression is the value of the effectivity expression
 * attribute (symbolic name {@code attribute_EffectivityExpression}) of the connection.
 */
public class EffectivityFramework {

    /**
     * @return the validated effectivity of the connection: its expression under
     *         {@code xmlExpression}; an empty map when the connection has no effectivity
     */
    public Map<String, String> getRelValidatedEffectivity(Context context, String relId) throws FrameworkException {
        HostStore.Item item = HostStore.get().find(relId);
        if (item == null || !item.isConnection()) {
            throw new FrameworkException("Connection '" + relId + "' does not exist");
        }
        Map<String, String> result = new HashMap<String, String>();
        String expression = item.attributes.get(PropertyUtil.getSchemaProperty("attribute_EffectivityExpression"));
        if (expression != null && !expression.isEmpty()) {
            result.put("xmlExpression", expression);
        }
        return result;
    }
}
