package com.lanvebex.vplmintegration;

import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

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
		// Returns false only when both arguments are null. If only one is null, the checks below
		// still run with it.
		if (null == vplmObject && null == topEngRelId)
			return false;
		// The relationship is passed to the mapping lookup by its string form. Its control status
		// is read only when the object itself is not VPLM controlled.
		return (!MappingUtil.isVPLMControlled(context, vplmObject) && MappingUtil.isRelVPMControlled(context, paramObj, topEngRelId.toString()));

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
}
