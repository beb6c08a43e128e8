/*
 * Holds one node of a navigation graph of business objects used during collaboration, built on the
 * base object identified by an Oxid. Nodes link to each other both ways through target nodes, and
 * to revision neighbours: previous, next, BSF minor, collaborated minor and derived-from. Setting
 * a target or a revision neighbour also copies this node's tree roots onto that neighbour, so
 * roots must be set before links if they are to spread. The design-control and clone-origin flags
 * are pushed to targets, while the phantom, release-couple and change-control flags are only
 * stored. The context given at construction is reused to read type, name and revision for display.
 */
package com.lanvebex.i3dxcollaboration.navbuscollab;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.implement.nav.NavBusObjectOxid;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class NavBusCollabObject extends NavBusObjectOxid implements INavBusCollabObject
{
    /**
     * Null until the first setAttributeInfo call; later calls merge into the same map.
     */
    private Map<String,Object> _listAttributeInfo                       = null;
    /**
     * Reused by getTNR and toString for database reads and trace settings.
     */
    private Context _context                                            = null;
    /**
     * Created lazily by setTargetNodes and kept in step with each target's own list; null means no
     * target was ever set.
     */
    private List<INavBusCollabObject> _targetNodes;
    private INavBusCollabObject   _bsfMinor                             = null;
    private INavBusCollabObject   _collaboratedMinor                    = null;
    private INavBusCollabObject   _derivedFrom                          = null;
    private boolean               _isChangeControl                      = false;
    private INavBusCollabObject   _prevRevisionBO                       ;
    private INavBusCollabObject   _nextRevisionBO                       ;
    private boolean               _isVisibleToOtherSide                 ;
    private String                _revisionSeqNumber                    = null;
    private boolean               _isDesignedControlled                 = false;
    private List<INavBusCollabConnection> _repInstance;
    /**
     * Null until setTreeRoot first runs; as a HashSet it drops any root equal to one it already
     * holds.
     */
    private Set<INavBusCollabObject> _navBusCollabRoots                 = null;
    /**
     * Zero means unset; setdepthOfNode overwrites it only while it is still zero.
     */
    private int _depthOfNode                                                  = 0;
    private boolean               _isPhantom                            = false; 
    private boolean               _isReleasedCouple                     = false;
    private boolean               _isObjectCloneOrigin                  = false;


    public boolean isPhantom()
    {
        return this._isPhantom;
    }

    @Override
    public void setPhantom(boolean isPhantom)
    {
        this._isPhantom = isPhantom;
    }

    public NavBusCollabObject(Context context, Oxid oxid) throws CommonWebException
    {
        super(context, oxid);
        _context = context;
    }

    @Override
    public boolean isVisibleToOtherSide()
    {
        return _isVisibleToOtherSide;
    }

    @Override
    public void setVisibleToOtherSide(boolean isVisibleToOtherSide)
    {
        this._isVisibleToOtherSide = isVisibleToOtherSide;
    }

    @Override
    public List<INavBusCollabObject> getTargetNodes()
    {
        return _targetNodes;
    }

    @Override
    public void setTargetNodes(INavBusCollabObject object)
    {
        if (null == _targetNodes)
        {
            _targetNodes = new ArrayList<INavBusCollabObject>();
        }
        if (!_targetNodes.contains(object))
        {
            _targetNodes.add(object);
        }
        // Set the backpointer
        if (null == object.getTargetNodes() || !object.getTargetNodes().contains(this))
        {

            // The recursive call stops after one step, because the other object's check finds this
            // node already listing it. For example, A.setTargetNodes(B) adds B to A and calls
            // B.setTargetNodes(A); that call adds A to B, sees that A already lists B, and does
            // not call back.
            object.setTargetNodes(this);
        }

        // Gives the new target every root this node holds at this moment; roots added later are
        // not pushed to existing targets.
        if (null != _navBusCollabRoots)
        {
            for (INavBusCollabObject rootBO : _navBusCollabRoots)
            {
                object.setTreeRoot(rootBO);
            }
        }
        // Only a true flag is passed on, so this call never resets a target that is already marked
        // as a clone origin.
        if(_isObjectCloneOrigin)
        	object.setIsObjectOriginOfClone(_isObjectCloneOrigin);
    }

    public void removeTargetNodes()
    {

        // Each target drops its back-pointer to this node before the local list is emptied, which
        // leaves both sides unlinked; the targets keep their other links.
        if (null != _targetNodes && !_targetNodes.isEmpty())
        {
            for (INavBusCollabObject targets : _targetNodes)
            {
                targets.getTargetNodes().remove(this);
            }
            _targetNodes.clear();
        }
    }
    
    @Override
    public INavBusCollabObject getDerivedFrom()
    {
        return _derivedFrom;
    }

    @Override
    public void setDerivedFrom(INavBusCollabObject derivedFrom)
    {
        this._derivedFrom = derivedFrom;
    }

    @Override
    public Map<String, Object> getAttributeInfo()
    {
        return _listAttributeInfo;
    }

    @Override
    public void setAttributeInfo(Map<String, Object> listAttributeInfo)
    {
        // The first map is stored by reference, not copied, so later putAll merges also change the
        // map the first caller passed in. Keys in a later map override earlier values.
        if(_listAttributeInfo == null)
        {
            _listAttributeInfo = listAttributeInfo;
        }
        else
        {
            _listAttributeInfo.putAll(listAttributeInfo);
        }
       
    }

    public boolean isChangeControl()
    {
        return _isChangeControl;
    }

    public void setChangeControl(boolean isChangeControl)
    {
        this._isChangeControl = isChangeControl;
    }

    @Override
    public INavBusCollabObject getPrevRevisionBO()
    {
        return _prevRevisionBO;
    }

    @Override
    public void setPrevRevBO(INavBusCollabObject prevRevisionBO)
    {
        this._prevRevisionBO = prevRevisionBO;
        
        // Copies roots onto the previous revision, just as setTargetNodes does for targets.
        if (null != _navBusCollabRoots)
        {
            for (INavBusCollabObject rootBO : _navBusCollabRoots)
            {
                prevRevisionBO.setTreeRoot(rootBO);
            }
        }
        
        // Clear derivedFrom when it points to the previous revision
        if(null != _derivedFrom && _derivedFrom.equals(prevRevisionBO))
        {
            this.setDerivedFrom(null);
        }
    }

    @Override
    public INavBusCollabObject getNextRevisionBO()
    {
        return _nextRevisionBO;
    }

    @Override
    public void setNextRevBO(INavBusCollabObject nextRevisionBO)
    {
        this._nextRevisionBO = nextRevisionBO;
        if (null != _navBusCollabRoots)
        {
            for (INavBusCollabObject rootBO : _navBusCollabRoots)
            {
                nextRevisionBO.setTreeRoot(rootBO);
            }
        }
    }
    
    @Override
    public void setRevisionSequenceNumber(String revisionSeqNumber)
    {
        
        this._revisionSeqNumber = revisionSeqNumber;
        
    }

    @Override
    public String getRevisionSequenceNumber()
    {
        return this._revisionSeqNumber;
    }
    
    @Override
    public void setBSFMinorRevision(INavBusCollabObject _bsfMinor)
    {
        this._bsfMinor = _bsfMinor;
        
        if (null != _navBusCollabRoots)
        {
            for (INavBusCollabObject rootBO : _navBusCollabRoots)
            {
                _bsfMinor.setTreeRoot(rootBO);
            }
        }
    }

    @Override
    public void setCollaboratedMinorRevision(INavBusCollabObject _collaboratedMinor)
    {
        this._collaboratedMinor = _collaboratedMinor;
        
        if (null != _navBusCollabRoots)
        {
            for (INavBusCollabObject rootBO : _navBusCollabRoots)
            {
                _collaboratedMinor.setTreeRoot(rootBO);
            }
        }
    }

    @Override
    public void setPreviousMinorRevision(INavBusCollabObject previousMinorBO)
    {
        // Unlike the other revision setters, this one keeps previousMinorBO in no field; it only
        // shares tree roots with it and may clear derivedFrom.
        if (null != _navBusCollabRoots)
        {
            for (INavBusCollabObject rootBO : _navBusCollabRoots)
            {
                previousMinorBO.setTreeRoot(rootBO);
            }
        }
        // Clear derivedFrom when it points to the previous minor revision
        if(null != _derivedFrom && _derivedFrom.equals(previousMinorBO))
        {
            this.setDerivedFrom(null);
        }
    }
    
    
    @Override
    public boolean isDesignedControlled()
    {
        return _isDesignedControlled;
    }

    @Override
    public void setDesignedControlled(boolean isDesignedControlled)
    {
        // Setting false changes only this node; only true spreads to the targets.
        this._isDesignedControlled = isDesignedControlled;
        
        // Propagate the DC when DC:Yes
        if(isDesignedControlled == true)
        {
            List<INavBusCollabObject> targetNodesBOs = this.getTargetNodes();
            if(null != targetNodesBOs)
            {
                for(INavBusCollabObject navBO : targetNodesBOs )
                {
                    // The already-controlled test ends the recursion over the two-way target
                    // links: A marks B, then B finds A already controlled and stops. Targets that
                    // have a derivedFrom are skipped, and nothing is propagated through them.
                    if(!navBO.isDesignedControlled() && null == navBO.getDerivedFrom())
                    {
                        navBO.setDesignedControlled(isDesignedControlled);
                    }
                }
            }
        }
    }

    @Override
    public INavBusCollabObject getBSFMinorRevision()
    {
        return _bsfMinor;
    }

    @Override
    public INavBusCollabObject getCollaboratedMinorRevision()
    {
        return _collaboratedMinor;
    }

	@Override
	public void setlistRepChildren(INavBusCollabConnection connection) {
		
		// A VPMRepInstance connection starts a new list holding only itself. Any other connection
		// type is appended to the current list, which an earlier VPMRepInstance call must have
		// created.
		if(connection.getOxid().getType().equals("VPMRepInstance"))
		{
			_repInstance = new ArrayList<INavBusCollabConnection>();
		}
		_repInstance.add(connection);
	}
	
	
	@Override
	public List<INavBusCollabConnection> getListRepChildren(){
		return _repInstance;
	}


	@Override
	public int getdepthOfNode() {
		return _depthOfNode;
	}


	@Override
	public void setdepthOfNode(int levelOfNode) {
		// Depth is recorded only for nodes that have a derivedFrom or a previous revision, and
		// only the first non-zero level sticks. For example, calls with 3 and then 5 leave 3. A
		// call made before either link exists is ignored, so a later call can still set the depth.
		if(null != _derivedFrom || null != _prevRevisionBO)
		{
			if(_depthOfNode == 0)
			{
				_depthOfNode = levelOfNode;
			}
		}
		
	}

	// Trees : Management
	@Override
	public void setTreeRoot(INavBusCollabObject navBusCollabRoot) {
		// When the given root has a BSF minor revision that is a different object, that minor
		// revision is stored as the root instead; for example, passing R whose BSF minor is M
		// records M.
		if (null != navBusCollabRoot.getBSFMinorRevision() && !navBusCollabRoot.equals(navBusCollabRoot.getBSFMinorRevision()))
		{		
			navBusCollabRoot = navBusCollabRoot.getBSFMinorRevision();
		}
		
		if (_navBusCollabRoots == null)
		{			
			_navBusCollabRoots = new HashSet<INavBusCollabObject>();
			_navBusCollabRoots.add(navBusCollabRoot);
		}
		else
		{
			_navBusCollabRoots.add(navBusCollabRoot);
		}
	}
	@Override
	public Set<INavBusCollabObject> getTreeRootSet() {
		return _navBusCollabRoots;
	}
	
	@Override
	public void setReleaseCouple(boolean isReleaseCouple)
	{
	    this._isReleasedCouple = isReleaseCouple;
	}
	
	@Override
	public boolean isReleasedCouple()
	{
	    return _isReleasedCouple;
	}
	
	/**
	 * Reads the type, name and revision of this object from the database by physical id and
	 * returns them as type|name|revision, for example Part|P-100|A. When the query returns
	 * nothing, the physical id is returned instead.
	 */
	public String getTNR() throws MatrixException
	{
        String[] sPhysicalId = new String[]{getOxid().getPhysicalid()};
        
        Collection list = Arrays.asList(new String[]{"type", "name", "revision"});
        StringList selects = new StringList(list.size() + 2);
        
        for (Iterator iterator = list.iterator(); iterator.hasNext();) 
        {
            String select = (String) iterator.next();
            if( ( select == null ) || select.isEmpty() )
                continue;
            selects.add(select);
        }
        
        Map MapOfSelect = new Hashtable(1);
        for (Iterator iterator = BusinessObject.getSelectBusinessObjectData( _context, sPhysicalId, selects).iterator(); iterator.hasNext();) {
            
            
            BusinessObjectWithSelect businessObjectWithSelect = (BusinessObjectWithSelect)iterator.next();
            Map mapValue = new Hashtable(list.size());
            
            for (Iterator iterator1 = list.iterator(); iterator1.hasNext();)
            {        
                String selectable = (String)iterator1.next();
                String value = businessObjectWithSelect.getSelectData(selectable);
            
                // Missing values are stored as empty strings, so every object the query finds
                // yields exactly three entries.
                mapValue.put(selectable, value != null ? value : "");    
            }
            
            // Results are keyed by this object's own physical id; since only one id is queried,
            // the map holds at most one entry.
            MapOfSelect.put(getOxid().getPhysicalid(), mapValue);
            
        }
        Map MapOfValues = (Map) (MapOfSelect.get(getOxid().getPhysicalid()));
        
        // A size of three therefore means the object was found.
        if(MapOfValues != null && MapOfValues.size() == 3)
        {
            final String type = (String) MapOfValues.get("type");
            final String name = (String) MapOfValues.get("name");
            final String revision = (String) MapOfValues.get("revision");
            return (type + "|" + name + '|' + revision);
        }
        else 
        {
            return getOxid().getPhysicalid();
        }
	}

	@Override
	public String toString() {

		// Until the Oxid has a physical id, only a placeholder is returned, and nothing is read
		// from the database or the attribute map.
		if (null == this.getOxid().getPhysicalid()) {
			return "Handler under construction...";
		} 
		
		else {
			
			// With the physical-id trace setting on, the id is shown in place of type, name and
			// revision.
			if(VPLMIntegrationEnvVariable.isSyncTraceActivateWithPhysicalId(_context))
				return getOxid().getPhysicalid();
			
			try {
				// Builds type|name|revision from the cached attribute info. If that map was never
				// set, the resulting exception leads to the fallback below, whereas absent keys
				// simply print as null.
				return getAttributeInfo().get("type")+"|"+getAttributeInfo().get("name")+'|'+getAttributeInfo().get("revision");
			}catch(Exception e) {
				// The database is queried through getTNR only when tracing is active; a
				// MatrixException from it is printed, and the physical id is returned instead.
				if(VPLMIntegTraceUtil.isTraceActive(_context))
					try {
						return getTNR();
					} catch (MatrixException e1) {
						e1.printStackTrace();
					}
				
				return getOxid().getPhysicalid();
			}
			
			
		}
	}

	@Override
	public void setIsObjectOriginOfClone(boolean isObjectCloneOrigin) 
	{
		_isObjectCloneOrigin = isObjectCloneOrigin;
		
	}

	@Override
	public boolean getIsObjectOriginOfClone() {
		
		return _isObjectCloneOrigin;
	}
}
