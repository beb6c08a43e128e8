package com.calnera.vplmintegration.util;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.MdAuthoringBaseServices;
import com.lanvebex.platform.model.services.MdIDBaseServices;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntityFilter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntitySorter;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Static helpers that read VPM control, BOM visibility, release state and phantom structure. Most
 * checks use the collab structure cache when it is ready and fall back to attribute and
 * relationship queries otherwise.
 */
public class MdCollabVPMUtil {

   public static class VPMEntitySorters
   {
      /**
       * Sorts entities by descending VPM tree order.
       */
      public static VPLMBusEntitySorter treeOrderDescending()
      {
         // The false argument selects descending order.
         return new VPLMBusEntitySorter.SingleSorterAsString(VPLMIntegrationConstants.SEL_ATT_VPM_TREEORDER, false);
      }
   }

   public static class VPMEntityFilters
   {
      /**
       * Filters entities on the VPM "in BOM" user attribute. Entities whose value is not "false" are kept.
       */
      public static VPLMBusEntityFilter isVPMEntityVisibleInBOM(final boolean isVisibleInBOM)
      {
         return new VPLMBusEntityFilter.SingleSelectFilter(VPLMIntegrationConstants.SEL_ATT_VPM_IS_INBOM_USR, isVisibleInBOM) {
            @Override
            protected boolean keep(String value) {
               // A null value does not equal "false", so entities without the attribute are kept.
               return !"false".equalsIgnoreCase(value);
            }
         };
      }

      /**
       * Filters connections on the VPLM controlled instance attribute. Connections are kept only when
       * the parent object is not controlled and the value is not "false".
       * @param isParentControlled True if the parent object is controlled
       * @param isAscendRel Flag passed to the underlying select filter
       */
      public static VPLMBusEntityFilter isVPMConnectionParentOfLocalObject(final boolean isParentControlled, final boolean isAscendRel)
      {
         return new VPLMBusEntityFilter.SingleSelectFilter(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED, isAscendRel) {
            @Override
            protected boolean keep(String value) {
               // When the parent is controlled every connection is dropped, whatever the attribute
               // value.
               return !isParentControlled && !"false".equalsIgnoreCase(value);
            }
         };
      }

      /**
       * Filters objects on the VPLM controlled reference attribute. Objects whose value is not "false" are kept.
       */
      public static VPLMBusEntityFilter isVPMObjectWithControl(final boolean isControlled)
      {
         return new VPLMBusEntityFilter.SingleSelectFilter(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED, isControlled) {
            @Override
            protected boolean keep(String value) {
               return !"false".equalsIgnoreCase(value);
            }
         };
      }
   }

   /**
    * Returns true only when the connection, or the VPLM connection mapped to a Matrix connection,
    * is marked as VPLM controlled.
    */
   public static boolean isVPMControlledConnection(Context iContext, MDCollabParamObject paramObj,
         VPLMBusConnection iConnection) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(iContext, ">> VPMUtil.isVPMControlledConnection");
      VPLMBusConnection vplmConnection = null;
      boolean isControlled = false;

