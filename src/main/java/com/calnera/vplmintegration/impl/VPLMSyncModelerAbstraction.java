package com.calnera.vplmintegration.impl;

import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.lanvebex.vplm.data.PLMQLNULL;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

/**
 * Modeler abstraction of the core design types (registered for PLMCoreReference and
 * PLMCoreRepReference, so every reference and representation type uses it). Design entities are
 * business objects and connections of the database: a reference or representation is created as
 * an object of its type, an instance as a connection of the instance type of the instantiated
 * type (the type name with "Reference" turned into "Instance", e.g. VPMReference / VPMInstance,
 * looked up along the base types), and the entities are then read back through the session.
 * <p>
 * It is also a modeler of the session it works for: the session hands it out by class name,
 * which gives it the session's context for the database writes.
 * </p>
 */
public class VPLMSyncModelerAbstraction extends PLMCoreAbstractModeler implements IVPLMModelerAbstraction {

    /** Vault of the design entities. */
    private static final String VPLM_VAULT = "vplm";

    /** Revision of a new reference or representation without a V_version. */
    private static final String FIRST_REVISION = "A";

    /** Attributes that are the identity of an entity, not attributes to copy or write. */
    private static final String ATTR_EXTERNAL_ID = IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID;
    private static final String ATTR_VERSION = "V_version";

    /** An attribute of an extension as the modeler shows it: Ext(modeler/Extension).Attribute */
    private static final Pattern EXT_ATTRIBUTE = Pattern.compile("Ext\\((?:.*/)?([^/)]*)\\)\\.(.*)");

    @Override
    protected IPLMSecurityToken getSecurityToken() {
        return PLMxMxIntSecurityToken.token;
    }

    @Override
    public String getModelerPackageName() {
        return "VPLMSyncModelerAbstraction";
    }

    @Override
    public String getModelerName() {
        return "VPLMSyncModelerAbstraction";
    }

    /** @return the context of the session, through the instance of this modeler in the session */
    private Context contextOf(PLMCoreModelerSession session) throws Exception {
        if (session == null) {
            throw new MatrixException("No modeler session to work in");
        }
        VPLMSyncModelerAbstraction attached = (VPLMSyncModelerAbstraction) session.getModeler(getClass().getName());
        return attached.getContext();
    }

    // ---------------------------------------------------------------- references

    @Override
    public PLMxReferenceEntity createReference(PLMCoreModelerSession session, String type, Hashtable<String, String> attributes)
            throws Exception {
        Context context = contextOf(session);
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncModelerAbstraction.createReference " + type);
        BusinessObject created = createObject(context, type, attributes);
        PLMxReferenceEntity reference = (PLMxReferenceEntity) load(session, created.getObjectId(context));
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncModelerAbstraction.createReference " + reference.getPLMIdentifier());
        return reference;
    }

    @Override
    public PLMxRepresentationEntity createRepReference(PLMCoreModelerSession session, List<PLMxByteData> streams, String type,
            Hashtable<String, String> attributes) throws Exception {
        Context context = contextOf(session);
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncModelerAbstraction.createRepReference " + type);
        checkNoStreams(streams, type);
        BusinessObject created = createObject(context, type, attributes);
        PLMxRepresentationEntity representation = (PLMxRepresentationEntity) load(session, created.getObjectId(context));
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncModelerAbstraction.createRepReference " + representation.getPLMIdentifier());
        return representation;
    }

    /**
     * The database of the host keeps no files, so only an empty list of streams can be written.
     */
    @Override
    public void updateRepStreams(PLMCoreModelerSession session, PLMxRepresentationEntity representation, List<PLMxByteData> streams)
            throws Exception {
        checkNoStreams(streams, representation.getPLMType());
    }

    private static void checkNoStreams(List<PLMxByteData> streams, String type) throws MatrixException {
        if (streams != null && !streams.isEmpty()) {
            throw new MatrixException("The streams of the representation " + type
                    + " cannot be stored: the database of the host keeps no files");
        }
    }

