/*
 * Synchronizes the parts that are reached from a given object through the GBOM relationship. It
 * links them to the child instances of a root reference passed in the input arguments. synchronize
 * first matches the root's children against instances already connected through "GBOM to VPLM". It
 * then runs a VPLMIntegGenericMatrixSynchronizer on each related part and records the first-level
 * instances that run leaves in the result map, adding an effectivity when a configuration
 * environment is supplied. Finally checkForReplacedPart repairs the configuration instance if the
 * projected part no longer matches the part specification. All steps share context, session,
 * inputArgs, resultHash (keys "CONFIG_INSTANCES" and "FIRST_LEVEL_INSTANCES") and processedIds.
 */
package com.calnera.vplmintegration;

import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegSyncHashMapEntry;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegConfigUtilities;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class VPLMIntegGBOMSynchronizer extends VPLMIntegMatrixSynchronizerBase implements IVPLMIntegSynchronizer 
{
	/**
	 * Returns the status of the last delegated synchronize call, so it is false when the root is
	 * absent or no related ids are found.
	 */
	@Override
	public boolean synchronize(String iWhereAreParts)  throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegGBOMSynchronizer.synchronize");
		boolean finalStatus = false;
		// The context is checked before the input because the message lookup for invalid input
		// needs the context.
		if (context == null) {
			String info = "";
			throw new MatrixException("emxVPLMSynchro.Error.Initialize");
		}

		// A null inputArgs, a null id or an empty id all fail with the InvalidInput message.
		if (inputArgs == null || iWhereAreParts == null || iWhereAreParts.length() <= 0) {
			throw new MatrixException(
					SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Error.InvalidInput", new String[] {}));
		} 

		try 
		{
			// Without a "PLMxReferenceEntity" entry nothing is synchronized and the method returns
			// false.
			PLMxReferenceEntity root = (PLMxReferenceEntity) inputArgs.get("PLMxReferenceEntity");
			if(root != null) 
			{
				Enumeration children = root.getChildren();
				if (children != null) 
				{
					// The children are copied into a list because the filter walks them once per
					// query record, and an Enumeration can be read only once.
					List instances = new ArrayList();
					while (children.hasMoreElements()) {
						instances.add((PLMxRefInstanceEntity) children.nextElement());
					}
					VPLMIntegTraceUtil.trace(context, "Num Children:" + instances.size());
			
					// This runs before delegation, so instances already connected to the GBOM
					// object land in CONFIG_INSTANCES ahead of newly published ones.
					filterExistingInstancesRelatedToGBOM(iWhereAreParts, instances);
				}
				VPLMIntegTraceUtil.trace(context, "Get Parts from GBOM...");
				
				// The schema property turns the symbolic name "relationship_GBOMTo" into the
				// relationship name used for the lookup.
				String relGBOM = PropertyUtil.getSchemaProperty(context,
						"relationship_GBOMTo");
	
				// The nested synchronizer is initialized with this object's context, session,
				// inputArgs, resultHash and reporter, so its results and counts go into the same
				// report.
				VPLMIntegGenericMatrixSynchronizer nesSync = new VPLMIntegGenericMatrixSynchronizer();
				nesSync.initialize(context, session, inputArgs, resultHash, reporter);
				// The nested synchronizer starts from exactly this synchronizer's processed ids.
				// They are copied back after the loop, so both end with the same set.
				nesSync.processedIds.clear();
				nesSync.processedIds.addAll(processedIds);
	
				List<String> ids = (List<String>) (List) VPLMxIntegrationUtilities.getRelatedBusIds(context, iWhereAreParts,
						relGBOM, "from", null);
				for (String id : ids) 
				{
					VPLMIntegTraceUtil.trace(context, "Publish the Parts...");
					// finalStatus is overwritten on each pass, so only the last related part's
					// result is returned.
					finalStatus = nesSync.synchronize(id);
	
					// Get instances of the first level
					List instanceList = (List) resultHash.get("FIRST_LEVEL_INSTANCES");
					// The list is read from resultHash, where the nested synchronize call is
					// expected to leave it. Without it, this pass records no instances.
					if (instanceList != null) 
					{
						for (Iterator iterator = instanceList.iterator(); iterator.hasNext();) 
						{
							PLMxRefInstanceEntity instance = (PLMxRefInstanceEntity) iterator.next();
							
							// CONFIG_INSTANCES is created on first use and keeps accumulating
							// across all related parts and the earlier filter step.
							List configInstances = (List) resultHash.get("CONFIG_INSTANCES");
							if (configInstances == null) {
								configInstances = new ArrayList(1);
								resultHash.put("CONFIG_INSTANCES", configInstances);
							}
							configInstances.add(instance);
	
							//process the VPLMIntegSyncHashMapEntry object. create and add the entry in the Result Map to be returned to callee
							MatrixUtil.processSyncHashMapEntry(resultHash,iWhereAreParts,new VPLMIntegSyncHashMapEntry("GBOM to VPLM", instance, false));
							
							PLMxCfgEnvironment environment = (PLMxCfgEnvironment) inputArgs.get("PLMxCfgEnvironment");
							// An effectivity is created only when inputArgs carries a
							// "PLMxCfgEnvironment". Its failure aborts the whole run.
							if (environment != null) 
							{
								createEffectivity(environment, instance, root);
							}
						}
						// The key is removed so the next related id does not process the same
						// first-level instances again.
						resultHash.remove("FIRST_LEVEL_INSTANCES");
					}
						
					// The check uses the GBOM object id, not the related part id, so it repeats
					// for the same object on every pass.
					checkForReplacedPart(iWhereAreParts);
				}
	
				processedIds.clear();
				processedIds.addAll(nesSync.processedIds);
			}
		} 
		catch (Exception ex) 
		{
			// Every exception from the try block is replaced by the generic Failure message,
			// including the specific MatrixExceptions thrown by the helpers.
			String strMsg = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
			 "emxVPLMSynchro.Error.Failure", new String [] {});
			throw new MatrixException(strMsg);
		}
		
		VPLMIntegTraceUtil.trace(context, "VPLMIntegGBOMSynchronizer.synchronize");
		
		return finalStatus;
	}
	
	/**
	 * Queries the "GBOM to VPLM" connections from instanceObjId and reads each target's physical
	 * and logical ids. Each child instance whose PLM identifier matches is added to
	 * CONFIG_INSTANCES and recorded as a sync entry keyed on instanceObjId.
	 */
	private void filterExistingInstancesRelatedToGBOM(String instanceObjId, List<PLMxRefInstanceEntity> instances) throws MatrixException {
		VPLMIntegTraceUtil.trace(context, "VPLMIntegGBOMSynchronizer.filterExistingInstancesRelatedToGBOM");
		
		//Get PIDs and LIDs of the instances already connected to the GBOM
		String mqlCmd = new StringBuilder()
			    .append("query connection type \"GBOM to VPLM\" where 'from.id==")
			    .append(instanceObjId)
			    .append("' select torel torel.attribute[")
			    .append("VPLMsys/PHYSICALID")
			    .append("] torel.attribute[")
			    .append("VPLMsys/LOGICALID")
			    .append("] dump | recordsep $;")
			    .toString();

		// With native PID/LID active, the physicalid and logicalid selectables replace the VPLMsys
		// attributes. mqlCmd is used only for the trace line.
		if (VPLMIntegrationEnvVariable.isNativePIDLIDActivate())
		{
			VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!");
			mqlCmd = "query connection type \"GBOM to VPLM\"" +
				" where 'from.id==" + instanceObjId + "'" +
				" select torel"+
				" torel.physicalid"+
				" torel.logicalid"+
				" dump | recordsep $;";
		}
		
		VPLMIntegTraceUtil.trace(context, "[MQL]:" + mqlCmd);

		MQLCommand mqlCommand = new MQLCommand();
		// The parameterized form sends the same selections as arguments $1 to $7. The native flag
		// again chooses between selectables and attributes.
		boolean executed = mqlCommand.executeCommand(context, "query connection type $1 where $2 select $3 $4 $5 dump $6 recordsep $7", 
							new String [] { "GBOM to VPLM",
		                          "from.id==" + instanceObjId,
		                          "torel",
		                          VPLMIntegrationEnvVariable.isNativePIDLIDActivate() ? "torel.physicalid" : "torel.attribute[VPLMsys/PHYSICALID]",
		                          VPLMIntegrationEnvVariable.isNativePIDLIDActivate() ? "torel.logicalid" : "torel.attribute[VPLMsys/LOGICALID]",
		                          "|",
		                          "$" });
		if(executed) {
			String result = mqlCommand.getResult();
			VPLMIntegTraceUtil.trace(context, "[RESULT]:" + result);
			
			// Records are split on "$" and fields on "|". For example "c1|t1|P1|L1$c2|t2|P2|L2"
			// gives two records, with physId P1 and logId L1 from the first.
			StringTokenizer st = new StringTokenizer(result, "$");
			while (st.hasMoreElements()) {
				String token = st.nextToken();
				StringTokenizer line = new StringTokenizer(token, "|");
				// StringTokenizer drops empty fields, so a record with an empty id also has fewer
				// than four tokens and fails with IncorrectInstances.
				if (line.countTokens() != 4) {
					throw new MatrixException(SyncReporter.getMessage(context,
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Error.IncorrectInstances", new String[] { } ) );
				}
				// The first two fields are skipped, leaving the physical and logical ids as the
				// last two.
				line.nextToken();
				line.nextToken();
				String physId = line.nextToken();
				String logId  = line.nextToken();
				
				VPLMIntegTraceUtil.trace(context, "[PHYSID]:" + physId);
				VPLMIntegTraceUtil.trace(context, "[LOGID]:" + logId);

				// The identifier built from the "VPMReference/VPMInstance" type and both ids is
				// compared with each child's getPLMIdentifier.
				String plmId = VPMUtil.getPLMIdentifier("VPMReference/VPMInstance", physId, logId);

				//record each child instance that is already published under the GBOM part
				try {
					// Every matching child is recorded, not just the first. An exception here is
					// only printed, which ends the scan for this record but not the query loop.
					for (PLMxRefInstanceEntity inst : instances) {
						if (inst.getPLMIdentifier().equals(plmId))
						{
							List configInstances = (List) resultHash.get("CONFIG_INSTANCES");
							if (configInstances == null) {
								configInstances = new ArrayList();
								resultHash.put("CONFIG_INSTANCES", configInstances);
							}
							configInstances.add(inst);
							
							//process the VPLMIntegSyncHashMapEntry object. create and add the entry in the Result Map to be returned to callee
							MatrixUtil.processSyncHashMapEntry(resultHash,instanceObjId,new VPLMIntegSyncHashMapEntry("", inst, false));
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			VPLMIntegTraceUtil.trace(context, "VPLMIntegGBOMSynchronizer.synchronize");
		} 
		else {
			// A query that does not execute fails with FailedQuery, which synchronize then
			// replaces with its generic failure message.
			throw new MatrixException(SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.FailedQuery",
					new String[] {}));
		}
	}
	
	/**
	 * Creates an effectivity for one instance under the root reference through the configuration
	 * modeler. Its external id is the instance's PLM_ExternalID, then the current time in
	 * DateFormat SHORT date and time style for the default locale, then "_eff".
	 */
	private void createEffectivity(PLMxCfgEnvironment environment,
			PLMxRefInstanceEntity instance,
			PLMxReferenceEntity rootRef) throws MatrixException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegGBOMSynchronizer.createEffectivity");
		try {
			IConfigOperations configModeler = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
			// A missing modeler and a null result from the modeler are both caught below and
			// reported as CreateEffectivity.
			if (configModeler == null) {
				throw new MatrixException(SyncReporter.getMessage(context,
						"emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.ConfigModeler",
						new String[] {}));
			}

			// Dates
			long currentTime = System.currentTimeMillis();
			Date conversionTime = new Date(currentTime);
			String sConversionTime = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT).format(conversionTime);

			// Effectivity ID
			String id = (String) instance.getAttributes().get("PLM_ExternalID");
			String newId = new StringBuilder().append(id)
					.append(sConversionTime)
					.append("_eff")
					.toString();

			Hashtable effectivityInfo = new Hashtable();
			effectivityInfo.put("PLM_ExternalID", newId);

			PLMxCfgEffectivityEntity effEntity = configModeler.createEffectivityForPreciseBOM(session, instance, rootRef,
					environment, effectivityInfo);
			
			if (effEntity == null) {
				throw new Exception("Failure in configuration modeler.");
			}
		} catch (Exception e) {
			throw new MatrixException(SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource", "emxVPLMSynchro.Error.CreateEffectivity",
					new String[] {}));
		}
		
		VPLMIntegTraceUtil.trace(context, "VPLMIntegGBOMSynchronizer.createEffectivity");
	}

  /**
   * Check if the predicate parts of the model is still up to date. In particular, during a partial reuse of the DEC structure you can have one of the leaf of the
   * structure that become connected to a different VPLM instance.
   * 
   */
  private void checkForReplacedPart(final String appCatiaBOMId) throws MatrixException {
		// isReplaced becomes true when the projected instance's reference differs from the part
		// specification's reference, or when no part specification is found.
		boolean isReplaced = false;
      // Get the VPLM id and instance id of the replacing part	
      String mqlCommand = "print bus " +appCatiaBOMId
				+" select relationship[VPLM Projection].torel.id relationship[VPLM Projection].torel.attribute[VPLMsys/PHYSICALID] dump % terse;";

    	if(VPLMIntegrationEnvVariable.isNativePIDLIDActivate()){
      		VPLMIntegTraceUtil.trace(context,"INFO: NATIVE_PID_LID activated, using selectables!");
			mqlCommand ="print bus " +appCatiaBOMId
				+" select relationship[VPLM Projection].torel.id relationship[VPLM Projection].torel.physicalid dump % terse;";    
		}
    	 
    	// An empty result means there is no "VPLM Projection" connection, so there is nothing to
    	// check.
    	String result = VPLMxIntegConfigUtilities.runMQLCommand(context, mqlCommand);
		if (result.isEmpty()) {
			return;
		}
      // The terse dump separates the selected values with "%": first the projected object's id,
      // then its physical id.
      StringTokenizer tk = new StringTokenizer(result, "%");
      String vplmId = tk.nextToken();
      String physId = tk.nextToken();
      
      // Nothing is repaired unless a physical id was read.
      if(physId.length() > 0) {
        // Load VPLM instance
    	PLMxRefInstanceEntity vplmInstEntity = VPMUtil.loadVPLMInstance(context, session, vplmId, physId);
    	if(vplmInstEntity == null) {
    		throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
    	}
        // This is the identifier of the reference the projected instance points to, compared below
        // with the part specification's reference.
        String instPLMId = vplmInstEntity.getRefPLMIdentifier();
        
        // Get the  VPLM id of the part specification
        mqlCommand =  "print bus " +appCatiaBOMId
			+" select relationship[GBOM To].to.relationship[Part Specification].to.id dump;";
        String partSpecId = VPLMxIntegConfigUtilities.runMQLCommand(context, mqlCommand);
        // An empty id means the GBOM part has no part specification, which counts as a
        // replacement.
        if(partSpecId.length()>0) {
          // Load VPLM Reference related the Part Specification
        	BusinessObject partSpec = new BusinessObject(partSpecId);
          PLMxReferenceEntity vplmRefEntity = VPMUtil.loadVPLMReference(context, session, partSpec);
      	if(vplmRefEntity == null) {
        		throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
        	}
          // Are they the same predicate part
          if(!instPLMId.equals(vplmRefEntity.getPLMIdentifier())) {
            isReplaced = true;
          }
        } else {
          isReplaced = true;
        }
        
        // The part related to 'appCatiaBOMId' has been replaced
    	  if(isReplaced) {
    		
    		  PLMxCfgEffectivityEntity effectivity = null;
    		  
    		// Get the configuration modeler
    		  IConfigOperations modeler = null;  
    		  try {
    			  // A failure to get the modeler and a null modeler both raise the same
    			  // GET_MODELER error.
    			  modeler = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
    		  } catch (Exception ex) {
    			  throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
						VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
    		  }
    		  if (modeler == null) {
    			  throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
    					  VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
    		  }


    		// Get the config instance associated to 'appCatiaBOMId' and update it to
    		// have the correct predicate part.

    		// retrieve the PLM instance of 'appCatiaBOMId' 
    		String PLMInstID=null;
    		PLMxRefInstanceEntity vplmInstance = null;


    		try {
    			// The configuration instance is the entity stored in the sync entry for
    			// appCatiaBOMId, so that entry must already have been recorded earlier in the run.
    			// A missing entry surfaces as SynchPartInstanceFailed.
    			vplmInstance=((PLMxRefInstanceEntity)(MatrixUtil.getSyncHashMapEntryObjectFromTable(resultHash,appCatiaBOMId).getEntity()));
    		} catch (Exception ex) {
    		  throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
    				  "emxVPLMSynchroCfg.ErrorSys.SynchPartInstanceFailed", null));
    		}

    		// copy the published attributes onto the instance
    		Map attributes;
    		// Each published attribute is copied onto the instance, and the first modeler failure
    		// aborts with UPDATE_ATTR.
    		attributes = VPLMxIntegConfigUtilities.getAttributesOnPublishedInstance(context,appCatiaBOMId);

    		Set setKeys = VPLMxIntegConfigUtilities.getAttributesOnPublishedInstance(context,appCatiaBOMId).keySet();
    		for (Iterator ittKey=setKeys.iterator(); ittKey.hasNext();) {
    			String key = (String)ittKey.next();
    			String value = (String)attributes.get(key);
    			try {
    				vplmInstance.updateAttribute(key, value);
    			} catch(PLMxModelerException ex) {
    				throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
    	    				VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
    			}
    		}

    		// Flag the instance if the replaced instance has an effectivity
    		effectivity=null;
    		try {
    			// The effectivity is looked up on the old projected instance. If it has one, the
    			// new instance is flagged with V_hasConfigEffectivity = TRUE.
    			effectivity = ((IConfigLoadingServices)modeler).retrieveEffectivityFromInstance(vplmInstEntity.getPLMIdentifier());	
    		} catch (Exception ex) {
    			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
    					"emxVPLMSynchroCfg.ErrorSys.SynchEffectivityFailed", null));
    		}
    		if(effectivity != null) {
    			try {
    				// already have an effectivity
    				vplmInstance.updateAttribute("V_hasConfigEffectivity", "TRUE");
    			}
    			catch(Exception ex) {
    				throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
    	    				VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
    			}
    		}

    		// do the update in ENOVIA
    		try {
    			// The order is: persist the attributes, record the entry, delete the old instance,
    			// then report. A failed update leaves the old instance undeleted.
    			modeler.updateAttributesOnPartInstance(vplmInstance);
    		} catch(Exception ex) {
    			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
	    				VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
    		}
      
                //process the VPLMIntegSyncHashMapEntry object. create and add the entry in the Result Map to be returned to callee
              MatrixUtil.processSyncHashMapEntry(resultHash,appCatiaBOMId,new VPLMIntegSyncHashMapEntry("GBOM to VPLM", vplmInstance, false));

    		// delete the old VPLM instance
    	    modeler.deleteProductInstance( vplmInstEntity );
    	      // The success message reports the old instance's PLM_ExternalID, read from the
    	      // in-memory entity.
    	      String[] instanceExternalId = { (String) vplmInstEntity.getAttributes().get("PLM_ExternalID") };
    	      SyncReporter.addMessageToReport(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.VPLMInstDelete", instanceExternalId), resultHash);
    	  }
        
      }
      
  }
}
