/*
 * Checks the mapping attributes of one customization business object, line by line, and returns a
 * map from attribute name to its list of messages, plus a warning count and an error count.
 * validate reads the object's attributes and calls, by reflection, the validator named for each
 * attribute in m_methodNames, or mapCheckCommon for names without one. Each validator splits the
 * value into lines and runs validateSyntaxAndExistence and checkDuplicateMapping through
 * checkMapInformationCommon. It then runs MQL checks through m_context and stores the accepted
 * lines in per-kind maps keyed by their first part. A second pass runs the inter-map checks of
 * m_interAttrCheckMethods, which read those stored maps, so every validator must finish before any
 * inter-map check runs. Most messages go through addErrorMessage, which keeps the two counters.
 */
package com.calnera.vplmintegration.util;

import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Attribute;
import matrix.db.AttributeItr;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Validates the customization maps of the VPLM integration.
 * For every customization map there is a method to validate the customization.
 * The method names are registered in the hashtable m_methodNames in the constructor,
 * keyed by the name of the custom map.
 *
 *   The map syntax is defined with the navigation of types and relations and attributes.
 *
 *   Explanation of the Syntax Construction.
 *	 Every token of the syntax is one of the string constants of the class.
 *
 *   In the syntax defined below,
 *   "Type" - Expect a type at this point.
 *   "Relationship" - Expect a relationship at this point.
 *   "Interface" - Expect a interface at this point.
 *   "Class" - Expect a class string at this point
 *   "Policy" - Expect a policy at this point.
 *   "Revision" - Expect a revision at this point
 *   "Attribute" - Expect a attribute at this point
 *   "Comma" - Expect a comma(,) at this point
 *   "Pipe" - Expect a pipe(|) at this point
 *   "Vault" - Expect a vault at this point
 *   "..." - Expect from 0 to n times the previous expected string.
 *   An error message is reported if the map does not follow this syntax.
 *   Additionally it checks if the map is duplicate. If it is so an error message is reported.
 *
 */

public class VPLMIntegMappingCustomizationValidator {
     /**
      * Every token name except ELLIPSIS is also the name of a method of this class. The name
      * tokens (Type, Attribute, Relationship and so on) take (String, StringBuffer) and check one
      * map part; the separator tokens Comma and Pipe take a Character. validateSyntaxAndExistence
      * finds these methods by the token strings, so renaming a token or its method makes the
      * lookup fail, and that failure only reaches the trace.
      */
     private static final String TYPE = "Type";
     private static final String ATTRIBUTE = "Attribute";
     private static final String RELATIONSHIP = "Relationship";
     private static final String POLICY = "Policy";
     private static final String REVISION = "Revision";
     private static final String EXTENSION = "Interface";
     private static final String CLASS = "Class";
     private static final String VAULT = "Vault";
     private static final String SEPERATOR_COMMA = "Comma";
     private static final String SEPERATOR_PIPE  = "Pipe";
     /**
      * ELLIPSIS may only end a syntax, and it repeats the token two places before it, together
      * with that token's separator, any number of times. For example, Type|Class,... accepts
      * "T|C1", "T|C1,C2" and so on, and every extra name is checked as a Class.
      */
     private static final String ELLIPSIS = "...";

     // Hashtable to contain the Map Syntax for custom maps
     private final Map<String, String[]> m_mappingSyntax;
     /**
      * Stays null until validate stores the caller's context. Every MQL query, message lookup and
      * trace in the class reads this field, so the helper methods only work after validate has set
      * it.
      */
     private Context m_context = null;

     // Hashtable to contain all mappings and methods that implement the verification for the maps.
     private final Map<String, String> m_methodNames;
     /**
      * Maps an attribute name to the name of its inter-map check, a method with (Attribute, Map)
      * parameters. validate calls these only in its second pass, once every validator has filled
      * the stored maps they read.
      */
     private final Map<String, String> m_interAttrCheckMethods;

     /**
      * These are the only characters that end a map part; every other character, spaces included,
      * is added to the part being read. Parts are never trimmed, so "A , x" yields the parts "A "
      * and " x", and the part checks query those exact names.
      */
     final private static char[] m_Seperators = { ',', '|' };
     /**
      * Names in this table pass typeContainsAttribute, interfaceContainsAttribute,
      * relationshipContainsAttribute and the Attribute part check without any query. Every value
      * is true, so membership alone decides.
      */
     private final Map<String, Boolean> m_systemAttributes;

     // Maps containing valid mappings for inter map validation
     private final Map<String, Map<String, List<String>>> m_allCorrectMaps;
     /**
      * The stored maps from here on share one shape: the key is part 0 of an accepted line, and
      * the value is a two-element list [line, target part]. Because the key is the first part, a
      * later accepted line with the same first part replaces the earlier entry. This map is filled
      * by VPMToMXTypeAttrMapping with the MX type at index 4 as the target.
      */
     private final Map<String, List<String>> m_vpm2mxTypeAttrTypeMaps;
     /**
      * Filled by MXToVPMTypeAttrMapping. MXToVPMTypeAttrInterMapCheck reads it together with
      * m_mx2vpmTypeMaps.
      */
     private final Map<String, List<String>> m_mx2vpmTypeAttrTypeMaps;
     /**
      * Filled by VPMToMXTypeMapping with VPLM type to [line, MX type]. It is read by
      * VPMToMXTypeInterMapCheck, and by VPMToMxTypeAttrInterMapCheck as the type maps of the same
      * direction.
      */
     private final Map<String, List<String>> m_vpm2mxTypeMaps;
     /**
      * Filled by MXToVPMTypeMapping. The target is part 4 as written in the line, not the
      * reference type it is translated to during the checks.
      */
     private final Map<String, List<String>> m_mx2vpmTypeMaps;
     /**
      * Filled by VPMToMXRelationAttributeMapping with VPLM type to [line, relationship].
      * VPMToMXRelationAttrInterMapCheck reads it.
      */
     private final Map<String, List<String>> m_vpm2mxRelAttrMaps;
     /**
      * Filled by MXToVPMRelationAttributeMapping with MX relationship to [line, part 4].
      * MXToVPMRelationMappingInterMapCheck reads it.
      */
     private final Map<String, List<String>> m_mx2vpmRelAttrMaps;
     /**
      * A raw Map filled by VPMToMXRelationMapping, mapping a type to [line, the MX relationship at
      * index 4].
      */
     private final Map m_vpm2mxRelTypeMaps;
     /**
      * A raw Map filled by MXToVPMRelationMapping, mapping a relationship to [line, part 4 as
      * written].
      */
     private final Map m_mx2vpmRelTypeMaps;
     /**
      * Filled by typeRelationToExpand with type to [line, relationship].
      */
     private final Map<String, List<String>> m_typeRel2ExpandMaps;
     /**
      * Filled by typeClassMapping with type to [line, first class of the line].
      * interMapCheckForTypeMaps searches it to see whether the source type of a type map has a
      * synchronizer class.
      */
     private final Map<String, List<String>> m_typeSyncClassMaps;
     /**
      * Filled by typeDefaultPolicy. interMapCheckForTypeMaps looks up both the source and the
      * mapped type of each type map here.
      */
     private final Map<String, List<String>> m_typePolicyMaps;
     /**
      * Filled by typeDefaultVault with type to [line, vault].
      */
     private final Map<String, List<String>> m_typeVaultMaps;
     /**
      * Filled by typeDefaultRevision. It is paired with the policy map to check that a type's
      * default revision is the first revision of its default policy.
      */
     private final Map<String, List<String>> m_typeDefaultRevMaps;
     /**
      * Incremented by addErrorMessage for each recorded entry whose text has a line without the
      * word Warning. validate returns it under the key "Validator Error Count".
      */
     int m_errorCount;
     /**
      * Incremented by addErrorMessage for each recorded entry in which every line contains
      * Warning. validate returns it under the key "Validator Warning Count".
      */
     int m_warningCount;

     /**
      * Name parts alternate with separators, so a line's parts list holds the names at even
      * indexes and the separator characters at odd ones. For "A,x|B,y" the list is [A, ",", x,
      * "|", B, ",", y], which is why the checks read indexes 0, 2, 4 and 6.
      */
     private static final String[] VPMToMXTypeAttrMappingSyntax = { TYPE
               , SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE
               , SEPERATOR_COMMA, ATTRIBUTE };

     /**
      * Type|Relationship,Type gives the VPLM type, then a relationship, then the MX type. The
      * relationship may be left empty, in which case the relationship checks of VPMToMXTypeMapping
      * are skipped.
      */
     private static final String[] VPMToMXTypeMapping = { TYPE, SEPERATOR_PIPE,
               RELATIONSHIP, SEPERATOR_COMMA, TYPE };

     /**
      * Type,Attribute|Relationship,Attribute pairs an attribute of the VPLM type's interface with
      * an attribute of an MX relationship.
      */
     private static final String[] VPMToMXRelationAttributeMapping = { TYPE,
               SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, RELATIONSHIP,
               SEPERATOR_COMMA, ATTRIBUTE };

     /**
      * Type|Relationship,Relationship: the middle relationship must allow the type as a from type
      * and the last relationship as a from relationship.
      */
     private static final String[] VPMToMXRelationMapping = { TYPE,
               SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, RELATIONSHIP };

     /**
      * Relationship|Relationship,Type: the type at index 4 is translated to its instance name
      * before it is looked up among the to relationships.
      */
     private static final String[] MXToVPMRelationMapping = { RELATIONSHIP,
               SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, TYPE };

     /**
      * Two parts only: a type and the relationship it is expanded through, which must allow that
      * type as a from type.
      */
     private static final String[] TypeRelationToExpand = { TYPE,
               SEPERATOR_PIPE, RELATIONSHIP };

     /**
      * The only syntax ending in ELLIPSIS: a type followed by one or more comma-separated
      * synchronizer class names.
      */
     private static final String[] TypeClassMapping = { TYPE, SEPERATOR_PIPE,
               CLASS, SEPERATOR_COMMA, ELLIPSIS };

     /**
      * A type and its default policy, which must govern that type directly or through one of its
      * base types.
      */
     private static final String[] TypeDefaultPolicy = { TYPE, SEPERATOR_PIPE,
               POLICY };

     /**
      * Same token sequence as VPMToMXTypeMapping, but here index 0 is the MX type and index 4
      * names the VPLM side.
      */
     private static final String[] MXToVPMTypeMapping = { TYPE,
               SEPERATOR_PIPE, RELATIONSHIP, SEPERATOR_COMMA, TYPE };

     /**
      * A type and its default vault; the vault is only checked for existence.
      */
     private static final String[] TypeDefaultVault = { TYPE, SEPERATOR_PIPE,
               VAULT };

     /**
      * A type and its default revision. The syntax walk only requires the revision to be
      * non-empty.
      */
     private static final String[] TypeDefaultRevision = { TYPE,
               SEPERATOR_PIPE, REVISION };

     /**
      * Same shape as the VPM to MX attribute syntax with the sides swapped, so the VPLM type is at
      * index 4.
      */
     private static final String[] MXToVPMTypeAttrMapping = { TYPE,
               SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE,
               SEPERATOR_COMMA, ATTRIBUTE };

     /**
      * An MX relationship attribute paired with an attribute of the relationship that part 4
      * translates to.
      */
     private static final String[] MXToVPMRelationAttributeMapping = {
               RELATIONSHIP, SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE,
               SEPERATOR_COMMA, ATTRIBUTE };

     /**
      * This syntax and the three after it are registered in m_mappingSyntax only, with no entry in
      * m_methodNames. Their attributes therefore go through mapCheckCommon, which applies the
      * syntax and duplicate checks and adds a fixed not-implemented note.
      */
     private static final String[] MxToVPMExtensionTypeMapping = { TYPE,
               SEPERATOR_PIPE, EXTENSION };

     private static final String[] VPMtoMxExtensionTypeMapping = { EXTENSION,
               SEPERATOR_PIPE, TYPE };

     private static final String[] VPMtoMxItfAttrMapping = { EXTENSION,
               SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, TYPE,
               SEPERATOR_COMMA, ATTRIBUTE };

     private static final String[] MxtoVPMItfAttrMapping = { TYPE,
               SEPERATOR_COMMA, ATTRIBUTE, SEPERATOR_PIPE, EXTENSION,
               SEPERATOR_COMMA, ATTRIBUTE };

