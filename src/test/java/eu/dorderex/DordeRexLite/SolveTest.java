/*
 * Robolectric tests type an expression on the keypad, solve it, and then look for the expected
 * steps in the static MainActivity.resultHtml. step() wraps a step in the engine's raw notation
 * with LatexConverter.formatLatex and the $${...}$$ delimiters, so the expected steps are written
 * as the engine writes them, not as LaTeX. assertSteps only requires that the steps appear in
 * order, so other steps may come between them. resultHtml and schemaUnavailable are static, so
 * each check reads what the latest solve left there.
 */
package eu.dorderex.DordeRexLite;

import static eu.dorderex.DordeRexLite.Keypad.launch;
import static eu.dorderex.DordeRexLite.Keypad.longPress;
import static eu.dorderex.DordeRexLite.Keypad.press;
import static eu.dorderex.DordeRexLite.Keypad.solve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Solving (">") through the keypad, with the steps that the native engine gives.
 */
@RunWith(RobolectricTestRunner.class)
public class SolveTest {

    static String step(String step) {
        return "$${" + LatexConverter.formatLatex(step) + "}$$";
    }

    /**
     * Returns the activity, so callers can also check its views after solving.
     */
    static MainActivity solved(String... keys) throws Exception {
        MainActivity activity = launch();
        press(activity, keys);
        solve(activity);
        return activity;
    }

    /** The steps appear in MainActivity.resultHtml in this order. */
    static void assertSteps(String... steps) {
        // The search goes forward: each step is looked for from one character after the start of
        // the previous match, which enforces order. In polynomialIsExpandedThenFactored, "(x+1)^2"
        // appears twice, and the second search skips the input to find the factored result.
        String html = MainActivity.resultHtml;
        int from = 0;
        for (String s : steps) {
            int at = html.indexOf(step(s), from);
            assertTrue("missing step " + s + " in " + html, at >= 0);
            from = at + 1;
        }
    }

    @Test
    public void solvingShowsTheStepsAndHidesTheKeypad() throws Exception {
        MainActivity activity = solved("2", "+", "3", "*", "4");
        // Operator precedence is kept: 2+3·4 gives 14, not 20.
        assertSteps("2+3*4", "14");
        assertTrue(Keypad.lastHtml(activity.stepsView).contains(MainActivity.resultHtml));
        assertEquals(View.INVISIBLE, Keypad.key(activity, "7").getVisibility());
        // A plain arithmetic expression leaves the graph button disabled; equations enable it.
        assertFalse(activity.graphButton.isEnabled());
    }

    @Test
    public void arithmeticKeepsFractionsExact() throws Exception {
        solved("1", "/", "2", "+", "1", "/", "3");
        // 1/2+1/3 gives 3/6+2/6 = 5/6 as an exact fraction; the raw notation puts the numerator
        // and the denominator in parentheses.
        assertSteps("(1)/(2)+(1)/(3)", "(5)/(6)");
        // a number is not factored
        assertFalse(MainActivity.resultHtml.contains(step("Scomposizione:")));
    }

    @Test
    public void polynomialIsExpandedThenFactored() throws Exception {
        // "(   )" puts the cursor inside the parentheses, "x+1" is typed there, and "->" moves
        // past ")" before "^2".
        MainActivity activity = solved("(   )", "x", "+", "1", "->", "^", "2");
        assertSteps("(x+1)^2", "x^2+2x+1", "Scomposizione:", "(x+1)^2");
        assertFalse(activity.graphButton.isEnabled());
    }

    @Test
    public void linearAndQuadraticEquations() throws Exception {
        MainActivity activity = solved("2", "x", "+", "1", "=", "5");
        assertSteps("2x+1=5", "2x=4", "x=2");
        assertTrue(activity.graphButton.isEnabled());

        solved("x", "^", "2", "-", "4", "x", "+", "3", "=", "0");
        // Here a=1, b=-4, c=3, so D = 16-12 = 4 and the roots are (4∓2)/2, which is 1 and 3.
        assertSteps("x^2-4x+3=0", "D=b^2-4ac", "D=(-4)^2-4(1)(3)", "D=4", "x1=1Vx2=3");
        solved("x", "^", "2", "+", "1", "=", "0");
        // A negative discriminant and the impossible x=x+1 end with the same closing step.
        assertSteps("D=-4", "SIMx");
        solved("x", "^", "2", "-", "2", "=", "0");
        // D = 0+8 = 8, so the roots are ±√2, written in the engine's raw root notation.
        assertSteps("D=8", "x1=-\\2\\(2)@Vx2=\\2\\(2)@");
        solved("x", "=", "x", "+", "1");
        assertSteps("SIMx");
    }

