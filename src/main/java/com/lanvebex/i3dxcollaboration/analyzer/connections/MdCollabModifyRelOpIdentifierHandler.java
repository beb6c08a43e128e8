/*
 * Flags structure connections whose counterpart relationships on the other side have drifted, and
 * records them under MODIFY_REL through the base class helper. For each connection that is not yet
 * in the analyzed list and has target relationships, analyze first compares mapped attribute
 * values. While no change has been found, it then checks quantity: for primary-direction
 * connections against the count of filtered target relationships, and otherwise against parent
 * multipliers or the target's own relationship count. resetQtyValueIfUOMValueNotEachI3Dx adjusts
 * the quantity used by the primary-direction check.
 */
package com.lanvebex.i3dxcollaboration.analyzer.connections;

import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.operationsync.utils.VPLMJOperationSyncUtil;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;

public class MdCollabModifyRelOpIdentifierHandler extends MdConnectionOpIdentifierHandlerBase {

	@Override
	public Map<String, List<Object>> analyze(Context context, Set<INavBusCollabConnection> connections,
			Map<String, List<Object>> analyzerResults, Map<String, List<VPLMBusEntity>> hpsAndObjectListToBeSynched)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollabModifyRelOpIdentifierHandler.analyze");

		// The analyzerResults map must already hold a ListOfAnalyzedConnections list, because the
		// contains call on it has no null guard.
		for (INavBusCollabConnection connection : connections) {
			// compute only those connections which are not yet part of connection list which
			// needs to be created or deleted.
			if (!analyzerResults.get("ListOfAnalyzedConnections")
					.contains(connection) && null != connection.getTargetRels()) {

				boolean isModifyIdentified = false;
				// A connection visible only on one side is reported as modified without
				// further checks
				if (!connection.isVisibleToOtherSide()) {
					addAnalyzerResultToMap(context, connection, analyzerResults,
							"MODIFY_REL");
					continue;
				}

				try {
					MDCollabParamObject paramObj = MDCollabParamObject.getInstance(context,
							"VPLMInteg-SynchParameters", "vplm");
					// The direction chooses which attribute mapping is loaded and which of the two
					// quantity checks below can run.
					boolean isPrimaryConnection = MdStructuralCollaborationUtility.getDirectionforRel(context, paramObj,
							connection);

					List<MdCollabAttributeMapInfo> attrMappingList = paramObj.getAttributeMappingForRel(context,
							connection.getOxid().getType(), isPrimaryConnection);

					// The quantity check below reuses the filtered target relationship set.
					Set<INavBusCollabConnection> filteredTargetRels = connection.getFilteredTargetRels(context);
					// Modify Check
					for (MdCollabAttributeMapInfo attributeMap : attrMappingList) {
						// Values are cast to String, so each mapped attribute must hold a string
						// on both sides. A null paired value skips the comparison for that target
						// relationship.
						String attributeVal = (String) connection.getAttributeInfo().get(attributeMap.getFromAttributeName());
						// The set is fetched again for each mapped attribute, and the copy left
						// after the last iteration is the one the quantity check uses.
						filteredTargetRels = connection.getFilteredTargetRels(context);
						for (INavBusCollabConnection targetRel : filteredTargetRels) {
							String pairedAttributeVal = (String) targetRel.getAttributeInfo()
									.get(attributeMap.getToAttributeName());
							String compareVal = attributeVal;

							// Find Number is held doubled and as a decimal on the other side. A
							// source value of 5 becomes 10 through BigDecimal, and a paired value
							// of 10.0 is cut at the first dot to 10, so the two match. A
							// non-numeric source value makes BigDecimal throw, and the catch below
							// wraps that.
							if (attributeMap.getFromAttributeName().equals("Find Number")
									&& !attributeVal.isEmpty() && null != pairedAttributeVal) {

								BigDecimal multiplier = new BigDecimal(attributeVal).multiply(new BigDecimal(2));
								compareVal = String.valueOf(multiplier);
								pairedAttributeVal = pairedAttributeVal.split("\\.")[0];
							}
							// An empty source value never flags a change. The break leaves only
							// the target loop, so later attributes are still compared while the
							// flag stays set.
							if (null != pairedAttributeVal && !compareVal.equals(pairedAttributeVal)
									&& !compareVal.isEmpty()) {
								isModifyIdentified = true;
								break;
							}
						}
					}

					if (!isModifyIdentified && isPrimaryConnection) {
						// Quantity must be present in the attribute map, because toString is
						// called on it directly.
						String strQuantityValue = connection.getAttributeInfo().get(DomainConstants.ATTRIBUTE_QUANTITY)
								.toString();
						strQuantityValue = resetQtyValueIfUOMValueNotEachI3Dx(context, connection, strQuantityValue);
						// Stays 0.0 unless a filtered target relationship carries a non-empty
						// parent multiplier map. When several do, the last one iterated sets it,
						// and a missing entry for the part resets it to 0.0.
						double dblMultiplier = 0.0;

						INavBusCollabObject fromCDMObject = MdNavBusCollabFactory.createNavBusCollabObject(context,
								((INavBusConnection) connection).getFrom());
						if (fromCDMObject.getTargetNodes() != null) {
							// Only the first target node of the from object is looked up as the
							// parent in each multiplier map.
							INavBusCollabObject partiObject = fromCDMObject.getTargetNodes().get(0);
							INavBusCollabConnection simpleConnection;

							if (null != partiObject) {
								for (Iterator<INavBusCollabConnection> iterator = filteredTargetRels
										.iterator(); iterator.hasNext();) {
									simpleConnection = iterator.next();
									Map<INavBusCollabObject, Integer> nonPhantomParentMultiplier = (Map<INavBusCollabObject, Integer>) (Map) simpleConnection
											.getNonPhantomParentMultiplierInfo();
									if (!nonPhantomParentMultiplier.isEmpty()) {
										Integer parentMultiplier = nonPhantomParentMultiplier.get(partiObject);
										dblMultiplier = null == parentMultiplier ? 0.0 : parentMultiplier;
									}
								}
							}
						}
						// The target count is written as a double string, so three relationships
						// give 3.0, which is compared as text with the quantity. Quantity 3.0 with
						// three targets is not flagged. Quantity 4.0 with two targets and a
						// multiplier of 4 is not flagged either, because the multiplier accounts
						// for it. With a multiplier of 0 it is flagged.
						if (!filteredTargetRels.isEmpty() && !strQuantityValue.isEmpty()) {
							if (!String.valueOf(Double.valueOf(filteredTargetRels.size()))
									.equalsIgnoreCase(strQuantityValue)) {
								if (!(dblMultiplier != 0.0 && dblMultiplier == Double.valueOf(strQuantityValue))) {
									isModifyIdentified = true;
								}
							}
						}
					}

					// The non-primary direction compares the quantity of each unfiltered target
					// relationship instead. It is skipped entirely in unconfigured BOM mode.
					if (!isModifyIdentified && !isPrimaryConnection
							&& !VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(context)
							) {
						for (INavBusCollabConnection targetRel : (Set<INavBusCollabConnection>) (Set) connection.getTargetRels()) {
							String strQuantityValue = (String) targetRel.getAttributeInfo()
									.get(DomainConstants.ATTRIBUTE_QUANTITY);
							INavBusCollabObject targetFromObj = MdNavBusCollabFactory
									.createNavBusCollabObject(context, targetRel.getFrom());
							// The target's from object is resolved to its own first target node,
							// and that node is the key looked up in this connection's parent
							// multiplier map.
							INavBusCollabObject targetCollabObj = targetFromObj.getTargetNodes() == null ? null
									: targetFromObj.getTargetNodes().get(0);
							// Rev/Clone
							if (targetCollabObj != null && connection.getNonPhantomParentMultiplierInfo() != null
									&& !connection.getNonPhantomParentMultiplierInfo().isEmpty()) {
								if (!connection.getNonPhantomParentMultiplierInfo().isEmpty()
										&& connection.getNonPhantomParentMultiplierInfo().keySet() != null) {
									boolean isMultiplierinfoFound = false;
									Integer multiplierValue = null;

									// A direct entry for that node is used first. Otherwise every
									// parent is tested as a revision or clone structure, and the
									// multiplier of the last matching parent is used.
									if (connection.getNonPhantomParentMultiplierInfo().get(targetCollabObj) != null) {

										isMultiplierinfoFound = true;
										multiplierValue = connection.getNonPhantomParentMultiplierInfo()
												.get(targetCollabObj);
									} else {

										Set<INavBusCollabObject> parents = (Set<INavBusCollabObject>) (Set) connection.getNonPhantomParentMultiplierInfo().keySet();
										for (Iterator iterator2 = parents.iterator(); iterator2.hasNext();) {
											INavBusCollabObject parent = (INavBusCollabObject) iterator2.next();
											if (isStructurePartOfRevClone(context, parent)) {
												isMultiplierinfoFound = true;
												multiplierValue = connection.getNonPhantomParentMultiplierInfo()
														.get(parent);
											}
										}
									}
									// The multiplier is formatted like 2.0 and compared with the
									// target quantity text, so a quantity of 2.0 with a multiplier
									// of 2 counts as unchanged.
									if (isMultiplierinfoFound
											&& !String.valueOf(String.valueOf(multiplierValue.doubleValue()))
													.equalsIgnoreCase(strQuantityValue)) {
										isModifyIdentified = true;
									}
								}

							} else if ((null == connection.getNonPhantomParentMultiplierInfo()
									|| connection.getNonPhantomParentMultiplierInfo().isEmpty())
									&& connection.isDesignedControlled()) {
								// Only the integer part before the dot is compared. A quantity of
								// 3.0 gives 3, which is flagged when the target relationship has
								// fewer than three target relationships of its own and none of
								// them is already in the analyzed list.
								StringTokenizer strTkn = new StringTokenizer(strQuantityValue, ".");
								if (null != targetRel.getTargetRels() && !targetRel.getTargetRels().isEmpty() &&
										(Integer.valueOf(strTkn.nextToken())) > targetRel.getTargetRels().size()) {

									List<Object> connList = analyzerResults
											.get("ListOfAnalyzedConnections");
									Set<INavBusCollabConnection> targetRelsOfTargetRel = (Set<INavBusCollabConnection>) (Set) targetRel.getTargetRels();
									boolean bAllTargetRelConnectionsNotUnderAnalysis = true;
									INavBusCollabConnection targetRelOfTargetRel;

									for (Iterator<INavBusCollabConnection> iterator = targetRelsOfTargetRel
											.iterator(); iterator.hasNext();) {
										targetRelOfTargetRel = iterator.next();

										if (connList.contains(targetRelOfTargetRel)) {
											bAllTargetRelConnectionsNotUnderAnalysis = false;
											break;
										}

									}
									if (!isModifyIdentified && bAllTargetRelConnectionsNotUnderAnalysis) {
										isModifyIdentified = true;
									}
								}

							}
						}
					}
					if (isModifyIdentified) {
						addAnalyzerResultToMap(context, connection, analyzerResults,
								"MODIFY_REL");
					}
				} catch (Exception e) {
					// Any failure, including the number parsing and casts above, is rethrown as
					// VPLMIntegException and ends the whole loop.
					throw new VPLMIntegException(e);
				}

			}
		}

