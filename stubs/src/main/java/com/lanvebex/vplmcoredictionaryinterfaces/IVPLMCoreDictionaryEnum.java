// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

/** The values of an enumerated attribute. */
public interface IVPLMCoreDictionaryEnum {

    List<IVPLMCoreDictionaryEnumerator> getEnumerators();
}
