/*
 * Rebuilds a CAD structure from an XML string passed under SYNC_XML_REF instead of expanding it
 * from the database. synchronizeStructure stores the string and loads the sync parameters and the
 * utility modeler. The overridden navigateStructureAndSynchronize then calls parseDocument, which
 * runs a SAX parse with the inner VPLMIntegXMLHandler. The handler first collects eRef, eFilter
 * and eInstance entries into maps keyed by LocalId. It then walks each Structure: an sRef
 * synchronizes its object and becomes the current parent, an sInstance synchronizes a child under
 * that parent, and a closing Structure synchronizes navigation relations and the structure below
 * leaf children. State is shared with the base class through proceessedRefs, m_leafChildren,
 * m_paramObject and m_utilityModeler.
 */
package com.lanvebex.vplmintegration.structurenavigator;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * VPLMIntegStructureNavigatorXML.java
 *
 * This class uses the input XML containing the CAD structure and re-hydrates the structure.
 *
 */
public class VPLMIntegStructureNavigatorXML extends VPLMIntegStructureNavigator
{
  /**
   * Holds the XML text itself, not a path; parseDocument reads it through a StringReader.
   */
  private String              xmlFile;
  /**
   * Replaced by a fresh handler on every parseDocument call, so parse state never carries over
   * between calls.
   */
  private VPLMIntegXMLHandler xmlHandler;

  
   /**
   * Constructor
   *
   * @param          i_TraceKey String
   * @param          i_vaultName String
   */
  public VPLMIntegStructureNavigatorXML(String i_TraceKey, String i_vaultName)
  {
    super(i_TraceKey, i_vaultName);
  }

  /**
   * Synchronize the structure
   *
   * @param context Context object
   * @param i_args Map -> passed arguments
   *
   * SYNC_XML_REF -> String -> This is the input XML containing CAD Structure
   *
   * @param          i_Reporter SyncReporter
   * @param          i_hmResultsToReport Map
   * @param          i_session PLMCoreModelerSession
   * @exception      MatrixException - If the operation fails
   */
  @Override
  public Hashtable synchronizeStructure(Context context, Map i_args, SyncReporter i_Reporter, Map i_hmResultsToReport, PLMCoreModelerSession i_session) throws MatrixException {

    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigator.synchronizeStructure");

    // When i_args is null, xmlFile keeps whatever value it had before.
    this.m_inputArgs = i_args;
    if(m_inputArgs != null) {
	xmlFile = (String) m_inputArgs.get("SYNC_XML_REF");
    }
    
    // Must be set before parsing, because the handler's end of Structure step passes m_paramObject
    // and m_utilityModeler to the base-class synchronization.
    m_paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");

    try {
        m_utilityModeler = (PLMxIntegUtilityModeler)(Object)i_session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
    } catch (Exception e) {
        throw new MatrixException("ERROR: Failed to initialize the utility modeler");
    }

    //parse input XML and synchronize for all instances found in structure
    navigateStructureAndSynchronize(context, i_session, null, 
	null, m_syncDepth, i_Reporter, i_hmResultsToReport);
    
    VPLMIntegTraceUtil.trace(context, "VPLMIntegStructureNavigator.synchronizeStructure");

    // Always returns null; outcomes are written to i_Reporter and i_hmResultsToReport instead.
    return null;
  }

  /**
   * Parse input XML and process the documents
   *
   * @param i_syncReporter SyncReporter object
   * @param i_hmtResultsToReport Map containing result of the synchronization to report
   * @param i_session PLMCoreModelerSession
   * @exception MatrixException if the operation fails
   */
  @SuppressWarnings({ "rawtypes" })
  private void parseDocument(Context context, 
	SyncReporter i_syncReporter, 
	Map i_hmtResultsToReport, 
	PLMCoreModelerSession i_session) throws MatrixException {
    
    // Created as an inner instance so its callbacks can reach the outer syncObject,
    // proceessedRefs, m_leafChildren and clearInfo.
    xmlHandler = this.new VPLMIntegXMLHandler(context, 
			i_syncReporter, 
			i_hmtResultsToReport, 
			i_session);

    SAXParserFactory spf = SAXParserFactory.newInstance();
    SAXParser sp;
    try {
	// no external entities or external DTDs
	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	// Some parsers do not support this feature, and setFeature then throws a
	// SAXNotRecognizedException, which is handled by the SAXException branch below.
	spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	sp = spf.newSAXParser();
	// Parsing is synchronous and drives startElement and endElement, so all synchronization
	// happens inside this call. Any MatrixException or other exception raised there reaches the
	// catch blocks wrapped in a SAXException.
	sp.parse(new InputSource(new StringReader(xmlFile)), xmlHandler);
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      // Each failure branch does the same three things: it prints the stack trace, adds a
      // localized message to the result map, and rethrows a MatrixException whose text is that
      // message followed by the cause's message.
      String msg = SyncReporter.getMessage(context,"emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.ParsingError");
      SyncReporter.addMessageToReport(msg, i_hmtResultsToReport);
      throw new MatrixException(msg + e.getMessage());          
    } catch (SAXException e) {
      e.printStackTrace();
      String msg = SyncReporter.getMessage(context,"emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.SAXException");
      SyncReporter.addMessageToReport(msg, i_hmtResultsToReport);
      throw new MatrixException(msg + e.getMessage());          
    } catch (IOException e) {
      e.printStackTrace();
      String msg = SyncReporter.getMessage(context,"emxVPLMSynchroStringResource","emxVPLMSynchro.Failed.IOError");
      SyncReporter.addMessageToReport(msg, i_hmtResultsToReport);
      throw new MatrixException(msg + e.getMessage());          
    }
  }

