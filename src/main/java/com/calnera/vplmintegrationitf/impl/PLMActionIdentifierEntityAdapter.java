package com.calnera.vplmintegrationitf.impl;

import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.interfaces.IPLMActionIdentifier;

/**
 * Identifies a change action by the design (VPM) change reference that stands for it, so that a
 * modeler session can run its modifications under that change.
 */
public class PLMActionIdentifierEntityAdapter implements IPLMActionIdentifier {

    private final PLMxReferenceEntity changeReference;

    /**
     * @param changeReference the design reference of the change
     */
    public PLMActionIdentifierEntityAdapter(PLMxReferenceEntity changeReference) {
        this.changeReference = changeReference;
    }

    /** @return the PLM identifier of the change */
    @Override
    public String getPLMIdentifier() {
        return changeReference.getPLMIdentifier();
    }

    @Override
    public String toString() {
        return getPLMIdentifier();
    }
}
