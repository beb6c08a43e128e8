package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.i3dxnavbuscollab.itf.INavBusCollabObject;
import com.lanvebex.i3dxnavbuscollab.itf.MdNavBusCollabFactory;
import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusEntity;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Holds one attribute mapping of the form "source|toType,toAttribute". When the source is wrapped
 * in '[' ']', it is parsed once into an expression tree that concatenates attribute values and
 * quoted literals.
 */
public abstract class MdCollabAttributeMapInfo
{
	/** Attribute computation constants **/
	private final static String m_operators = "+\"[]";//caution don't change
	/**
	 * Each of the four one-character constants below must also appear in m_operators.
	 * createExpressionTree tests them only after isCharAnOperator has returned true.
	 */
	private final static String m_SeperatorOperator = "\"";
	private final static String m_ArithmeticOperator = "+";
	private final static String m_openingComputationBound = "[";
	private final static String m_closingComputationBound = "]";

	/**
	 * Kept as given, so toString and every parse error message show the full mapping.
	 */
	private String _mappingString = null;
	protected String _fromAttribute = null;
	protected String _toAttribute = null;
	protected String _toType = null;
	protected boolean _toCompute = false;

	/**
	 * Root of the parsed expression. It stays null for mappings that are not computed.
	 */
	protected ExpressionTree _treeRoot = null;
	/**
	 * Last top-level operator node. The next top-level operator or final operand is attached as
	 * its right child.
	 */
	ExpressionTree _tree = null;
	/**
	 * Bracket depth minus one. The outer '[' of a computed source raises it to 0, so operators
	 * inside that bracket build a local subtree rather than the top-level chain.
	 */
	int _nesting = -1;

	public MdCollabAttributeMapInfo(String aMappingString, Context ctx) throws VPLMIntegException {
		_mappingString = aMappingString;
		// lastIndexOf keeps any earlier '|' inside the source. A ',' must follow the last '|', or
		// substring throws StringIndexOutOfBoundsException. Example: "[Name+Revision]|Part,Ref"
		// gives source "[Name+Revision]", type "Part" and attribute "Ref". Without any '|', every
		// field stays null and nothing is computed.
		int separatiorPosition = _mappingString.lastIndexOf('|');

		if (separatiorPosition > -1) {
			_fromAttribute = _mappingString.substring(0, separatiorPosition);

			int firstComa = _mappingString.indexOf(',', separatiorPosition);
			_toType = _mappingString.substring(separatiorPosition + 1, firstComa);
			_toAttribute = _mappingString.substring(firstComa + 1, _mappingString.length());
			int openingDelimPos = _fromAttribute.indexOf('[');
			int closingDelimPos = _fromAttribute.lastIndexOf(']');

			// a source enclosed in '[' ']' is a computed expression
			if (openingDelimPos == 0 && closingDelimPos == _fromAttribute.length() - 1) {
				_toCompute = true;
				parseExpression(ctx, _fromAttribute);
			}
		}
	}

	public String toString() {
		return _mappingString;
	}

	public String getToAttributeName() {
		return _toAttribute;
	}

	public String getFromAttributeName() {
		return _fromAttribute;
	}
	
	public String getToTypeName() {
		return _toType;
	}

