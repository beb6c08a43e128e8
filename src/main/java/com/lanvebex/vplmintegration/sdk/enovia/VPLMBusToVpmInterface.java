package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Collection;
import java.util.Map;

import matrix.db.Context;

/**
 * Maps Enovia business objects and connections to their VPM PLMQL ids and to the VPM entities
 * loaded for those ids, and back from a VPM entity to the Enovia physical id.
 */
public interface VPLMBusToVpmInterface
{
	/**
	 * @return object to its VPM id in PLMQL form; objects without one are left out
	 */
	Map<VPLMBusObject, String> getVpmIdsFromEnoviaObjects(Context ctx, Collection<VPLMBusObject> objects) throws VPLMIntegException;

	/**
	 * @return connection to its VPM id in PLMQL form; connections without one are left out
	 */
	Map<VPLMBusConnection, String> getVpmIdsFromEnoviaConnections(Context ctx, Collection<VPLMBusConnection> connections)
			throws VPLMIntegException;

	/**
	 * @return object to the VPM entity loaded for it; objects with no entity are left out
	 */
	Map<VPLMBusObject, PLMxEntityDef> getVpmEntitiesFromEnoviaObjects(Context ctx, PLMCoreModelerSession vpmSession,
			Collection<VPLMBusObject> objects) throws VPLMIntegException;

	/**
	 * @return connection to the VPM entity loaded for it; connections with no entity are left out
	 */
	Map<VPLMBusConnection, PLMxEntityDef> getVpmEntitiesFromEnoviaConnections(Context ctx, PLMCoreModelerSession vpmSession,
			Collection<VPLMBusConnection> connections) throws VPLMIntegException;

	/**
	 * @return the Enovia physical id of a VPM entity, null for no entity
	 */
	String getEnoviaPhysicalIdFromVpmEntity(Context ctx, PLMxEntityDef entity) throws VPLMIntegException;
}
