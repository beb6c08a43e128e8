package com.lanvebex.vplmintegration;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * This class shall contain the common part for all object synchronizers.
 */
public abstract class VPLMIntegSynchronizerObject {


	/**
	 * BUSINESS_OBJECT data parameter
	 */
	public static final String BUSINESS_OBJECT = "BUSINESS_OBJECT";
	/**
	 * MAPPED_BUSINESS_OBJECT data parameter
	 */
	public static final String MAPPED_BUSINESS_OBJECT = "MAPPED_BUSINESS_OBJECT";
	/**
	 * MAPPED_REFERENCE_OBJECT data parameter
	 */
	public static final String MAPPED_REFERENCE_OBJECT = "MAPPED_REFERENCE_OBJECT";
	/**
	 * NAVIGATION_RELATIONSHIPS data parameter
	 */
	public static final String NAVIGATION_RELATIONSHIPS = "NAVIGATION_RELATIONSHIPS";
	/**
	 * LOCAL_OBJECT data parameter
	 */
	public static final String LOCAL_OBJECT = "LOCAL_OBJECT";
	/**
	 * PHANTOM_OBJECT data parameter
	 */
	public static final String PHANTOM_OBJECT = "PHANTOM_OBJECT";
	/**
	 * VPLM_CONTROLLED_OBJECT data parameter
	 */
	public static final String VPLM_CONTROLLED_OBJECT = "VPLM_CONTROLLED_OBJECT";
	/**
	 * CLONE_OR_REVISION data parameter
	 */
	public static final String CLONE_OR_REVISION = "CLONE_OR_REVISION";
	/**
	 * MAX_INST_NUM data parameter
	 */
	public static final String MAX_INST_NUM = "MAX_INST_NUM";
	/**
	 * POSITION_ATTRIBUTES data parameter
	 */
	public static final String POSITION_ATTRIBUTES = "POSITION_ATTRIBUTES";
	/**
	 * SOURCE_VPLM data parameter
	 */
	public static final String	SOURCE_VPLM	          = "VPLM";
	/**
	 * SOURCE_ENG data parameter
	 */
	public static final String	SOURCE_ENG	          = "ENG";
	/**
	 * XML data parameter
	 */
	public static final String	XML	                  = "XML";
	/**
	 * NAV_REL data parameter
	 */
	public static final String	NAV_REL	              = "NAV_REL";
    /**
	 * MODEL_IDS_TO_ATTACH_MAP data parameter
	 */
	public static final String	MODEL_IDS_TO_ATTACH_MAP	              = "MODEL_IDS_TO_ATTACH_MAP";
    /**
	 * MODEL_IDS_TO_DETACH_MAP data parameter
	 */
	public static final String	MODEL_IDS_TO_DETACH_MAP	              = "MODEL_IDS_TO_DETACH_MAP";
    /**
	 * EFFECTIVITY_TO_UPDATE_MAP data parameter
	 */
	public static final String	EFFECTIVITY_TO_UPDATE_MAP	          = "EFFECTIVITY_TO_UPDATE_MAP";

    // -- FTR
    private static final String LOGICAL_STRUCTURES = "LOGICAL STRUCTURES"; //$NON-NLS-1$
    private static final String PRODUCTS = "Products"; //$NON-NLS-1$
    private static final String PUEECO = "PUE ECO"; //$NON-NLS-1$
    private static final String CHANGEACTION = "Change Action"; //$NON-NLS-1$
    private static final String CHANGEORDER = "Change Order"; //$NON-NLS-1$
    // -- Libraries and classifications on the ENOVIA side
    private static final String LIBRARIES = "Libraries"; //$NON-NLS-1$
    private static final String CLASSIFICATION = "Classification"; //$NON-NLS-1$

    /**
	 * REFERENCED_MODEL_IDS data parameter
	 */
	public static final String	REFERENCED_MODEL_IDS	          = "REFERENCED_MODEL_IDS";

