package com.lanvebex.i3dxcollaboration.analyzer.connections;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Proposes ADD_REL operations for connections that have no relationship on the target side, or
 * fewer target instances than the source multiplicity. Entries are added to analyzerResult, which
 * is also the returned map.
 */
public class MdCollabAddRelConnectionOpIdentifierHandler extends MdConnectionOpIdentifierHandlerBase  {

	@Override
	public boolean checkPreReq(Set<INavBusCollabConnection> inpConnections) throws VPLMIntegException {
		
		return super.checkPreReq(inpConnections);
	}

	@Override
	public Map<String,List<Object>> analyze(Context ctx, Set<INavBusCollabConnection> inpConnections,
			Map<String, List<Object>> analyzerResult, Map<String, List<VPLMBusEntity>> analyzerMismatchResult)
			throws VPLMIntegException {

		// A connection can produce several ADD_REL entries in one pass, one for each missing
		// instance.
		for (INavBusCollabConnection connection : inpConnections) 
		{
			// Avoid reviewing connections that have been reviewed already
			if(null != analyzerResult.get("ListOfAnalyzedConnections") && analyzerResult.get("ListOfAnalyzedConnections").contains(connection))
				continue;
			
			/* =============================================
			 * Case 1 : No Target Relationship at all.
			 * ============================================= */
			boolean toProcessAdd=toProcessAdd(ctx, connection, analyzerResult);
			// If Connection is not present on the Target side at all. 
			// Its an AddRel operation.
			if(toProcessAdd && null == connection.getTargetRels() && connection.isVisibleToOtherSide())
			{
				// Skipped when both revision sync and clone sync are in progress.
				if(null != ctx.getCustomData("IS_IN_REVISION_SYNC") && 
						null != ctx.getCustomData("IS_IN_CLONE_SYNC") )
					continue;

				addAnalyzerResultToMap(ctx,connection,analyzerResult,"ADD_REL");
			}
			
			/* =============================================
			 * Case 2 : Target Has Relationship with the 
			 * same parents.
			 * ============================================= */
			else if(toProcessAdd && null != connection.getTargetRels() && 
						null != connection.getNonPhantomParentMultiplierInfo() && 
						!connection.getNonPhantomParentMultiplierInfo().isEmpty() )
			{
				/* If UnconfiguredBOMMode is on. It is allowed replicate duplicate intances.
				 * In that case if size of connection.getFilteredTargetRels() less than connection.getNonPhantomParentMultiplierInfo() then we need to create one more instance.
				 * If We don't do this we will get wrong instance multiplicity on target side.
				 * 
				 * */
				if(VPLMIntegrationEnvVariable.isUnConfiguredBOMModeInstance(ctx)) {

					// The target size is read once and compared with each parent's multiplier on
					// its own. For example, a multiplier of 3 against 1 filtered target
					// relationship adds 2 ADD_REL entries for that parent.
					int iTargetRelSize=connection.getFilteredTargetRels(ctx).size();
					for(INavBusCollabObject iParent : connection.getNonPhantomParentMultiplierInfo().keySet())
					{
						int recordToAdd=0;
						Integer num=  connection.getNonPhantomParentMultiplierInfo().get(iParent);
						if(num>iTargetRelSize)
							recordToAdd=num-iTargetRelSize;

						for(int i=0;i<recordToAdd;i++) 
						{
							addAnalyzerResultToMap(ctx,connection,analyzerResult,"ADD_REL");
						}
					}
				}
				else if(!MdCollabVPMUtil.isTargetRelRightlyConnected(ctx, connection, null)) {
					addAnalyzerResultToMap(ctx,connection,analyzerResult,"ADD_REL");
				}
			}
				
		}
		return analyzerResult;
		
	}

