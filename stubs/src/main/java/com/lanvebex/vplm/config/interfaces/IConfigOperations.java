// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.interfaces;

import java.util.Hashtable;
import java.util.Map;

import com.lanvebex.vplm.config.entities.PLMxCfgCategoryEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgCategoryUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgContextEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgOptionEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgQueryEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationValueEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgVariabilitySpaceEntity;
import com.lanvebex.vplm.config.utilities.PLMxCfgComputeExpressionPersistenceData.CfgVariableEntities;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;

import matrix.util.MatrixException;

/**
 * Creates, changes and deletes configuration data. Attribute tables map attribute names (such as
 * PLM_ExternalID, V_description) to values. Expressions name their variables as the
 * synchronization writes them ('Category'.'Option', 'Specification'{'Value'}, 'Serial'['Rev']);
 * the variable map (configuration key to variable) tells which ports and references they use.
 */
public interface IConfigOperations {

    /** A bound of a serial's range: a number, or positive infinity. */
    class CfgSerialValue {
        private int value;
        private boolean posInf;

        public CfgSerialValue(int value) {
            this.value = value;
        }

        /** Makes this bound positive infinity. */
        public void setPosInf() {
            posInf = true;
        }

        @Override
        public String toString() {
            return posInf ? "+inf" : String.valueOf(value);
        }
    }

    /** Creates a variability space and the configuration context of the reference pointing on it. */
    PLMxCfgEnvironment createVariabilitySpace(PLMCoreModelerSession session, PLMxReferenceEntity reference,
            Hashtable<String, Object> attributes) throws MatrixException;

    void deleteVariabilitySpace(PLMCoreModelerSession session, PLMxCfgVariabilitySpaceEntity vs) throws MatrixException;

    /** Gives a reference a configuration context pointing on a variability space. */
    PLMxCfgContextEntity createContext(PLMCoreModelerSession session, PLMxReferenceEntity reference,
            PLMxCfgVariabilitySpaceEntity vs, Hashtable<String, Object> attributes) throws MatrixException;

    void deleteContext(PLMCoreModelerSession session, PLMxCfgContextEntity context, PLMxReferenceEntity reference) throws MatrixException;

    /** Marks a reference as managed in evolution (serials) and returns it. */
    PLMxReferenceEntity enableEvolutionOnReference(PLMxReferenceEntity reference) throws MatrixException;

    /** Marks a reference as managed in variant (options, specifications) and returns it. */
    PLMxReferenceEntity enableVariantOnReference(PLMxReferenceEntity reference) throws MatrixException;

    PLMxCfgSerialEntity createSerial(PLMCoreModelerSession session, CfgSerialValue low, CfgSerialValue high,
            Hashtable<String, Object> attributes) throws MatrixException;

    void deleteSerial(PLMCoreModelerSession session, PLMxCfgSerialEntity serial) throws MatrixException;

    PLMxCfgSerialUsageEntity createSerialUsage(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            PLMxCfgSerialEntity serial, Hashtable<String, Object> attributes) throws MatrixException;

    PLMxCfgCategoryEntity createCategory(PLMCoreModelerSession session, Hashtable<String, Object> attributes) throws MatrixException;

    PLMxCfgCategoryUsageEntity createCategoryUsage(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            PLMxCfgCategoryEntity category, Hashtable<String, Object> attributes) throws MatrixException;

    PLMxCfgOptionEntity createOption(PLMCoreModelerSession session, PLMxCfgCategoryEntity category,
            Hashtable<String, Object> attributes) throws MatrixException;

    PLMxCfgSpecificationEntity createSpecification(PLMCoreModelerSession session, Hashtable<String, Object> attributes) throws MatrixException;

    void deleteSpecification(PLMCoreModelerSession session, PLMxCfgSpecificationEntity specification) throws MatrixException;

    PLMxCfgSpecificationUsageEntity createSpecificationUsage(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            PLMxCfgSpecificationEntity specification, Hashtable<String, Object> attributes) throws MatrixException;

    PLMxCfgSpecificationValueEntity createSpecificationValue(PLMCoreModelerSession session,
            PLMxCfgSpecificationEntity specification, Hashtable<String, Object> attributes) throws MatrixException;

    void deleteSpecificationValue(PLMCoreModelerSession session, PLMxCfgSpecificationValueEntity value) throws MatrixException;

    PLMxCfgInclusionRuleEntity createInclusionRule(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables, String description,
            String expression) throws MatrixException;

    PLMxCfgInclusionRuleEntity updateInclusionRule(PLMCoreModelerSession session, PLMxCfgInclusionRuleEntity rule,
            PLMxCfgEnvironment environment, Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables,
            String expression, String comment) throws MatrixException;

    void deleteInclusionRule(PLMCoreModelerSession session, PLMxCfgInclusionRuleEntity rule) throws MatrixException;

    /** Creates the effectivity filtering an instance of a reference. */
    PLMxCfgEffectivityEntity createEffectivity(PLMCoreModelerSession session, PLMxRefInstanceEntity instance,
            PLMxReferenceEntity reference, PLMxCfgEnvironment environment, Hashtable<String, Object> attributes,
            Map<String, CfgVariableEntities> variables, String expression) throws MatrixException;

    PLMxCfgEffectivityEntity updateEffectivity(PLMCoreModelerSession session, PLMxCfgEffectivityEntity effectivity,
            PLMxRefInstanceEntity instance, PLMxCfgEnvironment environment, Hashtable<String, Object> attributes,
            Map<String, CfgVariableEntities> variables, String expression) throws MatrixException;

    /** Creates the effectivity of an instance of a precise BOM, filtered by the root's context. */
    PLMxCfgEffectivityEntity createEffectivityForPreciseBOM(PLMCoreModelerSession session, PLMxRefInstanceEntity instance,
            PLMxReferenceEntity root, PLMxCfgEnvironment environment, Hashtable<String, Object> attributes) throws MatrixException;

    void deleteEffectivity(PLMCoreModelerSession session, PLMxCfgEffectivityEntity effectivity, PLMxRefInstanceEntity instance) throws MatrixException;

    PLMxCfgQueryEntity createQuery(PLMCoreModelerSession session, PLMxCfgEnvironment environment,
            Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables, String expression,
            int usage, int completeness) throws MatrixException;

    PLMxCfgQueryEntity updateQuery(PLMCoreModelerSession session, PLMxCfgQueryEntity query, PLMxCfgEnvironment environment,
            Hashtable<String, Object> attributes, Map<String, CfgVariableEntities> variables, String expression,
            int usage, int completeness) throws MatrixException;

    void deleteQuery(PLMCoreModelerSession session, PLMxCfgQueryEntity query, PLMxCfgEnvironment environment) throws MatrixException;

    /** Deletes a product reference, its instances and the configuration data it owns. */
    void deleteProduct(PLMxReferenceEntity product) throws MatrixException;

    /** Deletes an instance and the configuration data (effectivity) on it. */
    void deleteProductInstance(PLMxRefInstanceEntity instance) throws MatrixException;

    /** Writes the attributes changed on a part instance. */
    void updateAttributesOnPartInstance(PLMxRefInstanceEntity instance) throws MatrixException;
}
