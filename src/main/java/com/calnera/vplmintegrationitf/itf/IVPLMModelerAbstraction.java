package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;

import java.util.Hashtable;
import java.util.List;

/**
 * Creates, clones and deletes the design entities of the types a modeler owns (registered by type
 * in {@code VPLMIntegrationConstants.staticTypeModelerMapping}).
 */
public interface IVPLMModelerAbstraction {

    /**
     * @param session the modeler session
     * @param type the PLM type to create, "modeler/type" or "type"
     * @param attributes the attribute values of the new reference
     * @return the new reference
     */
    PLMxReferenceEntity createReference(PLMCoreModelerSession session, String type, Hashtable<String, String> attributes)
            throws Exception;

    /**
     * @return the new instance of the child reference in the parent reference
     */
    PLMxRefInstanceEntity createRefInstance(PLMCoreModelerSession session, PLMxReferenceEntity parent,
            PLMxReferenceEntity child, Hashtable attributes) throws Exception;

    /**
     * @return a copy of the instance, under the same parent and of the same reference
     */
    PLMxRefInstanceEntity cloneRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception;

    /** Deletes the instance. */
    void deleteRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception;

    /**
     * @param streams the streams of the representation
     * @param type the PLM type of the representation
     * @return the new representation
     */
    PLMxRepresentationEntity createRepReference(PLMCoreModelerSession session, List<PLMxByteData> streams, String type,
            Hashtable<String, String> attributes) throws Exception;

    /** Replaces the streams of the representation. */
    void updateRepStreams(PLMCoreModelerSession session, PLMxRepresentationEntity representation, List<PLMxByteData> streams)
            throws Exception;

    /**
     * @return the new instance of the representation in the reference
     */
    PLMxRepInstanceEntity createRepInstance(PLMCoreModelerSession session, PLMxReferenceEntity parent,
            PLMxRepresentationEntity representation, Hashtable attributes) throws Exception;
}
