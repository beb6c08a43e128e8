/*
 * Runs a structural collaboration pass over one root object or a list of objects, on top of the
 * base synchronize engine. initialize unpacks the packed argument table and records the depth,
 * transfer and commit choices in fields and in context custom data. It also opens a transaction if
 * none is active and fills objectsToSync. execute turns each object into a navigation root, sets
 * change-controlled roots aside, expands the rest into a tree and analyzes each root. It then
 * merges the per-root results and, unless SIMUL is set, executes and post-processes them.
 * finalizeSync removes the custom data flags and commits or aborts the transaction initialize
 * opened, so the three calls must run in that order.
 */
package com.lanvebex.i3dxcollaboration.engine;

import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationStructureInformation;
import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.engine.MdCollabSynchronizeEngine;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.VPLMIntegChangeUtil;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Vault;
import matrix.util.MatrixException;

public class MdStructuralCollaborationEngine extends MdCollabSynchronizeEngine {
	
	/**
	 * Raw EMBEDDED argument; while it stays null, finalizeSync sets the sync execution variable
	 * back to true.
	 */
	private String embedded = null;

	/**
	 * Raw ODTMODE argument; setSynchArgs derives the inherited odt_mode flag from it.
	 */
	private String odtmode = null;
	/** Map to retain info on Process Objects while performing stuctural collaboration based on Change Control */
	protected Map<String,List<VPLMBusEntity>> m_SyncOnCCinfos = new HashMap<String,List<VPLMBusEntity>>();

	/**
	 * Cleared when SYNC_COMMIT is "false", or when execute reports an error outside change
	 * control; finalizeSync then aborts instead of committing.
	 */
	protected boolean okToCommit = true;

	/**
	 * Keyed by root path (the ROOTID or the first IDLIST entry); initialize stores its result hash
	 * here when setup fails.
	 */
	protected final Map<String,Map> results = new Hashtable<String,Map>();

	/**
	 * True when SYNC_AND_TRANSFER is "give" in any case; it adds one level to an explicit sync
	 * depth.
	 */
	protected boolean m_toTransferControl = false;

	/**
	 * Depth handed to the structure expansion in execute; initialize stores 0 here for an
	 * unlimited depth while the SYNC_DEPTH custom data gets "-1".
	 */
	protected int m_syncDepth = -1;

