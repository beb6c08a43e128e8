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
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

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
		super(context, id, false);
	}

	/**
	 * Handle on the object of that type, name and revision.
	 *
	 * @param vault the vault of the object, null for any vault
	 * @throws VPLMIntegException when there is no such object
	 */
	public VPLMBusObject(Context context, String type, String name, String revision, String vault) throws VPLMIntegException
	{
		super(context, findObjectId(context, type, name, revision, vault), false);
	}

	/**
	 * Handle on the object that a navigation node stands for.
	 */
	public VPLMBusObject(Context context, INavBusObject navBusObject) throws CommonWebException
	{
		super(context, idOf(navBusObject), false);
	}

	/**
	 * Handle on the object that a VPM reference stands for.
	 *
	 * @param mode kept for the callers' form; the reference's own object is designated whatever
	 *            its value
	 */
	public VPLMBusObject(Context context, PLMxReferenceEntity reference, int mode)
	{
		super(context, idOf(reference), false);
	}

	/**
	 * Handle on the object that a VPM reference stands for.
	 *
	 * @param loaded kept for the callers' form; the reference's own object is designated whatever
	 *            its value
	 */
	public VPLMBusObject(Context context, PLMxReferenceEntity reference, boolean loaded)
	{
		super(context, idOf(reference), false);
	}

	/**
	 * @return the id of the object of that type, name and revision (the kernel names one object by
	 *         them) when it is in the vault asked for
	 */
	private static String findObjectId(Context context, String type, String name, String revision, String vault) throws VPLMIntegException
	{
		BusinessObject object = new BusinessObject(type, name, revision == null ? "" : revision, vault);
		try {
			if (object.exists(context) && (vault == null || vault.isEmpty() || vault.equals(object.getVault())))
				return object.getObjectId(context);
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot find business object '" + type + "' '" + name + "' '" + revision + "': " + e.getMessage(), e);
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
		return VPMUtil.getUIDfromEntity(entity);
	}

	/**
	 * @return whether the object exists in the host database
	 */
	public boolean exists()
	{
		try {
			return existsInHost(getIdForADK(), false);
		} catch (VPLMIntegException e) {
			return false;
		}
	}

	/**
	 * @return the host's business object of this handle
	 */
	public BusinessObject getHandlerForADK() throws VPLMIntegException
	{
		requireExists();
		return new BusinessObject(getIdForADK());
	}

	/**
	 * @return the VPM reference that stands for this object in the modeler session, null when the
	 *         object is no VPM reference (an enterprise part has none; the callers check for null)
	 */
	public PLMxReferenceEntity getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException
	{
		requireExists();
		if (!matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE))
			return null;
		try {
			return VPMUtil.loadVPLMReference(getContext(), session, getHandlerForADK());
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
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
			result.put(object, object.getHandlerForVPM(session));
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
		List<String> args = new ArrayList<String>();
		args.add(anyWhenEmpty(types));
		args.add(anyWhenEmpty(name));
		args.add(anyWhenEmpty(revision));
		args.add(anyWhenEmpty(vault));
		StringBuilder command = new StringBuilder("temp query bus $1 $2 $3 vault $4");
		if (where != null && !where.trim().isEmpty()) {
			args.add(where);
			command.append(" where $").append(args.size());
		}
		if (expandTypes)
			command.append(" expandtype");
		args.add("id");
		command.append(" select $").append(args.size());
		args.add(ID_SEPARATOR);
		command.append(" dump $").append(args.size());
		Set<VPLMBusObject> result = new LinkedHashSet<VPLMBusObject>();
		for (String line : mql(context, command.toString(), args.toArray(new String[args.size()])).split("\n")) {
			String id = line.substring(line.lastIndexOf(ID_SEPARATOR) + 1).trim();
			if (!id.isEmpty())
				result.add(new VPLMBusObject(context, id));
		}
		return result;
	}

	/** Separates the fields of the query's output; the id is the last field of a line. */
	private static final String ID_SEPARATOR = "|";

	/** @return the pattern, "*" (any) for a null or empty one */
	private static String anyWhenEmpty(String pattern)
	{
		return (pattern == null || pattern.trim().isEmpty()) ? "*" : pattern;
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
		return isOfTypes(getBasicTypeName(), types);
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
		for (String[] row : connectionsAt(outgoing, relationshipTypes, where, "id")) {
			result.add(new VPLMBusConnection(this.context, row[0]));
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
		target.requireExists();
		String targetId = target.getIdForADK();
		int removed = 0;
		for (String[] row : connectionsAt(true, relationshipType, null, "to.id")) {
			if (row[1].equals(targetId)) {
				try {
					new Relationship(row[0]).remove(this.context);
				} catch (MatrixException e) {
					throw new VPLMIntegException("Cannot remove connection '" + row[0] + "': " + e.getMessage(), e);
				}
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
		return getSelectableValue("current");
	}

	/**
	 * @return the name of the object's policy
	 */
	public String getPolicy() throws VPLMIntegException
	{
		return getSelectableValue("policy");
	}

	/**
	 * Moves the object to the next state of its policy.
	 *
	 * @throws VPLMIntegException when the object is in the last state of its policy
	 */
	public void promote() throws VPLMIntegException
	{
		Map<String, String> basics = getSelectablesValue(Arrays.asList("current", "policy"));
		String current = basics.get("current");
		String policy = basics.get("policy");
		List<String> states = policy.isEmpty() ? new ArrayList<String>()
				: Arrays.asList(mql(this.context, "print policy $1 select $2 dump $3", policy, "state", "|").trim().split("\\|"));
		int index = states.indexOf(current);
		if (index < 0 || index + 1 >= states.size())
			throw new VPLMIntegException("Cannot promote " + this + ": state '" + current + "' has no next state in policy '" + policy + "'");
		try {
			new BusinessObject(getIdForADK()).promote(this.context);
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot promote " + this + ": " + e.getMessage(), e);
		}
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
		requireExists();
		try {
			return new BusinessObject(getIdForADK()).checkAccess(this.context, access);
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot check the access of " + this + ": " + e.getMessage(), e);
		}
	}

	public void setBasicOwnerName(String owner) throws VPLMIntegException
	{
		requireExists();
		try {
			new BusinessObject(getIdForADK()).setOwner(this.context, owner);
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot set the owner of " + this + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Renames the object.
	 *
	 * @throws VPLMIntegException when an object of the same type, name and revision exists
	 */
	public void setBasicName(String name) throws VPLMIntegException
	{
		Map<String, String> basics = getSelectablesValue(Arrays.asList("type", "revision"));
		String type = basics.get("type");
		String revision = basics.get("revision");
		BusinessObject same = new BusinessObject(type, name, revision, null);
		boolean taken;
		try {
			taken = same.exists(this.context) && !getIdForADK().equals(same.getObjectId(this.context));
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot rename " + this + ": " + e.getMessage(), e);
		}
		if (taken)
			throw new VPLMIntegException("Business object '" + type + "' '" + name + "' '" + revision + "' already exists");
		mql(this.context, "modify bus $1 name $2", getIdForADK(), name);
	}

	public void setBasicOrganizationName(String organization) throws VPLMIntegException
	{
		requireExists();
		mql(this.context, "modify bus $1 organization $2", getIdForADK(), organization);
	}

	public void setBasicProjectName(String project) throws VPLMIntegException
	{
		requireExists();
		mql(this.context, "modify bus $1 project $2", getIdForADK(), project);
	}

	public void setBasicDescription(String description) throws VPLMIntegException
	{
		requireExists();
		try {
			new BusinessObject(getIdForADK()).setDescription(this.context, description);
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot set the description of " + this + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the revision before this one, null for the first revision
	 */
	public VPLMBusObject getRevisionPreviousObject() throws VPLMIntegException
	{
		return revisionAt(false);
	}

	/**
	 * @return the revision after this one, null for the last revision
	 */
	public VPLMBusObject getRevisionNextObject() throws VPLMIntegException
	{
		return revisionAt(true);
	}

	private VPLMBusObject revisionAt(boolean next) throws VPLMIntegException
	{
		requireExists();
		BusinessObject object = new BusinessObject(getIdForADK());
		String revisionId;
		try {
			BusinessObject revision = next ? object.getNextRevision(this.context) : object.getPreviousRevision(this.context);
			revisionId = revision.getObjectId();
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot read the revisions of " + this + ": " + e.getMessage(), e);
		}
		return (revisionId == null || revisionId.isEmpty()) ? null : new VPLMBusObject(this.context, revisionId);
	}

	/**
	 * The best so far among the minor versions of this object's revision, as the host answers it.
	 *
	 * @return the best so far minor version of the object
	 */
	public VPLMBusObject getBSFMinor() throws VPLMIntegException
	{
		requireExists();
		try {
			return new VPLMBusObject(this.context, VPLMxIntegrationUtilities.getBSFMinor(this.context, new BusinessObject(getIdForADK())));
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot read the best so far of " + this + ": " + e.getMessage(), e);
		}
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
		try {
			if (!exists())
				return String.valueOf(getIdForADK());
			Map<String, String> basics = getSelectablesValue(Arrays.asList("type", "name", "revision"));
			return basics.get("type") + " " + basics.get("name") + " " + basics.get("revision");
		} catch (VPLMIntegException e) {
			return String.valueOf(getIdForADK());
		}
	}
}
