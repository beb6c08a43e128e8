// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

import java.util.Set;

/** The result of a navigation: a root, the objects reached (by physical id) and their connections. */
public interface INavBusTree {

    INavBusObject getTreeRoot();

    /** @return the objects of the tree */
    Set<INavBusObject> getNodeSet();

    /** @return the child connections of the objects of the tree */
    Set<INavBusConnection> getEdgeSet();

    /** @return the object of the tree with that physical id (or store id), null when none */
    <T extends INavBusObject> T getNodeById(String id);

    boolean containsNode(INavBusObject node);

    /** @return the connections of the tree that end at node */
    Set<INavBusConnection> incomingEdgesOf(INavBusObject node);
}
