/*
 * Supplies a no-op version of the NavRel synchronizer interface. Each of the three publish
 * overloads returns null without reading its arguments. Both synchronize overloads return without
 * touching the database, the reporter or the sync data map. The factory in this package returns it
 * for objects that match none of its type checks, so callers always get a synchronizer object.
 */
package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegNavRelSyncItf;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Default NavRel synchronizer which publishes
 * and synchronizes nothing
 * 
 *
 */
public class VPLMIntegNavRelSynchronizerDefault extends VPLMIntegNavRelSynchronizer implements VPLMIntegNavRelSyncItf {

	/**
	 * This is the overload that takes the relationship list and the parent and child business
	 * objects. It builds no result table, so whoever reads the returned Hashtable gets null.
	 */
	@Override
	public Hashtable publish(Context context, PLMCoreModelerSession lPLMCoreModelerSession, VPLMIntegParamObject intParamObj, SyncReporter lBulkTraceGenerator, BusinessObject lBusObj_ToBeMoved, BusinessObject lBusObj_WhereUsed, List<Relationship> lRelVList, int iCount, BusinessObject parentSideBO, BusinessObject childSideBO, Map opts) throws MatrixException 
	{
		return null;
	}

	/**
	 * This entity-based overload also takes the attribute map and reuse quantity. Nothing is
	 * published, and null comes back.
	 */
	@Override
	public Hashtable publish(Context context, PLMCoreModelerSession lPLMCoreModelerSession, VPLMIntegParamObject intParamObj, SyncReporter lBulkTraceGenerator, BusinessObject lBusObj_ToBeMoved, BusinessObject lBusObj_WhereUsed, List<Relationship> lRelVList, int iCount, PLMxReferenceEntity parentSideEntity, PLMxReferenceEntity childSideEntity, Map<String, String> mUserStringAttributes2Modify, int reuseQty, Map pSyncData) throws MatrixException 
	{
		return null;
	}

	/**
	 * This variant is keyed by a relationship-to-quantity map. It likewise ignores every argument
	 * and returns null.
	 */
	@Override
	public Hashtable publish(Context context, PLMCoreModelerSession lPLMCoreModelerSession, VPLMIntegParamObject intParamObj, SyncReporter lBulkTraceGenerator, BusinessObject lBusObj_ToBeMoved, BusinessObject lBusObj_WhereUsed, Map<Relationship, Integer> pMpRelv2Quantity, int iCount, PLMxReferenceEntity parentSideEntity, PLMxReferenceEntity childSideEntity, Map<String, String> mUserStringAttributes2Modify, int reuseQty, Map pSyncData) throws MatrixException 
	{
		return null;
	}

	/**
	 * Adds no entries to syncData, so later steps find nothing recorded by this synchronizer.
	 */
	@Override
	public void synchronize(Context pContex, PLMCoreModelerSession plmCoreModSess, VPLMIntegParamObject paramObj, SyncReporter syncReporter, Map<Relationship, List<String>> pMapNavrelRelvs2Connect, Map syncData) throws MatrixException
	{

	}

	@Override
	public void synchronize(Context context, PLMCoreModelerSession lPLMCoreModelerSession, VPLMIntegParamObject intParamObj, SyncReporter lBulkTraceGenerator, Map<Relationship, List<Relationship>> pNavRel2Connect,BusinessObject parentSideBO, Map syncData) throws MatrixException 
	{

	}
}