    @Test
    public void inequalities() throws Exception {
        // -2x+1>5 becomes -2x>4, and dividing by -2 flips the sign, which gives x<-2.
        solved("-", "2", "x", "+", "1", ">", "5");
        assertSteps("-2x>4", "x<-2");
        // The roots are 1 and 3 and the parabola opens upward, so the result is the interval
        // between the roots.
        MainActivity activity = solved("x", "^", "2", "-", "4", "x", "+", "3", "<", "0");
        assertTrue(MainActivity.resultHtml.contains("Schema del segno non disponibile"));
        assertSteps("1<x<3");
        assertTrue(activity.graphButton.isEnabled());
    }

    @Test
    public void systemsAreSolvedByCramer() throws Exception {
        MainActivity activity = solved("x", "+", "y", "=", "3", "SISTEMI", "x", "-", "y", "=", "1");
        // Rows are written as "a,b;c,d". D = 1·(-1)-1·1 = -2, Dx = 3·(-1)-1·1 = -4 and Dy =
        // 1·1-3·1 = -2, so x = -4/-2 = 2 and y = -2/-2 = 1.
        assertSteps("x+y=3Kx-y=1", "D=1,1;1,-1=-2", "Dx=3,1;1,-1=-4", "Dy=1,3;1,1=-2", "x=2Ky=1");
        assertTrue(activity.graphButton.isEnabled());

        // The two inequalities are intersected, which gives 1<x<3.
        solved("x", ">", "1", "SISTEMI", "x", "<", "3");
        assertTrue(MainActivity.resultHtml.contains("Schema del sistema non disponibile"));
        assertSteps("1<x<3");
    }

    @Test
    public void polynomialDivisionShowsItsNotices() throws Exception {
        // (x^2-1):(x-1) = x+1 with no remainder; the division scheme and the Ruffini scheme are
        // both replaced by notices.
        solved("(   )", "x", "^", "2", "-", "1", "->", ":", "(   )", "x", "-", "1");
        assertSteps("(x^2-1):(x-1)", "x+1");
        assertTrue(MainActivity.resultHtml.contains("Schema divisione polinomi non disponibile"));
        assertTrue(MainActivity.resultHtml.contains("Schema di Ruffini non disponibile"));
    }

    @Test
    public void ruffiniStepBecomesTheFreeEditionNotice() throws Exception {
        // "1","1" types 11; x^3-6x^2+11x-6 factors into (x-3)(x-2)(x-1), and the static flag
        // records that a scheme was left out.
        solved("x", "^", "3", "-", "6", "x", "^", "2", "+", "1", "1", "x", "-", "6", "=", "0");
        assertSteps("(x-3)(x-2)(x-1)=0", "x=1Vx=2Vx=3");
        assertTrue(MainActivity.resultHtml.contains("Schema di Ruffini non disponibile"));
        assertTrue(MainActivity.schemaUnavailable);
    }

    @Test
    public void unsolvableInputGetsTheMessage() throws Exception {
        MainActivity activity = launch();
        // A long press on "." inserts "sin(", so the input becomes sin(x), which only gets the
        // message; the whole resultHtml must equal that message.
        longPress(activity, ".");
        press(activity, "x");
        solve(activity);
        assertEquals(step("Risoluzione algebrica non ancora disponibile. Provare con la modalità grafica."), MainActivity.resultHtml);
        // a fraction with no denominator yet
        solved("1", "/");
        assertEquals(step("Risoluzione algebrica non ancora disponibile. Provare con la modalità grafica."), MainActivity.resultHtml);
    }

    @Test
    public void anEmptyFieldDoesNothing() {
        MainActivity activity = launch();
        // With an empty field, solving does nothing: no progress dialog, no alert, no steps page,
        // and the keypad stays visible.
        Keypad.solveButton(activity).performClick();
        assertFalse(MainActivity.progressDialog.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity.stepsView).getLastLoadDataWithBaseURL());
        assertEquals(View.VISIBLE, Keypad.key(activity, "7").getVisibility());
    }
}
