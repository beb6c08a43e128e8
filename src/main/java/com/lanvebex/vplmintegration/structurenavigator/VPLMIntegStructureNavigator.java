package com.lanvebex.vplmintegration.structurenavigator;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegObjectSyncAdapterItf;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegRelationshipSyncAdapterItf;
import com.lanvebex.vplmintegration.adapter.object.VPLMIntegObjectSyncAdapterFactory;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncAdapterFactory;
import com.lanvebex.vplmintegration.structurenavigator.itf.VPLMIntegStructureSynchronizerItf;
import com.lanvebex.vplmintegration.util.phantom.VPLMIntegPhantomChainsInfoManager;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Abstract Base class helps/performs navigation of the entire BOMs of the
 * Root - Object, adds this information to the Manager(s) This also performs
 * the synchronization of objects/relationships based on the information in
 * the manager class
 */
public abstract class VPLMIntegStructureNavigator extends VPLMIntegSynchronizerObject
							implements VPLMIntegStructureSynchronizerItf {

	/**
	 * Holds the processed reference ids
	 */
	protected final List<String> proceessedRefs = new ArrayList<>();

	/**
	 * Associates Sync Source VPLM/ENG
	 */
	private String m_syncSource = "";
	/**
	 * flag to the Synchronizer, whether Control Transfer is required
	 */
	protected boolean m_toTransferControl = false;

	/**
	 * The root Object i.e. for which the navigation/navigation information is
	 * to be computed.
	 */
	protected String m_rootObjectId = null;

	/**
	 * This map holds the information of the Revision object id to its list of
	 * Business object id (Including Control Info)
	 */
	private final Map<String,List<BusinessObject>> m_revObjIdMapObjIdTable = new Hashtable<>();

	/**
	 * Holds the information of synchronize depth, this is useful in
	 * limiting navigation
	 */
	protected int m_syncDepth = -1;
	
	/**
	 * Holds the information passed to the invokeSynch call
	 */
	protected Map m_inputArgs = null;

	/**
	 * Flag for the old architecture integration
	 */
	protected boolean m_isOldArchitectureIntegration = false;

	/**
	 * Holds the leaf children of the structure
	 */
	protected final Set<BusinessObject> m_leafChildren = new HashSet<>();

	/**
	 * Handle to the parameter object
	 */
	protected VPLMIntegParamObject m_paramObject = null;

	/**
	 * Handle to the modeler Object
	 */
	protected PLMxIntegUtilityModeler m_utilityModeler = null;
	
	/**
	 * Manager class for ENG Control, encapsulates the synchronized information
	 * of Business Objects i.e. applicable for ENG Control VPM Reference.
	 */
	protected ENGControlBOInfoManager engInfoManager = new ENGControlBOInfoManager();
	
	/**
	 * Manager class for VPLM Control, encapsulates the synchronized information
	 * of Business Objects i.e. applicable for VPLM Control VPM Reference.
	 */
	protected VPMControlBOInfoManager vpmInfoManager = new VPMControlBOInfoManager();

	/**
	 * Constructor for this Object
	 * @param objId String value of the root object id,
	 * @param requestedSysntax String value of the sync source
	 */
	public VPLMIntegStructureNavigator(String objId,String requestedSysntax) {
		initialize(objId, requestedSysntax);
	}

	/**
	 * Method to initialize the data members
	 * @param objId String value of the root object id,
	 * @param requestedSysntax String value of the sync source
	 */
	private void initialize(String objId, String requestedSysntax)
	{
		m_rootObjectId = objId;
		m_syncSource = requestedSysntax;
	}

	/**
	 * Cleans the internal Objects of the class
	 */
	public void clearInfo(){
		// The managers are replaced rather than cleared, because parentChildrenNavRelsMap is final
		// and can only be emptied entry by entry.
		m_revObjIdMapObjIdTable.clear();
		engInfoManager = new ENGControlBOInfoManager();
		vpmInfoManager = new VPMControlBOInfoManager();
		proceessedRefs.clear();
	}

	/**
	 * This method is invoking the traversal (fetching the BOMs hierarchy for the
	 * root object). The traversal information is stored in various manager hash
	 * tables which are associated with different synchronization stages.
	 * @param objContext Context - User Context of the current session
	 * @param session PLMCoreModelerSession - Handle of PLMCoreModeler Session associated with the
	 *			current thread
	 * @param rootObject BusinessObject - The root BusinessObject for which the traversal
	 *			is happening
	 * @param bIsOldArchitecturIntegration Boolean- Flag for the old architecture integration
	 * @param syncDepth integer Value for the depth to synchronized
	 * @param syncReporter SyncReporter - holds the information of synchronized messages for the current
	 *			 Export to Model synch call
	 * @param resultsMap Map
	 * @throws MatrixException Throws an Exception in error scenario
	 */
	protected abstract void navigateStructureAndSynchronize(Context objContext, PLMCoreModelerSession session,
						BusinessObject rootObject, Boolean bIsOldArchitecturIntegration,
						int syncDepth, SyncReporter syncReporter,Map resultsMap) throws MatrixException;

	/**
	 * Adds the Message to the SynchReporter for Phantom object appropriately
	 *
	 * @param objContext Context
	 * @param PhantompartInfoHash Map
	 * @param syncReporter SyncReporter
	 * @param msgMap Map
	 */
	protected static void addPhantomRootPartMsgToReporter(Context objContext,
	      Map PhantompartInfoHash,SyncReporter syncReporter,Map msgMap)
	{
		// Only the last entry decides the message key and the object named in the message. The
		// visibility flags put into msgMap accumulate across all entries.
		BusinessObject rootBONotVPME6WVisible=null;
		String synchMsgKey = "emxVPLMSynchro.Success.RootPartNotVPMVisible";
		Iterator itr =  PhantompartInfoHash.entrySet().iterator();
		while(itr.hasNext())
		{
			Entry entry = (Entry)itr.next();
			rootBONotVPME6WVisible = (BusinessObject)entry.getKey();
			// Values must be Boolean; unboxing a null value throws NullPointerException.
			if((Boolean)entry.getValue())
			{
				synchMsgKey = "emxVPLMSynchro.Success.RootPartNotBOMVisible";
				msgMap.put("ROOT_PART_BOMVISIBLE","FALSE");
			}
			else{
				msgMap.put("ROOT_PART_VPMVISIBLE","FALSE");}
		}

		// An empty map adds no message and does not increment the processed count.
		if(rootBONotVPME6WVisible!=null)
		{
			String messages [] = {rootBONotVPME6WVisible.getTypeName(),rootBONotVPME6WVisible.getName(),rootBONotVPME6WVisible.getRevision()};
			String synchMsg = SyncReporter.getMessage(objContext, "emxVPLMSynchroStringResource"
									,synchMsgKey, messages);
			SyncReporter.addMessageToReport(synchMsg,msgMap);
			syncReporter.incrNumProcessed();
		}
	}

	/**
	 * Top Level Method to synchronizes the model information associated only with the root part i.e.
	 * this method will not consider the navigation related links to other socket objects.
	 * @param objContext - Context
	 * @param session - PLMCoreModelerSession
	 * @param rootObject - BusinessObject
	 * @param syncReporter - SyncReporter holds the information of synchronized messages for the current
	 * Export to Model synch call
	 * @param syncResultHashTable - Map Holds the information of the synchronized ID mappings
	 *
	 * @throws MatrixException Throws an Exception in error scenario
	 */
	protected void synchronzeModelInfoForRootPart(Context objContext, PLMCoreModelerSession session,
			BusinessObject rootObject,
			SyncReporter syncReporter, Map syncResultHashTable) throws MatrixException 
	{
		Map parentChildrenNavRelsInfo = engInfoManager.geParentChildrenNavRelMap();
		Map phantomDataToSync = engInfoManager.getPhantomDataToSync(objContext);

		// The root-only relationship sync runs only when the ENG manager holds no navigation links
		// and no phantom chain data. getPhantomDataToSync must not return null here.
		if((parentChildrenNavRelsInfo==null || parentChildrenNavRelsInfo.isEmpty()) && phantomDataToSync.isEmpty())
		{
			VPLMIntegRelationshipSyncAdapterFactory relSycAdpFactory = new VPLMIntegRelationshipSyncAdapterFactory();
			// making Of relationship sync Itf
			VPLMIntegRelationshipSyncAdapterItf navRelSyncItf= (VPLMIntegRelationshipSyncAdapterItf)relSycAdpFactory.getRelationshipSyncAdapter(objContext,rootObject,
				m_isOldArchitectureIntegration
				);

			Map objInfo = (Map)engInfoManager.getAllObjectInfo().get(rootObject.getObjectId());
			BusinessObject  rootMappedObject = null;
			PLMxReferenceEntity rootMappedRef = null;
			if(null != objInfo)
			{
				rootMappedObject  = (BusinessObject)objInfo.get("MAPPED_BUSINESS_OBJECT");
				rootMappedRef  = (PLMxReferenceEntity)objInfo.get("MAPPED_REFERENCE_OBJECT");
			}
			Map objectInfo = new HashMap();
			navRelSyncItf.synchronize(objContext,session,
				m_utilityModeler,syncReporter,rootObject,
				rootMappedObject,rootMappedRef,objectInfo,syncResultHashTable);
		}
	}

	/**
	 * Synchronizes the passed in VPLMIntegChild object information to
	 * ensure the Information availability.
	 * @param objContext - Context
	 * @param session - PLMCoreModelerSession
	 * @param paramObject - VPLMIntegParamObject
	 * @param parentObject - BusinessObject Info of the Parent
	 * @param bParentIsReadAccessible - boolean Read Access information of parent
	 * @param childObjectId - String
	 * @param objCurrController - BusinessObject
	 * @param rel - Relationship
	 * @param syncReporter - SyncReporter
	 * @param resultsMap Map
	 * @return Map
	 * @throws MatrixException Throws an Exception in error scenario
	 */
	protected Map<BusinessObject, Boolean> synchronizeChild(
		Context objContext,
		PLMCoreModelerSession session,
		VPLMIntegParamObject paramObject,
		BusinessObject parentObject,
		boolean bParentIsReadAccessible,
		String childObjectId,
		BusinessObject objCurrController,
		Relationship rel,
		SyncReporter syncReporter, Map resultsMap)
		 throws MatrixException
			{
		// Return Variable
		Map<BusinessObject, Boolean> ret = null;

		BusinessObject objChildBO = new BusinessObject(childObjectId);
		objChildBO.open(objContext);

		// The child and the parent's read-access flag are passed in the child and VPM-relationship
		// positions. A local result skips all synchronization and phantom bookkeeping, and null is
		// returned.
		boolean isLocalObject = isLocalObject(objContext,paramObject,objChildBO,rel,bParentIsReadAccessible);

		if(!isLocalObject){

			// Phantom status is taken from what the managers already hold before this child is
			// synchronized.
			boolean bParentIsPhantom = isPhantomObject(parentObject.getObjectId());
			boolean bChildIsPhantom = isPhantomObject(childObjectId);

			if(!bChildIsPhantom)
			{
				Hashtable boInfoHashtable = new Hashtable();
				Map syncResults  = new HashMap();

				boolean bIsSynchronized = isSynchronized(childObjectId,boInfoHashtable);

				if(!bIsSynchronized)
				{
					//Before going to sync the object, synchronize its previous revisions
					//which are not synchronized yet.
					synchronizePreviousRevisions(objContext,session, paramObject, objChildBO, syncReporter, resultsMap);

					//Synchronize the Object, to aquire the Synchronized Sys Repr ID.
					ret = syncObject(objContext,session,paramObject,objChildBO,
								objCurrController,parentObject,bParentIsReadAccessible,rel,syncReporter,syncResults,resultsMap);
				}

				// PHANTOM_OBJECT is present only when syncObject ran and found a phantom. An
				// already synchronized child leaves syncResults empty, and its earlier status
				// stands.
				Boolean isPhantomObj = (Boolean)syncResults.get("PHANTOM_OBJECT");
				if(null != isPhantomObj)
					bChildIsPhantom = isPhantomObj;

				// A navigation link is recorded only when both ends are non-phantom. Any link that
				// touches a phantom goes to the phantom chain information instead.
				if(!bParentIsPhantom && !bChildIsPhantom) {
					addParentChildInfoToInfoManager(parentObject,objChildBO,rel,bParentIsReadAccessible);
				}
			}

			if(bChildIsPhantom
				|| bParentIsPhantom) {
				updatePhantomInformation(parentObject,
							bParentIsPhantom,
							objChildBO,
							bChildIsPhantom,
							rel,bParentIsReadAccessible);
			}
		}
		// The result is null for a local child, a phantom child or an already synchronized child.
		// It is an empty map when no adapter was found.
		return ret;
	}

	/**
	 * Synchronizes the Connected object (Creates/Reuses the object in the
	 * reciporical application)
	 *
	 * @param rootContext Context
	 * @param session PLMCoreModelerSession
	 * @param paramObject VPLMIntegParamObject
	 * @param objChildBO BusinessObject
	 * @param objCurrController BusinessObject
	 * @param parentObject BusinessObject
	 * @param bParentIsReadAccessible Boolean
	 * @param rel Relationship
	 * @param syncReporter SyncReporter
	 * @param syncResults Map
	 * @param  resultsMap Map
	 * @throws MatrixException if the object is not synchronizable
	 * @return Map
	 */
	@SuppressWarnings("rawtypes")
	protected Map<BusinessObject, Boolean> syncObject(
		Context rootContext,
		PLMCoreModelerSession session,
		VPLMIntegParamObject paramObject,
		BusinessObject objChildBO,
		BusinessObject objCurrController,
		BusinessObject parentObject,
		Boolean bParentIsReadAccessible,
		Relationship rel,
		SyncReporter syncReporter,
		Map syncResults,Map resultsMap
	) throws MatrixException
	{
		HashMap ret = new HashMap();
		VPLMIntegObjectSyncAdapterFactory objSycAdpFactory = new VPLMIntegObjectSyncAdapterFactory();
		// Initialize an synch adapter
		VPLMIntegObjectSyncAdapterItf objSyncItf = (VPLMIntegObjectSyncAdapterItf)objSycAdpFactory.
			getObjectSyncAdapter(rootContext,paramObject,objChildBO,objCurrController);

		// Synch the part only if the ItFs are initialized
		if( null != objSyncItf){
			// synch the BO
			String[] errors = new String[1];
			// errors is a one-element output array that carries the message used for the
			// exception.
			if(!objSyncItf.isObjectSynchronizable(rootContext,m_toTransferControl, m_syncSource,errors)){
				throw new MatrixException(errors[0]);
			}
			//Get the controlling object and the BO that is
			// synchronized. Control for us only means whether
			// it is synchronized from ENOVIA or not.
			BusinessObject controllingBO=objSyncItf.getControllingBO();
			controllingBO.open(rootContext);
			boolean controlStatus=objSyncItf.getControlStatus();

			boolean bPhantom = objSyncItf.isPhantomObject();

			// The parent is passed as is when its control matches the child's. Otherwise the
			// parent's mapped counterpart is passed, which is null if the parent is not mapped
			// yet.
			BusinessObject reqParent= getParentObjectOfChild(parentObject,controlStatus,bParentIsReadAccessible);
			Map objectInfo = new Hashtable(0);
			//Now we are synching the actual object. by invoking the methods
			Map mappedObjAndRefs = objSyncItf.synchronize(rootContext,session,paramObject,syncReporter,reqParent,
						rel,objectInfo,resultsMap);

			//A non phantom object is added to the mapped object details,
			//else it is added to the phantom object details.
			if(bPhantom){
				// Phantoms are kept only in the phantom id list and never in the mapped maps. The
				// flag in syncResults tells synchronizeChild to treat the child as phantom.
				addPhantomObjInfoToInfoManager(controllingBO.getObjectId(),controlStatus);
				syncResults.put("PHANTOM_OBJECT", bPhantom);
			}else
			{
				addMappedObjInfoToInfoManager(rootContext,session, controllingBO, controlStatus, mappedObjAndRefs,bParentIsReadAccessible,false);
			}
			// The key is the controlling object, which need not be objChildBO.
			ret.put(controllingBO,controlStatus);
		}
		return ret;
	}

	/**
	 * Method returns the Parent object that has to be passed to the call of
	 * synchronize. If the control differs from the parent's, the mapped
	 * object of the parent is returned.
	 * @param  parentObject BusinessObject
	 * @param  objectSynchronizerIsVPMRelReadAccess boolean
	 * @param  bParentIsReadAccessible Boolean
	 * @return BusinessObject
	 */
	private BusinessObject getParentObjectOfChild(BusinessObject parentObject,
		  			boolean objectSynchronizerIsVPMRelReadAccess,
					Boolean bParentIsReadAccessible)
	{
		BusinessObject reqParent =null;
		// Control is compared with the parent's read-access flag. A null Boolean here would fail
		// on unboxing unless parentObject is null.
		if(parentObject == null)
				reqParent = null;
			else if(objectSynchronizerIsVPMRelReadAccess == bParentIsReadAccessible)
				reqParent = parentObject;
			else
				reqParent = getMappedObject(parentObject.getObjectId(), vpmInfoManager.getAllObjectInfo(),
			    		 engInfoManager.getAllObjectInfo());
		return reqParent;
	}

	/**
	 * This method is resposible for synchronizing the previous revisons of the passed in revBO.
	 * @param contextObj Context
	 * @param session PLMCoreModelerSession
	 * @param paramObj VPLMIntegParamObject
	 * @param revBO BusinessObject
	 * @param syncReporter SyncReporter
	 * @param resultsMap Map
	 * @throws MatrixException Throws an Exception in error scenario
	 */
	protected void synchronizePreviousRevisions(Context contextObj,PLMCoreModelerSession session,
											VPLMIntegParamObject paramObj,BusinessObject revBO,
											SyncReporter syncReporter, Map resultsMap)
											throws MatrixException
	{
		// When the static resolved-EBOM flag is set, previous revisions are not synchronized at
		// all.
		if(MatrixUtil._resolvedEBOM)
			return;

		Stack sbSomeRevs = VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(contextObj,revBO);
		while(!sbSomeRevs.isEmpty())
		{
			// Pop order is the reverse of the order in which getAllPreviousMajorRevisionIds pushed
			// the ids.
			String strPrevRevId = (String)sbSomeRevs.pop();
			BusinessObject prevRevBO =  new BusinessObject(strPrevRevId);
			prevRevBO.open(contextObj);

			VPLMIntegObjectSyncAdapterFactory objSycAdpFactory = new VPLMIntegObjectSyncAdapterFactory();
			// Initialize an synch adapter
			VPLMIntegObjectSyncAdapterItf objSyncItf = (VPLMIntegObjectSyncAdapterItf)objSycAdpFactory.
				getObjectSyncAdapter(contextObj,paramObj,prevRevBO,null);
			if(null == objSyncItf)
				continue;

			BusinessObject  objControllingBO = objSyncItf.getControllingBO();
			boolean isVPMVisible = objSyncItf.getControlStatus();

			Map results = null;
			// A null boInfo is allowed; isSynchronized substitutes a throw-away map.
			boolean isObjSynchronized = isSynchronized(objControllingBO.getObjectId(), null);
			PLMxReferenceEntity existingMappedRef =null;
			if(isObjSynchronized)
			{
				existingMappedRef = getMappedRefEntity(objControllingBO.getObjectId());
			}
			results = objSyncItf.synchronizePreviousRevision(contextObj,session,paramObj,syncReporter,null
								, null , m_revObjIdMapObjIdTable,resultsMap,isObjSynchronized,existingMappedRef);
			// isPrevRev is true, so the entry goes to the previous-revision map, which both
			// managers consult in isSynchronized.
			addMappedObjInfoToInfoManager(contextObj,session, objControllingBO,isVPMVisible,results,null,true);
		}
	}

	/**
	 * This method checks for whether the objectId is synchronized or not by
	 * checking in vpm control and eng control, retrieving the mapped objects
	 * into boInfo.
	 *
	 * @param objectId
	 *            String
	 * @param boInfo
	 *            Map
	 * @return boolean
	 */
	protected boolean isSynchronized(String objectId, Map boInfo) {
		// The VPM manager is searched first. Either match copies that entry's info into boInfo.
		boolean ret = true;
		if (boInfo == null) {
			boInfo = new Hashtable();
		}
		if (!vpmInfoManager.isSynchronized(objectId, boInfo)) {
			if (!engInfoManager.isSynchronized(objectId, boInfo)) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Adds the parent child navigation link to the manager of the control
	 * @param vpmBO BusinessObject
	 * @param replicaBO BusinessObject
	 * @param vpmRel Relationship
	 * @param isVPMVisible boolean
	 */
	@Override
	public void addParentChildInfoToInfoManager(BusinessObject vpmBO,
			BusinessObject replicaBO, Relationship vpmRel,
			boolean isVPMVisible) {
		if(isVPMVisible)
			vpmInfoManager.addToParentChildNavRelMap(vpmBO,
						replicaBO,vpmRel);
		else if(!isVPMVisible)
			engInfoManager.addToParentChildNavRelMap(vpmBO,
					replicaBO,vpmRel);
	}

	@Override
	public void addMappedObjInfoToInfoManager(Context context, PLMCoreModelerSession session, BusinessObject vpmObject, boolean isVPMVisible, Map mappedObjAndRefs, Boolean bParentIsReadAccessible, boolean isPrevRev) throws MatrixException  {
		BusinessObject mappedObject = null;
		PLMxReferenceEntity mappedRef = null;

		if(null != mappedObjAndRefs && !mappedObjAndRefs.isEmpty()) {
			mappedObject=(BusinessObject)mappedObjAndRefs.get("MAPPED_BUSINESS_OBJECT");
			// Only the ENG-controlled case reads a mapped reference from the result map.
			if(!isVPMVisible)	// Map contains PLMxReferenceEntity object for only the case when eng is controlling
					mappedRef=(PLMxReferenceEntity)mappedObjAndRefs.get("MAPPED_REFERENCE_OBJECT");
		}

		// Every mapping is registered twice: forward in the controlling manager, and in reverse in
		// the other manager, keyed by the mapped object's id. The reverse entry always goes to the
		// control-specific map, even for a previous revision.
		if(isVPMVisible) {
		    vpmInfoManager.addMappedBOInfo(vpmObject.getObjectId(),vpmObject,
		    		mappedObject,mappedRef,isPrevRev);
		    //get Corresponding ENG object
		    if(null != mappedObject) {
		    	PLMxReferenceEntity engRef = VPMUtil.loadVPLMReference(context, session,vpmObject);
		    	engInfoManager.addVPMCtrlMappedBOInfo(mappedObject.getObjectId(),mappedObject,
	    				vpmObject, engRef);
		    }
		}
		else if(!isVPMVisible) {
			engInfoManager.addMappedBOInfo(vpmObject.getObjectId(),vpmObject,
					mappedObject,mappedRef,isPrevRev);
			 //get Corresponding ENG object
		    if(null != mappedObject) {
		    	vpmInfoManager.addENGCtrlMappedBOInfo(mappedObject.getObjectId(),mappedObject,
		    			vpmObject, null);
		    }
		}
	}

	/**
	 * Description:: This method adds the Phantom Object Id in to the engInfoManager/VPMInfoManager
	 * @param objId String
	 * @param isVPMVisible boolean
	 */
	private void addPhantomObjInfoToInfoManager(String objId,boolean isVPMVisible)
	{
		if(isVPMVisible)
				vpmInfoManager.addPhantomObjectInfo(objId);
		else if(!isVPMVisible)
				engInfoManager.addPhantomObjectInfo(objId);
	}

	/**
	 * This method checks whether the object to be synchronized is a local object
	 * in VPLM or in ENG, depending on the relationship.
	 * @param objContext Context
	 * @param paramObject VPLMIntegParamObject
	 * @param objChildBO BusinessObject
	 * @param rel Relationship
	 * @param bIsVPMRelationship boolean
	 *
	 * @return boolean
	 * @throws MatrixException  Throws an Exception in error scenario
	 */
	protected  boolean isLocalObject(Context objContext,
								   VPLMIntegParamObject paramObject,
								   BusinessObject objChildBO,
								   Relationship rel,
								   boolean bIsVPMRelationship ) throws MatrixException
	{
		boolean ret=false;

		if(bIsVPMRelationship==true)
		{
			ret = isLocalObjectInVPLM(objContext,paramObject,objChildBO,rel);
		}else{
			ret = isLocalObjectInENG(objContext,objChildBO,rel);
		}
		return ret;
	}

	/**
	 * This method checks whether the relationship to be traversed is a VPM visible
	 * relationship.
	 * @param objContext Context
	 * @param rel Relationship
	 *@param bIsVPMRelationship boolean
	 * @return boolean
	 * @throws MatrixException Throws an Exception in error scenario
	 */
	protected  boolean isRelationshipVisible(Context objContext,
									   Relationship rel,
									   boolean bIsVPMRelationship ) throws MatrixException
	{
		boolean ret=false;

		if(bIsVPMRelationship)
		{
			ret = VPMUtil.isVPLMNavigationRelVisibleInBOM(objContext,rel);
		}else{
			ret = MatrixUtil.isMatrixNavigationRelVPMVisible(objContext,rel);
		}
		return ret;
	}

	/**
	 * Checks whether the object is a phantom object in any of the managers
	 * @param objId String
	 * @return boolean
	 */
	protected boolean isPhantomObject(String objId)
	{
		boolean bRet = vpmInfoManager.isPhantomObject(objId);
		if(!bRet) {
			bRet = engInfoManager.isPhantomObject(objId);
		}
		return bRet;
	}

	/**
	 * Adds the objects to be Transferred control to the Result
	 * Map, which key as IDS_TO_TRANSFER_CONTROL, having value list of VPM references.
	 *
	 * @param objContext Context
	 * @param session PLMCoreModelerSession
	 * @param resultsHashTable Map
	 * @throws MatrixException
	 */
	protected  void addObjsToTransferControlToResultHash(Context objContext,PLMCoreModelerSession session,
	                	Map resultsHashTable) throws MatrixException
	{
		List listOfVPMRefsForTC=null;
		List IDS=(List)resultsHashTable.get("IDS_TO_TRANSFER_CONTROL");
		if(null==IDS){
			IDS=new ArrayList();
			resultsHashTable.put("IDS_TO_TRANSFER_CONTROL", IDS);
		}

		// The sync source is matched case-insensitively. Any other value leaves the list
		// unchanged, but the key is still created with an empty list.
		if(m_syncSource.equalsIgnoreCase("ENG")) {
			listOfVPMRefsForTC= engInfoManager.getListOfVPMReferencesForTC(objContext,session);
		}else if(m_syncSource.equalsIgnoreCase("VPLM")) {
			listOfVPMRefsForTC = vpmInfoManager.getListOfVPMReferencesForTC(objContext,session);
		}
		if(null != listOfVPMRefsForTC && !listOfVPMRefsForTC.isEmpty()) {
			IDS.addAll(listOfVPMRefsForTC);
		}
	}

	/**
	 * Deletes the instances below the mapped objects of the given leaf children.
	 * @param objContext Context
	 * @param session PLMCoreModelerSession
	 * @param utilModeler PLMxIntegUtilityModeler
	 * @param paramObject VPLMIntegParamObject
	 * @param syncReporter SyncReporter
	 * @param VPMVisibleLeafParts Set
	 * @param resultsMap Map
	 * @param isSourceENOVIA boolean
	 * @throws MatrixException Throws an Exception in error scenario
	 */
	@Override
	public void synchronizeStructureBelowLeafChildren(Context objContext,PLMCoreModelerSession session,
			PLMxIntegUtilityModeler utilModeler,VPLMIntegParamObject paramObject,SyncReporter syncReporter,
			Set<BusinessObject> VPMVisibleLeafParts,Map resultsMap,boolean isSourceENOVIA)
			throws MatrixException
	{
		// A new helper is created on each call, so its caches start empty.
		NavigationRelationshipSyncHelper helper = new NavigationRelationshipSyncHelper();
		helper.synchronizeStructureBelowLeafChildren(objContext,session,utilModeler,paramObject,
				syncReporter,VPMVisibleLeafParts,resultsMap,isSourceENOVIA);
	}


	/**
	 * Gets the already Mapped connected object. If the object is already Synchronized
	 * it is fetched from the manager
	 * @param objectId String
	 * @param mapForVPMCtrl Map
	 * @param mapForENGCtrl Map
	 * @return BusinessObject
	 */
	static BusinessObject getMappedObject(String objectId,Map<String, Map> mapForVPMCtrl,Map<String, Map> mapForENGCtrl)
	{
		BusinessObject mappedBO = null;
		// The VPM-control map wins. The ENG map is used only when the VPM entry is missing or has
		// no mapped object.
		Map objInfo = mapForVPMCtrl.get(objectId);
		if(null != objInfo)
			mappedBO = (BusinessObject)objInfo.get("MAPPED_BUSINESS_OBJECT");

		if(null == mappedBO)
		{
			objInfo = mapForENGCtrl.get(objectId);
			if(null != objInfo)
				mappedBO = (BusinessObject)objInfo.get("MAPPED_BUSINESS_OBJECT");
		}

		return mappedBO;
	}

	/**
	 * Returns the mapped reference entity for the object from the ENG control manager.
	 * @param objectId
	 * @return PLMxReferenceEntity
	 */
	private PLMxReferenceEntity getMappedRefEntity(String objectId)
	{
		PLMxReferenceEntity entity = null;
		entity = engInfoManager.getMappedRefEntity(objectId);
		return entity;
	}

	/**
	 * Checks whether the given VPM object, is a parent or not.
	 * @param vpmObjId String
	 * @param isVPMCtrl boolean
	 * @return boolean
	 */
	protected boolean isAParent(String vpmObjId,boolean isVPMCtrl)
	{
		boolean bIsParent = false;
		if(isVPMCtrl) {
			bIsParent = vpmInfoManager.isAParent(vpmObjId);
		}else{
			bIsParent = engInfoManager.isAParent(vpmObjId);
		}
		return bIsParent;
	}

	@Override
	public void updatePhantomInformation(BusinessObject objParentBO, boolean bParentIsPhantom,
			BusinessObject objChildBO, boolean bChildIsPhantom, Relationship rel,boolean isVPMProtected) {
		if(isVPMProtected)
			vpmInfoManager.updatePhantomInformation(objParentBO,bParentIsPhantom,
						objChildBO,bChildIsPhantom,rel);
		else
			engInfoManager.updatePhantomInformation(objParentBO,bParentIsPhantom,
					objChildBO,bChildIsPhantom,rel);

	}

	/**
	 * This method synchronizes VPM visible navigation relations for
	 * both the normal navigation links and also phantom chain.
	 *
	 * @param context Context
	 * @param session PLMCoreModelerSession
	 * @param object VPLMIntegParamObject
	 * @param syncReporter SyncReporter
	 * @param m_utilityModeler PLMxIntegUtilityModeler
	 * @param resultsMap Map
	 * @param resolvedEBOM boolean
	 * @throws MatrixException Throws an Exception in error scenario
	 */
	@Override
	public void synchronizeNavigationRelations(Context context,PLMCoreModelerSession session,
			VPLMIntegParamObject object,
			SyncReporter syncReporter,
			PLMxIntegUtilityModeler m_utilityModeler, Map resultsMap,boolean resolvedEBOM)
			throws MatrixException
	{
		// A new helper is created on each call, so no cached expansions carry over from a previous
		// synchronization.
		NavigationRelationshipSyncHelper helper = new NavigationRelationshipSyncHelper();
		helper.synchronizeNavigationRelations(context,session,object,syncReporter,
				m_utilityModeler,resultsMap,resolvedEBOM);
	}

	@SuppressWarnings("rawtypes")
	abstract class BOInfoManager {


		/**
		 * Holds the BO oriented Information of the Parent to Children Navigation links
		 */
		protected final Map<String,Map<String,List<Relationship>>> parentChildrenNavRelsMap;

		/**
		 * Holds the BO oriented Information of the Template Synchronized.
		 */
		protected Map<String,Map> boIdBOMappedObjsMap;

		/**
		 * Holds the BO oriented Information of the synchronized previous revisions.
		 */
		protected Map<String,Map> prevRevBOIdBOMappedObjsMap;

		/**
		 * Holds the List of Ids for the Phantom Objects processed by Navigator
		 */
		protected List<String> phantomObjectIdList;

		/**
		 * Holds the VPLM Information of object in case of Phantom. i.e info of Non-Phantom Virtual Child of the
		 * Phantom Object
		 */
		protected  VPLMIntegPhantomChainsInfoManager phantomChainsInfo;

		protected BOInfoManager()
		{
			this.parentChildrenNavRelsMap  = new HashMap<>();
			this.boIdBOMappedObjsMap = new HashMap<>();
			this.prevRevBOIdBOMappedObjsMap = new HashMap<>();
			this.phantomObjectIdList = new ArrayList<>();
			this.phantomChainsInfo  = new VPLMIntegPhantomChainsInfoManager();
		}
		/**
		 * This method checks for whether the objectId is synchronized or not
		 *
		 * @param objectId
		 *            String
		 *            @param boInfo Map value
		 * @return boolean
		 */
		protected abstract boolean isSynchronized(String objectId, Map boInfo);

		protected boolean isSynchronized(String objectId, Map<String,Map> boBOMapHash,
				Map retHash)
		{
			boolean bRet=false;
			Map objInfo = boBOMapHash.get(objectId);
			// An entry with an empty info map counts as not synchronized.
			if(null != objInfo && !objInfo.isEmpty())
			{
				bRet = true;
				retHash.putAll(objInfo);
			}
			return bRet;
		}

		/**
		 * This method returns the VPM references corresponding to the objects
		 * that are synchronized.
		 *
		 * @param objContext Context
		 * @param session PLMCoreModelerSession
		 * @return List
		 * @throws MatrixException
		 */
		protected abstract List<PLMxReferenceEntity> getListOfVPMReferencesForTC(Context objContext,
					PLMCoreModelerSession session)  throws MatrixException;

		/**
		 * This method returns whether the object is a phanton one or not
		 *
		 * @param objId String
		 * @return boolean
		 */
		protected boolean isPhantomObject(String objId) {
			return phantomObjectIdList.contains(objId);
		}

		protected abstract Map<String, Map> getAllObjectInfo();

		protected abstract Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> getPhantomDataToSync(Context objContext) 
				throws MatrixException;

		protected Map<String, Map<String, List<Relationship>>> geParentChildrenNavRelMap() {
			return parentChildrenNavRelsMap;
		}
		protected abstract boolean toExpandMappedBOsPhantomChildren();

		/**
		 * This method adds the object as a phantom object to the corresponding
		 * List, based on the control.
		 *
		 * @param  parentId String
		 */
		protected void addPhantomObjectInfo(String parentId) {
			phantomObjectIdList.add(parentId);
		}

	    /**
		 * Retrieves the mapped reference entity for the sync object
		 *
		 * @param objId
		 *            String
		 * @return PLMxReferenceEntity
		 */
		protected PLMxReferenceEntity getMappedRefEntity(String objId)
		{
			PLMxReferenceEntity refEntity = null;
			Map boInfo = boIdBOMappedObjsMap.get(objId);
			if(null != boInfo) {
				refEntity=(PLMxReferenceEntity)boInfo.get("MAPPED_REFERENCE_OBJECT");
			}
			return refEntity;
		}

		/**
		 * Adds the navigation link between the parent and the child.
		 *  @param parentBO BusinessObject
		 *  @param childObject BusinessObject
		 *  @param navRel Relationship
		 */
		protected void addToParentChildNavRelMap(BusinessObject parentBO,BusinessObject childObject,
				Relationship navRel){
			// A null parent is ignored. A null relationship still registers the child with an
			// empty list, which is enough for isAParent to report the parent.
			if(null != parentBO)
			{
				String parentId = parentBO.getObjectId();
				Map<String,List<Relationship>> parentRelMapInfo = parentChildrenNavRelsMap.get(parentId);
				if(null ==  parentRelMapInfo )
				{
					parentRelMapInfo = new HashMap<>();
					parentChildrenNavRelsMap.put(parentId, parentRelMapInfo);
				}
				String childId = childObject.getObjectId();
				List<Relationship> relList = parentRelMapInfo.get(childId);
				if(null == relList )
				{
					relList = new ArrayList<>();
					parentRelMapInfo.put(childId, relList);
				}
				if(null != navRel)
					relList.add(navRel);
			}
		}

		/**
		 * This method will add information on the ENOVIA object and its mapped
		 * VPM object and reference.
		 *
		 * @param boId String
		 * @param enoviaObject BusinessObject
		 * @param vpmObject BusinessObject
		 * @param vpmRef PLMxReferenceEntity
		 * @param isPrevRev Boolean
		 */
		protected void addMappedBOInfo(String boId,BusinessObject enoviaObject,
				BusinessObject vpmObject,PLMxReferenceEntity vpmRef,
				boolean isPrevRev) {
			if(isPrevRev) {
				addMappedBOInfo(boId,enoviaObject,vpmObject,vpmRef,prevRevBOIdBOMappedObjsMap);
			}else {
				addMappedBOInfo(boId,enoviaObject,vpmObject,vpmRef,boIdBOMappedObjsMap);
			}
		}

		/**
		 * This method will add information on the ENOVIA object and its mapped
		 * VPM object and reference into the given map.
		 *
		 * @param boId String
		 * @param enoviaObject BusinessObject
		 * @param vpmObject BusinessObject
		 * @param vpmRef PLMxReferenceEntity
		 * @param boIdBOInfoMap Map
		 */
		@SuppressWarnings("unchecked")
		private void addMappedBOInfo(String boId,BusinessObject enoviaObject,
				BusinessObject vpmObject,PLMxReferenceEntity vpmRef,
				Map<String,Map> boIdBOInfoMap) {
			 Map boMap = boIdBOInfoMap.get(boId);
			 if(null == boMap)
			 {
				 boMap = new HashMap();
				 boIdBOInfoMap.put(boId, boMap);
			 }
			 // An existing entry is updated in place. Null mapped values never erase ones stored
			 // earlier.
			 boMap.put("BUSINESS_OBJECT",enoviaObject);
			 if(null != vpmObject)
					boMap.put("MAPPED_BUSINESS_OBJECT",vpmObject);
			 if(null != vpmRef)
				 boMap.put("MAPPED_REFERENCE_OBJECT", vpmRef);
		}

		/**
		 * This method provides update on the Phantom information of the VPM
		 * object (Parent/Child)
		 *
		 * @param parentBO BusinessObject
		 * @param objParentIphantom Boolean
		 * @param childBO BusinessObject
		 * @param bChildIsPhantom Boolean
		 * @param rel Relationship  void
		 */
		protected void updatePhantomInformation(BusinessObject parentBO,
				boolean objParentIphantom, BusinessObject childBO,
				boolean bChildIsPhantom, Relationship rel) {
			phantomChainsInfo.updatePhantomInformation(parentBO,
					objParentIphantom,childBO,bChildIsPhantom,rel);
		}

		/**
		 * This method returns if the given object Id belongs to
		 * parent or not.
		 * @param boId String
		 * @return boolean
		 */
		protected  boolean isAParent(String boId)
		{
			// A parent of a direct non-phantom child, or the head of a phantom chain, counts as a
			// parent.
			boolean bIsParent = false;
			bIsParent = isParentOfANonPhantomChild(boId);
			if(!bIsParent) {
				bIsParent  = phantomChainsInfo.isParentOfAPhantomChain(boId);
			}
			return bIsParent;
		}

		/**
		 * This method returns whether the passed in ID is a part of the 
		 * parent children relationship
		 * @param boId String
		 * @return boolean
		 */
		private boolean isParentOfANonPhantomChild(String boId)
		{
			Map childInfo = parentChildrenNavRelsMap.get(boId);
			if(null != childInfo && !childInfo.isEmpty())
				return true;
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	class ENGControlBOInfoManager extends BOInfoManager {

		private final Map<String,Map> vpmCntrlBOIdBOMappedObjsMap = new HashMap<>();

		ENGControlBOInfoManager()
		{
			super();
		}
		 /**
		     * This method will add information for the VPM object and its
		     * mapped ENOVIA object (and the Reference). This is useful
		     * when VPM application is controlling the object
		     * @param boId String
		     * @param vpmCtrlBO BusinessObject
		     * @param enoviaObject BusinessObject
		     * @param enoviaRef PLMxReferenceEntity
		     * void
		     */
		void addVPMCtrlMappedBOInfo(String boId,BusinessObject vpmCtrlBO,
		    		BusinessObject enoviaObject,
		    		PLMxReferenceEntity enoviaRef) {
		    	Map boMap = vpmCntrlBOIdBOMappedObjsMap.get(boId);
		    	 if(null == boMap)
				 {
					 boMap = new HashMap();
					 vpmCntrlBOIdBOMappedObjsMap.put(boId, boMap);
				 }
				 boMap.put("BUSINESS_OBJECT",vpmCtrlBO);
				 if(null != enoviaObject)
						boMap.put("MAPPED_BUSINESS_OBJECT",enoviaObject);
				 if(null != enoviaRef)
					 boMap.put("MAPPED_REFERENCE_OBJECT", enoviaRef);
		    }

		/**
		 * {@inheritDoc} 
		 * 
		 * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#getAllObjectInfo()
		 */
		@Override
		protected Map<String, Map> getAllObjectInfo() {
			// Later putAll calls overwrite earlier ones, so for the same id a previous-revision
			// entry replaces the control-map entry, which in turn replaces the main entry.
			Map retHash = new HashMap();
			if(boIdBOMappedObjsMap.size() >0 ) {
				retHash.putAll(boIdBOMappedObjsMap);
			}
			if(vpmCntrlBOIdBOMappedObjsMap.size() >0 ) {
				retHash.putAll(vpmCntrlBOIdBOMappedObjsMap);
			}
			if(prevRevBOIdBOMappedObjsMap.size()>0) {
				retHash.putAll(prevRevBOIdBOMappedObjsMap);
			}
			return retHash;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#isSynchronized(java.lang.String, java.util.Map)
		 */
		@Override
		protected boolean isSynchronized(String objectId, Map boInfo) {
			boolean bRet = super.isSynchronized(objectId,boIdBOMappedObjsMap,boInfo);
			if(!bRet) {
				bRet = super.isSynchronized(objectId,prevRevBOIdBOMappedObjsMap,boInfo);
			}
			if(!bRet)
			{
				bRet = super.isSynchronized(objectId,vpmCntrlBOIdBOMappedObjsMap,boInfo);
			}
			return bRet;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#getListOfVPMReferencesForTC(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession)
		 */
		@Override
		protected List<PLMxReferenceEntity> getListOfVPMReferencesForTC(Context objContext,
			PLMCoreModelerSession session) throws MatrixException {
			List listOfRefs = new ArrayList(boIdBOMappedObjsMap.size());
			Iterator itr =  boIdBOMappedObjsMap.values().iterator();
			while(itr.hasNext())
			{
				Map bomInfo = (Map)itr.next();
				listOfRefs.add((PLMxReferenceEntity)bomInfo.get("MAPPED_REFERENCE_OBJECT"));
			}
			return listOfRefs;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#getPhantomDataToSync(matrix.db.Context)
		 */
		@Override
		protected Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> getPhantomDataToSync(Context objContext) 
				throws MatrixException {
			return phantomChainsInfo.getPhantomDataToSync(objContext, false);
		}

		@Override
		protected boolean toExpandMappedBOsPhantomChildren() {
			// ENG-controlled parents expand phantom children when their mapped structure is read;
			// VPM-controlled parents do not.
			return true;
		}
	}

	@SuppressWarnings("rawtypes")
	class VPMControlBOInfoManager extends BOInfoManager {

		protected  Map<String,Map> engCntrlBOIdBOMappedObjsMap = new HashMap<>();

		VPMControlBOInfoManager()
		{
			super();
		}
		 /**
	     * This method will add information for the ENG controlled object and its
	     * mapped object (and the Reference).
	     * @param boId String
	     * @param vpmCtrlBO BusinessObject
	     * @param enoviaObject BusinessObject
	     * @param enoviaRef PLMxReferenceEntity
	     * void
	     */
	    protected void addENGCtrlMappedBOInfo(String boId,BusinessObject vpmCtrlBO,
	    		BusinessObject enoviaObject,
	    		PLMxReferenceEntity enoviaRef) {

	    	Map boMap = engCntrlBOIdBOMappedObjsMap.get(boId);
	    	 if(null == boMap)
			 {
				 boMap = new HashMap();
				 engCntrlBOIdBOMappedObjsMap.put(boId, boMap);
			 }
			 boMap.put("BUSINESS_OBJECT",vpmCtrlBO);
			 if(null != enoviaObject)
					boMap.put("MAPPED_BUSINESS_OBJECT",enoviaObject);
			 if(null != enoviaRef)
				 boMap.put("MAPPED_REFERENCE_OBJECT", enoviaRef);
	    }

	    /**
	     * {@inheritDoc} 
	     * 
	     * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#getAllObjectInfo()
	     */
	    @Override
		protected Map<String, Map> getAllObjectInfo() {
			// The same overwrite order applies as in the ENG manager: the previous-revision entry
			// wins over the ENG-control entry, which wins over the main entry.
			Map retHash = new HashMap();
			if(boIdBOMappedObjsMap.size() >0 ) {
				retHash.putAll(boIdBOMappedObjsMap);
			}
			if(engCntrlBOIdBOMappedObjsMap.size() >0 ) {
				retHash.putAll(engCntrlBOIdBOMappedObjsMap);
			}
			if(prevRevBOIdBOMappedObjsMap.size()>0) {
				retHash.putAll(prevRevBOIdBOMappedObjsMap);
			}
			return retHash;
		}

	    /**
	     * {@inheritDoc}
	     * 
	     * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#isSynchronized(java.lang.String, java.util.Map)
	     */
	    @Override
		protected boolean isSynchronized(String objectId, Map boInfo) {
			boolean bRet = super.isSynchronized(objectId,boIdBOMappedObjsMap,boInfo);
			if(!bRet) {
				bRet = super.isSynchronized(objectId,prevRevBOIdBOMappedObjsMap,boInfo);
			}
			if(!bRet) {
				bRet = super.isSynchronized(objectId,engCntrlBOIdBOMappedObjsMap,boInfo);
			}
			return bRet;
		}

	    /**
	     * {@inheritDoc}
	     * 
	     * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#getListOfVPMReferencesForTC(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession)
	     */
	    @Override
		protected List<PLMxReferenceEntity> getListOfVPMReferencesForTC(Context objContext,
			PLMCoreModelerSession session) throws MatrixException {
			// The transfer list is every mapped VPM object's reference, followed by the reference
			// of every phantom object.
			List listOfRefs = new ArrayList(boIdBOMappedObjsMap.size()+phantomObjectIdList.size());
			//Also add the phantom objects for the TC task
			Iterator itr =  boIdBOMappedObjsMap.values().iterator();
			while(itr.hasNext())
			{
				Map bomInfo = (Map)itr.next();
				listOfRefs.add(VPMUtil.loadVPLMReference(objContext,
						session,(BusinessObject)bomInfo.get("BUSINESS_OBJECT")));
			}
			itr =  phantomObjectIdList.iterator();
			while(itr.hasNext())
			{
				// The phantom id is wrapped without being opened before its reference is loaded.
				BusinessObject vplmObjectBO = new BusinessObject((String)itr.next());
				listOfRefs.add(VPMUtil.loadVPLMReference(objContext,
						session, vplmObjectBO));
			}
			return listOfRefs;

		}

	    /**
	     * {@inheritDoc}
	     * 
	     * @see com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigator.BOInfoManager#getPhantomDataToSync(matrix.db.Context)
	     */
	    @Override
		protected Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> getPhantomDataToSync(Context objContext) 
				throws MatrixException {
			return phantomChainsInfo.getPhantomDataToSync(objContext, true);
		}
	    
	    @Override
		protected boolean toExpandMappedBOsPhantomChildren() {
			return false;
		}
	}

	private class NavigationRelationshipSyncHelper {

		/**
		 * Handle on the sync object
		 */
		VPLMIntegRelationshipSyncAdapterItf m_navRelSyncItf = null;
		
		/**
		 * Holds the information of the mapped Map
		 */
		final Map<String, Map<String, List<String>>> m_mappedParentIdMappedChildIdNavRelsMap;
		
		/**
		 * Holds information of the max instance name of mapped child
		 */
		final Map<String, Map<String, Integer>> m_mappedParentIdMappedChildIdMaxInstNumberMap ;
		
		NavigationRelationshipSyncHelper()
		{
			m_mappedParentIdMappedChildIdNavRelsMap = new HashMap<>();
			m_mappedParentIdMappedChildIdMaxInstNumberMap = new HashMap<>();
		}
		
		/**
		 * This method synchronizes VPM visible navigation relations for 
		 * both the normal navigation links and also phantom chain.
		 * 
		 * @param objectContext Context
		 * @param session PLMCoreModelerSession
		 * @param paramObject VPLMIntegParamObject
		 * @param syncReporter SyncReporter
		 * @param utilModeler PLMxIntegUtilityModeler
		 * @param resultsMap Map
		 * @param resolvedEBOM boolean
		 * @throws MatrixException Throws an Exception in error scenario
		 */
		void synchronizeNavigationRelations(Context objectContext,PLMCoreModelerSession session,
				VPLMIntegParamObject paramObject,
				SyncReporter syncReporter,
				PLMxIntegUtilityModeler utilModeler, Map resultsMap,boolean resolvedEBOM)
				throws MatrixException
		{
			// The VPM-controlled data is synchronized before the ENG-controlled data. Each call
			// evaluates getPhantomDataToSync once and shares that map across the normal and
			// phantom passes.
			synchronizeNavigationRelations(objectContext,session,paramObject,syncReporter,utilModeler
					,vpmInfoManager.geParentChildrenNavRelMap(),
					vpmInfoManager.getAllObjectInfo(),
					vpmInfoManager.getPhantomDataToSync(objectContext),
					vpmInfoManager.toExpandMappedBOsPhantomChildren(),true,resultsMap,resolvedEBOM);
			synchronizeNavigationRelations(objectContext,session,paramObject,syncReporter,utilModeler
					,engInfoManager.geParentChildrenNavRelMap(),
					engInfoManager.getAllObjectInfo(),
					engInfoManager.getPhantomDataToSync(objectContext),
					engInfoManager.toExpandMappedBOsPhantomChildren(),false,resultsMap,resolvedEBOM);
		}
		
		private void synchronizeNavigationRelations(Context objectContext,PLMCoreModelerSession session,
				VPLMIntegParamObject paramObject,
				SyncReporter syncReporter,
				PLMxIntegUtilityModeler utilModeler,
				Map<String,Map<String,List<Relationship>>> parentChildrenNavRelsInfo,
				Map<String,Map> allBOInfo,
				Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> phantomDataToSync,
				boolean bExpandPhantomChildren,
				boolean isVPMRelReadAccess,Map resultsMap,boolean resolvedEBOM) throws MatrixException {

			if(null!=parentChildrenNavRelsInfo && !parentChildrenNavRelsInfo.isEmpty())
				synchronizeAllNavigationRelationships(objectContext,session,paramObject,syncReporter,
						utilModeler,parentChildrenNavRelsInfo,allBOInfo,
						phantomDataToSync,bExpandPhantomChildren,isVPMRelReadAccess,resultsMap,resolvedEBOM);

			if(null != phantomDataToSync && !phantomDataToSync.isEmpty())
				//Maintaining the list of children and the navigation relationship link to them
				synchronizePhantomChainNavigationRelations(objectContext,session,paramObject,syncReporter,
					utilModeler, allBOInfo, phantomDataToSync, bExpandPhantomChildren, isVPMRelReadAccess, resultsMap,resolvedEBOM);
			//Delete all the links which are not modeled	
			deleteMappedChildInstances(objectContext,session,utilModeler,syncReporter,resultsMap);

		}
		
		private void synchronizeAllNavigationRelationships(Context objectContext,PLMCoreModelerSession session,
				VPLMIntegParamObject paramObject,
				SyncReporter syncReporter,
				PLMxIntegUtilityModeler utilModeler,
				Map<String,Map<String,List<Relationship>>> parentChildrenNavRelsInfo,
				Map<String,Map> allBOInfo,
				Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> phantomDataToSync,
				boolean bExpandPhantomChildren, 
				boolean isVPMRelReadAccess,Map resultsMap,boolean resolvedEBOM) throws MatrixException
		{
			String strParentId;
			Map<String,List<Relationship>> childrenInfo;
			BusinessObject parentBO,childBO,mappedChild;
			PLMxReferenceEntity parentRef,childRef;
			Map parentInfo;
			Map<BusinessObject,String> mapChildrenRefs;
			String childId;
			List<Relationship> listNavRels;
			List pobNavRels;
			Map<String, List<Entry<Integer, List<Relationship>>>> parentPhantomNavMap;
			Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> pobAllPhantomNavMap;
			
			
			for(Entry<String,Map<String,List<Relationship>>>  entry : parentChildrenNavRelsInfo.entrySet())
			{
				strParentId = entry.getKey();
				parentBO = new BusinessObject(strParentId);
				parentBO.open(objectContext);
	
				if(null == phantomDataToSync) {
					parentPhantomNavMap = null;
				}else {
					parentPhantomNavMap = phantomDataToSync.get(strParentId);
				}
				pobAllPhantomNavMap = null;
				Map<String, List<String>> childrenMapping = null;
	
				BusinessObject mappedParentBO=null;
				parentRef = null;
				// An unmapped parent keeps this empty map, so every child below it gets an
				// instance number of 0.
				Map maxInstanceNumber = new HashMap();
				parentInfo = allBOInfo.get(strParentId);
				if(null != parentInfo) {
				 mappedParentBO=(BusinessObject)parentInfo.get("MAPPED_BUSINESS_OBJECT");
				 parentRef=(PLMxReferenceEntity)parentInfo.get("MAPPED_REFERENCE_OBJECT");
	
				 if(null != mappedParentBO)
				 {
					 pobAllPhantomNavMap = new HashMap();
					 childrenMapping = getChildIdsNavRelIdListMapOfMappedParent(objectContext,paramObject,mappedParentBO,
							 isVPMRelReadAccess,bExpandPhantomChildren,pobAllPhantomNavMap);
				     // The lookup cannot return null, because
				     // getChildIdsNavRelIdListMapOfMappedParent has just cached an entry for this
				     // mapped parent.
				     maxInstanceNumber = m_mappedParentIdMappedChildIdMaxInstNumberMap.get(mappedParentBO.getObjectId());
				 }
				}
				VPLMIntegRelationshipSyncAdapterFactory relSycAdpFactory = new VPLMIntegRelationshipSyncAdapterFactory();
				// The resolved-EBOM flag must be set on the factory before the adapter is created.
				relSycAdpFactory.setResolvedEBOM(resolvedEBOM);
				// initialize an synch adapter
				m_navRelSyncItf = (VPLMIntegRelationshipSyncAdapterItf)relSycAdpFactory.
					getRelationshipSyncAdapter(objectContext,parentBO,m_isOldArchitectureIntegration);
	
				childrenInfo = entry.getValue();
				mapChildrenRefs = new HashMap<>();
				for(Entry<String,List<Relationship>> childEntry : childrenInfo.entrySet())
				{
					childId = childEntry.getKey();
					childBO = new BusinessObject(childId);
					childBO.open(objectContext);
	
					listNavRels = childEntry.getValue();
	
					pobNavRels = null;
					if(null != parentPhantomNavMap){
						pobNavRels = parentPhantomNavMap.get(childId);
					}
					Map mapInfo = null;
					mappedChild = null;
					childRef = null;
					mapInfo = allBOInfo.get(childId);
					if(null != mapInfo)
					{
						mappedChild = (BusinessObject)mapInfo.get("MAPPED_BUSINESS_OBJECT");
						childRef=(PLMxReferenceEntity)mapInfo.get("MAPPED_REFERENCE_OBJECT");
	
						if(null!=childRef){
							// The PLM identifiers of all mapped children are collected for the
							// per-parent synchronize call that follows the loop.
							mapChildrenRefs.put(childBO, childRef.getPLMIdentifier());
						}
		
						// The instance number is 0 unless both parent and child are mapped and a
						// suffix was recorded for the mapped child.
						int nMaxInstNum = 0;
						if(null != mappedParentBO && null != mappedChild)
						{
							Integer maxInst = (Integer)maxInstanceNumber.get(mappedChild.getObjectId());
							if(null != maxInst)
							{
								nMaxInstNum = maxInst.intValue();
							}
						}
						m_navRelSyncItf.synchronize(
							objectContext, 
							session, 
							paramObject, 
							syncReporter, 
							utilModeler, 
							parentBO, 
							childBO, 
							listNavRels, 
							pobNavRels, 
							mappedParentBO, 
							mappedChild, 
							parentRef, 
							childRef, 
							childrenMapping, 
							nMaxInstNum, 
							pobAllPhantomNavMap,
							resultsMap);
					
					// childrenMapping is the same map instance cached in
					// m_mappedParentIdMappedChildIdNavRelsMap, so removing a matched mapped child
					// here keeps its instances from being deleted by deleteMappedChildInstances.
					// Whatever is still left in the cache at the end of the pass is treated as
					// unmodeled and deleted.
					if(null != childrenMapping && null !=  mappedParentBO && null!= mappedChild)
										childrenMapping.remove(mappedChild.getObjectId());
					}
					if(null != parentPhantomNavMap) {
					// The same phantomDataToSync map is handed to
					// synchronizePhantomChainNavigationRelations afterwards. Dropping the child
					// here keeps that phantom pass from synchronizing it a second time.
					parentPhantomNavMap.remove(childId);
					}
				}
				// This runs once per parent, after all of its children, and receives the full set
				// of child references gathered above.
				m_navRelSyncItf.synchronize(objectContext,session,utilModeler,syncReporter
						,parentBO,mappedParentBO,parentRef,mapChildrenRefs,resultsMap);
			}
		}
		
		private void synchronizePhantomChainNavigationRelations(Context objectContext,PLMCoreModelerSession session,
				VPLMIntegParamObject paramObject,
				SyncReporter syncReporter,
				PLMxIntegUtilityModeler utilModeler,
				Map<String,Map> allBOInfo,
				Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> phantomDataToSync,
				boolean bExpandPhantomChildren, 
				boolean isVPMRelReadAccess,Map resultsMap,boolean resolvedEBOM) throws MatrixException
		{
			String strParentId;
			List listNavRels;
			BusinessObject parentBO,childBO,mappedChild;
			PLMxReferenceEntity parentRef,childRef;
			Map parentInfo;
			Map<BusinessObject,String> mapChildrenRefs;
			String childId;
			
			for(Entry<String,Map<String,List<Entry<Integer,List<Relationship>>>>>  entry : phantomDataToSync.entrySet())
			{
				strParentId = entry.getKey();
				List<String> listMappedIdentifiers = new ArrayList<>();
	
				Map<String,List<Entry<Integer,List<Relationship>>>> childrenList = entry.getValue();
	
				// A parent whose phantom children were all consumed by the normal pass is left
				// with an empty map and is skipped.
				if(null == childrenList || childrenList.isEmpty())
					continue;
	
				parentBO = new BusinessObject(strParentId);
				parentBO.open(objectContext);
	
				Map pobAllNavMap = null;
				Map maxInstanceNumber = new HashMap();
	
				BusinessObject mappedParentBO=null;
				parentRef = null;
				parentInfo = allBOInfo.get(strParentId);
				Map<String, List<String>> childrenMapping = null;
				if(null != parentInfo)
				{
					 mappedParentBO=(BusinessObject)parentInfo.get("MAPPED_BUSINESS_OBJECT");
					 parentRef=(PLMxReferenceEntity)parentInfo.get("MAPPED_REFERENCE_OBJECT");
	
					 if(null != mappedParentBO)
					 {
						 pobAllNavMap = new HashMap();
						 childrenMapping =  getChildIdsNavRelIdListMapOfMappedParent(objectContext,paramObject,
								 mappedParentBO,isVPMRelReadAccess,bExpandPhantomChildren,pobAllNavMap);
						 maxInstanceNumber = m_mappedParentIdMappedChildIdMaxInstNumberMap.get(mappedParentBO.getObjectId());
					 }
				}
	
				VPLMIntegRelationshipSyncAdapterFactory relSycAdpFactory = new VPLMIntegRelationshipSyncAdapterFactory();				
				relSycAdpFactory.setResolvedEBOM(resolvedEBOM);
	
				VPLMIntegRelationshipSyncAdapterItf navRelSyncItf = (VPLMIntegRelationshipSyncAdapterItf)relSycAdpFactory.
						getRelationshipSyncAdapter(objectContext,parentBO,m_isOldArchitectureIntegration);
				m_navRelSyncItf = navRelSyncItf;
	
				mapChildrenRefs = new HashMap<>();
	
				Set setChildrenInfo = childrenList.entrySet();
				Iterator itrChildren = setChildrenInfo.iterator();
				while(itrChildren.hasNext())
				{
					Entry childEntry = (Entry)itrChildren.next();
					childId = (String)childEntry.getKey();
					childBO = new BusinessObject(childId);
					childBO.open(objectContext);
	
					listNavRels = (List)childEntry.getValue();
	
					Map mapInfo = null;
					mappedChild = null;
					childRef = null;
					mapInfo = allBOInfo.get(childId);
					if(null != mapInfo)
					{
						 mappedChild = (BusinessObject)mapInfo.get("MAPPED_BUSINESS_OBJECT");
						 childRef = (PLMxReferenceEntity)mapInfo.get("MAPPED_REFERENCE_OBJECT");
	
						 if(null!=childRef){
							 mapChildrenRefs.put(childBO, childRef.getPLMIdentifier());
						 }
	
						 String strMappedBOId = null;
						 int nMaxInstNum = 0;
						 if(null != mappedParentBO && null != mappedChild)
						 {
							 strMappedBOId = mappedChild.getObjectId();
							 Integer maxInstance = (Integer)maxInstanceNumber.get(strMappedBOId);
							 if(null != maxInstance)
								 nMaxInstNum = maxInstance.intValue();
						 }
	
						 if(null != childRef)
							 listMappedIdentifiers.add(childRef.getPLMIdentifier());
	
						 // For phantom chains, the direct navigation relationships are passed as
						 // an empty list and the chain relationships go in the phantom slot.
						 navRelSyncItf.synchronize(objectContext,session,paramObject,syncReporter
								 				,utilModeler,parentBO,childBO,new ArrayList(),listNavRels
												,mappedParentBO,mappedChild,parentRef,childRef
												,childrenMapping,nMaxInstNum,pobAllNavMap,resultsMap);
	
						 if(null != strMappedBOId && null != childrenMapping)
						 		childrenMapping.remove(strMappedBOId);
					}
				}
	
				navRelSyncItf.synchronize(objectContext,session,utilModeler,syncReporter,parentBO,mappedParentBO,parentRef,mapChildrenRefs,resultsMap);
			}
		}

		private Map<String,List<String>> getChildIdsNavRelIdListMapOfMappedParent(Context rootContext,VPLMIntegParamObject paramObject,BusinessObject refBO
			,boolean isVPMRelReadAccess,boolean bExpandPhantomChildren,Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> pobAllNavMap) throws MatrixException
		{
				String strMappedParentId = refBO.getObjectId();
				Map<String,List<String>> childNavRelsMap = m_mappedParentIdMappedChildIdNavRelsMap.get(strMappedParentId);
				// The expansion runs only once per mapped parent within a pass. A later caller
				// gets the cached child map and the cached instance numbers, but its pobAllNavMap
				// is not filled.
				if(null == childNavRelsMap)
				{
					refBO.update(rootContext);
					Map maxInstanceNumber = new HashMap();
					childNavRelsMap = getOneLevelExpansion(rootContext,paramObject,refBO,isVPMRelReadAccess,bExpandPhantomChildren,pobAllNavMap,maxInstanceNumber);
					m_mappedParentIdMappedChildIdNavRelsMap.put(strMappedParentId, childNavRelsMap);
					// Both caches are written together, so any mapped parent present in the
					// relationship cache also has an instance-number map.
					m_mappedParentIdMappedChildIdMaxInstNumberMap.put(strMappedParentId, maxInstanceNumber);
				}
				return childNavRelsMap;
		}
		private Map<String,List<String>> getOneLevelExpansion
			(Context rootContext,VPLMIntegParamObject paramObject,BusinessObject refBO
				,boolean isVPMRelReadAccess,boolean bExpandPhantomChildren
				,Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> pobAllNavMap
				,Map maxInstanceNumber) throws MatrixException
		{
			String strtNavigationRel = paramObject.getNavigationRelation(rootContext,refBO.getTypeName());
	
			//From Mapped Ref Id
			String strMappedRefId = refBO.getObjectId();
	
			StringBuffer buffer = null;
			String strSelectAttrs = null;
			String strChildType = "";
	
			// A null maxInstanceNumber, as passed by synchronizeStructureBelowLeafChildren, means
			// no attribute is selected and no instance names are read.
			if(null != maxInstanceNumber) {
				buffer = new StringBuffer(VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID))
					.append(' ');
			}
	
			// The child type filter is applied only when the mapped parent is a kind of
			// PLMCoreReference; otherwise an empty type string is passed.
			if(VPLMxIntegDictionaryUtilities.isKindOf(rootContext,refBO,IRPCNaming.TYPE_PLMCOREREFERENCE)){
				strChildType = IRPCNaming.TYPE_PLMCOREREFERENCE;
			}
	
			if(null != buffer) {
				strSelectAttrs = buffer.toString();
			}
	
			VPLMIntegPhantomChainsInfoManager phantomChainsInfo = new VPLMIntegPhantomChainsInfoManager();
			boolean bParentIsPhantomChild = false;
			boolean bIsPhantomChildren = false;
			Set childrenSet = new HashSet();
			childrenSet.add(strMappedRefId);
	
			Set parentSet = new HashSet();
	
			//Maps the child id to the list of navigation relationship ids connecting it to the mapped parent
			Map <String,List<String>> childNavRelsMap = new HashMap<>();
			// This is a breadth-first walk. Each round expands every id in childrenSet, and
			// phantom children become the parents for the next round only when
			// bExpandPhantomChildren is set. With expansion off, parentSet stays empty and the
			// loop runs exactly once. Non-phantom children found at any depth are recorded against
			// the top mapped parent.
			while(!childrenSet.isEmpty())
			{
				Iterator childItr = childrenSet.iterator();
				while(childItr.hasNext())
				{
					String strParentId = (String)childItr.next();
					String strInfo = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(rootContext,
		                        strParentId,
		                        strtNavigationRel,
		                        "from",
		                        null,
		                        strSelectAttrs,
		                        strChildType
		           		);
	
					StringTokenizer strTokenizer = new StringTokenizer(strInfo,"\n");
	
					while (strTokenizer.hasMoreTokens()) {
						String rawInfo = strTokenizer.nextToken();
	
						StringTokenizer rawInfoTokenizer = new StringTokenizer(rawInfo,"|");
						// Each line is '|'-separated as level, type, name, child id and
						// relationship id, followed by the instance name only when strSelectAttrs
						// requested the external id attribute.
						rawInfoTokenizer.nextToken();//Leve Child
						rawInfoTokenizer.nextToken();//Type Child
						rawInfoTokenizer.nextToken();//Name Child
						String childId = rawInfoTokenizer.nextToken();//Id of Child
						String relId = rawInfoTokenizer.nextToken();//Id of Relationship
						String instanceName = null;
	
						if(null!=maxInstanceNumber && rawInfoTokenizer.hasMoreTokens()){
							instanceName = rawInfoTokenizer.nextToken();
						}
	
						int currentInstance = 0;
						bIsPhantomChildren = false;
						BusinessObject childBO = new BusinessObject(childId);
						childBO.open(rootContext);
	
						// The phantom test depends on the side being read. With VPM read access, a
						// connected DEC object also marks the child as phantom, even if
						// isPhantomInENG said otherwise.
						if(isVPMRelReadAccess)
						{
							bIsPhantomChildren = VPLMIntegSynchronizerObject.isPhantomInENG(rootContext,childBO);
							String decId = MatrixUtil.getConnectedDECObject(rootContext,childId);
							if(null!=decId){
								bIsPhantomChildren = true;}//In case the VAssembly is done on the Instance
						}else{
							bIsPhantomChildren = VPLMIntegSynchronizerObject.isPhantomInVPLM(rootContext,childBO);
						}
	
						if(bExpandPhantomChildren)
						{
							if(bIsPhantomChildren){
								parentSet.add(childId);
							}
	
							if(bParentIsPhantomChild || bIsPhantomChildren){
								Relationship relObj = new Relationship(relId);
								relObj.open(rootContext);
							 phantomChainsInfo.updatePhantomInformation(new BusinessObject(strParentId),bParentIsPhantomChild,
										childBO,bIsPhantomChildren,relObj);
							}
						}
	
						if(!bIsPhantomChildren)
						{
							List<String> navRelsList = childNavRelsMap.get(childId);
							if(null == navRelsList)
							{
								navRelsList = new ArrayList<>();
								childNavRelsMap.put(childId, navRelsList);
							}
							navRelsList.add(relId);
							if(null!=maxInstanceNumber)
							{
								if(null != instanceName)
								{
									Integer maxInstance = (Integer)maxInstanceNumber.get(childId);
									if(null==maxInstance)
									{
										// MIN_VALUE is the starting point, so the first parsed
										// suffix always becomes the maximum. For example, the
										// names "X.3", then "X.12", then "X.5" leave 12.
										maxInstance = Integer.MIN_VALUE;
										maxInstanceNumber.put(childId, maxInstance);
									}
									int nInstance = maxInstance.intValue();
									String strTempInstance = "";
	
									if(!instanceName.trim().isEmpty() && instanceName.contains("."))
									{
										// The instance number is the text after the last dot. For
										// example, "Prd.1.7" gives "7". A name ending in a dot
										// gives an empty suffix, and null is stored for the child.
										strTempInstance = instanceName.substring(instanceName.lastIndexOf('.')+1);
										if(!strTempInstance.isEmpty()){
											// A suffix that is not a decimal integer makes
											// parseInt throw NumberFormatException out of this
											// method.
											int nTempInstance = Integer.parseInt(strTempInstance);
											if(nTempInstance > nInstance)
												nInstance = nTempInstance;
											maxInstanceNumber.put(childId, nInstance);
										}else{
										maxInstanceNumber.put(childId, null);}
									}
									else{
									// A name with no dot stores null. Readers treat null as an
									// instance number of 0, and the next suffixed name for this
									// child starts again from MIN_VALUE.
									maxInstanceNumber.put(childId, null);}
								}
							}
						}
					}
				}
				childrenSet.clear();
				childrenSet.addAll(parentSet);
				parentSet.clear();
				// From the second round on, every parent being expanded is itself a phantom child.
				// This is what tells updatePhantomInformation that a link continues a chain.
				bParentIsPhantomChild = true;
			}
	
			if(bExpandPhantomChildren) {
				// pobAllNavMap must be non-null whenever bExpandPhantomChildren is true. Callers
				// that pass null also pass false.
				pobAllNavMap.putAll(phantomChainsInfo.getPhantomDataToSync(rootContext, isVPMRelReadAccess));
			}
			return childNavRelsMap;
		}
		
		private void deleteMappedChildInstances(Context rootContext,PLMCoreModelerSession session,
				PLMxIntegUtilityModeler utilModeler,
			SyncReporter syncReporter,Map resultHashTable)
				throws MatrixException
		{
			BusinessObject parentBO;
			for(Entry<String,Map<String,List<String>>> entry : m_mappedParentIdMappedChildIdNavRelsMap.entrySet())
			{
				parentBO = new BusinessObject(entry.getKey());
				parentBO.open(rootContext);
				// All parents are deleted through the adapter left in m_navRelSyncItf, which is
				// the one created for the last parent processed. The cache is filled only inside
				// the loops that also set this adapter.
				deleteInstances(rootContext,session,utilModeler,syncReporter,parentBO,entry.getValue(),m_navRelSyncItf,resultHashTable);
			}
			m_mappedParentIdMappedChildIdNavRelsMap.clear();
		}
		private void deleteInstances(Context rootContext,PLMCoreModelerSession session,
				PLMxIntegUtilityModeler utilModeler,
				SyncReporter syncReporter,
				BusinessObject parentBO,Map<String,List<String>> childrenMap
				,VPLMIntegRelationshipSyncAdapterItf navRelSyncItf
				,Map resultsHashTable)
			throws MatrixException{

			if(!childrenMap.isEmpty())
			{
				BusinessObject objChild;
				List<String> listRels;

				for(Entry<String,List<String>> entryChild : childrenMap.entrySet())
				{
					objChild = new BusinessObject(entryChild.getKey());

					// Children whose objects no longer exist are skipped.
					if(objChild.exists(rootContext)){
						listRels = entryChild.getValue();
						navRelSyncItf.deleteInstances(rootContext,session,utilModeler,syncReporter,parentBO,listRels,resultsHashTable);
					}
				}
			}
		}
		/**
		 * Deletes the instances below the mapped objects of the given reference objects
		 *
		 * @param rootContext
		 * @param session
		 * @param utilModeler
		 * @param paramObject
		 * @param syncReporter
		 * @param refObjs
		 * @param resultsHashTable
		 * @param bSourceIsENOVIA
		 * @throws MatrixException
		 */
		void synchronizeStructureBelowLeafChildren(Context rootContext,PLMCoreModelerSession session,
				PLMxIntegUtilityModeler utilModeler,VPLMIntegParamObject paramObject
				,SyncReporter syncReporter,Set<BusinessObject> refObjs,Map resultsHashTable
				,boolean bSourceIsENOVIA) throws MatrixException
		{
			Iterator itrBo = refObjs.iterator();
			BusinessObject refObj,mappedObject;

			Map allVPMMappedBOInfo = vpmInfoManager.getAllObjectInfo();
			Map allENGMappedBOInfo = engInfoManager.getAllObjectInfo();

			while(itrBo.hasNext())
			{
				refObj = (BusinessObject)itrBo.next();

				mappedObject = getMappedObject(refObj.getObjectId(),allVPMMappedBOInfo,allENGMappedBOInfo);

				if(null!=mappedObject)
				{
					// Here the expansion is VPM-side, has no phantom expansion and no instance
					// numbers, and is not cached.
					Map childInfo = getOneLevelExpansion(rootContext,paramObject,mappedObject,true,false,null,null);

					if(!childInfo.isEmpty())
					{
						VPLMIntegRelationshipSyncAdapterFactory relSycAdpFactory = new VPLMIntegRelationshipSyncAdapterFactory();
						relSycAdpFactory.setResolvedEBOM(bSourceIsENOVIA);

						// initialize an synch adapter
						VPLMIntegRelationshipSyncAdapterItf navRelSyncItf = (VPLMIntegRelationshipSyncAdapterItf)relSycAdpFactory.
						getRelationshipSyncAdapter(rootContext,refObj,m_isOldArchitectureIntegration);

						deleteInstances(rootContext,session,utilModeler,syncReporter,mappedObject,childInfo,navRelSyncItf,resultsHashTable);
					}
				}
			}
		}
	}
}