      // When the structure cache is ready the answer comes from the cached collab connection, and
      // the attribute-based lookup below is skipped entirely.
      if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
         INavBusCollabConnection navBusCollabConn = MdNavBusCollabFactory.getINavBusCollabConnectionFromPhysicalID(
               iContext, iConnection.getBasicTypeName(), iConnection.getIdPhysical());
         isControlled = navBusCollabConn.isDesignedControlled();
      } else {
         if (IRPCNaming.isVPLMType(iConnection)) {
            vplmConnection = iConnection;
         } else {
            // The connection is a Matrix connection: retrieve its mapped VPLM connection
            String matrixRelType = paramObj.getMappingRelationForRel(iContext,
                  iConnection.getBasicTypeName(), true);

            // With no mapped relation type, vplmConnection stays null and the connection counts as
            // not controlled.
            if ((null != matrixRelType) && (!matrixRelType.isEmpty())) {
               Set connectionsSet = iConnection.getOutgoingRelatedConnections(matrixRelType, null, null, null)
                     .keySet();

               if (!connectionsSet.isEmpty()) {
                  // Only the first related connection of the mapped relation type is consulted.
                  // Any others are ignored.
                  vplmConnection = (VPLMBusConnection) connectionsSet.iterator().next();
               }
            }
         }

         if (null != vplmConnection) {
            String vplmValue = vplmConnection.getAttributeValue(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED);

            // Only "true", in any case, marks the connection as controlled. A null, empty or other
            // value leaves it not controlled, unlike the filters above, which keep everything
            // except "false".
            if ((null != vplmValue) && ("true".equalsIgnoreCase(vplmValue))) {
               isControlled = true;
            }
         }
      }

      VPLMIntegTraceUtil.trace(iContext, "VPM Controlled = " + isControlled);
      VPLMIntegTraceUtil.trace(iContext, "<< VPMUtil.isVPMControlledConnection");
      return isControlled;
   }

   /**
    * Returns false for a null object. Otherwise returns the controlled flag of the object or of
    * its mapped VPLM reference.
    */
   public static boolean isVPMControlledObject(Context iContext, VPLMBusObject iObject) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(iContext, ">> VPMUtil.isVPMControlledObject");

      if (iObject == null) {
         return false;
      }
      boolean isControlled = false;

      // Same split as for connections: the cached collab object answers when the cache is ready,
      // otherwise the attribute on the mapped object is read.
      if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
         INavBusCollabObject navBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext,
               iObject.getBasicTypeName(), iObject.getIdPhysical());
         isControlled = navBusCollabObject.isDesignedControlled();
      } else {
         VPLMBusObject mappedObject = null;

         // Objects of the PLMCoreReference type carry the attribute themselves; other objects are
         // resolved to their mapped object first, and no mapped object means not controlled.
         if (iObject.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE)) {
            mappedObject = iObject;
         } else {
            mappedObject = MDCollabIntegrationUtilities.getMappedObjectBO(iContext, iObject);
         }

         if (mappedObject != null) {
            int nbVPMStatus = 0;

            String vplmValue = mappedObject.getAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED);


            // Boolean.parseBoolean accepts only "true" in any case, so null, empty and any other
            // text give false.
            if ((null != vplmValue) && (Boolean.parseBoolean(vplmValue))) {
               isControlled = true;
            }
         } //else the Object is not controlled
      }
      VPLMIntegTraceUtil.trace(iContext, "VPM Controlled = " + isControlled);
      VPLMIntegTraceUtil.trace(iContext, "<< VPMUtil.isVPMControlledObject");
      return isControlled;
   }



   /**
    * Checks whether the entity is visible in the BOM according to its user "in EBOM" attribute
    * @param iObject
    * @return
    * @throws VPLMIntegException
    */
   public static boolean isVPMEntityVisibleInBOM(VPLMBusEntity iObject) throws VPLMIntegException
   {
      String value = iObject.getAttributeValue(IRPCNaming.ATTRIB_SYNCHRO_EBOMEXT_V_IN_EBOM_USER);
      // Unlike the filter of the same name, a missing (null) value counts as not visible here.
      return ((value != null) && !"false".equalsIgnoreCase(value));
   }
   
   /**
    * Checks whether the object is visible in the BOM according to its applicative "in EBOM" attribute
    * @param iObject
    * @return
    * @throws VPLMIntegException
    */
   public static boolean isVPMEntityVisibleInBOMApplicative(VPLMBusObject iObject) throws VPLMIntegException
   {
      String value = iObject.getAttributeValue(IRPCNaming.ATTRIB_V_INEBOM_APPLICATIVE);
      // A null value counts as not visible; any value other than "false" counts as visible.
      return ((value != null) && !"false".equalsIgnoreCase(value));
   }

   /**
    * This method returns a map containing the OOTB attributes to update on a given Matrix object
    * along with their corresponding values coming from the related VPLM Object passed as an argument.
    *
    * It will only retrieve the attributes which have values different than the actual attribute values
    * of the Matrix object.
    *
    * @param iContext
    * @param paramObj Mapping parameters
    * @param iVPLMObject The VPLM object
    * @param iMxObjectType The type of the Matrix object
    * @param iMxObject The Matrix object. It may be null if no Matrix object is currently
    *                  connected to the VPLM object.
    * @return
    * @throws VPLMIntegException
    */
   public static Map<String, String> getOOTBAttributesToUpdateAndValues(Context iContext,
                                                                 MDCollabParamObject paramObj,
                                                                 VPLMBusObject iVPLMObject,
                                                                 String iMxObjectType,
                                                                 VPLMBusObject iMxObject)
         throws VPLMIntegException {
      String vplmAttrName = null;
      String attrValueFromVPLM = null;
      String attributeValue = null;
      int attrMaxLength = -1;
      boolean updateAttribute = false;

      // Retrieve mapping from VPLM Object type to Matrix Object type
      List<MdCollabAttributeMapInfo> mappingsInfo = paramObj.getAttributeMappingForBus(iContext, iVPLMObject.getBasicTypeName(), true);

      // Retrieve the base types of the Matrix object
      List<?> baseTypes = MdCollabDictionaryUtilities.getBaseTypesList(iContext, iMxObjectType);

      int nbAttrMapping = mappingsInfo.size();
      // A Hashtable, so null keys or values cannot be stored.
      Map<String, String> mxAttributesToUpdateWithValues = new Hashtable<>(nbAttrMapping);

      for (int i = 0; i < nbAttrMapping; i++) {
         MdCollabAttributeMapInfo info = mappingsInfo.get(i);
         String attrToTypeName = info.getToTypeName();
         String MxAttrName = null;

         // If the attribute's type corresponds to the attributes that concern us (i.e from the base types of the Matrix object)
         if (baseTypes.contains(attrToTypeName)) {
            MxAttrName = info.getToAttributeName();
            // Extract the attribute value from the given VPLM object
            attributeValue = info.getMappedValue(iContext, iVPLMObject);

            // truncation string definition
            String TRUNCATING_STRING = VPLMIntegrationReporter.getMessage(iContext, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Synchronization.TruncationEllipsis");

            // remove matrix prefix to retrieve plm type and attribute names
            vplmAttrName = MdCollabDictionaryUtilities.convertMatrixAttrToVPLMAttr(MxAttrName);
            attrMaxLength = MdCollabDictionaryUtilities.getAttribteMaxLength(iContext
                  , MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(iContext, iMxObjectType)
                  , vplmAttrName);

            // truncating attribute to fit matrix max length
            if ((attrMaxLength > 0) && (attributeValue.length() > attrMaxLength)) {
               // truncate the string to meet the max length of attribute, keep room for TRUNCATING_STRING !
               attributeValue = attributeValue.substring(0, attrMaxLength - TRUNCATING_STRING.length() - 1) + TRUNCATING_STRING;
            }

            // Check if we should update the attribute in Matrix
            updateAttribute = true;
            if (iMxObject != null) {
             // Extract the attribute value from the given Matrix object
               attrValueFromVPLM = iMxObject.getAttributeValue(MxAttrName);

               if (attributeValue.equals(attrValueFromVPLM)) {
                  updateAttribute = false;
               }
            }

            // If we should update the attribute in Matrix
            if (updateAttribute) {
               // The comparison above used the value before conversion; only the value stored in
               // the map is turned into a timestamp.
               if (MdCollabDictionaryUtilities.isDateAttribute(iContext, attrToTypeName, vplmAttrName)) {
                  attributeValue = convertDateToTimestamp(iContext, attributeValue);
               }
               mxAttributesToUpdateWithValues.put(MxAttrName, attributeValue);
            }
         }
      }
      return mxAttributesToUpdateWithValues;
   }

   /**
    * This method returns a map containing the extension attributes to update on a given Matrix object
    * along with their corresponding values coming from the given VPLM object.
    *
    * It will only retrieve the attributes which have values different than the actual attribute values
    * of the Matrix object.
    *
    * @param iContext
    * @param paramObj Mapping parameters. It is used to retrieve the Matrix interfaces corresponding
    *                 to the attributes to be updated.
    * @param iVPLMObject The VPLM object.
    * @param iMxObject The Matrix object. It may be null if no Matrix object is currently connected to
    *                  the VPLM object.
    * @param iMxInterfacesToApply Filled with the mapped interface names
    * @param withExtensionHeader True to prefix extension attribute names with their interface
    * @return
    * @throws VPLMIntegException
    */
   public static Map<String, String> getExtensionAttributesToUpdateAndValues(Context iContext,
                                                                               MDCollabParamObject paramObj,
                                                                               VPLMBusObject iVPLMObject,
                                                                               VPLMBusObject iMxObject,
                                                                               Set<String> iMxInterfacesToApply,
                                                                               boolean withExtensionHeader)
         throws VPLMIntegException {
      // Retrieve the mapped interface names for the Matrix object
      iMxInterfacesToApply.addAll(paramObj.getMappedInterfacesName(Arrays.asList(iVPLMObject.getBasicTypeName()), true));

      // One entry per mapped attribute, or one per matching interface when extension headers are
      // used.
      Map<String,String> mxExtensionAttributesToUpdateWithValues = new Hashtable<>();

      // Retrieve the extension attribute mapping for the VPLM object
      List<MdCollabAttributeMapInfo> attributesMappingInfo = paramObj.getExtensionTypeAttributeMapping(iVPLMObject.getBasicTypeName(), true);
      for (MdCollabAttributeMapInfo MxAttrMappingInfo : attributesMappingInfo) {
         boolean toUpdate = true;
         String MxAttributeName = MxAttrMappingInfo.getToAttributeName();

         String attributeValue = MxAttrMappingInfo.getMappedValue(iContext, iVPLMObject);

         // If there is currently a Matrix connected object
         if (null != iMxObject) {

            String TRUNCATING_STRING = VPLMIntegrationReporter.getMessage(iContext, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Synchronization.TruncationEllipsis");
            String toType = MxAttrMappingInfo.getToTypeName();
            String attrName = MxAttributeName;
            int attrMaxLength = MdCollabDictionaryUtilities.getAttribteMaxLength(iContext,
                  MdCollabDictionaryUtilities.convertMatrixTypeToVPLMType(iContext, toType),
                  MdCollabDictionaryUtilities.convertMatrixAttrToVPLMAttr(attrName));
            // truncating attribute to fit matrix max length
            if ((attrMaxLength > 0) && (attributeValue.length() > attrMaxLength)) {
               // truncate the string to meet the max length of attribute, keep room for TRUNCATING_STRING !
               attributeValue = attributeValue.substring(0, attrMaxLength - TRUNCATING_STRING.length() - 1) + TRUNCATING_STRING;
            }

            // Get value of this attribute for the related Matrix object
            String mxAttributeValue = iMxObject.getAttributeValue(MxAttributeName);

            // No update needed when the value is already the one in Matrix
            if (attributeValue.equals(mxAttributeValue)) {
               toUpdate = false;
            }
         }

         // If we should update this attribute
         if (toUpdate) {

            // Takes the part after the last dot, or the whole name when there is no dot. For
            // example, "MyExt.MyAttr" gives "MyAttr".
            String extensionName = MxAttributeName.substring(MxAttributeName.lastIndexOf(".") + 1);
            if (MdCollabDictionaryUtilities.isDateAttribute(iContext, MxAttrMappingInfo.getToTypeName(), extensionName)) {
               attributeValue = convertDateToTimestamp(iContext, attributeValue);
            }
            if (withExtensionHeader) {
               // If it is an extension attribute
               if (MdCollabDictionaryUtilities.isExtensionAttribute(iContext, MxAttrMappingInfo.getToTypeName(), extensionName)) {
                  // For each interface that will be applied for this object in Matrix
                  for (String mappingName : iMxInterfacesToApply) {
                     // If it is the interface that corresponds to the attribute's type
                     if (mappingName.contains(MxAttributeName.substring(0, MxAttributeName.lastIndexOf(".")))) {
                        // Add the extension attribute to the map
                        mxExtensionAttributesToUpdateWithValues.put("Ext(" + mappingName + ")." + extensionName, attributeValue);
                     }
                  }
               } else {
                  mxExtensionAttributesToUpdateWithValues.put(MxAttributeName, attributeValue);
               }
            } else {
               mxExtensionAttributesToUpdateWithValues.put(MxAttributeName, attributeValue);
            }
         }
      }

      return mxExtensionAttributesToUpdateWithValues;
   }

   /**
    * This method returns a map containing the attributes to update on a given Matrix object along
    * with their corresponding values coming from the related VPLM Object passed as an argument.
    *
    * It will only retrieve the attributes which have values different than the actual attribute values
    * of the Matrix object.
    *
    * @param iContext
    * @param paramObj Mapping parameters. It is used to retrieve the Matrix interfaces corresponding to
    *                 the attributes to be updated.
    * @param iVPLMObject The VPLM object.
    * @param iMxObjectType The Matrix object type
    * @param iMxObject The Matrix object. It may be null if no Matrix object is currently connected to
    *                  the VPLM object.
    * @return
    * @throws VPLMIntegException
    */
   public static Map<String, String> getAllAttributesToUpdateAndValues(Context iContext,
         MDCollabParamObject paramObj, VPLMBusObject iVPLMObject, String iMxObjectType,
         VPLMBusObject iMxObject, Set<String> iMxInterfacesToApply) throws VPLMIntegException {
      Map<String, String> mxAttributesToUpdateWithValues = getOOTBAttributesToUpdateAndValues(iContext, paramObj,
            iVPLMObject, iMxObjectType, iMxObject);

      Map<String, String> mxExtensionAttributesToUpdateWithValues = getExtensionAttributesToUpdateAndValues(iContext,
            paramObj, iVPLMObject, iMxObject, iMxInterfacesToApply, true);

      // Extension entries are added last, so on a key present in both maps the extension value
      // replaces the OOTB value.
      mxAttributesToUpdateWithValues.putAll(mxExtensionAttributesToUpdateWithValues);
      return mxAttributesToUpdateWithValues;
   }

   /**
    * This method returns a map containing the attributes to update on a given Matrix object along
    * with their corresponding values coming from the related VPLM Object passed as an argument.
    *
    * It will only retrieve the attributes which have values different than the actual attribute values
    * of the Matrix object.
    *
    * @param iContext
    * @param paramObj Mapping parameters. It is used to retrieve the Matrix interfaces corresponding to
    *                 the attributes to be updated.
    * @param iVPLMObject The VPLM object.
    * @param iMxObjectType The Matrix object type
    * @param iMxObject The Matrix object
    * @return
    * @throws VPLMIntegException
    */
   public static Map<String, String> getAllAttributesToUpdateAndValuesLWC(Context iContext,
         MDCollabParamObject paramObj, VPLMBusObject iVPLMObject, String iMxObjectType,
         VPLMBusObject iMxObject, Set<String> iMxInterfacesToApply) throws VPLMIntegException {
      Map<String, String> mxAttributesToUpdateWithValues = getOOTBAttributesToUpdateAndValues(iContext, paramObj,
            iVPLMObject, iMxObjectType, iMxObject);

      Map<String, String> mxExtensionAttributesToUpdateWithValues = getExtensionAttributesToUpdateAndValues(iContext,
            paramObj, iVPLMObject, iMxObject, iMxInterfacesToApply, false);

      // The only difference from getAllAttributesToUpdateAndValues is withExtensionHeader set to
      // false, so extension attributes keep their plain mapped names as keys.
      mxAttributesToUpdateWithValues.putAll(mxExtensionAttributesToUpdateWithValues);
      return mxAttributesToUpdateWithValues;
   }

   /**
    * This method converts a date represented in the context date format to a Timestamp (UNIX time)
    * expressed in terms of seconds. Values that cannot be parsed are returned unchanged.
    *
    * @param iContext
    * @param iDate The date to be converted in Timestamp format
    * @return
    * @throws VPLMIntegException
    */
   public static String convertDateToTimestamp(Context iContext, String iDate) throws VPLMIntegException {
      String timestamp;

      // An empty date becomes the literal string "NULL" and not an empty timestamp.
      if (iDate.isEmpty()) {
         timestamp = "NULL";
      } else {
         Date attrDate = null;

         try {
            SimpleDateFormat simpleDateFormat = DateFormatUtil.initDateFormat(iContext);
            // Parsing uses the JVM default time zone, so the same text gives different timestamps
            // on servers set to different zones.
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            VPLMIntegTraceUtil.trace(iContext, "convertDateToTimestamp : timezone = "
                  + simpleDateFormat.getTimeZone());
            attrDate = simpleDateFormat.parse(iDate);
         } catch (MatrixException e) {
            throw new VPLMIntegException("MatrixException with value " + iDate + " error: "
                  + e.getMessage());
         } catch (ParseException pe) {
            VPLMIntegTraceUtil.trace(iContext, "ParseException date attribute value is in generic format");
            // Unparseable text is returned as it is and not treated as an error. Only a
            // MatrixException from building the format is rethrown.
            return iDate;
         }

         // Integer division drops the milliseconds. For example, 1500 ms past the epoch gives "1".
         timestamp = new Long((attrDate.getTime()) / 1000).toString();
      }
      return timestamp;
   }

   /**
    * True when the part's current state equals the state its policy names as release.
    */
   public static boolean isReleasedProduct(Context iContext, VPLMBusObject iPartObj) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(iContext, ">> VPMUtil.isReleasedProduct");

      boolean isReleasedPart = false;
      boolean isControlled = false;
      String currentState = null;

      currentState = iPartObj.getSelectableValue("current");
      VPLMIntegTraceUtil.trace(iContext, "Part " + iPartObj + " current state: " + currentState);

      String partReleaseState = iPartObj.getSelectableValue("policy.property[state_Release].value");

      // The release state name is read from the policy property, so the check follows whatever
      // state the object's policy names. currentState is only used for tracing.
      isReleasedPart = iPartObj.matchWith("current == " + partReleaseState);
      VPLMIntegTraceUtil.trace(iContext, "<< VPMUtil.isReleasedProduct");
      return isReleasedPart;
   }

   public static boolean isFrozenProduct(Context iContext, VPLMBusObject iPartObj) throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(iContext, ">> VPMUtil.isFrozenProduct");

      boolean isFrozenPart = false;
      boolean isControlled = false;
      String currentState = null;

      currentState = iPartObj.getSelectableValue("current");
      VPLMIntegTraceUtil.trace(iContext, "Part " + iPartObj + " current state: " + currentState);

      String partFrozenState = iPartObj.getSelectableValue("policy.property[state_Approved].value");

      // Same test as isReleasedProduct, but against the state named by the policy's state_Approved
      // property.
      isFrozenPart = iPartObj.matchWith("current == " + partFrozenState);
      VPLMIntegTraceUtil.trace(iContext, "<< VPMUtil.isFrozenProduct");
      return isFrozenPart;
   }

   /**
    * Checks whether the released object has a released target node of the same revision sequence.
    * Both objects of each such couple are flagged as release couple.
    *
    * @param iContext
    * @param iNavBusCollabObj
    * @return true if at least one release couple was found
    * @throws VPLMIntegException
    */
   public static boolean isObjectReleaseCouple(Context iContext, INavBusCollabObject iNavBusCollabObj)
         throws VPLMIntegException {
      VPLMIntegTraceUtil.trace(iContext, ">> VPMUtil.isObjectReleaseCouple");

      boolean isObjectReleaseCouple = false;
      String currentState = iNavBusCollabObj.getAttributeInfo().get("policy.property[state_Release].value").toString();
      // The object must itself be in its policy's release state before any target node is
      // examined.
      if (iNavBusCollabObj.getAttributeInfo().get("current").toString().equals(currentState)) {
         List<INavBusCollabObject> parentObjects = iNavBusCollabObj.getTargetNodes();
         if (parentObjects != null) {
            Iterator<INavBusCollabObject> parentObjectsIt = parentObjects.iterator();
            // Every target node is scanned, so several parents can be flagged as release couples
            // with the same object.
            while (parentObjectsIt.hasNext()) {
               INavBusCollabObject iParentNavBusCollabObject = parentObjectsIt.next();
               String iterationRevision = iNavBusCollabObj.getRevisionSequenceNumber();
               // A target node counts only if it has the same revision sequence number and is
               // itself in its own policy's release state.
               if (iterationRevision.equals(iParentNavBusCollabObject.getRevisionSequenceNumber())) {
                  currentState = iParentNavBusCollabObject.getAttributeInfo().get("policy.property[state_Release].value").toString();
                  if (iParentNavBusCollabObject.getAttributeInfo().get("current").toString().equals(currentState)) {
                     isObjectReleaseCouple = true;
                     iNavBusCollabObj.setReleaseCouple(true);
                     iParentNavBusCollabObject.setReleaseCouple(true);
                  }
               }
            }
         }
      }
      VPLMIntegTraceUtil.trace(iContext, "<< VPMUtil.isObjectReleaseCouple");
      return isObjectReleaseCouple;
   }

   /**
    * This method returns the parent objects of the given VPLM Object that are not Phantoms.
    *
    * @param iContext
    * @param iPart The given VPLM Object
    * @param nonPhantomParentsRetrieved The list of non Phantom parent objects to be filled
    * @throws VPLMIntegException
    */
   public static void getNonPhantomParent(Context iContext, VPLMBusObject iPart,
                                          List<VPLMBusObject> nonPhantomParentsRetrieved)
         throws VPLMIntegException {
      try {
         if ((iPart != null) && (nonPhantomParentsRetrieved != null)) {

            if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
               INavBusCollabObject navBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(
                     iContext, iPart.getBasicTypeName(), iPart.getIdPhysical());
               List<INavBusConnection> listChildren = (List<INavBusConnection>) (List) navBusCollabObject.listChildren();
               // A set, so a parent reached through several child connections is added only once
               // per call. The output list itself is not deduplicated across calls.
               Set<INavBusCollabObject> setParentObject = new HashSet<>();

               for (INavBusConnection navBusChildConnection : listChildren) {
                  INavBusCollabConnection navBusCollabChildConnection = (INavBusCollabConnection)navBusChildConnection;
                  Set<INavBusCollabObject> listParent = (Set<INavBusCollabObject>) (Set) navBusCollabChildConnection.getNonPhantomParentMultiplierInfo().keySet();
                  setParentObject.addAll(listParent);
              }

               for (INavBusCollabObject navBusCollabObjectParent : setParentObject) {
                  nonPhantomParentsRetrieved.add(new VPLMBusObject(iContext, navBusCollabObjectParent));
               }
            } else {
               // Retrieve parent objects through the VPM instances of iPart
               Set<Map.Entry> setRelationshipMap = (Set<Map.Entry>) iPart.getIngoingRelatedObjects(
                     IRPCNaming.REL_VPM_INSTANCE, null,
                     IRPCNaming.TYPE_VPMREFERENCE, null).entrySet();

               for (Map.Entry relationship : setRelationshipMap) {
                  VPLMBusObject parentObjFromRel = (VPLMBusObject) relationship.getKey();
                  if (!MDCollabSynchronizerObject.isPhantomInVPLM(parentObjFromRel)) {
                     nonPhantomParentsRetrieved.add(parentObjFromRel);
                  } else {
                     // Phantom parents are not returned; the search goes up through them until
                     // non-phantom parents are reached.
                     getNonPhantomParent(iContext, parentObjFromRel, nonPhantomParentsRetrieved);
                  }
               }
            }
         }
      }catch (Exception e) {
         // Every exception, including a VPLMIntegException raised by a recursive call, is wrapped
         // in a new VPLMIntegException.
         throw new VPLMIntegException(e);
      }

   }

   /**
    * This method retrieves the Phantom child objects of the given object, recursively.
    *
    * @param iContext
    * @param iObject The given object
    * @param nonPhantomChildrenRetrieved The list of Phantom child objects to be filled
    * @throws VPLMIntegException
    */
   public static void getPhantomChildren(Context iContext, VPLMBusObject iObject,
                                         List<VPLMBusObject> nonPhantomChildrenRetrieved)
         throws VPLMIntegException {
      try {
         if ((iObject != null) && (nonPhantomChildrenRetrieved != null)) {
            if (MdNavBusCollabFactory.isStructCacheReady(iContext)) {
               INavBusCollabObject navBusCollabObjectParent = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(
                     iContext, iObject.getBasicTypeName(), iObject.getIdPhysical());
               List<INavBusConnection> listChildren = (List<INavBusConnection>) (List) navBusCollabObjectParent.listChildren();

               for(INavBusConnection navBusConnection : listChildren) {
                  INavBusCollabConnection navBusCollabConnection = (INavBusCollabConnection)navBusConnection;
                  INavBusCollabObject navBusCollabObjectChild = (INavBusCollabObject)navBusCollabConnection.getTo();
                  // In the cached structure, a child counts as phantom when it is not visible to
                  // the other side.
                  boolean isPhantomOnChild = !navBusCollabObjectChild.isVisibleToOtherSide();
                  if(isPhantomOnChild) {
                     VPLMBusObject phantomChild = new VPLMBusObject(iContext, navBusCollabObjectChild);
                     nonPhantomChildrenRetrieved.add(phantomChild);
                     // Depth first: each phantom child is added before its own phantom
                     // descendants. Recursion stops at non-phantom children, whose subtrees are
                     // not explored.
                     getPhantomChildren(iContext, phantomChild, nonPhantomChildrenRetrieved);
                  }
               }
            }else {
            // Retrieve child objects through the VPM instances of iObject
               Set<Map.Entry> setRelationshipMap = (Set<Map.Entry>) iObject.getOutgoingRelatedObjects(
                  IRPCNaming.REL_VPM_INSTANCE, null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).entrySet();
               boolean isPhantomInVPLM = true;

               for (Map.Entry relationship : setRelationshipMap) {
                  VPLMBusObject childObjFromRel = (VPLMBusObject) relationship.getKey();
                  isPhantomInVPLM = MDCollabSynchronizerObject.isPhantomInVPLM(childObjFromRel);
                  // Only Phantom children are kept
                  if (isPhantomInVPLM) {
                     // Non-phantom children are skipped along with everything below them.
                     nonPhantomChildrenRetrieved.add(childObjFromRel);
                     getPhantomChildren(iContext, childObjFromRel, nonPhantomChildrenRetrieved);
                  }
               }
            }
         }
      } catch (Exception e) {
         throw new VPLMIntegException(e);
      }
   }

   /**
    * This method checks if a given VPLM object is frozen or released. If so, it checks if the user
    * has the right to modify it. This method returns false only for a frozen or released object
    * the user cannot modify, else true.
    *
    * @param iContext
    * @param iPartObj
    * @return
    * @throws VPLMIntegException
    */
   public static boolean isModifyStateProduct(Context iContext, VPLMBusObject iPartObj) throws VPLMIntegException {
      boolean isModifyState = true;

      // A null object counts as modifiable. The access check runs only for frozen or released
      // objects, and the frozen test runs first.
      if ((iPartObj != null)
            && (isFrozenProduct(iContext, iPartObj) || isReleasedProduct(iContext, iPartObj))
            && !iPartObj.checkAccess((short) 1)) {
         isModifyState = false;
      }
      return isModifyState;
   }

   public static boolean isValidNumber(String value) {
       boolean isNumeric = true;
       try{
           // Text with a dot is parsed as a double and anything else as an int. So "3000000000" is
           // rejected because it is outside int range, and "1e5" is rejected because it has no
           // dot.
           if(value.indexOf('.')<0){
               Integer.parseInt(value);
           }else{
               Double.parseDouble(value);
           }
       }catch(NumberFormatException e){
           isNumeric = false;
       }
       return isNumeric;
   }

   /**
    * Extracts the physical ID from the given object's PLMID.
    *
    * @param iObjectPLMID
    * @return
    */
   public static String getPhysicalIdFromPLMID(String iObjectPLMID) {
      String ret = MdIDBaseServices.getPhysicalIDfromPLMId(iObjectPLMID);

      return ret;
   }

  /**
   * Returns the object this one was derived from, or null when there is none, it no longer exists,
   * or it shares the tested object's versionid.
   */
  public static VPLMBusObject getVPMClonedOriginal(Context iContext, VPLMBusObject iBusObjectToTest)
        throws VPLMIntegException {
     VPLMBusObject clonedOriginal = null;
     String clonedOriginalPLMID = null;


     if (!MdNavBusCollabFactory.isStructCacheReady(iContext)) {
        clonedOriginalPLMID = iBusObjectToTest.getAttributeValue(IRPCNaming.ATTRIB_V_DERIVED_FROM);

        // A missing or empty derived-from PLMID means there is no cloned original.
        clonedOriginal = ((clonedOriginalPLMID == null) || (clonedOriginalPLMID.isEmpty()))
              ? null : new VPLMBusObject(iContext, clonedOriginalPLMID);

        if (null != clonedOriginal) {
           if (!clonedOriginal.exists()) {
              clonedOriginal = null;
           } else {
              String objectRev = iBusObjectToTest.getSelectableValue("versionid");
              String clonedOriginalRev = clonedOriginal.getSelectableValue("versionid");

              // An original with the same versionid as the tested object is not returned. If
              // either versionid is null, the original is kept.
              if ((null != objectRev) && (null != clonedOriginalRev)) {
                 if (objectRev.equals(clonedOriginalRev)) {
                    clonedOriginal = null;
                 }
              }
           }
        }
     } else {
        try {
           INavBusCollabObject navBusCollabObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(iContext, iBusObjectToTest.getBasicTypeName(), iBusObjectToTest.getIdPhysical());
           INavBusCollabObject navBusClonedOriginalCollabObject = navBusCollabObject.getDerivedFrom();
           // In the cached branch the original comes from the collab object's derived-from link
           // instead of the attribute; existence and versionid are checked the same way.
           if(null != navBusClonedOriginalCollabObject) {
              clonedOriginal = new VPLMBusObject(iContext, navBusClonedOriginalCollabObject);
              if (!clonedOriginal.exists()) {
                  clonedOriginal = null;
               } else {
                  String objectRev = (String)navBusCollabObject.getAttributeInfo().get("versionid");
                  String clonedOriginalRev = (String)navBusClonedOriginalCollabObject.getAttributeInfo().get("versionid");

                  if ((null != objectRev) && (null != clonedOriginalRev)) {
                     if (objectRev.equals(clonedOriginalRev)) {
                        clonedOriginal = null;
                     }
                  }
                }
           }
        } catch (Exception e) {
          // Exceptions in the cached branch are wrapped. The non-cached branch lets
          // VPLMIntegException propagate as is.
          throw new VPLMIntegException(e);
        }
     }

     return clonedOriginal;
  }

  /**
   * Bulk delete of a list of objects with skip retrieve connection check
   * @param context User context
   * @param listObjects List of objects to delete
   * @throws CommonWebException
   * @throws VPLMIntegException
   */
  public static void deleteVPMObjects(Context context, List<INavBusObject> listObjects) throws VPLMIntegException, CommonWebException {
     VPLMIntegTraceUtil.trace(context, ">> VPMUtil.deleteVPMObjects");
     // The flag is passed to the deletion service under this exact key.
     Hashtable paramsHash = new Hashtable();
     paramsHash.put("PARAM_SKIPRETRIVECONNECTIONOUTSIDESCOPE", true);
     try {
        MdAuthoringBaseServices.deleteObjects(context, listObjects, paramsHash);
     } catch(Exception e) {
        // Any failure from the bulk delete is reported as a VPLMIntegException carrying the
        // original exception's text.
        throw new VPLMIntegException(e.toString());
     }
     VPLMIntegTraceUtil.trace(context, "<< VPMUtil.deleteVPMObjects");
  }

  /**
   * Return true if a target relation of the connection starts from the target node of the child node
   * (the optional third argument, or the connection source)
   * @param context
   * @param iConnection
   * @param iChildNode
   * @return
   */
  public static boolean isTargetRelRightlyConnected(Context context, INavBusCollabConnection iConnection, INavBusCollabObject iChildNode) {

     boolean fullyRelated = false;

     // The connection's source is the default child, and a non-null iChildNode replaces it.
     INavBusCollabObject childNode = (INavBusCollabObject) iConnection.getFrom();

     if(iChildNode != null) {
        childNode = iChildNode;
     }

     INavBusCollabObject parentNode = (INavBusCollabObject) iConnection.getTo();

     //getting source node of the target connection from the source node
     INavBusCollabObject sourceTargetRel = null;
     // The phantom-parent fallback applies only when no child node is passed and the child has no
     // target nodes. It uses the first target node of the first phantom parent that has any.
     if(null == childNode.getTargetNodes()
           && !iConnection.getNonPhantomParentMultiplierInfo().isEmpty() && iChildNode == null) {
        Set<INavBusCollabObject> set = (Set<INavBusCollabObject>) (Set) iConnection.getNonPhantomParentMultiplierInfo().keySet();
        for(INavBusCollabObject phantomParent : set) {
           if(null != phantomParent.getTargetNodes()) {
              sourceTargetRel = phantomParent.getTargetNodes().get(0);
              break;
           }
        }
        // No phantom parent with a target node means the connection cannot be matched, so the
        // answer is false.
        if(null == sourceTargetRel) {
           return fullyRelated;
        }
     } else if (null != childNode.getTargetNodes()) {
        sourceTargetRel = childNode.getTargetNodes().get(0);
     } else {
        return fullyRelated;
     }

     // getting target node of the target connection from target node
     INavBusCollabObject targetTargetRel = parentNode.getTargetNodes().get(0);

     Set and = iConnection.getTargetRels();

     if(and != null) {
        Iterator itr = and.iterator();

        while(itr.hasNext()) {
           INavBusCollabConnection targetNavBusCollabConnection = (INavBusCollabConnection)itr.next();
           INavBusCollabObject source = (INavBusCollabObject) targetNavBusCollabConnection.getFrom();
           INavBusCollabObject target = (INavBusCollabObject) targetNavBusCollabConnection.getTo();

           // Either branch ends the scan with true as soon as a target relation starts at
           // sourceTargetRel.
           if(sourceTargetRel.equals(source) && targetTargetRel.equals(target)) {

              fullyRelated =  true;
              break;
           } else if(sourceTargetRel.equals(source) && !targetTargetRel.equals(target)) {
              fullyRelated =  true;
              break;
           }
        }
     }
     return fullyRelated;
  }
}
