// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.modelers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.HostStore;
import matrix.db.HostStore.Conn;
import matrix.db.HostStore.Item;
import matrix.db.HostStore.Obj;
import matrix.util.MatrixException;

/**
 * How the configuration stand-in keeps its data in {@link HostStore}; shared by the classes of the
 * stand-in, not part of the host's API. Entities are seen as {@link PLMxEntityStore} describes.
 * <p>
 * <b>Objects.</b> Variability spaces, serials, categories and specifications are references
 * (types deriving from PLMCoreReference); options and specification values are ports of their
 * category or specification (PLMPort, owned through {@value #PORT_OWNER}); contexts, inclusion
 * rules, effectivities, named effectivities, queries and static mappings are connections
 * (PLMConnection, owned through {@value #CONNECTION_OWNER}). A configuration variable (serial,
 * option, specification value) has a key, V_CfgKey, a decimal number unique in the store. New
 * objects get the revision A, the vault vplm, no policy, their PLM_ExternalID as name, and
 * V_isVPLMControlled FALSE unless given.
 * <p>
 * <b>Instances.</b> The usage of a serial, category or specification in a variability space is an
 * instance ({@value #INSTANCE}) from the space to the reference.
 * <p>
 * <b>Semantic relations</b> of the connections: a context points on its variability space
 * ({@value #POINTS_ON_VS}); an effectivity or static mapping on the instance it filters
 * ({@value #POINTS_ON_INSTANCE}); rules, effectivities, named effectivities and queries on the
 * variables their expression (attribute V_Expression) names ({@value #POINTS_ON_VARIABLE}).
 * <p>
 * <b>Configured entities.</b> Models attached to an entity are links {@value #ATTACHED_MODEL} from
 * the entity to the model; an enabled criterion is an interface PLMCfgCriterion_&lt;criterion&gt;.
 * <p>
 * Types the schema lacks are added with their core type as parent, their modeler declared as
 * the dictionary does (environment VPLMDictionary.Modeler.&lt;type&gt;).
 */
public final class PLMxCfgStore {

    public static final String VARIABILITY_SPACE = "PLMCfgVariabilitySpace";
    public static final String SERIAL = "PLMCfgSerial";
    public static final String CATEGORY = "PLMCfgCategory";
    public static final String SPECIFICATION = "PLMCfgSpecification";
    public static final String OPTION = "PLMCfgOption";
    public static final String SPECIFICATION_VALUE = "PLMCfgSpecificationValue";
    public static final String CONTEXT = "PLMCfgContext";
    public static final String INCLUSION_RULE = "PLMCfgInclusionRule";
    public static final String EFFECTIVITY = "PLMCfgEffectivity";
    public static final String NAMED_EFFECTIVITY = "PLMCfgNamedEffectivity";
    public static final String QUERY = "PLMCfgQuery";
    public static final String STATIC_MAPPING = "PLMCfgStaticMapping";

    public static final String INSTANCE = "PLMInstance";
    public static final String CONNECTION_OWNER = "VPLMrel/PLMConnection/V_Owner";
    public static final String PORT_OWNER = "VPLMrel/PLMPort/V_Owner";
    public static final String POINTS_ON_VS = "VPLMrel/PLMConnection/V_CfgVariabilitySpace";
    public static final String POINTS_ON_INSTANCE = "VPLMrel/PLMConnection/V_CfgFiltered";
    public static final String POINTS_ON_VARIABLE = "VPLMrel/PLMConnection/V_CfgVariable";
    public static final String ATTACHED_MODEL = "PLMCfgAttachedModel";
    public static final String CRITERION_PREFIX = "PLMCfgCriterion_";

    public static final String EXTERNAL_ID = "PLM_ExternalID";
    public static final String EXPRESSION = "V_Expression";
    public static final String CFG_KEY = "V_CfgKey";
    public static final String HAS_CONFIG_CONTEXT = "V_hasConfigContext";
    public static final String HAS_CONFIG_EFFECTIVITY = "V_hasConfigEffectivity";
    public static final String VPLM_CONTROLLED = "V_isVPLMControlled";

