package com.calnera.vplmintegrationitf.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the integration: enterprise attributes, selectables of the attributes read during
 * a synchronization, the modeler abstraction of the VPLM types, and the keys of the end-user
 * messages.
 */
public final class VPLMIntegrationConstants {

    // ---------------------------------------------------------------- enterprise attributes

    public static final String ATT_ENO_FIND_NUMBER = "Find Number";
    public static final String ATT_ENO_QUANTITY = "Quantity";

    // ---------------------------------------------------------------- selectables

    public static final String SEL_ATT_IS_VPMVISIBLE = getSelectableAttributeConstant("isVPMVisible");
    public static final String SEL_ATT_ITG_IS_VPMVISIBLE = getSelectableAttributeConstant("isVPMVisible");
    public static final String SEL_ATT_VPM_IS_INBOM_USR = getSelectableAttributeConstant(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
    public static final String SEL_ATT_VPM_PHYSICALID = getSelectableAttributeConstant("VPLMsys/PHYSICALID");
    public static final String SEL_ATT_VPM_PLMEXTERNALID_REL = getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID);
    public static final String SEL_ATT_VPM_REP_DERIVED_OF = getSelectableAttributeConstant(IRPCNaming.ATTRIB_V_DERIVED_OF);
    public static final String SEL_ATT_VPM_TREEORDER = getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER);

    /**
     * Java class of the modeler abstraction (an IVPLMModelerAbstraction) that creates and deletes
     * the entities of a type, by enterprise type name. A type without an entry uses the one of its
     * closest base type.
     */
    public static final Map<String, String> staticTypeModelerMapping;

    static {
        Map<String, String> mapping = new HashMap<String, String>();
        String coreAbstraction = "com.calnera.vplmintegration.impl.VPLMSyncModelerAbstraction";
        mapping.put(IRPCNaming.TYPE_PLMCOREREFERENCE, coreAbstraction);
        mapping.put(IRPCNaming.TYPE_PLMCORE_REP_REF, coreAbstraction);
        staticTypeModelerMapping = Collections.unmodifiableMap(mapping);
    }

    private VPLMIntegrationConstants() {
    }

    /**
     * @param attributeName an attribute name
     * @return the selectable of the attribute value, "attribute[name]"
     */
    public static String getSelectableAttributeConstant(String attributeName) {
        return "attribute[" + attributeName + "]";
    }

    /**
     * End-user messages: the resource file that holds each one and its property key there.
     */
    public enum NlsKey {
        CFG_ERR_MQL_COMMAND(Resource.CFG, "ErrorSys.MQLCommand"),
        CFG_ERR_MQL_DATE_ERROR(Resource.CFG, "ErrorSys.MQLDateError"),
        CFG_ERR_MQL_QUERY(Resource.CFG, "ErrorSys.MQLQuery"),
        CFG_ERR_MQL_UPDATE_ATTR(Resource.CFG, "ErrorSys.MQLUpdateAttr"),
        CFG_ERR_USR_SELECTION_INVALID(Resource.CFG, "ErrorUsr.SelectionInvalid"),
        CFG_ERR_USR_SELECTION_INVALID_VPM(Resource.CFG, "ErrorUsr.SelectionInvalidVPM"),
        CFG_ERR_USR_SELECTION_UNKNOWN(Resource.CFG, "ErrorUsr.SelectionUnknown"),
        CFG_ERR_VPM_GET_MODELER(Resource.CFG, "ErrorSys.VPMGetModeler"),
        CFG_ERR_VPM_LOAD_CONNECTION(Resource.CFG, "ErrorSys.VPMLoadConnection"),
        CFG_ERR_VPM_LOAD_INSTANCE(Resource.CFG, "ErrorSys.VPMLoadInstance"),
        CFG_ERR_VPM_LOAD_PORT(Resource.CFG, "ErrorSys.VPMLoadPort"),
        CFG_ERR_VPM_LOAD_REFERENCE(Resource.CFG, "ErrorSys.VPMLoadReference"),
        CFG_ERR_VPM_SYNC_CATEGORY(Resource.CFG, "ErrorSys.VPMSyncCategory"),
        CFG_ERR_VPM_SYNC_SPECIFICATION(Resource.CFG, "ErrorSys.VPMSyncSpecification"),
        CFG_ERR_VPM_SYNC_SPECIFICATION_VAL(Resource.CFG, "ErrorSys.VPMSyncSpecificationVal"),
        CFG_ERR_VPM_VS_INVALID(Resource.CFG, "ErrorSys.VPMVSInvalid"),
        CFG_NFO_VPM_DUMP_RULE_CREATED(Resource.CFG, "Info.DumpRuleCreated"),
        CFG_NFO_VPM_RULE_DELETED(Resource.CFG, "Info.RuleDeleted"),
        SYN_ERR_CTX_MISMATCH_OBJ_PROJECT(Resource.SYN, "Error.CtxMismatchObjProject"),
        SYN_ERR_CTX_MISMATCH_OBJ_SCOPE(Resource.SYN, "Error.CtxMismatchObjScope"),
        SYN_ERR_EXP_MISS_OP_RIGHT(Resource.SYN, "Error.ExpMissOpRight"),
        SYN_ERR_MAP_MAPPING_FAILED(Resource.SYN, "Error.MapMappingFailed"),
        SYN_ERR_MQL_CONNECT_FAILED(Resource.SYN, "Error.MQLConnectFailed"),
        SYN_ERR_MQL_TYPE_NOT_FROM_REL(Resource.SYN, "Error.MQLTypeNotFromRel"),
        SYN_ERR_VPM_SYNC_FAILED(Resource.SYN, "Error.VPMSyncFailed"),
        SYN_ERR_VPM_SYNC_UPDATE_ATTR(Resource.SYN, "Error.VPMSyncUpdateAttr");

        private final Resource resource;
        private final String propertyKey;

        NlsKey(Resource resource, String keySuffix) {
            this.resource = resource;
            this.propertyKey = resource.keyPrefix + keySuffix;
        }

        /** @return the resource file of the message */
        public String getResourceFile() {
            return resource.file;
        }

        /** @return the property key of the message in its resource file */
        public String getPropertyKey() {
            return propertyKey;
        }
    }

    /** The two message resources: the configuration (CFG_) and the synchronization (SYN_) ones. */
    private enum Resource {
        CFG("emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg."),
        SYN("emxVPLMSynchroStringResource", "emxVPLMSynchro.");

        private final String file;
        private final String keyPrefix;

        Resource(String file, String keyPrefix) {
            this.file = file;
            this.keyPrefix = keyPrefix;
        }
    }
}
