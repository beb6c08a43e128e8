package com.lanvebex.i3dxcollaboration.services;

import com.lanvebex.i3dxcollaboration.analyzer.MdCollaborationAnalyzerFactory;
import com.lanvebex.i3dxcollaboration.engine.MdStructureCollaborationFactory;
import com.lanvebex.i3dxcollaboration.expansionServices.MdDataBaseAccessFactory;
import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationServices;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.implement.nav.NavBusTree;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Facade over the factory-provided expansion, attribute, navigation, analyzer and structure
 * services. All but expandStructure pass those services the parameter object for
 * "VPLMInteg-SynchParameters" / "vplm".
 */
public class MdCollaboarationServices implements IMdCollaborationServices {

	/**
	 * Function to perform expand operation based on given level
	 * 
	 * @param context
	 * 
	 * 
	 * @param collabObjects
	 *            objects to be expanded for level processing
	 * 
	 * @param level
	 *            the level knowing up to what level we want to expand the given objects
	 * 
	 * @param processTree
	 *            true if the expanded trees need to be processed further.
	 * 
	 * @param setTreeRoots
	 *            true if root must be set in all nodes of a tree.
	 * 
	 * @return {@code List<DS::NavBusTree>}The List of trees expanded for the input objects.
	 * @throws VPLMIntegException
	 */

	@Override
	public List<INavBusTree> expandStructure(Context context, Set<INavBusCollabObject> collabObjects,
			short level, boolean processTree, boolean setTreeRoots) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> MdCollaboarationServices.expandStructure");

