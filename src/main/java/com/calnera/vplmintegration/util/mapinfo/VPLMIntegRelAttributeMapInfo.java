/*
 * Maps one attribute of a source relationship onto a target relationship or a VPLM instance
 * entity. getMappedValue reads raw attribute values, with no enum conversion and no system fields,
 * and evaluates the inherited expression tree for computed mappings. Both update methods apply
 * only when the target's type name equals _toType exactly, and they write only when the mapped
 * value differs from the current one. Extension attributes are never written.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.calnera.apps.domain.util.FrameworkProperties;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMIntegRelAttributeMapInfo extends VPLMIntegAttributeMapInfo {
	public VPLMIntegRelAttributeMapInfo(String map, Context context) throws MatrixException {
		super(map,context);
	}

	/**
	 * Returns null unless the source is a relationship; a computed mapping sees every source
	 * attribute by name.
	 */
	@Override
	public String getMappedValue(Context context, ErrorObject source) throws MatrixException {
		if (!(source instanceof Relationship)) {
			return null;
		}
		
		String valueToSet = null;
		if (_toCompute) {
			Map<String, String> valuesMap = new Hashtable<String, String>();
			for(Iterator<?> iter = ((Relationship)source).getAttributeValues(context, true).iterator();iter.hasNext();) {
				Attribute sourceAttr = (Attribute)iter.next();
				valuesMap.put(sourceAttr.getName(), sourceAttr.getValue());
			}
			
			valueToSet = analyseExpressionTree(_treeRoot, valuesMap);
		} else {
			Attribute sourceAttr = ((Relationship)source).getAttributeValues(context, _fromAttribute, true);
			valueToSet = sourceAttr.getValue();
		}
		
		return valueToSet;
	}

	@Override
	public boolean updateAttribute(Context context, ErrorObject source, ErrorObject target) throws MatrixException {
		if ((source instanceof Relationship) && (target instanceof Relationship)) {
			boolean hasBeenSet = false;
			
			// Unlike the business-object mapping, no base types or interfaces are consulted; the
			// type name must match exactly.
			if (_toType.equals(((Relationship)target).getTypeName()))
			{
				String valueToSet = getMappedValue(context, source);

				Attribute valueToGet = ((Relationship)target).getAttributeValues(context, _toAttribute, true);
				String currentToAttrValue=valueToGet.getValue();

				if (!(valueToSet.equals(currentToAttrValue))) {
					String strBadCharDesc = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");
					// Listed bad characters other than whitespace abort with a message naming both
					// end objects of the source relationship by name and revision; a missing or
					// empty property skips the check.
					if(strBadCharDesc!=null && !strBadCharDesc.isEmpty()){
						for(int counter=0; counter< valueToSet.length(); counter++){
							char ch = valueToSet.charAt(counter);
							if (!Character.isWhitespace(ch) && strBadCharDesc.indexOf(ch)>-1) {
								Relationship tempRelObj = (Relationship)source;
								throw new MatrixException (SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.InvalidCharinRelAttrValue",
										new String[]{strBadCharDesc, tempRelObj.getFrom().getName() +" "+ tempRelObj.getFrom().getRevision() , tempRelObj.getTo().getName() +" "+ tempRelObj.getTo().getRevision()}));
							}
						} 
					}
					// The fetched Attribute is reused to carry the new value and is written back
					// through an AttributeList.
					valueToGet.setValue(valueToSet);
					AttributeList attributeList = new AttributeList();
					attributeList.addElement(valueToGet);
					((Relationship)target).setAttributeValues(context, attributeList);

					hasBeenSet = true;
				}
			}
			return hasBeenSet;
		}
		return false;
	}

	@Override
	public boolean updateAttribute(Context context, ErrorObject source, ErrorObject target, PLMxEntityDef plmObj) throws MatrixException {
		if ((source instanceof Relationship) && (target instanceof Relationship)) {
		// Only entities whose runtime class name is PLMxRefInstanceEntity pass; any other plmObj
		// returns false before the type check.
		if(!checkType(plmObj))
				return false;
			boolean hasBeenSet = false;
			
			if (_toType.equals(((Relationship)target).getTypeName())) {
				String valueToSet = getMappedValue(context, source);
				Attribute valueToGet = ((Relationship)target).getAttributeValues(context, _toAttribute, true);
				String currentToAttrValue=valueToGet.getValue();

				if (!(valueToSet.equals(currentToAttrValue))) {
					try {
						// Any exception from the write is rethrown as MatrixException, with a
						// report built on the source relationship's from object.
						String plmAttrName = VPLMxIntegDictionaryUtilities.convertMatrixAttrToVPLMAttr(_toAttribute);
						plmObj.updateAttribute(plmAttrName, valueToSet); 
						hasBeenSet = true;
					} catch (Exception ex) {
						BusinessObject parent = ((Relationship)source).getFrom();
						throw new MatrixException(SyncReporter.buildErrorReportMessage(context,
						SyncReporter.getMessage(context,"emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.VPLMRefSetAttrFailed",_toAttribute),
						parent));
					}
				}
			}
			return hasBeenSet;
		}
		return false;
	}

	@Override
	public boolean updateExtAttribute(Context context, ErrorObject source, ErrorObject target, PLMxEntityDef plmObj)
			throws MatrixException {
		if ((source instanceof Relationship) && (target instanceof Relationship)) {
			// Extension attributes are not mapped for relationships; every call returns false.
			return false;	
		}
		return false;
	}

	/**
	 * Compares the exact class name, fully qualified or simple, so a subclass of that entity class
	 * does not match.
	 */
	private static boolean checkType(PLMxEntityDef plmObj) {
		String className = plmObj.getClass().getName();
		if (className.equals("com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity") || className.equals("PLMxRefInstanceEntity"))
			return true;
		return false;
	}	
}
