package com.calnera.vplmintegration;

import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.VPLMxIntegConfigCfgFeatureUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegConfigUtilities;

import java.util.Hashtable;
import java.util.StringTokenizer;

import matrix.util.MatrixException;

/**
 * Provides methods to check, publish and unpublish a configuration feature tree (logical level)
 * ("Feature List From" connections). Delegates actual work
 * to the <code>VPLMxIntegConfigCfgFeatureUtilities</code> util-class.
 * 
 * @eannot %UseCase CFG SynchCfgFeaturesFromProductDiversityTree
 * @eannot %UseCase CFG SynchComputedCfgFeaturesFromProductDiversityTree
 * @eannot %UseCase CFG UnpublishCfgFeaturesFromProductDiversityTree
 */
public class VPLMIntegProductDiversitySynchronizer extends VPLMIntegMatrixSynchronizerBase implements
            IVPLMIntegSynchronizer
{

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

        // Unpublish or Synchronize?
        if ( ((String)inputArgs.get("SYNCVERSION")).indexOf ("unpublish") < 0 ) {
            // The whole tree is checked before synchFeatureTree runs its own query and publishes
            // anything, so problems the check reports come before any publication.
            checkFeatureTree(rootid);
            hasChanged = synchFeatureTree (rootid);
        } else {
            // Any SYNCVERSION containing "unpublish" (for example "unpublish" or "xunpublishy")
            // takes this branch, and neither the check nor the environment setup runs.
            unpublishFeatureTree (rootid);
        }

        // Report the number of configuration features in the result table
        Integer nb = (Integer)this.resultHash.get("_confFeatSize");
        // The count is stored under "_confFeatSize" as an Integer; when it is absent, "0" is
        // reported.
        if ( nb == null )
            nb = 0;
        // The result table gets the count as a String under another key, e.g. Integer 3 becomes
        // "3".
        this.resultHash.put ("cfgFeatSize", String.valueOf(nb));

        // On the unpublish path this stays false.
        return hasChanged;
    }

    /**
     * @eannot %ImplementationSpecification
     * 
     *          Pseudo code:
     * 
     *          - First of all, check whether some cfg features of the product line model definition tree can not be
     *          published - Step 1: retrieve all root ConfigurationFeature. - Step 2: initialize a
     *          VPLMxIntegConfigCfgFeatureUtilities.FeatureState to store the states of each cfg feature. - Step 3: call
     *          the method VPLMxIntegConfigCfgFeatureUtilities.checkCfgFeatureListInProductLineModelTree on the root (and
     *          recursively on all of its descendants). This method will check all the cfg features which will be
     *          published. If it encounters a cfg feature which can not be published, an error is reported. - Step 4:
     *          return.
     */
    private void checkFeatureTree (String rootid) throws MatrixException {
        // Step 1 - BEGIN : retrieve all root ConfigurationFeature
        String query = "expand bus " + rootid + " relationship \""
                    + "Feature List From"
                    + "\" select relationship dump % terse recordsep &&;";
        String response = VPLMxIntegConfigUtilities.runMQLCommand(context, query);
        // drop the empty field before each record separator
        response = response.replaceAll ("%&&", "&&");

        // StringTokenizer treats each '&' as a delimiter character, so "&&" separates records. An
        // empty response gives no tokens and the loop body never runs.
        StringTokenizer tokens = new StringTokenizer (response, "&&");

        String soef = ((String) null);
        VPLMxIntegConfigCfgFeatureUtilities.FeatureState state = ((VPLMxIntegConfigCfgFeatureUtilities.FeatureState) null);

        // Each root connection gets a fresh FeatureState, so state from one root tree never
        // carries into the next.
        while (tokens.hasMoreElements()) {
            // Only the text after the last '%' is used as the wrapper id: after the replace,
            // "p%q%r&&" yields the record "p%q%r" and the id "r". A record without '%' is taken
            // whole.
            String connectionInfo = tokens.nextToken();

            // retrieve feature (wrapper) id
            soef = connectionInfo.substring (connectionInfo.lastIndexOf('%') + 1);
            // Step 1 - END

            // Step 2 - BEGIN : initialize the class to store the current state
            state = new VPLMxIntegConfigCfgFeatureUtilities.FeatureState();

            // Step 3 - BEGIN : call the method VPLMxIntegConfigCfgFeatureUtilities.checkCfgFeatureListInProductLineModelTree on each root feature
            VPLMxIntegConfigCfgFeatureUtilities.checkCfgFeatureListInProductLineModelTree (context,
                        session,
                        soef, // cfg feat wrapper id
                        "", // cfg value name
                        "", // cfg feat name
                        state, // feature state
                        ""); // indent
            // Step 3 - END
        }
        // Step 4 - Return
    }

    /**
     * @eannot %ImplementationSpecification This method synchronizes the tree of objects which is connected to the root
     *          Configuration Feature of the product line definition with "Feature List From" connections.
     * 
     *          Pseudo code: - Step 1: create the configuration environment and retrieve all root
     *          ConfigurationFeature. - Step 2: call the method
     *          VPLMxIntegConfigCfgFeatureUtilities.synchCfgFeatureListInProductLineModelTree on the root (and recursively
     *          on all of its descendants). - Step 3: return.
     */
    private boolean synchFeatureTree (String rootid) throws MatrixException {
        // The configuration environment and the published-objects table are created once and
        // shared by every root walk rather than made per root.
        boolean hasChanged = false;
        // collects all objects published while walking the tree
        Hashtable htAllPublishedObjects = new Hashtable();

        // Create a ProductLine Environment
        PLMxCfgEnvironment pcfgEnv = (PLMxCfgEnvironment) VPLMxIntegConfigUtilities.initSynchro (context,
                    session,
                    rootid,
                    inputArgs,
                    resultHash,
                    reporter,
                    1,
                    paramObject).get ("cfgEnv");

        // Step 1 - BEGIN : retrieve all root ConfigurationFeature
        String query = "expand bus " + rootid + " relationship \""
                    + "Feature List From"
                    + "\" select relationship dump % terse recordsep &&;";
        // This is the same query and parsing as in checkFeatureTree, so both walks visit the same
        // root features in the same order.
        String response = VPLMxIntegConfigUtilities.runMQLCommand(context, query);
        // drop the empty field before each record separator
        response = response.replaceAll ("%&&", "&&");

        StringTokenizer tokens = new StringTokenizer (response, "&&");
        String soef = ((String) null);
        VPLMxIntegConfigCfgFeatureUtilities.FeatureState state = ((VPLMxIntegConfigCfgFeatureUtilities.FeatureState) null);

        // Each iteration accumulates into hasChanged, so the value returned is true when any
        // root feature processed changed something, or false when there is none.
        while (tokens.hasMoreElements()) {
            String connectionInfo = tokens.nextToken();

            // retrieve feature (wrapper) id
            soef = connectionInfo.substring (connectionInfo.lastIndexOf('%') + 1);
            // Step 1 - END

            // initialize the class to store the current state
            state = new VPLMxIntegConfigCfgFeatureUtilities.FeatureState();

            // Step 2 - BEGIN : call the method VPLMxIntegConfigCfgFeatureUtilities.synchCfgFeatureListInProductLineModelTree on each root feature
            hasChanged |= VPLMxIntegConfigCfgFeatureUtilities.synchCfgFeatureListInProductLineModelTree (context,
                        session,
                        soef, // cfg feat wrapper id
                        "", // cfg value name
                        "", // cfg feat name
                        pcfgEnv, // product line Env reference
                        state, // feature state
                        "", // indent
                        resultHash,
                        htAllPublishedObjects,
                        paramObject,
                        processedIds);
            // Step 2 - END
        }
        // Step 3 - Return
        return hasChanged;
    }

    /**
     * @eannot %ImplementationSpecification This method unpublishes the configuration feature tree of the product line
     *          definition by delegating to
     *          VPLMxIntegConfigCfgFeatureUtilities.unpublishCfgFeatureInProductLineModelTree.
     */
    private void unpublishFeatureTree (String rootid) throws MatrixException {
        // Unpublishing gets the root id itself rather than the root features found by the expand
        // query, and it runs without a check step or environment.
        VPLMxIntegConfigCfgFeatureUtilities.unpublishCfgFeatureInProductLineModelTree (context,
                    session,
                    rootid,
                    paramObject,
                    resultHash);
    }

}
