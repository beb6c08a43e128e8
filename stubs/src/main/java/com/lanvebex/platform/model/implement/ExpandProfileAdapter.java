// Stands in for the host server's platform model API (plain in-memory stand-in, not the real server).
package com.lanvebex.platform.model.implement;

import com.lanvebex.platform.model.itf.IExpandProfileInternal;

/** Base of the expand profiles that a program gives to the expansion service. */
public abstract class ExpandProfileAdapter implements IExpandProfileInternal {
}
