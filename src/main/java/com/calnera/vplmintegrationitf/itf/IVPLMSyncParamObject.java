package com.calnera.vplmintegrationitf.itf;

/**
 * The mapping parameters of a synchronization, read from the parameters object of the database.
 */
public interface IVPLMSyncParamObject {
}
