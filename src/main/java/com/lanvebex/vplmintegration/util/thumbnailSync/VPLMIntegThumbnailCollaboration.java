/*
 * Keeps a part state's "VPLM Image" thumbnail in step with the format "6" image file stored on one
 * of its representations. Both processThumbnail entry points pick a representation and hand its
 * files to setThumbnailAndAssociatedAttributeValue. They take a PLM derived object representation
 * linked by the derived-of attribute when one exists, and otherwise the first VPM representation
 * reached through a PLM instance that has format "6" files. That method compares getMD5Checksum
 * results for the Image Holder's current file and the new file. Only when the old checksum is
 * missing or differs does it copy the file to a temp path, attach it through the emxImageManager
 * JPO, delete the old holder file and rewrite the attributes. The bulk entry point first fetches
 * attributes, Image Holder links and derived representations for every object, in chunks of
 * MAX_SIZELIST, so its per-object loop reads from maps.
 */
package com.lanvebex.vplmintegration.util.thumbnailSync;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.services.MdNavigationBaseServices;
import com.lanvebex.platform.model.templates.services.NavigationTemplates;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.common.CommonDocument;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileItr;
import matrix.db.FileList;
import matrix.db.JPO;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.Pattern;
import matrix.util.StringList;

public class VPLMIntegThumbnailCollaboration {
	
	/**
	 * Chunk size for the matchlist where clause in getDerivedObjRepresentationBulk. For example,
	 * 1200 ids give three queries over the index ranges 0-500, 500-1000 and 1000-1200.
	 */
	private final int MAX_SIZELIST = 500;
	
	/**
	 * Single-object path: activeStateBo carries the "VPLM Image" attribute and the Image Holder,
	 * while bo supplies the representation whose format "6" files are used. reportMap is passed
	 * through to the reporter when an image is attached.
	 */
	public void processThumbnail(Context ctx, VPLMBusObject bo, VPLMBusObject activeStateBo, Map reportMap, VPLMIntegrationReporter _reporter) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(ctx, ">>VPLMIntegThumbnailCollaboration.processThumbnail");
		String vplmImage = ""; 
		try 
		{
			// A null activeStateBo gives "" here, so no image holder is looked up.
			vplmImage = activeStateBo!=null?activeStateBo.getAttributeValue("VPLM Image"):"";
		} catch(Exception e)
		{
			// A failure while reading the attribute ends processing quietly, without throwing.
			return;
		}
		
		String vplmImageWithoutExtension = null;
		if(null != vplmImage && !vplmImage.isEmpty()) {
			// Cuts at the first dot, so "img.v2.png" becomes "img". A name with no dot leaves the
			// stem null, which skips the image holder lookup and later keeps removeFileFromBO from
			// matching any file.
			int lastIndex = vplmImage.indexOf('.');
			if(lastIndex != -1) {
				vplmImageWithoutExtension = vplmImage.substring(0, lastIndex);
			}
		}
		
		VPLMBusObject imageHolder = null;
		if(vplmImageWithoutExtension != null) {
			imageHolder = this.getAssociatedImageObj(ctx, activeStateBo);
		}
		
		
		// A derived representation takes priority; the first representation with format "6" files
		// is used only when there is none.
		VPLMBusObject derivedObjRep = this.getDerivedObjRepresentation(ctx, bo);
		FileList list = null;
		VPLMBusObject rep = null;
		if(derivedObjRep != null) {
			rep = derivedObjRep;
		}else {
			rep = getRepresentationForFiles(ctx, bo, "6");	
		}
		
