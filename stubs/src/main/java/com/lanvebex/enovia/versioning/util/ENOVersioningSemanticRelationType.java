// Stands in for the host server's versioning API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.versioning.util;

/** How a version relates to its ancestor. */
public enum ENOVersioningSemanticRelationType {
    /** The version is the next revision of its ancestor. */
    EVOLUTION;

    /** @return the mask of relation types to follow that holds just this type */
    public static int InitSemanticIntentMask(ENOVersioningSemanticRelationType type) {
        return 1 << type.ordinal();
    }
}