  /*  This is the internal handler that parses-starts-processes the XML
  */
  public class VPLMIntegXMLHandler extends DefaultHandler {
    
    /**
     * Context, reporter, result map and session are fixed for the whole parse and reused by every
     * callback.
     */
    private final Context context;
    private final SyncReporter syncReporter;
    private final Map resultHash;
    private final PLMCoreModelerSession session;
    /**
     * The handler loads its own parameter object. sRef and sInstance synchronization use this one,
     * while the end of Structure step uses the outer m_paramObject.
     */
    private VPLMIntegParamObject paramObject = null;
    
    /**
     * These maps are created only when an Entities element opens, so entity entries must appear
     * inside Entities and before any Structure that refers to them.
     */
    private Map<String, Reference> referencesMap;
    private Map<String, Filter> filtersMap;
    private Map<String, Instance> instancesMap;

    /**
     * Object of the innermost open sRef, or null outside any sRef; it is the parent for every
     * sInstance read while it is current.
     */
    private BusinessObject parentBO = null;
    /**
     * Object ids excluded from the BOM. A child lands here when its instance relationship is not
     * visible or its parent is already excluded. The set lives for the whole parse and is not
     * reset per Structure.
     */
    private Set<String> notInBOMIds = null;
    /**
     * Saves the enclosing parentBO on each sRef so nested sRefs restore the right parent when they
     * close.
     */
    private LinkedList<BusinessObject> parentStack = new LinkedList<BusinessObject>();

    public VPLMIntegXMLHandler(
	    Context context, 
	    SyncReporter syncReporter,
	    Map resultHash,
	    PLMCoreModelerSession session) throws MatrixException {
      this.context = context;
      this.syncReporter = syncReporter;
      this.resultHash = resultHash;
      this.session = session;
      this.notInBOMIds = new HashSet<String>();
      
      // getModeler is called only to check that the utility modeler is available; its result is
      // not kept.
      this.paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
      try {
	session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
      } catch (Exception e) {
	throw new MatrixException("ERROR: Failed to initialize the utility modeler");
      }
    }

