// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.HostStore;

/** Identifier conversions. */
public final class MdIDBaseServices {

    private static final Pattern PHYSICAL_ID = Pattern.compile("[0-9A-Fa-f]{32}");

    private MdIDBaseServices() {
    }

    /**
     * @return the physical id of the store item that a PLM id names (the PLM id carries the
     *         physical id, or is itself an id of the store), null when it names no item
     */
    public static String getPhysicalIDfromPLMId(String plmId) {
        if (plmId == null) {
            return null;
        }
        HostStore store = HostStore.get();
        HostStore.Item item = store.find(plmId);
        if (item != null) {
            return item.physicalId;
        }
        Matcher m = PHYSICAL_ID.matcher(plmId);
        while (m.find()) {
            item = store.find(m.group().toUpperCase());
            if (item != null) {
                return item.physicalId;
            }
        }
        return null;
    }
}
