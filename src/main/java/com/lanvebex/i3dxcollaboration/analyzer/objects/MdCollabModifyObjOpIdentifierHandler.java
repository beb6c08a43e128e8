/*
 * Decides which objects get a MODIFY_OBJECT operation, recorded through the inherited addOperation
 * under "MODIFY_OBJECT" plus the object's type. A collaborated object that is visible to the other
 * side qualifies only when a mapped attribute differs from its first target's value. A
 * collaborated object that is not visible qualifies without any comparison. An uncollaborated
 * object qualifies when it is visible, has filtered connected children, and has neither a previous
 * revision nor a derivation source.
 */
package com.lanvebex.i3dxcollaboration.analyzer.objects;

import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.MDCollabBOAttributeMapInfo;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MdCollabModifyObjOpIdentifierHandler extends MdCollabObjOpIdentifierHandlerBase {	
	@Override
	public Map<String, List<Object>> analyze(Context context, Set<INavBusCollabObject> reCollaboratableObjects,
			Map<String, List<Object>> operations, Map<String, List<VPLMBusEntity>> processedObjects)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollabModifyObjOpIdentifierHandler.analyze");
		// The flag is reset for each object, so a difference found on one object never marks the
		// next.
		for (INavBusCollabObject modifiedInProductWith : reCollaboratableObjects) {
			boolean toBeModified = false;
			// Objects already listed under "ListOfAnalyzedObjects" by earlier processing are not
			// given MODIFY_OBJECT as well.
			if (operations.get("ListOfAnalyzedObjects").contains(modifiedInProductWith)) {
				continue;
			}
			
			String currentEnoviaType = modifiedInProductWith.getOxid().getType();

			// Case that CAs able to be collaborated
			if (null != modifiedInProductWith.getTargetNodes()) {
				if (modifiedInProductWith.isVisibleToOtherSide()) { // Objects whose CAs attributes updated, and so we
																	// have to push the same to other side.
					try {
						// The direction computed for this object selects which attribute mappings
						// apply, so the same type can compare different attribute pairs depending
						// on sync direction.
						MDCollabParamObject paramObject = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
						boolean synchfromCatia = MdStructuralCollaborationUtility.getDirectionforBO(context, paramObject, modifiedInProductWith);

						List<MdCollabAttributeMapInfo> modifyAttributesList = paramObject.getAttributeMappingForBus(context, currentEnoviaType, synchfromCatia);
						List<String> enoviaTypes = new ArrayList<String>();
						enoviaTypes.add(currentEnoviaType);
						VPLMBusObject vplmbusobject = new VPLMBusObject(context, modifiedInProductWith);
						// Mappings for the object's interfaces are appended to those of its base
						// type, so extension attributes are compared too.
						List<String> mdInterfaces = new ArrayList<String>(vplmbusobject.getInterfaces());
						enoviaTypes.addAll(mdInterfaces);
						modifyAttributesList.addAll(paramObject.getExtensionTypeAttributeMapping(enoviaTypes, synchfromCatia));

						for (MdCollabAttributeMapInfo mdCollabAttributeMapInfo : modifyAttributesList) {
							String currentAttrib = (String) modifiedInProductWith.getAttributeInfo()
									.get(mdCollabAttributeMapInfo.getFromAttributeName());
							// Only the first target node is compared; its value is read under the
							// mapped "to" name, while the current value uses the "from" name.
							String origAttrib = (String) modifiedInProductWith.getTargetNodes()
									.iterator().next().getAttributeInfo()
									.get(mdCollabAttributeMapInfo.getToAttributeName());

							// The mass value is converted through managedAttributeDecMass and then
							// compared with BigDecimal.compareTo, so "2.50" against "2.5" counts
							// as equal, where String.equals would report a change.
							if (mdCollabAttributeMapInfo.getFromAttributeName()
									.equalsIgnoreCase(IRPCNaming.ATTRIB_V_WCG_DEC_MASS)) {
								String managedValue = MDCollabBOAttributeMapInfo.managedAttributeDecMass(context,
										currentAttrib, mdCollabAttributeMapInfo.getToAttributeName());

								// A missing value on either side skips the comparison and leaves
								// the flag unchanged.
								if (null != origAttrib && null != managedValue) {
									BigDecimal toDecimalAttrib = new BigDecimal(managedValue);
									BigDecimal fromDecimalAttrib = new BigDecimal(origAttrib);

									if (toDecimalAttrib.compareTo(fromDecimalAttrib) != 0) {
										toBeModified = true;
									}
								}
							} else if ((null != origAttrib) && null != currentAttrib
									&& !currentAttrib.equals(origAttrib)) {
								// Other attributes must match as exact, case-sensitive strings; a
								// null on either side never marks the object.
								toBeModified = true;
							}
						}

						// The loop keeps checking after the first difference, but one differing
						// pair is enough to schedule the modify.
						if (toBeModified) {
							operations = addOperation(context, modifiedInProductWith, operations,
									"MODIFY_OBJECT");
						}
					} catch (Exception e) {
						// Every failure is rethrown wrapped in VPLMIntegException, including the
						// NumberFormatException BigDecimal throws for a non-numeric mass value.
						throw new VPLMIntegException(e);
					}
				} else {
					// A collaborated object that is not visible is scheduled without comparing
					// attributes.
					operations = addOperation(context, modifiedInProductWith, operations,
							"MODIFY_OBJECT");				
				}
			} else {
				if (modifiedInProductWith.isVisibleToOtherSide()
						&& !getConnectedChilds(context, modifiedInProductWith).isEmpty()) {
					
					// Objects that are a later revision or are derived from another object are not
					// marked by this branch.
					if (null == modifiedInProductWith.getPrevRevisionBO() &&  null == modifiedInProductWith.getDerivedFrom()) {

						operations = addOperation(context, modifiedInProductWith, operations,
								"MODIFY_OBJECT");
					}
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< MdCollabModifyObjOpIdentifierHandler.analyze");
		return operations;
	}
}
