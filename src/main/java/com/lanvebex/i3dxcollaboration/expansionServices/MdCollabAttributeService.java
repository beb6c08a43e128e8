/*
 * Reads attribute, visibility, control and revision data for the nodes and connections of the
 * collaboration tree and writes it back onto them. fetchBOAttributeInformation groups tree objects
 * by type and takes the collaboration direction from each group's first object. It then builds one
 * select list from the attribute mappings for that direction, queries the whole group at once, and
 * applies each returned row to its node through setAttributeOnBus. Unless the context carries
 * IS_IN_CLONE_SYNC custom data, it then walks each object's revision family through MQL queries,
 * links previous and next revisions and minors, and loads their attributes the same way.
 * fetchRelAttributeInformation does the grouping, select and apply steps for connections, and a
 * static policy-to-release-state map is shared by all instances.
 */
package com.lanvebex.i3dxcollaboration.expansionServices;

import com.lanvebex.i3dxcollaboration.itf.IMdCollabFetchService;
import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.MdNavigationBaseServices;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Fetches attribute and revision information for the nodes and connections of the collaboration tree.
 * 
 */
public class MdCollabAttributeService implements IMdCollabFetchService{


	/**
	 * Caches, per policy name, the value read for policy.property[state_Release].value. It is
	 * filled only while SkipCollaborationOnRelease is on, and being static it is shared by every
	 * instance and caller of this class.
	 */
	private static Map<String, String> policyReleaseReference = new HashMap<String,String>();
	/**
	 * @return the policyReleaseReference
	 */
	public static Map<String, String> getPolicyReleaseReference() {
		// Returns the live map rather than a copy, so a caller's changes are seen by
		// getBusAttributeData.
		return policyReleaseReference;
	}

	/**
	 * @param policyReleaseReference the policyReleaseReference to set
	 */
	public static void setPolicyReleaseReference(
			Map<String, String> policyReleaseReference) {
		// Replaces the cache reference; later lookups in getBusAttributeData use the new map, and
		// a null here would make their containsKey calls fail.
		MdCollabAttributeService.policyReleaseReference = policyReleaseReference;
	}

	/**
	 * Retrieves attribute information for bus object and sets it on nodes.
	 * 
	 * @param pContext
	 * @param allTreeObjects
	 * @param paramObj
	 * @throws VPLMIntegException
	 */
	public void fetchBOAttributeInformation(Context pContext, List<INavBusCollabObject> allTreeObjects, MDCollabParamObject paramObj) throws VPLMIntegException {

		/*
		 * Iterate over the all bus objects and group them by types.
		 */
		Map<String,List<INavBusCollabObject>> mapTypeBusObjects = new HashMap<String,List<INavBusCollabObject>>();

		// Groups the objects by type so each type is queried once with a single select list; the
		// grouping is a HashMap, so types are processed in no fixed order.
		Iterator<INavBusCollabObject> itrBO = allTreeObjects.iterator();

		while(itrBO.hasNext()){
			INavBusCollabObject tmpBO = itrBO.next();
			String strType = tmpBO.getOxid().getType();

			if(null == mapTypeBusObjects.get(strType)){
				List<INavBusCollabObject> tmpList = new ArrayList<INavBusCollabObject>();
				tmpList.add(tmpBO);
				mapTypeBusObjects.put(strType,tmpList);
			}else{
				mapTypeBusObjects.get(strType).add(tmpBO);
			}
		}

		Set<String> setKeySet = mapTypeBusObjects.keySet();
		Iterator<String> itrTypes = setKeySet.iterator();

		// An empty input list leaves the map empty and the method returns without querying
		// anything.
		while(itrTypes.hasNext()){
			String strType = itrTypes.next();
			List<INavBusCollabObject> allBusObj = mapTypeBusObjects.get(strType);
			// The direction comes from the first object of the group only; every other object of
			// that type is queried and applied with the same direction.
			boolean isVPMSource = MdStructuralCollaborationUtility.getDirectionforBO(pContext,paramObj,allBusObj.get(0));
			fetchBusAttributeInfo(pContext, paramObj, allBusObj, isVPMSource);

			// Revision chains are skipped whenever the context holds any value under
			// IS_IN_CLONE_SYNC, while attribute data is still fetched.
			if(null == pContext.getCustomData("IS_IN_CLONE_SYNC")) {
				fetchRevisionInformation(pContext, paramObj,allBusObj, isVPMSource);
			}
		}
		return;
	}

	/**
	 * Retrieves attribute information for relationships and set it on connections.
	 * 
	 * @param context
	 * @param allTreeConnections
	 * @param paramObj
	 * @throws VPLMIntegException
	 */
	public void fetchRelAttributeInformation(Context context, Set<INavBusCollabConnection> allTreeConnections, MDCollabParamObject paramObj) throws VPLMIntegException {

		// The tree is looked up from the context so each result row can be matched back to its
		// edge by physical id.
		INavBusCollabTree busCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);

		Map<String,List<String>> mapTypeRelObjects = new HashMap<String,List<String>>();

		// Connections are grouped by type and reduced to physical ids, which is the form the
		// relationship query takes.
		allTreeConnections.forEach(rel -> {
			String strType = ((IOxIdentifiable)rel).getOxid().getType();
			if(!mapTypeRelObjects.keySet().contains(strType)){
				List<String> list = new ArrayList<String>();
				mapTypeRelObjects.put(strType,list);
				list.add(((IOxIdentifiable)rel).getOxid().getPhysicalid());
			}else{
				mapTypeRelObjects.get(strType).add(((IOxIdentifiable)rel).getOxid().getPhysicalid());
			}
		});

