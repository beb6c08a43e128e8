package com.calnera.vplmintegration;

import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegSyncHashMapEntry;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegConfigUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;

/**
 * Synchronizes a model with the VPLM side. The SYNCVERSION argument selects publish or unpublish
 * and which kinds of object take part. Results are returned through resultHash as string values.
 */
public class VPLMIntegModelSynchronizer extends VPLMIntegMatrixSynchronizerBase implements IVPLMIntegSynchronizer {
    // set to 1 when something has been synchronized on the model
    private int _modelSize = 0;
    /**
     * Set only from the "_buildSynchro" value returned by the model publish or unpublish
     * utilities.
     */
    private boolean _buildSynchro = false;
    // Evolution enabled
    private boolean _evoEnabled = false;
    // Variant enabled
    private final boolean _variantEnabled = false;
    // Product Revision enabled
    private boolean _prodRevEnabled = false;
    // Build enabled
    private boolean _buildEnabled = false;
    // Manufacturing Plan enabled
    private boolean _manufPlanEnabled = false;
    // Root enabled
    private boolean _rootEnabled = false;
    // Division enabled
    private boolean _DivEnabled = false;
    // Production Configuration enabled
    private boolean _ProdConfEnabled = false;
    // LIN enabled
    private boolean _LINEnabled = false;

    /**
     * @method synchronize(final String objectId)
     * @param objectId - business object id of the model
     * @return boolean - has the synchronized plug-in already checked if the
     *         entity to synchronize pre-exists in the database.
     * @throws MatrixException - Matrix related exceptions
     * @description This function will either publish or unpublish depending on
     *              business rules defined from VPLM Config configuration
     */
    @Override
    public boolean synchronize(final String objectId) throws MatrixException {

        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.synchronize");

        // first check if parameters exist
        if (this.inputArgs != null) {

            // A missing inputArgs map and a missing SYNCVERSION key both raise the same
            // SYN_ERR_VPM_SYNC_FAILED error.
            String syncVersion = (String) this.inputArgs.get("SYNCVERSION");

            // sync version mandatory in InputArgs
            if (syncVersion == null) {
                // get error Message
                String message = SyncReporter.getMessage(this.context,
                        VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_FAILED, new String[0]);
                // throw a MatrixException with exception message
                throw new MatrixException(message);
            }

            // find out if possible to publish an evolution of a reference
            // based on synchro version : ("..._Evo..." or "..._Evo")
            if (syncVersion.indexOf("_Evo") > 0) {
                // Each marker must appear after the first character, because indexOf > 0 ignores a
                // match at position 0. These flags are only ever set to true, never cleared, so
                // they last for the life of this instance.
                this._evoEnabled = true;
            }
            if (syncVersion.indexOf("_ProdRev") > 0) {
                this._prodRevEnabled = true;
            }
            if (syncVersion.indexOf("_Build") > 0) {
                this._buildEnabled = true;
            }
            if (syncVersion.indexOf("_ManufPlan") > 0) {
                this._manufPlanEnabled = true;
            }
            if (syncVersion.indexOf("_Div") > 0) {
                this._DivEnabled = true;
            }
            if (syncVersion.indexOf("_ProdConf") > 0) {
                this._ProdConfEnabled = true;
            }
            if (syncVersion.indexOf("_LIN") > 0) {
                this._LINEnabled = true;
            }

            // check if this is Unpublish
            if (!syncVersion.endsWith("unpublish")) {
                // process publication
                this.checkBeforePublish(objectId);
                // The composition check runs first, so nothing is published when a product
                // specification derives from VPMReference.
                this.publishFromModel(objectId);

            } else {
                // unpublication, find out if Delete Type
                if (syncVersion.indexOf("_Type") > 0) {
                    // Only an unpublish whose version contains "_Type" turns on every flag,
                    // including _rootEnabled. That flag alone allows the root reference and its
                    // configuration environment to be deleted. _evoEnabled is left unchanged here.
                    this._rootEnabled = true;
                    this._prodRevEnabled = true;
                    this._buildEnabled = true;
                    this._manufPlanEnabled = true;
                    this._DivEnabled = true;
                    this._ProdConfEnabled = true;
                    this._LINEnabled = true;
                }
                this.unpublishFromModel(objectId);
            }

            // on the way back, fill resultHash with necessary data
            this.resultHash.put("modelSize", String.valueOf(this._modelSize));
            // Both values are stored as strings: "0" or "1" for modelSize, and "true" or "false"
            // for buildSynchro.
            this.resultHash.put("buildSynchro", String.valueOf(this._buildSynchro));

            // Stats on Objects
            Integer confFeatSize = (Integer) this.resultHash.get("_confFeatSize");
            // The counters are read as Integer under underscore-prefixed keys and written back as
            // strings under other names. A counter that was never set is reported as "0".
            Integer prodConfSize = (Integer) this.resultHash.get("_ProdConfSize");
            Integer linSize = (Integer) this.resultHash.get("_LINSize");
            Integer partSize = (Integer) this.resultHash.get("_partSize");
            Integer incRuleSize = (Integer) this.resultHash.get("_incRuleSize");
            Integer manufPlanSize = (Integer) this.resultHash.get("_manufPlanSize");
            Integer incManufRuleSize = (Integer) this.resultHash.get("_incManufRuleSize");

            if (confFeatSize == null) {
                confFeatSize = 0;
            }
            if (prodConfSize == null) {
                prodConfSize = 0;
            }
            if (linSize == null) {
                linSize = 0;
            }
            if (partSize == null) {
                partSize = 0;
            }
            if (incRuleSize == null) {
                incRuleSize = 0;
            }
            if (manufPlanSize == null) {
                manufPlanSize = 0;
            }
            if (incManufRuleSize == null) {
                incManufRuleSize = 0;
            }

            this.resultHash.put("CfgFeatSize", String.valueOf(confFeatSize));
            this.resultHash.put("ProdConfSize", String.valueOf(prodConfSize));
            this.resultHash.put("LINFeatSize", String.valueOf(linSize));
            this.resultHash.put("partSize", String.valueOf(partSize));
            this.resultHash.put("incRuleSize", String.valueOf(incRuleSize));
            this.resultHash.put("manufPlanSize", String.valueOf(manufPlanSize));
            this.resultHash.put("incManufRuleSize", String.valueOf(incManufRuleSize));

        } else {
            // get error Message
            String message = SyncReporter.getMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_FAILED, new String[0]);
            // throw a MatrixException with exception message
            throw new MatrixException(message);
        }

        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.synchronize");

