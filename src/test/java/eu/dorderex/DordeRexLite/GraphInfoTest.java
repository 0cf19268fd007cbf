/*
 * Drives the graph and info screens end to end. graphOf types keys into MainActivity, solves,
 * clicks the graph button and builds GraphActivity from the intent that click started. infoOf does
 * the same from the graph's menu, or builds InfoActivity straight from a curve text. Assertions
 * read GraphActivity's curves and the static InfoActivity html, buttons and webView. The static
 * SolverApplication state is cleared before each graph and after each test, because otherwise it
 * carries the last expression into the next launch.
 */
package eu.dorderex.DordeRexLite;

import static eu.dorderex.DordeRexLite.Keypad.launch;
import static eu.dorderex.DordeRexLite.Keypad.longPress;
import static eu.dorderex.DordeRexLite.Keypad.press;
import static eu.dorderex.DordeRexLite.Keypad.solve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The graph and the curve info, reached as a user reaches them: MainActivity's "Grafico", then
 * the graph screen's "Info".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphInfoTest {

    @After
    public void tearDown() {
        forgetTheSavedExpression();
    }

    static void forgetTheSavedExpression() {
        SolverApplication.formattedText = null;
        SolverApplication.colors = null;
    }

    static GraphActivity graphOf(String... keys) throws Exception {
        forgetTheSavedExpression();
        MainActivity main = launch();
        press(main, keys);
        solve(main);
        // Stops the test early when the solve leaves the graph button off.
        assertTrue(main.graphButton.isEnabled());
        main.graphButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands over the same graphExpression extra the app
        // would.
        return Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
    }

    static InfoActivity infoOf(GraphActivity graph) {
        // RoboMenu stands in for the real menu, so the activity's own callbacks add the item and
        // then pick it.
        RoboMenu menu = new RoboMenu(graph);
        graph.onCreateOptionsMenu(menu);
        assertEquals("Info", menu.getItem(0).getTitle().toString());
        graph.onOptionsItemSelected(menu.getItem(0));
        Intent intent = shadowOf(graph).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // Runs posted work before the static html is read.
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    static InfoActivity infoOf(String curve) {
        Intent intent = new Intent().putExtra("graphExpression", curve);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    static void assertRow(String label, String... values) {
        // Each value is searched for from the label onward, and each search starts where the
        // previous one matched, so the values must come after their label and in the given order.
        int at = InfoActivity.html.indexOf(">" + label + "<");
        assertTrue("no row " + label + " in " + InfoActivity.html, at >= 0);
        for (String value : values) {
            // Each value is expected as LatexConverter renders it, wrapped in $$ display math.
            String formula = "$${" + LatexConverter.formatLatex(value) + "}$$";
            at = InfoActivity.html.indexOf(formula, at);
            assertTrue("no " + value + " in row " + label, at >= 0);
        }
    }

    static boolean fullVersionDialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle().toString().equals("Passa alla versione completa");
    }

    @Test
    public void graphDrawsTheCurveAndBackRestoresTheText() throws Exception {
        GraphActivity graph = graphOf("y", "=", "2", "x", "+", "1");
        assertEquals("y=2x+1", graph.graphExpression);
        assertEquals(1, graph.curves.size());
        // A straight line crosses many grid edges; more than 50 points shows that the sampling
        // ran.
        assertTrue(graph.curves.get(0).points.size() > 50);
        for (PointContainer.Point2 p : graph.curves.get(0).points) {
            // For a linear left - (right) the interpolation is exact, so each point lies on y = 2x
            // + 1 up to float rounding.
            assertEquals(0, p.posY - 2 * p.posX - 1, 1e-3);
        }
        // An equation has no sign, so it gets no region.
        assertTrue(graph.curves.get(0).region.isEmpty());

        View screen = graph.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        int blue = 0;
        // Every other pixel in each direction is enough to count the dots, the only exact blue on
        // screen.
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (bitmap.getPixel(x, y) == Color.BLUE) blue++;
            }
        }
        assertTrue(blue > 100);

        graph.onBackPressed();
        Intent back = shadowOf(graph).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // After back, the field shows the expression again.
        assertEquals("y=2x+1", Keypad.field(main));
    }

    @Test
    public void graphDrawsSystemsInequalitiesAndCircles() throws Exception {
        // The "SISTEMI" key adds the second equation, giving two 'K'-joined curves.
        GraphActivity system = graphOf("x", "+", "y", "=", "3", "SISTEMI", "x", "-", "y", "=", "1");
        assertEquals(2, system.curves.size());
        // Colours come from COLORS by index, so the two curves differ.
        assertNotEquals(system.curves.get(0).color, system.curves.get(1).color);
        for (PointContainer.Point2 p : system.curves.get(1).points) {
            assertEquals(0, p.posX - p.posY - 1, 1e-3);
        }

        GraphActivity inequality = graphOf("y", ">", "x");
        assertFalse(inequality.curves.get(0).region.isEmpty());
        // Shaded nodes are those where y - x > 0.
        for (PointContainer.Point2 p : inequality.curves.get(0).region) {
            assertTrue(p.posY > p.posX);
        }

        GraphActivity circle = graphOf("x", "^", "2", "+", "y", "^", "2", "=", "4");
        assertTrue(circle.curves.get(0).points.size() > 50);
        for (PointContainer.Point2 p : circle.curves.get(0).points) {
            // Crossings fall on chords of the circle, so a 0.1 error is allowed.
            assertEquals(4, p.posX * p.posX + p.posY * p.posY, 0.1);
        }
    }

    @Test
    public void infoShowsTheLineAndBackOpensTheGraph() throws Exception {
        InfoActivity info = infoOf(graphOf("y", "=", "2", "x", "+", "1"));
        assertTrue(InfoActivity.html.contains("Retta"));
        assertRow("Coeff. Angolare", "2");
        // y = 2x + 1 meets the x axis at x = -1/2.
        assertRow("Int. asse X", "( (-1)/(2); 0 )");
        assertRow("Int. asse Y", "( 0; 1 )");
        assertTrue(shadowOf(InfoActivity.webView).getLastLoadDataWithBaseURL().data.contains(InfoActivity.html));
        assertFalse(fullVersionDialogShown());

        info.onBackPressed();
        Intent back = shadowOf(info).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), back.getComponent().getClassName());
        // Back from info carries the curve text, so the graph can be rebuilt.
        assertEquals("y=2x+1", back.getStringExtra("graphExpression"));
    }

    @Test
    public void parabolaRowsComeFromTheEngine() {
        infoOf("y=x^2-4x+3");
        assertTrue(InfoActivity.html.contains("Parabola"));
        assertRow("Int. asse X", "( 1; 0 )", "( 3; 0 )");
        assertRow("Int. asse Y", "( 0; 3 )");
        // With a = 1, b = -4, c = 3: (-4)^2 - 12 = 16 - 12 = 4.
        assertRow("Delta (&Delta;)", "b^2-4ac", "(-4)^2-12", "4");
        // At x = 2, y = 4 - 8 + 3 = -1.
        assertRow("Vertice", "( 2; -1 )");
        // Focus y = (1 - 4) / 4 = -3/4.
        assertRow("Fuoco", "(-(b)/(2a); (1-D)/(4a))", "(-(-4)/(2); (-3)/(4))", "( 2; (-3)/(4) )");
        assertRow("Asse di simmetria", "x=2");
        // Directrix y = -(1 + 4) / 4 = -5/4.
        assertRow("Direttrice", "y=(-5)/(4)");
    }

    @Test
    public void conicsFunctionsAndPencilsGetTheirTitles() {
        infoOf("x^2+y^2=4");
        assertTrue(InfoActivity.html.contains("Circonferenza"));
        // The circle page raises the full-version prompt, which the line page did not.
        assertTrue(fullVersionDialogShown());

        String[][] titles = {
                {"x^2+4y^2=4", "Ellisse"},
                {"x^2-4y^2=4", "Iperbole"},
                {"x^2-y^2=1", "Iperbole equilatera"},
                {"y=(1)/(x)", "Funzione omografica"},
                {"y=\\sin\\(x)@", "Funzione"},
                {"y=kx+1", "Fascio di rette"},
                {"y=kx^2+1", "Fascio di parabole"},
                {"x^2+y^2=k", "Fascio di circonferenze"},
                {"y=(x+k)^2", "Fascio di parabole"},
                {"x^2+4y^2=k", "Fascio di ellissi"},
                {"y=x^3", "Funzione"},
                {"x^3+y^3=1", "Info non disponibili"},
        };
        for (String[] title : titles) {
            infoOf(title[0]);
            // Each title is matched as the content that ends a paragraph.
            assertTrue(title[0], InfoActivity.html.contains(">" + title[1] + "</p>"));
        }
        infoOf("y=\\sin\\(x)@");
        assertTrue(InfoActivity.html.contains(">Periodo<"));
        assertTrue(fullVersionDialogShown());
    }

    @Test
    public void severalCurvesGetAButtonEachAndTheIntersections() throws Exception {
        InfoActivity info = infoOf(graphOf("x", "+", "y", "=", "3", "SISTEMI", "x", "-", "y", "=", "1"));
        // Two numbered buttons, plus one for the intersections.
        assertEquals(3, InfoActivity.buttons.size());
        assertEquals("1", InfoActivity.buttons.get(0).getText().toString());
        assertEquals("2", InfoActivity.buttons.get(1).getText().toString());
        assertEquals("Intersezioni", InfoActivity.buttons.get(2).getText().toString());
        // The first curve, x + y = 3, is shown first, with slope -1.
        assertRow("Coeff. Angolare", "-1");

        // A button click switches the shown curve through the static selectedIndex.
        InfoActivity.buttons.get(1).performClick();
        assertEquals(1, InfoActivity.selectedIndex);
        assertRow("Coeff. Angolare", "1");
        InfoActivity.buttons.get(2).performClick();
        assertTrue(InfoActivity.html.contains("Intersezione curve 1-2"));
        assertTrue(shadowOf(InfoActivity.webView).getLastLoadDataWithBaseURL().data.contains("Intersezione curve 1-2"));
        assertNotNull(info);
    }

    @Test
    public void theGraphDecisionReadsTheCoefficientOfY() throws Exception {
        GraphActivity.Equation equation = GraphActivity.calculateEquation("y=\\exp\\(\\sin\\(x)@)@+\\ln\\(x)@");
        // Both top-level groups become placeholders, while the sin stays inside the exp group.
        assertEquals("y=A+B", equation.expression);
        assertEquals("\\exp\\(\\sin\\(x)@)@", equation.substitutions.get(0).value);
        assertEquals("\\ln\\(x)@", equation.substitutions.get(1).value);
        assertEquals(0, GraphActivity.calculateEquation("y=2x").substitutions.size());

        // For y = sin x the coefficient of y is 1, whether or not "y=" is written.
        assertEquals("1", GraphActivity.extractFunction("y=\\sin\\(x)@"));
        assertEquals("1", GraphActivity.extractFunction("\\sin\\(x)@"));
        // A y inside a group, or a squared y, gives back non-numeric text.
        assertFalse(ExpressionUtils.isNumeric(GraphActivity.extractFunction("x=\\sin\\(y)@")));
        assertFalse(ExpressionUtils.isNumeric(GraphActivity.extractFunction("y^2=\\sin\\(x)@")));

        // "x = sin y" is a function once x and y are swapped; "y^2 = sin x" is not
        MainActivity main = launch();
        press(main, "x", "=");
        longPress(main, ".");
        press(main, "y");
        solve(main);
        // The graph button's state is what this test reads as the decision.
        assertTrue(main.graphButton.isEnabled());

        main = launch();
        press(main, "y", "^", "2", "=");
        longPress(main, ".");
        press(main, "x");
        solve(main);
        assertFalse(main.graphButton.isEnabled());
    }
}
