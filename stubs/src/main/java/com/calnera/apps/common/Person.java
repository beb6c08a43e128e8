// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.common;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import matrix.db.Context;

/** People of the applications. */
public final class Person {

    private Person() {
    }

    /**
     * @return the design responsibility preference of the context's user ("{type}{name}{revision}"
     *         of the organization), "" when the user has none
     */
    public static String getDesignResponsibility(Context context) throws FrameworkException {
        return PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_DesignResponsibility");
    }
}
