/*
 * Builds a navigation graph among collaboration objects. Selected business objects are grouped by
 * type, and each group's mapped relationships are fetched in one query. Each fetched relationship
 * then links its source node to its target node through setTargetNodes. On the from-side
 * direction, objects that the selected ones were derived from are added to the query, and their
 * targets are then expanded one level through the expansion service. Relationship connections
 * follow a parallel path: they are grouped by type, a WEB or VPLM direction is chosen per type,
 * and a mid-relationship selectable is read so each connection gets its mapped connections as
 * target relationships. Every node is obtained from MdNavBusCollabFactory by type and physical id.
 */
package com.lanvebex.i3dxcollaboration.expansionServices;

import com.lanvebex.i3dxcollaboration.itf.IMdCollabNavigationService;
import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.templates.services.NavigationTemplates;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * The Method set under this class is used to traverse the hierarchy.
 */
public class MdCollabNavigationService implements IMdCollabNavigationService {

    /**
     * This method is used to navigate the business nodes in the navigation tree
     * @throws VPLMIntegException 
     */
    @Override
	public void getNavigationBOsInformation(Context iContext, MDCollabParamObject iParamObject,
			List<INavBusCollabObject> iSelectedBOList) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(iContext, ">> MdCollabNavigationService.getNavigationBOsInformation");		

		// Keyed by type; each list keeps that type's physical ids in selection order, duplicates
		// included.
		Map<String, List<String>> aPhysicalIDCacheByTypeMap = new HashMap<>();
		
		// Group the physical ids of the selected objects by their type.
		for(INavBusCollabObject iMDCollabObject : iSelectedBOList )
		{
			String aType = iMDCollabObject.getOxid().getType();
			if(null == aPhysicalIDCacheByTypeMap.get(aType))
			{
				List<String> aPhysicalIDList = new ArrayList<String>();
				aPhysicalIDList.add(iMDCollabObject.getOxid().getPhysicalid());
				aPhysicalIDCacheByTypeMap.put(aType, aPhysicalIDList);
			}
			else{
				aPhysicalIDCacheByTypeMap.get(aType).add(iMDCollabObject.getOxid().getPhysicalid());
			}
		}
		
