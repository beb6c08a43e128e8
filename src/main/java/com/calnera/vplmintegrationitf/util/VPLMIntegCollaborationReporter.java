package com.calnera.vplmintegrationitf.util;

import com.calnera.vplmintegration.util.SyncReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Report of a collaboration split by root object: every message, error and counter recorded while
 * a root is current, and every message the run writes to its map meanwhile, is kept under that
 * root's id. Nothing is kept for a root while no root is current.
 */
public class VPLMIntegCollaborationReporter {

    /** One root object's part of the report, with its own counters. */
    static final class RootEntry extends SyncReporter {
        final List<String> detailedMessages = new ArrayList<String>();
        final List<String> errorMessages = new ArrayList<String>();
        boolean failed = false;
        boolean logical = false;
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

    /** The map of the run, whose "Report_Message" list the synchronizers write their messages to. */
    Map runMap = null;

    /** How many messages of the run's list are already given to a root. */
    private int runMessagesTaken = 0;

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
        takeRunMessages();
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
        takeRunMessages();
        currentRootId = null;
    }

    /** Marks the structure of the current root as a logical one. */
    public void setLogicalStr() {
        RootEntry entry = current();
        if (entry != null) {
            entry.logical = true;
        }
    }

    private RootEntry current() {
        return currentRootId == null ? null : roots.get(currentRootId);
    }

    void addDetailedMessage(String message) {
        takeRunMessages();
        RootEntry entry = current();
        if (entry != null && message != null) {
            entry.detailedMessages.add(message);
        }
    }

    /** Gives the current root the messages that the run wrote to its map since the last call. */
    private void takeRunMessages() {
        List messages = runMap == null ? null : (List) runMap.get("Report_Message");
        for (; messages != null && runMessagesTaken < messages.size(); runMessagesTaken++) {
            if (current() != null) {
                current().detailedMessages.add(String.valueOf(messages.get(runMessagesTaken)));
            }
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
                entry.incrNumProcessed();
                break;
            case CREATED:
                entry.incrNumCreated();
                break;
            case UPDATED:
                entry.incrNumUpdated();
                break;
            default:
                entry.incrNumDeleted();
                break;
        }
    }

    /** Counts the counters of a nested run under the current root. */
    void merge(SyncReporter reporter) {
        if (current() != null) {
            current().merge(reporter);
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
        takeRunMessages();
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
                Map<String, Object> programMap = new HashMap<String, Object>();
                programMap.put("Report_Message", entry.detailedMessages);
                programMap.put("ROOT_PART_VPMVISIBLE", rootPartVPMVisible);
                status.add(SyncReporter.getMessage(ctx, RESOURCE, SyncReporter.showMessagesReport(entry, programMap)));
            }
            report.put("STATUS", status);
            report.put("DETAILED_REPORT", detailedReport && !odtMode ? new ArrayList<String>(entry.detailedMessages)
                    : new ArrayList<String>());
            report.put("SHORT_REPORT", entry.getShortReport(ctx));
            report.put("ERROR_MESSAGES", new ArrayList<String>(entry.errorMessages));
            report.put("STRUCTURE", entry.logical ? "LOGICAL" : "PHYSICAL");
            reports.put(rootEntry.getKey(), report);
        }
        return reports;
    }
}
