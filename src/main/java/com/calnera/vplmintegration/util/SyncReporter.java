package com.calnera.vplmintegration.util;

import com.calnera.apps.domain.util.MessageUtil;
import com.calnera.apps.domain.util.i18nNow;
import com.calnera.apps.framework.ui.UINavigatorUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Accumulates request and object counters for one synchronization and renders them for CATIA or
 * the end user. Every report treats the run as successful only when _numReqFailed is 0 and no
 * error message was added.
 */
public class SyncReporter
{
    protected int         _numRequests           = 0;

    protected int         _numReqFailed          = 0;

    protected int         _numProcessed          = 0;

    protected int         _numCreated            = 0;

    protected int         _numUpdated            = 0;

    protected int         _numDeleted            = 0;

    boolean               _globalSuccess         = false;

    private final List<String> _errorMessages = new ArrayList<String>();

    private final static String           _separator              = "|";

    private final static String           _success                 = "SUCCESS";

    private final static String           _error                   = "ERROR";

    private final static String           _msg_success_notBOMVisible              = "Notify.Success.RootPartNotBOMVisibleMessage";

    private final static String           _msg_success_title                      = "Notify.Success.Title";

    private final static String           _msg_error_title                        = "Notify.Error.Title";

    /**
     * Add the content of (reporter) into this instance
     *
     * @param reporter reporter to be added to this
     */
    public void merge(SyncReporter reporter)
    {
        // Counters are summed, and the argument's messages are appended after the existing ones.
        this._numRequests += reporter._numRequests;
        this._numReqFailed += reporter._numReqFailed;
        this._numProcessed += reporter._numProcessed;

        this._numCreated += reporter._numCreated;
        this._numUpdated += reporter._numUpdated;
        this._numDeleted += reporter._numDeleted;

        this._errorMessages.addAll(reporter._errorMessages);
    }

    public void addErrorMessage(String msg)
    {
        this._errorMessages.add(msg);
    }

    /**
     * Report sent to the CATIA client
     *
     * @return the report string
     */
    public String getReportForCATIA()
    {
        StringBuffer msgBuff = new StringBuffer();

        // Success format is SUCCESS|requests|failed|processed|created|updated|deleted, for example
        // "SUCCESS|3|0|3|1|2|0".
        if (_numReqFailed == 0 && _errorMessages.isEmpty())
        {
            msgBuff.append(_success);
            msgBuff.append(_separator);
            msgBuff.append(_numRequests);
            msgBuff.append(_separator);
            msgBuff.append(_numReqFailed);
            msgBuff.append(_separator);
            msgBuff.append(_numProcessed);
            msgBuff.append(_separator);
            msgBuff.append(_numCreated);
            msgBuff.append(_separator);
            msgBuff.append(_numUpdated);
            msgBuff.append(_separator);
            msgBuff.append(_numDeleted);
        }
        else
        {
            // The error branch lists no object counts. Each message ends with '\n', and with no
            // messages the string ends with the trailing separator.
            msgBuff.append(_error);
            msgBuff.append(_separator);
            msgBuff.append(_numRequests);
            msgBuff.append(_separator);
            msgBuff.append(_numReqFailed);
            msgBuff.append(_separator);
            for (String msg : _errorMessages)
            {
                msgBuff.append(msg);
                msgBuff.append('\n');
            }
        }

        return msgBuff.toString();
    }

