/*
 * Resolves versions in the versioning graph of an element from its physical id: the newest
 * EVOLUTION version as a business object, the first EVOLUTION ancestor's physical id, and the
 * nearest BestSoFar ancestor reached through the primary and then the secondary graph. Each method
 * obtains the versioning services itself and turns any ENOVersioningException into a
 * VPLMIntegException. The methods share no state.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestLastVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class SingleRevisionSynchronizationUtil
{
	/**
	 * Retrieves the latest VPLM version BO given the physical id of an element.
	 */
	public static VPLMBusObject getLastVPLMVersionBO(Context ctx, String physicalId) throws VPLMIntegException
	{
		IVersioningServices vs;
		VPLMBusObject lastVPLMVersionBO = null;

		try
		{
			// If the factory fails, the error is rethrown before any query runs, so callers only
			// ever see VPLMIntegException.
			vs = VersioningFactory.getVersioningServices();
		}
		catch(ENOVersioningException e)
		{
			throw new VPLMIntegException(e);
		}

		try
		{
			// The service fills in the request objects held in this map, so the same request is
			// read back by key after getLastVersions returns.
			Map<String,IRequestLastVersion> lastPIDs = new HashMap<String,IRequestLastVersion>(); 

			IRequestLastVersion req = vs.newRequestLastVersion(physicalId);
			lastPIDs.put(physicalId, req);

			// The mask limits the search to EVOLUTION relations.
			vs.getLastVersions(ctx, ENOVersioningSemanticRelationType.InitSemanticIntentMask(ENOVersioningSemanticRelationType.EVOLUTION), lastPIDs);

			IRequestLastVersion r = lastPIDs.get(physicalId);

			// When the id resolves to a single last version, that version id gives the result
			// directly.
			if (r.isLastVersion())
			{
				String lastVPLMPid = r.getVersionId();
				lastVPLMVersionBO = new VPLMBusObject(ctx, lastVPLMPid);
			}
			else
			{
				// Otherwise each candidate is queried alone, and every candidate that reports
				// itself as a last version overwrites the result. The last match in iteration
				// order wins, and the result stays null if no candidate matches.
				Set<String> cpidSet = r.getCandidateVersionIds();

				for (String candPhysId : cpidSet)
				{
					IRequestLastVersion rr = vs.newRequestLastVersion(candPhysId);
					Map<String,IRequestLastVersion> candPIDs = new HashMap<String,IRequestLastVersion>();
					candPIDs.put(candPhysId, rr);
					vs.getLastVersions(ctx, ENOVersioningSemanticRelationType.InitSemanticIntentMask(ENOVersioningSemanticRelationType.EVOLUTION), candPIDs);

					if (rr.isLastVersion())
					{
						lastVPLMVersionBO = new VPLMBusObject(ctx, candPhysId);
					}
				}
			}

			return lastVPLMVersionBO;
		}		
		catch(ENOVersioningException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Returns the physical id of the first EVOLUTION ancestor of the given version, or an empty string.
	 */
	public static String getClosestPreviousVPLMRevision(Context ctx, String physicalId) throws VPLMIntegException
	{
		// An empty string is what callers get when the graph is null or empty, the id is absent
		// from it, or the version has no EVOLUTION ancestor.
		String prevPid = "";

		IVersioningServices vs;
		try
		{
			vs = VersioningFactory.getVersioningServices();
		}
		catch(ENOVersioningException e)
		{
			throw new VPLMIntegException(e);
		}

		try
		{
			List<ENOVersioningVersion> graph = vs.getGraph(ctx, physicalId);

			if ((null != graph) && (!graph.isEmpty()))
			{
				for (ENOVersioningVersion gVersion : graph)
				{
					if (gVersion.getPhysicalId().equalsIgnoreCase(physicalId))
					{
						List<ENOVersioningAncestor> ancestors = gVersion.getPrimaryVersionGraph();

						if ((null != ancestors) && (!ancestors.isEmpty()))
						{
							for (ENOVersioningAncestor enoVersioningAncestor : ancestors)
							{
								// Only the first EVOLUTION ancestor in primary-graph order is
								// kept.
								if(enoVersioningAncestor.getType() == ENOVersioningSemanticRelationType.EVOLUTION)
								{
									prevPid = enoVersioningAncestor.getAncestorPhyId();
									break;
								}
							}
						}
					}

					// Scanning of the graph stops as soon as an ancestor has been found.
					if (!prevPid.isEmpty())
					{
						break;	
					}
				}
			}

			return prevPid;
		}		
		catch(ENOVersioningException e)
		{
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Retrieves the ancestor BO at the minor level that is BestSoFar in the Secondary graph of version.
	 * The query should return one object, if any.
	 */
	public static VPLMBusObject getRevisionPreviousObjectBSFMinor(Context ctx, String physicalId) throws VPLMIntegException
	{
		VPLMBusObject prevClosestObjectBSFAtMinor = null;
		String prevObjPid = "";

		IVersioningServices vs;
		try
		{
			vs = VersioningFactory.getVersioningServices();
		}
		catch(ENOVersioningException e)
		{
			throw new VPLMIntegException(e);
		}

		try
		{
			List<ENOVersioningVersion> graph = vs.getGraph(ctx, physicalId);

			// Indexes every version by physical id, so an ancestor named only by id can be
			// resolved to its version record and its BestSoFar flag.
			HashMap<String,ENOVersioningVersion> graphMap = new HashMap<String,ENOVersioningVersion>();
			if (null != graph)
			{
				for (ENOVersioningVersion gVersion : graph)
				{
					graphMap.put(gVersion.getPhysicalId(), gVersion);
				}
			}
			
			if ((null != graph) && (!graph.isEmpty()))
			{
				for (ENOVersioningVersion gVersion : graph)
				{
					if (gVersion.getPhysicalId().equalsIgnoreCase(physicalId))
					{
						List<ENOVersioningAncestor> ancestors = gVersion.getPrimaryVersionGraph();

						if ((null != ancestors) && (!ancestors.isEmpty()))
						{
							for (ENOVersioningAncestor enoVersioningAncestor : ancestors)
							{
								if(enoVersioningAncestor.getType() == ENOVersioningSemanticRelationType.EVOLUTION)
								{
									prevObjPid = enoVersioningAncestor.getAncestorPhyId();
									
									ENOVersioningVersion vBSF = graphMap.get(prevObjPid);

									// A BestSoFar direct EVOLUTION ancestor is the result.
									// Otherwise the secondary graph is climbed from that ancestor.
									if (vBSF.isBestSoFar())
									{
										prevClosestObjectBSFAtMinor = new VPLMBusObject(ctx, prevObjPid);
										break;
									}
									else
									{
										List<ENOVersioningAncestor> secAncestors = new ArrayList<ENOVersioningAncestor>();
										
										// Walk up the secondary graph until a BestSoFar version is met
										do	
										{
											secAncestors = vBSF.getSecondaryVersionGraph();

											// The first BestSoFar secondary ancestor ends the
											// pass. Each non-BestSoFar ancestor becomes vBSF, so
											// the next pass reads the secondary graph of the last
											// one visited. For example, if A is not BestSoFar and
											// has secondary [B], and B is not BestSoFar and has
											// secondary [C], with C BestSoFar, the result is C
											// after two passes.
											for (ENOVersioningAncestor enoSecVersioningAncestor : secAncestors)
											{
												String secondaryAncestorPid = enoSecVersioningAncestor.getAncestorPhyId();

												ENOVersioningVersion vSecBSF = graphMap.get(secondaryAncestorPid);

												if (vSecBSF.isBestSoFar())
												{
													prevClosestObjectBSFAtMinor = new VPLMBusObject(ctx, secondaryAncestorPid);
													
													break;
												}
												else
												{
													vBSF = vSecBSF;
												}
											}
										}
										while((null != secAncestors) && (!secAncestors.isEmpty()) && (null == prevClosestObjectBSFAtMinor));
									}
								}
							}
						}
					}

					// prevObjPid becomes non-empty once any EVOLUTION ancestor is seen. The graph
					// loop then ends after the matching version even when no BestSoFar object was
					// found, and null is returned.
					if(!prevObjPid.isEmpty())
					{
						break;
					}
				}
			}

			return prevClosestObjectBSFAtMinor;
		}		
		catch(ENOVersioningException e)
		{
			throw new VPLMIntegException(e);
		}
	}
}
