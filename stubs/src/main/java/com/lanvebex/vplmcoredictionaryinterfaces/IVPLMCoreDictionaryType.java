// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

/** A type of the dictionary. */
public interface IVPLMCoreDictionaryType {

    String getName();

    String getName(Context context);

    IVPLMCoreDictionaryModeler getModeler();

    IVPLMCoreDictionaryModeler getModeler(Context context);

    /** @return the core type it derives from (PLMCoreReference, PLMCoreInstance, ...) */
    String getCoreType();

    String getCoreType(Context context);

    IVPLMCoreDictionaryAttribute getAttribute(String name);

    IVPLMCoreDictionaryAttribute getAttribute(Context context, String name);
}
