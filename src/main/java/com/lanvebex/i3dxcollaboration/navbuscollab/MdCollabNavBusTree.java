/*
 * Holds a collaboration tree built on NavBusTree. Nodes live in the inherited nodesById map, while
 * this class indexes edges by physical id and keeps a separate set of root objects. addEdge
 * registers an edge and re-points its endpoints to collaboration objects made by
 * MdNavBusCollabFactory. It attaches the edge to its source either as a rep child or as an
 * ordinary child. removeNode and removeEdge undo those links on both sides, and removeNode also
 * drops every edge whose source or target is the removed node. The edge map and the root set are
 * created lazily, so both getters return null until the first add.
 */
package com.lanvebex.i3dxcollaboration.navbuscollab;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.implement.nav.NavBusTree;
import com.lanvebex.platform.model.itf.nav.INavBusConnectionModeler;
import com.lanvebex.platform.model.itf.nav.INavBusObjectModeler;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MdCollabNavBusTree extends NavBusTree implements INavBusCollabTree
{

    /**
     * Attribute <code>edgesByPhysicalId</code> stores Edges by physical ID
     */
    protected Map<String, INavBusCollabConnection> edgesByPhysicalId;
    /**
     * Roots collected by setTreeRoot. The set is null until the first call, and because it is a
     * HashSet, adding an equal root twice keeps one entry.
     */
    protected Set<INavBusCollabObject>            treeRoots;

    public MdCollabNavBusTree(Context aContext, INavBusCollabObject aRootNode)
            throws CommonWebException
    {
        super(aContext, aRootNode);
    }

    /**
     * Returns all edges of this Tree
     *
     * @return Map
     */
    @Override
    public Map<String, INavBusCollabConnection> getAllEdges()
    {
        // Returns the live map, not a copy, or null if no edge has been added yet, so callers must
        // check for null.
        return this.edgesByPhysicalId;
    }

    /**
     * Returns edge by id
     *
     * @return INavBusCollabConnection
     */
    @Override
    public INavBusCollabConnection getEdgeById(String aPhysicalId)
    {
        // The null check and the containsKey test make a missing map and an unknown id both return
        // null.
        if(null != this.edgesByPhysicalId && this.edgesByPhysicalId.containsKey(aPhysicalId))
        {
            return this.edgesByPhysicalId.get(aPhysicalId);
        }
        return null;
    }

    /**
     * adds Edge
     */
    public void addEdge(Context aContext, INavBusCollabConnection aEdge) throws VPLMIntegException
    {
        try
        {
            if(null == this.edgesByPhysicalId)
            {
                this.edgesByPhysicalId = new HashMap<>();
            }
           
            // Edges are keyed by physical id. A second edge with the same id replaces the first
            // map entry, but the linking steps below still run for it.
            this.edgesByPhysicalId.put(((IOxIdentifiable)aEdge).getOxid().getPhysicalid(), aEdge);
           
            INavBusCollabObject sourceNode;
            
            // Converts the edge's current from-node into a collaboration object through the
            // factory; the edge is re-pointed to that object a few lines below.
            sourceNode = MdNavBusCollabFactory.createNavBusCollabObject(aContext, aEdge.getFrom());
            
            // A rep instance edge goes to the source's rep children only when the environment
            // switch is on. With the switch off, it is added as an ordinary child like any other
            // edge.
            if(MdCollabDictionaryUtilities.isNavBusKindOf(aContext, aEdge, IRPCNaming.RELATIONSHIP_VPM_REP_INSTANCE) && VPLMIntegrationEnvVariable.isRepInstanceHandlingActive(aContext))
            {
            	sourceNode.setlistRepChildren(aEdge);
            }
            else
            {
            	((INavBusObjectModeler)sourceNode).addChildren(aEdge);
            }
            ((INavBusConnectionModeler)aEdge).setFrom(sourceNode);
            
            // rep instances keep their original target
            if(!MdCollabDictionaryUtilities.isNavBusKindOf(aContext, aEdge, IRPCNaming.RELATIONSHIP_VPM_REP_INSTANCE))
            {
            	// This test ignores the environment switch, so a rep instance that was added as an
            	// ordinary child still keeps its original target.
            	INavBusCollabObject targetNode =  MdNavBusCollabFactory.createNavBusCollabObject(aContext, aEdge.getTo());
            	((INavBusConnectionModeler)aEdge).setTo(targetNode);
            }
        }
        catch(Exception aExp)
        {
            // Every exception is wrapped, including a ClassCastException when the edge is not
            // IOxIdentifiable or not a modeler. Steps already done before the failure, such as the
            // map entry, stay in place.
            throw new VPLMIntegException(aExp);
        }
    }

    /**
     * verifies containment of edge in graph
     */
    public boolean containsEdge(INavBusCollabConnection aEdge)
    {
        // Membership is decided by physical id alone, so a different object that carries the same
        // id counts as contained.
        return null == this.edgesByPhysicalId ? false : this.edgesByPhysicalId.keySet().contains(
                ((IOxIdentifiable)aEdge).getOxid().getPhysicalid());
    }

    /**
     * return all nodes of this tree
     * 
     * @return Set
     */
    @Override
    public Set<String> getIdOfAllNodes()
    {
        // Returns the key view of the inherited map, so the result reflects later adds and
        // removes.
        return this.nodesById.keySet();
    }

    /**
     * adds node to graph
     * 
     * @param aNode
     */
    public void addNode(INavBusCollabObject aNode)
    {
        super.addNode(aNode);
    }

    /**
     * remove node from graph
     * 
     * @param aNode
     */
    public void removeNode(INavBusCollabObject aNode)
    {
        super.removeNode(aNode);
        
        // First removes this node from the target-node set of each of its target nodes, so no
        // neighbour keeps a link back to it.
        if(null != aNode.getTargetNodes())
        {
            aNode.getTargetNodes().stream().forEach(targetCollabNodes -> {
                targetCollabNodes.getTargetNodes().remove(aNode);
            });
        }
        
        if(null != this.edgesByPhysicalId && !this.edgesByPhysicalId.isEmpty())
        {
            // Iterates over a copy of the values because removeEdge deletes from
            // edgesByPhysicalId, and a HashMap being changed during iteration would throw a
            // ConcurrentModificationException.
            new ArrayList<>(this.edgesByPhysicalId.values()).forEach(rel -> {
                try
                {
                    
                    INavBusCollabObject sourceNode = (INavBusCollabObject) rel.getFrom();
                    INavBusCollabObject targetNode = (INavBusCollabObject) rel.getTo();
                    
                    // An edge is dropped when the node equals either its source or its target,
                    // using the node's equals.
                    if(aNode.equals(sourceNode) || aNode.equals(targetNode))
                    {
                        this.removeEdge(rel);
                    }
                }
                catch(VPLMIntegException e)
                {
                    // failures while detaching an edge are ignored
                }
            });
        }
    }

    /**
     * removes edge from graph
     * 
     * @param aEdge
     * @throws VPLMIntegException 
     */
    public void removeEdge(INavBusCollabConnection aEdge) throws VPLMIntegException
    {
        // Precondition: edgesByPhysicalId must exist, because calling this before any addEdge
        // throws a NullPointerException on the null map.
        this.edgesByPhysicalId.remove(((IOxIdentifiable)aEdge).getOxid().getPhysicalid());
        
        try
        {
            // Rel-to-rel links are two-way, so the edge is taken out of each partner's target-rel
            // set; the edge's own set is left unchanged.
            if(null != aEdge.getTargetRels()){
                for(INavBusCollabConnection targetRels : aEdge.getTargetRels()){
                    targetRels.getTargetRels().remove(aEdge);
                }
            }
            ((INavBusObjectModeler)aEdge.getFrom()).removeChildren(aEdge);
        }
        catch(CommonWebException e)
        {
            // Only CommonWebException is wrapped here; the map entry is already gone by the time
            // it is thrown.
            throw new VPLMIntegException(e);
        }
    }

    /**
     * return treeRoots
     */
    @Override
    public Set<INavBusCollabObject> getTreeRoots()
    {
        // Returns null until setTreeRoot is called for the first time.
        return this.treeRoots;
    }

    /**
     * setTreeRoot
     * 
     * @param aRoot
     *            to be set
     */
    @Override
    public void setTreeRoot(INavBusCollabObject aRoot)
    {
        // Creates the set on first use through the getter, so any number of roots can be
        // collected.
        if(null == this.getTreeRoots())
        {
            this.treeRoots = new HashSet<INavBusCollabObject>();
        }
        this.treeRoots.add(aRoot);
    }

}
