package com.lanvebex.vplmintegration.structurenavigator;

/**
 * VPLMIntegStructureNavigatorInt.java
 *
 * This class is based on VPLMIntegStructureNavigatorNavRel for the navigation and marks the
 * synchronization as an old architecture integration.
 *
 */
public class VPLMIntegStructureNavigatorInt extends VPLMIntegStructureNavigatorNavRel {

  /**
   * Constructor
   *
   * @param          i_TraceKey String
   * @param          i_vaultName String
   */
  public VPLMIntegStructureNavigatorInt(String i_TraceKey, String i_vaultName)
  {
    super(i_TraceKey, i_vaultName);
    
    // This class adds nothing to the navigation-relation navigator except this flag, which marks
    // the run as old architecture integration.
    m_isOldArchitectureIntegration = true;
  }
}
