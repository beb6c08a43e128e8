/*
 * Creates and links VPLM revisions when minor and major revisions are both managed on the
 * engineering side. publishRevisions revises the VPLM object linked to the previous major BSF
 * revision, links the result to matrixBO and copies attributes, but unlike the minor-only variant
 * it never commits, reloads or updates control. synchRevisions re-revises an outdated mapped VPLM
 * object and relinks matrixBO and every later major revision that pointed to the old object. It
 * also connects first-level navigation children on both sides and transfers control from the old
 * object once nothing maps to it. Both methods use the inherited session, resultHash, reporter and
 * paramObject.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * VPLMIntegRevisionSyncFactory picks this class in MATRIX mode when initialBsfRevision is non-null
 * and isMinMajOnENG is true.
 */
public class VPLMIntegEngRevisionSyncMinMajOnOn extends VPLMIntegEngRevisionSync implements VPLMIntegRevisionSyncInterface {

  @Override
  public List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(Context ctx, BusinessObject matrixBO,
      Map<String, List<BusinessObject>> mapOfVersionsOfRangeInChange, String relName) throws MatrixException {
    String majorInitialBsfRevisionStr = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(ctx, matrixBO);
    BusinessObject majorInitialBsfRevision = majorInitialBsfRevisionStr != null && !majorInitialBsfRevisionStr.isEmpty()
        ? new BusinessObject(majorInitialBsfRevisionStr)
        : null;
    // A missing or non-existent previous major revision yields an empty list with nothing created.
    if (majorInitialBsfRevision == null || !majorInitialBsfRevision.exists(ctx)) {
      return new ArrayList<>(0);
    }
    int index = 0; // Always gets the first related at index 0.

    List<String> relatedVPLMBusIds = VPLMxIntegrationUtilities.getRelatedBusIds(ctx,
        majorInitialBsfRevision.getObjectId(ctx), relName, "from",
        IRPCNaming.TYPE_PLMCOREREFERENCE);
    // A missing VPLM link always throws here, even in post-attachment mode, unlike the minor-only
    // variant.
    if (relatedVPLMBusIds.isEmpty()) {
      throw new MatrixException("VPLMIntegEngRevisionSyncMinMajOnOn.publishRevisions - Can't find related object.");
    }

    List<Map.Entry<BusinessObject, PLMxEntityDef>> resultList = null;

    BusinessObject vplmBO = new BusinessObject(relatedVPLMBusIds.get(index));

    // An existing revision result is reused only outside post-attachment mode; otherwise a new
    // VPLM revision is always requested.
    if (!VPLMIntegParamObject.isPostAttachmentActive(ctx)) {
      Map.Entry<BusinessObject, PLMxEntityDef> oldNewRevisions = getRevisionResultIfExists(ctx, vplmBO);
      if (oldNewRevisions != null) {
        resultList = new ArrayList<>(1);
        resultList.add(oldNewRevisions);
      }
    }
    if (resultList == null) {
      resultList = VPMUtil.createNewVPLMRevision(ctx, session, vplmBO, matrixBO, resultHash, transferControl);
    }
    // The entry is returned as produced: its value is not replaced by MAPPED_REFERENCE_OBJECT, and
    // that key is not removed from resultHash here.
    if (!resultList.isEmpty()) {
      reporter.incrNumCreated();
      // only one item in haspmap...the result of previous vplm bo replaced by new
      // revision.
      Map.Entry<BusinessObject, PLMxEntityDef> newVPLMBO = resultList.get(0);
      String vplmBOId = newVPLMBO.getKey().getObjectId(ctx);
      VPLMxIntegrationUtilities.addRelationship(ctx, relName, matrixBO.getObjectId(ctx), vplmBOId);

      VPMUtil.copyAttributestoVPLM(ctx, session, paramObject, matrixBO, newVPLMBO.getKey(), (PLMxReferenceEntity) resultList.get(0).getValue(), resultHash);

    }

    return resultList;
  }