     /**
      * Construct the Syntax for the map and hold in Hashtable. Hold also the
      * methods for the map in a hashtables.
      */
     public VPLMIntegMappingCustomizationValidator() {
          // The constructor only fills lookup tables; nothing touches the database until validate
          // supplies the context.
          m_context = null;
          // Hashtable rejects null keys and values, so every lookup in these tables needs a
          // non-null name.
          m_mappingSyntax = new Hashtable<String, String[]>();
          m_methodNames = new Hashtable<String, String>();
          m_interAttrCheckMethods = new Hashtable<String, String>();
          m_systemAttributes = new Hashtable<String, Boolean>();
          m_allCorrectMaps = new Hashtable<String, Map<String, List<String>>>();
          m_vpm2mxTypeAttrTypeMaps = new Hashtable<String, List<String>>();
          m_mx2vpmTypeAttrTypeMaps = new Hashtable<String, List<String>>();
          m_vpm2mxTypeMaps = new Hashtable<String, List<String>>();
          m_mx2vpmTypeMaps = new Hashtable<String, List<String>>();
          m_vpm2mxRelAttrMaps = new Hashtable<String, List<String>>();
          m_mx2vpmRelAttrMaps = new Hashtable<String, List<String>>();
          m_vpm2mxRelTypeMaps = new Hashtable();
          m_mx2vpmRelTypeMaps = new Hashtable();
          m_typeRel2ExpandMaps = new Hashtable<String, List<String>>();
          m_typeSyncClassMaps = new Hashtable<String, List<String>>();
          m_typePolicyMaps = new Hashtable<String, List<String>>();
          m_typeVaultMaps = new Hashtable<String, List<String>>();
          m_typeDefaultRevMaps = new Hashtable<String, List<String>>();

          // The counters start at zero here and are only incremented afterwards, by
          // addErrorMessage.
          m_errorCount = 0;
          m_warningCount = 0;

          // Initialize the mapping syntax
          m_mappingSyntax.put("VPLMInteg-VPMToMxTypeAttrMapping",
                    VPMToMXTypeAttrMappingSyntax);
          // Keys are the attribute names of the customization object. Every name later given a
          // validator in m_methodNames also has a syntax here, so a validator never gets a null
          // syntax array.
          m_mappingSyntax.put("VPLMInteg-VPMToMxTypeMapping",
                    VPMToMXTypeMapping);
          m_mappingSyntax.put("VPLMInteg-VPMToMxRelationAttrMapping",
                    VPMToMXRelationAttributeMapping);
          m_mappingSyntax.put("VPLMInteg-VPMToMxRelationMapping",
                    VPMToMXRelationMapping);
          m_mappingSyntax.put("VPLMInteg-RelationMapping",
                    MXToVPMRelationMapping);
          m_mappingSyntax.put("VPLMInteg-TypeRelationToExpand",
                    TypeRelationToExpand);
          m_mappingSyntax.put("VPLMInteg-TypeClassMapping", TypeClassMapping);
          m_mappingSyntax.put("VPLMInteg-TypeDefaultPolicy", TypeDefaultPolicy);
          m_mappingSyntax.put("VPLMInteg-TypeMapping", MXToVPMTypeMapping);
          m_mappingSyntax.put("VPLMInteg-TypeDefaultVault", TypeDefaultVault);
          m_mappingSyntax.put("VPLMInteg-TypeDefaultRevision",
                    TypeDefaultRevision);
          m_mappingSyntax.put("VPLMInteg-TypeAttrMapping",
                    MXToVPMTypeAttrMapping);
          m_mappingSyntax.put("VPLMInteg-RelationAttrMapping",
                    MXToVPMRelationAttributeMapping);
          m_mappingSyntax.put("VPLMInteg-VPMtoMxExtensionTypeMapping",
                    VPMtoMxExtensionTypeMapping);
          m_mappingSyntax.put("VPLMInteg-MxToVPMExtensionTypeMapping",
                    MxToVPMExtensionTypeMapping);
          m_mappingSyntax.put("VPLMInteg-VPMtoMxItfAttrMapping",
                    VPMtoMxItfAttrMapping);
          m_mappingSyntax.put("VPLMInteg-MxtoVPMItfAttrMapping",
                    MxtoVPMItfAttrMapping);

          // Method Names
          m_methodNames.put("VPLMInteg-VPMToMxTypeAttrMapping",
                    "VPMToMXTypeAttrMapping");
          // Each value must match a private method with (Attribute, Map) parameters. validate
          // resolves it with getDeclaredMethod, and a misspelt name turns into a
          // NoSuchMethodException note that replaces that attribute's messages.
          m_methodNames.put("VPLMInteg-VPMToMxTypeMapping", "VPMToMXTypeMapping");
          m_methodNames.put("VPLMInteg-VPMToMxRelationAttrMapping",
                    "VPMToMXRelationAttributeMapping");
          m_methodNames.put("VPLMInteg-VPMToMxRelationMapping",
                    "VPMToMXRelationMapping");
          m_methodNames.put("VPLMInteg-RelationMapping", "MXToVPMRelationMapping");
          m_methodNames.put("VPLMInteg-TypeRelationToExpand",
                    "typeRelationToExpand");
          m_methodNames.put("VPLMInteg-TypeClassMapping", "typeClassMapping");
          m_methodNames.put("VPLMInteg-TypeDefaultPolicy", "typeDefaultPolicy");
          m_methodNames.put("VPLMInteg-TypeMapping", "MXToVPMTypeMapping");
          m_methodNames.put("VPLMInteg-TypeDefaultVault", "typeDefaultVault");
          m_methodNames.put("VPLMInteg-TypeDefaultRevision",
                    "typeDefaultRevision");
          m_methodNames.put("VPLMInteg-TypeAttrMapping",
                    "MXToVPMTypeAttrMapping");
          m_methodNames.put("VPLMInteg-RelationAttrMapping",
                    "MXToVPMRelationAttributeMapping");

          // Listing a name here makes all three containment checks and the Attribute part check
          // accept it on any type, interface or relationship without querying the schema.
          m_systemAttributes.put("$$Owner$$", true);
          m_systemAttributes.put("$$Description$$", true);
          m_systemAttributes.put("$$Name$$", true);
          m_systemAttributes.put("$$Modified$$", true);
          m_systemAttributes.put("$$Originated$$", true);
          m_systemAttributes.put("$$Vault$$", true);
          m_systemAttributes.put("$$Policy$$", true);
          m_systemAttributes.put("$$Revision$$", true);
          m_systemAttributes.put("$$Organization$$", true);
          m_systemAttributes.put("$$Project$$", true);
          m_systemAttributes.put("$$ObjectId$$", true);

          // Methods for inter attribute comparison.
          m_interAttrCheckMethods.put("VPLMInteg-VPMToMxTypeAttrMapping",
                    "VPMToMxTypeAttrInterMapCheck");
          // There are exactly six inter-map checks. The last one is registered under
          // VPLMInteg-RelationMapping but reads the relation attribute maps as well, so its
          // messages land in the RelationMapping attribute's list.
          m_interAttrCheckMethods.put("VPLMInteg-TypeAttrMapping",
                    "MXToVPMTypeAttrInterMapCheck");
          m_interAttrCheckMethods.put("VPLMInteg-VPMToMxTypeMapping",
                    "VPMToMXTypeInterMapCheck");
          m_interAttrCheckMethods.put("VPLMInteg-TypeMapping",
                    "MXToVPMTypeInterMapCheck");
          m_interAttrCheckMethods.put("VPLMInteg-VPMToMxRelationAttrMapping",
                    "VPMToMXRelationAttrInterMapCheck");
          m_interAttrCheckMethods.put("VPLMInteg-RelationMapping",
                    "MXToVPMRelationMappingInterMapCheck");
     }

     /*
      * Get the seperator char for the given seperator..
      */
     private static char getSeperatorChar(String seperator) {
          // Maps a separator token name to its character: Comma yields ',' and Pipe yields '|'.
          // Any other string, ELLIPSIS included, yields a space, because neither equals test
          // matches.
          int seperatorDec = 0x20;
          if (seperator.equals(SEPERATOR_COMMA)) {
               seperatorDec = 0x2c;
          }
          if (seperator.equals(SEPERATOR_PIPE)) {
               seperatorDec = 0x7c;
          }
          return (char) seperatorDec;
     }

     /**
      * Run the given query and check that it succeeds with a non empty result.
      * 
      * @param query
      * @param queryArgs
      * @return
      */
     boolean exists(String query, String... queryArgs) {
          // The result starts true and is set to false by a false command return, by a
          // MatrixException, or by an empty result text. So a command that succeeds but prints
          // nothing counts as not existing.
          boolean result = true;
          MQLCommand queryCmd = new MQLCommand();
          try {
               if (!(queryCmd.executeCommand(m_context, query, queryArgs))) {
                    // Check query error
                    result = false;
               }
          } catch (MatrixException e) {
               result = false;
          }
          // The result text is read whatever the command returned, so a true result needs both a
          // successful command and some output.
          String resultStr = queryCmd.getResult();
          if (null == resultStr || resultStr.isEmpty()) {
               result = false;
          }
          return result;
     }

     /**
      * Check to see that the given type contains the given attribute.
      * 
      * @param type
      * @param attribute
      * @return
      */
     private boolean typeContainsAttribute(String type, String attribute, boolean isFirst) {
          // A system attribute returns its stored true before any type name is prepared or any
          // query is run.
          Boolean sysAttr = m_systemAttributes.get(attribute);
          if (null != sysAttr) {
               return sysAttr.booleanValue();
          }
          // When name mapping is inactive and isFirst is set, a type that IRPCNaming does not take
          // as a VPLM type is queried as "VPLMtype/" plus its name; in all other cases the name is
          // used as given. checkAttributeMappingType passes VPMtoMX for part 0 and its negation
          // for part 4, so the prefix can only go on the VPLM-side type.
          String newType = "";
          if (!IRPCNaming.isNameMappingActive()) {
               if (isFirst) {
                    if (!IRPCNaming.isVPLMType(m_context, type)) {
                         newType = "VPLMtype/" + type;
                    }
                    else {
                         newType = type;
                    }
               }
               else {
                    newType = type;
               }
          }
          else{
               newType = type;
          }
          boolean result = true;
          MQLCommand queryCmd = new MQLCommand();
          try {
               // Asks for the type's attributes as one comma-separated record. For example, a
               // result "Weight,Color" with attribute "Color" splits into [Weight, Color], indexOf
               // gives 1, and the attribute counts as present.
               if (!(queryCmd.executeCommand(m_context,
                         "print type $1 select $2 dump recordsep $3", newType,
                         "attribute", ","))) {
                    // Check query error
                    result = false;
               }
          } catch (MatrixException e) {
               result = false;
          }
          String resultStr = queryCmd.getResult();
          if (null == resultStr || resultStr.isEmpty()) {
               result = false;
          } else {
               // The attribute name must be one of the names in the comma-separated list.
               int attIndex = Arrays.asList(resultStr.trim().split(",")).indexOf(attribute);
               // Matching is exact and case-sensitive per name, and only the two ends of the whole
               // result are trimmed, so a name with spaces around a comma in the output would not
               // match.
               if (attIndex < 0) {
                    // Attribute not found. Check query errors.
                    result = false;
               }
          }
          return result;
     }

     /**
      * Check to see that the given interface contains the given attribute.
      * 
      * @param itf
      * @param attribute
      * @return
      */
     boolean interfaceContainsAttribute(String itf, String attribute) {
          // Follows the same steps as typeContainsAttribute, but on an interface and without any
          // name prefix. VPMToMXRelationAttributeMapping passes the interface name it derives from
          // the VPLM type.
          Boolean sysAttr = m_systemAttributes.get(attribute);
          if (null != sysAttr) {
               return sysAttr.booleanValue();
          }
          boolean result = true;
          MQLCommand queryCmd = new MQLCommand();
          try {
               if (!(queryCmd.executeCommand(m_context,
                         "print interface $1 select $2 dump recordsep $3", itf,
                         "attribute", ","))) {
                    // Check query error
                    result = false;
               }
          } catch (MatrixException e) {
               result = false;
          }
          String resultStr = queryCmd.getResult();
          if (null == resultStr || resultStr.isEmpty()) {
               result = false;
          } else {
               int attIndex = Arrays.asList(resultStr.trim().split(",")).indexOf(attribute);
               if (attIndex < 0) {
                    // Attribute not found. Check query errors.
                    result = false;
               }
          }
          return result;
     }

     /**
      * Check to see that the given relationship contains the given attribute.
      * 
      * @param relationship
      * @param attribute
      * @return
      */
     boolean relationshipContainsAttribute(String relationship,
               String attribute) {
          // Follows the same scheme for a relationship. MXToVPMRelationAttributeMapping calls it
          // both with a plain MX relationship name and with the translated name of part 4.
          Boolean sysAttr = m_systemAttributes.get(attribute);
          if (null != sysAttr) {
               return sysAttr.booleanValue();
          }
          boolean result = true;
          MQLCommand queryCmd = new MQLCommand();
          try {
               if (!(queryCmd
                         .executeCommand(m_context,
                                   "print relationship $1 select $2 dump recordsep $3",
                                   relationship, "attribute", ","))) {
                    // Check query error
                    result = false;
               }
          } catch (MatrixException e) {
               result = false;
          }
          String resultStr = queryCmd.getResult();
          if (null == resultStr || resultStr.isEmpty()) {
               result = false;
          } else {
               int attIndex = Arrays.asList(resultStr.trim().split(",")).indexOf(attribute);
               if (attIndex < 0) {
                    // Attribute not found. Check query errors.
                    result = false;
               }
          }
          return result;
     }

