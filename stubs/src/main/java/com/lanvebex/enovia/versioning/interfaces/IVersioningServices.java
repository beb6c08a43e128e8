// Stands in for the host server's versioning API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.versioning.interfaces;

import java.util.List;
import java.util.Map;

import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

import matrix.db.Context;

/** The versions of an object and their relations. */
public interface IVersioningServices {

    /** @return all the versions of the object with that physical id, oldest first */
    List<ENOVersioningVersion> getGraph(Context context, String physicalId) throws ENOVersioningException;

    IRequestLastVersion newRequestLastVersion(String physicalId) throws ENOVersioningException;

    /** Answers the requests (keyed by their physical id), following the relation types of the mask. */
    void getLastVersions(Context context, int semanticMask, Map<String, IRequestLastVersion> requests) throws ENOVersioningException;
}
