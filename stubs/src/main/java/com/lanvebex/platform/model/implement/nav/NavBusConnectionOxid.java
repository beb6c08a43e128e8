// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.implement.nav;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusConnectionModeler;
import com.lanvebex.platform.model.itf.nav.INavBusModeler;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * A connection of the store in a navigation, identified by its oxid. Its ends are those set on it;
 * an end not set yet is read from the store (when that end is a business object).
 */
public class NavBusConnectionOxid implements INavBusConnection, INavBusConnectionModeler, IOxIdentifiable {

    private final Context context;
    private final Oxid oxid;
    private INavBusObject from;
    private INavBusObject to;

    public NavBusConnectionOxid(Context context, Oxid oxid) throws CommonWebException {
        if (oxid == null) {
            throw new CommonWebException("A navigation connection needs an oxid");
        }
        if (oxid.getKind() == BaseKind.businessobject) {
            throw new CommonWebException("Oxid " + oxid.getPhysicalid() + " names a business object, not a connection");
        }
        this.context = context;
        this.oxid = oxid;
    }

    @Override
    public Oxid getOxid() {
        return oxid;
    }

    @Override
    public Object getWorkingForm() {
        return oxid;
    }

    @Override
    public INavBusObject getFrom() {
        if (from == null) {
            from = endFromStore(true);
        }
        return from;
    }

    @Override
    public INavBusObject getTo() {
        if (to == null) {
            to = endFromStore(false);
        }
        return to;
    }

    @Override
    public void setFrom(INavBusObject from) {
        this.from = from;
    }

    @Override
    public void setTo(INavBusObject to) {
        this.to = to;
    }

    private INavBusObject endFromStore(boolean fromEnd) {
        HostStore store = HostStore.get();
        HostStore.Item item = store.find(oxid.getPhysicalid());
        if (item == null || !item.isConnection()) {
            return null;
        }
        HostStore.Conn conn = (HostStore.Conn) item;
        HostStore.Item end = store.find(fromEnd ? conn.fromId : conn.toId);
        if (end == null || end.isConnection()) {
            return null;
        }
        try {
            return new NavBusObjectOxid(context, new Oxid(end.physicalId, end.type, BaseKind.businessobject));
        } catch (CommonWebException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof INavBusModeler && oxid.equals(((INavBusModeler) other).getWorkingForm());
    }

    @Override
    public int hashCode() {
        return oxid.hashCode();
    }

    @Override
    public String toString() {
        return oxid.toString();
    }
}
