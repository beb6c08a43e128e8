package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This interface is implemented by the object synchronizer adapters; the structure navigator
 * calls it with the objects and the session of the run.
 */
public interface VPLMIntegObjectSyncInterface {

	/**
	 * Tells if the object is synchronizable by this adapter.
	 * 
	 * @param context matrix context
	 * @param isVPLMOwnership is VPLM ownership requested
	 * @param syncSource the synchronization source
	 * @param reason receives in its first slot the reason why the object is not synchronizable
	 * @return is object adapter synchronizable
	 * @throws VPLMIntegException
	 */
	public boolean isObjectSynchronizable(Context context, boolean isVPLMOwnership, String syncSource, String[] reason) throws VPLMIntegException;

	/**
	 * Method invoked for the object synchronizer adapter synchronization.
	 * 
	 * @param collabSession the session of the run
	 * @param parent the parent of the object on its control side, null for a root
	 * @param connection the connection of the object to its parent
	 * @param objectsToSynch the objects to synchronize
	 * @return a map with the synchronization results (MAPPED_BUSINESS_OBJECT, MAPPED_REFERENCE_OBJECT, ...)
	 * @throws VPLMIntegException
	 */
	public Map synchronize(VPLMIntegCollaborationSession collabSession, VPLMBusObject parent, VPLMBusConnection connection,
			Hashtable<Object, Object> objectsToSynch) throws VPLMIntegException;

	/**
	 * Method invoked for the object synchronizer adapter to synchronize a previous revision.
	 * 
	 * @param collabSession the session of the run
	 * @param parent the parent of the object, null for none
	 * @param connection the connection of the object to its parent, null for none
	 * @param revisionsToSynch the revisions already synchronized, shared by the calls of a walk
	 * @param isAlreadySynchronized true when the revision is already synchronized
	 * @param mappedReference the reference mapped to the revision when it is already synchronized
	 * @return a map with the synchronization results, null when nothing is synchronized
	 * @throws VPLMIntegException
	 */
	public Map synchronizePreviousRevision(VPLMIntegCollaborationSession collabSession, VPLMBusObject parent,
			VPLMBusConnection connection, Map<VPLMBusObject, Set<VPLMBusObject>> revisionsToSynch,
			boolean isAlreadySynchronized, PLMxReferenceEntity mappedReference) throws VPLMIntegException;

	/**
	 * Get the control status (VPLM controlled or ENOVIA controlled).
	 * 
	 * @return true if VPLM controlled, false otherwise.
	 */
	public boolean getControlStatus();

	/**
	 * Get the value of PhantomObject.
	 */
	public boolean isPhantomObject();

	/**
	 * Return the object to synchronize.
	 */
	public VPLMBusObject getControllingBO() throws VPLMIntegException;

	/**
	 * Return the object mapped to the object to synchronize, null when there is none yet.
	 */
	public VPLMBusObject getMappedObject() throws VPLMIntegException;

	/**
	 * Tells if the object is to be synchronized below the given parent.
	 */
	public boolean isToBeSynchronized(VPLMIntegCollaborationSession collabSession, VPLMBusObject parent) throws VPLMIntegException;

	/**
	 * Tells if the object is under change control, so that its structure is not synchronized.
	 */
	public boolean isChangeControlledObject() throws VPLMIntegException;

	/**
	 * Tells if the structure below the object is synchronized when the object is a phantom.
	 */
	public boolean isSyncBelowPhantom(Context context) throws VPLMIntegException;
}
