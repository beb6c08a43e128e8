/*
 * Declares a contract for a set of collaboration connections: a boolean pre-requisite check on the
 * set, and an analysis that takes a database context plus two caller-supplied maps and returns a
 * map from string keys to object lists.
 */
package com.lanvebex.i3dxcollaboration.itf;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface IMdCollabConnectionOperationIndentifier
{
    public boolean checkPreReq(Set<INavBusCollabConnection> aInputCollabConnections) throws VPLMIntegException;
    public Map<String, List<Object>> analyze(Context aContext, Set<INavBusCollabConnection> aInputCollabConnections, Map<String, List<Object>> aOutResultMap, Map<String, List<VPLMBusEntity>> aOutRootActionMap)
            throws VPLMIntegException;    
}
