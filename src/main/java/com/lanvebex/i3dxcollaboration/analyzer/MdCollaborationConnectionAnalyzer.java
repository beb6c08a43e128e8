package com.lanvebex.i3dxcollaboration.analyzer;

import com.lanvebex.i3dxcollaboration.itf.IMdCollabConnectionOperationIndentifier;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class will identify all operation needed on connections and prepare map with objects and operation name.
 *
 */
public class MdCollaborationConnectionAnalyzer {
	/**
	 * This will loop through the list of static operations and identified all connnections where this operations can be applied.
	 * @param 	iContext - Context
	 * @param	iSetNavBusCollabConnections - Set of Recursed connections coming from NavBus Collab Engine
	 * @param 	iParamObj - Back Ref MDCollaborationParamObject
	 * @param 	iMapNCDFObject - Map which will hold the value of connections with operations
	 * @param 	iMapPrimeEntitiesVSLinkEntities - Map passed on to the operation identifiers
	 * @return 	Details of connections and operations and preceeding confgiurattion.
	 * @throws 	VPLMIntegException
	 */
	public Map <String, List<Object>> analyzeConnections(Context iContext, Set <INavBusCollabConnection> iSetNavBusCollabConnections, MDCollabParamObject iParamObj,Map<String, List<Object>>iMapNCDFObject,Map<String,List<VPLMBusEntity>> iMapPrimeEntitiesVSLinkEntities)throws VPLMIntegException{
		// Operations run in list order. The map returned by each identifier is handed to the next
		// one, so later operations see what earlier ones recorded.
		VPLMIntegTraceUtil.trace(iContext, ">> MdCollaborationConnectionAnalyzer.analyzeConnections");
		List<String > lstOperationList = new ArrayList<String >();
		//Get the static list of Operation to be processed
		lstOperationList.add("ADD_REL");
		lstOperationList.add("MODIFY_REL");
		lstOperationList.add("REPLACE_REL");
		lstOperationList.add("DEL_REL");
		// Every operation and the configuration loop below use only the connections that pass the
		// preliminary check, never the raw input set.
		Set<INavBusCollabConnection> stSetNavBusCollabConnections = listOfConnectionsToAnalyzeAfterPrelimCheck(iContext, iSetNavBusCollabConnections);
		for (String operation : lstOperationList) {
			//For each NCDF identify the operation and based on what it is create the Sub-class
			IMdCollabConnectionOperationIndentifier OPIdentifier = MdCollabOpIdentifierFactory.getConnectionOpIndentifier(operation);
			// A name the factory does not recognise yields null and is skipped.
			if(null != OPIdentifier){
				//Check the pre-requisites of the operation before processing
				if (OPIdentifier.checkPreReq(stSetNavBusCollabConnections)) {
					//Here, it will apply the operation to the Object and return back the map value.
					iMapNCDFObject = OPIdentifier.analyze(iContext, stSetNavBusCollabConnections, iMapNCDFObject,iMapPrimeEntitiesVSLinkEntities);
				}
			}
		}
		
		for(INavBusCollabConnection connectionObject:stSetNavBusCollabConnections){
			// The "to" end is looked up again through the factory. If it cannot be resolved, the
			// connection is left out of the configuration.
			INavBusCollabObject toObject = MdNavBusCollabFactory.getINavBusCollabObject(iContext, connectionObject.getTo());			
			//To check if if the object is VISIBLE, and make sure the connection is available
			if(null != toObject && toObject.isVisibleToOtherSide() && connectionObject.isVisibleToOtherSide()){			
				//Add the configuration to the Map
				if(null == iMapNCDFObject.get("PROCESS_CONNECTION_CONFIGURATION")){
					List<Object	> lstNewProcessConfiguration = new ArrayList<Object>();
					lstNewProcessConfiguration.add(connectionObject);
					iMapNCDFObject.put("PROCESS_CONNECTION_CONFIGURATION", lstNewProcessConfiguration);
				}
				if(!(iMapNCDFObject.get("PROCESS_CONNECTION_CONFIGURATION").contains(connectionObject))){
					iMapNCDFObject.get("PROCESS_CONNECTION_CONFIGURATION").add(connectionObject);
				} 
			}
			}
		VPLMIntegTraceUtil.trace(iContext, "<< MdCollaborationConnectionAnalyzer.analyzeConnections");
		return iMapNCDFObject;		
	}
	
	
	/**
	 * Keeps the connections whose intended control matches their real control and which are either
	 * visible with a visible "to" side, or not visible but already have target connections.
	 * @param iContext
	 * @param iSetNavBusCollabConnections
	 * @return the connections to analyze
	 * @throws VPLMIntegException
	 */
	private Set<INavBusCollabConnection> listOfConnectionsToAnalyzeAfterPrelimCheck(Context iContext, Set<INavBusCollabConnection> iSetNavBusCollabConnections) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(iContext, ">> MdCollaborationConnectionAnalyzer.listOfConnectionsToAnalyzeAfterPrelimCheck");
		Set<INavBusCollabConnection> lstConnectionsToAnalyze = new HashSet<INavBusCollabConnection>();
		for (INavBusCollabConnection navBusCollabConnection : iSetNavBusCollabConnections) {
			// The link counts as design-controlled if any non-phantom parent is design-controlled.
			Map<INavBusCollabObject, Integer> parentMapInfo = navBusCollabConnection.getNonPhantomParentMultiplierInfo();
			boolean designedControl=false;
			for (INavBusCollabObject parent : parentMapInfo.keySet()) {
				if (parent.isDesignedControlled()) {
					designedControl = true;
					break;
				}
			}
			// If there are no non-phantom parents, the connection's own flag decides instead.
			if(parentMapInfo.isEmpty())
				designedControl=navBusCollabConnection.isDesignedControlled();
			INavBusCollabObject childObj = (INavBusCollabObject) navBusCollabConnection.getFrom();
			INavBusCollabObject parentObj = (INavBusCollabObject) navBusCollabConnection.getTo();
			boolean childControl = childObj.isDesignedControlled();
			Set<INavBusCollabConnection> targets = navBusCollabConnection.getTargetRels();
			
			// Any failure while resolving the intended control, including a null result, is
			// rethrown as VPLMIntegException.
			try {
				VPLMBusObject prodObject = new VPLMBusObject(iContext,childObj);
				MDCollabParamObject mdCollabParam =MDCollabParamObject.getInstance(iContext, "VPLMInteg-SynchParameters", "vplm");
				String intendedControl=MDCollabSynchronizerObject.getApplicationTypeForObject(mdCollabParam,prodObject);
				
				// Keep a connection only when its intended control agrees with its real control:
				// "WEB" with not design-controlled, or "VPLM" with design-controlled. Any other
				// value drops it.
				if((intendedControl.equalsIgnoreCase("WEB") && !designedControl)|| (intendedControl.equalsIgnoreCase("VPLM") && designedControl)){
					// The child ("from") object must have the same control as the link. Otherwise
					// the connection is skipped.
					if((designedControl != childControl))
						continue;
					// A visible connection also needs a visible parent ("to") object. An invisible
					// connection is kept only if it already has at least one target relation.
					if(navBusCollabConnection.isVisibleToOtherSide() && parentObj.isVisibleToOtherSide() ){
						lstConnectionsToAnalyze.add(navBusCollabConnection);
					}else if(!navBusCollabConnection.isVisibleToOtherSide() && (null != targets && !targets.isEmpty())){
						lstConnectionsToAnalyze.add(navBusCollabConnection);
					}
				}
			}catch(Exception e){
				throw new VPLMIntegException(e);
			}
			}
		VPLMIntegTraceUtil.trace(iContext, "<< MdCollaborationConnectionAnalyzer.listOfConnectionsToAnalyzeAfterPrelimCheck");
		return lstConnectionsToAnalyze;
	}
	
	
	/**
	 * This will add the Connection to the list of analyzed connections if it is not there yet
	 * @param 	netSrcBusAbstractConnectedItem : Process each connection
	 * @param 	iMapNCDFObject Map holding the list of analyzed connections.
	 */	
	public static void addToProcessedConnection(INavBusCollabConnection netSrcBusAbstractConnectedItem, Map<String, List<Object>> iMapNCDFObject){
		// The map must already hold a "ListOfAnalyzedConnections" list. Otherwise get returns null
		// and this throws.
		if(!(iMapNCDFObject.get("ListOfAnalyzedConnections").contains(netSrcBusAbstractConnectedItem))){
			iMapNCDFObject.get("ListOfAnalyzedConnections").add(netSrcBusAbstractConnectedItem);
		}
	}
	/**
	 * This will clean-up the temporary objects created to store the list of connections
	 * @param iMapNCDFObject Map holding to store all operations
	 */
	public void clearProsessedConnections(Map<String, List<Object>> iMapNCDFObject){
		// This empties the list but keeps the key, so addToProcessedConnection still works
		// afterwards.
		iMapNCDFObject.get("ListOfAnalyzedConnections").clear();
	}
	
}
