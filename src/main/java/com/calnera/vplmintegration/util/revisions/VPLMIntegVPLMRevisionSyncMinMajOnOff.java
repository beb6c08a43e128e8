/*
 * Synchronizes major revisions between PLM objects and the parts linked to them. publishRevisions
 * walks back through the target's previous major revisions and stacks each one that has no linked
 * part, stopping once a linked part is found. It then pops the stack, oldest first, revising every
 * linked part once per stacked revision and linking each new revision by Part Specification.
 * synchRevisions instead revises the part found on the previous major revisions once and relinks
 * it to the target. Both methods use the inherited paramObject, resultHash and reporter, and write
 * report messages into resultHash.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.calnera.apps.domain.DomainConstants;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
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
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Implements both revision entry points of the interface on top of the shared state of
 * VPLMIntegVPLMRevisionSync.
 */
public class VPLMIntegVPLMRevisionSyncMinMajOnOff extends VPLMIntegVPLMRevisionSync implements VPLMIntegRevisionSyncInterface
{
	/**
	 * Create a revision for VPM:
	 * - walk the previous major revisions of the target until one is connected to a target object
	 * - move connections found on other minors
	 * - revise the connected targets for each stacked revision
	 * 
	 */
	@Override
	public List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(Context _ctx, BusinessObject _target,
			Map<String, List<BusinessObject>> _to, String _fromtoRelToFollow) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(_ctx, "VPLMIntegVPMReferenceSynchronizer.publishRevisions");

		// Cleared at the start of each pass over the stack, so the returned list only holds the
		// revisions made in the last pass, the one for _target.
		List<Map.Entry<BusinessObject, PLMxEntityDef>> vRevisions = new ArrayList();
		BusinessObject targetInTarget = null;
		boolean revExists = false;
		// When the resolved-EBOM flag is set, nothing is read or changed and an empty list is
		// returned.
		if(MatrixUtil._resolvedEBOM)
			return vRevisions;
		
		// Stack of the partial revisions & their revisions that need to
		// be revised when we return
		//
		Stack<BusinessObject> stackTarget = new Stack<BusinessObject>();
		// _target is pushed first so that it is popped last, which makes the final pass link the
		// new revisions to _target itself.
		stackTarget.push(_target);
		
		List<String> vConnectedTargets = null;
		//Check if there is a M revision that needs to be updated
		String mPrevTarget = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(_ctx,_target);
		BusinessObject M1Target =null;
		// A null or empty id leaves M1Target null, so the walk below is skipped and only _target
		// stays stacked.
		if(mPrevTarget!=null && !mPrevTarget.isEmpty())
			M1Target=new BusinessObject(mPrevTarget);

		// Each pass either breaks on finding linked parts or stacks M1Target and steps to the
		// major revision before it. The walk ends when there is no earlier major revision.
		while (M1Target!=null && M1Target.exists(_ctx))
		{
			// Get the PLM Object connected to the last revision if exist
			M1Target.open(_ctx);
			// The caller's map, keyed by object id, takes precedence over reading links from the
			// database.
			List<BusinessObject> vTemps = _to.get(M1Target.getObjectId(_ctx));
			vConnectedTargets = null;
			if (vTemps != null && !vTemps.isEmpty())
			{
				vConnectedTargets = MatrixUtil.getBusinessObjectIds(_ctx, vTemps);
			}
			
			if(vConnectedTargets==null)
			{	
				// Fallback: the ids on the "to" side of _fromtoRelToFollow from M1Target.
				vConnectedTargets = VPLMxIntegrationUtilities.getRelatedBusIds(_ctx, M1Target.getObjectId(_ctx), _fromtoRelToFollow,
									"to", null);
			}
			if (vConnectedTargets != null && !vConnectedTargets.isEmpty())
				break;
			else{
				// Reached only when M1Target itself has no linked part. Links found on its other
				// minors are gathered here.
				Map<String, Map.Entry<Relationship, String>> connMajorRelId = VPLMxIntegrationUtilities.getRelatedOidsFromAnyOtherMinor(_ctx, M1Target.getObjectId(_ctx), _fromtoRelToFollow);
				if(vConnectedTargets!=null && !connMajorRelId.isEmpty()){
					// Adding these ids makes the check below break the walk, so M1Target is not
					// stacked.
					vConnectedTargets.addAll(connMajorRelId.keySet());
					//move Connection to other minors
					for(Map.Entry<String, Map.Entry<Relationship, String>> connM1: connMajorRelId.entrySet()){
						Relationship PLMConnectionRel = connM1.getValue().getKey();
						BusinessObject connMinor = new BusinessObject(connM1.getKey());
						connMinor.open(_ctx);
						// For each link found on another minor, that minor gets M1Target's
						// attributes and the link is moved to M1Target's BSF minor.
						MatrixUtil.copyAttributes(_ctx, paramObject, M1Target, null, connMinor, false);
						String minorM = VPLMxIntegrationUtilities.getBSFMinor(_ctx, M1Target); 
						VPLMxIntegrationUtilities.movePartSpecToBSFMinor(_ctx, PLMConnectionRel, new BusinessObject(minorM));
						connMinor.update(_ctx);
						connMinor.close(_ctx);
					}
				}
			}
			// No part was found on this revision, so it is stacked to be revised later and the
			// walk goes one major revision further back.
			if(vConnectedTargets==null || vConnectedTargets.isEmpty()){
				stackTarget.push(M1Target);
				String NextMPrevTarget =  VPLMIntegRevisionUtil.getPreviousMajorRevisionId(_ctx,M1Target);
				M1Target=null;
				if(NextMPrevTarget!=null && !NextMPrevTarget.isEmpty())
					M1Target= new BusinessObject(NextMPrevTarget);
			}else
				break;

		}

