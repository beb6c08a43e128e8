package com.calnera.vplmintegration;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.synchro.clone.VPLMIntegCloneSyncItf;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegSyncHashMapEntry;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Name:      VPLMIntegSynchronizerBase
 * Principle: ENOVIA/VPLM
 * Tasks:     This class serves as the base class for all synchronizer
 *            classes in matrix. All common parameters and methods used
 *            by this in each and every synchronizer are provided here.
 */
public abstract class VPLMIntegSynchronizerBase
        implements IVPLMIntegSynchronizer
{

    /**
     * This table contains the paramters for a particular
     * Collaboration run.
     */
    protected Map inputArgs = null;

    /**
     * This contains the result of the Collaboration process.
     */
    protected Map resultHash = null;

    /**
     * This is one of the global parameters accessible to every synchronizer
     * class.
     */
    VPLMIntegCollaborationSession collabSession = null;

    /**
     * The members of the collaboration session, set by initialize, for the synchronizers that
     * read them directly.
     */
    protected Context context = null;
    protected PLMCoreModelerSession session = null;
    protected VPLMIntegParamObject paramObject = null;
    protected SyncReporter reporter = null;
    protected PLMxIntegUtilityModeler utilityModeler = null;

    /**
     * Sync objects of the run by object id, for a child to find its parent's.
     */
    protected final Map<String, Object> syncObjectCache = new HashMap<String, Object>();

    /**
     * Ids of the objects already published in the run; a synchronizer started for a part of the
     * run is given the ids of its caller (public, as the configuration utilities give them).
     */
    public final List<String> processedIds = new ArrayList<String>();

    /**
     * This boolean is used to indicate whether a control transfer
     * needs to be initiated.
     */
    protected boolean transferControl = false;

    /**
     * This boolean is used to indicate whether the EBOM passed
     * to the synchronizer is resolved or not.
     */
    protected boolean isResolvedEBOM = false;

    /**
     * This will hold the VPM and ENOVIA object pair that is synchronized
     * at every run of this class.
     */
    protected final Map<VPLMBusObject, Set<VPLMBusObject>> mappedBOTable = new Hashtable<VPLMBusObject, Set<VPLMBusObject>>();

    /**
     * Synchronizer used for the revisions of a business object.
     */
    protected VPLMIntegRevisionSyncInterface revisionSynchronizer = null;

    /**
     * Synchronizer used for the clones of a business object.
     */
    protected VPLMIntegCloneSyncItf cloneSynchronizer = null;

    /**
     * The first one is used for holding the vpm navigation keys for which phantom references were successfully created
     * The second one for the same value but contains web navigation keys
     * The third one is for registering the Root VPM navigation keys (for which phantom reference was not created)
     * The fourth one is for storing the corresponding WEB navigation keys
     * The fifth one contains the list of Leaf VPM objects  (objects with no children - either VPM or BOM)
     * The sixth one contains the list of Leaf BOM objects (objects with no children - either VPM or BOM)
     */
    protected final Set<VPLMBusConnection> processedVPMNavRelIDsForPhantoms = new HashSet<VPLMBusConnection>();
    /**
     * Unlike mappedBOTable, these sets are not emptied by initialize. They keep their entries
     * across initialize calls on the same instance.
     */
    protected final Set<VPLMBusConnection> processedWebNavRelIDsForPhantoms = new HashSet<VPLMBusConnection>();
    protected final Set<VPLMBusConnection> processedVPMNavRelIDsForNonPhantoms = new HashSet<VPLMBusConnection>();
    protected final Set<VPLMBusConnection> processedWebNavRelIDsForNonPhantoms = new HashSet<VPLMBusConnection>();
    protected final Set<VPLMBusObject> leafVPMChildren = new HashSet<VPLMBusObject>();
    protected final Set<VPLMBusObject> leafBOMChildren = new HashSet<VPLMBusObject>();

    protected static final String ITF_NEW_ARCHI_STRUCT_NAV = "ITF_NEW_ARCHI_STRUCT_NAV";

    /**
     * This method initializes the values of the base class variables.
     *
     * @param collabSession VPLMIntegCollaborationSession
     * @param inputArgs Map
     */
    @Override
    public void initialize(
            VPLMIntegCollaborationSession collabSession, Map inputArgs)
            throws VPLMIntegException {
        VPLMIntegTraceUtil.trace(collabSession.getContext(),
                "VPLMIntegSynchronizerBase.initialize");
        // collabSession must be non-null, because the trace above already dereferences it. Its
        // result hash must also be non-null for the checks below.
        this.collabSession  = collabSession;
        // The map is kept as passed, not copied, so later changes made by the caller are seen
        // here.
        this.inputArgs      = inputArgs;
        this.context        = collabSession.getContext();
        this.session        = collabSession.getCoreModelerSession();
        this.paramObject    = collabSession.getParamObject();
        this.reporter       = collabSession.getReporter();
        this.resultHash     = collabSession.getResultHash();
        try {
            this.utilityModeler = (this.session == null) ? null : (PLMxIntegUtilityModeler) (Object) this.session
                    .getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
        } catch (PLMxModelerException e) {
            throw new VPLMIntegException(e);
        }

        //to clear the mapped table for every initialize call
        this.mappedBOTable.clear();

        // These entries live in the shared result hash, not in this instance. Removing them here
        // means a second synchronizer initialized on the same session starts without the first
        // one's processed ids.
        if(this.collabSession.getResultHash().containsKey("IDS_PROCESSED_BY_ENT_SYNC")) {
            this.collabSession.getResultHash().remove("IDS_PROCESSED_BY_ENT_SYNC");
        }

        if(this.collabSession.getResultHash().containsKey("IDS_PROCESSED_BY_WIP_SYNC")) {
            this.collabSession.getResultHash().remove("IDS_PROCESSED_BY_WIP_SYNC");
        }

        // Traced with the same message on entry and exit.
        VPLMIntegTraceUtil.trace(this.collabSession.getContext(),
                "VPLMIntegSynchronizerBase.initialize");
    }

    /**
     * The older form: runs the form above on a collaboration session made of the arguments. A
     * plain SyncReporter stays the reporter of this synchronizer, and the session gets a
     * reporter of its own.
     */
    @Override
    public void initialize(Context context, PLMCoreModelerSession session, Map inputArgs, Map resultHash,
            SyncReporter reporter) throws MatrixException {
        initialize(VPLMIntegCollaborationSession.getInstance(context, session,
                VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm"), null,
                (reporter instanceof VPLMIntegrationReporter) ? (VPLMIntegrationReporter) reporter
                        : new VPLMIntegrationReporter(), null, resultHash), inputArgs);
        this.reporter = reporter;
    }

    /**
     * Each synchronizer overrides one of the two synchronize forms; the other one runs it.
     *
     * @param object VPLMBusObject
     * @return boolean
     */
    @Override
    public boolean synchronize(VPLMBusObject object) throws VPLMIntegException {
        try {
            return synchronize(object.getIdForADK());
        } catch (VPLMIntegException e) {
            throw e;
        } catch (MatrixException e) {
            throw new VPLMIntegException(e);
        }
    }

    /**
     * The older form's callers (the configuration utilities) read the root's entry from the run
     * map under "StringHashMapKey": a root that the run did not record, because it was mapped
     * already or its type has no adapter, is recorded with the reference it is mapped to, or with
     * a reference created for it under its mapping relation when it is not mapped yet.
     *
     * @param objectId String
     * @return boolean
     */
    @Override
    public boolean synchronize(String objectId) throws MatrixException {
        boolean failed = synchronize(new VPLMBusObject(this.context, objectId));
        Map recorded = (Map) this.resultHash.get("StringHashMapKey");
        if (null == recorded || !recorded.containsKey(objectId)) {
            BusinessObject root = new BusinessObject(objectId);
            root.open(this.context);
            try {
                String mappingRelation = this.paramObject.getMappingRelation(this.context, root.getTypeName());
                List<String> mapped = VPLMxIntegrationUtilities.getRelatedBusIds(this.context, objectId,
                        mappingRelation, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);
                if (!mapped.isEmpty()) {
                    MatrixUtil.processSyncHashMapEntry(this.resultHash, objectId, new VPLMIntegSyncHashMapEntry("",
                            VPMUtil.loadVPLMReference(this.context, this.session, new BusinessObject(mapped.get(0))), false));
                } else {
                    VPMUtil.createVPLMReference(this.context, this.session, this.paramObject, root, mappingRelation,
                            this.resultHash);
                }
            } finally {
                root.close(this.context);
            }
        }
        return failed;
    }

}