		VPLMIntegTraceUtil.trace(context, "<< MdCollabModifyRelOpIdentifierHandler.analyze");
		return analyzerResults;
	}

	/**
	 * Returns 1 instead of the given quantity when all of these hold: the quantity-by-unit
	 * behaviour is active, the from object's structure type is not FTR, the connection has a unit
	 * of measure other than EA (each), and isReleasedParti3Dx returns false for the from object.
	 * Otherwise the input is returned unchanged. A new parameter object and bus object are built
	 * on each call.
	 */
	private String resetQtyValueIfUOMValueNotEachI3Dx(Context context, INavBusCollabConnection connection,
			String strQuantityValue) throws VPLMIntegException, CommonWebException {

		String quantityVal = strQuantityValue;
		MDCollabSynchronizerObject.StructureTypes strucType = MDCollabSynchronizerObject.StructureTypes.getStructureType(
				context,
				MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"),
				new VPLMBusObject(context, ((INavBusConnection) connection).getFrom()));

		if (VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(context)
				&& !strucType.equals(MDCollabSynchronizerObject.StructureTypes.FTR)) {
			String uomValue = (String) connection.getAttributeInfo()
					.get(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
			if (null != uomValue && !uomValue.equalsIgnoreCase("EA (each)")
					&& !VPLMJOperationSyncUtil.isReleasedParti3Dx(context, (INavBusCollabObject) connection.getFrom())) {
				quantityVal = "1";
			}
		}
		return quantityVal;
	}
}
