package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegNavRelSyncItf;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

/**
 * Connects many VPM path relationships to one ENO navigation relationship. The instance-based
 * overloads throw.
 */
public class VPLMIntegNavRelSynchronizerVPMManyToOne extends VPLMIntegNavRelSynchronizerVPLM implements VPLMIntegNavRelSyncItf{

	public VPLMIntegNavRelSynchronizerVPMManyToOne(boolean hasConfigContext) {
		super(hasConfigContext);
	}
	
	/**
	 * This method gets Attribute of a Relationship with minimum Tree Order.
	 * 
	 * @param context
	 * @param relationships
	 * @return : attribute       
	 * @throws matrix.util.MatrixException
	 */
    private static Attribute getAttrWithMinTreeOrder(Context context, List<Relationship> relationships) throws MatrixException {
        // Starting from Double.MAX_VALUE lets the first tree order found become the minimum. Paths
        // without the attribute are skipped, ties keep the first one, and null is returned when no
        // path has a tree order.
        double d_TreeOrder = Double.MAX_VALUE;
        Attribute minAttr = null;
        for (Relationship rel : relationships) {
            rel.open(context);
            Attribute attTreeorder = rel.getAttributeValues(context, IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER, true);
            if(null != attTreeorder) {
                // Tree order must parse as a double, otherwise NumberFormatException is thrown.
                double d_Temp = Double.parseDouble(attTreeorder.getValue());
                if(d_TreeOrder > d_Temp) {
                    d_TreeOrder = d_Temp;
                    minAttr =  attTreeorder;
                }
            }
        }
        return minAttr;
     }

	/**
	 * This method decides if Find number is to updated or not.
	 * 
	 * @param findNumber
	 * @param treeOrder
	 * @return : true or false       
	 */
    private static boolean isFNUpdateRequired(String findNumber, String treeOrder) {
        boolean update = true;
        // Compares against half the tree order, truncated. "20.0" and "21" both give "10".
        String sTOrder = String.valueOf((int)(Double.parseDouble(treeOrder)/2));
        update = !findNumber.equals(sTOrder);
        return update;
    }

