package com.lanvebex.vplmintegration.adapter.object;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplmintegration.adapter.itf.VPLMIntegObjectSyncAdapterItf;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegration.util.revisions.VPLMIntegRevisionUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * This adapter synchronize the <B>ENOVIA</B> <B>Object</B> with the specified
 * <B>VPLM Part or Product</B>.<br/>
 * 
 * 
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class VPLMIntegObjectSyncAdapterVPLM extends VPLMIntegObjectSyncAdapter
		implements VPLMIntegObjectSyncAdapterItf {

	/**
	 * Constructor. This constructor initializes the object with the information
	 * needed for sync
	 * 
	 * @param objToSync
	 *            current object to sync.
	 * @param mappedToObjToSync
	 *            mapped object of objToSync, if any.
	 * @param filterOnObjToSync
	 *            if any.
	 * @param isPhantom
	 *            whether the object is a phantom
	 */
	public VPLMIntegObjectSyncAdapterVPLM(BusinessObject objToSync,
			BusinessObject mappedToObjToSync, BusinessObject filterOnObjToSync,
			boolean isPhantom) {

		m_objToSync = objToSync;

		m_filetrOnObjToSync = filterOnObjToSync;

		m_mappedObjToSync = mappedToObjToSync;

		// set flags, we are in VPLM controlled mode
		m_isVPLMControlled = true;

		// The VPLM-controlled flag is set whatever the arguments. A null mappedToObjToSync makes
		// synchronize take the creation path.
		m_isPhantom = isPhantom;
	}

	/**
	 * Called by the framework and Recursive API.
	 * 
	 * @param previousObject
	 * @param relationshipIdentifier
	 * @param preWonRevisionsMap
	 * @param options
	 */
	@Override
	public Map synchronize(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject param, SyncReporter reporter,
			BusinessObject previousObject, Relationship relationshipIdentifier,
			Map<String, List<BusinessObject>> preWonRevisionsMap, Map options)
			throws MatrixException {
		VPLMIntegTraceUtil.trace(context,
				">>VPLMIntegObjectSyncAdapterVPLM.synchronize");

		// The output of sync
		Map syncResolution = new Hashtable();

		// Adapt parameters
		BusinessObject objToSync = m_objToSync;
		BusinessObject mappedObjToSync = m_mappedObjToSync;

		// Trap here
		if (!checkParentChildConfigurationStatus(context, m_objToSync,
				previousObject)) {
			// Checked before any change, so a configured child under an unconfigured parent fails
			// the whole sync. The message is added to the report and reused as the exception text.
			String message = SyncReporter
					.addMessageToReport(
							context,
							options,
							"emxVPLMSynchroStringResource",
							"emxVPLMSynchro.Error.ConfigChildUnderUnconfigParent",
							SyncReporter.getBOTNRString(m_objToSync),
							SyncReporter.getBOTNRString(previousObject));
			throw new MatrixException(message);
		}

		// A phantom gets no mapping lookup and no VPLM_CONTROLLED_OBJECT flag. Its mapped object
		// is deleted, or a message is reported, and the returned map stays empty.
		if (m_isPhantom) {
			// does the sync
			VPLMIntegVPLMPhantomSyncHelperAdapter phantomSyncHelper = new VPLMIntegVPLMPhantomSyncHelperAdapter();
			phantomSyncHelper.synchronize(context, reporter, options);
		} else {
			// get relationship to use between current object and previous
			// object
			Map mappedRelationshipData = param.getMappedTypeRelationAndPolicyInfo(context, false, objToSync, m_filetrOnObjToSync, "");
			String relationShoToUse = (String) mappedRelationshipData
					.get("RELATIONSHIP_NAME");

			// Get the utility node
			PLMxIntegUtilityModeler utilityModeler = null;

			try {
				// Any failure fetching the modeler is rethrown as MatrixException.
				utilityModeler = (PLMxIntegUtilityModeler) session
						.getModeler(PLMxIntegUtilityModeler.class.getName());
			} catch (Exception ex) {
				throw new MatrixException(ex);
			}

			// Nothing mapped in ENG yet means creation. The multi collab space check runs only
			// when enabled and may throw before anything is published.
			if (null == mappedObjToSync) {
				// Case where we have nothing in ENG - Creation
				// this call raises an exception if the multi collab space
				// check fails

				if (VPLMxIntegrationUtilities
						.doCheckMultiCollabSpaceSync(context)) {
					// RAISE EXCEPTION
					VPLMxIntegrationUtilities.checkMultiCollabSpaceSync(
							context, objToSync, options);
				}

				// Publish (special - managed by clone or normal mode based on
				// value).
				publish(context, session, param, utilityModeler, reporter,
						relationShoToUse, preWonRevisionsMap, syncResolution,
						options);
			} else {
				// synchronize the info
				synchronize(context, session, param, utilityModeler, reporter,
						relationShoToUse, syncResolution, options);
			}

			// Set for both creation and update, never for phantoms.
			syncResolution.put("VPLM_CONTROLLED_OBJECT", Boolean.TRUE);
		}

		VPLMIntegTraceUtil.trace(context,
				"<<VPLMIntegObjectSyncAdapterVPLM.synchronize");

		return syncResolution;
	}

	/**
	 * Called by the framework and Recursive API.
	 * 
	 * @param previousObject
	 * @param relationshipIdentifier
	 * @param alreadyWonRevisionsMap
	 */
	@Override
	public Map synchronizePreviousRevision(Context context,
			PLMCoreModelerSession session, VPLMIntegParamObject param,
			SyncReporter reporter, BusinessObject previousObject,
			Relationship relationshipIdentifier,
			Map<String, List<BusinessObject>> alreadyWonRevisionsMap,
			Map options, boolean isDeltaSync, PLMxReferenceEntity reference)
			throws MatrixException {

		// The output of sync
		Map syncResolution = null;

		// Only synchronize when the object is visible in the BOM
		boolean isVisibleInEBOM = VPMUtil.isVPLMBOVisibleInBOMApplicative(
				context, m_objToSync);
		// Returns null, not an empty map, when the object is not visible in the BOM, so callers
		// must accept null.
		if (isVisibleInEBOM) {
			syncResolution = synchronize(context, session, param, reporter,
					previousObject, relationshipIdentifier,
					alreadyWonRevisionsMap, options);
		}

		return syncResolution;
	}

	/**
	 * 
	 * @param context
	 * @param param
	 * @param utilityModeler
	 * @param reporter
	 * @param relationshipName
	 * @param syncResolution
	 * @param preWonRevisionsMap
	 * @param options
	 * @throws MatrixException
	 */
	private void publish(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject param, PLMxIntegUtilityModeler utilityModeler,
			SyncReporter reporter, String relationshipName,
			Map<String, List<BusinessObject>> preWonRevisionsMap,
			Map syncResolution, Map options) throws MatrixException {

		BusinessObject mappedObject = null;

		// does the sync - clone
		VPLMIntegCloneSyncHelperAdapter cloneSyncHelper = new VPLMIntegCloneSyncHelperAdapter();
		// A new clone of a published object is handled first. Revisions and plain publishing run
		// only when no clone was produced.
		mappedObject = cloneSyncHelper.synchClone(context, param, m_objToSync,
				relationshipName, reporter, options);

		if (null == mappedObject) {
			// With no filter, or a filter equal to the object, the current object is published.
			// Otherwise the filter revision is the starting point.
			String activeVersionId = (m_filetrOnObjToSync == null ? null
					: m_filetrOnObjToSync.getObjectId(context));
			String currentObjectId = m_objToSync.getObjectId(context);
			List revisionsSynchronized = null;

			// We work on filter (in this case it is a revision)
			if (null == activeVersionId
					|| activeVersionId.equals(currentObjectId)) {
				// We work on current
				// Publish revisions
				revisionsSynchronized = publishRevisions(context, session,
						param, utilityModeler, reporter, "VPLM",
						m_objToSync, preWonRevisionsMap, relationshipName,
						options);
			} else {
				// Publish revisions
				revisionsSynchronized = publishRevisions(context, session,
						param, utilityModeler, reporter, "VPLM",
						m_filetrOnObjToSync, preWonRevisionsMap,
						relationshipName, options);
			}
			// If no revision was synchronized, the object itself is published

			if (revisionsSynchronized.isEmpty()) {
				// Publish object
				Map results = publishObject(context, session, param,
						m_objToSync, m_filetrOnObjToSync, relationshipName,
						options, reporter);

				syncResolution.putAll(results);
			} else {
				// Entries are Map.Entry items whose key is the mapped business object; the first
				// one becomes the result.
				mappedObject = (BusinessObject) ((Map.Entry) revisionsSynchronized
						.get(0)).getKey();

				// open the object business object
				mappedObject.open(context);

				// Return the result
				syncResolution.put("MAPPED_BUSINESS_OBJECT", mappedObject);
				syncResolution.put("CLONE_OR_REVISION", Boolean.TRUE);
			}
		} else {
			// Return the result
			syncResolution.put("MAPPED_BUSINESS_OBJECT", mappedObject);
			syncResolution.put("CLONE_OR_REVISION", Boolean.TRUE);
		}
	}

	/**
	 * 
	 * @param context
	 * @param relationshipName
	 * @param syncResolution
	 * @param options
	 */
	private void synchronize(Context context, PLMCoreModelerSession session,
			VPLMIntegParamObject param, PLMxIntegUtilityModeler utilityModeler,
			SyncReporter reporter, String relationshipName,
			Map syncResolution, Map options) throws MatrixException {

		List mappedObjectList = null;

		// does the sync - clone
		VPLMIntegCloneSyncHelperAdapter cloneSyncHelper = new VPLMIntegCloneSyncHelperAdapter();
		BusinessObject mappedObject = cloneSyncHelper.synchClone(context,
				param, m_objToSync, relationshipName, reporter, options);

		if (null == mappedObject) {
			// Resync object
			if (m_filetrOnObjToSync != null) {
				// When a filter is set, revisions are resynchronized starting from the filter
				// revision rather than from the object.
				mappedObjectList = synchronizeRevisions(context, session,
						param, utilityModeler, reporter, "VPLM",
						m_filetrOnObjToSync, m_mappedObjToSync,
						relationshipName, options);
			} else {
				mappedObjectList = synchronizeRevisions(context, session,
						param, utilityModeler, reporter, "VPLM",
						m_objToSync, m_mappedObjToSync, relationshipName,
						options);
			}
		} else {
			// Return the result
			syncResolution.put("CLONE_OR_REVISION", Boolean.TRUE);
			syncResolution.put("MAPPED_BUSINESS_OBJECT", mappedObject);
		}

		if (null == mappedObject
				&& (null == mappedObjectList || mappedObjectList.isEmpty())) {
			// After a clone, mappedObjectList stays null and the clone entries put above are
			// kept as the result.
			Map results = synchronizeObject(context, session, param,
					m_objToSync, m_filetrOnObjToSync, m_mappedObjToSync, null,
					relationshipName, options, reporter);
			syncResolution.putAll(results);
		} else if (null != mappedObjectList) {
			syncResolution.put("CLONE_OR_REVISION", Boolean.TRUE);
			syncResolution.put("MAPPED_BUSINESS_OBJECT",
					((Map.Entry) mappedObjectList.get(0)).getKey());
		}
	}

	/**
	 * Helper Class.
	 */
	private class VPLMIntegCloneSyncHelperAdapter {

		/**
		 * Clone synchronization<br />
		 * 
		 * 
		 * @param context
		 * @param param
		 * @param business
		 * @param relationshipName
		 * @param reporter
		 * @param options
		 * 
		 * @return
		 * @throws MatrixException
		 */
		BusinessObject synchClone(Context context,
				VPLMIntegParamObject param, BusinessObject business,
				String relationshipName, SyncReporter reporter, Map options)
				throws MatrixException {
			VPLMIntegTraceUtil.trace(context,
					">>VPLMIntegVPLMSynchronizerBase.synchClone");
			BusinessObject mappedObject = null;

			StringBuffer publishedCloneId = new StringBuffer();
			boolean isANewClone = isANewCloneOfAPublishedObject(context,
					business, relationshipName, publishedCloneId);

			// Treated as a new clone only when a published origin exists and the object has no
			// previous major or minor revision.
			if (isANewClone) {
				// open connection of the published clone
				String publishedId = publishedCloneId.toString();
				if (!publishedId.isEmpty()) {
					BusinessObject publishedObject = new BusinessObject(
							publishedId);
					publishedObject.open(context);

					String matrixType = publishedObject.getTypeName();

					String name = MatrixUtil.getNameForCloneOrCreate(context,
							param, business, matrixType);

					// clone it to the mapped type
					mappedObject = MatrixUtil.cloneMatrixObject(context, name,
							publishedObject, business, options);
					mappedObject.update(context);
					publishedObject.update(context);
					// A clone counts once as created and once as processed; the attribute copy
					// below may add one update.
					reporter.incrNumCreated();
					reporter.incrNumProcessed();

					// connect the new clone to the business object using the
					// correct relationship
					VPLMxIntegrationUtilities.addRelationship(context,
							relationshipName, mappedObject.getObjectId(context),
							business.getObjectId());

					mappedObject.update(context);
					business.update(context);

					// as it was a clone, copy en attributes to it
					List updatedAttributes = MatrixUtil.copyAttributes(
							context, param, business, m_filetrOnObjToSync,
							mappedObject, false);

					if (!updatedAttributes.isEmpty()) {
						reporter.incrNumUpdated();

						// Create the message
						StringBuffer sCatAtt = new StringBuffer();
						for (String attributeName : (List<String>) updatedAttributes) {
							if (sCatAtt.length() > 0)
								sCatAtt.append(", ");

							// "[$][$]" matches a literal "$$", so "a$$b" is shown as "ab".
							sCatAtt.append(attributeName.replaceAll("[$][$]",
									""));
						}
						sCatAtt.append(' ');

						SyncReporter
								.addMessageToReport(
										SyncReporter.getMessage(
												context,
												"emxVPLMSynchroStringResource",
												"emxVPLMSynchro.Success.M1AttrUpdate",
												SyncReporter
														.getBOTNRString(mappedObject),
												sCatAtt.toString()), options);
					}
				}
			}

			VPLMIntegTraceUtil.trace(context,
					"<<VPLMIntegVPLMSynchronizerBase.synchClone");

			return mappedObject;
		}

		/**
		 * @param context
		 * @param business
		 * @param relationshipName
		 * @param publishedCloneId
		 * @return
		 * @throws MatrixException
		 */
		private boolean isANewCloneOfAPublishedObject(Context context,
				BusinessObject business, String relationshipName,
				StringBuffer publishedCloneId) throws MatrixException {
			boolean isANewClone = false;

			// check if it is a published clone that is the origin of that one
			String clonePublishedId = getCloneOriginPublishedId(context,
					business, relationshipName);

			if (clonePublishedId != null) {
				// Do not manage if a revision exist
				Stack previousRevisions = VPLMIntegRevisionUtil
						.getAllPreviousMajorRevisionIds(context, business);
				Stack previousMinorsRevision = VPLMIntegRevisionUtil
						.getAllPreviousMinorRevisionIds(context, business);

				if (previousRevisions.isEmpty() && previousMinorsRevision.isEmpty())
					isANewClone = true;

				// The id is appended even when revisions exist; the caller reads it only when true
				// is returned.
				publishedCloneId.append(clonePublishedId);
			}
			return isANewClone;
		}

		/**
		 * @param context
		 * @param business
		 * @param relationshipName
		 * @return
		 * @throws MatrixException
		 */
		@SuppressWarnings("unchecked")
		private String getCloneOriginPublishedId(Context context,
				BusinessObject business, String relationshipName)
				throws MatrixException {
			String publishedVPLMProductId = null;

			String cloneId = VPMUtil.getVPLMCloneInformation(context, business);
			// Empty clone information counts as none.
			if (cloneId != null && cloneId.length() > 0) {
				List publishedObjectIds = VPLMxIntegrationUtilities
						.getRelatedBusIds(context, cloneId, relationshipName,
								"to", null);
				// Exactly one related published object is needed; none or several means there is
				// no clone origin.
				if (publishedObjectIds.size() == 1) {
					publishedVPLMProductId = (String) publishedObjectIds.get(0);
				}
			}
			return publishedVPLMProductId;
		}
	}

	/**
	 * Helper class for phantoms
	 * 
	 */
	private class VPLMIntegVPLMPhantomSyncHelperAdapter {

		/**
		 * Phantom synchronization - the mapped object is deleted if any,
		 * otherwise a message is reported.<br />
		 * 
		 * 
		 * @param context
		 * @param reporter
		 * @param options
		 * @throws MatrixException
		 */
		void synchronize(Context context, SyncReporter reporter, Map options)
				throws MatrixException {
			// With nothing mapped, only a message is reported and nothing is deleted.
			if (null != m_mappedObjToSync) {
				deleteMappedObject(context, reporter, options);
			} else {
				String message = SyncReporter.getMessage(context,
						"emxVPLMSynchroStringResource",
						"emxVPLMSynchro.Success.PartNotVPMVisible",
						m_objToSync.getTypeName(), m_objToSync.getName(),
						m_objToSync.getRevision());
				SyncReporter.addMessageToReport(message, options);
			}
		}

		/**
		 * 
		 * @param context
		 * @param reporter
		 * @param options
		 * @throws MatrixException
		 */
		private void deleteMappedObject(Context context, SyncReporter reporter,
				Map options) throws MatrixException {
			// type name revision of the mapped object
			String sCat = m_mappedObjToSync.getTypeName() + ' '
					+ m_mappedObjToSync.getName() + ' '
					+ m_mappedObjToSync.getRevision();

			// Remove
			m_mappedObjToSync.remove(context);
			// Counted only after remove returns, so a failing remove skips both the count and the
			// message.
			reporter.incrNumDeleted();

			String message = SyncReporter.getMessage(context,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Success.M1BODeleted", sCat);
			SyncReporter.addMessageToReport(message, options);
		}
	}

	/**
	 * 
	 */
	@Override
	protected boolean isConfigured(Context context, BusinessObject business)
			throws MatrixException {

		boolean isConfigured = false;
		// The configuration context is checked only without a filter; with a filter the object is
		// never treated as configured.
		if (m_filetrOnObjToSync == null)
			isConfigured = hasConfigurationContext(context, business);

		return isConfigured;
	}

	@Override
	protected boolean isReleased(Context context) throws MatrixException {
		// VPLM controlled objects are never reported as released.
		return false;
	}

	/**
	 * VPLM controlled objects are always synchronizable.
	 * 
	 * @param ctx
	 * @param bPublish
	 * @param sDirection
	 * @param _partStateMapping
	 * 
	 * @return
	 * @throws MatrixException
	 */
	@Override
	public boolean isObjectSynchronizable(Context ctx, boolean bPublish,
			String sDirection, String[] _partStateMapping)
			throws MatrixException {
		// All arguments are ignored.
		return true;
	}
}
