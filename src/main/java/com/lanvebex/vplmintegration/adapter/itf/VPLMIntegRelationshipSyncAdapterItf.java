package com.lanvebex.vplmintegration.adapter.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * This interface is implemented by the relationship synchronizer adapters.
 */
public interface VPLMIntegRelationshipSyncAdapterItf {

	/** 
	* Method used to synchronize a relationship from ENOVIA into a VPLM model.
	* @param context ENOVIA context
	* @param modelerSession modeler context
	* @param paramObject parameter object
	* @param reporter the synchronization reporter
	* @param modeler VPLM utility modeler
	* @param referencingObject parent BO
	* @param referencedObject child BO
	* @param topEngRelationships list of ENOVIA relationships 
	* @param VPLMEntries list of VPLM relationship entries
	* @param newReferencingObject mapped parent's reference
	* @param newReferencedObject mapped child's reference
	* @param parentEntityReference the entity reference of the parent.
	* @param childEntityReference the entity reference of the child.
	* @param relAttrMap Map of attributes to be synchronized for each ENOVIA relation value.
	* @param occInstAsrURN
	* @param instUnderassemblyMap 
	* @param inputData input data
	* @return map with the synchronization results
	*/
	public Map synchronize(matrix.db.Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObject, SyncReporter reporter,
			PLMxIntegUtilityModeler modeler, BusinessObject referencingObject, BusinessObject referencedObject,
			List<Relationship> topEngRelationships, List<Map.Entry<Integer, List<Relationship>>> VPLMEntries, BusinessObject newReferencingObject,
			BusinessObject newReferencedObject, PLMxReferenceEntity parentEntityReference, PLMxReferenceEntity childEntityReference, Map<String,List<String>> relAttrMap,
			int occInstAsrURN, Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> instUnderassemblyMap, Map inputData)
			throws MatrixException;
	
	/**
	 * Method used to synchronize a relationship from ENOVIA into a VPLM model.
	 * @param context ENOVIA context
	 * @param modelerSession modeler object
	 * @param modeler VPLM utility modeler
	 * @param reporter the synchronization reporter
	 * @param referencingObject parent BO
	 * @param referencedObject child BO
	 * @param parentEntityReference the entity reference of the parent.
	 * @param boToLinkMap Map linking business objects to link
	 * @param inputData input data
	 * @return map with the synchronization results
	 */
	public Map synchronize(matrix.db.Context context, PLMCoreModelerSession modelerSession, 
			PLMxIntegUtilityModeler modeler, SyncReporter reporter, 
			BusinessObject referencingObject, BusinessObject referencedObject, 
			PLMxReferenceEntity parentEntityReference, 
			Map<BusinessObject, String> boToLinkMap, Map inputData)
			throws MatrixException;
	
	/**
	 * Method used to delete instances from ENOVIA into a VPLM model.
	 * @param context ENOVIA context
	 * @param modelerSession modeler object
	 * @param modeler VPLM utility modeler
	 * @param reporter the synchronization reporter
	 * @param referencingObject parent BO
	 * @param deletedInstances the deleted instances
	 * @param inputData 
	 */
	public void deleteInstances(matrix.db.Context context, PLMCoreModelerSession modelerSession, 
			PLMxIntegUtilityModeler modeler, SyncReporter reporter, 
			BusinessObject referencingObject,List<String> deletedInstances, Map inputData)
			throws MatrixException;
	
}
