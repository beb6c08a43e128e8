// Stands in for the host server's dictionary API (plain in-memory stand-in, not the real server).
package com.lanvebex.iPLMDictionaryPublicItf;

import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * Hands out the public dictionary. New typing is active when the schema has reference types
 * (deriving from PLMCoreReference) and none of them carries the VPLMtyp/ prefix.
 */
public class IPLMDictionaryPublicFactory {

    public IPLMDictionaryPublicItf getDictionary() {
        return new IPLMDictionaryPublicItf() {
            @Override
            public Boolean isNewTypingActivated(Context context) {
                boolean any = false;
                for (String type : HostStore.get().types()) {
                    if (PLMxEntityStore.CORE_REFERENCE.equals(PLMxEntityStore.coreType(type))) {
                        if (type.startsWith("VPLMtyp/")) {
                            return false;
                        }
                        any = true;
                    }
                }
                return any;
            }
        };
    }
}
