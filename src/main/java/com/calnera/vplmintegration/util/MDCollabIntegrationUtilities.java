/*
 * Static helpers for synchronizing objects and connections between the web side and the VPLM side
 * of a collaboration. Counterpart lookups share one pattern. When MdNavBusCollabFactory reports
 * the structure cache ready, they read target nodes or edges from the collaboration tree.
 * Otherwise they choose a WEB or VPLM direction from the sync parameters and follow the configured
 * mapping relationship. Relationship creation can run as super user through pushContextSuperUser
 * and popContext, with the pop placed in a finally block. Other helpers test whether a modified
 * attribute is covered by the mapping, compare an object's project and scope with the context
 * role's, resolve modeler service implementations and promote references to a major revisionable
 * state.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabConnection;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IModelerImplementationAccess;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.services.InternalAuthoringServicesProvider;
import com.lanvebex.vplmintegration.MDCollabSynchronizerObject;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplmintegration.util.mapinfo.MdCollabAttributeMapInfo;
import com.calnera.vplmintegrationitf.itf.IInternalCollaborationModelerServicesAbstraction;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/* Utility class with various non-generic functions used for all kinds of object/connection synchronization */
public class MDCollabIntegrationUtilities
{
  /* Returns the type filter to be used when searching for children depending on the type of the parent */
  public static String getChildrenTypeFilter(VPLMBusObject i_parent) throws VPLMIntegException
  {
    // Any parent that is not a PLMCoreReference gets an empty string, meaning no filter. A
    // PLMCoreReference parent gets a comma-separated pair of its own type and the CAD model type.
    String l_typeFilter = "";
    
    if (i_parent.matchWithTypes(IRPCNaming.TYPE_PLMCOREREFERENCE))
    {
      // when filtering children for PART, include potential CAD Document
      l_typeFilter = IRPCNaming.TYPE_PLMCOREREFERENCE + "," + DomainConstants.TYPE_CAD_MODEL;
    }
    
    return l_typeFilter;
  }

