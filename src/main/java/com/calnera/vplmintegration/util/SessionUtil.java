package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreAbstractModeler;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.jdl.MatrixSession;
import com.calnera.vplmintegrationitf.util.ISessionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Command;
import matrix.db.Context;
import matrix.db.Person;
import matrix.db.User;
import matrix.dbutil.SelectUser;
import matrix.util.MatrixException;

/**
 * Opens PLM core modeler sessions under a VPLM role, and answers role-based questions for the
 * current context.
 */
public class SessionUtil implements ISessionUtil {

	@Override
	public PLMCoreModelerSession getPLMCoreModelerSession(Context context) throws MatrixException {
		return getSession(context, null);
	}
	
	/**
	 * Gets all the VPM roles from a context.
	 * 
	 * @param iContext matrix context
	 * @return list of all the assigned VPM roles roles
	 * @throws MatrixException
	 */
	public static String[] getVPMRoles(Context iContext) throws MatrixException {

		// Keeps the assignments whose name contains "ctx::" anywhere, in assignment order. The
		// result is an empty array when none match.
		Person lPerson = new Person(iContext.getUser());
		lPerson.open(iContext);

		List<?> allRoles = lPerson.getAssignments(iContext);
		lPerson.close(iContext);
		List<String> vpmRoles = new ArrayList<String>(allRoles.size());

		for (Object ix : allRoles) {
			final User role = (User) ix;
			if (role.toString().indexOf("ctx::") > -1)
				vpmRoles.add(role.toString());
		}

		String[] vpmRolesArray = vpmRoles.toArray(new String[vpmRoles.size()]);
		
		return vpmRolesArray;
	}

	/**
	 * The role is picked in this order: the explicit vpmContext, the session role, the person's
	 * preference property, then the first assignment containing "ctx::". The explicit value and
	 * the preference get a "ctx::" prefix when it is absent. The session role is used as is. When
	 * none of these is found, an error is thrown.
	 */
	public static PLMCoreModelerSession getSession(Context context, String vpmContext) throws MatrixException 
	{
		PLMCoreModelerSession plmCoreModelerSession = null;

		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.getSession");
		VPLMIntegTraceUtil.trace(context, "[USER]: " + context.getUser());
		VPLMIntegTraceUtil.trace(context, "[ROLE]: " + context.getRole());
		VPLMIntegTraceUtil.trace(context, "[USER SELECTED ROLE]: " + vpmContext);
		VPLMIntegTraceUtil.trace(context, "[APPLICATION]: " + context.getApplication());

		// Synch Tool context Assignment, normally this is done in the context of a
		// matrix session (i.e. a JPO call)
		String myContext = null;

		if( (null != vpmContext) && !(vpmContext.isEmpty())){
			// the user has explicitly given a context
			if(vpmContext.indexOf("ctx::") == 0){
				// the context has the appropriate prefix "ctx::"
				myContext = vpmContext;
			}
			else{
				// appropriate prefix for context is missing
				myContext = "ctx::" + vpmContext;
			}
		}
		else{
			// the user has not explicitly given a context so we will try several other retrievals...
			MatrixSession userSession = context.getSession();
			if(null != userSession){
				myContext = userSession.getRole();
			}
			
			// Retrievals :
			// First Matrix MX context
			// Second Matrix user preferences for synchro
			// Third the first assigned role carrying the context prefix
			if((myContext == null) || (myContext.isEmpty()))
			{
				Person lPerson = new Person(context.getUser());
				lPerson.open(context);
				
				// fetch context from user preferences
				String user_initial_preference = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_VPLMIntegVPLMContext");
				VPLMIntegTraceUtil.trace(context, "Role from user preferences:" + user_initial_preference);
				if((null == user_initial_preference) || (user_initial_preference.isEmpty()))
				{
					List<?> assignments = lPerson.getAssignments(context);
					
					// fetch context from first role
					for (Iterator<?> ri = assignments.iterator(); ri.hasNext();)
					{
						final User vpmRole = (User) ri.next();
						String item_name = vpmRole.toString();
						VPLMIntegTraceUtil.trace(context, "processing role:" + item_name);
						if(item_name.indexOf("ctx::") > -1){
							myContext = item_name;
							break;
						}
					}
				}
				else{
					// find out if it's necessary to prepend the "ctx::" prefix
					if(user_initial_preference.indexOf("ctx::") >= 0)
						myContext = user_initial_preference;
					else
						myContext = "ctx::" + user_initial_preference;
				}
				lPerson.close(context);
			}
		}	
		
		if(null != myContext ){
			VPLMIntegTraceUtil.trace(context, "final role selection:" + myContext);
			
			// The application, the context reset and the role are set before the modeler session
			// is taken. That way the session is built from a context already carrying the chosen
			// role.
			context.setApplication("VPLM");
			context.resetContext(context.getUser(), context.getPassword(), "vplm");
			context.resetRole(myContext); // set 3DP role

			try {
				plmCoreModelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
			} catch (PLMxModelerException e) {
				throw new MatrixException(e);
			}
		}
		else{
			// error init IFWE Framework
			String errorMsg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.Initialize");
			throw new MatrixException(SyncReporter.buildErrorReportMessage(context, errorMsg, (BusinessObject) null));
		}


		VPLMIntegTraceUtil.trace(context, "VPLMxIntegrationUtilities.getSession");

		return plmCoreModelerSession;
	}

	protected static IPLMCoreAbstractModeler getModelerFromSession(PLMCoreModelerSession session, String modelerName) throws MatrixException {
		IPLMCoreAbstractModeler modeler = null;

		try {
			// Any exception from getModeler, unchecked ones included, is rethrown as
			// MatrixException.
			modeler = session.getModeler(modelerName);
		} catch (Exception e) {
			throw new MatrixException(e);
		}

		return modeler;
	}

	// Transfer is authorized for alias that match the case, and for
	// the given context if context indeed matches the case.
	public static boolean isAuthorizedToTransferVPLMControl(Context context, boolean extensionNeeded) throws MatrixException 
	{
		// With no users on the command, the result is always true. Otherwise it is true when
		// extensionNeeded is set, or when the user is one of the listed users or assigned to one.
		SelectUser users = new Command(context, "VPLMIntegSynchAndTransferToVPLM").getUsers();

		boolean result = extensionNeeded;
		boolean result_default = true;

		for (Iterator j = users.iterator(); j.hasNext();) 
		{
			result_default = false;
			String user = (String) j.next();

			if (context.isAssigned(user) || context.getUser().equals(user)) 
			{
				result = true;
			}
		}

		if (result_default) 
		{
			result = true;
		}

		return result;
	}
}
