/*
 * Copies one mapped attribute between relationship connections. updateAttribute acts only when
 * both entities are connections and the target's basic type equals the mapping's target type
 * exactly. It then gets the value through getMappedValue, checks it against the BadChars property,
 * writes it and records the new and old values in changedValues. A computed mapping evaluates the
 * expression tree over the source connection's attributes alone, with no system attributes or enum
 * conversion.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.calnera.apps.domain.util.FrameworkProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class inherits from MdCollabAttributeMapInfo with the aim to synchronize
 * attributes on the relationship level.
 */
public class MDCollabRelAttributeMapInfo extends MdCollabAttributeMapInfo {
	public MDCollabRelAttributeMapInfo(String str, Context context) throws VPLMIntegException {
		super(str, context);
	}

	/**
	 * Takes the source and target connection objects
	 * and updates the mapped attribute on the target.
	 */
	@Override
	public boolean updateAttribute(Context context, VPLMBusEntity source, VPLMBusEntity target) throws VPLMIntegException {
		// Delegates with a throwaway list, so only the boolean result survives.
		return updateAttribute(context, source, target, new ArrayList());
	}

	/**
	 * Returns the mapped value of a connection, null for other entities.
	 */
	@Override
	public String getMappedValue(Context context, VPLMBusEntity entity) throws VPLMIntegException {
		if (!(entity instanceof VPLMBusConnection))
			return null;
		VPLMBusConnection localConnection = null;

		String strReturn = null;
		// Computed mappings see only the connection's own attributes, while direct mappings return
		// the source attribute value unchanged.
		if (true == this._toCompute) {
			Map attributeValues = entity.getAttributesValue(null);
			strReturn = analyseExpressionTree(this._treeRoot, attributeValues);
		} else {
			strReturn = entity.getAttributeValue(this._fromAttribute);
		}

		return strReturn;
	}

	@Override
	public boolean updateAttribute(Context context, VPLMBusEntity source, VPLMBusEntity target, List<String> changedValues) throws VPLMIntegException {
		VPLMBusConnection sourceConnection;
		if (!(source instanceof VPLMBusConnection))
			return false;
		sourceConnection = (VPLMBusConnection) source;

		VPLMBusConnection targetConnection;
		if (!(target instanceof VPLMBusConnection))
			return false;
		targetConnection = (VPLMBusConnection) target;

		boolean bool = false;
		// The type check is an exact string match, with no base types or interfaces consulted.
		if (true == this._toType.equals(targetConnection.getBasicTypeName())) {
			String strMappedValue = getMappedValue(context, sourceConnection);
			String strAttributeValue = targetConnection.getAttributeValue(this._toAttribute);
			// Only a differing value is validated and written. The pair added is the new value,
			// then the old one, with an empty value stored as two quote characters.
			if (!strMappedValue.equals(strAttributeValue)) {
				checkInvalidCharsInCnxObjAttributes(context, strMappedValue, (VPLMBusConnection) source);
				targetConnection.setAttributeValue(this._toAttribute, strMappedValue);
				if (strMappedValue.equals(""))
					changedValues.add("\"\"");
				else {
					changedValues.add(strMappedValue);
				}
				if (strAttributeValue.equals(""))
					changedValues.add("\"\"");
				else {
					changedValues.add(strAttributeValue);
				}
				bool = true;
			}
		}
		return bool;
	}

	// Check Invalid character or bad character in Relationship Attribute Value.
	public static void checkInvalidCharsInCnxObjAttributes(Context context, String strToCheck, VPLMBusConnection bo) throws VPLMIntegException {
		try {
			// Uses BadChars for every relationship attribute. A listed non-whitespace character
			// throws with both end objects of the connection in the message, and a missing or
			// empty property skips the check.
			String s = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");
			if ((null != s) && (false == s.isEmpty())) {
				char charToCheck;
				for (int i = 0; i < strToCheck.length(); i++) {
					charToCheck = strToCheck.charAt(i);
					if ((!Character.isWhitespace(charToCheck)) && (s.indexOf("" + charToCheck) > -1))
						throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharinRelAttrValue",
								new Object[] { s, bo.getBacksideObject(), bo.getForesideObject() });
				}
			}
		} catch (matrix.util.MatrixException me) {
			throw new VPLMIntegException(me);
		}
	}
}
