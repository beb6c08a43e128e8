package com.calnera.vplmintegrationitf.itf;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The root affected items of a change, on one side of the collaboration.
 */
public interface IVPLMChgOperations {

    /**
     * @param context the session
     * @param changeId the change (its object id on the enterprise side, its PLM id on the design
     *            side)
     * @return the ids of its root affected items, in the same form
     */
    Collection<String> getRootAffectedItems(Context context, String changeId) throws MatrixException;

    /**
     * Adds root affected items to a change.
     *
     * @param context the session
     * @param changeId the change
     * @param itemIds the items
     */
    void setRootAffectedItem(Context context, String changeId, List<String> itemIds) throws MatrixException;
}
