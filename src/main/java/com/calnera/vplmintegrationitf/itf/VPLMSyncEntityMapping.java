package com.calnera.vplmintegrationitf.itf;

import matrix.db.Relationship;

/**
 * A relationship of the source realm and the relationship mapped to it in the target realm, as
 * left by the processing of a change event.
 */
public final class VPLMSyncEntityMapping {

    private final Relationship source;
    private final Relationship target;
    private final boolean targetNewlyCreated;

    /**
     * @param source the relationship of the source realm
     * @param target the relationship mapped to it
     * @param targetNewlyCreated whether the target was created by the processing
     */
    public VPLMSyncEntityMapping(Relationship source, Relationship target, boolean targetNewlyCreated) {
        this.source = source;
        this.target = target;
        this.targetNewlyCreated = targetNewlyCreated;
    }

    public Relationship getSource() {
        return source;
    }

    public Relationship getTarget() {
        return target;
    }

    public boolean isTargetNewlyCreated() {
        return targetNewlyCreated;
    }
}
