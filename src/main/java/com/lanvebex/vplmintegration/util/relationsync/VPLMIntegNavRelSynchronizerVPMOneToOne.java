package com.lanvebex.vplmintegration.util.relationsync;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.util.itf.VPLMIntegNavRelSyncItf;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

/**
 * One to One synchronizer for VPM Part used to synchronize the navigable
 * relationship between two VPLM Objects
 */
public class VPLMIntegNavRelSynchronizerVPMOneToOne extends VPLMIntegNavRelSynchronizerVPLM implements VPLMIntegNavRelSyncItf
{
    /**
     * Constructor
     * @param ishasContext whether a configuration context is present
     */
    public VPLMIntegNavRelSynchronizerVPMOneToOne(boolean ishasContext)
    {
        super(ishasContext);
    }

    /**
     * Update Attributes
     *
     * @param context       User Context
     * @param integParams   Social Extension Parameters
     * @param synchronizeReporter Synchronize Reporter
     * @param navRelFromTo Navigational relationship from source to target
     * @param navRelToFrom Navigational relationship from target to source
     * @param infoMap Info Map
     * @return boolean if VPLM attributes are updated
     */
    protected static boolean updateAttributes(Context context, VPLMIntegParamObject integParams, SyncReporter synchronizeReporter, Relationship navRelFromTo, Relationship navRelToFrom, Map infoMap)
        throws MatrixException
    {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerBase.updateAttributes");

        // The relationship type of navRelFromTo selects which attribute mappings apply.
        boolean isUpdated = false;
        boolean isAnyChangeInUpdate = false;

        String sTARel = VPLMIntegNavRelSynchronizerVPLM.getRelationshipTypeName(context, navRelFromTo);
        List relAttributeMapInfoList = integParams.getRelationAttributeMapping(context, sTARel, false);

        VPLMIntegAttributeMapInfo relAttrMapInfo = null;
        Iterator itrAttrs = relAttributeMapInfoList.iterator();

        while(itrAttrs.hasNext())
        {
            relAttrMapInfo = (VPLMIntegAttributeMapInfo)itrAttrs.next();
            isUpdated = relAttrMapInfo.updateAttribute(context, navRelFromTo, navRelToFrom);
            // Once any mapping reports a change, the result stays true; a later unchanged
            // attribute does not reset it.
            if(isUpdated)
            {
                isAnyChangeInUpdate = isUpdated;
            }
        }

        // The update counter grows by at most one per relationship pair, however many attributes
        // changed.
        if(isAnyChangeInUpdate)
        {
            synchronizeReporter.incrNumUpdated();
        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerBase.updateAttributes");

        return isAnyChangeInUpdate;
    }

    /**
     * Synchronize VPM IDs of the objects on either side of their linked navRelFromTo
     * And copy attributes on their updates of navRelFromTo to the corresponding Object IDs
     *
     * @param context              User Context
     * @param TXSession Session
     * @param integParams          Social Extension Parameters
     * @param synchronizeReporter  Synchronize Reporter
     * @param mapNavRelFromTo      Map containing navRelFromTo created by the publish method keyed by navRelToFrom and the corresponding navRelFromTo
     * @param socialObject         Social object
     * @param argsMap              Map object containing argument parameters
     */
    @Override
    public void synchronize(Context context, PLMCoreModelerSession TXSession, VPLMIntegParamObject integParams, SyncReporter synchronizeReporter,
                            Map<Relationship, List<Relationship>> mapNavRelFromTo, BusinessObject socialObject, Map argsMap) throws MatrixException
    {
        // Each entry pairs one newly created navigation relationship with the single VPM
        // relationship it was created for.
        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMOneToOne.synchronize");

        // Symmetric Relation for link between Objects on either side of their
        // navRelFromTo.
        String relationshipName = null;

        for (Map.Entry<Relationship, List<Relationship>> entry : mapNavRelFromTo.entrySet())
        {
            Relationship navRelToFrom = entry.getKey();
            List<Relationship> vNavRelFromTos = entry.getValue();
            // Only the first element is read, since each list holds exactly one relationship; an
            // empty list would throw IndexOutOfBoundsException.
            Relationship navRelFromTo = vNavRelFromTos.get(0);

            // The relation between two objects is fetched from string list
            // containing type, name, direction
            if (null == relationshipName)
            {
                String sTANavRel = getRelationshipTypeName(context, navRelFromTo);
                relationshipName = integParams.getRelMappingRelation(context, sTANavRel, false);
            }
            if (null != relationshipName && !relationshipName.isEmpty())
            {
                String mappingRelFrom = navRelToFrom.toString();
                String mappingRelTo = navRelFromTo.toString();

                // The link is stored as a relationship-to-relationship connection, compared by the
                // toString ids of both relationships. Checking the existing targets first keeps a
                // repeated synchronization from adding a second link.
                List vectTo = VPLMxIntegrationUtilities.getRelatedRelIds(context, relationshipName, mappingRelFrom, "from");
                if (!vectTo.contains(mappingRelTo))
                {
                    VPLMxIntegrationUtilities.addRelToRelasSuperUser(context, relationshipName, mappingRelFrom, mappingRelTo);
                }

                updateAttributes(context, integParams, synchronizeReporter, navRelFromTo, navRelToFrom, argsMap);
                // Effectivity is copied only when this synchronizer was built with a configuration
                // context.
                if(m_hasConfigContext)
                {
                    boolean isUpdated = updateEffectivity(context, TXSession, navRelFromTo, navRelToFrom);
                    if(isUpdated)
                    {
                        // The flag is only ever set to true, so a later entry without changes
                        // never clears it.
                        argsMap.put("ISEFFECTIVITY_UPDATED", isUpdated);
                    }
                }
            }
        }

        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMOneToOne.synchronize");
    }

    /**
     * Publish and Synchronize social objects
     *
     * @param context           User Context
     * @param TXSession                 PLM Session
     * @param integParams              VPLM Integrator parameters
     * @param synchronizeReporter      Synchronize reporter object
     * @param VPMObject         VPM object
     * @param SocialObject      Social object
     * @param vNavRelFromTo     Navigation relationships to map
     * @param quantity          Quantity set on each created relationship when greater than one
     * @param rootBusinessObject Object the navigation relationships are connected from
     * @param fromSyncObject    Object the navigation relationships are connected to
     * @param argsMap           Map object containing argument parameters
     * @return Hashtable        Returns Hashtable object
     */
    @Override
    public Hashtable publish(Context context, PLMCoreModelerSession TXSession, VPLMIntegParamObject integParams, SyncReporter synchronizeReporter,
                             BusinessObject VPMObject, BusinessObject SocialObject, List<Relationship> vNavRelFromTo, int quantity,
                             BusinessObject rootBusinessObject, BusinessObject fromSyncObject, Map argsMap) throws MatrixException
    {

        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMOneToOne.publish");

        // Nothing is put into this table, so publish always returns it empty.
        Hashtable outHashTable = new Hashtable();

        Map<Relationship, List<Relationship>> mapNavRelFromTo = createMappedNavigationRelation(context, integParams, synchronizeReporter, rootBusinessObject, fromSyncObject, vNavRelFromTo, quantity, argsMap);

        synchronize(context, TXSession, integParams, synchronizeReporter, mapNavRelFromTo, SocialObject, argsMap);

        VPLMIntegTraceUtil.trace(context, "VPLMIntegNavRelSynchronizerVPMOneToOne.publish");

        return outHashTable;
    }

    /**
     * Creates one navigation relationship from rootBusinessObject to fromSyncObject for each VPM
     * relationship. Each is reported and counted as created, and maps to a one-element list
     * holding that VPM relationship. An empty input list gives an empty map, and synchronize then
     * does nothing.
     */
    private static Map<Relationship,List<Relationship>> createMappedNavigationRelation(Context context, VPLMIntegParamObject integParams, SyncReporter synchronizeReporter, BusinessObject rootBusinessObject, BusinessObject fromSyncObject, List<Relationship> vNavRelFromTo, int quantity, Map argsMap) throws MatrixException
    {
        Map<Relationship,List<Relationship>> mappedList=new HashMap<>();
        Relationship navRelToFrom = null;
        // The navigation relationship type is chosen by the type name of rootBusinessObject.
        String navigationRel = integParams.getNavigationRelation(context, rootBusinessObject.getTypeName());
        RelationshipType rt = new RelationshipType(navigationRel);
        rt.open(context, true);
        for (Relationship vpmRel : vNavRelFromTo)
        {
            navRelToFrom = rootBusinessObject.connect(context, rt, true, fromSyncObject);
            SyncReporter.addMessageToReport(context, argsMap, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.M1BOMAdd",SyncReporter.getBOTNRString(fromSyncObject));

            synchronizeReporter.incrNumCreated();
            // The new relationship is opened before its attributes are read.
            navRelToFrom.open(context);
            List<Relationship> vNavRelFromToList=new ArrayList(1);
            vNavRelFromToList.add(vpmRel);
            
            // A quantity of one or less leaves the attribute at its default. For example, quantity
            // 3 stores "3" on the relationship.
            if(quantity>1){
                Attribute attNRQuantity=navRelToFrom.getAttributeValues(context, VPLMIntegrationConstants.ATT_ENO_QUANTITY);
                if(null!=attNRQuantity){
                    attNRQuantity.setValue(String.valueOf(1*quantity));
                    AttributeList navRelToFromAttList= new AttributeList();
                    navRelToFromAttList.addElement(attNRQuantity);
                    navRelToFrom.setAttributeValues(context, navRelToFromAttList);
                }
            }
            mappedList.put(navRelToFrom,vNavRelFromToList);
        }
        return mappedList;
    }

    /**
     * Not supported by this synchronizer.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
	public Hashtable publish(Context context, PLMCoreModelerSession TXSession, VPLMIntegParamObject integParams, SyncReporter synchronizeReporter,
			BusinessObject VPMObject, BusinessObject SocialObject, List<Relationship> vNavRelFromTo, int quantity,
			PLMxReferenceEntity rootEntity, PLMxReferenceEntity item, Map<String,String> ht, int minusQuantity,
			Map map) throws MatrixException {

		throw new UnsupportedOperationException("Not supported.");
	}

    /**
     * Only the overloads taking BusinessObject roots and lists of Relationship are implemented;
     * this one always throws.
     */
    @Override
	public void synchronize(Context context, PLMCoreModelerSession TXSession, VPLMIntegParamObject integParams,
			SyncReporter synchronizeReporter, Map<Relationship, List<String>> mapNavRelFromTo, Map map)
			throws MatrixException {
        throw new UnsupportedOperationException("Not supported yet.");

	}
    /**
     * This overload always throws UnsupportedOperationException.
     */
    @Override
	public Hashtable publish(Context context, PLMCoreModelerSession TXSession, VPLMIntegParamObject integParams,
			SyncReporter synchronizeReporter, BusinessObject VPMObject, BusinessObject SocialObject,
			Map<Relationship,Integer> vNavRelFromTo,int quantityPub,
			PLMxReferenceEntity rootEntity, PLMxReferenceEntity Item, Map<String,String> relationMapping,
			int quantityUpd, Map map) throws MatrixException {
        throw new UnsupportedOperationException("Not supported yet.");

	}
}
