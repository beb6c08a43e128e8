// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Public questions on the dictionary. */
public interface IPLMDictionaryPublicItf {

    /** @return whether design-side types are typed as the enterprise side's (no VPLMtyp/ names) */
    Boolean isNewTypingActivated(Context context) throws MatrixException;
}
