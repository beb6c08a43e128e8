package com.lanvebex.vplmintegration.util.itf;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.HashMap;
import java.util.Hashtable;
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


	/**
	 * Publishes, for each navigation relationship of the map, as many instances as its quantity
	 * between the references of the parent and child objects it is paired with, through the
	 * quantity-map overload above. The instance numbers go on from one relationship to the next.
	 * 
	 * @param collabSession the session of the run
	 * @param parent the object the navigation relationships leave
	 * @param child the child object, null when unknown
	 * @param linkContext navigation relationship to (parent reference object, (child reference object, quantity))
	 * @param cxtIndex quantity multiplier given to the overload above
	 * @param linkInfo attributes of the instances, null for none
	 * @param linkType first instance number
	 * @return the result of the last publication, MAX_INST_NUM holding the next free instance number
	 */
	public default Map publish(VPLMIntegCollaborationSession collabSession,
			VPLMBusObject parent, VPLMBusObject child,
			Map<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> linkContext, int cxtIndex,
			Map<String, String> linkInfo, int linkType)
			throws VPLMIntegException {
		Map result = new Hashtable();
		int maxInstNumber = linkType;
		try {
			BusinessObject parentBO = (null == parent) ? null : parent.getHandlerForADK();
			BusinessObject childBO = (null == child) ? null : child.getHandlerForADK();
			for (Map.Entry<VPLMBusConnection, Map.Entry<VPLMBusObject, Map.Entry<VPLMBusObject, Integer>>> link : linkContext.entrySet()) {
				Map<Relationship, Integer> relQuantity = new HashMap<Relationship, Integer>(1);
				relQuantity.put(new Relationship(link.getKey().getIdForADK()), link.getValue().getValue().getValue());
				PLMxReferenceEntity parentRef = link.getValue().getKey().getHandlerForVPM(collabSession.getCoreModelerSession());
				PLMxReferenceEntity childRef = link.getValue().getValue().getKey().getHandlerForVPM(collabSession.getCoreModelerSession());

				Map linkResult = publish(collabSession.getContext(), collabSession.getCoreModelerSession(),
						collabSession.getParamObject(), collabSession.getReporter(), parentBO, childBO, relQuantity,
						cxtIndex, parentRef, childRef, linkInfo, maxInstNumber, collabSession.getResultHash());
				if (null != linkResult) {
					result.putAll(linkResult);
					Object nextInstNumber = linkResult.get("MAX_INST_NUM");
					if (nextInstNumber instanceof Integer)
						maxInstNumber = ((Integer) nextInstNumber).intValue();
				}
			}
		} catch (MatrixException e) {
			throw (e instanceof VPLMIntegException) ? (VPLMIntegException) e : new VPLMIntegException(e);
		}
		return result;
	}

}
