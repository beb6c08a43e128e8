package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Handle on a host business entity: a business object ({@link VPLMBusObject}) or a connection
 * ({@link VPLMBusConnection}). A handle only keeps the entity's id; every read goes to the host
 * database, so a handle always shows the current state. Two handles are equal when they designate
 * the same entity, whatever id form (id or physical id) they were built from.
 */
public abstract class VPLMBusEntity
{
	/** Date formats the host gives dates in. */
	private static final String[] HOST_DATE_FORMATS = { "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss", "MM/dd/yyyy" };

	private static final Pattern DIGITS = Pattern.compile("\\d+");

	/** Context the handle was built in. */
	protected final Context context;

	/** Id of the entity in the host database; the given id while it designates nothing. */
	private final String id;

	/**
	 * @param context the host context
	 * @param id id or physical id of the entity
	 */
	protected VPLMBusEntity(Context context, String id)
	{
		this.context = context;
		HostStore.Item item = (id == null) ? null : HostStore.get().find(id);
		this.id = (item == null) ? id : item.id;
	}

	/**
	 * @return the host item of this handle
	 * @throws VPLMIntegException when the entity does not exist or is not of the handle's kind
	 */
	abstract HostStore.Item item() throws VPLMIntegException;

	/** @return the host item of this handle, or null when there is none */
	final HostStore.Item findItem()
	{
		return (this.id == null) ? null : HostStore.get().find(this.id);
	}

	/**
	 * @return the id of the entity in the host database
	 */
	public String getIdForADK()
	{
		return this.id;
	}

	/**
	 * @return the physical id of the entity
	 */
	public String getIdPhysical() throws VPLMIntegException
	{
		return item().physicalId;
	}

	/**
	 * @return the type of the entity
	 */
	public String getBasicTypeName() throws VPLMIntegException
	{
		return item().type;
	}

	/**
	 * @return the value of the attribute, null when the entity has no such attribute
	 */
	public String getAttributeValue(String attributeName) throws VPLMIntegException
	{
		return item().attributes.get(attributeName);
	}

	/**
	 * @param attributeNames the attributes to read, null for all attributes of the entity
	 * @return attribute name to value; names the entity does not have are left out
	 */
	public Map<String, String> getAttributesValue(List<String> attributeNames) throws VPLMIntegException
	{
		HostStore.Item item = item();
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (attributeNames == null) {
			result.putAll(item.attributes);
		} else {
			for (String name : attributeNames) {
				if (item.attributes.containsKey(name))
					result.put(name, item.attributes.get(name));
			}
		}
		return result;
	}

	/**
	 * Sets the value of an attribute of the entity.
	 */
	public void setAttributeValue(String attributeName, String value) throws VPLMIntegException
	{
		HostStore.get().setAttribute(item(), attributeName, value);
	}

	/**
	 * @return the interfaces (extensions) the entity carries
	 */
	public Set<String> getInterfaces() throws VPLMIntegException
	{
		return new LinkedHashSet<String>(item().interfaces);
	}

	/**
	 * Evaluates a select expression (for example {@code attribute[X]}, {@code current},
	 * {@code to.type.kindof[T]}) on the entity.
	 *
	 * @return the first value selected, "" when the expression selects nothing
	 */
	public String getSelectableValue(String selectable) throws VPLMIntegException
	{
		List<String> values = select(item().id, selectable);
		return values.isEmpty() ? "" : values.get(0);
	}

