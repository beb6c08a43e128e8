/*
 * Works out revision-related operations for objects visible to the other side and hands the rest
 * to other identifiers. For each object, it walks back through previous revisions to the first
 * collaborated revision that stops the walk. Revisions passed on the way get REVISE_OBJECT. The
 * stopping revision and its predecessors go to a modify set. A chain without any collaborated
 * revision puts its oldest revision into a create/clone set. Objects whose BSF minor revision
 * differs from the collaborated one get MOVE_TO_BSF_MINOR_OPERATION. Both sets then go to the
 * factory's CLONE_OBJECT, CREATE_OBJECT and MODIFY_OBJECT identifiers.
 */
package com.lanvebex.i3dxcollaboration.analyzer.objects;

import com.lanvebex.i3dxcollaboration.analyzer.MdCollabOpIdentifierFactory;
import com.lanvebex.i3dxcollaboration.analyzer.MdCollaborationObjectAnalyzer;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabObjectOperationIndentifier;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import matrix.db.Context;

public class MdCollabRevisionOpIdentifierBase extends MdCollabObjOpIdentifierHandlerBase {

	@Override
	public Map<String, List<Object>> analyze(Context context, Set<INavBusCollabObject> reCollaboratableObjects,
			Map<String, List<Object>> operations, Map<String, List<VPLMBusEntity>> processedObjects)
					throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> MdCollabRevisionOpIdentifierBase.analyze");
		// Holds the oldest revision of each chain where no revision has a collaboration target;
		// these are offered to the CLONE_OBJECT and CREATE_OBJECT identifiers.
		Set<INavBusCollabObject> toBeAnalyzed = new HashSet<INavBusCollabObject>();
		// Holds collaborated revisions where a walk stopped, plus their predecessors; these are
		// offered to the MODIFY_OBJECT identifier.
		Set<INavBusCollabObject> collabToBeModifiedOrReleased = new HashSet<INavBusCollabObject>();

		for (INavBusCollabObject currentINavBusCollabObject : reCollaboratableObjects) {

			// Invisible objects are skipped entirely, so their revision chains are never walked.
			if (!currentINavBusCollabObject.isVisibleToOtherSide()) {
				continue;
			}

			analyzeRevisionOperation(context, currentINavBusCollabObject, toBeAnalyzed, collabToBeModifiedOrReleased,
					operations);

			// Besides the walk, the object itself and its first target are each checked for a
			// pending move to the BSF minor revision.
			if (null != getTargetObjs(currentINavBusCollabObject)
					&& !(getTargetObjs(currentINavBusCollabObject).isEmpty())) {
				checkMinorRevision(context, currentINavBusCollabObject,
						getTargetObjs(currentINavBusCollabObject).get(0), operations);
			}
		}

		// Compute the operation for the toBeAnalyzed
		analyzeForOperation(context, "CLONE_OBJECT", toBeAnalyzed, operations, processedObjects);
		analyzeForOperation(context, "CREATE_OBJECT", toBeAnalyzed, operations, processedObjects);
		// The set is marked only after both identifiers have been offered it; the reporter counts
		// only objects not already in ListOfAnalyzedObjects.
		addToAnalyzedObjectsList(context, toBeAnalyzed, operations);

		// Compute the operation for the collabToBeModifiedOrReleased
		analyzeForOperation(context, "MODIFY_OBJECT", collabToBeModifiedOrReleased, operations,
				processedObjects);
		addToAnalyzedObjectsList(context, collabToBeModifiedOrReleased, operations);

