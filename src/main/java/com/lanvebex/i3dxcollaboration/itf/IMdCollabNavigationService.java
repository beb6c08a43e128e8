/*
 * Declares navigation lookups that take a database context and an MDCollabParamObject and return
 * void. One works on a list of collaboration objects, and getNavigationRelsInformation is
 * overloaded to take either a set of connections or a whole collaboration tree.
 */
package com.lanvebex.i3dxcollaboration.itf;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.MDCollabParamObject;

import java.util.List;
import java.util.Set;

import matrix.db.Context;

public interface IMdCollabNavigationService {

    public void getNavigationBOsInformation(Context aContext, MDCollabParamObject aParamObject,
            List<INavBusCollabObject> aListFlattenInputObject) throws VPLMIntegException;

    public void getNavigationRelsInformation(Context aContext, MDCollabParamObject aParamObject,
            Set<INavBusConnection> aListInputConnection) throws VPLMIntegException;
    
    /**
     * Overload of the method above; Java chooses it when the third argument's static type is
     * INavBusCollabTree rather than a Set.
     */
    public void getNavigationRelsInformation(Context aContext, MDCollabParamObject aParamObject,
    		INavBusCollabTree aTreeResulting) throws VPLMIntegException;


}
