/*
 * Runs the "collab" command on the collab.txt data and checks four things: the plan a dry run
 * (SIMUL=true) returns, the design objects and instances a real run writes, the per-root entries
 * of an IDLIST run, and the checks that stop a run before anything is written. Plan maps are keyed
 * by operation name plus type or relation and hold physical ids, which is why pid is used.
 * store().changes().size() is read before and after a run to prove that nothing was written.
 * reference follows the Part Specification connection from a part to its design reference.
 */
package com.lanvebex.i3dxcollaboration.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import org.junit.Before;
import org.junit.Test;

public class MdStructuralCollaborationEngineTest {

    /**
     * Both fields are rebuilt by open before each test, and some tests call open again to start
     * over from the data file.
     */
    private DataFile data;
    private Context context;

    @Before
    public void open() throws Exception {
        data = new DataFile();
        context = HostStart.open(data, new FileInputStream("stubs/example/collab.txt"));
    }

    /**
     * Arguments are passed as written, "@" keys included; results keyed by root use the resolved
     * id.
     */
    private Map<?, ?> collab(String... args) throws Exception {
        return (Map<?, ?>) HostStart.run(context, data, "collab", args);
    }

    private void load(String lines) throws Exception {
        data.load(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }

    private String pid(String key) {
        return HostStore.get().item(data.resolve(key)).physicalId;
    }

    private static HostStore store() {
        return HostStore.get();
    }

    /** @return the design reference a part is mapped to */
    private HostStore.Obj reference(String partKey) {
        // A part must have exactly one Part Specification connection; the failure message names
        // the part key.
        List<HostStore.Conn> specs = store().connectionsOf(data.resolve(partKey), true, "Part Specification");
        assertEquals(partKey, 1, specs.size());
        return store().object(specs.get(0).toId);
    }

    private static Map<?, ?> collabReport(Map<?, ?> result) {
        return (Map<?, ?>) result.get("COLLAB_REPORT");
    }

    private static Object status(Map<?, ?> result) {
        return ((List<?>) collabReport(result).get("STATUS")).get(1);
    }

    @Test
    public void theDryRunPlansTheOperationsAndTheRunCarriesThemOut() throws Exception {
        // The change count taken before the dry run must be unchanged after it, which proves that
        // SIMUL only plans.
        int loaded = store().changes().size();
        Map<?, ?> plan = collab("IDLIST=@P100", "SYNC_DEPTH=ALL", "SIMUL=true");
        assertEquals(Arrays.asList(pid("@P100")), plan.get("CREATE_OBJECTAssembly Part"));
        assertEquals(Arrays.asList(pid("@P102")), plan.get("CREATE_OBJECTPart"));
        assertEquals(Arrays.asList(pid("@P101")), plan.get("MODIFY_OBJECTPart"));
        // Two EBOM connections under @P100 are planned for addition.
        assertEquals(2, ((List<?>) plan.get("ADD_RELEBOM")).size());
        assertEquals(loaded, store().changes().size());

        Map<?, ?> result = collab("IDLIST=@P100", "SYNC_DEPTH=ALL");
        assertEquals("true", result.get("OPERATION_STATUS"));
        assertEquals("emxVPLMSynchro.Success.VPLMSyncSuccess", status(result));
        List<?> shortReport = (List<?>) collabReport(result).get("SHORT_REPORT");
        // The report counts 2 created objects (@P100 and @P102, planned for creation) and 1
        // updated object (@P101, planned for modification).
        assertTrue(shortReport.toString(), shortReport.contains("2 emxVPLMSynchro.Notify.Success.ObjCreated"));
        assertTrue(shortReport.toString(), shortReport.contains("1 emxVPLMSynchro.Notify.Success.ObjUpdated"));
        HostStore.Obj root = reference("@P100");
        HostStore.Obj child = reference("@P102");
        // The Weight of @P102 is carried into V_Weight of its new reference as "3".
        assertEquals("3", child.attributes.get("V_Weight"));
        assertEquals("5", store().item(data.resolve("@R101")).attributes.get("V_Weight"));
        List<String> children = new java.util.ArrayList<String>();
        for (HostStore.Conn instance : store().connectionsOf(root.id, true, "VPMInstance")) {
            children.add(instance.toId);
        }
        // Frequencies are counted because the root reference holds one instance of @R101 and two
        // instances of the @P102 reference.
        assertEquals(1, Collections.frequency(children, data.resolve("@R101")));
        assertEquals(2, Collections.frequency(children, child.id));

        // once carried out, nothing is left to plan
        plan = collab("IDLIST=@P100", "SYNC_DEPTH=ALL", "SIMUL=true");
        // Only the PROCESS_ configuration lists remain once the planned work has been carried out.
        for (Object key : plan.keySet()) {
            assertTrue(plan.toString(), String.valueOf(key).startsWith("PROCESS_"));
        }
    }

    @Test
    public void eachRootsEntryCarriesItsOwnWork() throws Exception {
        load("object\tP200\tPart\tP-200\tA\tEC Part\tV_Name=P-200\tWeight=1\n");
        Map<?, ?> result = collab("IDLIST=@P100,@P200", "SYNC_DEPTH=ALL", "DETAILED_REPORT=true");
        // Each pair holds a root and the number of VPLMRefCreated messages expected in its own
        // detailed report: 2 for @P100 and 1 for @P200.
        for (String[] rootAndCreated : new String[][] { { "@P100", "2" }, { "@P200", "1" } }) {
            List<?> messages = (List<?>) ((Map<?, ?>) result.get(data.resolve(rootAndCreated[0]))).get("DETAILED_REPORT");
            assertEquals(messages.toString(), Integer.parseInt(rootAndCreated[1]),
                    Collections.frequency(messages, "emxVPLMSynchro.Success.VPLMRefCreated"));
        }

        open();
        // @R100 fails the licence check, yet @P100 in the same list ends with an empty error list,
        // so a failure stays with its own root.
        result = collab("IDLIST=@R100,@P100", "SYNC_DEPTH=ALL");
        assertEquals("[ERROR, emxVPLMSynchro.Error.EBOMLicensesNotGranted]",
                String.valueOf(((Map<?, ?>) result.get(data.resolve("@R100"))).get("STATUS")));
        assertEquals("[]", String.valueOf(((Map<?, ?>) result.get(data.resolve("@P100"))).get("ERROR_MESSAGES")));
    }

    @Test
    public void aDesignRootStopsAtTheEngineeringInstallationAndTheLicenceCheck() throws Exception {
        Map<?, ?> result = collab("ROOTID=@R100", "SYNC_DEPTH=ALL");
        assertEquals("false", result.get("OPERATION_STATUS"));
        assertEquals("emxVPLMSynchro.Error.EBOMLicensesNotGranted", result.get("ERROR_MESSAGE"));

        open();
        // With the engineering application variable removed, the installation error is reported
        // instead of the licence error, and the store is left unchanged.
        store().environment().remove("appVersionX-BOMEngineering");
        int loaded = store().changes().size();
        result = collab("ROOTID=@R100", "SYNC_DEPTH=ALL");
        assertEquals("emxVPLMSynchro.Error.EngAppNotInstall", result.get("ERROR_MESSAGE"));
        assertEquals(loaded, store().changes().size());
    }

    @Test
    public void anEnterpriseRootNeedsTheCollaborationProcessEnabled() throws Exception {
        // Without this variable, an enterprise root is refused before any Part Specification
        // connection is made.
        store().environment().remove("VPLMINTEG_COLLABORATION_PROCESS_ENABLED");
        Map<?, ?> result = collab("IDLIST=@P100", "SYNC_DEPTH=ALL");
        assertEquals("false", result.get("OPERATION_STATUS"));
        assertEquals("emxVPLMSynchro.Error.CollaborationAuthorization", result.get("ERROR_MESSAGE"));
        assertTrue(store().connectionsOf(data.resolve("@P100"), true, "Part Specification").isEmpty());

        // With isCloud set, the run is blocked even though the process is enabled.
        context.setCustomData("isCloud", "true");
        store().environment().put("VPLMINTEG_COLLABORATION_PROCESS_ENABLED", "true");
        result = collab("IDLIST=@P100", "SYNC_DEPTH=ALL");
        assertEquals("emxVPLMSynchro.Error.SyncBlockOnCloudEnvironement", result.get("ERROR_MESSAGE"));
    }

    @Test
    public void aChangeControlledRootIsOnlyReported() throws Exception {
        // A Change Action linked to @P100 through Proposed Activities, with unified change
        // switched on, makes the run succeed with only a report message, no store change and an
        // empty plan.
        load("type\tChange Action\t\nobject\tCA1\tChange Action\tCA-1\tA\tEC Part\t\n"
                + "relationship\tProposed Activities\t\nconnection\tPA1\tProposed Activities\tCA1\tP100\t\n"
                + "env\tVPLMINTEG_UNIFIED_CHANGE_ACTIVATED\ttrue\n");
        int loaded = store().changes().size();
        Map<?, ?> result = collab("IDLIST=@P100", "SYNC_DEPTH=ALL", "DETAILED_REPORT=true");
        assertEquals("true", result.get("OPERATION_STATUS"));
        assertEquals(Arrays.asList("emxVPLMSynchro.Success.RootChangeControlMessage"), result.get("Report_Message"));
        assertEquals(loaded, store().changes().size());
        assertTrue(collab("IDLIST=@P100", "SYNC_DEPTH=ALL", "SIMUL=true").isEmpty());
    }

    @Test
    public void anObjectUnderTheVersionPolicyIsNotAnalyzed() throws Exception {
        // "Version" sits where the other objects carry "EC Part", and an object so loaded gets an
        // empty plan.
        load("object\tV300\tPart\tP-300\tA\tVersion\tV_Name=P-300\tWeight=1\n");
        assertTrue(collab("IDLIST=@V300", "SYNC_DEPTH=ALL", "SIMUL=true").isEmpty());
    }

    @Test
    public void theArgumentsNeedExactlyOneOfRootidAndIdlist() throws Exception {
        // The first argument set has neither ROOTID nor IDLIST and the second has both; each one
        // must fail.
        for (String[] args : new String[][] { { "SYNC_DEPTH=ALL" }, { "ROOTID=@P100", "IDLIST=@P101" } }) {
            try {
                collab(args);
                fail("ran with " + Arrays.toString(args));
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("ROOTID"));
            }
        }
    }
}
