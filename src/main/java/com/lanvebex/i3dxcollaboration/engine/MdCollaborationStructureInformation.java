/*
 * Builds a collaboration tree for a selection, then post-processes the operations produced from
 * it. getDataBaseStructureInformation expands the selection and its counterpart nodes and loads
 * navigation and attribute data into the tree. It then marks connections and objects with phantom
 * multipliers, below-NIB flags and release-couple flags. The analyze and execute methods hand the
 * operations map to an analyzer and an executor. postProcessForCollaboration registers
 * configuration source/target pairs in the instance's operatnSyncDataTable before processDocuments
 * reads them back, then transfers design control and writes report entries. The phantom flag and
 * the table are instance state, so later calls on the same instance see what earlier calls left.
 */
package com.lanvebex.i3dxcollaboration.engine;

import com.lanvebex.i3dxcollaboration.analyzer.MdCollaborationStructureAnalyzer;
import com.lanvebex.i3dxcollaboration.executor.MdCollaborationStructureExecutor;
import com.lanvebex.i3dxcollaboration.expansionServices.MdDataBaseAccessFactory;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabFetchService;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabNavigationService;
import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationStructureInformation;
import com.lanvebex.i3dxcollaboration.prelimchecks.MdCollabPrelimCheckFactory;
import com.lanvebex.i3dxcollaboration.prelimchecks.MdCollaborationPrelimCheckAdapterBase;
import com.lanvebex.i3dxcollaboration.utils.MdStructuralCollaborationUtility;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.operationsync.impl.ENG.VPLMJIntegENGOpSynchHandler;
import com.lanvebex.vplmintegration.operationsync.impl.VPM.VPLMJIntegVPMOpSynchHandler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.config.MDCollabConfigurationUtilities;
import com.lanvebex.vplmintegration.util.thumbnailSync.VPLMIntegThumbnailCollaboration;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegControlTransferUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Calls on one instance share its fields, so the phantom flag and the sync data table carry over
 * from one call to the next.
 */
public class MdCollaborationStructureInformation implements IMdCollaborationStructureInformation {

	
	/**
	 * Starts true and is set to false the first time
	 * updateNavBusCollabConnectionsWithPhantomInformation runs. Nothing in this class sets it
	 * back, so on one instance the multiplier update runs at most once, even when the phantom pass
	 * recurses through getDataBaseStructureInformation.
	 */
	boolean updatePhantomInfo=true;
	short selected_depth=0;
	
	
	/**
	 * The key FROM_TO_IDS_LIST_BO holds SyncMapCfgDataBus entries and FROM_TO_IDS_LIST_REL holds
	 * SyncMapCfgDataRel entries; each list is created the first time it is needed. The whole table
	 * goes to MDCollabConfigurationUtilities and to the sync handlers. Nothing here clears it, so
	 * entries build up over calls on one instance.
	 */
	private Map<Object,Object> operatnSyncDataTable = new Hashtable<Object,Object>();

	/**
	 * Gets a checker for the root from MdCollabPrelimCheckFactory and sets its sync source from
	 * the context. The result is true only if the cloud condition, the environment condition and
	 * the prelim condition all hold.
	 */
	@Override
	public boolean checkCollaborationPrelimChecks(Context context, INavBusCollabObject busRoot, Map params)
			throws VPLMIntegException {
		int retVal = 0;
		boolean isPrelimOk = true;
		MdCollaborationPrelimCheckAdapterBase obj = MdCollabPrelimCheckFactory
				.getCollaborationPrelimChecker(context, busRoot, params);
		obj.setSyncsource(context);
	    // The bitwise & evaluates all three checks even when an earlier one returns false, so
	    // every check runs on every call; && would stop at the first false.
	    isPrelimOk =  obj.checkCloudPrelimCondition(context,params)
				 & obj.checkCollabroationEnvCondition(context, busRoot) & obj.checkCollabroationPrelimCondition(context, busRoot);
		
		return isPrelimOk;
	}

	/**
	 * Loads the tree in stages: expand the BSF roots, read navigation data, collect and expand
	 * counterpart nodes, read navigation data again, fetch object and relation attributes, then
	 * mark phantom, below-NIB and release-coupled information.
	 */
	@Override
	public INavBusCollabTree getDataBaseStructureInformation(Context context, Set<INavBusCollabObject> selectedObjects,
			  MDCollabParamObject paramObject, short depth ,boolean isPart, boolean isExpand) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollaborationStructureInformation.getDataBaseStructureInformation");
		INavBusCollabTree rootTree=null;
		
