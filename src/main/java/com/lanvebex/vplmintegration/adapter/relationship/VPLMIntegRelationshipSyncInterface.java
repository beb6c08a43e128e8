package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface is implemented by the relationship synchronizer adapters; the structure
 * navigator and the engines call it with the objects and the session of the run.
 */
public interface VPLMIntegRelationshipSyncInterface {

	/**
	 * Method used to synchronize the relations of an object with the references of its children,
	 * for instance the models attached to a configured part.
	 * @param collabSession the session of the run
	 * @param referencingObject the object
	 * @param referencedObject the object mapped to it, null when not yet published
	 * @param parentEntityReference the reference mapped to the object
	 * @param boToLinkMap children of the object to the PLM identifier of their reference
	 * @return map with the synchronization results
	 * @throws VPLMIntegException
	 */
	public Map synchronize(VPLMIntegCollaborationSession collabSession, VPLMBusObject referencingObject,
			VPLMBusObject referencedObject, PLMxReferenceEntity parentEntityReference,
			Map<VPLMBusObject, String> boToLinkMap) throws VPLMIntegException;

	/**
	 * Method used to delete instances below an object.
	 * @param collabSession the session of the run
	 * @param referencingObject parent object
	 * @param deletedInstances the ids of the instances to delete
	 * @throws VPLMIntegException
	 */
	public void deleteInstances(VPLMIntegCollaborationSession collabSession, VPLMBusObject referencingObject,
			Set<String> deletedInstances) throws VPLMIntegException;

	/**
	 * Synchronizes the navigation relations of a structure: for each parent and child, the
	 * navigation relations and the phantom chains between them are published or synchronized on the
	 * mapped objects, then the instances of the mapped parents that match no navigation relation
	 * are deleted.
	 * @param collabSession the session of the run
	 * @param parentChildrenNavRels parent to child to the navigation relations between them
	 * @param allObjectsInfo object to its synchronization info (MAPPED_BUSINESS_OBJECT, MAPPED_REFERENCE_OBJECT)
	 * @param phantomDataToSync parent to child to the phantom chains between them, with their multiplicity
	 * @param toExpandPhantomChildren true to go through the phantom children of the mapped parents
	 * @param isVPMControlled true when the structure is VPM controlled
	 * @param toGenerateConnection true when the EBOM is resolved
	 * @throws VPLMIntegException
	 */
	public void synchronizeNavigationRelations(VPLMIntegCollaborationSession collabSession,
			Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> parentChildrenNavRels,
			Map<VPLMBusObject, Map> allObjectsInfo,
			Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomDataToSync,
			boolean toExpandPhantomChildren, boolean isVPMControlled, boolean toGenerateConnection)
			throws VPLMIntegException;

	/**
	 * Deletes the instances below the objects mapped to the given leaf objects.
	 * @param collabSession the session of the run
	 * @param leafChildren the objects synchronized without children
	 * @param allObjectsInfo object to its synchronization info (MAPPED_BUSINESS_OBJECT)
	 * @param toRecreateConnection true when the EBOM is resolved
	 * @throws VPLMIntegException
	 */
	public void synchronizeStructureBelowLeafChildren(VPLMIntegCollaborationSession collabSession,
			Set<VPLMBusObject> leafChildren, Map<VPLMBusObject, Map> allObjectsInfo,
			boolean toRecreateConnection) throws VPLMIntegException;
}
