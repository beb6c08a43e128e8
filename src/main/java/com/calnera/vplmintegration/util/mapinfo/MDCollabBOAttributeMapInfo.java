/*
 * Copies one mapped attribute from a source business object onto a target business object during
 * synchronization, and records each change as a pair of new and old values. updateAttribute first
 * checks the target's base types or interfaces against the mapping's target type. It then gets the
 * value through getMappedValue, which reads a plain attribute, a $$...$$ system attribute, or the
 * result of an expression tree fed by all attributes and system attributes. System attributes come
 * from the struct-collab cached attribute info when that call is active and a cache exists, and
 * from the database otherwise. A value is checked against the configured bad-character properties
 * before it is written, and mass values are rescaled through MQL dimension queries.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.FrameworkProperties;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MDCollabBOAttributeMapInfo extends MdCollabAttributeMapInfo {
	public MDCollabBOAttributeMapInfo(String str, Context context) throws VPLMIntegException {
		super(str, context);
	}

	@Override
	public boolean updateAttribute(Context context, VPLMBusEntity source, VPLMBusEntity target) throws VPLMIntegException {
		// Delegates with a throwaway list, so the change pairs are discarded and only the boolean
		// result reaches the caller.
		return updateAttribute(context, source, target, new ArrayList());
	}

	@Override
	public boolean updateAttribute(Context context, VPLMBusEntity source, VPLMBusEntity target, List<String> changedValues) throws VPLMIntegException {
		// If either side is not a business object (a connection, for example), the mapping does
		// nothing and reports no change.
		if ((!(source instanceof VPLMBusObject)) || (!(target instanceof VPLMBusObject)))
			return false;

		VPLMIntegTraceUtil.trace(context, "From Attribute: " + this._fromAttribute);
		VPLMIntegTraceUtil.trace(context, "To Attribute: " + this._toAttribute);

		boolean bool = false;
		// The base type list is matched through its toString text, so _toType counts if it appears
		// anywhere in that text, while interfaces must match exactly. If neither matches, nothing
		// is read or written and false is returned.
		List baseTypes = MdCollabDictionaryUtilities.getBaseTypesList(context, target.getBasicTypeName());
		Set interfaces = target.getInterfaces();
		if ((baseTypes.toString().contains(this._toType)) || (interfaces.contains(this._toType))) {
			String strMappedValue = getMappedValue(context, source);

			// Mass values are converted to the unit of the target attribute
			if (_fromAttribute.equalsIgnoreCase(IRPCNaming.ATTRIB_V_WCG_DEC_MASS))
				strMappedValue = managedAttributeDecMass(context, strMappedValue, _toAttribute);

			// Receives the previous value from setSystemAttributeValue, which becomes the old half
			// of the recorded change pair.
			String older = "";
			// A target name starting with $$, such as $$Name$$ or $$Description$$, is a system
			// attribute. It is read and written through the parent's system attribute accessors
			// rather than as a plain attribute.
			if (this._toAttribute.indexOf("$$") == 0) {
				String fromStrValue = getSystemAttributeValue(context, (VPLMBusObject) target, this._toAttribute);

				// The target is written only when the value really changes, so an equal value adds
				// nothing to changedValues and returns false.
				if (!strMappedValue.equals(fromStrValue)) {
					// Validation runs before the write, so a bad character throws and leaves the
					// target untouched. The source object is passed only to build the error
					// message.
					checkInvalidCharsInBusObjAttributes(context, this._toAttribute, strMappedValue, (VPLMBusObject) source);
					older = setSystemAttributeValue(context, (VPLMBusObject) target, this._toAttribute, strMappedValue);
					// In a struct-collab call the cached attribute info of the target is also
					// given the new value, so later reads through
					// getSystemAttributeValuesFromCache see it.
					if (MdNavBusCollabFactory.isStructCollabCall(context)) {
						Hashtable attributeInfo = new Hashtable();
						INavBusCollabObject bocd;
						try {
							bocd = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, target.getBasicTypeName(), target.getIdPhysical());
						} catch (Exception exc) {
							// Any failure while looking up the collab object is wrapped, so
							// callers only ever see VPLMIntegException.
							throw new VPLMIntegException(exc);
						}
						attributeInfo.put(this._toAttribute, strMappedValue);
						// The cache readers take the name from "name" and, for VPLM types, the
						// description from V_description, so those keys get the new value too.
						if (this._toAttribute.equalsIgnoreCase(ATTR_APPEND_SUFFIX_NAME))
							attributeInfo.put(SELECT_NAME, strMappedValue);
						else if (this._toAttribute.equalsIgnoreCase(ATTR_APPEND_SUFFIX_DESCRIPTION) && IRPCNaming.isVPLMType((VPLMBusObject) target))
							attributeInfo.put(IRPCNaming.ATTRIB_V_DESCRIPTION, strMappedValue);
						bocd.setAttributeInfo(attributeInfo);
					}

					// Each change adds two entries, the new value first and then the old one. An
					// empty string is stored as two quote characters so it stays visible. Example:
					// a name changed from empty to A adds A, then the two-quote marker.
					if (strMappedValue.equals(""))
						changedValues.add("\"\"");
					else
						changedValues.add(strMappedValue);

					if (older.equals(""))
						changedValues.add("\"\"");
					else
						changedValues.add(older);

					bool = true;
				}
			} else {
				// For a plain attribute, the value read before the write serves as the old half of
				// the change pair.
				String fromStrValue2 = target.getAttributeValue(this._toAttribute);
				if (!strMappedValue.equals(fromStrValue2)) {
					checkInvalidCharsInBusObjAttributes(context, this._toAttribute, strMappedValue, (VPLMBusObject) source);
					target.setAttributeValue(this._toAttribute, strMappedValue);
					if (strMappedValue.equals(""))
						changedValues.add("\"\"");
					else
						changedValues.add(strMappedValue);

					if (fromStrValue2.equals(""))
						changedValues.add("\"\"");
					else
						changedValues.add(fromStrValue2);

					bool = true;
				}
			}
		}

		return bool;
	}

	// Reads the dimension of the given attribute, null if the query fails
	private static String getDimensionForMassAttribute(Context context, final String TDAt) throws VPLMIntegException {
		String dim = null;
		boolean execCmdRes = false;
		// The $1 and $2 placeholders are bound from the argument array, so the attribute name is
		// passed as a parameter and not spliced into the command text.
		final String MQL_GET_ATTR_DIM = "print attribute $1 select $2 dump;";
		MQLCommand mql = new MQLCommand();
		try {
			execCmdRes = mql.executeCommand(context, MQL_GET_ATTR_DIM, new String[] { TDAt, "dimension" });
		} catch (MatrixException exc) {
			throw new VPLMIntegException(exc);
		}

		// If executeCommand returns false, dim stays null, and managedAttributeDecMass treats that
		// as no dimension.
		if (execCmdRes) {
			dim = mql.getResult().trim();
		}

		return dim;
	}

	// Reads the multiplier of a unit in a dimension, 1.0 if the query fails
	private static double getMultiplierInDimensionForUnit(Context context, String dim, final String unit) throws VPLMIntegException {
		double multiplier = 1.0;
		final String MQL_GET_MULTI_UNIT = "print dimension $1 select $2 dump;";
		// When called from managedAttributeDecMass, this selectable reads unit[kg].multiplier.
		final String sUnitMultiplier = "unit[" + unit + "].multiplier";
		boolean execCmdRes = false;

		MQLCommand mql = new MQLCommand();
		try {
			execCmdRes = mql.executeCommand(context, MQL_GET_MULTI_UNIT, new String[] { dim, sUnitMultiplier });
		} catch (MatrixException exc) {
			throw new VPLMIntegException(exc);
		}

		if (execCmdRes) {
			// The raw MQL output is parsed as a double, and a non-numeric result throws
			// NumberFormatException, which is not wrapped.
			multiplier = Double.valueOf(mql.getResult());
		}

		return multiplier;
	}

	@Override
	public String getMappedValue(final Context context, final VPLMBusEntity entity) throws VPLMIntegException {
		VPLMBusObject busObject;
		if (!(entity instanceof VPLMBusObject)) {
			return null;
		} else {
			busObject = (VPLMBusObject) entity;
		}

		String mapped_value = "";
		if (_toCompute == true) {

			// For a computed mapping, the expression map starts with the $$...$$ system
			// attributes, and each regular attribute of the source is then added on top.
			Map<String, String> map = getSystemAttributeValues(context, busObject);

			// Each entry of the map returned for a null argument is taken as an attribute name and
			// its stored value, and serves as the default handed to getAttributeValue.
			final Map<String, String> neededAttr = entity.getAttributesValue(null);

			for (Map.Entry<String, String> attr : (neededAttr).entrySet()) {
				final String attrKey = attr.getKey();
				final String defaultValue = attr.getValue();

				// A VPLM source's enum indexes become their text before they enter the
				// expression map.
				final String attrValue = getAttributeValue(context, busObject, attrKey, defaultValue);

				map.put(attrKey, attrValue);
			} // end for(forEach)

			final Map<String, String> finalMap = map;
			mapped_value = analyseExpressionTree(this._treeRoot, finalMap);

		} // end if
		else {

			// A $$-prefixed source is a system attribute and skips enum conversion. Any other
			// source attribute goes through getAttributeValue.
			if (this._fromAttribute.indexOf("$$") == 0) {
				mapped_value = getSystemAttributeValue(context, busObject, _fromAttribute);
			} else {

				final String defaultValue = entity.getAttributeValue(_fromAttribute);
				mapped_value = getAttributeValue(context, busObject, _fromAttribute, defaultValue);
			}
		} // end else

		return mapped_value;
	}

	/**
	 * For a VPLM source, the stored value is an integer index and is turned into the enum text; a
	 * non-numeric or empty value makes parseInt throw. For any other source of a direct mapping,
	 * the text is turned into its index using the target type and attribute, not the attribute
	 * passed in; a computed mapping's operands are left as they are.
	 */
	private String getAttributeValue(final Context context, final VPLMBusObject busObject, final String attribute, final String attrValue) throws VPLMIntegException {
		String returnedValue = attrValue;
		if (IRPCNaming.isVPLMType(busObject)) {
			// Type and attribute names are converted to their dictionary form before the enum
			// lookup.
			String vplmType = MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(context, busObject.getBasicTypeName());
			String vplmAttr = MdCollabDictionaryUtilities.convertMatrixAttrToVPLMAttr(attribute);
			if (MdCollabDictionaryUtilities.isEnumAttribute(context, vplmType, vplmAttr)) {
				returnedValue = MdCollabDictionaryUtilities.getEnumValue(context, vplmType, vplmAttr, Integer.parseInt(attrValue));
			}
		} else if (!_toCompute) {
			String vplmType = MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(context, _toType);
			String vplmAttr = MdCollabDictionaryUtilities.convertMatrixAttrToVPLMAttr(_toAttribute);
			if (MdCollabDictionaryUtilities.isEnumAttribute(context, vplmType, vplmAttr)) {
				returnedValue = Integer.toString(MdCollabDictionaryUtilities.getEnumValue(context, vplmType, vplmAttr, attrValue));
			}
		}
		return returnedValue;
	}

	/**
	 * Chooses where the $$...$$ map comes from. The cache is used only in a struct-collab call
	 * where the collab object already holds attribute info, and every other case reads the
	 * database.
	 */
	public static Map<String, String> getSystemAttributeValues(final Context context, final VPLMBusObject object) throws VPLMIntegException {

		Map<String, String> map = new Hashtable<String, String>(12);
		Map<String, String> systemAttributes = map;

		if (MdNavBusCollabFactory.isStructCollabCall(context)) {
			INavBusCollabObject obj = null;

			try {
				obj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, object.getBasicTypeName(), object.getIdPhysical());

			} catch (Exception e) {
				// A lookup failure is wrapped and rethrown instead of falling back to the database
				// path.
				throw new VPLMIntegException(e);
			}

			// Use the cached attribute info when available
			Map attributeInfo = obj.getAttributeInfo();
			if (attributeInfo != null) {
				systemAttributes = getSystemAttributeValuesFromCache(context, object, obj);

			} else {
				systemAttributes = getSystemAttributeValuesFromDB(context, object);
			}
		} else {
			systemAttributes = getSystemAttributeValuesFromDB(context, object);
		}

		return systemAttributes;
	}

	/**
	 * Reads each system attribute straight from the object. Name, vault, policy, revision and
	 * owner come from selectables, organization and project from an MQL query, and the ADK id and
	 * basic type name from the object.
	 */
	private static Map<String, String> getSystemAttributeValuesFromDB(final Context context, final VPLMBusObject object) throws VPLMIntegException {

		Map<String, String> map = new Hashtable<String, String>(12);
		Map<String, String> systemAttributes = map;
		String value = "";

		if (IRPCNaming.isVPLMType(object)) {
			// For VPLM types the description is read from the V_description attribute,
			// still exposed as $$Description$$
			value = object.getAttributeValue(IRPCNaming.ATTRIB_V_DESCRIPTION);
		} else {
			value = object.getSelectableValue(SELECT_DESCRIPTION);
		}

		systemAttributes.put(ATTR_APPEND_SUFFIX_DESCRIPTION, value);
		systemAttributes.put(ATTR_APPEND_SUFFIX_NAME, object.getSelectableValue(SELECT_NAME));

		// Modified and originated dates go through getSelectableValueAsDate and parseDateFormat,
		// the same conversion the cache path applies, so both paths give the same text format.
		systemAttributes.put(ATTR_APPEND_SUFFIX_MODIFIED,
				MdCollabAttributeMapInfo
						.parseDateFormat(VPLMBusEntity.getSelectableValueAsDate(context, object.getSelectableValue(SELECT_MODIFIED)))

		);
		systemAttributes.put(ATTR_APPEND_SUFFIX_ORIGINATED,
				MdCollabAttributeMapInfo
						.parseDateFormat(VPLMBusEntity.getSelectableValueAsDate(context, object.getSelectableValue(SELECT_ORIGINATED)))

		);
		systemAttributes.put(ATTR_APPEND_SUFFIX_VAULT, object.getSelectableValue(SELECT_VAULT));
		systemAttributes.put(ATTR_APPEND_SUFFIX_POLICY, object.getSelectableValue(SELECT_POLICY));
		systemAttributes.put(ATTR_APPEND_SUFFIX_REVISION, object.getSelectableValue(SELECT_REVISION));
		systemAttributes.put(ATTR_APPEND_SUFFIX_OWNER, object.getSelectableValue(SELECT_OWNER));
		// Attribute $$Organization$$
		systemAttributes.put(ATTR_APPEND_SUFFIX_ORGANIZATION, mqlGetSingleBasicAttribute(context, object, SELECT_ATTRIBUTE_ORGANIZATION));

		// Attribute $$Project$$
		systemAttributes.put(ATTR_APPEND_SUFFIX_PROJECT, mqlGetSingleBasicAttribute(context, object, SELECT_ATTRIBUTE_PROJECT));

		// $$ObjectId$$ is taken from the object itself in both the database and the cache path.
		systemAttributes.put(ATTR_APPEND_SUFFIX_OID, object.getIdForADK());
		systemAttributes.put(ATTR_APPEND_SUFFIX_TYPE, object.getBasicTypeName());

		return systemAttributes;

	}

	/**
	 * Fills the same keys as getSystemAttributeValuesFromDB, but takes the values from the collab
	 * object's attribute info map. Each failure is rethrown with a message naming the $$ key
	 * involved.
	 */
	private static Map<String, String> getSystemAttributeValuesFromCache(final Context context, final VPLMBusObject object, final INavBusCollabObject obj) throws VPLMIntegException {
		Map<String, String> map = new Hashtable<String, String>(12);

		Map<String, String> systemAttributes = map;
		String value = "";

		try {
			if (IRPCNaming.isVPLMType(object)) {
				// For VPLM types the description is read from the V_description attribute,
				// still exposed as $$Description$$
				value = (String) obj.getAttributeInfo().get(IRPCNaming.ATTRIB_V_DESCRIPTION);
			} else {
				// For non-VPLM types the cache keeps the description under the $$Description$$ key
				// itself.
				value = (String) obj.getAttributeInfo().get(ATTR_APPEND_SUFFIX_DESCRIPTION);
			}
		} catch (VPLMIntegException e) {
			throw new VPLMIntegException("Error when getting the attribute " + ATTR_APPEND_SUFFIX_DESCRIPTION, e);
		}

		try {
			// Hashtable rejects null values, so a description missing from the cache throws here
			// and is reported as an error on $$Description$$.
			systemAttributes.put(ATTR_APPEND_SUFFIX_DESCRIPTION, value);
		} catch (Exception e) {
			throw new VPLMIntegException("Error when getting the attribute " + ATTR_APPEND_SUFFIX_DESCRIPTION, e);
		}

		// The cached attribute info holds the name under "name"
		try {
			systemAttributes.put(ATTR_APPEND_SUFFIX_NAME, (String) obj.getAttributeInfo().get(SELECT_NAME));
		} catch (Exception e) {
			throw new VPLMIntegException("Error when getting the attribute " + ATTR_APPEND_SUFFIX_NAME, e);
		}

		List<String> list = Arrays.asList(new String[] { ATTR_APPEND_SUFFIX_MODIFIED, ATTR_APPEND_SUFFIX_ORIGINATED });

		for (String s : list) {
			try {
				// The cached date text goes through the same date parsing and formatting as in the
				// database path.
				systemAttributes.put(s, parseDateFormat(VPLMBusEntity.getSelectableValueAsDate(context, (String) obj.getAttributeInfo().get(s))));
			} catch (Exception e) {
				throw new VPLMIntegException("Error when getting the attribute " + s, e);
			}
		}

		list = Arrays.asList(new String[] { ATTR_APPEND_SUFFIX_VAULT, ATTR_APPEND_SUFFIX_POLICY, ATTR_APPEND_SUFFIX_REVISION,
				ATTR_APPEND_SUFFIX_OWNER, ATTR_APPEND_SUFFIX_ORGANIZATION, ATTR_APPEND_SUFFIX_PROJECT });

		for (String s : list) {
			try {
				// A key missing from the cache yields null, which the Hashtable rejects, so the
				// failure is reported under that key.
				systemAttributes.put(s, (String) obj.getAttributeInfo().get(s));
			} catch (Exception e) {
				throw new VPLMIntegException("Error when getting the attribute " + s, e);
			}
		}

		systemAttributes.put(ATTR_APPEND_SUFFIX_OID, object.getIdForADK());

		// Here the type comes from the collab object's oxid, whereas the database path takes the
		// object's basic type name.
		systemAttributes.put(ATTR_APPEND_SUFFIX_TYPE, obj.getOxid().getType());

		return systemAttributes;
	}

	/**
	 * These are the selectables read from the object; name is also the key under which the cache
	 * stores the object name.
	 */
	private static final String SELECT_NAME = "name";
	private static final String SELECT_DESCRIPTION = "description";
	private static final String SELECT_MODIFIED = "modified";
	private static final String SELECT_ORIGINATED = "originated";
	private static final String SELECT_VAULT = "vault";
	private static final String SELECT_POLICY = "policy";
	private static final String SELECT_REVISION = "revision";
	private static final String SELECT_OWNER = "owner";
	private static final String SELECT_ATTRIBUTE_ORGANIZATION = "organization";
	private static final String SELECT_ATTRIBUTE_PROJECT = "project";

	/**
	 * These are the keys of the system attribute map. A mapping names a system attribute by one of
	 * these $$-wrapped keys.
	 */
	private static final String ATTR_APPEND_SUFFIX_OID = "$$ObjectId$$";
	private static final String ATTR_APPEND_SUFFIX_DESCRIPTION = "$$Description$$";
	private static final String ATTR_APPEND_SUFFIX_NAME = "$$Name$$";
	private static final String ATTR_APPEND_SUFFIX_MODIFIED = "$$Modified$$";
	private static final String ATTR_APPEND_SUFFIX_ORIGINATED = "$$Originated$$";
	private static final String ATTR_APPEND_SUFFIX_VAULT = "$$Vault$$";
	private static final String ATTR_APPEND_SUFFIX_POLICY = "$$Policy$$";
	private static final String ATTR_APPEND_SUFFIX_REVISION = "$$Revision$$";
	private static final String ATTR_APPEND_SUFFIX_OWNER = "$$Owner$$";
	private static final String ATTR_APPEND_SUFFIX_ORGANIZATION = "$$Organization$$";
	private static final String ATTR_APPEND_SUFFIX_PROJECT = "$$Project$$";
	private static final String ATTR_APPEND_SUFFIX_TYPE = "$$Type$$";

	// Before any call to import is done, check if string contains bad char
	public static void checkInvalidCharsInBusObjAttributes(Context context, String matrixAttr, String strToCheck, VPLMBusObject bo) throws VPLMIntegException {
		try {
			if (matrixAttr.equalsIgnoreCase(ATTR_APPEND_SUFFIX_NAME)) {

				String s = FrameworkProperties.getProperty(context, "emxFramework.Javascript.NameBadChars");
				if ((null != s) && (false == s.isEmpty())) {
					char charToCheck;
					for (int i = 0; i < strToCheck.length(); i++) {
						charToCheck = strToCheck.charAt(i);
						if ((!Character.isWhitespace(charToCheck)) && (s.indexOf("" + charToCheck) > -1)) {
							Object objForMsg[] = new Object[2];
							// The message arguments wrap the bad-character list, and the object's
							// name and revision, in CDATA markers.
							objForMsg[0] = "<![CDATA[ SPS " + s + " SPE ]]>";
							objForMsg[1] = "<![CDATA[ SPS " + bo.getSelectableValue("name") + " " + bo.getSelectableValue("revision") + " SPE ]]>";

							throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharInName", objForMsg));
						}
					}
				}
			} else if (matrixAttr.equalsIgnoreCase(ATTR_APPEND_SUFFIX_DESCRIPTION)) {

				String s = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");
				if ((null != s) && (false == s.isEmpty())) {
					char charToCheck;
					for (int i = 0; i < strToCheck.length(); i++) {
						charToCheck = strToCheck.charAt(i);
						if ((!Character.isWhitespace(charToCheck)) && (s.indexOf("" + charToCheck) > -1)) {
							throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharInDesp",
									new Object[] { s, bo }));
						}
					}
				}
			} else {

				String s = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");
				if ((null != s) && (false == s.isEmpty())) {
					char charToCheck;
					for (int i = 0; i < strToCheck.length(); i++) {
						charToCheck = strToCheck.charAt(i);
						if ((!Character.isWhitespace(charToCheck)) && (s.indexOf("" + charToCheck) > -1)) {
							// The error message names the attribute in its VPLM form.
							String matrixAttributeName = MdCollabDictionaryUtilities.convertMatrixAttrToVPLMAttr(matrixAttr);
							throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharinAttrValue",
									new Object[] { s, matrixAttributeName, bo });
						}
					}
				}
			}
		} catch (matrix.util.MatrixException me) {
			throw new VPLMIntegException(me);
		}
	}

	// Converts a mass value to kg in the dimension of the target attribute
	public static String managedAttributeDecMass(Context context, String newWeightToApply,String toTDAt) throws VPLMIntegException {
		final String NEW_UNIT = "kg";
		String strDim = "no_one";
		double factor = 1.0;
		try {
			// In the legacy weight environment the factor is fixed at 1000 and no query runs.
			// Otherwise it is the multiplier of kg in the target attribute's dimension, staying
			// 1.0 when no dimension is found or a query returns false.
			if (VPLMIntegrationEnvVariable.isLegacyWeightCollaborationActive(context)) {
				factor = 1000.0;
				VPLMIntegTraceUtil.trace(context, "We are in Legacy Weight Collaboration Environment: Multiplier = " + factor);
			} else {
				// Get dimension of the target attribute
				strDim = getDimensionForMassAttribute(context, toTDAt);
				if ((null != strDim) && (false == strDim.isEmpty())) {
					VPLMIntegTraceUtil.trace(context, "Dimension on ENG Weight Attribute: " + strDim);
					factor = getMultiplierInDimensionForUnit(context, strDim, NEW_UNIT);
					VPLMIntegTraceUtil.trace(context, "Multiplier on " + strDim + " for " + NEW_UNIT + ": " + factor);
				}else{
					VPLMIntegTraceUtil.trace(context,"Dimension not found on ENG attribute. Copy value as it is. Multiplier used is: " + factor);
				}
			}
		} catch (VPLMIntegException v) {
			throw new VPLMIntegException(v);
		}
		
		// Throws NumberFormatException if the incoming value is empty or not numeric.
		BigDecimal valueENG = new BigDecimal(newWeightToApply);
		// The factor is taken from its shortest decimal text, so a factor such as 0.1 stays 0.1;
		// whole factors keep a scale of zero.
		BigDecimal bdFactor = BigDecimal.valueOf(factor).stripTrailingZeros(); // convert to big DECIMAL
		// stripTrailingZeros turns 1000.0 into 1E+3 with scale -3, and setting scale 0 restores
		// 1000. Example: 2.5 times 1000 gives 2500.0 in plain form.
		if (bdFactor.scale() < 0)
			bdFactor = bdFactor.setScale(0);
		String finalValue = valueENG.multiply(bdFactor).toPlainString();

		VPLMIntegTraceUtil.trace(context, "Weight Attribute value to assign to ENG(before conversion): " + newWeightToApply);
		VPLMIntegTraceUtil.trace(context, "Weight Attribute value to assign to ENG(after conversion): " + finalValue);

		return finalValue;
	}

}