    /** Configuration types: name, core type, modeler. */
    private static final String[][] TYPES = {
        { VARIABILITY_SPACE, PLMxEntityStore.CORE_REFERENCE, "PLMConfigVariabilitySpace" },
        { SERIAL, PLMxEntityStore.CORE_REFERENCE, "PLMConfigSerial" },
        { CATEGORY, PLMxEntityStore.CORE_REFERENCE, "PLMConfigOption" },
        { SPECIFICATION, PLMxEntityStore.CORE_REFERENCE, "PLMConfigSpecification" },
        { OPTION, PLMxEntityStore.CORE_PORT, "PLMConfigOption" },
        { SPECIFICATION_VALUE, PLMxEntityStore.CORE_PORT, "PLMConfigSpecification" },
        { CONTEXT, PLMxEntityStore.CORE_CONNECTION, "PLMBRIDGE_CfgContext" },
        { INCLUSION_RULE, PLMxEntityStore.CORE_CONNECTION, "PLMConfigRule" },
        { EFFECTIVITY, PLMxEntityStore.CORE_CONNECTION, "PLMConfigEffectivity" },
        { NAMED_EFFECTIVITY, PLMxEntityStore.CORE_CONNECTION, "PLMConfigEffectivity" },
        { QUERY, PLMxEntityStore.CORE_CONNECTION, "PLMConfigQuery" },
        { STATIC_MAPPING, PLMxEntityStore.CORE_CONNECTION, "PLMBRIDGE_CfgStaticMapping" } };

    private PLMxCfgStore() {
    }

    public static HostStore store() {
        return HostStore.get();
    }

    // ---------------------------------------------------------------- schema

    /**
     * Declares the configuration types: adds those the schema lacks, with their core type as
     * parent, and declares their modeler when the dictionary declares none.
     */
    public static void declareTypes() {
        for (String[] t : TYPES) {
            String key = PLMxEntityStore.ENV_MODELER + t[0];
            if (!store().environment().containsKey(key)) {
                store().environment().put(key, t[2]);
            }
            if (PLMxEntityStore.storeType(t[0], false) == null) {
                store().addType(t[0], t[1]);
            }
        }
    }

    /** @return the store type of a configuration type */
    public static String type(String name) {
        declareTypes();
        String existing = PLMxEntityStore.storeType(name, false);
        if (existing == null) {
            throw new IllegalArgumentException(name + " is no configuration type");
        }
        return existing;
    }

    /** @return the relationship type of a link, added to the schema when it lacks it */
    public static String relationship(String name) {
        if (INSTANCE.equals(name)) {
            String existing = PLMxEntityStore.storeType(name, true);
            if (existing == null) {
                store().addRelationshipType(name, PLMxEntityStore.CORE_INSTANCE);
                existing = name;
            }
            return existing;
        }
        if (!store().hasRelationshipType(name)) {
            store().addRelationshipType(name, "");
        }
        return name;
    }

    /** @return whether an item is of a configuration type (or derives from it) */
    public static boolean isA(Item item, String typeName) {
        return item != null && (PLMxEntityStore.shortName(item.type).equals(typeName)
                || store().isKindOf(item.type, type(typeName)));
    }

    // ---------------------------------------------------------------- items and entities

    /** @return the item of a PLM identifier, physical id or id, or null */
    public static Item find(String id) {
        declareTypes();
        return PLMxEntityStore.itemOfId(id);
    }

    /** @return the item of an id; fails when there is none */
    public static Item existing(String id, String what) throws MatrixException {
        Item item = find(id);
        if (item == null) {
            throw new MatrixException("The " + what + " " + id + " does not exist");
        }
        return item;
    }

    /** @return the item an entity views; fails when there is none */
    public static Item existing(PLMxEntityDef entity, String what) throws MatrixException {
        Item item = PLMxEntityStore.itemOf(entity);
        if (item == null) {
            throw new MatrixException("The " + what + " " + (entity == null ? null : entity.getPLMIdentifier())
                    + " does not exist");
        }
        return item;
    }

    /** @return the PLM identifier of an item */
    public static String plmId(Item item) {
        return PLMxEntityStore.plmId(item);
    }

    public static String externalId(Item item) {
        Object value = PLMxEntityStore.attributesOf(item).get(EXTERNAL_ID);
        return value == null ? "" : value.toString();
    }

