/*
 * Synchronizes WIP-sourced VPLM data into ENOVIA business objects inside a database transaction.
 * initialize unpacks the packed JPO arguments into m_syncArgs (id list, role, modeler session,
 * commit flag) and starts a transaction if none is active. execute then runs executePerBO once per
 * object id, or once with a reflectively loaded reference synchronizer when the list is empty.
 * executePerBO synchronizes, commits the modeler session, creates mapping relations and transfers
 * control, then commits or aborts according to okToCommit, m_myTrans and the kernel's aborting
 * state. It finally removes the Part Specification relationships the synchronizer listed in
 * m_result.
 */
package com.calnera.vplmintegration.engine;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.itf.VPLMIntegSyncFactory;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class VPLMIntegSynchronizeEngineVPLM_Direct extends VPLMIntegSynchronizeEngine
{
	/**
	 * Starts true and is cleared by SYNC_COMMIT "false" or by any failure in executePerBO; nothing
	 * sets it back, so after one object fails, later objects in the same run skip their commit
	 * too.
	 */
	private boolean okToCommit = true;

	@Override
	public
	void
	initialize(Context context, String[] jpoArgs)
	throws MatrixException
	{
		try {
			VPLMIntegTraceUtil.trace(context,">>VPLMIntegSynchronizeEngineVPLM_Direct.initialize");
			super.initialize(context);

			this.setSyncSource(context,"WIP");
			VPLMIntegTraceUtil.trace(context, "current transaction status at init:"+this.context.isTransactionActive()+"   "+this.context.getTransactionType());
			// Null or empty arguments are rejected inside the try, so the catch below records the
			// error in the reporter and result before rethrowing it wrapped.
			if (null == jpoArgs || jpoArgs.length <= 0) {
				String strError = SyncReporter.getMessage(this.context,
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Error.InputNull", new String[0]);
				throw new MatrixException(SyncReporter.buildErrorReportMessage(this.context, strError, (BusinessObject) null));
			}
			// If unpacking yields null, the whole setup block is skipped and no transaction is
			// started.
			m_syncArgs = (Hashtable) JPO.unpackArgs(jpoArgs);
			if (null != m_syncArgs) {
				// Cleared first so ids from an earlier call are not kept; a missing IDLIST makes
				// addAll throw NullPointerException, which the catch reports as a failure.
				m_objectIdsToSync.clear();
				m_objectIdsToSync.addAll((List) m_syncArgs.get("IDLIST"));

				VPLMIntegTraceUtil.trace(context, "IDLIST:"+m_objectIdsToSync);

				String strRole = (String) m_syncArgs.get("ROLE");
				// Only role strings longer than one character are applied; a missing or shorter
				// value keeps the current role.
				if (null != strRole && strRole.length() > 1) {
					this.context.resetRole(strRole);
				}
				m_session = (PLMCoreModelerSession) m_syncArgs.get("SESSION");

				String strCommit = (String) m_syncArgs.get("SYNC_COMMIT");
				// Only an explicit "false", in any case, disables committing; a missing or other
				// value leaves it enabled.
				if ((null != strCommit) && Boolean.FALSE.toString().equalsIgnoreCase(strCommit) ) {
					okToCommit = false;
				}
				// Initialize SYNC_XML_REF to an empty string.
				String strSyncXMLRef = (String) m_syncArgs.get("SYNC_XML_REF");
				if (null == strSyncXMLRef) {
				    strSyncXMLRef = "";
				}
				m_syncArgs.put("SYNC_XML_REF", strSyncXMLRef);

				// Transaction handling.
				VPLMIntegTraceUtil.trace(context, "starting a new update transaction...");
				// m_myTrans records that this engine owns the transaction, and only then does
				// executePerBO commit it; if the caller already had one open, committing is left
				// to the caller.
				if (!this.context.isTransactionActive()) {
					this.context.start(true);
					m_myTrans = true;
				}
				this.context.setApplication("VPLM");
				VPLMIntegTraceUtil.trace(context, "current transaction status:"+this.context.isTransactionActive()+"   "+this.context.getTransactionType());
				// If the synchro is on CLOUD data, control is not transferred.
				m_syncArgs = setTransferControlFalseIfItIsCLOUD(this.context, m_syncArgs, m_result);
				// setPostSyncControlStatus changes the map it is given and returns that same map.
				m_syncArgs = setPostSyncControlStatus(m_syncArgs);

				// Use the new navigation/architecture relationship synchronizer
				m_syncArgs.put("CALL_NEW_ARCHI_NAV_REL_SYNC", Boolean.TRUE);
			}

		} catch (Exception e) {
			m_reporter.incrNumReqFailed();
			m_reporter.addErrorMessage(e.getMessage());

			m_result.put("OPERATION_STATUS", Boolean.FALSE.toString());
			m_result.put("ERROR_MESSAGE", e.getMessage());
			throw new MatrixException(e);
		}
		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegSynchronizeEngineVPLM_Direct.initialize");
	}

	@Override
	public
	void
	finalizeSync()
	throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context, ">>VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");
		super.finalizeSync();

		VPLMIntegTraceUtil.trace(context, "current transaction status at finalize exit:"+context.isTransactionActive()+"   "+context.getTransactionType());
		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegSynchronizeEngineVPLM_Direct.finalizeSync");
	}

	@Override
	public
	Map
	execute()
	throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizeEngineVPLM_Direct.execute");
		// With no ids, the reference synchronizer is loaded by class name and run once with a null
		// id. Reflective failures (class not found, not instantiable) are reported as "input
		// object not found", MatrixExceptions pass through unchanged, and anything else is
		// wrapped.
		if(m_objectIdsToSync.isEmpty()){
			try {
				String synchClassName = "com.calnera.vplmintegration.VPLMIntegVPMReferenceSynchronizer";
				Class synchClass = Class.forName(synchClassName);
				IVPLMIntegSynchronizer synchronizer = (IVPLMIntegSynchronizer) synchClass.newInstance();
				executePerBO(null, synchronizer);
			} catch (Exception e) {
				if (e instanceof MatrixException)
					throw (MatrixException) e;
				if (!(e instanceof ReflectiveOperationException))
					throw new MatrixException(e);
				String strError = SyncReporter.getMessage(context,
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Failed.InputObjectNotFound", new String[0]);
				throw new MatrixException(strError);
			}
		}
		else{
			for (String singleObjId : m_objectIdsToSync) {
				// List for VPLM Object (reference) that needs to transfer control to ENOVIA DB
				((List) m_m1ObjIdToVPLMMap.get("IDS_TO_TRANSFER_CONTROL")).clear();
				
				VPLMIntegTraceUtil.trace(context, "current transaction status at execute entry:"
						+context.isTransactionActive()+"   "+context.getTransactionType());
				// The object is opened only so the factory can choose a synchronizer, and is
				// closed before synchronization.
				BusinessObject m1Object = new BusinessObject(singleObjId);
				m1Object.open(context);
				IVPLMIntegSynchronizer synchronizer = VPLMIntegSyncFactory.getSynchronizer(context, m1Object);
				m1Object.close(context);
				// A non-null id of one character or fewer is skipped without error.
				if (null != singleObjId && singleObjId.length() > 1) {
					executePerBO(singleObjId, synchronizer);
				} else if (null == singleObjId) {
					String strError = SyncReporter.getMessage(context,
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Failed.InputObjectNotFound", new String[0]);
					throw new MatrixException(strError);
				}
			}
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizeEngineVPLM_Direct.execute");
		return m_result;
	}

	private
	void
	executePerBO(String singleObjId, IVPLMIntegSynchronizer synchronizer)
	throws MatrixException
	{
		// Shallow copy: the synchronizer can change its own map without touching m_syncArgs for
		// the next object, but the value objects are shared.
		Hashtable tmpSyncArgs = new Hashtable();
		tmpSyncArgs.putAll(m_syncArgs);

		m_reporter.incrNumRequests();
		try {
			// The environment flag is set to false for the synchronization work and set back to
			// true only at the end of the successful path.
			setSyncExecutionEnvVar(false);
			// Puts the shared transfer list into m_result so the synchronizer can add references
			// that need control transferred.
			m_result.put("IDS_TO_TRANSFER_CONTROL", m_m1ObjIdToVPLMMap.get("IDS_TO_TRANSFER_CONTROL"));
			synchronizer.initialize(context, m_session, tmpSyncArgs, m_result, m_reporter);
			synchronizer.synchronize(singleObjId);

			VPLMxIntegrationUtilities.manageCommitSession(context, m_session);
			//Show the effectivity update message
			if(null != m_result && Boolean.TRUE.equals(m_result.get("ISEFFECTIVITY_UPDATED")))
			{
				SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.EffectivityUpdate", new String[0]),
																		m_result);
			}

			// Create relationships between ENOVIA Objects and VPLM Objects synchronized
			MappingUtil.createMappingRelations(context, m_result);

			// Runs after the mapping relations exist.
			transferControl();

			setSyncExecutionEnvVar(true);

		} catch (Exception e) {
			e.printStackTrace();
			// On failure the transaction is aborted here and okToCommit is cleared, so the commit
			// block below is skipped; the exception is not rethrown, so execute continues with the
			// next id.
			okToCommit = false;
			m_reporter.incrNumReqFailed();
			m_reporter.addErrorMessage(e.getMessage());

			m_result.put("OPERATION_STATUS", Boolean.FALSE.toString());
			m_result.put("ERROR_MESSAGE", e.toString());
			VPLMIntegTraceUtil.trace(context, "before abort current transaction..."+context.isTransactionActive()+"   "+context.getTransactionType());
			context.abort();
			VPLMIntegTraceUtil.trace(context, "after abort current transaction..."+context.isTransactionActive()+"   "+context.getTransactionType());
		}
		// Commits only when this engine started the transaction and nothing failed. If the kernel
		// already marks the transaction as aborting, it is aborted and an exception is thrown
		// instead. When the caller owns the transaction, only the status is set.
		if (m_myTrans && okToCommit) {
			// Commit the transaction only if no errors happen
			boolean isAborting = VPLMxIntegrationUtilities.isTransactionAborting(context);
			VPLMIntegTraceUtil.trace(context, "before commit current transaction..."+context.isTransactionActive()+"   "+context.getTransactionType()
					+"   "+isAborting);
			if (isAborting) {
				m_result.put("OPERATION_STATUS", Boolean.FALSE.toString());
				context.abort();
				String message = "Unknown Kernel Error";
				throw new MatrixException(message);
			}
			else {
				context.commit();				
				context.clearClientTasks();
				VPLMIntegTraceUtil.trace(context, "commited current transaction..."+context.isTransactionActive()+"   "+context.getTransactionType());
				m_result.put("OPERATION_STATUS", "true");
			}
		}
		else if (okToCommit) {
			m_result.put("OPERATION_STATUS", "true");
		}
		
		// Remove extra Part Specification relationships after the sync transaction is done
		removeExtraPartSpecs();
	}
	/**
	 * Each queued reference is reloaded from the session by its PLM id. Control transfer is tried
	 * on the reloaded entity and retried on the original if that throws. If any reloaded entity
	 * lacks attribute-modify access for the current user, the session commit for the whole batch
	 * runs as super user instead.
	 */
	private void transferControl() throws MatrixException {
		List listIDsToTransferControl = (List) m_m1ObjIdToVPLMMap.get("IDS_TO_TRANSFER_CONTROL");
		if (null != listIDsToTransferControl && !listIDsToTransferControl.isEmpty()) {
			boolean lockedObject = true;
			PLMxReferenceEntity VPLMRefToTransferControl = null;
			for (Iterator iterator = listIDsToTransferControl.iterator(); iterator.hasNext();) {
				VPLMRefToTransferControl = (PLMxReferenceEntity) iterator.next();
				final String currentPLMIDToTransferControl = VPLMRefToTransferControl.getPLMIdentifier();
				PLMxReferenceEntity m1bEntity = (PLMxReferenceEntity) VPMUtil.loadVPLMEntityFromPLMID(context,
						m_session, currentPLMIDToTransferControl, new String[0][]);
				// process control transfer for a particular PLM ID.
				try {
					processVPLMControlTransfer(m1bEntity, null);
				} catch (Exception e) {
				// On failure, retry with the original entity.
					processVPLMControlTransfer(VPLMRefToTransferControl, null);
				}
				// Check that the current user can modify the reloaded entity
				if (!VPLMxIntegrationUtilities.hasAttrModifyAccess(context, m1bEntity)) {
					// One entity without access is enough to switch the whole batch to the
					// super-user commit.
					lockedObject = false;
				}
			}
			// Do commit session according to the previous result: right side or VPLMAdmin
			VPLMIntegStatistic statsCommit = new VPLMIntegStatistic("Transfer VPLM Control").beginEvent();
			if (lockedObject) {
				VPLMxIntegrationUtilities.manageCommitSession(context, m_session, m_result);
			} else {
				VPLMxIntegrationUtilities.commitSessionAsSuperUser(context, m_session, m_result);
			}
			statsCommit.endEvent();
		}

	}

	/**
	 * Removes the Part Specification relationships listed as "from|to" ids in FROM_TO_IDS_TO_DISCONNECT.
	 * @throws MatrixException 
	 */
	private void removeExtraPartSpecs() throws MatrixException {
		List listIDsToDisconnect = (List) m_result.get("FROM_TO_IDS_TO_DISCONNECT");
		if ((null != listIDsToDisconnect) && !listIDsToDisconnect.isEmpty()) {

			try {
				// The sync transaction has already been committed or aborted, so a new one may be
				// started here; a failure to start is only traced, and the removal still runs.
				if (!context.isTransactionActive()) {
					context.start(true);
					m_myTrans = true;
				}
				setSyncExecutionEnvVar(false);
			} catch (Exception e) {
				VPLMIntegTraceUtil.trace(context, "ERROR: Could not start transaction!");
				e.printStackTrace();
			}
			boolean pushed = false;
			try {
				// Removals run under a pushed context; it is popped in finally only if the push
				// succeeded, and the environment flag is restored there too.
				ContextUtil.pushContext(context);
				pushed = true;
				
				for (Iterator iterator = listIDsToDisconnect.iterator(); iterator.hasNext();) {
					String fromToIds = (String) iterator.next();
					// Each entry holds two ids joined by "|", e.g. "A|B" gives bo A and newBo B.
					// An entry without "|" makes the second nextToken throw
					// NoSuchElementException.
					StringTokenizer strtok = new StringTokenizer(fromToIds, "|");
					String boId = strtok.nextToken();
					String newBoId = strtok.nextToken();
					BusinessObject bo = new BusinessObject(boId);
					BusinessObject newBo = new BusinessObject(newBoId);
					// The relationship is removed only when both objects still exist.
					if (bo.exists(context) && newBo.exists(context)) {
						VPLMxIntegrationUtilities.removeRelationship(context,
								DomainConstants.RELATIONSHIP_PART_SPECIFICATION, bo, newBoId);
					}
				}
			} finally {
				if (pushed) {
					ContextUtil.popContext(context);
					setSyncExecutionEnvVar(true);
				}
			}
			// A commit failure is traced and marks the status false, but it is not rethrown.
			if (m_myTrans && okToCommit) {
				try {
					context.commit();
				} catch (Exception e) {
					VPLMIntegTraceUtil.trace(context, "ERROR: Could not commit transaction!");
					e.printStackTrace();
					m_result.put("OPERATION_STATUS", Boolean.FALSE.toString());
				}
			}
		}
	}
		/**
		 * Sets POST_SYNC_CONTROL_WITH to ENT when SYNC_AND_TRANSFER is "give", otherwise to WIP.
		 */
		static Map setPostSyncControlStatus(Map syncArgs) {

			// "give" in any case, e.g. "GIVE", yields ENT; a null or any other value yields WIP.
			String strSyncType = (String)syncArgs.get("SYNC_AND_TRANSFER");
			if("give".equalsIgnoreCase(strSyncType))
				syncArgs.put("POST_SYNC_CONTROL_WITH", "ENT");
			else
			syncArgs.put("POST_SYNC_CONTROL_WITH", "WIP");

			return syncArgs;
		}
}
