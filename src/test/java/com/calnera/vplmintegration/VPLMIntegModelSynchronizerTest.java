package com.calnera.vplmintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngine;
import com.calnera.vplmintegration.engine.VPLMIntegSynchronizeEngineFactory;
import com.calnera.vplmintegration.util.VPLMxIntegConfigUtilities;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.JPO;
import org.junit.Before;
import org.junit.Test;

/**
 * Configuration publish and unpublish through the enterprise-side engine, which picks the
 * synchronizer of the root's type from VPLMInteg-TypeClassMapping: a model of a published product
 * line, with a feature Color of two options and a product configuration selecting Red.
 */
public class VPLMIntegModelSynchronizerTest {

    private DataFile data;
    private Context context;

    @Before
    public void open() throws Exception {
        data = new DataFile();
        context = HostStart.open(data, new FileInputStream("stubs/example/configuration.txt"));
    }

    /** Runs the engine on a root as the start does, and gives the engine's result table. */
    private Map<?, ?> run(String root, String syncVersion) throws Exception {
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        options.put("ROOTID", data.resolve(root));
        options.put("SYNC_DEPTH", "0");
        if (syncVersion != null) {
            options.put("SYNCVERSION", syncVersion);
        }
        VPLMIntegSynchronizeEngine engine = VPLMIntegSynchronizeEngineFactory.getSynchronizerEngine(context, "MATRIX");
        engine.initialize(context, JPO.packArgs(options));
        try {
            return engine.execute();
        } finally {
            engine.finalizeSync(context);
        }
    }

    /** @return the names of the store's objects of a type */
    private static List<String> named(String type) {
        List<String> names = new ArrayList<String>();
        for (HostStore.Obj obj : HostStore.get().objects()) {
            if (obj.type.equals(type)) {
                names.add(obj.name);
            }
        }
        return names;
    }

    private static HostStore.Obj only(String type) {
        HostStore.Obj found = null;
        for (HostStore.Obj obj : HostStore.get().objects()) {
            if (obj.type.equals(type)) {
                assertNull("one " + type, found);
                found = obj;
            }
        }
        return found;
    }

    private void assertFails(Map<?, ?> result, String messageKey) {
        assertEquals(String.valueOf(result), "false", result.get("OPERATION_STATUS"));
        assertTrue(String.valueOf(result.get("ERROR_MESSAGE")), String.valueOf(result.get("ERROR_MESSAGE")).contains(messageKey));
    }

    @Test
    public void publishingTheModelGivesTheConfigurationEntitiesAndTheStatus() throws Exception {
        Map<?, ?> result = run("@MODEL", "CFG_Div_ProdConf");

        assertEquals(String.valueOf(result), "true", result.get("OPERATION_STATUS"));
        assertEquals("3", result.get("CfgFeatSize"));
        assertEquals("1", result.get("ProdConfSize"));
        assertTrue(String.valueOf(result.get("Report_Message")).contains("emxVPLMSynchroCfg.Info.VSCreated"));
        // the variability space of the product line's root product holds the category and its options
        assertEquals("prd-PL-Bikes_vs - A", only("PLMCfgVariabilitySpace").attributes.get("PLM_ExternalID"));
        assertEquals("[Color - A]", named("PLMCfgCategory").toString());
        assertEquals("[Red - A, Blue - A]", named("PLMCfgOption").toString());
        assertEquals("'Color - A'.'Red - A'", only("PLMCfgQuery").attributes.get("V_Expression"));
        // the enterprise objects are projected on what was published for them
        List<String> projected = HostStore.get().select(data.resolve("@PC"), "relationship[VPLM Projection].to.type");
        assertEquals("[PLMCfgQuery]", projected.toString());
    }

    @Test
    public void publishingFromTheProductLineRootPublishesItsModels() throws Exception {
        Map<?, ?> result = run("@PL", "CFG_Div_ProdConf");

        assertEquals(String.valueOf(result), "true", result.get("OPERATION_STATUS"));
        assertEquals("prd-PL-Bikes_vs - A", only("PLMCfgVariabilitySpace").attributes.get("PLM_ExternalID"));
        assertEquals("'Color - A'.'Red - A'", only("PLMCfgQuery").attributes.get("V_Expression"));
        // the product line is projected on the space made for the root it is mapped to
        assertEquals("[PLMCfgVariabilitySpace]",
                HostStore.get().select(data.resolve("@PL"), "relationship[VPLM Projection].to.type").toString());
    }

