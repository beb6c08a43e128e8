/*
 * Translates Matrix business objects and connections into VPM PLM identifiers and loaded VPM
 * entities, and a VPM entity back into its physical id. The id methods read type, physicalid,
 * logicalid and majorid of every element in one selectables call, map the Matrix type to its VPLM
 * type and build a PLMQL identifier. The entity methods reuse those ids, load the entities through
 * the PLMxIntegUtilityModeler of the given session with one getProperties call per VPLM type, and
 * join the loaded entities back to the elements by identifier. A null collection gives an empty
 * map.
 */
package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;
import com.calnera.vplmintegration.util.VPLMIntegSessionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;

class VPLMBusToVpmImplementation implements VPLMBusToVpmInterface
{
	/* (non-Javadoc)
	 * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmIdsFromEnoviaObjects(matrix.db.Context, java.util.Collection)
	 */
	@Override
	public Map<VPLMBusObject, String> getVpmIdsFromEnoviaObjects(Context ctx, Collection<VPLMBusObject> objects)
			throws VPLMIntegException {

		if (objects == null)
			return new Hashtable<VPLMBusObject, String>(0);

		// The four selectables are the parts PLMIDService composes an identifier from, and they
		// are fetched for the whole collection in a single getSelectablesValue call rather than
		// one call per object.
		Map<VPLMBusObject, Map<String, String>> mqlResult = VPLMBusObject
				.getSelectablesValue(ctx, objects, Arrays.asList(new String[] { "type", "physicalid", "logicalid", "majorid" }));

		Map<VPLMBusObject, String> result = new Hashtable<VPLMBusObject, String>(mqlResult.size());
		for (Entry<VPLMBusObject, Map<String, String>> entry : mqlResult.entrySet()) {
			Map<String, String> fields = entry.getValue();
			// The Matrix type name is first turned into its VPLM type, since the identifier
			// carries the VPLM type name that loadVPLMEntities later groups by.
			PLMIDInterface plmId = PLMIDService.convertToPLMID(MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(ctx, fields.get("type")),
					fields.get("physicalid"), fields.get("logicalid"), fields.get("majorid"));
			// Hashtable refuses null values, and an object whose fields give no identifier is
			// simply left out, so callers must expect fewer entries than objects.
			if (null != plmId) {
				// build VPM ID into result table
				result.put(entry.getKey(), plmId.toPLMQLFormat());
			}

		}
		return result;

	}

