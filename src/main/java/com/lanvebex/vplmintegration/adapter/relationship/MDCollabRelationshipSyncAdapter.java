/*
 * Finds the direct children of a BOM parent for relationship synchronization, looking through
 * phantom objects so that a child reached only via a phantom is reported as a child of the parent.
 * Both getOneLevelExpansion overloads walk the database level by level unless
 * MdNavBusCollabFactory reports the structure cache ready, in which case getOneLevelExpansioni3dx
 * does the same walk on collab navigation objects. Every path drops links listed as deleted under
 * a CA whose quantity is at most one, leaves out phantoms not mapped to a DEC, feeds phantom chain
 * data into the caller's phantomInformationMap and tracks the highest numeric instance-name suffix
 * per child in childIDMaxNumberMap. getPhantomMultiplier runs one such expansion to read how many
 * times one connection counts through a phantom, and the static syncOnCCinfos map is read by all
 * three walks.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.phantom.VPLMIntegPhantomChainsInfoManager;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MDCollabIntegrationUtilities;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;

/**
 * Every member declared here is static, so the expansion helpers are called without an instance.
 */
public abstract class MDCollabRelationshipSyncAdapter extends MDCollabSynchronizerObject {

	/***
	 * Returns the multiplicity of the given connection towards the phantom child
	 * under the supplied parent, 1 when none is found
	 *
	 * @throws VPLMIntegException
	 */
	public static int getPhantomMultiplier(matrix.db.Context context, MDCollabParamObject oBOMSyncInfo,
			VPLMBusObject parent, VPLMBusConnection child, VPLMBusObject phantomChild, String userQueryStr)
			throws VPLMIntegException {
		// Default returned when the parent has no phantom data for phantomChild or no multiplicity
		// group holds the connection.
		int iMultiplier = 1;
		Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> phantomInformationMap = new HashMap<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>>(0);
		// Runs the second overload with isSynchronizeToENG false, updatePhantomCache true, no
		// instance-number map and userQueryStr as the where clause (or the collab walk when the
		// structure cache is ready); only the filled phantomInformationMap is used, and the
		// returned child map is discarded.
		getOneLevelExpansion(context, oBOMSyncInfo, parent, false, true, phantomInformationMap, null, userQueryStr);

		// phantomInformationMap is keyed by parent, then by phantom child, each holding a list of
		// multiplicity-to-connections entries.
		Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>> oFinalMapForPhantom = phantomInformationMap.get(parent);
		List<Entry<Integer, Set<VPLMBusConnection>>> listMultiplicities = null;
		if (null != oFinalMapForPhantom) {
			listMultiplicities = oFinalMapForPhantom.get(phantomChild);
		}
		if (listMultiplicities != null) {
			// The first entry whose connection set contains child wins; for example, entries (2,
			// {c1}) and (3, {c2}) give 3 for c2 and the default 1 for any other connection.
			for (Entry<Integer, Set<VPLMBusConnection>> entry : listMultiplicities) {
				Set<VPLMBusConnection> setConnections = entry.getValue();
				if (setConnections.contains(child)) {
					iMultiplier = entry.getKey();
					break;
				}
			}
		}

		return iMultiplier;
	}

	/**
	 * Static state read by every expansion: when non-null, its "mappedRelationshipDeletedUnderCA"
	 * list names connections that are skipped unless their quantity exceeds one. Being static, it
	 * is shared by all callers and threads.
	 */
	protected static Map<String, List<VPLMBusEntity>> syncOnCCinfos = null;

