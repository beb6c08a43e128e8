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
		return satisfies(item().id, where);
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
			if (isOfTypes(conn.type, relationshipTypes) && satisfies(conn.id, relationshipWhere))
				result.add(conn);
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
	 * @return whether an item satisfies a where clause; a null or empty clause is satisfied by
	 *         every item
	 */
	static boolean satisfies(String itemId, String where) throws VPLMIntegException
	{
		if (where == null || where.trim().isEmpty())
			return true;
		return new WhereClause(where).evaluate(itemId);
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

	/**
	 * Where clauses of the host: comparisons of a select expression with a value ({@code ==},
	 * {@code !=}, {@code ~~} / {@code !~~} (pattern, ignoring case), {@code ~=} (pattern),
	 * {@code <}, {@code <=}, {@code >}, {@code >=}), a select expression alone (true when it gives
	 * TRUE), joined with {@code &&} / {@code AND}, {@code ||} / {@code OR}, negated with
	 * {@code !} / {@code NOT}, grouped with parentheses. A value is {@code const'text'},
	 * {@code 'text'}, {@code "text"} or plain text up to the next operator.
	 */
	private static final class WhereClause
	{
		private static final String[] OPERATORS = { "!~~", "==", "!=", "~~", "~=", "<=", ">=", "<", ">" };

		private final String text;
		private int pos;
		private String itemId;

		WhereClause(String text)
		{
			this.text = text;
		}

		boolean evaluate(String id) throws VPLMIntegException
		{
			this.itemId = id;
			this.pos = 0;
			boolean result = parseOr();
			skipSpaces();
			if (this.pos < this.text.length())
				throw error("unexpected '" + this.text.substring(this.pos) + "'");
			return result;
		}

		private boolean parseOr() throws VPLMIntegException
		{
			boolean result = parseAnd();
			while (consume("||") || consumeWord("OR")) {
				boolean right = parseAnd();
				result = result || right;
			}
			return result;
		}

		private boolean parseAnd() throws VPLMIntegException
		{
			boolean result = parseUnary();
			while (consume("&&") || consumeWord("AND")) {
				boolean right = parseUnary();
				result = result && right;
			}
			return result;
		}

		private boolean parseUnary() throws VPLMIntegException
		{
			skipSpaces();
			if (this.text.startsWith("!", this.pos) && !this.text.startsWith("!=", this.pos) && !this.text.startsWith("!~~", this.pos)) {
				this.pos++;
				return !parseUnary();
			}
			if (consumeWord("NOT"))
				return !parseUnary();
			if (consume("(")) {
				boolean result = parseOr();
				if (!consume(")"))
					throw error("')' expected");
				return result;
			}
			return parseComparison();
		}

		private boolean parseComparison() throws VPLMIntegException
		{
			skipSpaces();
			int start = this.pos;
			int depth = 0;
			String operator = null;
			while (this.pos < this.text.length()) {
				char c = this.text.charAt(this.pos);
				if (c == '[') {
					depth++;
				} else if (c == ']') {
					depth--;
				} else if (depth == 0) {
					operator = operatorAt(this.pos);
					if (operator != null || c == ')' || this.text.startsWith("&&", this.pos) || this.text.startsWith("||", this.pos)
							|| wordAt(this.pos, "AND") || wordAt(this.pos, "OR"))
						break;
				}
				this.pos++;
			}
			String selectable = this.text.substring(start, this.pos).trim();
			if (selectable.isEmpty())
				throw error("select expression expected at " + start);
			List<String> values = select(this.itemId, selectable);
			if (operator == null) {
				for (String value : values) {
					if ("TRUE".equalsIgnoreCase(value.trim()))
						return true;
				}
				return false;
			}
			this.pos += operator.length();
			String expected = parseValue();
			if (values.isEmpty())
				values.add("");
			if ("!=".equals(operator) || "!~~".equals(operator)) {
				String positive = "!=".equals(operator) ? "==" : "~~";
				for (String value : values) {
					if (compare(value, positive, expected))
						return false;
				}
				return true;
			}
			for (String value : values) {
				if (compare(value, operator, expected))
					return true;
			}
			return false;
		}

		private String parseValue() throws VPLMIntegException
		{
			skipSpaces();
			if (this.text.regionMatches(true, this.pos, "const'", 0, 6)) {
				this.pos += 5;
			}
			if (this.pos < this.text.length() && (this.text.charAt(this.pos) == '\'' || this.text.charAt(this.pos) == '"')) {
				char quote = this.text.charAt(this.pos);
				int end = this.text.indexOf(quote, this.pos + 1);
				if (end < 0)
					throw error("missing closing " + quote);
				String value = this.text.substring(this.pos + 1, end);
				this.pos = end + 1;
				return value;
			}
			int start = this.pos;
			while (this.pos < this.text.length()) {
				if (this.text.charAt(this.pos) == ')' || this.text.startsWith("&&", this.pos) || this.text.startsWith("||", this.pos)
						|| (Character.isWhitespace(this.text.charAt(this.pos - 1)) && (wordAt(this.pos, "AND") || wordAt(this.pos, "OR"))))
					break;
				this.pos++;
			}
			return this.text.substring(start, this.pos).trim();
		}

		private static boolean compare(String value, String operator, String expected)
		{
			if ("==".equals(operator)) {
				if ("TRUE".equalsIgnoreCase(expected) || "FALSE".equalsIgnoreCase(expected))
					return value.equalsIgnoreCase(expected);
				return value.equals(expected);
			}
			if ("~~".equals(operator))
				return globMatches(value, expected, true);
			if ("~=".equals(operator))
				return globMatches(value, expected, false);
			int order;
			try {
				order = Double.compare(Double.parseDouble(value.trim()), Double.parseDouble(expected.trim()));
			} catch (NumberFormatException e) {
				order = value.compareTo(expected);
			}
			if ("<".equals(operator))
				return order < 0;
			if ("<=".equals(operator))
				return order <= 0;
			if (">".equals(operator))
				return order > 0;
			return order >= 0;
		}

		private String operatorAt(int at)
		{
			for (String operator : OPERATORS) {
				if (this.text.startsWith(operator, at))
					return operator;
			}
			return null;
		}

		/** @return whether the (upper case) word stands at that position, after a space or at the start */
		private boolean wordAt(int at, String word)
		{
			if (at > 0 && !Character.isWhitespace(this.text.charAt(at - 1)))
				return false;
			if (!this.text.regionMatches(false, at, word, 0, word.length()))
				return false;
			int end = at + word.length();
			return end < this.text.length() && (Character.isWhitespace(this.text.charAt(end)) || this.text.charAt(end) == '(');
		}

		private boolean consume(String token)
		{
			skipSpaces();
			if (this.text.startsWith(token, this.pos)) {
				this.pos += token.length();
				return true;
			}
			return false;
		}

		private boolean consumeWord(String word)
		{
			skipSpaces();
			if (wordAt(this.pos, word)) {
				this.pos += word.length();
				return true;
			}
			return false;
		}

		private void skipSpaces()
		{
			while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos)))
				this.pos++;
		}

		private VPLMIntegException error(String what)
		{
			return new VPLMIntegException("Invalid where clause '" + this.text + "': " + what);
		}
	}
}
