package com.calnera.vplmintegration.impl;

import com.calnera.apps.configuration.ConfigurationConstants;
import com.calnera.apps.configuration.LogicalFeature;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.effectivity.EffectivityFramework;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Base class for VPLM effectivity synchronization.
 */
public abstract class VPLMEffectivitySynchronizer
{

    /**
     * Get the Effectivity attached to the provided Configuration Feature link
     * 
     * @param context
     * @param relId Configuration Feature Configuration Structures link Physical Id
     * @return the XML effectivity expression
     * @throws Exception
     */
    protected static String getEffectivityFromConfigurationFeature(Context context, String relId) throws Exception
    {
        Relationship mxRelationship = null;
        EffectivityFramework ecffw = new EffectivityFramework();
        Map<String, String> options = null;
        Map<String, String> effExpressionMap;

        try
        {
            mxRelationship = new Relationship(relId);
            mxRelationship.open(context);
            options = ecffw.getRelValidatedEffectivity(context, mxRelationship.toString());
        }
        catch (Exception e)
        {
            // Logs, then rethrows the original exception so callers see the framework's own error.
            System.out.println("Exception in ECCSynchronization::getRelValidatedEffectivity(Context,String)" + e.getMessage());
            throw e;
        }

        effExpressionMap = (Map) options;
        // Returns null when the framework map has no "xmlExpression" entry.
        String effXMLExpr = effExpressionMap.get("xmlExpression");
        System.out.println("************** Effectivity expression: " + effXMLExpr);

        return effXMLExpr;
    }

    /**
     * Get all the connected Product's Ids from a Configuration Feature
     * 
     * @param context
     * @param featurePid Configuration Feature id
     * @return ids of the connected products
     * @throws Exception
     */
    private static List<String> getProductStateIDsFromConfigurationFeature(Context context, String featurePid)
            throws Exception
    {

        try
        {
            List<String> result = new ArrayList<String>();

            // Exploring the configuration structures
            DomainObject mxCATProduct = new DomainObject(featurePid);

            StringList selectBusiness = new StringList("id");

            StringList selectRelatives = new StringList("id[connection]");

            // Walks one level of incoming Configuration Structures connections, which gives the
            // objects directly above featurePid.
            MapList featureList = mxCATProduct.getRelatedObjects(context,
                    ConfigurationConstants.RELATIONSHIP_CONFIGURATION_STRUCTURES, // rel
                                                                                  // pattern
                    "*", // object pattern
                    selectBusiness, // object selects
                    selectRelatives, // relationship selects
                    true, // to direction
                    false, // from direction
                    (short) 1, // recursion level
                    "", // object where clause
                    "", // relationship where clause
                    0);

            if (!featureList.isEmpty())
            {
                for (Iterator iterator = featureList.iterator(); iterator.hasNext();)
                {
                    Map objectMap = (Map) iterator.next();
                    // Null or empty rows and rows without an id are skipped.
                    if (objectMap != null && !objectMap.isEmpty())
                    {
                        String aFeatId = (String) objectMap.get("id");
                        if (aFeatId != null && !aFeatId.isEmpty())
                        {

                            DomainObject featObj = new DomainObject(aFeatId);

                            // The two kind checks are independent. A parent that is a
                            // Configuration Features object is climbed recursively, and a Products
                            // parent is collected. Duplicates are kept, so a product reached by
                            // two paths appears twice. Recursion stops only at a level with no
                            // Configuration Features parents.
                            if (featObj.isKindOf(context, ConfigurationConstants.TYPE_CONFIGURATION_FEATURES))
                            {
                                result.addAll(getProductStateIDsFromConfigurationFeature(context, aFeatId));
                            }
                            if (featObj.isKindOf(context, ConfigurationConstants.TYPE_PRODUCTS))
                            {
                                result.add(aFeatId);
                            }

                        }

                    }
                }
            }
            return result;

        }
        catch (Exception e)
        {
            // Rethrows the original exception unchanged, without wrapping.
            throw e;
        }
    }

    /**
     * throwError : always raises a MatrixException. If no context is defined,
     * the message explains that initialization failed.
     * 
     * @param fatalErrorMessage error message
     * @param context
     * @param errCode optional error code
     * @exception MatrixException
     */
    protected static void throwError(String fatalErrorMessage, Context context, String errCode[])
            throws MatrixException
    {
        String errorMessage = fatalErrorMessage;

        // With a context the exception carries the supplied message. Without one it explains
        // that initialization failed.
        if (context == null)
        {
            errorMessage = "Initialization failed. Ensure that you have been granted a VPLM security context";
        }
        throw new MatrixException(errorMessage);

    }

