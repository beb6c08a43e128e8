package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegObjectSyncAdapterItf;
import com.lanvebex.vplmintegration.util.objectsync.VPLMIntegObjectSynchronizerFactory;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionSyncFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
		Map output = VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer(context, boToSynch)
				.publish(context, modelerSession, paramObj, boToSynch, previousBusinessObject, null, tnr, objectsToSynch, reporter);
		return output;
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
		Map output = VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer(context, boChild)
				.synchronize(context, modelerSession, paramObj, boChild, previousBusinessObject, null, boParent, referenceParent, sTNR, objectsToSynch, reporter);
		return output;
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

}
