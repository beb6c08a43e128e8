/*
 * Holds one attribute mapping parsed from a string of the form source|targetType,targetAttribute,
 * plus static helpers that read and write plain attributes and $$-named system properties of a
 * business object. When the source part is a bracketed formula, the constructor parses it once
 * into a binary tree: + joins operands, text between double quotes is a literal separator, and
 * nested brackets group sub-expressions. The result is kept in _treeRoot. analyseExpressionTree
 * later evaluates that tree against a map from operand names to values, using string
 * concatenation. The four abstract operations are left to subclasses.
 */
package com.calnera.vplmintegration.util.mapinfo;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkProperties;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ErrorObject;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public abstract class VPLMIntegAttributeMapInfo {
    /**
     * Starts null in the constructor and is replaced only through setFiletrOnFromBo.
     */
    protected ErrorObject filetrOnFromBO;
    /**
     * Starts at -1 for the outermost level, rises by one on each [ before the recursive parse and
     * falls again after it; a value of zero or more means the current + nodes belong inside
     * brackets.
     */
    int _nesting;

    /**
     * Every character that ends an operand: + for concatenation, the double quote that delimits a
     * literal separator, and the brackets that open and close a sub-expression.
     */
    private static  final  String m_operators   = "+\"[]";

    private static  final  String m_SeperatorOperator   = "\"";
    private static  final  String m_ArithmeticOperator   = "+";
    private static  final  String m_openingComputationBound = "[";
    private static  final  String m_closingComputationBound = "]";


    /**
     * depend on whether to Compute is true, _fromAttribute may mean "ObjectAttribute" or "formula"
    */
    protected  boolean        _toCompute;
    /**
     * Text before the last | of the mapping string, with its brackets when it is a formula.
     */
    protected  String       _fromAttribute;
    /**
     * Text after the first comma that follows the last |.
     */
    protected  String       _toAttribute;
    /**
     * Text between the last | and the next comma.
     */
    protected  String       _toType;

    /**
     * Kept whole: toString returns it, and every parse error message quotes it.
     */
    private  String       _mappingString;



    /**
     * Root of the parsed formula; it stays null when _toCompute is false, since parsing then never
     * runs.
     */
    protected  ExpressionTree   _treeRoot ;



    /**
     * Tail of the outermost operator chain: the last + node created while _nesting is negative, to
     * which the next + node or the final right operand is attached.
     */
    ExpressionTree   _tree;



    /**
     * Binary node of a parsed formula. An inner node holds the operator text and its two operands
     * as children. A leaf holds an operand name or, when flagged as a separator, the literal text
     * found between quotes.
     */
    private class ExpressionTree{
        private  ExpressionTree _TreeLeftChild ;
        private  ExpressionTree _TreeRightChild;
        private  Object         _Value;
        private  boolean        _IsLeaf;
        private boolean         _IsSepeartor;

        ExpressionTree(){
            super();
            _TreeLeftChild = null;
            _TreeRightChild = null;
            _Value = null;
            _IsLeaf = false;
            _IsSepeartor = false;
        }

        /**
         * Wraps a non-empty string in a new leaf and makes it the left child; null or empty text
         * leaves the current child as it was.
         */
        void appendAsLeftChild(String  val){
            if(null == val || val.length() <= 0)
            {
                return;
            }
            ExpressionTree leftChild = new ExpressionTree();
            leftChild._IsLeaf = true;
            leftChild._Value = val;
            this._TreeLeftChild = leftChild;
            return;
        }

        /**
         * Right-hand counterpart of appendAsLeftChild, with the same silent skip for null or empty
         * text.
         */
        void appendAsRightChild(String val){
            if(null == val || val.length() <= 0)
            {
                return;
            }

            ExpressionTree rightChild = new ExpressionTree();
            rightChild._IsLeaf = true;
            rightChild._Value = val;
            this._TreeRightChild = rightChild;
            return;

        }

        /**
         * Null is ignored, so an existing child cannot be cleared through this method.
         */
        void assignLeftChild(ExpressionTree tree){
            if (null != tree)
                _TreeLeftChild = tree;
            return;
        }

        ExpressionTree getLeftChild(){

            return _TreeLeftChild;
        }

        void assignRightChild(ExpressionTree tree){

            if(null != tree)
                _TreeRightChild = tree;
            return;
        }

        ExpressionTree getRightChild(){

            return _TreeRightChild;
        }

        /**
         * Null is ignored, keeping any earlier value.
         */
        void assignValue(Object val){
            if (null != val)
                _Value = val;
            return;
        }

        Object getValue(){
            return _Value;
        }

        void setIsLeaf(boolean isLeaf){
            this._IsLeaf = isLeaf;
        }

        boolean isLeaf(){
            return this._IsLeaf;
        }

        void setIsSeperator(boolean isSepeartor){
            this._IsSepeartor = isSepeartor;
        }

        boolean isSeperator(){
            return this._IsSepeartor;
        }

    }

    /**
     * Parsing happens only here, so a malformed formula makes construction fail with a
     * MatrixException whose text SyncReporter resolves.
     */
    public  VPLMIntegAttributeMapInfo(String mappingString, Context context) throws MatrixException {
        super();
        this.filetrOnFromBO = null;
        // -1 marks the outermost level; the first [ lifts it to 0.
        this._nesting       = -1;
        this._toCompute     = false;

        this._fromAttribute = null;
        this._toAttribute = null;
        this._toType = null;

        this._treeRoot      = null;

        this._tree          = null;

        this._mappingString = mappingString;
        // The split uses the last bar: "[A+B]|T,X" gives _fromAttribute "[A+B]", _toType "T" and
        // _toAttribute "X". A string with no bar leaves all three null and is not parsed.
        int index = this._mappingString.lastIndexOf('|');
        if (index > -1){
            this._fromAttribute =  this._mappingString.substring(0,index);
            // The comma is searched from the bar onward, so commas in the source part do not split
            // it; substring receives whatever indexOf returns, so the code expects a comma after
            // the bar.
            int newIndex = this._mappingString.indexOf(',',index);
            this._toType =  this._mappingString.substring(index + 1,newIndex);
            this._toAttribute =  this._mappingString.substring(newIndex + 1, this._mappingString.length ());
            // A formula must start with [ at index 0 and end with ]; "[A]+[B]" qualifies as well,
            // while "x[A]" stays a plain attribute name with _toCompute false.
            int openBounds = _fromAttribute.indexOf('[');
            int closeBounds= _fromAttribute.lastIndexOf(']');
            if ((openBounds == 0) && (closeBounds == (_fromAttribute.length()-1))){
                _toCompute = true;
                parseExpression(context,_fromAttribute);
            }
        }
    }

    public String toString(){

        return (this._mappingString);
    }

    public void setFiletrOnFromBo(ErrorObject bo){
        filetrOnFromBO = bo;
        return;
    }

    public String getToAttributeName(){
        return _toAttribute;
    }

     public String getFromAttributeName(){
        return _fromAttribute;
    }

     public String getToTypeName(){
        return _toType;
    }

    /**
     * The overloads differ only by the PLMxEntityDef of the target type; their behaviour comes
     * entirely from subclasses.
     */
    public abstract  boolean updateAttribute(Context context,ErrorObject fromBo , ErrorObject toBO) throws MatrixException;
    public abstract  boolean updateExtAttribute(Context context, ErrorObject fromBo, ErrorObject toBO, PLMxEntityDef toTypeDef) throws MatrixException;
    public abstract  boolean updateAttribute(Context context, ErrorObject fromBo, ErrorObject toBO, PLMxEntityDef toTypeDef) throws MatrixException;
    public abstract  String getMappedValue(Context context, ErrorObject fromBo) throws MatrixException;

    /**
     * Each predicate tests whether one character belongs to its constant set; for the
     * one-character sets this is an exact comparison.
     */
    private static boolean isCharAnOperator(char c){
        if (m_operators.indexOf(c) >= 0) {
            return true;
        }
        return false;
    }

    private static boolean isCharASeperatorOperator(char c){
        if (m_SeperatorOperator.indexOf(c) >= 0) {
            return true;
        }
        return false;
    }

    private static boolean isCharAnArithmeticOperator(char c){
        if (m_ArithmeticOperator.indexOf(c) >= 0) {
            return true;
        }
        return false;
    }

    private static boolean isCharAnOpeningComputationBound(char c){
        if (m_openingComputationBound.indexOf(c) >= 0) {
            return true;
        }
        return false;
    }

    private static boolean isCharAnClosingComputationBound(char c){
        if (m_closingComputationBound.indexOf(c) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Joins the pending operand pieces in order with no separator; callers trim the result, so
     * spaces inside an operand survive but those at its ends do not.
     */
    private static String concatenateStringsInVector(List<String> vec){
        StringBuffer strBuff = new StringBuffer();
        int vecLength = vec.size();
        for (int i = 0; i < vecLength; i++){
            strBuff.append(vec.get(i));
        }
        return strBuff.toString();
    }

    /**
     * Recursive-descent parser over the shared iterator. It consumes characters until a ] closes
     * the current level, or until the end of input. Pending operands sit in three exclusive
     * holders: stringVector for plain text, seftValueTree for a bracketed result and
     * newSepartorNode for a quoted literal. Each + takes exactly one of them as its left child.
     * Consecutive + nodes are chained through their right children, so A+B+C becomes +(A,+(B,C)).
     */
    private ExpressionTree createExpressionTree(Context context,StringCharacterIterator it) throws MatrixException{
        int length = it.getEndIndex();
        List<String> stringVector = new ArrayList<String>();
        StringBuffer strBuffer    = new StringBuffer(length + 1);

        // result of the last nested "[...]" sub-expression
        ExpressionTree seftValueTree = null;
        // root of the sub-expression built at this nesting level
        ExpressionTree rightValueTree = null;
        // last operator node of the sub-expression built at this nesting level
        ExpressionTree newValueTree = null;
        ExpressionTree newSepartorNode = null;


        // Each branch advances the iterator itself; a nested call returns with the iterator on its
        // ], which the step after the operator branch then passes.
        for (char ch = it.current(); ch != CharacterIterator.DONE ; ){

            if(isCharAnOperator(ch)){

                // Text gathered so far ends here and becomes a pending operand.
                if (strBuffer.length() > 0){

                    stringVector.add (strBuffer.toString());
                    strBuffer.delete(0,strBuffer.length());

                }
                if (isCharASeperatorOperator(ch)){

                    // A quoted literal may open only where no plain text is pending, that is at
                    // the start or right after +; text such as A"x" is rejected.
                    if (stringVector.isEmpty()){

                        ch = it.next();
                        // Collects everything up to the closing quote, spaces included; the end of
                        // input also stops it, leaving the iterator on DONE.
                        while (!(isCharASeperatorOperator(ch)) && ch != CharacterIterator.DONE) {


                            strBuffer.append(ch);
                            ch = it.next();

                        }
                        // Empty quotes give no literal and are rejected.
                        if (!(strBuffer.length() > 0)){

                            String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                            "emxVPLMSynchro.Expression.Error.SeperatorsMissingSeratorChars",
                                            _mappingString);

                            throw new MatrixException(message);
                        }

//                     Section to assign the complete separator string as a leaf node (value against seperator)
                        newSepartorNode = new ExpressionTree();
                        newSepartorNode.assignValue(strBuffer.toString());
                        newSepartorNode.setIsLeaf(true);
                        newSepartorNode.setIsSeperator(true);
                        strBuffer.delete(0,strBuffer.length());


                    }
                    else {

                        String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                        "emxVPLMSynchro.Expression.Error.SeperatorNotAtStartAndPrecededByOperator",
                                        _mappingString);

                        throw new MatrixException(message);
                    }

                }
                else if (isCharAnArithmeticOperator(ch)){
                    // The node keeps the operator character as text; analyseExpressionTree later
                    // reads its first character.
                    ExpressionTree operatorNode = new ExpressionTree();
                    operatorNode.assignValue(""+ch);


                    // more than one kind of left operand is pending
                    if ((!stringVector.isEmpty() && (null != seftValueTree))
                            || (!stringVector.isEmpty() && (null != newSepartorNode))
                            || ((null != newSepartorNode) && (null != seftValueTree))){

                        String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                "emxVPLMSynchro.Expression.Error.MissingLeftOperand",
                                _mappingString);
                        throw new MatrixException(message);
                    }
                    // Exactly one holder is consumed and emptied, so the next operand starts
                    // fresh.
                    if (!stringVector.isEmpty()) {

                        operatorNode.appendAsLeftChild((concatenateStringsInVector(stringVector)).trim());
                        stringVector.clear();
                    }
                    else if (null != seftValueTree){
                        operatorNode.assignLeftChild(seftValueTree);
                        seftValueTree = null;
                    }
                    else if( null!= newSepartorNode){
                        operatorNode.assignLeftChild(newSepartorNode);
                        newSepartorNode = null;
                    }
                    else{ // case where neither a leftstring or the left char
                        String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                "emxVPLMSynchro.Expression.Error.MissingLeftOperand",
                                _mappingString);
                        throw new MatrixException(message);
                    }

                    // Outside brackets, the chain hangs off the fields: the first + becomes
                    // _treeRoot, and each later one becomes the right child of the previous, which
                    // _tree tracks. Inside brackets, the chain is kept in this call's locals
                    // instead.
                    if (this._nesting < 0) {
                        if (_treeRoot == null) {
                            _treeRoot = operatorNode;
                        } else {
                            _tree.assignRightChild(operatorNode);
                        }
                        _tree = operatorNode;
                    } else {
                        // The first + of this level becomes the level's root; later ones extend
                        // the chain through newValueTree.
                        if (rightValueTree == null) {
                            rightValueTree = operatorNode;
                        } else if (null != newValueTree) {
                            newValueTree.assignRightChild(operatorNode);
                        }
                        newValueTree = operatorNode;
                    }

                }
                else if (isCharAnOpeningComputationBound(ch)){
                    // Raising _nesting before recursing makes the nested call build its chain in
                    // locals.
                    this._nesting++;


                    ch = it.next();
                    // The nested result waits in seftValueTree until a following + or the end of
                    // this level takes it as an operand.
                    seftValueTree = this.createExpressionTree(context,it);

                    this._nesting--;

                }
                else if (isCharAnClosingComputationBound(ch)){
                    // more than one kind of right operand is pending
                    if ((!stringVector.isEmpty() && (null != seftValueTree)) || (!stringVector.isEmpty () && (null != newSepartorNode))|| ((newSepartorNode != null)&&(seftValueTree!=null))){

                        String message = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
                                _mappingString);
                        throw new MatrixException(message);
                    }
                    // case where neither a leftstring or the left char
                    if (stringVector.isEmpty() && (null == seftValueTree) && (null == newSepartorNode)){
                        String message = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
                                _mappingString);
                        throw new MatrixException(message);
                    }

                    // With no + at this level, the bracket holds a single operand: "[A]" yields a
                    // lone leaf A and "[[A+B]]" passes the inner tree through, while a lone quoted
                    // literal is rejected.
                    if(null == newValueTree){

                        if (!stringVector.isEmpty()){

                            ExpressionTree curNode = new ExpressionTree();
                            curNode.assignValue((concatenateStringsInVector(stringVector)).trim());
                            curNode.setIsLeaf(true);

                            rightValueTree = curNode;

                        }
                      else if (null != seftValueTree) {

                            ExpressionTree curNode = seftValueTree;
                            rightValueTree = seftValueTree;

                       }
                        else if(newSepartorNode!=null){
                            String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                             "emxVPLMSynchro.Expression.Error.IndependentSeperator",_mappingString);
                            throw new MatrixException(message);
                        }
                    }
                    else{




                        // Otherwise the pending operand becomes the right child of the last + of
                        // this level, closing the chain.
                        if (!stringVector.isEmpty()) {

                            String resultStr = (concatenateStringsInVector(stringVector)).trim();
                            newValueTree.appendAsRightChild(resultStr);
                            stringVector.clear();
                        }
                        else if (null != seftValueTree) {
                            newValueTree.assignRightChild(seftValueTree);
                            seftValueTree = null;
                        } else if ( null != newSepartorNode){

                            newValueTree.assignRightChild(newSepartorNode);
                            newSepartorNode = null;
                        }
                    }

                    // The level's root goes back to the caller with the iterator still on ], so
                    // the caller's step past it consumes the bracket.
                    return rightValueTree;
                } // end of if (isCharAnClosingComputationBound(ch))

                // Every operator branch that does not return ends here. It moves past the
                // operator, or past the closing quote of a literal, and then skips blanks; DONE
                // compares above space, so the skip loop stops at the end of input.
                ch = it.next();
                if (ch == CharacterIterator.DONE) {
                    break;
                }

                // skip white space to get the next non whitespace char
                while (ch <= ' ') {
                    ch = it.next();
                }

                if (ch == CharacterIterator.DONE) {
                    break;
                }


                continue; //continue to the beginning of the loop
            }
            // skip leading white space of an operand
            if ((ch > ' ') || (strBuffer.length() >= 1)) {
                strBuffer.append(ch);
            }

            ch = it.next();
        } // end of for(char ch =...)

        // Reached at the end of input, at the outermost level or when a [ is never closed; the
        // last operand text is flushed.
        if(strBuffer.length() > 0){
            stringVector.add(strBuffer.toString());
            strBuffer.delete(0,strBuffer.length());
        }

        if(
                (!stringVector.isEmpty() && (null != seftValueTree)) // reg string + mat expr
                ||
                        (!stringVector.isEmpty() && (null != newSepartorNode))// reg string + seaparator
                ||
                        ((null != newSepartorNode) && (null != seftValueTree)) //seperator + mat expr value
        ){
            String message = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
                    _mappingString);
            throw new MatrixException(message);
        }

        // case where neither a leftstring or the left char
        if (stringVector.isEmpty() && (null == seftValueTree) && (null == newSepartorNode)){
            String message = SyncReporter.getMessage(context, VPLMIntegrationConstants.NlsKey.SYN_ERR_EXP_MISS_OP_RIGHT,
                    _mappingString);
            throw new MatrixException(message);
        }


        // When no + was met outside brackets, the single operand becomes the whole tree; for
        // "[A+B]" this is the tree returned by the nested call, stored in both _tree and
        // _treeRoot.
        if (null == _tree) {

            if (!stringVector.isEmpty()) {

                _tree = new ExpressionTree();
                _tree.assignValue(stringVector);
                _treeRoot = _tree;
            } else if (null != seftValueTree) {
                _tree = seftValueTree;
                _treeRoot = seftValueTree;
            }
            else if(newSepartorNode!=null){
                String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Expression.Error.IndependentSeperator",_mappingString);
                throw new MatrixException(message);
            }

        }
        else{

            // Otherwise the last operand closes the outer chain as the right child of the last +
            // node: for "[A]+[B]" the + holds leaf A on the left and leaf B on the right.
            if (!stringVector.isEmpty()){

                String finStr = (concatenateStringsInVector(stringVector)).trim();
                _tree.appendAsRightChild(finStr);
                stringVector.clear();
            }
            else if (null != seftValueTree) {
                _tree.assignRightChild(seftValueTree);
                seftValueTree = null;
            } else if (null != newSepartorNode){
                _tree.assignRightChild(newSepartorNode);
                newSepartorNode = null;
            }

        }
        // _tree, not _treeRoot, is returned; parseExpression discards it, so the root is read from
        // _treeRoot.
        return _tree;
    }



    /**
     * Starts the parse at the first character; the whole result lands in _treeRoot and _tree.
     */
    private void parseExpression(Context context,String expression) throws MatrixException {
        StringCharacterIterator iter = new StringCharacterIterator(expression);

        createExpressionTree(context, iter);


    }

    /**
     * A name containing $$ anywhere is treated as a system property and must then match one of the
     * exact tokens of getSystemAttributeValue; any other name is read as a plain attribute through
     * MQL.
     */
    public static String getBOAttributeValue(Context context, BusinessObject cr, String attibuteName)throws MatrixException {
    String value = null;
        if (attibuteName.indexOf("$$")  > -1){
            VPLMIntegTraceUtil.trace(context,"treating system attr");
            value = getSystemAttributeValue(context, cr, attibuteName);
        }
        else {
            VPLMIntegTraceUtil.trace(context,"treating regular attr");
            value = mqlGetSingleBasicAttribute(context, cr, attibuteName);
        }
        return value;
    }


    /**
     * Runs print bus on the object's id with the selectable attribute[name], both given as $1 and
     * $2 arguments. dump prints only the value, and all newlines are removed from the result,
     * joining a multi-line value onto one line. A failed command raises a MatrixException whose
     * report names the attribute and the object.
     */
    protected static  String mqlGetSingleBasicAttribute(Context context, BusinessObject cr, String attributeName) throws MatrixException{
       String mqlString = null;
        MQLCommand      mqlCmd    = new MQLCommand();

        String format = "print bus $1 select $2 dump;";
        {
            String [] args   = new String[2];
            args[0] = cr.getObjectId(context);
            args[1] = "attribute[" + attributeName +"]";

            boolean         status = mqlCmd.executeCommand(context, format, args);
            if(!status)
            {
                String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Failed.AttrMapping.GetSystemValueFailed",attributeName);
                throw new MatrixException(SyncReporter.buildErrorReportMessage(context, message, cr));
            }
            mqlString = mqlCmd.getResult().replaceAll("\n","");
        }

        return mqlString;
    }

    /**
     * Parse the given date string with the given format and convert it into seconds since the epoch.
     * @param sourceDateUTCDateStr Date of time string
     * @param dateFormat Date or time formatter for operation
     * @return the number of seconds since the epoch, or the given string if it cannot be parsed
     */
    protected static String parseDateFormat(String sourceDateUTCDateStr, SimpleDateFormat dateFormat) {
        // Defaults to the input, so an unparsable string passes through unchanged.
        String modifiedDate = sourceDateUTCDateStr;

        try {
            Date date = dateFormat.parse(sourceDateUTCDateStr);

            if (date == null) {
                return sourceDateUTCDateStr;
            }

            // Milliseconds are divided down to whole seconds with truncation: a parse giving
            // 90,500 ms after the epoch yields "90".
            modifiedDate = Long.toString( date.getTime() / 1000 ) ;

        } catch (ParseException e) {

            // A parse failure is only printed; the caller still receives the original text.
            e.printStackTrace();
        }

        return modifiedDate;
    }


    /**
     * Maps each supported $$ token to one property of the object by exact, case-sensitive match;
     * any other name raises a MatrixException with a report about the object.
     */
    public static String getSystemAttributeValue(Context context, BusinessObject cr, String attibuteName) throws MatrixException{
        String value= null;
        // The format comes from the context and decides how the modification and creation strings
        // are read.
        SimpleDateFormat  df = DateFormatUtil.initDateFormat(context);

        StringList attributeList = null;

        if ("$$Owner$$".equals(attibuteName)) {
            value = cr.getOwner(context).getName();

        } else if ("$$Description$$".equals(attibuteName)) {
            // Types accepted by IRPCNaming.isVPLMType keep their description in the attribute
            // IRPCNaming.ATTRIB_V_DESCRIPTION; other types use the object's own description.
            if( IRPCNaming.isVPLMType(context, cr.getTypeName())) {

                value = cr.getAttributeValues(context, IRPCNaming.ATTRIB_V_DESCRIPTION).getValue();
            }
            else{
                 value = cr.getDescription(context);
            }
        }
        else if ("$$Name$$".equals(attibuteName)) {
            value = cr.getName();


        }
        else if ("$$MarketingName$$".equals(attibuteName)) {
            // Takes the first entry of the values returned for the single attribute "Marketing
            // Name".
            attributeList = new StringList("Marketing Name");
            Attribute attributlVal = (Attribute) cr.getAttributeValues(context,attributeList).get(0);

            value = attributlVal.getValue();


        }
        else if ("$$Modified$$".equals(attibuteName)) {

            // Both date tokens come out as epoch seconds, or as the raw string when it does not
            // match the format.
            value = parseDateFormat (
                    cr.getModified(context),
                    df);
        }
        else if ("$$Originated$$".equals(attibuteName)) {

            value =     parseDateFormat (
                            cr.getCreated(context),
                            df);
        }
        else if ("$$Vault$$".equals(attibuteName)) {
            value = cr.getVault();

        }
        else if ("$$Policy$$".equals(attibuteName)) {
            value = cr.getPolicy(context).getName();
        }

        else if ("$$Revision$$".equals(attibuteName)) {
            value = cr.getRevision();
        }
        else if ("$$Organization$$".equals(attibuteName)) {
            // Organization, project and current state are all read through DomainObject.getInfo,
            // with the selectables "organization", "project" and "current".
            value = new DomainObject(cr).getInfo(context, "organization");
        }
        else if ("$$Project$$".equals(attibuteName)) {
            value = new DomainObject(cr).getInfo(context, "project");
        }
        else if ("$$ObjectId$$".equals(attibuteName)) {
            value = cr.getObjectId(context);
        }
        else if ("$$CriterionStatus$$".equals(attibuteName)) {
            DomainObject domObject = new DomainObject(cr);
            value  = domObject.getInfo(context, "current");
        }
        else if ("$$Type$$".equals(attibuteName)) {
            value = cr.getTypeName();
        }
        else{
            String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                    "emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr",attibuteName);
            throw new MatrixException(SyncReporter.buildErrorReportMessage(context, message, cr));

        }

        return value;
    }

    /**
     * Runs mod bus with the object's id, a field name and the new value as $1 to $3; on failure,
     * the report appends the MQL error text to the resolved message.
     */
    public static void mqlSetSingleBasicAttribute(Context context, BusinessObject cr, String attributeName , String newVal) throws MatrixException{

        MQLCommand      mqlCmd    = new MQLCommand();

        String format = "mod bus $1 $2 $3";
        {
            String [] args   = new String[3];
            args[0] = cr.getObjectId(context);
            args[1] = attributeName;
            args[2] = newVal;

            boolean         status = mqlCmd.executeCommand(context, format, args);
            if(!status)
            {
                String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                        "emxVPLMSynchro.Failed.AttrMapping.SetSystemValueFailed",attributeName);
                throw new MatrixException(SyncReporter.buildErrorReportMessage(context, message + mqlCmd.getError(), cr));
            }
        }
        return;
    }


    /**
     * Supports a smaller set than getSystemAttributeValue: owner, name, organization, project and
     * description, with every other token raising a MatrixException. The value passed in is
     * returned unchanged.
     */
    public static  String setSystemAttributeValue(Context context,BusinessObject cr, String sysAttr, String value) throws MatrixException{

        DateFormatUtil.initDateFormat(context);
        if ("$$Owner$$".equals(sysAttr)) {
            cr.setOwner(context, value);
        }
        else if ("$$Name$$".equals(sysAttr)) {
             mqlSetSingleBasicAttribute(context, cr, "Name", value);
        }
        else if ("$$Organization$$".equals(sysAttr)) {
                mqlSetSingleBasicAttribute(context, cr, "organization", value);
        }
        else if ("$$Project$$".equals(sysAttr)) {
                    mqlSetSingleBasicAttribute(context, cr, "project", value);
        }
        else if ("$$Description$$".equals(sysAttr)) {

            // check for illegal javascript characters


            String badChars = FrameworkProperties.getProperty(context, "emxFramework.Javascript.BadChars");
            // When the framework defines a bad-character set, each non-whitespace character of the
            // new description is checked against it, and the first hit aborts before anything is
            // written; with no set configured, the description is stored as given.
            if ( badChars != null && ! badChars.isEmpty() )
            {
                for (int i = 0; i < value.length(); i++ )
                {
                    char c = value.charAt(i);
                    if ( ! Character.isWhitespace(c) )
                    {
                        if ( badChars.indexOf(c) > -1)
                        {
                            throw new MatrixException(SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                                    "emxVPLMSynchro.Failed.InvalidCharInDesp",badChars,cr.getName() + ' ' + cr.getRevision()));
                        }
                    }
                }
                cr.setDescription(context, value);
            }
            else {
                cr.setDescription(context, value);
            }

        }
        else{
            String message = SyncReporter.getMessage(context, "emxVPLMSynchroStringResource",
                    "emxVPLMSynchro.Failed.AttrMapping.BadSystemAttr",sysAttr);
            throw new MatrixException(SyncReporter.buildErrorReportMessage(context, message, cr));
        }

        return value;

    }

    /**
     * Evaluates bottom-up: an inner node concatenates the results of its left and right subtrees,
     * a separator leaf yields its literal, and any other leaf yields contextMap's value for its
     * name. For +(A,+("-",B)) with A mapped to "x" and B to "y", the result is "x-y". A name
     * absent from the map contributes the text "null", since "" + null gives that string.
     */
    protected  String analyseExpressionTree(ExpressionTree tree, Map<String, String> contextMap){
        String result = null;


        boolean      isLeaf = tree.isLeaf();

        if(!isLeaf){
            String fatherExpression = null;
                fatherExpression = analyseExpressionTree(tree.getLeftChild(), contextMap);
            String childExpression = null;
                childExpression = analyseExpressionTree(tree.getRightChild(), contextMap);
            // Only the first character of the node value is checked; the parser here creates
            // operator nodes only for +, and any other value leaves result null.
            char   expressionType = ((String)(tree.getValue())).charAt(0);
            if ('+' == expressionType)
                result = add(fatherExpression, childExpression);

        }
        else{
           String key = (String)(tree.getValue());
            if (tree.isSeperator())
            {
                result=key;
            }
            else
                result = "" + contextMap.get(key);

        }
        return result;
    }

    /**
     * Concatenates the two strings in order, left operand first.
     */
    private static String add(String s1, String s2){

        StringBuffer buf = new StringBuffer(s1);
        buf.append(s2);
        return buf.toString();
    }
}
