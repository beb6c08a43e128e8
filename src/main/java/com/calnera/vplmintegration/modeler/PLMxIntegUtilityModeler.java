package com.calnera.vplmintegration.modeler;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Lookup target for getModelerFromSession by class name. It supplies PLMxMxIntSecurityToken for
 * the modeler's operations.
 * <p>
 * The operations on entities go through the session's life cycle modeler
 * (PLMxLifeCycleOperations). The VPLM control of an entity is its V_isVPLMControlled attribute
 * (TRUE: the VPLM side controls it, FALSE: the Matrix side does).
 */
public class PLMxIntegUtilityModeler extends PLMCoreAbstractModeler {

	private static final String LIFE_CYCLE_MODELER = "com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations";
	private static final String ATTR_VPLM_CONTROLLED = "V_isVPLMControlled";
	private static final String ATTR_TREE_ORDER = "V_TreeOrder";
	private static final String DELETED_REP_INSTANCES = "DELETED_REP_INSTANCES";

	@Override
	protected IPLMSecurityToken getSecurityToken() {
		return PLMxMxIntSecurityToken.token;
	}

	@Override
	public String getModelerPackageName() {
		return "PLMxIntegUtilityModeler";
	}

	@Override
	public String getModelerName() {
		return "PLMxIntegUtilityModeler";
	}

