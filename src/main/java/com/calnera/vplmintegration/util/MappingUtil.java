package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Static helpers that turn sync map entries into mapping connections between matrix objects or
 * relationships and VPLM entities, and that read VPLM control flags and mapped attribute values.
 */
public final class MappingUtil {
	
	private MappingUtil(){}
	
	/**
	 * Returns true as soon as any value is a single VPLMIntegSyncHashMapEntry or a non-empty List.
	 * A null map, an empty map, or a map holding only empty lists or other value types gives
	 * false. List elements are not type-checked, so true does not mean createMappingRelations will
	 * connect anything.
	 */
	public static boolean needToCreateMappingRelations(Map map) 
	{
		VPLMIntegTraceUtil.trace(null, ">> MappingUtil.needToCreateMappingRelations");
		
		try 
		{
			if (null != map) {
				// determine if there are either mapping rel types defined...
				Collection values = map.values();
				for (Object vals : values) 
				{
					if (vals instanceof VPLMIntegSyncHashMapEntry)
				   		return true;
					else if (vals instanceof List) 
					{
						try 
						{
							List list = (List) vals;
							if ( ! list.isEmpty())
								return true;
						} 
						catch (ClassCastException cce) 
						{
						}
					}
				}
			}
		} 
		finally 
		{
			VPLMIntegTraceUtil.trace(null, "<< MappingUtil.needToCreateMappingRelations");
		}
		
		return false;
	}
	
