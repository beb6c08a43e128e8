// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf.nav;

/** A connection in a navigation, between two navigation objects. */
public interface INavBusConnection extends INavBus, IOxIdentifiable {

    INavBusObject getFrom();

    INavBusObject getTo();
}