	/* (non-Javadoc)
	 * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmIdsFromEnoviaConnections(matrix.db.Context, java.util.Collection)
	 */
	@Override
	public Map<VPLMBusConnection, String> getVpmIdsFromEnoviaConnections(Context ctx, Collection<VPLMBusConnection> connections)
			throws VPLMIntegException {

		if (connections == null)
			return new Hashtable<VPLMBusConnection, String>(0);

		// Same selectables and the same type conversion as for business objects, here read from
		// the connections.
		Map<VPLMBusConnection, Map<String, String>> mqlResult = VPLMBusConnection.getSelectablesValue(ctx, connections,
				Arrays.asList(new String[] { "type", "physicalid", "logicalid", "majorid" }));

		Map<VPLMBusConnection, String> result = new Hashtable<VPLMBusConnection, String>(mqlResult.size());
		for (Entry<VPLMBusConnection, Map<String, String>> entry : mqlResult.entrySet()) {
			Map<String, String> fields = entry.getValue();
			PLMIDInterface plmId = PLMIDService.convertToPLMID(MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(ctx, fields.get("type")),
					fields.get("physicalid"), fields.get("logicalid"), fields.get("majorid"));
			if (null != plmId) {
				// build VPM ID into result table
				result.put(entry.getKey(), plmId.toPLMQLFormat());
			}

		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmEntitiesFromEnoviaObjects(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession, java.util.Collection)
	 */
	@Override
	public Map<VPLMBusObject, PLMxEntityDef> getVpmEntitiesFromEnoviaObjects(Context ctx, PLMCoreModelerSession vpmSession,
			Collection<VPLMBusObject> objects) throws VPLMIntegException {
		if (objects == null)
			return new Hashtable<VPLMBusObject, PLMxEntityDef>(0);

		Map<VPLMBusObject, String> plmids = getVpmIdsFromEnoviaObjects(ctx, objects);
		// plmids.values() may repeat an identifier when two objects resolve to the same one;
		// loadVPLMEntities collects them into sets, so each is loaded once.
		Map<String, PLMxEntityDef> loadedEntities = this.loadVPLMEntities(vpmSession, plmids.values());
		Map<VPLMBusObject, PLMxEntityDef> result = new Hashtable<VPLMBusObject, PLMxEntityDef>(plmids.size());
		// The join scans every id entry for each loaded entity, costing loaded × objects
		// comparisons. Every object sharing an identifier gets the same entity, and an object
		// whose identifier loaded nothing stays absent.
		for (Entry<String, PLMxEntityDef> entry : loadedEntities.entrySet()) {
			for (Entry<VPLMBusObject, String> item : plmids.entrySet()) {
				if (item.getValue().equals(entry.getKey())) {
					result.put(item.getKey(), entry.getValue());
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.vplmintegration.sdk.enovia.VPLMBusToVpmInterface#getVpmEntitiesFromEnoviaConnections(matrix.db.Context, com.lanvebex.vplm.modeler.PLMCoreModelerSession, java.util.Collection)
	 */
	@Override
	public Map<VPLMBusConnection, PLMxEntityDef> getVpmEntitiesFromEnoviaConnections(Context ctx, PLMCoreModelerSession vpmSession,
			Collection<VPLMBusConnection> connections) throws VPLMIntegException {
		if (connections == null)
			return new Hashtable<VPLMBusConnection, PLMxEntityDef>(0);
		// Same flow as getVpmEntitiesFromEnoviaObjects, keyed by connection.
		Map<VPLMBusConnection, String> plmids = getVpmIdsFromEnoviaConnections(ctx, connections);
		Map<String, PLMxEntityDef> loadedEntities = this.loadVPLMEntities(vpmSession, plmids.values());
		Map<VPLMBusConnection, PLMxEntityDef> result = new Hashtable<VPLMBusConnection, PLMxEntityDef>(plmids.size());
		for (Entry<String, PLMxEntityDef> entry : loadedEntities.entrySet()) {
			for (Entry<VPLMBusConnection, String> item : plmids.entrySet()) {
				if (item.getValue().equals(entry.getKey())) {
					result.put(item.getKey(), entry.getValue());
				}
			}
		}
		return result;

	}

	@Override
	public String getEnoviaPhysicalIdFromVpmEntity(Context ctx, PLMxEntityDef entity) throws VPLMIntegException {
		// A null entity gives null; otherwise the physical id is derived from the entity's PLM
		// identifier by MdCollabVPMUtil.
		if (entity == null)
			return null;
		String plmid = entity.getPLMIdentifier();
		return MdCollabVPMUtil.getPhysicalIdFromPLMID(plmid);
	}

	/**
	 * Groups the identifiers by the type name parsed from each one, so that each getProperties
	 * call carries ids of a single type. For example, three ids of type A and one of type B give
	 * two calls. An identifier without a readable type aborts the whole load.
	 */
	private Map<String, PLMxEntityDef> loadVPLMEntities(PLMCoreModelerSession modelerSession, Collection<String> plmids)
			throws VPLMIntegException {

		Map<String, PLMxEntityDef> result = new HashMap<String, PLMxEntityDef>();
		Map<String, Set<String>> byType = new HashMap<String, Set<String>>();
		for (String plmid : plmids) {
			String type = PLMIDAnalyser.getTypeName(plmid);
			if (type == null) {
				throw new VPLMIntegException("The type of instance " + plmid + "cannot be retrieved");
			}
			Set<String> typedPlmIds = byType.get(type);
			if (null == typedPlmIds) {
				typedPlmIds = new HashSet<String>();
				byType.put(type, typedPlmIds);
			}
			typedPlmIds.add(plmid);
		}
		// at this point we have only PLMID in byType.values() for each type
		for (Entry<String, Set<String>> entry : byType.entrySet()) {
			String type = entry.getKey();
			Set<String> typedIds = entry.getValue();
			Map<String, PLMxEntityDef> loaded = this.loadVPLMEntitiesSameType(modelerSession, typedIds);
			result.putAll(loaded);
		}
		return result;
	}

	private Map<String, PLMxEntityDef> loadVPLMEntitiesSameType(PLMCoreModelerSession modelerSession, Collection<String> plmids)
			throws VPLMIntegException {
		PLMCoreModelerSession session = modelerSession;
		// The utility modeler is looked up by class name in the session. The null second argument
		// of getProperties is what that modeler's one-argument form passes to load every
		// attribute.
		PLMCoreAbstractModeler modeler = (PLMCoreAbstractModeler) VPLMIntegSessionUtils.getModelerFromSession(session,
				"com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		try {
			// load
			String[] pids = new String[plmids.size()];
			pids = plmids.toArray(pids);
			PLMxJResultSet jrs = modeler.getProperties(pids, null);
			// Rows are keyed by the identifier each entity reports, so an id the query did not
			// return has no entry; the row count only sizes the map.
			Map<String, PLMxEntityDef> loadedEntities = new HashMap<String, PLMxEntityDef>(jrs.getTotalRows());
			while (jrs.next()) {
				PLMxEntityDef leid = jrs.extractEntityFromRow();
				loadedEntities.put(leid.getPLMIdentifier(), leid);
			}
			return loadedEntities;
		} catch (PLMxModelerException e) {
			throw new VPLMIntegException(e);
		}
	}

}
