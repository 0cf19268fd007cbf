/*
 * Classifies and rewrites equation text for graphing and solving. Letter scans, bracket matching
 * and splitting at a relation sign are done here in Java. Term splitting, adding, coefficient
 * extraction, counting and numeric evaluation are sent to MainActivity.calculate as a command
 * string with an "AUXn_" prefix, and its text reply is parsed. The curve tests share one pipeline:
 * require exactly the letters x and y, split into terms, reject terms by per-letter counts from
 * countChar, then sum the squared-term coefficients and compare their numeric values. The
 * *WithParam variants delete one extra letter from the text and then run the matching test; the
 * class keeps no state.
 */
package eu.dorderex.DordeRexLite;

import java.util.Arrays;
import java.util.Vector;

public class ExpressionUtils {

	/**
	 * Needs exactly three distinct lowercase letters. Each one other than x or y has every
	 * occurrence deleted from the text, so "a*x^2-y^2-1" is tested as "*x^2-y^2-1" by isHyperbola.
	 */
	public static boolean isHyperbolaWithParam(String s){
		Vector<String> variables = extractVariables(s);
		if(variables.size()!=3)
			return false;
		String expr = s;
		// Walks backwards so that remove(i) cannot shift an entry that has not been visited yet.
		for(int i = variables.size()-1;i>-1;i--)
			if(!variables.get(i).equals("x") && !variables.get(i).equals("y")){
				expr = replaceText(expr, variables.get(i), "");
				variables.remove(i);
			}
		// Only two letters remain when both x and y were among the three.
		if(variables.size()!=2)
			return false;
		return isHyperbola(expr);
	}


	/**
	 * Returns [constant, coefficient] for an expression that is linear in a single letter other
	 * than x and y. It returns an empty vector when there is not exactly one such letter, when a
	 * term holds that letter more than once, or when either sum lacks a letter.
	 */
	public static Vector<String> splitConstantAndCoefficient(String expression){
		String constant = "0";
		String coefficient = "0";
		// Deletes x and y first, so the only letter left to find is the parameter.
		String term = replaceText(replaceText(expression, "x", ""),"y","");
		Vector<String> variables = extractVariables(term);
		
		if(variables.size()!=1)
			return new Vector<String>();
		String var = variables.get(0);
		Vector<String> terms = parseTerms(expression);
		for (int i = 0; i<terms.size();i++){
			// A term with the parameter adds its extracted coefficient to the coefficient sum, and
			// any other term is added to the constant sum; each sum starts at "0".
			if(terms.get(i).contains(var))
				if(countChar(terms.get(i), var.charAt(0))>1)
					return new Vector<String>();
				else
					coefficient = addTerms(coefficient,extractCoefficient(terms.get(i),var));
			else
				constant = addTerms(constant,terms.get(i));
		}
		// Drops a leading '+' from the sums that addTerms builds.
		if(constant.charAt(0)=='+') constant = constant.substring(1,constant.length());
		if(coefficient.charAt(0)=='+') coefficient = coefficient.substring(1,coefficient.length());
		// Both parts must still hold a letter, such as the x or y left in them; otherwise the
		// split is rejected.
		if(!hasLetters(constant) || !hasLetters(coefficient))
			return new Vector<String>();
		return new Vector<String>(Arrays.asList(constant,coefficient));
	}

	/**
	 * Returns false only when the reply is exactly the text "0"; any other reply counts as
	 * nonzero.
	 */
	public static boolean hasNonZeroValue(String expression){
		String aux = MainActivity.calculate("AUX18_"+expression);
		if(aux.equals("0"))
			return false;
		return true;
	}

	public static boolean hasNonZeroRoot(String expression){
		String aux = MainActivity.calculate("AUX19_"+expression);
		if(aux.equals("0"))
			return false;
		return true;
	}


