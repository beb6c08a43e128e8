/*
 * Sets up a synchronization run from packed JPO arguments, then synchronizes each collected
 * business object and returns a map of per-object result maps. initialize must run first. It
 * switches the context vault to "vplm", starts a transaction if none is active, builds the object
 * list from ROOTID or IDLIST, opens a modeler session and creates the collaboration session.
 * execute loops over the objects through executePerBO, which stores a status map for each object
 * and then resets the shared result hash and reporter. finalizeSync restores the saved vault and,
 * while embedded is null, the previous application.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegCollaborationReporter;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Vault;
import matrix.util.MatrixException;

/**
 * Synchronization engine that synchronizes one root object or a list of
 * objects and collects one result map per object.
 */
class VPLMIntegSynchronizeEngineMatrix_API extends VPLMIntegSynchronizeEngineMatrix {
	/**
	 * While this stays null, finalizeSync restores the saved application on the context.
	 */
	private String embedded = null;
	/**
	 * Result maps keyed by ADK id, or by the fallback key from a failed initialize; a Hashtable
	 * rejects null keys and values.
	 */
	private final Map results = new Hashtable();

	/**
	 * idForADK here carries the vplmContext argument; when it is absent, the context's current
	 * role picks the session.
	 */
	protected static PLMCoreModelerSession getSession(Context context, String idForADK) throws VPLMIntegException {
		String role = idForADK;
		if (idForADK == null) {
			role = context.getRole();
		}

		return VPLMIntegSessionUtils.getSession(context, role);
	}

	/**
	 * Initializes the synchronization engine from the packed JPO arguments.
	 * 
	 * 
	 * @param context
	 *            The ENOVIA <code>Context</code> object.
	 * @param args
	 *            packed argument map containing ROOTID or IDLIST
	 * @throws VPLMIntegException
	 *             If program invokation failed
	 */
	@Override
	public void initialize(Context context, String args[]) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix.initialize");

		/*
		 * ======================================================================
		 * USAGE STEP 1: Initialize SYNCHRO Engine
		 * ======================================================================
		 * ==
		 */
		VPLMIntegStatistic statistic = new VPLMIntegStatistic("STEP 1: Initialize VPLMIntegSynchronizeEngineMatrix").beginEvent();

		super.initialize(context);
		String vplmContext = null;

		// Saves the user's vault name so finalizeSync can switch back after the work runs in
		// "vplm"; with no vault, userDefaultVault keeps its earlier value.
		Vault userVault = context.getVault();
		if (null != userVault) {
			userDefaultVault = userVault.getName();
		}
		context.setVault("vplm");

		/*
		 * ======================================================================
		 * USAGE STEP 2: Read the synchronization arguments
		 * ======================================================================
		 * ==
		 */
		String rootId = null;
		List idList = null;

		for (String arg : args) {
			VPLMIntegTraceUtil.trace(context, "Input Arg:" + arg);
		}
		try {
			// If unpacking yields null, this is only traced: rootId and idList stay null, no
			// objects are queued, and the session is still created.
			syncArgs = (Map) JPO.unpackArgs(args);

			if (syncArgs != null) {

				vplmContext = (String) syncArgs.get("vplmContext");
				rootId = (String) syncArgs.get("ROOTID");
				idList = (List) syncArgs.get("IDLIST");

				// Exactly one of ROOTID and IDLIST must be present. Both messages contain
				// "ROOTID", so the catch block reports them as they are rather than the generic
				// initialize error.
				if (rootId == null && idList == null) {
					throw new VPLMIntegException("Neither ROOTID nor IDLIST needs to be passed in the arguments");
				}
				if (rootId != null && idList != null) {
					throw new VPLMIntegException("Both ROOTID and IDLIST passed in the arguments");
				}
				setSynchArgs(context);
				
				if(VPLMIntegrationReporter.isNewReportActive) {
					reporter.collabReporter = new VPLMIntegCollaborationReporter(true, odt_mode);
				 }

				// Disable the sync commit when SYNC_COMMIT is "false".
				String isCommitStr = (String) syncArgs.get("SYNC_COMMIT");
				// Only the string "false", in any case, turns commit off; an absent key or any
				// other value leaves okToCommit unchanged.
				if (null != isCommitStr && isCommitStr.equalsIgnoreCase("false")) {
					okToCommit = false;
				}
				VPLMIntegTraceUtil.trace(context, "starting a new update transaction...");
				// myTrans records that this engine opened the transaction, which executePerBO
				// checks before starting a new one.
				if (!context.isTransactionActive()) {
					context.start(true);
					myTrans = true;
				}
				try {
					// A failing reset is only printed, and initialization goes on with the context
					// as it was.
					context.resetContext(context.getUser(), context.getPassword(), "vplm");
				} catch (Exception e) {
					e.printStackTrace();
				}

				VPLMIntegTraceUtil.trace(context, "current transaction status:" + context.isTransactionActive() + "   " + context.getTransactionType());

			} else {
				VPLMIntegTraceUtil.trace(context, "ERROR: packed ArgTable is null!");
			}

			/*
			 * ======================================================================
			 * Init belongs to INITIALIZE step
			 * ======================================================================
			 * ==
			 */
			objectsToSync.clear();
			// ROOTID queues one object. IDLIST queues objects in list order, and an id missing
			// from the lookup map queues a null entry.
			if (rootId != null) {
				VPLMBusObject vBO = new VPLMBusObject(context, rootId);
				objectsToSync.add(vBO);
			} else if (idList != null) {
				Map computedMap = VPLMBusObject.getObjectsByIds(context, idList);
				for (String id : (List<String>) idList) {
					((List) objectsToSync).add(computedMap.get(id));
				}
			}

			session = getSession(context, vplmContext);
			// A failed open is only traced; the modeler is still requested from the same session
			// next.
			try {
				session.openSession();
			} catch (Exception e) {
				VPLMIntegTraceUtil.trace(context, "WARNING: Could not Open Session");
			}

			paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
			utilityModeler = (PLMxIntegUtilityModeler) (Object) session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");

			collabSession = VPLMIntegCollaborationSession.getInstance(context, session, paramObject, utilityModeler, reporter, null /* no template */,
					resultHash);

			//Creating Map for transferControl IDs 
			Map colMap = collabSession.getResultHash();
			// Seeds an empty IDS_TO_TRANSFER_CONTROL list; executePerBO puts a fresh one back
			// after each object.
			colMap.put("IDS_TO_TRANSFER_CONTROL", new ArrayList());
		}