     /**
      * Check to see if the type given as relations(which is a comma seperated
      * string) in the given position is contained within a relationship.
      * 
      * @param relationship
      * @param type
      * @param atFront
      * @param isProcessedType
      * @return
      * @throws MatrixException
      */
     boolean relationshipContainsType(String relationship, String type,
               boolean atFront, boolean isProcessedType) throws MatrixException {
          // There are four outcomes: a failed query gives false, and an empty list gives false. A
          // raw result containing "all" or the type name gives true. Otherwise the result is true
          // only if one of the listed types is a base type of the tested name.
          MQLCommand queryCmd = new MQLCommand();
          boolean result = true;
          try {
               // atFront selects the relationship's fromtype list, otherwise its totype list; both
               // are asked for with a comma record separator for the split below.
               result = queryCmd
                         .executeCommand(
                                   m_context,
                                   "print relationship $1 select $2 dump recordsep $3",
                                   relationship, atFront ? "fromtype" : "totype",
                                   ",");
          } catch (MatrixException anyException) {
               result = false;
          }
          if (result) {
               String resultStr = queryCmd.getResult();
               if (null == resultStr || resultStr.isEmpty()) {
                    result = false;
               } else {
                    // This quick test searches the raw result text before any splitting, so it
                    // needs neither the prefix rule nor the inheritance query.
                    if ((resultStr.indexOf("all") >= 0)
                              || (resultStr.indexOf(type) >= 0)) {
                         result = true;
                    } else {
                         // Assume result in comma seperated
                         StringTokenizer seperatedTypes = new StringTokenizer(
                                   resultStr, ",");
                         // The name that the listed types are tested against gets the "VPLMtype/"
                         // prefix under the same rule as in typeContainsAttribute, with
                         // isProcessedType in the role of isFirst.
                         String typeToPrint="";
                         if (!IRPCNaming.isNameMappingActive()) {
                              if (isProcessedType) {
                                   if (!IRPCNaming.isVPLMType(m_context, type)) {
                                        typeToPrint = "VPLMtype/" + type;
                                   }
                                   else {
                                        typeToPrint = type;
                                   }
                              }
                              else {
                                   typeToPrint = type;
                              }
                         }
                         else {
                              typeToPrint = type;
                         }
                         boolean typeFound = false;
                         // Stops at the first listed type that is a base of the tested name. For
                         // example, a totype list "Part" and a tested type "Bolt" whose base types
                         // include Part gives true.
                         while (seperatedTypes.hasMoreTokens()) {
                              String nextType = seperatedTypes.nextToken();
                              if (isParentType(nextType, typeToPrint)) {
                                   typeFound = true;
                                   break;
                              }
                         }
                         result = typeFound;
                    }
               }
          }
          return result;
     }

     /**
      * Check to see that the given relationship contains the relationship in
      * the given direction.
      * 
      * @param fromRel
      *            the relation part of the syntax
      * @param toRel
      *            the relationship to look for.
      * @param fromDirection
      *            from or to.
      * @return
      */
     boolean relationshipContainsRelationship(String fromRel, String toRel,
               boolean fromDirection) {
          // Builds the query for the chosen direction: from uses a plain fromrel select with one
          // argument, and to uses a torel select with a comma record separator and two arguments.
          String query = null;
          List<String> queryArgs = new ArrayList<String>();
          int statementCount = -1;
          if (fromDirection) {
               // Direction is from
               query = "print relationship $1 select fromrel";
               queryArgs.add(fromRel);
               statementCount = 2;
          } else {
               query = "print relationship $1 select torel dump recordsep $2";
               queryArgs.add(fromRel);
               queryArgs.add(",");
               statementCount = 3;
          }
          MQLCommand queryCmd = new MQLCommand();
          boolean result = true;
          try {
               // statementCount - 1 equals the number of arguments, 1 or 2, so the array handed to
               // toArray already has the list's size.
               result = queryCmd.executeCommand(m_context, query,
                         queryArgs.toArray(new String[statementCount - 1]));
          } catch (MatrixException e) {
               result = false;
          }
          if (result) {
               String resultStr = queryCmd.getResult();
               if (null == resultStr || resultStr.isEmpty()) {
                    result = false;
               } else {
                    // The search runs over the raw result text, so "all" or the target name
                    // appearing anywhere in it counts.
                    if ((resultStr.indexOf("all") >= 0)
                              || (resultStr.indexOf(toRel) >= 0)) {
                         result = true;
                    } else {
                         result = false;
                    }
                    // Instance relationships override the search. With name mapping active, a
                    // result naming IRPCNaming.REL_PLMINSTANCE passes. Without it, the same holds
                    // only for a target whose name starts with "VPLMitf", the form
                    // MXToVPMRelationMapping builds by replacing "VPLMtyp".
                    if (IRPCNaming.isNameMappingActive() && (resultStr.indexOf(IRPCNaming.REL_PLMINSTANCE) > -1)) {
                         result = true;
                    }
                    else if (toRel.startsWith("VPLMitf")){
                         if (resultStr.indexOf(IRPCNaming.REL_PLMINSTANCE) > -1) {
                              result = true;
                         }
                    }
               }
          }
          return result;
     }

     /**
      * Check to see if the given policy has the given type. The type may be base
      * type or a sub type or in general not the same type as that in the
      * policies governing list.
      * 
      * @param policyName
      * @param type
      * @return
      * @throws MatrixException
      */
     boolean policyHasGovernedType(String policyName, String type)
               throws MatrixException {
          // Any exception from the query is caught here, so a MatrixException can only come from
          // the isParentType calls below.
          MQLCommand queryCmd = new MQLCommand();
          boolean result = true;
          try {
               result = queryCmd.executeCommand(m_context,
                         "print policy $1 select $2 dump recordsep $3",
                         policyName, "type", ",");
          } catch (MatrixException anyException) {
               result = false;
          }
          String resultStr = queryCmd.getResult();
          if (null == resultStr || resultStr.isEmpty()) {
               result = false;
          } else {
               // A hit of the type name in the raw type list passes at once. Otherwise a listed
               // type that is a base of the given type passes, so a policy governing "Part" also
               // governs a type derived from it.
               if (resultStr.indexOf(type) < 0) {
                    // Assume result in comma seperated
                    StringTokenizer seperatedTypes = new StringTokenizer(
                              resultStr, ",");
                    boolean typeFound = false;
                    while (seperatedTypes.hasMoreTokens()) {
                         String nextType = seperatedTypes.nextToken();
                         if (isParentType(nextType, type)) {
                              typeFound = true;
                              break;
                         }
                    }
                    result = typeFound;
               }
          }
          return result;
     }

     /**
      * Check to see that the given policy has first revision as the given
      * revision.
      * 
      * @param policyName
      * @param revision
      */
     boolean policyHasFirstRevision(String policyName, String revision) throws MatrixException {
          // Unlike the other queries, this one is not wrapped, so a MatrixException goes to the
          // caller. When reached from an inter-map check, validate then records the exception text
          // as an error for that attribute.
          MQLCommand queryCmd = new MQLCommand();
          boolean result = false;
          if (queryCmd.executeCommand(m_context,
               "print policy $1 select $2 dump recordsep $3", policyName,
               "revision", ",")) {
               String resultStr = queryCmd.getResult();
               StringTokenizer seperatedRevisions = new StringTokenizer(
                         resultStr, ",");
               // Only the first value counts: with a result "A,B,C", "A" passes and "B" fails. An
               // empty result has no token and fails.
               result = seperatedRevisions.hasMoreTokens()
                         && seperatedRevisions.nextToken().equals(revision);
          }
          return result;
     }

     /**
      * Check to see if the type1 is among the base types of type2.
      * 
      * @param type1
      * @param type2
      * @return
      * @throws MatrixException
      */
     boolean isParentType(String type1, String type2) throws MatrixException {
          // Argument order matters: the result is true when type1 is in the base type list of
          // type2.
          // A name that is no type of the schema, such as a modeler name, has no base types.
          if (!exists("print type $1 select $2 dump", type2, "name")) {
               return false;
          }
          // The base type list is fetched only for a name that exists as a type. contains compares
          // with equals, so the names must match exactly.
          List parentTypes = VPLMxIntegDictionaryUtilities.getBaseTypesList(
                    m_context, type2);
          return parentTypes.contains(type1);
     }

     /**
      * Get the error message for the given resource key and add it to the
      * given list together with the map line.
      * 
      * @param messages
      * @param lineStr
      * @param message
      * @param params
      */
     private List<String> addErrorMessage(List<String> messages, String lineStr,
               String message, String[] params) {
          // Resolves the key in the emxVPLMSynchroStringResource bundle with the given parameters,
          // then records the result like a ready message. The Warning test therefore applies to
          // the resolved text, not to the key.
          String errorMessage = SyncReporter.getMessage(m_context,
                    "emxVPLMSynchroStringResource", message, params);
          return addErrorMessage(messages, lineStr, errorMessage);
     }

     /**
      * Add error message to the given list and count it as warning or error.
      * 
      * @param messages
      * @param lineStr
      * @param message
      * @return
      */
     private List<String> addErrorMessage(List<String> messages, String lineStr,
               String message) {
          // Classification relies on the literal word "Warning" in the text, so a resource message
          // must contain it to count as a warning. Each call records one map line and counts
          // once, however many messages (one a line) the buffer holds: as a warning only when
          // every message is one.
          if (message.replaceAll(".*Warning.*", "").trim().isEmpty()) {
               ++m_warningCount;
          } else {
               ++m_errorCount;
          }
          // Each entry is the map line, a newline and then the message text. For example, line
          // "A|B" with message "X" becomes "A|B", a line break and "X".
          StringBuffer newMessage = new StringBuffer(lineStr);
          newMessage.append('\n');
          newMessage.append(message);
          // The given list is changed in place and also returned, so callers that reassign the
          // result still hold the same list.
          messages.add(newMessage.toString());
          return messages;
     }

     /**
      * This is the separator check found through the token name Comma. It receives the separator
      * character read from the line and returns whether that character is ','.
      */
     static boolean Comma(Character ch) {
          boolean isChar = false;
          // Unboxing the Character; validateSyntaxAndExistence always passes a non-null value
          // created with Character.valueOf.
          char c = ch;
          if (c == ',') {
               isChar = true;
          }
          return isChar;
     }

     /**
      * This is the separator check for the token name Pipe; it returns whether the character read
      * is '|'.
      */
     static boolean Pipe(Character ch) {
          boolean isChar = false;
          char c = ch;
          if (c == '|') {
               isChar = true;
          }
          return isChar;
     }

     /**
      * The checks of the name parts. Like the separator checks they are looked up by the name of
      * their syntax token, with (String, StringBuffer) parameters. Each appends a message to the
      * buffer when the part names nothing of its kind in the database, and returns the buffer.
      * 
      * @param type
      * @param errorMessages
      * @return
      */
     private StringBuffer Type(String type, StringBuffer errorMessages) {
          // An empty part fails without a query, and a name that exists as a type passes at once;
          // only other names are tried as modeler names.
          boolean found = !type.isEmpty()
                    && exists("print type $1 select $2 dump", type, "name");
          if (!found && !type.isEmpty()) {
               // The VPLM side may name a modeler (domain), which the map checks translate to its
               // reference type, or, in the relation maps, to its instance relationship.
               try {
                    // Any exception from the translation or from either query, unchecked ones
                    // included, is caught below and counts as not found, so the syntax walk goes
                    // on.
                    found = exists("print type $1 select $2 dump",
                              VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler(type, 0),
                              "name")
                              || exists("print relationship $1 select $2 dump",
                                        VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler(type, 1),
                                        "name");
               } catch (Exception e) {
                    found = false;
               }
          }
          return checkPartFound(found, TYPE, type, errorMessages);
     }

     private StringBuffer Attribute(String attribute, StringBuffer errorMessages) {
          // System attributes are not attributes of the schema; they always pass.
          boolean found = (null != m_systemAttributes.get(attribute))
                    || (!attribute.isEmpty() && exists(
                              "print attribute $1 select $2 dump", attribute, "name"));
          return checkPartFound(found, ATTRIBUTE, attribute, errorMessages);
     }

     private StringBuffer Relationship(String relationship,
               StringBuffer errorMessages) {
          // An empty relationship is allowed by the syntax walk; the map checks then skip it.
          return checkPartFound(relationship.isEmpty()
                    || exists("print relationship $1 select $2 dump", relationship,
                              "name"), RELATIONSHIP, relationship, errorMessages);
     }

     private StringBuffer Policy(String policy, StringBuffer errorMessages) {
          // An empty name fails without a query, as in Interface and Vault below; unlike
          // Relationship, these parts may not be left empty.
          return checkPartFound(!policy.isEmpty()
                    && exists("print policy $1 select $2 dump", policy, "name"),
                    POLICY, policy, errorMessages);
     }

     private StringBuffer Interface(String itf, StringBuffer errorMessages) {
          // Reported under the token name Interface, the value that EXTENSION holds, so the
          // message shows the token as the syntax names it.
          return checkPartFound(!itf.isEmpty()
                    && exists("print interface $1 select $2 dump", itf, "name"),
                    EXTENSION, itf, errorMessages);
     }

     private StringBuffer Vault(String vault, StringBuffer errorMessages) {
          // A vault passes only when a vault of that exact name exists; no type relation is
          // checked.
          return checkPartFound(!vault.isEmpty()
                    && exists("print vault $1 select $2 dump", vault, "name"),
                    VAULT, vault, errorMessages);
     }

     /**
      * The revision is checked against the default policy of the type by the inter map check of
      * the type maps, so here it only has to be given.
      */
     private StringBuffer Revision(String revision, StringBuffer errorMessages) {
          return checkPartFound(!revision.isEmpty(), REVISION, revision,
                    errorMessages);
     }

