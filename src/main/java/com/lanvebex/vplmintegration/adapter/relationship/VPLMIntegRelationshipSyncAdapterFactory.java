/*
 * Chooses the relationship adapter for a published object by testing its type in a fixed order.
 * Parts come first (configured, then split by isDefaultKey), then core references, then logical
 * structures or products, and every other object gets the default adapter. Only the core-reference
 * adapter receives the resolved-EBOM flag, read when the adapter is created, so setResolvedEBOM
 * must be called before getRelationshipSyncAdapter to take effect.
 */
package com.lanvebex.vplmintegration.adapter.relationship;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegRelationshipSyncAdapterItf;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMIntegRelationshipSyncAdapterFactory extends VPLMIntegSynchronizerObject {

	/**
	 * Default false; passed only to core-reference adapters that are built after it is set.
	 */
	protected boolean isResolvedEBOM = false;

	public void setResolvedEBOM(boolean isResolvedEBOM)
	{
		this.isResolvedEBOM = isResolvedEBOM;
	}

	public VPLMIntegRelationshipSyncAdapterItf getRelationshipSyncAdapter(Context context, BusinessObject aPublishedObject, boolean isDefaultKey) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterFactory.getRelationshipSyncAdapter");
		VPLMIntegRelationshipSyncAdapter adapterObj = null;

		if(MatrixUtil.isPartType(context, aPublishedObject))
		{
			// A configured part always gets the ECC adapter, whatever isDefaultKey says.
			if(isPartConfigured(context, aPublishedObject))
			{
				adapterObj = new VPLMIntegRelationshipSyncAdapterECC();
			}
			else if(isDefaultKey)
			{
				adapterObj = new VPLMIntegRelationshipSyncAdapterENGInt();
			}
			else
			{
				adapterObj = new VPLMIntegRelationshipSyncAdapterENG();
			}
		}
		else if(VPLMxIntegDictionaryUtilities.isKindOf(context, aPublishedObject, IRPCNaming.TYPE_PLMCOREREFERENCE))
		{
			adapterObj = new VPLMIntegRelationshipSyncAdapterVPLM(this.isResolvedEBOM);
		}
		else if(VPLMxIntegDictionaryUtilities.isKindOf(context, aPublishedObject, "LOGICAL STRUCTURES") || VPLMxIntegDictionaryUtilities.isKindOf(context, aPublishedObject, PropertyUtil.getSchemaProperty(context, "type_Products")))
		{
			adapterObj = new VPLMIntegRelationshipSyncAdapterENGFTR();
		}
		else
		{
			adapterObj = new VPLMIntegRelationshipSyncAdapterDefault();
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegRelationshipSyncAdapterFactory.getRelationshipSyncAdapter");
		return (VPLMIntegRelationshipSyncAdapterItf) adapterObj;
	}
}
