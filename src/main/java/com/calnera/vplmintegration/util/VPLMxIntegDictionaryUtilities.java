/*
 * Translates between Matrix type and attribute names and VPLM dictionary "modeler/type" strings,
 * and queries the VPLM core dictionary from VPLMCoreDictionaryFactory for types, extension types,
 * modeler inheritance and attribute facts. Most name conversions branch on
 * IRPCNaming.isNameMappingActive(): when it is inactive, qualified names are split at the last
 * '/', and when it is active, a '.' separator is also handled. Dictionary lookups try a regular
 * type first and fall back to an extension type with the same name. Three static HashMaps memoise
 * modeler chains, Matrix-to-VPLM types and interface-to-type results, and they store only non-null
 * or non-empty results. The isKindOf overloads walk Matrix business or relationship type parents
 * recursively to test ancestry.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplmintegrationitf.itf.IVPLMSyncDictionaryUtilities;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.Vault;
import matrix.util.MatrixException;

// Dictionary utilities
public final class VPLMxIntegDictionaryUtilities implements IVPLMSyncDictionaryUtilities {
    // LOCAL DICO CORE TYPES
    private static final String[] coreTypes = {"PLMCoreReference", "PLMCoreInstance", "PLMCoreRepReference", "PLMCoreRepInstance", "PLMConnection", "PLMPort"};

    // Keys are modeler name
    // Listing all the modelers in the inheritance
    // first element is most derived and last is root modeler.
    private static final Map<String, List<String>> modelerInheritanceCache = new HashMap<>();

    // Keys are Matrix types
    // Used for convertMatrixTypeToVPLMType
    private static final Map<String, String> matrixTypeToVPLMTypeCache = new HashMap<>();

    // Keys are VPLM interfaces
    // Used for getVPLMtypeFromInstanceInterface
    // WARNING: This is in fact a static map (cached really once)
    private static final Map<String, String> vplmTypeFromInterfaceCache = new HashMap<>();

    // Utilities
    // Attribute conversion
    public static String convertMatrixAttrToVPLMAttr(String matrixAttr) {
        // -1 means no separator was found. With mapping inactive, only '/' counts. With mapping
        // active, '/' wins when present and '.' is used otherwise, so "Mod.Attr" still splits when
        // no '/' appears.
        int index = -1;
        if (!IRPCNaming.isNameMappingActive())
            index = matrixAttr.lastIndexOf('/');
        else {
            if (matrixAttr.indexOf("/") > -1)
                index = matrixAttr.lastIndexOf('/');
            else
                index = matrixAttr.lastIndexOf('.');
        }

        // The test is > 0 rather than >= 0, so a separator at position 0 leaves the name whole:
        // "/x" comes back unchanged, while "Mod/Attr" (index 3) yields "Attr".
        if (index > 0)
            return matrixAttr.substring(index + 1);

        return matrixAttr;
    }

    // PLM Type conversion
    // based on the name mapping mode
    public static String convertPLMTypeToMatrixType(String p_plmType) {
        // With mapping inactive, the modeler prefix before the first '/' is replaced by
        // "VPLMtyp/", so "Mod/Ref" becomes "VPLMtyp/Ref". A name with no '/' gives indexOf -1 and
        // substring(0), so "Ref" also becomes "VPLMtyp/Ref".
        if (!IRPCNaming.isNameMappingActive()) {
            StringBuffer sb = new StringBuffer("VPLMtyp").append('/');
            return sb.append(p_plmType.substring(p_plmType.indexOf('/') + 1)).toString();
        }
        // With mapping active, only the text after the first '/' is kept, so "Mod/Ref" becomes
        // "Ref".
        return p_plmType.substring(p_plmType.indexOf('/') + 1);
    }

    /**
     * Converts a Matrix type into its "modeler/type" VPLM form.
     *
     * @param ctx the Matrix context
     * @param p_type the Matrix type
     * @return the VPLM modeler and type, or null if not found in the dictionary
     */
    public static String convertMatrixTypeToVPLMType(Context ctx, String p_type) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType");

        // Performance: Cached computed value
        String vplmType = matrixTypeToVPLMTypeCache.get(p_type);
        // On a cache miss, the result is computed from the dictionary. The cache key is the raw
        // Matrix type, so differently prefixed spellings of one type are cached separately.
        if (vplmType == null) {
            if (!IRPCNaming.isNameMappingActive()) {
                // Everything up to the last '/' is stripped before the lookup.
                // getDicoModelerAndTypeAsString strips again only when IRPCNaming reports a VPLM
                // type.
                vplmType = p_type.substring(p_type.lastIndexOf('/') + 1);
                vplmType = getDicoModelerAndTypeAsString(ctx, vplmType);
            } else {
                // With mapping active, the full name is passed through, and
                // getDicoModelerAndTypeAsString chooses between the '.' and '/' separators itself.
                vplmType = getDicoModelerAndTypeAsString(ctx, p_type);
            }
            // Unknown types return null and are not cached, so every call for them queries the
            // dictionary again.
            if (vplmType != null)
                matrixTypeToVPLMTypeCache.put(p_type, vplmType);
        }

        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType");
        return vplmType;
    }

    // Returns the modeler hierarchy
    // First element of the list is the most derived modeler and last the root modeler
    public static List<String> getModelerInheritance(String modelerName) {
        VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance");

        // Performance: Cached computed value
        List<String> modelerInheritance = modelerInheritanceCache.get(modelerName);

        // On a cache miss, the chain is built by following getSuperModelerName from the given
        // modeler until it is null or names a modeler the dictionary does not know. For example, A
        // whose super modeler is B, whose super modeler is null, gives [A, B].
        if (modelerInheritance == null) {
            modelerInheritance = new ArrayList<>(10);
            String nextModelerToScan = modelerName;

            IVPLMCoreDictionary dico = VPLMCoreDictionaryFactory.createInstance().getDictionary();

            // Loop
            while (nextModelerToScan != null) {
                IVPLMCoreDictionaryModeler modeler = dico.getModeler(nextModelerToScan);

                // An unknown name ends the walk. If the starting modeler itself is unknown, the
                // list stays empty.
                if (modeler == null)
                    break;

                VPLMIntegTraceUtil.trace(null, "Adding modeler:" + modeler.getName());
                modelerInheritance.add(modeler.getName());
                nextModelerToScan = modeler.getSuperModelerName();
            }

            // Empty chains are not cached, so an unknown modeler is looked up again on every call.
            // A cached list is the same object that later calls return, so callers must not modify
            // it.
            if (!modelerInheritance.isEmpty())
                modelerInheritanceCache.put(modelerName, modelerInheritance);
        }
        VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance");
        return modelerInheritance;
    }

    /**
     * Resolves a VPLM instance interface name to its "modeler/type" string, memoised per interface
     * name, and returns null when neither a type nor an extension type matches.
     */
    public static String getVPLMtypeFromInstanceInterface(Context context, String p_vplmInterface) {
        VPLMIntegTraceUtil.trace(context, "VPLMxIntegDictionaryUtilities.findDomainForPLMInstanceInterface");

        // Performance: Cached computed value
        String dicoTypeAsString = vplmTypeFromInterfaceCache.get(p_vplmInterface);
        if (dicoTypeAsString == null) {
            if (!IRPCNaming.isNameMappingActive()) {
                // With mapping inactive, the text after the last '/' is looked up.
                dicoTypeAsString = p_vplmInterface.substring(p_vplmInterface.lastIndexOf('/') + 1);
                dicoTypeAsString = getDicoModelerAndTypeAsString(context, dicoTypeAsString);
            } else {
                // With mapping active, a dotted name is reduced to its last segment ("X.Y" becomes
                // "Y"). A name without '.' is passed whole, and it may still be split at '/'
                // downstream.
                if (p_vplmInterface.contains(".")) {
                    dicoTypeAsString = p_vplmInterface.substring(p_vplmInterface.lastIndexOf('.') + 1);
                    dicoTypeAsString = getDicoModelerAndTypeAsString(context, dicoTypeAsString);
                } else {
                    dicoTypeAsString = getDicoModelerAndTypeAsString(context, p_vplmInterface);
                }

            }
            // Only successful lookups are cached, so failed interfaces are retried on each call.
            if (dicoTypeAsString != null)
                vplmTypeFromInterfaceCache.put(p_vplmInterface, dicoTypeAsString);
        }

        VPLMIntegTraceUtil.trace(context, "VPLMxIntegDictionaryUtilities.findDomainForPLMInstanceInterface");
        return dicoTypeAsString;
    }

    /**
     * Looks up a regular dictionary type. The name is shortened to its last segment only when
     * IRPCNaming.isVPLMType accepts it, so other names go to dico.getType unchanged. Callers treat
     * a null result as "not a dictionary type".
     */
    public static IVPLMCoreDictionaryType getDicoType(Context context, String myStr) {
        VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getDicoType");

        IVPLMCoreDictionary dico = VPLMCoreDictionaryFactory.createInstance().getDictionary();

        String typeName = null;
        IVPLMCoreDictionaryType iTypeDico = null;

        if (!IRPCNaming.isNameMappingActive()) {
            // With mapping inactive, the separator is '/'.
            if (IRPCNaming.isVPLMType(context, myStr)) {
                typeName = myStr;
                typeName = typeName.substring(typeName.lastIndexOf('/') + 1);
            } else
                typeName = myStr;

            iTypeDico = dico.getType(typeName);
        } else {
            // With mapping active, the separator is '.'. A '/'-qualified name is therefore not
            // split here.
            if (IRPCNaming.isVPLMType(context, myStr)) {
                typeName = myStr;
                typeName = typeName.substring(typeName.lastIndexOf('.') + 1);
            } else
                typeName = myStr;

            iTypeDico = dico.getType(typeName);
        }
        VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getDicoType");
        return iTypeDico;
    }

    // Get the "Modeler" and "Type name" separated by "/"
    public static String getDicoModelerAndTypeAsString(Context context, String myStr) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");
        String dicoTypeName = "";

        String str = null;

        // The '.' split is used only when mapping is active and the name has no '/'. Any
        // '/'-qualified name is split at '/' in both modes, so "Mod/Type" and "Mod.Type" both
        // reduce to "Type" under active mapping.
        if (IRPCNaming.isNameMappingActive() && (myStr.indexOf("/") <= -1)) {
            if (IRPCNaming.isVPLMType(context, myStr)) {
                str = myStr;
                str = str.substring(str.lastIndexOf('.') + 1);
            } else
                str = myStr;
        } else {
            if (IRPCNaming.isVPLMType(context, myStr)) {
                str = myStr;
                str = str.substring(str.lastIndexOf('/') + 1);
            } else
                str = myStr;
        }
        // str is already reduced to a bare name, so the second strip inside getDicoType normally
        // finds no separator.
        IVPLMCoreDictionaryType dicoType = getDicoType(context, str);

        IVPLMCoreDictionaryModeler dicoModeler = null;

        // The type and modeler come from the regular type when one exists. Only then is the
        // extension type table consulted.
        if (dicoType != null) {
            dicoModeler = dicoType.getModeler();
            dicoTypeName = dicoType.getName();
        } else {

            // Try extension-type
            IVPLMCoreDictionaryExtensionType extType = VPLMCoreDictionaryFactory.createInstance().getDictionary().getExtensionType(str);
            if (extType != null) {
                dicoModeler = extType.getModeler();
                dicoTypeName = extType.getName();
            }
        }
        String ret = null;
        // When neither lookup succeeds, the result is null rather than an empty string. Otherwise
        // it is modeler name + '/' + type name, for example "Mod/Type".
        if (dicoModeler != null) {
            ret = new StringBuffer(dicoModeler.getName()).append('/').append(dicoTypeName).toString();
            VPLMIntegTraceUtil.trace(null, "{MODELER/TYPE}:" + ret);
        }

        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");
        return ret;
    }

    @Override
    /**
     *  Returns a vector :
     *  Item 0 : Modeler + "/" + type name
     *  Item 1 : Core type
     */
    public Vector<String> getDicoModelerTypeAndCoreType(Context context, String p_type) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getDicoModelerTypeAndCoreType");
        Vector<String> v = null;
        // The modeler string can come from an extension type, but the core type below comes only
        // from a regular type. An extension-type name therefore yields a null vector.
        String modelerAndTypeName = getDicoModelerAndTypeAsString(context, p_type);

        IVPLMCoreDictionaryType dicoType = getDicoType(context, p_type);

        String coreType = dicoType != null ? dicoType.getCoreType() : null;
        VPLMIntegTraceUtil.trace(null, "{coreType}:" + coreType);

        // Both parts are required, so callers receive either a two-element vector or null, never a
        // partial one.
        if (modelerAndTypeName != null && coreType != null) {
            v = new Vector<>(2);
            v.add(modelerAndTypeName);
            v.add(coreType);
        }
        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getDicoModelerTypeAndCoreType");
        return v;
    }

    // Dictionary type lookup, stripping a "VPLMtyp" prefix if present
    public static IVPLMCoreDictionaryType getDicoType(String str) {
        VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getDicoType");

        IVPLMCoreDictionary dico = VPLMCoreDictionaryFactory.createInstance().getDictionary();

        String typeName = null;
        IVPLMCoreDictionaryType iTypeDico = null;
        // This context-free variant ignores the naming mode. It strips only names that begin with
        // "VPLMtyp", cutting at the last '/', so "VPLMtyp/Ref" becomes "Ref" and "Mod/Ref" is
        // looked up as is.
        if (str.startsWith("VPLMtyp"))
            typeName = str.substring(str.lastIndexOf('/') + 1);
        else
            typeName = str;

        iTypeDico = dico.getType(typeName);
        VPLMIntegTraceUtil.trace(null, "VPLMxIntegDictionaryUtilities.getDicoType");
        return iTypeDico;
    }

    // Get the "Modeler" and "Type name" separated by "/", without context
    public static String getDicoModelerAndTypeAsString(String str) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");
        String dicoTypeName = "";
        String myStr = null;
        // The stripping rule here matches getDicoType(String), so the already stripped name passes
        // through that method unchanged.
        if (str.startsWith("VPLMtyp"))
            myStr = str.substring(str.lastIndexOf('/') + 1);
        else
            myStr = str;
        IVPLMCoreDictionaryType dicoType = getDicoType(myStr);
        IVPLMCoreDictionaryModeler dicoModeler = null;
        if (dicoType != null) {
            dicoModeler = dicoType.getModeler();
            dicoTypeName = dicoType.getName();
        } else {

            // Try extension-type
            IVPLMCoreDictionaryExtensionType extType = VPLMCoreDictionaryFactory.createInstance().getDictionary().getExtensionType(myStr);

            // The fallback extension-type lookup uses the same stripped name, and the result
            // format matches the context-aware variant.
            if (extType != null) {
                dicoModeler = extType.getModeler();
                dicoTypeName = extType.getName();
            }
        }
        String ret = null;
        if (dicoModeler != null) {
            ret = new StringBuffer(dicoModeler.getName()).append('/').append(dicoTypeName).toString();
            VPLMIntegTraceUtil.trace(null, "{MODELER/TYPE}:" + ret);
        }

        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");
        return ret;
    }

    @Override
    /**
     *  Returns a vector :
     *  Item 0 : Modeler + "/" + type name
     *  Item 1 : Core type
     */
    public Vector<String> getDicoModelerTypeAndCoreType(String p_type) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getDicoModelerTypeAndCoreType");
        Vector<String> v = null;
        // This pairs the context-free name resolution with the context-free type lookup. As with
        // the context version, extension types give null because they carry no core type here.
        String modelerAndTypeName = getDicoModelerAndTypeAsString(p_type);

        IVPLMCoreDictionaryType dicoType = getDicoType(p_type);

        String coreType = dicoType != null ? dicoType.getCoreType() : null;
        VPLMIntegTraceUtil.trace(null, "{coreType}:" + coreType);

        if (modelerAndTypeName != null && coreType != null) {
            v = new Vector<>(2);
            v.add(modelerAndTypeName);
            v.add(coreType);
        }
        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getDicoModelerTypeAndCoreType");
        return v;
    }

    // Scan all the dictionary to find a specified extension type
    // Returns "modeler/extension type"
    public static String scanDictionaryForExtType(String extensionType) {
        try {
            VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.scanDictionaryForExtType");
            // The dictionary returns a raw list of modelers, which is cast through the raw List to
            // the typed list.
            List<IVPLMCoreDictionaryModeler> modelers = (List<IVPLMCoreDictionaryModeler>) (List) VPLMCoreDictionaryFactory.createInstance().getDictionary().getModelers();
            // Modelers are visited in the dictionary's list order, and the first modeler that
            // defines the extension type wins. Null entries are skipped.
            for (IVPLMCoreDictionaryModeler modeler : modelers) {
                if (null != modeler) {
                    VPLMIntegTraceUtil.trace(null, "{SCANNING MODELER}:" + modeler.getName());
                    IVPLMCoreDictionaryExtensionType extType = modeler.getExtensionType(extensionType);
                    if (null != extType) {
                        String ret = new StringBuffer(modeler.getName()).append('/').append(extType.getName()).toString();
                        VPLMIntegTraceUtil.trace(null, "{FOUND extension type}:" + ret);
                        return ret;
                    }
                }
            }
            // null means no modeler defines the extension type.
            return null;
        } finally {
            // The finally block emits the exit trace on the early return, on the null return and
            // when an exception escapes.
            VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.scanDictionaryForExtType");
        }
    }

    // Scan all the dictionary to find a specified extension type
    public static List<IVPLMCoreDictionaryAttribute> scanDictionaryForExtTypeAttributes(String extensionType) {
        try {
            VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.scanDictionaryForExtTypeAttributes");
            List<IVPLMCoreDictionaryModeler> modelers = (List<IVPLMCoreDictionaryModeler>) (List) VPLMCoreDictionaryFactory.createInstance().getDictionary().getModelers();
            for (IVPLMCoreDictionaryModeler modeler : modelers) {
                if (null != modeler) {
                    VPLMIntegTraceUtil.trace(null, "{SCANNING MODELER}:" + modeler.getName());
                    IVPLMCoreDictionaryExtensionType extType = modeler.getExtensionType(extensionType);
                    if (null != extType) {
                        // The attribute list comes from the first modeler, in list order, that
                        // defines the extension type. Later modelers are not examined.
                        return extType.getAttributes();
                    }
                }
            }
            return null;
        } finally {
            VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.scanDictionaryForExtTypeAttributes");
        }
    }

    public static String getM1TypeFromPLMModeler(String p_modeler, int p_index) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler");
        // getPLMType returns either a type name or, as a fallback, the modeler name itself. Either
        // one is turned into an M1 type here.
        String plmType = getPLMType(p_modeler, p_index);
        String m1Type = "VPLMtyp" + "/";
        // With mapping inactive, the result is "VPLMtyp/" plus the text after the first '/'. A
        // bare name such as "Ref" has no '/', so it becomes "VPLMtyp/Ref".
        if (!IRPCNaming.isNameMappingActive())
            m1Type = m1Type.concat(plmType.substring(plmType.indexOf('/') + 1));
        else
            m1Type = plmType;
        VPLMIntegTraceUtil.trace(null, "{M1 TYPE:}" + m1Type);
        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getM1TypeFromPLMModeler");
        return m1Type;
    }

    /**
     * Finds, in the named modeler, the first type whose core type is coreTypes[coreTypeIndex]. The
     * index must be 0 to 5 (0 is PLMCoreReference, 2 is PLMCoreRepReference, 5 is PLMPort). Any
     * other index throws ArrayIndexOutOfBoundsException once a matching modeler has types to test.
     */
    public static String getPLMType(String modelerName, int coreTypeIndex) {
        try {
            VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getPLMType");
            List<IVPLMCoreDictionaryModeler> modelers = (List<IVPLMCoreDictionaryModeler>) (List) VPLMCoreDictionaryFactory.createInstance().getDictionary().getModelers();
            for (IVPLMCoreDictionaryModeler modeler : modelers) {
                if (null != modeler && modeler.getName().equals(modelerName)) {
                    List<IVPLMCoreDictionaryType> types = (List<IVPLMCoreDictionaryType>) (List) modeler.getTypes();
                    for (IVPLMCoreDictionaryType type : types) {
                        // The core type is compared by exact string equality, and types are
                        // visited in modeler list order. For example, getPLMType("M", 2) returns
                        // the first type of modeler M whose core type is PLMCoreRepReference.
                        if (null != type && type.getCoreType().equals(coreTypes[coreTypeIndex])) {
                            return type.getName();
                        }
                    }
                    // Only the first modeler with this name is considered
                    return modelerName;
                }
            }
            // Returning the modeler name when the modeler is absent lets callers such as
            // getM1TypeFromPLMModeler always receive a non-null string.
            return modelerName;
        } finally {
            VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getPLMType");
        }
    }

    // Get all parents of the modeled business type, 
    // including the type itself
    public static List<String> getBaseTypesList(Context context, String p_type) throws MatrixException {
        // A null or empty type gives an empty list instead of a Matrix query.
        if (p_type == null || p_type.isEmpty()) {
            return new ArrayList<>(0);
        }

        BusinessType bt = new BusinessType(p_type, new Vault(""));
        List<String> l_parents = bt.getParents(context);
        // The list starts with the type itself, and each parent's own ancestry is appended
        // depth-first. T with parent P, whose parent is R, gives [T, P, R]. Two parents sharing an
        // ancestor make that ancestor appear twice, which does not affect contains checks.
        List<String> v_allParents = new ArrayList<>(l_parents.size() + 1); // Small number,  had to fit exactly to reduce memory
        v_allParents.add(p_type);

        for (String parent : l_parents) {
            v_allParents.addAll(getBaseTypesList(context, parent));
        }
        return v_allParents;
    }

    // Get all parents of the modeled relationship type
    // including the type itself
    public static List<String> getBaseRelTypesList(Context context, String p_type) throws MatrixException {
        // Unlike getBaseTypesList, a null or empty p_type is not checked here before the Matrix
        // call.
        RelationshipType rt = new RelationshipType(p_type);
        List<String> l_parents = rt.getParents(context);
        List<String> v_allParents = new ArrayList<>(l_parents.size() + 1); // Small number,  had to fit exactly to reduce memory
        v_allParents.add(p_type);

        for (String parent : l_parents) {
            v_allParents.addAll(getBaseRelTypesList(context, parent));
        }
        return v_allParents;
    }

    public static boolean isKindOf(Context context, BusinessObject p_obj, String p_type) throws MatrixException {
        if (p_obj == null || p_type == null || p_type.isEmpty()) {
            return false;
        }
        // Wraps the business object in a DomainObject and lets its isKindOf test the type, after
        // the null and empty guards.
        DomainObject dob = new DomainObject(p_obj);
        return dob.isKindOf(context, p_type);
    }

    public static boolean isKindOf(Context context, String p_fromType, String p_testType) throws MatrixException {
        if (p_fromType == null || p_fromType.isEmpty() || p_testType == null || p_testType.isEmpty()) {
            return false;
        }

        // Check if same type
        if (p_fromType.equals(p_testType)) {
            return true;
        }

        // Check subtypes
        List<String> types = getBaseTypesList(context, p_fromType);
        // The list includes p_fromType and all its ancestors, so this is true when p_testType is
        // any ancestor.
        return types.contains(p_testType);
    }

    public static boolean isKindOf(Context context, Relationship rel, String p_testType) throws MatrixException {
        if (rel == null || p_testType == null || p_testType.isEmpty()) {
            return false;
        }

        // The relationship is opened with the context before its type name is read. Its ancestry
        // is then tested like the business-type version.
        rel.open(context);
        String p_fromType = rel.getTypeName();

        // Check if same type
        if (p_testType.equals(p_fromType)) {
            return true;
        }

        // Check subtypes
        List<String> types = getBaseRelTypesList(context, p_fromType);
        return types.contains(p_testType);
    }

    /**
     * The type name is cut at the last '/' regardless of the naming mode. The attribute is
     * searched on the regular type first and then on the extension type. The result is null when
     * neither defines it.
     */
    private static IVPLMCoreDictionaryAttribute getDictionaryAttribute(String p_type, String p_attribute) {
        IVPLMCoreDictionary dico = VPLMCoreDictionaryFactory.createInstance().getDictionary();

        String typeName = p_type.substring(p_type.lastIndexOf('/') + 1);
        IVPLMCoreDictionaryType iTypeDico = dico.getType(typeName);
        IVPLMCoreDictionaryAttribute dicoAttr = null;
        if (iTypeDico != null) {
            dicoAttr = iTypeDico.getAttribute(p_attribute);
        } else {

            // Try extension-type
            IVPLMCoreDictionaryExtensionType extType = dico.getExtensionType(typeName);
            if (extType != null) {
                dicoAttr = extType.getAttribute(p_attribute);
            }
        }

        return dicoAttr;
    }

    public static int getAttribteMaxLength(String p_type, String p_attribute) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.getAttribteMaxLength");

        int maxLength = -1;

        IVPLMCoreDictionaryAttribute dicoAttr = getDictionaryAttribute(p_type, p_attribute);

        // Only attributes whose dictionary type is "String" (case-insensitive) report a length.
        // All others, and unknown attributes, keep -1. getMaxLength is parsed with
        // Integer.parseInt, so non-numeric text throws NumberFormatException.
        if (dicoAttr != null && dicoAttr.getAttributeType().equalsIgnoreCase("String")) {
            maxLength = Integer.parseInt(dicoAttr.getMaxLength());
        }

        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.getAttribteMaxLength");
        return maxLength;
    }

    public static boolean isEnumAttribute(String p_type, String p_attribute) {
        VPLMIntegTraceUtil.trace(null, ">>VPLMxIntegDictionaryUtilities.isEnumAttribute");

        // An attribute that cannot be found is reported as not an enumeration.
        boolean isEnum = false;
        IVPLMCoreDictionaryAttribute dicoAttr = getDictionaryAttribute(p_type, p_attribute);
        if (dicoAttr != null) {
            isEnum = dicoAttr.isEnumType();
        }

        VPLMIntegTraceUtil.trace(null, "<<VPLMxIntegDictionaryUtilities.isEnumAttribute");
        return isEnum;
    }
}
