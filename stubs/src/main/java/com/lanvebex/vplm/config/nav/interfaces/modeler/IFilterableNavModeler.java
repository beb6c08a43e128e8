// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.nav.interfaces.modeler;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Reads the filtering data (effectivity) of an instance. */
public interface IFilterableNavModeler {

    /**
     * @param context the user context
     * @param instanceId the id, physical id or PLM identifier of the instance
     * @return the effectivity expression of the instance, "" when it has none
     */
    String getEffectivityExpression(Context context, String instanceId) throws MatrixException;

    /**
     * @param context the user context
     * @param instanceId the id, physical id or PLM identifier of the instance
     * @return the PLM identifiers of the models the instance's criteria refer to
     */
    List<String> getCriteriaModels(Context context, String instanceId) throws MatrixException;
}
