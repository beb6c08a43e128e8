package com.calnera.vplmintegrationitf.itf;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The configured (effectivity driven) parts of the enterprise structure, as the synchronization
 * needs them.
 */
public interface IVPLMSyncECCModelerAbstraction {

    /**
     * Walks the structure under the root and keeps the models its effectivities refer to, for
     * {@link #getCurrentModelsInStructure()}.
     *
     * @param context the session
     * @param root the root of the structure
     * @param effectivityKind the kind of effectivity to read; only the current (validated) one finds models
     */
    void storeCurrentEffectivity(Context context, DomainObject root, int effectivityKind) throws MatrixException;

    /** @return ids of the models found by the last {@link #storeCurrentEffectivity} */
    List<String> getCurrentModelsInStructure();

    /**
     * @param context the session
     * @param relId id of a structure connection
     * @return its validated effectivity ("xmlExpression", "xmlDictionary"), null when it has none
     */
    Map getRelValidatedEffectivity(Context context, String relId) throws MatrixException;

    /**
     * Sets the validated effectivity of connections.
     *
     * @param context the session
     * @param effectivities one map per connection: "id[connection]", "xmlExpression", "xmlDictionary"
     */
    void setRelValidatedEffectivity(Context context, MapList effectivities) throws MatrixException;

    /** @return whether the part is configured */
    boolean isPartConfigured(Context context, DomainObject part) throws MatrixException;

    /** @return whether the part is configured */
    boolean isConfigured(Context context, VPLMBusObject part) throws VPLMIntegException;
}
