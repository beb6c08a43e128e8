package com.calnera.vplmintegration.engine;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.MDCollaborationSession;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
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
 * Class used to call for a synchronization. This class is
 * abstract and cannot be instantiated. It must be specialized by the client.
 * 
 *
 */
public abstract class MdCollabSynchronizeEngine {

	/** Hash containing the results of the synchronization operations */
	protected Map resultHash = null;

	/**
	 * Lists encapsulating VPLM objects to synchronize
	 */
	protected final List<VPLMBusObject> objectsToSync = new ArrayList<VPLMBusObject>();

	/**
	 * Hash table containing arguments to be passed to the synchronization
	 * methods.
	 */
	protected Map syncArgs = null;

	/**
	 * Flag informing that we initiated the ENOVIA transaction and need to
	 * commit it at the end.
	 */
	protected boolean myTrans = false;

	/**
	 * Flag indicating that we are running in ODT Mode
	 */
	protected boolean odt_mode = false;

	/**
	 * User default vault backup for user vault switching. Must be reset at the
	 * end of the process
	 */
	protected String userDefaultVault = "";

	/**
	 * Reporting object
	 */
	protected VPLMIntegrationReporter reporter = null;

	/** Preceding application from which we call the synchronize method */
	protected String oldApp = "";

	/** Source of synchronization call */
	protected String synchSource = "";

	/**
	 * Collaboration session used for the synchronization
	 */
	protected MDCollaborationSession collabSession = null;

	/**
	 * ParamObject for the collaboration session
	 */
	protected MDCollabParamObject paramObject = null;

	/**
	 * Initializes the attributes. The way parameters are given depends in
	 * subclasses' type
	 * 
	 * @param context
	 * @param args
	 */
	public abstract void initialize(final Context context, final String[] args) throws VPLMIntegException;

	/**
	 * Configures an MdSynchronizationEngin object for Platform --> VPLM
	 * Synchronization. Called by all child classes
	 * 
	 * @param context
	 */
	 protected void initialize(final Context context) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngine.initialize");

		try {
			// Captured before the application is switched to VPM, so finalizeSync can restore it.
			oldApp = context.getApplication();
			resultHash = new Hashtable();

			// Set synchronization source to ENG
			synchSource = "ENG";

			// Ensure an active transaction is running
			if (!context.isTransactionActive()) {
				// Remember that we start the transaction..and we should stop
				// it
				context.start(true);
				// Set only when this engine opened the transaction. A transaction that was already
				// active is left to whoever started it.
				myTrans = true;
			} else {
				// a transaction was couched or interactive user transaction
				// ensure it is a write one
				if (context.getTransactionType() == 1) {
					// Type 1 is rejected as read-only, because collaboration needs a write
					// transaction.
					VPLMIntegTraceUtil.trace(context, "Error: Read only transaction cannot invoke Collaboration");
					throw new VPLMIntegException("Read only transaction cannot invoke Collaboration");
				}
			}
			// Store current vault so it can be restored at the end
			final Vault vault = context.getVault();
			// With no vault set, the backup keeps its previous value.
			if (null != vault) {
				userDefaultVault = vault.getName();
			}

			// Reset the context with the vplm client type
			try {
				// A failed reset stops initialization with an error.
				context.resetContext(context.getUser(), context.getPassword(), "vplm");
			} catch (Exception e) {
				e.printStackTrace();
				throw new VPLMIntegException(e.toString());
			}

			// Cleared so that a reused engine does not carry objects over from an earlier run.
			objectsToSync.clear();
			MDCollabSessionUtils.setContextApplicationToVPM(context);

			// Flags internal flag in ENOVIA context that blocks
			// DT callback processing
			setIsInSync(context);

			// Any exception from here on leaves the transaction, application and IS_IN_SYNC flag
			// as already changed above.
			validateSchemaInstallation(context);

		} catch (MatrixException e) {
			// Only MatrixException is wrapped. The read-only VPLMIntegException propagates as
			// thrown.
			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngine.initialize");

	}

	/**
	 * Executes the synchronization, inits the sync session and calls the VPLM
	 * execute API
	 * 
	 * @param context
	 */
	public abstract Map execute(final Context context) throws VPLMIntegException;

