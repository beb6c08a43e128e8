package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.itf.nav.INavBusTree;

import java.util.Map;
import java.util.Set;

/**
 * The collaboration tree of a session: a navigation tree that also keeps its edges by physical id
 * and may have several roots.
 */
public interface INavBusCollabTree extends INavBusTree
{
    public Map<String, INavBusCollabConnection> getAllEdges();

    public INavBusCollabConnection getEdgeById(String aPhysicalId);

    public Set<String> getIdOfAllNodes();

    public Set<INavBusCollabObject> getTreeRoots();

    public void setTreeRoot(INavBusCollabObject aRoot);
}
