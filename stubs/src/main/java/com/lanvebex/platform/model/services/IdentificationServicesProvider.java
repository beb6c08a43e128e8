// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.services;

/** Entry point of the identification services. */
public final class IdentificationServicesProvider {

    private static final OxidService OXID_SERVICE = new OxidService();

    private IdentificationServicesProvider() {
    }

    public static OxidService getOxidService() {
        return OXID_SERVICE;
    }
}
