/*
 * An empty subclass of VPLMIntegSynchronizerBase that only adds a public no-argument constructor.
 */
package com.calnera.vplmintegration;

public class VPLMIntegDECSynchronizerBase extends VPLMIntegSynchronizerBase {

	public VPLMIntegDECSynchronizerBase() {}
}
