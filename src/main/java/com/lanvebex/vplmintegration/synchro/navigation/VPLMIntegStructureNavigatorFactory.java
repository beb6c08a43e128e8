package com.lanvebex.vplmintegration.synchro.navigation;

import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

/**
 * 
 *  Factory class to create the structure navigator based on the navigation type passed to the function:
 *  for "NAV_REL" it returns a VPLMIntegStructureNavigatorAdapterNavRel object, otherwise null.
 *
 */

public final class VPLMIntegStructureNavigatorFactory {

	private VPLMIntegStructureNavigatorFactory()
	{
		// Utility class cannot be instantiated
	}

	/**
	 * Only "NAV_REL", in any letter case, gives a navigator; any other value returns null, and a
	 * null RelToNavigate throws. The second argument becomes the navigation relation name.
	 */
	public static  VPLMIntegStructureNavigatorInterface getStructureNavigatorSynchronizer(VPLMBusObject rootBusObject, String notUsed, String RelToNavigate)
	{		
		VPLMIntegStructureNavigatorAdapterNavRel structureNav = null;

		if(RelToNavigate.equalsIgnoreCase("NAV_REL"))
		{
			structureNav = new VPLMIntegStructureNavigatorAdapterNavRel(rootBusObject,notUsed);
		}
		
		return structureNav;
	}

}
