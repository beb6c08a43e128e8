package com.calnera.vplmintegrationitf.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Switches of the integration read from the host environment: each flag reads the environment
 * variable it is named for and is off when that variable is unset. The variable of a flag is
 * "VPLMINTEG_" followed by the flag's name in upper snake case.
 * <p>
 * The forms without a context read the environment of the server process; those values cannot
 * change while the process runs, so they are kept once read until {@link #resetEnvVariableCaches()}.
 * The forms with a context read the session environment of the host first, through the context
 * (it can change between two synchronizations, so it is read on every call), and fall back to the
 * process environment when the variable is unset or empty there.
 * </p>
 */
public final class VPLMIntegrationEnvVariable {

    /** Prefix of every variable read here. */
    private static final String PREFIX = "VPLMINTEG_";

    /** Marks a process variable read as unset (a ConcurrentHashMap does not keep null values). */
    private static final String UNSET = "\u0000unset";

    /** Process environment values already read, by variable name. */
    private static final Map<String, String> processValues = new ConcurrentHashMap<String, String>();

    private VPLMIntegrationEnvVariable() {
    }

    /** @return the value of the variable in the server process environment, null when unset */
    private static String processValue(String name) {
        String value = processValues.get(name);
        if (value == null) {
            value = System.getenv(name);
            processValues.put(name, value == null ? UNSET : value);
            return value;
        }
        return UNSET.equals(value) ? null : value;
    }

    /**
     * @return the value of the variable in the host session environment (the host's answer to
     *         {@code get env}, where an unset variable reads as empty), else the process one
     */
    private static String sessionValue(Context context, String name) {
        String value = null;
        if (context != null) {
            MQLCommand mql = new MQLCommand();
            try {
                if (mql.executeCommand(context, "get env $1", name)) {
                    value = mql.getResult();
                    if (value.endsWith("\n")) {
                        value = value.substring(0, value.length() - 1);
                    }
                }
            } catch (MatrixException e) {
                // no session environment to read: the process one answers
            }
        }
        if (value == null || value.isEmpty()) {
            value = processValue(name);
        }
        return value;
    }

    /** @return whether the variable is set to "true" (any case) */
    private static boolean isSet(String name) {
        return "true".equalsIgnoreCase(processValue(name));
    }

    /** @return whether the variable is set to "true" (any case) in the session or the process */
    private static boolean isSet(Context context, String name) {
        return "true".equalsIgnoreCase(sessionValue(context, name));
    }

    /**
     * Forgets the process environment values read so far, so that the next calls read them again.
     */
    public static void resetEnvVariableCaches() {
        processValues.clear();
    }

    // ---------------------------------------------------------------- process forms

    public static boolean statIsActive() {
        return isSet(PREFIX + "STAT_ACTIVE");
    }

    public static boolean isSyncDebugActivate() {
        return isSet(PREFIX + "SYNC_DEBUG");
    }

    /** @return whether the native physicalid / logicalid selectables are used instead of attributes */
    public static boolean isNativePIDLIDActivate() {
        return isSet(PREFIX + "NATIVE_PID_LID");
    }

    public static boolean isMarketingNamePubActivate() {
        return isSet(PREFIX + "MARKETING_NAME_PUB");
    }

    public static boolean isBGTPLegacyProcessVarActive() {
        return isSet(PREFIX + "BGTP_LEGACY_PROCESS_VAR_ACTIVE");
    }

    public static boolean isEBOMReplaceVarActive() {
        return isSet(PREFIX + "EBOM_REPLACE_VAR_ACTIVE");
    }

    public static boolean isEBOMReplaceNewVarActive() {
        return isSet(PREFIX + "EBOM_REPLACE_NEW_VAR_ACTIVE");
    }

    public static boolean isDumpRuleActive() {
        return isSet(PREFIX + "DUMP_RULE_ACTIVE");
    }

    public static boolean isResolvedEBOMActivate() {
        return isSet(PREFIX + "RESOLVED_EBOM");
    }

    public static boolean isConfPartPreviousRevSyncDisabled() {
        return isSet(PREFIX + "CONF_PART_PREVIOUS_REV_SYNC_DISABLED");
    }

    public static boolean isHighEndEnvironemnt() {
        return isSet(PREFIX + "HIGH_END_ENVIRONEMNT");
    }

    public static boolean isLINUnderPlatform() {
        return isSet(PREFIX + "LIN_UNDER_PLATFORM");
    }

    /**
     * @return the suffix of the effectivity implementation classes serialized as XML, null when
     *         the variable is unset
     */
    public static String isXMLEffectivityActivate() {
        return processValue(PREFIX + "XML_EFFECTIVITY");
    }

    /** @return the decimal symbol to use for real values, null when the variable is unset */
    public static String isMxDecimalSymbolActivate() {
        return processValue(PREFIX + "MX_DECIMAL_SYMBOL");
    }

    /** @return the ODT input folder, null when the variable is unset */
    public static String isODTIN() {
        return processValue(PREFIX + "ODT_IN");
    }

    /** @return the ODT output folder, null when the variable is unset */
    public static String isODTOUT() {
        return processValue(PREFIX + "ODT_OUT");
    }

    // ---------------------------------------------------------------- session forms

    public static boolean SkipCollaborationOnRelease(Context context) {
        return isSet(context, PREFIX + "SKIP_COLLABORATION_ON_RELEASE");
    }

    public static boolean isRepInstanceHandlingActive(Context context) {
        return isSet(context, PREFIX + "REP_INSTANCE_HANDLING_ACTIVE");
    }

    public static boolean isUOMQuantityBehaviourActive(Context context) {
        return isSet(context, PREFIX + "UOM_QUANTITY_BEHAVIOUR_ACTIVE");
    }

    public static boolean isEBOMReplaceVarActive(Context context) {
        return isSet(context, PREFIX + "EBOM_REPLACE_VAR_ACTIVE");
    }

    public static boolean isNewSyncConfig(Context context) {
        return isSet(context, PREFIX + "NEW_SYNC_CONFIG");
    }

    public static boolean isUnConfiguredBOMModeInstance(Context context) {
        return isSet(context, PREFIX + "UN_CONFIGURED_BOM_MODE_INSTANCE");
    }

    public static boolean isEnvirPUEECOSync(Context context) {
        return isSet(context, PREFIX + "ENVIR_PUEECO_SYNC");
    }

    public static boolean isSyncTraceActivateWithPhysicalId(Context context) {
        return isSet(context, PREFIX + "SYNC_TRACE_ACTIVATE_WITH_PHYSICAL_ID");
    }

    public static boolean isCollaborationProcessEnabled(Context context) {
        return isSet(context, PREFIX + "COLLABORATION_PROCESS_ENABLED");
    }

    public static boolean isUnifiedChangeActivated(Context context) {
        return isSet(context, PREFIX + "UNIFIED_CHANGE_ACTIVATED");
    }

    public static boolean isHighEndEnvironemnt(Context context) {
        return isSet(context, PREFIX + "HIGH_END_ENVIRONEMNT");
    }

    public static boolean isSyncBlockForLibCat(Context context) {
        return isSet(context, PREFIX + "SYNC_BLOCK_FOR_LIB_CAT");
    }

    public static boolean isPhysicalReplaceActive(Context context) {
        return isSet(context, PREFIX + "PHYSICAL_REPLACE_ACTIVE");
    }

    public static boolean isCloneContextforWriteActive(Context context) {
        return isSet(context, PREFIX + "CLONE_CONTEXT_FOR_WRITE_ACTIVE");
    }

    public static boolean isBGTPOLDWaySupportEnabled(Context context) {
        return isSet(context, PREFIX + "BGTP_OLD_WAY_SUPPORT_ENABLED");
    }

    public static boolean isLegacyWeightCollaborationActive(Context context) {
        return isSet(context, PREFIX + "LEGACY_WEIGHT_COLLABORATION_ACTIVE");
    }

    public static boolean isPhantomConfig(Context context) {
        return isSet(context, PREFIX + "PHANTOM_CONFIG");
    }

    public static boolean isSyncOfConfPartPreviousRevisionsDisabled(Context context) {
        return isSet(context, PREFIX + "SYNC_OF_CONF_PART_PREVIOUS_REVISIONS_DISABLED");
    }

    public static boolean isSyncBelowPhantomAtDepthLevelReachedActivated(Context context) {
        return isSet(context, PREFIX + "SYNC_BELOW_PHANTOM_AT_DEPTH_LEVEL_REACHED_ACTIVATED");
    }

    public static boolean isBGTPStreamlineActivate(Context context) {
        return isSet(context, PREFIX + "BGTP_STREAMLINE");
    }

    /** @return whether the detailed collaboration report of the new format is produced */
    public static boolean isNewReportActive(Context context) {
        return isSet(context, PREFIX + "NEW_REPORT_ACTIVE");
    }

    /** @return the ODT input folder of the session, null when the variable is unset */
    public static String isODTIN(Context context) {
        return sessionValue(context, PREFIX + "ODT_IN");
    }

    /** @return the ODT output folder of the session, null when the variable is unset */
    public static String isODTOUT(Context context) {
        return sessionValue(context, PREFIX + "ODT_OUT");
    }

    /**
     * @param type the type the query looks for
     * @return the vault pattern the queries on this type use, from the variable named for the
     *         type ("VPLMINTEG_CUSTOM_VAULTS_FOR_QUERY_" and the type in upper case) or else the
     *         general one; null when neither is set
     */
    public static String getCustomVaultsForQuery(Context context, String type) {
        String value = null;
        if (type != null && !type.isEmpty()) {
            value = sessionValue(context, PREFIX + "CUSTOM_VAULTS_FOR_QUERY_" + type.toUpperCase());
        }
        if (value == null || value.trim().isEmpty()) {
            value = sessionValue(context, PREFIX + "CUSTOM_VAULTS_FOR_QUERY");
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