    /*
     * Get All the Products connected to Feature
     * 
     * @param Context context
     * String parameter for relationship Object.
     * return list of Product
     * throws MatrixException
     */

    protected List<String> getProductListIDsFromRel(Context context, String sRel) throws MatrixException
    {

        // Products keep first-seen order. Each add is preceded by an indexOf check, so every id
        // appears once.
        List<String> result = new ArrayList<String>();

        try
        {
            // Get the Rel from its Object ID.
            DomainRelationship rel = new DomainRelationship(sRel);
            rel.open(context);
            // Get the Rel type
            String sRelationshipType = rel.getTypeName();

            // Get Products connected to the Feature
            if (isOfParentRel(context, sRelationshipType, ConfigurationConstants.RELATIONSHIP_LOGICAL_FEATURES))
            {
                LogicalFeature logicalfea = new LogicalFeature();
                StringList productList = logicalfea.getConnectedProducts(context, sRel);
                for (int relCount = 0; relCount < productList.size(); relCount++)
                {
                    String productId = (String) productList.get(relCount);
                    if (result.indexOf(productId) < 0)
                    {
                        result.add(productId);
                    }
                }
            }

            // For a GBOM relationship only the from-side object matters. A product there is taken
            // as is. A logical feature there is expanded through its own relationships. Both
            // checks run, so an object matching both types is handled both ways.
            if (isOfParentRel(context, sRelationshipType, ConfigurationConstants.RELATIONSHIP_GBOM))
            {
                // GBOM-Product connected to Source
                DomainRelationship gbomRel = new DomainRelationship(sRel);
                gbomRel.open(context);

                BusinessObject fromObj = gbomRel.getFrom();

                String fromObjTyp = fromObj.getTypeName();

                if (isOfParentType(context, fromObjTyp, ConfigurationConstants.TYPE_PRODUCTS))
                {
                    String objectId = fromObj.getObjectId(context);
                    if (result.indexOf(objectId) < 0)
                    {
                        result.add(objectId);
                    }
                }

                if (isOfParentType(context, fromObjTyp, ConfigurationConstants.TYPE_LOGICAL_FEATURE))

                {

                    // Get the connection details of this Feature
                    RelationshipList rcList = fromObj.getAllRelationship(context);
                    // A logical feature with no relationships at all stops the lookup with a
                    // MatrixException. It is caught below and wrapped again.
                    if (rcList.size() <= 0)
                    {
                        throwError("GBOM not linked", context, null);
                    }

                    for (int i = 0; i < rcList.size(); i++)

                    {

                        String relProName = ((Relationship) rcList.get(i)).getTypeName();
                        String relName = ((Relationship) rcList.get(i)).getName();

                        DomainRelationship subFeatureRel = new DomainRelationship(relName);
                        if (isOfParentType(context, relProName, ConfigurationConstants.TYPE_LOGICAL_FEATURE)
                                || isOfParentRel(context, relProName,
                                        ConfigurationConstants.RELATIONSHIP_LOGICAL_FEATURES))
                        {
                            // Recurses for each Logical Features connection and merges the results
                            // without duplicates.
                            List<String> subGBOMProdList = getProductListIDsFromRel(context, relName);

                            subGBOMProdList.size();
                            for (int iProdCount = 0; iProdCount < subGBOMProdList.size(); iProdCount++)
                            {
                                String productId = subGBOMProdList.get(iProdCount);
                                if (result.indexOf(productId) < 0)
                                {
                                    result.add(productId);
                                }
                            }
                        }

                    }// End for
                }// END if
            }
            return result;
        }
        catch (Exception exception)
        {
            // Every failure here, including errors from throwError and the MQL checks, reaches the
            // caller as a MatrixException.
            throw new MatrixException(exception);
        }
    }

    /*
     * Check the type of the relationship
     * 
     * @param Context context
     * String parameter for objectType.
     * String parameter for strParentType.
     * return true if the relationship type passed is derived from or equal to
     * the parent type else return false
     * throws MatrixException
     */
    public static boolean isOfParentRel(Context context, String objectType, String strParentType) throws MatrixException
    {
        try
        {
            // In rel aware scenario, first get the type of the rel
            String sPreviousRel = "";

            MQLCommand sStatement = new MQLCommand();

            // The ? placeholders bind objectType and the "derived" selectable, and dump prints
            // only the bare value.
            sStatement.executeCommand(context, "print relationship ? select ? dump", new String[] {
                    objectType, "derived" });
            sPreviousRel = sStatement.getResult();
            sPreviousRel = sPreviousRel.trim();
            // Returns true when the dumped "derived" value equals strParentType, ignoring case, or
            // when objectType equals strParentType exactly. Any other value returns false.
            if (sPreviousRel == null || !sPreviousRel.equalsIgnoreCase(strParentType))
            {
                if (!objectType.equals(strParentType))
                    return false;
            }

            return true;

        }
        catch (Exception exception)
        {
            throw new MatrixException(exception);
        }

    }

