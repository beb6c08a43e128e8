package com.calnera.vplmintegration.util;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgInclusionRuleEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialUsageEntity;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

public final class VPLMxIntegConfigUtilities{

	/**
	 * {@link VPLMIntegrationEnvVariable#isDumpRuleActive()}
	 */
	private static final boolean ENV_VAR_DUMP_RULE_ACTIVE = VPLMIntegrationEnvVariable.isDumpRuleActive();
	

	/**
	 * Synchronizes a model: its serials, evolution rules, build rules,
	 * manufacturing plan rules, feature lists, configuration features and
	 * product configurations, depending on the given flags.
	 * @param context
	 * 	        the matrix context
	 * @param plmCoreSession
	 *            the PLMCoreModelerSession
	 * @param plmOpConfig
	 *            IOPeration object
	 * @param objectBusId
	 *            the business object id of the model to synchronize
	 * @param resultHash
	 *            The result of all synchronizations
	 * @param listKinds
	 *            the kinds passed to the configuration feature synchronization
	 * @param configurationHash
	 *            the configuration hash passed to the configuration feature synchronization
	 * @param plmxCfgEnv
	 *            the environment
	 * @param paramObj
	 *            VPLMIntegParamObject to have Custo parameters
	 * @param bSyncCfgEvo
	 *            synchronize the evolution serials and rules
	 * @param bSyncCfgBulid
	 *            synchronize the build serial and rules
	 * @param bSyncManPlan
	 *            synchronize the manufacturing plan serials and rules
	 * @param bSyncFL
	 *            synchronize the feature lists
	 * @param bSyncCfgFeature
	 *            synchronize the configuration features
	 * @param bSyncCfgConfig
	 *            synchronize the product configurations
	 * @return a map holding "curModelUpdated" and "_buildSynchro" ("true" or "false")
	 * @throws MatrixException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, String> synchronizeModel(Context context,
			PLMCoreModelerSession plmCoreSession,
			IConfigOperations plmOpConfig, String objectBusId, Map resultHash,List<String> listKinds,
			Map configurationHash, PLMxCfgEnvironment plmxCfgEnv,
			VPLMIntegParamObject paramObj,boolean bSyncCfgEvo, boolean bSyncCfgBulid,boolean bSyncManPlan,
			boolean bSyncFL,boolean bSyncCfgFeature,boolean bSyncCfgConfig)
			throws MatrixException {

		// Kept as the strings "true"/"false" because the result map carries string values.
		String curModelUpdated ="false";        // is this model synchronized ?
		String strSynchBuild ="false";          // is this model has a build
		// synchronized ?

		String strExternalID = "";				// current external ID

		PLMxCfgSerialEntity plmxCfgSerial = null;	// current VPM Serial
		BusinessObject boCurSerial = null;

		PLMxCfgSerialUsageEntity plmxCfgCatUsage = null;

		// The model must be opened before getName() is used for the serial names.
		BusinessObject boModel = new BusinessObject(objectBusId);
		boModel.open(context);

		// Supplies the ids of the model's existing state and build serials, read by the keys
		// "stateSerialID" and "buildSerialID".
		Map mapSerialStatus = checkSerialPublishStatus( context, objectBusId);
		String serialStateId = (String)mapSerialStatus.get("stateSerialID");
		String serialBuildId = (String)mapSerialStatus.get("buildSerialID");


		if ( bSyncCfgEvo )	{
			boCurSerial = new BusinessObject (serialStateId);
			// The last argument is "1" for evolution serials. The build serial passes "2" and
			// manufacturing plan series pass "3".
			if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
					boModel, boModel.getName(), resultHash, boCurSerial, plmxCfgEnv, paramObj, Integer.toString(1)) != null )
				curModelUpdated="true";

			//Create the Serials connectable with Evolution : Master Feature and Model templates
			// Get the model templates of the model.
			String strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3;", objectBusId, "relationship[Model Template].to.id","%");
			// An empty response means the model has no templates, and the loop is skipped.
			if(!strMQLResp.isEmpty()){

				// Init di string tokenizer
				java.util.StringTokenizer tok = new java.util.StringTokenizer(strMQLResp,"%");

				while (tok.hasMoreElements()) {

					// Get the model or master feature to synch...
					String strModelTmplt = tok.nextToken();
					BusinessObject boModelTemplate = new BusinessObject(strModelTmplt);
					boModelTemplate.open(context, false);

					// Is this master feature or series already synchronized or not ?
					Map mapResult = (Map)resultHash.get("StringHashMapKey");
					// Templates already recorded under "StringHashMapKey" in this run are skipped,
					// so each one is synchronized only once.
					if(mapResult != null && mapResult.containsKey(boModelTemplate.getObjectId(context)))
						continue;
					
					String tempStrType = runMQLCommand(context, "print bus $1 select type dump $2;", strModelTmplt, "%");

					//check if the model template is a Master feature
					if(tempStrType.indexOf("Master Feature") >= 0){

						//check if the master feature has a serie.
						String strModelSerie = runMQLCommand(context, "print bus $1 select $2 dump $3;", strModelTmplt, "relationship[Managed Series].to.type","%");
						if(strModelSerie.indexOf("Feature") >= 0 ){
							strExternalID = runMQLCommand(context, "print bus $1 select $2 dump $3;", strModelTmplt, "relationship[VPLM Projection].to.id","%");

							//MasterFeature
							if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
									boModelTemplate, boModelTemplate.getName(), resultHash, new BusinessObject(strExternalID), plmxCfgEnv, paramObj, Integer.toString(1)) != null )
								curModelUpdated="true";
						}
					}
					
					if(tempStrType.indexOf("Model") >= 0){
						boolean bAlreadyConnect = false;
						plmxCfgSerial = null;
						boModelTemplate = new BusinessObject(strModelTmplt);
						boModelTemplate.open(context, false);

						// Init di string tokenizer
						StringTokenizer tok2 = null;
						String strMQLResp1 = runMQLCommand(context, "print bus $1 select $2 dump $3;", strModelTmplt, "relationship[VPLM Projection].to.id","%");

						// Only the first projection whose type contains "Serial" is updated; the
						// loop breaks after it.
						if(!strMQLResp1.isEmpty()){
							// a projection exists: only update the connected serial, never create a new one
							bAlreadyConnect = true;
							tok2 = new java.util.StringTokenizer(strMQLResp1,"%");
							while (tok2.hasMoreElements())
							{
								String strRel = tok2.nextToken();
								String strTypeRel = runMQLCommand(context, "print bus $1 select type dump $2;", strRel, "%");
								if(strTypeRel.indexOf("Serial") >= 0){
									if( updateEvolutionSerial(context, plmCoreSession, boModelTemplate,
											resultHash, new BusinessObject(strRel), paramObj, plmOpConfig, plmxCfgEnv) != null )
										curModelUpdated="true";
									break;
								}
							}
						}
						if(!bAlreadyConnect){
							// no serial connected yet: create it
							plmxCfgSerial = createEvolutionSerial(context, plmCoreSession, boModelTemplate, boModelTemplate.getName(), resultHash, Integer.toString(1));
							// Registers the VPLM Projection from the template to the new serial in
							// resultHash, keyed by the template's id.
							VPLMIntegSyncHashMapEntry entryToSync = new VPLMIntegSyncHashMapEntry("VPLM Projection", plmxCfgSerial.getEntity(), "VPLMInteg-ProjectionRole", Integer.toString(1));
							MatrixUtil.processSyncHashMapEntry(resultHash, boModelTemplate.getObjectId(context), entryToSync);
							String strSerialName = (String)(plmxCfgSerial.getEntity().getAttributes().get("PLM_ExternalID"));
							fillSynchReport(context, resultHash,"emxVPLMSynchroCfgStringResource","emxVPLMSynchroCfg.Info.SerialCreated",strSerialName);

							//create serial usage
							plmxCfgCatUsage = plmOpConfig.createSerialUsage(plmCoreSession, plmxCfgEnv, plmxCfgSerial, new Hashtable());

							// A null usage aborts the whole synchronization. The serial created
							// just above stays registered in resultHash.
							if (plmxCfgCatUsage == null){
								throw new MatrixException(getErrorMessage(context,"emxVPLMSynchroCfg.ErrorSys.SynchCategoryUsageFailed", null));
							}

							entryToSync = new VPLMIntegSyncHashMapEntry("",plmxCfgCatUsage.getEntity(), false);
							// The usage entry is keyed by the usage's toString(), not by a
							// business object id.
							MatrixUtil.processSyncHashMapEntry(resultHash, plmxCfgCatUsage.toString(), entryToSync);
							String serialName = (String)(plmxCfgSerial.getEntity().getAttributes().get("PLM_ExternalID"));
							String environmentName = (String)plmxCfgEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID");
							fillSynchReport(context, resultHash,"emxVPLMSynchroCfgStringResource","emxVPLMSynchroCfg.Info.SerialInstantiated",serialName,environmentName);
							curModelUpdated="true";
						}


					}
				}// end while (getModels/master)
			}//end get model/masterfeatures

			// An empty response gives a tokenizer with no tokens, so the product loop does not
			// run.
			String strMQLRespProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", objectBusId, "relationship[Products].to.id","%");

			StringTokenizer tokproduct = new StringTokenizer(strMQLRespProduct,"%");

			while (tokproduct.hasMoreElements()){		
				String	 strRelProductId	= tokproduct.nextToken();

				String	 strProductChilds	= runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelProductId, "relationship[Products].to.id","%");
				if(strProductChilds.isEmpty())
					{
				//if there is no children product extract rules
				//collect the standard features and products of this model to create an evolution rule.
				List alreadyAssociated = new ArrayList();
				// Maps a series or product name to the list of revision numbers allowed for it. As
				// a Hashtable, it rejects null keys and values.
				Map evolutionRuleHashTable = new Hashtable();

				String strMQLFeatures = runMQLCommand(context,"print bus $1 select $2 $3 dump $4 terse;",strRelProductId,"relationship[Product Feature List].to.relationship[Feature List To].to.id","relationship[Product Feature List].attribute[Feature Allocation Type]","%");
				String[] arrayFeatures = strMQLFeatures.split("%");
				// The dump holds every value of the first select, then every value of the second,
				// so the first half are feature ids and the second half their allocation types,
				// paired by index. For "f1%f2%Standard%Optional" (length 4), i=0 pairs f1 with
				// Standard and i=1 pairs f2 with Optional. The halves line up only when both
				// selects return the same number of values.
				for(int i=0;i<(arrayFeatures.length/2);i++){
					String strIdFeature = arrayFeatures[i];
					String strFeatureAllocType =  arrayFeatures[(arrayFeatures.length/2)+i];			
					// Only non-empty ids that are seen for the first time and have a "Standard"
					// allocation contribute to the rule.
					if(!strIdFeature.isEmpty() && !alreadyAssociated.contains(strIdFeature) && strFeatureAllocType.indexOf("Standard") >= 0){

						String strtype = runMQLCommand(context, "print bus $1 select type dump $2 terse",strIdFeature,"%");
						//check if the feature is managed by a Master Feature
						if(strtype.indexOf("Feature")>=0 ){
							String strManagedSeries = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.type","%");
							if(strManagedSeries.indexOf("Master Feature")>=0){
					
							String strMSeriesID = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.id","%");

							strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strMSeriesID, "relationship[Model Template].from.id","%");
							StringTokenizer tokModelTemplate = new StringTokenizer(strMQLResp,"%");

						
								//check if the model of the feature is equal to model(business) by iteration on model template.
								while(tokModelTemplate.hasMoreElements()){
								String strTokModel = tokModelTemplate.nextToken();
								if( strTokModel.equals(objectBusId)){
									if(strFeatureAllocType.indexOf("Standard") >= 0){
										String str = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Managed Series].from.name","%");
										BusinessObject boAlreadyAssoc = new BusinessObject(strIdFeature);
										boAlreadyAssoc.open(context);
										String strRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boAlreadyAssoc);
										List revisionList =(List)evolutionRuleHashTable.get(str);
										if(revisionList==null){
											revisionList = new ArrayList();
										}
										revisionList.add(strRef);
										evolutionRuleHashTable.put(str,revisionList);
									}
								}
							
							}
						}
						}
						//check if the features are allowed by evolution rule elements.
						if(strtype.indexOf("Product") != -1 ){
							String strIdProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelProductId, "relationship[Feature List From].to.relationship[Feature List To].to.relationship[Products].from.id","%");
							StringTokenizer tok1 = new StringTokenizer(strIdProduct,"%");

							List removeDuplicateProducts = new ArrayList();
							//remove any duplicates occurrences of the products stirng
							while(tok1.hasMoreElements()){
								String tok = tok1.nextToken();
								if(!removeDuplicateProducts.contains(tok))
									removeDuplicateProducts.add(tok);
							}

							//check whethere model id and model ids from productID matches and this is used for creating evolution rule on product and model metrix.
							for(java.util.Iterator itr = removeDuplicateProducts.iterator(); itr.hasNext();){
								String Productid = (String)itr.next();
								strtype = runMQLCommand(context, "print bus $1 select type dump $2 terse;", Productid, "%");
								if(strtype.indexOf("Model") >= 0){
									String strModelTmplt = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", Productid, "relationship[Model Template].from.id","%");
									StringTokenizer tokModelTemplate = new StringTokenizer(strModelTmplt,"%");
							
									while(tokModelTemplate.hasMoreElements()){
										String strTokModel = tokModelTemplate.nextToken();
										if( strTokModel.equals(objectBusId)){
											if(strFeatureAllocType.indexOf("Standard") >= 0){
												String productSer = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Products].from.name","%");
												BusinessObject boAlreadyAssoc = new BusinessObject(strIdFeature);
												boAlreadyAssoc.open(context);
												String strRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boAlreadyAssoc);
												List revisionList =(List)evolutionRuleHashTable.get(productSer);
												if(revisionList==null){
													revisionList = new ArrayList();
												}
												revisionList.add(strRef);
												evolutionRuleHashTable.put(productSer,revisionList);
										}
									}
								}//end iterator tokModelTemplate.
							}
						}
					}
						// Added after processing, so a feature id repeated in the dump is used
						// only once for this product.
						alreadyAssociated.add(strIdFeature);
					}
				}
				//calling create evolution rule api
				if(!evolutionRuleHashTable.isEmpty()){
					BusinessObject boproduct = new BusinessObject(strRelProductId);
					boproduct.open(context);
					// Rule name is "<name>_<revision>_Rule", e.g. product "P1" at revision "B"
					// gives "P1_B_Rule".
					String ruleFromContext = createRuleContextExpression(context,objectBusId,strRelProductId);
					String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);
					createEvolutionRule(context,plmCoreSession,boproduct,boproduct.getName()+"_"+boproduct.getRevision()+"_Rule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext);

					// Run-wide rule counter kept in resultHash: missing gives 1, and 3 gives 4. It
					// is incremented whether or not the dump report is active.
					Integer incrementRuleSize = (Integer) resultHash.get("_incRuleSize");
					int _incRuleSize = 0;
					if(incrementRuleSize != null){
						_incRuleSize = incrementRuleSize.intValue() + 1;
					}else{
						_incRuleSize = 1;
					}
					// Dump Rule Activation
					if(ENV_VAR_DUMP_RULE_ACTIVE) {
						// Info CFG_NFO_VPM_DUMP_RULE_CREATED
						fillSynchReport(context, resultHash,"emxVPLMSynchroCfgStringResource","emxVPLMSynchroCfg.Info.DumpRuleCreated",ruleFromContext,ruleToContext);
					}
					resultHash.put("_incRuleSize", _incRuleSize);
					curModelUpdated="true";
				}	
			}else{
				// The product has child products: the rule is updated when the product or one of its
				// feature lists was modified after the last synchronization.
				SimpleDateFormat dateFormat = DateFormatUtil.initDateFormat(context);

				List alreadyAssociated = new ArrayList();

				String strPChilds = runMQLCommand(context,"print bus $1 select $2 $3 dump $4;",strRelProductId,"modified","relationship[VPLM Projection].modified","%");
				// An empty response means the query failed, and the synchronization is aborted.
				if(strPChilds.isEmpty()) {

					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));

				} 	

				StringTokenizer tok11 = new StringTokenizer(strPChilds, "%");

				// Two tokens are required: the product's own modified date and its VPLM
				// Projection's modified date. With no projection there is only one token, and
				// nextToken throws NoSuchElementException.
				String parentProductModifiedDate = tok11.nextToken(); 
				String parentProductProjectionModifiedDate1 = tok11.nextToken();
				Date ProductModifiedDate, parentProductProjectionModifiedDate;

				// An unparseable date aborts the synchronization with CFG_ERR_MQL_DATE_ERROR
				// instead of skipping the product.
				try {
					ProductModifiedDate = dateFormat.parse(parentProductModifiedDate);
					parentProductProjectionModifiedDate = dateFormat.parse(parentProductProjectionModifiedDate1);
				} catch (ParseException binExc) {
					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
				}

				boolean blockA;
				// The rule is rebuilt when the product changed after its projection was last
				// modified. Otherwise the feature lists are checked below. If neither changed,
				// this product is left as it is.
				if(ProductModifiedDate.after(parentProductProjectionModifiedDate)){
					blockA = true;	
				}else{
					blockA = false;
					}
				if (blockA == false) {
				String pFeatureLists = runMQLCommand(context,"print bus $1 select $2 dump $3;",strRelProductId,"relationship[Product Feature List].modified" ,"%");

				if(pFeatureLists.isEmpty()) {
					throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
				}

				StringTokenizer tok13 = new StringTokenizer(pFeatureLists, "%");
				String pFeatureListModifiedDate ;
				Date pFeatureListmodifieddate = null;

				while(tok13.hasMoreTokens() )
				{
					pFeatureListModifiedDate = tok13.nextToken();
					try 
					{
						pFeatureListmodifieddate = dateFormat.parse(pFeatureListModifiedDate);
					}catch (ParseException pe1)
					{
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
					}
					// One feature list modified after the projection is enough to rebuild the
					// rule, so the scan stops at the first one.
					if(pFeatureListmodifieddate.after(parentProductProjectionModifiedDate))
					{
						blockA = true; 
						break;
					}
				}
				}
				if(blockA==true){
				String strMQLFeatures = runMQLCommand(context,"print bus $1 select $2 $3 dump $4 terse;",strRelProductId,"relationship[Product Feature List].to.relationship[Feature List To].to.id","relationship[Product Feature List].attribute[Feature Allocation Type]","%");
				String[] arrayFeatures = strMQLFeatures.split("%");
				// Same half-and-half pairing of feature ids and allocation types as in the branch
				// for products without child products.
				for(int i=0;i<(arrayFeatures.length/2);i++){
					String strIdFeature = arrayFeatures[i];
					String strFeatureAllocType =  arrayFeatures[(arrayFeatures.length/2)+i];			
			
						if(strFeatureAllocType.indexOf("Standard") >= 0 ){

						String featuretype = runMQLCommand(context, "print bus $1 select type dump $2 terse;",strIdFeature,"%");

							if(featuretype.indexOf("Feature") >= 0){
								String strCheckMasterFeat = runMQLCommand(context,"print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.type","%");

								if(strCheckMasterFeat.indexOf("Master Feature") >= 0 ){
				String strMSeriesID = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strIdFeature, "relationship[Managed Series].from.id","%");

						strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strMSeriesID, "relationship[Model Template].from.id","%");
						StringTokenizer tokModelTemplate = new StringTokenizer(strMQLResp,"%");

								while (tokModelTemplate.hasMoreElements()){
									// Collects, once each, the features whose Master Feature lists
									// this model among its model templates. The rule is then
									// rebuilt from this list below.
									if(tokModelTemplate.nextToken().equals(objectBusId) && !alreadyAssociated.contains(strIdFeature)){
										alreadyAssociated.add(strIdFeature);
									}
								}
							}
						}
						if(featuretype.indexOf("Product") != -1){
							String strIdProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelProductId, "relationship[Feature List From].to.relationship[Feature List To].to.relationship[Products].from.id","%");
							StringTokenizer tok1 = new StringTokenizer(strIdProduct,"%");

							List removeDuplicateProducts = new ArrayList();
							//remove any duplicates occurrences of the products stirng
							while(tok1.hasMoreElements()){
								String tok = tok1.nextToken();
								if(!removeDuplicateProducts.contains(tok))
									removeDuplicateProducts.add(tok);
							}

							for(java.util.Iterator itr = removeDuplicateProducts.iterator(); itr.hasNext();){
								String Productid = (String)itr.next();
								if(runMQLCommand(context, "print bus $1 select type dump $2 terse", Productid, "%").indexOf("Model") >= 0){
									String strModelTmplt = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", Productid, "relationship[Model Template].from.id","%");
									StringTokenizer tokModelTemplate = new StringTokenizer(strModelTmplt,"%");

									while(tokModelTemplate.hasMoreElements()){
										if(tokModelTemplate.nextToken().equals(objectBusId) && !alreadyAssociated.contains(strIdFeature)){
											alreadyAssociated.add(strIdFeature);
										}
									}
								}
							}
						}
					}
				}
				Map evolutionRuleHashTable = new Hashtable();
				// No Standard feature or product of this model is left for the product. Since
				// evolutionRuleHashTable stays empty, the update below is skipped and only the
				// deletion runs.
				if(alreadyAssociated.isEmpty()){
					// nothing left to constrain: delete the rule
					PLMxConnectionEntity plmLink =VPMUtil.loadVPLMConnection(context, plmCoreSession, strProductChilds);
					if(plmLink==null ) {
						throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
					}
					// The report reads PLM_ExternalID from the link before the rule is deleted.
					// Afterwards the connection id is blanked in resultHash.
					fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_RULE_DELETED,(String)plmLink.getAttributes().get("PLM_ExternalID"));
					curModelUpdated = "true";
					plmOpConfig.deleteInclusionRule(plmCoreSession, new PLMxCfgInclusionRuleEntity(plmLink));
					MatrixUtil.syncBlankValueResultHash(strProductChilds,"",resultHash);
				}else{
					for(java.util.Iterator itr = alreadyAssociated.iterator(); itr.hasNext();){
						String strIdFeature = (String)itr.next();
						String featuretype = runMQLCommand(context, "print bus $1 select type dump $2 terse;",strIdFeature,"%");
						if(featuretype.indexOf("Feature") >= 0){
							String str = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Managed Series].from.name","%");
							BusinessObject boCurFeaListObjFRM = new BusinessObject(strIdFeature);
							boCurFeaListObjFRM.open(context);
							String strFRMRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjFRM);
							List revisionList = (List)evolutionRuleHashTable.get(str);
							if(revisionList == null){
								revisionList = new ArrayList();
							}
							revisionList.add(strFRMRef);
							evolutionRuleHashTable.put(str, revisionList);
						}
						if(featuretype.indexOf("Product") >= 0){
							String productSer = runMQLCommand(context, "print bus $1 select $2 dump $3;", strIdFeature, "relationship[Products].from.name","%");
							BusinessObject boCurFeaListObjFRM = new BusinessObject(strIdFeature);
							boCurFeaListObjFRM.open(context);
							String strFRMRef = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjFRM);
							List revisionList = (List)evolutionRuleHashTable.get(productSer);
							if(revisionList == null){
								revisionList = new ArrayList();
							}
							revisionList.add(strFRMRef);
							evolutionRuleHashTable.put(productSer, revisionList);
						}
					}
					new BusinessObject(strRelProductId).open(context);
				}
				if(!evolutionRuleHashTable.isEmpty()){
				BusinessObject bo = new BusinessObject(strRelProductId);
				bo.open(context);
				String ruleFromContext = createRuleContextExpression(context,objectBusId,strRelProductId);
				String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);
				updateEvolutionRule(context,plmCoreSession,bo,strProductChilds,bo.getName()+"_"+bo.getRevision()+"_Rule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext);

				Integer incrementRuleSize = (Integer) resultHash.get("_incRuleSize");
				int _incRuleSize = 0;
				if(incrementRuleSize != null){
					_incRuleSize = incrementRuleSize.intValue() + 1;
				}else{
					_incRuleSize = 1;
				}
				// Dump Rule Activation
				if(ENV_VAR_DUMP_RULE_ACTIVE) {
					// Info CFG_NFO_VPM_DUMP_RULE_CREATED
					fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_DUMP_RULE_CREATED,ruleFromContext,ruleToContext);
				}
				resultHash.put("_incRuleSize", _incRuleSize);
				curModelUpdated="true";
			}
			}
		}
	}

}
		if(bSyncCfgBulid){

			String strProduct = runMQLCommand(context, "print bus $1 select $2 dump $3;", objectBusId, "relationship[Products].to.relationship[Product Build].to.id","%");

			if(!strProduct.isEmpty()){
				// Create the Build serial
				if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
						boModel, boModel.getName()+"_Build", resultHash, new BusinessObject(serialBuildId), plmxCfgEnv, paramObj, Integer.toString(2)) != null )	{
					curModelUpdated="true";
					strSynchBuild = "true";			           	                
				}

				//Create evolution rule between model serie created and build serie.
				if( bSyncCfgEvo ){

					StringTokenizer tok = new StringTokenizer(strProduct, "%");
					while(tok.hasMoreElements()){
						strExternalID = tok.nextToken();
						BusinessObject boBuildProduct = new BusinessObject(strExternalID);
						boBuildProduct.open(context);

						List listRel = VPLMxIntegrationUtilities.getRelatedBusIds(context, strExternalID, paramObj.getMappingRelation(context, boBuildProduct.getTypeName()), "from", IRPCNaming.TYPE_PLMCFG_INCLUSION_RULE);
						// Only build products without an inclusion rule on the mapped relationship
						// get one, so a rerun does not create a second rule.
						if(listRel.isEmpty()){
							// The attribute is single-valued, so no separator is given to the
							// dump.
							String numberUnitCost = runMQLCommand(context,"print bus $1 select $2 dump;",strExternalID,"attribute[Build Unit Number]");

							// For model "M" and Build Unit Number "5", this gives "M_Build[5]".
							// The rule target becomes "M[<product revision>]", e.g. "M[3]", and
							// the rule name is "M_<build product name>_Rule".
							String strRuleFrom = boModel.getName()+"_Build"+"["+numberUnitCost+"]";
							String strProductFrom = runMQLCommand(context,"print bus $1 select $2 $3 dump $4;",strExternalID,"relationship[Product Build].from.id",
									"relationship[Product Build].from.name","%");

							StringTokenizer tokenize = new StringTokenizer(strProductFrom,"%");
							// The id is selected before the name, so the first token is the source
							// product's id.
							String strFromId = tokenize.nextToken();

							BusinessObject boProduct = new BusinessObject(strFromId);
							boProduct.open(context);
							String strRevProduct = VPLMxIntegrationUtilities.getRevisionNumber(context, boProduct);

							String strRuleTo = boModel.getName()+"["+strRevProduct+"]";
							if( createEvolutionRule(context,plmCoreSession,boBuildProduct,boModel.getName()+"_"+boBuildProduct.getName()+"_Rule",resultHash, plmxCfgEnv,strRuleFrom,strRuleTo) != null ){

								// Increment the rule counter
								Integer incrementRuleSize = (Integer) resultHash.get("_incRuleSize");
								int _incRuleSize = 0;
								if(incrementRuleSize != null){
									_incRuleSize = incrementRuleSize.intValue() + 1;
								}else{
									_incRuleSize = 1;
								}
								strSynchBuild = "true";
								String strBuildRule = "true";
								resultHash.put("_incRuleSize", _incRuleSize);
								curModelUpdated="true";
								strSynchBuild = "true";
							}
						}
					}
				}
			}
		}

		// Series masters of the model are synchronized first, then those of its other model
		// templates, then the manufacturing rules of their managed series.
		if(bSyncManPlan){
				
				// Get the series master of the model
			String strResp = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusId, "relationship[Series Master].from.id","%");
			if( !strResp.isEmpty() ) {
				String	 strSep	= "%";
				java.util.StringTokenizer tokSeries = new java.util.StringTokenizer(strResp,strSep);

				while( tokSeries.hasMoreElements() ) {

					String strSeriesId	= tokSeries.nextToken();

					String strMQLProjectionID = runMQLCommand(context, "print bus $1 select $2 dump $3;", strSeriesId, "relationship[VPLM Projection].to.id","%");

					BusinessObject boSeries = new BusinessObject(strSeriesId);
					boSeries.open(context, false);

					if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
							boSeries, boSeries.getName(), resultHash, new BusinessObject(strMQLProjectionID), plmxCfgEnv, paramObj, Integer.toString(3)) != null ){
						Integer incrementManufPlanSize = (Integer) resultHash.get("_manufPlanSize");
						int _manufPlanSize = 0;
						if(incrementManufPlanSize != null) _manufPlanSize = incrementManufPlanSize.intValue() + 1;
						else 
							_manufPlanSize = 1;
						resultHash.put("_manufPlanSize", _manufPlanSize);	
					}
				}
			}

			String strRespModels = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusId, "relationship[Model Template].to.id","%");

			if( !strRespModels.isEmpty() ) {
				StringTokenizer tokModelTmplt = new StringTokenizer(strRespModels,"%");
				while( tokModelTmplt.hasMoreElements() ) {
					String strModelTMPLTId	= tokModelTmplt.nextToken();

					// The model's own series master was already handled above, so it is skipped
					// when it appears among its templates.
					if(!strModelTMPLTId.equals(objectBusId)){
						String strRespSeries = runMQLCommand(context,"print bus $1 select $2 dump $3;",strModelTMPLTId,"relationship[Series Master].from.id","%");

						if( !strRespSeries.isEmpty() ) {
							StringTokenizer tokSeries = new java.util.StringTokenizer(strRespSeries,"%");

							while( tokSeries.hasMoreElements() ) {		    	

								String strSeriesId	= tokSeries.nextToken();
								String strMQLProjectionID = runMQLCommand(context, "print bus $1 select $2 dump $3;", strSeriesId, "relationship[VPLM Projection].to.id","%");

								BusinessObject boSeries = new BusinessObject(strSeriesId);
								boSeries.open(context, false);

								if( synchronizeEvolutionSerial(context, plmCoreSession, plmOpConfig,
										boSeries, boSeries.getName(), resultHash, new BusinessObject(strMQLProjectionID), plmxCfgEnv, paramObj, Integer.toString(3)) != null ){
									Integer incrementManufPlanSize = (Integer) resultHash.get("_manufPlanSize");
									int _manufPlanSize = 0;
									if(incrementManufPlanSize != null) _manufPlanSize = incrementManufPlanSize.intValue() + 1;
									else 
										_manufPlanSize = 1;
									resultHash.put("_manufPlanSize", _manufPlanSize);
								}
							}
						}
					}
				}
			}

			// Loop again on the series Master of the model
			StringTokenizer seriesID = new java.util.StringTokenizer(strResp,"%");
			while(seriesID.hasMoreElements()){
				String tokFeat = seriesID.nextToken();
				String strMQLResp = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", tokFeat, "relationship[Managed Series].to.id","%");

				//check for managed serie in the series Master
				StringTokenizer managedSerie = new java.util.StringTokenizer(strMQLResp,"%");
				//check for master feature and series 
				while(managedSerie.hasMoreElements()){
					String strRelId = managedSerie.nextToken();

					String strMQLProjectionID = "";
					strMQLProjectionID = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", strRelId, "relationship[VPLM Projection].to.id","%");

					// A series without a VPLM Projection gets a new manufacturing rule. One that
					// has a projection is updated or deleted instead.
					if(strMQLProjectionID.isEmpty()){

						List listPreferred = new ArrayList();

						Map evolutionRuleHashTable = new Hashtable();
						String strMQLMfgRuleRel = runMQLCommand(context, "print bus $1 select $2 $3 dump $4 terse;", strRelId, "relationship[Manufacturing Plan Breakdown].to.id","relationship[Manufacturing Plan Breakdown].attribute[Manufacturing Plan Preferred]","%");
						String[] arrayMfgRel = strMQLMfgRuleRel.split("%");

						// Same pairing as for feature lists: the first half of the dump holds
						// breakdown target ids and the second half their Manufacturing Plan
						// Preferred values, matched by index.
						for(int i=0;i<(arrayMfgRel.length/2);i++){
							String str1 = arrayMfgRel[i];

							String preferred =  arrayMfgRel[(arrayMfgRel.length/2)+i];

							// Only breakdowns marked "Yes" count, each target id once.
							if(preferred.indexOf("Yes") >= 0){
								if(!listPreferred.contains(str1)){	

									String str = runMQLCommand(context, "print bus $1 select $2 dump $3;", str1, "relationship[Managed Series].from.name","%");
									BusinessObject boCurFeaListObjPreferred = new BusinessObject(str1);
									boCurFeaListObjPreferred.open(context);
									String strRev = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjPreferred);
									List revisionList =(List)evolutionRuleHashTable.get(str);
									if(revisionList==null) 
										revisionList = new ArrayList();
									revisionList.add(strRev);
									listPreferred.add(str1);
									evolutionRuleHashTable.put(str, revisionList);
								}

							}
						}

						if(!evolutionRuleHashTable.isEmpty()){
							BusinessObject bo = new BusinessObject(strRelId);
							bo.open(context);

							String ruleFromContext = createRuleContextExpression(context,tokFeat,strRelId);
							String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);

							// Rule name is "<name>_<revision>_MfgRule". The manufacturing rule
							// counter is kept apart from "_incRuleSize".
							if(createEvolutionRule(context,plmCoreSession,bo,bo.getName()+"_"+bo.getRevision()+"_MfgRule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext) != null ) {
								// Increment CFG_NFO_VPM_DUMP_RULE_CREATED
								Integer incrementManufRuleSize = (Integer) resultHash.get("_incManufRuleSize");
								int _incManufRuleSize = 0;
								if(incrementManufRuleSize != null) {
									_incManufRuleSize = incrementManufRuleSize.intValue() + 1;
								} else {
									_incManufRuleSize = 1;
								}
								if(ENV_VAR_DUMP_RULE_ACTIVE) {
									// Info CFG_NFO_VPM_DUMP_RULE_CREATED
									fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_DUMP_RULE_CREATED,ruleFromContext,ruleToContext);
								}
								resultHash.put("_incManufRuleSize", _incManufRuleSize);
								curModelUpdated="true";
							}
						}
					}else{
						// Set to true when the series, or one of its breakdowns, was modified
						// after its VPLM Projection. Only then is the manufacturing rule rebuilt
						// or deleted. When it stays false, nothing is done for this series.
						boolean serialUpToData = false;
						SimpleDateFormat dateFormat = DateFormatUtil.initDateFormat(context);

						String strMQLChild = runMQLCommand(context, "print bus $1 select $2 dump $3;", strRelId, "relationship[Manufacturing Plan Breakdown].id","%");
						Map evolutionRuleHashTable = new Hashtable();
						if(!strMQLChild.isEmpty()){
							String strMQLRespSeriesTime = runMQLCommand(context, "print bus $1 select $2 $3 dump $4;", strRelId, "modified","relationship[VPLM Projection].modified","%");

							if(strMQLRespSeriesTime.isEmpty()) {
								throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
							} 		
							StringTokenizer tokTimeStamp = new StringTokenizer(strMQLRespSeriesTime, "%");
							String strModSeriesTime = tokTimeStamp.nextToken();
							String strModProjectionTime = tokTimeStamp.nextToken();
							Date modSerie, modSerieSynchrodTime;
							try {
								modSerie = dateFormat.parse(strModSeriesTime);
								modSerieSynchrodTime = dateFormat.parse(strModProjectionTime);
							} catch (Exception binExc) {
								throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
							}

							// Equal timestamps do not count, because after() is strict.
							if(modSerie.after(modSerieSynchrodTime)) serialUpToData = true;

							if(!serialUpToData){

								strMQLRespSeriesTime = runMQLCommand(context, "print bus $1 select $2 dump $3;",strRelId, "relationship[Manufacturing Plan Breakdown].modified","%");		
								if(strMQLRespSeriesTime.isEmpty()) {
									throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_COMMAND));
								} 

								tokTimeStamp = new StringTokenizer(strMQLRespSeriesTime, "%");
								while (tokTimeStamp.hasMoreElements()) {
									strModSeriesTime = tokTimeStamp.nextToken();

									try {
										modSerie = dateFormat.parse(strModSeriesTime);

									} catch (ParseException binExc) {
										throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_DATE_ERROR));
									}			
									// The first breakdown modified after the projection is enough,
									// so the loop stops there.
									if(modSerie.after(modSerieSynchrodTime)) {
										serialUpToData = true;
										break;
									}
								} 
							}			
							if (serialUpToData) {
								StringTokenizer tokBreakdown = new StringTokenizer(strMQLChild, "%");

								while (tokBreakdown.hasMoreTokens()) {
									String str1 = tokBreakdown.nextToken();
									// strMQLChild holds breakdown relationship ids. Each one is
									// read for its Preferred flag and then for its target's id.
									String strMQLRespPref = runMQLCommand(context, "print bus $1 select $2 dump $3;", str1, "attribute[Manufacturing Plan Preferred]","%");
									if(strMQLRespPref.indexOf("Yes") >= 0){

										String str = runMQLCommand(context, "print bus $1 select $2 dump $3;", str1, "to.id","%");
										String str2 = runMQLCommand(context, "print bus $1 select $2 dump $3;", str, "relationship[Managed Series].from.name","%");
										BusinessObject boCurFeaListObjPreferred = new BusinessObject(str);
										boCurFeaListObjPreferred.open(context);
										String strRev = VPLMxIntegrationUtilities.getRevisionNumber(context, boCurFeaListObjPreferred);
										List revisionList =(List)evolutionRuleHashTable.get(str2);
										if(revisionList==null) 
											revisionList = new ArrayList();
										revisionList.add(strRev);
										evolutionRuleHashTable.put(str2, revisionList);	
									}
								}
								if(!evolutionRuleHashTable.isEmpty()){

									BusinessObject bo = new BusinessObject(strRelId);
									bo.open(context);
									String ruleFromContext = createRuleContextExpression(context,tokFeat,strRelId);
									String ruleToContext = createRuleConstraintExpression(evolutionRuleHashTable);
									updateEvolutionRule(context,plmCoreSession,bo,strMQLProjectionID,bo.getName()+"_"+bo.getRevision()+"_MfgRule",resultHash,plmxCfgEnv,ruleFromContext,ruleToContext);

									// Increment CFG_NFO_VPM_DUMP_RULE_CREATED
									Integer incrementManufRuleSize = (Integer) resultHash.get("_incManufRuleSize");										
									int _incManufRuleSize = 0;
									if(incrementManufRuleSize != null) {
										_incManufRuleSize = incrementManufRuleSize.intValue() + 1;
									} else {
										_incManufRuleSize = 1;
									}
									if(ENV_VAR_DUMP_RULE_ACTIVE) {
										// Info CFG_NFO_VPM_DUMP_RULE_CREATED
										fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_DUMP_RULE_CREATED,ruleFromContext,ruleToContext);
									}
									resultHash.put("_incManufRuleSize", _incManufRuleSize);
									curModelUpdated="true";
								}else{
									PLMxConnectionEntity plmLink =VPMUtil.loadVPLMConnection(context, plmCoreSession, strMQLProjectionID);
									if(plmLink==null ) {
										throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
									}
									fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_RULE_DELETED,(String)plmLink.getAttributes().get("PLM_ExternalID"));
									curModelUpdated = "true";
									plmOpConfig.deleteInclusionRule(plmCoreSession, new PLMxCfgInclusionRuleEntity(plmLink));
									String objectVPMID = strMQLProjectionID;
									MatrixUtil.syncBlankValueResultHash(objectVPMID,"",resultHash);
								}
							}
						}else{
							// The series has no breakdown left: delete its rule.
							PLMxConnectionEntity plmLink =VPMUtil.loadVPLMConnection(context, plmCoreSession, strMQLProjectionID);
							if(plmLink==null ) {
								throw new MatrixException(getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
							}

							fillSynchReport(context, resultHash,VPLMIntegrationConstants.NlsKey.CFG_NFO_VPM_RULE_DELETED,(String)plmLink.getAttributes().get("PLM_ExternalID"));
							curModelUpdated = "true";

							plmOpConfig.deleteInclusionRule(plmCoreSession,
									new PLMxCfgInclusionRuleEntity(plmLink));
							String objectVPMID = strMQLProjectionID;
							MatrixUtil.syncBlankValueResultHash(objectVPMID,"",resultHash);
						}

					}
				}
			}
		}

		if(bSyncFL){

			String strMQLRespModels = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusId, "relationship[Model Template].to.id","%");
			if( !strMQLRespModels.isEmpty() ) {
				StringTokenizer tokModels = new StringTokenizer(strMQLRespModels,"%");
				String strModelId = "";
				while( tokModels.hasMoreElements() ) {
					strModelId	= tokModels.nextToken();			
					  								
					// Initial state for the LIN tree check: nothing above or below, value false
					// and no feature name.
					Hashtable featureListHash = new Hashtable();
                     Map resultsParam = new Hashtable ();
                     resultsParam.put("hasAbove", Boolean.FALSE);
                     resultsParam.put("hasBelow", Boolean.FALSE);       
                     Hashtable globalParamHash = new Hashtable();
                     globalParamHash.put("value", Boolean.FALSE);
                     globalParamHash.put("featName", "");
                     String objectBusIdLst = strModelId;
                     /* Now check the FeatureLists connected to the node */
                     String strModelFeatureLst = runMQLCommand(context, "print bus $1 select $2 dump $3;",objectBusIdLst, "relationship[Feature List To].from.id","%");
              
