// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

/** The dictionary of the design side: its modelers, types and extension types (null when unknown). */
public interface IVPLMCoreDictionary {

    IVPLMCoreDictionaryType getType(String name);

    IVPLMCoreDictionaryType getType(Context context, String name);

    IVPLMCoreDictionaryExtensionType getExtensionType(String name);

    IVPLMCoreDictionaryExtensionType getExtensionType(Context context, String name);

    IVPLMCoreDictionaryModeler getModeler(String name);

    IVPLMCoreDictionaryModeler getModeler(Context context, String name);

    List<IVPLMCoreDictionaryModeler> getModelers();
}
