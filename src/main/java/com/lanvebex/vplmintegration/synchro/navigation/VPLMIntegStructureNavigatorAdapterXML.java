/*
 * Synchronizes a product structure that is described by an XML string, passed in the input
 * arguments under SYNC_XML_REF, rather than found by navigating from the root object.
 * synchronizeStructure stores the arguments and session, and navigateStructureAndSynchronize then
 * runs a SAX parse with the inner handler. In an Entities section the handler records eRef,
 * eFilter and eInstance entries keyed by LocalId. In the Structure section it synchronizes each
 * sRef as a parent and each nested sInstance as its child. When Structure closes, it synchronizes
 * navigation relations and the structure below leaf children. The lookup maps only exist once an
 * Entities element has started, so Entities must come before Structure.
 */
package com.lanvebex.vplmintegration.synchro.navigation;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.lanvebex.vplmintegration.util.session.VPLMIntegCollaborationSession;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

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

import matrix.db.Context;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Adapter variant whose traversal order comes from the nesting of sRef and sInstance elements in
 * the XML, not from database expansion.
 */
class VPLMIntegStructureNavigatorAdapterXML extends VPLMIntegStructureNavigatorAdapter {

  /**
   * XML content itself, not a path: it is read through a StringReader.
   */
  private String xmlFile;

  private VPLMIntegXMLHandler xmlHandler;

  VPLMIntegStructureNavigatorAdapterXML(final VPLMBusObject p_businessObject, final String strPredicate) {
    super(p_businessObject, strPredicate);
  }

  @Override
  public Hashtable synchronizeStructure(final VPLMIntegCollaborationSession m_collabSession, final Map m_inputArgs) throws VPLMIntegException {
    VPLMIntegTraceUtil.trace(m_collabSession.getContext(), "VPLMIntegStructureNavigatorAdapter.synchronizeStructure");
    this.m_inputArgs = m_inputArgs;
    if (this.m_inputArgs != null) {
      this.xmlFile = (String) this.m_inputArgs.get("SYNC_XML_REF");
    }
    this.m_collabSession = m_collabSession;

    // The root, file flag and depth are passed only to satisfy the signature; the override below
    // ignores them and lets the XML decide the structure.
    this.navigateStructureAndSynchronize(m_collabSession, null, null, m_syncDepth);
    VPLMIntegTraceUtil.trace(m_collabSession.getContext(), "VPLMIntegStructureNavigatorAdapter.synchronizeStructure");
    // Always returns null; the synchronization itself is done by the calls made during parsing.
    return null;
  }

  @Override
  protected void navigateStructureAndSynchronize(final VPLMIntegCollaborationSession collabSession, final VPLMBusObject rootObjX,
      final Boolean syncFilesAsWell, final int depth) throws VPLMIntegException {
    // Depth and root are unused here because every step is driven by the parse callbacks.
    this.parseDocument(collabSession);
  }

  private void parseDocument(final VPLMIntegCollaborationSession collabSession) throws VPLMIntegException {

    // A fresh handler is built for each parse, so its maps, parent stack and exclusion set start
    // empty. Its constructor throws VPLMIntegException if the utility modeler cannot be obtained.
    this.xmlHandler = new VPLMIntegXMLHandler(collabSession);
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    // do not resolve external entities of the incoming XML
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (final ParserConfigurationException | SAXException e) {
      // feature not supported by this parser: keep its defaults
    }

    // Each parse failure becomes a VPLMIntegException whose text is a localized message followed
    // by the cause's own message. Exceptions raised inside the handler arrive wrapped as
    // SAXException.
    try {
      final SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(new InputSource(new StringReader(this.xmlFile)), this.xmlHandler);
    } catch (final ParserConfigurationException e) {
      final String message = collabSession.getReporter().getMessage(collabSession.getContext(), "emxVPLMSynchroStringResource",
          "emxVPLMSynchro.Failed.ParsingError", new Object[0]);
      throw new VPLMIntegException(message + e.getMessage(), e);
    } catch (final SAXException e) {
      final String message = collabSession.getReporter().getMessage(collabSession.getContext(), "emxVPLMSynchroStringResource",
          "emxVPLMSynchro.Failed.SAXException", new Object[0]);
      throw new VPLMIntegException(message + e.getMessage(), e);
    } catch (final IOException e) {
      final String message = collabSession.getReporter().getMessage(collabSession.getContext(), "emxVPLMSynchroStringResource",
          "emxVPLMSynchro.Failed.IOError", new Object[0]);
      throw new VPLMIntegException(message + e.getMessage(), e);
    }

  }

  /**
   * SAX callbacks that turn the XML into synchronization calls on the enclosing adapter, sharing
   * its session and its processed-references set.
   */
  public class VPLMIntegXMLHandler extends DefaultHandler {

