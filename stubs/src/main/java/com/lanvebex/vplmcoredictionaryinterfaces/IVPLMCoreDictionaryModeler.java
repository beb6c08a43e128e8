// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

/** A modeler of the dictionary: a family of types, which may extend another modeler. */
public interface IVPLMCoreDictionaryModeler {

    String getName();

    String getName(Context context);

    /** @return the modeler this one extends, null for none */
    String getSuperModelerName();

    String getSuperModelerName(Context context);

    List<IVPLMCoreDictionaryType> getTypes();

    IVPLMCoreDictionaryExtensionType getExtensionType(String name);
}