	/**
	 * The reply is split on '!' and each piece is parsed; a piece that is not a number makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	public static Vector<Double> parseDoubleList(String list){
		String aux = MainActivity.calculate("AUX22_"+list);
		String[] aux1 = aux.split("!");
		Vector<Double> result = new Vector<Double>();
		for(int i = 0; i < aux1.length;i++)
			result.add(Double.parseDouble(aux1[i]));
		return result;
	}

	public static String formatValue(String value){
		return 	MainActivity.calculate("AUX28_"+value);
	}
	
	/**
	 * Reads the second field of a tag made by buildTag. For "\a\b@" it cuts through the first
	 * backslash to get "a\b@", then through the second to get "b@". It then turns the final '@'
	 * into a space and deletes all spaces, giving "b".
	 */
	public static String getTrailingSegment(String tag){
		String tag2 = tag.substring(tag.indexOf('\\')+1,tag.length());
		tag2 = tag2.substring(tag2.indexOf('\\')+1,tag2.length());
		tag2 = replaceCharAt(tag2,tag2.length()-1,' ');
		return replaceText(tag2, " ", "");
	}

	/**
	 * Expects a leading backslash as in buildTag output: "\a\b@" becomes "a\b@" and is cut at the
	 * next backslash, giving "a".
	 */
	public static String getFirstSegment(String tag){
		String tag2 = tag.substring(1,tag.length());
		return tag2.substring(0,tag2.indexOf('\\'));
	}

	/**
	 * Backslashes are taken in pairs: the first of each pair becomes '(' and the second is kept.
	 * Then every '@' becomes ')', so "\a\b@" becomes "(a\b)".
	 */
	public static String rewriteBackslashes(String expression){
		for(int i = 0;i<expression.length();i++){
			if(expression.charAt(i)=='\\'){
				expression = replaceCharAt(expression, i, '(');
				// skip ahead to the next backslash, which is left unchanged
				for(int j = i+1;j<expression.length();j++){
					if(expression.charAt(j)=='\\'){
						// Moves i onto the kept backslash, so the outer loop's i++ starts after it
						// and the next backslash opens a new pair.
						i = j;
						break;
					}
				}
			}
		}
		expression = replaceText(expression,"@",")");
		return expression;
	}

	/**
	 * Deletes function names so their letters are not counted as variables by extractVariables;
	 * every occurrence is removed, even inside other words.
	 */
	public static String removeFunctionNames(String expression){
		String expr = replaceText(expression,"abs","");
		expr = replaceText(expr,"sin","");
		expr = replaceText(expr,"cos","");
		expr = replaceText(expr,"tan","");
		expr = replaceText(expr,"exp","");
		expr = replaceText(expr,"log","");
		expr = replaceText(expr,"ln","");
		return expr;
	}

	public static boolean hasSingleParameter(String expression) {
		// Function names and every 'p' are removed before the letters are counted, so neither can
		// count toward the three letters.
		Vector<String> variables = extractVariables(replaceText(removeFunctionNames(expression),"p",""));
		if(variables.size() != 3)
			return false;
		int nVars = 0;
		for(int i = variables.size()-1;i>-1;i--){
			if(!variables.get(i).equals("x") && !variables.get(i).equals("y")){
				variables.remove(i);
				nVars++;
			}
		}
		// The three letters must be x, y and exactly one other.
		if(variables.size() != 2 || nVars != 1)
			return false;
		return true;
	}

	/**
	 * Accepts only "(A):(B)" where B's ')' is the last character, the text has one distinct letter
	 * and no backslash. It also rejects the form when A or B holds '(', '*' or "//".
	 */
	public static boolean isParenthesizedRatio(String s){
		if(s.contains("\\"))
			return false;
		Vector<String> variables = extractVariables(s);
		if(variables.size()!=1)
			return false;
		int pos = -1;
		if(!s.contains(":"))
			return false;
		if(s.charAt(0)=='(')
			pos = findClosingParen(0,s);
		else return false;
		// The bounds check keeps charAt from going past the end when the first ')' is at or near
		// the end of the string.
		if((pos+2)<s.length() && s.charAt(pos+1) == ':' && s.charAt(pos+2) == '('){
			if(findClosingParen(pos+2,s)+1!=s.length())
				return false;
			// Removes the four outer brackets in steps: the last ')', then B's '(', then A's ')',
			// then A's '('. For "(x+1):(x-2)" with pos 4, the result is "x+1:x-2".
			String aux = s.substring(0,s.length()-1);
			aux = aux.substring(0,pos+2)+aux.substring(pos+3,aux.length());
			aux = aux.substring(0,pos)+aux.substring(pos+1,aux.length());
			aux = aux.substring(1,aux.length());
			if(aux.contains("(")||aux.contains("*")||aux.contains("//"))
				return false;
			return true;
		}
		return false;
	}
	

