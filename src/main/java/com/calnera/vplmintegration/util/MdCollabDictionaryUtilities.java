/*
 * Maps matrix.db type and attribute names onto VPLM core dictionary "modeler/type" names, and
 * answers schema questions. It checks whether a type, relationship, physical id or navigation bus
 * is a kind of another type, and reads attribute metadata such as enum, date and maximum length,
 * plus enum name/value conversion. Each dictionary lookup gets the dictionary through
 * VPLMCoreDictionaryFactory.createInstance().getDictionary() and resolves a plain type first,
 * falling back to an extension type of the same name where the method supports it. Two
 * synchronized static maps memoize matrix-to-VPLM type names and modeler chains for every caller
 * and thread; only non-null or non-empty results are stored, so failed lookups reach the
 * dictionary again on each call. The kind-of checks all end in the recursive getBaseTypesList and
 * getBaseRelTypesList walks.
 */
package com.calnera.vplmintegration.util;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryEnumerator;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.calnera.vplmintegrationitf.util.IRPCNaming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.db.Vault;
import matrix.util.MatrixException;

public final class MdCollabDictionaryUtilities {
	
	/**
	 * Core type names that getPLMType compares, through toString() and trim, against
	 * IVPLMCoreDictionaryType.getCoreType; each constant's spelling must equal the dictionary's
	 * core type string exactly.
	 */
	public static enum coreTypes {  
		PLMCoreReference,       
		PLMCoreInstance,     
		PLMCoreRepReference,  
		PLMCoreRepInstance ,
		PLMConnection,
		PLMPort
	};
	
	/**
	 * Keyed by the starting modeler name; each value is the chain from that modeler up through its
	 * super-modelers. The same list object is stored and returned to callers, so a caller that
	 * changes it changes what later callers get.
	 */
	private static final Map<String, List<String>> modelerInheritanceCache = Collections.synchronizedMap(new HashMap<String, List<String>>());
	/**
	 * Keyed by the type name exactly as passed to convertMatrixTypeToVPLMType, with "modeler/type"
	 * strings as values; entries are never removed, so dictionary changes after the first
	 * successful lookup are not seen.
	 */
	private static final Map<String, String> matrixTypeToVPLMTypeCache = Collections.synchronizedMap(new HashMap<String, String>());

	
	/**
	 * Convert the matrix attribute name into VPLM attribute name if possible.
	 * @param matrixAttributeName
	 */
	public static String convertMatrixAttrToVPLMAttr(String matrixAttributeName) {
		// A '/' anywhere takes precedence: the last '/' is the separator, otherwise the last '.'.
		// Example: "A.B/C.D" gives "C.D", and "X.Y.Z" gives "Z". The argument must be non-null.
		int lastIndexOf = -1;
		if(matrixAttributeName.indexOf('/')>-1)
			lastIndexOf = matrixAttributeName.lastIndexOf('/');
		else
			lastIndexOf = matrixAttributeName.lastIndexOf('.');
		
		// The index must be above 0, so a separator only at position 0 (".Name") or no separator
		// at all returns the input unchanged.
		if(lastIndexOf> 0) 
			return matrixAttributeName.substring(lastIndexOf+1);
		else 
			return matrixAttributeName;
	}
	
	/**
	* Convert a Matrix type name into the equivalent "modeler/type" keyword.
	* @param szMxType a Matrix type name.
	* @return the equivalent "modeler/type" keyword, or null if none is found.
	**/
	public static String convertMatrixTypeToVPLMType(Context context, String szMxType) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType");

		String matrix2VPLMType = null;
		
		// Cache first. A miss goes to the dictionary, and a null result is not stored, so an
		// unresolvable type is looked up again on every call.
		matrix2VPLMType = matrixTypeToVPLMTypeCache.get(szMxType);
		
