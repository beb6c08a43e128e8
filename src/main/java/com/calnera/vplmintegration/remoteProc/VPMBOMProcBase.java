/*
 * Runs a procedure through reflection as a processor function. The class and method come from two
 * fields, which a subclass sets in setBindings, and are looked up as a static method taking a
 * Context, a String array of ids and a Map of options. doInvoke checks the two incoming arguments,
 * turns ids without a dot into physical ids and parses "key=value" options. It then chooses the
 * context for the call: a frame context with a reset role when the clone-for-write setting is on,
 * otherwise the caller's context. The returned value is traced and handed back as the only element
 * of a list.
 */
package com.calnera.vplmintegration.remoteProc;

import com.lanvebex.i3dx.core.interfaces.ExecuteProcessorFunction;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Subclasses supply setBindings, which doInvoke calls before anything reads _className or
 * _methodName; a subclass that leaves them untouched keeps the defaults below.
 */
public abstract class VPMBOMProcBase implements ExecuteProcessorFunction {
    protected String _className  = "com.lanvebex.smaslm.matrix.server.ProceduresServices";
    protected String _methodName = "synchronize";

    protected abstract void setBindings();

    public List<?> doInvoke(Context context, List<?> jArgs) throws Exception {
        List<Object> result = new ArrayList<>();

        try {
            VPLMIntegTraceUtil.trace(null, ">> VPMBOMProcBase.doInvoke");

            Object args[] = null;
            Map options = new HashMap();
            setBindings();

            //
            // Check method Arguments
            //
            if (jArgs == null || jArgs.size() != 2) {
                // This and the other argument errors are thrown inside the try, so the catch at
                // the end wraps them in a further VPLMIntegException.
                throw new VPLMIntegException("Invalid input arguments to procedure.");
            }

            if (!(jArgs.get(0) instanceof Object[])) {
                throw new VPLMIntegException("Invalid input arguments to procedure. First argument should be an array of  Business Object Ids.");
            }

            // args and BOIds are the same array as the caller's first argument, so the assignment
            // to args[0] below replaces the caller's first element with the converted id array.
            args = (Object[]) jArgs.get(0);

            Object[] BOIds = (Object[])jArgs.get(0);

            // Test the PLM Ids first
            //
            if (BOIds.length != 0) {

                String[] busIds = new String[BOIds.length];

                for (int i = 0; i < BOIds.length; i++) {

                    // Ids containing "." are kept as they are, others are converted to physical ids.
                    //
                    if (BOIds[i].toString().contains(".")) {
                        busIds[i] = BOIds[i].toString();
                    } else {
                        // For example, an id "a.b" is passed on unchanged, while an id with no dot
                        // goes through getPhysicalIdFromPLMID.
                        busIds[i] = MdCollabVPMUtil.getPhysicalIdFromPLMID(BOIds[i].toString());
                    }
                }



                // Only args[0] is used afterwards, so the reflective call receives the whole
                // converted String array as its id parameter.
                args[0] = busIds;
            } else {
                // An empty id array still yields an empty String array as the id parameter rather
                // than null.
                args = new Object[] { new String[0] };
            }

            // This check runs after the id conversion, so an invalid option array is detected only
            // once the ids have been converted.
            if (!(jArgs.get(1) instanceof String[])) {
                throw new VPLMIntegException("Invalid input arguments to procedure. Second argument should be option string array.");
            }

            String[] ooptions = (String[])jArgs.get(1);

            for (String option: ooptions) {
                // Options split at the first '=': "mode=a=b" gives key "mode" and value "a=b";
                // entries without '=' are dropped, and a repeated key keeps its last value.
                int equIndex = option.indexOf('=');
                if (equIndex > -1) {
                    options.put(option.substring(0, equIndex), option.substring(equIndex + 1));
                }
            }

            Object resultReflect = null;

            if (VPLMIntegrationEnvVariable.isCloneContextforWriteActive(context)) {

                Context c = context;

                // Only with an active transaction of type 1 does the call move to the frame
                // context; otherwise c stays the caller's context.
                if (context.isTransactionActive() && (context.getTransactionType() == 1)) {
                    c = cloneContextAndResetRole(context);
                    VPLMIntegTraceUtil.traceMethodCall(context,  "VPMBOMProcBase.doInvoke", "context.getFrameContext", new Object[0]);
                }

                VPLMIntegTraceUtil.trace(context, "=====");
                VPLMIntegTraceUtil.trace(context, "And the cloneContext is..." + c.toString());
                VPLMIntegTraceUtil.trace(context, "getApplication: " + c.getApplication());
                VPLMIntegTraceUtil.trace(context, "getClientHost: " + c.getClientHost());
                VPLMIntegTraceUtil.trace(context, "getIPAddress: " + c.getIPAddress());
                VPLMIntegTraceUtil.trace(context, "getMACAddress: " + c.getMACAddress());
                VPLMIntegTraceUtil.trace(context, "getProtocol: " + c.getProtocol());
                VPLMIntegTraceUtil.trace(context, "getProperties: " + c.getProperties());
                VPLMIntegTraceUtil.trace(context, "getRole: " + c.getRole());
                VPLMIntegTraceUtil.trace(context, "getServerTime: " + c.getServerTime());
                VPLMIntegTraceUtil.trace(context, "getServerType: " + c.getServerType());
                VPLMIntegTraceUtil.trace(context, "getUser: " + c.getUser());
                VPLMIntegTraceUtil.trace(context, "=====");
                VPLMIntegTraceUtil.trace(context, "getSession().getHost(): " + c.getSession().getHost());

                Class reflectClass = Class.forName(_className);
                Method[] modelFileNamePath = new Method[1];
                modelFileNamePath[0] = reflectClass.getMethod(_methodName, new Class[] {
                        Context.class, String[].class, Map.class
                });
                // The null target requires a static method; exceptions it throws arrive wrapped in
                // an InvocationTargetException and are wrapped again by the catch at the end.
                resultReflect = modelFileNamePath[0].invoke(null, new Object[] {
                        c, args[0], options
                });
            }
            else {
                // Without the clone setting, an active transaction of type 1 is committed and a
                // new one started on the same context, so work done before the call stays
                // committed even if the procedure fails.
                if (context.isTransactionActive() && (context.getTransactionType() == 1)) {
                    context.commit();
                    context.start(true);
                    VPLMIntegTraceUtil.traceMethodCall(context,  "VPMBOMProcBase.doInvoke", "context.getFrameContext", new Object[0]);
                }

                VPLMIntegTraceUtil.trace(context, "=====");
                VPLMIntegTraceUtil.trace(context, "And the cloneContext is..." + context.toString());
                VPLMIntegTraceUtil.trace(context, "getApplication: " + context.getApplication());
                VPLMIntegTraceUtil.trace(context, "getClientHost: " + context.getClientHost());
                VPLMIntegTraceUtil.trace(context, "getIPAddress: " + context.getIPAddress());
                VPLMIntegTraceUtil.trace(context, "getMACAddress: " + context.getMACAddress());
                VPLMIntegTraceUtil.trace(context, "getProtocol: " + context.getProtocol());
                VPLMIntegTraceUtil.trace(context, "getProperties: " + context.getProperties());
                VPLMIntegTraceUtil.trace(context, "getRole: " + context.getRole());
                VPLMIntegTraceUtil.trace(context, "getServerTime: " + context.getServerTime());
                VPLMIntegTraceUtil.trace(context, "getServerType: " + context.getServerType());
                VPLMIntegTraceUtil.trace(context, "getUser: " + context.getUser());
                VPLMIntegTraceUtil.trace(context, "=====");
                VPLMIntegTraceUtil.trace(context, "getSession().getHost(): " + context.getSession().getHost());

                Class reflectClass = Class.forName(_className);
                Method[] modelFileNamePath = new Method[1];
                modelFileNamePath[0] = reflectClass.getMethod(_methodName, new Class[] {
                        Context.class, String[].class, Map.class
                });
                resultReflect = modelFileNamePath[0].invoke(null, new Object[] {
                        context, args[0], options
                });
            }

            // For an array result only its first element is shown here; the element-by-element
            // listing follows.
            VPLMIntegTraceUtil.trace(context, "\nJAVA PROC Called: " + ((resultReflect instanceof Object[] && ((Object[])resultReflect).length > 0) ? String.valueOf(((Object[])resultReflect)[0]) : String.valueOf(resultReflect)));
            VPLMIntegTraceUtil.trace(context, "class:\t" + _className);
            VPLMIntegTraceUtil.trace(context, "method:\t" + _methodName);

            VPLMIntegTraceUtil.trace(context, "==Result==");

            if (resultReflect instanceof String) {
                VPLMIntegTraceUtil.trace(context, resultReflect.toString());
            } else if (resultReflect instanceof Object[]) {
                Object[] objList = (Object[])resultReflect;

                for (int i = 0; i < objList.length; i++) {
                    int index = i;
                    VPLMIntegTraceUtil.trace(context, "  " + index + ") " + (objList[i] == null ? "null" : objList[i].toString()));
                }
            }

            VPLMIntegTraceUtil.trace(context, "<< VPMBOMProcBase.doInvoke");

            // The raw result, whatever its type, becomes the single element of the returned list.
            result.add(resultReflect);

        } catch (Exception e) {
            throw new VPLMIntegException(e);
        }
        return result;
    }

    /**
     * Gets the "CollaborationContext" frame context and resets its role to the role of the given context
     * when it has no project role.
     *
     * @param context
     * @return the frame context
     * @throws VPLMIntegException
     */
    private Context cloneContextAndResetRole(Context context) throws VPLMIntegException {
        try {
            Context cloneContext = context.getFrameContext("CollaborationContext");

            // The project role is queried on the frame context itself, so the original role is
            // applied only when the frame has none.
            String roleStr = MqlUtil.mqlCommand(cloneContext, "print context select $1 dump", true, new String[] { "role.project" });

            // No project role: use the role of the original context.
            //
            if (roleStr == null || roleStr.isEmpty()) {
                cloneContext.resetRole(context.getRole());
            }

            return cloneContext;

        } catch (Exception e) {
            // Any failure, including one from the MQL query, surfaces as a VPLMIntegException,
            // which doInvoke's own catch wraps once more.
            throw new VPLMIntegException(e);
        }

    }

}
