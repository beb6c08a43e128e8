package com.calnera.vplmintegrationitf.util;

import com.calnera.vplmintegration.util.SyncReporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Report of a collaboration split by root object: every message, error and counter recorded while
 * a root is current is kept under that root's id. Nothing is kept for a root while no root is
 * current.
 */
public class VPLMIntegCollaborationReporter {

    /** One root object's part of the report. */
    static final class RootEntry {
        final List<String> detailedMessages = new ArrayList<String>();
        final List<String> errorMessages = new ArrayList<String>();
        boolean failed = false;
        boolean logical = false;
        int numProcessed = 0;
        int numCreated = 0;
        int numUpdated = 0;
        int numDeleted = 0;
    }

    /** Counters of a root entry. */
    enum Counter {
        PROCESSED, CREATED, UPDATED, DELETED
    }

    private static final String RESOURCE = "emxVPLMSynchroStringResource";

    /** Whether the detailed messages are kept (only the errors and counters otherwise). */
    private final boolean detailedReport;

    /** Whether the report is for an ODT run, which keeps only statuses, errors and counters. */
    private final boolean odtMode;

    private final Map<String, RootEntry> roots = new LinkedHashMap<String, RootEntry>();

    private String currentRootId = null;

    public VPLMIntegCollaborationReporter(boolean detailedReport, boolean odtMode) {
        this.detailedReport = detailedReport;
        this.odtMode = odtMode;
    }

    /**
     * Makes the root the one that the following messages and counters are recorded for.
     *
     * @param rootId id of the root object, "" or null for no root
     */
    public void setCurrentRootID(String rootId) {
        if (rootId == null || rootId.isEmpty()) {
            currentRootId = null;
            return;
        }
        currentRootId = rootId;
        if (!roots.containsKey(rootId)) {
            roots.put(rootId, new RootEntry());
        }
    }

    /** Ends the recording for the current root. */
    public void clearCurrentRootID() {
        currentRootId = null;
    }

    /** Marks the structure of the current root as a logical one. */
    public void setLogicalStr() {
        RootEntry entry = current();
        if (entry != null) {
            entry.logical = true;
        }
    }

    /** @return the current root id, null when none */
    String getCurrentRootID() {
        return currentRootId;
    }

    private RootEntry current() {
        return currentRootId == null ? null : roots.get(currentRootId);
    }

    void addDetailedMessage(String message) {
        RootEntry entry = current();
        if (entry != null && detailedReport && !odtMode && message != null) {
            entry.detailedMessages.add(message);
        }
    }

    void addErrorMessage(String message) {
        RootEntry entry = current();
        if (entry != null) {
            entry.failed = true;
            if (message != null && !message.isEmpty()) {
                entry.errorMessages.add(message);
            }
        }
    }

    void markFailed() {
        RootEntry entry = current();
        if (entry != null) {
            entry.failed = true;
        }
    }

    void count(Counter counter) {
        RootEntry entry = current();
        if (entry == null) {
            return;
        }
        switch (counter) {
            case PROCESSED:
                entry.numProcessed++;
                break;
            case CREATED:
                entry.numCreated++;
                break;
            case UPDATED:
                entry.numUpdated++;
                break;
            default:
                entry.numDeleted++;
                break;
        }
    }

    /** @return whether a root recorded a failure */
    boolean hasFailedRoot() {
        for (RootEntry entry : roots.values()) {
            if (entry.failed) {
                return true;
            }
        }
        return false;
    }

    /**
     * The report of each root, by root id: "STATUS" [SUCCESS or ERROR, message], "DETAILED_REPORT"
     * (messages), "SHORT_REPORT" (counter lines), "ERROR_MESSAGES" and "STRUCTURE" (LOGICAL or
     * PHYSICAL).
     *
     * @param ctx the session, for the message language
     * @param rootPartVPMVisible the ROOT_PART_VPMVISIBLE value of the run, may be null
     */
    Map<String, Map<String, Object>> getRootReports(Context ctx, String rootPartVPMVisible) {
        Map<String, Map<String, Object>> reports = new LinkedHashMap<String, Map<String, Object>>();
        for (Map.Entry<String, RootEntry> rootEntry : roots.entrySet()) {
            RootEntry entry = rootEntry.getValue();
            Map<String, Object> report = new LinkedHashMap<String, Object>();
            List<String> status = new ArrayList<String>(2);
            if (entry.failed) {
                status.add("ERROR");
                status.add(entry.errorMessages.isEmpty()
                        ? SyncReporter.getMessage(ctx, RESOURCE, "emxVPLMSynchro.Error.SyncFailed")
                        : entry.errorMessages.get(0));
            } else {
                status.add("SUCCESS");
                status.add(SyncReporter.getMessage(ctx, RESOURCE, successKey(entry, rootPartVPMVisible)));
            }
            report.put("STATUS", status);
            report.put("DETAILED_REPORT", new ArrayList<String>(entry.detailedMessages));
            report.put("SHORT_REPORT", shortReport(ctx, entry));
            report.put("ERROR_MESSAGES", new ArrayList<String>(entry.errorMessages));
            report.put("STRUCTURE", entry.logical ? "LOGICAL" : "PHYSICAL");
            reports.put(rootEntry.getKey(), report);
        }
        return reports;
    }

    /** The same choice as {@link SyncReporter#showMessagesReport}, for one root. */
    private static String successKey(RootEntry entry, String rootPartVPMVisible) {
        if (entry.numProcessed == 0 && entry.numCreated == 0 && entry.numUpdated == 0 && entry.numDeleted == 0
                && entry.detailedMessages.isEmpty()) {
            return "emxVPLMSynchro.Success.SynchroAlreadyDone";
        }
        if (entry.numProcessed == 1 && "FALSE".equals(rootPartVPMVisible)) {
            return "emxVPLMSynchro.Success.RootPartNotVPMVisibleMessage";
        }
        return "emxVPLMSynchro.Success.VPLMSyncSuccess";
    }

    private static List<String> shortReport(Context ctx, RootEntry entry) {
        List<String> lines = new ArrayList<String>(4);
        lines.add(entry.numProcessed + " " + SyncReporter.getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjProcessed"));
        lines.add(entry.numCreated + " " + SyncReporter.getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjCreated"));
        lines.add(entry.numUpdated + " " + SyncReporter.getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjUpdated"));
        lines.add(entry.numDeleted + " " + SyncReporter.getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjDeleted"));
        return lines;
    }
}