	/**
	 * Also requires the second parenthesised part to have exactly two terms and a letter, and
	 * substituting its first letter must leave no letters. For "(x+1):(x-2)" that part is "x-2".
	 */
	public static boolean isRatioOfTwoTerms(String expression){
		if(!isParenthesizedRatio(expression))
			return false;
		// The +3 skips A's ')', the ':' and B's '(', and length()-1 drops B's final ')'.
		String divisor = expression.substring(findClosingParen(0,expression)+3,expression.length()-1);
		Vector<String> terms = parseTerms(divisor);
		if(terms.size()!=2)
			return false;
		Vector<String> variables = extractVariables(divisor);
		// Substituting the first letter of the divisor must leave text with no letters.
		if(variables.isEmpty() || hasLetters(substituteVariable(divisor,variables.get(0))))
			return false;
		return true;
	}
	

	// returns parenIndex when no matching ')' is found
	private static int findClosingParen(int parenIndex, String s){
		int closingParen = parenIndex;
		for(int i = parenIndex+1; i < s.length(); i++){
			if(s.charAt(i)=='('){
				// A nested '(' jumps i to its own match so an inner ')' is not taken. For
				// "(a(b)c)" from 0, the call at index 2 returns 4, then index 6 is returned.
				i = findClosingParen(i,s);
			}
			else if(s.charAt(i)==')'){
				closingParen = i;
				break;
			}
		}
		return closingParen;
	}
	

	public static int countChar(String expression, char c) {
		// The character goes directly after the prefix, before the expression. parseInt throws if
		// the reply is not an integer.
		String aux = MainActivity.calculate("AUX4_" + c + expression);
		return Integer.parseInt(aux);
	}

	/**
	 * pos must be inside the string, or the array write throws.
	 */
	private static String replaceCharAt(String s, int pos, char c){
		char[] ca = s.toCharArray();
		ca[pos] = c;
		return String.valueOf(ca);
	}

	public static String addTerms(String expression1, String expression2) {
		return MainActivity.calculate("AUX5_"+expression1+"_"+expression2);
	}

	public static String replaceText(String input, String pattern, String replacement) {
		// Replaces every literal occurrence; the pattern is not a regular expression.
		return input.replace(pattern, replacement);
	}

	public static String normalizeExpression(String expression, boolean reduced, int distributeDepth) {
		return MainActivity.calculate("AUX11_"+expression);
	}

	/**
	 * With reduced set it uses parseTerms; otherwise the AUX32 reply is split on single spaces, so
	 * doubled spaces give empty terms.
	 */
	public static Vector<String> splitTerms(String expression, boolean reduced) {
		Vector<String> terms;
		if(reduced)
			terms = parseTerms(expression);
		else	{
			String aux = MainActivity.calculate("AUX32_"+expression);
			terms = new Vector<String>();
			String[] auxs = aux.split(" ");
			for(int i = 0; i<auxs.length; i++)
				terms.add(auxs[i]);
		}
		return terms;
	}

	/**
	 * False when any substitution value mentions y or the expression holds "y^"; otherwise true.
	 */
	public static boolean isExplicitFunction(GraphActivity.Equation equation) {
		int i;
		for(i = 0; i < equation.substitutions.size();i++)
			if(equation.substitutions.get(i).value.contains("y"))
				return false;
		if(equation.expression.contains("y^"))
			return false;
		return true;
	}

	public static boolean hasComment(String function) {
		if(function.contains("//"))
			return true;
		return false;
	}

