// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain;

import matrix.db.Relationship;

/** A connection as the applications see it. */
public class DomainRelationship extends Relationship implements DomainConstants {

    public DomainRelationship(String relId) {
        super(relId);
    }
}
