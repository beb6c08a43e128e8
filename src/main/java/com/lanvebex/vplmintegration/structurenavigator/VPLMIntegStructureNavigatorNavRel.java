package com.lanvebex.vplmintegration.structurenavigator;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegDictionaryUtilities;
import com.calnera.vplmintegrationitf.factory.ECCSyncAbstractionFactory;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * VPLMIntegStructureNavigatorNavRel.java
 *
 * This class does the synchronization of the root object and the navigation of the structure
 * through the navigation relations, level by level.
 *
 * Later on it synchronizes the navigation relations between children and parents.
 * Next, it synchronizes the structure below the leaf nodes
 * (VPLMIntegStructureNavigator.synchronizeStructureBelowLeafChildren).
 *
 */
public class VPLMIntegStructureNavigatorNavRel extends VPLMIntegStructureNavigator
{
  /**
   * Constructor
   *
   * @param          i_TraceKey String
   * @param          i_vaultName String
   */
  public VPLMIntegStructureNavigatorNavRel(String i_TraceKey, String i_vaultName)
  {
    super(i_TraceKey, i_vaultName);
  }

  /**
   * Synchronize the structure
   *
   * @param context Context object
   * @param i_args Map -> passed arguments
   *
   * SYNC_DEPTH -> String -> This is the Sync Depth (-1 if not given)
   * SYNC_AND_TRANSFER -> String -> "give" to transfer the control after synchronization
   *
   * @param          i_Reporter SyncReporter
   * @param          i_hmResultsToReport Map
   * @param          i_session PLMCoreModelerSession
   * @exception      MatrixException - If the operation fails
   */
  @Override
  public Hashtable synchronizeStructure(Context context, Map i_args, SyncReporter i_Reporter, Map i_hmResultsToReport, PLMCoreModelerSession i_session) throws MatrixException {

    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigator.synchronizeStructure");

    this.m_inputArgs = i_args;
    if(m_inputArgs != null) {
        String sSyncDepth  = (String) m_inputArgs.get("SYNC_DEPTH");
        // A missing SYNC_DEPTH means -1, which is unlimited; a non-numeric value throws
        // NumberFormatException. With null i_args, the depth and transfer flag keep their current
        // values.
        m_syncDepth = Integer.parseInt(sSyncDepth == null ? "-1" : sSyncDepth);
        String sControl  = (String) m_inputArgs.get("SYNC_AND_TRANSFER");
        // Only "give", in any letter case, requests transfer of control.
        m_toTransferControl = "give".equalsIgnoreCase(sControl);
    }

    m_paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

    try {
        // Any failure here, including a null session, ends the run with MatrixException before the
        // root is opened.
        m_utilityModeler = (PLMxIntegUtilityModeler)(Object)i_session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
    } catch (Exception e) {
        throw new MatrixException("ERROR: Failed to initialize the utility modeler");
    }

    BusinessObject bo = new BusinessObject(m_rootObjectId);
    bo.open(context);

    Map syncInfo = new HashMap();
    boolean synchPrevRevs = true;
    // Previous revisions are skipped only when one of the two environment switches is on and the
    // root is a configured Part. Otherwise they are synchronized before the root itself.
    if (VPLMIntegrationEnvVariable.isEnvirPUEECOSync(context) || VPLMIntegrationEnvVariable.isConfPartPreviousRevSyncDisabled()) {
      DomainObject dObj = DomainObject.newInstance(context, m_rootObjectId);
      if((dObj.isKindOf(context, DomainConstants.TYPE_PART)) && (ECCSyncAbstractionFactory.getECCSyncAbstraction().isPartConfigured(context, dObj))) {
	synchPrevRevs = false;
      }
    }
    if (synchPrevRevs) {
      synchronizePreviousRevisions(context, i_session, m_paramObject, bo, i_Reporter, i_hmResultsToReport);
    }
    
    Map rootInfo = syncObject(context, i_session, m_paramObject, bo, null, null, null, null, 
	i_Reporter, syncInfo, i_hmResultsToReport);
    // syncObject reports a phantom root through syncInfo. A phantom root only gets a report
    // message, with no navigation, but leaf synchronization below still runs on m_leafChildren.
    Boolean phantomObject = (Boolean)syncInfo.get("PHANTOM_OBJECT");
    
    if (null != phantomObject && phantomObject.booleanValue()) {
      // root part is a phantom
      addPhantomRootPartMsgToReporter(context, rootInfo,i_Reporter, i_hmResultsToReport);     
    } else {
      bo = null;
      Boolean isVPLMControl = null;
      // bo and isVPLMControl take the last entry iterated, so rootInfo is expected to hold only
      // the synchronized root. An empty map leaves both null.
      Iterator rootIter = rootInfo.entrySet().iterator();
      while(rootIter.hasNext()) {
	  Map.Entry mapEntry = (Map.Entry)rootIter.next();
	  bo = (BusinessObject)mapEntry.getKey();
	  isVPLMControl = (Boolean)mapEntry.getValue();
      }

      //navigate structure and synchronize for all children
      navigateStructureAndSynchronize (context, i_session, bo, isVPLMControl,
	  m_syncDepth,i_Reporter, i_hmResultsToReport);

      //synchronize for navigation relations b/w children
      synchronizeNavigationRelations(context, i_session, m_paramObject, i_Reporter, m_utilityModeler, i_hmResultsToReport, false);

      // Model info is synchronized for the root only when it is explicitly not VPLM controlled and
      // is a configured part. A null flag skips this.
      if(isVPLMControl != null && isVPLMControl.equals(Boolean.FALSE)) {
	//only for a configured part
	if(isPartConfigured(context, bo)) {
	    synchronzeModelInfoForRootPart(context, i_session, bo, i_Reporter, i_hmResultsToReport);
	}
      }
    }

    //Synchronize all the leaf nodes (children with no children)
    if(!m_leafChildren.isEmpty()) {
	synchronizeStructureBelowLeafChildren(context, i_session, m_utilityModeler, m_paramObject, 
	   i_Reporter, m_leafChildren, i_hmResultsToReport, false);
    }

    if (m_toTransferControl)
	addObjsToTransferControlToResultHash(context,i_session,i_hmResultsToReport);

    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigator.synchronizeStructure");


    // Results are placed in i_hmResultsToReport; the return value is always null.
    return null;
  }

