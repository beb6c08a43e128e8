// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.implement.nav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusModeler;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import matrix.db.Context;

/**
 * A business object of the store in a navigation, identified by its oxid. Its children are the
 * connections that a navigation attached to it; two elements with the same oxid are equal.
 */
public class NavBusObjectOxid implements INavBusObject, INavBusObjectModeler, IOxIdentifiable {

    private final Oxid oxid;
    private final List<INavBusConnection> children = new ArrayList<INavBusConnection>();

    public NavBusObjectOxid(Context context, Oxid oxid) throws CommonWebException {
        if (oxid == null) {
            throw new CommonWebException("A navigation object needs an oxid");
        }
        if (oxid.getKind() == BaseKind.connection) {
            throw new CommonWebException("Oxid " + oxid.getPhysicalid() + " names a connection, not a business object");
        }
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

    /** @return the attached child connections (a live, read-only view) */
    @Override
    public List<INavBusConnection> listChildren() {
        return Collections.unmodifiableList(children);
    }

    /** Attaches a child connection; one equal to an attached child takes its place. */
    @Override
    public void addChildren(INavBusConnection connection) throws CommonWebException {
        if (connection == null) {
            throw new CommonWebException("No connection given to attach to " + oxid.getPhysicalid());
        }
        int i = children.indexOf(connection);
        if (i >= 0) {
            children.set(i, connection);
        } else {
            children.add(connection);
        }
    }

    /** Detaches a child connection (or the one equal to it); nothing happens when it is not attached. */
    @Override
    public void removeChildren(INavBusConnection connection) {
        children.remove(connection);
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
