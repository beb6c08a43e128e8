package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegObjectSyncAdapterItf;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.objectsync.VPLMIntegObjectSynchronizerFactory;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegChangeUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionSyncFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * This abstract class, subclass of {@link VPLMIntegSynchronizerObject},
 *  provides common functionalities to the object synchronizer adapters that extend it.
 */
public abstract class VPLMIntegObjectSyncAdapter extends VPLMIntegSynchronizerObject implements VPLMIntegObjectSyncAdapterItf {

	/**
	 * Object to synchronize.
	 */
	protected BusinessObject	m_objToSync		  = null;
	protected BusinessObject	m_filetrOnObjToSync		  = null;
	protected BusinessObject	m_mappedObjToSync	  = null;

	/**
	 * Boolean value tells if the object is VPLM controlled.
	 */
	protected boolean			      m_isVPLMControlled		                         = false;
	
	/**
	 * Boolean value tells if the object is phantom.
	 */
	protected boolean			      m_isPhantom		                             = false;
    
    /**
     * Returns the flag kept in m_isVPLMControlled, which stays false until a subclass sets it.
     */
    public boolean getControlStatus(){
         return m_isVPLMControlled;
    }
    
    /**
     * Returns the flag kept in m_isPhantom, which stays false until a subclass sets it.
     */
    public boolean isPhantomObject(){
        return m_isPhantom;
   }
    
    /**
     * Returns m_objToSync, which stays null until a subclass sets it.
     */
    public BusinessObject getControllingBO(){
        return m_objToSync;
   }

	/**
	 * Tells if the object is synchronizable by this adapter.
	 * 
	 * @param context ENOVIA context
	 * @param isVPLMOwned is VPLM ownership requested
	 * @param objectId the object id
	 * @param syncParams synchronization parameters
	 * @return is object adapter synchronizable
	 * @throws MatrixException
	 */
	abstract public boolean isObjectSynchronizable(Context context, boolean isVPLMOwned, String objectId, String[] syncParams) throws MatrixException;
	
	/**
	 * Method invoked for the object synchronizer adapter synchronization.
	 * 
	 * @param context            the matrix context
	 * @param modelerSession     the modeler session
	 * @param paramObject        the parameter object currently handled
	 * @param reporter           the reporter
	 * @param boToSynch          the object to synchronize
	 * @param nextHigherLevelRel the relationship connecting the object to its parent
	 * @param objectsToSynch     the objects to synchronize
	 * @param occInstToCreateRelAttribMap relationship attributes of the instances to create
	 * @return the synchronization results
	 * @throws MatrixException
	 */
	abstract public Map synchronize(Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObject, SyncReporter reporter, BusinessObject boToSynch,
			Relationship nextHigherLevelRel, Map<String, List<BusinessObject>> objectsToSynch, 
			Map occInstToCreateRelAttribMap) throws MatrixException;
	
	/**
	 * The boolean argument chooses between the previous revision (true) and the current one
	 * (false). The reference entity is passed in by the caller.
	 */
	abstract public Map synchronizePreviousRevision(Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObject, SyncReporter reporter, BusinessObject boToSynch,
			Relationship nextHigherLevelRel, Map<String, List<BusinessObject>> objectsToSynch, 
			Map occInstToCreateRelAttribMap, boolean bPreviousRevToSynchronize, PLMxReferenceEntity referenceParent)
			throws MatrixException;
    
    /**
     * Used by checkParentChildConfigurationStatus on both the child and the parent, so each
     * subclass defines what configured means for its objects.
     */
    abstract protected boolean isConfigured(Context context, BusinessObject bo)
	throws MatrixException;

	/**
	 * Tells if the object is released.
	 * 
	 * @throws MatrixException
	 */
	abstract protected boolean isReleased(Context context) throws MatrixException;

