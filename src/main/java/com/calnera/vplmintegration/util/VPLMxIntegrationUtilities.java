package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.commit.CommitRecord;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.AccessUtil;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Utility class permitting to perform general tasks (Relations insertion, deletion, ...)
 */
public final class VPLMxIntegrationUtilities 
{
	

    /** Private constructor to prevent instantiation */
    private VPLMxIntegrationUtilities()
    {
    }
	
	
	/**
	 * Remove a particular relationship between a 3DSpace Business Object,
	 * and a third object.
	 * @param iContext The IEF context
	 * @param iRelName The name of the relationship to process
	 * @param iFromObj The Business Object to disconnect
	 * @param iToObjId The id of the Business Object connected to remove connection
	 * @throws MatrixException General Exception
	 * @return Return true if the connection has been removed, false otherwise.
	 */
	public static boolean removeRelationship(Context iContext, String iRelName, BusinessObject iFromObj, String iToObjId) throws MatrixException
	{
		boolean cnxRemoved=false;
		
		VPLMIntegTraceUtil.trace(iContext,
				"VPLMxIntegrationUtilities.removeRelationship");
		
		try {
		RelationshipList relList = iFromObj.getFromRelationship(iContext);
		int nbRelations = relList.size();
		
		// Every from-connection matching both type and target is disconnected, so duplicates are
		// all removed. cnxRemoved tells whether at least one was.
		for (int i = 0; i < nbRelations; i++)
        {
            Relationship Relation = (Relationship) relList.get(i);          
            String RelTypeName  = Relation.getTypeName();
            String toObjId = Relation.getTo().getObjectId();
            
            // iToObjId must be non-null once any connection exists. It is compared trimmed, while
            // the target id is compared as returned.
            iToObjId = iToObjId.trim();
            if (RelTypeName.equals(iRelName) && toObjId.equals(iToObjId))
            {
            	iFromObj.disconnect(iContext, Relation);
            	cnxRemoved=true;
            }
        }
		}
		catch (MatrixException mEx)
    	{
			// Any failure, in listing or in disconnecting, is replaced by the localized message
			// for iFromObj without the original detail. Connections disconnected before the
			// failure stay disconnected.
			String resBundle = "emxVPLMSynchroStringResource";
			String errorText = SyncReporter.getMessage(iContext, resBundle,
					"emxVPLMSynchro.Failed.VPLMRefRemoveRelFailed");
			
			throw new MatrixException(SyncReporter.buildErrorReportMessage(iContext, errorText, iFromObj));
    	}
		finally
		{
			
			VPLMIntegTraceUtil.trace(iContext,
					"VPLMxIntegrationUtilities.removeRelationship");
			
		}
		
		return cnxRemoved;
	}
	
	/**
	 * Adds a relationship between two ENOVIA Business Objects
	 * @param iContext the IEF context
	 * @param iRelationshipType the type of relationship to create
	 * @param iFromId the ENOVIA Id of the origin Business Object
	 * @param iToId the ENOVIA Id of the destination Business Object
	 * @throws MatrixException general exception
	 */
	public static void addRelationship(Context iContext, 
									   String iRelationshipType, 
									   String iFromId, 
									   String iToId) throws MatrixException
	{

		//Find if "From" of relationship is in superseded state.
		BusinessObject fromBO = new BusinessObject(iFromId);

		DomainObject searchObj = new DomainObject(fromBO);

		searchObj.open(iContext);
		// current holds the state name of the from object.
		String fromBOState = searchObj.getInfo(iContext, "current");
		searchObj.close(iContext);
			
		// The superseded state name is read from the Configured Part policy. The comparison below
		// uses only the name, trimmed and ignoring case, whatever the object's policy.
		String supersededState = PropertyUtil.getSchemaProperty(iContext, 
				"policy", 
				PropertyUtil.getSchemaProperty(iContext, "policy_ConfiguredPart"), 
				"state_Superseded");
			
			
		if(null != fromBOState && fromBOState.trim().equalsIgnoreCase(supersededState))
		{
			// A superseded from object is connected under the pushed context. Every other state,
			// and a null state, connects with the caller's context.
			addRelationshipAsSuperUser(iContext, iRelationshipType, iFromId, iToId);
		}
		else
		{
			addRelationship(iContext, iRelationshipType, iFromId, iToId, null);
		}
	}
	
	/**
	 * Adds a relationship between two ENOVIA Business Objects
	 * @param iContext the IEF context
	 * @param iRelationshipType the type of relationship to create
	 * @param iFromId the ENOVIA Id of the origin Business Object
	 * @param iToId the ENOVIA Id of the destination Business Object
     * @param iRelAttributes relationship attributes, may be null
	 * @throws MatrixException general exception
	 */
	public static void addRelationship(Context iContext, 
									   String iRelationshipType, 
									   String iFromId, 
									   String iToId,
									   List<String> iRelAttributes) throws MatrixException
	{
		// LOG (DEBUG)
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.addRelationship");
		
        List<String> params = new ArrayList<String>(Arrays.asList(iFromId, iRelationshipType, iToId));
        StringBuilder command = new StringBuilder("connect bus $1 rel $2 to $3");
        if (iRelAttributes != null)
        {
            for (int idx = 0; idx < iRelAttributes.size(); ++idx)
            {
                // each element is "name value": the attribute is set on the new connection
                String attribute = iRelAttributes.get(idx);
                int blank = attribute.indexOf(' ');
                params.add(attribute.substring(0, blank));
                params.add(attribute.substring(blank + 1));
                command.append(" $").append(params.size() - 1).append(" $").append(params.size());
            }
        }
		//Create the relationship in the database
        try {
        	// Ids, type and attributes are passed as $ parameters, not spliced into the command text.
        	MqlUtil.mqlCommand(iContext, command.toString(), params.toArray(new String[0]));
        } catch (FrameworkException e) {
        	// The FrameworkException is replaced by a message naming the from object by name and
        	// revision. If opening that object fails, its exception is thrown instead.
        	BusinessObject busObj = new BusinessObject(iFromId);
        	busObj.open(iContext);
             throw new MatrixException(SyncReporter.getMessage(
            		 iContext,
                     VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_CONNECT_FAILED, 
                     busObj.getName() + " rev. " +busObj.getRevision()));
        }
		
		// LOG (DEBUG)
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.addRelationship");
	}

	/**
	 * Adds a relationship between an ENOVIA Business Objects
	 * and another ENOVIA Relation.
	 * 
	 * @param iContext the IEF context
	 * @param iRelationshipType the type of relationship to create
	 * @param iFromId the ENOVIA Id of the origin Business Object
	 * @param iToId the ENOVIA Id of the destination Relationship
	 * @throws MatrixException general exception
	 */
	public static void addRelFromBusToRel(Context iContext, 
			                              String iRelationshipType, 
			                              String iFromId, 
			                              String iToId) throws MatrixException
	{
		//Create the relationship from a Business Object to a Relationship
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.addRelFromBusToRel");
        try {
        	MqlUtil.mqlCommand(iContext,"add connection $1 from $2 torel $3", new String[]{iRelationshipType, iFromId,iToId});
        } catch (FrameworkException e) {
        	BusinessObject busObj = new BusinessObject(iFromId);
        	busObj.open(iContext);
             throw new MatrixException(SyncReporter.getMessage(
            		 iContext,
                     VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_CONNECT_FAILED, 
                     busObj.getName() + " rev. " +busObj.getRevision()));
        }	
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.addRelFromBusToRel");
	}

	
	
	/**
	 * Connect 2 ENOVIA Relationships with a projection connection.
	 * 
	 * @param iContext the IEF context
	 * @param iProjectionType the projection type of relationship
	 * @param iFromRelId the ENOVIA Id of relation part
	 * @param iToRelId the ENOVIA Id of relation rep_instance
	 * @throws MatrixException general exception
	 */
	public static void addRelFromRelToRel(Context iContext, 
			                              String iProjectionType, 
			                              String iFromRelId, 
			                              String iToRelId) throws MatrixException
	{
		//Create the projection connection from a Relationship to another Relationship
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.addRelFromRelToRel");

		String projectionType = "";
		// A null or empty projection type falls back to VPLMInteg-VPLMProjection.
		if (null != iProjectionType && !iProjectionType.isEmpty())
			projectionType =iProjectionType;
		else
			projectionType ="VPLMInteg-VPLMProjection";

        try {
        	MqlUtil.mqlCommand(iContext,"add connection $1 fromrel $2 torel $3", 
        			new String[]{projectionType, iFromRelId, iToRelId});
        } catch (FrameworkException e) {
			VPLMIntegTraceUtil.trace(iContext, "ERROR: Connect failed!");
			
        	// The error message names both ends of the from relationship, not those of the to
        	// relationship.
        	Relationship fromRel = new Relationship(iFromRelId);
        	fromRel.open(iContext);
        	BusinessObject fromObj = fromRel.getFrom();
        	fromObj.open(iContext);
        	BusinessObject toObj = fromRel.getTo();
        	toObj.open(iContext);
             throw new MatrixException(SyncReporter.getMessage(
            		 iContext,
                     VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_CONNECT_FAILED, 
                     fromObj.getName() + " rev. " +fromObj.getRevision(),
                     toObj.getName() + " rev. " + toObj.getRevision()));
        }
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.addRelFromRelToRel");
	}

	/**
	 * Disconnect a projection connection between 2 ENOVIA Relationships.
	 * 
	 * @param iCtx the IEF context
	 * @param iProjectionType the projection type of relationship
	 * @param iPartRel the ENOVIA Id of relation part
	 * @param iRepInstanceRel the ENOVIA Id of relation rep_instance
	 * @throws MatrixException general exception
	 */
	public static void removeRelFromRelToRel(Context iCtx, 
			                               String iProjectionType, 
			                               String iPartRel, 
			                               String iRepInstanceRel) throws MatrixException
	{
		
		VPLMIntegTraceUtil.trace(iCtx, "VPLMxIntegrationUtilities.removeRelFromRelToRel");
		
		String projectionType = "";
		// A null or empty projection type falls back to VPLMInteg-VPLMProjection, the same default
		// as in addRelFromRelToRel.
		if (null != iProjectionType && !iProjectionType.isEmpty())
			projectionType =iProjectionType;
		else
			projectionType ="VPLMInteg-VPLMProjection";

        MQLCommand mql = new MQLCommand();

        
        // Lists the projection connections leaving iPartRel. Each one is deleted only when its
        // torel is iRepInstanceRel, so projections to other relationships stay.
        if (mql.executeCommand(iCtx, 
        		"print connection $1 select $2 dump $3",
	            new String[] {iPartRel,"frommid["+projectionType+"].id","|"}))
	    {
	        // mql is reused for the nested commands, so the outer result is read into a string
	        // first.
	        String results = (mql.getResult()).trim();
	        
		    StringTokenizer tok = new StringTokenizer(results, "|");	            
			while (tok.hasMoreElements()) 
			{
				String curProjectionTo = tok.nextToken().trim();
		        
				//Check connections of the projection connection
		        if (mql.executeCommand(iCtx, 
		        		"print connection $1 select $2 dump $3;",
			            new String[] {curProjectionTo,"torel.id","|"}))
			    {
		        	String resultsTo = (mql.getResult()).trim();
		    	    StringTokenizer tokTo = new StringTokenizer(resultsTo, "|");	            

		    	    while (tokTo.hasMoreElements()) 
		    	    {
		    	    	String curTo = tokTo.nextToken().trim();
		    	    	if (curTo.equals(iRepInstanceRel))
		    			{
		    		        // A failed delete is only traced, and the method still completes
		    		        // without error.
		    		        if (!mql.executeCommand(iCtx, 
		    		        		"delete connection $1",
		    			            new String[] {curProjectionTo}))	
		    		        {
		    					VPLMIntegTraceUtil.trace(iCtx, "WARNING: delete projection rel failed! - " + curProjectionTo);
		    		        }
		    			}
		    	    }
			    }
			    else
			    {
			    	VPLMIntegTraceUtil.trace(iCtx, "WARNING: no projection rel exists - " + curProjectionTo);        	    	
			    }
			}
	    }
	    else
	    {
	    	// Also reached when the print itself fails, not only when no projection exists.
	    	// Nothing is thrown.
	    	VPLMIntegTraceUtil.trace(iCtx, "WARNING: no projection rel exists - " + iPartRel);        	    	
	    }
		
        VPLMIntegTraceUtil.trace(iCtx, "VPLMxIntegrationUtilities.removeRelFromRelToRel");
        
	}
	
	
	/**
	 * Update the timestamp of a relationship by modifying its from side.
	 * This is to force ENOVIA to update the timestamp
	 * of a relationship while connecting to the same object ID
	 */
	public static void updateRelationshipTimestamp(Context ctx, String ieRelation, String ieFromObjId) throws MatrixException
	{
		// Setting the from end to the object it already has leaves the link in place but counts as
		// a modification. The boolean result of the command is not read.
		new MQLCommand().executeCommand(ctx, "mod connection $1 from $2", new String[]{ieRelation, ieFromObjId});
	}
	
	
	