    private final Context context;
    private final VPLMIntegrationReporter syncReporter;
    private final Map resultHash;
    private final PLMCoreModelerSession session;
    private VPLMIntegParamObject paramObject = null;
    private VPLMIntegCollaborationSession collabSession = null;

    /**
     * Keyed by the document's LocalId values; each value holds the database id the LocalId stands
     * for.
     */
    private Map<String, Reference> referencesMap;
    private Map<String, Filter> filtersMap;
    private Map<String, Instance> instancesMap;

    /**
     * Object of the innermost open sRef, or null outside any sRef, where it is used as the parent
     * for syncObject and synchronizeChild.
     */
    private VPLMBusObject parentBO = null;
    /**
     * Saves the enclosing parent each time an sRef opens, so that endElement can restore it.
     */
    private final LinkedList<VPLMBusObject> parentStack = new LinkedList<>();

    public VPLMIntegXMLHandler(final VPLMIntegCollaborationSession p_collabSession) throws VPLMIntegException {
      this.context = p_collabSession.getContext();
      this.syncReporter = p_collabSession.getReporter();
      this.resultHash = p_collabSession.getResultHash();
      this.session = p_collabSession.getCoreModelerSession();
      this.paramObject = p_collabSession.getParamObject();
      this.collabSession = p_collabSession;
      try {
        // The modeler is requested only so that it is loaded; its return value is not kept.
        this.session.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
      } catch (final Exception e) {
        throw new VPLMIntegException("ERROR: Failed to initialize the utility modeler");
      }
    }

    /**
     * Keeps the list of BOMLine Ids that are not related to root as connection
     */
    private final Set<String> notInBOMIds = new HashSet<String>();

    /**
     * Element names are matched ignoring case, on the qualified name only.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
      if ("Entities".equalsIgnoreCase(qName)) {

        // A new Entities element replaces all three maps, which drops ids recorded by an earlier
        // Entities section.
        this.referencesMap = new HashMap<>();
        this.filtersMap = new HashMap<>();
        this.instancesMap = new HashMap<>();

      } else if ("eRef".equalsIgnoreCase(qName)) {
        final String localId = attributes.getValue("LocalId");
        final String id = attributes.getValue("Id");

        // A repeated LocalId overwrites the earlier entry.
        this.addReference(localId, id);

      } else if ("eFilter".equalsIgnoreCase(qName)) {

        final String localId = attributes.getValue("LocalId");
        final String id = attributes.getValue("Id");

        this.addFilter(localId, id);

      } else if ("eInstance".equalsIgnoreCase(qName)) {
        final String localId = attributes.getValue("LocalId");
        final String id = attributes.getValue("Id");
        final String refFilterId = attributes.getValue("RefFilterId");
        final String refId = attributes.getValue("RefId");
        this.addInstance(localId, id, refFilterId, refId);
      } else if ("Structure".equalsIgnoreCase(qName)) {
        // root
        VPLMIntegStructureNavigatorAdapterXML.this.clearInfo();
      }

      else if ("sRef".equalsIgnoreCase(qName)) {
        final String localId = attributes.getValue("LocalId");
        final String filterId = attributes.getValue("FilterId");

        // A LocalId missing from referencesMap yields null, and the resulting exception at the
        // next step is wrapped in a SAXException, which ends the parse.
        final Reference reference = this.getReference(localId);
        Filter filter = null;

        // A missing or empty FilterId means the reference is synchronized without a filter.
        if (null != filterId && !filterId.isEmpty()) {
          filter = this.getFilter(filterId);
        }
        try {
          final VPLMBusObject proxyInstance = new VPLMBusObject(collabSession.getContext(), reference.getId());
          VPLMBusObject vFilter = null;
          if (null != filter) {
            vFilter = new VPLMBusObject(collabSession.getContext(), filter.getId());
          }

          // The sync is skipped if the reference was already handled, either as an earlier sRef or
          // as a child, or if it was excluded by an earlier hidden connection.
          if (!proceessedRefs.contains(proxyInstance) && !notInBOMIds.contains(proxyInstance.getIdForADK())) {
            final Map<String, String> prevRevInfo = new HashMap<>(0);
            // Previous revisions are synchronized before the reference itself, with a fresh empty
            // map for their info.
            synchronizePreviousRevisions(collabSession, proxyInstance, vFilter, prevRevInfo);

            VPLMIntegStructureNavigatorAdapterXML.this.syncObject(collabSession, proxyInstance, vFilter, this.parentBO, null, null, new HashMap<>());
            proceessedRefs.add(proxyInstance);
          }
          // The push happens even when the sync was skipped, so that every sRef end tag pops
          // exactly one entry.
          this.parentStack.push(this.parentBO);
          this.parentBO = proxyInstance;

        } catch (final Exception e) {
          throw new SAXException(e);
        }

      } else if ("sInstance".equalsIgnoreCase(qName)) {
        final String localId = attributes.getValue("LocalId");
        final Instance instance = this.getInstance(localId);
        try {
          // An instance's Id is a connection id; its RefId names the child reference by LocalId.
          final VPLMBusConnection proxyInstance = new VPLMBusConnection(collabSession.getContext(), instance.getId());
          // visibility of the connection depends on whether the parent is VPLM-controlled
          boolean isControlled = false;
          // Without an enclosing sRef the parent counts as not VPLM-controlled.
          if (parentBO != null) {
            isControlled = Boolean.parseBoolean(this.parentBO.getAttributeValue(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED));
          }

          final String instance_refId = instance.getRefId();
          final String instance_refFilterId = instance.getRefFilterId();

          final Reference reference = getReference(instance_refId);
          final VPLMBusObject vplmInstance = new VPLMBusObject(collabSession.getContext(), reference.getId());

          // A child is synchronized only when the connection is visible for this parent and the
          // parent itself is not excluded. Otherwise the child's id joins notInBOMIds, so
          // exclusion cascades: if A hides B, a later sRef for B skips its sync, and B's own
          // instances are excluded in turn.
          if (isRelationshipVisible(proxyInstance, isControlled) && !notInBOMIds.contains(parentBO.getIdForADK())) {
            VPLMBusObject vFilter = null;
            if (null != instance_refFilterId && !instance_refFilterId.isEmpty()) {
              final Filter filter = this.getFilter(instance_refFilterId);
              vFilter = new VPLMBusObject(collabSession.getContext(), filter.getId());
            }
            VPLMIntegStructureNavigatorAdapterXML.this.synchronizeChild(collabSession, this.parentBO, isControlled, vplmInstance, vFilter, proxyInstance);
            // Marks the child as processed, so a later sRef for the same reference does not sync
            // it again.
            proceessedRefs.add(vplmInstance);
          } else {
            notInBOMIds.add(vplmInstance.getIdForADK());
          }

        } catch (final Exception e) {
          throw new SAXException(e);
        }

      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      if ("sRef".equalsIgnoreCase(qName)) {
        // Restoring the enclosing parentBO ensures that only instances nested in an sRef get that
        // reference as their parent.
        parentBO = parentStack.pop();
      } else if ("Structure".equalsIgnoreCase(qName)) {
        try {
          // Relations and leaf-child structures are handled only after the whole Structure element
          // has been read, so that every parent and child is already synchronized.
          VPLMIntegStructureNavigatorAdapterXML.this.synchronizeNavigationRelations(collabSession, true);

          if (!m_leafChildrenMap.isEmpty()) {
            VPLMIntegStructureNavigatorAdapterXML.this.synchronizeStructureBelowLeafChildren(collabSession, m_leafChildrenMap, true);
          }

        } catch (final VPLMIntegException e) {
          throw new SAXException(e);
        }
      }
    }

    /**
     * Each of these getters returns null for an unknown LocalId.
     */
    private Reference getReference(final String idLocal) {
      return this.referencesMap.get(idLocal);
    }