  /**
   * Navigate the structure
   *
   * @param context Context object
   * @param i_session PLMCoreModelerSession
   * @param i_bo BusinessObject root of the navigation
   * @param i_isVPLMControl Boolean
   * @param i_Depth int (-1 for no limit)
   * @param i_Reporter SyncReporter
   * @param i_hmResultsToReport Map
   * @exception              MatrixException - If the operation fails
   */
  @Override
  protected void navigateStructureAndSynchronize(Context context, 
	PLMCoreModelerSession i_session, BusinessObject i_bo, 
	Boolean i_isVPLMControl, int i_Depth, SyncReporter i_Reporter, Map i_hmResultsToReport) throws MatrixException {
    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigatorNavRel.navigateStructureAndSynchronize");

    // Depth 0 synchronizes no children and queues no leaf.
    if(i_Depth == 0  || m_paramObject == null) {
	return;
    }
    
    boolean infiniteExpand = false;
    int expandedUpTo = 1;

    if(i_Depth == -1 ) {
	infiniteExpand = true;
    }
    
    String navigationRelation = m_paramObject.getNavigationRelation(context, i_bo.getTypeName());
    
    //Expand one level and synchronize the children,
    //then iterate level by level over the synchronized children
    String includeType = getTypeFilter(context, i_bo);
    // Expands only direct children (recurse to 1) over the type's navigation relation. A
    // PLMCoreReference parent restricts its children to that type.
    String childrenList = expandStructureToDepthOne(context, i_bo.getObjectId(), navigationRelation, includeType);
    
    Map nextLevelChildren = null;
    if(null != childrenList && !childrenList.trim().isEmpty()) {
	nextLevelChildren = synchronizeAllChildren(context, i_session, m_paramObject, i_bo, i_isVPLMControl, 
	  childrenList, i_Reporter, i_hmResultsToReport, false);
    } else {
	//Found a leaf node, add it to the list for later expansion
	m_leafChildren.add(i_bo);
    }
    
    // Walks the structure one level at a time. For example, with i_Depth 2 the root is expanded
    // first (level 1); the loop then runs once, raising expandedUpTo to 2 and expanding the
    // level-1 children; it stops because 2 < 2 fails. With -1 it stops only when a level yields no
    // synchronized children.
    while((	null != nextLevelChildren 
	    && (infiniteExpand || expandedUpTo < i_Depth) 
	    && !nextLevelChildren.isEmpty())) {
	expandedUpTo += 1;

	Map tempChildern = new HashMap();
	
	Iterator nextLevelChildrenIter = nextLevelChildren.entrySet().iterator();
	while(nextLevelChildrenIter.hasNext()) {
	    Map.Entry mapEntry = (Map.Entry)nextLevelChildrenIter.next();
	    BusinessObject childBO = (BusinessObject)mapEntry.getKey();
	    Boolean isVPLMControlled = (Boolean)mapEntry.getValue();
                    
	    navigationRelation = m_paramObject.getNavigationRelation(context, childBO.getTypeName());
	    includeType = getTypeFilter(context, childBO);
	    childrenList = expandStructureToDepthOne(context, 
		childBO.getObjectId(), navigationRelation, includeType);

	    if(null != childrenList && !childrenList.trim().isEmpty()) {
		//Synchronize all children
		tempChildern.putAll(synchronizeAllChildren(context, 
		  i_session, m_paramObject, childBO, isVPLMControlled, childrenList, i_Reporter, i_hmResultsToReport, false));
	    } else if(infiniteExpand || expandedUpTo < i_Depth) {
		//Found a leaf node, add it to the list for later expansion
		m_leafChildren.add(childBO);
	    }
	}

	nextLevelChildren.clear();
	nextLevelChildren = null;
	nextLevelChildren = tempChildern;
    }

    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigatorNavRel.navigateStructureAndSynchronize");
    return;
  }

