package com.lanvebex.i3dxnavbuscollab.itf;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the collaboration graph: a navigation object with its counterparts on the other side
 * of the mapping (target nodes), its revision links, the tree roots it belongs to and the flags the
 * analyzers read.
 */
public interface INavBusCollabObject extends INavBusObject
{
    public Oxid getOxid();

    // Counterparts on the other side of the mapping
    public List<INavBusCollabObject> getTargetNodes();

    public void setTargetNodes(INavBusCollabObject object);

    public void removeTargetNodes();

    // Attributes read from the database
    public Map<String, Object> getAttributeInfo();

    public void setAttributeInfo(Map<String, Object> listAttributeInfo);

    // Flags
    public boolean isVisibleToOtherSide();

    public void setVisibleToOtherSide(boolean isVisibleToOtherSide);

    public boolean isDesignedControlled();

    public void setDesignedControlled(boolean isDesignedControlled);

    public void setPhantom(boolean isPhantom);

    public boolean isReleasedCouple();

    public void setReleaseCouple(boolean isReleaseCouple);

    public boolean getIsObjectOriginOfClone();

    public void setIsObjectOriginOfClone(boolean isObjectCloneOrigin);

    // Revisions and derivation
    public INavBusCollabObject getDerivedFrom();

    public void setDerivedFrom(INavBusCollabObject derivedFrom);

    public INavBusCollabObject getPrevRevisionBO();

    public void setPrevRevBO(INavBusCollabObject prevRevisionBO);

    public INavBusCollabObject getNextRevisionBO();

    public void setNextRevBO(INavBusCollabObject nextRevisionBO);

    public String getRevisionSequenceNumber();

    public void setRevisionSequenceNumber(String revisionSeqNumber);

    public INavBusCollabObject getBSFMinorRevision();

    public void setBSFMinorRevision(INavBusCollabObject bsfMinor);

    public INavBusCollabObject getCollaboratedMinorRevision();

    public void setCollaboratedMinorRevision(INavBusCollabObject collaboratedMinor);

    public void setPreviousMinorRevision(INavBusCollabObject previousMinorBO);

    // Representation instances kept apart from the children
    public List<INavBusCollabConnection> getListRepChildren();

    public void setlistRepChildren(INavBusCollabConnection connection);

    // Position in the structure
    public int getdepthOfNode();

    public void setdepthOfNode(int levelOfNode);

    public Set<INavBusCollabObject> getTreeRootSet();

    public void setTreeRoot(INavBusCollabObject navBusCollabRoot);
}
