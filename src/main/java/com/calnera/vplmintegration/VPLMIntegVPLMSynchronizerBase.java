/*
 * Publishes VPLM objects into matrix business objects and keeps those objects, their navigation
 * structure and their revisions in step with the VPLM side. publishToMatrix finds or creates the
 * matrix targets of a VPLM source, either by reusing objects linked to other minors, by publishing
 * revisions or by mapped creation. It then links the targets under their mapped parent and copies
 * a thumbnail onto them. synchClone, synchRevisions and synchStructureBelow handle clones of
 * published objects, new part-spec revisions and the structure under minors. Structure sync
 * compares VPLM instance counts with matrix navigation relations, then fixes quantities,
 * rel-to-rel links and deletions through syncManyToOne and syncOneToOne. Removals are deferred
 * until the walk ends. The inherited context, paramObject, resultHash and reporter fields carry
 * shared state; resultHash holds both report messages and per-filter sync-object tables.
 */
package com.calnera.vplmintegration;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.objects.VPLMIntegSyncObjectVPLM;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionSyncFactory;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Extends the base synchronizer. The fields used below without a declaration come from it and must
 * be initialized before these methods run: context, session, paramObject, utilityModeler,
 * reporter, resultHash, transferControl, mappedBOTable, syncObjectCache, inputArgs and
 * revisionSynchronizer.
 */
public class VPLMIntegVPLMSynchronizerBase extends VPLMIntegSynchronizerBase {

    /**
     * Publish the VPLM object to matrix
     * 
     * @param vplmSyncObjectData
     * @throws matrix.util.MatrixException
     */
    protected void publishToMatrix(VPLMIntegSyncObjectVPLM vplmSyncObjectData) throws MatrixException {

        // Stays null when the source has no matrix target yet; otherwise the first target is
        // handed to the revision synchronizer factory.
        BusinessObject targetBO = null;

        List targetObjList = vplmSyncObjectData.getTargetBusObjs();
        if (!targetObjList.isEmpty()) {
            targetBO = (BusinessObject) targetObjList.get(0);
        }
        // The synchronizer is stored in the shared field and initialized with this object's
        // context, reporter and resultHash, so what it publishes is reported into the same result
        // table.
        revisionSynchronizer = VPLMIntegRevisionSyncFactory.getRevisionSynchronizer("VPLM", vplmSyncObjectData.getSourceBusObj(),
                targetBO);
        revisionSynchronizer.initialize(context, session, paramObject, utilityModeler, reporter, resultHash, transferControl);

        // Stays null when the source already has targets, and that null lets the publish-or-create
        // block below run. It becomes non-empty only when the other-minor search below finds at
        // least one matrix object.
        List targetOidList = null;
        if (vplmSyncObjectData.getTargetBusObjs().isEmpty()) {
            BusinessObject sourceObject = vplmSyncObjectData.getSourceBusObj();
            String vplmObjTNR = vplmSyncObjectData.getSynchronizationCnxType();
            // Maps each matrix object id linked to another minor of the source to an entry holding
            // the old part-specification relationship and the id of the previous minor. The loop
            // re-points each such matrix object to this source.
            Map<String, Map.Entry<Relationship, String>> relOidMap = VPLMxIntegrationUtilities.getRelatedOidsFromAnyOtherMinor(context,
                    sourceObject.getObjectId(context), vplmObjTNR);
            targetOidList = new ArrayList<String>(relOidMap.size());

            Iterator<Map.Entry<String, Map.Entry<Relationship, String>>> matrixOidIterator = relOidMap.entrySet().iterator();
            while (matrixOidIterator.hasNext()) {
                Map.Entry<String, Map.Entry<Relationship, String>> matrixOidEntry = matrixOidIterator.next();
                String matrixOid = matrixOidEntry.getKey();
                Map.Entry<Relationship, String> minorOid = matrixOidEntry.getValue();
                Relationship oldPartSpecRel = matrixOidEntry.getValue().getKey();

                String matrixTypenameOid = minorOid.getValue();
                BusinessObject prevminorBO = new BusinessObject(matrixTypenameOid);
                prevminorBO.open(context);

                BusinessObject otherminorBo = new BusinessObject(matrixOid);
                // Mapped attributes of the VPLM source are written onto the other minor. The
                // change is saved by the update call after the structure rewiring.
                MatrixUtil.copyAttributes(context, paramObject, sourceObject, null, otherminorBo, false);

                String mappedMinorBSFMinor = VPLMxIntegrationUtilities.getBSFMinor(context, sourceObject);
                BusinessObject bsfBo = new BusinessObject(mappedMinorBSFMinor);

                // The old part-spec relationship is moved onto the BSF minor found for the source
                // before any child rewiring.
                VPLMxIntegrationUtilities.movePartSpecToBSFMinor(context, oldPartSpecRel, bsfBo);

                // Geting anyminor first level Children
                String relType = paramObject.getNavigationRelation(context, otherminorBo.getTypeName());

                // Children are rewired only when the other minor has first-level children under
                // its navigation relation. The result is a row string, and a null or empty result
                // skips the whole rewiring.
                String firstLevelChildrenAnyMinor = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, otherminorBo.getObjectId(context),
                        relType, "from", null, null, null);
                if (null != firstLevelChildrenAnyMinor && !firstLevelChildrenAnyMinor.isEmpty()) {
                    // Getting previousminor first level Children
                    String prevMinorRelType = paramObject.getNavigationRelation(context, prevminorBO.getTypeName());

                    String firstLevelChildrenPreminor = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, prevminorBO.getObjectId(context), prevMinorRelType,
                            "from", null, null, null);
                    if (null != firstLevelChildrenPreminor && !firstLevelChildrenPreminor.isEmpty()) {
                        // Projection relations between the two minors' children are deleted only
                        // when both the other minor and the previous minor have children.
                        MatrixUtil.deleteProjectionRelsToFirstLevelInstancesOfPrevMinor(context, paramObject, firstLevelChildrenAnyMinor,
                                firstLevelChildrenPreminor);
                    }

                    // Get First level children of new BsfMinor
                    String bsfMinorRelType = paramObject.getNavigationRelation(context, bsfBo.getTypeName());
                    String bsfMinorFirstLeveOid = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, bsfBo.getObjectId(context), bsfMinorRelType, "from",
                            null, null, null);
                    if (null != bsfMinorFirstLeveOid && !bsfMinorFirstLeveOid.isEmpty()) {

                        // With children on both the other minor and the BSF minor, matrix and VPM
                        // navigation relations are connected between them, and results are
                        // recorded in resultHash.
                        MatrixUtil.connectMatrixAndVPMNavigationRels(context, paramObject, firstLevelChildrenAnyMinor, bsfMinorFirstLeveOid, otherminorBo,
                                resultHash);
                    }

                }

                // Saves the other minor before both objects are closed. The matrix object id, not
                // the previous minor's id, becomes a related matrix object of the source.
                otherminorBo.update(context);

                prevminorBO.close(context);
                otherminorBo.close(context);