    private Filter getFilter(final String idLocal) {
      return this.filtersMap.get(idLocal);
    }

    private Instance getInstance(final String idLocal) {
      return this.instancesMap.get(idLocal);
    }

    private void addReference(final String idLocal, final String idObj) {
      final Reference reference = new Reference(idObj);
      this.referencesMap.put(idLocal, reference);
    }

    private void addFilter(final String idLocal, final String idObj) {
      final Filter filter = new Filter(idObj);
      this.filtersMap.put(idLocal, filter);
    }

    /**
     * RefFilterId and RefId are stored as given; an attribute that is absent is stored as null,
     * since Attributes.getValue returns null for it.
     */
    private void addInstance(final String idLocal, final String idObj, final String refFilterId, final String refId) {
      final Instance instance = new Instance(idObj);
      instance.setRefFilterId(refFilterId);
      instance.setRefId(refId);
      this.instancesMap.put(idLocal, instance);
    }

    /**
     * Wraps the database id of a reference object.
     */
    private class Reference {
      String id = "";

      Reference(final String id) {
        this.id = id;
      }

      public String getId() {
        return id;
      }
    }

    /**
     * Wraps the database id of the filter object applied when that reference is synchronized.
     */
    private class Filter {
      String id = "";

      Filter(final String id) {
        this.id = id;
      }

      public String getId() {
        return id;
      }
    }

    /**
     * Holds the connection id together with the LocalIds, not the database ids, of its child
     * reference and optional filter; these are resolved through the maps when an sInstance is
     * reached.
     */
    private class Instance {
      String id = "";
      String refFilterId = "";
      String refId = "";

      Instance(final String id) {
        this.id = id;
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

      public void setRefFilterId(final String refFilterId) {
        this.refFilterId = refFilterId;
      }

      public void setRefId(final String refId) {
        this.refId = refId;
      }
    }

  }

}