		try {
			// SYNC_DEPTH must hold an integer string. A missing or non-numeric value throws inside
			// the try and comes out as a VPLMIntegException. Zero means no expansion unless a
			// revision sync is running.
			int depthToExpand = Integer.valueOf(context.getCustomData("SYNC_DEPTH"));
			
			Set<INavBusCollabObject> selectedBSFRoots = new HashSet<INavBusCollabObject>();
			// Each selected node is mapped to its BSF root, and a tree is created for that root.
			// rootTree keeps the tree from the last iteration. The HashSet keeps one copy of a BSF
			// root shared by several selected nodes. With an empty selection rootTree stays null,
			// and the first getNodeSet call throws inside the try.
			for (INavBusCollabObject selectedNode: selectedObjects) {
				
				INavBusCollabObject bsfRoot  = MdStructuralCollaborationUtility.getBSFRootForCollaboration(context, paramObject, selectedNode);
				selectedBSFRoots.add(bsfRoot);
				INavBusCollabTree dataTree = MdNavBusCollabFactory.createNavBusCollabTree(context, bsfRoot, false);
				rootTree= dataTree;
				
			}
			
			// If a depth is given or revisions are being re-synchronized the tree needs to be expanded
			
			if(depthToExpand!=0 || null != context.getCustomData("IS_IN_REVISION_SYNC")) {
			 	
				// The selection side is expanded with the caller's depth argument. SYNC_DEPTH only
				// decides whether expansion happens at all.
				MdNavBusCollabFactory.getCollaborationService().expandStructure(context,
							 selectedBSFRoots, depth, true, isExpand);
				
			}

			// Node lists are snapshots of getNodeSet taken at one moment, so nodes added by a
			// later expansion or navigation call are missing from an earlier list; that is why the
			// list is rebuilt after each such step.
			List<INavBusCollabObject> bsNodes = new ArrayList<INavBusCollabObject>();
			for (INavBusObject node : rootTree.getNodeSet()) {
				bsNodes.add((INavBusCollabObject) node);
			}
			
			IMdCollabNavigationService navigationSvcs = MdDataBaseAccessFactory.getNaviagtionService();
			// Navigation data for the current nodes is loaded before the counterpart search below
			// reads getTargetNodes on the roots and their children.
			navigationSvcs.getNavigationBOsInformation(context, paramObject, bsNodes);
			
			Set<INavBusCollabObject> cloudNodesToCollab = new HashSet<INavBusCollabObject>();
			
			//only when not in a revision sync
			if(null==context.getCustomData("IS_IN_REVISION_SYNC")) {
			    //for logic of collaboration find the counter part of the Bs Nodes
			    
				for ( INavBusCollabObject bsNode : selectedBSFRoots) {
					// A root without counterparts contributes the counterparts of those direct
					// children that are in rootTree; a root with counterparts contributes its own.
					// Example: root R has no targets and children X (targets X1) and Y (none), so
					// only X1 is collected.
					if(null==bsNode.getTargetNodes()) {
					    for ( INavBusConnection connection : bsNode.listChildren()) {
					    		if(rootTree.containsNode(connection.getTo())) {
								List<INavBusCollabObject> cloudNodes = MdNavBusCollabFactory.getINavBusCollabObject(context, connection.getTo()).getTargetNodes();
								if(null!=cloudNodes) {
									cloudNodesToCollab.addAll(cloudNodes);
								}
					    		}
							}
					    
					}else {
						cloudNodesToCollab.addAll(bsNode.getTargetNodes());
					}
					
				}
				
				// In this branch IS_IN_REVISION_SYNC is null, so counterpart nodes are expanded
				// only when SYNC_DEPTH is non-zero, and always with isExpand false.
				if(depthToExpand!=0 || null != context.getCustomData("IS_IN_REVISION_SYNC")) {
					MdNavBusCollabFactory.getCollaborationService().expandStructure(context,
							cloudNodesToCollab, depth, true, false);
				}
			}
				
				// The counterpart expansion may have added nodes, so the list is rebuilt and
				// navigation data read again. This step also runs during a revision sync, where no
				// counterparts were expanded.
				bsNodes = new ArrayList<INavBusCollabObject>();
				for (INavBusObject node : rootTree.getNodeSet()) {
					bsNodes.add((INavBusCollabObject) node);
				}
				
				navigationSvcs.getNavigationBOsInformation(context, paramObject, bsNodes);
				
				
				// Rebuilt once more so the attribute fetch covers any node added by the second
				// navigation call. The fetch is skipped when the list is empty.
				bsNodes.clear();
				for (INavBusObject node : rootTree.getNodeSet()) {
					bsNodes.add((INavBusCollabObject) node);
				}

				IMdCollabFetchService fetchSvcs = MdDataBaseAccessFactory.getAttributeService();
				if (!bsNodes.isEmpty()) {
					fetchSvcs.fetchBOAttributeInformation(context, bsNodes, paramObject);
				}
				
				

				// Relation data is read only when getAllEdges is not null. The relation attribute
				// fetch then takes every edge of getEdgeSet, cast to INavBusCollabConnection.
				if (null != rootTree.getAllEdges()) {
					navigationSvcs.getNavigationRelsInformation(context, paramObject, rootTree);

					Set<INavBusCollabConnection> bsRels = new HashSet<INavBusCollabConnection>();
					for (INavBusConnection node : rootTree.getEdgeSet()) {
						bsRels.add((INavBusCollabConnection) node);
					}
					fetchSvcs.fetchRelAttributeInformation(context, bsRels, paramObject);
				}
		} catch (Exception e) {
			// Any failure in the loading stages, checked or unchecked, is printed and rethrown
			// wrapped, so callers see only VPLMIntegException.
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
		
		// The phantom pass runs after all attributes are loaded, because it reads
		// isVisibleToOtherSide. It can call back into this method with isPart true to expand
		// phantom leaves.
		if(isPart) {
			this.updateTreeWithPhantomInformation(context, rootTree, paramObject, depth);
		}
		
		// The below-NIB marking runs for part and non-part trees alike. The release check that
		// follows starts from the selected objects, not from their BSF roots.
		updateConnectionbelowNIB(context,rootTree);
	    checkReleaseCoupled(context, selectedObjects ); //Prevents Phantoming OF Objects below release. 
		VPLMIntegTraceUtil.trace(context, "<< MdCollaborationStructureInformation.getDataBaseStructureInformation");
		return rootTree;
	}

	
	@Override
	public Map<String, List<Object>> analyzeStructureForCollaboration(Context context , INavBusCollabObject selectedRoot, INavBusCollabTree collabTree, Map<String, List<Object>> operations, MDCollabParamObject paramObject, Map<String, List<VPLMBusEntity>> map) throws VPLMIntegException {
		// Delegates to a new MdCollaborationStructureAnalyzer and returns its result. It passes
		// selectedRoot, operations, paramObject and map; collabTree is not passed on.
		MdCollaborationStructureAnalyzer obj = new  MdCollaborationStructureAnalyzer();
		operations = obj.analyzeCollaborationStructure(context, selectedRoot, operations, paramObject, map);
		return operations; 
	}

