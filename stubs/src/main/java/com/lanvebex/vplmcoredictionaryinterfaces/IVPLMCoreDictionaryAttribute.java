// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

/** An attribute of a dictionary type or extension type. */
public interface IVPLMCoreDictionaryAttribute {

    String getName();

    /** @return String, Integer, Double or Boolean */
    String getAttributeType();

    String getAttributeType(Context context);

    /** @return the maximum length of its values, -1 for none */
    String getMaxLength();

    String getMaxLength(Context context);

    boolean isEnumType();

    boolean isEnumType(Context context);

    /** @return its enumeration, null when it is not enumerated */
    IVPLMCoreDictionaryEnum getEnum(Context context);

    /** @return the extension type it belongs to, null for an attribute of a type */
    IVPLMCoreDictionaryExtensionType getExtensionType(Context context);
}
