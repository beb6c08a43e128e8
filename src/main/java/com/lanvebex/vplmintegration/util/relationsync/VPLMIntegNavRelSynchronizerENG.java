/*
 * Keeps VPLM instances in line with ENO navigation relationships, and creates new instances from
 * those relationships. synchronize walks each ENO relationship together with its VPLM relationship
 * ids. It connects the mapped path relationship where one is missing, copies mapped attributes
 * through updateAttributes, and collects find numbers and instance ids into two maps that feed
 * VPMUtil.updateTreeOrder. The two public publish overloads work out a count per navigation
 * relationship and pass it to the private publish. That method instantiates the reference that
 * many times, threading a running instance number through every call, while effectivity goes
 * through an overridable hook that does nothing here.
 */
package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegNavRelSyncItf;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Synchronizes or publishes navigation relationships between ENO business items
 * and VPLM instances.
 */
public class VPLMIntegNavRelSynchronizerENG extends VPLMIntegNavRelSynchronizer implements VPLMIntegNavRelSyncItf{

	
    /** 
    * updateAttributes()<br>
    * description: This method updates attributes of the given relationship
    *
    *@param1: context
    *@param2 : session
    *@param3 : refInfo
    *@param4 : fromRel
    *@param5 : toRel
    *@param6 : instance
    *@param7 : instMap
    *@return : TRUE if there is a change or FALSE otherwise
    *@throws : MatrixException
    */	
    protected static boolean updateAttributes(
            Context context, 
            PLMCoreModelerSession session, 
            VPLMIntegParamObject refInfo, 
            Relationship fromRel, 
            Relationship toRel, 
            PLMxRefInstanceEntity instance, 
            Map<PLMxRefInstanceEntity, String> instMap,
            Map reportMap) throws MatrixException {
                VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerENG.updateAttributes");
                boolean bIsChanged = false;
                // Mappings are looked up by the ENO relationship's type name, so each relationship
                // type brings its own list of attribute mappings.
                String sPathAttrMap = fromRel.getTypeName();
                VPLMIntegAttributeMapInfo mapInfo = null;
                for (Object anAttrMap : refInfo.getRelationAttributeMapping(context , sPathAttrMap , true)) {
                    mapInfo = (VPLMIntegAttributeMapInfo) anAttrMap;
                    String fromAttribute = mapInfo.getFromAttributeName();
                    // The find number is never written onto the instance here; its mapped value is
                    // only collected for the tree order step that synchronize runs afterwards.
                    if(!fromAttribute.equals(VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER)) {
                        boolean bTemp = mapInfo.updateAttribute(context, fromRel, toRel, instance);
                        if (bTemp) {
                            // The flag only ever moves from false to true, so a single changed
                            // attribute is enough for the method to report a change.
                            bIsChanged = bTemp;
                        }
                    } else {
                        // The instance becomes the key and the mapped find number the value, in
                        // whatever map the caller passed as instMap.
                        instMap.put(instance, mapInfo.getMappedValue(context, fromRel));
                    }
                }
                //update if there is a change in references attributes
                if (bIsChanged) {
                    try {
                        VPLMIntegTraceUtil.trace(context, "Updating public attributes....");
                        ILifeCycleOperations lifecycleOps = (ILifeCycleOperations) session.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
                        lifecycleOps.updatePublicAttributes(instance);
                    } catch(Exception ex) {
                        BusinessObject busFrom = fromRel.getFrom();
                        String sError = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.VPLMRefUpdateAttr.Failed");
                        String sMsg = SyncReporter.buildErrorReportMessage(context, sError, busFrom);
                        throw new MatrixException(sMsg);
                    }
                } 
                VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerENG.updateAttributes");
                return bIsChanged;
        }
            