    /**
     * Short report shown to the end-user
     *
     * @return the counter lines, empty if any error occurred
     */
    public List<String> getShortReport(Context ctx)
    {
        List<String> resultMsg = new ArrayList<String>(4);

        // Returns four lines in the order processed, created, updated, deleted, or an empty list
        // on any failure.
        if (_numReqFailed == 0 && _errorMessages.isEmpty()) {
            String msgSuffix = UINavigatorUtil.getI18nString("emxVPLMSynchro.Notify.Success.ObjProcessed", "emxVPLMSynchroStringResource",  MessageUtil.getLocale(ctx).getLanguage());
            resultMsg.add(this._numProcessed + " " + msgSuffix);

            msgSuffix = UINavigatorUtil.getI18nString("emxVPLMSynchro.Notify.Success.ObjCreated", "emxVPLMSynchroStringResource",  MessageUtil.getLocale(ctx).getLanguage());
            resultMsg.add(this._numCreated + " " + msgSuffix);

            msgSuffix = UINavigatorUtil.getI18nString("emxVPLMSynchro.Notify.Success.ObjUpdated", "emxVPLMSynchroStringResource",  MessageUtil.getLocale(ctx).getLanguage());
            resultMsg.add(this._numUpdated + " " + msgSuffix);

            msgSuffix = UINavigatorUtil.getI18nString("emxVPLMSynchro.Notify.Success.ObjDeleted", "emxVPLMSynchroStringResource",  MessageUtil.getLocale(ctx).getLanguage());
            resultMsg.add(this._numDeleted + " " + msgSuffix);
        }

        return resultMsg;
    }

    /**
     * List of error messages shown to the end-user
     *
     * @return the error messages, empty if no error occurred
     */
    public List<String> getErrorMessages()
    {
        List<String> resultMsg = new ArrayList<String>(1);

        // The result is a fresh list, so changing it does not alter this reporter.
        if (_numReqFailed != 0 || !_errorMessages.isEmpty()) {
            for (String msg : _errorMessages) {
                resultMsg.add(msg);
            }
        }
        return resultMsg;
    }

    /**
     * Convert the detailed report message using the correct language
     *
     * @param ctx - input ENOVIA context
     * @param programMap - input program map
     */
    public static void convertDetailedReport(Context ctx, Map programMap)
    {
        // Creates the shared list when absent so the later readers of "Report_Message" find it.
        // Entries must be Strings in the "key@arg@arg" form read by getMessage.
        if (!programMap.containsKey("Report_Message"))
        {
            programMap.put("Report_Message", new ArrayList());
        }

        List msgList = (List) programMap.get("Report_Message");

        int msgListSize = msgList.size();

        for (int i = 0; i < msgListSize; i++)
        {
            String msg = (String) msgList.get(i);
            msg = SyncReporter.getMessage(ctx, msg, MessageUtil.getLocale(ctx),
                    "emxVPLMSynchroStringResource");
            // Replaced in place, so order and size are kept.
            msgList.set(i, msg);
        }
    }

    /**
     * Convert the error messages using the correct language
     *
     * @param ctx - input ENOVIA context
     */
    public void convertErrorMessages(Context ctx)
    {
        // Filtered into a separate list so entries are not dropped from the list being iterated.
        // Null and empty messages are removed; order is kept.
        List<String> tmpList = new ArrayList<String>(this._errorMessages.size());

        for (String msg : this._errorMessages)
        {
            if (null != msg && !msg.isEmpty())
            {
              msg = SyncReporter.getMessage(ctx, msg, MessageUtil.getLocale(ctx),
                    "emxVPLMSynchroStringResource");
              tmpList.add(msg);
            }
        }

        this._errorMessages.clear();
        this._errorMessages.addAll(tmpList);
    }

    /**
     * Convenience methods - Add / decr numbers
     *
     */
    public void incrNumRequests()
    {
        this._numRequests++;
    }

    public void decrNumRequests()
    {
        // No lower bound applies. A negative _numReqFailed is still non-zero and so still reports
        // failure.
        this._numRequests--;
    }

    // ----------------------------------------------------------

    public void incrNumReqFailed()
    {
        this._numReqFailed++;
    }

    public void decrNumReqFailed()
    {
        this._numReqFailed--;
    }

    // ----------------------------------------------------------

    public void incrNumProcessed()
    {
        this._numProcessed++;
    }

    public void decrNumProcessed()
    {
        this._numProcessed--;
    }