     /**
      * A class part names a synchronizer class, which must be found by its full name.
      */
     private StringBuffer Class(String className, StringBuffer errorMessages) {
          // An empty class name fails without any loading attempt.
          boolean found = !className.isEmpty();
          try {
               if (found) {
                    // initialize is false, so the class is loaded and linked as far as needed, but
                    // its static initializers do not run during validation.
                    Class.forName(className, false, getClass().getClassLoader());
               }
          } catch (ClassNotFoundException e) {
               // Both failures count as not found: a class missing from the loader, and one that
               // is present but cannot be linked.
               found = false;
          } catch (LinkageError e) {
               found = false;
          }
          return checkPartFound(found, CLASS, className, errorMessages);
     }

     /**
      * Add the notFound message for a part that names nothing of its kind.
      * 
      * @param found
      * @param syntaxPart
      * @param part
      * @param errorMessages
      * @return
      */
     private StringBuffer checkPartFound(boolean found, String syntaxPart,
               String part, StringBuffer errorMessages) {
          // The message names the syntax token (for example Type) and the text of the part. It is
          // traced and appended with a newline, so several part messages in one buffer stay one
          // per line for addErrorMessage's per-line Warning test.
          if (!found) {
               String errorMsg = SyncReporter.getMessage(m_context,
                         "emxVPLMSynchroStringResource",
                         "emxVPLMSynchro.Error.mapdefn.syntax.notFound", syntaxPart,
                         part);
               VPLMIntegTraceUtil.trace(m_context,
                         "VPLMIntegMappingCustomizationValidator.validate - Error = "
                                   + errorMsg);
               errorMessages.append(errorMsg).append('\n');
          }
          return errorMessages;
     }

     /**
      * Check if the character is a seperator or not.
      * 
      * @param ch
      * @return
      */
     private static boolean isCharASeperator(char ch) {
          // Linear scan over the two separator characters; the result is true for ',' and '|'
          // only.
          boolean isSeperator = false;
          for (int lpSep = 0; lpSep < m_Seperators.length; lpSep++) {
               if (ch == m_Seperators[lpSep]) {
                    isSeperator = true;
                    break;
               }
          }
          return isSeperator;
     }

     /**
      * Prepare the syntax string for the given mapping
      * 
      * @param mappingSyntax
      * @return
      */
     private static String getSyntaxString(String[] mappingSyntax) {
          // Concatenates the token names with nothing between them, so TypeDefaultPolicy gives
          // "TypePipePolicy". This is the form shown in syntax messages.
          StringBuffer mappingSyntaxBuffer = new StringBuffer();
          for (int iter = 0; iter < mappingSyntax.length; iter++) {
               mappingSyntaxBuffer.append(mappingSyntax[iter]);
          }
          return mappingSyntaxBuffer.toString();
     }

     /**
      * Check the given map against the mapping syntax and collect its parts
      * and seperators in mapParts.
      * 
      * @param theMapInputString
      * @param mappingSyntax
      * @param mapParts
      * @return
      */
     private StringBuffer validateSyntaxAndExistence(String theMapInputString,
               String[] mappingSyntax, List<String> mapParts) {
          // Walks the line character by character. Each separator closes a part, which is checked
          // by the method named after the next token, and the separator is then checked by the
          // token after that. The text left at the end is the final part.
          VPLMIntegTraceUtil
                    .trace(
                              m_context,
                              "VPLMIntegMappingCustomizationValidator.validateSyntaxAndExistence - Analyzing map "
                                        + theMapInputString);
          // currIndex is the index of the last token consumed, and -1 before the first. Each
          // separator consumes two tokens: the part before it and the separator itself.
          int currIndex = -1;
          int lastIndex = mappingSyntax.length;
          // With a trailing ELLIPSIS, the walk steps back two tokens whenever it reaches it, and
          // the check for surplus separators is turned off.
          boolean ellipsis = mappingSyntax[lastIndex - 1].equals(ELLIPSIS);
          StringBuffer errorMessages = new StringBuffer();
          StringCharacterIterator theIterator = new StringCharacterIterator(
                    theMapInputString);
          // getEndIndex is the text length. For an empty line, current() returns DONE at once and
          // the loop body never runs.
          int lastCharacterIndex = theIterator.getEndIndex();
          // Pre-allocate the string to length the same as input string
          StringBuffer theString = new StringBuffer(1 + lastCharacterIndex);
          // 0xFFFF is CharacterIterator.DONE, which current() and next() return once the end is
          // passed.
          char endChar = 0xFFFF;
          for (char currentChar = theIterator.current(); currentChar != endChar; currentChar = theIterator
                    .next()) {
               // A separator after the last part of the syntax is unexpected; the rest of the
               // line is not read, so the part before it is the last one checked.
               if (isCharASeperator(currentChar) && !ellipsis && currIndex + 2 >= lastIndex) {
                    // For example, TypeDefaultPolicy has three tokens. The first separator arrives
                    // with currIndex -1 (-1 + 2 = 1, below 3) and the second with currIndex 1 (1 +
                    // 2 = 3), so the second is rejected.
                    errorMessages.append(SyncReporter.getMessage(m_context,
                              "emxVPLMSynchroStringResource",
                              "emxVPLMSynchro.Error.mapdefn.syntax.unexpectedSeperator",
                              new String[] { "" + currentChar, getSyntaxString(mappingSyntax) }))
                              .append('\n');
                    break;
               }
               if (isCharASeperator(currentChar)) {
                    Class cls = getClass();
                    try {
                         // Takes the token for the text read since the previous separator.
                         String syntaxPart = mappingSyntax[++currIndex];
                         // An empty part is reported as notExpected, except at token index 2 or
                         // for a Relationship token. Those go to their part check with an empty
                         // string: Relationship accepts it, and the other checks report notFound.
                         if (theString.length() < 1 && currIndex != 2
                                   && !RELATIONSHIP.equals(syntaxPart)) {
                              // The parameters are the expected token, the last collected entry (a
                              // separator character, or empty at the start of the line) and the
                              // whole syntax string.
                              String[] params = {
                                       syntaxPart,
                                       mapParts.isEmpty() ? "" : mapParts.get(mapParts.size() - 1),
                                       getSyntaxString(mappingSyntax) };
                              String errorMsg = SyncReporter
                                        .getMessage(
                                                  m_context,
                                                  "emxVPLMSynchroStringResource",
                                                  "emxVPLMSynchro.Error.mapdefn.syntax.notExpected",
                                                  params);
                              VPLMIntegTraceUtil
                                        .trace(
                                                  m_context,
                                                  "VPLMIntegMappingCustomizationValidator.validate - Error = "
                                                            + errorMsg);
                              errorMessages.append(errorMsg).append('\n');
                         } else {
                              // The class must contain the method with the same name
                              // as the syntax part, taking a String and a StringBuffer
                              // An ELLIPSIS repeats the token two places back.
                              Method aMethod = cls.getDeclaredMethod(
                                        syntaxPart.equals(ELLIPSIS) ? mappingSyntax[currIndex - 2]
                                                  : syntaxPart, new Class[] { String.class,
                                                  StringBuffer.class });

                              // Stepping back two lets the next ++currIndex land on the separator
                              // before ELLIPSIS again. In Type|Class,... each further ',' moves
                              // currIndex 3, 4, 2, 3, so one more Class is checked each time.
                              if (syntaxPart.equals(ELLIPSIS)) {
                                   --currIndex;
                                   --currIndex;
                              }

                              Object[] arglist = { theString.toString(),
                                        errorMessages };
                              VPLMIntegTraceUtil
                                        .trace(
                                                  m_context,
                                                  "VPLMIntegMappingCustomizationValidator.validate - Method1 = "
                                                            + aMethod + " Argument = "
                                                            + theString.toString());
                              // The part check returns the same buffer with any message appended.
                              // Taking the returned value keeps the code working even if a check
                              // returned a different buffer.
                              errorMessages = (StringBuffer) aMethod.invoke(this, arglist);
                         }
                         // The part is collected even when it was reported, so the parts list
                         // keeps its alternating layout of names and separators.
                         mapParts.add(theString.toString());

                         // The token after the part must be a separator token. Its method, Comma
                         // or Pipe, is found by the token name with a Character parameter.
                         Method aMethod2 = cls.getDeclaredMethod(mappingSyntax[++currIndex],
                                   new Class[] { Character.class });

                         Object[] arglist = new Object[] { Character.valueOf(currentChar) };
                         VPLMIntegTraceUtil
                                   .trace(
                                             m_context,
                                             "VPLMIntegMappingCustomizationValidator.validate - Method2 = "
                                                       + aMethod2 + " Argument = "
                                                       + currentChar);
                         boolean pipeOrCommaExpected = (Boolean) aMethod2
                                   .invoke(this, arglist);
                         // A wrong separator character is reported but still collected, and the
                         // walk continues as if the expected separator had been read.
                         if (!pipeOrCommaExpected) {
                              String[] params = { "" + currentChar,
                                        getSyntaxString(mappingSyntax) };
                              String errorMsg = SyncReporter
                                        .getMessage(
                                                  m_context,
                                                  "emxVPLMSynchroStringResource",
                                                  "emxVPLMSynchro.Error.mapdefn.syntax.unexpectedSeperator",
                                                  params);
                              VPLMIntegTraceUtil
                                        .trace(
                                                  m_context,
                                                  "VPLMIntegMappingCustomizationValidator.validate - Error = "
                                                            + errorMsg);
                              errorMessages.append(errorMsg).append('\n');
                         }
                         mapParts.add(currentChar + "");
                    } catch (IllegalAccessException e) {
                         // Reflection failures only reach the trace. The walk goes on with
                         // currIndex already advanced, so later parts are still matched against
                         // the right tokens.
                         VPLMIntegTraceUtil
                                   .trace(
                                             m_context,
                                             "VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Access");
                    } catch (IllegalArgumentException e) {
                         VPLMIntegTraceUtil
                                   .trace(
                                             m_context,
                                             "VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Argument");
                    } catch (InvocationTargetException e) {
                         VPLMIntegTraceUtil
                                   .trace(
                                             m_context,
                                             "VPLMIntegMappingCustomizationValidator.validate: Method - Invocation Target Exception");
                    } catch (NoSuchMethodException e) {
                         VPLMIntegTraceUtil
                                   .trace(
                                             m_context,
                                             "VPLMIntegMappingCustomizationValidator.validate: Method - Not Found");
                    } catch (SecurityException e) {
                         VPLMIntegTraceUtil
                                   .trace(
                                             m_context,
                                             "VPLMIntegMappingCustomizationValidator.validate: Method - Security exception");
                    }
                    // Clears the collected text so the next part starts empty.
                    theString.delete(0, theString.length());
               } else {
                    theString.append(currentChar);
               }
          }
          // After the last character, the remaining text is the final part. It is checked against
          // the next token, stepping back two when that token is ELLIPSIS, just as inside the
          // loop.
          try {
               Class c = getClass();
               Method aMethod = null;
               String mappingOrderString = mappingSyntax[++currIndex];
               if (mappingOrderString.equals(ELLIPSIS)) {
                    --currIndex;
                    --currIndex;
                    mappingOrderString = mappingSyntax[currIndex];
               }
               aMethod = c.getDeclaredMethod(mappingOrderString, new Class[] {
                         String.class, StringBuffer.class });
               Object[] arglist = { theString.toString(), errorMessages };
               errorMessages = (StringBuffer) aMethod.invoke(this, arglist);
               mapParts.add(theString.toString());
               VPLMIntegTraceUtil
                         .trace(
                                   m_context,
                                   "VPLMIntegMappingCustomizationValidator.validate - Method = "
                                             + aMethod + " Argument = "
                                             + theString.toString());
          } catch (IllegalAccessException e) {
               VPLMIntegTraceUtil
                         .trace(
                                   m_context,
                                   "VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Access");
          } catch (IllegalArgumentException e) {
               VPLMIntegTraceUtil
                         .trace(
                                   m_context,
                                   "VPLMIntegMappingCustomizationValidator.validate: Method - Illegal Argument");
          } catch (InvocationTargetException e) {
               VPLMIntegTraceUtil
                         .trace(
                                   m_context,
                                   "VPLMIntegMappingCustomizationValidator.validate: Method - Invocation Target Exception");
          } catch (NoSuchMethodException e) {
               VPLMIntegTraceUtil
                         .trace(m_context,
                                   "VPLMIntegMappingCustomizationValidator.validate: Method - Not Found");
          } catch (SecurityException e) {
               VPLMIntegTraceUtil
                         .trace(
                                   m_context,
                                   "VPLMIntegMappingCustomizationValidator.validate: Method - Security exception");
          }
          // The line is incomplete when it ended before the last token: the final part must sit at
          // the last index, or, with ELLIPSIS, at lastIndex - 3. For example, "T" against
          // Type|Pipe|Policy ends at currIndex 0, below 2, so it is incomplete; "T|C1" against
          // Type|Class,... ends at 2, which is 5 - 3, so it is complete.
          if ((currIndex < lastIndex - 1)
                    && (!ellipsis || currIndex != (lastIndex - 3))) {
               // Not enough parts in syntax.
               String errorMsg = SyncReporter
                         .getMessage(m_context, "emxVPLMSynchroStringResource",
                                   "emxVPLMSynchro.Error.mapdefn.syntax.incomplete");
               VPLMIntegTraceUtil.trace(m_context,
                         "VPLMIntegMappingCustomizationValidator.validate - Error = "
                                   + errorMsg);
               errorMessages.append(errorMsg).append('\n');
          }
          VPLMIntegTraceUtil
                    .trace(m_context,
                              "VPLMIntegMappingCustomizationValidator.validateSyntaxAndExistence");
          return errorMessages;
     }

