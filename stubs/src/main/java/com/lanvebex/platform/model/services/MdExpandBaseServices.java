// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.implement.nav.NavBusConnectionOxid;
import com.lanvebex.platform.model.implement.nav.NavBusObjectOxid;
import com.lanvebex.platform.model.implement.nav.NavBusTree;
import com.lanvebex.platform.model.itf.IExpandProfileInternal;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.Query;
import matrix.util.MatrixException;

/**
 * Expands a navigation object along the connections that leave it in the store, as a profile
 * says. The objects reached are attached in place: each one gets the followed connections as
 * children; a connection already attached (same oxid) is kept with the object at its far end, and
 * an object reached twice is one node of the tree.
 */
public class MdExpandBaseServices {

    public MdExpandBaseServices() {
    }

    public INavBusTree expand(Context context, INavBusObject root, IExpandProfileInternal profile) throws CommonWebException, MatrixException {
        if (profile == null) {
            throw new CommonWebException("No expand profile given");
        }
        if (!isEmpty(profile.getRelationshipsWhereClause()) || !isEmpty(profile.getBusinessObjectsWhereClause())) {
            throw new CommonWebException("Where clauses in expand profiles are not supported by the host stand-in");
        }
        HostStore store = HostStore.get();
        NavBusTree tree = new NavBusTree(context, root);
        String rootId = ((IOxIdentifiable) root).getOxid().getPhysicalid();
        if (store.find(rootId) == null) {
            throw new MatrixException("Business object '" + rootId + "' does not exist");
        }
        String relTypes = profile.getRelationshipsPattern();
        String busTypes = profile.getBusinessTypesPattern();
        int depth = profile.getDepthLevel();

        List<INavBusObject> level = new ArrayList<INavBusObject>();
        level.add(root);
        for (int n = 1; !level.isEmpty() && (depth <= 0 || n <= depth); n++) {
            List<INavBusObject> next = new ArrayList<INavBusObject>();
            for (INavBusObject parent : level) {
                for (INavBusObject child : expandOne(context, store, tree, parent, relTypes, busTypes)) {
                    next.add(child);
                }
            }
            level = next;
        }
        return tree;
    }

    /** Attaches the followed connections of parent; @return the objects reached for the first time */
    private List<INavBusObject> expandOne(Context context, HostStore store, NavBusTree tree, INavBusObject parent,
            String relTypes, String busTypes) throws CommonWebException {
        List<INavBusObject> reached = new ArrayList<INavBusObject>();
        String parentId = ((IOxIdentifiable) parent).getOxid().getPhysicalid();
        Map<Oxid, INavBusConnection> attached = new HashMap<Oxid, INavBusConnection>();
        for (INavBusConnection child : parent.listChildren()) {
            if (child instanceof IOxIdentifiable) {
                attached.put(((IOxIdentifiable) child).getOxid(), child);
            }
        }
        for (HostStore.Conn conn : store.connectionsOf(parentId, true)) {
            HostStore.Item end = store.find(conn.toId);
            if (end == null || end.isConnection() || !Query.typeMatches(relTypes, conn.type) || !Query.typeMatches(busTypes, end.type)) {
                continue;
            }
            Oxid connOxid = new Oxid(conn.physicalId, conn.type, BaseKind.connection);
            INavBusConnection connection = attached.get(connOxid);
            INavBusObject target;
            if (connection != null && connection.getTo() instanceof IOxIdentifiable) {
                target = connection.getTo();
            } else {
                target = tree.getNodeById(end.physicalId);
                if (target == null) {
                    target = new NavBusObjectOxid(context, new Oxid(end.physicalId, end.type, BaseKind.businessobject));
                }
                NavBusConnectionOxid created = new NavBusConnectionOxid(context, connOxid);
                created.setFrom(parent);
                created.setTo(target);
                connection = created;
                if (!(parent instanceof INavBusObjectModeler)) {
                    throw new CommonWebException("Navigation object " + parentId + " cannot take children");
                }
                ((INavBusObjectModeler) parent).addChildren(connection);
            }
            if (!tree.containsNode(target)) {
                tree.addNode(target);
                reached.add(target);
            }
        }
        return reached;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
