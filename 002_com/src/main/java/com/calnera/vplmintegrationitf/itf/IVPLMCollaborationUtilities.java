package com.calnera.vplmintegrationitf.itf;

import matrix.db.Context;

/**
 * Finds the enterprise part that a design part collaborates with.
 */
public interface IVPLMCollaborationUtilities {

    /**
     * @param context the session
     * @param designPartID id of the design part
     * @return id of the part revision mapped to the design part
     */
    String getMappedRightVersionPartID(Context context, String designPartID) throws Exception;

    /**
     * @param context the session
     * @param partID id of a part
     * @return whether the part is connected to the right revision of its design part
     */
    boolean isConnectedToRightVersion(Context context, String partID) throws Exception;
}