  @Override
  public List<Map.Entry<BusinessObject, PLMxEntityDef>> synchRevisions(Context ctx, BusinessObject matrixBO,
      BusinessObject initialBsfRevision, String relName, List<String> vplmBsfRevisions, BusinessObject connectedInitialRev,
      boolean bTransferControl) throws MatrixException {
    BusinessObject mdoBO = matrixBO;
    PLMxEntityDef resultOfVPLMUpdate = null;

    List<Map.Entry<BusinessObject, PLMxEntityDef>> finalResultList;
    Map.Entry<Boolean, String> isMappedToRightVersionResult = isMappedToRightVersion(ctx, mdoBO, initialBsfRevision,
        relName, true);

    boolean isMapped = isMappedToRightVersionResult.getKey();
    String associatedVPLMObjectId = isMappedToRightVersionResult.getValue();
    VPLMIntegTraceUtil.trace(ctx, "related:" + associatedVPLMObjectId);

    // A revision is made only when the associated VPLM id exists and isMappedToRightVersion
    // reported it as not mapped.
    if (!isMapped && associatedVPLMObjectId != null) {

      VPLMIntegTraceUtil.trace(ctx, "Updating mapping relationship to new version...:" + associatedVPLMObjectId);
      BusinessObject vplmBO = new BusinessObject(associatedVPLMObjectId);
      vplmBO.open(ctx, true);
      List<Map.Entry<BusinessObject, PLMxEntityDef>> resultList = VPMUtil.createNewVPLMRevision(ctx, session, vplmBO,
          mdoBO, resultHash, transferControl);
      finalResultList = resultList;

      // An empty revision result leaves the existing mapping in place and returns it.
      if (resultList.isEmpty()) {
        vplmBO.close(ctx);
        return finalResultList;
      }

      reporter.incrNumCreated();

      Map.Entry<BusinessObject, PLMxEntityDef> resultOfNewVPLMBO = resultList.get(0);
      BusinessObject revisedVPLMBO = resultOfNewVPLMBO.getKey();
      revisedVPLMBO.open(ctx);
      // remove the relationship to the previous vplm bo
      VPLMxIntegrationUtilities.removeRelationship(ctx, relName, mdoBO, associatedVPLMObjectId);

      // propagate vplm id to the existing revrev objects.
      String nextMajorBsfRevisionStr = VPLMIntegRevisionUtil.getNextMajorRevisionId(ctx, mdoBO);
      BusinessObject nextMajorBsfRevision1 = nextMajorBsfRevisionStr != null && !nextMajorBsfRevisionStr.isEmpty()
          ? new BusinessObject(nextMajorBsfRevisionStr)
          : null;
      String nextMajorBsfRevisionStr1;

      // Later major revisions are walked until the next id is empty or the object doesn't exist;
      // only those still linked to the old VPLM object are relinked to the revised one.
      while (nextMajorBsfRevision1 != null && nextMajorBsfRevision1.exists(ctx)) {

        nextMajorBsfRevision1.open(ctx);
        String majorBSFId1 = nextMajorBsfRevision1.getObjectId();
        boolean rev2RevRelDeleted = VPLMxIntegrationUtilities.removeRelationship(ctx, relName, nextMajorBsfRevision1, associatedVPLMObjectId);
        if (rev2RevRelDeleted) {
          VPLMxIntegrationUtilities.addRelationship(ctx, relName, majorBSFId1, revisedVPLMBO.getObjectId(ctx));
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
      VPLMxIntegrationUtilities.addRelationship(ctx, relName, mdoBO.getObjectId(ctx), revisedVPLMBO.getObjectId(ctx));

      // connect the navigation side
      String firstLevelMatrixIds = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(ctx, mdoBO.getObjectId(ctx),
          paramObject.getNavigationRelation(ctx, mdoBO.getTypeName()), "from", null // businessType
          , VPLMIntegrationConstants.SEL_ATT_IS_VPMVISIBLE, // businessSelect
          null);
      String firstLevelVPLMIds = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(ctx,
          revisedVPLMBO.getObjectId(ctx), IRPCNaming.REL_PLMINSTANCE, "from", null // businessType
          , (String) null, // businessSelect
          null);

      if (null != firstLevelMatrixIds && null != firstLevelVPLMIds && !firstLevelMatrixIds.isEmpty()
          && !firstLevelVPLMIds.isEmpty()) {
        VPMUtil.connectMatrixAndVPMNavigationRels(ctx, session, paramObject, firstLevelMatrixIds, firstLevelVPLMIds,
            mdoBO, resultHash);
      }

      // revise obj does not copy attributes from master
      VPMUtil.copyAttributestoVPLM(ctx, session, paramObject, mdoBO, revisedVPLMBO, (PLMxReferenceEntity) resultList.get(0).getValue(),
          resultHash);
      revisedVPLMBO.update(ctx);

      // transfer the control only when the previous VPLM revision is no longer mapped
      List<String> objects = VPLMxIntegrationUtilities.getRelatedBusIds(ctx, associatedVPLMObjectId, relName,
          "to", null);
      // Any object still linked to the old VPLM revision in the "to" direction prevents the
      // control transfer.
      if (objects.isEmpty()) {
        PLMxReferenceEntity vplmRER = VPMUtil.loadVPLMReference(ctx, session, vplmBO);
        if (!vplmRER.isVPLMControlled()) {
          VPLMxIntegrationUtilities.processVPLMControlTransfer(ctx, session, utilityModeler, paramObject, resultHash, vplmRER, vplmBO, true,
              true);
        }
      }

      vplmBO.update(ctx);

      // Below is for debugging purposes only

      VPLMIntegTraceUtil.trace(ctx, "@@@@@@@@@@@@@@@ matrixBO: " + mdoBO.getTypeName() + mdoBO.getName() + mdoBO.getRevision());
      VPLMIntegTraceUtil.trace(ctx, "@@@@@@@@@@@@@@@ relatedVPLMRevBO: " + vplmBO.getTypeName() + vplmBO.getName() + vplmBO.getRevision());
      VPLMIntegTraceUtil.trace(ctx, "@@@@@@@@@@@@@@@ revisedVPLMBO: " + revisedVPLMBO.getTypeName() + revisedVPLMBO.getName() + revisedVPLMBO.getRevision());
      vplmBO.close(ctx);
    } else { // This case is related to when expand ENG to BSF minor
      // Unlike the minor-only variant, nothing is moved to the BSF minor here; the result is just
      // empty.
      finalResultList = new ArrayList<>(0); // no new object has been created
    }

    return finalResultList;
  }
}