    // ----------------------------------------------------------

    public void incrNumCreated()
    {
        this._numCreated++;
    }

    public void decrNumCreated()
    {
        this._numCreated--;
    }

    // ----------------------------------------------------------

    public void incrNumUpdated()
    {
        this._numUpdated++;
    }

    public void decrNumUpdated()
    {
        this._numUpdated--;
    }

    // ----------------------------------------------------------

    public void incrNumDeleted()
    {
        this._numDeleted++;
    }

    public void decrNumDeleted()
    {
        this._numDeleted--;
    }

    /**
     * Adds a new message to the detailed report map
     *
     * @param msg - message to be added to the detailedreport
     * @param programMap - program map
     */
    public static void addMessageToReport(String msg, Map programMap)
    {
        if (!programMap.containsKey("Report_Message"))
        {
            programMap.put("Report_Message", new ArrayList());
        }

        List tmpList = (List) programMap.get("Report_Message");
        tmpList.add(msg);
    }

    /**
     * Gets a String representation of the given ENOVIA object (Typologie / Name / Revision)
     *
     * @param boTNR - input ENOVIA object
     * @return the TNR string representation
     */
    public static String getBOTNRString(final BusinessObject boTNR)
    {
        // A null object yields "". Otherwise the result is type, name and revision separated by
        // single spaces, for example "Part P-01 A", read without opening the object.
        if (boTNR == null)
        {
            return "";
        }

        return boTNR.getTypeName() + ' ' + boTNR.getName() + ' ' + boTNR.getRevision();
    }

    /**
     * Adds to the detailed report the message with the given values applied to the token markers
     *
     * @param ctx - input ENOVIA context
     * @param programMap - programMap
     * @param resourceFileName - nls resource file name
     * @param msgKey - property key of the message in the resource file
     * @param args - input arguments
     * @return the message with args applied
     */
    public static String addMessageToReport(Context ctx, Map programMap, String resourceFileName, String msgKey,
            String... args)
    {
        // The resolved text is both appended to the report and returned. With a null context, the
        // initialization text is what gets appended.
        String message = getMessage(ctx, resourceFileName, msgKey, args);
        SyncReporter.addMessageToReport(message, programMap);
        return message;
    }

    /**
     * Adds to the detailed report the message with the given values applied to the token markers
     *
     * @param ctx - input ENOVIA context
     * @param programMap - programMap
     * @param msgKey - nls message key
     * @param args - input arguments
     * @return the message with args applied
     */
    public static String addMessageToReport(Context ctx, Map programMap, VPLMIntegrationConstants.NlsKey msgKey, String... args)
    {
        String message = getMessage(ctx, msgKey.getResourceFile(), msgKey.getPropertyKey(), args);
        SyncReporter.addMessageToReport(message, programMap);
        return message;
    }

