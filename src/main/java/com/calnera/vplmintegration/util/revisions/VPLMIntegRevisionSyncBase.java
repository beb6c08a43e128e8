/*
 * Holds the session, parameters, modeler, reporter, result map and control-transfer flag used by
 * the revision synchronizers; each starts as null or false.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;

import java.util.Map;

class VPLMIntegRevisionSyncBase {
  protected PLMCoreModelerSession session = null;
  protected VPLMIntegParamObject paramObject = null;
  protected PLMxIntegUtilityModeler utilityModeler = null;
  protected SyncReporter reporter = null;
  /**
   * The synchronizers read and remove MAPPED_REFERENCE_OBJECT here.
   */
  protected Map resultHash = null;
  protected boolean transferControl = false;
}
