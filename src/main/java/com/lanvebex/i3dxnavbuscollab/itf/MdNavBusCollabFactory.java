package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationServices;
import com.lanvebex.i3dxcollaboration.navbuscollab.MdCollabNavBusTree;
import com.lanvebex.i3dxcollaboration.navbuscollab.NavBusCollabConnection;
import com.lanvebex.i3dxcollaboration.navbuscollab.NavBusCollabObject;
import com.lanvebex.i3dxcollaboration.services.MdCollaboarationServices;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusConnectionModeler;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;

/**
 * Entry point of the structural collaboration graph. Everything is kept per Context: the session
 * tree, the reporter, and the caches of collab objects and connections by physical id. A physical id
 * has only one collab wrapper per context, so every caller sees the same node and the same flags.
 * All methods are static.
 */
public final class MdNavBusCollabFactory
{
    /**
     * Custom data set by the collaboration engine once the structure has been expanded.
     */
    private static final String STRUCTURE_CACHE_READY = "IS_STRUCTURE_CACHE_READY";

    private static final IMdCollaborationServices COLLABORATION_SERVICES = new MdCollaboarationServices();

    /**
     * Context to its collaboration state. Weak keys, so a dropped context takes its state along.
     */
    private static final Map<Context, CollabState> STATES = Collections
            .synchronizedMap(new WeakHashMap<Context, CollabState>());

    /**
     * Collaboration state of one context.
     */
    private static final class CollabState
    {
        private MdCollabNavBusTree                          tree        = null;
        private VPLMIntegrationReporter                     reporter    = null;
        private final Map<String, INavBusCollabObject>     objects     = new HashMap<String, INavBusCollabObject>();
        private final Map<String, INavBusCollabConnection> connections = new HashMap<String, INavBusCollabConnection>();
    }

    private MdNavBusCollabFactory()
    {
    }

