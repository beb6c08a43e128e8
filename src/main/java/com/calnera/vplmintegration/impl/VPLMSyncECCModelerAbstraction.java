/*
 * Finds the models that the validated effectivity of a structure refers to, reads and writes that
 * effectivity on structure connections, and tells configured parts from others by their policy.
 * storeCurrentEffectivity walks the structure breadth-first from a root, reads each connection's
 * expression through getRelValidatedEffectivity and keeps the models it names in currentModels.
 * getCurrentModelsInStructure only returns what the last walk on the same instance found, so it
 * must be called after storeCurrentEffectivity. setRelValidatedEffectivity writes expressions in
 * the form getRelValidatedEffectivity reads them.
 */
package com.calnera.vplmintegration.impl;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Configured (effectivity driven) parts of the enterprise structure: a part is configured when
 * it is governed by the configured part policy, and the structure connections below configured
 * parts carry their validated effectivity expression in the effectivity expression attribute.
 * The models an expression refers to are named in it by their object ids.
 */
public class VPLMSyncECCModelerAbstraction implements IVPLMSyncECCModelerAbstraction {

    /**
     * Keys of the map returned by getRelValidatedEffectivity and read by
     * setRelValidatedEffectivity; the dictionary entry is always present with a null value.
     */
    private static final String XML_EXPRESSION = "xmlExpression";
    private static final String XML_DICTIONARY = "xmlDictionary";

    /** The effectivity kind of the validated (current) effectivity. */
    private static final int CURRENT_EFFECTIVITY = 1;

    /** Models found by the last storeCurrentEffectivity, in the order found. */
    private final Set<String> currentModels = new LinkedHashSet<String>();

    /**
     * Schema names are looked up on each call, not cached.
     */
    private static String getEffectivityAttribute() {
        return PropertyUtil.getSchemaProperty("attribute_EffectivityExpression");
    }

    private static String getConfiguredPartPolicy() {
        return PropertyUtil.getSchemaProperty("policy_ConfiguredPart");
    }

    private static String getModelType() {
        return PropertyUtil.getSchemaProperty("type_Model");
    }

    /**
     * Walks the whole structure below the root through the navigation relationship of each
     * object's type and keeps the models that the effectivity of its connections refers to.
     *
     * @param effectivityKind the kind of effectivity read; only the current (validated) one, 1,
     *            is kept, any other kind finds no model
     */
    @Override
    public void storeCurrentEffectivity(Context context, DomainObject root, int effectivityKind) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncECCModelerAbstraction.storeCurrentEffectivity");
        currentModels.clear();
        // For any other kind the set stays empty after the clear above, so
        // getCurrentModelsInStructure returns an empty list.
        if (effectivityKind == CURRENT_EFFECTIVITY) {
            VPLMIntegParamObject paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
            // An object reached through several parents, or through a cycle, is expanded only
            // once: add returns false for an id already seen.
            Set<String> visited = new HashSet<String>();
            List<String> toVisit = new ArrayList<String>();
            toVisit.add(root.getObjectId(context));
            while (!toVisit.isEmpty()) {
                // Taking from the front makes the walk breadth-first, and models are kept in the
                // order their connections are met.
                String objectId = toVisit.remove(0);
                if (!visited.add(objectId)) {
                    continue;
                }
                BusinessObject object = new BusinessObject(objectId);
                object.open(context);
                try {
                    String navigationRel = paramObject.getNavigationRelation(context, object.getTypeName());
                    // A type without a navigation relationship is treated as a leaf: none of its
                    // connections are followed.
                    if (navigationRel == null) {
                        continue;
                    }
                    for (Relationship relationship : object.getFromRelationship(context)) {
                        if (!navigationRel.equals(relationship.getTypeName())) {
                            continue;
                        }
                        // A connection without effectivity adds no model, but its child is still
                        // queued below.
                        Map effectivity = getRelValidatedEffectivity(context, relationship.getName());
                        if (effectivity != null) {
                            currentModels.addAll(getReferencedModels(context, (String) effectivity.get(XML_EXPRESSION)));
                        }
                        toVisit.add(relationship.getTo().getObjectId());
                    }
                } finally {
                    // The continue statements inside the try still pass through here, so each
                    // opened object is closed.
                    object.close(context);
                }
            }
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncECCModelerAbstraction.storeCurrentEffectivity " + currentModels);
    }

