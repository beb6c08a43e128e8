/*
 * Resolves the revision neighbours of a business object as object ids, or for one method as
 * revision strings. For objects of the PLMCoreReference kind, major revisions come from querying
 * same-type objects in the "vplm" vault that share the object's versionid and are flagged
 * isbestsofar, keyed by majororder. Minor revisions come from a query on the shared majorid, keyed
 * by minororder, for any type. Other objects walk the platform revision chain instead. The public
 * methods sort these keys and scan for the object's own id to pick a neighbour or the run of
 * earlier entries, returning "" or an empty collection when there is none.
 */
package com.calnera.vplmintegration.util.revisions;

import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class VPLMIntegRevisionUtil {
	/**
	 * Never instantiated; every member is static.
	 */
	private VPLMIntegRevisionUtil(){

	}

	/**
	 * Maps majororder to object id for each best-so-far object of bo's type and versionid; bo
	 * itself is included. If two rows share a majororder, the later one overwrites the earlier. A
	 * non-numeric majororder makes Integer.valueOf throw NumberFormatException.
	 */
	private static Map<Integer, String> getAllMajorRevisionsTable(final Context context, final BusinessObject bo) throws MatrixException
	{
		Map<Integer, String> allRevisiontsMap = new HashMap<>();

		bo.open(context);

		// This resolved id is passed to the MQL print; callers compare it against the query's "id"
		// values.
		String boId = VPLMxIntegrationUtilities.getActualObjectId(context, bo.getObjectId());
		String boType = bo.getTypeName();

		String where = "";
		String versioning = "";

		MQLCommand mql = new MQLCommand();
		boolean result = mql.executeCommand(context,"print bus $1 select $2 dump;",  new String[]{boId ,"versionid"});
		if(result)
		{
			versioning = mql.getResult().replaceAll("\n","");
			StringList selects = new StringList();
			selects.addElement("id");
			selects.addElement("majororder");

			Query query = new Query();
			query.setBusinessObjectType(boType);
			where = "versionid == '" + versioning + "' and isbestsofar == true";
			// The where clause keeps only the same versionid family with isbestsofar true.
			query.setWhereExpression(where);
			query.setVaultPattern("vplm");
			QueryIterator queryIterator = null;
			try {
				queryIterator = query.getIterator(context, selects, (short)0);
				while(queryIterator != null && queryIterator.hasNext()) {
					BusinessObjectWithSelect busObj = queryIterator.next();
					if(busObj != null) {
						String busObjPid = busObj.getSelectData("id");
						String majorOrder = busObj.getSelectData("majororder");
						// Example: a row with majororder "2" and id X gives the entry 2 -> X.
						allRevisiontsMap.put( Integer.valueOf(majorOrder), busObjPid);
					}
				}
			}
			finally {
				// The finally block closes the query and the iterator even when parsing a row
				// throws.
				query.close(context);
				if (null != queryIterator)
				{
					queryIterator.close();
				}
			}
		}
		else
		{
			// When the print fails, a MatrixException carrying a localized report message is
			// thrown instead of returning an empty map.
			final String strError =SyncReporter.getMessage(context,"emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.AttrMapping.GetSystemValueFailed", "versionid");
			throw new MatrixException(SyncReporter.buildErrorReportMessage( context, strError, bo));
		}
		return allRevisiontsMap;
	}

	/**
	 * Returns every major revision id, including bo's own. For core references the ids are in
	 * ascending majororder, for example {3->C, 1->A, 2->B} gives [A, B, C]. For other objects they
	 * come in the order getRevisions returns them.
	 */
	public static List<String> getAllMajorRevisionsIds(final Context context, final BusinessObject bo) throws MatrixException
	{
		List<String> allMajorRevisions = new ArrayList<>();

		bo.open(context);
		if (VPLMxIntegDictionaryUtilities.isKindOf(context, bo, IRPCNaming.TYPE_PLMCOREREFERENCE))
		{
			Map<Integer, String> allRevisiontsMap = getAllMajorRevisionsTable( context,  bo);

			if(!allRevisiontsMap.isEmpty())
			{
				List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
				Collections.sort(revisionNumbers);

				for(Integer majorOrder : revisionNumbers)
				{
					allMajorRevisions.add(allRevisiontsMap.get(majorOrder));
				}
			}
		}
		else {
			// The cast assumes getRevisions yields BusinessObject elements.
			final List<BusinessObject> majorRevisionMapList = (List<BusinessObject>) bo.getRevisions(context);
				for (final Iterator<BusinessObject> itMapList = majorRevisionMapList.iterator(); itMapList.hasNext(); ) {
					final BusinessObject revision = itMapList.next();
					allMajorRevisions.add(revision.getObjectId());
				}
		}

		return allMajorRevisions;
	}


	/**
	 * Returns the revisions before bo on a stack with the oldest on top. The non-core walk pushes
	 * the nearest predecessor first. The core branch scans descending, for example orders 3,2,1
	 * with bo at 3 push 2 then 1. If bo's id is not in the table, the stack is empty.
	 */
	public static Stack<String> getAllPreviousMajorRevisionIds(final Context context, final BusinessObject bo) throws MatrixException
	{
		Stack<String> allPrevRevisions = new Stack<>();

		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context,bo.getObjectId () );

		if (!VPLMxIntegDictionaryUtilities.isKindOf(context, bo, IRPCNaming.TYPE_PLMCOREREFERENCE))
		{
			BusinessObject prevRev = bo.getPreviousRevision(context);
			// The walk stops at a null or non-existent previous revision.
			while ((prevRev != null) && prevRev.exists(context))
			{
				final String prevRevPid = prevRev.getObjectId(context);
				allPrevRevisions.push(prevRevPid);
				prevRev = prevRev.getPreviousRevision(context);
			}
		}
		else {
			Map<Integer, String>  allRevisiontsMap = getAllMajorRevisionsTable( context,  bo);

			if(!allRevisiontsMap.isEmpty())
			{
				List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
				Collections.sort(revisionNumbers,Collections.reverseOrder());

				boolean adding = false;
				for(Integer majorOrder : revisionNumbers)
				{
					final String revisionBoId = allRevisiontsMap.get(majorOrder);
					if(adding) {
						allPrevRevisions.push(revisionBoId);
					}
					// The match is tested after the push, so bo itself is never added; the
					// comparison ignores case.
					if(revisionBoId.equalsIgnoreCase(boId))
					{
						adding = true;
					}
				}
			}
		}
		return allPrevRevisions;
	}

	/**
	 * Returns the id just before bo in majororder, or "". Example: orders 1,2,3 with bo at 3 are
	 * scanned as 3,2,1, the match is found at 3, and order 2's id is returned.
	 */
	public static String getPreviousMajorRevisionId(final Context context, final BusinessObject bo) throws MatrixException
	{
		String return_id = "";
		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context,bo.getObjectId () );

		if (!VPLMxIntegDictionaryUtilities.isKindOf(context, bo, IRPCNaming.TYPE_PLMCOREREFERENCE))
		{
			final BusinessObject prevRev = bo.getPreviousRevision(context);
			if ((prevRev != null) && prevRev.exists(context))
			{
				return_id = prevRev.getObjectId(context);
			}
		}
		else {
			Map<Integer, String> allRevisiontsMap = getAllMajorRevisionsTable( context,  bo);

			if(!allRevisiontsMap.isEmpty())
			{
				List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
				Collections.sort(revisionNumbers,Collections.reverseOrder());

				boolean adding = false;
				for(Integer majorOrder : revisionNumbers)
				{
					final String revisionBoId = allRevisiontsMap.get(majorOrder);
					if(adding) {
						return_id = revisionBoId;
						adding = false;
						break;
					}
					if(revisionBoId.equalsIgnoreCase(boId))
					{
						adding = true;
					}
				}
			}
		}
		return return_id;
	}

	/**
	 * Mirrors getPreviousMajorRevisionId with an ascending scan, so the entry after bo is
	 * returned; "" when bo is last or not found.
	 */
	public static String getNextMajorRevisionId(final Context context, final BusinessObject bo) throws MatrixException
	{
		String return_id = "";
		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context,bo.getObjectId () );

		if (!VPLMxIntegDictionaryUtilities.isKindOf(context, bo, IRPCNaming.TYPE_PLMCOREREFERENCE))
		{
			final BusinessObject nextRev = bo.getNextRevision(context);
			if ((nextRev!=null ) && nextRev.exists(context))
			{
				return_id = nextRev.getObjectId(context);
			}
		}
		else {
			Map<Integer, String> allRevisiontsMap = getAllMajorRevisionsTable( context,  bo);

			if(!allRevisiontsMap.isEmpty())
			{
				List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
				Collections.sort(revisionNumbers);

				boolean adding = false;
				for(Integer majorOrder : revisionNumbers)
				{
					final String revisionBoId = allRevisiontsMap.get(majorOrder);
					if(adding) {
						return_id = revisionBoId;
						adding = false;
						break;
					}
					if(revisionBoId.equalsIgnoreCase(boId))
					{
						adding = true;
					}
				}
			}
		}

		return return_id;
	}

	/**
	 * Maps minororder to id for every object of bo's type in the "vplm" vault sharing bo's
	 * majorid. There is no isbestsofar filter and no kind-of check. Duplicate orders overwrite,
	 * and it throws when the majorid print fails.
	 */
	public static Map<Integer, String> getAllMinorRevisionIdsTable(final Context context, final BusinessObject bo) throws MatrixException
	{
		Map<Integer, String> allRevisiontsMap = new HashMap<>();
		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context, bo.getObjectId());
		String boType = bo.getTypeName();

		String where = "";
		String majorId = "";

		MQLCommand mql = new MQLCommand();
		boolean result = mql.executeCommand(context,"print bus $1 select $2 dump;",  new String[]{boId ,"majorid"});

		if(result)
		{
			majorId = mql.getResult().replaceAll("\n","");
			StringList selects = new StringList();
			selects.addElement("id");
			selects.addElement("minororder");

			Query query = new Query();
			query.setBusinessObjectType(boType);
			where = "majorid == '" + majorId + "'";
			// Matches on majorid alone, so all minor versions under the same major are returned.
			query.setWhereExpression(where);
			query.setVaultPattern("vplm");
			QueryIterator queryIterator = null;
			try {
				queryIterator = query.getIterator(context, selects, (short)0);
				while(queryIterator != null && queryIterator.hasNext()) {
					BusinessObjectWithSelect busObj = queryIterator.next();
					if(busObj != null) {
						String busObjPid = busObj.getSelectData("id");
						String minorOrder = busObj.getSelectData("minororder");
						allRevisiontsMap.put( Integer.valueOf(minorOrder), busObjPid);
					}
				}
			}
			finally {
				query.close(context);
				if (null != queryIterator)
				{
					queryIterator.close();
				}
			}
		}
		else
		{
			final String strError = SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.AttrMapping.GetSystemValueFailed", "majorid");
			throw new MatrixException(SyncReporter.buildErrorReportMessage( context, strError, bo));
		}
		return allRevisiontsMap;
	}

	/**
	 * Returns all minor ids in ascending minororder, bo's own id included.
	 */
	public static List<String> getAllMinorRevisionIds(final Context context, final BusinessObject bo) throws MatrixException
	{
		List<String> allPrevRevisions = new ArrayList<>();
		bo.open(context);
		Map<Integer, String> allRevisiontsMap = getAllMinorRevisionIdsTable( context,  bo);

		if(!allRevisiontsMap.isEmpty())
		{
			List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
			Collections.sort(revisionNumbers);

			for(Integer minorOrder : revisionNumbers)
			{
				allPrevRevisions.add(allRevisiontsMap.get(minorOrder));
			}
		}

		return allPrevRevisions;
	}

	/**
	 * Uses the same descending scan as the major version, so the stack holds entries below bo with
	 * the oldest on top.
	 */
	public static Stack<String> getAllPreviousMinorRevisionIds(final Context context, final BusinessObject bo) throws MatrixException
	{
		Stack<String> allPrevRevisions = new Stack<>();

		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context, bo.getObjectId());

		Map<Integer, String>  allRevisiontsMap = getAllMinorRevisionIdsTable( context,  bo);

		if(!allRevisiontsMap.isEmpty())
		{
			List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
			Collections.sort(revisionNumbers,Collections.reverseOrder());

			boolean adding = false;
			for(Integer minorOrder : revisionNumbers)
			{
				final String revisionBoId = allRevisiontsMap.get(minorOrder);
				if(adding) {
					allPrevRevisions.push(revisionBoId);
				}
				if(revisionBoId.equalsIgnoreCase(boId))
				{
					adding = true;
				}
			}
		}
		return allPrevRevisions;
	}

	/**
	 * Returns the id with the next lower minororder than bo, or "" if bo is first or absent from
	 * the table.
	 */
	public static String getPreviousMinorRevisionId(final Context context, final BusinessObject bo) throws MatrixException
	{
		String prev_id = "";
		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context, bo.getObjectId());

		Map<Integer, String> allRevisiontsMap = getAllMinorRevisionIdsTable( context,  bo);

		if(!allRevisiontsMap.isEmpty())
		{
			List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
			Collections.sort(revisionNumbers,Collections.reverseOrder());

			boolean adding = false;
			for(Integer minorOrder : revisionNumbers)
			{
				final String revisionBoId = allRevisiontsMap.get(minorOrder);
				if(adding) {
					prev_id = revisionBoId;
					break;
				}
				if(revisionBoId.equalsIgnoreCase(boId))
				{
					adding = true;
				}
			}
		}
		return prev_id;
	}

	/**
	 * Returns the id with the next higher minororder than bo, or "" if bo is last or absent from
	 * the table.
	 */
	public static String getNextMinorRevisionId(final Context context, final BusinessObject bo) throws MatrixException
	{
		String next_id = "";
		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context, bo.getObjectId());

		Map<Integer, String> allRevisiontsMap = getAllMinorRevisionIdsTable( context,  bo);

		if(!allRevisiontsMap.isEmpty())
		{
			List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
			Collections.sort(revisionNumbers);

			boolean adding = false;
			for(Integer minorOrder : revisionNumbers)
			{
				final String revisionBoId = allRevisiontsMap.get(minorOrder);
				if(adding) {
					next_id = revisionBoId;
					break;
				}
				if(revisionBoId.equalsIgnoreCase(boId))
				{
					adding = true;
				}
			}
		}

		return next_id;
	}

	/**
	 * Runs the same query as getAllMajorRevisionsTable, but the map values are revision strings
	 * rather than ids.
	 */
	private static Map<Integer, String> getAllMajorRevisionStringTable(final Context context, final BusinessObject bo) throws MatrixException
	{
		Map<Integer, String> allRevisiontsMap = new HashMap<>();

		bo.open(context);

		String boId = VPLMxIntegrationUtilities.getActualObjectId(context, bo.getObjectId());

		String boType = bo.getTypeName();

		String where = "";
		String versioning = "";

		MQLCommand mql = new MQLCommand();
		boolean result = mql.executeCommand(context,"print bus $1 select $2 dump;",  new String[]{boId ,"versionid"});
		if(result)
		{
			versioning = mql.getResult().replaceAll("\n","");

			StringList selects = new StringList();
			selects.addElement("id");
			selects.addElement("revision");
			selects.addElement("majororder");

			Query query = new Query();
			query.setBusinessObjectType(boType);
			where = "versionid == '" + versioning + "' and isbestsofar == true";
			query.setWhereExpression(where);
			query.setVaultPattern("vplm");
			QueryIterator queryIterator = null;
			try {
				queryIterator = query.getIterator(context, selects, (short)0);
				while(queryIterator != null && queryIterator.hasNext()) {
					BusinessObjectWithSelect busObj = queryIterator.next();
					if(busObj != null) {
						final String revString = busObj.getSelectData("revision");
						final String majorOrder = busObj.getSelectData("majororder");
						allRevisiontsMap.put( Integer.valueOf(majorOrder), revString);
					}
				}
			}
			finally {
				query.close(context);
				if (null != queryIterator)
				{
					queryIterator.close();
				}
			}
		}
		else
		{
			final String strError = SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource", "emxVPLMSynchro.Failed.AttrMapping.GetSystemValueFailed", "versionid");
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, strError, bo));
		}

		return allRevisiontsMap;
	}

	/**
	 * Finds the revision string after bo's, or "". Unlike the id-based methods, the core branch
	 * matches bo by its revision string, ignoring case.
	 */
	public static String getNextMajorRevisionString(final Context context, final BusinessObject bo) throws MatrixException
	{
		String nextRevString = "";
		bo.open(context);
		final String boString = bo.getRevision();

		if (!VPLMxIntegDictionaryUtilities.isKindOf(context, bo, IRPCNaming.TYPE_PLMCOREREFERENCE))
		{
			final BusinessObject nextRev = bo.getNextRevision(context);
			if ((nextRev!=null ) && nextRev.exists(context))
			{
				nextRevString = nextRev.getRevision();
			}
		}
		else {
			Map<Integer, String> allRevisiontsMap = getAllMajorRevisionStringTable( context,  bo);

			if(!allRevisiontsMap.isEmpty())
			{
				List<Integer> revisionNumbers =  new ArrayList<>(allRevisiontsMap.keySet());
				Collections.sort(revisionNumbers);

				boolean adding = false;
				for(Integer majorOrder : revisionNumbers)
				{
					final String revisionBoString = allRevisiontsMap.get(majorOrder);
					if(adding) {
						nextRevString = revisionBoString;
						break;
					}
					// Matches by revision label, so two rows with the same label would both match,
					// and the first one in ascending order wins.
					if(revisionBoString.equalsIgnoreCase(boString))
					{
						adding = true;
					}
				}
			}
		}

		return nextRevString;
	}
}
