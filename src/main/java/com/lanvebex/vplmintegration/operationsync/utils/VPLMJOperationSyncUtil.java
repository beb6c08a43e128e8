package com.lanvebex.vplmintegration.operationsync.utils;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Helpers shared by the operation synchronization handlers: reading the collaboration cache,
 * creating and deleting connections, and reading states and quantities.
 */
public final class VPLMJOperationSyncUtil
{
    private static final String SELECT_CURRENT       = "current";
    private static final String SELECT_STATE_RELEASE  = "policy.property[state_Release].value";
    private static final String SELECT_STATE_COMPLETE = "policy.property[state_Complete].value";

    private VPLMJOperationSyncUtil()
    {
    }

    /**
     * Tells whether the part is in its release state (or, without one, its complete state). The
     * values fetched into the collaboration cache are used when present, the database otherwise.
     */
    public static boolean isReleasedParti3Dx(Context context, INavBusCollabObject part) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> VPLMJOperationSyncUtil.isReleasedParti3Dx");
        VPLMBusObject partBus = null;
        Map<String, Object> cachedInfo = part.getAttributeInfo();

        String currentState = readValue(context, cachedInfo, SELECT_CURRENT);
        if (null == currentState)
        {
            partBus = toBusObject(context, part);
            currentState = partBus.getSelectableValue(SELECT_CURRENT);
        }

        String releaseState = readValue(context, cachedInfo, SELECT_STATE_RELEASE);
        if (null == releaseState)
        {
            if (null == partBus)
            {
                partBus = toBusObject(context, part);
            }
            releaseState = partBus.getSelectableValue(SELECT_STATE_RELEASE);
        }
        if (null == releaseState || releaseState.isEmpty())
        {
            releaseState = readValue(context, cachedInfo, SELECT_STATE_COMPLETE);
            if (null == releaseState)
            {
                if (null == partBus)
                {
                    partBus = toBusObject(context, part);
                }
                releaseState = partBus.getSelectableValue(SELECT_STATE_COMPLETE);
            }
        }

        boolean isReleased = null != currentState && null != releaseState && !releaseState.isEmpty()
                && releaseState.equals(currentState);
        VPLMIntegTraceUtil.trace(context, "<< VPLMJOperationSyncUtil.isReleasedParti3Dx " + part + " : " + isReleased);
        return isReleased;
    }

    private static String readValue(Context context, Map<String, Object> cachedInfo, String key)
    {
        if (null == cachedInfo)
        {
            return null;
        }
        Object value = cachedInfo.get(key);
        return null == value ? null : value.toString();
    }

    private static VPLMBusObject toBusObject(Context context, INavBusCollabObject object) throws VPLMIntegException
    {
        return new VPLMBusObject(context, object.getOxid().getPhysicalid());
    }

    /**
     * The counterparts of an object on the other side: its target nodes, or those of its
     * collaborated minor revision, or those of its best so far minor revision. Never null.
     */
    public static List<INavBusCollabObject> getCounterparts(INavBusCollabObject object)
    {
        List<INavBusCollabObject> counterparts = object.getTargetNodes();
        if ((null == counterparts || counterparts.isEmpty()) && null != object.getCollaboratedMinorRevision())
        {
            counterparts = object.getCollaboratedMinorRevision().getTargetNodes();
        }
        if ((null == counterparts || counterparts.isEmpty()) && null != object.getBSFMinorRevision()
                && !object.equals(object.getBSFMinorRevision()))
        {
            counterparts = object.getBSFMinorRevision().getTargetNodes();
        }
        return null == counterparts ? new ArrayList<INavBusCollabObject>(0)
                : new ArrayList<INavBusCollabObject>(counterparts);
    }

    /**
     * The first counterpart of an object, or null when it has none.
     */
    public static INavBusCollabObject getFirstCounterpart(INavBusCollabObject object)
    {
        List<INavBusCollabObject> counterparts = getCounterparts(object);
        return counterparts.isEmpty() ? null : counterparts.get(0);
    }

    /**
     * The collaboration node of an object.
     */
    public static INavBusCollabObject getCollabObject(Context context, VPLMBusObject object) throws VPLMIntegException
    {
        return MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context, object.getBasicTypeName(),
                object.getIdPhysical());
    }

    /**
     * The collaboration edge of a connection.
     */
    public static INavBusCollabConnection getCollabConnection(Context context, VPLMBusConnection connection)
            throws VPLMIntegException
    {
        return MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(context,
                connection.getBasicTypeName(), connection.getIdPhysical());
    }

    /**
     * Connects the two objects with a new connection of the given type.
     */
    public static VPLMBusConnection connect(Context context, String relationshipType, VPLMBusObject from,
            VPLMBusObject to) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, "VPLMJOperationSyncUtil.connect " + relationshipType + " : " + from + " -> " + to);
        return from.addOutgoingRelatedEntity(relationshipType, to, null, null);
    }

    /**
     * Deletes the connection.
     */
    public static void deleteConnection(Context context, VPLMBusConnection connection) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, "VPLMJOperationSyncUtil.deleteConnection " + connection);
        try
        {
            new Relationship(connection.getIdPhysical()).remove(context);
        }
        catch (MatrixException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * The number of instances a connection stands for: its Quantity rounded to a whole number, at
     * least 1. Under the unit of measure behaviour, a unit other than "EA (each)" counts once.
     */
    public static int getInstanceCount(Context context, VPLMBusConnection connection) throws VPLMIntegException
    {
        if (VPLMIntegrationEnvVariable.isUOMQuantityBehaviourActive(context))
        {
            String unit = connection.getAttributeValue(DomainConstants.ATTRIBUTE_UNIT_OF_MEASURE);
            if (null != unit && !unit.isEmpty() && !unit.equalsIgnoreCase("EA (each)"))
            {
                return 1;
            }
        }
        String quantity = connection.getAttributeValue(DomainConstants.ATTRIBUTE_QUANTITY);
        int count = 1;
        if (null != quantity && !quantity.trim().isEmpty())
        {
            try
            {
                count = (int) Math.round(Double.parseDouble(quantity.trim()));
            }
            catch (NumberFormatException e)
            {
                throw new VPLMIntegException(e);
            }
        }
        return Math.max(1, count);
    }
}
