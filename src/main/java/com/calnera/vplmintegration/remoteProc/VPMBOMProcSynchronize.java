/*
 * Declares the synchronize binding for VPMBOMProcBase, pointing the reflective call at
 * ProceduresServices.synchronize.
 */
package com.calnera.vplmintegration.remoteProc;

public class VPMBOMProcSynchronize extends VPMBOMProcBase {

	@Override
	protected void setBindings() {
		_className = "com.calnera.vplmintegration.remoteProc.ProceduresServices";
		_methodName = "synchronize";
	}
}
