/*
 * Synchronizes a change object from the enterprise side with the engine in MATRIX mode at depth
 * zero. It then checks what lands in the store: parts mapped to design references, the change's
 * compiled effectivity, authority control on its configured input, design instances for EBOM links
 * and the synchronization timestamp kept on the change. Every test opens the change stub data and
 * refreshes the cached parameter objects. After each test the shipped mapping is reloaded, because
 * the parameter cache outlives the store. A second run within one test replays only the operations
 * dated after the first run's timestamp.
 */
package com.calnera.vplmintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.calnera.vplmintegration.util.SynchronizeHistory;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VPLMIntegMatrixChangeSynchronizerTest {

    /**
     * The base arguments of every run; syncChange appends extra options such as DETAILED_REPORT
     * after these four.
     */
    private static final String[] SYNC_CHANGE = { "MATRIX", "ROOTID=@CHANGE", "SYNC_DEPTH=0", "vplmContext=VPLMAdmin" };

    private DataFile data;
    private Context context;

    @Before
    public void open() throws Exception {
        // A fresh DataFile for each test, so keys resolve against the objects of this test's store
        // only.
        data = new DataFile();
        context = HostStart.open(data, new FileInputStream("stubs/example/change.txt"));
        // this data changes the mapping: the parameter objects read by an earlier run are reloaded
        HostStart.run(context, data, "refresh", new String[0]);
    }

    /** Leaves the shipped mapping loaded for the runs that follow. */
    @After
    public void reloadShippedParameters() throws Exception {
        DataFile shipped = new DataFile();
        HostStart.run(HostStart.open(shipped, new ByteArrayInputStream(new byte[0])), shipped, "refresh", new String[0]);
    }

    private Map<?, ?> syncChange(String... options) throws Exception {
        // Widens the base arguments and copies the options after them; for example, one option
        // gives five arguments with the option last.
        String[] args = Arrays.copyOf(SYNC_CHANGE, SYNC_CHANGE.length + options.length);
        System.arraycopy(options, 0, args, SYNC_CHANGE.length, options.length);
        return (Map<?, ?>) HostStart.run(context, data, "engine", args);
    }

    private HostStore.Item item(String key) {
        return HostStore.get().item(data.resolve(key));
    }

    private List<HostStore.Conn> from(String key, String relationship) {
        return HostStore.get().connectionsOf(data.resolve(key), true, relationship);
    }

    private HostStore.Item mapped(String partKey) {
        List<HostStore.Conn> specifications = from(partKey, "Part Specification");
        // A part must carry exactly one Part Specification; the key is the assertion message, so a
        // part left unmapped or mapped twice is named in the failure.
        assertEquals(partKey, 1, specifications.size());
        return HostStore.get().item(specifications.get(0).toId);
    }

    private Date lastSync() throws Exception {
        // Reads the timestamp kept on the change object; null means that no run has stored one,
        // which the failure tests rely on.
        return SynchronizeHistory.getSynchronizationTimestamp(context, new BusinessObject(data.resolve("@CHANGE")), false);
    }

    @Test
    public void theChangeItsPartsEffectivityAndOperationsAreSynchronized() throws Exception {
        Map<?, ?> result = syncChange();
        // The error message serves as the assertion message, so a failed run shows its reason.
        assertEquals(String.valueOf(result.get("ERROR_MESSAGE")), "true", result.get("OPERATION_STATUS"));
        HostStore.Item reference1 = mapped("@P1");
        HostStore.Item reference2 = mapped("@P2");
        // Roadster[1-10] is the compiled form expected from the effectivity expression that the
        // stub data gives the change.
        assertEquals("Roadster[1-10]", item("@VCHANGE").attributes.get("V_EffectivityCompiledForm"));
        // of the parts mapped by this run, only the configured one is an input of the change,
        // under authority control and change history
        assertEquals("true", reference2.attributes.get("V_AuthorityControl"));
        assertNull(reference1.attributes.get("V_AuthorityControl"));
        // The change's root affected items hold the PLM id of the configured part's reference, not
        // that of @P1.
        assertEquals(PLMxEntityStore.plmId(reference2), item("@VCHANGE").attributes.get("V_RootAffectedItems"));
        // the structure connection between the affected parts is replayed as a design instance
        assertEquals(1, from("@E1", "VPLMInteg-InstanceOfEBOM").size());
        assertNotNull(lastSync());
    }

    @Test
    public void aSecondRunReplaysOnlyTheOperationsAfterTheKeptTimeStamp() throws Exception {
        syncChange();
        Date firstSync = lastSync();
        // The link is added after the first timestamp, with quantity and visibility set, so the
        // second run has exactly one operation to replay.
        HostStore.Conn added = HostStore.get().connect("EBOM", data.resolve("@P1"), data.resolve("@P2"));
        HostStore.get().setAttribute(added, "Quantity", "1");
        HostStore.get().setAttribute(added, "isVPMVisible", "TRUE");
        Map<?, ?> result = syncChange("DETAILED_REPORT=true");
        assertEquals(String.valueOf(result.get("ERROR_MESSAGE")), "true", result.get("OPERATION_STATUS"));
        // the link synchronized by the first run is not replayed, the one added after it is
        assertEquals(Collections.singletonList("emxVPLMSynchro.Success.VPLMInstCreated"), result.get("Report_Message"));
        assertEquals(1, from("@E1", "VPLMInteg-InstanceOfEBOM").size());
        // The new EBOM gets its own instance, so the reference of @P1 ends with two VPMInstance
        // connections: the one from the first run and the new one.
        assertEquals(1, HostStore.get().connectionsOf(added.id, true, "VPLMInteg-InstanceOfEBOM").size());
        assertEquals(2, HostStore.get().connectionsOf(mapped("@P1").id, true, "VPMInstance").size());
        assertTrue(lastSync().after(firstSync));
    }

    @Test
    public void aChangedQuantityReachesTheDesignInstance() throws Exception {
        syncChange();
        // Only the quantity of the already mapped link changes, so the second run reports one
        // attribute update and creates no new instance.
        HostStore.get().setAttribute(HostStore.get().item(data.resolve("@E1")), "Quantity", "5");
        Map<?, ?> result = syncChange("DETAILED_REPORT=true");
        assertEquals(Collections.singletonList("emxVPLMSynchro.Success.VPLMInstAttrUpdate"), result.get("Report_Message"));
        HostStore.Conn instance = HostStore.get().connectionsOf(data.resolve("@E1"), true, "VPLMInteg-InstanceOfEBOM").get(0);
        assertEquals("5", HostStore.get().item(instance.toId).attributes.get("V_Quantity"));
    }

    @Test
    public void aChangeTheDesignSideControlsIsRefused() throws Exception {
        // With the design-side counterpart of the change marked as controlled, the run is refused
        // before any part is mapped or any timestamp is stored.
        HostStore.get().setAttribute(item("@VCHANGE"), "V_isVPLMControlled", "TRUE");
        Map<?, ?> result = syncChange();
        assertEquals("false", result.get("OPERATION_STATUS"));
        assertEquals("emxVPLMSynchro.Error.ChangeObjectSync.VPMControlled", result.get("ERROR_MESSAGE"));
        assertEquals(0, from("@P1", "Part Specification").size());
        assertNull(lastSync());
    }

    @Test
    public void aChangeWithoutEffectivityFailsAndKeepsNoTimeStamp() throws Exception {
        // An empty effectivity expression makes the run fail; the report joins the general
        // exception key and the invalid effectivity key with a newline, and no timestamp is
        // stored.
        HostStore.get().setAttribute(item("@CHANGE"), "Effectivity Expression", "");
        Map<?, ?> result = syncChange();
        assertEquals("false", result.get("OPERATION_STATUS"));
        String report = String.valueOf(result);
        assertTrue(report, report.contains("emxVPLMSynchro.Error.ChangeObjectSync.GeneralException\nemxVPLMSynchro.Error.ChangeObjectSync.InvalidEffectivity"));
        assertNull(lastSync());
    }
}