		// if no connected target was found, force publication
		if (vConnectedTargets != null && !vConnectedTargets.isEmpty())
		{
			// Production status is checked on the first id only. When that part has a production
			// revision, only production parts are kept. For example, ids [A, B, C] with only C a
			// production part give [C], and an empty result makes the revision passes do nothing.
			BusinessObject allPart = new BusinessObject(vConnectedTargets.get(0));
			allPart.open(_ctx);
			boolean isProductionPart = MatrixUtil.hasAProductionPartRevision(_ctx, allPart);
			allPart.close(_ctx);
			List<String> lCleanTargets = new ArrayList(vConnectedTargets.size());

			for (int i = 0; i < vConnectedTargets.size(); i++)

			{
				if (isProductionPart)
				{
					if (MatrixUtil.isProductionPart(_ctx, vConnectedTargets.get(i)))
					{ // Here I clean the results to keep only the one Production Ones  
						lCleanTargets.add(vConnectedTargets.get(i));
					}
				}
				else { // I keep all the returned values when there is no Production Part
					lCleanTargets.add(vConnectedTargets.get(i));
				}
					
			}
				
			vConnectedTargets = lCleanTargets;
		}
		else { // force to publish the oldest stacked revision
			// More than one entry means at least one earlier major revision was stacked. The
			// oldest is popped and a matching part is created from it, which the remaining passes
			// then revise. With only _target stacked, nothing is created.
			if (stackTarget.size() >1)
			{
				BusinessObject M1CurrentTarget = stackTarget.pop();
				vConnectedTargets = MatrixUtil.createMappedMatrixObjectFromVPLM(_ctx,
							paramObject,  M1CurrentTarget, null,
								DomainConstants.RELATIONSHIP_PART_SPECIFICATION,resultHash,"");
				// The reporter counts one processed and one created object per created id.
				for (int i=0;i<vConnectedTargets.size() ; i++){
					if (reporter != null)
						{
							reporter.incrNumProcessed();
							reporter.incrNumCreated();
						}
				} 
			}
		}
		if (null != vConnectedTargets)
		{ //Post creation &   Create M+1 
			while (!stackTarget.empty())
			{
				vRevisions.clear();
				M1Target = stackTarget.pop();
				for (int i = 0; i < vConnectedTargets.size(); i++)
				{
					BusinessObject connectedTarget = new BusinessObject(vConnectedTargets.get(i));
					connectedTarget.open(_ctx);
					try
					{
						String newRevID = "";
						// With post-attachment active, the inherited getNextRevId picks the
						// revision. Otherwise it is the part's next major revision.
						if(VPLMIntegParamObject.isPostAttachmentActive(_ctx)){
							newRevID = getNextRevId(_ctx, paramObject, connectedTarget, M1Target, resultHash);
						}else{
							newRevID=VPLMIntegRevisionUtil.getNextMajorRevisionId(_ctx, connectedTarget);
						}
					    if(newRevID!=null && !newRevID.isEmpty())
					    	targetInTarget = new BusinessObject(newRevID);
						else
							targetInTarget=null;
							    
						// revExists decides between reusing an existing next revision and creating
						// one. It is reset after each id.
						if (targetInTarget != null && targetInTarget.exists(_ctx))
							revExists = true;
					} // if no next revision is found, a new one is created below
					catch (MatrixException e)
					{
						// Rethrown unchanged so that only non-Matrix exceptions are wrapped below.
						throw e;
					}
					catch (Exception e)
					{
						throw new MatrixException(e.getMessage());
					}
					// Any failure while looking up the next revision is passed on.
					try
					{
						if (revExists == false) {
							targetInTarget = MatrixUtil.createNewRevision(_ctx, connectedTarget);
							targetInTarget.open(_ctx);
						}
						else {
							if( targetInTarget != null ) {
								targetInTarget.open(_ctx);
								// A reused revision is linked to the popped PLM revision at once.
								VPLMxIntegrationUtilities.addRelationship(_ctx,
										DomainConstants.RELATIONSHIP_PART_SPECIFICATION,
										targetInTarget.getObjectId(),
										M1Target.getObjectId());
								
							}
						}
						
					}
					catch (MatrixException e)
					{
						// The part is reopened so that its name and revision can be read into the
						// error message.
						connectedTarget.open(_ctx);
						connectedTarget.close(_ctx);
						throw new MatrixException(SyncReporter.getMessage(_ctx,
								"emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Error.ReviseObject",connectedTarget.getName() + ' ' + connectedTarget.getRevision()));
					}

					boolean connExists = false;
					if (targetInTarget != null)
					{			
						// Revise connection to M1Target if necessary
						List<String> vPartSpecConn = VPLMxIntegrationUtilities.getRelatedBusIds(_ctx,
								targetInTarget.getObjectId(),
								DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "from",IRPCNaming.TYPE_PLMCOREREFERENCE);
						// Any other PLM core reference linked to the revision is not removed here.
						// It is queued in resultHash under FROM_TO_IDS_TO_DISCONNECT as
						// "revisionId|otherId", appended to any earlier entries.
						for(int j=0;j<vPartSpecConn.size();j++)
						{
							String pObj = vPartSpecConn.get(j); 
							if(!pObj.equals(M1Target.getObjectId()))
							{
								List<String> vFromToIds = (List<String>) resultHash.get(
								    		"FROM_TO_IDS_TO_DISCONNECT");
									if(null == vFromToIds)
									    vFromToIds = new ArrayList<String>();
									vFromToIds.add(targetInTarget.getObjectId()+ '|' + pObj);
									resultHash.put("FROM_TO_IDS_TO_DISCONNECT",vFromToIds);
							}else
							{
								connExists =true;
							}
						}
						// The link is added only when the scan above did not find it, which avoids
						// a duplicate Part Specification.
						if(!connExists)
						{
							VPLMxIntegrationUtilities.addRelationship(_ctx,
									DomainConstants.RELATIONSHIP_PART_SPECIFICATION,
									targetInTarget.getObjectId(), M1Target.getObjectId());
						}
						if (reporter != null)
							reporter.incrNumCreated();
						// The report message says whether a revision was created or an existing
						// one was linked.
						if(revExists == false) {
							SyncReporter.addMessageToReport(
									SyncReporter.getMessage(_ctx, "emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Success.M1RevisionCreated", connectedTarget.getName()+ ' ' + connectedTarget.getRevision(), targetInTarget.getName() + ' ' + targetInTarget.getRevision()),
											resultHash);
						} else {
							SyncReporter.addMessageToReport(
									SyncReporter.getMessage(_ctx, "emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Success.ExistingBOConnected", targetInTarget.getName() + ' ' + targetInTarget.getRevision(), M1Target.getName() + ' ' + M1Target.getRevision()),
											resultHash);
						}

						// Copy the attributes of M1Target to the new revision
						M1Target.open(_ctx);
						MatrixUtil.copyAttributes(_ctx, paramObject, M1Target, null, targetInTarget, false);
						connectedTarget.update(_ctx);
						connectedTarget.close(_ctx);
						targetInTarget.update(_ctx);
						targetInTarget.close(_ctx);
						M1Target.update(_ctx);
						M1Target.close(_ctx);
						
						// The entry carries no PLMxEntityDef.
						vRevisions.add(new AbstractMap.SimpleEntry(targetInTarget, null));
						// Swapping in the new id makes it the base of the next pass.
						vConnectedTargets.set(i, targetInTarget.getObjectId(_ctx));
					}
					
					revExists=false;
				} //for
			}
				
		}