                targetOidList.add(matrixOid);
            }
            vplmSyncObjectData.setRelatedMatrixObjectData(targetOidList);
        }

        // Runs when the source already had targets (the list is still null) or when no other minor
        // was found (the list is empty). Revision publishing is tried first, and mapped creation
        // is the fall-back.
        if (targetOidList == null || targetOidList.isEmpty()) {

            // VPLM Type->Matrix Type-Tag Name
            String vplmSyncObjTypeAndTag = vplmSyncObjectData.getSynchronizationCnxType();

            // searching in configured by tag; mappedBOTable is given by object id
            Map<String, List<BusinessObject>> mappedBOs = new HashMap<String, List<BusinessObject>>();
            // mappedBOTable is keyed by VPLM objects. It is copied into a map keyed by ADK id with
            // lists of matrix BusinessObjects, which is the form publishRevisions takes. An empty
            // table gives an empty map.
            for (Map.Entry<VPLMBusObject, Set<VPLMBusObject>> mapped : mappedBOTable.entrySet()) {
                List<BusinessObject> mappedBOList = new ArrayList<BusinessObject>();
                for (VPLMBusObject mappedBO : mapped.getValue()) {
                    mappedBOList.add(new BusinessObject(mappedBO.getIdForADK()));
                }
                mappedBOs.put(mapped.getKey().getIdForADK(), mappedBOList);
            }
            List list = revisionSynchronizer.publishRevisions(context, vplmSyncObjectData.getSourceBusObj(), mappedBOs, vplmSyncObjTypeAndTag);

            // Each element returned is a Map.Entry of a matrix object and its relationship; only
            // the object ids are kept.
            if (!list.isEmpty()) {
                targetOidList = new ArrayList<String>(list.size());
                for (Iterator<Map.Entry<BusinessObject, Relationship>> it = list.iterator(); it.hasNext();) {
                    Map.Entry<BusinessObject, Relationship> entry = it.next();
                    BusinessObject matrixBo = entry.getKey();
                    targetOidList.add(matrixBo.getObjectId(context));
                }
            } else {

                // PUBLISH_CATALOG is compared without case, so "TRUE" and "true" both turn it on.
                // Any other value, a missing key or null inputArgs leaves it off.
                boolean bypassCatalogPub = false;
                if (inputArgs != null) {
                    String bypassCatalogPubStr = (String) inputArgs.get("PUBLISH_CATALOG");
                    if (bypassCatalogPubStr != null) {
                        bypassCatalogPub = bypassCatalogPubStr.equalsIgnoreCase("true") ? true : false;
                    }
                }

                // A null tag makes creation ignore the configured tag and create the matching
                // type.
                if (bypassCatalogPub) {
                    // Catalog publish, create matching type regardless of the
                    // M1MappedCreateType
                    vplmSyncObjTypeAndTag = null;
                }

                String contextRepType = "";
                // Creates the mapped matrix objects with an empty contextRepType. The loop below
                // adds one created count per returned id, so two ids add two; nothing is counted
                // when reporter is null.
                targetOidList = MatrixUtil.createMappedMatrixObjectFromVPLM(context, paramObject, vplmSyncObjectData.getSourceBusObj(), null, vplmSyncObjTypeAndTag,
                        this.resultHash, contextRepType);

                for (int i = 0; i < targetOidList.size(); i++) {
                    if (reporter != null) {
                        reporter.incrNumCreated();
                    }
                }
            }
            vplmSyncObjectData.setRelatedMatrixObjectData(targetOidList);

        }

        // check if target object has parent
        targetObjList = vplmSyncObjectData.getTargetBusObjs();

        VPLMIntegSyncObjectVPLM vplmSyncParent = null;
        String sourceOid = vplmSyncObjectData.getSourceBusObj().getObjectId();
        List instanceIds = vplmSyncObjectData.getVpmInstanceCnxIds();

        // Parent linking needs a source parent and at least one VPM instance connection id. The
        // parent's sync object is taken from syncObjectCache by the parent's object id.
        if ((vplmSyncObjectData.getSourceParentObj() != null) && (instanceIds != null) && (!instanceIds.isEmpty())) {

            vplmSyncParent = (VPLMIntegSyncObjectVPLM) this.syncObjectCache.get(vplmSyncObjectData.getSourceParentObj().getObjectId());

            // A child is linked here only when its parent has not yet initialized it and the
            // parent is VPLM-controlled. Each target then gets a mapped relation from the target
            // parent, one success message and an update.
            boolean isSourceChildInitializedFromParent = vplmSyncParent.getSyncStatusForChild(sourceOid);

            // Add object to parent if it was not already initialized as a
            // child
            if (!isSourceChildInitializedFromParent && (vplmSyncObjectData.isParentVPLMControlled())) {
                for (Iterator<BusinessObject> it = targetObjList.iterator(); it.hasNext();) {
                    BusinessObject targetBusObj = it.next();
                    // The navigation relation type depends on each target's own type, so targets
                    // of different types can get different relation types.
                    String navRel = paramObject.getNavigationRelation(context, targetBusObj.getTypeName());

                    MatrixUtil.addMappedRelationshipFromVPLM(context, paramObject, navRel, vplmSyncObjectData.getTargetParentBusObj(), targetBusObj, instanceIds,
                            this.resultHash);

                    String[] msgArgs = new String[] { SyncReporter.getBOTNRString(targetBusObj) };

                    SyncReporter.addMessageToReport(
                            SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMAdd", msgArgs), resultHash);
                    targetBusObj.update(context);
                }
            }
        }

        // The thumbnail comes from the derived-object representation when one exists. Otherwise it
        // comes from the format "6" files of all representations under the source. Only the first
        // file found is used.
        String derivedObjRepId = VPMUtil.getIdOfDerivedObjRepresentation(context, vplmSyncObjectData.getSourceBusObj());
        List thumbNailList = null;
        if ((derivedObjRepId != null && !derivedObjRepId.isEmpty())) {

            BusinessObject businessObject = new BusinessObject(derivedObjRepId);
            thumbNailList = VPMUtil.getFilesFromDerivedObjRepresentationBO(context, businessObject, "6"); // assuming single thumb nail
        } else {

            thumbNailList = this.getFilesfromRepresentation(vplmSyncObjectData.getSourceBusObj(), "6");
        }
        if (!thumbNailList.isEmpty()) {
            for (Iterator<BusinessObject> it = targetObjList.iterator(); it.hasNext();) {

                BusinessObject targetBusObj = it.next();
                // Only the base name is kept: "dir/sub/pic.jpg" gives "pic.jpg". A name with no
                // '/' makes lastIndexOf return -1, so substring(0) keeps it whole.
                String filename = (String) thumbNailList.get(0);
                int file_sep_index = filename.lastIndexOf('/');
                filename = filename.substring(file_sep_index + 1);

                // The same file is associated with each target as one generic image and stored in
                // its "VPLM Image" attribute.
                this.associateImageUsingImageManager(targetBusObj.getObjectId(context), "1", "generic", filename, "image");
                targetBusObj.setAttributeValue(context, "VPLM Image", filename);
                targetBusObj.update(context);
            }
        }

        // Marks the source as synced on its parent. This happens only when the parent branch above
        // ran, and after the linking and thumbnail steps.
        if (null != vplmSyncParent) {
            vplmSyncParent.setSyncStatusForChild(sourceOid);
        }

    }

    /**
     * @param matrixOid
     * @param filter
     * @return
     * @throws MatrixException
     */
    protected VPLMIntegSyncObjectVPLM getSynchObjVPLM(String matrixOid, String filter) throws MatrixException {
        // Returns null in three cases: the matrix object is not VPLM-controlled, resultHash has no
        // table under filter, or that table has no entry for the id. setVPMSynchObject fills these
        // tables.
        VPLMIntegSyncObjectVPLM synchObj = null;

        BusinessObject matrixBo = new BusinessObject(matrixOid);
        boolean isVPLMControlled = MappingUtil.isVPLMControlled(context, matrixBo);
        if (isVPLMControlled) {
            // The per-filter table is a Hashtable keyed by matrix object id and stored in
            // resultHash under the filter string.
            Hashtable synchObjHashTable = (Hashtable) this.resultHash.get(filter);

            if (synchObjHashTable != null) {
                synchObj = (VPLMIntegSyncObjectVPLM) synchObjHashTable.get(matrixOid);
            }
        }
        return synchObj;
    }

    /**
     * @param synchObj
     * @param filter
     * @param matrixOid
     * @throws MatrixException
     */
    protected void setVPMSynchObject(VPLMIntegSyncObjectVPLM synchObj, String filter, String matrixOid) throws MatrixException {
        // Control is checked on the sync object's VPLM source, not on matrixOid as in
        // getSynchObjVPLM. Nothing is stored when that source is not VPLM-controlled.
        boolean isVPLMControlled = MappingUtil.isVPLMControlled(context, synchObj.getSourceBusObj());
        if (isVPLMControlled) {
            Hashtable revisionSyncObj = (Hashtable) this.resultHash.get(filter);

            // The per-filter table is created on the first store. Hashtable rejects null keys, so
            // a null matrixOid throws NullPointerException.
            if (revisionSyncObj == null) {
                revisionSyncObj = new Hashtable();
                this.resultHash.put(filter, revisionSyncObj);
            }
            revisionSyncObj.put(matrixOid, synchObj);
        }
    }

    /**
     * @param newParent
     * @param oldParent
     * @param oRelType
     * @param instanceIds
     */
    protected void checkMatrixInstantiationsUnderThisParent(BusinessObject newParent, BusinessObject oldParent, String oRelType, List<String> instanceIds)
            throws MatrixException {
        List toRelationshipssList = null;
        boolean shouldCrateRelationShip = false;

        // Empty instance ids end the method with no change; a null list throws here.
        if (instanceIds.isEmpty()) {
            return;
        }
        // Relations pointing into newParent are filtered in place. Kept are only rels of oRelType
        // whose from-end is oldParent. For example, of incoming rels [A from oldParent, B of
        // another type, C from another object], only A stays.
        toRelationshipssList = newParent.getToRelationship(context);

        // Walking from the end keeps the indexes of the remaining elements valid while elements
        // are removed.
        for (int i = toRelationshipssList.size() - 1; i >= 0; i--) {
            Relationship aRelationship = (Relationship) toRelationshipssList.get(i);

            if (oRelType.equals(aRelationship.getTypeName()) == false) {
                toRelationshipssList.remove(i);
                continue;
            }

            if (aRelationship.getFrom().getObjectId().equals(oldParent.getObjectId())) {
                shouldCrateRelationShip = true;
                VPLMIntegTraceUtil.trace(context, "INFO: rel belongs to correct parent");
            } else {
                toRelationshipssList.remove(i);
            }
        }

        // With no kept relation, a new mapped relation from oldParent to newParent is added and
        // reported. Otherwise the attributes of the kept relations are updated from the instance
        // ids.
        if (shouldCrateRelationShip == false) {
            MatrixUtil.addMappedRelationshipFromVPLM(context, paramObject, oRelType, oldParent, newParent, instanceIds, this.resultHash);
            String[] msgArgs = new String[] { SyncReporter.getBOTNRString(newParent) };
            SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMAdd", msgArgs),
                    this.resultHash);
        } else {
            MatrixUtil.updateRelAttributes(context, paramObject, oRelType, toRelationshipssList, instanceIds, this.resultHash);
        }

    }

    /**
     * @param matrixBo
     * @param partSpecBo
     * @param navigationRelType
     * @throws MatrixException
     */
    protected boolean synchRevisions(BusinessObject matrixBo, BusinessObject partSpecBo, String navigationRelType) throws MatrixException {

        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.synchRevisions");
        // Returns true only when a new revision of the previous part spec was created and linked
        // to matrixBo.
        boolean shiftOfMinorToNewVersion = false;
        String matrixOid = matrixBo.getObjectId(context);

        // Get previous lifecycle Ids
        Stack previousMajorRevisionIds = VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(context, matrixBo);

        String linkedToId;
        String previousId = null;
        boolean allPartSpecAreTheSame = false;

        // Get PartSpec until the first lifecycle Id.
        List boIds;
        while (!previousMajorRevisionIds.isEmpty()) {
            linkedToId = (String) previousMajorRevisionIds.pop();

            boIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, linkedToId, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "to", null);

            // PartSpec should be only one
            if (!boIds.isEmpty()) {
                previousId = (String) boIds.get(0);
                // The flag turns true as soon as any popped revision has a part spec and
                // partSpecBo is null or has that same id; it never turns back. previousId ends as
                // the part spec of the last popped revision that had one, which need not be the
                // matching one.
                if (!allPartSpecAreTheSame && (partSpecBo == null || previousId.equals(partSpecBo.getObjectId()))) {
                    allPartSpecAreTheSame = true;
                }
            }
        }

        if (allPartSpecAreTheSame) {

            // The new revision is made from the previous part spec chosen above. It is reopened
            // further down before its id and attributes are used.
            BusinessObject previousPSBO = new BusinessObject(previousId);
            previousPSBO.open(context);
            BusinessObject newRevisionobj = MatrixUtil.createNewRevision(context, previousPSBO);

            shiftOfMinorToNewVersion = true;
            newRevisionobj.update(context);

            // Report
            String[] msgArgs = new String[] { previousPSBO.getName() + ' ' + previousPSBO.getRevision(),
                    newRevisionobj.getName() + ' ' + newRevisionobj.getRevision() };
            SyncReporter.addMessageToReport(
                    SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1RevisionCreated", msgArgs),
                    resultHash);

            newRevisionobj.open(context);

            if (partSpecBo != null) {
                // disconnect the old part spec from latest minor
                VPLMxIntegrationUtilities.removeRelationship(context, navigationRelType, matrixBo, partSpecBo.getObjectId());
            }

            // connect the new part spec to latest minor
            String newMajorId = newRevisionobj.getObjectId();
            // matrixBo gets a navigationRelType link to the new revision's id, which replaces the
            // link removed above.
            VPLMxIntegrationUtilities.addRelationship(context, navigationRelType, matrixOid, newMajorId);

            newRevisionobj.update(context);
            matrixBo.update(context);

            // copyAttributes returns the names of changed attributes. When none changed, there is
            // no updated count and no message.
            List attrsChanged = MatrixUtil.copyAttributes(context, paramObject, matrixBo, null, newRevisionobj, false);

            newRevisionobj.update(context);
            matrixBo.update(context);

            if (attrsChanged != null && !attrsChanged.isEmpty()) {

                if (reporter != null) {
                    reporter.incrNumUpdated();
                }

                StringBuffer sb = new StringBuffer();
                Iterator it = attrsChanged.iterator();
                while (it.hasNext()) {
                    String a = (String) it.next();
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    // Names can contain the "$$" concatenation marker, which is stripped. For
                    // example, ["Title$$Desc", "Weight"] becomes "TitleDesc, Weight " with a
                    // trailing space.
                    sb.append(a.replaceAll("[$][$]", "")); // Remove concat operator
                }
                sb.append(' ');

                // SyncReporter
                String[] args = new String[] { SyncReporter.getBOTNRString(newRevisionobj), sb.toString() };
                SyncReporter.addMessageToReport(
                        SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1AttrUpdate", args), resultHash);
            }

            newRevisionobj.update(context);
            newRevisionobj.close(context);
            previousPSBO.update(context);
            previousPSBO.close(context);
            // Counts one created and one processed object for the new revision, on top of the
            // updated count above when attributes changed.
            reporter.incrNumCreated();
            reporter.incrNumProcessed();
        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.synchRevisions");
        return shiftOfMinorToNewVersion;
    }

    /**
     * @param synchLatestObjList
     * @param navigationRelType
     * @param partSpecRelType
     * @param partSpecBo
     * @param vpmReference2PartSpecRel
     * @throws MatrixException
     */
    protected void synchStructureBelow(List<BusinessObject> synchLatestObjList, String navigationRelType, String partSpecRelType,
            BusinessObject partSpecBo, String vpmReference2PartSpecRel) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.synchStructureBelow");

        // Relationship ids to remove after the whole walk. Being a Set, an id scheduled twice is
        // removed once.
        Set<String> relToDeleteList = new HashSet<String>();
        // Maps each matrix navigation rel whose quantity was lowered to the hidden VPM instance
        // rel it was linked to. Those rel-to-rel links are removed at the end.
        Map<String, String> vpmRel2MatrixRels = new HashMap<String, String>();

        // This is filled on first need from the minor being walked at that moment, and is reset
        // for each minor in the list.
        String childrenList = null;
        // Mapped rel-to-rel type for navigationRelType. navigationRelType is fixed for the call,
        // so the value left here after the walk is the one the final unlinking uses. It stays null
        // only if no child reached the instance check, and then the map is empty.
        String navRelFromParentToChild = null;

        // Contains the Matrix BOs visited
        Set connectedMinor = new HashSet();

        // connectedMinor spans all minors in the list, so a child handled under one minor is
        // skipped under later ones.
        Iterator<BusinessObject> minorItr = synchLatestObjList.iterator();
        while (minorItr.hasNext()) {
            BusinessObject synchLatestObj = minorItr.next();
            childrenList = null;
            // Get Relationships
            List listRels = synchLatestObj.getFromRelationship(context);

            // Create a Set of the fetched relationships
            Set linkedRelSet = new HashSet(listRels.size());
            // Holds the names of the minor's current from-relations; a relation whose name is not
            // in this set is skipped below.
            Iterator itr = listRels.iterator();
            Relationship linkedRel = null;
            BusinessObject mappedChild = null;

            boolean usedRelsChanged = false;
            while (itr.hasNext()) {

                linkedRel = (Relationship) itr.next();
                linkedRel.open(context);
                linkedRelSet.add(linkedRel.getName());
            }
            // Retrieve all VPM Relationships
            itr = listRels.iterator();
            while (itr.hasNext()) {
                linkedRel = (Relationship) itr.next();
                linkedRel.open(context);
                if (usedRelsChanged) {
                    // Rebuild Array
                    linkedRelSet.clear();
                    Iterator<Relationship> fromRelIter = synchLatestObj.getFromRelationship(context).iterator();
                    while (fromRelIter.hasNext()) {
                        Relationship currentRel = fromRelIter.next();
                        currentRel.open(context);
                        linkedRelSet.add(currentRel.getName());
                    }
                    usedRelsChanged = false;
                }

                // Check if current Rel still exists and is a navigation relation
                if (!linkedRelSet.contains(linkedRel.getName()) || (navigationRelType == null)
                        || (!navigationRelType.equals(linkedRel.getTypeName()))) {
                    // Any relation that is not of type navigationRelType is skipped; these
                    // branches only trace which condition failed. A null navigationRelType skips
                    // each relation of each minor.
                    VPLMIntegTraceUtil.trace(context, "Navigation relation not found: possible causes");
                    if (!linkedRelSet.contains(linkedRel.getName())) {
                        VPLMIntegTraceUtil.trace(context, linkedRelSet + " does not contains " + linkedRel.getName());
                    }
                    if (navigationRelType == null) {
                        VPLMIntegTraceUtil.trace(context, "M1NavRelType not found in mapping file for " + linkedRel.getTypeName());
                        continue;
                    }
                    if (!navigationRelType.equals(linkedRel.getTypeName())) {
                        VPLMIntegTraceUtil.trace(context, "M1NavRelType:" + navigationRelType + " <>" + linkedRel.getTypeName());
                    }
                    continue;
                }

                VPLMIntegTraceUtil.trace(context, "found navigation relation");

                // The child minor at the relation's to-end. It is opened because its id and type
                // are read next.
                mappedChild = linkedRel.getTo();
                mappedChild.open(context);

                // Don't deal with the link again
                if (connectedMinor.contains(mappedChild.getObjectId()) || IRPCNaming.TYPE_ENOCLG_KEYWORD_REF.equals(mappedChild.getTypeName())) {
                    continue;
                }

                // Don't deal with non VPM Visible child
                String isVPM = linkedRel.getAttributeValues(context, "isVPMVisible").getValue();

                // A child counts only if three things hold: the relation's isVPMVisible attribute
                // is "true" in any case, the child is VPM-visible, and the parent reached through
                // the rel's mapped dependency is visible in BOM. That parent check gives true when
                // there is no mapping.
                if (!isVPM.equalsIgnoreCase("true") || !MatrixUtil.isMatrixBOVPMVisible(context, mappedChild) || !isVPMObjectParentVisibleInBOM(context, linkedRel)) {
                    continue;
                }

                // Insure that there is a Projection for each Major children
                // And only one
                boolean majorChildProjectionFound = false;
                // Three flags decide whether linkedRel survives. The child must have a part-spec
                // relation (minor), its target must be a PLMCoreReference or an MCAD Model
                // (major), and that major must sit under partSpecBo or under a matched non-phantom
                // parent (visible). If any flag is false, linkedRel is disconnected after the
                // loops.
                boolean minorChildProjectionFound = false;
                boolean isObjectVisibleInBom = false;
                // The child is marked visited before the checks, so even a child whose relation
                // gets disconnected is not revisited under another minor.
                connectedMinor.add(mappedChild.getObjectId());
                List<Relationship> listSubRels = mappedChild.getFromRelationship(context);
                for (Relationship subRel : listSubRels) {
                    if (partSpecRelType.equals(subRel.getTypeName())) {
                        minorChildProjectionFound = true;
                        BusinessObject majorChildBo = subRel.getTo();
                        // Part-spec targets of other kinds are skipped, and the next part-spec
                        // relation is tried.
                        boolean isVplmBO = VPLMxIntegDictionaryUtilities.isKindOf(context, majorChildBo, IRPCNaming.TYPE_PLMCOREREFERENCE)
                                || VPLMxIntegDictionaryUtilities.isKindOf(context, majorChildBo, "MCAD Model");
                        if (isVplmBO) {
                            majorChildProjectionFound = true;
                        } else {
                            continue;
                        }
                        List<Relationship> validMappedBOMRelList = majorChildBo.getToRelationship(context);
                        for (Relationship validRelList : validMappedBOMRelList) {
                            // Only parent rels of kind vpmReference2PartSpecRel count. The major's
                            // parent is then checked against partSpecBo.
                            if ((VPLMxIntegDictionaryUtilities.isKindOf(context, validRelList, vpmReference2PartSpecRel))) {
                                BusinessObject parentMajorBO = validRelList.getFrom();

                                // check if mapped parent is visible in bom
                                boolean isNonPhantomParentMatched = false;
                                // A parent hidden in BOM can still match through its non-phantom
                                // parent. A visible parent must be partSpecBo itself.
                                if (!VPMUtil.isVPLMBOVisibleInBOM(context, parentMajorBO)) {
                                    isNonPhantomParentMatched = VPMUtil.isNonPhantomParentMatched(context, parentMajorBO, partSpecBo, vpmReference2PartSpecRel);
                                }

                                if (isNonPhantomParentMatched || parentMajorBO.getObjectId().equals(partSpecBo.getObjectId())) {
                                    isObjectVisibleInBom = true;
                                } else {
                                    continue;
                                }

                                // Count the instances of MCAD children under
                                // this
                                // Father (if any)
                                int instances = 0;

                                List<String> currentMinorConnRels = null;
                                // Built on first need for this minor, selecting visibility and
                                // quantity along with the navigation rows. Later major parents of
                                // the same minor reuse it.
                                if (null == childrenList) {
                                    StringBuffer select = new StringBuffer();
                                    select.append(VPLMIntegrationConstants.SEL_ATT_IS_VPMVISIBLE);
                                    select.append(" && ");
                                    select.append(DomainConstants.SELECT_ATTRIBUTE_QUANTITY);

                                    childrenList = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, synchLatestObj.getObjectId(), navigationRelType, "from",
                                            null, select.toString(), null);
                                }

                                StringTokenizer childrenListToken = new StringTokenizer(childrenList, "\n");
                                currentMinorConnRels = new ArrayList<String>(childrenListToken.countTokens());

                                String strExpandElemToken = "";

                                StringTokenizer rowFields = null;
                                String curFromId = null;
                                String curToId = null;
                                String curRelId = null;
                                String curRelType = null;
                                String curVPMVisId = null;
                                String curQty = null;
                                // Each row is split on "|" into a leading field (discarded), from
                                // id, rel type, to id, rel id, and then optional visibility and
                                // quantity. For child C, the row "x|F|T|C|R1|TRUE|2.0" adds 2
                                // instances and records R1, provided R1's mapped parent is
                                // partSpecBo.
                                while (childrenListToken.hasMoreTokens()) {

                                    String strRelDataToken = childrenListToken.nextToken();
                                    rowFields = new StringTokenizer(strRelDataToken, "|");
                                    curRelType = rowFields.nextToken();
                                    curFromId = rowFields.nextToken();
                                    curRelType = rowFields.nextToken();
                                    curToId = rowFields.nextToken();
                                    curRelId = rowFields.nextToken();

                                    if (curToId.equals(mappedChild.getObjectId(context))) {

                                        boolean isChildOfRespectiveParent = isVPMParentMatchedWithCurrentChild(context, partSpecBo, curRelId);

                                        if (isChildOfRespectiveParent) {
                                            curVPMVisId = "TRUE";
                                            // Missing trailing fields default to visible and
                                            // quantity "1". Any visibility value other than
                                            // "FALSE" (ignoring case) counts as visible.
                                            if (rowFields.hasMoreTokens()) {
                                                curVPMVisId = rowFields.nextToken();
                                            }
                                            if (!curVPMVisId.equalsIgnoreCase("FALSE")) {
                                                curQty = "1";
                                                if (rowFields.hasMoreTokens()) {
                                                    curQty = rowFields.nextToken();
                                                }
                                                // The quantity is parsed as a double and truncated,
                                                // so "2.7" adds 2.
                                                instances += (int) Double.parseDouble(curQty);
                                                currentMinorConnRels.add(curRelId);
                                            }
                                        }
                                    } // else next token is irrelevant
                                }

                                // Each relation is related to
                                // a single instance 1-to-1
                                // Before Attaching a projection
                                // First reconnect existing contextRep
                                // under
                                // family that was not already treated
                                navRelFromParentToChild = paramObject.getRelMappingRelation(context, navigationRelType, true);

                                // Counts the BOM-visible VPM instances of majorChildBo under
                                // parentMajorBO, using an expansion limited to PLMCoreReference
                                // children.
                                int morInstances = 0;
                                strExpandElemToken = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, parentMajorBO.getObjectId(), vpmReference2PartSpecRel, "from", null, null,
                                        IRPCNaming.TYPE_PLMCOREREFERENCE);

                                childrenListToken = new StringTokenizer(strExpandElemToken, "\n");
                                List<String> majorVPMRels = new ArrayList<String>(childrenListToken.countTokens());
                                while (childrenListToken.hasMoreTokens()) {
                                    strExpandElemToken = childrenListToken.nextToken();
                                    rowFields = new StringTokenizer(strExpandElemToken, "|");
                                    curRelType = rowFields.nextToken();
                                    curFromId = rowFields.nextToken();
                                    curRelType = rowFields.nextToken();
                                    curToId = rowFields.nextToken();
                                    if (curToId.equals(majorChildBo.getObjectId(context))) {
                                        curRelId = rowFields.nextToken();
                                        Relationship instRel = new Relationship(curRelId);
                                        // A visible instance is counted and kept for linking. For
                                        // a hidden one, each linked matrix rel with quantity above
                                        // 1 is lowered by one (3 becomes 2) and its link recorded
                                        // for removal; a matrix rel with quantity 1 is scheduled
                                        // for deletion. Either way, instances drops by one.
                                        if (VPMUtil.isVPLMNavigationRelVisibleInBOM(context, instRel)) {
                                            morInstances++;
                                            majorVPMRels.add(curRelId);
                                        } else {
                                            if (navRelFromParentToChild != null && !navRelFromParentToChild.isEmpty()) {
                                                List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, navRelFromParentToChild, curRelId, "to");
                                                Iterator matrixRelItr = matrixRelList.iterator();
                                                String currentRelBuff = null;
                                                while (matrixRelItr.hasNext()) {

                                                    currentRelBuff = (String) matrixRelItr.next();
                                                    Relationship currentVPMRel = new Relationship(currentRelBuff);
                                                    currentVPMRel.open(context);
                                                    Attribute quantity = currentVPMRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
                                                    int previousInsCount = (int) Double.parseDouble(quantity.getValue());
                                                    if (previousInsCount > 1) {
                                                        previousInsCount--;
                                                        quantity.setValue(String.valueOf(previousInsCount));
                                                        AttributeList newVPMRelAttributes = new AttributeList();
                                                        newVPMRelAttributes.addElement(quantity);
                                                        currentVPMRel.setAttributeValues(context, newVPMRelAttributes);
                                                        currentVPMRel.update(context);
                                                        vpmRel2MatrixRels.put(currentRelBuff, curRelId);
                                                    } else {
                                                        relToDeleteList.add(currentRelBuff);
                                                        currentMinorConnRels.remove(currentRelBuff);
                                                        vpmRel2MatrixRels.remove(currentRelBuff);
                                                    }
                                                    instances--;
                                                }
                                            }
                                        }
                                    } // else // curToId != childMcadId
                                } // else // no more rel from child node

                                // The counts differ and the VPM side has visible instances. diff =
                                // morInstances - instances: 3 visible against 1 counted gives 2 to
                                // add, and 1 against 3 gives -2 to remove.
                                if (morInstances != 0 && instances != morInstances) {
                                    // diff can be <0, it then tells how many should be DELETED
                                    int diff = morInstances - instances;

                                    Map<?, ?> relAttrsMap = MappingUtil.getRelMappedAttributeValueMap(context, paramObject, validRelList, false);

                                    // When the relation has mapped attributes, instances are kept
                                    // one-to-one through syncOneToOne. diff cannot be 0 here,
                                    // because the counts differ.
                                    if ((null != relAttrsMap) && (!relAttrsMap.isEmpty())) {
                                        if (diff != 0) {
                                            syncOneToOne(majorVPMRels, currentMinorConnRels, navRelFromParentToChild, linkedRel, synchLatestObj,
                                                    mappedChild, relToDeleteList);
                                        }
                                    } else {
                                        // Instance mismatch
                                        if (diff > 0) {
                                            // Missing Matching
                                            // MANY At LEAST 1 rel
                                            // should
                                            // be
                                            // connected
                                            // But we only update the
                                            // number of
                                            // connection if there is
                                            // no 1-to-1
                                            // implementation

                                            Attribute quantity = linkedRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
                                            // linkedRel's quantity grows by diff, so 1 + 2 gives
                                            // 3. Then each visible VPM instance without a linked
                                            // matrix rel gets a rel-to-rel link from linkedRel.
                                            int nRep = Double.valueOf(quantity.getValue()).intValue();
                                            nRep += diff;
                                            quantity.setValue(String.valueOf(nRep));
                                            AttributeList newVPMRelAttributes = new AttributeList();
                                            newVPMRelAttributes.addElement(quantity);
                                            linkedRel.setAttributeValues(context, newVPMRelAttributes);
                                            linkedRel.update(context);

                                            if (navRelFromParentToChild != null && !navRelFromParentToChild.isEmpty()) {
                                                Iterator<String> majorRelsUtitlItr = majorVPMRels.iterator();
                                                while (majorRelsUtitlItr.hasNext()) {
                                                    String currMajorVPMId = majorRelsUtitlItr.next();
                                                    // Get
                                                    // Matrix
                                                    // Rels
                                                    List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, navRelFromParentToChild, currMajorVPMId, "to");

                                                    if (matrixRelList.isEmpty()) {
                                                        VPLMxIntegrationUtilities.addRelFromRelToRel(context, navRelFromParentToChild,
                                                                linkedRel.toString(), currMajorVPMId);
                                                    }
                                                }

                                            }
                                        } else if (diff < 0) {
                                            // Extra rel, we must delete
                                            // at
                                            // least one rel
                                            Iterator<String> currMinorIDsItr = currentMinorConnRels.iterator();
                                            // Each current minor rel with fewer linked VPM rels
                                            // than its quantity is trimmed. A rel with quantity 1
                                            // is scheduled for deletion; a higher quantity is set
                                            // to the linked count, so 3 with 1 link becomes 1.
                                            // Each trimmed rel raises diff by one, and the trace
                                            // shows the value diff reaches.
                                            while (currMinorIDsItr.hasNext()) {
                                                String currentMinorRel = currMinorIDsItr.next();

                                                Relationship currentMinorRelObj = new Relationship(currentMinorRel);
                                                currentMinorRelObj.open(context);
                                                Attribute quantity = currentMinorRelObj.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
                                                int minorRelQuantity = Double.valueOf(quantity.getValue()).intValue();

                                                // Without a mapping type no links can be counted, so
                                                // each rel is left as is.
                                                if (null == navRelFromParentToChild || navRelFromParentToChild.isEmpty()) {
                                                    continue;
                                                }

                                                List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, navRelFromParentToChild, currentMinorRel,
                                                        "from");
                                                if (matrixRelList.size() < minorRelQuantity) {
                                                    if (minorRelQuantity == 1) {
                                                        relToDeleteList.add(currentMinorRel);
                                                        vpmRel2MatrixRels.remove(currentMinorRel);
                                                    } else {
                                                        quantity.setValue(String.valueOf(matrixRelList.size()));
                                                    }

                                                    AttributeList newVPMRelAttributes = new AttributeList();
                                                    newVPMRelAttributes.addElement(quantity);
                                                    currentMinorRelObj.setAttributeValues(context, newVPMRelAttributes);
                                                    currentMinorRelObj.update(context);
                                                    diff++;

                                                }
                                            }
                                            VPLMIntegTraceUtil.trace(context, "***INFO: Value of diff needs to be " + "0" + " here - value of diff is = " + diff
                                                    + " ***");
                                        }

                                        // Both mismatch branches end with one updated count and a
                                        // quantity message that carries the visible VPM count.
                                        reporter.incrNumUpdated();
                                        mappedChild.open(context);

                                        // SyncReporter
                                        String[] args = new String[] { SyncReporter.getBOTNRString(mappedChild), String.valueOf(morInstances) };
                                        SyncReporter.addMessageToReport(
                                                SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1QtyUpdate",
                                                        args), resultHash);
                                        mappedChild.close(context);
                                    }
                                } else if (morInstances == 0 && instances > 0) {
                                    // 0 Matching implementation
                                    // So we delete all BOM
                                    // We sync the Dependant
                                    // instances
                                    relToDeleteList.addAll(currentMinorConnRels);

                                } // Same number of instances
                                else if (morInstances > 0 && instances == morInstances && navRelFromParentToChild != null && !navRelFromParentToChild.isEmpty()) {

                                    // Now on top of knowing that we still
                                    // need
                                    // to Check
                                    // if the number of instances is
                                    // matching
                                    // If we have 1 to N Matching
                                    // Implementations, we have to change
                                    // this
                                    // Instance to the correct one else we
                                    // have
                                    // to remove this connection
                                    Relationship currentVPMrel = new Relationship(majorVPMRels.get(0));
                                    // Equal counts with a mapping type: the type of the first
                                    // visible VPM instance decides whether links are rebuilt
                                    // many-to-one or one-to-one.
                                    currentVPMrel.open(context);
                                    if (VPLMIntegSynchronizerObject.isManyToOneSync(context, paramObject, currentVPMrel.getTypeName())) {
                                        syncManyToOne(majorVPMRels, navRelFromParentToChild, linkedRel);
                                    } else {
                                        syncOneToOne(majorVPMRels, currentMinorConnRels, navRelFromParentToChild, linkedRel, synchLatestObj, mappedChild,
                                                relToDeleteList);
                                    }
                                }
                                // Only the first parent relation that reaches the instance check
                                // is used. The break leaves the parent loop, and a visible result
                                // then leaves the part-spec loop too.
                                break;

                            }

                        }
                        if (isObjectVisibleInBom) { // Child node has correct
                            // projection
                            break;
                        }

                    }

                }

                // A child with no projection, no VPLM major or no matching major parent loses its
                // navigation relation to the minor at once, not in the deferred pass.
                if ((majorChildProjectionFound == false) || (minorChildProjectionFound == false) || isObjectVisibleInBom == false) {
                    synchLatestObj.disconnect(context, linkedRel);
                    reporter.incrNumUpdated();

                    // SyncReporter
                    String[] args = new String[] { SyncReporter.getBOTNRString(mappedChild) };
                    SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", args),
                            resultHash);
                }

            }

        }

        // Delete old relations
        Iterator<String> deleteIterator = relToDeleteList.iterator();
        // Deferred deletions run after all minors are walked, so rel ids collected during the walk
        // stay valid while it runs. Each rel is reported against its to-end object and adds one
        // updated count.
        while (deleteIterator.hasNext()) {
            Relationship relToDelete = new Relationship(deleteIterator.next());
            relToDelete.open(context);
            BusinessObject childBo = relToDelete.getTo();
            reporter.incrNumUpdated();

            // SyncReporter
            String[] args = new String[] { SyncReporter.getBOTNRString(childBo) };
            SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", args), resultHash);

            relToDelete.remove(context);
        }

        Iterator<?> keyValueItr = vpmRel2MatrixRels.entrySet().iterator();

        // Removes the rel-to-rel links recorded when quantities were lowered, using the mapping
        // type derived from navigationRelType.
        while (keyValueItr.hasNext()) {
            Map.Entry<?,?> entry = (Map.Entry<?,?>) keyValueItr.next();
            String vpmRel = (String) entry.getKey();
            String matrixRel = (String) entry.getValue();

            // multiple relations to be updated
            VPLMxIntegrationUtilities.removeRelFromRelToRel(context, navRelFromParentToChild, vpmRel, matrixRel);
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPMReferenceSynchronizer.synchStructureBelow");
    }

    /**
     * @param vplmSyncObjectData
     * @throws MatrixException
     */
    protected boolean synchClone(VPLMIntegSyncObjectVPLM vplmSyncObjectData) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPLMSynchronizerBase.synchClone");

        // Returns true only when a clone was made from the published origin; otherwise nothing
        // changes and false is returned.
        boolean hasBasedOnChanged = false;

        BusinessObject sourceBo = vplmSyncObjectData.getSourceBusObj();
        // Tag source
        String cnxTag = vplmSyncObjectData.getSynchronizationCnxType();

        // check if this is a new clone of a published object
        if (vplmSyncObjectData.isANewCloneOfAPublishedObject()) {

            String publishIdString = vplmSyncObjectData.getCloneOriginPublishedId();
            // A null or empty published id leaves everything untouched, even when the object is
            // flagged as a new clone.
            if ((publishIdString != null) && (publishIdString.length() > 0)) {
                BusinessObject publishedMinorBo = new BusinessObject(publishIdString);
                publishedMinorBo.open(context);
                String minorType = publishedMinorBo.getTypeName();

                // FIND NAME;
                String nameSeq = MatrixUtil.getNameForCloneOrCreate(context, paramObject, sourceBo, minorType);
                // The clone gets a name generated for the published minor's type and is built from
                // the published minor and the VPLM source. It counts as one created and one
                // processed object.
                BusinessObject clonedMinorBO = MatrixUtil.cloneMatrixObject(context, nameSeq, publishedMinorBo, sourceBo, this.resultHash);
                clonedMinorBO.update(context);
                publishedMinorBo.update(context);
                reporter.incrNumCreated();
                reporter.incrNumProcessed();

                String clonedMinorBOOid = clonedMinorBO.getObjectId(context);

                String sourceObjOid = sourceBo.getObjectId();

                // create relationship between cloned minor bo and source bo
                VPLMxIntegrationUtilities.addRelationship(context, cnxTag, clonedMinorBOOid, sourceObjOid);

                // Both ends are saved after the clone is connected to the source through a
                // relationship of the sync connection type.
                clonedMinorBO.update(context);
                sourceBo.update(context);

                // Attributes copied from the source to the clone are reported the same way as in
                // synchRevisions.
                List attrsChanged = MatrixUtil.copyAttributes(context, paramObject, sourceBo, null, clonedMinorBO, false);

                if (attrsChanged != null && !attrsChanged.isEmpty()) {

                    if (reporter != null) {
                        reporter.incrNumUpdated();
                    }

                    StringBuffer sb = new StringBuffer();

                    Iterator it = attrsChanged.iterator();
                    while (it.hasNext()) {
                        String a = (String) it.next();
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(a.replaceAll("[$][$]", ""));
                    }
                    sb.append(' ');

                    // SyncReporter
                    String[] args = new String[] { SyncReporter.getBOTNRString(clonedMinorBO), sb.toString() };
                    SyncReporter.addMessageToReport(
                            SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1AttrUpdate", args), resultHash);
                }

                // add the cloned minor bo in the minor structure
                if (null != vplmSyncObjectData.getSourceParentObj() && vplmSyncObjectData.isParentVPLMControlled()) {
                    List instanceIds = vplmSyncObjectData.getVpmInstanceCnxIds();
                    // With a target parent, the clone is placed under it: an existing navigation
                    // relation from that parent has its attributes updated, and otherwise one is
                    // added. Non-null but empty ids leave the structure alone.
                    if ((vplmSyncObjectData.getVpmInstanceCnxIds() != null) && (vplmSyncObjectData.getTargetParentBusObj() != null)) {
                        String relType = paramObject.getNavigationRelation(context, clonedMinorBO.getTypeName());

                        checkMatrixInstantiationsUnderThisParent(clonedMinorBO, vplmSyncObjectData.getTargetParentBusObj(), relType, instanceIds);

                    }
                }

                // The clone's id replaces the related matrix data, so the clone becomes the single
                // matrix counterpart of the source.
                List mappingList = new ArrayList(1);
                mappingList.add(clonedMinorBOOid);
                vplmSyncObjectData.setRelatedMatrixObjectData(mappingList);

                hasBasedOnChanged = true;
            }

        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPLMSynchronizerBase.synchClone");

        return hasBasedOnChanged;
    }

    /**
     * @param file
     * @param businessObject
     * @throws MatrixException
     */
    protected void processVPLMControlTransfer(PLMxEntityDef file, BusinessObject businessObject) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPLMSynchronizerBase.processVPLMControlTransfer");
        // With no utilityModeler the method only traces. With no entity given, the reference is
        // loaded from businessObject. Control is transferred for the reference first, then for its
        // instances.
        PLMxEntityDef plMxEntityFile = file;
        try {
            if (this.utilityModeler != null) {
                if ((file == null) && (businessObject != null)) {
                    plMxEntityFile = VPMUtil.loadVPLMReference(context, session, businessObject);
                }
                this.utilityModeler.updateVPLMControl(context, paramObject, plMxEntityFile, false, this.resultHash, false);

                if (plMxEntityFile != null) {
                    // Instances are loaded twice, first with false and then with true, and each
                    // result replaces the entity.
                    plMxEntityFile = VPMUtil.loadInstancesForReference(context, session, (PLMxReferenceEntity) plMxEntityFile, false);
                    plMxEntityFile = VPMUtil.loadInstancesForReference(context, session, (PLMxReferenceEntity) plMxEntityFile, true);
                }

                PLMxRepInstanceEntity[] RepInstances = null;
                PLMxRefInstanceEntity[] RefInstances = null;
                PLMxReferenceEntity plmReferenceEntity = (PLMxReferenceEntity) plMxEntityFile;
                // 3D parts leave both instance arrays null, so only the reference itself has
                // control transferred.
                if (null != plmReferenceEntity && !VPMUtil.is3DPart(plmReferenceEntity)) {
                    RepInstances = plmReferenceEntity.getRepInstances();
                    RefInstances = plmReferenceEntity.getRefInstances();
                }

                if ((RefInstances != null) && (RefInstances.length > 0)) {
                    for (int i = 0; i < RefInstances.length; i++) {
                        // Only reference instances visible in BOM have control transferred.
                        if (VPMUtil.isEntityVisibleInBOM(context, RefInstances[i])) {
                            this.utilityModeler.updateVPLMControl(context, paramObject, RefInstances[i], false, this.resultHash, false);
                        }
                    }
                }

                if ((RepInstances != null) && (RepInstances.length > 0)) {
                    for (int i = 0; i < RepInstances.length; i++) {
                        // Rep instances listed in resultHash under DELETED_REP_INSTANCES are
                        // skipped. The list is read again for each instance, and a missing list
                        // skips none.
                        List deletedRepInstances = (List) this.resultHash.get("DELETED_REP_INSTANCES");

                        if (deletedRepInstances == null) {
                            deletedRepInstances = new ArrayList();
                        }
                        if (!deletedRepInstances.contains(RepInstances[i].getPLMIdentifier())) {
                            if (VPMUtil.isEntityVisibleInBOM(context, RepInstances[i])) {
                                this.utilityModeler.updateVPLMControl(context, paramObject, RepInstances[i], false, this.resultHash, false);
                            }
                        }
                    }
                }
            }
        } catch (MatrixException mex) {
            // A MatrixException during the transfer is replaced by a new one. It carries the
            // localized transfer-failed message and the business object for the entity.
            String errorMessage = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.TransferFailed", new String[]{});

            throw new MatrixException(SyncReporter.buildErrorReportMessage(context, errorMessage, VPMUtil.getBOforEntity(context, plMxEntityFile)));
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegVPLMSynchronizerBase.processVPLMControlTransfer");
    }

    /**
     * Files of the given format held by the representations under the VPLM object, checked out
     * as VPMUtil.getFilesFromDerivedObjRepresentationBO does for the derived representation.
     *
     * @param vplmObject
     * @param format
     * @return the file paths, empty when no representation holds a file of the format
     * @throws MatrixException
     */
    protected List<String> getFilesfromRepresentation(BusinessObject vplmObject, String format) throws MatrixException {
        List<String> files = new ArrayList<String>();
        // Representations are the objects reached over PLMInstance from the VPLM object and
        // limited to the rep-reference type. Their files are collected in the order of the ids.
        List<String> repIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, vplmObject.getObjectId(context),
                IRPCNaming.REL_PLMINSTANCE, "from", IRPCNaming.TYPE_VPM_REP_REF);
        for (String repId : repIds) {
            files.addAll(VPMUtil.getFilesFromDerivedObjRepresentationBO(context, new BusinessObject(repId), format));
        }
        return files;
    }

    /**
     * Associates the image file to the matrix object through the "emxImageManager" program.
     *
     * @param objectId
     * @param noOfFiles
     * @param format
     * @param fileName
     * @param objectAction
     * @throws MatrixException
     */
    protected void associateImageUsingImageManager(String objectId, String noOfFiles, String format, String fileName,
            String objectAction) throws MatrixException {
        // Keys with the 0 suffix describe the first file, and noOfFiles is passed as a string. The
        // Map returned by the program is not used.
        Map<String, String> programMap = new HashMap<String, String>();
        programMap.put("objectId", objectId);
        programMap.put("noOfFiles", noOfFiles);
        programMap.put("format0", format);
        programMap.put("fileName0", fileName);
        programMap.put("objectAction", objectAction);
        JPO.invoke(context, "emxImageManager", null, "associateImage", JPO.packArgs(programMap), Map.class);
    }
    /**
     * Tells whether the navigation rel relID maps to a matrix relation whose from-end is
     * matrixParentBo. The mapping type comes from the rel's own type. Only the first linked matrix
     * rel is checked, and the result is false when there is no mapping or no linked rel.
     */
    private boolean isVPMParentMatchedWithCurrentChild(Context context, BusinessObject matrixParentBo, String relID) throws MatrixException {
        boolean isParentMatched = false;
        Relationship vpmRel = new Relationship(relID);
        vpmRel.open(context);
        String vpmRealtionshipName = vpmRel.getRelationshipType().getName();
        String matDepRel = paramObject.getRelMappingRelation(context, vpmRealtionshipName, true);
        if (null != matDepRel && matDepRel.length() > 0) {
            List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, matDepRel, relID, "from");
            String currentRelBuff = "";
            if (!matrixRelList.isEmpty()) {
                currentRelBuff = (String) matrixRelList.get(0);
                Relationship currentRel = new Relationship(currentRelBuff);
                currentRel.open(context);
                BusinessObject parentFatherMinorObj = currentRel.getFrom();
                if(matrixParentBo.getObjectId(context).equals(parentFatherMinorObj.getObjectId(context))) {
                    isParentMatched = true;
                }
            }
        }
        return isParentMatched;
    }

    /**
     * Defaults to true. Only when the rel's type has a mapping and a linked matrix rel exists does
     * the result become the BOM visibility of that first linked rel's from-end.
     */
    private boolean isVPMObjectParentVisibleInBOM(Context context, Relationship vpmRel) throws MatrixException {
        boolean isParentVMPObjectVisibleInBOM = true;
        String vpmRealtionshipName = vpmRel.getRelationshipType().getName();
        String matDepRel = paramObject.getRelMappingRelation(context, vpmRealtionshipName, true);
        if (null != matDepRel && matDepRel.length() > 0) {
            List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, matDepRel, vpmRel.toString(), "from");
            String currentRelBuff = "";
            if (!matrixRelList.isEmpty()) {
                currentRelBuff = (String) matrixRelList.get(0);
                Relationship currentRel = new Relationship(currentRelBuff);
                currentRel.open(context);
                BusinessObject parentFatherMinorObj = currentRel.getFrom();

                isParentVMPObjectVisibleInBOM = VPMUtil.isVPLMBOVisibleInBOM(context, parentFatherMinorObj);
                currentRel.close(context);
            }
        }
        return isParentVMPObjectVisibleInBOM;
    }

    /**
     * Links each VPM rel that has no matrix rel yet to vpmRel, then sets vpmRel's quantity to its
     * total link count: 2 existing links plus 1 new gives 3. The quantity is left alone when every
     * VPM rel already had a link.
     */
    private void syncManyToOne(List<String> curMajorVPMRels, String navRelInMatAttName, Relationship vpmRel) throws MatrixException {
        Iterator<String> majorRelsUtitlItr = curMajorVPMRels.iterator();
        int instCount = 0;
        while (majorRelsUtitlItr.hasNext()) {
            String currMajorVPMId = majorRelsUtitlItr.next();

            // Get Matrix Rels
            List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, navRelInMatAttName, currMajorVPMId, "to");
            if (matrixRelList.size() < 1) {
                VPLMxIntegrationUtilities.addRelFromRelToRel(context, navRelInMatAttName, vpmRel.toString(), currMajorVPMId);
                instCount++;
            }
        }
        // Update the quantity to the number of connected rels
        if (instCount > 0) {

            List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, navRelInMatAttName, vpmRel.toString(), "from");
            Attribute quantity = vpmRel.getAttributeValues(context, DomainConstants.ATTRIBUTE_QUANTITY);
            quantity.setValue(String.valueOf(matrixRelList.size()));

            AttributeList newVPMRelAttributes = new AttributeList();
            newVPMRelAttributes.add(quantity);
            vpmRel.setAttributeValues(context, newVPMRelAttributes);
        }
    }

    /**
     * Rebuilds rel-to-rel links so that each visible VPM instance maps to one matrix navigation
     * rel. currentMinorConnRels must be an ArrayList because it is cloned through a cast; the
     * caller's list itself is not changed.
     */
    private void syncOneToOne(List<String> majorChildrenRels, List<String> currentMinorConnRels, String navRelFromParentToChild, Relationship matrixNavRel,
            BusinessObject newParentMinorBo, BusinessObject existChildMinorBo, Set<String> relToDeleteList) throws MatrixException {

        // Currently Connected Rel as Matrix
        List curRels2Connect = (ArrayList) ((ArrayList) currentMinorConnRels).clone();

        // VPM rels without a mapped Matrix rel
        List alreadyImplRels = new ArrayList();

        // Needed Relation to be synchronized
        Set alreadyConnectedRels = new HashSet();

        // Sorts each VPM rel into one of two cases. With no linked matrix rel it joins
        // alreadyImplRels. Otherwise its linked matrix rels are removed from curRels2Connect, and
        // when none of them was in it they go to alreadyConnectedRels. Afterwards curRels2Connect
        // holds the current matrix rels not linked to any VPM rel.
        Iterator<String> majorRelItr = majorChildrenRels.iterator();
        while (majorRelItr.hasNext()) {
            // Get Matrix Rels
            String curMajorVPMRel = majorRelItr.next();

            List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, navRelFromParentToChild, curMajorVPMRel, "to");

            if (matrixRelList.isEmpty() != false) {
                alreadyImplRels.add(curMajorVPMRel);
            } else {
                // Record mapped Rels in order to delete older
                // and keep implemented ones
                if (curRels2Connect.removeAll(matrixRelList) == false) {
                    alreadyConnectedRels.addAll(matrixRelList);
                    // Mark the rel for not deleting
                }
            }
        }

        // FIRST GO THOUGH THE IMPLEMENTATED RELATIONS
        // AND REMOVE THE IMPLEMENTATIONS FOR THE DEN IDS

        if (alreadyConnectedRels.isEmpty() == false) {
            Iterator<String> majorRelsUtitlItr = alreadyConnectedRels.iterator();
            // Detach excessive relation to MatrixBo
            while (majorRelsUtitlItr.hasNext()) {

                // A matrix rel linked to more than one VPM rel is unwound. Its VPM rels are
                // ordered by V_TreeOrder, and all links pointing at each one are removed so it can
                // be relinked below.
                List matrixRelList = VPLMxIntegrationUtilities.getRelatedRelIds(context, navRelFromParentToChild, majorRelsUtitlItr.next(), "from");
                if (matrixRelList.size() > 1) {

                    Map implementationMap = new HashMap();

                    // Detach all related minor from the major
                    // Get Order
                    Iterator<String> matrixRelIter = matrixRelList.iterator();
                    while (matrixRelIter.hasNext()) {
                        String currVPMRelID = matrixRelIter.next();
                        Relationship vpmRel = new Relationship(currVPMRelID);
                        vpmRel.open(context);
                        String keyString = "VPLMatt/PLMInstance/V_TreeOrder";
                        Attribute vpmAtt = vpmRel.getAttributeValues(context, keyString);

                        if (vpmAtt != null) {
                            // Equal tree orders keep only the last rel seen, and rels without the
                            // attribute are left out of the unwinding.
                            implementationMap.put(Double.valueOf(vpmAtt.getValue()), currVPMRelID);
                        }
                        vpmRel.close(context);
                    }

                    // Now loop to delete the cloned ids
                    // We keep a valid implementation as much as
                    // possible and Deal with duplicates
                    Set treeSet = implementationMap.keySet();
                    List orderValues = new ArrayList(treeSet);
                    Collections.sort(orderValues);
                    Iterator orderIterator = orderValues.iterator();
                    while (orderIterator.hasNext()) {

                        Double order = (Double) orderIterator.next();

                        String currVPMId = (String) implementationMap.get(order);

                        String invalidRelString = currVPMId;
                        String slot_separator = "|";
                        String line_separator = "$";

                        MQLCommand command = new MQLCommand();
                        // MQL prints the connections whose to-side is the VPM rel (tomid.id), with
                        // fields split by "|" and records by "$". A failed command throws with the
                        // MQL error.
                        if (command.executeCommand(context, "print connection $1 select $2 dump $3 recordsep $4;", new String[] { invalidRelString,
                                "tomid.id", slot_separator, line_separator })) {
                            String result = command.getResult();
                            VPLMIntegTraceUtil.trace(context, "[RESULT]:" + result);
                            // Disconnect Duplicated rels
                            StringTokenizer record = new StringTokenizer(result, line_separator);

                            while (record.hasMoreElements()) {
                                String line = (String) record.nextElement();
                                StringTokenizer fields = new StringTokenizer(line, slot_separator);

                                while (fields.hasMoreElements()) {
                                    String relID = (String) fields.nextElement();

                                    Relationship currentRel = new Relationship(relID);
                                    currentRel.open(context);
                                    currentRel.remove(context);
                                    // The result "c1|c2" removes c1 and c2 and adds the VPM rel to
                                    // alreadyImplRels once per removal, so it can appear there
                                    // twice.
                                    alreadyImplRels.add(invalidRelString);
                                }
                            }
                        } else {
                            // MQL Failed
                            MatrixException error = new MatrixException("ERROR: Expand failed.");
                            error.addMessage(command.getError());
                            throw error;
                        }

                    }

                } // has more then one implementation
            }
        }

        // NOW GO THROUGH THE PREVIOUSLY DETACHED VIDS

        if (alreadyImplRels.isEmpty() == false) {

            // Stale matrix rels and unlinked VPM rels are paired by popping both stacks together,
            // in reverse order of their lists. The whole block is skipped when no unlinked VPM
            // rels exist.
            Stack st_newVids = new Stack();
            st_newVids.addAll(alreadyImplRels);

            Stack st_invalidVRelId = new Stack();
            st_invalidVRelId.addAll(curRels2Connect);

            // We still have implicated
            // Relatioship to connect

            while ((st_newVids.isEmpty() == false) && (st_invalidVRelId.isEmpty() == false)) {

                // Stack.addAll pushes in list order, so the last elements pair first.
                // alreadyImplRels [v1,v2,v3] with curRels2Connect [m1] links m1 to v3.
                String mapsTo = (String) st_newVids.pop();
                String currRelId = (String) st_invalidVRelId.pop();

                // Update string arrays
                VPLMxIntegrationUtilities.addRelFromRelToRel(context, navRelFromParentToChild, currRelId, mapsTo);

                curRels2Connect.remove(currRelId);
                alreadyImplRels.remove(mapsTo);
            }

            // IF THERE ARE INVALID VPLMREFERENCES, IMPLEMENT THEM

            if (st_newVids.isEmpty() == false) {
                // Some more rels have to be created
                while (st_newVids.isEmpty() == false) {
                    // Each unpaired VPM rel gets a new navigation relation of matrixNavRel's type
                    // between newParentMinorBo and existChildMinorBo, and that relation is then
                    // linked. In the example above, v2 and then v1 each get one.
                    String mapsTo = (String) st_newVids.pop();

                    // ToOne rel implementation
                    Relationship newNavRel = newParentMinorBo.connect(context, matrixNavRel.getRelationshipType(), true, existChildMinorBo);

                    VPLMxIntegrationUtilities.addRelFromRelToRel(context, navRelFromParentToChild, newNavRel.toString(), mapsTo);

                    alreadyImplRels.remove(mapsTo); // signal that it is used
                } // fin while
            }

            // Disconnect references that were deleted
            // IF THERE ARE INVALID VMATRIXREF (MINOR REFERENCE)
            // REMOVE THE RELATION WITH VPMREFERENCES, THEY DON'T EXISTS ANYMORE

            if (st_invalidVRelId.isEmpty() == false) {
                // Some more clones rel that must be erased
                while (st_invalidVRelId.isEmpty() == false) {
                    // Unpaired stale matrix rels are only scheduled here; synchStructureBelow
                    // deletes them after its walk.
                    String invalidMatrixRelID = (String) st_invalidVRelId.pop();
                    relToDeleteList.add(invalidMatrixRelID);
                    curRels2Connect.remove(invalidMatrixRelID);
                } // fin while
            }
        }

    }

}
