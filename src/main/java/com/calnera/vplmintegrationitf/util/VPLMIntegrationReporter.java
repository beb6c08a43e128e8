package com.calnera.vplmintegrationitf.util;

import com.calnera.apps.domain.util.i18nNow;
import com.calnera.vplmintegration.util.SyncReporter;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;

/**
 * Reporter of a synchronization or collaboration run. It counts like {@link SyncReporter} (and
 * is one, so it merges into a SyncReporter), and builds the detailed report that the engines
 * return: one entry per root object (kept by {@link #collabReporter}), the "COLLAB_REPORT" entry
 * for the whole run, and the run's status.
 */
public class VPLMIntegrationReporter extends SyncReporter {

    private static final String RESOURCE = "emxVPLMSynchroStringResource";

    /** Whether the engines report per root object through the collaboration reporter. */
    public static boolean isNewReportActive = false;

    /** Report of the run split by root object. */
    public VPLMIntegCollaborationReporter collabReporter;

    /** Whether the detailed messages are kept. */
    private final boolean detailedReport;

    /** Whether the report is for an ODT run. */
    private final boolean odtMode;

    /** Values of the run that the report messages depend on (ROOT_PART_BOMVISIBLE, ...). */
    private final Map<String, String> variables = new LinkedHashMap<String, String>();

    /** Counters of operations by label and type, e.g. "Object control transferred" / "Part". */
    private final Map<String, Map<String, Integer>> syncCounters = new LinkedHashMap<String, Map<String, Integer>>();

    /** Every message added to the report, in order. */
    private final List<String> reportMessages = new ArrayList<String>();

    /** Every error message of the run, in order. */
    private final List<String> runErrors = new ArrayList<String>();

    /** The map of the run, whose "Report_Message" list the synchronizers write their messages to. */
    private Map runMap = null;

    /** A reporter that keeps the detailed messages, not for an ODT run. */
    public VPLMIntegrationReporter() {
        this(true, false);
    }

    /**
     * @param detailedReport whether the detailed messages are kept
     * @param odtMode whether the report is for an ODT run
     */
    public VPLMIntegrationReporter(boolean detailedReport, boolean odtMode) {
        this.detailedReport = detailedReport;
        this.odtMode = odtMode;
        this.collabReporter = new VPLMIntegCollaborationReporter(detailedReport, odtMode);
    }

    /**
     * Makes the messages that the run writes to the map's "Report_Message" list (see
     * {@link SyncReporter#addMessageToReport(String, Map)}) part of the report, under the root that
     * is current when they are written. The first map given stays the run's map.
     */
    public void setResultHash(Map resultHash) {
        if (runMap == null) {
            runMap = resultHash;
            collabReporter.runMap = resultHash;
        }
    }

    /**
     * Reads from the session environment whether the engines report per root object.
     */
    public static void setIsNewReportActive(Context context) {
        isNewReportActive = VPLMIntegrationEnvVariable.isNewReportActive(context);
    }

    // ---------------------------------------------------------------- messages

    /**
     * @param ctx the session
     * @param resourceFile the resource file of the message
     * @param propertyKey the key of the message
     * @param args the values of the message's markers; objects and connections are shown by type,
     *            name and revision
     * @return the message, or the key when the resource has no such message
     */
    public static String getMessage(Context ctx, String resourceFile, String propertyKey, Object... args) {
        return SyncReporter.getMessage(ctx, resourceFile, propertyKey, toStrings(ctx, args));
    }

    /**
     * @param ctx the session
     * @param msgKey the key of the message
     * @param args the values of the message's markers
     * @return the message, or its key when the resource has no such message
     */
    public static String getMessage(Context ctx, VPLMIntegrationConstants.NlsKey msgKey, Object... args) {
        if (null == msgKey) {
            return "Undefined End-User Message.";
        }
        return getMessage(ctx, msgKey.getResourceFile(), msgKey.getPropertyKey(), args);
    }

