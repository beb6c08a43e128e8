package com.lanvebex.i3dxcollaboration.expansionServices;

import com.lanvebex.i3dxcollaboration.itf.IMdCollabExpansionService;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabFetchService;
import com.lanvebex.i3dxcollaboration.itf.IMdCollabNavigationService;

public class MdDataBaseAccessFactory {

	/**
	 * @return service for collaboration expansion
	 */
	public static IMdCollabExpansionService getExpansionService() {
	
	    // Each call returns a new service instance. Nothing is cached or shared between callers.
	    return new MdCollabExpansionService();
		
	}

	/**
	 * @return service for collaboration navigation
	 */
	public static IMdCollabNavigationService getNaviagtionService() {
		
		return new MdCollabNavigationService();
	}
	
	/**
	 * @return service for collaboration attributes related operation
	 */
	public static IMdCollabFetchService getAttributeService() {
		
		return new MdCollabAttributeService();
	}
}