	@Override
	public void executeOperationsForCollaboration(Context context , Map<String , List<Object>> operations) throws VPLMIntegException {
		try {
			MdCollaborationStructureExecutor executor = new MdCollaborationStructureExecutor();
			executor.executeOperations(context, operations);
		}
		catch( VPLMIntegException e) {
			// A VPLMIntegException from the executor passes through unchanged. Any other exception
			// is printed and replaced by a VPLMIntegException built from its message alone.
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e.getMessage());
		}
	}
	
	
    	
    	/**
    	 * Does nothing unless SkipCollaborationOnRelease is set for the context. It walks
    	 * breadth-first from the selected objects. At a release-coupled object the walk hands the
    	 * subtree below it to traverseObjectsBelowRelease and does not queue its children;
    	 * otherwise it queues every child. Example: A → B (release coupled) → C marks C and the
    	 * B→C connection, while A and B are left unmarked.
    	 */
    	private void checkReleaseCoupled(Context context,Set<INavBusCollabObject> selectedObjects ) {
    	        try {
	    	  if(VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context)) {
	    		  Queue<INavBusCollabObject> myQueue = new LinkedList<>(); 
	        	  myQueue.addAll(selectedObjects);
	        	  
			        	  while(!myQueue.isEmpty()) {
			        		  INavBusCollabObject obj = myQueue.poll();
			        		  if(MdCollabVPMUtil.isObjectReleaseCouple(context,obj)){

			      	        	  traverseObjectsBelowRelease(context,obj);
			      	          }
			      	          else {
			      	        	  List<INavBusConnection> childrenList = obj.listChildren();
			      	        	  for ( INavBusConnection child : childrenList) {
			      	        		INavBusCollabObject childObj = MdNavBusCollabFactory.createNavBusCollabObject(context, child.getTo());
			    	        		myQueue.add(childObj);
			    	        	}
			      	          }
			        	  }
	      	}   
    	        }catch(Exception e) {
    	        	// Errors are printed and not rethrown, so marks already set stay in place and
    	        	// getDataBaseStructureInformation still returns the tree.
    	        	e.printStackTrace();
    	        }
			
    	    }

			/**
			 * Marks each object below releaseObj as release coupled, and each connection below it
			 * as below release couple, one level at a time; releaseObj itself is not marked. There
			 * is no visited set, so an object reachable along two paths is handled once per path.
			 */
			public void traverseObjectsBelowRelease(Context context, INavBusCollabObject releaseObj) throws VPLMIntegException {
	        
	        
	        try {
	        	Queue<INavBusCollabObject> myQueue = new LinkedList<>(); 
	        	myQueue.add(releaseObj);
	          while(!myQueue.isEmpty()) {
	        	 
	        	  INavBusCollabObject obj = myQueue.poll();
	        	  List<INavBusConnection> childrenList = obj.listChildren();
	        	  for ( INavBusConnection child : childrenList) {
	        		 INavBusCollabObject childObj = MdNavBusCollabFactory.createNavBusCollabObject(context, child.getTo());      		
	            	 childObj.setReleaseCouple(true);
	            	 INavBusCollabConnection Con = MdNavBusCollabFactory.createNavBusCollabConnection(context, child);
	            	 Con.setConnectionValueBelowReleaseCouple(true);
	        		myQueue.add(childObj);
	        	}
	        	 
	        	  
	          }
	          	        }catch (CommonWebException e) {
					// A CommonWebException ends the walk and is printed, not rethrown.
					e.printStackTrace();
				}
		}

	@Override
	public void postProcessForCollaboration(Context context, Map<String, List<Object>> operations) throws VPLMIntegException {
		// Order matters here. processConfigurations fills FROM_TO_IDS_LIST_BO, and
		// processDocuments reads it afterwards. Thumbnails are skipped when
		// PROCESS_OBJECT_CONFIGURATION is absent, and control transfer runs last. Any exception is
		// printed and wrapped.
		try {
			processConfigurations(context,operations);		
			List<Object> thumbnailsToMap = operations.get("PROCESS_OBJECT_CONFIGURATION");
			if(null != thumbnailsToMap) {
				processThumbnails(context, thumbnailsToMap);
			}
			processDocuments(context,  operations);
			
			processTransferControlOperation(context, operations);
		} catch (Exception e) {
			e.printStackTrace();
			throw new VPLMIntegException(e);
		}
	    
	}


	/**
	 * Splits the registered bus pairs by source side into two maps of session-tree nodes looked up
	 * by id. Each non-empty map goes, together with operatnSyncDataTable, to the VPM or the ENG
	 * post-processing handler. Nothing happens when no pairs are registered.
	 */
	private void processDocuments(Context context, Map<String, List<Object>> operations) throws VPLMIntegException, CommonWebException, MatrixException {
		List<IConfigSynchronizeServices.SyncMapCfgDataBus> dataCfgBusList = (List<IConfigSynchronizeServices.SyncMapCfgDataBus>)this.operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO");
		if(null!=dataCfgBusList && !dataCfgBusList.isEmpty()) {
			
			MDCollabParamObject paramObj = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
					"vplm");
			
		    Map<INavBusCollabObject, INavBusCollabObject> vpmBusMap = new HashMap<INavBusCollabObject,INavBusCollabObject >();
		    Map<INavBusCollabObject, INavBusCollabObject> engBusMap = new HashMap<INavBusCollabObject,INavBusCollabObject >();
			
			INavBusCollabTree cache =MdNavBusCollabFactory.getNavBusCollabTree(context);
			
			
		    for (IConfigSynchronizeServices.SyncMapCfgDataBus syncMapCfgDataObj : dataCfgBusList) {
				
		    	// When the structure cache is ready, the reporter's current root is set first. The
		    	// source id gives a VPLMBusObject, its basic type and physical id give the session
		    	// node, and the first element of that node's tree-root set supplies the ADK id. An
		    	// empty root set makes get() throw NoSuchElementException.
		    	if(MdNavBusCollabFactory.isStructCacheReady(context)) {
		    		String sourceIdentifierAfterRegol = syncMapCfgDataObj.getSourceIdentifier();
					VPLMBusObject onlineObj;
					INavBusCollabObject obj;
					onlineObj = new VPLMBusObject(context, sourceIdentifierAfterRegol);
					obj =  MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, onlineObj.getBasicTypeName(), onlineObj.getIdPhysical());
					
					Set<INavBusCollabObject> roots = obj.getTreeRootSet();
					INavBusCollabObject firstRoot = roots.stream().findFirst().get();
					VPLMBusObject rootObj = new VPLMBusObject(context, firstRoot);
					MdNavBusCollabFactory.getReporter(context).setCurrentRootID(rootObj.getIdForADK());
				}
		    	
		    		// The two maps are keyed in opposite directions. For a VPM source each target
		    		// node maps to the source node; otherwise the source maps to a target. In the
		    		// second map a source with several targets keeps only the last one: source S
		    		// with targets T1 and T2 ends as S → T2.
		    		if(syncMapCfgDataObj.isSourceVPM()) {
		    			for ( String targetIdentifierAfterRegol : syncMapCfgDataObj.getTargetIdentifiers()) {
		        			vpmBusMap.put(cache.getNodeById(targetIdentifierAfterRegol), cache.getNodeById(syncMapCfgDataObj.getSourceIdentifier()));
		    			}
		    		}else {
		    			for ( String targetIdentifierAfterRegol : syncMapCfgDataObj.getTargetIdentifiers()) {
		        			engBusMap.put(cache.getNodeById(syncMapCfgDataObj.getSourceIdentifier()), cache.getNodeById(targetIdentifierAfterRegol));
		    			}
		    		}
				}
		    
		    	if(!vpmBusMap.isEmpty()) {
	                VPLMJIntegVPMOpSynchHandler.syncPostProcessingLWC(context, paramObj, vpmBusMap, operatnSyncDataTable);
	            }
	            if(!engBusMap.isEmpty()) {
	                VPLMJIntegENGOpSynchHandler.syncPostProcessingLWC(context, paramObj, engBusMap, operatnSyncDataTable);
	            }	
		 
		       
		    } 
	}
		
	/**
	 * Returns the tree it was given. The classification reads that tree, or the session tree when
	 * depth is zero, and the marks are set on the connections it finds.
	 */
	private INavBusCollabTree updateTreeWithPhantomInformation(Context context, INavBusCollabTree tree , MDCollabParamObject paramObj , short depth) throws VPLMIntegException {
		
		Map<String, Set<INavBusCollabObject>> nonPhantomParentChildInfo = getNonPhantomParentChildInfo(context, tree, paramObj, depth);
		// The classification runs on every call, including its recursive expansions; the
		// multiplier update runs only while the flag is still true.
		if(updatePhantomInfo) {
			updateNavBusCollabConnectionsWithPhantomInformation(context, nonPhantomParentChildInfo);
		}
		return tree;
	}

	/**
	 * Traverse through the tree and get the non-phantom parent and first non-phantom child
	 */
	private Map<String, Set<INavBusCollabObject>> getNonPhantomParentChildInfo(Context context,
			INavBusCollabTree tree, MDCollabParamObject paramObj ,short depth) throws VPLMIntegException {
		

		Map<String,Set<INavBusCollabObject>> nonPhantomChildInfo = null;
		// A depth of zero means all levels and uses the session tree from MdNavBusCollabFactory
		// instead of the tree argument. Any other depth walks the tree argument level by level.
		INavBusCollabTree instTree = MdNavBusCollabFactory.getNavBusCollabTree(context);
		short next_depth = 0;
		if(depth!=0) {
			
			try {
				// next_depth is a short passed by value, so it is still 0 after this call. The
				// recursive expansion below therefore uses depth zero, which sends the nested
				// phantom pass to the all-levels branch.
				nonPhantomChildInfo = getNonPhantomParentChildInfoSpecifiedDepth(context, tree, paramObj, depth, next_depth);
			} catch (CommonWebException e) {
				throw new VPLMIntegException(e);
			}
			
			Set<INavBusCollabObject> leaf_phantom_objs = nonPhantomChildInfo.get("LEAF_PHANTOM_OBJECT"); 
			
				if(!leaf_phantom_objs.isEmpty() && depth !=0 ) {
					 // Leaf phantom objects are expanded by calling
					 // getDataBaseStructureInformation with isPart true. The returned tree is
					 // discarded; only what that call does to the objects remains.
					 getDataBaseStructureInformation(context,leaf_phantom_objs,paramObj,next_depth,true,false);
				}
					
		
		}else {
			nonPhantomChildInfo = getNonPhantomParentChildInfoDepthAll(context, instTree); 
				
		}
		return nonPhantomChildInfo;
		
	}

	/**
	 * Used when Depth is selected as ALL. A nonPhantom parent is any parent whose direct child is phantom,
	 * and a nonPhantom child is a non-phantom object whose direct parent is phantom.
	 */
	private Map<String, Set<INavBusCollabObject>> getNonPhantomParentChildInfoDepthAll(Context context, INavBusCollabTree instTree) throws VPLMIntegException {
		INavBusCollabObject from;
		INavBusCollabObject to;
		
		Set<INavBusCollabObject> nonPhantomParent = new HashSet<>();
		Set<INavBusCollabObject> nonPhantomFirstChild = new HashSet<>();
		Set<INavBusCollabObject> phantomObject = new HashSet<>();
		Set<INavBusCollabObject> leafPhantomObject = new HashSet<>();
		Map<String, Set<INavBusCollabObject>> nonPhantomChildInfo = new HashMap<>();
		
		// Each edge is classified by whether its two ends are visible; an edge between two visible
		// objects adds nothing. Example: A (visible) → B (hidden, with children) → C (visible)
		// gives NON_PHANTOM_PARENT {A}, PHANTOM_OBJECT {B}, NON_PHANTOM_CHILD {C} and no leaf
		// phantom.
		for(INavBusConnection con : instTree.getEdgeSet()) {
			from = (INavBusCollabObject) con.getFrom();
			to = (INavBusCollabObject) con.getTo();
			try {
				if(from.isVisibleToOtherSide() && !to.isVisibleToOtherSide()) {
					nonPhantomParent.add(from);
					phantomObject.add(to);
					// A phantom with no child connections is recorded as a leaf phantom as well.
					if(to.listChildren().isEmpty()) {
						leafPhantomObject.add(to);
					}
				}
				if(!from.isVisibleToOtherSide() && to.isVisibleToOtherSide()) {
					nonPhantomFirstChild.add(to);
				}
				if(!from.isVisibleToOtherSide() && !to.isVisibleToOtherSide()) {
					phantomObject.add(to);
					if(to.listChildren().isEmpty()) {
						leafPhantomObject.add(to);
					}
				}
			} catch (CommonWebException e) {
				throw new VPLMIntegException(e);
			}
		}
		nonPhantomChildInfo.put("NON_PHANTOM_PARENT", nonPhantomParent);
		nonPhantomChildInfo.put("PHANTOM_OBJECT", phantomObject);
		nonPhantomChildInfo.put("NON_PHANTOM_CHILD", nonPhantomFirstChild);
		nonPhantomChildInfo.put("LEAF_PHANTOM_OBJECT", leafPhantomObject);
		return nonPhantomChildInfo;
	}

	/**
	 * Walks each tree root level by level for depth + 1 levels, with counter running from 0 to
	 * depth, and classifies each parent→child connection like the all-levels variant. A hidden
	 * child that is not already a leaf is followed down through hidden levels until visible
	 * descendants appear; those descendants, not the hidden chain, make up the next level.
	 */
	private Map<String, Set<INavBusCollabObject>> getNonPhantomParentChildInfoSpecifiedDepth(Context context, INavBusCollabTree instTree, MDCollabParamObject paramObj , short depth , short next_depth) throws VPLMIntegException, CommonWebException {
		
		INavBusCollabObject from;
		INavBusCollabObject to;
		
		Set<INavBusCollabObject> nonPhantomParent = new HashSet<>();
		Set<INavBusCollabObject> nonPhantomChild = new HashSet<>();
		Set<INavBusCollabObject> phantomObject = new HashSet<>();
		Set<INavBusCollabObject> leafPhantomObject = new HashSet<>();
		Map<String, Set<INavBusCollabObject>> nonPhantomChildInfo = new HashMap<>();
		Map<Set<INavBusCollabObject>,Integer> leafPhantomObjectOccurence = new HashMap<>();
		
		int phantom_occurence = 0;
		
		for(INavBusCollabObject branch_root: instTree.getTreeRoots()) {
			
			Set<INavBusCollabObject> currentLevel = new HashSet<INavBusCollabObject>(); 
			currentLevel.add(branch_root);
			int counter=0;
	        
	        while(!currentLevel.isEmpty() && counter<=depth) {
	         
	            Set<INavBusCollabObject> nextLevel = new HashSet<INavBusCollabObject>(); 
	            
	            for(INavBusCollabObject parent : currentLevel) {
	            	for(INavBusConnection linkedObjs : parent.listChildren()) {
	            		
	            		from = (INavBusCollabObject) linkedObjs.getFrom();
	        			to = (INavBusCollabObject) linkedObjs.getTo();  
	        			
	        			
	        			
	        				try {
	        					// A hidden child of a visible parent goes into the leaf set
	        					// whether or not it has children. The hidden-chain descent below
	        					// therefore skips it, and it moves to the next level unchanged.
	        					if(from.isVisibleToOtherSide() && !to.isVisibleToOtherSide()) {
		        					nonPhantomParent.add(from);
		        					phantomObject.add(to);
		        					if(to.listChildren().isEmpty()) {
		        						leafPhantomObject.add(to);
		        						next_depth = (short) (depth-counter);
		        					}
		        					else {
		        						leafPhantomObject.add(to);
		        					}
		        				}
		        				if(!from.isVisibleToOtherSide() && to.isVisibleToOtherSide()) {
		        					nonPhantomChild.add(to);
		        				}
		        				// A hidden child of a hidden parent is a leaf only when it has no
		        				// children. Otherwise the descent below handles it.
		        				if(!from.isVisibleToOtherSide() && !to.isVisibleToOtherSide()) {
		        					phantomObject.add(to);
		        					if(to.listChildren().isEmpty()) {
		        						leafPhantomObject.add(to);
		        						next_depth = (short) (depth-counter);
		        					}
		        					
		        				}
						        // Each round of the descent looks at every child connection of the
						        // current hidden objects. Visible children are sorted into those
						        // with children and those without, and hidden children are
						        // collected for the next round. The loop stops at the first round
						        // that finds any visible child, or when no hidden children remain.
						        if(!to.isVisibleToOtherSide() && !leafPhantomObject.contains(to)) {
						        	
						        	
						        	 Set<INavBusCollabObject> tempPhantomParent = new HashSet<INavBusCollabObject>();
						        	 tempPhantomParent.add(to);
						        	
						        	 phantom_occurence=0;
						        	
						        	 Set<INavBusCollabObject> tempFirstChildLevel1= new HashSet<INavBusCollabObject>();
						        	 
						        	 Set<INavBusCollabObject> tempPhantomChildLevel1 = new HashSet<INavBusCollabObject>();
						        	 
						        	while(!tempPhantomParent.isEmpty()) {
						        		 
						        		 Set<INavBusCollabObject> tempNonPhantomParent = new HashSet<INavBusCollabObject>();
						        		 
						        		 for(INavBusCollabObject temp:tempPhantomParent) {
						        			 
						        			 
						        			 
						        			 // A hidden object with no children met during the
						        			 // descent becomes a leaf phantom.
						        			 if(temp.listChildren().isEmpty()) {
						        				 leafPhantomObject.add(temp);
						        				 next_depth = (short) (depth-counter);
						        			 }
						        			 else {
						        				 
						        			 // phantom_occurence is reset for each hidden object
						        			 // and counts all its child connections, visible or
						        			 // hidden. Example: hidden P with children V1
						        			 // (visible) and H1 (hidden) gives 2.
						        			 phantom_occurence=0;
						        			 for(INavBusConnection tempConnection: temp.listChildren()) {
						        				 
						        				 INavBusCollabObject tempObj = (INavBusCollabObject) tempConnection.getTo(); 
						        				 
						        				 if(tempObj.isVisibleToOtherSide()) {
						        					 
						        					 
						        					 if(tempObj.listChildren().isEmpty()) {
						        						 
						        						 tempFirstChildLevel1.add(tempObj);
						        					 }
						        					 else {
						        						 tempPhantomChildLevel1.add(tempObj);
						        					 }
						        					nonPhantomChild.add(tempObj);
						        				 }
						        				 else {
						        				 
						        					 // Hidden children collected here become the hidden
						        					 // objects of the next round.
						        					 tempNonPhantomParent.add(tempObj);
						        				 }
						        				 
						        				 phantom_occurence++;
						        				 
							        				
							        			} 
						        			 
						        			 
						        			 // The count is stored against the set of visible
						        			 // childless descendants found so far. The trimming
						        			 // step below walks that many levels under them.
						        			 leafPhantomObjectOccurence.put(tempFirstChildLevel1 ,new Integer(phantom_occurence));
						        			 
						        			 
						        			 } 
						        			 
						        		 }
						        		 
						        		 
						        		 if(!tempPhantomChildLevel1.isEmpty() || !tempFirstChildLevel1.isEmpty() ) {
						        			 
						        			 break;
						        		 }
						        		 tempPhantomParent = tempNonPhantomParent;
						        	 }
						        
						        	 // Visible descendants that have children are preferred as the
						        	 // next level. Only when there are none do the childless ones
						        	 // go there.
						        	 if(!tempPhantomChildLevel1.isEmpty()) { 
						        	 
						        		 nextLevel.addAll(tempPhantomChildLevel1);
						        	 }
							        	 else {
							        		 nextLevel.addAll(tempFirstChildLevel1);
								        }
						        	 
						        	
							        }
						        else {
						        	// A visible child, or a hidden child already in the leaf set,
						        	// continues to the next level directly.
						        	nextLevel.add(to);
						        }
	        					
		        				
	        				}catch(CommonWebException e) {
	        					throw new VPLMIntegException(e);
	        				}
	        			  
	            	}
	            }
	            currentLevel = nextLevel;	
	            
	            counter++;
            
            // Between levels, except after the last ones counted, the visible leaves found under
            // phantoms are expanded and their new branches trimmed. leafPhantomObjectOccurence is
            // never cleared, so entries from earlier levels and roots are expanded and trimmed
            // again each time.
            if( counter<depth ) {
            
            	// Expand the non-phantom children found below phantoms, then cut their branches beyond the phantom occurrence count
            	
            	Set<INavBusCollabObject> additionalPhantomChild = new HashSet<>();
            	for(Set<INavBusCollabObject> leafObjsOccurence: leafPhantomObjectOccurence.keySet() ) {
            		additionalPhantomChild.addAll(leafObjsOccurence);
            	}
            	if(!additionalPhantomChild.isEmpty()) {
            		// Expansion goes through getDataBaseStructureInformation with depth zero and
            		// isPart true, so the nested call also runs the all-levels phantom pass.
            		getDataBaseStructureInformation(context, additionalPhantomChild, paramObj, (short) 0, true, false);
            	}
            	
            	for(Set<INavBusCollabObject> leafObjsOccurence: leafPhantomObjectOccurence.keySet() ) {
            		
            		int remainingOccurence=0;
            		Integer occurNum = leafPhantomObjectOccurence.get(leafObjsOccurence);
            		for(INavBusCollabObject leafRemainingPhantomObj: leafObjsOccurence) {
            			
                		List<INavBusConnection> connections = leafRemainingPhantomObj.listChildren();
            			
            			// The walk starts from an object's child connections and steps down
            			// occurNum levels; whatever connections remain at that level are cut.
            			// Example: with occurNum 1 from X, the edges X→c are replaced by the edges
            			// c→g below them, and those c→g edges are removed.
            			while(remainingOccurence<occurNum && !connections.isEmpty()) {	
            				
            				List<INavBusConnection> tempConnections = new ArrayList<>();

            				for(INavBusConnection lastConnection : connections ) {
            					INavBusCollabObject tempLeafObj = (INavBusCollabObject) lastConnection.getTo();
            					tempConnections.addAll(tempLeafObj.listChildren());
            				}
            				
            				connections=tempConnections;
            				remainingOccurence++;
            			}
            			
            			// Connections are grouped by their from object, keeping one connection per
            			// parent. Each parent gets a single removeChildren call, with the last
            			// connection listed for it.
            			if(!connections.isEmpty()) {
            				Map<INavBusObjectModeler,INavBusConnection> parentMap_connection = new HashMap<>();
            				for(INavBusConnection con : connections) {
            					parentMap_connection.put((INavBusObjectModeler) con.getFrom(), con);
            				}
            				
            				for(INavBusObjectModeler fromObj: parentMap_connection.keySet()) {
            					
            					fromObj.removeChildren(parentMap_connection.get(fromObj));
            					
            				}
            			}
            		}
            	}
            }
	        }
	        
		}
		
		
		nonPhantomChildInfo.put("NON_PHANTOM_PARENT", nonPhantomParent);
		nonPhantomChildInfo.put("PHANTOM_OBJECT", phantomObject);
		nonPhantomChildInfo.put("NON_PHANTOM_CHILD", nonPhantomChild);
		nonPhantomChildInfo.put("LEAF_PHANTOM_OBJECT", leafPhantomObject);
		
		return nonPhantomChildInfo;
	}

	/**
	 * Update the Connection for all the phantom object to have the list of actual parent, with which it is associate.
	 */
	private void updateNavBusCollabConnectionsWithPhantomInformation(Context context, Map<String, Set<INavBusCollabObject>> nonPhantomParentChildmap) throws VPLMIntegException {
		INavBusCollabObject topParent;
		
		//Do not run it twice, it would add an extra 1 to the multiplier.
		updatePhantomInfo = false;
		// The three sets come from either classification method. Each NON_PHANTOM_PARENT is
		// treated as a top parent, and its subtree is walked level by level.
		Set<INavBusCollabObject> nonPhantomParent = nonPhantomParentChildmap.get("NON_PHANTOM_PARENT");
		Set<INavBusCollabObject> nonPhantomChild = nonPhantomParentChildmap.get("NON_PHANTOM_CHILD");
		Set<INavBusCollabObject> phantomParent = nonPhantomParentChildmap.get("PHANTOM_OBJECT");
		try {
			for(INavBusCollabObject eachNonPhantomParent : nonPhantomParent) {
				topParent = eachNonPhantomParent;
				List<INavBusCollabObject> children = new ArrayList<>();
				 Set<INavBusCollabConnection> parents = new HashSet<INavBusCollabConnection>();
				 children.add(topParent);
				 // During one top parent's walk, parents collects the connections into phantom
				 // objects seen so far. At each phantom→non-phantom-child connection, the
				 // multiplier for that top parent goes up by one (starting at 1), and parents is
				 // attached as its affected instances. Example: if the walk reaches phantom P
				 // along two visible connections from A, P→C ends with multiplier 2 for A.
				 while(!children.isEmpty()) {
					 List<INavBusCollabObject> nextLevel = new ArrayList<INavBusCollabObject>();
					for(INavBusCollabObject testChild : children) {

						List<INavBusConnection> connections = testChild.listChildren();
						INavBusCollabObject to;
						for (INavBusConnection connectionObj : connections) {
							INavBusCollabConnection con =  MdNavBusCollabFactory.getINavBusCollabConnection(context, connectionObj);
							if(
									nonPhantomChild.contains(connectionObj.getTo()) && phantomParent.contains(connectionObj.getFrom())) {
								Map <INavBusCollabObject, Integer>multiplierInfo = con.getNonPhantomParentMultiplierInfo();
								int multiplier = 1;
								if(multiplierInfo.keySet().contains(topParent)) {
									multiplier= multiplierInfo.get(topParent).intValue()+1;
								}
								
								con.setNonPhantomParentMultiplierInfo(topParent,new Integer(multiplier));
								
								con.setAffectedListOfInstance(parents);
							} else {
								to = (INavBusCollabObject) connectionObj.getTo();
								// The walk stops at other non-phantom parents, which get their own
								// pass, and continues only through connections visible to the
								// other side.
								if(!nonPhantomParent.contains(to)) {
									if(con.isVisibleToOtherSide()) {
										nextLevel.add(to);
									}
									
									if(phantomParent.contains(to) ) {
										parents.add(con);
									}
								}
							}
						}
						 children=nextLevel;
					}
				 }
			}
			
		} catch (CommonWebException e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/*
	 * Traverses the connections which are below NIB and marks them, so that the collaboration steps can update them. 
	 */
	
	private void updateConnectionbelowNIB(Context context, INavBusCollabTree tree  ) throws VPLMIntegException {
		
		Set<INavBusConnection> connectionset = tree.getEdgeSet();
		INavBusCollabConnection cloudCon;
		INavBusCollabObject toObj;
		
		
		// Each connection not visible to the other side makes its to object a NIB root. An object
		// entered by several such connections appears several times and is walked once per entry.
		List<INavBusCollabObject> rootNib = new ArrayList<INavBusCollabObject> ();
		for(INavBusConnection bsCon: connectionset) {
			cloudCon  =  (INavBusCollabConnection)bsCon;
			toObj = (INavBusCollabObject)cloudCon.getTo();
			if(!cloudCon.isVisibleToOtherSide()) {
				rootNib.add(toObj);
			}
			
			
			}
		
		try {
			      for(INavBusCollabObject eachNIBRoot: rootNib) {
		          List<INavBusCollabObject> nextLevelRoot = new ArrayList<INavBusCollabObject>();
		          nextLevelRoot.add(eachNIBRoot);
		          // Each child connection below a root is flagged. The walk follows a child whose
		          // design-controlled flag matches the root's; where the flag differs it continues
		          // from the child's first counterpart instead, or stops there if the child has
		          // none. Example: root R designed-controlled, child X not, X's targets [X1]: R→X
		          // is flagged and the walk goes on under X1.
		          boolean flag_parent_controller= eachNIBRoot.isDesignedControlled();
		          
		          
		          while(!nextLevelRoot.isEmpty()) {
		        	  
		        	  List<INavBusCollabObject> currentLevelRoot = new ArrayList<INavBusCollabObject>();
		        	  for(INavBusCollabObject obj: nextLevelRoot) {
		        		  for(INavBusConnection con: obj.listChildren()) {
		        			  
		        			  INavBusCollabConnection collabCon = (INavBusCollabConnection)con;
		        			  INavBusCollabObject childOBJ = (INavBusCollabObject)collabCon.getTo(); 
		        			  collabCon.setConnectionbelowNIB(true);
		        			  if(childOBJ.isDesignedControlled() == flag_parent_controller) {
		        				  currentLevelRoot.add(childOBJ);
		        			  }
		        			  else {
		        				  if(null!=childOBJ.getTargetNodes()  && !childOBJ.getTargetNodes().isEmpty()) {
		        					  currentLevelRoot.add(childOBJ.getTargetNodes().get(0));  
		        				  }
		        				 
		        			  }
		        		  }
		        	  }
		        	  nextLevelRoot = currentLevelRoot;
		          }}
				
			
		} catch (CommonWebException e) {
			throw new VPLMIntegException(e);	
		}
		
		
	}
	
	
	/**
	 * Maps each node whose session object is of kind VPMReference and has counterparts to its
	 * first counterpart. The map then goes to VPLMIntegThumbnailCollaboration with the reporter;
	 * the call is made even when the map is empty.
	 */
	private void processThumbnails(final Context context, final List<Object> nodesForThumbnailSync) throws VPLMIntegException, CommonWebException, MatrixException {
		
		Map<INavBusCollabObject, INavBusCollabObject> objectMap = new HashMap<>();
		
		VPLMIntegThumbnailCollaboration collab = new VPLMIntegThumbnailCollaboration();
		for(Object node : nodesForThumbnailSync) {
			
			// The node is turned into a VPLMBusObject so that its basic type and physical id can
			// find the session object.
			VPLMBusObject currentObject= new VPLMBusObject(context, (INavBusCollabObject)node);
			INavBusCollabObject sesObj = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, currentObject.getBasicTypeName(), currentObject.getIdPhysical());
			if(MdCollabDictionaryUtilities.isKindOf(context, IRPCNaming.TYPE_VPMREFERENCE, sesObj.getOxid().getType()) && null!=sesObj.getTargetNodes() && !sesObj.getTargetNodes().isEmpty()) {
				
				objectMap.put(sesObj, sesObj.getTargetNodes().get(0));
			}
		}
		collab.processThumbnail(context, objectMap, MdNavBusCollabFactory.getReporter(context));
		
	}

	/**
	 * Get the VPMReferences of the tree with their connected counterpart object, if they are design controlled.
	 */
	private Map<INavBusCollabObject, INavBusCollabObject> getObjectMapForThumbnailUpdate(Context context) throws VPLMIntegException {
		Map<INavBusCollabObject, INavBusCollabObject> map = new HashMap<>();
		Set<String> allNodeIds = MdNavBusCollabFactory.getNavBusCollabTree(context).getIdOfAllNodes();
		VPLMBusObject currentObject;
		// Each id goes through VPLMBusObject to its basic type and physical id before the session
		// object is looked up. Objects that are not design controlled are dropped before the type
		// check.
		for(String objId : allNodeIds) {
			currentObject= new VPLMBusObject(context,objId);
			INavBusCollabObject sesObj =  MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, currentObject.getBasicTypeName(), currentObject.getIdPhysical());

			if(sesObj.isDesignedControlled()) {
				if(null!=sesObj.getTargetNodes() && !sesObj.getTargetNodes().isEmpty() && MdCollabDictionaryUtilities.isKindOf(context, IRPCNaming.TYPE_VPMREFERENCE,sesObj.getOxid().getType())) {
					map.put(sesObj, sesObj.getTargetNodes().get(0));
				}
			}
		}
		return map;
	}

	/**
	 * Builds object pairs from PROCESS_OBJECT_CONFIGURATION and from the multiplier info of
	 * PROCESS_CONNECTION_CONFIGURATION connections, then registers them through
	 * processBusObjectConfiguration. Connection pairs with their target relations are then
	 * registered through processRelObjectConfiguration. A missing key adds nothing.
	 */
	private void processConfigurations(Context context, Map<String, List<Object>> operations) throws Exception {		
		
		List<Object> nodesForPLMInstanceAttrSync = operations.get("PROCESS_OBJECT_CONFIGURATION");
		
		//BO configuration map
		Map<INavBusCollabObject, INavBusCollabObject> objectMap = new HashMap<INavBusCollabObject, INavBusCollabObject>();
		
        if(null!=nodesForPLMInstanceAttrSync) {
		   for ( Object node : nodesForPLMInstanceAttrSync)
		   {
			   // Only nodes with at least one counterpart are mapped, to their first counterpart.
			   if (null!= ((INavBusCollabObject) node).getTargetNodes() && !((INavBusCollabObject) node).getTargetNodes().isEmpty()) {
				   objectMap.put((INavBusCollabObject) node, ((INavBusCollabObject) node).getTargetNodes().get(0));
			   }
		   }
        }
		MDCollabParamObject paramObj = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
						"vplm");
		
		//VPM Connection Relationship
		Map<INavBusCollabConnection, Set<INavBusCollabConnection>> objectMap3 = new HashMap<>();
		
		List<Object> nodesForMultiRef = operations.get("PROCESS_CONNECTION_CONFIGURATION");
		
        if(null!=nodesForMultiRef) {
		   for ( Object node : nodesForMultiRef)
		   {
			   Map<INavBusCollabObject, Integer> multiplierInfoMap= ((INavBusCollabConnection)node).getNonPhantomParentMultiplierInfo();
               // For each top parent in the multiplier info that has a counterpart, the
               // connection's from object is mapped to that parent's first counterpart. With
               // several top parents, the last one listed wins.
               if(!((INavBusCollabConnection)node).getNonPhantomParentMultiplierInfo().isEmpty()) {
            	   for(INavBusCollabObject nodeKey: multiplierInfoMap.keySet()) {
            		   
						if (null != nodeKey.getTargetNodes() && !nodeKey.getTargetNodes().isEmpty())
						objectMap.put(
								(INavBusCollabObject) ((INavBusCollabConnection) node).getFrom(),
								nodeKey.getTargetNodes().get(0));
						
			// Processing configuration for connections to get configuration on the full structure.
			   
			 @SuppressWarnings("unchecked")
		     List<IConfigSynchronizeServices.SyncMapCfgDataBus> dataCfgBusList = (List<IConfigSynchronizeServices.SyncMapCfgDataBus>)this.operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO");
			 // For each top parent, the bus list is created if it is absent. It is then searched
			 // for an entry whose source is the top parent's physical id; if one is found, a new
			 // entry is added with the connection's from object as source and the same target ids.
			 // The new entry counts as a VPM source when the top parent's application type is
			 // VPLM.
			 if(null == dataCfgBusList)
		       {
			     dataCfgBusList = new ArrayList<IConfigSynchronizeServices.SyncMapCfgDataBus>();
			     this.operatnSyncDataTable.put("FROM_TO_IDS_LIST_BO", dataCfgBusList);
		       }
			 
			 VPLMBusObject busO = new VPLMBusObject(context, nodeKey);
			String applicationType = MDCollabSynchronizerObject.getApplicationTypeForObject(paramObj, busO);
			
			int countDataCfgBusObjectList = dataCfgBusList.size();
			if (countDataCfgBusObjectList == 0) {
				
			}else {
				boolean isPresent = false;
				IConfigSynchronizeServices.SyncMapCfgDataBus dataCfgBusObject = null;
				// The search stops at the first match. Without a match, dataCfgBusObject holds the
				// last entry, but isPresent stays false, so nothing is added.
				for (int i = 0; i < countDataCfgBusObjectList && !isPresent; i++) {
					dataCfgBusObject = dataCfgBusList.get(i);
					if (dataCfgBusObject.getSourceIdentifier().equals(busO.getIdPhysical())) {
						isPresent = true;
					}
				}
				
				if (isPresent && (!(dataCfgBusObject == null))) {
					
					IConfigSynchronizeServices.SyncMapCfgDataBus newdataCfgBusObj = new IConfigSynchronizeServices.SyncMapCfgDataBus(
							((IOxIdentifiable) ((INavBusCollabConnection) node).getFrom())
									.getOxid().getId(),
							applicationType.equals("VPLM"));
					dataCfgBusList.add(newdataCfgBusObj);
					List<String> targetListIdA = dataCfgBusObject.getTargetIdentifiers();
					for (String items : targetListIdA) {
						newdataCfgBusObj.addTargetIdentifier(items);
					}
				}
			}
				
			   }

               }
           
		   }
		}
        
	      //Processing Bus Object configurations  
           
	      processBusObjectConfiguration(context, objectMap);

		// Connections whose getTargetRels is null are left out of the relation map; a connection
		// with an empty set is kept.
		List<Object> nodesForConnection = operations.get("PROCESS_CONNECTION_CONFIGURATION");
		
        if(null!=nodesForConnection) {
		   for ( Object node : nodesForConnection)
		   {
			   if (null!= ((INavBusCollabConnection) node).getTargetRels()) {
				   objectMap3.put((INavBusCollabConnection) node, ((INavBusCollabConnection) node).getTargetRels());
			   } 
		   }
        }
        
	    
	      //Processing Rel Object configurations  
	      
        
	      processRelObjectConfiguration(context, objectMap3);
	      		
	}
	
	private void registerRelObjDetailsForConfigOperation(Context context, INavBusCollabConnection source, Set<INavBusCollabConnection> targets,  boolean isSourceVPM) throws VPLMIntegException
    {
        @SuppressWarnings("unchecked")
        List<IConfigSynchronizeServices.SyncMapCfgDataRel> dataCfgRelList = (List<IConfigSynchronizeServices.SyncMapCfgDataRel>)this.operatnSyncDataTable.get("FROM_TO_IDS_LIST_REL");
        // Appends to FROM_TO_IDS_LIST_REL, creating and storing the list on first use. Source and
        // target ids come from getOxid().getId().
        if(null == dataCfgRelList)
        {
            dataCfgRelList = new ArrayList<IConfigSynchronizeServices.SyncMapCfgDataRel>();
            this.operatnSyncDataTable.put("FROM_TO_IDS_LIST_REL", dataCfgRelList);
        }
      
      
       IConfigSynchronizeServices.SyncMapCfgDataRel dataCfgRelObject = new IConfigSynchronizeServices.SyncMapCfgDataRel(
                                                                  source.getOxid()
                                                                 .getId(),
                                                                   isSourceVPM);
        // One SyncMapCfgDataRel per source holds all target ids and is appended once. No targets
        // means no entry.
        for (INavBusCollabConnection targetConnection : targets) {
            dataCfgRelObject.addTargetIdentifier(targetConnection.getOxid()
                                                              .getId());
        }
        if (!targets.isEmpty()) {
            dataCfgRelList.add(dataCfgRelObject);
        }
       
       
       
    }

  /**
   * Appends one entry with a single target id to FROM_TO_IDS_LIST_BO on each call, creating the
   * list on first use. Calling it twice for the same source adds two entries.
   */
  private void registerBusObjDetailsForConfigOperation(INavBusCollabObject source, INavBusCollabObject target,  boolean isSourceVPM) throws VPLMIntegException
    {
    	
        @SuppressWarnings("unchecked")
        List<IConfigSynchronizeServices.SyncMapCfgDataBus> dataCfgBusList = (List<IConfigSynchronizeServices.SyncMapCfgDataBus>)this.operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO");
        if(null == dataCfgBusList)
        {
            dataCfgBusList = new ArrayList<IConfigSynchronizeServices.SyncMapCfgDataBus>();
            this.operatnSyncDataTable.put("FROM_TO_IDS_LIST_BO", dataCfgBusList);
        }
        IConfigSynchronizeServices.SyncMapCfgDataBus dataCfgBusObject = new IConfigSynchronizeServices.SyncMapCfgDataBus(
                                                                  source.getOxid()
                                                                 .getId(),
                                                                  isSourceVPM);

        dataCfgBusObject.addTargetIdentifier(target.getOxid().getId());

        dataCfgBusList.add(dataCfgBusObject);
        
     
    }
  
    
	/**
	 * Registers each connection with its target relations; the source counts as VPM when its from
	 * object's application type is VPLM. A VPLM from object without configuration context is
	 * skipped. If the relation list exists, the whole table, bus entries included, goes to
	 * processUpdateOfConfiguration.
	 */
	private void processRelObjectConfiguration(Context context, Map<INavBusCollabConnection, Set<INavBusCollabConnection>> objectMap3) throws VPLMIntegException
    {
		 VPLMIntegTraceUtil
		 .trace(context,
				 ">> MdCollaborationStructureInformation.processRelObjectConfiguration");
        MDCollabParamObject paramObj = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
                "vplm");
        for (Map.Entry<INavBusCollabConnection, Set<INavBusCollabConnection>> entry : objectMap3.entrySet()) {

                INavBusCollabConnection keyCon = entry.getKey();

                Set<INavBusCollabConnection> targetValues = entry.getValue();

                

                VPLMBusObject busO;
				try {
					busO = new VPLMBusObject(context,
					        keyCon.getFrom());
				} catch (CommonWebException e) {
					throw new VPLMIntegException(e);
				} 

                String applicationType = MDCollabSynchronizerObject.getApplicationTypeForObject(paramObj, busO);

                if(applicationType.equals("VPLM")) {
                    if(!MDCollabSynchronizerObject.hasConfigurationContext(busO)) {
                    	continue;
                    }
                    
                }
                registerRelObjDetailsForConfigOperation(context, keyCon, targetValues,
                        applicationType.equals("VPLM"));
        }
        List<IConfigSynchronizeServices.SyncMapCfgDataRel> dataCfgRelList = (List<IConfigSynchronizeServices.SyncMapCfgDataRel>)this.operatnSyncDataTable.get("FROM_TO_IDS_LIST_REL");
        if(null != dataCfgRelList)
        {
           MDCollabConfigurationUtilities.processUpdateOfConfiguration(context, (Hashtable<Object,Object>) operatnSyncDataTable, MdNavBusCollabFactory.getReporter(context));
        }
		 VPLMIntegTraceUtil
		 .trace(context,
				 "<< MdCollaborationStructureInformation.processRelObjectConfiguration");

    }
    
  /**
   * Registers every source → target pair of the map, with the source counting as VPM when its
   * application type is VPLM. If the bus list exists, the whole table then goes to
   * processUpdateOfConfiguration. No configuration-context check is made here, unlike the relation
   * variant.
   */
  private void processBusObjectConfiguration(Context context, Map<INavBusCollabObject, INavBusCollabObject> objectMap)
            throws VPLMIntegException, CommonWebException, MatrixException
    {
	 

        MDCollabParamObject paramObj = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
                "vplm");
        for (INavBusCollabObject source : objectMap.keySet()) {

                INavBusCollabObject target = (INavBusCollabObject)null;

                
                

                VPLMBusObject busO = null;
				try {
					busO = new VPLMBusObject(context, source);
				} catch (CommonWebException e) {
					throw new VPLMIntegException(e);
				}

                String applicationType = MDCollabSynchronizerObject.getApplicationTypeForObject(paramObj, busO);

                

                registerBusObjDetailsForConfigOperation(source, objectMap.get(source),
                        applicationType.equals("VPLM"));
        }
        List<IConfigSynchronizeServices.SyncMapCfgDataBus> dataCfgBusList = (List<IConfigSynchronizeServices.SyncMapCfgDataBus>)this.operatnSyncDataTable.get("FROM_TO_IDS_LIST_BO");
        if(null != dataCfgBusList)
        {

         // The cast holds because operatnSyncDataTable is created as a Hashtable.
         MDCollabConfigurationUtilities.processUpdateOfConfiguration(context, (Hashtable<Object,Object>) operatnSyncDataTable, MdNavBusCollabFactory.getReporter(context));
        }

    }
  

  /**
   * Acts only when the operations contain TRANSFER_CONTROL, whose list carries the object set at
   * index 0 and, optionally, the connection set at index 1. The closing trace call runs either
   * way.
   */
  private void processTransferControlOperation(Context context,Map<String, List<Object>> operations) throws Exception
  {
	  if(operations.keySet().contains("TRANSFER_CONTROL")) {

      Set<INavBusConnection> givenConnections = null;
      Set<INavBusObject> givenObjects = null;

      
      List<Object> transferControlOperation = operations.get("TRANSFER_CONTROL");
		// A list with more than two elements is read only at its first two positions.
		if( transferControlOperation.size() > 1) {
			givenObjects = (Set<INavBusObject>) transferControlOperation.get(0);
			givenConnections = (Set<INavBusConnection>) transferControlOperation.get(1);
		}else if( transferControlOperation.size() == 1) {
			givenObjects = (Set<INavBusObject>) transferControlOperation.get(0);
		}
      
      Set<INavBusObject> objectSet = new HashSet<INavBusObject>();
      Set<INavBusConnection> connectionSet = new HashSet<INavBusConnection>();
          
      
     int totalSyncCount = 0; 
     MDCollabParamObject obj = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters","vplm");

     boolean isSourceEnterprise;
       // When the enterprise side is the sync source, control moves on the counterparts. Each
       // object is replaced by its target nodes. Each connection is replaced by its target
       // relations, or, when it has none and its to object is hidden from the other side, kept as
       // itself. Otherwise the given sets pass through unchanged.
       if( MDCollabSessionUtils.isSyncSourceEnterprise(context) ) {
              
         for (INavBusObject bsNode : givenObjects) {
                          
             INavBusCollabObject cldnvSubPart = MdNavBusCollabFactory.createNavBusCollabObject(context, bsNode);
           List<INavBusCollabObject> targetNodes = cldnvSubPart.getTargetNodes();
           if(null!=targetNodes) {
         	  objectSet.addAll(targetNodes);
            }
         }
         if(null!= givenConnections) {
	         for (INavBusConnection bsEdge : givenConnections) {
	        		 INavBusCollabConnection cldnvEdge = MdNavBusCollabFactory.createNavBusCollabConnection(context, bsEdge);
	                 Set<INavBusCollabConnection> cloudTargetRels = cldnvEdge.getTargetRels();
	                 INavBusCollabObject to = MdNavBusCollabFactory.createNavBusCollabObject(context, cldnvEdge.getTo());
	
	                 if (null != cloudTargetRels) {
	                     connectionSet.addAll(cloudTargetRels);
	                 } 
	                 else if(!to.isVisibleToOtherSide()) {
	                     connectionSet.add(cldnvEdge);
	                 }
	             }
         }
         

           isSourceEnterprise = true;
       }
       else {
          
    	    objectSet.addAll(givenObjects);
           
    	    if(null!= givenConnections) {
    	        connectionSet.addAll(givenConnections); } 
           

           isSourceEnterprise = false;
       }
       VPLMIntegControlTransferUtil.modifyDesignControl(context, obj, objectSet, connectionSet, isSourceEnterprise);
       
       // The report messages name "Physical" when the enterprise side is the sync source and
       // "Enterprise App" otherwise.
       String syncSourceName;
       if(MDCollabSessionUtils.isSyncSourceEnterprise(context)) {
    	   syncSourceName = "Physical";
       }
       else  {
    	   syncSourceName = "Enterprise App";
       }
          
       // Reporting uses the given objects and connections, not the counterparts passed to
       // modifyDesignControl. Each reported item adds one to its counter and adds one success
       // message.
       for (INavBusObject navObject : givenObjects) {
    	   // As in processDocuments, the reporter's current root comes from the first tree root
    	   // when the structure cache is ready.
    	   if(MdNavBusCollabFactory.isStructCacheReady(context)) {
				INavBusCollabObject onlineObj = MdNavBusCollabFactory.createNavBusCollabObject(context, navObject);
				INavBusCollabObject firstRoot = onlineObj.getTreeRootSet().stream().findFirst().get();
				VPLMBusObject rootObj = new VPLMBusObject(context, firstRoot);
				MdNavBusCollabFactory.getReporter(context).setCurrentRootID(rootObj.getIdForADK());
			}
	        VPLMBusObject reportedObject = new VPLMBusObject(context, navObject);
	    MdNavBusCollabFactory.getReporter(context).setSyncCounters(
					"Object control transferred",
					reportedObject.getBasicTypeName(), 1);
	    MdNavBusCollabFactory.getReporter(context).addMessageToReport(context, null,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.ObjectControlTransfer",
					new Object[] { reportedObject, syncSourceName });
          
       }

       if(null!= givenConnections) {
	       for (INavBusConnection ncObj : givenConnections) {
	    	   if(MdNavBusCollabFactory.isStructCacheReady(context)) {
	    		   INavBusCollabObject onlineObj = MdNavBusCollabFactory.createNavBusCollabObject(context, ncObj.getFrom());
					INavBusCollabObject firstRoot = onlineObj.getTreeRootSet().stream().findFirst().get();
					VPLMBusObject rootObj = new VPLMBusObject(context, firstRoot);
					MdNavBusCollabFactory.getReporter(context).setCurrentRootID(rootObj.getIdForADK());
	    	   }
	           // Connections of kind VPM rep instance are left out of the counters and messages.
	           if (!MdCollabDictionaryUtilities.isNavBusKindOf(context, ncObj,
	                     IRPCNaming.RELATIONSHIP_VPM_REP_INSTANCE)) {
	 	            VPLMBusConnection reportedConnection = new VPLMBusConnection(context, ncObj);
	               MdNavBusCollabFactory.getReporter(
	            		   context).setSyncCounters(
	            				      "relationship control transferred", ncObj.getOxid().getType(), 1);
	               MdNavBusCollabFactory.getReporter(context).addMessageToReport(context,
	                            null,
	                            "emxVPLMSynchroStringResource",
	                            "emxVPLMSynchro.Success.RelationshipControlTransfer",
	                            new Object[] { reportedConnection.getBacksideObject(), reportedConnection, syncSourceName });
	            }
	       }
       } 
        
	  }
      VPLMIntegTraceUtil.trace(context, "<< MdCollaborationStructureExecutor.executeOperations");
  }
  
}
