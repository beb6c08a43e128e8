/*
 * Subclass of the ENG synchronizer, adding no members of its own.
 */
package com.lanvebex.vplmintegration.util.relationsync;

public class VPLMIntegNavRelSynchronizerENGFTR extends VPLMIntegNavRelSynchronizerENG {

}
