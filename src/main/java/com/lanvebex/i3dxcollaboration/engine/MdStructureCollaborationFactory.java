/*
 * Supplies the structure collaboration service, building a new MdCollaborationStructureInformation
 * on each call.
 */
package com.lanvebex.i3dxcollaboration.engine;

import com.lanvebex.i3dxcollaboration.itf.IMdCollaborationStructureInformation;

public class MdStructureCollaborationFactory {
	public static IMdCollaborationStructureInformation getCollabroationService()
	{ 
		return new MdCollaborationStructureInformation();
	}

}
