// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;
import matrix.db.HostStore;

/** Resolves identifiers of store items into oxids. */
public class OxidService {

    /** @return the oxid of the business object or connection with that physical id (or store id) */
    public Oxid getOxidFromPid(Context context, String pid) throws CommonWebException {
        HostStore.Item item = HostStore.get().find(pid);
        if (item == null) {
            throw new CommonWebException("No business object or connection has the id '" + pid + "'");
        }
        return new Oxid(item.physicalId, item.type, item.isConnection() ? BaseKind.connection : BaseKind.businessobject);
    }
}
