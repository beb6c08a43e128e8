package com.lanvebex.vplmintegration;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class processes any MatrixOne & VPLM Objects. It catagorizes the obejects and tells whether the object is VPLM/Web object.
 */
public abstract class MDCollabSynchronizerObject {


	public static final String SOURCE_VPLM = "VPLM";
    public static final String SOURCE_DEC = "DEC";
    public static final String SOURCE_WEB = "WEB";

    public static final String NAV_REL = "NAV_REL"; //$NON-NLS-1$
    public static final String REFERENCED_MODEL_IDS = "REFERENCED_MODEL_IDS"; //$NON-NLS-1$
    public static final String FROM_TO_IDS_LIST_REL = "FROM_TO_IDS_LIST_REL"; //$NON-NLS-1$
    public static final String FROM_TO_IDS_LIST_BO = "FROM_TO_IDS_LIST_BO"; //$NON-NLS-1$

    // -- FTR
    private static final String LOGICAL_STRUCTURES = "LOGICAL STRUCTURES"; //$NON-NLS-1$
    private static final String PRODUCTS = "Products"; //$NON-NLS-1$
    private static final String PUEECO = "PUE ECO"; //$NON-NLS-1$
    private static final String CHANGEACTION = "Change Action"; //$NON-NLS-1$
    private static final String CHANGEORDER = "Change Order"; //$NON-NLS-1$

