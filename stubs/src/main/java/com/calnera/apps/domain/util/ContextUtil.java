// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Runs code as the super user: pushContext switches a context to the super user and keeps what
 * it was (user, password, vault, role); popContext switches it back to the last kept state.
 */
public final class ContextUtil {

    private static final String SUPER_USER = "User Agent";

    private static final Map<Context, Deque<String[]>> PUSHED = new WeakHashMap<Context, Deque<String[]>>();

    private ContextUtil() {
    }

    public static void pushContext(Context context) throws FrameworkException {
        if (context == null) {
            throw new FrameworkException("No context to push");
        }
        String[] state = new String[] { context.getUser(), context.getPassword(), context.getVault().getName(),
                context.getRole() };
        try {
            context.resetContext(SUPER_USER, "", state[2]);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
        synchronized (PUSHED) {
            Deque<String[]> stack = PUSHED.get(context);
            if (stack == null) {
                stack = new ArrayDeque<String[]>();
                PUSHED.put(context, stack);
            }
            stack.push(state);
        }
    }

    public static void popContext(Context context) throws FrameworkException {
        if (context == null) {
            throw new FrameworkException("No context to pop");
        }
        String[] state;
        synchronized (PUSHED) {
            Deque<String[]> stack = PUSHED.get(context);
            if (stack == null || stack.isEmpty()) {
                throw new FrameworkException("No pushed context to pop");
            }
            state = stack.pop();
        }
        try {
            context.resetContext(state[0], state[1], state[2]);
            context.resetRole(state[3]);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }
}