		try {
			if(rep != null) {
				list = rep.getHandlerForADK().getFiles(ctx, "6");
			}
			
			// Nothing changes when no representation was found or when it has no format "6" files.
			if(list != null && !list.isEmpty()) {
				setThumbnailAndAssociatedAttributeValue(ctx, list, activeStateBo, imageHolder, rep, vplmImageWithoutExtension, reportMap, _reporter);
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(ctx, "<<VPLMIntegThumbnailCollaboration.processThumbnail");
	}

	
	/**
	 * Bulk path: each map key is an object whose first target node is taken as its reference
	 * document maturity object. All reads are batched up front, and the second loop then updates
	 * one entry at a time and passes no report map.
	 */
	public void processThumbnail(Context ctx, Map<INavBusCollabObject, INavBusCollabObject> icObjToUcObj, VPLMIntegrationReporter _reporter) throws VPLMIntegException, CommonWebException, MatrixException {		
		List<String> activeStateBoIDS = new ArrayList<>();	
		List<String> refdocumentStateBoIDS = new ArrayList<>();
		
		for (Map.Entry<INavBusCollabObject, INavBusCollabObject> sync : icObjToUcObj.entrySet()) {			
			 //Retrive ActiveState related attr
			 INavBusCollabObject icObj = sync.getKey();
			 // get(0) requires at least one target node per key. The two id lists get exactly one
			 // entry per map entry, so they stay aligned by index.
			 INavBusCollabObject icRefDocMaturityObj = icObj.getTargetNodes().get(0);
			 activeStateBoIDS.add (icObj.getOxid().getPhysicalid());
			 refdocumentStateBoIDS.add (icRefDocMaturityObj.getOxid().getPhysicalid());
		}
		
		//Fetch Attributes of reference doc states
		List<String> fetchAttributes = new ArrayList<>();
		fetchAttributes.add("VPLM Image");
		
		// The returned list is read by position, so entry n must belong to entry n of
		// refdocumentStateBoIDS.
		List<Map> attributesListForStates = MdNavigationBaseServices.getAttributesFromBusinessObjects(ctx, refdocumentStateBoIDS, fetchAttributes);

		//Fetch Image Holder objects
		List<String> relationshipSelects        = new ArrayList<>();
		relationshipSelects.add("from.physicalid");
		
		List<List> outgoingMechDocFormatRefRel = NavigationTemplates.getRelationshipsTo_fromBusinessObjects(ctx, refdocumentStateBoIDS, "Image Holder", relationshipSelects);
		
		Map<String, String> refDocAndVPLMImageMap = new HashMap<>();
		Map<String, String> refDocAndImageHolderMap = new HashMap<>();
		
		// i is advanced while the attribute is read, so i - 1 below points to the same position in
		// the relationship list.
		int i=0;
		for(String phyID : refdocumentStateBoIDS) {
			//fetch "VPLM Image" attr
			String vplmImage = (String)attributesListForStates.get(i++).get("VPLM Image");
			int lastIndex = -1;
			String vplmImageWithoutExtension = null;
			
			if(null != vplmImage && !vplmImage.isEmpty()) {
				lastIndex = vplmImage.indexOf('.');
				if(lastIndex != -1) {
					vplmImageWithoutExtension = vplmImage.substring(0, lastIndex);
				}
			}
			refDocAndVPLMImageMap.put(phyID, vplmImageWithoutExtension);
			
			//fetch "Image Holder" 
			
			List relObjectsList = outgoingMechDocFormatRefRel.get(i - 1);
				// When a state has several Image Holder relationships, the last one listed
				// overwrites the others in the map.
				for (Object relObject : relObjectsList) {
					refDocAndImageHolderMap.put(phyID,  (String)((Map) relObject).get("from.physicalid"));
				}
			
		}
		
		//Fetch derived obj represenation Objects
		Map <String, String> derivedObjectToDerivedRepPhysicalId = getDerivedObjRepresentationBulk(ctx, activeStateBoIDS);
		
		FileList files = null;

		
		for (Map.Entry<INavBusCollabObject, INavBusCollabObject> sync : icObjToUcObj.entrySet()) {			
			 //Retrive ActiveState related attr
			 INavBusCollabObject icObj = sync.getKey();			
			 INavBusCollabObject icRefDocMaturityObj = sync.getValue();

			 VPLMBusObject derivedObjRep = null;
			 
			 // The lookup uses the key object's physical id, which matches the keys built by
			 // getDerivedObjRepresentationBulk.
			 String derivedObjRepPhyID = derivedObjectToDerivedRepPhysicalId.getOrDefault(icObj.getOxid().getPhysicalid(), null);
			 if(null != derivedObjRepPhyID) {
				 derivedObjRep = new VPLMBusObject(ctx, derivedObjRepPhyID); 
			 }
			
			//setting current CTR
			if(MdNavBusCollabFactory.isStructCacheReady(ctx)) {
				INavBusCollabObject sourceCTRNode = icObj.getTreeRootSet().stream().findFirst().get();
				VPLMBusObject sourceCTR = new VPLMBusObject(ctx, sourceCTRNode);
				_reporter.setCurrentRootID(sourceCTR.getIdForADK());
			}
			 
			 //Retrive Reference Doc maturity raltd attr
			 //fetch Image Holder physical ID
			 String imageHolderPhyID = refDocAndImageHolderMap.getOrDefault(icRefDocMaturityObj.getOxid().getPhysicalid(), null);
			 VPLMBusObject imageHolder = null;

			 if(null != imageHolderPhyID && !imageHolderPhyID.isEmpty()) {
				 imageHolder = new VPLMBusObject(ctx, imageHolderPhyID);
			 }
			try {

				if(derivedObjRep != null) {				
					files = derivedObjRep.getHandlerForADK().getFiles(ctx, "6");
				}

				// Without a derived representation, this falls back to the first VPM
				// representation that has format "6" files, the same rule as the single-object
				// path.
				if(null == derivedObjRepPhyID) {
					derivedObjRep = getRepresentationForFiles(ctx, new VPLMBusObject(ctx, icObj), "6");
					files = derivedObjRep != null ? derivedObjRep.getHandlerForADK().getFiles(ctx, "6") : null;
				}

			if(files != null && !files.isEmpty()) {
				setThumbnailAndAssociatedAttributeValue(
						ctx, 
						files, 
						new VPLMBusObject(ctx, icRefDocMaturityObj.getOxid().getPhysicalid()),
						imageHolder, 
						derivedObjRep,
						refDocAndVPLMImageMap.getOrDefault(icRefDocMaturityObj.getOxid().getPhysicalid(), null), 
						null,
						_reporter);
				
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}
		
	}

	/**
	 * Returns the first object on the ingoing Image Holder relationship, or null when there is
	 * none. With several, the one returned depends on the map's key order.
	 */
	private VPLMBusObject getAssociatedImageObj(Context ctx, VPLMBusObject bo) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(ctx, "VPLMIntegThumbnailCollaboration.getAssociatedImageObj");

		try {
			Map outObjs = bo.getIngoingRelatedObjects("Image Holder", null, null, null);
			Set relationObjectSet = outObjs.keySet();
			
			if(relationObjectSet != null && !relationObjectSet.isEmpty()) {
				Iterator it = relationObjectSet.iterator();
				while(it.hasNext()) {
					return (VPLMBusObject)it.next();
				}
			}
			
		}catch(Exception ex) {
			throw new VPLMIntegException(ex);
		}
		return null;
	}

	
	/**
	 * Finds every Image Holder attached to bo and deletes each file whose name up to its first dot
	 * equals id. For example, id "img" deletes "img.png" but not "img2.png", and a null id matches
	 * nothing. Each holder's document is opened before its file loop and closed in finally even if
	 * a delete fails.
	 */
	private void removeFileFromBO(Context ctx, VPLMBusObject bo, String id) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(ctx, ">>VPLMIntegThumbnailCollaboration.removeFileFromImageHolder");
		try {
			//remove the files of the image holders whose name without extension is the given id
			
			Map outObjs = bo.getIngoingRelatedObjects("Image Holder", null, null, null);
			Set relationObjectSet = outObjs.keySet();
			
			if(relationObjectSet != null && !relationObjectSet.isEmpty()) {
				Iterator it = relationObjectSet.iterator();
				while(it.hasNext()) {
					VPLMBusObject holderObj = (VPLMBusObject)it.next();
					
					MapList allFiles= holderObj.getHandlerForADK().getAllFormatFiles(ctx);
					
					String FileName = null;
					String Fileformat =null;
					String filenameWithoutExt = null;
					
					CommonDocument docBean = null;
					docBean = new CommonDocument(holderObj.getHandlerForADK());
					docBean.open(ctx);
					try {
					

					Iterator itr = allFiles.iterator();
					while(itr.hasNext())
					{
						Map m = (Map) itr.next();
						FileName = (String) m.get("filename");
						Fileformat = (String) m.get("format");

						
						int lastIndex = FileName.indexOf('.');
						filenameWithoutExt = lastIndex != -1 ? FileName.substring(0, lastIndex) : FileName; 
						
						if(filenameWithoutExt.equals(id)) {
							// A delete is attempted only when the access check with code 2 passes
							// on the holder; otherwise the file stays and no error is raised.
							if(holderObj.getHandlerForADK().checkAccess(ctx, (short) 2)){
							docBean.deleteFile(ctx, FileName, Fileformat);
							}
						}
					}
					} finally {
					docBean.close(ctx);
					}
				}
			}
		
		
		
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new VPLMIntegException(ex);
		}
		VPLMIntegTraceUtil.trace(ctx, "<<VPLMIntegThumbnailCollaboration.removeFileFromImageHolder");
	}
	
		
	/**
	 * Searches objects of the derived representation type whose derived-of attribute equals bo's
	 * physical id. When several match, the last one returned wins; a null bo gives null.
	 */
	private VPLMBusObject getDerivedObjRepresentation(Context ctx, VPLMBusObject bo) throws VPLMIntegException {
		VPLMBusObject finalRep = null;
		Iterator it;
		if(bo != null) {
			it = VPLMBusObject.findObjects(ctx, IRPCNaming.TYPE_PLMDERIVED_OBJ_REPRESENTATION, null, null, null, VPLMIntegrationConstants.SEL_ATT_VPM_REP_DERIVED_OF + " == "+ "const'" + bo.getIdPhysical() + "'", true).iterator();
			while(it.hasNext()) {
				finalRep = (VPLMBusObject)it.next();
			}
		}
		return finalRep;
	}
	
	/**
	 * The matchlist clause with separator ',' lets one query cover a whole chunk of ids. The
	 * result maps each derived-of value to its representation's physical id, and the last result
	 * wins when two share a value.
	 */
	private Map<String, String> getDerivedObjRepresentationBulk(Context ctx, List<String> activeStateBoIDS) throws VPLMIntegException, MatrixException {
		int totalIteration = (activeStateBoIDS.size()/MAX_SIZELIST);
		int startIndex = 0;
		int endIndex = MAX_SIZELIST;
		
		// Lists shorter than one chunk end the first slice at their size; for example, 120 ids
		// give a single query over 0-120.
		if(activeStateBoIDS.size() < MAX_SIZELIST) {
			endIndex = activeStateBoIDS.size();
		}
		
		Map<String, String> derivedObjectToDerivedRepPhysicalId = new HashMap<>();
		for(int i=0; i<= totalIteration; i++) {
			
			List<String> parsedIds = activeStateBoIDS.subList(startIndex, endIndex);
			
			String listToStr = parsedIds.stream().collect(Collectors.joining(","));
			
			String whereClause = "(("+VPLMIntegrationConstants.SEL_ATT_VPM_REP_DERIVED_OF+" matchlist '"+listToStr+"',',')"+")";	
			
			Query query = null;
			query = new Query();
			query.setBusinessObjectType(IRPCNaming.TYPE_PLMDERIVED_OBJ_REPRESENTATION);
			query.setBusinessObjectName(Pattern.getWildPattern());
			query.setBusinessObjectRevision(Pattern.getWildPattern());
			query.setOwnerPattern(Pattern.getWildPattern());
			String vaultPattern = VPLMIntegrationEnvVariable.getCustomVaultsForQuery(ctx, IRPCNaming.TYPE_PLMDERIVED_OBJ_REPRESENTATION);
			// Falls back to a wildcard vault when no custom vault pattern is configured for this
			// type.
			query.setVaultPattern(null == vaultPattern ? Pattern.getWildPattern() : vaultPattern);
			query.setWhereExpression(whereClause);
			
			// Expanding the type also returns objects of subtypes.
			query.setExpandType(true);
			
			StringList intSel = new StringList();
			intSel.add("id");
			intSel.add("physicalid");
			intSel.add(VPLMIntegrationConstants.SEL_ATT_VPM_REP_DERIVED_OF);
			
			QueryIterator relItrForDirectDataset = query.getIterator(ctx, intSel, (short)0);		
			
			while (relItrForDirectDataset.hasNext())
			{                    
				BusinessObjectWithSelect relDataObj = (BusinessObjectWithSelect) relItrForDirectDataset.next();
				String derivedObjectPhyID = (String) relDataObj.getSelectData("physicalid");
				derivedObjectToDerivedRepPhysicalId.put(relDataObj.getSelectData(VPLMIntegrationConstants.SEL_ATT_VPM_REP_DERIVED_OF), derivedObjectPhyID);
			}
			
			// The iterator and the query are closed for each chunk before the next slice is
			// computed.
			relItrForDirectDataset.close();
			query.close(ctx);
			
			// Moves the slice window forward and clamps its end to the list size.
			startIndex = endIndex;
			endIndex = startIndex + MAX_SIZELIST;
			
			if(endIndex > activeStateBoIDS.size()) {
				endIndex = activeStateBoIDS.size();
			}
		}
		
		return derivedObjectToDerivedRepPhysicalId;
	}


	/**
	 * Walks the representations reached from bo through PLM instance relationships and returns the
	 * first one whose given format has files. Returns null when bo is null or no representation
	 * has any.
	 */
	private final VPLMBusObject getRepresentationForFiles(Context ctx, VPLMBusObject bo, String format) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(ctx, "VPLMIntegThumbnailCollaboration.getRepresentationForFiles");
		try {
			VPLMBusObject repoObj = null;

			if (bo != null) {
				Map outObjs = bo.getOutgoingRelatedObjects(IRPCNaming.REL_PLMINSTANCE, null, IRPCNaming.TYPE_VPM_REP_REF, null);
				Set outObjsKeySet = outObjs.keySet();
				VPLMIntegTraceUtil.trace(ctx, "# Reps:  " + outObjsKeySet.size());
				Iterator it = outObjsKeySet.iterator();
				while (it.hasNext()) {
					VPLMBusObject rep = (VPLMBusObject) it.next();
					VPLMIntegTraceUtil.trace(ctx, "Rep info: " + rep + " " + rep.toString());
					FileList files = rep.getHandlerForADK().getFiles(ctx, format);
					if (!files.isEmpty()) {
						repoObj = rep;
						break;
					}
				}
			}
			VPLMIntegTraceUtil.trace(ctx, "VPLMIntegThumbnailCollaboration.getRepresentationForFiles");
			return repoObj;
		} catch (Exception ex) {
			throw new VPLMIntegException(ex);
		}
	}
	
