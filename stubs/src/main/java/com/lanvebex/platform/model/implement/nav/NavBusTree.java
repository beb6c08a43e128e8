// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.implement.nav;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * A navigation tree: its root and the objects reached, kept by physical id. Its edges are the
 * child connections of its objects.
 */
public class NavBusTree implements INavBusTree {

    /** The objects of the tree by physical id, the root first. */
    protected final Map<String, INavBusObject> nodesById = new LinkedHashMap<String, INavBusObject>();

    private final INavBusObject root;

    public NavBusTree(Context context, INavBusObject root) throws CommonWebException {
        if (!(root instanceof IOxIdentifiable) || ((IOxIdentifiable) root).getOxid() == null) {
            throw new CommonWebException("The root of a navigation tree must be an identified object");
        }
        this.root = root;
        addNode(root);
    }

    /** Adds an object; it takes the place of an object of the tree with the same physical id. */
    public void addNode(INavBusObject node) {
        nodesById.put(physicalIdOf(node), node);
    }

    /** Removes the object of the tree with the physical id of node. */
    public void removeNode(INavBusObject node) {
        nodesById.remove(physicalIdOf(node));
    }

    @Override
    public INavBusObject getTreeRoot() {
        return root;
    }

    @Override
    public Set<INavBusObject> getNodeSet() {
        return new LinkedHashSet<INavBusObject>(nodesById.values());
    }

    @Override
    public Set<INavBusConnection> getEdgeSet() {
        Set<INavBusConnection> edges = new LinkedHashSet<INavBusConnection>();
        for (INavBusObject node : nodesById.values()) {
            edges.addAll(childrenOf(node));
        }
        return edges;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends INavBusObject> T getNodeById(String id) {
        if (id == null) {
            return null;
        }
        INavBusObject node = nodesById.get(id);
        if (node == null) {
            HostStore.Item item = HostStore.get().find(id);
            if (item != null) {
                node = nodesById.get(item.physicalId);
            }
        }
        return (T) node;
    }

    @Override
    public boolean containsNode(INavBusObject node) {
        return node instanceof IOxIdentifiable && nodesById.containsKey(physicalIdOf(node));
    }

    @Override
    public Set<INavBusConnection> incomingEdgesOf(INavBusObject node) {
        Set<INavBusConnection> incoming = new LinkedHashSet<INavBusConnection>();
        String target = physicalIdOf(node);
        for (INavBusConnection edge : getEdgeSet()) {
            INavBusObject to = edge.getTo();
            if (to instanceof IOxIdentifiable && target.equals(physicalIdOf(to))) {
                incoming.add(edge);
            }
        }
        return incoming;
    }

    private static List<INavBusConnection> childrenOf(INavBusObject node) {
        try {
            return node.listChildren();
        } catch (CommonWebException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String physicalIdOf(INavBusObject node) {
        if (!(node instanceof IOxIdentifiable) || ((IOxIdentifiable) node).getOxid() == null) {
            throw new IllegalArgumentException("Navigation object " + node + " has no oxid");
        }
        return ((IOxIdentifiable) node).getOxid().getPhysicalid();
    }

    @Override
    public String toString() {
        return "tree of " + root + " (" + nodesById.size() + " objects)";
    }
}
