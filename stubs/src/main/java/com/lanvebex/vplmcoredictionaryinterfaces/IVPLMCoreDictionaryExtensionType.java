// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

/** An extension type of the dictionary. */
public interface IVPLMCoreDictionaryExtensionType {

    String getName();

    String getName(Context context);

    IVPLMCoreDictionaryModeler getModeler();

    IVPLMCoreDictionaryModeler getModeler(Context context);

    IVPLMCoreDictionaryAttribute getAttribute(String name);

    IVPLMCoreDictionaryAttribute getAttribute(Context context, String name);

    List<IVPLMCoreDictionaryAttribute> getAttributes();
}
