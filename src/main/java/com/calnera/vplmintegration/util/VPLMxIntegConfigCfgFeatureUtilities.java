package com.calnera.vplmintegration.util;

import com.lanvebex.vplm.config.entities.PLMxCfgCategoryEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgCategoryUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgEnvironment;
import com.lanvebex.vplm.config.entities.PLMxCfgOptionEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationUsageEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgSpecificationValueEntity;
import com.lanvebex.vplm.config.entities.PLMxCfgVariabilitySpaceEntity;
import com.lanvebex.vplm.config.interfaces.IConfigLoadingServices;
import com.lanvebex.vplm.config.interfaces.IConfigOperations;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Static helpers that check and publish a Feature List tree into VPLM configuration objects. A
 * single-selection Marketing parent becomes a Specification with Specification Values. A
 * multiple-selection parent becomes a Category with Options. syncMap collects report entries and
 * the "_confFeatSize" counter, and refSyncMap keeps the VPLM entity of each business object
 * handled in the run.
 */
public class VPLMxIntegConfigCfgFeatureUtilities {
	/**
	 * This is a mutable flag shared by reference through the recursive calls. A caller reads it
	 * right after a child call returns and then resets it, so it must be false before each child
	 * call.
	 */
	public static class FeatureState {
		public boolean isLeaf = false;
	}

	/**
	 * Check the technical point before the publication of a Feature List's
	 * Feature.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            Feature List business object id.
	 * @param parentId
	 *            parent Configuration Feature id.
	 * @param parentFeatureId
	 *            parent Feature List id.
	 * @param state
	 *            set to leaf when the checked feature has no child.
	 * @param publishedParentId
	 *            id of the nearest already published parent, or empty.
	 */