    /** @return the ids of the models named in the expression */
    private static List<String> getReferencedModels(Context context, String expression) throws MatrixException {
        List<String> models = new ArrayList<String>();
        if (expression == null) {
            return models;
        }
        String modelKind = "type.kindof[" + getModelType() + "]";
        // Splits on every run of characters other than letters, digits, dot, underscore and
        // hyphen; for example "a.b OR c-d" gives the tokens "a.b", "OR" and "c-d".
        for (String token : expression.split("[^A-Za-z0-9._-]+")) {
            // A token already kept as a model id is not looked up again.
            if (token.isEmpty() || models.contains(token)) {
                continue;
            }
            BusinessObject candidate = new BusinessObject(token);
            // Tokens that name no object, such as operators, are dropped here.
            if (!candidate.exists(context)) {
                continue;
            }
            StringList selects = new StringList();
            selects.addElement(modelKind);
            // The kindof select is TRUE for the model type and any type derived from it.
            if ("TRUE".equalsIgnoreCase(candidate.select(context, selects).getSelectData(modelKind))) {
                models.add(candidate.getObjectId(context));
            }
        }
        return models;
    }

    @Override
    public List<String> getCurrentModelsInStructure() {
        // A copy, so callers cannot change the models kept by the instance.
        return new ArrayList<String>(currentModels);
    }

    @Override
    public Map getRelValidatedEffectivity(Context context, String relId) throws MatrixException {
        String select = "attribute[" + getEffectivityAttribute() + "]";
        StringList selects = new StringList();
        selects.addElement(select);
        String expression = Relationship.getSelectRelationshipData(context, new String[] { relId }, selects).elementAt(0)
                .getSelectData(select);
        // A missing or empty attribute means the connection has no effectivity.
        if (expression == null || expression.isEmpty()) {
            return null;
        }
        Map<String, String> effectivity = new HashMap<String, String>();
        effectivity.put(XML_EXPRESSION, expression);
        effectivity.put(XML_DICTIONARY, null);
        return effectivity;
    }

    /**
     * Writes the expression of each map on its connection; a null expression removes the
     * effectivity.
     */
    @Override
    public void setRelValidatedEffectivity(Context context, MapList effectivities) throws MatrixException {
        for (Map effectivity : effectivities) {
            // Each map must give the connection id under the "id[connection]" key.
            String relId = (String) effectivity.get("id[connection]");
            String expression = (String) effectivity.get(XML_EXPRESSION);
            AttributeList attributes = new AttributeList(1);
            // A null expression is written as an empty string, which getRelValidatedEffectivity
            // then reports as no effectivity.
            attributes.addElement(new Attribute(new AttributeType(getEffectivityAttribute()), expression == null ? "" : expression));
            Relationship relationship = new Relationship(relId);
            relationship.open(context);
            try {
                relationship.setAttributeValues(context, attributes);
            } finally {
                // Closed in finally so that a failed write still closes the connection.
                relationship.close(context);
            }
        }
    }

    @Override
    public boolean isPartConfigured(Context context, DomainObject part) throws MatrixException {
        StringList selects = new StringList();
        selects.addElement("policy");
        // The policy is read directly from the database object; a part whose policy differs from
        // the configured part policy is not configured.
        String policy = new BusinessObject(part.getObjectId(context)).select(context, selects).getSelectData("policy");
        return getConfiguredPartPolicy().equals(policy);
    }

    @Override
    public boolean isConfigured(Context context, VPLMBusObject part) throws VPLMIntegException {
        // The same test made on a modeler-side object; equals on the schema name gives false for a
        // null policy.
        return getConfiguredPartPolicy().equals(part.getSelectableValue("policy"));
    }
}
