/*
 * Common base of both object synchronizers; it adds nothing to VPLMIntegSynchronizerObject.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;

public class VPLMIntegObjectSynchronizer extends VPLMIntegSynchronizerObject {

	public VPLMIntegObjectSynchronizer()
	{
		//Nothing to do
	}

}
