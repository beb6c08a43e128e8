// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import matrix.db.Access;

/** Reading of access masks. */
public final class AccessUtil {

    private AccessUtil() {
    }

    /** @return whether the mask grants both read and modify */
    public static boolean hasReadWriteAccess(Access access) {
        return access != null && access.hasReadAccess() && access.hasModifyAccess();
    }
}
