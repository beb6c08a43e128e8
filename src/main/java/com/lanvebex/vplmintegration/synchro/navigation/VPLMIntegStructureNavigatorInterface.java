/*
 * Declares what a structure navigator offers: synchronizing a structure, recording mapped objects
 * and parent-child links, and updating phantom data. In the navigation-relation navigator,
 * synchronizeStructure walks each starting part, calls synchronizeNavigationRelations after each
 * one, then synchronizeStructureBelowLeafChildren once at the end.
 */
package com.lanvebex.vplmintegration.synchro.navigation;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;

import java.util.Map;
import java.util.Set;

/**
 * Navigator that synchronizes a structure
 *
 */

public interface VPLMIntegStructureNavigatorInterface 
{
	/**
	 * The navigation-relation navigator returns null on every path, so callers cannot rely on the
	 * returned map.
	 */
	public Map synchronizeStructure(VPLMIntegCollaborationSession collabSession, Map inputArguments) throws VPLMIntegException;

	public void addMappedObjInfoToInfoManager(VPLMIntegCollaborationSession collabSession, VPLMBusObject emxMappedObj, Map  emxToPLMContentsHMap, boolean isModelStructureExpanded) throws VPLMIntegException;

	public void addParentChildInfoToInfoManager(VPLMBusObject emxParentObj, VPLMBusObject emxChildObj, VPLMBusConnection emxRelationObj) throws VPLMIntegException;

	/**
	 * Called once for each visible connection where the parent or the child is a phantom.
	 */
	public void updatePhantomInformation(VPLMBusObject emxParentObj, boolean isParentPartPhantom, VPLMBusObject emxChildObj, boolean isChildPartPhantom, VPLMBusConnection emxRelationObj, boolean isExpandedVPMCxn) throws VPLMIntegException;

	public void synchronizeNavigationRelations(VPLMIntegCollaborationSession collabSession, boolean isModelStructureExpanded) throws VPLMIntegException;

	/**
	 * Called with the collected leaf children, grouped by structure type, and only when that map
	 * is not empty.
	 */
	public void synchronizeStructureBelowLeafChildren(VPLMIntegCollaborationSession collabSession, Map<VPLMIntegSynchronizerObject.StructureTypes, Set<VPLMBusObject>> childMap , boolean isSynchronizeModelStructureNeeded) throws VPLMIntegException;

}
