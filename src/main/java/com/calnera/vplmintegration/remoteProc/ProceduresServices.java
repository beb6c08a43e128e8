/*
 * Runs a collaborative synchronization engine over a set of business object ids and returns one
 * pipe-separated report string, wrapped in a one-element Object array. When the options carry a
 * non-blank DUMMY_OUTPUT_FILE path, the engine is skipped and that file's text is returned
 * instead. Otherwise synchronize copies the options, adds the id list, packs them for the engine,
 * and calls initialize then execute, with finalizeSync at the end. The engine result, merged with
 * the options, is formatted by processCollabResultForProcService. Most failures become reporter
 * messages or an error string rather than exceptions.
 */
package com.calnera.vplmintegration.remoteProc;

import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.engine.MDCollabSynchronizeEngineFactory;
import com.calnera.vplmintegration.engine.MdCollabSynchronizeEngine;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;

public final class ProceduresServices {

    /**
     * Option key whose value is a file path; a non-blank value also marks the request as a dummy
     * request.
     */
    private static final String DUMMY_OUTPUT_FILE = "DUMMY_OUTPUT_FILE";

    private ProceduresServices() {
        // Utility
    }

    /**
     * Runs the "VPLM_Direct" synchronizer engine on the given ids and returns the formatted collab report.
     */
    public static Object[] synchronize(Context context, String[] busIds, Map options) throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(context, "ProceduresServices.synchronize");

        String result;

        try {
            // The dummy check runs before any engine lookup. A failure here, such as a
            // ClassCastException from a non-String value, is wrapped and thrown; it is not turned
            // into a result string.
            if (isDummyRequest(options)) {
                return getDummyOutput(options);
            }
        } catch (Exception e) {
            throw new VPLMIntegException("VPLM Collab Synchro failed.", e);
        }

        result = "";

        try {
            MdCollabSynchronizeEngine collabSynchro = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context, "VPLM_Direct");
            if (collabSynchro == null) {
                throw new VPLMIntegException("Synchronizer factory returns null.");
            }

