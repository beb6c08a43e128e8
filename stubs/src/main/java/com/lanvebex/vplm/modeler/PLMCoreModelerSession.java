// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.lanvebex.vplm.commit.CommitRecord;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMActionIdentifier;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * The modeler session of a Context (one per Context). Modeler operations write to the store when
 * they run, so opening and closing the session change nothing; a commit or flush reports the
 * changes the store recorded since the previous one.
 */
public class PLMCoreModelerSession {

    private static final Map<Context, PLMCoreModelerSession> SESSIONS = Collections
            .synchronizedMap(new WeakHashMap<Context, PLMCoreModelerSession>());

    private final Context context;
    private final Map<String, IPLMCoreAbstractModeler> modelers = new HashMap<String, IPLMCoreAbstractModeler>();
    private int committedChanges;
    /** The change the session's modifications run under, from setChangeAction on (null: none). */
    private String changeAction;

    private PLMCoreModelerSession(Context context) {
        this.context = context;
        this.committedChanges = HostStore.get().changes().size();
    }

    /** @return the session of the context, created on first use */
    public static PLMCoreModelerSession getPLMCoreModelerSessionFromContext(Context context)
            throws PLMxModelerException {
        if (context == null) {
            throw new PLMxModelerException("No context to open a modeler session on");
        }
        synchronized (SESSIONS) {
            PLMCoreModelerSession session = SESSIONS.get(context);
            if (session == null) {
                session = new PLMCoreModelerSession(context);
                SESSIONS.put(context, session);
            }
            return session;
        }
    }

    Context getContext() {
        return context;
    }

    /** Opens the session (the session works from its creation on). */
    public void openSession() throws PLMxModelerException {
    }

    /**
     * @param className the class of the modeler, a {@link PLMCoreAbstractModeler} or another
     *            {@link IPLMCoreAbstractModeler}
     * @return the modeler of that class in this session (one instance per class)
     */
    public IPLMCoreAbstractModeler getModeler(String className) throws PLMxModelerException {
        synchronized (modelers) {
            IPLMCoreAbstractModeler modeler = modelers.get(className);
            if (modeler == null) {
                Object created;
                try {
                    created = Class.forName(className).newInstance();
                } catch (ClassNotFoundException e) {
                    throw new PLMxModelerException("Modeler " + className + " is not found", e);
                } catch (InstantiationException e) {
                    throw new PLMxModelerException("Modeler " + className + " cannot be created", e);
                } catch (IllegalAccessException e) {
                    throw new PLMxModelerException("Modeler " + className + " cannot be created", e);
                } catch (LinkageError e) {
                    throw new PLMxModelerException("Modeler " + className + " cannot be loaded", e);
                }
                if (!(created instanceof IPLMCoreAbstractModeler)) {
                    throw new PLMxModelerException(className + " is not a modeler");
                }
                modeler = (IPLMCoreAbstractModeler) created;
                if (modeler instanceof PLMCoreAbstractModeler) {
                    ((PLMCoreAbstractModeler) modeler).attach(this);
                }
                modelers.put(className, modeler);
            }
            return modeler;
        }
    }

    /** @return the read access to the entities */
    public IPLMxCoreAccess getVPLMAccess() {
        return new CoreAccess();
    }

    /**
     * Runs the session's later modifications under the change: the commit report names the change
     * (and the reason) on each record from then on.
     */
    public void setChangeAction(IPLMActionIdentifier action, String reason) throws PLMxModelerException {
        if (action == null || action.getPLMIdentifier() == null) {
            throw new PLMxModelerException("No change to run the modifications under");
        }
        changeAction = action.getPLMIdentifier() + (reason == null || reason.isEmpty() ? "" : " " + reason);
    }

    /** Commits: reports the changes since the previous commit (the session stays usable). */
    public CommitReport commitSession(boolean closeSession) throws PLMxModelerException {
        return flushSession();
    }

    /** Flushes: reports the changes since the previous commit, one record each. */
    public CommitReport flushSession() throws PLMxModelerException {
        List<String> changes = HostStore.get().changes();
        List<CommitRecord> records = new ArrayList<CommitRecord>();
        int from = Math.min(committedChanges, changes.size());
        for (String change : changes.subList(from, changes.size())) {
            records.add(new CommitRecord("SUCCEEDED", "", changeAction == null ? change : change + "\nunder change " + changeAction, "", "", ""));
        }
        committedChanges = changes.size();
        return new CommitReport(records, "", "", new String[0]);
    }

    /** @return the entities of the identifiers (PLM ids, ids or physical ids); others are left out */
    static PLMxJResultSet load(String[] ids) {
        List<PLMxEntityDef> rows = new ArrayList<PLMxEntityDef>();
        if (ids != null) {
            for (String id : ids) {
                PLMxEntityDef entity = PLMxEntityStore.entityOf(PLMxEntityStore.itemOfId(id));
                if (entity != null) {
                    rows.add(entity);
                }
            }
        }
        return new PLMxJResultSet(rows);
    }
}
