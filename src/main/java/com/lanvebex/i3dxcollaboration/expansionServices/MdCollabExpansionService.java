/*
 * Builds one navigation tree per root object and returns the trees in the set's iteration order.
 * For each root it derives the relationship and object types to follow from the
 * VPLMInteg-SynchParameters settings in the vplm domain, then passes them with the given tag to
 * the base expansion service. Expansion failures are wrapped in VPLMIntegException.
 */
package com.lanvebex.i3dxcollaboration.expansionServices;

import com.lanvebex.i3dxcollaboration.itf.IMdCollabExpansionService;
import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.services.MdExpandBaseServices;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegration.util.MDCollabParamObject;
import com.calnera.vplmintegration.util.MdCollabDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * MdCollabExpansionService
 */
public class MdCollabExpansionService implements IMdCollabExpansionService {

	/**
	 * @see IMdCollabExpansionService#expandStructure(Context, Set, short)
	 */
	@Override
	public List<INavBusTree> expandStructure(Context context, Set<INavBusCollabObject> rootSet, short tagNob)
			throws VPLMIntegException {
		MdExpandBaseServices baseExpansionService = new MdExpandBaseServices();
		List<INavBusTree> expansionResultList = new ArrayList<>();
		ArrayList<String> navigationRelations = null;
		ArrayList<String> boTypes = null;
		String AutomationConfigurationRefinementAndDecomposition = "VPLMInteg-SynchParameters";
		String navigationDomain = "vplm";
		MDCollabParamObject paramObject = MDCollabParamObject.getInstance(context,
				AutomationConfigurationRefinementAndDecomposition, navigationDomain);
		for (INavBusCollabObject itemObj : rootSet) {
			String type = itemObj.getOxid().getType();
			navigationRelations = new ArrayList<>();
			boTypes = new ArrayList<>();

			// Products-kind roots get both lists from the parameter object's FTR settings. Any
			// other root gets the navigation relation for its type, and an object type generalised
			// to VPMReference or Part when it derives from one, otherwise the type itself.
			if (MdCollabDictionaryUtilities.isKindOf(context, type, "Products")) {
				paramObject.getNavigationAndBOTypesForExpansionForFTR(context, boTypes, navigationRelations);

			} else {

				String navigationRelation = paramObject.getNavigationRelation(context, type);
				// Additions to support rep instance
				if (MdCollabDictionaryUtilities.isKindOf(context, type, IRPCNaming.TYPE_VPMREFERENCE)) {
					boTypes.add(IRPCNaming.TYPE_VPMREFERENCE);
				} else if (MdCollabDictionaryUtilities.isKindOf(context, type, "Part")) {
					boTypes.add("Part");
				} else {
					boTypes.add(type);
				}

				// The rep reference type is added only when rep-instance handling is active, the
				// root is a VPMReference kind, and SYNC_AND_TRANSFER reads true. A missing value
				// reads false.
				if (VPLMIntegrationEnvVariable.isRepInstanceHandlingActive(context)
						&& MdCollabDictionaryUtilities.isKindOf(context, type, IRPCNaming.TYPE_VPMREFERENCE)
						&& Boolean.valueOf(context.getCustomData("SYNC_AND_TRANSFER"))) {
					boTypes.add(IRPCNaming.TYPE_VPM_REP_REF);
				}

				navigationRelations.add(navigationRelation);
			}

			// The profile carries the tag and this root's lists, with the three string arguments
			// left empty.
			MdCollaborationExpandProfile expansionProfile = new MdCollaborationExpandProfile(tagNob, "", "", "",
					navigationRelations, boTypes);
			try {
				expansionResultList.add(baseExpansionService.expand(context, itemObj, expansionProfile));
			} catch (CommonWebException commonWebException) {
				throw new VPLMIntegException(commonWebException);
			} catch (MatrixException matrixException) {
				throw new VPLMIntegException(matrixException);
			}
		}
		return expansionResultList;

	}
}
