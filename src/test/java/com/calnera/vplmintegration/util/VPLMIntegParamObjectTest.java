/*
 * Checks that the type, relation and attribute mappings served by VPLMIntegParamObject and
 * MDCollabParamObject follow the parameter objects in the store. A store edit stays invisible
 * until the "refresh" command runs. An override made through updateParamObjectMappingFromODT takes
 * effect at once and lasts until clearParamObjectMappingFromODT. Each test opens its own context
 * on the services data, reaches objects through keys such as "@P101" resolved by the shared
 * DataFile, and often writes both "@vplm-parameters" and "@vplm-parameters-newtyping" so that
 * whichever one is read holds the edit.
 */
package com.calnera.vplmintegration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.calnera.vplmintegration.util.mapinfo.VPLMIntegAttributeMapInfo;
import com.lanvebex.vplmintegration.VPLMIntegSynchronizerObject.StructureTypes;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;
import org.junit.After;
import org.junit.Test;

public class VPLMIntegParamObjectTest {

    /**
     * Attribute holding type-to-relation lines in "Type|Relation" form, such as "Part|Part
     * Specification".
     */
    private static final String EXPAND = "VPLMInteg-TypeRelationToExpand";

    /**
     * Resolves "@" keys from the loaded data to store ids; it is shared by open and by the direct
     * store edits in each test.
     */
    private final DataFile data = new DataFile();

    private Context open() throws Exception {
        return HostStart.open(data, new FileInputStream("stubs/example/services.txt"));
    }

    /**
     * Both helpers look up the same parameter object name, so comparing them shows whether the
     * cached object and the collaboration object see a change alike.
     */
    private static VPLMIntegParamObject cached(Context context) throws Exception {
        return VPLMIntegParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
    }

    private static MDCollabParamObject collab(Context context) throws Exception {
        return MDCollabParamObject.getInstance(context, "VPLMInteg-SynchParameters", "vplm");
    }

    /** The caches outlive the store: leave them with the shipped mappings and no override. */
    @After
    public void restoreTheShippedMappings() throws Exception {
        Context context = open();
        MDCollabParamObject.clearParamObjectMappingFromODT(context);
        HostStart.run(context, data, "refresh", new String[0]);
    }

    @Test
    public void aMappingChangedInTheStoreIsSeenAfterARefresh() throws Exception {
        Context context = open();
        // Under the mapping in force at the start, both objects map Part to EBOM.
        assertEquals("EBOM", cached(context).getNavigationRelation(context, "Part"));
        assertEquals("EBOM", collab(context).getNavigationRelation(context, "Part"));
        for (String parameters : new String[] { "@vplm-parameters", "@vplm-parameters-newtyping" }) {
            HostStore.get().setAttribute(HostStore.get().item(data.resolve(parameters)), EXPAND, "Part|Part Specification");
        }
        // The store was edited but no refresh has run, so the cached object still answers EBOM.
        assertEquals("EBOM", cached(context).getNavigationRelation(context, "Part"));

        // The refresh runs and returns [true, true]; only after it do both objects pick up the new
        // relation.
        assertEquals(Arrays.asList(true, true), HostStart.run(context, data, "refresh", new String[0]));
        assertEquals("Part Specification", cached(context).getNavigationRelation(context, "Part"));
        assertEquals("Part Specification", collab(context).getNavigationRelation(context, "Part"));
    }

    @Test
    public void anOverrideAppendsOrReplacesAndClearingItRestoresTheStoredMapping() throws Exception {
        Context context = open();
        // APPEND keeps the stored lines, so Part keeps EBOM while Products gains its own line.
        MDCollabParamObject.updateParamObjectMappingFromODT(context, EXPAND, "Products|Part Specification", "APPEND");
        assertEquals("EBOM", collab(context).getNavigationRelation(context, "Part"));
        assertEquals("Part Specification", collab(context).getNavigationRelation(context, "Products"));

        // REPLACE drops the stored lines, so Part no longer maps to anything and the lookup
        // returns null.
        MDCollabParamObject.updateParamObjectMappingFromODT(context, EXPAND, "Products|Part Specification", "REPLACE");
        assertNull(collab(context).getNavigationRelation(context, "Part"));
        assertEquals("Part Specification", collab(context).getNavigationRelation(context, "Products"));

        // Clearing the override brings back the stored Part line and forgets Products.
        MDCollabParamObject.clearParamObjectMappingFromODT(context);
        assertEquals("EBOM", collab(context).getNavigationRelation(context, "Part"));
        assertNull(collab(context).getNavigationRelation(context, "Products"));
    }