	/**
	 * Find the number of occurrences of a stringToFind into a List
	 * @param sourceList the list containing String objects to search
	 * @param stringToFind the string object to find
	 * @return the number of occurrences in the List of the find String object
	 */
	public static int findNumOfOccurencesInList(List<String> sourceList, String stringToFind)
	{
		int count = 0;
		
		// A null list counts 0, and a null target counts null elements. Example: [a, null, a]
		// gives 2 for a and 1 for null.
		if (null!=sourceList)
		{
			if (stringToFind == null)
			{
				for (Object anyString : sourceList)
				{
					if (anyString == null)
					{
						count++;
					}
				}
			}
			else
			{
				for (Object anyString : sourceList)
				{
					if (stringToFind.equals(anyString))
					{
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	
	/**
	 * Analyzes and returns the modeler abstraction corresponding to an ENOVIA type name
	 * @param iContext the iEF context
	 * @param iEnoviaTypeName the ENOVIA type name
	 * @throws MatrixException 
	 */
	public static IVPLMModelerAbstraction getModelerAbstraction(Context iContext, String iEnoviaTypeName) 
	throws MatrixException
	{
		// LOG (DEBUG)
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getModelerAbstraction");
		
		boolean classFound = false;
		Class classObj = null;
		List baseTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(iContext, iEnoviaTypeName);
		IVPLMModelerAbstraction modelerAbstraction = null;
		String fromType = iEnoviaTypeName;
		// The lookup starts at the given type, then moves through the entries after its position
		// in baseTypes. Example: with baseTypes [A, B, C], type B tries B, then C. A type absent
		// from the list (index -1) tries itself, then A, B, C.
		int typeCnt = baseTypes.indexOf(fromType);
		
		while (!classFound)
		{
			// Trying to retrieve the modeler class from the staticTypeModelerMapping Hashmap
			
			try
			{
				// LOG (DEBUG)
				VPLMIntegTraceUtil.trace(iContext, "Modeler fromType:" + fromType);
				
				String javaClassName = VPLMIntegrationConstants.staticTypeModelerMapping.get(fromType);
					
				// LOG (DEBUG)
				VPLMIntegTraceUtil.trace(iContext, "Modeler class:" + javaClassName);
					
				if (null != javaClassName)
				{
					// Retrieve the class
					classObj = Class.forName(javaClassName);
			
					// LOG (DEBUG)
					VPLMIntegTraceUtil.trace(iContext, "Class is:" + classObj);
					
					// A mapped class that does not implement IVPLMModelerAbstraction raises
					// ClassCastException here, which none of the catches below handles.
					modelerAbstraction = (IVPLMModelerAbstraction) classObj.newInstance();
				}

			}
			catch (ClassNotFoundException e)
			{
				// A class that cannot be loaded or instantiated counts as a missing mapping, so
				// the next base type is tried.
				modelerAbstraction = null;
			}
			catch (InstantiationException e)
			{
				modelerAbstraction = null;
			}
			catch (IllegalAccessException e)
			{
				modelerAbstraction = null;
			}
			finally
			{
				// Retrying with one parent oper type
		        if (null == modelerAbstraction)
		        {
		        	typeCnt++;
		        	if (typeCnt < baseTypes.size())
		        	{
		        		fromType = (String) baseTypes.get(typeCnt);
		        	}
		        	else
		        	{
		        		// Breaking out of finally ends the search with modelerAbstraction still
		        		// null, which the check below turns into an exception.
		        		break;
		        	}
		        }
				else
				{
					classFound = true;
				}
			}
		}
		
		if (null == modelerAbstraction)
		{
			throw new MatrixException("Failed to find modeler for the given type.");
		}
		
		// LOG (DEBUG)
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getModelerAbstraction");
        
		return modelerAbstraction;
	}
	
	
	/**
	 * @deprecated
	 * Extracts a string list of relatedObjects Ids from the expand results.
	 * @param iContext the iEF context
	 * @param iObjId the ENOVIA Id of the Business Object
	 * @param iRelName the name of the relationship
	 * @param iDirection the direction of the query "from" and
	 * @param iBusType list of types to expand.
	 * @throws MatrixException if an error occurs while getting the related Business Objects.
	 * @return the related Business Objects ids by using a vector.
	 */
	@Deprecated
	@SuppressWarnings("unchecked")
	public static Vector getRelatedObjectIds(Context iContext, 
				                			 String iObjId, 
							                 String iRelName, 
							                 String iDirection,
							                 String iBusType) throws MatrixException
	{
		return new Vector(getRelatedBusIds(iContext, iObjId, iRelName, iDirection, iBusType));
	}


	/**
	 * Extracts a string list of relatedObjects Ids from the expand results.
	 * @param iContext the iEF context
	 * @param iObjId the ENOVIA Id of the Business Object
	 * @param iRelName the name of the relationship
	 * @param iDirection the direction of the query "from" and
	 * @param iBusType list of types to expand.
	 * @throws MatrixException if an error occurs while getting the related Business Objects.
	 * @return the related Business Objects ids as a list.
	 */
	public static List<String> getRelatedBusIds(Context iContext, 
			                         String iObjId, 
			                         String iRelName, 
			                         String iDirection,
			                         String iBusType) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getRelatedObjectIds");
		
		List<String> relatedIdsVect = new ArrayList<String>();
		List<String> paramsList = new ArrayList<String>();
		StringBuffer strBuf = new StringBuffer(255);
		strBuf.append("expand bus $1 ");
		paramsList.add(iObjId);
		// idx is the number of the next $ placeholder. After the last placeholder, idx-1 equals
		// the parameter count.
		int idx;
		
		if ((null != iRelName) && 
        	(iRelName.length() > 0))
        {
			strBuf.append("relationship $2 $3");
			paramsList.add(iRelName);
			paramsList.add(iDirection);
			idx = 4;
        }
		else
		{
			// Without a relationship, the direction value stands as a bare keyword after the
			// object id.
			strBuf.append(" $2 ");
			paramsList.add(iDirection);
			idx = 3;
		}
		
		if (iBusType!=null && iBusType.length()>0)
		{
			strBuf.append(" type $");
			strBuf.append(idx++);
			paramsList.add(iBusType);
		}
		
        strBuf.append(" terse dump $");
        strBuf.append(idx++);
        paramsList.add("|");
		strBuf.append(" recordsep $");
		strBuf.append(idx++);
		// Records are separated by "$" and fields by "|", so each record ends with the related
		// object's id.
		paramsList.add("$");
        
		MQLCommand mql = new MQLCommand();
		// Example: with a relationship and a type, the command uses $1 to $6 (id, rel, direction,
		// type, "|", "$"). idx ends at 7 and the array has 6 slots.
		if (mql.executeCommand(iContext, strBuf.toString(), paramsList.toArray(new String[idx-1])))
		{
			String results = mql.getResult();

			// LOG (DEBUG)
			VPLMIntegTraceUtil.trace(iContext, "[RESULT]:" + results);

			// One record per related object
			StringTokenizer tok = new StringTokenizer(results, "$");

			while (tok.hasMoreElements()) 
			{
				// We only keep the ID
				String wholeString = tok.nextToken();

				// Only the text after the last "|" is kept. A record without "|" is kept whole.
				relatedIdsVect.add(wholeString.substring(wholeString.lastIndexOf('|')+1));
			}
		}
		else
		{
			// A failed expand throws with the MQL error attached. A successful but empty result
			// returns an empty list.
			MatrixException expandException = new MatrixException("ERROR: Expand failed.");
			expandException.addMessage(mql.getError());
			throw expandException;
		}

		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getRelatedObjectIds");
		
		return relatedIdsVect;
		
	}

	
	
	/**
	 * Get list of related all Ids from the specified object iID
	 * @param ctx the iEF context
	 * @param iID the ENOVIA Id of the Business Object
	 * @param iRel the relationship to expand
	 * @param iDir the direction of the expand
	 * @param iAdditionalSelect "&&" separated business object selectables
	 * @param iRelSelect "&&" separated additional relationship selectables
	 * @param iBusFilter "&&" separated types to expand
	 * @throws MatrixException general exception
	 * @return the expand result, one line per related Business Object
	 */
	public static String getFirstLevelChildAndRelIds(Context ctx,
													 String iID,
													 String iRel,
													 String iDir, 
													 String iAdditionalSelect, 
					                                 String iRelSelect, 
					                                 String iBusFilter) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(ctx, "VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds");
		
		String attResults = "";
		
		if (null == iID)
		{
			throw new MatrixException("ERROR: input id is null!");
		}
		
		// Without a relationship, no query runs and the empty string is returned.
		if ((null != iRel) && (iRel.length() > 0))
		{
			
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("expand bus $1 relationship $2 $3 terse");
			int idx = 4;
			List<String> params = new ArrayList<String>();
			params.add(iID);
			params.add(iRel);
			params.add(iDir);
        	
			if (iBusFilter != null && iBusFilter.length()>0)
			{
				strBuf.append(" type ");
				
				// StringTokenizer treats each "&" as a delimiter, so "&" and "&&" both separate
				// values and empty pieces are dropped. A single value cannot contain "&".
				StringTokenizer tok = new StringTokenizer(iBusFilter, "&&");
				
				while (tok.hasMoreElements())
				{
					strBuf.append(" $");
					strBuf.append(idx++);
					params.add(tok.nextToken().trim());
				}
			}
			
			if (iAdditionalSelect != null && iAdditionalSelect.length()>0)
			{
				strBuf.append(" select bus ");
				
				//Adds the additional select
				StringTokenizer tok  = new StringTokenizer(iAdditionalSelect, "&&");
				while (tok.hasMoreElements())
				{
					strBuf.append(" $");
					strBuf.append(idx++);
					params.add(tok.nextToken().trim());
				}
			}
			
			// The relationship id is always selected, after any business selectables and before
			// the extra relationship selectables.
			strBuf.append(" select relationship $");
			strBuf.append(idx++);
			params.add("id");
			
			if (iRelSelect!=null && iRelSelect.length()>0)
			{
				//Adds the additional select
				StringTokenizer tok  = new StringTokenizer(iRelSelect, "&&");
				while (tok.hasMoreElements())
				{
					strBuf.append(" $");
					strBuf.append(idx++);
					params.add(tok.nextToken().trim());
				}
			}
			
			strBuf.append(" dump $");
			strBuf.append(idx++);
			params.add("|");
			VPLMIntegTraceUtil.trace(ctx, "[MQL]:" + strBuf.toString());
			MQLCommand mql = new MQLCommand();
			
			// A failed command is not reported. The result stays empty, the same as when nothing
			// is related.
			if (mql.executeCommand(ctx, strBuf.toString(), params.toArray(new String[idx-1])))
			{
				attResults = mql.getResult();
			}
			
			// LOG (DEBUG)
			VPLMIntegTraceUtil.trace(ctx, "[RESULT]:" + attResults);
		}
		
		VPLMIntegTraceUtil.trace(ctx, "VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds");
		
		return attResults;
	}


	/**
	 * Based on the output of an expand call, find for the specified type the relationship ids,
	 * each one repeated as many times as its quantity.
	 * @param iRetunedResults the returned result from the expand query
	 * @param iTypeName the type name processed
	 * @param iappVersionDSRDT a boolean indicating whether the result lines carry extra indicator columns
	 * @return the list of relationship IDs.
	 */
	public static List<String> getRelQuantityIds(String iRetunedResults, 
			                                String iTypeName, 
			                                boolean iappVersionDSRDT)
	{
		List<String> relQuantityIDList = new ArrayList<String> ();
		StringTokenizer mainTokens  = new StringTokenizer(iRetunedResults, "\n");

		while (mainTokens.hasMoreTokens())
		{
			int relQty = 0;
			String iCurRes = mainTokens.nextToken();
			// The substring test only prefilters lines. The exact match on the fourth field below
			// decides.
			if (iCurRes.indexOf(iTypeName)>-1)
			{
				
				StringTokenizer attsTokens  = new StringTokenizer(iCurRes, "|");
				int size =  attsTokens.countTokens();
				// The first three fields are skipped unread. A matching line with fewer than five
				// fields throws NoSuchElementException.
				attsTokens.nextToken();
				attsTokens.nextToken();
				attsTokens.nextToken();
				

				if (attsTokens.nextToken().equals(iTypeName))
				{
					
					// With iappVersionDSRDT, seven or more fields mean a reset-quantity column
					// comes before the id. Six or more mean an indicator column follows it, so a
					// seven-field line skips both.
					if (iappVersionDSRDT && size>=7)
					{
						attsTokens.nextToken(); //indicator reset quantity column
					}
					String id = attsTokens.nextToken();
					if (iappVersionDSRDT && size>=6)
					{
						attsTokens.nextToken(); //indicator broken table column
					}
					// Quantity rules: a missing value or "0.0" gives 1, an unparsable value gives
					// 1, and anything else is truncated to int. Example: "3.0" adds the id three
					// times and "2.7" twice, while "0.5" and negative values add nothing.
					if (attsTokens.hasMoreTokens())
		            {
						String tmp=attsTokens.nextToken();
						if (!("0.0".equals(tmp)))
						{
							try
							{
								relQty=relQty+(int)Double.parseDouble(tmp);
							}
							catch (NumberFormatException e)
							{
								relQty = 1;
							}
						}
						else
							relQty++;
		            }
					else relQty++;
	        		
					for (int i=0; i< relQty; i++)
		        		relQuantityIDList.add(id);
					

				}	
			}
			
		}
		return relQuantityIDList;
	}

	
	
	/**
	 * Marks the instance to be updated during synchronization
	 * @param iContext the iEF context
	 * @param iRel the relationship to mark as to be analyzed during synchronization
	 * @throws MatrixException general exception
	 */
	public static void markForUpdateDuringSync(Context iContext, Relationship iRel) throws MatrixException
	{
		
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.markForUpdateDuringSync");

		iRel.open(iContext);
		MQLCommand mql = new MQLCommand();

		// Select the UpdateAtSync attribute of the Relationship
		if (mql.executeCommand(iContext, 
				"print connection $1 select $2 dump $3;",
				new String []{iRel.toString(),"attribute[VPLMInteg-UpdateAtSync]", "|"}))
		{
			String res = mql.getResult();
			
			// LOG (DEBUG)
			VPLMIntegTraceUtil.trace(iContext,  "[RESULT]:" + res);
			// Log (DEBUG)
			VPLMIntegTraceUtil.trace(iContext,  "[RESULT length]:" + res.length());
			// A one-character result is read as the attribute being absent, and only then is the
			// interface added with value true. checkIfMarkedForUpdateDuringSync treats longer
			// results as marked, so both methods rely on this boundary. An empty result adds
			// nothing.
			if (res.length()==1) {
				//add interface
				mql.executeCommand(iContext, 
						"mod connection $1 add interface $2 $3 $4",
						new String []{iRel.toString(),"VPLMInteg-UpdateAtSyncItf", 
							"VPLMInteg-UpdateAtSync",
							"true"});
			}
			// update runs whenever the print succeeded, whether or not the interface was added.
			// The result of the add command is not read.
			iRel.update(iContext);
		} 

		
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.addPhysIdInterfaceToRelation");

	}
	
	
	
	
	/**
	 * Checks whether the instance is marked to be updated during synchronization
	 * @param iContext the iEF context
	 * @param iRel the relationship to check
	 * @param iRemoveInterface a boolean flag indicating whether we should remove the interface
	 * @throws MatrixException general exception
	 * @return true if the rel was marked for update. 
	 */
	public static boolean checkIfMarkedForUpdateDuringSync(Context iContext, Relationship iRel, boolean iRemoveInterface) throws MatrixException
	{
		
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync");

		boolean result = false;
		iRel.open(iContext);
		MQLCommand mql = new MQLCommand();

		// traceMql only feeds the trace output. The command actually run is the parameterized one
		// below.
		String traceMql = "print connection " + iRel.toString() + " select attribute[VPLMInteg-UpdateAtSync] dump |;";
		
		// Select the UpdateAtSync attribute of the Relationship
		// LOG (DEBUG)
		VPLMIntegTraceUtil.trace(iContext,  "[MQL]:" + traceMql);
		
		if (mql.executeCommand(iContext, 
				"print connection $1 select $2 dump $3;",
				new String []{iRel.toString(),"attribute[VPLMInteg-UpdateAtSync]", "|"}))
		{
			String res = mql.getResult();
			
			// LOG (DEBUG)
			VPLMIntegTraceUtil.trace(iContext,  "[RESULT]:" + res);
			// Log (DEBUG)
			VPLMIntegTraceUtil.trace(iContext,  "[RESULT length]:" + res.length());
			// More than one character means the attribute is present; markForUpdateDuringSync uses
			// the same boundary.
			if (res.length()>1) {
				// the relationship is marked
				result = true;
				// result stays true whatever happens to the removal, because its outcome is not
				// read.
				if (iRemoveInterface) {
					StringBuffer traceRemoveMql = new StringBuffer();
					traceRemoveMql.append("mod connection ");
					traceRemoveMql.append(iRel.toString());
					traceRemoveMql.append(" remove interface ");
					traceRemoveMql.append("VPLMInteg-UpdateAtSyncItf");
					
					// LOG (DEBUG)
					VPLMIntegTraceUtil.trace(iContext,  "[MQL]:" + traceRemoveMql.toString());
					
					mql.executeCommand(iContext, 
						"mod connection $1 remove interface $2",
						new String []{iRel.toString(),"VPLMInteg-UpdateAtSyncItf"});
				}
			}
			
			iRel.update(iContext);
		} 

		
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.checkIfMarkedForUpdateDuringSync");
		
		return result;
	}
	

		


	/**
	 * Get related IDs by way of a Projection
	 * 
	 * @param iContext the iEF context
	 * @param iMidRel the projection relationship name
	 * @param iConnId the id of the connection
	 * @param iDirection "to" or "from"
	 * @throws MatrixException general exception
	 * @return the related Relationship Ids of the given relations
	 */
	public static List<String> getRelatedRelIds(Context iContext, String iMidRel, String iConnId, String iDirection) 
	throws MatrixException
	{
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getRelatedRelIds");
		
		//Build the selectable
		StringBuilder select = new StringBuilder();
		
		// Only "from" (any case) selects the outgoing side. Any other value, null included,
		// selects the incoming side.
		if ("from".equalsIgnoreCase(iDirection))
		{
			// iMidRel goes into the selectable text, not into a $ parameter.
			select.append("frommid[").append(iMidRel).append("].torel.id");
		}
		else
		{
			select.append("tomid[").append(iMidRel).append("].fromrel.id");
		}
		
		VPLMIntegTraceUtil.trace(iContext, 
				             "VPLMxIntegrationUtilities.getRelatedRelIds - ID[" + iConnId 
				             + "] - select[" + select.toString() + "]");
		
		List<String> relatedRelIds = new ArrayList<String>();
		
		String selectOutput = MqlUtil.mqlCommand(iContext, 
				"print connection $1 select $2 dump $3",
				new String[] {iConnId, select.toString(), "@"});
		
		if ((null != selectOutput) && (0 != selectOutput.length()))
		{
			VPLMIntegTraceUtil.trace(iContext, 
		             "VPLMxIntegrationUtilities.getRelatedRelIds - results[" + selectOutput + "]");
			
			// Pattern.quote makes "@" a literal separator. Output "r1@r2" gives [r1, r2], and null
			// or empty output gives an empty list.
			String[] selectOutputTab = selectOutput.split(Pattern.quote("@"));
			relatedRelIds.addAll(Arrays.asList(selectOutputTab));
		}
		else
		{
			VPLMIntegTraceUtil.trace(iContext, 
		             "VPLMxIntegrationUtilities.getRelatedRelIds - no results");
		}

        VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getRelatedRelIds");
             
		return relatedRelIds;
	}
	/**
	 * Gets the physical id of a relationship
	 * @param iContext the iEF context
	 * @param iRelId the current relationship ID
	 * @throws MatrixException
	 * @return the physical Id of the relationship given as input
	 */
	public static String getPhysicalIdFromRelId(Context iContext, String iRelId) throws MatrixException
	{

		VPLMIntegTraceUtil.trace(iContext, ">> VPLMxIntegrationUtilities.getPhysicalIdFromRelId");
		
		try
		{
		    // All newlines are removed, not just a trailing one.
		    return MqlUtil.mqlCommand(iContext, 
                                      "print connection $1 select $2 dump",
                                      new String[] {iRelId, "physicalid"}).replace("\n", "");			
		}
		catch (MatrixException mEx)
		{
			// The original error text is kept as an added message under the SEVERE line.
			MatrixException mx = 
				new MatrixException("SEVERE: Failed to get Physical Id for connection '"
					                + iRelId + "'.");
	        mx.addMessage(mEx.toString());
	        
	        throw mx;
		}
		finally
		{

			VPLMIntegTraceUtil.trace(iContext, "<< VPLMxIntegrationUtilities.getPhysicalIdFromRelId");

		}
	}
	
	
	/**
	 * Gets the actual ID of the inputed enovia Id (to avoid stale stype IDs)
	 * @param iContext the iEF context
	 * @param iEnoviaId the enovia Id to process
	 * @throws MatrixException general exception
	 * @return the accurate Id of the Business Object despite of its current Id
	 */
	public static String getActualObjectId(Context iContext, String iEnoviaId) throws MatrixException
	{
		// If the print fails, the input id is returned trimmed. A successful but empty result
		// returns an empty string.
		String aLogicalId = iEnoviaId;
		
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getActualObjectId");
		
		MQLCommand mql = new MQLCommand();
			
		// Print the id of the business object to find if it exists
		if (mql.executeCommand(iContext, 
				"print bus $1 select $2 dump",
				new String[] {iEnoviaId, "id"}))
		{
			String res = mql.getResult();
	
			VPLMIntegTraceUtil.trace(iContext, "[RESULT]:" + res);
	
			//The first result is the ENOVIA Id of the business object
			StringTokenizer tok = new StringTokenizer(res, "\n");
			if (tok.hasMoreElements())
			{
				// Only the first line of the output is kept.
				aLogicalId = (String) tok.nextElement();
			}
			else
			{
				aLogicalId = res;
			}
		}
		
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.getActualObjectId");
		
		return aLogicalId.trim();
	}

	/**
	 * Gets the physical Ids of a list of ENOVIA relationships based on their ENOVIA real Id
	 * @param iContext the iEF context
	 * @param iRelIds a list containing the logical IDs of the relationships to process
	 * @throws MatrixException general exception
	 * @return the list of physical ids corresponding to the ENOVIA relationships
	 */
	public static List<String> getPhysicalIdsFromRelIds(Context iContext, List<String> iRelIds) 
		throws MatrixException
	{
		VPLMIntegTraceUtil.trace(iContext, ">> VPLMxIntegrationUtilities.getPhysicalIdsFromRelIds");
		try
		{
			// A null list gives an empty list. Order follows iRelIds, and the first failing id
			// aborts the whole call.
			List<String> physicalRelIds = new ArrayList<String> (iRelIds == null ? 0 : iRelIds.size());
			
			if (null != iRelIds)
			{
				for (String relId : iRelIds)
				{
					physicalRelIds.add(getPhysicalIdFromRelId(iContext, relId));
				}
			}
			
			return physicalRelIds;
		}
		finally
		{

			VPLMIntegTraceUtil.trace(iContext, "<< VPLMxIntegrationUtilities.getPhysicalIdsFromRelIds");

		}
	}
	
	/**
	 * Method to validate if the isVPMVisible attribute is edited on a revision of an
	 * object (isVPMVisible should be modifiable only on the first revision of an object)
	 * 
	 * @param context the iEF context
	 * @param boId the object ID
	 * @param attrName the attribute that has been modified
	 * @return 1 if the modification is refused, 0 otherwise.
	 * @throws MatrixException
	 */
	public static int checkModificationVPMVisible(Context context, String boId, String attrName) throws FrameworkException, MatrixException
	{
		int ret = 0;

		// Only the exact name isVPMVisible is checked; any other attribute returns 0.
		if(attrName.equals("isVPMVisible"))
		{
			BusinessObject bo = new BusinessObject(boId);
			bo.open(context);
			BusinessObjectList boList = bo.getRevisions(context);
			bo.close(context);
			// The revision list covers the whole sequence, so once a second revision exists the
			// edit is refused on the first revision as well.
			if(boList.size()>1){
				// If there is more than one revision, the isVPMVisible attribute
				// cannot be modified.
				String errorText = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Synch.isVPMVisibleEditedOnRevision", "\'" + attrName.replace("$$", "") + "\'");
					// The message is raised through the MQL error command, and 1 is returned to
					// refuse the change.
					MqlUtil.mqlCommand(context, "error $1", new String[] {errorText});
					ret = 1;
			}
		}
		
		VPLMIntegTraceUtil.trace(context, "2 VPLMxIntegrationUtilities--------------------------------------------------- ret: "+ret);
		
		return ret;
	}
	
	
	/**
	 * Reads one attribute value of the object. The object is opened here and left open.
	 */
	public static String getAttributeValuePart (Context context, BusinessObject boPart, String attrName)throws MatrixException
	{

		String res = "";
		boPart.open(context);
		res = boPart.getAttributeValues(context, attrName, true).getValue();
		
		return res;
	}
	/**
	 * Reads one attribute value of the connection. The connection is opened here and left open.
	 */
	public static String getAttributeValueRel (Context context, Relationship relPart, String attrName)throws MatrixException
	{

		String res = "";
		relPart.open(context);
		res = relPart.getAttributeValues(context, attrName, true).getValue();
		
		return res;
	}
		
	/**
	 * True when iAnotherId is among the objects reached from iCurId on the to side through iRel,
	 * of any type.
	 */
	public static boolean isRelated(Context iContext, String iCurId, String iAnotherId, String iRel) throws MatrixException
	{
		boolean result = false;
		List <String> ids = null;
    	// An empty id on either side returns false without a query. A null id throws
    	// NullPointerException.
    	if(!iAnotherId.isEmpty() && !iCurId.isEmpty())
        {
    		ids = getRelatedBusIds(iContext, iCurId, iRel, "to", "");
    		if (ids.contains(iAnotherId))
    	        result = true; 		
        }
    	
    	return result;
	}
	
	/**
	 * Counts major revisions back to the first one. Example: for the third revision of a chain,
	 * two previous revisions are found and "3" is returned. A first revision returns "1".
	 */
	public static String getRevisionNumber(Context context, BusinessObject currentBO) throws MatrixException {
		int revCpt = 1;
		String prevId = null;
		BusinessObject curBO = currentBO;
		while(true){
			prevId = VPLMIntegRevisionUtil.getPreviousMajorRevisionId(context, curBO);
			if(null==prevId || prevId.isEmpty())
				break;
			curBO=new BusinessObject(prevId);
			revCpt++;
		}
		return Integer.toString(revCpt);
	}
    /**
     * Commits a modelerSession in synchronous mode
     * 
     * @param iMatrixContext the iEF context
     * @param iSession the modeler session to process
     * @throws MatrixException 
     */
    public static void manageCommitSession(Context   iMatrixContext, 
    		                               PLMCoreModelerSession iSession) throws MatrixException
    {
    	 // A fresh table is passed, so the commit report and the failing PLM id are not kept for
    	 // the caller.
    	 manageCommitSession(iMatrixContext, iSession, new Hashtable<String, Object>());
    }
    

    /**
     * Commits a modelerSession in synchronous mode as super user
     * 
     * @param iMatrixContext the iEF context
     * @param iSession the modeler session to process
     * @throws MatrixException 
     */
    public static void commitSessionAsSuperUser(Context   iMatrixContext, 
    		                               PLMCoreModelerSession iSession) throws MatrixException
    {
    	commitSessionAsSuperUser(iMatrixContext, iSession, new Hashtable<String, Object>());
    }
    
    
    /**
     * Commits a modelerSession in synchronous mode
     * 
     * @param iMatrixContext the iEF context
     * @param iSession the modeler session to process
     * @param iIntoAC the AttributeCollector object
     * @throws MatrixException 
     */
    public static void manageCommitSession(Context   iMatrixContext, 
    		                               PLMCoreModelerSession iSession, 
    		                               Map      iIntoAC) throws MatrixException
    {
	    boolean odtMode = false;
		final String paramODTMODE = "ODTMODE";
		
        // ODTMODE set to "true" (any case) keeps COMMIT_REPORT and ERROR_PLMID out of iIntoAC. Any
        // other value, or no value, lets both be written.
        String theODTMode = (String)iIntoAC.get(paramODTMODE);
        if (null!=theODTMode)
        	odtMode = theODTMode.equalsIgnoreCase("true");
		
    	String error ="";
    	CommitReport iReport = null;

		// Every exception raised in this block ends in the catch, including the MatrixExceptions
		// from the lookups below. It is rethrown as a MatrixException holding only its message
		// text.
		try
		{
			// The flush performs the commit. Failures are then read from the report's error
			// records and from its global status.
			iReport = iSession.flushSession();
			/////////////////////////////////////////
			// Error handling in synchronous mode: //
			/////////////////////////////////////////

			// We add the returned report in the passed hashtable in 
			// case the caller wants to get error details
			if (!odtMode)
				iIntoAC.put("COMMIT_REPORT", iReport);

			// Analysing the returned commit report
			CommitRecord[] records = iReport.getErrorRecords();

			if (records != null && records.length > 0)
			{
				StringBuffer msgBuff = new StringBuffer();
				for (int i=0; i<records.length; i++)
				{
					CommitRecord lastRecord= records[i];
					VPLMIntegTraceUtil.trace(iMatrixContext, "STATUS:" + lastRecord.getStatus());
					VPLMIntegTraceUtil.trace(iMatrixContext, "DEBUG:" + lastRecord.getDebugInfos());
					VPLMIntegTraceUtil.trace(iMatrixContext, "SEV:" + lastRecord.getSeverity());
					VPLMIntegTraceUtil.trace(iMatrixContext, "CODE:" + lastRecord.getErrorCode());
					VPLMIntegTraceUtil.trace(iMatrixContext, "CATALOG:" + lastRecord.getErrorCatalog());

					if (!lastRecord.getStatus().equals("SUCCEEDED"))
					{
						if (!odtMode)
							iIntoAC.put("ERROR_PLMID", lastRecord.getPLMObjectIdentifier());
						
						//It is error case. We have to find the origin ENOVIA Business Object
						String plmIdentifier = VPMUtil.getUIDfromPLMID(lastRecord.getPLMObjectIdentifier());
                        // The failing identifier is first tried as a business object, then as a
                        // connection. relatedObjId stays empty when neither print succeeds.
                        MQLCommand mql = new MQLCommand();
	    	            
	    	            String relatedObjId = "";
	    	            
	    	            // The identifier is either a business object or a connection
	    	            if (mql.executeCommand(iMatrixContext, 
                                               "print bus $1 select type dump $2", 
                                               new String [] {plmIdentifier, "|"}))
	    	            {
	    	                String sType = mql.getResult();
	    	            	// For a business object, the related object comes from its Part
	    	            	// Specification connections on the to side, filtered by the mapped
	    	            	// type. The fourth "|" field of each line is read as the id, and with
	    	            	// several lines the last one wins.
	    	            	String fromconnection = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds
		    	            (iMatrixContext,  
		    	                    plmIdentifier,
		    	                    "Part Specification",
		    	                    "to",
		    	                    null,
		    	                    null,
		    	                    VPLMIntegParamObject.getInstance(iMatrixContext,
		    	                			"VPLMInteg-SynchParameters", 
		    	                			"vplm").getMappedType(iMatrixContext, sType.trim(), false, plmIdentifier));

		    	        	StringTokenizer mainTokens  = new StringTokenizer(fromconnection, "\n");

		    	        	while (mainTokens.hasMoreTokens())
		    	        	{
		    	        		String iCurRes = mainTokens.nextToken();
		    	        		StringTokenizer attsTokens  = new StringTokenizer(iCurRes, "|");
		    	        		attsTokens.nextToken();
		    	        		attsTokens.nextToken();
		    	        		attsTokens.nextToken();
		    	        		relatedObjId = attsTokens.nextToken();
		    	        		attsTokens.nextToken();
		    	        		
		    	            }
	    	            }
	    	            else if (mql.executeCommand(iMatrixContext, 
	    	                        	"print connection $1 select $2 $3 dump $4", 
	    	                        	new String[] {plmIdentifier, "from.type", "from.id", "|"}))
	    	            {
                	        // For a connection, the first field is from.type and the second is
                	        // from.id, which becomes the related object.
                	        String cmdRtn_id = mql.getResult();
                	        StringTokenizer parts  = new StringTokenizer(cmdRtn_id, "|");
                	        
                	        if(parts.hasMoreTokens())
                	        	parts.nextToken();

                	        if(parts.hasMoreTokens())
                	        	relatedObjId = parts.nextToken();
	    	            }
	    	            
	    	            // Build and push the Error message
						String theCode = lastRecord.getErrorCode();
	    		    	String[] params = {""};
						String errorMsg = "";
						// PLM_SystemPb messages use the first line of the debug text as their
						// parameter. Other codes use the related object's name and revision, or an
						// empty string when none was found.
						if (theCode.equals("PLM_SystemPb"))
						{
							// get the first line of the Debug Message
							String debugInfos = lastRecord.getDebugInfos();
							int lineEnd = debugInfos.indexOf('\n');
							String firstLine = lineEnd < 0 ? debugInfos : debugInfos.substring(0, lineEnd);
							params = new String[1];
							params[0] = firstLine;
						}
						else
						{
							if (!relatedObjId.isEmpty())
							{
								BusinessObject vplmObj = new BusinessObject(relatedObjId);
								vplmObj.open(iMatrixContext);
				    		    	params[0] = vplmObj.getName() + " " + vplmObj.getRevision();
							}
						}
						
	    		        errorMsg = SyncReporter.getMessage(iMatrixContext, 
	    		        									"emxVPLMSynchroStringResource", 
	    		        									"emxVPLMSynchro.Failed." + theCode,
	    		        									params);

						// The error message is replaced by a default one if the NLS_KEY is not registered.
						if (errorMsg!=null &&
								errorMsg.length()!=0 &&
									!errorMsg.startsWith("emxVPLMSynchro"))
						{
			
							msgBuff.append(errorMsg);
						}
						else
						{
							msgBuff.append("Error Catalog: ");
							msgBuff.append(lastRecord.getErrorCatalog());
							msgBuff.append('\n');
							msgBuff.append("Error Code: ");
							msgBuff.append(lastRecord.getErrorCode());
							msgBuff.append('\n');
							msgBuff.append("Debug Information: ");
							msgBuff.append(lastRecord.getDebugInfos());
						}
					}
					// This check sits inside the records loop, so the first record that is not
					// SUCCEEDED ends the scan. Later records are neither traced nor reported.
					if (msgBuff.length()>0)
						throw new Exception(msgBuff.toString());
				}

			}
			if (iReport.getGlobalStatus().equalsIgnoreCase("FAILED"))
			{
				String errorMsg = "";
				String[] params=null;
				// For a global PLM_SystemPb, the diagnostic parameters are joined into one message
				// parameter, each preceded by a newline. With no parameters, params stays null.
				if (iReport.getErrorCode().equals("PLM_SystemPb"))
				{
					StringBuffer buf = new StringBuffer();
					String[] vals = iReport.getGlobalDiagParams();
					if (vals!=null) {
						for (int i=0; i<vals.length; i++) {
							buf.append('\n');
							buf.append(vals[i]);
						}
						params = new String[1];
						params[0] = buf.toString();
					}
				}
						
				errorMsg = SyncReporter.getMessage(iMatrixContext, 
			            "emxVPLMSynchroStringResource", 
			            "emxVPLMSynchro.Failed." + iReport.getErrorCode(),
			            params);
				
				if (errorMsg.length() > 0 &&
		            	!errorMsg.startsWith("emxVPLMSynchro"))
	            {
					throw new Exception(errorMsg);
	            }
				else
	            {
					// A null message sends control to the catch below, which substitutes the
					// generic commit failure text.
					throw new Exception((String)null);
                }
			}

		} catch (Exception e)
		{
			// A null message is the signal for "no usable text". It comes from the
			// unregistered-key branch below the records loop or from any exception without a
			// message. It is replaced by the generic CommitSession text, which carries the
			// report's error code and severity when a report exists.
			if (e.getMessage() == null)
			{
				String errorMsg = "";
				String[] params = new String[3];

				if (iReport != null)				
				{
					params[0] = iReport.getErrorCode();
					params[1] = iReport.getSeverity();
				}
					
		        errorMsg = SyncReporter.getMessage(iMatrixContext, 
			            "emxVPLMSynchroStringResource", 
			            "emxVPLMSynchro.Failed.CommitSession",
			            params);
		        
				throw new MatrixException(errorMsg);
			}
			error = e.getMessage();
			// An error whose text contains "[C001]" is swallowed, so the method returns normally
			// as if the commit had succeeded.
			if (error.indexOf("[C001]")<0)
				throw new MatrixException(e.getMessage());
		}

    }

    /**
     * Commits a modelerSession in synchronous mode as superUser
     * 
     * @param iMatrixContext the iEF context
     * @param iSession the modeler session to process
     * @param iIntoAC the AttributeCollector object
     * @throws MatrixException 
     */
    public static void commitSessionAsSuperUser(Context   iMatrixContext, 
    		                               PLMCoreModelerSession iSession, 
    		                               Map      iIntoAC) throws MatrixException
    {
    	// The pushed context is popped in finally, so the caller's context comes back even when
    	// the commit throws.
    	ContextUtil.pushContext(iMatrixContext);
    	try
    	{
    		manageCommitSession(iMatrixContext, iSession, iIntoAC);
    	}
    	finally
    	{
    		ContextUtil.popContext(iMatrixContext);
    	}
    }
    
    
    
    /**
     * Connect 2 Relationships with a projection connection as a superUser.
     * 
     * @param iContext the iEF context
     * @param iProjectionType the projection type of relationship
     * @param iFromRelId the ENOVIA Id of relation part
     * @param iToRelId the ENOVIA Id of relation rep_instance
     * @throws MatrixException general exception
     */
    public static void addRelToRelasSuperUser(Context iContext, 
	                                          String iProjectionType, 
	                                          String iFromRelId, 
	                                          String iToRelId) throws MatrixException
    {
    	ContextUtil.pushContext(iContext);
    	try
    	{
    		addRelFromRelToRel(iContext, iProjectionType, iFromRelId, iToRelId);
    	}
    	finally
    	{
    		ContextUtil.popContext(iContext);
    	}
    	
    }
    
    /**
     * Changes the state to revisionable when the candidate Business Object
     * has no next revision, and commits the session if needed.
     * @param iContext the iEF context
     * @param iMS the modeler session
     * @param iPLMParam the PLMParameters objects
     * @param iCandidateBO the LastRevision Business Object 
     * @param iEntityToProcess the imported entity we are considering
     * @return True if the state was changed and the session committed
     * @throws MatrixException general exception
     */
    public static boolean manageChangeStatus(Context iContext,
    		                              PLMCoreModelerSession iMS, 
    		                              VPLMIntegParamObject iPLMParam,
    		                              BusinessObject iCandidateBO,
    		                              PLMxReferenceEntity iEntityToProcess) throws MatrixException
    {
    	VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.manageChangeStatus");


    	boolean needTobeCommited = false;
    	boolean boNextRev = false;
    	if (iCandidateBO!=null)
    	{
    		boNextRev = boHasNextRevision(iContext, iCandidateBO);
    	}
    			
		// Nothing changes when the candidate already has a next major revision. The method then
		// returns false without committing.
		if (!boNextRev)
		{
			try
			{
				PLMxIntegUtilityModeler indModel = (PLMxIntegUtilityModeler)
					iMS.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
					// Only the result of this first state change decides the commit. The
					// specification and representation changes below do not set the flag.
					if (iCandidateBO != null)
						needTobeCommited = indModel.changeStateToRevisionable(iContext, iMS, iCandidateBO.getObjectId());
					else
						needTobeCommited = indModel.changeStateToRevisionable(iContext, iMS, iEntityToProcess.getPLMIdentifier());
						
                    // For a 3D part, the specification reached through the type's navigation
                    // relation is also made revisionable.
                    if (null != iCandidateBO && VPLMxIntegDictionaryUtilities.isKindOf(iContext, iCandidateBO, IRPCNaming.TYPE_VPMREFERENCE))
                    {
                        if (VPMUtil.is3DPart(iContext, iCandidateBO))
                        {
                            // this means Part is 3D Part. we have to process 3D specification too
	    		            String specId = MqlUtil.mqlCommand(iContext, 
	                				"print bus $1 select $2 dump;", 
	                				new String [] {iCandidateBO.getObjectId(), "from[" + iPLMParam.getNavigationRelation(iContext, iCandidateBO.getTypeName()) + "].to.id"});
	    		            BusinessObject spec = new BusinessObject(specId);
	    		            spec.open(iContext);
	    		            
	    		            indModel.changeStateToRevisionable(iContext, iMS, spec.getObjectId());
	    		            spec.update(iContext);
	    		            spec.close(iContext);
                        }
                    }
                    
                    // For parts that are not 3D parts, every representation instance's
                    // representation is made revisionable.
                    PLMxRepInstanceEntity[] instances = 
                        VPMUtil.loadInstancesForReference(iContext, iMS, 
                                							iEntityToProcess, 
                                							true).getRepInstances();
                    // only modify the state for specs of assembly parts
                    if (null != instances
                        && !VPMUtil.is3DPart(iContext, iCandidateBO))
                    {
                        for (int i = 0; i < instances.length; i++)
                        {
                            indModel.changeStateToRevisionable(iContext, iMS, instances[i].getRepPLMIdentifier());
                        }
                    }
			}
			catch (Exception ex)
			{
			    // Any failure in this block is only traced. needTobeCommited keeps what the first
			    // state change returned, so a commit may still follow.
			    VPLMIntegTraceUtil.trace(iContext, "WARNING: Could not change state to revisionable. Continuing anyway.");
			}
		}

		if (needTobeCommited)
			manageCommitSession(iContext, iMS);

		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.manageChangeStatus");

		return needTobeCommited;
    }
    
    /**
     * Find if a Business Object has a next revision
     * @param iContext the iEF context
     * @param iBO the Business Object 
     * @return True if the Business Object has a next revision, false other wise
     */
    public static boolean boHasNextRevision(Context iContext,
    		                                BusinessObject iBO)
    {
    	boolean result = false;

    	try
    	{
	    	// Retrieves the next major revision
	    	String nextRevisionId = VPLMIntegRevisionUtil.getNextMajorRevisionId(iContext, iBO);
	    	
	    	BusinessObject nextRevision = null;
	    	
	    	// A missing id, a next revision that does not exist, or any exception gives false.
	    	if (null != nextRevisionId && !nextRevisionId.isEmpty())
	    	{
	    		nextRevision = new BusinessObject(nextRevisionId);
	    	}

	    	if (nextRevision != null && nextRevision.exists(iContext))
	    	{
	    		result = true;
	    	}
    	}
    	catch (MatrixException mEx)
    	{
    	}
    	catch (Exception mEx)
    	{
    	}    	
    	
    	return result;
    }

    
    /**
     * Checks if a Business Object is instantiated under another
     * @param iContext the Matrix context
     * @param iBOId the Business Object 
     * @param iInstantiationRel the relationship that can instantiate a Business Object
     * @param iInstClassName the class name that is an instantiation
     * @return true is the BO is instantiated, false otherwise.
     * @throws MatrixException 
     */
    public static boolean isBOInstantiatedUnder(Context iContext // the context
    										  , String iBOId 
    										  , String iInstantiationRel 
    										  , String iInstClassName)
    throws MatrixException
    {
        //Get all related BO which are useRep under the given instance
        List instantiatedBO = getRelatedBusIds(iContext
        										, iBOId
        										, iInstantiationRel
        										, "to"
        										, iInstClassName);

        // True when at least one object of type iInstClassName is reached through
        // iInstantiationRel on the to side.
        return !instantiatedBO.isEmpty();
    }
   

    /**
     * Find whether the MBDMappedExtensionAttribute can be synchronized from ENOVIA to MBD
     * 
     * @param iContext the iEF context
     * @param iToTypeID the PLM type
     * @param iEnoviaBO the modified Business Object 
     * @param iTriggeredAttrName  the name of the modified attribute
     * @return True if the attribute can be synchronized, otherwise false.
     * @throws MatrixException general exception
     */
    public static boolean isMappedExtensionAttributeModified (Context iContext, 
					    		  String iToTypeID, 
					    		  BusinessObject iEnoviaBO,
					    		  String iTriggeredAttrName) throws MatrixException
    {
    	boolean toReturn = false;

    	VPLMIntegAttributeMapInfo curInfo = null;
		VPLMIntegParamObject aSynchParam =
			VPLMIntegParamObject.getInstance(iContext, 
					"VPLMInteg-SynchParameters", 
					"vplm");
		
		StringBuffer strBuf = new StringBuffer();
		BusinessInterfaceList bilList = iEnoviaBO.getBusinessInterfaces(iContext);

		// Interface names are joined with commas and split again below. An object without
		// interfaces matches nothing.
		if (!bilList.isEmpty())
		{
		    for (int i = 0; i < bilList.size()-1; i++){
		        BusinessInterface bi = (BusinessInterface) bilList.get(i);
		        strBuf.append(bi.getName());
		        strBuf.append(',');

		    }
          	BusinessInterface bi = (BusinessInterface) bilList.get(bilList.size()-1);
            strBuf.append(bi.getName());
		}
		

		BusinessObject boToType = new BusinessObject(iToTypeID);
		boToType.open(iContext);
		List baseTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(iContext, boToType.getTypeName());			
		boToType.close(iContext);

		
		StringTokenizer mainTokens  = new StringTokenizer(strBuf.toString(), ",");

		while (mainTokens.hasMoreElements())
		{
			String currentBusInterface = mainTokens.nextToken();
		    List fromParamAttrInfos = aSynchParam.getExtensionTypeAttributeMapping(currentBusInterface, false);
		    
		    
		    int nbFromParamAttr = 0;
		    
		    nbFromParamAttr = fromParamAttrInfos.size();
		    for (int i=0;i<nbFromParamAttr;i++)
		    {
		        // Check each mapped attribute
		        curInfo = (VPLMIntegAttributeMapInfo) fromParamAttrInfos.get(i);
		        // A mapping applies when its to-type is among the base types of the type of
		        // iToTypeID. The match is made on the to-attribute name.
		        if (baseTypes.indexOf(curInfo.getToTypeName())>-1)
		        {
					String curAttrName = curInfo.getToAttributeName();
					// If the attributes match, we return TRUE
					if (curAttrName.equals(iTriggeredAttrName))
					{
						toReturn = true;
					}
		        }
			}
		}
    	return toReturn;
    }

    
    /**
     * Find whether the iAttrName attribute can be synchronized from ENOVIA to MBD
     * 
     * @param iContext the iEF context
     * @param iToTypeID the MBD type
     * @param iEnoviaBO the modified Business Object 
     * @param iTriggeredAttrName  the name of the modified attribute
     * @return True if the attribute can be synchronized, otherwise false.
     * @throws MatrixException general exception
     */
    public static boolean isMapedTypeAttributeModified (Context iContext, 
					    		  String iToTypeID, 
					    		  BusinessObject iEnoviaBO,
					    		  String iTriggeredAttrName) throws MatrixException
    {
    	boolean toReturn = false;

    	VPLMIntegAttributeMapInfo curInfo = null;
		VPLMIntegParamObject aSynchParam =
			VPLMIntegParamObject.getInstance(iContext, 
					"VPLMInteg-SynchParameters", 
					"vplm");
		
		BusinessObject boToType = new BusinessObject(iToTypeID);
		boToType.open(iContext);
		List fromParamAttrInfos = 
			aSynchParam.getTypeAttributeMapping(iContext, boToType.getTypeName(), true);
		
		boToType.close(iContext);
		
	    int nbFromParamAttr = 0;
	    
	    nbFromParamAttr = fromParamAttrInfos.size();
	    List<String> baseTypeName = VPLMxIntegDictionaryUtilities.getBaseTypesList(iContext, iEnoviaBO.getTypeName());
	    for (int i=0;i<nbFromParamAttr;i++)
	    {
	        // Check each mapped attribute
	        curInfo = (VPLMIntegAttributeMapInfo) fromParamAttrInfos.get(i);
	        
	        if (baseTypeName.contains(curInfo.getToTypeName()))
	        {
					// Unlike the extension variant, the triggered attribute is compared with the
					// mapping's from-attribute name.
					String curAttrName = curInfo.getFromAttributeName();
					// If the attributes match, we return TRUE
					if (curAttrName.equals(iTriggeredAttrName))
					{
						toReturn = true;
					}
	        }
		}
    	return toReturn;
    }

	/**
	 * Detects that the modified attribute needs to be synchronized with ENOVIA
	 * Searches if the modified attribute exists in the VPLMInteg-AttrSynchroMapping, 
	 * if found then it need be synchronized
	 * 
	 * @param iContext Matrix Context
	 * @param iParam the PLM param object
	 * @param iMatrixRel the relationship to process, may be null
	 * @param iMatrixRel_Id the id of the relationship
	 * @param iMatrixRel_Type the type of the relationship, may be null
	 * @param iCompareType the command that is used for comparison
	 * @param iModifyAttrName name of the modified attribute
	 * @return true if the relationship needs to be synchronized
	 * @throws MatrixException
	 */
    public static boolean isMappedRelAttributeModified(Context iContext, 
		    		VPLMIntegParamObject iParam, 
		    		Relationship iMatrixRel,
		    		String iMatrixRel_Id,
		    		String iMatrixRel_Type,
		    		String iCompareType,
		    		String iModifyAttrName) throws MatrixException
    {
    	boolean result = false;

    	// Relationships not under VPM control never need synchronization.
    	if (MappingUtil.isRelVPMControlled(iContext, iParam, iMatrixRel_Id))
    	{
    		String aModifyAttrName = iModifyAttrName;
    		// A ModifyDescription event is looked up under the $$Description$$ key instead of the
    		// attribute name.
    		if ("ModifyDescription".equals(iCompareType))
    		{
    			aModifyAttrName = "$$Description$$";
    		}
    		

    		// For controlled relationships, find number and quantity always count as synchronized
    		// attributes.
    		result = (aModifyAttrName.equals(VPLMIntegrationConstants.ATT_ENO_FIND_NUMBER)
    					|| aModifyAttrName.equals(VPLMIntegrationConstants.ATT_ENO_QUANTITY));
    			
    		if (!result)
    		{
    			String aRelType = iMatrixRel_Type;
    			
    			// The type comes from iMatrixRel_Type, else from iMatrixRel, else from opening the
    			// relationship by its id.
    			if (null == aRelType)
    			{
    				Relationship aMatrixRel = null;
    				
    				if (null == iMatrixRel)
    				{
    					aMatrixRel = new Relationship(iMatrixRel_Id);
    					aMatrixRel.open(iContext);
    				}
    				else
    				{
    					aMatrixRel = iMatrixRel;
    				}
    				
    				aRelType = aMatrixRel.getTypeName();
    			}
    		
    			String aMappedRel = iParam.getMappedRelType(iContext, aRelType, true);
    			
    			// A match needs a non-empty mapped type and attribute info for the modified
    			// attribute.
    			result = null != aMappedRel 
    			&& aMappedRel.length()>0
    			&& null!=iParam.getMappedRelAttributeInfo(iContext, aMappedRel, aRelType, aModifyAttrName);
    		}
    	}
    	
	    return result;
    }

    
    /**
     * Gets the list of unconnected instances relation IDs (Rel_Instances without projection links)
     * @param iContext the iEF context
     * @param iRelIdList a list of relation side IDs to analyse
     * @param iExcludedInstances the list of relation side IDs to exclude from the analysis
     * @param iDirection indicated if relation is considered from parent or child side
     * @return the list of relIds not already connected to a projection connection
     * @throws MatrixException general exception
     */
    public static List<String> getUnconnectedInstances(Context iContext, 
		                                               				List<String> iRelIdList, 
		                                               				List<String> iExcludedInstances,
		                                               				String iDirection) 
    throws MatrixException
    {
    	VPLMIntegParamObject aPLMParam = VPLMIntegParamObject.getInstance(iContext, 
				    			   "VPLMInteg-SynchParameters", 
				    			   "vplm");
    	List<String> unconnectedInstances = new ArrayList<String>();
    	
    	Iterator<String> i = iRelIdList.iterator();
    	
    	while (i.hasNext())
    	{
    		String currentRelId = i.next();
    		
    		// Ids in iExcludedInstances are skipped; a null exclusion list excludes nothing.
    		if (null == iExcludedInstances || !iExcludedInstances.contains(currentRelId))
    		{
    			//Gets the type of the relationship
    			Relationship rel = new Relationship(currentRelId);
    			rel.open(iContext);
    			String fromRelType = rel.getTypeName();
    			VPLMIntegTraceUtil.trace(iContext, "fromRelType before=" + fromRelType);

    			
    			
    			VPLMIntegTraceUtil.trace(iContext, "fromRelType after=" + fromRelType);
    			
    			//Finds the corresponding Projection
    			String projectionType = 
    				aPLMParam.getRelMappingRelation(iContext, fromRelType, false);
    
    			// If a projection type exists for the considered instance
    			if (null != projectionType && !projectionType.isEmpty())
    			{
    				//Get the associated projection relations
    				List<String> projRelIds = VPLMxIntegrationUtilities.getRelatedRelIds(iContext,  
    		    					projectionType, 
    		    					currentRelId, iDirection);
    		    	
    		    	// Only relationships whose type has a projection mapping and which have no
    		    	// projection link are returned. Types without a mapping are never reported.
    		    	if (projRelIds.isEmpty())
    		    	{
    		    		//We add the current iRelId to the unconnected list
    		    		unconnectedInstances.add(currentRelId);
    		    	}
    			}
    		}
    	}
    	
    	return unconnectedInstances;
    }
    
    
    /**
     * Look for an attribute name and returns true whether it is found
     * @param iContext the iEF context
     * @param ietRelationshipType the name of the type of inspected relationship
     * @param ieSearchName the attribute name to look for
     * @return true if the attribute can be found in the relationship type
     * @throws MatrixException 
     */
    public static boolean relationshipTypeHasAttibute(Context iContext, String ietRelationshipType, String ieSearchName) throws MatrixException
    {
        boolean result = false;
        
        MQLCommand firstMQL = new MQLCommand();
        String mqlCommandFirst = "print relationship $1 select $2 dump";
        
        if (firstMQL.executeCommand(iContext, mqlCommandFirst, new String[] {ietRelationshipType, "attribute[\"" + ieSearchName + "\"]"}))
        {
            String firstResult = firstMQL.getResult();
            // Only output equal to TRUE, ignoring case, counts. A failed command or any other text
            // gives false.
            result = "TRUE".equalsIgnoreCase(firstResult);
        }
        
        return result;
    }
    
    /**
     * Returns true if the transaction is aborting
     * @param iContext the iEF context
     * @return
     * @throws MatrixException 
     */
    public static boolean isTransactionAborting(Context iContext) throws MatrixException
    {
    	// 3 is the aborting transaction mode
    	return iContext.getTransactionType() == 3;
    }
    
    /**
     * Tells if BO with given TNR already exists in the database using an MQL query
     * @param iContext the iEF context
     * @param iPLMTargetType
     * @param iName
     * @param iRevision
     * @return
     */
    public static boolean isExistingBO( Context iContext, 
									    String iPLMTargetType, 
									    String iName, 
									    String iRevision)
    throws MatrixException
    {
        boolean bBOExists = false;

        MQLCommand mqlCommand = new MQLCommand();

        if (mqlCommand.executeCommand(iContext, 
									  "temp query bus $1 $2 $3", 
									  new String[]  {iPLMTargetType, iName, iRevision}))
        {
            String strResult = mqlCommand.getResult();
            // The result must start with the type and contain the name and revision after its
            // first character. An empty result gives false.
            if (strResult.startsWith(iPLMTargetType) &&
            	strResult.indexOf(iName) > 0 &&
            	strResult.indexOf(iRevision) > 0)
            {
                bBOExists = true;
            }
        }
	
        return bBOExists;
    }
    

    /**
     * Retrieve ID of BO with given TNR using an MQL query
     * Returns an empty string the BO has not been found
     * @param iContext
     * @param iType
     * @param iName
     * @param iRevision
     * @return
     */
    public static String getExistingBOId(Context iContext, 
					    		String iType,
    				            String iName,
    				            String iRevision) throws MatrixException
    {
        String strBOId = "";
        MQLCommand mqlCommand = new MQLCommand();
        
        if (mqlCommand.executeCommand(iContext, 
									  "print bus $1 $2 $3 select $4 dump", 
									  new String[] { iType, iName, iRevision, "id"}))
        {
        	String strResult = mqlCommand.getResult();
            // Returns an empty string when the print fails or prints nothing.
            if (null != strResult && !strResult.equals(""))
            {
                strBOId = strResult.trim();
            }
        }

        return strBOId;
    }

    /**
     * Retrieve ID of BSF minor with given BO using an MQL query
     * @param iContext the iEF context
     * @param iBootomBO the lowest revision of the BSF minor
     * @throws MatrixException
     */
	public static String getBSFMinor(Context iContext, BusinessObject iBootomBO) throws MatrixException {
		String strBSFMinorId = "";
		iBootomBO.open(iContext);
		MQLCommand mqlCommand = new MQLCommand();
		 //Select the best so far revision id

        mqlCommand.executeCommand(iContext, "print bus $1 select $2 dump", new String[] {iBootomBO.getObjectId().trim(), "bestsofar.id"} );
        strBSFMinorId = mqlCommand.getResult().trim();
		return strBSFMinorId;
	}

	/**
	 * Moves the to end of the given connection onto the best-so-far minor, then closes both. The
	 * command's result is not read.
	 */
	public static void movePartSpecToBSFMinor(Context iContext, Relationship partSpecRel, BusinessObject iBsfMinorBo) throws MatrixException {
		partSpecRel.open(iContext);
		iBsfMinorBo.open(iContext);		
		MQLCommand mql = new MQLCommand();
		mql.executeCommand(iContext, "modify connection $1 to $2",new String [] {partSpecRel.toString().trim(), iBsfMinorBo.getObjectId()});
		iBsfMinorBo.close(iContext);
		partSpecRel.close(iContext);
	}
	
    /**
     * Gets the related objects based on a relationship from the first minor revision
     * that has any.
     * The returned map contains relatedObjectId as key and the related relationship
     * with its minor revision id as value
     *
	 * @param iContext the iEF context
	 * @param iBOId the ENOVIA Id of the current Business Object
	 * @param iRelTypeName the name of the relationship to process
     * @throws MatrixException 
     */

	public static Map<String, Map.Entry<Relationship, String>> getRelatedOidsFromAnyOtherMinor(Context iContext, String iBOId,
			String iRelTypeName) throws MatrixException {
		Map<String, Map.Entry<Relationship, String>> oReturnMap = new Hashtable<String, Map.Entry<Relationship, String>>();
		BusinessObject currentBO = new BusinessObject(iBOId);
		currentBO.open(iContext);
		// Minor revisions are visited in the order returned. The first one with at least one
		// matching incoming connection supplies the whole result.
		for (String iMinorRevisionId : VPLMIntegRevisionUtil.getAllMinorRevisionIds(iContext, currentBO)) {
			BusinessObject iMinorRevisionBO = new BusinessObject(iMinorRevisionId);
			iMinorRevisionBO.open(iContext);
			RelationshipList toRelList = iMinorRevisionBO.getToRelationship(iContext);
			for (int i = 0; i < toRelList.size(); i++) {
				Relationship rel = (Relationship) toRelList.get(i);
				String selectedRelType = rel.getTypeName().trim();
				// Type names are compared trimmed and ignoring case.
				if (iRelTypeName.equalsIgnoreCase(selectedRelType)) {
					Map.Entry<Relationship, String> searchData = new AbstractMap.SimpleEntry<Relationship, String>(rel, iMinorRevisionId);
					// Entries are keyed by the from object id, so several matching connections
					// from one object keep only the last.
					oReturnMap.put(rel.getFrom().getObjectId(iContext), searchData);
				}
			}
			if (!oReturnMap.isEmpty()) {
				break;
			}
		}
		return oReturnMap;
	}
    /**
     * Always returns false.
     * 
     * @return
     */
	public static boolean isMinMajOnENG(){
		return false;
	}
    
    /**
     * Transfers VPLM control through the utility modeler for iEntityRef, or for the reference
     * loaded from iMBDPart when no entity is given. A null modeler does nothing.
     */
    public static void processVPLMControlTransfer(Context iContext,  
            PLMCoreModelerSession iMS,
            PLMxIntegUtilityModeler iUtilMdlr,
            VPLMIntegParamObject iParam,            
            Map iIntoAC,
            PLMxEntityDef iEntityRef,
            BusinessObject iMBDPart,                          
            boolean iChange,
            boolean iLoadInstances) throws MatrixException
    {
    	VPLMIntegTraceUtil.trace(iContext, "VPLMIntegSynchronizerBase.processVPLMControlTransfer");

    	PLMxEntityDef refEntity = iEntityRef;
    	try
    	{
    		//Without a utilities modeler, nothing is transferred
    		if(null!=iUtilMdlr)
    		{
    			
    			// If entity to transfer is not specified, find one
    			if (null==refEntity && null!=iMBDPart)
    				refEntity = VPMUtil.loadVPLMReference(iContext, iMS, iMBDPart);
    			
    			// Reference instances load first, then representation instances, and each call
    			// returns the entity used by the next.
    			if(null != refEntity && iLoadInstances && refEntity instanceof PLMxReferenceEntity)
    	    	{
    	    		//From the reference ref instances
    				refEntity = 
    					VPMUtil.loadInstancesForReference(iContext,iMS,(PLMxReferenceEntity)refEntity,false);
    				//From the representation rep instances
    				refEntity = 
    					VPMUtil.loadInstancesForReference(iContext,iMS, (PLMxReferenceEntity)refEntity,true);
    	    	}
    			iUtilMdlr.updateVPLMControl(iContext, iParam, refEntity, iChange, iIntoAC, iLoadInstances);
    			
    		}    
    	}
    	catch (MatrixException mEx)
    	{
    		// Any MatrixException is replaced by the TransferFailed message for refEntity's
    		// object, without the original text.
    		String resBundle = "emxVPLMSynchroStringResource";
    		String errorText = SyncReporter.getMessage(iContext, resBundle,
    				"emxVPLMSynchro.Error.TransferFailed");

    		throw new MatrixException(SyncReporter.buildErrorReportMessage(iContext, errorText, 
    				VPMUtil.getBOforEntity(iContext, refEntity)));
    	}
    	
		VPLMIntegTraceUtil.trace(iContext, "VPLMIntegSynchronizerBase.processVPLMControlTransfer");
    }    

	/**
	 *  checks if Business Object name has Trailing white space
	 *  @param iContext
	 * 	@param iBusinessObjectToProcess
	 *  @return boolean true, if the Business Object name has Trailing white space, false otherwise
	 */	
	public static boolean boNameHasTrailingWhiteSpace(Context iContext,BusinessObject iBusinessObjectToProcess){
		VPLMIntegTraceUtil.trace(iContext, ">>VPLMxIntegrationUtilities.boNameHasTrailingWhiteSpace");
		
		 boolean trailingSpaceFound=false;
		 String businessObjectName=iBusinessObjectToProcess.getName();
		 
		 // Only space and tab are checked; other whitespace is not detected. An empty name gives
		 // false.
		 if(businessObjectName.endsWith(" ") || businessObjectName.endsWith("\t"))
		 {
			 trailingSpaceFound=true;	   		 
		 }	    	
		
		 return trailingSpaceFound;
	}
	
	/**
	 *  checks if Business Object name has Leading white space
	 *  @param iContext
	 * 	@param iBusinessObjectToProcess
	 *  @return boolean true, if the Business Object name has Leading white space, false otherwise
	 */	
	public static boolean boNameHasLeadingWhiteSpace(Context iContext,BusinessObject iBusinessObjectToProcess){
		VPLMIntegTraceUtil.trace(iContext, ">>VPLMxIntegrationUtilities.boNameHasLeadingWhiteSpace");
		
		 boolean trailingSpaceFound=false;
		 String businessObjectName=iBusinessObjectToProcess.getName();
		 
		 // Only space and tab are checked; other whitespace is not detected. An empty name gives
		 // false.
		 if(businessObjectName.startsWith(" ") || businessObjectName.startsWith("\t"))
		 {
			 trailingSpaceFound=true;	   		 
		 }	    	
		
		 return trailingSpaceFound;
	}
	
	
	 /**
     * 
     * Returns TRUE/FALSE whether the ENG app or feature version is registered.
     * @param iContext the context
     * @return boolean if ENG appversion or featureversion is registered
     */
    public static Boolean isENGInstalled(Context iContext) 
    {

    	// Registration of either the application version or the feature version counts.
    	return FrameworkUtil.isSuiteRegistered(iContext, "appVersionX-BOMEngineering", false, null, null) 
    		|| FrameworkUtil.isSuiteRegistered(iContext, "featureVersionX-BOMEngineering", false, null, null);

    }

    /**
     * Tells whether the Engineering SMB suite is registered. With includingRole, the context must
     * also carry a non-empty role.
     */
    public static boolean isENGSMBInstalled(Context iContext, boolean includingRole) 
    {

    	boolean result = FrameworkUtil.isSuiteRegistered(iContext, "appVersionEngineeringSMB", false, null, null);
    	if(!includingRole)
    		return result;
    	else
    		return result?!iContext.getRole().isEmpty():false;

    }
    
    /**
     * 
     * Returns String which gives NLS Value of Event
     * 
     * @param iContext
     * @param iEventName
     * @return String
     */
    public static String getEventNameNLSString(Context iContext, String iEventName) 
    {
    	
    	String nlsEvent = "";
    	
    	if(iEventName.equalsIgnoreCase("Revision"))
    	{
    		nlsEvent = SyncReporter.getMessage(iContext, 
    				"emxVPLMSynchro.Event.Revision", 
    				iContext.getLocale(), 
    				"emxVPLMSynchroStringResource");
    		
    	}
    	else if(iEventName.equalsIgnoreCase("Delete"))
    	{
    		nlsEvent = SyncReporter.getMessage(iContext, 
    				"emxVPLMSynchro.Event.Delete", 
    				iContext.getLocale(), 
    				"emxVPLMSynchroStringResource");
    		
    	}
    	else if(iEventName.equalsIgnoreCase("Disconnect"))
    	{
    		nlsEvent = SyncReporter.getMessage(iContext, 
    				"emxVPLMSynchro.Event.Disconnect", 
    				iContext.getLocale(), 
    				"emxVPLMSynchroStringResource");
    		
    	}
    	
    	// Event names other than Revision, Delete and Disconnect (any case) give an empty string;
    	// a null name throws.
    	return nlsEvent;
    }
    
	/**
	 * Query and return the object's project collaborative space and project name in a map
	 * @param iContext
	 * @param iObj the object to query.
	 * @return map of object details
	 */
	public static Map<String, String> getObjectDetails (Context iContext, BusinessObject iObj) throws MatrixException {
		Map<String, String> oReturnMap = new HashMap<String, String>();
		String cmd = "print bus $1 select $2 $3 dump $4";
		String projectNameSelect = "project.name";
		String readAbilitySelect = "project.property[vplm_readAbility].value";
		String delimiter = "|";
		MQLCommand mql = new MQLCommand();
		String result = "";
		if (mql.executeCommand(iContext, cmd, new String[] {iObj.getObjectId(), projectNameSelect, readAbilitySelect, delimiter}))
		{
			result = mql.getResult().trim();
		}
		StringTokenizer res = new StringTokenizer(result, "|");
		// StringTokenizer drops empty fields, so an empty property value leaves one token and the
		// map stays empty. The second field, the project's vplm_readAbility value, is stored as
		// collabSpace.
		if (res.countTokens() >= 2)
        {
			String projectName = res.nextToken();
			String collabSpace = res.nextToken();
			oReturnMap.put("projectName", projectName);
			oReturnMap.put("collabSpace", collabSpace);
        }
        return oReturnMap;
	}

	/**
	 * Query and return the context role's project collaborative space and project name in a map
	 * @param iContext
	 * @return map of context details
	 * @throws MatrixException
	 */
	public static Map<String, String> getContextDetails(Context iContext) throws MatrixException {
		Map<String, String> oReturnMap = new HashMap<String, String>(2);
		String cmd = "print role $1 select $2 $3 dump $4";
		String projectNameSelect = "project.name";
		String readAbilitySelect = "project.property[vplm_readAbility].value";
		String delimiter = "|";
		MQLCommand mql = new MQLCommand();
		String result = "";
		// The context's role name is the role that gets printed.
		String objectId = iContext.getRole();
		if (mql.executeCommand(iContext, cmd, new String[] {objectId, projectNameSelect, readAbilitySelect, delimiter}))
		{
			result = mql.getResult().trim();
		}
		StringTokenizer res = new StringTokenizer(result, "|");
		if (res.countTokens() >= 2) {
			String projectName = res.nextToken();
			String collabSpace = res.nextToken();
			oReturnMap.put("projectName", projectName);
			oReturnMap.put("collabSpace", collabSpace);
		}
		return oReturnMap;
	}
	
	/**
	 * Tells whether collaborative-space checks apply. Team and NewTypingTeam solutions always
	 * check; otherwise only high-end environments do. A MatrixException gives false.
	 */
	public static boolean doCheckMultiCollabSpaceSync(Context iContext){
		boolean checkContext=false;
		try {
			String solutionName =  VPLMIntegParamObject.getSolutionName(iContext);
			if(solutionName.equalsIgnoreCase("Team") || solutionName.equalsIgnoreCase("NewTypingTeam"))
				checkContext = true;
			else if (VPLMIntegrationEnvVariable.isHighEndEnvironemnt()){
				checkContext = true;
			}
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return checkContext;
	}
	
	/**
	 * Check if the context matches the object in terms of native collaborative space, service collaborative space
	 * @param iContext
	 * @param iObj
	 * @param iReport - to include the error messages
	 * @throws MatrixException
	 */
	public static void checkMultiCollabSpaceSync(Context iContext, BusinessObject iObj, Map iReport)
			throws MatrixException
	{
		Map<String, String> boDetails = getObjectDetails(iContext, iObj);
		Map<String, String> contextDetails = getContextDetails(iContext);
		// When either side has no details, no check is made and nothing is thrown.
		if(boDetails.isEmpty() || contextDetails.isEmpty())
		{
			return;
		}
		String boCollab = boDetails.get("collabSpace");
		String contextCollab = contextDetails.get("collabSpace");
		String boProject = boDetails.get("projectName");
		String contextProject = contextDetails.get("projectName");
		String errorMsg = "";
		// For a Public object only the collaborative space must match. The project is compared
		// only for objects that are not Public.
		if(boCollab.equalsIgnoreCase("Public"))
		{
			if (!contextCollab.equalsIgnoreCase(boCollab))
			{
				// The message is added to iReport and also thrown.
				errorMsg = SyncReporter.addMessageToReport(iContext
						, iReport
						, VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_SCOPE
						, SyncReporter.getBOTNRString(iObj));
				throw new MatrixException(errorMsg);
			}
		} 
		else if (!contextCollab.equalsIgnoreCase(boCollab))
		{
			errorMsg = SyncReporter.addMessageToReport(iContext
					, iReport
					, VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_SCOPE
					, SyncReporter.getBOTNRString(iObj));
			throw new MatrixException(errorMsg);
		}
		else if (!contextProject.equalsIgnoreCase(boProject))
		{
			errorMsg = SyncReporter.addMessageToReport(iContext
					, iReport
					, VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_PROJECT
					, SyncReporter.getBOTNRString(iObj));
			throw new MatrixException(errorMsg);
		}
	}
    
    
    /**
     * Connect 2 Business Objects with a relationship as a superUser.
     * 
     * @param iContext the iEF context
     * @param relationshipType the type of relationship to create
     * @param fromBusId the Id of the from Business Object
     * @param toBusId the Id of the to Business Object
     * @throws MatrixException general exception
     */
    private static void addRelationshipAsSuperUser(Context iContext, 
	                                          String relationshipType, 
	                                          String fromBusId, 
	                                          String toBusId) throws MatrixException
    {
    	// popContext in finally restores the caller's context even when the connect fails.
    	ContextUtil.pushContext(iContext);
    	try
    	{
    		addRelationship(iContext, relationshipType, fromBusId, toBusId, null);
    	}
    	finally
    	{
    		ContextUtil.popContext(iContext);
    	}
    	
    }
    
    
    /**
     * Removes the projection connections starting from the given ENOVIA Relationships.
     * 
     * @param iContext the iEF context
     * @param iParam the PLM param object
     * @param iRelToRel the ENOVIA Ids of the relations
     * @throws MatrixException general exception
     */
    public static void removeRelToRelConn(Context iContext, 
			                              VPLMIntegParamObject iParam,
			                              List<String> iRelToRel) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.removeRelToRelConn");
        // An empty list does nothing; a null list throws NullPointerException.
        if (iRelToRel.size()>0)
        {
        	Relationship partRel = new Relationship(iRelToRel.get(0));
        	partRel.open(iContext);
        	// The projection type is derived from the first relationship's type and used for every
        	// id in the list.
        	String projRel = iParam.getRelMappingRelation(iContext, partRel.getTypeName(), true);

        	List<String> seen = new ArrayList<String> (iRelToRel.size());
        	for (String iter : iRelToRel)
        	{
        		// Repeated ids are processed once.
        		if (!seen.contains(iter))
        		{
		        	String physId = iter;
		        	MQLCommand mql = new MQLCommand();
		
		        	//Check connections of the physId
		        	if (mql.executeCommand(iContext, 
		        			"print connection $1 select $2 dump $3",
		        			new String[] {physId, "frommid["+projRel+"].id", "|"}))
		        	{
		        		String results = (mql.getResult()).trim();
		
			    	    StringTokenizer tok = new StringTokenizer(results.trim(), "|");	            
		    		    while (tok.hasMoreElements()) 
		    		    {
		    		    	String projRelPhysId = tok.nextToken().trim();
		    		    	if (projRelPhysId != null && projRelPhysId.length() > 0)
		    		    	{
				    	    	// Every projection connection leaving the id is deleted, whatever
				    	    	// its to side. Failures are only traced.
				    	    	if (!mql.executeCommand(iContext, 
				    	    			"delete connection $1",
				    	    			new String[] {projRelPhysId}))
				    	    	{
				    	    		VPLMIntegTraceUtil.trace(iContext, "WARNING: delete projection rel failed! - " + projRelPhysId);        	    	
				    	    	}
				    	    	else
				    	    	{
				    	    		VPLMIntegTraceUtil.trace(iContext, "MESSAGE: Projection rel removed successfully");        	    	
				    	    	}
		    		    	}
		    		    }
		        	}
		        	else
		        	{
		        		VPLMIntegTraceUtil.trace(iContext, "WARNING: PROBLEM while getting projection relationships ");        	    	
		        	}
		        	seen.add(iter);
        		}
        	}
        }
        VPLMIntegTraceUtil.trace(iContext, "VPLMxIntegrationUtilities.removeRelToRelConn");

	}
    
    
    /**
     * Returns true if current environment is CLOUD
     * 
     * @param iContext the context
     * @return boolean true if env is CLOUD
     */
    public static boolean isCLOUDEnv(Context iContext)
    {
          boolean isCloud = false;
          String cAttr;
          cAttr = iContext.getCustomData("isCloud");
          // Only custom data isCloud equal to true, ignoring case, counts.
          if (null != cAttr && cAttr.equalsIgnoreCase("true"))
                isCloud = true;
          
          return isCloud;
    }
	
	 /**
     * Check the modify access on the object of a loaded entity.
     * 
     * @param iContext
     * @param entity
     * @return
     */
    public static boolean hasAttrModifyAccess(Context iContext,
            PLMxEntityDef entity)
    {
          boolean hasModAccess = true;
          try
          {
                String id = VPMUtil.getM1IDfromEntity(iContext, entity);
                BusinessObject obj = new BusinessObject(id);
                
                    hasModAccess = AccessUtil.hasReadWriteAccess(obj
                    .getAccessMask(iContext));

          }
          catch (Exception e)
          {
                //nothing to do
          }
          
          return hasModAccess;

    }
    
    /**
     * Returns the instances of the MCAD Model objects related to the reference's master object
     * through its type's navigation relation, in expand order. No related models gives an empty
     * array.
     */
    public static PLMxRefInstanceEntity[] getDECRefInstances ( Context iContext, 
                                                              PLMCoreModelerSession iSession, 
                                                              PLMxReferenceEntity iInputedEntity,
                                                              VPLMIntegParamObject iSynchParam) 
    throws MatrixException
    {
    	PLMxRefInstanceEntity[] result = null;
    	String iIdToProcess = VPMUtil.getM1IDfromEntity(iContext, iInputedEntity);

    	BusinessObject busMaster = new BusinessObject(iIdToProcess); 
    	busMaster.open(iContext);
        //Retrieves the related MCAD models
    	String iType = busMaster.getTypeName();
    	
    	String relToToPartToConnectWith = 
    		iSynchParam.getNavigationRelation(iContext, iType);

    	String relatedDECDrawings = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(iContext,
																			 iIdToProcess,
																			 relToToPartToConnectWith, 
																			 "from",
																			 null, 
																			 null, 
																			 "MCAD Model");
    	
        StringTokenizer mainTokens  = new StringTokenizer(relatedDECDrawings, "\n");
        List aDECDrawingsEntities = 
        	new ArrayList (mainTokens.countTokens());
	
        while (mainTokens.hasMoreTokens())
        {
        	String iRelationShipToProcess = "";
        	String iCurRes = mainTokens.nextToken();
        	StringTokenizer attsTokens  = new StringTokenizer(iCurRes, "|");
        	int size =  attsTokens.countTokens();
        	attsTokens.nextToken();
        	attsTokens.nextToken();
        	attsTokens.nextToken();
        	attsTokens.nextToken();
        	// With seven or more fields, one more field is skipped before the relationship id.
        	if (size>=7)
        	{
        		attsTokens.nextToken();
        	}
        	iRelationShipToProcess = attsTokens.nextToken();// rel id
        	Relationship iRel = new Relationship(iRelationShipToProcess);
        	iRel.open(iContext);
        	aDECDrawingsEntities.add(VPMUtil.loadVPLMInstanceFromRelationship(iContext, iSession, iRel));
        }

        result = new PLMxRefInstanceEntity[aDECDrawingsEntities.size()];
        result = (PLMxRefInstanceEntity[]) aDECDrawingsEntities.toArray(result);

        return result;

    }
   
	/**
	 * @deprecated
	 * Same as getRelQuantityIds, returned as a StringList
	 * 
	 * @param iRetunedResults the returned result from the expand query
	 * @param iTypeName the type name processed
	 * @param iappVersionDSRDT a boolean indicating whether the result lines carry extra indicator columns
	 */
	@Deprecated
	public static StringList getRelQuantityIDList(String iRetunedResults, 
            String iTypeName, 
            boolean iappVersionDSRDT)
	{
		return new StringList(
			getRelQuantityIds(
				iRetunedResults,
				iTypeName,
				iappVersionDSRDT).toArray(new String[0]));
	}
	
	
	
	
	/**
	 * @deprecated
	 * Gets the related objects based on a relationship from the minor revisions.
	 * The returned map is keyed by the relationship type name, the value holding the
	 * relationship and its minor revision id
	 * 
	 * @param iContext the iEF context
	 * @param iBOId the ENOVIA Id of the current Business Object
	 * @param iRelTypeName the name of the relationship to process
	 * @throws MatrixException
	 */
	@Deprecated
	@SuppressWarnings("unchecked")
	public static Map<String, List> getRelatedObjectIdsFromAnyOtherMinor (Context iContext, String iBOId, String iRelTypeName) throws MatrixException{
		
		Map<String, Map.Entry<Relationship, String>> res = getRelatedOidsFromAnyOtherMinor(iContext, iBOId, iRelTypeName);
		Map<String, List> oReturnMap = new Hashtable<String, List>(res.size());
		for (Map.Entry<String, Map.Entry<Relationship, String>> ent: res.entrySet()){
			List l = new ArrayList(2);
			l.add(ent.getValue().getKey());
			l.add(ent.getValue().getValue());
			// Every entry uses the same key, so the map holds at most one entry. Which related
			// object survives depends on the source map's iteration order.
			oReturnMap.put(iRelTypeName, l);
			
		}
		return oReturnMap;
	}

	/**
	 * Where clause on the connections expanded below an object, from the structure type of the
	 * object: below a VPM structure the instances must be visible in the BOM, below any other
	 * structure the connections must be visible in VPM. Only an explicit "false" hides a
	 * connection, as in the visibility filters applied to the expanded connections.
	 * 
	 * @param context the context
	 * @param paramObj the mapping parameters
	 * @param busObject the object expanded
	 * @return the where clause, null when the object has no structure type
	 * @throws VPLMIntegException
	 */
	public static String getstructureTypebasedcnxWhereclause(Context context, VPLMIntegParamObject paramObj, VPLMBusObject busObject)
			throws VPLMIntegException {
		String whereClause = null;
		VPLMIntegSynchronizerObject.StructureTypes structureType = VPLMIntegSynchronizerObject.StructureTypes
				.getStructureType(context, paramObj, busObject);

		if (null != structureType) {
			switch (structureType) {
			case VPM_PS:
			case DEFAULT_VPM:
			case CATALOG:
				whereClause = VPLMIntegrationConstants.SEL_ATT_VPM_IS_INBOM_USR + " !~~ 'false'";
				break;
			default:
				whereClause = VPLMIntegrationConstants.SEL_ATT_ITG_IS_VPMVISIBLE + " !~~ 'false'";
				break;
			}
		}
		return whereClause;
	}
}
