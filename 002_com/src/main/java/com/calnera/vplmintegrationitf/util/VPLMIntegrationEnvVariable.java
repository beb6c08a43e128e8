package com.calnera.vplmintegrationitf.util;

/**
 * Switches of the integration read from the host environment: each flag reads the environment
 * variable it is named for and is off when that variable is unset.
 */
public final class VPLMIntegrationEnvVariable {

    private VPLMIntegrationEnvVariable() {
    }

    /** @return whether the variable is set to "true" (any case) */
    private static boolean isSet(String name) {
        return "true".equalsIgnoreCase(System.getenv(name));
    }

    public static boolean statIsActive() {
        return isSet("VPLMINTEG_STAT_ACTIVE");
    }

    public static boolean isSyncDebugActivate() {
        return isSet("VPLMINTEG_SYNC_DEBUG");
    }
}
