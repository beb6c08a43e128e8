package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Applies to one side of the collaboration the change events read on the other side.
 */
public interface IVPLMSyncChangeEventsProcessor {

    /**
     * @param context the session
     * @param session the modeler session
     * @param mappingUtility the mapping from the side the events were read on to this side
     * @param events the events, as the reader of the other side returned them
     * @return for each event applied, its relationship and the one mapped to it on this side
     */
    List<VPLMSyncEntityMapping> process(Context context, PLMCoreModelerSession session, IVPLMSyncMappingUtility mappingUtility,
            List events) throws MatrixException;
}
