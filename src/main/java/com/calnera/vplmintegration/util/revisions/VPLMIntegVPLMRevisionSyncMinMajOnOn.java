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
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

/**
 * Revision synchronization that keeps part revisions aligned with the major revisions of an M1
 * object, creating or reusing the next part revision for each one.
 */
public class VPLMIntegVPLMRevisionSyncMinMajOnOn extends VPLMIntegVPLMRevisionSync  implements VPLMIntegRevisionSyncInterface {


	/**
	 * Creates next revisions if needed and connects the matrix part revisions to the revisions of the selected BO
	 * 
	 * @param iContext the context
	 * @param iSelectedBO the selected M1 revision
	 * @param BoIdToLinkedLrcObjs objects already linked to a BO, by BO id
	 * @param vplmRelType the relation type used to find the connected parts
	 * @return the created or connected revisions
	 * @throws MatrixException if a revision cannot be created or connected
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Map.Entry<BusinessObject, PLMxEntityDef>> publishRevisions(Context iContext,BusinessObject iSelectedBO,Map<String,List<BusinessObject>> BoIdToLinkedLrcObjs,
			String vplmRelType) throws MatrixException {

		VPLMIntegTraceUtil.trace(iContext,"VPLMIntegVPMReferenceSynchronizer.publishRevisions");
		BusinessObject currentBO   = null;
		BusinessObject nextBO      = null;
		boolean        nextRevExist= false;
		
		iSelectedBO.open(iContext);
	    List<Map.Entry<BusinessObject, PLMxEntityDef>> listCreatedBO = new ArrayList<Map.Entry<BusinessObject,PLMxEntityDef>>();
	    boolean useProductReffiltering=false;

			try {

				/*
				 * DOC
				 * We need to find the part revisions to which we will have to connect the LRC objects
				 * 1) If the selected M1 revision is connected to one or more initial parts, use these parts
				 * 2) If not, search on the previous revisions, placing each one on a stack in order to connect later:
				 * 		the next unconnected Part revisions that will result of this search
				 * 3) If there is no previous revisions, there is no initial parts to connect. Remove this action.
				 */

				Stack<BusinessObject> stackOfMuOneRevisionsRemoved = new Stack<BusinessObject>();
				// The selected revision sits at the bottom of the stack, so it is always the last
				// one popped when parts are revised or connected.
				stackOfMuOneRevisionsRemoved.push(iSelectedBO);

				List<String> idsOfPreviousPartsConencted = null;

				//iterate through all the parts connected to the M1 revisions.

