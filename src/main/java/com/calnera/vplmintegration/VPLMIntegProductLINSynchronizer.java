package com.calnera.vplmintegration;

import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegSyncHashMapEntry;
import com.calnera.vplmintegration.util.VPLMxIntegConfigLINFeatureUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegConfigUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;

/**
 * Provides methods to check, publish and unpublish a logical configuration feature tree (i.e. <code>FeatureList</code>
 * or <code>ProductFeatureList</code> objects)
 * Delegates actual work to the <code>VPLMxIntegConfigLINFeatureUtilities</code> util-class.
 * 
 * @eannot %UseCase CFG SynchProductFeaturesFromProductLINTree
 * @eannot %UseCase CFG SynchCfgFeaturesFromLINTree
 * @eannot %UseCase CFG UnpublishLINTree
 * 
 */
public class VPLMIntegProductLINSynchronizer extends VPLMIntegMatrixSynchronizerBase implements
            IVPLMIntegSynchronizer
{

    /*
     * Id of the root object being synchronized.
     * It is set by <code>synchronize()</code>.
     */
    private String _rootID = null;

    /**
     * @see com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer#synchronize(java.lang.String)
     */
    public boolean synchronize(String rootid) throws MatrixException {

        boolean hasChanged = false;

        if ( this.context == null ) {
            throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,
                        "emxVPLMSynchroCfg.ErrorUsr.InvalidContext", null));
        }

        if (this.inputArgs == null) {
            throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,
                        "emxVPLMSynchroCfg.ErrorSys.InputNull", null));
        }

        // The helper methods take no root id parameter and build their queries from _rootID, so it
        // must be set before any of them runs.
        this._rootID = rootid;

        // Unpublish or Synchronize?
        if ( ((String) this.inputArgs.get("SYNCVERSION")).indexOf ("unpublish") < 0 ) {
            // Create a ProductLine Environment
            PLMxCfgEnvironment pcfgEnv = (PLMxCfgEnvironment) VPLMxIntegConfigUtilities.initSynchro (context,
                        session,
                        this._rootID,
                        this.inputArgs,
                        this.resultHash,
                        this.reporter,
                        1,
                        this.paramObject).get ("cfgEnv");

            // Passed to checkFeatureTree as currentState. The one map, starting with both flags
            // false, is shared by every root list, so a flag set while checking one list is still
            // set for the next.
            Map checkRes = new Hashtable (2);
            checkRes.put ("hasAbove", Boolean.FALSE);
            checkRes.put ("hasBelow", Boolean.FALSE);

            // The check state, with "value" false and "featName" empty, is likewise shared across
            // all root lists instead of being reset per list.
            Map checkState = new Hashtable();
            checkState.put ("value", Boolean.FALSE);
            checkState.put ("featName", "");

            // The check runs before synchFeatureTree so that its walk completes before any list is
            // published.
            checkFeatureTree (pcfgEnv, checkRes, checkState);
            hasChanged = synchFeatureTree (pcfgEnv);
        } else {
            unpublishFeatureTree();
        }

        // Report the counters in the result table
        Integer nb = (Integer) this.resultHash.get("_LINSize");
        // Each counter is stored under an underscore key as an Integer and copied to the public
        // key as a String. A counter that was never set is reported as "0".
        Integer npart = (Integer) this.resultHash.get("_partSize");
        Integer withCond = (Integer) this.resultHash.get("_incRuleSize");
        if ( nb == null )
            nb = 0;
        if ( npart == null )
            npart = 0;
        if ( withCond == null )
            withCond = 0;

        this.resultHash.put ("LINFeatSize", String.valueOf(nb));
        this.resultHash.put ("partSize", String.valueOf(npart));
        this.resultHash.put ("incRuleSize", String.valueOf(withCond));

        // synchFeatureTree always returns false and the unpublish branch never assigns hasChanged,
        // so this method returns false on both paths.
        return hasChanged;
    }

    /**
     * @eannot %ImplementationSpecification
     * 
     *          Pseudo code:
     * 
     *          - First of all, check whether some cfg features of the product line model definition tree can not be
     *          published - Step 1: retrieve all root ProductFeatureList. - Step 2: for each root table, call the method
     *          VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTree.
     */
    private void checkFeatureTree (PLMxCfgEnvironment cfgEnv,
                Map<String, Boolean> currentState,
                Map checkState) throws MatrixException {

        // Step 1 - BEGIN - retrieve all root ProductFeatureList
        String query = "expand bus " + this._rootID + " relationship \""
                    + "Product Feature List"
                    + "\" select relationship dump % terse recordsep &&;";
        // The check walk starts from "Product Feature List" connections, while synchFeatureTree
        // and unpublishFeatureTree expand "Feature List From"; the roots checked and the roots
        // published can therefore differ.
        String response = VPLMxIntegConfigUtilities.runMQLCommand(context, query);
        // drop the empty field before each record separator
        response = response.replaceAll ("%&&", "&&");

        // '&' acts as the delimiter character here. An empty response yields no roots and nothing
        // is checked.
        StringTokenizer tokens = new StringTokenizer (response, "&&");

        while (tokens.hasMoreElements()) {
            // The id is the text after the last '%', e.g. "p%q%r" gives "r".
            String result = tokens.nextToken();

            // retrieve ProductFeatureList id
            String soef = result.substring (result.lastIndexOf('%') + 1);
            // Step 1 - END.

            // Step 2 - BEGIN - call the method VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTree
            VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTree (context,
                        session,
                        soef,
                        cfgEnv,
                        currentState,
                        checkState,
                        this.resultHash);
            // Step 2 - END
        }
    }

    /**
     * @eannot %ImplementationSpecification Pseudo code: - First of all, synchronize all cfg features of the product
     *          line model definition tree - Step 1: retrieve all root FeatureList. - Step 2: for each root table, call
     *          the method VPLMxIntegConfigLINFeatureUtilities.synchFeatureListInLINTree. - Step 3: return
     */
    public boolean synchFeatureTree (PLMxCfgEnvironment cfgEnv) throws MatrixException {
        // Step 1 - BEGIN - retrieve all root FeatureList
        String query = "expand bus " + this._rootID + " relationship \""
                    + "Feature List From"
                    + "\" select relationship dump % terse recordsep &&;";
        String response = VPLMxIntegConfigUtilities.runMQLCommand(context, query);
        // drop the empty field before each record separator
        response = response.replaceAll ("%&&", "&&");

        // collects all objects published while walking the tree
        Hashtable htAllPublishedObjects = new Hashtable();

        StringTokenizer tokens = new StringTokenizer (response, "&&");

        while (tokens.hasMoreElements()) {
            String result = tokens.nextToken();

            // retrieve FeatureList id
            String soef = result.substring (result.lastIndexOf('%') + 1);
            // Step 1 - END.

            // Step 2 - BEGIN - call the method VPLMxIntegConfigLINFeatureUtilities.synchFeatureListInLINTree

            // With the LIN publication preference set, publish with the VPLM reference
            // mapped to the root object as context
            if ( "true".equals(PropertyUtil.getAdminProperty (context,
                        "Person",
                        context.getUser(),
                        "preference_VPLMIntegLINPublication")) ) {

                // Only the exact preference value "true" selects this branch; any other or missing
                // value publishes with a null reference. The reference is resolved again for every
                // root list.
                PLMxReferenceEntity pdf = null;

                // The object is opened so its type name can be read to look up the mapping
                // relation.
                BusinessObject bo = new BusinessObject (this._rootID);
                bo.open (context);
                String sRelName;
                try {
                    sRelName = paramObject.getMappingRelation (context, bo.getTypeName());
                } finally {
                    bo.close (context);
                }
                List listOfRelatedBuses = VPLMxIntegrationUtilities.getRelatedBusIds (
                            context,
                            this._rootID,
                            sRelName,
                            "from",
                            IRPCNaming.TYPE_PLMCOREREFERENCE);

                // Only the first related PLMCoreReference is loaded, even when several are
                // connected through the mapping relation.
                if ( !listOfRelatedBuses.isEmpty() ) {
                    // Load the related VPLM reference
                    String spart = ((String) listOfRelatedBuses.get(0));
                    BusinessObject relatedObj = new BusinessObject(spart);
                    pdf = VPMUtil.loadVPLMReference(context, session, relatedObj);
                } else {
                    // Get the VPLM reference from the synchronization table
                    try {
                        // Current object is the root object, so that the mapping is 1:1
                        pdf = (PLMxReferenceEntity) MatrixUtil.getSyncHashMapEntryObjectFromTable (resultHash,
                                    this._rootID).getEntity();
                    } catch (ClassCastException ce) {
                        // Several entries: take the one mapped with the root's mapping relation
                        List<VPLMIntegSyncHashMapEntry> entries =
                                    (List<VPLMIntegSyncHashMapEntry>) (List)
                                    MatrixUtil.getSyncHashMapEntryVectorFromTable (this.resultHash,
                                                this._rootID);
                        // When the table holds several entries for the root, the one whose mapping
                        // relation type equals sRelName is used. Entries with no type are skipped,
                        // and if several match, the last one wins.
                        for (VPLMIntegSyncHashMapEntry entry : entries) {
                            if (null != entry.getMapRelType()) {
                                if (entry.getMapRelType().equals(sRelName)) {
                                    pdf = (PLMxReferenceEntity) entry.getEntity();
                                }
                            }
                        }
                    }
                }

                // Neither a related object nor a table entry gave a reference, so this list is not
                // published and the error stops the remaining lists too.
                if (null == pdf) {
                    throw new MatrixException (VPLMxIntegConfigUtilities.getErrorMessage (context,
                                VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }

                VPLMxIntegConfigLINFeatureUtilities.synchFeatureListInLINTree (context,
                            session,
                            soef,
                            pdf,
                            cfgEnv,
                            this.resultHash,
                            htAllPublishedObjects,
                            this.paramObject,
                            this.processedIds);
            } else {
                // If no publication mode is set, we publish with null context

                VPLMxIntegConfigLINFeatureUtilities.synchFeatureListInLINTree (context,
                            session,
                            soef,
                            null /* pdf */,
                            cfgEnv,
                            this.resultHash,
                            htAllPublishedObjects,
                            this.paramObject,
                            this.processedIds);
            }
        }

        // The return value does not reflect what the walks published.
        return false;
    }

    /**
     * @eannot %ImplementationSpecification Pseudo code: - First of all, check if some objects linked to the product
     *          line tree cannot be unpublished - Step 1: retrieve all root FeatureList. - Step 2: for each root table,
     *          call the method VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTreeForUnpublish. - Step 3; -
     *          Unpublish - Step 4: for each root table, call the method
     *          VPLMxIntegConfigLINFeatureUtilities.unpublishFeatureListInLINTree.
     */
    public void unpublishFeatureTree() throws MatrixException {

        // Step 1 - BEGIN - retrieve all root FeatureList
        String query = "expand bus " + this._rootID + " relationship \""
                    + "Feature List From"
                    + "\" select relationship dump % terse recordsep &&;";
        String response = VPLMxIntegConfigUtilities.runMQLCommand(context, query);
        // drop the empty field before each record separator
        response = response.replaceAll ("%&&", "&&");

        StringTokenizer tokens = new StringTokenizer (response, "&&");

        while (tokens.hasMoreElements()) {
            String result = tokens.nextToken();

            // retrieve FeatureList id
            String soef = result.substring (result.lastIndexOf('%') + 1);
            // Step 1 - END

            // Step 2 - BEGIN - call the method VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTreeForUnpublish
            VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTreeForUnpublish (context,
                        session,
                        soef);
            // Step 2 - END
        }

        // A second tokenizer over the same response makes the check pass cover every root list
        // before any of them is unpublished. Merging the two loops would unpublish earlier lists
        // before later ones had been checked.
        StringTokenizer secondTokens = new StringTokenizer (response, "&&");
        while (secondTokens.hasMoreElements()) {
            String result = secondTokens.nextToken();

            // retrieve FeatureList id
            String soef = result.substring (result.lastIndexOf('%') + 1);

            // Step 4 - BEGIN - call the method VPLMxIntegConfigLINFeatureUtilities.unpublishFeatureListInLINTree
            VPLMxIntegConfigLINFeatureUtilities.unpublishFeatureListInLINTree (context,
                        session,
                        soef,
                        this.resultHash);
            // Step 4 - END
        }
    }
}
