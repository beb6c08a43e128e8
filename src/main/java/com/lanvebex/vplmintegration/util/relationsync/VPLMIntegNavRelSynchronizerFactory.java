/*
 * Picks the NavRel synchronizer for an object by testing its type in a fixed order: core
 * reference, then part, then logical structure or product, then the no-op fallback. For core
 * references, the choice between many-to-one and one-to-one depends on the isVPMOne flag, the
 * parameter object and whether the object has a configuration context. That choice also depends on
 * setResolvedEBOM having been called beforehand. The second overload unwraps a VPLMBusObject and
 * turns MatrixException into VPLMIntegException.
 */
package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegNavRelSyncItf;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMIntegNavRelSynchronizerFactory extends VPLMIntegNavRelSynchronizer {

	/**
	 * Stays false until setResolvedEBOM is called, and the instance keeps it across calls, so set
	 * it before asking for a synchronizer.
	 */
	private boolean isResolvedEBOM = false;
	
	public void setResolvedEBOM(boolean value) {
		isResolvedEBOM = value;
	}
	
	public VPLMIntegNavRelSyncItf getNavRelSynchronizer(Context context, VPLMIntegParamObject intParamObj, String lPartialOID, BusinessObject lBusObj_ToBeMoved ,boolean isVPMOne) throws MatrixException {
		VPLMIntegNavRelSynchronizer syncrhonizer=null;

		if(VPLMxIntegDictionaryUtilities.isKindOf(context, lBusObj_ToBeMoved, IRPCNaming.TYPE_PLMCOREREFERENCE)) {

			boolean manyToOneSyncDecision = true;
			// Example: with isVPMOne true, the parameter lookup is skipped and many-to-one stands,
			// unless the converted-part rule below overrides it.
			if(!isVPMOne) { // Without the flag, the parameters decide between many to one and one to one
				manyToOneSyncDecision = VPLMIntegSynchronizerObject.isManyToOneSync(context, intParamObj, lPartialOID);
			}
			// use the one to one sync for VPM converted parts unless the EBOM is resolved
			final boolean isConvertedPart = VPLMIntegSynchronizerObject.hasConfigurationContext(context, lBusObj_ToBeMoved);
			// A converted part ends up one-to-one while isResolvedEBOM is false, whatever the
			// earlier decision was.
			if(isConvertedPart && !isResolvedEBOM){
				manyToOneSyncDecision = false;
		 	}

			if(manyToOneSyncDecision) {
				syncrhonizer = new VPLMIntegNavRelSynchronizerVPMManyToOne(isConvertedPart);
			} else {
				syncrhonizer = new VPLMIntegNavRelSynchronizerVPMOneToOne(isConvertedPart);
			}
		} else if(MatrixUtil.isPartType(context, lBusObj_ToBeMoved)) {

			// Configured parts get the ECC variant, which queues each instance's effectivity
			// expression in syncData; other parts get the ENG one.
			if(VPLMIntegSynchronizerObject.isPartConfigured(context, lBusObj_ToBeMoved))
				syncrhonizer = new VPLMIntegNavRelSynchronizerECC();
			else
				syncrhonizer = new VPLMIntegNavRelSynchronizerENG();		
			
		// Logical structures and products
		} else if(VPLMxIntegDictionaryUtilities.isKindOf(context, lBusObj_ToBeMoved, "LOGICAL STRUCTURES") || VPLMxIntegDictionaryUtilities.isKindOf(context, lBusObj_ToBeMoved, PropertyUtil.getSchemaProperty(context, "type_Products"))) {			
			// Matches either the literal kind or the type that the schema property resolves to.
			syncrhonizer = new VPLMIntegNavRelSynchronizerENGFTR();
		} else {
			syncrhonizer = new VPLMIntegNavRelSynchronizerDefault();
			// Do nothing
		}
		return (VPLMIntegNavRelSyncItf) syncrhonizer;
	}

	/**
	 * Same choice as {@link #getNavRelSynchronizer(Context, VPLMIntegParamObject, String, BusinessObject, boolean)}
	 * for the host object behind the given object.
	 */
	public VPLMIntegNavRelSyncItf getNavRelSynchronizer(Context context, VPLMIntegParamObject intParamObj, String lPartialOID, VPLMBusObject lBusObj_ToBeMoved ,boolean isVPMOne) throws VPLMIntegException {
		try {
			return getNavRelSynchronizer(context, intParamObj, lPartialOID, lBusObj_ToBeMoved.getHandlerForADK(), isVPMOne);
		} catch (MatrixException e) {
			// An exception that is already a VPLMIntegException is rethrown unchanged; any other
			// is wrapped, so callers handle a single exception type.
			throw (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
		}
	}
}
