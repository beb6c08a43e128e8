/*
 * Keeps the VPLM side in step with Matrix business objects. synchRevisions moves mapping
 * relationships from an outdated VPLM revision to a newly created one along the Matrix revision
 * chain. synchStructureBelow walks the VPM instance rows under a Matrix object and deletes,
 * creates or remaps instances until they match the Matrix children and their quantities, using the
 * counting, expansion, creation and deletion helpers below. All methods share the inherited
 * context, session, paramObject, reporter, utilityModeler and resultHash, and resultHash carries
 * state between calls under keys such as DELETED_INSTANCES, PROCESSED_EBOM_ID_LIST, POSITIONS and
 * INSTANCE_INDEX_HASH. Child data arrives as newline-separated rows of "|"-separated fields read
 * by position with StringTokenizer, which drops empty fields, so every field must be non-empty for
 * later fields to keep their positions.
 */
package com.calnera.vplmintegration;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.objects.VPLMIntegSyncObjectMatrix;
import com.calnera.vplmintegration.util.revisions.VPLMIntegEngRevisionSync;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMIntegMatrixSynchronizerBase extends VPLMIntegSynchronizerBase {
    /**
     * Revises the VPLM object mapped to an older revision of the Matrix object,
     * updates the mapping relationships and returns the revised VPLM objects.
     *
     * @param matrixObject
     * @param vplmObject
     * @param relType
     * @return
     * @throws MatrixException
     */
    protected final List<Entry<BusinessObject, PLMxEntityDef>> synchRevisions(BusinessObject matrixObject,
            BusinessObject vplmObject,
            String relType)
            throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchRevisions");
        String relatedRevisionId = null;
        List<Entry<BusinessObject, PLMxEntityDef>> ret = null;
        // The key tells whether the mapping already points at the right revision, and the value is
        // the id of the VPLM revision currently related to the Matrix object. Work is done only
        // when the key is false and the id is non-null; in every other case a new empty list is
        // returned and nothing is changed.
        Entry<Boolean, String> test = VPLMIntegEngRevisionSync.isMappedToRightVersion(context, matrixObject, vplmObject,
                relType, true);
        boolean result = test.getKey();
        relatedRevisionId = test.getValue();
        VPLMIntegTraceUtil.trace(context, "related:" + relatedRevisionId);
        // if the vplm object revision is not mapped to the right matrix object revision
        if (!result && null != relatedRevisionId) {
            VPLMIntegTraceUtil.trace(context, "Updating mapping relationship to new version...:" + relatedRevisionId);
            // The old VPLM revision stays open for the whole method: it is the base for the new
            // revision, it is later checked for remaining mappings, it may have control
            // transferred, and only then is it updated and closed.
            BusinessObject relatedVPLMRevBO = new BusinessObject(relatedRevisionId);
            relatedVPLMRevBO.open(context, true);
            // create the revision
            List<Entry<BusinessObject, PLMxEntityDef>> revisionedBusObjects = VPMUtil.createNewVPLMRevision(context,
                    session, relatedVPLMRevBO, matrixObject, resultHash, transferControl);
            // The list from createNewVPLMRevision is returned as is, so when no revision could be
            // made the caller gets an empty list and no mapping relationship has been touched.
            ret = revisionedBusObjects;
            // check if we were able to revise the VPLM object
            if (!revisionedBusObjects.isEmpty()) {
                reporter.incrNumCreated();
                // Only the first entry is treated as the new revision; its id becomes the target
                // of every mapping relationship added below. Before anything is added, the mapping
                // from this Matrix object to the old VPLM revision is removed.
                BusinessObject firstRevision = revisionedBusObjects.get(0).getKey();
                firstRevision.open(context);
                // remove the last mapping relationship object
                VPLMxIntegrationUtilities.removeRelationship(context, relType, matrixObject, relatedRevisionId);
                // obtain the id of the next Major Revision of the Matrix BO
                String nextMajorRevisionId = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, matrixObject);
                // Example: if matrixObject is revision A.1 and A.2 and A.3 follow it, each of
                // those still mapped to the old VPLM revision is repointed to the new one. The
                // walk stops at the first next-revision id that is null, empty or names an object
                // that does not exist.
                BusinessObject nextMajorRevisionBO = null;
                if (null != nextMajorRevisionId && !nextMajorRevisionId.isEmpty()) {
                    nextMajorRevisionBO = new BusinessObject(nextMajorRevisionId);
                }
                // traverse the revision chain and update the next non-revised matrix objects
                while (null != nextMajorRevisionBO && nextMajorRevisionBO.exists(context)) {
                    nextMajorRevisionBO.open(context);
                    // A new mapping is added only when a mapping to the old VPLM revision was
                    // actually removed, so later revisions already mapped to some other VPLM
                    // object keep that mapping.
                    String mappedNextMajorRevisionId = nextMajorRevisionBO.getObjectId();
                    // remove the relationship to next non-revised matrix objects
                    if (VPLMxIntegrationUtilities.removeRelationship(context, relType, nextMajorRevisionBO,
                            relatedRevisionId)) {
                        // add the relationship to the next revised matrix objects
                        VPLMxIntegrationUtilities.addRelationship(context, relType, mappedNextMajorRevisionId,
                                firstRevision.getObjectId(context));
                    }
                    // Each later revision is updated and closed before its successor is looked up,
                    // so at most one revision of the chain is open at a time.
                    nextMajorRevisionBO.update(context);
                    nextMajorRevisionBO.close(context);
                    nextMajorRevisionId = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, nextMajorRevisionBO);
                    if (null != nextMajorRevisionId && !nextMajorRevisionId.isEmpty()) {
                        nextMajorRevisionBO = new BusinessObject(nextMajorRevisionId);
                    } else {
                        nextMajorRevisionBO = null;
                    }
                }
                // add relationship to this matrix object
                VPLMxIntegrationUtilities.addRelationship(context, relType, matrixObject.getObjectId(context),
                        firstRevision.getObjectId(context));
                // obtain the first level children of the Matrix object and of the new VPLM revision
                String firstLevelChildAndRelIds = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context,
                        matrixObject.getObjectId(context),
                        paramObject.getNavigationRelation(context, matrixObject.getTypeName()), "from", null,
                        VPLMIntegrationConstants.SEL_ATT_IS_VPMVISIBLE, null);
                // The Matrix children are read through the navigation relation configured for the
                // Matrix type, with the VPM-visible attribute selected, while the new revision's
                // children are read through PLM instance relationships. Navigation relationships
                // are reconnected only when both sides report at least one child.
                String revisionChildAndRelIds = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context,
                        firstRevision.getObjectId(context), IRPCNaming.REL_PLMINSTANCE, "from", null, null, null);
                if (null != firstLevelChildAndRelIds && !firstLevelChildAndRelIds.isEmpty()
                        && (null != revisionChildAndRelIds && !revisionChildAndRelIds.isEmpty())) {
                    // connect the navigation relationships to the new VPLM revision
                    VPMUtil.connectMatrixAndVPMNavigationRels(context, session, paramObject, firstLevelChildAndRelIds,
                            revisionChildAndRelIds, matrixObject, resultHash);
                }
                // copy the attributes of the Matrix object to the new VPLM revision
                VPMUtil.copyAttributestoVPLM(context, session, paramObject, matrixObject, firstRevision,
                        (PLMxReferenceEntity) revisionedBusObjects.get(0).getValue(), resultHash);
                // update new VPLM object
                firstRevision.update(context);
                firstRevision.close(context);
                // The entity in the first entry is replaced by whatever the preceding calls left
                // under MAPPED_REFERENCE_OBJECT, which is null if nothing was left, and the key is
                // removed so a later synchronization sharing this resultHash does not reuse it.
                PLMxReferenceEntity mappedReferenceObject = (PLMxReferenceEntity) resultHash.get("MAPPED_REFERENCE_OBJECT");
                revisionedBusObjects.get(0).setValue(mappedReferenceObject);
                resultHash.remove("MAPPED_REFERENCE_OBJECT");
                // check if the VPLM object is still mapped to other MatrixBO
                List<String> relatedBusIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, relatedRevisionId,
                        relType, "to", null);
                // if there's no more relationship and its not VPLM controlled
                if (relatedBusIds.isEmpty()) {
                    // Reached only when no Matrix object points to the old revision any more in
                    // the "to" direction. Control of the old revision is transferred only when its
                    // reference is not VPLM controlled; an old revision still mapped from
                    // elsewhere keeps its state.
                    PLMxReferenceEntity refEntity = VPMUtil.loadVPLMReference(context, session, relatedVPLMRevBO);
                    if (!refEntity.isVPLMControlled()) {
                        // transfer control of old VPLM object
                        VPLMxIntegrationUtilities.processVPLMControlTransfer(context, session, utilityModeler, paramObject,
                                resultHash, refEntity, relatedVPLMRevBO, true, true);
                    }
                }
                // The old revision is updated and closed last, after the possible control transfer
                // has been applied to it.
                relatedVPLMRevBO.update(context);
                relatedVPLMRevBO.close(context);
                VPLMIntegTraceUtil.trace(context, "@@@@@@@@@@@@@@@ matrixBO: " + matrixObject.getTypeName()
                        + matrixObject.getName() + matrixObject.getRevision());
                VPLMIntegTraceUtil.trace(context, "@@@@@@@@@@@@@@@ relatedVPLMRevBO: " + relatedVPLMRevBO.getTypeName()
                        + relatedVPLMRevBO.getName() + relatedVPLMRevBO.getRevision());
                VPLMIntegTraceUtil.trace(context, "@@@@@@@@@@@@@@@ revisedVPLMBO: " + firstRevision.getTypeName() + firstRevision.getName()
                        + firstRevision.getRevision());
                VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchRevisions");
            }
        } else {
            // Returning a new empty list keeps the result non-null for callers when the mapping is
            // already right or no related revision exists.
            ret = new ArrayList<>(0);
        }
        return ret;
    }

    /**
     * Synchronizes all the downstream instances of the Matrix BO given.
     *
     * @param syncObject
     * @throws MatrixException
     */
    @SuppressWarnings("unchecked")
    protected final void synchStructureBelow(VPLMIntegSyncObjectMatrix syncObject) throws MatrixException {
        // Reads each VPM child row as field 3 (child object id), field 5 (instance relationship
        // id) and field 6 (VPM-controlled flag), counted from zero; a row a|b|c|C1|x|R1|false
        // names child C1 through instance R1, not VPM controlled. The first row seen for a child
        // reconciles that child as a whole; later rows of the same child only decide whether that
        // single extra instance is deleted.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchStructureBelow");
        // alreadySync makes the first row of each child the one that runs the reconciliation;
        // deleted collects instance relationship ids removed in this call, so later rows skip them
        // and the final report includes them.
        List<String> alreadySync = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        // Child id to whether its first row found the child among the Matrix children. A false
        // entry makes every later row of that child delete its instance, while a missing entry
        // alone does not.
        Map<String, Boolean> mapChildID2MatchedFlag = new Hashtable<>();
        String mappingRelType = null;
        String relType = syncObject.getSynchronizationCnxType();
        BusinessObject srcBO = syncObject.getTargetBusObjFirst();
        String instRelType = syncObject.getSourceNavigationCnxType();
        // Maps each mapped VPM child id to its Matrix child id; when two Matrix children map to
        // the same VPM child, the first one found is kept.
        Map<String, String> mapVPMChildObjID2MatrixChildObjID = getRelatedChildVPMObjectIds(context,
                syncObject.getChildAndRelIdsString());
        String childAndRelIdsString = syncObject.getVPMChildAndRelIdsString();
        for (StringTokenizer stringTokenizer = new StringTokenizer(childAndRelIdsString, "\n"); stringTokenizer != null
                && stringTokenizer.hasMoreTokens();) {
            String relIds = stringTokenizer.nextToken();
            StringTokenizer rowFields = new StringTokenizer(relIds, "|");
            rowFields.nextToken();
            rowFields.nextToken();
            rowFields.nextToken();
            String childObjId = rowFields.nextToken();
            rowFields.nextToken();
            String relId = rowFields.nextToken();
            String vpmControlledFlag = rowFields.nextToken();
            // The instance relationship is opened so both of its ends can be checked for BOM
            // visibility before anything else happens.
            Relationship relationship = new Relationship(relId);
            relationship.open(context);
            BusinessObject fromObj = relationship.getFrom();
            BusinessObject toObj = relationship.getTo();
            // Rows whose instance relationship has a hidden end in the BOM are ignored entirely;
            // none of the reconciliation or deletion below runs for them.
            boolean fromHidden = !VPMUtil.isVPLMBOVisibleInBOM(context, fromObj);
            boolean toHidden = !VPMUtil.isVPLMBOVisibleInBOM(context, toObj);
            if (!fromHidden && !toHidden) {
                BusinessObject vplmChildBO = new BusinessObject(childObjId);
                // Null when no Matrix child maps to this VPM child.
                String mappedMatrixChildId = mapVPMChildObjID2MatrixChildObjID.get(childObjId);
                // The flag is parsed with Boolean.parseBoolean, so only a case-insensitive "true"
                // marks a row as VPM controlled; any other text counts as not controlled.
                boolean isVPMControlled = Boolean.parseBoolean(vpmControlledFlag);
                if (!alreadySync.contains(childObjId)) {
                    alreadySync.add(childObjId);
                    vplmChildBO.open(context);
                    // The first row of a keyword reference, or of a child hidden in the BOM, only
                    // marks the child as seen; no reconciliation or deletion follows for it.
                    if (vplmChildBO.getTypeName().equals(IRPCNaming.TYPE_ENOCLG_KEYWORD_REF)
                            || !VPMUtil.isVPLMBOVisibleInBOM(context, vplmChildBO)) {
                    } else {
                        // vpmQty is the number of rows for this child that are not VPM controlled,
                        // and qtyOfChildren[1] counts all its rows and later sets the first
                        // instance number in increaseInstanceQuantity. Example: three rows for the
                        // child with one flagged true gives {2, 3}.
                        int[] qtyOfChildren = getQuantityOfInstances(childAndRelIdsString, vplmChildBO);
                        int vpmQty = qtyOfChildren[0];
                        VPLMIntegTraceUtil.trace(context, "Current VPM Quantity (non-VPM controlled):" + vpmQty);
                        // A VPM-controlled first row gets no reconciliation and no deletion; only
                        // its quantity is traced.
                        if (!isVPMControlled) {
                            boolean hasVPMChild = false;
                            boolean isMapped = false;
                            boolean mappedToRightVersion = false;
                            boolean childPresentInMatrix = false;
                            boolean syncQuantities = false;
                            // When no Matrix child maps to this VPM child, all flags stay false
                            // and the row goes straight to the deletion path below.
                            if (null != mappedMatrixChildId) {
                                hasVPMChild = true;
                                BusinessObject mappedMatrixChildBO = new BusinessObject(mappedMatrixChildId);
                                if (mappedMatrixChildBO.exists(context)) {
                                    // isMapped is set only when the mapped Matrix child exists and
                                    // its mapping points to the right version; a missing Matrix
                                    // child or a wrong version also leads to the deletion path.
                                    Entry<Boolean, String> test = VPLMIntegEngRevisionSync.isMappedToRightVersion(context,
                                            mappedMatrixChildBO, vplmChildBO, relType, false);
                                    mappedToRightVersion = test.getKey();
                                    if (mappedToRightVersion) {
                                        isMapped = true;
                                        // matrixQty is the Matrix quantity of this child: each
                                        // Matrix relationship to it appears in the expanded list
                                        // as often as its quantity field says, so two
                                        // relationships with quantities 2 and 1 give 3.
                                        List<String> matrixChildRels = getExpandedListOfChildMatrixRelId(
                                                syncObject.getChildAndRelIdsString(), mappedMatrixChildBO.getObjectId(context));
                                        int matrixQty = matrixChildRels.size();
                                        VPLMIntegTraceUtil.trace(context, "Current Matrix Quantity:" + matrixQty);
                                        // With no Matrix relationship to the child, its EBOM
                                        // parents of type Part are checked next; as soon as one of
                                        // them makes isMatrixBOVPMVisible return false, the row is
                                        // skipped without recording a matched flag or deleting
                                        // anything.
                                        if (matrixQty > 0) {
                                            childPresentInMatrix = true;
                                        } else {
                                            List<String> relatedBusIds = VPLMxIntegrationUtilities.getRelatedBusIds(context,
                                                    mappedMatrixChildId, DomainConstants.RELATIONSHIP_EBOM, "to",
                                                    DomainConstants.TYPE_PART);
                                            boolean isVisibleInMatrix = false;
                                            for (String objId : relatedBusIds) {
                                                BusinessObject relatedBO = new BusinessObject(objId);
                                                relatedBO.open(context);
                                                isVisibleInMatrix = !MatrixUtil.isMatrixBOVPMVisible(context, relatedBO);
                                                relatedBO.close(context);
                                                if (isVisibleInMatrix) {
                                                    break;
                                                }
                                            }
                                            if (isVisibleInMatrix) {
                                                continue;
                                            }
                                            // When the child has no such Part parents, a Matrix
                                            // relationship mapped to this instance whose parent is
                                            // the source Part makes the Matrix child go to the
                                            // syncObject navigation list, and the row is skipped,
                                            // leaving its instance in place.
                                            if (relatedBusIds.isEmpty()) {
                                                String relMappingRelation = paramObject.getRelMappingRelation(context,
                                                        instRelType, true);
                                                if (null != relMappingRelation) {
                                                    List<String> relatedRelIds = VPLMxIntegrationUtilities.getRelatedRelIds(
                                                            context, relMappingRelation, relId, "to");
                                                    if (!relatedRelIds.isEmpty()) {
                                                        Relationship matrixRel = new Relationship(relatedRelIds.get(0));
                                                        matrixRel.open(context);
                                                        BusinessObject matrixParent = matrixRel.getFrom();
                                                        matrixParent.open(context);
                                                        if (matrixParent.getTypeName().equals(DomainConstants.TYPE_PART)
                                                                && matrixParent.getObjectId().equals(
                                                                        syncObject.getSourceBusObj().getObjectId())) {
                                                            syncObject.addToNavRelsToSyncChildIdList(
                                                                    matrixRel.getTo().getObjectId());
                                                            continue;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (childPresentInMatrix) {
                                            mapChildID2MatchedFlag.put(childObjId, childPresentInMatrix);
                                            List<String> relatedRelIds = null;
                                            String relMappingRelation = paramObject.getRelMappingRelation(context,
                                                    instRelType, true);
                                            if (null != relMappingRelation) {
                                                relatedRelIds = VPLMxIntegrationUtilities.getRelatedRelIds(context,
                                                        relMappingRelation, relId, "to");
                                            }
                                            // Quantities are reconciled when the source was
                                            // revised during this sync, when the instance
                                            // relationship type has no mapping relation, or when
                                            // this instance is already mapped to a Matrix
                                            // relationship; otherwise syncQuantities stays false
                                            // and the instance reaches the deletion path.
                                            if (syncObject.isRevisedDuringSync() || null == relMappingRelation
                                                    || (relatedRelIds != null && !relatedRelIds.isEmpty())) {
                                                syncQuantities = true;
                                                // Each distinct Matrix relationship is handled once;
                                                // its number of entries in the expanded list is its
                                                // quantity, used as the target count of mapped
                                                // instances.
                                                List<String> alreadyProcessed = new ArrayList<>(matrixChildRels.size());
                                                for (String entry : matrixChildRels) {
                                                    String matrixRelId = entry;
                                                    if (!alreadyProcessed.contains(matrixRelId)) {
                                                        alreadyProcessed.add(matrixRelId);
                                                        int numOfOccurences = VPLMxIntegrationUtilities
                                                                .findNumOfOccurencesInList(matrixChildRels, matrixRelId);
                                                        Relationship matrixRel = new Relationship(matrixRelId);
                                                        matrixRel.open(context);
                                                        boolean isMatrixNav = MatrixUtil
                                                                .isMatrixNavigationRelVPMVisible(context, matrixRel);
                                                        // A Matrix relationship that is not VPM visible
                                                        // counts as zero occurrences, so all instances
                                                        // mapped to it count as surplus and are deleted.
                                                        if (!isMatrixNav) {
                                                            numOfOccurences = 0;
                                                        }
                                                        VPLMIntegTraceUtil.trace(context,
                                                                "REL TO STRING:" + matrixRel.toString());
                                                        matrixRel.open(context);
                                                        boolean mappingRelFound = true;
                                                        List<String> instanceRelIds = new ArrayList<>(0);
                                                        // mappingRelType is looked up from the first Matrix
                                                        // relationship's type and then kept for the rest of
                                                        // the method, including for rows of other children.
                                                        if (mappingRelType == null) {
                                                            mappingRelType = paramObject.getRelMappingRelation(context,
                                                                    matrixRel.getRelationshipType().getName(), true);
                                                        }
                                                        // Without a mapping relation the comparison falls
                                                        // back to whole-child totals, vpmQty against
                                                        // matrixQty, and the loop stops after this first
                                                        // relationship because the totals already cover all
                                                        // of them.
                                                        if (mappingRelType == null || mappingRelType.isEmpty()) {
                                                            mappingRelFound = false;
                                                        } else {
                                                            instanceRelIds = VPLMxIntegrationUtilities.getRelatedRelIds(
                                                                    context, mappingRelType, matrixRel.toString(), "from");
                                                        }
                                                        // If the first instance mapped to this Matrix
                                                        // relationship has a hidden end in the BOM, this
                                                        // relationship is skipped with no quantity change.
                                                        if (mappingRelFound && !instanceRelIds.isEmpty()) {
                                                            Relationship instanceRel = new Relationship(
                                                                    instanceRelIds.get(0));
                                                            instanceRel.open(context);
                                                            BusinessObject instanceFrom = instanceRel.getFrom();
                                                            instanceFrom.open(context);
                                                            BusinessObject instanceTo = instanceRel.getTo();
                                                            instanceTo.open(context);
                                                            boolean instanceFromHidden = !VPMUtil.isVPLMBOVisibleInBOM(context,
                                                                    instanceFrom);
                                                            boolean instanceToHidden = !VPMUtil.isVPLMBOVisibleInBOM(context,
                                                                    instanceTo);
                                                            if (instanceFromHidden || instanceToHidden) {
                                                                continue;
                                                            }
                                                        }
                                                        // Example: a Matrix relationship with quantity 3 and
                                                        // one mapped instance gives 1 - 3 = -2, so two
                                                        // instances are missing; with quantity 1 and three
                                                        // mapped instances it gives 2, and two are deleted
                                                        // from the end of the instance list.
                                                        int deltaQuantity = 0;
                                                        if (mappingRelFound) {
                                                            deltaQuantity = instanceRelIds.size() - numOfOccurences;
                                                        } else {
                                                            deltaQuantity = vpmQty - matrixQty;
                                                            // The fallback instance ids are the
                                                            // non-VPM-controlled rows of this child in row
                                                            // order, so a surplus deletes the last of those rows
                                                            // first.
                                                            instanceRelIds = getNonVPMControlledInstanceRelIds(
                                                                    childAndRelIdsString, childObjId);
                                                        }
                                                        if (deltaQuantity > 0) {
                                                            decreaseInstanceQuantity(srcBO, deltaQuantity, instanceRelIds,
                                                                    deleted);
                                                        } else if (deltaQuantity < 0) {
                                                            // Remappable instances reduce the shortfall before
                                                            // anything is created: a delta of -3 with one
                                                            // remappable instance becomes -2.
                                                            List<String> availableInstances = VPMUtil
                                                                    .getReMappableInstanceRelIds(context, mappingRelType,
                                                                            childAndRelIdsString, childObjId);
                                                            int releasedQty = availableInstances.size();
                                                            deltaQuantity += releasedQty;
                                                            // When the Matrix total is below the VPM total, or
                                                            // nothing is remappable, only new instances are
                                                            // created for the remaining shortfall. Otherwise
                                                            // each remappable instance is first connected to the
                                                            // Matrix relationship through the mapping relation,
                                                            // and any remaining shortfall is then created.
                                                            if (matrixQty < vpmQty || releasedQty <= 0) {
                                                                syncObject.addNumChildVPMInstCreated(mappedMatrixChildId,
                                                                        Math.abs(deltaQuantity));
                                                                increaseInstanceQuantity(srcBO, qtyOfChildren, deltaQuantity,
                                                                        vplmChildBO, matrixRel);
                                                            } else {
                                                                for (String instrel : availableInstances) {
                                                                    try {
                                                                        // A failure to connect one instance is traced and
                                                                        // the loop moves on to the next remappable instance.
                                                                        VPLMxIntegrationUtilities.addRelFromRelToRel(context,
                                                                                mappingRelType, matrixRel.toString(),
                                                                                instrel);
                                                                    } catch (Exception err) {
                                                                        VPLMIntegTraceUtil.trace(context,
                                                                                "INFO: no more elements");
                                                                    }
                                                                }
                                                                if (deltaQuantity != 0) {
                                                                    syncObject.addNumChildVPMInstCreated(mappedMatrixChildId,
                                                                            Math.abs(deltaQuantity));
                                                                    increaseInstanceQuantity(srcBO, qtyOfChildren, deltaQuantity,
                                                                            vplmChildBO, matrixRel);
                                                                }
                                                            }
                                                        } else {
                                                            VPLMIntegTraceUtil.trace(context,
                                                                    "INFO: Quantites match for this rel.");
                                                        }
                                                        if (!mappingRelFound) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The matched flag recorded here is what later rows of this child
                            // consult when deciding on deletion.
                            mapChildID2MatchedFlag.put(childObjId, childPresentInMatrix);
                            // A child that has a mapped Matrix child of the right version, is
                            // present among the Matrix children and had its quantities reconciled
                            // keeps its instances; any other first row falls through to deletion.
                            if (hasVPMChild && isMapped && childPresentInMatrix && syncQuantities) {
                                continue;
                            }
                            // Only a handle is built here; the relationship is opened later inside
                            // deleteInstance.
                            Relationship vpmRelToDelete = new Relationship(relId);
                            String childTypeName = vplmChildBO.getTypeName();
                            // An unmapped child whose type name contains ENOCLG has its whole
                            // reference deleted rather than just the instance, and the row ends
                            // there.
                            if (childTypeName.indexOf("ENOCLG") >= 0 && !isMapped) {
                                PLMxReferenceEntity vplmChildRefEntity = VPMUtil.loadVPLMReference(context, session, vplmChildBO);
                                utilityModeler.delete(context, vplmChildRefEntity, resultHash);
                                reporter.incrNumDeleted();
                                continue;
                            } 
                                // No instance is deleted when checkForReplaceScenario reports that
                                // the source's navigation relationship is mapped under a VPLM
                                // object other than the source's own.
                                boolean checkForReplace = checkForReplaceScenario(syncObject);
                                if (!checkForReplace) {
                                    // The id is recorded right after deletion so later rows of the
                                    // same child skip this instance and the final report includes
                                    // it.
                                    deleteInstance(vpmRelToDelete);
                                    deleted.add(relId);
                                    // set V_isVPLMControlled to TRUE on the VPLM child
                                    if (!isMapped && mappedToRightVersion) {
                                        AttributeType attributeType = new AttributeType(
                                                IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED);
                                        Attribute attr = new Attribute(attributeType, "TRUE");
                                        AttributeList attrList = new AttributeList();
                                        attrList.addElement(attr);
                                        vplmChildBO.open(context, true);
                                        vplmChildBO.setAttributes(context, attrList);
                                        vplmChildBO.update(context);
                                    }
                                }
                            
                        }
                    }
                    // Ends the first-row handling of a child; the checks below run only for the
                    // second and later rows of the same child.
                    continue;
                }
                boolean doDeleteEntry = false;
                Relationship instanceRel = null;
                // A relationship that can no longer be opened counts as already gone, and the row
                // is skipped.
                try {
                    instanceRel = new Relationship(relId);
                    instanceRel.open(context);
                } catch (Exception err) {
                    instanceRel = null;
                }
                // Rows already deleted in this call and VPM-controlled rows are never deleted
                // here.
                if (instanceRel == null || deleted.contains(relId) || isVPMControlled) {
                    continue;
                }
                // A child whose first row found it absent from the Matrix children marks every
                // extra instance for deletion without further lookups.
                Boolean childMatched = mapChildID2MatchedFlag.get(childObjId);
                if (childMatched != null && !childMatched) {
                    doDeleteEntry = true;
                }
                String mappingRel;
                if (!doDeleteEntry) {
                    mappingRel = paramObject.getRelMappingRelation(context, instRelType, true);
                    // For a child visible in the BOM and a configured mapping relation, an
                    // instance that no Matrix relationship maps to is deleted.
                    if (null != mappingRel && !mappingRel.isEmpty() && isVPMChildVisibleInBOM(context, relId)) {
                        List<String> relatedRelIds = VPLMxIntegrationUtilities.getRelatedRelIds(context, mappingRel, relId,
                                "to");
                        if (relatedRelIds.isEmpty()) {
                            doDeleteEntry = true;
                        } else {
                            Relationship matrixRel = new Relationship(relatedRelIds.get(0));
                            Relationship vpmInstance = new Relationship(relId);
                            matrixRel.open(context);
                            vpmInstance.open(context);
                            BusinessObject matrixParent = matrixRel.getFrom();
                            String fromObjectId = matrixParent.getObjectId();
                            // When the mapped Matrix relationship starts at the source Part, the
                            // instance is kept only if the Matrix child lists the VPM child among
                            // its Part Specification relations; otherwise it is deleted.
                            if (matrixParent.getTypeName().equals(DomainConstants.TYPE_PART)
                                    && fromObjectId.equals(syncObject.getSourceBusObj().getObjectId())) {
                                BusinessObject matrixChild = matrixRel.getTo();
                                BusinessObject vpmChild = vpmInstance.getTo();
                                String matrixChildId = matrixChild.getObjectId();
                                String vpmChildId = vpmChild.getObjectId();
                                // If either end has no object id, the Part Specification check is
                                // skipped and the instance is kept.
                                if (matrixChildId != null && vpmChildId != null) {
                                    List<String> relatedBusIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, matrixChildId,
                                            DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "from", null);
                                    if (relatedBusIds == null || !relatedBusIds.contains(vpmChildId)) {
                                        doDeleteEntry = true;
                                    }
                                }
                            }
                            matrixRel.close(context);
                            vpmInstance.close(context);
                        }
                    }
                }
                if (!doDeleteEntry) {
                    continue;
                }
                deleteInstance(instanceRel);
                deleted.add(relId);
            }
        }
        // Deleted relationship ids are appended to DELETED_INSTANCES in resultHash, or the local
        // list itself becomes that entry when none exists, and are also handed to syncObject.
        if (!deleted.isEmpty()) {
            List<String> listDeleteInstanceIds = (List<String>) resultHash.get("DELETED_INSTANCES");
            if (listDeleteInstanceIds == null) {
                resultHash.put("DELETED_INSTANCES", deleted);
            } else {
                listDeleteInstanceIds.addAll(deleted);
                resultHash.put("DELETED_INSTANCES", listDeleteInstanceIds);
            }
            syncObject.addDeletedVPMInstRelIds(deleted);
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchStructureBelow");
    }

    /**
     * Returns the ids of the mapped VPM objects.
     *
     * @param context
     * @param mappedRelData
     * @return
     * @throws MatrixException
     */
    protected static final Map<String, String> getRelatedChildVPMObjectIds(Context context, List<String> mappedRelData)
            throws MatrixException {
        // Each entry needs at least five "|"-separated fields with the Matrix child id in field 3,
        // counted from zero. Children with no mapped VPLM object are left out, and when two Matrix
        // children map to the same VPLM object the first wins: rows for M1 and M2 both mapped to
        // V1 give {V1=M1}.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.getRelatedVPMObjectIds");
        Map<String, String> retList = new HashMap<>();
        for (String matrixChildData : mappedRelData) {
            StringTokenizer stringTokenizer = new StringTokenizer(matrixChildData, "|");
            stringTokenizer.nextToken();
            stringTokenizer.nextToken();
            stringTokenizer.nextToken();
            String matrixChildObjID = stringTokenizer.nextToken();
            stringTokenizer.nextToken();
            BusinessObject matrixChildBO = new BusinessObject(matrixChildObjID);
            BusinessObject vplmChildBO = MatrixUtil.getMappedVPLMObjectBO(context, matrixChildBO);
            if (vplmChildBO != null && !retList.containsKey(vplmChildBO.getObjectId())) {
                retList.put(vplmChildBO.getObjectId(), matrixChildObjID);
            }
        }
        return retList;
    }

    /**
     * Deletes the given VPM instance and records its PLM id in the result hash.
     *
     * @param toDeleteInstance
     * @throws MatrixException
     */
    protected final void deleteInstance(Relationship toDeleteInstance) throws MatrixException {
        // A null argument does nothing. Children that are a kind of ENOCLG class reference are
        // deleted through the modeler abstraction for their type, with any failure printed and
        // rethrown as MatrixException and without raising the deleted count; every other child
        // goes through utilityModeler. In both cases the instance's PLM id is then added to
        // DELETED_INSTANCES.
        if (null != toDeleteInstance) {
            toDeleteInstance.open(context);
            String childTypeName = toDeleteInstance.getTo().getBusinessType(context).getName();
            PLMxRefInstanceEntity instEntity = VPMUtil.loadVPLMInstanceFromRelationship(context, session,
                    toDeleteInstance);
            if (VPLMxIntegDictionaryUtilities.isKindOf(context, toDeleteInstance.getTo(),
                    IRPCNaming.TYPE_ENOCLG_CLASS_REF)) {
                IVPLMModelerAbstraction modelerAbstraction = VPLMxIntegrationUtilities.getModelerAbstraction(context,
                        childTypeName);
                try {
                    modelerAbstraction.deleteRefInstance(session, instEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new MatrixException(e);
                }
            } else {
                utilityModeler.delete(context, instEntity, resultHash);
                reporter.incrNumDeleted();
            }
            addDeletedInstancePLMID2ResultHash(instEntity);
        }
    }

    /**
     * Returns true if the child object of the relationship is visible in the BOM
     * 
     * @param context
     * @param relId
     * @return
     * @throws MatrixException
     */
    private static boolean isVPMChildVisibleInBOM(Context context, String relId) throws MatrixException {
        // The relationship and its to-object are opened only for the visibility check and closed
        // again afterwards, the object first.
        BusinessObject vpmChildBO = null;
        Relationship rel = new Relationship(relId);
        rel.open(context);
        vpmChildBO = rel.getTo();
        vpmChildBO.open(context);
        boolean result = VPMUtil.isVPLMBOVisibleInBOM(context, vpmChildBO);
        vpmChildBO.close(context);
        rel.close(context);
        return result;
    }

    /**
     * Deletes the instances related to the given relationship through its
     * mapping relationship.
     * 
     * @param relId
     * @throws MatrixException
     */
    protected final void checkAndRemoveRelatedRelationships(String relId) throws MatrixException {
        // The mapping relation comes from this relationship's type. When none is configured
        // nothing is deleted; otherwise every instance relationship reached from this one through
        // it in the "from" direction is deleted via deleteInstance.
        Relationship rel = new Relationship(relId);
        rel.open(context);
        String mappingRelType = paramObject.getRelMappingRelation(context, rel.getRelationshipType().getName(), true);
        if (null != mappingRelType && !mappingRelType.isEmpty()) {
            List<String> childMappedRels = VPLMxIntegrationUtilities.getRelatedRelIds(context, mappingRelType, relId,
                    "from");
            for (Iterator<String> relIter = childMappedRels.iterator(); relIter.hasNext();) {
                Relationship mappedInstanceRel = new Relationship(relIter.next());
                mappedInstanceRel.open(context);
                deleteInstance(mappedInstanceRel);
            }
        }
    }

    /**
     * Classified parents get no suffix; otherwise the count is appended after a dot, so a count of
     * 4 gives ".4".
     */
    private static String getInstanceNumberString(boolean classified, int instanceCount) {
        String instanceNumberString = "";
        if (!classified) {
            instanceNumberString = instanceNumberString + '.' + instanceCount;
        }
        return instanceNumberString;
    }

    /**
     * Instantiates the parentBO's references. Matrix controlled attributes and
     * relationships are synchronized.
     *
     * @param parentBO
     * @param relIds
     * @param compatibleAppRef
     * @param compatibleAppRefObj
     * @param instanceCount
     * @param firstLevel
     * @param boBias
     * @throws MatrixException
     */
    protected final void createInstances(BusinessObject parentBO, List<String> relIds,
            PLMxReferenceEntity compatibleAppRef, PLMxReferenceEntity compatibleAppRefObj, int instanceCount,
            int firstLevel,
            BusinessObject boBias, String selectable) throws MatrixException {
        // Ids already listed under PROCESSED_EBOM_ID_LIST in resultHash are skipped, and all of
        // relIds are added to that list after the loop, so later calls sharing this resultHash
        // never instantiate them again. Because the list grows only after the loop, an id repeated
        // within one call is instantiated once per repeat, which is how increaseInstanceQuantity
        // gets several instances of one relationship.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.createInstances");
        List<String> list_EBOMIdRel4dInstance = null;
        String TEMP_INSTANCING_SETTING_STRING = "PROCESSED_EBOM_ID_LIST";
        list_EBOMIdRel4dInstance = (List<String>) resultHash.get(TEMP_INSTANCING_SETTING_STRING);
        if (list_EBOMIdRel4dInstance == null) { // First call
            list_EBOMIdRel4dInstance = new ArrayList<>();
            resultHash.put(TEMP_INSTANCING_SETTING_STRING, list_EBOMIdRel4dInstance);
        }
        // The instance count goes up once per unprocessed id, including ids that end up not being
        // instantiated, so suffixes follow the position of the id in relIds.
        int instanceCountTmp = instanceCount;
        boolean isClassified = false;
        if (null != parentBO) {
            isClassified = VPLMxIntegDictionaryUtilities.isKindOf(context, parentBO, "Classification");
        }
        // The position branch needs parentBO, boBias and selectable all set. Positions for a
        // parent are cached in resultHash under POSITIONS by parent id and read from the design
        // tree of boBias only when no cached list exists.
        if (parentBO != null && boBias != null && selectable != null) {
            if (!resultHash.containsKey("POSITIONS")) {
                resultHash.put("POSITIONS", new Hashtable<>());
            }
            Map<String, List<Map<String, String>>> allPositions = (Map<String, List<Map<String, String>>>) resultHash
                    .get("POSITIONS");
            List<Map<String, String>> positions = allPositions.get(parentBO.getObjectId(context));
            if (positions == null) {
                positions = MatrixUtil.getPositionAttributesFromDesignTree(context, boBias, selectable);
            }
            // With no positions available, the method returns before recording relIds as
            // processed, so those ids remain eligible in a later call.
            if (positions.isEmpty()) {
                VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.createInstances");
                return;
            }
            for (String relationshipId : relIds) {
                if (!list_EBOMIdRel4dInstance.contains(relationshipId)) {
                    Relationship rel = new Relationship(relationshipId);
                    // Only create an instance if the relationship is VPM visible
                    // and not VPM controlled
                    String instanceNumberString = getInstanceNumberString(isClassified, instanceCountTmp);
                    instanceCountTmp++;
                    // Each unprocessed relationship consumes the last remaining position, even
                    // when it is then not instantiated; the list must hold at least as many
                    // positions as there are unprocessed ids, or get(-1) throws
                    // IndexOutOfBoundsException.
                    Map<String, String> positionsSourceMap = positions.get(positions.size() - 1);
                    positions.remove(positions.size() - 1);
                    boolean isVPMControlled = MappingUtil.isRelVPMControlled(context, paramObject, relationshipId);
                    boolean isVisibleInMatrix = MatrixUtil.isMatrixNavigationRelVPMVisible(context, rel);
                    // Only VPM-visible relationships that are not VPM controlled are instantiated;
                    // hidden ones have their mapped instances removed, and visible VPM-controlled
                    // ones are left alone.
                    if (isVisibleInMatrix && !isVPMControlled) {
                        PLMxRefInstanceEntity instanceEntity = VPMUtil.instantiateVPLMReference(context, session,
                                paramObject, rel, compatibleAppRef, compatibleAppRefObj, instanceNumberString,
                                positionsSourceMap, resultHash);
                        if (!resultHash.containsKey("PROCESSESSED_WEB_NAV_RELS")) {
                            resultHash.put("PROCESSESSED_WEB_NAV_RELS", new ArrayList<String>());
                        }
                        ((List) resultHash.get("PROCESSESSED_WEB_NAV_RELS")).add(relationshipId);
                        // A success message and the created count are added only when the new
                        // instance carries a non-empty PLM_ExternalID; the relationship id is
                        // recorded in PROCESSESSED_WEB_NAV_RELS either way.
                        String plmId = (String) instanceEntity.getAttributes().get("PLM_ExternalID");
                        if (null != plmId && !plmId.isEmpty()) {
                            String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                    "emxVPLMSynchro.Success.VPLMInstCreated", new String[] { plmId });
                            SyncReporter.addMessageToReport(message, resultHash);
                            reporter.incrNumCreated();
                        }
                        // The inherited transferControl flag makes each new instance go through
                        // control transfer right after it is created.
                        if (transferControl) {
                            VPLMxIntegrationUtilities.processVPLMControlTransfer(context, session, utilityModeler,
                                    paramObject, resultHash, instanceEntity, null, true, false);
                        }
                    } else if (!isVisibleInMatrix) {
                        // remove relationships that has been deleted. (Hide
                        // case)
                        checkAndRemoveRelatedRelationships(relationshipId);
                    }
                }
            }
            // Remember the processed relationships so the same instances are
            // not created twice.
            list_EBOMIdRel4dInstance.addAll(relIds);
            // Leftover positions are stored back for the parent and an exhausted list removes the
            // key, so the next call for the same parent continues where this one stopped; five
            // positions and three new ids leave two stored.
            if (positions.isEmpty()) {
                allPositions.remove(parentBO.getObjectId(context));
            } else {
                allPositions.put(parentBO.getObjectId(context), positions);
            }
        } else {
            // An empty relIds gets one null entry, changing the caller's list, so exactly one
            // instance is made with no navigation relationship id. That null is then recorded as
            // processed, so a later empty call sharing this resultHash creates nothing.
            if (relIds.isEmpty()) {
                relIds.add(null);
            }
            for (String relationshipId : relIds) {
                if (!list_EBOMIdRel4dInstance.contains(relationshipId)) {
                    String instanceNumberString = getInstanceNumberString(isClassified, instanceCountTmp);
                    instanceCountTmp++;
                    boolean isVisibleInMatrix = false;
                    boolean isVPMControlled = false;
                    // A null id counts as visible and not VPM controlled, which is what lets the
                    // single instance above be created.
                    if (null == relationshipId) {
                        isVisibleInMatrix = true;
                        isVPMControlled = false;
                    } else {
                        Relationship rel = new Relationship(relationshipId);
                        isVPMControlled = MappingUtil.isRelVPMControlled(context, paramObject, relationshipId);
                        isVisibleInMatrix = MatrixUtil.isMatrixNavigationRelVPMVisible(context, rel);
                    }
                    if (isVisibleInMatrix && !isVPMControlled) {
                        Relationship rel = new Relationship(relationshipId);
                        PLMxRefInstanceEntity instanceEntity = VPMUtil.instantiateVPLMReference(context, session,
                                paramObject, rel, compatibleAppRef, compatibleAppRefObj, instanceNumberString, null,
                                resultHash);
                        if (!resultHash.containsKey("PROCESSESSED_WEB_NAV_RELS")) {
                            resultHash.put("PROCESSESSED_WEB_NAV_RELS", new ArrayList<String>());
                        }
                        ((List) resultHash.get("PROCESSESSED_WEB_NAV_RELS")).add(relationshipId);
                        String plmId = (String) instanceEntity.getAttributes().get("PLM_ExternalID");
                        if (null != plmId && !plmId.isEmpty()) {
                            String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                    "emxVPLMSynchro.Success.VPLMInstCreated", new String[] { plmId });
                            SyncReporter.addMessageToReport(message, resultHash);
                            reporter.incrNumCreated();
                        }
                        if (transferControl) {
                            VPLMxIntegrationUtilities.processVPLMControlTransfer(context, session, utilityModeler,
                                    paramObject, resultHash, instanceEntity, null, true, false);
                        }
                        // Instances created with firstLevel equal to 1 are also collected in
                        // FIRST_LEVEL_INSTANCES in resultHash.
                        if (firstLevel == 1) {
                            if (!resultHash.containsKey("FIRST_LEVEL_INSTANCES")) {
                                resultHash.put("FIRST_LEVEL_INSTANCES", new ArrayList<PLMxRefInstanceEntity>());
                            }
                            ((List) resultHash.get("FIRST_LEVEL_INSTANCES")).add(instanceEntity);
                        }
                    } else if (!isVisibleInMatrix) {
                        // remove the synchronisation relationships that has
                        // been deleted (Hide case)
                        checkAndRemoveRelatedRelationships(relationshipId);
                    }
                }
            }
            list_EBOMIdRel4dInstance.addAll(relIds);
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.createInstances");
    }

    /**
     * "0" and "1" are returned as given; any other value is parsed as a double and divided by
     * 1000, so "2500" becomes "2.5" and "5" becomes "0.005". A value that is not a number throws
     * NumberFormatException.
     */
    String getPositionValue(String value) {
        String dValue = value;
        if (!"0".equals(value) && !"1".equals(value)) {
            dValue = Double.toString(Double.parseDouble(value) / 1000);
        }
        VPLMIntegTraceUtil.trace(context, "position value:" + dValue);
        return dValue;
    }

    /**
     * Counts all the instances visible in VPLM inside the mappedVPLMObj
     *
     * @param mappedVPLMObj
     * @param id
     * @return
     */
    protected int isInstantiatedUnder(PLMxReferenceEntity mappedVPLMObj, String mappedVPLMObjId, String id) {
        // Returns how many times id appears among the objects reached from the parent through PLM
        // instance relationships, passing PLMCoreReference and MCAD Model as the type argument;
        // two instances of the same child give 2. Without a parent id it is derived from the
        // entity, and a MatrixException yields 0.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.isInstantiatedUnder");
        int result = 0;
        try {
            String parentMappedVPLMObjId = mappedVPLMObjId;
            if (parentMappedVPLMObjId == null) {
                parentMappedVPLMObjId = VPMUtil.getM1IDfromEntity(context, mappedVPLMObj);
            }
            List<String> relatedBusIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, parentMappedVPLMObjId,
                    IRPCNaming.REL_PLMINSTANCE, "from",
                    IRPCNaming.TYPE_PLMCOREREFERENCE + "," + "MCAD Model");
            result = VPLMxIntegrationUtilities.findNumOfOccurencesInList(relatedBusIds, id);
        } catch (MatrixException mex) {
            VPLMIntegTraceUtil.trace(context, "INFO: Object is not yet comitted in DB.");
        }
        VPLMIntegTraceUtil.trace(context, "<<VPLMIntegMatrixSynchronizerBase.isInstantiatedUnder");
        return result;
    }

    /**
     * Counts the non-VPM controlled and the VPM controlled instances of the
     * target object under its parent.
     *
     * @param syncObject
     * @return
     */
    protected int[] isInstantiatedUnderParent(VPLMIntegSyncObjectMatrix syncObject) {
        // result[0] counts matching rows not VPM controlled and result[1] VPM-controlled ones.
        // Both stay 0 without a target parent, and any exception stops counting and returns what
        // was counted so far.
        VPLMIntegTraceUtil.trace(context, ">>VPLMIntegMatrixSynchronizerBase.isInstantiatedUnder");
        int[] result = new int[2];
        int withoutVPMFlag = 0;
        int withVPMFlag = 0;
        try {
            BusinessObject srcBO = syncObject.getTargetBusObjFirst();
            BusinessObject srcParentBO = syncObject.getTargetParentBusObj();
            if (null != srcParentBO) {
                // With a non-null key, the rows come from that parent's sync object in
                // syncObjectCache, which must already be cached; rows whose relationship that
                // parent already deleted are not counted.
                String phantomParent = syncObject.getNonPhantomParent();
                if (phantomParent != null) {
                    VPLMIntegSyncObjectMatrix parentSyncObject = (VPLMIntegSyncObjectMatrix) syncObjectCache.get(phantomParent);
                    List<String> deletedRels = parentSyncObject.getDeletedVPMInstRelIds();
                    String childRelIdsString = parentSyncObject.getVPMChildAndRelIdsString();
                    StringTokenizer stringTokenizer;
                    for (stringTokenizer = new StringTokenizer(childRelIdsString, "\n"); stringTokenizer != null
                            && stringTokenizer.hasMoreTokens();) {
                        String relIds = stringTokenizer.nextToken();
                        StringTokenizer rowFields = new StringTokenizer(relIds, "|");
                        rowFields.nextToken();
                        rowFields.nextToken();
                        rowFields.nextToken();
                        String childObjId = rowFields.nextToken();
                        rowFields.nextToken();
                        String relId = rowFields.nextToken();
                        String vpmControlledFlag = rowFields.nextToken();
                        Set<String> currentLevelObj = new HashSet<>();
                        currentLevelObj.add(childObjId);
                        Set<String> nextLevelObj = new HashSet<>();
                        // for multilevel phantom
                        if (!VPMUtil.isEntityVisibleInBOM(context, childObjId)) {
                            boolean end = false;
                            while (!end) {
                                String relType = paramObject.getNavigationRelation(context,
                                        syncObject.getTargetBusObjFirst().getTypeName());
                                String objectType = IRPCNaming.TYPE_PLMCOREREFERENCE;
                                boolean loop = false;
                                for (String busid : currentLevelObj) {
                                    String relevantChildObjIDs = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(
                                            context, busid, relType, "from", null,
                                            VPLMIntegrationConstants.getSelectableAttributeConstant(
                                                    IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID),
                                            objectType);
                                    StringTokenizer childRows = new StringTokenizer(relevantChildObjIDs, "\n");
                                    while (childRows != null && childRows.hasMoreTokens()) {
                                        String relevantChildObjID = childRows.nextToken();
                                        StringTokenizer childFields = new StringTokenizer(relevantChildObjID, "|");
                                        childFields.nextToken();
                                        childFields.nextToken();
                                        childFields.nextToken();
                                        String subChildObjId = childFields.nextToken();
                                        childFields.nextToken();
                                        childFields.nextToken();
                                        boolean isVisible = VPMUtil.isEntityVisibleInBOM(context, subChildObjId);
                                        if (!isVisible) {
                                            nextLevelObj.add(subChildObjId);
                                            loop = true;
                                        } else {
                                            // A visible sub-child equal to the target is counted
                                            // with the outer row's relationship id and flag, not
                                            // those of the sub-child's own relationship.
                                            String id = srcBO == null ? "" : srcBO.getObjectId();
                                            if (subChildObjId.equals(id)) {
                                                if (!deletedRels.contains(relId)) {
                                                    boolean isVPMControlled = Boolean.parseBoolean(vpmControlledFlag);
                                                    if (!isVPMControlled) {
                                                        withoutVPMFlag++;
                                                    } else if (isVPMControlled) {
                                                        withVPMFlag++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // loop is set only when some sub-child was hidden; the next level
                                // then replaces the current one and is cleared for reuse.
                                if (loop) {
                                    currentLevelObj.clear();
                                    currentLevelObj.addAll(nextLevelObj);
                                    nextLevelObj.clear();
                                } else {
                                    end = true;
                                }
                            }
                        } else {
                            String id = srcBO == null ? "" : srcBO.getObjectId();
                            // A visible direct child counts only when it is the target and its
                            // relationship was not deleted by the parent's synchronization.
                            if (childObjId.equals(id) && !deletedRels.contains(relId)) {
                                boolean isVPMControlled = Boolean.parseBoolean(vpmControlledFlag);
                                if (!isVPMControlled) {
                                    withoutVPMFlag++;
                                } else if (isVPMControlled) {
                                    withVPMFlag++;
                                }
                            }
                        }
                    }
                } else {
                    // Check in associated parts specification
                    try {
                        // Without the key, the count comes from an MQL query on the parent: the
                        // ids of objects related by Part Specification to the objects behind its
                        // VPM instance relationships, dumped with "|". Any failure here leaves the
                        // count unchanged.
                        PLMxReferenceEntity mappedVPLMObj = VPMUtil.loadVPLMReference(context, session, srcParentBO);
                        VPMUtil.loadInstancesForReference(context, session, mappedVPLMObj, true);
                        MQLCommand mqlCommand = new MQLCommand();
                        boolean status = mqlCommand.executeCommand(context, "print bus $1 select $2 dump $3;",
                                new String[] { srcParentBO.getObjectId(),
                                        "relationship[" + IRPCNaming.REL_VPM_INSTANCE + "].to" + ".relationship["
                                                + "Part Specification" + "]" + ".from.id",
                                        "|" });
                        // Each dumped id equal to the source object, after trimming, adds one to
                        // result[0]; result[1] is never raised on this path.
                        String objToCheck = syncObject.getSourceBusObj().getObjectId();
                        if (status) {
                            String mqlResult = mqlCommand.getResult();
                            StringTokenizer partSpecOwnerIds = new StringTokenizer(mqlResult, "|");
                            while (partSpecOwnerIds.hasMoreElements()) {
                                if (objToCheck.equals(partSpecOwnerIds.nextToken().trim())) {
                                    withoutVPMFlag++;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        } catch (Exception ex) {
            VPLMIntegTraceUtil.trace(context, "INFO: Object is not yet comitted in DB.");
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.isInstantiatedUnder");
        result[0] = withoutVPMFlag;
        result[1] = withVPMFlag;
        return result;
    }

    /**
     * Field 3 of each row is the child object id and field 4 the relationship id, counted from
     * zero. For rows of the requested child, the relationship id is added once per unit of the
     * quantity read from the optional field 5; a row without field 5 adds it once.
     */
    protected List<String> getExpandedListOfChildMatrixRelId(List<String> connectedChildRels, String id) {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.getExpandedListOfChildMatrixRelId");
        ArrayList<String> retList = new ArrayList<>(0);
        for (String relData : connectedChildRels) {
            int qty = 1;
            StringTokenizer relDataTokenizer = new StringTokenizer(relData, "|");
            relDataTokenizer.nextToken();
            relDataTokenizer.nextToken();
            relDataTokenizer.nextToken();
            String relObjId = relDataTokenizer.nextToken();
            String nextToken = relDataTokenizer.nextToken();
            Relationship relationship = new Relationship(nextToken);
            if (relObjId.equals(id)) {
                if (relDataTokenizer.hasMoreTokens()) {
                    // Check the Navigation quantity.
                    try {
                        String qtyStr = relDataTokenizer.nextToken();
                        // Quantities are truncated, so "2.7" adds the id twice; "0.0" counts as 1,
                        // while "0" parses to 0 and adds nothing. A quantity that is not a number
                        // is read from the relationship instead, falling back to 1 on a
                        // MatrixException.
                        if (!qtyStr.isEmpty() && !"0.0".equals(qtyStr)) {
                            qty = (int) Double.parseDouble(qtyStr);
                        } else {
                            qty = 1;
                        }
                    } catch (NumberFormatException exp) {
                        try {
                            qty = MatrixUtil.getQuantityFromRelation(context, relationship);
                        } catch (MatrixException mexp) {
                            qty = 1;
                        }
                    }
                }
                retList.ensureCapacity(retList.size() + qty);
                for (int x = 0; x < qty; x++) {
                    retList.add(nextToken);
                }
            }
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.getExpandedListOfChildMatrixRelId");
        return retList;
    }

    /**
     * Rows need seven fields. Index 1 counts every row whose field 3 is the object, and index 0
     * only those whose flag in field 6 is not "true", which Boolean.parseBoolean matches ignoring
     * case.
     */
    protected static final int[] getQuantityOfInstances(String childRels, BusinessObject boBias) {
        int[] quantity = new int[2];
        int withoutVPMFlag = 0;
        int withVPMFlag = 0;
        String id = boBias.getObjectId();
        StringTokenizer stringTokenizer = new StringTokenizer(childRels, "\n");
        while (stringTokenizer.hasMoreTokens()) {
            String childRelData = stringTokenizer.nextToken();
            StringTokenizer rowFields = new StringTokenizer(childRelData, "|");
            rowFields.nextToken();
            rowFields.nextToken();
            rowFields.nextToken();
            String busid = rowFields.nextToken();
            rowFields.nextToken();
            rowFields.nextToken();
            String vpmControlledFlag = rowFields.nextToken();
            boolean isVPMControlled = Boolean.parseBoolean(vpmControlledFlag);
            if (busid.equals(id)) {
                withVPMFlag++;
                if (!isVPMControlled) {
                    withoutVPMFlag++;
                }
            }
        }
        quantity[0] = withoutVPMFlag;
        quantity[1] = withVPMFlag;
        return quantity;
    }

    /**
     * Returns the relationship ids (field 5) of the rows for childObjId whose flag in field 6 is
     * not true. Rows need seven fields, with the object id in field 3.
     */
    private static List<String> getNonVPMControlledInstanceRelIds(String childRels, String childObjId) {
        // Row order is kept, so a caller that deletes from the end of this list removes the last
        // matching rows first.
        List<String> relIds = new ArrayList<>();
        StringTokenizer stringTokenizer = new StringTokenizer(childRels, "\n");
        while (stringTokenizer.hasMoreTokens()) {
            StringTokenizer rowFields = new StringTokenizer(stringTokenizer.nextToken(), "|");
            rowFields.nextToken();
            rowFields.nextToken();
            rowFields.nextToken();
            String busid = rowFields.nextToken();
            rowFields.nextToken();
            String relId = rowFields.nextToken();
            String vpmControlledFlag = rowFields.nextToken();
            if (busid.equals(childObjId) && !Boolean.parseBoolean(vpmControlledFlag)) {
                relIds.add(relId);
            }
        }
        return relIds;
    }

    /**
     * Deletes qty instances taken from the end of the relationship list and
     * adds the deleted relationship ids to the given list.
     *
     * @param srcBO
     * @param qty
     * @param relIds
     * @param deleted
     */
    protected final void decreaseInstanceQuantity(BusinessObject srcBO, int qty, List<String> relIds,
            List<String> deleted) throws MatrixException {
        // Each pass takes the last id in relIds, finds the from-relationship of srcBO with that
        // name, deletes its instance, removes the id from relIds and adds it to deleted; relIds is
        // changed in place. Example: qty 2 with ids [R1, R2, R3] deletes R3 then R2.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.decreaseInstanceQuantity");
        int qtyTmp = qty;
        while (qtyTmp != 0) {
            VPLMIntegTraceUtil.trace(context, "INFO: DELETING " + qtyTmp + " INSTANCES");
            // The count drops only when a match is found, so relIds must hold at least qty ids and
            // its last id must be among the from-relationships of srcBO on every pass.
            String relId = relIds.get(relIds.size() - 1);
            for (Iterator relIter = srcBO.getFromRelationship(context).iterator(); relIter.hasNext();) {
                Relationship vpmInstRel = (Relationship) relIter.next();
                String instRelName = vpmInstRel.getName();
                if (instRelName.equals(relId)) {
                    PLMxRefInstanceEntity toDeleteInstance = VPMUtil.loadVPLMInstanceFromRelationship(context, session,
                            vpmInstRel);
                    // The PLM id is recorded before the delete call is made.
                    addDeletedInstancePLMID2ResultHash(toDeleteInstance);
                    utilityModeler.delete(context, toDeleteInstance, resultHash);
                    qtyTmp--;
                    deleted.add(instRelName);
                    relIds.remove(relId);
                    reporter.incrNumDeleted();
                    break;
                }
            }
        }
        // srcBO is updated once, after all deletions are done.
        srcBO.update(context);
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.decreaseInstanceQuantity");
    }

    /**
     * Adds abs(qty) instances to targetBO for the given relationship.
     *
     * @param targetBO
     * @param qtyOfBO
     * @param qty
     * @param posRelId
     * @param xNbOfCopyBO
     * @throws MatrixException
     */
    protected final void increaseInstanceQuantity(BusinessObject targetBO, int[] qtyOfBO, int qty,
            BusinessObject posRelId, Relationship xNbOfCopyBO) throws MatrixException {
        // targetBO and the BusinessObject passed as posRelId are loaded as the two references
        // handed to createInstances, and the Relationship passed as xNbOfCopyBO is repeated
        // abs(qty) times so createInstances makes that many instances through its branch without
        // positions.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.increaseInstanceQuantity");
        VPLMIntegTraceUtil.trace(context, "INFO: CREATING " + qty + " INSTANCES");
        PLMxReferenceEntity compatibleAppRef = VPMUtil.loadVPLMReference(context, session, targetBO);
        PLMxReferenceEntity compatibleAppRefObj = VPMUtil.loadVPLMReference(context, session, posRelId);
        List<String> relIds = new ArrayList<>(Math.abs(qty));
        for (int i = 0; i < Math.abs(qty); i++) {
            relIds.add(xNbOfCopyBO.toString());
        }
        int startCnt = 0;
        // Get the quantity of instances created between the source and
        // target object since the last Sync
        // We need this count to be sure to set the right instance name
        Map<String, Integer> mapTgtIDSrcID2InstCount_t = (Map<String, Integer>) resultHash.get("INSTANCE_INDEX_HASH");
        // Generate key to retrieve the number of instances between the source
        // and target.
        String targetID2SrcID = targetBO.getObjectId() + "|" + posRelId.getObjectId();
        // The first call for a target and child pair starts numbering at qtyOfBO[1] + 1, and each
        // call stores its start plus abs(qty) under INSTANCE_INDEX_HASH so the next call
        // continues. Example: three existing rows and qty -2 number the new instances 4 and 5 and
        // store 6.
        if (mapTgtIDSrcID2InstCount_t == null) {
            mapTgtIDSrcID2InstCount_t = new HashMap<>();
            startCnt = qtyOfBO[1] + 1;
        } else {
            Integer startCnt_t = mapTgtIDSrcID2InstCount_t.get(targetID2SrcID);
            if (startCnt_t == null) {
                startCnt = qtyOfBO[1] + 1;
            } else {
                startCnt = startCnt_t.intValue();
            }
        }
        createInstances(null, relIds, compatibleAppRef, compatibleAppRefObj, startCnt, 0, null, null);
        mapTgtIDSrcID2InstCount_t.put(targetID2SrcID, startCnt + Math.abs(qty));
        resultHash.put("INSTANCE_INDEX_HASH", mapTgtIDSrcID2InstCount_t);
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.increaseInstanceQuantity");
    }

    /**
     * Creates DELETED_INSTANCES on first use and skips PLM ids already listed, so an instance
     * deleted twice is recorded once.
     */
    private void addDeletedInstancePLMID2ResultHash(PLMxRefInstanceEntity toDeleteInstance) {
        List<String> listDeleteInstancePLMIds = (List<String>) resultHash.get("DELETED_INSTANCES");
        if (listDeleteInstancePLMIds == null) {
            listDeleteInstancePLMIds = new ArrayList<>();
            resultHash.put("DELETED_INSTANCES", listDeleteInstancePLMIds);
        }
        if (!listDeleteInstancePLMIds.contains(toDeleteInstance.getPLMIdentifier())) {
            listDeleteInstancePLMIds.add(toDeleteInstance.getPLMIdentifier());
        }
    }

    /**
     * Transfers VPLM control of all the VPM instances passed in.
     *
     * @param tocheckVPMInstanceList
     * @throws MatrixException
     */
    private void transferControlOfVPMInstances(String tocheckVPMInstanceList) throws MatrixException {
        // Here the instance relationship id is field 4 of each row, counted from zero. Instances
        // whose V_isVPLMControlled value is "FALSE" in any case are skipped; the others get FALSE
        // on the loaded instance entity and on the relationship attribute, with a modeler failure
        // rethrown as MatrixException.
        for (StringTokenizer stringTokenizer = new StringTokenizer(tocheckVPMInstanceList, "\n"); stringTokenizer != null
                && stringTokenizer.hasMoreTokens();) {
            String relIds = stringTokenizer.nextToken();
            StringTokenizer rowFields = new StringTokenizer(relIds, "|");
            rowFields.nextToken();
            rowFields.nextToken();
            rowFields.nextToken();
            rowFields.nextToken();
            String relId = rowFields.nextToken();
            // skip instances that are already not VPLM controlled
            Relationship mappedInstanceRel = new Relationship(relId);
            mappedInstanceRel.open(context);
            String vpmControl = mappedInstanceRel.getAttributeValues(context, IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED)
                    .getValue();
            if (!vpmControl.equalsIgnoreCase("FALSE")) {
                PLMxRefInstanceEntity instData = VPMUtil.loadVPLMInstanceFromRelationship(context, session, mappedInstanceRel);
                try {
                    instData.updateAttribute("V_isVPLMControlled", "FALSE");
                } catch (PLMxModelerException e) {
                    throw new MatrixException(e);
                }
                AttributeType attributeType = new AttributeType(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED);
                Attribute a = new Attribute(attributeType, "FALSE");
                AttributeList attributeList = new AttributeList();
                attributeList.addElement(a);
                mappedInstanceRel.setAttributeValues(context, attributeList);
                mappedInstanceRel.update(context);
            }
        }
    }

    /**
     * Set the non-VPM visible Matrix - Matrix Navigation Relationships to true
     *
     * @param tocheckVPMInstanceList
     * @throws MatrixException
     */
    private void makeNavigationRelsVPMVisible(String tocheckVPMInstanceList) throws MatrixException {
        // Fields 3, 4 and 5 are the child object id, the navigation relationship id and its
        // current visibility. Each relationship whose visibility is not "TRUE", ignoring case,
        // gets isVPMVisible set to "true" and is updated and closed; null input does nothing.
        if (null == tocheckVPMInstanceList) {
            return;
        }
        for (StringTokenizer stringTokenizer = new StringTokenizer(tocheckVPMInstanceList, "\n"); stringTokenizer != null
                && stringTokenizer.hasMoreTokens();) {
            String relIds = stringTokenizer.nextToken();
            StringTokenizer rowFields = new StringTokenizer(relIds, "|");
            rowFields.nextToken();
            rowFields.nextToken();
            rowFields.nextToken();
            String childObjId = rowFields.nextToken();
            BusinessObject busObj = new BusinessObject(childObjId);
            String objId = rowFields.nextToken();
            String visibility = rowFields.nextToken();
            MappingUtil.isVPLMControlled(context, busObj);
            if (!visibility.equalsIgnoreCase("TRUE")) {
                AttributeList attributeList = null;
                Attribute a = null;
                AttributeType attributeType = new AttributeType("isVPMVisible");
                a = new Attribute(attributeType, "true");
                if (!objId.isEmpty()) {
                    attributeList = new AttributeList();
                    Relationship relationship = new Relationship(objId);
                    relationship.open(context);
                    attributeList.addElement(a);
                    relationship.setAttributeValues(context, attributeList);
                    relationship.update(context);
                    relationship.close(context);
                }
            }
        }
    }

    /**
     * Creates a physical clone of the Matrix controlled sourceBO using the
     * targetBO as a template.
     *
     * @param sourceBO
     * @param targetBO
     * @param relType
     * @param session
     * @param paramObject
     * @param utilMapper
     * @return
     * @throws MatrixException
     */
    protected final Entry<BusinessObject, PLMxEntityDef> synchCloneOfMatrixControlledBO(BusinessObject sourceBO,
            BusinessObject targetBO, String relType, PLMCoreModelerSession session, VPLMIntegParamObject paramObject,
            PLMxIntegUtilityModeler utilMapper) throws MatrixException {
        // Delegates to MatrixUtil.synchClone with the session and paramObject passed in, not the
        // inherited fields, and with the shared resultHash.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchCloneMatrixControlledBO");
        Entry<BusinessObject, PLMxEntityDef> result = MatrixUtil.synchClone(context, sourceBO, targetBO, relType, session,
                paramObject, utilMapper, resultHash);
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchCloneMatrixControlledBO");
        return result;
    }

    /**
     * Creates/links a copy of the VPM controlled sourceBO using the targetBO as
     * a template and/or a back pointer.
     *
     * @param sourceBO
     * @param targetBO
     * @param relType
     * @param session
     * @param paramObject
     * @param utilMapper
     * @return
     * @throws MatrixException
     */
    protected final Entry<BusinessObject, PLMxEntityDef> synchCloneOfVPMControlledBO(BusinessObject sourceBO,
            BusinessObject targetBO, String relType, PLMCoreModelerSession session, VPLMIntegParamObject paramObject,
            PLMxIntegUtilityModeler utilMapper) throws MatrixException {
        // Same delegation as the Matrix-controlled variant, with identical arguments.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchCloneVPMControlledBO");
        Entry<BusinessObject, PLMxEntityDef> result = MatrixUtil.synchClone(context, sourceBO, targetBO, relType, session,
                paramObject, utilMapper, resultHash);
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchCloneVPMControlledBO");
        return result;
    }

    /**
     * Returns true if the navigation relationship of the source object is
     * mapped to a VPLM object other than the one mapped to the source object.
     *
     * @param syncObject
     * @return
     * @throws MatrixException
     */
    private boolean checkForReplaceScenario(VPLMIntegSyncObjectMatrix syncObject) throws MatrixException {
        // Only sources that are a kind of Part or LOGICAL STRUCTURES are checked; any other
        // source, a failed query, an empty result or no mapped instance gives false.
        boolean isReplaceScenario = false;
        BusinessObject parentBO = null;
        boolean succeeded = false;
        MQLCommand mqlCommand = new MQLCommand();
        BusinessObject sourceObject = syncObject.getSourceBusObj();
        if (VPLMxIntegDictionaryUtilities.isKindOf(context, sourceObject, "Part")
                || VPLMxIntegDictionaryUtilities.isKindOf(context, sourceObject, "LOGICAL STRUCTURES")) {
            StringBuilder toSelect = new StringBuilder();
            if (VPLMxIntegDictionaryUtilities.isKindOf(context, sourceObject, "Part")) {
                toSelect.append("from[");
                toSelect.append(DomainConstants.RELATIONSHIP_EBOM);
                toSelect.append("].id");
            } else if (VPLMxIntegDictionaryUtilities.isKindOf(context, sourceObject, "LOGICAL STRUCTURES")) {
                toSelect.append("from[");
                toSelect.append("Logical Features");
                toSelect.append("].id");
            }
            // Parts select their EBOM relationship ids and logical structures their Logical
            // Features ids; the whole trimmed output is then used as one relationship id.
            succeeded = mqlCommand.executeCommand(context, "print bus $1 select $2 $3", new String[] {
                    syncObject.getSourceBusObj().getObjectId(), toSelect.toString(), "dump" });
            if (succeeded) {
                String result = mqlCommand.getResult();
                if (result != null && !result.trim().isEmpty()) {
                    String relId = result.trim();
                    Relationship rel = new Relationship(relId);
                    rel.open(context);
                    String relType = rel.getTypeName();
                    String mappingRelType = paramObject.getRelMappingRelation(context, relType, true);
                    List<String> mappedInstanceRelIds = VPLMxIntegrationUtilities.getRelatedRelIds(context, mappingRelType, relId,
                            "from");
                    BusinessObject mappedVPLMObjectBO = MatrixUtil.getMappedVPLMObjectBO(context, sourceObject);
                    String mappedVPLMObjectId = "";
                    if (null != mappedVPLMObjectBO) {
                        mappedVPLMObjectId = mappedVPLMObjectBO.getObjectId(context);
                    }
                    String parentBOId = "";
                    // The first instance mapped to that relationship decides: its from-object
                    // differing from the source's mapped VPLM object, or the source having no
                    // mapped VPLM object at all, counts as a replace.
                    if (!mappedInstanceRelIds.isEmpty()) {
                        String mappedRelId = mappedInstanceRelIds.get(0);
                        Relationship relationship = new Relationship(mappedRelId);
                        relationship.open(context);
                        parentBO = relationship.getFrom();
                        parentBOId = parentBO.getObjectId(context);
                        if (null != mappedVPLMObjectBO) {
                            if (!parentBOId.equals(mappedVPLMObjectId)) {
                                isReplaceScenario = true;
                            }
                        } else {
                            isReplaceScenario = true;
                        }
                    }

                }
            }
        }
        return isReplaceScenario;
    }

}
