/*
 * Opens a VPM core modeler session for the user of a Matrix context under a context role, and
 * looks up modelers of such a session by name. getSession chooses the role, resets the context to
 * the "vplm" vault with that role, builds the session from the context and then switches the vault
 * back. getModelerFromSession wraps any lookup failure in VPLMIntegException. The context is
 * changed as a side effect: after a successful call its role is the chosen one.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.jdl.MatrixSession;
import com.calnera.vplmintegrationitf.util.ISessionUtil;

import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.db.Person;
import matrix.db.User;
import matrix.util.MatrixException;

public class VPLMIntegSessionUtils implements ISessionUtil {

	/* (non-Javadoc)
	 * @see com.calnera.vplmintegrationitf.util.ISessionUtil#getPLMCoreModelerSession(matrix.db.Context)
	 */
	@Override
	@Deprecated
	public PLMCoreModelerSession getPLMCoreModelerSession(Context context) throws VPLMIntegException {
		// Passes no selected role, so the role comes from the context's session, the user's
		// preference or the user's assignments, in the order getSession follows.
		return getSession(context,null);
	}
	
	/**
	 * Role order: a non-empty userSelectedRole wins, prefixed with "ctx::" unless it already
	 * starts with it, so "R" becomes "ctx::R". Otherwise the Matrix session role is taken as it
	 * is. After that comes the person's preference_VPLMIntegVPLMContext property, prefixed unless
	 * it contains "ctx::" anywhere. Last is the first assignment whose name contains "ctx::". With
	 * no role found the method throws.
	 */
	public static PLMCoreModelerSession getSession(Context context, String userSelectedRole) throws VPLMIntegException {
		PLMCoreModelerSession session = null;
		User user = null;
		String strRole = null;
		String vaultToReset;

		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.getSession");
		VPLMIntegTraceUtil.trace(context, "[USER]: " + context.getUser());
		VPLMIntegTraceUtil.trace(context, "[ROLE]: " + context.getRole());
		VPLMIntegTraceUtil.trace(context, "[USER SELECTED ROLE]: " + userSelectedRole);

		if ((userSelectedRole == null) || (userSelectedRole.isEmpty())) {
			MatrixSession matrixSession = context.getSession();
			if (null != matrixSession)
				strRole = matrixSession.getRole();
			if (strRole == null || strRole.isEmpty())
				try {
					VPLMIntegTraceUtil.traceMethodCall(context, "VPLMIntegSessionUtils.getSession",
							"PropertyUtil.getAdminProperty", new Object[] { context, "person", context.getUser(),
									"preference_VPLMIntegVPLMContext" });
					String result = PropertyUtil.getAdminProperty(context, "person", context.getUser(),
							"preference_VPLMIntegVPLMContext");
					VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMIntegSessionUtils.getSession",
							"PropertyUtil.getAdminProperty", new Object[] { result });
					VPLMIntegTraceUtil.trace(context, "Role from user preferences:" + result);
					if (null == result || result.isEmpty()) {
						// An empty preference falls back to the person's assignments; the person
						// is opened only to read them and is closed in the finally block even when
						// the read fails.
						Person personThis = new Person(context.getUser());
						personThis.open(context);
						try {
						List locUserList = personThis.getAssignments(context);
						Iterator localIterator = locUserList.iterator();
						while (localIterator.hasNext()) {
							User locUser = (User) localIterator.next();
							String locRole = locUser.toString();
							VPLMIntegTraceUtil.trace(context, "processing role:" + locRole);
							if (locRole.indexOf("ctx::") > -1) {
								user = locUser;
								strRole = user.toString();
								break;
							}
						}
						} finally {
							personThis.close(context);
						}
					} else if (result.indexOf("ctx::") >= 0) {
						strRole = result;
					} else {
						strRole = "ctx::" + result;
					}
				} catch (MatrixException e) {
					throw new VPLMIntegException(e);
				}
		} else if (userSelectedRole.indexOf("ctx::") != 0) {
			strRole = "ctx::" + userSelectedRole;
		} else {
			strRole = userSelectedRole;
		}
		if (null != strRole) {
			VPLMIntegTraceUtil.trace(context, "final role selection:" + strRole);
			// The current vault is saved before the context is reset to the "vplm" vault, which
			// the session is built against, so it can be put back afterwards.
			vaultToReset = context.getVault().toString();
			try {
				context.resetContext(context.getUser(), context.getPassword(), "vplm");
				context.resetRole(strRole);
			} catch (MatrixException e) {
				throw new VPLMIntegException(e);
			}
			try {
				session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
			}
			catch (PLMxModelerException e) {
				// On a failed session creation the vault is restored on a best-effort basis: a
				// failure to restore is only traced, so the caller sees the original session
				// error.
				if (!vaultToReset.equalsIgnoreCase("vplm")) {
					try {
						context.resetContext(context.getUser(), context.getPassword(), vaultToReset);
					} catch (MatrixException e2) {
						VPLMIntegTraceUtil.trace(context, "vault restore failed:" + e2.getMessage());
					}
				}
				throw new VPLMIntegException(e);
			}
			// The vault is restored only when it differs case-insensitively from "vplm". The role
			// stays set to strRole. If session creation throws, the vault is restored as well.
			if (!vaultToReset.equalsIgnoreCase("vplm")) {
				try {
					context.resetContext(context.getUser(), context.getPassword(), vaultToReset);
				} catch (MatrixException e) {
					throw new VPLMIntegException(e);
				}
			}
		} else {
			throw new VPLMIntegException(context, null, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.Initialize");
		}
		return session;
	}

	/**
	 * Wraps every exception of the lookup, checked or not, in VPLMIntegException. modelerName is
	 * passed through unchanged, for example the modeler class name used when loading entities by
	 * type.
	 */
	public static IPLMCoreAbstractModeler getModelerFromSession(PLMCoreModelerSession session, String modelerName)
			throws VPLMIntegException {
		IPLMCoreAbstractModeler modeler = null;
		try {
			modeler = session.getModeler(modelerName);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		return modeler;
	}
}