    /**
     * Creates the object of the type named by the PLM type, named by its external id (made unique
     * when another object of the type already has that name), with the attributes.
     */
    private static BusinessObject createObject(Context context, String plmType, Map<String, ?> attributes) throws MatrixException {
        String storeType = VPLMxIntegDictionaryUtilities.convertPLMTypeToMatrixType(plmType);
        Object externalIdValue = attributes == null ? null : attributes.get(ATTR_EXTERNAL_ID);
        String externalId = externalIdValue == null || externalIdValue instanceof PLMQLNULL ? "" : externalIdValue.toString();
        Object versionValue = attributes == null ? null : attributes.get(ATTR_VERSION);
        String revision = versionValue == null || versionValue instanceof PLMQLNULL || versionValue.toString().isEmpty()
                ? FIRST_REVISION : versionValue.toString();
        String name = externalId.isEmpty() ? newName(storeType) : externalId;
        BusinessObject object = new BusinessObject(storeType, name, revision, VPLM_VAULT);
        if (object.exists(context)) {
            object = new BusinessObject(storeType, newName(storeType), revision, VPLM_VAULT);
        }
        object.create(context, PropertyUtil.getSchemaProperty(context, "policy_VPLM_SMB_Definition"));
        AttributeList values = toAttributeList(attributes);
        if (externalId.isEmpty()) {
            externalId = object.getName();
        }
        values.addElement(new Attribute(new AttributeType(ATTR_EXTERNAL_ID), externalId));
        object.setAttributeValues(context, values);
        return object;
    }

    /** @return a new unique name for an object of the type */
    private static String newName(String storeType) {
        String shortType = storeType.substring(storeType.lastIndexOf('/') + 1);
        return shortType.toLowerCase() + "-" + UUID.getNewUUIDHEXString().substring(0, 12);
    }

    /**
     * @return the attributes to write, without the identity ones, extension attributes under
     *         their stored name "Extension.Attribute"
     */
    private static AttributeList toAttributeList(Map<String, ?> attributes) {
        AttributeList list = new AttributeList();
        if (attributes == null) {
            return list;
        }
        for (Map.Entry<String, ?> entry : attributes.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (name == null || ATTR_EXTERNAL_ID.equals(name) || ATTR_VERSION.equals(name)) {
                continue;
            }
            Matcher ext = EXT_ATTRIBUTE.matcher(name);
            if (ext.matches()) {
                name = ext.group(1) + "." + ext.group(2);
            }
            String text = value == null || value instanceof PLMQLNULL ? "" : value.toString();
            list.addElement(new Attribute(new AttributeType(name), text));
        }
        return list;
    }

    /** @return the entity of a store id read through the session */
    private static PLMxEntityDef load(PLMCoreModelerSession session, String id) throws Exception {
        PLMxJResultSet rows = session.getVPLMAccess().getProperties(id);
        if (!rows.next()) {
            throw new MatrixException("The design entity " + id + " cannot be read back through the modeler session");
        }
        return rows.extractEntityFromRow();
    }

    /** @return the store id (physical id) of an entity */
    private static String idOf(PLMxEntityDef entity) {
        return VPMUtil.getUIDfromPLMID(entity.getPLMIdentifier());
    }

    // ---------------------------------------------------------------- instances

    @Override
    public PLMxRefInstanceEntity createRefInstance(PLMCoreModelerSession session, PLMxReferenceEntity parent,
            PLMxReferenceEntity child, Hashtable attributes) throws Exception {
        Context context = contextOf(session);
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncModelerAbstraction.createRefInstance");
        String relId = connect(context, idOf(parent), idOf(child), attributes);
        PLMxRefInstanceEntity instance = (PLMxRefInstanceEntity) load(session, relId);
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncModelerAbstraction.createRefInstance " + instance.getPLMIdentifier());
        return instance;
    }