		// Selectables read on each relationship.
		List<String> aObjSelectList = new ArrayList<String>();
		// Both ends are selected so the same list serves either direction; the linking loop below
		// picks which end is the source.
		aObjSelectList.add("to.physicalid");
		aObjSelectList.add("from.physicalid");
		aObjSelectList.add("to.type");
		aObjSelectList.add("from.type");
		aObjSelectList.add("physicalid");
		
		
		// Go through each businessType in the List.
		for (String aBusType : aPhysicalIDCacheByTypeMap.keySet()) 
		{
            try
            {
                List<String> aPhysicalIDList = aPhysicalIDCacheByTypeMap.get(aBusType);
                // Direction, mapping relation and mapped type are decided once per type from the
                // first object of the group, so every object of that type is handled alike.
                INavBusCollabObject iSelectedObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext, aBusType, aPhysicalIDList.get(0));
                
                //Based on Object type get the direction.
                boolean direction = MdStructuralCollaborationUtility.getDirectionforBO(iContext, iParamObject, iSelectedObject);
                //Based on Object type get the mappingRelation .  
                String aMappingRel = iParamObject.getMappingRelationForBus(iContext,aBusType);
                
                // Based on Object type, get the mapped type of objects.
                String aMappedType = iParamObject.getMappedTypeForBus(iContext, aBusType, direction,new VPLMBusObject(iContext, iSelectedObject), null);
                
                // Each inner list is one batch of relationship rows, and each row is a map from
                // selectable to value.
                List<List<Map<String, String>>> aObjListRet = new ArrayList<List<Map<String, String>>>();
                boolean aIsProducts = false;
                // Stays null on the to-side path, which makes the clone expansion further down run
                // only for the from-side direction.
                List<String> expandedObjPhysicalID = null;
                
               
				if (direction)
				{
					// Origin ids found here are appended to the very list held in the map, so the
					// query below reads relationships of both the selected objects and their
					// origins.
					expandedObjPhysicalID = getCloneInformation(iContext, aBusType,
							aPhysicalIDList);

					// Add expanded clone objects to root objects to get the
					// relationships connected to it.
					aPhysicalIDList.addAll(expandedObjPhysicalID);
					// Fetch From relationship from the businessobject ( From->
					// to). As different type of business objects, i used
					// mapping relation.
					aObjListRet = NavigationTemplates.getRelationshipsFrom_fromBusinessObjects(iContext, aPhysicalIDList, aMappingRel, aObjSelectList);
				}
				else {

					// The Products check uses the type of the whole tree's root, not of the
					// current group, so it gives the same answer for every type in this call.
					aIsProducts = MdCollabDictionaryUtilities.isKindOf(iContext,
							((INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(iContext).getTreeRoot())
									.getOxid().getType(), "Products");

					// Fetch TO relations from the business objectsV6 (From->
					// to). As different type of business objects, i used
					// mapping relation.
					if (aIsProducts)
					{
						// Each FTR mapping relation is queried on its own over the same ids, and
						// every returned batch is appended to the result.
						List<String> aMappingRelForFTRList = iParamObject.getMappingRelationsForBusForFTR(iContext);
						Iterator aMappingRelForFTRListItr = aMappingRelForFTRList.iterator();
						while (aMappingRelForFTRListItr.hasNext())
						{
							String currentMappingRelForFTR = (String) aMappingRelForFTRListItr
									.next();

							List<List<Map<String, String>>> objects = NavigationTemplates
									.getRelationshipsTo_fromBusinessObjects(
											iContext, aPhysicalIDList,
											currentMappingRelForFTR, aObjSelectList);

							for (List<Map<String, String>> listMaps : objects) {
								aObjListRet.add(listMaps);
							}
						}
					}
					else
					{
						aObjListRet = NavigationTemplates
								.getRelationshipsTo_fromBusinessObjects(iContext,
										aPhysicalIDList, aMappingRel,
										aObjSelectList);
					}
				}
                
                // Link each source node to the target node of its relationships.
                for (List<Map<String, String>> iRelDetList : aObjListRet) {
					for (Map<String, String> iRelDet : iRelDetList) {
						String aSourcePhyID = "";
						String aTargetPhyID = "";
						// From-side rows take the from end as source and the to end as target;
						// to-side rows swap them. aMappedType is overwritten per row with the
						// target end's type, so the factory gets the type actually found on the
						// relationship.
						if (direction) {
							aSourcePhyID = iRelDet.get("from.physicalid");
							aTargetPhyID = iRelDet.get("to.physicalid");
							aMappedType = iRelDet.get("to.type");
						} else {
							aSourcePhyID = iRelDet.get("to.physicalid");
							aTargetPhyID = iRelDet.get("from.physicalid");
							aMappedType = iRelDet.get("from.type");
						}
						
						// Outside of products, Part Specification links are only
						// followed to Part or VPM Reference objects.
						boolean handlePartSpec = true;
						// aIsProducts can only be true on the to-side path, so on the from-side
						// path this filter applies whenever the mapping relation is Part
						// Specification. Example: a to-side target of a type not kind of Part or
						// VPM Reference is skipped when the root is not a Products kind.
						if(aMappingRel.equals("Part Specification") 
								&& !aIsProducts 
								&& !MdCollabDictionaryUtilities.isKindOf(iContext, aMappedType, "Part")
								&& !MdCollabDictionaryUtilities.isKindOf(iContext, aMappedType, IRPCNaming.TYPE_VPMREFERENCE)) {
							handlePartSpec = false;
						}
						if(handlePartSpec) {
							INavBusCollabObject aTargetBusObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext,aMappedType, aTargetPhyID);
							// Source nodes are looked up with the group's type; clone origins were
							// created under the same type in getCloneInformation.
							INavBusCollabObject aSourceBusObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext, aBusType, aSourcePhyID);
							aSourceBusObj.setTargetNodes(aTargetBusObj);
						}
					}
				}
                