        // The method always returns false, meaning it has not checked whether the entity already
        // exists in the database.
        return false;
    }

    // ====================== private methods
    // =======================
    //

    /*************************************************************************
     * description : This method checks vpm composition rules before publish
     *
     * @param objectId
     * @throws MatrixException
     */
    private void checkBeforePublish(final String objectId) throws MatrixException {
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.checkBeforePublish");
        // get types and names of the product specifications of the model products
        final String result = VPLMxIntegConfigUtilities.runMQLCommand(this.context, "print bus $1 select $2 $3 dump $4",
                objectId, "relationship[Products].to.relationship[Product Specification].to.type",
                "relationship[Products].to.relationship[Product Specification].to.name",
                "%");
        // first half holds the types, second half the names
        final String[] infos = result.split("%");
        // The dump lists every type first and every name after, so entry i pairs with entry
        // length/2 + i. For example, two products give "T1%T2%N1%N2": infos has length 4, type
        // infos[0] pairs with name infos[2], and type infos[1] with name infos[3]. An empty result
        // splits into one empty string, so the loop runs zero times.
        for (int i = 0; i < infos.length / 2; i++) {
            final String type = infos[i];
            final String productName = infos[infos.length / 2 + i];
            final List typeHierarchy = VPLMxIntegDictionaryUtilities.getBaseTypesList(this.context, type);
            // A single product specification whose type hierarchy includes VPMReference aborts the
            // whole publication. The error names that product and the model.
            if (typeHierarchy.contains(IRPCNaming.TYPE_VPMREFERENCE)) {
                // The model name is queried only when the error message needs it.
                final String modelName = VPLMxIntegConfigUtilities.runMQLCommand(this.context,
                        "print bus $1 select name dump;", objectId);
                final String[] p = new String[2];
                p[0] = productName;
                p[1] = modelName;
                final String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                        "emxVPLMSynchroCfg.ErrorUsr.PublishedProductUnderModel", p);
                throw new MatrixException(msg);
            }
        }
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.checkBeforePublish");
    }

    /*************************************************************************
     * description : This method will publish specificities from Model
     *
     * @param objectId
     * @throws MatrixException
     */
    private void publishFromModel(final String objectId) throws MatrixException {
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishFromModel");

        // If PLine has Model However has a VPMReference on the other side
        // (Until relationship line model to reference is deleted, it is possible there
        // is a VPMReference related to the PLine on the other side)
        // publish the Model as a VS from VPMReference related to PLine
        // Otherwise publish as ROOT

        // import model as a VS only if there is a PLine linked with the model and
        // there is a VPMReference linked with the PLine
        String relExp = "print bus " + objectId + " select relationship[Product Line Models].from.id dump" + ";";

        String productLineBOid = VPLMxIntegConfigUtilities.runMQLCommand(this.context, relExp);

        // An empty result means no Product Line owns the model, so the model is published as a
        // root.
        if (productLineBOid.isEmpty()) {
            publishModelAsRoot(objectId);

        } else {
            BusinessObject productLineBO = new BusinessObject(productLineBOid);
            productLineBO.open(this.context);
            // The relationship name depends on the Product Line type, taken from the mapping
            // configuration.
            String relName;
            try {
                relName = this.paramObject.getMappingRelation(this.context, productLineBO.getTypeName());
            } finally {
                productLineBO.close(this.context);
            }
            relExp = "print bus " + productLineBOid + " select relationship[" + relName + "].to.id dump" + ";";
            String rrepID = VPLMxIntegConfigUtilities.runMQLCommand(this.context, relExp);
            // The Product Line exists but has no mapped reference, so the model is still published
            // as a root.
            if (rrepID.isEmpty()) {
                publishModelAsRoot(objectId);
            } else {
                // publishModelAsChild runs this query again and raises an error on an empty
                // result, which covers callers that skip the check here.
                publishModelAsChild(objectId, productLineBOid);
            }
        }

        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishFromModel");
    } // end of method

    /*************************************************************************
     * description : This method will publish a Model as a Root and, if enabled,
     * force the reference Evolution
     *
     * @param objectId
     * @throws MatrixException
     */
    private void publishModelAsRoot(final String objectId) throws MatrixException {
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishModelAsRoot");

        // In the configuration branch this stays whatever the environment map holds under
        // "rootVPLMProduct", and that value is what evolution receives.
        PLMxReferenceEntity rootPlmProduct = null;

        // -----------------------------
        // publication of Model & Serial
        // -----------------------------
        if (this._prodRevEnabled || this._buildEnabled || this._manufPlanEnabled || this._LINEnabled || this._DivEnabled
                || this._ProdConfEnabled) {
            // Using Model Serials from Config
            Map cfgEnvironmentMap = VPLMxIntegConfigUtilities.initSynchro(this.context, this.session, objectId,
                    this.inputArgs, this.resultHash, this.reporter, 2, this.paramObject);
            try {
                // The return value is unused; this call only probes the table. When the table
                // holds a list of entries for this object instead of a single entry, it throws
                // ClassCastException and the catch branch walks the list.
                MatrixUtil.getSyncHashMapEntryObjectFromTable(this.resultHash, objectId);

                // check if the the root in the model has been processed on reference side
                List infoMessageList = (List) this.resultHash.get("Report_Message");
                // Any report message, even one added by an earlier step sharing resultHash, marks
                // the model as synchronized.
                if ((infoMessageList != null) && !infoMessageList.isEmpty()) {
                    this._modelSize = 1;
                }

            } catch (ClassCastException e) {

                // the table holds a list of entries for this object
                List vec = MatrixUtil.getSyncHashMapEntryVectorFromTable(this.resultHash, objectId);
                Iterator itr = vec.iterator();

                while (itr.hasNext()) {
                    VPLMIntegSyncHashMapEntry sHEntry = (VPLMIntegSyncHashMapEntry) (itr.next());

                    if (sHEntry.getMapRelType() != null) {
                        // Entries of type "VPLM Projection" are the configuration environment
                        // entries, recorded as in publishModelAsChild. They do not count as the
                        // model having been processed on the reference side.
                        if ((sHEntry.getMapRelType()).equals("VPLM Projection")) {
                            continue;
                        }
                    }

                    // Any remaining entry carrying an entity shows that the model has a
                    // counterpart on the reference side.
                    if (sHEntry.getEntity() != null) {
                        // model has been processed on reference side
                        this._modelSize = 1;

                    }

                }

            }

            // get VPLMReference from Context
            rootPlmProduct = (PLMxReferenceEntity) cfgEnvironmentMap.get("rootVPLMProduct");
            PLMxCfgEnvironment environmentVS = null;

            // The environment may be null if initSynchro did not supply one. It is passed to
            // publishModelSerials as is.
            environmentVS = (PLMxCfgEnvironment) cfgEnvironmentMap.get("cfgEnv");

            // publish model serials as families
            this.publishModelSerials(objectId, environmentVS);
        } else {
            // plain publication of the model through the generic synchronizer
            VPLMIntegGenericMatrixSynchronizer genericSynchronizer = new VPLMIntegGenericMatrixSynchronizer();
            // The generic synchronizer shares resultHash, so the messages it reports are the ones
            // read back from "Report_Message" just below.
            genericSynchronizer.initialize(this.context, this.session, this.inputArgs, this.resultHash, this.reporter);
            genericSynchronizer.synchronize(objectId);

            List infoMessageList = (List) this.resultHash.get("Report_Message");
            if ((infoMessageList != null) && !infoMessageList.isEmpty()) {
                this._modelSize = 1;
                // get the published reference from the synchronization table
                Map syncHashMap = (Map) this.resultHash.get("StringHashMapKey");
                // This assumes the synchronization table holds a single entry, not a list, for
                // this object id.
                rootPlmProduct = (PLMxReferenceEntity) ((VPLMIntegSyncHashMapEntry) syncHashMap.get(objectId))
                        .getEntity();
            } else {
                // nothing reported: load the reference already connected to the model
                BusinessObject modelBO = new BusinessObject(objectId);
                modelBO.open(this.context);
                String relName = this.paramObject.getMappingRelation(this.context, modelBO.getTypeName());
                modelBO.close(this.context);
                List vpmRelCon = VPLMxIntegrationUtilities.getRelatedBusIds(this.context, objectId, relName, "from",
                        IRPCNaming.TYPE_PLMCOREREFERENCE);
                if (vpmRelCon.isEmpty()) {
                    // no reference connected to the model
                    String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                            VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE);
                    throw new MatrixException(msg);
                }
                // Only the first reference connected to the model is used.
                BusinessObject busObjToReport = new BusinessObject((String) vpmRelCon.get(0));
                rootPlmProduct = VPMUtil.loadVPLMReference(this.context, this.session, busObjToReport);
                if (rootPlmProduct == null) {
                    // error while loading reference
                    String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                            VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE);
                    throw new MatrixException(msg);
                }
            }
        }

        // -----------------------------
        // Model Evolution
        // -----------------------------

        if (this._evoEnabled) {

            IConfigOperations aConfigOperations = null;

            try {
                // Any failure to obtain or cast the modeler, including a wrong interface, surfaces
                // as the same GET_MODELER error.
                aConfigOperations = (IConfigOperations) this.session
                        .getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
            } catch (Exception mqlEx) {
                // cannot retrieve modeler because of problem
                String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                        VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
                throw new MatrixException(msg);
            }

            if (aConfigOperations == null) {
                // cannot retrieve modeler because of problem
                String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                        VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
                throw new MatrixException(msg);
            }

            // mqlEvolveReferenceObjects
            PLMxReferenceEntity rootVpmRef = null;

            try {
                // The returned reference, not the input one, supplies the external id for the
                // report.
                rootVpmRef = (PLMxReferenceEntity) aConfigOperations.enableEvolutionOnReference(rootPlmProduct);
            } catch (Exception mqlEx) {
                // cannot enable evolution of object
                String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                        VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR);
                throw new MatrixException(msg);
            }

            // report the update if nothing else was reported on the model
            if (this._modelSize < 1) {
                String[] params = new String[1];
                params[0] = (String) rootVpmRef.getAttributes().get("PLM_ExternalID");
                // look for result message
                VPLMxIntegConfigUtilities.fillSynchReport(this.context, this.resultHash,
                        "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductUpdated", params);

                this._modelSize = 1;
            }
        }

        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishModelAsRoot");
    }

    /*************************************************************************
     * description : This method will publish a Model under the reference
     * projected from its Product Line
     *
     * @param objectId
     * @throws MatrixException
     */
    private void publishModelAsChild(final String objectId, final String productLineBOid) throws MatrixException {
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishModelAsChild");

        BusinessObject productLineBO = new BusinessObject(productLineBOid);
        productLineBO.open(this.context);
        String relName = this.paramObject.getMappingRelation(this.context, productLineBO.getTypeName());
        productLineBO.close(this.context);
        String relExp = "print bus " + productLineBOid + " select relationship[" + relName + "].to.id dump" + ";";
        String rrepID = VPLMxIntegConfigUtilities.runMQLCommand(this.context, relExp);

        if (rrepID.isEmpty()) {
            // No Child to update => error
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND);
            throw new MatrixException(msg);
        }

        // Load VPLMReference object from vid
        BusinessObject busObjToReport = new BusinessObject(rrepID);
        PLMxReferenceEntity projRef = VPMUtil.loadVPLMReference(this.context, this.session, busObjToReport);
        // potential error messages
        if (projRef == null) {
            // error while loading reference
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE);
            throw new MatrixException(msg);
        }

        // -----------------------------
        // publication of Model & Serial
        // -----------------------------

        // Getting VS from PLine
        IConfigLoadingServices vpmModeler = null;
        try {
            vpmModeler = (IConfigLoadingServices) this.session
                    .getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
        } catch (Exception mqlEx) {
            // cannot retrieve modeler because of problem
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
            throw new MatrixException(msg);
        }
        if (vpmModeler == null) {
            // cannot retrieve modeler because of problem
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
            throw new MatrixException(msg);
        }
        // params is filled only when a new configuration environment is created.
        String[] params = null;
        // An existing environment on the projected reference is reused; a new one is created only
        // when none is loaded.
        PLMxCfgEnvironment environment = vpmModeler.getConfigEnvironment(projRef, this.session);

        // create the Environment only if already not loaded
        if (environment == null) {

            BusinessObject revisionBO = new BusinessObject(productLineBOid);
            revisionBO.open(this.context);
            // The Product Line revision is passed to createVS for the new environment.
            String PLref = revisionBO.getRevision();
            // The Product Line object is closed once its revision has been read.
            revisionBO.close(this.context);

            environment = VPLMxIntegConfigUtilities.createVS(projRef, this.session, this.context, PLref);
            // The new environment is stored under "cfgEnv" so later steps sharing resultHash can
            // find it.
            this.resultHash.put("cfgEnv", environment);
            // report VS creation
            params = new String[1];
            params[0] = (String) environment.getVS().getEntity().getAttributes().get("PLM_ExternalID");
            // look for result message
            VPLMxIntegConfigUtilities.fillSynchReport(this.context, this.resultHash,
                    "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.VSCreated", params);

            // The environment is recorded under the Product Line id with type "VPLM Projection",
            // which the root path skips when counting model entries.
            VPLMIntegSyncHashMapEntry sHEntry = new VPLMIntegSyncHashMapEntry("VPLM Projection",
                    environment.getVS().getEntity(), false);
            MatrixUtil.processSyncHashMapEntry(this.resultHash, productLineBOid, sHEntry);
        }

        // publication of model serials as families
        this.publishModelSerials(objectId, environment);

        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishModelAsChild");
    }

    /*************************************************************************
     * description : This method will publish the Model serials in the given
     * configuration environment
     *
     * @param objectId
     * @throws MatrixException
     */
    private void publishModelSerials(final String objectId, final PLMxCfgEnvironment vps) throws MatrixException {
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishModelSerials");
        IConfigOperations vpmModeler = null;

        try {
            vpmModeler = (IConfigOperations) this.session
                    .getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
        } catch (Exception mqlEx) {
            // cannot retrieve modeler because of problem
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
            throw new MatrixException(msg);
        }
        if (vpmModeler == null) {
            // cannot retrieve modeler because of problem
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
            throw new MatrixException(msg);
        }

        // map to be used as root context during the publication
        Hashtable<String, Object> rootContext = new Hashtable<String, Object>();

        // used to keep track of handled objects
        List hashedRefList = new ArrayList();

        // main call to the synchronization on the Model
        Map result = VPLMxIntegConfigUtilities.synchronizeModel(this.context, this.session, vpmModeler, objectId,
                this.resultHash, hashedRefList, rootContext, vps, this.paramObject, this._prodRevEnabled,
                this._buildEnabled, this._manufPlanEnabled, this._LINEnabled, this._DivEnabled, this._ProdConfEnabled);

        // Both values are compared with "true", so a missing key or any other value leaves the
        // flags unchanged. They are only raised, never lowered.
        String curModelUpdated = (String) result.get("curModelUpdated");
        String buildSynchro = (String) result.get("_buildSynchro");

        // just need to know if something happened on the model side
        if ("true".equals(curModelUpdated)) {
            this._modelSize = 1;
        }
        if ("true".equals(buildSynchro)) {
            this._buildSynchro = true;
        }

        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.publishModelSerials");
    }

    /*************************************************************************
     * description : This method will unpublish specificities from Reference
     *
     * @param objectId
     * @throws MatrixException
     ************************************************************************/
    private void unpublishFromModel(final String objectId) throws MatrixException {
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.unpublishFromModel");

        // objectId objects
        BusinessObject busObjToReport = null;

        // mode
        boolean isModel = true;

        // getting VPLM Product Reference
        IConfigOperations vpmModeler = null;
        // specific code
        try {
            vpmModeler = (IConfigOperations) this.session
                    .getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
        } catch (Exception mqlEx) {
            // cannot retrieve modeler because of problem
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
            throw new MatrixException(msg);
        }
        if (vpmModeler == null) {
            // cannot retrieve modeler because of problem
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER);
            throw new MatrixException(msg);
        }

        // the model was published as a VS only if there is a PLine linked with the
        // model and there is a VPMReference linked with the PLine
        // get the PLine linked with the model
        String relExp = "print bus " + objectId + " select relationship[Product Line Models].from.id dump" + ";";
        String productLineBOid = VPLMxIntegConfigUtilities.runMQLCommand(this.context, relExp);
        // This mirrors the publish decision: the model is treated as a child only when a Product
        // Line exists and it has a projected reference.
        if (!productLineBOid.isEmpty()) {
            // get the reference linked with the PLine
            relExp = "print bus " + productLineBOid + " select relationship[VPLM Projection].to.id dump" + ";";
            String rrepID = VPLMxIntegConfigUtilities.runMQLCommand(this.context, relExp);
            if (!rrepID.isEmpty()) {
                // When isModel is false, the reference hangs off the Product Line, and root
                // deletion below is skipped.
                isModel = false;
            }
        }

        // Determine if it is a Model Object or a PLine Object
        BusinessObject objectModelOrPLine = null;
        if (isModel) {
            objectModelOrPLine = new BusinessObject(objectId);
        } else {
            objectModelOrPLine = new BusinessObject(productLineBOid);
        }

        // get VPM Product Reference from BO model or BO Product Line
        // => get the name of the relationship
        objectModelOrPLine.open(this.context);
        // The relationship name depends on the type of the chosen object, model or Product Line.
        String relName = this.paramObject.getMappingRelation(this.context, objectModelOrPLine.getTypeName());

        List vpmRelCon = VPLMxIntegrationUtilities.getRelatedBusIds(this.context, objectModelOrPLine.getObjectId(),
                relName, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);

        // potential error messages
        if (vpmRelCon.isEmpty()) {
            // no object to unpublish
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    "emxVPLMSynchroCfg.Info.NothingToUnpublish", null);
            throw new MatrixException(msg);
        }

        // load the VPLM reference
        busObjToReport = new BusinessObject((String) vpmRelCon.get(0));
        PLMxReferenceEntity rootVpmRef = VPMUtil.loadVPLMReference(this.context, this.session, busObjToReport);
        if (rootVpmRef == null) {
            // error while loading reference
            String msg = VPLMxIntegConfigUtilities.getErrorMessage(this.context,
                    VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE);
            throw new MatrixException(msg);
        }

        // get the configuration environment of the reference
        PLMxCfgEnvironment vps = ((IConfigLoadingServices) vpmModeler).getConfigEnvironment(rootVpmRef, this.session);
        // delete serials and image on ROOT object
        Map result = VPLMxIntegConfigUtilities.unpublishModel(this.context, this.session, objectId, this.resultHash,
                vps, this.paramObject, this._prodRevEnabled, this._buildEnabled, this._manufPlanEnabled, this._LINEnabled,
                this._DivEnabled, this._ProdConfEnabled);
        String curModelUpdated = (String) result.get("curModelUpdated");
        String buildSynchro = (String) result.get("_buildSynchro");
        if ("true".equals(curModelUpdated)) {// just need to know if something happened on the model side
            this._modelSize = 1;
        }
        if ("true".equals(buildSynchro)) {// just need to know if something happened on the model side
            this._buildSynchro = true;
        }

        // find whether to delete the root VPM object and the VS
        if (this._rootEnabled && isModel) {
            // param: objectId is the model objectId (root Reference id is found from
            // relName)
            VPLMxIntegConfigUtilities.deleteRootAndVS(this.context, this.session, this.paramObject, objectId,
                    this.resultHash);
            // The model is marked as changed once deletion has been requested, whatever
            // deleteRootAndVS actually removed.
            this._modelSize = 1;
        }
        // trace message
        VPLMIntegTraceUtil.trace(context, "VPLMIntegModelSynchronizer.unpublishFromModel");

    } // end of method

} // end of class VPLMIntegModelSynchronizer
