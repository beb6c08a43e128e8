// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.CommonWebException;

/** Attaches and detaches the child connections of a navigation object. */
public interface INavBusObjectModeler extends INavBusModeler {

    void addChildren(INavBusConnection connection) throws CommonWebException;

    void removeChildren(INavBusConnection connection) throws CommonWebException;
}
