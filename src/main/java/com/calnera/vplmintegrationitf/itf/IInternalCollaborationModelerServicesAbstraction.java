package com.calnera.vplmintegrationitf.itf;

/**
 * The collaboration services that a modeler implements for its own types; the modeler
 * implementation access of the host returns it for a navigation object or a type.
 */
public interface IInternalCollaborationModelerServicesAbstraction {
}
