/*
 * Provides the shared base for engineering revision sync. `initialize` stores the session,
 * parameter object, reporter, result map, control-transfer flag and utility modeler in inherited
 * fields, and subclass publish and sync methods read them afterwards. The instance helper finds an
 * existing next major revision of a VPLM object and loads its reference. The static helpers build
 * the stack of previous major revisions, trim it down to production revisions, and decide whether
 * a Matrix object is mapped to the right VPLM version.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.objects.VPLMIntegSyncObjectMatrix;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.util.MatrixException;

public abstract class VPLMIntegEngRevisionSync extends VPLMIntegRevisionSyncBase implements VPLMIntegRevisionSyncInterface{

	/**
	 * Must run before `getRevisionResultIfExists` or any subclass publish or sync call, because
	 * those read `session`, `reporter`, `resultHash` and the other fields set here.
	 */
	@Override
	public void initialize(Context context, PLMCoreModelerSession modelerSession, VPLMIntegParamObject paramObj,
			PLMxIntegUtilityModeler modelerUtil, SyncReporter reporter, Map inputHash, boolean controlTransfer)
			throws MatrixException {
		this.session= modelerSession;
		this.paramObject= paramObj;
		this.reporter= reporter;
		this.resultHash= inputHash;
		this.transferControl = controlTransfer;
		this.utilityModeler = modelerUtil;
	}
	
	
	/**
	 * Returns the next major revision paired with its loaded VPLM reference. It returns null when
	 * the id is null or empty, when the object does not exist, or when no reference loads, so a
	 * null result means the caller still has to create the revision.
	 */
	protected Map.Entry<BusinessObject, PLMxEntityDef> getRevisionResultIfExists(Context context,BusinessObject origMatrixBO) throws MatrixException {
		
    		String nextMajorRevisionId = VPLMIntegRevisionUtil.getNextMajorRevisionId(context, origMatrixBO);
    		
    		BusinessObject nextMajorRevBO = null;
    	 	// A null id and an empty id are both treated as having no next major revision.
    	 	if (nextMajorRevisionId !=null && !nextMajorRevisionId.isEmpty()){
    	 		nextMajorRevBO=new BusinessObject(nextMajorRevisionId);
    	  	}
    	 	
    	 	if(nextMajorRevBO!=null && nextMajorRevBO.exists(context)){
				PLMxReferenceEntity revRef = VPMUtil.loadVPLMReference(context, session, nextMajorRevBO);
				if(revRef!=null)
					return new AbstractMap.SimpleEntry<>(nextMajorRevBO, revRef);				
    	 	}
    	 	
		return null;
	}
	

	/**
	 * return a  Stack of previous revision Ids depending on the config parameter and the Object type
	 * @param context the context
	 * @param matrixObj
	 * @return Stack of previous revision Ids
	 * @throws MatrixException
	 */
	public static Stack<String> getObjectRevisions(Context context,VPLMIntegSyncObjectMatrix matrixObj) throws MatrixException {
		
			boolean legacyProcess = VPLMIntegrationEnvVariable.isBGTPLegacyProcessVarActive();
			
	        // Outside legacy mode, a non-production object that already has a production-part
	        // revision is rejected with the error below. Every other combination returns the
	        // previous revision stack.
	        if (legacyProcess ||  matrixObj.isProductionPart() || ! matrixObj.hasAProductionPartRevision()) {
	        	 Stack<String> prevRevIds = VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(context, matrixObj.getSourceBusObj());
	           // In legacy mode, and for non-production objects, the stack is returned unfiltered.
	           if (!legacyProcess && matrixObj.isProductionPart()){
	        	   
	        	   prevRevIds=removeNonProductionRevisions(context, prevRevIds);
	  	 			
	  	 		}
	        	 
	        	 return prevRevIds;
	         } else {
	     		throw new MatrixException(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.SyncOfDevPartReleasedToProduction", SyncReporter.getBOTNRString(matrixObj.getSourceBusObj())));
	         }
	}

	/**
	 * Pops entries until it meets a production part, then pushes that one back and stops. Entries
	 * above the topmost production revision are dropped, and everything below it is kept whatever
	 * its kind. Example, bottom to top [A prod, B dev, C dev]: C and B are popped, A is found and
	 * restored, and the result is [A]. With no production entry the stack ends empty. The same
	 * stack instance is changed in place and returned.
	 */
	public static Stack<String> removeNonProductionRevisions(
			Context context, Stack<String> prevSpecRevIds)
			throws MatrixException {
		while (!prevSpecRevIds.isEmpty()) {
			  String prevSpecId = prevSpecRevIds.pop();
			  if(MatrixUtil.isProductionPart(context, prevSpecId)) {
				  prevSpecRevIds.push(prevSpecId);
				  break;
			  }
		}
		return prevSpecRevIds;
	}
	
	
	
	/**
	 * Returns false as the key when the related VPLM object is already mapped from a previous
	 * major revision (a duplicate), or when a `relType` relationship from `matrixBO` to it is
	 * marked for update. The value is the related id found along the way, and it can be non-null
	 * even when the key is true.
	 */
	public static Map.Entry<Boolean, String> isMappedToRightVersion(Context context, BusinessObject matrixBO, BusinessObject relatedVPLMObjectBO, String relType, boolean isOutbound) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.isMappedToRightVersion");
        boolean isMappedToRightVersion = true;
        // The prior open state is recorded so the finally blocks close only objects this method
        // opened.
        boolean matrixBOWasOpen = matrixBO.isOpen();
        matrixBO.open(context);
        try {
        VPLMIntegTraceUtil.trace(context, "matrixBO=" +  matrixBO.getObjectId());
        VPLMIntegTraceUtil.trace(context, "t="+matrixBO.getTypeName());
        VPLMIntegTraceUtil.trace(context, "n="+matrixBO.getName());
        VPLMIntegTraceUtil.trace(context, "r="+matrixBO.getRevision());
		boolean relatedWasOpen = relatedVPLMObjectBO.isOpen();
		relatedVPLMObjectBO.open(context);
		try {
		VPLMIntegTraceUtil.trace(context, "relatedVPLMObjID=" +relatedVPLMObjectBO);
        VPLMIntegTraceUtil.trace(context, "t="+relatedVPLMObjectBO.getTypeName());
        VPLMIntegTraceUtil.trace(context, "n="+relatedVPLMObjectBO.getName());
        VPLMIntegTraceUtil.trace(context, "r="+relatedVPLMObjectBO.getRevision());
        String relatedId = null;
        Stack<String> prevRevIds = VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(context, matrixBO);
        boolean legacyProcess = VPLMIntegrationEnvVariable.isBGTPLegacyProcessVarActive();
        // Production filtering applies only to production part types outside legacy mode, matching
        // `getObjectRevisions`.
        if(MatrixUtil.isPartType(context,matrixBO) && MatrixUtil.isProductionPart(context,matrixBO) && !legacyProcess){
        	prevRevIds = removeNonProductionRevisions(context, prevRevIds);
        }
        boolean duplicateFound = false;
        // The whole stack is drained even after a duplicate is found. `relatedId` therefore ends
        // as the first mapped id of the last popped revision that has a mapping. Example: [R1, R2]
        // with R2 popped first mapping to V1 and R1 mapping to V0 gives V0.
        while (!prevRevIds.isEmpty()) {
              List<String> prevVPLMIds= VPLMxIntegrationUtilities.getRelatedBusIds(context, prevRevIds.pop(), relType, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);
              if (prevVPLMIds.size() > 0) {
            	  relatedId = prevVPLMIds.get(0);
            	  // Once a duplicate is flagged, later matches no longer change the result.
            	  if (!duplicateFound) {
	            	  if (relatedId.equals(relatedVPLMObjectBO.getObjectId())) {
	            		  duplicateFound = true;
	            		  isMappedToRightVersion = false;
	            		  VPLMIntegTraceUtil.trace(context, "DUPLICATE SPEC RELATION!");
            		  }
            	  }
              }
        }
        
        // This check runs only when no duplicate was found. Each matching relationship that is
        // marked for update sets the key to false and points `relatedId` at the related VPLM
        // object.
        if (!duplicateFound) {
			RelationshipList relList = matrixBO.getFromRelationship(context);
			int size = relList.size();
			for (int i = 0; i < size; i++) {
				Relationship rel = (Relationship)relList.get(i);
				String otherRelType = rel.getTypeName();
				String other = rel.getTo().getObjectId();
				String otherVPLM = relatedVPLMObjectBO.getObjectId();
				if (otherRelType.equals(relType) && other.equals(otherVPLM)) {
					boolean markedForUpdate = VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync(context, rel, isOutbound);
					if (markedForUpdate) {
						isMappedToRightVersion = false;
						relatedId = relatedVPLMObjectBO.getObjectId();
					}
				}
			}
        }
        VPLMIntegTraceUtil.trace(context, "related:" + relatedId);
        VPLMIntegTraceUtil.trace(context, "VPLMIntegMatrixSynchronizerBase.isMappedToRightVersion");
        return new AbstractMap.SimpleEntry<>(isMappedToRightVersion,relatedId);
		} finally {
			if (!relatedWasOpen)
				relatedVPLMObjectBO.close(context);
		}
        } finally {
        	if (!matrixBOWasOpen)
        		matrixBO.close(context);
        }
	}	
}
