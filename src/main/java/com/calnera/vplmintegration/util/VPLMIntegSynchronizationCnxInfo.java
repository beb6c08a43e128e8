package com.calnera.vplmintegration.util;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class allows synchronization action to build relTo relations between objects.
 */
public class VPLMIntegSynchronizationCnxInfo {
    // Key of the Hashmap to retrieving the collection of VPLMIntegSynchronizationCnxInfo.
    public static final String MAPKEY_STRING_HASHMAP_KEY = "StringHashMapKey" ;

    // The type of the relation
    private final String synchroCnxType ;
    // The entity on the other side of the relation
    private VPLMBusEntity vpmEntityBus ;

    public VPLMIntegSynchronizationCnxInfo (VPLMBusEntity busEntity, String aType) {
        vpmEntityBus = busEntity;
        // An empty type is normalised to null. createOrUpdateSynchronizationCnxs rejects such an
        // entry with "No mapping connection found".
        synchroCnxType = ((null==aType)||(aType.isEmpty())? null : aType) ;
    }

    /**
     * @return the type of the relation, null when none was given.
     */
    public String getSynchroCnxType() {
        return synchroCnxType;
    }

    /**
     * Gives the first information registered for an entity.
     * @param jpoInput The input to the synchronization process where the information are cumulated.
     * @param relationEntitycorbaBO the entity the information is attached to.
     * @return the first information registered for the entity, null when none is registered.
     */
    public static VPLMIntegSynchronizationCnxInfo getVPLMIntegSynchronizationCnxInfosFirst(Map jpoInput, VPLMBusEntity relationEntitycorbaBO)
    {
        VPLMIntegSynchronizationCnxInfo firstInfo = null;
        Map mapSynchronizationCnxInfos = (null == jpoInput) ? null : (Map)jpoInput.get(VPLMIntegSynchronizationCnxInfo.MAPKEY_STRING_HASHMAP_KEY);

        if (null != mapSynchronizationCnxInfos && null != relationEntitycorbaBO)
        {
            List infos = (List)mapSynchronizationCnxInfos.get(relationEntitycorbaBO);
            if (null != infos && !infos.isEmpty())
                firstInfo = (VPLMIntegSynchronizationCnxInfo)infos.get(0);
        }
        return firstInfo;
    }

    /**
     * Adds an information about a relation that is requested to be deferred during the synchronization.
     * @param jpoInput The input to the synchronization process where the information are cumulated and finally processed.
     * @param relationEntitycorbaBO the entity the information is attached to.
     * @param aRelationInfo the type of the relation + the other side of the relation.
     */
    public static void registerNewSynchronizationCnxInfos(Map jpoInput, VPLMBusEntity relationEntitycorbaBO, VPLMIntegSynchronizationCnxInfo aRelationInfo)
    {
        if(null != aRelationInfo)
        {
            // The collection is created lazily on first registration. Hashtable accepts neither
            // null keys nor null values, so the entity must not be null.
            if (! jpoInput.containsKey(VPLMIntegSynchronizationCnxInfo.MAPKEY_STRING_HASHMAP_KEY))
                jpoInput.put(VPLMIntegSynchronizationCnxInfo.MAPKEY_STRING_HASHMAP_KEY, new Hashtable(0));

            Map mapSynchronizationCnxInfos = (Map)jpoInput.get(VPLMIntegSynchronizationCnxInfo.MAPKEY_STRING_HASHMAP_KEY);

            // Per entity, infos are appended in registration order.
            if (!mapSynchronizationCnxInfos.containsKey(relationEntitycorbaBO))
                mapSynchronizationCnxInfos.put(relationEntitycorbaBO, new ArrayList(1));

            ((List)mapSynchronizationCnxInfos.get(relationEntitycorbaBO)).add(aRelationInfo);
        }
    }