		if (matrix2VPLMType==null) {
			matrix2VPLMType = getDicoModelerAndTypeAsString(context, szMxType);
			if (matrix2VPLMType!=null)
				matrixTypeToVPLMTypeCache.put(szMxType, matrix2VPLMType);
		}
		
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.convertMatrixTypeToVPLMType");

		return matrix2VPLMType;
	}
	
	/**
	 * Resolves a name to a plain dictionary type only and returns null when none exists; extension
	 * types are not searched here, which is why getDicoModelerAndTypeAsString falls back to them
	 * itself.
	 */
	public static IVPLMCoreDictionaryType getDicoType(Context context, String sType) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getDicoType");

		
		IVPLMCoreDictionaryType dictoType=null;
	
		VPLMCoreDictionaryFactory aFac = null;
		VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegDictionaryUtilities.getDicoType", "VPLMCoreDictionaryFactory.createInstance");
	    aFac = VPLMCoreDictionaryFactory.createInstance();
	    VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegDictionaryUtilities.getDicoType", "VPLMCoreDictionaryFactory.createInstance", aFac);
	    
	    IVPLMCoreDictionary aDic = null;
	    
	    VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegDictionaryUtilities.getDicoType", aFac.getClass().getSimpleName()+".getDictionary");
	    aDic = aFac.getDictionary();
	    VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegDictionaryUtilities.getDicoType", aFac.getClass().getSimpleName()+".getDictionary", aDic);
	    
	    // if the type already uses the VPLM notation, keep only the part after the last '.'
		if(IRPCNaming.isVPLMType(context, sType)) {	 
			// A name with no '.' gives lastIndexOf -1, so substring(0) keeps the whole name.
			sType = sType.substring(sType.lastIndexOf('.')+1);  
		}
	    
	    dictoType  = aDic.getType(context,sType);
	    VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getDicoType");
	    return dictoType;

	}
	
	/**
	 * Builds "modelerName/typeName" for a plain type or, failing that, an extension type found
	 * under the same name, and returns null when neither is found or neither has a modeler.
	 * Example: type T under modeler M gives "M/T".
	 */
	public static String getDicoModelerAndTypeAsString(Context context, String sType) throws VPLMIntegException {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");

		// if the type already uses the VPLM notation, keep only the part after the last '.'
		if(IRPCNaming.isVPLMType(context, sType)) {	 
			sType = sType.substring(sType.lastIndexOf('.')+1);  
		}
		
		IVPLMCoreDictionaryType dictoType=null;
		IVPLMCoreDictionaryModeler dicoModeler = null;
		dictoType = getDicoType(context, sType);
		
		String dicoModelerStr=null;

		
		String dicoType = "";
		if(dictoType!=null) {
			// Both parts come from the dictionary object, so the output uses the dictionary's
			// spelling of the type name, not the caller's input.
			dicoModeler = dictoType.getModeler(context);
			dicoType=dictoType.getName(context);
		} else {			
			VPLMCoreDictionaryFactory aFac = null;
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString", "VPLMCoreDictionaryFactory.createInstance");
			aFac = VPLMCoreDictionaryFactory.createInstance();
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString", "VPLMCoreDictionaryFactory.createInstance", aFac);

			IVPLMCoreDictionary aDic = null;

			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString", aFac.getClass().getSimpleName()+".getDictionary");
			aDic = aFac.getDictionary();
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString", aFac.getClass().getSimpleName()+".getDictionary", aDic);


			// Extension fallback, reached only when getDicoType found no plain type.
			IVPLMCoreDictionaryExtensionType dictoExt=null;
			VPLMIntegTraceUtil.traceMethodCall(context, "VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString", aDic.getClass().getSimpleName()+".getExtensionType", sType);
			dictoExt  = aDic.getExtensionType(context,sType);
			VPLMIntegTraceUtil.traceMethodReturn(context, "VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString", aDic.getClass().getSimpleName()+".getExtensionType", dictoExt);

			if(dictoExt!=null) {
				dicoModeler = dictoExt.getModeler(context);
				dicoType = dictoExt.getName(context);
			}
		}
	
		
		// A result is built only when a modeler was obtained; dicoType is always set on the same
		// branches, so its empty default never reaches the output.
		if(dicoModeler!=null) {
			dicoModelerStr = new StringBuffer(dicoModeler.getName(context)).append('/').append(dicoType).toString();
			VPLMIntegTraceUtil.trace(null,"{MODELER/TYPE}:"+ dicoModelerStr);
		}
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getDicoModelerAndTypeAsString");

		return dicoModelerStr;
	}
	
	
	
	/**
	 * Returns the text after the first '/' of getPLMType's result, or the whole result when it has
	 * no '/', since indexOf then gives -1 and substring(0) keeps everything.
	 */
	public static String getVPLMTypeFromCustoName(Context context, String  sCustomerTypeName, coreTypes coretype) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName");

		String sPLMType = MdCollabDictionaryUtilities.getPLMType(context,  sCustomerTypeName, coretype);
		StringBuffer typeToReturn = new StringBuffer();
		typeToReturn.append("VPLMtyp");
		typeToReturn.append("/");
		typeToReturn.append(sPLMType.substring(sPLMType.indexOf('/')+1));		
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getVPLMTypeFromCustoName");

		return sPLMType.substring(sPLMType.indexOf('/')+1); 
	}

	/**
	 * Looks up a modeler by custoTypeName and scans its types for those whose core type equals
	 * coreType. A type whose name equals custoTypeName wins at once; otherwise the first matching
	 * type is kept. When no modeler or no type matches, custoTypeName itself is returned, so a
	 * non-null input never gives null.
	 */
	public static String getPLMType(Context context, String custoTypeName, coreTypes coreType) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getPLMType");
		
		String typeToReturn = null;
		
		VPLMCoreDictionaryFactory aFac = null;
		VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getPLMType", "VPLMCoreDictionaryFactory.createInstance");
	    aFac = VPLMCoreDictionaryFactory.createInstance();
	    VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getPLMType", "VPLMCoreDictionaryFactory.createInstance", aFac);
	    
	    IVPLMCoreDictionary aDic = null;
	    
	    VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getPLMType", aFac.getClass().getSimpleName()+".getDictionary");
	    aDic = aFac.getDictionary();
	    VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getPLMType", aFac.getClass().getSimpleName()+".getDictionary", aDic);
		
	    
	    VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getPLMType", aDic.getClass().getSimpleName()+".getModelers");
	    IVPLMCoreDictionaryModeler aModeler =  aDic.getModeler(custoTypeName);

	    if(null != aModeler){
		    List<IVPLMCoreDictionaryType> types = aModeler.getTypes();
		    for (IVPLMCoreDictionaryType type : types) { 
		    	// Example: types A and B both of core type PLMCoreReference and custoTypeName "B":
		    	// A is recorded first as a fallback, then B matches exactly, replaces it and ends
		    	// the loop.
		    	if(type.getCoreType(context).trim().equals(coreType.toString().trim())){
		    		if(type.getName(context).equals(custoTypeName)){
		    			typeToReturn = type.getName(context);
		    			break;
		    		} else if (typeToReturn == null){
		    			typeToReturn = type.getName(context);
		    		}
		    	}
		    }
	    }
	    if (typeToReturn == null){
	    	typeToReturn = custoTypeName; 
	    }
	    VPLMIntegTraceUtil.trace(null, "<<  VPLMxIntegDictionaryUtilities.getPLMType");

	    return typeToReturn;
	}
	
	/**
	 * Returns typeName followed, depth first, by each parent and that parent's ancestors; a null
	 * or empty name gives an empty list without touching the database. The recursion ends only
	 * when the parent hierarchy has no cycles.
	 */
	public static List<String> getBaseTypesList(Context context, String typeName) throws VPLMIntegException {
		
		if( typeName==null || typeName.isEmpty())
			return new ArrayList<String>(0);
		
		BusinessType t = new BusinessType(typeName,new Vault(""));

		try {
			// Example: C with parent B and B with parent A gives [C, B, A]. A type reached through
			// two parents appears twice, which the contains() checks in callers tolerate.
			List<String> parents =t.getParents(context);
			List<String> baseTypes= new ArrayList<String>(parents.size()+1);
			baseTypes.add(typeName);
			for(String parentType : parents) {
				baseTypes.addAll(getBaseTypesList(context, parentType));
			}

			return baseTypes;
		} catch (MatrixException e) {
			// Only MatrixException from getParents is wrapped here; a VPLMIntegException from a
			// nested call passes through unchanged.
			throw new VPLMIntegException(e);
		}
		
	}
	
	/**
	 * Same depth-first walk over relationship types. It has no null or empty guard, so callers
	 * must pass a real name, as isKindOfRel ensures before calling.
	 */
	public static List<String> getBaseRelTypesList(Context context, String typeName) throws VPLMIntegException {
		
		RelationshipType t = new RelationshipType(typeName);

		try {
			List<String> parents =t.getParents(context);
			List<String> baseTypes= new ArrayList<String>(parents.size()+1);
			baseTypes.add(typeName);
			for(String parentType : parents) {
				baseTypes.addAll(getBaseRelTypesList(context, parentType));
			}

			return baseTypes;
		} catch (MatrixException e) {
			throw new VPLMIntegException(e);
		}
		
	}
	
	/**
	 * 
	 * @param context
	 * @param typeName
	 * @param kindName
	 * @return true if typeName is a kind of kindName
	 * @throws VPLMIntegException
	 */
	public static boolean isKindOf(Context context, String typeName, String kindName) throws VPLMIntegException {
		// Null or empty arguments answer false before any database access, and equal names answer
		// true without reading parents.
		if( typeName==null || typeName.isEmpty() || kindName==null || kindName.isEmpty() )
			return false;
		
		if (typeName.equals(kindName))
			return true;
		
		// Otherwise kindName must be among typeName's ancestors; with C, B and A chained as
		// parents, isKindOf(C, A) is true.
		return getBaseTypesList(context, typeName).contains(kindName);
		
	}
	
	/**
	 * 
	 * @param context
	 * @param typeName
	 * @param kindName
	 * @return true if typeName is a kind of kindName
	 * @throws VPLMIntegException
	 */
	public static boolean isKindOfRel(Context context, String typeName, String kindName) throws VPLMIntegException {
		// Same rules as isKindOf, but the relationship type hierarchy is walked.
		if( typeName==null || typeName.isEmpty() || kindName==null || kindName.isEmpty() )
			return false;
		
		if (typeName.equals(kindName))
			return true;
		
		return getBaseRelTypesList(context, typeName).contains(kindName);
		
	}

	/**
	 * Looks up szAttName on the plain type, or else the extension type, named by the text after
	 * the last '/' of szSymbolicType. It returns null when neither type exists, so "M/T" and "T"
	 * resolve the same.
	 */
	private static IVPLMCoreDictionaryAttribute getDictionaryAttribute(Context context, String szSymbolicType,
			String szAttName) {

		VPLMCoreDictionaryFactory aFac = null;
		VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", "VPLMCoreDictionaryFactory.createInstance");
		aFac = VPLMCoreDictionaryFactory.createInstance();
		VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", "VPLMCoreDictionaryFactory.createInstance", aFac);

		IVPLMCoreDictionary aDic = null;

		VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", aFac.getClass().getSimpleName()+".getDictionary");
		aDic = aFac.getDictionary();
		VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", aFac.getClass().getSimpleName()+".getDictionary", aDic);


		IVPLMCoreDictionaryAttribute retrievedAtt = null;
		// "M/T" gives "T"; a name without '/' is used whole because lastIndexOf returns -1.
		String szType = szSymbolicType.substring(szSymbolicType.lastIndexOf('/')+1);
		IVPLMCoreDictionaryType aType = null;
		VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", aDic.getClass().getSimpleName()+".getType",szType);
		aType = aDic.getType(context, szType);
		VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", aDic.getClass().getSimpleName()+".getType",aType);

		if(aType!= null) {
			retrievedAtt = aType.getAttribute(context, szAttName);		}
		else {
			IVPLMCoreDictionaryExtensionType ext = null;
			VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", aDic.getClass().getSimpleName()+".getExtensionType",szType);
			ext =  aDic.getExtensionType(context,  szType);
			VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getDictionaryAttribute", aDic.getClass().getSimpleName()+".getExtensionType",ext);

			if(ext!=null) {
				retrievedAtt = ext.getAttribute(context, szAttName);
			}
		}

		return retrievedAtt;
	}
	
	/**
	 * 
	 * @param idTypIn
	 * @param idAttIn
	 * @return true if the attribute is an Enum
	 */
	public static boolean isEnumAttribute(Context context, String idTypIn, String idAttIn) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.isEnumAttribute");

		boolean isEnum=false;
		// An unknown type or attribute makes getDictionaryAttribute return null, which answers
		// false here instead of throwing.
		IVPLMCoreDictionaryAttribute retrievedAtt = getDictionaryAttribute(context, idTypIn, idAttIn);
		if(retrievedAtt!=null)
			isEnum=retrievedAtt.isEnumType(context);

		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.isEnumAttribute");
		
		return isEnum;
	}
	
	public static boolean  isPIdKindOf(Context context, String pid, String kindName) throws VPLMIntegException   {
		
		boolean result = false;		
		Oxid oxid = null;
		
		try {
			// Runtime failures while resolving the physical id are wrapped into
			// VPLMIntegException, while checked exceptions and a null Oxid give false.
			oxid =  IdentificationServicesProvider.getOxidService().getOxidFromPid(context, pid);
			if(oxid==null)
				return result;
		} catch (RuntimeException e) {
			throw new VPLMIntegException(e);
		}catch (Exception e) {
			return result;
		}
		
		try {
			// Any failure in the kind check, including a VPLMIntegException, is wrapped again.
			return isOxidKindOf(context, oxid, kindName);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param navBus
	 * @param kindName
	 * @return true if the object behind navBus is a kind of kindName
	 * @throws VPLMIntegException
	 */
	public static boolean isNavBusKindOf(Context context, INavBus navBus, String kindName) throws VPLMIntegException   {
				
		Oxid oxid = null;
		
		if(navBus==null)
			return false;
		
		try {
			// navBus must also implement IOxIdentifiable; otherwise the cast throws
			// ClassCastException, a RuntimeException, which the first catch wraps and rethrows.
			oxid = ((IOxIdentifiable)navBus).getOxid();
			if(oxid==null)
				return false;
		} catch (RuntimeException e) {
			throw new VPLMIntegException(e);
		}catch (Exception e) {
			return false;
		}
		
		try {
			return isOxidKindOf(context, oxid, kindName);
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/**
	 * Business objects are checked against the business type hierarchy through isKindOf,
	 * connections against the relationship hierarchy, and any other kind answers false. For
	 * connections equal names count too, because getBaseRelTypesList lists the type itself first.
	 */
	private static boolean isOxidKindOf(Context context, Oxid oxid, String kindName ) throws VPLMIntegException {
		
		boolean result = false;
		
		try {
			boolean isBO = oxid.getKind().equals(BaseKind.businessobject);
			boolean isRel = oxid.getKind().equals(BaseKind.connection);


			if(isBO) {
				result = isKindOf(context, oxid.getType(), kindName); 
			}
			else if(isRel) {
				if(getBaseRelTypesList(context, oxid.getType()).contains(kindName))
					result=true;					
			}
			return result;
			
		} catch (Exception e) {
			// Every exception from the checks, including a VPLMIntegException from the walks, is
			// wrapped in a new VPLMIntegException.
			throw new VPLMIntegException(e);
		}
		
	}

	/**
	 * 
	 * @param idTypIn
	 * @param idAttIn
	 * @return true if the attribute is an Extension
	 */
	public static boolean isExtensionAttribute(Context context, String idTypIn, String idAttIn) {
		
		// True when the attribute reports an extension type. The type/attribute pair must exist in
		// the dictionary, since the result of getDictionaryAttribute is used without a null check.
		IVPLMCoreDictionaryAttribute retrievedAtt = getDictionaryAttribute(context, idTypIn, idAttIn);
		return retrievedAtt.getExtensionType(context)!=null;

	}
	
	
	public static int getAttribteMaxLength(Context context, String idTypIn, String idAttIn) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getAttribteMaxLength");

		int maxLength=-1;
		// The attribute must exist in the dictionary; its result is used without a null check.
		IVPLMCoreDictionaryAttribute retrievedAtt = getDictionaryAttribute(context, idTypIn, idAttIn);
		// Non-String attributes keep -1. For strings, the dictionary's maximum length text is
		// parsed, so non-numeric text throws NumberFormatException.
		if(retrievedAtt.getAttributeType(context).equalsIgnoreCase("String")) {
			maxLength = Integer.parseInt(retrievedAtt.getMaxLength(context));
		}	
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getAttribteMaxLength");

		return maxLength;
	}
	
	/**
	 * 
	 * @param idTypIn
	 * @param idAttIn
	 * @return if is date attribute
	 */
	public static boolean isDateAttribute(Context context, String idTypIn, String idAttIn) {
		IVPLMCoreDictionaryAttribute retrievedAtt = getDictionaryAttribute(context, idTypIn, idAttIn);
		// The attribute type is compared ignoring case, so "date" or "DATE" also count.
		return retrievedAtt.getAttributeType(context).equalsIgnoreCase("Date");

	}
	
	/**
	 * Follows getSuperModelerName from the starting modeler and returns names from that modeler up
	 * to the root. Example: M1 with super M2, and M2 with none, gives [M1, M2]. The loop relies on
	 * the super-modeler chain having no cycles.
	 */
	public static List<String> getModelerInheritance(Context context, final String sStartingModelerName) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getModelerInheritance");

		List<String> result = modelerInheritanceCache.get(sStartingModelerName);
		
		if (result==null) {
			result = new ArrayList<String>(10);
			
			String szCurrentModelerName = sStartingModelerName;
			
			VPLMCoreDictionaryFactory aFac = null;
			VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance", "VPLMCoreDictionaryFactory.createInstance");
		    aFac = VPLMCoreDictionaryFactory.createInstance();
		    VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance", "VPLMCoreDictionaryFactory.createInstance", aFac);

		    IVPLMCoreDictionary aDic = null;

		    VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance", aFac.getClass().getSimpleName()+".getDictionary");
		    aDic = aFac.getDictionary();
		    VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance", aFac.getClass().getSimpleName()+".getDictionary", aDic);

			IVPLMCoreDictionaryModeler aModeler = null;
			
			
			// The walk stops when a super-modeler name is null or names a modeler the dictionary
			// cannot find.
			while(szCurrentModelerName!=null) {

				VPLMIntegTraceUtil.traceMethodCall(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance", aDic.getClass().getSimpleName()+".getModeler",szCurrentModelerName);
				aModeler = aDic.getModeler(context, szCurrentModelerName);
				VPLMIntegTraceUtil.traceMethodReturn(null, "VPLMxIntegDictionaryUtilities.getModelerInheritance", aDic.getClass().getSimpleName()+".getModeler",aModeler);

				if(aModeler!=null) {
					VPLMIntegTraceUtil.trace(null,"Adding modeler:"+aModeler.getName(context));
					result.add(aModeler.getName(context));
					szCurrentModelerName = aModeler.getSuperModelerName(context);
				} else {
					break;
				}
			}
			
			// An unknown starting modeler yields an empty list, which is returned but not cached,
			// so it is looked up again next time.
			if(result.isEmpty()==false)
				modelerInheritanceCache.put(sStartingModelerName, result); 
		}
		
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getModelerInheritance");
		
		return result;
	}
	
	/**
	 * Search for the enum value corresponding to value name 
	 * @param type
	 * @param attName
	 * @param valueName
	 * @return the enum value, or -1 if not found
	 */
	public static int getEnumValue(Context context, String type, String attName, String valueName) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getEnumValue");

		int res = -1;
		if(type==null || attName==null || valueName==null) {
			VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");
			return res;
		}

		// type must have the form "prefix/name"; without a '/' the result is -1. Only the text
		// after the first '/' reaches getDictionaryAttribute, which then keeps what follows the
		// last '/'.
		int nix = type.indexOf("/");
		if(nix==-1) {
			VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");
			return res;
		}

		String szTypePrefix = type.substring(0, nix);
		IVPLMCoreDictionaryAttribute retrievedAtt = getDictionaryAttribute(context, type.substring(nix+1), attName);

		if(retrievedAtt!=null) {
			if(retrievedAtt.isEnumType(context)) {
				// Non-enum attributes, unknown attributes and a null enumerator list all leave the
				// result at -1.
				List<IVPLMCoreDictionaryEnumerator> enumerators = retrievedAtt.getEnum(context).getEnumerators();
				if(enumerators!=null) {
					for(int i=0;i<enumerators.size();i++) {
						IVPLMCoreDictionaryEnumerator enumCur = enumerators.get(i);
						if(valueName.equals( enumCur.getName(context))) {
							// Enumerator values are held as text and parsed, so a non-numeric
							// value throws NumberFormatException; the first enumerator whose name
							// matches wins.
							res = Integer.parseInt(enumCur.getValue());
							break;
						}
					}
				}
			}
		}
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");

		return res;
	}
	

	/**
	 * Search for the enum name corresponding to the given value 
	 * @param type
	 * @param attName
	 * @param value
	 * @return the enum name, or null if not found
	 */
	public static String getEnumValue(Context context, String type, String attName, int value) {
		VPLMIntegTraceUtil.trace(null, ">> VPLMxIntegDictionaryUtilities.getEnumValue");

		// Reverse of the int overload: returns the name of the first enumerator whose parsed value
		// equals value. It returns null on null arguments, a type without '/', an unknown or
		// non-enum attribute, or no match.
		String res = null;

		if(type==null || attName==null ) {
			VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");
			return res;
		}

		int nix = type.indexOf("/");
		if(nix==-1) {
			VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");
			return res;
		}

		IVPLMCoreDictionaryAttribute retrievedAtt = getDictionaryAttribute(context, type.substring(nix+1), attName);

		if(retrievedAtt!=null) {
			if(retrievedAtt.isEnumType(context)) {
				List<IVPLMCoreDictionaryEnumerator> enumerators = retrievedAtt.getEnum(context).getEnumerators();
				if(enumerators!=null) {
					for(int i=0;i<enumerators.size();i++) {
						IVPLMCoreDictionaryEnumerator enumCur = enumerators.get(i);

						// Each enumerator's value is parsed until a match is found, so any
						// non-numeric value met before the match throws NumberFormatException.
						if(value == Integer.parseInt(enumCur.getValue())) {
							res = enumCur.getName(context);
							break;
						}
					}
				}
			}
		}
		VPLMIntegTraceUtil.trace(null, "<< VPLMxIntegDictionaryUtilities.getEnumValue");
		return res;
	}


}
