package com.lanvebex.i3dxcollaboration.analyzer.connections;

import com.lanvebex.i3dxcollaboration.analyzer.MdCollaborationConnectionAnalyzer;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabConnectionOperationIndentifier;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * 
 * This is an abstract class which can be used as base while implementing connection operation identifier implementation 
 * of custom implementations
 *
 */
public abstract class MdConnectionOpIdentifierHandlerBase implements IMdCollabConnectionOperationIndentifier {

	/**
	 * Always true, so every connection set passes.
	 */
	@Override
	public boolean checkPreReq(Set<INavBusCollabConnection> connectionSet ) throws VPLMIntegException {
		// No special pre-req check required for this impl
		return true;
	}

	/**
	 * 
	 * @param context
	 * @param connection
	 * @param analyzerResults
	 * @param operation  Operation name For e,g MODIFY_REL, REPLACE_REL
	 * @return the updated analyzer results
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, List<Object>> addAnalyzerResultToMap(Context context, INavBusCollabConnection connection,
			Map<String, List<Object>> analyzerResults, String operation) {
		// Add the processed conn to list
		MdCollaborationConnectionAnalyzer.addToProcessedConnection(connection, analyzerResults);

		// Results are keyed by the operation name concatenated with the connection type, for
		// example "MODIFY_REL" plus the type. The list holds physical ids, and duplicates are not
		// filtered.
		String collabType = connection.getOxid().getType();
		//Check if the type + operation combination info is already available in analyzer results
		if(null == analyzerResults.get(operation+collabType)) {
			//For the type + operation combination create a new list
			List<Object> connectionOIDList = new ArrayList<Object>();
			analyzerResults.put(operation+collabType,connectionOIDList);
		}
		// Add the the new connection OID to the corresponding [Operation + CollabType] list
		analyzerResults.get(operation+collabType).add(connection.getOxid().getPhysicalid());
		
		VPLMIntegTraceUtil.trace(context, "ANALYZER: Operation "+operation+" Identified for Connection between " 
		+connection.getFrom().toString()+" "+connection.getTo().toString());

		return analyzerResults;
	}
	
	/**
	 * Checks if structure is available in a part thats Revision/Clone.
	 * 
	 * @param context
	 * @param parentObject
	 * @return
	 */
	public boolean isStructurePartOfRevClone(Context context, INavBusCollabObject parentObject) {
		// Both checks always run, and either one being true is enough.
		boolean isPartOfRev = false;
		boolean isPartOfCopy = false;
		isPartOfRev = isStructurePartOfRevision(context, parentObject);
		isPartOfCopy = isStructurePartOfClone(context, parentObject);
		return (isPartOfRev || isPartOfCopy);
	}

	/**
	 * Check if the structure part is under revision BO
	 * 
	 * @param context
	 * @param parentObject
	 * @return
	 */
	private boolean isStructurePartOfRevision(Context context, INavBusCollabObject parentObject) {
		boolean isStructureUnderRev = false;
		INavBusCollabObject parentobjectPreviousRevObj = parentObject.getPrevRevisionBO();

		// Only the first target node of the previous revision is used.
		if (null != parentobjectPreviousRevObj && parentobjectPreviousRevObj.getTargetNodes() != null) {
			INavBusCollabObject preRevPart = parentobjectPreviousRevObj.getTargetNodes().get(0);
			INavBusCollabObject preRevLatestRevisionPart = preRevPart.getNextRevisionBO();
			

			// During revision sync, the parent must be a target node of that part's next revision.
			// Outside it, the part must have no next revision.
			if (null != context.getCustomData("IS_IN_REVISION_SYNC") && preRevLatestRevisionPart != null) {
				if (preRevLatestRevisionPart.getTargetNodes().contains(parentObject)) {
					isStructureUnderRev = true;
				}
			} else {
				if (null == preRevPart.getNextRevisionBO()) {
					isStructureUnderRev = true;
				}
			}
		}
		return isStructureUnderRev;
	}

	/**
	 * Checks if the structure part comes from a clone or copy.
	 */
	private boolean isStructurePartOfClone(Context context, INavBusCollabObject parentObject) {
		boolean fromCloneORCopy = false;		
		INavBusCollabObject parentDerivedFromCopy = parentObject.getDerivedFrom();

		// During clone sync, the parent's derived-from object must equal the first target node of
		// the derived-from object of the parent's first target node.
		if (null != context.getCustomData("IS_IN_CLONE_SYNC") && null != parentObject.getTargetNodes()) {
			INavBusCollabObject parentTargetNode = parentObject.getTargetNodes().get(0);
			INavBusCollabObject parentTargetNodeDerivedFromCopy = parentTargetNode.getDerivedFrom();
			if (null != parentTargetNodeDerivedFromCopy && null != parentDerivedFromCopy
							&& null != parentTargetNodeDerivedFromCopy.getTargetNodes() && parentDerivedFromCopy
							.equals(parentTargetNodeDerivedFromCopy.getTargetNodes().get(0))) {
						fromCloneORCopy = true;
			}
		}
		else {
			if(parentObject.getTargetNodes() == null && null != parentObject.getDerivedFrom()) {
				// No target nodes but a derived-from object: the structure part comes from a clone
				fromCloneORCopy = true;
			}
		}
		return fromCloneORCopy;
	}

}
