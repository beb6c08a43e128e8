// Stands in for the host server's product configuration API (plain in-memory stand-in, not the real server).
package com.calnera.apps.configuration;

import java.util.HashSet;
import java.util.Set;

import com.calnera.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.StringList;

/** A logical feature of a product's logical structure. */
public class LogicalFeature {

    /**
     * @param relId a Logical Features connection
     * @return the products whose logical structure holds the connection: the product at its from
     *         end, or the products reached upwards from there through Logical Features connections
     */
    public StringList getConnectedProducts(Context context, String relId) throws FrameworkException {
        HostStore store = HostStore.get();
        HostStore.Item item = store.find(relId);
        if (item == null || !item.isConnection()) {
            throw new FrameworkException("Connection '" + relId + "' does not exist");
        }
        StringList products = new StringList();
        collectProducts(store, ((HostStore.Conn) item).fromId, products, new HashSet<String>());
        return products;
    }

    private static void collectProducts(HostStore store, String id, StringList products, Set<String> seen) {
        if (!seen.add(id)) {
            return;
        }
        HostStore.Item item = store.find(id);
        if (item == null || item.isConnection()) {
            return;
        }
        if (store.isKindOf(item.type, ConfigurationConstants.TYPE_PRODUCTS)) {
            if (!products.contains(item.id)) {
                products.add(item.id);
            }
            return;
        }
        for (HostStore.Conn conn : store.connectionsOf(id, false, ConfigurationConstants.RELATIONSHIP_LOGICAL_FEATURES)) {
            collectProducts(store, conn.fromId, products, seen);
        }
    }
}
