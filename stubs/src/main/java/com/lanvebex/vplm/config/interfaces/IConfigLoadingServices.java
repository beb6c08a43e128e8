// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.interfaces;

import java.util.List;

import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgNamedEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgQueryEntity;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import matrix.util.MatrixException;

/** Reads configuration data. */
public interface IConfigLoadingServices {

    /** @return the configuration environment of a reference, null when it has none */
    PLMxCfgEnvironment getConfigEnvironment(PLMxReferenceEntity reference, PLMCoreModelerSession session) throws MatrixException;

    /** @return the instances of categories in the variability space of the environment */
    PLMxRefInstanceEntity[] getOptionUsages(PLMxCfgEnvironment environment, PLMCoreModelerSession session) throws MatrixException;

    /** @return the instances of specifications in the variability space of the environment */
    PLMxRefInstanceEntity[] getSpecificationUsages(PLMxCfgEnvironment environment, PLMCoreModelerSession session) throws MatrixException;

    /** @return the instances of serials in the variability space of the environment */
    PLMxRefInstanceEntity[] getSerialUsages(PLMxCfgEnvironment environment, PLMCoreModelerSession session) throws MatrixException;

    /** @return the configuration reference of that PLM identifier, null when there is none */
    PLMxReferenceEntity loadConfigRefWithProtectedAttributes(String referencePLMID, PLMCoreModelerSession session) throws MatrixException;

    /** @return the configuration reference loaded with its ports, null when there is none */
    PLMxReferenceEntity getPortsOnConfigRef(PLMxReferenceEntity reference, PLMCoreModelerSession session) throws MatrixException;

    /** @return the PLM identifiers of the references whose configuration context points on the variability space */
    List<String> retrieveVsOwnersPLMID(String vsPLMID) throws MatrixException;

    PLMxCfgQueryEntity[] retrieveQueriesPointingOnCfgVariable(String variablePLMID) throws MatrixException;

    PLMxCfgEffectivityEntity[] retrieveEffectivitiesPointingOnCfgVariable(String variablePLMID) throws MatrixException;

    PLMxCfgInclusionRuleEntity[] retrieveRulesPointingOnCfgVariable(String variablePLMID) throws MatrixException;

    PLMxCfgNamedEffectivityEntity[] retrieveNamedEffectivitiesPointingOnCfgVariable(String variablePLMID) throws MatrixException;

    /** @return the instance an effectivity filters, null when there is none */
    PLMxRefInstanceEntity retrieveInstanceFromEffectivity(String effectivityPLMID) throws MatrixException;

    /** @return the effectivity filtering an instance, null when there is none */
    PLMxCfgEffectivityEntity retrieveEffectivityFromInstance(String instancePLMID) throws MatrixException;

    /** @return the connections that point on a query */
    PLMxConnectionEntity[] retrieveConnectionsPointingOnQuery(String queryPLMID) throws MatrixException;

    /** @return the instance a static mapping maps, null when there is none */
    PLMxRefInstanceEntity retrieveInstanceFromStaticMapping(String staticMappingPLMID) throws MatrixException;
}
