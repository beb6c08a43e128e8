// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.authoring.interfaces.modeler;

import java.util.List;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Changes the configuration data of a configured entity. */
public interface IConfiguredEntityAuthoringModeler {

    void attachModels(Context context, String entityId, List<String> modelIds) throws MatrixException;

    void detachModels(Context context, String entityId, List<String> modelIds) throws MatrixException;

    void enableCriteria(Context context, String entityId, ConfigurationConstants.Criteria criteria) throws MatrixException;

    /** @return the PLM identifier of an object given by its id or physical id */
    String getPLMID(Context context, String objectId) throws MatrixException;
}
