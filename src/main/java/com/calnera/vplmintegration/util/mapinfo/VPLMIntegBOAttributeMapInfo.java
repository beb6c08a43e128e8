/*
 * Maps one attribute of a source business object onto a target business object or a VPLM entity.
 * getMappedValue produces the source value in one of three ways: from a single attribute, from a
 * $$-named system field, or by evaluating the inherited expression tree over all attributes and
 * system fields; getAttributeValue converts enumerated values on the way. Each update method first
 * checks that the target's base types or business interface names include _toType. It then
 * compares the mapped value with the target's current one, writes only when they differ, and
 * returns whether it wrote. Invalid characters raise a MatrixException before any write, and
 * failed VPLM writes are rethrown as MatrixException with a report built on the source.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplm.dictionary.PLMDictionaryServices;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkProperties;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

public class VPLMIntegBOAttributeMapInfo extends VPLMIntegAttributeMapInfo {
	public VPLMIntegBOAttributeMapInfo(String map, Context context) throws MatrixException {
		super(map, context);
	}

	/**
	 * Returns null for anything but a business object. A computed mapping first gets the system
	 * fields from getSystemAttributeValues and then adds every source attribute by name, so an
	 * attribute named like a system key replaces that key before the inherited expression tree is
	 * evaluated over the map.
	 */
	@Override
	public String getMappedValue(Context context, ErrorObject source) throws MatrixException {
		if (!(source instanceof BusinessObject)) {
			return null;
		}

		String valueToSet = null;
		if (_toCompute) {
			Map<String, String> valuesMap = getSystemAttributeValues(context, (BusinessObject) source);
			for (Iterator<?> iter = ((BusinessObject) source).getAttributeValues(context, true).iterator(); iter
					.hasNext();) {
				Attribute sourceAttr = (Attribute) iter.next();
				valuesMap.put(sourceAttr.getName(), getAttributeValue(context, (BusinessObject) source, sourceAttr));
			}

			valueToSet = analyseExpressionTree(_treeRoot, valuesMap);
		} else if (_fromAttribute.indexOf("$$") == 0) {
			valueToSet = getSystemAttributeValue(context, (BusinessObject) source, _fromAttribute);
		} else {
			// A direct mapping reads only the one named attribute and passes it through the enum
			// conversion.
			Attribute sourceAttr = ((BusinessObject) source).getAttributeValues(context, _fromAttribute, true);
			valueToSet = getAttributeValue(context, (BusinessObject) source, sourceAttr);
		}

		return valueToSet;
	}

	/**
	 * Converts enumerated values between the two sides. For a VPLM source, the stored integer
	 * becomes the dictionary's enum text. For any other source of a direct mapping, enum text
	 * becomes its integer for the VPLM target type and attribute; a computed mapping's operands
	 * are left as they are.
	 */
	private String getAttributeValue(Context context, BusinessObject source, Attribute sourceAttr) {
		boolean isVPM = false;
		String valueToGet = sourceAttr.getValue();

		String sourceTypeName = source.getTypeName();

		// The direction of the conversion depends only on whether the source type is a VPLM type.
		if (IRPCNaming.isVPLMType(context, source.getTypeName())) {
			isVPM = true;
		}

		if (isVPM) {

			String plmEntityType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, sourceTypeName);
			String plmEntityAttrName = VPLMxIntegDictionaryUtilities
					.convertMatrixAttrToVPLMAttr(sourceAttr.getName());

			if (VPLMxIntegDictionaryUtilities.isEnumAttribute(plmEntityType, plmEntityAttrName)) {
				// Integer.parseInt throws NumberFormatException if the stored value of an enum
				// attribute is not an integer.
				valueToGet = PLMDictionaryServices.getEnumValue(plmEntityType, plmEntityAttrName,
						Integer.parseInt(valueToGet));
			}

		} else if (!_toCompute) {

			// For a non-VPLM source, the target mapping's type and attribute decide whether the
			// value is enum text; if so, the dictionary integer is returned as its decimal string.
			String plmEntityType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context, _toType);
			String plmEntityAttrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(_toAttribute);

			if (VPLMxIntegDictionaryUtilities.isEnumAttribute(plmEntityType, plmEntityAttrName)) {
				valueToGet = Integer.toString(
						PLMDictionaryServices.getEnumValue(plmEntityType, plmEntityAttrName, valueToGet));
			}
		}

		return valueToGet;
	}

	/**
	 * Writes the mapped value onto the target business object itself. The target is opened first,
	 * then its base types and the names of its business interfaces are gathered. The mapping is
	 * skipped, returning false, unless _toType is among them, so a mapping for a parent type or an
	 * added interface also applies to derived objects.
	 */
	@Override
	public boolean updateAttribute(Context context, ErrorObject source, ErrorObject target) throws MatrixException {
		if ((source instanceof BusinessObject) && (target instanceof BusinessObject)) {
			boolean hasBeenSet = false;

			target.open(context);

			List<?> typeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,
					((BusinessObject) target).getTypeName());

			BusinessInterfaceList targetBi_list = ((BusinessObject) target).getBusinessInterfaces(context);
			List<String> bi_list = new ArrayList<String>(targetBi_list.size());
			for (int i = 0; i < targetBi_list.size(); i++) {
				bi_list.add(((BusinessInterface) (targetBi_list.get(i))).getName());
			}

			if (containsTypeName(typeList, _toType) || bi_list.contains(_toType)) {
				String valueToSet = getMappedValue(context, source);

				// When the source attribute is the one named by IRPCNaming.ATTRIB_V_WCG_DEC_MASS,
				// the value is parsed as a float and multiplied by 1000, e.g. "2.5" becomes
				// "2500.0"; a non-numeric value throws NumberFormatException.
				if (_fromAttribute.equalsIgnoreCase(IRPCNaming.ATTRIB_V_WCG_DEC_MASS)) {
					float fMass = Float.parseFloat(valueToSet);
					valueToSet = Float.toString(1000 * fMass);
				}

				Attribute valueToGet = null;

				boolean isSystemAttribute = false;
				// Target names starting with $$ denote system fields written through
				// setSystemAttributeValue; all other names are stored attributes.
				if (_toAttribute.indexOf("$$") == 0) {
					isSystemAttribute = true;
				}

				if (isSystemAttribute) {
					String currentToAttrValue = getSystemAttributeValue(context, (BusinessObject) target, _toAttribute);
					// The character check runs on the mapped value before the name substitution
					// below, so a name taken from filetrOnFromBO is not checked.
					checkInvalidCharsInFromValues(context, _toAttribute, (BusinessObject) source, valueToSet,
							currentToAttrValue);
					// When filetrOnFromBO is set, a $$Name$$ target receives that object's trimmed
					// name in place of the mapped value.
					if (null != filetrOnFromBO) {
						if (_toAttribute.equalsIgnoreCase("$$Name$$")) {
							valueToSet = filetrOnFromBO.getName().trim();
						}
					}
					// Writing only on a difference keeps the result false for unchanged objects; a
					// null mapped value fails here with NullPointerException.
					if (!(valueToSet.equals(currentToAttrValue))) {
						setSystemAttributeValue(context, (BusinessObject) target, _toAttribute, valueToSet);
						hasBeenSet = true;
					}
				} else {
					valueToGet = ((BusinessObject) target).getAttributeValues(context, _toAttribute, true);
					String currentToAttrValue=valueToGet.getValue();

					if (!(valueToSet.equals(currentToAttrValue))) {
						String strBadCharDesc = FrameworkProperties.getProperty(context,
								"emxFramework.Javascript.BadChars");
						// Characters listed in the BadChars property are rejected unless they are
						// whitespace, and a missing or empty property skips the check. The error
						// gives the character list, the VPLM form of the source attribute and the
						// source's name and revision.
						if (strBadCharDesc != null && !strBadCharDesc.isEmpty()) {
							for (int counter = 0; counter < valueToSet.length(); counter++) {
								char ch = valueToSet.charAt(counter);
								if (!Character.isWhitespace(ch) && strBadCharDesc.indexOf(ch) > -1) {
									BusinessObject tempBO = (BusinessObject) source;
									throw new MatrixException(SyncReporter.getMessage(context,
											"emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Failed.InvalidCharinAttrValue",
											new String[] { strBadCharDesc,
													VPLMxIntegDictionaryUtilities
															.convertMatrixAttrToVPLMAttr(_fromAttribute),
													source.getName() + " " + tempBO.getRevision() }));
								}
							}
						}
						((BusinessObject) target).setAttributeValue(context, _toAttribute, valueToSet);
						hasBeenSet = true;
					}
				}

			}
			// True only if a write happened; a type mismatch or an unchanged value leaves it
			// false.
			return hasBeenSet;
		}
		return false;
	}

	/**
	 * Uses the same type gate as the three-argument form, but writes the value to the VPLM entity
	 * plmObj; the target business object is only read for comparison. There is no target open,
	 * mass scaling or character check here.
	 */
	@Override
	public boolean updateAttribute(Context context, ErrorObject source, ErrorObject target, PLMxEntityDef plmObj)
			throws MatrixException {
		if ((source instanceof BusinessObject) && (target instanceof BusinessObject)) {
			// Mappings whose target attribute name contains V_M1ReqId after its first character
			// are skipped with false.
			if(_toAttribute.indexOf("V_M1ReqId") > 0) return false;
			boolean hasBeenSet = false;

			List<?> typeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,
					((BusinessObject) target).getTypeName());

			BusinessInterfaceList targetBi_list = ((BusinessObject) target).getBusinessInterfaces(context);
			List<String> bi_list = new ArrayList<String>(targetBi_list.size());
			for (int i = 0; i < targetBi_list.size(); i++) {
				bi_list.add(((BusinessInterface) (targetBi_list.get(i))).getName());
			}

			if (containsTypeName(typeList, _toType) || bi_list.contains(_toType)) {
				String valueToSet = getMappedValue(context, source);
				Attribute valueToGet = null;
				String currentToAttrValue = null;
				boolean isSystemAttribute = false;
				if (_toAttribute.indexOf("$$") == 0) {
					isSystemAttribute = true;
				}

				if (isSystemAttribute) {
					currentToAttrValue = getSystemAttributeValue(context, (BusinessObject) target, _toAttribute);
				} else {
					valueToGet = ((BusinessObject) target).getAttributeValues(context, _toAttribute, true);
					currentToAttrValue = valueToGet.getValue();

					String strTruncationMsg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Synchronization.TruncationEllipsis");

					String plmAttrName = VPLMxIntegDictionaryUtilities
							.convertMatrixAttrToVPLMAttr(valueToGet.getName());

					int maxLength = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(plmObj.getPLMType(),
							plmAttrName);

					// Plain attributes longer than the dictionary maximum for plmObj's PLM type
					// are cut and suffixed with the localized truncation marker, and -1 means no
					// limit. The kept prefix is maxLength minus the marker length minus one, e.g.
					// maxLength 10 and a 3-character marker keep 6 characters and give 9. System
					// attributes are never truncated.
					if (maxLength > -1 && (valueToSet.length() > maxLength)) {
						valueToSet = valueToSet.substring(0, (maxLength - strTruncationMsg.length()) - 1);
						valueToSet += strTruncationMsg;
					}
				}

				try {
					if (!(valueToSet.equals(currentToAttrValue))) {
						// The entity attribute name is the part after the last '/' or, when name
						// mapping is active, after the last '.', e.g. "PLMEntity.V_Name" gives
						// "V_Name"; with no separator, lastIndexOf returns -1 and the whole name
						// is used.
						if(!IRPCNaming.isNameMappingActive()){
							plmObj.updateAttribute(_toAttribute.substring(_toAttribute.lastIndexOf('/') + 1), valueToSet);
						}else{
							plmObj.updateAttribute(_toAttribute.substring(_toAttribute.lastIndexOf('.') + 1), valueToSet);
						}
						hasBeenSet = true;
					}
				} catch (PLMxModelerException ex) {
					throw new MatrixException(SyncReporter.buildErrorReportMessage(context,
							SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Failed.VPLMRefSetAttrFailed", _fromAttribute),
							(BusinessObject) source));
				}
			}
			return hasBeenSet;
		}
		return false;
	}

	/**
	 * Writes the mapped value into an extension attribute of plmObj. The target attribute is
	 * always read as a stored attribute, with no $$ branch, and the length limit comes from the
	 * VPLM type of _toType instead of plmObj's own type.
	 */
	@Override
	public boolean updateExtAttribute(Context context, ErrorObject source, ErrorObject target, PLMxEntityDef plmObj)
			throws MatrixException {
		if ((source instanceof BusinessObject) && (target instanceof BusinessObject)) {
			if (_toAttribute.indexOf("V_M1ReqId") > 0)
				return false;
			boolean hasBeenSet = false;

			List<?> typeList = VPLMxIntegDictionaryUtilities.getBaseTypesList(context,
					((BusinessObject) target).getTypeName());

			BusinessInterfaceList targetBi_list = ((BusinessObject) target).getBusinessInterfaces(context);
			List<String> bi_list = new ArrayList<String>(targetBi_list.size());
			for (int i = 0; i < targetBi_list.size(); i++) {
				bi_list.add(((BusinessInterface) (targetBi_list.get(i))).getName());
			}

			if (containsTypeName(typeList, _toType) || bi_list.contains(_toType)) {
				String valueToSet = getMappedValue(context, source);
				Attribute valueToGet = null;
				String currentToAttrValue = null;

				valueToGet = ((BusinessObject) target).getAttributeValues(context, _toAttribute, true);
				currentToAttrValue = valueToGet.getValue();

				String strTruncationMsg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Synchronization.TruncationEllipsis");

				String extType = VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType(context,
						_toType);
				String plmAttrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(valueToGet.getName());

				int maxLength = VPLMxIntegDictionaryUtilities.getAttribteMaxLength(extType, plmAttrName);

				if (maxLength > -1 && (valueToSet.length() > maxLength)) {
					valueToSet = valueToSet.substring(0, (maxLength - strTruncationMsg.length()) - 1);
					valueToSet += strTruncationMsg;
				}

				try {
					if (!(valueToSet.equals(currentToAttrValue))) {
						String extTypePrefix = VPLMxIntegDictionaryUtilities
								.convertMatrixTypeToVPLMType(context, _toType);
						// The entity attribute is addressed as Ext(<VPLM type of _toType>).<VPLM
						// attribute name>; extTypePrefix repeats the conversion already held in
						// extType.
						plmObj.updateAttribute("Ext(" + extTypePrefix + ")." + plmAttrName, valueToSet);
						hasBeenSet = true;
					}
				} catch (PLMxModelerException ex) {
					throw new MatrixException(SyncReporter.buildErrorReportMessage(context,
							SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Failed.VPLMRefSetAttrFailed", _fromAttribute),
							(BusinessObject) source));
				}
			}
			return hasBeenSet;
		}
		return false;
	}

	/**
	 * Compares each entry's String.valueOf form with typeName using case-sensitive equals, so
	 * non-string entries match through their toString.
	 */
	private static boolean containsTypeName(List<?> typeList, String typeName) {
		for (Object type : typeList) {
			if (String.valueOf(type).equals(typeName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the system fields a computed expression can reference, each under its $$...$$ key.
	 * Hashtable rejects null values, so each getter here must return non-null, or the put throws
	 * NullPointerException.
	 */
	private static Map<String, String> getSystemAttributeValues(Context context, BusinessObject source)
			throws MatrixException {
		SimpleDateFormat dateFormat = DateFormatUtil.initDateFormat(context);

		Map<String, String> result = new Hashtable<String, String>();

		result.put("$$Owner$$", source.getOwner(context).getName());

		String sourceDescription = null;
		// VPLM types keep their description in the attribute named by
		// IRPCNaming.ATTRIB_V_DESCRIPTION; other types use the object's own description.
		if (IRPCNaming.isVPLMType(context, source.getTypeName())) {
			Attribute descAttribute = source.getAttributeValues(context, IRPCNaming.ATTRIB_V_DESCRIPTION);
			sourceDescription = descAttribute.getValue();
		} else {
			sourceDescription = source.getDescription(context);
		}
		result.put("$$Description$$", sourceDescription);
		result.put("$$Name$$", source.getName());
		// Modified and originated dates are formatted with the context's date format through the
		// inherited parseDateFormat.
		result.put("$$Modified$$", parseDateFormat(source.getModified(context), dateFormat));
		result.put("$$Originated$$", parseDateFormat(source.getCreated(context), dateFormat));
		result.put("$$Vault$$", source.getVault());
		result.put("$$Policy$$", source.getPolicy(context).getName());
		result.put("$$Revision$$", source.getRevision());
		// Organization and project are read through DomainObject.getInfo with the selectables
		// organization and project.
		result.put("$$Organization$$", new DomainObject(source).getInfo(context, "organization"));
		result.put("$$Project$$", new DomainObject(source).getInfo(context, "project"));
		result.put("$$ObjectId$$", source.getObjectId(context));
		result.put("$$Type$$", source.getTypeName());

		return result;
	}

	/**
	 * Validates a value bound for the $$Name$$ or $$Description$$ system field, and only when it
	 * differs from the current value; other targets and unchanged values pass. Names use the
	 * NameBadChars list and descriptions the BadChars list, whitespace is always allowed, and the
	 * first listed character found throws MatrixException.
	 */
	public void checkInvalidCharsInFromValues(Context context, String toAttr, BusinessObject source, String valueToSet,
			String currentToAttrValue) throws MatrixException {
		if (toAttr.equalsIgnoreCase("$$Name$$") && (!valueToSet.equals(currentToAttrValue))) {
			String strBadCharName = FrameworkProperties.getProperty(context, "emxFramework.Javascript.NameBadChars");
			for (int counter = 0; counter < valueToSet.length(); counter++) {
				char ch = valueToSet.charAt(counter);
				if (!Character.isWhitespace(ch) && strBadCharName.indexOf(ch) > -1) {
					BusinessObject tempBO = source;
					// The name error wraps the character list and the source name and revision in
					// CDATA sections marked by SPS and SPE, while the description error uses plain
					// text with the VPLM form of the source attribute name.
					throw new MatrixException(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Failed.InvalidCharInName",
							new String[] { "<![CDATA[ SPS " + strBadCharName + " SPE ]]>",
									"<![CDATA[ SPS " + source.getName() + " " + tempBO.getRevision() + " SPE ]]>" }));
				}
			}
		} else if (toAttr.equalsIgnoreCase("$$Description$$") && (!valueToSet.equals(currentToAttrValue))) {
			String strBadCharDesc = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");
			for (int counter = 0; counter < valueToSet.length(); counter++) {
				char ch = valueToSet.charAt(counter);
				if (!Character.isWhitespace(ch) && strBadCharDesc.indexOf(ch) > -1) {
					BusinessObject tempBO = source;
					throw new MatrixException(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Failed.InvalidCharinAttrValue",
							new String[] { strBadCharDesc,
									VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(_fromAttribute),
									source.getName() + " " + tempBO.getRevision() }));
				}
			}
		}
	}
}
