package com.calnera.vplmintegration.util;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntityFilter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.FileList;
import matrix.util.StringList;

/**
 * Utility class used for Matrix concerns 
 *
 */
public final class MDCollabMatrixUtil  {
    /**
     * Filters on ENOVIA business entities.
     */
    public static class ENOEntityFilters {
        /**
         * Returns a filter that keeps only Business Entities which kindof a given type.
         * @param type type name
         * 
         * @param isDirectionTo
         * 			is isDirectionTo ?
         * @return filter
         */
        public static VPLMBusEntityFilter isKindOfTypes(String type, boolean isDirectionTo) {
            // Kept unless the selected value is "false" in any case; a null or missing value is
            // kept.
            return new VPLMBusEntityFilter.SingleSelectFilter("type.kindof[" + type + "]", isDirectionTo) {

                @Override
                protected boolean keep(String value) {
                    return ! "false".equalsIgnoreCase(value);
                }
            };
        }
        
        /**
         * Returns a filter that keeps only Business Entities which are visible in VPM.
         * @param isDirectionTo
         * 			is isDirectionTo ?
         * 
         * @return filter
         */
        public static VPLMBusEntityFilter isENOEntityVisibleInVPM(boolean isDirectionTo) { 
            // Same rule as isKindOfTypes: only an explicit "false" drops the entity, so an unset
            // attribute counts as visible.
            return new VPLMBusEntityFilter.SingleSelectFilter(VPLMIntegrationConstants.SEL_ATT_ITG_IS_VPMVISIBLE, isDirectionTo) {
                @Override
                protected boolean keep(String value) {
                    return ! "false".equalsIgnoreCase(value);
                }
            };
        }
    }

    /**
	 * This method returns whether the object part is a Released Part (Physical Product)
	 * 
	 * @param mdCollabContext
	 *            the context object
	 * @param part
	 *            VPLMBusObject part
	 * @return True or false
	 * @throws VPLMIntegException if an error occurred
	 */
    public static boolean isReleasedPart(Context mdCollabContext, VPLMBusObject part) throws VPLMIntegException
    {
    	VPLMIntegTraceUtil.trace(mdCollabContext, ">> MatrixUtil.isReleasedPart");
    	boolean isReleased = false;
    	
    	String currentState = part.getSelectableValue("current");
    	VPLMIntegTraceUtil.trace(mdCollabContext, "Part " + part + " current state: "+ currentState);
    	
    	String releaseState = null;


    	// When the structure cache is not ready, the policy properties are read from the part
    	// itself through selectables.
    	if (!MdNavBusCollabFactory.isStructCacheReady(mdCollabContext))
		{
			//Look for the policy state properties 'Released' value if available
			releaseState = part.getSelectableValue("policy.property[state_Release].value");
			//If null, maybe it is an 'Approved' product
			if (null == releaseState || releaseState.isEmpty())
			{
				// Falls back to the Complete state property when the Release property is null or
				// empty.
				releaseState = part.getSelectableValue("policy.property[state_Complete].value");
			}
			
			//At least valid
			if (null != releaseState && !releaseState.isEmpty())
			{		
				// Builds the match from the property value; for example, Release "Release" gives
				// "current == Release". With no value from either property, isReleased stays
				// false.
				String where = "current == " + releaseState;		
				isReleased = part.matchWith(where);
				
			}
		}
	else
	{
		final INavBusCollabObject object = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(mdCollabContext,
				part.getBasicTypeName(), part.getIdPhysical());

		//Look for the policy state properties 'Released' value if available
		releaseState = (String) object.getAttributeInfo().get("policy.property[state_Release].value");
		//If null, maybe it is an 'Approved' product
		if (null == releaseState || releaseState.isEmpty())
		{
			releaseState = (String) object.getAttributeInfo().get("policy.property[state_Complete].value");
		}
		if (null != releaseState && !releaseState.isEmpty())
		{
			isReleased = releaseState.equals(currentState);
		}
	
	}

    	VPLMIntegTraceUtil.trace(mdCollabContext, "<< MatrixUtil.isReleasedPart");
    	return isReleased;
    }
    /**
     * Returns true if the object can be read in VPM.
     * @param enoEntity entity to check
     * @return true if VPM visible
     * @throws VPLMIntegException if an error occurred
     */
    public static boolean isENOEntityVisibleInVPM(final VPLMBusEntity enoEntity) throws VPLMIntegException {
        // An absent attribute counts as visible; only "false" in any case hides the entity.
        return !"false".equalsIgnoreCase(enoEntity.getSelectableValue(VPLMIntegrationConstants.SEL_ATT_ITG_IS_VPMVISIBLE));
    }

