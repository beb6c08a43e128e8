package com.calnera.vplmintegration.impl;

import matrix.db.Relationship;

/**
 * A structure connection created or modified under a change since its last synchronization.
 */
public final class VPLMSyncChangeEvent {

    /** What happened to the connection. */
    public enum Kind {
        CREATED, MODIFIED
    }

    private final Kind kind;
    private final Relationship relationship;
    private final long time;

    VPLMSyncChangeEvent(Kind kind, Relationship relationship, long time) {
        this.kind = kind;
        this.relationship = relationship;
        this.time = time;
    }

    /** @return the connection the event is about */
    public Relationship getRelationship() {
        return relationship;
    }

    /** @return when it happened, in milliseconds */
    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return kind + " " + relationship.getName();
    }
}