		catch (Exception e) {
			// Key for the failure entry: rootId, else the first id in IDLIST, else the empty
			// string. For IDLIST ["a","b"] the entry goes under "a".
			String idForADKKey = "";
			if (rootId != null) {
				idForADKKey = rootId;
			} else if (idList != null && !idList.isEmpty()) {
				idForADKKey = (String) idList.get(0);
			}

			String exceptionMessage = e.getMessage();

			// Messages that do not mention ROOTID are replaced for the report by the localized
			// initialize error, while ERROR_MESSAGE keeps the original text.
			if (exceptionMessage == null || exceptionMessage.indexOf("ROOTID") < 0) {
				exceptionMessage = VPLMIntegrationReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.Initialize", new Object[0]);
			}

			reporter.incrNumReqFailed();
			reporter.addMessageToReportError(context, exceptionMessage);

			resultHash.put("OPERATION_STATUS", "false");
			resultHash.put("ERROR_MESSAGE", e.getMessage());
			if (null != collabSession) {
				resultHash.putAll(collabSession.getResultHash());
			}
			results.put(idForADKKey, resultHash);

			// The failure entry is already in results when the wrapped exception leaves this
			// method.
			throw new VPLMIntegException(e);
		}

		// Reached only when initialization succeeded, since every failure path above rethrows.
		VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar(context, false);

		VPLMIntegSynchronizeEngine.setSyncSource(context, "ENT");

		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegSynchronizeEngineMatrix.initialize");
		statistic.endEvent();

	}

	@Override
	public void finalizeSync(Context context) throws VPLMIntegException {

		super.finalizeSync(context);
		// Switches back to the vault saved in initialize.
		context.setVault(userDefaultVault);

		if (embedded == null) {
			try {
				context.setApplication(oldApp);
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}
		}
	}

	/**
	 * <code>execute</code> runs the synchronization of every object to
	 * synchronize.
	 * 
	 * @param context {@link matrix.db.Context Context} the ematrix context
	 * @return {@link java.util.Map Map} Contains for key the ids of objects which
	 *         have been synchronized, each value is a Result Map which contains
	 *         information about objects which have been synchronized (children, ...) and the result of the
	 *         synchronization.
	 * @exception VPLMIntegException
	 *             If the synchronization of an object failed
	 */
	@Override
	public Map execute(Context context) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngineMatrix_API.execute");

		VPLMIntegStatistic statistic = new VPLMIntegStatistic("VPLMIntegSynchronizeEngineMatrix.execute").beginEvent();

		// The first object whose synchronization throws ends the loop; later objects are not
		// processed and no result map is returned.
		for (VPLMBusObject vBO : objectsToSync) {

			IVPLMIntegSynchronizer synIAlgo = getSynchronizer(context, vBO);
			try {

				executePerBO(collabSession, synIAlgo, vBO);
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
		}

		// Removes these two cache keys from the returned map, leaving the per-object entries.
		results.remove("VPLM_SYNC_OBJ_CACHE");
		results.remove("MATRIX_SYNC_OBJ_CACHE");

		VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizeEngineMatrix_API.execute");
		statistic.endEvent();

		return results;
	}

	@Override
	protected void executePerBO(VPLMIntegCollaborationSession colSess, IVPLMIntegSynchronizer synIAlgo, VPLMBusObject vBO) throws Exception {
		VPLMIntegTraceUtil.trace(colSess.getContext(),
				"current transaction status at execute entry:" + colSess.getContext().isTransactionActive() + "   " + colSess.getContext().getTransactionType());
		// Starts a new transaction only when this engine opened the first one and none is active
		// at entry; a failure to start is only printed.
		if (!colSess.getContext().isTransactionActive() && myTrans) {
			try {
				colSess.getContext().start(true);
				myTrans = true;
				colSess.getContext().setApplication("VPLM");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.executePerBO(colSess, synIAlgo, vBO);

		// Builds this object's status from the current reporter and result hash. A later object
		// with the same ADK id overwrites the entry.
		Map status = VPLMIntegrationReporter.getAPICallResultMap(colSess.getContext(), reporter, resultHash, vBO.getIdForADK());
		results.put(vBO.getIdForADK(), status);
		// Clearing the shared hash, restoring the transfer-control list and creating a new
		// reporter give the next object a fresh state instead of inheriting this one's results.
		collabSession.getResultHash().clear();
		Map colMap = collabSession.getResultHash();
		colMap.put("IDS_TO_TRANSFER_CONTROL", new ArrayList());
		
		reporter = new VPLMIntegrationReporter();
	}

}
