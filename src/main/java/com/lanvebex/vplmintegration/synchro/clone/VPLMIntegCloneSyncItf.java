package com.lanvebex.vplmintegration.synchro.clone;

/**
 * Type of the synchronizer used for the clones of a business object. The synchronizers only hold
 * a field of this type; clone handling itself is done by the object sync adapters.
 */
public interface VPLMIntegCloneSyncItf {

}
