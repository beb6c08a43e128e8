// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.data;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/** The rows of a query: one entity per row, read with a cursor placed before the first row. */
public class PLMxJResultSet {

    private final List<PLMxEntityDef> rows;
    private int cursor = -1;

    public PLMxJResultSet(List<? extends PLMxEntityDef> rows) {
        this.rows = new ArrayList<PLMxEntityDef>(rows);
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        if (cursor < rows.size()) {
            cursor++;
        }
        return cursor < rows.size();
    }

    public int getTotalRows() {
        return rows.size();
    }

    private PLMxEntityDef current() throws PLMxModelerException {
        if (cursor < 0 || cursor >= rows.size()) {
            throw new PLMxModelerException("The result set is not on a row");
        }
        return rows.get(cursor);
    }

    /** @return the entity of the current row */
    public PLMxEntityDef extractEntityFromRow() throws PLMxModelerException {
        return current();
    }

    /** @return the PLM identifier of the current row */
    public String getRowID() throws PLMxModelerException {
        return current().getPLMIdentifier();
    }
}