	/**
	 * Publishes the revisions of an object through the revision synchronizer of its type.
	 * Returns an empty list if no revision synchronizer is found.
	 * 
	 * @throws MatrixException
	 */
	protected static List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(matrix.db.Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObj,
			PLMxIntegUtilityModeler modeler, SyncReporter reporter, String type, BusinessObject boToSynch, Map<String, List<BusinessObject>> objectsToSynch,
			String toPublishTNRsList, Map inputData) throws MatrixException {

		// The revision synchronizer is chosen from the type and the object alone, so no target
		// object is given.
		VPLMIntegRevisionSyncInterface syncRevision = VPLMIntegRevisionSyncFactory.getRevisionSynchronizer(type, boToSynch, null);
		List<Map.Entry<BusinessObject, PLMxEntityDef>> publishedRevisions = null;
		// With no revision synchronizer, an empty list of capacity 0 is returned instead of null,
		// so callers can iterate the result directly.
		if (null == syncRevision) {
			publishedRevisions = new ArrayList<Map.Entry<BusinessObject, PLMxEntityDef>>(0);
		} else { 
			// The synchronizer must be initialized with the session, modeler and reporter before
			// it publishes anything.
			syncRevision.initialize(context, modelerSession, paramObj, modeler, reporter, inputData, false);
			publishedRevisions = syncRevision.publishRevisions(context, boToSynch, objectsToSynch, toPublishTNRsList);
		}
		return publishedRevisions;
	}

	/**
	 * Synchronizes the revisions between a root and a target object through the revision synchronizer of the type.
	 * Returns null if no revision synchronizer is found.
	 * 
	 * @throws MatrixException
	 */
	protected static List<Map.Entry<BusinessObject, PLMxEntityDef>> synchronizeRevisions(matrix.db.Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObj,
			PLMxIntegUtilityModeler modeler, SyncReporter reporter, String type, BusinessObject boRoot, BusinessObject boTarget, String toSynchTNRsList,
			Map inputData) throws MatrixException {

		// Unlike publishRevisions, the synchronizer is chosen from the type together with both the
		// root and the target objects.
		VPLMIntegRevisionSyncInterface syncRevision = VPLMIntegRevisionSyncFactory.getRevisionSynchronizer(type, boRoot, boTarget);
		List<Map.Entry<BusinessObject, PLMxEntityDef>> syncedRevisions = null;

		// With no revision synchronizer, null is returned rather than an empty list. Callers must
		// check for null before iterating.
		if (null != syncRevision) {
			// The synchronizer must be initialized before it synchronizes anything.
			syncRevision.initialize(context, modelerSession, paramObj, modeler, reporter, inputData, false);
			syncedRevisions = syncRevision.synchRevisions(context, boRoot, boTarget, toSynchTNRsList, null, null, false);
		}

		return syncedRevisions;
	}

	/**
	 * Publishes an object through its object synchronizer.
	 * 
	 * @throws MatrixException
	 */
	protected static Map publishObject(Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObj, BusinessObject boToSynch, BusinessObject previousBusinessObject, String tnr,
			Map objectsToSynch, SyncReporter reporter) throws MatrixException  {

		// The object synchronizer is chosen from boToSynch itself, and its result map is returned
		// unchanged.
		return VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer(context, boToSynch)
				.publish(context, modelerSession, paramObj, boToSynch, previousBusinessObject, null, tnr, objectsToSynch, reporter);
	}

	/**
	 * Synchronizes an object through its object synchronizer.
	 * 
	 * @throws MatrixException
	 */
	protected static Map synchronizeObject(Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObj, BusinessObject boChild, BusinessObject previousBusinessObject, BusinessObject boParent, PLMxReferenceEntity referenceParent,
			String sTNR, Map objectsToSynch, SyncReporter reporter) throws MatrixException {

		// The object synchronizer is chosen from the child object. The parent and its reference
		// entity are passed through to it.
		return VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer(context, boChild)
				.synchronize(context, modelerSession, paramObj, boChild, previousBusinessObject, null, boParent, referenceParent, sTNR, objectsToSynch, reporter);
	}

	/**
	 * Checks the configuration status of a child against its parent.
	 * 
	 * @param context
	 * @param child
	 * @param parent
	 * @return false if the child is configured and the parent is not, true otherwise
	 * @throws MatrixException
	 */
	protected boolean checkParentChildConfigurationStatus(Context context, BusinessObject child, BusinessObject parent) throws MatrixException {
		// returns false if child is configured and parent not configured
		boolean parentChildOK = true;

		// A null parent always passes the check.
		if (null != parent) {
			// The parent's status is read only when the child is configured. For example, a
			// configured child under an unconfigured parent gives false, and every other
			// combination gives true.
			if (isConfigured(context, child) && !isConfigured(context, parent))
				parentChildOK = false;
		}

		return parentChildOK;
	}


