package com.calnera.vplmintegrationitf.util;

import java.util.Arrays;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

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

    /**
     * Whether the database uses the internal VPLM names, as the host told at the last call of
     * {@link IRPCNaming} that had a context (see {@link #learnNameMapping(Context)}); the internal
     * names until a context has told otherwise.
     */
    private static volatile boolean nameMappingActive = true;

    private VPLMNamingSupport() {
    }

    /** @return whether the database uses the internal VPLM names, as last learned from the host */
    static boolean isNameMappingActive() {
        return nameMappingActive;
    }

    /**
     * Asks the host, through the context, whether its schema names a type with the external
     * "VPLMtyp/" prefix (then the database uses the external names), and keeps the answer for
     * {@link #isNameMappingActive()}. Without a context, or when the host cannot tell, the last
     * answer stays.
     */
    static void learnNameMapping(Context context) {
        if (context == null) {
            return;
        }
        MQLCommand mql = new MQLCommand();
        try {
            if (mql.executeCommand(context, "list type $1", EXTERNAL_TYPE_PREFIX + "*")) {
                nameMappingActive = mql.getResult().trim().isEmpty();
            }
        } catch (MatrixException e) {
            // the host cannot tell: the last answer stays
        }
    }

    /**
     * @return whether the type, or its name after the last '/' when it carries a modeler prefix,
     *         is one of the given types or derives from one of them in the schema (the host tells
     *         through {@code print type|relationship ... select kindof[...]}; without a context
     *         only the names themselves are compared)
     */
    static boolean isKindOfOne(Context context, String type, String[] bases) {
        String name = type.substring(type.lastIndexOf('/') + 1);
        for (String base : bases) {
            if (type.equals(base) || name.equals(base)) {
                return true;
            }
        }
        if (context == null) {
            return false;
        }
        return isKindOfOneInSchema(context, type, bases) || (!name.equals(type) && isKindOfOneInSchema(context, name, bases));
    }

    /** @return whether the schema's type or relationship type of that name derives from one of the bases */
    private static boolean isKindOfOneInSchema(Context context, String type, String[] bases) {
        String[] args = new String[bases.length + 2];
        StringBuilder selects = new StringBuilder();
        args[0] = type;
        for (int i = 0; i < bases.length; i++) {
            args[i + 1] = bases[i];
            selects.append(" kindof[$").append(i + 2).append(']');
        }
        args[bases.length + 1] = "|";
        for (String kind : new String[] { "type", "relationship" }) {
            MQLCommand mql = new MQLCommand();
            try {
                if (mql.executeCommand(context, "print " + kind + " $1 select" + selects + " dump $" + args.length, args)) {
                    return Arrays.asList(mql.getResult().trim().split("\\|")).contains("TRUE");
                }
            } catch (MatrixException e) {
                return false;
            }
        }
        return false;
    }
}
