// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.implement.nav.NavBusConnectionOxid;
import com.lanvebex.platform.model.implement.nav.NavBusObjectOxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/** Makes the navigation elements of store items. */
public class NavBusProvider {

    /** @return the navigation object of an existing business object of the store */
    public INavBusObject createNavBusObject(Context context, BusinessObject businessObject) throws CommonWebException, MatrixException {
        if (businessObject == null) {
            throw new CommonWebException("No business object given");
        }
        String id = businessObject.getObjectId(context);
        HostStore.Item item = HostStore.get().find(id);
        if (item == null) {
            throw new MatrixException("Business object '" + id + "' does not exist");
        }
        if (item.isConnection()) {
            throw new CommonWebException("'" + id + "' is a connection, not a business object");
        }
        return new NavBusObjectOxid(context, new Oxid(item.physicalId, item.type, BaseKind.businessobject));
    }

    /** @return the navigation connection of an oxid (its ends are read from the store when not set) */
    public INavBusConnection createNavBusConnection(Context context, Oxid oxid) throws CommonWebException {
        return new NavBusConnectionOxid(context, oxid);
    }
}
