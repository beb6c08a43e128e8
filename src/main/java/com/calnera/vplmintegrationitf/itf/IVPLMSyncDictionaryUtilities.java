package com.calnera.vplmintegrationitf.itf;

import java.util.Vector;

import matrix.db.Context;

/**
 * Reads the VPLM dictionary for the synchronization.
 */
public interface IVPLMSyncDictionaryUtilities {

    /**
     * @param context the session
     * @param type a type name
     * @return the modeler of the type, the type and its core type
     */
    Vector<String> getDicoModelerTypeAndCoreType(Context context, String type);

    /**
     * @param type a type name
     * @return the modeler of the type, the type and its core type
     */
    Vector<String> getDicoModelerTypeAndCoreType(String type);
}
