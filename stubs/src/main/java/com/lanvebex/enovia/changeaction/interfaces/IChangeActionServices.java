// Stands in for the host server's change action API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.changeaction.interfaces;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/** Tells which items are under the control of a change action. */
public interface IChangeActionServices {

    /**
     * @return for each physical id: the physical id of the change action that controls the item,
     *         "NONE" when no change action controls it, "NA" when there is no such item
     */
    Map<String, String> getChangeControlFromPidList(Context context, List<String> physicalIds);

    /** @return the physical id of the change action active on the context, "" when none is */
    String getActiveChangeOnContext(Context context);
}