  /* Add a relationship, but as super user if Part is in superseded state */
  public static void addRelationship (Context ic_ctx, String i_relName, VPLMBusObject i_fromObj, VPLMBusObject i_toObj) throws VPLMIntegException
  {
    // The from object's current state decides whether super-user rights are used; a null state
    // always takes the normal path below.
    String l_partState = i_fromObj.getSelectableValue("current");    
    
    VPLMIntegTraceUtil.traceMethodCall(ic_ctx, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty", ic_ctx, "policy_ConfiguredPart");
    // Resolves the symbolic policy name from the schema properties, then the symbolic superseded
    // state of that policy, so the comparison uses real names. Trace call and return entries
    // bracket each lookup.
    String l_policyName = PropertyUtil.getSchemaProperty(ic_ctx, "policy_ConfiguredPart");
    VPLMIntegTraceUtil.traceMethodReturn(ic_ctx, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty", l_policyName);
    VPLMIntegTraceUtil.traceMethodCall(ic_ctx, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty", ic_ctx, "policy", l_policyName, "state_Superseded");
    String l_supersededState = PropertyUtil.getSchemaProperty(ic_ctx, "policy", l_policyName, "state_Superseded");
    VPLMIntegTraceUtil.traceMethodReturn(ic_ctx, "VPLMxIntegrationUtilities.addRelationship", "PropertyUtil.getSchemaProperty", l_supersededState);
    
    // if Part is in superseded state we add relationship as super user
    if (null != l_partState && l_partState.trim().equalsIgnoreCase(l_supersededState))
    {
      // Reached only when the trimmed state equals the superseded state name, ignoring case.
      addRelationshipAsSuperUser(ic_ctx, i_relName, i_fromObj, i_toObj);
    }
    // otherwise we do it as normal context user
    else
    {
      i_fromObj.addOutgoingRelatedEntity(i_relName, i_toObj, null, null);
    }
  }

  /* Add a relationship as super user, restoring the previous context afterwards */
  private static void addRelationshipAsSuperUser(Context ic_ctx, String i_relName, VPLMBusObject i_fromObj, VPLMBusObject i_toObj) throws VPLMIntegException
  {
    // The push must be matched by exactly one popContext. The finally below runs the pop even if
    // creating the relationship throws, so the caller's context is restored either way.
    MDCollabSessionUtils.pushContextSuperUser(ic_ctx);

    try 
    {
      i_fromObj.addOutgoingRelatedEntity(i_relName, i_toObj, null, null);
    }
    finally
    {
      MDCollabSessionUtils.popContext(ic_ctx);
    }
  }
  
  /* Returns true if the collaboration is authorized */
  public static boolean isAuthorizeCollaboration(Context ic_ctx) throws VPLMIntegException
  {
    // Both collaboration flags are read from the parameter object obtained by the name
    // "VPLMInteg-SynchParameters" in "vplm", the same name used by the other helpers here.
    return MDCollabParamObject.getInstance(ic_ctx, "VPLMInteg-SynchParameters", "vplm").isAuthorizeCollaboration();
  }
  
  /* Returns true if the collaboration links process is enabled */
  public static boolean isCollaborationProcessEnabled(Context ic_ctx) throws VPLMIntegException
  {
    return MDCollabParamObject.getInstance(ic_ctx, "VPLMInteg-SynchParameters", "vplm").isEnableCollaboration();
  }
  

  /**
   * Returns one counterpart of the object, or null when there is none or the input is null. With
   * the cache ready it delegates to getMappedObjectsBO and takes the first element of the result.
   * That result is a HashSet, so which target comes first is undefined when there are several.
   */
  public static VPLMBusObject getMappedObjectBO(Context ic_ctx, VPLMBusObject i_currentObject) throws VPLMIntegException {
    if (null == i_currentObject)
      return null;
    Set<VPLMBusObject> mappedObjects = null;
    // use the collaboration tree when the structure cache is ready
    if (MdNavBusCollabFactory.isStructCacheReady(ic_ctx)) {
    	Set<VPLMBusObject> mappedObjectswithCollabTree = getMappedObjectsBO(ic_ctx, i_currentObject);
    	if (null != mappedObjectswithCollabTree && !mappedObjectswithCollabTree.isEmpty()) {
    		return mappedObjectswithCollabTree.iterator().next();
    	}
    	return null;
      }
    // Without the cache, the object's application type sets the direction. WEB follows the
    // configured mapping relationship outgoing and keeps only PLMCoreReference targets. VPLM
    // follows it incoming with no type filter. Any other value, or null, leaves mappedObjects null
    // and the method returns null.
    MDCollabParamObject i_syncParams = MDCollabParamObject.getInstance(ic_ctx, "VPLMInteg-SynchParameters", "vplm");
    String l_synchObjectAppli = MDCollabSynchronizerObject.getApplicationTypeForObject(i_syncParams, i_currentObject);
    if (null != l_synchObjectAppli) {
      // if Enovia
      if (l_synchObjectAppli.equalsIgnoreCase("WEB")) {
        // The relationship name is the mapping relation configured for the object's basic type, so
        // the same lookup serves both directions.
        String l_relationshipType = i_syncParams.getMappingRelationForBus(ic_ctx, i_currentObject.getBasicTypeName());
        mappedObjects = i_currentObject.getOutgoingRelatedObjects(l_relationshipType,
            null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
        // if CPP
      } else if (l_synchObjectAppli.equalsIgnoreCase("VPLM")) {
        String l_relationshipType = i_syncParams.getMappingRelationForBus(ic_ctx, i_currentObject.getBasicTypeName());
        mappedObjects = i_currentObject.getIngoingRelatedObjects(l_relationshipType, null, null, null).keySet();
      }
    }
    
    // Keys of the related-objects map are used, so an object reached through several connections
    // counts once.
    if (null != mappedObjects && !mappedObjects.isEmpty()) {
      return mappedObjects.iterator().next();
    }
     
    return null;
   }
  
  /*
   * Get related collaborator objects info
   */
  public static Set<VPLMBusObject> getMappedObjectsBO(Context ic_ctx, VPLMBusObject i_currentObject) throws VPLMIntegException {
	    // Returns every counterpart, or null rather than an empty set when there are none.
	    // Exceptions from the tree path, CommonWebException included, are wrapped into
	    // VPLMIntegException so callers handle a single type.
	    if (null == i_currentObject) {
	      return null;
	    }
	    
	    // use the collaboration tree when the structure cache is ready
	    if (MdNavBusCollabFactory.isStructCacheReady(ic_ctx)) {
	    	try {
				return getMappedObjectsBOi3Dx(ic_ctx, i_currentObject);
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
	      }
	    
	    // Uses the same direction logic as getMappedObjectBO, but returns the whole key set of the
	    // related-objects map instead of one element.
	    Set<VPLMBusObject> mappedObjects = null;
	    MDCollabParamObject i_syncParams = MDCollabParamObject.getInstance(ic_ctx, "VPLMInteg-SynchParameters", "vplm");
	    String l_synchObjectAppli = MDCollabSynchronizerObject.getApplicationTypeForObject(i_syncParams, i_currentObject);
	    if (null != l_synchObjectAppli) {
	      // if Enovia
	      if (l_synchObjectAppli.equalsIgnoreCase("WEB")) {
	        String l_relationshipType = i_syncParams.getMappingRelationForBus(ic_ctx, i_currentObject.getBasicTypeName());
	        mappedObjects = i_currentObject.getOutgoingRelatedObjects(l_relationshipType,
	            null, IRPCNaming.TYPE_PLMCOREREFERENCE, null).keySet();
	        // if CPP
	      } else if (l_synchObjectAppli.equalsIgnoreCase("VPLM")) {
	        String l_relationshipType = i_syncParams.getMappingRelationForBus(ic_ctx, i_currentObject.getBasicTypeName());
	        mappedObjects = i_currentObject.getIngoingRelatedObjects(l_relationshipType, null, null, null).keySet();
	      }
	    }
	    
	    if (null != mappedObjects && !mappedObjects.isEmpty()) {
	      return mappedObjects;
	    }
	    return null;
	   }


  /* Get mapped related Objects from Navbus tree and return a Set of VPLMBusObject */
    public static Set<VPLMBusObject> getMappedObjectsBOi3Dx(Context ic_ctx, VPLMBusObject i_currentObject)
			throws CommonWebException, VPLMIntegException {
		if (null == i_currentObject) {
			return null;
		}
		// Looks the object up in the collaboration tree by its physical id and wraps each target
		// node as a VPLMBusObject.
		Set<VPLMBusObject> mappedObjects = new HashSet<VPLMBusObject>();
		
		INavBusCollabObject currentObj = (INavBusCollabObject) MdNavBusCollabFactory.getNavBusCollabTree(ic_ctx)
				.getNodeById(i_currentObject.getIdPhysical());
		// Get All target nodes returned from NavigationAccess based on ID
		List<INavBusCollabObject> targetList = currentObj.getTargetNodes();
		if (null != targetList) {
			for (INavBusCollabObject target : targetList) {
				VPLMBusObject enoviaObj = new VPLMBusObject(ic_ctx, target);
				mappedObjects.add(enoviaObj);
			}
		}

		// A null or empty target list gives null, not the empty set, which matches the
		// null-for-none rule of the non-tree path.
		if (null != targetList && !targetList.isEmpty()) {
			return mappedObjects;
		}
		return null;
	}

  /* Tells us if the context custom data marks the target as the cloud */
  public static boolean isCLOUDEnv(Context ic_ctx)
  {
    // Only the context custom data decides this. Null, or any value other than "true" in any
    // letter case, means not cloud.
    String l_isCloudParam = ic_ctx.getCustomData("isCloud");
    
    return ((null != l_isCloudParam) && (l_isCloudParam.equalsIgnoreCase("true")));
  }
  
  /**
   * Single-connection version of getMappedObjectBO. With the cache ready it takes the first
   * element of getMappedConnectionsObj's set, and the order is undefined when there are several.
   * Otherwise it reads a selectable built from the mapping relationship and makes one connection
   * from the whole returned value.
   */
  public static VPLMBusConnection getMappedConnectionObj(Context ic_ctx, VPLMBusConnection i_aConnection) throws VPLMIntegException {
    if (null == i_aConnection)
      return null;

    // use the collaboration tree when the structure cache is ready
    if (MdNavBusCollabFactory.isStructCacheReady(ic_ctx)) {
    	Set<VPLMBusConnection> mappedConnectionwithCollabTree = getMappedConnectionsObj(ic_ctx, i_aConnection);
    	if (null != mappedConnectionwithCollabTree && !mappedConnectionwithCollabTree.isEmpty()) {
    		return mappedConnectionwithCollabTree.iterator().next();
        }
        return null;
      }

    VPLMBusConnection mappedConnection = null;
    
    
    MDCollabParamObject i_syncParams = MDCollabParamObject.getInstance(ic_ctx, "VPLMInteg-SynchParameters", "vplm");
    String l_synchObjectAppli = getApplicationTypeForConnection(ic_ctx, i_syncParams, i_aConnection);
    
    if (null != l_synchObjectAppli) {
      // Builds a selectable that walks a relationship attached to this connection. For a mapping
      // relationship R, WEB gives frommid[R].torel.id and VPLM gives tomid[R].fromrel.id.
      // getApplicationTypeForConnection returns only WEB, VPLM or null, so one branch always runs
      // here.
      StringBuilder l_whereClause = new StringBuilder();
      String l_relationshipType = "";
      if (l_synchObjectAppli.equalsIgnoreCase("WEB")) {
        // The forward flag true goes with WEB and false with VPLM, matching how
        // getApplicationTypeForConnection picked the direction.
        l_relationshipType = i_syncParams.getMappingRelationForRel(ic_ctx, i_aConnection.getBasicTypeName(), true);
        l_whereClause.append("frommid");
        l_whereClause.append("[").append(l_relationshipType).append("]").append(".torel.id");
      } else if (l_synchObjectAppli.equalsIgnoreCase("VPLM")) {
        l_relationshipType = i_syncParams.getMappingRelationForRel(ic_ctx, i_aConnection.getBasicTypeName(), false);
        l_whereClause.append("tomid");
        l_whereClause.append("[").append(l_relationshipType).append("]").append(".fromrel.id");
      }
      
      String l_resultMappedObject = i_aConnection.getSelectableValue(l_whereClause.toString());
      // A null or empty result means no counterpart. Otherwise the whole string is taken as a
      // single connection id.
      mappedConnection = (null != l_resultMappedObject && 0 != l_resultMappedObject.length()) ? new VPLMBusConnection(ic_ctx, l_resultMappedObject) : null;
    }
    
    return mappedConnection;
    
   }
  
  /**
   * Returns every counterpart of a connection, or null when there are none. Tree-path exceptions
   * are wrapped the same way as in getMappedObjectsBO.
   */
  public static Set<VPLMBusConnection> getMappedConnectionsObj(Context ic_ctx, VPLMBusConnection i_aConnection) throws VPLMIntegException {
	    if (null == i_aConnection)
	      return null;

	    // use the collaboration tree when the structure cache is ready
	    if (MdNavBusCollabFactory.isStructCacheReady(ic_ctx)) {
	    	try {
				return getMappedConnectionsObji3Dx(ic_ctx, i_aConnection);
			} catch (Exception e) {
				throw new VPLMIntegException(e);
			}
	      }

	    Set<VPLMBusConnection> mappedConnection = null;
	    MDCollabParamObject i_syncParams = MDCollabParamObject.getInstance(ic_ctx, "VPLMInteg-SynchParameters", "vplm");
	    String l_synchObjectAppli = getApplicationTypeForConnection(ic_ctx, i_syncParams, i_aConnection);
	    
	    if (null != l_synchObjectAppli) {
	      StringBuilder l_whereClause = new StringBuilder();
	      String l_relationshipType = "";
	      if (l_synchObjectAppli.equalsIgnoreCase("WEB")) {
	        l_relationshipType = i_syncParams.getMappingRelationForRel(ic_ctx, i_aConnection.getBasicTypeName(), true);
	        l_whereClause.append("frommid");
	        l_whereClause.append("[").append(l_relationshipType).append("]").append(".torel.id");
	      } else if (l_synchObjectAppli.equalsIgnoreCase("VPLM")) {
	        l_relationshipType = i_syncParams.getMappingRelationForRel(ic_ctx, i_aConnection.getBasicTypeName(), false);
	        l_whereClause.append("tomid");
	        l_whereClause.append("[").append(l_relationshipType).append("]").append(".fromrel.id");
	      }
	      

	      String l_resultMappedObject = i_aConnection.getSelectableValue(l_whereClause.toString());

          if(!l_resultMappedObject.isEmpty())
          {
        	  // The value may hold several ids separated by "|", which split needs escaped because
        	  // it takes a regex. "id1|id2" creates two connections, and empty pieces such as the
        	  // middle of "id1||id2" are skipped. The set is created lazily, so with no usable id
        	  // the result stays null.
        	  String[] relations = l_resultMappedObject.split("\\|");
    		  for (String aRel : relations) {
    			if (null != aRel && !aRel.isEmpty()) {
    				if(null == mappedConnection){
    					mappedConnection = new HashSet<VPLMBusConnection>();
    				}
    				mappedConnection.add(new VPLMBusConnection(ic_ctx, aRel));
    			}
    		}
          }
	      
	    }
	    
	    return mappedConnection;
	    
	   }


  /* Get mapped related Objects from Navbus tree and return a Set of VPLMBusConnection */
  public static Set<VPLMBusConnection> getMappedConnectionsObji3Dx(Context ic_ctx, VPLMBusConnection i_aConnection)
			throws CommonWebException, VPLMIntegException {
	  if (null == i_aConnection) {
			return null;
		}
		Set<VPLMBusConnection> mappedConnection = new HashSet<VPLMBusConnection>();
		// Reads the edge from the collaboration tree by the connection's physical id and wraps
		// each target relationship. A null or empty target set returns null.
		INavBusCollabConnection currentCnx = MdNavBusCollabFactory.getNavBusCollabTree(ic_ctx)
				.getEdgeById(i_aConnection.getIdPhysical());

		Set<INavBusCollabConnection> targetRelList = currentCnx.getTargetRels();
		if (null != targetRelList) {
				for (INavBusCollabConnection target : targetRelList) {
					mappedConnection.add(new VPLMBusConnection(ic_ctx, target));
			}
		}

		if (null != targetRelList && !targetRelList.isEmpty()) {
			return mappedConnection;
		}
		return null;
	  
  }
  
  /* Compute the saved instances search Type based on provided connection */
  public static String getApplicationTypeForConnection(Context ic_ctx, MDCollabParamObject i_syncParams, VPLMBusConnection i_aConnection) throws VPLMIntegException
  {
    // WEB is chosen when a forward mapping exists for the connection's type. Otherwise VPLM is
    // chosen when a reverse mapping exists or the type is a VPLM relationship type. With neither,
    // null is returned and callers skip the lookup.
    String l_synchObjectAppli = null;
    
    if (null != i_syncParams.getMappedTypeForRel(ic_ctx, i_aConnection.getBasicTypeName(), true))
    	l_synchObjectAppli = "WEB";
    else if (null == l_synchObjectAppli)
    {
      if ((null != i_syncParams.getMappedTypeForRel(ic_ctx, i_aConnection.getBasicTypeName(), false) ) || IRPCNaming.isRelVPLMType(ic_ctx, i_aConnection.getBasicTypeName()))
      {
        l_synchObjectAppli = "VPLM";
      }
    }
    
    return l_synchObjectAppli;
  }
  
  /**
   * Adds the VPLMInteg-UpdateAtSyncItf interface only when the connection does not already match
   * it, so repeated calls add it once. Trace entries bracket the whole call and the add itself.
   */
  public static void markForUpdateDuringSync(Context ic_ctx, VPLMBusConnection i_connection) throws VPLMIntegException
  {
    VPLMIntegTraceUtil.trace(ic_ctx, ">> VPLMxIntegrationUtilities.markForUpdateDuringSync");
    
    boolean l_addInterface = false;
    
    l_addInterface = !i_connection.matchWith("interface == VPLMInteg-UpdateAtSyncItf");
    
    if (l_addInterface)
    {
      VPLMIntegTraceUtil.traceMethodCall(ic_ctx, "VPLMxIntegrationUtilities.markForUpdateDuringSync",  i_connection.getClass().getSimpleName() + ".addInterface", "VPLMInteg-UpdateAtSyncItf");
      i_connection.addInterface("VPLMInteg-UpdateAtSyncItf");
      VPLMIntegTraceUtil.traceMethodReturn(ic_ctx, "VPLMxIntegrationUtilities.markForUpdateDuringSync", i_connection.getClass().getSimpleName() + ".addInterface");
    }
    
    VPLMIntegTraceUtil.trace(ic_ctx, "<< VPLMxIntegrationUtilities.markForUpdateDuringSync");
  }
  
  /**
   * Resolves the collaboration modeler service for a navigation bus in two steps. First it gets
   * the implementation access for the bus, then the
   * IInternalCollaborationModelerServicesAbstraction implementation from that access. If either
   * step returns null, it throws with a resource message. The catch wraps every exception,
   * including those messages, in a further VPLMIntegException.
   */
  public static IInternalCollaborationModelerServicesAbstraction getInternalCollaborationServiceModelerINavBusImpl(Context ic_ctx, INavBus i_aNavBus) throws VPLMIntegException
  {
    IInternalCollaborationModelerServicesAbstraction l_modelerServiceCollabImplementation = null;
    try
    {
      // check implementation of INavBus
      IModelerImplementationAccess l_modImplementationAccess = InternalAuthoringServicesProvider.getIModelerImplementationAccess(ic_ctx, i_aNavBus);
      if (null==l_modImplementationAccess)
      {
        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(ic_ctx, "emxVPLMSynchroStringResource", "emxVPLMOperSynch.Error.MolderImplementationAccessNotPresent", new Object[0]));
      }

      // get Service Implementation
      l_modelerServiceCollabImplementation = (IInternalCollaborationModelerServicesAbstraction) l_modImplementationAccess.getModelerImplementation(ic_ctx, i_aNavBus, IInternalCollaborationModelerServicesAbstraction.class);
      if (null==l_modelerServiceCollabImplementation)
      {
        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(ic_ctx, "emxVPLMSynchroStringResource", "emxVPLMOperSynch.Error.MolderImplementationNotFound", new Object[0]));
      }
    }
    catch(Exception e)
    {
      throw new VPLMIntegException(e);
    }

    return l_modelerServiceCollabImplementation;
  }
  
  /**
   * Returns true when the attribute name appears in the mapping between the two objects' types.
   * The first pass reads mappings defined from the web object's type, matches on the
   * from-attribute and requires the target type to be in the mapped object's base-type list. The
   * second pass runs only if the first found nothing. It reads reverse mappings from the mapped
   * object's type and matches on the to-attribute against the web object's base types.
   */
  public static boolean isMappedTypeAttributeModified(Context ctx, MDCollabParamObject i_paramObj, VPLMBusObject i_WebObj, VPLMBusObject i_MappedObj, String i_AttributeName) throws VPLMIntegException 
  {
    boolean l_found = false;
    
    // do the mapping
    List<String> l_toTypeBaseList = MdCollabDictionaryUtilities.getBaseTypesList(ctx, i_MappedObj.getBasicTypeName());
    List<MdCollabAttributeMapInfo> l_listMapAttributes = i_paramObj.getAttributeMappingForBus(ctx, i_WebObj.getBasicTypeName(), true);
    Iterator<MdCollabAttributeMapInfo> l_iterAttr = l_listMapAttributes.iterator();
    MdCollabAttributeMapInfo l_attrMapInfo=null;
    while (l_iterAttr.hasNext())
    {
      l_attrMapInfo = l_iterAttr.next();
      if (l_toTypeBaseList.contains(l_attrMapInfo.getToTypeName()) && l_attrMapInfo.getFromAttributeName().equals(i_AttributeName))
      {
        l_found = true;
        break;
      }
    }
    // Empties the mapped object's base-type list before the variable is reassigned to the web
    // object's list for the reverse pass.
    l_toTypeBaseList.clear();
    
    // check using reverse mapping capability if not already found
    if (!l_found)
    {
      l_toTypeBaseList =  MdCollabDictionaryUtilities.getBaseTypesList(ctx, i_WebObj.getBasicTypeName());
      l_listMapAttributes =  i_paramObj.getAttributeMappingForBus(ctx, i_MappedObj.getBasicTypeName(), false);
      l_iterAttr = l_listMapAttributes.iterator();
      while (l_iterAttr.hasNext())
      {
        l_attrMapInfo = l_iterAttr.next();
        if (l_toTypeBaseList.contains(l_attrMapInfo.getToTypeName()) && l_attrMapInfo.getToAttributeName().equals(i_AttributeName))
        {
          l_found = true;
          break;
        }
      }
    }
    
    return l_found ;
  }
  
  /**
   * Walks every interface on the mapped object and reads that interface's reverse
   * extension-attribute mapping. It returns true when any entry targets one of the web object's
   * base types with a to-attribute equal to the name. The scan does not stop at the first match,
   * so every interface is read even after one matches.
   */
  public static boolean isMappedExtensionAttributeModified(Context ctx, VPLMBusObject i_WebObj, VPLMBusObject i_MappedObj, String i_attributeName) throws VPLMIntegException 
  {
    boolean l_found = false;
    MdCollabAttributeMapInfo l_attrMapInfo = null;
    
    MDCollabParamObject l_paramObj = MDCollabParamObject.getInstance(ctx, "VPLMInteg-SynchParameters", "vplm");
    
    // check the extension attribute mappings of each interface
    List<MdCollabAttributeMapInfo> l_listMapAttributes = null;
    Iterator<MdCollabAttributeMapInfo> l_iterAttr = null;
    
    List<String> l_toTypeBaseList = MdCollabDictionaryUtilities.getBaseTypesList(ctx, i_WebObj.getBasicTypeName());
    Iterator<String> i_interface =  i_MappedObj.getInterfaces().iterator();
    while(i_interface.hasNext())
    {
      String l_mySyncFirstItf = i_interface.next();
      
      l_listMapAttributes =  l_paramObj.getExtensionTypeAttributeMapping(l_mySyncFirstItf, false);
      l_iterAttr = l_listMapAttributes.iterator();
      while (l_iterAttr.hasNext())
      {
        l_attrMapInfo = l_iterAttr.next();
        if (l_toTypeBaseList.contains(l_attrMapInfo.getToTypeName()) && l_attrMapInfo.getToAttributeName().equals(i_attributeName))
          l_found = true;
      }
    }
    
    return l_found;
  }
  
  /**
   * Creates a relationship between two connections as super user, with trace entries before and
   * after. The pop in finally restores the caller's context whether or not the add throws.
   */
  public static void addRelToRelasSuperUser(Context ic_ctx, String i_relName, VPLMBusConnection i_fromConnection, VPLMBusConnection i_toConnection) throws VPLMIntegException
  {
	MDCollabSessionUtils.pushContextSuperUser(ic_ctx);
    
	try
	{
	VPLMIntegTraceUtil.traceMethodCall(ic_ctx, "VPLMxIntegrationUtilities.addRelToRelasSuperUser", i_fromConnection.getClass().getSimpleName() + ".addOutgoingRelatedEntity", i_relName, i_toConnection, null, null);
	VPLMIntegTraceUtil.trace(ic_ctx, "[VPLMxIntegrationUtilities.addRelToRelasSuperUser]: Adding projection relationship: from: " + i_fromConnection.toString() + " to: " + i_toConnection.toString());
	i_fromConnection.addOutgoingRelatedEntity(i_relName, i_toConnection, null, null);
	VPLMIntegTraceUtil.traceMethodReturn(ic_ctx, "VPLMxIntegrationUtilities.addRelToRelasSuperUser", i_fromConnection.getClass().getSimpleName() + ".addOutgoingRelatedEntity");

    }
    finally
    {
      MDCollabSessionUtils.popContext(ic_ctx);
    }
  }

  /**
   * For each key connection, calls addIngoingRelatedEntity with every connection in that key's
   * list, all inside one super-user push. Each list is iterated directly, so it must not be null.
   * An empty map or empty lists create nothing but still push and pop once.
   */
  public static void addRelToRelasSuperUserBulk(Context ic_ctx, Map<VPLMBusConnection, List<VPLMBusConnection>> i_connectionMap, String i_relName) throws VPLMIntegException
  {

	Iterator<Map.Entry<VPLMBusConnection, List<VPLMBusConnection>>> l_iterator = i_connectionMap.entrySet().iterator();
	
	try
	{
	MDCollabSessionUtils.pushContextSuperUser(ic_ctx);
	
	// For each VPLMProjected Instance
	while(l_iterator.hasNext())
	{
		Map.Entry<VPLMBusConnection, List<VPLMBusConnection>> l_pair = l_iterator.next();
		
		// For current VPLMProjected Instance list all related CollabProjected Instances
		for(VPLMBusConnection l_connection : l_pair.getValue())
		{
			VPLMIntegTraceUtil.traceMethodCall(ic_ctx, "VPLMxIntegrationUtilities.addRelToRelasSuperUserBulk", l_pair.getKey().getClass().getSimpleName() + ".addOutgoingRelatedEntity", i_relName, l_pair.getValue(), null, null);
		    VPLMIntegTraceUtil.trace(ic_ctx, "[VPLMxIntegrationUtilities.addRelToRelasSuperUserBulk: Adding projection relationship: from: " + l_pair.getKey().toString() + " to: " + l_pair.getKey().toString());
		    l_pair.getKey().addIngoingRelatedEntity( i_relName, l_connection, null, null);
		    VPLMIntegTraceUtil.traceMethodReturn(ic_ctx, "VPLMxIntegrationUtilities.addRelToRelasSuperUserBulk", l_pair.getKey().getClass().getSimpleName() + ".addOutgoingRelatedEntity");			  	
		}
	}

    }
    finally
    {
      MDCollabSessionUtils.popContext(ic_ctx);
    }

  }
  
  /**
   * Returns true for the Team and NewTypingTeam solutions, compared ignoring case. For any other
   * solution the result is whether the environment is high-end.
   */
  public static boolean doCheckMultiCollabSpaceSync(Context ic_ctx) throws VPLMIntegException
  {
    boolean r_doCheck = false;
    
    String l_solutionName = MDCollabParamObject.getSolutionName(ic_ctx);
    
    if (l_solutionName.equalsIgnoreCase("Team") || l_solutionName.equalsIgnoreCase("NewTypingTeam"))
    {
      // 1. only used for native MQInstalled team apps
      r_doCheck = true;
    }
    else
    {
      // 2. only used for MDCollab
      r_doCheck = VPLMIntegrationEnvVariable.isHighEndEnvironemnt(ic_ctx);
    }
    
    return r_doCheck;
  }
  
  /**
   * Compares the object's project details with the context role's and throws a VPLMIntegException
   * that names the object on a mismatch. If either side yields no details, the check is skipped
   * silently. The scope values must match ignoring case. Unless the object's scope is Public, the
   * project names must match too. Example: object scope Public with project A and context scope
   * Public with project B passes, because the project check is skipped.
   */
  public static void checkMultiCollabSpaceSync(Context ic_ctx, VPLMBusObject i_theVPLMBusObj)  throws VPLMIntegException
  {
    Map<String, String> l_objectDetails = getObjectDetails(ic_ctx, i_theVPLMBusObj);
    Map<String, String> l_contextDetails = getContextDetails(ic_ctx);
    
    if (   ( ! l_objectDetails.isEmpty() )
        && ( ! l_contextDetails.isEmpty() ))
    {
      String l_objectScope = l_objectDetails.get("collabSpace");
      String l_contextScope = l_contextDetails.get("collabSpace");

      String l_objectProject = l_objectDetails.get("projectName");
      String l_contextProject = l_contextDetails.get("projectName");

      
      // check1 that context project/collab space match current object scope
      if ( ! l_contextScope.equalsIgnoreCase(l_objectScope))
      {
        throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(ic_ctx, VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_SCOPE, new Object[]{ i_theVPLMBusObj }));
      }

      // check2 that context project matches current object project, if object has one
      if ( ! l_objectScope.equalsIgnoreCase("Public"))
      {
        if ( ! l_contextProject.equalsIgnoreCase(l_objectProject))
        {
          throw new VPLMIntegException(VPLMIntegrationReporter.getMessage(ic_ctx, VPLMIntegrationConstants.NlsKey.SYN_ERR_CTX_MISMATCH_OBJ_PROJECT, new Object[]{ i_theVPLMBusObj }));
        }
      }
    }
  }
  
  /**
   * Queries the object's project name and readability property in one MQL print, with "|" as the
   * dump separator, giving text such as "P|S". If that does not parse into two tokens, it retries
   * with the project maturity as the second value. MatrixException is wrapped into
   * VPLMIntegException.
   */
  private static Map<String,String> getObjectDetails(Context ic_ctx, VPLMBusObject i_theVPLMBusObj) throws VPLMIntegException
  {
    try
    {
      String l_projectInfos = "";
      
      MQLCommand l_mqlCommand = new MQLCommand();
      if (l_mqlCommand.executeCommand(ic_ctx, "print bus $1 select $2 $3 dump $4", new String[] {i_theVPLMBusObj.getIdForADK(), "project.name", "project.property[vplm_readAbility].value", "|" }))
      {
        l_projectInfos = l_mqlCommand.getResult().trim();
      }
      
      Map<String, String> l_projectMap = getProjectInfos(l_projectInfos);
      
      // Reached when the first query failed, returned nothing, or gave fewer than two tokens.
      if (l_projectMap.isEmpty())
      {
        // check NewTyping compatibility
        if (l_mqlCommand.executeCommand(ic_ctx, "print bus $1 select $2 $3 dump $4", new String[] {i_theVPLMBusObj.getIdForADK(), "project.name", "project.maturity", "|" }))
        {
          l_projectInfos = l_mqlCommand.getResult().trim();
        }
        
        l_projectMap = getProjectInfos(l_projectInfos);
      }
      
      return l_projectMap;
    }
    catch (MatrixException ex)
    {
      throw new VPLMIntegException(ex);
    }
  }
  
  /**
   * Runs the same two-step query as getObjectDetails, but against the context's current role, so
   * both maps hold comparable projectName and collabSpace entries.
   */
  private static Map<String,String> getContextDetails (Context ic_ctx) throws VPLMIntegException
  {
    try
    {
      String l_projectInfos = "";
      
      String l_contextCurrentRole = ic_ctx.getRole();
      
      MQLCommand l_mqlCommand = new MQLCommand();
      if (l_mqlCommand.executeCommand(ic_ctx, "print role $1 select $2 $3 dump $4", new String[] {l_contextCurrentRole, "project.name", "project.property[vplm_readAbility].value", "|" }))
      {
        l_projectInfos = l_mqlCommand.getResult().trim();
      }
      
      Map<String, String> l_projectMap = getProjectInfos(l_projectInfos);
      
      if (l_projectMap.isEmpty())
      {
        // check NewTyping compatibility
        if (l_mqlCommand.executeCommand(ic_ctx, "print role $1 select $2 $3 dump $4", new String[] {l_contextCurrentRole, "project.name", "project.maturity", "|" }))
        {
          l_projectInfos = l_mqlCommand.getResult().trim();
        }
        
        l_projectMap = getProjectInfos(l_projectInfos);
      }
      
      return l_projectMap;
    }
    catch (MatrixException ex)
    {
      throw new VPLMIntegException(ex);
    }
  }

  /**
   * Splits on "|" and keeps the first two tokens: "P|S" gives projectName P and collabSpace S, and
   * any further tokens are ignored. StringTokenizer drops empty tokens, so "" or "|S" yields fewer
   * than two tokens and an empty map, which callers read as no details.
   */
  private static Map<String,String> getProjectInfos(String i_projectInfos) throws VPLMIntegException
  {
    Map<String, String> r_projectInfos = new HashMap<String,String>(2);
    
    StringTokenizer l_projectInfoTokenizer = new StringTokenizer(i_projectInfos, "|");
    if (l_projectInfoTokenizer.countTokens() >= 2)
    {
      String l_projectName = l_projectInfoTokenizer.nextToken();
      String l_projectCollabSpace = l_projectInfoTokenizer.nextToken();
      
      r_projectInfos.put("projectName", l_projectName);
      r_projectInfos.put("collabSpace", l_projectCollabSpace);
    }
    
    return r_projectInfos;
  }


	  /**
	   * Uses the same two-step lookup and error wrapping as
	   * getInternalCollaborationServiceModelerINavBusImpl, but keyed by a type name. The access
	   * lookup uses the i_fromCadType flag, while the implementation is fetched from the type
	   * alone.
	   */
	  public static IInternalCollaborationModelerServicesAbstraction getInternalCollaborationServiceModelerINavBusTypeImpl(
	      Context ic_ctx, String i_busType, boolean i_fromCadType) throws VPLMIntegException {
	    IInternalCollaborationModelerServicesAbstraction l_modelerServiceCollabImplementation = null;
	    try {
	      // check implementation for the type
	      IModelerImplementationAccess l_modImplementationAccess = InternalAuthoringServicesProvider
	          .getIModelerImplementationAccess(ic_ctx, i_busType, i_fromCadType);
	      if (null == l_modImplementationAccess) {
	        throw new VPLMIntegException(
	            VPLMIntegrationReporter
	                .getMessage(
	                    ic_ctx,
	                    "emxVPLMSynchroStringResource",
	                    "emxVPLMOperSynch.Error.MolderImplementationAccessNotPresent",
	                    new Object[0]));
	      }

	      // get Service Implementation
	      l_modelerServiceCollabImplementation = (IInternalCollaborationModelerServicesAbstraction) l_modImplementationAccess
	          .getModelerImplementationFromType(
	              ic_ctx,
	              i_busType,
	              IInternalCollaborationModelerServicesAbstraction.class);
	      if (null == l_modelerServiceCollabImplementation) {
	        throw new VPLMIntegException(
	            VPLMIntegrationReporter
	                .getMessage(
	                    ic_ctx,
	                    "emxVPLMSynchroStringResource",
	                    "emxVPLMOperSynch.Error.MolderImplementationNotFound",
	                    new Object[0]));
	      }
	    } catch (Exception e) {
	      throw new VPLMIntegException(e);
	    }

	    return l_modelerServiceCollabImplementation;
	  }
	  
	  /** Execute the change of state to revisionable if necessary, on the reference and its CAD files.
	   */
	  public static boolean manageChangeStatusLWC(Context ic_ctx, MDCollabParamObject i_syncParams, VPLMBusObject i_referenceObj) throws VPLMIntegException {
	    VPLMIntegTraceUtil.trace(ic_ctx, ">> VPLMxIntegrationUtilities.manageChangeStatusLWC");

	    try {
	      // Promotes the reference first. If it is a VPMReference, each PLMCoreRepReference object
	      // reached through its navigation relationship is promoted the same way.
	      changeStateToRevisionableLWC(ic_ctx, i_referenceObj);
	      
	      if (i_referenceObj.matchWithTypes(IRPCNaming.TYPE_VPMREFERENCE)) {
	        // for each CAD file
	        String l_PLMCoreCADRelationshipType = i_syncParams.getNavigationRelation(ic_ctx, i_referenceObj.getBasicTypeName());
	        Map<VPLMBusObject, List<VPLMBusConnection>> l_mapRelatedCADFiles = i_referenceObj.getOutgoingRelatedObjects(l_PLMCoreCADRelationshipType, null, IRPCNaming.TYPE_PLMCORE_REP_REF, null);
	        Iterator<VPLMBusObject> l_iterRelatedCadDoc = l_mapRelatedCADFiles.keySet().iterator();
	        while (l_iterRelatedCadDoc.hasNext()) {
	          VPLMBusObject l_curCadDoc = l_iterRelatedCadDoc.next();
            changeStateToRevisionableLWC(ic_ctx, l_curCadDoc);
	        }
	      } 
	    }
	    catch (Exception e) {
	      // Every failure is only traced, including one in the reference's own promotion, which
	      // also skips the CAD files, so the method returns true in every case.
	      VPLMIntegTraceUtil.trace(ic_ctx, "WARNING: Could not change state to revisionable. Continuing anyway.");
	    }
		
	    VPLMIntegTraceUtil.trace(ic_ctx, "<< VPLMxIntegrationUtilities.manageChangeStatusLWC");
	    return true ;
	  }

	  /**
	   * Calls the static getRevisionSequenceForReleasePhase(Context, String) of
	   * ReleasePhaseManager through reflection, finding the class by name at run time. Invoking
	   * with a null target only works because the method is static. Any failure, such as a missing
	   * class or method or an exception thrown inside, is wrapped in VPLMIntegException.
	   */
	  public static String getRevisionSequence(Context ic_ctx, String itsSolution) throws VPLMIntegException {
	    VPLMIntegTraceUtil.trace(ic_ctx, "VPLMxIntegrationUtilities.getRevisionSequence");
	    String l_revisionSequence;
	    try {
	      // loaded by reflection
	      Class<?> l_ReleasePhaseManagerClass;
	      l_ReleasePhaseManagerClass = Class.forName("com.calnera.apps.engineering.ReleasePhaseManager");
	      Class<?>[] l_GetRevisionSequenceForReleasePhaseParameters = new Class[] { Context.class, String.class };
	      Method l_GetRevisionSequenceForReleasePhaseMethod = l_ReleasePhaseManagerClass.getDeclaredMethod("getRevisionSequenceForReleasePhase", l_GetRevisionSequenceForReleasePhaseParameters);
	      Object[] l_GetRevisionSequenceForReleasePhaseArguments = new Object[] { ic_ctx, itsSolution };
	      l_revisionSequence = (String) l_GetRevisionSequenceForReleasePhaseMethod.invoke(null, l_GetRevisionSequenceForReleasePhaseArguments);
	    } catch (Exception e) {
	      throw new VPLMIntegException(e);
	    }    
	    VPLMIntegTraceUtil.trace(ic_ctx, "VPLMxIntegrationUtilities.getRevisionSequence");
	    return l_revisionSequence;
	  }

	  /**
	   * Returns true when a modified attribute on a web connection should count. TreeOrder, the
	   * quantity attribute, isVPMVisible and the effectivity expression attribute always count.
	   * Any other name must appear as a from-attribute of the forward mapping for the connection's
	   * type, or as a to-attribute of the reverse mapping for the mapped relationship type. Both
	   * checks need a non-empty mapped type.
	   */
	  public static boolean isMappedRelAttributeModified(Context ctx, MDCollabParamObject i_paramObj, VPLMBusConnection i_WebConn, String i_selectablePhase, String i_AttributeName) throws VPLMIntegException 
	  {
		    VPLMIntegTraceUtil.trace(ctx, ">> VPLMxIntegrationUtilities.isMappedRelAttributeModified()");

		    boolean l_isModified = false;

		    String l_AttributeName = i_AttributeName;
		    
		    
		    // In the ModifyDescription phase the incoming name is replaced before every check, so
		    // only a mapping entry named "$$Description$$" can match it.
		    if ("ModifyDescription".equals(i_selectablePhase)) {
		      l_AttributeName = "$$Description$$";
		    }
		    VPLMIntegTraceUtil.trace(ctx, "modifiedAttributeName = " + l_AttributeName);
		    
		    // always accept attributes "TreeOrder", "Quantity", "isVPMVisible" and the effectivity expression
		    l_isModified = l_AttributeName.equals("TreeOrder") 
		      || l_AttributeName.equals(DomainConstants.ATTRIBUTE_QUANTITY) 
		      || l_AttributeName.equals("isVPMVisible")
              || l_AttributeName.equals(PropertyUtil.getSchemaProperty(ctx, "attribute_EffectivityExpression"));
              
		    
		    // do the mapping
		    if (!l_isModified) {
		      
		      String i_LinkBasicTypeName = i_WebConn.getBasicTypeName();
		      String l_mappedRelationshipType = i_paramObj.getMappedTypeForRel(ctx, i_LinkBasicTypeName, true);
		      if (null != l_mappedRelationshipType && !l_mappedRelationshipType.isEmpty()) {
		        List<MdCollabAttributeMapInfo> l_listMapAttributes = i_paramObj.getAttributeMappingForRel(ctx, i_LinkBasicTypeName, true);
		        MdCollabAttributeMapInfo l_attrMapInfo=null;
		        Iterator< MdCollabAttributeMapInfo> l_iterAttr = l_listMapAttributes.iterator();
		        while (l_iterAttr.hasNext()) {
		          l_attrMapInfo = l_iterAttr.next();
		          if (l_AttributeName.equals(l_attrMapInfo.getFromAttributeName())) {
		            l_isModified=true;
		            break;
		          }
		        }
		        
		        // This reverse scan runs even when the forward scan already matched; the result
		        // stays true either way.
		        l_iterAttr = i_paramObj.getAttributeMappingForRel(ctx, l_mappedRelationshipType, false).iterator();
		        while (l_iterAttr.hasNext())
		        {
		          l_attrMapInfo = l_iterAttr.next();
		          if (l_AttributeName.equals(l_attrMapInfo.getToAttributeName()))
		          {
		            l_isModified = true;
		            break;
		          }
		        }
		      }
		    }
		    
		    VPLMIntegTraceUtil.trace(ctx, "isMappedRelAttributeModified = " + l_isModified);
		    VPLMIntegTraceUtil.trace(ctx, "<< VPLMxIntegrationUtilities.isMappedRelAttributeModified()");
		    return (l_isModified) ;
		  }
	  
	  /* Promote the reference once its current state of the VPLM_SMB policy is major revisionable */
	  public static boolean changeStateToRevisionableLWC(Context ic_ctx, VPLMBusObject i_referenceObj) throws VPLMIntegException
	  {
	    // Acts only on objects whose policy is VPLM_SMB. It asks through MQL whether the current
	    // state is major revisionable, promotes when the answer is "TRUE" in any case, and
	    // otherwise stops. Each pass either promotes and ends the loop or breaks, so at most one
	    // promotion happens per call, and the return value says whether it did.
	    VPLMIntegTraceUtil.trace(null, ">> PLMxIntegUtilityModeler.changeStateToRevisionableLWC");
	    
	    boolean l_promoted = false;

	    String l_SelectCurrent = i_referenceObj.getSelectableValue("policy");
	    if (l_SelectCurrent.equalsIgnoreCase("VPLM_SMB"))
	    {
	      boolean l_stateFound = false;

	      MQLCommand mqlCmd = new MQLCommand();
	      // The policy name and the current state are bound to $1 and $2, so the state name is
	      // passed as a parameter rather than spliced into the command text.
	      String l_mainCommand = "print policy $1 select state[$2].majorrevisionable dump";

      	  while (!l_stateFound)
		  {
		    String l_currentState = i_referenceObj.getStateCurrentValue();
		    
	        String[] l_parameters= new String[]{ "VPLM_SMB", l_currentState };
	        try
			{
	          mqlCmd.executeCommand(ic_ctx, l_mainCommand, l_parameters);
			}
			catch (MatrixException mqlEx)
			{
			  throw new VPLMIntegException(mqlEx);
			}
	        
			  if (mqlCmd.getResult().trim().equalsIgnoreCase("TRUE"))
			  {
				i_referenceObj.promote();
					
			    l_promoted = true;
			    l_stateFound = true;
			  }
			  else
			  {
			    break;
			  }
		  }
	    }
	    
	    VPLMIntegTraceUtil.trace(null, "<< PLMxIntegUtilityModeler.changeStateToRevisionableLWC");
	    return l_promoted;
	  }
}
