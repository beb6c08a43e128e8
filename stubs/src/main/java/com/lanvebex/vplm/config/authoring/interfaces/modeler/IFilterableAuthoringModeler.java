// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.authoring.interfaces.modeler;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Changes the filtering data (effectivity) of an instance. */
public interface IFilterableAuthoringModeler {

    void setEffectivityExpression(Context context, String instanceId, String expression) throws MatrixException;

    void unsetEffectivityExpression(Context context, String instanceId) throws MatrixException;
}