	/**
	 * Acts only on the first file of files. It uploads a new image only when the holder's checksum
	 * for the current "VPLM Image" file is missing or does not contain the checksum of the
	 * representation's file. After the upload it deletes the old holder file, moves the holder's
	 * primary image if needed and stores the new name in "VPLM Image".
	 */
	@SuppressWarnings("unchecked")
	private void setThumbnailAndAssociatedAttributeValue(Context ctx, FileList files, VPLMBusObject activeStateBo, VPLMBusObject imageHolder, VPLMBusObject representationBusObject, String existedVplmImageWithoutExtension, Map reportMap, VPLMIntegrationReporter _reporter)
			throws VPLMIntegException {
		
		VPLMIntegTraceUtil.trace(ctx, ">>VPLMIntegThumbnailCollaboration.setThumbnailAndAssociatedAttributeValue");
		try {
			if (files != null && !files.isEmpty()) {
	
				// Released parts are left unchanged when the access check with code 1 fails; the
				// trace reports this as missing modify access.
				if(MDCollabMatrixUtil.isReleasedPart(ctx, activeStateBo) && !(activeStateBo.getHandlerForADK().checkAccess(ctx, (short) 1))){
					VPLMIntegTraceUtil.trace(ctx, "[VPLMIntegThumbnailCollaboration] Thumbnail processing skipped: "+ctx.getUser()+" has no modify access to "+activeStateBo.toString());
				}else{
					File fileObj = (File) files.iterator().next();
					
					String vplmImageName = fileObj.getName();
					String existingImgMD5Checksum = "";
					
					String actImageName = activeStateBo.getAttributeValue("VPLM Image");
					
					// Takes the checksum of the holder's generic-format file named like the
					// current "VPLM Image" value. It stays "" when there is no holder or no file
					// with that name.
					if(imageHolder != null) {
						//fetch checksum of 3D image on BOM
						FileList imageHolderObjfiles = imageHolder.getHandlerForADK().getFiles(ctx, DomainConstants.FORMAT_GENERIC);
						VPLMIntegTraceUtil.trace(ctx, "[VPLMIntegThumbnailCollaboration] VPLM image of  "+activeStateBo+":"+actImageName);
						VPLMIntegTraceUtil.trace(ctx, "[VPLMIntegThumbnailCollaboration] Image holder "+imageHolder+" files: "+imageHolderObjfiles.toString());

						FileItr iter = new FileItr(imageHolderObjfiles);
						while(iter.next()) {
							if(actImageName.equals(((File) iter.obj()).getName())){
							existingImgMD5Checksum = getMD5Checksum(ctx, imageHolder, ((File) iter.obj()).getName(), DomainConstants.FORMAT_GENERIC);
							break;
							}
						}
					
						if(existingImgMD5Checksum.isEmpty()) {
							VPLMIntegTraceUtil.trace(ctx, "[VPLMIntegThumbnailCollaboration] BOM image"+ actImageName + " is missing in Image Holder object files : "+imageHolderObjfiles.toString());
						}
					}
					
					// A missing existing checksum, or one that does not contain the representation
					// file's checksum, triggers the upload. A matching checksum leaves everything
					// as it is.
					if(existingImgMD5Checksum.isEmpty() || !existingImgMD5Checksum.contains(getMD5Checksum(ctx, representationBusObject, vplmImageName, "6")) ) {
						
						FileList fileList = new FileList();
						fileList.add(fileObj);
						
						VPLMBusObject busobject = representationBusObject;						
						// Copies the chosen file to a temporary location; only the first returned
						// path is used.
						String result = MDCollabMatrixUtil.projectFormatToTempFiles(ctx, busobject, "6", fileList).get(0);
						
						//Get the file name from the temporary file path
						int lastSeparatorIdx = result.lastIndexOf(java.io.File.separatorChar);
						
						String imageName = result.substring(lastSeparatorIdx + 1);
						
						// If the platform separator is absent, lastIndexOf returns -1 and the
						// whole path is kept, so the name is taken again after '/'. For example,
						// with '\\' as the separator, "/tmp/x/a.png" yields "a.png".
						if(imageName.length() == result.length()) {
							imageName = result.substring(result.lastIndexOf('/')+1);
						}
						
						// Attaches the temp file name to activeStateBo as one generic-format file
						// through emxImageManager, then records a success message.
						associateImageUsingImageManager(ctx, activeStateBo, "1", DomainConstants.FORMAT_GENERIC, imageName, "image", reportMap, _reporter);
	
						//remove old file
						if(imageHolder != null) {
							// Old files are removed through the Image Holders related to
							// activeStateBo and matched by the previous stem.
							removeFileFromBO(ctx, activeStateBo, existedVplmImageWithoutExtension);
							
							String holderActImageName = imageHolder.getAttributeValue(DomainObject.ATTRIBUTE_PRIMARY_IMAGE);
							int holderDotIndex = holderActImageName.indexOf('.');
							String holderActImageNameWUExt = holderDotIndex != -1 ? holderActImageName.substring(0, holderDotIndex) : holderActImageName;
	
							// The primary image moves to the new name only if it still pointed at
							// the previous VPLM image. For example, with old stem "img", a primary
							// of "img.png" is updated but "photo.png" is kept.
							if(existedVplmImageWithoutExtension != null && holderActImageNameWUExt.equals(existedVplmImageWithoutExtension)) {
								imageHolder.setAttributeValue(DomainObject.ATTRIBUTE_PRIMARY_IMAGE, imageName);
							}	
						}
						
						// The attribute is written last, after the image is attached and old files
						// are removed.
						activeStateBo.setAttributeValue("VPLM Image", imageName);
						
						
							
					}
					else {
						VPLMIntegTraceUtil.trace(ctx, "[VPLMIntegThumbnailCollaboration] No update required: The new thumbnail image "+vplmImageName+" matches VPLM image: "+actImageName);
					}
				}
			}
		} catch (Exception ex) {
			throw new VPLMIntegException(ex);
		}
		VPLMIntegTraceUtil.trace(ctx, "<<VPLMIntegThumbnailCollaboration.setThumbnailAndAssociatedAttributeValue");
	}

