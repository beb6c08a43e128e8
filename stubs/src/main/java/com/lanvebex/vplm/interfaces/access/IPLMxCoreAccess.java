// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.interfaces.access;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/** Read access to the entities of a modeler session. */
public interface IPLMxCoreAccess {

    /** @return the entity of a PLM identifier as a result set (no row when there is none) */
    PLMxJResultSet getProperties(String plmId);

    /** @return the reference, with its instances (or representation instances) loaded */
    PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, boolean representations)
            throws PLMxModelerException;
}
