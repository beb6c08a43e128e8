package com.calnera.vplmintegrationitf.factory;

import com.calnera.vplmintegration.impl.VPLMSyncMatrixChangeEventsReader;
import com.calnera.vplmintegration.impl.VPLMSyncMatrixChgOperations;
import com.calnera.vplmintegration.impl.VPLMSyncVPLMChangeEventsProcessor;
import com.calnera.vplmintegration.impl.VPLMSyncVPLMChangeEventsReader;
import com.calnera.vplmintegration.impl.VPLMSyncVPLMChgOperations;
import com.calnera.vplmintegration.util.VPLMSyncMappingUtility;
import com.calnera.vplmintegrationitf.itf.IVPLMChgOperations;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncChangeEventsProcessor;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncChangeEventsReader;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility.Realm;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Gives, for each side (realm) of the collaboration, the mapping utility and the change services.
 */
public final class VPLMSyncFactories {

    private VPLMSyncFactories() {
    }

    /**
     * @param context the session
     * @param source the realm mapped from
     * @param target the realm mapped to
     * @return the mapping utility between them
     * @throws MatrixException when the mapping parameters or the modeler session cannot be had
     */
    public static VPLMSyncMappingUtility getMappingUtility(Context context, Realm source, Realm target) throws MatrixException {
        return new VPLMSyncMappingUtility(context, source, target);
    }

    /**
     * @return the reader of the change events of a change of the realm
     */
    public static IVPLMSyncChangeEventsReader getIVPLMSyncChangeEventsReader(Realm realm) {
        if (realm == Realm.VPLM) {
            return new VPLMSyncVPLMChangeEventsReader();
        }
        return new VPLMSyncMatrixChangeEventsReader();
    }

    /**
     * @return the processor that applies change events of the other realm to the realm
     * @throws IllegalArgumentException for the enterprise realm: the change events of the design
     *             side are not applied to the enterprise side
     */
    public static IVPLMSyncChangeEventsProcessor getIVPLMSyncChangeEventsProcessor(Realm realm) {
        if (realm == Realm.VPLM) {
            return new VPLMSyncVPLMChangeEventsProcessor();
        }
        throw new IllegalArgumentException("no change events processor for the realm " + realm);
    }

    /**
     * @return the root affected item operations on the changes of the realm
     */
    public static IVPLMChgOperations getIVPLMChgOperations(Realm realm) {
        if (realm == Realm.VPLM) {
            return new VPLMSyncVPLMChgOperations();
        }
        return new VPLMSyncMatrixChgOperations();
    }
}
