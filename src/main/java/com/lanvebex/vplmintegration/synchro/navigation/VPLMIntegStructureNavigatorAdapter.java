package com.lanvebex.vplmintegration.synchro.navigation;

import com.lanvebex.plm.config.modelersMediatorItf.IConfigSynchronizeServices;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.object.VPLMIntegObjectSyncFactory;
import com.lanvebex.vplmintegration.adapter.object.VPLMIntegObjectSyncInterface;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncFactory;
import com.lanvebex.vplmintegration.adapter.relationship.VPLMIntegRelationshipSyncInterface;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntityFilter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.phantom.VPLMIntegPhantomChainsInfoManager;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MDCollabIntegrationUtilities;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Abstract class containing methods common to all Structure navigator
 * implementation. This class stores/manages the different processed objects
 * info. The infos are maintained per structure type
 */
abstract class VPLMIntegStructureNavigatorAdapter extends VPLMIntegSynchronizerObject
implements VPLMIntegStructureNavigatorInterface {

	protected final List<VPLMBusObject> proceessedRefs = new ArrayList<VPLMBusObject>();

	private String m_syncSource = "";
	protected boolean isNonV6DesignExists = false;

	protected boolean m_toTransferControl = false;
	protected VPLMBusObject rootBusObj = null;

	/** Kept as it is but needs to be revised */
	private final Map<VPLMBusObject, Set<VPLMBusObject>> srcRevObjToTgtBusObj = new Hashtable<VPLMBusObject, Set<VPLMBusObject>>(
			0);

	protected int m_syncDepth = -1;
	protected boolean bEnableEngineeringCatalogPublish = false;
	protected Map m_inputArgs = null;
	/** Old architecture based on the config synch */
	protected boolean m_isOldArchitectureIntegration = false;

	protected final Map<StructureTypes, Set<VPLMBusObject>> m_leafChildrenMap = new HashMap<StructureTypes, Set<VPLMBusObject>>();

	protected VPLMIntegCollaborationSession m_collabSession = null;

	/**
	 * The key "entityCreatedUnderCA" lists entities whose previous revisions are not synchronized.
	 */
	protected Map<String, List<VPLMBusEntity>> m_SyncOnCCinfos = new HashMap<String, List<VPLMBusEntity>>();

	/**
	 * key : enum StructureTypes, value : its info manager
	 */
	protected HashMap<StructureTypes, BOInfoManager> m_infoManagerMap = new HashMap<StructureTypes, BOInfoManager>();

	/**
	 * Keeps the root so syncObject can tell when the object being synced is the root.
	 */
	VPLMIntegStructureNavigatorAdapter(VPLMBusObject i_boObject,
			String syncSource) {
		this.initialize(i_boObject, syncSource);
	}

	/**
	 * Initialization of this object, called from the constructor
	 * 
	 * @param i_boObject
	 * @param syncSource
	 */
	private void initialize(VPLMBusObject i_boObject, String syncSource) {
		this.rootBusObj = i_boObject;
		m_syncSource = syncSource;
	}

	/**
	 * Resets per-run info. m_leafChildrenMap, m_SyncOnCCinfos and the flags are kept.
	 */
	public void clearInfo() {

		srcRevObjToTgtBusObj.clear();
		m_infoManagerMap.clear();
		proceessedRefs.clear();
	}

	/**
	 * Structure navigator algorithm for MS and EBOM synchronization
	 * 
	 * @param i_collabSession
	 * @param i_boObject
	 * @param i_isLastLevel
	 * @param syncDepth
	 * @throws VPLMIntegException
	 */
	protected abstract void navigateStructureAndSynchronize(
			VPLMIntegCollaborationSession i_collabSession,
			VPLMBusObject i_boObject, Boolean i_isLastLevel, int syncDepth)
					throws VPLMIntegException;

	/**
	 * Method to trace the result hash ,it will call by to sync on creation
	 * method to trace Root part visible/in-visible filter
	 * 
	 * @param i_collabSession
	 * @param i_prntBOOutInfo
	 */
	static protected void addPhantomRootPartMsgToReporter(
			VPLMIntegCollaborationSession i_collabSession,
			Map i_prntBOOutInfo) {

		VPLMBusObject vpmRef = null;
		String sMsg = "";

		// A true value marks the root invisible in EBOM; false marks it invisible in the physical
		// structure. With several entries the flags accumulate, but the message names only the
		// last entry's object and kind.
		for (Iterator iterator = i_prntBOOutInfo.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry boEntry = (Map.Entry) iterator.next();
			vpmRef = (VPLMBusObject) boEntry.getKey();
			if (((Boolean) boEntry.getValue()).booleanValue()) {
				sMsg = "EBOM";
				i_collabSession.getResultHash().put(
						"ROOT_PART_BOMVISIBLE",
						"FALSE");

				i_collabSession.getReporter().setVarValue(
						"ROOT_PART_BOMVISIBLE",
						"FALSE");

			} else {
				sMsg = "Physical";
				i_collabSession.getResultHash().put(
						"ROOT_PART_VPMVISIBLE",
						"FALSE");

				i_collabSession.getReporter().setVarValue(
						"ROOT_PART_VPMVISIBLE",
						"FALSE");
			}
		}

		// An empty map reports nothing and leaves the processed count unchanged.
		if (null != vpmRef) {
			i_collabSession.getReporter().incrNumProcessed();

			i_collabSession.getReporter().addMessageToReport(
					i_collabSession.getContext(),
					i_collabSession.getResultHash(),
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.RootPartNotVisible",
					new Object[] { vpmRef, sMsg });

		}

	}

	/**
	 * Method to be called when root part is not synchronized and user
	 * synchronized on the checked out document. It will synch the info with
	 * info manager (will mark root part as local object in VPLM)
	 * 
	 * @param i_collabSession
	 * @param i_busObject
	 * @throws VPLMIntegException
	 */
	protected void synchronzeModelInfoForRootPart(
			VPLMIntegCollaborationSession i_collabSession,
			VPLMBusObject i_busObject) throws VPLMIntegException {

		try {
			VPLMIntegParamObject.getInstance(
					i_collabSession.getContext(), "VPLMInteg-SynchParameters",
					"vplm");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}

		Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> prntChldMap = getInfoManagerObject(
				i_collabSession, i_busObject).geParentChildrenNavRelMap();
		Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomDataToSync = getInfoManagerObject(
				i_collabSession, i_busObject).getPhantomDataToSync(i_collabSession.getContext());

		// Runs only when nothing was navigated: no parent-child links and no phantom data. The
		// root is then synchronized as a top-level object with whatever mapping it has, or with
		// nulls.
		if ((null == prntChldMap || prntChldMap.isEmpty())
				&& phantomDataToSync.isEmpty()) {

			// Marking root part as local object by
			// setting parent as null[topLavel] and required information
			// traversing navigation relation
			StructureTypes modelType = StructureTypes.getStructureType(
					i_collabSession.getContext(),
					i_collabSession.getParamObject(), i_busObject);
			VPLMIntegRelationshipSyncFactory navFact = new VPLMIntegRelationshipSyncFactory();
			VPLMIntegRelationshipSyncInterface navRelSync = navFact.getRelationshipSyncAdapter(modelType);

			Map mappedInfoForSrcObject = getInfoManagerObject(
					i_collabSession, i_busObject).getAllObjectInfo().get(
							i_busObject);

			VPLMBusObject mappedBusObject = null;
			PLMxReferenceEntity mappedRefObject = null;

			if (null != mappedInfoForSrcObject) {

				mappedBusObject = (VPLMBusObject) mappedInfoForSrcObject
						.get("MAPPED_BUSINESS_OBJECT");

				mappedRefObject = (PLMxReferenceEntity) mappedInfoForSrcObject
						.get("MAPPED_REFERENCE_OBJECT");
			}

			navRelSync.synchronize(i_collabSession, i_busObject,
					mappedBusObject, mappedRefObject,
					new HashMap<>(0));
		}
	}

	/**
	 * Stores all child visible info in data structure. This information will
	 * later used to create navigation relation. base on different style
	 * 
	 * @param i_collabSession
	 * @param parent
	 * @param isEBOM
	 * @param child
	 * @param srcRevObject
	 * @param conn
	 */
	protected Map<VPLMBusObject, Boolean> synchronizeChild(
			VPLMIntegCollaborationSession i_collabSession,
			VPLMBusObject parent, boolean isEBOM, VPLMBusObject child,
			VPLMBusObject srcRevObject, VPLMBusConnection conn)
					throws VPLMIntegException {

		Map<VPLMBusObject, Boolean> controllingBOInfo = null;

		// Local objects are skipped entirely, including phantom bookkeeping, and null is returned.
		if (!isLocalObject(i_collabSession, child, conn, isEBOM)) {

			boolean isParentPhantom = isPhantomObject(parent);
			boolean isChildPhantom = isPhantomObject(child);

			if (!isChildPhantom) { // Skip this step for child phantoms

				HashMap<String, Object> syncInfo = new HashMap<String, Object>(0);
				// The fresh Hashtable only receives the lookup record and is then discarded. A
				// child already recorded is not synchronized again.
				if (!isSynchronized(child, new Hashtable<VPLMBusObject, Map>())) {
					// Previous revisions are recorded before the child. This call may also set
					// PHANTOM_OBJECT in syncInfo.
					synchronizePreviousRevisions(i_collabSession, child, srcRevObject, syncInfo);
					controllingBOInfo = syncObject(i_collabSession, child, srcRevObject, parent, isEBOM, conn, syncInfo);
				}
				// PHANTOM_OBJECT from either sync step overrides the info-manager phantom flag for
				// the rest of this method.
				Boolean isChildPhantomObj = (Boolean) syncInfo.get("PHANTOM_OBJECT");
				if (null != isChildPhantomObj) {
					isChildPhantom = isChildPhantomObj.booleanValue();
				}

				// Only non-phantom pairs enter the parent-child map; pairs involving a phantom go
				// to the phantom chains below.
				if (!(isChildPhantom || isParentPhantom)) {
					addParentChildInfoToInfoManager(parent, child, conn);
				}

			}

			// syncObject never returns null, so this fallback runs only for phantom or already
			// synchronized children. Expanded children get no entry, and the result stays null.
			if (null == controllingBOInfo) {
				if (!isAnExpandedObject(child)) { // Already expanded objects are skipped
					VPLMIntegObjectSyncInterface subAdapter = (new VPLMIntegObjectSyncFactory()).getObjectSyncAdapter(
							i_collabSession.getContext(),
							child,
							srcRevObject,
							bEnableEngineeringCatalogPublish,
							m_SyncOnCCinfos);

					controllingBOInfo = new HashMap<VPLMBusObject, Boolean>(1);

					controllingBOInfo.put(subAdapter.getControllingBO(),
							subAdapter.getControlStatus());
				}
			}

			if (isChildPhantom || isParentPhantom) {
				updatePhantomInformation(parent, isParentPhantom, child,
						isChildPhantom, conn, isEBOM);
			}
		}

		return controllingBOInfo;
	}

	/**
	 * Synchronizing the child using its adapter.
	 * 
	 * @param i_collabSession
	 * @param child
	 * @param srcRevObject
	 * @param parent
	 * @param isEBOM
	 * @param conn
	 * @param syncInfo
	 * @throws VPLMIntegException
	 */
	protected Map<VPLMBusObject, Boolean> syncObject(
			VPLMIntegCollaborationSession i_collabSession, VPLMBusObject child,
			VPLMBusObject srcRevObject, VPLMBusObject parent, Boolean isEBOM,
			VPLMBusConnection conn, Map syncInfo) throws VPLMIntegException {

		// Holds at most one entry: the controlling object and its control status. It stays empty
		// when the adapter is null, when the object is change controlled, or when neither
		// condition at the end applies.
		Map<VPLMBusObject, Boolean> controllingBOMap = new HashMap<VPLMBusObject, Boolean>(
				1);

		VPLMIntegObjectSyncFactory issFact = new VPLMIntegObjectSyncFactory();
		VPLMIntegObjectSyncInterface adapter = issFact.getObjectSyncAdapter(
				i_collabSession.getContext(), child, srcRevObject,
				bEnableEngineeringCatalogPublish, m_SyncOnCCinfos);

		Map mappedInfo = null;

		if (null != adapter) {
			// A one-element array serves as an out-parameter for the refusal message, which
			// becomes the exception text.
			String[] errorMsg = new String[1];
			if (adapter.isObjectSynchronizable(i_collabSession.getContext(),
					m_toTransferControl, m_syncSource, errorMsg) == false) {
				throw new VPLMIntegException(errorMsg[0]);
			}

			VPLMBusObject contrlBO = adapter.getControllingBO();
			boolean contrlObjStatus = adapter.getControlStatus();
			boolean isPhantom = adapter.isPhantomObject();
			VPLMBusObject mappedBusObject = adapter.getMappedObject();

			boolean isRootPhantomAndNoMappedObject = false;

			// A phantom root without a mapped object is flagged so that only its adapter
			// synchronize call below is skipped.
			if (contrlBO.equals(rootBusObj)) {
				if (isPhantom && null == mappedBusObject) {
					isRootPhantomAndNoMappedObject = true;
				}
			}

			boolean toSyncFurtherBelow = adapter.isSyncBelowPhantom(i_collabSession.getContext());

			boolean toSync = adapter.isToBeSynchronized(i_collabSession,
					parent);

			boolean isChangeControlledObject = adapter.isChangeControlledObject();

			// Change-controlled objects leave the method here with an empty map, so no controlling
			// entry is returned for them.
			if (isChangeControlledObject) {
				// Change controlled are object to handle mapping as there are
				// no published physical products.
				syncInfo.put("CHANGE_CONTROLLED_OBJECT", isChangeControlledObject);

				VPLMBusObject mappedPhysical = MDCollabIntegrationUtilities
						.getMappedObjectBO(i_collabSession.getContext(), child);

				// Fallback: minor revisions are scanned and the first one with an incoming mapping
				// relationship supplies the mapped physical.
				if (null == mappedPhysical) {
					// get the mapped physical using mapping relationship
					String mappingRelationshipName = null;
					try {
						VPLMIntegParamObject indexConfigParam = VPLMIntegParamObject
								.getInstance(i_collabSession.getContext(),
										"VPLMInteg-SynchParameters", "vplm");
						mappingRelationshipName = indexConfigParam
								.getMappingRelation(
										i_collabSession.getContext(),
										child.getBasicTypeName());
					} catch (MatrixException e) {
						throw new VPLMIntegException(e);
					}

					Iterator itrMR = VPLMIntegRevisionUtil
							.getAllMinorRevisions(
									i_collabSession.getContext(), child, true)
							.iterator();

					while (itrMR.hasNext()) {
						VPLMBusObject minorBO = (VPLMBusObject) itrMR.next();
						Map relatedBOs = minorBO
								.getIngoingRelatedObjects(
										mappingRelationshipName, null, null,
										null);
						Set mappedSet = relatedBOs.keySet();
						if (!mappedSet.isEmpty()) {
							// any one can be fetched as only the info to
							// control the child of the change controlled is needed
							mappedPhysical = (VPLMBusObject) mappedSet.iterator().next();
							break;
						}
					}

				}

				// A mapping record is added only under a parent, so a change-controlled root gets
				// none here.
				if (null != mappedPhysical && null != parent) {

					// Added to collect the physical for mapping as their
					// creation is asynch

					Map mappeMap = new Hashtable();

					mappeMap.put("VPLM_CONTROLLED_OBJECT", Boolean.FALSE);

					PLMxReferenceEntity mappedRef = mappedPhysical
							.getHandlerForVPM(i_collabSession
									.getCoreModelerSession());

					if (null != mappedRef) {
						mappeMap.put("MAPPED_REFERENCE_OBJECT", mappedRef);
					}

					mappeMap.put("MAPPED_BUSINESS_OBJECT", mappedPhysical);

					addMappedObjInfoToInfoManager(i_collabSession, child,
							mappeMap, false);
				}

				VPLMIntegTraceUtil
				.trace(i_collabSession.getContext(),
						"VPLMIntegStructureNavigatorAdapter.syncObject : object "
								+ child.toString()
								+ " is Change Controlled, structural sync blocked");

				// The result hash flag is set only for the root, while the reporter variable below
				// is set for any change-controlled object.
				if (rootBusObj.equals(child)) {
					i_collabSession.getResultHash()
					.put("ROOT_PART_CHANGE_CONTROLLED",
							"TRUE");
				}

				i_collabSession
				.getReporter()
				.setVarValue(
						"ROOT_PART_CHANGE_CONTROLLED",
						"TRUE");

				// Message to report: Object is Change Controlled.
				i_collabSession.getReporter().addMessageToReport(
						i_collabSession.getContext(),
						i_collabSession.getResultHash(),
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.RootChangeControlMessage", new Object[] { child });

				return controllingBOMap;
			}

			// When the child's control side differs from the structure's, this is the parent's
			// mapped object, not the parent itself.
			VPLMBusObject navRelParent = getParentObjectOfChild(parent,
					contrlObjStatus, isEBOM);

			if (toSync || isPhantom) {
				// The adapter sync is skipped only for a phantom root with no mapped object; every
				// other toSync or phantom case is synchronized.
				if (!isRootPhantomAndNoMappedObject || !isPhantom) {
					// Not required to synch root object if it is phantom but
					// the phantom is not mapped.
					mappedInfo = adapter.synchronize(i_collabSession,
							navRelParent, conn,
							new Hashtable<>(0));
				}
				// Phantoms are registered in the phantom set and get no mapping record.
				// Non-phantoms get the adapter result recorded, which marks them synchronized.
				if (isPhantom) {
					addPhantomObjInfoToInfoManager(contrlBO);
					syncInfo.put("PHANTOM_OBJECT", isPhantom);
					syncInfo.put("MAPPED_BUSINESS_OBJECT", mappedBusObject);

					if (VPLMIntegrationEnvVariable
							.isNewSyncConfig(i_collabSession.getContext())) {

						if (null != navRelParent) {
							if (VPLMIntegrationEnvVariable
									.isPhantomConfig(i_collabSession
											.getContext())) {

								// FROM_TO_IDS_LIST_BO lives in the result hash and is shared
								// across calls; it is created on first use.
								List fromToSynchPhantomInfos = (List) i_collabSession
										.getResultHash().get(
												"FROM_TO_IDS_LIST_BO");
								if (null == fromToSynchPhantomInfos) {
									fromToSynchPhantomInfos = new ArrayList();
									i_collabSession.getResultHash().put(
											"FROM_TO_IDS_LIST_BO",
											fromToSynchPhantomInfos);
								}

								boolean DupFound = false;
								IConfigSynchronizeServices.SyncMapCfgDataBus phantomInfoInList = null;

								int sizeInList = fromToSynchPhantomInfos.size();

								if (sizeInList != 0) {

									// Stops at the first entry whose source id equals the
									// navigation parent's id, so phantomInfoInList then holds that
									// match. If the list is empty or has no match, this branch
									// adds nothing.
									for (int index = 0; (index < sizeInList && !DupFound); ++index) {
										phantomInfoInList = (IConfigSynchronizeServices.SyncMapCfgDataBus) fromToSynchPhantomInfos
												.get(index);
										if (phantomInfoInList
												.getSourceIdentifier().equals(
														navRelParent
														.getIdForADK()))
											DupFound = true;
									}

									if (DupFound && null != phantomInfoInList) {

										// Duplicate object found in list appending the target Id
										// and Navigation relationship
										IConfigSynchronizeServices.SyncMapCfgDataBus phInfo = new IConfigSynchronizeServices.SyncMapCfgDataBus(
												child.getIdForADK(),
												Boolean.TRUE);

										// The new entry for the child inherits every target id of
										// the matching parent entry.
										fromToSynchPhantomInfos.add(phInfo);

										Iterator targetIdsIntList = phantomInfoInList
												.getTargetIdentifiers()
												.iterator();
										while (targetIdsIntList
												.hasNext()) {

											String tgtIdFromList = (String) targetIdsIntList.next();
											phInfo.addTargetIdentifier(tgtIdFromList);
										}
									}
								}

							} else {

								List fromToSynchPhantomInfos = (List) i_collabSession
										.getResultHash().get(
												"FROM_TO_IDS_LIST_BO");
								if (null == fromToSynchPhantomInfos) {
									fromToSynchPhantomInfos = new ArrayList();
									i_collabSession.getResultHash().put(
											"FROM_TO_IDS_LIST_BO",
											fromToSynchPhantomInfos);
								}
								// Without phantom config, each phantom under a parent gets its own
								// entry with no target ids.
								IConfigSynchronizeServices.SyncMapCfgDataBus phInfo = new IConfigSynchronizeServices.SyncMapCfgDataBus(
										child.getIdForADK(), Boolean.FALSE);
								fromToSynchPhantomInfos.add(phInfo);
							}
						}
					}
				} else {

					addMappedObjInfoToInfoManager(i_collabSession, contrlBO,
							mappedInfo, false);
				}
			}

			// An entry is returned for a synchronized non-phantom, for a phantom when syncing
			// below it is allowed, and for a top-level phantom with no navigation parent even when
			// toSync is false.
			if ((!isPhantom || toSyncFurtherBelow) && toSync) {
				controllingBOMap.put(contrlBO, contrlObjStatus);
			} else if (isPhantom && null == navRelParent) {
				controllingBOMap.put(contrlBO, contrlObjStatus);
			}
		}
		return controllingBOMap;
	}

	/**
	 * Method to find the parent object for parent oriented filtering parent of
	 * child object VPM or ENO
	 * 
	 * @param prntObjct
	 * @param contrlObjStatus
	 * @param isEBOM
	 * @return
	 * @throws VPLMIntegException
	 */
	private VPLMBusObject getParentObjectOfChild(VPLMBusObject prntObjct,
			boolean contrlObjStatus, Boolean isEBOM) throws VPLMIntegException {

		VPLMBusObject navRelParent = null;

		// If the control status equals isEBOM, the parent is kept; otherwise its mapped object is
		// used. That is null when the parent has no record yet.
		if (prntObjct == null) {

			navRelParent = null;

		} else if (contrlObjStatus == isEBOM.booleanValue()) {

			navRelParent = prntObjct;

		} else {

			navRelParent = getInfoManagerObject(m_collabSession, prntObjct)
					.getMappedBusObject(prntObjct);
		}

		return navRelParent;
	}

	/**
	 * Synchronizing the previous revisions of given object using its adapter
	 * 
	 * @param collabSession
	 * @param child
	 * @param srcRevObject
	 * @param syncInfo
	 * @throws VPLMIntegException
	 */
	protected void synchronizePreviousRevisions(
			VPLMIntegCollaborationSession collabSession, VPLMBusObject child,
			VPLMBusObject srcRevObject, Map syncInfo)
					throws VPLMIntegException {

		// Synchronizing previous revisions is not required for CAD models as
		// they are synchronized to physical products
		if (child.matchWithTypes(DomainConstants.TYPE_CAD_MODEL)) {
			return;
		}

		// Condition for CC sync
		// We should not publish previous revision if it is created as
		// consequence of its parent that is itself
		// created/updated under change action synchronization.
		// Otherwise this creates a parasitic Physical product that is never
		// reused.
		// The reason is that entity created under change must have a single
		// revision; and on CA transfer, the entity
		// transfer only the latest revision
		if (m_SyncOnCCinfos != null && !m_SyncOnCCinfos.isEmpty()) {
			List<VPLMBusEntity> entityCreatedListUnderCA = m_SyncOnCCinfos
					.get("entityCreatedUnderCA");
			if (entityCreatedListUnderCA != null
					&& entityCreatedListUnderCA.contains(child)) {
				return;
			}
		}

		VPLMIntegTraceUtil
		.trace(collabSession.getContext(),
				">> VPLMIntegStructureNavigatorAdapter.synchronizePreviousRevisions");

		// When given, srcRevObject replaces the child as the object whose previous revisions are
		// read.
		VPLMBusObject originObj = child;

		if (null != srcRevObject) {
			originObj = srcRevObject;
		}

		SortedSet<VPLMBusObject> prevRevToProcess = VPLMIntegRevisionUtil
				.getFilteredPreviousMajorRevisions(m_collabSession.getContext(),
						originObj, true);

		boolean isOriginObjPhantom = false;

		// At this momernt we check if the object is phantom or not and we store the information.
		StructureTypes currentStructType = StructureTypes
				.getStructureType(m_collabSession.getContext(), m_collabSession
						.getParamObject(), originObj);

		// The phantom flag is computed only for VPM_PS. Elsewhere it stays false and the
		// consistency check below does not apply.
		if ((!prevRevToProcess.isEmpty()) && (currentStructType == StructureTypes.VPM_PS)) { // There are previous revisions to process
			// and model has legacy EBOM
			isOriginObjPhantom = MDCollabSynchronizerObject
					.isPhantomInVPLM(originObj);

			syncInfo.put("PHANTOM_OBJECT", isOriginObjPhantom);
		}

		for (Iterator<VPLMBusObject> iterator = prevRevToProcess.iterator(); iterator
				.hasNext();) {

			VPLMBusObject prevRevObjToProcess = iterator.next();
			VPLMIntegTraceUtil.trace(collabSession.getContext(),
					"Previous revision to process: "
							+ prevRevObjToProcess);

			VPLMIntegObjectSyncFactory classFact = new VPLMIntegObjectSyncFactory();
			VPLMIntegObjectSyncInterface adapter = classFact
					.getObjectSyncAdapter(collabSession.getContext(),
							prevRevObjToProcess, srcRevObject, false, m_SyncOnCCinfos);

			VPLMBusObject prevRevControllingBO = adapter.getControllingBO();

			boolean isPreviousRevisionPhantom = adapter.isPhantomObject();

			// Phantom is not allowed to have reported at EBOM for them and having
			// some in EBOM and others absent
			if (isPreviousRevisionPhantom != isOriginObjPhantom
					&& currentStructType == StructureTypes.VPM_PS) {

				// Every previous revision must share the origin's phantom status; one mismatch
				// aborts the whole sync.
				throw new VPLMIntegException(collabSession.getContext(), null,
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Failed.versionedPhantom",
						new Object[] { prevRevControllingBO, originObj });
			}

			if (isPreviousRevisionPhantom) {
				addPhantomObjInfoToInfoManager(prevRevObjToProcess);
			}
			PLMxReferenceEntity prevRevMappedObjProxyRef = null;

			// Passing null makes isSynchronized use a throwaway map.
			boolean isPrevRevAlreadySynced = this.isSynchronized(
					prevRevControllingBO, null);

			if (isPrevRevAlreadySynced) {
				// Previous revision is already referenced by a previous
				// configuration
				// So, the ProxyRef is retrieved and set back to the
				// prevRevControllingBO object.
				prevRevMappedObjProxyRef = getMappedRefEntity(prevRevControllingBO);
			}

			// srcRevObjToTgtBusObj is shared by every revision and every call until clearInfo.
			Map returnedInfo = adapter.synchronizePreviousRevision(
					collabSession, null, null, this.srcRevObjToTgtBusObj,
					isPrevRevAlreadySynced, prevRevMappedObjProxyRef);

			// isPrevRev true puts the record in the previous-revision map.
			addMappedObjInfoToInfoManager(collabSession,
					prevRevControllingBO, returnedInfo, true);
		}
		VPLMIntegTraceUtil
		.trace(collabSession.getContext(),
				"<< VPLMIntegStructureNavigatorAdapter.synchronizePreviousRevisions");
	}

	/**
	 * Check if given object is already synchronized
	 * 
	 * @param i_busObj
	 * @param i_syncInfo
	 * @return true or false
	 * @throws VPLMIntegException
	 */
	protected boolean isSynchronized(VPLMBusObject i_busObj, Map i_syncInfo)
			throws VPLMIntegException {

		// A null map is replaced so the manager always has something to copy into.
		Map syncInfo = i_syncInfo;

		if (null == i_syncInfo) {
			syncInfo = new Hashtable<VPLMBusObject, Map>(0);
		}

		boolean synced = getInfoManagerObject(m_collabSession, i_busObj)
				.isSynchronized(i_busObj, syncInfo);

		return synced;
	}

	/**
	 * @param i_prntBOOutInfo
	 * @param i_childBusObject
	 * @param i_connBusObject
	 */
	@Override
	public void addParentChildInfoToInfoManager(VPLMBusObject i_prntBOOutInfo,
			VPLMBusObject i_childBusObject, VPLMBusConnection i_connBusObject)
					throws VPLMIntegException {

		getInfoManagerObject(m_collabSession, i_prntBOOutInfo)
		.addToParentChildNavRelMap(i_prntBOOutInfo, i_childBusObject,
				i_connBusObject);
	}

	/**
	 * @param i_busObject: source object
	 * @param i_syncInfo: has the corresponding published Physical and Reference objects. 1st
	 *        transfer = dest.objects are created/updated/validated; otherwise =
	 *        only control is transfered
	 */
	@Override
	public void addMappedObjInfoToInfoManager(
			VPLMIntegCollaborationSession collabSession,
			VPLMBusObject i_busObject, Map i_syncInfo, boolean isPrevRev)
					throws VPLMIntegException {

		VPLMBusObject mappedBusObj = null;
		PLMxReferenceEntity mappedProxyRef = null;
		Boolean isCloneOrNewRev = Boolean.FALSE;

		// Null or empty sync info still registers the object, only without mapped objects.
		if (null != i_syncInfo && !i_syncInfo.isEmpty()) {

			mappedBusObj = (VPLMBusObject) i_syncInfo
					.get("MAPPED_BUSINESS_OBJECT");
			mappedProxyRef = (PLMxReferenceEntity) i_syncInfo
					.get("MAPPED_REFERENCE_OBJECT");

			isCloneOrNewRev = (Boolean) i_syncInfo.get("CLONE_OR_REVISION");

		}

		getInfoManagerObject(collabSession, i_busObject)
		.addMappedBOInfo(i_busObject, mappedBusObj, mappedProxyRef,
				isPrevRev, isCloneOrNewRev);

		// The reverse record is keyed by the mapped object and stored in the manager of the mapped
		// object's structure type, which may differ from the source's manager.
		if (null != mappedBusObj) {

			// Id required for MAPPED OBJECT/PHYSICAL
			PLMxReferenceEntity mappedEntityinEBOM = i_busObject
					.getHandlerForVPM(collabSession.getCoreModelerSession());

			// Though here key is physical, is used to control source object
			getInfoManagerObject(m_collabSession, mappedBusObj)
			.addMappedObjBOInfoForOtherControlObj(mappedBusObj, i_busObject,
					mappedEntityinEBOM, isCloneOrNewRev);
		}
	}

	/**
	 * Registers the given object as a phantom in its info manager
	 * 
	 * @param i_busObject: source object
	 */
	private void addPhantomObjInfoToInfoManager(VPLMBusObject i_busObject)
			throws VPLMIntegException {

		getInfoManagerObject(m_collabSession, i_busObject)
		.addPhantomObjectInfo(i_busObject);
	}

	/**
	 * @throws VPLMIntegException
	 * @param i_Child:
	 *            child object
	 * @param i_Conn:
	 *            connection object between parent & child
	 * @param isEBOM:
	 *            true if the relation is relation between parent and child is
	 *            VPMInstance
	 * @description: Returns true if the object is local to VPLM, false
	 *               otherwise. Object is a local object if EBOM connection
	 *               between parent and child is relating each other by
	 *               ReferenceFeature [VPMInstance] OR physical connection
	 *               between parent and child is relating each other by
	 *               VPMInstance and connection is of type of Independent Line
	 *               Type
	 */
	protected boolean isLocalObject(VPLMIntegCollaborationSession i_collab,
			VPLMBusObject i_Child, VPLMBusConnection i_Conn, boolean isEBOM)
					throws VPLMIntegException {

		boolean local = false;

		// isEBOM selects the VPLM-side check; otherwise the ENG-side check applies. Both take the
		// connection into account.
		if (isEBOM) {

			local = VPLMIntegSynchronizerObject.isLocalObjectInVPLM(
					i_collab.getContext(), i_collab.getParamObject(), i_Child,
					i_Conn);

		} else {

			local = VPLMIntegSynchronizerObject.isLocalObjectInENG(
					i_collab.getContext(), i_Child, i_Conn);
		}

		return local;
	}

	protected static VPLMBusEntityFilter getVisibleConnectionFilter(
			boolean isEBOM) {

		VPLMBusEntityFilter connFiletr = null;
		if (isEBOM) {
			connFiletr = MdCollabVPMUtil.VPMEntityFilters.isVPMEntityVisibleInBOM(true);
		} else {
			connFiletr = MDCollabMatrixUtil.ENOEntityFilters.isENOEntityVisibleInVPM(true);
		}

		return connFiletr;
	}

	protected static boolean isRelationshipVisible(VPLMBusConnection i_conn,
			boolean toCheckInBOM) throws VPLMIntegException {

		boolean success = false;

		if (toCheckInBOM) {
			success = MdCollabVPMUtil.isVPMEntityVisibleInBOM(i_conn);
		} else {
			success = MDCollabMatrixUtil.isENOEntityVisibleInVPM(i_conn);
		}

		return success;
	}

	protected boolean isPhantomObject(VPLMBusObject parent)
			throws VPLMIntegException {
		return getInfoManagerObject(m_collabSession, parent)
				.isPhantomObject(parent);
	}

	protected boolean isAnExpandedObject(VPLMBusObject parnt)
			throws VPLMIntegException {

		return getInfoManagerObject(m_collabSession, parnt)
				.isThisObjectExpanded(parnt);
	}

	/**
	 * To add the object list to Transfer control to result hash
	 * 
	 * @param collab
	 * @throws VPLMIntegException
	 */
	protected void addObjsToTransferControlToResultHash(
			VPLMIntegCollaborationSession collab) throws VPLMIntegException {

		List resultObjToTransfList = (List) collab.getResultHash().get(
				"IDS_TO_TRANSFER_CONTROL");

		// An existing non-empty list is appended to; a missing or empty one is replaced by a new
		// list in the result hash.
		if (null == resultObjToTransfList || resultObjToTransfList.isEmpty()) {
			resultObjToTransfList = new ArrayList();
			collab.getResultHash().put("IDS_TO_TRANSFER_CONTROL",
					resultObjToTransfList);
		}

		List<PLMxReferenceEntity> objsToTransferControlList = null;

		StructureTypes strcType = null;

		// Only managers whose application type matches the sync source, compared
		// case-insensitively, contribute.
		for (Iterator itr = m_infoManagerMap.keySet().iterator(); itr.hasNext();) {

			strcType = (StructureTypes) itr.next();

			if (strcType.getApplicationType().equalsIgnoreCase(m_syncSource)) {
				objsToTransferControlList = m_infoManagerMap.get(strcType)
						.getListOfVPMReferencesForTC(collab);

				// DefaultBOInfoManager returns null, and an empty list adds nothing.
				if (null != objsToTransferControlList
						&& !objsToTransferControlList.isEmpty()) {
					resultObjToTransfList.addAll(objsToTransferControlList);
				}
			}
		}
	}

	@Override
	public void synchronizeStructureBelowLeafChildren(
			VPLMIntegCollaborationSession i_collab,
			Map<StructureTypes, Set<VPLMBusObject>> i_leafChildMap,
			boolean toRecreateConnection) throws VPLMIntegException {

		Set<Map.Entry<StructureTypes, Set<VPLMBusObject>>> entrySet = i_leafChildMap
				.entrySet();

		Iterator<Map.Entry<StructureTypes, Set<VPLMBusObject>>> iterator = entrySet
				.iterator();

		Map.Entry<StructureTypes, Set<VPLMBusObject>> mapEntry = null;
		StructureTypes strcType = null;

		Set<VPLMBusObject> leafChildrenSet = null;

		BOInfoManager infoMngrObj = null;

		while (iterator.hasNext()) {

			mapEntry = iterator.next();

			strcType = mapEntry.getKey();
			leafChildrenSet = mapEntry.getValue();

			// Assumes every structure type in the map already has an info manager created while
			// its objects were processed.
			infoMngrObj = m_infoManagerMap.get(strcType);

			VPLMIntegRelationshipSyncFactory rsFact = new VPLMIntegRelationshipSyncFactory();
			rsFact.setResolvedEBOM(toRecreateConnection);

			VPLMIntegRelationshipSyncInterface relSyncHandler = rsFact
					.getRelationshipSyncAdapter(strcType);

			relSyncHandler.synchronizeStructureBelowLeafChildren(i_collab,
					leafChildrenSet, infoMngrObj.getAllObjectInfo(),
					toRecreateConnection);
		}
	}

	/**
	 * Method to provide mapped object of source or mapped object BO
	 * 
	 * @param boObject
	 * @param srcObjToPlmRefInfoMap
	 * @param tgtObjToPlmRefInfoMap
	 * @return
	 */
	static VPLMBusObject getMappedObject(VPLMBusObject boObject,
			Map<VPLMBusObject, Map> srcObjToPlmRefInfoMap,
			Map<VPLMBusObject, Map> tgtObjToPlmRefInfoMap) {
		// The source-side map is tried first. The target-side map is consulted only when the
		// source record is absent or lacks a mapped business object.
		VPLMBusObject fetchedObj = null;

		Map fetchedMap = srcObjToPlmRefInfoMap.get(boObject);

		if (null != fetchedMap) {

			fetchedObj = (VPLMBusObject) fetchedMap
					.get("MAPPED_BUSINESS_OBJECT");

		}

		if (null == fetchedObj) {

			fetchedMap = tgtObjToPlmRefInfoMap.get(boObject);
			if (null != fetchedMap) {
				fetchedObj = (VPLMBusObject) fetchedMap
						.get("MAPPED_BUSINESS_OBJECT");
			}
		}
		return fetchedObj;
	}

	/**
	 * Method to provide mapped reference entity
	 * 
	 * @param prntObject
	 * @throws VPLMIntegException
	 */
	private PLMxReferenceEntity getMappedRefEntity(VPLMBusObject prntObject)
			throws VPLMIntegException {

		return getInfoManagerObject(m_collabSession, prntObject)
				.getMappedRefEntity(prntObject);
	}

	/**
	 * Method to find whether or not, the source object passed as argument is a
	 * parent in the model to be synchronized or not
	 * 
	 * @param prntObject
	 * @return true if it is parent, false otherwise
	 * @throws VPLMIntegException
	 */
	protected boolean isAParent(VPLMBusObject prntObject)
			throws VPLMIntegException {

		return getInfoManagerObject(m_collabSession, prntObject)
				.isAParent(prntObject);
	}

	/**
	 * Walks the children [Child of children and so on] of a parent, filtered
	 * by type of child, to find whether any of them is visible
	 * 
	 * @param prntObj
	 * @return true if no visible child was found
	 */
	protected boolean hasNoVisibleChildren(VPLMBusObject prntObj)
			throws VPLMIntegException {

		// Recursive depth-first search. A level whose children are all phantom or invisible is
		// descended through its remaining phantom children, and the first visible child found
		// anywhere returns false. Example: root to phantom P to part C over a BOM-visible
		// connection gives false. A root whose only children are invisible non-phantoms gives true
		// once pruning empties the map.
		boolean isEmpty = true; // Assume no visible children
		String childTypeFilter;
		Map<VPLMBusObject, Set<VPLMBusConnection>> parentChildMap = null;

		VPLMBusObject navigatingObj = prntObj;

		childTypeFilter = MDCollabIntegrationUtilities.getChildrenTypeFilter(navigatingObj);

		parentChildMap = navigatingObj.getOutgoingRelatedObjects(null,
				null, childTypeFilter, null);

		// allChildrenPhantomOrNotInEBOM removes entries from parentChildMap, so an emptied map
		// also ends this loop.
		while (null != parentChildMap && !parentChildMap.isEmpty()) {

			if (allChildrenPhantomOrNotInEBOM(parentChildMap)) { // Phantom or no way in EBOM
				Set<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> entrySet = parentChildMap
						.entrySet();
				for (Iterator<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> iterator = entrySet
						.iterator(); iterator.hasNext();) {

					Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> entry = iterator
							.next();
					navigatingObj = entry.getKey();

					isEmpty = hasNoVisibleChildren(navigatingObj); // Tree traversal to find all non phantoms

					if (isEmpty) {
						// Nulling the local does not stop the for loop, which holds its own
						// iterator. It only ends the enclosing while once every entry has been
						// visited.
						parentChildMap = null; // explicitly setup for loop termination
					} else { // There is a visible child, no need to continue the search
						return isEmpty; // return false
					}
				}
			} else {
				return false; // means there are visible children
			}
		}

		return isEmpty; // return true

	}

	/**
	 * Method to find children have done without PSE. With the introduction of
	 * progressive EBOM, the phantoms are not PSE as before. They are released
	 * parts and in some cases, they may have no way in progressive "EBOM" to
	 * them. So in order to avoid them to leak down below to find the real
	 * children of the phantoms, we stop the parsing at these points.
	 * 
	 * @param childInfo
	 * @throws VPLMIntegException
	 */
	protected boolean allChildrenPhantomOrNotInEBOM(
			Map<VPLMBusObject, Set<VPLMBusConnection>> childInfo)
					throws VPLMIntegException {

		// Returns true when no non-phantom child has a connection visible in BOM. It also prunes
		// childInfo: non-phantom children whose connections are all invisible are removed. On
		// true, the map keeps only phantom children and any non-phantom child with an empty
		// connection set. On false, only the children collected before the visible connection was
		// met are removed.
		boolean success = true;
		// Keys are collected and removed later because removing from childInfo while iterating its
		// key set would throw ConcurrentModificationException.
		Set<VPLMBusObject> keySetToRemove = new HashSet<VPLMBusObject>();

		Set<VPLMBusObject> childBOSet = childInfo.keySet();
		for (Iterator<VPLMBusObject> iterator = childBOSet.iterator(); iterator
				.hasNext();) {

			VPLMBusObject childBO = iterator.next();

			if (!isPhantomObject(childBO)) { // Child object is not phantom
				Set<VPLMBusConnection> childConnInfo = childInfo.get(childBO);

				for (Iterator<VPLMBusConnection> connIterator = childConnInfo
						.iterator(); connIterator.hasNext();) {
					VPLMBusConnection visitedConn = connIterator.next();

					if (MdCollabVPMUtil.isVPMEntityVisibleInBOM(visitedConn)) {

						// Before returning false, the children already found invisible are still
						// pruned from the caller's map.
						for (Iterator removeIterator = keySetToRemove
								.iterator(); removeIterator.hasNext();) {
							childInfo.remove(removeIterator.next());
						}

						success = false;
						return success;
					}
					// This runs once per invisible connection; the set absorbs repeats of the same
					// child.
					keySetToRemove.add(childBO);
				}

			}
		}

		// The loop body is empty: the removal is done in the update clause.
		Iterator removeIterator;
		for (removeIterator = keySetToRemove.iterator(); removeIterator
				.hasNext(); childInfo.remove(removeIterator.next()))
			;
		return success;
	}

	/**
	 * Maintains a list of objects where each object does not have a way in
	 * product structure.
	 * 
	 * @param boObject
	 * @throws VPLMIntegException
	 */
	protected void addToLeafChildrenMap(VPLMBusObject boObject)
			throws VPLMIntegException {

		StructureTypes strcType = null;

		strcType = StructureTypes.getStructureType(m_collabSession.getContext(),
				m_collabSession.getParamObject(), boObject);

		Set<VPLMBusObject> leafChildrenSet = null;
		// Leaf objects are grouped by structure type; the set absorbs duplicates.
		if (null == (leafChildrenSet = m_leafChildrenMap.get(strcType))) {
			leafChildrenSet = new HashSet<VPLMBusObject>();
			m_leafChildrenMap.put(strcType, leafChildrenSet);
		}

		leafChildrenSet.add(boObject);
	}

	/**
	 * method to update phantom information to validate mapping on phantom
	 * boToValidte and phantomChild is mandatory. Once it is phantom then it has
	 * to be mapped.. between boToValidate and phantomObj at least connection
	 * between should be EBOM.
	 */
	@Override
	public void updatePhantomInformation(VPLMBusObject i_boToValidate,
			boolean boToValidateIsPhantom, VPLMBusObject i_childObj,
			boolean childIsPhantom, VPLMBusConnection i_connectionToMap,
			boolean isEBOM) throws VPLMIntegException {

		getInfoManagerObject(m_collabSession, i_boToValidate)
		.updatePhantomInformation(i_boToValidate, boToValidateIsPhantom,
				i_childObj, childIsPhantom, i_connectionToMap);

	}

	/**
	 * To maintain the list of expanded objects so that they are not traversed
	 * while the model navigation
	 * 
	 * @param objToExpand
	 * @throws VPLMIntegException
	 */
	protected void updateExpandedObjectInfo(
			VPLMIntegCollaborationSession collabSession,
			VPLMBusObject objToExpand) throws VPLMIntegException {

		getInfoManagerObject(m_collabSession, objToExpand).addExpandedObjectInfo(objToExpand);
	}

	/**
	 * Call this after dealing with model elements when the reported structure
	 * has to be maintained.
	 * 
	 * @param toGenerateConnection
	 * @throws VPLMIntegException
	 */
	@Override
	public void synchronizeNavigationRelations(
			VPLMIntegCollaborationSession i_coll, boolean toGenerateConnection)
					throws VPLMIntegException {

		Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> structureMap = null;

		// The merged map spans all structure types, so each relationship adapter can resolve
		// mappings recorded by another type's manager.
		Map<VPLMBusObject, Map> resultMap = getAllObjsInfoMap();

		Map.Entry<StructureTypes, BOInfoManager> mapEntry = null;
		StructureTypes strcType = null;
		BOInfoManager boInfoMngr = null;

		for (Iterator<Map.Entry<StructureTypes, BOInfoManager>> iterator = m_infoManagerMap
				.entrySet().iterator(); iterator.hasNext();) {

			mapEntry = iterator.next();

			strcType = mapEntry.getKey();
			boInfoMngr = mapEntry.getValue();

			structureMap = boInfoMngr.geParentChildrenNavRelMap();

			Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomDataToSync = boInfoMngr
					.getPhantomDataToSync(i_coll.getContext());

			boolean toExpandPhantoms = boInfoMngr
					.toExpandMappedBOsPhantomChildren();

			VPLMIntegRelationshipSyncFactory rsFact = new VPLMIntegRelationshipSyncFactory();

			// A fresh factory per type carries toGenerateConnection into the adapter it builds.
			rsFact.setResolvedEBOM(toGenerateConnection);

			VPLMIntegRelationshipSyncInterface infFact = rsFact
					.getRelationshipSyncAdapter(strcType);

			infFact.synchronizeNavigationRelations(i_coll, structureMap,
					resultMap, phantomDataToSync, toExpandPhantoms,
					boInfoMngr.isVPMControlled, toGenerateConnection);
		}
	}

	/**
	 * There is one manager per structure type, created on first request and cached. Types without
	 * a dedicated case get a DefaultBOInfoManager, so the result is never null. Every later object
	 * of the same type shares that manager.
	 */
	private BOInfoManager getInfoManagerObject(
			VPLMIntegCollaborationSession i_collabSession,
			VPLMBusObject i_srcBusObj) throws VPLMIntegException {

		BOInfoManager infoMngrObj = null;

		StructureTypes strcType = StructureTypes.getStructureType(
				i_collabSession.getContext(), i_collabSession.getParamObject(),
				i_srcBusObj);

		infoMngrObj = m_infoManagerMap.get(strcType);

		if (null == infoMngrObj) {
			switch (strcType) {

			case ENG:
			case PRODUCTION:
			case FTR:
			case ECC:
			case CHANGE_OBJECT:
			case DEFAULT_WEB:

				infoMngrObj = new WebControlBOInfoManager();

				break;

			case LIBRARY:

				infoMngrObj = new LibraryBOInfoManager();

				break;

			case DEFAULT_VPM:
			case VPM_PS:

				infoMngrObj = new VPMControlBOInfoManager();

				break;
			case CATALOG:
				infoMngrObj = new CatalogBOInfoManager();

				break;

			default:

				infoMngrObj = new DefaultBOInfoManager();

				break;
			}

			m_infoManagerMap.put(strcType, infoMngrObj);
		}
		return infoMngrObj;
	}

	/**
	 * When two structure types hold the same key, the manager iterated later wins, and HashMap
	 * iteration order is unspecified.
	 */
	private Map<VPLMBusObject, Map> getAllObjsInfoMap() {

		Map totalMap = new HashMap();

		Map.Entry<StructureTypes, BOInfoManager> mapEntry;
		for (Iterator iterator = m_infoManagerMap.entrySet().iterator(); iterator.hasNext();) {
			mapEntry = (Map.Entry) iterator.next();
			totalMap.putAll(mapEntry.getValue()
					.getAllObjectInfo());
		}

		return totalMap;
	}

	/**
	 * Abstract class to be used to extend the management of processed BOs info
	 */
	abstract class BOInfoManager {

		/**
		 * Null here. Every subclass constructor must assign it before addToParentChildNavRelMap or
		 * isParentOfANonPhantomChild runs.
		 */
		protected Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> parentChildrenNavRelsMap = null;

		protected Map<VPLMBusObject, Map> boIdBOMappedObjsMap = new HashMap<VPLMBusObject, Map>();

		protected Map<VPLMBusObject, Map> prevRevBOIdBOMappedObjsMap = new HashMap<VPLMBusObject, Map>();

		/**
		 * Map that maintains the info of mapped object of other non control side
		 * object
		 * i.e., under PR over ENO case this will have Physical - ENO mapping
		 * information
		 * under PR over PHY,it will have Reference object - Physical mapping
		 * information.
		 * This info is maintained at phantom to find whether to sync this object
		 * or not
		 * depending up on phantoms of other control.
		 */
		protected final Map<VPLMBusObject, Map> otherCntrlBOIdBOMappedObjsMap = new HashMap<VPLMBusObject, Map>();

		protected boolean isVPMControlled = false;

		protected Set<VPLMBusObject> phantomObjectSet = new HashSet<VPLMBusObject>();

		protected VPLMIntegPhantomChainsInfoManager phantomChainsInfo = new VPLMIntegPhantomChainsInfoManager();

		// required to know if the object has expanded or not.
		protected Set<VPLMBusObject> expandedObjectSet = new HashSet<VPLMBusObject>();

		/**
		 * Method to return list of objects to transfer the control on V5 side.
		 * 
		 * @param collab
		 */
		protected abstract List<PLMxReferenceEntity> getListOfVPMReferencesForTC(
				VPLMIntegCollaborationSession collab)
						throws VPLMIntegException;

		/**
		 * Implementation specific
		 *
		 * Method to return the List of Phantom data to create.the navigation
		 * relation on V5 side.
		 *
		 * Key of the Map is source PHYSICAL BO and value of the map is parents
		 * information
		 *
		 * @param context
		 */
		protected abstract Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> getPhantomDataToSync(Context context)
				throws VPLMIntegException;

		/**
		 *
		 * Abstract Method to return whether or not to expand the mapped objects
		 * of the
		 * phantoms.
		 *
		 * @return true OR false
		 */
		protected abstract boolean toExpandMappedBOsPhantomChildren();

		protected boolean isSynchronized(VPLMBusObject i_busObj,
				Map<VPLMBusObject, Map> i_boIdBOMappedObjsMap, Map i_syncInfo) {

			boolean synced = false;

			Map objInfo = i_boIdBOMappedObjsMap.get(i_busObj);

			if (null != objInfo && !objInfo.isEmpty()) {

				synced = true;

				// Callers may pass a Hashtable, which rejects null values. The records built by
				// addMappedBOInfo and addMappedObjBOInfoForOtherControlObj hold only non-null
				// values.
				i_syncInfo.putAll(objInfo);
			}

			return synced;
		}

		protected Map<VPLMBusObject, Map> getAllObjectInfo() {

			// Later putAll calls win on shared keys: a previous-revision record replaces an
			// other-control record, which replaces a main record. The lookups below give the main
			// map precedence, so this merged view and getMappedBusObject can differ for an object
			// present in several maps.
			Map allObjectInfo = new HashMap(boIdBOMappedObjsMap.size()
					+ otherCntrlBOIdBOMappedObjsMap.size()
					+ prevRevBOIdBOMappedObjsMap.size());

			allObjectInfo.putAll(boIdBOMappedObjsMap);
			allObjectInfo.putAll(otherCntrlBOIdBOMappedObjsMap);
			allObjectInfo.putAll(prevRevBOIdBOMappedObjsMap);

			return allObjectInfo;
		}

		protected boolean isSynchronized(VPLMBusObject i_busObj, Map i_syncInfo) {

			boolean synced = false;

			// Search order is current objects, then previous revisions, then other-control
			// mappings. The first non-empty record is copied into i_syncInfo.
			synced = this.isSynchronized(i_busObj, boIdBOMappedObjsMap,
					i_syncInfo);

			if (!synced) {
				synced = this.isSynchronized(i_busObj,
						prevRevBOIdBOMappedObjsMap, i_syncInfo);
			}

			if (!synced) {
				synced = this.isSynchronized(i_busObj,
						otherCntrlBOIdBOMappedObjsMap, i_syncInfo);
			}

			return synced;
		}

		protected boolean isPhantomObject(VPLMBusObject i_busObj) {

			boolean phantom = phantomObjectSet.contains(i_busObj);

			return phantom;
		}

		protected Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> geParentChildrenNavRelMap() {

			return parentChildrenNavRelsMap;
		}

		protected void addPhantomObjectInfo(VPLMBusObject i_busObj) {

			phantomObjectSet.add(i_busObj);
		}

		protected void addExpandedObjectInfo(VPLMBusObject i_busObj) {

			expandedObjectSet.add(i_busObj);
		}

		protected boolean isThisObjectExpanded(VPLMBusObject i_busObj) {

			boolean expanded = expandedObjectSet.contains(i_busObj);

			return expanded;
		}

		protected PLMxReferenceEntity getMappedRefEntity(VPLMBusObject prntObject) {

			PLMxReferenceEntity mappedRefEntity = null;
			Map prntObjInfo = boIdBOMappedObjsMap.get(prntObject);

			if (null != prntObjInfo) {

				mappedRefEntity = (PLMxReferenceEntity) prntObjInfo
						.get("MAPPED_REFERENCE_OBJECT");
			}

			if (null == mappedRefEntity) {
				prntObjInfo = otherCntrlBOIdBOMappedObjsMap.get(prntObject);

				if (null != prntObjInfo) {

					mappedRefEntity = (PLMxReferenceEntity) prntObjInfo
							.get("MAPPED_REFERENCE_OBJECT");
				}
			}

			if (null == mappedRefEntity) {
				prntObjInfo = prevRevBOIdBOMappedObjsMap.get(prntObject);

				if (null != prntObjInfo) {

					mappedRefEntity = (PLMxReferenceEntity) prntObjInfo
							.get("MAPPED_REFERENCE_OBJECT");
				}
			}

			return mappedRefEntity;
		}

		/**
		 * @param boObject
		 * @return
		 */
		protected VPLMBusObject getMappedBusObject(VPLMBusObject boObject) {

			VPLMBusObject mappedBusObj = null;
			Map parentObjInfo = boIdBOMappedObjsMap.get(boObject);

			if (null != parentObjInfo) {

				mappedBusObj = (VPLMBusObject) parentObjInfo
						.get("MAPPED_BUSINESS_OBJECT");
			}

			if (null == mappedBusObj) {
				parentObjInfo = otherCntrlBOIdBOMappedObjsMap.get(boObject);

				if (null != parentObjInfo) {

					mappedBusObj = (VPLMBusObject) parentObjInfo
							.get("MAPPED_BUSINESS_OBJECT");
				}
			}

			if (null == mappedBusObj) {
				parentObjInfo = prevRevBOIdBOMappedObjsMap.get(boObject);

				if (null != parentObjInfo) {

					mappedBusObj = (VPLMBusObject) parentObjInfo
							.get("MAPPED_BUSINESS_OBJECT");
				}
			}

			return mappedBusObj;
		}

		/**
		 * @param i_prntBOOutInfo
		 * @param i_childBusObject
		 * @param i_connBusObject
		 */
		protected void addToParentChildNavRelMap(VPLMBusObject i_prntBOOutInfo,
				VPLMBusObject i_childBusObject, VPLMBusConnection i_connBusObject) {

			// A null parent (top level) records nothing. A null connection still registers the
			// child with an empty set, and that is enough for isAParent to report the parent.
			if (null != i_prntBOOutInfo) {

				Map<VPLMBusObject, Set<VPLMBusConnection>> prntInfo = parentChildrenNavRelsMap
						.get(i_prntBOOutInfo);

				if (null == prntInfo) {

					prntInfo = new HashMap<VPLMBusObject, Set<VPLMBusConnection>>(
							0);

					parentChildrenNavRelsMap.put(i_prntBOOutInfo, prntInfo);
				}

				Set<VPLMBusConnection> connInfo = prntInfo
						.get(i_childBusObject);

				if (null == connInfo) {

					connInfo = new HashSet<VPLMBusConnection>(
							null == i_connBusObject ? 0 : 1);

					prntInfo.put(i_childBusObject, connInfo);
				}

				if (null != i_connBusObject) {

					connInfo.add(i_connBusObject);
				}
			}
		}

		/**
		 * @param srcObj
		 * @param mappedBusObj
		 * @param mappedProxyRef
		 * @param isPrevRev
		 * @param isCloneOrNewRev
		 */
		protected void addMappedBOInfo(VPLMBusObject srcObj,
				VPLMBusObject mappedBusObj, PLMxReferenceEntity mappedProxyRef,
				boolean isPrevRev, Boolean isCloneOrNewRev) {

			// isPrevRev only chooses the target map; the record shape is identical.
			if (isPrevRev) {

				addMappedBOInfo(srcObj, mappedBusObj, mappedProxyRef,
						prevRevBOIdBOMappedObjsMap, isCloneOrNewRev);
			} else {

				addMappedBOInfo(srcObj, mappedBusObj, mappedProxyRef,
						boIdBOMappedObjsMap, isCloneOrNewRev);
			}
		}

		/**
		 * @param boObject
		 * @param mappedBusObj
		 * @param mappedProxyRef
		 * @param i_map
		 * @param isCloneOrNewRev
		 */
		private void addMappedBOInfo(VPLMBusObject boObject,
				VPLMBusObject mappedBusObj, PLMxReferenceEntity mappedProxyRef,
				Map<VPLMBusObject, Map> i_map, Boolean isCloneOrNewRev) {

			Map srcObjInfo = i_map.get(boObject);

			if (null == srcObjInfo) {

				srcObjInfo = new HashMap(4);

				i_map.put(boObject, srcObjInfo);
			}

			// BUSINESS_OBJECT is always written, so even a call with no mapping creates a
			// non-empty record, and the object then counts as synchronized. Mapped values are only
			// written when non-null, so a later call with nulls keeps the earlier mappings.
			srcObjInfo.put("BUSINESS_OBJECT", boObject);

			if (null != mappedBusObj) {

				srcObjInfo.put("MAPPED_BUSINESS_OBJECT", mappedBusObj);
			}

			if (null != mappedProxyRef) {

				srcObjInfo.put("MAPPED_REFERENCE_OBJECT", mappedProxyRef);
			}

			if (null != isCloneOrNewRev) {

				srcObjInfo.put("CLONE_OR_REVISION",
						isCloneOrNewRev);
			}
		}

		/**
		 * @param boObjectSrc
		 * @param boToValidateIsPhantom
		 * @param i_childObj
		 * @param childIsPhantom
		 * @param i_connectionToMap
		 */
		protected void updatePhantomInformation(VPLMBusObject boObjectSrc,
				boolean boToValidateIsPhantom, VPLMBusObject i_childObj,
				boolean childIsPhantom, VPLMBusConnection i_connectionToMap) {

			phantomChainsInfo.updatePhantomInformation(boObjectSrc,
					boToValidateIsPhantom, i_childObj, childIsPhantom,
					i_connectionToMap);
		}

		/**
		 * @param i_prntBoObj
		 * @return
		 */
		protected boolean isAParent(VPLMBusObject i_prntBoObj) {

			boolean isParent = false;

			// Non-phantom links are checked before phantom chains.
			isParent = isParentOfANonPhantomChild(i_prntBoObj);

			if (!isParent) {

				isParent = phantomChainsInfo
						.isParentOfAPhantomChain(i_prntBoObj);
			}

			return isParent;
		}

		/**
		 * @param i_prntBoObj
		 * @return
		 */
		private boolean isParentOfANonPhantomChild(VPLMBusObject i_prntBoObj) {

			boolean isParent = false;
			Map nonPhantomChildrenInfo = parentChildrenNavRelsMap
					.get(i_prntBoObj);

			if (null != nonPhantomChildrenInfo) {

				// Only emptiness of the child map is checked, so a parent whose children have no
				// connections still counts.
				isParent = !(nonPhantomChildrenInfo.isEmpty());
			}

			return isParent;
		}

		/**
		 * Method to add to other control mapped object info,info object Key
		 * source and value mapped
		 * 
		 * @param srcBo
		 * @param mappedBusObj
		 * @param mappedProxyRef
		 * @param isCloneOrNewRev
		 */
		protected void addMappedObjBOInfoForOtherControlObj(
				VPLMBusObject srcBo, VPLMBusObject mappedBusObj,
				PLMxReferenceEntity mappedProxyRef, Boolean isCloneOrNewRev) {

			Map srcObjInfo = otherCntrlBOIdBOMappedObjsMap.get(srcBo);

			if (null == srcObjInfo) {

				srcObjInfo = new HashMap(4);

				otherCntrlBOIdBOMappedObjsMap.put(srcBo, srcObjInfo);
			}

			srcObjInfo.put("BUSINESS_OBJECT", srcBo);

			if (null != mappedBusObj) {

				srcObjInfo.put("MAPPED_BUSINESS_OBJECT", mappedBusObj);
			}

			if (null != mappedProxyRef) {

				srcObjInfo.put("MAPPED_REFERENCE_OBJECT", mappedProxyRef);
			}

			if (null != isCloneOrNewRev) {

				srcObjInfo.put("CLONE_OR_REVISION",
						isCloneOrNewRev);
			}
		}

	}

	/**
	 * Manager for ENG, PRODUCTION, FTR, ECC, CHANGE_OBJECT and DEFAULT_WEB structures.
	 */
	class WebControlBOInfoManager extends BOInfoManager {

		WebControlBOInfoManager() {

			parentChildrenNavRelsMap = new HashMap<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>();
		}

		@Override
		protected List<PLMxReferenceEntity> getListOfVPMReferencesForTC(
				VPLMIntegCollaborationSession collab)
						throws VPLMIntegException {
			List<PLMxReferenceEntity> objsToTrnsfrCntrl = null;

			// When no object was recorded, nothing is counted or reported and null is returned.
			if (!boIdBOMappedObjsMap.isEmpty()) {

				int objCount = boIdBOMappedObjsMap.size();
				// The counter is labelled with the type of one key only; with mixed types, HashMap
				// order makes that an arbitrary one. get() cannot fail because the map was checked
				// non-empty above.
				String objType = boIdBOMappedObjsMap.keySet().stream().findFirst().get().getBasicTypeName();
				collab.getReporter().setSyncCounters("Object control transferred", objType, objCount);

				objsToTrnsfrCntrl = new ArrayList<PLMxReferenceEntity>(
						boIdBOMappedObjsMap.size());
				for (Iterator<Map.Entry<VPLMBusObject, Map>> iterator = boIdBOMappedObjsMap
						.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<VPLMBusObject, Map> mappedObjEntr = iterator.next();

					VPLMBusObject srcObject = mappedObjEntr.getKey();

					objsToTrnsfrCntrl.add((PLMxReferenceEntity) mappedObjEntr
							.getValue().get("MAPPED_REFERENCE_OBJECT"));

					// For TRACEABILITY purpose adding the message to the
					// reporter
					collab.getReporter().addMessageToReport(
							collab.getContext(),
							collab.getResultHash(),
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.ObjectControlTransfer",
							new Object[] { srcObject,
									"physical" });
				}
				int relCount = 0;
				String relType = null;
				for (Iterator<Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>> parentIterator = parentChildrenNavRelsMap
						.entrySet().iterator(); parentIterator.hasNext();) {

					Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> entry = parentIterator
							.next();

					for (Iterator<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> iterator = entry
							.getValue().entrySet().iterator(); iterator
							.hasNext();) {

						Set<VPLMBusConnection> valueObjectSet = iterator
								.next().getValue();

						for (Iterator<VPLMBusConnection> connIterator = valueObjectSet
								.iterator(); connIterator.hasNext();) {
							VPLMBusConnection conn = connIterator.next();

							// relType comes from the first connection met, so the whole
							// relationship total is reported under that single type.
							if (null == relType) {
								relType = conn.getBasicTypeName();
							}

							String quantity = conn.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
							if (VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(collab.getContext())) {
								if (!(conn.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE)
										.equalsIgnoreCase("EA (each)")
										|| MDCollabMatrixUtil.isReleasedPart(collab.getContext(), conn.getForesideObject()))) {
									quantity = "1";
								}
							}
							// Quantities are parsed as doubles and truncated: "2.5" counts 2, and
							// null or empty counts 0. With the UOM behaviour active, a connection
							// whose unit is not "EA (each)" and whose foreside object is not
							// released counts 1 whatever its quantity. Example: unit "kg",
							// quantity "3.7" on an unreleased part adds 1, while "EA (each)" with
							// "3.7" adds 3.
							relCount += Double.valueOf(quantity == null || quantity.isEmpty() ? "0" : quantity).intValue();

							collab.getReporter().addMessageToReport(
									collab.getContext(),
									collab.getResultHash(),
									"emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Success.RelationshipControlTransfer",
									new Object[] { conn.getBacksideObject(),
											conn, "physical" });
						}
					}
				}
				// No relationship counter is set when the total is zero, which includes the case
				// where every quantity is 0 or empty.
				if (relCount > 0) {
					collab.getReporter().setSyncCounters("relationship control transferred", relType, relCount);
				}
			}

			return objsToTrnsfrCntrl;
		}

		/**
		 * Key is Physical
		 * value is parent information
		 */
		@Override
		protected Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> getPhantomDataToSync(Context context)
				throws VPLMIntegException {

			// Web managers pass false here; the VPM and default managers pass true.
			return phantomChainsInfo.getPhantomDataToSync(context, false);
		}

		@Override
		protected boolean toExpandMappedBOsPhantomChildren() {

			// Only web-controlled structures expand the phantom children of mapped objects.
			return true;
		}

	}

	/**
	 * Manager for LIBRARY: web phantom handling with ordered links and per-item counters.
	 */
	class LibraryBOInfoManager extends WebControlBOInfoManager {

		LibraryBOInfoManager() {

			// Iteration during reporting follows the order in which links were added. This
			// replaces the HashMap set by the WebControl constructor.
			parentChildrenNavRelsMap = new LinkedHashMap<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>();
		}

		@Override
		protected List<PLMxReferenceEntity> getListOfVPMReferencesForTC(
				VPLMIntegCollaborationSession collab)
						throws VPLMIntegException {
			List<PLMxReferenceEntity> objsToTrnsfrCntrl = null;

			if (!boIdBOMappedObjsMap.isEmpty()) {

				objsToTrnsfrCntrl = new ArrayList<PLMxReferenceEntity>(
						boIdBOMappedObjsMap.size());
				for (Iterator<Map.Entry<VPLMBusObject, Map>> iterator = boIdBOMappedObjsMap
						.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<VPLMBusObject, Map> mappedObjEntr = iterator.next();

					VPLMBusObject srcObject = mappedObjEntr.getKey();

					objsToTrnsfrCntrl.add((PLMxReferenceEntity) mappedObjEntr
							.getValue().get("MAPPED_REFERENCE_OBJECT"));

					// For TRACEABILITY purpose adding the message to the
					// reporter
					collab.getReporter().addMessageToReport(
							collab.getContext(),
							collab.getResultHash(),
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.ObjectControlTransfer",
							new Object[] { srcObject,
									"physical" });

					// Library counters are set one object at a time with each object's own type,
					// rather than as one total.
					collab.getReporter()
					.setSyncCounters("Object control transferred",
							srcObject.getBasicTypeName(), 1);
				}

				for (Iterator<Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>> parentIterator = parentChildrenNavRelsMap
						.entrySet().iterator(); parentIterator.hasNext();) {

					Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> entry = parentIterator
							.next();

					for (Iterator<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> iterator = entry
							.getValue().entrySet().iterator(); iterator
							.hasNext();) {

						Set<VPLMBusConnection> valueObjectSet = iterator
								.next().getValue();

						for (Iterator<VPLMBusConnection> connIterator = valueObjectSet
								.iterator(); connIterator.hasNext();) {

							VPLMBusConnection conn = connIterator
									.next();

							collab.getReporter()
							.setSyncCounters("relationship control transferred",
									conn.getBasicTypeName(), 1);

							collab.getReporter().addMessageToReport(
									collab.getContext(),
									collab.getResultHash(),
									"emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Success.RelationshipControlTransfer",
									new Object[] { conn.getBacksideObject(),
											conn, "physical" });
						}
					}
				}
			}

			return objsToTrnsfrCntrl;
		}

	}

	/**
	 * Manager for DEFAULT_VPM and VPM_PS, and the base of the catalog manager.
	 */
	class VPMControlBOInfoManager extends BOInfoManager {

		VPMControlBOInfoManager() {

			super();

			parentChildrenNavRelsMap = new HashMap<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>();

			// Passed to the relationship adapter in synchronizeNavigationRelations.
			isVPMControlled = true;
		}

		/**
		 * Method to return list of objects to transfer control on ENO side
		 * 
		 * @param collab
		 */
		@Override
		protected List<PLMxReferenceEntity> getListOfVPMReferencesForTC(
				VPLMIntegCollaborationSession collab)
						throws VPLMIntegException {
			List<PLMxReferenceEntity> objsToTrnsfrCntrl = null;

			if (!boIdBOMappedObjsMap.isEmpty()) {

				// As in the web manager, the object counter carries the type of one arbitrary key.
				int objCount = boIdBOMappedObjsMap.size();
				String objType = boIdBOMappedObjsMap.keySet().stream().findFirst().get().getBasicTypeName();
				collab.getReporter().setSyncCounters("Object control transferred", objType, objCount);

				// The capacity includes phantoms, which are appended after the mapped objects.
				objsToTrnsfrCntrl = new ArrayList<PLMxReferenceEntity>(
						boIdBOMappedObjsMap.size() + phantomObjectSet.size());

				VPLMBusObject srcObject = null;

				for (Iterator<Map> iterator = boIdBOMappedObjsMap.values()
						.iterator(); iterator.hasNext();) {

					Map object = iterator.next();
					// Unlike the web manager, the list holds the VPM handle of the source object
					// itself, not the mapped reference object.
					srcObject = (VPLMBusObject) object.get("BUSINESS_OBJECT");

					// Id is provided for source object

					objsToTrnsfrCntrl.add(srcObject
							.getHandlerForVPM(collab.getCoreModelerSession()));

					// For TRACEABILITY purpose adding the message to the
					// reporter
					collab.getReporter().addMessageToReport(
							collab.getContext(),
							collab.getResultHash(),
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.ObjectControlTransfer",
							new Object[] { srcObject,
									"Enterprise App" });
				}

				// Phantoms are transferred as well, although they never enter boIdBOMappedObjsMap.
				for (Iterator<VPLMBusObject> actualPhantomBOIterator = phantomObjectSet
						.iterator(); actualPhantomBOIterator.hasNext();) {

					VPLMBusObject vpmObj = actualPhantomBOIterator.next();
					objsToTrnsfrCntrl.add(vpmObj
							.getHandlerForVPM(collab.getCoreModelerSession()));
				}
				int relCount = 0;
				String relType = null;
				// adding HUB to HUB (relationship)
				Set<Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>> parentEntrySet = parentChildrenNavRelsMap.entrySet();
				Iterator<Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>> parentIterator = parentEntrySet.iterator();
				while (parentIterator.hasNext()) {
					Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> childMapEntry = parentIterator
							.next();
					Map<VPLMBusObject, Set<VPLMBusConnection>> childMap = childMapEntry
							.getValue();
					Set<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> childEntrySet = childMap.entrySet();
					Iterator<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> childIterator = childEntrySet.iterator();
					while (childIterator.hasNext()) {
						Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> connMapEntry = childIterator.next();
						Set<VPLMBusConnection> connMapSet = connMapEntry.getValue();
						// This counter adds connections, not quantity attributes as the web
						// manager does.
						relCount += connMapSet.size();
						Iterator<VPLMBusConnection> connMapIt = connMapSet.iterator();
						while (connMapIt.hasNext()) {
							VPLMBusConnection singleBusConnection = connMapIt
									.next();

							collab.getReporter().addMessageToReport(
									collab.getContext(),
									collab.getResultHash(),
									"emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Success.RelationshipControlTransfer",
									new Object[] {
											singleBusConnection.getBacksideObject(),
											singleBusConnection,
											"Enterprise App" });
							if (null == relType) {
								relType = singleBusConnection.getBasicTypeName();
							}
						}
					}
				}

				// adding Phantom thread to HUB
				Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomConMap = getPhantomDataToSync(collab.getContext());
				// Connections of phantom chains are counted and reported in addition to the direct
				// links.
				Iterator<Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomIterator = phantomConMap.values().iterator();
				while (phantomIterator.hasNext()) {
					Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>> phantomConThreadMap = phantomIterator
							.next();
					Iterator<List<Map.Entry<Integer, Set<VPLMBusConnection>>>> phantomConThreadlistIt = phantomConThreadMap
							.values().iterator();
					while (phantomConThreadlistIt.hasNext()) {
						// phantomConThreadlistIt has a list type second object
						// does not matter, The goal is just to add in the
						// report the service does not need this second object.
						List<Map.Entry<Integer, Set<VPLMBusConnection>>> phantomConThreadList = phantomConThreadlistIt
								.next();
						Iterator<Map.Entry<Integer, Set<VPLMBusConnection>>> phantomConThreadListIt = phantomConThreadList
								.iterator();
						while (phantomConThreadListIt.hasNext()) {
							Map.Entry<Integer, Set<VPLMBusConnection>> entry = phantomConThreadListIt
									.next();
							Set<VPLMBusConnection> connMapSet = entry
									.getValue();
							relCount += connMapSet.size();
							Iterator<VPLMBusConnection> connMapIt = connMapSet.iterator();
							while (connMapIt.hasNext()) {
								VPLMBusConnection singleBusConnection = connMapIt
										.next();

								collab.getReporter()
								.addMessageToReport(collab.getContext(),
										collab.getResultHash(),
										"emxVPLMSynchroStringResource",
										"emxVPLMSynchro.Success.RelationshipControlTransfer",
										new Object[] {
												singleBusConnection.getBacksideObject(),
												singleBusConnection,
												"Enterprise App" });
								if (null == relType) {
									relType = singleBusConnection.getBasicTypeName();
								}
							}
						}
					}
				}
				if (relCount > 0) {
					collab.getReporter().setSyncCounters("relationship control transferred", relType, relCount);
				}

			}

			return objsToTrnsfrCntrl;
		}

		/**
		 * Key is Physical
		 * value is parent information
		 */
		@Override
		protected Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> getPhantomDataToSync(Context context)
				throws VPLMIntegException {

			return phantomChainsInfo.getPhantomDataToSync(context, true);
		}

		@Override
		protected boolean toExpandMappedBOsPhantomChildren() {

			return false;
		}
	}

	/**
	 * Manager for CATALOG: VPM control with ordered links and per-item counters.
	 */
	class CatalogBOInfoManager extends VPMControlBOInfoManager {

		CatalogBOInfoManager() {

			super();

			// Replaces the HashMap set by the VPMControl constructor, so links keep insertion
			// order.
			parentChildrenNavRelsMap = new LinkedHashMap<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>();
		}

		/**
		 * Method to return list of objects to transfer control On ENO side
		 * 
		 * @param collab
		 */
		@Override
		protected List<PLMxReferenceEntity> getListOfVPMReferencesForTC(
				VPLMIntegCollaborationSession collab)
						throws VPLMIntegException {
			List<PLMxReferenceEntity> objsToTrnsfrCntrl = null;

			if (!boIdBOMappedObjsMap.isEmpty()) {

				objsToTrnsfrCntrl = new ArrayList<PLMxReferenceEntity>(
						boIdBOMappedObjsMap.size() + phantomObjectSet.size());

				VPLMBusObject srcObject = null;
				PLMxReferenceEntity referenceEntity = null;

				for (Iterator<Map> iterator = boIdBOMappedObjsMap.values()
						.iterator(); iterator.hasNext();) {

					Map object = iterator.next();
					srcObject = (VPLMBusObject) object.get("BUSINESS_OBJECT");

					// Id is provided for source object/object to be sync
					referenceEntity = srcObject
							.getHandlerForVPM(collab.getCoreModelerSession());
					objsToTrnsfrCntrl.add(referenceEntity);

					// For TRACEABILITY purpose adding the message to the
					// reporter

					collab.getReporter().addMessageToReport(
							collab.getContext(),
							collab.getResultHash(),
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.ObjectControlTransfer",
							new Object[] { referenceEntity, "Library" });
					// Catalog object counters use the reference entity's PLM type.
					collab.getReporter().setSyncCounters(
							"Object control transferred",
							referenceEntity.getPLMType(), 1);
				}

				// adding HUB to HUB (relationship)
				Set<Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>> parentEntrySet = parentChildrenNavRelsMap.entrySet();
				Iterator<Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>> parentIterator = parentEntrySet
						.iterator();
				while (parentIterator.hasNext()) {
					Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> childMapEntry = parentIterator
							.next();
					Map<VPLMBusObject, Set<VPLMBusConnection>> childMap = childMapEntry
							.getValue();
					Set<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> childEntrySet = childMap.entrySet();
					Iterator<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> childIterator = childEntrySet
							.iterator();
					while (childIterator.hasNext()) {
						Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> connMapEntry = childIterator
								.next();
						Set<VPLMBusConnection> connMapSet = connMapEntry
								.getValue();
						Iterator<VPLMBusConnection> connMapIt = connMapSet
								.iterator();
						while (connMapIt.hasNext()) {
							VPLMBusConnection singleBusConnection = connMapIt
									.next();

							collab.getReporter()
							.setSyncCounters("relationship control transferred",
									singleBusConnection.getBasicTypeName(), 1);

							collab.getReporter().addMessageToReport(
									collab.getContext(),
									collab.getResultHash(),
									"emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Success.RelationshipControlTransfer",
									new Object[] {
											singleBusConnection.getBacksideObject(),
											singleBusConnection, "Library" });
						}
					}
				}
			}

			return objsToTrnsfrCntrl;
		}

	}

	/**
	 * Default Implementation for Info Manager.
	 *
	 * To use to avoid null pointers if specific structure type's manager is not
	 * created.
	 */
	class DefaultBOInfoManager extends BOInfoManager {

		/**
		 * Used for any structure type without a dedicated case; it transfers nothing.
		 */
		DefaultBOInfoManager() {

			parentChildrenNavRelsMap = new HashMap<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>>();
		}

		@Override
		protected List<PLMxReferenceEntity> getListOfVPMReferencesForTC(
				VPLMIntegCollaborationSession collab)
						throws VPLMIntegException {

			return null;
		}

		/**
		 * Key is Physical
		 * value is parent information
		 */
		@Override
		protected Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> getPhantomDataToSync(Context context)
				throws VPLMIntegException {

			return phantomChainsInfo.getPhantomDataToSync(context, true);
		}

		@Override
		protected boolean toExpandMappedBOsPhantomChildren() {

			return false;
		}

	}

}
