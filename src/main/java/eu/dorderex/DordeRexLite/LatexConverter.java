/*
 * Converts a color-annotated math input into a LaTeX string in two stages: processColorSpans and
 * toLatexExpressions rewrite the styled text into a flat intermediate notation, and formatLatex
 * renders that notation as colored LaTeX markup. Colors carry the structure. Green runs become '^'
 * exponents, and red characters start function or root groups, which are rewritten as
 * \tag\(inner)@: a backslash on each side of the tag name, and '@' closing the group. Colors come
 * from ForegroundColorSpans on the builder or, while a nested group is processed, from the shared
 * static charColors list, which is swapped with setColorList and must be restored afterwards.
 * Single placeholder letters such as K, W, $, %, A, B and U stand in for spacing, pi, comparison
 * signs and subscripts until the end of formatLatex, and toLatex chains the stages.
 */
package eu.dorderex.DordeRexLite;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;

public class LatexConverter {

    /**
     * Per-character colors, indexed like the text being processed; when it is empty, colorAt reads
     * the builder's spans instead. The field is static and shared, so a nested processColorSpans
     * call installs the inner group's colors and the caller puts its own list back afterwards.
     * While the list has entries, every insertion and deletion made to the text is mirrored here
     * so positions keep matching.
     */
    static ArrayList<Integer> charColors;

    static{
        // Starts empty, so a top-level call reads colors from spans until a list is installed
        // through setColorList.
        charColors = new ArrayList<Integer>();
    }

    /**
     * Returns the index of the parenthesis that matches the one at position, scanning forward from
     * '(' or backward from ')'. Nested pairs are skipped by recursing, and the scan resumes after
     * the inner match. If there is no match, or the character is not a parenthesis, position
     * itself is returned. Example: in "(a(b)c)" from 0, the '(' at 2 resolves to 4, the scan
     * resumes at 5 and returns 6.
     */
    public static int findMatchingParen(int position, String text){
        if(text.charAt(position) == '('){
            for(int i = position+1;i<text.length();i++){
                // A nested '(' is jumped over as one unit; if it has no match, the recursion
                // returns its own index and the scan simply continues after it.
                if(text.charAt(i) == '(')
                    i = findMatchingParen(i,text);
                else if(text.charAt(i) == ')')
                    return i;
            }
        }
        else if(text.charAt(position) == ')'){
            // Mirror image of the forward scan: walking left, a nested ')' is skipped by first
            // finding its '('.
            for(int i = position-1;i>=0;i--){
                if(text.charAt(i) == ')')
                    i = findMatchingParen(i,text);
                else if(text.charAt(i) == '(')
                    return i;
            }
        }
        return position;
    }

