package com.calnera.vplmintegration.util;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * These are static helpers that remove the VPM publication of product line models. They cover
 * feature lists, product configurations, cfg features, build and state serials, templates and
 * series projections.
 */
public final class VPLMxIntegConfigUtilities {

    /**
     * unpublish some elements of a Production Model
     * 
     * @param context
     * @param wsManager
     *            PLMCoreModelerSession
     * @param strCurModelId
     *            String
     * @param programMap
     *            Map
     * @param env
     *            PLMxCfgEnvironment
     * @param unpublishParam
     *            VPLMIntegParamObject
     * @param unpublishAll
     *            boolean
     * @param unpublishBuild
     *            boolean
     * @param unpublishSeries
     *            boolean
     * @param unpublishLin
     *            boolean
     * @param unpublishCfg
     *            boolean
     * @param unpublishProducts
     *            boolean
     * @return a Map with "curModelUpdated" and "_buildSynchro" set to "true" or "false"
     * @throws MatrixException
     */
    public static Map<String, String> unpublishModel(final Context context, final PLMCoreModelerSession wsManager, final String strCurModelId,
            final Map programMap, final PLMxCfgEnvironment env, final VPLMIntegParamObject unpublishParam, final boolean unpublishAll,
            final boolean unpublishBuild, final boolean unpublishSeries, final boolean unpublishLin, final boolean unpublishCfg,
            final boolean unpublishProducts) throws MatrixException {
        // The steps run in a fixed order: feature lists, product configurations, cfg features,
        // build rules and serial, state serial and templates, then series. The flags stay
        // "true"/"false" strings because they go straight into a map of String values.
        String strCurModelUpdated = "false";
        // set when build projections or the build serial were deleted
        String buildSerialExists = "false";
        // first, we get the LGP linked to the model
        if (unpublishLin && VPLMIntegrationEnvVariable.isLINUnderPlatform()) {
            // The arguments fill $1, $2 and $3 in order. With "%" as the dump separator, a
            // multi-valued select comes back as one "%"-joined string, empty when nothing is
            // related.
            final String id = "print bus $1 select $2 dump $3;";

            String result = runMQLCommand(context, id, strCurModelId, "relationship[Model Template].to.id", "%");
            if (!result.isEmpty()) {
                final StringTokenizer tok = new StringTokenizer(result, "%");
                while (tok.hasMoreElements()) {
                    // we get the id of the CAT Logical Product of the LGP
                    final String catlogproductid = tok.nextToken();
                    // check the features of the LGP, then unpublish its feature lists
                    result = runMQLCommand(context, id, catlogproductid, "relationship[Feature List To].from.id", "%");
                    VPLMxIntegConfigLINFeatureUtilities.checkFeatureInLINTreeForUnpublish(context, wsManager, result);
                    VPLMxIntegConfigLINFeatureUtilities.unpublishFeatureListInLINTree(context, wsManager, result, programMap);
                }
            }
        }
        // Unpublish product configuration
        if (unpublishProducts) {
            String id = "print bus $1 select $2 dump $3 terse;";

            // first we get the Products of the model
            String result = runMQLCommand(context, id, strCurModelId, "relationship[Products].to.id", "%");
            if (!result.isEmpty()) {
                final StringTokenizer tok = new StringTokenizer(result, "%");
                while (tok.hasMoreElements()) {
                    String curProductId = tok.nextToken();
                    // for each product, we get the product configuration objects linked
                    id = "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;";
                    // Records are separated by "&&" and fields by "%". Removing a "%" that
                    // directly precedes "&&" makes the product configuration id the last field of
                    // each record. For example, "1%x%to%P7%&&" becomes "1%x%to%P7&&".
                    result = runMQLCommand(context, id, curProductId, "Product Configuration", "%", "&&")
                            .replaceAll("%&&", "&&");
                    // StringTokenizer treats "&&" as a set of delimiter characters, so every
                    // single '&' splits, and adjacent ones give no empty token. A field holding
                    // '&' is cut apart.
                    final StringTokenizer tokConf = new StringTokenizer(result, "&&");
                    while (tokConf.hasMoreElements()) {
                        // the product configuration id is the last field of the record
                        String tmp = tokConf.nextToken();
                        // From "1%x%to%P7" this keeps "P7". With no '%' in the record, lastIndexOf
                        // gives -1 and the whole record is kept.
                        String prodConfId = tmp.substring(tmp.lastIndexOf('%') + 1);
                        // unpublish the product configuration
                        VPLMxIntegConfigProductConfigurationUtilities.unpublishProductConfigurationInProductLineModelTree(context, wsManager, env,
                                prodConfId, programMap);
                    }
                }
            }
        }
        // Unpublish cfg feature
        if (unpublishCfg) {
            VPLMxIntegConfigCfgFeatureUtilities.unpublishCfgFeatureInProductLineModelTree(context, wsManager, strCurModelId, unpublishParam,
                    programMap);
        }
        // get Model serial and products build serials
        final Map<String, String> hmParams = checkSerialPublishStatus(context, strCurModelId);
        // Below, an empty id means that serial is not published. Both values are read as Strings
        // from the returned map.
        final String stateSerialID = (String) hmParams.get("stateSerialID");
        final String buildSerialID = (String) hmParams.get("buildSerialID");
        // unpublish build: delete mi rule instances for product and after instances for
        // serial
        if ((unpublishBuild && !buildSerialID.isEmpty()) || unpublishAll) {
            String id = "print bus $1 select $2 dump $3;";
            // first we get the build products of the model
            String result = runMQLCommand(context, id, strCurModelId,
                    "relationship[Products].to.relationship[Product Build].to.id",
                    "%");
            // No emptiness check is needed here, because a tokenizer over an empty string yields
            // no tokens.
            final StringTokenizer tok = new StringTokenizer(result, "%");
            while (tok.hasMoreElements()) {
                final String productprojectionid = tok.nextToken();
                id = "print bus $1 select $2 dump $3;";
                // we get the id of the projection
                result = runMQLCommand(context, id, productprojectionid,
                        "relationship[VPLM Projection].to.id", "%");
                if (result.isEmpty()) {
                    continue;
                } else {
                    // The whole dump is passed on, so several projection ids reach
                    // deleteVPMInclusionRule separated by "%".
                    deleteVPMInclusionRule(context, wsManager, result, programMap);
                    strCurModelUpdated = "true";
                    buildSerialExists = "true";
                }
            }

        }
        // delete build serial
        if ((unpublishBuild && !buildSerialID.isEmpty())
                && deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(buildSerialID), programMap, env)) {
            strCurModelUpdated = "true";
            buildSerialExists = "true";
        }
        // unpublish all
        // delete state serial
        if (unpublishAll && !stateSerialID.isEmpty()) {
            // delete mi rule instances for product
            String id = "print bus $1 select $2 dump $3 terse;";
            String result = runMQLCommand(context, id, strCurModelId, "relationship[Products].to.id", "%");
            final StringTokenizer tok = new StringTokenizer(result, "%");
            while (tok.hasMoreElements()) {
                String productid = tok.nextToken();
                // Unlike the other queries, no separator is given here. The result goes to
                // deleteVPMInclusionRule as one string.
                id = "print bus $1 select $2 dump;";
                // get the vpm projection ID to delete all the mi rules instances
                result = runMQLCommand(context, id, productid, "relationship[VPLM Projection].to.id");
                if (result.isEmpty()) {
                    continue;
                } else {
                    // get rule and delete
                    deleteVPMInclusionRule(context, wsManager, result, programMap);
                    strCurModelUpdated = "true";
                }
            }
            // The state serial is deleted only after the inclusion rules of the product
            // projections above.
            if (deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(stateSerialID), programMap, env)) {
                strCurModelUpdated = "true";
            }
            // templates
            id = "print bus $1 select $2 dump $3;";
            // get the templates from the model
            result = runMQLCommand(context, id, strCurModelId, "relationship[Model Template].to.id",
                    "%");
            if (!result.isEmpty()) {
                final StringTokenizer tokTemplate = new StringTokenizer(result, "%");
                while (tokTemplate.hasMoreElements()) {
                    // we get the ids then the types of the projections of the template
                    String template = tokTemplate.nextToken();
                    // The two selects come back as every projection id followed by every
                    // projection type, split on "%". For "p1%p2%T1%T2" the array has 4 entries,
                    // and id i pairs with the type at index 2 + i.
                    final String[] results = runMQLCommand(context, "print bus $1 select $2 $3 dump $4;", template,
                            "relationship[VPLM Projection].to.id",
                            "relationship[VPLM Projection].to.type", "%").split("%");
                    // With no projection the dump is empty and split yields one empty element, so
                    // results.length / 2 is 0 and the loop does not run. An odd trailing element
                    // is never read.
                    for (int i = 0; i < results.length / 2; i++) {
                        id = results[i];
                        // check if the id is not empty and if the projection is a serial
                        if (results[results.length / 2 + i].indexOf("PLMCfgSerial") != -1 && !id.isEmpty()
                                && deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(id), programMap, env)) {
                            strCurModelUpdated = "true";
                        }
                    }
                }
            }
        }
        // unpublish series and series master
        if (unpublishSeries) {
            String id = "print bus $1 select $2 dump $3 terse;";
            // we get the series master linked to the model
            String result = runMQLCommand(context, id, strCurModelId, "relationship[Series Master].from.id",
                    "%");
            if (!result.isEmpty()) {
                // The ids are kept because result is overwritten inside the loop. They are
                // tokenized a second time below, so a series master projection is deleted only
                // after the rules of all its series.
                final String seriesMasterIds = result;
                final StringTokenizer tok2 = new StringTokenizer(seriesMasterIds, "%");
                while (tok2.hasMoreElements()) {
                    // for each series master, we get the instances of the series linked to them
                    final String seriesmasterid = tok2.nextToken();
                    id = "print bus $1 select $2 dump $3 terse;";
                    result = runMQLCommand(context, id, seriesmasterid, "relationship[Managed Series].to.id",
                            "%");
                    final StringTokenizer tok3 = new StringTokenizer(result, "%");
                    while (tok3.hasMoreElements()) {
                        // for each serie, we check if it has a projection and delete it
                        final String serieid = tok3.nextToken();
                        id = "print bus $1 select $2 dump $3 terse;";
                        result = runMQLCommand(context, id, serieid, "relationship[VPLM Projection].to.id",
                                "%");
                        if (result.isEmpty()) {
                            continue;
                        } else {
                            deleteVPMInclusionRule(context, wsManager, result, programMap);
                            strCurModelUpdated = "true";
                        }
                    }
                }
                // here we get the projection of each series master and delete it
                final StringTokenizer tok2bis = new StringTokenizer(seriesMasterIds, "%");
                while (tok2bis.hasMoreElements()) {
                    id = "print bus $1 select $2 dump $3;";
                    final String seriesmasterid = tok2bis.nextToken();
                    result = runMQLCommand(context, id, seriesmasterid, "relationship[VPLM Projection].to.id",
                            "%");
                    if (!result.isEmpty()) {
                        // The whole dump is used as a single object id here.
                        if (deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(result), programMap, env)) {
                            // This counts the series master serials deleted during the call. A
                            // value already stored under this key must be an Integer, or the cast
                            // fails.
                            if (programMap.get("_manufPlanSize") != null) {
                                programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                            } else {
                                programMap.put("_manufPlanSize", 1);
                            }
                            strCurModelUpdated = "true";
                        }
                    }
                }
            }

            // alternate solution, get model linked to template, get serie / serie masters
            // linked to the template and check if there are projections on it
            id = "print bus $1 select $2 dump $3;";
            // we get the templates linked to the model
            result = runMQLCommand(context, id, strCurModelId, "relationship[Model Template].to.id", "%");
            // Series masters reached through the templates are treated too. One linked both to the
            // model and to a template is passed to deleteVPMSerialAfterChecks in both passes.
            if (!result.isEmpty()) {
                final StringTokenizer tok2bis = new StringTokenizer(result, "%");
                while (tok2bis.hasMoreElements()) {
                    // for each template we get the series masters linked
                    final String templateid = tok2bis.nextToken();
                    if (templateid.isEmpty()) {
                        continue;
                    }
                    id = "print bus $1 select $2 dump $3;";
                    result = runMQLCommand(context, id, templateid, "relationship[Series Master].from.id",
                            "%");
                    if (!result.isEmpty()) {
                        final StringTokenizer tok3 = new StringTokenizer(result, "%");
                        while (tok3.hasMoreElements()) {
                            final String seriesmasterid = tok3.nextToken();
                            id = "print bus $1 select $2 dump $3;";
                            result = runMQLCommand(context, id, seriesmasterid,
                                    "relationship[VPLM Projection].to.id", "%");
                            if (!result.isEmpty()) {
                                if (deleteVPMSerialAfterChecks(context, wsManager, new BusinessObject(result), programMap, env)) {
                                    if (programMap.get("_manufPlanSize") != null) {
                                        programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                                    } else {
                                        programMap.put("_manufPlanSize", 1);
                                    }
                                    strCurModelUpdated = "true";
                                }
                            }
                        }
                    }
                }
            }
        }
        // The returned map holds "curModelUpdated" and "_buildSynchro". Hashtable rejects null
        // values, but both values here are always "true" or "false".
        final Map<String, String> returnMap = new Hashtable<String, String>();
        returnMap.put("curModelUpdated", String.valueOf(strCurModelUpdated));
        returnMap.put("_buildSynchro", String.valueOf(buildSerialExists));
        return returnMap;
    }

    /**
     * the models are unpublished from VPM
     * 
     * @param ctx
     *            Context
     * @param wsManager
     *            PLMCoreModelerSession
     * @param strModelType
     *            String
     * @param strAllModelIds
     *            String[]
     * @param programMap
     *            Map
     * @param env
     *            PLMxCfgEnvironment
     * @param unpublishParam
     *            VPLMIntegParamObject
     * @param unpublishAll
     *            boolean
     * @param unpublishBuild
     *            boolean
     * @param unpublishSeries
     *            boolean
     * @param unpublishLin
     *            boolean
     * @param unpublishCfg
     *            boolean
     * @param unpublishProducts
     *            boolean
     * @return a Map which contains the model id as key and as value the string true if something
     *         has been modified in VPM, and false if nothing has been modified; "_buildSynchro"
     *         is true if a build projection or serial has been deleted for one of the models
     * @throws MatrixException
     */
    public static Map<String, String> unpublishModels(final Context ctx, final PLMCoreModelerSession wsManager, final String strModelType,
            final String[] strAllModelIds, final Map programMap, final PLMxCfgEnvironment env,
            final VPLMIntegParamObject unpublishParam, final boolean unpublishAll, final boolean unpublishBuild, final boolean unpublishSeries,
            final boolean unpublishLin, final boolean unpublishCfg, final boolean unpublishProducts) throws MatrixException {

        // This is set once any build rule or build serial of any model is deleted and is never
        // reset. It becomes "_buildSynchro".
        String isModified = "false";
        // This is a per-model flag, reset to "false" at the end of each model's iteration in every
        // phase, so changes to one model never mark the next.
        String buildModified = "false";
        // Used to store the projections ids which have been treated
        final List<String> alreadyTreatedProjection = new ArrayList<String>();

        // The array is indexed like strAllModelIds. A model id given twice ends up as one key,
        // whose value comes from its last index.
        final String[] modelStatus = new String[strAllModelIds.length];
        for (int i = 0; i < strAllModelIds.length; i++) {
            modelStatus[i] = "false";
        }
        // first, we get the LGP linked to the model
        if (unpublishLin && VPLMIntegrationEnvVariable.isLINUnderPlatform()) {
            // Feature lists are unpublished for every model before any product configuration is
            // touched.
            for (int i = 0; i < strAllModelIds.length; i++) {
                final String id = "print bus $1 select $2 dump $3;";

                String result = runMQLCommand(ctx, id, strAllModelIds[i], "relationship[Model Template].to.id", "%");
                if (!result.isEmpty()) {
                    final StringTokenizer tok = new StringTokenizer(result, "%");
                    while (tok.hasMoreElements()) {
                        // we get the id of the CAT Logical Product of the LGP
                        final String catlogproductid = tok.nextToken();
                        String tid = "print bus $1 select $2 dump $3;";
                        result = runMQLCommand(ctx, tid, catlogproductid, "relationship[Feature List To].from.id", "%");
                        // unpublish the LGP
                        VPLMxIntegConfigLINFeatureUtilities.checkFeatureInLINTreeForUnpublish(ctx, wsManager, result);
                        VPLMxIntegConfigLINFeatureUtilities.unpublishFeatureListInLINTree(ctx, wsManager, result, programMap);
                    }
                }
            }
        }
        // Unpublish product configuration
        if (unpublishProducts) {
            for (int i = 0; i < strAllModelIds.length; i++) {
                String id = "print bus $1 select $2 dump $3 terse;";

                // first we get the Products of the model
                String result = runMQLCommand(ctx, id, strAllModelIds[i], "relationship[Products].to.id", "%");

                if (!result.isEmpty()) {
                    final StringTokenizer tok = new StringTokenizer(result, "%");
                    // for each product, we get the product configuration objects linked
                    while (tok.hasMoreElements()) {
                        String curProductId = tok.nextToken();
                        id = "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4";
                        result = runMQLCommand(ctx, id, curProductId, "Product Configuration", "%", "&&")
                                .replaceAll("%&&", "&&");
                        final StringTokenizer tokConf = new StringTokenizer(result, "&&");
                        while (tokConf.hasMoreElements()) {
                            // the product configuration id is the last field of the record
                            String tmp = tokConf.nextToken();
                            String prodConfId = tmp.substring(tmp.lastIndexOf('%') + 1);
                            // unpublish the product configuration
                            VPLMxIntegConfigProductConfigurationUtilities.unpublishProductConfigurationInProductLineModelTree(ctx, wsManager, env,
                                    prodConfId, programMap);

                        }
                    }
                }

            }
        }
        // Unpublish cfg feature
        if (unpublishCfg) {
            // This is called once with the model type, not once per model id.
            VPLMxIntegConfigCfgFeatureUtilities.unpublishCfgFeatureInProductLineModelTree(ctx, wsManager, strModelType, unpublishParam,
                    programMap);
        }
        // For each model, the build rules are deleted first and the build serial after them. The
        // status is fetched per model before either step.
        for (int i = 0; i < strAllModelIds.length; i++) {
            // get products build serials
            final String buildSerialID = (String) checkSerialPublishStatus(ctx, strAllModelIds[i]).get("buildSerialID");
            // unpublish build
            if ((unpublishBuild && !buildSerialID.isEmpty()) || unpublishAll) {

                // unpublish build: delete mi rule instances for product

                String id = "print bus $1 select $2 dump $3;";
                // first we get the products build linked to the model
                String result = runMQLCommand(ctx, id, strAllModelIds[i],
                        "relationship[Products].to.relationship[Product Build].to.id",
                        "%");
                final StringTokenizer tok = new StringTokenizer(result, "%");
                while (tok.hasMoreElements()) {
                    final String productprojectionid = tok.nextToken();
                    id = "print bus $1 select $2 dump $3;";
                    // we get the id of the projection
                    result = runMQLCommand(ctx, id, productprojectionid, "relationship[VPLM Projection].to.id",
                            "%");
                    // if nothing is selected, we go to the next projection ID
                    if (!result.isEmpty()) {
                        deleteVPMInclusionRule(ctx, wsManager, result, programMap);
                        buildModified = "true";
                        isModified = "true";
                    }
                }

            }
            // A model is marked for the build phase only when a build serial id existed. Rule
            // deletions done under unpublishAll alone still count towards isModified.
            if ((unpublishBuild && !buildSerialID.isEmpty())) {
                // delete build serial
                if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(buildSerialID), programMap, env)) {
                    buildModified = "true";
                    isModified = "true";
                }
                // if one of the deletions has reported a modification on the VPM side ...
                if ("true".equals(buildModified)) {
                    // An entry in modelStatus only ever turns "true". No later phase sets it back
                    // to "false".
                    modelStatus[i] = "true";
                }
            }
            buildModified = "false";
        }
        // unpublish all
        // delete state serial
        if (unpublishAll) {
            for (int i = 0; i < strAllModelIds.length; i++) {
                // The status is read again here, after the build phase of all models has run.
                final String stateSerialID = (String) checkSerialPublishStatus(ctx, strAllModelIds[i]).get("stateSerialID");
                if (!stateSerialID.isEmpty()) {
                    // delete mi rule instances for product

                    String id = "print bus $1 select $2 dump $3 terse;";
                    String result = runMQLCommand(ctx, id, strAllModelIds[i],
                            "relationship[Products].to.id", "%");
                    final StringTokenizer tok = new StringTokenizer(result, "%");
                    while (tok.hasMoreElements()) {
                        String productid = tok.nextToken();
                        id = "print bus $1 select $2 dump;";
                        // get the vpm projection ID to delete all the mi rules instances
                        result = runMQLCommand(ctx, id, productid, "relationship[VPLM Projection].to.id");
                        if (!result.isEmpty()) {
                            deleteVPMInclusionRule(ctx, wsManager, result, programMap);
                            buildModified = "true";
                        }

                    }
                }
                // if one of the deletions has reported a modification on the VPM side ...
                if ("true".equals(buildModified)) {
                    modelStatus[i] = "true";
                }
                buildModified = "false";
            }
        }
        // State serials and template projections are handled in a second pass, only after the
        // product inclusion rules of every model were deleted in the loop above.
        if (unpublishAll) {
            for (int i = 0; i < strAllModelIds.length; i++) {
                int count = 0;
                // The status is queried again per model instead of being reused, so it reflects
                // the deletions already done in this call.
                final String stateSerialID = (String) checkSerialPublishStatus(ctx, strAllModelIds[i]).get("stateSerialID");
                if (!stateSerialID.isEmpty()) {
                    if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(stateSerialID), programMap, env)) {
                        buildModified = "true";
                    }
                }
                // templates
                String id = "print bus $1 select $2 dump $3;";
                // get the templates from the model
                String result = runMQLCommand(ctx, id, strAllModelIds[i], "relationship[Model Template].to.id",
                        "%");
                if (!result.isEmpty()) {
                    final StringTokenizer tokTemplate = new StringTokenizer(result, "%");

                    while (tokTemplate.hasMoreElements()) {
                        final String template = tokTemplate.nextToken();
                        // The template is opened by id before its projection is queried.
                        final BusinessObject templateObj = new BusinessObject(template);
                        templateObj.open(ctx);
                        id = "print bus $1 select $2 dump $3;";
                        result = runMQLCommand(ctx, id, template, "relationship[VPLM Projection].to.id", "%");
                        if (!result.isEmpty()) {
                            // a projection shared by several models is deleted only once
                            if (!alreadyTreatedProjection.contains(result)) {
                                // The projection is recorded before deletion is tried, so it is
                                // not retried for a later model even when the deletion returned
                                // false. Only the first model reaching it can be marked from it.
                                // The match is on the whole dump string, not on single ids.
                                alreadyTreatedProjection.add(result);
                                if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(result), programMap, env)) {
                                    buildModified = "true";
                                }
                            }
                        }
                    }
                }
                if ("true".equals(buildModified)) {
                    modelStatus[i] = "true";
                }
                buildModified = "false";
            }
        }

        if (unpublishSeries) {
            // The series phase runs per model, after the state serials and templates of all models
            // were handled.
            for (int i = 0; i < strAllModelIds.length; i++) {
                int count = 0;

                // get the series master ID
                String id = "print bus $1 select $2 dump $3;";
                String result = runMQLCommand(ctx, id, strAllModelIds[i], "relationship[Series Master].from.id",
                        "%");
                if (!result.isEmpty()) {
                    final String seriesMasterIds = result;
                    final StringTokenizer tok2 = new StringTokenizer(seriesMasterIds, "%");
                    // For each series master, the rules of its series are deleted before the
                    // master's own projection in the loop below.
                    while (tok2.hasMoreElements()) {
                        // for each series master, we get the instances of the series linked to them
                        final String seriesmasterid = tok2.nextToken();
                        id = "print bus $1 select $2 dump $3 terse;";
                        result = runMQLCommand(ctx, id, seriesmasterid, "relationship[Managed Series].to.id",
                                "%");
                        final StringTokenizer tok3 = new StringTokenizer(result, "%");
                        while (tok3.hasMoreElements()) {
                            // for each serie, we check if it has a projection and delete it
                            final String serieid = tok3.nextToken();
                            id = "print bus $1 select $2 dump $3 terse;";
                            result = runMQLCommand(ctx, id, serieid, "relationship[VPLM Projection].to.id",
                                    "%");
                            // if nothing is selected, we go to the next projection ID
                            if (!result.isEmpty()) {
                                deleteVPMInclusionRule(ctx, wsManager, result, programMap);
                                buildModified = "true";
                            }
                        }
                    }
                    // here we get the projection of each series master and delete it
                    final StringTokenizer tok2bis = new StringTokenizer(seriesMasterIds, "%");
                    while (tok2bis.hasMoreElements()) {
                        id = "print bus $1 select $2 dump $3;";
                        final String seriesmasterid = tok2bis.nextToken();
                        result = runMQLCommand(ctx, id, seriesmasterid, "relationship[VPLM Projection].to.id",
                                "%");
                        if (!result.isEmpty()) {
                            if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(result), programMap, env)) {
                                // if one deletion has a modification we set build modified to true
                                if (programMap.get("_manufPlanSize") != null) {
                                    // This is the same counter as in unpublishModel, and it keeps
                                    // adding across all models of the call.
                                    programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                                } else {
                                    programMap.put("_manufPlanSize", 1);
                                }
                                buildModified = "true";
                            }
                        }
                    }
                }

                // alternate solution, get model linked to template, get serie / serie masters
                // linked to the template and check if there are projections on it
                id = "print bus $1 select $2 dump $3;";
                // we get the templates linked to the model
                result = runMQLCommand(ctx, id, strAllModelIds[i], "relationship[Model Template].to.id", "%");
                if (!result.isEmpty()) {
                    // The templates linked to the model are checked for series masters as well. A
                    // projection already deleted through the model is passed to
                    // deleteVPMSerialAfterChecks again here.
                    final StringTokenizer tok3bis = new StringTokenizer(result, "%");
                    while (tok3bis.hasMoreElements()) {
                        // for each template we get the series masters linked
                        final String templateid = tok3bis.nextToken();
                        if (templateid.isEmpty()) {
                            continue;
                        }
                        id = "print bus $1 select $2 dump $3;";
                        result = runMQLCommand(ctx, id, templateid, "relationship[Series Master].from.id",
                                "%");
                        if (!result.isEmpty()) {
                            final StringTokenizer tok3 = new StringTokenizer(result, "%");
                            while (tok3.hasMoreElements()) {
                                final String seriesmasterid = tok3.nextToken();
                                id = "print bus $1 select $2 dump $3;";
                                result = runMQLCommand(ctx, id, seriesmasterid,
                                        "relationship[VPLM Projection].to.id", "%");
                                if (!result.isEmpty()) {
                                    if (deleteVPMSerialAfterChecks(ctx, wsManager, new BusinessObject(result), programMap, env)) {
                                        // if one deletion has a modification we set build modified to true
                                        if (programMap.get("_manufPlanSize") != null) {
                                            programMap.put("_manufPlanSize", (Integer) programMap.get("_manufPlanSize") + 1);
                                        } else {
                                            programMap.put("_manufPlanSize", 1);
                                        }
                                        buildModified = "true";
                                    }
                                }
                            }
                        }
                    }
                }

                if ("true".equals(buildModified)) {
                    modelStatus[i] = "true";
                }
                // we reset the value
                buildModified = "false";

            }

        }

        // The map holds one entry per model id, with "true" when anything was deleted for it in
        // VPM, plus "_buildSynchro".
        final Map<String, String> returnMap = new Hashtable<String, String>();
        for (int i = 0; i < strAllModelIds.length; i++) {
            returnMap.put(strAllModelIds[i], String.valueOf(modelStatus[i]));
        }

        // true if a build projection or serial has been deleted for one of the models
        returnMap.put("_buildSynchro", String.valueOf(isModified));
        return returnMap;
    }

}
