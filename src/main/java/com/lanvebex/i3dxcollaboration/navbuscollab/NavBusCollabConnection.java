/*
 * Represents one collaboration connection on top of NavBusConnectionOxid. It carries visibility
 * and status flags, an attribute map, a parent-to-multiplier map, an affected-instance set and
 * two-way rel-to-rel links. setTargetRels keeps those links symmetric, and setDesignedControlled
 * spreads a true flag across them. getFilteredTargetRels picks which linked connections fit this
 * connection's parents, using the multiplier maps and the target nodes of the source objects.
 * toString switches between an id form and a type, name and revision form based on an environment
 * setting, and equality is decided by working form.
 */
package com.lanvebex.i3dxcollaboration.navbuscollab;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.implement.nav.NavBusConnectionOxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnectionModeler;
import com.lanvebex.platform.model.itf.nav.INavBusModeler;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;

public class NavBusCollabConnection extends NavBusConnectionOxid implements INavBusCollabConnection,
        INavBusConnectionModeler
{
    // Relationship's attribute and Target Rel Hastable
    private Map<String, Object>                   attributesInfo     = null;
    /**
     * Rel-to-rel partners. The set is null until setTargetRels is first called, and that method
     * keeps the links symmetric.
     */
    private Set<INavBusCollabConnection>          targetRels         = null;
    /**
     * Defaults to false until setIsVisibleToOtherSide is called.
     */
    private boolean                               isVisible;
    /**
     * Used only by toString, which passes it to the environment switch check.
     */
    private Context                               context            = null;
    private boolean                               isDesignedControlled = false;
    /**
     * Maps each parent to a count. Both the setter and the getter create the map when it is
     * missing, so the getter never returns null.
     */
    private Map<INavBusCollabObject, Integer>     nonPhantomParentMultiplier  = null; 
    /**
     * Stored as given, without copying, and null until it is set.
     */
    private Set<INavBusCollabConnection>          affectedListOfInstances = null; 
    private boolean                               isConnectionBelowReleasedCouple = false; 
    private boolean                               isBelowNIB          = false; 

    /**
     * This Constructor accepts the context and the Oxid of the connection.
     * 
     * @param aContext
     *            Context
     * @param aOXId
     *            Oxid
     * @throws CommonWebException
     */
    public NavBusCollabConnection(final Context aContext, final Oxid aOXId)
            throws CommonWebException
    {
        super(aContext, aOXId);
        // Kept so that toString can later read the trace setting without being given a context.
        this.context = aContext;
    }

    /**
     * set the origin for this connection
     *
     * @param aFrom
     *            INavBusObject
     */
    @Override
    public void setFrom(final INavBusObject aFrom)
    {
        // Only delegates to the parent. MdCollabNavBusTree.addEdge calls it through
        // INavBusConnectionModeler to point the edge at a collaboration object.
        super.setFrom(aFrom);
    }

    /**
     * set the destination for this connection
     *
     * @param aTo
     *            INavBusObject
     */
    @Override
    public void setTo(final INavBusObject aTo)
    {
        super.setTo(aTo);
    }

    /**
     * This method will return Boolean if connection is to be considered in
     * brother Delmia.
     * 
     * @return boolean
     * 
     */
    @Override
    public boolean isVisibleToOtherSide()
    {
        return this.isVisible;
    }

    /**
     * This method will set the Boolean for this connection.
     * 
     * @param aIsVisible
     *            boolean
     * 
     */
    @Override
    public void setIsVisibleToOtherSide(boolean aIsVisible)
    {
        this.isVisible = aIsVisible;
    }

    /**
     * This method will return the Rel-to Rel Connections.
     * 
     * @return Set<INavBusCollabConnection>
     * 
     */
    @Override
    public Set<INavBusCollabConnection> getTargetRels()
    {
        // Returns the live set, or null when no link has been added.
        return this.targetRels;
    }
    
    /**
     * This method will return the Filtered Rel-to Rel Connections.
     * 
     * @param aContext
     * 			 Context
     * @return Set<INavBusCollabConnection>
     * 
     */
    @Override
    public Set<INavBusCollabConnection> getFilteredTargetRels(final Context aContext)
    {
        // A fresh set is returned. It is empty rather than null when there are no target rels or
        // none match, and a partner that matches through several parents is held once.
        Set<INavBusCollabConnection> finalSetAfterFiltering = new HashSet<INavBusCollabConnection>();
        
        // Current Connection Multiplier Info
        Map<INavBusCollabObject, Integer> currentCnxMultiplierInfoFromOccuErrence = this.getNonPhantomParentMultiplierInfo();
        
        // Casts the source, so the source must be an INavBusCollabObject.
        INavBusCollabObject currentCnxSourceObject = (INavBusCollabObject)this.getFrom();
        if(null != this.getTargetRels()) {
        	for(INavBusCollabConnection eachTargetRelations : this.getTargetRels()) {
        		
        		Set<INavBusCollabObject> parentSet;
                    // Without multiplier info the source of the target relation is its only parent
                    Map<INavBusCollabObject, Integer> eachRelatinMultiplier = eachTargetRelations.getNonPhantomParentMultiplierInfo();
                    // Calling isEmpty here cannot fail on null, because the getter creates the map
                    // when it is missing.
                    if(eachRelatinMultiplier.isEmpty()) {
                    	parentSet = Stream.of((INavBusCollabObject) eachTargetRelations.getFrom()).collect(Collectors.toCollection(HashSet::new));
                    }else {
                    	// The key view of the partner's map is only read here, never changed.
                    	parentSet =  eachRelatinMultiplier.keySet();
                    }
                    
                    // For each parent of the partner, every target node is tested. A target node
                    // equal to this connection's source accepts the partner at once. Any other
                    // target node accepts it only if it is a key in this connection's multiplier
                    // map, or if this source has null target nodes and is visible. For example,
                    // with source A, a parent whose targets are {A} keeps the partner. Targets
                    // {B}, where B is not a key, keep it only when A has null target nodes and is
                    // visible.
                    for(INavBusCollabObject eachParant : parentSet) {
                    	if(null != eachParant.getTargetNodes()) {
                    		for(INavBusCollabObject targetNodeOfEachParent : eachParant.getTargetNodes()) {
                    			if((!this.getFrom().equals(targetNodeOfEachParent))) {
                    				if(currentCnxMultiplierInfoFromOccuErrence.keySet().contains(targetNodeOfEachParent)) {
                    					finalSetAfterFiltering.add(eachTargetRelations);
                    				}else if(currentCnxSourceObject.getTargetNodes() == null && currentCnxSourceObject.isVisibleToOtherSide()) {
                    					finalSetAfterFiltering.add(eachTargetRelations);
                    				}
                    			}else {
                    				finalSetAfterFiltering.add(eachTargetRelations);
                				}
                    		}
                    	}else {
                			// A parent with null target nodes falls back to the same visibility
                			// test on this source alone.
                			if(currentCnxSourceObject.getTargetNodes() == null && currentCnxSourceObject.isVisibleToOtherSide() ) {
        	                	finalSetAfterFiltering.add(eachTargetRelations);
        	                }
                		}
                    }
        	}
        }
        return finalSetAfterFiltering;
    }

    /**
     * to set the relation to - rel information
     * 
     * @param aTargetRel
     */
    @Override
    public void setTargetRels(INavBusCollabConnection aTargetRel)
    {
        // The set is created on the first link.
        if(null == this.targetRels)
            this.targetRels = new HashSet<INavBusCollabConnection>();

        this.targetRels.add(aTargetRel);        
        // This connection is added before the back-link call, so the partner's call sees the link
        // already present and stops. For example, A.setTargetRels(B) adds B and calls
        // B.setTargetRels(A); that adds A, finds B already in A's set, and returns.
        if(null == aTargetRel.getTargetRels() || !aTargetRel.getTargetRels().contains(this)) {
            aTargetRel.setTargetRels(this);
        }
    }

    /**
     * This method will return the Attributes Hastable.
     * 
     * @return Map<String, Object>
     * 
     */
    @Override
    public Map<String, Object> getAttributeInfo()
    {
        return this.attributesInfo;
    }

    /**
     * This method will set the Attributes for this connection.
     * 
     * @param aInfoMap
     *            Map<String, Object> <Attribute name, Value>
     * 
     */
    @Override
    public void setAttributeInfo(Map<String, Object> aInfoMap)
    {
        // Stores the caller's map itself, so later changes made by the caller show up here.
        this.attributesInfo = aInfoMap;
    }

    @Override
    public void setNonPhantomParentMultiplierInfo(INavBusCollabObject aParent, Integer aMultiplierCount)
    {
        if(null == this.nonPhantomParentMultiplier)
            this.nonPhantomParentMultiplier = new HashMap<INavBusCollabObject, Integer>();
        
        // A repeated parent overwrites its earlier count.
        this.nonPhantomParentMultiplier.put(aParent, aMultiplierCount);
    }

    @Override
    public Map<INavBusCollabObject, Integer> getNonPhantomParentMultiplierInfo()
    {
        if(null == this.nonPhantomParentMultiplier)
            this.nonPhantomParentMultiplier = new HashMap<INavBusCollabObject, Integer>();
        
        return this.nonPhantomParentMultiplier;
    }
    
    @Override
    public void setAffectedListOfInstance(Set<INavBusCollabConnection> aLisOfInstances)
    {
        this.affectedListOfInstances = aLisOfInstances;
    }
    
    public Set<INavBusCollabConnection> getAffectedListOfInstances()
    {
        return this.affectedListOfInstances;
    }
    
    @Override
    public boolean isDesignedControlled(){
        return this.isDesignedControlled;
    }
    @Override
    public void setDesignedControlled(boolean aIsBelowDesignControlledData){
        // Only true spreads. The flag is set on this connection before the loop, so a partner that
        // recurses back finds it already marked and stops. For example, with A and B linked, A
        // true marks B, and B sees A marked and stops. Setting false changes this connection only.
        this.isDesignedControlled = aIsBelowDesignControlledData;
        
        if(aIsBelowDesignControlledData)
        {
        	Set<INavBusCollabConnection> targetRels = this.getTargetRels();        	
        	if(null != targetRels)
        	{
        		for(INavBusCollabConnection eachTargetRels : targetRels)
        		{
        			if(!eachTargetRels.isDesignedControlled())
        			{
        				eachTargetRels.setDesignedControlled(aIsBelowDesignControlledData);
        			}
        		}
        	}
        }
    }

    
    @Override
    public void setConnectionValueBelowReleaseCouple(boolean aIsBelowReleaseCouple){
        this.isConnectionBelowReleasedCouple = aIsBelowReleaseCouple;
    }
    
    @Override
    public boolean isConnectionBelowReleaseCouple(){
        return this.isConnectionBelowReleasedCouple;
    }
    
    @Override
    public void setConnectionbelowNIB(boolean aIsBelowNIB){
        this.isBelowNIB = aIsBelowNIB;
    }
    
    @Override
    public boolean isConnectionBelowNIB(){
        return this.isBelowNIB;
    }
    
    @Override
    public String toString()
    {
        // Without a physical id, a fixed placeholder text is returned.
        if(null != this.getOxid().getPhysicalid())
        {
            // The switch is read through the stored context each time toString is called.
            if(VPLMIntegrationEnvVariable.isSyncTraceActivateWithPhysicalId(this.context))
            {
                // Produces text such as "(srcId)-- T id: X -->( tgtId) ", where T is the
                // connection type and X its physical id.
                String l_strCNX = "-- " + this.getOxid().getType() + " id: " + this.getOxid().getPhysicalid() + " -->";
                INavBusCollabObject sourceObject = (INavBusCollabObject) this.getFrom();
                INavBusCollabObject targetObject = (INavBusCollabObject) this.getTo();
            
                String sourceStringKey  = "(" + sourceObject.getOxid().getPhysicalid() + ")";
                String targetStringKey  = "( " + targetObject.getOxid().getPhysicalid() + ") ";
            
                return sourceStringKey + l_strCNX  + targetStringKey;
            }
            else
            {
                try
                {
                    // Name and revision come from each endpoint's attribute map. Unlike the id
                    // form, this form is wrapped, so any exception falls back to the bare physical
                    // id.
                    String l_strCNX = "-- " + this.getOxid().getType() + " -->";
                    INavBusCollabObject sourceObject = (INavBusCollabObject) this.getFrom();
                    INavBusCollabObject targetObject = (INavBusCollabObject) this.getTo();
                    
                    String l_sourceStringBO = "(" + sourceObject.getOxid().getType() + "|" + sourceObject.getAttributeInfo()
                            .get("name") + "|"
                            + sourceObject.getAttributeInfo().get("revision") + ")";
                            
                    String l_targetStringBO = "( " + targetObject.getOxid().getType() + "|" + targetObject.getAttributeInfo()
                            .get("name") + "|"
                            + targetObject.getAttributeInfo().get("revision") + ") ";
                    return l_sourceStringBO + l_strCNX  + l_targetStringBO;
                }
                catch(Exception e)
                {
                    return this.getOxid().getPhysicalid();
                }
            }
        }
        else
            return "Handler under construction...";        
    }

    @Override
    public boolean equals(Object aObj) {
    	// Equality holds with any INavBusModeler whose working form is equal to this one's, not
    	// only with connections.
    	if(aObj instanceof INavBusModeler && ((INavBusModeler) aObj).getWorkingForm().equals(this.getWorkingForm())) {
    		return true;
    	}else {
    		return false;
    	}
    }
    
}