	private static boolean isCharAnOperator(char inChar) {
		if (m_operators.indexOf(inChar) >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isCharASeperatorOperator(char inChar) {
		if (m_SeperatorOperator.indexOf(inChar) >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isCharAnArithmeticOperator(char inChar) {
		if (m_ArithmeticOperator.indexOf(inChar) >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isCharAnOpeningComputationBound(char inChar) {
		if (m_openingComputationBound.indexOf(inChar) >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isCharAnClosingComputationBound(char inChar) {
		if (m_closingComputationBound.indexOf(inChar) >= 0) {
			return true;
		}
		return false;
	}

	private static String concatenateStringsInVector(List<String> vec) {
		StringBuffer strBuff = new StringBuffer();
		int vecSize = vec.size();
		for (int i = 0; i < vecSize; i++) {
			strBuff.append(vec.get(i));
		}
		return strBuff.toString();
	}

	/**
	 * Recursive descent over the iterator. Pending operands are held in three slots: plain text
	 * (vec), a bracketed subtree (rightExpressionTree) and a quoted literal (operatorTree). More
	 * than one filled slot before '+', ']' or the end is rejected, and so is none. Example:
	 * [Name+"-"+Revision] builds +(Name, +("-", Revision)), which gives "P1-A" for Name=P1 and
	 * Revision=A.
	 */
	private ExpressionTree createExpressionTree(Context ctx, StringCharacterIterator aStrIter)
			throws VPLMIntegException {
		// The string length, used only as the initial buffer capacity.
		int indexInAttrMapString = aStrIter.getEndIndex();
		java.util.List<String> vec = new ArrayList<String>();
		StringBuffer strBuff = new StringBuffer(indexInAttrMapString + 1);
		ExpressionTree rightExpressionTree = null;
		ExpressionTree leftExpressionTree = null;
		ExpressionTree tree = null;
		ExpressionTree operatorTree = null;

		char curChar = aStrIter.current();
		while (curChar != CharacterIterator.DONE) {
			if (isCharAnOperator(curChar)) {
				if (strBuff.length() > 0) {
					vec.add(strBuff.toString());
					strBuff.delete(0, strBuff.length());
				}
				if (isCharASeperatorOperator(curChar)) {
					// there should be nothing in 'vec'
					if (!vec.isEmpty()) {
						String errSynMsg = VPLMIntegrationReporter.getMessage(ctx,
								"emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Expression.Error.SeperatorNotAtStartAndPrecededByOperator",
								new Object[] { _mappingString });
						throw new VPLMIntegException(errSynMsg);
					}
					// Everything up to the closing quote, including spaces, '+' and brackets, is
					// kept as typed. A quote may only start an operand; vec must be empty.
					curChar = aStrIter.next();
					while (curChar != CharacterIterator.DONE
							&& !isCharASeperatorOperator(curChar))
					{
						strBuff.append(curChar);
						curChar = aStrIter.next();
					}
					// the text between the separators becomes a literal leaf
					if (strBuff.length() > 0) {
						// A separator leaf is returned as literal text on evaluation and is never
						// looked up as an attribute name.
						operatorTree = new ExpressionTree();
						String resultStr = strBuff.toString();
						operatorTree.assignValue(resultStr);
						operatorTree.setIsLeaf(true);
						// Flag for setting seperatorTree to either LeftChild /
						// RightChild
						operatorTree.setIsSeperator(true);
						strBuff.delete(0, strBuff.length());
					} else {
						String errSynTokenMsg = VPLMIntegrationReporter.getMessage(ctx,
								"emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Expression.Error.SeperatorsMissingSeratorChars",
								new Object[] { _mappingString });
						throw new VPLMIntegException(errSynTokenMsg);
					}
				} else if (isCharAnArithmeticOperator(curChar)) {
					ExpressionTree currentOpTree = new ExpressionTree();
					currentOpTree.assignValue("" + curChar);
					// Two pending operands with no '+' between them cannot be placed, so this is
					// rejected.
					if ((!vec.isEmpty() && null != rightExpressionTree)
							|| (!vec.isEmpty() && null != operatorTree)
							|| (null != operatorTree && null != rightExpressionTree)) {
						String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
								"emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Expression.Error.MissingLeftOperand",
								new Object[] { _mappingString });
						throw new VPLMIntegException(errMissingOpMsg);
					}
					// The pending operand becomes the left child. Its slot is cleared so it is not
					// attached a second time.
					if (!vec.isEmpty()) {
						String resultStr = concatenateStringsInVector(vec).trim();

						currentOpTree.appendAsLeftChild(resultStr);
						vec.clear();
					} else if (null != rightExpressionTree) {
						currentOpTree.assignLeftChild(rightExpressionTree);
						rightExpressionTree = null;
					} else if (null != operatorTree) {
						currentOpTree.assignLeftChild(operatorTree);
						operatorTree = null;
					} else {
						String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
								"emxVPLMSynchroStringResource",
								"emxVPLMSynchro.Expression.Error.MissingLeftOperand",
								new Object[] { _mappingString });
						throw new VPLMIntegException(errMissingOpMsg);
					}
					// top level operators go to the main tree, nested ones to the local subtree
					if (_nesting < 0) {
						if (_treeRoot == null) {
							_treeRoot = currentOpTree;
						} else {
							_tree.assignRightChild(currentOpTree);
						}
						_tree = currentOpTree;
					} else {
						// Inside brackets the first operator heads the returned subtree, and each
						// later one hangs as the right child of the previous one. [A+B+C] gives
						// +(A, +(B, C)), which concatenates the same in any grouping.
						if (leftExpressionTree == null) {
							leftExpressionTree = currentOpTree;
						} else if (null != tree) {
							tree.assignRightChild(currentOpTree);
						}
						tree = currentOpTree;
					}
				} else if (isCharAnOpeningComputationBound(curChar)) {
					// _nesting is a field, so the recursive call sees the new depth. The subtree
					// it returns is then handled like any other pending operand.
					_nesting++;
					curChar = aStrIter.next();
					rightExpressionTree = createExpressionTree(ctx, aStrIter);
					_nesting--;
				} else if (isCharAnClosingComputationBound(curChar)) {
					// '[' ops ']'
					if ((!vec.isEmpty() && null != rightExpressionTree)
							|| (!vec.isEmpty() && null != operatorTree)
							|| (null != operatorTree && null != rightExpressionTree))
					{
						String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
								VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
								new Object[] { _mappingString });
						throw new VPLMIntegException(errMissingOpMsg);
					}
					// Empty brackets "[]" and a '+' directly before ']' both reach the error
					// below.
					if (!vec.isEmpty() || null != rightExpressionTree
							|| null != operatorTree) {
						// at least one operand is present
					} else {
						String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
								VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
								new Object[] { _mappingString });
						throw new VPLMIntegException(errMissingOpMsg);
					}
					// A bracket with no operator yields its single operand as the subtree. A lone
					// quoted literal is rejected here.
					if (null == tree) {
						// no operator in this nested expression
						if (!vec.isEmpty()) {
							ExpressionTree currentOpTree = new ExpressionTree();
							currentOpTree.assignValue(concatenateStringsInVector(vec).trim());
							currentOpTree.setIsLeaf(true);
							leftExpressionTree = currentOpTree;
						} else if (null != rightExpressionTree) {
							leftExpressionTree = rightExpressionTree;
						} else if (null != operatorTree) {
							String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
									"emxVPLMSynchroStringResource",
									"emxVPLMSynchro.Expression.Error.IndependentSeperator",
									new Object[] { _mappingString });
							throw new VPLMIntegException(errMissingOpMsg);
						}
					} else {
						// already processing an operator
						if (!vec.isEmpty()) {
							String result = concatenateStringsInVector(vec).trim();
							tree.appendAsRightChild(result);
							vec.clear();
						} else if (null != rightExpressionTree) {
							tree.assignRightChild(rightExpressionTree);
							rightExpressionTree = null;
						} else if (null != operatorTree) {
							tree.assignRightChild(operatorTree);
							operatorTree = null;
						}
					}
					// The iterator is left on ']'. The caller's next() at the end of the operator
					// branch moves past it.
					return leftExpressionTree;
				}

				curChar = aStrIter.next();
				// Spaces and control characters (code <= 32) after an operator are skipped. DONE
				// is above 32, so this stops at the end of input.
				while (curChar <= 32) {
					curChar = aStrIter.next();
				}
			} else {
				// Leading spaces of a name are dropped, but spaces inside it are kept, so
				// "Marketing Name" stays one operand. Trailing spaces are removed by trim() when
				// the text is attached.
				if (curChar <= 32 && strBuff.length() < 1) {
					curChar = aStrIter.next();
					continue;
				} else {
					strBuff.append(curChar);
				}
				curChar = aStrIter.next();
			}
		}
		// Text still in the buffer at the end of input is the last pending operand.
		if (strBuff.length() > 0) {
			vec.add(strBuff.toString());
			strBuff.delete(0, strBuff.length());
		}

		if ((!vec.isEmpty() && null != rightExpressionTree)
				|| (!vec.isEmpty() && null != operatorTree)
				|| (null != operatorTree && null != rightExpressionTree))
		{
			String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
					VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
					new Object[] { _mappingString });
			throw new VPLMIntegException(errMissingOpMsg);
		}

		if (vec.isEmpty() && null == rightExpressionTree && null == operatorTree) {
			String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
					VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
					new Object[] { _mappingString });
			throw new VPLMIntegException(errMissingOpMsg);
		} else {
			// With no top-level operator, the single operand becomes the whole tree. For a
			// computed source this is the subtree of the outer bracket.
			if (null == _tree) {
				if (!vec.isEmpty()) {
					_tree = new ExpressionTree();
					_tree.assignValue(vec);
					_treeRoot = _tree;
				} else if (null != rightExpressionTree) {
					_tree = rightExpressionTree;
					_treeRoot = rightExpressionTree;
				} else if (null != operatorTree) {
					String errMissingOpMsg = VPLMIntegrationReporter.getMessage(ctx,
									"emxVPLMSynchroStringResource", "emxVPLMSynchro.Expression.Error.IndependentSeperator",
									new Object[] { _mappingString });
					throw new VPLMIntegException(errMissingOpMsg);
				}
			} else {
				if (!vec.isEmpty()) {
					String result = concatenateStringsInVector(vec).trim();
					_tree.appendAsRightChild(result);
					vec.clear();
				} else if (null != rightExpressionTree) {
					_tree.assignRightChild(rightExpressionTree);
					rightExpressionTree = null;
				} else if (null != operatorTree) {
					_tree.assignRightChild(operatorTree);
					operatorTree = null;
				}
			}
		}
		// parseExpression ignores this value; the result is kept in _treeRoot.
		return _tree;
	}

	private void parseExpression(Context ctx, String expression) throws VPLMIntegException {
		createExpressionTree(ctx, new StringCharacterIterator(expression));
	}


	/**
	 * Gets attribute value related to a specified object, for a MatrixOne attribute
	 * @param context
	 * @param object the object to get attribute value on
	 * @param attributeName the name of the interested attribute
	 * @return the value for the specified attribute, related to the specified object
	 * @throws VPLMIntegException
	 */
	protected static String mqlGetSingleBasicAttribute(Context context, VPLMBusObject object,
			String attributeName) throws VPLMIntegException
	{
		String result = null;

		try {

			// $1 and $2 are filled from params: the physical id and the attribute[...] selectable.
			String cmd = "print bus $1 select $2 dump;";

			String[] params = new String[] {object.getIdPhysical(), "attribute["+attributeName+"]"};
			String methodName = "MdCollabAttributeMapInfo.mqlGetSingleBasicAttribute";
			String functionCall = "MqlUtil.mqlCommand";
			VPLMIntegTraceUtil.traceMethodCall(context, methodName, functionCall, context, cmd, params[0], params[1]);
			// The returned text is used as is, apart from the line breaks removed below. For
			// example, values "a\nb" become "ab", with no separator left between them.
			result = MqlUtil.mqlCommand(context, cmd, params);

			//removing end of line character in multi valuated enumerated 
			result = result.replaceAll("\n", "");
			
			VPLMIntegTraceUtil.traceMethodReturn(context, methodName, functionCall, result);

		}
		catch (MatrixException me) {
			throw new VPLMIntegException(context, me,
											"emxVPLMSynchroStringResource",
											"emxVPLMSynchro.Failed.AttrMapping.GetSystemValueFailed",
											new Object[] { attributeName, object });
		}

		return result;
	}

	/**
	 * parsing a java.util.Date instances into a string to be used in VPLM
	 * @param d date to transform into a string
	 * @return the date as a number of seconds, or an empty string if the date is null
	 */
	protected static String parseDateFormat(Date d) {
		String modifiedDate = "";

		// Integer division truncates toward zero. 1500 ms gives "1", and a null date gives "".
		if (d != null) {
			// Date time is in milliseconds, we have to convert
			// time in seconds

			modifiedDate = Long.toString(d.getTime() / 1000);
		}
		return modifiedDate;
	}
	/**
	 * Converts System attribute names from the iNat to MatrixOne format
	 * @param context MatrixOne context
	 * @param a MatrixOne system attribute name (system attribute names starts with $$ and ends $$)
	 * @return homologous MatrixOne system attribute name
	 * @throws VPLMIntegException
	 */
	public static String getSystemAttributeName(Context context, String a) throws VPLMIntegException
	{
		String result = "";

		// The table is rebuilt on each call. Names not in it throw rather than return the initial
		// "".
		Hashtable<String, String> nameConversion = new Hashtable<String, String>();
		nameConversion.put("$$Owner$$", "Owner");
		nameConversion.put("$$Description$$", "Description");
		nameConversion.put("$$Name$$", "Name");
		nameConversion.put("$$MarketingName$$", "MarketingName");
		nameConversion.put("$$Modified$$", "Modified");
		nameConversion.put("$$Originated$$", "Originated");
		nameConversion.put("$$Vault$$", "Vault");
		nameConversion.put("$$Policy$$", "Policy");
		nameConversion.put("$$Revision$$", "Revision");
		nameConversion.put("$$Organization$$", "Organization");
		nameConversion.put("$$Project$$", "Project");
		nameConversion.put("$$ObjectId$$", "ObjectId");
		nameConversion.put("$$Current$$", "Current");		
		// This key is not in $$ form and maps to itself.
		nameConversion.put("policy.property[state_Release].value", "policy.property[state_Release].value");
		nameConversion.put("$$CriterionStatus$$", "CriterionStatus");		
		nameConversion.put("$$Type$$", "Type");		

		if (nameConversion.containsKey(a)) {
			result = nameConversion.get(a);
		}
		else {
			throw new VPLMIntegException(context, null,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr",
					new Object[] { a } );
		}

		return result;
	}
	
	
	/**
	 * Get the value of a business object attribute (house keeping or dynamic
	 * one)
	 * 
	 * @param context
	 *            ENOVIA Context
	 * @param BO
	 *            Business Object
	 * @param name
	 *            Attribute Name
	 * @return Attribute Value
	 * @throws VPLMIntegException
	 *             In case of an error
	 */
	public static String getBOAttributeValue(Context context, VPLMBusObject BO, String name) throws VPLMIntegException
	{
		String result = null;

		/* Check if the name contains $$ */
		int indexInMap = name.indexOf("$$");

		/* System attribute */
		if (indexInMap > -1) {
			// Any name containing "$$" anywhere takes this path, not only names wrapped in $$.
			VPLMIntegTraceUtil.trace(context, "treating system attr");

			result = MdCollabAttributeMapInfo.getSystemAttributeValue(context, BO, name);
		}
		/* Standard attribute */
		else {
			VPLMIntegTraceUtil.trace(context, "treating regular attr");

			result = mqlGetSingleBasicAttribute(context, BO, name);
		}
		return result;
	}

	/**
	 * Gets system attribute value related to a specified object,
	 * the enterprise name to value conversion should be already done before calling this function
	 * @param context MatrixOne context
	 * @param object VPLMBusObject object
	 * @param a MatrixOne system attribute name (system attribute names starts with $$ and ends $$)
	 * @return the value for the iNat attribute homologous to the MatrixOne system attribute considered for the specified object
	 * @throws VPLMIntegException
	 */
	public static String getSystemAttributeValue(Context context, VPLMBusObject object, String a)
			throws VPLMIntegException
	{
		String result = null;

		// Outside a structure collab call, values always come from the database.
		if (!MdNavBusCollabFactory.isStructCollabCall(context))
		{
			result = getSystemAttributeValueFromDB(context, object, a);
		} else {
			INavBusCollabObject navObject = null;
			try {
				navObject = MdNavBusCollabFactory.getINavBusCollabObjectFromPhysicalID(context,
						object.getBasicTypeName(), object.getIdPhysical());
			} catch (Exception ex) {
				throw new VPLMIntegException(ex);
			}

			// Cached attribute info is preferred. When none is present, the lookup falls back to
			// the database, as it does outside a collab call.
			if (navObject.getAttributeInfo() != null) {
				// ////////////////////////////////////////////////////
				//
				// There is information about the object: use
				// the cached values
				//
				// ////////////////////////////////////////////////////
				result = getSystemAttributeValueFromCache(context, object, a,
						navObject);
			} else {
				// ////////////////////////////////////////////////////
				//
				// use data from DB
				//
				// ////////////////////////////////////////////////////
				result = getSystemAttributeValueFromDB(context, object, a);
			}
		}
		

		return result;
	}
	/**
	 * Gets system attribute value related to a specified object,
	 * the enterprise name to value conversion should be already done before calling this function
	 * @param context MatrixOne context
	 * @param object VPLMBusObject object
	 * @param a MatrixOne system attribute name (system attribute names starts with $$ and ends $$)
	 * @return the value for the iNat attribute homologous to the MatrixOne system attribute considered for the specified object
	 * @throws VPLMIntegException
	 */
	private static String getSystemAttributeValueFromDB(Context context, VPLMBusObject object, String a) throws VPLMIntegException {
		String result = null;
		Object v = null;

		//Hashtable is used to redirect the system attribute name (e.g $$Owner$$) to its selectable
		Hashtable<String, String> nameConversion = new Hashtable<String, String>();
		// Maps to lowercase selectables read through getSelectableValue. Any failure is wrapped
		// with the requested name.
		nameConversion.put("$$Owner$$","owner");
		nameConversion.put("$$Name$$","name");
		nameConversion.put("$$Modified$$","modified");
		nameConversion.put("$$Originated$$","originated");
		nameConversion.put("$$Vault$$","vault");
		nameConversion.put("$$Policy$$","policy");
		nameConversion.put("$$Revision$$","revision");
		nameConversion.put("$$Organization$$","organization");
		nameConversion.put("$$Project$$","project");
		nameConversion.put("policy.property[state_Release].value","policy.property[state_Release].value");

		if (nameConversion.containsKey(a)) {
			try {
				String selectKey = nameConversion.get(a);
				v = object.getSelectableValue(selectKey);
			}
			catch (Exception e) {
				throw new VPLMIntegException("Error when getting the attribute "+a,e);
			}
		}
		else if ("$$Description$$".equals(a)) {
			// VPLM types read the description from their own attribute, others from the basic
			// description.
			if (IRPCNaming.isVPLMType(object))
			{
				v = object.getAttributeValue(IRPCNaming.ATTRIB_V_DESCRIPTION);
			} else {
				v = object.getSelectableValue("description");
			}
		}
		else if ("$$ObjectId$$".equals(a)) {
			v = object.getIdForADK();
		}
		else if ("$$Type$$".equals(a)) {
			v = object.getBasicTypeName();
		}

		else if ("$$MarketingName$$".equals(a)) {
			v = object.getAttributeValue("Marketing Name");
		}
		else if ("$$CriterionStatus$$".equals(a) || "$$Current$$".equals(a)) {
			// Both names return the current state.
			v = object.getStateCurrentValue();
		}
		else {
			throw new VPLMIntegException(context, null,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr",
					new Object[] { a } );
		}

		// A null value gives a null result, not an empty string.
		if (v != null) {
			result = v.toString();
		}
		return result;
	}

	/**
	 * Gets system attribute value related to a specified object,
	 * the enterprise name to value conversion should be already done before calling this function
	 * @param context MatrixOne context
	 * @param object VPLMBusObject object
	 * @param a MatrixOne system attribute name (system attribute names starts with $$ and ends $$)
	 * @return the value for the iNat attribute homologous to the MatrixOne system attribute considered for the specified object
	 * @throws VPLMIntegException
	 */
	private static String getSystemAttributeValueFromCache(Context context,
			VPLMBusObject object, String a, INavBusCollabObject navObject)
			throws VPLMIntegException {
		String result = null;
		Object v = null;

		// Hashtable is used to redirect the system attribute name (e.g $$Owner$$)
		// to its key in the cached attribute information
		Hashtable<String, String> nameConversion = new Hashtable<String, String>();
		// Keys are those of the cached attribute info. Several are stored under their $$ name, so
		// they map to themselves.
		nameConversion.put("$$Owner$$", "Owner");
		nameConversion.put("$$Name$$", "name");
		nameConversion.put("$$MarketingName$$", "Marketing Name");
		nameConversion.put("$$Modified$$", "$$Modified$$");
		nameConversion.put("$$Originated$$", "$$Originated$$");
		nameConversion.put("$$Vault$$", "$$Vault$$");
		nameConversion.put("$$Policy$$", "$$Policy$$");
		nameConversion.put("$$Revision$$", "$$Revision$$");
		nameConversion.put("$$Organization$$", "$$Organization$$");
		nameConversion.put("$$Project$$", "$$Project$$");
		nameConversion.put("$$Current$$", "current");
		nameConversion.put(
				"policy.property[state_Release].value",
				"policy.property[state_Release].value");
		nameConversion.put("$$CriterionStatus$$", "$$CriterionStatus$$");

		if (nameConversion.containsKey(a)) {
			try {
				String attribute = nameConversion.get(a);
					
				// A key missing from the cache makes get() return null. toString() then throws,
				// and the exception is wrapped below.
				v = navObject.getAttributeInfo().get(attribute).toString();		
			} catch (Exception e) {
				throw new VPLMIntegException(
						"Error when getting the attribute " + a, e);
			}
		} else if ("$$Description$$".equals(a)) {
			try {
				// in case of 3dpart we have to use the attribute description and not the
				// $$Description$$ from the root part
				if (IRPCNaming.isVPLMType(object))
					v = navObject.getAttributeInfo().get(IRPCNaming.ATTRIB_V_DESCRIPTION);
				else 
					v = navObject.getAttributeInfo().get("$$Description$$");
			} catch (Exception e) {
				throw new VPLMIntegException(
						"Error when getting the attribute $$Description$$", e);
			}
		} else if ("$$ObjectId$$".equals(a)) {
			// Never read from the cache, so it matches the database path.
			v = object.getIdForADK();
		} else if ("$$Type$$".equals(a)) {
			// The cache path takes the type from the object's oxid, not from the VPLMBusObject.
			v = navObject.getOxid().getType();
		} else {
			throw new VPLMIntegException(context, null,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr",
					new Object[] { a, object });
		}

		if (v != null) {
			result = v.toString();
		}
		return result;

	}

	/**
	 * Sets system attribute value related to a specified object,
	 * the enterprise name to value conversion should be already done before calling this function
	 * @param context MatrixOne context
	 * @param alterCADObject VPLMBusObject object
	 * @param a MatrixOne system attribute name (system attribute names starts with $$ and ends $$)
	 * @param value value to be assigned to the system attribute name
	 * @return the value assigned to the system attribute name
	 * @throws VPLMIntegException if the system attribute name cannot be written
	 */
	public static String setSystemAttributeValue(Context context, VPLMBusObject alterCADObject, String a, String value)
			throws VPLMIntegException
	{
		// Only these five names can be written. Others throw before the object is touched.
		String result = value;

		if ("$$Owner$$".equals(a)) {
			alterCADObject.setBasicOwnerName(value);
		}
		else if ("$$Name$$".equals(a)) {
			// Name and Description are checked before their setter runs.
			MDCollabBOAttributeMapInfo.checkInvalidCharsInBusObjAttributes(context, a, value, alterCADObject);
			alterCADObject.setBasicName(value);
		}
		else if ("$$Organization$$".equals(a)) {
			alterCADObject.setBasicOrganizationName(value);
		}
		else if ("$$Project$$".equals(a)) {
			alterCADObject.setBasicProjectName(value);
		}
		else if ("$$Description$$".equals(a)) {
			MDCollabBOAttributeMapInfo.checkInvalidCharsInBusObjAttributes(context, a, value, alterCADObject);
			alterCADObject.setBasicDescription(value);
		}
		else {
			throw new VPLMIntegException(context, null,
					"emxVPLMSynchroStringResource",
					"emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr",
					new Object[] { a, alterCADObject } );
		}

		return result;
	}

	//Abstract methods
	
	/**
	 * Set the value iNat attribute related to the VPLMBusObject target,
	 * by considering and eventually changing the values of the iNat attributes related to the VPLMBusObject source and applying the expressions related to the current MdCollabAttributeMapInfo
	 * @param context MatrixOne context
	 * @param source VPLMBusObject object point to an iNat object (OriginObjectCollection, CATPart, CATProduct...), it's an iNat object related to the current target
	 * @param target VPLMBusObject object point to a CATPart, it's the iNat container object whose iNat attribute value is going to be set by applying the current MdCollabAttributeMapInfo
	 * @return true if the specified attribute was updated, otherwise returns false meaning in case that for example no adaptation /mapping was defined between the considered object from where the attribute value is taken (/mapping the attribute value) and the VPLMBusObject object where the attribute value will be set
	 * @throws VPLMIntegException
	 */
	public abstract boolean updateAttribute(
			Context context, VPLMBusEntity source, VPLMBusEntity target)
					throws VPLMIntegException;
	
	
	/**
	 * Sets a MatrixOne transient only (calculated from expressions), attribute for a specified object, the attribute value is taken from another transient object
	 * @param context MatrixOne context
	 * @param source VPLMBusObject object from where the attribute value is taken
	 * @param target VPLMBusObject object where the transient attribute is going to be set
	 * @param changedValues receives, for each attribute written, its new value and then its old one
	 * @return true if the specified attribute was updated, otherwise returns false
	 * @throws VPLMIntegException
	 */
	public abstract boolean updateAttribute(
			Context context, VPLMBusEntity source, VPLMBusEntity target,List<String> changedValues)
					throws VPLMIntegException;
	/**
	 * Compute the value of a specified attribute related to a specified VPLMBusObject object, it is needed for example to compute the value of the iNat attribute 'reference' 
	 * because of the possibility to have to combine the value of more than one iNat system attribute has specified on the concrete class at runtime
	 * no value is going to be set through this function
	 * @param context MatrixOne context
	 * @param object VPLMBusObject object related to which the specified attribute value is going to be computed
	 * @return the value computed for the specified attribute related to the specified VPLMBusObject object
	 * @throws VPLMIntegException
	 */
	public abstract String getMappedValue(Context context, VPLMBusEntity object)
			throws VPLMIntegException;

	/** Attribute mapping with value processing capability (sum) **/
	protected String analyseExpressionTree(ExpressionTree aRootTree, Map<String, String> values) {
		// Post-order evaluation: both children are evaluated before their operator.
		String result = null;
		if (!aRootTree.isLeaf())// If it's an operator node (not a leaf)
		{
			String leftValue = analyseExpressionTree(aRootTree.getLeftChild(), values);
			String rightValue = analyseExpressionTree(aRootTree.getRightChild(), values);
			// Only the first character of the operator is tested. '+' concatenates; any other
			// operator leaves result null.
			if ('+' == ((String) aRootTree.getValue()).charAt(0))//use real compute method for this type of operator
			result = add(leftValue, rightValue);
		} else {
			String leafValue = (String) aRootTree.getValue();
			if (aRootTree.isSeperator()) {
				result = leafValue;
			} else {
				// Names absent from values give null.
				result = values.get(leafValue);//get the attribute value
			}
		}
		return result;
	}

	/**
	 * Inner class, so each node is tied to the enclosing mapping instance. Leaves hold a name or a
	 * literal; operator nodes hold "+".
	 */
	private class ExpressionTree {
		private ExpressionTree leftChild = null;
		private ExpressionTree rightChild = null;
		private Object value = null;
		private boolean isLeaf = false;
		private boolean isSepeartor = false;

		ExpressionTree() {
		}

		/**
		 * Null or empty text leaves the current child unchanged.
		 */
		void appendAsLeftChild(String aStrValue) {
			if (null != aStrValue && aStrValue.length() > 0) {
				ExpressionTree newChildExpressionTree = new ExpressionTree();
				newChildExpressionTree.isLeaf = true;
				newChildExpressionTree.value = aStrValue;
				leftChild = newChildExpressionTree;
			}
		}

		void appendAsRightChild(String aStrValue) {
			if (null != aStrValue && aStrValue.length() > 0) {
				ExpressionTree newChildExpressionTree = new ExpressionTree();
				newChildExpressionTree.isLeaf = true;
				newChildExpressionTree.value = aStrValue;
				rightChild = newChildExpressionTree;
			}
		}

		/**
		 * A null argument is ignored, so these setters can never clear a child.
		 */
		void assignLeftChild(ExpressionTree aLeftChild) {
			if (null != aLeftChild)
				leftChild = aLeftChild;
		}

		ExpressionTree getLeftChild() {
			return leftChild;
		}

		void assignRightChild(ExpressionTree aRightChild) {
			if (null != aRightChild)
				rightChild = aRightChild;
		}

		ExpressionTree getRightChild() {
			return rightChild;
		}

		void assignValue(Object aValue) {
			if (null != aValue)
				value = aValue;
		}

		Object getValue() {
			return value;
		}

		void setIsLeaf(boolean isLeaf) {
			this.isLeaf = isLeaf;
		}

		boolean isLeaf() {
			return isLeaf;
		}

		void setIsSeperator(boolean isSepeartor) {
			this.isSepeartor = isSepeartor;
		}

		boolean isSeperator() {
			return isSepeartor;
		}
	}

	/**
	 * Plain concatenation: "P1" and "-A" give "P1-A".
	 */
	private static String add(String inStrA, String inStrB) {
		StringBuffer strBufA = new StringBuffer(inStrA);
		strBufA.append(inStrB);
		return strBufA.toString();
	}
}