		// When processTree is false, the trees come back exactly as the expansion service built
		// them.
		List<INavBusTree> resultTrees = MdDataBaseAccessFactory.getExpansionService()
				.expandStructure(context, collabObjects, level);
		if (processTree) {
			try {
				for (INavBusTree tree : resultTrees) {
					// Collab wrapper of this tree's root. When setTreeRoots is true, every node
					// reached below gets this same object as its tree root.
					INavBusCollabObject collabRoot = MdNavBusCollabFactory.createNavBusCollabObject(context,
							tree.getTreeRoot());
					if (setTreeRoots) {
						// The root points to itself, which marks it as the top of its own tree.
						collabRoot.setTreeRoot(collabRoot);
					}
					// to avoid the concurrent modification exception create a copy
					// of the node set and iterate over it
					Set<INavBusObject> nodeSetCopy = new HashSet<INavBusObject>(tree.getNodeSet()
							.size());
					nodeSetCopy.addAll(tree.getNodeSet());
					// A child removed from the tree further down is still in this copy, so it is
					// visited later and its own children are still processed.
					for (INavBusObject nbo : nodeSetCopy) {
						// to avoid the concurrent modification exception
						// create a copy of the child connection list and
						// iterate over it
						List<INavBusConnection> childList = nbo.listChildren();
						List<INavBusConnection> copyOfChildList = new ArrayList<INavBusConnection>();
						copyOfChildList.addAll(childList);
						for (INavBusConnection nbc : copyOfChildList) {
							INavBusCollabConnection nbcc = MdNavBusCollabFactory.createNavBusCollabConnection(
									context, nbc);
							// The parent end of every connection gets the root, including
							// rep-instance connections.
							if (setTreeRoots) {
								MdNavBusCollabFactory
										.createNavBusCollabObject(context, nbcc.getFrom())
										.setTreeRoot(collabRoot);
							}
							// ensure the INavBusObject at the other end of the
							// connection and its tree root are properly set.
							if (!MdCollabDictionaryUtilities.isNavBusKindOf(context, nbcc,
									IRPCNaming.RELATIONSHIP_VPM_REP_INSTANCE)
									&& setTreeRoots) {
								// The child end of a VPM rep-instance connection never receives
								// this tree's root.
								MdNavBusCollabFactory
										.createNavBusCollabObject(context, nbcc.getTo())
										.setTreeRoot(collabRoot);
							}
							// With rep-instance handling active, each rep-instance connection and
							// its child object are dropped from the tree. The casts require the
							// modeler and NavBusTree implementations. Otherwise the
							// ClassCastException ends up in the catch below.
							if (VPLMIntegrationEnvVariable.isRepInstanceHandlingActive(context)
									&& MdCollabDictionaryUtilities.isNavBusKindOf(context, nbc,
											IRPCNaming.RELATIONSHIP_VPM_REP_INSTANCE)) {
								// remove the rep instance connection and its
								// child object from this tree
								((INavBusObjectModeler) nbo).removeChildren(nbc);
								((NavBusTree) tree).removeNode(nbc.getTo());
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure during processing, including a failed cast, becomes a
				// VPLMIntegException. Trees handled before the failure stay modified.
				throw new VPLMIntegException();
			}
		}
		VPLMIntegTraceUtil.trace(context, "<< MdCollaboarationServices.expandStructure");
		// The same list the expansion service returned, with its trees changed in place.
		return resultTrees;
	}

	/**
	 * Function to fetch the attributes on rel-obj.
	 *
	 * @param context
	 * 
	 * @param connections
	 *            connections for which attribute information is to be fetched
	 * 
	 * @param name
	 *            not used
	 *
	 * @throws VPLMIntegException
	 */

	public void fetchRelAttributeInformation(Context context, Set<INavBusCollabConnection> connections,
			boolean name) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollaboarationServices.fetchRelAttributeInformation");

		MdDataBaseAccessFactory.getAttributeService().fetchRelAttributeInformation(context,
				connections, MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
						"vplm"));

		VPLMIntegTraceUtil.trace(context, "<< MdCollaboarationServices.fetchRelAttributeInformation");

	}

	/**
	 * Function to fetch the attributes on bo objs.
	 *
	 * @param context
	 * 
	 * @param objects
	 *            objects for which attribute information is to be fetched
	 * 
	 * @param name
	 *            not used
	 *
	 * @throws VPLMIntegException
	 */

	public void fetchBOAttributeInformation(Context context, List<INavBusCollabObject> objects,
			boolean name) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollaboarationServices.fetchRelAttributeInformation");

		MdDataBaseAccessFactory.getAttributeService().fetchBOAttributeInformation(context, objects,
				MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"));

		VPLMIntegTraceUtil.trace(context, "<< MdCollaboarationServices.fetchRelAttributeInformation");

	}

	/**
	 * Function to fetch the Navigation Rels information.
	 *
	 * @param context
	 * 
	 * @param connections
	 *            connections for which navigation information is to be fetched
	 * 
	 * @param name
	 *            not used
	 *
	 * @throws VPLMIntegException
	 */

	public void getNavigationRelsInformation(Context context, Set<INavBusConnection> connections,
			boolean name) throws VPLMIntegException {
		VPLMIntegTraceUtil
				.trace(context, ">> MdCollaboarationServices.getNavigationRelsInformation");

		MdDataBaseAccessFactory.getNaviagtionService().getNavigationRelsInformation(context,
				MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"),
				connections);

		VPLMIntegTraceUtil
				.trace(context, "<< MdCollaboarationServices.getNavigationRelsInformation");

	}

	/**
	 * Function to fetch the data store information of type Business.
	 *
	 * @param context
	 * 
	 * @param collabObjects
	 *            objects for which navigation information is to be fetched
	 *
	 * @throws VPLMIntegException
	 */

	public void getNavigationBOsInformation(Context context, List<INavBusCollabObject> collabObjects)
			throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(context, ">> MdCollaboarationServices.getNavigationBOsInformation");

		MdDataBaseAccessFactory.getNaviagtionService().getNavigationBOsInformation(context,
				MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"),
				collabObjects);

		VPLMIntegTraceUtil.trace(context, "<< MdCollaboarationServices.getNavigationBOsInformation");

	}

	/**
	 * Results are read back from parametersMap, which is returned as the same instance. The fresh
	 * map passed as the last argument is not kept after the call.
	 */
	@Override
	public Map<String, List<Object>> analyzeConnections(Context context,
			Set<INavBusCollabConnection> connectionSet, Map<String, List<Object>> parametersMap)
			throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, ">> MdCollaboarationServices.connectionAnalyzerService");

		MdCollaborationAnalyzerFactory.getConnectionAnalyzerService().analyzeConnections(context,
				connectionSet,
				MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"),
				parametersMap, new HashMap<>());
		VPLMIntegTraceUtil.trace(context, "<< MdCollaboarationServices.connectionAnalyzerService");
		return parametersMap;
	}

	/**
	 * Unlike the other methods here, this one writes no trace lines and returns whatever the
	 * structure service returns.
	 */
	public INavBusCollabTree getDataBaseStructureInformation(Context context,
			Set<INavBusCollabObject> collabObjects, short level, boolean isEBOMRequested,
			boolean ebomNavigatePathRequested) throws VPLMIntegException {
		INavBusCollabTree tree = null;

		tree = MdStructureCollaborationFactory.getCollabroationService()
				.getDataBaseStructureInformation(
						context,
						collabObjects,
						MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters",
								"vplm"), level, isEBOMRequested, ebomNavigatePathRequested);

		return tree;
	}

}
