package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Class SynchronizeHistory is used to access last synchronization timestamp as stored on the relationship connection.
 * First step is retrieving all synchronize statements from the history by calling the mql command
 * print connection $1 select history dump |
 * where $1 is the id of the mapping connection.
 * Second step is extracting the last synchronization statement timestamp
 * from the last element of _SyncHistoryVector.
 */
public class SynchronizeHistory
{
    /**
     * List of synchronization statement, stored in history.
     */

    private final List<String> _SyncHistoryVector = new ArrayList<String>();

    /**
     * Error raised while loading the history, if any.
     */
    private FrameworkException _LoadError = null;

    /**
     * Add a new synchronize statement to the history, using the following mql statement:
     * modify connection $1 add history synchronize
     * @param ctx the ENOVIA <code>Context</code> object
     * @param connIOID Mapping Relationship ID
     */
    public static void addSynchronizeHistoryToMappingRel(matrix.db.Context ctx, String connIOID)
    {
        VPLMIntegTraceUtil.trace(ctx, "SynchronizeHistory.addSynchronizeHistoryToMappingRel");

        try
        {
            String mqlStatement = "modify connection $1 add history synchronize";
            // The id is bound as $1 rather than spliced into the command. A failure is only
            // printed, so callers get no signal of it.
            String resultString = MqlUtil.mqlCommand(ctx, mqlStatement, new String[]{connIOID});
            VPLMIntegTraceUtil.trace(ctx, "MQL result: "+resultString);
        }
        catch (FrameworkException mateExcp)
        {
            mateExcp.printStackTrace();
        }

        VPLMIntegTraceUtil.trace(ctx, "SynchronizeHistory.addSynchronizeHistoryToMappingRel");
    }

    /**
     * Retrieve the last synchronization statement and parse its timestamp using the ENOVIA date format
     * @param argContext ENOVIA context
     * @return the last synchronization timestamp, null if none is found
     */
    public Date getLastSynchronizeTime(final matrix.db.Context argContext) throws MatrixException
    {
        // The markers cut the time text out of the last synchronize history entry.
        final String sTi = "time:";
        final String sCo = "comment:";
        VPLMIntegTraceUtil.trace(argContext, "SynchronizeHistory.getLastSynchronizeTime");
        String sTiMin = null;
        Date result = null;
        if (null != _LoadError)
        {
            throw new MatrixException(_LoadError);
        }
        if (!_SyncHistoryVector.isEmpty())
        {
            // The last kept entry is taken as the latest, relying on the order of the history
            // dump.
            sTiMin = _SyncHistoryVector.get(_SyncHistoryVector.size()-1);  // Get the last statement
            if (null != sTiMin)
            {
                int ti = sTiMin.indexOf(sTi);       // Get 'time' string position
                int co = sTiMin.indexOf(sCo);       // Get 'comment' string position
                if ((ti > 0) && (co > 0))
                {
                    // Skips "time:" plus one space and stops two characters before "comment:".
                    // With "time:" at 20 and "comment:" at 50, this is substring(26, 48).
                    sTiMin = sTiMin.substring(ti+sTi.length()+1, co-2);
                    VPLMIntegTraceUtil.trace(argContext, "Last Sync @:"+sTiMin);

                    // Try to parse date using ENOVIA format
                    final java.text.SimpleDateFormat dateFormat = matrix.util.DateFormatUtil.initDateFormat(argContext);

                    // An empty time text gives null rather than a parse error. A parse failure is
                    // rethrown as MatrixException.
                    if (!sTiMin.isEmpty())
                    {
                        try
                        {
                            result = dateFormat.parse(sTiMin);
                        }
                        catch (java.text.ParseException pe)
                        {
                            throw new MatrixException(pe);
                        }
                    }
                }
            }
        }
        VPLMIntegTraceUtil.trace(argContext, "SynchronizeHistory.getLastSynchronizeTime");
        return result;
    }

    /**
     * SynchronizeHistory Class constructor.
     * @param argContext ENOVIA context
     * @param IDConnec The id of connection from which load the history
     */
    public SynchronizeHistory(final matrix.db.Context argContext, String IDConnec)
    {
        VPLMIntegTraceUtil.trace(argContext, "SynchronizeHistory.SynchronizeHistory");
        try
        {
            String SepStr  = "|";
            String mqlStatement = "print connection $1 select history dump $2";
            // The dump separator "|" makes each history entry one token, split again below on the
            // same character.
            String resultString = MqlUtil.mqlCommand(argContext, mqlStatement, new String[]{IDConnec, SepStr});
            VPLMIntegTraceUtil.trace(argContext, "MQL result: "+resultString);

            // Tokenize it
            final java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(resultString, SepStr);

            while (tokenizer.hasMoreTokens())
            {
                String sToken = tokenizer.nextToken();
                // Only synchronize entries are kept, in dump order. If the MQL fails, the error
                // is kept and getLastSynchronizeTime throws it.
                if (sToken.startsWith("(synchronize)"))
                {
                    _SyncHistoryVector.add(sToken);
                }
            }
        }
        catch (FrameworkException mateExcp)
        {
            mateExcp.printStackTrace();
            _LoadError = mateExcp;
        }
        VPLMIntegTraceUtil.trace(argContext, "SynchronizeHistory.SynchronizeHistory");
    }