	/**
	 * Returns false when the child, or a non-phantom parent of a phantom child, is already listed
	 * under a minor-move, clone or revise command. During revision or clone sync it always returns
	 * true.
	 */
	private boolean toProcessAdd(Context iCtx, INavBusCollabConnection iConnection,
			Map<String, List<Object>> analyzerResult) throws VPLMIntegException {
		boolean isEligible = true;
		INavBusCollabObject iChild = MdNavBusCollabFactory.getINavBusCollabObject(iCtx, iConnection.getFrom());
		Set<INavBusCollabObject> nonPhantomParentSet = null;
		Map<INavBusCollabObject, Integer> nonPhantomParentInfo = iConnection.getNonPhantomParentMultiplierInfo();
		if (null != nonPhantomParentInfo && !nonPhantomParentInfo.isEmpty())
			nonPhantomParentSet = nonPhantomParentInfo.keySet();
		if (null == iCtx.getCustomData("IS_IN_REVISION_SYNC")
				&& null == iCtx.getCustomData("IS_IN_CLONE_SYNC")) {
			for (String cmd : analyzerResult.keySet()) {
				// Command keys are matched with contains, so a key only has to include one of
				// these names. Entries are matched by physical id.
				if ((cmd.contains("MOVE_TO_BSF_MINOR_OPERATION")|| cmd.contains("CLONE_OBJECT")
						|| cmd.contains("REVISE_OBJECT"))&&
						(analyzerResult.get(cmd).contains(iChild.getOxid().getPhysicalid())
								|| (isPhantom(iCtx, iChild)
										&& isOperationContainsNonPhantomParent(analyzerResult.get(cmd), nonPhantomParentSet)))) {
					// For a revise, each non-phantom parent is checked, or the child itself when
					// there are none.
					if (cmd.contains("REVISE_OBJECT")) {
						Set<INavBusCollabObject> objsToBeChecked = new HashSet<>();
						if (null != nonPhantomParentSet)
							objsToBeChecked.addAll(nonPhantomParentSet);
						else {
							objsToBeChecked.add(iChild);
						}
						boolean isRevisionRoot=false;
						for (INavBusCollabObject obj : objsToBeChecked) {
							// An object with target nodes makes the connection ineligible and ends
							// its walk. Otherwise the walk goes back to the previous revision.
							while (null != obj) {
								List<INavBusCollabObject> connList = obj.getTargetNodes();
								if (null == connList || connList.isEmpty()) {
									obj = obj.getPrevRevisionBO();
									if (null == obj)
										isRevisionRoot=true;
								} else {
									if (null != connList && !connList.isEmpty())
									{
										isEligible=false;
										obj = null;
									}
										
								}
							}
						}
						// Reaching the end of any revision chain without finding target nodes
						// makes the connection eligible again, whatever the other objects gave.
						if(isRevisionRoot) {
							isEligible=true;
						}


					} else if (cmd.contains("CLONE_OBJECT"))
						isEligible = false;

					else if (cmd.contains("MOVE_TO_BSF_MINOR_OPERATION"))
						isEligible = false;
					
				}
			}
		}
		return isEligible;
	}

	/**
	 * Tells whether the object is a VPM reference that is not visible to the other side.
	 */
	private boolean isPhantom(Context iCtx, INavBusCollabObject iChild) throws VPLMIntegException {
		boolean isPhantomPart = false;
		// A phantom is a VPM reference that is hidden from the other side.
		isPhantomPart = MdCollabDictionaryUtilities.isNavBusKindOf(iCtx, iChild, IRPCNaming.TYPE_VPMREFERENCE) && !iChild.isVisibleToOtherSide();
		return isPhantomPart;
	}
	
	
	/**
	 * This method will check if the operation list contains the physical id of a non phantom parent of the connection
	 */
	private boolean isOperationContainsNonPhantomParent(List<Object> parentList, Set<INavBusCollabObject> nonPhantomParents) {
		boolean isNonPhantomParentPresent=false;
		if(null!=nonPhantomParents) {
			for(INavBusCollabObject entry: nonPhantomParents) {
				// Parents are compared by their physical id string, the same form used for entries
				// in the operation lists.
				if(parentList.contains(entry.getOxid().getPhysicalid())) {
					isNonPhantomParentPresent=true;
					break;
				}
			}
		}
		return isNonPhantomParentPresent;
	}

}
