package com.calnera.vplmintegrationitf.util;

/**
 * The utilities on the design side (VPM) entities: loading, creating and updating them from the
 * enterprise objects they are mapped to.
 */
public interface IVPMUtil {
}