		// The closing trace uses the same label as the opening one.
		VPLMIntegTraceUtil.trace(_ctx, "VPLMIntegVPMReferenceSynchronizer.publishRevisions");
		return vRevisions;
	}
	
	/**
	 * Revise the part connected to a previous major revision of the target
	 * and connect the new revision to the target.
	 * 
	 */
	@Override
	public List<Map.Entry<BusinessObject,PLMxEntityDef>> synchRevisions(Context _ctx, BusinessObject _target,
			BusinessObject _partialRevision, String _fromtoRelToFollow, List<String> _vParentPattern, BusinessObject _to_alike,
			boolean _withMain)
			throws MatrixException
	{
		VPLMIntegTraceUtil.trace(_ctx, "VPLMIntegVPMReferenceSynchronizer.synchRevisions");

		// found becomes true once any earlier major revision has a linked part, when
		// _partialRevision is null, or when that part matches _partialRevision.
		boolean found = false;
		String targetRev = null;
		//Find last Major Rev
		Stack<String> stkMinor = VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(_ctx,
				_target);

		while (!stkMinor.empty())
		{
			// Every stacked id is popped and examined, and the first linked part of each one is
			// taken.
			List<String> vtemp = VPLMxIntegrationUtilities.getRelatedBusIds(_ctx, stkMinor.pop(),
									DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "to", null);

			if (!vtemp.isEmpty())
			{
				// targetRev ends as the part of the last popped revision that has one. This need
				// not be the revision that set found.
				targetRev = vtemp.get(0);
				if (!found && (_partialRevision == null || targetRev.equals(_partialRevision.getObjectId())))
					found = true;
			}

		}

		List<Map.Entry<BusinessObject, PLMxEntityDef>> vRevisions = new ArrayList(1);
		if (found)
		{
			BusinessObject boMajorRev = new BusinessObject(targetRev);
			boMajorRev.open(_ctx);
			// Exactly one revision of that part is made, so the returned list has at most one
			// entry.
			BusinessObject newPart = MatrixUtil.createNewRevision(_ctx, boMajorRev);
			vRevisions.add(new AbstractMap.SimpleEntry(newPart, null));
			newPart.update(_ctx);
			SyncReporter.addMessageToReport(
					SyncReporter.getMessage(_ctx, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Success.M1RevisionCreated", boMajorRev.getName() + ' ' + boMajorRev.getRevision(), newPart.getName() + ' ' + newPart.getRevision()),
							resultHash);
			newPart.open(_ctx);
			if (null != _partialRevision)
				VPLMxIntegrationUtilities.removeRelationship(_ctx, _fromtoRelToFollow, _target, _partialRevision.getObjectId());
			String newPartId = newPart.getObjectId();
			VPLMxIntegrationUtilities.addRelationship(_ctx, _fromtoRelToFollow, _target.getObjectId(_ctx), newPartId);
			newPart.update(_ctx);
			_target.update(_ctx);
			// The returned list is only used for reporting: when it is non-empty, the object
			// counts as updated.
			List l = MatrixUtil.copyAttributes(_ctx, paramObject, _target, null, newPart, false);
			newPart.update(_ctx);
			_target.update(_ctx);
			if (!l.isEmpty())
			{	if (reporter != null)
				reporter.incrNumUpdated();
				StringBuffer buff = new StringBuffer();
				for (int j = 0; j < l.size(); j++)
				{	if (buff.length() > 0)
					buff.append(", ");
					// The pattern matches a literal "$$", which is stripped, so "a$$b" becomes
					// "ab". Names are joined with ", ".
					buff.append(((String)l.get(j)).replaceAll("[$][$]", ""));
				}
				buff.append(' ');
				SyncReporter.addMessageToReport(
						SyncReporter.getMessage(_ctx, "emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Success.M1AttrUpdate", SyncReporter.getBOTNRString(newPart), buff.toString()),
								resultHash);
			}
			newPart.update(_ctx);
			newPart.close(_ctx);
			boMajorRev.update(_ctx);
			boMajorRev.close(_ctx);
			// A successful revision counts as both created and processed.
			if (reporter != null)
			{
				reporter.incrNumCreated();
				reporter.incrNumProcessed();
			}
		}
		VPLMIntegTraceUtil.trace(_ctx, "VPLMIntegVPMReferenceSynchronizer.synchRevisions");
		return vRevisions;
	}
	
}