    /**
     * Retrieve the String Resource
     *
     * @param ctx - input ENOVIA context
     * @param argName - string resource id, the string must be in the following format: <symbolic name>@<arg1>@<arg2>...
     * @param loc - Input locale
     * @param resourceFileName - nls resource file name
     * @return the message with args applied, or argName if it cannot be resolved
     */
    public static String getMessage(Context ctx, String argName, Locale loc, String resourceFileName)
    {
        String retVal = argName;
        String id = "";
        String[] args = null;
        try
        {
            StringTokenizer strTok = new StringTokenizer(argName, "@");
            // With "Key@P-01@A" there are 3 tokens, so args has length 2 and id is "Key".
            // Consecutive '@' are merged by StringTokenizer, so they never yield empty arguments.
            // If argName has no tokens, the size is -1 and the exception is caught below.
            args = new String[strTok.countTokens() - 1];
            id = strTok.nextToken();
            int idx = 0;
            while (strTok.hasMoreElements())
            {
                args[idx++] = strTok.nextToken();
            }
            // A null locale falls back to the context locale. Any exception, including a bad token
            // count, is printed, and argName is returned unchanged.
            retVal = MessageUtil.getMessage(ctx, null, id, args, null, loc == null ? MessageUtil.getLocale(ctx) : loc,
                    resourceFileName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Retrieves a String message associated to the given NLS key
     *
     * @param ctx - input ENOVIA context
     * @param msgKey - NLS message key
     * @param args - values to be applied to the token markers
     * @return the NLS key string value with token markers replaced by the values in the list
     */
    public static String getMessage(Context ctx, VPLMIntegrationConstants.NlsKey msgKey, String... args)
    {
        if (null == msgKey)
        {
            return "Undefined End-User Message.";
        }
        return getMessage(ctx, msgKey.getResourceFile(), msgKey.getPropertyKey(), args);
    }

    /**
     * Retrieves a String message associated to the given resource file name and property key
     *
     * @param ctx - input ENOVIA context
     * @param resourceFile - resource file imported in Business Modeler
     * @param propertyKey - property to be extracted from the resource file
     * @param args - values to be applied to the token markers
     * @return the NLS key string value with token markers replaced by the values in the list
     */
    public static String getMessage(Context ctx, String resourceFile, String propertyKey, String... args)
    {
        // The context is checked before the key. A lookup failure returns the key itself, so the
        // result is never null.
        if (null == ctx)
        {
            return "Initialization failed. Ensure that you have been granted a VPLM security context";
        }
        else if (null == propertyKey)
        {
            return "Undefined End-User Message.";
        }
        else
        {
            try
            {
                return MessageUtil.getMessage(ctx, null, propertyKey, args, null, MessageUtil.getLocale(ctx),
                        resourceFile);
            }
            catch (Exception e)
            {
                return propertyKey;
            }
        }
    }

    /**
     * Build a message to be put in the report properties
     *
     * @param ctx - input ENOVIA context
     * @param reportMessage - message to report
     * @param bo - object the message refers to, may be null
     * @return the message prefixed with the object id and TNR, or the message alone if bo is null
     * @throws MatrixException
     */
    public static String buildErrorReportMessage(Context ctx, String reportMessage, BusinessObject bo)
            throws MatrixException
    {
        String result = "";
        if (bo == null)
        {
            result = reportMessage;
        }
        else
        {
            // Opened before reading the id, which gives "id|Part P-01 A|message". With no object,
            // the message is returned as is.
            bo.open(ctx);
            result = bo.getObjectId() + _separator + SyncReporter.getBOTNRString(bo) +
                    _separator + reportMessage;
            bo.close(ctx);
        }
        return result;
    }

    /**
     * Report sent to the CATIA client, including the resource URL and the detailed report messages
     *
     * @return the report string
     */
    public String getReportForCATIA209(final Map programMap)
    {
        StringBuffer msgBuff = new StringBuffer();

        String resLinkURL = (String) programMap.get("RESOURCE_URL");

        // This is the same success rule as getReportForCATIA. The error branch reports
        // _errorMessages, never the "Report_Message" list.
        if (_numReqFailed == 0 && _errorMessages.isEmpty())
        {
            String rootPartBOMVisible = (String) programMap.get("ROOT_PART_BOMVISIBLE");

            // The URL always comes first. If "RESOURCE_URL" is absent, StringBuffer writes the
            // text "null" in that field.
            msgBuff.append(resLinkURL);
            msgBuff.append(_separator);
            msgBuff.append(_success);
            msgBuff.append(_separator);
            // The rootPart is NOT BOMVisible : add a message to the user
            if (rootPartBOMVisible != null && rootPartBOMVisible.equals("FALSE"))
            {
                msgBuff.append(_msg_success_notBOMVisible);
            }
            else
            {
                msgBuff.append(_msg_success_title);
            }
            msgBuff.append(_separator);
            msgBuff.append(_numRequests);
            msgBuff.append(_separator);
            msgBuff.append(_numReqFailed);
            msgBuff.append(_separator);
            msgBuff.append(_numProcessed);
            msgBuff.append(_separator);
            msgBuff.append(_numCreated);
            msgBuff.append(_separator);
            msgBuff.append(_numUpdated);
            msgBuff.append(_separator);
            msgBuff.append(_numDeleted);
            msgBuff.append(_separator);

            // Creates the list as a side effect, so programMap must be mutable. Each message is
            // followed by a separator, so the string ends with "|", as in
            // "url|SUCCESS|Notify.Success.Title|2|0|2|1|1|0|msgA|".
            if (!programMap.containsKey("Report_Message"))
            {
                programMap.put("Report_Message", new ArrayList());
            }

            List msgList = (List) programMap.get("Report_Message");

            for (Object msgObj : msgList)
            {
                msgBuff.append(((String)msgObj));
                msgBuff.append(_separator);
            }
        }
        else
        {
            msgBuff.append(resLinkURL);
            msgBuff.append(_separator);
            msgBuff.append(_error);
            msgBuff.append(_separator);
            msgBuff.append(_msg_error_title);
            msgBuff.append(_separator);
            msgBuff.append(_numRequests);
            msgBuff.append(_separator);
            msgBuff.append(_numReqFailed);
            msgBuff.append(_separator);
            for (int i = 0; i < this._errorMessages.size(); i++)
            {
                String msg = this._errorMessages.get(i);
            	msgBuff.append(msg);
                msgBuff.append(_separator);
            }
        }
        return msgBuff.toString();
    }

    /**
     * Resource key of the summary message to display
     *
     * @return the resource key
     */
    public static String showMessagesReport(SyncReporter reporter, final Map programMap)
    {
        int progObjSize = reporter._numProcessed;

        List msgList = (List) programMap.get("Report_Message");

        // An absent or empty report list wins over the processed count and is treated as already
        // synchronized. This method never creates the list.
        if (msgList == null || msgList.isEmpty())
        {
            return "emxVPLMSynchro.Success.SynchroAlreadyDone";
        }
        else if (progObjSize == 1)
        {
            // Only a single processed object is checked, and against ROOT_PART_VPMVISIBLE, not the
            // BOM key read in getReportForCATIA209.
            String rootPartVPMVisible = (String) programMap.get("ROOT_PART_VPMVISIBLE");
            if (rootPartVPMVisible != null && "FALSE".equals(rootPartVPMVisible))
            {
                return "emxVPLMSynchro.Success.RootPartNotVPMVisibleMessage";
            }
        }

        return "emxVPLMSynchro.Success.VPLMSyncSuccess";
    }

    /**
      * Get business object translated type name
      *
      * @param inContext - Input ENOVIA context
      * @param bo - Input ENOVIA object
      * @return  The translated type name
      **/
    public static String getTranslatedTypeName(Context inContext, BusinessObject bo)
    {
        StringBuilder resultBuffer = new StringBuilder();
        boolean shouldClose = false;

        try
        {
            // Only an object opened here is closed afterwards. A caller's open object stays open.
            if (!bo.isOpen())
            {
                bo.open(inContext);
                shouldClose = true;
            }

          String typeName = i18nNow.getTypeI18NString(bo.getTypeName(), inContext.getLocale().getLanguage());
          String name = bo.getName();
          String revision = bo.getRevision();

          // Appended only after all three reads succeed, so the object-id fallback below is never
          // mixed with a partial TNR string.
          resultBuffer.append(typeName).append(' ').append(name).append(' ').append(revision);
        }
        catch (MatrixException e)
        {
            resultBuffer.append(bo.getObjectId());
        }
        finally
        {
            // close the input object
            if (shouldClose)
            {
                try
                {
                    // A close failure is ignored, so it cannot replace the text already built.
                    bo.close(inContext);
                }
                catch (MatrixException e)
                {
                }
            }
        }

        return resultBuffer.toString();
    }
}