    @Test
    public void publishingTheProductLineWithOnlyLINPublishesTheLINFeaturesOfItsModels() throws Exception {
        // the model's template has a LIN feature under a feature list, and the mapping gives LIN
        // features a design reference
        HostStore store = HostStore.get();
        store.addRelationshipType("Model Template", "");
        HostStore.Obj list = store.createObject("Feature List", "FL-Engine", "A", "Feature List", "vplm");
        store.setAttribute(list, "Feature Type", "Technical");
        store.setAttribute(list, "Minimum Quantity", "1.0");
        store.setAttribute(list, "Maximum Quantity", "1.0");
        String lin = store.createObject("LIN Feature", "Engine", "A", "Configuration Feature", "vplm").id;
        store.connect("Model Template", data.resolve("@MODEL"), list.id);
        store.connect("Feature List To", list.id, lin);
        for (String parameters : new String[] { "@vplm-parameters", "@vplm-parameters-newtyping" }) {
            HostStore.Item item = store.item(data.resolve(parameters));
            store.setAttribute(item, "VPLMInteg-TypeMapping",
                    item.attributes.get("VPLMInteg-TypeMapping") + "\nLIN Feature|VPLM Projection,VPMReference");
        }
        HostStart.run(context, data, "refresh", new String[0]);
        try {
            Map<?, ?> result = run("@PL", "CFG_LIN");

            assertEquals(String.valueOf(result), "true", result.get("OPERATION_STATUS"));
            assertEquals("1", result.get("LINFeatSize"));
            assertEquals("[VPMReference]", store.select(lin, "relationship[VPLM Projection].to.type").toString());
        } finally {
            // the parameter cache outlives the store: leave the shipped mapping loaded
            DataFile shipped = new DataFile();
            HostStart.run(HostStart.open(shipped, new ByteArrayInputStream(new byte[0])), shipped, "refresh", new String[0]);
        }
    }

    @Test
    public void aFirstPublishCreatesTheRootReferenceAndMapsIt() throws Exception {
        // the product line is not published yet: no design reference is mapped to it
        HostStore.get().delete(data.resolve("@PLS1"));
        HostStore.get().delete(data.resolve("@PLREF"));
        Map<?, ?> result = run("@PL", "CFG_Div_ProdConf");

        assertEquals(String.valueOf(result), "true", result.get("OPERATION_STATUS"));
        String root = only("VPMReference").id;
        assertEquals("[" + root + "]", HostStore.get().select(data.resolve("@PL"),
                "relationship[Product Line Specification].to.id").toString());
        assertEquals("[Color - A]", named("PLMCfgCategory").toString());
        assertEquals("'Color - A'.'Red - A'", only("PLMCfgQuery").attributes.get("V_Expression"));
    }

    @Test
    public void unpublishingThroughTheProductLineRemovesThem() throws Exception {
        run("@MODEL", "CFG_Div_ProdConf");
        Map<?, ?> result = run("@PL", "CFG_Div_ProdConf_unpublish");

        assertEquals(String.valueOf(result), "true", result.get("OPERATION_STATUS"));
        assertEquals("3", result.get("CfgFeatSize"));
        assertEquals("1", result.get("ProdConfSize"));
        assertEquals("[]", named("PLMCfgCategory").toString());
        assertEquals("[]", named("PLMCfgOption").toString());
        assertEquals("[]", named("PLMCfgQuery").toString());
        assertEquals("[]", HostStore.get().select(data.resolve("@CF"), "relationship[VPLM Projection].to.id").toString());
        // without _Type the variability space and the root product stay
        assertNotNull(only("PLMCfgVariabilitySpace"));
        assertEquals("[prd-PL-Bikes]", named("VPMReference").toString());
    }

    @Test
    public void theMarkersSelectWhatIsPublished() throws Exception {
        // a marker counts only after the first character: "_Div" alone publishes no feature
        run("@MODEL", "_Div");
        assertEquals("[]", named("PLMCfgCategory").toString());

        // _Div publishes the features, not the product configurations
        Map<?, ?> result = run("@MODEL", "CFG_Div");
        assertEquals("[Color - A]", named("PLMCfgCategory").toString());
        assertEquals("[]", named("PLMCfgQuery").toString());
        assertEquals("0", result.get("ProdConfSize"));

        // _Type with unpublish also deletes the variability space and the root product
        result = run("@PL", "CFG_Type_unpublish");
        assertEquals(String.valueOf(result), "true", result.get("OPERATION_STATUS"));
        assertEquals("[]", named("PLMCfgVariabilitySpace").toString());
        assertEquals("[]", named("VPMReference").toString());
        assertEquals("1", result.get("prodLineSize"));
    }

