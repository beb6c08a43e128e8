// Stands in for the host server's change log API (plain in-memory stand-in, not the real server).
package com.lanvebex.i3dx.changelog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/** Logs user facts, in memory, per store (a new store starts with an empty log). */
public class ChangeLogService {

    private static final Map<HostStore, List<Userfact>> LOGS = new WeakHashMap<HostStore, List<Userfact>>();

    public ChangeLogService() {
    }

    /** Appends the facts to the log of the store; @return the scope that holds just these facts */
    public Scope logUserfacts(Context context, List<Userfact> userfacts) throws MatrixException {
        if (userfacts == null) {
            throw new MatrixException("No user facts given to log");
        }
        for (Userfact fact : userfacts) {
            if (fact == null) {
                throw new MatrixException("A user fact to log is missing");
            }
        }
        synchronized (LOGS) {
            List<Userfact> log = LOGS.get(HostStore.get());
            if (log == null) {
                log = new ArrayList<Userfact>();
                LOGS.put(HostStore.get(), log);
            }
            log.addAll(userfacts);
        }
        return new Scope(userfacts);
    }
}
