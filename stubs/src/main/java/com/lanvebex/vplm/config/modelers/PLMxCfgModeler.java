// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.modelers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.config.entities.PLMxCfgCategoryEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgCategoryUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgContextEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgNamedEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgOptionEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgQueryEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationValueEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgVariabilitySpaceEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.config.utilities.PLMxCfgComputeExpressionPersistenceData.CfgVariableEntities;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;
import matrix.db.HostStore.Obj;
import matrix.util.MatrixException;

/**
 * The configuration modeler: creates, reads and deletes the configuration data of the design
 * side (variability spaces and contexts, serials, categories and options, specifications and
 * values, inclusion rules, effectivities, queries) as objects and connections of the store, laid
 * out as {@link PLMxCfgStore} describes. A session hands it out by class name.
 */
public class PLMxCfgModeler extends PLMCoreAbstractModeler implements IConfigOperations, IConfigLoadingServices {

    private static final IPLMSecurityToken TOKEN = new IPLMSecurityToken() {
    };

    public PLMxCfgModeler() {
        PLMxCfgStore.declareTypes();
    }

    @Override
    protected IPLMSecurityToken getSecurityToken() {
        return TOKEN;
    }

    @Override
    public String getModelerPackageName() {
        return "PLMConfig";
    }

    @Override
    public String getModelerName() {
        return "PLMxCfgModeler";
    }

    // ---------------------------------------------------------------- helpers

    private static Item item(PLMxEntityDef entity, String what) throws MatrixException {
        return PLMxCfgStore.existing(entity, what);
    }

    private static Obj object(PLMxEntityDef entity, String what, String typeName) throws MatrixException {
        Item item = item(entity, what);
        if (item.isConnection() || !PLMxCfgStore.isA(item, typeName)) {
            throw new MatrixException(entity.getPLMIdentifier() + " is not a " + what);
        }
        return (Obj) item;
    }

    private static Obj reference(PLMxReferenceEntity entity) throws MatrixException {
        Item item = item(entity, "reference");
        if (PLMxEntityStore.kindOf(item) != PLMxEntityStore.Kind.REFERENCE) {
            throw new MatrixException(entity.getPLMIdentifier() + " is not a reference");
        }
        return (Obj) item;
    }

    private static Conn instance(PLMxRefInstanceEntity entity) throws MatrixException {
        Item item = item(entity, "instance");
        if (PLMxEntityStore.kindOf(item) != PLMxEntityStore.Kind.INSTANCE) {
            throw new MatrixException(entity.getPLMIdentifier() + " is not an instance");
        }
        return (Conn) item;
    }

    private static Obj variabilitySpace(PLMxCfgEnvironment environment) throws MatrixException {
        if (environment == null || environment.getVS() == null) {
            throw new MatrixException("The configuration environment has no variability space");
        }
        return object(environment.getVS().getEntity(), "variability space", PLMxCfgStore.VARIABILITY_SPACE);
    }

    private static PLMxEntityDef entity(Item item) {
        return PLMxEntityStore.entityOf(item);
    }

    private static PLMxReferenceEntity referenceEntity(Item item) {
        return (PLMxReferenceEntity) PLMxEntityStore.entityOf(item);
    }

    private static PLMxRefInstanceEntity instanceEntity(Item item) {
        return (PLMxRefInstanceEntity) PLMxEntityStore.entityOf(item);
    }