            Map resultCollab = null;
            try {
                // create a Hastable.
                Map argsMap = new Hashtable(options);
                argsMap.put("IDLIST", Arrays.asList(busIds));

                // pack all keys and values into String array.
                String[] params = JPO.packArgs(argsMap);

                try {
                    collabSynchro.initialize(context, params);
                    resultCollab = collabSynchro.execute(context);
                }
                catch (Exception e) {
                    throw new VPLMIntegException(e);
                }

                finally {
                    if (resultCollab == null) {
                        // Exception -> no result available
                        resultCollab = new Hashtable(options);
                    }
                    else {
                        // mix result with options.
                        resultCollab.putAll(options);
                    }

                    result = processCollabResultForProcService(context, busIds, options, collabSynchro, resultCollab);
                }

            } catch(Exception e) {
                MdNavBusCollabFactory.getReporter(context).addMessageToReportError(context, e);
                // The reporter's detailed message report replaces the engine result, and it is
                // formatted the same way as a normal result.
                resultCollab = MdNavBusCollabFactory.getReporter(context).getDetailedMessageReport(context);
                result = processCollabResultForProcService(context, busIds, options, collabSynchro, resultCollab);

            } finally {
                collabSynchro.finalizeSync(context);
            }

        } catch (Exception e) {
            // Covers a null or failing engine factory, and exceptions from finalizeSync or from
            // the second formatting pass. For example, a null engine gives "Unable to get
            // synchronizer engine: " followed by the exception message.
            result = "Unable to get synchronizer engine: " + e.getMessage();
        }

        VPLMIntegTraceUtil.trace(context, "ProceduresServices.synchronize");

        return new Object[] {
            result
        };
    }

    /**
     * Formats the collab result map into a "|" separated string.
     *
     * @param context
     * @param busIds  the PLM Ids from which to query for results.
     * @param options
     * @param collabSynchro
     * @param resultCollab
     * @return the formatted result, or an empty string if there is no collab report
     * @throws VPLMIntegException
     */
    private static String processCollabResultForProcService(Context context
                                                           ,String[] busIds
                                                           ,Map options
                                                           ,MdCollabSynchronizeEngine collabSynchro
                                                           ,Map resultCollab
                                                           ) throws VPLMIntegException {

        String result = "";
        StringBuffer formatResult = new StringBuffer();
        String sep = "|";

        // COLLAB_REPORT supplies the overall status and error messages. The per-id entries are
        // read from the outer map.
        final Map collabMap = (Map) resultCollab.get("COLLAB_REPORT");

        // Nothing to do without a collab report.
        //
        if (null == collabMap || collabMap.isEmpty()) {
            return result;
        }

        List<String> detailedList = new ArrayList<String>();
        // Each id whose getIdForADK key is present adds "NewRoot", its status, a message, then its
        // DETAILED_REPORT entries. Its STATUS list must hold at least two elements.
        for (String plmid : busIds) {
            VPLMBusObject vObj = new VPLMBusObject(context, plmid);
            if (resultCollab.containsKey(vObj.getIdForADK())) {
                Map resMap = (Map) resultCollab.get(vObj.getIdForADK());
                List<String> entryCollabList = (List<String>) resMap.get("STATUS");
                String root = entryCollabList.get(0).trim();
                detailedList.add("NewRoot");
                detailedList.add(root);
                if (root.equals("SUCCESS")) {
                    // Prefix with the translated type, name and revision.
                    detailedList.add(VPLMIntegrationReporter.getTranslatedTypeNameRevision(context, vObj) + " " + entryCollabList.get(1).trim());
                } else {
                    detailedList.add(entryCollabList.get(1).trim());
                }
                detailedList.addAll((List) resMap.get("DETAILED_REPORT"));
            }
        }

        List<String> detailedError = (List<String>) collabMap.get("ERROR_MESSAGES");

        List<String> entryList = (List<String>) collabMap.get("STATUS");
        String root = entryList.get(0).trim();
        // The layout is NEW|status|url|catiaReport, with no separator after the Catia report. For
        // example, status S, url U, report R and detail entries a and b give
        // "NEW|S|U|RDETAILEDMSG|a|b|". A missing RESOURCE_URL is appended as "null".
        formatResult.append("NEW");
        formatResult.append(sep);
        formatResult.append(root);
        formatResult.append(sep);
        formatResult.append((String) options.get("RESOURCE_URL"));

        formatResult.append(sep);
        formatResult.append(MdNavBusCollabFactory.getReporter(context).getCatiaReport(context));

        // ERROR_MESSAGES must be non-null. When it has entries, they are written whatever
        // DETAILED_REPORT says. Otherwise the per-id list is written only when that option equals
        // "true", ignoring case.
        if (detailedError.isEmpty()) {
            String detailedMsg = (String) options.get("DETAILED_REPORT");
            if ("true".equalsIgnoreCase(detailedMsg)) {
                formatResult.append("DETAILEDMSG");
                formatResult.append(sep);
                for (String msg : detailedList) {
                    formatResult.append(msg);
                    formatResult.append(sep);
                }
            }
        } else {
            formatResult.append("DETAILEDMSG");
            formatResult.append(sep);
            for (String msg : detailedError) {
                formatResult.append(msg);
                formatResult.append(sep);
            }
        }
        result = formatResult.toString();

        return result;
    }

    /**
     * A dummy request is flagged by a non blank "DUMMY_OUTPUT_FILE" in the option map.
     */
    private static boolean isDummyRequest(Map options) {
        String filePath = (String) options.get(DUMMY_OUTPUT_FILE);
        // Whitespace-only paths count as blank, so "  " is not a dummy request.
        return filePath != null && !filePath.trim().isEmpty();
    }

    /**
     * Reads the whole file in 1024-char chunks using FileReader's platform default charset. On an
     * IOException the error is traced and an empty string is returned.
     */
    private static Object[] getDummyOutput(Map options) {
        String result = "";
        try {
            String filePath = (String) options.get(DUMMY_OUTPUT_FILE);
            if (filePath != null && !filePath.trim().isEmpty()) {
                StringBuffer buf = new StringBuffer(1000);
                BufferedReader in = new BufferedReader(new FileReader(filePath));
                try {
                    char[] cbuf = new char[1024];
                    int cread = -1;
                    while ((cread = in.read(cbuf)) != -1) {
                        buf.append(String.valueOf(cbuf, 0, cread));
                        cbuf = new char[1024];
                    }
                }
                finally {
                    // Closing in finally releases the file even when a read throws.
                    in.close();
                }
                result = buf.toString();
            }
        } catch (IOException e) {
            VPLMIntegTraceUtil.trace(null, "Dummy request failed: " + e.toString());
        }
        return new Object[] {
                result
        };
    }

}
