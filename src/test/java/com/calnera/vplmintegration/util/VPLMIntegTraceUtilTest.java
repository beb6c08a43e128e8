package com.calnera.vplmintegration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import matrix.db.Context;
import org.junit.Test;

public class VPLMIntegTraceUtilTest {

    @Test
    public void tracesGoToTheContextOnlyWhenTheSyncTraceIsOn() {
        Context context = new Context();
        VPLMIntegTraceUtil.trace(context, "not traced");
        assertFalse(VPLMIntegTraceUtil.isTraceActive(context));

        context.setTrace("sync", true);
        VPLMIntegTraceUtil.trace(context, "traced");
        assertTrue(VPLMIntegTraceUtil.isTraceActive(context));
        assertEquals(1, context.getTraceLines().size());
        assertTrue(context.getTraceLines().get(0).endsWith("traced"));
    }
}