    private static PLMxConnectionEntity connectionEntity(Item item) {
        return (PLMxConnectionEntity) PLMxEntityStore.entityOf(item);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** @return the context owned by a reference, or null */
    private static Obj contextOf(Item reference) {
        List<Obj> contexts = PLMxCfgStore.owned(reference, PLMxCfgStore.CONTEXT);
        return contexts.isEmpty() ? null : contexts.get(0);
    }

    private static PLMxCfgEnvironment environment(Obj vs, Obj context) {
        return new PLMxCfgEnvironment(new PLMxCfgVariabilitySpaceEntity(referenceEntity(vs)),
                new PLMxCfgContextEntity(connectionEntity(context)));
    }

    private static Obj newContext(Obj reference, Obj vs, Map<String, ?> attributes) {
        Obj context = PLMxCfgStore.createObject(PLMxCfgStore.CONTEXT, attributes,
                PLMxCfgStore.externalId(reference) + "_ctx");
        PLMxCfgStore.link(PLMxCfgStore.CONNECTION_OWNER, reference, context);
        PLMxCfgStore.link(PLMxCfgStore.POINTS_ON_VS, context, vs);
        PLMxCfgStore.setAttribute(reference, PLMxCfgStore.HAS_CONFIG_CONTEXT, "TRUE");
        return context;
    }

    /** @return a usage (instance) of a configuration reference in a variability space */
    private static Conn newUsage(Obj vs, Obj reference, Map<String, ?> attributes) {
        Conn usage = PLMxCfgStore.link(PLMxCfgStore.INSTANCE, vs, reference);
        Object given = attributes == null ? null : attributes.get(PLMxCfgStore.EXTERNAL_ID);
        if (given == null || given.toString().isEmpty()) {
            int n = 0;
            for (Conn c : PLMxCfgStore.store().connectionsOf(vs.id, true)) {
                if (c.toId.equals(reference.id) && PLMxEntityStore.kindOf(c) == PLMxEntityStore.Kind.INSTANCE) {
                    n++;
                }
            }
            PLMxCfgStore.setAttribute(usage, PLMxCfgStore.EXTERNAL_ID, PLMxCfgStore.externalId(reference) + "." + n);
        }
        PLMxCfgStore.write(usage, attributes);
        return usage;
    }

    /** @return a new configuration reference, a variable (with a key) when asked */
    private static Obj newReference(String typeName, Map<String, ?> attributes, boolean variable) {
        Obj reference = PLMxCfgStore.createObject(typeName, attributes, typeName);
        if (variable) {
            PLMxCfgStore.assignKey(reference);
        }
        return reference;
    }

    /** @return a new port (a variable) of a category or specification */
    private static Obj newPort(String typeName, Obj owner, Map<String, ?> attributes) {
        Obj port = PLMxCfgStore.createObject(typeName, attributes, PLMxCfgStore.externalId(owner) + "_port");
        PLMxCfgStore.link(PLMxCfgStore.PORT_OWNER, owner, port);
        PLMxCfgStore.assignKey(port);
        return port;
    }

    /** @return the usages in a space of the references of a configuration type */
    private static PLMxRefInstanceEntity[] usages(PLMxCfgEnvironment environment, String typeName) throws MatrixException {
        Obj vs = variabilitySpace(environment);
        List<PLMxRefInstanceEntity> result = new ArrayList<PLMxRefInstanceEntity>();
        for (Conn conn : PLMxCfgStore.store().connectionsOf(vs.id, true)) {
            if (PLMxEntityStore.kindOf(conn) == PLMxEntityStore.Kind.INSTANCE
                    && PLMxCfgStore.isA(PLMxCfgStore.store().find(conn.toId), typeName)) {
                result.add(instanceEntity(conn));
            }
        }
        return result.toArray(new PLMxRefInstanceEntity[0]);
    }

    /**
     * @return the variables of the map an expression names: a port as 'reference'.'port' (or
     *         with {}), a reference as 'reference' or reference[...]
     */
    private static List<Item> variablesNamed(String expression, Map<String, CfgVariableEntities> variables) {
        Set<Item> result = new LinkedHashSet<Item>();
        if (expression == null || variables == null) {
            return new ArrayList<Item>(result);
        }
        for (CfgVariableEntities variable : variables.values()) {
            if (variable == null || variable.getReference() == null) {
                continue;
            }
            String owner = text(variable.getReference().getAttributes().get(PLMxCfgStore.EXTERNAL_ID));
            if (variable.isPort() && variable.getPort() != null) {
                String port = text(variable.getPort().getAttributes().get(PLMxCfgStore.EXTERNAL_ID));
                if (expression.contains("'" + owner + "'") && expression.contains("'" + port + "'")) {
                    Item item = PLMxEntityStore.itemOf(variable.getPort());
                    if (item != null) {
                        result.add(item);
                    }
                }
            } else if (!owner.isEmpty() && (expression.contains("'" + owner + "'") || expression.contains(owner + "["))) {
                Item item = PLMxEntityStore.itemOf(variable.getReference());
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return new ArrayList<Item>(result);
    }

    /** Sets the expression of a connection object and points it on the variables it names. */
    private static void setExpression(Obj connection, String expression, Map<String, CfgVariableEntities> variables) {
        PLMxCfgStore.setAttribute(connection, PLMxCfgStore.EXPRESSION, expression == null ? "" : expression);
        PLMxCfgStore.unlink(connection, PLMxCfgStore.POINTS_ON_VARIABLE);
        for (Item variable : variablesNamed(expression, variables)) {
            PLMxCfgStore.link(PLMxCfgStore.POINTS_ON_VARIABLE, connection, variable);
        }
    }

    private static Obj ownedConnection(String typeName, Obj owner, Map<String, ?> attributes, String defaultName) {
        Obj connection = PLMxCfgStore.createObject(typeName, attributes, defaultName);
        PLMxCfgStore.link(PLMxCfgStore.CONNECTION_OWNER, owner, connection);
        return connection;
    }

    // ---------------------------------------------------------------- environment

    @Override
    public PLMxCfgEnvironment getConfigEnvironment(PLMxReferenceEntity reference, PLMCoreModelerSession session)
            throws MatrixException {
        Obj ref = reference(reference);
        for (Obj context : PLMxCfgStore.owned(ref, PLMxCfgStore.CONTEXT)) {
            for (Item vs : PLMxCfgStore.pointed(context, PLMxCfgStore.POINTS_ON_VS)) {
                if (!vs.isConnection()) {
                    return environment((Obj) vs, context);
                }
            }
        }
        return null;
    }

    @Override
    public PLMxCfgEnvironment createVariabilitySpace(PLMCoreModelerSession session, PLMxReferenceEntity reference,
            Hashtable<String, Object> attributes) throws MatrixException {
        Obj ref = reference(reference);
        if (contextOf(ref) != null) {
            throw new MatrixException(reference.getPLMIdentifier() + " already has a configuration context");
        }
        Obj vs = newReference(PLMxCfgStore.VARIABILITY_SPACE, attributes, false);
        Obj context = newContext(ref, vs, null);
        return environment(vs, context);
    }

    @Override
    public void deleteVariabilitySpace(PLMCoreModelerSession session, PLMxCfgVariabilitySpaceEntity vs)
            throws MatrixException {
        PLMxCfgStore.delete(object(vs.getEntity(), "variability space", PLMxCfgStore.VARIABILITY_SPACE));
    }

    @Override
    public PLMxCfgContextEntity createContext(PLMCoreModelerSession session, PLMxReferenceEntity reference,
            PLMxCfgVariabilitySpaceEntity vs, Hashtable<String, Object> attributes) throws MatrixException {
        Obj ref = reference(reference);
        if (vs == null) {
            throw new MatrixException("A configuration context needs a variability space");
        }
        Obj space = object(vs.getEntity(), "variability space", PLMxCfgStore.VARIABILITY_SPACE);
        if (contextOf(ref) != null) {
            throw new MatrixException(reference.getPLMIdentifier() + " already has a configuration context");
        }
        return new PLMxCfgContextEntity(connectionEntity(newContext(ref, space, attributes)));
    }

    @Override
    public void deleteContext(PLMCoreModelerSession session, PLMxCfgContextEntity context, PLMxReferenceEntity reference)
            throws MatrixException {
        Obj ctx = object(context.getEntity(), "configuration context", PLMxCfgStore.CONTEXT);
        Obj ref = reference(reference);
        if (!ref.equals(PLMxCfgStore.ownerOf(ctx))) {
            throw new MatrixException(context.getPLMIdentifier() + " is not the configuration context of "
                    + reference.getPLMIdentifier());
        }
        PLMxCfgStore.delete(ctx);
        if (contextOf(ref) == null) {
            PLMxCfgStore.setAttribute(ref, PLMxCfgStore.HAS_CONFIG_CONTEXT, "FALSE");
        }
    }

    @Override
    public PLMxReferenceEntity enableEvolutionOnReference(PLMxReferenceEntity reference) throws MatrixException {
        return enable(reference, "PLMCfgEvolution");
    }

    @Override
    public PLMxReferenceEntity enableVariantOnReference(PLMxReferenceEntity reference) throws MatrixException {
        return enable(reference, "PLMCfgVariant");
    }

    private static PLMxReferenceEntity enable(PLMxReferenceEntity reference, String extension) throws MatrixException {
        Obj ref = reference(reference);
        if (ref.interfaces.add(extension)) {
            PLMxCfgStore.store().touch(ref, "interface " + extension);
        }
        return referenceEntity(ref);
    }

    // ---------------------------------------------------------------- serials, categories, specifications

    @Override
    public PLMxCfgSerialEntity createSerial(PLMCoreModelerSession session, CfgSerialValue low, CfgSerialValue high,
            Hashtable<String, Object> attributes) throws MatrixException {
        if (low == null || high == null) {
            throw new MatrixException("A serial needs the two bounds of its range");
        }
        Obj serial = newReference(PLMxCfgStore.SERIAL, attributes, true);
        PLMxCfgStore.setAttribute(serial, "V_SerialRangeLow", low.toString());
        PLMxCfgStore.setAttribute(serial, "V_SerialRangeHigh", high.toString());
        return new PLMxCfgSerialEntity(referenceEntity(serial));
    }

    @Override
    public void deleteSerial(PLMCoreModelerSession session, PLMxCfgSerialEntity serial) throws MatrixException {
        PLMxCfgStore.delete(object(serial.getEntity(), "serial", PLMxCfgStore.SERIAL));
    }

    @Override
    public PLMxCfgSerialUsageEntity createSerialUsage(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            PLMxCfgSerialEntity serial, Hashtable<String, Object> attributes) throws MatrixException {
        Obj vs = variabilitySpace(environment);
        Obj ref = object(serial.getEntity(), "serial", PLMxCfgStore.SERIAL);
        return new PLMxCfgSerialUsageEntity(instanceEntity(newUsage(vs, ref, attributes)));
    }

    @Override
    public PLMxCfgCategoryEntity createCategory(PLMCoreModelerSession session, Hashtable<String, Object> attributes)
            throws MatrixException {
        return new PLMxCfgCategoryEntity(referenceEntity(newReference(PLMxCfgStore.CATEGORY, attributes, true)));
    }

    @Override
    public PLMxCfgCategoryUsageEntity createCategoryUsage(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            PLMxCfgCategoryEntity category, Hashtable<String, Object> attributes) throws MatrixException {
        Obj vs = variabilitySpace(environment);
        Obj ref = object(category.getEntity(), "category", PLMxCfgStore.CATEGORY);
        return new PLMxCfgCategoryUsageEntity(instanceEntity(newUsage(vs, ref, attributes)));
    }

    @Override
    public PLMxCfgOptionEntity createOption(PLMCoreModelerSession session, PLMxCfgCategoryEntity category,
            Hashtable<String, Object> attributes) throws MatrixException {
        Obj owner = object(category.getEntity(), "category", PLMxCfgStore.CATEGORY);
        return new PLMxCfgOptionEntity((PLMxPortEntity) entity(newPort(PLMxCfgStore.OPTION, owner, attributes)));
    }

    @Override
    public PLMxCfgSpecificationEntity createSpecification(PLMCoreModelerSession session,
            Hashtable<String, Object> attributes) throws MatrixException {
        return new PLMxCfgSpecificationEntity(referenceEntity(newReference(PLMxCfgStore.SPECIFICATION, attributes, true)));
    }

    @Override
    public void deleteSpecification(PLMCoreModelerSession session, PLMxCfgSpecificationEntity specification)
            throws MatrixException {
        Item item = item(specification.getEntity(), "specification");
        if (!PLMxCfgStore.isA(item, PLMxCfgStore.SPECIFICATION) && !PLMxCfgStore.isA(item, PLMxCfgStore.CATEGORY)) {
            throw new MatrixException(specification.getPLMIdentifier() + " is not a specification or category");
        }
        PLMxCfgStore.delete(item);
    }

    @Override
    public PLMxCfgSpecificationUsageEntity createSpecificationUsage(PLMCoreModelerSession session,
            PLMxCfgEnvironment environment, PLMxCfgSpecificationEntity specification, Hashtable<String, Object> attributes)
            throws MatrixException {
        Obj vs = variabilitySpace(environment);
        Obj ref = object(specification.getEntity(), "specification", PLMxCfgStore.SPECIFICATION);
        return new PLMxCfgSpecificationUsageEntity(instanceEntity(newUsage(vs, ref, attributes)));
    }

    @Override
    public PLMxCfgSpecificationValueEntity createSpecificationValue(PLMCoreModelerSession session,
            PLMxCfgSpecificationEntity specification, Hashtable<String, Object> attributes) throws MatrixException {
        Obj owner = object(specification.getEntity(), "specification", PLMxCfgStore.SPECIFICATION);
        return new PLMxCfgSpecificationValueEntity(
                (PLMxPortEntity) entity(newPort(PLMxCfgStore.SPECIFICATION_VALUE, owner, attributes)));
    }

    @Override
    public void deleteSpecificationValue(PLMCoreModelerSession session, PLMxCfgSpecificationValueEntity value)
            throws MatrixException {
        Item item = item(value.getEntity(), "specification value");
        if (PLMxEntityStore.kindOf(item) != PLMxEntityStore.Kind.PORT) {
            throw new MatrixException(value.getPLMIdentifier() + " is not a port");
        }
        PLMxCfgStore.delete(item);
    }

    // ---------------------------------------------------------------- rules, effectivities, queries

    @Override
    public PLMxCfgInclusionRuleEntity createInclusionRule(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables, String description,
            String expression) throws MatrixException {
        Obj vs = variabilitySpace(environment);
        Obj rule = ownedConnection(PLMxCfgStore.INCLUSION_RULE, vs, attributes, PLMxCfgStore.INCLUSION_RULE);
        PLMxCfgStore.setAttribute(rule, "V_description", description == null ? "" : description);
        setExpression(rule, expression, variables);
        return new PLMxCfgInclusionRuleEntity(connectionEntity(rule));
    }

    @Override
    public PLMxCfgInclusionRuleEntity updateInclusionRule(PLMCoreModelerSession session, PLMxCfgInclusionRuleEntity rule,
            PLMxCfgEnvironment environment, Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables,
            String expression, String comment) throws MatrixException {
        Obj item = object(rule.getEntity(), "inclusion rule", PLMxCfgStore.INCLUSION_RULE);
        variabilitySpace(environment);
        PLMxCfgStore.write(item, attributes);
        PLMxCfgStore.setAttribute(item, "V_Comment", comment == null ? "" : comment);
        setExpression(item, expression, variables);
        return new PLMxCfgInclusionRuleEntity(connectionEntity(item));
    }

    @Override
    public void deleteInclusionRule(PLMCoreModelerSession session, PLMxCfgInclusionRuleEntity rule) throws MatrixException {
        PLMxCfgStore.delete(object(rule.getEntity(), "inclusion rule", PLMxCfgStore.INCLUSION_RULE));
    }

    @Override
    public PLMxCfgEffectivityEntity createEffectivity(PLMCoreModelerSession session, PLMxRefInstanceEntity instance,
            PLMxReferenceEntity reference, PLMxCfgEnvironment environment, Hashtable<String, Object> attributes,
            Map<String, CfgVariableEntities> variables, String expression) throws MatrixException {
        Conn inst = instance(instance);
        Obj ref = reference(reference);
        variabilitySpace(environment);
        if (!inst.fromId.equals(ref.id)) {
            throw new MatrixException(instance.getPLMIdentifier() + " is not an instance of "
                    + reference.getPLMIdentifier());
        }
        if (PLMxCfgStore.effectivityOn(inst) != null) {
            throw new MatrixException(instance.getPLMIdentifier() + " already has an effectivity");
        }
        Obj effectivity = PLMxCfgStore.setEffectivity(inst, attributes, expression);
        setExpression(effectivity, expression, variables);
        return new PLMxCfgEffectivityEntity(connectionEntity(effectivity));
    }

    @Override
    public PLMxCfgEffectivityEntity updateEffectivity(PLMCoreModelerSession session, PLMxCfgEffectivityEntity effectivity,
            PLMxRefInstanceEntity instance, PLMxCfgEnvironment environment, Hashtable<String, Object> attributes,
            Map<String, CfgVariableEntities> variables, String expression) throws MatrixException {
        Obj item = object(effectivity.getEntity(), "effectivity", PLMxCfgStore.EFFECTIVITY);
        Conn inst = instance(instance);
        variabilitySpace(environment);
        if (!PLMxCfgStore.pointed(item, PLMxCfgStore.POINTS_ON_INSTANCE).contains(inst)) {
            throw new MatrixException(effectivity.getPLMIdentifier() + " does not filter " + instance.getPLMIdentifier());
        }
        PLMxCfgStore.write(item, attributes);
        setExpression(item, expression, variables);
        return new PLMxCfgEffectivityEntity(connectionEntity(item));
    }

    @Override
    public PLMxCfgEffectivityEntity createEffectivityForPreciseBOM(PLMCoreModelerSession session,
            PLMxRefInstanceEntity instance, PLMxReferenceEntity root, PLMxCfgEnvironment environment,
            Hashtable<String, Object> attributes) throws MatrixException {
        Conn inst = instance(instance);
        Obj rootRef = reference(root);
        Obj vs = variabilitySpace(environment);
        if (PLMxCfgStore.effectivityOn(inst) != null) {
            throw new MatrixException(instance.getPLMIdentifier() + " already has an effectivity");
        }
        // The instance is effective for the configured product the BOM was made for.
        String expression = "'" + PLMxCfgStore.externalId(rootRef) + "'";
        Obj effectivity = PLMxCfgStore.setEffectivity(inst, attributes, expression);
        PLMxCfgStore.link(PLMxCfgStore.POINTS_ON_VS, effectivity, vs);
        return new PLMxCfgEffectivityEntity(connectionEntity(effectivity));
    }

    @Override
    public void deleteEffectivity(PLMCoreModelerSession session, PLMxCfgEffectivityEntity effectivity,
            PLMxRefInstanceEntity instance) throws MatrixException {
        Obj item = object(effectivity.getEntity(), "effectivity", PLMxCfgStore.EFFECTIVITY);
        Conn inst = instance == null ? null : instance(instance);
        if (inst != null && !PLMxCfgStore.pointed(item, PLMxCfgStore.POINTS_ON_INSTANCE).contains(inst)) {
            throw new MatrixException(effectivity.getPLMIdentifier() + " does not filter " + instance.getPLMIdentifier());
        }
        PLMxCfgStore.delete(item);
        if (inst != null && PLMxCfgStore.effectivityOn(inst) == null) {
            PLMxCfgStore.setAttribute(inst, PLMxCfgStore.HAS_CONFIG_EFFECTIVITY, "FALSE");
        }
    }

    @Override
    public PLMxCfgQueryEntity createQuery(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables, String expression, int usage,
            int completeness) throws MatrixException {
        Obj vs = variabilitySpace(environment);
        Obj query = ownedConnection(PLMxCfgStore.QUERY, vs, attributes, PLMxCfgStore.QUERY);
        PLMxCfgStore.setAttribute(query, "V_QueryUsage", String.valueOf(usage));
        PLMxCfgStore.setAttribute(query, "V_QueryCompleteness", String.valueOf(completeness));
        setExpression(query, expression, variables);
        return new PLMxCfgQueryEntity(connectionEntity(query));
    }

    @Override
    public PLMxCfgQueryEntity updateQuery(PLMCoreModelerSession session, PLMxCfgQueryEntity query,
            PLMxCfgEnvironment environment, Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables,
            String expression, int usage, int completeness) throws MatrixException {
        Obj item = object(query.getEntity(), "query", PLMxCfgStore.QUERY);
        variabilitySpace(environment);
        PLMxCfgStore.write(item, attributes);
        PLMxCfgStore.setAttribute(item, "V_QueryUsage", String.valueOf(usage));
        PLMxCfgStore.setAttribute(item, "V_QueryCompleteness", String.valueOf(completeness));
        setExpression(item, expression, variables);
        return new PLMxCfgQueryEntity(connectionEntity(item));
    }

    @Override
    public void deleteQuery(PLMCoreModelerSession session, PLMxCfgQueryEntity query, PLMxCfgEnvironment environment)
            throws MatrixException {
        Obj item = object(query.getEntity(), "query", PLMxCfgStore.QUERY);
        Obj vs = environment == null || environment.getVS() == null ? null : variabilitySpace(environment);
        if (vs != null && !vs.equals(PLMxCfgStore.ownerOf(item))) {
            throw new MatrixException(query.getPLMIdentifier() + " is not a query of the variability space "
                    + environment.getVS().getPLMIdentifier());
        }
        PLMxCfgStore.delete(item);
    }

    // ---------------------------------------------------------------- products and instances

    @Override
    public void deleteProduct(PLMxReferenceEntity product) throws MatrixException {
        PLMxCfgStore.delete(reference(product));
    }

    @Override
    public void deleteProductInstance(PLMxRefInstanceEntity instance) throws MatrixException {
        PLMxCfgStore.delete(instance(instance));
    }

    @Override
    public void updateAttributesOnPartInstance(PLMxRefInstanceEntity instance) throws MatrixException {
        instance(instance);
        try {
            PLMxEntityStore.persist(instance);
        } catch (PLMxModelerException e) {
            throw new MatrixException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- loading

    @Override
    public PLMxRefInstanceEntity[] getOptionUsages(PLMxCfgEnvironment environment, PLMCoreModelerSession session)
            throws MatrixException {
        return usages(environment, PLMxCfgStore.CATEGORY);
    }

    @Override
    public PLMxRefInstanceEntity[] getSpecificationUsages(PLMxCfgEnvironment environment, PLMCoreModelerSession session)
            throws MatrixException {
        return usages(environment, PLMxCfgStore.SPECIFICATION);
    }

    @Override
    public PLMxRefInstanceEntity[] getSerialUsages(PLMxCfgEnvironment environment, PLMCoreModelerSession session)
            throws MatrixException {
        return usages(environment, PLMxCfgStore.SERIAL);
    }

    @Override
    public PLMxReferenceEntity loadConfigRefWithProtectedAttributes(String referencePLMID, PLMCoreModelerSession session)
            throws MatrixException {
        PLMxEntityDef loaded = entity(PLMxCfgStore.find(referencePLMID));
        return loaded instanceof PLMxReferenceEntity ? (PLMxReferenceEntity) loaded : null;
    }

    @Override
    public PLMxReferenceEntity getPortsOnConfigRef(PLMxReferenceEntity reference, PLMCoreModelerSession session)
            throws MatrixException {
        // A reference's ports are read from the store whenever they are asked for.
        PLMxEntityDef loaded = entity(PLMxEntityStore.itemOf(reference));
        return loaded instanceof PLMxReferenceEntity ? (PLMxReferenceEntity) loaded : null;
    }

    @Override
    public List<String> retrieveVsOwnersPLMID(String vsPLMID) throws MatrixException {
        Item vs = PLMxCfgStore.find(vsPLMID);
        if (vs == null || !PLMxCfgStore.isA(vs, PLMxCfgStore.VARIABILITY_SPACE)) {
            return null;
        }
        List<String> owners = new ArrayList<String>();
        for (Obj context : PLMxCfgStore.pointing(vs, PLMxCfgStore.POINTS_ON_VS, PLMxCfgStore.CONTEXT)) {
            Item owner = PLMxCfgStore.ownerOf(context);
            if (owner != null && !owners.contains(PLMxCfgStore.plmId(owner))) {
                owners.add(PLMxCfgStore.plmId(owner));
            }
        }
        return owners;
    }

    private static List<PLMxConnectionEntity> pointingOnVariable(String variablePLMID, String typeName) {
        List<PLMxConnectionEntity> result = new ArrayList<PLMxConnectionEntity>();
        Item variable = PLMxCfgStore.find(variablePLMID);
        if (variable != null) {
            for (Obj connection : PLMxCfgStore.pointing(variable, PLMxCfgStore.POINTS_ON_VARIABLE, typeName)) {
                result.add(connectionEntity(connection));
            }
        }
        return result;
    }

    @Override
    public PLMxCfgQueryEntity[] retrieveQueriesPointingOnCfgVariable(String variablePLMID) throws MatrixException {
        List<PLMxCfgQueryEntity> result = new ArrayList<PLMxCfgQueryEntity>();
        for (PLMxConnectionEntity connection : pointingOnVariable(variablePLMID, PLMxCfgStore.QUERY)) {
            result.add(new PLMxCfgQueryEntity(connection));
        }
        return result.toArray(new PLMxCfgQueryEntity[0]);
    }

    @Override
    public PLMxCfgEffectivityEntity[] retrieveEffectivitiesPointingOnCfgVariable(String variablePLMID)
            throws MatrixException {
        List<PLMxCfgEffectivityEntity> result = new ArrayList<PLMxCfgEffectivityEntity>();
        for (PLMxConnectionEntity connection : pointingOnVariable(variablePLMID, PLMxCfgStore.EFFECTIVITY)) {
            result.add(new PLMxCfgEffectivityEntity(connection));
        }
        return result.toArray(new PLMxCfgEffectivityEntity[0]);
    }

    @Override
    public PLMxCfgInclusionRuleEntity[] retrieveRulesPointingOnCfgVariable(String variablePLMID) throws MatrixException {
        List<PLMxCfgInclusionRuleEntity> result = new ArrayList<PLMxCfgInclusionRuleEntity>();
        for (PLMxConnectionEntity connection : pointingOnVariable(variablePLMID, PLMxCfgStore.INCLUSION_RULE)) {
            result.add(new PLMxCfgInclusionRuleEntity(connection));
        }
        return result.toArray(new PLMxCfgInclusionRuleEntity[0]);
    }

    @Override
    public PLMxCfgNamedEffectivityEntity[] retrieveNamedEffectivitiesPointingOnCfgVariable(String variablePLMID)
            throws MatrixException {
        List<PLMxCfgNamedEffectivityEntity> result = new ArrayList<PLMxCfgNamedEffectivityEntity>();
        for (PLMxConnectionEntity connection : pointingOnVariable(variablePLMID, PLMxCfgStore.NAMED_EFFECTIVITY)) {
            result.add(new PLMxCfgNamedEffectivityEntity(connection));
        }
        return result.toArray(new PLMxCfgNamedEffectivityEntity[0]);
    }

    /** @return the instance a connection object of a configuration type filters, or null */
    private static PLMxRefInstanceEntity filteredInstance(String connectionPLMID, String typeName) {
        Item connection = PLMxCfgStore.find(connectionPLMID);
        if (connection == null || !PLMxCfgStore.isA(connection, typeName)) {
            return null;
        }
        for (Item target : PLMxCfgStore.pointed(connection, PLMxCfgStore.POINTS_ON_INSTANCE)) {
            if (PLMxEntityStore.kindOf(target) == PLMxEntityStore.Kind.INSTANCE) {
                return instanceEntity(target);
            }
        }
        return null;
    }

    @Override
    public PLMxRefInstanceEntity retrieveInstanceFromEffectivity(String effectivityPLMID) throws MatrixException {
        return filteredInstance(effectivityPLMID, PLMxCfgStore.EFFECTIVITY);
    }

    @Override
    public PLMxRefInstanceEntity retrieveInstanceFromStaticMapping(String staticMappingPLMID) throws MatrixException {
        return filteredInstance(staticMappingPLMID, PLMxCfgStore.STATIC_MAPPING);
    }

    @Override
    public PLMxCfgEffectivityEntity retrieveEffectivityFromInstance(String instancePLMID) throws MatrixException {
        Item instance = PLMxCfgStore.existing(instancePLMID, "instance");
        Obj effectivity = PLMxCfgStore.effectivityOn(instance);
        return effectivity == null ? null : new PLMxCfgEffectivityEntity(connectionEntity(effectivity));
    }

    @Override
    public PLMxConnectionEntity[] retrieveConnectionsPointingOnQuery(String queryPLMID) throws MatrixException {
        Item query = PLMxCfgStore.find(queryPLMID);
        if (query == null || !PLMxCfgStore.isA(query, PLMxCfgStore.QUERY)) {
            return null;
        }
        List<PLMxConnectionEntity> result = new ArrayList<PLMxConnectionEntity>();
        for (Obj connection : PLMxCfgStore.pointing(query, null, null)) {
            result.add(connectionEntity(connection));
        }
        return result.toArray(new PLMxConnectionEntity[0]);
    }
}
