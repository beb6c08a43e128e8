package com.calnera.vplmintegration.util;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.CacheUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.mapinfo.MDCollabBOAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.MDCollabRelAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMap;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapECCVPM;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapJPO;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncParamObject;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MDCollabParamObject implements IVPLMSyncParamObject, Serializable 
{   
	  private static final String PARAM_OBJECT_REV_MAP_KEY = "vplminteg_paramobject_revisionmap";
	  
	  public static final String PARAM_OBJ_REV_VPM = "VPM";
	  public static final String PARAM_OBJ_REV_Team = "Team";
	  public static final String PARAM_OBJ_REV_NewTypingVPM = "NewTypingVPM";
	  public static final String PARAM_OBJ_REV_NewTypingTeam = "NewTypingTeam";
	
	 /**
	 * M1 to VPLM and CAD Driven
	 */
	public static final boolean MX_TO_VPLM_DIRECTION = true;
	
	/**
	 * VPLM to M1 
	 */	 
	public static final boolean VPLM_TO_MX_DIRECTION = false;	
	
	///////////////////////////////////////////////////////////////////////////
	// CONSTANT ATTRIBUTES FOR PARAMETER OBJECT
	///////////////////////////////////////////////////////////////////////////
	private final VPLMBusObject paramBusObj;
	private final Map<String, String> attrMap;
	private static Map<String, String> map_odtMapping = new HashMap<String, String>();
	
	
  	///////////////////////////////////////////////////////////////////////////
	// TYPE ATTR_OBJECT_ATTR_MAPPING MAPPING FROM M1 to VPLM
	///////////////////////////////////////////////////////////////////////////
	private final Map<String,List<MdCollabAttributeMapInfo>> typeAttrMapM1toVPLM;
	
	///////////////////////////////////////////////////////////////////////////
	// TYPE ATTR_OBJECT_ATTR_MAPPING MAPPING FROM VPLM to M1
	///////////////////////////////////////////////////////////////////////////
	private final Map<String,List<MdCollabAttributeMapInfo>> typeAttrMapVPLMtoM1;
	
	/**
	 * RESULT PRODUCT ATTRIBUTE MAPPING FROM M1 to VPLM
	 */	 
	private final Map<String,List<MdCollabAttributeMapInfo>> typeMapExtM1toVPMResProdAttr;
	
	/**
	 * TYPE EXTENSION ATTR_OBJECT_ATTR_MAPPING MAPPING FROM M1 to VPLM
	 */
	private final Map<String,List<MdCollabAttributeMapInfo>> typeExtAttrMapM1toVPLM;
	
	/**
	 * TYPE EXTENSION ATTR_OBJECT_ATTR_MAPPING MAPPING FROM VPLM to M1
	 */
	private final Map<String,List<MdCollabAttributeMapInfo>> typeExtAttrMapVPLMtoM1;
	
	/**
	 * TYPE EXTENSION MAPPING FROM M1 to VPLM
	 */	 
	private final Map<String,List<String>> typeMapExtM1toVPM;
	
	/**
	 * TYPE EXTENSION MAPPING FROM VPLM to M1
	 */
	private final Map<String, List<String>> typeMapExtVPMtoM1;
	
	/**
	 * **EXTENSION MAPPING FROM M1 to VPLM FOR RESULT PRODUCT	 * 
	 */
	private final Map<String,String> typeMapExtM1toVPMResProd;	  
  
	
	///////////////////////////////////////////////////////////////////////////
	// RELATIONSHIP ATTRIBUTE MAPPING FROM M1 to VPLM
	///////////////////////////////////////////////////////////////////////////
	private final Map<String,List<MdCollabAttributeMapInfo>> relAttrMapM1toVPLM;
	
	///////////////////////////////////////////////////////////////////////////
	// RELATIONSHIP ATTRIBUTE MAPPING FROM VPLM to M1
	///////////////////////////////////////////////////////////////////////////
	private final Map<String,List<MdCollabAttributeMapInfo>> relAttrMapVPLMtoM1;
	
	/**
	 * TYPE MAPPING FROM M1 to VPLM
	 */
	private final Map<String,Map<String,List<VPLMIntegTypeMapInfo>>> typeMap;
	
	/**
	 * TYPE MAPPING FROM VPLM to M1
	 */	
	private final Map<String,Map<String,List<VPLMIntegTypeMapInfo>>> typeMapVPLMtoM1;
	
	/**
	 * RELATIONSHIP MAPPING FROM M1 to VPL,
	 */	 
	private final Map<String,String> relMap;
	
	/**
	 * RELATIONSHIP MAPPING FROM VPLM to M1
	 */	 
	private final Map<String,String> relMapVPLMtoM1;
	
	
	/**
	 * Navigation Relationship
	 */
	private final Map<String,String> typeNavRelMap;
	
	/**
	 * List of type not to transfer the owner
	 */	 
	private static final Set<String> typesNotTransferControl = new HashSet<String>();
	private static final Set<String> instancesNotTransferControl = new HashSet<String>();
	
	/**
	 * //Auto name Series for MxAttributeAPPINGS
	 */	
	private final Map<String, String> typeVPMtoBOMAutoNameSeries;
	
	/**
	 * //attributes to be synchronized after attachment
	 */
	private static final Map<String,List<Map<String,String>>> attrMapPostAttachVPMtoBOM = new HashMap<String,List<Map<String,String>>>();
	private static final Map<String,List<Map<String,String>>> attrMapPostAttachBOMtoVPM = new HashMap<String,List<Map<String,String>>>();
	
	/**
	 * //Types not synchronized mapping
	 */
	private final Map<String, String> typeMapNotSynchronized;
	
	/**
	 * //Authorize collaboration attribute mapping
	 */
	private final Map<String, String> authorizeCollaboration = new HashMap<String, String>();
	
	/**
	 * //Enable collaboration attribute mapping
	 */
	private final Map<String, String> enableCollaboration = new HashMap<String, String>();
	
	public static final String DEFAULT = "DEFAULT";
	public static final String CONFIGURED = "CONFIGURED";
	
	public static final String ATTR_NEW_PART_POLICY = 
		"VPLMInteg-TypeDefaultPolicy";
	
	public static final String ATTR_NEW_PART_REVISION = 
		"VPLMInteg-TypeDefaultRevision";
	
	public static final String ATTR_NEW_PART_VAULT = 
		"VPLMInteg-TypeDefaultVault";	
	
	/**
	 * Mapping attribute for class.
	 */
	public static final String ATTR_CLASS_MAPPING = 
		"VPLMInteg-TypeClassMapping";
	
	//////////////////////////////////////////////////////////////////////////////////
	//PARAMETER OBJECT ATTRIBUTES AND CONSTANTS
	//////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Mapping attribute for Object/Attributes.
	 * MAPPING FROM M1 to VPL
	 */
	private static final String ATTR_OBJECT_ATTR_MAPPING =      "VPLMInteg-TypeAttrMapping";
	private static final String ATTR_REL_ATTR_MAPPING    =      "VPLMInteg-RelationAttrMapping";
	
	/**
	 * Mapping attribute for Types
	 */
	private static final String ATTR_TYPE_MAPPING = 
		"VPLMInteg-TypeMapping";
	private static final String ATTR_REL_MAPPING    =  "VPLMInteg-RelationMapping";
	
	
	private static final String ATTR_TYPE_REL_EXPAND_MAPPING =   "VPLMInteg-TypeRelationToExpand";
	
	
	
	/**
	 * Mapping attribute for Object/Attributes.
	 * MAPPING FROM VPL to M1
	 */
	private static final String ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING 
	   = "VPLMInteg-VPMToMxTypeAttrMapping";
	private static final String ATTR_VPM_TO_MX_REL_ATTR_MAPPING  
	   = "VPLMInteg-VPMToMxRelationAttrMapping";
	
	/**
	 * Mapping attribute for Types
	 * MAPPING FROM VPL to M1
	 */
	private static final String ATTR_VPM_TO_MX_TYPE_MAPPING = 
		"VPLMInteg-VPMToMxTypeMapping";
	private static final String ATTR_VPM_TO_MX_REL_MAPPING =  
		"VPLMInteg-VPMToMxRelationMapping";
	
	
	/**
	 * Mapping attribute for Support Extension Types
	 * MAPPING FROM VPLM to M1
	 */
	public static final String ATTR_VPM_TO_MX_EXTENSION_TYPE_MAPPING = 
		"VPLMInteg-VPMtoMxExtensionTypeMapping";

		/**
		 * Mapping attribute for Support Extension Types
		 * MAPPING FROM M1 to VPLM
		 */
		public static final String ATTR_MX_TO_VPM_EXTENSION_TYPE_MAPPING = 
			"VPLMInteg-MxToVPMExtensionTypeMapping";
		
	/**
	 * Mapping attribute for Extension Object/Attributes.
	 * MAPPING FROM M1 to VPL
	 */
	public static final String ATTR_MX_TO_VPM_EXT_ATTR_MAPPING 
	   = "VPLMInteg-MxtoVPMItfAttrMapping";
	
	/**
	 * Mapping attribute for Extension Object/Attributes.
	 * MAPPING FROM VPLM to M1
	 */
	public static final String ATTR_VPM_TO_MX_EXT_ATTR_MAPPING 
	   = "VPLMInteg-VPMtoMxItfAttrMapping";
	
	/**
	 * MX Type to VPLM result product Type
	 */
	private static final String ATTR_MX_TO_VPLM_RES_PROD_TYPE_MAPPING =      "VPLMInteg-ResultProductTypeMapping";

	/**
	 * MX Type to VPLM result product Attribute
	 */
	private static final String ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING =      "VPLMInteg-ResultProductTypeAttrMapping";
	
	public static final String ATTR_VPM_TO_MX_AUTONAME_MAPPING = 
		"VPLMInteg-TypeDefaultAutoNameSeries";
	
	public static final String ATTR_POST_ATTACHMENT_MAPPING = 
		"VPLMInteg-AttrMatchForPostAttachment";

	public static final String ATTR_TYPE_NOT_SYNCHRONIZED = 
		"VPLMInteg-TypesNotSynchronized";
	
	public static final String ATTR_AUTHORIZE_COLLABORATION = 
		"VPLMInteg-AuthorizeCollaboration";
	
	public static final String ATTR_ENABLE_COLLABORATION = 
		"VPLMInteg-EnableCollaboration";
	
	//////////////////////////////////////////////////////////////////////////////////


	/**
	 * VPLMIntegParamObject constructor
	 * 
	 * @param context
	 *            The clients context.
	 * @param sType
	 *            The synchro parameter object type
	 * @param sName
	 *            The synchro parameter object type name
	 * @param sRevision
	 *            The synchro parameter object type revision
	 * @throws VPLMIntegException
	 */
	public MDCollabParamObject(
		final Context context, 
		final String sType,
		final String sName, 
		final String sRevision)
		throws VPLMIntegException {
		
		super();
		
		VPLMIntegTraceUtil
		.trace(context, "VPLMIntegParamObject.VPLMIntegParamObject");
		
		// Get the Parameter Object
		
		try {
			paramBusObj = new VPLMBusObject(
				context, sType,sName, 
				sRevision,	null);
		} catch (VPLMIntegException e) {
			// A missing parameter object is reported with its type, name and revision rather than
			// the raw lookup error.
			String sMess = VPLMIntegrationReporter
			.getMessage(
				context, "emxVPLMSynchroStringResource",
				"emxVPLMSynchro.Synch.Failed.CollaborateMappingObjectNotExist",
				new Object[]{sType, sName, sRevision});
			throw new VPLMIntegException(sMess, e);

		}
		
		attrMap = paramBusObj.getAttributesValue(null);	
		// Overrides from updateParamObjectMappingFromODT replace the stored attribute values. This
		// must run before any read*Mapping call below, or the overrides would not be parsed.
		if(!map_odtMapping.isEmpty())
			attrMap.putAll( map_odtMapping);

		if( VPLMIntegTraceUtil.isOldTracingActive(context) )
		{
			Iterator<Map.Entry<String, String>> it = attrMap.entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry<String, String> entry = it.next();
				VPLMIntegTraceUtil.trace(context, entry.getKey()+"="+entry.getValue());
			}
		}
		// Read type mappings
		//
		typeMap         = readTypeMapping(context,ATTR_TYPE_MAPPING);
		typeMapVPLMtoM1 = readTypeMapping(context,ATTR_VPM_TO_MX_TYPE_MAPPING); 
				
		
	    // READ M1 to VPL Extension Type Mapping
		//
		typeMapExtVPMtoM1 = readExtTypeMapping(ATTR_VPM_TO_MX_EXTENSION_TYPE_MAPPING);
		typeMapExtM1toVPM = readExtTypeMapping(ATTR_MX_TO_VPM_EXTENSION_TYPE_MAPPING);
		
	   //Read attribute mappings
		//
		typeAttrMapM1toVPLM 	= readAttributeMapping(context,ATTR_OBJECT_ATTR_MAPPING);		
		typeAttrMapVPLMtoM1 	= readAttributeMapping(context,ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING);
		
	   //Read attribute and type extension mappings
		//
		typeExtAttrMapM1toVPLM 	= readAttributeMapping(context,ATTR_MX_TO_VPM_EXT_ATTR_MAPPING);		
		typeExtAttrMapVPLMtoM1  = readAttributeMapping(context,ATTR_VPM_TO_MX_EXT_ATTR_MAPPING);
		
	   //Read result prod mappings
		//
		typeMapExtM1toVPMResProd = readMapping(ATTR_MX_TO_VPLM_RES_PROD_TYPE_MAPPING);		
		//Read Other mappings
		//
		typeNavRelMap = readMapping(ATTR_TYPE_REL_EXPAND_MAPPING);
		relMap   	              = readMapping(ATTR_REL_MAPPING);
		relMapVPLMtoM1            = readMapping(ATTR_VPM_TO_MX_REL_MAPPING);
	
		//Read Result product type mapping attributes		
		typeMapExtM1toVPMResProdAttr = readAttributeMapping(context,ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING);
	    //Read REl  attribute mappings 
		
	    relAttrMapM1toVPLM 	= readAttributeMapping(context,ATTR_REL_ATTR_MAPPING);		
		relAttrMapVPLMtoM1 	= readAttributeMapping(context,ATTR_VPM_TO_MX_REL_ATTR_MAPPING);
		
		// The sets are static, so every construction adds the same entries again; being sets, they
		// keep one copy.
		typesNotTransferControl.add("ENOCLG_KEYWORD/ENOCLG_KeywordReference");
		instancesNotTransferControl.add("ENOCLG_KEYWORD/ENOCLG_KeywordInstance");		
		//for Get the auto naming series 
		typeVPMtoBOMAutoNameSeries = readMapping(ATTR_VPM_TO_MX_AUTONAME_MAPPING);		
		//for Attributes to handle in Post attachment
		readPostAttachAttributeMapping(context, ATTR_POST_ATTACHMENT_MAPPING);
		
		typeMapNotSynchronized = readMapping(ATTR_TYPE_NOT_SYNCHRONIZED);
		
		// Stored under the attribute name so isAuthorizeCollaboration can read it back; a null
		// value is kept as null.
		authorizeCollaboration.put(ATTR_AUTHORIZE_COLLABORATION, getAttributeValueFromParamObject(ATTR_AUTHORIZE_COLLABORATION));
		
		enableCollaboration.put(ATTR_ENABLE_COLLABORATION, getAttributeValueFromParamObject(ATTR_ENABLE_COLLABORATION));
		VPLMIntegTraceUtil
		.trace(context, "VPLMIntegParamObject.VPLMIntegParamObject");
	}
	
	@Override
	public String toString() {
		return paramBusObj.toString();
	}

	/* (non-javadoc)
	 * Get the parameter object
	 * @param context the database context
	 * @param type the parameter object type
	 * @param name The parameter object name
	 * @return	the parameter object
	 * @throws VPLMIntegException	on error
	 */
	public static MDCollabParamObject
	getInstance(
		    Context context,
		    String  type,
		    String  name)
	        throws VPLMIntegException
	{   
		String solName =getSolutionName(context);
		
		MDCollabParamObject paramObj = 
			getCachedParamObject(context,solName);
		String strFlag = "";
		try {
			strFlag = (String) CacheUtil.getCacheObject( context, "vplminteg_paramobject_isLoaded");
			if(strFlag == null) strFlag = "";
		} catch (FrameworkException e) {
			strFlag = "";
		}                        
		// The load flag is a single global key, not per solution. If it disappears from the cache,
		// every solution is rebuilt on its next request, even when an object is still cached.
		if (null == paramObj || strFlag.isEmpty()) 
		{           
	    	paramObj = new MDCollabParamObject(context,type, name,solName);	    	
	        setCachedParamObject(context, solName, paramObj);	   
	        try {
				CacheUtil.setCacheObject(context, "vplminteg_paramobject_isLoaded", "true");
			} catch (FrameworkException e) {
				VPLMIntegTraceUtil.trace(context,  "VPLMIntegParamObject getInstance: ERROR on setting cache object vplminteg_paramobject_isLoaded"+e.getMessage());
			} 
		}
		return paramObj;	
	}
	
    public Map<String, String> getRelMap() {
		return relMap;
	}


    public Map<String, String> getRelMapVPLMtoM1() {
		return relMapVPLMtoM1;
	}
    public Map<String, Map<String, List<VPLMIntegTypeMapInfo>>> getM1toVPLMTypeMap() {
		return typeMap;
	}

    public Map<String, Map<String, List<VPLMIntegTypeMapInfo>>> getVPLMtoM1TypeMap() {
		return typeMapVPLMtoM1;
	}

	
			/**
			 * Compute the solution name
			 * @param context the database context
			 * @return the soluation name
			 * @throws VPLMIntegException on error
			 */
			@SuppressWarnings("nls")
			public static String getSolutionName(Context context) throws VPLMIntegException {
				String solName = PARAM_OBJ_REV_VPM;
				try {
					VPLMIntegTraceUtil
					.traceMethodCall(context, "VPLMIntegParamObject.getSolutionName",
							"MqlUtil.mqlCommand", "print context select $1 dump",
							true, "role.project.property[SOLUTION].value");
					solName = MqlUtil.mqlCommand(context, "print context select $1 dump", true, new String[] {"role.project.property[SOLUTION].value"});
					VPLMIntegTraceUtil
					.traceMethodReturn(context, "VPLMIntegParamObject.getSolutionName",
							"MqlUtil.mqlCommand", solName);

				} catch (FrameworkException e) {
					throw new VPLMIntegException(e);
				}	
				
				// Solution resolution: a blank value becomes VPM. With new typing active, VPM
				// becomes NewTypingVPM and Team becomes NewTypingTeam. Any other value falls back
				// to NewTypingTeam when new typing is active, else VPM. For example, "Team" with
				// new typing gives "NewTypingTeam".
				if ( solName.trim().isEmpty() ) {
					solName = PARAM_OBJ_REV_VPM;
				}

				// Solution mapping mechanisym 
				boolean bNewTyping = isNewTypingActive(context);
				
				if ( PARAM_OBJ_REV_VPM.equals(solName) && bNewTyping) {
					solName = PARAM_OBJ_REV_NewTypingVPM;
				}
				if ( solName.equals(PARAM_OBJ_REV_Team) && bNewTyping) {
					solName = PARAM_OBJ_REV_NewTypingTeam;
				}			
				if ( !solName.equals(PARAM_OBJ_REV_VPM) && 
					 !solName.equals(PARAM_OBJ_REV_Team)			    &&
					 !solName.equals(PARAM_OBJ_REV_NewTypingVPM) &&
					 !solName.equals(PARAM_OBJ_REV_NewTypingTeam) ) {
					solName = bNewTyping ? PARAM_OBJ_REV_NewTypingTeam : PARAM_OBJ_REV_VPM;
				} 
				VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject solName: " + solName);
				return solName.trim();
			}

			public static boolean isNewTypingActive(Context context) throws VPLMIntegException {
				//mapping the correct solution object
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegParamObject.isNewTypingActive",
						"IPLMDictionaryPublicFactory.getDictionary");
				IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();

				IPLMDictionaryPublicItf dictionaryItf = factory.getDictionary();
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegParamObject.isNewTypingActive",
						"IPLMDictionaryPublicFactory.getDictionary", dictionaryItf);

				// A MatrixException from the dictionary is printed and rethrown as a VPLMIntegException.
				boolean bNewTyping = false;
				try{				 
				bNewTyping = dictionaryItf.isNewTypingActivated(context).booleanValue();				
				}catch(MatrixException e) {
					e.printStackTrace();
					throw new VPLMIntegException(e);
				}
				return bNewTyping;
			}
			/**
			 * Delegate method to retreive the attribute value from parameter obj
			 * @param attr string
			 * @return
			 */
			private String getAttributeValueFromParamObject(String attr) {
				return attrMap.get(attr);
			}

			/**
			 * Retrieve attribute mapping
			 * @param context the database context
			 * @param attrName the parameter object attribute holding the mapping
			 * @return the attribute mapping
			 * @throws VPLMIntegException on error
			 */
	private Map<String,List<MdCollabAttributeMapInfo>> readAttributeMapping(Context context, String attrName) throws VPLMIntegException {
		VPLMIntegTraceUtil
		.trace(context, "VPLMIntegParamObject.readAttributeMapping");

		Map<String, List<MdCollabAttributeMapInfo>> map = 
			new HashMap<String, List<MdCollabAttributeMapInfo>>();
		
		String mappings = getAttributeValueFromParamObject(attrName);

		if (mappings != null && mappings.length() > 0) {
			StringTokenizer st = new StringTokenizer(mappings, "\n");
			while (st.hasMoreElements()) {
				String mapping = st.nextToken().trim();
				// Accepted lines need a pipe that is not at index 0 and lies after the first ']';
				// other lines are traced and skipped. Lines are trimmed first, so a trailing "\r"
				// is dropped.
				int idxPipe = mapping.lastIndexOf('|');
				int idxBrk = mapping.indexOf(']');

				// Check if is a Attr = value
				if (idxPipe <= 0 || idxPipe <= idxBrk) {
					VPLMIntegTraceUtil
					.trace(
								context,
								"[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "
										+ mapping);
					continue;
				}
				// The key is everything before the first comma, and the rest goes to the factory.
				// For example, "A,x|y" files an entry built from "x|y" under key "A". Repeated
				// keys accumulate in line order.
				int idxComma = mapping.indexOf(',');
				if (idxComma < 0) {
					VPLMIntegTraceUtil
					.trace(
								context,
								"[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "
										+ mapping);
					continue;
				}
				String fromString = mapping.substring(0, idxComma);
				String toString = mapping.substring(idxComma + 1);
				
				VPLMIntegTraceUtil.trace(context,
						new StringBuffer("L to R: fromSring:").append(fromString)
								.append("  toString:").append(toString)
								.toString());
				
				List<MdCollabAttributeMapInfo> list =  map.get(fromString);
				

				MdCollabAttributeMapInfo attrMapInfo = MdCollabAttributeMapInfoFactory
				.getAttributeMapInfoObj(attrName, toString,context);

				if (list == null) {
					list = new ArrayList<MdCollabAttributeMapInfo>();
				}
				list.add(attrMapInfo);				
				map.put(fromString, list);		
			}
		}

		VPLMIntegTraceUtil
		.trace(context, "VPLMIntegParamObject.readAttributeMapping");
		return map;
	}
	
			/**
			 * Compute the type mapping
			 * @param attrName the parameter object attribute holding the mapping
			 * @return the map
			 */
			private Map<String, String> readMapping(String attrName) {
				// Read Mapping
				Map<String, String> map = new HashMap<String, String>();
				String mappings = getAttributeValueFromParamObject(attrName);
				if (mappings != null && ! mappings.isEmpty()){
					StringTokenizer st = new StringTokenizer(mappings, "\n");
					while (st.hasMoreElements()) {
						String mapping = st.nextToken();
						StringTokenizer token = new StringTokenizer(mapping,"|");
						// Only lines with exactly two non-empty pipe-separated parts are used;
						// others are silently ignored. Empty parts do not count, so "|X" is
						// dropped.
						if(token.countTokens() == 2){
							
							int idxPipe = mapping.indexOf('|');						
							String fromString = mapping.substring(0, idxPipe);
							String toString = mapping.substring(idxPipe + 1);
							
							// Every comma-separated name on the left gets the same target. For
							// example, "A,B|X" gives A->X and B->X. A later line for the same name
							// overwrites the earlier one. A left side made only of commas is kept
							// as the key unchanged.
							StringTokenizer fromStrToken = new StringTokenizer(fromString,",");
							if ( fromStrToken.countTokens() > 0 ) {
								while( fromStrToken.hasMoreTokens() ) {
									fromString = fromStrToken.nextToken();
									map.put(fromString, toString);
								}
							}
							else {
								map.put(fromString, toString);
							}					
						}
					}
				}
			
			return map;
			}

			/**
			 * Compute the mapped interface names
			 * @param fromTypes the types to map
			 * @param isMatrixToVplm true for M1 to VPLM, false otherwise
			 * @return the mapped interface names
			 */
		    public Set<String> getMappedInterfacesName(Collection<String> fromTypes, boolean isMatrixToVplm)
			{
		    	Set<String> toTypes	= null;
			
		    	// Never returns null. Null source types and null or empty targets are skipped.
		    	if( fromTypes == null || fromTypes.isEmpty() ) {
		    		toTypes	= new HashSet<String>(0);
		    	}
		    	else {			
		    		toTypes	= new HashSet<String>();
		
		    		for( String fromType : fromTypes ) {
		    			if( null != fromType ) {
		    				List<String> tempTypes = null;
		
		    				if (isMatrixToVplm)
		    					tempTypes = typeMapExtM1toVPM.get(fromType);
		    				else
		    					tempTypes = typeMapExtVPMtoM1.get(fromType);
		
		    				if( tempTypes != null ) {
		    					for( String toType : tempTypes ) {
		    						if( null != toType && ! toType.isEmpty() ) {
		    							toTypes.add(toType);
		    						}
		    					}
		    				}
		    			}
		    		}
		    	}
			
		    	return( toTypes );
			}
			
			/**
			 * Compute the mapping value for M1 type given a string and a mapping attribute
			 * @param fromString the string to analyse
			 * @param mappings the parameter object attribute holding the mapping
			 * @return the mapped string for the from string
			 * @throws VPLMIntegException on error
			 */
			public String getMappedValue(Context context, String fromString, 
					 String mappings)  throws VPLMIntegException {
				
				String toString = null;
				if( fromString != null ) {
					// The mapping attribute is parsed again on every call; nothing is cached here.
					Map<String, String> map = readMapping(mappings);			
					toString = getMappedValueforFromString(context,
							  fromString, map);
				}		
				return (toString);
			}
			
		    public String getMappedValueforFromString(Context context,
		    		String fromString, Map<String, String> map)  throws VPLMIntegException {
		    	// An exact match wins. Otherwise the base type list is scanned in its order and
		    	// the first hit is returned, or null if none matches.
		    	String toString = map.get(fromString);		
				if (toString == null) {					
					List<String> listFromType = 
						MdCollabDictionaryUtilities.getBaseTypesList(context, 
								fromString);					
					
					for (int i = 0; i < listFromType.size(); ++i) {
						toString = map.get(listFromType.get(i));
						if (toString != null) {
							break;
						}
					}
				}
				return toString;
		    }
			/**
			 * Compute the mapping type
			 * @param fromType
			 * @param isMatrixToVplm 
			 * @return the equivalent mapped type
			 * @throws VPLMIntegException if the type is not mapped
			 */
	public String getMappedTypeForBus(Context context, String fromType,
			boolean isMatrixToVplm, VPLMBusObject vplmObj, String portName) throws VPLMIntegException {
		Map<String, String> mapResPolicy = getMappedTypeRelationAndPolicy(context, fromType, isMatrixToVplm, vplmObj, portName);
		String toType =  mapResPolicy.get("TYPE_NAME");
		// A missing TYPE_NAME means no mapping was found, which is an error for business objects.
		if (null == toType) {
			throw 
			new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
									"emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Failed.TypeNotMapped",
									new Object[] {fromType}) );
		}		
		return toType;
	}
	
	public String getMappedTypeForRel(Context context, String fromRelType,
			boolean isMatrixToVplm) throws VPLMIntegException {
		
		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegParamObject.getRelMappingRelation");
		VPLMIntegTraceUtil.trace(context, "[fromRelType]:" + fromRelType);
		String toString = getRelToRelMapToSideString(context, fromRelType, isMatrixToVplm);		
		if (toString != null) {
			StringTokenizer st = new StringTokenizer(toString, ",");
			// A two-part value "From,To" yields To; a single value is returned as is.
			if( st.countTokens() == 2) {
				//Return TO side if two ends defined
				st.nextToken();
				toString = st.nextToken();
			} else {
				toString = st.nextToken();
			}
		}
		
		return toString;
	}
	
	public String getMappingRelationForBus(Context context, String fromType)
	throws VPLMIntegException {

		// Direction is inferred from the type itself; an empty port means DEFAULT.
		boolean isMatrixToVplm = ! IRPCNaming.isVPLMType(context, fromType);			
		List<VPLMIntegTypeMapInfo> listTypePolicyInfo = 
			getTypeMappingData(context, fromType, isMatrixToVplm, "");

		String relationName = "";

		if( ! listTypePolicyInfo.isEmpty()) {
			VPLMIntegTypeMapInfo infoTypePolicy = listTypePolicyInfo.get(0);
			if (infoTypePolicy != null) {
				relationName = infoTypePolicy.getRelationshipName();
			}
		}

		return relationName;
	}
	
	public String getMappingRelationForRel(Context context, String fromRelType,
			boolean isMatrixToVplm) throws VPLMIntegException {
		
		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegParamObject.getRelMappingRelation");
		VPLMIntegTraceUtil.trace(context, "[fromRelType]:" + fromRelType);
		String toString = getRelToRelMapToSideString(context, fromRelType, isMatrixToVplm);
		
		if (toString != null) {
			StringTokenizer st = new StringTokenizer(toString, ",");
			// Only a two-part value "From,To" defines a mapping relation, and From is returned. A
			// single value yields null.
			if( st.countTokens() == 2) {
				//Return From side if two ends defined
				toString = st.nextToken();
				st.nextToken();
			} else {
				VPLMIntegTraceUtil.trace(context, "INFO: No mapping relation defined");
				toString = null;
			}
		}
		VPLMIntegTraceUtil.trace(context,
		"VPLMIntegParamObject.getRelMappingRelation");
		return toString;
	}
	
	private String getRelToRelMapToSideString(Context context, String fromRelType,
			boolean isMatrixToVplm) throws VPLMIntegException {					
		String toString = null;
		// VPLM to M1 tries three lookups in order: the exact name, then keys whose converted name,
		// cut at the first character 47, is a base relation of the input, then each base relation
		// by name. The second lookup takes the first hit in key iteration order. M1 to VPLM uses
		// the exact name only.
		if (!isMatrixToVplm) { // Reverse direction
			toString = relMapVPLMtoM1.get(fromRelType);
			if (toString != null) { // The full rel name can be matched
				return toString;
			}
			List<String> listFromType = 
				MdCollabDictionaryUtilities.getBaseRelTypesList(context, fromRelType);
			
			//The condition below is a sort of short cut for failing to use
			//base type.
			//The base relation types of the considered relation type are compared to
			//the source types of the relation to type mapping defined in the parameter
			//object. The first hit will be kept even if it is not the closest one in inheritance tree.
			Set<String> vplmTypesSet = relMapVPLMtoM1.keySet();
			for (String vplmType : vplmTypesSet) {
				String matrixTypeTmp = MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(context, vplmType);
				String toMatchString = null;
				if (null != matrixTypeTmp && matrixTypeTmp.indexOf('/') > -1) {
					toMatchString = matrixTypeTmp.substring(0,matrixTypeTmp.indexOf('/'));
				}
				if (listFromType.contains(toMatchString)) {
					return relMapVPLMtoM1.get(vplmType);	
				}
			}

			for (int i = 0; i < listFromType.size(); ++i) {
				String curFromType = listFromType.get(i);
				VPLMIntegTraceUtil.trace(context, "curFromType:" + curFromType);
				toString = relMapVPLMtoM1.get(curFromType);
				if (toString != null) { 
					return toString;				
				}
			}
		}
		else {
			if (isMatrixToVplm) {
				toString = relMap.get(fromRelType);
			}	
		}	
		
		return toString;
	}
	
	/**
	 * Return the type policy information corresponding for the From Type of the Collaboration
	 * @param context
	 * @param isMatrixToVplm
	 * @param collObj
	 * @param vpmObjP2
	 * @return
	 * @throws VPLMIntegException
	 */
	public Map<String,String> getMappedTypeRelationAndPolicyInfo(Context context, boolean isMatrixToVplm, VPLMBusObject collObj, 
			VPLMBusObject vpmObjP2, String rootName) throws VPLMIntegException {		
		String vpmObjP2Id = vpmObjP2 == null ? null : vpmObjP2.getIdForADK();
		String vplmId  = collObj.getIdForADK();
		
		Map<String,String> typePolicyInfo ;		
		// The second object is used only when its ADK id is non-null and differs from the
		// collaboration object's; otherwise the collaboration object's own type drives the lookup.
		if ( vpmObjP2Id != null && ! vpmObjP2Id.equals(vplmId) && null != vpmObjP2 ) {
			typePolicyInfo = getMappedTypeRelationAndPolicy(context,  
					vpmObjP2.getBasicTypeName(), isMatrixToVplm, vpmObjP2, rootName);
		} else {
			typePolicyInfo = getMappedTypeRelationAndPolicy(context,  collObj.getBasicTypeName(), isMatrixToVplm, collObj, rootName);
		}
		return typePolicyInfo;
	}	

	
	
	/**
	 * Compute the mapped type, relationship and policy information
	 * @param fromType
	 * @param isMatrixToVplm 
	 * @return the mapped type, relationship and policy information
	 * @throws VPLMIntegException on error
	 */