    /** 
    * synchronize()<br>
    * description: This method synchronizes ENO Relationships and VPLM instances.
    *
    *@param1: context
    *@param2 : PLMCoreModelerSession
    *@param3 : refInfo - Reference Object
    *@param4 : reporter
    *@param5 : toSync - Relationship mapped with list of Strings
    *@param6 : report map
    *@return
    *@throws : MatrixException
    */	
	@Override
    public void synchronize(Context context, 
             PLMCoreModelerSession session, 
             VPLMIntegParamObject refInfo, 
             SyncReporter reporter, 
             Map<Relationship, List<String>> toSync,
             Map reportMap) throws MatrixException{
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerENG.publish");   
        // Maps each loaded instance to the mapped find number that updateAttributes collects for
        // it.
        Hashtable<PLMxRefInstanceEntity, String> findNumberAttrMap = new Hashtable<PLMxRefInstanceEntity, String>();
        // Maps each loaded instance to its VPLM relationship id. Both maps grow across all entries
        // and are not cleared between them.
        Map<PLMxRefInstanceEntity, String> instMap = new Hashtable<PLMxRefInstanceEntity, String>();        
        Iterator iterator = toSync.entrySet().iterator();
         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            Relationship fromRel = (Relationship)entry.getKey();
            // A null or empty result means this relationship type has no mapped path relationship,
            // and the ids of this entry are not processed.
            String sPathRelationship = refInfo.getRelMappingRelation(context, fromRel.getTypeName(), true);
            if(null != sPathRelationship && !sPathRelationship.isEmpty()){
                //get all relationships connected with given operability
                List<String> allConnectedRels = VPLMxIntegrationUtilities.getRelatedRelIds(context, sPathRelationship, fromRel.toString(), "from");
                List<String> relIds = (List<String>)entry.getValue();
                for (String relId : relIds) {
                    //create PLMxRefInstanceEntity
                    Relationship toRel = new Relationship(relId);
                    // The relationship is opened before the VPLM instance is loaded from it.
                    toRel.open(context);
                    PLMxRefInstanceEntity instance = VPMUtil.loadVPLMInstanceFromRelationship(context, session, toRel);
                    instMap.put(instance, relId);
                    //compare relationship and add
                    if (!allConnectedRels.contains(relId)) {
                        VPMUtil.addMappedRelationship(context, refInfo, fromRel, instance, reportMap);
                    } 
                    //set attribute 
                    boolean bRelationshipChanged = updateAttributes(context, session, refInfo, fromRel, toRel, instance, findNumberAttrMap, reportMap);
                    if (bRelationshipChanged) {
                        // Counts one update per VPLM relationship whose attributes changed, not
                        // one per attribute.
                        reporter.incrNumUpdated();
                    }
                    updateEffectivityExpression(context, session, fromRel, instance, reportMap);
                }
            }                       
            // Runs once per entry, including entries skipped for having no mapping, over
            // everything collected so far, so instances from earlier entries are passed in again
            // on later iterations.
            VPMUtil.updateTreeOrder(context, reportMap, session, findNumberAttrMap, instMap);
        }        
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerENG.synchronize");
    }

    /** 
    * publish()<br>
    * description: This method creates VPLM instances for each VPM-visible navigation relationship.
    *
    *@param1: context
    *@param2 : session
    *@param3 : refInfo
    *@param4 : reporter
    *@param5 : busFromType 
    *@param6 : busToType 
    *@param7 : paths List
    *@param8 : quantity
    *@param9 : sourceReference
    *@param10 : targetReference
    *@param11 : instMap
    *@param12 : maxInstanceNumber
    *@param13 : map containing data for Reports page
    *@return : Hashtable
    *@throws : MatrixException
    */	
    @Override
    public Hashtable publish(Context context, 
             PLMCoreModelerSession session, 
             VPLMIntegParamObject refInfo, 
             SyncReporter reporter, 
             BusinessObject busFromType, 
             BusinessObject busToType, 
             List<Relationship> paths, 
             int quantity ,
             PLMxReferenceEntity sourceReference,
             PLMxReferenceEntity targetReference,
             Map<String, String> instMap,
             int maxInstanceNumber,
             Map reportMap) throws MatrixException{
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerENG.publish");
        int maxInstNumber = maxInstanceNumber;
        for (Relationship relationship : paths) {
            // Relationships not visible to VPM are skipped and create no instances.
            boolean isVPMVisible = MatrixUtil.isMatrixNavigationRelVPMVisible(context, relationship);  
            if(isVPMVisible){
                // The quantity attribute is parsed as a decimal and truncated: 2.0 or 2.7 both
                // give 2, and with quantity 3 that makes 6 instances. A non-numeric value throws
                // NumberFormatException.
                int quantityNav = (int)Double.parseDouble(relationship.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY).getValue());
                int quantityPaths = quantityNav * quantity;
                // Each call returns the next free number, which becomes the start for the next
                // relationship, so instance numbers do not repeat across paths.
                maxInstNumber = publish(context, session, refInfo, reporter, relationship, quantityPaths, maxInstNumber,sourceReference, targetReference, instMap, reportMap);
            }
        }
        
        Hashtable<String, Integer> returnTable = new Hashtable<String, Integer>();
        // The only entry is the next free instance number, which a caller can pass back as
        // maxInstanceNumber.
        returnTable.put("MAX_INST_NUM", maxInstNumber);           
        
        VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.publish");
        return returnTable;
    }

    /** 
    * publish()<br>
    * description: This method creates VPLM instances directly based on the quantity mapped to each navigation relationship.
    *
    *@param1: context
    *@param2 : session
    *@param3 : refInfo
    *@param4 : reporter
    *@param5 : busFromType 
    *@param6 : busToType 
    *@param7 : paths - navigation relationships mapped with quantity
    *@param8 : quantity
    *@param9 : sourceReference
    *@param10 : targetReference
    *@param11 : instMap
    *@param12 : maxInstanceNumber
    *@param13 : map containing data for Reports page
    *@return : Hashtable
    *@throws : MatrixException
    */	
    @Override
    public Hashtable publish(Context context, 
             PLMCoreModelerSession session, 
             VPLMIntegParamObject refInfo, 
             SyncReporter reporter, 
             BusinessObject busFromType, 
             BusinessObject busToType, 
             Map<Relationship, Integer> paths, 
             int quantity ,
             PLMxReferenceEntity sourceReference,
             PLMxReferenceEntity targetReference,
             Map<String, String> instMap,
             int maxInstanceNumber,
             Map reportMap) throws MatrixException{
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerENG.publish");
        int maxInstNumber = maxInstanceNumber;
        Iterator it = paths.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry keyVal = (Map.Entry)it.next();
            Relationship nav = (Relationship)keyVal.getKey();
            // The count is used as given, without the quantity parameter or any VPM visibility
            // check, unlike the list form.
            int val = ((Integer)keyVal.getValue()).intValue();
            // As in the list form, the returned number seeds the next relationship.
            maxInstNumber = publish(context, session, refInfo, reporter, nav, val, maxInstNumber,sourceReference, targetReference, instMap, reportMap);
        }
        
        Hashtable<String, Integer> returnTable = new Hashtable<String, Integer>();
        returnTable.put("MAX_INST_NUM", maxInstNumber);           
        
        VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.publish");
        return returnTable;
    }

    /**
     * Instantiates the VPLM reference the given number of times for one navigation relationship.
     *
     * @return the next free instance number
     */
    private int publish(Context context,
             PLMCoreModelerSession session,
             VPLMIntegParamObject refInfo,
             SyncReporter reporter,
             Relationship relationship,
             int quantity,
             int maxInstanceNumber,
             PLMxReferenceEntity sourceReference,
             PLMxReferenceEntity targetReference,
             Map<String, String> instMap,
             Map reportMap) throws MatrixException {
        int maxInstNumber = maxInstanceNumber;
        // A quantity of zero or less creates nothing and returns the start number unchanged.
        for (int count = 0; count < quantity; count++) {
            // The suffix is the running number: starting at 5 with quantity 3 gives .5, .6 and .7,
            // and the method returns 8.
            PLMxRefInstanceEntity instance = VPMUtil.instantiateVPLMReference(context, session, refInfo, relationship, sourceReference, targetReference, "." + maxInstNumber, instMap, reportMap);
            maxInstNumber++;
            // The success message shows the new instance's PLM_ExternalID attribute.
            SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMInstCreated", (String) instance.getAttributes().get("PLM_ExternalID")), reportMap);
            reporter.incrNumCreated();
            // Called once per created instance, so an override can set effectivity on each new
            // instance.
            updateEffectivityExpression(context, session, relationship, instance, reportMap);
        }
        return maxInstNumber;
    }

    protected boolean updateEffectivityExpression(Context context, 
             PLMCoreModelerSession session, 
             Relationship currentRel,  
             PLMxRefInstanceEntity instance, 
             Map reportMap) throws MatrixException {
        // Overridable hook: here it changes nothing and reports no update.
        return false;
    }

	/**
	 * Not supported by this synchronizer.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public void synchronize(Context context, PLMCoreModelerSession session, VPLMIntegParamObject refInfo,
			SyncReporter reporter, Map<Relationship, List<Relationship>> path2Sync, BusinessObject vplmRoot, Map reportMap) throws MatrixException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Not supported by this synchronizer.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public Hashtable publish(Context context, PLMCoreModelerSession session, VPLMIntegParamObject refInfo, SyncReporter reporter, BusinessObject busFromType, BusinessObject busToType, List<Relationship> paths, int quantity, BusinessObject sourceReference, BusinessObject targetReference, Map reportMap) throws MatrixException {
		throw new UnsupportedOperationException("Not supported.");
	}

}