    private static CollabState getState(Context context)
    {
        synchronized (STATES)
        {
            CollabState state = STATES.get(context);
            if (null == state)
            {
                state = new CollabState();
                STATES.put(context, state);
            }
            return state;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Services
    // ------------------------------------------------------------------------------------------

    public static IMdCollaborationServices getCollaborationService()
    {
        return COLLABORATION_SERVICES;
    }

    // ------------------------------------------------------------------------------------------
    // Reporter
    // ------------------------------------------------------------------------------------------

    /**
     * The reporter of this context; a new one is created when none was set.
     */
    public static VPLMIntegrationReporter getReporter(Context context)
    {
        CollabState state = getState(context);
        if (null == state.reporter)
        {
            state.reporter = new VPLMIntegrationReporter();
        }
        return state.reporter;
    }

    public static void setReporter(Context context, VPLMIntegrationReporter reporter)
    {
        getState(context).reporter = reporter;
    }

    public static void clearReporter(Context context)
    {
        getState(context).reporter = null;
    }

    // ------------------------------------------------------------------------------------------
    // State of the structure
    // ------------------------------------------------------------------------------------------

    /**
     * True while a structural collaboration holds a tree for this context.
     */
    public static boolean isStructCollabCall(Context context)
    {
        return null != getState(context).tree;
    }

    /**
     * True once the engine has expanded the structure (and until it ends), while the tree is held.
     */
    public static boolean isStructCacheReady(Context context)
    {
        return "true".equalsIgnoreCase(context.getCustomData(STRUCTURE_CACHE_READY))
                && isStructCollabCall(context);
    }

    // ------------------------------------------------------------------------------------------
    // Tree
    // ------------------------------------------------------------------------------------------

    /**
     * Returns the tree of this context, creating it on the given root the first time. Later calls
     * add the root to the same tree, so all roots of one collaboration share one tree. With
     * setAsTreeRoot, the root is also registered as a tree root and as its own root.
     */
    public static INavBusCollabTree createNavBusCollabTree(Context context, INavBusCollabObject root,
            boolean setAsTreeRoot) throws VPLMIntegException
    {
        VPLMIntegTraceUtil.trace(context, ">> MdNavBusCollabFactory.createNavBusCollabTree");
        CollabState state = getState(context);
        try
        {
            INavBusCollabObject rootNode = createNavBusCollabObject(context, root);
            if (null == state.tree)
            {
                state.tree = new MdCollabNavBusTree(context, rootNode);
                // Nodes wrapped before the tree existed belong to it as well
                for (INavBusCollabObject node : new ArrayList<INavBusCollabObject>(state.objects.values()))
                {
                    addNode(state, node);
                }
            }
            else
            {
                addNode(state, rootNode);
            }
            if (setAsTreeRoot)
            {
                rootNode.setTreeRoot(rootNode);
                state.tree.setTreeRoot(rootNode);
            }
        }
        catch (CommonWebException e)
        {
            throw new VPLMIntegException(e);
        }
        VPLMIntegTraceUtil.trace(context, "<< MdNavBusCollabFactory.createNavBusCollabTree");
        return state.tree;
    }

    /**
     * The tree of this context, or null when no collaboration holds one.
     */
    public static INavBusCollabTree getNavBusCollabTree(Context context)
    {
        return getState(context).tree;
    }

    /**
     * Drops the tree and the caches of this context. The reporter is kept, so the report can
     * still be read.
     */
    public static void clearTree(Context context)
    {
        CollabState state = getState(context);
        state.tree = null;
        state.objects.clear();
        state.connections.clear();
    }

    /**
     * Removes the node from the tree (with the edges starting or ending at it) and from the caches.
     */
    public static void removeNodeFromTree(Context context, INavBusCollabObject node)
    {
        if (null == node)
        {
            return;
        }
        CollabState state = getState(context);
        if (null != state.tree)
        {
            state.tree.removeNode(node);
        }
        state.objects.remove(node.getOxid().getPhysicalid());
        Iterator<INavBusCollabConnection> itConnections = state.connections.values().iterator();
        while (itConnections.hasNext())
        {
            INavBusCollabConnection connection = itConnections.next();
            if (node.equals(connection.getFrom()) || node.equals(connection.getTo()))
            {
                itConnections.remove();
            }
        }
    }

    private static void addNode(CollabState state, INavBusCollabObject node)
    {
        if (null != state.tree && !state.tree.containsNode(node))
        {
            state.tree.addNode(node);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Objects
    // ------------------------------------------------------------------------------------------

    /**
     * The collab wrapper of the navigation object: the one already known for its physical id, or
     * a new one. The wrapper is added to the tree of the context.
     */
    public static INavBusCollabObject createNavBusCollabObject(Context context, INavBusObject object)
    {
        if (null == object)
        {
            return null;
        }
        CollabState state = getState(context);
        Oxid oxid = ((IOxIdentifiable) object).getOxid();
        INavBusCollabObject collabObject = state.objects.get(oxid.getPhysicalid());
        if (null == collabObject)
        {
            if (object instanceof INavBusCollabObject)
            {
                collabObject = (INavBusCollabObject) object;
            }
            else
            {
                try
                {
                    collabObject = new NavBusCollabObject(context, oxid);
                }
                catch (CommonWebException e)
                {
                    // an object that can't be resolved has no collab wrapper
                    return null;
                }
            }
            state.objects.put(oxid.getPhysicalid(), collabObject);
        }
        addNode(state, collabObject);
        return collabObject;
    }

    /**
     * Same as createNavBusCollabObject: the known wrapper, or a new one.
     */
    public static INavBusCollabObject getINavBusCollabObject(Context context, INavBusObject object)
    {
        return createNavBusCollabObject(context, object);
    }

    /**
     * The collab wrapper of the business object with this physical id and type.
     */
    public static INavBusCollabObject getINavBusCollabObjectFromPhysicalID(Context context, String type,
            String physicalId) throws VPLMIntegException
    {
        CollabState state = getState(context);
        INavBusCollabObject collabObject = state.objects.get(physicalId);
        if (null != collabObject)
        {
            addNode(state, collabObject);
            return collabObject;
        }
        try
        {
            return createNavBusCollabObject(context,
                    new NavBusCollabObject(context, new Oxid(physicalId, type, BaseKind.businessobject)));
        }
        catch (CommonWebException e)
        {
            throw new VPLMIntegException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Connections
    // ------------------------------------------------------------------------------------------

    /**
     * The collab wrapper of the navigation connection: the one already known for its physical id,
     * or a new one whose ends are the collab wrappers of the connection's ends. A new wrapper
     * becomes an edge of the tree of the context (a child of its source node).
     */
    public static INavBusCollabConnection createNavBusCollabConnection(Context context,
            INavBusConnection connection) throws CommonWebException
    {
        if (null == connection)
        {
            return null;
        }
        CollabState state = getState(context);
        Oxid oxid = ((IOxIdentifiable) connection).getOxid();
        INavBusCollabConnection collabConnection = state.connections.get(oxid.getPhysicalid());
        if (null != collabConnection)
        {
            return collabConnection;
        }

        if (connection instanceof INavBusCollabConnection)
        {
            collabConnection = (INavBusCollabConnection) connection;
        }
        else
        {
            collabConnection = new NavBusCollabConnection(context, oxid);
            ((INavBusConnectionModeler) collabConnection).setFrom(connection.getFrom());
            ((INavBusConnectionModeler) collabConnection).setTo(connection.getTo());
        }
        state.connections.put(oxid.getPhysicalid(), collabConnection);

        if (null != collabConnection.getFrom())
        {
            if (null != state.tree)
            {
                try
                {
                    state.tree.addEdge(context, collabConnection);
                }
                catch (VPLMIntegException e)
                {
                    state.connections.remove(oxid.getPhysicalid());
                    throw new CommonWebException(e);
                }
            }
            else
            {
                ((INavBusConnectionModeler) collabConnection).setFrom(createNavBusCollabObject(context,
                        collabConnection.getFrom()));
                ((INavBusConnectionModeler) collabConnection).setTo(createNavBusCollabObject(context,
                        collabConnection.getTo()));
            }
        }
        return collabConnection;
    }

    /**
     * Same as createNavBusCollabConnection: the known wrapper, or a new one.
     */
    public static INavBusCollabConnection getINavBusCollabConnection(Context context, INavBusConnection connection)
            throws CommonWebException
    {
        return createNavBusCollabConnection(context, connection);
    }

    /**
     * The collab wrapper of the connection with this physical id and type. A connection not known
     * yet is read through the navigation provider, which gives its ends.
     */
    public static INavBusCollabConnection getINavBusCollabConnectionFromPhysicalID(Context context, String type,
            String physicalId) throws VPLMIntegException
    {
        INavBusCollabConnection collabConnection = getState(context).connections.get(physicalId);
        if (null != collabConnection)
        {
            return collabConnection;
        }
        try
        {
            return createNavBusCollabConnection(context, NavigationServicesProvider.getNavBusProvider()
                    .createNavBusConnection(context, new Oxid(physicalId, type, BaseKind.connection)));
        }
        catch (CommonWebException e)
        {
            throw new VPLMIntegException(e);
        }
    }
}
