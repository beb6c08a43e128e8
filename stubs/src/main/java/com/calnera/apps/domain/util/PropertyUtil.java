// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * Schema and admin properties. A symbolic name such as {@code type_Part} names a type, a
 * relationship, a policy, an attribute... of the schema; its value is the one registered in the
 * store's environment under the symbolic name, else the schema item whose name without blanks is
 * the symbolic name minus its prefix, else that name itself. Admin properties (a property on a
 * policy, a person, ...) are registered in the environment as
 * {@code <admintype>[<name>].property[<property>]}; an unregistered one is empty.
 */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    public static String getSchemaProperty(String symbolicName) {
        if (symbolicName == null || symbolicName.isEmpty()) {
            return "";
        }
        HostStore store = HostStore.get();
        String registered = store.environment().get(symbolicName);
        if (registered != null) {
            return registered;
        }
        int underscore = symbolicName.indexOf('_');
        if (underscore < 0) {
            return symbolicName;
        }
        String prefix = symbolicName.substring(0, underscore);
        String name = symbolicName.substring(underscore + 1);
        Iterable<String> candidates = null;
        if ("type".equals(prefix)) {
            candidates = store.types();
        } else if ("relationship".equals(prefix)) {
            candidates = store.relationshipTypes();
        } else if ("policy".equals(prefix)) {
            candidates = store.policies();
        }
        if (candidates != null) {
            for (String candidate : candidates) {
                if (candidate.equals(name) || candidate.replace(" ", "").equals(name)) {
                    return candidate;
                }
            }
        }
        return name;
    }

    public static String getSchemaProperty(Context context, String symbolicName) {
        return getSchemaProperty(symbolicName);
    }

    /**
     * @return the name of a symbolic item of an admin object, e.g. the state {@code state_Release}
     *         of a policy: the registered property, else the policy's state whose name without
     *         blanks is the symbolic name minus its prefix, else that name itself
     */
    public static String getSchemaProperty(Context context, String adminType, String adminName, String symbolicName) {
        String registered = HostStore.get().environment().get(adminKey(adminType, adminName, symbolicName));
        if (registered != null) {
            return registered;
        }
        int underscore = symbolicName.indexOf('_');
        String name = underscore < 0 ? symbolicName : symbolicName.substring(underscore + 1);
        if ("policy".equalsIgnoreCase(adminType) && symbolicName.startsWith("state_")) {
            for (String state : HostStore.get().statesOf(adminName)) {
                if (state.equals(name) || state.replace(" ", "").equals(name)) {
                    return state;
                }
            }
        }
        return name;
    }

    /** @return the value of a property of an admin object, "" when it has none */
    public static String getAdminProperty(Context context, String adminType, String adminName, String property)
            throws FrameworkException {
        if (adminType == null || adminName == null || property == null) {
            throw new FrameworkException("admin type, name and property are required");
        }
        String value = HostStore.get().environment().get(adminKey(adminType, adminName, property));
        return value == null ? "" : value;
    }

    private static String adminKey(String adminType, String adminName, String property) {
        return adminType.toLowerCase() + "[" + adminName + "].property[" + property + "]";
    }
}