    /**
     * Gets the object which the give part is CloneOf-ed from.
     * @param partToBeChecked the part to be checked in
     * @return the VPLMBusObject that the part is CloneOf-ed from; null if not Clone source
     * @throws VPLMIntegException if an error occurred
     */
    public static VPLMBusObject getCloneOriginalObject(final VPLMBusObject partToBeChecked)
    throws VPLMIntegException {

        VPLMBusObject obProductOrg = null;
        // Excludes Derived links whose source has the same versionid, so revisions of this part's
        // own family are not taken as clone sources.
        final String strWhere = "from.versionid != const'" + partToBeChecked.getSelectableValue("versionid") + "'";

        // Gets the objects connected through an ingoing "Derived" relationship from another version
        final Set<VPLMBusObject> cloneOfObjects
        = partToBeChecked.getIngoingRelatedObjects("Derived", strWhere, null, null).keySet();

        if (!cloneOfObjects.isEmpty()) {
            // With several sources, only the first one the set iterator yields is used.
            obProductOrg = cloneOfObjects.iterator().next();
        }

        return obProductOrg;
    }


    /**
     * Gets chain of Parts which are CloneOf-ed in sequential.
     * @param partToBeChecked the part to be checked in
     * @return chain of Part objects
     * @throws VPLMIntegException if an error occurred
     */
    public static List<VPLMBusObject> getSourceCloneChainObjects(final VPLMBusObject partToBeChecked)
    throws VPLMIntegException {

        List<VPLMBusObject> lstRetObjects = new ArrayList<VPLMBusObject>();
        // Index 0 is always the part itself, followed by its source, then the source's source, and
        // so on.
        lstRetObjects.add(partToBeChecked);

        VPLMBusObject obProduct = getCloneOriginalObject(partToBeChecked);

        while (obProduct != null) {
            lstRetObjects.add(obProduct);
            final VPLMBusObject obProductNext =  getCloneOriginalObject(obProduct);

            // Stops when the next source is already in the chain, so a cycle of Derived links
            // cannot loop forever. A null next source is never in the list, so it also ends the
            // loop.
            if (!lstRetObjects.contains(obProductNext)) {
                obProduct = obProductNext;
            } else {
                obProduct = null;
            }
        }

        return lstRetObjects;
    }


    /**
     * Gets the farthest part of the clone chain of the targeted Part which is connected
     * to the given duplicate.
     * @param mdCollabContext the context
     * @param partToBeChecked part to check
     * @param duplicate part candidate for source
     * @param relPPSName relationship type name (not used, "Part Specification" is searched)
     * @return source part or null if not found
     * @throws VPLMIntegException if an error occurred
     */
    public static VPLMBusObject findFarthestDuplicate(Context mdCollabContext, final VPLMBusObject partToBeChecked, final VPLMBusObject duplicate,
            final String relPPSName)
    throws VPLMIntegException {
        // relPPSName is ignored. The part's clone chain is always searched through "Part
        // Specification".
        if (duplicate == null) {
            return null;
        }
        // Clone source chain
        return findFarthestDuplicate(mdCollabContext, getSourceCloneChainObjects(partToBeChecked), duplicate, "Part Specification");
    }