    /**
     * Creates an object named after its PLM_ExternalID (else after its type), revision A, made
     * unique with a numbered suffix when the name is taken.
     */
    public static Obj createObject(String typeName, Map<String, ?> attributes, String defaultName) {
        String storeType = type(typeName);
        Object given = attributes == null ? null : attributes.get(EXTERNAL_ID);
        String base = given == null || given.toString().isEmpty() ? defaultName : given.toString();
        if (base == null || base.isEmpty()) {
            base = typeName;
        }
        String name = base;
        for (int n = 1; store().find(storeType, name, "A") != null; n++) {
            name = base + "-" + n;
        }
        Obj obj = store().createObject(storeType, name, "A", "", "vplm");
        PLMxEntityStore.setAttribute(obj, EXTERNAL_ID, given == null || given.toString().isEmpty() ? name : given);
        write(obj, attributes);
        Object controlled = PLMxEntityStore.attributesOf(obj).get(VPLM_CONTROLLED);
        if (controlled == null || controlled.toString().isEmpty()) {
            // Made through the modeler by the integration, not by a design-side user.
            PLMxEntityStore.setAttribute(obj, VPLM_CONTROLLED, "FALSE");
        }
        return obj;
    }

    /** Writes attributes (PLM_ExternalID only when it has a value). */
    public static void write(Item item, Map<String, ?> attributes) {
        if (attributes == null) {
            return;
        }
        for (Map.Entry<String, ?> e : attributes.entrySet()) {
            if (EXTERNAL_ID.equals(e.getKey()) && (e.getValue() == null || e.getValue().toString().isEmpty())) {
                continue;
            }
            PLMxEntityStore.setAttribute(item, e.getKey(), e.getValue());
        }
    }

    public static void setAttribute(Item item, String name, Object value) {
        PLMxEntityStore.setAttribute(item, name, value);
    }

    /** Gives a configuration variable its key: one more than the greatest key in the store. */
    public static void assignKey(Item item) {
        BigInteger max = BigInteger.ZERO;
        List<Item> all = new ArrayList<Item>(store().objects());
        for (Item other : all) {
            String key = other.attributes.get(CFG_KEY);
            if (key != null && key.matches("\\d+")) {
                max = max.max(new BigInteger(key));
            }
        }
        PLMxEntityStore.setAttribute(item, CFG_KEY, max.add(BigInteger.ONE).toString());
    }

    public static Conn link(String linkType, Item from, Item to) {
        return store().connect(relationship(linkType), from.id, to.id);
    }

    // ---------------------------------------------------------------- ownership and pointers

    /** @return the objects of a configuration type the owner owns */
    public static List<Obj> owned(Item owner, String typeName) {
        List<Obj> result = new ArrayList<Obj>();
        for (Item item : PLMxEntityStore.ownedBy(owner)) {
            if (!item.isConnection() && isA(item, typeName)) {
                result.add((Obj) item);
            }
        }
        return result;
    }

    public static Item ownerOf(Item item) {
        return PLMxEntityStore.ownerOf(item);
    }

    /** @return the items a connection object points on through links of a type */
    public static List<Item> pointed(Item connection, String linkType) {
        List<Item> result = new ArrayList<Item>();
        for (Conn conn : store().connectionsOf(connection.id, true)) {
            if (conn.type.equals(linkType)) {
                Item target = store().find(conn.toId);
                if (target != null) {
                    result.add(target);
                }
            }
        }
        return result;
    }

    /** @return the objects of a configuration type (null: any connection object) pointing on a target */
    public static List<Obj> pointing(Item target, String linkType, String typeName) {
        Set<Obj> result = new LinkedHashSet<Obj>();
        for (Conn conn : store().connectionsOf(target.id, false)) {
            if (linkType == null ? !PLMxEntityStore.OWNER_LINK.equals(PLMxEntityStore.shortName(conn.type))
                    : conn.type.equals(linkType)) {
                Item from = store().find(conn.fromId);
                if (from != null && !from.isConnection()
                        && (typeName == null ? PLMxEntityStore.kindOf(from) == PLMxEntityStore.Kind.CONNECTION
                                : isA(from, typeName))) {
                    result.add((Obj) from);
                }
            }
        }
        return new ArrayList<Obj>(result);
    }

    /** Removes the links of a type leaving a connection object. */
    public static void unlink(Item connection, String linkType) {
        for (Conn conn : store().connectionsOf(connection.id, true)) {
            if (conn.type.equals(linkType)) {
                store().delete(conn.id);
            }
        }
    }

    // ---------------------------------------------------------------- effectivity