    @Test
    public void prodRevPublishesTheModelSerialOnceAndUnpublishDeletesIt() throws Exception {
        // the model alone, without its product
        HostStore.get().delete(data.resolve("@MP1"));
        assertEquals("1", run("@MODEL", "CFG_ProdRev").get("modelSize"));
        // the serial is found again through its projection role: nothing more to do
        assertEquals("0", run("@MODEL", "CFG_ProdRev").get("modelSize"));
        assertEquals("[City-Bike]", named("PLMCfgSerial").toString());
        assertEquals("[1]", HostStore.get().select(data.resolve("@MODEL"),
                "relationship[VPLM Projection].attribute[VPLMInteg-ProjectionRole]").toString());

        Map<?, ?> result = run("@MODEL", "CFG_ProdRev_unpublish");
        assertEquals(String.valueOf(result), "1", result.get("modelSize"));
        assertEquals("[]", named("PLMCfgSerial").toString());
    }

    @Test
    public void anInclusionRuleIsWrittenInSequenceOrderWithItsOperators() throws Exception {
        run("@MODEL", "CFG_Div");
        // rule: Red OR Blue, its right expressions given out of order
        HostStore store = HostStore.get();
        store.addType("Inclusion Rule", "");
        store.addRelationshipType("Left Expression", "");
        store.addRelationshipType("Right Expression", "");
        String rule = store.createObject("Inclusion Rule", "IR-1", "A", "", "vplm").id;
        String set = store.createObject("Inclusion Rule", "IR-1-set", "A", "", "vplm").id;
        store.connect("Left Expression", rule, set);
        store.setAttribute(store.connect("Right Expression", set, data.resolve("@FL3")), "Sequence Order", "3");
        HostStore.Conn or = store.connect("Right Expression", set, set);
        store.setAttribute(or, "Sequence Order", "2");
        store.setAttribute(or, "Token", "OR");
        store.setAttribute(store.connect("Right Expression", set, data.resolve("@FL2")), "Sequence Order", "1");

        Map<String, Object> published = new Hashtable<String, Object>();
        published.put("StringHashMapKey", new Hashtable<String, Object>());
        String expression = VPLMxIntegConfigUtilities.createStringEffExpression(context,
                PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context), rule, published);
        assertEquals("'Color - A'.'Red - A' | 'Color - A'.'Blue - A' ", expression);
    }

    @Test
    public void theErrorsComeBackAsTheProgramReportsThem() throws Exception {
        // no SYNCVERSION
        assertFails(run("@MODEL", null), VPLMIntegrationConstants.NlsKey.SYN_ERR_VPM_SYNC_FAILED.getPropertyKey());
        // a product configuration whose options are not published
        assertFails(run("@MODEL", "CFG_ProdConf"), "emxVPLMSynchroCfg.ErrorUsr.NonPublishedContent");
        // a feature list of a quantity other than 1.0
        HostStore.get().setAttribute(HostStore.get().find(data.resolve("@FL1")), "Minimum Quantity", "0.0");
        assertFails(run("@MODEL", "CFG_Div"), "emxVPLMSynchroCfg.ErrorUsr.InvalidMinQuantity");
        HostStore.get().setAttribute(HostStore.get().find(data.resolve("@FL1")), "Minimum Quantity", "1.0");
        // an option that a product configuration uses cannot be unpublished alone; an unused one can
        run("@MODEL", "CFG_Div_ProdConf");
        assertFails(run("@RED", "CFG_unpublish"), "emxVPLMSynchroCfg.ErrorUsr.ModifyQrys");
        assertEquals("true", run("@BLUE", "CFG_unpublish").get("OPERATION_STATUS"));
        assertEquals("[Red - A]", named("PLMCfgOption").toString());
        // a model whose product is already published as a design product
        HostStore.get().addRelationshipType("Product Specification", "");
        HostStore.get().connect("Product Specification", data.resolve("@PRD"), data.resolve("@PLREF"));
        assertFails(run("@MODEL", "CFG_Div"), "emxVPLMSynchroCfg.ErrorUsr.PublishedProductUnderModel");
    }
}