	/**
     * Tells if an object is a part and is configured, as reported by the ECC sync abstraction.
     * 
     * @param context Matrix Context object
     * @param bo {@link BusinessObject} to be verified
     * @return isPartConfigured
     * @throws MatrixException
     */
    @SuppressWarnings("static-method")
	public static boolean isPartConfigured(Context context, BusinessObject bo) throws MatrixException {
        // The same label is traced on entry and on exit, so a trace shows both ends of the call.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizerObject.isPartConfigured");
        boolean isPartConfigured = false;
        // The ECC abstraction is consulted only for part types; every other type is reported as
        // not configured without asking it.
        if (MatrixUtil.isPartType(context, bo)) {
	       	// The factory may return null. When no ECC abstraction is available, the part is
	       	// reported as not configured instead of failing.
	       	IVPLMSyncECCModelerAbstraction lEccModelerAbs = ECCSyncAbstractionFactory.getECCSyncAbstraction();
	       	if (null != lEccModelerAbs)
	       		isPartConfigured = lEccModelerAbs.isPartConfigured(context, new DomainObject(bo));
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizerObject.isPartConfigured");
        return isPartConfigured;
    }
    /**
     * Tells if an object has a configuration context, read from its "has config context" attribute.
     * 
     * @param context Matrix Context object
     * @param bo {@link BusinessObject} to be verified
     * @return hasConfigurationContext
     * @throws MatrixException
     */
    @SuppressWarnings("static-method")
	public static boolean hasConfigurationContext(Context context, BusinessObject bo) throws MatrixException {
        // The same label is traced on entry and on exit, so a trace shows both ends of the call.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizerObject.hasConfigurationContext");
        boolean hasConfigurationContext = false;
        // A missing attribute gives null, and the object is then treated as having no
        // configuration context.
        Attribute lWksHasConfigContext = bo.getAttributeValues(context, IRPCNaming.ATTRIB_PLMREF_V_HASCONFIGCONTEXT,  true);
        if (null != lWksHasConfigContext) {
        	// Boolean.parseBoolean ignores case, so "TRUE" and "true" both give true. Any other
        	// value, including an empty or null value, gives false.
        	hasConfigurationContext = Boolean.parseBoolean(lWksHasConfigContext.getValue());
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizerObject.hasConfigurationContext");
        return hasConfigurationContext;
    }

	/**
	 * This method shall return true when the object "engObject" is VPLM controlled and its
	 * navigation relationship is not VPM visible.
	 * 
	 * @param context
	 *            The Matrix context.
	 * @param engObject
	 *            The Matrix business object (can be an occurrence).
	 * @param topEngRelId
	 *            The Matrix relationship by which "engObject" is connected to its parent in the relation tree.
	 * @return true if a local object 
	 * @throws MatrixException
	 */
	protected static boolean isLocalObjectInENG(Context context, BusinessObject engObject, Relationship topEngRelId)
	        throws MatrixException {
		// Returns false only when both arguments are null. If only one is null, both checks below
		// still run with it.
		if (null == engObject && null == topEngRelId)
			return false;

		// The navigation relationship visibility is checked only when the object is VPLM
		// controlled, because && short-circuits.
		return (MappingUtil.isVPLMControlled(context, engObject) && !MatrixUtil.isMatrixNavigationRelVPMVisible(context, topEngRelId));
	}
    
	/**
	 * This method shall return true when the object "engObject" is not VPM visible.
	 * 
	 * @param context
	 *            The Matrix context.
	 * @param engObject
	 *            The Matrix business object (can be an occurrence).
	 * @return true if not PLM Visible
	 * @throws matrix.util.MatrixException
	 */
	public static boolean isPhantomInENG(Context context, BusinessObject engObject)
			throws MatrixException {
		// Phantom is the exact inverse of VPM visibility. The relationship plays no part here,
		// unlike in the local object test.
		return (!MatrixUtil.isMatrixBOVPMVisible(context, engObject));
	}

	/**
	 * This method shall return true when the object "vplmObject" is not VPLM controlled while its
	 * relationship is VPM controlled.
	 * 
	 * @param context
	 *            The Matrix context.
	 * @param paramObj
	 *            The parameter object.
	 * @param vplmObject
	 *            The VPLM business object (occurrence).
	 * @param topEngRelId
	 *            The Matrix relationship by which "vplmObject" is connected to its parent in the relation tree.
	 * @return True if a local object, false otherwise.
	 * @throws matrix.util.MatrixException
	 */
	protected static boolean isLocalObjectInVPLM(Context context, VPLMIntegParamObject paramObj, BusinessObject vplmObject, Relationship topEngRelId)
			throws MatrixException {
		// Returns false when both arguments are null. A null relationship also gives false below.
		if (null == vplmObject && null == topEngRelId)
			return false;
		// The relationship is passed to the mapping lookup by its string form. Its control status
		// is read only when the object itself is not VPLM controlled.
		return (!MappingUtil.isVPLMControlled(context, vplmObject) && null != topEngRelId && MappingUtil.isRelVPMControlled(context, paramObj, topEngRelId.toString()));

	}
    
	/**
	 * This method shall return true when the object "vplmObject" is not BOM Visible.
	 * 
	 * @param context
	 *            The Matrix context.
	 * @param vplmObject
	 *            The vplmObject (can be an occurrence).
	 * @return true if the object is phantom, false otherwise
	 * @throws matrix.util.MatrixException
	 */
	public static boolean isPhantomInVPLM(Context context, BusinessObject vplmObject)
			throws MatrixException {
		// Phantom is the exact inverse of BOM visibility for a VPLM object.
		return (!VPMUtil.isVPLMBOVisibleInBOM(context, vplmObject));
	}

    /**
     * This method returns false if the given type is a VPLM relationship type mapped to more than one relation attribute mapping,
     *  true otherwise.
     * @param context the ENOVIA context
     * @param paramObj parameter object
     * @param objectType the type of the controlling business object
     * @return <b>true</b> unless the type is a VPLM relationship type with several relation attribute mappings
     */
    public static boolean isManyToOneSync(Context context, VPLMIntegParamObject paramObj, String objectType) {
    	// Defaults to true, so any type that is not a VPLM relationship type counts as
    	// many-to-one.
    	boolean isManyToOneSync = true ;
		// The mapping lookup runs only for VPLM relationship types. Two or more mappings give
		// false; zero or one mapping gives true.
		if (IRPCNaming.isRelVPLMType(context, objectType)
				&& 1 < paramObj.getRelationAttributeMapping(context, objectType, false).size())
			isManyToOneSync = false;
    	return isManyToOneSync ;
    }

	/**
	 * Same test as {@link #isLocalObjectInENG(Context, BusinessObject, Relationship)} on the
	 * host objects behind the given object and connection.
	 */
	protected static boolean isLocalObjectInENG(Context context, VPLMBusObject engObject, VPLMBusConnection topEngRel)
	        throws VPLMIntegException {
		try {
			return isLocalObjectInENG(context, (null == engObject) ? null : engObject.getHandlerForADK(),
					(null == topEngRel) ? null : new Relationship(topEngRel.getIdForADK()));
		} catch (MatrixException e) {
			throw (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
		}
	}

	/**
	 * Same test as {@link #isLocalObjectInVPLM(Context, VPLMIntegParamObject, BusinessObject, Relationship)}
	 * on the host objects behind the given object and connection.
	 */
	protected static boolean isLocalObjectInVPLM(Context context, VPLMIntegParamObject paramObj, VPLMBusObject vplmObject, VPLMBusConnection topEngRel)
			throws VPLMIntegException {
		try {
			return isLocalObjectInVPLM(context, paramObj, (null == vplmObject) ? null : vplmObject.getHandlerForADK(),
					(null == topEngRel) ? null : new Relationship(topEngRel.getIdForADK()));
		} catch (MatrixException e) {
			throw (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
		}
	}

    /**
     * ECC, PRODUCTION, DEFAULT_VPM and DEFAULT_WEB have no applicable types, so the table lookup
     * never matches them. They are only reached through the ENG refinement or the application-type
     * fallback. LIBRARY holds the ENOVIA libraries and classifications, CATALOG the VPM classes
     * and keywords.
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
        LIBRARY(LIBRARIES, CLASSIFICATION),
        CATALOG(IRPCNaming.TYPE_ENOCLG_CLASS_REF, IRPCNaming.TYPE_ENOCLG_KEYWORD_REF),
        DEFAULT_VPM,
        DEFAULT_WEB;

        private String                          m_applicationType = null;
        private final Set<String>               m_types           = new HashSet<>();
        /**
         * This cache is keyed by basic type name and is shared by every call. It holds only table
         * matches, never the per-object ECC or PRODUCTION refinement.
         */
        private static final Map<String, StructureTypes> m_structureTypeCache = Collections.synchronizedMap(new HashMap<String, StructureTypes>());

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

        public static StructureTypes getStructureType(Context i_ctx, VPLMIntegParamObject th_paramObj,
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
            v_sApplicationType = MDCollabSynchronizerObject.getApplicationTypeForObject(
                    MDCollabParamObject.getInstance(i_ctx, th_paramObj.getType(), th_paramObj.getName()), i_object);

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
