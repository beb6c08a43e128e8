package com.calnera.vplmintegration.util;
import com.lanvebex.vplm.config.entities.PLMxCfgEffectivityEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.vplmintegration.VPLMIntegGBOMSynchronizer;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants.NlsKey;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Utility class used for synchronization
 */

public final class VPLMxIntegConfigUtilities 
{
    
	/**
	 * Synchronizes the GBOM connected to gbTNRId with refEntity, then brings its inclusion rule
	 * effectivity in line. It returns quietly when no GBOM is connected.
	 */
	public static void synchGBOM(matrix.db.Context ctx, 
			PLMCoreModelerSession session, 
			String gbTNRId,           
			PLMxReferenceEntity refEntity,
			PLMxCfgEnvironment environment,
			Map loadedObjectTable,
			Map syncedObjectTable) throws MatrixException 
{
        String sGBOMId = runMQLCommand (ctx,
                "print bus $1 select  dump;",
                gbTNRId,
                "relationship[GBOM To].to.id");
        
        if (sGBOMId.isEmpty()) {
            return;
        }
        
        BusinessObject boGBOM = new BusinessObject(sGBOMId);  
        boGBOM.open(ctx);

        String sRelInfo = runMQLCommand (ctx,
                "print bus $1 select $2 dump $3;",
                sGBOMId,
                "relationship[Part Specification].modified",
                "%");
    
        if (sRelInfo.isEmpty()) {
        	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));
        }
        
        // sDate1 is the first "%"-separated value and sDate2 the second one, if any. An empty
        // sDate2 means only one value came back.
        StringTokenizer st = new StringTokenizer(sRelInfo, "%");
        
        String sDate1 = st.nextToken();
        String sDate2 = "";
        
        if (st.hasMoreElements()) {
            sDate2 = st.nextToken();
        }
                
        boolean oGBOMIsPbConnectable = MatrixUtil.isMatrixBOVPMVisible(ctx, boGBOM);
    
        // Work is done only when the GBOM is visible on the VPM side or a second date exists.
        if ( oGBOMIsPbConnectable || !sDate2.isEmpty()) {
            Hashtable oRefHT = new Hashtable();
            oRefHT.put("PLMxReferenceEntity", refEntity);
        
            VPLMIntegGBOMSynchronizer oGBOMSyncer = new VPLMIntegGBOMSynchronizer();
            oGBOMSyncer.initialize(ctx, session, oRefHT, loadedObjectTable, new SyncReporter());
        
            // The synchronizer is seeded with every key of loadedObjectTable, counter keys such as
            // "_partSize" included.
            oGBOMSyncer.processedIds.clear();
            for( Iterator it = loadedObjectTable.keySet().iterator(); it.hasNext(); ) {
                oGBOMSyncer.processedIds.add((String)it.next());
            }
        
            oGBOMSyncer.synchronize(gbTNRId);
        
            // The synced table receives the loaded table as it stands after synchronize. The
            // "_partSize" bump below happens afterwards, so the synced table keeps the earlier
            // count.
            syncedObjectTable.putAll(loadedObjectTable);
        
            // Counter rule used throughout: an absent key becomes 1, otherwise it grows by one.
            // For example, 3 becomes 4.
            if( sDate2.isEmpty()) {
                Integer ii = (Integer)loadedObjectTable.get("_partSize");
                ii = (ii != null) ? ii + 1 : 1;
                loadedObjectTable.put("_partSize", ii);
            }
            else {
        
                Date d1 = null;
                Date d2 = null;
                // The date format comes from the context. If either value fails to parse, the
                // error is reported as a date error rather than the parse exception.
                SimpleDateFormat sdf =DateFormatUtil.initDateFormat(ctx);
                try {
                    d1 = sdf.parse(sDate1);
                    d2 = sdf.parse(sDate2);
                } catch (Exception ex) {
                	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_DATE_ERROR));
                }
                
                // The relationship timestamps are updated and the counter bumped only when the
                // first date is strictly later. Equal dates leave both untouched.
                if (d1.after(d2)) {
                    VPLMxIntegrationUtilities.updateRelationshipTimestamp(ctx, runMQLCommand (ctx,"print bus $1 select $2 dump $3;",sGBOMId,"relationship[Part Specification].id","%"), sGBOMId);

                    Integer ii = (Integer)loadedObjectTable.get("_partSize");
                    ii = (ii != null) ? ii + 1 : 1;
                    loadedObjectTable.put("_partSize", ii);

                }
            }
        
            boolean bProjectionManuallyAdded = false;
            PLMxRefInstanceEntity vplmProj = null;

            VPLMIntegSyncHashMapEntry vplmProjHashMapEntry = MatrixUtil.getSyncHashMapEntryObjectFromTable(loadedObjectTable, gbTNRId);

            // When no entry exists for the GBOM, the projection instance is found through its
            // "VPLM Projection" connections.
            if (vplmProjHashMapEntry == null) {
                String sVPLMProjectionIds = runMQLCommand (ctx,
                    "print bus $1 select $2 dump $3;",
                    gbTNRId,
                    "relationship[VPLM Projection].torel.id",
                    "&&");
            
                // The GBOM must have at least one projection connection here, or loading fails.
                if (sVPLMProjectionIds.length() < 1) {
                    throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                }
            
                // StringTokenizer treats every '&' as a delimiter, so the "&&" separator splits
                // ids and empty tokens are skipped. An id that itself contained '&' would be split
                // as well.
                StringTokenizer oTokenizer = new StringTokenizer(sVPLMProjectionIds, "&&");
                while (oTokenizer.hasMoreElements()) {
                    String vplmProjId = oTokenizer.nextToken();
                    
                    //Get selectables for VPM_PHYSICALID or NATIVEID (PID)
        			if(VPLMIntegrationEnvVariable.isNativePIDLIDActivate())
        				VPLMIntegTraceUtil.trace(ctx, "INFO: NATIVE_PID_LID activated, using selectables!");
                                
                    // The instance is loaded by connection id plus the physical id selected from
                    // that connection. Which selectable is read depends on the native PID/LID
                    // switch.
                    vplmProj = VPMUtil.loadVPLMInstance(ctx, 
                            session, 
                            vplmProjId, 
                            runMQLCommand (ctx,"print connection $1 select $2 dump $3;",vplmProjId,
                    			(VPLMIntegrationEnvVariable.isNativePIDLIDActivate()?"physicalid":VPLMIntegrationConstants.SEL_ATT_VPM_PHYSICALID)
                            ,"&&"));
                
                    if (vplmProj == null) {
                    			throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                    }
                
                    // The first projection whose owner matches the reference wins. If none
                    // matches, vplmProj is left as the last instance loaded, and that one is
                    // passed on.
                    if (vplmProj.getOwnerPLMIdentifier().equals(refEntity.getPLMIdentifier())) {
                        break;
                    }
                }
                
            }
            else {
                try {
                    vplmProj = (PLMxRefInstanceEntity)vplmProjHashMapEntry.getEntity();
                } catch (Exception ex) {
                	throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.SynchPartInstanceFailed", null));
                }
                // Setting this flag makes synchroEffectivityOnInstance update the effectivity
                // whatever the two dates are.
                bProjectionManuallyAdded = true;
                
                // The entry already in the table is replaced, in both tables, by a "VPLM
                // Projection" entry wrapping the same instance.
                vplmProjHashMapEntry = new VPLMIntegSyncHashMapEntry("VPLM Projection", vplmProj, false);
            
                loadedObjectTable.remove(gbTNRId);
            
                syncedObjectTable.remove(gbTNRId);
            
                MatrixUtil.processSyncHashMapEntry(loadedObjectTable, gbTNRId, vplmProjHashMapEntry);
                
                MatrixUtil.processSyncHashMapEntry(syncedObjectTable, gbTNRId, vplmProjHashMapEntry);
    
              checkGBOMPublicationCoherency(ctx, gbTNRId, "LIN");
            }
            
            synchInclusionRule(ctx,
                session,
                gbTNRId,
                environment,
                vplmProj,
                refEntity,
                loadedObjectTable,
                syncedObjectTable,
                bProjectionManuallyAdded);
                    
        }

    }
    

    /**
     * Creates or updates the effectivity on vplmProj when the GBOM has a "Left Expression"
     * relationship. Otherwise it deletes any effectivity still on the instance.
     */
    public static void synchInclusionRule(Context ctx,
            PLMCoreModelerSession session, 
            String gbTNRId,           
            PLMxCfgEnvironment environment,
            PLMxRefInstanceEntity vplmProj,
            PLMxReferenceEntity refEntity,
            Map loadedObjectTable,
            Map syncedObjectTable,
            boolean bProjectionManuallyAdded) throws MatrixException 
	{

		
        String sInclusionRuleId = runMQLCommand (ctx,
            	"expand bus $1 relationship $2 dump $3 terse;",
            	gbTNRId,
            	"Left Expression",
            	"%");
    
        if (sInclusionRuleId.length() > 0) {

            IPLMxCoreAccess vplmAccess;
            try {
            	vplmAccess = session.getVPLMAccess();
            } catch (Exception ex) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
            }

            PLMxJResultSet oProperties = vplmAccess.getProperties(refEntity.getPLMIdentifier());
            PLMxReferenceEntity vplmRef;
            // Only the first property row is used. With no rows, the given reference stands in.
            if (oProperties != null && oProperties.next()) {
            	try {
            		vplmRef = (PLMxReferenceEntity)oProperties.extractEntityFromRow();
            	} catch (Exception ex) {
            		throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
            	}
            } else {
            	// no properties found: fall back to the given reference
            	vplmRef = refEntity;
            }
          
            synchroEffectivityOnInstance(ctx,
                                         session,
                                         environment,
                                         vplmProj,
                                         vplmRef,
                                         gbTNRId,
                                         loadedObjectTable,
                                         syncedObjectTable,
                                         bProjectionManuallyAdded);
        }
        else
        {
            IConfigOperations oConfig = null;
            try {
                oConfig = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
            } catch (Exception ex) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }
            
            if (oConfig == null) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }
        
            PLMxCfgEffectivityEntity oEffectivity = null;
            try {
                oEffectivity = ((IConfigLoadingServices)oConfig).retrieveEffectivityFromInstance(vplmProj.getPLMIdentifier());
            } catch (Exception ex) {
                throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.SynchEffectivityFailed", null));
            }
        
            // Without a rule there must be no effectivity left. Deleting one is reported and
            // counted in "_incRuleSize".
            if (oEffectivity != null) {
                oConfig.deleteEffectivity(session, oEffectivity, vplmProj);
                fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityDeleted", (String)vplmProj.getAttributes().get("PLM_ExternalID"));

                Integer ii = (Integer)loadedObjectTable.get("_incRuleSize");
                ii = (ii != null) ? ii + 1 : 1;
                loadedObjectTable.put("_incRuleSize", ii);
            }
        
        }
    }

    /**
     * Chooses between creating an effectivity (no projection date yet) and updating it (expression
     * newer, or projection added by hand).
     */
    public static void synchroEffectivityOnInstance(matrix.db.Context ctx, 
            PLMCoreModelerSession session, 
            PLMxCfgEnvironment environment,
            PLMxRefInstanceEntity vplmProj,
            PLMxReferenceEntity vplmRef,
            String gbTNRId,           
            Map loadedObjectTable,
            Map syncedObjectTable,
            boolean bProjectionManuallyAdded ) throws MatrixException {
	    
		String sRightExpressionId = runMQLCommand(ctx,
		"print bus $1 select $2 dump;",
		gbTNRId,
		"relationship[Left Expression].from.id");

		if (sRightExpressionId.isEmpty()) {
			throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));
		}

		String sExpressionId = runMQLCommand(ctx,
		"print bus $1 select $2 dump;",
		sRightExpressionId,
		"relationship[Right Expression].id");

		// With no "Right Expression" relationship there is nothing to project, and this is not an
		// error.
		if (sExpressionId.length() < 1) {
			return;
		}

		// sDate1 is the expression's own modified date and sDate2 the projection relationship's.
		// An empty sDate2 means no projection exists yet.
		String sRelInfo = runMQLCommand (ctx,
		"print bus $1 select $2 $3 dump $4;",
		sRightExpressionId,
		"modified",
		"relationship[VPLM Projection].modified",
		"%");
		IConfigOperations oConfig;

		if (sRelInfo.isEmpty()) {
			throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));
		}

		StringTokenizer st = new StringTokenizer(sRelInfo, "%");
		String sDate1 = st.nextToken();
		String sDate2 = "";
		if (st.hasMoreElements()) {
			sDate2 = st.nextToken();
		}
		if (sDate2.isEmpty()) {
			Hashtable ht = new Hashtable();
			// A new effectivity is created with an empty PLM_ExternalID.
			ht.put("PLM_ExternalID", "");
			String sINRERExpr = createStringEffExpression(ctx, session, gbTNRId, loadedObjectTable);

			if (sINRERExpr.isEmpty()) {
			throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.InvalidInclusionRule", null));
			}

			Map varMap = createExpressionContextMapping(ctx, session, environment, loadedObjectTable, true);

			oConfig = null;
			try {
			oConfig = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
			} catch (Exception ex) {
				throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
			}
		
			if (oConfig == null) {
				throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
			}
		
			PLMxCfgEffectivityEntity oEffectivity = oConfig.createEffectivity(session, vplmProj, vplmRef, environment, ht, varMap, sINRERExpr);
		
			if (oEffectivity == null) {
				throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorUsr.IncorrectInclusionRule", null));
			}
		
			// Both tables key the new effectivity by the expression id, not by gbTNRId.
			MatrixUtil.processSyncHashMapEntry(loadedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));
			MatrixUtil.processSyncHashMapEntry(syncedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));
			fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityCreated", (String)vplmProj.getAttributes().get("PLM_ExternalID"));
			
			Integer ii = (Integer)loadedObjectTable.get("_incRuleSize");
			ii = (ii != null) ? ii + 1 : 1;
			loadedObjectTable.put("_incRuleSize", ii);
			
		}
		else{

        Date d1 = null;
        Date d2 = null;
        SimpleDateFormat sdf =DateFormatUtil.initDateFormat(ctx);
        try {
            d1 = sdf.parse(sDate1);
            d2 = sdf.parse(sDate2);
        } catch (Exception ex) {
        	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_DATE_ERROR));
        }
        //Date de l'expression > date struct => mis a jour de l'eff
        //Date de l'expression < date struct => on ne fait rien
        if (bProjectionManuallyAdded || d1.after(d2)) {
        	oConfig = null;
            try {
                oConfig = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
            } catch (Exception ex) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }
            
            if (oConfig == null) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
            }

            // Only the first related id is used.
            String sVPLMProjectionId = (String)VPLMxIntegrationUtilities.getRelatedBusIds(ctx, sRightExpressionId, "VPLM Projection", "from", null).get(0);

            // the connection id follows the last comma
            String sPLMConnectionID = sVPLMProjectionId.substring(sVPLMProjectionId.lastIndexOf(',') + 1);
            
            PLMxConnectionEntity connLoaded = VPMUtil.loadVPLMConnection(ctx, session, sPLMConnectionID);
            
            if (connLoaded == null) {
            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
            }

            String sINRERExpr = createStringEffExpression(ctx, session, gbTNRId, loadedObjectTable);
            if (sINRERExpr.isEmpty()) {
                throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.InvalidInclusionRule", null));
            }
            
            Map varMap = createExpressionContextMapping(ctx, session, environment, loadedObjectTable, true);

            // The update wraps the loaded connection in a fresh effectivity entity and passes an
            // empty attribute table.
            PLMxCfgEffectivityEntity oEffectivity = oConfig.updateEffectivity(session,
                new PLMxCfgEffectivityEntity(connLoaded),
                vplmProj,
                environment,
                new Hashtable(),
                varMap,
                sINRERExpr);
            
            if (oEffectivity == null) {
                throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorUsr.IncorrectInclusionRule", null));            
            }
        
            BusinessObject boExpression = new BusinessObject(sRightExpressionId);        
            boExpression.open(ctx);            
            // The old projection relationship is removed only after the update returned an
            // effectivity. A failed update leaves it in place.
            VPLMxIntegrationUtilities.removeRelationship (ctx, "VPLM Projection",  boExpression,sPLMConnectionID);
            
            MatrixUtil.processSyncHashMapEntry(loadedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));

            MatrixUtil.processSyncHashMapEntry(syncedObjectTable, sRightExpressionId, new VPLMIntegSyncHashMapEntry("VPLM Projection", oEffectivity.getEntity(), false));
            fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityUpdated", (String)vplmProj.getAttributes().get("PLM_ExternalID"));

			Integer ii = (Integer)loadedObjectTable.get("_incRuleSize");
			ii = (ii != null) ? ii + 1 : 1;
			loadedObjectTable.put("_incRuleSize", ii);

        }
		}
    }

	/**
	 * Deletes every projected instance under the reference that is not VPLM-controlled and no
	 * longer has a "VPLM Projection" connection pointing to it. It returns true if at least one
	 * was deleted.
	 */
	public static boolean checkForRemovedGBOMs(Context ctx, 
			PLMCoreModelerSession session,
			PLMxReferenceEntity refEntity,
			Map loadedObjectTable) throws MatrixException 
	{
	        boolean bObjectWasDeleted = false;

	        PLMxRefInstanceEntity removedPart = null;
	        
	        String sCurrentReferenceId = VPMUtil.getM1IDfromReference(ctx, refEntity);
	        
			//Get selectables for VPM_PHYSICALID or NATIVEID (PID)
			if(VPLMIntegrationEnvVariable.isNativePIDLIDActivate())
				VPLMIntegTraceUtil.trace(ctx, "INFO: NATIVE_PID_LID activated, using selectables!");
			
	        String sVPLMInstancesInfo = runMQLCommand(ctx,
	                "expand bus $1 terse from rel $2 select rel id $3 $4 dump $5 recordsep $6;",
	                sCurrentReferenceId,
	                IRPCNaming.REL_PLMINSTANCE,
	                (VPLMIntegrationEnvVariable.isNativePIDLIDActivate()?"physicalid":"attribute[VPLMsys/PHYSICALID]"),
	                 
	                "attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED + "]",
	                "|",
	                "$");
	        
	        StringTokenizer st = new StringTokenizer(sVPLMInstancesInfo, "$");
	        while (st.hasMoreTokens()) {
	            String[] sObjInfo = st.nextToken().split("\\|");
	            
	            // Each record must have exactly seven "|" fields. The last three are the selected
	            // relationship id, physical id and controlled flag, in select order.
	            if(sObjInfo.length!=7)
	            	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_MQL_COMMAND));

	            // Despite its name, this holds the controlled flag. Instances flagged TRUE, in any
	            // case, are skipped.
	            String sObjId = sObjInfo[sObjInfo.length - 1];
	            if(sObjId!=null) 
	            	if (!sObjId.equalsIgnoreCase("TRUE")) {
		                //check if the connection still exists
		                String sVPLMProjectionId = runMQLCommand(ctx,
		                    "query connection type $1 where $2 select $3 $4 $5 dump $6;",
		                    "VPLM Projection",
		                    "torel.id==" + sObjInfo[4], 
		                    "id",
		                    "from.id",
		                    "from.type",
		                    "|");
		                
		                // An empty query result means the projection connection is gone, so the
		                // instance and then its effectivity are deleted.
		                if (sVPLMProjectionId.length() < 1) {
		                    bObjectWasDeleted = true;
		                    removedPart = VPMUtil.loadVPLMInstance(ctx, session, sObjInfo[4], sObjInfo[5]);
		                    
		                    if (removedPart == null) {
		        				throw new MatrixException(getErrorMessage(ctx, NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
		                    }

		    				Hashtable ht = new Hashtable();
		    				
		    				PLMxIntegUtilityModeler modeler = null;
		    				try {
		    					modeler = (PLMxIntegUtilityModeler)(Object)session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		    				} catch(Exception ex) {
		    					throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));

		    				}

		    				if (modeler == null) {
		    					throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
		    				}

		    				// The deletion is done through the integration modeler with an empty
		    				// option table.
		    				modeler.delete(ctx, removedPart, ht);
		                    fillSynchReport(
		                    		ctx, 
		                    		loadedObjectTable, 
		                    		"emxVPLMSynchroCfgStringResource",
		                    		"emxVPLMSynchro.Success.VPLMInstDelete", 
		                            (String)removedPart.getAttributes().get("PLM_ExternalID"));
		                    

		        			PLMxCfgEffectivityEntity oEffectivity = null;
		        			IConfigOperations lModeler = null;
		        	        try {
		        	        	lModeler = (IConfigOperations)session.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		        	        } catch (Exception ex) {
		        	        	throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
		        	        }

		        			if (lModeler == null) {
		        				throw new MatrixException(getErrorMessage(ctx,NlsKey.CFG_ERR_VPM_GET_MODELER));
		        			}
		                    try {
		                    	oEffectivity = ((IConfigLoadingServices)lModeler).retrieveEffectivityFromInstance(removedPart.getPLMIdentifier());
		                    } catch (Exception ex) {
		                        throw new MatrixException(getErrorMessage(ctx, "emxVPLMSynchroCfg.ErrorSys.SynchEffectivityFailed", null));
		                    }

		                    // An instance without an effectivity is still deleted and reported,
		                    // but "_incRuleSize" is not bumped.
		                    if (oEffectivity != null) {
		                    	lModeler.deleteEffectivity(session, oEffectivity, removedPart);
		                    	fillSynchReport(ctx, loadedObjectTable, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.EffectivityDeleted", (String)removedPart.getAttributes().get("PLM_ExternalID"));
		                        Integer ii = (Integer)loadedObjectTable.get("_incRuleSize");
		                        ii = (ii != null) ? ii + 1 : 1;
		                        loadedObjectTable.put("_incRuleSize", ii);
		                    }
		                }
	            	}
	        }

	        return bObjectWasDeleted;
	    }

	private static void getPublishedRootProductIDsFromFeatureList(	Context ctx, 
																	String sFunctionalObjectId, 
																	List<String> publishedRootProductIDs) throws MatrixException 
	{

        String sResult = runMQLCommand (ctx,
                "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;",
                sFunctionalObjectId,
                "Feature List To",
                "%",
                "&&");
        
        //replace "%&&" in "&&"
        sResult = sResult.replaceAll("%&&", "&&");
        
        // Each feature list record is followed. Unlike checkFeatureListPublishStatus, all records
        // are visited, not just the first.
        StringTokenizer st = new StringTokenizer(sResult, "&&");
        while (st.hasMoreElements()) {
            String sFLRelId = st.nextToken();
            getPublishedRootProductIDsFromFeature(ctx, sFLRelId.substring(sFLRelId.lastIndexOf('%') + 1), publishedRootProductIDs);
        }
    
    }
	
	/**
	 * Returns true when the first feature list relationship's feature is reported published by
	 * checkFeaturePublishStatus.
	 */
	private static boolean checkFeatureListPublishStatus(	Context ctx, 
															String sFunctionalObjectId, 
															List<String> rootProductIDs, 
															List<String> publishedRootProductIDs) throws MatrixException 
	{

    boolean bFLPublished = false;
    
        String sResult = runMQLCommand (ctx,
                "expand bus $1 relationship $2 select relationship dump $3 terse recordsep $4;",
                sFunctionalObjectId,
                "Feature List To",
                "%",
                "&&");
        
        //replace "%&&" in "&&"
        sResult = sResult.replaceAll("%&&", "&&");
        
        StringTokenizer st = new StringTokenizer(sResult, "&&");
        // Only the first feature list record decides the result. No record at all gives false.
        if (st.hasMoreElements()) {
            String sFLRelId = st.nextToken();
            if (checkFeaturePublishStatus(ctx, sFLRelId.substring(sFLRelId.lastIndexOf('%') + 1), rootProductIDs, publishedRootProductIDs)) {
                bFLPublished = true;
            }
        }
        
        return bFLPublished;
    
    }
    }
