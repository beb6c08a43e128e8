// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.modeler;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Hands out the Context of a context id: the first push of an id opens a Context for it, later
 * pushes get the same one, and it is released when every push was popped.
 */
public final class PLMSessionManager {

    private static final PLMSessionManager MANAGER = new PLMSessionManager();

    private final Map<String, Context> contexts = new HashMap<String, Context>();
    private final Map<String, Integer> pushes = new HashMap<String, Integer>();

    private PLMSessionManager() {
    }

    public static PLMSessionManager getPLMSessionManager() {
        return MANAGER;
    }

    /** @return the Context of the context id */
    public synchronized Context pushM1Context(String contextId) {
        if (contextId == null || contextId.isEmpty()) {
            throw new IllegalArgumentException("No context id");
        }
        Context context = contexts.get(contextId);
        if (context == null) {
            context = new Context();
            contexts.put(contextId, context);
        }
        Integer count = pushes.get(contextId);
        pushes.put(contextId, count == null ? 1 : count + 1);
        return context;
    }

    /** Releases a push of the context id. */
    public synchronized void popM1Context(String contextId) {
        Integer count = pushes.get(contextId);
        if (count == null) {
            throw new IllegalStateException("Context " + contextId + " was not pushed");
        }
        if (count <= 1) {
            pushes.remove(contextId);
            contexts.remove(contextId);
        } else {
            pushes.put(contextId, count - 1);
        }
    }
}