	/**
	 * Reads and checks the packed synchronization arguments.
	 * 
	 * @param context
	 * @param args
	 * @throws VPLMIntegException
	 */
	@Override
	public void initialize(Context context,
			String[] args) throws VPLMIntegException {
		VPLMIntegStatistic statId = new VPLMIntegStatistic("STEP 1: Initialize CollaborationStructureInformation").beginEvent();
		VPLMIntegTraceUtil.trace(context, ">> MdStructuralCollaborationEngine.initialize");

		super.initialize(context);

		String rootId = null;
		List idList = null;
		// The user's default vault is read before the context is switched to the "vplm" vault
		// below.
		Vault vault = context.getVault();
		if ( null != vault ) {
			userDefaultVault = vault.getName();
		}

		for (String arg : args) {
			VPLMIntegTraceUtil.trace(context, "Input Arg:" + arg);

		}
		try {

			// IS_IN_SYNC and IS_IN_STRUCTURE_SYNC are set before any work starts; finalizeSync
			// removes them again.
			context.resetVault("vplm");
			context.setCustomData("IS_IN_SYNC","true");
			context.setCustomData("IS_IN_STRUCTURE_SYNC","true");
			syncArgs = (Hashtable) JPO.unpackArgs(args);
			if (syncArgs != null) {
				//Structural Collabration
				m_toTransferControl = "give".equalsIgnoreCase((String)syncArgs.get("SYNC_AND_TRANSFER"));
				context.setCustomData("SYNC_AND_TRANSFER",String.valueOf(m_toTransferControl));
				//Structural Collabration
				String sSyncDepth = (String)syncArgs.get("SYNC_DEPTH");
				// Example: SYNC_DEPTH "2" with SYNC_AND_TRANSFER "give" gives m_syncDepth 3 and
				// custom data "3"; null, "", "ALL" or "-1" gives m_syncDepth 0 and custom data
				// "-1".
				if(sSyncDepth == null 		|| 
						sSyncDepth.equalsIgnoreCase("")	||
						sSyncDepth.equalsIgnoreCase("ALL") ||
						sSyncDepth.equalsIgnoreCase("-1")){
					m_syncDepth = 0;
					context.setCustomData("SYNC_DEPTH",String.valueOf("-1"));
				}
				else{
					// A non-numeric depth makes parseInt throw, which lands in the catch below: it
					// aborts an owned transaction and reports the failure.
					m_syncDepth = Integer.parseInt(sSyncDepth);
					if(m_toTransferControl){
						// one extra level when control is transferred
						m_syncDepth = (short) (m_syncDepth + 1);
					}
					context.setCustomData("SYNC_DEPTH",String.valueOf(m_syncDepth));
				}
				rootId = (String) syncArgs.get("ROOTID");
				boolean detailedReport = Boolean.parseBoolean((String) syncArgs
						.get("DETAILED_REPORT"));
				// Must run before the reporter is built, because it sets odt_mode, which the
				// reporter constructor receives.
				setSynchArgs(context);
				idList = (List) syncArgs.get("IDLIST");
				reporter = new VPLMIntegrationReporter(detailedReport, odt_mode);

				// Exactly one of ROOTID and IDLIST must be present; both checks throw into the
				// catch below.
				if (rootId == null && idList == null) {
					throw new VPLMIntegException(
							"Neither ROOTID nor IDLIST needs to be passed in the arguments");
				}

				if (rootId != null && idList != null) {
					throw new VPLMIntegException(
							"Both ROOTID and IDLIST passed in the arguments");
				}

				String sSyncCommit = (String) syncArgs
						.get("SYNC_COMMIT");
				// Only an explicit "false" disables the commit; a missing or any other value
				// leaves okToCommit true.
				if (sSyncCommit != null
						&& sSyncCommit
								.equalsIgnoreCase("false"))
					okToCommit = false;

				VPLMIntegTraceUtil.trace(context,
						"starting a new update transaction...");
				// myTrans marks that this engine started the transaction, so only that transaction
				// is later committed or aborted by it.
				if (!context.isTransactionActive()) {

					context.start(true);
					myTrans = true;

				}

				try {
					// A failure to reset the context is only printed, and initialization
					// continues.
					context.resetContext(context.getUser(),
							context.getPassword(),
							"vplm");

				} catch (Exception e) {

					e.printStackTrace();
				} 

				VPLMIntegTraceUtil.trace(context, "current transaction status:"
						+ context.isTransactionActive() + "   "
						+ context.getTransactionType());
			} else {
				// With no argument table, rootId and idList stay null, so objectsToSync ends up
				// empty and no error is raised.
				VPLMIntegTraceUtil.trace(context, "ERROR: packed ArgTable is null!");
			}

			objectsToSync.clear();
			if (rootId != null) {
				VPLMBusObject obj = new VPLMBusObject(context, rootId);
				objectsToSync.add(obj);
			} else if (idList != null) {
				// All objects are fetched in one call, and the loop adds them in IDLIST order; an
				// id absent from the returned map adds a null entry.
				Map objectsMap = VPLMBusObject.getObjectsByIds(context, idList);
				for (Object id : idList) {
					objectsToSync.add((VPLMBusObject)objectsMap.get(id));
				}

			}

			// execute loads the same parameter object again before it uses it.
			paramObject = MDCollabParamObject.getInstance(context,
					"VPLMInteg-SynchParameters","vplm");

			
		} catch (Exception ex) {
			try {
				// Only a transaction started by this engine is aborted; a caller's transaction is
				// left to the caller.
				if (myTrans && context.isTransactionActive()) {
					context.abort();
				}
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}

			String rootPath = "";
			reporter.setCurrentRootID(rootPath);

			// The report key is the ROOTID, else the first IDLIST entry, else the empty string.
			if (rootId != null) {
				rootPath = rootId;
			} else if (idList != null && !idList.isEmpty()) {
				rootPath = (String) idList.get(0);
			}

			String exceptionMessage = ex.getMessage();

			// in case the exception is not because ROOTID is empty,
			// then use generic message
			if (exceptionMessage == null || exceptionMessage.indexOf("ROOTID") < 0) {
				exceptionMessage = VPLMIntegrationReporter.getMessage(context,
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Error.Initialize", new Object[0]);
			}

			reporter.incrNumReqFailed();

			// In ODT mode no status or error entries are added, but the result hash is still
			// stored under rootPath.
			if (!odt_mode) {
				reporter.addMessageToReportError(context, exceptionMessage);
				resultHash.put("OPERATION_STATUS", "false");
				resultHash.put("ERROR_MESSAGE", ex.getMessage());
				reporter.addMessageToReportError(context, ex);
				if (collabSession != null)
					resultHash.putAll(collabSession.getResultHash());
			}
			results.put(rootPath, resultHash);
			throw new VPLMIntegException(ex);
		}

		// The sync execution variable stays false during the run; finalizeSync sets it to true
		// again unless EMBEDDED was given.
		MdCollabSynchronizeEngine.setSyncExecutionEnvVar(context, false);
		MdNavBusCollabFactory.clearReporter(context);
		VPLMIntegTraceUtil.trace(context,"<< MdStructuralCollaborationEngine.initialize");
		statId.endEvent();
	}



	@Override
	public Map execute(Context context) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context,">> MdStructuralCollaborationEngine.execute");
		// Boolean.valueOf gives false when SIMUL is absent, so operations run by default.
		boolean bSIMUL = Boolean.valueOf((String) syncArgs.get("SIMUL"));


