package com.lanvebex.vplmintegration.adapter.relationship;

/**
 * Hands out the relationship synchronizer adapter of a structure type: the adapter that
 * {@link VPLMIntegRelationshipSyncAdapterFactory} chooses for the objects of that type.
 */
public class VPLMIntegRelationshipSyncFactory extends VPLMIntegRelationshipSyncAdapterFactory {

	/**
	 * Configured parts get the ECC adapter, other parts the ENG one, VPM structures the VPLM one
	 * (built with the resolved EBOM flag set on this factory), logical structures and products the
	 * ENGFTR one; every other type, or none, gets the adapter that synchronizes nothing.
	 */
	public VPLMIntegRelationshipSyncInterface getRelationshipSyncAdapter(StructureTypes structureType)
	{
		VPLMIntegRelationshipSyncAdapter adapterObj = null;

		if (null == structureType)
		{
			adapterObj = new VPLMIntegRelationshipSyncAdapterDefault();
		}
		else
		{
			switch (structureType)
			{
			case ECC:
				adapterObj = new VPLMIntegRelationshipSyncAdapterECC();
				break;
			case ENG:
			case PRODUCTION:
				adapterObj = new VPLMIntegRelationshipSyncAdapterENG();
				break;
			case VPM_PS:
			case DEFAULT_VPM:
			case CATALOG:
				adapterObj = new VPLMIntegRelationshipSyncAdapterVPLM(this.isResolvedEBOM);
				break;
			case FTR:
				adapterObj = new VPLMIntegRelationshipSyncAdapterENGFTR();
				break;
			default:
				adapterObj = new VPLMIntegRelationshipSyncAdapterDefault();
				break;
			}
		}
		return adapterObj;
	}
}
