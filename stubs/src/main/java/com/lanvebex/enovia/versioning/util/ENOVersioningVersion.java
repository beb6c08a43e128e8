// Stands in for the host server's versioning API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.versioning.util;

import java.util.List;

/**
 * A version in a version graph: its ids, its family (all the versions of one object), its
 * ancestors among the revisions (primary graph) and among the minor versions (secondary graph).
 */
public class ENOVersioningVersion {

    private final String physicalId;
    private final String type;
    private final String versionId;
    private final String familyId;
    private final boolean bestSoFar;
    private final List<ENOVersioningAncestor> primaryVersionGraph;
    private final List<ENOVersioningAncestor> secondaryVersionGraph;

    public ENOVersioningVersion(String physicalId, String type, String versionId, String familyId, boolean bestSoFar,
            List<ENOVersioningAncestor> primaryVersionGraph, List<ENOVersioningAncestor> secondaryVersionGraph) {
        this.physicalId = physicalId;
        this.type = type;
        this.versionId = versionId;
        this.familyId = familyId;
        this.bestSoFar = bestSoFar;
        this.primaryVersionGraph = primaryVersionGraph;
        this.secondaryVersionGraph = secondaryVersionGraph;
    }

    public String getPhysicalId() {
        return physicalId;
    }

    public String getType() {
        return type;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public boolean isBestSoFar() {
        return bestSoFar;
    }

    public List<ENOVersioningAncestor> getPrimaryVersionGraph() {
        return primaryVersionGraph;
    }

    public List<ENOVersioningAncestor> getSecondaryVersionGraph() {
        return secondaryVersionGraph;
    }

    @Override
    public String toString() {
        return type + " " + physicalId + " " + primaryVersionGraph;
    }
}
