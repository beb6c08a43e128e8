package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.FileList;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Util class to sync Matrix Business Object to Rep Instance (on a Part)
 *
 */
public final class VPLMxIntegCGRRepSyncUtil {

	private VPLMxIntegCGRRepSyncUtil() {
	}

	/**
	 * Util method to find the Rep Reference corresponding to the Rep Instance being created/updated
	 * Following are the steps :
	 * A. Get the Parts related to the Part Specification
	 * B. For each related Part other than the given object,
	 *    1. Get the mapped VPLM object and load its reference
	 *    2. Get the Rep Instances for the reference
	 *    3. For each Rep Instance, fetch its Rep Reference and the M1 object of it
	 *    4. Compare the Part Specification name with the name of this M1 object
	 * C. Return the matching Rep Reference, null if could not be found 
	 */
	public static PLMxRepresentationEntity getCorrespondingRepRef(Context context, PLMCoreModelerSession plmCoreModelerSession,
			BusinessObject busObject, BusinessObject partSpecificationBus) throws MatrixException {
		PLMxRepresentationEntity correspondingRepRef = null;
		// Step 1 : Find the related part masters
		partSpecificationBus.open(context);
		String partSpecificationBusName = partSpecificationBus.getName().trim();
		busObject.open(context);
		String busId = busObject.getObjectId().trim();
		final List<String> relatedBusIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, partSpecificationBus.getObjectId(), "Part Specification", "to", "Part");
		if(relatedBusIds.size()>1) {//if there is only 1 "related part master" that means it is connected to only the current document.
			// Step 2 : Go through each related part master 
			for(int relatedCount=0; relatedCount<relatedBusIds.size() && correspondingRepRef==null; relatedCount++) {
				String relatedBusId = relatedBusIds.get(relatedCount);
				BusinessObject relatedObject = new BusinessObject(relatedBusId);
				relatedObject.open(context);
				// This holds the object id, not the name. Comparing ids excludes the given object
				// itself from the search.
				String relatedBusName = relatedObject.getObjectId().trim();
				if(!relatedBusName.equals(busId)) {
					BusinessObject mappedVPLMObjectBO = MatrixUtil.getMappedVPLMObjectBO(context, relatedObject);
					if(mappedVPLMObjectBO!=null) {
						mappedVPLMObjectBO.open(context);
						PLMxReferenceEntity plmReference = VPMUtil.loadVPLMReference(context, plmCoreModelerSession, mappedVPLMObjectBO);
						if(plmReference!=null) {
							PLMxRepInstanceEntity[] repInstances = VPMUtil.loadInstancesForReference(context, plmCoreModelerSession, plmReference, true).getRepInstances();
							if (repInstances != null && repInstances.length>0){
								for(int repCount=0; repCount<repInstances.length && correspondingRepRef==null; repCount++) {
									PLMxRepInstanceEntity repInstance = repInstances[repCount];
									String plmIdentifier = repInstance.getRepPLMIdentifier();
									if (plmIdentifier != null){
										IPLMxCoreAccess coreAccess;
					                    try {
					                        coreAccess = plmCoreModelerSession.getVPLMAccess();
					                    } catch (Exception e) {
					                        throw new MatrixException(e);
					                    }
					                    PLMxJResultSet resultSet = coreAccess.getProperties(plmIdentifier);
					                    // The search stops at the first Rep Reference whose
					                    // trimmed name equals the Part Specification name. The
					                    // enclosing loops also test correspondingRepRef, so they
					                    // end at that point too.
					                    while (correspondingRepRef == null && resultSet.next()) {
					                    	PLMxRepresentationEntity repRef;
					                    	try {
					                    		repRef = (PLMxRepresentationEntity) resultSet.extractEntityFromRow();
					                    	} catch (PLMxModelerException e) {
					                    		throw new MatrixException(e);
					                    	}
					                    	String repRefM1Id = VPMUtil.getM1IDfromEntity(context, repRef);
					                    	BusinessObject repRefBus = new BusinessObject(repRefM1Id);
					                    	repRefBus.open(context);
					                    	String repRefBusName = repRefBus.getName().trim();
					                    	// The Rep Reference object is closed as soon as its
					                    	// name has been read.
					                    	repRefBus.close(context);
					                    	if(repRefBusName.equals(partSpecificationBusName)) {
					                    		correspondingRepRef = repRef;
					                    	}
					                    }
									}
								}
							}
						}
						mappedVPLMObjectBO.close(context);
					}
					relatedObject.close(context);
				}
			}
		}
		busObject.close(context);
		partSpecificationBus.close(context);
		return correspondingRepRef;
	}

	/**
	 * Create or update the RepReference on VPLM.
	 * If there is no Rep BO with the same name as the Matrix Doc, a new Rep Reference is created,
	 * followed by a new revision for each further revision of the Doc.
	 * Else 
	 * 1. If the Rep BO has at least as many revisions as the present revision count of the Doc, then update the matching revision with the files from Matrix
	 * 2. Else create the missing revisions of the Rep Reference and update them with the Matrix files
	 */
	public static PLMxRepresentationEntity syncRepRevisions(Context ctx, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, BusinessObject part, List<String> files, Map attrMap, SyncReporter report) throws MatrixException, IOException {
		PLMxRepresentationEntity rep = null;
		part.open(ctx);
		String partName = part.getName().trim();
		
		String presentRev = part.getRevision();		
		BusinessObjectList revisionList = part.getRevisions(ctx);
		// This is the 1-based position of the present revision in the revision list. For revisions
		// A, B, C with B present, it gives 2. If the present revision is not found, it gives the
		// list size, and for an empty list it gives 0. With 0 and no Rep BO, nothing is created
		// and null is returned.
		int numPresentRev=getPresentRevCount(presentRev, revisionList); 
		
		String vplmDomainToCreate = paramObject.getMappedType(ctx, part.getTypeName(), true, part.getObjectId());
		VPLMIntegTraceUtil.trace(ctx,"VPLM domain to create:"+vplmDomainToCreate);
		String typeName=VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler(vplmDomainToCreate, 2);
	    // "*" matches every revision. The result is the raw query output, with one line per object
	    // found.
	    final String repBOId = isBOExisting(ctx,typeName,partName,"*");
	    // Null means the query command failed. Empty means no object matched.
	    if(repBOId==null || repBOId.isEmpty()) {
	    	// There is no Rep BO with name same as this doc BO.
	    	// Either the number of revisions of doc == 1 or > 1 (But they have different names, maybe someone created rep on Matrix with same type but different name)
	    	if(numPresentRev==1) {
	    		rep=VPMUtil.createVPLMRepresentation(ctx,session, paramObject, part, files, attrMap);
	    		report.incrNumCreated();
	    	} else if(numPresentRev>1){
	    		// The first revision is created and committed in its own session. Each later
	    		// document revision up to the present one then becomes a new Rep revision filled
	    		// with that revision's CGR files. For example, with numPresentRev 3 this creates
	    		// revision 0, then revisions 1 and 2.
	    		BusinessObject repBusFirstRev = (BusinessObject) revisionList.elementAt(0);
	    		rep = createVPLMRepresentation(ctx, paramObject, repBusFirstRev, getFiles(ctx, repBusFirstRev), attrMap);
	    		report.incrNumCreated();
	    		for(int i=1; i<numPresentRev; i++) {
	    			// rep is reassigned on every pass, so each new revision is derived from the
	    			// one created just before it.
	    			String repRefM1Id=VPMUtil.getM1IDfromReference(ctx, rep);
	    			VPMUtil.loadVPLMRepReference(ctx, session, repRefM1Id);
	    			PLMxRepresentationEntity nextRepRev = VPMUtil.createNewVPLMRepRevision(ctx, session, repRefM1Id, attrMap).getValue();
	    			BusinessObject revBus = (BusinessObject) revisionList.elementAt(i);
	    			files=getFiles(ctx, revBus);
	    			rep = VPMUtil.updateVPLMRepresentation(ctx, session, paramObject, revBus, nextRepRev.getPLMIdentifier(), files);
	    		}
	    	}
	    } else {
	    	// There is already a Rep BO with same name, so we have to check the Rep BO revisions.
	    	// Either the number of revisions of doc match with rep, or they are not equal.
	    	List<String> repBORevList = getRepBORevisions(repBOId);
	    	if(repBORevList.size()>=numPresentRev) {
	    		// The Rep already has at least as many revisions as the document, so the one at the same
	    		// position as the present document revision (index numPresentRev-1) is updated
	    		// with the given files.
	    		String lastRevOfRep = repBORevList.get(numPresentRev-1);
	    		// The revision is the trimmed text after the part name in the query line. A line
	    		// ending in "<partName> B" yields "B".
	    		String revisionString = lastRevOfRep.substring(lastRevOfRep.indexOf(partName)+partName.length(), lastRevOfRep.length()).trim();
	    		BusinessObject repMatrix = new BusinessObject(typeName, partName, revisionString, ctx.getVault().getName());
	    		repMatrix.open(ctx);
	    		PLMxRepresentationEntity existingRep = VPMUtil.loadVPLMRepReference(ctx, session, repMatrix.getObjectId());
	    		repMatrix.close(ctx);
				rep=VPMUtil.updateVPLMRepresentation(ctx, session, paramObject, part, existingRep.getPLMIdentifier(), files);
				report.incrNumUpdated();
	    	} else if(!repBORevList.isEmpty()) {
	    		// Missing revisions are added after the last existing Rep revision, one for each
	    		// document revision at index size through numPresentRev-1. With 2 Rep revisions
	    		// and numPresentRev 4, document revisions 2 and 3 are synced. This branch is only
	    		// reached when the Rep has fewer revisions than the document.
	    		String lastRevOfRep = repBORevList.get(repBORevList.size()-1);
	    		String revisionString = lastRevOfRep.substring(lastRevOfRep.indexOf(partName)+partName.length(), lastRevOfRep.length()).trim();
	    		BusinessObject repMatrix = new BusinessObject(typeName, partName, revisionString, ctx.getVault().getName());
	    		repMatrix.open(ctx);
	    		rep = VPMUtil.loadVPLMRepReference(ctx, session, repMatrix.getObjectId());
	    		repMatrix.close(ctx);
	    		for(int i=repBORevList.size(); i<numPresentRev; i++) {
	    			PLMxRepresentationEntity repRev = VPMUtil.createNewVPLMRepRevision(ctx, session, VPMUtil.getM1IDfromReference(ctx, rep), attrMap).getValue();
	    			BusinessObject partBOWithThisRev = (BusinessObject) revisionList.elementAt(i);
	    			List<String> partFiles = getFiles(ctx, partBOWithThisRev);
	    			rep = VPMUtil.updateVPLMRepresentation(ctx, session, paramObject, partBOWithThisRev, repRev.getPLMIdentifier(),partFiles);
	    		}
	    	}
	    }
		part.close(ctx);
		return rep;
	}
	
	/**
	 * This opens its own session and commits it. Any failure reaches the caller as a
	 * MatrixException.
	 */
	public static PLMxRepresentationEntity createVPLMRepresentation(Context ctx, VPLMIntegParamObject paramObject, BusinessObject doc, List<String> files, Map attrMap) throws MatrixException {
		PLMCoreModelerSession session = null;
		PLMxRepresentationEntity createdRep = null;
		try {
			session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ctx);
			session.openSession();
			createdRep =VPMUtil.createVPLMRepresentation(ctx, session, paramObject, doc, files, attrMap);
			session.commitSession(true);
		} catch (Exception e) {
			throw new MatrixException(e);
		}
		return createdRep;
	}
	
	/**
	 * Only files in the "CGR" format are projected to temp files. With none, the list is empty.
	 * The object is opened and closed within this method.
	 */
	private static List<String> getFiles(Context context, BusinessObject part) throws MatrixException {
		List<String> tempFiles = new ArrayList<>(); 
		part.open(context);
		final FileList fl = part.getFiles(context, "CGR");
		if (null != fl && fl.size() > 0) {
			tempFiles = MatrixUtil.projectFormatToTempFiles(context, part, "CGR", fl);
		}
		part.close(context);
		return tempFiles; 
	}
	
	/**
	 * The argument is the multi-line query output, not a name. StringTokenizer skips empty lines.
	 */
	private static List<String> getRepBORevisions(String repBOName) {
		List<String> repBOList = new ArrayList<>();
		final StringTokenizer objStrTok = new StringTokenizer(repBOName, "\n");
		while (objStrTok.hasMoreElements()) {
			repBOList.add(objStrTok.nextToken());
		}
		return repBOList;
	}

	/**
	 * This counts revisions up to and including presentRev. Each list revision is trimmed before
	 * comparing, but presentRev is not.
	 */
	private static int getPresentRevCount(String presentRev,BusinessObjectList revList) {
		int numPresentRev =0;
		if(revList!=null && revList.size()>0){ 
			for(int i=0;i<revList.size();i++){
			    numPresentRev++;
				String curRev = ((BusinessObject)revList.elementAt(i)).getRevision().trim();
				if(curRev.equals(presentRev)){
					break;
				}
			}
		}
		return numPresentRev;
	}
	
	public static String isBOExisting (Context ctx, String type, String name, String rev) throws MatrixException {
		String result=null;
		final MQLCommand mql = new MQLCommand();
    	// Type, name and revision are passed as $1 to $3 arguments instead of being written into
    	// the command text.
    	if (mql.executeCommand(ctx, "temp query bus $1 $2 $3", new String[] {type,name,rev})) {
    		result=mql.getResult();
    	}
		return result;
	}
}
