/*
 * Runs a server procedure for a remote call by reflection: subclasses choose the target class and
 * static method in setBindings, which doInvoke calls before anything else. doInvoke pushes an M1
 * context for the caller's id and turns the first argument into a String[] of physical ids. It
 * parses the second argument's "key=value" strings into an option map, then calls the target with
 * a context, the ids and the options. Depending on an environment setting, the call runs either on
 * a frame context from cloneContextAndResetRole or on the pushed context after its write
 * transaction is committed and restarted. Every Exception raised inside, including the class's own
 * VPLMIntegException, is rethrown wrapped in a new VPLMIntegException.
 */
package com.calnera.vplmintegration.remoteProc;

import com.lanvebex.vplm.modeler.PLMSessionManager;
import com.lanvebex.vplm.procQL.JavaInvocationWrapper;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public abstract class VPMBOMProcBase extends JavaInvocationWrapper {

	/**
	 * Defaults that setBindings overwrites; the target must be a public static method with
	 * parameters (Context, String[], Map), since it is invoked with a null receiver.
	 */
	protected String _className = "com.lanvebex.smaslm.matrix.server.ProceduresServices";
	protected String _methodName = "synchronize";

	/**
	 * Called at the start of each doInvoke, so the fields are set before the reflective lookup.
	 */
	protected abstract void setBindings();

	@Override
	protected final Object[] doInvoke(String contextId_p, Object[] aobjArguments_p, boolean[] aboolPassByReference_p)
			throws VPLMIntegException {
		try {

			VPLMIntegTraceUtil.trace(null, ">> VPMBOMProcBase.doInvoke");

			// With HashMap.put, a key repeated in the options keeps only its last value.
			final Map<String, String> optionMap = new HashMap<String, String>();

			setBindings();

			// Once pushed, the context is popped in the finally block below even when the
			// procedure fails.
			Context context = PLMSessionManager.getPLMSessionManager().pushM1Context(contextId_p);
			try {

			// Extract the arguments passed
			if (aobjArguments_p != null && aobjArguments_p.length == 2) {
				if (aobjArguments_p[0] instanceof Object[]) {
					final Object[] ids = (Object[]) aobjArguments_p[0];
					// Each id is converted separately; an element containing a dot is treated as a
					// physical id already, and any other is passed to
					// VPMUtil.getPhysicalIdFromPLMID. A null element makes toString throw, which
					// ends in the outer catch.
					if (ids.length != 0) {
						final String[] physicalIds = new String[ids.length];
						for (int i = 0; i < ids.length; i++) {
							if (ids[i].toString().contains(".")) {
								physicalIds[i] = ids[i].toString();
							} else {
								physicalIds[i] = VPMUtil.getPhysicalIdFromPLMID(ids[i].toString());
							}
						}
						// The argument is replaced in place, so the reflective call receives the
						// converted String[]. An empty array is replaced by an empty String[].
						aobjArguments_p[0] = physicalIds;
					} else {
						aobjArguments_p[0] = new String[0];
					}
				} else {
					throw new VPLMIntegException(
							"Invalid input arguments to procedure. First argument should be an array of "
									+ " Business Object Ids.");
				}
				if (aobjArguments_p[1] instanceof String[]) {
					final String[] aoptions = (String[]) aobjArguments_p[1];
					for (String option : aoptions) {
						// The split is at the first '=': "a=b=c" gives key "a" and value "b=c". An
						// entry with no '=' is dropped silently.
						final int idx = option.indexOf('=');
						if (idx > -1) {
							optionMap.put(option.substring(0, idx), option.substring(idx + 1));
						}
					}
				} else {
					throw new VPLMIntegException(
							"Invalid input arguments to procedure. Second argument should be option string array.");
				}
			} else {
				throw new VPLMIntegException("Invalid input arguments to procedure.");
			}

			Object objRetVal = null;
			// The two branches differ only in which context the procedure receives and how an open
			// transaction of type 1 is handled.
			if (VPLMIntegrationEnvVariable.isCloneContextforWriteActive(context)) {
				Context localcontext = context;
				// Only an active transaction of type 1 triggers the switch to a frame context;
				// otherwise localcontext stays the pushed context.
				if (context.isTransactionActive() && context.getTransactionType() == 1) {
					localcontext = cloneContextAndResetRole(context);
					VPLMIntegTraceUtil.traceMethodCall(context, "VPMBOMProcBase.doInvoke", "context.getFrameContext",
							new Object[] {});
				}
				// The application is set on whichever context will receive the call, not
				// necessarily the pushed one.
				VPLMIntegSessionUtils.setContextApplicationToVPM(localcontext);

				VPLMIntegTraceUtil.trace(context, "=====");
				VPLMIntegTraceUtil.trace(context, "And the cloneContext is..." + localcontext.toString());
				VPLMIntegTraceUtil.trace(context, "getApplication: " + localcontext.getApplication());
				VPLMIntegTraceUtil.trace(context, "getClientHost: " + localcontext.getClientHost());
				VPLMIntegTraceUtil.trace(context, "getIPAddress: " + localcontext.getIPAddress());
				VPLMIntegTraceUtil.trace(context, "getMACAddress: " + localcontext.getMACAddress());
				VPLMIntegTraceUtil.trace(context, "getProtocol: " + localcontext.getProtocol());
				VPLMIntegTraceUtil.trace(context, "getProperties: " + localcontext.getProperties());
				VPLMIntegTraceUtil.trace(context, "getRole: " + localcontext.getRole());
				VPLMIntegTraceUtil.trace(context, "getServerTime: " + localcontext.getServerTime());
				VPLMIntegTraceUtil.trace(context, "getServerType: " + localcontext.getServerType());
				VPLMIntegTraceUtil.trace(context, "getUser: " + localcontext.getUser());
				VPLMIntegTraceUtil.trace(context, "=====");
				VPLMIntegTraceUtil.trace(context, "getSession().getHost(): " + localcontext.getSession().getHost());
				// The lookup needs exact parameter types, which is why element 0 was replaced by a
				// String[] above.
				Method method = (Class.forName(_className)).getMethod(_methodName,
						new Class[] { Context.class, String[].class, Map.class });
				objRetVal = method.invoke(null, new Object[] { localcontext, aobjArguments_p[0], optionMap });
			} else {
				if (context.isTransactionActive() && context.getTransactionType() == 1) {
					// check transaction of the M1 context
					context.commit();
					context.start(true);
					VPLMIntegTraceUtil.traceMethodCall(context, "VPMBOMProcBase.doInvoke", "context.getFrameContext",
							new Object[] {});
				}
				VPLMIntegSessionUtils.setContextApplicationToVPM(context);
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
				Method method = (Class.forName(_className)).getMethod(_methodName,
						new Class[] { Context.class, String[].class, Map.class });
				objRetVal = method.invoke(null, new Object[] { context, aobjArguments_p[0], optionMap });
			}

			VPLMIntegTraceUtil.trace(context, "\nJAVA PROC Called: " + (((Object[]) objRetVal)[0]).toString());
			VPLMIntegTraceUtil.trace(context, "class:\t" + _className);
			VPLMIntegTraceUtil.trace(context, "method:\t" + _methodName);
			VPLMIntegTraceUtil.trace(context, "==Result==");
			// Result logging handles a String or an Object[]; other types are not listed element
			// by element.
			if (objRetVal instanceof String) {
				String str = (String) objRetVal;
				VPLMIntegTraceUtil.trace(context, str.toString());
			} else if (objRetVal instanceof Object[]) {
				Object[] array = (Object[]) objRetVal;
				for (int i = 0; i < array.length; i++) {
					VPLMIntegTraceUtil.trace(context, "  " + i + ") " + (array[i] == null ? "null" : array[i].toString()));
				}
			}

			VPLMIntegTraceUtil.trace(context, "<< VPMBOMProcBase.doInvoke");

			// The procedure's result is returned as the single element of the wrapper array.
			return new Object[] { objRetVal };
			} finally {
				PLMSessionManager.getPLMSessionManager().popM1Context(contextId_p);
			}

		} catch (Exception e) {
			// Reflection failures such as a missing class or method also surface here as
			// VPLMIntegException.
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Takes the "CollaborationContext" frame context of the caller's context and reads its project
	 * role through an MQL print of role.project. When that comes back null or empty, the clone's
	 * role is reset to the caller's role, so the procedure runs with that role. Failures are
	 * wrapped in VPLMIntegException.
	 */
	private Context cloneContextAndResetRole(Context context) throws VPLMIntegException {
		try {
			Context cloneContext = context.getFrameContext("CollaborationContext");
			String projectRole = MqlUtil.mqlCommand(cloneContext, "print context select $1 dump", true,
					new String[] { "role.project" });
			if (null == projectRole || projectRole.isEmpty()) {
				cloneContext.resetRole(context.getRole());
			}
			return cloneContext;
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}
}
