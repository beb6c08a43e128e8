// Stands in for the host server's core processing API (plain in-memory stand-in, not the real server).
package com.lanvebex.i3dx.core.interfaces;

import java.util.List;

import matrix.db.Context;

/** A procedure that the host calls by name with a list of arguments. */
public interface ExecuteProcessorFunction {

    List<?> doInvoke(Context context, List<?> arguments) throws Exception;
}
