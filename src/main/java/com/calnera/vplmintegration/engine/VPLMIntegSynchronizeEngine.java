package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Vault;
import matrix.util.MatrixException;

/**
 * Base engine for synchronization and control transfer
 */
public abstract class VPLMIntegSynchronizeEngine {

	/** Current modeler session */
	protected PLMCoreModelerSession session = null;

	/** Output result */
	protected Map resultHash = null;

	/** List of Object to sync */
	protected final List<VPLMBusObject> objectsToSync = new ArrayList<VPLMBusObject>();

	/** Sync Input Parameters */
	protected Map syncArgs = null;

	/** Indicates VPLMInteg initiated a new transaction */
	protected boolean myTrans = false;

	/** CURRENT ODT mode */
	protected boolean odt_mode = false;

	/**
	 * Vault of current context on entry of this class
	 */
	protected String userDefaultVault = "";

	/**
	 * In memory reporting tool
	 */
	protected VPLMIntegrationReporter reporter = null;

	protected String oldApp = "";

	protected String synchSource = "";

	protected PLMxIntegUtilityModeler utilityModeler = null;

	protected VPLMIntegCollaborationSession collabSession = null;

	protected VPLMIntegParamObject paramObject = null;

	/**
	 * List of Phantom References that needs to be processed for Transfer
	 * Control.
	 */
	protected List<PLMxReferenceEntity> phantomVPMRefsToProcessForTransferControl = null;

	/**
	 * Setting up the Adapter for synchronization or Control transfer
	 * 
	 * @param iContext
	 *            Current Context
	 * @param iArgs
	 *            Command arguments
	 * @throws VPLMIntegException
	 *             When a problem occurs
	 */
	public abstract void initialize(Context iContext, String[] iArgs)
			throws VPLMIntegException;

	/**
	 * Setting up the Adapter for synchronization or Control transfer
	 * 
	 * @param iContext
	 *            Current Context
	 * @throws VPLMIntegException
	 *             When a problem occurs
	 */
	protected void initialize(Context iContext) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(iContext,
				">> VPLMIntegSynchronizeEngine.initialize");

		try {
			// Captured before setContextApplicationToVPM replaces it, so finalizeSync can put it
			// back.
			this.oldApp = iContext.getApplication();
			this.resultHash = new Hashtable();
			this.synchSource = "ENG";

			// Start a transaction if none is active
			if (!iContext.isTransactionActive()) {
				iContext.start(true);
				// Records that this engine opened the transaction rather than joining the
				// caller's.
				myTrans = true;
			} else if (iContext.getTransactionType() == 1) {
				// Transaction type 1 is treated as read-only; initialization stops before any
				// context state (vault, application, custom data) has been changed.
				VPLMIntegTraceUtil.trace(iContext,
						"Error: Read only transaction cannot invoke Collaboration");
				// abort => cannot write within a ReadOnly transaction
				throw new VPLMIntegException(
						"Read only transaction cannot invoke Collaboration");
			}

			// Read before resetContext switches to the "vplm" vault; if the context has no vault,
			// userDefaultVault stays empty and finalizeSync resets to that.
			Vault vault = iContext.getVault();

			if (null != vault) {
				this.userDefaultVault = vault.getName();
			}
			try {
				// The same user and password are reused. On failure the trace is printed and
				// initialization continues in the vault that was already active.
				iContext.resetContext(iContext.getUser(),
						iContext.getPassword(), "vplm");
			} catch (Exception e) {
				e.printStackTrace(); // MQL Context cannot be acquired; ignore
			}

			// The list is final, so it is emptied rather than replaced to start a new run.
			objectsToSync.clear();
			MDCollabSessionUtils.setContextApplicationToVPM(iContext);

			// Set before the schema check, so a schema failure leaves IS_IN_SYNC on the context;
			// finalizeSync is where it is removed.
			setIsInSync(iContext);

			// Validate that schema is correctly installed and updated.
			validateSchemaInstallation(iContext);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(iContext,
				"<< VPLMIntegSynchronizeEngine.initialize");
	}

	/**
	 * Execution of synchronization or Control transfer
	 * 
	 * @param iContext
	 *            Current Context
	 * @return HashTable for Result containing successfully processed and
	 *         retained BO
	 * @throws VPLMIntegException
	 *             When a problem occurs
	 */
	public abstract Map execute(Context iContext) throws VPLMIntegException;

	/**
	 * Execution of synchronization or Control transfer in the context the engine was
	 * initialized in
	 * 
	 * @return the result table of the run (OPERATION_STATUS, ERROR_MESSAGE, REPORTER, ...)
	 * @throws VPLMIntegException
	 *             When a problem occurs
	 */
	public Map execute() throws VPLMIntegException {
		execute(getInitializedContext());
		return this.resultHash;
	}

