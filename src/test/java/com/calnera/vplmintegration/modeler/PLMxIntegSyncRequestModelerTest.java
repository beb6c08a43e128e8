/*
 * Drives the host's "request" entry on services.txt, which turns a request object, or its input
 * object, into the ids it points at and its options. A resolved request loses its input's
 * connections, so a second resolution fails. For that reason the first test reopens the data for
 * each selection.
 */
package com.calnera.vplmintegration.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.util.MatrixException;
import org.junit.Test;

public class PLMxIntegSyncRequestModelerTest {

    private final DataFile data = new DataFile();

    private Map<?, ?> request(Context context, String... args) throws Exception {
        return (Map<?, ?>) HostStart.run(context, data, "request", args);
    }

    @Test
    public void aRequestOrItsInputGivesThePointedIdsAndTheOptionsAndStoresTheResult() throws Exception {
        for (String selected : new String[] { "@REQ", "@INP" }) {
            Context context = HostStart.open(data, new FileInputStream("stubs/example/services.txt"));
            Map<?, ?> result = request(context, selected);
            // The ids come in the order R100, R101, and the same order is written into the
            // request's description.
            assertEquals(Arrays.asList(data.resolve("@R100"), data.resolve("@R101")), result.get("IDS"));
            Map<?, ?> options = (Map<?, ?>) result.get("OPTIONS");
            assertEquals("true", options.get("SIMUL"));
            assertEquals("full", options.get("MODE"));
            // SYNC_REQ_OID holds the request's id even when the input object was the one selected.
            assertEquals(data.resolve("@REQ"), options.get("SYNC_REQ_OID"));
            assertEquals("Objects to synchronize: [" + data.resolve("@R100") + ", " + data.resolve("@R101") + "]",
                    HostStore.get().item(data.resolve("@REQ")).attributes.get("V_description"));
            // Without a kind, connectionsOf covers all kinds: the input keeps none.
            assertTrue(HostStore.get().connectionsOf(data.resolve("@INP"), true).isEmpty());
        }
    }

    @Test
    public void aResolvedRequestPointsAtNothingAnyMore() throws Exception {
        Context context = HostStart.open(data, new FileInputStream("stubs/example/services.txt"));
        request(context, "@REQ");
        try {
            request(context, "@REQ");
            fail("a request pointing at nothing was resolved");
        } catch (InvocationTargetException e) {
            // The cause's text is the assertion message, so an unexpected exception is named.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof MatrixException);
            assertTrue(e.getCause().getMessage().contains("FailedToFindObjectToSync"));
        }
    }

    @Test
    public void anotherObjectIsTakenWithTheOptionsGiven() throws Exception {
        Context context = HostStart.open(data, new FileInputStream("stubs/example/services.txt"));
        // Options are ampersand-separated; the check compares the map's printed form, so it
        // depends on the order the returned map prints its keys, and it shows no SYNC_REQ_OID for
        // a plain object.
        Map<?, ?> result = request(context, "@R100", "SIMUL=true&MODE=full");
        assertEquals(Arrays.asList(data.resolve("@R100")), result.get("IDS"));
        assertEquals("{MODE=full, SIMUL=true}", String.valueOf(result.get("OPTIONS")));
    }
}