	/**
	 * @return the life cycle modeler of this modeler's session
	 */
	private ILifeCycleOperations lifeCycle() throws MatrixException {
		try {
			return (ILifeCycleOperations) getSession().getModeler(LIFE_CYCLE_MODELER);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	// ------------------------------------------------------------------ identifiers

	/**
	 * Converts Matrix ids (business objects or connections) into PLM identifiers. An id that
	 * matches nothing gives null at its position.
	 */
	public String[] M1IDtoPLMID(List<String> m1Ids) throws MatrixException {
		String[] plmIds = new String[m1Ids.size()];
		for (int i = 0; i < plmIds.length; i++) {
			String m1Id = m1Ids.get(i);
			PLMIDInterface plmId = m1Id == null ? null : PLMIDService.convertToPLMID(m1Id);
			// Without a type the text named no stored object.
			plmIds[i] = plmId == null || plmId.getTypeName() == null ? null : plmId.toPLMQLFormat();
		}
		return plmIds;
	}

	/**
	 * Converts PLM identifiers into Matrix ids: the object, else the connection, with the physical
	 * id of the identifier. An identifier that matches nothing gives null at its position.
	 */
	public String[] PLMIDtoM1ID(List<String> plmIds) throws MatrixException {
		Context context = modelerContext();
		String[] m1Ids = new String[plmIds.size()];
		for (int i = 0; i < m1Ids.length; i++) {
			String plmId = plmIds.get(i);
			if (plmId == null) {
				continue;
			}
			String physicalId = PLMIDService.convertToPLMID(plmId).getPid();
			MQLCommand mql = new MQLCommand();
			if (mql.executeCommand(context, "print bus $1 select $2 dump", physicalId, "id")
					|| mql.executeCommand(context, "print connection $1 select $2 dump", physicalId, "id")) {
				String m1Id = mql.getResult().trim();
				m1Ids[i] = m1Id.isEmpty() ? null : m1Id;
			}
		}
		return m1Ids;
	}

	private Context modelerContext() throws MatrixException {
		try {
			return getContext();
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * @return one row per PLM identifier of an existing entity, every attribute loaded
	 */
	public PLMxJResultSet getProperties(String[] plmIds) throws PLMxModelerException {
		return getProperties(plmIds, null);
	}

	// ------------------------------------------------------------------ VPLM control

	/**
	 * Hands the control of the entity to the other side: a VPLM controlled entity becomes Matrix
	 * controlled and the other way round.
	 */
	public void updateVPLMControl(PLMxEntityDef entity, Map report) throws MatrixException {
		if (entity != null) {
			setVPLMControl(entity, !entity.isVPLMControlled());
		}
	}

	/**
	 * Gives the control of the entity to the VPLM side (iToVPLM) or to the Matrix side, with its
	 * instances when iWithInstances.
	 */
	public void updateVPLMControl(VPLMIntegCollaborationSession iSession, PLMxEntityDef iEntity, boolean iToVPLM,
			Map<String, ?> iSyncParams, boolean iWithInstances) throws MatrixException {
		updateVPLMControl(iSession.getContext(), iSession.getParamObject(), iEntity, iToVPLM, iSyncParams,
				iWithInstances, false);
	}

	/**
	 * Gives the control of the entity to the VPLM side (iToVPLM) or to the Matrix side. With
	 * iWithInstances, a reference's instances and representation instances follow, except the
	 * representation instances listed under DELETED_REP_INSTANCES in iReport.
	 */
	public void updateVPLMControl(Context iContext, VPLMIntegParamObject iParam, PLMxEntityDef iEntity,
			boolean iToVPLM, Map iReport, boolean iWithInstances) throws MatrixException {
		updateVPLMControl(iContext, iParam, iEntity, iToVPLM, iReport, iWithInstances, false);
	}

	/**
	 * As the six-argument form; with iCommit the modeler session is committed afterwards.
	 */
	public void updateVPLMControl(Context iContext, VPLMIntegParamObject iParam, PLMxEntityDef iEntity,
			boolean iToVPLM, Map iReport, boolean iWithInstances, boolean iCommit) throws MatrixException {
		VPLMIntegTraceUtil.trace(iContext, ">> PLMxIntegUtilityModeler.updateVPLMControl");
		if (iEntity == null) {
			return;
		}
		setVPLMControl(iEntity, iToVPLM);
		if (iWithInstances && iEntity instanceof PLMxReferenceEntity) {
			PLMxReferenceEntity reference = (PLMxReferenceEntity) iEntity;
			for (PLMxRefInstanceEntity instance : reference.getRefInstances()) {
				setVPLMControl(instance, iToVPLM);
			}
			Object deleted = iReport == null ? null : iReport.get(DELETED_REP_INSTANCES);
			for (PLMxRepInstanceEntity repInstance : reference.getRepInstances()) {
				if (!(deleted instanceof Collection && ((Collection) deleted).contains(repInstance.getPLMIdentifier()))) {
					setVPLMControl(repInstance, iToVPLM);
				}
			}
		}
		if (iCommit) {
			try {
				VPLMxIntegrationUtilities.manageCommitSession(iContext, getSession());
			} catch (PLMxModelerException e) {
				throw new MatrixException(e);
			}
		}
	}

	/**
	 * Sets one attribute of the entity.
	 */
	public void updateAttribute(PLMxEntityDef iEntity, String iAttribute, String iValue) throws MatrixException {
		try {
			iEntity.updateAttribute(iAttribute, iValue);
			lifeCycle().updatePublicAttributes(iEntity);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	private void setVPLMControl(PLMxEntityDef entity, boolean toVPLM) throws MatrixException {
		try {
			entity.updateAttribute(ATTR_VPLM_CONTROLLED, toVPLM ? "TRUE" : "FALSE");
			lifeCycle().updatePublicAttributes(entity);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	// ------------------------------------------------------------------ structure

	/**
	 * Creates an instance of iNewChild under the parent of the VPM instance iInstanceRel (a Matrix
	 * connection id of a VPM instance). With iCopyAttributes the new instance takes the attributes
	 * of that instance (not its name), then iAttributes; with iReplace that instance is deleted.
	 * iSourceRel is the Matrix relationship the instance is synchronized from.
	 */
	public PLMxRefInstanceEntity duplicateInstance(Context iContext, PLMCoreModelerSession iSession,
			VPLMIntegParamObject iParam, Relationship iInstanceRel, Relationship iSourceRel,
			PLMxReferenceEntity iNewChild, Map iAttributes, boolean iCopyAttributes, boolean iReplace,
			Map iOptions) throws MatrixException {
		VPLMIntegTraceUtil.trace(iContext, ">> PLMxIntegUtilityModeler.duplicateInstance");
		PLMxRefInstanceEntity template = VPMUtil.loadVPLMInstanceFromRelationship(iContext, iSession, iInstanceRel);
		if (template == null) {
			throw new MatrixException("ERROR: " + iInstanceRel.getName() + " is not a VPM instance");
		}
		return duplicateInstance(iSession, template, iNewChild, iAttributes, iCopyAttributes, iReplace);
	}

	/**
	 * As the form above, with the VPM instance of the connection iInstanceCnx.
	 */
	public PLMxRefInstanceEntity duplicateInstance(VPLMIntegCollaborationSession iCollabSession,
			VPLMBusConnection iInstanceCnx, VPLMBusConnection iSourceCnx, PLMxReferenceEntity iNewChild,
			Map iAttributes, boolean iCopyAttributes, boolean iReplace) throws MatrixException {
		VPLMIntegTraceUtil.trace(iCollabSession.getContext(), ">> PLMxIntegUtilityModeler.duplicateInstance");
		PLMCoreModelerSession session = iCollabSession.getCoreModelerSession();
		PLMxRefInstanceEntity template = iInstanceCnx.getHandlerForVPM(session);
		if (template == null) {
			throw new MatrixException("ERROR: the connection has no VPM instance");
		}
		return duplicateInstance(session, template, iNewChild, iAttributes, iCopyAttributes, iReplace);
	}

	private PLMxRefInstanceEntity duplicateInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity template,
			PLMxReferenceEntity newChild, Map attributes, boolean copyAttributes, boolean replace)
			throws MatrixException {
		try {
			PLMxJResultSet parents = getProperties(new String[] { template.getOwnerPLMIdentifier() });
			if (!parents.next() || !(parents.extractEntityFromRow() instanceof PLMxReferenceEntity)) {
				throw new MatrixException("ERROR: the parent of " + template.getPLMIdentifier() + " is not found");
			}
			PLMxReferenceEntity parent = (PLMxReferenceEntity) parents.extractEntityFromRow();
			Hashtable<String, Object> values = new Hashtable<String, Object>();
			if (copyAttributes) {
				values.putAll(template.getAttributes());
				// the new instance is named after its own child
				values.remove("PLM_ExternalID");
			}
			if (attributes != null) {
				values.putAll(attributes);
			}
			PLMxRefInstanceEntity created = lifeCycle().createRefInstance(parent, newChild, values);
			if (replace) {
				lifeCycle().delete(template);
			}
			return created;
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * Records that iNewInstance replaced iOldInstance, for the reconciliation of the change log.
	 */
	public static void addUserFactsToListForReconciliation(PLMxRefInstanceEntity iOldInstance,
			PLMxRefInstanceEntity iNewInstance, List<Userfact> ioUserFacts) {
		if (iOldInstance != null && ioUserFacts != null) {
			ioUserFacts.add(new Userfact("replace", iOldInstance.getPLMIdentifier(),
					iNewInstance == null ? null : iNewInstance.getPLMIdentifier()));
		}
	}

	/**
	 * Deletes the entity; a deleted representation instance is listed under DELETED_REP_INSTANCES
	 * in iReport.
	 */
	public void delete(Context iContext, PLMxEntityDef iEntity, Map iReport) throws MatrixException {
		VPLMIntegTraceUtil.trace(iContext, ">> PLMxIntegUtilityModeler.delete");
		try {
			lifeCycle().delete(iEntity);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
		if (iEntity instanceof PLMxRepInstanceEntity && iReport != null) {
			Object deleted = iReport.get(DELETED_REP_INSTANCES);
			if (!(deleted instanceof Collection)) {
				deleted = new ArrayList<String>();
				iReport.put(DELETED_REP_INSTANCES, deleted);
			}
			((Collection) deleted).add(iEntity.getPLMIdentifier());
		}
	}

	/**
	 * Sets the tree order of the instance.
	 */
	public void updateTreeOrder(PLMxRefInstanceEntity iInstance, String iTreeOrder) throws MatrixException {
		try {
			iInstance.updateAttribute(ATTR_TREE_ORDER, iTreeOrder);
			lifeCycle().updatePublicAttributes(iInstance);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * Sets the position of the instance: each entry of iPosition is an attribute and its value.
	 */
	public void updatePosition(PLMxRefInstanceEntity iInstance, Map iPosition) throws MatrixException {
		try {
			for (Object entry : iPosition.entrySet()) {
				Map.Entry position = (Map.Entry) entry;
				iInstance.updateAttribute(String.valueOf(position.getKey()), position.getValue());
			}
			lifeCycle().updatePublicAttributes(iInstance);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * @return the PLM identifier of a new version of the reference or representation; its
	 *         instances are carried to the new version
	 */
	public String newVersion(PLMxEntityDef iEntity) throws MatrixException {
		try {
			return lifeCycle().newVersion(iEntity);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * @return the PLM identifier of a copy of the reference named iName
	 */
	public String clone(PLMxReferenceEntity iReference, String iName) throws MatrixException {
		try {
			return lifeCycle().duplicate(iReference, iName);
		} catch (PLMxModelerException e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * @return the PLM identifiers of copies of the entities, each named by the name at its position
	 */
	public String[] cloneLogical(PLMxEntityDef[] iEntities, String[] iNames) throws MatrixException {
		String[] plmIds = new String[iEntities.length];
		for (int i = 0; i < iEntities.length; i++) {
			try {
				plmIds[i] = lifeCycle().duplicate(iEntities[i], iNames[i]);
			} catch (PLMxModelerException e) {
				throw new MatrixException(e);
			}
		}
		return plmIds;
	}

	/**
	 * Brings the object (Matrix id or PLM identifier) out of the first state of its policy, where
	 * it cannot be revised, into the next one.
	 *
	 * @return whether the state changed
	 */
	public boolean changeStateToRevisionable(Context iContext, PLMCoreModelerSession iSession, String iId)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(iContext, ">> PLMxIntegUtilityModeler.changeStateToRevisionable");
		String physicalId = PLMIDService.convertToPLMID(iId).getPid();
		MQLCommand mql = new MQLCommand();
		if (!mql.executeCommand(iContext, "print bus $1 select $2 $3 dump $4", physicalId, "current", "policy", "|")) {
			throw new MatrixException("ERROR: " + iId + " is not found: " + mql.getError());
		}
		String[] currentAndPolicy = mql.getResult().trim().split("\\|", -1);
		String current = currentAndPolicy[0];
		String policy = currentAndPolicy.length > 1 ? currentAndPolicy[1] : "";
		if (policy.isEmpty()
				|| !mql.executeCommand(iContext, "print policy $1 select $2 dump $3", policy, "state", "|")) {
			return false;
		}
		List<String> states = new ArrayList<String>();
		StringTokenizer tokens = new StringTokenizer(mql.getResult().trim(), "|");
		while (tokens.hasMoreTokens()) {
			states.add(tokens.nextToken().trim());
		}
		if (states.size() < 2 || !states.get(0).equals(current)) {
			return false;
		}
		if (!mql.executeCommand(iContext, "modify bus $1 current $2", physicalId, states.get(1))) {
			throw new MatrixException("ERROR: " + iId + " cannot be brought to " + states.get(1) + ": " + mql.getError());
		}
		return true;
	}
}