     /**
      * Check for duplicate mapping
      * 
      * @param mapString
      * @param mapParts
      * @param existingMaps
      * @return
      */
     private StringBuffer checkDuplicateMapping(String mapString,
               List<String> mapParts, Map<String, List<String>> existingMaps) {
          // existingMaps holds the lines already accepted for the same attribute, so duplicates
          // are only found within one attribute value.
          StringBuffer errorMessages = new StringBuffer();
          // The first test is an exact match of the trimmed line against an accepted line; only
          // when that fails are the parts lists compared.
          if (null != existingMaps.get(mapString.trim())) {
               errorMessages
                         .append(SyncReporter.getMessage(m_context,
                                   "emxVPLMSynchroStringResource",
                                   "emxVPLMSynchro.Error.mapdefn.syntax.duplicate"));
          } else {
               Iterator existingMapsValuesIter = existingMaps.values().iterator();
               List existingListParts;
               boolean isDuplicate;
               isDuplicate = false;
               while (existingMapsValuesIter.hasNext() && !isDuplicate) {
                    existingListParts = (List) existingMapsValuesIter.next();
                    // Each candidate starts as a duplicate and is cleared by the first difference
                    // found.
                    isDuplicate = true;
                    // When both lists have the same length, the line is a duplicate only if every
                    // name and separator matches.
                    if (mapParts.size() == existingListParts.size()) {
                         for (int lp = 0; lp < mapParts.size(); lp++) {
                              if (!(((String) existingListParts.get(lp))
                                        .equals(mapParts.get(lp)))) {
                                   isDuplicate = false;
                                   break;
                              }
                         }
                    } else {
                         // Size is not equal.
                         for (int lpIn = 0; lpIn < mapParts.size(); lpIn++) {
                              // With different lengths, parts are compared in order until a
                              // difference (not a duplicate) or until the accepted list's pipe.
                              // After the pipe, the line is a duplicate if any name of the
                              // accepted line reappears after the new line's pipe. For example,
                              // accepted "T|C1,C2" and new "T|C2" match up to "|" and share C2, so
                              // the new line is a duplicate.
                              if (!((String) existingListParts.get(lpIn))
                                        .equals(mapParts.get(lpIn))) {
                                   isDuplicate = false;
                                   break;
                              } else if ("|".equals((String) existingListParts
                                        .get(lpIn))) {
                                   // Found pipe. check to see that a part exists
                                   // after this anywhere in the list.
                                   String chainPart;
                                   boolean partFound = false;
                                   // Names follow the pipe at startIndex, startIndex + 2 and so
                                   // on. Both lists are scanned at these indexes, which line up
                                   // because the two lists matched up to this pipe.
                                   int startIndex = lpIn + 1;
                                   for (int iter = startIndex; iter < existingListParts
                                             .size(); iter += 2) {
                                        chainPart = (String) existingListParts
                                                  .get(iter);
                                        for (int lpInner = startIndex; lpInner < mapParts
                                                  .size(); lpInner += 2) {
                                             if (mapParts.get(lpInner).equals(
                                                       chainPart)) {
                                                  // The chain part was found in
                                                  // the new list
                                                  partFound = true;
                                                  break;
                                             }
                                        }
                                        if (partFound) {
                                             break;
                                        }
                                   }

                                   // The first pipe decides the outcome, so the outer scan stops
                                   // here whether or not a shared name was found.
                                   isDuplicate = partFound;
                                   break;
                              }
                         }
                    }
               }
               if (isDuplicate) {
                    errorMessages
                              .append(SyncReporter.getMessage(m_context,
                                        "emxVPLMSynchroStringResource",
                                        "emxVPLMSynchro.Error.mapdefn.syntax.duplicate"));
               }
          }
          return errorMessages;
     }

     /**
      * Check that the two mapped types are not parent or child of each other
      * and that the VPLM side type is a VPLM type.
      * 
      * @param type1
      * @param type2
      * @return
      * @throws MatrixException
      */
     private StringBuffer checkTypeMapping(String type1, String type2, boolean VPMtoMX)
               throws MatrixException {
          // The two inheritance tests come first and exclude each other; only for types unrelated
          // either way is the VPLM side examined.
          StringBuffer errorMessages = new StringBuffer(0);
          if (isParentType(type2, type1)) {
               String message = SyncReporter.getMessage(m_context,
                         "emxVPLMSynchroStringResource",
                         "emxVPLMSynchro.Error.mapdefn.attrmap.mapToSelfBase",
                         new String[] { type1, type2 });
               errorMessages.append(message);
          } else if (isParentType(type1, type2)) {
               String message = SyncReporter.getMessage(m_context,
                         "emxVPLMSynchroStringResource",
                         "emxVPLMSynchro.Error.mapdefn.attrmap.mapToSelfChild",
                         new String[] { type1, type2 });
               errorMessages.append(message);
          } else {
               // VPMtoMX selects the VPLM side: type1 for VPM to MX maps, type2 otherwise. The
               // message key is in the Warning group, and callers let a line pass only if the
               // resolved text contains the word Warning.
               if(VPMtoMX){
                    if (!IRPCNaming.isVPLMType(m_context, type1)) {
                         String message = SyncReporter
                                   .getMessage(
                                             m_context,
                                             "emxVPLMSynchroStringResource",
                                             "emxVPLMSynchro.Warning.mapdefn.vplmTypNotPrefixed",
                                             new String[] { type1 });
                         errorMessages.append(message);
                    }

               }
               else{
                    if (!IRPCNaming.isVPLMType(m_context, type2)) {
                         String message = SyncReporter
                                   .getMessage(
                                             m_context,
                                             "emxVPLMSynchroStringResource",
                                             "emxVPLMSynchro.Warning.mapdefn.vplmTypNotPrefixed",
                                             new String[] { type2 });
                         errorMessages.append(message);
                    }

               }
          }
          return errorMessages;

     }

     /**
      * Check to see that each attribute is present on its type.
      * 
      * @param mapParts
      * @return the error messages
      */
     private StringBuffer checkAttributeMappingType(List<String> mapParts, boolean VPMtoMX) {
          // Parts 0 and 4 are the types, and parts 2 and 6 are their attributes. A line that
          // passed the syntax walk against a seven-token syntax has all seven entries.
          StringBuffer errorMessages = new StringBuffer(0);

          String type1 = mapParts.get(0);
          String att1 = mapParts.get(2);
          String type2 = mapParts.get(4);
          String att2 = mapParts.get(6);
          // The checks stop at the first failure, so a missing first attribute hides the check of
          // the second.
          if (!typeContainsAttribute(type1, att1, VPMtoMX)) {
               // The type does not contain the attribute
               String message = SyncReporter
                         .getMessage(m_context,
                                   "emxVPLMSynchroStringResource",
                                   "emxVPLMSynchro.Error.mapdefn.attrmap.typeattr.notFound",
                                   new String[] { type1, att1 });
               errorMessages.append(message);
          } else if (!typeContainsAttribute(type2, att2, !VPMtoMX)) {
               String message = SyncReporter
                         .getMessage(m_context,
                                   "emxVPLMSynchroStringResource",
                                   "emxVPLMSynchro.Error.mapdefn.attrmap.typeattr.notFound",
                                   new String[] { type2, att2 });
               errorMessages.append(message);
          } else {
               // Check for attribute mapping without vplmInterface
               if (VPMtoMX) {
                    // An attribute on a type that IRPCNaming does not take as a VPLM type is
                    // reported with a key in the Error group. The attribute, not the type, is
                    // named in the message.
                    if (!IRPCNaming.isVPLMType(m_context, type1)) {
                         String message = SyncReporter
                                   .getMessage(
                                             m_context,
                                             "emxVPLMSynchroStringResource",
                                             "emxVPLMSynchro.Error.mapdefn.vplmAttrNotPrefixed",
                                             new String[] { att1 });
                         errorMessages.append(message);
                    }
               } else {
                    if (!IRPCNaming.isVPLMType(m_context, type2)) {
                         String message = SyncReporter
                                   .getMessage(
                                             m_context,
                                             "emxVPLMSynchroStringResource",
                                             "emxVPLMSynchro.Error.mapdefn.vplmAttrNotPrefixed",
                                             new String[] { att2 });
                         errorMessages.append(message);
                    }
               }
          }
          return errorMessages;
     }

     /**
      * Check for a type attribute mapping
      * 
      * @param mapParts
      * @param VPMtoMX
      * @return the error messages of the type and attribute checks.
      * @throws MatrixException
      */
     private StringBuffer checkTypeAttributeMapping(List<String> mapParts, boolean VPMtoMX)
               throws MatrixException {
          String type1 = mapParts.get(0);
          String type2 = mapParts.get(4);
          // Joining with newlines keeps each check's message on its own line, so addErrorMessage
          // can judge warnings line by line. When both checks are silent, the buffer holds only
          // the two newlines and is replaced below.
          StringBuffer errorMessages = new StringBuffer();
          errorMessages.append('\n').append(
                    checkTypeMapping(type1, type2, VPMtoMX));
          errorMessages.append('\n').append(
                    checkAttributeMappingType(mapParts, VPMtoMX));
          // Only the separators: nothing was found.
          if (errorMessages.toString().trim().isEmpty()) {
               errorMessages = new StringBuffer(0);
          }
          return errorMessages;
     }

     /**
      * Check the relationship for the given position.
      * 
      * @param relName
      * @param rel1
      * @param rel2
      * @param VPMToMX
      * @return
      * @throws MatrixException
      */
     private StringBuffer checkRelationship(String relName, String rel1,
               String rel2, boolean VPMToMX) throws MatrixException {
          // An empty relationship name skips both checks, matching the empty part that the
          // Relationship check accepts.
          StringBuffer errorMessages = new StringBuffer(0);
          if (0 < relName.length()) {

               // The first type must be a from type of the relationship and the second a to type.
               // VPMToMX decides which side may get the VPLM prefix: the first for VPM to MX, the
               // second otherwise. Only the first failure is reported.
               if (!relationshipContainsType(relName, rel1, true, VPMToMX)) {
                    String errMessage = SyncReporter.getMessage(m_context,
                              VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL,
                              relName, rel1);
                    errorMessages.append(errMessage);
               } else if (!relationshipContainsType(relName, rel2, false,
                         !VPMToMX)) {
                    String errMessage = SyncReporter.getMessage(m_context,
                              "emxVPLMSynchroStringResource",
                              "emxVPLMSynchro.Error.mapdefn.typemap.rel.typeNotInTo",
                              new String[] { relName, rel2 });
                    errorMessages.append(errMessage);
               }
          }
          return errorMessages;
     }

     /**
      * Do the necessary common checks for the map
      * 
      * @param map
      * @param mappingSyntax
      * @param existingMaps
      * @param mapParts
      * @return
      */
     private StringBuffer checkMapInformationCommon(String map,
               String[] mappingSyntax, Map<String, List<String>> existingMaps,
               List<String> mapParts) {
          // Syntax messages return at once, so the duplicate check only sees lines whose parts
          // list went through the whole walk.
          StringBuffer errorMessages = validateSyntaxAndExistence(map,
                    mappingSyntax, mapParts);
          if (errorMessages.length() > 0) {
               return errorMessages;
          } else {
               errorMessages.append(checkDuplicateMapping(map, mapParts,
                         existingMaps));
               if (errorMessages.length() > 0) {
                    return errorMessages;
               } else {
                    // Returns a fresh empty buffer on success, to which callers append their own
                    // results.
                    return new StringBuffer(0);
               }
          }
     }

