package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.HostStore;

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
		super(context, id);
	}

	/**
	 * Handle on the connection that a navigation connection stands for.
	 */
	public VPLMBusConnection(Context context, INavBusConnection navBusConnection) throws CommonWebException
	{
		super(context, VPLMBusObject.idOf(navBusConnection));
	}

	/**
	 * Handle on the connection that a VPM instance stands for.
	 *
	 * @param mode kept for the callers' form; the instance's own connection is designated whatever
	 *            its value
	 */
	public VPLMBusConnection(Context context, PLMxRefInstanceEntity instance, int mode)
	{
		super(context, VPLMBusObject.idOf(instance));
	}

	/**
	 * Handle on the connection that a VPM representation instance stands for.
	 *
	 * @param mode kept for the callers' form; the instance's own connection is designated whatever
	 *            its value
	 */
	public VPLMBusConnection(Context context, PLMxRepInstanceEntity instance, int mode)
	{
		super(context, VPLMBusObject.idOf(instance));
	}

	@Override
	HostStore.Item item() throws VPLMIntegException
	{
		return connection();
	}

	/**
	 * @return the connection of the handle
	 * @throws VPLMIntegException when it does not exist
	 */
	HostStore.Conn connection() throws VPLMIntegException
	{
		HostStore.Item item = findItem();
		if (item == null || !item.isConnection())
			throw new VPLMIntegException("Connection '" + getIdForADK() + "' does not exist");
		return (HostStore.Conn) item;
	}

	/**
	 * @return the from end of the connection: an object or a connection
	 */
	public VPLMBusEntity getBacksideEntity() throws VPLMIntegException
	{
		return entityOf(connection().fromId);
	}

	/**
	 * @return the object at the from end of the connection
	 * @throws VPLMIntegException when that end is a connection
	 */
	public VPLMBusObject getBacksideObject() throws VPLMIntegException
	{
		return objectOf(connection().fromId, "from");
	}

	/**
	 * @return the object at the to end of the connection
	 * @throws VPLMIntegException when that end is a connection
	 */
	public VPLMBusObject getForesideObject() throws VPLMIntegException
	{
		return objectOf(connection().toId, "to");
	}

	/**
	 * Moves the to end of the connection onto another entity.
	 */
	public void setForesideEntity(VPLMBusEntity entity) throws VPLMIntegException
	{
		HostStore.Conn conn = connection();
		if (entity == null)
			throw new VPLMIntegException("Cannot move the to end of " + this + " onto nothing");
		conn.toId = entity.item().id;
		HostStore.get().touch(conn, "to=" + conn.toId);
	}

	private VPLMBusEntity entityOf(String id) throws VPLMIntegException
	{
		HostStore.Item item = HostStore.get().find(id);
		if (item == null)
			throw new VPLMIntegException("The end '" + id + "' of connection '" + getIdForADK() + "' does not exist");
		return item.isConnection() ? new VPLMBusConnection(this.context, item.id) : new VPLMBusObject(this.context, item.id);
	}

	private VPLMBusObject objectOf(String id, String end) throws VPLMIntegException
	{
		VPLMBusEntity entity = entityOf(id);
		if (!(entity instanceof VPLMBusObject))
			throw new VPLMIntegException("The " + end + " end of connection '" + getIdForADK() + "' is a connection, not a business object");
		return (VPLMBusObject) entity;
	}

	/**
	 * @return the VPM instance that stands for this connection in the modeler session
	 */
	public PLMxRefInstanceEntity getHandlerForVPM(PLMCoreModelerSession session) throws VPLMIntegException
	{
		return instanceOf(session, connection());
	}

	private static PLMxRefInstanceEntity instanceOf(PLMCoreModelerSession session, HostStore.Conn conn) throws VPLMIntegException
	{
		try {
			return PLMxRefInstanceEntity.of(session, conn.id);
		} catch (RuntimeException e) {
			throw new VPLMIntegException("No VPM instance for connection " + conn.type + " " + conn.id + ": " + e.getMessage(), e);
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
			result.put(connection, instanceOf(session, connection.connection()));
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
		HostStore.Conn conn = connection();
		if (conn.interfaces.add(interfaceName))
			HostStore.get().touch(conn, "interface " + interfaceName);
	}

	@Override
	public String toString()
	{
		HostStore.Item item = findItem();
		if (item == null || !item.isConnection())
			return String.valueOf(getIdForADK());
		HostStore.Conn conn = (HostStore.Conn) item;
		return conn.type + " " + conn.id + " (" + conn.fromId + " -> " + conn.toId + ")";
	}
}
