package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.Date;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Reads the changes made under a change, on one side of the collaboration.
 */
public interface IVPLMSyncChangeEventsReader {

    /**
     * @param context the session
     * @param session the modeler session, may be null
     * @param mappingUtility the mapping between the two sides
     * @param changeId the change
     * @param since the date of the last synchronization of the change, null for all its events
     * @return the events of the change since that date, oldest first
     */
    List extract(Context context, PLMCoreModelerSession session, IVPLMSyncMappingUtility mappingUtility, String changeId,
            Date since) throws MatrixException;
}