	/**
	 * Keys must be String ids of the 'from' side, and values are either one entry or a List of
	 * entries. Any other value type is ignored. A List element that is not an entry raises
	 * ClassCastException, which ends that list: earlier elements stay connected and the remaining
	 * ones are skipped.
	 */
	public static void createMappingRelations(Context context, Map pairsMap) throws MatrixException 
	{   
		//build 'fromMqlConnects' from items that have been created
		VPLMIntegTraceUtil.trace(context, ">> VPLMxIntegrationUtilities.createMappingRelations");
		if (null != pairsMap) 
		{
			Set es = pairsMap.entrySet();
			for (Iterator i = es.iterator(); i.hasNext(); ) 
			{
				Map.Entry me = (Map.Entry) i.next();
				String fromId = (String) me.getKey();
				Object vals = me.getValue();
				if (vals instanceof VPLMIntegSyncHashMapEntry) 
				{
					processHashMapEntry(context, fromId, (VPLMIntegSyncHashMapEntry) vals);
				}
				else if (vals instanceof List) 
				{
					try 
					{
						List list = (List) vals;
						for (Iterator j = list.iterator(); j.hasNext(); ) 
						{
							processHashMapEntry(context, fromId, (VPLMIntegSyncHashMapEntry) j.next());
						}
					}
					catch (ClassCastException cce) 
					{
					}
				}
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< VPLMxIntegrationUtilities.createMappingRelations");
	}

	/**
	 * With a map rel type, creates one mapping connection from fromId to the entry's entity.
	 * Without one, and only when the system property vplm.syncactivatetscheck is set and
	 * non-empty, it adds synchronize history to the existing mapping relation if the VPLM object
	 * was modified since the entry was loaded.
	 */
	private static void processHashMapEntry(Context context, String fromId, VPLMIntegSyncHashMapEntry vhme) throws MatrixException 
	{
		String relType = vhme.getMapRelType(); 
	    if ((null != relType) && ( ! relType.isEmpty()) ) 
	    {
	    	//look up for mapped object to relate 'from' one to
            PLMxEntityDef toEntity = vhme.getEntity();
            String toId = VPMUtil.getUIDfromPLMID(toEntity.getPLMIdentifier());
           
            // An entity without a UID has nothing to connect to, so the entry is skipped without
            // error.
            if (toId.isEmpty()) 
            	return;
            
            //determine if this is a rel,bus or bus,rel
            if (toEntity instanceof PLMxRefInstanceEntity) 
            {
            	// Rel-to-rel means fromId is itself a relationship id, not a business object.
            	if (vhme.isRelToRel()) 
            	{
            		try 
            		{ 
            			VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, relType, fromId, toId);
            		} 
            		catch (MatrixException me) 
            		{
            			// inject problematic Rels' form/to connected objects in exception message
            			Relationship fromRel = new Relationship(fromId);
            			
            			BusinessObject fromConnectedBO = fromRel.getFrom();
            			fromConnectedBO.open(context);
            			
            			BusinessObject toConnectedBO = fromRel.getTo();
            			toConnectedBO.open(context);

            			// error map rels {0} and {1}
            			String message = SyncReporter.getMessage(context,
						VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
						fromConnectedBO.getName() + " " + fromConnectedBO.getRevision(),
						toConnectedBO.getName() + " " + toConnectedBO.getRevision());
            			
            			throw new MatrixException(message);
            		}
            	}
            	else 
            	{
            		try 
            		{ 
            			// fromId is a business object here and toId a VPLM relationship. The
            			// message therefore shows the raw toId rather than a name.
            			VPLMxIntegrationUtilities.addRelFromBusToRel(context, relType, fromId, toId);
            		} 
            		catch (MatrixException me) 
            		{
            			// inject problematic Obj/Rel objects in exception message
            			BusinessObject fromBO = new BusinessObject(fromId);
            			fromBO.open(context);
            			// error map obj {0} to VPLM rel {1}
            			String message = SyncReporter.getMessage(context,
						VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
						fromBO.getName() + " " + fromBO.getRevision(),
						toId);
            			
            			throw new MatrixException(message);
            		}
            	}
            }
            else 
            {
            	// An empty attribute name gives a plain connection. Otherwise the connection
            	// carries exactly one attribute.
            	if (vhme.getAttributeName().isEmpty()) 
            	{
            		try 
            		{ 
            			VPLMxIntegrationUtilities.addRelationship(context, relType, fromId, toId);
            		} 
            		catch (MatrixException me) 
            		{
            			// inject problematic Objects in exception message
            			BusinessObject fromBO = new BusinessObject(fromId);
            			fromBO.open(context);

            			BusinessObject dummyBusObj = new BusinessObject(toId);
            			dummyBusObj.open(context);
            			
            			// error map obj {0} to VPLM obj {1}
            			String message = SyncReporter.getMessage(context,
						VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
						fromBO.getName() + " " + fromBO.getRevision(),
						dummyBusObj.getName() + " " + dummyBusObj.getRevision());
            			
            			throw new MatrixException(message);
            		}
            	}
            	else 
            	{
            		try 
            		{ 
            			List attributes = new ArrayList(1);
            			// Name and value are joined by a single space into one list element.
            			attributes.add(vhme.getAttributeName() + " " + vhme.getAttributeValue());
            			VPLMxIntegrationUtilities.addRelationship(context, relType, fromId, toId, attributes);
            		} 
            		catch (MatrixException me) 
            		{
            			// inject problematic Obj in exception message
            			BusinessObject fromBO = new BusinessObject(fromId);
            			fromBO.open(context);

            			BusinessObject dummyBO = new BusinessObject(toId);
            			dummyBO.open(context);
            			
            			// error map obj {0} to VPLM obj {1}
            			String message = SyncReporter.getMessage(context,
						VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED,
						fromBO.getName() + " " + fromBO.getRevision(),
						dummyBO.getName() + " " + dummyBO.getRevision());
            			
            			throw new MatrixException(message);
            		}
            	}
            }
	    } 
	    // update TS when 3DP attribute has been modified
	    else if(System.getProperty("vplm.syncactivatetscheck") != null && System.getProperty("vplm.syncactivatetscheck").length() > 0)
		{
			// get mapping entity oid from entry
			String mappingRelOID = vhme.getMappingRelOID();
			String to3dpOID = vhme.getVPMBOID();
				
			// check if mapping OID is not null, not empty and 3DP OID not null
			if(mappingRelOID != null && !mappingRelOID.isEmpty() && to3dpOID != null)
			{
				// get previous modified date from mapping entry value that has been loaded before calling this method
				VPLMIntegTraceUtil.trace(context, "Checking TS update");
				// The caller must have loaded this value. A null here throws on the comparison
				// below. Any textual difference, including a format change, counts as a
				// modification.
				String previousMod = vhme.getVPMBOModified();
					
				// get current VPMBO modified date and compare them to know if update is necessary
				BusinessObject to3dPBO = new BusinessObject(to3dpOID);
				String curMod = to3dPBO.getModified(context);
					
				VPLMIntegTraceUtil.trace(context, "previousMod: " + previousMod + "  curMod: " + curMod);

				// inject TS when 3dp has been modified
				if(!previousMod.equals(curMod))
				{
					VPLMIntegTraceUtil.trace(context, "A Modification occurred, update TS!");
					SynchronizeHistory.addSynchronizeHistoryToMappingRel(context, mappingRelOID);
				}
			}
		}
	}

	/**
	 * Returns false for a null object. A PLM core reference is checked on its own flag; any other
	 * object is checked through its mapped VPLM object. A missing mapped object, or a result
	 * without exactly one attribute, gives false. Only "true", ignoring case, gives true. busObj
	 * is left closed afterwards, whatever its state on entry.
	 */
	public static boolean isVPLMControlled(Context context, BusinessObject busObj)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.isVPLMControlled");

		if (null == busObj) 
			return false;

		boolean vplmControlled = false;

		BusinessObject refBO = null;

		busObj.open(context);

		if (VPLMxIntegDictionaryUtilities.isKindOf(context, busObj, IRPCNaming.TYPE_PLMCOREREFERENCE)) 
		{
			refBO = busObj;
		} 
		else 
		{
			refBO = MatrixUtil.getMappedVPLMObjectBO(context, busObj);
		}

		if (null != refBO) 
		{
			// get the vplm control attribute
			String VPLM_CONTROL_ATTRIB_NAME = IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED;
			StringList attrSl = new StringList();
			attrSl.addElement(VPLM_CONTROL_ATTRIB_NAME);
			refBO.open(context); // insure that the Reference BO is indeed
									// open: alias from plm protection
									// removal
			AttributeList attrs = refBO.getAttributeValues(context, attrSl,
					true);
			refBO.close(context); // close Reference BO
			if (1 == attrs.size()) 
			{ // check return
				Attribute attr = (Attribute) attrs.elementAt(0);
				String attrVal = attr.getValue();
				vplmControlled = Boolean.parseBoolean(attrVal);
			}
		}

		busObj.close(context);

		VPLMIntegTraceUtil.trace(context,"VPLMxIntegrationUtilities.isVPLMControlled");

		return vplmControlled;
	}

