// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.modeler.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;

import matrix.db.Context;

/** What the configuration modeler asks of a filterable instance it delegates to. */
public interface IFilterableModelerDelegation {

    /** @return a delegation over a clone of the instance, or null */
    IFilterableModelerDelegation performClone(Context context) throws Exception;

    String getPhysicalId(Context context) throws Exception;

    PLMxRefInstanceEntity getPLMInstanceEntity() throws Exception;
}
