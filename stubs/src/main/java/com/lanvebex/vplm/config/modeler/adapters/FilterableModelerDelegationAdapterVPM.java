// Stands in for the host server's configuration modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.config.modeler.adapters;

import com.lanvebex.vplm.config.modeler.interfaces.IFilterableModelerDelegation;

/** Base of the delegations over design-side instances; subclasses supply the instance. */
public abstract class FilterableModelerDelegationAdapterVPM implements IFilterableModelerDelegation {
}
