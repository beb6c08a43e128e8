package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.db.Relationship;

/**
 * Handle on a connection of the host database. Its backside is the from end, its foreside the to
 * end; an end is a business object or, for a connection between connections, a connection.
 */
public class VPLMBusConnection extends VPLMBusEntity
{
	/**
	 * @param context the host context
	 * @param id id or physical id of the connection
	 */
	public VPLMBusConnection(Context context, String id)
	{
		super(context, id, true);
	}

	/**
	 * Handle on the connection that a navigation connection stands for.
	 */
	public VPLMBusConnection(Context context, INavBusConnection navBusConnection) throws CommonWebException
	{
		super(context, VPLMBusObject.idOf(navBusConnection), true);
	}

	/**
	 * Handle on the connection that a VPM instance stands for.
	 *
	 * @param mode kept for the callers' form; the instance's own connection is designated whatever
	 *            its value
	 */
	public VPLMBusConnection(Context context, PLMxRefInstanceEntity instance, int mode)
	{
		super(context, VPLMBusObject.idOf(instance), true);
	}

	/**
	 * Handle on the connection that a VPM representation instance stands for.
	 *
	 * @param mode kept for the callers' form; the instance's own connection is designated whatever
	 *            its value
	 */
	public VPLMBusConnection(Context context, PLMxRepInstanceEntity instance, int mode)
	{
		super(context, VPLMBusObject.idOf(instance), true);
	}

	/**
	 * @return the from end of the connection: an object or a connection
	 */
	public VPLMBusEntity getBacksideEntity() throws VPLMIntegException
	{
		return endOf("from");
	}

	/**
	 * @return the object at the from end of the connection
	 * @throws VPLMIntegException when that end is a connection
	 */
	public VPLMBusObject getBacksideObject() throws VPLMIntegException
	{
		return objectAt("from");
	}

	/**
	 * @return the object at the to end of the connection
	 * @throws VPLMIntegException when that end is a connection
	 */
	public VPLMBusObject getForesideObject() throws VPLMIntegException
	{
		return objectAt("to");
	}

	/**
	 * Moves the to end of the connection onto another entity.
	 */
	public void setForesideEntity(VPLMBusEntity entity) throws VPLMIntegException
	{
		requireExists();
		if (entity == null)
			throw new VPLMIntegException("Cannot move the to end of " + this + " onto nothing");
		entity.requireExists();
		mql(this.context, "modify connection $1 " + (entity.isConnection() ? "torel" : "to") + " $2", getIdForADK(), entity.getIdForADK());
	}

	/**
	 * @param side "from" or "to"
	 * @return the entity at that end: the object the host gives for side.id, else the connection
	 *         it gives for siderel.id
	 */
	private VPLMBusEntity endOf(String side) throws VPLMIntegException
	{
		String endId = first(selectValues(side + ".id"));
		if (endId.isEmpty())
			endId = first(selectValues(side + "rel.id"));
		if (existsInHost(endId, true))
			return new VPLMBusConnection(this.context, endId);
		if (existsInHost(endId, false))
			return new VPLMBusObject(this.context, endId);
		throw new VPLMIntegException("The " + side + " end '" + endId + "' of connection '" + getIdForADK() + "' does not exist");
	}

	private VPLMBusObject objectAt(String side) throws VPLMIntegException
	{
		VPLMBusEntity entity = endOf(side);
		if (!(entity instanceof VPLMBusObject))
			throw new VPLMIntegException("The " + side + " end of connection '" + getIdForADK() + "' is a connection, not a business object");
		return (VPLMBusObject) entity;
	}

	/**
	 * @return the VPM instance that stands for this connection in the modeler session
	 */
	public PLMxRefInstanceEntity getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException
	{
		String type = getBasicTypeName();
		try {
			return VPMUtil.loadVPLMInstanceFromRelationship(getContext(), session, new Relationship(getIdForADK()));
		} catch (MatrixException e) {
			throw new VPLMIntegException("No VPM instance for connection " + type + " " + getIdForADK() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return connection to the VPM instance that stands for it in the modeler session
	 */
	public static Map<VPLMBusConnection, PLMxRefInstanceEntity> getHandlersForVPM(Context context, PLMCoreModelerSession session,
			Collection<VPLMBusConnection> connections) throws VPLMIntegException
	{
		Map<VPLMBusConnection, PLMxRefInstanceEntity> result = new LinkedHashMap<VPLMBusConnection, PLMxRefInstanceEntity>();
		if (connections == null)
			return result;
		for (VPLMBusConnection connection : connections) {
			result.put(connection, connection.getHandlerForVPM(session));
		}
		return result;
	}

	/**
	 * Evaluates the same selects on several connections.
	 *
	 * @return connection to (select expression to first value)
	 */
	public static Map<VPLMBusConnection, Map<String, String>> getSelectablesValue(Context context, Collection<VPLMBusConnection> connections,
			List<String> selectables) throws VPLMIntegException
	{
		return getSelectablesValueOf(connections, selectables);
	}

	/**
	 * Connects another entity (from side) to this connection (to side).
	 *
	 * @param relationshipType type of the new connection
	 * @param source the from side
	 * @param attributes attribute values of the new connection, or null
	 * @param interfaces interfaces of the new connection, or null
	 * @return the new connection
	 */
	public VPLMBusConnection addIngoingRelatedEntity(String relationshipType, VPLMBusEntity source, Map<String, String> attributes,
			Collection<String> interfaces) throws VPLMIntegException
	{
		if (source == null)
			throw new VPLMIntegException("Cannot connect to " + this + " with " + relationshipType + ": no entity to connect from");
		return connect(relationshipType, source, this, attributes, interfaces);
	}

	/**
	 * Connections related to this one through connections leaving it.
	 *
	 * @param relationshipTypes comma separated types of the connections leaving this one, null for
	 *            any
	 * @param relationshipWhere where clause on those connections, null for none
	 * @param connectionTypes comma separated types of the related connections, null for any
	 * @param connectionWhere where clause on the related connections, null for none
	 * @return related connection to the connections that lead to it (Map of VPLMBusConnection to
	 *         Set of VPLMBusConnection)
	 */
	@SuppressWarnings("rawtypes")
	public Map getOutgoingRelatedConnections(String relationshipTypes, String relationshipWhere, String connectionTypes, String connectionWhere)
			throws VPLMIntegException
	{
		return this.<VPLMBusConnection> related(true, relationshipTypes, relationshipWhere, true, connectionTypes, connectionWhere);
	}

	/**
	 * Adds an interface to the connection (no change when it has it already).
	 */
	public void addInterface(String interfaceName) throws VPLMIntegException
	{
		if (!"TRUE".equals(first(selectValues("interface[" + interfaceName + "]"))))
			mql(this.context, "modify connection $1 add interface $2", getIdForADK(), interfaceName);
	}

	@Override
	public String toString()
	{
		try {
			if (!existsInHost(getIdForADK(), true))
				return String.valueOf(getIdForADK());
			Map<String, List<String>> values = selectOn(Arrays.asList("type", "from.id", "fromrel.id", "to.id", "torel.id"));
			String from = values.get("from.id").isEmpty() ? first(values.get("fromrel.id")) : first(values.get("from.id"));
			String to = values.get("to.id").isEmpty() ? first(values.get("torel.id")) : first(values.get("to.id"));
			return first(values.get("type")) + " " + getIdForADK() + " (" + from + " -> " + to + ")";
		} catch (VPLMIntegException e) {
			return String.valueOf(getIdForADK());
		}
	}
}
