// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

import java.util.List;

import com.lanvebex.platform.model.CommonWebException;

/** A business object in a navigation: it knows the connections that leave it. */
public interface INavBusObject extends INavBus {

    /** @return the connections leaving this object that the navigation has attached to it */
    List<INavBusConnection> listChildren() throws CommonWebException;
}
