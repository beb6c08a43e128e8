/*
 * Loads synchronization mapping rules from the attributes of one parameter business object and
 * answers lookups between the Matrix side and the VPLM side: type, relationship, attribute,
 * interface, navigation, auto-name and post-attachment mappings. getSolutionName derives a
 * solution name from the context, and getInstance keeps one instance per solution in a static map,
 * using that name as the object's revision. The private constructor first copies every attribute
 * of the object into attrMap and then parses the newline-separated mapping attributes into the
 * final maps through readTypeMapping, readMapping, readAttributeMapping and
 * readPostAttachAttributeMapping. Lookups take a boolean direction where true selects the
 * Matrix-to-VPLM maps, and most walk the list from getBaseTypesList so a rule on a listed base
 * type also matches.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegBOAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegRelAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMap;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapECCVPM;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegTypeMapJPO;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncParamObject;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class VPLMIntegParamObject implements IVPLMSyncParamObject,
		Serializable 
{

	private static final long serialVersionUID = 1L;
	/**
	 * Static cache shared by every caller, keyed by solution name, which is also the revision of
	 * the cached parameter object; getInstance adds entries and updateParamObjectTable replaces
	 * them.
	 */
	private static final Map<String, VPLMIntegParamObject> paramObjectTable = new ConcurrentHashMap<String, VPLMIntegParamObject>();
	/**
	 * Solution name used when the context's SOLUTION property is empty; "VPM" and "Team" are
	 * swapped for their NewTyping variants when the dictionary reports new typing as active.
	 */
	public static final String PARAM_OBJ_REV_VPM = "VPM";
	public static final String PARAM_OBJ_REV_Team = "Team";
	public static final String PARAM_OBJ_REV_NewTypingVPM = "NewTypingVPM";
	public static final String PARAM_OBJ_REV_NewTypingTeam = "NewTypingTeam";
	/**
	 * Direction flags compared against the boolean dir arguments: true selects the Matrix-to-VPLM
	 * maps, false the VPLM-to-Matrix maps.
	 */
	public static final boolean MX_TO_VPLM_DIRECTION = true;
	public static final boolean VPLM_TO_MX_DIRECTION = false;

	/**
	 * Names of attributes on the parameter object, each holding mapping rules one per line; the
	 * constructor reads them from attrMap by these names.
	 */
	private static final String ATTR_OBJECT_ATTR_MAPPING = "VPLMInteg-TypeAttrMapping";
	private static final String ATTR_REL_ATTR_MAPPING = "VPLMInteg-RelationAttrMapping";
	private static final String ATTR_TYPE_MAPPING = "VPLMInteg-TypeMapping";
	private static final String ATTR_REL_MAPPING = "VPLMInteg-RelationMapping";
	/**
	 * Public attribute names that are not parsed in the constructor; getMappedValue parses them on
	 * demand, for example ATTR_NEW_PART_POLICY for a type's default policy.
	 */
	public static final String ATTR_NEW_PART_POLICY = "VPLMInteg-TypeDefaultPolicy";
	public static final String ATTR_NEW_PART_REVISION = "VPLMInteg-TypeDefaultRevision";
	public static final String ATTR_NEW_PART_VAULT = "VPLMInteg-TypeDefaultVault";
	public static final String ATTR_CLASS_MAPPING = "VPLMInteg-TypeClassMapping";
	private static final String ATTR_TYPE_REL_EXPAND_MAPPING = "VPLMInteg-TypeRelationToExpand";
	private static final String ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING = "VPLMInteg-VPMToMxTypeAttrMapping";
	private static final String ATTR_VPM_TO_MX_REL_ATTR_MAPPING = "VPLMInteg-VPMToMxRelationAttrMapping";

	private static final String ATTR_VPM_TO_MX_TYPE_MAPPING = "VPLMInteg-VPMToMxTypeMapping";
	private static final String ATTR_VPM_TO_MX_REL_MAPPING = "VPLMInteg-VPMToMxRelationMapping";

	public static final String ATTR_VPM_TO_MX_EXTENSION_TYPE_MAPPING = "VPLMInteg-VPMtoMxExtensionTypeMapping";

	public static final String ATTR_MX_TO_VPM_EXTENSION_TYPE_MAPPING = "VPLMInteg-MxToVPMExtensionTypeMapping";
	public static final String ATTR_MX_TO_VPM_EXT_ATTR_MAPPING = "VPLMInteg-MxtoVPMItfAttrMapping";
	public static final String ATTR_VPM_TO_MX_EXT_ATTR_MAPPING = "VPLMInteg-VPMtoMxItfAttrMapping";
	private static final String ATTR_MX_TO_VPLM_RES_PROD_TYPE_MAPPING = "VPLMInteg-ResultProductTypeMapping";
	private static final String ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING = "VPLMInteg-ResultProductTypeAttrMapping";
	// auto name series mapping
	public static final String ATTR_VPM_TO_MX_AUTONAME_MAPPING = "VPLMInteg-TypeDefaultAutoNameSeries";
	public static final String ATTR_POST_ATTACHMENT_MAPPING = "VPLMInteg-AttrMatchForPostAttachment";
	
	
	/**
	 * Policy key used in the type maps when a mapping line or a caller gives no policy.
	 */
	public static final String DEFAULT = "DEFAULT";
	/**
	 * Marker text: a type mapping line containing it anywhere is turned into a
	 * VPLMIntegTypeMapECCVPM.
	 */
	public static final String CONFIGURED = "CONFIGURED";

	private final String type;
	private final String name;
	private final String revision;

	/**
	 * Every attribute of the parameter object by name, filled before any parsing; all read methods
	 * take their raw text from here, so the attribute loop must run first.
	 */
	private final Map<String, String> attrMap = new HashMap<String, String>();
	/**
	 * Attribute mappings keyed by the exact from-type name, each list holding rules in the order
	 * their lines appear.
	 */
	private final Map<String, List<VPLMIntegAttributeMapInfo>> typeAttrMapM1toVPLM_1;
	private final Map<String, List<VPLMIntegAttributeMapInfo>> typeAttrMapVPLMtoM1_1;

	private final Map<String, List<VPLMIntegAttributeMapInfo>> typeMapExtM1toVPMResProd_1;
	private final Map<String, List<VPLMIntegAttributeMapInfo>> typeExtAttrMapM1toVPLM_1;
	private final Map<String, List<VPLMIntegAttributeMapInfo>> typeExtAttrMapVPLMtoM1_1;
	/**
	 * Extension mappings from one type name to a comma-separated list of interfaces or result
	 * product types, split again by readInterfaceMapping and readResultProductMapping.
	 */
	private final Map<String, String> typeMapExtM1toVPM;
	private final Map<String, String> typeMapExtVPMtoM1;
	private final Map<String, String> typeMapExtM1toVPMResProd;
	private final Map<String, List<VPLMIntegAttributeMapInfo>> relAttrMapM1toVPLM_1;
	private final Map<String , List<VPLMIntegAttributeMapInfo>> relAttrMapVPLMtoM1_1;
	/**
	 * Two-level map: policy name, then from-type name, then rules; lines without a policy go under
	 * DEFAULT.
	 */
	private final Map<String , Map<String,List<VPLMIntegTypeMapInfo>>> typeMap;
	private final Map<String , Map<String,List<VPLMIntegTypeMapInfo>>> typeMapVPLMtoM1;
	/**
	 * Matrix relationship name to a string that is either "relName,relType" or a single type,
	 * split by getRelMappingRelation and getMappedRelType.
	 */
	private final Map<String , String> relMap;
	private final Map<String , String> relMapVPLMtoM1;
	/**
	 * Type name to the relationship used to navigate to its next level, read by
	 * getNavigationRelation.
	 */
	private final Map<String, String> typeNavRelMap;
	private final Context _context;
	/**
	 * Static sets shared by all instances; each constructor adds the same fixed entry, so they
	 * stay empty until the first instance is built.
	 */
	private static final Set<String> typesNotTransferControl = new HashSet<String>();
	private static final Set<String> instancesNotTransferControl = new HashSet<String>();
	
	/**
	 * VPLM type to auto name series, read only by getAutoNameSeriesValue and
	 * isAutoNameSeriesActive.
	 */
	private final Map<String,String> typeVPMtoBOMAutoNameSeries;
	
	/**
	 * Per-type lists of single-entry attribute maps for post-attachment, filled in both directions
	 * from the same lines by readPostAttachAttributeMapping.
	 */
	private final Map<String, List<Map<String,String>>> attrMapPostAttachVPMtoBOM = new HashMap<>();
	private final Map<String, List<Map<String,String>>> attrMapPostAttachBOMtoVPM = new HashMap<>();
	
	/**
	 * The cache is keyed only by solution name, which is also used as the parameter object's
	 * revision. Once an entry exists, the type and name given on later calls are ignored. The
	 * shared map is a ConcurrentHashMap, safe for concurrent access.
	 */
	public static VPLMIntegParamObject getInstance(Context context, String type, String name)throws MatrixException
	{
		String sSolName = getSolutionName(context);

		VPLMIntegParamObject paramObject = paramObjectTable.get(sSolName);
		// Only the first call for a solution builds an instance and reads the database; if the
		// constructor throws, nothing is cached and the exception reaches the caller.
		if(null == paramObject )
		{
			paramObject = new VPLMIntegParamObject(context, type, name, sSolName);
			paramObjectTable.put(sSolName, paramObject);
		}
		return paramObject;
	}

	public Map<String, String> getRelMap()
	{
		return relMap;
	}
	public static String getSolutionName(Context context)throws MatrixException
	{
		String sSolName = PARAM_OBJ_REV_VPM;
		
		try {
			// Asks MQL for the SOLUTION property of the context's role project; a
			// FrameworkException is wrapped in a MatrixException.
			sSolName = MqlUtil.mqlCommand(context, ("print context select $1 dump"), true, new String[] { "role.project.property[SOLUTION].value" });
		} catch (FrameworkException e) {
			throw new MatrixException(e);
		}
		// An empty or blank result falls back to VPM, which may then become NewTypingVPM below.
		if(sSolName.trim().isEmpty())
			sSolName = PARAM_OBJ_REV_VPM;
		// Only VPM and Team are switched; for example "Team" with new typing active becomes
		// "NewTypingTeam", while any other solution name passes through unchanged.
		if (PARAM_OBJ_REV_VPM.equals(sSolName) && isNewTypingActive(context))
			sSolName = PARAM_OBJ_REV_NewTypingVPM;
		if (sSolName.equals(PARAM_OBJ_REV_Team) && isNewTypingActive(context))
			sSolName = PARAM_OBJ_REV_NewTypingTeam;

		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject solName: "+sSolName);
		// The traced and returned name is trimmed; it is both the cache key and the revision of
		// the parameter object.
		return sSolName.trim();
	}
	/**
	 * A MatrixException is printed and rethrown.
	 */
	private static boolean isNewTypingActive(Context context) throws MatrixException {
		// A dictionary is created on each call; it is consulted only when the solution is VPM or
		// Team.
		IPLMDictionaryPublicItf iplmDictionaryBOClass =new IPLMDictionaryPublicFactory().getDictionary();
		boolean isActive = false;
		try{
		 isActive = iplmDictionaryBOClass.isNewTypingActivated(context);
		}
		catch(MatrixException e)
		{
			e.printStackTrace();
			throw e;
		}
		return isActive;

	}

	private VPLMIntegParamObject(Context context, String type, String name, String revision)	throws MatrixException 
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.VPLMIntegParamObject");

		this.type = type;
		this.name = name;
		this.revision = revision;

		this._context = context;

		// The parameter object is found by type, name and the solution name as revision, with an
		// empty vault string.
		BusinessObject object = new BusinessObject(type, name, revision, "");
		// Existence is checked before open; a missing object ends construction with a localized
		// error naming type, name and revision.
		if (object.exists(_context)) 
		{
			object.open(context);
			// The finally block closes the object even when a parse step throws, which also aborts
			// construction.
			try {
			AttributeList attrList = object.getAttributeValues(context, true);
			for (int i=0; i<attrList.size(); i++) 
			{
				Attribute attr = (Attribute)attrList.elementAt(i);
				String attrName = attr.getName();
				String value = attr.getValue();
				VPLMIntegTraceUtil.trace(context, attrName + "=" + value);

				// A later attribute with the same name overwrites an earlier one.
				attrMap.put(attrName, value);
			}
			// The parse calls rely on attrMap being complete; each returns a non-null map, empty
			// when its attribute is missing or empty.
			typeMap = readTypeMapping(ATTR_TYPE_MAPPING);
			typeMapVPLMtoM1 = readTypeMapping(ATTR_VPM_TO_MX_TYPE_MAPPING);
			typeMapExtVPMtoM1 = readMapping(ATTR_VPM_TO_MX_EXTENSION_TYPE_MAPPING);
			typeMapExtM1toVPM = readMapping(ATTR_MX_TO_VPM_EXTENSION_TYPE_MAPPING);
			typeMapExtM1toVPMResProd = readMapping(ATTR_MX_TO_VPLM_RES_PROD_TYPE_MAPPING);
			typeAttrMapM1toVPLM_1 = readAttributeMapping(ATTR_OBJECT_ATTR_MAPPING);
			typeAttrMapVPLMtoM1_1 = readAttributeMapping(ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING);
			typeMapExtM1toVPMResProd_1 = readAttributeMapping(ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING);
			typeExtAttrMapM1toVPLM_1 = readAttributeMapping(ATTR_MX_TO_VPM_EXT_ATTR_MAPPING);
			typeExtAttrMapVPLMtoM1_1 = readAttributeMapping(ATTR_VPM_TO_MX_EXT_ATTR_MAPPING);
			typeNavRelMap = readMapping(ATTR_TYPE_REL_EXPAND_MAPPING);
			relMap = readMapping(ATTR_REL_MAPPING);
			relMapVPLMtoM1 = readMapping(ATTR_VPM_TO_MX_REL_MAPPING);			
			relAttrMapM1toVPLM_1 = readAttributeMapping(ATTR_REL_ATTR_MAPPING);
			relAttrMapVPLMtoM1_1 = readAttributeMapping(ATTR_VPM_TO_MX_REL_ATTR_MAPPING);
			// The set ignores the duplicate add made by every later construction.
			typesNotTransferControl.add("ENOCLG_KEYWORD/ENOCLG_KeywordReference");
			instancesNotTransferControl.add("ENOCLG_KEYWORD/ENOCLG_KeywordInstance");
			
			typeVPMtoBOMAutoNameSeries = readMapping(ATTR_VPM_TO_MX_AUTONAME_MAPPING);
			// PostAttachment Attribute Mapping
			readPostAttachAttributeMapping(ATTR_POST_ATTACHMENT_MAPPING);
			
			} finally {
			object.close(context);
			}
		} 
		else 
		{
			String errorMessage = SyncReporter
					.getMessage(context,
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Synch.Failed.CollaborateMappingObjectNotExist",
							type, name, revision);
			throw new MatrixException(errorMessage);
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.VPLMIntegParamObject");
	}

	private String getAttributeValueFromParamObject(String attr) {
		// Returns null for an attribute the object does not have, which every read method treats
		// as no mappings.
		return attrMap.get(attr);
	}

	/**
	 * Parses lines of the form "fromType,rest" into lists keyed by fromType, where rest goes to
	 * the map-info class chosen by the attribute name. For example "Part,attr1|VPMRef,attr2" has
	 * its last '|' at 10 and no ']', so it is accepted, split at the first comma into "Part" and
	 * "attr1|VPMRef,attr2".
	 */
	private Map<String, List<VPLMIntegAttributeMapInfo>> readAttributeMapping(String attributName)
			throws MatrixException 
			{
		VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readAttributeMapping");

		Map<String, List<VPLMIntegAttributeMapInfo>> mapFT = new HashMap<String, List<VPLMIntegAttributeMapInfo>>();

		String val = getAttributeValueFromParamObject(attributName);
		if (val != null && val.length() > 0) 
		{
			StringTokenizer tokenzier = new StringTokenizer(val, "\n");
			while (tokenzier.hasMoreElements()) 
			{
				String mapStr = tokenzier.nextToken();
				// A line is accepted only if its last '|' is past the start and after the first
				// ']'; when there is no ']' the index is -1, so any '|' after position 0 passes.
				int index = mapStr.lastIndexOf('|');
				int closingBracketIdx = mapStr.indexOf(']');
				if(index > 0 && index > closingBracketIdx)
				{
					// An accepted line with no comma is traced and skipped.
					index = mapStr.indexOf(',');
					if (index < 0) {
						VPLMIntegTraceUtil.trace(_context, "[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : " + mapStr);
						continue;
					}
					// Only the first comma splits; everything after it, other commas included, is
					// the to side.
					String fromString = mapStr.substring(0, index);
					String toString = mapStr.substring(index + 1);

					VPLMIntegTraceUtil.trace(_context, new StringBuffer("L to R: fromSring:")
					.append(fromString).append("  toString:")
					.append(toString).toString());
					List<VPLMIntegAttributeMapInfo> attrList = mapFT
					.get(fromString);
					// A map-info object is built even for repeated from types, and a parse failure
					// inside it throws out of the constructor.
					VPLMIntegAttributeMapInfo attributeMapInfo = VPLMIntegAttributeMapInfoFactory.getAttributeMapInfoObj(attributName,
							toString, _context);


					if (attrList == null) 
					{
						attrList = new ArrayList<VPLMIntegAttributeMapInfo>();
					}

					attrList.add(attributeMapInfo);

					// Several lines with the same from type accumulate in one list in line order.
					mapFT.put(fromString, attrList);
				}
				else
				{
					VPLMIntegTraceUtil.trace(_context, "[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "+mapStr);
				}
			}
		}
		VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readAttributeMapping");

		return mapFT;
			}

	/**
	 * Parses lines of the form "a,b|target" into a flat map where each comma-separated key maps to
	 * the same target; for example "A,B|X" stores A=X and B=X. Later lines overwrite earlier ones
	 * for the same key.
	 */
	private Map<String, String> readMapping(String attrToRead) {
		Map<String, String> valueMap = new HashMap<String, String>();

		String val = getAttributeValueFromParamObject(attrToRead);

		if (val != null && !val.isEmpty()) 
		{
			StringTokenizer tokenzier = new StringTokenizer(val, "\n");
			while (tokenzier.hasMoreElements()) 
			{
				String mapStr = tokenzier.nextToken();

				StringTokenizer strTok = new StringTokenizer(mapStr, "|");
				// StringTokenizer skips empty tokens, so lines without '|', with more than one
				// non-empty '|' segment, or with an empty side ("|X" gives one token) are skipped.
				if (strTok.countTokens() != 2) {
					continue;
				}

				// With two tokens the split is at the first '|'; for "A||X" the target keeps a
				// leading '|' and becomes "|X".
				int index = mapStr.indexOf('|');
				String fromString = mapStr.substring(0, index);
				String toString = mapStr.substring(index + 1);

				// A left side made only of commas yields no tokens, so the raw left side is stored
				// as the key.
				strTok = new StringTokenizer(fromString, ",");
				if (strTok.countTokens() > 0) {
					while (strTok.hasMoreTokens()) {
						valueMap.put(strTok.nextToken(), toString);
					}
				} else {
					valueMap.put(fromString, toString);
				}
			}
		}

		return valueMap;
	}

	/**
	 * Maps each comma-separated type to its interfaces and flattens them without duplicates in
	 * first-seen order; with T1 mapped to "I1,I2" and T2 to "I2", input "T1,T2" gives [I1, I2].
	 * resMapInd is the direction flag passed to getMappedInterface.
	 */
	public List<String> readInterfaceMapping(String attrList, boolean resMapInd) {
		StringTokenizer strTok = new StringTokenizer(attrList, ",");
		List<String> newList = new ArrayList<String>();

		while (strTok.hasMoreTokens()) {
			String fromType = strTok.nextToken();
			String listItfs = getMappedInterface(fromType, resMapInd);
			if (listItfs != null) {
				StringTokenizer itfTokens = new StringTokenizer(listItfs, ",");
				while (itfTokens.hasMoreTokens()) {
					String mTypeStr = itfTokens.nextToken();
					if (!newList.contains(mTypeStr)) {
						newList.add(mTypeStr);
					}
				}
			}
		}

		return newList;
	}

	public String getMappedValue(Context context, String fromString, String sMapType)
			throws MatrixException {
		String toString = null;
		if (fromString != null) 
		{
			// The attribute is parsed afresh on each call, so any attribute name works here,
			// including the default policy, revision and vault attributes that are not cached.
			Map<String, String> valueMap = readMapping(sMapType);
			toString = getMappedValueforFromString(context, fromString, valueMap);
		}
		return toString;
	}

	/**
	 * Tries the exact name first and then each entry of getBaseTypesList in list order, returning
	 * the first hit or null.
	 */
	public String getMappedValueforFromString(Context context, String fromString,Map<String, String> valueMap) throws MatrixException 
	{
		String toString = valueMap.get(fromString); // check for exact type

		if (toString == null) 
		{
			List<String> baseTypesList = com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities
			.getBaseTypesList(context,fromString);

			for (int i=0; i<baseTypesList.size(); i++) 
			{
				toString = valueMap.get(baseTypesList.get(i)); // check base type

				if (toString != null) 
				{
					break;
				}
			}
		}

		return toString;
	}

	/**
	 * Returns the TYPE_NAME found for the type under the DEFAULT policy, or throws a localized
	 * TypeNotMapped error when no rule gives one.
	 */
	public String getMappedType(Context context, String iType, boolean dir , String sObjectId)
			throws MatrixException 
			{
		Object[] outParams = null;
		Map<String, String> outParams1 = getMappedTypeRelationAndPolicy(context, iType, dir, sObjectId,"");
		String mappedType = null;

		mappedType = outParams1.get("TYPE_NAME");

		if (null != mappedType) 
		{
			return mappedType;
		} 
		else 
		{
			throw new MatrixException(SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.TypeNotMapped", iType));
		}
			}

	/**
	 * Same as the four-argument form but looks rules up under iPolicy, falling back to DEFAULT
	 * when it is null or empty.
	 */
	public String getMappedType(Context context, String iType, boolean dir , String sObjectId , String iPolicy)
			throws MatrixException {
		Object[] outParams = null;
		Map<String, String> outParams1 = getMappedTypeRelationAndPolicy(context, iType, dir, sObjectId,iPolicy);
		String mappedType = null;

		mappedType = outParams1.get("TYPE_NAME");

		if (null != mappedType) 
		{
			return mappedType;
		} 
		else 
		{
			throw new MatrixException(SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.TypeNotMapped", iType));
		}
	}
	
	/**
	 * Returns the relationship part of a "relName,relType" value; a value without exactly two
	 * comma tokens, or no value, gives null.
	 */
	public String getRelMappingRelation(Context context, String fromRelType, boolean dir ) 
	{

		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelMappingRelation");
		VPLMIntegTraceUtil.trace(context, "[fromRelType]:" + fromRelType);

		Map<String, String> outParams = null;
		String relName = null;
		String fromRelTypeToSide = getRelToRelMapToSideString(context,fromRelType, dir);
		if (fromRelTypeToSide != null) 
		{
			StringTokenizer strTok = new StringTokenizer(fromRelTypeToSide, ",");
			if(strTok.countTokens() == 2)
			{
				relName = strTok.nextToken();
				strTok.nextToken();
			}
			else
			{
				VPLMIntegTraceUtil.trace(context, "INFO: No mapping relation defined");
				relName = null;
			}
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelMappingRelation");
		return relName;
	}
	
	   /**
	    * Returns the type part: for "R1,T1" the second token T1, and for a single value "T1" that
	    * value itself; no mapping gives null.
	    */
	   public String getMappedRelType(Context context, String fromRelType, boolean dir ) 
	    {

	        VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelMappingRelation");
	        VPLMIntegTraceUtil.trace(context, "[fromRelType]:" + fromRelType);

	        String mappedRelType = null;
	        String fromRelTypeToSide = getRelToRelMapToSideString(context,fromRelType, dir);
	        if (fromRelTypeToSide != null) 
	        {
	            StringTokenizer strTok = new StringTokenizer(fromRelTypeToSide, ",");
	            if(strTok.countTokens() == 2)
	            {
	                strTok.nextToken(); // This is relationship name.
	                mappedRelType = strTok.nextToken();
	            }
	            else
	            {
	                mappedRelType = strTok.nextToken();
	            }
	        }

	        return mappedRelType;
	    }

	/**
	 * VPLM-to-Matrix looks through the domain inheritance list of the relationship and keeps the
	 * first hit; Matrix-to-VPLM uses only the exact name in relMap.
	 */
	private String getRelToRelMapToSideString(Context context, String fromRelType, boolean dir) 
	{
		String fromRelTypeToSide = null;

		if (!dir) 
		{
			List<String> fromRelTypeList = getBaseRelDomainList(context, fromRelType);
			for (int i = 0; i < fromRelTypeList.size(); i++) 
			{
				String curFromType = fromRelTypeList.get(i);
				VPLMIntegTraceUtil.trace(context, "curFromType:" + curFromType);
				fromRelTypeToSide = relMapVPLMtoM1.get(curFromType);
				if (fromRelTypeToSide != null)
				{
					break;
				}
			}
		} 

		else if (dir)  
		{

			fromRelTypeToSide = relMap.get(fromRelType);
		}

		return fromRelTypeToSide;
	}

	public String getMappingRelation(Context context, String fromType)
			throws MatrixException {
		boolean dir = MX_TO_VPLM_DIRECTION;
		// The direction is inferred from the type name, so the rule is looked up in the map for
		// the side the type belongs to.
		if(IRPCNaming.isVPLMType(context,fromType)){
			dir=VPLM_TO_MX_DIRECTION;
		}
		// The empty policy makes getTypeMappingData use DEFAULT; only the first collected rule is
		// used and an empty string is returned when none exists.
		List<VPLMIntegTypeMapInfo> listTypeMap = getTypeMappingData(context,fromType, dir, "");
		VPLMIntegTypeMapInfo typeMapInfo = null;
		String relName = "";
		if (!listTypeMap.isEmpty()) {
			typeMapInfo = listTypeMap.get(0);
		}
		if (typeMapInfo != null) {
			relName = typeMapInfo.getRelationshipName();
		}
		return relName;
	}

	/**
	 * Same as the two-argument form but uses fromPolicy, with DEFAULT when it is null or empty.
	 */
	public String getMappingRelation(Context context, String fromType , String fromPolicy)
			throws MatrixException {
		boolean dir = MX_TO_VPLM_DIRECTION;
		if(IRPCNaming.isVPLMType(context,fromType)){
			dir=VPLM_TO_MX_DIRECTION;
		}
		List<VPLMIntegTypeMapInfo> listTypeMap = getTypeMappingData(context,fromType, dir,fromPolicy);
		VPLMIntegTypeMapInfo typeMapInfo = null;
		String relName = "";
		if (!listTypeMap.isEmpty()) {
			typeMapInfo = listTypeMap.get(0);
		}
		if (typeMapInfo != null) {
			relName = typeMapInfo.getRelationshipName();
		}
		return relName;
	}

	/**
	 * Exact-name lookup in one of the two extension maps; dir false reads the VPLM-to-Matrix map,
	 * and null input or no rule gives null.
	 */
	private String getMappedInterface(String fromType, boolean dir) {
		String toString = null;

		if (fromType != null) {
			if (!dir) // VPLM to M1
			{
				toString = typeMapExtVPMtoM1.get(fromType);
			} else {
				toString = typeMapExtM1toVPM.get(fromType);
			}
		}
		return toString;
	}

	/**
	 * Exact-name lookup of the result product types; null input or no rule gives null.
	 */
	private String getMappedResultProductType(String fromType) {
		String toString = null;

		if (fromType != null) {

			toString = typeMapExtM1toVPMResProd.get(fromType);

		}
		return toString;
	}

	/**
	 * Splits the comma-separated list and concatenates the result product attribute rules of each
	 * exact name in list order.
	 */
	public List<VPLMIntegAttributeMapInfo> getResultProductAttributeMapping(
			String propList) {
		ArrayList<String> attrList = new ArrayList<String>();
		StringTokenizer strTok = new StringTokenizer(propList, ",");
		while (strTok.hasMoreTokens()) {
			attrList.add(strTok.nextToken());

		}

		return getMapInfoAttr(typeMapExtM1toVPMResProd_1, attrList);

	}

	/**
	 * Flattens the result product types of each listed type, dropping repeats while keeping
	 * first-seen order, as readInterfaceMapping does for interfaces.
	 */
	public List<String> readResultProductMapping(String attrList) {
		StringTokenizer strTok = new StringTokenizer(attrList, ",");
		List<String> newList = new ArrayList<String>();
		while (strTok.hasMoreTokens()) {
			String fromType = strTok.nextToken();

			// Get the mapped resultProduct type
			String listProdTypes = getMappedResultProductType(fromType);
			if (listProdTypes != null) {
				StringTokenizer prodTypeTokens = new StringTokenizer(listProdTypes,
						",");
				while (prodTypeTokens.hasMoreTokens()) {
					String mTypeStr = prodTypeTokens.nextToken();
					if (!newList.contains(mTypeStr))
						newList.add(mTypeStr);
				}
			}

		}
		return newList;
	}

	/**
	 * Returns [relationship, type] under the DEFAULT policy with no object id; with no rule both
	 * entries are null, and a MatrixException is traced and leaves the list empty.
	 */
	public List<String> getMappedTypeAndRelation(Context context, String type,
			boolean dir) {

		List<String> mappedTypeRelList = new ArrayList<String>();
		try {
			Map<String, String> mappedTypeRelationPolicyInfo = getMappedTypeRelationAndPolicy(
					context, type, dir, null,"");
			String typeName = mappedTypeRelationPolicyInfo.get("TYPE_NAME");
			String relName = mappedTypeRelationPolicyInfo.get("RELATIONSHIP_NAME");

			mappedTypeRelList.add(relName);
			mappedTypeRelList.add(typeName);

		} catch (MatrixException e) {
			VPLMIntegTraceUtil
					.trace(context,
							"ERROR: Caught and exception while trying to get mapped type and relation info for "
									+ type);
		}

		return mappedTypeRelList;
	}

	/**
	 * Same as the three-argument form but looks rules up under Policy.
	 */
	public List<String> getMappedTypeAndRelation(Context context, String type,
			boolean dir, String Policy) {

		List<String> mappedTypeRelList = new ArrayList<String>(2);
		try {
			
			Map<String, String> mappedTypeRelationPolicyInfo = getMappedTypeRelationAndPolicy(
					context, type, dir, null,Policy);
			String typeName = mappedTypeRelationPolicyInfo.get("TYPE_NAME");
			String relName = mappedTypeRelationPolicyInfo.get("RELATIONSHIP_NAME");

			mappedTypeRelList.add(relName);
			mappedTypeRelList.add(typeName);

			

		} catch (MatrixException e) {
			VPLMIntegTraceUtil
					.trace(context,
							"ERROR: Caught and exception while trying to get mapped type and relation info for "
									+ type);
		}

		return mappedTypeRelList;
	}
	
	

		public Map<String, String> getMappedTypeRelationAndPolicyInfo(Context context, boolean dir, BusinessObject nonVersionObjMx,
				BusinessObject latestRevObjMx , String iPolicy)
		throws MatrixException {
			// A null latest-revision object means the non-versioned object alone decides.
			String latestRev13DObjectId = latestRevObjMx==null?null:latestRevObjMx.getObjectId(context);
			String nonVersion3DObjectId = nonVersionObjMx.getObjectId(context);
		// Check if BusinessObject of latest revision is not null and it is different from the object Id of non-versioned object (If part has only one revision)
		//If those conditions are not satisfied then consider mapping of specific revision and not the latest revision
		if (latestRev13DObjectId != null && !latestRev13DObjectId.equals(nonVersion3DObjectId)) {
			return getMappedTypeRelationAndPolicy(context, latestRevObjMx.getTypeName(),dir,latestRevObjMx.getObjectId(context) ,iPolicy);
		}
		return getMappedTypeRelationAndPolicy(context, nonVersionObjMx.getTypeName(),dir,nonVersionObjMx.getObjectId(context) ,iPolicy);
		
	}
	
	/**
	 * Walks getBaseTypesList of fromType and stops at the first entry for which getTypeMappingData
	 * finds a rule under the policy, taking that rule's first element. The chosen rule fills
	 * TYPE_NAME, RELATIONSHIP_NAME and POLICY_NAME for the object id; a missing policy is filled
	 * from the target type's default policy mapping.
	 */
	private Map<String, String> getMappedTypeRelationAndPolicy(Context context ,String fromType, boolean dir   , String sObjectId , String iPolicy) throws MatrixException 
	{
		Map<String, String> curOutParams = null;
		boolean done = false;

		if (fromType != null) 
		{
			String defaultPolicyName = iPolicy;
			if(defaultPolicyName ==null || defaultPolicyName.isEmpty())
			defaultPolicyName = "DEFAULT";

			List<String> fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,fromType);

			for (int i=0; i<fromTypeList.size() && !done; i++)
			{
					// getTypeMappingData expands base types again, so the first entry already
					// collects rules from its whole base list.
					List<VPLMIntegTypeMapInfo> listTypeMap = getTypeMappingData(context,fromTypeList.get(i), dir, defaultPolicyName);
					VPLMIntegTypeMapInfo typeMapInfo = null;
					if (!listTypeMap.isEmpty()) 
					{
						typeMapInfo = listTypeMap.get(0);
						VPLMIntegTraceUtil.trace(context,
								 				  "fromType:" + fromType);
					}
					if (typeMapInfo != null) 
					{
						 curOutParams = typeMapInfo.getTypeRelationshipAndPolicyInfo(context, sObjectId);
						 done = true;
								
						 String mxPolicyName = curOutParams.get("POLICY_NAME");
						 if (mxPolicyName == null || mxPolicyName.isEmpty()) {
							 // If policy is not specified in parameter mapping, use the default policy of the type.
							 String mxTypeName = curOutParams.get("TYPE_NAME");
							 // For Matrix-to-VPLM, a target type that is not a VPLM type is first
							 // converted with getM1TypeFromPLMModeler before the default policy
							 // lookup.
							 if(dir == MX_TO_VPLM_DIRECTION && !IRPCNaming.isVPLMType(context, mxTypeName))
								 mxTypeName = VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler(mxTypeName, 0);
							 // Reads the default policy attribute on demand, matching the exact
							 // type and then its base types.
							 String sDefaultPolicy = getMappedValue(context, mxTypeName,ATTR_NEW_PART_POLICY);
							 if (null != sDefaultPolicy && !sDefaultPolicy.isEmpty())
								 curOutParams.put("POLICY_NAME", sDefaultPolicy);
						 }
						
					}
			}
		}

		if(curOutParams == null)
		{
			// An empty map replaces null so callers can call get directly and receive null for
			// each key.
			curOutParams = new Hashtable<String, String>(0);
		}
		return curOutParams;
	}

	/*
	 * this method gets the value of the attribute, navigation relation that
	 * represents that object type to the next level .The parameter fromType is
	 * to be provided as the plymorphic behaviour of methods are to be used and
	 * only the relationship will be used for including the objects.
	 */
	public String getNavigationRelation(Context context, String fromType)
			throws MatrixException 
			{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getNavigationRelation fromType:"
				+ fromType);

		String relName = null;
		try 
		{
			if (fromType == null) 
			{
				return null;
			}

			List<String> fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,fromType);
			// The search starts at fromType's own position in the list, so entries before it are
			// not checked.
			int i = fromTypeList.indexOf(fromType);

			while (i < fromTypeList.size()) {
				String curFromType = fromTypeList.get(i);
				VPLMIntegTraceUtil.trace(context, "testing fromType:"+ curFromType);
				// The first type in the remaining list with a navigation rule wins.
				relName = typeNavRelMap.get(curFromType);
				if (relName != null) 
				{
					VPLMIntegTraceUtil.trace(context, "found Nav Rel:"
							+ relName);
					break;
				}
				i++;
			}
		} finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getNavigationRelation");
		}

		return relName;
			}

	/**
	 * Concatenates the rules of each listed type in list order; a null map means the requested
	 * policy has no rules and gives an empty list.
	 */
	private static List<VPLMIntegTypeMapInfo> getMapInfoType(Map<String, List<VPLMIntegTypeMapInfo>> typeMap, List<String> typeList) 
	{
		List<VPLMIntegTypeMapInfo> mapInfoList = new ArrayList<VPLMIntegTypeMapInfo>();
		// no mapping defined for the requested policy
		if (typeMap == null)
		{
			return mapInfoList;
		}
		for (String type : typeList) 
		{
			List<VPLMIntegTypeMapInfo> mapInfo = typeMap.get(type);
			if (mapInfo != null) 
			{
				mapInfoList.addAll(mapInfo);
			}
		}
		return mapInfoList;
	}

	/**
	 * Concatenates the attribute rules of each listed type in list order; the constructor-built
	 * maps passed here are never null.
	 */
	private static List<VPLMIntegAttributeMapInfo> getMapInfoAttr(Map<String, List<VPLMIntegAttributeMapInfo>> attrMap, List<String> typeList) 
	{
		List<VPLMIntegAttributeMapInfo> mapInfoList = new ArrayList<VPLMIntegAttributeMapInfo>();
		for (String type : typeList) 
		{
			List<VPLMIntegAttributeMapInfo> mapInfo = attrMap.get(type);
			if (mapInfo != null) 
			{
				mapInfoList.addAll(mapInfo);
			}
		}
		return mapInfoList;
	}

	/**
	 * Collects attribute rules for the type and all entries of its base list, in one direction
	 * chosen by isMa2VPLM.
	 */
	public List<VPLMIntegAttributeMapInfo> getTypeAttributeMapping(Context context, String fromType, boolean isMa2VPLM)
			throws MatrixException {
		List<VPLMIntegAttributeMapInfo> listAttrMapInfo;
		List<String> fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,fromType);

		if (isMa2VPLM)
			listAttrMapInfo = getMapInfoAttr(typeAttrMapM1toVPLM_1, fromTypeList);
		else
			listAttrMapInfo = getMapInfoAttr(typeAttrMapVPLMtoM1_1, fromTypeList);

		return listAttrMapInfo;
	}

	/**
	 * Splits the comma-separated names and collects their extension attribute rules by exact name,
	 * in the direction given by dir.
	 */
	public List<VPLMIntegAttributeMapInfo> getExtensionTypeAttributeMapping(
			String propList, boolean dir) {
		ArrayList<String> attrList = new ArrayList<String>();
		StringTokenizer strTok = new StringTokenizer(propList, ",");
		while (strTok.hasMoreTokens()) {
			attrList.add(strTok.nextToken());

		}
		List<VPLMIntegAttributeMapInfo> listAttrMapInfo;
		if (dir)
			listAttrMapInfo = getMapInfoAttr(typeExtAttrMapM1toVPLM_1, attrList);
		else
			listAttrMapInfo = getMapInfoAttr(typeExtAttrMapVPLMtoM1_1, attrList);

		return listAttrMapInfo;
	}

	/**
	 * Direction comes from whether fromType is a VPLM type; returns the first rule whose target
	 * type is in toType's base list and whose target attribute equals toAttributeName, otherwise
	 * null.
	 */
	public VPLMIntegAttributeMapInfo getMappedAttributeInfo(Context context,
			String fromType, String toType, String toAttributeName)
	throws MatrixException {
		List<String> fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,fromType);
		List<String> toTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,toType);

		boolean found = false;

		List<VPLMIntegAttributeMapInfo> typeList = null;
		if(IRPCNaming.isVPLMType(context,fromType))
			typeList = getMapInfoAttr(typeAttrMapVPLMtoM1_1, fromTypeList);
		else
			typeList = getMapInfoAttr(typeAttrMapM1toVPLM_1, fromTypeList);
		VPLMIntegAttributeMapInfo attrMapInfo = null;
		for (int i = 0; i < typeList.size(); i++) {
			attrMapInfo = typeList.get(i);
			if (toTypeList.contains(attrMapInfo.getToTypeName())
					&& toAttributeName.equals(attrMapInfo.getToAttributeName()))
			{
				found = true;
				break;
			}
		}
		return (found) ? attrMapInfo : null;
	}

	/**
	 * Only the exact relation name and exact toType are compared.
	 */
	public VPLMIntegAttributeMapInfo getMappedRelAttributeInfo(Context context, String fromType,
			String toType, String toAttributeName) 

	{
		List<String> fromTypeList = getBaseRelList(fromType);

		VPLMIntegAttributeMapInfo attrMapInfo = null;
		List<VPLMIntegAttributeMapInfo> typeList = null;

		// isRelVPLMType decides the direction, so a VPLM relationship reads the VPLM-to-Matrix
		// rules.
		if (IRPCNaming.isRelVPLMType(context,fromType)) 
		{ // PLM to Ma
			typeList = getMapInfoAttr(relAttrMapVPLMtoM1_1, fromTypeList);
		} 
		else 
		{

			typeList = getMapInfoAttr(relAttrMapM1toVPLM_1, fromTypeList);
		}
		for (VPLMIntegAttributeMapInfo tListInfo : typeList) 
		{
			if (toType.equals(tListInfo.getToTypeName())&& toAttributeName.equals(tListInfo.getToAttributeName()))
			{
				attrMapInfo = tListInfo;
				break;
			}
		}
		return attrMapInfo;
	}

	/**
	 * Matrix-to-VPLM matches the exact relationship name; VPLM-to-Matrix collects the rules for
	 * every entry of the relationship's domain inheritance list. The result is never null and is
	 * empty when nothing matches.
	 */
	public List<VPLMIntegAttributeMapInfo> getRelationAttributeMapping(Context context , String fromRelType, boolean dir)	
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelationAttributeMapping");
		VPLMIntegTraceUtil.trace(context, "[fromRelType]:" + fromRelType);

		List<VPLMIntegAttributeMapInfo> listAttrMapInfo = new ArrayList<VPLMIntegAttributeMapInfo>(0);

		if (!dir) 
		{
			List<String> fromRelTypeList = getBaseRelDomainList(context, fromRelType);

			for (String curFromType : fromRelTypeList) 
			{
				VPLMIntegTraceUtil.trace(context, "curFromType:" + curFromType);
				listAttrMapInfo = getMapInfoAttr(relAttrMapVPLMtoM1_1, fromRelTypeList);

				if (listAttrMapInfo != null)
				{
					break;
				}
			}
		} 

		else if (dir) 
		{
			List<String> fromRelTypeList = getBaseRelList(fromRelType);
			listAttrMapInfo = getMapInfoAttr(relAttrMapM1toVPLM_1, fromRelTypeList);
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getRelationAttributeMapping");

		return listAttrMapInfo;
	}

	/**
	 * True only for the fixed entry the constructor adds, and false for every type before any
	 * instance has been built.
	 */
	public static boolean isTypeNotTransferControl(String iMxType) {
		return typesNotTransferControl.contains(iMxType);
	}
	public static boolean isInstancesNotTransferControl(String iMxType) {
		return instancesNotTransferControl.contains(iMxType);
	}

	/**
	 * @return true if the type is synchronized, as the collaboration parameters tell
	 */
	public boolean isTypeSynchronized(Context context, String type, String name, String revision) throws MatrixException {
		// Delegates to the collaboration parameter object found with this object's type and name.
		return MDCollabParamObject.getInstance(context, getType(), getName()).isTypeSynchronized(context, type, name, revision);
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * A single-element list, so relationship lookups that use it match only the exact name.
	 */
	private static List<String> getBaseRelList(String iRelType) 
	{
		List<String> BaseRelList = new ArrayList<String>();
		BaseRelList.add(iRelType);
		return BaseRelList;
	}
	/**
	 * Converts the relationship to its VPLM name and takes the text before the first '/' as the
	 * domain, for example "Dom/Rel" gives "Dom"; a name without '/' leaves the domain null. The
	 * list is whatever getModelerInheritance returns for that domain.
	 */
	private static List<String> getBaseRelDomainList(Context context,String iRelType) 
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getBaseRelDomainList");
		List<String> BaseRelList = new ArrayList<String>();
		VPLMIntegTraceUtil.trace(context, "[iType]" + iRelType);
		String iType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType( context , iRelType);
		VPLMIntegTraceUtil.trace(context, "[vplmtype]" + iType);
		String domainName = null;
		if (null != iType && iType.indexOf("/") > -1)
			domainName = iType.substring(0, iType.indexOf('/'));

		VPLMIntegTraceUtil.trace(context, "[domain]" + domainName);
		BaseRelList.addAll(VPLMxIntegDictionaryUtilities.getModelerInheritance(domainName));

		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getBaseRelDomainList");
		return BaseRelList;
	}
	
	/**
	 * Checks only the Matrix-to-VPLM typeMap and only the first rule of each list; the test is a
	 * substring match, so "Rel" matches a rule whose relationship is "MyRel".
	 */
	public boolean isMappingRelation(String relName)
	{
		for(Map<String,List<VPLMIntegTypeMapInfo>> relTypePolicyMap : typeMap.values())
		{
			if(relTypePolicyMap != null)
			{
				for(List<VPLMIntegTypeMapInfo> typeMapInfo : relTypePolicyMap.values())
				{
					if(!typeMapInfo.isEmpty())
					{
						String tMapRelName = typeMapInfo.get(0).getRelationshipName();
						if(tMapRelName != null && tMapRelName.indexOf(relName) >= 0)
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the last '/'-separated token, for example "A/B/C" gives "C"; an empty string or one
	 * made only of '/' gives null.
	 */
	public static String getPLMReferenceExtensionName(
			String plmReferenceExtensionFullName) {
		StringTokenizer st = new StringTokenizer(plmReferenceExtensionFullName,
				"/");
		String plmReferenceExtensionName = null;
		// last one after "/" is the plmReference Extension.
		while (st.hasMoreTokens()) 
		{
			plmReferenceExtensionName = st.nextToken();
		}
		return plmReferenceExtensionName;
	}

	/**
	 * Creates the appropriate VPLMIntegAttributeMapInfo object.
	 */
	private static class VPLMIntegAttributeMapInfoFactory 
	{
		/**
		 * Attribute rules on object types get VPLMIntegBOAttributeMapInfo and relationship rules
		 * get VPLMIntegRelAttributeMapInfo; any other attribute name returns null.
		 */
		public static VPLMIntegAttributeMapInfo getAttributeMapInfoObj(String attributName, String toString, Context context) throws MatrixException 
		{
			VPLMIntegAttributeMapInfo mapInfo = null;

			if (attributName.equals(ATTR_OBJECT_ATTR_MAPPING) || attributName.equals(ATTR_VPM_TO_MX_TYPE_ATTR_MAPPING) ||  attributName.equals(ATTR_MX_TO_VPM_EXT_ATTR_MAPPING) || attributName.equals(ATTR_VPM_TO_MX_EXT_ATTR_MAPPING)
					|| attributName.equals(ATTR_MX_TO_VPLM_RES_PROD_ATTR_MAPPING)) 
			{

				mapInfo = new VPLMIntegBOAttributeMapInfo(toString, context);
			}
			else if (attributName.equals(ATTR_REL_ATTR_MAPPING) || attributName.equals(ATTR_VPM_TO_MX_REL_ATTR_MAPPING)) 
			{
				mapInfo = new VPLMIntegRelAttributeMapInfo(toString, context);
			}

			return mapInfo;
		}
	}
	
	// Auto Name Series mapping between VPM and MBOM
	public String getAutoNameSeriesValue(Context context, String fromType) throws MatrixException 
	{
		
		// Uses the same search as getNavigationRelation: from fromType's own position in
		// getBaseTypesList onward, the first type with an auto name series wins, and null input
		// gives null.
		VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getNavigationRelation fromType:"
				+ fromType);

		String autoNameSeries = null;
		try 
		{
			if (fromType == null) 
			{
				return null;
			}

			List<String> fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(
					context,fromType);
			int i = fromTypeList.indexOf(fromType);

			while (i < fromTypeList.size()) {
				String curFromType = fromTypeList.get(i);
				VPLMIntegTraceUtil.trace(context, "testing fromType:"
						+ curFromType);
				autoNameSeries = typeVPMtoBOMAutoNameSeries.get(curFromType);
				if (autoNameSeries != null) 
				{
					VPLMIntegTraceUtil.trace(context, "found Nav Rel:"
							+ autoNameSeries);
					break;
				}
				i++;
			}
		} finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegParamObject.getNavigationRelation");
		}

		return autoNameSeries;
	}
	
	
	/**
	 * Parses lines "type[,policy]|target" into policy then type then rule list; for example
	 * "Part,Prod|X" adds a rule under policy Prod and type Part, and "Part|X" under DEFAULT and
	 * Part.
	 */
	private Map<String,Map<String,List<VPLMIntegTypeMapInfo>>> readTypeMapping(String attributName)
	{
		VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readRelationTypeandPolicy");

		Map<String, Map<String,List<VPLMIntegTypeMapInfo>>> typePolicyMap = new HashMap<String,Map<String,List<VPLMIntegTypeMapInfo>>>();
		
		Map<String,List<VPLMIntegTypeMapInfo>> typeMap = new HashMap<String, List<VPLMIntegTypeMapInfo>>();

		String val = getAttributeValueFromParamObject(attributName);
		if (val != null && val.length() > 0) 
		{
			StringTokenizer tokenzier = new StringTokenizer(val, "\n");
			while (tokenzier.hasMoreElements()) 
			{
				String mapStr = tokenzier.nextToken();
				String fromString = null;
				String toString = null;
				
				VPLMIntegTypeMapInfo typeMapInfo = null;
				// A line without '|' is skipped. An empty left side makes nextToken throw
				// NoSuchElementException.
				int index = mapStr.indexOf('|');
				if (index < 0) {
					continue;
				}
				fromString= mapStr.substring(0, index);
				toString = mapStr.substring(index + 1);
				VPLMIntegTraceUtil.trace(_context, new StringBuffer("L to R: fromSring:")
				.append(fromString).append("  toString:")
				.append(toString).toString());
				
				 // The whole line is passed for class selection, so the CONFIGURED or "[JPO"
				 // marker may appear on either side of '|'.
				 typeMapInfo = getTypeMapInfoObj(mapStr, toString);
				 
				 StringTokenizer strTokPolicyType = new StringTokenizer(fromString, ",");
				 String type = null;
				 String policy = "DEFAULT";// Default policy
				 
				 // Only the first two comma tokens are used; any further token on the left side is
				 // ignored.
				 if(strTokPolicyType.countTokens() >1)
				 {
					 type = strTokPolicyType.nextToken();
					 policy = strTokPolicyType.nextToken();
				 }
				 else
				 {
					 type = strTokPolicyType.nextToken();
				 }
				 
				 // Policy buckets are reused across lines, so lines for the same policy and type
				 // append to one list.
				 typeMap = typePolicyMap.get(policy);
				 if(typeMap == null)
				 {
					 typeMap = new HashMap<String,List<VPLMIntegTypeMapInfo>>();
				 }
				 
				 List<VPLMIntegTypeMapInfo> typeMapInfoList = typeMap.get(type);
				 if (typeMapInfoList == null) 
				 {
					 typeMapInfoList = new ArrayList<VPLMIntegTypeMapInfo>();
				  }
				 typeMapInfoList.add(typeMapInfo);
				 typeMap.put(type, typeMapInfoList);
				 typePolicyMap.put(policy, typeMap);
					
			}
		}

		VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readRelationTypeandPolicy");

		return typePolicyMap;
	}
	/**
	 * Picks the policy bucket for the direction, defaulting an empty or null policy to DEFAULT,
	 * and concatenates the rules of fromType and its base list; a policy without rules gives an
	 * empty list.
	 */
	private List<VPLMIntegTypeMapInfo> getTypeMappingData(Context context,String fromType, boolean dir , String iPolicy) throws MatrixException {
		List<VPLMIntegTypeMapInfo> listTypeMapInfo;
		List<String> fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context, fromType);

		String defaultPolicyName = iPolicy;
		if(defaultPolicyName == null || defaultPolicyName.isEmpty())
		defaultPolicyName = "DEFAULT";
		if (!dir)
			listTypeMapInfo = getMapInfoType(typeMapVPLMtoM1.get(defaultPolicyName), fromTypeList);
		else
			listTypeMapInfo = getMapInfoType(typeMap.get(defaultPolicyName), fromTypeList);

		return listTypeMapInfo;
	}
	
	private static VPLMIntegTypeMapInfo getTypeMapInfoObj( String mapStr , String toString)
	{
		VPLMIntegTypeMapInfo mapInfo = null;

		// CONFIGURED is checked before "[JPO", so a line containing both becomes a
		// VPLMIntegTypeMapECCVPM; lines with neither get a plain VPLMIntegTypeMap.
		if(mapStr.indexOf(CONFIGURED)!= -1 )
		{
			mapInfo = new VPLMIntegTypeMapECCVPM(toString);

		}
		else if( mapStr.indexOf("[JPO") != -1)
		{
			mapInfo = new VPLMIntegTypeMapJPO(toString);

		}
		else
		{
			mapInfo = new VPLMIntegTypeMap(toString);
			
			
		}
		
		return mapInfo;
	}
	
	/**
	 * Builds a fresh instance for every revision found and replaces any cached entry for it; a
	 * constructor failure throws after earlier revisions were already replaced. Returns true
	 * whenever it completes.
	 */
	public static boolean updateParamObjectTable(Context iContext ) throws MatrixException
	{
		List<String> synParamObj = getRevisionsOfSynchParamObject(iContext);
		VPLMIntegParamObject paramObject = null;
		for(String sRev: synParamObj)
		{
			if(sRev!=null && sRev.length() !=0)
			{
				// The fixed type and name here are the same ones getPostAttachAttributeMapping and
				// isPostAttachmentActive pass to getInstance.
				paramObject = new VPLMIntegParamObject(iContext, "VPLMInteg-SynchParameters", "vplm", sRev);
				paramObjectTable.put(sRev, paramObject);
			}
		}
		return true;
	}
	
	private static List<String>  getRevisionsOfSynchParamObject(Context iContext) 
	{
		List<String> relRet = new ArrayList<String>();
		String strOut = "";
		int s=0;
		StringTokenizer strTok = null;
		MQLCommand cmd = new MQLCommand();

		try 
		{
			// A failed command leaves the output empty, so the method returns an empty list.
			if (cmd.executeCommand(iContext,
					"temp query bus $1 $2 $3 select $4 dump $5 recordsep $6;",
					new String[] { "VPLMInteg-SynchParameters", "*", "*", "id", "%", "@" }))
			{
				strOut = cmd.getResult();
			}
			if ((strOut != null) && (strOut.length() > 0)) 
			{
				// Records are split at '@' and their count fixes the array size used below.
				strTok = new StringTokenizer(strOut, "@");
				s = strTok.countTokens();
			}
			if ((strTok != null) && (s != 0)) 
			{
				String[] strSynObj = new String[s];
				int i;
				for (i = 0; i < s; i++)
				{
					strSynObj[i] = strTok.nextToken();
				}

				for (i = 0; i < strSynObj.length; i++)
				{
					String strBusInfo = strSynObj[i];
					StringTokenizer strToken = new StringTokenizer(strBusInfo,
							"%");
					// each record is type%name%revision%id
					while (strToken.hasMoreTokens())
					{
						String strType = strToken.nextToken();
						String strName = strToken.nextToken();
						String strRev = strToken.nextToken();
						String strId = strToken.nextToken();
						// Only the third field, the revision, is kept; revisions appear in query
						// output order.
						relRet.add(strRev);
					}
				}
			}
		} catch (Exception exp) {
			// Any exception, including a record with too few fields, is printed and the revisions
			// collected so far are returned.
			exp.printStackTrace();
		}

		return relRet;
	}
	
	/**
	 * This reads the maps of the instance for the context's solution.
	 */
	public static List<Map<String,String>> getPostAttachAttributeMapping(Context context , String fromType, boolean dir)	
	throws MatrixException
	{
		List<Map<String,String>> listAttrMapInfo;
		List<String> fromTypeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,fromType);
		// The type and name only matter when no instance for the solution exists yet.
		VPLMIntegParamObject paramObject = getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		// Matrix-to-VPLM reads the BOM-to-VPM map, whose keys are the BOM types and whose entries
		// map BOM attributes to VPM attributes.
		if(dir == MX_TO_VPLM_DIRECTION)
		 listAttrMapInfo = getMapInfoData(paramObject.attrMapPostAttachBOMtoVPM, fromTypeList);
		else
		listAttrMapInfo = getMapInfoData(paramObject.attrMapPostAttachVPMtoBOM, fromTypeList);
		
		return listAttrMapInfo;
	}
	
	/**
	 * Concatenates the per-type lists of single-entry maps in the order of typeList, skipping
	 * types without rules.
	 */
	private static List<Map<String,String>> getMapInfoData(Map<String, List<Map<String,String>>>  mapList, List<String> typeList) 
	{
		List<Map<String,String>> mapInfoList = new ArrayList<Map<String,String>>();
		Map<String,String> mapData = null;
		for (int index=0; index<typeList.size(); index++) 
		{
			List<Map<String,String>> mapInfo = mapList.get(typeList.get(index));
			if (mapInfo != null) 
			{
				mapInfoList.addAll(mapInfo);
			}
		}
		return mapInfoList;
	}
	
	/**
	 * Both post-attachment maps belong to this instance, that is to its solution. An instance
	 * whose attribute is empty leaves them empty.
	 */
	private void readPostAttachAttributeMapping(String attributName)
		{
		VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readPostAttachAttributeMapping");
			String val = getAttributeValueFromParamObject(attributName);
			if (null != val && val.length() > 0) 
			{
				StringTokenizer tokenzier = new StringTokenizer(val, "\n");
				while (tokenzier.hasMoreElements()) 
				{
					String mapStr = tokenzier.nextToken();
					int index = mapStr.lastIndexOf('|');
					int index1 = mapStr.indexOf(']');
					// Same acceptance rule as readAttributeMapping: the last '|' must be past
					// position 0 and after the first ']'.
					if(index > 0 && index > index1)
					{
						String vpmTypeStr = null;
						String bomTypeStr = null;
						String vpmAttrStr = null;
						String bomAttrStr = null;
						
						// Each line has the form "vpmType,vpmAttr|bomType,bomAttr", split at the
						// first '|' and then at the first ',' on each side. For example,
						// "A,a1|B,b1" adds {a1=b1} under A for VPM to BOM and {b1=a1} under B for
						// BOM to VPM. A line with a side without a comma is traced and skipped.
						index = mapStr.indexOf('|');
						vpmTypeStr = mapStr.substring(0, index);
						bomTypeStr = mapStr.substring(index + 1);
						StringBuffer strBuff = new StringBuffer();
						strBuff.append("L to R: fromSring:")
						.append(vpmTypeStr).append("  toString:")
						.append(bomTypeStr);
						VPLMIntegTraceUtil.trace(_context, strBuff.toString());
						
						index = vpmTypeStr.indexOf(',');
						index1 = bomTypeStr.indexOf(',');
						if (index < 0 || index1 < 0) {
							VPLMIntegTraceUtil.trace(_context, "[VPLMIntegParamObject:readPostAttachAttributeMapping] Wrong Attribute mapping : " + mapStr);
							continue;
						}
						
						String fromVPMType = vpmTypeStr.substring(0, index);
						String fromVPMAttr = vpmTypeStr.substring(index + 1);
						
						String toBOMType = bomTypeStr.substring(0, index1);
						String toBOMAttr = bomTypeStr.substring(index1 + 1);
						
						
						// VPM to BOM
						List<Map<String,String>> mapListVPMtoBOM = attrMapPostAttachVPMtoBOM.get(fromVPMType);
						if(null == mapListVPMtoBOM  )
							mapListVPMtoBOM = new ArrayList<>();
						Map<String,String> attrMap = new HashMap<>();
						attrMap.put(fromVPMAttr, toBOMAttr);
						mapListVPMtoBOM.add(attrMap);
						
						// Repeated VPM types append to their list, so one type can carry several
						// attribute pairs.
						attrMapPostAttachVPMtoBOM.put(fromVPMType, mapListVPMtoBOM);
						
						// BOM to VPM
						List<Map<String,String>> mapListBOMtoVPM = attrMapPostAttachBOMtoVPM.get(toBOMType);
						if(null == mapListBOMtoVPM  )
							mapListBOMtoVPM = new ArrayList<>();
						Map<String,String> attrMap1 = new HashMap<>();
						attrMap1.put(toBOMAttr, fromVPMAttr);
						mapListBOMtoVPM.add(attrMap1);
						
						// The reverse entry swaps the attributes, so each accepted line always
						// feeds both maps.
						attrMapPostAttachBOMtoVPM.put(toBOMType, mapListBOMtoVPM);
				}
				else
				{
					VPLMIntegTraceUtil.trace(_context, "[VPLMIntegParamObject:readAttributeMapping] Wrong Attribute mapping : "+mapStr);
				}
			}
		}
			VPLMIntegTraceUtil.trace(_context, "VPLMIntegParamObject.readPostAttachAttributeMapping");

		}
		
		
		/**
		 * Both maps of the context's solution are filled together from the same lines, so either
		 * both are empty or neither is.
		 */
		public static boolean isPostAttachmentActive(Context context) throws MatrixException
		{
			  // Reads the instance for the context's solution, building it if it is not yet
			  // cached.
			  VPLMIntegParamObject paramObject = getInstance(context, "VPLMInteg-SynchParameters", "vplm");
			  return (null != paramObject.attrMapPostAttachVPMtoBOM && null != paramObject.attrMapPostAttachBOMtoVPM
					&& !paramObject.attrMapPostAttachVPMtoBOM.isEmpty() && !paramObject.attrMapPostAttachBOMtoVPM.isEmpty());
		}
		
		public boolean isAutoNameSeriesActive(boolean dir)
		{
			// True only for the VPLM-to-Matrix direction and only when at least one auto name
			// series rule was read.
			return (null != typeVPMtoBOMAutoNameSeries && !typeVPMtoBOMAutoNameSeries.isEmpty() && ! dir);
		}
		

	}
