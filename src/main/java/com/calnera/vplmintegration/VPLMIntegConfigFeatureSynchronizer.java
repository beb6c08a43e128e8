/*
 * Unpublishes one configuration object from the matrix database into the VPLM modeler and counts
 * what it deletes. synchronize checks the context and input, runs unpublishFeature, then copies
 * two counters into resultHash. unpublishFeature reads the object's type and projection id by MQL
 * and picks a path. For configuration feature types it deletes either one option port or a
 * specification together with every port it owns, checking connections first. For LIN or equipment
 * feature types it first runs checkLINFeatureForUnpublish over the whole tree reached through
 * "Feature List From"/"Feature List To", and only when that throws nothing does
 * unpublishLINFeature walk the same tree deleting products.
 */
package com.calnera.vplmintegration;

import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationValueEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.itf.IVPLMIntegSynchronizer;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegConfigUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;

public class VPLMIntegConfigFeatureSynchronizer extends VPLMIntegMatrixSynchronizerBase implements
		IVPLMIntegSynchronizer
{
	/**
	 * Count of specifications and specification values deleted through the configuration modeler;
	 * it is incremented here and never reset, so it accumulates over every call made on the same
	 * instance.
	 */
	private int _confFeatSize			= 0;
	/**
	 * Count of LIN or equipment products deleted by unpublishLINFeature, including the ones
	 * reached recursively through feature lists; like the other counter, it is never reset.
	 */
	private int _LINFeatSize			= 0;
	
	/**
	 * Unpublishes the given feature and stores the deletion counters in the result hash.
	 * 
	 * @param busId id of the business object to unpublish
	 * 
	 * @return always false
	 * @throws MatrixException
	 */
	@Override
	public boolean synchronize(String busId) throws MatrixException
	{
		//! Check the context
		if(context == null)
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.ErrorUsr.InvalidContext", null));
				
		//! Check the inputArgs
		if(inputArgs == null)
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.ErrorSys.InputNull", null));
				
		// Must run before the counters are read below, since every deletion adds to them; any
		// MatrixException it throws leaves resultHash without the counters.
		unpublishFeature(busId);
		
		// Stored as decimal strings, e.g. a specification with two values gives "3" (two values
		// plus the specification) and LINFeatSize stays "0".
		resultHash.put("cfgFeatSize",String.valueOf(_confFeatSize));
		resultHash.put("LINFeatSize",String.valueOf(_LINFeatSize));
		
		return false;			
	}
	
	/**
	 * Dispatches on the object's type, so the caller needs no knowledge of which kind of feature
	 * it holds; throws NothingToUnpublish when there is no projection or the type belongs to no
	 * known list.
	 */
	public void unpublishFeature(String busId) throws MatrixException
	{

	   /****
	    * Query to get the type and projection ID of the business object 
		****/
		String cmd				= "print bus "+busId+" select type relationship[VPLM Projection].to.id dump %;";
		// The dump joins the selected fields with "%", e.g. "Configuration Feature%12345.6.7.8"
		// gives the type and the projection id; if there is no projection only the type comes
		// back, and String.split drops trailing empty strings, so the array has length 1.
		String[] resTokens            = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).split("%");

		PLMxReferenceEntity pReference                   = null;
		PLMxPortEntity pPort							  = null;
		if (resTokens.length < 2) {
		    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.Info.NothingToUnpublish", null));
         }
		// Only the first projection id is used; any further ids in later tokens are ignored.
		String pType					 = resTokens[0];
		String pid						=  resTokens[1];

		//! Get list of Configuration Feature related Types
        List mainPubTypes = new ArrayList(5);
        // Each list is seeded with its base type before the helper adds the related publishable
        // types, so contains() below matches the base type by exact string.
        mainPubTypes.add("Configuration Feature");
        VPLMxIntegConfigUtilities.createPublishableTypeList(context, "Configuration Feature" , mainPubTypes);
		//! Get list of LIN related Types
        List linPubTypes = new ArrayList(5);
        linPubTypes.add("LIN Feature");
        VPLMxIntegConfigUtilities.createPublishableTypeList(context, "LIN Feature" , linPubTypes);
		//! Get list of EQUIPMENT related Types
        List equipmentPubTypes = new ArrayList(5);
        equipmentPubTypes.add("Equipment Feature");
        VPLMxIntegConfigUtilities.createPublishableTypeList(context, "Equipment Feature", equipmentPubTypes);
         		
		//! Get list of LIN/EQUIPMENTfeat related Types
        List linOrEquipFeatetTypes = new ArrayList(5);
		//! Add to the list all the publishable types for LIN feature
		for(int i = 0 ; i < linPubTypes.size(); i++){
			// Merging both lists lets one contains() call cover LIN and equipment types;
			// duplicates do not matter for that test.
			linOrEquipFeatetTypes.add(linPubTypes.get(i));
		}	
		//! Add to the list all the publishable types for EQUIPMENT feature
		for(int i = 0 ; i < equipmentPubTypes.size(); i++){
			linOrEquipFeatetTypes.add(equipmentPubTypes.get(i));
		}

	    IConfigOperations pIConfigOperationsModel = null;
	    try
	    {
	       // The modeler is looked up by class name; any failure, including a failed cast, is
	       // rethrown as a MatrixException with a localized message and the original cause is
	       // dropped.
	       pIConfigOperationsModel = (IConfigOperations) this.session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
	    }
	    catch (Exception e)
	    {
	       throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
	    }
		
		// The main list is tested first, so a type present in both lists takes the configuration
		// feature path.
		if(mainPubTypes.contains(pType)){
       		// Built from the projection id, not from busId, because the VPLM entities live on the
       		// projected object.
       		BusinessObject dsoVaultedDoc  = new BusinessObject (pid);
       		try{
       		    //Try to load the specification
       		    pReference = VPMUtil.loadVPLMReference (context, session, dsoVaultedDoc);
   		    }catch (Exception e) {
   		    	/* Test if it to synchronize an option */
   		    	try{
   		    		// Reached only when loading as a reference threw, so at most one of pReference
   		    		// and pPort ends up non-null; if the reference load returns null without
   		    		// throwing, neither is set and this branch deletes nothing.
   		    		pPort = VPMUtil.loadVPLMPort(context, session, dsoVaultedDoc);
   		    	}catch (Exception portException) {
   		    		throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));
   		    	}
   		    }
       		// Option path: a single port is deleted after it passes the connection check.
       		if(pPort != null){
	       		/**
	       		 * Want to unpublish an option => Check if the option isn't used in Connection
	       		 */
	            Map results = VPLMxIntegConfigUtilities.retrieveConnectionsPointingOnCfgObj (context, session, pPort.getPLMIdentifier(),resultHash);   

	            // The helper reports through a map of strings and lists; when the option is used
	            // in a connection, the lists of referencing items go to throwPointingException
	            // before anything is deleted.
	            if ("true".equals(results.get("isUsedInConnection"))){
	               List connectionsList        = (List)results.get("effList");
	               List qryList        = (List)results.get("qryList");
	               List namedeffList        = (List)results.get("namedeffList");
	               // stop synchro with exception
	               VPLMxIntegConfigUtilities.throwPointingException(context, qryList, connectionsList, new ArrayList(0),namedeffList);
	            }
	            // ******* DELETE OPTION *********
				String strType				= VPLMxIntegConfigUtilities.runMQLCommand(context,"print bus "+pid+" select type;");
				// The type is read again for the projection id (not busId): a type ending in
				// "SpecificationValue" gives the value label, and every other type gives the
				// option label.
				String SynchLabel			= "";
				if(strType.endsWith("SpecificationValue"))
					SynchLabel						="emxVPLMSynchroCfg.Info.SpecificationValueDeleted";
				else
					SynchLabel						="emxVPLMSynchroCfg.Info.OptionDeleted";
						
				// The external id is read from the port before deletion, while its attributes are
				// still loaded.
				VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroCfgStringResource", SynchLabel,(String)pPort.getAttributes().get("PLM_ExternalID"));
	            pIConfigOperationsModel.deleteSpecificationValue(session, new PLMxCfgSpecificationValueEntity(pPort));
	            // One option deleted adds exactly one to the configuration counter.
	            _confFeatSize += 1;
       		}
       		// Specification or category path: all owned ports must be removed before the reference
       		// itself can be deleted.
       		if(pReference != null){
       			/**
    			 * Category/Specification can be deleted only if Options are deleted - Hence this priority.
    			 */
    			PLMxPortEntity toDeletePort			 =	null;
				String relateddid			 = "";
				// For the Specification value, we need first to delete all the options
				String strcmd				 = "expand bus " + pid + " relationship VPLMrel/PLMPort/V_Owner";
	            // Each record of the terse dump ends with the related object's id after its last
	            // "%", and records are separated by "&&".
	            String res                    = VPLMxIntegConfigUtilities.runMQLCommand(context, strcmd + " dump % terse recordsep &&;");
	            // StringTokenizer treats each "&" as its own delimiter, so the "&&" pair between
	            // records produces no empty tokens.
	            StringTokenizer expandtokenizer = new StringTokenizer(res,"&&");
    			// First pass: each owned port is loaded, checked for connections, and checked for
    			// a projection; any failure throws before the second pass deletes anything.
    			while (expandtokenizer.hasMoreElements()) {			
    				relateddid		=	expandtokenizer.nextToken();
    				relateddid 			= relateddid.substring(relateddid.lastIndexOf("%") + 1);
    				BusinessObject boPort	= new BusinessObject (relateddid);
    				// The object is opened in the current context before the port loader reads it.
    				boPort.open(context);	
    				// A port that loads as null stops the whole unpublish with the load-port
    				// error.
    				toDeletePort	= VPMUtil.loadVPLMPort(context, session, boPort);
    	       		if(toDeletePort == null){
    	       			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));
    	       		}
    	       		/**
    	       		 * Want to unpublish an option => Check if the option isn't used in Connection
    	       		 */
    	            Map results = VPLMxIntegConfigUtilities.retrieveConnectionsPointingOnCfgObj (context, session, toDeletePort.getPLMIdentifier(),resultHash);   

    	            if ("true".equals(results.get("isUsedInConnection"))){
    	               List connectionsList        = (List)results.get("effList");
    	               List qryList        = (List)results.get("qryList");
    	               List namedeffList        = (List)results.get("namedeffList");
    	               
    	               // stop synchro with exception
    	               VPLMxIntegConfigUtilities.throwPointingException(context, qryList, connectionsList, new ArrayList(0),namedeffList);
    	            }
    				// A port with no "VPLM Projection" relation yields empty expand output, which
    				// is treated as a corrupted specification value.
    				String busCmd	= "expand bus "+relateddid+" relationship \"VPLM Projection\";";
    				String busRes	= VPLMxIntegConfigUtilities.runMQLCommand(context,busCmd);

    				if(busRes.isEmpty())
    					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.ErrorUsr.CorruptedVS", null));
    			}
    			/**
    			 *  The first loop checks every option before any deletion is done
    			 **/
	            String strTypeForSpec	= "";
	            // This default is always overwritten by the type test below.
	            String synchLabelForType = "emxVPLMSynchroCfg.Info.SpecificationDeleted";
	            String SynchLabel		 = "";
	            
	            strTypeForSpec		= VPLMxIntegConfigUtilities.runMQLCommand(context,"print bus "+pid+" select type;");
	            // "SpecificationValue" does not end with "Specification", so only true
	            // specification types get the specification label and any other type gets the
	            // category label.
	            if(strTypeForSpec.endsWith("Specification"))
					synchLabelForType = "emxVPLMSynchroCfg.Info.SpecificationDeleted";
	            else
	            	synchLabelForType = "emxVPLMSynchroCfg.Info.CategoryDeleted";
	            		
				// Second pass: the same dump string is tokenized again, so it visits the same port
				// ids in the same order as the check pass.
				StringTokenizer expandtokenizer2 = new StringTokenizer(res,"&&");
				while (expandtokenizer2.hasMoreElements()) {			
					relateddid		=	expandtokenizer2.nextToken();
					relateddid 			= relateddid.substring(relateddid.lastIndexOf("%") + 1);
					BusinessObject boPort	= new BusinessObject (relateddid);
					boPort.open(context);	
					// Each port is reloaded here, because the entities from the first pass are not
					// kept.
					toDeletePort	= VPMUtil.loadVPLMPort(context, session, boPort);
		       		if(toDeletePort == null){
		       			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));
		       		}
            		// ******* DELETE SPEC VALUE *********
            		pIConfigOperationsModel.deleteSpecificationValue(session, new PLMxCfgSpecificationValueEntity(toDeletePort));
            		// Each deleted value adds one, so a specification with three values later
            		// gives a total increase of four.
            		_confFeatSize += 1;
            		// The report label for each value follows the parent's type: value labels
            		// under a specification, option labels under a category.
            		if(strTypeForSpec.endsWith("Specification"))
            			SynchLabel			= "emxVPLMSynchroCfg.Info.SpecificationValueDeleted";
            		else
            			SynchLabel			= "emxVPLMSynchroCfg.Info.OptionDeleted";
					// The external id is taken from the port after deleteSpecificationValue has
					// run, from the entity already loaded in memory.
					VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroCfgStringResource", SynchLabel,(String)toDeletePort.getAttributes().get("PLM_ExternalID"));
				}	            
				// Then delete for real the specification.
    			// ******* DELETE Specification *********
            	pIConfigOperationsModel.deleteSpecification(session, new PLMxCfgSpecificationEntity(pReference));
            	// The specification is deleted last, after every owned value, and counts as one
            	// more deletion.
            	_confFeatSize += 1;
            	// The report uses the label chosen from the parent type before the second pass.
            	VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroCfgStringResource", synchLabelForType,(String)pReference.getAttributes().get("PLM_ExternalID"));
       		}
		}else if(linOrEquipFeatetTypes.contains(pType)){
            /**
      		 * Want to unpublish an LIN Feature => we have to check all VPM object attached
      		 */

			// Check that the LIN feature and its linked features can be unpublished.
            checkLINFeatureForUnpublish(busId);
            // If the above method didn't throw any exception, we can perform the unpublication.
            unpublishLINFeature(busId);
		}else {
			// Reached when the type belongs to neither the configuration list nor the
			// LIN/equipment list.
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.Info.NothingToUnpublish", null));
		}		return;
	}
	
	/**
	 * Read-only validation that throws on the first blocker it finds; it covers this feature and,
	 * recursively, every feature reached through "Feature List From" then "Feature List To", so
	 * nothing is deleted until the whole tree has passed.
	 */
	private void checkLINFeatureForUnpublish(String pBusId) throws MatrixException
	{


		/****
         * Query to get the type, projection ID and name of the business object
      	****/
     	String cmd				= "print bus "+pBusId+" select type relationship[VPLM Projection].to.id name dump %;";
     	// Three fields are expected, e.g. "LIN Feature%12345.6.7.8%FL-01"; with fewer (no
     	// projection), the object's own checks are skipped but the feature list recursion below
     	// still runs.
     	String[] resTokens            = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).split("%");
     	if (resTokens.length >= 3) {
     		String pType					 = resTokens[0];
     		String pid						=  resTokens[1];
     		String pName						= resTokens[2];	
     		//! Get list of LIN related Types
            List linPubTypes = new ArrayList(5);
            linPubTypes.add("LIN Feature");
            VPLMxIntegConfigUtilities.createPublishableTypeList(context, "LIN Feature" , linPubTypes);
     		//! Get list of EQUIPMENT related Types
            List equipmentPubTypes = new ArrayList(5);
            equipmentPubTypes.add("Equipment Feature");
            VPLMxIntegConfigUtilities.createPublishableTypeList(context, "Equipment Feature", equipmentPubTypes);
     		
			//! Get list of LIN/EQUIPMENTfeat related Types
            List linOrEquipFeatetTypes = new ArrayList(5);
    		
			//! Add to the list all the publishable types for LIN feature
			for(int i = 0 ; i < linPubTypes.size(); i++){
				linOrEquipFeatetTypes.add(linPubTypes.get(i));
			}
			//! Add to the list all the publishable types for EQUIPMENT feature
			for(int i = 0 ; i < equipmentPubTypes.size(); i++){
				linOrEquipFeatetTypes.add(equipmentPubTypes.get(i));
			}


            // Only LIN or equipment types are checked here; other types pass silently and go
            // straight to the recursion.
            if (linOrEquipFeatetTypes.contains(pType)){
                PLMxReferenceEntity pReference                   = null;        		
                BusinessObject dsoVaultedDoc  = new BusinessObject (pid);
                try{
                    //Try to load the reference
                	pReference = VPMUtil.loadVPLMReference (context, session, dsoVaultedDoc);
                }catch (Exception e) {
                	// A load failure and a null result both raise the same load-reference error.
                	throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                if(pReference == null){
                	throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                // Check if our Feature is not contained into a Connection.
            	String portCmd				= "print bus "+pid+" select relationship[VPLMrel/PLMConnection/V_Owner].to.attribute["+ IRPCNaming.ATTRIB_PLMCONNECTION_V_ISVPLMCONTROLLED + "] relationship[VPLMrel/PLMConnection/V_Owner].to.type dump %;";
            	// Asks for the controlled flag and the type of every connection owned by the
            	// projection.
            	String portRes                   = VPLMxIntegConfigUtilities.runMQLCommand(context,portCmd);
            	String[] portTokens = portRes.split("%");
            	// The dump lists all controlled flags first, then all connection types
            	for(int i = 0 ; i < (portTokens.length/2) ; i++){
            		String isVPMControlled	= portTokens[i];
            		String connectionType	= portTokens[portTokens.length/2 + i];
            		// Cut connection type
            		int sepIndex = connectionType.lastIndexOf("//");
            		// Keeps only the text after the last "//", e.g. "pkg//MyConnection" becomes
            		// "MyConnection"; without "//" the type is kept whole.
            		if (sepIndex >= 0)
            			connectionType = connectionType.substring(sepIndex +2);
            		// Not relevant to check that the from port is VPM controlled because at this step, if the projection is VPM controlled, the port is too.
            		if(!"FALSE".equals(isVPMControlled)){
            			// Any flag other than the exact string "FALSE", including "TRUE" or an
            			// empty value, blocks the unpublish and names the feature and connection
            			// type in the message.
            			String[] args = {pName, connectionType};
            			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.ErrorUsr.ModifyVPMConnection", args));
            		}
            	}
                // Every instance id for the reference is returned as tokens; each one is checked
                // on its own below.
                StringTokenizer instanceIds   = VPLMxIntegConfigUtilities.getInstancesIDsFromRefInDB (context, pReference, true);
                // Browse instances
            	while (instanceIds.hasMoreTokens()) {
    				String vInstanceId =  instanceIds.nextToken();		        						
    				// Selects three fields in order: the instance's controlled flag, then the
    				// external ids of its from and to ends.
    				String instCmd		= "print connection "+vInstanceId+ " select " + VPLMIntegrationConstants.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED) + " from.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "] to.attribute[" + IRPCNaming.ATTRIB_PLMENTITY_PLM_EXTERNALID + "] dump %;";
    				String instRes                    = VPLMxIntegConfigUtilities.runMQLCommand(context,instCmd);
    				//! Extract connection ids
    				StringTokenizer instanceTokenizer = new StringTokenizer(instRes,"%");
    				// If a property is missing
    				if(instanceTokenizer.countTokens() < 3){
    					// Fewer than three fields means a property is missing, which is reported
    					// as an MQL command error.
    					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
    				}
    				else{
    					String isVPMControlled	= instanceTokenizer.nextToken();
    					String firstConnected	= instanceTokenizer.nextToken();
    					String secondConnected	= instanceTokenizer.nextToken();
    					// If != False, at least an end of the instance is contained
    					if(!"FALSE".equals(isVPMControlled)){
    						// The feature name is compared with the external ids of both ends: a
    						// match on the from end throws the owned message and a match on the to
    						// end throws the owning message, each naming the other end; if neither
    						// matches, the instance passes.
    						if(pName.equals(firstConnected)){
    							String[] args = {pName, secondConnected};
    							throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwned", args));
    						}else if(pName.equals(secondConnected)){
    							String[] args = {pName, firstConnected};
    							throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.ErrorUsr.ModifyVPMInstanceOwning", args));
    						}
    					}
    				}
    			}
            }
		}
		
		/**
		 * Expand Rel to connected Features
		 */
    	String strRelCmd = "expand bus " + pBusId + " relationship \"" + "Feature List From" + "\" select relationship dump % terse recordsep &&;";
    	String listResRel                    = VPLMxIntegConfigUtilities.runMQLCommand(context,strRelCmd);
    	// Removing the "%" before each record separator drops the empty trailing field, so the
    	// text after the last "%" is the final real field of each record.
    	listResRel = listResRel.replaceAll("%&&", "&&");
    	String relateddid			 = "";
		StringTokenizer ListexpandtokenizerRel = new StringTokenizer(listResRel,"&&");
		while (ListexpandtokenizerRel.hasMoreElements()) {			
			relateddid		=	ListexpandtokenizerRel.nextToken();
			// The last field of each "Feature List From" record is used as the object id for the
			// second expand.
			relateddid 			= relateddid.substring(relateddid.lastIndexOf("%") + 1);

        	// Second hop: from the related object, "Feature List To" leads to the linked features
        	// that must be checked too.
        	String strRelToCmd = "expand bus " + relateddid + " relationship \"Feature List To\" select relationship dump % terse recordsep &&;";
        	String listResRelTo                    = VPLMxIntegConfigUtilities.runMQLCommand(context,strRelToCmd);
        	listResRelTo = listResRelTo.replaceAll("%&&", "&&");
        	String relateddidTo			 = "";
    		StringTokenizer ListexpandtokenizerRelTo = new StringTokenizer(listResRelTo,"&&");
    		while (ListexpandtokenizerRelTo.hasMoreElements()) {			
    			relateddidTo		=	ListexpandtokenizerRelTo.nextToken();
    			relateddidTo 			= relateddidTo.substring(relateddidTo.lastIndexOf("%") + 1);
            	// Depth-first recursion applies the same checks to each linked feature, including
            	// its own feature lists.
            	checkLINFeatureForUnpublish(relateddidTo);
        	}
        }
		return;
	}
		
	/**
	 * Unpublishing of a LIN feature, recursively including the features linked through feature lists.
	 * Call this method only if checkLINFeatureForUnpublish didn't fail.
	 */	
	private void unpublishLINFeature(String pBusId) throws MatrixException
	{
		// Stays null when the object has no projection or is not a LIN/equipment type; in that
		// case the final block deletes nothing and only the recursion runs.
		PLMxReferenceEntity pReference                   = null;        		
		com.lanvebex.vplm.config.interfaces.IConfigOperations pProduct       = null;
	    try
	    {
	    	// Fetched anew on each recursive call, with the same modeler class name that
	    	// unpublishFeature uses.
	    	pProduct =(com.lanvebex.vplm.config.interfaces.IConfigOperations) this.session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
	    }
	    catch (Exception e)
	    {
	    	throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
	    }
	    // A null modeler is treated like a failed lookup.
	    if (pProduct == null)
	    	throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

        	/****
             * Query to get the type and projection ID of the business object
          	****/
         	String cmd				= "print bus "+pBusId+" select type relationship[VPLM Projection].to.id dump %;";
         	String[] resTokens            = VPLMxIntegConfigUtilities.runMQLCommand(context,cmd).split("%");
         	// Needs at least the type and a projection id; without them this feature is skipped
         	// but its linked features are still processed.
         	if (resTokens.length >= 2) {
         		String pType					 = resTokens[0];
         		String pid						=  resTokens[1];
         		//! Get list of LIN related Types
                List linPubTypes = new ArrayList(5);
                linPubTypes.add("LIN Feature");
                VPLMxIntegConfigUtilities.createPublishableTypeList(context, "LIN Feature" , linPubTypes);
         		//! Get list of EQUIPMENT related Types
                List equipmentPubTypes = new ArrayList(5);
                equipmentPubTypes.add("Equipment Feature");
                VPLMxIntegConfigUtilities.createPublishableTypeList(context, "Equipment Feature", equipmentPubTypes);
         		
    			//! Get list of LIN/EQUIPMENTfeat related Types
                List linOrEquipFeatetTypes = new ArrayList(5);
        		
    			//! Add to the list all the publishable types for LIN feature
    			for(int i = 0 ; i < linPubTypes.size(); i++){
    				linOrEquipFeatetTypes.add(linPubTypes.get(i));
    			}
    			//! Add to the list all the publishable types for EQUIPMENT feature
    			for(int i = 0 ; i < equipmentPubTypes.size(); i++){
    				linOrEquipFeatetTypes.add(equipmentPubTypes.get(i));
    			}

                // The same combined type list as in the check method decides whether this object
                // is deleted.
                if (linOrEquipFeatetTypes.contains(pType)){
            		BusinessObject dsoVaultedDoc  = new BusinessObject (pid);
            		try{
            		    //Try to load the reference
            		    pReference = VPMUtil.loadVPLMReference (context, session, dsoVaultedDoc);
        		    }catch (Exception e) {
        		    	throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
        		    	
		    		}
            		if(pReference == null){
            			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
            		}
                    StringTokenizer instanceIds   = VPLMxIntegConfigUtilities.getInstancesIDsFromRefInDB (context, pReference, true);
                    // Browse instances
                	while (instanceIds.hasMoreTokens()) {
        				String vInstanceId =  instanceIds.nextToken();
        				String instCmd			= "print connection " + vInstanceId + " select attribute[VPLMsys/PHYSICALID] dump %;";
        				// When the environment switch is on, the native physicalid selectable
        				// replaces the attribute, and a trace line records the choice.
        				if(VPLMIntegrationEnvVariable.isNativePIDLIDActivate()){
					    	VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!");
        					instCmd			= "print connection " + vInstanceId + " select physicalid dump %;";
        				}
        				String instRes                    = VPLMxIntegConfigUtilities.runMQLCommand(context,instCmd);
        				
        				// The instance is loaded from its connection id together with the physical
        				// id dumped above; a null result aborts with an MQL command error.
        				PLMxRefInstanceEntity refInstEnt =  VPMUtil.loadVPLMInstance(context, session, vInstanceId,instRes);
        					if(refInstEnt == null){
        						throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));

        					}
        					PLMxCfgEffectivityEntity effectivity = null;
        		            try
        		            {
        		            	// The modeler is cast to the loading-services interface to read
        		            	// the instance's effectivity; any failure becomes
        		            	// SynchEffectivityFailed.
        		            	effectivity = ((IConfigLoadingServices) pProduct).retrieveEffectivityFromInstance(refInstEnt.getPLMIdentifier());
        		            }
        		            catch (Exception e)
        		            {
        		            	 throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,"emxVPLMSynchroCfg.ErrorSys.SynchEffectivityFailed", null));
        					}
        		            // Remark: empty effectivities doesn't make any sense in PLM
        		            if (effectivity != null)
        		            {
        						// The loop only adds a report entry for each instance that has an
        						// effectivity; it calls no delete itself.
        						VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityDeleted",(String)refInstEnt.getAttributes().get("PLM_ExternalID"));        		       			
        					}    				
        			}
        			// Reads the id of the configuration context connection owned by the
        			// projection; an empty result means there is none.
        			String ctxCmd = "print bus " + pid +" select relationship[VPLMrel/PLMConnection/V_Owner].to["+IRPCNaming.TYPE_PLMCFG_CONTEXT+"].id dump;";
    				String ctxId  = VPLMxIntegConfigUtilities.runMQLCommand(context,ctxCmd);
    				if(ctxId.isEmpty()){
    					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
    				}
    				// Load the configuration context connection
 		            if (VPMUtil.loadVPLMConnection(context, session, ctxId) == null)
 		            {
  			            // Both a missing id and a connection that loads as null abort with the
  			            // same load-connection error.
  			            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
    				}    					
                }
         	}
    	
		/**
		 * Expand Rel to connected Features
		 */
    	String strRelCmd = "expand bus " + pBusId + " relationship \"" + "Feature List From" + "\" select relationship dump % terse recordsep &&;";
    	// Same two-hop walk as in checkLINFeatureForUnpublish, so it visits the features that were
    	// already validated.
    	String listResRel                    = VPLMxIntegConfigUtilities.runMQLCommand(context,strRelCmd);
    	listResRel = listResRel.replaceAll("%&&", "&&");
    	String relateddid			 = "";
		StringTokenizer ListexpandtokenizerRel = new StringTokenizer(listResRel,"&&");
		while (ListexpandtokenizerRel.hasMoreElements()) {			
			relateddid		=	ListexpandtokenizerRel.nextToken();
			relateddid 			= relateddid.substring(relateddid.lastIndexOf("%") + 1);

        	String strRelToCmd = "expand bus " + relateddid + " relationship \"Feature List To\" select relationship dump % terse recordsep &&;";
        	String listResRelTo                    = VPLMxIntegConfigUtilities.runMQLCommand(context,strRelToCmd);
        	listResRelTo = listResRelTo.replaceAll("%&&", "&&");
        	String relateddidTo			 = "";
    		StringTokenizer ListexpandtokenizerRelTo = new StringTokenizer(listResRelTo,"&&");
    		while (ListexpandtokenizerRelTo.hasMoreElements()) {			
    			relateddidTo		=	ListexpandtokenizerRelTo.nextToken();
    			relateddidTo 			= relateddidTo.substring(relateddidTo.lastIndexOf("%") + 1);
            	// Linked features are unpublished before this feature's own deleteProduct below,
            	// so the deepest features go first.
            	unpublishLINFeature(relateddidTo);
        	}
        }
		
		// Reports the reference and then each of its instances before deleting the product, while
		// their attributes are still readable.
		if (pReference != null)
		{
			VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.VPLMInstDelete", (String)pReference.getAttributes().get("PLM_ExternalID"));
			PLMxRefInstanceEntity[] refList = pReference.getRefInstances();
			// With no instances, only the reference's own entry is reported.
			if (refList != null)
			{
				for (int nix = 0; nix < refList.length; nix++)
				{
					PLMxRefInstanceEntity refInst = refList[nix];
					VPLMxIntegConfigUtilities.fillSynchReport(context, resultHash, "emxVPLMSynchroStringResource","emxVPLMSynchro.Success.VPLMInstDelete", (String)refInst.getAttributes().get("PLM_ExternalID"));				
				}
			}
			// One deleteProduct call per LIN or equipment reference; the counter rises by one per
			// feature, whatever its number of instances.
			pProduct.deleteProduct(pReference);
	        _LINFeatSize += 1;
		}
            
		return;
	}		
}
