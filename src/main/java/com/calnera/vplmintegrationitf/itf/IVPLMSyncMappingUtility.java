package com.calnera.vplmintegrationitf.itf;

import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Mapping between the objects and relationships of a source realm and those of a target realm.
 */
public interface IVPLMSyncMappingUtility {

    /** The two data models kept in step. */
    enum Realm {
        /** The design side (VPM references and instances). */
        VPLM,
        /** The enterprise side (business objects and connections). */
        MATRIX
    }

    /** @return the PLM identifier of the design object */
    String getPLMID(BusinessObject bo) throws MatrixException;

    /** @return whether the object of the source realm is visible in the target realm */
    boolean isObjectVisibleInOtherRealm(Context context, BusinessObject sourceBO) throws MatrixException;

    /** @return whether the relationship of the source realm is visible in the target realm */
    boolean isRelationshipVisibleInOtherRealm(Context context, Relationship sourceRel) throws MatrixException;

    /** @return the object mapped in the target realm, null when there is none */
    BusinessObject getMappedObject(Context context, BusinessObject sourceBO) throws MatrixException;

    /** @return the relationship mapped in the target realm, null when there is none */
    Relationship getMappedRelationship(Context context, Relationship sourceRel) throws MatrixException;

    /** @return the values of the object's mapped attributes, by target attribute name */
    Map<String, String> getObjectMappedAttributeValues(Context context, BusinessObject sourceBO) throws MatrixException;

    /** @return the values of the relationship's mapped attributes, by target attribute name */
    Map<String, String> getRelationshipMappedAttributeValues(Context context, Relationship sourceRel) throws MatrixException;
}
