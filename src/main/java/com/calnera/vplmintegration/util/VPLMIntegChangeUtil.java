package com.calnera.vplmintegration.util;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Change control helpers for VPLMIntegration.
 */
public class VPLMIntegChangeUtil
{
	/**
	 * Set the subset of input BO that are associated with a change/change action 
	 *
	 * @param context the current context
	 * @param boSet  BO set to get Physical Id from
	 * @return the subset of the input objects under change control
	 * @throws VPLMIntegException
	 */
	public static Set<VPLMBusObject> getChangeControlStatusFromList(Context context,Set<VPLMBusObject> boSet)throws VPLMIntegException{
		// Never null. It is empty when the input is null or empty, or when unified change is not
		// activated.
		Set<VPLMBusObject> boSetFiltered = new HashSet<VPLMBusObject>() ;
		
		// With unified change off, no object counts as under change control, and the change
		// service is not called.
		if (boSet != null && !boSet.isEmpty() && VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context))
		{
			// Keyed by physical id so service results can be mapped back to objects. Two inputs
			// with the same physical id collapse into one entry, and the later one wins.
			Map<String, VPLMBusObject> mappifyPid2Bo = new HashMap<>(boSet.size());
			for (VPLMBusObject vplmBO : boSet)
			{
				mappifyPid2Bo.put(vplmBO.getIdPhysical(), vplmBO);
			}

			try
			{
				IChangeActionServices changeServices = ChangeActionFactory.CreateChangeActionFactory();

				// The result maps physical id to status. "NA" and "NONE" mean not controlled.
				// "ANY" or any other value means controlled; getChangeControlPID treats such other
				// values as a change id.
				Map<String,String> changePids =  changeServices.getChangeControlFromPidList(context, new ArrayList<String>(mappifyPid2Bo.keySet()));

				for (Map.Entry<String,String> entry: changePids.entrySet())
				{
					boolean include = false;

					switch (entry.getValue())
					{
					case "NA" :  
					case "NONE" :
						break;
					case "ANY" :
					default :
						include = true;
					}

					if (include)
					{
						boSetFiltered.add(mappifyPid2Bo.get(entry.getKey()));
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, including runtime exceptions from the service, surfaces as
				// VPLMIntegException.
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}
		}

		return boSetFiltered;
	}
	
	/**
	 * Set the subset of input connections that are associated with a change/change action 
	 *
	 * @param context the current context
	 * @param boSet  connection set to get Physical Id from
	 * @return the subset of the input connections under change control
	 * @throws VPLMIntegException
	 */
	public static Set<VPLMBusConnection> getChangeControlStatusFromConnList(Context context,Set<VPLMBusConnection> boSet)throws VPLMIntegException{
		Set<VPLMBusConnection> boSetFiltered = new HashSet<VPLMBusConnection>() ;
		
		if (boSet != null && !boSet.isEmpty() && VPLMIntegrationEnvVariable.isUnifiedChangeActivated(context))
		{
			// Same filtering as getChangeControlStatusFromList, applied to connections.
			Map<String, VPLMBusConnection> mappifyPid2Bo = new HashMap<>(boSet.size());
			for (VPLMBusConnection vplmBO : boSet)
			{
				mappifyPid2Bo.put(vplmBO.getIdPhysical(), vplmBO);
			}

			try
			{
				IChangeActionServices changeServices = ChangeActionFactory.CreateChangeActionFactory();

				Map<String,String> changePids =  changeServices.getChangeControlFromPidList(context, new ArrayList<String>(mappifyPid2Bo.keySet()));

				for (Map.Entry<String,String> entry: changePids.entrySet())
				{
					boolean include = false;

					switch (entry.getValue())
					{
					case "NA" :  
					case "NONE" :
						break;
					case "ANY" :
					default :
						include = true;
					}

					if (include)
					{
						boSetFiltered.add(mappifyPid2Bo.get(entry.getKey()));
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new VPLMIntegException(e);
			}
		}

		return boSetFiltered;
	}
	
	/**
	 * Determine whether the BO is possibly associated with a change/change action
	 *
	 * @param context the current context
	 * @param vplmBO  the business object
	 * @return True if the object is under change control, false otherwise
	 * @throws VPLMIntegException
	 */
	public static boolean isChangeControl(Context context, VPLMBusObject vplmBO)throws VPLMIntegException
	{
		// A null object gives an empty set, so the result is false.
		Set<VPLMBusObject> boSet = new HashSet<VPLMBusObject>();

		if (vplmBO!=null)
		{
			boSet.add(vplmBO);
		}

		Set<VPLMBusObject> boSetOnChange = getChangeControlStatusFromList(context, boSet);
				
		return !boSetOnChange.isEmpty();
	}
	
	/**
	 * Determine whether the Connection is possibly associated with a change/change action
	 *
	 * @param context the current context
	 * @param vplmBO  the connection
	 * @return True if the connection is under change control, false otherwise
	 * @throws VPLMIntegException
	 */
	public static boolean isChangeControl(Context context, VPLMBusConnection vplmBO)throws VPLMIntegException
	{
		// A null connection gives an empty set, so the result is false.
		Set<VPLMBusConnection> boSet = new HashSet<VPLMBusConnection>();

		if (vplmBO!=null)
		{
			boSet.add(vplmBO);
		}

		Set<VPLMBusConnection> boSetOnChange = getChangeControlStatusFromConnList(context, boSet);
				
		return !boSetOnChange.isEmpty();
	}

	/**
	 * Return, if applicable, the change object on which the input object is attached to.
	 *
	 * @param context the current context
	 * @param vplmBO  the business object
	 * @return The change id, an empty string means the input object is not attached to a change
	 * @throws VPLMIntegException
	 */
	public static String getChangeControlPID(Context context, VPLMBusObject vplmBO)throws VPLMIntegException
	{
		// Unlike the set-based methods, this does not check whether unified change is activated.
		String change_pid = "";
		
		try
		{
			IChangeActionServices changeServices = ChangeActionFactory.CreateChangeActionFactory();

			List<String> changeInput = new ArrayList<String>(1);
			changeInput.add(vplmBO.getIdPhysical());

			Map<String,String> changePids =  changeServices.getChangeControlFromPidList(context, changeInput);

			for (Map.Entry<String,String> entry: changePids.entrySet())
			{
				boolean include = false;

				// "ANY" is excluded here as well, because only a concrete change id is returned.
				// If several entries qualify, the last one iterated wins.
				switch (entry.getValue())
				{
				case "NA" :  
				case "NONE" :
				case "ANY" :
					break;
				default :
					include = true;
				}

				if (include)
				{
					change_pid = entry.getValue();
				}
			}
		}
		catch(Exception e)
		{
			throw new VPLMIntegException(e);
		}

		return change_pid;
	}



	/**
	 * Get the PID of the Change object on the input context
	 *
	 * @param context the current context
	 * @return the physical id of the active change
	 * @throws VPLMIntegException
	 */
	public static String getActiveChangeOnContext(Context context)throws VPLMIntegException
	{
		// The service's value is returned unchanged.
		IChangeActionServices changeFactory = null;
		try
		{
			changeFactory = ChangeActionFactory.CreateChangeActionFactory();

			return changeFactory.getActiveChangeOnContext(context);
		}
		catch(Exception ex)
		{
			throw new VPLMIntegException(ex);
		}
	}
}
