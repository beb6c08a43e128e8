// Stands in for the host server's system services (plain in-memory stand-in, not the real server).
package com.calnera.jsystem.util;

import matrix.db.HostStore;

/** The server's environment: the variables of the store's environment. */
public final class Sys {

    private Sys() {
    }

    /** @return the value of the server environment variable, null when it is not set */
    public static String getEnvEx(String name) {
        return name == null ? null : HostStore.get().environment().get(name);
    }
}
