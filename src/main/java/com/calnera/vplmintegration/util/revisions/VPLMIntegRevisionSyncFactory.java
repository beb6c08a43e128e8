package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.util.VPLMxIntegrationUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;

import matrix.db.BusinessObject;

public final class VPLMIntegRevisionSyncFactory {

  private VPLMIntegRevisionSyncFactory() {
    // not called
  }

  /**
   * Returns null when mode is neither MATRIX nor VPLM. The order matters: a null initial BSF
   * revision selects OnOff before the min/maj on ENG setting is checked.
   */
  public static VPLMIntegRevisionSyncInterface getRevisionSynchronizer(String mode, BusinessObject vplmObject, BusinessObject initialBsfRevision) {
    VPLMIntegRevisionSyncInterface result = null;

    if ("MATRIX".equals(mode)) {
      // The minor is considered/managed and the major no
      if (null == initialBsfRevision) {
        result = new VPLMIntegEngRevisionSyncMinMajOnOff();
      }
      // The minor and major can be managed
      else if (VPLMxIntegrationUtilities.isMinMajOnENG()) {
        result = new VPLMIntegEngRevisionSyncMinMajOnOn();
      }
      // The minor is managed on BSF side and the major on the VPM side
      else if (VPLMIntegrationEnvVariable.isBGTPLegacyProcessVarActive()) {
        result = new VPLMIntegEngLegacyRevisionSyncMinMajOnOff();
      }

      else {
        result = new VPLMIntegEngRevisionSyncMinMajOnOff();
      }

    } else if ("VPLM".equals(mode)) {
      // The VPLM-mode OnOn variant needs a VPLM object, an initial BSF revision and min/maj on ENG
      // all at once.
      if (null == vplmObject) {
        result = new VPLMIntegVPLMRevisionSyncMinMajOnOff();
      } else if (null != initialBsfRevision && VPLMxIntegrationUtilities.isMinMajOnENG()) {
        result = new VPLMIntegVPLMRevisionSyncMinMajOnOn();
      } else {
        result = new VPLMIntegVPLMRevisionSyncMinMajOnOff();
      }
    }

    return result;
  }
}