	/***
	 * Returns the children under the supplied parent, expanding through phantom children
	 *
	 * @throws VPLMIntegException
	 */
	public static Map<VPLMBusObject, Set<VPLMBusConnection>> getOneLevelExpansion(matrix.db.Context context,
			MDCollabParamObject oBOMSyncInfo, VPLMBusObject parent, boolean updatePhantomCache,
			Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> phantomInformationMap,   Map<VPLMBusObject, Integer> childIDMaxNumberMap ) throws VPLMIntegException {
		// Result maps each reported child to the connections that link it, directly or through
		// phantoms, to parent.
		Map<VPLMBusObject, Set<VPLMBusConnection>> childMap = new HashMap<VPLMBusObject, Set<VPLMBusConnection>>(0);
		// When the collab structure cache is ready the whole walk is delegated and any failure is
		// wrapped in VPLMIntegException; everything below runs only otherwise.
		if(MdNavBusCollabFactory.isStructCacheReady(context))
		{
			
			try {
				childMap = getOneLevelExpansioni3dx(context,oBOMSyncInfo,parent, updatePhantomCache, phantomInformationMap,childIDMaxNumberMap);
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
			return childMap;
		}
		// code is starts for non collab only.
		String relName = oBOMSyncInfo.getNavigationRelation(context, parent.getBasicTypeName());
		boolean isParentPart = false;
		try {
			
			// The parent's type, resolved from its physical id through the OXID service, decides
			// whether it counts as a Part; that choice later picks the ENG or VPLM phantom test,
			// the link visibility hook and how the sync direction is found.
			isParentPart = MdCollabDictionaryUtilities.isKindOf(context, IdentificationServicesProvider.getOxidService().getOxidFromPid(context, parent.getIdPhysical()).getType(),"Part");
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		// Restricts outgoing navigation to the child types allowed under this parent.
		String sTypeFilter = MDCollabIntegrationUtilities.getChildrenTypeFilter(parent);
		VPLMIntegPhantomChainsInfoManager phantomInfoManager = new VPLMIntegPhantomChainsInfoManager();
		// isChild is false only while the parent's own links are processed; it becomes true for
		// every later level, which holds links under phantoms.
		boolean isChild = false;

		// Breadth-first walk: each level holds the objects whose outgoing links are read, starting
		// with parent alone.
		Set<VPLMBusObject> levelObjects = new HashSet<VPLMBusObject>();
		levelObjects.add(parent);

		// New levels are only fed when updatePhantomCache is true, so with it false the loop stops
		// after the parent's direct links.
		while (!levelObjects.isEmpty()) {
			Set<VPLMBusObject> currentLevelObjects = new HashSet<VPLMBusObject>();
			for (VPLMBusObject currentObject : levelObjects) {
				Map<VPLMBusObject, Set<VPLMBusConnection>> outGoing = currentObject.getOutgoingRelatedObjects(
						relName, null, sTypeFilter, null);

				for (Entry<VPLMBusObject, Set<VPLMBusConnection>> outGoingEntry : outGoing.entrySet()) {

					VPLMBusObject outGoingObject = outGoingEntry.getKey();

					// Reads the PLMExternalID instance name of every link to this child in one
					// call; the loop below iterates over this result rather than over the raw
					// connection set.
					Map<VPLMBusConnection, Map<String, String>> attributeInfo = VPLMBusConnection
							.getSelectablesValue(context, outGoingEntry.getValue(),
									Arrays.asList(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL));
					for (Entry<VPLMBusConnection, Map<String, String>> attributeInfoEntry : attributeInfo.entrySet()) {
						VPLMBusConnection outGoingConnection = attributeInfoEntry.getKey();

						// A link recorded as deleted under a CA is kept only when its effective
						// quantity is above one.
						if (null != syncOnCCinfos) {
							List<VPLMBusEntity> listDeletedOnCA = syncOnCCinfos
									.get("mappedRelationshipDeletedUnderCA");
							if (null != listDeletedOnCA && listDeletedOnCA.contains(outGoingConnection)) {
								String sQuantity = outGoingConnection
										.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
								// With the UOM quantity behaviour on, a link whose unit is not "EA
								// (each)" and whose foreside object is not a released part counts
								// as quantity 1 and is therefore skipped.
								if (VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(context)
										&& !(outGoingConnection
												.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE))
														.equalsIgnoreCase(
																"EA (each)")
										&& !MDCollabMatrixUtil.isReleasedPart(context,
												outGoingConnection.getForesideObject())) {
									sQuantity = "1";
								}
								// A null or empty quantity becomes 0, and decimals are truncated:
								// "2.7" gives 2 and the link is kept, while "1.0" gives 1 and it
								// is skipped.
								int iQty = Double
										.valueOf(
												(null == sQuantity || sQuantity.isEmpty()) ? Integer.toString(0)
														: sQuantity)
										.intValue();
								if (iQty <= 1) {
									continue;
								}

							}
						}
						// The phantom test follows the parent's kind: ENG rules under a Part, VPLM
						// rules otherwise.
						boolean isPhantom = false;
						if (isParentPart) {
							isPhantom = isPhantomInENG(outGoingObject);
						} else {
							isPhantom = isPhantomInVPLM(outGoingObject);
						}

						// Phantoms become the next level so their children are reached; chain
						// information is recorded for every phantom and, below the first level,
						// for every link, so the manager sees each step from a phantom to its real
						// children.
						if (updatePhantomCache) {
							if (isPhantom) {
								currentLevelObjects.add(outGoingObject);
							}

							if (isChild || isPhantom) {
								phantomInfoManager.updatePhantomInformation(currentObject, isChild, outGoingObject,
										isPhantom, outGoingConnection);
							}

						}
						boolean isDECMapped = false;
						// An object counts as DEC-mapped when it is itself of the DEC type or has
						// a connected DEC object.
						VPLMBusObject oConnectedDEC = MDCollabMatrixUtil.getConnectedDECObject(context, outGoingObject);

						if (outGoingObject.matchWithTypes(StructureTypes.DEC.name())
								|| null != oConnectedDEC) {
							isDECMapped = true;
						}
						// Phantoms that are not DEC-mapped are walked through but not reported,
						// and the instance-name tracking below is skipped for them too.
						if (isPhantom && !isDECMapped) {
							continue;
						}
						// The child's entry is created before the visibility test, so a child
						// whose links are all hidden still appears with an empty set.
						Set<VPLMBusConnection> oConnectionSet = childMap.get(outGoingObject);
						if (null == oConnectionSet) {
							oConnectionSet = new HashSet<VPLMBusConnection>(1);

							childMap.put(outGoingObject, oConnectionSet);
						}
						// Visibility hook: under a Part the link must be visible in VPM, otherwise
						// it must be visible in the BOM.
						boolean isLinkVisible = true;
						if (isParentPart) // hook for Part
							isLinkVisible = MDCollabMatrixUtil
									.isENOEntityVisibleInVPM(outGoingConnection);
						else // hook for drawing
							isLinkVisible = MdCollabVPMUtil.isVPMEntityVisibleInBOM(outGoingConnection);
						if (isLinkVisible) {
							oConnectionSet.add(outGoingConnection);// added only if the connection visible in VPM BOM
							if (!childMap.containsKey(outGoingObject)) {
								childMap.put(outGoingObject, oConnectionSet);
							}
						}
						// Every link that survives the filters feeds the instance-number tracking,
						// whether or not it was visible.
						String strVPLMinstanceName = attributeInfoEntry.getValue()
								.get(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL);
						updateChildIDMaxNumberMapForInstanceNaming(childIDMaxNumberMap, strVPLMinstanceName,
								outGoingObject);

					}
				}
			}

			// Moves on to the phantoms found at this level; links read from them are then recorded
			// as chain links.
			levelObjects = currentLevelObjects;
			isChild = true;
		}

		// Sync direction for the phantom data: under a Part it depends on whether the part's
		// mapped object is VPM-controlled, otherwise on whether parent itself is.
		if (updatePhantomCache && null != phantomInformationMap) {
			boolean isSynchronizeToENG = false;
			if (isParentPart) { // hook for Part
				isSynchronizeToENG = MdCollabVPMUtil.isVPMControlledObject(
						context, MDCollabIntegrationUtilities.getMappedObjectBO(context, parent));
			} else { // hook for Drawing
				isSynchronizeToENG = MdCollabVPMUtil.isVPMControlledObject(context, parent);
			}

			// putAll replaces any entries the caller's map already had for the same keys.
			phantomInformationMap.putAll(phantomInfoManager.getPhantomDataToSync(context, isSynchronizeToENG));
		}

		return childMap;
	}

	/**
	 * Same walk as the overload above, except that the caller fixes the phantom test and sync
	 * direction through isSynchronizeToENG, an optional where clause narrows the navigation, and
	 * links are added without any visibility test. When the structure cache is ready the call goes
	 * to getOneLevelExpansioni3dx, which takes neither isSynchronizeToENG nor whereClause and
	 * derives the direction from the parent's kind.
	 */
	public static Map<VPLMBusObject, Set<VPLMBusConnection>> getOneLevelExpansion(matrix.db.Context context,
			MDCollabParamObject oBOMSyncInfo, VPLMBusObject parent, boolean isSynchronizeToENG,
			boolean updatePhantomCache,
			Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> phantomInformationMap,Map<VPLMBusObject, Integer> childIDMaxNumberMap,
			String whereClause) throws VPLMIntegException {
		Map<VPLMBusObject, Set<VPLMBusConnection>> childMap = new HashMap<VPLMBusObject, Set<VPLMBusConnection>>(0);
		if(MdNavBusCollabFactory.isStructCacheReady(context))
		{
			
			try {
				childMap = getOneLevelExpansioni3dx(context,oBOMSyncInfo,parent, updatePhantomCache, phantomInformationMap,childIDMaxNumberMap);
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
			return childMap;
		}
		// below code is for non collab only.
		String relName = oBOMSyncInfo.getNavigationRelation(context, parent.getBasicTypeName());
		String sTypeFilter = MDCollabIntegrationUtilities.getChildrenTypeFilter(parent);
		VPLMIntegPhantomChainsInfoManager phantomInfoManager = new VPLMIntegPhantomChainsInfoManager();
		boolean isChild = false;

		Set<VPLMBusObject> levelObjects = new HashSet<VPLMBusObject>();
		levelObjects.add(parent);

		while (!levelObjects.isEmpty()) {
			Set<VPLMBusObject> currentLevelObjects = new HashSet<VPLMBusObject>();
			for (VPLMBusObject currentObject : levelObjects) {
				String localWhereClause = null;
				// localWhereClause starts null for each object, so it ends up either null or
				// exactly whereClause.
				if (null != whereClause) {
					if (null != localWhereClause) {
						localWhereClause = localWhereClause + " && " + whereClause;
					} else {
						localWhereClause = whereClause;
					}
				}
				Map<VPLMBusObject, Set<VPLMBusConnection>> outGoing = currentObject.getOutgoingRelatedObjects(
						relName, localWhereClause, sTypeFilter, null);

				for (Entry<VPLMBusObject, Set<VPLMBusConnection>> outGoingEntry : outGoing.entrySet()) {

					VPLMBusObject outGoingObject = outGoingEntry.getKey();

					Map<VPLMBusConnection, Map<String, String>> attributeInfo = VPLMBusConnection
							.getSelectablesValue(context, outGoingEntry.getValue(),
									Arrays.asList(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL));
					for (Entry<VPLMBusConnection, Map<String, String>> attributeInfoEntry : attributeInfo.entrySet()) {
						VPLMBusConnection outGoingConnection = attributeInfoEntry.getKey();

						// Unlike the first overload, an empty syncOnCCinfos map also skips the CA
						// check here.
						if (null != syncOnCCinfos && !syncOnCCinfos.isEmpty()) {
							List<VPLMBusEntity> listDeletedOnCA = syncOnCCinfos
									.get("mappedRelationshipDeletedUnderCA");
							if (null != listDeletedOnCA && listDeletedOnCA.contains(outGoingConnection)) {
								String sQuantity = outGoingConnection
										.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
								if (VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(context)
										&& !(outGoingConnection
												.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE))
														.equalsIgnoreCase(
																"EA (each)")
										&& !MDCollabMatrixUtil.isReleasedPart(context,
												outGoingConnection.getForesideObject())) {
									sQuantity = "1";
								}

								int iQty = Double
										.valueOf(
												(null == sQuantity || sQuantity.isEmpty()) ? Integer.toString(0)
														: sQuantity)
										.intValue();
								if (iQty <= 1) {
									continue;
								}
							}
						}
						boolean isPhantom = false;
						// Here isSynchronizeToENG picks the phantom test instead of the parent's
						// kind.
						if (isSynchronizeToENG)
							isPhantom = isPhantomInENG(outGoingObject);
						else
							isPhantom = isPhantomInVPLM(outGoingObject);
						if (updatePhantomCache) {
							if (isPhantom) {
								currentLevelObjects.add(outGoingObject);
							}

							if (isChild || isPhantom) {
								phantomInfoManager.updatePhantomInformation(currentObject, isChild, outGoingObject,
										isPhantom, outGoingConnection);
							}
						}

							// Same DEC-mapping rule as above: the object's own DEC type or a
							// connected DEC object.
							boolean isDECMapped = outGoingObject.matchWithTypes(StructureTypes.DEC.name());
							VPLMBusObject oConnectedDEC = MDCollabMatrixUtil.getConnectedDECObject(context, outGoingObject);
	
							if (isDECMapped || null != oConnectedDEC) {
								isDECMapped = true;
							}else
							{
								isDECMapped=false;
							}
							
						if (isPhantom && !isDECMapped)
							continue;

						Set<VPLMBusConnection> oConnectionSet = childMap.get(outGoingObject);
						if (null == oConnectionSet) {
							oConnectionSet = new HashSet<VPLMBusConnection>(1);
							childMap.put(outGoingObject, oConnectionSet);
						}
						// Every surviving link is added, hidden or not.
						oConnectionSet.add(outGoingConnection);
						
						String strVPLMinstanceName = attributeInfoEntry.getValue()
								.get(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL);
						updateChildIDMaxNumberMapForInstanceNaming(childIDMaxNumberMap, strVPLMinstanceName,
								outGoingObject);
						
					}
				}
			}

			levelObjects = currentLevelObjects;
			isChild = true;
		}

		// The direction given by the caller is passed straight through for the phantom data.
		if (updatePhantomCache && null != phantomInformationMap) {

			phantomInformationMap.putAll(phantomInfoManager.getPhantomDataToSync(context, isSynchronizeToENG));
		}

		return childMap;
	}
	
	
	 /**
	  * Collab-cache version of the walk: children come from INavBusCollabObject navigation instead
	  * of database queries, and an object is a phantom when it is not visible to the other side.
	  * Results are converted back into VPLMBusObject and VPLMBusConnection wrappers, so callers
	  * see the same map shapes as on the database path.
	  */
	 private static Map<VPLMBusObject, Set<VPLMBusConnection>> getOneLevelExpansioni3dx(Context context, MDCollabParamObject oBOMSyncInfo, VPLMBusObject parent, boolean updatePhantomCache,
	            Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> phantomInformationMap,
	            Map<VPLMBusObject, Integer> childIDMaxNumberMap) throws VPLMIntegException, Exception {
	        
	        // Initialize the map that will store children and their associated connection instances
	        Map<VPLMBusObject, Set<VPLMBusConnection>> childMap = new HashMap<>();
	        boolean isParentPart = false;

	        try {
	           
	            // As on the database path, the parent's kind decides how the sync direction is
	            // found at the end.
	            isParentPart = MdCollabDictionaryUtilities.isKindOf(context, IdentificationServicesProvider.getOxidService().getOxidFromPid(context, parent.getIdPhysical()).getType(), "Part");
	        } catch (Exception e) {
	           throw new VPLMIntegException(e);
	        }

	        MDCollabIntegrationUtilities.getChildrenTypeFilter(parent);

	        // Start processing from the parent object
	        VPLMIntegPhantomChainsInfoManager phantomInfoManager = new VPLMIntegPhantomChainsInfoManager();
	        boolean isChild = false;
	        // The walk starts from the collab object built from the parent's type name and
	        // physical id.
	        Set<INavBusCollabObject> levelObjects = new HashSet<>();
	        levelObjects.add(MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, parent.getBasicTypeName(), parent.getIdPhysical()));

	        // Traverse through levels of expansion
	        while (!levelObjects.isEmpty()) {
	            Set<INavBusCollabObject> currentLevelObjects = new HashSet<>();
	            for (INavBusCollabObject currentObject : levelObjects) {
	            	
	            	Map<INavBusCollabObject, Set<INavBusCollabConnection>> currentChild = new HashMap<>();
	            	
	            	try {
						 // Groups the current object's child links by target object; a link is
						 // kept only when it is visible to the other side, and a target whose
						 // links are all hidden gets no entry.
						 for (INavBusConnection conxnfrmENO :currentObject.listChildren()) {
		           	  INavBusCollabConnection currentconnection = MdNavBusCollabFactory.createNavBusCollabConnection(context, conxnfrmENO);
		           	  INavBusCollabObject connectedChild = (INavBusCollabObject) currentconnection.getTo();
		           	  Set<INavBusCollabConnection> connectionSet = currentChild.get(connectedChild);
						if (null == connectionSet) {
							connectionSet = new HashSet<INavBusCollabConnection>();
						}
						if (currentconnection.isVisibleToOtherSide()) {// added only if the connection visible in VPM BOM
							connectionSet.add(currentconnection);
							currentChild.put(connectedChild, connectionSet);
						}
	                    }
					} catch (Exception e) {
					 throw new 	VPLMIntegException();
					}
	            	

	                // Each entry here holds at least one connection, since a set is only stored
	                // after a connection has been added to it.
	                for (Entry<INavBusCollabObject, Set<INavBusCollabConnection>> outGoingEntry : currentChild.entrySet()) {
	                
	                    INavBusCollabObject outGoingObject = outGoingEntry.getKey();
	                    
	                    Map<INavBusCollabConnection, Map<String, String>> attributeInfo = null ; 
	                    
	                    // Builds, for each connection, a one-entry map holding its PLMExternalID
	                    // instance name read from the connection's attribute info, the same shape
	                    // the database path gets from getSelectablesValue.
	                    if(!(outGoingEntry.getValue().isEmpty()))
	                    attributeInfo = new Hashtable<>(0);
	                    for(INavBusCollabConnection conn : outGoingEntry.getValue())
	                    {
	                    String attname = VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL;
	                    String attvalue = (String) conn.getAttributeInfo().get(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL); 
	                    Map  attInitialMap = new HashMap<>();
	                    attInitialMap.put(attname, attvalue);
	                    attributeInfo.put(conn, attInitialMap);
	                	
	                    }
	                    
	                    for (Entry<INavBusCollabConnection, Map<String, String>> attributeInfoEntry : attributeInfo.entrySet()) {
	                    	
	                    	INavBusCollabConnection outGoingConnection = attributeInfoEntry.getKey();

	                        // Handle quantity checks for structural changes (e.g., CA synchronization)
	                        if (null != syncOnCCinfos) {
	                            List<VPLMBusEntity> listDeletedOnCA = syncOnCCinfos.get("mappedRelationshipDeletedUnderCA");
	                            // The deleted-under-CA list holds VPLMBusConnection values, so the
	                            // collab connection is wrapped before the lookup; the quantity and
	                            // unit rules match the database path.
	                            if (null != listDeletedOnCA && listDeletedOnCA.contains(new VPLMBusConnection(context,outGoingConnection))) {
	                        		String sQuantity = (String)outGoingConnection.getAttributeInfo().get(DomainConstants.ATTRIBUTE_QUANTITY);
	                                
	                                if (VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(context) &&
	                                    !((String) outGoingConnection.getAttributeInfo().get(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE)).equalsIgnoreCase("EA (each)") &&
	                                    !MDCollabMatrixUtil.isReleasedPart(context, new VPLMBusObject(context,outGoingConnection.getTo()))) {
	                                    sQuantity = "1";
	                                }
	                                int iQty = Double.valueOf((null == sQuantity || sQuantity.isEmpty()) ? Integer.toString(0) : sQuantity).intValue();
	                                if (iQty <= 1) {
	                                    continue;
	                                }
	                            }
	                        }

	                        // Determine if the object is a phantom
	                         int phantomMember=  !(outGoingObject.isVisibleToOtherSide())?1:0;
	                        // Phantoms are queued for the next level, and chain information is
	                        // recorded as on the database path.
	                        if(updatePhantomCache)
	                        {
                            	// phantomMember is 1 for an object not visible to the other side;
                            	// such objects are queued for the next level, as on the database
                            	// path.
                            	if(phantomMember==1)
	                            {
	                            	currentLevelObjects.add(outGoingObject);
	                            }
                            	if(isChild || phantomMember==1)
	                            {
	                            	// The chain manager takes database wrappers, so both objects
	                            	// and the connection are wrapped here.
	                            	phantomInfoManager.updatePhantomInformation(new VPLMBusObject(context,currentObject), isChild, new VPLMBusObject(context,outGoingObject), phantomMember==1, new VPLMBusConnection(context,outGoingConnection));
	                            }
                            }
	                        boolean isDECMapped = false;
                            // This wrapper is used for the DEC test and is the key stored in
                            // childMap.
                            VPLMBusObject outgoingPW = new VPLMBusObject(context,outGoingObject); 
                            VPLMBusObject oConnectedDEC = MDCollabMatrixUtil.getConnectedDECObject(context, outgoingPW);

                            if (outgoingPW.matchWithTypes(StructureTypes.DEC.name()) || null != oConnectedDEC) {
                                isDECMapped = true;
                            }
                            if(phantomMember==1 && !isDECMapped )
	        				{
	        					continue;
	        				}
                        
                            VPLMBusObject outgoingObject = new VPLMBusObject(context,outGoingObject);
	                        Set<VPLMBusConnection> oConnectionSet = childMap.get(outgoingObject);
	                        if (null == oConnectionSet) {
	                            oConnectionSet = new HashSet<VPLMBusConnection>(1);
	                               childMap.put(outgoingPW, oConnectionSet);
	                        }

	                        // Connections reaching here already passed the same visibility check
	                        // when they were grouped.
	                        if (outGoingConnection.isVisibleToOtherSide()) {
	                            oConnectionSet.add(new VPLMBusConnection(context,outGoingConnection)); // added only
	                                                                                        // if the
	                                                                                        // connection
	                                                                                        // visible
	                                                                                        // in VPM
	                                                                                        // BOM
	                            if (!childMap.containsKey(outgoingObject))
	                            {
	                            	childMap.put(outgoingPW, oConnectionSet);
	                            }
	                        }

	                        String strVPLMinstanceName = attributeInfoEntry.getValue()
								.get(VPLMIntegrationConstants.SEL_ATT_VPM_PLMEXTERNALID_REL);
							// Same instance-number rule as
							// updateChildIDMaxNumberMapForInstanceNaming, applied inline with the
							// outgoingObject wrapper as key.
							if (null != childIDMaxNumberMap && !strVPLMinstanceName.isEmpty()) {
								Integer tempGetChildMaxInstancecount = childIDMaxNumberMap.get(outgoingObject);
								if (null == tempGetChildMaxInstancecount) {
									tempGetChildMaxInstancecount = Integer.MIN_VALUE;
									childIDMaxNumberMap.put(outgoingObject, tempGetChildMaxInstancecount);
								}
								int iChildMaxInstanceCount = tempGetChildMaxInstancecount;
								String strIDNumber = "";
								int iIDNumber;
								if(!(strVPLMinstanceName.isEmpty()) && strVPLMinstanceName.contains(".")) {
				                     strIDNumber = strVPLMinstanceName.substring(strVPLMinstanceName.lastIndexOf('.') + 1);
				                   if(!(strIDNumber.isEmpty()) && MdCollabVPMUtil.isValidNumber(strIDNumber))
				                   {
									iIDNumber = Integer.parseInt(strIDNumber);
				 					if (iIDNumber > iChildMaxInstanceCount) {
										iChildMaxInstanceCount = iIDNumber;
									}
									childIDMaxNumberMap.put(outgoingObject, iChildMaxInstanceCount);
				                   }else
				                   {
				                	   childIDMaxNumberMap.put(outgoingObject, null);
				                   }
				                } else 
				                {
				                	   childIDMaxNumberMap.put(outgoingObject, null);
				                }
							}
	                        
	                    }
	                }
	            }
	           

	            // Move to the next level of objects
	            levelObjects = currentLevelObjects;
	            // Objects below this point are reached through phantoms, so their links are
	            // recorded as chain links.
	            isChild = true;
	        }

	        // The direction is derived from the parent's kind exactly as in the first database
	        // overload.
	        if (updatePhantomCache && null != phantomInformationMap) {
	            boolean isSynchronizeToENG = false;
	            if (isParentPart) {
	                isSynchronizeToENG = MdCollabVPMUtil.isVPMControlledObject(
	                        context, MDCollabIntegrationUtilities.getMappedObjectBO(context, parent));
	            } else {
	                isSynchronizeToENG = MdCollabVPMUtil.isVPMControlledObject(context, parent);
	            }
	            phantomInformationMap.putAll(phantomInfoManager.getPhantomDataToSync(context, isSynchronizeToENG));
	        }

	        return childMap;
	    }
	 /**
	  * Keeps, per child, the highest numeric suffix after the last dot across its links' instance
	  * names, or null when the latest name seen has no numeric suffix.
	  */
	 public static void updateChildIDMaxNumberMapForInstanceNaming(Map<VPLMBusObject, Integer> childIDMaxNumberMap,String strVPLMinstanceName,  VPLMBusObject currentChild ) 
	 {

		 // A null map turns tracking off, and an empty name leaves the entry untouched.
		 if (null != childIDMaxNumberMap && !strVPLMinstanceName.isEmpty()) {
			Integer tempGetChildMaxInstancecount = childIDMaxNumberMap.get(currentChild);
			// A missing or null entry restarts at Integer.MIN_VALUE, so a null left by an earlier
			// name without a numeric suffix is not kept once a numeric one arrives.
			if (null == tempGetChildMaxInstancecount) {
				tempGetChildMaxInstancecount = Integer.MIN_VALUE;
				childIDMaxNumberMap.put(currentChild, tempGetChildMaxInstancecount);
			}
			int iChildMaxInstanceCount = tempGetChildMaxInstancecount;
			String strIDNumber = "";
			int iIDNumber;
			// Example: "Arm.3" then "Arm.7" stores 3, then 7; a following "Arm.2" keeps 7; "Arm"
			// then stores null, and a later "Arm.5" gives 5.
			if(!(strVPLMinstanceName.isEmpty()) && strVPLMinstanceName.contains(".")) {
                 strIDNumber = strVPLMinstanceName.substring(strVPLMinstanceName.lastIndexOf('.') + 1);
               if(!(strIDNumber.isEmpty()) && MdCollabVPMUtil.isValidNumber(strIDNumber))
               {
				iIDNumber = Integer.parseInt(strIDNumber);
					if (iIDNumber > iChildMaxInstanceCount) {
						iChildMaxInstanceCount = iIDNumber;
					}
					childIDMaxNumberMap.put(currentChild, iChildMaxInstanceCount);
               }else
               {
            	   // Both the non-numeric-suffix branch and the no-dot branch store null,
            	   // overwriting any earlier maximum.
            	   childIDMaxNumberMap.put(currentChild, null);
               }
            } else 
            {
            	   childIDMaxNumberMap.put(currentChild, null);
            }
		}
	 }
	
}
