/*
 * Publishes a product line and the models connected to it to VPLM, or unpublishes them, choosing
 * the direction and scope from flags parsed out of the SYNCVERSION input argument. synchronize
 * sets the boolean flags, then calls unpublishFromProdLine, or checkBeforePublish followed by
 * publishFromProdLine. Those methods update the counters _modelSize, _prodLineSize and
 * _buildSynchro, and synchronize finally copies them into resultHash as strings. The inherited
 * context, session, inputArgs, resultHash, reporter and paramObject must be populated before
 * synchronize is called, since every step reads them.
 */
package com.calnera.vplmintegration;

import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegSyncHashMapEntry;
import com.calnera.vplmintegration.util.VPLMxIntegConfigUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;

/**
 * Product Line Synchronization Implementation
 * 
 * Publishes a product line and its models to VPLM, or unpublishes them,
 * depending on the synchronization version passed in the input arguments.
 * 
 * @see VPLMIntegMatrixSynchronizerBase
 */
public class VPLMIntegProductLineSynchronizer extends VPLMIntegMatrixSynchronizerBase implements IVPLMIntegSynchronizer {
	/**
	 * Number of models that a publish or unpublish utility reported as changed; it is incremented
	 * once per model whose result entry is "true".
	 */
	private int _modelSize = 0;
	/**
	 * Acts as a 0/1 flag telling whether the product line itself produced a change or a report
	 * line; the evolution and variant steps read it so the line is reported only once.
	 */
	private int _prodLineSize = 0;
	private boolean _buildSynchro = false;
	
	// flags set from the synchronization version string
	private boolean _evoEnabled = false;
	private boolean _variantEnabled = false;
	private boolean _prodRevEnabled = false;
	private boolean _buildEnabled = false;
	private boolean _manufPlanEnabled = false;
	
    /**
     * Set only on the unpublish path when the version contains "_Type"; it makes
     * unpublishFromProdLine delete the root reference and its variability space.
     */
    private boolean _rootEnabled = false;
    private boolean _DivEnabled = false;
    private boolean _ProdConfEnabled = false;
    private boolean _LINEnabled = false;
   
