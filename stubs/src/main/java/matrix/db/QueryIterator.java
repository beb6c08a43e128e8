// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;

/** Walks the objects a query found. */
public class QueryIterator {

    private final List<BusinessObjectWithSelect> found;
    private int index;
    private boolean closed;

    QueryIterator(List<BusinessObjectWithSelect> found) {
        this.found = found;
    }

    public boolean hasNext() {
        return !closed && index < found.size();
    }

    public BusinessObjectWithSelect next() throws MatrixException {
        if (!hasNext()) {
            throw new MatrixException(closed ? "The query iterator is closed" : "No more objects in the query result");
        }
        return found.get(index++);
    }

    public void close() throws MatrixException {
        closed = true;
    }
}