    /**
     * Gets the farthest part of the given list which is connected to the given duplicate.
     * @param mdCollabContext the context
     * @param duplicates list of parts
     * @param duplicate part candidate for source
     * @param relPPSName relationship type name
     * @return source part or null if not found
     * @throws VPLMIntegException if an error occurred
     */
    public static  VPLMBusObject findFarthestDuplicate(Context mdCollabContext, final List<VPLMBusObject> duplicates, final VPLMBusObject duplicate,
            final String relPPSName) throws VPLMIntegException {
        if (duplicate == null) {
            return null;
        }
        VPLMIntegTraceUtil.trace(mdCollabContext, ">> MatrixUtil.findFarthestDuplicate");
        
        // Retrieve the relPPSName BRels from the duplicate source parts
        final Set<VPLMBusObject> obSearchProducts
        = duplicate.getIngoingRelatedObjects(relPPSName, null, null, null).keySet();

        // Get the intersection of Part derived from the targeted part (duplicates)
        // with the Part connected to the source through relPPSName
        obSearchProducts.retainAll(duplicates);

        VPLMBusObject obSource = null;
        // This narrows the caller's list in place while keeping its chain order. Afterwards, both
        // collections hold only chain members connected to duplicate.
        duplicates.retainAll(obSearchProducts);

        // One connected member or none gives null.
        if (obSearchProducts.size() > 1) {
            // Picks the second-to-last connected member. For example, chain [P, S1, S2, S3] with
            // P, S2 and S3 connected narrows to [P, S2, S3], n = 1, and S2 is returned. Since the
            // list holds at least the set's elements, n is never negative here.
            final int n = duplicates.size() - 2;
            if (n >= 0) {
                obSource = duplicates.get(n);
            }
        }

        VPLMIntegTraceUtil.trace(mdCollabContext, "<< MatrixUtil.findFarthestDuplicate");
        return obSource;
    }
    
    /**
     * Gets the connected DEC object
     * @param mdCollabContext the context
     * @param partObj PPS Object to check
     * @return VPLMBusObject if connected otherwise null
     * @throws VPLMIntegException if an error occurred
     */
    public static VPLMBusObject getConnectedDECObject(Context mdCollabContext, final VPLMBusObject partObj) throws VPLMIntegException {
    	VPLMIntegTraceUtil.trace(mdCollabContext, ">> MatrixUtil.getConnectedDECObject");
    	VPLMBusObject decObj = null;

    	// Gets CAD models referenced by targeted Part.
    	final String strRelDECPPS = DomainConstants.RELATIONSHIP_PART_SPECIFICATION;
    	final String strTypeDEC = DomainConstants.TYPE_CAD_MODEL;
    	final Map<VPLMBusObject, VPLMBusConnection> exRels = partObj.getOutgoingRelatedObjects(strRelDECPPS, "to.type.kindof[" + strTypeDEC + "]", null, null);

    	// Only the first CAD model the map yields is returned; null when none is connected.
    	Iterator<Map.Entry<VPLMBusObject, VPLMBusConnection>> it = exRels.entrySet().iterator();
    	while (it.hasNext()) {
    		final Map.Entry<VPLMBusObject, VPLMBusConnection> rel = it.next();
    		decObj = rel.getKey();

    		// We assume that there is only one DEC connected to PPS
    		break;
    	}

    	VPLMIntegTraceUtil.trace(mdCollabContext, "<< MatrixUtil.getConnectedDECObject");
    	return decObj;
    }
    
    private MDCollabMatrixUtil() {}

	static final String s_IllegalNameChars = "@,*?[]#${}\\\"<>|%;";
   

    
    /**
     * This general method implements different synchronizations of attributes for MdCollab 
     * and Matrix harmonization.
     * @param mdCollabContext the context
     * @param mdCollabParams MDCollabParamObject
     * @param sourceObject VPLMBusObject
     * @param anotherSourceObject VPLMBusObject
     * @param targetObject VPLMBusObject
     * @param doForce force synchronization
     * @return List of attributes synchronized
     * @throws VPLMIntegException Exception
     */
    public static List<String>  synchronizeAttributes(Context mdCollabContext, MDCollabParamObject mdCollabParams,
			VPLMBusObject sourceObject, VPLMBusObject anotherSourceObject, VPLMBusObject targetObject,
			boolean doForce) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(mdCollabContext, ">> MatrixUtil.synchronizeAttributes");
    
