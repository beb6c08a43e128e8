/*
 * Turns session-level synchronization calls into the context-level synchronize and deleteInstances
 * methods that subclasses implement, and removes relationships directly through the database API.
 * The public synchronize and deleteInstances unpack the collaboration session and convert wrapper
 * objects to BusinessObject handles before they delegate. synchronizeNavigationRelations drives an
 * inner helper in a fixed order: first the normal parent–child pass, then a phantom-chain pass
 * over the phantom children the first pass left, then deletion of instances below mapped parents
 * that neither pass matched. The helper caches one expansion per mapped parent, and both passes
 * shrink that cache as they match children, so the last step deletes only what is left over. Each
 * of the four overridden entry points converts a MatrixException into a VPLMIntegException.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegRelationshipSyncAdapterItf;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * VPLMIntegRelationshipSyncAdapter
 *
 * <p>EBOM, VPM Synch Adds, Removes and Updates the Relationships
 */

public abstract class VPLMIntegRelationshipSyncAdapter extends VPLMIntegSynchronizerObject
		implements VPLMIntegRelationshipSyncAdapterItf, VPLMIntegRelationshipSyncInterface
{

    /*
	 * method:disconnect()
	 */
	protected static void disconnect(Context context, Relationship disconnectRelationship, Relationship paramConnectRelationship, String paramFromId, Map aReportMap) throws MatrixException
	{
		// A candidate connection is removed only when its from-relationship id equals this string
		// form of disconnectRelationship.
		String connectId = disconnectRelationship.toString();
		String connectFromId = paramFromId;
		String childConnectId = paramConnectRelationship.toString();

		MQLCommand cmdLine = new MQLCommand();
		String selects = "tomid.id";
		// The MQL command lists, as '|'-separated ids, the connections whose to side is the child
		// relationship; each one is a candidate for removal.
		StringTokenizer candidates = new StringTokenizer(MqlUtil.mqlCommand(context, "print connection $1 select $2 dump $3", new String[] {childConnectId, selects, "|"}), "|");

		Relationship inst = null;
        while(candidates.hasMoreElements())
        {
           String connectTo = candidates.nextToken();
           // One dump returns both the type and the from-relationship id of the candidate; when
           // the command fails, that candidate is skipped.
           if(cmdLine.executeCommand(context, "print connection $1 select type $2 dump $3", new String[] {connectTo, "fromrel.id", "|"}))
           {
	           String connInfo = cmdLine.getResult();
	           StringTokenizer connFields = new StringTokenizer(connInfo, "|");
	           String connectionType = connFields.nextToken();
	           String fromRelId = connFields.nextToken();
	           /* The first token is the type, the second the id of the "from" relationship */
	           if(connectionType.equals(connectFromId) && fromRelId.equals(connectId))
	           {
	           	// Only the first candidate whose type equals paramFromId and whose from side is
	           	// disconnectRelationship is removed; the break ends the search there.
	           	inst = new Relationship(connectTo);
	           	inst.open(context);
	            	// The to-object is read and reported while the connection still exists, before
	            	// it is removed.
	            	BusinessObject tobj = inst.getTo();
	            	String tobotnr = SyncReporter.getBOTNRString(tobj);
	               	SyncReporter.addMessageToReport(context, aReportMap,"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", tobotnr);
	               	inst.remove(context);


	               	// Both relationships are updated only when a match was removed; when no
	               	// candidate matches, neither one is touched.
	               	disconnectRelationship.update(context);
	               	paramConnectRelationship.update(context);

	               	break;
	           }

           }
       }
	}

    /*
	 * method:removeRelationshipsInList()
	 */
	protected static void removeRelationshipsInList(Context context, List<String>aRelIdList)throws MatrixException
	{
    	// Each id is opened and removed in list order, with no report entry and no count. An empty
    	// list does nothing, and an id that fails stops the loop, leaving the remaining ids in
    	// place.
    	for(String connectId: aRelIdList)
    	{
    		Relationship myRel = new Relationship(connectId);
    		myRel.open(context);
    		myRel.remove(context);
    	}
	}

	/**
	 * Unlike removeRelationshipsInList, this reports each removal against its to-object and counts
	 * it on the reporter; the to-object has to be read before remove.
	 */
	protected static void removeRelationships(Context context, SyncReporter reporter, List<Relationship>aRelList, Map aReportMap)throws MatrixException
	{
    	for(Relationship myRel: aRelList)
    	{
    		myRel.open(context);

    		BusinessObject tobj = myRel.getTo();
            String tobotnr = SyncReporter.getBOTNRString(tobj);
            SyncReporter.addMessageToReport(context, aReportMap,"emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMUpdate", tobotnr);
            myRel.remove(context);
    		reporter.incrNumDeleted();
    	}
	}

	@Override
	public Map synchronize(VPLMIntegCollaborationSession collabSession, VPLMBusObject referencingObject,
			VPLMBusObject referencedObject, PLMxReferenceEntity parentEntityReference,
			Map<VPLMBusObject, String> boToLinkMap) throws VPLMIntegException
	{
		// The keys become BusinessObject handles and their link strings are kept. A null
		// boToLinkMap gives an empty map, so the subclass never receives null for the child
		// references.
		Map<BusinessObject, String> childrenRefs = new HashMap<BusinessObject, String>();
		if (null != boToLinkMap) {
			for (Map.Entry<VPLMBusObject, String> child : boToLinkMap.entrySet())
				childrenRefs.put(child.getKey().getHandlerForADK(), child.getValue());
		}
		try {
			// The results are written into the result map of the session.
			return synchronize(collabSession.getContext(), collabSession.getCoreModelerSession(), getUtilityModeler(collabSession),
					collabSession.getReporter(), toBusinessObject(referencingObject), toBusinessObject(referencedObject),
					parentEntityReference, childrenRefs, collabSession.getResultHash());
		} catch (MatrixException e) {
			throw toVPLMIntegException(e);
		}
	}

	@Override
	public void deleteInstances(VPLMIntegCollaborationSession collabSession, VPLMBusObject referencingObject,
			Set<String> deletedInstances) throws VPLMIntegException
	{
		try {
			// The set is copied into a list in its iteration order, so changes the subclass makes
			// to the list do not reach the caller's set.
			deleteInstances(collabSession.getContext(), collabSession.getCoreModelerSession(), getUtilityModeler(collabSession),
					collabSession.getReporter(), toBusinessObject(referencingObject), new ArrayList<String>(deletedInstances),
					collabSession.getResultHash());
		} catch (MatrixException e) {
			throw toVPLMIntegException(e);
		}
	}

	@Override
	public void synchronizeNavigationRelations(VPLMIntegCollaborationSession collabSession,
			Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> parentChildrenNavRels,
			Map<VPLMBusObject, Map> allObjectsInfo,
			Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomDataToSync,
			boolean toExpandPhantomChildren, boolean isVPMControlled, boolean toGenerateConnection)
			throws VPLMIntegException
	{
		// The resolved EBOM flag was given to this adapter by the factory that built it.
		NavigationRelationshipSyncHelper helper = new NavigationRelationshipSyncHelper(collabSession, isVPMControlled,
				toExpandPhantomChildren);
		// Both passes run inside one try block, so a failure in either of them ends the call
		// before any leftover instance is deleted.
		try {
			// The normal pass removes each child it visits from phantomDataToSync, so the caller's
			// map shrinks and the phantom pass sees only children that were not listed under the
			// same parent.
			if (null != parentChildrenNavRels && !parentChildrenNavRels.isEmpty())
				helper.synchronizeAllNavigationRelationships(parentChildrenNavRels, allObjectsInfo, phantomDataToSync);

			if (null != phantomDataToSync && !phantomDataToSync.isEmpty())
				helper.synchronizePhantomChainNavigationRelations(allObjectsInfo, phantomDataToSync);

			// Delete all the links which are not modeled
			helper.deleteMappedChildInstances();
		} catch (MatrixException e) {
			throw toVPLMIntegException(e);
		}
	}

	@Override
	public void synchronizeStructureBelowLeafChildren(VPLMIntegCollaborationSession collabSession,
			Set<VPLMBusObject> leafChildren, Map<VPLMBusObject, Map> allObjectsInfo,
			boolean toRecreateConnection) throws VPLMIntegException
	{
		// The VPM side of the mapped objects is expanded, without phantom expansion and instance
		// numbers.
		NavigationRelationshipSyncHelper helper = new NavigationRelationshipSyncHelper(collabSession, true, false);
		try {
			// Each leaf's mapped object is expanded directly, without the helper's cache, and
			// every child instance found below it is deleted. A leaf with no info entry or no
			// mapped object is skipped.
			for (VPLMBusObject leafChild : leafChildren) {
				Map leafInfo = allObjectsInfo.get(leafChild);
				VPLMBusObject mappedObject = (null == leafInfo) ? null : (VPLMBusObject) leafInfo.get(MAPPED_BUSINESS_OBJECT);

				if (null != mappedObject) {
					// The null maps ask the expansion for neither phantom chains nor instance
					// numbers.
					Map<String, List<String>> childInfo = helper.getOneLevelExpansion(mappedObject, null, null);

					if (!childInfo.isEmpty())
						helper.deleteInstances(mappedObject.getHandlerForADK(), childInfo);
				}
			}
		} catch (MatrixException e) {
			throw toVPLMIntegException(e);
		}
	}

	/**
	 * Walks the navigation relations of a structure for the calls above and hands each parent and
	 * child to the synchronize methods of this adapter. The children and instances found below a
	 * mapped parent are cached for the walk; what is left of them at the end is deleted.
	 */
	private class NavigationRelationshipSyncHelper {

		private final VPLMIntegCollaborationSession m_collabSession;
		private final Context m_context;
		private final PLMCoreModelerSession m_session;
		private final VPLMIntegParamObject m_paramObject;
		private final SyncReporter m_reporter;
		private final PLMxIntegUtilityModeler m_utilModeler;
		private final Map m_resultsMap;
		/**
		 * Passed to the static expansion as its read-access flag; the leaf cleanup always passes
		 * true.
		 */
		private final boolean m_isVPMRelReadAccess;
		/**
		 * When false, the expansion builds no phantom map, so pobAllNavMap stays empty.
		 */
		private final boolean m_bExpandPhantomChildren;

		/**
		 * Holds the information of the mapped Map: mapped parent to child id to the ids of the
		 * navigation relations leading to it.
		 */
		private final Map<VPLMBusObject, Map<String, List<String>>> m_mappedParentIdMappedChildIdNavRelsMap = new HashMap<VPLMBusObject, Map<String, List<String>>>();

		/**
		 * Holds information of the max instance name of mapped child
		 */
		private final Map<VPLMBusObject, Map<String, Integer>> m_mappedParentIdMappedChildIdMaxInstNumberMap = new HashMap<VPLMBusObject, Map<String, Integer>>();

		/**
		 * getUtilityModeler can throw a VPLMIntegException here, before the callers enter their
		 * try blocks.
		 */
		NavigationRelationshipSyncHelper(VPLMIntegCollaborationSession collabSession, boolean isVPMRelReadAccess,
				boolean bExpandPhantomChildren) throws VPLMIntegException
		{
			m_collabSession = collabSession;
			m_context = collabSession.getContext();
			m_session = collabSession.getCoreModelerSession();
			m_paramObject = collabSession.getParamObject();
			m_reporter = collabSession.getReporter();
			m_utilModeler = getUtilityModeler(collabSession);
			m_resultsMap = collabSession.getResultHash();
			m_isVPMRelReadAccess = isVPMRelReadAccess;
			m_bExpandPhantomChildren = bExpandPhantomChildren;
		}

		/**
		 * For each source parent, synchronizes every child that has an info entry, collects the
		 * reference PLM identifiers of those children, and hands them to the per-parent
		 * synchronize.
		 */
		void synchronizeAllNavigationRelationships(
				Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> parentChildrenNavRels,
				Map<VPLMBusObject, Map> allBOInfo,
				Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomDataToSync)
				throws MatrixException
		{
			for (Map.Entry<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> entry : parentChildrenNavRels.entrySet())
			{
				VPLMBusObject parent = entry.getKey();
				BusinessObject parentBO = parent.getHandlerForADK();

				// This parent's phantom entries are looked up once, and the child loop below trims
				// them one child at a time.
				Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>> parentPhantomNavMap = null;
				if (null != phantomDataToSync)
					parentPhantomNavMap = phantomDataToSync.get(parent);

				Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> pobAllPhantomNavMap = null;
				Map<String, List<String>> childrenMapping = null;
				BusinessObject mappedParentBO = null;
				PLMxReferenceEntity parentRef = null;
				// Starts empty, so an unmapped parent gives every child instance number zero; when
				// the parent is mapped, the cached numbers replace it.
				Map<String, Integer> maxInstanceNumber = new HashMap<String, Integer>();

				Map parentInfo = allBOInfo.get(parent);
				if (null != parentInfo) {
					VPLMBusObject mappedParent = (VPLMBusObject) parentInfo.get(MAPPED_BUSINESS_OBJECT);
					parentRef = (PLMxReferenceEntity) parentInfo.get(MAPPED_REFERENCE_OBJECT);

					if (null != mappedParent) {
						mappedParentBO = mappedParent.getHandlerForADK();
						pobAllPhantomNavMap = new HashMap<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>>();
						// Source parents that map to the same mapped object share this cached map,
						// so children matched under each of them are taken out of it in turn.
						childrenMapping = getChildIdsNavRelIdListMapOfMappedParent(mappedParent, pobAllPhantomNavMap);
						// This map is cached in the same step as the child map, so the lookup
						// finds it once the parent is mapped.
						maxInstanceNumber = m_mappedParentIdMappedChildIdMaxInstNumberMap.get(mappedParent);
					}
				}

				// Maps a child handle to its reference's PLM identifier; a child whose info has no
				// reference is left out.
				Map<BusinessObject, String> mapChildrenRefs = new HashMap<BusinessObject, String>();
				for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> childEntry : entry.getValue().entrySet())
				{
					VPLMBusObject child = childEntry.getKey();
					BusinessObject childBO = child.getHandlerForADK();
					// Direct navigation relations become unopened Relationship handles; a null set
					// gives an empty list.
					List<Relationship> listNavRels = toRelationships(childEntry.getValue());

					List<Map.Entry<Integer, List<Relationship>>> pobNavRels = null;
					if (null != parentPhantomNavMap)
						pobNavRels = toRelationshipEntries(parentPhantomNavMap.get(child));

					Map mapInfo = allBOInfo.get(child);
					// A child without an info entry is never synchronized, but it is still dropped
					// from the phantom map below.
					if (null != mapInfo)
					{
						VPLMBusObject mappedChild = (VPLMBusObject) mapInfo.get(MAPPED_BUSINESS_OBJECT);
						PLMxReferenceEntity childRef = (PLMxReferenceEntity) mapInfo.get(MAPPED_REFERENCE_OBJECT);

						if (null != childRef)
							mapChildrenRefs.put(childBO, childRef.getPLMIdentifier());

						// Example: if the cached numbers hold 3 for the mapped child's id, 3 is
						// passed. With no entry, or with no mapped parent or child, 0 is passed.
						int nMaxInstNum = 0;
						if (null != mappedParentBO && null != mappedChild) {
							Integer maxInst = maxInstanceNumber.get(mappedChild.getIdForADK());
							if (null != maxInst)
								nMaxInstNum = maxInst.intValue();
						}

						synchronize(m_context, m_session, m_paramObject, m_reporter, m_utilModeler, parentBO, childBO,
								listNavRels, pobNavRels, mappedParentBO, toBusinessObject(mappedChild), parentRef, childRef,
								childrenMapping, nMaxInstNum, pobAllPhantomNavMap, m_resultsMap);

						// A matched mapped child is taken out of the cached children, so its
						// instances are not deleted by deleteMappedChildInstances.
						if (null != childrenMapping && null != mappedParentBO && null != mappedChild)
							childrenMapping.remove(mappedChild.getIdForADK());
					}
					// Dropping the child here keeps the phantom pass from synchronizing it a second
					// time.
					if (null != parentPhantomNavMap)
						parentPhantomNavMap.remove(child);
				}
				// Runs once per parent, after all of its children.
				synchronize(m_context, m_session, m_utilModeler, m_reporter, parentBO, mappedParentBO, parentRef,
						mapChildrenRefs, m_resultsMap);
			}
		}

		/**
		 * Has the same shape as the normal pass, but each child here arrives only through phantom
		 * chains. An empty direct-relation list is passed, and the indexed chains take the
		 * instance-list position.
		 */
		void synchronizePhantomChainNavigationRelations(Map<VPLMBusObject, Map> allBOInfo,
				Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomDataToSync)
				throws MatrixException
		{
			for (Map.Entry<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> entry : phantomDataToSync.entrySet())
			{
				Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>> childrenList = entry.getValue();

				// A parent whose phantom children were all consumed by the normal pass is skipped.
				if (null == childrenList || childrenList.isEmpty())
					continue;

				VPLMBusObject parent = entry.getKey();
				BusinessObject parentBO = parent.getHandlerForADK();

				Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> pobAllNavMap = null;
				Map<String, Integer> maxInstanceNumber = new HashMap<String, Integer>();
				Map<String, List<String>> childrenMapping = null;
				BusinessObject mappedParentBO = null;
				PLMxReferenceEntity parentRef = null;

				Map parentInfo = allBOInfo.get(parent);
				if (null != parentInfo)
				{
					VPLMBusObject mappedParent = (VPLMBusObject) parentInfo.get(MAPPED_BUSINESS_OBJECT);
					parentRef = (PLMxReferenceEntity) parentInfo.get(MAPPED_REFERENCE_OBJECT);

					if (null != mappedParent)
					{
						mappedParentBO = mappedParent.getHandlerForADK();
						pobAllNavMap = new HashMap<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>>();
						// When the normal pass already expanded this mapped parent, the cached map
						// comes back here without the children that pass removed, and pobAllNavMap
						// stays empty.
						childrenMapping = getChildIdsNavRelIdListMapOfMappedParent(mappedParent, pobAllNavMap);
						maxInstanceNumber = m_mappedParentIdMappedChildIdMaxInstNumberMap.get(mappedParent);
					}
				}

				Map<BusinessObject, String> mapChildrenRefs = new HashMap<BusinessObject, String>();
				for (Map.Entry<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>> childEntry : childrenList.entrySet())
				{
					VPLMBusObject child = childEntry.getKey();
					BusinessObject childBO = child.getHandlerForADK();
					List<Map.Entry<Integer, List<Relationship>>> listNavRels = toRelationshipEntries(childEntry.getValue());

					Map mapInfo = allBOInfo.get(child);
					if (null != mapInfo)
					{
						VPLMBusObject mappedChild = (VPLMBusObject) mapInfo.get(MAPPED_BUSINESS_OBJECT);
						PLMxReferenceEntity childRef = (PLMxReferenceEntity) mapInfo.get(MAPPED_REFERENCE_OBJECT);

						if (null != childRef)
							mapChildrenRefs.put(childBO, childRef.getPLMIdentifier());

						// Stays null unless both the mapped parent and the mapped child exist, and
						// that decides whether the child is taken out of the cache below.
						String strMappedBOId = null;
						int nMaxInstNum = 0;
						if (null != mappedParentBO && null != mappedChild)
						{
							strMappedBOId = mappedChild.getIdForADK();
							Integer maxInstance = maxInstanceNumber.get(strMappedBOId);
							if (null != maxInstance)
								nMaxInstNum = maxInstance.intValue();
						}

						synchronize(m_context, m_session, m_paramObject, m_reporter, m_utilModeler, parentBO, childBO,
								new ArrayList<Relationship>(), listNavRels, mappedParentBO, toBusinessObject(mappedChild),
								parentRef, childRef, childrenMapping, nMaxInstNum, pobAllNavMap, m_resultsMap);

						if (null != strMappedBOId && null != childrenMapping)
							childrenMapping.remove(strMappedBOId);
					}
				}

				// Runs once for each parent that still had phantom children after the normal pass.
				synchronize(m_context, m_session, m_utilModeler, m_reporter, parentBO, mappedParentBO, parentRef,
						mapChildrenRefs, m_resultsMap);
			}
		}

		/**
		 * The expansion runs only once per mapped parent within a walk. A later caller gets the
		 * cached child map and the cached instance numbers, but its pobAllNavMap is not filled.
		 */
		private Map<String, List<String>> getChildIdsNavRelIdListMapOfMappedParent(VPLMBusObject mappedParent,
				Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> pobAllNavMap) throws VPLMIntegException
		{
			// Keyed by the mapped parent object, so a mapped parent that is reached again within
			// one walk is served from the cache.
			Map<String, List<String>> childNavRelsMap = m_mappedParentIdMappedChildIdNavRelsMap.get(mappedParent);
			if (null == childNavRelsMap)
			{
				Map<String, Integer> maxInstanceNumber = new HashMap<String, Integer>();
				childNavRelsMap = getOneLevelExpansion(mappedParent, pobAllNavMap, maxInstanceNumber);
				// Both caches are written together; callers read the instance-number cache right
				// after this call and expect to find it filled.
				m_mappedParentIdMappedChildIdNavRelsMap.put(mappedParent, childNavRelsMap);
				m_mappedParentIdMappedChildIdMaxInstNumberMap.put(mappedParent, maxInstanceNumber);
			}
			return childNavRelsMap;
		}

		/**
		 * Children of the mapped parent, through its phantom children when they are expanded, with
		 * the ids of the navigation relations leading to them. The relations deleted under the change
		 * action given to the session are left out.
		 * 
		 * @param pobAllNavMap filled with the phantom chains below the parent when they are expanded
		 * @param maxInstanceNumber filled with the highest instance number of each child, null for none
		 */
		Map<String, List<String>> getOneLevelExpansion(VPLMBusObject mappedParent,
				Map<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> pobAllNavMap,
				Map<String, Integer> maxInstanceNumber) throws VPLMIntegException
		{
			// The expansion settings are read from the named parameter object on every call.
			MDCollabParamObject expandParams = MDCollabParamObject.getInstance(m_context, "VPLMInteg-SynchParameters", "vplm");
			Map<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomInfo = null;
			// phantomInfo and childIDMaxNumberMap are created only when they are wanted; a null
			// one tells the static expansion to skip that output.
			if (m_bExpandPhantomChildren)
				phantomInfo = new HashMap<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>>();
			Map<VPLMBusObject, Integer> childIDMaxNumberMap = (null == maxInstanceNumber) ? null : new HashMap<VPLMBusObject, Integer>();

			Map<VPLMBusObject, Set<VPLMBusConnection>> children = null;
			// The static syncOnCCinfos is set to this session's value only for the expansion. The
			// finally block restores the earlier value even when the expansion throws.
			Map<String, List<VPLMBusEntity>> previousCCinfos = MDCollabRelationshipSyncAdapter.syncOnCCinfos;
			MDCollabRelationshipSyncAdapter.syncOnCCinfos = m_collabSession.getM_syncOnCCinfos();
			try {
				children = MDCollabRelationshipSyncAdapter.getOneLevelExpansion(m_context, expandParams, mappedParent,
						m_isVPMRelReadAccess, m_bExpandPhantomChildren, phantomInfo, childIDMaxNumberMap, null);
			} finally {
				MDCollabRelationshipSyncAdapter.syncOnCCinfos = previousCCinfos;
			}

			Map<String, List<String>> childNavRelsMap = new HashMap<String, List<String>>();
			// Each child is keyed by its id, with its navigation relation ids in the set's
			// iteration order; two child objects with the same id would keep only the later entry.
			for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> child : children.entrySet()) {
				List<String> navRelsList = new ArrayList<String>(child.getValue().size());
				for (VPLMBusConnection navRel : child.getValue())
					navRelsList.add(navRel.getIdForADK());
				childNavRelsMap.put(child.getKey().getIdForADK(), navRelsList);
			}
			// The instance numbers are re-keyed from objects to ids so they match the keys of
			// childNavRelsMap.
			if (null != childIDMaxNumberMap) {
				for (Map.Entry<VPLMBusObject, Integer> child : childIDMaxNumberMap.entrySet())
					maxInstanceNumber.put(child.getKey().getIdForADK(), child.getValue());
			}
			// Phantom chains are stored as phantom parent id, then phantom child id, then indexed
			// relation lists; nothing is stored when either map is null.
			if (null != phantomInfo && null != pobAllNavMap) {
				for (Map.Entry<VPLMBusObject, Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>>> phantomParent : phantomInfo.entrySet()) {
					Map<String, List<Map.Entry<Integer, List<Relationship>>>> phantomChildren = new HashMap<String, List<Map.Entry<Integer, List<Relationship>>>>();
					for (Map.Entry<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>> phantomChild : phantomParent.getValue().entrySet())
						phantomChildren.put(phantomChild.getKey().getIdForADK(), toRelationshipEntries(phantomChild.getValue()));
					pobAllNavMap.put(phantomParent.getKey().getIdForADK(), phantomChildren);
				}
			}
			return childNavRelsMap;
		}

		/**
		 * Deletes, through this adapter, the instances left in the cached children of every mapped
		 * parent.
		 */
		void deleteMappedChildInstances() throws MatrixException
		{
			for (Map.Entry<VPLMBusObject, Map<String, List<String>>> entry : m_mappedParentIdMappedChildIdNavRelsMap.entrySet())
			{
				deleteInstances(entry.getKey().getHandlerForADK(), entry.getValue());
			}
			// Only the child cache is cleared. The instance-number cache is kept, and a later
			// lookup of the same parent expands again and overwrites both caches.
			m_mappedParentIdMappedChildIdNavRelsMap.clear();
		}

		void deleteInstances(BusinessObject parentBO, Map<String, List<String>> childrenMap) throws MatrixException
		{
			for (Map.Entry<String, List<String>> entryChild : childrenMap.entrySet())
			{
				BusinessObject objChild = new BusinessObject(entryChild.getKey());

				// A child whose object no longer exists is skipped, so its instance ids are never
				// passed on. The outer-class qualifier is required because this helper declares a
				// method of the same name, which hides the adapter's methods of that name.
				if (objChild.exists(m_context))
					VPLMIntegRelationshipSyncAdapter.this.deleteInstances(m_context, m_session, m_utilModeler, m_reporter,
							parentBO, entryChild.getValue(), m_resultsMap);
			}
		}
	}

	/**
	 * @return the utility modeler of the modeler session of the run
	 */
	private static PLMxIntegUtilityModeler getUtilityModeler(VPLMIntegCollaborationSession collabSession) throws VPLMIntegException
	{
		// The utility modeler is looked up on the core modeler session by class name and cast;
		// each entry point and each helper looks it up again.
		return (PLMxIntegUtilityModeler) VPLMIntegSessionUtils.getModelerFromSession(collabSession.getCoreModelerSession(),
				PLMxIntegUtilityModeler.class.getName());
	}

	private static BusinessObject toBusinessObject(VPLMBusObject object) throws VPLMIntegException
	{
		// Keeps null as null, so an unmapped object reaches the subclass as a null handle.
		return (null == object) ? null : object.getHandlerForADK();
	}

	private static List<Relationship> toRelationships(Collection<VPLMBusConnection> connections)
	{
		// Always returns a list, empty for null input; each handle is built from the connection id
		// without being opened.
		List<Relationship> relationships = new ArrayList<Relationship>();
		if (null != connections) {
			for (VPLMBusConnection connection : connections)
				relationships.add(new Relationship(connection.getIdForADK()));
		}
		return relationships;
	}

	private static List<Map.Entry<Integer, List<Relationship>>> toRelationshipEntries(List<Map.Entry<Integer, Set<VPLMBusConnection>>> entries)
	{
		// Returns null rather than an empty list for null input, so a missing phantom entry stays
		// null further on. Example: one entry of index 2 with two connections becomes index 2 with
		// two Relationship handles.
		List<Map.Entry<Integer, List<Relationship>>> relationshipEntries = null;
		if (null != entries) {
			relationshipEntries = new ArrayList<Map.Entry<Integer, List<Relationship>>>(entries.size());
			for (Map.Entry<Integer, Set<VPLMBusConnection>> entry : entries)
				relationshipEntries.add(new AbstractMap.SimpleEntry<Integer, List<Relationship>>(entry.getKey(), toRelationships(entry.getValue())));
		}
		return relationshipEntries;
	}

	private static VPLMIntegException toVPLMIntegException(MatrixException e)
	{
		// An exception that is already a VPLMIntegException is rethrown unchanged instead of being
		// wrapped a second time.
		return (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
	}
}
