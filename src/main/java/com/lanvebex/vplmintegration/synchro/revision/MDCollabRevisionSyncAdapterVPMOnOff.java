package com.lanvebex.vplmintegration.synchro.revision;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MDCollabSessionUtils;
import com.calnera.vplmintegration.util.VPLMIntegRevisionUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Relinks the M1 object found through a BSF minor revision and returns it, or null when none is
 * connected.
 */
public class MDCollabRevisionSyncAdapterVPMOnOff {

    
    /**
     * Connects the existing Matrix object to the BSF minor revision of the given VPM object
     * and returns the connected Matrix object, or null if none was found.
     */
    @SuppressWarnings("nls")
	public static VPLMBusObject connectExistingMatrixBOwithBSFVpmMinor(Context context,
    		Map mTargetedBOCreationDocument, MDCollabParamObject structSyncParams,
            VPLMIntegrationReporter reporter, final VPLMBusObject bsfVirtualBusobj)
            throws VPLMIntegException {
        // Get associated M1
        VPLMBusObject m1Bus = null;
        // Struct cache management
        if (MdNavBusCollabFactory.isStructCollabCall(context)) {
            // Get BSF minor from cache
            INavBusCollabObject bsfVirtualBusobjCollab = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(
                    context).getNodeById(bsfVirtualBusobj.getIdPhysical());
            INavBusCollabObject collabBSFMinor = bsfVirtualBusobjCollab.getCollaboratedMinorRevision();
            // Get matrix BSF minor from cache
            INavBusCollabObject matrixBSFMinor = bsfVirtualBusobjCollab.getBSFMinorRevision();
            // CONTROL the matrix BSF minor is EXACTLY the same as the Matrix Collab BO
            if ((null != collabBSFMinor) && !collabBSFMinor.equals(matrixBSFMinor)) {
                String currentBSFLink = structSyncParams.getMappingRelationForBus(context,
                        bsfVirtualBusobj.getBasicTypeName());
                // Do the connection as it has been done by Collab
                final VPLMBusObject currentMinorBSF = new VPLMBusObject(context, collabBSFMinor.getOxid()
                        .getPhysicalid());
                final VPLMBusObject currentMatrixBSF = new VPLMBusObject(context, matrixBSFMinor.getOxid()
                        .getPhysicalid());
                // Existing connections to the collaborated minor revision
                final Set existingConnection = currentMinorBSF.getIngoingConnections(currentBSFLink, null);
                // Only one connection is supported
                VPLMBusObject collabM1BO = new VPLMBusObject(context,
                        collabBSFMinor.getTargetNodes().get(0).getOxid().getPhysicalid());
                // m1Bus is set before the connections are counted, so the collaborated M1 is
                // returned and its attributes synchronized even when no link is moved.
                m1Bus = collabM1BO;
                if (existingConnection.size() == 1) {
                    final VPLMBusConnection bsfLink = (VPLMBusConnection) existingConnection.iterator().next();
                    // update connection target entity to currentVirtualBus
                    connectBSFMinor(context, structSyncParams, reporter, currentMatrixBSF, collabM1BO,
                            bsfLink, mTargetedBOCreationDocument);
                    // And update the Struct cache
                    matrixBSFMinor.removeTargetNodes();
                    // The target must be read from collabBSFMinor before the next line clears it;
                    // swapping them would make get(0) fail on the emptied list.
                    matrixBSFMinor.setTargetNodes(collabBSFMinor.getTargetNodes().get(0)); // Supports ONE M1 connected
                    collabBSFMinor.removeTargetNodes();
                    // Once the collaborated minor equals the matrix minor, a repeated call for the
                    // same object skips this relinking branch.
                    bsfVirtualBusobjCollab.setCollaboratedMinorRevision(matrixBSFMinor);
                } else if ((existingConnection.size() > 1) && (null != reporter)) {
                    // Several connections raise an error only when a reporter is given; without
                    // one no link is moved but collabM1BO is still returned.
                    throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
                            "emxVPLMSynchroStringResource",
                            "emxVPLMSynchro.Error.NoSupportMultiplePartsConnected", new Object[] {
                                    collabM1BO
                            }));
                }
            }
        } // Sequential case
        else { // no struct cache
            final Set<VPLMBusObject> allMinorRevisions = VPLMIntegRevisionUtil.getAllMinorRevisions(
                    context, bsfVirtualBusobj, true);
            // Minor revisions are tried in set order; the first with exactly one ingoing link
            // decides m1Bus and ends the loop, and those with none are passed over.
            for (final VPLMBusObject minorRev : allMinorRevisions) {
                final Set existingConnection = minorRev.getIngoingConnections(structSyncParams
                        .getMappingRelationForBus(context, bsfVirtualBusobj.getBasicTypeName()), null);
                if (existingConnection.size() == 1) {
                    final VPLMBusConnection bsfLink = (VPLMBusConnection) existingConnection.iterator()
                            .next();
                    m1Bus = bsfLink.getBacksideObject();
                    // update connection target entity to currentVirtualBus
                    connectBSFMinor(context, structSyncParams, reporter, minorRev, m1Bus, bsfLink,
                            mTargetedBOCreationDocument);
                    break;
                } else if ((existingConnection.size() > 1) && (null != reporter)) {
                    // As in the cached branch, several connections raise an error only when a
                    // reporter is given; otherwise the next minor revision is tried.
                    throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(context,
                            "emxVPLMSynchroStringResource",
                            "emxVPLMSynchro.Error.NoSupportMultiplePartsConnected",
                            new Object[] { m1Bus }));
                }
            }
        } // End sequential case of processing
        // Update Matrix BO attributes
        if (null != m1Bus) {
            // Attributes are synchronized only when an M1 was found; otherwise null is returned
            // and nothing is updated.
            MDCollabMatrixUtil.synchronizeAttributes(context, structSyncParams, bsfVirtualBusobj,
                    null, m1Bus, false);
        }
        return m1Bus;
    }

    /**
     * Moves the foreside of the BSF link to currentVirtualBus, as super user if m1Bus is released.
     */
    private static void connectBSFMinor(Context context, MDCollabParamObject structSyncParams,
            VPLMIntegrationReporter reporter, final VPLMBusObject currentVirtualBus,
            final VPLMBusObject m1Bus, final VPLMBusConnection bsfLink,
            Map mTargetedBOCreationDocument) throws VPLMIntegException {
        // Nothing is changed or reported when the link already points at currentVirtualBus.
        if (!bsfLink.getForesideObject().equals(currentVirtualBus)) {
            // connected list currently containing m1Bus; and we want to assign currentVirtualBus
        	if (MDCollabMatrixUtil.isReleasedPart(context, m1Bus)) {
        		// Super user rights are taken only for released parts, and only around the single
        		// foreside change.
        		MDCollabSessionUtils.pushContextSuperUser(context);
        		try {
        			bsfLink.setForesideEntity(currentVirtualBus);
        		} finally {
        			MDCollabSessionUtils.popContext(context);
        		}
        	} else {
        		bsfLink.setForesideEntity(currentVirtualBus);
        	}          
            if (null != reporter) {
                reporter.addMessageToReport(context, mTargetedBOCreationDocument, "emxVPLMSynchroStringResource", //$NON-NLS-1$
                        "emxVPLMSynchro.Success.M1BOUpdated", new Object[] { //$NON-NLS-1$
                                m1Bus
                        });
            }
        }
    }
}
