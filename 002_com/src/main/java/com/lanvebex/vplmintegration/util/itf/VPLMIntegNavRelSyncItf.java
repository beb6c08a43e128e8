package com.lanvebex.vplmintegration.util.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Contract for synchronizing and publishing navigation relationships between a parent and a child.
 * Each call gets the session, parameters and reporter.
 */
public interface VPLMIntegNavRelSyncItf {

	/**
	 * Parent context maps each relationship to a list of relationships, and one child is given.
	 * The other overload maps relationships to strings instead.
	 */
	public abstract void synchronize(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, SyncReporter reporter,
			Map<Relationship, List<Relationship>> parentContext,
			BusinessObject child, Map objTable) throws MatrixException;

	public abstract void synchronize(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, SyncReporter reporter,
			Map<Relationship, List<String>> parentsNamePolicy, Map table)
			throws MatrixException;

	public abstract Map publish(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, SyncReporter reporter,
			BusinessObject parent, BusinessObject child,
			List<Relationship> linkContext, int cxtIndex,
			BusinessObject parentObj, BusinessObject childObj, Map objTable)
			throws MatrixException;

	/**
	 * Overloads at this line and the next differ only in the link context: an ordered list here, a
	 * map from relationship to integer there.
	 */
	public abstract Map publish(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, SyncReporter reporter,
			BusinessObject parent, BusinessObject child,
			List<Relationship> linkContext, int cxtIndex,
			PLMxReferenceEntity parentRef, PLMxReferenceEntity childRef,
			Map<String, String> linkInfo, int linkType, Map objTable)
			throws MatrixException;

	public abstract Map publish(Context context, PLMCoreModelerSession ses,
			VPLMIntegParamObject param, SyncReporter reporter,
			BusinessObject parent, BusinessObject child,
			Map<Relationship, Integer> linkContext, int cxtIndex,
			PLMxReferenceEntity parentRef, PLMxReferenceEntity childRef,
			Map<String, String> linkInfo, int linkType, Map objTable)
			throws MatrixException;

}