        List<String> lstSyncedAttrs = new ArrayList<String>();

        // The nominal case also applies interface and base-type mappings. The other-source case
        // applies only the type mapping of anotherSourceObject.
        if (anotherSourceObject == null || sourceObject.equals(anotherSourceObject) ) {
        	// nominal case
            for (MdCollabAttributeMapInfo el : mdCollabParams.getAttributeMappingForBus(mdCollabContext, sourceObject.getBasicTypeName(), doForce)) {
                if (el.updateAttribute(mdCollabContext, sourceObject, targetObject)) {
                    lstSyncedAttrs.add(el.getToAttributeName());
                }
            }

            // Extended for the attributes on interfaces (Roles) and base types
            Set<String> lstInterfaces = sourceObject.getInterfaces();
            
            // Base types are merged in, so mappings declared on a supertype also apply to the
            // source.
            lstInterfaces.addAll(MdCollabDictionaryUtilities.getBaseTypesList(mdCollabContext, sourceObject.getBasicTypeName()));
            
            // The same target attribute may appear twice in the result if both mapping sets update
            // it.
            final List<MdCollabAttributeMapInfo> setMapsInfos = mdCollabParams.getExtensionTypeAttributeMapping(lstInterfaces, doForce);
            
            for (MdCollabAttributeMapInfo attMapInfo : setMapsInfos){
            	 if(attMapInfo.updateAttribute(mdCollabContext, sourceObject, targetObject ) ) {
     				lstSyncedAttrs.add( attMapInfo.getToAttributeName());
     			}
            }
        } else {
        	// The attributes of targetObject will be set with the values from anotherSourceObject 
            for (MdCollabAttributeMapInfo mapInfo : mdCollabParams.getAttributeMappingForBus(mdCollabContext, anotherSourceObject.getBasicTypeName(), doForce)) {
       			if (mapInfo.updateAttribute(mdCollabContext, anotherSourceObject, targetObject)) {
       				lstSyncedAttrs.add(mapInfo.getToAttributeName());
       			}
            }
        }


        VPLMIntegTraceUtil.trace(mdCollabContext, "<< MatrixUtil.synchronizeAttributes");