    /**
     * Get the PLM Connection Mapping relationship
     * @param argContext ENOVIA context
     * @param argObject ENOVIA object for which the mapping relationship must be found
     * @return PLM Connection Mapping relationship
     */
    private static Map<String, String> getProjectionConnection(Context argContext, BusinessObject argObject) throws MatrixException
    {
        if (null == argContext)
        {
            throw new IllegalArgumentException("invalid input ENOVIA context");
        }
        
        if (null == argObject)
        {
            throw new IllegalArgumentException("invalid input ENOVIA object");
        }
        
        // The mapping relationship name is looked up per object type in the synch parameters.
        final String mappingRelName = VPLMIntegParamObject.getInstance(argContext, "VPLMInteg-SynchParameters", "vplm")
                                                          .getMappingRelation(argContext, FrameworkUtil.getType(argContext, argObject));
        
        final DomainObject businessObject = new DomainObject(argObject);
        
        // The direction of the mapping relationship depends on whether the object is a reference
        boolean isNotRef = !businessObject.isKindOf(argContext, IRPCNaming.TYPE_PLMCOREREFERENCE);

        final StringList slSelect = new StringList(2);
        slSelect.add("id[connection]");
        slSelect.add("originated");

        // The two selects are the keys callers read back. A null map means no mapping connection
        // was found.
        final Map<String, String> result = businessObject.getRelatedObject(argContext, mappingRelName, isNotRef, null, slSelect);
        
        return result;
    }

    /**
     * Update the time stamp of the synchronization of the object identified through the given BO. We first search for the mapping connection associated to this business object.
     * @param argContext ENOVIA context
     * @param argObject ENOVIA object for which the mapping relationship must be found
     * @return true if a mapping relationship was found, false otherwise
     */
    public static boolean updateSynchronizationTimestamp(final Context argContext,
                                                         final BusinessObject argObject) throws MatrixException
    {
        if (null == argContext)
        {
            throw new IllegalArgumentException("invalid input ENOVIA context");
        }
        
        if (null == argObject)
        {
            throw new IllegalArgumentException("invalid input ENOVIA object");
        }

        boolean result = false;
        
        final Map<String, String> conn = getProjectionConnection(argContext, argObject);
        
        if (null != conn)
        {
            // Returns true once a connection is found, even if the history command fails, because
            // that failure is swallowed.
            SynchronizeHistory.addSynchronizeHistoryToMappingRel(argContext, conn.get("id[connection]"));
            result = true;
        }

        return result;
    }

    /**
     * Get the timestamp of the synchronization on the connection for the given business object. We first search for the PLM Connection mapping that projects the
     * Business object.
     * @param argContext ENOVIA context
     * @param argObject ENOVIA object for which the mapping relationship must be found
     * @param argDefaultToOriginated flag telling if we must get the originated timestamp if there is no synchronization statement on the mapping connection
     * @return result the timestamp of the synchronization: null if no mapping relationship is found
     */
    public static Date getSynchronizationTimestamp(final matrix.db.Context argContext,
                                                   final BusinessObject argObject,
                                                   final boolean argDefaultToOriginated) throws MatrixException
    {
        if (null == argContext)
        {
            throw new IllegalArgumentException("invalid input ENOVIA context");
        }
        
        if (null == argObject)
        {
            throw new IllegalArgumentException("invalid input ENOVIA object");
        }
        
        Date result = null;
        
        final Map<String, String> conn = getProjectionConnection(argContext, argObject);
        
        if (null != conn)
        {
            final SynchronizeHistory synch = new SynchronizeHistory(argContext, conn.get("id[connection]"));
            result = synch.getLastSynchronizeTime(argContext);
            
            // The creation timestamp is used only when asked for and when no synchronize entry
            // gave a time. It is parsed with the same ENOVIA date format.
            if ((result == null) && argDefaultToOriginated)
            {
                try
                {
                    result = matrix.util.DateFormatUtil.initDateFormat(argContext).parse(conn.get("originated"));
                }
                catch (java.text.ParseException pe)
                {
                    throw new MatrixException(pe);
                }
            }
        }
        
        return result;
    }

    /**
     * Get the timestamp of the synchronization on the connection for the given object, as
     * {@link #getSynchronizationTimestamp(Context, BusinessObject, boolean)} does for its business object.
     * @param argContext ENOVIA context
     * @param argObject object for which the mapping relationship must be found
     * @param argDefaultToOriginated flag telling if we must get the originated timestamp if there is no synchronization statement on the mapping connection
     * @return result the timestamp of the synchronization: null if no mapping relationship is found
     */
    public static Date getSynchronizationTimestamp(final matrix.db.Context argContext,
                                                   final VPLMBusObject argObject,
                                                   final boolean argDefaultToOriginated) throws MatrixException
    {
        if (null == argObject)
        {
            throw new IllegalArgumentException("invalid input ENOVIA object");
        }

        return getSynchronizationTimestamp(argContext, argObject.getHandlerForADK(), argDefaultToOriginated);
    }
}
