// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.procQL;

/** A procedure the host invokes: it runs doInvoke with the context id and the arguments. */
public abstract class JavaInvocationWrapper {

    protected abstract Object[] doInvoke(String contextId, Object[] arguments, boolean[] passByReference)
            throws Exception;
}
