package com.lanvebex.i3dxcollaboration.itf;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Collaboration services handed out by MdNavBusCollabFactory.getCollaborationService(): the
 * expansion of collab roots into the session tree and the analysis of connections.
 */
public interface IMdCollaborationServices {

    /**
     * Expands the given objects down to the given level. With processTree, the connections of the
     * expanded trees are registered as collab connections of the session tree; with setTreeRoots,
     * every node reached also gets the root of its tree.
     */
    public List<INavBusTree> expandStructure(Context context, Set<INavBusCollabObject> collabObjects,
            short level, boolean processTree, boolean setTreeRoots) throws VPLMIntegException;

    /**
     * Analyzes the connections and adds the operations found to parametersMap, which is returned.
     */
    public Map<String, List<Object>> analyzeConnections(Context context,
            Set<INavBusCollabConnection> connectionSet, Map<String, List<Object>> parametersMap)
            throws VPLMIntegException;
}