    @Test
    public void aMappingLineWithoutItsSeparatorIsSkippedAndTheLinesAroundItStillMap() throws Exception {
        Context context = open();
        // an attribute and a post-attach line without a comma, a type line without a pipe
        MDCollabParamObject.updateParamObjectMappingFromODT(context, "VPLMInteg-TypeAttrMapping", "Part|VPMReference", "APPEND");
        MDCollabParamObject.updateParamObjectMappingFromODT(context, "VPLMInteg-AttrMatchForPostAttachment",
                "VPMReference,V_Weight|Part,Weight\nVPMReference|Part,Weight", "REPLACE");
        MDCollabParamObject.updateParamObjectMappingFromODT(context, "VPLMInteg-TypeMapping", "Products", "APPEND");

        MDCollabParamObject collab = collab(context);
        // The type line "Products" has no pipe and is skipped, yet the Part line next to it still
        // maps Part to VPMReference.
        assertEquals("VPMReference", collab.getMappedTypeForBus(context, "Part", true, null, ""));
        assertEquals("Part Specification", collab.getMappingRelationForBus(context, "Part"));
        // The comma-less lines add no mapping, so Part still has exactly one attribute mapping, to
        // V_Weight.
        assertEquals(1, collab.getAttributeMappingForBus(context, "Part", true).size());
        assertEquals("V_Weight", collab.getAttributeMappingForBus(context, "Part", true).get(0).getToAttributeName());
    }

    @Test
    public void aBracketedSingleSourceMapsTheAttributeValue() throws Exception {
        Context context = open();
        for (String parameters : new String[] { "@vplm-parameters", "@vplm-parameters-newtyping" }) {
            // The source attribute is written in brackets, "[Weight]", as a single source for
            // V_Weight.
            HostStore.get().setAttribute(HostStore.get().item(data.resolve(parameters)), "VPLMInteg-TypeAttrMapping",
                    "Part,[Weight]|VPMReference,V_Weight");
        }
        assertEquals(Arrays.asList(true, true), HostStart.run(context, data, "refresh", new String[0]));

        List<VPLMIntegAttributeMapInfo> mappings = cached(context).getTypeAttributeMapping(context, "Part", true);
        assertEquals(1, mappings.size());
        // The mapped value "2" is the Weight read from @P101.
        assertEquals("2", mappings.get(0).getMappedValue(context, new BusinessObject(data.resolve("@P101"))));
    }

    @Test
    public void aComputedMappingToAnEnumeratedAttributeTakesTheSourceValuesAsTheyAre() throws Exception {
        Context context = open();
        // An enumeration on V_Weight with names light and heavy would fit a name-based lookup, but
        // the mapped value stays the raw "2" taken from the source.
        HostStore.get().environment().put("VPLMDictionary.Enum.V_Weight", "light=2,heavy=10");
        for (String parameters : new String[] { "@vplm-parameters", "@vplm-parameters-newtyping" }) {
            HostStore.get().setAttribute(HostStore.get().item(data.resolve(parameters)), "VPLMInteg-TypeAttrMapping",
                    "Part,[Weight]|VPMReference,V_Weight");
        }
        HostStart.run(context, data, "refresh", new String[0]);

        List<VPLMIntegAttributeMapInfo> mappings = cached(context).getTypeAttributeMapping(context, "Part", true);
        assertEquals("2", mappings.get(0).getMappedValue(context, new BusinessObject(data.resolve("@P101"))));
    }

    @Test
    public void thePostAttachmentMappingIsTheOneOfTheContextsSolutionAfterARefreshReadsBoth() throws Exception {
        Context context = open();
        // a type of the old typing: the context's solution is VPM, the one the refresh reads first
        data.load(new ByteArrayInputStream("type\tVPLMtyp/Legacy\tPLMCoreReference\n".getBytes(StandardCharsets.UTF_8)));
        // The post-attachment line is written only to "@vplm-parameters", the parameter object
        // that the refresh reads first and that the VPM solution uses.
        HostStore.get().setAttribute(HostStore.get().item(data.resolve("@vplm-parameters")),
                VPLMIntegParamObject.ATTR_POST_ATTACHMENT_MAPPING, "VPMReference,V_Weight|Part,Weight");
        HostStart.run(context, data, "refresh", new String[0]);

        assertEquals(true, VPLMIntegParamObject.isPostAttachmentActive(context));
        // After the refresh, post-attachment is active and Part gets the one mapping written
        // above.
        assertEquals(1, VPLMIntegParamObject.getPostAttachAttributeMapping(context, "Part", true).size());
    }

    @Test
    public void theApplicationTypeOfAStructureTypeFollowsTheMappingInForce() throws Exception {
        Context context = open();
        VPLMBusObject part = new VPLMBusObject(context, data.resolve("@P101"));
        // Under the mapping in force at the start, @P101 resolves to a structure type whose
        // application type is "WEB".
        assertEquals("WEB", StructureTypes.getStructureType(context, cached(context), part).getApplicationType());

        // REPLACE leaves only a Model line, so the structure type of @P101 loses its application
        // type.
        MDCollabParamObject.updateParamObjectMappingFromODT(context, "VPLMInteg-TypeMapping",
                "Model|Model Specification,VPMReference", "REPLACE");
        assertNull(StructureTypes.getStructureType(context, cached(context), part).getApplicationType());
    }
}
