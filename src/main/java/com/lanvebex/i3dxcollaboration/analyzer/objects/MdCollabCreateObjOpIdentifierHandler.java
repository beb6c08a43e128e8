package com.lanvebex.i3dxcollaboration.analyzer.objects;

import com.lanvebex.i3dxcollaboration.analyzer.MdCollaborationObjectAnalyzer;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MdCollabCreateObjOpIdentifierHandler extends MdCollabObjOpIdentifierHandlerBase {

	public MdCollabCreateObjOpIdentifierHandler() {
		super();
	}

	@Override
	public boolean checkPreReq(Set<INavBusCollabObject> inputObjects) throws VPLMIntegException {
		return super.checkPreReq(inputObjects);
	}
	
	/**
	 * This method contains the logic to identify the Objects that needs to be created.
	 * The list of physical ids and its associated operations are stored in the operations
	 * map that is returned back to the calling identifier.
	 * 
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
			// The map must already hold a "ListOfAnalyzedObjects" entry. Objects listed there by
			// an earlier identifier are skipped, so no second operation is recorded for them.
			if (operations.get("ListOfAnalyzedObjects").contains(reCollaboratableObject)) {
				continue;
			}

			// Objects that have connected children fall through here; when they also have no
			// previous revision and no derivation source, the modify handler picks them up
			// instead.
			if (null == reCollaboratableObject.getTargetNodes() && reCollaboratableObject.isVisibleToOtherSide()
					&& null == reCollaboratableObject.getPrevRevisionBO() && null == reCollaboratableObject.getCollaboratedMinorRevision()
					&& getConnectedChilds(context, reCollaboratableObject).isEmpty()) {
				// When a distinct BSF minor revision exists, that revision is created in place of
				// the object.
				INavBusCollabObject minorRevisionBO = reCollaboratableObject;
				if (null != reCollaboratableObject.getBSFMinorRevision()
						&& !reCollaboratableObject.equals(reCollaboratableObject.getBSFMinorRevision())) {
					minorRevisionBO = reCollaboratableObject.getBSFMinorRevision();
				}
				if (null != minorRevisionBO.getDerivedFrom()) {
					INavBusCollabObject toBeCollaborated = minorRevisionBO.getDerivedFrom();
					if (null != toBeCollaborated.getTargetNodes()) {	// Case Clone CA case here, skip
						continue;
					}
					// Only the minor revision is marked processed on this path;
					// addToCreateOperation also marks the original object.
					operations = addOperation(context, minorRevisionBO, operations, "CREATE_OBJECT");
				} else {
					operations = addToCreateOperation(context, reCollaboratableObject, operations);
				}
			}	
		}
		return operations;
	}
	
	/**
	 * Records a create for the object, or for its BSF minor revision when that differs, and marks
	 * both as processed. The key is "CREATE_OBJECT" plus the type, so type T gives
	 * "CREATE_OBJECTT". Unlike addOperation, this writes no trace.
	 */
	private Map<String, List<Object>> addToCreateOperation(Context context, INavBusCollabObject toBeAnalyzedLink, Map<String, List<Object>> operations) {
		MdCollaborationObjectAnalyzer.addToProcessedObjects(toBeAnalyzedLink, operations);
		INavBusCollabObject collabObjWihtMinorRev = toBeAnalyzedLink;
		if (null != toBeAnalyzedLink.getBSFMinorRevision() 
				&& !toBeAnalyzedLink.equals(toBeAnalyzedLink.getBSFMinorRevision())) {
			// The BSF minor revision is created instead and also marked as processed
			collabObjWihtMinorRev = toBeAnalyzedLink.getBSFMinorRevision();
			MdCollaborationObjectAnalyzer.addToProcessedObjects(collabObjWihtMinorRev, operations);			
		}
		// The type is taken from the object actually created, so the key can differ from the
		// original object's type.
		String enoviaTypeToCollab = collabObjWihtMinorRev.getOxid().getType();
		if (null == operations.get("CREATE_OBJECT" + enoviaTypeToCollab)) {
			List<Object> objPhysicalIds = new ArrayList<Object>();
			objPhysicalIds.add(collabObjWihtMinorRev.getOxid().getPhysicalid());
			operations.put("CREATE_OBJECT" + enoviaTypeToCollab, objPhysicalIds);
		} else {
			operations.get("CREATE_OBJECT" + enoviaTypeToCollab).add(collabObjWihtMinorRev.getOxid().getPhysicalid());
		}
		
		return operations;
	}
	
	protected Map<String, List<Object>> addCreateObjectOperation(Context context, INavBusCollabObject toBeAnalyzedLink, Map<String, List<Object>> operations) {
		return addOperation(context, toBeAnalyzedLink, operations, "CREATE_OBJECT");
	}
}
