package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Utility to be able to get data about the mapped object between VPLM and Matrix and vice-versa
 *
 */
public class VPLMSyncMappingUtility implements IVPLMSyncMappingUtility {

    /** the source realm to map from. */
    private final Realm                     m_SourceRealm;
    /** the target realm to map to. */
    private final Realm                     m_TargetRealm;
    
    /** the obj to manage mapping parameters. */
    private final VPLMIntegParamObject      m_MappingParameters;

    /** The PLM Modeler to access mapping information */
    private final PLMxIntegUtilityModeler   m_UtilityModeler;
    
    /**
     * Constructor for the mapping utility.
     * 
     * @param iContext the context to use
     * @param iSource the source realm
     * @param iTarget the target realm
     * @throws MatrixException
     */
    public VPLMSyncMappingUtility(Context  iContext,
                                  Realm    iSource, 
                                  Realm    iTarget) throws MatrixException {
        
        // Realms are compared by identity, so two nulls are rejected as well, but a single null is
        // accepted.
        if (iSource == iTarget)
            throw new IllegalArgumentException("invalid source and target realms - both can't be the same value");
        
        // Every failure while loading parameters or opening the session reaches the caller as a
        // MatrixException. A MatrixException is rethrown unchanged rather than wrapped again.
        try {
            m_SourceRealm = iSource;
            m_TargetRealm = iTarget;
            
            m_MappingParameters = VPLMIntegParamObject.getInstance(iContext, "VPLMInteg-SynchParameters", "vplm");
            
            // create Session on VPLM if necessary
            PLMCoreModelerSession coreModel = new SessionUtil().getPLMCoreModelerSession(iContext);
            // The session must be open before the modeler is requested from it.
            coreModel.openSession();
            m_UtilityModeler = (PLMxIntegUtilityModeler) coreModel.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
        } catch (Exception e) {
            if (e instanceof MatrixException) throw (MatrixException)e;
            throw new MatrixException(e);
        }
        
    }
    
    /**
     * This constructor does not touch the database. It reuses parameters and a modeler that are
     * already loaded, which is what getOppositeUtility relies on.
     */
    public VPLMSyncMappingUtility(Realm iSource, Realm iTarget, VPLMIntegParamObject iParam, PLMxIntegUtilityModeler iModeler) {
        if (iSource == iTarget)
            throw new IllegalArgumentException("invalid source and target realms - both can't be the same value");
        
        m_SourceRealm = iSource;
        m_TargetRealm = iTarget;
        
        m_MappingParameters = iParam;
        m_UtilityModeler = iModeler;
    }
    
    
    /**
     * @return the source realm of the mapping.
     */
    public Realm getSourceRealm() { return m_SourceRealm; }
    
    /**
     * @return the target realm of the mapping.
     */
    public Realm getTargetRealm() { return m_TargetRealm; }
    
    /**
     * Returns the utility for the source and target realm. 
     * @return a new utitilty object with source and target realm switch (new instance).
     */
    public IVPLMSyncMappingUtility getOppositeUtility() {
        // The opposite utility shares this instance's parameter object and modeler rather than
        // loading new ones.
        return new VPLMSyncMappingUtility(getTargetRealm(), getSourceRealm(), m_MappingParameters, m_UtilityModeler);
    }

    /**
     * Get the PLMID of the given bus.
     * @param bo the bus to get the PLMID from.
     * @return the PLMID of the given bus as String.
     * @throws MatrixException 
     */
    public String getPLMID(BusinessObject bo) throws MatrixException {
        // Exactly one id is passed in, so only the first entry of the result is read.
        String[] plmIDs = m_UtilityModeler.M1IDtoPLMID(Collections.singletonList(bo.getObjectId()));
        return plmIDs[0];
    }
    
    
    /**
     * Indicate whether a business object of the source realm is visible in the target realm.
     * @return true if the business object is visible in the target realm.
     * @throws MatrixException 
     */
    public boolean isObjectVisibleInOtherRealm(Context context, BusinessObject sourceBO) throws MatrixException {
        // The checks run on a new object built from the id, so the caller's instance is never
        // passed on.
        BusinessObject bo = new BusinessObject(sourceBO.getObjectId());
        boolean result = false;
        // Only VPLM and MATRIX source realms are handled. For any other realm the result stays
        // false.
        if(Realm.VPLM==getSourceRealm()) {
            // Both visibility checks must pass. The second is not evaluated when the first returns
            // false.
            result = VPMUtil.isVPLMBOVisibleInBOM(context, bo) && VPMUtil.isVPLMBOVisibleInBOMApplicative(context, bo);
        }
        else if(Realm.MATRIX==getSourceRealm()) {
            result = MatrixUtil.isMatrixBOVPMVisible(context, bo);
        }
        return result;
    }

    public boolean isRelationshipVisibleInOtherRealm(Context context,
    		Relationship sourceRel) throws MatrixException {
		// The relationship is rebuilt from its name before the check, in the same way as for
		// business objects.
		Relationship rel = new Relationship(sourceRel.getName());
        boolean result = false;
        if(Realm.VPLM==getSourceRealm()) {
            result = VPMUtil.isVPLMNavigationRelVisibleInBOM(context, rel);
        }
        else if(Realm.MATRIX==getSourceRealm()) {
            result = MatrixUtil.isMatrixNavigationRelVPMVisible(context, rel);
        }
        return result;
	}