    /**
     * This will check the configuration context flag on the VPLM bus.
     * @param p_obj, object where the attribute are checked.
     * @return true if the object has a configuration context otherwise false.
     * @throws VPLMIntegException
     *             Error while reading the attribute.
     */
    public static boolean hasConfigurationContext(VPLMBusObject p_obj) throws VPLMIntegException {

        String v_sAttValue = p_obj.getAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_HASCONFIGCONTEXT);
        // Boolean.parseBoolean gives false for a null attribute value and for anything other than
        // "true", ignoring case.
        return Boolean.parseBoolean(v_sAttValue);
    }

    /**
     * check application type for object.
     * @param th_paramObj, abstract paramObject object.
     * @param boObject, VPLMBusObject to get the object type.
     * @return String App type.
     * @throws VPLMIntegException.
     */
    public static String getApplicationTypeForObject(MDCollabParamObject th_paramObj, VPLMBusObject boObject) throws VPLMIntegException {
        
        String v_sApplicationType = null;
        
        // Any match against a key of the "DEFAULT" web-type map gives "WEB". The VPLM map is
        // checked only when no web type matched, and the result is null when neither map matches.
        for (Map.Entry<String, ?> v_mEntry : th_paramObj.getM1toVPLMTypeMap().get("DEFAULT").entrySet()) { //$NON-NLS-1$
            
            if (boObject.matchWithTypes(v_mEntry.getKey()))
                v_sApplicationType = "WEB"; //$NON-NLS-1$
        }
        
        if (null == v_sApplicationType) {
        
            for (Map.Entry<String, ?> v_mEntry : th_paramObj.getVPLMtoM1TypeMap().get("DEFAULT").entrySet()) { //$NON-NLS-1$
                
                if (boObject.matchWithTypes(v_mEntry.getKey()))
                    v_sApplicationType = "VPLM"; //$NON-NLS-1$
            }
        }
        return v_sApplicationType;
    }
    
    /**
     * Check if part is ECC configured.
     * 
     * @param th_Context - Context
     * @param i_muObject
     *            VPLMBusObject object
     *            @return Boolean
     */
    public static boolean isPartConfigured(Context th_Context, VPLMBusObject i_muObject) throws VPLMIntegException {

        boolean isConfigured = false;
        // -- Filter ECC parts
        if (i_muObject.matchWithTypes(DomainConstants.TYPE_PART)) {

            // A null abstraction from the factory means the part counts as not configured.
            IVPLMSyncECCModelerAbstraction v_eccSync = ECCSyncAbstractionFactory.getECCSyncAbstraction();
            //-- the factory may return NULL
            if(null!=v_eccSync)
            {
                isConfigured = v_eccSync.isConfigured(th_Context, i_muObject);
            }
        }

        return isConfigured;
    }

    /**
     * Check if a VPLM entity is a phantom in VPLM. That is BOM header in VPM.
     * 
     * @param i_muObject
     *            VPLMBusObject object
     */
    public static boolean isPhantomInVPLM(VPLMBusObject i_muObject) throws VPLMIntegException {

        boolean v_bIsPhantomInVPLM = false;

        // The entity is a phantom exactly when it is not visible in the BOM.
        if (!MdCollabVPMUtil.isVPMEntityVisibleInBOM(i_muObject)) {

            v_bIsPhantomInVPLM = true;
        }

        return v_bIsPhantomInVPLM;

    }

    /**
     * Check if a VPLM entity is a phantom in Matrix. That is BOM header in MyDesign.
     * 
     * @param i_muObject
     *            VPLMBusObject object
     */
    public static boolean isPhantomInENG(VPLMBusObject i_muObject) throws VPLMIntegException {

        boolean v_bIsPhantomInVPLM = false;

        // The entity is a phantom exactly when it is not visible in VPM.
        if (!MDCollabMatrixUtil.isENOEntityVisibleInVPM(i_muObject)) {

            v_bIsPhantomInVPLM = true;
        }

        return v_bIsPhantomInVPLM;
    }


    /**
     * Method to identify Whether a source relationship can be synchronized as a single instance
     * in user owned structure irrespective of the Physical Instances. IF true a single VPMRelationship
     * will be created in VPM. Else for each source PhysicalInstance a VPM relationship will be created.
     * Returns false in unconfigured BOM mode or when the relationship has more than one attribute mapping;
     * otherwise "true"(ManyToOne sync). i.e one VPM Instance for all Source instances.
     * @param th_Context - Context
     * @param th_paramObj, abstract paramObject object.
     * @param srcType, source relationship type name.
     * @return boolean Sync type.
     * @throws VPLMIntegException.
     */
    public static boolean isManyToOneSync(Context th_Context, MDCollabParamObject th_paramObj, String srcType) throws VPLMIntegException {
        // Defaults to true, so a null source type or one that is not a VPLM relationship type is
        // always treated as many-to-one.
        boolean v_isManyToOneSync = true;

        // Unconfigured BOM mode takes priority; the attribute mapping count is consulted only
        // outside that mode.
        if (srcType != null && IRPCNaming.isRelVPLMType(th_Context, srcType)) {

            try {

                // check unconfigured BOM sync mode
                if(VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(th_Context)) {
                    v_isManyToOneSync = false;
                  //-- more than one attribute mapping means one-to-one occurence
                } else if (th_paramObj.getAttributeMappingForRel(th_Context, srcType, false).size() > 1) {
                    v_isManyToOneSync = false;

                }

            } catch (VPLMIntegException v_Exception) {
                throw new VPLMIntegException(v_Exception.getMessage());
            }
        }

        return v_isManyToOneSync;
    }

    /**
     * ECC, PRODUCTION, DEFAULT_VPM and DEFAULT_WEB have no applicable types, so the table lookup
     * never matches them. They are only reached through the ENG refinement or the application-type
     * fallback.
     */
    public static enum StructureTypes {
        ENG(DomainConstants.TYPE_PART),
        ECC,
        //-- EC parts
        PRODUCTION,
        VPM_PS(IRPCNaming.TYPE_VPMREFERENCE),
        CHANGE_OBJECT(PUEECO,CHANGEACTION,CHANGEORDER),
        DEC(DomainConstants.TYPE_CAD_MODEL),
        FTR(LOGICAL_STRUCTURES, PRODUCTS),
        DEFAULT_VPM,
        DEFAULT_WEB;

        private String                          m_applicationType = null;
        private final Set<String>               m_types           = new HashSet<>();
        /**
         * This cache is keyed by basic type name and is shared by every call. It holds only table
         * matches, never the per-object ECC or PRODUCTION refinement.
         */
        private static final Map<String, StructureTypes> m_structureTypeCache = new HashMap<String, StructureTypes>();

        /**
         * With no arguments, this leaves the type set empty.
         */
        private StructureTypes(final String... i_applicabletypes) {

            m_types.addAll(Arrays.asList(i_applicabletypes));
        }

        private void setApplicationType(final String i_string) {

            m_applicationType = i_string;
        }

        public String getApplicationType() {

            return m_applicationType;
        }

        public static StructureTypes getStructureType(Context i_ctx, MDCollabParamObject th_paramObj,
                VPLMBusObject i_object) throws VPLMIntegException {

            StructureTypes v_sttype = null;
            // A cache hit skips the table scan, but the ENG refinement below still runs for each
            // object, because it depends on the instance.
            v_sttype = m_structureTypeCache.get(i_object.getBasicTypeName());
            
            // Get strut type from table.
            if(null == v_sttype) {
                
                for (StructureTypes type : StructureTypes.values())
                {
                    for (final String typename : type.m_types)
                    {
                        if (i_object.matchWithTypes(typename))
                        {
                            v_sttype = type;
                            m_structureTypeCache.put(i_object.getBasicTypeName(), v_sttype);
                            break;
                        }
                    }
                }
            }

            // -- Filter out ECC Parts
            if (v_sttype == ENG) {
                try {
                    // The ECC check runs first, so a configured part becomes ECC even when it has
                    // the EC part policy.
                    if(MDCollabSynchronizerObject.isPartConfigured(i_ctx, i_object)) {
                        v_sttype = ECC;
                    }
                    //-- Parts with the EC policy
                    else if(i_object.getHandlerForADK().getPolicy(i_ctx).getName().equals(DomainConstants.POLICY_EC_PART)){
                        v_sttype = PRODUCTION;
                        
                    }
                    
                } catch (MatrixException v_ME) {
                    // The MatrixException from the policy lookup is wrapped so callers only handle
                    // VPLMIntegException.
                    throw new VPLMIntegException(v_ME);
                }
            }

            String v_sApplicationType = null;


            // Get Application type from Param setting.
            v_sApplicationType = MDCollabSynchronizerObject.getApplicationTypeForObject(th_paramObj, i_object);

            // Get surrogate Enum based on application type.
            if (null == v_sttype && null != v_sApplicationType)
            {
                if (v_sApplicationType.equalsIgnoreCase("VPLM")) //$NON-NLS-1$
                    v_sttype = DEFAULT_VPM;
                else if (v_sApplicationType.equalsIgnoreCase("WEB")) //$NON-NLS-1$
                    v_sttype = DEFAULT_WEB;

            }

            // The application type is stored on the enum constant itself, so each call sets it
            // again from the object and parameter settings of that call.
            if (null != v_sttype) {

                v_sttype.setApplicationType(v_sApplicationType);
            }

            return v_sttype;
        }
    }
}