    @Override
    public PLMxRepInstanceEntity createRepInstance(PLMCoreModelerSession session, PLMxReferenceEntity parent,
            PLMxRepresentationEntity representation, Hashtable attributes) throws Exception {
        Context context = contextOf(session);
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncModelerAbstraction.createRepInstance");
        String relId = connect(context, idOf(parent), idOf(representation), attributes);
        PLMxRepInstanceEntity instance = (PLMxRepInstanceEntity) load(session, relId);
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncModelerAbstraction.createRepInstance " + instance.getPLMIdentifier());
        return instance;
    }

    /**
     * A copy of the instance: a new connection of its type from its parent to its reference, with
     * its attributes.
     */
    @Override
    public PLMxRefInstanceEntity cloneRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception {
        Context context = contextOf(session);
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncModelerAbstraction.cloneRefInstance " + instance.getPLMIdentifier());
        Relationship source = new Relationship(idOf(instance));
        source.open(context);
        String relType;
        String parentId;
        String childId;
        AttributeList values;
        try {
            relType = source.getTypeName();
            parentId = source.getFrom().getObjectId();
            childId = source.getTo().getObjectId();
            values = source.getAttributeValues(context, false);
        } finally {
            source.close(context);
        }
        BusinessObject parent = new BusinessObject(parentId);
        Relationship copy = parent.connect(context, new RelationshipType(relType), true, new BusinessObject(childId));
        copy.setAttributeValues(context, values);
        PLMxRefInstanceEntity clone = (PLMxRefInstanceEntity) load(session, copy.getName());
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncModelerAbstraction.cloneRefInstance " + clone.getPLMIdentifier());
        return clone;
    }

    @Override
    public void deleteRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception {
        Context context = contextOf(session);
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncModelerAbstraction.deleteRefInstance " + instance.getPLMIdentifier());
        Relationship relationship = new Relationship(idOf(instance));
        relationship.open(context);
        relationship.remove(context);
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncModelerAbstraction.deleteRefInstance");
    }

    /**
     * Connects the parent to the child with the instance type of the child's type.
     *
     * @return the id of the new connection
     */
    private static String connect(Context context, String parentId, String childId, Map<String, ?> attributes)
            throws MatrixException {
        BusinessObject parent = new BusinessObject(parentId);
        BusinessObject child = new BusinessObject(childId);
        String relType = getInstanceType(context, child);
        Relationship relationship = parent.connect(context, new RelationshipType(relType), true, child);
        AttributeList values = toAttributeList(attributes);
        Object externalId = attributes == null ? null : attributes.get(ATTR_EXTERNAL_ID);
        if (externalId != null && !(externalId instanceof PLMQLNULL)) {
            values.addElement(new Attribute(new AttributeType(ATTR_EXTERNAL_ID), externalId.toString()));
        }
        relationship.setAttributeValues(context, values);
        return relationship.getName();
    }

    /**
     * @return the instance relationship type of the object's type: the first of its type and
     *         base types whose name with "Reference" turned into "Instance" is a relationship
     *         type of the schema
     */
    private static String getInstanceType(Context context, BusinessObject object) throws MatrixException {
        StringList selects = new StringList();
        selects.addElement("type");
        String type = object.select(context, selects).getSelectData("type");
        // The type comes first in the list, then its base types.
        for (String candidate : VPLMxIntegDictionaryUtilities.getBaseTypesList(context, type)) {
            String instanceType = candidate.replace("Reference", "Instance");
            if (!instanceType.equals(candidate) && isRelationshipType(context, instanceType)) {
                return instanceType;
            }
        }
        throw new MatrixException("No instance relationship type for the type " + type);
    }

    private static boolean isRelationshipType(Context context, String name) {
        try {
            RelationshipType relType = new RelationshipType(name);
            relType.open(context);
            relType.close(context);
            return true;
        } catch (MatrixException e) {
            return false;
        }
    }
}
