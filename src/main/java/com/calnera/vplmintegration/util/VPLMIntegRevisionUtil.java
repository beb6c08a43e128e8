package com.calnera.vplmintegration.util;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestLastVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntitySorter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.db.Context;

/**
 * Class which groups services used when manipulating revision of objects.
 * 
 */
@SuppressWarnings("restriction")
public final class VPLMIntegRevisionUtil
{
   /**
    * Private constructor
    */
   private VPLMIntegRevisionUtil()
   {
   }

   /**
    * Service allowing to retrieve previous major revisions
    * @param context the ENOVIA context
    * @param busObj the business object for which you want
    *            to retrieve previous major revisions
    * @param isAscending sort the previous major revisions by ordered ascending or descending
    * @return the previous versions of the bus object
    * @throws VPLMIntegException IDS exception
    */
   public static SortedSet<VPLMBusObject> getPreviousMajorRevisions(final Context context, final VPLMBusObject busObj, final boolean isAscending) throws VPLMIntegException
   {
	  // Two paths. PLMCoreReference types walk the versioning graph. Other types follow the
	  // getRevisionPreviousObject chain and are sorted by "minororder" as an integer. On the graph
	  // path, isAscending only reaches getAncestors.
	  SortedSet<VPLMBusObject> myPrevMajorRevs = null;
	  
	  if(busObj.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)){
		  List<VPLMBusObject> prevMajorRevs = new ArrayList<VPLMBusObject>();

		  List<ENOVersioningVersion> versionGraph;
		  try {
			  IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
			  versionGraph = versioningServices.getGraph(context, busObj.getIdPhysical());
			  for( ENOVersioningVersion enoVersion : versionGraph){
				  VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getPhysicalId : " + enoVersion.getPhysicalId());
				  VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getType : " + enoVersion.getType());
				  VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getVersionId : " + enoVersion.getVersionId());
			  }

			  VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getPreviousMajorRevisions","VPLMIntegRevisionUtil.getAncestors",context, prevMajorRevs, busObj.getIdPhysical(), versionGraph,isAscending);
			  // Fills prevMajorRevs in place, starting from this object's physical id.
			  getAncestors( context, prevMajorRevs, busObj.getIdPhysical(), versionGraph,isAscending);
			  VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getPreviousMajorRevisions","VPLMIntegRevisionUtil.getAncestors",prevMajorRevs);
		  }catch (ENOVersioningException enoveEx) {
			  throw new VPLMIntegException(enoveEx);
		  }
		  myPrevMajorRevs = VPLMBusCollections.getObjectSortedSet(context, prevMajorRevs);
		  

	   }
	   else{ 
	   // busObj itself is not added. The loop ends at the first revision, whose previous object is
	   // null.
	   final Set<VPLMBusObject> prevMajorRevs = new HashSet<VPLMBusObject>();
      VPLMBusObject prevBusObj = busObj.getRevisionPreviousObject();
      while (prevBusObj != null)
      {
         prevMajorRevs.add(prevBusObj);

         prevBusObj = prevBusObj.getRevisionPreviousObject();
      }
      final VPLMBusEntitySorter.SingleSorterAsInteger objectSorterByMinor = new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isAscending);