	/**
	 * Gives this adapter as a {@link VPLMIntegObjectSyncInterface}, for the structure navigator.
	 * 
	 * @param context the context
	 * @param isCatalogPublished true when the engineering catalogs are published
	 * @param syncOnCCinfos the objects and connections created or deleted under the change action of
	 *            the run ("entityCreatedUnderCA", ...), null or empty outside of such a run
	 */
	public VPLMIntegObjectSyncInterface getObjectSyncInterface(Context context, boolean isCatalogPublished,
			Map<String, List<VPLMBusEntity>> syncOnCCinfos) {
		return new VPLMIntegObjectSyncInterfaceHelperAdapter(context, isCatalogPublished, syncOnCCinfos);
	}

	/**
	 * Runs the synchronization of the enclosing adapter for the objects, connections and session
	 * of the structure navigator.
	 */
	private class VPLMIntegObjectSyncInterfaceHelperAdapter implements VPLMIntegObjectSyncInterface {

		private final Context m_context;
		private final boolean m_isCatalogPublished;
		private final Map<String, List<VPLMBusEntity>> m_syncOnCCinfos;

		VPLMIntegObjectSyncInterfaceHelperAdapter(Context context, boolean isCatalogPublished,
				Map<String, List<VPLMBusEntity>> syncOnCCinfos) {
			m_context = context;
			m_isCatalogPublished = isCatalogPublished;
			m_syncOnCCinfos = syncOnCCinfos;
		}

		@Override
		public boolean isObjectSynchronizable(Context context, boolean isVPLMOwnership, String syncSource, String[] reason)
				throws VPLMIntegException {
			try {
				return VPLMIntegObjectSyncAdapter.this.isObjectSynchronizable(context, isVPLMOwnership, syncSource, reason);
			} catch (MatrixException e) {
				throw toVPLMIntegException(e);
			}
		}

		@Override
		public Map synchronize(VPLMIntegCollaborationSession collabSession, VPLMBusObject parent,
				VPLMBusConnection connection, Hashtable<Object, Object> objectsToSynch) throws VPLMIntegException {
			try {
				Map result = VPLMIntegObjectSyncAdapter.this.synchronize(collabSession.getContext(),
						collabSession.getCoreModelerSession(), collabSession.getParamObject(), collabSession.getReporter(),
						toBusinessObject(parent), toRelationship(connection), (Map) objectsToSynch,
						collabSession.getResultHash());
				return toSyncResult(collabSession.getContext(), result);
			} catch (MatrixException e) {
				throw toVPLMIntegException(e);
			}
		}

		@Override
		public Map synchronizePreviousRevision(VPLMIntegCollaborationSession collabSession, VPLMBusObject parent,
				VPLMBusConnection connection, Map<VPLMBusObject, Set<VPLMBusObject>> revisionsToSynch,
				boolean isAlreadySynchronized, PLMxReferenceEntity mappedReference) throws VPLMIntegException {
			Context context = collabSession.getContext();
			// The revisions are handed over by id, as the revision synchronizers record them, and
			// what they record is given back to the shared map.
			Map<String, List<BusinessObject>> revisionsById = new Hashtable<String, List<BusinessObject>>();
			if (null != revisionsToSynch) {
				for (Map.Entry<VPLMBusObject, Set<VPLMBusObject>> revision : revisionsToSynch.entrySet()) {
					List<BusinessObject> targets = new ArrayList<BusinessObject>(revision.getValue().size());
					for (VPLMBusObject target : revision.getValue())
						targets.add(target.getHandlerForADK());
					revisionsById.put(revision.getKey().getIdForADK(), targets);
				}
			}
			try {
				Map result = VPLMIntegObjectSyncAdapter.this.synchronizePreviousRevision(context,
						collabSession.getCoreModelerSession(), collabSession.getParamObject(), collabSession.getReporter(),
						toBusinessObject(parent), toRelationship(connection), revisionsById, collabSession.getResultHash(),
						isAlreadySynchronized, mappedReference);

				if (null != revisionsToSynch) {
					for (Map.Entry<String, List<BusinessObject>> revision : revisionsById.entrySet()) {
						Set<VPLMBusObject> targets = new HashSet<VPLMBusObject>();
						for (BusinessObject target : revision.getValue())
							targets.add(new VPLMBusObject(context, target.getObjectId()));
						revisionsToSynch.put(new VPLMBusObject(context, revision.getKey()), targets);
					}
				}
				return toSyncResult(context, result);
			} catch (MatrixException e) {
				throw toVPLMIntegException(e);
			}
		}

