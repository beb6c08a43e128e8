package com.calnera.vplmintegrationitf.util;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Gives the modeler session of a host session.
 */
public interface ISessionUtil {

    /**
     * @param context the host session
     * @return the modeler session bound to it
     * @throws MatrixException when no modeler session can be had
     */
    PLMCoreModelerSession getPLMCoreModelerSession(Context context) throws MatrixException;
}
