package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Handle on a host business entity: a business object ({@link VPLMBusObject}) or a connection
 * ({@link VPLMBusConnection}). A handle only keeps the entity's id and the context it was built
 * in; every read and write goes to the host through that context (selects, MQL, the kernel's
 * business object and relationship), so a handle always shows the current state. Two handles are
 * equal when they designate the same entity, whatever id form (id or physical id) they were built
 * from: the handle keeps the id that the host gives for the one it was built from.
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

	/** Whether the entity is a connection (else a business object). */
	private final boolean connection;

	/**
	 * @param context the host context
	 * @param id id or physical id of the entity
	 * @param connection whether the entity is a connection (else a business object)
	 */
	VPLMBusEntity(Context context, String id, boolean connection)
	{
		this.context = context;
		this.connection = connection;
		this.id = hostId(context, id, connection);
	}

	/**
	 * @return the id the host gives for an id or physical id of an entity of that kind, the given
	 *         id when the host knows no such entity
	 */
	private static String hostId(Context context, String id, boolean connection)
	{
		if (id == null || id.trim().isEmpty() || context == null)
			return id;
		MQLCommand mql = new MQLCommand();
		try {
			if (mql.executeCommand(context, connection ? "print connection $1 select $2 dump" : "print bus $1 select $2 dump", id, "id")
					&& !mql.getResult().trim().isEmpty())
				return mql.getResult().trim();
		} catch (MatrixException e) {
			// the host cannot tell: the handle keeps the id as given
		}
		return id;
	}

	/**
	 * Runs an MQL command in a context (that of a handle); $1, $2 ... stand for the arguments.
	 *
	 * @return the output of the command
	 * @throws VPLMIntegException when the host refuses the command
	 */
	static String mql(Context context, String command, String... args) throws VPLMIntegException
	{
		MQLCommand mql = new MQLCommand();
		boolean done;
		try {
			done = mql.executeCommand(context, command, args);
		} catch (MatrixException e) {
			throw new VPLMIntegException("MQL command '" + command + "' failed: " + e.getMessage(), e);
		}
		if (!done)
			throw new VPLMIntegException("MQL command '" + command + "' failed: " + mql.getError());
		return mql.getResult();
	}

	/**
	 * @return whether the host has an entity of that id (or physical id) and kind
	 */
	final boolean existsInHost(String entityId, boolean asConnection) throws VPLMIntegException
	{
		if (entityId == null || entityId.trim().isEmpty())
			return false;
		try {
			return asConnection ? new Relationship(entityId).exists(this.context) : new BusinessObject(entityId).exists(this.context);
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot check whether '" + entityId + "' exists: " + e.getMessage(), e);
		}
	}

	/**
	 * @throws VPLMIntegException when the entity does not exist or is not of the handle's kind
	 */
	final void requireExists() throws VPLMIntegException
	{
		if (!existsInHost(this.id, this.connection))
			throw new VPLMIntegException((this.connection ? "Connection '" : "Business object '") + this.id + "' does not exist");
	}

	/** @return whether the entity is a connection (else a business object) */
	final boolean isConnection()
	{
		return this.connection;
	}

	/**
	 * @return the context the handle was built in, through which it reads and writes the entity
	 */
	public Context getContext()
	{
		return this.context;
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
		return first(selectValues("physicalid"));
	}

	/**
	 * @return the type of the entity
	 */
	public String getBasicTypeName() throws VPLMIntegException
	{
		return first(selectValues("type"));
	}

	/**
	 * @return the value of the attribute, null when the entity has no such attribute
	 */
	public String getAttributeValue(String attributeName) throws VPLMIntegException
	{
		List<String> values = selectValues("attribute[" + attributeName + "]");
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @param attributeNames the attributes to read, null for all attributes of the entity
	 * @return attribute name to value; names the entity does not have are left out
	 */
	public Map<String, String> getAttributesValue(List<String> attributeNames) throws VPLMIntegException
	{
		List<String> names = (attributeNames == null) ? selectValues("attribute") : attributeNames;
		List<String> selects = new ArrayList<String>();
		for (String name : names) {
			selects.add("attribute[" + name + "]");
		}
		Map<String, List<String>> values = selectOn(selects);
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String name : names) {
			List<String> value = values.get("attribute[" + name + "]");
			if (value != null && !value.isEmpty())
				result.put(name, value.get(0));
		}
		return result;
	}

	/**
	 * Sets the value of an attribute of the entity.
	 */
	public void setAttributeValue(String attributeName, String value) throws VPLMIntegException
	{
		requireExists();
		try {
			if (this.connection) {
				AttributeList attributes = new AttributeList();
				attributes.add(new Attribute(new AttributeType(attributeName), value));
				new Relationship(this.id).setAttributeValues(this.context, attributes);
			} else {
				new BusinessObject(this.id).setAttributeValue(this.context, attributeName, value);
			}
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot set " + attributeName + " of " + this + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the interfaces (extensions) the entity carries
	 */
	public Set<String> getInterfaces() throws VPLMIntegException
	{
		return new LinkedHashSet<String>(selectValues("interface"));
	}

	/**
	 * Evaluates a select expression (for example {@code attribute[X]}, {@code current},
	 * {@code to.type.kindof[T]}) on the entity.
	 *
	 * @return the first value selected, "" when the expression selects nothing
	 */
	public String getSelectableValue(String selectable) throws VPLMIntegException
	{
		return first(selectValues(selectable));
	}

	/**
	 * @return select expression to its first value ("" when it selects nothing), in the order of
	 *         the given list
	 */
	public Map<String, String> getSelectablesValue(List<String> selectables) throws VPLMIntegException
	{
		requireExists();
		Map<String, List<String>> values = selectOn(selectables);
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String selectable : selectables) {
			result.put(selectable, first(values.get(selectable)));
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

	/** @return the first value, "" for none */
	static String first(List<String> values)
	{
		return (values == null || values.isEmpty()) ? "" : values.get(0);
	}

	/**
	 * Evaluates a select expression on the entity, which must exist.
	 *
	 * @return the values selected, empty when the expression selects nothing
	 */
	final List<String> selectValues(String selectable) throws VPLMIntegException
	{
		requireExists();
		List<String> values = selectOn(Collections.singletonList(selectable)).get(selectable);
		return (values == null) ? new ArrayList<String>() : values;
	}

	/**
	 * Evaluates select expressions on the entity through the host's select of a business object
	 * or a relationship (the kernel also knows the revision selects such as majororder and
	 * minororder).
	 *
	 * @return select expression to its values (empty when it selects nothing)
	 */
	final Map<String, List<String>> selectOn(List<String> selectables) throws VPLMIntegException
	{
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		StringList selects = new StringList();
		for (String selectable : selectables) {
			result.put(selectable, new ArrayList<String>());
			if (selectable != null && !selectable.trim().isEmpty() && !selects.contains(selectable))
				selects.add(selectable);
		}
		if (selects.isEmpty())
			return result;
		String[] ids = { this.id };
		try {
			List<StringList> values = new ArrayList<StringList>();
			if (this.connection) {
				RelationshipWithSelect data = Relationship.getSelectRelationshipData(this.context, ids, selects).get(0);
				for (String selectable : selects)
					values.add(data.getSelectDataList(selectable));
			} else {
				BusinessObjectWithSelect data = BusinessObject.getSelectBusinessObjectData(this.context, ids, selects).get(0);
				for (String selectable : selects)
					values.add(data.getSelectDataList(selectable));
			}
			for (int i = 0; i < selects.size(); i++) {
				if (values.get(i) != null)
					result.get(selects.get(i)).addAll(values.get(i));
			}
		} catch (MatrixException e) {
			throw new VPLMIntegException("Cannot select " + selects + " on '" + this.id + "': " + e.getMessage(), e);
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
		requireExists();
		return satisfies(this.context, this.id, this.connection, where);
	}

	/**
	 * The host database has no access rules of its own: the context's user may modify every
	 * entity that exists.
	 *
	 * @return whether the context's user may modify the entity
	 */
	public boolean hasModifyAccess() throws VPLMIntegException
	{
		requireExists();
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
	 * Creates a connection of the given type from one entity to another, through the host's
	 * {@code add connection} (an end that is a connection is given as fromrel / torel).
	 */
	static VPLMBusConnection connect(String relationshipType, VPLMBusEntity from, VPLMBusEntity to, Map<String, String> attributes,
			Collection<String> interfaces) throws VPLMIntegException
	{
		if (relationshipType == null || relationshipType.trim().isEmpty())
			throw new VPLMIntegException("Cannot connect " + from + " to " + to + ": no relationship type");
		from.requireExists();
		to.requireExists();
		String command = "add connection $1 " + (from.connection ? "fromrel" : "from") + " $2 " + (to.connection ? "torel" : "to")
				+ " $3 select $4 dump";
		String connectionId = mql(from.context, command, relationshipType.trim(), from.id, to.id, "id").trim();
		VPLMBusConnection created = new VPLMBusConnection(from.context, connectionId);
		if (interfaces != null) {
			for (String interfaceName : interfaces) {
				created.addInterface(interfaceName);
			}
		}
		if (attributes != null) {
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				created.setAttributeValue(attribute.getKey(), attribute.getValue());
			}
		}
		return created;
	}

	/**
	 * The connections at one end of this entity whose type is of one of the relationship types
	 * and that satisfy the where clause, in the database's order.
	 *
	 * @param endSelect select expression read on each connection, e.g. the id of its other end
	 * @return per connection: its id and the first value of endSelect on it ("" for none)
	 */
	List<String[]> connectionsAt(boolean outgoing, String relationshipTypes, String relationshipWhere, String endSelect)
			throws VPLMIntegException
	{
		String select = this.connection ? (outgoing ? "frommid.id" : "tomid.id") : (outgoing ? "from.id" : "to.id");
		List<String[]> result = new ArrayList<String[]>();
		for (String connectionId : selectValues(select)) {
			VPLMBusConnection connection = new VPLMBusConnection(this.context, connectionId);
			Map<String, List<String>> values = connection.selectOn(Arrays.asList("type", endSelect));
			if (connection.isOfTypes(first(values.get("type")), relationshipTypes)
					&& satisfies(this.context, connectionId, true, relationshipWhere))
				result.add(new String[] { connectionId, first(values.get(endSelect)) });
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
		String end = (outgoing ? "to" : "from") + (connections ? "rel" : "") + ".id";
		for (String[] row : connectionsAt(outgoing, relationshipTypes, relationshipWhere, end)) {
			String otherId = row[1];
			if (!existsInHost(otherId, connections))
				continue;
			E related = (E) (connections ? new VPLMBusConnection(this.context, otherId) : new VPLMBusObject(this.context, otherId));
			if (!related.isOfTypes(related.getBasicTypeName(), types) || !satisfies(this.context, related.getIdForADK(), connections, where))
				continue;
			Set<VPLMBusConnection> via = result.get(related);
			if (via == null) {
				via = new LinkedHashSet<VPLMBusConnection>();
				result.put(related, via);
			}
			via.add(new VPLMBusConnection(this.context, row[0]));
		}
		return result;
	}

	/**
	 * @param type the type of this entity
	 * @param types comma separated types; a type may hold the wildcards * and ?; null, "" or "*"
	 *            for any type
	 * @return whether type is one of the types or derives from one of them (the host tells
	 *         through {@code type.kindof[T]} on the entity)
	 */
	final boolean isOfTypes(String type, String types) throws VPLMIntegException
	{
		if (types == null || types.trim().isEmpty() || "*".equals(types.trim()))
			return true;
		List<String> kinds = new ArrayList<String>();
		for (String pattern : types.split(",")) {
			String p = pattern.trim();
			if (p.isEmpty())
				continue;
			if (p.indexOf('*') >= 0 || p.indexOf('?') >= 0) {
				if (globMatches(type, p, true))
					return true;
			} else if (p.equals(type)) {
				return true;
			} else {
				kinds.add("type.kindof[" + p + "]");
			}
		}
		if (kinds.isEmpty())
			return false;
		for (List<String> values : selectOn(kinds).values()) {
			if (values.contains("TRUE"))
				return true;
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
