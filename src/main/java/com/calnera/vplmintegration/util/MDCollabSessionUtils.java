package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.apps.domain.util.ContextUtil;

import java.util.Iterator;

import matrix.db.Command;
import matrix.db.Context;
import matrix.dbutil.SelectUser;
import matrix.util.MatrixException;

/**
 * MDCollab Session Utils class
 */
public class MDCollabSessionUtils {

	/**
	 * Sets the context application to the given name.
	 * 
	 * @param context
	 *            The context whose application is set
	 * @param applicationName
	 *            The new application which is to be set on the context
	 * @throws VPLMIntegException
	 *             if something went wrong
	 */
	public static void setContextApplication(Context context, String applicationName) throws VPLMIntegException {
		try {
			context.setApplication(applicationName);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Sets the context application to VPM
	 * 
	 * @param context
	 *            The context whose application is set
	 * @throws VPLMIntegException
	 *             if something went wrong
	 */
	public static void setContextApplicationToVPM(Context context) throws VPLMIntegException {
		setContextApplication(context, "VPLM");
	}

	/**
	 * Resets the context application to an empty name
	 * 
	 * @param context
	 *            The context whose application is reset
	 * @throws VPLMIntegException
	 *             if something went wrong
	 */
	public static void resetContextApplication(Context context) throws VPLMIntegException {
		// The empty name clears the application set by setContextApplicationToVPM.
		setContextApplication(context, "");
	}

	/**
	 * Push a super user Context.
	 * 
	 * @param context
	 *            The context which is to be pushed
	 * @throws VPLMIntegException
	 *             if something went wrong
	 */
	public static void pushContextSuperUser(Context context) throws VPLMIntegException {
		try {
			// Every push has to be matched by popContext on the same context, so the pushed user
			// does not stay in effect.
			ContextUtil.pushContext(context);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Pops the context passed as a parameter
	 * 
	 * @param context
	 *            The context which is to be popped
	 * @throws VPLMIntegException
	 *             if something went wrong
	 */
	public static void popContext(Context context) throws VPLMIntegException {
		try {
			ContextUtil.popContext(context);
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Returns true if the current context flags that a synchronization attempt is running
	 * 
	 * @param context
	 * 				context
	 * @return boolean is synchronizing ?
	 */
	public static boolean isSynchronizing(Context context) {
		String strValue = null;

		boolean bIsSynchronizing = false;

		// Only "true" in any case counts; an absent flag means not synchronizing.
		strValue = context.getCustomData("IS_IN_SYNC");
		if (null != strValue && !strValue.isEmpty()) {
			bIsSynchronizing = strValue.equalsIgnoreCase("true");
		}
		return bIsSynchronizing;
	}

	/**
	 * Returns true if the start of synchronization is initiated from ENT API
	 * 
	 * @param context
	 * 				context
	 * @return boolean is synchronizing ?
	 */
	public static boolean isSyncSourceEnterprise(Context context) {
		String strValue = null;

		boolean bIsSynchroSource = false;

		// Shares the SYNC_SOURCE key with isSyncSourceWIP, so at most one of the two can be true.
		strValue = context.getCustomData("SYNC_SOURCE");
		if (null != strValue && !strValue.isEmpty()) {
			bIsSynchroSource = strValue.equalsIgnoreCase("ENT");
		}

		return bIsSynchroSource;
	}

	/**
	 * Returns true if the start of synchronization is initiated from WIP API
	 * 
	 * @param context
	 * 				context
	 * @return boolean is synchronizing ?
	 */
	public static boolean isSyncSourceWIP(Context context) {
		String strValue = null;

		boolean bIsSynchroSource = false;

		strValue = context.getCustomData("SYNC_SOURCE");
		if (null != strValue && !strValue.isEmpty()) {
			bIsSynchroSource = strValue.equalsIgnoreCase("WIP");
		}

		return bIsSynchroSource;
	}

	/*
	 * ********************************************************************************************** * Utility Method used for Users
	 * Authorisation. *
	 * **********************************************************************************************
	 */

	/**
	 * Tests if the current user is authorized to transfer control to VPM.
	 * 
	 * @param mdCollabContext
	 * 							the given context
	 * @param isOwnerAssignee
	 * 							value returned when the command has users and none of them matches the context
	 * @return boolean authorized to transfer VPLM control ?
	 * @throws VPLMIntegException
	 *             if something went wrong
	 */
	public static boolean isAuthorizedToTransferVPLMControl(Context mdCollabContext, boolean isOwnerAssignee)
			throws VPLMIntegException {
		try {
			// Who may transfer control is defined by the user list of this fixed command.
			Command mqlCommand = new Command(mdCollabContext, "VPLMIntegSynchAndTransferToVPLM");

			SelectUser su = mqlCommand.getUsers();
			// A command with no users authorizes everyone, whatever isOwnerAssignee says.
			boolean isAnyone = true;
			// With users listed, isOwnerAssignee is the answer only when none of them matches the
			// context.
			boolean doEnableVPLM = isOwnerAssignee;
			for (final Iterator iterator = su.iterator(); iterator.hasNext();) {
				isAnyone = false;
				String user = (String) iterator.next();
				// A match by assignment (for example, a role or group the user holds) or by exact
				// user name grants access.
				if (mdCollabContext.isAssigned(user))
					doEnableVPLM = true;
				else if (mdCollabContext.getUser().equals(user))
					doEnableVPLM = true;
			}
			if (isAnyone)
				doEnableVPLM = true;
			return doEnableVPLM;
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
	}
}
