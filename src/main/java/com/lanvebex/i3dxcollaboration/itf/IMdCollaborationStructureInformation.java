/*
 * Declares the steps of a structure collaboration: a preliminary check of one object against a
 * global information map, reading the database structure for a set of objects into a collaboration
 * tree, analysing that tree from a root object into a map of string keys to object lists, and then
 * executing and post-processing such an operation map. The signatures line up, so the tree from
 * getDataBaseStructureInformation can feed analyzeStructureForCollaboration, and its returned map
 * can feed the last two steps.
 */
package com.lanvebex.i3dxcollaboration.itf;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabTree;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.calnera.vplmintegration.util.MDCollabParamObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface IMdCollaborationStructureInformation
{	
    /**
     * The global information map is a raw Map, so its key and value types are not checked at
     * compile time.
     */
    public boolean checkCollaborationPrelimChecks(Context aContext, INavBusCollabObject aCollabObject
			, Map aCollaborationGlobalInformation) throws VPLMIntegException;
	
	public INavBusCollabTree getDataBaseStructureInformation(Context aContext, Set<INavBusCollabObject> aLisCollabObjects
			, MDCollabParamObject aPramObject,short aExpansData, boolean aFlagExtensionRelevance, boolean isExportFlow)throws VPLMIntegException;
	
	public Map<String, List<Object>> analyzeStructureForCollaboration(Context aContext
            , INavBusCollabObject aRootObj
            , INavBusCollabTree aTree
            , Map<String, List<Object>> aOutResultMap, MDCollabParamObject aPramObject
            , Map<String, List<VPLMBusEntity>> aOutRootActionMap) throws VPLMIntegException;
	
	public void executeOperationsForCollaboration(Context aContext, Map<String, List<Object>> aOperatioMap)throws VPLMIntegException;
	
	public void postProcessForCollaboration(Context aContext, Map<String, List<Object>> aOperatioMap)throws VPLMIntegException;
}