		VPLMIntegTraceUtil.trace(context, "<< MdCollabRevisionOpIdentifierBase.analyze");
		return operations;
	}

	/**
	 * Pushes each visited revision onto a stack and uses it to pick the revisions to revise.
	 * Example: C's previous is B, and B's previous is A; only A has a target with an equal
	 * revision sequence number. C and B are pushed and passed. A is pushed, matched and popped
	 * into collabToBeModifiedOrReleased along with its predecessors. The stack then pops B before
	 * C, so REVISE_OBJECT lists B's physical id ahead of C's.
	 */
	private void analyzeRevisionOperation(Context context, INavBusCollabObject currentNavBusCollabObject,
			Set<INavBusCollabObject> toBeAnalyzed, Set<INavBusCollabObject> collabToBeModifiedOrReleased,
			Map<String, List<Object>> operation) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> MdCollabRevisionOpIdentifierBase.analyzeRevisionOperation");

		// Anything still on the stack after the walk gets REVISE_OBJECT, unless it is already
		// analyzed.
		Stack<INavBusCollabObject> stYetToBeAnalyzed = new Stack<INavBusCollabObject>();
		
		// Without a previous revision, the stack stays empty and the object gets no REVISE_OBJECT
		// here.
		if (null != currentNavBusCollabObject.getPrevRevisionBO()) {
			
			INavBusCollabObject aCollabObjectToBeRevised = null;
			INavBusCollabObject iINavBusCollabObjectObsObject = currentNavBusCollabObject;

			while (null != iINavBusCollabObjectObsObject) { // Old Collab Object To be Analyzed
				stYetToBeAnalyzed.push(iINavBusCollabObjectObsObject);

				List<INavBusCollabObject> targetNodes = getTargetObjs(iINavBusCollabObjectObsObject);

				// getTargetObjs returns null when neither the revision nor its collaborated minor
				// revision has targets.
				if (null == targetNodes) { // Revised Object yet to be collaborated.
					INavBusCollabObject oldCollabBO = iINavBusCollabObjectObsObject;
					iINavBusCollabObjectObsObject = iINavBusCollabObjectObsObject.getPrevRevisionBO();
					if (null == iINavBusCollabObjectObsObject) {
						// The first revision was reached without any collaboration, so it is
						// popped. It is handed to create/clone analysis instead of being revised,
						// while newer revisions stay on the stack; the null loop variable ends the
						// walk.
						toBeAnalyzed.add(oldCollabBO);
						stYetToBeAnalyzed.pop();
					}
					continue;
				}

				INavBusCollabObject collabObjToBeAnalyzedRevision = targetNodes.get(0);
				iINavBusCollabObjectObsObject = checkMajorMinorRevisionSequences(context, iINavBusCollabObjectObsObject,
						collabObjToBeAnalyzedRevision, operation);
				// A null result stops the walk at this collaborated revision; it is popped, so it
				// is modified rather than revised.
				if (null == iINavBusCollabObjectObsObject) {
					aCollabObjectToBeRevised = stYetToBeAnalyzed.pop();
					while (null != aCollabObjectToBeRevised) {
						collabToBeModifiedOrReleased.add(aCollabObjectToBeRevised);
						// With SkipCollaborationOnRelease on, the backward walk stops after adding
						// the first released couple; otherwise it runs down to the first revision.
						if (VPLMIntegrationEnvVariable.SkipCollaborationOnRelease(context)
								&& aCollabObjectToBeRevised.isReleasedCouple()) {
							aCollabObjectToBeRevised = null;
						} else {
							aCollabObjectToBeRevised = aCollabObjectToBeRevised.getPrevRevisionBO();
						}
					}
				}
			}
		}

		// Post which collaboration to be modified.
		while (!stYetToBeAnalyzed.isEmpty()) {
			INavBusCollabObject collabObjetToBeAnalyzedWithPrev = stYetToBeAnalyzed.pop();
			if (!operation.get("ListOfAnalyzedObjects").contains(collabObjetToBeAnalyzedWithPrev)) {
				addRevisionOperation(context, collabObjetToBeAnalyzedWithPrev, operation);
			}
		}

		VPLMIntegTraceUtil.trace(context, "<< MdCollabRevisionOpIdentifierBase.analyzeRevisionOperation");
	}

	/**
	 * Returns the next revision to visit, or null to stop. An equal revision sequence number stops
	 * the walk after both sides are checked for a BSF minor move. Under the BGTPOLD setting, a
	 * released or obsolete revision also stops it. Otherwise the previous revision is returned,
	 * and this one stays on the stack to be revised; the return value is null at the first
	 * revision.
	 */
	private INavBusCollabObject checkMajorMinorRevisionSequences(Context context, INavBusCollabObject currentNavBusCollabObject,
			INavBusCollabObject collabObjToBeAnalyzedRevision, Map<String, List<Object>> operation) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollabRevisionOpIdentifierBase.checkMajorMinorRevisionSequences");
		INavBusCollabObject currentCollabObj = null;
		INavBusCollabObject prevNavBusCollabObject = currentNavBusCollabObject;
		if (prevNavBusCollabObject.getRevisionSequenceNumber().equals(collabObjToBeAnalyzedRevision.getRevisionSequenceNumber())) {
			checkMinorRevision(context, prevNavBusCollabObject, collabObjToBeAnalyzedRevision, operation);
		} else if (VPLMIntegrationEnvVariable.isBGTPOLDWaySupportEnabled(context)) {
			// Stop at a released or obsolete predecessor
			VPLMBusObject predVplmBusObject = new VPLMBusObject(context, prevNavBusCollabObject.getOxid().getPhysicalid());
			if (isReleasedPart(context, predVplmBusObject) || isPartObsolete(context, predVplmBusObject)) {
				currentCollabObj = null;
			} else {
				currentCollabObj = prevNavBusCollabObject.getPrevRevisionBO();
			}
		} else {
			currentCollabObj = prevNavBusCollabObject.getPrevRevisionBO();
		}
		VPLMIntegTraceUtil.trace(context, "<< MdCollabRevisionOpIdentifierBase.checkMajorMinorRevisionSequences");
		return currentCollabObj;		
	}

	/**
	 * The target is checked before the source, and each gets its own MOVE_TO_BSF_MINOR_OPERATION
	 * entry when it qualifies.
	 */
	private void checkMinorRevision(Context context, INavBusCollabObject prevNavBusCollabObject,
			INavBusCollabObject collabObjToBeAnalyzedRevision, Map<String, List<Object>> operation) {
		checkAndAddMoveToBSFMinorOperation(context, collabObjToBeAnalyzedRevision, operation);
		checkAndAddMoveToBSFMinorOperation(context, prevNavBusCollabObject, operation);
	}

	/**
	 * Falls back to the collaborated minor revision's targets only when the object's own list is
	 * null; an empty list is returned unchanged.
	 */
	private List<INavBusCollabObject> getTargetObjs(INavBusCollabObject currentNavBusCollabObject) {
		List<INavBusCollabObject> targetNodes = currentNavBusCollabObject.getTargetNodes();
		if (null == targetNodes) {
			INavBusCollabObject collaboratedMinorRevision = currentNavBusCollabObject.getCollaboratedMinorRevision();
			if (null != collaboratedMinorRevision) {
				targetNodes = collaboratedMinorRevision.getTargetNodes();
			}
		}
		return targetNodes;
	}

	/**
	 * Released means the current state equals the state named by the policy's state_Release
	 * property, or by state_Complete when that property is null or empty.
	 */
	private boolean isReleasedPart(Context context, VPLMBusObject vplmBusObject)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollabRevisionOpIdentifierBase.isReleasedPart");
		boolean lastPartComplete = false;
		VPLMIntegTraceUtil.trace(context, "Part " + vplmBusObject + " current state: "
				+ vplmBusObject.getSelectableValue("current"));
		String defReleaseState = vplmBusObject.getSelectableValue("policy.property[state_Release].value");
		if (null == defReleaseState || defReleaseState.isEmpty()) {
			defReleaseState = vplmBusObject.getSelectableValue("policy.property[state_Complete].value");
		}
		lastPartComplete = vplmBusObject.matchWith("current == " + defReleaseState);
		VPLMIntegTraceUtil.trace(context, "<< MdCollabRevisionOpIdentifierBase.isReleasedPart");
		return lastPartComplete;
	}

	/**
	 * Returns false without any state comparison when the policy defines no state_Obsolete
	 * property.
	 */
	private boolean isPartObsolete(Context context, VPLMBusObject vplmBusObject)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollabRevisionOpIdentifierBase.isPartObsolete");
		boolean lastPartObsolete = false;
		String defObsoleteState = vplmBusObject.getSelectableValue("policy.property[state_Obsolete].value");
		if (null != defObsoleteState && !defObsoleteState.isEmpty()) {
			lastPartObsolete = vplmBusObject.matchWith("current == " + defObsoleteState);
		}
		VPLMIntegTraceUtil.trace(context, "<< MdCollabRevisionOpIdentifierBase.isPartObsolete");
		return lastPartObsolete;
	}

	/**
	 * Requires both minor revisions to be present and different; a null on either side means there
	 * is nothing to move.
	 */
	private void checkAndAddMoveToBSFMinorOperation(Context context, INavBusCollabObject currentObject,
			Map<String, List<Object>> operations) {

		INavBusCollabObject currentBSFMinorRevision = currentObject.getBSFMinorRevision();
		INavBusCollabObject collaboratedMinorRevision = currentObject.getCollaboratedMinorRevision();
		if (null != currentBSFMinorRevision && null != collaboratedMinorRevision
				&& !currentBSFMinorRevision.equals(collaboratedMinorRevision)) {
			// Objects already listed in ListOfAnalyzedObjects are skipped, since the same object
			// can be reached both from analyze and from the revision walk.
			if (!operations.get("ListOfAnalyzedObjects").contains(currentObject)) {
				addMoveToBSFMinorOperation(context, currentObject, operations);
			}
		}
	}

	private Map<String, List<Object>> addRevisionOperation(Context context, INavBusCollabObject toBeAnalyzedLink,
			Map<String, List<Object>> operations) {
		return addOperation(context, toBeAnalyzedLink, operations, "REVISE_OBJECT");
	}

	private Map<String, List<Object>> addMoveToBSFMinorOperation(Context context, INavBusCollabObject toBeAnalyzedLink,
			Map<String, List<Object>> operations) {
		return addOperation(context, toBeAnalyzedLink, operations,
				"MOVE_TO_BSF_MINOR_OPERATION");
	}

	/**
	 * Delegates to the identifier the factory returns for the operation name. An empty set, a
	 * missing identifier or a false checkPreReq leaves the map as it was.
	 */
	private Map<String, List<Object>> analyzeForOperation(Context context, String operation,
			Set<INavBusCollabObject> cashedMdCollaborationObjects, Map<String, List<Object>> operations,
			Map<String, List<VPLMBusEntity>> processedObjects) throws VPLMIntegException {
		if (!cashedMdCollaborationObjects.isEmpty()) {
				IMdCollabObjectOperationIndentifier identifier = MdCollabOpIdentifierFactory
						.getObjOpIndentifier(operation);
				if (null != identifier) {
					if (identifier.checkPreReq(cashedMdCollaborationObjects)) {
						operations = identifier.analyze(context, cashedMdCollaborationObjects, operations, processedObjects);
					}
				}
		}
		return operations;
	}	
	
	/**
	 * Marks the candidates not yet analyzed as processed and counts them in the reporter.
	 * 
	 * @param context
	 * @param candidatesObjects
	 * @param operations
	 */
	
	private void addToAnalyzedObjectsList(Context context, Set<INavBusCollabObject> candidatesObjects, 
			Map<String, List<Object>> operations) {
        for (INavBusCollabObject anINavBusCollabObject : candidatesObjects) {
        	if (!operations.get("ListOfAnalyzedObjects").contains(anINavBusCollabObject)) {
				MdNavBusCollabFactory.getReporter(context).incrNumProcessed();
				MdCollaborationObjectAnalyzer.addToProcessedObjects(anINavBusCollabObject, operations);
        	}
        }
    }
	
}
