/*
 * Declares two fetch operations, one over a set of collaboration connections and one over a list
 * of collaboration objects. Both take a database context and an MDCollabParamObject and return
 * void, so nothing comes back through a return value.
 */
package com.lanvebex.i3dxcollaboration.itf;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.MDCollabParamObject;

import java.util.List;
import java.util.Set;

import matrix.db.Context;

public interface IMdCollabFetchService
{
    public void fetchRelAttributeInformation(Context aContext, Set<INavBusCollabConnection> aInputCollabConnection, MDCollabParamObject aPramObject) throws VPLMIntegException;
    
    public void fetchBOAttributeInformation(Context aContext, List<INavBusCollabObject> aInputCollabObject, MDCollabParamObject aPramObject) throws VPLMIntegException;
}
