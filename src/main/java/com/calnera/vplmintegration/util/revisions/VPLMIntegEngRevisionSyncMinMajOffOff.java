/*
 * Keeps VPLM revisions in step with Matrix major revisions. `publishRevisions` revises the VPLM
 * object mapped to the previous major revision, or reuses its existing next revision, then maps
 * the new Matrix object to it. `synchRevisions` asks `isMappedToRightVersion` for a mismatch and,
 * on one, revises the mapped VPLM object. It then moves the mapping of `matrixBO` and every later
 * major revision onto the new one, replicates first-level navigation links and attributes, and
 * hands control of the old object onward once nothing maps to it. Both methods rely on the fields
 * set by `initialize`.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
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

public class VPLMIntegEngRevisionSyncMinMajOffOff extends VPLMIntegEngRevisionSync implements VPLMIntegRevisionSyncInterface{

	/**
	 * Returns an empty list when no previous major revision exists, and throws when that revision
	 * maps to no PLMCoreReference.
	 */
	@Override
	public List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(Context context, BusinessObject matrixObj,
			Map<String, List<BusinessObject>> objectsMap, String mappingRelName) throws MatrixException {
		
		// Revise the VPLM object mapped to the previous major revision
		String previousRevisionId = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(context, matrixObj);

		BusinessObject prevRevBO = null;
		if (previousRevisionId !=null && !previousRevisionId.isEmpty()){
			prevRevBO=new BusinessObject(previousRevisionId);
		}

		if(prevRevBO!=null && prevRevBO.exists(context)){
			// Only the first mapped VPLM id is used, reached by following `mappingRelName` from
			// the previous Matrix revision.
			List<String> prevVPLMIds= VPLMxIntegrationUtilities.getRelatedBusIds(context, prevRevBO.getObjectId(context), mappingRelName, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);        

			if(prevVPLMIds.isEmpty())
				throw new MatrixException("VPLMIntegEngRevisionSyncMinMajOffOff.publishRevisions - Can't find related object.");

			BusinessObject prevVPLMBO = new BusinessObject(prevVPLMIds.get(0));

			// An existing next VPLM revision is reused instead of creating a second one. The
			// created counter below is incremented in either case.
			Map.Entry<BusinessObject, PLMxEntityDef> vplmRevisionBO = getRevisionResultIfExists(context, prevVPLMBO);
			List<Map.Entry<BusinessObject, PLMxEntityDef>> results;

			if(vplmRevisionBO == null) {
				results = VPMUtil.createNewVPLMRevision(context, session, prevVPLMBO,matrixObj,resultHash, transferControl);
			} else {
				results = new ArrayList<>(1);
				results.add(vplmRevisionBO);
			}
			// Only the first entry is mapped to `matrixObj` and receives copied attributes, and
			// the list is returned as is.
			if ( !results.isEmpty() ){
				reporter.incrNumCreated();
				Map.Entry<BusinessObject,PLMxEntityDef> vplmNewRevision = results.get(0);
				VPLMxIntegrationUtilities.addRelationship(context,mappingRelName,matrixObj.getObjectId(context),vplmNewRevision.getKey().getObjectId(context));
				VPMUtil.copyAttributestoVPLM(context, session, paramObject, matrixObj,vplmNewRevision.getKey(),(PLMxReferenceEntity) vplmNewRevision.getValue(),resultHash);
			}
			return results;
		} else {
			// Nothing to do then!!!!!!!!!!!
			return new ArrayList<>(0);
		}
		
	}

	
	/**
	 * Revises the VPLM object mapped to the given Matrix object and moves the mappings
	 * of the following revisions to the new VPLM revision.
	 */
	@Override
	public List<Map.Entry<BusinessObject, PLMxEntityDef>> synchRevisions(Context context, BusinessObject matrixBO, BusinessObject relatedVPLMRevision, String mappingRelName, List<String> relVPLMRelatedObjIds, BusinessObject vplmRevisedObjectBO, boolean isRevising) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchRevisions");
	        // Outbound direction is passed as true.
	        Map.Entry<Boolean, String> mappedResult = VPLMIntegEngRevisionSync.isMappedToRightVersion(context, matrixBO, relatedVPLMRevision, mappingRelName, true);
	    boolean isMappedToRightVersion = mappedResult.getKey();
	    String relatedId = mappedResult.getValue();
		VPLMIntegTraceUtil.trace(context, "related:" + relatedId);
		// A true key, or a null id (nothing mapped, nothing marked), falls through to the empty
		// list at the end.
		if (!isMappedToRightVersion && relatedId != null) {
		// If there's a next revision available, then update the links to point to the next revision
			VPLMIntegTraceUtil.trace(context, "Updating mapping relationship to new version...:" + relatedId);

			BusinessObject currentVPLMRev = new BusinessObject(relatedId);
			currentVPLMRev.open(context, true);

			List<Map.Entry<BusinessObject,PLMxEntityDef>> vplmNewRevision = VPMUtil.createNewVPLMRevision(context, session, currentVPLMRev,matrixBO,resultHash, transferControl);

			// If no revision was produced, the old object is closed and every mapping is left
			// untouched.
			if(vplmNewRevision.isEmpty()) {
				currentVPLMRev.close(context);
				return vplmNewRevision;
			}

			reporter.incrNumCreated();        	

			vplmNewRevision.get(0).getKey().open(context);


			// The current mapping is removed first, so `getRelatedBusIds` further down sees only
			// mappings from other Matrix objects.
			VPLMxIntegrationUtilities.removeRelationship(context, mappingRelName, matrixBO, relatedId);

			// Walks forward through each later major revision of `matrixBO`. One whose mapping to
			// the old VPLM id was removed is re-pointed at the new revision. Example: B is synced,
			// and later C and D map to V1; after the loop C and D map to V2, and B is mapped
			// below.
			String nextPrevRevisionId = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, matrixBO);

			BusinessObject nextPreviousSpecRevBO = null;

			if (nextPrevRevisionId !=null && !nextPrevRevisionId.isEmpty()){
				nextPreviousSpecRevBO = new BusinessObject(nextPrevRevisionId);
			}
			while (nextPreviousSpecRevBO != null && nextPreviousSpecRevBO.exists(context)) {
				nextPreviousSpecRevBO.open(context); 
				String specId = nextPreviousSpecRevBO.getObjectId();
				if (VPLMxIntegrationUtilities.removeRelationship(context, mappingRelName, nextPreviousSpecRevBO, relatedId))
					VPLMxIntegrationUtilities.addRelationship(context, mappingRelName,specId, vplmNewRevision.get(0).getKey().getObjectId(context));
				nextPreviousSpecRevBO.update(context);

				// The next id is read before closing, and the loop stops on a null, empty or
				// missing revision.
				String nextPreviousSpecRevId = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, nextPreviousSpecRevBO);
				nextPreviousSpecRevBO.close(context);

				nextPreviousSpecRevBO = null;
	            
				if (nextPreviousSpecRevId !=null && !nextPreviousSpecRevId.isEmpty()){
					nextPreviousSpecRevBO=new BusinessObject(nextPreviousSpecRevId);	    			  
				}
	            
			}
	        	
			// Map the Matrix object to the new revision
			VPLMxIntegrationUtilities.addRelationship(context,mappingRelName,matrixBO.getObjectId(context),vplmNewRevision.get(0).getKey().getObjectId(context));
	        	// Replicate the first level navigation connections on the new revision
			String bomBusObjs = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, matrixBO.getObjectId(context), 
					paramObject.getNavigationRelation(context,matrixBO.getTypeName()), "from",null,VPLMIntegrationConstants.SEL_ATT_IS_VPMVISIBLE,null);

			String bomVPLMObjs = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context, vplmNewRevision.get(0).getKey().getObjectId(context),
					IRPCNaming.REL_PLMINSTANCE, "from",null,null,null);

			if (bomBusObjs!=null && bomVPLMObjs!=null  && !bomBusObjs.isEmpty() && !bomVPLMObjs.isEmpty())
				VPMUtil.connectMatrixAndVPMNavigationRels(context, session, paramObject, bomBusObjs, bomVPLMObjs, matrixBO, resultHash);
	        	
	        	//Add all other data
	        	VPMUtil.copyAttributestoVPLM(context, session, paramObject, matrixBO, vplmNewRevision.get(0).getKey(), (PLMxReferenceEntity) vplmNewRevision.get(0).getValue(), resultHash);
	        	// Saved after the attribute copy, so the relationship and attribute changes are
	        	// committed on the new revision.
	        	vplmNewRevision.get(0).getKey().update(context);

	        	// if the old revision is no longer mapped, then transfer control
	        	if (VPLMxIntegrationUtilities.getRelatedBusIds(context, relatedId, mappingRelName, "to", null).isEmpty()) {
	        	   // Reached only when no Matrix object maps to the old VPLM object any longer.
	        	   // Control is transferred only if that object is not already VPLM-controlled.
	        	   PLMxReferenceEntity currentVPLMRef = VPMUtil.loadVPLMReference(context, session, currentVPLMRev);
	        	   if (!currentVPLMRef.isVPLMControlled()) {
	        		  VPLMxIntegrationUtilities.processVPLMControlTransfer(context, session, utilityModeler, paramObject, resultHash,
	                                                                         currentVPLMRef, currentVPLMRev, true, true);
	        	   }
	          }
	        	currentVPLMRev.update(context);

	        	VPLMIntegTraceUtil.trace(context, "@@@@@@@@@@@@@@@ matrixBO: "+matrixBO.getTypeName()+matrixBO.getName()+matrixBO.getRevision());
	        	VPLMIntegTraceUtil.trace(context, "@@@@@@@@@@@@@@@ relatedVPLMRevBO: "+currentVPLMRev.getTypeName()+currentVPLMRev.getName()+currentVPLMRev.getRevision());
	        	VPLMIntegTraceUtil.trace(context, "@@@@@@@@@@@@@@@ revisedVPLMBO: "+vplmNewRevision.get(0).getKey().getTypeName()+vplmNewRevision.get(0).getKey().getName()+vplmNewRevision.get(0).getKey().getRevision());
	        	VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.synchRevisions");
	        	currentVPLMRev.close(context);
	        	
	        	return vplmNewRevision;
		}
		return new ArrayList<>(0);
		
	}
	
}
