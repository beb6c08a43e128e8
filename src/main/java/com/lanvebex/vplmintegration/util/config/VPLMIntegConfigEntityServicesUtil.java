/*
 * Static helpers that read and write configuration data (effectivity expressions, attached models,
 * criteria models and enabled criteria) on PLM instances and EBOM connections. They go through
 * configuration navigation and authoring modelers obtained from factories for the given session,
 * or through the ECC sync abstraction. The class keeps no state beyond constants. Most methods
 * write the same trace marker on entry and exit so trace lines pair up, and most rewrap any
 * failure as MatrixException.
 */
package com.lanvebex.vplmintegration.util.config;

import com.lanvebex.vplm.config.authoring.factory.ConfigurationAuthoringFactory;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IConfiguredEntityAuthoringModeler;
import com.lanvebex.vplm.config.authoring.interfaces.modeler.IFilterableAuthoringModeler;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IConfiguredEntityNavModeler;
import com.lanvebex.vplm.config.nav.interfaces.modeler.IFilterableNavModeler;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncECCModelerAbstraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Final, with a private constructor, so it is used only through its static methods.
 */
public final class VPLMIntegConfigEntityServicesUtil {
	/** key to access XML Expression */
	private static final String XML_EXPRESSION = "xmlExpression";
	/** Key to access XML Dictionary */
	public static final String XML_DICTIONARY = "xmlDictionary";
	/**
	 * Thrown when a factory returns no modeler. Because it is raised inside a try, the catch below
	 * wraps it again in a second MatrixException.
	 */
	private static final String SEVERE_CANNOT_ACCESS_CONFIG_MODELER  = "Cannot access to Configuration Modeler.";

	private VPLMIntegConfigEntityServicesUtil() {}


	/**
	 * Get Referenced models on EBOM structure
	 * @param context
	 * @param pUtilityModeler
	 * @param boRoot
	 * @return
	 * @throws MatrixException
	 */
	public static Set<String> getReferencedModels(Context context,PLMxIntegUtilityModeler pUtilityModeler, BusinessObject boRoot) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getReferencedModels");

		IVPLMSyncECCModelerAbstraction lECC = ECCSyncAbstractionFactory.getECCSyncAbstraction();

		// getCurrentModelsInStructure at the next step takes no arguments, so it depends on what
		// this call leaves in lECC. This call must come first. Any failure here is rethrown as
		// MatrixException.
		try {
			DomainObject boLCTRoot = new DomainObject(boRoot);
			boLCTRoot.open(context);
			lECC.storeCurrentEffectivity(context, boLCTRoot, 1);
		} catch (Exception e) {
			throw new MatrixException(e);
		}

		List<String> referencesModelsIDs = lECC.getCurrentModelsInStructure();

		List<String> referencesModels = new ArrayList<>(referencesModelsIDs.size());
		// Each model reference from ECC is resolved through a BusinessObject to its object id. The
		// whole list is then converted to PLM IDs in one batch call.
		for (String modelId : referencesModelsIDs) {
			referencesModels.add(new BusinessObject(modelId).getObjectId(context));
		}

		String[] referencedModelsPLMIDs=pUtilityModeler.M1IDtoPLMID(referencesModels);

		// Collecting into a Set drops duplicates: if two model object ids yield the same PLM ID,
		// the result holds one entry.
		Set<String> lReferencedModels= new HashSet<>(referencedModelsPLMIDs.length);
		for(String modelPLMID: referencedModelsPLMIDs){
			lReferencedModels.add(modelPLMID);
		}

