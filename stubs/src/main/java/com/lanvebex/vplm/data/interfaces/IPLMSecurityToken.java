// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.data.interfaces;

/** What a modeler shows to be allowed to work on the data. */
public interface IPLMSecurityToken {
}