    /**
     * Element names are matched case-insensitively; container elements such as Input, References
     * or Structures need no action on open.
     */
    @Override
    public void startElement(String namespaceURI, String localName,
	    String qName, Attributes atts) throws SAXException {
      
      //start the parse of the document
      if("Input".equalsIgnoreCase(qName)) {
	
      } else if("Entities".equalsIgnoreCase(qName)) {
	referencesMap = new HashMap<String, Reference>();
	filtersMap = new HashMap<String, Filter>();
	instancesMap = new HashMap<String, Instance>();
	
      } else if("References".equalsIgnoreCase(qName)) {
	
      } else if("Filters".equalsIgnoreCase(qName)) {  
	
      } else if("Instances".equalsIgnoreCase(qName)) { 

      } else if("eRef".equalsIgnoreCase(qName)) { 
	// LocalId is the key used by later sRef and sInstance lookups, and Id is the database object
	// id. A repeated LocalId replaces the earlier entry.
	String localId = atts.getValue("LocalId");
	String refId = atts.getValue("Id");
	addReference(localId, refId);
      } else if("eFilter".equalsIgnoreCase(qName)) { 
	String localId = atts.getValue("LocalId");
	String refId = atts.getValue("Id");
	addFilter(localId, refId);
      } else if("eInstance".equalsIgnoreCase(qName)) { 
	String localId = atts.getValue("LocalId");
	// Id is the relationship id, RefId is the LocalId of an eRef (the child object), and
	// RefFilterId is the LocalId of an eFilter.
	String refInstanceId = atts.getValue("Id");
	String refId = atts.getValue("RefId");
	String refFilterId = atts.getValue("RefFilterId");
	addInstance(localId, refInstanceId, refFilterId, refId);
	
      } else if("Structures".equalsIgnoreCase(qName)) { 

      } else if("Structure".equalsIgnoreCase(qName)) {
    	 //new structure to come, clear out the info
    	  VPLMIntegStructureNavigatorXML.this.clearInfo();
          
      } else if("sRef".equalsIgnoreCase(qName)) { 
	String localId = atts.getValue("LocalId");
	String filterId = atts.getValue("FilterId");
	
	//first add the parent node
	Reference eRef = getReference(localId);
	// A FilterId with no matching eFilter also leaves filter null, so the reference again serves
	// as its own filter object.
	Filter filter = null;
	// A missing or empty FilterId makes the reference serve as its own filter object.
	if(null != filterId && !filterId.isEmpty()) {
	  filter = getFilter(filterId);
	}
	
	try {
	  // An unknown LocalId gives a null eRef, and the resulting exception is wrapped in a
	  // SAXException by the catch below.
	  String bo_id = eRef.getId();

	  BusinessObject parentBo = new BusinessObject(bo_id);
	  parentBo.open(context);
	  
	  BusinessObject filterBo = null;
	  
	  if(null != filter) {
		filterBo = new BusinessObject(filter.getId());
		filterBo.open(context);
	  } else {
		filterBo = parentBo;
	  }

	  // Each object id is synchronized at most once through an sRef. It is skipped if it is
	  // already in proceessedRefs or was excluded by an earlier sInstance. Example: if an
	  // sInstance marked object X as not in the BOM, a later sRef for X only becomes the current
	  // parent.
	  if((!VPLMIntegStructureNavigatorXML.this.proceessedRefs.contains(bo_id)) && (!notInBOMIds.contains(parentBo.getObjectId()))) {
	   // Previous revisions are synchronized from the filter object, which is the reference itself
	   // when no filter is given.
	   synchronizePreviousRevisions(context, session, paramObject, filterBo, syncReporter, resultHash);
	   // parentBO is the object of the enclosing sRef, or null for a top-level sRef, because
	   // endElement restores the enclosing one when an sRef closes.
	   VPLMIntegStructureNavigatorXML.this.syncObject(context, session, paramObject, parentBo, 
	    filterBo, parentBO, null, null, syncReporter, new HashMap(), resultHash);
	   VPLMIntegStructureNavigatorXML.this.proceessedRefs.add(bo_id);
	  }
	  // The push happens even when synchronization was skipped, so every sRef close finds a
	  // matching entry to pop.
	  parentStack.push(parentBO);
	  parentBO = parentBo;
	} catch (Exception e) {
	  throw new SAXException(e);
	}

      } else if("sInstance".equalsIgnoreCase(qName)) { 
    	  
	String localId = atts.getValue("LocalId");
	
	Instance eInstance = getInstance(localId);
	try {
	  Relationship rel = new Relationship(eInstance.getId());
	  rel.open(context);
	  // Defaults to FALSE when no sRef is open. Otherwise it is parsed from the parent's
	  // VPLM-controlled attribute, so any value other than "true" (ignoring case) reads as false.
	  Boolean isVPLMControlled = Boolean.FALSE;
	  if(parentBO != null){
		parentBO.open(context);
	    isVPLMControlled = Boolean.parseBoolean(parentBO.getAttributeValues(context, IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED).getValue());  
	  }
	  
	  String refId = eInstance.getRefId();
	  String refFilterId = eInstance.getRefFilterId();
	 
	  Reference eRef = getReference(refId);
	  String bo_id = eRef.getId();
	  BusinessObject childBo = new BusinessObject(bo_id);
	  childBo.open(context);
	  
	  // A child is synchronized only when its relationship is visible for the parent's control
	  // flag and the parent is not excluded. Otherwise the child is excluded, so exclusion spreads
	  // down the tree: its own sRef is not synchronized and instances under it are skipped.
	  if(isRelationshipVisible(context, rel, isVPLMControlled) && (!notInBOMIds.contains(parentBO.getObjectId()))) {
	    BusinessObject filterBo = null;
	    if(null != refFilterId && !refFilterId.isEmpty()) {
		Filter filter = getFilter(refFilterId);
		filterBo = new BusinessObject(filter.getId());
		filterBo.open(context);
	    } else {
		filterBo = childBo;
	    }
	    
	    synchronizeChild(context, session, paramObject, parentBO, 
		isVPLMControlled, bo_id, filterBo, rel, syncReporter, resultHash);
	    // Marking the child as processed keeps a later sRef for the same object from synchronizing
	    // it again.
	    VPLMIntegStructureNavigatorXML.this.proceessedRefs.add(bo_id);
	    
	  } else {
	    notInBOMIds.add(childBo.getObjectId());
	  }
	} catch (Exception e) {
	  throw new SAXException(e);
	}
	
      } 

    }

