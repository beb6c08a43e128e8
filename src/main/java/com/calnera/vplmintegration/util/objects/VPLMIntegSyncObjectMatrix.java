/*
 * Wraps one source Matrix business object for synchronization with its mapped PLM reference and
 * caches the data the synchronizer reads about it. The constructor copies the parent connection
 * ids and calls init, which reads the object's visibility, its mapping and navigation relation
 * types, its modified date and its Part flags. Target-side data is loaded lazily: the getters run
 * setRelatedVPLMObjectData while m_mappingExpandResult is still null. That method reads the first
 * line of the mapping expansion and loads the target reference through setTargetBusObj. Child
 * expansions, instance quantities and VPM child instances are also parsed on first request and
 * then reused. Counters and sets record per-child work done during a sync pass.
 */
package com.calnera.vplmintegration.util.objects;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.vplmintegration.util.MappingUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegStatistic;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class VPLMIntegSyncObjectMatrix extends VPLMIntegSyncObject {
	boolean m_isMatrixBOVPMVisible = true;
	/**
	 * Lines of the first-level navigation expansion of the source object; null until
	 * getChildAndRelIdsString runs, then reused unchanged.
	 */
	List<String> m_ChildAndRelIdsString = null;
	/**
	 * Raw mapping expansion text; several getters treat null here as "target data not loaded yet"
	 * and trigger setRelatedVPLMObjectData.
	 */
	String m_mappingExpandResult = null;
	StringTokenizer m_mapExpandstrTok = null;
	BusinessObject m_designerSpecBO = null;
	PLMxReferenceEntity tgtRefObj = null;
	PLMxReferenceEntity tgtParentRefObj = null;
	/**
	 * Private copy of the caller's parent connection ids, so later changes to the caller's list
	 * have no effect; initParentData clears and refills it.
	 */
	private final List<String> srcParentCnxIds;
	String m_parentNonPhantomMatrixOID = null;
	String m_parentDesignSpecOID = null;
	boolean m_processedByVPMSynchronizer = false;
	String m_matrixBOModified = null;
	String m_vplmBOModified = null;
	VPLMIntegParamObject m_paramObject = null;
	/**
	 * Per child id, the running total of VPM instances created, summed by
	 * addNumChildVPMInstCreated.
	 */
	private final Map<String, Integer> m_childNumVPMInstCreatedTable = new Hashtable<String, Integer>();
	String m_designerSpecBOId = null;

	private boolean m_isRelatedRefVPLMControlled = false;
	private final List<Map<String, String>> m_positions = new ArrayList<Map<String, String>>();
	/**
	 * Recreated by setPositions right after m_positions is refilled, so the iterator always
	 * matches the list's current contents.
	 */
	private Iterator<Map<String, String>> m_posIter = null;
	private boolean m_expandProcessed = false;
	private boolean m_isMatrixRelVPMVisible = true;
	private String m_VPMChildAndRelIdsString = null;
	private final List<String> m_deletedVPMInstRelIds = new ArrayList<String>(0);
	private boolean m_isRevisedDuringSync = false;
	/**
	 * Relationship id to instance count; built on the first call to getExpandedIdListForInstance
	 * and never rebuilt.
	 */
	private Map<String, Integer> m_instanceQuantityTable = null;
	/**
	 * Target child id to the ids of its VPM instance relationships whose isVPLMControlled flag is
	 * false.
	 */
	private final Map<String, List<String>> m_vpmChildInstanceTable = new Hashtable<String, List<String>>();
	/** Indicates if the Matrix BO is of a type Part (VPDPart, ...) */
	boolean m_isPartType = false;
	/** If m_isPartType is true, indicates if the Matrix BO is a production Part (VPDPart)*/
	boolean m_isProductionPart = false;
	/** Indicates if the Matrix BO is of a type Part (VPDPart, ...) and if it has at least one production Part revision */
	boolean m_hasAProductionPartRevision = false;
	boolean m_isFirstLevelChildrenInstantiated = false;
	String m_mapRelId = null;
	String m_mapRelModified = null;
	private final Set<String> navRelsToSyncChildIds = new HashSet<>();

	public VPLMIntegSyncObjectMatrix(Context context, PLMCoreModelerSession session, BusinessObject srcSyncBusObj,
			PLMxReferenceEntity tgtParentRefObj, BusinessObject tgtParentBusObj, final List<String> parentCnxIds,
			BusinessObject srcParentBusObj, String m_parentDesignSpecOID, boolean srcParentIsPhantom,
			String m_parentNonPhantomMatrixOID) throws MatrixException {
		super(context, session, srcSyncBusObj, srcParentBusObj, tgtParentBusObj, srcParentIsPhantom);
		this.tgtParentRefObj = tgtParentRefObj;

		// Capacity 1 when no ids are given, so the list is empty rather than null; init reads it,
		// so it must be filled before init runs.
		this.srcParentCnxIds = new ArrayList<String>(parentCnxIds == null ? 1 : parentCnxIds.size());
		if (parentCnxIds != null) {
			this.srcParentCnxIds.addAll(parentCnxIds);
		}

		this.m_parentDesignSpecOID = m_parentDesignSpecOID;

		this.m_parentNonPhantomMatrixOID = m_parentNonPhantomMatrixOID;

		init();

	}

	/**
	 * Initializes data members that have a fixed value for any source Matrix BO.
	 * 
	 * @throws MatrixException
	 */
	public final void init() throws MatrixException {
		// Data needed to create and update a SyncObjectMatrix
		m_isMatrixBOVPMVisible = MatrixUtil.isMatrixBOVPMVisible(context, srcSyncBusObj);
		// The relation types are looked up by the source object's type name from a parameter
		// object fetched with fixed names.
		m_paramObject = VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
		this.synchronizationCnxType = m_paramObject.getMappingRelation(context, srcSyncBusObj.getTypeName());
		this.srcNavigationCnxType = m_paramObject.getNavigationRelation(context, srcSyncBusObj.getTypeName());

		// Only the first parent connection decides relationship visibility; with no parent
		// connections the field keeps its default true.
		if (!srcParentCnxIds.isEmpty()) {
			m_isMatrixRelVPMVisible = MatrixUtil.isMatrixNavigationRelVPMVisible(context, new Relationship(srcParentCnxIds.get(0)));
		}
		
		// Snapshot taken once; getMatrixBOModified returns this value even if the object changes
		// later.
		m_matrixBOModified = srcSyncBusObj.getModified(context);
		
		// Part-related configuration items
		m_isPartType = MatrixUtil.isPartType(context, srcSyncBusObj);
		// The production checks only run for Part types, so both flags stay false for other types.
		if (m_isPartType && MatrixUtil.isProductionPart(context, srcSyncBusObj)) {
			m_isProductionPart = true;
		}
		if (m_isPartType && MatrixUtil.hasAProductionPartRevision(context, srcSyncBusObj)) {
			m_hasAProductionPartRevision = true;
		}

	}

	/**
	 * Initializes (or updates) parent-related data given the appropriate parameters.
	 * 
	 * @param tgtParentRefObj
	 * @param tgtParentBusObj
	 * @param parentCnxIds
	 * @param srcParentBusObj
	 * @param m_parentDesignSpecOID
	 * @param srcParentIsPhantom
	 * @param m_parentNonPhantomMatrixOID
	 * @throws MatrixException
	 */
	public void initParentData(PLMxReferenceEntity tgtParentRefObj, BusinessObject tgtParentBusObj,
			final List<String> parentCnxIds, BusinessObject srcParentBusObj, String m_parentDesignSpecOID,
			boolean srcParentIsPhantom, String m_parentNonPhantomMatrixOID) throws MatrixException {
		this.srcParentBusObj = srcParentBusObj;
		// Parent objects are opened as soon as they are assigned; null parents are allowed and
		// skipped.
		if (null != this.srcParentBusObj)
			this.srcParentBusObj.open(context);
		this.tgtParentBusObj = tgtParentBusObj;
		if (null != this.tgtParentBusObj)
			this.tgtParentBusObj.open(context);
		this.srcParentIsPhantom = srcParentIsPhantom;
		this.tgtParentRefObj = tgtParentRefObj;
		this.srcParentCnxIds.clear();
		if (parentCnxIds != null) {
			this.srcParentCnxIds.addAll(parentCnxIds);
		}
		// Evaluated explicitly as true when there are no connections, because the field may still
		// hold the previous parent's value.
		m_isMatrixRelVPMVisible = srcParentCnxIds.isEmpty() || MatrixUtil.isMatrixNavigationRelVPMVisible(context, new Relationship(srcParentCnxIds.get(0)));
		this.m_parentDesignSpecOID = m_parentDesignSpecOID;
		this.m_parentNonPhantomMatrixOID = m_parentNonPhantomMatrixOID;

	}

	/**
	 * Initializes data members relative to the Mapping relation.
	 * 
	 * @throws MatrixException
	 */
	private void setMappingStringToken() throws MatrixException {
		// The expansion is fetched only once, but the tokenizer is rebuilt on every call, so
		// reading restarts at the first line. The query follows the mapping relation in the "from"
		// direction to PLM core references.
		if (null == m_mappingExpandResult) {
			m_mappingExpandResult = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context,
					this.srcSyncBusObj.getObjectId(), this.synchronizationCnxType, "from",
					VPLMIntegrationConstants
							.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED),
					"modified", IRPCNaming.TYPE_PLMCOREREFERENCE);
		}

		m_mapExpandstrTok = new StringTokenizer(m_mappingExpandResult, "\n");
	}

	/**
	 * Initializes data members relative to the VPM instances related to the PLM Reference.
	 * 
	 * @throws MatrixException
	 */
	private void setVPMChildAndRelIdString() throws MatrixException {
		// Stays null while no target object is known, so a later call retries once setTargetBusObj
		// or setTargetObj has supplied one.
		if (null == m_VPMChildAndRelIdsString) {
			if (!tgtSyncBusObjs.isEmpty()) {
				String navigationRelation = m_paramObject.getNavigationRelation(context,
						tgtSyncBusObjs.get(0).getTypeName());
				m_VPMChildAndRelIdsString = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context,
						tgtSyncBusObjs.get(0).getObjectId(), navigationRelation, "from",
						VPLMIntegrationConstants
								.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMREF_V_ISVPLMCONTROLLED),
						VPLMIntegrationConstants
								.getSelectableAttributeConstant(IRPCNaming.ATTRIB_PLMINSTANCE_V_ISVPLMCONTROLLED),
						IRPCNaming.TYPE_PLMCOREREFERENCE);
			}
		}
	}

	/**
	 * Updates data members related to the associated PLM Reference.
	 * 
	 * @throws MatrixException
	 */
	private void setRelatedVPLMObjectData() throws MatrixException {
		setMappingStringToken();
		// With no mapping line, the target fields keep whatever they held.
		if (null != m_mapExpandstrTok && m_mapExpandstrTok.countTokens() > 0) // There is a
																// Mapping relation
		{
			// Only the first mapping line is used. Its pipe-separated fields are read by position:
			// for "m|1|p|T1|Ty|R1|mod", the target is T1, m_mapRelId is R1 and m_mapRelModified is
			// mod.
			String mapLine = m_mapExpandstrTok.nextToken();
			StringTokenizer lineToken = new StringTokenizer(mapLine, "|"); // Only the first line is used
			lineToken.nextToken(); // match
			lineToken.nextToken(); // level
			lineToken.nextToken(); // pathids
			String tgtObjId = lineToken.nextToken();
			lineToken.nextToken(); // tgtType
			m_mapRelId = lineToken.nextToken();
			m_mapRelModified = lineToken.nextToken();
			setTargetBusObj(new BusinessObject(tgtObjId));
		}
	}

	/**
	 * Updates data members related to the associated PLM Reference.
	 * 
	 * @param tgtBusObj
	 * @throws MatrixException
	 */
	public void setTargetBusObj(BusinessObject tgtBusObj) throws MatrixException {
		// A null argument leaves the target list, flags and reference unchanged.
		if (null != tgtBusObj) {
			tgtSyncBusObjs.clear();
			tgtSyncBusObjs.add(tgtBusObj);
			m_isRelatedRefVPLMControlled = MappingUtil.isVPLMControlled(context, tgtBusObj);
			m_vplmBOModified = tgtBusObj.getModified(context);
			tgtRefObj = VPMUtil.loadVPLMReference(context, session, tgtBusObj);
			try {
				// The loaded reference is replaced by the entity returned with its child
				// instances; any failure is rethrown as MatrixException.
				tgtRefObj = session.getVPLMAccess().getChildrenInstances(tgtRefObj, false);
			} catch (Exception e) {
				throw new MatrixException(e);
			}
		}
	}

	public void setTargetRefObj(PLMxReferenceEntity tgtRefObj) {
		this.tgtRefObj = tgtRefObj;
	}

	public void setTargetObj(BusinessObject tgtBusObj, PLMxReferenceEntity tgtRefObj) throws MatrixException {
		// Unlike setTargetBusObj, the list is cleared even for a null object, and the reference is
		// taken as given rather than loaded.
		tgtSyncBusObjs.clear();
		if (null != tgtBusObj) {
			tgtSyncBusObjs.add(tgtBusObj);
			m_vplmBOModified = tgtBusObj.getModified(context);
		}
		this.tgtRefObj = tgtRefObj;
		if (null != this.tgtRefObj) {
			// Use the loaded attribute value if present, otherwise the entity's own flag
			Map attributes = tgtRefObj.getAttributes();
			boolean isVPLMControlld = tgtRefObj.isVPLMControlled();
			if (attributes == null) {
				m_isRelatedRefVPLMControlled = isVPLMControlld;
			} else {
				boolean attrLoaded = !attributes.isEmpty();
				if (attrLoaded == false) {
					m_isRelatedRefVPLMControlled = isVPLMControlld;
				} else {
					String isVPLMControlled = (String) attributes.get("V_isVPLMControlled");
					if (isVPLMControlled != null)
						m_isRelatedRefVPLMControlled = isVPLMControlled.equalsIgnoreCase("TRUE");
				}
			}
		}
	}

	/**
	 * The id is cached only for a non-null object; passing null keeps the earlier id.
	 */
	public void setDesignerSpecBO(BusinessObject m_designerSpecBO) throws MatrixException {
		this.m_designerSpecBO = m_designerSpecBO;
		if (null != this.m_designerSpecBO) {
			m_designerSpecBOId = this.m_designerSpecBO.getObjectId(context);
		}
	}

	public void addDeletedVPMInstRelIds(List<String> relIds) {
		m_deletedVPMInstRelIds.addAll(relIds);
	}

	/**
	 * Counts accumulate per child: adding 2 and then 3 for the same child id stores 5.
	 */
	public void addNumChildVPMInstCreated(String childId, int numCreated) {
		Integer counters = m_childNumVPMInstCreatedTable.get(childId);
		int counter = numCreated;
		if (null != counters) {
			counter += counters.intValue();
		}
		m_childNumVPMInstCreatedTable.put(childId, counter);
	}

	public int getNumVPMInstancesCreatedForChild(String childId) {
		int num = 0;
		Integer counter = m_childNumVPMInstCreatedTable.get(childId);
		if (null != counter) {
			num = counter.intValue();
		}
		return num;
	}

	@Override
	public List<BusinessObject> getTargetBusObjs() throws MatrixException {
		// If the mapping gave no target object but a reference was set directly, the business
		// object is derived from the entity's id. On failure a warning is traced and the list
		// stays empty. endEvent sits outside the try, so timing is closed either way.
		if (null == m_mappingExpandResult)
			setRelatedVPLMObjectData();
		if (tgtSyncBusObjs.isEmpty() && null != tgtRefObj) {
			VPLMIntegStatistic stats = new VPLMIntegStatistic("Synchro.loadVPLMReference").beginEvent();
			try {
				BusinessObject tgtObj = new BusinessObject(VPMUtil.getM1IDfromEntity(context, tgtRefObj));
				tgtObj.open(context);
				tgtSyncBusObjs.add(tgtObj);
			} catch (MatrixException e) {
				VPLMIntegTraceUtil.trace(context,
						"WARNING: VPLMIntegSyncObjectMatrix.getRelatedVPLMObjId(): Could not get relatedVPLMObjId");
			}
			stats.endEvent();
		}
		return tgtSyncBusObjs;
	}

	public PLMxReferenceEntity getTargetRefObj() throws MatrixException {
		if (null == m_mappingExpandResult)
			setRelatedVPLMObjectData();
		// This is the reverse of getTargetBusObjs: the reference is loaded from the first target
		// object only when none is set.
		if (tgtRefObj == null && !tgtSyncBusObjs.isEmpty()) {
			VPLMIntegStatistic stats = new VPLMIntegStatistic("Synchro.loadVPLMReference").beginEvent();
			tgtRefObj = VPMUtil.loadVPLMReference(context, session, tgtSyncBusObjs.get(0));
			stats.endEvent();
		}
		return tgtRefObj;
	}

	public PLMxReferenceEntity getTargetParentRefObj() throws MatrixException {
		// The parent reference is loaded once from the parent business object and then reused.
		if (null == tgtParentRefObj && null != tgtParentBusObj) {
			VPLMIntegStatistic stats = new VPLMIntegStatistic("Synchro.loadParentVPLMReference").beginEvent();
			tgtParentRefObj = VPMUtil.loadVPLMReference(context, session, tgtParentBusObj);
			stats.endEvent();
		}
		return tgtParentRefObj;
	}

	public void setPositions(List<Map<String, String>> positions) {
		m_positions.clear();
		m_positions.addAll(positions);
		m_posIter = m_positions.iterator();
	}

	/**
	 * Returns null when setPositions was never called or every position has been consumed.
	 */
	public Map<String, String> getNextPosition() {
		Map<String, String> nextPos = null;
		if (m_posIter != null && m_posIter.hasNext()) {
			nextPos = m_posIter.next();
		}
		return nextPos;
	}

	private void createVPMChildInstanceIdTable() throws MatrixException {
		// The table is filled from the target reference's navigation expansion, one line per child
		// instance.
		if (null == m_VPMChildAndRelIdsString) {
			setVPMChildAndRelIdString();
		}
		if (null != m_VPMChildAndRelIdsString) {
			StringTokenizer stringToken = new StringTokenizer(m_VPMChildAndRelIdsString, "\n"); // one line per child
			while (stringToken.hasMoreTokens()) {
				String currentString = stringToken.nextToken();
				StringTokenizer token = new StringTokenizer(currentString, "|");
				token.nextToken(); // match
				token.nextToken(); // level
				token.nextToken(); // pathids

				String tgtId = token.nextToken();
				token.nextToken(); // tgtType
				String relId = token.nextToken();
				// The seventh field is parsed with Boolean.parseBoolean, so any value other than a
				// case-insensitive "true" counts as not controlled and is kept.
				boolean isVPLMControlled = Boolean.parseBoolean(token.nextToken());
				if (!isVPLMControlled) {
					// Instances are grouped per child: lines T1|R1 and T1|R2, both not controlled,
					// give T1 -> [R1, R2].
					List<String> instances = m_vpmChildInstanceTable.get(tgtId);
					if (null == instances) {
						instances = new ArrayList<String>();
						m_vpmChildInstanceTable.put(tgtId, instances);
					}
					instances.add(relId);
				}
			}
		}
	}

	public List<String> getExpandedIdListForInstance(String instanceId) throws MatrixException {
		// Quantities are computed for all navigation children on the first call and then served
		// from the table. Later changes to the parent connections through initParentData do not
		// alter cached counts.
		if (null == m_instanceQuantityTable) {
			List<String> tokenList = getChildAndRelIdsString();
			m_instanceQuantityTable = new Hashtable<String, Integer>(tokenList.size());
			for (String currentString : tokenList) {
				int quantity = 1;
				StringTokenizer token = new StringTokenizer(currentString, "|");
				token.nextToken(); // match
				token.nextToken(); // level
				token.nextToken(); // pathids
				token.nextToken(); // tgtId
				String relId = token.nextToken();
				Relationship r = new Relationship(relId);
				// The sixth field holds the quantity. An empty value or "0.0" counts as 1, other
				// numbers are truncated ("2.7" gives 2), and unparsable text falls back to the
				// relationship's own quantity, or 1 if that read fails.
				if (token.hasMoreTokens()) {
					try {
						String qStr = token.nextToken();
						if (!qStr.isEmpty() && !"0.0".equals(qStr)) {
							quantity = (int) Double.parseDouble(qStr);
						} else {
							quantity = 1;
						}
					} catch (NumberFormatException ex) {
						try {
							quantity = MatrixUtil.getQuantityFromRelation(context, r);
						} catch (MatrixException ex1) {
							quantity = 1;
						}

					}
				}
				// When the relationship is VPM-visible but this object is not, the count is
				// multiplied by the number of parent connections: quantity 2 with 3 connections
				// gives 6.
				if (MatrixUtil.isMatrixNavigationRelVPMVisible(context, r) && !isMatrixBOVPMVisible()) {
					quantity *= srcParentCnxIds.size();
				}

				m_instanceQuantityTable.put(relId, quantity);
			}
		}
		Integer quantity = m_instanceQuantityTable.get(instanceId);

		// An unknown relationship id yields an empty list; otherwise the id is repeated once per
		// instance, so quantity 3 gives [id, id, id].
		int q = quantity == null ? 0 : quantity.intValue();
		List<String> instanceList = new ArrayList<String>(q);
		for (int i = 0; i < q; i++) {
			instanceList.add(instanceId);
		}

		return instanceList;
	}

	public Map<String, List<String>> getVPMChildInstanceIdTable() throws MatrixException {
		// The table is rebuilt while it is empty, including when an earlier build found no
		// uncontrolled instances; callers get a read-only view.
		if (m_vpmChildInstanceTable.isEmpty()) {
			createVPMChildInstanceIdTable();
		}
		return Collections.unmodifiableMap(m_vpmChildInstanceTable);
	}

	public boolean isExpandProcessed() {
		return m_expandProcessed;
	}

	public void setExpandProcessed(boolean expandProcessed) {
		this.m_expandProcessed = expandProcessed;
	}

	public boolean isMatrixBOVPMVisible() {
		return this.m_isMatrixBOVPMVisible;
	}

	@Override
	public boolean isSourceHaveControl() throws MatrixException {
		if (null == m_mappingExpandResult)
			setRelatedVPLMObjectData();
		// The source has control when the mapped reference is not VPLM-controlled; with no mapping
		// found the flag keeps false, so this returns true.
		return !m_isRelatedRefVPLMControlled;
	}

	public String getMatrixBOModified() {
		return this.m_matrixBOModified;
	}

	public String getVPLMBOModified() {
		return this.m_vplmBOModified;
	}

	public List<String> getChildAndRelIdsString() throws MatrixException {
		if (null == m_ChildAndRelIdsString) {

			// The expansion follows the source's navigation relation and selects the quantity
			// attribute, which getExpandedIdListForInstance reads as the sixth field.
			String tmpString = VPLMxIntegrationUtilities.getFirstLevelChildAndRelIds(context,
					this.srcSyncBusObj.getObjectId(), this.srcNavigationCnxType, "from", null,
					DomainConstants.SELECT_ATTRIBUTE_QUANTITY, null);
			StringTokenizer stringToken = new StringTokenizer(tmpString, "\n"); // all connected children

			m_ChildAndRelIdsString = new ArrayList<String>(stringToken.countTokens());
			while (stringToken.hasMoreTokens()) {
				m_ChildAndRelIdsString.add(stringToken.nextToken());
			}

		}
		return Collections.unmodifiableList(m_ChildAndRelIdsString);

	}

	public String getVPMChildAndRelIdsString() throws MatrixException {
		// May still return null when no target object is known.
		if (null == m_VPMChildAndRelIdsString)
			setVPMChildAndRelIdString();
		return m_VPMChildAndRelIdsString;
	}

	public List<String> getSourceParentCnxIds() {
		return Collections.unmodifiableList(this.srcParentCnxIds);
	}

	public BusinessObject getDesignerSpecBO() {
		return m_designerSpecBO;
	}

	public String getNonPhantomParent() {
		return m_parentNonPhantomMatrixOID;
	}

	/*
	 * Returns the OID of the parent designer specification.
	 */
	public String getparentDesignSpecOID() {
		return m_parentDesignSpecOID;
	}

	public String getDesignerSpecBOId() {
		return this.m_designerSpecBOId;
	}

	public boolean isProcessedByVPMSynchronizer() {
		return m_processedByVPMSynchronizer;
	}

	public void setprocessedByVPMSynchronizer(boolean processedByVPMSynchronizer) {
		this.m_processedByVPMSynchronizer = processedByVPMSynchronizer;
	}

	public boolean isMatrixRelVPMVisible() {
		return m_isMatrixRelVPMVisible;
	}

	public List<String> getDeletedVPMInstRelIds() {
		return Collections.unmodifiableList(m_deletedVPMInstRelIds);
	}

	public boolean isRevisedDuringSync() {
		return m_isRevisedDuringSync;
	}

	public void setIsRevisedDuringSync(boolean isRevisedDuringSync) {
		this.m_isRevisedDuringSync = isRevisedDuringSync;
	}

	
	public boolean isProductionPart() {
		return this.m_isProductionPart;
	}

	public boolean hasAProductionPartRevision() {
		return this.m_hasAProductionPartRevision;
	}

	public void firstLevelChildrenInstantiated(boolean isFirstLevelChildrenInstanciated) {
		this.m_isFirstLevelChildrenInstantiated = isFirstLevelChildrenInstanciated;
	}

	public boolean isFirstLevelChildrenInstantiated() {
		return m_isFirstLevelChildrenInstantiated;
	}

	public String getMapRelId() {
		return m_mapRelId;
	}

	public String getMapRelModified() {
		return m_mapRelModified;
	}
	
	public void addToNavRelsToSyncChildIdList(String childId) {
		// Children recorded here are the ones for which hasToSyncNavRel returns true; duplicate
		// ids are stored once.
		navRelsToSyncChildIds.add(childId);
	}
	
	public boolean hasToSyncNavRel(String childId) {
		return navRelsToSyncChildIds.contains(childId);
	}
}
// End class VPLMIntegSyncObjectMatrix
