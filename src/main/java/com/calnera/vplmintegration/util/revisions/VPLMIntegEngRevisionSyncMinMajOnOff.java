/*
 * Creates and links VPLM revisions when a BSF object gets a new major revision, in the mode where
 * only the minor revision is managed. publishRevisions starts from the previous major BSF
 * revision. It takes that revision's first linked VPLM reference, then either reuses an existing
 * revision result or creates a new VPLM revision, links it to matrixBO, copies attributes and
 * updates control. synchRevisions either re-revises the VPLM object wrongly mapped to matrixBO and
 * moves every relName link onto the new revision, or moves the Part Specification link to the BSF
 * minor. Both methods rely on the inherited session, resultHash, reporter, paramObject and
 * utilityModeler.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.apps.domain.DomainConstants;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.util.MatrixException;

/**
 * VPLMIntegRevisionSyncFactory picks this class in MATRIX mode when initialBsfRevision is null, or
 * when neither isMinMajOnENG nor the legacy process variable applies.
 */
public class VPLMIntegEngRevisionSyncMinMajOnOff extends VPLMIntegEngRevisionSync implements VPLMIntegRevisionSyncInterface {

  /**
   * Returns an empty list when matrixBO has no existing previous major revision, or when that
   * revision has no linked VPLM object and post-attachment mode is on; otherwise it returns the
   * list from the reuse or revise step.
   */
  @Override
  public List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(Context ctx, BusinessObject matrixBO, Map<String, List<BusinessObject>> mapOfVersionsOfRangeInChange, String relName) throws MatrixException {
    String majorInitialBsfRevisionStr = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(ctx, matrixBO);
    BusinessObject majorInitialBsfRevision = majorInitialBsfRevisionStr != null && !majorInitialBsfRevisionStr.isEmpty() ? new BusinessObject(majorInitialBsfRevisionStr) : null;
    // Nothing is created for a first major revision, because there is no earlier VPLM object to
    // revise from.
    if (majorInitialBsfRevision == null || !majorInitialBsfRevision.exists(ctx)) {
      return new ArrayList<>(0);
    }
    int index = 0;
    boolean relatedObjectFound;
    // Only VPLM objects of type PLMCoreReference reached in the "from" direction count, and only
    // the first of them is used.
    List<String> relatedVPLMBusIds = VPLMxIntegrationUtilities.getRelatedBusIds(ctx, majorInitialBsfRevision.getObjectId(ctx), relName, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);
    boolean isPostAttachmentActive = VPLMIntegParamObject.isPostAttachmentActive(ctx);
    if (!relatedVPLMBusIds.isEmpty()) {
      index = 0; // Always gets the first related at index 0.
      relatedObjectFound = true;
    } else {
      // The previous major revision has no VPLM object: only tolerated in post attachment mode
      if (!isPostAttachmentActive) {
        throw new MatrixException("VPLMIntegEngRevisionSyncMinMajOnOff.publishRevisions - Can't find related object.");
      }
      relatedObjectFound = false;
      // The warning goes into resultHash, and the method then falls through to an empty result.
      SyncReporter.addMessageToReport(SyncReporter.getMessage(ctx, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Warning.DevPartPolicyObjNotConsidered"), resultHash);
    }

    List<Map.Entry<BusinessObject, PLMxEntityDef>> resultList = null;

    if (relatedObjectFound && !relatedVPLMBusIds.isEmpty()) {
      BusinessObject vplmBO = new BusinessObject(relatedVPLMBusIds.get(index));

      // In post-attachment mode an existing result is never reused, so a new VPLM revision is
      // always requested.
      if (!isPostAttachmentActive) {
        Map.Entry<BusinessObject, PLMxEntityDef> oldNewRevisions = getRevisionResultIfExists(ctx, vplmBO);
        if (oldNewRevisions != null) {
          resultList = new ArrayList<>(1);
          resultList.add(oldNewRevisions);
        }
      }
      if (resultList == null) {
        resultList = VPMUtil.createNewVPLMRevision(ctx, session, vplmBO, matrixBO, resultHash, transferControl);
      }
      // createNewVPLMRevision may return an empty list; then nothing is linked, counted or
      // committed.
      if (!resultList.isEmpty()) {
        // The counter is incremented for a reused entry as well as for a newly created one.
        reporter.incrNumCreated();
        // only one item in haspmap...the result of previous vplm bo replaced by new
        // revision.
        Map.Entry<BusinessObject, PLMxEntityDef> newVPLMBO = resultList.get(0);
        String vplmBOId = newVPLMBO.getKey().getObjectId(ctx);
        VPLMxIntegrationUtilities.addRelationship(ctx, relName, matrixBO.getObjectId(ctx), vplmBOId);

        VPMUtil.copyAttributestoVPLM(ctx, session, paramObject, matrixBO, newVPLMBO.getKey(), (PLMxReferenceEntity) newVPLMBO.getValue(), resultHash);
        // Control is updated on the first entry's VPLM entity before the session commit below, so
        // the reload that follows sees the updated control status.
        utilityModeler.updateVPLMControl(ctx, paramObject, resultList.get(0).getValue(), false, resultHash, true, false);

        VPLMxIntegrationUtilities.manageCommitSession(ctx, session);
        // need to reload the control status , updated after the revise
        PLMxEntityDef theNewVPLMEntityDef = VPMUtil.loadVPLMEntityFromPLMID(ctx, session, resultList.get(0).getValue().getPLMIdentifier());
        Map.Entry<BusinessObject, PLMxEntityDef> entry = new AbstractMap.SimpleEntry<>(resultList.get(0).getKey(), theNewVPLMEntityDef);
        // With a single entry, removing it and then adding the replacement leaves the new entry at
        // index 0.
        resultList.remove(0);
        resultList.add(entry);
        // The returned value is the object that copyAttributestoVPLM left under
        // MAPPED_REFERENCE_OBJECT in the shared resultHash (null if absent), and the key is then
        // removed so a later call can't read a stale entry.
        entry.setValue((PLMxReferenceEntity) resultHash.get("MAPPED_REFERENCE_OBJECT"));
        resultHash.remove("MAPPED_REFERENCE_OBJECT"); // reset result hash always.
      }
    } else {
      resultList = new ArrayList<>(0);
    }

    return resultList;
  }
  /**
   * Returns the new VPLM revision entry when matrixBO was mapped to an outdated VPLM object;
   * otherwise it returns an empty list.
   */
  @Override
  public List<Map.Entry<BusinessObject, PLMxEntityDef>> synchRevisions(Context ctx, BusinessObject matrixBO, BusinessObject initialBsfRevision, String relName, List<String> vplmBsfRevisions, BusinessObject connectedInitialRev, boolean bTransferControl) throws MatrixException {
    List<Map.Entry<BusinessObject, PLMxEntityDef>> finalResultList;

    Object vplmAttrWhenRevisedObj = null;

    // The key is the mapped flag and the value is the associated VPLM id; a revision is made only
    // when an id exists and the flag is false.
    Map.Entry<Boolean, String> isMappedToRightVersionResult = isMappedToRightVersion(ctx, matrixBO, initialBsfRevision, relName, true);
    String associatedVPLMObjectId = isMappedToRightVersionResult.getValue();

    // This hook is empty in this class and runs before either branch.
    remapWebCnxAndVPMCxns(ctx, bTransferControl, connectedInitialRev, vplmBsfRevisions, isMappedToRightVersionResult);

    if (associatedVPLMObjectId != null && !isMappedToRightVersionResult.getKey()) {

      // The control status of the existing bo linked with the bsf has need to be
      // transfered on VPM side first
      if (MatrixUtil.isProductionPart(ctx, matrixBO) && MappingUtil.isVPLMControlled(ctx, matrixBO) && VPLMIntegrationEnvVariable.isBGTPLegacyProcessVarActive()) {
        throw new MatrixException(SyncReporter.buildErrorReportMessage(ctx, SyncReporter.getMessage(ctx, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Warning.ControlNotinBOMSide"), matrixBO));
      }

      BusinessObject vplmBO = new BusinessObject(associatedVPLMObjectId);
      // vplmBO stays open until one of the close calls on each exit path of this branch.
      vplmBO.open(ctx);
      finalResultList = VPMUtil.createNewVPLMRevision(ctx, session, vplmBO, matrixBO, resultHash, transferControl);

      // If no revision was produced, the old mapping is left untouched.
      if (finalResultList.isEmpty()) {
        vplmBO.close(ctx);
        return finalResultList;
      }

      reporter.incrNumCreated();

      Map.Entry<BusinessObject, PLMxEntityDef> resultOfNewVPLMBO = finalResultList.get(0);
      BusinessObject revisedVPLMBO = resultOfNewVPLMBO.getKey();
      revisedVPLMBO.open(ctx);
      // remove the relationship to the previous vplm bo
      VPLMxIntegrationUtilities.removeRelationship(ctx, relName, matrixBO, associatedVPLMObjectId);

      // propagate vplm id to the existing revrev objects.
      BusinessObject nextMajorBsfRevision1 = null;
      // The walk starts at matrixBO's next major revision and follows getNextMajorRevisionId until
      // the id is empty or the object doesn't exist. For example, with later majors C and D both
      // linked to the old VPLM object, both are relinked to the revised one.
      String nextMajorBsfRevisionStr = VPLMIntegRevisionUtil.getNextMajorRevisionId(ctx, matrixBO);
      if (nextMajorBsfRevisionStr != null && !nextMajorBsfRevisionStr.isEmpty()) {
        nextMajorBsfRevision1 = new BusinessObject(nextMajorBsfRevisionStr);
      }
      String nextMajorBsfRevisionStr1;

      while (nextMajorBsfRevision1 != null && nextMajorBsfRevision1.exists(ctx)) {
        nextMajorBsfRevision1.open(ctx);
        // A later revision is relinked only if it was linked to the old VPLM object, so revisions
        // mapped elsewhere keep their link.
        boolean rev2RevRelDeleted = VPLMxIntegrationUtilities.removeRelationship(ctx, relName, nextMajorBsfRevision1, associatedVPLMObjectId);
        if (rev2RevRelDeleted) {
          VPLMxIntegrationUtilities.addRelationship(ctx, relName, nextMajorBsfRevision1.getObjectId(ctx), revisedVPLMBO.getObjectId(ctx));
        }
        nextMajorBsfRevision1.update(ctx);
        nextMajorBsfRevisionStr1 = VPLMIntegRevisionUtil.getNextMajorRevisionId(ctx, nextMajorBsfRevision1);
        nextMajorBsfRevision1.close(ctx);
        if (nextMajorBsfRevisionStr1 != null && !nextMajorBsfRevisionStr1.isEmpty()) {
          nextMajorBsfRevision1 = new BusinessObject(nextMajorBsfRevisionStr1);
        } else {
          nextMajorBsfRevision1 = null;
        }
      }

      // connect the revised VPLM to the connected bsf revision
      VPLMxIntegrationUtilities.addRelationship(ctx, relName, matrixBO.getObjectId(ctx), revisedVPLMBO.getObjectId(ctx));

      // revise obj does not copy attributes from master
      VPMUtil.copyAttributestoVPLM(ctx, session, paramObject, matrixBO, revisedVPLMBO, (PLMxReferenceEntity) resultOfNewVPLMBO.getValue(), resultHash);
      revisedVPLMBO.update(ctx);
      // As in publishRevisions, the entry's value becomes the MAPPED_REFERENCE_OBJECT from
      // resultHash, and the key is cleared afterwards.
      resultOfNewVPLMBO.setValue((PLMxReferenceEntity) resultHash.get("MAPPED_REFERENCE_OBJECT"));
      resultHash.remove("MAPPED_REFERENCE_OBJECT");

      // the previous VPLM revision is still mapped: nothing more to transfer
      List<String> objects = VPLMxIntegrationUtilities.getRelatedBusIds(ctx, associatedVPLMObjectId, relName, "to", null);
      // This early return skips the control transfer and vplmBO.update but still closes vplmBO.
      if (!objects.isEmpty()) {
        vplmBO.close(ctx);
        return finalResultList;
      }
      PLMxReferenceEntity vplmRER = VPMUtil.loadVPLMReference(ctx, session, vplmBO);
      // Control is transferred only when the old reference is not already VPLM-controlled.
      if (!vplmRER.isVPLMControlled()) {
        VPLMxIntegrationUtilities.processVPLMControlTransfer(ctx, session, utilityModeler, paramObject, resultHash, vplmRER, vplmBO, true, true);
      }

      vplmBO.update(ctx);
      vplmBO.close(ctx);
    } else { // This case is related to when expand ENG to BSF minor
      finalResultList = new ArrayList<>(0); // no new object has been created
      String bsfMinorId = VPLMxIntegrationUtilities.getBSFMinor(ctx, initialBsfRevision);

      // If the BSF minor is initialBsfRevision itself, there is no link to move.
      if (initialBsfRevision != null && bsfMinorId.equals(initialBsfRevision.getObjectId())) {
        return finalResultList;
      }
      Relationship initialRevToSpecRel = null;

      // The loop scans matrixBO's outgoing relationships for Part Specification links whose target
      // type matches initialBsfRevision's type, or any type when that is null. There is no break,
      // so the last match wins.
      RelationshipList relsTo = matrixBO.getFromRelationship(ctx);
      for (int i = 0; i < relsTo.size(); i++) { // related object
        Relationship tmp = (Relationship) relsTo.get(i);
        String tmpRelName = tmp.getTypeName().trim();
        if (DomainConstants.RELATIONSHIP_PART_SPECIFICATION.equalsIgnoreCase(tmpRelName)) {
          BusinessObject relToObj = tmp.getTo();
          relToObj.open(ctx);
          String tmpType = relToObj.getTypeName();
          if (null != tmpType && (initialBsfRevision == null || tmpType.equalsIgnoreCase(initialBsfRevision.getTypeName()))) {
            initialRevToSpecRel = tmp;
          }
        }
      }
      if (initialRevToSpecRel == null) {
        return finalResultList;
      }
      BusinessObject minorBsfRevision = new BusinessObject(bsfMinorId);

      // Attributes are copied between the BSF minor and matrixBO before the specification link is
      // moved to the minor, and the success message is reported even though an empty list is
      // returned.
      MatrixUtil.copyAttributes(ctx, paramObject, minorBsfRevision, null, matrixBO, false);
      VPLMxIntegrationUtilities.movePartSpecToBSFMinor(ctx, initialRevToSpecRel, minorBsfRevision);

      matrixBO.update(ctx);
      SyncReporter.addMessageToReport(SyncReporter.getMessage(ctx, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOUpdated", SyncReporter.getBOTNRString(matrixBO)), resultHash);

    }

    return finalResultList;
  }

  /**
   * This is an override point for subclasses; here it does nothing.
   */
  protected void remapWebCnxAndVPMCxns(Context ctx, boolean bTransferControl, BusinessObject connectedInitialRev, List<String> vplmRevisions, Map.Entry<Boolean, String> isMappedToRightVersionResult) throws MatrixException {

  }
}
