package com.lanvebex.vplmintegration.structurenavigator.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Contract shared by the navigators built in VPLMIntegStructureSynchronizerFactory. The NAV_REL
 * content gives VPLMIntegStructureNavigatorInt when EBOM-only, else
 * VPLMIntegStructureNavigatorNavRel. XML content gives VPLMIntegStructureNavigatorXML. Callers
 * must handle a null from the factory for any other content, since no implementation is returned
 * then.
 */
public interface VPLMIntegStructureSynchronizerItf {

	/**
	 * Structure copy (PLM native mode)
	 * @param pContext
	 * @param pParamMap
	 * @param pSyncReporter
	 * @param pMapping
	 * @param pModeler
	 * @return
	 * @throws MatrixException
	 */
	public abstract Map synchronizeStructure(
			Context pContext,
			Map pParamMap,
			SyncReporter pSyncReporter,
			Map pMapping,
			PLMCoreModelerSession pModeler) throws MatrixException;


	/**
	 * Add mapped objects in Info manager
	 * @param context
	 * @param modeler
	 * @param boRoot
	 * @param bIsProductConfiguration
	 * @param pMapping
	 * @param bWasRootAlreadyMapped
	 * @param bIsTraceEnabled
	 * @throws MatrixException
	 */
	public void addMappedObjInfoToInfoManager(Context context,
			PLMCoreModelerSession modeler, BusinessObject boRoot,
			boolean bIsProductConfiguration, Map pMapping,
			Boolean bWasRootAlreadyMapped, boolean bIsTraceEnabled) throws MatrixException;


	/**
	 * Add parent-child info to Info Manager
	 * @param parentBo
	 * @param childBO
	 * @param relBo
	 * @param bIsTraceEnabled
	 */
	public abstract void addParentChildInfoToInfoManager(BusinessObject parentBo, BusinessObject childBO, Relationship relBo, boolean bIsTraceEnabled);

	/**
	 * Update Phantom information.
	 * @param parentBO
	 * @param bIsParentRoot
	 * @param childBO
	 * @param bIsChildRoot
	 * @param relBO
	 * @param bIsMapping
	 */
	public abstract void updatePhantomInformation(
			BusinessObject parentBO,boolean bIsParentRoot,
			BusinessObject childBO,boolean bIsChildRoot,
			Relationship relBO, boolean bIsMapping);

	
	/**
	 * Synchronize navigation relations.
	 * @param pContext
	 * @param pModeler
	 * @param pInputs
	 * @param pSyncReport
	 * @param pUtilityModeler
	 * @param pMapping
	 * @param bIsSyncLoggerActive
	 * @throws MatrixException
	 */
	public abstract void synchronizeNavigationRelations(Context pContext,
			PLMCoreModelerSession pModeler, VPLMIntegParamObject pInputs,
			SyncReporter pSyncReport, PLMxIntegUtilityModeler pUtilityModeler, Map pMapping,
			boolean bIsSyncLoggerActive) throws MatrixException;

	/**
	 * Synchronize the structures below leaf children.
	 * @param pContext
	 * @param pModeler
	 * @param pUtilityModeler
	 * @param pInputs
	 * @param pSyncReport
	 * @param finalLeafChildList
	 * @param pMapping
	 * @param bIsSyncLoggerActive
	 * @throws MatrixException
	 */
	public abstract void synchronizeStructureBelowLeafChildren(
			Context pContext, PLMCoreModelerSession pModeler,
			PLMxIntegUtilityModeler pUtilityModeler,
			VPLMIntegParamObject pInputs,
			SyncReporter pSyncReport,
			Set<BusinessObject> finalLeafChildList, Map pMapping, boolean bIsSyncLoggerActive) throws MatrixException;

}
