/*
 * Declares an empty deprecated utility class whose private constructor blocks instantiation.
 */
package com.calnera.vplmintegration.util;

@Deprecated
public final class VPLMxIntegConfigUtilitiesTMP {
	private VPLMxIntegConfigUtilitiesTMP() {
	}
}
