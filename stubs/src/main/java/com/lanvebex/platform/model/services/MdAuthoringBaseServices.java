// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import matrix.db.Context;
import matrix.db.HostStore;

/** Authoring operations on the store. */
public final class MdAuthoringBaseServices {

    private MdAuthoringBaseServices() {
    }

    /**
     * Deletes the business objects, with the connections at their ends. All objects are checked
     * before any is deleted. The store always removes the connections of a deleted object, so the
     * parameters (such as PARAM_SKIPRETRIVECONNECTIONOUTSIDESCOPE) change nothing here.
     */
    public static void deleteObjects(Context context, List<INavBusObject> objects, Map<?, ?> parameters) throws CommonWebException {
        if (objects == null) {
            return;
        }
        HostStore store = HostStore.get();
        for (INavBusObject object : objects) {
            if (!(object instanceof IOxIdentifiable) || ((IOxIdentifiable) object).getOxid() == null) {
                throw new CommonWebException("Navigation object " + object + " has no oxid");
            }
            String id = ((IOxIdentifiable) object).getOxid().getPhysicalid();
            HostStore.Item item = store.find(id);
            if (item == null || item.isConnection()) {
                throw new CommonWebException("Business object '" + id + "' does not exist");
            }
        }
        for (INavBusObject object : objects) {
            String id = ((IOxIdentifiable) object).getOxid().getPhysicalid();
            if (store.find(id) != null) {
                store.delete(id);
            }
        }
    }
}