		@Override
		public boolean getControlStatus() {
			return VPLMIntegObjectSyncAdapter.this.getControlStatus();
		}

		@Override
		public boolean isPhantomObject() {
			return VPLMIntegObjectSyncAdapter.this.isPhantomObject();
		}

		@Override
		public VPLMBusObject getControllingBO() throws VPLMIntegException {
			return toVPLMBusObject(m_context, m_objToSync);
		}

		@Override
		public VPLMBusObject getMappedObject() throws VPLMIntegException {
			return toVPLMBusObject(m_context, m_mappedObjToSync);
		}

		/**
		 * The engineering catalogs (objects of the LIBRARY and CATALOG structures) are
		 * synchronized only when their publication is requested; every other object is.
		 */
		@Override
		public boolean isToBeSynchronized(VPLMIntegCollaborationSession collabSession, VPLMBusObject parent)
				throws VPLMIntegException {
			StructureTypes structureType = StructureTypes.getStructureType(collabSession.getContext(),
					collabSession.getParamObject(), getControllingBO());
			boolean isCatalog = (StructureTypes.LIBRARY == structureType || StructureTypes.CATALOG == structureType);
			return !isCatalog || m_isCatalogPublished;
		}

		/**
		 * The object is under change control when a change governs it, or when it was created
		 * under the change action of the run.
		 */
		@Override
		public boolean isChangeControlledObject() throws VPLMIntegException {
			VPLMBusObject controllingBO = getControllingBO();
			boolean isChangeControlled = VPLMIntegChangeUtil.isChangeControl(m_context, controllingBO);
			if (!isChangeControlled && null != m_syncOnCCinfos && !m_syncOnCCinfos.isEmpty()) {
				List<VPLMBusEntity> entityCreatedUnderCA = m_syncOnCCinfos.get("entityCreatedUnderCA");
				isChangeControlled = (null != entityCreatedUnderCA && entityCreatedUnderCA.contains(controllingBO));
			}
			return isChangeControlled;
		}

		/**
		 * The structure below a phantom is always synchronized: its children are linked to the
		 * mapped parent of the phantom through the phantom chains.
		 */
		@Override
		public boolean isSyncBelowPhantom(Context context) {
			return true;
		}
	}

	private static BusinessObject toBusinessObject(VPLMBusObject object) throws VPLMIntegException {
		return (null == object) ? null : object.getHandlerForADK();
	}

	private static Relationship toRelationship(VPLMBusConnection connection) {
		return (null == connection) ? null : new Relationship(connection.getIdForADK());
	}

	private static VPLMBusObject toVPLMBusObject(Context context, BusinessObject object) {
		return (null == object) ? null : new VPLMBusObject(context, object.getObjectId());
	}

	/**
	 * The results of the synchronizers name the mapped business object as a host business
	 * object; the navigator reads it as a VPLMBusObject.
	 */
	private static Map toSyncResult(Context context, Map result) {
		if (null != result) {
			Object mappedObject = result.get(MAPPED_BUSINESS_OBJECT);
			if (mappedObject instanceof BusinessObject)
				result.put(MAPPED_BUSINESS_OBJECT, toVPLMBusObject(context, (BusinessObject) mappedObject));
		}
		return result;
	}

	private static VPLMIntegException toVPLMIntegException(MatrixException e) {
		return (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
	}

}
