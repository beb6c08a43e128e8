/*
 * Creates next revisions of Matrix objects linked to a VPLM object's revision chain.
 * publishRevisions walks back through the root's major revisions until it finds linked Matrix
 * objects. It then revises those objects once per revision on the way back up to the root. Each
 * new revision gets its navigation links, EBOM links and attributes adjusted. synchRevisions
 * revises the Part Specification object found on earlier major revisions and moves the relName
 * link onto the new revision. Both methods rely on the inherited paramObject, resultHash and
 * reporter fields, and reporter may be null.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.calnera.apps.domain.DomainConstants;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

/**
* {@summary This implementation of the VPLMIntegRevisionSyncInterface performs major revisions.}
*/
public class VPLMIntegVPLMRevisionSyncMinMajOffOff extends VPLMIntegVPLMRevisionSync implements VPLMIntegRevisionSyncInterface {

	public VPLMIntegVPLMRevisionSyncMinMajOffOff() {
		super();
	}

	/**
	 * Revise all the given revision ids
	 * 
	 * @param context
	 * @param rootObject
	 * @param previousMap
	 *            - map relating an object id to the objects already created for it
	 * @param relName
	 * @return list of pairs of revised matrix business object and vpm reference
	 * @throws MatrixException
	 */
	@Override
	public List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(Context context, BusinessObject rootObject, Map<String, List<BusinessObject>> previousMap, String relName) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.publishRevisions");

		BusinessObject currentBO = null;
		String bomName = null;
		List<Map.Entry<BusinessObject, PLMxEntityDef>> createdBOtoPLMObjectReferenceMap = new ArrayList<Map.Entry<BusinessObject, PLMxEntityDef>>();
		boolean alreadyExists = false;
		String alreadyExistsId = null;

