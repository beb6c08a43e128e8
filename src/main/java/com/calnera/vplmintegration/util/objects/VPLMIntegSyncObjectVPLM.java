package com.calnera.vplmintegration.util.objects;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * This class will contains all the data from the VPM side which needs to be synced in MATRIX
 */

public class VPLMIntegSyncObjectVPLM extends VPLMIntegSyncObject
{ 
    // the reference of the object on the VPM side
    private PLMxReferenceEntity srcSyncRefObj=null;

    // list of the instance of parent object
    private final List<String> srcInstanceCnxIds=new ArrayList();

    // is the VPLM object visible in the BOM
    private boolean m_isVPLMBOVisibleInBOM=true;

    // result string of the Expand command on the source Store
    private String m_ChildAndRelIdsString=null;

    // is the VPLM object Store controlled
    private boolean m_isVPLMControlled=false;

    // result string of the Expand command of the related Matrix object
    private String m_mappingExpandResult=null;

    // Pointer on the StringTokenizer used for the related Matrix object
    private StringTokenizer m_mapExpandstrTok=null;

    // is the VPLM parent object Store controlled
    private boolean m_isParentVPLMControlled=false;

    // Parametrs object
    private VPLMIntegParamObject paramObject=null;
    
    private String m_matrixNavRelationType = null;
    
    private String m_cloneOriginID=null;

    /**
     * Map which contains the key => related matrix object Id / value id the mapping relationship 
     * between the 2 objects
     */
    private final Map<String, String> m_mapRelIdTable=new Hashtable();

    /**
     * Map which contains the key => related matrix object Id / value id the Modified 
     * status of the relationship between the 2 objects
     */
    private final Map<String, String> m_mapRelsModifiedTable=new Hashtable();
    
    /**
     * List which contains the related Matrix BOs which are not kept for the sync because
     * another related BO of the same type is a Production part
     */ 
    private final List<String> relatedNonSyncMatrixBOs=new ArrayList();
    
	/**
	 * Map which contains the key => VPM child object Id / value list of 
	 * instanceIds in the current VPM context
	 */
	Map<String, List<String>> m_childInstanceTable=null;

	/**
	 * Map which contains the key => instance / parid is the quantity in the
	 * current VPM context
	 */
	Map<String, Integer> m_instanceQuantityTable=null;

	/**
	 * Map which contains the key => VPM child object Id / value sync status for the child
	 */
	Map<String, Boolean> m_childSyncStatusTable=null;
	
	private BusinessObject srcActualParentObj=null;
    
    

    public VPLMIntegSyncObjectVPLM(Context context,PLMCoreModelerSession session,VPLMIntegParamObject paramObject, BusinessObject srcSyncBusObj, BusinessObject srcParentBusObj,BusinessObject tgtParentBusObj,List<String> instanceCnxIds,boolean m_isParentVPLMControlled, boolean srcParentIsPhantom) throws MatrixException
    {
        super(context,session,srcParentBusObj,srcSyncBusObj, tgtParentBusObj,srcParentIsPhantom);
        if (null!=instanceCnxIds)
        {
            srcInstanceCnxIds.addAll(instanceCnxIds);
        }
        this.m_isParentVPLMControlled=m_isParentVPLMControlled;
        this.paramObject=paramObject;
        init();
    }

