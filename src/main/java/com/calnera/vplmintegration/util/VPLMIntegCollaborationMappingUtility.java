/*
 * Picks, for a design object, the Part whose mapped product is the right version. It reads the
 * mapping relationship name from the "VPLMInteg-SynchParameters" parameters, collects the Parts
 * related through it, and drops development Parts when production Parts exist. It then returns the
 * first Part that isConnectedToRightVersion accepts. That check follows the same kind of mapping
 * from the Part back to a single product, then compares its ordering values and its BestSoFar
 * status.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegrationitf.itf.IVPLMCollaborationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Finds the Part mapped to the right version of a design object.
 */
public class VPLMIntegCollaborationMappingUtility implements IVPLMCollaborationUtilities { 
	
	/**
	 * Returns the ADK id of the first accepted Part, or null when no related Part passes the
	 * check.
	 */
	public String getMappedRightVersionPartID(matrix.db.Context context, String designPartID) throws Exception {

		String partID = null;

		VPLMBusObject designPart = null;

		Map infoMap = null;

		MDCollabParamObject mappingDataObject = MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		
        designPart = new VPLMBusObject(context, designPartID);
        infoMap = mappingDataObject.getMappedTypeRelationAndPolicyInfo(context, false, designPart, null, null);

        // The relationship name comes from the mapping info computed for the design object and is
        // used to find Parts pointing to it.
        String relationship = (String) infoMap.get("RELATIONSHIP_NAME");
         
        Set<VPLMBusObject> relatedPartsSet = designPart.getIngoingRelatedObjects(relationship,null,
                		DomainObject.TYPE_PART, null).keySet();

        Set<VPLMBusObject> userGroupPartSet = relatedPartsSet;
        
        Map<List<VPLMBusObject>,List<VPLMBusObject>> dSubGroupPart = filterDevAndproductionParts(context, userGroupPartSet);
        
		// The map always holds one entry, with the development list as key and the production list
		// as value. For example, Parts A (development) and B (production) give [A] to [B]. Since
		// the production list is non-empty, A is removed and only B is checked.
		List<VPLMBusObject> devPartList = dSubGroupPart.keySet().iterator().next();
		List<VPLMBusObject> prodPartList = dSubGroupPart.get(devPartList);
		
		// Production parts take precedence over development parts
		if (prodPartList != null && !prodPartList.isEmpty()) {
			relatedPartsSet.removeAll(devPartList);
		} 
		
		for(VPLMBusObject part :relatedPartsSet){
			
			String rightPartId = part.getIdForADK();
			
			if(isConnectedToRightVersion(context,rightPartId))
				return rightPartId;
		}
		return partID;	
	}
	
	/**
	 * Returns false when the Part maps to no product, and throws when it maps to more than one.
	 */
	public boolean isConnectedToRightVersion(matrix.db.Context context,String partID) throws Exception{

		boolean isConncted =false;
		VPLMBusObject part = null;
		VPLMBusObject product =null;
		
		MDCollabParamObject syncObject = MDCollabParamObject.getInstance(context,"VPLMInteg-SynchParameters","vplm");
		
        part = new VPLMBusObject(context, partID);
        Map infoMap = syncObject.getMappedTypeRelationAndPolicyInfo(context, true, part, null, null);
        String relationship = (String) infoMap.get("RELATIONSHIP_NAME");
        
        Set<VPLMBusObject> relatedProductSet =part .getOutgoingRelatedObjects(relationship,
       		null,
       		IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
        
        if(relatedProductSet.isEmpty()){
        	return  false;
        }


        if(relatedProductSet.size() > 1)
        	throw new Exception("Such Data is not possible where Part connected to multiple products");;
        
        
        
       product = relatedProductSet.iterator().next();
       part = new VPLMBusObject(context, partID);
        
      // The product's "majororder" must equal the Part's "minororder" as strings. Any other case
      // leaves the result false.
      if(product.getSelectableValue("majororder").equals(part.getSelectableValue("minororder"))){
      
      // The product must be its own BestSoFar minor.
      if (product.equals(product.getBSFMinor())) { // Check whether node is BSF or not...
         VPLMBusObject clonedOriginalObj = MDCollabMatrixUtil.getCloneOriginalObject(part);
       
         // A Part with no clone original is accepted. A cloned one is accepted only if at most one
         // Part is linked to the product.
         if(clonedOriginalObj == null){
        	 
        	 isConncted = true;
         }
       
         else {
            Set<VPLMBusObject> connectPartSet =product.getIngoingRelatedObjects(relationship,null,DomainConstants.TYPE_PART, null).keySet();
            
            if(connectPartSet.size() > 1)
            	isConncted = false;
            else
            	isConncted = true;
         }
      }
    }
          
return isConncted;
		
	}
	
	/**
	 * Classifies each Part with isENOTypeOfProductionPart. An empty input yields two empty lists.
	 */
	private Map<List<VPLMBusObject>,List<VPLMBusObject>> filterDevAndproductionParts(Context ctx, Set<VPLMBusObject> selectedParts) throws VPLMIntegException {
	        
		List<VPLMBusObject> productionParts = new ArrayList<VPLMBusObject>();
		
		List<VPLMBusObject> developmentParts = new ArrayList<VPLMBusObject>(); 
		
		for(VPLMBusObject part : selectedParts){
			
			if (MDCollabMatrixUtil.isENOTypeOfProductionPart(ctx, part))
			productionParts.add(part);
		    else
		    developmentParts.add(part);		       
		}
	
		// Single entry: development parts -> production parts
		Map<List<VPLMBusObject>,List<VPLMBusObject>> devProdPartMap =new HashMap<List<VPLMBusObject>,List<VPLMBusObject>>();
		devProdPartMap.put(developmentParts, productionParts);
		return devProdPartMap;
	}

}
