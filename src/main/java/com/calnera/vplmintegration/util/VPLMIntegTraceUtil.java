package com.calnera.vplmintegration.util;

import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.io.PrintWriter;
import java.io.StringWriter;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Util class for tracing. 
 * 
 * <p>Activate sync debugging ({@link VPLMIntegrationEnvVariable#isSyncDebugActivate()}) to activate the old trace logging via system.out.println <br>
 * Add "sync" to context tracing list to activate the MQL trace logging via Context.printTrace
 * </p>
 *
 */
public final class  VPLMIntegTraceUtil {

    /**
     * Type String for MQL traces 
     */
    public static final String SYNC_TRACE_TYPE = "SYNC";
    
    /**
     * Indicates whether the old mechanism for tracing using printstreams is activated.
     */
    private static final boolean oldTracingActive = VPLMIntegrationEnvVariable.isSyncDebugActivate();
    
    
    private VPLMIntegTraceUtil() {};   //prevent instantiation
    
    /**
     * @return whether the old mechanism for tracing using printstreams is activated.
     */
    public static boolean isOldTracingActive() {
        return oldTracingActive;
    }
    
    /**
     * @param context - context of the caller; the old tracing does not depend on it
     * @return whether the old mechanism for tracing using printstreams is activated.
     */
    public static boolean isOldTracingActive(Context context) {
        return oldTracingActive;
    }
    
    /**
     * Write the message to the MQL trace and, if the old tracing is active, to System.out
     * 
     * @param context - context to trace
     * @param message - trace message
     */
    public static void trace(Context context, String message) {
        
        // MQL Trace
        if(context != null){
            // A failing MQL trace is ignored so that tracing never interrupts the caller. With a
            // null context nothing goes to the MQL trace.
            try {
                context.printTrace(SYNC_TRACE_TYPE, message);
            } catch (MatrixException e) {
                //do nothing
            } 
        }      
        // Print Trace
        if(oldTracingActive){
            // The flag is read once, when the class loads. Changing the environment setting
            // afterwards has no effect until the class is loaded again.
            System.out.println(".." + message);
        }
    }
    
    /**
     * Trace the call of a method of another API, with its arguments: "caller: >> callee(arg, ...)"
     * 
     * @param context - context to trace
     * @param caller - the method making the call
     * @param callee - the method called
     * @param args - the arguments of the call
     */
    public static void traceMethodCall(Context context, String caller, String callee, Object... args) {
        // The line is only built when some tracing is active.
        if (isTraceActive(context)) {
            trace(context, caller + ": >> " + callee + "(" + join(args) + ")");
        }
    }
    
    /**
     * Trace the return of a method of another API, with what it returned: "caller: << callee = value, ..."
     * 
     * @param context - context to trace
     * @param caller - the method that made the call
     * @param callee - the method called
     * @param results - what the call returned, empty for a void method
     */
    public static void traceMethodReturn(Context context, String caller, String callee, Object... results) {
        if (isTraceActive(context)) {
            if (results == null || results.length == 0) {
                trace(context, caller + ": << " + callee);
            } else {
                trace(context, caller + ": << " + callee + " = " + join(results));
            }
        }
    }
    
    /**
     * @return the values separated by ", ", arrays and nulls written out
     */
    private static String join(Object[] values) {
        StringBuilder text = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    text.append(", ");
                }
                Object value = values[i];
                text.append(value instanceof Object[] ? java.util.Arrays.deepToString((Object[]) value) : String.valueOf(value));
            }
        }
        return text.toString();
    }
    
    /**
     * Print the stackTrace
     * 
     * @param context - context to trace
     * @param e - throwable
     */
	public static void printStackTrace(Context context, Throwable e) {
        // Any exception while formatting is swallowed, so this method never throws. A null
        // throwable fails inside the try and nothing is traced.
        try {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter  printWriter  = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);            
            trace(context, stringWriter.toString());
        } catch (Exception nochmal) {}
	}
    
    /**
     * Returns true if some kind of tracing is activated, either old legacy mechanism or MQL trace.
     * @param context - context to check for the MQL trace
     */
    public static boolean isTraceActive(Context context) {
        // && binds tighter than ||, so a null context only disables the MQL check. The trace list
        // is checked for the lower-case "sync".
        return isOldTracingActive() || null != context && context.checkTrace(SYNC_TRACE_TYPE.toLowerCase());
    }
}
