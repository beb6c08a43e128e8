// Stands in for the host server's reconciliation API (plain in-memory stand-in, not the real server).
package com.lanvebex.i3dx.reconciliation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.lanvebex.i3dx.changelog.Scope;

import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;

/** Reconciles logged scopes: keeps, in memory and per store, the scopes it was given. */
public class ReconciliationServices {

    private static final Map<HostStore, List<Scope>> RECONCILED = new WeakHashMap<HostStore, List<Scope>>();

    public ReconciliationServices() {
    }

    public void reconcile(Context context, Scope scope) throws MatrixException, IOException {
        if (scope == null) {
            throw new MatrixException("No scope given to reconcile");
        }
        synchronized (RECONCILED) {
            List<Scope> scopes = RECONCILED.get(HostStore.get());
            if (scopes == null) {
                scopes = new ArrayList<Scope>();
                RECONCILED.put(HostStore.get(), scopes);
            }
            scopes.add(scope);
        }
    }
}
