/*
 * Runs a VPLM synchronization on the given object ids and turns its outcome into one
 * pipe-delimited report string, returned as the only element of an Object array. A request naming
 * a non-blank DUMMY_OUTPUT_FILE bypasses synchronization and returns that file's contents.
 * Otherwise the factory's VPLM_Direct engine is initialized with the request parameters plus an
 * IDLIST, executed, and its result map merged with the parameters before formatting. On failure,
 * the reporter's error report is formatted instead, and the engine is finalized whenever it was
 * created.
 */
package com.calnera.vplmintegration.remoteProc;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngine;
import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngineFactory;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;

/**
 * Performs a synchronization and reports the result.
 */
public final class ProceduresServices {
   
   /**
    * Request parameter key whose non-blank value is the path of the file returned for a dummy
    * request.
    */
   private static final String DUMMY_OUTPUT_FILE = "DUMMY_OUTPUT_FILE";

   /** Hidden constructor. */
   private ProceduresServices() {
      super();
   }

   public static Object[] synchronize(Context context, String[] objectId, Map par) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(context, "ProceduresServices.synchronize");  
      String result = null;
      
      try {
         // Dummy requests return before any engine is created, so finalizeSync does not run for
         // them.
         if (isDummyRequest(par)) {
            return getDummyOutput(par);
         }
      } catch (Exception e) {
         throw new VPLMIntegException("VPLM Collab Synchro failed.", e);
      }
      
      
      VPLMIntegSynchronizeEngine engine = null;
      try {
         // Per the factory, VPLM_Direct yields a VPLMIntegSyncManagerVPM; null is still checked
         // for any other outcome.
         engine = VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine(context, "VPLM_Direct");
         if (engine == null) 
            throw new VPLMIntegException("Synchronizer factory returns null.");
            
         try {
            
            // Copies the parameters so adding IDLIST leaves the caller's map untouched; Hashtable
            // rejects null keys and values, so par must hold none.
            final Map allArgs = new Hashtable(par);
            final List idList = Arrays.asList(objectId);
            allArgs.put("IDLIST",idList);
            // Packs the map into the string argument array that initialize takes.
            final String args[] = JPO.packArgs(allArgs);
            
            Map resultMap = null;
            
            try {
                engine.initialize(context, args);
                resultMap = engine.execute(context);
            }
            catch (Exception e1) {
               throw new VPLMIntegException(e1);
            } finally {
              // Report in any case, also when the synchronization failed
              if (null == resultMap) {
                // On failure resultMap is still null, so the report is built from the parameters
                // alone.
                resultMap = new Hashtable(par);
              } else {
                // Parameters override engine entries with the same key.
                resultMap.putAll(par);
              }
              // When execution failed, this result is later replaced in the catch below by the
              // reporter's error report.
              result = processCollabResultForProcService(context,  
                												objectId, 
                												par, 
                												engine, 
                												resultMap);
            }
         }
         catch (Exception e) {
            // Get exception stack trace and serialize it.
            engine.getReporter().addMessageToReportError(context, e);
            // The detailed report gives a non-empty string only if it holds a non-empty
            // COLLAB_REPORT entry.
            result = processCollabResultForProcService(context, objectId, par, engine,
                  engine.getReporter().getDetailedMessageReport(context));
         } finally {
            // Performs cleanup after synchronization.
        	 engine.finalizeSync(context);
         }
      } catch (Exception e) {
          // Also reached when the factory returns null; finalizeSync is not called in that case
          // because the engine was never created.
          result = "Unable to get synchronizer engine: "+e.getMessage();
      }
      VPLMIntegTraceUtil.trace(context, "ProceduresServices.synchronize");
      return new Object[] {result} ;
   }
   
   private static String processCollabResultForProcService(Context context,
															   String[] objectId,
															   Map par,
															   VPLMIntegSynchronizeEngine engine,
															   Map resultMap) throws VPLMIntegException {
	   // Returned as is when COLLAB_REPORT is missing or empty.
	   String finalResult = "";
	   final StringBuffer resultSB = new StringBuffer();
	   final String delimiter = "|";
	   
	   // Collab report
	   Map collabSynchronizationReport = (Map) resultMap.get("COLLAB_REPORT");
	   if (null != collabSynchronizationReport && !collabSynchronizationReport.isEmpty()) {
		   List newDetailedMessageReport = new ArrayList();
           // Only roots whose ADK id is a key of the result map add entries: "NewRoot", the
           // status, the message, then their detailed report.
           for (String oneOid : objectId) {
        	   VPLMBusObject root = new VPLMBusObject(context, oneOid);
        	   if (resultMap.containsKey(root.getIdForADK())) {
        		   Map oneChangeMap = (Map) resultMap.get(root.getIdForADK());
        		   List statusRootObjectList = (List) oneChangeMap.get("STATUS");
        		   // The STATUS list holds the status at index 0 and the message at index 1.
        		   String statusRootObjectS = ((String) statusRootObjectList.get(0)).trim();
                   newDetailedMessageReport.add("NewRoot");
        		   newDetailedMessageReport.add(statusRootObjectS);
                   // On success, prefix the message with the translated type, name and revision
                   if (statusRootObjectS.equals("SUCCESS") ) {
                	  String transID = VPLMIntegrationReporter.getTranslatedTypeNameRevision (context, root );
                	  newDetailedMessageReport.add(transID+" " + ((String) statusRootObjectList.get(1)).trim());
                   } else {
                	   newDetailedMessageReport.add(((String) statusRootObjectList.get(1)).trim());
                   }
                   newDetailedMessageReport.addAll((List) oneChangeMap.get("DETAILED_REPORT"));
           }}
           
        	   List errorMessageList = (List) collabSynchronizationReport.get("ERROR_MESSAGES");
        	   String statusS = ((String) ((List) collabSynchronizationReport.get("STATUS")).get(0)).trim();  
        	   // Example: status "SUCCESS", RESOURCE_URL "u" and CATIA report "r" give
        	   // "NEW|SUCCESS|u|r"; no delimiter follows the CATIA report, so DETAILEDMSG is
        	   // appended directly after it.
        	   resultSB.append("NEW");
        	   resultSB.append(delimiter);
        	   resultSB.append(statusS);
        	   resultSB.append(delimiter);
        	   resultSB.append(((String) par.get("RESOURCE_URL")));
        	   resultSB.append(delimiter);
        	   String crResult = engine.getReporter().getCatiaReport(context);
        	   resultSB.append(crResult);

	           // Error messages replace the detailed messages; detailed messages are sent only
	           // when there are no errors and DETAILED_REPORT is "true" in any case.
	           if (errorMessageList.isEmpty()) {
	        	   // Add detailed message list when report is OK and it's requested
				   if ("true".equalsIgnoreCase((String) par.get("DETAILED_REPORT"))) {
					   resultSB.append("DETAILEDMSG");
					   resultSB.append(delimiter);
					   // Every message is followed by a delimiter, so the string then ends with
					   // "|".
					   for (Iterator messageIterator = newDetailedMessageReport.iterator(); messageIterator.hasNext();) {
						   String message = (String) messageIterator.next();
						   resultSB.append(message);
						   resultSB.append(delimiter);
					   }
				   }

			   } else {
				   resultSB.append("DETAILEDMSG");
				   resultSB.append(delimiter);
				   for (Iterator messageIterator = errorMessageList.iterator(); messageIterator.hasNext();) {
					   String message = (String) messageIterator.next();
					   resultSB.append(message);
					   resultSB.append(delimiter);
				   }
			   }
			 
	           finalResult  = resultSB.toString();
	   }
	   return finalResult;
   }


	// A dummy request is recognized by the presence of the DUMMY_OUTPUT_FILE parameter.
	private static boolean isDummyRequest(Map reqInfo) {
		String reportFile = (String) reqInfo.get(DUMMY_OUTPUT_FILE);
		// A blank or whitespace-only path does not count as a dummy request.
		return reportFile != null && !reportFile.trim().isEmpty();
	}

	// A dummy request answers with the content of the given file.
	private static Object[] getDummyOutput(Map reqInfo) {
		String result = "";
		try {
			String reportFile = (String) reqInfo.get(DUMMY_OUTPUT_FILE);
			if (reportFile != null && !reportFile.trim().isEmpty()) {
				StringBuffer sb = new StringBuffer(1000);
				// FileReader decodes with the platform default charset.
				BufferedReader reader = new BufferedReader(new FileReader(reportFile));
				char[] chars = new char[1024];
				try {
					int numRead = 0;
					while ((numRead = reader.read(chars)) != -1) {
						sb.append(String.valueOf(chars, 0, numRead));
						chars = new char[1024];
					}
				}
				finally {
					reader.close();
				}
				result = sb.toString();
			}
		} catch (IOException ex) {
			// A read failure is only traced, and an empty string is returned.
			VPLMIntegTraceUtil.trace(null, "Dummy request failed: " + ex.toString());
		}
		return new Object[] { result };
	}
}