       myPrevMajorRevs = VPLMBusCollections.getObjectSortedSet(context, prevMajorRevs, objectSorterByMinor);

	   }
	   VPLMIntegTraceUtil.trace(context, "revObjs : " + myPrevMajorRevs.toString());

	   return myPrevMajorRevs;
   }

   /**
    * Delegates with an empty string in the slot where getNextMajorRevisions passes the starting
    * object's physical id.
    */
   private static void getAncestors(final Context context, List <VPLMBusObject> prevMajorRevs, String physicalId, List<ENOVersioningVersion> versionGraph, boolean isAscending) throws VPLMIntegException
   {
	   String minor ="";
	   VPLMBusObject.getAncestors(context, prevMajorRevs, physicalId, versionGraph, minor,isAscending);
   }
   
	/**
	 * Recursive walk down the minor chain. It finds the version whose physical id equals
	 * minorVersionId, adds its EVOLUTION ancestors, then recurses on the last one found. A null id
	 * ends the walk, and recursion depth equals the chain length.
	 */
	private static void getMinorVersionAncestors(final Context context, List <VPLMBusObject> versionGraphList, String minorVersionId, List<ENOVersioningVersion> versionGraph, boolean isAscending) throws VPLMIntegException
	{
		
		String newMinorVersionId = null;
		if(null == minorVersionId){
			return;
		}
		for( ENOVersioningVersion majorVersion : versionGraph){
			if (majorVersion.getPhysicalId().equals(minorVersionId)) {

				List <ENOVersioningAncestor> minorGraphVersion = majorVersion.getSecondaryVersionGraph();
				if (null != minorGraphVersion) {

					for( ENOVersioningAncestor minorVersionAncestor : minorGraphVersion){

						VPLMIntegTraceUtil.trace(context, "minorVersionAncestor.getAncestorPhyId : " + minorVersionAncestor.getAncestorPhyId());
						VPLMIntegTraceUtil.trace(context, "minorVersionAncestor.getType : " + minorVersionAncestor.getType());

						// Only EVOLUTION relations are followed; other relation types are traced
						// and ignored.
						if (ENOVersioningSemanticRelationType.EVOLUTION == minorVersionAncestor.getType()) {
							newMinorVersionId = minorVersionAncestor.getAncestorPhyId();
							// Ascending prepends, so older versions end up first. Example:
							// starting from [C] with chain C->B->A, this gives [B,C] and then
							// [A,B,C]. Descending gives [C,B,A].
							if(isAscending){
								versionGraphList.add(0, new VPLMBusObject(context, newMinorVersionId));	
							}
							else{
								versionGraphList.add(new VPLMBusObject(context, newMinorVersionId));
							}
						} 
					}
				}

				// Only the first graph entry with a matching physical id is examined.
				break;
			}  
		}

		// If no EVOLUTION ancestor was found, newMinorVersionId is still null and the call returns
		// at once.
		getMinorVersionAncestors( context, versionGraphList, newMinorVersionId, versionGraph, isAscending);


	}

   /**
    * Service allowing to retrieve previous minor revisions
    * @param context the ENOVIA context
    * @param busObj the business object for which you want
    *            to retrieve previous major revisions
    * @param isAscending sort the previous minor revisions by ordered ascending or descending
    * @return the previous versions of the bus object
    * @throws VPLMIntegException IDS exception
    */
   public static SortedSet<VPLMBusObject> getPreviousMinorRevisions(final Context context, final VPLMBusObject busObj, final boolean isAscending) throws VPLMIntegException
   {
	   // The list starts empty, so the result holds only ancestors, not busObj itself.
	   List<VPLMBusObject> prevMajorRevs = new ArrayList<VPLMBusObject>();
	  
	   List<ENOVersioningVersion> versionGraph;
	   try {
		   IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
		   versionGraph = versioningServices.getGraph(context, busObj.getIdPhysical());
		   for( ENOVersioningVersion enoVersion : versionGraph){
			   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getPhysicalId : " + enoVersion.getPhysicalId());
			   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getType : " + enoVersion.getType());
			   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getVersionId : " + enoVersion.getVersionId());
		   }

		   VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getPreviousMinorRevisions","VPLMIntegRevisionUtil.getMinorVersionAncestors",context, prevMajorRevs, busObj.getIdPhysical(), versionGraph,isAscending);
		   getMinorVersionAncestors( context,  prevMajorRevs,busObj.getIdPhysical(), versionGraph,isAscending);
		   VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getPreviousMinorRevisions","VPLMIntegRevisionUtil.getMinorVersionAncestors",prevMajorRevs);
	   }catch (ENOVersioningException enoveEx) {
		   throw new VPLMIntegException(enoveEx);
	   }
	   
	   SortedSet<VPLMBusObject> myPrevMajorRevs = VPLMBusCollections.getObjectSortedSet(context, prevMajorRevs);
	   VPLMIntegTraceUtil.trace(context, "revObjs : " + myPrevMajorRevs.toString());

	   return myPrevMajorRevs;
   }

   /**
    * Service allowing to retrieve all major revisions
    * @param context the ENOVIA context
    * @param busObj the business object for which you want
    *            to retrieve previous major revisions
    * @param isAscending sort the previous major revisions by ordered ascending or descending
    * @return the all versions of the bus object
    * @throws VPLMIntegException IDS exception
    */
   public static SortedSet<VPLMBusObject> getAllMajorRevisions(final Context context, final VPLMBusObject busObj, final boolean isAscending) throws VPLMIntegException
   {

	   SortedSet<VPLMBusObject> myAllMajorRevs = null;
	   if(busObj.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)){
		   List<VPLMBusObject> allMajorRevs = new ArrayList<VPLMBusObject>();
		   try {
			   IVersioningServices versioningServices = VersioningFactory.getVersioningServices();

			   // When this returns null, busObj is itself the last version.
			   // The walk starts at the last version and goes back through its
			   // ancestors.
			   final String foundLastVersionPID = getLastVersionId(context,busObj);
			   final String lastVersionPID = (foundLastVersionPID != null) ? foundLastVersionPID : busObj.getIdPhysical();
			   if (lastVersionPID != null) {
				   allMajorRevs.add(new VPLMBusObject(context, lastVersionPID));
				   VPLMIntegTraceUtil.trace(context, "VPLMIntegRevisionUtil.getNextMajorRevisions lastVersionPID : " + lastVersionPID);
				   List<ENOVersioningVersion> versionGraph = versioningServices.getGraph(context, busObj.getIdPhysical());
				   for( ENOVersioningVersion enoVersion : versionGraph){
					   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getPhysicalId : " + enoVersion.getPhysicalId());
					   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getType : " + enoVersion.getType());
					   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getVersionId : " + enoVersion.getVersionId());
				   }
				   VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getPreviousMajorRevisions","VPLMIntegRevisionUtil.getAncestors",context, allMajorRevs, lastVersionPID, versionGraph,isAscending);
				   getAncestors( context, allMajorRevs, lastVersionPID, versionGraph,isAscending);
				   VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getPreviousMajorRevisions","VPLMIntegRevisionUtil.getAncestors",allMajorRevs);				   
			   }
		   } catch (ENOVersioningException enoveEx) {
			   throw new VPLMIntegException(enoveEx);
		   }

		   myAllMajorRevs = VPLMBusCollections.getObjectSortedSet(context, allMajorRevs);
		   VPLMIntegTraceUtil.trace(context, "revObjs : " + myAllMajorRevs.toString());
	   }	   
	   else{
		   String strType=null;
		   // Reads the type and versionid selectables in one call; the values are looked up by
		   // those same names.
		   Map minorRevisionMap = busObj.getSelectablesValue(Arrays.asList(new String[]{"type", "versionid"}));
		   String versionID=(String)minorRevisionMap.get("versionid");
		   strType=(String) minorRevisionMap.get("type");
		   // Selects every object sharing this versionid. Example: versionid V gives the clause
		   // versionid == const'V'. The query is limited to busObj's own type.
		   String extendedWhere="versionid == const'"+versionID+"'";
		   final VPLMBusEntitySorter.SingleSorterAsInteger objectSorterByMinor = new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isAscending);
		   myAllMajorRevs = VPLMBusCollections.getObjectSortedSet(context, VPLMBusObject.findObjects(context, strType, null, null, null, extendedWhere, false), objectSorterByMinor);

	   }
	   return myAllMajorRevs;
   }
   /**
   * Get all the minor revisions from the minor version graph
   * @param context the ENOVIA context
   * @param busObj the business object for which you want
   *            to retrieve previous minor revisions
   * @param isAscending sort the previous minor revisions by ordered ascending or descending
   * @return the all versions of the bus object
   * @throws VPLMIntegException IDS exception
   */
  public static SortedSet<VPLMBusObject> getAllMinorRevisions(final Context context, final VPLMBusObject busObj, final boolean isAscending) throws VPLMIntegException
  {

	  // Keeps the longest minor chain found among the versions in busObj's family, with [busObj]
	  // as the fallback. Example: for chain C->B->A the chains have sizes 1, 2 and 3, so [A,B,C]
	  // wins. A chain must be strictly longer to replace the current one, so ties keep the earlier
	  // chain.
	  List<VPLMBusObject> all = new ArrayList<VPLMBusObject>();
	  try {
		  IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
		  List<ENOVersioningVersion> versionGraph = versioningServices.getGraph(context, busObj.getIdPhysical());
		  String familyId = null;

		  for( ENOVersioningVersion enoVersion : versionGraph){
			  VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getPhysicalId : " + enoVersion.getPhysicalId());
			  VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getType : " + enoVersion.getType());
			  VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getVersionId : " + enoVersion.getVersionId());
			  VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getFamilyId : " + enoVersion.getFamilyId());
			  // If busObj's physical id is not in the graph, familyId stays null. No equals test
			  // against it then succeeds, and the result is just busObj.
			  if( enoVersion.getPhysicalId().equals(busObj.getIdPhysical())){
				  familyId = enoVersion.getFamilyId();
				  break;
			  }
		  }
		  all.add(busObj);
		  for( ENOVersioningVersion enoVersion : versionGraph){
			  if(enoVersion.getFamilyId().equals(familyId))
			  {
				  List <VPLMBusObject> prevMinorRevs = new ArrayList<VPLMBusObject>();
				  // Each candidate chain starts with the version itself before its ancestors are
				  // added.
				  prevMinorRevs.add(new VPLMBusObject(context, enoVersion.getPhysicalId()));
				  getMinorVersionAncestors( context, prevMinorRevs, enoVersion.getPhysicalId(), versionGraph,isAscending);
				  if(prevMinorRevs.size()>all.size()){
					  all=prevMinorRevs;
				  }
			  }
		  }
	  }catch (ENOVersioningException enoveEx) {
		  throw new VPLMIntegException(enoveEx);
	  }
	  SortedSet<VPLMBusObject> myAllMinorRevs = VPLMBusCollections.getObjectSortedSet(context, all);
	  VPLMIntegTraceUtil.trace(context, "revObjs : " + myAllMinorRevs.toString());
	  return myAllMinorRevs;
  }

   /**
    * Service allowing to retrieve next major revisions
    * @param context the ENOVIA context
    * @param busObj the business object for which you want
    *            to retrieve next major revisions
    * @param isAscending sort the next major revisions by ordered ascending or descending
    * @return the next versions of the bus object
    * @throws VPLMIntegException IDS exception
    */
   public static SortedSet<VPLMBusObject> getNextMajorRevisions(final Context context, final VPLMBusObject busObj, final boolean isAscending) throws VPLMIntegException
   {
	  // Graph path: walks back from the last version, passing busObj's physical id to getAncestors
	  // as the stopping point. Other types follow getRevisionNextObject, excluding busObj, and
	  // sort by "minororder".
	  SortedSet<VPLMBusObject> myNextMajorRevs = null  ;
	   if(busObj.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)){
		   List<VPLMBusObject> nextMajorRevs = new ArrayList<VPLMBusObject>();
		   String queryResult =null;

		   try {
			   IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
			   
			   final String lastVersionPID = getLastVersionId(context,busObj);
			   if (lastVersionPID != null) {
				   nextMajorRevs.add(new VPLMBusObject(context, lastVersionPID));
				   List<ENOVersioningVersion> versionGraph = versioningServices.getGraph(context, busObj.getIdPhysical());
				   for( ENOVersioningVersion enoVersion : versionGraph){
					   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getPhysicalId : " + enoVersion.getPhysicalId());
					   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getType : " + enoVersion.getType());
					   VPLMIntegTraceUtil.trace(context, "versionGraphItf.getGraph: enoVersion.getVersionId : " + enoVersion.getVersionId());
				   }
				   VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getNextMajorRevisions","VPLMIntegRevisionUtil.getAncestors",context, nextMajorRevs, lastVersionPID, versionGraph, busObj.getIdPhysical() ,isAscending);
				   VPLMBusObject.getAncestors( context, nextMajorRevs, lastVersionPID, versionGraph, busObj.getIdPhysical() ,isAscending);
				   VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegRevisionUtil.getNextMajorRevisions","VPLMIntegRevisionUtil.getAncestors",nextMajorRevs);
			   }
			   myNextMajorRevs = VPLMBusCollections.getObjectSortedSet(context, nextMajorRevs);
			   VPLMIntegTraceUtil.trace(context, "revObjs : " + myNextMajorRevs.toString());
		   }catch (ENOVersioningException enoveEx) {
			   throw new VPLMIntegException(enoveEx);
		   }
	   }
	   else{

		   Set<VPLMBusObject> nextMajorRevs = new HashSet<VPLMBusObject>();
		   VPLMBusObject nextBusObj = busObj.getRevisionNextObject();
		   while(nextBusObj != null){
			   nextMajorRevs.add(nextBusObj);
			   nextBusObj = nextBusObj.getRevisionNextObject();
		   }

		   final VPLMBusEntitySorter.SingleSorterAsInteger objectSorterByMinor = new VPLMBusEntitySorter.SingleSorterAsInteger("minororder", isAscending);
		   myNextMajorRevs = VPLMBusCollections.getObjectSortedSet(context, nextMajorRevs, objectSorterByMinor);
	   }

	   return myNextMajorRevs;

   }

	
	
	
	
	/**
	 * Asks for the latest version reachable through EVOLUTION relations only. Returns null when
	 * there is no candidate or when the candidate is busObj itself.
	 */
	private static String getLastVersionId(final Context context, final VPLMBusObject busObj) throws VPLMIntegException
	{
		final String busPhysicalId = busObj.getIdPhysical();
		String lastVersionId = null;
		try
		{
			IVersioningServices versioningServices = VersioningFactory.getVersioningServices();

			int iMask = ENOVersioningSemanticRelationType.InitSemanticIntentMask(ENOVersioningSemanticRelationType.EVOLUTION);
			Map<String, IRequestLastVersion> versionMap = new HashMap<String, IRequestLastVersion>();

			IRequestLastVersion requestLastVersion = versioningServices.newRequestLastVersion(busPhysicalId);
			versionMap.put(busPhysicalId, requestLastVersion);

			versioningServices.getLastVersions(context,  iMask, versionMap);

			// getLastVersions fills in the request held in the map, so it is read back under the
			// same key.
			requestLastVersion = versionMap.get(busPhysicalId);

			Iterator<String> pIt=requestLastVersion.getCandidateVersionIds().iterator();

			if((null!=pIt)&& pIt.hasNext())
			{
				final String currLastVersionId = pIt.next();
				// Only the first candidate is used; any others are ignored.
				lastVersionId = (true == currLastVersionId.equals(busPhysicalId)) ? null : currLastVersionId;
			
			VPLMIntegTraceUtil.trace(context, "VPLMIntegRevisionUtil.getLastVersionId lastVersionID : " + lastVersionId);
      }
		}
		catch (ENOVersioningException enoveEx)
		{
			throw new VPLMIntegException(enoveEx);
		}
		return lastVersionId;
	}	
	



   /**
    * Service allowing to retrieve the previous major revisions to synchronize: the previous
    * major revisions of the object, without the configured parts when the synchronization of the
    * previous revisions of configured parts is disabled.
    * @param context the ENOVIA context
    * @param busObj the business object for which you want
    *            to retrieve previous major revisions
    * @param isAscending sort the previous major revisions by ordered ascending or descending
    * @return the previous versions of the bus object to synchronize, in the same order as
    *            {@link #getPreviousMajorRevisions(Context, VPLMBusObject, boolean)}
    * @throws VPLMIntegException IDS exception
    */
   public static SortedSet<VPLMBusObject> getFilteredPreviousMajorRevisions(final Context context, final VPLMBusObject busObj, final boolean isAscending) throws VPLMIntegException
   {
      final SortedSet<VPLMBusObject> prevMajorRevs = getPreviousMajorRevisions(context, busObj, isAscending);
      final SortedSet<VPLMBusObject> filteredRevs = new TreeSet<VPLMBusObject>(prevMajorRevs.comparator());

      final boolean isConfPartRevSyncDisabled = VPLMIntegrationEnvVariable.isSyncOfConfPartPreviousRevisionsDisabled(context);
      for (VPLMBusObject prevRev : prevMajorRevs)
      {
         if (!isConfPartRevSyncDisabled || !MDCollabSynchronizerObject.isPartConfigured(context, prevRev))
         {
            filteredRevs.add(prevRev);
         }
      }
      VPLMIntegTraceUtil.trace(context, "filtered revObjs : " + filteredRevs.toString());

      return filteredRevs;
   }

}