		// outputCollab gathers results across all roots; collabrationResults is handed back to
		// each analyzer call and carries the analyzed lists forward.
		Map outputCollab = new HashMap();
		Map collabrationResults = new HashMap();
		Map reportMap;

		try {

			Set<INavBusCollabObject> rootInstances = new HashSet<INavBusCollabObject>();

			//call layer to get the tree to perform collaboration. The tree of INavBusCollabObject
			IMdCollaborationStructureInformation collabroationService = MdStructureCollaborationFactory.getCollabroationService();
			paramObject = MDCollabParamObject.getInstance(context,"VPLMInteg-SynchParameters","vplm");
			INavBusCollabTree tree = null;  
			VPLMIntegTraceUtil.trace(context,
					">> MdStructuralCollaborationEngine.execute Prelimcheck Layer Input "+objectsToSync);
			// buildCCInfos runs on every pass with the same ON_CHANGE_CONTROL map, so it rebuilds
			// the same three lists each time.
			for (VPLMBusObject vplmobject : (List<VPLMBusObject>) (List) objectsToSync) {
				//Performs Pre requisite checks and build a data structure that consists of all objects that require further processing objects and their state.

				buildCCInfos(context,(HashMap<String, String>) syncArgs.get("ON_CHANGE_CONTROL"));
				// A root counts as change-controlled if the change utility says so or if it
				// appears in the entityCreatedUnderCA list.
				boolean bisRootCCItem = VPLMIntegChangeUtil.isChangeControl(context, vplmobject);
				if (m_SyncOnCCinfos != null	&& !m_SyncOnCCinfos.isEmpty()) {
					List entityCreatedUnderCA = m_SyncOnCCinfos.get("entityCreatedUnderCA");
					if (entityCreatedUnderCA != null && entityCreatedUnderCA.contains(vplmobject)) {
						bisRootCCItem = true;
					}
				}
				//Create IBusObject Instance to create a NavBusCollabObject Instance To start loading trees
				INavBusCollabObject vplmStartOfCollaborationRoot = MdNavBusCollabFactory.createNavBusCollabObject(context, NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, vplmobject.getHandlerForADK()));
				tree = MdNavBusCollabFactory.createNavBusCollabTree(context, vplmStartOfCollaborationRoot,false);
				
				MdNavBusCollabFactory.setReporter(context, reporter);
				// The collaboration root may differ from the start object; the reporter's current
				// root and request count follow the collaboration root.
				INavBusCollabObject bsfRootForCollaboration = MdStructuralCollaborationUtility.getBSFRootForCollaboration( context, paramObject,vplmStartOfCollaborationRoot);
				MdNavBusCollabFactory.getReporter(context).setCurrentRootID(new VPLMBusObject(context, bsfRootForCollaboration).getIdForADK());
				MdNavBusCollabFactory.getReporter(context).incrNumRequests();
				// A change-controlled root only gets a report message; it is not added to
				// rootInstances or the tree, so it is neither expanded nor analyzed.
				if(bisRootCCItem){
					MdNavBusCollabFactory.getReporter(context).setVarValue("ROOT_PART_CHANGE_CONTROLLED", "TRUE");
					MdNavBusCollabFactory.getReporter(context).addMessageToReport(context,null, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.RootChangeControlMessage", new Object[]{vplmobject});
				}else{
					rootInstances.add(bsfRootForCollaboration);
					bsfRootForCollaboration.setTreeRoot(bsfRootForCollaboration);
					// Roots are registered on the tree the factory holds for this context, which
					// the checks and loop below read back.
					MdNavBusCollabFactory.getNavBusCollabTree(context).setTreeRoot(bsfRootForCollaboration);
				}
				
				}
			VPLMIntegTraceUtil.trace(context,
					"<< >> MdStructuralCollaborationEngine.execute Prelimcheck Layer Output/ Expand layer Input "+rootInstances.toString()+ " syncDepth "+ (short)m_syncDepth);
			
			// Expansion runs only when that tree has at least one root; if every root was
			// change-controlled, nothing is analyzed or executed and only the report is returned.
			if(null != MdNavBusCollabFactory.getNavBusCollabTree(context) && 
					null != MdNavBusCollabFactory.getNavBusCollabTree(context).getTreeRoots() &&
					!MdNavBusCollabFactory.getNavBusCollabTree(context).getTreeRoots().isEmpty()){
				// The expanded tree replaces the start tree and supplies the node and edge lookups
				// used in tracing.
				tree = collabroationService.getDataBaseStructureInformation(context, rootInstances, paramObject,(short)m_syncDepth, true, true);
				
				VPLMIntegTraceUtil.trace(context,
						"<< >> MdStructuralCollaborationEngine.execute Expand Layer Output/ Anlyzer layer Input navBusCollaborationTree root "+ tree.getTreeRoots().toString()+ " nodes " + tree.getNodeSet().toString()+ " connections " + tree.getEdgeSet().toString());
				// The cache flag is set only after expansion; the finally block removes it on
				// every path.
				setCacheReady(context);
				for (INavBusCollabObject navBusCollaborationTreeRoot: (Set<INavBusCollabObject>) (Set) MdNavBusCollabFactory.getNavBusCollabTree(context).getTreeRoots()){
					MdNavBusCollabFactory.getReporter(context).setCurrentRootID(new VPLMBusObject(context, navBusCollaborationTreeRoot).getIdForADK());
					// Roots that fail the preliminary checks skip analysis, but the merge below
					// still runs on the carried-over results.
					if(collabroationService.checkCollaborationPrelimChecks(context, navBusCollaborationTreeRoot, syncArgs)){

						collabrationResults = collabroationService.analyzeStructureForCollaboration(context,navBusCollaborationTreeRoot,tree,collabrationResults,paramObject,m_SyncOnCCinfos);

					}
					// Merge rules: TRANSFER_CONTROL holds a list whose element 0 is a set of
					// objects and optional element 1 a set of connections, and these sets are
					// unioned; lists under other keys are appended; a key seen for the first time
					// stores the analyzer's own list object.
					for (String key : (Set<String>) collabrationResults.keySet())
					{ 
						if(outputCollab.containsKey(key))
						{
							if(key.equals("TRANSFER_CONTROL"))
							{

								if(null != collabrationResults.get(key) && ((List)collabrationResults.get(key)).size() == 1)
								{
									((Set)( (List) outputCollab.get(key)).get(0)).addAll((Set)((List)collabrationResults.get(key)).get(0));
								}

								// Example: merged [{A}] with new [{B},{r1}] becomes [{A,B},{r1}],
								// creating the connection set when the merged list held only
								// objects.
								if(null != collabrationResults.get(key) && ((List)collabrationResults.get(key)).size() > 1)
								{
									Set mergedObjects = (Set)((List)outputCollab.get(key)).get(0);
									Set mergedConnections = null;
									if(((List)outputCollab.get(key)).size() > 1){
										mergedConnections = (Set)((List)outputCollab.get(key)).get(1);
									}
									else{
										mergedConnections = new HashSet();
										((List)outputCollab.get(key)).add(mergedConnections);
									}
									mergedObjects.addAll(((Set)((List)collabrationResults.get(key)).get(0)));
									mergedConnections.addAll(((Set)((List)collabrationResults.get(key)).get(1)));
								}
							}
							else{
								( (List) outputCollab.get(key)).addAll((List)collabrationResults.get(key));
							}
						} else
						{
							outputCollab.put(key,(List) collabrationResults.get(key));
						}
					}
					// Only the two analyzed lists survive into the next root's analysis; every
					// other key starts empty again for the next root.
					collabrationResults.keySet().removeIf(key ->!key.equals("ListOfAnalyzedObjects") &&  !key.equals("ListOfAnalyzedConnections") );
				}
				// SIMUL stops after analysis: nothing is executed or post-processed, and the
				// merged output is returned instead of the report.
				if(!bSIMUL)
				{

					VPLMIntegTraceUtil.trace(context,
							"<< >> MdStructuralCollaborationEngine.execute Anlyzer layer Output/ Execute Layer Input ");
					// Traces only; it needs the expanded tree to resolve ids into nodes and edges.
					printAnalyzerOutput(context, outputCollab, tree);
					collabroationService.executeOperationsForCollaboration(context,outputCollab);

					VPLMIntegTraceUtil.trace(context,
							">> MdStructuralCollaborationEngine.execute PostProces Layer Input  ");
					if(outputCollab.containsKey("PROCESS_OBJECT_CONFIGURATION"))
						VPLMIntegTraceUtil.trace(context," Key : "+"PROCESS_OBJECT_CONFIGURATION"+ " Value : "+ ((List)outputCollab.get("PROCESS_OBJECT_CONFIGURATION")).toString());
					if(outputCollab.containsKey("PROCESS_CONNECTION_CONFIGURATION"))
						VPLMIntegTraceUtil.trace(context," Key : "+"PROCESS_CONNECTION_CONFIGURATION"+ " Value : "+ ((List)outputCollab.get("PROCESS_CONNECTION_CONFIGURATION")).toString());
					collabroationService.postProcessForCollaboration(context,outputCollab);

				}}

			MdNavBusCollabFactory.clearTree(context);
			VPLMIntegTraceUtil.trace(context,"<< MdStructuralCollaborationEngine.execute");
		} catch (Exception e) {  

			e.printStackTrace();
			MdNavBusCollabFactory.getReporter(context).incrNumReqFailed();
			String onChangeControlActivated = context.getCustomData("ON_CHANGE_CONTROL");
			// When the ON_CHANGE_CONTROL custom data is "true", the error is rethrown to the
			// caller; otherwise it is reported and okToCommit is cleared, so finalizeSync aborts.
			if( onChangeControlActivated != null && Boolean.parseBoolean(onChangeControlActivated)){
				//in case of Sync/Transfer mode for CA, errors should be thrown up the layers
				VPLMIntegTraceUtil.trace(context,"Sync on change control activation: exception occured during collaboration "+ e.getMessage());
				throw new VPLMIntegException(e);
			}else{
				MdNavBusCollabFactory.getReporter(context).addMessageToReportError(context, e);
				okToCommit = false;

			}
		}
		finally{
			// The analyzed lists are dropped so that a SIMUL result holds only operation keys.
			outputCollab.remove("ListOfAnalyzedObjects");
			outputCollab.remove("ListOfAnalyzedConnections");
			MdNavBusCollabFactory.clearTree(context);
			
			try {
				// A failure here is thrown as VPLMIntegException, which replaces any exception
				// already leaving the try block.
				unsetCacheReady(context);
			} catch (Exception e) {

				throw new VPLMIntegException(e);
			}

			Map collabReport = new Hashtable();
			collabReport.put("OPERATION_STATUS", "true");
			// Collect the collab report
			reportMap = MdNavBusCollabFactory.getReporter(context).getDetailedMessageReport(context);

			// Entries of COLLAB_REPORT are copied after OPERATION_STATUS, so the same key in that
			// section replaces "true".
			Map reportCollab = (Map) reportMap.get("COLLAB_REPORT");
			if (null != reportCollab)
				collabReport.putAll(reportCollab);
		}

