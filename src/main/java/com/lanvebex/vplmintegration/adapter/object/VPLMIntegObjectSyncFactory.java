package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Hands out, as a {@link VPLMIntegObjectSyncInterface}, the synchronization adapter that
 * {@link VPLMIntegObjectSyncAdapterFactory} chooses for an object.
 */
public class VPLMIntegObjectSyncFactory extends VPLMIntegObjectSyncAdapterFactory {

	/**
	 * find the adapter used to synchronize the object.
	 * 
	 * @param context
	 * @param vplmObject the object to synchronize
	 * @param filter the revision to start from, null for the object itself
	 * @param isCatalogPublished true when the engineering catalogs are published
	 * @param syncOnCCinfos the objects and connections created or deleted under the change action of
	 *            the run, null or empty outside of such a run
	 * @return the adapter Or null if the type is not handled.
	 * @throws VPLMIntegException
	 */
	public VPLMIntegObjectSyncInterface getObjectSyncAdapter(Context context, VPLMBusObject vplmObject,
			VPLMBusObject filter, boolean isCatalogPublished, Map<String, List<VPLMBusEntity>> syncOnCCinfos)
			throws VPLMIntegException {

		VPLMIntegObjectSyncInterface adapterInterface = null;
		try {
			VPLMIntegParamObject param = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
			// Every adapter the factory builds is a VPLMIntegObjectSyncAdapter.
			VPLMIntegObjectSyncAdapter adapter = (VPLMIntegObjectSyncAdapter) getObjectSyncAdapter(context, param,
					vplmObject.getHandlerForADK(), (null == filter) ? null : filter.getHandlerForADK());
			if (null != adapter)
				adapterInterface = adapter.getObjectSyncInterface(context, isCatalogPublished, syncOnCCinfos);
		} catch (MatrixException e) {
			throw (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
		}
		return adapterInterface;
	}
}
