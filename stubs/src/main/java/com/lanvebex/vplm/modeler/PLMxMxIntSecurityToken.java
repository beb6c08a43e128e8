// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler;

import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;

/** The token of the integration's modelers. */
public final class PLMxMxIntSecurityToken implements IPLMSecurityToken {

    public static final PLMxMxIntSecurityToken token = new PLMxMxIntSecurityToken();

    private PLMxMxIntSecurityToken() {
    }
}
