package com.calnera.vplmintegration.impl;

import com.lanvebex.vplm.config.authoring.factory.ConfigurationAuthoringFactory;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigEntityServicesUtil;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmcollaborationitf.itf.IVPLMCollabEffectivity;
import com.calnera.vplmintegration.itf.VPLMSyncEffectivityFactory;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VPLMSyncEffectivityForVPLMrel_VPMInstance implements IVPLMCollabEffectivity {

	/**
	 * get  effectivity rule on NavRel between source and target Object
	 * @param context
	 * @param navRelIdFrom navigation relation between source and target Objects
	 * @throws MatrixException
	 */
	@Override
	public String getEffectivity(Context context, String navRelIdFrom) throws MatrixException {

		// Returns null when the factory has no implementation for this relation.
		String effectivity = null;
		IVPLMCollabEffectivity syncImpl = VPLMSyncEffectivityFactory.getSyncEffectivityAbstraction(context ,navRelIdFrom) ;
		if(syncImpl != null){
			effectivity = syncImpl.getEffectivity(context ,navRelIdFrom) ;
		}
		return effectivity ;
	}

	/**
	 * Record the effectivity and the referenced model ids of the NavRel in argsMap
	 * @param context
	 * @param parentObjectId navigation relation the effectivity is read from
	 * @param relId relation the effectivity is recorded for
	 * @param objectId object the model ids are recorded for
	 * @param argsMap map collecting the effectivity and model information
	 * @throws MatrixException
	 */
	public void manageEffectivity(Context context, String parentObjectId, String relId, String objectId, Hashtable argsMap) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context,"VPLMrelPLMProductInstanceDS manage effectivity navRelIdFrom "+parentObjectId +"\n");

		// If reading the state fails, currentState stays empty. STATE_SHARED stays "SHARED" only
		// when the policy lookup itself fails.
		String currentState = "";
		String STATE_SHARED = "SHARED" ;
		try{
			BusinessObject bus = new BusinessObject(objectId);
			bus.open(context) ;
			StringList slselect = new StringList();
			slselect.add("current");
			currentState = bus.select(context,slselect).getSelectData("current");
			bus.close(context) ;


			DomainObject doo = DomainObject.newInstance(context, objectId) ;
			STATE_SHARED = doo.getInfo(context, "policy.property[state_Release].value") ;

		}catch(MatrixException me){
		}

		// Manage effectivity only when the object is not in its release state
		if(currentState.compareTo(STATE_SHARED)!=0) {

			String sEffectivity = null ;
			Map<String,Set<String>> mapModelIdsToAttach = null;

			String isActivate = VPLMIntegrationEnvVariable.isXMLEffectivityActivate() ;
			List<String> modelsids = new ArrayList<String>() ;
			sEffectivity = getEffectivity(context, parentObjectId) ;
			
    		VPLMIntegTraceUtil.trace(context, "ManageEffectivity effectivity : "+sEffectivity);
    		
			// Model ids are read only when XML effectivity is switched on or an effectivity
			// exists. Otherwise an empty list is recorded, which still creates an entry for the
			// object.
			if(isActivate != null || sEffectivity != null)
			{
				List<String> attachedIds = getAttachedModelIds(context, parentObjectId) ;
				if(attachedIds != null) modelsids = attachedIds ;
			}

			// This map lives in argsMap, so model ids from every relation handled for the same
			// object collect into one set.
			mapModelIdsToAttach = (Map) argsMap.get("REFERENCED_MODEL_IDS");
			
			if(null==mapModelIdsToAttach)
			{
				mapModelIdsToAttach = new HashMap<String,Set<String>>();
				argsMap.put("REFERENCED_MODEL_IDS",mapModelIdsToAttach);
			}
			
		addModelIdsToMap(objectId, modelsids, mapModelIdsToAttach);

		// The effectivity is recorded even when null; a later call for the same relId overwrites
		// it.
		setEffectivity(context, sEffectivity, relId, argsMap);
		}
		

	}
	
	/**
	 * Compare the referenced model ids collected in argsMap with the models attached
	 * to each object and record the models to attach and to detach
	 * @param context
	 * @param argsMap map collecting the model information
	 * @throws MatrixException
	 */
	public void manageModelInformation(Context context, Hashtable argsMap) throws MatrixException
	{
		// Reconciles referenced and attached models per object. For example, referenced {A, B}
		// with A resolving to attached pA, and attached {pA, pC}, queues B to attach and pC to
		// detach. Referenced ids are queued as given, while detached ids are the attached PLM
		// identifiers.
		Map<String,Set<String>> mapModelIdsToAttach = (Map) argsMap.get("REFERENCED_MODEL_IDS");
		
		if(null!=mapModelIdsToAttach)
		{

			for(Map.Entry<String,Set<String>> entry	:  mapModelIdsToAttach.entrySet())
			{	
				List<String> listModelIds = new ArrayList<String>();
				String objectId=entry.getKey();
				Set<String> modelsidsUI	 = entry.getValue();
				Set<String> modelsids = null;

		try {
			PLMCoreModelerSession PLMTX  = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
            PLMTX.openSession();
        	modelsids = VPLMIntegConfigEntityServicesUtil.getAttachedModelIds(context, PLMTX, objectId) ;

	// When nothing is attached yet, every referenced model is queued to attach and nothing is
	// detached.
	if(modelsids.size()>0  && null!=modelsidsUI){
    			for(String modelUI :modelsidsUI){

    				String modelPLMIdentifier = new ConfigurationAuthoringFactory().getConfiguredEntityAuthoringModeler(PLMTX).getPLMID(context, modelUI);

       				if(!modelsids.contains(modelPLMIdentifier))
    				{
       					listModelIds.add(modelUI);
    				} else{
    					// A matched model is removed here, so only the attached models never
    					// referenced are left for detaching.
    					modelsids.remove(modelPLMIdentifier);
    				}
    			}
   		}
	else
   	{
   		listModelIds.addAll(modelsidsUI);
   		}
			} catch (Exception excep) {
				VPLMIntegTraceUtil.trace(context,"VPLMSyncEffectivityForVPLMrel_VPMInstance:manageEffectivity: No model to detach: \n"+excep.toString());
				// On failure every referenced model is queued again. Ids already added collapse
				// because the maps store sets.
				listModelIds.addAll(modelsidsUI);
				modelsids = null;
			}

	if(!listModelIds.isEmpty()){
		attachModels(context, listModelIds, objectId,argsMap) ;
	}

	//Detach the model for the model not in the NR
        if(null!=modelsids && !modelsids.isEmpty()){
		List<String> modelsidsToDetach = new ArrayList<String>();
		modelsidsToDetach.addAll(modelsids);
        detachModels(context, modelsidsToDetach, objectId,argsMap) ;
	}

		}

		}

	}
	
	/**
	 * Set  effectivity rule on NavRel between source and target Object 
	 * @param context
	 * @param effectivity
	 * @param relId relation the effectivity is recorded for
	 * @param argsMap map collecting the effectivity to update
	 * @throws MatrixException
	 */
	public void setEffectivity(Context context, String effectivity, String relId, Hashtable argsMap) throws MatrixException{
				
		// Collected per relation id, and the last value written for an id wins.
		Map<String,String>  map = (Map<String, String>) argsMap.get("EFFECTIVITY_TO_UPDATE_MAP");
		if(null == map)
		{
			map = new HashMap<String,String>();
			argsMap.put("EFFECTIVITY_TO_UPDATE_MAP",map) ;
		}
		map.put(relId, effectivity);
	}

	/**
	 * Unset  effectivity rule on NavRel between source and target Object; does nothing
	 * @param context
	 * @param relFromTo navigation relation between source and target Objects
	 * @param argsMap
	 * @throws MatrixException
	 */
	public void unsetEffectivity(Context context, String relFromTo, Hashtable argsMap) throws MatrixException{
		
	}
	
	/**
	 * Get Model IDs
	 * @param context
	 * @param navRelIdFrom	navigation relation between source and target Objects
	 * @return List of Model IDs
	 */
	@Override
	public List<String> getAttachedModelIds(Context context, String navRelIdFrom) throws MatrixException{
		
		// Returns null when the factory has no implementation for this relation.
		List <String> modelsids = null;
		IVPLMCollabEffectivity syncImpl = VPLMSyncEffectivityFactory.getSyncEffectivityAbstraction(context ,navRelIdFrom) ;
		if(syncImpl != null){
			modelsids = syncImpl.getAttachedModelIds(context ,navRelIdFrom) ;
		}
		return modelsids ;
	}

	/**
	 * Attach Models 
	 * @param context
	 * @param listToAttach   List of Model IDs
	 * @param objectId object the models are attached to
	 * @param argsMap map collecting the models to attach
	 * @throws MatrixException
	 */
	public void attachModels(Context context, List<String> listToAttach,String objectId, Hashtable argsMap) throws MatrixException{
		
		// Only records the ids in argsMap under the object id; nothing is attached here.
		Map<String, Set<String>> map = (Map<String, Set<String>>) argsMap.get("MODEL_IDS_TO_ATTACH_MAP") ;

		if(null == map)
		{
			map = new HashMap<String, Set<String>>();
			argsMap.put("MODEL_IDS_TO_ATTACH_MAP", map );
		}

		addModelIdsToMap(objectId,listToAttach,map);
	}

	/**
	 * Detach Models 
	 * @param context
	 * @param listToDetach   List of Model IDs
	 * @param objectId object the models are detached from
	 * @param argsMap map collecting the models to detach
	 * @throws MatrixException
	 */
	public void detachModels(Context context, List<String> listToDetach,String objectId, Hashtable argsMap) throws MatrixException{

		// Only records the ids in argsMap under the object id; nothing is detached here.
		Map<String, Set<String>> map  = (Map<String, Set<String>>) argsMap.get("MODEL_IDS_TO_DETACH_MAP") ;	
		if(null == map)
		{
			map = new HashMap<String, Set<String>>();
			argsMap.put("MODEL_IDS_TO_DETACH_MAP", map );
		}

		addModelIdsToMap(objectId,listToDetach,map);
	}
	
	/**
	 * Adds to the object's set, creating it when absent. Duplicates collapse, and an empty list
	 * still leaves an empty set for the object.
	 */
	private static void addModelIdsToMap(String objectId,List<String> listModelIds,Map<String, Set<String>> map)
	{
		Set<String> set = map.get(objectId);

		if(null == set)
		{
			set = new HashSet<String> ();
			map.put(objectId,set);
		}

		set.addAll(listModelIds);
	}
}
