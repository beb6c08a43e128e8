package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;

/**
 * Handle on a business object of the host database.
 */
public class VPLMBusObject extends VPLMBusEntity
{
	/**
	 * @param context the host context
	 * @param id id or physical id of the object
	 */
	public VPLMBusObject(Context context, String id)
	{
		super(context, id);
	}

	/**
	 * Handle on the object of that type, name and revision.
	 *
	 * @param vault the vault of the object, null for any vault
	 * @throws VPLMIntegException when there is no such object
	 */
	public VPLMBusObject(Context context, String type, String name, String revision, String vault) throws VPLMIntegException
	{
		super(context, findObjectId(type, name, revision, vault));
	}

	/**
	 * Handle on the object that a navigation node stands for.
	 */
	public VPLMBusObject(Context context, INavBusObject navBusObject) throws CommonWebException
	{
		super(context, idOf(navBusObject));
	}

	/**
	 * Handle on the object that a VPM reference stands for.
	 *
	 * @param mode kept for the callers' form; the reference's own object is designated whatever
	 *            its value
	 */
	public VPLMBusObject(Context context, PLMxReferenceEntity reference, int mode)
	{
		super(context, idOf(reference));
	}

	/**
	 * Handle on the object that a VPM reference stands for.
	 *
	 * @param loaded kept for the callers' form; the reference's own object is designated whatever
	 *            its value
	 */
	public VPLMBusObject(Context context, PLMxReferenceEntity reference, boolean loaded)
	{
		super(context, idOf(reference));
	}

	private static String findObjectId(String type, String name, String revision, String vault) throws VPLMIntegException
	{
		for (HostStore.Obj obj : HostStore.get().objects()) {
			if (obj.type.equals(type) && obj.name.equals(name) && obj.revision.equals(revision == null ? "" : revision)
					&& (vault == null || vault.isEmpty() || obj.vault.equals(vault)))
				return obj.id;
		}
		throw new VPLMIntegException("Business object '" + type + "' '" + name + "' '" + revision + "' does not exist");
	}

	/**
	 * @return the id of the entity that a navigation node stands for, null for no node
	 */
	static String idOf(INavBus navBus)
	{
		if (navBus == null)
			return null;
		if (!(navBus instanceof IOxIdentifiable))
			throw new IllegalArgumentException("The navigation element " + navBus + " has no oxid");
		return ((IOxIdentifiable) navBus).getOxid().getPhysicalid();
	}

	/**
	 * @return the id of the entity that a VPM entity stands for, null for no entity
	 */
	static String idOf(PLMxEntityDef entity)
	{
		if (entity == null)
			return null;
		return entity.getStoreId();
	}

	@Override
	HostStore.Item item() throws VPLMIntegException
	{
		return object();
	}

	/**
	 * @return the business object of the handle
	 * @throws VPLMIntegException when it does not exist
	 */
	HostStore.Obj object() throws VPLMIntegException
	{
		HostStore.Item item = findItem();
		if (item == null || item.isConnection())
			throw new VPLMIntegException("Business object '" + getIdForADK() + "' does not exist");
		return (HostStore.Obj) item;
	}

	/**
	 * @return whether the object exists in the host database
	 */
	public boolean exists()
	{
		HostStore.Item item = findItem();
		return item != null && !item.isConnection();
	}

	/**
	 * @return the host's business object of this handle
	 */
	public BusinessObject getHandlerForADK() throws VPLMIntegException
	{
		return new BusinessObject(object().id);
	}

	/**
	 * @return the VPM reference that stands for this object in the modeler session, null when the
	 *         object is no VPM reference (an enterprise part has none; the callers check for null)
	 */
	public PLMxReferenceEntity getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException
	{
		return referenceOf(session, object());
	}

