// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

/** A list of maps: one map of selected values per object or connection, in the order found. */
public class MapList extends ArrayList<Map> {

    private static final long serialVersionUID = 1L;

    public MapList(int initialCapacity) {
        super(initialCapacity);
    }
}