	public static String extractCoefficient(String expression, String variable) {
		return MainActivity.calculate("AUX6_"+expression+"_"+variable);
	}

	public static boolean hasEquals(String function) {
		if(function.contains("="))
			return true;
		return false;
	}

	public static String multiplyExpressions(String expression1, String expression2) {
		return MainActivity.calculate("AUX12_"+expression1+"_"+expression2);
	}

	public static boolean hasInequality(String function) {
		if(function.contains(">")||function.contains("<"))
			return true;
		return false;
	}

	public static String divideExpressions(String expression1, String expression2) {
		return MainActivity.calculate("AUX13_"+expression1+"_"+expression2);
	}

	/**
	 * A space or a 'K' anywhere in the text marks a system.
	 */
	public static boolean isSystem(String expression) {
		if(expression.contains(" ")||expression.contains("K"))
			return true;
		return false;
	}

	public static String raiseToPower(String expression1, String expression2) {
		return MainActivity.calculate("AUX16_"+expression1+"_"+expression2);
	}

	/**
	 * Collects 'a' to 'z' (0x61 to 0x7a) in order of first appearance with no duplicates, so
	 * "y+2x+y" gives [y, x]. Letters of function names count too.
	 */
	public static Vector<String> extractVariables(String expression) {
		Vector<String> variables = new Vector<String>();
		for(int i = 0; i < expression.length(); i++){
			if(expression.charAt(i)>0x0060 && expression.charAt(i)<0x007b){
				boolean found = false;
				for(int j = 0;j<variables.size();j++){
					if(variables.get(j).equals(expression.substring(i, i+1))){
						found = true;
						break;
					}
				}
				if(!found)
					variables.add(expression.substring(i, i+1));
			}
		}
		return variables;
	}

	/**
	 * Returns the text before the first '=', '>' or '<', or "" when there is none.
	 */
	public static String getLeftSide(String equation) {
		int i;
		for(i = 0; i < equation.length(); i++)
			if(equation.charAt(i)=='='||equation.charAt(i)=='>' || equation.charAt(i)=='<')
				return equation.substring(0, i);
		return "";
	}

	/**
	 * Produces the "\first\second@" form that getFirstSegment, getTrailingSegment and
	 * rewriteBackslashes read back.
	 */
	public static String buildTag(String str1, String str2) {
		return "\\" + str1 + "\\" + str2 + "@";
	}

	/**
	 * Skips a two-character relation such as ">=" or "==", so "x>=3" and "x=3" both give "3".
	 * Returns "" when no relation sign is present.
	 */
	public static String getRightSide(String equation) {
		int i;
		for(i = 0; i < equation.length(); i++)
			if(equation.charAt(i)=='='|| equation.charAt(i)=='>' || equation.charAt(i)=='<')
				if(i<equation.length()-1 && (equation.charAt(i+1)=='>' || equation.charAt(i+1)=='<' || equation.charAt(i+1)=='=')){
					i = i + 2;
					return equation.substring(i, equation.length());
				}
				else{
					i = i + 1;
					return equation.substring(i, equation.length());
				}
		return "";
	}

	public static String scaleExpression(String expression, String factor) {
		return MainActivity.calculate("AUX23_"+expression+"_"+factor);
	}

	public static String substituteVariable(String expression, String variable) {
		return MainActivity.calculate("AUX24_"+expression+"_"+variable);
	}

	/**
	 * True when the text holds no letter, so "5", "(1)/(2)" and "" are numeric.
	 */
	public static boolean isNumeric(String expression) {
		return !hasLetters(expression);
	}

	public static boolean hasLetters(String expression) {
		boolean result = false;
		for(int i = 0; i<expression.length();i++){
			if(expression.charAt(i)>='a' && expression.charAt(i)<='z'){
				result = true;
				break;
			}
		}
		return result;
	}

	public static Vector<String> parseTerms(String expression) {
		String aux = MainActivity.calculate("AUX3_"+expression);
		Vector<String> terms = new Vector<String>();
		String[] auxs = aux.split(" ");
		for(int i = 0; i<auxs.length; i++)
			terms.add(auxs[i]);
		return terms;
	}

