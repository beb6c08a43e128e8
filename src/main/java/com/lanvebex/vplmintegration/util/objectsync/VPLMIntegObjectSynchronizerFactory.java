/*
 * Picks the object synchronizer for a parent object from its type. Parts get the engineering
 * synchronizer, kinds of PLMCoreReference get the VPLM synchronizer, and any other type yields
 * null. A new instance is built on each call.
 */
package com.lanvebex.vplmintegration.util.objectsync;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegObjectSynchronizerItf;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public final class VPLMIntegObjectSynchronizerFactory extends
		VPLMIntegSynchronizerObject {

	private VPLMIntegObjectSynchronizerFactory()
	{
		//Do not instantiate this class.
	}

	public static VPLMIntegObjectSynchronizerItf getObjectSynchronizer(Context context,
			BusinessObject parent) throws MatrixException {
		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");

		VPLMIntegObjectSynchronizer oSync = null;

		// The part test runs first, so a part that is also a kind of PLMCoreReference gets the
		// engineering synchronizer.
		if (MatrixUtil.isPartType(context, parent)) {
			oSync = new VPLMIntegENGObjectSynchronizer();
		} else if (VPLMxIntegDictionaryUtilities.isKindOf(context, parent,
				IRPCNaming.TYPE_PLMCOREREFERENCE)) {
			oSync = new VPLMIntegVPLMObjectSynchronizer();
		}

		VPLMIntegTraceUtil.trace(context,
				"VPLMIntegObjectSynchronizerFactory.getObjectSynchronizer");

		// Both possible classes implement the interface, so the cast holds; callers must still
		// handle the null returned for other types.
		return (VPLMIntegObjectSynchronizerItf) oSync;
	}

}
