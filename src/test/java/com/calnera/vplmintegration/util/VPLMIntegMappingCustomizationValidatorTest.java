/*
 * Checks the validator of mapping parameter objects; its result map holds a report per attribute
 * plus "Validator Error Count" and "Validator Warning Count". validate() builds a fresh context
 * from SCHEMA and one VPLMInteg-SynchParameters object CHECK, then calls the validator on it
 * directly. CHECK carries the given type and default policy maps, a fixed class mapping and any
 * extra attributes. In the data text the two characters \n separate the lines of a map, and the
 * report repeats each bad line with its message on the next line.
 */
package com.calnera.vplmintegration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Map;

import hoststart.DataFile;
import hoststart.HostStart;
import matrix.db.Context;
import org.junit.Test;

public class VPLMIntegMappingCustomizationValidatorTest {

    /**
     * VPMReference derives from PLMCoreReference, P1 carries a Weight, and R1 is tied to P1
     * through Part Specification; Part and Tool have no parent type.
     */
    private static final String SCHEMA = "type\tPart\t\ntype\tTool\t\ntype\tPLMCoreReference\t\ntype\tVPMReference\tPLMCoreReference\n"
            + "relationship\tPart Specification\t\npolicy\tEC Part\tPreliminary\nobject\tP1\tPart\tP-1\tA\tEC Part\tWeight=1\n"
            + "object\tR1\tVPMReference\tprd-1\tA\tVPLM_SMB\nconnection\tM1\tPart Specification\tP1\tR1\n";

    private Map<?, ?> validate(String typeMapping, String defaultPolicy, String... more) throws Exception {
        StringBuilder attributes = new StringBuilder();
        // Each extra argument is a whole Name=value attribute, appended with a tab like the fixed
        // ones.
        for (String attribute : more) {
            attributes.append('\t').append(attribute);
        }
        DataFile data = new DataFile();
        Context context = HostStart.open(data, new ByteArrayInputStream((SCHEMA
                + "object\tCHECK\tVPLMInteg-SynchParameters\tvplm\tCHECK\tVPLMInteg-SynchParameters\tVPLMInteg-TypeMapping="
                + typeMapping + "\tVPLMInteg-TypeDefaultPolicy=" + defaultPolicy
                + "\tVPLMInteg-TypeClassMapping=Part|com.calnera.vplmintegration.VPLMIntegGenericMatrixSynchronizer"
                + attributes + "\n").getBytes("UTF-8")));
        return new VPLMIntegMappingCustomizationValidator().validate(context, data.resolve("@CHECK"));
    }

    @Test
    public void theShippedParameterObjectGivesNoError() throws Exception {
        DataFile data = new DataFile();
        Context context = HostStart.open(data, new FileInputStream("stubs/example/services.txt"));
        for (String parameters : new String[] { "@vplm-parameters", "@vplm-parameters-newtyping" }) {
            Map<?, ?> result = (Map<?, ?>) HostStart.run(context, data, "validate", new String[] { parameters });
            // The whole result serves as the message, so a failure shows every report.
            assertEquals(String.valueOf(result), 0, result.get("Validator Error Count"));
        }
    }

    @Test
    public void aLineWithOnePartTooManyIsReportedAndTheNextLinesAreChecked() throws Exception {
        // "Part|Part Specification|Part" has one '|' field too many and Widget is no known type;
        // both lines are reported, so checking goes on past the first bad line, which gives a
        // count of 2.
        Map<?, ?> result = validate("Part|Part Specification,VPMReference", "Part|EC Part",
                "VPLMInteg-TypeRelationToExpand=Part|Part Specification|Part\\nWidget|Part Specification");
        String report = String.valueOf(result.get("VPLMInteg-TypeRelationToExpand"));
        assertTrue(report, report.contains("Part|Part Specification|Part\nemxVPLMSynchro.Error.mapdefn.syntax.unexpectedSeperator"));
        assertTrue(report, report.contains("Widget|Part Specification\nemxVPLMSynchro.Error.mapdefn.syntax.notFound"));
        assertEquals(String.valueOf(result), 2, result.get("Validator Error Count"));
    }

    @Test
    public void eachWrongLineCountsOnceAsAnErrorWhenOneOfItsMessagesIsAnError() throws Exception {
        // Part and Tool are no design types. In both type maps the warning is counted once and
        // the relationship errors after it once; in the attribute map the warning shares its
        // line with an error (VPMReference has no Weight), and the inter map check adds one
        // more (no type map); the syntax error of the relation map is counted too.
        Map<?, ?> result = validate("Part|Part Specification,VPMReference\\nPart|Part Specification,Tool", "Part|EC Part",
                "VPLMInteg-VPMToMxTypeMapping=Part|Part Specification,VPMReference",
                "VPLMInteg-VPMToMxTypeAttrMapping=Part,Weight|VPMReference,Weight",
                "VPLMInteg-RelationMapping=Widget|Part Specification,PRODUCTCFG");
        assertEquals(String.valueOf(result), 2, result.get("Validator Warning Count"));
        assertEquals(String.valueOf(result), 5, result.get("Validator Error Count"));
    }

    @Test
    public void anUnknownTypeAndAWrongSeparatorGiveOneErrorEach() throws Exception {
        // Widget is unknown in the type map, and a comma stands where the default policy map needs
        // '|'; each attribute gets its own error.
        Map<?, ?> result = validate("Widget|Part Specification,VPMReference", "Part,EC Part");
        assertEquals(2, result.get("Validator Error Count"));
        assertTrue(String.valueOf(result.get("VPLMInteg-TypeMapping")).contains("syntax.notFound"));
        assertTrue(String.valueOf(result.get("VPLMInteg-TypeDefaultPolicy")).contains("syntax.unexpectedSeperator"));
    }

    @Test
    public void aDuplicatedLineAndAnInterMapMismatchGiveOneErrorEach() throws Exception {
        // the default revision B is not the first revision of the type's default policy
        Map<?, ?> result = validate("Part|Part Specification,VPMReference", "Part|EC Part\\nPart|EC Part",
                "VPLMInteg-TypeDefaultRevision=Part|B");
        // One error is the duplicated default policy line; the other, the revision mismatch across
        // maps, is filed under VPLMInteg-TypeMapping, not TypeDefaultRevision.
        assertEquals(String.valueOf(result), 2, result.get("Validator Error Count"));
        assertTrue(String.valueOf(result.get("VPLMInteg-TypeDefaultPolicy")).contains("syntax.duplicate"));
        assertTrue(String.valueOf(result.get("VPLMInteg-TypeMapping")).contains("revmap.policyrev.notFirst"));
    }
}
