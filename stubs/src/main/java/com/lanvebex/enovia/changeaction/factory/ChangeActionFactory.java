// Stands in for the host server's change action API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.changeaction.factory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * Gives the change action services of the store. An item is under the control of a change action
 * when a connection links it with a business object of type "Change Action" (or a derived type).
 */
public final class ChangeActionFactory {

    private static final String CHANGE_ACTION = "Change Action";

    private ChangeActionFactory() {
    }

    public static IChangeActionServices CreateChangeActionFactory() {
        return new StoreChangeActions();
    }

    private static final class StoreChangeActions implements IChangeActionServices {

        @Override
        public Map<String, String> getChangeControlFromPidList(Context context, List<String> physicalIds) {
            HostStore store = HostStore.get();
            Map<String, String> result = new LinkedHashMap<String, String>();
            if (physicalIds == null) {
                return result;
            }
            for (String pid : physicalIds) {
                HostStore.Item item = store.find(pid);
                if (item == null) {
                    result.put(pid, "NA");
                    continue;
                }
                String change = "NONE";
                for (HostStore.Conn conn : store.connections()) {
                    String other = conn.fromId.equals(item.id) ? conn.toId : conn.toId.equals(item.id) ? conn.fromId : null;
                    HostStore.Item end = other == null ? null : store.find(other);
                    if (end != null && !end.isConnection() && store.isKindOf(end.type, CHANGE_ACTION)) {
                        change = end.physicalId;
                        break;
                    }
                }
                result.put(pid, change);
            }
            return result;
        }

        /** The stand-in has no way to make a change action active on a context, so none ever is. */
        @Override
        public String getActiveChangeOnContext(Context context) {
            return "";
        }
    }
}