                // The objects which are cloned from originals, need to populate itself with 1st level of relationships.
				if(null != expandedObjPhysicalID && !expandedObjPhysicalID.isEmpty()) 
				{
					// Targets of all origins are gathered into one set so expansion runs as a
					// single call.
					Set expandedClones = new HashSet<>();
					
					for (String eachCloneId : expandedObjPhysicalID) {
						INavBusCollabObject cloneObject = MdNavBusCollabFactory
								.getINavBusCollabObjectFromPhysicalID(iContext,
										aMappedType, eachCloneId);
						// Origins without target nodes contribute nothing.
						if (null != cloneObject.getTargetNodes()) {
							expandedClones.addAll(cloneObject.getTargetNodes());
						}
					}

			        // Depth 1 fetches only the first level below these targets.
			        if (!expandedClones.isEmpty())
			        {
			        	MdDataBaseAccessFactory.getExpansionService().expandStructure(iContext, expandedClones, (short) 1);
			        }
				}
            }
            catch(MatrixException | CommonWebException iMatrixException)
            {
            	// The first failing type stops the loop, and links already set for earlier types
            	// remain in place.
            	throw new VPLMIntegException(iMatrixException);
            }
            
		}
		VPLMIntegTraceUtil.trace(iContext, "<< MdCollabNavigationService.getNavigationBOsInformation");
	}

	/**
	 * Links the given objects to the objects they are derived from and returns
	 * the physical ids of those origin objects.
	 *
	 * @param iContext 
	 * @param aBusType
	 * @param aPhysicalIDList 
	 * @return physical ids of the origin objects of clones
	 * @throws VPLMIntegException 
	 */
	private List<String> getCloneInformation(Context iContext,
			String aBusType, List<String> aPhysicalIDList) throws VPLMIntegException {
		List<String> expandedObjPhysicalID = new ArrayList<>(aPhysicalIDList.size());
		for(String aObjPhyID : aPhysicalIDList) {
			try {
				// Read the Derived relationship information of the object.
				String aResult = MqlUtil.mqlCommand(iContext,"print bus $1 select $2 $3 $4 $5 $6 dump", new String[] {aObjPhyID, "physicalid", "versionid","relationship[Derived].to.physicalid", "relationship[Derived].from.physicalid", "relationship[Derived].from.versionid"});

				if (null != aResult)
				{
					// Dump output is comma-separated in select order: physicalid, versionid,
					// Derived to physicalid, Derived from physicalid, Derived from versionid.
					// Output with fewer than five fields is skipped, and only the first five
					// fields are read. Example: P1,V1,P1,P0,V0 has differing version ids, so P1 is
					// marked as derived from P0, P0 is flagged as an origin, and P0 is returned.
					String[] aRelStringArray = aResult.split(",");
					if(0 < aRelStringArray.length && 4 < aRelStringArray.length)
					{

						String aSourcePhysicalId = aRelStringArray[0];
						String sSourceVersionId = aRelStringArray[1];
						String aDestinationPhyId = aRelStringArray[2];
						String aFromPhyId = aRelStringArray[3];
						String sFromversionid = aRelStringArray[4];

						if(!sSourceVersionId.equals(sFromversionid))
						{
							INavBusCollabObject aBusObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext, aBusType, aDestinationPhyId);
							// The origin is linked only if it exists and the derived object is not
							// itself flagged as an origin of a clone.
							if(MdStructuralCollaborationUtility.isObjectExist(iContext, aFromPhyId)
									&& !aBusObj.getIsObjectOriginOfClone()) {
								INavBusCollabObject aFromObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext, aBusType, aFromPhyId);
								aBusObj.setDerivedFrom(aFromObj);
								aFromObj.setIsObjectOriginOfClone(true);
								expandedObjPhysicalID.add(aFromPhyId);
							}
							
						}

					}
				}

			} catch (FrameworkException iFrameworkException) {
				throw new VPLMIntegException(iFrameworkException);
			}
		}
		// Ids come back in input order; the caller appends them to its own query list.
		return expandedObjPhysicalID;
	}

    /**
     * This method is used to navigate the relationship nodes in the navigation tree
     * 
     * @param iContext, iParamObject, iSelectedTree
     * @throws VPLMIntegException
     */
    @Override
    public void getNavigationRelsInformation(Context iContext, MDCollabParamObject iParamObject, INavBusCollabTree iSelectedTree) throws VPLMIntegException
    {
        // Only the tree's edge set is passed on; its nodes are not navigated here.
        getNavigationRelsInformation(iContext, iParamObject, iSelectedTree.getEdgeSet());
    }
    
    /**
     * This method is used to navigate the relationship nodes in the navigation tree
     * 
     * @param iContext, iParamObject, iSelectedRels
     * @throws VPLMIntegException
     */
    @Override
    public void getNavigationRelsInformation(Context iContext, MDCollabParamObject iParamObject, Set<INavBusConnection> iSelectedRels) throws VPLMIntegException
    {
        //Logic to collect relationship for same VPLM rel type.
        Map<String, Set<INavBusConnection>> aRelPhysicalIDCacheByTypeMap= new HashMap<>();  
        for(INavBusConnection iRel : iSelectedRels )
        {
            // Each connection must also implement IOxIdentifiable; otherwise this cast throws
            // ClassCastException.
            String aType = ((IOxIdentifiable) iRel).getOxid().getType();
            if(null == aRelPhysicalIDCacheByTypeMap.get(aType))
            {
                Set<INavBusConnection> newSetObjects = new HashSet<>();
                newSetObjects.add(iRel);
                aRelPhysicalIDCacheByTypeMap.put(aType, newSetObjects);
            }
            else{
            	aRelPhysicalIDCacheByTypeMap.get(aType).add(iRel);
            }
        }
        // Decide the mapping direction for each rel type and fetch the mapped relationships
        for (String aRelType : aRelPhysicalIDCacheByTypeMap.keySet()) 
        {
            String aCurrentDirection = null;
            // WEB is tried first with the true flag. VPLM is chosen only when there is no WEB
            // mapping and either a false-flag mapping exists or the type is a VPLM relationship
            // type. A type matching neither is skipped. In the VPLM case aMappedType can still be
            // null and is passed on as such.
            String aMappedType = iParamObject.getMappedTypeForRel(iContext, aRelType, true);
            if(null != aMappedType)
            {
                aCurrentDirection = "WEB";
            }
            else if(null == aCurrentDirection)
            {
                aMappedType = iParamObject.getMappedTypeForRel(iContext, aRelType, false);
                if (null != aMappedType || IRPCNaming.isRelVPLMType(iContext,aRelType))
                {
                    aCurrentDirection = "VPLM";
                }
            }
            
            if(null != aCurrentDirection)
            {
                StringBuilder sSelStmt = new StringBuilder();
                
                if(aCurrentDirection.equalsIgnoreCase("WEB"))
                {
                    String aMappedRelType = iParamObject.getMappingRelationForRel(iContext, aRelType, true);
                    // Example: mapping relation R gives frommid[R].torel.physicalid here, while
                    // the VPLM branch builds tomid[R].fromrel.physicalid and reads the opposite
                    // end.
                    sSelStmt.append("frommid[");
                    sSelStmt.append(aMappedRelType);
                    sSelStmt.append("].torel.physicalid");
                }
                else if(aCurrentDirection.equalsIgnoreCase("VPLM"))
                {
                    String aMappedRelType = iParamObject.getMappingRelationForRel(iContext, aRelType, false);
                    sSelStmt.append("tomid[");
                    sSelStmt.append(aMappedRelType);
                    sSelStmt.append("].fromrel.physicalid");
                }
                
                List<String> sSelectableList = new ArrayList<String>();
                sSelectableList.add(sSelStmt.toString());
                
                // The returned map is discarded; the call matters for the target relationships it
                // sets on each connection.
                getSelectablesValue(iContext, aRelPhysicalIDCacheByTypeMap.get(aRelType), sSelectableList, null, aMappedType);
            }
        }
        
    }
    
    /**
     * Reads the given selectables on a batch of relationships in one database call and returns,
     * per connection, a map from each selectable to its values. As a side effect, every value read
     * is wrapped as a connection of type iMappedType and added as a target relationship of its
     * source connection, so every selectable passed must yield relationship physical ids.
     */
    public static Map<INavBusCollabConnection,Map<String,StringList>> getSelectablesValue(Context _context, Set<INavBusConnection> busObjs, Collection<String> selectables, INavBusCollabTree iSelectedTree, String iMappedType) throws VPLMIntegException {

		// Null or empty input returns an empty map without touching the database.
		if (null == busObjs || busObjs.isEmpty()) {
			return new Hashtable<INavBusCollabConnection, Map<String,StringList>>(0);
		}

		Map<INavBusCollabConnection, Map<String,StringList>> ret = new Hashtable<INavBusCollabConnection, Map<String,StringList>>(busObjs.size());
		RelationshipWithSelectList selectRels = null;
		try {
			// Without selectables, each connection maps to an empty table and nothing is queried,
			// so no target relationships are set.
			if(null == selectables || selectables.isEmpty()) {
				for(INavBusConnection o : busObjs) {
					ret.put((INavBusCollabConnection)o, new Hashtable<String,StringList>(0));
				}

				return ret;
			}

			// The capacity leaves room for the physicalid selectable added below.
			StringList selStmts = new StringList(selectables.size() + 2);

			for(String selectable : selectables) {

				if(null != selectable && 0 < selectable.length()) {
					selStmts.add(selectable);
				}
			}

			// physicalid is always selected because each result row is matched back to its
			// connection by that value.
			if(!selectables.contains("physicalid")) {

				selStmts.addElement("physicalid");
			}

			// Ids are filled in the set's iteration order, and the id-to-connection table lets
			// rows be matched whatever order the results come back in.
			String[] relPIDs = new String[busObjs.size()];
			Map<String, INavBusCollabConnection> relBusObjsWithSelectData = new Hashtable<String, INavBusCollabConnection>(busObjs.size());//Relationship phy id & connection
			Iterator<INavBusConnection> iter = busObjs.iterator();

			for(int i=0; i<relPIDs.length; ++i) {

				INavBusCollabConnection o = (INavBusCollabConnection)iter.next();
				relPIDs[i] = o.getOxid().getPhysicalid();
				relBusObjsWithSelectData.put(relPIDs[i], o);
			}

			try {

				selectRels = Relationship.getSelectRelationshipData(_context, relPIDs, selStmts);
			} catch (MatrixException iMatrixException) {
				throw new VPLMIntegException(iMatrixException);
			}

			for(Iterator<?> it = selectRels.iterator(); it.hasNext();) {

				RelationshipWithSelect refObj =  (RelationshipWithSelect)it.next(); //Relationship with select
				// A new table is built per row and keyed by every requested selectable, including
				// those with no values; physicalid appears only if the caller asked for it.
				Map<String,StringList> selData = new Hashtable<String,StringList>(selectables.size());//New table for each relationship
				String relPID = refObj.getSelectData("physicalid"); //Provides the physicalid of a relationship
				

				for(String selectable : selectables) {

					StringList _data = null; 
					_data = refObj.getSelectDataList(selectable);
					// A selectable with no value on this relationship is stored as an empty list
					// rather than null.
					if(null == _data) {

						_data = new StringList();
					}

					selData.put(selectable,_data);//selData will get added for each select statement in input selectables
					
					if(null != _data && !_data.isEmpty()) {

						Iterator<String> dataIter = _data.iterator();

						while(dataIter.hasNext()) {
							// Each value is the physical id of a mapped relationship, linked as target of the current one.
							final String aRelPhyID = dataIter.next();
							// The new connection's Oxid takes its type from iMappedType, not from
							// the database; the navigation provider creates it and the
							// collaboration factory wraps it.
							INavBusCollabConnection aRelObj = MdNavBusCollabFactory.createNavBusCollabConnection(_context, NavigationServicesProvider.getNavBusProvider().createNavBusConnection(_context, new Oxid(aRelPhyID, iMappedType, BaseKind.connection)));
							relBusObjsWithSelectData.get(relPID).setTargetRels(aRelObj);
						}
					}
				}
				// Results are keyed by the connection object, not by its physical id.
				ret.put(relBusObjsWithSelectData.get(relPID),selData);
			}
		}
		catch(Exception e) {
			// Any failure, including cast or lookup errors, is rethrown as VPLMIntegException, so
			// no partial map is returned.
			throw new VPLMIntegException(e);
		}
		
		return ret;
	}
}
