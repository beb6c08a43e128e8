package com.lanvebex.i3dxcollaboration.analyzer;

import com.lanvebex.i3dxcollaboration.itf.IMdCollabObjectOperationIndentifier;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class will apply all the operations on the Object and prepare the map which will be used for Synchronization.
 */
public class MdCollaborationObjectAnalyzer {
	
	/**
	 * This will loop through the list of object and identifiy the type and the applicable operation for the object
	 * @param   iContext - Context
	 * @param 	iSetNavBusCollabObjects Set of object which is to be processed
	 * @param 	iMapDataObject Map which will hold the value where the operation must be applied
	 * @param 	iParamObj - MDCollabParamObject
	 * @param 	iMapPrimeEntitiesVSLinkEntities - Map passed on to the operation identifiers
	 * @return the map with the operations and configuration to process
	 * @throws VPLMIntegException
	 */
	public Map <String, List<Object>> analyzeObjects( Context iContext, Set <INavBusCollabObject> iSetNavBusCollabObjects, Map<String,List<Object>> iMapDataObject, MDCollabParamObject iParamObj, Map<String,List<VPLMBusEntity>> iMapPrimeEntitiesVSLinkEntities)throws VPLMIntegException{
		// Operations run in list order, and each identifier receives the map returned by the
		// previous one. Names with no identifier, such as "TRANSFER_CONTROL", get null from the
		// factory and are skipped.
		VPLMIntegTraceUtil.trace(iContext, ">> MdCollaborationObjectAnalyzer.analyzeObjects");
		List<String > lstOperationList = new ArrayList<String >();
		//Get the static list of Operation to be processed
		lstOperationList.add("CLONE_OBJECT");
		lstOperationList.add("CREATE_OBJECT");
		lstOperationList.add("REVISE_OBJECT");
		lstOperationList.add("MODIFY_OBJECT");
		lstOperationList.add("TRANSFER_CONTROL");
		Set<INavBusCollabObject> stProcessedObject = listOfObjectsToAnalyzeAfterPrelimCheck(iContext, iSetNavBusCollabObjects);
		
		for (String operation : lstOperationList) {
			//For each NCDF identify the operation and based on what it is create the Sub-class
			IMdCollabObjectOperationIndentifier OPIdentifier = MdCollabOpIdentifierFactory.getObjOpIndentifier(operation);
			if(null != OPIdentifier){
				//Check the pre-requisites of the operation before processing
				if (OPIdentifier.checkPreReq(stProcessedObject)) {
					//Here, it will apply the operation to the Object and return back the map value.
					iMapDataObject = OPIdentifier.analyze(iContext, stProcessedObject, iMapDataObject,iMapPrimeEntitiesVSLinkEntities);
				}
			}
		}		
		//Add the configuration to the Map
		for (INavBusCollabObject objNavBusObject : stProcessedObject) {
			// The map must already hold "ListOfAnalyzedObjects". The processed counter goes up
			// only the first time an object is added, so repeated analysis does not count it
			// twice.
			if(!(iMapDataObject.get("ListOfAnalyzedObjects").contains(objNavBusObject))){
				addToProcessedObjects(objNavBusObject, iMapDataObject);
				MdNavBusCollabFactory.getReporter(iContext).incrNumProcessed();
			}
			
			// Only objects visible on the other side go into the configuration list. The first one
			// creates the list, and the contains test keeps entries unique.
			if(objNavBusObject.isVisibleToOtherSide()){
				if(null == iMapDataObject.get("PROCESS_OBJECT_CONFIGURATION")){
					List<Object	> lstNewProcessConfiguration = new ArrayList<Object>();
					lstNewProcessConfiguration.add(objNavBusObject);
					iMapDataObject.put("PROCESS_OBJECT_CONFIGURATION", lstNewProcessConfiguration);
				}
				if(!(iMapDataObject.get("PROCESS_OBJECT_CONFIGURATION").contains(objNavBusObject))){
					iMapDataObject.get("PROCESS_OBJECT_CONFIGURATION").add(objNavBusObject);
				}
			}
		}
		VPLMIntegTraceUtil.trace(iContext, "<< MdCollaborationObjectAnalyzer.analyzeObjects");
		return iMapDataObject;
	}
	/**
	 * Selects, for each object, the object or revision to analyze depending on its intended and real control.
	 * @param iContext
	 * @param iSetNavBusCollabObjects
	 * @return the objects to analyze
	 * @throws VPLMIntegException
	 */
	private Set<INavBusCollabObject> listOfObjectsToAnalyzeAfterPrelimCheck(Context iContext, Set<INavBusCollabObject> iSetNavBusCollabObjects) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(iContext, ">> MdCollaborationObjectAnalyzer.listOfObjectsToAnalyzeAfterPrelimCheck");
		Set<INavBusCollabObject> lstObjectsToAnalyze = new HashSet<INavBusCollabObject>();
		// The tree root is read once. It is checked after the loop only if it was selected for
		// analysis.
		INavBusCollabObject root=(INavBusCollabObject)(MdNavBusCollabFactory.getNavBusCollabTree(iContext).getTreeRoot());
		
