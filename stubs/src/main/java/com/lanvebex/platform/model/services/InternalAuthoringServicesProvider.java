// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

import java.util.HashSet;
import java.util.Set;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * Finds the modeler implementations that serve a type: programs registered in the store under
 * the name of the type or of one of its parent types.
 */
public final class InternalAuthoringServicesProvider {

    private InternalAuthoringServicesProvider() {
    }

    /** @return the access for the type of navBus, null when no program serves that type */
    public static IModelerImplementationAccess getIModelerImplementationAccess(Context context, INavBus navBus) throws CommonWebException {
        if (!(navBus instanceof IOxIdentifiable) || ((IOxIdentifiable) navBus).getOxid() == null) {
            throw new CommonWebException("Navigation element " + navBus + " has no oxid");
        }
        return getIModelerImplementationAccess(context, ((IOxIdentifiable) navBus).getOxid().getType(), false);
    }

    /**
     * @param fromCadType whether type is a CAD type name; the stand-in knows no CAD names apart
     *            from the store's type names
     * @return the access for the type, null when no program serves that type
     */
    public static IModelerImplementationAccess getIModelerImplementationAccess(Context context, String type, boolean fromCadType) {
        return programFor(type) == null ? null : new Access();
    }

    private static Class<?> programFor(String type) {
        HostStore store = HostStore.get();
        Set<String> seen = new HashSet<String>();
        for (String t = type; t != null && !t.isEmpty() && seen.add(t); t = store.parentOf(t)) {
            Class<?> program = store.program(t);
            if (program != null) {
                return program;
            }
        }
        return null;
    }

    private static final class Access implements IModelerImplementationAccess {

        @Override
        public Object getModelerImplementation(Context context, INavBus navBus, Class<?> implementationInterface) throws CommonWebException {
            if (!(navBus instanceof IOxIdentifiable) || ((IOxIdentifiable) navBus).getOxid() == null) {
                throw new CommonWebException("Navigation element " + navBus + " has no oxid");
            }
            return getModelerImplementationFromType(context, ((IOxIdentifiable) navBus).getOxid().getType(), implementationInterface);
        }

        @Override
        public Object getModelerImplementationFromType(Context context, String type, Class<?> implementationInterface) throws CommonWebException {
            Class<?> program = programFor(type);
            if (program == null || implementationInterface == null || !implementationInterface.isAssignableFrom(program)) {
                return null;
            }
            try {
                return program.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new CommonWebException("Cannot create the modeler implementation " + program.getName(), e);
            }
        }
    }
}
