// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.entities;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

/** A configuration entity: a view over the design-side entity that holds its data in the store. */
abstract class PLMxCfgEntity<E extends PLMxEntityDef> {

    private final E entity;

    PLMxCfgEntity(E entity) {
        if (entity == null) {
            throw new IllegalArgumentException("a configuration entity needs a design-side entity");
        }
        this.entity = entity;
    }

    /** @return the design-side entity this configuration entity is a view of */
    public E getEntity() {
        return entity;
    }

    public String getPLMIdentifier() {
        return entity.getPLMIdentifier();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + entity.getPLMIdentifier() + "]";
    }
}