    /**
     * Color of the character at sign_index. It comes from the installed charColors list when that
     * list has entries; otherwise it is the first ForegroundColorSpan found between sign_index and
     * the next span boundary. On the span path, every character read needs a foreground span,
     * because fgcs[0] is taken without a length check.
     */
    public static int colorAt(SpannableStringBuilder sb, int sign_index){
        if(charColors.size() == 0) {
            ForegroundColorSpan fgcs[] = sb.getSpans(sign_index, sb.nextSpanTransition(sign_index, sb.length(), ForegroundColorSpan.class), ForegroundColorSpan.class);
            return fgcs[0].getForegroundColor();
        }
        return charColors.get(sign_index);
    }
    /**
     * Rewrites the colored text in three passes. Green runs become '^' exponents; the radical and
     * dot symbols become 'v' and '*'; red-started groups become \tag\(inner)@, with their inner
     * text processed recursively. It edits the builder it receives and may return a different
     * builder, so callers must use the return value rather than their own reference.
     */
    public static SpannableStringBuilder processColorSpans(SpannableStringBuilder sb){
        // A single trailing space is dropped before any index is read. The builder must not be
        // empty here, because charAt(length-1) is read unconditionally.
        if(sb.charAt(sb.length()-1) == ' '){
            sb = sb.delete(sb.length()-1,sb.length());
        }
        for(int i = 0; i < sb.length(); i++){
            // Only the first character of a green run starts a rewrite, so a run such as "23"
            // produces one exponent, not two.
            if(colorAt(sb, i) == Color.GREEN && !(colorAt(sb, i - 1) == Color.GREEN)){
                int move_until = 0;
                // Finds the end of the run, which is the first non-green index after i. j starts
                // at i+1, so a real end is never 0; a value of 0 below therefore means the run
                // reaches the end of the text.
                for(int j = i+1; j < sb.length(); j++){
                    if(!(colorAt(sb, j) == Color.GREEN)){
                        move_until = j;
                        break;
                    }
                }
                if(move_until == 0){
                    move_until = sb.length();
                }
                // exp is the run's text. For example, "x2" with a green '2' gives i=1,
                // move_until=2 and exp="2".
                String exp = sb.toString().substring(i,move_until);
                boolean neg = false;
                // A negative exponent is wrapped in parentheses so the minus stays with it. The
                // two added characters get list entries, inserted at move_until first so that
                // index i is still correct for the second insert.
                if(exp.charAt(0) == '-'){
                    exp = "("+exp+")";
                    if(charColors.size() > 0){
                        charColors.add(move_until,Color.BLUE);
                        charColors.add(i,Color.BLUE);
                    }
                    neg = true;
                }
                //now change color; a negative run has moved one place right, past the '('
                if(charColors.size() > 0){
                    for(int a = neg ? move_until : move_until-1; a >= i; a--){
                        charColors.set(a, Color.BLUE);
                    }
                }


                // The caret marks the run as an exponent, so exp is now "^2" or "^(-2)".
                exp = "^"+exp;
                // Colors the old range blue on the span path, the same color the list path records
                // for it.
                sb.setSpan(new ForegroundColorSpan(Color.BLUE),i,move_until,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb = sb.replace(i,move_until,exp);
                if(charColors.size() > 0){
                    // Adds one more blue entry for the inserted '^'. It goes at i because the
                    // caret comes before the run.
                    charColors.add(i,Color.BLUE);
                }
                // Moves i past the rewritten text. For "x-2" (i=1, move_until=3) the result is
                // "x^(-2)", whose end is 6. A positive run adds only the caret, so its end is
                // move_until+1. The loop's i++ then steps one further.
                if(neg)
                    i = move_until+3;
                else
                    i = move_until+1;
            }
        }

        // Swaps the radical and dot symbols for single ASCII characters, so lengths, indices and
        // charColors entries stay aligned. The root branch below looks for the 'v'.
        for(int i = 0; i < sb.length(); i++){
            if(sb.charAt(i) == '√'){
                sb = sb.replace(i,i+1,"v");
            }
            else if(sb.charAt(i) == '⋅'){
                sb = sb.replace(i,i+1,"*");
            }
        }

        for(int i = 0; i < sb.length(); i++){
            // Red marks the start of a group. A red a, c, s, t, l or e (but not 'v') begins a
            // named function tag such as sin or abs. Any other red character falls to the root
            // branch below, which also requires a 'v' somewhere in the text.
            if(colorAt(sb, i) == Color.RED && sb.charAt(i) != 'v' &&
                    (sb.charAt(i) == 'a' || sb.charAt(i) == 'c' || sb.charAt(i) == 's' ||
                            sb.charAt(i) == 't' || sb.charAt(i) == 'l' || sb.charAt(i) == 'e')){
                // The argument starts at the first '(' after i, and the tag is the text between i
                // and that parenthesis.
                int firstParen = 0;
                for(int j = i+1; j < sb.length(); j++){
                    if(sb.charAt(j) == '('){
                        firstParen = j;
                        break;
                    }
                }

                // matchingParen is one past the closing parenthesis, the exclusive end of the
                // whole "tag(...)" group. For "sin(x)+1" at i=0, firstParen is 3, the match is at
                // 5 and matchingParen is 6.
                int matchingParen = findMatchingParen(firstParen,sb.toString())+1;

                // saveColors holds only the argument's colors, re-indexed from 0, so the recursive
                // call can read them by position in the extracted argument.
                ArrayList<Integer> saveColors = new ArrayList<Integer>();

                // A copy of the outer list, restored after the recursion because setColorList
                // replaces the shared field.
                ArrayList<Integer> temp = new ArrayList<Integer>(charColors);

                for(int y = firstParen+1;y<matchingParen-1;y++){
                    saveColors.add(colorAt(sb, y));
                }

                // Until the restore below, colorAt reads the argument's colors. An empty argument
                // gives an empty list, which sends colorAt back to the span path.
                setColorList(saveColors);

                // The result is built from this copy, because the next two replace calls cut sb
                // itself down to the argument text.
                SpannableStringBuilder preReplace = new SpannableStringBuilder(sb);
                String tag = sb.toString().substring(i, firstParen);
                // Cuts from the closing parenthesis to the end, then everything up to and
                // including '(' from the front, so "2+sin(x)" becomes "x".
                SpannableStringBuilder exp = sb.replace(matchingParen-1, sb.length(), "");
                exp = exp.replace(0, firstParen+1,"");

                // Processes exponents and groups nested inside the argument, using the argument's
                // own colors.
                SpannableStringBuilder replace = processColorSpans(exp);

                setColorList(temp);

                // Builds the intermediate group form. For example, "sin(x)" (6 characters) becomes
                // \sin\(x)@ (9 characters) when the argument keeps its length.
                String replaceWith = "\\"+tag+"\\("+replace.toString()+")@";

                preReplace.setSpan(new ForegroundColorSpan(Color.BLUE),i,matchingParen,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                sb = preReplace.replace(i, matchingParen, replaceWith);

                if(charColors.size() > 0) {
                    //now change color of whole thing

                    //first remove colors of previous structure
                    for (int o = matchingParen - 1; o >= i; o--) {
                        // Removes the old group's entries from its last index down to i, so
                        // earlier removals never shift entries that are still to be removed. One
                        // blue entry is then inserted for each character of the replacement.
                        charColors.remove(o);
                    }

                    //now add the new one
                    for (int z = 0; z < replaceWith.length(); z++)
                        charColors.add(i, Color.BLUE);
                }
                // For "sin(x)" at i=0, matchingParen is 6 and i becomes 8, the '@' of \sin\(x)@.
                // The loop's i++ then steps past the group.
                i = matchingParen+2;
            }
            else if(colorAt(sb, i) == Color.RED &&
                    sb.toString().contains("v")){
                // Root branch. The characters from i up to the one before '(' form the root index,
                // and the 'v' just before '(' is the radical itself.
                int firstParen = 0;
                for(int j = i+1; j < sb.length(); j++){
                    if(sb.charAt(j) == '('){
                        firstParen = j;
                        break;
                    }
                }

                int matchingParen = findMatchingParen(firstParen,sb.toString())+1;

                ArrayList<Integer> saveColors = new ArrayList<Integer>();

                ArrayList<Integer> temp = new ArrayList<Integer>(charColors);

                // Green inside a root argument is recorded as blue, so the recursive call does not
                // turn it into an exponent.
                for(int y = firstParen+1;y<matchingParen-1;y++){
                    if(colorAt(sb, y) == Color.GREEN)
                        saveColors.add(Color.BLUE);
                    else
                        saveColors.add(colorAt(sb, y));
                }

                setColorList(saveColors);

                SpannableStringBuilder preReplace = new SpannableStringBuilder(sb);

                // The tag leaves out the character just before '(', which is the 'v'. So "3v(x)"
                // gives tag "3", and "v(x)" with a red 'v' gives an empty tag.
                String tag = sb.toString().substring(i, firstParen-1);

                SpannableStringBuilder exp = sb.replace(matchingParen-1, sb.length(), "");
                exp = exp.replace(0, firstParen+1,"");
                // An empty index means a square root and is stored as tag "2", which formatLatex
                // draws as \sqrt without an index.
                if(tag.equals(""))
                    tag = "2";
                else if(tag.equals("sin"))
                    tag = "sin";
                else if(tag.equals("cos"))
                    tag = "cos";
                else if(tag.equals("ln"))
                    tag = "ln";

                SpannableStringBuilder replace = processColorSpans(exp);

                setColorList(temp);

                // Same group form as the function branch, so "v(x)" becomes \2\(x)@.
                String replaceWith = "\\"+tag+"\\("+replace.toString()+")@";

                preReplace.setSpan(new ForegroundColorSpan(Color.BLUE),i,matchingParen,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                sb = preReplace.replace(i, matchingParen, replaceWith);

                if(charColors.size() > 0) {
                    //now change color of whole thing

                    //first remove colors of previous structure
                    for (int o = matchingParen - 1; o >= i; o--) {
                        charColors.remove(o);
                    }

                    //now add the new one
                    for (int z = 0; z < replaceWith.length(); z++)
                        charColors.add(i, Color.BLUE);
                }
                // i is placed relative to the old group end, the same way as in the function
                // branch.
                i = matchingParen+2;
            }
        }
        return sb;
    }
    /**
     * Returns the text before the first '=', '>' or '<', or an empty string when there is no
     * comparison. For example, "x+1>=3" gives "x+1".
     */
    public static String getLeftSide(String equation){
        String leftSide = "";
        for(int i =0;i<equation.length();i++){
            if(equation.charAt(i) == '=' || equation.charAt(i) == '>' || equation.charAt(i) == '<') {
                leftSide = equation.substring(0, i);
                break;
            }
        }
        return leftSide;
    }

    /**
     * Returns a copy of text without the character at location; a location outside the string
     * removes nothing.
     */
    private static String removeCharAt(String text, int location){
        char c[] = text.toCharArray();
        String toReturn = "";
        for(int i=0;i<c.length;i++){
            if(i != location)
                toReturn += c[i];
        }
        return toReturn;
    }

    /**
     * Returns a same-length copy with one character swapped, which keeps positions in parallel
     * strings aligned.
     */
    private static String replaceCharAt(String text, int location, char c){
        char charArray[] = text.toCharArray();
        charArray[location] = c;
        return String.valueOf(charArray);
    }

    /**
     * Replaces every literal occurrence; the pattern is not treated as a regular expression.
     */
    public static String replaceText(String text, String stringToFind,String stringToReplace){
        return text.replace(stringToFind,stringToReplace);
    }
    /**
     * Installs the given list as the shared color source by reference. From then on, the caller's
     * own list is the one that every later insert, remove and set modifies.
     */
    public static void setColorList(ArrayList<Integer> charColors){
        LatexConverter.charColors = charColors;
    }

    /**
     * Produces the flat intermediate string. It processes the colors, maps symbols to ASCII or
     * placeholder letters, and gives every '/' a parenthesised operand on each side. It then
     * splits the text into equations at K, rewrites each bounded inequality such as 1<x<5 as two
     * inequalities, and joins the parts with K again.
     */
    public static String toLatexExpressions(SpannableStringBuilder sb){

        SpannableStringBuilder temp = processColorSpans(sb);

        String fsbString = temp.toString();

        // Spaces become K, the separator used by the system split further down.
        fsbString = fsbString.replace(" ","K");
        fsbString = fsbString.replace("≥", ">=");
        fsbString = fsbString.replace("≤", "<=");
        // π becomes 'p', which formatLatex later turns into \pi by way of 'W'.
        fsbString = fsbString.replace("π", "p");
        fsbString = ExpressionUtils.replaceText(fsbString,"sin^","sin");
        fsbString = ExpressionUtils.replaceText(fsbString,"cos^","cos");
        fsbString = ExpressionUtils.replaceText(fsbString,"tan^","tan");

        //special case evaluate slash symbol
        for(int i=0;i<fsbString.length();i++){
            // Right operand of a slash: if the next character is not '(', the operand is wrapped,
            // and what follows decides how far it extends. The i < length-1 test leaves a trailing
            // '/' untouched.
            if(fsbString.charAt(i) == '/' && i < fsbString.length()-1 && !(fsbString.charAt(i+1) == '(')){
                // The operand is a tag group. A matching copy is built in which each tag's opening
                // backslash becomes '(' and every '@' becomes ')', so the group can be matched
                // like ordinary parentheses. The copy has the same length, so its indices map
                // straight back.
                if(fsbString.charAt(i+1) == '\\'){
                    String fString = fsbString;
                    int theParen = -1;

                    for(int x=0;x<fString.length();x++){
                        if(fString.charAt(x) == '\\') {
                            fString = LatexConverter.replaceCharAt(fString, x, '(');

                            int i2;
                            // Finds the tag's closing backslash and resumes two characters after
                            // it, so that backslash is never taken for an opener.
                            for(i2 = x+1;i2<fString.length();i2++){
                                if(fString.charAt(i2) == '\\') {
                                    x = i2 + 1;
                                    break;
                                }
                            }
                        }
                    }

                    String fString2 = replaceText(fString, "@",")");

                    theParen = LatexConverter.findMatchingParen(i + 1, fString2);

                    // Example: "1/\sin\(x)@" has i=1. In the copy, the '(' at 2 matches the ')' at
                    // 10 that came from '@', giving "1/(\sin\(x)@)".
                    fsbString = fsbString.substring(0, i+1) + "(" + fsbString.substring(i + 1, theParen + 1) + ")" + fsbString.substring(theParen + 1, fsbString.length());
                }
                else{
                    // The operand is number-like: a digit, '.', or one of the letters A, B, C, D,
                    // F, G, H, I, L or O, which count as part of a number here. The whole run of
                    // such characters is wrapped.
                    if((i < fsbString.length()-1 &&
                        (fsbString.charAt(i+1) >= '0' && fsbString.charAt(i+1) <= '9') ||
                        fsbString.charAt(i+1) == '.' || fsbString.charAt(i+1) == 'A' || fsbString.charAt(i+1) == 'B' || fsbString.charAt(i+1) == 'C' ||
                        fsbString.charAt(i+1) == 'D' || fsbString.charAt(i+1) == 'F' || fsbString.charAt(i+1) == 'G' || fsbString.charAt(i+1) == 'H' ||
                        fsbString.charAt(i+1) == 'I' || fsbString.charAt(i+1) == 'L' || fsbString.charAt(i+1) == 'O')){
                        //number here
                        //no parentheses
                        int q=-1;
                        // q is the first index after the run, or the string length if the run
                        // reaches the end. For example, "1/23+4" gives q=4 and becomes "1/(23)+4".
                        for(int t=i+2;t<fsbString.length();t++){
                            if(!((fsbString.charAt(t) >= '0' && fsbString.charAt(t) <= '9') ||
                                    fsbString.charAt(t) == '.' || fsbString.charAt(t) == 'A' || fsbString.charAt(t) == 'B' || fsbString.charAt(t) == 'C' ||
                                    fsbString.charAt(t) == 'D' || fsbString.charAt(t) == 'F' || fsbString.charAt(t) == 'G' || fsbString.charAt(t) == 'H' ||
                                    fsbString.charAt(t) == 'I' || fsbString.charAt(t) == 'L' || fsbString.charAt(t) == 'O')){
                                q = t;
                                break;
                            }
                        }
                        if(q == -1)
                            q = fsbString.length();

                        String substring2 = fsbString.substring(i+1,q);

                        fsbString = fsbString.substring(0,i+1)+"("+substring2+")"+fsbString.substring(q,fsbString.length());
                    }
                    else{
                        // Otherwise the operand extends to the next operator, parenthesis,
                        // comparison sign, space or K, so "1/x+2" becomes "1/(x)+2".
                        int q=-1;
                        for(int t=i+2;t<fsbString.length();t++){
                            if(fsbString.charAt(t) == '+' || fsbString.charAt(t) == '-' || fsbString.charAt(t) == '*' || fsbString.charAt(t) == ':'
                                    || fsbString.charAt(t) == '(' || fsbString.charAt(t) == ')' || fsbString.charAt(t) == '/'
                                    || fsbString.charAt(t) == '=' || fsbString.charAt(t) == '>' || fsbString.charAt(t) == '<' || fsbString.charAt(t) == ' '
                                    || fsbString.charAt(t) == 'K'){
                                q = t;
                                break;
                            }
                        }
                        if(q == -1)
                            q = fsbString.length();

                        String substring2 = fsbString.substring(i+1,q);

                        fsbString = fsbString.substring(0,i+1)+"("+substring2+")"+fsbString.substring(q,fsbString.length());
                    }
                }
            }
            // Left operand of the slash. The right-side edit only inserted text after the slash,
            // so charAt(i) is still the '/'. A left operand that already ends in ')' is left as it
            // is.
            if(fsbString.charAt(i) == '/' && i > 0 && !(fsbString.charAt(i-1) == ')')){
                // The left operand is a tag group ending in '@'. The same matching copy is built,
                // and the search runs backward from the '@' to the group's opening backslash. For
                // example, "\sin\(x)@/(2)" becomes "(\sin\(x)@)/(2)".
                if(i > 0 && fsbString.charAt(i-1) == '@'){
                    String fString = fsbString;
                    int theParen = -1;

                    for(int x=0;x<fString.length();x++){
                        if(fString.charAt(x) == '\\') {
                            fString = LatexConverter.replaceCharAt(fString, x, '(');

                            int i2;
                            for(i2 = x+1;i2<fString.length();i2++){
                                if(fString.charAt(i2) == '\\') {
                                    x = i2 + 1;
                                    break;
                                }
                            }
                        }
                    }

                    String fString2 = replaceText(fString, "@",")");

                    theParen = LatexConverter.findMatchingParen(i - 1, fString2);


                    fsbString = fsbString.substring(0, theParen) + "(" + fsbString.substring(theParen , i) + ")" + fsbString.substring(i , fsbString.length());
                }
                else if((i > 0 && fsbString.charAt(i-1) >= '0' && fsbString.charAt(i-1) <= '9'  && !hasExponentBefore(fsbString,i-1)) ||
                        fsbString.charAt(i-1) == '.' || fsbString.charAt(i-1) == 'A' || fsbString.charAt(i-1) == 'B' || fsbString.charAt(i-1) == 'C' ||
                        fsbString.charAt(i-1) == 'D' || fsbString.charAt(i-1) == 'F' || fsbString.charAt(i-1) == 'G' || fsbString.charAt(i-1) == 'H' ||
                        fsbString.charAt(i-1) == 'I' || fsbString.charAt(i-1) == 'L' || fsbString.charAt(i-1) == 'O'){
                    // Left number-like operand; digits that belong to an exponent are excluded
                    // through hasExponentBefore. The backward scan stops at index 1, so q stays -1
                    // when the run starts the string, and the wrap then begins at 0. For example,
                    // "12/(3)" becomes "(12)/(3)".
                    int q=-1;
                    for(int t=i-2;t>0;t--){
                        if(!((fsbString.charAt(t) >= '0' && fsbString.charAt(t) <= '9') || fsbString.charAt(t) == '.' || fsbString.charAt(t) == 'A' ||
                                fsbString.charAt(t) == 'B' || fsbString.charAt(t) == 'C' || fsbString.charAt(t) == 'D' || fsbString.charAt(t) == 'F' ||
                                fsbString.charAt(t) == 'G' || fsbString.charAt(t) == 'H' || fsbString.charAt(t) == 'I' || fsbString.charAt(t) == 'L' ||
                                fsbString.charAt(t) == 'O')){
                            q = t;
                            break;
                        }
                    }

                    String substring2 = fsbString.substring(q+1,i);

                    fsbString = fsbString.substring(0,q+1)+"("+substring2+")"+fsbString.substring(i,fsbString.length());
                    // Two characters were inserted before the slash, so i moves with it and the
                    // slash is not handled a second time.
                    i+=2;
                }
                else{

                    // Otherwise the left operand extends back to the previous operator,
                    // parenthesis, comparison sign, space or K. A power ending in digits lands
                    // here, and because '^' is not a stop character, "x^2/(3)" becomes
                    // "(x^2)/(3)".
                    int q=-1;
                    for(int t=i-2;t>0;t--){
                        if((fsbString.charAt(t) == '+' || fsbString.charAt(t) == '-' || fsbString.charAt(t) == '*' || fsbString.charAt(t) == ':'
                                || fsbString.charAt(t) == '(' || fsbString.charAt(t) == ')' || fsbString.charAt(t) == '/'
                                || fsbString.charAt(t) == '=' || fsbString.charAt(t) == '>' || fsbString.charAt(t) == '<' || fsbString.charAt(t) == ' '
                                || fsbString.charAt(t) == 'K')){
                            q = t;
                            break;
                        }
                    }

                    String substring2 = fsbString.substring(q+1,i);

                    fsbString = fsbString.substring(0,q+1)+"("+substring2+")"+fsbString.substring(i,fsbString.length());
                    i+=2;
                }
            }
        }

        // Splits the text into separate equations at each K; a string without K gives a single
        // entry.
        ArrayList<String> systemOfEquations = new ArrayList<String>();
        while(fsbString.contains("K")){
            systemOfEquations.add(fsbString.substring(0,fsbString.indexOf("K")));
            fsbString = fsbString.substring(fsbString.indexOf("K")+1,fsbString.length());
        }
        systemOfEquations.add(fsbString);

        //split every bounded inequality into two inequalities
        for(int i = 0; i < systemOfEquations.size(); i++){
            // Example: for "1<x<=5", split is "1", rightSide is "x<=5" (so isFlipped is true),
            // middle is "x" and secondRightSide is "5", giving "x>1" and "x<=5". For "1<=x<5",
            // isEqual is set instead, giving "x>=1" and "x<5".
            if((isSplittableInequality(systemOfEquations.get(i)))){
                String split = getLeftSide(systemOfEquations.get(i));
                String rightSide = getRightSide(systemOfEquations.get(i));

                boolean isEqual = false;
                // isEqual looks for '=' in the part before the right side by deleting the right
                // side's text from the whole equation.
                if(ExpressionUtils.replaceText(systemOfEquations.get(i),rightSide,"").contains("="))
                    isEqual = true;
                boolean isFlipped = false;
                if(rightSide.contains("="))
                    isFlipped = true;

                String split2 = "";

                String secondRightSide = getRightSide(rightSide);
                String middle = getLeftSide(rightSide);
                split2 = middle+">";
                String split3 = middle+"<";

                if(isEqual)
                    split2 = split2+"=";

                split2 = split2+split;
                if(isFlipped)
                    split3 = split3+"=";

                split3 = split3+secondRightSide;

                systemOfEquations.set(i,split2);
                systemOfEquations.add(i+1,split3);
                // Skips over the inserted second half so it is not examined again.
                i++;
            }
        }

        // Rejoins the equations with K and then cuts off the final trailing K.
        String toReturn = "";
        for(int i = 0; i < systemOfEquations.size(); i++){
            toReturn+= systemOfEquations.get(i)+"K";
        }

        if(!toReturn.equals(""))
            toReturn = toReturn.substring(0,toReturn.length()-1);

        return toReturn;
    }
    /**
     * Returns the text after the first comparison sign. When the next character is also '=', '>'
     * or '<', both are skipped, so "x>=3" gives "3". The result is empty when there is no
     * comparison.
     */
    public static String getRightSide(String equation){
        String rightSide = "";
        for(int i =0;i<equation.length();i++){
            if(equation.charAt(i) == '=' || equation.charAt(i) == '>' || equation.charAt(i) == '<') {
                if(i < equation.length() -1 && (equation.charAt(i+1) == '>' || equation.charAt(i+1) == '<' ||
                    equation.charAt(i+1) == '=')){
                    rightSide = equation.substring(i+2,equation.length());
                }else{
                    rightSide = equation.substring(i + 1, equation.length());
                }
                break;
            }
        }
        return rightSide;
    }

    /**
     * Returns true when the digits ending just before index are directly preceded by '^'. For
     * "x^23/" with index 3 (the '3'), the walk passes '2' and reaches '^'. Reaching any other
     * non-digit, or the start of the string, gives false.
     */
    private static boolean hasExponentBefore(String fsbString, int index){
        for(int i = index-1; i >= 0; i--){
            if(fsbString.charAt(i) == '^'){
                return true;
            }
            else if(!(fsbString.charAt(i) >= '0' && fsbString.charAt(i) <= '9')){
                return false;
            }
        }
        return false;
    }

    /**
     * Entry point. It builds the intermediate string, shows an empty numerator or denominator "()"
     * as "(?)", and then renders the result with formatLatex.
     */
    public static String toLatex(SpannableStringBuilder sb){
        String s = toLatexExpressions(sb);
        s = LatexConverter.replaceText(s, "()/", "(?)/");
        s = LatexConverter.replaceText(s, "/()", "/(?)");
        // A trailing '/' has no denominator yet, so "(?)" is appended in its place.
        if(s.charAt(s.length() - 1) == '/')
            return formatLatex(s + "(?)");
        return formatLatex(s);

    }

    /**
     * Splits rows at ';' and cells at ','; for example, "1,2;3,4" gives [[1,2],[3,4]]. Each row
     * list first holds the whole row text and is then replaced by its cells. An empty input gives
     * one row with one empty cell.
     */
    public static ArrayList<ArrayList<String>> splitMatrix(String matrix){
        ArrayList<ArrayList<String>> L = new ArrayList<ArrayList<String>>();
        while(matrix.contains(";")){
            ArrayList<String> toAdd = new ArrayList<String>();
            toAdd.add(matrix.substring(0,matrix.indexOf(";")));
            L.add(toAdd);
            matrix = matrix.substring(matrix.indexOf(";")+1,matrix.length());
        }
        ArrayList<String> toAdd = new ArrayList<String>();
        toAdd.add(matrix);
        L.add(toAdd);

        for(int i =0;i<L.size();i++){
            String theString = L.get(i).get(0);
            ArrayList<String> myRow = new ArrayList<String>();
            while(theString.contains(",")){
                myRow.add(theString.substring(0,theString.indexOf(",")));
                theString = theString.substring(theString.indexOf(",")+1,theString.length());
            }
            myRow.add(theString);
            L.set(i,myRow);
        }

        return L;
    }

    /**
     * Checks for ASCII a to z only; other letters do not count.
     */
    public static boolean containsLowercase(String s){
        for(int i = 0; i < s.length(); i++){
            if(s.charAt(i) >= 'a' && s.charAt(i) <= 'z'){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for a chain of two '<' comparisons, such as "1<x<5" or "1<=x<5". After
     * "<=" is folded into "<", there must be no '=' or '>'. ExpressionUtils.hasInequality must
     * hold for the whole text and for the part after the first comparison, but not for the part
     * after the second. The original must also contain exactly two '<'.
     */
    public static boolean isSplittableInequality(String originalEquation){

        boolean toReturn = false;

        //replace all <= with just <
        String rightSide = LatexConverter.replaceText(originalEquation,"<=","<");

        //make sure no equals or > sign exists
        if(!rightSide.contains("=") && !rightSide.contains(">")){
            //the inequality needs to be bounded
            if(ExpressionUtils.hasInequality(rightSide)){
                //first check - does the second segment contain an inequality?
                rightSide = getRightSide(rightSide);
                if(ExpressionUtils.hasInequality(rightSide)) {
                    rightSide = getRightSide(rightSide);

                    //if it doesn't, then we are 'bounded'
                    if(!ExpressionUtils.hasInequality(rightSide)){
                        //make sure there are exactly 2 < (no more, no less)

                        int amount = 0;
                        for(int i = 0; i < originalEquation.length(); i++){
                            if(originalEquation.charAt(i) == '<')
                                amount++;
                        }

                        if(amount == 2)
                            toReturn = true;
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Gives nested parentheses alternating bracket styles through convertParentheses, then turns
     * the '#' and '@' used to hide literal braces back into '{' and '}'.
     */
    public static String convertBraces(String s){
        s = convertParentheses(s);
        s = replaceText(s,"#","{");
        s = replaceText(s,"@","}");
        return s;
    }

    /**
     * Makes each tag group's argument a single parenthesised unit. When the text after the tag is
     * not already one whole parenthesised span, it is expanded recursively, wrapped in parentheses
     * and put back together with ExpressionUtils.buildTag.
     */
    public static String expandBackslashGroups(String expression){
        String copy = expression;
        for(int i = 0; i < copy.length(); i++){
            if(copy.charAt(i) == '\\') {

                // The group end is found in the ExpressionUtils.rewriteBackslashes form of the
                // text. That form must keep the text's length, or theParen will not index copy
                // correctly.
                int theParen = LatexConverter.findMatchingParen(i,ExpressionUtils.rewriteBackslashes(copy));

                String theString = copy.substring(i,theParen+1);
                String stringAfterTag = ExpressionUtils.getTrailingSegment(theString);
                String tag = ExpressionUtils.getFirstSegment(theString);

                //maybe it already has parentheses around it
                if(stringAfterTag.charAt(0) == '(' &&
                        LatexConverter.findMatchingParen(0,ExpressionUtils.rewriteBackslashes(stringAfterTag)) == stringAfterTag.length()-1){
                    // The argument is already wrapped, so the scan jumps to the group end without
                    // rewriting.
                    i = theParen;
                }
                else{
                    String paren = "("+expandBackslashGroups(stringAfterTag)+")";

                    String replace = ExpressionUtils.buildTag(tag,paren);

                    String beginning = copy.substring(0,i);
                    String end = copy.substring(theParen+1,copy.length());
                    copy = beginning + replace + end;
                    // i moves to the last character of the replacement, so the loop continues
                    // right after it.
                    i = i + (replace.length()-1);
                }
            }
        }
        return copy;
    }

    /**
     * Renders the intermediate notation as colored LaTeX. Special forms are handled first: a lone
     * D, the SIM and SIN markers, a D determinant containing ',' and ';', and K-separated systems
     * or piecewise definitions, with each part formatted recursively. Everything else goes through
     * a character-by-character pass that turns tag groups, fractions, powers and subscripts into
     * markup and finally expands the placeholder letters.
     */
    public static String formatLatex(String expression){
        expression = expandBackslashGroups(expression);

        //when the expression has operators, turn p into W while protecting words that contain p
        if(expression.length() > 0){
            // The last character is ignored in this check, so a single character never qualifies
            // and a lone "p" stays a letter.
            String withoutLastChar = expression.substring(0,expression.length()-1);
            if(withoutLastChar.contains("(") || withoutLastChar.contains("+") || withoutLastChar.contains("-") || withoutLastChar.contains("*") || withoutLastChar.contains(":")
                    || withoutLastChar.contains("/") || withoutLastChar.contains("^") || withoutLastChar.contains("\\") || withoutLastChar.contains("=") || withoutLastChar.contains(">") || withoutLastChar.contains("<")){
                // Fragments containing 'p' are parked in placeholders before every remaining 'p'
                // becomes 'W' (later \pi), and are restored afterwards. The Wongo, aWWl and aWWart
                // lines undo the change for fragments the placeholders do not cover.
                expression = replaceText(expression,"per","X");
                expression = replaceText(expression,"exp","O");
                expression = replaceText(expression,"mpossibile","YU");
                expression = replaceText(expression,"p","W");
                expression = replaceText(expression,"Wongo","pongo");

                expression = replaceText(expression,"aWWl","appl");
                expression = replaceText(expression,"aWWart","appart");

                expression = replaceText(expression,"X","per");
                expression = replaceText(expression,"O","exp");
                expression = replaceText(expression,"YU","mpossibile");
            }
        }

        // These flags note words whose letters would otherwise be hit by the single-letter
        // replacements at the end (X and Y, V, U, A). Each of those replacements is skipped while
        // its word is present.
        boolean isPara = expression.contains("parallela");

        boolean isValore = expression.contains("Valore");

        boolean isUnione = expression.contains("Unione");

        boolean isApplic = expression.contains("Applic");

        // Empty input is returned unchanged.
        if(expression.length() == 0){

        }
        else if(expression.equals("D")){
            expression = "\\color{blue}{\\style{font-family:Helvetica}{D}}";
        }
        else if (expression.contains("SIM")) {
            //text before the marker
            String left = expression.substring(0, expression.indexOf("SIM"));
            //text after the marker's variable
            String right = expression.substring(expression.indexOf("SIM") + 4, expression.length());
            // The character right after SIM is the quantified variable. The text before SIM and
            // the text after the variable are formatted recursively around the \nexists and \in R
            // markup.
            char letter = expression.charAt(expression.indexOf("SIM") + 3);
            expression = formatLatex(left)+"\\color{blue}{\\style{font-family:Helvetica}{\\nexists\\;}}"+formatLatex(Character.toString(letter))+"\\color{blue}{\\style{font-family:Helvetica}{\\in \\rm{R}}}"+formatLatex(right);
        }
        else if (expression.contains("SIN")) {
            //text before the marker
            String left = expression.substring(0, expression.indexOf("SIN"));
            //text after the marker's variable
            String right = expression.substring(expression.indexOf("SIN") + 4, expression.length());
            // Same layout as SIM but with \forall. SIM is tested first, so text containing both
            // markers takes the SIM form.
            char letter = expression.charAt(expression.indexOf("SIN") + 3);
            expression = formatLatex(left)+"\\color{blue}{\\style{font-family:Helvetica}{\\forall\\;}}"+formatLatex(Character.toString(letter))+"\\color{blue}{\\style{font-family:Helvetica}{\\in \\rm{R}}}"+formatLatex(right);
        }
        else{

            // oneNumber stays true unless the text has a comparison or a D beside a parenthesis or
            // tag. While it is true, D is not drawn as \Delta.
            boolean oneNumber = true;
            if(expression.contains("=") || expression.contains(">") || expression.contains("<") || expression.contains("\\(D") || expression.equals("D") || expression.contains("(D") || expression.contains("D)"))
                oneNumber = false;

            // Determinant form, for example "D=1,2;3,4=-2". left is "D", left2 is the matrix text
            // between the two comparisons, and right2 is the value after the second comparison.
            if(expression.charAt(0) == 'D' && expression.contains(",") && expression.contains(";")){
                String left = getLeftSide(expression);

                String right = getRightSide(expression);


                String right2 = getRightSide(right);
                String left2 = getLeftSide(right);

                ArrayList<ArrayList<String>> matrix = splitMatrix(left2);

                String endLatex = "\\color{orange}{\\left| \\begin{array}{ccc}";

                for(int i = 0; i < matrix.size(); i++){
                    for(int j = 0; j < matrix.get(i).size(); j++){
                        endLatex += formatLatex(matrix.get(i).get(j))+"&";
                    }
                    // Drops each row's trailing '&' and appends a LaTeX row break.
                    endLatex = endLatex.substring(0,endLatex.length()-1);
                    endLatex+="\\\\";
                }

                // Removes the two backslashes of the final row break.
                endLatex = endLatex.substring(0,endLatex.length()-2);
                endLatex+="\\end{array} \\right|}";

                // D is passed in as C and swapped back in the returned LaTeX, so the recursive
                // call cannot turn it into \Delta.
                expression = formatLatex(replaceText(left,"D","C")+"=");
                expression = replaceText(expression,"C","D");
                expression += endLatex;
                expression += formatLatex("="+right2);

            }
            else if(expression.contains("K")) {
                // With K present, the input is a system. If it contains "se" anywhere, it is a
                // piecewise definition, and each line is split at its first "se" into a value and
                // a condition clause (empty when there is none).
                if(expression.contains("se")){
                    //piecewise definition: split each line into expression and "se" clause

                    ArrayList<String> expressions = new ArrayList<String>();
                    ArrayList<String> clauses = new ArrayList<String>();

                    while(expression.contains("K")){
                        expressions.add(expression.substring(0,expression.indexOf("K")));
                        expression = expression.substring(expression.indexOf("K")+1,expression.length());
                    }
                    expressions.add(expression);

                    for(int i = 0; i < expressions.size(); i++){
                        if(expressions.get(i).contains("se")){
                            clauses.add(expressions.get(i).substring(expressions.get(i).indexOf("se"),expressions.get(i).length()));
                            expressions.set(i,expressions.get(i).substring(0,expressions.get(i).indexOf("se")));
                        }
                        else{
                            clauses.add("");
                        }
                    }

                    for(int i =0; i < expressions.size(); i++){
                        expressions.set(i,formatLatex(expressions.get(i)));
                    }

                    for(int i =0; i < clauses.size() ; i++){
                        clauses.set(i,formatLatex(clauses.get(i)));
                    }

                    String latex = "\\color{orange}{\\begin{cases}";

                    for(int i = 0; i < expressions.size(); i++){
                        latex+=expressions.get(i) + "&" + clauses.get(i) + "\\\\";
                    }

                    // Dropping one character of the final "\\" row break leaves a single
                    // backslash, which together with "end{cases}}" forms \end{cases}.
                    latex = latex.substring(0,latex.length()-1) + "end{cases}}";

                    // The cases block is preceded by a formatted "y=".
                    expression = formatLatex("y=")+latex;
                }
                else {
                    ArrayList<String> system = new ArrayList<String>();

                    while (expression.contains("K")) {
                        system.add(expression.substring(0, expression.indexOf("K")));
                        expression = expression.substring(expression.indexOf("K") + 1, expression.length());
                    }
                    system.add(expression);

                    for (int i = 0; i < system.size(); i++) {
                        system.set(i, formatLatex(system.get(i)));
                    }

                    String latex = "\\color{orange}{\\begin{cases}";

                    for (int i = 0; i < system.size(); i++) {
                        latex += system.get(i) + "\\\\";
                    }

                    // Closes the cases environment the same way as the piecewise branch.
                    latex = latex.substring(0, latex.length() - 1) + "end{cases}}";

                    expression = latex;
                }
            }
            else {
                // Multi-character tokens become single placeholder characters so the per-character
                // loops treat each as one unit: "+-" becomes Y, a space K, a newline Q, ">=" $ and
                // "<=" %. These are expanded back to LaTeX after rendering.
                if(isPara == false){
                    expression = replaceText(expression,"+-","Y");
                }

                expression = replaceText(expression," ",
                        "K");

                expression = replaceText(expression,"\n","Q");

                expression = replaceText(expression,"lim+I",
                        "M");
                expression = replaceText(expression,"lim-I",
                        "N");

                expression = replaceText(expression,">=",
                        "$");
                expression = replaceText(expression,"<=",
                        "%");

                expression = replaceText(expression,"y'","y '");

                if(expression.length() > 4){
                    //mark subscript digits that directly follow a letter before = or !
                    for(int i = 0; i < expression.length()-2; i++){

                        if((expression.charAt(i) > 96 && expression.charAt(i) < 123) ||
                                (expression.charAt(i) > 64 && expression.charAt(i) < 91)){
                            // For "x1=3", the letter x at i=0 has '=' at i+2, so the '1' becomes U
                            // (later _{1}), and a '2' would become B (later _{2}). In "x12=3",
                            // "12" becomes "#A", and removing '#' leaves "xA=3" (later _{12}).
                            if(expression.charAt(i+2) == '=' || expression.charAt(i+2) == '!'){
                                if(expression.charAt(i+1) == '2') {
                                    expression = replaceCharAt(expression, i + 1, 'B');
                                }
                                else if(expression.charAt(i+1) == '1')
                                    expression = replaceCharAt(expression, i+1, 'U');
                            }
                            else if(i+3 < expression.length() && (expression.charAt(i+3) == '=' || expression.charAt(i+3) == '!')){
                                if(expression.charAt(i+1) == '1' &&
                                        expression.charAt(i+2) == '2'){
                                    expression = replaceCharAt(expression, i + 1, '#');
                                    expression = replaceCharAt(expression, i + 2, 'A');
                                }
                            }
                        }
                    }
                }

                expression = replaceText(expression,"#","");

                // Matching copy: each tag's opening backslash becomes '(' here and every '@'
                // becomes ')' below. Both changes keep the length, so positions line up with
                // expression.
                String fString = expression;
                for(int x=0;x<expression.length();x++){
                    if(expression.charAt(x) == '\\') {
                        fString = LatexConverter.replaceCharAt(fString, x, '(');

                        int i;
                        for(i = x+1;i<expression.length();i++){
                            if(expression.charAt(i) == '\\') {
                                x = i;
                                break;
                            }
                        }
                    }
                }

                String fString2 = replaceText(fString, "@",")");

                //strip the tag markers of plain tags, keep them for abs, exp, log, sin, cos and tan variants
                for(int x=0;x<expression.length();x++){
                    if(expression.charAt(x) == '\\'){
                        // A tag that does not start with a, s, c, t, l or e, such as the root
                        // index 2, is kept whole, and the scan jumps to its closing backslash.
                        if(expression.charAt(x+1) != 'a' && expression.charAt(x+1) != 's' && expression.charAt(x+1) != 'c'
                                && expression.charAt(x+1) != 't' && expression.charAt(x+1) != 'l' && expression.charAt(x+1) != 'e'){
                            for(int i = x+1; i < expression.length(); i++){
                                if(expression.charAt(i) == '\\'){
                                    x = i;
                                    break;
                                }
                            }
                            continue;
                        }

                        int theParen = LatexConverter.findMatchingParen(x,fString2);

                        String substring2 = expression.substring(x+1,expression.length());

                        String tag = substring2.substring(0,substring2.indexOf("\\"));
                        boolean cont = false;
                        // Plain tags lose their markers but keep the parenthesised argument, so
                        // \sin\(x)@ becomes sin(x). This covers any tag without abs or exp whose
                        // log, sin, cos or tan part is the whole name, plus arcsin, arccos and
                        // arctan. Tags such as abs, the exp variants, log2 or sin2 stay as groups
                        // for the renderer.
                        if((!tag.equals("abs") && !tag.contains("exp") && (tag.equals("log") || !tag.contains("log")) && (tag.equals("sin") || !tag.contains("sin")) && (tag.equals("cos") || !tag.contains("cos")) && (tag.equals("tan") || !tag.contains("tan"))) || tag.equals("arcsin") || tag.equals("arccos") || tag.equals("arctan")){
                            // The '@' is removed first because it lies after both backslashes, so
                            // its removal does not shift them. The closing backslash is removed
                            // before the opening one for the same reason, and fString2 gets the
                            // same removals to stay aligned.
                            expression = removeCharAt(expression,theParen);

                            fString2 = removeCharAt(fString2,theParen);

                            for(int t= x+1; t < expression.length(); t++){
                                if(expression.charAt(t) == '\\') {
                                    expression = removeCharAt(expression, t);
                                    fString2 = removeCharAt(fString2, t);
                                    expression = removeCharAt(expression, x);
                                    fString2 = removeCharAt(fString2, x);
                                    break;
                                }
                            }
                        }
                        else {
                            cont = true;
                        }
                        if(cont){
                            //move the starting X
                            int i;
                            for(i = x+1; i < expression.length(); i++){
                                if(expression.charAt(i) == '\\') {
                                    x = i;
                                    break;
                                }
                            }
                        }
                    }
                }

                // The slash wrapping runs again on the text as it is now, after plain tags were
                // unwrapped. Unlike the earlier pass, it does not stop operands at spaces or K and
                // has no tag-group case.
                fString = expression;

                //ensure that for all slashes, there are parenths on both sides
                for(int i=0;i<fString.length();i++){
                    if(fString.charAt(i) == '/' && !(fString.charAt(i+1) == '(')){
                        if(i < fString.length()-1 &&
                                (fString.charAt(i+1) >= '0' && fString.charAt(i+1) <= '9') ||
                                fString.charAt(i+1) == '.' || fString.charAt(i+1) == 'A' || fString.charAt(i+1) == 'B' || fString.charAt(i+1) == 'C' ||
                                fString.charAt(i+1) == 'D' || fString.charAt(i+1) == 'F' || fString.charAt(i+1) == 'G' || fString.charAt(i+1) == 'H' ||
                                fString.charAt(i+1) == 'I' || fString.charAt(i+1) == 'L' || fString.charAt(i+1) == 'O'){
                            //number here
                            //no parentheses
                            int q=-1;
                            for(int t=i+2;t<fString.length();t++){
                                if(!((fString.charAt(t) >= '0' && fString.charAt(t) <= '9') ||
                                        fString.charAt(t) == '.' || fString.charAt(t) == 'A' || fString.charAt(t) == 'B' || fString.charAt(t) == 'C' ||
                                        fString.charAt(t) == 'D' || fString.charAt(t) == 'F' || fString.charAt(t) == 'G' || fString.charAt(t) == 'H' ||
                                        fString.charAt(t) == 'I' || fString.charAt(t) == 'L' || fString.charAt(t) == 'O')){
                                    q = t;
                                    break;
                                }
                            }
                            if(q == -1) {
                                q = fString.length();
                            }

                            String substring2 = fString.substring(i+1,q);

                            fString = fString.substring(0,i+1)+"("+substring2+")"+fString.substring(q,fString.length());
                        }
                        else{
                            int q=-1;
                            for(int t=i+2;t<fString.length();t++){
                                if(fString.charAt(t) == '+' || fString.charAt(t) == '-' || fString.charAt(t) == '*' || fString.charAt(t) == ':'
                                        || fString.charAt(t) == '(' || fString.charAt(t) == ')' || fString.charAt(t) == '/'
                                        || fString.charAt(t) == '=' || fString.charAt(t) == '>' || fString.charAt(t) == '<'){
                                    q = t;
                                    break;
                                }
                            }
                            if(q == -1) {
                                q = fString.length();
                            }

                            String substring2 = fString.substring(i+1,q);

                            fString = fString.substring(0,i+1)+"("+substring2+")"+fString.substring(q,fString.length());
                        }
                    }
                    if(fString.charAt(i) == '/' && i > 0 && !(fString.charAt(i-1) == ')')){
                        if((i > 0 && fString.charAt(i-1) >= '0' && fString.charAt(i-1) <= '9' && !hasExponentBefore(fString,i-1)) ||
                                fString.charAt(i-1) == '.' || fString.charAt(i-1) == 'A' || fString.charAt(i-1) == 'B' || fString.charAt(i-1) == 'C' ||
                                fString.charAt(i-1) == 'D' || fString.charAt(i-1) == 'F' || fString.charAt(i-1) == 'G' || fString.charAt(i-1) == 'H' ||
                                fString.charAt(i-1) == 'I' || fString.charAt(i-1) == 'L' || fString.charAt(i-1) == 'O'){
                            int q=-1;
                            for(int t=i-2;t>0;t--){
                                if(!((fString.charAt(t) >= '0' && fString.charAt(t) <= '9') || fString.charAt(t) == '.' || fString.charAt(t) == 'A' ||
                                        fString.charAt(t) == 'B' || fString.charAt(t) == 'C' || fString.charAt(t) == 'D' || fString.charAt(t) == 'F' ||
                                        fString.charAt(t) == 'G' || fString.charAt(t) == 'H' || fString.charAt(t) == 'I' || fString.charAt(t) == 'L' ||
                                        fString.charAt(t) == 'O')){
                                    q = t;
                                    break;
                                }
                            }

                            String substring2 = fString.substring(q+1,i);

                            fString = fString.substring(0,q+1)+"("+substring2+")"+fString.substring(i,fString.length());
                            i+=2;
                        }
                        else{

                            int q=-1;
                            for(int t=i-2;t>0;t--){
                                if((fString.charAt(t) == '+' || fString.charAt(t) == '-' || fString.charAt(t) == '*' || fString.charAt(t) == ':'
                                        || fString.charAt(t) == '(' || fString.charAt(t) == ')' || fString.charAt(t) == '/'
                                        || fString.charAt(t) == '=' || fString.charAt(t) == '>' || fString.charAt(t) == '<')){
                                    q = t;
                                    break;
                                }
                            }

                            String substring2 = fString.substring(q+1,i);

                            fString = fString.substring(0,q+1)+"("+substring2+")"+fString.substring(i,fString.length());
                            i+=2;
                        }
                    }
                }

                //mark the parentheses after ^ for removal, so "^(-2)" becomes "^-2"
                for(int j=0;j<fString.length()-1;j++){
                    if(fString.charAt(j) == '^' && fString.charAt(j+1) == '(') {
                        // The closing parenthesis is marked first. Both marks keep the length, so
                        // j+1 and the match stay valid, and all '#' characters are deleted
                        // afterwards.
                        fString = replaceCharAt(fString,findMatchingParen(j+1,fString),'#');
                        fString = replaceCharAt(fString,j+1,'#');
                    }
                }



                fString = replaceText(fString,"#","");

                //mark not-equal signs
                fString = replaceText(fString,"!=","L");

                //put an alignment mark after every comparison sign
                String finalString = "";
                for(int i = 0; i < fString.length(); i++){
                    // The '&' marks are turned into \; spacing at the end, so each comparison sign
                    // is followed by a space.
                    if((fString.charAt(i) == '=' || fString.charAt(i) == '<' || fString.charAt(i) == '>' || fString.charAt(i) == '$' || fString.charAt(i) == '%')){
                        finalString += fString.substring(i,i+1)+"&";
                    } else if(fString.charAt(i) == '=' || fString.charAt(i) == '<' || fString.charAt(i) == '>' || fString.charAt(i) == '$' || fString.charAt(i) == '%'){
                        finalString += fString.substring(i,i+1)+"&";
                    }
                    else{
                        finalString += fString.substring(i,i+1);
                    }
                }
                fString = finalString;


                //turn tag markers into parentheses so they can be matched
                String fString3 = fString;
                for(int x=0;x<fString.length();x++){
                    if(fString.charAt(x) == '\\') {
                        fString3 = LatexConverter.replaceCharAt(fString3, x, '(');

                        int i;
                        for(i = x+1;i<fString.length();i++){
                            if(fString.charAt(i) == '\\') {
                                x = i;
                                break;
                            }
                        }
                    }
                }

                String fString4 = replaceText(fString3, "@",")");

                // subscriptOpen tracks an unclosed "_{" started by a '_'. Most branches close it
                // before writing their own markup, and it is closed after the loop if still open.
                boolean subscriptOpen = false;

                finalString = "";
                for(int i = 0; i < fString.length(); i++){
                    if(fString.charAt(i) == '\\'){

                        if(subscriptOpen){
                            subscriptOpen = false;
                            finalString +="}";
                        }

                        // theParen is the '@' that ends this group in the matching copy. The text
                        // between the opening backslash and it is the tag, a backslash, then the
                        // argument.
                        int theParen = findMatchingParen(i,fString4);

                        String substring2 = fString.substring(i+1,theParen);
                        int indexOfBackSlash = substring2.indexOf('\\');
                        String newTag = substring2.substring(0,indexOfBackSlash);
                        String insideOfParens = substring2.substring(indexOfBackSlash+1,substring2.length());

                        // An argument that is one whole parenthesised span loses those outer
                        // parentheses, because the tag markup draws its own.
                        if((insideOfParens.charAt(0)) == '('
                                && findMatchingParen(0,insideOfParens) == (insideOfParens.length()-1)){
                            insideOfParens = insideOfParens.substring(1,insideOfParens.length()-1);
                        }

                        insideOfParens = formatLatex(insideOfParens);


                        if(newTag.equals("abs")){
                            finalString += "\\color{blue}{\\left|{"+insideOfParens+"}\\right|}";
                        }
                        else if(newTag.equals("exp")){
                            finalString += "\\color{blue}{e^{"+insideOfParens+"}}";
                        }
                        else if(newTag.contains("exp")){
                            newTag = newTag.replace("exp","");
                            if(newTag.length() > 1){
                                newTag = formatLatex(newTag);
                            }
                            finalString += "\\color{blue}{"+newTag+"^{"+insideOfParens+"}}";
                        }
                        else if(newTag.contains("log")){
                            newTag = newTag.replace("log","");
                            if(newTag.length() > 1){
                                newTag = formatLatex(newTag);
                            }
                            finalString += "\\color{blue}{\\log_{"+newTag+"}{\\left("+insideOfParens+"\\right)}}";
                        }
                        else if(newTag.contains("sin")){
                            finalString += "\\color{blue}{\\sin^{"+newTag.replace("sin","")+"}{\\left("+insideOfParens+"\\right)}}";
                        }
                        else if(newTag.contains("cos")){
                            finalString += "\\color{blue}{\\cos^{"+newTag.replace("cos","")+"}{\\left("+insideOfParens+"\\right)}}";
                        }
                        else if(newTag.contains("tan")){
                            finalString += "\\color{blue}{\\tan^{"+newTag.replace("tan","")+"}{\\left("+insideOfParens+"\\right)}}";
                        }
                        else{
                            if(!newTag.equals("2")) {
                                finalString += "\\color{red}{\\sqrt[" + newTag + "]{" + insideOfParens + "}}";
                            }
                            else{
                                finalString += "\\color{red}{\\sqrt{" + insideOfParens + "}}";
                            }
                        }
                        // Continues after the group's '@'.
                        i = theParen;
                    }
                    else if(fString.charAt(i) == '('){

                        if(subscriptOpen){
                            subscriptOpen = false;
                            finalString +="}";
                        }

                        // A parenthesis directly followed by '/' starts a fraction. The slash
                        // passes ensure the denominator begins with '(' at theParen+2, so its
                        // contents run from theParen+3 to that parenthesis's match. For example,
                        // "(1)/(x)" becomes \frac{1}{x}, with both parts formatted recursively.
                        int theParen = findMatchingParen(i,fString);

                        if(theParen < fString.length()-1 && (fString.charAt(theParen+1) == '/')){
                            int theParentheses = findMatchingParen(theParen+2,fString);
                            String numerator = fString.substring(i+1,theParen);
                            String denominator = fString.substring(theParen+3,theParentheses);
                            //show fraction
                            finalString += "\\color{blue}{\\frac{"+formatLatex(numerator)+"}{"+formatLatex(denominator)+"}}";
                            // i jumps to the denominator's ')', consuming the whole fraction.
                            i = theParentheses;
                        }

                        else{
                            if(subscriptOpen){
                                subscriptOpen = false;
                                finalString +="}";
                            }
                            //draw only the open paren
                            finalString += "\\color{blue}{\\left(";
                        }
                    }
                    else if(fString.charAt(i) == ')'){

                        // The '}' written with \right) below closes the \color{blue}{ group opened
                        // at the matching '('.
                        if(subscriptOpen){
                            subscriptOpen = false;
                            finalString +="}";
                        }

                        //draw only the close paren
                        finalString += "\\right)}";
                    }
                    else if(fString.charAt(i) == '*'){

                        if(subscriptOpen){
                            subscriptOpen = false;
                            finalString +="}";
                        }

                        finalString += "\\color{purple}{\\cdot}";
                    }

                    else if(fString.charAt(i) == '+' || fString.charAt(i) == '-' || fString.charAt(i) == ':'){

                        if(subscriptOpen){
                            subscriptOpen = false;
                            finalString +="}";
                        }

                        finalString += "\\color{purple}{"+fString.substring(i,i+1)+"}";
                    }
                    else if(fString.charAt(i) == '>' || fString.charAt(i) == '<' || fString.charAt(i) == '=' || fString.charAt(i) == '$' || fString.charAt(i) == '%'){

                        if(subscriptOpen){
                            subscriptOpen = false;
                            finalString +="}";
                        }

                        // Comparison signs, including the $ and % placeholders, are drawn orange;
                        // $ and % are expanded to \geq and \leq at the end.
                        finalString += "\\color{orange}{"+fString.substring(i,i+1)+"}";
                    }
                    else if(fString.charAt(i) == '^'){

                        if(subscriptOpen){
                            subscriptOpen = false;
                            finalString +="}";
                        }

                        // The exponent is the character after '^' plus the digits that follow it.
                        // For example, "x^-23+1" yields "-23", while "x^ab" yields only "a".
                        // exponentEnd ends up at its last index, and i skips to it.
                        int exponentEnd = -1;

                        for(int f = i+2; f < fString.length(); f++){
                            if(!((fString.charAt(f) >= '0') && (fString.charAt(f) <= '9'))){
                                exponentEnd = f;
                                break;
                            }
                        }

                        if(exponentEnd == -1){
                            exponentEnd = fString.length();
                        }

                        exponentEnd -= 1;

                        finalString += "\\color{limegreen}{^{"+fString.substring(i+1,exponentEnd+1)+"}}";

                        i = exponentEnd;
                    }
                    else if(fString.charAt(i) == '_'){
                        // Opens a subscript; digits and uppercase letters stay inside it until a
                        // lowercase letter, operator, parenthesis or tag closes it.
                        finalString += "_{";
                        subscriptOpen = true;
                    }
                    else{
                        // Any other character is drawn blue in Helvetica. A lowercase letter first
                        // ends an open subscript, so in "x_1a" only the 1 is subscripted.
                        if(containsLowercase(fString.substring(i,i+1))){
                            if(subscriptOpen){
                                subscriptOpen = false;
                                finalString +="}";
                            }
                        }
                        finalString += "\\color{blue}{\\style{font-family:Helvetica}{"
                                +fString.substring(i,i+1)+"}}";
                    }
                }

                if(subscriptOpen){
                    subscriptOpen = false;
                    finalString +="}";
                }

                fString = finalString;

                if(isPara == true) {

                }
                else {
                    // The X and Y placeholders (Y comes from "+-") become \rho and \pm unless the
                    // text contains "parallela".
                    fString = replaceText(fString, "X", "\\rho");
                    fString = replaceText(fString, "Y", "\\pm");
                }

                // The remaining placeholders are expanded on the finished markup: K to spacing, Q
                // to a line break, W to pi, Z to theta, and A and B to subscripts.
                fString = replaceText(fString,"K","\\;");

                fString = replaceText(fString,"Q","\\\\");

                fString = replaceText(fString,"W", "\\pi");

                fString = replaceText(fString,"Z", "\\theta");

                if(isApplic == false) {
                    fString = replaceText(fString, "A", "_{\\style{font-family:Helvetica}{12}}");
                }

                fString = replaceText(fString, "B", "_{\\style{font-family:Helvetica}{2}}");

                // D becomes \Delta only when the markup contains no '_' and oneNumber is false.
                // Any \Delta already produced by recursive calls is parked as \Zelta first, so its
                // D is not replaced a second time.
                if(fString.contains("_")){
                    //leave alone
                }
                else if(oneNumber == true){
                    //leave alone
                }

                //need to color D here
                else if(fString.contains("D")){
                    //color it
                    fString = replaceText(fString,"\\Delta","\\Zelta");
                    fString = replaceText(fString,"D","\\Delta");
                    fString = replaceText(fString,"\\Zelta","\\Delta");
                }



                if(isUnione == false) {
                    fString = replaceText(fString, "U", "_{\\style{font-family:Helvetica}{1}}");
                }

                fString = replaceText(fString, "L", "\\color{orange}{\\neq}");


                if(isValore == false) {
                    fString = replaceText(fString, "V", "\\;\\vee\\;");
                }

                fString = replaceText(fString,"Z", "\\pi");

                // The alignment marks written after comparison signs become \; spacing, and $ and
                // % become \geq and \leq.
                fString = replaceText(fString,"&","\\;");
                fString = replaceText(fString,"$","\\geq");
                fString = replaceText(fString,"%","\\leq");

                // Nested parentheses, including those in \left( and \right), get alternating
                // bracket styles here.
                fString = convertBraces(fString);

                expression = fString;
            }
        }

        return expression;
    }

    /**
     * Returns false when the string contains cos, sin, ln, abs, exp, log or tan anywhere, and true
     * when it has no backslash. Otherwise it returns false if a lowercase letter appears inside a
     * parenthesised operand after '/' or ':' or inside any tag group, and true if neither occurs.
     */
    public static boolean isSimpleExpression(String latex){

        if(!latex.contains("cos") && !latex.contains("sin") && !latex.contains("ln") && !latex.contains("abs")
                && !latex.contains("exp") && !latex.contains("log") && !latex.contains("tan")){
            if(latex.contains("\\")){
                //does it contain lowercase after a / or : ?
                for(int i = 0; i < latex.length()-1; i++){
                    if(latex.charAt(i) == '/' || latex.charAt(i) == ':'){
                        if(latex.charAt(i + 1) == '('){
                            int parens = findMatchingParen(i + 1,latex);
                            if(parens-1 < i)
                                break;
                            else{
                                if(containsLowercase(latex.substring(i + 1,parens))){
                                    return false;
                                }
                                i = parens;
                            }
                        }
                    }
                }
                // All parentheses are removed. Then each tag's opening backslash becomes '(' and
                // each '@' becomes ')', so every parenthesised span left is exactly one tag group
                // together with its tag name.
                String latexCopy = latex;
                latexCopy = replaceText(latexCopy,")","");
                latexCopy = replaceText(latexCopy,"(","");
                for(int i = 0; i < latexCopy.length(); i++){
                    if(latexCopy.charAt(i) == '\\'){
                        latexCopy = replaceCharAt(latexCopy, i, '(');
                        for(int q = i+1; q < latexCopy.length(); q++){
                            if(latexCopy.charAt(q) == '\\'){
                                i = q;
                                break;
                            }
                        }
                    }
                }
                latexCopy = replaceText(latexCopy,"@",")");

                for(int i = 0; i < latexCopy.length(); i++){
                    if(latexCopy.charAt(i) == '('){
                        int parens = findMatchingParen(i,latexCopy);
                        if(parens < i)
                            return true;
                        else{
                            if(containsLowercase(latexCopy.substring(i + 1,parens))){
                                return false;
                            }
                            i = parens;
                        }
                    }
                }
                //now there are no non-parenthesized structures


                return true;
            }
            else{
                return true;
            }
        }

        return false;

    }

    /**
     * Chooses bracket styles by nesting depth. Innermost groups keep '(' and ')', a group
     * containing parentheses gets '[' and ']', a group containing brackets gets '\{' and '\}', and
     * a group containing those braces goes back to parentheses. Literal braces are hidden as '#'
     * and '@' first, so only the braces this method adds are counted. For example, "(((a)))"
     * becomes "\{[(a)]\}".
     */
    private static String convertParentheses(String s){
        String toReturn = s;
        toReturn = replaceText(toReturn,"{","#");
        toReturn = replaceText(toReturn,"}","@");
        for(int i = 0; i < toReturn.length(); i++){
            if(toReturn.charAt(i) == '('){
                int findingParen = findMatchingParen(i,toReturn);
                String beginningPart = toReturn.substring(0,i);
                String substringToEvaluate = toReturn.substring(i+1,findingParen);
                String rest = toReturn.substring(findingParen+1,toReturn.length());
                substringToEvaluate = convertParentheses(substringToEvaluate);
                if(substringToEvaluate.contains("{")){
                    toReturn = beginningPart+"("+substringToEvaluate+")"+rest;
                }
                else if(substringToEvaluate.contains("[")){
                    //do same thing with braces
                    toReturn = beginningPart+"\\{"+substringToEvaluate+"\\}"+rest;
                }
                else if(substringToEvaluate.contains("(")){
                    toReturn = beginningPart+"["+substringToEvaluate+"]"+rest;
                }
                else{
                    toReturn = beginningPart+"("+substringToEvaluate+")"+rest;

                }
            }
        }
        return toReturn;

    }
}