	/**
	 * A relationship of a VPLM type is checked on itself. Any other relationship is checked
	 * through the first VPLM connection of its mapped type, searched with direction true. A failed
	 * MQL command or no related connection gives false.
	 */
	public static boolean isRelVPMControlled(Context context, VPLMIntegParamObject params, String relId) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context, "MappingUtil.isRelVPLMControlled");

		boolean vplmControlled = false;

		// get the relationship
		Relationship rel = new Relationship(relId);

		rel.open(context);

		String relVPLMId = null;

		// check rel type
		if (IRPCNaming.isRelVPLMType(context, rel.getTypeName())) 
		{
			relVPLMId = relId;
		} 
		else 
		{
			// check if the rel mapping is active for the given direction
			String vpmRelType = params.getRelMappingRelation(context, rel.getRelationshipType().getName(), true);

			if ((null != vpmRelType) && (vpmRelType.length() > 0)) 
			{
				List<String> iter = VPLMxIntegrationUtilities.getRelatedRelIds(context, vpmRelType, relId, "from");

				/**
				 * Even if there is many connectivity, there is only one 3DPLM
				 * connection
				 */
				if (!iter.isEmpty()) 
				{
					relVPLMId = iter.get(0);
				}
			}
		}

		rel.close(context);

		// VPLM rel exists
		if (null != relVPLMId) {
			// query for rel attribute value
			MQLCommand mqlCmd = new MQLCommand();

			// The dump separator "|" splits multi-valued output into tokens.
			if (mqlCmd.executeCommand(context, "print connection $1 select $2 dump $3", new String[] { relVPLMId, VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED), "|" })) {
				String res = mqlCmd.getResult();
				StringTokenizer st = new StringTokenizer(res, "|");
				// The loop stops at the first token equal to "true", ignoring case, so one true
				// value among several is enough.
				while (st.hasMoreElements() && !vplmControlled) 
				{
					String tk = st.nextToken().trim();
					vplmControlled= tk.equalsIgnoreCase("true");
				}
			}
		}

		VPLMIntegTraceUtil.trace(context, "MappingUtil.isRelVPLMControlled");

		return vplmControlled;
	}
	

	/**
	 * Returns a map keyed by target attribute name, with values read from r. A null list gives an
	 * empty map. A list holding only the tree-order mapping also gives an empty map, so tree order
	 * is never copied this way. A failed read aborts the whole mapping with a message naming r's
	 * from-object. Because the map is a Hashtable, a null target name or value throws
	 * NullPointerException.
	 */
	public static Map<String, String> getAttributeValueTableForRel(Context context, Relationship r, List<VPLMIntegAttributeMapInfo> attrMapVector) throws MatrixException 
	{
		Map<String, String> vHash = new Hashtable<String, String>();

		if (null != attrMapVector) 
		{
			VPLMIntegTraceUtil.trace(context, "attrMapVector is not null...");
			// look, if this is only the special case having a single tree
			// order mapping, on multivalue rel like PLMInstance-child in VPM
			if (attrMapVector.size() == 1) 
			{
				VPLMIntegTraceUtil.trace(context, "attrMapVector is 1...");

				VPLMIntegAttributeMapInfo ai = attrMapVector.get(0);
				String fromAttr0 = ai.getFromAttributeName();
				if (fromAttr0.equals(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER)) 
				{
					// do not set the tree order neither as an rel extended
					// attribute
					// neither with a VPLM connection
					VPLMIntegTraceUtil.trace(context, "return tree order...");
					VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.getRelAttributeValueMap");
					return vHash;
				}
			}

			for (VPLMIntegAttributeMapInfo ai : attrMapVector) 
			{
				try 
				{
					String fromAttr = ai.getFromAttributeName();
					String toAttr = ai.getToAttributeName();

					Attribute attrList = r.getAttributeValues(context,
							fromAttr, true);
					
					String attrListValue = attrList.getValue();
					VPLMIntegTraceUtil.trace(context,"FROM:" + fromAttr + "  TO:" + toAttr + "  VALUE:"+ attrListValue);
					// When two mappings share a target name, the later one overwrites the earlier.
					vHash.put(toAttr, attrListValue);
				} 
				catch (MatrixException me) 
				{
					// inject problematic Rel in exception message
					BusinessObject fromBO = r.getFrom();
					
					// error attribute mapping failed
					String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Operation.AttrMapping.Failed");
					
					throw new MatrixException(SyncReporter.buildErrorReportMessage(context, message, fromBO));
				}
			}
		}

		return vHash;
	}


	
    //attribute value mapping for VPM relations
    public static Map<String, String> getRelMappedAttributeValueMap(Context context, VPLMIntegParamObject params, Relationship r, boolean direction) throws MatrixException {
    	
        // Builds the attribute value map for r's mapped relationship type in the given direction.
        // The result is empty when the type has no mapping.
        VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.getRelAttributeValueMap");

        Map<String, String> ahm = new Hashtable<String, String>(0);
            boolean weOpenedRel = false;

        
            try 
            {
                // open rel is mandatory to interpret relationship in VPM logic
                if (!r.isOpen()) 
                {
                    r.open(context);
                    // Only a relationship opened here is closed in the finally block. A caller's
                    // already-open relationship stays open.
                    weOpenedRel = true;
                }

                String fromTypeName = "";
                String toTypeName = "";

                fromTypeName = r.getTypeName();
                
                // search direction is forced be relation (from->to and to<-from
                // if Search Direction is set 'to', we revert the 'from' and 'to' adjectives, the relations get will revert also accordingly
                if ( !direction ) {
                	VPLMIntegTraceUtil.trace(context, "fromRelType before=" + fromTypeName);
                    
                    fromTypeName = r.getTypeName();
                    
                	
                	VPLMIntegTraceUtil.trace(context, "fromRelType after=" + fromTypeName);
                }
                
	            VPLMIntegTraceUtil.trace(context, "FROM REL ID:" + r.toString());
	            	            
	            // A null or empty mapped type leaves the empty map in place.
	            toTypeName = params.getMappedRelType(context, fromTypeName, direction);
	            
                if (null != toTypeName && !toTypeName.isEmpty()) 
                {

                    VPLMIntegTraceUtil.trace(context, "FROM REL TYPE:" + fromTypeName + "    TO REL TYPE:" + toTypeName);
                    //get attribute mapping list and build an hashtable on the fly
                    VPLMIntegTraceUtil.trace(context, "calling getRelationAttributeMapping...");
                    List<VPLMIntegAttributeMapInfo> attrMapVector = params.getRelationAttributeMapping(context, fromTypeName, direction);
                    ahm = getAttributeValueTableForRel(context, r, attrMapVector);
                }

            } 
            finally 
            {
                if (weOpenedRel) 
                	r.close(context);
            }
      
        VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.getRelAttributeValueMap");

        return ahm;
    }


	
    //projection operation between non wtpart/pv relations and VPM connections
    public static void createProjectionConnectionIfNecessary(Context context, VPLMIntegParamObject params, Relationship pv_rel, Relationship revPull_rel) throws MatrixException 
    {
        // Creates a VPLM connection of the mapped type from pv_rel to revPull_rel, unless one
        // already exists. pv_rel is closed at the end only if it was opened here.
        boolean weOpenedPVRel = false;
        
        try
        {
        	// open the rel protagonist, if necessary (functional condition for print option)
        	if (!pv_rel.isOpen()) 
        	{
        		pv_rel.open(context);
        		weOpenedPVRel = true;
        	}
        	
        	// get its related mapped VPLM connection type name
        	String vpmConnType = params.getRelMappingRelation(context, pv_rel.getRelationshipType().getName(), true);
        	
        	// get to connection id of pull mapping to prepare query on from's mid for resulting VPLM connections
        	StringList slPrintSelect = new StringList("physicalid");
			// The lookup uses the pull relationship's physicalid rather than its name, because the
			// existence check below filters on torel.physicalid.
			String toPullPhysId = Relationship.getSelectRelationshipData(context, new String[]{revPull_rel.getName()}, slPrintSelect).getElement(0).getSelectData("physicalid");

        	
            // we check if a projection already exists between the new VPLMization relation and the Pull connection.
            // if exists, then no operation to do, else we do the projection;
            StringBuilder sb = new StringBuilder();
            // The select keeps only pv_rel's outgoing connections of vpmConnType whose target
            // relationship is the pull one.
            sb.append("frommid[").append(vpmConnType);
            sb.append("|torel.physicalid == '").append(toPullPhysId).append("']");

			String fromQuery = sb.toString(); // frommid[rel|torel.physicalid == 'aphysicalid']
			String outputs = MqlUtil.mqlCommand(context, "print connection $1 select $2 dump", new String[] { pv_rel.getName(), fromQuery });
			
			// Only output parsing as "true", ignoring case, counts as an existing projection.
			// Empty or any other output leads to a new connection, so a repeat call can create a
			// duplicate if the select returns something else.
			if (!Boolean.parseBoolean(outputs)) 
			{ // projection do not exists
				VPLMxIntegrationUtilities.addRelFromRelToRel(context, vpmConnType, pv_rel.getName(), revPull_rel.getName());
			}
        }
        finally
        {
        	if (weOpenedPVRel)
        		pv_rel.close(context);
        }
    }
}