				//Find all the previous major revisions
				String previousMajorRevisionId =VPLMIntegRevisionUtil.getPreviousMajorRevisionId(iContext, iSelectedBO) ;
				BusinessObject previousMajorRevBO =
						previousMajorRevisionId!=null && !previousMajorRevisionId.isEmpty()?new BusinessObject(previousMajorRevisionId):null;
				while (previousMajorRevBO != null && previousMajorRevBO.exists(iContext)) {
					// Get the objects linked to the previous major revision from the map
					List<BusinessObject> childrenLvl1BusList = BoIdToLinkedLrcObjs.get(previousMajorRevBO.getObjectId(iContext));
					// The ids already linked in the map take precedence. The related-object query
					// runs only when no non-empty list has been built.
					if (childrenLvl1BusList != null && !childrenLvl1BusList.isEmpty()) {
						idsOfPreviousPartsConencted = MatrixUtil.getBusinessObjectIds(iContext, childrenLvl1BusList);
					}
					if (idsOfPreviousPartsConencted == null || idsOfPreviousPartsConencted.isEmpty()) {
						idsOfPreviousPartsConencted = VPLMxIntegrationUtilities.getRelatedBusIds(iContext,
								previousMajorRevBO.getObjectId(iContext), vplmRelType, "to", null);
					}
					// The search stops at the first earlier major revision that has connected
					// parts.
					if (idsOfPreviousPartsConencted != null && !idsOfPreviousPartsConencted.isEmpty()) {
						break;
					}
					/*
					 * Let's retrieve from other minor of the previous major revision, the connected reference objects
					 */
					Map<String,Map.Entry<Relationship,String>> idToRelFromOtherMinorToReference = VPLMxIntegrationUtilities.getRelatedOidsFromAnyOtherMinor(iContext, previousMajorRevBO.getObjectId(iContext), vplmRelType);
					// At this point the list is null or empty. After addAll it holds only keys of
					// the map, so the lookup in the loop below always finds an entry.
					if (idsOfPreviousPartsConencted != null && !idToRelFromOtherMinorToReference.isEmpty()) {
						idsOfPreviousPartsConencted.addAll(idToRelFromOtherMinorToReference.keySet());

						for (String prodRefID : idsOfPreviousPartsConencted) {
							Relationship relFromOtherMinorToReference = idToRelFromOtherMinorToReference.get(prodRefID).getKey();

							BusinessObject refBo = new BusinessObject(prodRefID);
							refBo.open(iContext);
							MatrixUtil.copyAttributes(iContext, paramObject, previousMajorRevBO, null, refBo, false);

							String bsfMinor =  VPLMxIntegrationUtilities.getBSFMinor(iContext, previousMajorRevBO);
							VPLMxIntegrationUtilities.movePartSpecToBSFMinor( iContext, relFromOtherMinorToReference, new BusinessObject(bsfMinor) );

							refBo.update(iContext);
							refBo.close(iContext);


						}
					}
					if (idsOfPreviousPartsConencted != null && !idsOfPreviousPartsConencted.isEmpty()) {
						break;
					} else {
						// A revision without parts is kept on the stack so a part revision can be
						// created for it later.
						stackOfMuOneRevisionsRemoved.push(previousMajorRevBO);
						String previousRevIdOfPreviousRev = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(iContext, previousMajorRevBO) ;
						previousMajorRevBO = null;
						if (previousRevIdOfPreviousRev != null && !previousRevIdOfPreviousRev.isEmpty()) {
							previousMajorRevBO  = new BusinessObject(previousRevIdOfPreviousRev);
						}
					}
				}

				/*
				 * DOC
				 * On the final step, after removing all the next rev having the issue "PRODUCTION PART", we have to create
				 * one by one, a new major revision and to attach it to the previous revision.
				 */
				List<String> idsOfNewConncetdParts = null;
				// 6) The idsOfNewConncetdParts variable holds the IDs of 3DPart objects on which we will have to connect the LRC items

				/*
				 * DOC
				 * We have to consider to filter and ban dispatch the M1 revision with a issue 'production part'.Nevertheless we have to consider a
				 * specific treatment: if all the related product revisions are production parts, we have to reate a new revision of undisaptch the issue
				 * of each of them separetly. Therefore we will consider all the part revisions linked to the M1 revision.
				 */
				//Check if at last one revision is a not a production part
				if (idsOfPreviousPartsConencted != null && ! idsOfPreviousPartsConencted.isEmpty()) {
					BusinessObject rPart=new BusinessObject(idsOfPreviousPartsConencted.get(0));
					
					rPart.open(iContext);
					// The filtering decision is taken from the first connected part only and then
					// applied to every id.
					useProductReffiltering=MatrixUtil.hasAProductionPartRevision(iContext, rPart);
					rPart.close(iContext);
					idsOfNewConncetdParts= new ArrayList<String>(idsOfPreviousPartsConencted.size());
					for (int i=0; i<idsOfPreviousPartsConencted.size();i++) {
						
						// When filtering is on, only ids reported as production parts are kept.
						// When it is off, every id is kept.
						if((useProductReffiltering && MatrixUtil.isProductionPart(iContext, idsOfPreviousPartsConencted.get(i))) || !useProductReffiltering) {
							idsOfNewConncetdParts.add(idsOfPreviousPartsConencted.get(i));	
						}
					}
					
				} else {
					// A size above one means at least one earlier major revision had no parts.
					// With the selected revision alone, the list stays null and nothing is created
					// or connected.
					if (stackOfMuOneRevisionsRemoved.size()>1) {
						// The popped revision is consumed by creating its mapped parts, so the
						// loop below starts from the next newer revision.
						BusinessObject filteredPreviousMajorBO=stackOfMuOneRevisionsRemoved.pop();

						idsOfNewConncetdParts=MatrixUtil.createMappedMatrixObjectFromVPLM(iContext,paramObject,filteredPreviousMajorBO,null,DomainConstants.RELATIONSHIP_PART_SPECIFICATION,resultHash,"");
						int  iSize= idsOfNewConncetdParts.size();

						for (int i=0;i<iSize;i++) {
							if (null != reporter) {
								reporter.incrNumProcessed();
								reporter.incrNumCreated();
							}
						}
					} 
				}
				// 4) Iterate through the stack from the bottom to the top and for each element, create a new revision and connect it to the previous
				// revision using DomainConstants.RELATIONSHIP_PART_SPECIFICATION relationship to the corresponding new
				// 5) the variable idsOfNewConncetdParts corresponds to the first unconnected revision that will be used to connect the new revisions
				// starting from stack bottom.

