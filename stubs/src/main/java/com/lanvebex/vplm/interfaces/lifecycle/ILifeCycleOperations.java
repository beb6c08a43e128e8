// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.interfaces.lifecycle;

import java.util.Map;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

/**
 * The life cycle of entities: instantiation, attribute writes, new versions, duplicates, deletion.
 * Attribute maps are keyed by the names the entities show (see getAttributes).
 */
public interface ILifeCycleOperations {

    /** Writes the attribute changes the entity holds in memory. */
    void updatePublicAttributes(PLMxEntityDef entity) throws PLMxModelerException;

    /** @return a new instance of child under parent */
    PLMxRefInstanceEntity createRefInstance(PLMxReferenceEntity parent, PLMxReferenceEntity child,
            Map<String, ?> attributes) throws PLMxModelerException;

    /** @return the PLM identifier of a new version of a reference or representation */
    String newVersion(PLMxEntityDef entity) throws PLMxModelerException;

    /** @return the PLM identifier of a copy of a reference or representation, named name */
    String duplicate(PLMxEntityDef entity, String name) throws PLMxModelerException;

    /** Deletes an entity (an object with what it aggregates and owns). */
    void delete(PLMxEntityDef entity) throws PLMxModelerException;
}