                     // The check runs on the same feature list ids before they are synchronized.
                     VPLMxIntegConfigLINFeatureUtilities.checkFeatureListInLINTree (context,
                     		plmCoreSession, 
                     		strModelFeatureLst, 
                     		plmxCfgEnv,
                     		resultsParam,
                     		globalParamHash,
                     		resultHash);
                     
                     VPLMxIntegConfigLINFeatureUtilities.synchFeatureListInLINTree (context,
                    		 plmCoreSession,
                     		 strModelFeatureLst,
                     		 null,
                     		 plmxCfgEnv,
                     		 resultHash,
                     		 featureListHash,
                     		 paramObj,
                     		 new ArrayList());
                } 
            }
		}	

		if(bSyncCfgFeature){
		
            String strMQLRespProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", objectBusId, "relationship[Products].to.id","%");

            if( !strMQLRespProduct.isEmpty() ) {
                StringTokenizer tokCfgFeat = new  StringTokenizer(strMQLRespProduct ,"%");
                String strCfgFeatId = "";

                /* loop on the Rels */
                while (tokCfgFeat.hasMoreElements()) {

                   strCfgFeatId = tokCfgFeat.nextToken();

                 //scan on the feature lists
                String strMQLFeature = runMQLCommand(context, "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;", strCfgFeatId, "Feature List From", "%","&&");
                // Drops the trailing field separator before each record separator, so the last
                // field of each record is not followed by a '%'.
                strMQLFeature = strMQLFeature.replaceAll("%&&","&&"); 
                
                // StringTokenizer treats each character of "&&" as a delimiter, so records are
                // split on every '&', and the empty token between the two is skipped.
                java.util.StringTokenizer tokCfgFeat2 = new  java.util.StringTokenizer(strMQLFeature ,"&&");
  
                  while (tokCfgFeat2.hasMoreElements()) {

      				  // A fresh FeatureState for each feature list. The same object is passed to
      				  // the check and then to the synchronization, so no state carries over from
      				  // one list to the next.
      				  VPLMxIntegConfigCfgFeatureUtilities.FeatureState hasAbove = new VPLMxIntegConfigCfgFeatureUtilities.FeatureState();
      	        	String objectBusFeatureListFromId = tokCfgFeat2.nextToken();
      	            // Keeps only the text after the last '%' of the record: "a%b%c" gives "c".
      	            objectBusFeatureListFromId = objectBusFeatureListFromId.substring(objectBusFeatureListFromId.lastIndexOf('%')+1);	             

      	            VPLMxIntegConfigCfgFeatureUtilities.checkCfgFeatureListInProductLineModelTree(context, plmCoreSession, objectBusFeatureListFromId, "","",hasAbove,"");
      	            VPLMxIntegConfigCfgFeatureUtilities.synchCfgFeatureListInProductLineModelTree(context, plmCoreSession, objectBusFeatureListFromId, "","",plmxCfgEnv,hasAbove,"",resultHash,configurationHash,paramObj,listKinds);
      	  	
                }
            }
		}	}

		// case of Product Configuration
		if( bSyncCfgConfig )  
		{      

		    String strMQLRespProduct = runMQLCommand(context, "print bus $1 select $2 dump $3 terse;", objectBusId, "relationship[Products].to.id","%");

		    if( !strMQLRespProduct.isEmpty() ) {
		        StringTokenizer tokprodConf = new StringTokenizer(strMQLRespProduct , "%");
		        String strProductID = "";

		        /* loop on the Rels */
		        while (tokprodConf.hasMoreElements()) {

		            strProductID = tokprodConf.nextToken();

		            //scan on the product configuration
		            String strMQLProdConf = runMQLCommand(context, "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;", strProductID, "Product Configuration", "%","&&");
		            strMQLProdConf = strMQLProdConf.replaceAll("%&&","&&");

		            java.util.StringTokenizer tokProdConfTo = new  java.util.StringTokenizer(strMQLProdConf ,"&&");

		            while (tokProdConfTo.hasMoreElements()) {

		                String objectBusProdConfId = tokProdConfTo.nextToken();
		                // Same record handling as for feature lists: only the last '%'-separated
		                // field of each record is kept as the id.
		                objectBusProdConfId = objectBusProdConfId.substring(objectBusProdConfId.lastIndexOf('%')+1);

		                VPLMxIntegConfigProductConfigurationUtilities.synchProductConfigurationInProductLineModelTree( context, plmCoreSession, objectBusProdConfId, plmxCfgEnv, resultHash);

		            }
		        }
		    }

		}




		// A new map is returned each call, holding "true"/"false" for "curModelUpdated" and
		// "_buildSynchro". Counters and reports go into resultHash instead.
		Map currentResultHash = new Hashtable();
		currentResultHash.put("curModelUpdated", curModelUpdated);
		currentResultHash.put("_buildSynchro", strSynchBuild);
		
		return currentResultHash;
	}
	
}