	private static PLMxReferenceEntity referenceOf(PLMCoreModelerSession session, HostStore.Obj obj) throws VPLMIntegException
	{
		try {
			return PLMxReferenceEntity.of(session, obj.id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return object to the VPM reference that stands for it in the modeler session
	 */
	public static Map<VPLMBusObject, PLMxReferenceEntity> getHandlersForVPM(Context context, PLMCoreModelerSession session,
			Collection<VPLMBusObject> objects) throws VPLMIntegException
	{
		Map<VPLMBusObject, PLMxReferenceEntity> result = new LinkedHashMap<VPLMBusObject, PLMxReferenceEntity>();
		if (objects == null)
			return result;
		for (VPLMBusObject object : objects) {
			result.put(object, referenceOf(session, object.object()));
		}
		return result;
	}

	/**
	 * @param ids ids or physical ids
	 * @return given id to the handle of its object; ids that designate no object are left out
	 */
	public static Map<String, VPLMBusObject> getObjectsByIds(Context context, List<?> ids)
	{
		Map<String, VPLMBusObject> result = new LinkedHashMap<String, VPLMBusObject>();
		if (ids == null)
			return result;
		for (Object id : ids) {
			if (id == null)
				continue;
			VPLMBusObject object = new VPLMBusObject(context, id.toString());
			if (object.exists())
				result.put(id.toString(), object);
		}
		return result;
	}

	/**
	 * Finds objects of the host database.
	 *
	 * @param types comma separated types (wildcards * and ? allowed)
	 * @param name name pattern, null for any name
	 * @param revision revision pattern, null for any revision
	 * @param vault vault pattern, null for any vault
	 * @param where where clause the objects satisfy, null for none
	 * @param expandTypes whether objects of types derived from the given ones are found too
	 * @return the objects found, in the database's order
	 */
	public static Set<VPLMBusObject> findObjects(Context context, String types, String name, String revision, String vault,
			String where, boolean expandTypes) throws VPLMIntegException
	{
		Set<VPLMBusObject> result = new LinkedHashSet<VPLMBusObject>();
		for (HostStore.Obj obj : HostStore.get().objects()) {
			if (!(expandTypes ? isOfTypes(obj.type, types) : isOneOfTypes(obj.type, types)))
				continue;
			if (!matchesPattern(obj.name, name) || !matchesPattern(obj.revision, revision) || !matchesPattern(obj.vault, vault))
				continue;
			if (satisfies(context, obj.id, false, where))
				result.add(new VPLMBusObject(context, obj.id));
		}
		return result;
	}

	/** @return whether type is one of the comma separated types (wildcards allowed), without derivation */
	private static boolean isOneOfTypes(String type, String types)
	{
		if (types == null || types.trim().isEmpty())
			return true;
		for (String pattern : types.split(",")) {
			if (!pattern.trim().isEmpty() && globMatches(type, pattern.trim(), false))
				return true;
		}
		return false;
	}

	private static boolean matchesPattern(String value, String pattern)
	{
		return pattern == null || pattern.isEmpty() || globMatches(value, pattern, false);
	}

	/**
	 * Evaluates the same selects on several objects.
	 *
	 * @return object to (select expression to first value)
	 */
	public static Map<VPLMBusObject, Map<String, String>> getSelectablesValue(Context context, Collection<VPLMBusObject> objects,
			List<String> selectables) throws VPLMIntegException
	{
		return getSelectablesValueOf(objects, selectables);
	}

	/**
	 * @return whether the object's type is one of the comma separated types or derives from one
	 */
	public boolean matchWithTypes(String types) throws VPLMIntegException
	{
		if (types == null || types.trim().isEmpty())
			return false;
		return isOfTypes(object().type, types);
	}

	/**
	 * Objects related to this one through connections leaving it.
	 *
	 * @param relationshipTypes comma separated relationship types, null for any
	 * @param relationshipWhere where clause on the connections, null for none
	 * @param objectTypes comma separated types of the related objects, null for any
	 * @param objectWhere where clause on the related objects, null for none
	 * @return related object to the connections that lead to it (Map of VPLMBusObject to
	 *         Set of VPLMBusConnection)
	 */
	@SuppressWarnings("rawtypes")
	public Map getOutgoingRelatedObjects(String relationshipTypes, String relationshipWhere, String objectTypes, String objectWhere)
			throws VPLMIntegException
	{
		return this.<VPLMBusObject> related(true, relationshipTypes, relationshipWhere, false, objectTypes, objectWhere);
	}

	/**
	 * Objects related to this one through connections reaching it.
	 *
	 * @return related object to the connections that lead from it (Map of VPLMBusObject to Set
	 *         of VPLMBusConnection)
	 * @see #getOutgoingRelatedObjects(String, String, String, String)
	 */
	@SuppressWarnings("rawtypes")
	public Map getIngoingRelatedObjects(String relationshipTypes, String relationshipWhere, String objectTypes, String objectWhere)
			throws VPLMIntegException
	{
		return this.<VPLMBusObject> related(false, relationshipTypes, relationshipWhere, false, objectTypes, objectWhere);
	}

	/**
	 * @return the connections leaving the object, of the relationship types and satisfying the
	 *         where clause
	 */
	public Set<VPLMBusConnection> getOutgoingConnections(String relationshipTypes, String where) throws VPLMIntegException
	{
		return connections(true, relationshipTypes, where);
	}

	/**
	 * @return the connections reaching the object, of the relationship types and satisfying the
	 *         where clause
	 */
	public Set<VPLMBusConnection> getIngoingConnections(String relationshipTypes, String where) throws VPLMIntegException
	{
		return connections(false, relationshipTypes, where);
	}

	private Set<VPLMBusConnection> connections(boolean outgoing, String relationshipTypes, String where) throws VPLMIntegException
	{
		Set<VPLMBusConnection> result = new LinkedHashSet<VPLMBusConnection>();
		for (HostStore.Conn conn : connectionsAt(outgoing, relationshipTypes, where)) {
			result.add(new VPLMBusConnection(this.context, conn.id));
		}
		return result;
	}

	/**
	 * Removes the connections of that relationship type that lead from this object to the target.
	 *
	 * @throws VPLMIntegException when there is no such connection
	 */
	public void removeOutgoingRelatedEntity(String relationshipType, VPLMBusObject target) throws VPLMIntegException
	{
		String targetId = target.object().id;
		HostStore store = HostStore.get();
		int removed = 0;
		for (HostStore.Conn conn : connectionsAt(true, relationshipType, null)) {
			if (conn.toId.equals(targetId)) {
				store.delete(conn.id);
				removed++;
			}
		}
		if (removed == 0)
			throw new VPLMIntegException("No " + relationshipType + " connection from " + this + " to " + target);
	}

	/**
	 * @return the current state of the object
	 */
	public String getStateCurrentValue() throws VPLMIntegException
	{
		return object().current;
	}

	/**
	 * @return the name of the object's policy
	 */
	public String getPolicy() throws VPLMIntegException
	{
		return object().policy;
	}

	/**
	 * Moves the object to the next state of its policy.
	 *
	 * @throws VPLMIntegException when the object is in the last state of its policy
	 */
	public void promote() throws VPLMIntegException
	{
		HostStore.Obj obj = object();
		List<String> states = HostStore.get().statesOf(obj.policy);
		int index = states.indexOf(obj.current);
		if (index < 0 || index + 1 >= states.size())
			throw new VPLMIntegException("Cannot promote " + this + ": state '" + obj.current + "' has no next state in policy '" + obj.policy + "'");
		obj.current = states.get(index + 1);
		HostStore.get().touch(obj, "current=" + obj.current);
	}

	/**
	 * The host database has no access rules of its own: the context's user has every access on
	 * the objects that exist.
	 *
	 * @param access the access asked for
	 * @return whether the context's user has it on the object
	 */
	public boolean checkAccess(short access) throws VPLMIntegException
	{
		object();
		return true;
	}

	public void setBasicOwnerName(String owner) throws VPLMIntegException
	{
		HostStore.Obj obj = object();
		obj.owner = owner;
		HostStore.get().touch(obj, "owner=" + owner);
	}

	/**
	 * Renames the object.
	 *
	 * @throws VPLMIntegException when an object of the same type, name and revision exists
	 */
	public void setBasicName(String name) throws VPLMIntegException
	{
		HostStore.Obj obj = object();
		HostStore.Obj same = HostStore.get().find(obj.type, name, obj.revision);
		if (same != null && same != obj)
			throw new VPLMIntegException("Business object '" + obj.type + "' '" + name + "' '" + obj.revision + "' already exists");
		obj.name = name;
		HostStore.get().touch(obj, "name=" + name);
	}

	public void setBasicOrganizationName(String organization) throws VPLMIntegException
	{
		HostStore.Obj obj = object();
		obj.organization = organization;
		HostStore.get().touch(obj, "organization=" + organization);
	}

	public void setBasicProjectName(String project) throws VPLMIntegException
	{
		HostStore.Obj obj = object();
		obj.project = project;
		HostStore.get().touch(obj, "project=" + project);
	}

	public void setBasicDescription(String description) throws VPLMIntegException
	{
		HostStore.Obj obj = object();
		obj.description = description;
		HostStore.get().touch(obj, "description=" + description);
	}

	/**
	 * @return the revision before this one, null for the first revision
	 */
	public VPLMBusObject getRevisionPreviousObject() throws VPLMIntegException
	{
		return revisionAt(-1);
	}

	/**
	 * @return the revision after this one, null for the last revision
	 */
	public VPLMBusObject getRevisionNextObject() throws VPLMIntegException
	{
		return revisionAt(1);
	}

	private VPLMBusObject revisionAt(int offset) throws VPLMIntegException
	{
		HostStore.Obj obj = object();
		List<HostStore.Obj> revisions = HostStore.get().revisions(obj);
		int index = revisions.indexOf(obj) + offset;
		return (index >= 0 && index < revisions.size()) ? new VPLMBusObject(this.context, revisions.get(index).id) : null;
	}

	/**
	 * The best so far among the minor versions of this object's revision. The host database keeps
	 * no minor versions under a revision, so each revision is its own best so far.
	 *
	 * @return the best so far minor version of the object
	 */
	public VPLMBusObject getBSFMinor() throws VPLMIntegException
	{
		return new VPLMBusObject(this.context, object().id);
	}

	/**
	 * Walks the major version graph back from a version through its EVOLUTION ancestors, adding
	 * them to the list: ascending puts each older version first, descending after the others. The
	 * walk stops at the first version without EVOLUTION ancestor, or when it reaches
	 * stopPhysicalId (not added).
	 *
	 * @param versions the list to fill
	 * @param physicalId physical id of the version to start from (not added)
	 * @param versionGraph the version graph of the family
	 * @param stopPhysicalId physical id of the version to stop at, "" or null to walk to the first
	 *            version
	 */
	public static void getAncestors(Context context, List<VPLMBusObject> versions, String physicalId, List<ENOVersioningVersion> versionGraph,
			String stopPhysicalId, boolean isAscending) throws VPLMIntegException
	{
		Set<String> visited = new LinkedHashSet<String>();
		String current = physicalId;
		while (current != null && visited.add(current.toUpperCase())) {
			String next = null;
			ENOVersioningVersion version = versionOf(versionGraph, current);
			List<ENOVersioningAncestor> ancestors = (version == null) ? null : version.getPrimaryVersionGraph();
			if (ancestors != null) {
				for (Iterator<ENOVersioningAncestor> it = ancestors.iterator(); it.hasNext();) {
					ENOVersioningAncestor ancestor = it.next();
					if (ancestor.getType() != ENOVersioningSemanticRelationType.EVOLUTION)
						continue;
					String ancestorId = ancestor.getAncestorPhyId();
					if (stopPhysicalId != null && !stopPhysicalId.isEmpty() && stopPhysicalId.equalsIgnoreCase(ancestorId))
						return;
					if (isAscending)
						versions.add(0, new VPLMBusObject(context, ancestorId));
					else
						versions.add(new VPLMBusObject(context, ancestorId));
					next = ancestorId;
				}
			}
			current = next;
		}
	}

	private static ENOVersioningVersion versionOf(List<ENOVersioningVersion> versionGraph, String physicalId)
	{
		if (versionGraph == null)
			return null;
		for (ENOVersioningVersion version : versionGraph) {
			if (physicalId.equalsIgnoreCase(version.getPhysicalId()))
				return version;
		}
		return null;
	}

	@Override
	public String toString()
	{
		HostStore.Item item = findItem();
		if (item == null || item.isConnection())
			return String.valueOf(getIdForADK());
		HostStore.Obj obj = (HostStore.Obj) item;
		return obj.type + " " + obj.name + " " + obj.revision;
	}
}
