// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

/** Sets the ends of a navigation connection. */
public interface INavBusConnectionModeler extends INavBusModeler {

    void setFrom(INavBusObject from);

    void setTo(INavBusObject to);
}