    /**
     * Indicate that a business object is mapped on the other realm.
     * @param context context to access the database.
     * @param sourceBO the businessobject on the source realm that is checked if a mapping exists.
     * @return true if an corresponding object exists, false otherwise.
     * @throws MatrixException 
     */
    public boolean isObjectMapped(Context context, BusinessObject sourceBO) throws MatrixException {
        // An object counts as mapped exactly when getMappedObject finds a counterpart.
        return null != getMappedObject(context, sourceBO);
    }

    public boolean isRelationshipMapped(Context context,
    		Relationship sourceRel) throws MatrixException {
        return null != getMappedRelationship(context, sourceRel);
	}
    
    /**
     * @return the mapped business object in the target realm, or null if there is none.
     */
    public BusinessObject getMappedObject(Context context, BusinessObject sourceBO) throws MatrixException {
        // The result is null when no counterpart exists or when the source realm is neither VPLM
        // nor MATRIX.
        BusinessObject mappedBo = new BusinessObject(sourceBO.getObjectId());
        BusinessObject targetRefEntity = null;
        if(Realm.VPLM==getSourceRealm()) {
            targetRefEntity = VPMUtil.getMappedMatrixBO(context, mappedBo);        
        }
        else if(Realm.MATRIX==getSourceRealm()) {
            targetRefEntity = MatrixUtil.getMappedVPLMObjectBO(context, mappedBo);
        }
        return targetRefEntity;
    }

    /**
     * 
     * @param context context to access the database.
     * @param sourceRel the relationship on the source realm.
     * @return the mapped relationship in the target realm, or null if there is none.
     * @throws MatrixException 
     */
    public Relationship getMappedRelationship(Context context, Relationship sourceRel) throws MatrixException {
        Relationship mappedRel = new Relationship(sourceRel.getName());
        Relationship targetRefRelInstance = null;
        if(Realm.VPLM==getSourceRealm()) {
            targetRefRelInstance =VPMUtil.getMappedMatrixRel(context, mappedRel);        
        }
        else if(Realm.MATRIX==getSourceRealm()) {
            targetRefRelInstance = MatrixUtil.getMappedVPLMRefInstanceRel(context, mappedRel);
        }
        return targetRefRelInstance;
    }
    
    
    /**
     * Values are read from the source object under their source attribute names and keyed by the
     * target attribute names. If two mappings share a target name, the later one overwrites the
     * earlier. The boolean tells the parameter lookup whether the source is the Matrix side.
     */
    @Override
    public Map<String, String> getObjectMappedAttributeValues(Context context, BusinessObject sourceBO) throws MatrixException {
        Map<String, String> mappedAttrValues = null;        
        BusinessObject dbObject = new BusinessObject(sourceBO.getObjectId());
        dbObject.open(context);
        try {
            String sourceType = dbObject.getTypeName();       

            // get the mapped types, we cannot rely on the getMappedType as there could be more types mapped and in theory the one we don't foresee could match. 
            List<VPLMIntegAttributeMapInfo> typeMapInfoList = m_MappingParameters.getTypeAttributeMapping(context, sourceType, Realm.MATRIX == getSourceRealm());
            // they will be as many returned attributes as for the type mapping
            mappedAttrValues = new HashMap<String, String>(typeMapInfoList.size());
            for (VPLMIntegAttributeMapInfo typeMapInfo : typeMapInfoList) {
                String fromAttrValue = dbObject.getAttributeValues(context, typeMapInfo.getFromAttributeName()).getValue();
                
                // no filter on value mapping is applied here

                mappedAttrValues.put(typeMapInfo.getToAttributeName(), fromAttrValue);
            }
        } finally {
            // The object is closed even when reading an attribute fails.
            dbObject.close(context);
        }
        
        // The result is never null. A type with no attribute mappings yields an empty map.
        return null!=mappedAttrValues ? mappedAttrValues : new HashMap<String, String>();
    }
    
    /**
     * This works the same way as the object variant, but uses the relation attribute mapping of
     * the relationship type.
     */
    @Override
    public Map<String, String> getRelationshipMappedAttributeValues(Context context, Relationship sourceRel) throws MatrixException {
        Map<String, String> mappedAttrValues = null;        
        Relationship dbRelationship = new Relationship(sourceRel.getName());
        dbRelationship.open(context);
        try {
            String sourceType = dbRelationship.getTypeName();       

            // get the mapped types, we cannot rely on the getMappedType as there could be more types mapped and in theory the one we don't foresee could match. 
            List<VPLMIntegAttributeMapInfo> typeMapInfoList = m_MappingParameters.getRelationAttributeMapping(context, sourceType, Realm.MATRIX == getSourceRealm());
            // they will be as many returned attributes as for the type mapping
            mappedAttrValues = new HashMap<String, String>(typeMapInfoList.size());
            for (VPLMIntegAttributeMapInfo typeMapInfo : typeMapInfoList) {
                
                String fromAttrValue = dbRelationship.getAttributeValues(context, typeMapInfo.getFromAttributeName()).getValue();
                
                // no filter on value mapping is applied here

                mappedAttrValues.put(typeMapInfo.getToAttributeName(), fromAttrValue);
            }
        } finally {
            dbRelationship.close(context);
        }
        
        return null!=mappedAttrValues ? mappedAttrValues : new HashMap<String, String>();
    }
}
