// Stands in for the host server's change log API (plain in-memory stand-in, not the real server).
package com.lanvebex.i3dx.changelog;

/**
 * A fact that a user operation established: what was done (for instance "replace"), on which item,
 * and the item that resulted from it (may be null).
 */
public class Userfact {

    private final String operation;
    private final String subjectId;
    private final String resultId;

    public Userfact(String operation, String subjectId, String resultId) {
        this.operation = operation;
        this.subjectId = subjectId;
        this.resultId = resultId;
    }

    @Override
    public String toString() {
        return operation + " " + subjectId + (resultId == null ? "" : " -> " + resultId);
    }
}