public Map<String,String> getMappedTypeRelationAndPolicy(Context context, String fromType,
		boolean isMatrixToVplm, VPLMBusObject vplmObj, String portName) throws VPLMIntegException {		
	
	Map<String,String> toAttrInfo =  null;
	if( fromType != null ) {	
		String currentPortName = (null != portName && !portName.isEmpty() ? portName : DEFAULT);
		List<String> listFromType = 
				MdCollabDictionaryUtilities.getBaseTypesList(context, fromType);		
				// The first base type with a mapping for the port wins, and only its first entry
				// is used.
				for (String baseType : listFromType) {
					List<VPLMIntegTypeMapInfo> listTypePolicyInfo = 
							getTypeMappingData(context, baseType, isMatrixToVplm, currentPortName);		
					if( ! listTypePolicyInfo.isEmpty()) {

				  VPLMIntegTypeMapInfo infoTypePolicy = listTypePolicyInfo.get(0);
				  VPLMIntegTraceUtil.trace(context, "fromType:" + fromType);
				  if (infoTypePolicy != null) 
				  {			  
					toAttrInfo = infoTypePolicy.getTypeRelationshipAndPolicyInfo(context, vplmObj);
					// if policy is not defined we should have a default policy
					String defaultPol = toAttrInfo.get("POLICY_NAME");
					// Without a policy, the default comes from the policy attribute keyed by the
					// mapped type. "Pol,Phase" sets both policy and phase; any other token count
					// stores the whole value as the policy.
					if( null == defaultPol || defaultPol.isEmpty() )
					{
						String pol = toAttrInfo.get("TYPE_NAME");
						String tempPolicy = getMappedValue(context, pol,
								ATTR_NEW_PART_POLICY);
						//Deal with the phase information and the default policy
						if (null != tempPolicy && !tempPolicy.isEmpty()) {
							StringTokenizer st = new StringTokenizer(tempPolicy,
							",");
							if (st.countTokens() == 2) {
								toAttrInfo.put("POLICY_NAME",
										st.nextToken());
								toAttrInfo.put("RELEASE_PHASE",
										st.nextToken());
							} else { //Default policy only
								toAttrInfo.put("POLICY_NAME",
										tempPolicy);
							}
						}			 
					}
					
					String releasePhase =
						toAttrInfo.get("RELEASE_PHASE");
				
					// A Production release phase, in any case, also marks the result as change
					// controlled.
					if (releasePhase != null
							&& releasePhase.equalsIgnoreCase("Production")) {
						toAttrInfo.put("Change Controlled", "True");
					}				 
				  break;			  
				  }
			}
		}			
	}

	// When no base type has a mapping for the port, the caller gets an empty map rather than null.
	if( toAttrInfo == null ) {
		toAttrInfo = new Hashtable<String,String>(0);
	}
	
	// Return the info
	return toAttrInfo;
	
	}
	
	//READS AGAINST THE NAVIGATION REL EXPANDS 
	public String getNavigationRelation(Context context, String fromType) throws VPLMIntegException {		
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegParamObject.getNavigationRelation fromType:" + fromType);

		String toType = null;
		if( fromType == null ) {
			return null;
		} 
		
		List<String> listFromType = 
			MdCollabDictionaryUtilities.getBaseTypesList(context, fromType);
		
		// The search starts at fromType's own position in the base list, so entries before it are
		// not considered. The first type with an entry wins.
		for (int i = listFromType.indexOf(fromType); i < listFromType.size(); ++i) {
			String curType = listFromType.get(i);
			VPLMIntegTraceUtil.trace(context, "testing fromType:" + curType);
			toType = typeNavRelMap.get(curType);
			if (toType != null){
			    VPLMIntegTraceUtil.trace(context, "found Nav Rel:" + toType);
			    break;
			 }
					
		}		
		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegParamObject.getNavigationRelation");
		return toType;
	}	
	/**
	 * Return the mapped type policy informations
	 * @param listMap the type mapping for one port
	 * @param listTypeName the type names to look up
	 * @return
	 */
	private static List<VPLMIntegTypeMapInfo> 
		getMapInfoType(Map<String, List<VPLMIntegTypeMapInfo>> listMap, List<String> listTypeName)
    {
		List<VPLMIntegTypeMapInfo> listRes = new ArrayList<VPLMIntegTypeMapInfo>();
    	
		if( listMap == null ) {
			return( listRes );
		}
    
		for( String fromTypeName : listTypeName ) {
    		List<VPLMIntegTypeMapInfo> lst =  listMap.get( fromTypeName );
    		
    		if( lst != null ) {
    			listRes.addAll( lst );    			
    		}
    	}    
    	
		return( listRes );
    }	
	
    private static List<MdCollabAttributeMapInfo> 
	getMapInfoAttr(Map<String,List<MdCollabAttributeMapInfo>> listMap, Collection<String> listTypeName)
    {
    	List<MdCollabAttributeMapInfo> listRes;

    	
    	// Lists are concatenated in the order of the type names; duplicates are kept. A null or
    	// empty name list gives an empty list.
    	if( listTypeName == null || listTypeName.isEmpty() ) {
    		listRes = new ArrayList<MdCollabAttributeMapInfo>(0);
        }
    	else {
        	listRes = new ArrayList<MdCollabAttributeMapInfo>(listTypeName.size());
        	
        	for( String fromTypeName : listTypeName ) {
        		List<MdCollabAttributeMapInfo> lst =  listMap.get( fromTypeName );
        		
        		if( lst != null ) {
        			listRes.addAll( lst );    			
        		}
        	}    
        }
    	
    	return( listRes );
    }	

	/**
	 * Return the mapped attributes
	 * @param listFromType types of our obj
	 * @param isMatrixToVplm 
	 * @return
	 */
	public List<MdCollabAttributeMapInfo> 
	getExtensionTypeAttributeMapping(Collection<String> listFromType, boolean isMatrixToVplm) {
		List<MdCollabAttributeMapInfo> result = null;
		if (isMatrixToVplm)
		{
			result = getMapInfoAttr(typeExtAttrMapM1toVPLM, listFromType);
		}
		else
		{
			result = getMapInfoAttr(typeExtAttrMapVPLMtoM1, listFromType);
		}
		
		return result;

	}

		/**
		 * Return the mapped attributes
		 * @param fromType type of our obj
		 * @param isMatrixToVplm 
		 * @return
		 */
	
		public List<MdCollabAttributeMapInfo> 
			getExtensionTypeAttributeMapping(String fromType, boolean isMatrixToVplm)  {				
			List<MdCollabAttributeMapInfo> infoAttr;
				
	    	if (isMatrixToVplm)
	    	{
	    		// This overload matches the exact type only, with no inheritance. A found list is
	    		// the one held in the mapping, so changing it changes the mapping.
	    		infoAttr = typeExtAttrMapM1toVPLM.get(fromType);
	    	}
	    	else
	    	{
	    		infoAttr = typeExtAttrMapVPLMtoM1.get(fromType);
	    	}
	    	
			if( infoAttr == null ) {
				infoAttr = new ArrayList<MdCollabAttributeMapInfo>(0);
			}
						
			return infoAttr;
			}
	
		/**
	 * Return the mapped attributes
	 * @param fromType type of our obj
	 * @param isMatrixToVplm 
	 * @return
	 * @throws VPLMIntegException 
	 */

	public List<MdCollabAttributeMapInfo> 
		getAttributeMappingForBus(Context context, String fromType,boolean isMatrixToVplm) throws VPLMIntegException {

		List<String>listTempFromType  = 
				MdCollabDictionaryUtilities.getBaseTypesList(context, fromType);
		List<MdCollabAttributeMapInfo> infoAttr ; 
    	if (isMatrixToVplm)
    	{
    		infoAttr = getMapInfoAttr(typeAttrMapM1toVPLM, listTempFromType);
    	}
    	else
    	{
    		infoAttr = getMapInfoAttr(typeAttrMapVPLMtoM1, listTempFromType);
    	}
		return( infoAttr);
	}
	/**
	 * Return the mapped relationship attributes
	 * @param fromRelType type of relationship
	 * @param isMatrixToVplm 
	 * @return
	 * @throws VPLMIntegException 
	 */
    public List<MdCollabAttributeMapInfo> 
	getAttributeMappingForRel(Context context, String fromRelType,boolean isMatrixToVplm) throws VPLMIntegException {
    	VPLMIntegTraceUtil.trace(context,
    	"VPLMIntegParamObject.getRelationAttributeMapping");
    	VPLMIntegTraceUtil.trace(context, "[fromRelType]:" + fromRelType);
    	
    	// The result is never null; it is empty when nothing matched.
    	List<MdCollabAttributeMapInfo> listRes = new ArrayList<MdCollabAttributeMapInfo>(0);
    	
    	List<MdCollabAttributeMapInfo> infoAttr ; 
    	if (isMatrixToVplm)
    	{
    		// M1 to VPLM matches the exact relation name only, with no inheritance.
    		List<String> listFromRelType = getBaseRelList(fromRelType);
    		infoAttr = getMapInfoAttr(relAttrMapM1toVPLM, listFromRelType);    		
    	}
    	else
    	{
    		List<String> listFromRelType = getBaseRelList(fromRelType);
    		infoAttr = getMapInfoAttr(relAttrMapVPLMtoM1, listFromRelType);     
    		if( infoAttr != null && ! infoAttr.isEmpty() ) {
    			return( infoAttr );
    	
    		}    		
    		// Fallbacks for VPLM to M1: keys whose converted name, cut at the first character 47,
    		// is a base relation of the input, then the plain base relations. The first matching
    		// key in iteration order decides.
    		List<String> listFromRelTypeWithoutClassification  = MdCollabDictionaryUtilities.getBaseRelTypesList(context, fromRelType);
			
			//This condition enables the composite naming to be taken into account
			Set<String> vplmRelTypesSet = relAttrMapVPLMtoM1.keySet();
			for (String vplmRelType : vplmRelTypesSet) {
				String matrixTypeTmp = MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(context, vplmRelType);
				String toMatchString = null;
				if (null != matrixTypeTmp && matrixTypeTmp.indexOf('/') > -1) {
					toMatchString = matrixTypeTmp.substring(0,matrixTypeTmp.indexOf('/'));
				}
				if (listFromRelTypeWithoutClassification.contains(toMatchString)) {
					List<String> listFromRelTypeDisplay = getBaseRelList(toMatchString);
					return getMapInfoAttr(relAttrMapVPLMtoM1, listFromRelTypeDisplay);
				}
			}
			if( infoAttr != null && ! infoAttr.isEmpty() ) {
    			return( infoAttr );
    		}
    		infoAttr = getMapInfoAttr(relAttrMapVPLMtoM1,listFromRelTypeWithoutClassification );    		
    	}

		if( (infoAttr != null)
			 && (!infoAttr.isEmpty()) ) {
    		listRes = infoAttr;			
			
		}

    	
		VPLMIntegTraceUtil.trace(context,
		"VPLMIntegParamObject.getRelationAttributeMapping");	
		return( listRes );
	}	
	/**
	 * Return the mapped attribute
	 * @param fromType 
	 * @param toType
	 * @param fromAttributeName
	 * @return
	 * @throws VPLMIntegException 
	 */
   public MdCollabAttributeMapInfo 
       getMappedAttributeInfoForBus(Context context, String fromType,String toType, String fromAttributeName) throws VPLMIntegException {
    	MdCollabAttributeMapInfo result = null;
        List<String> listFromType = 
    		MdCollabDictionaryUtilities.getBaseTypesList(context, fromType);  
        
        List<String> listToType = 
    		MdCollabDictionaryUtilities.getBaseTypesList(context, toType);
        
        boolean isFound = false;
        
    	// Direction follows whether fromType is a VPLM type. A mapping matches when its target
    	// type is among toType's base types and its target attribute equals the given name. The
    	// first match in base-type order is returned, or null.
    	List<MdCollabAttributeMapInfo> listAttrInfo = 
    		IRPCNaming.isVPLMType(context, fromType) ?
    			getMapInfoAttr(typeAttrMapVPLMtoM1, listFromType)
    		:
    			getMapInfoAttr(typeAttrMapM1toVPLM, listFromType);
    		
	int nb = listAttrInfo.size();
    
	
    	
    	for (int i = 0;i < nb ; ++i) 
    	{
   	        MdCollabAttributeMapInfo infoAttr = 
   	            listAttrInfo.get(i);
   	        if (listToType.contains(infoAttr.getToTypeName()) && fromAttributeName.equals(infoAttr.getToAttributeName()))
   		    {
   	           isFound = true;
   			   result = infoAttr; 
   			   break;
   			   
   		    }	       
        }
        
        return 	 isFound ? result  : null;    	    	
    }

	private static List<String> getBaseRelList(String fromRelType) {
		List<String> listFromRelType = new ArrayList<String>();
		
		listFromRelType.add(fromRelType);
		
		return listFromRelType;
	}

	public boolean isMappingRelation(String dataId) {
		
		Iterator<Map<String,List<VPLMIntegTypeMapInfo>>> typeMapIter = typeMap.values().iterator();
		while (typeMapIter.hasNext()) {
			Map<String,List<VPLMIntegTypeMapInfo>> map = typeMapIter.next();
			if ( map != null ) {
				// Only the first entry per type is examined, across all ports. A match is any
				// relationship name containing dataId as a substring.
				for( List<VPLMIntegTypeMapInfo> listTypeMapInfo : map.values() ) {
					if (! listTypeMapInfo.isEmpty()) {
						String interfaceName = 
							listTypeMapInfo.get(0).getRelationshipName();				
						if (interfaceName != null) {
							if (interfaceName.indexOf(dataId) >= 0) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Compute the PLM reference extension name
	 * @param mappingName the mapping name
	 * @return the PLM reference extension name
	 */
	public static String getPLMReferenceExtensionName(String mappingName) {
		String result = null;
		
		// Returns the last '/' segment: "A/B/C" gives "C", and a value without '/' is returned
		// whole. An empty value or one made only of slashes gives null.
		StringTokenizer st = new StringTokenizer(mappingName, "/");
		
		while (st.hasMoreTokens()) {
			result = st.nextToken();
		}
		
		return result;
	}
	/**
	 * Helper class to build the good instance object of attribute information
	 */
	private static class MdCollabAttributeMapInfoFactory
	{
		/**
		 * Create the good instance object
		 * @param mapInfoKey
		 * @param attrInfo
		 * @return the instance object
		 * @throws VPLMIntegException 
		 */
		public static MdCollabAttributeMapInfo
		getAttributeMapInfoObj(String mapInfoKey, String attrInfo,Context context) throws VPLMIntegException
		{
			MdCollabAttributeMapInfo attrMapInfo = null;
			// Keys outside both groups yield null. The constructor passes only keys from these
			// groups.
			if(mapInfoKey.equals(ATTR_OBJECT_ATTR_MAPPING) ||
			   mapInfoKey.equals(ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING) || 
			   mapInfoKey.equals(ATTR_MX_TO_VPM_EXT_ATTR_MAPPING) ||
			   mapInfoKey.equals(ATTR_VPM_TO_MX_EXT_ATTR_MAPPING) ||
				mapInfoKey.equals(ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING) )
			{
				attrMapInfo = new MDCollabBOAttributeMapInfo(attrInfo,context);
			} else if(mapInfoKey.equals(ATTR_REL_ATTR_MAPPING) ||
					  mapInfoKey.equals(ATTR_VPM_TO_MX_REL_ATTR_MAPPING) ) {
				attrMapInfo =  new MDCollabRelAttributeMapInfo(attrInfo,context);
				
			}
			return attrMapInfo;
		}
	}
	/**
	 * Compute the auto name series value for the command type.
	 * @param context
	 * @param fromType
	 * @return
	 * @throws VPLMIntegException
	 */
	public String getAutoNameSeriesValue(Context context, String fromType) throws VPLMIntegException {		
		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getNavigationRelation fromType:" + fromType);

		try {
			String toType = null;
			if (fromType == null) {
				return null;
			}

			List<String> listFromType = MdCollabDictionaryUtilities
			.getBaseTypesList(context, fromType);

			// Same search as getNavigationRelation, applied to the auto-name series mapping: it
			// starts at fromType's position and the first hit wins.
			for (int i = listFromType.indexOf(fromType); i < listFromType.size(); ++i) {
				String curType = listFromType.get(i);
				VPLMIntegTraceUtil.trace(context, "testing fromType:" + curType);
				toType = typeVPMtoBOMAutoNameSeries.get(curType);
				if (toType != null) {
					VPLMIntegTraceUtil.trace(context, "found Nav Rel:" + toType);
					break;
				}

			}
			return toType;
		} finally {
			VPLMIntegTraceUtil.trace(context,
			"VPLMIntegParamObject.getNavigationRelation");
		}
	}

    private Map<String, Map<String,List<VPLMIntegTypeMapInfo>>> readTypeMapping(
        Context context, String mapping) {
    	VPLMIntegTraceUtil
		.trace(context, "VPLMIntegParamObject.readRelationTypeandPolicy");
		Map<String, Map<String,List<VPLMIntegTypeMapInfo>>> typeMap = new HashMap<String, Map<String,List<VPLMIntegTypeMapInfo>>>();		
		String mappings = getAttributeValueFromParamObject(mapping);

		if (mappings != null && mappings.length() > 0) {
			StringTokenizer st = new StringTokenizer(mappings, "\n");
			while (st.hasMoreElements()) {
				String lineData = st.nextToken();		
				String policy = null;
				String phase  = null;
				int idxPipe = lineData.indexOf('|');						
				if (idxPipe < 0) {
					continue;
				}
				String fromString = lineData.substring(0, idxPipe);
				String toString = lineData.substring(idxPipe + 1);
				VPLMIntegTraceUtil.trace(context, new StringBuffer(
						"L to R: fromSring:").append(fromString).append(
								"  toString:").append(toString).toString());
				
				// define mapping based on policy
				VPLMIntegTypeMapInfo 
				newInfoPolicy = null; 
				// The info class is chosen from the whole line: any occurrence of CONFIGURED wins
				// over "[JPO", and anything else gives the plain mapping.
				newInfoPolicy = getTypeMapInfoObj(lineData, toString);
								
				String currentPortName = DEFAULT;
				// An optional second comma token names the port, defaulting to DEFAULT. For
				// example, "A,P|..." files under port P, key A. Tokens beyond the second are
				// ignored.
				StringTokenizer tok  = new StringTokenizer(fromString, ",");
				if (tok.countTokens() > 1 ) {
					fromString = tok.nextToken();
					currentPortName = tok.nextToken();
				} else {
					fromString = tok.nextToken();					
				}
				
				// select data structure for mapping based on port
				Map<String, List<VPLMIntegTypeMapInfo>> mapTypeInfo = typeMap.get (currentPortName); 
				if ( mapTypeInfo == null ) {
					mapTypeInfo  = new HashMap<String, List<VPLMIntegTypeMapInfo>>();					
				}

				List<VPLMIntegTypeMapInfo> listTypePolicy = 
					mapTypeInfo.get(fromString);
				
				if ( listTypePolicy == null ) {
					listTypePolicy  = new ArrayList<VPLMIntegTypeMapInfo>();
				}
				listTypePolicy.add( newInfoPolicy);
				mapTypeInfo.put(fromString,listTypePolicy);
				
				typeMap.put( currentPortName, mapTypeInfo );	
			}
		}
		VPLMIntegTraceUtil
		.trace(context, "VPLMIntegParamObject.readRelationTypeandPolicy");        
        return typeMap;
        
    }

    @SuppressWarnings("nls")
	private List<VPLMIntegTypeMapInfo> getTypeMappingData(
    	  Context context, String typeName, boolean isMatrixToVplm, String portName) throws VPLMIntegException {

    	List<String> listTypeName = 
			MdCollabDictionaryUtilities.getBaseTypesList(context, typeName);

    	// An empty or null port means the DEFAULT section.
    	String currentPortName = (null != portName && ! portName.isEmpty() ? portName : DEFAULT);
    	List<VPLMIntegTypeMapInfo> listTypePolicy;
    	if (!isMatrixToVplm) {
    		listTypePolicy = getMapInfoType(typeMapVPLMtoM1.get(currentPortName), listTypeName);
    	}
    	else {
    		listTypePolicy = getMapInfoType(typeMap.get( currentPortName ), listTypeName);
    	}

    	return( listTypePolicy );
    }

	private static VPLMIntegTypeMapInfo getTypeMapInfoObj(String lineData, String toString) { 
		VPLMIntegTypeMapInfo info = null;						
		if ( lineData.indexOf( CONFIGURED ) != -1 )
			info = new VPLMIntegTypeMapECCVPM( toString );
		else if ( lineData.indexOf( "[JPO" ) != -1 )
			info = new VPLMIntegTypeMapJPO( toString );
		else
			info = new VPLMIntegTypeMap( toString );
		
		return( info );
	}    

	

    /**
     * Preloads a cached object for every revision of the synch parameters object, replacing any
     * existing cache entries for those revisions.
     */
    public static boolean updateParamObjectTable(
    	Context context)
    	throws VPLMIntegException 
    {    	
    	Map<String, String> asRevs = null;
    	try {
    		@SuppressWarnings("unchecked")
    		Map<String, String> putIt = (Map<String, String>)CacheUtil.getCacheMap(context, PARAM_OBJECT_REV_MAP_KEY);
    		asRevs = putIt;
    		if (asRevs == null) {    			
    			CacheUtil.setCacheMap(context, PARAM_OBJECT_REV_MAP_KEY, new HashMap<String, String>());
    		}    			
    	} catch (FrameworkException e1) {
    		VPLMIntegTraceUtil.trace(context,  "VPLMIntegParamObject getInstance: ERROR on setting cache map vplminteg_paramobject_revisionmap "+e1.getMessage());
    		asRevs = new HashMap<String, String>();
    	}

    	Iterator<VPLMBusObject> it = getRevisionsOfSynchParamObject(context).iterator();
    	while (it.hasNext()) { 	    	    		
    		VPLMBusObject obj = it.next();
    		String revision = obj.getSelectableValue("revision");
    		// Each revision of the "vplm" synch parameters object is built and cached under its
    		// revision; blank revisions are skipped. This always returns true; construction
    		// failures propagate as exceptions.
    		if (!revision.isEmpty()){
    			MDCollabParamObject paramObj = new MDCollabParamObject(context, "VPLMInteg-SynchParameters", "vplm", revision);
        		setCachedParamObject(context, revision, paramObj);
    		}
    	}
		return true;
    }
    
    private static Set<VPLMBusObject> getRevisionsOfSynchParamObject(
        	Context context)
        	throws VPLMIntegException {
		return VPLMBusObject.findObjects(context, "VPLMInteg-SynchParameters", null, null, null, null, true);
	}
    
    
    /**
     * Read the attribute mapping to synchronize after attachment
     *
     * @param context Database Match
     * @param sCurrentAttr the attribute where we read mapping
     */    
    
    private void readPostAttachAttributeMapping(Context context, String sCurrentAttr) {
    	
    	VPLMIntegTraceUtil
		.trace(context, "VPLMIntegParamObject.readPostAttachAttributeMapping");		
        // These maps are static and shared by all instances. Each construction wipes and refills
        // them, so the most recently constructed parameter object decides the post-attachment
        // mapping for everyone.
        attrMapPostAttachVPMtoBOM.clear();
        attrMapPostAttachBOMtoVPM.clear();
        String strAtrib = getAttributeValueFromParamObject(sCurrentAttr);
        //
         if (null == strAtrib || strAtrib.length() <= 0) {
        	 VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.readPostAttachAttributeMapping");
        	 return;
         }
         //
         StringTokenizer st = new StringTokenizer(strAtrib, "\n");
         while (st.hasMoreElements()){
             String mapping = st.nextToken();
             // Validation uses the last pipe, which must come after any ']' and not be at index 0.
             // The split below uses the first pipe.
             int idxPipe = mapping.lastIndexOf('|');
             int idxBrk  = mapping.indexOf(']');
             //
             // Check if is a Attr = value
             //
             if (idxPipe <= 0 || idxPipe <= idxBrk) {
            	VPLMIntegTraceUtil.trace(context, "[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "+mapping);
                 continue;
             }
             //
             // Ok, is Attr = value mapping type
             //
             String fromString = null;
             String toString   = null;
             int idxComma = mapping.indexOf('|');
             fromString = mapping.substring(0, idxComma);
             toString   = mapping.substring(idxComma+1);
             //
             StringBuffer ms = new StringBuffer();
             ms.append("L to R: fromSring:");
             ms.append(fromString);
             ms.append("  toString:");
             ms.append(toString);
             VPLMIntegTraceUtil.trace(context, ms.toString());
             //
             int fComma = fromString.indexOf(',');
             int tComma = toString.indexOf(',');
             if (fComma < 0 || tComma < 0) {
            	VPLMIntegTraceUtil.trace(context, "[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "+mapping);
                 continue;
             }
             String fType = fromString.substring(0, fComma);
             String fAttr = fromString.substring(fComma+1);
             String tType = toString.substring(0, tComma);
             String tAttr = toString.substring(tComma+1);
             //
             
             //For VPLM to M1
             //
             List<Map<String,String>> list = attrMapPostAttachVPMtoBOM.get(fType);
             if (null == list) { //seems that's the first time
            	 list = new ArrayList<Map<String,String>>();
             }
             Map<String,String> m = new HashMap<String, String>(1);
             m.put(fAttr, tAttr);
             list.add(m);
             attrMapPostAttachVPMtoBOM.put(fType, list);
  
             //for M1 to VPLM
             list = attrMapPostAttachBOMtoVPM.get(tType);
             if (null == list) { //seems that's the first time
            	 list = new ArrayList<Map<String,String>>();
             }
             m = new HashMap<String, String>(1);
             m.put(tAttr, fAttr);
             list.add(m);
             attrMapPostAttachBOMtoVPM.put(tType, list);
             
         }
         //
         VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.readPostAttachAttributeMapping");
     }  
    
    /**
	 * Find if the auto name series is active
	 * @param context Data base matrix context
	 * @param isMatrixToVplm true for M1 to VPLM, false for VPLM to M1
	 * @return true if the auto name series is active, false otherwise
	 */
	public boolean isAutoNameSeriesActive(Context context, boolean isMatrixToVplm) {		    	
		boolean result = false;
		if (!isMatrixToVplm)
		{
			// VPLM to M1 is active when any auto-name series mapping exists. M1 to VPLM depends on
			// the multi collab space check and is false if that check throws.
			result = (null != typeVPMtoBOMAutoNameSeries && !typeVPMtoBOMAutoNameSeries.isEmpty());
		}
		else
		{
			try {
				if(MDCollabIntegrationUtilities.doCheckMultiCollabSpaceSync(context)){
					result = true;
				}
			} catch (VPLMIntegException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * @return the typeMapNotSynchronized
	 */
	public Map<String, String> getTypeMapNotSynchronized() {
		return typeMapNotSynchronized;
	}


	/**
	 * @return the authorizeCollaboration value from attribute IF not exist, return false
	 */
	public boolean isAuthorizeCollaboration() {
		String val = authorizeCollaboration.get(ATTR_AUTHORIZE_COLLABORATION);
		// A missing or empty value means false. Boolean.parseBoolean is true only for "true" in
		// any case.
		boolean result =  false;
		if (val != null && !val.isEmpty()){
			result = Boolean.parseBoolean(val);
		}
		return result;
	}

	public boolean isEnableCollaboration() {
		String val = enableCollaboration.get(ATTR_ENABLE_COLLABORATION);
		// Unlike authorization, a missing or empty value means enabled; any non-"true" text
		// disables.
		boolean result =  true;
		if (val != null && !val.isEmpty()){
			result = Boolean.parseBoolean(val);
		}
		return result;
	}
	
	/**
	 * @return the true IF type is synchronized
	 */
	public boolean isTypeSynchronized(Context context, String type, String name, String revision) throws VPLMIntegException {	
		VPLMIntegTraceUtil
		.trace(context, ">> VPLMIntegParamObject.isTypeSynchronized");
		Set<String> typeSet = typeMapNotSynchronized.keySet();		
		for (String typeNotSync : typeSet) {
			// A key names a kind of type; its value is a comma list. The object is not
			// synchronized when any entry matches by kind of type, or equals the name or revision
			// ignoring case. For example, key "A" with value "B,x" excludes an A-kind object that
			// is also B-kind or is named x.
			if (MdCollabDictionaryUtilities.isKindOf(context, type, typeNotSync))
			{
				String typeListNotSync = typeMapNotSynchronized.get(typeNotSync);
				String[] typeList = typeListNotSync.split(",");			
				for (String s:typeList)
				{
					if (s != null && ! s.isEmpty()) {
						if (MdCollabDictionaryUtilities.isKindOf(context, type, s) || s.equalsIgnoreCase(name)|| s.equalsIgnoreCase(revision))
						{
							VPLMIntegTraceUtil.trace(context, "isTypeSynchronized returns false");
							return false;
						}
					}
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, "isTypeSynchronized returns true");
		VPLMIntegTraceUtil
		.trace(context, "<< VPLMIntegParamObject.isTypeSynchronized");
		return true;

	}
	
public static void updateParamObjectMappingFromODT( Context context, String strAttributeName, String strValue, String strMode ) 
		throws Exception {
		
	String strUpdatedAttrsValue = "";

	if( strMode.equalsIgnoreCase("APPEND")) {
		MDCollabParamObject paramObj = getInstance(context,"VPLMInteg-SynchParameters","vplm");		
		// The current value comes from the cached instance, which already includes any earlier
		// override. Repeated APPEND calls therefore accumulate.
		String strOldValues = paramObj.getAttributeValueFromParamObject(strAttributeName);    
		// APPEND joins with "\n", the line separator every reader splits on; with no current
		// value the new lines stand alone.
		strUpdatedAttrsValue = (strOldValues == null || strOldValues.isEmpty()) ? strValue : strOldValues + "\n" + strValue;		
	} else if( strMode.equalsIgnoreCase("REPLACE")) {
		strUpdatedAttrsValue = strValue;
	}

	// Overrides live in a static map shared by every parameter object built later in this JVM, for
	// every solution and revision. Removing the revision cache map makes the next getInstance miss
	// and rebuild with the override merged in.
	map_odtMapping.put(strAttributeName, strUpdatedAttrsValue );

	CacheUtil.removeCacheObject(context,PARAM_OBJECT_REV_MAP_KEY);


	return;
}

public static void clearParamObjectMappingFromODT( Context context ) throws Exception {
	map_odtMapping.clear();
	CacheUtil.removeCacheObject(context,PARAM_OBJECT_REV_MAP_KEY);
	return;
}

/**
 * Compute the extension type mapping
 * @param attr the parameter object attribute holding the mapping
 * @return the map
 */
private Map<String, List<String>> readExtTypeMapping(String attr) 
{
	// Read Mapping
	
	Map<String, List<String>> map = new HashMap<String, List<String>>();
	String mappings = getAttributeValueFromParamObject(attr);
	if (mappings != null && ! mappings.isEmpty()){
		StringTokenizer st = new StringTokenizer(mappings, "\n");
		while (st.hasMoreElements()) {
			String mapping = st.nextToken();
			StringTokenizer token = new StringTokenizer(mapping,"|");
			if(token.countTokens() == 2){
				
				int idxPipe = mapping.indexOf('|');						
				String fromString = mapping.substring(0, idxPipe);
				String toString = mapping.substring(idxPipe + 1);				
				
				// Repeated left sides accumulate their targets in line order instead of
				// overwriting.
				List<String> tempTypes = map.get(fromString);						

				if( null != map.get(fromString) ) {
					tempTypes.add( toString );
				} else {
					tempTypes = new ArrayList<String>();
					tempTypes.add( toString );
				}
				map.put( fromString, tempTypes );   
			}
		}
	}

return map;
}

/**
 * Gets the cached VPLMIntegParamObject based on the solution
 * 
 * @param String context the database context
 * @param String solName solution name
 * @return VPLMIntegParamObject parameter object
 */
private static MDCollabParamObject getCachedParamObject(Context context, String solName)
{
	MDCollabParamObject paramObj = null;	
	Map<?, ?> asRevs = null;

	try {
		Map revisionMap = (Map) CacheUtil.getCacheMap(context, PARAM_OBJECT_REV_MAP_KEY);											
		asRevs = revisionMap;

		if (asRevs != null && asRevs.containsKey(solName)) 
		{
			Object paramObject = asRevs.get(solName);
			// An entry of another class is treated as absent, so getInstance rebuilds it.
			if( paramObject instanceof MDCollabParamObject )
			{
				paramObj = (MDCollabParamObject)paramObject;
			}
		}						
	} catch (FrameworkException e1) {
		VPLMIntegTraceUtil.trace(context,  "VPLMIntegParamObject getCachedParamObject: ERROR on getting cache map vplminteg_paramobject_revisionmap "+e1.getMessage());
	}
	
	return paramObj;
}

/**
 * Store the parameter object into the table from the context solution
 * 
 * @param String context the database context
 * @param String solName solution name
 * @param VPLMIntegParamObject paramObject parameter object
 */
private static void setCachedParamObject(Context context, String solName, MDCollabParamObject paramObject)
{    
	Map asRevs = null;
	try {
		asRevs = (Map) CacheUtil.getCacheMap(context, PARAM_OBJECT_REV_MAP_KEY);				
		boolean createHashmap = false;
		if (asRevs != null) {			
			// Only the first entry is inspected to decide whether the cached map holds this
			// class's objects. If it holds anything else, the whole cache map is replaced by a new
			// one containing only this solution.
			if( !asRevs.isEmpty() ) {
				//if the cache is in self-made object cache, delete it
				boolean selfmade = false;
				Iterator<?> it = asRevs.entrySet().iterator();
				if (it.hasNext()) {
					Object o = it.next();
					Map.Entry<?,?> entry = (Map.Entry<?,?>)o;
					if (entry.getKey() instanceof String && entry.getValue() instanceof MDCollabParamObject) {
    					selfmade = true;
					} 
				}
				if (selfmade) {				
					if( asRevs.containsKey(solName) ) {
						asRevs.replace(solName, paramObject);
    		  		} else {
    		  			asRevs.put(solName, paramObject);
    		  		}
				} else {
					createHashmap = true;
				}				
			} else {
				createHashmap = true;
			}
		} else {			
			createHashmap = true;
		}
		if( createHashmap ) { 
			HashMap<String, Object> newHmapEntry = new HashMap<String, Object>();			
			newHmapEntry.put(solName, paramObject);
			CacheUtil.setCacheMap(context, PARAM_OBJECT_REV_MAP_KEY, newHmapEntry);
		}
	} catch (FrameworkException e1) {
		VPLMIntegTraceUtil.trace(context,  "VPLMIntegParamObject setCachedParamObject: ERROR on setting cache map vplminteg_paramobject_revisionmap "+e1.getMessage());		
	}
} 

/**
 * This method is made for FTR to collect the navigation rel and types used
 * @param theContext
 * @param theTNames
 * @param theNavelNams
 * @throws VPLMIntegException
 */
public void getNavigationAndBOTypesForExpansionForFTR(Context theContext,
		ArrayList<String> theTNames, ArrayList<String> theNavelNams)
		throws VPLMIntegException {

	VPLMIntegTraceUtil.trace(theContext,
			"VPLMIntegParamObject.getNavigationAndBOTypesForExpansionForFTR");
	// Collects types across all ports of the M1 to VPLM mapping that are Part, "Products" or
	// "Logical Feature" kinds. Both lists stay free of duplicates, and a type without a navigation
	// relation contributes null once.
	Iterator<String> itTyps = typeMap.keySet().iterator();
	while (itTyps.hasNext()) {
		String ldPortName = itTyps.next();
		Iterator<String> itTyp = typeMap.get(ldPortName)
				.keySet().iterator();
		while (itTyp.hasNext()) {
			String ldTyp = itTyp.next();
			boolean lbIsProduct = MdCollabDictionaryUtilities.isKindOf(theContext, ldTyp,"Products");
			boolean lbIsLgg = MdCollabDictionaryUtilities.isKindOf(theContext, ldTyp,
					"Logical Feature");
			if (MdCollabDictionaryUtilities.isKindOf(theContext, ldTyp,
					DomainConstants.TYPE_PART)
					|| lbIsProduct || lbIsLgg) {
				if (!theTNames.contains(ldTyp)) {
					theTNames.add(ldTyp);
				}
				String ldNavRel = getNavigationRelation(theContext, ldTyp);
				if (!theNavelNams.contains(ldNavRel)) {
					theNavelNams.add(ldNavRel);
				}
			}
		}
	}
	VPLMIntegTraceUtil.trace(theContext,
			"VPLMIntegParamObject.getNavigationAndBOTypesForExpansionForFTR");
}
/**
 * This method is made for FTR to collect the relations from map
 * @param theContext
 * @return
 * @throws VPLMIntegException
 */
public List<String> getMappingRelationsForBusForFTR(Context theContext)
			throws VPLMIntegException {

	List<String> ldRels = new ArrayList<String>();
	// Only the DEFAULT port is used. Every type adds one entry, "" when no relation is mapped, so
	// duplicates are possible.
	Iterator<String> itTyp = typeMap.get("DEFAULT").keySet()
			.iterator();
	while (itTyp.hasNext()) {
		String ldTyp = itTyp.next();
		ldRels.add(getMappingRelationForBus(theContext, ldTyp));
	}
	return ldRels;
}	
}
