// Stands in for a host program of the engineering application (plain in-memory stand-in, not the real server).
package com.calnera.apps.engineering;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/**
 * Release phases of the engineering application. The revision sequence of a phase is the one
 * registered in the store's environment as {@code releasephase[<phase>].property[RevisionSequence]}.
 */
public final class ReleasePhaseManager {

    private ReleasePhaseManager() {
    }

    public static String getRevisionSequenceForReleasePhase(Context context, String phase) throws MatrixException {
        String key = "releasephase[" + phase + "].property[RevisionSequence]";
        String sequence = HostStore.get().environment().get(key);
        if (sequence == null || sequence.isEmpty()) {
            throw new MatrixException("No revision sequence is registered for the release phase '" + phase + "'");
        }
        return sequence;
    }
}
