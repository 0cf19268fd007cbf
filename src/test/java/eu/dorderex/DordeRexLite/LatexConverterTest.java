/*
 * Checks both conversions in LatexConverter. toLatexExpressions reads keypad text together with
 * one colour per character and produces marker text: red marks function names and their brackets,
 * green marks exponent digits, and 'K' joins the parts of a system. formatLatex turns marker text
 * into coloured LaTeX. markers sets the static colour list right before each conversion, since the
 * list must match the text being converted.
 */
package eu.dorderex.DordeRexLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The keypad's coloured text to marker text, and marker text to LaTeX.
 */
@RunWith(RobolectricTestRunner.class)
public class LatexConverterTest {

    static final int B = Color.BLUE, R = Color.RED, G = Color.GREEN;

    /** text with one colour per character, as MainActivity keeps them */
    static String markers(String text, int... colors) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < text.length(); i++) {
            // With no colours given every character is blue; otherwise there is one colour per
            // character, so the array must be as long as the text.
            list.add(colors.length == 0 ? B : colors[i]);
        }
        LatexConverter.setColorList(list);
        return LatexConverter.toLatexExpressions(new SpannableStringBuilder(text));
    }

    static String text(String s) {
        // The LaTeX that formatLatex emits for plain blue text.
        return "\\color{blue}{\\style{font-family:Helvetica}{" + s + "}}";
    }

    @Test
    public void fractionsGetBracketedOperands() {
        // Each fraction operand is bracketed whole, up to the neighbouring operator.
        assertEquals("(1)/(23)+x", markers("1/23+x"));
        assertEquals("(x)/(2)", markers("x/2"));
        // Red covers the name and its brackets and blue the argument; the group closes with '@'.
        assertEquals("(\\sin\\(x)@)/(2)", markers("sin(x)/2", R, R, R, R, B, R, B, B));
        assertEquals("\\color{blue}{\\frac{" + text("1") + "}{" + text("2") + "}}", LatexConverter.formatLatex("(1)/(2)"));
    }

    @Test
    public void rootsAndFunctionsBecomeTagGroups() {
        // The root sign becomes the group name "2".
        assertEquals("\\2\\(x+1)@", markers("√(x+1)", R, R, B, B, B, R));
        assertEquals("2\\ln\\(x)@", markers("2ln(x)", B, R, R, R, B, R));
        // A green digit after the name joins it and renders as a power of the function.
        assertEquals("\\sin2\\(x)@", markers("sin2(x)", R, R, R, G, R, B, R));
        assertEquals("\\color{red}{\\sqrt{" + text("x") + "}}", LatexConverter.formatLatex("\\2\\(x)@"));
        assertEquals("\\color{blue}{\\sin^{2}{\\left(" + text("x") + "\\right)}}", LatexConverter.formatLatex("\\sin2\\(x)@"));
        assertEquals("\\color{blue}{\\left|{" + text("x") + "}\\right|}", LatexConverter.formatLatex("\\abs\\(x)@"));
    }

    @Test
    public void greenDigitsAreExponents() {
        assertEquals("x^23+1", markers("x23+1", B, G, G, B, B));
        assertEquals(text("x") + "\\color{limegreen}{^{23}}\\color{purple}{+}" + text("1"), LatexConverter.formatLatex("x^23+1"));
        // A green minus together with its digit is bracketed as a negative exponent.
        assertEquals("x^(-2)", markers("x-2", B, G, G));
        assertEquals(text("x") + "\\color{limegreen}{^{-2}}", LatexConverter.formatLatex("x^(-2)"));
    }

    @Test
    public void systemsAndBoundedInequalitiesAreSplit() {
        assertEquals("x+y=3Kx-y=1", markers("x+y=3 x-y=1"));
        // A double inequality becomes two, with the left bound turned around.
        assertEquals("x>1Kx<3", markers("1<x<3"));
        assertEquals("x>=1Kx<3", markers("1≤x<3"));
        String cases = LatexConverter.formatLatex("x>1Kx<3");
        assertTrue(cases, cases.startsWith("\\color{orange}{\\begin{cases}") && cases.endsWith("\\end{cases}}"));
        assertTrue(LatexConverter.formatLatex("x>=1").contains("\\geq"));
    }

    @Test
    public void engineVocabularyIsShown() {
        // Root labels get subscripts, and 'V' joins the alternatives.
        String roots = LatexConverter.formatLatex("x1=1Vx2=3");
        assertTrue(roots, roots.contains("_{\\style{font-family:Helvetica}{1}}") && roots.contains("\\vee") && roots.contains("_{\\style{font-family:Helvetica}{2}}"));
        assertTrue(LatexConverter.formatLatex("D=4").contains("\\Delta"));
        // The SIM and SIN markers render as \nexists and \forall.
        assertTrue(LatexConverter.formatLatex("SIMx").contains("\\nexists"));
        assertTrue(LatexConverter.formatLatex("SINx").contains("\\forall"));
        assertTrue(LatexConverter.formatLatex("x!=2").contains("\\neq"));
        assertTrue(LatexConverter.formatLatex("x=2+-\\2\\(3)@").contains("\\pm"));
        // 'p' renders as pi.
        assertTrue(LatexConverter.formatLatex("2p+1").contains("\\pi"));
        String determinant = LatexConverter.formatLatex("D=1,1;1,-1=-2");
        assertTrue(determinant, determinant.contains("\\left| \\begin{array}{ccc}"));
    }
}