    /** @return the effectivity filtering an instance, or null */
    public static Obj effectivityOn(Item instance) {
        List<Obj> effectivities = pointing(instance, POINTS_ON_INSTANCE, EFFECTIVITY);
        return effectivities.isEmpty() ? null : effectivities.get(0);
    }

    /** @return the expression of the effectivity filtering an instance, "" when it has none */
    public static String effectivityExpression(Item instance) {
        Obj effectivity = effectivityOn(instance);
        String expression = effectivity == null ? null : effectivity.attributes.get(EXPRESSION);
        return expression == null ? "" : expression;
    }

    /**
     * Sets the expression of the effectivity filtering an instance, creating the effectivity
     * (owned by the instance's parent reference) when the instance has none.
     */
    public static Obj setEffectivity(Conn instance, Map<String, ?> attributes, String expression) throws MatrixException {
        Obj effectivity = effectivityOn(instance);
        if (effectivity == null) {
            Item parent = store().find(instance.fromId);
            if (parent == null || PLMxEntityStore.kindOf(parent) != PLMxEntityStore.Kind.REFERENCE) {
                throw new MatrixException("The instance " + plmId(instance) + " has no parent reference to own an effectivity");
            }
            effectivity = createObject(EFFECTIVITY, attributes, externalId(instance) + "_eff");
            link(CONNECTION_OWNER, parent, effectivity);
            link(POINTS_ON_INSTANCE, effectivity, instance);
        } else {
            write(effectivity, attributes);
        }
        setAttribute(effectivity, EXPRESSION, expression == null ? "" : expression);
        setAttribute(instance, HAS_CONFIG_EFFECTIVITY, "TRUE");
        return effectivity;
    }

    /** Deletes the effectivities filtering an instance. */
    public static void removeEffectivities(Item instance) {
        for (Obj effectivity : pointing(instance, POINTS_ON_INSTANCE, EFFECTIVITY)) {
            delete(effectivity);
        }
        if (store().find(instance.id) != null) {
            setAttribute(instance, HAS_CONFIG_EFFECTIVITY, "FALSE");
        }
    }

    // ---------------------------------------------------------------- configured entities

    /** @return the PLM identifiers of the models attached to an item */
    public static List<String> attachedModels(Item item) {
        List<String> models = new ArrayList<String>();
        for (Conn conn : store().connectionsOf(item.id, true)) {
            if (conn.type.equals(ATTACHED_MODEL)) {
                Item model = store().find(conn.toId);
                if (model != null) {
                    models.add(plmId(model));
                }
            }
        }
        return models;
    }

    public static void attachModel(Item item, Item model) {
        for (Conn conn : store().connectionsOf(item.id, true)) {
            if (conn.type.equals(ATTACHED_MODEL) && conn.toId.equals(model.id)) {
                return;
            }
        }
        link(ATTACHED_MODEL, item, model);
    }

    public static void detachModel(Item item, Item model) {
        for (Conn conn : store().connectionsOf(item.id, true)) {
            if (conn.type.equals(ATTACHED_MODEL) && conn.toId.equals(model.id)) {
                store().delete(conn.id);
            }
        }
    }

    // ---------------------------------------------------------------- deletion

    /**
     * Deletes an item with what hangs on it: the items it owns, and for an instance the
     * effectivities and static mappings filtering it.
     */
    public static void delete(Item item) {
        if (store().find(item.id) == null) {
            return;
        }
        List<Item> dependents = new ArrayList<Item>();
        if (item.isConnection()) {
            dependents.addAll(pointing(item, POINTS_ON_INSTANCE, null));
        } else {
            dependents.addAll(PLMxEntityStore.ownedBy(item));
            for (Conn conn : store().connectionsOf(item.id, false)) {
                if (PLMxEntityStore.kindOf(conn) == PLMxEntityStore.Kind.INSTANCE) {
                    dependents.addAll(pointing(conn, POINTS_ON_INSTANCE, null));
                }
            }
            for (Conn conn : store().connectionsOf(item.id, true)) {
                if (PLMxEntityStore.kindOf(conn) == PLMxEntityStore.Kind.INSTANCE) {
                    dependents.addAll(pointing(conn, POINTS_ON_INSTANCE, null));
                }
            }
        }
        store().delete(item.id);
        for (Item dependent : dependents) {
            delete(dependent);
        }
    }
}