	/**
	 * This method updates Find Number of a Relationship.
	 * 
	 * @param context
	 * @param relationships
	 * @param connectedRel       
	 * @throws matrix.util.MatrixException
	 */
    protected static void updateFindNumber(Context context, List<Relationship> relationships, Relationship connectedRel) throws MatrixException {
        Attribute attTreeOrder = getAttrWithMinTreeOrder(context, relationships);
        Attribute attFindNumber = connectedRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER);
        // Nothing is changed when no path has a tree order or the connected relationship has no
        // find number attribute.
        if((null != attTreeOrder) && (null != attFindNumber)){
            String strFN = attTreeOrder.getValue();
            String val = attFindNumber.getValue();
            // Updates only when the find number matches neither the raw tree order nor half of it.
            // With tree order "20", find number "10" is kept, while "7" becomes "20".
            boolean isUpdateRequired =!val.equals(strFN) && isFNUpdateRequired(val, strFN);
            if(isUpdateRequired){
                attFindNumber.setValue(strFN);
                AttributeList list = new AttributeList();
                list.addElement(attFindNumber);
                connectedRel.setAttributeValues(context, list);
            }                        
        }        
    }

	/**
	 * This method synchronizes ENO Relationships and VPM path relationships.
	 * 
	 * @param context
	 *            Context : User's Context.
	 * @param session
	 *            PLMCoreModelerSession :Session
	 * @param refInfo
	 *            Reference Object.
	 * @param reporter
	 *            Logger
	 * @param path2Sync
	 *            Map of ENO Relationship to the VPM path relationships to connect to it
	 * @param vplmRoot
	 *            VPLM root
	 * @param reportMap
	 *            Map of messages and errors to be displayed on report page.
	 * @throws MatrixException
	 *             If the operation fails.
	 */
	@Override
    public void synchronize(Context context, 
            PLMCoreModelerSession session, 
            VPLMIntegParamObject refInfo, 
            SyncReporter reporter, 
            Map<Relationship, List<Relationship>> path2Sync, 
            BusinessObject vplmRoot, Map reportMap) throws MatrixException{
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMManyToOne.synchronize");
        Relationship fromRelStore = null;
        List<Relationship> paths = null;
        String vplmFacetName = null;
        List<String> connectedRels = null;
        //iterate through given relationships
        for(Map.Entry<Relationship, List<Relationship>> entry : path2Sync.entrySet()) {
            fromRelStore = entry.getKey();
            List<Relationship> relationshps = entry.getValue();
            // Each path list must be non-empty.
            Relationship tempRel = relationshps.get(0);
            // The facet name is resolved once, from the first path of the first entry, and reused
            // for all entries.
            if (null == vplmFacetName) {
                String rlType = getRelationshipTypeName(context, tempRel);
                vplmFacetName = refInfo.getRelMappingRelation(context, rlType, false);
            }                
            //get the mapped relationship, if doesn't exists then nothing to be done here
            if((null != vplmFacetName) && !vplmFacetName.isEmpty()){
                String browseFromId = fromRelStore.toString();
                connectedRels = VPLMxIntegrationUtilities.getRelatedRelIds(context, vplmFacetName, browseFromId, "from");
                List<String> connectedRelPIds = VPLMxIntegrationUtilities.getPhysicalIdsFromRelIds(context, connectedRels);
                for(Relationship rel : relationshps) {
                    rel.open(context);
                    String currentId = rel.toString();
                    String substring = VPLMxIntegrationUtilities.getPhysicalIdFromRelId(context, currentId);
                    // Both relationship ids and physical ids are checked, so a path already
                    // connected under either form is not connected twice.
                    if (!connectedRels.contains(currentId) && !connectedRelPIds.contains(substring)) {
                        VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, vplmFacetName, browseFromId, currentId);
                    }
                    // Paths of this entry go into one list, and find number is computed over
                    // them for this entry's navigation relationship.
                    if(null == paths) 
                        paths = new ArrayList<Relationship>(path2Sync.size());
                    paths.add(rel);
                }
                if(null != paths) {
                    updateFindNumber(context, paths, fromRelStore);
                    paths = null;
                }
            } else {
                // The facet name is resolved only once, so this happens on the first entry. paths
                // stays null and find number is not touched.
                break;
            }
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMManyToOne.synchronize");
    }

	/*
	 * Connects the mapped navigation relationship and synchronizes it with the given paths.*/
	@Override
	public Hashtable publish(Context context, PLMCoreModelerSession plmSession, VPLMIntegParamObject refInfo, SyncReporter reporter, BusinessObject busFromType, BusinessObject busToType, List<Relationship> paths, int quantity, BusinessObject sourceReference, BusinessObject targetReference, Map reportMap) throws MatrixException {
	    VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMManyToOne.publish");
	    Hashtable returnTable = new Hashtable();
	    // Source and target references serve as the from and to objects of the new navigation
	    // relationship.
	    Map<Relationship, List<Relationship>> navMappedPathMap = createMappedNavigationRelation(context, refInfo, reporter, sourceReference, targetReference, paths, quantity, reportMap);
	    synchronize(context, plmSession, refInfo, reporter, navMappedPathMap, busToType, reportMap);
	    VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMManyToOne.publish");
	    // Returns an empty table, with no MAX_INST_NUM entry.
	    return returnTable;	    
	}

	/**
	 * This method creates a Relationship.
	 * 
	 * @param context : context
	 * @param refInfo : Reference Object.
	 * @param reporter : Logger
	 * @param busFromType : busFromType
	 * @param busToType : busToType
	 * @param paths : path relationship
	 * @param quantity : quantity
	 * @param reportMap : Map of messages and errors to be displayed on report page.
	 * @throws matrix.util.MatrixException
	 */
    private static Map<Relationship, List<Relationship>> createMappedNavigationRelation(Context context,
            VPLMIntegParamObject refInfo, 
            SyncReporter reporter, 
            BusinessObject busFromType, 
            BusinessObject busToType, 
            List<Relationship> paths, 
            int quantity,
            Map reportMap)
            throws MatrixException {
        Map<Relationship, List<Relationship>> navMappedPathMap = new HashMap<Relationship, List<Relationship>>();
        // The navigation relationship type is chosen by the from object's type.
        String strNavtype = refInfo.getNavigationRelation(context, busFromType.getTypeName());
        RelationshipType busRelType = new RelationshipType(strNavtype);
        busRelType.open(context, true);
        // Creates a new relationship on each call.
        Relationship navRel = busFromType.connect(context, busRelType, true, busToType);
        SyncReporter.addMessageToReport(context, reportMap, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMAdd", SyncReporter.getBOTNRString(busToType));
        reporter.incrNumCreated();
        navRel.open(context);
        int size = paths.size();

        Attribute quantityAttribute = navRel.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
        if (null != quantityAttribute) {
            // Quantity is path count times quantity: 3 paths with quantity 2 give "6". It is
            // skipped when the relationship has no quantity attribute.
            quantityAttribute.setValue(String.valueOf(size*quantity));
            AttributeList list = new AttributeList();
            list.addElement(quantityAttribute);
            navRel.setAttributeValues(context, list);
        }
        // The single entry pairs the new navigation relationship with every given path.
        navMappedPathMap.put(navRel, paths);
        return navMappedPathMap;
    }

    /**
     * Instance-based overloads do not apply to this path-relationship synchronizer.
     */
    @Override
    public Hashtable publish(Context context, PLMCoreModelerSession session, VPLMIntegParamObject refInfo, SyncReporter reporter, BusinessObject busFromType,
            BusinessObject busToType, List<Relationship> paths, int quantity, PLMxReferenceEntity sourceReference,
            PLMxReferenceEntity targetReference, Map<String, String> instMap, int maxInstanceNumber, Map reportMap) throws MatrixException {
        throw new UnsupportedOperationException("SEVERE: Not supported.");
    }

    @Override
    public void synchronize(Context context, PLMCoreModelerSession session, VPLMIntegParamObject refInfo, SyncReporter reporter, Map<Relationship, List<String>> toSync, Map reportMap) throws MatrixException {
        throw new UnsupportedOperationException("SEVERE: Not supported yet.");
    }

    @Override
    public Hashtable publish(Context context, PLMCoreModelerSession session, VPLMIntegParamObject refInfo, SyncReporter reporter, BusinessObject busFromType,
            BusinessObject busToType, Map<Relationship, Integer> paths, int quantity, PLMxReferenceEntity sourceReference,
            PLMxReferenceEntity targetReference, Map<String, String> instMap, int maxInstanceNumber, Map reportMap) throws MatrixException {
        throw new UnsupportedOperationException("SEVERE: Not supported yet.");
    }

}
