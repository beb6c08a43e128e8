// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBus;

import matrix.db.Context;

/** Gives the modeler implementation, of a wanted interface, that serves a type. */
public interface IModelerImplementationAccess {

    /** @return the implementation serving the type of navBus, null when none implements the interface */
    Object getModelerImplementation(Context context, INavBus navBus, Class<?> implementationInterface) throws CommonWebException;

    /** @return the implementation serving the type, null when none implements the interface */
    Object getModelerImplementationFromType(Context context, String type, Class<?> implementationInterface) throws CommonWebException;
}