	/**
	 * @return select expression to its first value ("" when it selects nothing), in the order of
	 *         the given list
	 */
	public Map<String, String> getSelectablesValue(List<String> selectables) throws VPLMIntegException
	{
		String itemId = item().id;
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String selectable : selectables) {
			List<String> values = select(itemId, selectable);
			result.put(selectable, values.isEmpty() ? "" : values.get(0));
		}
		return result;
	}

	/**
	 * Reads the same selects on several entities.
	 *
	 * @return entity to (select expression to first value), in the order of the collection
	 */
	static <E extends VPLMBusEntity> Map<E, Map<String, String>> getSelectablesValueOf(Collection<E> entities, List<String> selectables)
			throws VPLMIntegException
	{
		Map<E, Map<String, String>> result = new LinkedHashMap<E, Map<String, String>>();
		if (entities == null)
			return result;
		for (E entity : entities) {
			result.put(entity, entity.getSelectablesValue(selectables));
		}
		return result;
	}

	/**
	 * Converts a date value read from the host into a Date. The host's date formats are
	 * accepted; a plain number is taken as seconds since the epoch.
	 *
	 * @return the date, null for a null or empty value
	 * @throws VPLMIntegException when the value is no date
	 */
	public static Date getSelectableValueAsDate(Context context, String value) throws VPLMIntegException
	{
		if (value == null || value.trim().isEmpty())
			return null;
		String text = value.trim();
		if (DIGITS.matcher(text).matches())
			return new Date(Long.parseLong(text) * 1000L);
		for (String format : HOST_DATE_FORMATS) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
			dateFormat.setLenient(false);
			try {
				return dateFormat.parse(text);
			} catch (ParseException e) {
				// try the next format
			}
		}
		throw new VPLMIntegException("'" + value + "' is not a date");
	}

	/**
	 * @param where a where clause, such as {@code current == Release} or
	 *            {@code interface == X && attribute[A] != const'B'}
	 * @return whether the entity satisfies the clause
	 */
	public boolean matchWith(String where) throws VPLMIntegException
	{
		HostStore.Item item = item();
		return satisfies(this.context, item.id, item.isConnection(), where);
	}

	/**
	 * The host database has no access rules of its own: the context's user may modify every
	 * entity that exists.
	 *
	 * @return whether the context's user may modify the entity
	 */
	public boolean hasModifyAccess() throws VPLMIntegException
	{
		item();
		return true;
	}

	/**
	 * Connects this entity (from side) to another one (to side).
	 *
	 * @param relationshipType type of the new connection
	 * @param target the to side
	 * @param attributes attribute values of the new connection, or null
	 * @param interfaces interfaces of the new connection, or null
	 * @return the new connection
	 */
	public VPLMBusConnection addOutgoingRelatedEntity(String relationshipType, VPLMBusEntity target, Map<String, String> attributes,
			Collection<String> interfaces) throws VPLMIntegException
	{
		if (target == null)
			throw new VPLMIntegException("Cannot connect " + this + " with " + relationshipType + ": no entity to connect to");
		return connect(relationshipType, this, target, attributes, interfaces);
	}

	/**
	 * Creates a connection of the given type from one entity to another.
	 */
	static VPLMBusConnection connect(String relationshipType, VPLMBusEntity from, VPLMBusEntity to, Map<String, String> attributes,
			Collection<String> interfaces) throws VPLMIntegException
	{
		if (relationshipType == null || relationshipType.trim().isEmpty())
			throw new VPLMIntegException("Cannot connect " + from + " to " + to + ": no relationship type");
		HostStore store = HostStore.get();
		HostStore.Conn conn = store.connect(relationshipType.trim(), from.item().id, to.item().id);
		if (interfaces != null) {
			conn.interfaces.addAll(interfaces);
		}
		if (attributes != null) {
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				store.setAttribute(conn, attribute.getKey(), attribute.getValue());
			}
		}
		return new VPLMBusConnection(from.context, conn.id);
	}

	/**
	 * @return the connections at one end of this entity whose type is of one of the relationship
	 *         types and that satisfy the where clause, in the database's order
	 */
	List<HostStore.Conn> connectionsAt(boolean outgoing, String relationshipTypes, String relationshipWhere) throws VPLMIntegException
	{
		List<HostStore.Conn> result = new ArrayList<HostStore.Conn>();
		for (HostStore.Conn conn : HostStore.get().connectionsOf(item().id, outgoing)) {
			if (isOfTypes(conn.type, relationshipTypes) && satisfies(this.context, conn.id, true, relationshipWhere))
				result.add(conn);
		}
		return result;
	}

	/**
	 * Entities related to this one: those at the other end of the connections at one end of this
	 * entity (see {@link #connectionsAt}) that are objects, or connections (connections between
	 * connections), of the types and satisfy the where clause.
	 *
	 * @param connections whether the related entities are connections (else business objects)
	 * @return related entity (a VPLMBusObject or a VPLMBusConnection, as asked) to the connections
	 *         that lead to it, in the database's order
	 */
	@SuppressWarnings("unchecked")
	<E extends VPLMBusEntity> Map<E, Set<VPLMBusConnection>> related(boolean outgoing, String relationshipTypes, String relationshipWhere,
			boolean connections, String types, String where) throws VPLMIntegException
	{
		Map<E, Set<VPLMBusConnection>> result = new LinkedHashMap<E, Set<VPLMBusConnection>>();
		HostStore store = HostStore.get();
		for (HostStore.Conn conn : connectionsAt(outgoing, relationshipTypes, relationshipWhere)) {
			HostStore.Item other = store.find(outgoing ? conn.toId : conn.fromId);
			if (other == null || other.isConnection() != connections)
				continue;
			if (!isOfTypes(other.type, types) || !satisfies(this.context, other.id, connections, where))
				continue;
			E related = (E) (connections ? new VPLMBusConnection(this.context, other.id) : new VPLMBusObject(this.context, other.id));
			Set<VPLMBusConnection> via = result.get(related);
			if (via == null) {
				via = new LinkedHashSet<VPLMBusConnection>();
				result.put(related, via);
			}
			via.add(new VPLMBusConnection(this.context, conn.id));
		}
		return result;
	}

	/**
	 * @param types comma separated types; a type may hold the wildcards * and ?; null, "" or "*"
	 *            for any type
	 * @return whether type is one of the types or derives from one of them
	 */
	static boolean isOfTypes(String type, String types)
	{
		if (types == null || types.trim().isEmpty() || "*".equals(types.trim()))
			return true;
		HostStore store = HostStore.get();
		for (String pattern : types.split(",")) {
			String p = pattern.trim();
			if (p.isEmpty())
				continue;
			if (p.indexOf('*') >= 0 || p.indexOf('?') >= 0) {
				if (globMatches(type, p, true))
					return true;
			} else if (store.isKindOf(type, p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether text matches a pattern where * stands for any text and ? for one character
	 */
	static boolean globMatches(String text, String pattern, boolean ignoreCase)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		Pattern compiled = ignoreCase ? Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				: Pattern.compile(regex.toString(), Pattern.DOTALL);
		return compiled.matcher(text == null ? "" : text).matches();
	}

	/**
	 * Evaluates a select expression on an item of the host database, through the kernel's select
	 * (which also knows the revision selects such as majororder and minororder).
	 */
	static List<String> select(String itemId, String selectable) throws VPLMIntegException
	{
		if (selectable == null || selectable.trim().isEmpty())
			return new ArrayList<String>();
		HostStore.Item item = HostStore.get().find(itemId);
		StringList selects = new StringList();
		selects.add(selectable);
		try {
			StringList values = (item != null && item.isConnection())
					? Relationship.getSelectRelationshipData(null, new String[] { itemId }, selects).get(0).getSelectDataList(selectable)
					: BusinessObject.getSelectBusinessObjectData(null, new String[] { itemId }, selects).get(0).getSelectDataList(selectable);
			return (values == null) ? new ArrayList<String>() : new ArrayList<String>(values);
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot select '" + selectable + "' on '" + itemId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Evaluates a where clause on an object or connection through the host's query of that item:
	 * {@code temp query bus} or {@code query connection} with the clause and the item's id.
	 *
	 * @param connection whether the item is a connection (else a business object)
	 * @return whether the item satisfies the where clause; a null or empty clause is satisfied by
	 *         every item
	 */
	static boolean satisfies(Context context, String itemId, boolean connection, String where) throws VPLMIntegException
	{
		if (where == null || where.trim().isEmpty())
			return true;
		String clause = "id == '" + itemId + "' && (" + where + ")";
		MQLCommand mql = new MQLCommand();
		boolean done;
		try {
			done = connection ? mql.executeCommand(context, "query connection where $1 select $2 dump", clause, "id")
					: mql.executeCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump", "*", "*", "*", clause, "id");
		} catch (MatrixException e) {
			throw new VPLMIntegException("Invalid where clause '" + where + "': " + e.getMessage(), e);
		}
		if (!done)
			throw new VPLMIntegException("Invalid where clause '" + where + "': " + mql.getError());
		return !mql.getResult().trim().isEmpty();
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof VPLMBusEntity))
			return false;
		String otherId = ((VPLMBusEntity) other).id;
		return (this.id == null) ? (otherId == null) : this.id.equals(otherId);
	}

	@Override
	public int hashCode()
	{
		return (this.id == null) ? 0 : this.id.hashCode();
	}
}