        return lstSyncedAttrs;
    }

    /**
     * Checks whether the Part trigger has to be executed for the given part.
     * @param mdCollabContext the context
     * @param part the part
     * @param mdCollabParams synchronization parameters; loaded when null
     * @return true if the trigger has to be executed
     * @throws VPLMIntegException if an error occurred
     */
    public static boolean isPartTriggerNeedToBeExecuted(Context mdCollabContext, VPLMBusObject part,
            MDCollabParamObject mdCollabParams) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(mdCollabContext, ">> MatrixUtil.isPartTriggerNeedToBeExecuted");

        boolean toExecutePartTrigger;
        // A part not visible in VPM returns false without loading the parameters.
        if (!isENOEntityVisibleInVPM(part)) {
            toExecutePartTrigger = false;
            VPLMIntegTraceUtil.trace(mdCollabContext, "VPM Visible for " + part.toString() + " = FALSE");
        } else {
            // Loaded here only when the caller passed none.
            if (mdCollabParams == null) {
                mdCollabParams = MDCollabParamObject.getInstance(mdCollabContext, "VPLMInteg-SynchParameters", "vplm");
            }
            toExecutePartTrigger = mdCollabParams.isTypeSynchronized(mdCollabContext, part.getSelectableValue("type"), null, null);
        }

        VPLMIntegTraceUtil.trace(mdCollabContext, "toExecutePartTrigger = " + toExecutePartTrigger);
        VPLMIntegTraceUtil.trace(mdCollabContext, "<< MatrixUtil.isPartTriggerNeedToBeExecuted");
        return toExecutePartTrigger;
    }

    /**
     * Checks whether the EBOM trigger has to be executed for the given connection and part.
     * @param mdCollabContext the context
     * @param connectionObj the EBOM connection
     * @param part the part
     * @return true if the trigger has to be executed
     * @throws VPLMIntegException if an error occurred
     */
    public static boolean isEBOMTriggerNeedToBeExecuted(Context mdCollabContext, VPLMBusConnection connectionObj,
            VPLMBusObject part) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(mdCollabContext, ">> MatrixUtil.isEBOMTriggerNeedToBeExecuted");

        boolean isTriggerNeedToExecute = true;
        // The part check runs only when the connection is visible. It gets null parameters, so
        // they are loaded on every call.
        if (!isENOEntityVisibleInVPM(connectionObj) || !isPartTriggerNeedToBeExecuted(mdCollabContext, part, null)) {
            isTriggerNeedToExecute = false;
        }

        VPLMIntegTraceUtil.trace(mdCollabContext, "isTriggerNeedToExecute = " + isTriggerNeedToExecute);
        VPLMIntegTraceUtil.trace(mdCollabContext, "<< MatrixUtil.isEBOMTriggerNeedToBeExecuted");
        return isTriggerNeedToExecute;
    }

    /**
     * Returns the access status of the product mapped to the given part.
     * @param mdCollabContext the context
     * @param part the part
     * @param product the mapped product; searched through the mapping relationship when null
     * @param mdCollabParams synchronization parameters
     * @return 1 if the mapped product can be accessed, 0 otherwise
     * @throws VPLMIntegException if an error occurred
     */
    public static int getMappedProductAccessStatus(Context mdCollabContext, VPLMBusObject part, VPLMBusObject product,
            MDCollabParamObject mdCollabParams) throws VPLMIntegException {
        // 0 for a null part, for a part with no mapped product, and when no mapped part is found.
        // mdCollabParams must be non-null when part is given.
        int accessStatus = 0;
        if (part != null) {
            final String mappingRel = mdCollabParams.getMappingRelationForBus(mdCollabContext, part.getBasicTypeName());

            VPLMBusObject mappedProduct = null;
            // A given product skips the lookup through the mapping relationship.
            if (product != null) {
                mappedProduct = product;
            } else {
                final Set<VPLMBusObject> products
                = part.getOutgoingRelatedObjects(mappingRel, null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
                if (!products.isEmpty()) {
                    mappedProduct = products.iterator().next();
                }
            }

            if (mappedProduct != null) {
                final Set<VPLMBusObject> mappedParts
                = mappedProduct.getIngoingRelatedObjects(mappingRel, null, "Part", null).keySet();
                if (mappedParts != null) {
                    // When several parts map to the same product, the part must match the
                    // product's count of previous major revisions. For example, 2 previous
                    // revisions requires minororder "2".
                    if (mappedParts.size() > 1) {
                        String strRevCount = String.valueOf(VPLMIntegRevisionUtil.getPreviousMajorRevisions(mdCollabContext, mappedProduct, true).size());
                        String strMinorOrder = part.getSelectableValue("minororder");
                        VPLMIntegTraceUtil.trace(mdCollabContext,
                                "Physical Product revision number=" + strRevCount + ". Part minororder=" + strMinorOrder);

                        if (strRevCount.equalsIgnoreCase(strMinorOrder)) {
                            // A cloned part also needs no farthest duplicate on the product and a
                            // product not in modify state. A non-cloned part needs neither check.
                            if (getCloneOriginalObject(part) != null) {
                                if (null == findFarthestDuplicate(mdCollabContext, part, mappedProduct, "Part Specification")
                                        && !MdCollabVPMUtil.isModifyStateProduct(mdCollabContext, mappedProduct)) {
                                    accessStatus = 1;
                                }
                            } else {
                                accessStatus = 1;
                            }
                        }
                    } else if (mappedParts.size() == 1 && !MdCollabVPMUtil.isModifyStateProduct(mdCollabContext, mappedProduct)) {
                        accessStatus = 1;
                    }
                }
            }
        }
        return accessStatus;
    }
	  
	/**
	 * This operation checks out the files of the given format; for CGR with ODT set, the file is written to ODT OUT.
	 * 
	 * @param mdCollabContext
	 *            the context object
	 * @param part
	 *            VPLMBusObject part
	 * @param velocityFormat
	 *            String Velocity format
	 * @param files
	 *            FileList object
	 * @return stringCollection
	 * @throws VPLMIntegException.Exception Exception
	 */
	  public static List<String>  projectFormatToTempFiles(Context mdCollabContext, final VPLMBusObject part,
				final String velocityFormat, final FileList files)
				throws VPLMIntegException 
	  {
			
			VPLMIntegTraceUtil.trace(mdCollabContext, ">> MatrixUtil.projectFormatToTempFile");
			List<String> stringCollection = new ArrayList<String>();
			
			// Null or empty files return an empty list without creating a workspace.
			if (null == files || files.isEmpty()) {
				return stringCollection;
			}
			
			try {
				String odtIn=VPLMIntegrationEnvVariable.isODTIN(mdCollabContext);  
				String odtOut=VPLMIntegrationEnvVariable.isODTOUT(mdCollabContext);  
				
				    
				    FileOutputStream fos=null;
					File tempFile=null; 
					// The ODT branch is taken only for CGR with ODT OUT set. Any other format
					// always goes through the workspace.
					if (odtOut==null || !velocityFormat.equalsIgnoreCase("CGR") )
					{
						String tempdir = mdCollabContext.createWorkspace().replace('\\', '/');
					
						// Get the root to this temp dir and create the correct workspace
						final String toReplace=tempdir.substring(0,tempdir.indexOf((mdCollabContext.getWorkspacePath().replace('\\', '/'))));
						// toReplace is tempdir cut before the normalized workspace path. For
						// example, tempdir "D:/srv/work/s1" with workspace path "work/s1" gives
						// "D:/srv/", and each returned path is that prefix plus the checked-out
						// name.
						final StringList filesCheckedOut = part.getHandlerForADK().checkoutFilesForView(mdCollabContext, false, velocityFormat, files, toReplace);		
						
						int nCount = filesCheckedOut.size();
						for (int n = 0; n < nCount; n++) {
							
							final String fileCheckedOut = (String) filesCheckedOut.elementAt(n);
							stringCollection.add(toReplace + fileCheckedOut);
							// get(n) matches the entry just added because the list starts empty.
							VPLMIntegTraceUtil.trace(mdCollabContext,"URL:" + stringCollection.get(n));
						}
					}
					else 
					{
					     VPLMIntegTraceUtil.trace(mdCollabContext, "===============================");
			             VPLMIntegTraceUtil.trace(mdCollabContext, "Creating files for ODT checkout");
						 VPLMIntegTraceUtil.trace(mdCollabContext, "ADL_ODT_IN="+odtIn);
						 VPLMIntegTraceUtil.trace(mdCollabContext, "ADL_ODT_OUT="+odtOut);
			           
			           // A trailing separator is appended before normalizing. For example,
			           // "C:\odt" becomes "C:/odt/".
			           String odtOutDirectory=odtOut+"\\";
			           odtOutDirectory=odtOutDirectory.replace('\\', '/');

					  try {
				           // The name is unique in the ODT OUT directory, with prefix ODTCGR and
				           // suffix .cgr.
				           tempFile=File.createTempFile("ODTCGR",".cgr",new File(odtOutDirectory));
					       VPLMIntegTraceUtil.trace(mdCollabContext,"temp file path:"+tempFile.getPath());
					      
						
							fos = new FileOutputStream(tempFile); 
							 try 
							 { 
								
								  // Only the first file of the list is checked out in this branch.
								  part.getHandlerForADK().checkoutFile(mdCollabContext, false, velocityFormat, ((matrix.db.File) files.firstElement()).getName(), fos);
							 }
							 finally
							 {  
								// The stream is closed even when the checkout throws.
								fos.close();
							 } 
						  	   stringCollection.add(tempFile.getPath());	

						  } catch (IOException  aIOExAttach)	{ 
								throw new VPLMIntegException (aIOExAttach) ; 
						} 
						 VPLMIntegTraceUtil.trace(mdCollabContext, "===============================");
					}	
			
			} catch(Exception ex) {
				// Every exception from the block, including a VPLMIntegException raised inside it,
				// leaves wrapped in a new VPLMIntegException.
				throw new VPLMIntegException(ex);
			} 

			VPLMIntegTraceUtil.trace(mdCollabContext, "<< MatrixUtil.projectFormatToTempFile");
			return stringCollection;
		}
	  
	  /**
	     * This method checks the VPM Visible attribute of the SourceObject 
	     * @param mdCollabContext ctx
	     * @param sourceObj source object
	     * @param connectionObj connection
	     * @return if the objects is a local ENO object, return true,otherwise, return false
	     * @throws VPLMIntegException if an error occurred
	     */
	    public static boolean isENOLocalObject(Context mdCollabContext, VPLMBusObject sourceObj,  VPLMBusConnection connectionObj) throws VPLMIntegException{
	    	
	    	VPLMIntegTraceUtil.trace(mdCollabContext, ">> Matrixutil.isENOLocalObject");

	    	// With neither object given, the answer is false.
	    	if(sourceObj==null && connectionObj==null){
		    	VPLMIntegTraceUtil.trace(mdCollabContext, "isENOLocalObject returns false");
	    		VPLMIntegTraceUtil.trace(mdCollabContext, "<< Matrixutil.isENOLocalObject");
		    	return false;	
			}
	    	
	    	// check is EBOM
	    	 
			boolean retVal = false;

			// True only when the source is VPM controlled and the connection is not visible in
			// VPM.
			if (MdCollabVPMUtil.isVPMControlledObject(mdCollabContext, sourceObj)){
				if(connectionObj != null && !isENOEntityVisibleInVPM(connectionObj))
				retVal =true;
			}

			VPLMIntegTraceUtil.trace(mdCollabContext, "isENOLocalObject returns "+retVal);
	    	VPLMIntegTraceUtil.trace(mdCollabContext, "<< Matrixutil.isENOLocalObject");
			return retVal;
		
	    	
	    }
	    
		  /**
		   * Returns the quantity from the relation
		   * 
		   * @param connectionObject the connection
		   * @return an integer
		   * @throws VPLMIntegException if an error occurred 
		   */
		  public static int getQuantityFromRelation(final VPLMBusConnection connectionObject) throws VPLMIntegException {

		    int quantity = 0;
		    // A null connection or an empty Quantity gives 0.
		    if (connectionObject != null) {

		      String strQuantity =
		    		  connectionObject.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);

		      if ((strQuantity != null) && !strQuantity.isEmpty()) {
		        try {
		          // Parsed as a double, then truncated toward zero: "2.7" gives 2 and "-1.5" gives
		          // -1. Values past the int range saturate at the int bounds.
		          quantity = (int) Double.parseDouble(strQuantity);
		        } catch (NumberFormatException e) {
		          // do not know quantity.
		        	throw new VPLMIntegException(e);
		        }
		      }
		    }

		    return quantity;
		  
	 }
		 
	  public static boolean isENOTypeOfProductionPart(final Context context, final VPLMBusObject objEnoObject) 
					throws VPLMIntegException{
				boolean isProduction = false;
				
				String relPhase = objEnoObject.getAttributeValue("Release Phase");
				
				// True only for "Production" in any case; a missing or empty Release Phase gives
				// false.
				if (null != relPhase && !relPhase.isEmpty())
					isProduction = (relPhase.equalsIgnoreCase("Production"));
				
				return isProduction;
	  }
	  
}