		for (INavBusCollabObject dataObject : iSetNavBusCollabObjects) {

			// When the environment setting asks to skip released data, released couples are never
			// analyzed.
			if(VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(iContext) && dataObject.isReleasedCouple())
				continue;
			
			boolean designedControl = dataObject.isDesignedControlled();
			INavBusCollabObject srcObj = dataObject.getDerivedFrom();
			try {
				VPLMBusObject prodObject = new VPLMBusObject(iContext,dataObject);
				MDCollabParamObject mdCollabParam =MDCollabParamObject.getInstance(iContext, "VPLMInteg-SynchParameters", "vplm");
				String intendedControl = MDCollabSynchronizerObject.getApplicationTypeForObject(mdCollabParam,prodObject);
				// An object whose intended control cannot be determined is not analyzed.
				if(null != intendedControl){
					// "WEB" intended with design control: a derived object is analyzed as itself.
					// Otherwise the BSF minor revision of its first target node is analyzed, or
					// nothing if it has no targets.
					if(intendedControl.equalsIgnoreCase("WEB")){
						if(designedControl){
							if(null != srcObj){
								lstObjectsToAnalyze.add(dataObject);
							}else{
								List<INavBusCollabObject> lstTargetWORef = dataObject.getTargetNodes();
								if(null != lstTargetWORef){
									lstObjectsToAnalyze.add(lstTargetWORef.get(0).getBSFMinorRevision());
								}
							}
						}else{//Intended Control web but Real Control not web
							lstObjectsToAnalyze.add(dataObject.getBSFMinorRevision());
						}
					}else{//Intended Control not web
						// Any other intended control with design control: its own BSF minor
						// revision is analyzed.
						if(designedControl){
							lstObjectsToAnalyze.add(dataObject.getBSFMinorRevision());
						}else{//Intended Control not web and Real Control not web
							// Any other intended control without design control: a derived object
							// is analyzed as itself. Otherwise its first target node is used.
							// Failing that, the first target of its collaborated minor revision is
							// used, or nothing if that has none either.
							if(null != srcObj){
								lstObjectsToAnalyze.add(dataObject);
							}else{
								List<INavBusCollabObject> lstTargetWORef = dataObject.getTargetNodes();
								if(null != lstTargetWORef){
									lstObjectsToAnalyze.add(lstTargetWORef.get(0));
								}else{
									INavBusCollabObject newPrimary = dataObject.getCollaboratedMinorRevision();
									List<INavBusCollabObject> lstTargetWORef1 = newPrimary.getTargetNodes();
									if(null != lstTargetWORef1){
										lstObjectsToAnalyze.add(lstTargetWORef1.get(0));
									}

								}
							}
						}
					}
				}
			}catch(Exception e){
				throw new VPLMIntegException(e);
			}
			}
		// The root is only reported when it will be analyzed but is not visible on the other side.
		if(lstObjectsToAnalyze.contains(root)&&!root.isVisibleToOtherSide()){
			addMessageForRootPhantom(iContext, root);
		}
		VPLMIntegTraceUtil.trace(iContext, "<< MdCollaborationObjectAnalyzer.listOfObjectsToAnalyzeAfterPrelimCheck");
		return lstObjectsToAnalyze;
	}
	/**
	 * Reports that the root part is not visible on the other side when it has no target nodes,
	 * otherwise counts it as processed.
	 * @param iContext
	 * @param root
	 */
	private void addMessageForRootPhantom(Context iContext, INavBusCollabObject root) {
		VPLMIntegTraceUtil.trace(iContext, ">> MdCollaborationObjectAnalyzer.addMessageForRootPhantom");
		// A null target list means the root has no counterpart yet. That case is reported, and the
		// count is not increased.
		List<INavBusCollabObject> lstObjectsToAnalyze = root.getTargetNodes();
		if(null == lstObjectsToAnalyze){
			String rootCtrl="";
			// The flag cleared depends on the root's control. Design-controlled clears
			// ROOT_PART_BOMVISIBLE and is labelled "EBOM". Otherwise ROOT_PART_VPMVISIBLE is
			// cleared and the label is "Physical".
			if(root.isDesignedControlled()){
				rootCtrl="EBOM";
				MdNavBusCollabFactory.getReporter(iContext).setVarValue("ROOT_PART_BOMVISIBLE", "FALSE");
			}else{
				rootCtrl="Physical";
				MdNavBusCollabFactory.getReporter(iContext).setVarValue("ROOT_PART_VPMVISIBLE", "FALSE");
			}			
			MdNavBusCollabFactory.getReporter(iContext).addMessageToReport(
					iContext,
					null,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.RootPartNotVisible",
					new Object[] {
							root,
							rootCtrl });
		}else{
			// A root that already has target nodes is counted as processed instead of being
			// reported.
			MdNavBusCollabFactory.getReporter(iContext).incrNumProcessed();
		}
		
		VPLMIntegTraceUtil.trace(iContext, "<< MdCollaborationObjectAnalyzer.addMessageForRootPhantom");
	}
	
	/**
	 * This will add the Object to the list of analyzed objects if it is not there yet
	 * @param 	iNavBusCollabObject : Process each Object
	 * @param 	iMapNCDFObject Map holding the list of analyzed objects.
	 */
	
	public static void addToProcessedObjects(INavBusCollabObject iNavBusCollabObject,Map<String, List<Object>> iMapNCDFObject){
		// The map must already hold a "ListOfAnalyzedObjects" list. Otherwise this throws.
		if(!(iMapNCDFObject.get("ListOfAnalyzedObjects").contains(iNavBusCollabObject))){
			iMapNCDFObject.get("ListOfAnalyzedObjects").add(iNavBusCollabObject);
		}
	}
	/**
	 * This will clean-up the temporary objects created to store the list of object
	 * @param iMapNCDFObject Map holding to store all operations
	 */
	public void clearProsessedObjects(Map<String, List<Object>> iMapNCDFObject){
		// Unlike clearProsessedConnections, this also removes the key. The key must be put back
		// before addToProcessedObjects or analyzeObjects runs again.
		iMapNCDFObject.get("ListOfAnalyzedObjects").clear();
		iMapNCDFObject.remove("ListOfAnalyzedObjects");
	}
	
	/**
	 * @param context
	 * @param iChildRef
	 * @param iConnection
	 * @return true if the object is local to the BOM side
	 * @throws VPLMIntegException
	 */
	public static boolean isBOMLocalObject(Context context, INavBusCollabObject iChildRef, INavBusCollabConnection iConnection) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollabMatrixUtil.isBOMLocalObject");

		// Null arguments return false instead of throwing.
		if (iChildRef == null || iConnection == null) {
			VPLMIntegTraceUtil.trace(context, "isBOMLocalObject returns false");
			VPLMIntegTraceUtil.trace(context, "<< MdCollabMatrixUtil.isBOMLocalObject");
			return false;
		}

		// The result is true only for a design-controlled child under a link that is neither
		// design-controlled nor visible on the other side.
		boolean isLocalObjectInBOM = iChildRef.isDesignedControlled() && !iConnection.isDesignedControlled()
				&& !iConnection.isVisibleToOtherSide();

		VPLMIntegTraceUtil.trace(context, "isBOMLocalObject returns " + isLocalObjectInBOM);
		VPLMIntegTraceUtil.trace(context, "<< MdCollabMatrixUtil.isBOMLocalObject");

		return isLocalObjectInBOM;
	}
	
	
	
	/**
	 * @param context
	 * @param iParentRef
	 * @param iConnection
	 * @return true if the object is local to the VPLM side
	 */
	public static boolean isLocalObjectInVPLM(Context context, INavBusCollabObject iParentRef, INavBusCollabConnection iConnection){
		// There is no null guard here, so a null parent or connection throws. The result is true
		// only when the parent is not design-controlled and the connection is.
		return !iParentRef.isDesignedControlled() && iConnection.isDesignedControlled();
	}
	
	
}
