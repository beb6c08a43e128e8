package com.calnera.vplmintegration.util;
import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgOptionEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationValueEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.config.utilities.PLMxCfgComputeExpressionPersistenceData.CfgVariableEntities;
import com.lanvebex.vplm.interfaces.lifecycle.ILifeCycleOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Sync for configuration :
 * 
 * 
 * This contains only static method
 */
public final class VPLMxIntegConfigUtilities {

	/**
	 * Creates the expression context mapping used to create a configuration rule.
	 * @param pContext
	 * @param pSession
	 * @param pEnvironment
	 * @param ipSyncObjectList
	 * @param pEffectiveOnly Selects the error raised when a port has no configuration key:
	 *				 True for the effectivity message, false for the query message.
	 * @return A key/value map which maps the diversity variable identified by its configuration key to the
	 *			CfgVariable object (which contains the corresponding port).
	 */
	public static Map<String, CfgVariableEntities> createExpressionContextMapping(	Context				pContext,
			PLMCoreModelerSession		pSession,
			PLMxCfgEnvironment			pEnvironment,
			Map<String,Object>			ipSyncObjectList,
			boolean pEffectiveOnly
	) throws MatrixException {
		Map<String,CfgVariableEntities> expressionContextMapping = new Hashtable<String,CfgVariableEntities>();
		String vsIdentifier = pEnvironment.getVS().getPLMIdentifier();

		// We load the corresponding references and cache them.
		PLMxReferenceEntity configRef = null;

		IConfigLoadingServices modeler = null;
		try {
			modeler = (IConfigLoadingServices) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		PLMxRefInstanceEntity[] optionPLMReferences = modeler.getOptionUsages(pEnvironment, pSession);
		PLMxRefInstanceEntity[] specPLMReferences = modeler.getSpecificationUsages(pEnvironment, pSession);
		PLMxRefInstanceEntity[] serialPLMReferences = modeler.getSerialUsages(pEnvironment, pSession);
		// The map is keyed by usage PLM identifier, so the same usage returned by several queries
		// is kept once, with the last one put winning.
		Map<String,PLMxRefInstanceEntity> existingPLMRefUsages = new Hashtable<String,PLMxRefInstanceEntity>();
		if (optionPLMReferences != null) {
			for (int i=0; i<optionPLMReferences.length; i++) {
				existingPLMRefUsages.put(optionPLMReferences[i].getPLMIdentifier(), optionPLMReferences[i]);
			}
		}
		if (specPLMReferences != null) {
			for (int i=0; i<specPLMReferences.length; i++) {
				existingPLMRefUsages.put(specPLMReferences[i].getPLMIdentifier(), specPLMReferences[i]);
			}
		}
		if (serialPLMReferences != null) {
			for (int i=0; i<serialPLMReferences.length; i++) {
				existingPLMRefUsages.put(serialPLMReferences[i].getPLMIdentifier(), serialPLMReferences[i]);
			}
		}
		// add the usages newly added to complete the rule
		@SuppressWarnings("unchecked")
		Map<String,VPLMIntegSyncHashMapEntry> stringHashMap = (Map<String,VPLMIntegSyncHashMapEntry>) ipSyncObjectList.get("StringHashMapKey");
		// This fails if the sync map has no "StringHashMapKey" entry.
		for (VPLMIntegSyncHashMapEntry aEntry : stringHashMap.values()) {
			PLMxEntityDef aPLMComp = aEntry.getEntity();
			if (aPLMComp instanceof PLMxRefInstanceEntity) {
				PLMxRefInstanceEntity pRef = (PLMxRefInstanceEntity)aPLMComp;
				// Only usages owned by the environment's VS are taken from the sync list. They
				// replace a loaded usage that has the same PLM identifier.
				if (pRef.getOwnerPLMIdentifier().equals(vsIdentifier)) {
					existingPLMRefUsages.put(pRef.getPLMIdentifier(), pRef);
				}
			}
		}
		for (PLMxRefInstanceEntity pRef : existingPLMRefUsages.values()) {
			String refId = pRef.getRefPLMIdentifier();
			configRef = null;
			//Cache check
			boolean	cached = false;
			// Values of the sync map may be a single entry or a List of entries. A match inside a
			// List does not stop this outer scan, so a later match in another value replaces
			// configRef.
			for (Object anObj : stringHashMap.values()) {
				boolean	mustExit = false;
				boolean	found = false;
				List<VPLMIntegSyncHashMapEntry> entryList = null;
				if (anObj instanceof VPLMIntegSyncHashMapEntry) {
					entryList = new ArrayList<VPLMIntegSyncHashMapEntry>();
					entryList.add((VPLMIntegSyncHashMapEntry) anObj);
					mustExit = true;
				} else if (anObj instanceof List) {
					entryList = (List<VPLMIntegSyncHashMapEntry>)anObj;
				}

				if (entryList != null) {
					for (VPLMIntegSyncHashMapEntry aEntry : entryList) {
						PLMxEntityDef aPLMComp = aEntry.getEntity();
						if (aPLMComp instanceof PLMxReferenceEntity) {
							PLMxReferenceEntity aConfigRef = (PLMxReferenceEntity)aPLMComp;
							if (aConfigRef.getPLMIdentifier().equals(refId)) {
								configRef = aConfigRef;
								cached = true;
								found = true;
								break;
							}
						}
					}
					// A single entry ends the search only when it matches.
					if (mustExit && found) {
						break;
					}
				}
			}
			boolean loaded = false;
			if (!cached) {
				// We have to load the reference.
				configRef = modeler.loadConfigRefWithProtectedAttributes(refId, pSession);
				loaded = true;
			}
			// A reference that is neither in the sync list nor loadable by the modeler aborts the
			// whole mapping.
			if (configRef == null) {
				// KO
				throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
			}
			if (!cached && !loaded) {
				// KO
				throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
			} else {
				// OK, we have the reference.
				// We will now load the associated ports
				boolean portsFound = false;
				PLMxReferenceEntity finalRefData = configRef; 
				PLMxReferenceEntity fullRef = modeler.getPortsOnConfigRef(finalRefData, pSession);
				// A null result skips the port loop, and the mapping for this reference comes only
				// from the sync-list ports or the reference itself.
				if (fullRef != null) {
					PLMxPortEntity[] ports = fullRef.getPorts();
					if (ports != null) {
						portsFound = true;
						for (int i = 0; i < ports.length; i++) {
							// Reload the port to read its attributes.
							PLMxPortEntity port = VPMUtil.loadVPLMPortFromPLMID(pContext, pSession, ports[i].getPLMIdentifier());
							// BigInteger reads the key bytes as big-endian two's complement, so
							// {0x01, 0x00} gives "256" and {(byte)0xFF} gives "-1". This decimal
							// string is the key of the returned map.
							byte[] key = (byte[]) port.getAttributes().get("V_CfgKey");
							expressionContextMapping.put(new BigInteger(key).toString(), 
									new CfgVariableEntities(true, port, fullRef, pRef));
						}
					}
				}
				// Ports already in the sync list and owned by this reference are added after the
				// loaded ones. When a port has the same configuration key, it replaces the loaded
				// port's mapping.
				for (VPLMIntegSyncHashMapEntry aEntry : (Collection<VPLMIntegSyncHashMapEntry>)((Map<String,?>) ipSyncObjectList.get("StringHashMapKey")).values()) {
					if (!(aEntry.getEntity() instanceof  PLMxPortEntity)) {
						continue;
					}
					PLMxPortEntity pPort = (PLMxPortEntity) aEntry.getEntity();
					Object ownerRef = pPort.getOwner();
					// Each port in the sync list resets portsFound, so after this loop the flag
					// reflects only the last port examined. It keeps the value from the loaded
					// ports only when the sync list holds no port.
					if (!ownerRef.equals(refId)) {
						portsFound = false;
					} else {
						portsFound = true;
						byte[] key = (byte[]) pPort.getAttributes().get("V_CfgKey");
						// A port in the sync list must carry a configuration key. The message
						// depends on pEffectiveOnly: effectivity when true, query when false.
						if (key == null) {
							if (pEffectiveOnly) {
								throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.DiversityOnlyForEff", null));
							} else {
								throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.DiversityOnlyForQry", null));
							}
						}
						expressionContextMapping.put(new BigInteger(key).toString(), 
								new CfgVariableEntities(true, pPort, fullRef, pRef));

					}
				}
				// When portsFound is false, the reference's own V_CfgKey stands in for the
				// variable. It is stored with the false flag and a null port.
				if (!portsFound && fullRef != null) {
					byte[] key = (byte[]) fullRef.getAttributes().get("V_CfgKey");
					expressionContextMapping.put(new BigInteger(key).toString(), 
							new CfgVariableEntities(false, null, fullRef, pRef));

				}
			}
		}
		return expressionContextMapping;
	}
	
	/**
	 * Creates the evolution serial for the given business object.
	 * @param pContext
	 * @param pSession
	 * @param iEvolution
	 * @param loadVPMexternalID
	 * @param ipSyncObjectList
	 * @param projectionInstanceRole
	 * @return the created serial
	 * @throws MatrixException
	 */
	public	static		PLMxCfgSerialEntity		createEvolutionSerial(	Context					pContext,
			PLMCoreModelerSession	pSession,
			BusinessObject			iEvolution,
			String					loadVPMexternalID,
			Map<String,Object>		ipSyncObjectList,
			String					projectionInstanceRole
	) throws MatrixException {
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		// We have to create an evolution serial.
		Hashtable serialAttributes = new Hashtable();
		// We put the external ID.
		serialAttributes.put("PLM_ExternalID", loadVPMexternalID);
		// We fill the VPDM "description" from the evolution's description.
		serialAttributes.put("V_description", iEvolution.getDescription(pContext));
		// We put the serial's range.
		IConfigOperations.CfgSerialValue low = new IConfigOperations.CfgSerialValue(1);
		IConfigOperations.CfgSerialValue high = new IConfigOperations.CfgSerialValue(1);
		// The serial range runs from 1 to positive infinity.
		high.setPosInf();
		PLMxCfgSerialEntity serial = modeler.createSerial(	pSession, low, high, serialAttributes);
		if (serial == null) {
			throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorSys.SynchSerialFailed", null)); 
		} else {
			VPLMIntegSyncHashMapEntry syncEntryComp = new VPLMIntegSyncHashMapEntry("VPLM Projection", serial.getEntity(),
					"VPLMInteg-ProjectionRole", projectionInstanceRole);
			// The serial is recorded against the evolution with the projection role, so later
			// steps can find it in the sync list.
			addResultHashEntry(pContext, ipSyncObjectList, iEvolution, syncEntryComp);
		}
		return serial;
	}

	/**
	 * Creates the evolution inclusion rule for the given business object.
	 * @param pContext
	 * @param pSession
	 * @param iEvolution
	 * @param loadVPMexternalID
	 * @param ipSyncObjectList
	 * @param environment
	 * @param ruleDescription
	 * @param ruleExpression
	 * @return the created inclusion rule
	 * @throws MatrixException
	 */
	public	static		PLMxCfgInclusionRuleEntity		createEvolutionRule(	Context				pContext,
			PLMCoreModelerSession	pSession,
			BusinessObject			iEvolution,
			String					loadVPMexternalID,
			Map<String,Object>		ipSyncObjectList,
			PLMxCfgEnvironment		environment,
			String					ruleDescription,
			String					ruleExpression
	) throws MatrixException {
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		Hashtable ruleAttributes = new Hashtable();
		// We put the external ID.
		ruleAttributes.put("PLM_ExternalID", loadVPMexternalID);
		// We put the rule's description and expression.
		PLMxCfgInclusionRuleEntity rule = modeler.createInclusionRule(	pSession, environment, ruleAttributes,
				createExpressionContextMapping(pContext, pSession, environment, ipSyncObjectList, true),
				ruleDescription,ruleExpression);
		if (rule == null) {
			// KO
			throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorSys.SynchRuleFailed", null)); 
		} else {
			// The rule is registered in the sync list under the evolution's object id before the
			// report line is added.
			MatrixUtil.processSyncHashMapEntry(ipSyncObjectList, iEvolution.getObjectId(), new VPLMIntegSyncHashMapEntry("VPLM Projection", rule.getEntity(), false));
			fillSynchReport(pContext, ipSyncObjectList, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.RuleCreated", (String) rule.getEntity().getAttributes().get("PLM_ExternalID"));
		}
		return rule;
	}
	
	/**
	 * Creates a rule context expression of the form:
	 * 
	 * optionName[revisionNumber]
	 *
	 * @param pContext the ENOVIA <code>Context</code> for the operation.
	 * @param optionId Id of the context option
	 * @param configOptionRevisionId Id of the object whose revision number is used. 
	 * @return A String containing the expression.
	 * @throws MatrixException 
	 */
	public static String createRuleContextExpression(Context pContext, String optionId,
			String configOptionRevisionId) throws MatrixException {
		BusinessObject option = new BusinessObject(optionId);
		option.open(pContext);
		BusinessObject configOptionRevision = new BusinessObject(configOptionRevisionId);
		configOptionRevision.open(pContext);
		String revisionIdentifier = VPLMxIntegrationUtilities.getRevisionNumber(pContext, configOptionRevision);
		// For an option named "Engine" and a revision number "2", this gives "Engine[2]".
		String context = option.getName() + "[" + revisionIdentifier + "]";
		return context;
	}
	
	/**
	 * Creates a rule constraint expression.
	 * 
	 * @param description Contains a map which keys are path components to the variable. The value of the 
	 * 		map is a List of Strings, each appended in brackets after the key.
	 * 		Entries are joined with " & ".
	 * @return A String containing the expression.
	 */
	private static String createRuleConstraintExpression(Map<String, List<String>> description)
	{
		/* Transforms the map into an expression using a very simple format:
		 * <path>[<selected content value>]
		 */
		StringBuilder expression = new StringBuilder();
		// For {"A/B" -> ["x", "y"], "C" -> ["z"]} this gives "A/B[x][y] & C[z]". The order follows
		// the map's iteration order.
		for (Map.Entry<String,List<String>> contentPathData : description.entrySet())
		{
			// The separator goes only between entries, so an empty map gives "". A key with an
			// empty value list is written alone.
			if (expression.length() != 0)
			{
				expression.append(" & ");
			}
			expression.append(contentPathData.getKey());
			// Add the values.
			for (String value : contentPathData.getValue())
			{
				expression
					.append('[')
					.append(value)
					.append(']');
			}
		}
		return expression.toString();
	
	}

	/**
	 * Copies attributes from a VPLM reference to VPLM configuration reference.
	 * @param pContext
	 * @param pSession
	 * @param pVPLMParamObject
	 * @param iCloneFrom
	 * @param iCloneTo
	 * @param iCfgRefEntity If no configuration reference is provided (null), it will 
	 *			be loaded from iCloneTo.
	 * @param pSynchronize <code>true</code> to check the attributes with the synchronization rules,
	 *			<code>false</code> to check them as VS content.
	 * @return <code>true</code> if attributes had to be updated.
	 * @throws MatrixException If one error occurred during the copy or the update.
	 */
	public static boolean copyAttributestoVPLMConfigRef(Context pContext,
			PLMCoreModelerSession pSession,
			VPLMIntegParamObject pVPLMParamObject, 
			BusinessObject iCloneFrom,
			BusinessObject iCloneTo,
			PLMxReferenceEntity iCfgRefEntity, 
			boolean pSynchronize) throws MatrixException {
		PLMxReferenceEntity targetRef;
		boolean modified = false;

		Hashtable<String,Object> attributesToUpdate = new Hashtable<String,Object>();

		// pSynchronize selects the comparison rules. Both branches fill attributesToUpdate with
		// only the attributes that differ.
		if (pSynchronize) {
			checkAttributesToModify(pContext, pVPLMParamObject, iCloneFrom,
					iCloneTo, attributesToUpdate);
		} else {
			checkAttributesToModifyForVSContent(pContext, iCloneFrom, iCloneTo, attributesToUpdate);
		}
		// When nothing differs, no reference is loaded and nothing is written, and false is
		// returned.
		if (!attributesToUpdate.isEmpty()) {
			modified = true;
			if (iCfgRefEntity == null) {
				PLMxReferenceEntity finalRefData = VPMUtil.loadVPLMReference(pContext, pSession, iCloneTo); 
				targetRef = finalRefData;
			} else {
				targetRef = iCfgRefEntity;
			}
			// These calls only change the in-memory entity. A failure on any attribute aborts
			// before updatePublicAttributes, so none of the changes are persisted.
			for (Map.Entry<String, Object> anAttribute : attributesToUpdate
					.entrySet()) {
				try {
					targetRef.updateAttribute(anAttribute.getKey(),
					anAttribute.getValue());
				} catch (PLMxModelerException e1) {
					throw new MatrixException(getErrorMessage(
							pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
				}
			}
			// Physical update of the attributes
			try {
				ILifeCycleOperations modeler = (ILifeCycleOperations) pSession
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				// This call writes the in-memory attribute changes to the database.
				modeler.updatePublicAttributes(targetRef);
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(pContext,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
			}
		}
		return modified;
	}

	/**
	 * Copies attributes from a VPLM option to VPLM configuration option.
	 * @param pContext
	 * @param pSession
	 * @param iCloneFrom
	 * @param iCloneTo
	 * @param iCfgOptionEntity If no configuration option is provided (null), it will 
	 *			be loaded from the port being cloned.
	 * @return <code>true</code> if attributes had to be updated.
	 * @throws MatrixException If one error occurred during the copy or the update.
	 */
	public static boolean copyAttributestoVPLMConfigOption(Context pContext,
			PLMCoreModelerSession pSession,
			BusinessObject iCloneFrom,
			BusinessObject iCloneTo,
			PLMxCfgOptionEntity iCfgOptionEntity) throws MatrixException {
		PLMxCfgOptionEntity optionData;
		boolean modified = false;
		Hashtable<String,Object> attributesToUpdate = new Hashtable<String,Object>();

		checkAttributesToModifyForVSContent(pContext, iCloneFrom, iCloneTo, attributesToUpdate);

		// The port is loaded only when something has to change and no option entity was passed in.
		if (!attributesToUpdate.isEmpty()) {
			modified = true;
			if (iCfgOptionEntity == null) {
				PLMxPortEntity finalPortData = VPMUtil.loadVPLMPort(pContext, pSession, iCloneTo);
				// The loaded port is wrapped as an option entity so its attributes can be updated
				// the same way.
				optionData = new PLMxCfgOptionEntity(finalPortData);
			} else {
				optionData = iCfgOptionEntity;
			}

			for (Map.Entry<String, Object> anAttribute : attributesToUpdate.entrySet()) {
				try {
					optionData.getEntity().updateAttribute(anAttribute.getKey(),
							attributesToUpdate.get(anAttribute.getKey()));
				} catch (PLMxModelerException e1) {
					throw new MatrixException(getErrorMessage(
							pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
				}
			}

			// Physical update of the attributes
			try {
				ILifeCycleOperations modeler = (ILifeCycleOperations) pSession
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				modeler.updatePublicAttributes(optionData.getEntity());
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(pContext,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
			}
		}

		return modified;
	}
	
	/**
	 * Copies attributes from a VPLM spec value to VPLM configuration spec value.
	 * @param pContext
	 * @param pSession
	 * @param iCloneFrom
	 * @param iCloneTo
	 * @param iCfgSpecEntity If no configuration spec value is provided (null), it will 
	 *			be loaded from the port being cloned.
	 * @return <code>true</code> if attributes had to be updated.
	 * @throws MatrixException If one error occurred during the copy or the update.
	 */
	public static boolean copyAttributestoVPLMConfigSpecValue(Context pContext,
			PLMCoreModelerSession pSession,
			BusinessObject iCloneFrom,
			BusinessObject iCloneTo,
			PLMxCfgSpecificationValueEntity iCfgSpecEntity) throws MatrixException {
		PLMxCfgSpecificationValueEntity specValueData;
		boolean modified = false;

		Hashtable<String,Object> attributesToUpdate = new Hashtable<String,Object>();

		checkAttributesToModifyForVSContent(pContext, iCloneFrom, iCloneTo, attributesToUpdate);

		if (!attributesToUpdate.isEmpty()) {
			modified = true;
			if (iCfgSpecEntity == null) {
				PLMxPortEntity finalPortData = VPMUtil.loadVPLMPort(pContext, pSession, iCloneTo);
				// The loaded port is wrapped as a specification value entity so its attributes can
				// be updated the same way.
				specValueData = new PLMxCfgSpecificationValueEntity(finalPortData);
			} else {
				specValueData = iCfgSpecEntity;
			}

			for (Map.Entry<String, Object> anAttribute : attributesToUpdate
					.entrySet()) {
				try {
					specValueData.getEntity().updateAttribute(anAttribute.getKey(),
					anAttribute.getValue());
				} catch (PLMxModelerException e1) {
					throw new MatrixException(getErrorMessage(
							pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
				}
			}

			// Physical update of the attributes
			try {
				ILifeCycleOperations modeler = (ILifeCycleOperations) pSession
						.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
				modeler.updatePublicAttributes(specValueData.getEntity());
			} catch (Exception e) {
				throw new MatrixException(getErrorMessage(pContext,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
			}
		}
		return modified;
	}
	
	
	/**
	 * Removes an existing VPDM effectivity from VPM
	 * 
	 * @param pContext
	 * @param pSession
	 * @param extendedEffectivityConnId
	 * @param installationEntity
	 * @throws MatrixException 
	 */
	public static void removeVPMEffectivity(Context pContext,
			PLMCoreModelerSession pSession, String extendedEffectivityConnId,
			PLMxRefInstanceEntity installationEntity) throws MatrixException {
		
		// The connection is loaded before the modeler is fetched. A missing connection fails with
		// the load-connection error.
		PLMxConnectionEntity connEntity = VPMUtil.loadVPLMConnection(pContext, pSession, extendedEffectivityConnId);
		if (connEntity == null) {
			throw new MatrixException(getErrorMessage(pContext,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
		}
		
		// We get the configuration modeler.
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) pSession
					.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e2) {
			throw new MatrixException(getErrorMessage(pContext,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (modeler == null) {
			throw new MatrixException(getErrorMessage(pContext,
					VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		// We have to delete the effectivity.
		PLMxCfgEffectivityEntity pEffectivityEntity = new PLMxCfgEffectivityEntity(connEntity);
		modeler.deleteEffectivity(pSession,pEffectivityEntity, installationEntity);
		
	}
	

	/**
	 * Deletes a configuration product, unless a VPLM controlled instance links it.
     *
	 * @param pContext the ENOVIA <code>Context</code> for the operation.
	 * @param pSession
	 * @param iProductRefData The existing product ref entity on the VS.
	 * @param productId Id of the product business object.
	 * @param pSyncObjectList Table containing all synchronized objects (will be updated by this method).
	 * @throws MatrixException 
	 */
	public static void deletePublishedRoot(Context pContext,
			PLMCoreModelerSession pSession, PLMxReferenceEntity iProductRefData,
			String productId, Map<String,Object> pSyncObjectList) throws MatrixException {

		// We check if there are established connections to this product
		// and we have to prevent this as we won't be able to manage it.
		
		// find the name of the product
		String externalId = runMQLCommand(pContext, "print bus $1 select name dump;", productId);
		// We retrieve all the related objects.
		StringTokenizer refs = getInstancesIDsFromRefInDB(pContext, iProductRefData, true);
		// The true argument is passed to getInstancesIDsFromRefInDB. Each token here is read as a
		// connection id.
		while (refs.hasMoreTokens()) {
			// We analyse each connection.
			String connId = (String) refs.nextToken();
			// "%" separates the three selected values so they can be split back in order:
			// controlled flag, from ID, to ID.
			String getData = runMQLCommand(pContext, "print connection $1 select $2 $3 $4 dump $5;", connId,
					"attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED + "]",
					"from.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]",
					"to.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "]", "%");

			StringTokenizer relData = new StringTokenizer(getData,"%");
			// StringTokenizer drops empty fields. An empty attribute value leaves fewer than three
			// tokens and raises the MQL error, not a misaligned read.
			if (relData.countTokens() < 3) {
				throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
			}
			String isVplmControlled = (String) relData.nextToken();
			String fromExternalID = (String) relData.nextToken();
			String toExternalID = (String) relData.nextToken();

			// We analyse if the connection is concerning the VPM (from or to).
			if (!"FALSE".equals(isVplmControlled)) {
				// The product name read above is compared with the external IDs at both ends. The
				// error message names the instance at the other end.
				if (externalId.equals(fromExternalID)) {
					// Strong link on the product => we can't delete it.
					String[] substituteStrings = new String[2];
					substituteStrings[0] = externalId;
					substituteStrings[1] = toExternalID;
					throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwned", substituteStrings));
				} else if (externalId.equals(toExternalID)) {
					// Strong link on the product => we can't delete it.
					String[] substituteStrings = new String[2];
					substituteStrings[0] = externalId;
					substituteStrings[1] = fromExternalID;
					throw new MatrixException(getErrorMessage(pContext, "emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwning", substituteStrings));
				}
				// else,  nothing to do, the weak link on VPM will be broken. 
			}
			// else, nothing to do, the weak link on VPM will be broken.
		}

		IConfigOperations configModeler = null; 
		try {
			configModeler = (IConfigOperations) pSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception e) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}
		if (configModeler == null) {
			throw new MatrixException(getErrorMessage(pContext, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)); 
		}
		// We can delete safely the product.
		configModeler.deleteProduct(iProductRefData);
		
		// The size is stored as a String.
		pSyncObjectList.put("prodSize", String.valueOf(1));
		// Report management.
		fillSynchReport(pContext,pSyncObjectList, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductDeleted", (String) iProductRefData.getAttributes().get("PLM_ExternalID"));

	}

}