	/**
	 * Restores the context state saved on initialization
	 * 
	 * @param iContext
	 *            Current Context
	 * @throws VPLMIntegException
	 *             When a problem occurs
	 */
	public void finalizeSync(Context iContext) throws VPLMIntegException {

		try {
			// The vault is restored first; if this throws, the custom data, environment caches and
			// application are left as the sync set them.
			iContext.resetVault(this.userDefaultVault);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}

		// SYNC_SOURCE is removed here even though initialize never sets it; it is only present if
		// setSyncSource was called.
		removeIsInSync(iContext); // restore context state
		removeSyncSource(iContext);
		// Environment variable caches are dropped so values read during the sync are not reused
		// afterwards.
		VPLMIntegrationEnvVariable.resetEnvVariableCaches();

		try {
			iContext.setApplication(oldApp);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Restores the context state saved on initialization, in the context the engine was
	 * initialized in
	 * 
	 * @throws VPLMIntegException
	 *             When a problem occurs
	 */
	public void finalizeSync() throws VPLMIntegException {
		finalizeSync(getInitializedContext());
	}

	/**
	 * Gives the synchronizer of an object, chosen from its type by {@link VPLMIntegSyncFactory}.
	 * 
	 * @param iContext
	 *            Current Context
	 * @param iObject
	 *            the object to synchronize
	 * @return the synchronizer
	 * @throws VPLMIntegException
	 *             When no synchronizer is mapped to the type of the object
	 */
	protected static IVPLMIntegSynchronizer getSynchronizer(Context iContext, VPLMBusObject iObject)
			throws VPLMIntegException {
		try {
			return VPLMIntegSyncFactory.getSynchronizer(iContext, iObject.getHandlerForADK());
		} catch (MatrixException e) {
			throw (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
		}
	}

	/**
	 * @return the context of the session built by initialize
	 * @throws VPLMIntegException
	 *             When the engine is not initialized
	 */
	private Context getInitializedContext() throws VPLMIntegException {
		if (null == this.collabSession) {
			throw new VPLMIntegException("The synchronization engine is not initialized");
		}
		return this.collabSession.getContext();
	}

	/**
	 * Accesses or creates the reporting tool attached to current engine.
	 * Returns the reporting tool
	 */
	public VPLMIntegrationReporter getReporter() {
		// Created on first call; later calls return the same instance.
		if (this.reporter == null) {

			this.reporter = new VPLMIntegrationReporter();
		}

		return this.reporter;
	}

	/**
	 * Builds the map which should be returned to the caller in case of an
	 * Exception.
	 * 
	 * @param iArgs
	 *            Command Args
	 * @param errorMsg
	 *            Exception Message
	 * @return Map (Return Map that caller will expect as result of operation).
	 */
	public static Map getResults(String[] iArgs, String errorMsg) {
		Map results = new Hashtable(1); // Return Map
		Map messages = new Hashtable(1);
		String id = "dummyId";
		// Result shape is {id -> {"ERROR_MESSAGES" -> [errorMsg]}}; ROOTID takes precedence over
		// IDLIST, and "dummyId" is used when unpacking fails or neither key is present.
		try {
			Map inputMap = (Map) JPO.unpackArgs(iArgs);

			// Get Input Parameters
			if (inputMap != null) { // Might not have arguments
				String rootId = (String) inputMap.get("ROOTID"); // Root ID
				List listOfIds = (List) inputMap.get("IDLIST"); // Selected
																// Object's id.

				if (rootId != null) {
					id = rootId;
				} else if (listOfIds != null) {
					// Only the first selected id is used. An empty list throws here and is caught
					// below, leaving "dummyId".
					id = (String) listOfIds.get(0);
				}
			}
		} catch (Exception aInputExp) {
			// doNothing
		}

		List message = new ArrayList(1);
		message.add(errorMsg);
		messages.put("ERROR_MESSAGES", message);
		results.put(id, messages);
		return results;
	}

	/**
	 * iReset false sets VPLMInteg-DuringSyncExecution to TRUE; iReset true unsets it.
	 */
	protected static void setSyncExecutionEnvVar(Context iContext,
			boolean iReset) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(iContext,
				">> VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar");

		String mqlCmd = "";

		try {

			if (!iReset) {
				// MQL Command for setting environment variable
				mqlCmd = "set env $1 $2;";
				VPLMIntegTraceUtil.traceMethodCall(
						iContext,
						"VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar",
						"MqlUtil.mqlCommand",
						new Object[] {
								iContext,
								mqlCmd,
								"VPLMInteg-DuringSyncExecution",
								"TRUE" });
				MqlUtil.mqlCommand(iContext, mqlCmd,
						new String[] { "VPLMInteg-DuringSyncExecution", "TRUE" });
				VPLMIntegTraceUtil.traceMethodReturn(
						iContext,
						"VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar",
						"MqlUtil.mqlCommand", new Object[0]);

			} else {

				// MQL Command for resetting environment variable
				mqlCmd = "unset env $1;";
				VPLMIntegTraceUtil.traceMethodCall(
						iContext,
						"VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar",
						"MqlUtil.mqlCommand",
						new Object[] { iContext, mqlCmd,
								"VPLMInteg-DuringSyncExecution" });
				MqlUtil.mqlCommand(iContext, mqlCmd,
						new String[] { "VPLMInteg-DuringSyncExecution" });
				VPLMIntegTraceUtil.traceMethodReturn(
						iContext,
						"VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar",
						"MqlUtil.mqlCommand", new Object[0]);
			}

		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(iContext,
				"<< VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar");
	}

	/**
	 * Stored as SYNC_SOURCE custom data; finalizeSync removes it.
	 */
	protected static void setSyncSource(Context iContext, String iSource)
			throws VPLMIntegException {

		try {

			iContext.setCustomData("SYNC_SOURCE", iSource);

		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Removes the IS_IN_SYNC custom data from the context
	 * 
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * 
	 * @throws VPLMIntegException
	 *             when failed to remove the custom data from context
	 */
	private static void removeIsInSync(Context context)
			throws VPLMIntegException {

		try {
			context.removeFromCustomData("IS_IN_SYNC");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	private static void removeSyncSource(Context context)
			throws VPLMIntegException {

		try {
			context.removeFromCustomData("SYNC_SOURCE");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Adds the IS_IN_SYNC custom data to the context
	 * 
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * 
	 * @throws VPLMIntegException
	 *             exception when failed to set the custom data on context
	 */
	private static void setIsInSync(Context context)
			throws VPLMIntegException {

		try {
			context.setCustomData("IS_IN_SYNC", "true");
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * To Test if the V_Name attribute is on type Part.
	 * 
	 * @throws VPLMIntegException
	 */
	private static void validateSchemaInstallation(Context iContext)
			throws VPLMIntegException {

		try {
			String mqlCmd = "print type $1 select $2 dump $3 terse";
			VPLMIntegTraceUtil.traceMethodCall(iContext,
					"VPLMIntegSynchronizeEngine.validateSchemaInstallation",
					"MqlUtil.mqlCommand", new Object[] { iContext, mqlCmd,
							"Part",
							"attribute[V_Name].name", "|" });
			String outputMsg = MqlUtil.mqlCommand(iContext, mqlCmd,
					new String[] { "Part", "attribute[V_Name].name", "|" });
			VPLMIntegTraceUtil.traceMethodReturn(iContext,
					"VPLMIntegSynchronizeEngine.validateSchemaInstallation",
					"MqlUtil.mqlCommand", new Object[0]);

			// Throw a new Exception if the SchemaInstallation fails.
			if (outputMsg == null || outputMsg.length() < 1) {
				// Empty output means type Part has no V_Name attribute, taken as an outdated
				// schema.
				throw new VPLMIntegException(iContext, null,
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Error.SchemaUpdateRequired",
						new Object[0]);
			}
		} catch (MatrixException aMtx) {
			throw new VPLMIntegException(aMtx);
		}
	}

	/**
	 * Sets Transfer Control to false if environment is cloud.
	 * 
	 * @param iContext
	 *            context object
	 * @param iIntegParams
	 *            Sync parameters
	 * @param iResultsMap
	 *            Result Map
	 * @return iIntegParams Sync parameters
	 * @throws VPLMIntegException
	 *             Exception in case of failed operation
	 */
	protected Map setTransferControlFalseIfItIsCLOUD(Context iContext,
			Map iIntegParams, Map iResultsMap) throws VPLMIntegException {

		if (VPLMxIntegrationUtilities.isCLOUDEnv(iContext)) {
			String transferControl = (String) iIntegParams
					.get("SYNC_AND_TRANSFER");

			if (null != transferControl
					&& transferControl
							.equalsIgnoreCase("give")) {
				// The caller's map is changed in place and the same map is returned; "give"
				// matches case-insensitively.
				iIntegParams.put("SYNC_AND_TRANSFER",
						"no");

				for (VPLMBusObject object : objectsToSync) {
					// Sets the root so that each warning is recorded against that object; one
					// warning is added per object to sync.
					reporter.setCurrentRootID(object.getIdForADK());
					collabSession.getReporter().addMessageToReport(iContext,
							iResultsMap, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Warning.TransferControlNotAllowed",
							new Object[0]);
				}
			}
		}
		return iIntegParams;
	}

	/**
	 * This method will process the control transfer on VPM representations and
	 * instances in a recursive manner.
	 * 
	 * @param iContext
	 *            context object
	 * @param iPLMReferenceEntity
	 *            Reference entity
	 * @param iObject
	 *            Reference Business Object
	 * @param iSyncParams
	 *            Sync Parameters
	 * @param iTransfer
	 *            Is transfer or not
	 * @throws VPLMIntegException
	 *             Exception in case of failed operation
	 * 
	 */
	protected void doProcessVPLMControlTransfer(Context iContext,
			PLMxReferenceEntity iPLMReferenceEntity, VPLMBusObject iObject,
			Map<String, ?> iSyncParams, boolean iTransfer)
			throws VPLMIntegException {

		VPLMIntegTraceUtil
				.trace(iContext,
						">> VPLMIntegSynchronizeEngineAdapterVPLM.doProcessVPLMControlTransfer");

		PLMxReferenceEntity newReference = iPLMReferenceEntity;

		try {
			// List of references for which parents should not be transfered.
			List listOfRefToAvoidParentTransfer = (List) iSyncParams
					.get("IDS_TO_TRANSFER_CONTROL");

			VPLMIntegTraceUtil.traceMethodCall(iContext,
					"VPLMIntegSynchronizeEngineAdapterVPLM.doProcessVPLMControlTransfer",
					"PLMCoreModelerSession.getModeler",
					new Object[] { "com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler" });
			// This local variable shadows the utilityModeler field.
			PLMxIntegUtilityModeler utilityModeler = (PLMxIntegUtilityModeler) this.collabSession.getCoreModelerSession().getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
			VPLMIntegTraceUtil
					.traceMethodReturn(iContext,
							"VPLMIntegSynchronizeEngineAdapterVPLM.doProcessVPLMControlTransfer",
							"PLMCoreModelerSession.getModeler", new Object[] { utilityModeler });

			// If the utility modeler cannot be obtained, the whole transfer is skipped without
			// error.
			if (null != utilityModeler) {
				// The business object is used only when no entity was passed; recursive calls pass
				// the entity and a null object.
				if (newReference == null && iObject != null) {
					newReference = iObject
							.getHandlerForVPM(this.collabSession
									.getCoreModelerSession());
				}
				VPLMIntegParamObject aParamObject = VPLMIntegParamObject
						.getInstance(
								iContext,
								"VPLMInteg-SynchParameters",
								"vplm");

				// Perform Control Transfer only if the Node is actually visible
				// in the BOM.
				if (MdCollabVPMUtil.isVPMEntityVisibleInBOM(new VPLMBusObject(
						iContext, newReference, 0))) {
					// Only the reference itself is gated on BOM visibility; the instances and
					// representations below are still examined even when the reference is a
					// phantom.
					utilityModeler.updateVPLMControl(this.collabSession,
							newReference, iTransfer, iSyncParams, false);
				}

				// The result of each loading call replaces newReference before instances are read.
				if (newReference != null) {
					/* Load the instances of the reference. */
					newReference = VPMUtil.loadInstancesForReference(
							this.collabSession.getContext(),
							this.collabSession.getCoreModelerSession(),
							newReference, false);
					newReference = VPMUtil.loadInstancesForReference(
							this.collabSession.getContext(),
							this.collabSession.getCoreModelerSession(),
							newReference, true);
				}

				// Initializing structures for holding Instances and
				// Representations.
				PLMxRefInstanceEntity plmNRefInstanceList[] = null;
				VPLMBusConnection allInsts[] = null;
				PLMxRepInstanceEntity plmNRepInstanceList[] = null;

				PLMxReferenceEntity currentReference = newReference;
				if (null != currentReference) {
					// For a 3D part no instances or representations are collected, so only the
					// part itself is processed.
					if (!VPMUtil.is3DPart(currentReference)) {

						// Get Rep Instances
						plmNRepInstanceList = currentReference.getRepInstances();
						// Get Ref Instances
						plmNRefInstanceList = currentReference.getRefInstances();

						// Get DEC instances
						PLMxRefInstanceEntity[] decInstances = VPLMxIntegrationUtilities
								.getDECRefInstances(iContext, this.collabSession.getCoreModelerSession(),
										currentReference, aParamObject);
						allInsts = new VPLMBusConnection[decInstances.length];
						for (int i = 0; i < decInstances.length; i++) {
							allInsts[i] = new VPLMBusConnection(iContext, decInstances[i], 1);
						}
					}
				}
				// Loop through instances.
				if (plmNRefInstanceList != null && plmNRefInstanceList.length > 0) {
					for (PLMxRefInstanceEntity childReferenceInstance : plmNRefInstanceList) {
						// Perform Control Transfer for only those Instances
						// that are visible in the BOM.
						if (MdCollabVPMUtil
								.isVPMEntityVisibleInBOM(new VPLMBusConnection(
										iContext, childReferenceInstance, 1))) {
							// A visible child instance is transferred even when its reference is
							// then skipped or recursed into.
							utilityModeler.updateVPLMControl(
									this.collabSession, childReferenceInstance,
									iTransfer, iSyncParams, false);

							PLMxReferenceEntity childRef = childReferenceInstance
									.getReference();

							// Process child references that are not visible in
							// the BOM (phantom references) recursively.
							if (childRef != null
									&& !listOfRefToAvoidParentTransfer
											.contains(childRef)
									&& !MdCollabVPMUtil
											.isVPMEntityVisibleInBOM(new VPLMBusObject(
													iContext, childRef, 0))) {
								// Force loading by PLMID to get all the
								// attributes.
								PLMxReferenceEntity childReference = VPMUtil
										.loadVPLMEntities(this.collabSession
												.getCoreModelerSession(),
												Arrays.asList(childRef
														.getPLMIdentifier()))
										.get(childRef.getPLMIdentifier());

								// Phantoms are collected only when a subclass has created this
								// list; recursion happens either way.
								if (null != this.phantomVPMRefsToProcessForTransferControl) {
									this.phantomVPMRefsToProcessForTransferControl
											.add(childReference);
								}

								// Recursion descends only into phantom references, so its depth
								// follows chains of references hidden from the BOM; visible child
								// references are not walked from here.
								doProcessVPLMControlTransfer(iContext,
										childReference, null, iSyncParams,
										iTransfer);
							}
						}
					}
				}

				// Process instance of DEC of interest for Control Transfer
				if (allInsts != null && allInsts.length > 0) {
					// DEC instances are transferred when visible but never recursed into.
					for (VPLMBusConnection inst : allInsts) {
						PLMxRefInstanceEntity refInstance = inst
								.getHandlerForVPM(this.collabSession
										.getCoreModelerSession());
						if (MdCollabVPMUtil.isVPMEntityVisibleInBOM(inst))
							utilityModeler.updateVPLMControl(
									this.collabSession, refInstance, iTransfer,
									iSyncParams, false);
					}
				}

				// Loop through Representation to Transfer the control
				if (plmNRepInstanceList != null) {
					PLMxRepInstanceEntity currentRepInst = null;

					for (int i = 0; i < plmNRepInstanceList.length; i++) {
						currentRepInst = plmNRepInstanceList[i];
						// DELETED_REP_INSTANCES holds PLM identifiers of representation instances
						// that must not be transferred.
						Set relatedReps = (Set) iSyncParams.get("DELETED_REP_INSTANCES");

						// Without that set, every visible representation instance is transferred.
						if (relatedReps == null) {
							if (MdCollabVPMUtil.isVPMEntityVisibleInBOM(new VPLMBusConnection(
									iContext, currentRepInst, 1))) {
								utilityModeler.updateVPLMControl(
										this.collabSession, currentRepInst,
										iTransfer, iSyncParams, false);
							}
						} else if (!relatedReps.contains(currentRepInst
								.getPLMIdentifier())
								&& MdCollabVPMUtil
										.isVPMEntityVisibleInBOM(new VPLMBusConnection(
												iContext, currentRepInst, 1))) {
							/*
							 * Calling control transfer only if the VPM Entity
							 * is visible in the BOM.
							 */
							utilityModeler.updateVPLMControl(
									this.collabSession, currentRepInst,
									iTransfer, iSyncParams, false);
						}
					}
				}
			}
		} catch (final Exception aE)
		{

			// Any failure, including one raised by a nested recursive call, is wrapped again with
			// the TransferFailed message naming the reference being processed at this level, which
			// may still be null.
			throw new VPLMIntegException(iContext, aE,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Error.TransferFailed",
					new Object[] { new VPLMBusObject(iContext, newReference,
							0) });
		}

		VPLMIntegTraceUtil
				.trace(iContext,
						"<< VPLMIntegSynchronizeEngineAdapterVPLM.doProcessVPLMControlTransfer");
	}
}
