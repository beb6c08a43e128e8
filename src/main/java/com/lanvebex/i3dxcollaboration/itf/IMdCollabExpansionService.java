/*
 * Declares one service that, given a database context, a set of collaboration objects and a short
 * action code, returns a list of navigation trees or throws VPLMIntegException.
 */
package com.lanvebex.i3dxcollaboration.itf;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.List;
import java.util.Set;

import matrix.db.Context;

public interface IMdCollabExpansionService {
    
    public List<INavBusTree> expandStructure(Context aContext, Set<INavBusCollabObject> aListDocument, short aAction) throws VPLMIntegException ;
    
}
