package com.calnera.vplmintegrationitf.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;

import matrix.db.Context;

/**
 * Names of the design side (VPLM) types, relationships and attributes as the database knows them,
 * and the tests that tell a VPLM type from an enterprise one.
 * <p>
 * Two naming modes exist. With name mapping the database uses the internal names of the VPLM
 * dictionary (the values of the constants below, e.g. "PLMCoreReference"); without it the types
 * carry their external names "VPLMtyp/&lt;name&gt;" and the relationships "VPLMrel/&lt;name&gt;".
 * </p>
 */
public interface IRPCNaming {

    // ---------------------------------------------------------------- types

    String TYPE_PLMCOREREFERENCE = "PLMCoreReference";
    String TYPE_PLMCORE_REP_REF = "PLMCoreRepReference";
    String TYPE_VPMREFERENCE = "VPMReference";
    String TYPE_VPM_REP_REF = "VPMRepReference";
    String TYPE_PLMDERIVED_OBJ_REPRESENTATION = "PLMDerivedObjRepresentation";
    String TYPE_ENOCLG_CLASS_REF = "ENOCLG_ClassReference";
    String TYPE_ENOCLG_KEYWORD_REF = "ENOCLG_KeywordReference";
    String TYPE_ENOSTPRODUCT_REF = "ENOSTProductReference";
    String TYPE_PLMCFG_CATEGORY = "PLMCfgCategory";
    String TYPE_PLMCFG_CONTEXT = "PLMCfgContext";
    String TYPE_PLMCFG_OPTION = "PLMCfgOption";
    String TYPE_PLMCFG_SPECIFICATION = "PLMCfgSpecification";
    String TYPE_PLMCFG_SECIFICATION_VALUE = "PLMCfgSpecificationValue";
    String TYPE_PLMCFG_VARIABILITY_SPACE = "PLMCfgVariabilitySpace";
    String TYPE_PLMCFG_QUERY = "PLMCfgQuery";
    String TYPE_PLMCFG_INCLUSION_RULE = "PLMCfgInclusionRule";

    // ---------------------------------------------------------------- relationships

    String REL_PLMINSTANCE = "PLMInstance";
    String REL_VPM_INSTANCE = "VPMInstance";
    String RELATIONSHIP_VPM_REP_INSTANCE = "VPMRepInstance";

    // ---------------------------------------------------------------- attributes

    String ATTRIB_PLMENTITY_PLM_EXTERNALID = "PLM_ExternalID";
    String ATTRIB_PLMENTITY_V_USAGE = "V_usage";
    String ATTRIB_PLMENTITY_V_DISCIPLINE = "V_discipline";
    String ATTRIB_PLMENTITY_V_CUSTO_DISCIPLINE = "V_CustoDiscipline";
    String ATTRIB_PLMREF_V_ISVPLMCONTROLLED = "V_isVPLMControlled";
    String ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED = "V_isVPLMControlled";
    String ATTRIB_PLMCONNECTION_V_ISVPLMCONTROLLED = "V_isVPLMControlled";
    String ATTRIB_PLMINSTANCE_V_TREEORDER = "V_TreeOrder";
    String ATTRIB_PLMREF_V_HASCONFIGCONTEXT = "V_hasConfigContext";
    String ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER = "V_InEBOMUser";
    String ATTRIB_V_INEBOM_APPLICATIVE = "V_InEBOMApplicative";
    String ATTRIB_V_DERIVED_FROM = "V_DerivedFrom";
    String ATTRIB_V_DERIVED_OF = "V_DerivedOf";
    String ATTRIB_V_DESCRIPTION = "V_description";
    String ATTRIB_V_WCG_DEC_MASS = "V_WCG_Dec_Mass";
    String ATTRIB_V_CRITERION_STATUS = "V_CriterionStatus";
    String ATTRIB_PLMCFG_OPTION_V_CRITERION_STATUS = "V_CriterionStatus";

    /**
     * Name mapping is active when the schema names no type with the external "VPLMtyp/" prefix.
     * This form has no context to ask the host with: it answers what the host told at the last
     * call of this interface that had a context (the internal names until then).
     *
     * @return whether the database uses the internal VPLM names
     */
    static boolean isNameMappingActive() {
        return VPLMNamingSupport.isNameMappingActive();
    }

    /**
     * @param context the session (the schema is shared by every session)
     * @param type a type or relationship type name, internal or external
     * @return whether the type belongs to the VPLM (design side) data model
     */
    static boolean isVPLMType(Context context, String type) {
        VPLMNamingSupport.learnNameMapping(context);
        if (type == null || type.isEmpty()) {
            return false;
        }
        if (type.startsWith(VPLMNamingSupport.EXTERNAL_TYPE_PREFIX) || type.startsWith(VPLMNamingSupport.EXTERNAL_REL_PREFIX)) {
            return true;
        }
        return VPLMNamingSupport.isKindOfOne(context, type, VPLMNamingSupport.VPLM_ROOT_TYPES);
    }

    /**
     * @return whether the type of the object belongs to the VPLM data model
     */
    static boolean isVPLMType(Context context, VPLMBusObject object) throws VPLMIntegException {
        return null != object && isVPLMType(context != null ? context : object.getContext(), object.getBasicTypeName());
    }

    /**
     * @return whether the type of the object belongs to the VPLM data model
     */
    static boolean isVPLMType(VPLMBusObject object) throws VPLMIntegException {
        return isVPLMType(null, object);
    }

    /**
     * @return whether the type of the connection belongs to the VPLM data model
     */
    static boolean isVPLMType(Context context, VPLMBusConnection connection) throws VPLMIntegException {
        return null != connection && isVPLMType(context != null ? context : connection.getContext(), connection.getBasicTypeName());
    }

    /**
     * @return whether the type of the connection belongs to the VPLM data model
     */
    static boolean isVPLMType(VPLMBusConnection connection) throws VPLMIntegException {
        return isVPLMType(null, connection);
    }

    /**
     * @param context the session
     * @param relType a relationship type name, internal or external
     * @return whether the relationship type is a VPLM instance or connection
     */
    static boolean isRelVPLMType(Context context, String relType) {
        VPLMNamingSupport.learnNameMapping(context);
        if (relType == null || relType.isEmpty()) {
            return false;
        }
        if (relType.startsWith(VPLMNamingSupport.EXTERNAL_REL_PREFIX)) {
            return true;
        }
        return VPLMNamingSupport.isKindOfOne(context, relType, VPLMNamingSupport.VPLM_ROOT_RELATIONSHIPS);
    }
}
