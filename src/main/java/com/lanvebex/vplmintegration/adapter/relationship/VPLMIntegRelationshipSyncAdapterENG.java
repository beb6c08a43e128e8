package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegRelationshipSyncAdapterItf;
import com.lanvebex.vplmintegration.util.relationsync.VPLMIntegNavRelSynchronizerFactory;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMModelerAbstraction;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Adapter to Synchronize relationships of type EBOM
 */
public class VPLMIntegRelationshipSyncAdapterENG extends VPLMIntegRelationshipSyncAdapter implements VPLMIntegRelationshipSyncAdapterItf {

    /**
     * Constructor
     */
    public VPLMIntegRelationshipSyncAdapterENG () {}


    // Structure used to return parameters to "dispatch" method (like recursion level /rem number of relationships)
    @SuppressWarnings("rawtypes")
    protected Map m_retTable					= new Hashtable ();


    //Key: ChildId
    //Value: navigation relationship ids under the mapped parent pointing to that child
    protected Map<String, List<String>>  m_childIdRelIdMapOfMappedParent	= null;

	/**
	 * Synchronizes relationships on Source with those on the Target instance.  
	 * @param context Context
	 * @param session Session
	 * @param modeler Utility class
	 * @param reporter Structure maintaining sync statistics.
	 * @param sourceBo 3DX instance
	 * @param targetBo 3DEXPERIENCE instance
	 * @param VPMRef Reference corresponding to the 3DEXPERIENCE instance.
	 * @param options Map of options
     * @return Hashtable
	 * @throws MatrixException when operation fails
	 * @exclude
	 */

    @Override
	public Map synchronize (Context context, PLMCoreModelerSession session, PLMxIntegUtilityModeler modeler, SyncReporter reporter, BusinessObject sourceBo, BusinessObject targetBo, PLMxReferenceEntity VPMRef, Map<BusinessObject, String> mapPath, @SuppressWarnings("rawtypes") Map options) throws MatrixException {
		return null; // Not called
	}


	/**
	 * Synchronizes/publishes relationships on Source onto Target in the form of navigation relationships.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param reporter Structure to report status during synchronization
	 * @param modeler Utility class
     * @param sourceBo 3DX Instance (The 3DEXPERIENCE representation on Source of this instance is 'parentVPMInst')
     * @param targetBo 3DEXPERIENCE Instance (mapped to 'childVPMInst')
     * @param relList List of relationships of same type on Source (relations from parent to child)
     * @param relEntries Unlimited depth navigation relationship list.
     * @param parentBo 3DEXPERIENCE Instance (Mapped to 'parentVPMInst')
     * @param childBo Source Business Object
     * @param sourceRef 3DEXPERIENCE Reference (PLMEntity) corresponding to 'parentVPMInst'.
     * @param targetRef 3DEXPERIENCE Reference (PLMxREference) corresponding to 'childVPMInst'.
     * @param m_childIdRelIdMapOfMappedParent Id(to)->Ids(navRelIds) map of all existing instance relationships between parentVPMInst and childVPMInst
     * @param instNum Current instance level (depth)
     * @param pathInfo Multilevel map (depth) used for maintaining match status during recursion
     * @param primaryOption Options selected in the wizard
	 * @return Hashtable
	 * @throws MatrixException when operation fails
	 */
	@SuppressWarnings("rawtypes")
    public Map synchronize (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, SyncReporter reporter, PLMxIntegUtilityModeler modeler, BusinessObject sourceBo, BusinessObject targetBo,
									List<Relationship>										  		relList, 
									List<Map.Entry<Integer,List<Relationship>>> 					relEntries,
									BusinessObject 													parentBo,  
									BusinessObject 													childBo, 
									PLMxReferenceEntity												sourceRef, 
									PLMxReferenceEntity												targetRef, 
									Map<String, List<String>> 										m_childIdRelIdMapOfMappedParent,
									int 															instNum, 
									Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> 				pathInfo,
									Map 															primaryOption
							) throws MatrixException {
		// Kept in a field because replaceInstanceReference removes handled ids from these lists.
		// The instance holds per-call state in fields, so one instance must not serve two
		// synchronizations at once.
		this.m_childIdRelIdMapOfMappedParent = m_childIdRelIdMapOfMappedParent;
		
		if (null != childBo && null != parentBo) {
			// The map must be non-null whenever both parentBo and childBo are given.
			List childRelIds	= this.m_childIdRelIdMapOfMappedParent.get(childBo.getObjectId());
						
			if (null != childRelIds && !childRelIds.isEmpty()) {								
				// When navigation relationships to this child already exist they are synchronized,
				// with instNum serving as both level and depth. Otherwise the child is published;
				// with no parent or child, publishing starts at level 0 with no existing ids.
				synchronize(context, session, paramObject, modeler, reporter, instNum, sourceBo, targetBo, relList, relEntries, parentBo, childBo, sourceRef, targetRef, instNum, childRelIds, pathInfo, primaryOption);
			} else publish(context, session, paramObject, modeler, reporter, instNum, sourceBo, targetBo, relList, relEntries, parentBo, childBo, sourceRef, targetRef, childRelIds, pathInfo, primaryOption);  
		} else publish(context, session, paramObject, modeler, reporter, 0, sourceBo, targetBo, relList, relEntries, parentBo, childBo, sourceRef, targetRef, null, pathInfo, primaryOption); 		
		// May hold whatever the last publish returned, since publishing overwrites the field.
		return this.m_retTable;
	}

	
	/**
	 * Synchronizes navigation relationships on Target of primary (first) level based on corresponding relationships on Source.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param modeler Utility class
	 * @param reporter Structure to report status during synchronization
	 * @param level Current level passed on to post processing
     * @param sourceBo 3DX Instance (The 3DEXPERIENCE representation on Source of this instance is 'parentVPMInst')
     * @param targetBo 3DEXPERIENCE Instance (mapped to 'childVPMInst')
     * @param relList List of relationships of same type on Source (relations from parent to child)
     * @param relEntries Unlimited depth navigation relationship list.
     * @param parentBo 3DEXPERIENCE Instance (Mapped to 'parentVPMInst')
     * @param childBo Source Business Object
     * @param sourceRef 3DEXPERIENCE Reference (PLMEntity) corresponding to 'parentVPMInst'.
     * @param targetRef 3DEXPERIENCE Reference (PLMxREference) corresponding to 'childVPMInst'.
     * @param instNum Current instance level (depth)
     * @param m_childIdRelIdMapOfMappedParent Ids of all existing navigation relationships between parentVPMInst and childVPMInst
     * @param pathInfo Multilevel map (depth) used for maintaining match status during recursion
     * @param pPrimaryOption Options selected in the wizard
	 * @return Hashtable
	 * @throws MatrixException when operation fails
	 */
	@SuppressWarnings("rawtypes")
    protected Map synchronize (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler modeler, SyncReporter reporter, int level, BusinessObject sourceBo, BusinessObject targetBo,
									List<Relationship>										  		relList, 
									List<Map.Entry<Integer,List<Relationship>>> 					relEntries,
									BusinessObject 													parentBo,  
									BusinessObject 													childBo, 
									PLMxReferenceEntity												sourceRef, 
									PLMxReferenceEntity												targetRef, 
									int 															instNum, 
									List<String> 													m_childIdRelIdMapOfMappedParent,
									Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> 				pathInfo,
									Map 															pPrimaryOption
						   ) throws MatrixException {

		// The working copy is never null. Analysis and post-processing remove ids from it without
		// touching the caller's list.
		final List<String> 					m_childIdRelIdMapOfMappedParent1			= (null != m_childIdRelIdMapOfMappedParent ? new ArrayList<String>() : new ArrayList<String>(0));
		if ( null == m_childIdRelIdMapOfMappedParent ) {}
		else {			
			m_childIdRelIdMapOfMappedParent1.addAll (m_childIdRelIdMapOfMappedParent);
		}

		
		String relType				= null;
		final  List<String> 			relIdsToDelete			= new ArrayList<String>();

		// Key: Relationship to be replaced
	    // Value: # of times the relationship has to be replaced
		Map<Relationship, Integer>	replaceCount			= new HashMap<Relationship, Integer>();	

		Relationship				relItem				= null;

		
		// Parse top level relationships for processing
		if (null != relList && !relList.isEmpty()) {
			// relType comes from the first relationship, and all lists are treated as one type.
			relItem = relList.get(0);
			relType = relItem.getTypeName();
			// The top-level list has qty 1; each deeper entry carries its own quantity.
			synchronize(context, session, paramObject, modeler, reporter, sourceBo, relList, 1, parentBo, childBo, targetRef, m_childIdRelIdMapOfMappedParent1, pathInfo, instNum, replaceCount, relIdsToDelete, pPrimaryOption);					
		}		

		
//		 Parse all unlimited depth relationships processing
		if (null != relEntries) {
			Entry				relItemEntry		= null;
			Iterator			entries				= relEntries.iterator();
			int					qty					= 0; 
			List<Relationship> 	relList1			= null; 
			
			while ( entries.hasNext() ) {
				relItemEntry	= (Entry) entries.next();
				qty				= ((Integer)relItemEntry.getKey()).intValue();
				relList1		= (List<Relationship>)relItemEntry.getValue();
				// Entry lists must be non-empty while relType is still unset.
				if (null == relType) {
					relItem = relList1.get(0);
					relType = relItem.getTypeName();			
				}
					
				synchronize(context, session, paramObject, modeler, reporter, sourceBo, relList1, qty, parentBo, childBo, targetRef, m_childIdRelIdMapOfMappedParent1, pathInfo, instNum, replaceCount, relIdsToDelete, pPrimaryOption);
			}
		}
		
		
		// Runs once, after all lists, so replacements and deletions collected from every list are
		// paired and deleted together. relType is still null when both lists are empty.
		postProcessInstances(context, session, paramObject, reporter, modeler, sourceBo, targetBo, relType, m_childIdRelIdMapOfMappedParent1, replaceCount, relIdsToDelete, parentBo, sourceRef, targetRef, level, pPrimaryOption);		

		return this.m_retTable;
	}


