/*
 * Checks how connection effectivity and attached models reach the design side for the instances
 * that an enterprise sync creates from effectivity.txt. One test runs the whole engine through the
 * factory, initialize, execute and finalizeSync. The other two call manageEffectivity directly and
 * inspect what it puts into the argument table. Each test gets a fresh DataFile and context with
 * the parameters refreshed.
 */
package com.calnera.vplmintegration.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngine;
import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngineFactory;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityStore;
import com.lanvebex.vplmintegration.util.config.VPLMIntegConfigEntityServicesUtil;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.JPO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VPLMSyncEffectivityForVPLMrel_VPMInstanceTest {

    private DataFile data;
    private Context context;

    @Before
    public void open() throws Exception {
        data = new DataFile();
        context = HostStart.open(data, new FileInputStream("stubs/example/effectivity.txt"));
        // this data changes the mapping: the parameter objects read by an earlier run are reloaded
        HostStart.run(context, data, "refresh", new String[0]);
    }

    /** Leaves the shipped mapping loaded for the runs that follow. */
    @After
    public void reloadShippedParameters() throws Exception {
        // Opening over an empty stream gives data without the parameter objects of
        // effectivity.txt, so this refresh no longer finds them.
        DataFile shipped = new DataFile();
        HostStart.run(HostStart.open(shipped, new ByteArrayInputStream(new byte[0])), shipped, "refresh", new String[0]);
    }

    /** The id of the item the only connection of that kind leads to from the item of the key. */
    private String next(String key, String kind) {
        return HostStore.get().connectionsOf(data.resolve(key), true, kind).get(0).toId;
    }

    @Test
    public void theEnterpriseSyncGivesTheConnectionsEffectivityAndModelsToTheInstanceItCreates() throws Exception {
        Map<String, Object> options = new Hashtable<String, Object>();
        // Unlike the string arguments of the engine entry, these options hold the resolved id;
        // packArgs packs the table into the form that initialize takes.
        options.put("ROOTID", data.resolve("@P100"));
        options.put("SYNC_DEPTH", "ALL");
        VPLMIntegSynchronizeEngine engine = VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine(context, "MATRIX");
        engine.initialize(context, JPO.packArgs(options));
        Map result;
        try {
            // finalizeSync runs in finally, so the engine is finalized even when execute throws;
            // that exception still propagates and fails the test.
            result = engine.execute();
        } finally {
            engine.finalizeSync(context);
        }

        assertEquals("true", result.get("OPERATION_STATUS"));
        // the instance made for E1, and the reference made for its parent P100
        String instance = PLMxEntityStore.plmId(HostStore.get().item(next("@E1", "VPLMInteg-InstanceOfEBOM")));
        String parent = PLMxEntityStore.plmId(HostStore.get().item(next("@P100", "Part Specification")));
        PLMCoreModelerSession session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
        assertEquals("Roadster[1-10]", VPLMIntegConfigEntityServicesUtil.getEffectivityOnInstance(context, session, instance));
        // P100's reference must carry exactly one attached model, MOD1, compared by PLM id.
        assertEquals(Collections.singleton(PLMxEntityStore.plmId(HostStore.get().item(data.resolve("@MOD1")))),
                VPLMIntegConfigEntityServicesUtil.getAttachedModelIds(context, session, parent));
    }

    @Test
    public void aConnectionWithoutEffectivityRecordsNoneAndNoModelsForTheInstance() throws Exception {
        // A set line changes an attribute of an object that is already loaded; here it empties
        // E1's effectivity expression.
        data.load(new ByteArrayInputStream("set\tE1\tEffectivityExpression=\n".getBytes("UTF-8")));
        Hashtable args = new Hashtable();
        // Results go into args under the instance key "INSTANCE", with P100 as the parent that the
        // model ids are recorded for.
        new VPLMSyncEffectivityForVPLMrel_VPMInstance().manageEffectivity(context, data.resolve("@E1"), "INSTANCE",
                data.resolve("@P100"), args);

        Map effectivities = (Map) args.get("EFFECTIVITY_TO_UPDATE_MAP");
        // The key is present with a null value, so containsKey is what tells "no effectivity" from
        // "not handled"; this inner map cannot be a Hashtable, which refuses null values.
        assertTrue(effectivities.containsKey("INSTANCE"));
        assertNull(effectivities.get("INSTANCE"));
        assertEquals(Collections.singletonMap(data.resolve("@P100"), Collections.emptySet()), args.get("REFERENCED_MODEL_IDS"));
    }

    @Test
    public void nothingIsRecordedForAnObjectInItsReleaseState() throws Exception {
        // With P100 in Release nothing at all is written to args, not even empty entries.
        data.load(new ByteArrayInputStream("set\tP100\tcurrent=Release\n".getBytes("UTF-8")));
        Hashtable args = new Hashtable();
        new VPLMSyncEffectivityForVPLMrel_VPMInstance().manageEffectivity(context, data.resolve("@E1"), "INSTANCE",
                data.resolve("@P100"), args);

        assertFalse(args.containsKey("EFFECTIVITY_TO_UPDATE_MAP"));
        assertFalse(args.containsKey("REFERENCED_MODEL_IDS"));
    }
}