     /**
      * Do the inter Map check for the TypeAttributeMaps.
      * 
      * @param mapName
      * @param mapsContainer
      * @param typeMapsVPMToMX
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map interMapCheckForTypeAttrMaps(String mapName, 
               Map<String, List<String>> mapsContainer,
               Map typeMapsVPMToMX, Map returnContainer) throws MatrixException {
          // returnContainer must already hold a list under mapName: validate puts an empty one
          // there before calling, and this check appends to it in place.
          List errorMessageContainer = (List) returnContainer.get(mapName);
          Iterator typeAttrMapsIter = mapsContainer.entrySet().iterator();
          while (typeAttrMapsIter.hasNext()) {
               Map.Entry mapEntry = (Map.Entry) typeAttrMapsIter.next();
               String entryKey = (String) mapEntry.getKey();
               List attribuetMapEntryValue = (List) mapEntry.getValue();
               // Each entry is source type to [line, target type of the attribute map].
               String attrParentType = (String) attribuetMapEntryValue.get(1);
               List typeMapEntryValue = (List) typeMapsVPMToMX.get(entryKey);
               // Quick path: a type map for the very same source type passes when its target
               // equals the attribute map's target, derives from it, or is a base of it.
               if ((null != typeMapEntryValue)) {
                    String parentType = (String) typeMapEntryValue.get(1);
                    if ((attrParentType.equals(parentType))
                              || (isParentType(attrParentType, parentType))
                              || isParentType(parentType, attrParentType)) {
                         // This is a valid relation map. Next iteration.
                         continue;
                    }
               }

               // Either the entry has not been found in the typemaps or it is
               // incompatible
               boolean isValid = false;
               // Slow path: any type map whose source is a base or a subtype of this source, with
               // a target compatible in the same sense. For example, an attribute map Bolt to X,
               // with a type map only for Part to X and Part a base of Bolt, passes.
               Iterator typeRelMapsIter = typeMapsVPMToMX.keySet().iterator();
               while (typeRelMapsIter.hasNext()) {
                    String relMapEntryKey = (String) typeRelMapsIter.next();
                    if ((isParentType(entryKey, relMapEntryKey))
                              || (isParentType(relMapEntryKey, entryKey))) {
                         Object typeMapEntryVal = ((List) typeMapsVPMToMX
                                   .get(relMapEntryKey)).get(1);
                         if (attrParentType.equals(typeMapEntryVal)
                                   || (isParentType(attrParentType,
                                             (String) typeMapEntryVal))
                                   || isParentType((String) typeMapEntryVal,
                                             attrParentType)) {
                              isValid = true;
                              break;
                         }
                    }
               }
               if (!isValid) {
                    // The message is attached to the attribute map's own line, the entry's index
                    // 0, and counts through addErrorMessage.
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, (String) attribuetMapEntryValue
                                        .get(0),
                              "emxVPLMSynchro.Error.mapdefn.attrmap.typemap.notFound",
                              new String[] { entryKey, attrParentType });
               }
          }
          return returnContainer;
     }

     /**
      * Find a match for the type and return value
      * 
      * @param type
      * @param mapsContainer
      * @return
      * @throws MatrixException
      */
     private String findDefaultMapForType(String type, Map mapsContainer)
               throws MatrixException {
          // An exact key with a non-empty entry wins. Otherwise the first key met that is a base
          // or a subtype of the type is used, with Hashtable order deciding among several. The
          // result is null when no key relates.
          String returnSubstititon = null;
          // Check to see if the type is a sub-type.
          List typeEntry = (List) mapsContainer.get(type);
          if ((null == typeEntry) || typeEntry.isEmpty()) {
               Iterator it = mapsContainer.keySet().iterator();
               while (it.hasNext()) {
                    String entryType = (String) it.next();
                    if ((isParentType(type, entryType))
                              || (isParentType(entryType, type))) {
                         returnSubstititon = (String) ((List) mapsContainer
                                   .get(entryType)).get(1);
                         break;
                    }
               }
          } else {
               // Index 1 of the entry is the stored target, which is the policy, revision or class
               // name depending on the map passed.
               returnSubstititon = (String) typeEntry.get(1);
          }
          return returnSubstititon;
     }

