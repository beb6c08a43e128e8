// Stands in for the host server's versioning API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.versioning.interfaces;

import java.util.Set;

import com.lanvebex.enovia.versioning.util.ENOVersioningException;

/** A question "which is the last version of this one?". */
public interface IRequestLastVersion {

    /** @return the physical id the request is about */
    String getVersionId();

    /** @return whether that version is the last one */
    boolean isLastVersion() throws ENOVersioningException;

    /** @return the physical ids of the last versions found for it */
    Set<String> getCandidateVersionIds() throws ENOVersioningException;
}
