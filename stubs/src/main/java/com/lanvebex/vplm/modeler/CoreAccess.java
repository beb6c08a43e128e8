// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/** The session's read access: entities by identifier, references with their instances. */
final class CoreAccess implements IPLMxCoreAccess {

    @Override
    public PLMxJResultSet getProperties(String plmId) {
        return PLMCoreModelerSession.load(new String[] { plmId });
    }

    /**
     * The instances of a reference are read from the store whenever they are asked for, so the
     * reference comes back with its instances and representation instances whichever is asked.
     */
    @Override
    public PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity reference, boolean representations)
            throws PLMxModelerException {
        PLMxEntityDef entity = PLMxEntityStore.entityOf(PLMxEntityStore.existingItemOf(reference));
        if (!(entity instanceof PLMxReferenceEntity)) {
            throw new PLMxModelerException(reference.getPLMIdentifier() + " is not a reference");
        }
        return (PLMxReferenceEntity) entity;
    }
}