	/**
	 * Returns false on every path; callers get the outcome through the counters and sizes written
	 * into resultHash. The flag fields are only ever set to true here, never reset, so they carry
	 * over if the same instance is synchronized again.
	 */
	@Override
	public boolean synchronize(String busId) throws MatrixException {       
		if(inputArgs != null) {

			// A missing SYNCVERSION aborts with the generic sync-failed message before any flag is
			// touched.
			String syncVerType = (String) inputArgs.get("SYNCVERSION");
			if (syncVerType == null) {
				String msg = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_FAILED, new String[0]);
				throw new MatrixException(msg);
			} else {
				// indexOf > 0 requires each marker to appear after the first character, so a
				// version string that starts with the marker does not enable it. For example,
				// "Cfg_Evo_Variant_publish" enables evolution and variant only.
				if (syncVerType.indexOf("_Evo") > 0) {
					_evoEnabled = true;
				}
				if (syncVerType.indexOf("_Variant") > 0) {
					_variantEnabled = true;
				}
				if(syncVerType.indexOf("_ProdRev") > 0 ) {
					_prodRevEnabled = true;
				} 
				if(syncVerType.indexOf("_Build") > 0 ) {
					_buildEnabled = true;
				}
				if(syncVerType.indexOf("_ManufPlan") > 0 ) {
					_manufPlanEnabled = true;
				} 
                if (syncVerType.indexOf("_Div") > 0) {
                    _DivEnabled = true;
                }
                if (syncVerType.indexOf("_ProdConf") > 0) {
                    _ProdConfEnabled = true;
                }
                if (syncVerType.indexOf("_LIN") > 0) {
                    _LINEnabled = true;
                }
				
				// Any version ending in "unpublish" takes the unpublish path; every other string,
				// including one ending in "publish", publishes.
				if (syncVerType.endsWith("unpublish")) {
				
					// "_Type" widens the unpublish to the root and every product-flow object. The
					// evolution and variant flags are left alone because the unpublish path never
					// reads them.
					if (syncVerType.indexOf("_Type") > 0) {
					    _rootEnabled = true;
			            _prodRevEnabled = true;
			            _buildEnabled = true;
			            _manufPlanEnabled = true;
		                _DivEnabled = true;
		                _ProdConfEnabled = true;
		                _LINEnabled = true;
					}
					unpublishFromProdLine(busId);
				}
				else {
					// The check runs first, so a model that is already projected makes the whole
					// publish throw before anything is changed.
					checkBeforePublish(busId);
					publishFromProdLine(busId);
				}
			}
		} else {
			String msg = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_FAILED, new String[0]);
			throw new MatrixException(msg);
		}
		
		
		resultHash.put("modelSize", String.valueOf(_modelSize));
		resultHash.put("prodLineSize", String.valueOf(_prodLineSize));
		resultHash.put("buildSynchro", String.valueOf(_buildSynchro));
		
		// Per-object counts are left in resultHash as Integer values under underscore-prefixed
		// keys by the utilities. A missing count becomes 0, and each count is re-published as a
		// string under a key without the underscore.
		Integer cfgFeatSize = (Integer)resultHash.get("_confFeatSize");
		Integer prodConfSize = (Integer)resultHash.get("_ProdConfSize");
		Integer LINFeatSize = (Integer)resultHash.get("_LINSize");
		
		Integer partSize = (Integer)resultHash.get("_partSize");
		Integer incRuleSize = (Integer)resultHash.get("_incRuleSize");
		Integer manufPlanSize = (Integer)resultHash.get("_manufPlanSize");
		Integer incManufRuleSize = (Integer)resultHash.get("_incManufRuleSize");
				
		if (cfgFeatSize == null) {
			cfgFeatSize = 0;
		}
		if (prodConfSize == null) {
			prodConfSize = 0;
		}
		if (LINFeatSize == null) {
			LINFeatSize = 0;
		}
		if (partSize == null) {
			partSize = 0;
		}
		if (incRuleSize == null) {
			incRuleSize = 0;
		}
		if (manufPlanSize == null) {
			manufPlanSize = 0;
		}
		if (incManufRuleSize == null) {
			incManufRuleSize = 0;
		}
		resultHash.put("CfgFeatSize", String.valueOf(cfgFeatSize));
        resultHash.put("ProdConfSize", String.valueOf(prodConfSize));
        resultHash.put("LINFeatSize", String.valueOf(LINFeatSize));
		resultHash.put("partSize", String.valueOf(partSize));
		resultHash.put("incRuleSize", String.valueOf(incRuleSize));
		resultHash.put("manufPlanSize", String.valueOf(manufPlanSize));
		resultHash.put("incManufRuleSize", String.valueOf(incManufRuleSize));
		
		return false;
	}
	
	/**
	 * Throws if any model under the line is already published to a variability space, or has a
	 * product carrying a product specification. A line with no models passes.
	 */
	private void checkBeforePublish(String busId) throws MatrixException
	{
		// "dump %" joins the model ids with '%', so the tokenizer yields one id per model. An
		// empty result gives no iterations.
		String cmd = "print bus " + busId + " select relationship[Product Line Models].to.id dump %;";
		String result = VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);
		StringTokenizer modelIds = new StringTokenizer(result, "%");
		String modelId;
		String modelName;
		String lineName;
		while(modelIds.hasMoreElements()) {
			modelId = modelIds.nextToken();
			// A non-empty answer means the model already has a VPLM Projection to a variability
			// space.
			cmd = "print bus " + modelId + " select relationship[VPLM Projection].to["+IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE+"].id dump;";
			result = VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);
			if (!result.isEmpty()) {
				// The output is the model name followed by the product line names, separated by
				// '%'. These pieces become the message arguments.
				cmd = "print bus " + modelId + " select name relationship[Product Line Models].from.name dump %;";
				result = VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);
				String[] lines = result.split("%");
				result = VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.PublishedModelUnderProdLine", lines);
				throw new MatrixException(result);
			}
			else {
				// A non-empty answer lists product specification names reached through the model's
				// products. Those names, the model name and the line name fill the message.
				cmd = "print bus " + modelId + " select relationship[Products].to.relationship[Product Specification].to.name dump;";
				result = VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);
				if (!result.isEmpty()) {
					cmd = "print bus " + modelId + " select name dump;";
					modelName = VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);
					cmd = "print bus " + busId + " select name dump;";
					lineName = VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);
					String[] lines = {result, modelName, lineName}; 
					result = VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.PublishedProductUnderProdLine", lines);
					throw new MatrixException(result);
				}
			}
		}
	}

	/**
	 * Obtains the configuration modeler, then builds or loads the root VPLM product for the line
	 * and, when requested, enables evolution and variant on it. A modeler that throws and one that
	 * comes back null both raise the same error.
	 */
	private void publishFromProdLine(String busId) throws MatrixException {
		PLMxReferenceEntity rootVPLMProduct = null;
		PLMxCfgEnvironment cfgEnv = null;
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) (session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler"));
		}
		catch (Exception e) {
			throw (new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)));
		}
		if(modeler == null) {
			throw (new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)));
		}
		// manages synchronization for product flow when selected product rev/build is marked for publish
		if (_prodRevEnabled || _buildEnabled || _manufPlanEnabled || _LINEnabled || _DivEnabled || _ProdConfEnabled) {
			Map prodLineParam = VPLMxIntegConfigUtilities.initSynchro(context, session, busId , inputArgs, resultHash, reporter, 2, paramObject);
			try {
				// The call serves only to detect the entry shape. When the table holds a list of
				// entries for busId instead of a single one, it throws ClassCastException and the
				// catch block inspects the list.
				MatrixUtil.getSyncHashMapEntryObjectFromTable(resultHash, busId);
				List<String> message = (List) resultHash.get("Report_Message");
				if (message != null) {
					if (!message.isEmpty()) {
						// A non-empty report list means the line itself was synchronized.
						_prodLineSize = 1;
					}
				}				
			} catch (ClassCastException e) {
				// the table holds several entries for this object
				List prodLineSHME = MatrixUtil.getSyncHashMapEntryVectorFromTable(resultHash, busId);
				Iterator it_SHME = prodLineSHME.iterator();
				while (it_SHME.hasNext()) {
					VPLMIntegSyncHashMapEntry current = (VPLMIntegSyncHashMapEntry) it_SHME.next();
					// Entries reached through the VPLM Projection relationship are skipped. Any
					// other entry with an entity marks the line as changed.
					if ((current.getMapRelType() != null) && (current.getMapRelType().equals("VPLM Projection"))) {
						continue;
					}
					if (current.getEntity() != null)
						_prodLineSize = 1;
				}
			}
			cfgEnv = (PLMxCfgEnvironment) prodLineParam.get("cfgEnv");
			rootVPLMProduct = (PLMxReferenceEntity) prodLineParam
					.get("rootVPLMProduct");
			
			// "terse" makes the dump return bare ids.
			String cmd = "print bus " + busId 	+ " select relationship[Product Line Models].to.id dump % terse;";
			String modelIds = VPLMxIntegConfigUtilities.runMQLCommand(context, cmd);	
			
			StringTokenizer tok = new StringTokenizer(modelIds, "%");
			// These collections are created once and passed to every synchronizeModel call, so
			// features gathered for one model stay visible when the next model is processed.
			List allFeatures = new ArrayList();	
			Hashtable allFeaturesDisplayName = new Hashtable();
						
			while (tok.hasMoreElements()) {
				String element = tok.nextToken();				
				Map modelParam = VPLMxIntegConfigUtilities.synchronizeModel(
		                context, session, modeler, element, resultHash, 
		                allFeatures, allFeaturesDisplayName, cfgEnv, paramObject,
		                _prodRevEnabled, _buildEnabled, _manufPlanEnabled, _LINEnabled, _DivEnabled, _ProdConfEnabled);
		            // Only a "true" value counts a model. A missing key leaves _modelSize
		            // unchanged because the equals call is made on the literal.
		            String curModelUpdated = (String)modelParam.get("curModelUpdated");
		            if ("true".equals(curModelUpdated)) {
		                _modelSize++;
		            }
		            String buildSynchro = (String)modelParam.get("_buildSynchro");
		            if ("true".equals(buildSynchro)) {
		                _buildSynchro = true;
		            }
			}	
		}
		else { 
			// The generic synchronizer writes into the same resultHash and reporter, so its report
			// messages decide which branch below runs.
			VPLMIntegGenericMatrixSynchronizer prodLineSynchronizer = new VPLMIntegGenericMatrixSynchronizer();
			prodLineSynchronizer.initialize(context, session, inputArgs, resultHash, reporter);
			prodLineSynchronizer.synchronize(busId);
			List message = (List) resultHash.get("Report_Message");
			// No report message means the generic pass changed nothing. The existing root
			// reference is then found through the type's mapping relation and loaded.
			if (message == null || message.isEmpty()) {				
				BusinessObject busObj = new BusinessObject(busId); 				
				busObj.open(context); 				
				String mappingRelName = paramObject.getMappingRelation(context, busObj.getTypeName()); 				
				List resultList = VPLMxIntegrationUtilities.getRelatedBusIds(context, busId, mappingRelName, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);
				
				// Only the first related reference is used as the root.
				BusinessObject refObject = new BusinessObject((String) resultList.get(0)); 
				rootVPLMProduct = VPMUtil.loadVPLMReference(context, session, refObject);
				if (rootVPLMProduct == null) {
					throw (new MatrixException(
							VPLMxIntegConfigUtilities.getErrorMessage(context,
									VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE)));
				}
			} else {
				// When messages exist, the line was synchronized in this pass and its VPLM entity
				// is taken from the StringHashMapKey map entry for busId.
				_prodLineSize = 1;
				Map synchroHashMap = (Map) resultHash.get("StringHashMapKey");
				VPLMIntegSyncHashMapEntry shme = (VPLMIntegSyncHashMapEntry) synchroHashMap.get(busId);
				rootVPLMProduct = (PLMxReferenceEntity) shme.getEntity();
			}
		}
	    if( _evoEnabled) {
	    	try {
	    		// The returned reference replaces rootVPLMProduct, so the variant step below works
	    		// on the evolution-enabled reference.
	    		rootVPLMProduct = (PLMxReferenceEntity) modeler.enableEvolutionOnReference(rootVPLMProduct);
	    	}
	    	catch(Exception e) {
	    		throw (new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR)));
	    	}
	    	// Writes a ProductUpdated line with the reference's PLM_ExternalID only when nothing
	    	// has yet reported the line, then marks it so the variant step does not repeat it.
	    	if (_prodLineSize < 1) {
	    		String[] arg = {(String) rootVPLMProduct.getAttributes().get("PLM_ExternalID")};
	    		VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductUpdated", arg);
	    		_prodLineSize = 1;
	    	}
	    }  
	    
	    if( _variantEnabled) {
	    	PLMxReferenceEntity refEntity = null;
	    	try {
	    		// The variant-enabled reference goes into refEntity, and rootVPLMProduct is left
	    		// as it was.
	    		refEntity = (PLMxReferenceEntity) modeler.enableVariantOnReference(rootVPLMProduct);
	    	}
	    	catch(Exception e) {
	    		throw (new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR)));
	    	}
	    	if (_prodLineSize < 1) {
	    		String[] arg = {(String) refEntity.getAttributes().get("PLM_ExternalID")};
	    		VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.ProductUpdated", arg);
	    		_prodLineSize = 1;
	    	}
	    }  
	}
	
	/**
	 * Loads the line's root reference and its configuration environment, passes every connected
	 * model to unpublishModels, and then, when _rootEnabled is set, deletes the root and its
	 * variability space.
	 */
	private void unpublishFromProdLine(String busId) throws MatrixException {
		PLMxCfgEnvironment cfgEnv = null;
		IConfigOperations modeler = null;
		try {
			modeler = (IConfigOperations) (session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler"));
		}
		catch (Exception e) {
			throw (new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)));
		}
		if (modeler == null) {
			throw (new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER)));
		}
        BusinessObject businessObject = new BusinessObject(busId);
        businessObject.open(context);
        String mappingRelationshipName = paramObject.getMappingRelation(context, businessObject.getTypeName());
        List resultList = VPLMxIntegrationUtilities.getRelatedBusIds(context, busId, mappingRelationshipName, "from", IRPCNaming.TYPE_PLMCOREREFERENCE);
        // A line with no mapped core reference has never been published, so the unpublish stops
        // with NothingToUnpublish.
        if (resultList.isEmpty()) {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.Info.NothingToUnpublish", null));
        }
        BusinessObject refObject = new BusinessObject((String) resultList.get(0));
        PLMxReferenceEntity rootVPLMProduct = VPMUtil.loadVPLMReference(context, session, refObject);
        if (rootVPLMProduct == null) {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
        }
        // The modeler is cast to its loading interface to obtain the configuration environment,
        // which unpublishModels needs.
        cfgEnv = ((IConfigLoadingServices) modeler).getConfigEnvironment(rootVPLMProduct, session);

        String connCmd = "print bus " + busId + " select relationship[Product Line Models].to.id dump % terse;";
        String connResult = VPLMxIntegConfigUtilities.runMQLCommand(context, connCmd);
        // An empty dump means the line has no models, so the model unpublish and counting are
        // skipped entirely.
        if (!connResult.isEmpty()) {
        	String[] modIds = connResult.split("%");
        	Map modelParam = VPLMxIntegConfigUtilities.unpublishModels(context, session, busId, modIds, resultHash, 
        			cfgEnv, paramObject,
        			_prodRevEnabled, _buildEnabled, _manufPlanEnabled, _LINEnabled, _DivEnabled, _ProdConfEnabled);
        	// unpublishModels returns one entry per model id. A model counts when its value is
        	// "true", so a line with three models might add anywhere from 0 to 3.
        	for(int i=0; i<modIds.length; i++) {
        		String removedParent = (String)modelParam.get(modIds[i]);
        		if ("true".equals(removedParent)) {
        			_modelSize++;
        		}
        	}
        	String buildSynchro = (String)modelParam.get("_buildSynchro");
            if ("true".equals(buildSynchro)) {
                _buildSynchro = true;
            }
        }
        // Root deletion runs after the models are unpublished and counts as a change to the line
        // itself.
        if(_rootEnabled) {
            VPLMxIntegConfigUtilities.deleteRootAndVS(context, session, paramObject, busId, resultHash);
            _prodLineSize = 1;
        }
	}
}