	/**
	 * Packs the object id, file count, format, file name and action into a program map for the JPO
	 * associateImage call. Any failure, including one in the report step, becomes a
	 * VPLMIntegException.
	 */
	private final void associateImageUsingImageManager(Context ctx, VPLMBusObject bo, String noOfFiles, String format, String customerImage, String objectAction, Map reportMap, VPLMIntegrationReporter _reporter) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(ctx, "VPLMIntegThumbnailCollaboration.associateImageUsingImageManager");
		try {
			Map programMap = new HashMap();
			programMap.put("objectId", bo.getIdForADK());
			programMap.put("noOfFiles", noOfFiles);
			programMap.put("format0", format);
			programMap.put("fileName0", customerImage);
			programMap.put("objectAction", objectAction);

			String[] methodArgs = JPO.packArgs(programMap);
			VPLMIntegTraceUtil.trace(ctx, "sl.firstElement(): " + customerImage);
			Map map = (Map) JPO.invoke(ctx, "emxImageManager", null, "associateImage", methodArgs, Map.class);
		
			_reporter.addMessageToReport(ctx, reportMap, "emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.UpdateThumbnailSuccessful", new Object[] { bo });
			
		} catch (Exception ex) {
			throw new VPLMIntegException(ex);
		}
		VPLMIntegTraceUtil.trace(ctx, "VPLMIntegThumbnailCollaboration.associateImageUsingImageManager");
	}
	
	/**
	 * Runs two prints on the same format, file names first and checksums second, both dumped with
	 * '|', and pairs them by position only when both have the same count. For names "a.png|b.png",
	 * checksums "x1|x2" and fileName "b.png", the result is "x2". It returns "" when bo is null, the
	 * counts differ or no name matches.
	 */
	private final String getMD5Checksum(Context ctx, VPLMBusObject bo, String fileName, String format) throws VPLMIntegException {
		String md5chksum = "";
		// Builds the select "format[<format>].file.name"; the second print reuses the same format
		// with ".checksum".
		String sSelectChecksum = "format[" + format + "].file";
		sSelectChecksum += ".name";
		
		if(bo != null) {
			
			String oid = bo.getIdForADK();
			String result;
			try {
				result = MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump $3;", true,new String[] { oid,sSelectChecksum, "|" });
				if (result != null) {
					String[] fileNames = result.split("\\|");
					if (fileNames.length > 0) {
						sSelectChecksum = "format[" + format + "].file";
						sSelectChecksum += ".checksum";
						result = "";
						 result = MqlUtil.mqlCommand(ctx,"print bus $1 select $2 dump $3;", true,new String[] { oid, sSelectChecksum, "|" });
						if (result != null) {
							String[] chksumAry = result.split("\\|");
							if (fileNames.length == chksumAry.length) {
								for (int i = 0; i < fileNames.length; i++) {
									if (fileName.equals(fileNames[i])) {
										md5chksum = chksumAry[i];
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				throw new VPLMIntegException(ex);
			}
		}
		return md5chksum;
	}
	
	/**
	 * Unlike getRepresentationForFiles, this does not stop at a match: it returns the file list of
	 * the last representation visited, which may be empty. It returns null when bo is null or has
	 * no representations.
	 */
	@Deprecated
	private final FileList getFilesfromRepresentation(Context ctx, VPLMBusObject bo,
			String format) throws VPLMIntegException {
		FileList list = null;
		VPLMIntegTraceUtil.trace(ctx, "VPLMIntegThumbnailCollaboration.getFilesfromRepresentation");
		try {
			if (bo != null) {
				Map outObjs = bo.getOutgoingRelatedObjects(IRPCNaming.REL_PLMINSTANCE, null, IRPCNaming.TYPE_VPM_REP_REF, null);
				Set outObjsKeySet = outObjs.keySet();
				VPLMIntegTraceUtil.trace(ctx, "# Reps:  " + outObjsKeySet.size());
				Iterator it = outObjsKeySet.iterator();
				while (it.hasNext()) {
					VPLMBusObject rep = (VPLMBusObject) it.next();
					VPLMIntegTraceUtil.trace(ctx, "Rep info: " + rep + " "+ rep.toString());
					list = rep.getHandlerForADK().getFiles(ctx, format);
					VPLMIntegTraceUtil.trace(ctx, "# files: " + list.size());
				}
			}
			VPLMIntegTraceUtil.trace(ctx, "VPLMIntegThumbnailCollaboration.getFilesfromRepresentation");
		} catch (Exception ex) {
			throw new VPLMIntegException(ex);
		}
		return list;
	}
	
}