     /**
      * Do the inter map check for the TypeMaps
      * 
      * @param mapName
      * @param mapsContainer
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map interMapCheckForTypeMaps(String mapName, Map<String, List<String>> mapsContainer,
               Map returnContainer) throws MatrixException {
          // Uses the same in-place message list as interMapCheckForTypeAttrMaps.
          List errorMessageContainer = (List) returnContainer.get(mapName);
          Iterator typeMapsIter = mapsContainer.keySet().iterator();
          while (typeMapsIter.hasNext()) {
               String typeStr = (String) typeMapsIter.next();
               List mapEntryEntryValue = (List) mapsContainer.get(typeStr);
               String mappedTypeStr = (String) mapEntryEntryValue.get(1);

               // Check for the policy entry
               String policyStr = findDefaultMapForType(typeStr, m_typePolicyMaps);
               String mappedPolicyStr = findDefaultMapForType(mappedTypeStr,
                         m_typePolicyMaps);
               String revStr = findDefaultMapForType(typeStr,
                         m_typeDefaultRevMaps);
               String mappedRevStr = findDefaultMapForType(mappedTypeStr,
                         m_typeDefaultRevMaps);
               // Checked only when both a policy and a revision are found. The first failing side
               // is reported, and the rest of the line's checks, the class check included, are
               // skipped.
               if ((null != policyStr) && (null != revStr)) {
                    if (!policyHasFirstRevision(policyStr, revStr)) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, (String) mapEntryEntryValue
                                             .get(0),
                                   "emxVPLMSynchro.Error.mapdefn.revmap.policyrev.notFirst",
                                   new String[] { revStr, typeStr, policyStr });
                         continue;
                    }
               }
               // The mapped type is the stored part 4, looked up under the name written in the
               // line.
               if ((null != mappedPolicyStr) && (null != mappedRevStr)) {
                    if (!policyHasFirstRevision(mappedPolicyStr, mappedRevStr)) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, (String) mapEntryEntryValue
                                             .get(0),
                                   "emxVPLMSynchro.Error.mapdefn.revmap.policyrev.notFirst",
                                   new String[] { mappedRevStr, mappedTypeStr, mappedPolicyStr });
                         continue;
                    }
               }
               // Check if we can find a matching entry for the type in the
               // synchro type map
               String synclass = findDefaultMapForType(typeStr,
                         m_typeSyncClassMaps);
               // The synchronizer class is looked up for the source type only. A missing class is
               // an error; a found one is not checked further here.
               if ((null == synclass)) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, (String) mapEntryEntryValue
                                        .get(0),
                              "emxVPLMSynchro.Error.mapdefn.type.synchroclass.notDefined",
                              new String[] { typeStr });
               }
          }
          return returnContainer;
     }

     /**
      * Do the inter Map check for the VPMToMXTypeMaps.
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map VPMToMXTypeInterMapCheck(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          // The attribute supplies only its name, which is the key of the message list; the data
          // comes from the maps the validators stored.
          String mapName = tempAttribute.getName();
          return interMapCheckForTypeMaps(mapName, m_vpm2mxTypeMaps, returnContainer);
     }

     /**
      * Do the inter Map check for the MXToVPMTypeMaps.
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map MXToVPMTypeInterMapCheck(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          String mapName = tempAttribute.getName();
          return interMapCheckForTypeMaps(mapName, m_mx2vpmTypeMaps, returnContainer);
     }

     /**
      * Do the inter Map check for the VPMToMxTypeAttrTypeMaps
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map VPMToMxTypeAttrInterMapCheck(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          String mapName = tempAttribute.getName();
          // The inter check pairs these attribute maps with the type maps of the same direction.
          return interMapCheckForTypeAttrMaps(mapName, m_vpm2mxTypeAttrTypeMaps,
                    m_vpm2mxTypeMaps, returnContainer);
     }

     /**
      * Do the inter Map check for the MXToVPMTypeAttrTypeMaps
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map MXToVPMTypeAttrInterMapCheck(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          String mapName = tempAttribute.getName();
          return interMapCheckForTypeAttrMaps(mapName, m_mx2vpmTypeAttrTypeMaps,
                    m_mx2vpmTypeMaps, returnContainer);
     }

     /**
      * Do the inter Map check for the VPMToMXRelationAttrInterMapCheck
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map VPMToMXRelationAttrInterMapCheck(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          // Entries are VPLM type to [line, relationship]. The relation map for the same type must
          // name exactly the same relationship, because inheritance between relationships is not
          // considered.
          String mapName = tempAttribute.getName();
          List errorMessageContainer = (List) returnContainer.get(mapName);
          Iterator vpm2mxMapsIter = m_vpm2mxRelAttrMaps.entrySet()
                    .iterator();
          while (vpm2mxMapsIter.hasNext()) {
               Map.Entry mapEntry = (Map.Entry) vpm2mxMapsIter.next();
               String entryKey = (String) mapEntry.getKey();
               List attribuetMapEntryValue = (List) mapEntry.getValue();
               // attrParentRel is the MX relationship at index 4 of the attribute map line.
               String attrParentRel = (String) attribuetMapEntryValue.get(1);
               List relMapEntryValue = (List) m_vpm2mxRelTypeMaps
                         .get(entryKey);
               if ((null != relMapEntryValue)) {
                    String parentType = (String) relMapEntryValue.get(1);
                    if (attrParentRel.equals(parentType)) {
                         // This is a valid relation map. Next iteration.
                         continue;
                    }
               }
               // Either the entry has not been found in the relmaps or it is for
               // another relationship
               boolean isValid = false;
               // Otherwise, a relation map whose type equals this type, or is related to it by
               // inheritance either way, makes the entry valid if it names exactly the same
               // relationship.
               Iterator mx2vpmRelMapsIter = m_vpm2mxRelTypeMaps.keySet()
                         .iterator();
               while (mx2vpmRelMapsIter.hasNext()) {
                    String relMapEntryKey = (String) mx2vpmRelMapsIter.next();
                    if ((entryKey.equals(relMapEntryKey))
                              || isParentType(entryKey, relMapEntryKey)
                              || isParentType(relMapEntryKey, entryKey)) {
                         Object relMapEntryVal = ((List) m_vpm2mxRelTypeMaps
                                   .get(relMapEntryKey)).get(1);
                         if (attrParentRel.equals((String) relMapEntryVal)) {
                              isValid = true;
                              break;
                         }
                    }
               }
               if (!isValid) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, (String) attribuetMapEntryValue
                                        .get(0),
                              "emxVPLMSynchro.Error.mapdefn.attrmap.relmap.notFound",
                              new String[] { entryKey, attrParentRel });
               }
          }
          return returnContainer;
     }

     /**
      * Do the inter Map check for MXToVPMRelationMappingInterMapCheck
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map MXToVPMRelationMappingInterMapCheck(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          // Compares the MX to VPM relation attribute maps with the relation maps. The list it
          // appends to belongs to the attribute this check is registered under.
          String mapName = tempAttribute.getName();
          List errorMessageContainer = (List) returnContainer.get(mapName);
          Iterator mx2vpmMapsIter = m_mx2vpmRelAttrMaps.entrySet()
                    .iterator();
          while (mx2vpmMapsIter.hasNext()) {
               Map.Entry mapEntry = (Map.Entry) mx2vpmMapsIter.next();
               String entryKey = (String) mapEntry.getKey();
               List attribuetMapEntryValue = (List) mapEntry.getValue();
               // Here the stored target is part 4 of each line. It passes when equal to the
               // relation map's target or related to it by inheritance either way.
               String attrParentRel = (String) attribuetMapEntryValue.get(1);
               List relMapEntryValue = (List) m_mx2vpmRelTypeMaps
                         .get(entryKey);
               if ((null != relMapEntryValue)) {
                    String parentType = (String) relMapEntryValue.get(1);
                    if (attrParentRel.equals(parentType)
                              || (isParentType(attrParentRel, parentType))
                              || isParentType(parentType, attrParentRel)) {
                         // This is a valid relation map. Next iteration.
                         continue;
                    }
               }
               // Either the entry has not been found in the relmaps or it is for
               // another relationship
               boolean isValid = false;
               Iterator mx2vpmRelMapsIter = m_mx2vpmRelTypeMaps.keySet()
                         .iterator();
               while (mx2vpmRelMapsIter.hasNext()) {
                    String relMapEntryKey = (String) mx2vpmRelMapsIter.next();
                    if (entryKey.equals(relMapEntryKey)) {
                         Object relMapEntryVal = ((List) m_mx2vpmRelTypeMaps
                                   .get(relMapEntryKey)).get(1);
                         if (attrParentRel.equals((String) relMapEntryVal)) {
                              isValid = true;
                              break;
                         }
                    }
               }
               if (!isValid) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, (String) attribuetMapEntryValue
                                        .get(0),
                              "emxVPLMSynchro.Error.mapdefn.attrmap.relmap.notFound",
                              new String[] { entryKey, attrParentRel });
               }
          }
          return returnContainer;
     }

     /**
      * Check for VPMmaptypeattr maps
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map VPMToMXTypeAttrMapping(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          // A new list for each call collects this attribute's recorded lines; it is put into
          // returnContainer only when non-empty.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          // Looked up by the attribute name; validate sends only names listed in m_methodNames
          // here, and each of them has a syntax.
          String[] mappingSyntax = m_mappingSyntax.get(name);
          VPLMIntegTraceUtil
                    .trace(
                              m_context,
                              "VPLMIntegMappingCustomizationValidator.VPMToMXTypeAttrMapping - Attribute Name = "
                                        + name);
          VPLMIntegTraceUtil
                    .trace(
                              m_context,
                              "VPLMIntegMappingCustomizationValidator.VPMToMXTypeAttrMapping - Attribute Value = "
                                        + value);
          // Collects the lines accepted so far and serves as the duplicate reference for later
          // lines of the same value.
          Map correctMaps = new Hashtable();
          // Only "\n" splits lines, and StringTokenizer returns no empty tokens, so blank lines
          // are skipped. A "\r" before a newline stays in the line's last part.
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               // A new parts list for each line, filled by the syntax walk and read by index
               // afterwards.
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    // After recording, a buffer whose text contains Warning is cleared, so the
                    // line goes on to the type and attribute checks.
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               if (errorMessages.length() == 0) {
                    // Passing true makes part 0 the VPLM side for both the prefix rule and the
                    // VPLM type checks.
                    errorMessages.append(checkTypeAttributeMapping(mapParts, true));
                    if (errorMessages.length() > 0) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap, errorMessages
                                             .toString());
                         if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                              // Skip Warnings.
                              errorMessages = new StringBuffer(0);
                         }
                    }
               }
               if (errorMessages.length() == 0) {
                    // An accepted line is stored for the duplicate check of later lines and as
                    // source type to [line, MX type] for the inter-map check.
                    correctMaps.put(currentMap, mapParts);
                    // Inter map check to happen for sub types also.
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    // Part 4 is the MX type that VPMToMxTypeAttrInterMapCheck compares with the
                    // target of the type map.
                    sublist.add(mapParts.get(4));
                    ((Map) m_vpm2mxTypeAttrTypeMaps).put(mapParts.get(0), sublist);
               }
          }
          // Only an attribute with at least one accepted line gets an entry in m_allCorrectMaps.
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for VPMToMXTypeMapping
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map VPMToMXTypeMapping(Attribute tempAttribute, Map returnContainer)
               throws MatrixException {
          // Same per-line flow as VPMToMXTypeAttrMapping, with checkTypeMapping and relationship
          // checks in place of the attribute checks.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               if (errorMessages.length() == 0) {
                    // type1 is the VPLM type at index 0 and type2 the MX type at index 4; true
                    // makes type1 the side checked for the VPLM type warning.
                    String type1 = (String) mapParts.get(0);
                    String type2 = (String) mapParts.get(4);
                    errorMessages.append(checkTypeMapping(type1, type2, true));
                    if (errorMessages.length() > 0) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap, errorMessages
                                             .toString());
                         // Errors end the line here. A warning keeps the buffer, so the line is
                         // not stored; the relationship messages below are recorded on their own.
                         if (errorMessages.toString().indexOf("Warning", 0) < 0) {
                              continue;
                         }
                    }
                    // For example, a kept 40-character warning gives recorded the value 40, and
                    // substring(40) below is then exactly the relationship messages.
                    int recorded = errorMessages.length();
                    String rel = (String) mapParts.get(2);
                    // The VPLM type must be a to type of the relationship, with the prefix rule
                    // applied, and the MX type a from type. An empty relationship skips both
                    // checks.
                    if (!rel.isEmpty() && !relationshipContainsType(rel, type1, false, true)) {
                         errorMessages
                                   .append(SyncReporter
                                             .getMessage(
                                                       m_context,
                                                       VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL,
                                                       rel, type1)).append('\n');
                    }
                    if (!rel.isEmpty() && !relationshipContainsType(rel, type2, true, false)) {
                         errorMessages
                                   .append(
                                             SyncReporter
                                                       .getMessage(
                                                                 m_context,
                                                                 "emxVPLMSynchroStringResource",
                                                                 "emxVPLMSynchro.Error.mapdefn.typemap.rel.typeNotInTo",
                                                                 new String[] {
                                                                           rel, type2 }))
                                   .append('\n');
                    }
                    if (errorMessages.length() > recorded) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap, errorMessages
                                             .substring(recorded));
                    }
               }
               // A line with any text left in its buffer, whether a warning or a relationship
               // message, is not stored.
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    sublist.add(mapParts.get(4));
                    ((Map) m_vpm2mxTypeMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for VPMToMXRelationAttributeMapping
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      */
     private Map VPMToMXRelationAttributeMapping(Attribute tempAttribute,
               Map returnContainer) {
          // Same per-line flow, with the attribute checks run against an interface and a
          // relationship instead of two types.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               if (errorMessages.length() == 0) {
                    String type = (String) mapParts.get(0);
                    String attr1 = (String) mapParts.get(2);
                    // The VPLM type is turned into its instance name (index 1). Without name
                    // mapping, every VPLMtyp in that name becomes VPLMitf, which gives the
                    // interface expected to hold the attribute.
                    String itfName = VPLMxIntegDictionaryUtilities
                              .getM1TypeFromPLMModeler(type, 1);
                    if(!IRPCNaming.isNameMappingActive()){
                         itfName = itfName.replace("VPLMtyp",
                              "VPLMitf");
                    }
                    // Each failure records its own message and ends the line with continue, so a
                    // failing line is neither checked further nor stored.
                    if (!interfaceContainsAttribute(itfName, attr1)) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap,
                                   "emxVPLMSynchro.Error.mapdefn.attrmap.typeattr.notFound",
                                   new String[] { itfName, attr1 });
                         continue;
                    }
                    String rel = (String) mapParts.get(4);
                    String attr2 = (String) mapParts.get(6);
                    if (!relationshipContainsAttribute(rel, attr2)) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap,
                                   "emxVPLMSynchro.Error.mapdefn.attrmap.relattr.notFound",
                                   new String[] { rel, attr2 });
                         continue;
                    }
               }
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    // Inter map check to happen for sub types also.
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    // Stored as type to [line, relationship] for VPMToMXRelationAttrInterMapCheck.
                    sublist.add(mapParts.get(4));
                    ((Map) m_vpm2mxRelAttrMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for VPMToMXRelationMapping
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return Hashtable a Hash table containing the error messages
      * @throws MatrixException
      */
     private Map VPMToMXRelationMapping(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          // Per-line flow for VPLM type to MX relationship maps, which add a from-type and a
          // from-relationship check.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                    currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    // Only a buffer whose text contains Warning lets a line with common messages
                    // go on, and that buffer is not cleared here.
                    if (errorMessages.toString().indexOf("Warning", 0) < 0) {
                         continue;
                    }
               }
               // rel1 is the VPLM type at index 0, rel the relationship at index 2, and rel2 the
               // MX relationship at index 4.
               String rel1 = (String) mapParts.get(0);
               String rel2 = (String) mapParts.get(4);
               String rel = (String) mapParts.get(2);
               // The type must be a from type of rel, with the VPLMtype/ prefix rule applied.
               if (!relationshipContainsType(rel, rel1, true, true)) {
                    errorMessages
                              .append(
                                        SyncReporter
                                                  .getMessage(
                                                            m_context,
                                                            VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL,
                                                            rel, rel1)).append('\n');
               }
               // rel2 must appear among rel's from relationships, or pass through the instance
               // relationship rule.
               if (!relationshipContainsRelationship(rel, rel2, true)) {
                    errorMessages.append(
                              SyncReporter.getMessage(m_context,
                                        "emxVPLMSynchroStringResource",
                                        "emxVPLMSynchro.Error.mapdefn.relmap.rel.relNotInFrom",
                                        new String[] { rel, rel2 })).append('\n');
               }
               // Any text in the buffer, including text kept from the common checks, is recorded
               // with the line and keeps it out of the stored maps.
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(errorMessageContainer, currentMap, errorMessages.toString());
                    continue;
               }
               correctMaps.put(currentMap, mapParts);
               List sublist = new ArrayList(2);
               sublist.add(currentMap);
               sublist.add(mapParts.get(4));
               // Stored as type to [line, MX relationship] in the raw relation map of this
               // direction.
               m_vpm2mxRelTypeMaps.put(mapParts.get(0), sublist);
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for MXToVPMRelationMapping
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      */
     private Map MXToVPMRelationMapping(Attribute tempAttribute,
               Map returnContainer) {
          // Per-line flow for MX relationship to VPLM maps. Any common message ends the line's
          // checks here, whether or not it is a warning.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");

          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    // A warning among the syntax and duplicate messages still stops the line.
                    errorMessageContainer = addErrorMessage(errorMessageContainer,
                              currentMap, errorMessages.toString());
               } else {
                    String rel1 = (String) mapParts.get(0);
                    String rel2 = (String) mapParts.get(4);
                    String rel = (String) mapParts.get(2);
                    // rel1, the MX relationship at index 0, must be among rel's from
                    // relationships, as written.
                    if (!relationshipContainsRelationship(rel, rel1, true)) {
                         errorMessages.append(
                                   SyncReporter.getMessage(m_context,
                                             "emxVPLMSynchroStringResource",
                                             "emxVPLMSynchro.Error.mapdefn.relmap.rel.relNotInFrom",
                                             new String[] { rel, rel1 })).append('\n');
                    }
                    // The VPLM part at index 4 becomes its instance name. Without name mapping it
                    // takes the VPLMitf form, which relationshipContainsRelationship also accepts
                    // through REL_PLMINSTANCE.
                    rel2 = VPLMxIntegDictionaryUtilities
                              .getM1TypeFromPLMModeler(rel2, 1);
                    if(!IRPCNaming.isNameMappingActive()){
                         rel2 = rel2.replace("VPLMtyp", "VPLMitf");
                    }
                    if (!relationshipContainsRelationship(rel, rel2, false)) {
                         errorMessages.append(
                                   SyncReporter.getMessage(m_context,
                                             "emxVPLMSynchroStringResource",
                                             "emxVPLMSynchro.Error.mapdefn.relmap.rel.relNotInTo",
                                             new String[] { rel, rel2 })).append('\n');
                    }
                    if (errorMessages.length() > 0) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap, errorMessages
                                             .toString());
                    }

               }
               // Stored under the relationship at index 0, with part 4 as written, not translated,
               // as the target.
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    sublist.add(mapParts.get(4));
                    m_mx2vpmRelTypeMaps.put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * TypeRelationToExpandCheck Check.
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map typeRelationToExpand(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          // Per-line flow for type to expansion relationship maps.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               if (errorMessages.length() == 0) {
                    String type = (String) mapParts.get(0);
                    // The type's own VPLM status is passed as isProcessedType for the from-type
                    // check.
                    boolean isVPLMType = IRPCNaming.isVPLMType(m_context, type);
                    String rel = (String) mapParts.get(2);
                    // The relationship must allow the type as a from type, directly, through a
                    // base type, or by listing all.
                    if (!relationshipContainsType(rel, type, true, isVPLMType)) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer,
                                   currentMap,
                                   SyncReporter
                                             .getMessage(
                                                       m_context,
                                                       VPLMIntegrationConstants.NlsKey.SYN_ERR_MQL_TYPE_NOT_FROM_REL,
                                                       rel, type));
                         continue;
                    }
               }
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    // Stores type to [line, relationship].
                    sublist.add(mapParts.get(2));
                    ((Map) m_typeRel2ExpandMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * TypeClassMapping check.
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      */
     private Map typeClassMapping(Attribute tempAttribute, Map returnContainer) {
          // Only the common checks apply; the syntax walk's Class check has already loaded every
          // named class.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    // Only the first class, index 2, is kept. findDefaultMapForType needs nothing
                    // more than a non-null value to know that a class is defined.
                    sublist.add(mapParts.get(2));
                    ((Map) m_typeSyncClassMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for TypeDefaultPolicy
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map typeDefaultPolicy(Attribute tempAttribute, Map returnContainer)
               throws MatrixException {
          // Per-line flow for type to default policy maps.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               if (errorMessages.length() == 0) {
                    String type = (String) mapParts.get(0);
                    String policyName = (String) mapParts.get(2);
                    // The policy must govern the type directly or through a base type; a failure
                    // records the line and ends it.
                    if (!policyHasGovernedType(policyName, type)) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap,
                                   "emxVPLMSynchro.Error.mapdefn.typemap.policy.typeNotGoverned",
                                   new String[] { policyName, type });
                         continue;
                    }
               }
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    sublist.add(mapParts.get(2));
                    ((Map) m_typePolicyMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for MXToVPMTypeMapping
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map MXToVPMTypeMapping(Attribute tempAttribute, Map returnContainer)
               throws MatrixException {
          // Per-line flow for MX type to VPLM type maps. Warnings at each stage are recorded once,
          // then the buffer is restarted.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) < 0) {
                         continue;
                    }
                    // A warning is recorded once; the next checks start a new buffer.
                    errorMessages = new StringBuffer(0);
               }
               // type1 is the MX type at index 0, and type2 at index 4 is the VPLM modeler name,
               // translated to its reference type (index 0) for the checks below.
               String type1 = (String) mapParts.get(0);
               String type2 = (String) mapParts.get(4);
               String plmType = null;
               try {
                    plmType = VPLMxIntegDictionaryUtilities
                              .getM1TypeFromPLMModeler(type2, 0);
               } catch (Exception e) {
                    // A failed translation prints the stack trace, records domainNotFound with
                    // type1 as its parameter, and ends the line.
                    e.printStackTrace();
                    errorMessages
                              .append(SyncReporter
                                        .getMessage(
                                                  m_context,
                                                  "emxVPLMSynchroStringResource",
                                                  "emxVPLMSynchro.Error.mapdefn.domainNotFound",
                                                  type1));
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    continue;
               }
               // With false, the side that checkTypeMapping examines for the VPLM warning is the
               // translated type.
               errorMessages.append(checkTypeMapping(type1, plmType, false));
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) < 0) {
                         continue;
                    }
                    errorMessages = new StringBuffer(0);
               }
               // The MX type must be a from type of the relationship and the translated type a to
               // type, with the prefix rule applied to the latter. An empty relationship skips
               // this check.
               errorMessages.append(checkRelationship(
                         (String) mapParts.get(2), type1, plmType, false));
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap,
                              errorMessages.toString());
                    if (errorMessages.toString().indexOf("Warning", 0) < 0) {
                         continue;
                    }
               }
               // Stored under the MX type, with the untranslated part 4 as target;
               // interMapCheckForTypeMaps looks that value up in the policy and revision maps.
               correctMaps.put(currentMap, mapParts);
               List sublist = new ArrayList(2);
               sublist.add(currentMap);
               sublist.add(mapParts.get(4));
               ((Map) m_mx2vpmTypeMaps).put(mapParts.get(0), sublist);
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for TypeDefaultVault
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      */
     private Map typeDefaultVault(Attribute tempAttribute, Map returnContainer) {
          // Per-line flow for type to default vault maps.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               // Beyond the syntax walk's Vault and Type existence checks, nothing is queried for
               // these lines.
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList();
                    sublist.add(currentMap);
                    sublist.add(mapParts.get(2));
                    ((Map) m_typeVaultMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for TypeDefaultRevision
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      */
     private Map typeDefaultRevision(Attribute tempAttribute, Map returnContainer) {
          // Per-line flow for type to default revision maps.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               // The revision is not checked here; interMapCheckForTypeMaps compares it with the
               // first revision of the type's default policy.
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    sublist.add(mapParts.get(2));
                    ((Map) m_typeDefaultRevMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for MXToVPMTypeAttrMapping
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      * @throws MatrixException
      */
     private Map MXToVPMTypeAttrMapping(Attribute tempAttribute,
               Map returnContainer) throws MatrixException {
          // Per-line flow for MX to VPLM type attribute maps. A buffer kept from the common checks
          // is appended to by the type and attribute checks below.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) < 0) {
                         continue;
                    }
               }
               // false makes part 4 the VPLM side for the prefix rule and the VPLM type checks.
               errorMessages.append(checkTypeAttributeMapping(mapParts, false));
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) < 0) {
                         continue;
                    }
               }
               // A line whose messages all contain Warning, or that has none, is stored as MX type
               // to [line, part 4].
               correctMaps.put(currentMap, mapParts);
               // Inter map check to happen for sub types also.
               List sublist = new ArrayList(2);
               sublist.add(currentMap);
               sublist.add(mapParts.get(4));
               ((Map) m_mx2vpmTypeAttrTypeMaps).put(mapParts.get(0), sublist);
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Check for MXToVPMRelationAttributeMapping
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return
      */
     private Map MXToVPMRelationAttributeMapping(Attribute tempAttribute, Map returnContainer) {
          // Per-line flow for MX relationship attribute maps.
          List errorMessageContainer = new ArrayList();
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          Map correctMaps = new Hashtable();
          StringTokenizer maps = new StringTokenizer(value, "\n");
          while (maps.hasMoreTokens()) {
               ArrayList mapParts = new ArrayList();
               String currentMap = maps.nextToken();
               StringBuffer errorMessages = checkMapInformationCommon(
                         currentMap, mappingSyntax, correctMaps, mapParts);
               if (errorMessages.length() > 0) {
                    errorMessageContainer = addErrorMessage(
                              errorMessageContainer, currentMap, errorMessages
                                        .toString());
                    if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                         // Skip Warnings.
                         errorMessages = new StringBuffer(0);
                    }
               }
               if (errorMessages.length() == 0) {
                    // The MX relationship at index 0 must carry the attribute at index 2.
                    String relName = (String) mapParts.get(0);
                    String relAttrName = (String) mapParts.get(2);
                    if (!relationshipContainsAttribute(relName, relAttrName)) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap,
                                   "emxVPLMSynchro.Error.mapdefn.attrmap.relattr.notFound",
                                   new String[] { relName, relAttrName });
                         continue;
                    }
                    // The design side: part 4 is translated as in the relation maps, part 6 is
                    // its attribute.
                    String rel2 = VPLMxIntegDictionaryUtilities
                              .getM1TypeFromPLMModeler((String) mapParts.get(4), 1);
                    // Without name mapping, the translated name takes the VPLMitf form, as in
                    // MXToVPMRelationMapping.
                    if(!IRPCNaming.isNameMappingActive()){
                         rel2 = rel2.replace("VPLMtyp", "VPLMitf");
                    }
                    // The translated relationship must carry the attribute at index 6; a failure
                    // records the translated name and ends the line.
                    if (!relationshipContainsAttribute(rel2, (String) mapParts.get(6))) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap,
                                   "emxVPLMSynchro.Error.mapdefn.attrmap.relattr.notFound",
                                   new String[] { rel2, (String) mapParts.get(6) });
                         continue;
                    }
               }
               // Stored as relationship to [line, part 4 as written].
               if (errorMessages.length() == 0) {
                    correctMaps.put(currentMap, mapParts);
                    List sublist = new ArrayList(2);
                    sublist.add(currentMap);
                    sublist.add(mapParts.get(4));
                    ((Map) m_mx2vpmRelAttrMaps).put(mapParts.get(0), sublist);
               }
          }
          if (!correctMaps.isEmpty()) {
               m_allCorrectMaps.put(name, correctMaps);
          }
          if (!errorMessageContainer.isEmpty()) {
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Do a common check for single maps syntax
      * 
      * @param tempAttribute
      * @param returnContainer
      * @return Hashtable a Hash table containing any error messages
      */
     private Map mapCheckCommon(Attribute tempAttribute, Map returnContainer) {
          // The not-implemented note is added directly, not through addErrorMessage, so it is
          // never counted. It also makes the list non-empty, so a known syntax always gives the
          // attribute an entry.
          List errorMessageContainer = new ArrayList();
          String messageNotImplemented = SyncReporter.getMessage(m_context,
                    "emxVPLMSynchroStringResource",
                    "emxVPLMSynchro.Warning.mapdefn.validationNotImpl");
          errorMessageContainer.add(messageNotImplemented + '\n');
          String name = tempAttribute.getName();
          String value = tempAttribute.getValue();
          String[] mappingSyntax = m_mappingSyntax.get(name);
          // With a syntax, lines get only the syntax and duplicate checks, and accepted lines go
          // nowhere but m_allCorrectMaps.
          if (null != mappingSyntax) {
               Map correctMaps = new Hashtable();
               StringTokenizer maps = new StringTokenizer(value, "\n");
               while (maps.hasMoreTokens()) {
                    ArrayList mapParts = new ArrayList();
                    String currentMap = maps.nextToken();
                    StringBuffer errorMessages = checkMapInformationCommon(
                              currentMap, mappingSyntax, correctMaps, mapParts);
                    if (errorMessages.length() > 0) {
                         errorMessageContainer = addErrorMessage(
                                   errorMessageContainer, currentMap, errorMessages
                                             .toString());
                         if (errorMessages.toString().indexOf("Warning", 0) >= 0) {
                              // Skip Warnings.
                              errorMessages = new StringBuffer(0);
                         }
                    }
                    if (errorMessages.length() == 0) {
                         correctMaps.put(currentMap, mapParts);
                    }
               }
               if (!correctMaps.isEmpty()) {
                    m_allCorrectMaps.put(name, correctMaps);
               }
               if (!errorMessageContainer.isEmpty()) {
                    returnContainer.put(name, errorMessageContainer);
               }
          } else {
               // Without a syntax, the attribute gets the not-implemented note plus
               // validationNotDone; neither is counted.
               errorMessageContainer
                         .add(SyncReporter
                                   .getMessage(m_context,
                                             "emxVPLMSynchroStringResource",
                                             "emxVPLMSynchro.Warning.mapdefn.validationNotDone")
                                   + '\n');
               returnContainer.put(name, errorMessageContainer);
          }
          return returnContainer;
     }

     /**
      * Validates the given customization object.
      * 
      * @param aContext
      *            - the context to work with.
      * @param customizationObjectId
      *            - id of the customization object whose attributes are validated.
      * @return Map - the error messages per attribute and the warning and error counts.
      */
     public Map validate(Context aContext, String customizationObjectId)
               throws MatrixException {
          // Fills returnContainer in two passes over the object's attributes, then adds the
          // counters.
          VPLMIntegTraceUtil.trace(aContext,
                    "VPLMIntegMappingCustomizationValidator.validate");
          // The application name is set on the caller's context before any query runs.
          aContext.setApplication("VPLM");
          Map returnContainer = new Hashtable();
          // Stored before any check, because every helper and message lookup reads m_context.
          this.m_context = aContext;
          BusinessObject customObject = new BusinessObject(customizationObjectId);
          // The object is closed in finally, so a failing attribute read still closes it. The
          // attribute list is read once and reused for both passes.
          customObject.open(aContext);
          AttributeList attributes;
          try {
               attributes = customObject.getAttributeValues(aContext, true);
          } finally {
               customObject.close(aContext);
          }
          // First pass: each attribute goes to its validator, or to mapCheckCommon when
          // m_methodNames has no method name for it.
          AttributeItr attr_itr = new AttributeItr(attributes);
          while (attr_itr.next()) {
               Attribute tempAttribute = attr_itr.obj();
               String name = tempAttribute.getName();
               // An empty method name is treated like a missing one, so that attribute only gets
               // the syntax check.
               String methodName = m_methodNames.get(name);
               if (null == methodName || methodName.isEmpty()) {
                    // Just check the syntax defined at the top in the class.
                    returnContainer = mapCheckCommon(tempAttribute,
                              returnContainer);
                    continue;
               } else {
                    try {
                         // Validators are looked up by name with (Attribute, Map) parameters
                         // and must return the container to continue with. A reflective failure
                         // replaces any earlier messages for this attribute with a single fixed
                         // warning text, which is not counted. An exception thrown by the
                         // validator itself is recorded as an error instead.
                         Method theMethod = getClass().getDeclaredMethod(
                                   methodName,
                                   new Class[] { Attribute.class, Map.class });
                         // The validator receives the shared container and returns it; assigning
                         // the result passes the same container on to the next attribute.
                         Object returnObj = theMethod.invoke(this,
                                   new Object[] { tempAttribute, returnContainer });
                         returnContainer = (Map) returnObj;
                    } catch (NoSuchMethodException e) {
                         e.printStackTrace();
                         List messages = new ArrayList();
                         String messageNotImplemented = "Warning: Validation not implemented. NoSuchMethodException";
                         messages.add(messageNotImplemented);
                         returnContainer.put(name, messages);
                    } catch (SecurityException e) {
                         e.printStackTrace();
                         List messages = new ArrayList();
                         String messageNotImplemented = "Warning: Validation not implemented. SecurityException";
                         messages.add(messageNotImplemented);
                         returnContainer.put(name, messages);
                    } catch (IllegalAccessException e) {
                         e.printStackTrace();
                         List messages = new ArrayList();
                         String messageNotImplemented = "Warning: Validation not implemented. IllegalAccessException";
                         messages.add(messageNotImplemented);
                         returnContainer.put(name, messages);
                    } catch (IllegalArgumentException e) {
                         e.printStackTrace();
                         List messages = new ArrayList();
                         String messageNotImplemented = "Warning: Validation not implemented. IllegalArgumentException";
                         messages.add(messageNotImplemented);
                         returnContainer.put(name, messages);
                    } catch (InvocationTargetException e) {
                         e.printStackTrace();
                         List messages = new ArrayList();
                         // The cause's text becomes the message, recorded with the attribute name
                         // in place of a map line.
                         addErrorMessage(messages, name, String.valueOf(e.getCause()));
                         returnContainer.put(name, messages);
                    }

               }
          }
          // Check for inter map constraints
          attr_itr.reset();
          // Second pass over the same attributes: every validator has stored its accepted lines by
          // now, so an inter-map check sees the default policy, revision and class maps whatever
          // the attribute order.
          while (attr_itr.next()) {
               Attribute tempAttribute = attr_itr.obj();
               String name = tempAttribute.getName();
               // Attributes without an inter-map check keep their first-pass messages unchanged.
               String methodName = m_interAttrCheckMethods.get(name);
               if (null == methodName || methodName.isEmpty()) {
                    continue;
               } else {
                    // A failure to find or call the check is ignored, so an attribute whose inter
                    // map check cannot run reports nothing further; an exception thrown by the
                    // check itself is recorded as an error.
                    // The checks add to the message list of the attribute, which must exist; it is
                    // removed again when it stays empty.
                    if (null == returnContainer.get(name)) {
                         // An empty list is created only when the validator recorded nothing, so
                         // the check can append without a null test.
                         returnContainer.put(name, new ArrayList());
                    }
                    try {
                         Method theMethod = getClass().getDeclaredMethod(
                                   methodName,
                                   new Class[] { Attribute.class, Map.class });
                         Object returnObj = theMethod.invoke(this,
                                   new Object[] { tempAttribute, returnContainer });
                         returnContainer = (Map) returnObj;
                    } catch (NoSuchMethodException e) {
                         // Do nothing
                    } catch (SecurityException e) {
                         // Do nothing
                    } catch (IllegalAccessException e) {
                         // Do nothing
                    } catch (IllegalArgumentException e) {
                         // Do nothing
                    } catch (InvocationTargetException e) {
                         // The exception text is recorded and counted against the attribute's
                         // existing list, next to its first-pass messages.
                         addErrorMessage((List) returnContainer.get(name), name,
                                   String.valueOf(e.getCause()));
                    }
                    if (((List) returnContainer.get(name)).isEmpty()) {
                         returnContainer.remove(name);
                    }

               }
          }
          // The counts are boxed ints under fixed keys in the same map as the message lists, so
          // readers must tell them apart by key.
          returnContainer.put("Validator Warning Count", m_warningCount);
          returnContainer.put("Validator Error Count", m_errorCount);
          VPLMIntegTraceUtil.trace(aContext,
                    "VPLMIntegMappingCustomizationValidator.validate");
          return returnContainer;
     }
}
