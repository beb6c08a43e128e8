// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

/** Entry point of the navigation services. */
public final class NavigationServicesProvider {

    private static final NavBusProvider NAV_BUS_PROVIDER = new NavBusProvider();

    private NavigationServicesProvider() {
    }

    public static NavBusProvider getNavBusProvider() {
        return NAV_BUS_PROVIDER;
    }
}