    @Override
    public void endElement(String namespaceURI, String localName,
          String qName) throws SAXException {

      if("eRef".equalsIgnoreCase(qName)) { 
    	  
      } else if("eFilter".equalsIgnoreCase(qName)) { 
    	  
      } else if("eInstance".equalsIgnoreCase(qName)) { 
    	  
      } else if("References".equalsIgnoreCase(qName)) { 
	  
      } else if("Filters".equalsIgnoreCase(qName)) { 
    	  
      } else if("Instances".equalsIgnoreCase(qName)) { 
      } else if("Entities".equalsIgnoreCase(qName)) {  
    	  
      } else if("sInstance".equalsIgnoreCase(qName)) { 
    	  
      } else if("Structures".equalsIgnoreCase(qName)) { 
    	  
      } else if("sRef".equalsIgnoreCase(qName)) { 
    	//parent node is done, restore the enclosing parent
    	parentBO = parentStack.pop();
      } else if("Structure".equalsIgnoreCase(qName)) { 

    	  try {
    	   // Runs once per closing Structure, after all its sRefs and sInstances, with the XML
    	   // flag set to true. It works on the m_leafChildren gathered by the base-class child
    	   // synchronization.
    	   VPLMIntegStructureNavigatorXML.this.synchronizeNavigationRelations(context, session, m_paramObject, 
			syncReporter, m_utilityModeler, resultHash, true);
	   if(!m_leafChildren.isEmpty()) {
		synchronizeStructureBelowLeafChildren(context, session, m_utilityModeler, m_paramObject, 
		   syncReporter, m_leafChildren, resultHash, true);
	   }
	  } catch (MatrixException e) {
	 	throw new SAXException(e);
	  }

      } else if("Input".equalsIgnoreCase(qName)) {
     
      }

    }

    /**
     * Text content is ignored; every value the handler needs comes from element attributes.
     */
    @Override
    public void characters(char[] ch, int start, int length)
          throws SAXException {

    }
    
    /**
     * Each of these lookups returns null for an unknown LocalId, and callers dereference the
     * result without checking.
     */
    private Reference getReference(String localId) {
      return referencesMap.get(localId);
    }
    
    private Filter getFilter(String localId) {
      return filtersMap.get(localId);
    }
    
    private Instance getInstance(String localId) {
      return instancesMap.get(localId);
    }
    
    private void addReference(String localId, String refId) {
      Reference newRef = new Reference(refId);
      referencesMap.put(localId, newRef);
    }
    
    private void addFilter(String localId, String refId) {
      Filter newFilter = new Filter(refId);
      filtersMap.put(localId, newFilter);
    }
    
    /**
     * The local newFilter holds an Instance; it stores the relationship id together with the
     * LocalIds it points to.
     */
    private void addInstance(String localId, String refInstanceId, String refFilterId, String refId) {
      Instance newFilter = new Instance(refInstanceId);
      newFilter.setRefFilterId(refFilterId);
      newFilter.setRefId(refId);
      instancesMap.put(localId, newFilter);
    }
    
    /**
     * Wraps the database object id of an eRef entry.
     */
    private class Reference {
      String id = "";
      
      public Reference (String i_id) {
	id = i_id;
      }
      
      public String getId() {
	return id;
      }
    }
    
    /**
     * Wraps the database object id of an eFilter entry.
     */
    private class Filter {
      String id = "";
      
      public Filter (String i_id) {
	id = i_id;
      }
      
      public String getId() {
	return id;
      }
    }
    
    /**
     * Keeps the relationship id plus the LocalIds that sInstance resolves through referencesMap
     * and filtersMap.
     */
    private class Instance {
      String id = "";
      //references eFilter
      String refFilterId = "";
      //references eRef
      String refId = "";
      
      public Instance (String i_id) {
	id = i_id;
      }
      
      public String getId() {
	return id;
      }
      
      public String getRefFilterId() {
	return refFilterId;
      }
      
      public String getRefId() {
	return refId;
      }
    
      public void setRefFilterId(String i_id) {
	refFilterId = i_id;
      }
      
      public void setRefId(String i_id) {
	refId = i_id;
      }
    }
  }

  /**
   * Navigate the CAD structure given by the input XML
   *
   * @param context Context object
   * @param i_session PLMCoreModelerSession
   * @param i_root BusinessObject (not used)
   * @param i_isVPLMControl Boolean (not used)
   * @param i_Depth int (not used)
   * @param i_Reporter SyncReporter
   * @param i_hmResultsToReport Map
   * @exception              MatrixException - If the operation fails
   */
  @Override
  protected void navigateStructureAndSynchronize(Context context, 
	PLMCoreModelerSession i_session, BusinessObject i_root, Boolean i_isVPLMControl, int i_Depth, SyncReporter i_Reporter, Map i_hmResultsToReport) throws MatrixException {
    
    //Parse input XML and synchronize structure
    parseDocument(context, i_Reporter, i_hmResultsToReport, i_session);
  }
}