	/**
	 * Analyzes the relationships of one list (same type) and synchronizes the navigation relationships found aligned.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param modeler Utility class
	 * @param reporter Structure to report status during synchronization
	 * @param sourceBo 3DX Instance used to select the navigation relationship synchronizer
	 * @param relList List of relationships of same type on Source
	 * @param qty Number of times the list has to be instantiated
	 * @param parentBo 3DEXPERIENCE Instance (Mapped to 'parentVPMInst')
	 * @param childBo Source Business Object
	 * @param targetRef 3DEXPERIENCE Reference (PLMxREference) corresponding to 'childVPMInst'.
	 * @param childIdRelIdMapOfMappedParent Ids of all existing navigation relationships between parentVPMInst and childVPMInst
	 * @param pathInfo Multilevel map (depth) used for maintaining match status during recursion
	 * @param instNum Current instance level (depth)
	 * @param replaceCount Number of instances per relationship to be replaced
	 * @param relIdsToDelete Instances to be deleted from the parent
	 * @param primaryOption Options selected in the wizard
	 * @return Hashtable
	 * @throws MatrixException when operation fails
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map synchronize (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler modeler, SyncReporter reporter, BusinessObject sourceBo,
									List<Relationship>												relList,
									int																qty,
									BusinessObject													parentBo,
									BusinessObject													childBo,
									PLMxReferenceEntity												targetRef,
									List<String>													childIdRelIdMapOfMappedParent,
									Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>>				pathInfo,
									int																instNum,
									Map<Relationship, Integer>										replaceCount,
									List<String>													relIdsToDelete,
									Map																primaryOption
							) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.synchronize");

		Hashtable<Relationship, List<String>>	tobeSynchronized	= new Hashtable<Relationship, List<String>>();
		// relList must not be empty.
		String									relType				= relList.get(0).getTypeName();

		analyzeNavigationRelationships(context, session, paramObject, modeler, reporter, relList, qty, parentBo, childBo, targetRef, paramObject.getRelMappingRelation(context, relType, true), instNum, childIdRelIdMapOfMappedParent, pathInfo, replaceCount, tobeSynchronized, relIdsToDelete, primaryOption);

		// This list is synchronized right away, before post-processing.
		new VPLMIntegNavRelSynchronizerFactory().getNavRelSynchronizer(context, paramObject, relType, sourceBo, false).synchronize(context, session, paramObject, reporter, tobeSynchronized, primaryOption);

		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.synchronize");
		return this.m_retTable;
	}


	/**
	 * Remaps available instances, publishes the remaining replacements and deletes the instances no longer needed.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param reporter Structure to report status during synchronization
	 * @param modeler Utility class
	 * @param sourceBo 3DX Instance
	 * @param targetBo 3DEXPERIENCE Instance
	 * @param relType Type of the relationships processed
	 * @param childIdRelIdMapOfMappedParent Navigation relationships still registered under the mapped parent
	 * @param replaceCount Number of instances per relationship to be replaced
	 * @param relIdsToDelete Instances to be deleted from the parent
	 * @param parentBo Parent business object
	 * @param sourceRef 3DEXPERIENCE Reference corresponding to 'parentVPMInst'.
	 * @param targetRef 3DEXPERIENCE Reference corresponding to 'childVPMInst'.
	 * @param instNum Current instance level (depth)
	 * @param primaryOption Options selected in the wizard
	 * @return Hashtable
	 * @throws MatrixException when operation fails
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map postProcessInstances (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, SyncReporter reporter, PLMxIntegUtilityModeler modeler, BusinessObject sourceBo, BusinessObject targetBo, String relType, List<String> childIdRelIdMapOfMappedParent, Map<Relationship, Integer> replaceCount, List<String> relIdsToDelete, BusinessObject parentBo, PLMxReferenceEntity sourceRef, PLMxReferenceEntity targetRef, int instNum, Map primaryOption) throws MatrixException {

		// Navigation relationships not controlled by VPM which can be reused
		List<String>	availNavRelIds	= null;
		// Only ids that are not VPM-controlled may be reused. availNavRelIds is a new list, so
		// pairing consumes from it and not from the registered ids.
		if (null != childIdRelIdMapOfMappedParent && !childIdRelIdMapOfMappedParent.isEmpty())
			availNavRelIds	= getInstancesAvailableForRemap(context, paramObject, childIdRelIdMapOfMappedParent);

		// The order of steps matters. Outstanding replacements first take reusable navigation
		// relationships still under the parent, then ids already marked for deletion. Only what is
		// still left is published as new instances. Pairing removes consumed ids from their list,
		// so a reused id is never deleted afterwards.
		if (null != availNavRelIds && !availNavRelIds.isEmpty() && null != replaceCount && !replaceCount.isEmpty())
			synchronizeInstancesForRemap(context, session, paramObject, reporter, availNavRelIds, replaceCount, relType, sourceBo, primaryOption);

		if (null != replaceCount && !replaceCount.isEmpty()) {
			// Pairing against relIdsToDelete removes the reused ids from that list in place, which
			// keeps them out of deleteInstances below.
			synchronizeInstancesForRemap(context, session, paramObject, reporter, relIdsToDelete, replaceCount, relType, sourceBo, primaryOption);

			int level = instNum;
			// Replacements left over are published as new instances
			if (!replaceCount.isEmpty()) {
				level++;
				// Counts in replaceCount already include the quantities, so the left-overs are
				// published with qty 1 one level below instNum. The synchronizer's result replaces
				// m_retTable.
				this.m_retTable = publish(context, session, paramObject, reporter, sourceBo, targetBo, replaceCount, 1, sourceRef, targetRef, null, level, primaryOption);
			}
		}

		// Appended only after both pairings, so only reusable ids that no replacement consumed get
		// deleted.
		if (null != availNavRelIds && !availNavRelIds.isEmpty())
			relIdsToDelete.addAll(availNavRelIds);

		// Runs even when nothing was replaced; an empty list deletes nothing.
		deleteInstances(context, session, modeler, reporter, parentBo, relIdsToDelete, primaryOption);

		return this.m_retTable;
	}


	/**
	 * Publishes relationships on Source onto Target, synchronizing those already having navigation relationships.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param modeler Utility class
	 * @param reporter Structure to report status during synchronization
	 * @param level Current instance level (depth)
	 * @param sourceBo 3DX Instance
	 * @param targetBo 3DEXPERIENCE Instance
	 * @param relList List of relationships of same type on Source
	 * @param relEntries Unlimited depth navigation relationship list.
	 * @param parentBo 3DEXPERIENCE Instance (Mapped to 'parentVPMInst')
	 * @param childBo Source Business Object
	 * @param sourceRef 3DEXPERIENCE Reference corresponding to 'parentVPMInst'.
	 * @param targetRef 3DEXPERIENCE Reference corresponding to 'childVPMInst'.
	 * @param childRelIds Ids of existing navigation relationships to the child
	 * @param pathInfo Multilevel map (depth) used for maintaining match status during recursion
	 * @param primaryOption Options selected in the wizard
	 * @return Hashtable
	 * @throws MatrixException when operation fails
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map publish (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler modeler, SyncReporter reporter, int level, BusinessObject sourceBo, BusinessObject targetBo,
									List<Relationship>												relList,
									List<Map.Entry<Integer,List<Relationship>>>						relEntries,
									BusinessObject													parentBo,
									BusinessObject													childBo,
									PLMxReferenceEntity												sourceRef,
									PLMxReferenceEntity												targetRef,
									List<String>													childRelIds,
									Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>>				pathInfo,
									Map																primaryOption
							) throws MatrixException {
		int										instNum				= level;
		boolean									instCreated			= false;
		String									relType				= null;
		List<String>							relIdsToDelete		= new ArrayList<String>();
		Map<Relationship, Integer>				replaceCount		= new HashMap<Relationship, Integer>();
		Hashtable<Relationship, List<String>>	tobeSynchronized	= new Hashtable<Relationship, List<String>>();
		List<String>							childIdRelIdMapOfMappedParent	= null;

		// A copy, so removals during analysis do not touch the caller's list. It stays null when
		// there are no ids, and analysis then skips unregistering.
		if (null != childRelIds && !childRelIds.isEmpty()) {
			childIdRelIdMapOfMappedParent = new ArrayList<String>(childRelIds.size());
			for (String childRelId : childRelIds)
				childIdRelIdMapOfMappedParent.add(childRelId);
		}

		int qty = 1;

		// Top level relationships
		if (null != relList && !relList.isEmpty()) {
			relType = relList.get(0).getTypeName();
			String relMappingRelation = paramObject.getRelMappingRelation(context, relType, true);
			// instNum grows by one before each list, so each list is analyzed and published at its
			// own level.
			instNum++;
			// A list whose analysis found nothing to repoint is published whole as new instances.
			// Counts and synchronizations collected by that analysis are applied only if another
			// list returns true.
			if (!analyzeNavigationRelationships(context, session, paramObject, modeler, reporter, relList, qty, parentBo, childBo, targetRef, relMappingRelation, instNum, childIdRelIdMapOfMappedParent, pathInfo, replaceCount, tobeSynchronized, relIdsToDelete, primaryOption)) {
				this.m_retTable = publish(context, session, paramObject, reporter, relType, sourceBo, targetBo, relList, qty, sourceRef, targetRef, null, instNum, primaryOption);
				// The synchronizer's result must hold an Integer under "MAX_INST_NUM". It resets
				// instNum, so later lists continue after the levels just used; only the top-level
				// list does this.
				instNum = (Integer) this.m_retTable.get("MAX_INST_NUM");
			} else instCreated = true;
		}

		// Unlimited depth relationships
		if (null != relEntries && !relEntries.isEmpty()) {
			for (Map.Entry<Integer, List<Relationship>> relItemEntry : relEntries) {
				int					entryQty			= relItemEntry.getKey();
				List<Relationship>	entryRelList		= relItemEntry.getValue();
				String				relMappingRelation	= null;
				if (null == relType) {
					relType = entryRelList.get(0).getTypeName();
				}
				// The mapping name is looked up for every entry, using relType.
				relMappingRelation = paramObject.getRelMappingRelation(context, relType, true);
				instNum++;
				if (!analyzeNavigationRelationships(context, session, paramObject, modeler, reporter, entryRelList, entryQty, parentBo, childBo, targetRef, relMappingRelation, instNum, childIdRelIdMapOfMappedParent, pathInfo, replaceCount, tobeSynchronized, relIdsToDelete, primaryOption)) {
					this.m_retTable = publish(context, session, paramObject, reporter, relType, sourceBo, targetBo, entryRelList, entryQty, sourceRef, targetRef, null, instNum, primaryOption);
				} else instCreated = true;
			}
		}

		// The synchronizer and post-processing run only when some analysis returned true.
		if (instCreated) {
			new VPLMIntegNavRelSynchronizerFactory().getNavRelSynchronizer(context, paramObject, relType, sourceBo, false).synchronize(context, session, paramObject, reporter, tobeSynchronized, primaryOption);
			postProcessInstances(context, session, paramObject, reporter, modeler, sourceBo, targetBo, relType, childIdRelIdMapOfMappedParent, replaceCount, relIdsToDelete, parentBo, sourceRef, targetRef, instNum, primaryOption);
		}

		return this.m_retTable;
	}


	/**
	 * Publishes a list of relationships through the navigation relationship synchronizer of their type.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param reporter Structure to report status during synchronization
	 * @param relType Type of the relationships
	 * @param sourceBo 3DX Instance
	 * @param targetBo 3DEXPERIENCE Instance
	 * @param relList Relationships to publish
	 * @param qty Number of times the relationships have to be instantiated
	 * @param sourceRef 3DEXPERIENCE Reference corresponding to 'parentVPMInst'.
	 * @param targetRef 3DEXPERIENCE Reference corresponding to 'childVPMInst'.
	 * @param relAttributes Additional values passed on to the synchronizer
	 * @param instNum Current instance level (depth)
	 * @param primaryOption Options selected in the wizard
	 * @return Map returned by the synchronizer
	 * @throws MatrixException when operation fails
	 */
	@SuppressWarnings("rawtypes")
	protected static Map publish (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, SyncReporter reporter, String relType, BusinessObject sourceBo, BusinessObject targetBo, List<Relationship> relList, int qty, PLMxReferenceEntity sourceRef, PLMxReferenceEntity targetRef, Map<String, String> relAttributes, int instNum, Map primaryOption) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.publish");
		Map result = new VPLMIntegNavRelSynchronizerFactory().getNavRelSynchronizer(context, paramObject, relType, sourceBo, false).publish(context, session, paramObject, reporter, sourceBo, targetBo, relList, qty, sourceRef, targetRef, relAttributes, instNum, primaryOption);
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.publish");
		return result;
	}


	/**
	 * Publishes the relationships left over in 'replaceCount' through the synchronizer of their type.
	 * @throws MatrixException when 'replaceCount' holds no relationship or the operation fails
	 */
	@SuppressWarnings("rawtypes")
	private static Map publish (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, SyncReporter reporter, BusinessObject sourceBo, BusinessObject targetBo, Map<Relationship, Integer> replaceCount, int qty, PLMxReferenceEntity sourceRef, PLMxReferenceEntity targetRef, Map<String, String> relAttributes, int instNum, Map primaryOption) throws MatrixException {
		// All keys are treated as sharing one type, and the synchronizer is chosen from the first
		// key in iteration order. An empty map throws.
		Relationship			relItem		= null;
		Iterator<Relationship>	it			= replaceCount.keySet().iterator();
		if (it.hasNext())
			relItem = it.next();

		if (null == relItem)
			throw new MatrixException("SEVERE: ENG Relationship Synchro Failed.");

		return new VPLMIntegNavRelSynchronizerFactory().getNavRelSynchronizer(context, paramObject, relItem.getTypeName(), sourceBo, false).publish(context, session, paramObject, reporter, sourceBo, targetBo, replaceCount, qty, sourceRef, targetRef, relAttributes, instNum, primaryOption);
	}
	
	
	
	/**
	 * Dispatch method to analyze navigation relationships and delegate the appropriate synchronization routines.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param modeler Utility class
	 * @param reporter Structure to report status during synchronization
     * @param relList List of relationships of same type on Source (relations from parent to child)
     * @param qty The number of times the list has to be instantiated in the parent
     * @param parentBo 3DEXPERIENCE Instance (Mapped to 'parentVPMInst')
     * @param childBo Source Business Object
	 * @param targetRef 3DEXPERIENCE Reference (PLMxREference) corresponding to 'childVPMInst'.
     * @param relMappingRelation Name of the relationship used to map 3DX relationships to navigation relationships
     * @param instNum Current instance level (depth)
     * @param childIdRelIdMapOfMappedParent Ids of all existing navigation relationships between parentVPMInst and childVPMInst
     * @param mappedParentInfoMap Map structure maintaining current match status between 3DX and 3DEXPERIENCE structures.
	 * @param replaceCount Number of instances per Gumball node (quantity to be replaced)
	 * @param tobeSynchronized Structure containing list of Gumball nodes to be synchronized.
	 * @param relIdsToDelete Instances to be deleted from the parent
     * @param primaryOption Options selected in the wizard 
	 * @return true if instances have been replaced
	 * @throws MatrixException when operation fails
	 * @exclude
	 */ 
	protected boolean analyzeNavigationRelationships (Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, PLMxIntegUtilityModeler modeler, SyncReporter reporter, List<Relationship> relList, int qty, BusinessObject parentBo, BusinessObject childBo, PLMxReferenceEntity targetRef, String relMappingRelation, int instNum, List<String>	childIdRelIdMapOfMappedParent, Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> mappedParentInfoMap, Map<Relationship, Integer> replaceCount, Map<Relationship, List<String>> tobeSynchronized, List<String> relIdsToDelete, Map primaryOption) throws MatrixException {

		String					relId					= "";
		Relationship			postalRel				= null;
		List<String>			relatedElements			= null;
		List<String>			navRelIds				= null; // Navigation relationships parsed from postal relations
		Map.Entry<Integer, List<String>>			entry						= null;
		int						level					= 1;
		boolean					instCreated				= false;

		for (Relationship relItem : relList) {
			// relId is the relationship's string form and is used as its id for the mapping
			// lookup. The quantity attribute is parsed as a double and truncated before it is
			// multiplied by qty: "2.0" with qty 3 gives 6, and "1.5" gives 3. A non-numeric value
			// throws NumberFormatException.
			relId				= relItem.toString();

			// Number of instances required for this relationship
			int quantity		= Double.valueOf(relItem.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY).getValue()).intValue() * qty;

			// Without a mapping relation name, no relationship is analyzed, counted or replaced,
			// and false is returned.
			if (null != relMappingRelation && !relMappingRelation.isEmpty()) {
									
				// Get navigation relationships mapped to the Matrix relationship
				relatedElements			= VPLMxIntegrationUtilities.getRelatedRelIds(context, relMappingRelation, relId, "from");
			
			
				// If navigation relationships are already mapped for parent/child ...
				if (!relatedElements.isEmpty()) {							
	
					// Get first level navigation relations
					entry				= filterRelatedRelIdsForParent(context, relatedElements, parentBo, mappedParentInfoMap);
				
//					 parent/child relationship exists under parentVPMInst corresponding to parentBo			
					if (null != entry) {	
						// The entry key is the per-id multiplier passed to
						// synchronizeNavigationRelations. It is 1 unless the group was found
						// through the parent info map.
						navRelIds	= entry.getValue();
						level		= entry.getKey();
										
					
						// Display modeled relations flag is set to "No"
						if (!MatrixUtil.isMatrixNavigationRelVPMVisible(context, relItem)) {
							// A hidden relationship loses all its navigation relationships under
							// this parent. They are also unregistered, so post-processing does not
							// offer them for reuse.
							relIdsToDelete.addAll(navRelIds);
							if (null != childIdRelIdMapOfMappedParent)
								childIdRelIdMapOfMappedParent.removeAll(navRelIds);
						}
					
						else { 				
						// For each navigation relationship ....
						
							String secondLevelNavRelTo			= null;
							String postalNavRelTo				= null;
	
							// Only the first navigation relationship's child is compared. All ids
							// in the entry are treated as pointing to the same child.
							postalRel						= new Relationship(navRelIds.get(0));
							postalRel.open(context);	
							secondLevelNavRelTo				= ((BusinessObject)postalRel.getTo()).getObjectId(context);
							// With no childBo, postalNavRelTo stays null and the replace branch is
							// taken.
							if (null != childBo)
								postalNavRelTo					= childBo.getObjectId(context);
						
//							 If the navigation relationship's 'to' is the same as Source (instances are aligned BOM to BOM) ...
							if (null != childBo && secondLevelNavRelTo.equals(postalNavRelTo)) {														
							
								synchronizeNavigationRelations(context, relItem, navRelIds, level, quantity, replaceCount, tobeSynchronized, relIdsToDelete, childIdRelIdMapOfMappedParent, primaryOption);
							}
						
//							 The navigation relationship's 'to' is different from Source so replace required 
							else { 																		
								int numReplacedRel		= instNum;
								// The method returns true only when some relationship had its
								// navigation relationships repointed. Callers use this to decide
								// whether to run the synchronizer and post-processing.
								instCreated			= true;
								// For each navigation relationship corresponding to the 3DX relationship, replace the 'to' to point to Source
								// and delete the tobeSynchronized or create more instances to meet the requirement.															
								numReplacedRel			= replaceInstanceReference(context, session, paramObject, modeler, relItem, navRelIds, quantity, targetRef, numReplacedRel, relIdsToDelete, childIdRelIdMapOfMappedParent, primaryOption);
							
								continue;
							}
						}
					
					}
				
//				 Else, no first level navigation relation
					else {} // Do nothing
				}
			
				// No navigation relationship between parentVPMInst/childVPMInst corresponding to relItem in 3DEXPERIENCE
				else {
					// No navigation relationship is mapped, so the whole quantity is queued for
					// replacement, added to any count from earlier lists.
					Integer	repCount = replaceCount.get(relItem);
	
					if (null == repCount)
						repCount = new Integer(quantity);
					else repCount = new Integer(repCount.intValue() + quantity);
					
					replaceCount.put(relItem, repCount);																
				}
			}

		}
	
		
		return instCreated;
	}
	
	
	/**
	 * Filters first level navigation relationships for the parent instance represented by 'parentBo'.
	 * @param context Context
	 * @param relIds Navigation relationships between parentBo/childBo in 3DEXPERIENCE
	 * @param parentBo Source parent instance
	 * @param mappedParentInfoMap Map containing childRefId -> (parentInstId, List of relationship details) used for analysing current status of instances under the parent in 3DEXPERIENCE
	 * @return Map Entry (key = level,List of relationships under parent) 
	 * @throws MatrixException
	 */
	private static Entry<Integer, List<String>> filterRelatedRelIdsForParent(Context context, List<String> relIds, BusinessObject parentBo, Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> mappedParentInfoMap) throws MatrixException {
		// Stays null when parentBo is null or when no matching relationships are found.
		Entry<Integer, List<String>> resultlist 		= null; 
	
//		If no parentBo ...
		if (null == parentBo) {}
		
//		parentBo is specified ...
		else {
			String				parentInstId			= parentBo.getObjectId();
			// relIds must not be empty. Only the first relationship's 'from' and 'to' are read,
			// and its 'from' decides which branch applies to all of the ids.
			Relationship 		postalRel 				= new Relationship(relIds.get(0));
			postalRel.open(context);
			
			BusinessObject		fromNode				= postalRel.getFrom();
			String				parentBoObjId			= fromNode.getObjectId(); // Instance against which relIds has been defined					
																	 			
//			the parentBoObjId is derived from VPLM				
			if (isPhantomInVPLM(context, fromNode)) { 						
//				 Get 3DEXPERIENCE dirtydata for the parent component	to be synchronized (parentBoObjId, navRelIds)
				Map<String, List<Entry<Integer, List<Relationship>>>> dirtyChildrelsMap = mappedParentInfoMap.get(parentInstId);
				
				if (null != dirtyChildrelsMap && !dirtyChildrelsMap.isEmpty()) {
					// The parent info map is keyed by parent instance id, then by the child id of
					// the first relationship. Each group holds a quantity and its relationships.
					List<Entry<Integer, List<Relationship>>> relsChildMap 	= dirtyChildrelsMap.get(postalRel.getTo().getObjectId());
					
					
					if (null != relsChildMap && !relsChildMap.isEmpty()) {	
						List<Relationship> 	relItemsChild 	= null;	
						List<String> 		children		= new ArrayList<String>();
						int					qtyChild		= 1;
						boolean 			found			= false;
						
						// Groups are searched in order and the first one holding any of relIds
						// wins. Its key becomes the level, and only the matching ids are returned.
						for (Entry<Integer, List<Relationship>> group : relsChildMap) {
							// Get quantity and list of navigation relationships under parent instance corresponding to 'postalRel' relationship
							qtyChild	= group.getKey();							
							
							// Get all relationships under parent instance corresponding to 'postalRel'
							relItemsChild = group.getValue();
							for (Relationship relItem : relItemsChild) {
								if (relIds.contains(relItem.toString())) {
									children.add(relItem.toString());
									found = true;
								}
							}
							if (found) break;
						}										
											
						if (found)
							resultlist = new AbstractMap.SimpleEntry<Integer, List<String>>(Integer.valueOf(qtyChild), children);
					}
					else {} // No pre-existing relationships have been found under parent instance.
				}
				else {} // No pre-existing relationships (tree) have been found under parent instance.
											
			}

//			Get components under parentBo parent directly from VPLM (mainly WIP)
			else { 
				List<String> children 		= null;
				
				
				
				for (String navRelId : relIds) {
					
					// The test does not depend on navRelId. Either every id is kept, when the
					// first relationship's parent is parentBo, or none is and null is returned.
					if (parentBoObjId.equals(parentInstId)) {
						if (null == children)
							children  = new ArrayList<String> ();
						children.add(navRelId);
					}
				}
				
				
				if (null != children) {
					int qtyChild		= 1;
					// Direct parents always report level 1.
					resultlist 		= new AbstractMap.SimpleEntry<Integer, List<String>>(Integer.valueOf(qtyChild), children);
				}					
			}						
		}
		
		return resultlist;
	}
	
	
	
	
	/**
	 * Replaces (or replicates) navigation relationships so that they point to the target reference.
	 * @param context
	 * @param session
	 * @param paramObject
	 * @param modeler
	 * @param refRelItem 3DX relationship the navigation relationships correspond to
	 * @param relIdsToReplace Navigation relationships to replace
	 * @param replaceTimes Number of replace ops (time relIdsToReplace rels need be replaced)
	 * @param targetRef
	 * @param numReplacedRel
	 * @param relIdsToDelete
	 * @param childIdRelIdMapOfMappedParent Navigation relationship ids still registered under the mapped parent
	 * @param pPrimaryOption
	 * @return numReplacedRel
	 * @throws MatrixException
	 */
	private int replaceInstanceReference (Context context, 
			PLMCoreModelerSession				session,
			VPLMIntegParamObject 				paramObject,
			PLMxIntegUtilityModeler modeler, 
			Relationship						refRelItem, 
			List<String>						relIdsToReplace, 
			int 								replaceTimes, 
			PLMxReferenceEntity 				targetRef, 
			int 								numReplacedRel, 
			List<String> 						relIdsToDelete, 
			List<String>						childIdRelIdMapOfMappedParent,
			Map									pPrimaryOption
			) 					
	throws MatrixException {
		String				relIdToRep			= "";
		String				childIdInVPLM		= null;
		Relationship		relItemToReplace	= null;
		BusinessObject		parentBo			= null;
		
					
		// Instances to add beyond the existing navigation relationships: 5 required with 3 ids
		// gives 2. A negative value means there are surplus ids.
		int 				addedInstCount		= (replaceTimes - relIdsToReplace.size());


		// With the EBOM replace variable active, ids under a released parent are not duplicated
		// here. The operation is recorded in pPrimaryOption under "REPLACE_OP_FOR_SUPERUSER" for
		// later processing.
		boolean isReplaceNewVarON = VPLMIntegrationEnvVariable.isEBOMReplaceVarActive();
		
		// The pPrimaryOption entries used here are shared across calls. Data recorded for one
		// relationship stays visible to every later call in the same run.
		HashMap<String,AbstractMap.Entry<String,AbstractMap.Entry<String, Integer>>> instanceBeingReleasedToReuseMap = (HashMap<String, Entry<String, Entry<String, Integer>>>) pPrimaryOption.get("REPLACE_OP_FOR_SUPERUSER");
		if(instanceBeingReleasedToReuseMap == null) {
			instanceBeingReleasedToReuseMap = new HashMap<String,AbstractMap.Entry<String,AbstractMap.Entry<String, Integer>>>();
			pPrimaryOption.put("REPLACE_OP_FOR_SUPERUSER", instanceBeingReleasedToReuseMap);
		}
		
		// Created here but stored back in pPrimaryOption only when a surplus id is staged for
		// removal.
		List<String> superuserDelInstsBOList = (List<String>) pPrimaryOption.get("MAPPED_BO_NAVRELIDS_TO_REMOVE");
		if(superuserDelInstsBOList == null) {
			superuserDelInstsBOList = new ArrayList<String>();
		}
		
		if (addedInstCount > 0) {
			String 							navRelId;
			AbstractMap.SimpleEntry<String, Integer>		replicationItem;
			
			// Get first navigation relationship
			relItemToReplace			= new Relationship(relIdsToReplace.get(0));
			relItemToReplace.open(context);
			
	
//			 Process replications (created rather than replaced)
			Iterator <String> it 		= relIdsToReplace.iterator();
			while (it.hasNext()) {
				navRelId			= it.next();
				
				parentBo = relItemToReplace.getFrom();		

				// Each id but the last records one instance, and the last records addedInstCount +
				// 1. So three ids with two extra record 1 + 1 + 3 = 5 instances.
				if(isReplaceNewVarON && VPMUtil.isProductReleased(context, parentBo)) {
					if ( it.hasNext() ) 
						replicationItem	= new AbstractMap.SimpleEntry<String, Integer>(targetRef.getPLMIdentifier(), 1);
					else replicationItem	= new AbstractMap.SimpleEntry<String, Integer>(targetRef.getPLMIdentifier(), addedInstCount + 1);
					
					instanceBeingReleasedToReuseMap.put(navRelId,new AbstractMap.SimpleEntry<String,AbstractMap.Entry<String, Integer>>(refRelItem.toString(), replicationItem));

				}
				else {
					// Replicate (create) navigation relationship under parentVPMInst corresponding to navRelId pointing to childVPMInst  
					modeler.duplicateInstance(context, session, paramObject, new Relationship(navRelId), refRelItem, targetRef, null, true,isReplaceNewVarON,pPrimaryOption);
					BusinessObject fromNode = refRelItem.getFrom();
					
					PLMxReferenceEntity targetRefEntity = VPMUtil.loadVPLMReference(context,session,parentBo);
					
					// For the publish step, each navRelId records the 3DX parent, the reference
					// loaded from parentBo, the target child identifier, the 3DX relationship and
					// the instance count addedInstCount + 1.
					Map<String,Map<String,Object>> superuserHandlerInfoMap = (Map<String,Map<String,Object>>) pPrimaryOption.get("NAV_RELS_INFO_FOR_PUBLISH");
					if(null == superuserHandlerInfoMap) {
						superuserHandlerInfoMap = new HashMap<String,Map<String,Object>>();
						pPrimaryOption.put("NAV_RELS_INFO_FOR_PUBLISH", superuserHandlerInfoMap);
					}
					
					Map<String,Object> relInfomap = superuserHandlerInfoMap.get(navRelId);
					if(null == relInfomap) {
						relInfomap = new HashMap<String,Object>();
						superuserHandlerInfoMap.put(navRelId,relInfomap);
					}
					
					relInfomap.put("MATRIX_PARENT_BO", fromNode);
					relInfomap.put("MAPPED_PARENT_REF", targetRefEntity);
					relInfomap.put("MAPPED_CHILDREF", targetRef.getPLMIdentifier());
					relInfomap.put("MATRIX_NAV_RELS_TO_SYNC", refRelItem);
					relInfomap.put("INSTANCE_QUANTITY",addedInstCount + 1);
				}

				childIdInVPLM		= relItemToReplace.getTo().getObjectId();
				// The field map must already hold an entry for this child; the public synchronize
				// sets it. The handled id leaves both the field's list and the working list, so
				// later steps neither reuse nor delete it.
				m_childIdRelIdMapOfMappedParent.get(childIdInVPLM).remove(navRelId);
				
				if (null != childIdRelIdMapOfMappedParent)
					childIdRelIdMapOfMappedParent.remove(navRelId);							
			}
		}

//		 As many instances as navigation relationships: replace all of them
		else if (addedInstCount == 0) {
			// Replace all navigation relationships by tobeSynchronized instances
			for (Iterator<String> it = relIdsToReplace.iterator(); it.hasNext(); ) {
				relIdToRep			= it.next();
				relItemToReplace	= new Relationship(relIdToRep);
				relItemToReplace.open(context);		
				parentBo = relItemToReplace.getFrom();

				
				if(isReplaceNewVarON && VPMUtil.isProductReleased(context, parentBo)) {
					AbstractMap.SimpleEntry<String, Integer> replicationItem = null;
					if(it.hasNext()) {
						replicationItem	= new AbstractMap.SimpleEntry<String, Integer>(targetRef.getPLMIdentifier(), 1);
					} else {
						replicationItem	= new AbstractMap.SimpleEntry<String, Integer>(targetRef.getPLMIdentifier(), addedInstCount + 1);
					}
												
					instanceBeingReleasedToReuseMap.put(relIdToRep,new AbstractMap.SimpleEntry<String,AbstractMap.Entry<String, Integer>>(refRelItem.toString(), replicationItem));
				}
				else {
					modeler.duplicateInstance(context, session, paramObject, relItemToReplace, refRelItem, targetRef, null, true,isReplaceNewVarON,pPrimaryOption);
				}
				childIdInVPLM		= relItemToReplace.getTo().getObjectId();
				m_childIdRelIdMapOfMappedParent.get(childIdInVPLM).remove(relIdToRep);
				
				if (null != childIdRelIdMapOfMappedParent)
					childIdRelIdMapOfMappedParent.remove(relIdToRep);	
			}					
		}
					
//		 There are left over instances with the same id to the same parent node (repetition check)
		else {
			boolean modelChanges	= false;
				
			for (Iterator<String> it = relIdsToReplace.iterator(); it.hasNext();) {
				relIdToRep			= it.next();
				relItemToReplace	= new Relationship(relIdToRep);
				relItemToReplace.open(context);
				parentBo	= relItemToReplace.getFrom();
				
				// Only the first replaceTimes ids are replaced. Four ids with two required replace
				// the first two and treat the other two as surplus.
				if (0 < replaceTimes) { 																		
					
					if(isReplaceNewVarON && VPMUtil.isProductReleased(context, parentBo)) {
						AbstractMap.SimpleEntry<String, Integer> replicationItem = null;
						if(it.hasNext()) {
							replicationItem	= new AbstractMap.SimpleEntry<String, Integer>(targetRef.getPLMIdentifier(), 1);
						} else {
							replicationItem	= new AbstractMap.SimpleEntry<String, Integer>(targetRef.getPLMIdentifier(), addedInstCount);
						}
																	
						AbstractMap.SimpleEntry<String,AbstractMap.Entry<String, Integer>> replicationOperationDetails = 
								new AbstractMap.SimpleEntry<String,AbstractMap.Entry<String, Integer>>(refRelItem.toString(), replicationItem); 
						instanceBeingReleasedToReuseMap.put(relItemToReplace.toString(),replicationOperationDetails);
						
						modelChanges = true;
					}
					else {
					
						// More instances to be replaced so replace navigation relationships
						modeler.duplicateInstance(context, session, paramObject, relItemToReplace, refRelItem, targetRef, null, true,isReplaceNewVarON,pPrimaryOption);
					
					}
					childIdInVPLM		= relItemToReplace.getTo().getObjectId();
					m_childIdRelIdMapOfMappedParent.get(childIdInVPLM).remove(relIdToRep);
					replaceTimes--;
				}
				
//				 If no more nodes to be modified under parent, local object no more under this parent (therefore delete ! )
				else if(isReplaceNewVarON && modelChanges) {
					// Once a released-parent replacement has been recorded in this loop, surplus
					// ids are staged in pPrimaryOption together with their parent. Otherwise they
					// join relIdsToDelete.
					superuserDelInstsBOList.add(relIdToRep);
					pPrimaryOption.put("MAPPED_PARENT_BO", parentBo);
					pPrimaryOption.put("MAPPED_BO_NAVRELIDS_TO_REMOVE", superuserDelInstsBOList);
				} else {
					if(relIdsToDelete != null)
						relIdsToDelete.add(relIdToRep);
				}
				
				
				if (null != childIdRelIdMapOfMappedParent)
					childIdRelIdMapOfMappedParent.remove(relIdToRep);							
			}
		}
		
		return numReplacedRel;
	}
	
	
	
	
	/**
	 * Computes insert/delete/synchronize operation for navigation relationships based on 3DX dirty data.
	 * @param context Context
	 * @param relItem 3DX relationship
	 * @param navRelIds Navigation relationships corresponding to 'relItem'
	 * @param level recursion level (depth) when looking down the alternates tree
	 * @param qty Number of instances corresponding to 'relItem' relationship 
	 * @param replaceCount Number of instances per relationship to be replaced
	 * @param tobeSynchronized Instances to be synchronized per Gumball node
	 * @param relIdsToDelete Instances to be deleted from parent.
	 * @param m_childIdRelIdMapOfMappedParent Navigation relationships still registered under the mapped parent
	 * @param primaryOption Options selected in the wizard
	 * @throws MatrixException
	 * @exclude
	 */
	private static void synchronizeNavigationRelations (Context context, 
								Relationship			relItem,
								List<String>			navRelIds,
								int 					level,
								int						qty,
								Map<Relationship, Integer>		replaceCount,
								Map<Relationship, List<String>> tobeSynchronized,
								List<String> 			relIdsToDelete,
								List<String> 			m_childIdRelIdMapOfMappedParent,
								Map						primaryOption
								)
	throws MatrixException {
			
		// osCount is the gap between the instances required and those present, where each
		// navigation relationship stands for 'level' instances. Example: qty 6 with two ids at
		// level 2 gives 6 - 4 = 2 to add. qty 3 with four ids at level 1 gives -1, one to delete.
		int osCount			= qty - (navRelIds.size() * level);

		
		if (0 == osCount) {
																																			
//			 No instances to be deleted/added...											
			tobeSynchronized.put(relItem, navRelIds);
		}
		else if (0 < osCount)	{					
//			 More instances needed than in VPM so instances must be replaced
			
//			 Register number of instances referenced in the *wip* product needing to be replaced			
			Integer			repCount	= replaceCount.get(relItem);

			// Adds to any count already registered for relItem, because the same relationship can
			// be met in several lists.
			if (null == repCount)
				repCount = Integer.valueOf(osCount);
			else repCount = Integer.valueOf(repCount.intValue() + osCount);
				
			replaceCount.put(relItem, repCount);																									

			// Register Alternate group node to be synchronized
			tobeSynchronized.put(relItem, navRelIds);								
		}								
		else { // (0 > osCount)
//			 More instances than needed in VPM so instances must be deleted
			
			// Index just past the last node; the last '-osCount / level' nodes are to be deleted
			int endIdx			= navRelIds.size();
			
			// Extract 'osCount' nodes and add to instances to be deleted
			List<String> relIdsToDel2 = new ArrayList<String> ();
			// i runs from osCount / level up to -1, so the last -osCount / level ids are taken, each
			// standing for 'level' instances. With four ids at level 1 and osCount -1, only index 3 is deleted.
			for ( int i = osCount / level; i < 0; i++) 
				relIdsToDel2.add(navRelIds.get(endIdx + i));
			relIdsToDelete.addAll(relIdsToDel2);
			
			// Now remove 'osCount' nodes from navRelIds to read the resting nodes to be synchronized.
			List<String> relsToSync2 = new ArrayList<String> ();
			relsToSync2.addAll(navRelIds);
			// removeAll works by value, so the synchronized list is navRelIds minus every id
			// picked for deletion.
			relsToSync2.removeAll(relIdsToDel2);
			tobeSynchronized.put(relItem, relsToSync2);
				
		}
			
//		 Unregister the navigation relationships handled for 'relItem'
		if (null != m_childIdRelIdMapOfMappedParent)
			m_childIdRelIdMapOfMappedParent.removeAll(navRelIds);
	}


	/**
	 * Determines if the Source parent is an old instance and if such is the case, issues a warning to the caller.
	 * @param context Context
	 * @param relItem 3DX relationship to be checked
	 * @param navRelIds Navigation relationships corresponding to 'relItem'
	 * @param primaryOption Options used for reporting
	 * @return True if the 'from' of the first navigation relationship ('navRel') corresponding to 'relItem' is phantom in VPLM
	 * @throws MatrixException
	 * @exclude
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
    private static boolean isPhantomParentInWIP (Context context, Relationship relItem, List<String> navRelIds, Map primaryOption) throws MatrixException {

		BusinessObject		containerBo				= null;
		BusinessObject		componentBo				= null;
		Relationship		navRel					= null;
		String				navRelId				= navRelIds.get(0);
			
		navRel							= new Relationship(navRelId);
		navRel.open(context);	
		containerBo					= (BusinessObject)navRel.getFrom();
		// A phantom parent makes the report carry a warning that names relItem's 'to' and 'from'
		// objects.
		boolean isVPMParentIgnored	= isPhantomInVPLM(context, containerBo); 			
		if (isVPMParentIgnored) {						
	
			// Log message about unsuccessful quantity update
			componentBo = relItem.getFrom();
			BusinessObject componentBo1 = relItem.getTo();
			SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Warning.QuantityChangeNotSynchronized", componentBo1.getName(), componentBo.getName(), "WIP"), primaryOption);	
		}						
		
		return (isVPMParentIgnored);
	}


	/**
	 * Filters relIds to keep only those not controlled by VPM
	 * @param context Context
	 * @param paramObject Utility parameter structure
	 * @param relIds Navigation relationships to filter.
	 * @return List List of filtered relIds
	 * @exclude
	 */

	private static List<String> getInstancesAvailableForRemap(Context context, VPLMIntegParamObject paramObject, List<String> relIds) throws MatrixException {
		// Keeps the input order, and the result is a new list.
		List<String> availNavRelIds = new ArrayList<String> (relIds.size());


		for (String navRelId : relIds) {			
			
			// Parent relationship IS NOT controlled by VPM so ...
			if (!MappingUtil.isRelVPMControlled(context, paramObject, navRelId))
				// ... add new navigation relationship to be replaced
				availNavRelIds.add(navRelId);	
		}	
		
		return availNavRelIds;
	}
	
		
	
	
	/**
	 * Synchronizes navigation relationships associated to 'navRelIds' for 'replaceCount' items.
	 * @param context Context
	 * @param session Session
	 * @param paramObject Utility parameter structure
	 * @param reporter Structure to report status during synchronization
	 * @param navRelIds List of navigation relationships to synchronize.
	 * @param replaceCount Number of instances per Gumball.
	 * @param relType Type of the relationships processed
	 * @param childBo Instance used to select the navigation relationship synchronizer
	 * @param primaryOption 
	 * @throws MatrixException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
    static private void synchronizeInstancesForRemap(Context context, PLMCoreModelerSession session, VPLMIntegParamObject paramObject, SyncReporter reporter, List<String> navRelIds, Map<Relationship, Integer> replaceCount, String relType, BusinessObject childBo, Map primaryOption) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.synchronizeInstancesForRemap");
		Map		instancesToMap	= null; 
						
		// Nothing happens without ids or pending replacements. Otherwise pairing consumes ids from
		// navRelIds and served counts from replaceCount, and the caller sees both changes.
		if (null != navRelIds && !navRelIds.isEmpty() && !replaceCount.isEmpty()) {			
			
			instancesToMap	= pairInstancesForRemap(replaceCount, navRelIds);						
			if (!instancesToMap.isEmpty()) {
				// Replicate / Replace navigation relationships with tobeSynchronized instances					
				new VPLMIntegNavRelSynchronizerFactory().getNavRelSynchronizer(context, paramObject, relType, childBo, false)
						.synchronize(context, session, paramObject, reporter, instancesToMap, primaryOption);
				
			}
		}
		
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.synchronizeInstancesForRemap");
	}
	
	
	/**
	 * Hands out navRelIds to the relationships in replaceCount in the map's iteration order. Each
	 * relationship takes as many ids as its count, until the ids run out. Both arguments are
	 * changed in place: consumed ids leave navRelIds, fully served entries leave replaceCount, and
	 * a partly served entry keeps only its remainder. Example: counts A=3 and B=4, met in that
	 * order, with five ids give A three ids and B two, and leave B=2 and navRelIds empty.
	 * navRelIds must not be empty, since the first id is read before any size check.
	 */
	@SuppressWarnings("unchecked")
    private static Map<Relationship, List<String>> pairInstancesForRemap(Map<Relationship, Integer> replaceCount, List<String> navRelIds) {
		int 												globalIdx			= 0;
		int													nodeIdx				= 0;
		
		List<Relationship> 									toBeRemoved			= new ArrayList<Relationship>();
		Map<Relationship, List<String>> 					result				= new HashMap<Relationship, List<String>>();
		List<String>										resources			= null;
		String												navRelId			= null;
		int													numToRep			= 0;
		Map.Entry<Relationship, Integer>					mapEntry			= null;
		Relationship										navRel				= null;
		Iterator<Entry<Relationship, Integer>>				entries				= replaceCount.entrySet().iterator();
		
		for ( ; entries.hasNext() ; ) {
			mapEntry		= entries.next();
			navRel			= mapEntry.getKey();
			numToRep		= mapEntry.getValue().intValue();
			
			for (nodeIdx = 0; nodeIdx < numToRep; nodeIdx++) {
				resources	= result.get(navRel);
				
				if (null == resources) {
					resources	= new ArrayList<String>();
					result.put (navRel, resources);
				}
				
				navRelId	= navRelIds.get(globalIdx);
				resources.add(navRelId);
				globalIdx++;
						
				if (globalIdx >= navRelIds.size())
					break;
			}
			
			// nodeIdx is numToRep when the loop completed, or the index of the last id handed out
			// when the ids ran out. So 'numToRep - 1' or more means the entry was fully served. A
			// count of 0 also lands here and the entry is removed. Otherwise the remainder is
			// numToRep minus the nodeIdx + 1 ids given, e.g. 4 - 1 - 1 = 2.
			if (nodeIdx >= numToRep - 1)
				toBeRemoved.add (navRel);
			else if (nodeIdx < numToRep - 1)
				mapEntry.setValue(Integer.valueOf(numToRep - 1 - nodeIdx));
			
			// Once the ids run out, later entries keep their full counts.
			if (globalIdx >= navRelIds.size())
				break;
		}
		
		// remove the 'globalIdx' first nodes from navRelIds
		for (int i = 0; i < globalIdx ; i++)
			navRelIds.remove(0);
		
		// remove exhausted entries
		for (Relationship rel : toBeRemoved) {
			replaceCount.remove (rel);
		}
		
		return result;
	}

	/**
	 * Deletes the given instances unless their node is local in VPLM
	 * @param context Context
	 * @param session Session
	 * @param modeler Utility class
	 * @param reporter Structure maintaining sync statistics.
	 * @param parentBo Parent business object
	 * @param relIdsToDelete List of relationship ids to be deleted from parent.
	 * @param primaryOption Options selected in the wizard
	 * @throws MatrixException when operation fails
	 */
	@SuppressWarnings({ "unchecked" })
    @Override
	public void deleteInstances (Context context, PLMCoreModelerSession session, PLMxIntegUtilityModeler modeler, SyncReporter reporter, BusinessObject parentBo, List<String> relIdsToDelete, Map primaryOption) throws MatrixException {
		
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.deleteInstances");
		Relationship						localNavRel					= null;
		PLMxRefInstanceEntity				instEntityToDelete			= null;
		BusinessObject						localObject					= null;
		String								objType						= null;
		
		boolean								isLocalObjectInVPLM			= false;
						
		for (String relId : relIdsToDelete) {
			
			localNavRel	= new Relationship(relId);
			localNavRel.open(context);
			// Navigation relationships whose node is local in VPLM are left in place and not
			// counted.
			isLocalObjectInVPLM = isLocalObjectInVPLM(context, null, parentBo, localNavRel);
			
			if (!isLocalObjectInVPLM) {
			
				instEntityToDelete	= VPMUtil.loadVPLMInstanceFromRelationship(context, session, localNavRel);

				localObject			= localNavRel.getTo();
				objType				= localObject.getBusinessType(context).getName();
				
				IVPLMModelerAbstraction modeler1		= VPLMxIntegrationUtilities.getModelerAbstraction(context, objType);
				
				// "DELETED_INSTANCES" in primaryOption collects identifiers across calls without
				// duplicates. An identifier is added before the delete is attempted, so it stays
				// listed if the deletion fails.
				List<String> deletedInstList = (List)primaryOption.get("DELETED_INSTANCES");
				if(deletedInstList == null) {
					deletedInstList = new ArrayList<String>();
					primaryOption.put("DELETED_INSTANCES", deletedInstList);
				}
				if(!deletedInstList.contains(instEntityToDelete.getPLMIdentifier()))deletedInstList.add(instEntityToDelete.getPLMIdentifier());
				
				// Any failure stops the remaining deletions with a MatrixException. Earlier
				// deletions stay done and counted.
				try {
					modeler1.deleteRefInstance(session, instEntityToDelete);
				} catch (Exception e) {
					e.printStackTrace();
					throw new MatrixException(e);
				}

				// Log message about inst deletion			
				SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMInstDelete", (String)instEntityToDelete.getAttributes().get("PLM_ExternalID")), primaryOption);
				
				reporter.incrNumDeleted();
			}
		}	
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterENG.deleteInstances");
	}
}
