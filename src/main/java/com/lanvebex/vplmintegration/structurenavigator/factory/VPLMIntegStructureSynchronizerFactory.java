/*
 * Picks the structure synchronizer implementation from a content-type string and an EBOM-only
 * flag, and hands it back through the VPLMIntegStructureSynchronizerItf interface so callers never
 * name the concrete class.
 */
package com.lanvebex.vplmintegration.structurenavigator.factory;

import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject;
import com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigatorInt;
import com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigatorNavRel;
import com.lanvebex.vplmintegration.structurenavigator.VPLMIntegStructureNavigatorXML;
import com.lanvebex.vplmintegration.structurenavigator.itf.VPLMIntegStructureSynchronizerItf;

public final class VPLMIntegStructureSynchronizerFactory
		extends VPLMIntegSynchronizerObject {

	private VPLMIntegStructureSynchronizerFactory() {
		super();
	}

	/**
	 * pContent is compared case-insensitively, so "nav_rel" or "Xml" also match. A null pContent
	 * throws NullPointerException, and any other value returns null.
	 */
	public static VPLMIntegStructureSynchronizerItf getStructureNavigatorSynchronizer(String pTraceFilePath,
			String pFileLevel,String pContent, boolean pIsEBOMOnly){
		VPLMIntegStructureSynchronizerItf lAdapter = null;

		if(pContent.equalsIgnoreCase("NAV_REL")){

			// The EBOM-only flag only matters for NAV_REL; the XML branch ignores it.
			if(pIsEBOMOnly){
				lAdapter = new VPLMIntegStructureNavigatorInt(pTraceFilePath,pFileLevel);
			}else{
				lAdapter = new VPLMIntegStructureNavigatorNavRel(pTraceFilePath, pFileLevel);
			}

		}else if (pContent.equalsIgnoreCase("XML")){
			lAdapter = new VPLMIntegStructureNavigatorXML(pTraceFilePath, pFileLevel);
		}

		return lAdapter;
	}

}