				if (null != idsOfNewConncetdParts) {
					while (!stackOfMuOneRevisionsRemoved.isEmpty()) {
						// Cleared for every stack element, so the returned list holds only the
						// revisions made for the last element popped, which is the selected
						// revision.
						listCreatedBO.clear();
						BusinessObject newRevision = null;
						// Stack pop order is the oldest unconnected revision first and the
						// selected revision last, so each new part revision chains onto the one
						// created just before it.
						BusinessObject previousRevision = stackOfMuOneRevisionsRemoved.pop(); //next revision to connect to the latest revision

						for (int i=0; i<idsOfNewConncetdParts.size(); i++) { // The list of 3dpart to connect on the next revision
							currentBO = new BusinessObject(idsOfNewConncetdParts.get(i));
							currentBO.open(iContext);
							// we manage the case where the next revision object has already been established
							try {
							String nextRevId=null;
							// In post-attachment mode the next revision is resolved through
							// getNextRevId, using the VPLM revision being processed. Otherwise the
							// next major revision of the part is used.
							if (VPLMIntegParamObject.isPostAttachmentActive(iContext)) {
								nextRevId=this.getNextRevId(iContext, paramObject, currentBO, previousRevision, resultHash);
							} else {
							nextRevId = VPLMIntegRevisionUtil.getNextMajorRevisionId(iContext, currentBO) ;
							}
							nextBO=null;
						    if (nextRevId != null && !nextRevId.isEmpty()) {									
							 nextBO  = new BusinessObject(nextRevId);
							 if(nextBO.exists(iContext)) {
							  // nextRevExist is only ever set here and is reset after each part.
							  // If the lookup throws, the error is passed on.
							  nextRevExist=true;
							 }
						   }
							} catch(MatrixException ex) {						
								throw ex;
							} catch(Exception ex) {
								throw new MatrixException(ex.getMessage());
							}
							// If not exists, next BO would be created, else we would connect the previous revision
							if (!nextRevExist) {
								newRevision = MatrixUtil.createNewRevision(iContext, currentBO);
								newRevision.open(iContext);
							}else {								
								if(nextBO!=null) {
								nextBO.open(iContext);
								// Connection to the previous item
								VPLMxIntegrationUtilities.addRelationship(iContext, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, 
										nextBO.getObjectId(), previousRevision.getObjectId()); 
								newRevision=nextBO;
								}
								
							}
							if (newRevision != null) {
								// We create the new Part connected to the previous
								// By making the assumption that only one previous is available in PLM. But when not, we need
								// to filter by order.
								boolean hasProdRef=false;
								
								// on the previous revision : pile up the info of the existing relations to remove

								List<String> listOfIddsOfNewConncetdParts=VPLMxIntegrationUtilities.getRelatedBusIds(iContext,newRevision.getObjectId(),DomainConstants.RELATIONSHIP_PART_SPECIFICATION,"from",IRPCNaming.TYPE_PLMCOREREFERENCE);
								for (String currentConnectedIds : listOfIddsOfNewConncetdParts) {
									if (currentConnectedIds.equals(previousRevision.getObjectId())) {
										hasProdRef=true;
									} else {
										// Other Part Specification links from the new revision are
										// not removed here. They are queued as "fromId|toId"
										// strings under FROM_TO_IDS_TO_DISCONNECT in resultHash.
										List<String> listIdstoDisconnect=(List<String>) resultHash.get("FROM_TO_IDS_TO_DISCONNECT");
										if (null == listIdstoDisconnect) {
											listIdstoDisconnect = new ArrayList<String>();
										}
										listIdstoDisconnect.add(newRevision.getObjectId()+"|"+currentConnectedIds);
										resultHash.put("FROM_TO_IDS_TO_DISCONNECT",listIdstoDisconnect);
									}
								}
								// hasProdRef prevents a second Part Specification link when the
								// new revision already points to the previous revision.
								if (!hasProdRef) {
									VPLMxIntegrationUtilities.addRelationship(iContext, DomainConstants.RELATIONSHIP_PART_SPECIFICATION, 
											newRevision.getObjectId(), previousRevision.getObjectId()); 
								}

								// 4) We connect the new part to the matrix and the VPLM navigation relations
								String vplm3dsAppliedFunctionAssignment=paramObject.getNavigationRelation(iContext, newRevision.getTypeName());
								String idsOfParents3dsRel =VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(iContext,newRevision.getObjectId(iContext),vplm3dsAppliedFunctionAssignment,"from",null,null,null)  ;

								String matrixAppliedFunctionAssignmentRel=paramObject.getNavigationRelation(iContext, iSelectedBO.getTypeName());

								String idsOfParentsDiscpline =VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(iContext,iSelectedBO.getObjectId(iContext),matrixAppliedFunctionAssignmentRel,"from",null,null,null)  ;

								// Navigation relations are connected only when both the part side
								// and the selected revision side return ids.
								if (null != idsOfParents3dsRel  && null != idsOfParentsDiscpline &&  !idsOfParents3dsRel.isEmpty() && !idsOfParentsDiscpline.isEmpty()) {
									MatrixUtil.connectMatrixAndVPMNavigationRels(iContext, paramObject,idsOfParents3dsRel,idsOfParentsDiscpline, newRevision, resultHash);
								}

								String reltoType = "EBOM";

								List<String> ebomRelatedChilds = VPLMxIntegrationUtilities.getRelatedBusIds(iContext, newRevision.getObjectId(iContext), reltoType, "from", "");
								RelationshipType relEBOMTypeBO = new RelationshipType(reltoType);
								for (String ebomChildBoId : ebomRelatedChilds) {
									BusinessObject currentEBOMChildBo = new BusinessObject(ebomChildBoId);
									BusinessObject VPLMChildBo = MatrixUtil.getMappedVPLMObjectBO(iContext, currentEBOMChildBo);
									if (VPLMChildBo != null && VPLMChildBo.exists(iContext)) {
										VPLMChildBo.open(iContext);

										String m1BomObjectId = iSelectedBO.getObjectId(iContext);

										List<String> reltoChilds = VPLMxIntegrationUtilities.getRelatedBusIds(iContext, m1BomObjectId, IRPCNaming.REL_PLMINSTANCE, "from", "");
										// EBOM children whose mapped VPLM object is not a PLM
										// instance child of the selected revision are disconnected
										// from the new part.
										if (!reltoChilds.contains(VPLMChildBo.getObjectId()) ) {
											// Disconnect EBOM from 3DPart

											newRevision.disconnect(iContext, relEBOMTypeBO, true, currentEBOMChildBo);
											
											if (null != reporter) {
												reporter.incrNumUpdated();
											}
											SyncReporter.addMessageToReport(SyncReporter.getMessage(iContext,
													 "emxVPLMSynchroStringResource",
													 "emxVPLMSynchro.Success.M1BOMUpdate", SyncReporter.getBOTNRString(currentEBOMChildBo)
													 ), this.resultHash);
										}		

										currentEBOMChildBo.close(iContext);
										VPLMChildBo.close(iContext);
									}

								}
								if (null != reporter) {
									reporter.incrNumCreated();
								}
								// 4) Message to the UI
								if (!nextRevExist) {
									SyncReporter.addMessageToReport(SyncReporter.getMessage(iContext,
											 "emxVPLMSynchroStringResource",
											 "emxVPLMSynchro.Success.M1RevisionCreated", currentBO.getName() + ' ' + currentBO.getRevision(), 
											 newRevision.getName() + ' ' + newRevision.getRevision()
											 ), this.resultHash);
								}  else {
									SyncReporter.addMessageToReport(SyncReporter.getMessage(iContext,
											 "emxVPLMSynchroStringResource",
											 "emxVPLMSynchro.Success.ExistingBOConnected",  newRevision.getName() + ' ' + newRevision.getRevision(), previousRevision.getName() + ' ' + previousRevision.getRevision()
											 ), this.resultHash);	
								}
								// Copy the attributes of the previous revision to the new revision
								previousRevision.open(iContext);
							    // Attributes flow from the VPLM revision to the part revision, so
							    // the part reflects the revision it now specifies.
							    MatrixUtil.copyAttributes(iContext, paramObject, previousRevision, null, newRevision, false);		
								
								currentBO.update(iContext);
								currentBO.close(iContext);
								
								newRevision.update(iContext);
								newRevision.close(iContext);
								
								previousRevision.update(iContext);
								previousRevision.close(iContext);
               	            
								currentBO=newRevision;
								listCreatedBO.add(new AbstractMap.SimpleEntry(newRevision, null));
								// Replacing the entry with the new revision makes the next stack
								// element revise from this revision rather than from the original
								// part.
								idsOfNewConncetdParts.set(i,currentBO.getObjectId(iContext));
							
							}
							nextRevExist=false;
						}
					}
				}
		
			} catch (MatrixException e) {
				// The message gets a single argument naming the part being processed. It is left
				// null when no part has been opened yet.
				String []args = new String[1];
				if (null != currentBO) {
					currentBO.open(iContext);
					args[0] =  currentBO.getName() + ' ' + currentBO.getRevision(); 
					currentBO.close(iContext);
				}
				throw new MatrixException(SyncReporter.getMessage(iContext, 
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Error.ReviseObject",args));
			} 

		VPLMIntegTraceUtil.trace(iContext,"VPLMIntegVPMReferenceSynchronizer.publishRevisions");
		return listCreatedBO;
	}



	@Override
	@SuppressWarnings("unchecked")
	public List<Map.Entry<BusinessObject, PLMxEntityDef>> synchRevisions(Context iContext, BusinessObject iSelectedObject,
			BusinessObject iModifiedObject, String vplmRelType, List<String> ignoredProperties,
			BusinessObject plmInstanceObj, boolean withContent) throws MatrixException {
		VPLMIntegTraceUtil.trace(iContext,"VPLMIntegVPMReferenceSynchronizer.synchRevisions");

		/***************************************************************
		 * M1/VPLM 3D PART REVISION SYNCHRO
		 ***************************************************************/

		String idMinor = iSelectedObject.getObjectId(iContext);
		String initialMajorRev=null;
		//Find the initial revision of the M1 revision

		Boolean isRevisioned = false;

		// Get all the previous major Id from its own revision sequence not the connection paths
		Stack<String> allPreviousMajorRevisionIds = VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(iContext, iSelectedObject);
		while (!allPreviousMajorRevisionIds.isEmpty()) {
			String previousRevId = allPreviousMajorRevisionIds.pop();
			List<String> idsOfPartRep3DPartToRevise = VPLMxIntegrationUtilities.getRelatedBusIds(iContext, previousRevId,
					DomainConstants.RELATIONSHIP_PART_SPECIFICATION, "to", null);
			if (!idsOfPartRep3DPartToRevise.isEmpty()) {
				if (!isRevisioned || iModifiedObject==null) {
					initialMajorRev=idsOfPartRep3DPartToRevise.get(0);
				}
				if (!isRevisioned ) {
					// Only the first linked part is compared. A null modified object accepts any
					// previous revision that has a part.
					if (iModifiedObject==null || initialMajorRev.equals(iModifiedObject.getObjectId())) {
						isRevisioned = true;
					}
				}
			}
		}
		// At most one revision is created, so the list never holds more than one entry.
		List<Map.Entry<BusinessObject, PLMxEntityDef>> listCreatedBO = new ArrayList<Map.Entry<BusinessObject,PLMxEntityDef>>(1);
		
		// Revise only when no modified object is given or it is the part connected to a previous major revision
		if (isRevisioned) {
			// The part revised is the matched one, or with no modified object the one recorded
			// last in the loop above.
			BusinessObject initialMajorRevBOToDeactivate = new BusinessObject(initialMajorRev);
			initialMajorRevBOToDeactivate.open(iContext);

			BusinessObject newRevision = MatrixUtil.createNewRevision(iContext, initialMajorRevBOToDeactivate);
			listCreatedBO.add(new AbstractMap.SimpleEntry(newRevision, null));
			newRevision.update(iContext);
			SyncReporter.addMessageToReport(SyncReporter.getMessage(iContext,
					 "emxVPLMSynchroStringResource",
					 "emxVPLMSynchro.Success.M1RevisionCreated",  initialMajorRevBOToDeactivate.getName() + ' ' + 
					 initialMajorRevBOToDeactivate.getRevision(), 
					 newRevision.getName() + ' ' + newRevision.getRevision()
					 ), this.resultHash);
			newRevision.open(iContext);
			// if a modified object is given, its relation to the selected object is removed
			if (null != iModifiedObject) {
				// The modified object is unlinked before the new revision is linked, so the
				// selected object points to the new revision instead.
				VPLMxIntegrationUtilities.removeRelationship(iContext, vplmRelType, iSelectedObject, iModifiedObject.getObjectId());
			}
			VPLMxIntegrationUtilities.addRelationship(iContext, vplmRelType, idMinor, newRevision.getObjectId());

			newRevision.update(iContext);
			iSelectedObject.update(iContext);
			// 3) We copy the attributes of the selected object to the new major revision
			List<String> updatedFields = MatrixUtil.copyAttributes(iContext, paramObject, iSelectedObject, null, newRevision, false);
			newRevision.update(iContext);
			iSelectedObject.update(iContext);
			if (!updatedFields.isEmpty()) {
				if (null != reporter) {
					reporter.incrNumUpdated();
				}
				StringBuffer attrPrintedNames = new StringBuffer();
				for (String attrPrintedName : updatedFields) {
					if (attrPrintedNames.length() > 0) {
						attrPrintedNames.append(", ");
					}
					// "$$" markers are stripped from attribute names before they are shown in the
					// report.
					attrPrintedNames.append(attrPrintedName.replaceAll("[$][$]", ""));
				}
				attrPrintedNames.append(' ');
				SyncReporter.addMessageToReport(SyncReporter.getMessage(iContext,
						 "emxVPLMSynchroStringResource",
						 "emxVPLMSynchro.Success.M1AttrUpdate", SyncReporter.getBOTNRString(newRevision), 
						 attrPrintedNames.toString()
						 ), this.resultHash);				
			}

			newRevision.update(iContext);
			newRevision.close(iContext);
			initialMajorRevBOToDeactivate.update(iContext);
			initialMajorRevBOToDeactivate.close(iContext);
			// Each successful synchronization counts one created and one processed object.
			if (null != reporter) {
				reporter.incrNumCreated();
				reporter.incrNumProcessed();
			}
		}
		VPLMIntegTraceUtil.trace(iContext,"VPLMIntegVPMReferenceSynchronizer.synchRevisions");

		return listCreatedBO;
	}




}