    /*
     * Check the type of the object
     * 
     * @param Context context
     * String parameter for objectType.
     * String parameter for strParentType.
     * return true if the type of object passed is of parent type else return
     * false
     * throws MatrixException
     */
    public static boolean isOfParentType(Context context, String objectType, String strParentType) throws MatrixException
    {
        try
        {

            // if object is of the same type
            if (objectType.equals(strParentType))
                return true;

            // otherwise use the derivative to check for the inheritance
            String strcmd = "print type ?" + " select ? dump";
            // The parent type is printed and the candidate sub-type goes into the selectable. So
            // the result answers whether objectType derives from strParentType. objectType is
            // concatenated here rather than bound.
            String strSelectable = "derivative[" + objectType + "]";

            String result = MqlUtil.mqlCommand(context, strcmd, new String[] {
                    strParentType, strSelectable });

            // Only the text "true", in any case, counts as a match. Any other output returns
            // false.
            if (result.equalsIgnoreCase("true"))
            {
                return true;
            }

            return false;

        }
        catch (Exception exception)
        {
            throw new MatrixException(exception);
        }

    }

    /**
     * Default implementation does nothing.
     * 
     * @param context
     * @param GBOMrelId
     * @param featureId
     * @param MBOMrelId
     * @param requestQualifiers
     * @throws MatrixException
     */
    public void manageEffectivity(Context context, String GBOMrelId, String featureId, String MBOMrelId,
            Hashtable requestQualifiers) throws MatrixException
    {

    }

    /**
     * Subclasses override the operations they support. The ones not overridden silently do
     * nothing.
     */
    public void setEffectivity(Context context, String EBOMRelId, String MBOMRelId, Hashtable requestQualifiers)
            throws MatrixException
    {
        // Nothing to do here by default.
    }

    public void unsetEffectivity(Context context, String removedRelId, Hashtable requestQualifiers)
            throws MatrixException
    {
        // Nothing to do here by default.
    }

    public void attachModels(Context context, List<String> modelRelIds, String MBOMrelId, Hashtable requestQualifiers)
            throws MatrixException
    {
        // Nothing to do here by default.
    }

    public void detachModels(Context context, List<String> modelRelIds, String MBOMrelId, Hashtable requestQualifiers)
            throws MatrixException
    {
        // Nothing to do here by default.
    }

    protected static List<String> getAttachedModelIdsFromConfigurationContext(Context context, String rootFeatureId)
            throws MatrixException
    {
        String[] oids = new String[1];
        oids[0] = rootFeatureId;
        List<String> toList = new ArrayList<String>();
        StringList objectSelects = new StringList(1);
        objectSelects.addElement("from.from[Configuration Context].to.id");
        // Only one id is passed, so element 0 holds its data. rootFeatureId is read as a
        // relationship id. The select goes to that relationship's from-object and collects the
        // to-side ids of its outgoing "Configuration Context" connections.
        RelationshipWithSelect relws = (RelationshipWithSelect) Relationship.getSelectRelationshipData(context, oids,
                objectSelects).getElement(0);
        toList = (List) relws.getSelectDataList("from.from[Configuration Context].to.id");
        // When there are no such connections the select list comes back null. An empty list is
        // returned instead, so callers can always iterate.
        if (toList == null)
            toList = new ArrayList<String>();
        return toList;
    }

    public static boolean isConfigurationContext(Context context, RelationshipType relType) throws MatrixException
    {
        StringList parents = relType.getParents(context);
        // True when this relationship type is "Configuration Context" or lists it among its
        // parents. Otherwise each parent is checked in turn, so any ancestor counts, and the
        // recursion ends at types with no parents. Names are matched exactly, including case.
        if ((parents.contains("Configuration Context") || (relType.getName().equals("Configuration Context"))))
        {
            return true;
        }
        else
        {
            for (Iterator it = parents.iterator(); it.hasNext();)
            {
                String parent = (String) it.next();
                if (isConfigurationContext(context, new RelationshipType(parent)))
                {
                    return true;
                }
            }
        }
        return false;
    }

}