	/**
	 * Only the exact replies "nan" and "inf" are mapped; any other non-numeric reply makes
	 * parseDouble throw.
	 */
	public static double parseDoubleValue(String expression) {
		String  value = MainActivity.calculate("AUX7_"+expression);
		if(value.equals("nan"))
			return Double.NaN;
		if(value.equals("inf"))
			return Double.POSITIVE_INFINITY;
		return Double.parseDouble(value);
	}

	public static String expandExpression(String expression) {
		return MainActivity.calculate("AUX10_"+expression);
	}

	/**
	 * Allows only x, only y, or exactly x and y. No term may count a letter more than once, and
	 * with two letters no term may hold both, so "2x+3y-1" passes and "xy+1" fails.
	 */
	public static boolean isLinearEquation(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() > 2 || variables.size()==0)
			return false;
		Vector<String> terms = splitTerms(expression, false);
		if(variables.size() == 2 && ((variables.get(0).equals("x") && variables.get(1).equals("y")) || (variables.get(0).equals("y") && variables.get(1).equals("x")))){
			for (int i = 0; i<terms.size();i++)
				if(countChar(terms.get(i), 'y')>1 || countChar(terms.get(i), 'x')>1 || (terms.get(i).contains("x") && terms.get(i).contains("y")))
					return false;
			return true;
		}
		if(variables.size() == 1){
			if(variables.get(0).equals("x")){
				for (int i = 0; i<terms.size();i++)
					if(countChar(terms.get(i), 'x')>1)
						return false;
				return true;
			}
			if(variables.get(0).equals("y")){
				for (int i = 0; i<terms.size();i++)
					if(countChar(terms.get(i), 'y')>1)
						return false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Terms may count each letter at most twice and may not mix x and y. The exclusive-or needs a
	 * count of 2 for exactly one of the two letters.
	 */
	public static boolean isParabola(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() != 2 || !((variables.get(0).equals("x") && variables.get(1).equals("y")) || (variables.get(0).equals("y") && variables.get(1).equals("x"))))
			return false;
		Vector<String> terms = splitTerms(expression,false);
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')>2 || countChar(terms.get(i), 'x')>2 || (terms.get(i).contains("x") && terms.get(i).contains("y")))
				return false;
		boolean poly2X = false;
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'x')==2){
				poly2X = true;
				break;
			}
		boolean poly2Y = false;
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')==2){
				poly2Y = true;
				break;
			}
		return poly2X ^ poly2Y;
	}

	
	/**
	 * After the same term checks as isParabola, the x^2 and y^2 coefficients are summed
	 * separately. Both sums must be nonzero and numerically equal.
	 */
	public static boolean isCircle(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() != 2 || !((variables.get(0).equals("x") && variables.get(1).equals("y")) || (variables.get(0).equals("y") && variables.get(1).equals("x"))))
			return false;
		Vector<String> terms = splitTerms(expression,false);
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')>2 || countChar(terms.get(i), 'x')>2 || (terms.get(i).contains("x") && terms.get(i).contains("y")))
				return false;
		
		String poly2X = "0";
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'x')==2)
				poly2X = addTerms(poly2X,extractCoefficient(terms.get(i), "x^2"));
		String poly2Y = "0";
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')==2)
				poly2Y = addTerms(poly2Y,extractCoefficient(terms.get(i), "y^2"));
		// A sum still equal to the text "0" means no squared term was found for that letter.
		if(poly2X.equals("0") || poly2Y.equals("0"))
			return false;
		double a = parseDoubleValue(poly2X);
		double b = parseDoubleValue(poly2Y);
		if(a - b == 0)
			return true;
		return false;
	}

	/**
	 * Both squared sums must be nonzero, differ, and share a sign: 4 and 9 pass, 4 and -9 fail,
	 * and 4 and 4 are left to isCircle.
	 */
	public static boolean isEllipse(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() != 2 || !((variables.get(0).equals("x") && variables.get(1).equals("y")) || (variables.get(0).equals("y") && variables.get(1).equals("x"))))
			return false;
		Vector<String> terms = splitTerms(expression,false);
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')>2 || countChar(terms.get(i), 'x')>2 || (terms.get(i).contains("x") && terms.get(i).contains("y")))
				return false;
		
		String poly2X = "0";
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'x')==2)
				poly2X = addTerms(poly2X,extractCoefficient(terms.get(i), "x^2"));
		String poly2Y = "0";
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')==2)
				poly2Y = addTerms(poly2Y,extractCoefficient(terms.get(i), "y^2"));
		if(poly2X.equals("0") || poly2Y.equals("0"))
			return false;
		double valueX = parseDoubleValue(poly2X);
		double valueY = parseDoubleValue(poly2Y);
		double difference = valueX - valueY;
		if(!(difference == 0) && valueX * valueY>0)
			return true;
		return false;
	}

	/**
	 * The squared sums must have opposite signs and at least one term must hold no letter.
	 * "x^2-y^2-1" gives 1·(-1) < 0 with constant "-1", so it is true; "x^2-y^2" is false.
	 */
	public static boolean isHyperbola(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() != 2 || !((variables.get(0).equals("x") && variables.get(1).equals("y")) || (variables.get(0).equals("y") && variables.get(1).equals("x"))))
			return false;
		Vector<String> terms = splitTerms(expression,false);
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')>2 || countChar(terms.get(i), 'x')>2 || (terms.get(i).contains("x") && terms.get(i).contains("y")))
				return false;
		
		String poly2X = "0";
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'x')==2)
				poly2X = addTerms(poly2X,extractCoefficient(terms.get(i), "x^2"));
		String poly2Y = "0";
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')==2)
				poly2Y = addTerms(poly2Y,extractCoefficient(terms.get(i), "y^2"));
		boolean constantTerm = false;
		for (int i = 0; i<terms.size();i++)
			if(!hasLetters(terms.get(i)))
				constantTerm = true;
		if(poly2X.equals("0") || poly2Y.equals("0"))
			return false;
		double product = parseDoubleValue(poly2X) * parseDoubleValue(poly2Y);
		if(product < 0)
			return constantTerm;
		return false;
	}

	/**
	 * Only requires the letters x and y and no term counting y more than once; x is not limited.
	 */
	public static boolean isSimpleParabola(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() != 2 || !((variables.get(0).equals("x") && variables.get(1).equals("y")) || (variables.get(0).equals("y") && variables.get(1).equals("x"))))
			return false;
		Vector<String> terms = splitTerms(expression,false);
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')>1)
				return false;
		return true;
	}

	/**
	 * Per term the x and y counts together may not exceed 2. The text must also literally contain
	 * "xy", "yx", "x^2" or "y^2".
	 */
	public static boolean isQuadraticForm(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() != 2 || !((variables.get(0).equals("x") && variables.get(1).equals("y")) || (variables.get(0).equals("y") && variables.get(1).equals("x"))))
			return false;
		Vector<String> terms = splitTerms(expression,false);
		for (int i = 0; i<terms.size();i++)
			if(countChar(terms.get(i), 'y')+countChar(terms.get(i), 'x')>2 )
				return false;
		if(!expression.contains("xy") && !expression.contains("x^2") && !expression.contains("y^2") && !expression.contains("yx"))
			return false;
		return true;
	}

	/**
	 * Needs an "xy" and no "xy^2", with at least two terms. After the xy terms are removed, a rest
	 * with no letters is accepted at once, as in "xy-1". Otherwise the remaining terms are summed
	 * and must pass isLinearEquation.
	 */
	public static boolean isXYHyperbola(String expression) {
		if(hasComment(expression))
			expression = stripComment(expression);
		if(!expression.contains("xy") || expression.contains("xy^2"))
			return false;
		Vector<String> terms = splitTerms(expression,false);
		if(terms.size()<2)
			return false;
		int i;
		boolean linearTerm = false;
		// Drops xy terms. linearTerm is set when a remaining term has any letter.
		for(i = terms.size()-1;i>-1;i--){
			if(terms.get(i).contains("xy")){
				terms.remove(i);
				continue;
			}
			if(hasLetters(terms.get(i)))
				linearTerm = true;
		}
		if(terms.size()==0)
			return false;
		if(!linearTerm)
			return true;
		String polynomial = "";
		for(i = 0;i < terms.size();i++){
			polynomial = addTerms(polynomial, terms.get(i));
		}
		return isLinearEquation(polynomial);
	}

	/**
	 * True when there are three distinct letters and x and y are two of them.
	 */
	public static boolean isPencil(String expression) {
		Vector<String> variables = extractVariables(expression);
		if(variables.size() != 3)
			return false;
		for(int i = variables.size()-1; i > -1; i--)
			if(!variables.get(i).equals("x") && !variables.get(i).contains("y"))
				variables.remove(i);
		if(variables.size() != 2)
			return false;
		return true;
	}

	/**
	 * Every term may hold at most two distinct letters. A term with one letter may count x or y at
	 * most four times.
	 */
	public static boolean isValidPolynomial(String expression) {
		Vector<String> terms = parseTerms(expression); 
		for(int i = 0;i<terms.size();i++){
			Vector<String> variables = extractVariables(terms.get(i));
			if(variables.size()>2 || (variables.size()==1 && (countChar(terms.get(i), 'x')>4 || countChar(terms.get(i), 'y')>4)))
				return false;
		}
		return true;
	}

	/**
	 * The text must contain "//" (see hasComment); otherwise indexOf gives -1 and substring
	 * throws.
	 */
	public static String stripComment(String expression) {
		return expression.substring(0, expression.indexOf("//"));
	}

	/**
	 * Same letter stripping as isHyperbolaWithParam, followed by isLinearEquation.
	 */
	public static boolean isLinearWithParam(String s) {
		Vector<String> variables = extractVariables(s);
		if(variables.size()!=3)
			return false;
		String expr = s;
		for(int i = variables.size()-1;i>-1;i--)
			if(!variables.get(i).equals("x") && !variables.get(i).equals("y")){
				expr = replaceText(expr, variables.get(i), "");
				variables.remove(i);
			}
		if(variables.size()!=2)
			return false;
		return isLinearEquation(expr);
	}

	/**
	 * Same letter stripping as isHyperbolaWithParam, followed by isParabola.
	 */
	public static boolean isParabolaWithParam(String s) {
		Vector<String> variables = extractVariables(s);
		if(variables.size()!=3)
			return false;
		String expr = s;
		for(int i = variables.size()-1;i>-1;i--)
			if(!variables.get(i).equals("x") && !variables.get(i).equals("y")){
				expr = replaceText(expr, variables.get(i), "");
				variables.remove(i);
			}
		if(variables.size()!=2)
			return false;
		return isParabola(expr);
	}

	/**
	 * Same letter stripping as isHyperbolaWithParam, followed by isCircle.
	 */
	public static boolean isCircleWithParam(String s) {
		Vector<String> variables = extractVariables(s);
		if(variables.size()!=3)
			return false;
		String expr = s;
		for(int i = variables.size()-1;i>-1;i--)
			if(!variables.get(i).equals("x") && !variables.get(i).equals("y")){
				expr = replaceText(expr, variables.get(i), "");
				variables.remove(i);
			}
		if(variables.size()!=2)
			return false;
		return isCircle(expr);
	}

	/**
	 * Same letter stripping as isHyperbolaWithParam, followed by isEllipse.
	 */
	public static boolean isEllipseWithParam(String s) {
		Vector<String> variables = extractVariables(s);
		if(variables.size()!=3)
			return false;
		String expr = s;
		for(int i = variables.size()-1;i>-1;i--)
			if(!variables.get(i).equals("x") && !variables.get(i).equals("y")){
				expr = replaceText(expr, variables.get(i), "");
				variables.remove(i);
			}
		if(variables.size()!=2)
			return false;
		return isEllipse(expr);
	}
	
}
