// Stands in for the host server's versioning API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.versioning.util;

/** An ancestor of a version and how the version relates to it. */
public class ENOVersioningAncestor {

    private final String ancestorPhyId;
    private final ENOVersioningSemanticRelationType type;

    public ENOVersioningAncestor(String ancestorPhyId, ENOVersioningSemanticRelationType type) {
        this.ancestorPhyId = ancestorPhyId;
        this.type = type;
    }

    public String getAncestorPhyId() {
        return ancestorPhyId;
    }

    public ENOVersioningSemanticRelationType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " of " + ancestorPhyId;
    }
}
