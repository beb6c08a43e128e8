package com.calnera.vplmintegrationitf.util;

import matrix.db.HostStore;

/**
 * What the VPLM type tests of {@link IRPCNaming} share: the external name prefixes and the roots
 * of the VPLM types in the schema.
 */
final class VPLMNamingSupport {

    /** Prefix of the VPLM types under their external names. */
    static final String EXTERNAL_TYPE_PREFIX = "VPLMtyp/";

    /** Prefix of the VPLM relationships under their external names. */
    static final String EXTERNAL_REL_PREFIX = "VPLMrel/";

    /** Roots of the VPLM object and relationship types: a type deriving from one of them is a VPLM type. */
    static final String[] VPLM_ROOT_TYPES = { "PLMEntity", IRPCNaming.TYPE_PLMCOREREFERENCE, IRPCNaming.TYPE_PLMCORE_REP_REF,
            "PLMCoreInstance", "PLMCoreRepInstance", IRPCNaming.REL_PLMINSTANCE, "PLMConnection", "PLMPort" };

    /** Roots of the VPLM relationship types. */
    static final String[] VPLM_ROOT_RELATIONSHIPS = { "PLMCoreInstance", "PLMCoreRepInstance", IRPCNaming.REL_PLMINSTANCE,
            "PLMConnection" };

    private VPLMNamingSupport() {
    }

    /**
     * @return whether the type, or its name after the last '/' when it carries a modeler prefix,
     *         derives from one of the given types in the schema
     */
    static boolean isKindOfOne(String type, String[] bases) {
        HostStore store = HostStore.get();
        String name = type.substring(type.lastIndexOf('/') + 1);
        for (String base : bases) {
            if (store.isKindOf(type, base) || store.isKindOf(name, base)) {
                return true;
            }
        }
        return false;
    }
}