		// There is no finally here, so this exit trace is skipped when an exception is thrown
		// above.
		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getReferencedModels");
		return lReferencedModels;
	}

	/**
	 * Returns the list of attached model Ids of a context instance
	 *
	 * @param context
	 * @param plmSession
	 * @param pInstanceId
	 * @return
	 * @throws MatrixException
	 */
	public static Set<String> getAttachedModelIds(Context context, PLMCoreModelerSession plmSession, String pInstanceId) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getAttachedModelIds");

		try {

			// Returned empty rather than null when the navigator reports no attached models.
			Set<String> attachedModelsId = new HashSet<>();

			IConfiguredEntityNavModeler configEntityNavigator = new ConfigurationNavFactory().getConfiguredEntityNavModeler(plmSession);
			if (configEntityNavigator == null) {
				throw new MatrixException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
			}

			List<String> attachedModels = configEntityNavigator.getAttachedModels(context, pInstanceId);
			if (attachedModels != null) {
				attachedModelsId.addAll(attachedModels);
			}

			return attachedModelsId;

		} catch (Exception e) {
			throw new MatrixException(e);
		} finally {
			// The finally block writes the exit trace even when the lookup fails.
			VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getAttachedModelIds");
		}

	}


	/**
	 * Reads the validated effectivity of a relationship, identified by bomBO.toString(). Returns
	 * null when the ECC layer gives no map or the map has no expression entry.
	 */
	public static String getEffectivityInformationForECC(Context pContext, Relationship bomBO) throws MatrixException{

		VPLMIntegTraceUtil.trace(pContext, "VPLMIntegNavRelSynchronizer.getEffectivityInformationForECC");

		String lEffExpr = null;
		IVPLMSyncECCModelerAbstraction lECCModeler = ECCSyncAbstractionFactory.getECCSyncAbstraction();
		Map validatedEffec = lECCModeler.getRelValidatedEffectivity(pContext, bomBO.toString());
		if (null != validatedEffec) {
			lEffExpr = (String)validatedEffec.get(XML_EXPRESSION);
		}
		VPLMIntegTraceUtil.trace(pContext, "************** Effectivity expression: " + lEffExpr);

		VPLMIntegTraceUtil.trace(pContext, "VPLMIntegNavRelSynchronizer.getEffectivityInformationForECC");
		return lEffExpr;
	}


	/**
	 * Returns "" instead of throwing when the instance id is null or empty, the session is null,
	 * or no filterable navigator is available. The session is opened before the modeler is
	 * requested.
	 */
	public static String getEffectivityOnInstance(Context context, PLMCoreModelerSession plmSession, String pInstanceId) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getEffectivityOnInstance");

		String effectivityExpression = "";
		if (pInstanceId != null && !pInstanceId.isEmpty() && plmSession != null) {

			IFilterableNavModeler configEntityNavigator = null;
			try {
				plmSession.openSession();
				configEntityNavigator = new ConfigurationNavFactory().getFilterableNavModeler(plmSession);
				if (null != configEntityNavigator) {
					effectivityExpression = configEntityNavigator.getEffectivityExpression(context, pInstanceId);
				}

			} catch (Exception e) {
				throw new MatrixException(e);
			}
		}

		// There is no finally, so this exit trace only runs on success.
		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getEffectivityOnInstance");
		return effectivityExpression;
	}

	/**
	 * Get list of criteria modelIds set on an instance
	 *
	 * @param context
	 * @param plmSession
	 * @param pInstanceId
	 * @return
	 * @throws MatrixException
	 */
	public static Set<String> getCriteriaModelIdsFromInstanceId(Context context, PLMCoreModelerSession plmSession,String pInstanceId) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getCriteriaModelIdsFromInstanceId");

		Set<String> modelIdsList = new HashSet<>();
		if (pInstanceId != null && !pInstanceId.isEmpty() && plmSession != null) {

			IFilterableNavModeler configEntityNavigator = null;
			try {
				plmSession.openSession();
				configEntityNavigator = new ConfigurationNavFactory().getFilterableNavModeler(plmSession);
				if (null != configEntityNavigator) {
					// If getCriteriaModels returned null, addAll would throw NullPointerException,
					// which the catch rewraps as MatrixException.
					modelIdsList.addAll(configEntityNavigator.getCriteriaModels(context, pInstanceId));
				}

			} catch (Exception e) {
				throw new MatrixException(e);
			}
		}

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.getCriteriaModelIdsFromInstanceId");
		return modelIdsList;
	}

	/**
	 *  Detaches models from a context object.
	 *
	 * @param context
	 * @param plmSession
	 * @param modelsId
	 * @param pInstanceId
	 * @throws MatrixException
	 */
	public static void detachContextModels(Context context, PLMCoreModelerSession plmSession, Set<String> modelsId, String pInstanceId) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.detachContextModels");

		try {

			// A null or empty model set, or a null or empty instance id, makes this a no-op: no
			// modeler is requested.
			if(modelsId != null && !modelsId.isEmpty() && pInstanceId != null && !pInstanceId.isEmpty()){

				IConfiguredEntityAuthoringModeler configEntityAuthoringModeler = new ConfigurationAuthoringFactory().getConfiguredEntityAuthoringModeler(plmSession);
				if (configEntityAuthoringModeler == null) {
					throw new MatrixException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
				}

				// The authoring API takes a List, so the set is copied. The list order is whatever
				// order the set iterates in.
				List<String> modelList = new ArrayList<>();
				modelList.addAll(modelsId);

				configEntityAuthoringModeler.detachModels(context, pInstanceId, modelList);
			}

		}  catch (Exception e) {
			throw new MatrixException(e);
		}finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.detachContextModels");
		}
	}


	/**
	 * Enable criterias on an Instance.
	 *
	 * @param context
	 * @param plmSession
	 * @param pInstanceId
	 * @param criteria
	 * @throws MatrixException
	 */
	public static void enableCriteria(Context context, PLMCoreModelerSession plmSession, String pInstanceId,ConfigurationConstants.Criteria criteria) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.enableCriteria");

		try {

			// A null criteria or an empty instance id skips the call silently.
			if (pInstanceId != null && !pInstanceId.isEmpty() && criteria != null) {
				IConfiguredEntityAuthoringModeler configEntityAuthoringModeler = new ConfigurationAuthoringFactory().getConfiguredEntityAuthoringModeler(plmSession);

				if (configEntityAuthoringModeler == null) {
					throw new MatrixException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
				}

				configEntityAuthoringModeler.enableCriteria(context, pInstanceId, criteria);
			}


		} catch (Exception e) {
			throw new MatrixException(e);
		}finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.enableCriteria");
		}
	}


	/**
	 * Attaches the given models to an instance, mirroring detachContextModels: same guards, same
	 * null-modeler error, same copy of the set into a list.
	 */
	public static void attachContextModels(Context context, PLMCoreModelerSession plmSession, Set<String> modelsId, String pInstanceId) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.attachContextModels");

		try {

			if(modelsId != null && !modelsId.isEmpty() && pInstanceId != null && !pInstanceId.isEmpty()){

				IConfiguredEntityAuthoringModeler configEntityAuthoringModeler = new ConfigurationAuthoringFactory().getConfiguredEntityAuthoringModeler(plmSession);
				if (configEntityAuthoringModeler == null) {
					throw new MatrixException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
				}

				List<String> modelList = new ArrayList<>();
				modelList.addAll(modelsId);

				configEntityAuthoringModeler.attachModels(context, pInstanceId, modelList);
			}

		}  catch (Exception e) {
			throw new MatrixException(e);
		}finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.attachContextModels");
		}
	}

	/**
	 * Only the instance id is checked. The expression is passed to the authoring modeler as given,
	 * even if null or empty.
	 */
	public static void setEffectivityExpressionOnInstance(Context context, PLMCoreModelerSession plmSession, String pInstanceId, String effectivityExpression) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.setEffectivityExpressionOnInstance");

		try {

			if (pInstanceId != null && !pInstanceId.isEmpty()) {

				IFilterableAuthoringModeler configEntityAuthoringModeler = new ConfigurationAuthoringFactory()
						.getFilterableAuthoringModeler(plmSession);

				if (configEntityAuthoringModeler == null) {
					throw new MatrixException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
				}

				configEntityAuthoringModeler.setEffectivityExpression(context, pInstanceId, effectivityExpression);
			}

		} catch (Exception e) {
			throw new MatrixException(e);
		}finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.setEffectivityExpressionOnInstance");
		}
	}

	/**
	 * Removes the instance's effectivity expression, under the same instance-id guard and
	 * null-modeler check as the setter above.
	 */
	public static void unsetEffectivityExpressionOnInstance(Context context, PLMCoreModelerSession plmSession, String pInstanceId) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.unsetEffectivityExpressionOnInstance");

		try {

			if (pInstanceId != null && !pInstanceId.isEmpty()) {

				IFilterableAuthoringModeler configEntityAuthoringModeler = new ConfigurationAuthoringFactory()
						.getFilterableAuthoringModeler(plmSession);

				if (configEntityAuthoringModeler == null) {
					throw new MatrixException(SEVERE_CANNOT_ACCESS_CONFIG_MODELER);
				}

				configEntityAuthoringModeler.unsetEffectivityExpression(context, pInstanceId);
			}

		} catch (Exception e) {
			throw new MatrixException(e);
		}finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.unsetEffectivityExpressionOnInstance");
		}
	}


	/**
	 * Builds a one-row MapList that pairs the connection id with the expression and passes it to
	 * the ECC layer. There is no catch, so exceptions from the ECC layer propagate unwrapped, and
	 * only the trace runs in finally.
	 */
	public static void seteffectivityExpressionOnEBOM(Context context, String connectionObjectId, String pEffExpression) throws MatrixException{

		VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.seteffectivityExpressionOnEBOM");
		try {
			IVPLMSyncECCModelerAbstraction lECCModeler = ECCSyncAbstractionFactory.getECCSyncAbstraction();

			MapList validatedEffec = new MapList(1);
			Map<String, String> aMap = new HashMap<>();
			aMap.put("id[connection]", connectionObjectId);
			aMap.put(XML_EXPRESSION, pEffExpression);
			// The dictionary entry is stored explicitly as null; HashMap accepts null values.
			aMap.put(XML_DICTIONARY, null);
			validatedEffec.add(aMap);

			lECCModeler.setRelValidatedEffectivity(context, validatedEffec);
		}finally {
			VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizer.seteffectivityExpressionOnEBOM");
		}
	}
}
