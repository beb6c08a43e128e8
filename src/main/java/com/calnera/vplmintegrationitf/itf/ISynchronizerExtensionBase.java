package com.calnera.vplmintegrationitf.itf;

/**
 * Extension of a synchronizer, named after the comma of a type's class in the
 * "VPLMInteg-TypeClassMapping" parameter; it runs beside the base synchronizer of the type.
 */
public interface ISynchronizerExtensionBase {
}
