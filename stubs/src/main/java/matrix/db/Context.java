// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

/** A user's session on the host: here it only keeps the trace types it was asked to trace. */
public class Context {

    private final Set<String> traceTypes = new HashSet<String>();
    private final List<String> traceLines = new ArrayList<String>();

    public void setTrace(String traceType, boolean active) {
        if (active) {
            traceTypes.add(traceType.toLowerCase());
        } else {
            traceTypes.remove(traceType.toLowerCase());
        }
    }

    public boolean checkTrace(String traceType) {
        return traceTypes.contains(traceType.toLowerCase());
    }

    public void printTrace(String traceType, String message) throws MatrixException {
        if (checkTrace(traceType)) {
            traceLines.add(traceType + ": " + message);
        }
    }

    public List<String> getTraceLines() {
        return traceLines;
    }
}
