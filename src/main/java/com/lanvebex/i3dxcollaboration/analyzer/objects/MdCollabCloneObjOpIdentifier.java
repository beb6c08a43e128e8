package com.lanvebex.i3dxcollaboration.analyzer.objects;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class contains the methods to identify the Objects that needs to be
 * cloned into other side. It contains the method specific to the processing of the
 * object and its collaboration data to identify/to determine if the Object/collaboration data 
 * is the candidate for cloning and then returns the operations and the list of Objects to be cloned.
 */
public class MdCollabCloneObjOpIdentifier extends MdCollabObjOpIdentifierHandlerBase {
	/**
	 * This method contains the logic to identify the Objects that needs to be cloned.
	 * The list of objects and its associated operations are stored in the operations
	 * map that is returned back to the calling identifier.
	 * @param context
	 * @param reCollaboratableObjects Set of INavBusCollabObject to be analyzed
	 * @param operations Map that has key as operation type and an array list of object physical ids 
	 * that needs to be processed based on the operation type.
	 * @param processedObjects
	 * @throws VPLMIntegException
	 * */
	@Override
	public Map<String, List<Object>> analyze(Context context, Set<INavBusCollabObject> reCollaboratableObjects,
			Map<String, List<Object>> operations, Map<String, List<VPLMBusEntity>> processedObjects)
					throws VPLMIntegException {
		for (INavBusCollabObject reCollaboratableObject : reCollaboratableObjects) {
			INavBusCollabObject derivedFrom = reCollaboratableObject.getDerivedFrom();
			INavBusCollabObject obsObjectInFocus = reCollaboratableObject.getPrevRevisionBO();
			// Only objects that have a derivation source and no previous revision are considered
			// here; revised objects are left out of the clone check.
			if (null != derivedFrom && null == obsObjectInFocus) {
				// A clone is recorded only when the source has target nodes and isObjCollaborated
				// returns false, meaning the source is visible with a non-empty target list and
				// this object has either no target nodes or the same first target as the source.
				if(isObjCollaborated(reCollaboratableObject, derivedFrom) || null == derivedFrom.getTargetNodes()) {
					continue;
				}
				addCloneOperation(context, reCollaboratableObject, operations);
			}
		}
		return operations;
	}

	/**
	 * This method checks whether the clone shares its collaboration with the original source Object.
	 * If the original is visible and collaborated, and the clone either has no collaboration or
	 * is collaborated with the same target as the original, it returns false.
	 * 
	 * @param obj      Object on which the clone operation needs to be identified.
	 * @param original Original object from which clone is derived from.
	 * 
	 * @retun boolean, true if the clone object does not have collaboration
	 *         previously. Otherwise, false.
	 * */
	private boolean isObjCollaborated(INavBusCollabObject obj, INavBusCollabObject original) {
		// Starts as true, so a source that is not visible or has no targets always counts as "no
		// collaboration".
		boolean noCollabExistSoFar = true;
		if (original.isVisibleToOtherSide() && null != original.getTargetNodes()
				&& !original.getTargetNodes().isEmpty()) {
			if (null == obj.getTargetNodes() || obj.getTargetNodes().isEmpty()) {
				noCollabExistSoFar = false;
			} else {
				// Only the first target node of each side is compared; any further targets are
				// ignored.
				INavBusCollabObject currentlyCollaboratedObj = obj.getTargetNodes().get(0);
				INavBusCollabObject origCollabObject = original.getTargetNodes().get(0);
				if (currentlyCollaboratedObj.equals(origCollabObject)) {
					noCollabExistSoFar = false;
				}
			}
		}
		return noCollabExistSoFar;
	}
	
	/**
	 * This method returns the operation map after adding to the operation with the object to be
	 * cloned.
	 * 
	 * @param context
	 * @param toBeAnalyzedLink
	 * @param operations
	 * */
	protected Map<String, List<Object>> addCloneOperation(Context context, INavBusCollabObject toBeAnalyzedLink, Map<String, List<Object>> operations) {
		// The key is "CLONE_OBJECT" followed by the object's type, as built by addOperation.
		return addOperation(context, toBeAnalyzedLink, operations, "CLONE_OBJECT");
	}
}
