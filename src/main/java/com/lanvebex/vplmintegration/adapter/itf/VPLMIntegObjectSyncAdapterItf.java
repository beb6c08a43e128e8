package com.lanvebex.vplmintegration.adapter.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * This interface is implemented by the object synchronizer adapters.
 */
public interface VPLMIntegObjectSyncAdapterItf {
	
	/**
	 * Tells if the object is synchronizable by this adapter.
	 * 
	 * @param context matrix context
	 * @param isVPLMOwnership is VPLM ownership requested
	 * @param objectId the object id
	 * @param syncParams synchronization parameters
	 * @return is object adapter synchronizable
	 * @throws matrix.util.MatrixException 
	 */
	public boolean isObjectSynchronizable (Context context, boolean isVPLMOwnership, String objectId, String[] syncParams) throws MatrixException;

	/**
	 * Method invoked for the object synchronizer adapter synchronization.
	 * 
	 * @param context the matrix context
	 * @param modelerSession modeler context
	 * @param paramObject parameter object
	 * @param reporter the synchronization reporter
	 * @param boToSynch the object to synchronize
	 * @param topRelIdToSynch the relationship connecting the object to its parent
	 * @param objectsToSynch the objects to synchronize
	 * @param occInstToCreateRelAttribMap relationship attributes of the instances to create
	 * @return a map with the synchronization results
	 * @throws matrix.util.MatrixException
	 */
	public Map synchronize(matrix.db.Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObject, SyncReporter reporter, BusinessObject boToSynch,
			Relationship topRelIdToSynch, Map<String, List<BusinessObject>> objectsToSynch, Map occInstToCreateRelAttribMap)
			throws MatrixException;
	
	/**
	 * Method invoked for the object synchronizer adapter to synchronize a previous revision.
	 * 
	 * @param context the matrix context
	 * @param modelerSession modeler context
	 * @param paramObject parameter object
	 * @param reporter the synchronization reporter
	 * @param boToSynch the object to synchronize
	 * @param topRelIdToSynch the relationship connecting the object to its parent
	 * @param objectsToSynch the objects to synchronize
	 * @param occInstToCreateRelAttribMap relationship attributes of the instances to create
	 * @param bPreviousRevToSynchronize true to synchronize a previous revision,
	 *				 false to synchronize the current revision
	 * @param referenceEntity the reference entity to use
	 * @return a map with the synchronization results
	 * @throws matrix.util.MatrixException
	 */
	public Map synchronizePreviousRevision(matrix.db.Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObject, SyncReporter reporter,
			BusinessObject boToSynch, Relationship topRelIdToSynch, Map<String, List<BusinessObject>> objectsToSynch,
			Map occInstToCreateRelAttribMap, boolean bPreviousRevToSynchronize, PLMxReferenceEntity referenceEntity)
			throws MatrixException;
	
	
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
	public BusinessObject getControllingBO();

}