    /**
     * Evaluates the collected information and performs the registration of the relations of the list. 
     * When both ends are connections the execution is elevated to the super-user level.
     * @param jpoContext the current context to perform the action
     * @param jpoInput The input to the synchronization process where the information are cumulated and finally processed.
     * @throws VPLMIntegException the registration of the relation is not possible for some reason. 
     */
    public static void createOrUpdateSynchronizationCnxs(Context jpoContext, Map jpoInput)throws VPLMIntegException
    {
        VPLMIntegException vplmExcept = null ;
        final Map<VPLMBusConnection,List<VPLMIntegSynchronizationCnxInfo>> connectionSynchronizationInfos = new HashMap<VPLMBusConnection,List<VPLMIntegSynchronizationCnxInfo>>() ;

        VPLMIntegTraceUtil.trace(jpoContext, ">> VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs");

        if (null != jpoInput)
        {
            // With nothing registered, only the trace calls happen.
            Map cnxInfosGatheredByEntity = (Map)jpoInput.get(MAPKEY_STRING_HASHMAP_KEY);

            if (null != cnxInfosGatheredByEntity)
            {
                Set<Map.Entry> cnxInfosSet = cnxInfosGatheredByEntity.entrySet();
                // The same table holds, keyed by the id of an object or connection, the mapping
                // entries that publish and sync record (MatrixUtil.processSyncHashMapEntry).
                final Map mappingEntriesById = new Hashtable();

                for (Map.Entry cnxInfo: cnxInfosSet)
                {
                    if (cnxInfo.getKey() instanceof String)
                    {
                        mappingEntriesById.put(cnxInfo.getKey(), cnxInfo.getValue());
                        continue;
                    }
                    VPLMBusEntity busEntity = (VPLMBusEntity) cnxInfo.getKey();

                    // Required by connect.
                    List<VPLMIntegSynchronizationCnxInfo> contextInfoList = new ArrayList<VPLMIntegSynchronizationCnxInfo>() ;

                    // Iterate over the VPLMIntegSynchronizationCnxInfo' array for the entity and connect to the appropriated busEntity
                    for (VPLMIntegSynchronizationCnxInfo item : (List<VPLMIntegSynchronizationCnxInfo>)cnxInfo.getValue())
                    {
                        // A missing type aborts the whole run. Relations created for earlier
                        // entries remain, and the collected map is not cleared.
                        if (null == item.synchroCnxType)
                        {
                            vplmExcept = new VPLMIntegException ("No mapping connection found");
                            if (null != vplmExcept)
                                throw vplmExcept ;
                        }

                        if (null == item.vpmEntityBus)
                        	continue;

                        // A target connection from a source connection is deferred to the
                        // super-user pass. A target connection from a source object is added at
                        // once. A target object goes through addRelationship.
                        if (item.vpmEntityBus instanceof VPLMBusConnection)
                        {
                            if (busEntity instanceof VPLMBusConnection)
                            {
                                // Connection-to-connection relations are gathered first and
                                // created only after every entry has been processed.
                                contextInfoList.add(item);
                            }
                            else
                            {
                                try
                                {
                                    ((VPLMBusObject)busEntity).addOutgoingRelatedEntity(item.synchroCnxType, item.vpmEntityBus, null, null);
                                }
                                catch (VPLMIntegException mtxExcept)
                                {
                                    // The error message names the source object by name and
                                    // revision and the target by its basic type.
                                    String sourceLabel = ((VPLMBusObject)busEntity).getSelectableValue("name")+" "+((VPLMBusObject)busEntity).getSelectableValue("revision");
                                    String targetTypeName = item.vpmEntityBus.getBasicTypeName();

                                    String msg = VPLMIntegrationReporter.getMessage(jpoContext, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED , new Object[] {sourceLabel, targetTypeName}) ;

                                    vplmExcept = new VPLMIntegException(msg , mtxExcept);

                                    if (null != vplmExcept)
                                        throw vplmExcept ;
                                }
                            }
                        }
                        else
                        {
                            try
                            {
                                MDCollabIntegrationUtilities.addRelationship(jpoContext, item.synchroCnxType, (VPLMBusObject) busEntity, (VPLMBusObject) item.vpmEntityBus);
                            }
                            catch (VPLMIntegException mtxExcept)
                            {
                                String sourceLabel = ((VPLMBusObject)busEntity).getSelectableValue("name")+" "+((VPLMBusObject)busEntity).getSelectableValue("revision");
                                String targetLabel = ((VPLMBusObject)item.vpmEntityBus).getSelectableValue("name")+" "+((VPLMBusObject)item.vpmEntityBus).getSelectableValue("revision");

                                String msg = VPLMIntegrationReporter.getMessage(jpoContext, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED , new Object[] {sourceLabel, targetLabel}) ;

                                throw new VPLMIntegException(msg , mtxExcept);
                            }
                        }
                    }

                    // Only connection sources go into the deferred map. For object sources the
                    // list stays empty.
                    if (busEntity instanceof VPLMBusConnection)
                        connectionSynchronizationInfos.put(((VPLMBusConnection) busEntity), contextInfoList);
                }

                try
                {
                    MappingUtil.createMappingRelations(jpoContext, mappingEntriesById);
                }
                catch (MatrixException mtxExcept)
                {
                    throw (mtxExcept instanceof VPLMIntegException) ? (VPLMIntegException) mtxExcept : new VPLMIntegException(mtxExcept);
                }

                // Performs the Rel to Rel requested
                if ((null != connectionSynchronizationInfos) &&  (!connectionSynchronizationInfos.isEmpty()))
                    connectRelToRelWithSuperUser(jpoContext, connectionSynchronizationInfos);

                // The collected infos are cleared so that a later call on the same input does not
                // create the relations again. This line is reached only when every relation
                // succeeded.
                cnxInfosGatheredByEntity.clear();
            }
        }
        VPLMIntegTraceUtil.trace(jpoContext, "<< VPLMIntegSynchronizationCnxInfo.createOrUpdateSynchronizationCnxs");

    }

