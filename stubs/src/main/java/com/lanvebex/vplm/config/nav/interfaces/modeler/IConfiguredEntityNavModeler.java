// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.nav.interfaces.modeler;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Reads the configuration data of a configured entity. */
public interface IConfiguredEntityNavModeler {

    /**
     * @param context the user context
     * @param entityId the id, physical id or PLM identifier of the entity
     * @return the PLM identifiers of the models attached to the entity
     */
    List<String> getAttachedModels(Context context, String entityId) throws MatrixException;
}
