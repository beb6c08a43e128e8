package com.lanvebex.vplmintegration.adapter.relationship;

/**
 * VPLMIntegRelationshipSyncAdapterENGFTR
 *
 * <p>Adapter for Features Sync
 */
public class VPLMIntegRelationshipSyncAdapterENGFTR extends VPLMIntegRelationshipSyncAdapterENGInt{

}