		if(!bSIMUL)
		{
			return reportMap;    
		}
		else
		{
			return outputCollab;
		}
	}

	private void printAnalyzerOutput(Context context,
			Map<String, List<Object>> outputCollab, INavBusCollabTree tree) {
		// Only keys with _OBJECT or _REL and without PROCESS hold ids, which are resolved through
		// the tree; all other values are printed as they are.
		if(VPLMIntegTraceUtil.isTraceActive(context)){
			for (String key : outputCollab.keySet())
			{
				List objects = outputCollab.get(key);
				if(key.contains("_OBJECT") && !key.contains("PROCESS")){
					VPLMIntegTraceUtil.trace(context," Key : "+key+ " Value : "+ ((List)objects.stream().map(item -> tree.getNodeById((String)item)).collect(Collectors.toList())).toString());
				}
				else if(key.contains("_REL") && !key.contains("PROCESS")){
					VPLMIntegTraceUtil.trace(context," Key : "+key+ " Value : "+ ((List)objects.stream().map(item -> tree.getEdgeById((String)item)).collect(Collectors.toList())).toString());
				}
				else{
					VPLMIntegTraceUtil.trace(context," Key : "+key+ " Value : "+objects.toString());
				}
			}
		}

	}

	private void setCacheReady(Context context) throws Exception{
		// Paired with unsetCacheReady; execute sets this flag after expansion and removes it in
		// its finally block.
		context.setCustomData("IS_STRUCTURE_CACHE_READY","true");
	}


	private void unsetCacheReady(Context context) throws Exception{
		context.removeFromCustomData("IS_STRUCTURE_CACHE_READY");
	}
	/**
	 * Reads the EMBEDDED and ODTMODE arguments.
	 * @param context
	 * @throws VPLMIntegException
	 */

	protected void setSynchArgs(Context context) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdStructuralCollaborationEngine.setSynchArgs");

		embedded = (String) syncArgs.get("EMBEDDED");
		odtmode = (String) syncArgs.get("ODTMODE");
		// Without ODTMODE, odt_mode keeps its inherited value; otherwise it is true only for
		// "true" in any case.
		if (odtmode != null) {
			resultHash.put("ODTMODE", odtmode);
			odt_mode = "true".equalsIgnoreCase(odtmode);
		}
		VPLMIntegTraceUtil.trace(context,"<< MdStructuralCollaborationEngine.setSynchArgs");
	}

	/**
	 * This method can be overridden to perform final tasks before exiting.
	 * 
	 * @param context
	 */
	@Override
	public void finalizeSync(Context context) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdStructuralCollaborationEngine.finalizeSync");
		// The base engine finishes first, before the flags are removed and the transaction is
		// closed.
		super.finalizeSync(context);

		// Set the variable value to true only in case the process is not
		// called from Embedded
		if (embedded == null) {
			MdCollabSynchronizeEngine.setSyncExecutionEnvVar(context, true);
		}

		try {
			// Removes the custom data keys that initialize set, so later calls on this context
			// don't see a sync in progress.
			context.removeFromCustomData("IS_IN_SYNC");
			context.removeFromCustomData("IS_IN_STRUCTURE_SYNC");
			context.removeFromCustomData("SYNC_DEPTH");
			context.removeFromCustomData("SYNC_AND_TRANSFER");
			// Only an owned transaction is closed: it is committed if okToCommit held, else
			// aborted.
			if (myTrans && okToCommit) {
				context.commit();
				
			}

			else if (myTrans && !okToCommit) {
				context.abort();
			}
		} catch (Exception ex) {
			throw new VPLMIntegException();
		}
		VPLMIntegTraceUtil.trace(context,"<< MdStructuralCollaborationEngine.finalizeSync");
	}

	/**
	 * Each non-empty map replaces all three lists; a null or empty map leaves lists from an
	 * earlier call in place.
	 */
	private void buildCCInfos(Context context,HashMap<String,String> onChangeControlInfos) throws VPLMIntegException{
		// Comma-separated ids of objects and relations handled under change control
		if (onChangeControlInfos != null && !onChangeControlInfos.isEmpty()) {
			List<VPLMBusEntity> entityCreatedUnderCA = new ArrayList<VPLMBusEntity>();
			List<VPLMBusEntity> relationshipCreatedUnderCA = new ArrayList<VPLMBusEntity>();
			List<VPLMBusEntity> mappedRelationshipDeletedUnderCA = new ArrayList<VPLMBusEntity>();
			String entityCreatedUnderCAInfo = onChangeControlInfos.get("entityCreatedUnderCA");
			// Example: "id1,id2" yields two VPLMBusObjects; a missing key still stores an empty
			// list, so all three keys exist afterwards.
			if(entityCreatedUnderCAInfo != null){
				String[] entitiesId = entityCreatedUnderCAInfo.split(",");
				for ( String entityId : entitiesId)
				{	
					entityCreatedUnderCA.add(new VPLMBusObject(context,entityId));
				}
			}

			m_SyncOnCCinfos.put("entityCreatedUnderCA", entityCreatedUnderCA);

			String relationshipCreatedUnderCAInfo = onChangeControlInfos.get("relationshipCreatedUnderCA");
			if(relationshipCreatedUnderCAInfo != null){
				String[] relationshipId = relationshipCreatedUnderCAInfo.split(",");
				for ( String id : relationshipId)
				{	
					// Relationship ids become VPLMBusConnection entries rather than objects.
					relationshipCreatedUnderCA.add(new VPLMBusConnection(context,id));
				}
			}
			m_SyncOnCCinfos.put("relationshipCreatedUnderCA", relationshipCreatedUnderCA);

			String mappedRelationshipDeletedUnderCAInfo = onChangeControlInfos.get("mappedRelationshipDeletedUnderCA");
			if(mappedRelationshipDeletedUnderCAInfo != null){
				String[] relationshipId = mappedRelationshipDeletedUnderCAInfo.split(",");
				for ( String id : relationshipId)
				{	
					mappedRelationshipDeletedUnderCA.add(new VPLMBusConnection(context,id));
				}
			}
			m_SyncOnCCinfos.put("mappedRelationshipDeletedUnderCA", mappedRelationshipDeletedUnderCA);
		}		
	}
}