	/**
	 * Generate a failed Report Map used when user does not have right to
	 * Synchronize or when Configuration is not found correct...
	 * 
	 * @param args
	 * @param msg
	 */
	public static Map getResults(final String[] args, final String msg) {

		// Builds a one-entry failure result: one error message and empty detailed and short
		// reports, keyed by an object id.
		final Map result = new Hashtable(1);
		final Map resultEntry = new Hashtable(1);
		// Kept when args cannot be unpacked or hold neither ROOTID nor IDLIST.
		String id = "dummyId";

		try {
			// try to get id from packed args
			final Map paramMap = (Map) JPO.unpackArgs(args);
			if (paramMap != null) {
				final String strRootId = (String) paramMap.get("ROOTID");
				final List idList = (List) paramMap.get("IDLIST");
				// ROOTID takes precedence over IDLIST.
				if (strRootId != null) {
					id = strRootId;
				} else if (idList != null) {
					// Only the first id is used. An empty list throws, the exception is caught
					// below, and "dummyId" is kept.
					id = (String) idList.get(0);
				}
			}
		} catch (Exception e) {
			// in case of error, skip id retrieval
		}

		final List errorMessages = new ArrayList(1);
		final List detailedReport = new ArrayList(1);
		final List shortReport = new ArrayList(1);

		errorMessages.add(msg);
		resultEntry.put("ERROR_MESSAGES", errorMessages);
		resultEntry.put("DETAILED_REPORT", detailedReport);
		resultEntry.put("SHORT_REPORT", shortReport);

		result.put(id, resultEntry);
		return result;
	}


	/**
	 * Undoes initialize in order: vault, IS_IN_SYNC, SYNC_SOURCE, env caches, application. The
	 * first failure stops it, so later steps are skipped. The transaction and myTrans are not
	 * touched here.
	 */
	public void finalizeSync(final Context context) throws VPLMIntegException {

		// Reset default business end user vault
		try {
			context.resetVault(userDefaultVault);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}

		// Unflags internal flag in ENOVIA context that blocks
		// DT calback processing
		removeIsInSync(context);

		// Remove sync source from context custom data
		removeSyncSource(context);

		// Cached environment values are dropped so later reads fetch them again.
		VPLMIntegrationEnvVariable.resetEnvVariableCaches();

		try {
			context.setApplication(oldApp);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Sets the synchro execution environment variable
	 * 
	 * @param context
	 * @param bRemoveFlag
	 * @throws VPLMIntegException 
	 */
	protected static void setSyncExecutionEnvVar(final Context context, final boolean bRemoveFlag) throws VPLMIntegException {
		// bRemoveFlag false sets VPLMInteg-DuringSyncExecution to TRUE; true unsets it. Values go
		// in as $ parameters, not spliced into the command.
		VPLMIntegTraceUtil.trace(context, ">> VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar");
		try {
			if (!bRemoveFlag) {
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar", "MqlUtil.mqlCommand", context, "set env $1 $2;", "VPLMInteg-DuringSyncExecution", "TRUE");
				MqlUtil.mqlCommand(context, "set env $1 $2;", new String[] { "VPLMInteg-DuringSyncExecution", "TRUE" });
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar", "MqlUtil.mqlCommand");
			} else {
				VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar", "MqlUtil.mqlCommand", context, "unset env $1;",
						"VPLMInteg-DuringSyncExecution");
				MqlUtil.mqlCommand(context, "unset env $1;", new String[] { "VPLMInteg-DuringSyncExecution" });
				VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar", "MqlUtil.mqlCommand");
			}
		} catch (MatrixException e) {

			throw new VPLMIntegException(e);
		}

		VPLMIntegTraceUtil.trace(context, "<< VPLMIntegSynchronizeEngine.setSyncExecutionEnvVar");

	}

	/**
	 * Reset the flag in ematrix context used for synchronization
	 * 
	 * @param context
	 * @throws VPLMIntegException
	 */
	private static void removeIsInSync(final Context context) throws VPLMIntegException {
		try {
			context.removeFromCustomData("IS_IN_SYNC");
		} catch (MatrixException e) {

			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Remove the sync source from the ematrix context
	 * 
	 * @param context
	 * @throws VPLMIntegException
	 */
	private static void removeSyncSource(final Context context) throws VPLMIntegException {
		try {
			context.removeFromCustomData("SYNC_SOURCE");
		} catch (MatrixException e) {

			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Sets the flag in ematrix context used for the synchronization
	 * 
	 * @param context
	 * @throws VPLMIntegException
	 */
	private static void setIsInSync(final Context context) throws VPLMIntegException {

		try {
			context.setCustomData("IS_IN_SYNC", "true");

		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * validates that schema installation is ok
	 * 
	 * @param context
	 * @throws VPLMIntegException 
	 */
	private static void validateSchemaInstallation(final Context context) throws VPLMIntegException {
		// check Part type attribute selects
		try {
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSynchronizeEngine.validateSchemaInstallation", "MqlUtil.mqlCommand", context, "print type $1 select $2 dump $3 terse", "Part",
					"attribute[V_Name].name", "|");
			// Selects the V_Name attribute name on type Part, with terse output.
			final String attrList = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3 terse", new String[] { "Part", "attribute[V_Name].name", "|" });
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSynchronizeEngine.validateSchemaInstallation", "MqlUtil.mqlCommand");
			// Null or empty output is taken to mean V_Name is not on Part, so a schema update is
			// required.
			if (attrList == null || attrList.length() < 1) {
				throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.SchemaUpdateRequired", new Object[] {});
			}

		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}
}