    private void init() throws MatrixException
    {
    	m_isVPLMBOVisibleInBOM=VPMUtil.isVPLMBOVisibleInBOM(context,srcSyncBusObj);
        srcNavigationCnxType=paramObject.getNavigationRelation(context,srcSyncBusObj.getTypeName());
        synchronizationCnxType=paramObject.getMappingRelation(context,srcSyncBusObj.getTypeName());
        m_isVPLMControlled=Boolean.parseBoolean(srcSyncBusObj.getAttributeValues(context, IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED).getValue());
        m_cloneOriginID=VPMUtil.getVPLMCloneInformation(context,srcSyncBusObj);
        // The clone origin id is kept only while that object still exists. Otherwise it becomes
        // null and getCloneOriginPublishedId returns null.
        BusinessObject cloneOrigin=new BusinessObject(m_cloneOriginID);
        if (!cloneOrigin.exists(context))
            m_cloneOriginID=null;
    }
    
    
    /**
     * Reset Parent related data
     * @param srcParentBusObj
     * @param tgtParentBusObj
     * @param cnxIds
     * @param srcParentIsPhantom
     * @throws MatrixException
     */
    public void initParentData(BusinessObject srcParentBusObj,BusinessObject tgtParentBusObj,List<String> cnxIds, boolean srcParentIsPhantom) throws MatrixException 
    {
        this.srcParentBusObj=srcParentBusObj;
        // The parents are opened here so that later reads on them can run without opening them
        // again.
        if (null!=this.srcParentBusObj)  this.srcParentBusObj.open(context);
        this.tgtParentBusObj=tgtParentBusObj;
        if (null!=this.tgtParentBusObj)  this.tgtParentBusObj.open(context);
        // The instance ids are replaced, not merged. Quantities already stored in the child tables
        // were computed from the earlier instance count and are not rebuilt here.
        srcInstanceCnxIds.clear();
        if (null!=cnxIds)   srcInstanceCnxIds.addAll(cnxIds);
        this.srcParentIsPhantom=srcParentIsPhantom;
    }