  private static String getTypeFilter(
	Context context, 
	BusinessObject bo) throws MatrixException {
    // An empty string means the expand has no type clause.
    String includeType = "";

    if(VPLMxIntegDictionaryUtilities.isKindOf(context, bo,  IRPCNaming.TYPE_PLMCOREREFERENCE)) {
	includeType = IRPCNaming.TYPE_PLMCOREREFERENCE;
    }

    return includeType;
  }
  
  private static String expandStructureToDepthOne(Context context, 
	String i_parentId, String i_navigationRel, String i_TypeToInclude) throws MatrixException {
    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigatorNavRel.expandStructureToDepthOne");
    
    String children = null;
    // Values go in as $n parameters. The numbering shifts down by one when there is no type
    // clause.
    MQLCommand cmd =new MQLCommand();
    StringBuffer l_StrbMQL   = new StringBuffer(255);
    l_StrbMQL.append("expand bus ");
    l_StrbMQL.append("$1");
    l_StrbMQL.append(" from rel ");
    l_StrbMQL.append("$2");

    boolean findObjects = true;

    if(null != i_TypeToInclude && !i_TypeToInclude.isEmpty()) {
      l_StrbMQL.append(" type ");
      l_StrbMQL.append("$3");
      l_StrbMQL.append(" terse recurse to $4 select rel $5 dump $6");
      findObjects = cmd.executeCommand(context, l_StrbMQL.toString(), 
	new String[]{i_parentId, i_navigationRel, i_TypeToInclude, "1", "id", "|"});
    } else {
      l_StrbMQL.append(" terse recurse to $3 select rel $4 dump $5");
      findObjects = cmd.executeCommand(context, l_StrbMQL.toString(), 
	new String[]{i_parentId, i_navigationRel, "1", "id", "|"});
    }

    // If the command fails, children stays null, and the caller treats that like an empty result
    // by queuing the parent as a leaf.
    if(findObjects) {
      children = cmd.getResult();
    }

    VPLMIntegTraceUtil.trace(context, "[MQL]:" + l_StrbMQL.toString());
    VPLMIntegTraceUtil.trace(context, "[RESULT]:" + children);
    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigatorNavRel.expandStructureToDepthOne");

    return children;
  }

  /**
   * Synchronize the children found by the expand
   *
   * @param i_paramObject VPLMIntegParamObject containing basic synchronization parameters 
   * @param i_boParent BusinessObject parent of the children
   * @param i_isVPLMControlled boolean
   * @param childrenList String result of the expand, one line per child
   * @param i_Reporter SyncReporter object passed by reference, the report is complete during the procedure
   * @param i_hmResultsToReport Map
   * @return                 a Map of the synchronized children and their VPLM control flag
   * @exception              MatrixException - If the operation fails
   */
  protected Map<BusinessObject, Boolean> synchronizeAllChildren(Context i_context, 
	PLMCoreModelerSession i_session,
	VPLMIntegParamObject i_paramObject, 
	BusinessObject i_boParent, 
	boolean i_isVPLMControlled,
        String childrenList, 
	SyncReporter i_Reporter, 
	Map i_hmResultsToReport,
	boolean isXMLSync) throws MatrixException {

    Map newlySynchedChildren = new HashMap();

    StringTokenizer childIter = new StringTokenizer(childrenList, "\n");
    while (childIter.hasMoreTokens()) {
	String linkId = childIter.nextToken();

	String links[] = new String[6];
	StringTokenizer linkIter = new StringTokenizer(linkId, "|");
	// Each expand line is split on '|' and must hold at least five fields, or nextToken throws
	// NoSuchElementException. The fourth field is the child object id and the fifth is the
	// relationship id from "select rel id"; the first three are stored but not read here.
	links[2] = linkIter.nextToken();
	links[1] = linkIter.nextToken();
	links[0] = linkIter.nextToken();
	links[3] = linkIter.nextToken();
	links[4] = linkIter.nextToken();

	// Only relationships that isRelationshipVisible accepts for the parent's VPLM control flag are
	// synchronized. A child behind a hidden relationship is not returned, so it is not expanded
	// further.
	Relationship rel = new Relationship(links[4]);
	rel.open(i_context);
	if(isRelationshipVisible(i_context, rel, i_isVPLMControlled)) {
	  Map potentialChildren = synchronizeChild(i_context, i_session, 
		i_paramObject, i_boParent, i_isVPLMControlled, 
		links[3], null, rel, i_Reporter, i_hmResultsToReport);
	  if(null != potentialChildren) {
	    newlySynchedChildren.putAll(potentialChildren);
	  }
	}
    }

    //Are there any children
    if(!isAParent(i_boParent.getObjectId(), i_isVPLMControlled)) {
	//Found a leaf node, add it to the list for later expansion
	m_leafChildren.add(i_boParent);
    }

    return newlySynchedChildren;
  }
}
