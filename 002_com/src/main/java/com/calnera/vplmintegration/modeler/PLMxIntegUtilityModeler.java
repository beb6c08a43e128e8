package com.calnera.vplmintegration.modeler;

import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMxMxIntSecurityToken;

/**
 * Lookup target for getModelerFromSession by class name. It supplies PLMxMxIntSecurityToken for
 * the modeler's operations.
 */
public class PLMxIntegUtilityModeler extends PLMCoreAbstractModeler {

	@Override
	protected IPLMSecurityToken getSecurityToken() {
		return PLMxMxIntSecurityToken.token;
	}

	@Override
	public String getModelerPackageName() {
		return "PLMxIntegUtilityModeler";
	}

	@Override
	public String getModelerName() {
		return "PLMxIntegUtilityModeler";
	}

}