	public static void checkCfgFeatureListInProductLineModelTree(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, String parentId, String parentFeatureId,
			FeatureState state, String publishedParentId) throws MatrixException {
		// Entry and exit are traced with the same text. The finally block traces the exit even
		// when a check throws.
		VPLMIntegTraceUtil.trace(context, "VPLMxIntegConfigCfgFeatureUtilities.checkCfgFeatureListInProductLineModelTree");

		try {
			// Search the related Configuration Feature
			String configFeatureId = VPLMxIntegConfigUtilities
					.runMQLCommand(context, "print bus " + busId + " select relationship[Feature List To].to.id dump;");

			// Read Feature Type, Minimum and Maximum quantity value from Feature List
			String featureAttrs = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + busId
					+ " select attribute[Feature Type] attribute[Minimum Quantity] attribute[Maximum Quantity] dump % terse;");
			// The three values come back separated by "%". StringTokenizer skips empty tokens, so
			// an empty attribute yields no token. The following values then shift left, and the
			// last nextToken throws NoSuchElementException instead of MatrixException.
			StringTokenizer tokenizer = new StringTokenizer(featureAttrs, "%");
			String featureType = tokenizer.nextToken();
			String minQuantity = tokenizer.nextToken();
			String maxQuantity = tokenizer.nextToken();

			// If the Feature List Feature is of "None" type
			if ("None".equals(featureType)) {
				// A "None" Feature without any child is a leaf
				String childRels = VPLMxIntegConfigUtilities.runMQLCommand(context,
						"expand bus " + configFeatureId + " relationship \"Feature List From\" select relationship dump % terse recordsep &&;");
				// A "None" feature never recurses. Its children, if any, are not checked, and it
				// becomes a leaf only when it has no Feature List From relationship at all.
				if (childRels.length() <= 0) {
					state.isLeaf = true;
				}

			} else {

				// Only publishable Configuration Feature types are accepted
				List types = new ArrayList(5);
				types.add("Configuration Feature");

				VPLMxIntegConfigUtilities.createPublishableTypeList(context, "Configuration Feature", types);
				String typeofFeature = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + configFeatureId + " select type dump % terse;");

				// MQL output ends with a newline, which is removed before the type is looked up in
				// the publishable list.
				if (!types.contains(typeofFeature.replaceAll("\n", ""))) {
					// A non-publishable type is accepted only at the top of the tree. In that case
					// the method returns at once and none of its children are checked.
					if (!parentId.isEmpty()) {
						throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.InvalidType",
								new String[] { VPLMxIntegConfigUtilities.getBOName(context, configFeatureId) }));
					} else {
						// the top feature in the tree does not need to be
						// checked
						return;
					}
				}

				// This compares strings, not numbers. Only the exact text "1.0" passes; "1" or
				// "1.00" is rejected.
				if (!("1.0").equals(minQuantity)) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.InvalidMinQuantity",
							new String[] { VPLMxIntegConfigUtilities.getFeatureNameFromFeatureList(context, busId) }));
				}

				if (!("1.0").equals(maxQuantity)) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.InvalidMaxQuantity",
							new String[] { VPLMxIntegConfigUtilities.getFeatureNameFromFeatureList(context, busId) }));
				}

				// Check all sub features relations
				String childRels = VPLMxIntegConfigUtilities.runMQLCommand(context, "expand bus " + configFeatureId
						+ " relationship \"Feature List From\" select relationship dump % terse recordsep &&;");

				// No children leaf Features found
				if (childRels.length() <= 0) {
					state.isLeaf = true;

					// A top-level feature without children skips every compatibility and
					// publication check.
					if (!parentId.isEmpty()) {
						String parentFeatureType = "";
						String featureSelectionType = "";
						if (!parentId.isEmpty()) {
							// check Feature Selection type compatibility
							// It must be
							// is same type (technical, marketing) as his parent
							// and also has a compatible Selection type.
							String parentAttrs = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + parentFeatureId
									+ " select attribute[Feature Type] attribute[Feature Selection Type] dump % terse;");
							tokenizer = new StringTokenizer(parentAttrs, "%");
							parentFeatureType = tokenizer.nextToken();
							featureSelectionType = tokenizer.nextToken();

							// The leaf's Feature Type must equal the Feature Type of the parent
							// Feature List. Every later comparison uses parentFeatureType, which
							// is therefore the leaf's own type too.
							if (!parentFeatureType.equals(featureType)) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.InvalidFeatureType",
										new String[] { VPLMxIntegConfigUtilities.getBOName(context, configFeatureId) }));
							}

						}

						// Technical and Manufacturing parents accept only the two
						// multiple-selection types. Marketing parents may use any selection type
						// here, and their choice is checked against VPLM only when both sides are
						// already published.
						if ("Technical".equals(parentFeatureType) || "Manufacturing".equals(parentFeatureType)) {
							if (!("Must Select At Least One".equals(featureSelectionType)
									|| "May Select One Or More".equals(featureSelectionType))) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_USR_SELECTION_INVALID,
										new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId) }));
							}
						}

						String toRels = VPLMxIntegConfigUtilities.runMQLCommand(context, "expand bus " + configFeatureId
								+ " relationship \"Feature List To\" select relationship dump % terse recordsep &&;");

						// this block checks that all features pointing on the
						// feature have the same "Feature Type" value as the
						// feature
						if (toRels.length() > 1) {
							// The record separator is "&&", but StringTokenizer treats each '&' as
							// a delimiter, so "&&" acts like a single '&'. The trailing "%" before
							// each separator is removed so that the text after the last '%' is the
							// id rather than an empty string. For example, "x%y%A%&&x%y%B%&&"
							// becomes the tokens "x%y%A" and "x%y%B", which yield the ids A and B.
							toRels = toRels.replaceAll("%&&", "&&");
							tokenizer = new StringTokenizer(toRels, "&&");
							while (tokenizer.hasMoreElements()) {
								String toFeatureList = tokenizer.nextToken();
								// The text after the last '%' of each record is taken as the
								// Feature List id.
								String toFLId = toFeatureList.substring(toFeatureList.lastIndexOf('%') + 1);

								// we do not check against the FeatureList busId
								// passed as a parameter
								if (!toFLId.equals(busId)) {
									String tofToType = VPLMxIntegConfigUtilities.runMQLCommand(context,
											"print bus " + toFLId + " select attribute[Feature Type] dump % terse;");
									// Only the first "%"-separated value is used, with its newline
									// removed. Every other Feature List pointing to this feature
									// must carry the same Feature Type.
									String toToType = (new StringTokenizer(tofToType, "%")).nextToken().replaceAll("\n", "");

									// if the features do not have the same
									// Feature Type, we throw an exception
									if (!toToType.equals(parentFeatureType)) {
										throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.DualFeatureType",
												new String[] { VPLMxIntegConfigUtilities.getBOName(context, configFeatureId), parentFeatureType }));
									}
								}
							}
						}

						// retrieve "Published from Feature" business objects
						ArrayList listOfChildrenRefs = new ArrayList(1);
						ArrayList listOfParentRefs = new ArrayList(1);

						List childRefTypes = new ArrayList(1);
						List parentRefTypes = new ArrayList(1);

						List childRefIds = new ArrayList(1);
						List parentRefIds = new ArrayList(1);

						String refName = null;

						// is the Feature List already published in VPLM as a
						// leaf
						boolean childPublished = VPLMxIntegConfigUtilities.isBOPublished(context, configFeatureId, listOfChildrenRefs, childRefIds, childRefTypes);
						// The lists are filled by isBOPublished. Index 0 is read below only after
						// it returned true for that object.
						boolean parentPublished = VPLMxIntegConfigUtilities.isBOPublished(context, parentId, listOfParentRefs, parentRefIds, parentRefTypes);

						// the Feature is already published while the parent is
						// not
						if (childPublished && !parentPublished) {
							// A leaf already in VPLM must hang under a parent that is also in
							// VPLM.
							throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.DualFather",
									new String[] { VPLMxIntegConfigUtilities.getBOName(context, configFeatureId) }));
						}

						if (parentPublished) {
							// retrieve the reference's type
							refName = (String) parentRefTypes.get(0);

							// A parent already projected as an Option or a Specification Value is
							// a port, so it cannot hold children.
							if (IRPCNaming.TYPE_PLMCFG_OPTION.equals(refName) || IRPCNaming.TYPE_PLMCFG_SECIFICATION_VALUE.equals(refName)) {
								// the parent is published in VPLM as a Port
								// ==> FORBIDDEN
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.PreviouslyPort",
										new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId) }));
							}
						}
						if (childPublished) {
							// retrieve the reference's type
							refName = (String) childRefTypes.get(0);

							// A child already projected as a Specification or a Category is a
							// reference, so it cannot become a leaf value.
							if (IRPCNaming.TYPE_PLMCFG_SPECIFICATION.equals(refName) || IRPCNaming.TYPE_PLMCFG_CATEGORY.equals(refName)) {
								// the child is published in VPLM as a
								// Reference
								// ==> FORBIDDEN
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.PreviouslyRef",
										new String[] { VPLMxIntegConfigUtilities.getBOName(context, configFeatureId) }));
							}
						}
						// A published ancestor must be the leaf's direct parent. For example, if
						// the top feature is published and the tree is top -> middle -> leaf, the
						// check fails on the leaf because publishedParentId is top while parentId
						// is middle.
						if ((!publishedParentId.isEmpty()) && (!publishedParentId.equals(parentId))) {
							throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.PublishedParent",
									new String[] { VPLMxIntegConfigUtilities.getBOName(context, publishedParentId) }));
						}

						// When both are published, the child's VPLM port must be owned by the
						// parent's VPLM reference. The parent's reference type must also fit the
						// selection type: single selection needs a Specification, and multiple
						// selection needs a Category.
						if (childPublished && parentPublished) {

							String parentRefName = (String) parentRefTypes.get(0);

							// Get the Reference entity parent
							refName = (String) parentRefIds.get(0);
							if (null == refName || refName.trim().isEmpty()) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
							}
							BusinessObject refBus = new BusinessObject(refName);
							refBus.open(context);
							try {
							PLMxReferenceEntity parentReference = VPMUtil.loadVPLMReference(context, pLMCoreModelerSession, refBus);
							if (null == parentReference) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
							}

							// Get the Port entity child
							String portName = (String) childRefIds.get(0);
							if (null == portName || portName.trim().isEmpty()) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));
							}
							BusinessObject portBus = new BusinessObject(portName);
							portBus.open(context);
							try {
							PLMxPortEntity childPort = VPMUtil.loadVPLMPort(context, pLMCoreModelerSession, portBus);
							if (null == childPort) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));
							}
							/*
							 * the Port is owned by another Reference than the
							 * one used as a parent ==> FORBIDDEN
							 */
							if (!childPort.getOwner().equals(parentReference.getPLMIdentifier())) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.DualFather",
										new String[] { VPLMxIntegConfigUtilities.getBOName(context, configFeatureId) }));
							}

							/* Marketing Feature type */
							if ("Marketing".equals(parentFeatureType)) {
								// Each error message lists the other pair of selection types as
								// its arguments.
								if ("Must Select Only One".equals(featureSelectionType)
										|| "May Select Only One".equals(featureSelectionType)) {
									// a single selection can only be under a
									// Specification
									if (!IRPCNaming.TYPE_PLMCFG_SPECIFICATION.equals(parentRefName)) {
										throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
												VPLMIntegrationConstants.NlsKey.CFG_ERR_USR_SELECTION_INVALID_VPM,
												new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId), "Must Select At Least One",
														"May Select One Or More" }));
									}
								} else if ("Must Select At Least One".equals(featureSelectionType)
										|| "May Select One Or More".equals(featureSelectionType)) {
									// category only can be under a Category
									if (!IRPCNaming.TYPE_PLMCFG_CATEGORY.equals(parentRefName)) {
										throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
												VPLMIntegrationConstants.NlsKey.CFG_ERR_USR_SELECTION_INVALID_VPM,
												new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId), "Must Select Only One",
														"May Select Only One" }));
									}
								} else {
									throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_USR_SELECTION_UNKNOWN));
								}
								// Technical or Manufacturing Feature type
							} else if ("Technical".equals(parentFeatureType) || "Manufacturing".equals(parentFeatureType)) {
								// Single-selection Technical and Manufacturing parents were
								// already rejected earlier, so only the multiple-selection case is
								// tested here.
								if ("Must Select At Least One".equals(featureSelectionType)
										|| "May Select One Or More".equals(featureSelectionType)) {
									// category only can be under a Category
									if (!IRPCNaming.TYPE_PLMCFG_CATEGORY.equals(parentRefName)) {
										throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context,
												VPLMIntegrationConstants.NlsKey.CFG_ERR_USR_SELECTION_INVALID_VPM,
												new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId), "Must Select Only One",
														"May Select Only One" }));
									}
								}
							} else {
								// An unknown Feature Type was found
								throw new MatrixException(
										VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.UnknownFeatureType", new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId) }));
							}

							} finally {
								portBus.close(context);
							}
							} finally {
								refBus.close(context);
							}
						}
					}
				} else {
					// There at least one sub Feature
					String specificationPublishedId = publishedParentId;

					// Only the first published feature on the path from the top is kept. Once
					// publishedParentId is non-empty, a deeper published feature does not replace
					// it. A leaf later requires this id to equal its direct parent.
					if (specificationPublishedId.isEmpty() && VPLMxIntegConfigUtilities.isBOPublished(context, configFeatureId, null, null, null)) {
						specificationPublishedId = configFeatureId;
					}

					// 1 = one level children
					// 2 = two level children
					int level = 0;

					// Check recursively all the branch of the feature
					childRels = childRels.replaceAll("%&&", "&&");
					// This uses the same splitting as the Feature List To check: each record runs
					// up to a '&' and the child id is the text after its last '%'. A record
					// without '%' gives lastIndexOf -1, so the whole token is used.
					tokenizer = new StringTokenizer(childRels, "&&");
					while (tokenizer.hasMoreElements()) {
						String childRel = tokenizer.nextToken();
						String childId = childRel.substring(childRel.lastIndexOf('%') + 1);

						// The child is checked with this Configuration Feature as its parent and
						// this Feature List as its parent Feature List. The nearest published
						// ancestor found so far is passed down unchanged.
						checkCfgFeatureListInProductLineModelTree(context, pLMCoreModelerSession, childId, configFeatureId, busId, state, specificationPublishedId);

						// If the end of branch was reached
						if (state.isLeaf) {
							// The sibling rule enforced here is that all children of one feature
							// must be of the same kind. If the first child is a leaf, level
							// becomes 2 and a later non-leaf sibling throws. If the first child is
							// a non-leaf, level becomes 1 and a later leaf sibling throws. For
							// example, children leaf, leaf pass, but leaf, branch fails and so
							// does branch, leaf.
							if (level == 1) {
								// Second branch level reach the end ==>
								// FORBIDDEN
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.InvalidTreeLevel", null));
							} else {
								// The flag is reset because state is shared by reference with the
								// recursive calls. Without the reset, the next sibling, and then
								// this feature's own caller, would still see a leaf.
								level = 2;
								state.isLeaf = false;
							}
						} else if (level == 2) {
							// Third branch level reach ==> FORBIDDEN
							throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.InvalidTreeLevel", null));
						} else {
							// Second branch level reach
							level = 1;
						}
					}
				}
			}
		} finally {
			VPLMIntegTraceUtil.trace(context, "VPLMxIntegConfigCfgFeatureUtilities.checkCfgFeatureListInProductLineModelTree");
		}

	}

	/**
	 * Publish Feature recursively.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            Feature List business object id.
	 * @param parentId
	 *            parent Configuration Feature id.
	 * @param parentFeatureId
	 *            parent Feature List id.
	 * @param configEnv
	 *            Environment object.
	 * @param state
	 *            set to leaf when the feature is not published.
	 * @param publishedParentId
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @param paramMap
	 * @param alreadyProcessedBusIds
	 *            ids of the business objects already processed.
	 * @return true if a leaf was synchronized.
	 */

	public static boolean synchCfgFeatureListInProductLineModelTree(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, String parentId, String parentFeatureId,
			PLMxCfgEnvironment configEnv, FeatureState state, String publishedParentId, Map syncMap, Map refSyncMap, VPLMIntegParamObject paramMap, List<String> alreadyProcessedBusIds)
			throws MatrixException {

		boolean toReturn = false;
		// The Feature Type is read without "terse", and only the exact value "None" stops the
		// publication.
		String busType = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + busId + " select attribute[Feature Type] dump;");
		// A "None" feature is reported as a leaf and returns false. Its children are never
		// visited, and its Configuration Feature is never looked up.
		if ("None".equals(busType)) {
			// This is a feature that we do not publish in VPLM, so we do not do
			// anything and return
			state.isLeaf = true;
			return toReturn;
		}
		// Search the related Configuration Feature
		String configFeatureId = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + busId + " select relationship[Feature List To].to.id dump;");

		List types = new ArrayList(5);
		types.add("Configuration Feature");

		VPLMxIntegConfigUtilities.createPublishableTypeList(context, "Configuration Feature", types);
		String typeofFeature = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + configFeatureId + " select  type dump % terse;");
		// a top feature of a non publishable type is not synchronized
		if (!types.contains((new StringTokenizer(typeofFeature, "%")).nextToken().replaceAll("\n", "")) && parentId.isEmpty()) {
			// Only a top-level feature of a non-publishable type is skipped. With a parent, the
			// type is not rejected here.
			return false;
		}
		// becomes false as soon as one child is not a leaf
		boolean allChildrenLeaves = true;
		// Check all sub features relations
		String childRels = VPLMxIntegConfigUtilities.runMQLCommand(context, "expand bus " + configFeatureId
				+ " relationship \"Feature List From\" select relationship dump % terse recordsep &&;");

		// No children leaf Features found
		if (childRels.isEmpty()) {
			// A feature without children publishes itself as an Option or Specification Value
			// under its parent. The parent is created or updated first, as a Category or
			// Specification. This path does not set state.isLeaf.
			toReturn = synchCfgFeatureLeafInProductLineModelTree(context, pLMCoreModelerSession, configFeatureId, parentId, parentFeatureId, configEnv, syncMap, refSyncMap, paramMap,
					alreadyProcessedBusIds);

		} else {
			String childRelsDelimited = childRels.replaceAll("%&&", "&&");
			StringTokenizer st = new StringTokenizer(childRelsDelimited, "&&");
			while (st.hasMoreElements()) {
				String childRel = st.nextToken();
				String childId = childRel.substring(childRel.lastIndexOf('%') + 1);

				// toReturn is overwritten by each child, so after the loop it holds the result of
				// the last child only, unless the parent is published again below.
				toReturn = synchCfgFeatureListInProductLineModelTree(context, pLMCoreModelerSession, childId, configFeatureId, busId, configEnv, state, publishedParentId, syncMap, refSyncMap,
						paramMap, alreadyProcessedBusIds);
				if (!state.isLeaf) {
					allChildrenLeaves = false;
				}
				// The reset lets the next child report its own leaf state. Only the "None" early
				// return sets the flag in this method, so allChildrenLeaves stays true only when
				// every child is a "None" feature.
				state.isLeaf = false;
			}
			// Here every child was a "None" feature and nothing was published for them, so this
			// feature is published as a leaf under its own parent.
			if (allChildrenLeaves) {
				// synch the parent since all of its children are leaves
				toReturn = synchCfgFeatureLeafInProductLineModelTree(context, pLMCoreModelerSession, configFeatureId, parentId, parentFeatureId, configEnv, syncMap, refSyncMap, paramMap,
						alreadyProcessedBusIds);
			}
		}

		return toReturn;
	}

	/**
	 * Publish Feature Leaf.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            Configuration Feature id of the leaf.
	 * @param parentId
	 *            parent Configuration Feature id.
	 * @param parentFeatureId
	 *            parent Feature List id.
	 * @param configEnv
	 *            Environment object.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @param paramMap
	 * @param alreadyProcessedBusIds
	 *            ids of the business objects already processed.
	 * @return true if the leaf was synchronized.
	 */

	public static boolean synchCfgFeatureLeafInProductLineModelTree(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, String parentId, String parentFeatureId,
			PLMxCfgEnvironment configEnv, Map syncMap, Map refSyncMap, VPLMIntegParamObject paramMap, List<String> alreadyProcessedBusIds) throws MatrixException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegSynchronizerBase.synchCfgFeatureLeafInProductLineModelTree");

		boolean toReturn = false;

		// A leaf without parent is not published
		if (parentId.isEmpty()) {
			// A top-level feature has no container to be published into, so it returns false.
			return toReturn;
		}

		String featureType = "";
		String featureSelectionType = "";

		// read the Feature Type and Selection Type of the parent Feature List
		String parentAttrs = VPLMxIntegConfigUtilities.runMQLCommand(context,
				"print bus " + parentFeatureId + " select attribute[Feature Type] attribute[Feature Selection Type] dump % terse;");
		// The Feature Type and Selection Type of the parent Feature List decide which pair of VPLM
		// objects is created. Only the second value has its newline removed.
		StringTokenizer tokenizer = new StringTokenizer(parentAttrs, "%");
		featureType = tokenizer.nextToken();
		featureSelectionType = tokenizer.nextToken().replaceAll("\n", "");

		if ("Marketing".equals(featureType)) {
			if ("Must Select Only One".equals(featureSelectionType)
					|| "May Select Only One".equals(featureSelectionType)) {
				// The parent is synchronized first because the Specification Value is created
				// inside the returned Specification.
				PLMxCfgSpecificationEntity specificationEntity = synchCfgFeatureSpecification(context, pLMCoreModelerSession, parentFeatureId, parentId, syncMap, configEnv, refSyncMap,
						paramMap, alreadyProcessedBusIds);

				// 1. Entity creation error
				if (null == specificationEntity) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_SYNC_SPECIFICATION));
				}

				// must be under a Specification
				synchCfgFeatureSpecificationValue(context, pLMCoreModelerSession, busId, syncMap, specificationEntity, refSyncMap, alreadyProcessedBusIds);

				toReturn = true;

			} else if ("Must Select At Least One".equals(featureSelectionType)
					|| "May Select One Or More".equals(featureSelectionType)) {
				// The parent is synchronized first because the Option is created inside the
				// returned Category.
				PLMxCfgCategoryEntity parentCatgEntity = synchCfgFeatureCategory(context, pLMCoreModelerSession, parentFeatureId, parentId, configEnv, syncMap, refSyncMap, paramMap,
						alreadyProcessedBusIds);

				// 2. Entity creation error
				if (null == parentCatgEntity) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_SYNC_CATEGORY));
				}
				// must be under a Category
				synchCfgFeatureOption(context, pLMCoreModelerSession, busId, parentCatgEntity, syncMap, refSyncMap, alreadyProcessedBusIds);

				toReturn = true;

			} else {
				throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_USR_SELECTION_UNKNOWN));
			}
		}
		// Technical or Manufacturing Feature type
		else if ("Technical".equals(featureType) || "Manufacturing".equals(featureType)) {
			if ("Must Select At Least One".equals(featureSelectionType)
					|| "May Select One Or More".equals(featureSelectionType)) {
				PLMxCfgCategoryEntity parentCatgEntity = synchCfgFeatureCategory(context, pLMCoreModelerSession, parentFeatureId, parentId, configEnv, syncMap, refSyncMap, paramMap,
						alreadyProcessedBusIds);

				// 3. Entity creation error
				if (null == parentCatgEntity) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_SYNC_CATEGORY));
				}
				// must be under a Category
				synchCfgFeatureOption(context, pLMCoreModelerSession, busId, parentCatgEntity, syncMap, refSyncMap, alreadyProcessedBusIds);

				toReturn = true;

			} else {
				// A single-selection Technical or Manufacturing parent has no VPLM mapping, so it
				// is rejected.
				throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_USR_SELECTION_INVALID,
						new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId) }));
			}
		} else {
			// An unknown Feature Type was found
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.UnknownFeatureType",
					new String[] { VPLMxIntegConfigUtilities.getBOName(context, parentId) }));
		}

		return toReturn;
	}

	/**
	 * Synchronize a VPLM VPLMCfgSpecification.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            Feature List id holding the sequence order.
	 * @param parentId
	 *            The Configuration Feature published as specification.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param configEnv
	 *            The current environment object.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @param paramMap
	 * @param alreadyProcessedBusIds
	 *            ids of the business objects already processed.
	 * @return the specification.
	 */

	public static PLMxCfgSpecificationEntity synchCfgFeatureSpecification(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, String parentId, Map syncMap,
			PLMxCfgEnvironment configEnv, Map refSyncMap, VPLMIntegParamObject paramMap, List<String> alreadyProcessedBusIds) throws MatrixException {

		// The business object opened here is parentId, the Configuration Feature. busId is only
		// used to read the Sequence Order of its Feature List From relationship.
		BusinessObject bo = new BusinessObject(parentId);
		bo.open(context);

		PLMxCfgSpecificationEntity toReturn = null;
		try {
		// Siblings share the same parent. The first sibling creates or updates the Specification,
		// and later siblings in the same run rebuild it from refSyncMap.
		if (!alreadyProcessedBusIds.contains(parentId)) {
			// specification not already published
			// Try to find the VPLM projection
			List relIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, parentId, "VPLM Projection", "from",
					(String) null);

			// With no VPLM Projection, the Specification is created, instantiated in the
			// Variability Space and counted. Otherwise, only the first projection found is used.
			if (relIds.isEmpty()) {
				// Projection does not exist --> create the Specification entity
				// as well as its reference
				toReturn = createVPLMSpecification(context, pLMCoreModelerSession, busId, bo, configEnv, syncMap, refSyncMap);

			} else {
				String relId = (String) relIds.get(0);

				BusinessObject relBo = new BusinessObject(relId);
				relBo.open(context, true);

				// The returned flag only drives the report entry and the counter. The projection
				// is loaded and registered in refSyncMap whether or not anything changed.
				boolean updated = VPLMxIntegConfigUtilities.copyAttributestoVPLMConfigRef(context, pLMCoreModelerSession, paramMap, bo, relBo, null, false);

				PLMxReferenceEntity ref = VPMUtil.loadVPLMReference(context, pLMCoreModelerSession, relBo);
				// This entry must be stored before the id is added to alreadyProcessedBusIds,
				// because the repeat path casts the entity read back from refSyncMap.
				MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", ref, false));
				if (updated) {

					MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", ref, false));

					VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource",
							"emxVPLMSynchroCfg.Info.SpecificationUpdated", (String) ref.getAttributes().get("PLM_ExternalID"));

					// The counter is created on first use. For example, with no key it becomes 1,
					// and with 4 it becomes 5.
					Integer nbItems = (Integer) syncMap.get("_confFeatSize");
					if (nbItems != null) {

						nbItems = nbItems.intValue() + 1;

					} else {

						nbItems = 1;
					}

					syncMap.put("_confFeatSize", nbItems);
				}

				// create VPLM Configuration Specification as usage of the
				// reference
				toReturn = new PLMxCfgSpecificationEntity(ref);

				// The existing instance of the specification in the VS gets its
				// tree order updated; otherwise a new usage is created.

				boolean instanceFound = false;

				// 1. Find the Variability Space
				PLMxCfgVariabilitySpaceEntity vs = configEnv.getVS();

				if (null == vs) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
				} else {
					MQLCommand mqlCmd = new MQLCommand();
					String vpmVS = vs.getName();

					// All revisions ("*") of the Variability Space with this name are searched.
					// The selected id is the last "%"-field of each "$"-separated record.
					boolean ok = mqlCmd.executeCommand(context, "temp query bus $1 $2 $3 select $4 dump $5 recordsep $6", new String[] { IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE,
							vpmVS, "*", "id", "%", "$" });
					if (ok) {
						String allPLMObjects = mqlCmd.getResult();
						StringTokenizer plmst = new StringTokenizer(allPLMObjects, "$");
						while (plmst.hasMoreElements()) {
							String vs_id = plmst.nextToken();
							vs_id = vs_id.substring(vs_id.lastIndexOf('%') + 1);

							// get associated Projection and Instances
							ok = mqlCmd.executeCommand(context, "print bus $1 select $2 $3 dump $4", new String[] { vs_id, "relationship[" + IRPCNaming.REL_PLMINSTANCE + "].to.id",
									"relationship[" + IRPCNaming.REL_PLMINSTANCE + "].id", "%" });

							if (ok) {
								String params = mqlCmd.getResult();
								// Two selectables are read over the same instance relationships,
								// dumped with "%".
								String[] allparams = params.split("%");

								// The two selectables were dumped with "%" into one line: first
								// every instance target id, then every instance connection id, in
								// the same order. So field i pairs with field length/2 + i. For
								// example, "T1%T2%C1%C2" has length 4, so T1 pairs with C1 and T2
								// with C2. An empty result splits into one empty field, 1 / 2 is
								// 0, and the loop does not run.
								for (int i = 0; i < allparams.length / 2; i++) {
									String toId = allparams[i];
									String connId = allparams[allparams.length / 2 + i];

									BusinessObject refBO = new BusinessObject(toId);
									refBO.open(context);

									// Create a Reference Entity object based
									// on the
									// "to" value.
									PLMxReferenceEntity toRef = VPMUtil.loadVPLMReference(context, pLMCoreModelerSession, refBO);
									refBO.close(context);

									if (null == toRef) {
										throw new MatrixException(
												VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
									}

									// References are matched by PLM identifier, not by business
									// object id.
									if (ref.getPLMIdentifier().equals(toRef.getPLMIdentifier())) {
										instanceFound = true;
										String treeOrderVPM = null;

										// Compare Sequence orders
										String treeOrderReq = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump", new String[] { busId,
												"relationship[Feature List From].attribute[Sequence Order]" });
										Double treeOrderVPMDbl = 0.0;
										// Double.valueOf ignores surrounding whitespace, so a
										// trailing newline does not matter and "2" equals "2.0".
										// An empty Sequence Order throws NumberFormatException
										// rather than MatrixException.
										Double treeOrderReqDbl = Double.valueOf(treeOrderReq);

										treeOrderVPM = VPLMxIntegConfigUtilities.runMQLCommand(context, "print connection $1 select $2 dump $3;",
												new String[] { connId, "attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER + "]", "%" });
										treeOrderVPMDbl = Double.valueOf(treeOrderVPM);

										// The tree order is rewritten only when the two values
										// differ numerically. A matching instance with the same
										// order still counts as found.
										if (!treeOrderVPMDbl.equals(treeOrderReqDbl)) {
											PLMxRefInstanceEntity refInstance = null;

											refInstance = VPMUtil.loadVPLMInstance(context, pLMCoreModelerSession, connId, VPLMxIntegConfigUtilities.runMQLCommand(context,
													"print connection $1 select $2 dump $3", new String[] { connId,
															VPLMIntegrationEnvVariable.isNativePIDLIDActivate() ? "physicalid"
																	: VPLMIntegrationConstants.SEL_ATT_VPM_PHYSICALID,
															"%" }));

											if (null == refInstance) {
												throw new MatrixException(
														VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
											}
											PLMxIntegUtilityModeler utilityModeler;
											try {
												utilityModeler = (PLMxIntegUtilityModeler) (Object) pLMCoreModelerSession
														.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
											} catch (Exception e) {
												// Session creation error
												throw new MatrixException(
														VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
											}

											// Try to update the sequence
											// order
											try {
												// The Sequence Order string is passed as read, not
												// as the parsed double.
												utilityModeler.updateTreeOrder(refInstance, treeOrderReq);
											} catch (Exception e) {
												throw new MatrixException(
														VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
											}

											VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource",
													"emxVPLMSynchroCfg.Info.SpecificationUpdated",
													(String) ref.getAttributes().get("PLM_ExternalID"));

											// In any case, it is an update
											Integer nbItems = (Integer) syncMap.get("_confFeatSize");
											if (nbItems != null) {

												nbItems = nbItems.intValue() + 1;

											} else {

												nbItems = 1;
											}

											syncMap.put("_confFeatSize", nbItems);
										}
									}

								}

							}

						}
					}
				}

				// A new usage is created only if no revision of this Variability Space already
				// instantiates the reference.
				if (!instanceFound) {
					// The specification has to be instantiated in the VS.

					// 2. Create a new VPLMCfgSpecificationUsage link inside
					// the VS
					IConfigOperations iConfigOperations = null;
					try {
						iConfigOperations = (IConfigOperations) pLMCoreModelerSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
					} catch (Exception mxIntegException) {
						// Session creation error
						throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
					}

					if (null == iConfigOperations)
						throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

					Hashtable<String, Object> attributes = new Hashtable<String, Object>();
					PLMxCfgSpecificationUsageEntity specificationUsageEntity = iConfigOperations.createSpecificationUsage(pLMCoreModelerSession, configEnv, toReturn, attributes);

					if (specificationUsageEntity == null) {
						// 3. Specification usage creation error
						throw new MatrixException(
								VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchCategoryUsageFailed", null));
					}

					// The new usage gets the Sequence Order of the Feature List From relationship
					// on busId.
					String treeOrderReq = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump",
							new String[] { busId, "relationship[Feature List From].attribute[Sequence Order]" });

					PLMxIntegUtilityModeler utilityModeler;
					try {
						utilityModeler = (PLMxIntegUtilityModeler) (Object) pLMCoreModelerSession
								.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
					} catch (Exception e) {
						// Session creation error
						throw new MatrixException(
								VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
					}

					// Try to update the sequence order
					try {
						utilityModeler.updateTreeOrder(specificationUsageEntity.getEntity(), treeOrderReq);
					} catch (Exception e) {
						throw new MatrixException(
								VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
					}

					// Store the Usage Entity
					MatrixUtil.processSyncHashMapEntry(syncMap, specificationUsageEntity.toString(),
							new VPLMIntegSyncHashMapEntry("", specificationUsageEntity.getEntity(), false));

					String specificationExternalId = (String) toReturn.getEntity().getAttributes().get("PLM_ExternalID");

					VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource",
							"emxVPLMSynchroCfg.Info.SpecificationInstantiated", specificationExternalId,
							(String) configEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID"));
				}

				// The projection is updated and closed only on the existing-projection path. On
				// the creation path, relBo does not exist.
				relBo.update(context);

				relBo.close(context);
			}
		} else {
			// specification already published in this execution, find the VPLM
			// representation in refSyncMap
			PLMxReferenceEntity ref = (PLMxReferenceEntity) MatrixUtil.getSyncHashMapEntryObjectFromTable(refSyncMap, parentId).getEntity();
			toReturn = new PLMxCfgSpecificationEntity(ref);

		}

		} finally {
			bo.close(context);
		}
		// The id is added on every call, including repeats, so the list can hold duplicates. Only
		// contains is ever used on it.
		alreadyProcessedBusIds.add(parentId);
		return toReturn;
	}

	/**
	 * Synchronize a VPLM VPLMCfgSpecificationValue.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            The Configuration Feature published as specification value.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param parentSpec
	 *            The parent Specification of the Specification Value.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @param alreadyProcessedBusIds
	 *            ids of the business objects already processed.
	 * @return the specification value.
	 */

	public static PLMxCfgSpecificationValueEntity synchCfgFeatureSpecificationValue(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, Map syncMap,
			PLMxCfgSpecificationEntity parentSpec, Map refSyncMap, List<String> alreadyProcessedBusIds) throws MatrixException {

		// Unlike the Specification, the value is keyed by its own Configuration Feature id, busId.
		BusinessObject bo = new BusinessObject(busId);
		bo.open(context);
		PLMxCfgSpecificationValueEntity toReturn;

		// A Configuration Feature seen earlier in this run is rebuilt from its refSyncMap port
		// entry instead of being created again.
		if (!alreadyProcessedBusIds.contains(busId)) {
			// specification value not already published, look for its
			// projection
			List relIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, busId, "VPLM Projection", "from", (String) null);

			if (relIds.isEmpty()) {
				// Projection does not exist --> create the PLMPort entity as
				// well as its reference
				toReturn = createVPLMSpecificationValue(context, pLMCoreModelerSession, bo, syncMap, parentSpec, refSyncMap);

			} else {
				// Projection exists
				String relId = (String) relIds.get(0);

				BusinessObject relBo = new BusinessObject(relId);
				relBo.open(context, true);

				// A Specification Value is a port, so no Variability Space usage or tree order is
				// handled here.
				boolean portUpdated = VPLMxIntegConfigUtilities.copyAttributestoVPLMConfigSpecValue(context, pLMCoreModelerSession, bo, relBo, null);

				PLMxPortEntity port = VPMUtil.loadVPLMPort(context, pLMCoreModelerSession, relBo);

				// This is stored before the id is marked as processed, so a later repeat finds the
				// port.
				MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", port, false));

				if (portUpdated) {

					MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", port, false));

					VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource",
							"emxVPLMSynchroCfg.Info.SpecificationValueUpdated", (String) port.getAttributes().get("PLM_ExternalID"));

					Integer nbItems = (Integer) syncMap.get("_confFeatSize");
					if (nbItems != null) {

						nbItems = nbItems.intValue() + 1;

					} else {

						nbItems = 1;
					}

					syncMap.put("_confFeatSize", nbItems);
				}

				// create VPLM Configuration Specification Value as usage of
				// the port
				toReturn = new PLMxCfgSpecificationValueEntity(port);
				relBo.update(context);
				relBo.close(context);
			}
		} else {
			// specification value already published in this execution
			// find the VPLM representation in refSyncMap
			PLMxPortEntity port = (PLMxPortEntity) MatrixUtil.getSyncHashMapEntryObjectFromTable(refSyncMap, busId).getEntity();
			toReturn = new PLMxCfgSpecificationValueEntity(port);

		}
		bo.close(context);
		alreadyProcessedBusIds.add(busId);
		return toReturn;
	}

	/**
	 * Synchronize a VPLM VPLMCfgCategory.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            Feature List id holding the sequence order.
	 * @param parentId
	 *            The Configuration Feature published as category.
	 * @param configEnv
	 *            The current environment object.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @param paramMap
	 * @param alreadyProcessedBusIds
	 *            ids of the business objects already processed.
	 * @return the category.
	 */

	public static PLMxCfgCategoryEntity synchCfgFeatureCategory(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, String parentId, PLMxCfgEnvironment configEnv,
			Map syncMap, Map refSyncMap, VPLMIntegParamObject paramMap, List<String> alreadyProcessedBusIds) throws MatrixException {

		// This opens parentId, the Configuration Feature published as the Category. busId is the
		// Feature List that carries the Sequence Order.
		BusinessObject bo = new BusinessObject(parentId);
		bo.open(context);

		PLMxCfgCategoryEntity toReturn;
		// This is shared by every Option under the same Configuration Feature. Only the first call
		// in a run creates or updates the Category.
		if (!alreadyProcessedBusIds.contains(parentId)) {

			List relIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, parentId, "VPLM Projection", "from", (String) null);

			if (relIds.isEmpty()) {
				// Projection does not exist --> create the Category entity
				// as well as its reference
				toReturn = createVPLMCategory(context, pLMCoreModelerSession, busId, bo, configEnv, syncMap, refSyncMap);

			} else {
				String relId = (String) relIds.get(0);

				BusinessObject relBo = new BusinessObject(relId);
				relBo.open(context, true);

				boolean updated = VPLMxIntegConfigUtilities.copyAttributestoVPLMConfigRef(context, pLMCoreModelerSession, paramMap, bo, relBo, null, false);

				PLMxReferenceEntity ref = VPMUtil.loadVPLMReference(context, pLMCoreModelerSession, relBo);
				// This entry is registered before the processed mark so that sibling Options reuse
				// the same reference.
				MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", ref, false));
				if (updated) {

					MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", ref, false));

					VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.CategoryUpdated",
							(String) ref.getAttributes().get("PLM_ExternalID"));

					Integer nbItems = (Integer) syncMap.get("_confFeatSize");
					if (nbItems != null) {

						nbItems = nbItems.intValue() + 1;

					} else {

						nbItems = 1;
					}

					syncMap.put("_confFeatSize", nbItems);
				}

				// create VPLM Configuration Category as usage of the
				// reference
				toReturn = new PLMxCfgCategoryEntity(ref);

				// The existing instance of the category in the VS gets its
				// tree order updated; otherwise a new usage is created.

				boolean instanceFound = false;

				// 1. Find the Variability Space
				PLMxCfgVariabilitySpaceEntity vs = configEnv.getVS();

				if (null == vs) {
					throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
				} else {
					MQLCommand mqlCmd = new MQLCommand();
					String vpmVS = vs.getName();

					// This finds every revision of the named Variability Space, as in the
					// specification branch.
					boolean ok = mqlCmd.executeCommand(context, "temp query bus $1 $2 $3 select $4 dump $5 recordsep $6", new String[] { IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE,
							vpmVS, "*", "id", "%", "$" });
					if (ok) {
						String allPLMObjects = mqlCmd.getResult();
						StringTokenizer plmst = new StringTokenizer(allPLMObjects, "$");
						while (plmst.hasMoreElements()) {
							String vs_id = plmst.nextToken();
							vs_id = vs_id.substring(vs_id.lastIndexOf('%') + 1);

							// get associated Projection and Instances
							ok = mqlCmd.executeCommand(context, "print bus $1 select $2 $3 dump $4", new String[] { vs_id, "relationship[" + IRPCNaming.REL_PLMINSTANCE + "].to.id",
									"relationship[" + IRPCNaming.REL_PLMINSTANCE + "].id", "%" });

							if (ok) {
								String params = mqlCmd.getResult();
								String[] allparams = params.split("%");

								// Same pairing as in the specification branch: the first half of
								// the fields are target ids and the second half are connection
								// ids. With three instances there are 6 fields, and target i pairs
								// with connection 3 + i. With an odd count, the integer division
								// drops the last field.
								for (int i = 0; i < allparams.length / 2; i++) {
									String toId = allparams[i];
									String connId = allparams[allparams.length / 2 + i];

									BusinessObject refBO = new BusinessObject(toId);
									refBO.open(context);

									// Create a Reference Entity object based on
									// the
									// "to" value.
									PLMxReferenceEntity toRef = VPMUtil.loadVPLMReference(context, pLMCoreModelerSession, refBO);
									refBO.close(context);

									if (null == toRef) {
										throw new MatrixException(
												VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
									}

									if (ref.getPLMIdentifier().equals(toRef.getPLMIdentifier())) {
										instanceFound = true;
										String treeOrderVPM = null;

										// Compare Sequence orders
										String treeOrderReq = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump", new String[] { busId,
												"relationship[Feature List From].attribute[Sequence Order]" });
										Double treeOrderVPMDbl = 0.0;
										// The comparison is numeric: "3" and "3.0" are equal, and
										// surrounding whitespace is ignored.
										Double treeOrderReqDbl = Double.valueOf(treeOrderReq);

										treeOrderVPM = VPLMxIntegConfigUtilities.runMQLCommand(context, "print connection $1 select $2 dump $3;",
												new String[] { connId, "attribute[" + IRPCNaming.ATTRIB_PLMINSTANCE_V_TREEORDER + "]", "%" });
										treeOrderVPMDbl = Double.valueOf(treeOrderVPM);

										if (!treeOrderVPMDbl.equals(treeOrderReqDbl)) {
											PLMxRefInstanceEntity refInstance = null;

											refInstance =
													VPMUtil.loadVPLMInstance(context, pLMCoreModelerSession, connId,
															VPLMxIntegConfigUtilities.runMQLCommand(context, "print connection $1 select $2 dump $3",
																	new String[] { connId, VPLMIntegrationEnvVariable.isNativePIDLIDActivate()
																			? "physicalid" : VPLMIntegrationConstants.SEL_ATT_VPM_PHYSICALID, "%" }));

											if (null == refInstance) {
												throw new MatrixException(
														VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
											}
											PLMxIntegUtilityModeler utilityModeler;
											try {
												utilityModeler = (PLMxIntegUtilityModeler) (Object) pLMCoreModelerSession
														.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
											} catch (Exception e) {
												// Session creation error
												throw new MatrixException(
														VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
											}

											// Try to update the sequence order
											try {
												utilityModeler.updateTreeOrder(refInstance, treeOrderReq);
											} catch (Exception e) {
												throw new MatrixException(
														VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
											}

											VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource",
													"emxVPLMSynchroCfg.Info.CategoryUpdated", (String) ref.getAttributes().get("PLM_ExternalID"));

											// In any case, it is an update
											Integer nbItems = (Integer) syncMap.get("_confFeatSize");
											if (nbItems != null) {

												nbItems = nbItems.intValue() + 1;

											} else {

												nbItems = 1;
											}

											syncMap.put("_confFeatSize", nbItems);
										}
									}

								}

							}

						}
					}
				}

				// A Category usage is created only when no searched Variability Space already
				// holds the reference.
				if (!instanceFound) {
					// The category has to be instantiated in the VS.

					// 2. Create a new VPLMCfgCategoryUsage link inside
					// the VS
					IConfigOperations iConfigOperations = null;
					try {
						iConfigOperations = (IConfigOperations) pLMCoreModelerSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
					} catch (Exception mxIntegException) {
						// Session creation error
						throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
					}

					if (null == iConfigOperations)
						throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

					Hashtable attributes = new Hashtable();
					PLMxCfgCategoryUsageEntity categoryUsageEntity = iConfigOperations.createCategoryUsage(pLMCoreModelerSession, configEnv, toReturn, attributes);

					if (categoryUsageEntity == null) {
						// 3. Category usage creation error
						throw new MatrixException(
								VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchCategoryUsageFailed", null));
					}

					String treeOrderReq = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump",
							new String[] { busId, "relationship[Feature List From].attribute[Sequence Order]" });

					PLMxIntegUtilityModeler utilityModeler;
					try {
						utilityModeler = (PLMxIntegUtilityModeler) (Object) pLMCoreModelerSession
								.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
					} catch (Exception e) {
						// Session creation error
						throw new MatrixException(
								VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
					}

					// Try to update the sequence order
					try {
						utilityModeler.updateTreeOrder(categoryUsageEntity.getEntity(), treeOrderReq);
					} catch (Exception e) {
						throw new MatrixException(
								VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
					}

					// Store the Usage Entity
					MatrixUtil.processSyncHashMapEntry(syncMap, categoryUsageEntity.toString(),
							new VPLMIntegSyncHashMapEntry("", categoryUsageEntity.getEntity(), false));

					VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.CategoryInstantiated",
							(String) toReturn.getEntity().getAttributes().get("PLM_ExternalID"),
							(String) configEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID"));

				}

				relBo.update(context);

				relBo.close(context);
			}
		} else {
			// category already published in this execution, find the VPLM
			// representation in refSyncMap
			PLMxReferenceEntity ref = (PLMxReferenceEntity) MatrixUtil.getSyncHashMapEntryObjectFromTable(refSyncMap, parentId).getEntity();
			toReturn = new PLMxCfgCategoryEntity(ref);

		}
		bo.close(context);
		// The id is marked as processed even when it was already present.
		alreadyProcessedBusIds.add(parentId);
		return toReturn;
	}

	/**
	 * Synchronize a VPLM VPLMCfgOption.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            The Configuration Feature published as option.
	 * @param parentCatg
	 *            The parent category of the option.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @param alreadyProcessedBusIds
	 *            ids of the business objects already processed.
	 * @return the option.
	 */

	public static PLMxCfgOptionEntity synchCfgFeatureOption(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, PLMxCfgCategoryEntity parentCatg, Map syncMap,
			Map refSyncMap, List<String> alreadyProcessedBusIds) throws MatrixException {

		BusinessObject bo = new BusinessObject(busId);
		bo.open(context);
		PLMxCfgOptionEntity toReturn;
		// Options are keyed by their own Configuration Feature id, so the same feature under two
		// paths is published once per run.
		if (!alreadyProcessedBusIds.contains(busId)) {
			// option not already published, look for its projection
			List relIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, busId, "VPLM Projection", "from", (String) null);

			if (relIds.isEmpty()) {
				// Projection does not exist --> create the PLMPort entity as
				// well as its reference
				toReturn = createVPLMOption(context, pLMCoreModelerSession, bo, syncMap, parentCatg, refSyncMap);

			} else {
				// Projection exists
				String relId = (String) relIds.get(0);

				BusinessObject relBo = new BusinessObject(relId);
				relBo.open(context, true);

				// The flag only controls the report entry and the counter. The port is always
				// reloaded and registered.
				boolean portUpdated = VPLMxIntegConfigUtilities.copyAttributestoVPLMConfigOption(context, pLMCoreModelerSession, bo, relBo, null);

				PLMxPortEntity port = VPMUtil.loadVPLMPort(context, pLMCoreModelerSession, relBo);

				MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", port, false));

				if (portUpdated) {

					MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("", port, false));

					VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.OptionUpdated",
							(String) port.getAttributes().get("PLM_ExternalID"));

					Integer nbItems = (Integer) syncMap.get("_confFeatSize");
					if (nbItems != null) {

						nbItems = nbItems.intValue() + 1;

					} else {

						nbItems = 1;
					}

					syncMap.put("_confFeatSize", nbItems);
				}

				// create VPLM Configuration Option as usage of the port
				toReturn = new PLMxCfgOptionEntity(port);
				// The update happens before close, on the existing-projection path only.
				relBo.update(context);
				relBo.close(context);
			}
		} else {
			// option already published in this execution
			// find the VPLM representation in refSyncMap
			PLMxPortEntity port = (PLMxPortEntity) MatrixUtil.getSyncHashMapEntryObjectFromTable(refSyncMap, busId).getEntity();
			toReturn = new PLMxCfgOptionEntity(port);

		}
		bo.close(context);
		alreadyProcessedBusIds.add(busId);
		return toReturn;
	}

	/**
	 * Effectively Create the VPLMCfgCategory entity.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            Feature List id holding the sequence order.
	 * @param bo
	 *            The Business Object that store Feature informations.
	 * @param configEnv
	 *            The current environment object.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @return the category.
	 */
	public static PLMxCfgCategoryEntity createVPLMCategory(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, BusinessObject bo, PLMxCfgEnvironment configEnv,
			Map syncMap, Map refSyncMap) throws MatrixException {

		// This creates the Category reference, registers it in both maps, and then creates its
		// usage in the Variability Space with the Feature List's Sequence Order.
		PLMxCfgCategoryEntity toReturn = null;

		// Create a Category Entity then a UsageEntity corresponding to the
		// current Environment Entity

		// get the configuration modeler from the pLMCoreModelerSession
		IConfigOperations iConfigOperations = null;
		try {
			iConfigOperations = (IConfigOperations) pLMCoreModelerSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception mxIntegException) {
			// Session creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}

		if (null == iConfigOperations)
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

		// Only PLM_ExternalID and V_description are passed to the new Category.
		Hashtable attributes = new Hashtable();

		// get object info
		String catgName = bo.getName();

		// Use the marketing name if its publication is activated
		if (VPLMIntegrationEnvVariable.isMarketingNamePubActivate()) {

			// The first value of the requested list is the Marketing Name attribute. It replaces
			// the business object name when marketing-name publication is on.
			Attribute attribute = (Attribute) bo.getAttributeValues(context, new StringList("Marketing Name")).get(0);
			catgName = attribute.getValue();

		}

		// catgVpmName being the name on the VPLM side
		String catgVpmName = catgName + " - " + bo.getRevision();

		// The external id is the name and revision joined by " - ". For example, name "Color" and
		// revision "A" give "Color - A".
		attributes.put("PLM_ExternalID", catgVpmName);
		String description = bo.getDescription(context);
		attributes.put("V_description", description);
		// 1.Define category creation into VPLM DS

		toReturn = iConfigOperations.createCategory(pLMCoreModelerSession, attributes);

		// 2.Check category creation exception
		if (toReturn == null) {

			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_SYNC_CATEGORY));
		} else {
			// 3.Store the new entity mapped with the related Business object
			MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));

			// The entity is stored in refSyncMap before the usage is created, so later sibling
			// Options in this run find it.
			MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));
		}

		// 4.Create a new VPLMCfgCategoryUsage link inside the VS
		PLMxCfgCategoryUsageEntity categoryUsageEntity = iConfigOperations.createCategoryUsage(pLMCoreModelerSession, configEnv, toReturn, new Hashtable());

		if (categoryUsageEntity == null) {

			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchCategoryUsageFailed", null));
		}

		// The tree order comes from the Feature List, not from the Configuration Feature held in
		// bo.
		String treeOrderReq = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + busId + " select relationship[Feature List From].attribute[Sequence Order] dump");

		PLMxIntegUtilityModeler utilityModeler;
		try {
			utilityModeler = (PLMxIntegUtilityModeler) (Object) pLMCoreModelerSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		} catch (Exception e) {
			// Session creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}

		// Try to update the sequence order
		try {
			utilityModeler.updateTreeOrder(categoryUsageEntity.getEntity(), treeOrderReq);
		} catch (Exception e) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
		}

		// Store the Usage Entity
		MatrixUtil.processSyncHashMapEntry(syncMap, categoryUsageEntity.toString(), new VPLMIntegSyncHashMapEntry("", categoryUsageEntity.getEntity(), false));

		String args[] = { (String) toReturn.getEntity().getAttributes().get("PLM_ExternalID") };

		String categoryInstantiatedArgs[] = { (String) toReturn.getEntity().getAttributes().get("PLM_ExternalID"),
				(String) configEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID") };

		VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.CategoryCreated", args);
		VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.CategoryInstantiated",
				categoryInstantiatedArgs);

		// we have created an object thus we increase the creation counter
		Integer nbItems = (Integer) syncMap.get("_confFeatSize");
		// One creation adds 1 to the counter, even though it writes two report lines, created and
		// instantiated.
		if (nbItems != null) {
			nbItems = nbItems.intValue() + 1;
		} else {
			nbItems = 1;
		}
		syncMap.put("_confFeatSize", nbItems);

		return toReturn;
	}

	/**
	 * Effectively Create the VPLMCfgOption entity.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param bo
	 *            The Business Object that store Feature informations.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param parentCatg
	 *            The parent category of the option.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @return The option corresponding to the Feature.
	 */
	public static PLMxCfgOptionEntity createVPLMOption(Context context, PLMCoreModelerSession pLMCoreModelerSession, BusinessObject bo, Map syncMap, PLMxCfgCategoryEntity parentCatg, Map refSyncMap)
			throws MatrixException {

		// An Option is created directly inside parentCatg. Unlike Categories and Specifications,
		// it gets no usage and no tree order.
		PLMxCfgOptionEntity toReturn = null;

		// get the configuration modeler from the pLMCoreModelerSession
		IConfigOperations iConfigOperations = null;
		try {
			iConfigOperations = (IConfigOperations) pLMCoreModelerSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception mxIntegException) {
			// Session creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}

		if (null == iConfigOperations)
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

		Hashtable attributes = new Hashtable();

		// The name source and the " - revision" suffix are the same as for Categories.
		String portName = bo.getName();

		// Use the marketing name if its publication is activated
		if (VPLMIntegrationEnvVariable.isMarketingNamePubActivate()) {

			Attribute attribute = (Attribute) bo.getAttributeValues(context, new StringList("Marketing Name")).get(0);
			portName = attribute.getValue();

		}

		// PortVpmName being the name on the VPLM side
		String PortVpmName = portName + " - " + bo.getRevision();

		// get object info
		attributes.put("PLM_ExternalID", PortVpmName);
		String description = bo.getDescription(context);
		attributes.put("V_description", description);

		// feature status synch
		DomainObject dgfeatureDomainObject = new DomainObject(bo);
		// The current lifecycle state of the Configuration Feature is copied as V_CriterionStatus.
		String criterionStatus = dgfeatureDomainObject.getInfo(context, "current");

		attributes.put("V_CriterionStatus", criterionStatus);

		// 1. Create the VPLMCfgOption in VPLM
		toReturn = iConfigOperations.createOption(pLMCoreModelerSession, parentCatg, attributes);

		// 2. Store the new entity mapped with the related Business object
		if (toReturn == null) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchOptionFailed", null));
		} else {
			MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));

			MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));
		}

		String args[] = { (String) toReturn.getEntity().getAttributes().get("PLM_ExternalID") };
		VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.OptionCreated", args);

		// we have created an object thus we increase the creation counter
		Integer nbItems = (Integer) syncMap.get("_confFeatSize");
		if (nbItems != null) {
			nbItems = nbItems.intValue() + 1;
		} else {
			nbItems = 1;
		}
		syncMap.put("_confFeatSize", nbItems);

		return toReturn;
	}

	/**
	 * Effectively Create the VPLMCfgSpecification entity.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            Feature List id holding the sequence order.
	 * @param bo
	 *            The Business Object that store Feature informations.
	 * @param configEnv
	 *            The current environment object.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @return The reference corresponding to the specification.
	 */

	public static PLMxCfgSpecificationEntity createVPLMSpecification(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, BusinessObject bo, PLMxCfgEnvironment configEnv,
			Map syncMap, Map refSyncMap) throws MatrixException {

		// This mirrors createVPLMCategory: create the reference, register it in syncMap and
		// refSyncMap, then create its usage and set its tree order from busId.
		PLMxCfgSpecificationEntity toReturn = null;

		// Create a new VPLMCfgSpecification and a
		// PLMxCfgSpecificationUsage corresponding to the current Environment
		// Entity

		// get the configuration modeler from the pLMCoreModelerSession
		IConfigOperations iConfigOperations = null;
		try {
			iConfigOperations = (IConfigOperations) pLMCoreModelerSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception mxIntegException) {
			// Session creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}

		if (null == iConfigOperations)
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

		Hashtable attributes = new Hashtable();

		String SpecificationBC4Name = bo.getName();

		// Use the marketing name if its publication is activated
		if (VPLMIntegrationEnvVariable.isMarketingNamePubActivate()) {

			Attribute attribute = (Attribute) bo.getAttributeValues(context, new StringList("Marketing Name")).get(0);
			SpecificationBC4Name = attribute.getValue();

		}

		// SpecificationVpmName being the name on the VPLM side
		String SpecificationVpmName = SpecificationBC4Name + " - " + bo.getRevision();

		// get object info
		attributes.put("PLM_ExternalID", SpecificationVpmName);
		String description = bo.getDescription(context);
		attributes.put("V_description", description);

		// 1. Create the VPLMSpecification in VPLM
		toReturn = iConfigOperations.createSpecification(pLMCoreModelerSession, attributes);

		// 2. Store the new entity mapped with the related Business object
		if (toReturn == null) {

			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_SYNC_SPECIFICATION));
		} else {

			MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));

			MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));

		}

		// 3.Create a new VPLMCfgSpecificationUsage link inside the VS
		PLMxCfgSpecificationUsageEntity specificationUsageEntity = iConfigOperations.createSpecificationUsage(pLMCoreModelerSession, configEnv, toReturn, new Hashtable());

		if (specificationUsageEntity == null) {
			// Specification usage creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorSys.SynchSpecificationUsageFailed", null));
		}

		// The Sequence Order is read from the Feature List given as busId.
		String treeOrderReq = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus " + busId + " select relationship[Feature List From].attribute[Sequence Order] dump");

		PLMxIntegUtilityModeler utilityModeler;
		try {
			utilityModeler = (PLMxIntegUtilityModeler) (Object) pLMCoreModelerSession.getModeler("com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler");
		} catch (Exception e) {
			// Session creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}

		// Try to update the sequence order
		try {
			utilityModeler.updateTreeOrder(specificationUsageEntity.getEntity(), treeOrderReq);
		} catch (Exception e) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_MQL_UPDATE_ATTR));
		}

		// Store the Usage Entity
		MatrixUtil.processSyncHashMapEntry(syncMap, specificationUsageEntity.toString(), new VPLMIntegSyncHashMapEntry("", specificationUsageEntity.getEntity(), false));

		String args[] = { (String) toReturn.getEntity().getAttributes().get("PLM_ExternalID") };

		String specificationInstantiatedargs[] = { (String) toReturn.getEntity().getAttributes().get("PLM_ExternalID"),
				(String) configEnv.getVS().getEntity().getAttributes().get("PLM_ExternalID") };

		VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SpecificationCreated", args);
		VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SpecificationInstantiated",
				specificationInstantiatedargs);

		// we have created an object thus we increase the creation counter
		Integer nbItems = (Integer) syncMap.get("_confFeatSize");
		if (nbItems != null) {
			nbItems = nbItems.intValue() + 1;
		} else {
			nbItems = 1;
		}
		syncMap.put("_confFeatSize", nbItems);

		return toReturn;
	}

	/**
	 * Effectively Create the VPLMCfgSpecificationValue entity.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param bo
	 *            The Business Object that store Feature informations.
	 * @param syncMap
	 *            Map containing every element reported during the
	 *            synchronization.
	 * @param parentSpec
	 *            The parent Specification of the Specification Value.
	 * @param refSyncMap
	 *            Map of the VPLM entities already synchronized.
	 * @return The specification value.
	 */
	public static PLMxCfgSpecificationValueEntity createVPLMSpecificationValue(Context context, PLMCoreModelerSession pLMCoreModelerSession, BusinessObject bo, Map syncMap,
			PLMxCfgSpecificationEntity parentSpec, Map refSyncMap) throws MatrixException {

		// This mirrors createVPLMOption: the value is created inside parentSpec with
		// V_CriterionStatus, and no usage is created.
		PLMxCfgSpecificationValueEntity toReturn = null;

		// get the configuration modeler from the pLMCoreModelerSession
		IConfigOperations iConfigOperations = null;
		try {
			iConfigOperations = (IConfigOperations) pLMCoreModelerSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception mxIntegException) {
			// Session creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));
		}

		if (null == iConfigOperations)
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

		Hashtable attributes = new Hashtable();

		// get object info
		String portName = bo.getName();

		// Use the marketing name if its publication is activated
		if (VPLMIntegrationEnvVariable.isMarketingNamePubActivate()) {

			Attribute attribute = (Attribute) bo.getAttributeValues(context, new StringList("Marketing Name")).get(0);
			portName = attribute.getValue();

		}

		// PortVpmName being the name on the VPLM side
		String PortVpmName = portName + " - " + bo.getRevision();

		attributes.put("PLM_ExternalID", PortVpmName);
		String description = bo.getDescription(context);
		attributes.put("V_description", description);

		// feature status synch
		DomainObject dgfeatureDomainObject = new DomainObject(bo);
		// The lifecycle state, not an attribute, becomes V_CriterionStatus.
		String criterionStatus = dgfeatureDomainObject.getInfo(context, "current");

		attributes.put("V_CriterionStatus", criterionStatus);

		// 1. Create the VPLMCfgSpecificationValue in VPLM
		toReturn = iConfigOperations.createSpecificationValue(pLMCoreModelerSession, parentSpec, attributes);

		// 2. Store the new entity mapped with the related Business object
		if (toReturn == null) {

			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_SYNC_SPECIFICATION_VAL));
		} else {

			MatrixUtil.processSyncHashMapEntry(syncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));

			MatrixUtil.processSyncHashMapEntry(refSyncMap, bo.getObjectId(context), new VPLMIntegSyncHashMapEntry("VPLM Projection", toReturn.getEntity(), false));

		}

		String args[] = { (String) toReturn.getEntity().getAttributes().get("PLM_ExternalID") };
		VPLMxIntegConfigUtilities.fillSynchReport(context, syncMap, "emxVPLMSynchroCfgStringResource", "emxVPLMSynchroCfg.Info.SpecificationValueCreated", args);

		// we have created an object thus we increase the creation counter
		Integer nbItems = (Integer) syncMap.get("_confFeatSize");
		if (nbItems != null) {
			nbItems = nbItems.intValue() + 1;
		} else {
			nbItems = 1;
		}
		syncMap.put("_confFeatSize", nbItems);

		return toReturn;
	}

	/**
	 * Synchronize an unpublished feature list by removing its related
	 * configuration objects from the Variability Space.
	 * 
	 * @param context
	 * @param pLMCoreModelerSession
	 * @param busId
	 *            The Business Object ID that store Feature information.
	 * @param paramMap
	 *            The Parameter Object storing relations mapping.
	 * @param synchHash
	 *            Map containing every element reported during the
	 *            synchronization.
	 */
	public static void unpublishCfgFeatureInProductLineModelTree(Context context, PLMCoreModelerSession pLMCoreModelerSession, String busId, VPLMIntegParamObject paramMap, Map synchHash)
			throws MatrixException {

		// Get reference related to the Feature List
		BusinessObject bo = new BusinessObject(busId);
		bo.open(context);

		// Only related objects of the core reference type are found through the mapping relation
		// of this object's type, and the first one is used.
		List relIds;
		try {
			relIds = VPLMxIntegrationUtilities.getRelatedBusIds(context, busId, paramMap.getMappingRelation(context, bo.getTypeName()), "from",
					IRPCNaming.TYPE_PLMCOREREFERENCE);
		} finally {
			bo.close(context);
		}

		// Feature List does not have any related reference
		// ==> nothing to unpublish
		if (relIds.isEmpty()) {
			// Having no projection ends the call with a MatrixException carrying an Info message
			// key, not with a plain return.
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.Info.NothingToUnpublish", null));
		}

		String projId = (String) relIds.get(0);

		// Get the related Reference
		PLMxReferenceEntity reference = VPMUtil.loadVPLMReference(context, pLMCoreModelerSession, new BusinessObject(projId));

		if (null == reference) {
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
		}

		// Get the VPLM Config Environment related to the Feature List
		IConfigOperations iConfigOperations = null;

		try {
			iConfigOperations = (IConfigOperations) pLMCoreModelerSession.getModeler("com.lanvebex.vplm.config.modelers.PLMxCfgModeler");
		} catch (Exception mxIntegException) {
			// Session creation error
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

		}

		if (null == iConfigOperations)
			throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_GET_MODELER));

		IConfigLoadingServices iConfigLoadingServices = (IConfigLoadingServices) iConfigOperations;
		PLMxCfgEnvironment configEnv = iConfigLoadingServices.getConfigEnvironment(reference, pLMCoreModelerSession);

		// Without a configuration environment, nothing is removed and the method returns quietly.
		if (null != configEnv) {
			// Find the Variability Space
			PLMxCfgVariabilitySpaceEntity vs = configEnv.getVS();

			if (null == vs) {
				throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_VS_INVALID));
			} else {
				MQLCommand mqlCmd = new MQLCommand();
				String vpmVS = vs.getName();

				// Records are separated by "&&". StringTokenizer splits on each '&', and the id is
				// the last "%"-field of each record.
				boolean ok = mqlCmd.executeCommand(context, "temp query bus $1 $2 $3 select $4 dump $5 recordsep $6",
						new String[] { IRPCNaming.TYPE_PLMCFG_VARIABILITY_SPACE, vpmVS, "*", "id", "%", "&&" });
				if (ok) {
					String allPLMObjects = mqlCmd.getResult();
					StringTokenizer plmst = new StringTokenizer(allPLMObjects, "&&");

					while (plmst.hasMoreElements()) {
						String vs_id = plmst.nextToken();
						vs_id = vs_id.substring(vs_id.lastIndexOf('%') + 1);

						// get the objects instantiated in the VS
						String vsInstancesResult = VPLMxIntegConfigUtilities.runMQLCommand(context, "expand bus $1 relationship $2 dump $3 terse recordsep $4;",
								new String[] { vs_id, IRPCNaming.REL_PLMINSTANCE, "%", "&&" });

						// Only the text after the last '%' of each record is kept.
						StringTokenizer instanceRecords = new StringTokenizer(vsInstancesResult, "&&");

						while (instanceRecords.hasMoreElements()) {
							String connectedBOId = instanceRecords.nextToken();
							connectedBOId = connectedBOId.substring(connectedBOId.lastIndexOf('%') + 1);

							String BOtype = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump $3;", new String[] { connectedBOId, "type", "%" });

							// Only Specifications and Categories are processed
							if (!BOtype.endsWith("Specification") && !BOtype.endsWith("Category")) {
								continue;
							}

							BusinessObject projBCRef = new BusinessObject(connectedBOId);
							projBCRef.open(context);

							PLMxReferenceEntity configRef = VPMUtil.loadVPLMReference(context, pLMCoreModelerSession, projBCRef);
							projBCRef.close(context);

							if (null == configRef) {
								throw new MatrixException(VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_REFERENCE));
							}

							// skip the Reference when it has no projection
							String hasProjection = VPLMxIntegConfigUtilities.runMQLCommand(context, "expand bus $1 relationship $2", new String[] { connectedBOId, "VPLM Projection" });

							// A reference without a VPLM Projection was never published from here,
							// so it is left in place.
							if (hasProjection.isEmpty()) {
								continue;
							}

							String connection = "expand bus $1 relationship $2 dump $3 terse recordsep $4;";
							String connectionUnpublishedPort = "expand bus $1 relationship $2";

							// Get all related Ports
							String portsResult = VPLMxIntegConfigUtilities.runMQLCommand(context, connection,
									new String[] { connectedBOId, "VPLMrel/PLMPort/V_Owner", "%", "&&" });

							StringTokenizer portIdTokens = new StringTokenizer(portsResult, "&&");

							// All ports are checked before any deletion for this reference. A port
							// used by a configuration connection, or one that has lost its
							// projection, stops the call before that reference is touched.
							// References handled earlier in the loop stay deleted.
							while (portIdTokens.hasMoreElements()) {
								String QueriedPortInstId = portIdTokens.nextToken();
								QueriedPortInstId = QueriedPortInstId.substring(QueriedPortInstId.lastIndexOf('%') + 1);

								BusinessObject portBo = new BusinessObject(QueriedPortInstId);
								portBo.open(context);
								PLMxPortEntity port = VPMUtil.loadVPLMPort(context, pLMCoreModelerSession, portBo);
								portBo.close(context);

								if (null == port) {
									throw new MatrixException(
											VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));
								}

								// the Port must not be used by any
								// configuration connection
								Map pointingMap = VPLMxIntegConfigUtilities.retrieveConnectionsPointingOnCfgObj(context, pLMCoreModelerSession, port.getPLMIdentifier(),
										synchHash);
								// retrieveConnectionsPointingOnCfgObj reports usage as the string
								// "true". throwPointingException receives the lists it returned,
								// plus an empty list.
								if ("true".equals((String) pointingMap.get("isUsedInConnection"))) {
									List effList = (List) pointingMap.get("effList");
									List qryList = (List) pointingMap.get("qryList");
									List namedEffList = (List) pointingMap.get("namedEffList");
									VPLMxIntegConfigUtilities.throwPointingException(context, qryList, effList, new ArrayList<>(0), namedEffList);
								}

								// check if there is a ProjRel between
								// the port and a decision support
								String connectedPrjId = VPLMxIntegConfigUtilities.runMQLCommand(context, connectionUnpublishedPort, new String[] { QueriedPortInstId,
										"VPLM Projection" });
								if (connectedPrjId.isEmpty()) {
									// the related Port is not published
									// anymore, this means that the Port
									// still exists in the VS only for
									// configuration purpose.
									throw new MatrixException(
											VPLMxIntegConfigUtilities.getErrorMessage(context, "emxVPLMSynchroCfg.ErrorUsr.CorruptedVS", null));
								}
							}

							// Test if the Reference is not instantiated
							// elsewhere
							String instanceParents = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump $3;",
									new String[] { connectedBOId, "relationship[" + IRPCNaming.REL_PLMINSTANCE + "].from.id", "%" });

							// One instance parent or none splits into at most one field, and then
							// the ports and the reference are deleted. For example, "V1" gives
							// length 1 and is deleted, while "V1%V2" gives 2 and only the instance
							// is removed. An empty result also splits into one field.
							if (instanceParents.split("%").length <= 1) {
								// delete the Ports then the Reference

								portIdTokens = new StringTokenizer(portsResult, "&&");
								// The tokenizer is rebuilt because the check loop above consumed
								// the first one.
								while (portIdTokens.hasMoreElements()) {
									String QueriedPortInstId = portIdTokens.nextToken();

									QueriedPortInstId = QueriedPortInstId.substring(QueriedPortInstId.lastIndexOf('%') + 1);

									// 1. get Port entity from Business
									// Object
									BusinessObject portBo = new BusinessObject(QueriedPortInstId);
									portBo.open(context);
									PLMxPortEntity port = VPMUtil.loadVPLMPort(context, pLMCoreModelerSession, portBo);
									portBo.close(context);

									if (null == port) {
										throw new MatrixException(
												VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_PORT));
									}

									// 2. delete the Entity
									iConfigOperations.deleteSpecificationValue(pLMCoreModelerSession, new PLMxCfgSpecificationValueEntity(port));

									// update the counter
									Integer nbItems = (Integer) synchHash.get("_confFeatSize");
									// Each deleted port adds 1 to the counter, and the reference
									// below adds one more.
									if (nbItems != null) {

										nbItems = nbItems.intValue() + 1;

									} else {

										nbItems = 1;
									}
									synchHash.put("_confFeatSize", nbItems);

									// create synchronization report
									// information

									String reportArgs[] = { (String) port.getAttributes().get("PLM_ExternalID") };

									String reportLabel;

									// The same deletion calls are used for Specifications and
									// Categories. Only the report key depends on BOtype.
									if (BOtype.endsWith("Specification")) {
										reportLabel = "emxVPLMSynchroCfg.Info.SpecificationValueDeleted";
									} else {
										reportLabel = "emxVPLMSynchroCfg.Info.OptionDeleted";
									}

									VPLMxIntegConfigUtilities.fillSynchReport(context, synchHash, "emxVPLMSynchroCfgStringResource", reportLabel, reportArgs);
								}

								// 3. delete the Reference
								iConfigOperations.deleteSpecification(pLMCoreModelerSession, new PLMxCfgSpecificationEntity(configRef));

								// update the counter
								Integer nbItems = (Integer) synchHash.get("_confFeatSize");
								if (nbItems != null) {

									nbItems = nbItems.intValue() + 1;

								} else {

									nbItems = 1;
								}
								synchHash.put("_confFeatSize", nbItems);

								// 4. create Synchronization Report
								// information

								String reportArgs[] = { (String) configRef.getAttributes().get("PLM_ExternalID") };

								String reportLabel;

								if (BOtype.endsWith("Specification")) {
									reportLabel = "emxVPLMSynchroCfg.Info.SpecificationDeleted";
								} else {
									reportLabel = "emxVPLMSynchroCfg.Info.CategoryDeleted";
								}

								VPLMxIntegConfigUtilities.fillSynchReport(context, synchHash, "emxVPLMSynchroCfgStringResource", reportLabel, reportArgs);
								continue;
							}

							// The Reference is instantiated elsewhere: only
							// remove its instance from the current VS
							String[] plmstS = VPLMxIntegConfigUtilities.runMQLCommand(context, "print bus $1 select $2 dump $3;",
									new String[] { connectedBOId, "relationship[" + IRPCNaming.REL_PLMINSTANCE + "].id", "%" }).split("%");
							// Only the instance whose owner is this environment's Variability
							// Space is removed. Instances in other spaces stay.
							for (String connId : plmstS) {
								if (VPLMIntegrationEnvVariable.isNativePIDLIDActivate()) {
									VPLMIntegTraceUtil.trace(context, "INFO: NATIVE_PID_LID activated, using selectables!");
								}

								// get physical id of instances
								PLMxRefInstanceEntity instance = VPMUtil.loadVPLMInstance(context, pLMCoreModelerSession, connId, VPLMxIntegConfigUtilities.runMQLCommand(context,
										"print connection $1 select $2 dump $3;", new String[] { connId,
												VPLMIntegrationEnvVariable.isNativePIDLIDActivate() ? "physicalid" : VPLMIntegrationConstants.SEL_ATT_VPM_PHYSICALID, "%" }));

								if (null == instance) {
									throw new MatrixException(
											VPLMxIntegConfigUtilities.getErrorMessage(context, VPLMIntegrationConstants.NlsKey.CFG_ERR_VPM_LOAD_INSTANCE));
								}

								String vpmIdOfEntity = instance.getOwnerPLMIdentifier();

								if (vpmIdOfEntity.equals(configEnv.getVS().getPLMIdentifier())) {
									// remove the instancing in the variability
									// space
									iConfigOperations.deleteProductInstance(instance);

									// update the counter
									Integer nbItems = (Integer) synchHash.get("_confFeatSize");
									if (nbItems != null) {

										nbItems = nbItems.intValue() + 1;

									} else {

										nbItems = 1;
									}
									synchHash.put("_confFeatSize", nbItems);

									String reportArgs[] = { (String) configRef.getAttributes().get("PLM_ExternalID") };

									VPLMxIntegConfigUtilities.fillSynchReport(context, synchHash, "emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Success.VPLMInstDelete", reportArgs);

									// Only the first instance found in this Variability Space is
									// removed.
									break;
								}
							}
						}
					}
				}
			}
		}

	}

}
