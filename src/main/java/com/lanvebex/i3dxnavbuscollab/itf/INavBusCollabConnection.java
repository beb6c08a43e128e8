package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * A connection of the collaboration graph: a navigation connection with its counterparts on the
 * other side of the mapping (target rels), its attributes, its flags and, below phantoms, the
 * multiplier per non-phantom parent.
 */
public interface INavBusCollabConnection extends INavBusConnection
{
    public Oxid getOxid();

    // Counterparts on the other side of the mapping
    public Set<INavBusCollabConnection> getTargetRels();

    public Set<INavBusCollabConnection> getFilteredTargetRels(Context aContext);

    public void setTargetRels(INavBusCollabConnection aTargetRel);

    // Attributes read from the database
    public Map<String, Object> getAttributeInfo();

    public void setAttributeInfo(Map<String, Object> aInfoMap);

    // Flags
    public boolean isVisibleToOtherSide();

    public void setIsVisibleToOtherSide(boolean aIsVisible);

    public boolean isDesignedControlled();

    public void setDesignedControlled(boolean aIsBelowDesignControlledData);

    public boolean isConnectionBelowReleaseCouple();

    public void setConnectionValueBelowReleaseCouple(boolean aIsBelowReleaseCouple);

    public boolean isConnectionBelowNIB();

    public void setConnectionbelowNIB(boolean aIsBelowNIB);

    // Phantom handling
    public Map<INavBusCollabObject, Integer> getNonPhantomParentMultiplierInfo();

    public void setNonPhantomParentMultiplierInfo(INavBusCollabObject aParent, Integer aMultiplierCount);

    public void setAffectedListOfInstance(Set<INavBusCollabConnection> aLisOfInstances);
}