    private void setChildAndRelIdString() throws MatrixException
    {
    	// Comma-separated type pattern, so the expansion returns children of either type.
    	String VPMRelType = new StringBuilder(IRPCNaming.TYPE_PLMCOREREFERENCE).append(",").append("MCAD Model").toString();
        m_ChildAndRelIdsString=VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context,srcSyncBusObj.getObjectId(), srcNavigationCnxType, "from" ,VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED),VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED), VPMRelType);
    }

    private void setMappingStringToken() throws MatrixException
    {
        // The mapping expand result is queried once and cached until reset. The tokenizer is
        // rebuilt on every call so that each pass starts from the first line.
        if (null==m_mappingExpandResult)
        {
            m_mappingExpandResult=VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context,srcSyncBusObj.getObjectId(),synchronizationCnxType, "to", null,"modified", null);
        }
        m_mapExpandstrTok = new StringTokenizer(m_mappingExpandResult, "\n");
    }

    public void resetRelatedMatrixObjectData()
    {
        m_mappingExpandResult=null;
        m_mapExpandstrTok=null;
        // Clearing these makes the next getTargetBusObjs parse the mapping expand result again.
        tgtSyncBusObjs.clear();
        m_mapRelIdTable.clear();
        m_mapRelsModifiedTable.clear();
        relatedNonSyncMatrixBOs.clear();
    }

    public void setRelatedMatrixObjectData(List<String> objectIds) throws MatrixException
    {
        if (null!=objectIds)
        {
        	BusinessObject matrixObject=null;
            for (String objectId:objectIds)
            {
            	matrixObject = new BusinessObject(objectId);
            	matrixObject.open(context, true);
            	tgtSyncBusObjs.add(matrixObject);
            }
            // The navigation relation is taken from the type of the last object in the list. An
            // empty list leaves it unchanged.
            if(matrixObject!=null)
            	m_matrixNavRelationType = paramObject.getNavigationRelation(context,matrixObject.getTypeName());
        }
    }
    
    private void setRelatedMatrixObjectData() throws MatrixException
    {  
        boolean isKindOfPart=false;
        Hashtable<String, List> typeTable=null;
        StringTokenizer stringToken=getMapExpandStringToken();
        int nbrLeft=stringToken.countTokens();
        if (nbrLeft>1)
        {
            String type=paramObject.getMappedType(context, srcSyncBusObj.getTypeName(), false, srcSyncBusObj.getObjectId(context));
            isKindOfPart=VPLMxIntegDictionaryUtilities.isKindOf(context, DomainConstants.TYPE_PART,type);
        }
        String lineResult=null;
        List objectList=new ArrayList();
        String id, relationshipId,modifiedStatus;
        while(stringToken.hasMoreTokens())
        {
            lineResult = stringToken.nextToken();
            StringTokenizer strTok = new StringTokenizer(lineResult, "|");
            // Each line has the form level|relType|direction|id|relId|modified. The first three
            // fields are skipped.
            strTok.nextToken(); //Command Level
            strTok.nextToken(); //Rel Type
            strTok.nextToken(); //Rel Direction = to
            id=strTok.nextToken();//Matrix BO id
            relationshipId=strTok.nextToken();
            modifiedStatus=strTok.nextToken();
            // With a single mapped object, it is kept as is. With more than one, objects carrying
            // clone information are dropped, and part types are grouped by type name so that
            // Production parts can be preferred.
            if (nbrLeft>1)
            {
                BusinessObject busObj=new BusinessObject(id);
                busObj.open(context);
                if (null==MatrixUtil.getCloneInformation(context, busObj)) 
                {
                    m_mapRelIdTable.put(id, relationshipId);
                    m_mapRelsModifiedTable.put(id, modifiedStatus);
                    if (isKindOfPart)
                    {
                        List typeObjects=null;
                        if (null==typeTable)
                        {
                            typeTable=new Hashtable<String, List>();
                        }
                        else
                        {
                            typeObjects=typeTable.get(busObj.getTypeName());
                        }
                        if (null==typeObjects)
                        {
                            typeObjects=new ArrayList();
                        }
                        typeObjects.add(id);
                        typeTable.put(busObj.getTypeName(), typeObjects);
                    }
                    else
                    {
                        objectList.add(id);
                    }
                }
                busObj.close(context);
            }
            else
            {
                m_mapRelIdTable.put(id, relationshipId);
                m_mapRelsModifiedTable.put(id, modifiedStatus);
                objectList.add(id);
            }
        }
        if (isKindOfPart)
        {
            if (null!=typeTable)
            {
                for (List bos:typeTable.values())
                {
                    // Within a group of the same type, only the Production parts are kept and the
                    // rest are recorded as non-synced. If no member of the group is a Production
                    // part, the whole group is kept.
                    if (bos.size()>1)
                    {
                        boolean isProductionPart=false;
                        List<String> removedBoIds=new ArrayList(bos.size());
                        for (Object object:bos)
                        {
                            if (MatrixUtil.isProductionPart(context, (String)object)) 
                            {
                                objectList.add(object);
                                isProductionPart=true;
                            }
                            else
                            {
                                removedBoIds.add((String)object);
                            }
                        }
                        if (!isProductionPart)
                        {
                            objectList.addAll(bos);
                        }
                        else
                        {
                            // These ids are left out of the targets but are still removed by
                            // deleteAllTargetObjs.
                            relatedNonSyncMatrixBOs.addAll(removedBoIds);
                        }
                    }
                    else
                    {
                        objectList.add(bos.get(0));
                    }
                }
            }
        }
        setRelatedMatrixObjectData(removeNewlyCreatedRevisions(objectList));
    }
    
    /**
     * When the list contains 2 revisions of the same part (same type, name and policy),
     * the one placed later in the revision list is removed
     * @param objectList
     * @throws MatrixException
     */
    private List<String> removeNewlyCreatedRevisions(List<String> objectList) throws MatrixException{
    	// The input list is copied so that removals do not disturb the loop over the original
    	// list.
    	List<String> relatedObjectList=new ArrayList<String>();
    	relatedObjectList.addAll(objectList);
    	Hashtable<String, String[]> typeNamePolicyTable=new Hashtable<String, String[]>();
    	for (String id : objectList) {
			BusinessObject relatedBusObj=new BusinessObject(id);
			relatedBusObj.open(context);
			
			Policy pol=relatedBusObj.getPolicy(context);
			pol.open(context);
			String rev=relatedBusObj.getRevision();
			String[]data={id,rev};
			
			StringBuffer key=new StringBuffer(relatedBusObj.getTypeName()).append(relatedBusObj.getName()).append(pol.getName());
			
			// The key joins type, name and policy. A second id with the same key means two
			// revisions of the same object are both mapped.
			if(typeNamePolicyTable.containsKey(key.toString())){
				
				//We Have found 2 Objects with same type name and policy - Special Case is Found
				String []dataTemp=typeNamePolicyTable.get(key.toString());
				String firstId=dataTemp[0];
				String firstRev=dataTemp[1];
				
				BusinessObjectList revisionList=relatedBusObj.getRevisions(context);
				int firstObjectIndex=0;
				int secondObjectIndex=0;
				int i=0;
				BusinessObject revBusObj=null;
				String revBusObjId="";
				for (Iterator iterator = revisionList.iterator(); iterator
						.hasNext();) {
					 revBusObj = (BusinessObject) iterator
							.next();
					 revBusObjId=revBusObj.getObjectId(context);
					if(revBusObjId.equalsIgnoreCase(id))
						firstObjectIndex=i;
					else if(revBusObjId.equalsIgnoreCase(firstId))
						secondObjectIndex=i;
					i++;
				}
				
				String toBeRemovedId="";
				// The id that sits later in the revision sequence is dropped. When both indices
				// are equal, for example when neither id is found, the id is empty, matches no
				// entry, and both ids are kept.
				if(firstObjectIndex>secondObjectIndex)
					toBeRemovedId=id;
				else if(firstObjectIndex<secondObjectIndex)
					toBeRemovedId=firstId;
				
				//Remove the Id in the relatedObjectList;
				relatedObjectList.remove(toBeRemovedId);
				
				VPLMIntegTraceUtil.trace(context, "******************Special case********************");
				VPLMIntegTraceUtil.trace(context, "RelatedObjects List contains two entries from same Part with two different revisions");
				VPLMIntegTraceUtil.trace(context, "1) id = "+id+ " ; TypeNamePolicy = "+key.toString()+" ; Revision = "+rev);
				VPLMIntegTraceUtil.trace(context, "2) id = "+firstId+ " ; TypeNamePolicy = "+key.toString()+" ; Revision = "+firstRev);
				VPLMIntegTraceUtil.trace(context, "Removed Id = "+toBeRemovedId);
				VPLMIntegTraceUtil.trace(context, "******************Special case********************");
				
				
			}
			else{
				typeNamePolicyTable.put(key.toString(), data);
			}
			pol.close(context);
			relatedBusObj.close(context);
		}
    	
		return relatedObjectList;
	}
    
    public void setSyncStatusForChild(String childObjId) 
    {
    	// Only TRUE is ever stored. A child that was never marked reads as false in
    	// getSyncStatusForChild.
    	Boolean syncStatus=Boolean.TRUE;
        if (null==m_childSyncStatusTable)
        {
        	m_childSyncStatusTable=new Hashtable();
        }
        m_childSyncStatusTable.put(childObjId, syncStatus);
    }


	/**
	 * Method to create table with the key => child Id / value list of instancedId
	 * / quantity
	 * @throws MatrixException
	 */
	private void createChildAndRelIdTable() throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegSyncObjectMatrix.createChildMatrixRelIdTable");
		if (null==m_ChildAndRelIdsString) 	setChildAndRelIdString();
		StringTokenizer stringToken = new StringTokenizer(m_ChildAndRelIdsString, "\n");
		while (stringToken.hasMoreTokens()) 
		{
			while (stringToken.hasMoreTokens()) 
			{
				String vpmRelId = "";
				String xPathString = "";
				String lineResult = stringToken.nextToken();
				
				StringTokenizer strTok = new StringTokenizer(lineResult, "|");
				String childVPMid = "";
				String relationshipId="";
				// The longer line form carries one extra field after the child id, so the
				// relationship id is the sixth token rather than the fifth. Both forms read the
				// fourth token as the child id.
				if(strTok.countTokens()>6){
					strTok.nextToken();
					strTok.nextToken();
					strTok.nextToken();
					childVPMid=strTok.nextToken();
					strTok.nextToken();
					relationshipId=strTok.nextToken();
					strTok.nextToken();
					
				}else{
					strTok.nextToken();
					strTok.nextToken();
					strTok.nextToken();
					childVPMid=strTok.nextToken();
					relationshipId=strTok.nextToken();
					strTok.nextToken();
				}
				
				// One child can be reached through several instances, so each child id maps to a
				// list. Every relationship id on its line is appended to that list.
				List instanes = m_childInstanceTable.get(childVPMid);
				if (null == instanes) 
				{
					instanes = new ArrayList();
					m_childInstanceTable.put(childVPMid, instanes);
				}
				instanes.add(relationshipId);
				Relationship vpmRel=new Relationship(relationshipId);
				boolean isVPLMRelVisible = VPMUtil.isVPLMNavigationRelVisibleInBOM(context,vpmRel);
				int parid=1;
				// The quantity is 1 unless the instance relation is visible in the BOM while this
				// object is not. In that case the quantity is the number of parent instance ids.
				// For example, 3 parent instances give this instance a quantity of 3.
				if (isVPLMRelVisible && !isVPLMBOVisibleInBOM())  parid=srcInstanceCnxIds.size();
				Integer quantityInteger=parid;
				m_instanceQuantityTable.put(relationshipId, quantityInteger);
			}
		}
	}

	/**
	 * Method to create table with the key => child Id / value list of instancedId
	 * / quantity
	 * @throws MatrixException
	 */
	private void createChildInstanceTable() throws MatrixException
	{
		// The child tables are built once, on first use. The quantity table is created alongside
		// the instance table, so each one is only read after the other exists.
		if (null==m_childInstanceTable)
		{
			m_childInstanceTable=new Hashtable();
			m_instanceQuantityTable=new Hashtable();
			createChildAndRelIdTable();
		}
	}
	
	/**
     * Method to get the list of Instances of this VPM object keys are the child VPM ID
     * @return Map
     */
	public Map<String, List<String>> getChildIdInstanceIdTable() throws MatrixException
	{
		createChildInstanceTable();
		return m_childInstanceTable;
	}

	
	/**
     * Method to get the list of instances of this VPM Object to a particular child object
     * @param childId
     * @return List
     */
	public List<String> getInstanceIdListForChild(String childId) throws MatrixException
	{
		createChildInstanceTable();
		return m_childInstanceTable.get(childId);
	}

    
	/**
     * Method to get the total list of instances to a particular child
     * @param childId
     * @return List
     */
	public List<String> getExpandedInstanceIdListForChild(String childId) throws MatrixException
	{
		createChildInstanceTable();
		List vpmCnxIds=m_childInstanceTable.get(childId);
		List totalVpmCnxIds=new ArrayList();
		// The child id must be a key of the child table. For an unknown id the list is null and
		// the loop throws NullPointerException.
		for (Object vpmCnxId:vpmCnxIds)
		{
			totalVpmCnxIds.addAll(getExpandedIdListForInstance((String)vpmCnxId));
		}
		return totalVpmCnxIds;
	}
    
	/**
     * Method to get the list of instance repeated as the parid value
     * @param vpmCnxId
     * @return List
     */
	public List<String> getExpandedIdListForInstance(String vpmCnxId) throws MatrixException
	{
		createChildInstanceTable();
		List totalVpmCnxId=new ArrayList();
		// Unboxing a missing quantity throws NullPointerException, so the id must be an instance
		// id recorded by createChildAndRelIdTable.
		int quantity=m_instanceQuantityTable.get(vpmCnxId);
		// For a quantity of 3, the same instance id is returned three times.
		for (int i=0;i<quantity;i++)
		{
			totalVpmCnxId.add(vpmCnxId);
		}
		return totalVpmCnxId;
	}

	/**
     * Method to get the sum of the quantity for all the instance to a particular child
     * @param childId
     * @return int
     */
	public int getTotalChildQuantity(String childId) throws MatrixException
	{
		createChildInstanceTable();
		List vpmCnxIds=m_childInstanceTable.get(childId);
		int result=0;
		// This sums the quantities of all instances of the child. For example, instances with
		// quantities 1 and 3 give 4.
		for (Object object:vpmCnxIds) 
		{
			result+=m_instanceQuantityTable.get((String)object);	
		}
		return result;
	}
    
	/**
     * Method to get the quantity of an instance
     * @param instanceId
     * @return int
     */
	public int getInstanceQuantity(String instanceId) throws MatrixException
	{
		createChildInstanceTable();
		return m_instanceQuantityTable.get(instanceId);
	}





    /**
     * This Method will return the reference object of the VPM object to sync
     * @return PLMxReferenceEntity
     */
    public PLMxReferenceEntity getSourceRefObj() throws MatrixException
    {
        if (null==srcSyncRefObj&&null!=srcSyncBusObj)
            srcSyncRefObj=VPMUtil.loadVPLMReference(context, session, srcSyncBusObj);
        return srcSyncRefObj;
    }

    /**
     * This method returns all the the related matrix object which need to be sync with this object
     * @return List
     */
    @Override
    public List<BusinessObject> getTargetBusObjs() throws MatrixException
    {
        // An empty list triggers a rebuild. If nothing maps, the cached expand result is parsed
        // again on every call.
        if (tgtSyncBusObjs.isEmpty())
        {
            setRelatedMatrixObjectData();
        }
        return tgtSyncBusObjs;
    }

    /**
     * This method return a map which contains the relation id between this matrix object and the corresponding source object
     * @return Map
     */
    public Map<String, String> getMapRelIdTable() throws MatrixException
    {
        if (tgtSyncBusObjs.isEmpty())	setRelatedMatrixObjectData();
        return m_mapRelIdTable;
    }

    /**
     * This method return a map which contains the modified status between this matrix object and the corresponding source object
     * @return Map
     */
    public Map<String, String> getMapRelsModifiedTable() throws MatrixException
    {
        if (tgtSyncBusObjs.isEmpty()) setRelatedMatrixObjectData();
        return m_mapRelsModifiedTable;
    }

    /**
     * Delete all the related matrixObjects
     * @param synchroReport
     * @param matrixParam
     * @throws MatrixException
     */
    public void deleteAllTargetObjs(SyncReporter synchroReport,Map matrixParam) throws MatrixException
    {
        for (BusinessObject tgtBO:tgtSyncBusObjs)
        {
            // Each deleted target is counted and reported. The non-synced objects removed below
            // are neither counted nor reported.
            tgtBO.remove(context);
            synchroReport.incrNumDeleted();
            SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.M1BODeleted",tgtBO.getTypeName()+' '+tgtBO.getName()+' '+tgtBO.getRevision()), matrixParam);
        }
        tgtSyncBusObjs.clear();
        m_mapRelIdTable.clear();
        m_mapRelsModifiedTable.clear();
        // An empty, non-null result stops setMappingStringToken from querying again. A later
        // getTargetBusObjs then parses no lines and finds no targets.
        m_mappingExpandResult="";
        m_mapExpandstrTok = new StringTokenizer(m_mappingExpandResult, "\n");
        for (String boId:relatedNonSyncMatrixBOs)
        {
        	BusinessObject bo=new BusinessObject(boId);
        	bo.remove(context);
        }
        relatedNonSyncMatrixBOs.clear();
    }

    /**
     * this method returns the navigation relationship of the related matrix objects
     * @return String
     */
    public String getMatrixNavRelationType()
    {
    	return m_matrixNavRelationType;
    }

    /**
     * this method returns if the parent object is Store controlled
     * @return boolean
     */
    public boolean isParentVPLMControlled()
    {
        return m_isParentVPLMControlled;
    }

    /**
     * this method returns if this vpm object is visible in the bom
     * @return boolean
     */
    public boolean isVPLMBOVisibleInBOM()
    {
    	return m_isVPLMBOVisibleInBOM;
    }

    /**
     * this method returns if the Store object is Store controlled
     * @return boolean
     */
    @Override
    public boolean isSourceHaveControl()
    {
        return m_isVPLMControlled;
    }   

    /**
     * this method returns the expand result of this Store object, if the result has not been call it call it
     * @return String
     */
    public String getVPLMExpandResult() throws MatrixException
    {
        if (null==m_ChildAndRelIdsString) setChildAndRelIdString();
        return m_ChildAndRelIdsString;
    }

    /**
     * this method returns a tokenizer over the lines of the mapping expand result of the source object
     * @return StringTokenizer
     */
    private StringTokenizer getMapExpandStringToken() throws MatrixException
    {
        setMappingStringToken();
        return m_mapExpandstrTok;
    }

    /**
     * this method returns the list of the instance of the parent object
     * @return List
     */
	public List<String> getVpmInstanceCnxIds() 
	{
		return srcInstanceCnxIds;
	}
	
	/**
	 * Method returning the original source object id (second level of cloning)
	 * @return VpmCloneId
	 * @throws MatrixException
	 */
	public String getCloneOriginPublishedId() throws MatrixException
	{
		String publishedId=null;
		if (m_cloneOriginID!=null&&!m_cloneOriginID.isEmpty())
		{
			List cloneObjects=VPLMxIntegrationUtilities.getRelatedBusIds(context, m_cloneOriginID, getSynchronizationCnxType(), "to", null);
			// A published id is returned only when exactly one object is related through the
			// synchronization relation. Zero matches or several matches both give null.
			if (cloneObjects.size()==1) publishedId= (String)cloneObjects.get(0);
		}
		return publishedId;
	}

	/**
	 * Method providing information that the vpm object is a new clone of an published object
	 * based on the fact that there is no related object to be updated and there is a clone relationship
	 * the clone object is not a new revision or a new version
	 * @return true if the vpm object is a new clone of a published object
	 * @throws MatrixException
	 */
	public boolean isANewCloneOfAPublishedObject() throws MatrixException
	{
		boolean isClone=false;
		// This reads the target list as it is currently loaded and does not load it. The object
		// counts as a new clone only when it also has no previous major or minor revision.
		if (tgtSyncBusObjs.isEmpty() && null!=getCloneOriginPublishedId())
		{
			Stack majorRevisions=VPLMIntegRevisionUtil.getAllPreviousMajorRevisionIds(context, srcSyncBusObj);
			Stack minorRevisions=VPLMIntegRevisionUtil.getAllPreviousMinorRevisionIds(context, srcSyncBusObj);
			if (majorRevisions.isEmpty()&&minorRevisions.isEmpty()) isClone=true;
		}
		return isClone;
	}


	
	public boolean getSyncStatusForChild(String childId) 
	{
        boolean isSynch=false;
        if (null!=m_childSyncStatusTable)
        {
        	Boolean result=m_childSyncStatusTable.get(childId);
        	if (null!=result)
            isSynch=result;
        }
        return isSynch;
	}
	
	
	public BusinessObject getSourceActualParentBusObj()
	{
		return srcActualParentObj;
	}
	
	public void setSourceActualParentBusObj(BusinessObject obj) throws MatrixException
	{
		srcActualParentObj=obj;
		// A null parent is stored as is and not opened.
		if (null!=srcActualParentObj) srcActualParentObj.open(context);
	}
}