		Iterator<String> itrTypes = mapTypeRelObjects.keySet().iterator();
		while(itrTypes.hasNext()){
			String strType = itrTypes.next();
			// As for objects, the direction of the whole type group comes from its first edge,
			// found in the tree by physical id.
			boolean isSourceVPM = MdStructuralCollaborationUtility.getDirectionforRel(context,paramObj,busCollabTree.getEdgeById(mapTypeRelObjects.get(strType).get(0)));
			List <MdCollabAttributeMapInfo> lstAttrMap = paramObj.getAttributeMappingForRel(context, strType, isSourceVPM);

			List<String> lstSelect = new ArrayList<String>();

			List<String> lstInstanceAttrs = new ArrayList<String>();
			// physicalid must always be selected because it is the key used below to find the edge
			// for each returned row.
			lstSelect.add("physicalid");
			if(isSourceVPM){
				Iterator<MdCollabAttributeMapInfo> itr = lstAttrMap.iterator();
				while(itr.hasNext()){
					MdCollabAttributeMapInfo tmp = itr.next();
					// Mapped names containing $$ are not plain selectables, so they are kept apart
					// and filled per row afterwards; the contains check stops a name being
					// selected twice when several mappings share a source attribute.
					if(tmp.getFromAttributeName().contains("$$")) {
						lstInstanceAttrs.add(tmp.getFromAttributeName());
					}else {
						if(!lstSelect.contains(tmp.getFromAttributeName())) {
							lstSelect.add(tmp.getFromAttributeName());
						}
					}
				}
				// The VPM side adds its visibility flag, unit of measure, quantity and logicalid
				// after the mapped names.
				lstSelect.add("isVPMVisible");
				lstSelect.add(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
				lstSelect.add(DomainConstants.ATTRIBUTE_QUANTITY);
				lstSelect.add("logicalid");
			}else{
				// The other side selects the controlled flag first, then the
				// configuration-context, EBOM-user and usage attributes and logicalid after the
				// mapped names.
				lstSelect.add(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED);
				Iterator<MdCollabAttributeMapInfo> itr = lstAttrMap.iterator();
				while(itr.hasNext()){
					MdCollabAttributeMapInfo tmp = itr.next();
					if(tmp.getFromAttributeName().contains("$$")) {
						lstInstanceAttrs.add(tmp.getFromAttributeName());
					}else {
						if(!lstSelect.contains(tmp.getFromAttributeName())) {
							lstSelect.add(tmp.getFromAttributeName());
						}
					}
				}
				lstSelect.add(IRPCNaming.ATTRIB_PLMREF_V_HASCONFIGCONTEXT);
				lstSelect.add(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
				lstSelect.add(IRPCNaming.ATTRIB_PLMENTITY_V_USAGE);
				lstSelect.add("logicalid");
			}
			List<Map<String,Object>> lstAttributeValues;
			try {
				lstAttributeValues = MdNavigationBaseServices.getAttributesFromRelationships(context, mapTypeRelObjects.get(strType), lstSelect);
			} catch (CommonWebException | MatrixException exp) {
				throw new VPLMIntegException(exp);
			}
			// Of the $$ names, only $$EFFECTIVITY$$ gets a value here, an empty string; any other
			// $$ name stays absent from the row.
			for(int i=0;i<lstAttributeValues.size();i++) {
				Map<String,Object> tempRel = lstAttributeValues.get(i);
				Iterator<String> itrIns = lstInstanceAttrs.iterator();
				while(itrIns.hasNext()) {
					String attrName =itrIns.next(); 
					new VPLMBusConnection(context,(String)tempRel.get("physicalid"));
					if(attrName.equalsIgnoreCase("$$EFFECTIVITY$$")) {
						tempRel.put(attrName,"");
					}
				}
			}

			Iterator<Map<String,Object>> itr = lstAttributeValues.iterator();
			while(itr.hasNext()){
				Map<String,Object> mapAttributeValues = itr.next();
				INavBusCollabConnection nodes = busCollabTree.getEdgeById((String)mapAttributeValues.get("physicalid"));

				if(isSourceVPM){
					// Any value other than false in any letter case, including a missing one,
					// counts as visible; the Boolean replaces the string in the row, so readers of
					// the attribute info get a Boolean.
					boolean bVisibility = !"false".equalsIgnoreCase((String)mapAttributeValues.get("isVPMVisible")) ;
					nodes.setIsVisibleToOtherSide(bVisibility);
					mapAttributeValues.put("isVPMVisible",bVisibility);
				}else{

					// An empty value means visible; otherwise Boolean.parseBoolean decides, so
					// TRUE is visible while yes or 1 is not.
					boolean bVisibility = (((String)mapAttributeValues.get(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER)).equals(""))?true:Boolean.parseBoolean((String)mapAttributeValues.get(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER)) ;
					nodes.setIsVisibleToOtherSide(bVisibility);
					mapAttributeValues.put(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER,bVisibility);

					// An empty controlled flag is read as false, and the string rather than a
					// Boolean is written back into the row.
					String strControlled = (((String)mapAttributeValues.get(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED)).equals(""))?"false":(String)mapAttributeValues.get(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED);
					nodes.setDesignedControlled(Boolean.valueOf(strControlled));
					mapAttributeValues.put(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED,strControlled);
				}
				// The whole row, with physicalid and the rewritten flags, becomes the edge's
				// attribute info.
				nodes.setAttributeInfo(mapAttributeValues);

			}
		}
		return;
	}

	/**
	 * Retrieves and sets attribute information on bus objects.
	 * 
	 * @param context
	 * @param paramObj
	 * @param treeBusNodes
	 * @param isVPMSource
	 * @throws VPLMIntegException
	 */
	private void fetchBusAttributeInfo(Context context,MDCollabParamObject paramObj,List<INavBusCollabObject> treeBusNodes,boolean isVPMSource) throws VPLMIntegException{

		// Query, then apply: rows come back keyed by physicalid, and setBusAttributeData finds
		// each node in the tree by that key.
		List<Map<String, Object>> lstAttributeValues = getBusAttributeData(context,paramObj, treeBusNodes, isVPMSource);

		setBusAttributeData(context,lstAttributeValues, isVPMSource);

		return;
	}

	/**
	 * Builds one select list for a group of nodes sharing a type and direction, queries them
	 * together, then fills the $$ and release values row by row. The mapped attributes are the
	 * union of the mappings for this type on this side, the extension-type mappings for every
	 * interface any node carries, and the other side's mappings whose target type is this type or
	 * one of those interfaces.
	 */
	private List<Map<String,Object>> getBusAttributeData(Context context,MDCollabParamObject paramObj,List<INavBusCollabObject> treeBusNodes,boolean isVPMSource) throws VPLMIntegException{
		VPLMIntegTraceUtil.trace( context , ">> MdCollabAttributeService.getBusAttributeData");
		List<String> lstSystemAttrs = null;
		// Linked hash sets keep insertion order while dropping repeats, so an attribute named by
		// several mappings is selected once.
		Set<String> lstSelect = new LinkedHashSet<String>();
		Set<String> lstInstanceAttrs = new LinkedHashSet<String>();

		String strTreeBusNodeType = treeBusNodes.get(0).getOxid().getType();
		String strTargetNodeType = null;

		// Only the first node's targets are read, and their first type stands for the other-side
		// type of the whole group.
		List<INavBusCollabObject> targetNodeList = treeBusNodes.get(0).getTargetNodes();

		List <MdCollabAttributeMapInfo> lstAttrMap = null;
		List <MdCollabAttributeMapInfo> lstAttrTargetMap = null;

		if(targetNodeList!=null && targetNodeList.size()>0){
			strTargetNodeType = targetNodeList.get(0).getOxid().getType();
		}

		//Get all attributes mapped to this type on same side (TNR) 
		lstAttrMap=paramObj.getAttributeMappingForBus(context, strTreeBusNodeType, isVPMSource);

		//Get all attributes mapped to this type on other side (TNR). 
		if(null!=strTargetNodeType){
			// Mappings are asked for the other side with the direction flipped, because their
			// to-attributes are the ones that land on this side's object.
			lstAttrTargetMap = paramObj.getAttributeMappingForBus(context, strTargetNodeType, !isVPMSource);
		}

		Set<String> busTypes = new HashSet<String>();
		Set<String> TypesTarget = new HashSet<String>();

		Iterator<INavBusCollabObject> itrBusNodes = treeBusNodes.iterator();
		while(itrBusNodes.hasNext()){
			INavBusCollabObject busNode = itrBusNodes.next();
			busTypes.add(busNode.getOxid().getType());			
			try {
				// Each node is opened to read its interfaces, so the extension mappings cover
				// interfaces present on any node of the group, not only the first.
				busTypes.addAll((new VPLMBusObject(context,busNode)).getInterfaces());
			} catch (CommonWebException e) {
				throw new VPLMIntegException(e);
			}

			if(null!=strTargetNodeType){
				TypesTarget.add(strTargetNodeType);

				List<INavBusCollabObject> lisTargetBONodes = targetNodeList;
				if(null!=lisTargetBONodes){
					Iterator<INavBusCollabObject> itrBO = lisTargetBONodes.iterator();
					while(itrBO.hasNext()){
						INavBusCollabObject targetNode = itrBO.next();
						try {
							// Target interfaces come from the first node's targets; the set
							// absorbs repeats, since this runs again for every node of the group.
							TypesTarget.addAll((new VPLMBusObject(context,targetNode)).getInterfaces());
						} catch (CommonWebException e) {
							throw new VPLMIntegException(e);
						}
					}
				}
			}


		}

		//Get all attributes mapped to object specific Ext types on other side (TNR). 
		if(null!=strTargetNodeType){
			lstAttrTargetMap.addAll(paramObj.getExtensionTypeAttributeMapping(TypesTarget, !isVPMSource));        	
		}

		//Get all attributes mapped to object specific Ext types on same side (TNR). 
		lstAttrMap.addAll(paramObj.getExtensionTypeAttributeMapping(busTypes, isVPMSource));

		// physicalid keys each row, and versionid and VPLM Image are fetched for every object
		// whatever the direction.
		lstSelect.add("physicalid");
		lstSelect.add("VPLM Image");
		lstSelect.add("versionid");

		String strFromAttrName = null;
		String strToAttrName = null;

		if(isVPMSource){
			Iterator<MdCollabAttributeMapInfo> itr = lstAttrMap.iterator();
			while(itr.hasNext()){
				MdCollabAttributeMapInfo tmp = itr.next();
				strFromAttrName = tmp.getFromAttributeName();

				if(strFromAttrName.contains("$$")) {
					lstInstanceAttrs.add(strFromAttrName);

				} else {
					lstSelect.add(strFromAttrName);
				}
			}

			if(lstAttrTargetMap!=null){
				itr = lstAttrTargetMap.iterator();

				while(itr.hasNext()){
					MdCollabAttributeMapInfo tmp = itr.next();
					String strType = tmp.getToTypeName();
					if(strType==strTreeBusNodeType||busTypes.contains(strType)){
						strToAttrName = tmp.getToAttributeName();
						if(strToAttrName.contains("$$")){
							lstInstanceAttrs.add(strToAttrName);
						}
						else{
							lstSelect.add(strToAttrName);
						}
					}
				}
			}
			// The VPM side also selects policy, visibility, name, type, revision, weight, current
			// state, the policy's complete-state property and logicalid.
			lstSelect.add("POLICY_NAME");
			lstSelect.add("isVPMVisible");
			lstSelect.add(DomainConstants.SELECT_NAME);
			lstSelect.add(DomainConstants.SELECT_TYPE);
			lstSelect.add(DomainConstants.SELECT_REVISION);
			lstSelect.add("Weight");
			lstSelect.add(DomainConstants.SELECT_CURRENT);
			lstSelect.add("policy.property[state_Complete].value");
			lstSelect.add("logicalid");


		}else{
			// The controlled flag is selected here, turned into a Boolean in setAttributeOnBus and
			// removed from the row there.
			lstSelect.add(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED);
			Iterator<MdCollabAttributeMapInfo> itr = lstAttrMap.iterator();

			while(itr.hasNext()){
				MdCollabAttributeMapInfo tmp = itr.next();
				strFromAttrName = tmp.getFromAttributeName();

				if(strFromAttrName.contains("$$")) {
					lstInstanceAttrs.add(strFromAttrName);
				}
				else {
					lstSelect.add(strFromAttrName);
				}
			}

			if(lstAttrTargetMap!=null){
				itr = lstAttrTargetMap.iterator();
				while(itr.hasNext()){
					MdCollabAttributeMapInfo tmp = itr.next();
					String strType = tmp.getToTypeName();
					if(strType==strTreeBusNodeType||busTypes.contains(strType)){
						strToAttrName = tmp.getToAttributeName();
						if(strToAttrName.contains("$$")) {
							lstInstanceAttrs.add(strToAttrName);
						}else{
							lstSelect.add(strToAttrName);
						}
					}
				}
			}
			// setAttributeOnBus reads the EBOM-user and derived-from values selected here for the
			// non-VPM side.
			lstSelect.add(IRPCNaming.ATTRIB_PLMREF_V_HASCONFIGCONTEXT);
			lstSelect.add(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
			lstSelect.add(IRPCNaming.ATTRIB_V_DERIVED_FROM);
			lstSelect.add(DomainConstants.SELECT_CURRENT);
			lstSelect.add(DomainConstants.SELECT_NAME);
			lstSelect.add(DomainConstants.SELECT_TYPE);
			lstSelect.add(DomainConstants.SELECT_REVISION);
			lstSelect.add(IRPCNaming.ATTRIB_PLMENTITY_V_DISCIPLINE);
			lstSelect.add(IRPCNaming.ATTRIB_PLMENTITY_V_CUSTO_DISCIPLINE);
			lstSelect.add(IRPCNaming.ATTRIB_PLMENTITY_V_USAGE);
			lstSelect.add("logicalid");
		}

		// With skip-on-release on, the release-state property is resolved per object like the $$
		// names instead of being selected.
		if(VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context)){
			lstInstanceAttrs.add("policy.property[state_Release].value");
		}
		
		List<String> lstPhyIDS = new ArrayList<String>();

		Iterator<INavBusCollabObject> itr = treeBusNodes.iterator();
		while(itr.hasNext()){
			INavBusCollabObject busObj = itr.next();
			lstPhyIDS.add(busObj.getOxid().getPhysicalid());
		}

		
		List<Map<String,Object>> lstAttributeValues;
		try {
			// One query covers every node of the group; the set is copied to a list to match the
			// service signature.
			lstAttributeValues = MdNavigationBaseServices.getAttributesFromBusinessObjects(context, lstPhyIDS, new ArrayList<String>(lstSelect));
		} catch (CommonWebException | MatrixException e) {
			throw new VPLMIntegException(e);
		}

		for (int i = 0; i < lstAttributeValues.size(); i++) {
			Map<String,Object> tempBo = lstAttributeValues.get(i);
			String strPolicy = null;
			Iterator<String> itrIns = lstInstanceAttrs.iterator();
			while(itrIns.hasNext()) {

				String attrName =itrIns.next(); 
				VPLMBusObject actualObject = new VPLMBusObject(context,(String)tempBo.get("physicalid"));
				
				if(VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context)){
					strPolicy = actualObject.getPolicy().toString();
					if(null!=strPolicy.toString() && attrName.equals("policy.property[state_Release].value") && policyReleaseReference.containsKey(strPolicy)){
						String strReleaseState = policyReleaseReference.get(strPolicy);
					}
					
				}
			
				// Each instance-only name is resolved by opening the object by its physicalid and
				// asking MdCollabAttributeMapInfo for the value, which is stored in the row under
				// the mapped name.
				tempBo.put(attrName, MdCollabAttributeMapInfo.getSystemAttributeValue(context, actualObject, attrName));
			}

			// Because the release property was added to the instance names above, the inner loop
			// ran at least once and strPolicy holds this row's policy; the first release value
			// seen for each policy is cached and never overwritten.
			if(VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context)){
				String strReleaseState = (String)tempBo.get("policy.property[state_Release].value");
				if(!policyReleaseReference.containsKey(strPolicy)){
					policyReleaseReference.put(strPolicy, strReleaseState);
				}
			}
		}
		VPLMIntegTraceUtil.trace( context , "<< MdCollabAttributeService.getBusAttributeData");	
		// Rows follow whatever order the service returns, so callers match them back by
		// physicalid, not by position.
		return lstAttributeValues;
	}

	private void setBusAttributeData(Context context,List<Map<String,Object>> lstAttributeValues,boolean isVPMSource) throws VPLMIntegException{
		INavBusCollabTree busCollabTree = MdNavBusCollabFactory.getNavBusCollabTree( context );
		Iterator<Map<String,Object>> itr = lstAttributeValues.iterator();
		while(itr.hasNext()){
			Map<String,Object> mapAttributeValues = itr.next();
			// Each row's physicalid is looked up in the tree, and the node found there is updated
			// in place.
			INavBusCollabObject nodes = (INavBusCollabObject)busCollabTree.getNodeById((String)mapAttributeValues.get("physicalid"));

			setAttributeOnBus(context, nodes, mapAttributeValues, isVPMSource);
		}
		
		return;
	}

	private void setAttributeOnBus(Context context,INavBusCollabObject nodes, Map<String,Object> mapAttributeValues, boolean isVPMSource) throws VPLMIntegException{

		if(isVPMSource){
			// Visible unless the value reads false in any letter case; the row keeps the Boolean
			// instead of the string.
			nodes.setVisibleToOtherSide(!"false".equalsIgnoreCase((String)mapAttributeValues.get("isVPMVisible"))) ;
			mapAttributeValues.put("isVPMVisible",!"false".equalsIgnoreCase((String)mapAttributeValues.get("isVPMVisible")));
			// The designed-controlled flag comes from the first target only, when both node and
			// target have a derived-from.
			if(null!=nodes.getDerivedFrom()&&null != nodes.getTargetNodes() && !nodes.getTargetNodes().isEmpty() && null != nodes.getTargetNodes().get(0).getDerivedFrom()){
				nodes.setDesignedControlled(nodes.getTargetNodes().get(0).isDesignedControlled());
			}
		}else{
			// An empty EBOM-user value means true. The two flags test different words: TRUE gives
			// visible and not phantom, false gives hidden and phantom, and any other text gives
			// visible and phantom.
			String strVisibility = (((String)mapAttributeValues.get(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER)).equals(""))?"true":(String)mapAttributeValues.get(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
			nodes.setVisibleToOtherSide(!"false".equalsIgnoreCase(strVisibility));
			nodes.setPhantom(!"true".equalsIgnoreCase(strVisibility));
			mapAttributeValues.put(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER,!"false".equalsIgnoreCase(strVisibility));

			// An empty derived-from becomes null, so the link below is skipped.
			String strDerivedFrom = (((String)mapAttributeValues.get(IRPCNaming.ATTRIB_V_DERIVED_FROM)).equals(""))?null:(String)mapAttributeValues.get(IRPCNaming.ATTRIB_V_DERIVED_FROM);

			// The derived-from link is set only when the node has no next revision, the referenced
			// object exists and the node is not itself a clone origin; the linked object is
			// created with this node's type.
			if(null == nodes.getNextRevisionBO() && (null != strDerivedFrom && MdStructuralCollaborationUtility.isObjectExist(context,strDerivedFrom) && !nodes.getIsObjectOriginOfClone())){
				nodes.setDerivedFrom(MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, nodes.getOxid().getType(), strDerivedFrom));
			}

			// An empty controlled flag means false; the key is dropped from the row, so the stored
			// attribute info does not carry it.
			String strControlled = (((String)mapAttributeValues.get(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED)).equals(""))?"false":(String)mapAttributeValues.get(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED);
			mapAttributeValues.remove(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED);
			nodes.setDesignedControlled(Boolean.valueOf(strControlled));
		}
		nodes.setAttributeInfo(mapAttributeValues);
	}

	/**
	 * @param context
	 * @param paramObj
	 * @param treeBusNodes
	 * @throws VPLMIntegException
	 */
	private void fetchRevisionInformation(Context context, MDCollabParamObject paramObj, List<INavBusCollabObject> treeBusNodes, boolean bSourceVPM) throws VPLMIntegException {

		// Loads the revision family in passes. First it gathers the chains around each node
		// through fetchRevisionData, plus clone origins from derived-from on the non-VPM side.
		// After navigation it walks the targets of all those objects and the revisions after them.
		// Each pass is queried with getBusAttributeData and applied with setAttributeOnBus.
		Map<String,INavBusCollabObject> mapRevision = null;

		List<INavBusCollabObject> lstObjOfRevision = new ArrayList<INavBusCollabObject>();

		INavBusCollabTree busCollabTree = MdNavBusCollabFactory.getNavBusCollabTree(context);

		// mapRevision is keyed by physical id and passed through every fetchRevisionData call, so
		// a revision reached from two nodes is loaded once.
		mapRevision = new HashMap<String,INavBusCollabObject>();
		
		Iterator<INavBusCollabObject> itrBusNodes = treeBusNodes.iterator();
		
		while(itrBusNodes.hasNext()){
			INavBusCollabObject tempBusCollab = itrBusNodes.next();
			// The tree's own instance is used so the revision links land on the node the rest of
			// the tree refers to.
			INavBusCollabObject actualBusCollabObj = ((INavBusCollabObject)busCollabTree.getNodeById(tempBusCollab.getOxid().getPhysicalid()));			
			mapRevision = fetchRevisionData(context,actualBusCollabObj,bSourceVPM, mapRevision);

			if(!bSourceVPM){
				INavBusCollabObject derivedFrm = tempBusCollab.getDerivedFrom();
				if(null!=derivedFrm){
					// A derived-from that is just the previous revision is not a clone source, so
					// the link is cleared.
					if(derivedFrm.equals(tempBusCollab.getPrevRevisionBO())){
						tempBusCollab.setDerivedFrom(null);
						derivedFrm = null;
					}else{
						try{
							BusinessObject derivedFromObj = new BusinessObject(derivedFrm.getOxid().getPhysicalid());
							// If the access check returns true, the source is marked as clone
							// origin and loaded with the revisions. Otherwise a node at sequence 0
							// drops the link and the source leaves the tree, while any other
							// sequence fails with the not-accessible message.
							boolean isExist = derivedFromObj.checkAccess(context, (short) 0); 
							if(isExist){
								derivedFrm.setIsObjectOriginOfClone(true);
								lstObjOfRevision.add(derivedFrm);
							}else if (!tempBusCollab.getRevisionSequenceNumber().equals("0")){
									throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,"emxVPLMSynchroStringResource","emxVPLMSynchro.Error.previousRevisionObjectNotAccessible",new Object[] {tempBusCollab}));
							}
							else {
								tempBusCollab.setDerivedFrom(null);
								MdNavBusCollabFactory.removeNodeFromTree(context,derivedFrm);
								derivedFrm = null;
							}
						}catch (MatrixException exp) {
							throw new VPLMIntegException(exp);
						}
					}
				}
			}
		}
		
		List<INavBusCollabObject> allBusNodes = new ArrayList<INavBusCollabObject>();
		

		// Revisions and clone origins are merged so a single query serves both.
		if (!mapRevision.isEmpty()) {
			allBusNodes.addAll(mapRevision.values());
		}

		if(!bSourceVPM){
			if(!lstObjOfRevision.isEmpty()) {
				allBusNodes.addAll(lstObjOfRevision);
			}
		}

		if(!allBusNodes.isEmpty()){

			List<Map<String, Object>> lsRevisionAttribute = getBusAttributeData(context, paramObj, allBusNodes, bSourceVPM);

			Iterator<Map<String, Object>> itrRvs = lsRevisionAttribute.iterator();
			while(itrRvs.hasNext()){
				Map<String,Object> mapAttributeValues = itrRvs.next();
				INavBusCollabObject nodes = (INavBusCollabObject)busCollabTree.getNodeById((String)mapAttributeValues.get("physicalid"));
				setAttributeOnBus(context, nodes, mapAttributeValues, bSourceVPM);
			}

			// The target lists read below are taken from these objects after this navigation call.
			MdDataBaseAccessFactory.getNaviagtionService().getNavigationBOsInformation(context, paramObj, allBusNodes);

			// Targets are keyed by physical id, so a target reached from several objects is walked
			// once.
			Map<String,INavBusCollabObject> mapPrevRevision  = new HashMap<String,INavBusCollabObject>();
			Iterator <INavBusCollabObject> itr = allBusNodes.iterator();
			while(itr.hasNext()){
				INavBusCollabObject tempBusObj = itr.next();
				List<INavBusCollabObject> lstTargetNode = tempBusObj.getTargetNodes();
				if(null!=lstTargetNode){
					Iterator<INavBusCollabObject> itrLstTargetNode = lstTargetNode.iterator();
					while(itrLstTargetNode.hasNext()){
						INavBusCollabObject targetNode = itrLstTargetNode.next();
						mapPrevRevision.put(targetNode.getOxid().getPhysicalid(), targetNode);
					}
				}

			}


			if(!mapPrevRevision.isEmpty()){
				// The walk iterates a copy because the loop itself adds next revisions and minors
				// to mapPrevRevision; iterating the map's values directly would fail on the first
				// addition.
				List<INavBusCollabObject> lstPrevRevision = new ArrayList<INavBusCollabObject>(mapPrevRevision.values());

				Set<INavBusCollabObject> setNextRevBO = new HashSet<INavBusCollabObject>(mapPrevRevision.values());

				// All targets are handled with the direction of the first one.
				boolean isSrcVPM = MdStructuralCollaborationUtility.getDirectionforBO(context,paramObj,lstPrevRevision.get(0));

				itr = lstPrevRevision.iterator();
				while(itr.hasNext()){
					INavBusCollabObject prevRevisionObj = itr.next();
					TreeMap<String, TreeMap<String, String[]>> mapRevisionData = getRevisionDataMap(context,prevRevisionObj, isSrcVPM);
					String strRevNumber = prevRevisionObj.getRevisionSequenceNumber();
					TreeMap<String, String[]> mapRevisionNumber = mapRevisionData.get(strRevNumber);
					if(!isSrcVPM){
						// On the non-VPM side the best-so-far object comes from index 5 of the
						// lowest minor row of this revision, and any collaborated minor found is
						// queued for loading.
						INavBusCollabObject bsfObj = createBusObject(context, mapRevisionNumber.firstEntry().getValue()[5]);
						bsfObj.setRevisionSequenceNumber(strRevNumber);
						prevRevisionObj.setBSFMinorRevision(bsfObj);
						INavBusCollabObject strCurrentMinor = getCollaboratedMinor(context, prevRevisionObj, mapRevisionNumber);
						if(null!=strCurrentMinor){
							setNextRevBO.add(strCurrentMinor);
							mapPrevRevision.put(strCurrentMinor.getOxid().getPhysicalid(), strCurrentMinor);
						}
					}else{
						// On the VPM side an object is its own best-so-far.
						prevRevisionObj.setBSFMinorRevision(prevRevisionObj);
					}
					INavBusCollabObject tempRevObj = prevRevisionObj;

					// Follows higher revisions one at a time, linking each to the one before in
					// both directions. For example, a target at sequence 2 with revisions 3 and 4
					// present yields 2 to 3 to 4, with 3, 4 and their collaborated minors queued.
					INavBusCollabObject nextRevObj = getNextRevision(context,mapRevisionData, strRevNumber, isSrcVPM);
					while(null!=nextRevObj){

						setNextRevBO.add(nextRevObj);
						mapPrevRevision.put(nextRevObj.getOxid().getPhysicalid(),nextRevObj);
						tempRevObj.setNextRevBO(nextRevObj);
						nextRevObj.setPrevRevBO(tempRevObj);
						INavBusCollabObject tempNextRevObj = nextRevObj ;

						INavBusCollabObject deployedMinorOfCurrentNextRevision = nextRevObj.getCollaboratedMinorRevision();
						if(null!=deployedMinorOfCurrentNextRevision){
							setNextRevBO.add(deployedMinorOfCurrentNextRevision);
							mapPrevRevision.put(deployedMinorOfCurrentNextRevision.getOxid().getPhysicalid(), deployedMinorOfCurrentNextRevision);
						}

						strRevNumber = nextRevObj.getRevisionSequenceNumber();
						nextRevObj = getNextRevision(context,mapRevisionData, strRevNumber, isSrcVPM);
						tempRevObj = tempNextRevObj;
					}
				}

				// The set holds the previous revisions themselves plus every next revision and
				// collaborated minor found, and each is fetched once.
				List<Map<String, Object>> colRevisionAttribute = getBusAttributeData(context, paramObj, new ArrayList<INavBusCollabObject>(setNextRevBO), isSrcVPM);
				Iterator<Map<String, Object>> itrInmapAttrValue = colRevisionAttribute.iterator();
				while(itrInmapAttrValue.hasNext()){
					Map<String,Object> mapAttributeValues = itrInmapAttrValue.next();
					// Rows are matched through mapPrevRevision rather than the tree, since the
					// objects created in this method are registered only in this map.
					INavBusCollabObject nodes = mapPrevRevision.get((String)mapAttributeValues.get("physicalid"));
					setAttributeOnBus(context, nodes, mapAttributeValues, isSrcVPM);
					if(VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context)){
						// With skip-on-release on, each loaded object is also passed to
						// MdCollabVPMUtil.isObjectReleaseCouple, whose result is not used here.
						MdCollabVPMUtil.isObjectReleaseCouple(context, nodes);
					}
				}

	
			}
		}
		
		if(!lstObjOfRevision.isEmpty()) {
			Set<INavBusCollabObject> allConnecting = new HashSet<INavBusCollabObject>(lstObjOfRevision.size());
			Iterator<INavBusCollabObject> itrRevisionOfEPM = lstObjOfRevision.iterator();
			while(itrRevisionOfEPM.hasNext()) {
				INavBusCollabObject rev = itrRevisionOfEPM.next();
				if(null!=rev.getTargetNodes()) {
					allConnecting.addAll(rev.getTargetNodes());
				}
				
			}
		}
		return;
	}
	/**
	 * Orders sequence strings by integer value, so 9 sorts before 10 where string order would put
	 * 10 first. A non-numeric key throws NumberFormatException from parseInt, and keys that parse
	 * equal, such as 07 and 7, count as the same TreeMap key.
	 */
	private class ComparatorString implements Comparator<String>{

		public int compare(String string, String anotherString) {
			if(Integer.parseInt(string) < Integer.parseInt(anotherString)) {
				return -1;
			}else if(Integer.parseInt(string) == Integer.parseInt(anotherString)) {
				return 0;
			}else {
				return 1;
			}
		}
	}

	/**
	 * Builds the revision chain around busObj. It reads the numbered revision table, creates the
	 * object for the lowest minor of busObj's own revision, then the next revision, then walks
	 * back through every lower revision linking each pair. Every object created, best-so-far and
	 * collaborated minors included, goes into mapRevision under its physical id, and the same map
	 * is returned.
	 */
	private  Map<String,INavBusCollabObject> fetchRevisionData(Context context, INavBusCollabObject busObj, boolean isVPMSource, Map<String,INavBusCollabObject> mapRevision) throws VPLMIntegException {

		TreeMap<String, TreeMap<String, String[]>> mapRevisionData = getRevisionDataMap(context,busObj, isVPMSource);

		String strRevNumber = busObj.getRevisionSequenceNumber();

		// getRevisionDataMap has just set busObj's sequence from the print bus result, so it is
		// the key of busObj's own revision here.
		TreeMap<String, String[]> mapRevisionNumber = mapRevisionData.get(strRevNumber);



		// firstEntry is the lowest minor because the inner map is ordered numerically.
		INavBusCollabObject revMinorObject = createRevisionBusObject(context, mapRevisionNumber.firstEntry().getValue(), isVPMSource);

		// Only the non-VPM side adds this revision's collaborated minor and lowest-minor object to
		// the map.
		if(!isVPMSource){
			INavBusCollabObject collabMinor	= getCollaboratedMinor(context, busObj, mapRevisionNumber);
			if(null!=collabMinor) {
				mapRevision.put(collabMinor.getOxid().getPhysicalid(),collabMinor);
			}

			mapRevision.put(revMinorObject.getOxid().getPhysicalid(), revMinorObject);
		}

		//Handle next revision
		INavBusCollabObject nextAdminRevisionBO = getNextRevision(context,mapRevisionData, strRevNumber, isVPMSource);
		if(null!=nextAdminRevisionBO){
			INavBusCollabObject bObjOfNextRevBO = nextAdminRevisionBO.getCollaboratedMinorRevision();
			mapRevision.put(nextAdminRevisionBO.getOxid().getPhysicalid(),nextAdminRevisionBO);
			busObj.setNextRevBO(nextAdminRevisionBO);
			if(null!=bObjOfNextRevBO){
				mapRevision.put(bObjOfNextRevBO.getOxid().getPhysicalid(),bObjOfNextRevBO);
			}

			mapRevision.put(nextAdminRevisionBO.getBSFMinorRevision().getOxid().getPhysicalid(),nextAdminRevisionBO.getBSFMinorRevision());
		}



		// lowerEntry gives the next smaller sequence. With revisions 1, 2 and 3 and busObj at 3,
		// the loop creates 2 and then 1, leaving 1, 2 and 3 linked both ways, and stops when no
		// lower key is left.
		Map.Entry<String, TreeMap<String, String[]>> revisionEntry = mapRevisionData.lowerEntry(strRevNumber);
		INavBusCollabObject tempRevObj = busObj;
		while(null!=revisionEntry){
			TreeMap<String, String[]> revisionData = revisionEntry.getValue();
			String[] strAllInfo = revisionData.firstEntry().getValue();
			// Index 3 of a row is the sequence the outer map is keyed by, index 4 the object's
			// physical id and index 5 its best-so-far physical id.
			strRevNumber = strAllInfo[3];
			String strPhycalID = strAllInfo[4];
			String strBOfPhysicalID = strAllInfo[5];
			INavBusCollabObject prevRevisionBO =  createRevisionBusObject(context, strAllInfo, isVPMSource);

			INavBusCollabObject objOfPrevRevision = getCollaboratedMinor(context, prevRevisionBO, revisionData);
			if(null!=objOfPrevRevision){
				mapRevision.put(objOfPrevRevision.getOxid().getPhysicalid(), objOfPrevRevision);
			}

			mapRevision.put(prevRevisionBO.getBSFMinorRevision().getOxid().getPhysicalid(), (prevRevisionBO.getBSFMinorRevision()));
			mapRevision.put(strPhycalID, prevRevisionBO);
			tempRevObj.setPrevRevBO(prevRevisionBO);
			prevRevisionBO.setNextRevBO(tempRevObj);
			tempRevObj = prevRevisionBO;

			revisionEntry = mapRevisionData.lowerEntry(strRevNumber);
		}

		return mapRevision;
	}

	/**
	 * Returns a map from revision sequence to a map from minor sequence to the raw row, covering
	 * every object that shares busObj's versionid, with both levels sorted numerically. As a side
	 * effect it sets busObj's sequence and best-so-far from a print bus query; when that query
	 * yields no versionid the map comes back empty.
	 */
	private TreeMap<String, TreeMap<String, String[]>> getRevisionDataMap(Context context, INavBusCollabObject busObj, boolean isVPMSource) throws VPLMIntegException{

		TreeMap<String, TreeMap<String, String[]>> mapRevisionData = new TreeMap<String, TreeMap<String, String[]>>(new ComparatorString());
		String revisionSequence = null;
		String minorRevisionSeq = null;
		String busPhysicalID = null;
		String majorSequence = null;

		busPhysicalID = busObj.getOxid().getPhysicalid();
		String minorSequence = null;

		String revisionInfo = getBusObjRevisionInformation(context, busPhysicalID, isVPMSource);

		if(null !=revisionInfo){
			// The print result is split on commas in select order: versionid, then minororder on
			// the VPM side or majororder on the other, then the best-so-far physical id.
			String[] tempArr = revisionInfo.split(",");
			majorSequence = tempArr[0];
			minorSequence = tempArr[1];
			busObj.setRevisionSequenceNumber(minorSequence);
			if(!isVPMSource){

				// On the non-VPM side the best-so-far is a separate object carrying the same
				// sequence; on the VPM side the object stands for itself.
				INavBusCollabObject bsfMinor = createBusObject(context, tempArr[2]);
				bsfMinor.setRevisionSequenceNumber(minorSequence);
				busObj.setBSFMinorRevision(bsfMinor);

				if(tempArr.length>3){}
			}else{
				busObj.setBSFMinorRevision(busObj);
			}
		}

		if(!(null==majorSequence || majorSequence.isEmpty())){

			List<String> lstRevisonData = null;
			List<String> colEnpandedRevisionData = new ArrayList<String>();
			String revisonInfo = getBusRevisionInformation(context, busObj, majorSequence, isVPMSource);

			// Each line of the query output is one object of the family.
			lstRevisonData = Arrays.asList(revisonInfo.split("\n"));

			colEnpandedRevisionData.addAll(lstRevisonData);

			Iterator<String> itr  = colEnpandedRevisionData.iterator();
			while(itr.hasNext()){
				String strRevData = itr.next();

				String[] arrStrRevData = strRevData.split(",");
				revisionSequence = arrStrRevData[3];

				// VPM rows have a single level, so the minor key equals the revision key; the
				// other side takes the minor key from the minororder field at index 6.
				if(isVPMSource){
					minorRevisionSeq = revisionSequence;
				} else {
					minorRevisionSeq = arrStrRevData[6];
				}

				TreeMap<String, String[]> revisionData = mapRevisionData.get(revisionSequence);
				if(null==revisionData){
					revisionData = new TreeMap<String, String[]>();
					revisionData = new TreeMap<String, String[]>(new ComparatorString());
					mapRevisionData.put(revisionSequence,revisionData);
				}
				// A second row with the same pair of keys replaces the first.
				revisionData.put(minorRevisionSeq,arrStrRevData);

			}

		}
		return mapRevisionData;
	}

	/**
	 * Finds the collaborated minor revision among the minors of a revision and links it to the object.
	 */
	private INavBusCollabObject getCollaboratedMinor(Context context, INavBusCollabObject busObj,
			TreeMap<String, String[]> revisionData) throws VPLMIntegException {
		// Walks the minors from highest to lowest. A row with more than seven fields and a
		// non-empty value at index 6 is a candidate. If its physical id equals its best-so-far id,
		// busObj's best-so-far becomes the result and the walk stops; otherwise the highest such
		// row is kept as a fallback. Along the way, previous-minor links for busObj and its
		// best-so-far are set from the rows just below their own entries.
		INavBusCollabObject objOfRevision = null;
		Map.Entry<String, String[]> deployedEntry = null;
		Map.Entry<String, String[]> currentEntry = null;
		Map.Entry<String, String[]> bsfEntry = null;

		Map.Entry<String, String[]> revisionEntry =revisionData.lastEntry();
		while(null != revisionEntry && null==objOfRevision){

			String strSequenceNumber = revisionEntry.getKey();
			String[] strRevData = revisionEntry.getValue();

			String strphysicalID = strRevData[4];

			String strBsfMinorRevisionPhyickalID = strRevData[5];

			if(strRevData.length>7){
				String strDeploymentRef = strRevData[6];

				if(null != strDeploymentRef && !strDeploymentRef.isEmpty()){
					if(strphysicalID.equals(strBsfMinorRevisionPhyickalID)){
						objOfRevision = busObj.getBSFMinorRevision();

						Map.Entry<String, String[]> prevRevisionEntry = revisionData.lowerEntry(strSequenceNumber);
						if(null!=prevRevisionEntry){
							busObj.setPreviousMinorRevision(getPreviousMinor(context, prevRevisionEntry));
						}
						currentEntry = revisionEntry;
					}else if(null == deployedEntry){
						deployedEntry = revisionEntry;
					}
				}
			}

			// currentEntry keeps busObj's previous minor from being set again from an older row.
			if(null == currentEntry && strphysicalID.equals(busObj.getOxid().getPhysicalid())){
				Map.Entry<String, String[]> prevRevisionEntry = revisionData.lowerEntry(strSequenceNumber);
				if(null!=prevRevisionEntry){
					busObj.setPreviousMinorRevision(getPreviousMinor(context, prevRevisionEntry));
				}
				currentEntry = revisionEntry;
			}

			if(null == bsfEntry && strphysicalID.equals(busObj.getBSFMinorRevision().getOxid().getPhysicalid())){
				Map.Entry<String, String[]> prevRevisionEntry = revisionData.lowerEntry(strSequenceNumber);
				if(null!=prevRevisionEntry){
					INavBusCollabObject prevObject = getPreviousMinor(context, prevRevisionEntry);
					busObj.getBSFMinorRevision().setPreviousMinorRevision(prevObject);
				}
				bsfEntry = revisionEntry;
			}

			if(null != objOfRevision) {
				break;
			}
			revisionEntry = revisionData.lowerEntry(strSequenceNumber);
		}

		// With no matching row, the highest candidate seen is used, built fresh from its physical
		// id and given busObj's sequence.
		if(null == objOfRevision && null != deployedEntry){
			String strSequenceNumber = deployedEntry.getKey();
			String[] strRevData = deployedEntry.getValue();
			String strphysicalID = strRevData[4];
			String strBsfMinorRevisionPhyickalID = strRevData[5];
			objOfRevision = createBusObject(context, strphysicalID);
			objOfRevision.setRevisionSequenceNumber(busObj.getRevisionSequenceNumber());
			Map.Entry<String, String[]> prevRevisionEntry = revisionData.lowerEntry(strSequenceNumber);
			if(null!=prevRevisionEntry){
				objOfRevision.setPreviousMinorRevision(getPreviousMinor(context, prevRevisionEntry));
			}
		}

		// The result is linked to busObj and to its best-so-far, and points back to that
		// best-so-far; when no candidate row exists, nothing is linked and null is returned.
		if(null!=objOfRevision){
			busObj.setCollaboratedMinorRevision(objOfRevision);
			busObj.getBSFMinorRevision().setCollaboratedMinorRevision(objOfRevision);
			objOfRevision.setBSFMinorRevision(busObj.getBSFMinorRevision());

		}

		return objOfRevision;
	}

	/**
	 * Runs one print bus query whose placeholders are filled from the array in order; with dump,
	 * the result is one comma-joined line of the selected values.
	 */
	private String getBusObjRevisionInformation(Context context,String busPhysicalID, boolean isVPMSource) throws VPLMIntegException{
		String mqlCommandToCall = "";
		String strRevisionInfo = null;
		try{
			if(isVPMSource){
				mqlCommandToCall = "print bus $1 select $2 $3 $4 dump";
				strRevisionInfo = MqlUtil.mqlCommand(context,mqlCommandToCall, new String[]{busPhysicalID,"versionid", "minororder", "bestsofar.physicalid"});
			}
			else{
				mqlCommandToCall = "print bus $1 select $2 $3 $4 $5 $6 dump";
				strRevisionInfo = MqlUtil.mqlCommand(context,mqlCommandToCall,new String[]{busPhysicalID,"versionid","majororder","bestsofar.physicalid","minororder", "bestsofar.minororder"});
			}
		}catch(FrameworkException exp){
			throw new VPLMIntegException(exp);
		}
		return strRevisionInfo;
	}

	/**
	 * Lists every object of the same type, across all names and revisions, whose versionid equals
	 * revisionID; the output has one line per object, and the rest of the class reads its fields
	 * by position.
	 */
	private String getBusRevisionInformation(Context context,INavBusCollabObject iNavBusObject,String revisionID,boolean isVPMSource) throws VPLMIntegException{

		String mqlCommandToCall = "";
		String strRevisonData = null;
		String strType = iNavBusObject.getOxid().getType();
		StringBuffer queryClause = new StringBuffer("versionid==");
		queryClause.append(revisionID);

		try{
			if(isVPMSource){
				mqlCommandToCall="temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 dump";
				strRevisonData = MqlUtil.mqlCommand(context,mqlCommandToCall,new String[]{strType,"*","*",queryClause.toString(),"minororder","physicalid","bestsofar.physicalid","relationship[Part Specification].from.physicalid"});
			}else{
				mqlCommandToCall="temp query bus $1 $2 $3 where $4 select $5 $6 $7 $8 $9 dump";
				strRevisonData = MqlUtil.mqlCommand(context,mqlCommandToCall,new String[]{strType,"*","*",queryClause.toString(),"majororder","physicalid","bestsofar.physicalid","minororder","relationship[Part Specification].from.physicalid"});
			}
		}catch(FrameworkException exp){
			throw new VPLMIntegException(exp);
		}
		return strRevisonData;
	}

	/**
	 * Returns the object for the lowest minor of the next higher revision, or null at the last
	 * revision; on the non-VPM side it also links that object's collaborated minor through
	 * getCollaboratedMinor.
	 */
	private INavBusCollabObject getNextRevision(Context context,TreeMap<String, TreeMap<String, String[]>> mapRevisionData,String strRevNumber,boolean isVPMSource) throws VPLMIntegException{
		INavBusCollabObject nextRevisonBusObject = null;
		Map.Entry<String, TreeMap<String, String[]>> nextRevisionMapEntry = mapRevisionData.higherEntry(strRevNumber);
		if(null!=nextRevisionMapEntry){
			TreeMap<String, String[]> nextRevisionMap = nextRevisionMapEntry.getValue();
			nextRevisonBusObject = createRevisionBusObject(context, nextRevisionMap.firstEntry().getValue(), isVPMSource);
			if(!isVPMSource){
				getCollaboratedMinor(context, nextRevisonBusObject, nextRevisionMapEntry.getValue());
			}
		}

		return nextRevisonBusObject;
	}


	/**
	 * Builds the previous minor from the physical id at index 4 of the row.
	 */
	private INavBusCollabObject getPreviousMinor(Context context, Map.Entry<String, String[]> prevRevisionEntry) throws VPLMIntegException {
		String strSequenceNumber = prevRevisionEntry.getKey();
		return createBusObject(context, prevRevisionEntry.getValue()[4]);
	}

	/**
	 * Creates the object for a row from index 4 as physical id and index 3 as sequence. The
	 * non-VPM side gets a separate best-so-far from index 5 with the same sequence, while on the
	 * VPM side the object is its own best-so-far.
	 */
	private INavBusCollabObject createRevisionBusObject(Context context, String[] strInfo, boolean isVPMSource) throws VPLMIntegException{
		INavBusCollabObject revBusObject = createBusObject(context, strInfo[4]);
		String revisionSequence = strInfo[3];
		revBusObject.setRevisionSequenceNumber(revisionSequence);

		if(!isVPMSource){
			String strBFSMinor = strInfo[5];
			INavBusCollabObject bsfObj = createBusObject(context, strBFSMinor);
			bsfObj.setRevisionSequenceNumber(revisionSequence);
			revBusObject.setBSFMinorRevision(bsfObj);
		}else{
			revBusObject.setBSFMinorRevision(revBusObject);
		}
		return revBusObject;
	}

	/**
	 * Wraps a physical id in a navigation object and then a collaboration object; each call builds
	 * a new pair, and matrix or web errors are rethrown as VPLMIntegException.
	 */
	private INavBusCollabObject createBusObject(Context context,String strPhysicalID) throws VPLMIntegException{
		BusinessObject busObj = null;
		INavBusCollabObject busCollabObj = null;
		try {
			busObj = new BusinessObject(strPhysicalID);
			INavBusObject iBusObj = (NavigationServicesProvider.getNavBusProvider()).createNavBusObject(context, busObj);
			busCollabObj =  MdNavBusCollabFactory.createNavBusCollabObject(context, iBusObj);

		} catch (CommonWebException | MatrixException e) {
			throw new VPLMIntegException(e);
		}
		return busCollabObj;
	}
}
