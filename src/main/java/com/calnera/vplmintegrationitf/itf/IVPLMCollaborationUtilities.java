package com.calnera.vplmintegrationitf.itf;

/**
 * Finds the enterprise part that a design part collaborates with.
 */
public interface IVPLMCollaborationUtilities {
}