    /**
     * Creates every deferred connection-to-connection relation under the super-user context. The
     * first failure stops the loop.
     */
    private static void connectRelToRelWithSuperUser(Context jpoContext, Map<VPLMBusConnection,List<VPLMIntegSynchronizationCnxInfo>> cnxsToConnect) throws VPLMIntegException
    {
        VPLMIntegException vplmExcept = null ;
        VPLMBusConnection mxBusConnection = null ;

        // Switch to super user context
        MDCollabSessionUtils.pushContextSuperUser(jpoContext);

        // The finally block restores the caller's context even when a relation fails.
        try
        {
            for (Map.Entry item : cnxsToConnect.entrySet())
            {
                mxBusConnection = (VPLMBusConnection) item.getKey();

                for(VPLMIntegSynchronizationCnxInfo cnxInfo : ((List<VPLMIntegSynchronizationCnxInfo>) item.getValue()))
                {
                    try
                    {
                        (mxBusConnection).addOutgoingRelatedEntity(cnxInfo.synchroCnxType, (VPLMBusConnection) cnxInfo.vpmEntityBus, null, null);
                    }
                    catch (VPLMIntegException mtxExcept)
                    {
                        // The message identifies the failing source connection by its backside and
                        // foreside objects.
                        VPLMBusObject backsideBO = mxBusConnection.getBacksideObject();
                        VPLMBusObject foresideBO = mxBusConnection.getForesideObject();

                        String backsideLabel = backsideBO.getSelectableValue("name")+" "+backsideBO.getSelectableValue("revision");
                        String foresideLabel = foresideBO.getSelectableValue("name")+" "+foresideBO.getSelectableValue("revision");

                        String msg = VPLMIntegrationReporter.getMessage(jpoContext, VPLMIntegrationConstants.NlsKey.SYN_ERR_MAP_MAPPING_FAILED , new Object[] {backsideLabel, foresideLabel}) ;

                        vplmExcept = new VPLMIntegException(msg , mtxExcept);

                        if (null != vplmExcept)
                            throw vplmExcept ;
                    }
                }
            }
        }
        finally
        {
        	MDCollabSessionUtils.popContext(jpoContext);
        }
    }
}
