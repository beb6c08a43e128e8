// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

/** A value of an enumerated attribute: its name and its (integer) value. */
public interface IVPLMCoreDictionaryEnumerator {

    String getName(Context context);

    String getValue();
}
