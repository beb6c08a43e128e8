package com.calnera.vplmcollaborationitf.itf;

import java.util.Hashtable;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Reads and writes the effectivity of an entity and the models it is attached to, on one side of
 * the collaboration.
 */
public interface IVPLMCollabEffectivity {

    /**
     * @param context the session
     * @param id the entity
     * @return its effectivity expression, null when it has none
     */
    String getEffectivity(Context context, String id) throws MatrixException;

    /**
     * @param context the session
     * @param id the entity
     * @return ids of the models attached to it
     */
    List<String> getAttachedModelIds(Context context, String id) throws MatrixException;

    /** Attaches the models to the entity. */
    void attachModels(Context context, List<String> modelIds, String id, Hashtable parameters) throws MatrixException;

    /** Detaches the models from the entity. */
    void detachModels(Context context, List<String> modelIds, String id, Hashtable parameters) throws MatrixException;

    /** Brings the effectivity of an entity in line with its source. */
    void manageEffectivity(Context context, String parentId, String relId, String objectId, Hashtable parameters)
            throws MatrixException;

    /** Sets the effectivity expression on the entity. */
    void setEffectivity(Context context, String effectivity, String id, Hashtable parameters) throws MatrixException;

    /** Removes the effectivity of the entity. */
    void unsetEffectivity(Context context, String id, Hashtable parameters) throws MatrixException;
}
