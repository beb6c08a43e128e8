// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * The framework's system properties: the values registered under their key in the store's
 * environment. A property that is not registered is empty.
 */
public final class FrameworkProperties {

    private FrameworkProperties() {
    }

    public static String getProperty(Context context, String key) throws FrameworkException {
        if (key == null) {
            throw new FrameworkException("no property key given");
        }
        String value = HostStore.get().environment().get(key);
        return value == null ? "" : value;
    }
}
