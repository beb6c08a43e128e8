package com.calnera.vplmintegration.util;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSerialUsageEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Set of static methods used by the cfg bus
 */
public final class VPLMxIntegConfigUtilities
{

    /**
     * Creates the evolution serial and its serial usage in the environment when no
     * evolution business object exists yet, otherwise updates the existing serial.
     * 
     * @param context
     * @param session
     * @param leConfigOperations
     * @param caDSide
     * @param cadType
     * @param MxSide synchronisation map
     * @param CfgEvolutionBO existing evolution business object, or null
     * @param cfgEnvironment
     * @param syncParam
     * @param configuration
     * @return the evolution serial entity
     * @throws MatrixException
     */
    public static PLMxCfgSerialEntity synchronizeEvolutionSerial( Context context,
                                                                  PLMCoreModelerSession session,
                                                                  IConfigOperations leConfigOperations,
                                                                  BusinessObject caDSide,
                                                                  String cadType,
                                                                  Map MxSide,
                                                                  BusinessObject CfgEvolutionBO,
                                                                  PLMxCfgEnvironment cfgEnvironment,
                                                                  VPLMIntegParamObject syncParam,
                                                                  String configuration) throws MatrixException
    {
        PLMxCfgSerialEntity evolutionSerialEntity = null;
        // A null evolution object selects creation. The configuration argument is used only on
        // this path, and syncParam only on the update path.
        if ( null == CfgEvolutionBO)
        {
            // Create the serial
            evolutionSerialEntity = createEvolutionSerial( context, session, caDSide, cadType, MxSide, configuration);
            
            PLMxCfgSerialUsageEntity nCfgSerialUsageEntity = leConfigOperations.createSerialUsage( session, cfgEnvironment, 
                                                                                                  evolutionSerialEntity, new Hashtable() );
            // A null usage aborts the call, but the serial created just above is not removed by
            // this method.
            if ( null == nCfgSerialUsageEntity)
            {
                throw new MatrixException( getErrorMessage( context, "emxVPLMSynchroCfg.ErrorSys.SynchSerialUsageFailed", null));
            }
            
            // Record the serial usage in the synchronisation map
            VPLMIntegSyncHashMapEntry elem = new VPLMIntegSyncHashMapEntry( "", nCfgSerialUsageEntity.getEntity(), false);
            // The usage is keyed in the synchronisation map by its toString() value. An existing
            // key is handled by processSyncHashMapEntry.
            MatrixUtil.processSyncHashMapEntry( MxSide, nCfgSerialUsageEntity.toString(), elem);

            // Add information in the synch report
            {
                String msg = (String)evolutionSerialEntity.getEntity().getAttributes().get("PLM_ExternalID");
                String args[] = { msg };
                fillSynchReport(context, MxSide, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialCreated", args);
            }
            {
                String msg1 = (String)evolutionSerialEntity.getEntity().getAttributes().get("PLM_ExternalID");
                // The second report argument names the environment's VS, which the serial was
                // instantiated into.
                String msg2 = (String)cfgEnvironment.getVS().getEntity().getAttributes().get("PLM_ExternalID");
                String args[] = { msg1, msg2 };
                fillSynchReport(context, MxSide, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SerialInstantiated", args);
            }

        }
        else
        {
            // Update the existing serial
            evolutionSerialEntity = updateEvolutionSerial( context, 
            		                                      session, 
            		                                      caDSide,  
            		                                      MxSide,  
            		                                      CfgEvolutionBO,  
            		                                      syncParam,
            		                                      leConfigOperations, 
            		                                      cfgEnvironment);
        }
               
        // This holds whichever branch produced the serial: a freshly created one, or the result of
        // updating the existing evolution object.
        return evolutionSerialEntity;
    }


    /**
     * Fails when the query is still referenced by static mappings, by more than one
     * product context, or by any other connection.
     */
    public static void checkConnectionsPointingOnQuery(   Context context, 
                                                           PLMCoreModelerSession session,
                                                           PLMxConnectionEntity queryEntity) throws MatrixException
    {
        List errorListSM = new ArrayList(); 
        List errorListProds = new ArrayList(); 
        List errorListREs = new ArrayList(); 
        Object returnValue = null;
        IConfigLoadingServices loader = null;
        try
        {
             // Any exception from getModeler is replaced by the same modeler error as a null
             // loader, and the original cause is dropped.
             loader = (IConfigLoadingServices)(session.getModeler( "com.lanvebex.vplm.config.modelers.PLMxCfgModeler" ));
        }
        catch ( Exception ex)
        {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
        }
        if ( null == loader )
        {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
        }
             
        // A null result is an error, but an empty array passes. With no connections, all three
        // lists stay empty and the method returns without throwing.
        PLMxConnectionEntity[] connections = loader.retrieveConnectionsPointingOnQuery( queryEntity.getPLMIdentifier() );
        if ( null == connections )
        {
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_CONNECTION));
        }
        
        // Every connection is classified before anything is thrown, so the error message lists all
        // offenders of the reported category rather than only the first one found.
        for ( int i = 0; i < connections.length; i++)
        {
            PLMxConnectionEntity CurrentEntity = connections[i];
            String type = CurrentEntity.getPLMType();
            // A static mapping is reported through its instance and the product owning that
            // instance, because the connection itself does not carry a readable name here.
            if ( "PLMBRIDGE_CfgStaticMapping/PLMCfgStaticMapping".equals( type ) )
            {
                PLMxRefInstanceEntity instance = loader.retrieveInstanceFromStaticMapping( CurrentEntity.getPLMIdentifier() );
                if ( null == instance )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
                }
                String msg1 = (String)instance.getAttributes().get( "PLM_ExternalID" );
                PLMxEntityDef CfgContext = VPMUtil.loadVPLMEntityFromPLMID( context, session, instance.getOwnerPLMIdentifier(), new String[0][0]);
                if ( null == CfgContext )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                String msg2 = (String)CfgContext.getAttributes().get( "PLM_ExternalID" );
                // Each entry reads as "instance under product owner", for example "Inst1 under
                // product Prod1".
                errorListSM.add(msg1+" under product "+msg2);
            }
            else if ( "PLMBRIDGE_CfgContext/PLMCfgContext".equals(type) )
            {
                // For product contexts, the owner of the connection is loaded to name the product.
                // A null load fails the whole check.
                PLMxEntityDef VS = VPMUtil.loadVPLMEntityFromPLMID( context, session, CurrentEntity.getOwner(), new String[0][0] );
                if ( null == VS )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                String msg1 = (String)VS.getAttributes().get( "PLM_ExternalID" );
                errorListProds.add(msg1);
            }
            else
            {
                PLMxEntityDef VS = VPMUtil.loadVPLMEntityFromPLMID( context, session, CurrentEntity.getOwner(), new String[0][0] );
                if ( null == VS )
                {
                    throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
                }
                String msg1 = (String)VS.getAttributes().get( "PLM_ExternalID" );
                errorListREs.add(msg1);
            }
        }
        
        
        // Only the first non-empty category is reported. Static mappings take precedence over
        // products, and products over other connections, so one call never reports both a mapping
        // and a product conflict.
        if ( !errorListSM.isEmpty() )
        {
            StringBuilder msg = new StringBuilder();
            for ( int i =0; i < errorListSM.size(); i++)
            {
                // Each entry is prefixed with a break, so the text starts with one. Entries "A"
                // and "B" give "<br>A<br>B".
                msg.append( "<br>" );
                msg.append( (String)(errorListSM.get(i)) );
            }
            String[] args = { msg.toString() };
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, 
                                                                                 "emxVPLMSynchroCfg.ErrorUsr.ModifyStaticMappings",
                                                                                 args));
        }
        else if ( errorListProds.size() > 1)
        {
            StringBuilder msg = new StringBuilder();
            for ( int i =0; i < errorListProds.size(); i++)
            {
                msg.append( "<br>" );
                msg.append( (String)(errorListProds.get(i)) );
            }
            String[] args = { msg.toString() };
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, 
                                                                                    "emxVPLMSynchroCfg.ErrorUsr.ModifyProducts",
                                                                                    args));
        }
        else if ( !errorListREs.isEmpty() )
        {
            StringBuilder msg = new StringBuilder();
            for ( int i =0; i < errorListREs.size(); i++)
            {
                msg.append( "<br>" );
                msg.append( (String)(errorListREs.get(i)) );
            }
            String[] args = { msg.toString() };
            throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage( context, 
                                                                                 "emxVPLMSynchroCfg.ErrorUsr.ModifyOthers",
                                                                                 args));
        }
    }
}