		try {
			// The stack ends up with the root at the bottom and older revisions that have no
			// linked objects above it, so popping handles the oldest one first.
			Stack<BusinessObject> objs2Revise = new Stack<BusinessObject>();
			objs2Revise.push(rootObject);

			// If root has a prev, get created objects from sibling revision
			List<String> prevToContinueWith = null;
			// A null or empty previous id ends the walk at once, leaving only the root on the
			// stack.
			String prevRevId_i = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(context, rootObject);
			BusinessObject prevRev_i = prevRevId_i != null && !prevRevId_i.isEmpty() ? new BusinessObject(prevRevId_i) : null;

			// find closest previous revision with related objects
			while (prevRev_i != null && prevRev_i.exists(context)) {
				// Objects already created earlier in this run, listed in previousMap, take
				// precedence over relationships stored in the database.
				List<BusinessObject> prevOutItems = previousMap.get(prevRev_i.getObjectId(context));
				if (null != prevOutItems && !prevOutItems.isEmpty()) {
					prevToContinueWith = MatrixUtil.getBusinessObjectIds(context, prevOutItems);
				}
				// Falls back to objects connected through relName in the "to" direction.
				if (prevToContinueWith == null || prevToContinueWith.isEmpty()) {
					prevToContinueWith = VPLMxIntegrationUtilities.getRelatedBusIds(context, prevRev_i.getObjectId(context), relName, "to", null);
				}
				if (prevToContinueWith != null && !prevToContinueWith.isEmpty()) {
					break;
				}

				// Only revisions with nothing linked are stacked, so each one later produces one
				// more revision of the found objects.
				objs2Revise.push(prevRev_i);
				prevRevId_i = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(context, prevRev_i);
				prevRev_i = prevRevId_i != null && !prevRevId_i.isEmpty() ? new BusinessObject(prevRevId_i) : null;
			}

			List<String> objIdList = null;

			// Filter results : if it was not a production part specification, they may be production parts
			if (prevToContinueWith != null && !prevToContinueWith.isEmpty()) {
				// Only the first linked object decides the filter: if it has a production part
				// revision, only production parts are kept; otherwise every id is kept.
				BusinessObject prevBO = new BusinessObject(prevToContinueWith.get(0));
				prevBO.open(context);
				boolean prevWasProductionPart = MatrixUtil.hasAProductionPartRevision(context, prevBO);
				prevBO.close(context);
				objIdList = new ArrayList<String>(prevToContinueWith.size());
				for (int idx = 0; idx < prevToContinueWith.size(); idx++) {
					if (prevWasProductionPart && MatrixUtil.isProductionPart(context, prevToContinueWith.get(idx)) || !prevWasProductionPart) {
						objIdList.add(prevToContinueWith.get(idx));
					}
				}
			} else {
				//Create ProdPartSpecification and continue the processing
				if (objs2Revise.size() > 1) {
					// The oldest unlinked revision seeds new Matrix objects through the Part
					// Specification relationship, and later pops revise those objects. Example:
					// stack [R3, R2, R1] creates M from R1, then M' for R2 and M'' for R3.
					BusinessObject prev_i = objs2Revise.pop();
					objIdList = MatrixUtil.createMappedMatrixObjectFromVPLM(context, paramObject, prev_i, null, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, resultHash, "");
					// The reporter counts one processed and one created object for each id that
					// was created.
					if (reporter != null) {
						for (int idx = 0; idx < objIdList.size(); idx++) {
							reporter.incrNumProcessed();
							reporter.incrNumCreated();
						}
					}
				}
			}

			// Creating object for each child
			if (null != objIdList) {
				// Example: root R3, R2 unlinked, R1 linked to P gives stack [R3, R2]. Popping R2
				// revises P into P', and popping R3 revises P' into P''.
				while (!objs2Revise.isEmpty()) {
					// Clearing on each pass means the returned list holds only the revisions made
					// for the last pop, which is the root.
					createdBOtoPLMObjectReferenceMap.clear();
					// This revision only supplies the attributes copied onto the new Matrix
					// revisions.
					BusinessObject objWithAttr_i = objs2Revise.pop();
					// Revising 1st level child
					for (int idx = 0; idx < objIdList.size(); idx++) {
						currentBO = new BusinessObject(objIdList.get(idx));
						currentBO.open(context);
						// Once a next revision has been found, alreadyExistsId stops moving, so it
						// keeps the first object that already had one.
						if (!alreadyExists) {
							alreadyExistsId = objIdList.get(idx);
						}
						BusinessObject child = null;

						try {
							// Check whether a next major revision already exists
							String nextRevision = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, currentBO);
							BusinessObject nextRev = nextRevision != null && !nextRevision.isEmpty() ? new BusinessObject(nextRevision) : null;
							if (nextRev != null && nextRev.exists(context)) {
								alreadyExists = true;
							}
						} catch (MatrixException e) {
							throw e;
						} catch (Exception e) {
							// Other exceptions are wrapped so the outer catch can turn them into
							// the revise-error message.
							throw new MatrixException(e.getMessage());
						}

						if (!alreadyExists) {
							child = MatrixUtil.createNewRevision(context, currentBO);
							child.open(context);
						} else {
							child = null;
						}

						if (null != child) {
							// Copy connections between the object revising on Matrix and the object revising on
							// VPLM
							String relsBTW1stChildMatrixAndVPM = paramObject.getNavigationRelation(context, child.getTypeName());
							String relsBTW1stChildMatrixAndVPMlist = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, child.getObjectId(context), relsBTW1stChildMatrixAndVPM, "from", null, null, null);

							String relType = paramObject.getNavigationRelation(context, rootObject.getTypeName());
							String relsBTWrootMatrixAndVPMlist = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, rootObject.getObjectId(context), relType, "from", null, null, null);

							if (null != relsBTW1stChildMatrixAndVPMlist && null != relsBTWrootMatrixAndVPMlist && !relsBTW1stChildMatrixAndVPMlist.isEmpty() && !relsBTWrootMatrixAndVPMlist.isEmpty()) {
								MatrixUtil.connectMatrixAndVPMNavigationRels(context, paramObject, relsBTW1stChildMatrixAndVPMlist, relsBTWrootMatrixAndVPMlist, child, resultHash);
							}

							// Para-Revise the underlying BOM when revising in PDM
							List<String> m1boms = VPLMxIntegrationUtilities.getRelatedBusIds(context, child.getObjectId(context), "EBOM", "from", "");
							RelationshipType relType2 = new RelationshipType("EBOM");

							for (String eboms : m1boms) {
								BusinessObject parentOfM1BOM = new BusinessObject(eboms);
								BusinessObject parentOfVPMBOM = MatrixUtil.getMappedVPLMObjectBO(context, parentOfM1BOM);
								if (parentOfVPMBOM != null && parentOfVPMBOM.exists(context)) {
									parentOfVPMBOM.open(context);
									// If the parent's VPLM counterpart is a PLMInstance child of
									// the root, the EBOM link is kept; otherwise it is removed
									// from the new revision.
									List<String> basedOnList = VPLMxIntegrationUtilities.getRelatedBusIds(context, rootObject.getObjectId(), IRPCNaming.REL_PLMINSTANCE, "from", "");
									boolean empty1 = false;
									if (basedOnList.contains(parentOfVPMBOM.getObjectId())) {
										empty1 = true;
									}

									if (!empty1) {
										child.disconnect(context, relType2, true, parentOfM1BOM);
										if (null != reporter) {
											reporter.incrNumUpdated();
										}
										String msg = SyncReporter.getBOTNRString(parentOfM1BOM);
										String msg2Add = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", msg);
										SyncReporter.addMessageToReport(msg2Add, resultHash);
									}

									parentOfM1BOM.close(context);
									parentOfVPMBOM.close(context);
								}
							}

						}

						if (null != reporter && null != child) {
							reporter.incrNumCreated();
						}

						// add a message in report if the revision took place
						if (null != child) {
							java.lang.String messKey;

							String objectBierarchyName = currentBO.getName() + ' ' + currentBO.getRevision();
							String childName = child.getName() + ' ' + child.getRevision();

							messKey = "emxVPLMSynchro.Success.M1RevisionCreated";
							String msg2Add = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", messKey, objectBierarchyName, childName);
							SyncReporter.addMessageToReport(msg2Add, resultHash);

							// Transfer attributes
							objWithAttr_i.open(context);
							// Attributes come from the VPLM revision popped for this pass, not
							// from the root.
							MatrixUtil.copyAttributes(context, paramObject, objWithAttr_i, null, child, false);
							currentBO.update(context);
							currentBO.close(context);
							child.update(context);
							child.close(context);

							// put newrev in loop instead of initial one for this loop
							objWithAttr_i.update(context);
							objWithAttr_i.close(context);
							// The id in objIdList is replaced with the new revision, so the next
							// pop revises this revision rather than the original object.
							currentBO = child;
							createdBOtoPLMObjectReferenceMap.add(new AbstractMap.SimpleEntry<BusinessObject, PLMxEntityDef>(child, null));
							objIdList.set(idx, currentBO.getObjectId(context));
						}
					}
				}
			}

		} catch (MatrixException e) {
			// Any Matrix failure is rethrown as a single revise error that names the object being
			// handled, or an empty name if none was reached.
			String[] args = new String[1];
			args[0] = "";

			if (currentBO != null) {
				currentBO.open(context);
				args[0] = currentBO.getName() + ' ' + currentBO.getRevision();
				currentBO.close(context);
			}

			throw new MatrixException(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.ReviseObject", args));
		} finally {
			// An exception thrown here replaces a normal return or an exception already thrown.
			// Once any object already had a next major revision, the call fails even if other
			// objects were revised.
			if (alreadyExists && alreadyExistsId != null) {
				BusinessObject alreadyExistsBO = new BusinessObject(alreadyExistsId);
				alreadyExistsBO.open(context);
				// The message reports the next sequence of the first object found with a next major revision.
				throw new MatrixException(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.ReviseMatrixObject", alreadyExistsBO.getTypeName(), alreadyExistsBO.getName(), alreadyExistsBO.getNextSequence(context)));
			}
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.publishRevisions");
		return createdBOtoPLMObjectReferenceMap;
	}

	/**
	 * Revise a given revision id
	 * 
	 * @param context
	 * @param prodPartSpecBo
	 * @param prodPartSpecToRevise
	 * @param relName
	 * @param fatherChildRelIds
	 * @param replicatedPLMInstance
	 * @param isFatherFromisChild
	 * @return list of pairs of created revision and vpm reference
	 * @throws MatrixException
	 */
	@Override
	public List<Map.Entry<BusinessObject, PLMxEntityDef>> synchRevisions(Context context, BusinessObject prodPartSpecBo, BusinessObject prodPartSpecToRevise, String relName, List<String> fatherChildRelIds, BusinessObject replicatedPLMInstance, boolean isFatherFromisChild) throws MatrixException {
		// Holds at most one entry: the new Part Specification revision paired with null.
		List<Map.Entry<BusinessObject, PLMxEntityDef>> revisions = new ArrayList<Map.Entry<BusinessObject, PLMxEntityDef>>(1);

		VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.synchRevisions");
		String prodPartSpecBo_i = prodPartSpecBo.getObjectId(context);
		// Each popped revision id is checked for Part Specification objects in the "to" direction.
		Stack<String> prevfifo = VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(context, prodPartSpecBo);
		boolean go = false;
		String prevId_i = null;
		while (!prevfifo.isEmpty()) {

			List<String> allPrevToContinueWith = VPLMxIntegrationUtilities.getRelatedBusIds(context, prevfifo.pop(), DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "to", null);

			if (!allPrevToContinueWith.isEmpty()) {
				prevId_i = allPrevToContinueWith.get(0);
				// With no prodPartSpecToRevise, any linked revision allows the revision. Otherwise
				// the first linked object of some revision must match that id.
				if (!go && (prodPartSpecToRevise == null || prevId_i.equals(prodPartSpecToRevise.getObjectId()))) {
					go = true;
				}
			}
		}

		if (go) {
			// create ProdPartSpecification revision
			BusinessObject prevObj = new BusinessObject(prevId_i);
			prevObj.open(context);
			BusinessObject prodPartSpecrev = MatrixUtil.createNewRevision(context, prevObj);
			revisions.add(new AbstractMap.SimpleEntry<BusinessObject, PLMxEntityDef>(prodPartSpecrev, null));
			prodPartSpecrev.update(context);
			String objectHierarchyName = prevObj.getName() + ' ' + prevObj.getRevision();
			String prodPartSpecrevName = prodPartSpecrev.getName() + ' ' + prodPartSpecrev.getRevision();

			// add message in report
			String msg2Add = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1RevisionCreated", objectHierarchyName, prodPartSpecrevName);
			SyncReporter.addMessageToReport(msg2Add, resultHash);

			prodPartSpecrev.open(context);
			if (null != prodPartSpecToRevise) {
				// The link from prodPartSpecBo moves from the old Part Specification to the new
				// revision: the old relName link is removed before the new one is added.
				VPLMxIntegrationUtilities.removeRelationship(context, relName, prodPartSpecBo, prodPartSpecToRevise.getObjectId());
			}
			VPLMxIntegrationUtilities.addRelationship(context, relName, prodPartSpecBo_i, prodPartSpecrev.getObjectId(context));

			prodPartSpecrev.update(context);
			prodPartSpecBo.update(context);

			// Attributes are copied from prodPartSpecBo onto the new revision, and the names that
			// were transferred are returned.
			List<String> attrTransfered = MatrixUtil.copyAttributes(context, paramObject, prodPartSpecBo, null, prodPartSpecrev, false);
			prodPartSpecrev.update(context);
			prodPartSpecBo.update(context);

			// then update the message in report
			if (!attrTransfered.isEmpty()) {
				if (null != reporter) {
					reporter.incrNumUpdated();
				}

				StringBuffer attrMsg = new StringBuffer();
				for (String attr : attrTransfered) {
					if (attrMsg.length() > 0) {
						attrMsg.append(", ");
					}
					// Each "$$" pair is stripped from the names, which are joined with ", " and
					// end with a space. For example, ["A$$x", "B"] gives "Ax, B ".
					attrMsg.append(attr.replaceAll("[$][$]", ""));
				}
				attrMsg.append(' ');

				msg2Add = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1AttrUpdate", SyncReporter.getBOTNRString(prodPartSpecrev), attrMsg.toString());
				SyncReporter.addMessageToReport(msg2Add, resultHash);
			}

			prodPartSpecrev.update(context);
			prodPartSpecrev.close(context);
			prevObj.update(context);
			prevObj.close(context);

			if (null != reporter) {
				reporter.incrNumCreated();
				reporter.incrNumProcessed();
			}
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.synchRevisions");
		// The list is empty when no earlier revision had a matching Part Specification object.
		return revisions;
	}

	
}