    private static String[] toStrings(Context ctx, Object[] args) {
        if (args == null) {
            return new String[0];
        }
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof VPLMBusObject) {
                values[i] = getTranslatedTypeNameRevision(ctx, (VPLMBusObject) arg);
            } else if (arg instanceof VPLMBusConnection) {
                values[i] = getTranslatedRelationshipName(ctx, (VPLMBusConnection) arg);
            } else if (arg instanceof BusinessObject) {
                values[i] = SyncReporter.getBOTNRString((BusinessObject) arg);
            } else {
                values[i] = String.valueOf(arg);
            }
        }
        return values;
    }

    private static String language(Context ctx) {
        Locale locale = ctx == null ? null : ctx.getLocale();
        return locale == null ? Locale.ENGLISH.getLanguage() : locale.getLanguage();
    }

    /**
     * @return the translated type, the name and the revision of the object, separated by spaces;
     *         its id when they cannot be read
     */
    public static String getTranslatedTypeNameRevision(Context ctx, VPLMBusObject object) {
        if (object == null) {
            return "";
        }
        try {
            String type = object.getBasicTypeName();
            String name = object.getSelectableValue("name");
            String revision = object.getSelectableValue("revision");
            return i18nNow.getTypeI18NString(type, language(ctx)) + ' ' + name + ' ' + revision;
        } catch (VPLMIntegException e) {
            return object.getIdForADK();
        }
    }

    /** @return the translated type of the connection; its id when it cannot be read */
    private static String getTranslatedRelationshipName(Context ctx, VPLMBusConnection connection) {
        try {
            return i18nNow.getTypeI18NString(connection.getBasicTypeName(), language(ctx));
        } catch (VPLMIntegException e) {
            return connection.getIdForADK();
        }
    }

    /**
     * Adds a resolved message to the report of the current root (through the run's map when it is
     * the map given) and to the "Report_Message" list of the map.
     *
     * @param ctx the session
     * @param programMap the map whose message list also receives the message, may be null
     * @param resourceFile the resource file of the message
     * @param propertyKey the key of the message
     * @param args the values of the message's markers
     * @return the message
     */
    public String addMessageToReport(Context ctx, Map programMap, String resourceFile, String propertyKey, Object[] args) {
        String message = getMessage(ctx, resourceFile, propertyKey, args);
        reportMessages.add(message);
        if (programMap == null || programMap != runMap) {
            collabReporter.addDetailedMessage(message);
        }
        if (programMap != null) {
            SyncReporter.addMessageToReport(message, programMap);
        }
        return message;
    }

    /** Records the exception's message as an error of the run and of the current root. */
    public void addMessageToReportError(Context ctx, Exception exception) {
        String message = exception == null ? null : exception.getMessage();
        if (exception != null && (message == null || message.isEmpty())) {
            message = exception.toString();
        }
        addMessageToReportError(ctx, message);
    }

    /**
     * Records the message as an error of the run and of the current root; an error without text
     * is recorded with the general synchronization failure message.
     */
    public void addMessageToReportError(Context ctx, String message) {
        if (message == null || message.isEmpty()) {
            message = getMessage(ctx, RESOURCE, "emxVPLMSynchro.Error.SyncFailed");
        }
        super.addErrorMessage(message);
        runErrors.add(message);
        collabReporter.addErrorMessage(message);
    }

    /** Records the resolved message as an error of the run and of the current root. */
    public void addMessageToReportError(Context ctx, String resourceFile, String propertyKey, Object[] args) {
        addMessageToReportError(ctx, getMessage(ctx, resourceFile, propertyKey, args));
    }

    @Override
    public void addErrorMessage(String msg) {
        addMessageToReportError(null, msg);
    }

    // ---------------------------------------------------------------- roots, values, counters

    /** Makes the root the one that the following messages and counters belong to. */
    public void setCurrentRootID(String rootId) {
        collabReporter.setCurrentRootID(rootId);
    }

    public void clearCurrentRootID() {
        collabReporter.clearCurrentRootID();
    }

    /** Keeps a value of the run that the result messages depend on, e.g. ROOT_PART_BOMVISIBLE. */
    public void setVarValue(String name, String value) {
        if (name != null) {
            variables.put(name, value);
        }
    }

    /**
     * Adds to the counter of the label for the type.
     *
     * @param label what was counted, e.g. "Object control transferred"
     * @param type the type of the counted entities
     * @param count how many
     */
    public void setSyncCounters(String label, String type, int count) {
        Map<String, Integer> byType = syncCounters.get(label);
        if (byType == null) {
            byType = new LinkedHashMap<String, Integer>();
            syncCounters.put(label, byType);
        }
        Integer previous = byType.get(type);
        byType.put(type, (previous == null ? 0 : previous) + count);
    }

    @Override
    public void incrNumReqFailed() {
        super.incrNumReqFailed();
        collabReporter.markFailed();
    }

    @Override
    public void incrNumProcessed() {
        super.incrNumProcessed();
        collabReporter.count(VPLMIntegCollaborationReporter.Counter.PROCESSED);
    }

    @Override
    public void incrNumCreated() {
        super.incrNumCreated();
        collabReporter.count(VPLMIntegCollaborationReporter.Counter.CREATED);
    }

    @Override
    public void incrNumUpdated() {
        super.incrNumUpdated();
        collabReporter.count(VPLMIntegCollaborationReporter.Counter.UPDATED);
    }

    @Override
    public void incrNumDeleted() {
        super.incrNumDeleted();
        collabReporter.count(VPLMIntegCollaborationReporter.Counter.DELETED);
    }

    @Override
    public void merge(SyncReporter reporter) {
        super.merge(reporter);
        collabReporter.merge(reporter);
        if (reporter instanceof VPLMIntegrationReporter) {
            VPLMIntegrationReporter other = (VPLMIntegrationReporter) reporter;
            runErrors.addAll(other.runErrors);
            reportMessages.addAll(other.reportMessages);
            for (Map.Entry<String, Map<String, Integer>> counter : other.syncCounters.entrySet()) {
                for (Map.Entry<String, Integer> byType : counter.getValue().entrySet()) {
                    setSyncCounters(counter.getKey(), byType.getKey(), byType.getValue());
                }
            }
        } else {
            for (String error : reporter.getErrorMessages()) {
                runErrors.add(error);
            }
        }
    }

    /** @return whether the run had a failed request or an error */
    private boolean isSuccess() {
        return _numReqFailed == 0 && runErrors.isEmpty() && !collabReporter.hasFailedRoot();
    }

    // ---------------------------------------------------------------- reports

    /**
     * The detailed report of the run: an entry per root object id (see
     * {@link VPLMIntegCollaborationReporter}), "COLLAB_REPORT" for the whole run ("STATUS"
     * [SUCCESS or ERROR, message], "ERROR_MESSAGES", "SHORT_REPORT", "SYNC_COUNTERS",
     * "OPERATION_STATUS"), and at the top "OPERATION_STATUS", "ERROR_MESSAGE" when it failed,
     * "RESULT_MESSAGE" (the CATIA result), "Report_Message" (the detailed messages) and "REPORTER"
     * (this reporter).
     *
     * @param ctx the session, for the message language
     * @return the report
     */
    public Map getDetailedMessageReport(Context ctx) {
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.putAll(collabReporter.getRootReports(ctx, variables.get("ROOT_PART_VPMVISIBLE")));

        boolean success = isSuccess();
        List<String> messages = new ArrayList<String>(reportMessages);
        if (runMap != null && runMap.get("Report_Message") instanceof List) {
            // the run's messages, then those of this reporter that were not written to the run's map
            List<String> written = new ArrayList<String>((List<String>) runMap.get("Report_Message"));
            messages = new ArrayList<String>(written);
            for (String message : reportMessages) {
                if (!written.remove(message)) {
                    messages.add(message);
                }
            }
        }
        Map<String, Object> collab = new LinkedHashMap<String, Object>();
        List<String> status = new ArrayList<String>(2);
        status.add(success ? "SUCCESS" : "ERROR");
        status.add(success ? getMessage(ctx, RESOURCE, summaryKey(messages))
                : runErrors.isEmpty() ? getMessage(ctx, RESOURCE, "emxVPLMSynchro.Error.SyncFailed") : runErrors.get(0));
        collab.put("STATUS", status);
        collab.put("ERROR_MESSAGES", new ArrayList<String>(runErrors));
        collab.put("SHORT_REPORT", shortReport(ctx));
        Map<String, Map<String, Integer>> counters = new LinkedHashMap<String, Map<String, Integer>>();
        for (Map.Entry<String, Map<String, Integer>> counter : syncCounters.entrySet()) {
            counters.put(counter.getKey(), new LinkedHashMap<String, Integer>(counter.getValue()));
        }
        collab.put("SYNC_COUNTERS", counters);
        collab.put("OPERATION_STATUS", String.valueOf(success));
        report.put("COLLAB_REPORT", collab);

        report.put("OPERATION_STATUS", String.valueOf(success));
        if (!success) {
            report.put("ERROR_MESSAGE", status.get(1));
        }
        if (!detailedReport || odtMode) {
            messages = new ArrayList<String>();
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("Report_Message", messages);
        report.put("RESULT_MESSAGE", getCatiaResultMessage(ctx, this, resultMap));
        report.put("Report_Message", messages);
        report.put("REPORTER", this);
        return report;
    }

    /** The choice of {@link SyncReporter#showMessagesReport} over the whole run and its messages. */
    private String summaryKey(List messages) {
        Map<Object, Object> programMap = new HashMap<Object, Object>(variables);
        programMap.put("Report_Message", messages);
        return showMessagesReport(this, programMap);
    }

    private List<String> shortReport(Context ctx) {
        List<String> lines = new ArrayList<String>();
        lines.add(_numProcessed + " " + getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjProcessed"));
        lines.add(_numCreated + " " + getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjCreated"));
        lines.add(_numUpdated + " " + getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjUpdated"));
        lines.add(_numDeleted + " " + getMessage(ctx, RESOURCE, "emxVPLMSynchro.Notify.Success.ObjDeleted"));
        for (Map.Entry<String, Map<String, Integer>> counter : syncCounters.entrySet()) {
            for (Map.Entry<String, Integer> byType : counter.getValue().entrySet()) {
                lines.add(byType.getValue() + " " + counter.getKey() + " (" + byType.getKey() + ")");
            }
        }
        return lines;
    }

    /**
     * The counters part of the report sent to CATIA:
     * "requests|failed|processed|created|updated|deleted|".
     */
    public String getCatiaReport(Context ctx) {
        StringBuilder report = new StringBuilder();
        int[] values = { _numRequests, _numReqFailed, _numProcessed, _numCreated, _numUpdated, _numDeleted };
        for (int value : values) {
            report.append(value).append('|');
        }
        return report.toString();
    }

    /**
     * The result sent to CATIA for the run, as {@link SyncReporter#getReportForCATIA209}, from the
     * map of the run completed with the values the reporter was given.
     *
     * @param ctx the session
     * @param reporter the run's reporter
     * @param resultHash the map of the run ("RESOURCE_URL", "Report_Message", ...), not changed
     * @return the result string
     */
    public static String getCatiaResultMessage(Context ctx, VPLMIntegrationReporter reporter, Map resultHash) {
        Map<Object, Object> programMap = new HashMap<Object, Object>();
        if (resultHash != null) {
            programMap.putAll(resultHash);
        }
        for (Map.Entry<String, String> variable : reporter.variables.entrySet()) {
            if (!programMap.containsKey(variable.getKey())) {
                programMap.put(variable.getKey(), variable.getValue());
            }
        }
        if (!programMap.containsKey("Report_Message")) {
            programMap.put("Report_Message", new ArrayList<String>(reporter.reportMessages));
        } else {
            programMap.put("Report_Message", new ArrayList<Object>((List) programMap.get("Report_Message")));
        }
        return reporter.getReportForCATIA209(programMap);
    }

    /**
     * The result of one object synchronized through the API: "OPERATION_STATUS", "ERROR_MESSAGE"
     * when it failed, "STATUS", "ERROR_MESSAGES", "DETAILED_REPORT" (the run's "Report_Message"),
     * "SHORT_REPORT", "RESULT_MESSAGE" and "OBJECT_ID".
     *
     * @param ctx the session
     * @param reporter the reporter of that object's synchronization
     * @param resultHash the map of that object's synchronization
     * @param objectId the object's id
     */
    public static Map getAPICallResultMap(Context ctx, VPLMIntegrationReporter reporter, Map resultHash, String objectId) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        String operationStatus = resultHash == null ? null : (String) resultHash.get("OPERATION_STATUS");
        boolean success = reporter.isSuccess() && !"false".equalsIgnoreCase(operationStatus);
        List<String> errors = new ArrayList<String>(reporter.runErrors);
        String resultError = resultHash == null ? null : (String) resultHash.get("ERROR_MESSAGE");
        if (!success && errors.isEmpty() && resultError != null) {
            errors.add(resultError);
        }
        List<Object> detailed = new ArrayList<Object>();
        if (resultHash != null && resultHash.get("Report_Message") instanceof List) {
            detailed.addAll((List) resultHash.get("Report_Message"));
        }
        List<String> status = new ArrayList<String>(2);
        status.add(success ? "SUCCESS" : "ERROR");
        status.add(success ? getMessage(ctx, RESOURCE, reporter.summaryKey(detailed))
                : errors.isEmpty() ? getMessage(ctx, RESOURCE, "emxVPLMSynchro.Error.SyncFailed") : errors.get(0));

        result.put("OBJECT_ID", objectId);
        result.put("OPERATION_STATUS", String.valueOf(success));
        if (!success) {
            result.put("ERROR_MESSAGE", status.get(1));
        }
        result.put("STATUS", status);
        result.put("ERROR_MESSAGES", errors);
        result.put("DETAILED_REPORT", detailed);
        result.put("SHORT_REPORT", reporter.shortReport(ctx));
        result.put("RESULT_MESSAGE", getCatiaResultMessage(ctx, reporter, resultHash));
        return result;
    }
}
