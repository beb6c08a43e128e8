package com.lanvebex.i3dxcollaboration.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import org.junit.Before;
import org.junit.Test;

/**
 * Which operation the analyzers give an object or a connection, read from the dry run (SIMUL) of
 * the structural collaboration engine on stubs/example/collab.txt.
 */
public class MdCollaborationStructureAnalyzerTest {

    private DataFile data;
    private Context context;

    @Before
    public void open() throws Exception {
        data = new DataFile();
        context = HostStart.open(data, new FileInputStream("stubs/example/collab.txt"));
    }

    private void load(String lines) throws Exception {
        data.load(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }

    private Map<?, ?> collab(String root, boolean simul) throws Exception {
        return (Map<?, ?>) HostStart.run(context, data, "collab",
                simul ? new String[] { "IDLIST=" + root, "SYNC_DEPTH=ALL", "SIMUL=true" }
                        : new String[] { "IDLIST=" + root, "SYNC_DEPTH=ALL" });
    }

    private String pid(String key) {
        return HostStore.get().item(data.resolve(key)).physicalId;
    }

    /** @return the operations planned, without the configuration lists */
    private Map<?, ?> operations(String root) throws Exception {
        Map<?, ?> plan = collab(root, true);
        plan.keySet().removeAll(Arrays.asList("PROCESS_OBJECT_CONFIGURATION", "PROCESS_CONNECTION_CONFIGURATION"));
        return plan;
    }

    @Test
    public void anObjectGetsTheOperationOfItsCollaborationState() throws Exception {
        load("object\tP101B\tPart\tP-101\tB\tEC Part\tV_Name=P-101\tWeight=2\n"
                + "relationship\tDerived\t\n"
                + "object\tP103\tPart\tP-103\tA\tEC Part\tV_Name=P-103\tWeight=5\n"
                + "connection\tD1\tDerived\tP101\tP103\t\n"
                + "object\tP104\tPart\tP-104\tA\tEC Part\tV_Name=P-104\tWeight=1\tisVPMVisible=FALSE\n");

        // a new revision of a mapped part is revised; its mapped revision is compared as well
        Map<?, ?> plan = operations("@P101B");
        assertEquals(Arrays.asList(pid("@P101B")), plan.get("REVISE_OBJECTPart"));
        assertEquals(Arrays.asList(pid("@P101")), plan.get("MODIFY_OBJECTPart"));
        assertFalse(plan.containsKey("CREATE_OBJECTPart"));

        // a part derived from a mapped part is cloned, not created
        plan = operations("@P103");
        assertEquals(Arrays.asList(pid("@P103")), plan.get("CLONE_OBJECTPart"));
        assertEquals(1, plan.size());

        // a new part hidden from the design side gets nothing
        assertTrue(operations("@P104").isEmpty());

        // a mapped part whose mapped attributes are equal gets nothing, unless it is hidden
        load("set\tP101\tWeight=2\n");
        assertTrue(operations("@P101").isEmpty());
        load("set\tP101\tisVPMVisible=FALSE\n");
        assertEquals(Arrays.asList(pid("@P101")), operations("@P101").get("MODIFY_OBJECTPart"));
    }

    @Test
    public void aConnectionGetsTheOperationOfItsCounterparts() throws Exception {
        assertEquals("true", collab("@P100", false).get("OPERATION_STATUS"));
        HostStore store = HostStore.get();
        String rootReference = store.connectionsOf(data.resolve("@P100"), true, "Part Specification").get(0).toId;
        String instanceOfE1 = null;
        for (HostStore.Conn instance : store.connectionsOf(rootReference, true, "VPMInstance")) {
            if (instance.toId.equals(data.resolve("@R101"))) {
                instanceOfE1 = instance.physicalId;
            }
        }

        // the quantity of a mapped connection no longer matches its instances
        load("set\tE2\tQuantity=3.0\n");
        assertEquals(Arrays.asList(pid("@E2")), operations("@P100").get("MODIFY_RELEBOM"));
        load("set\tE2\tQuantity=2.0\n");

        // a new connection between mapped parts is added
        load("connection\tE3\tEBOM\tP100\tP102\tQuantity=1.0\n");
        Map<?, ?> plan = operations("@P100");
        assertEquals(Arrays.asList(pid("@E3")), plan.get("ADD_RELEBOM"));
        assertEquals(1, plan.size());
        store.delete(data.resolve("@E3"));

        // the instance of a removed connection is deleted
        store.delete(data.resolve("@E1"));
        plan = operations("@P100");
        assertEquals(Arrays.asList(instanceOfE1), plan.get("DEL_RELVPMInstance"));
        assertEquals(1, plan.size());
    }
}
