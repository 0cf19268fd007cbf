/*
 * Turns the 'K'-joined curve text into sampled points and shaded cells, then draws them. onCreate
 * sets a square grid step from the screen's aspect ratio. For each curve, computeCurve evaluates
 * left - (right) at every grid node through substitute and ExpressionUtils.parseDoubleValue. It
 * keeps the sign changes that addCrossing interpolates and, for inequalities, the nodes where
 * holds is true. The curves list is filled before setContentView, and GraphView only reads it and
 * maps graph units to pixels; calculateEquation, groupEnd and extractFunction hide function groups
 * behind placeholder capitals so the coefficient of y can be read.
 */
package eu.dorderex.DordeRexLite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;
import java.util.Vector;

/*
 * Draws the curves of the "graphExpression" extra (LatexConverter's marker text, curves joined
 * by 'K') over the axes, each in a colour of its own.
 */
public class GraphActivity extends AppCompatActivity {

    // the capitals that LatexConverter reads as number-like, used in turn for function groups
    static final String PLACEHOLDERS = "ABCDFGHILO";
    /**
     * 100 cells across gives 101 sample columns, and with HALF_WIDTH this fixes step at 20 / 100 =
     * 0.2.
     */
    static final int COLUMNS = 100;
    static final double HALF_WIDTH = 10; // x runs from -10 to 10
    /**
     * Curve k takes COLORS[k % 6], so a seventh curve repeats blue.
     */
    static final int[] COLORS = {Color.BLUE, Color.RED, Color.argb(255, 0, 150, 0), Color.MAGENTA, Color.argb(255, 255, 140, 0), Color.CYAN};

    /**
     * One hidden function group, kept whole: backslash name, brackets and closing '@'.
     */
    public static class Substitution {
        public String value;
    }

    /**
     * A curve whose top-level function groups stand as placeholders in expression.
     */
    public static class Equation {
        public String expression;
        /**
         * Filled in the order the groups appear, so the n-th entry stands for the n-th
         * PLACEHOLDERS letter.
         */
        public Vector<Substitution> substitutions = new Vector<Substitution>();
    }

    /**
     * The points where one curve's left - (right) changes sign, and the grid cells where its
     * inequality holds, in graph units.
     */
    static class Curve {
        int color;
        /**
         * Interpolated crossings, drawn as dots; every member of a pencil adds its crossings to
         * the same list.
         */
        Vector<PointContainer.Point2> points = new Vector<PointContainer.Point2>();
        /**
         * Grid nodes only, each shaded as a square one step wide; it stays empty for an equation.
         */
        Vector<PointContainer.Point2> region = new Vector<PointContainer.Point2>();
    }

    /**
     * An empty value splits into one empty part, which onCreate skips, so no curve is built.
     */
    String graphExpression = "";
    Vector<Curve> curves = new Vector<Curve>();
    /**
     * step is the grid spacing in graph units; halfHeight is half the visible y range, set so that
     * cells come out square on screen.
     */
    double step, halfHeight;

    /**
     * Walks the text once, swapping each group that starts at a '\' for the next placeholder and
     * copying everything else, so "y=\ln\(x)@+x" gives expression "y=A+x" with the single
     * substitution "\ln\(x)@".
     */
    public static Equation calculateEquation(String curve) {
        Equation equation = new Equation();
        StringBuilder expression = new StringBuilder();
        int i = 0;
        while (i < curve.length()) {
            // After ten groups the letters run out, and any further backslashes are copied as
            // plain text.
            if (curve.charAt(i) == '\\' && equation.substitutions.size() < PLACEHOLDERS.length()) {
                // Nested groups stay inside the outer one, so only top-level groups get
                // placeholders.
                int end = groupEnd(curve, i);
                Substitution substitution = new Substitution();
                substitution.value = curve.substring(i, end + 1);
                expression.append(PLACEHOLDERS.charAt(equation.substitutions.size()));
                equation.substitutions.add(substitution);
                i = end + 1;
            } else {
                expression.append(curve.charAt(i));
                i++;
            }
        }
        equation.expression = expression.toString();
        return equation;
    }

    // the '@' that closes the group "\name\(...)@" opened at start
    static int groupEnd(String curve, int start) {
        // Each '\' opens a name, and the loop jumps to the name's closing '\' so nothing inside
        // the name is read; each '@' closes one level. For "\exp\(\sin\(x)@)@" depth goes 1, then
        // 2, then back to 1 and finally 0 at the last '@'.
        int depth = 0;
        for (int i = start; i < curve.length(); i++) {
            if (curve.charAt(i) == '\\') {
                depth++;
                // A name that never closes gives -1 from indexOf, which ends the scan.
                i = curve.indexOf('\\', i + 1);
                if (i < 0) break;
            } else if (curve.charAt(i) == '@' && --depth == 0) {
                return i;
            }
        }
        // Without a balancing '@' the group runs to the end of the text.
        return curve.length() - 1;
    }

    // left - (right), or y - (curve) when it has no comparison sign
    static String oneSided(String curve) {
        // Everything is moved to one side so that a zero of the result marks the curve: a left
        // side "y" and a right side "2x+1" give "y-(2x+1)".
        if (ExpressionUtils.hasEquals(curve) || ExpressionUtils.hasInequality(curve)) {
            return ExpressionUtils.getLeftSide(curve) + "-(" + ExpressionUtils.getRightSide(curve) + ")";
        }
        return "y-(" + curve + ")";
    }

    /**
     * The coefficient of y in the one-sided curve, a number when the curve is a function of x.
     * Where y stands inside a group, or not to the first power, the one-sided text itself.
     */
    public static String extractFunction(String curve) {
        // Works on the placeholder text, so a y inside a group is checked on its own and never
        // reaches countChar.
        Equation equation = calculateEquation(curve);
        String side = oneSided(equation.expression);
        for (int i = 0; i < equation.substitutions.size(); i++) {
            // A y hidden in a group, as in "x=\sin\(y)@", gives no coefficient.
            if (equation.substitutions.get(i).value.contains("y")) {
                return side;
            }
        }
        // No plain y at all, or several of them, also returns the side unchanged.
        if (ExpressionUtils.countChar(side, 'y') != 1) {
            return side;
        }
        return ExpressionUtils.extractCoefficient(side, "y");
    }

    // writes letter as a bracketed number everywhere but inside a group's name
    static String substitute(String curve, char letter, double value) {
        // Locale.ROOT keeps a '.' decimal point whatever the device locale. The brackets keep a
        // negative value as one operand: "2x" with x = -2 becomes "2(-2.000000)".
        String number = "(" + String.format(Locale.ROOT, "%.6f", value) + ")";
        StringBuilder result = new StringBuilder();
        // Backslashes come in pairs around a name, so toggling on each one protects the letters
        // between them, such as the 'x' of "\exp\".
        boolean inName = false;
        for (int i = 0; i < curve.length(); i++) {
            char c = curve.charAt(i);
            if (c == '\\') {
                inName = !inName;
            }
            if (c == letter && !inName) {
                result.append(number);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Only called with a non-empty sign; any sign other than the three checked counts as ">=".
     */
    static boolean holds(String sign, double value) {
        if (sign.equals("<")) return value < 0;
        if (sign.equals("<=")) return value <= 0;
        if (sign.equals(">")) return value > 0;
        return value >= 0;
    }

    // samples left - (right) on the grid and keeps the sign changes and the region
    void computeCurve(String curve, Curve result) {
        // Stays empty for an equation, which then gets no region.
        String sign = "";
        if (curve.contains("<=") || curve.contains(">=")) {
            // The character before '=' plus the '=' itself gives "<=" or ">=".
            sign = curve.substring(curve.indexOf("=") - 1, curve.indexOf("=") + 1);
        } else if (curve.contains("<")) {
            sign = "<";
        } else if (curve.contains(">")) {
            sign = ">";
        }
        String side = oneSided(curve);
        // Rows cover -halfHeight..halfHeight at the same step; with halfHeight 21.7 that is
        // round(217) = 217 rows, or 218 samples.
        int rows = (int) Math.round(2 * halfHeight / step);
        double[][] values = new double[COLUMNS + 1][rows + 1];
        for (int i = 0; i <= COLUMNS; i++) {
            // x is written in once per column, and only y is substituted per node.
            String column = substitute(side, 'x', -HALF_WIDTH + i * step);
            for (int j = 0; j <= rows; j++) {
                values[i][j] = ExpressionUtils.parseDoubleValue(substitute(column, 'y', -halfHeight + j * step));
            }
        }
        // Each node tests the edge to its right and the edge above it, so every grid edge is
        // tested exactly once.
        for (int i = 0; i <= COLUMNS; i++) {
            for (int j = 0; j <= rows; j++) {
                double x = -HALF_WIDTH + i * step, y = -halfHeight + j * step;
                if (i < COLUMNS) addCrossing(result, values[i][j], values[i + 1][j], x, y, step, 0);
                if (j < rows) addCrossing(result, values[i][j], values[i][j + 1], x, y, 0, step);
                // NaN nodes, where the expression has no value, are never shaded.
                if (!sign.equals("") && !Double.isNaN(values[i][j]) && holds(sign, values[i][j])) {
                    result.region.add(point(x, y));
                }
            }
        }
    }

    static void addCrossing(Curve curve, double v1, double v2, double x, double y, double dx, double dy) {
        // An edge with a NaN or infinite end gives no point.
        if (Double.isNaN(v1) || Double.isNaN(v2) || Double.isInfinite(v1) || Double.isInfinite(v2)) return;
        // A point is added only where the sign flips or where the first end is exactly zero.
        if (v1 == 0 || v1 * v2 < 0) {
            // Linear interpolation: with v1 = 1, v2 = -3 and dx = 0.2, t = 1 / 4 = 0.25 and the
            // point lands at x + 0.05.
            double t = v1 / (v1 - v2);
            curve.points.add(point(x + t * dx, y + t * dy));
        }
    }

    static PointContainer.Point2 point(double x, double y) {
        PointContainer.Point2 p = new PointContainer.Point2();
        p.posX = (float) x;
        p.posY = (float) y;
        return p;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setElevation(0);

        Bundle extras = getIntent().getExtras();
        // Without the extra, graphExpression stays "" and nothing is plotted.
        if (extras != null && extras.getString("graphExpression") != null) {
            graphExpression = extras.getString("graphExpression");
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        step = 2 * HALF_WIDTH / COLUMNS;
        // Scales the y range by the screen's aspect ratio: 1080 x 2340 pixels gives 10 * 2340 /
        // 1080 ≈ 21.7, so a step is as tall as it is wide.
        halfHeight = HALF_WIDTH * metrics.heightPixels / metrics.widthPixels;

        // k also counts empty parts, so a curve's colour follows its position in the text.
        String[] parts = graphExpression.split("K");
        for (int k = 0; k < parts.length; k++) {
            if (parts[k].equals("")) continue;
            // a pencil: the one letter besides x and y takes the values -2 to 2
            Vector<String> letters = ExpressionUtils.extractVariables(ExpressionUtils.replaceText(ExpressionUtils.removeFunctionNames(parts[k]), "p", ""));
            // With x and y removed, what is left are the curve's other letters.
            letters.remove("x");
            letters.remove("y");
            Curve curve = new Curve();
            curve.color = COLORS[k % COLORS.length];
            // Exactly one extra letter makes a pencil: five members, for -2 to 2, share one Curve
            // and so one colour. With two or more extra letters the text is plotted unchanged.
            if (letters.size() == 1) {
                for (int value = -2; value <= 2; value++) {
                    computeCurve(substitute(parts[k], letters.get(0).charAt(0), value), curve);
                }
            } else {
                computeCurve(parts[k], curve);
            }
            curves.add(curve);
        }
        // The view is set only after every curve is computed, so onDraw reads finished lists.
        setContentView(new GraphView(this));
    }

    class GraphView extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GraphView(Context context) {
            super(context);
        }

        float screenX(double x) {
            // Maps -10..10 onto 0..width, so x = 0 lands at width / 2.
            return (float) ((x + HALF_WIDTH) / (2 * HALF_WIDTH) * getWidth());
        }

        float screenY(double y) {
            // Screen y grows downward, so y = halfHeight maps to 0 and -halfHeight maps to the
            // full height.
            return (float) ((halfHeight - y) / (2 * halfHeight) * getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            // One step in pixels; because halfHeight follows the aspect ratio, this is also a
            // step's height.
            float cell = screenX(step) - screenX(0);
            for (int k = 0; k < curves.size(); k++) {
                Curve curve = curves.get(k);
                paint.setColor(curve.color);
                // Regions are drawn first and faint, so the axes and dots stay visible on top of
                // them.
                paint.setAlpha(40);
                for (int i = 0; i < curve.region.size(); i++) {
                    PointContainer.Point2 p = curve.region.get(i);
                    canvas.drawRect(screenX(p.posX) - cell / 2, screenY(p.posY) - cell / 2, screenX(p.posX) + cell / 2, screenY(p.posY) + cell / 2, paint);
                }
            }
            // setColor replaces the alpha too, so the axes and the later dots are opaque again.
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2);
            canvas.drawLine(0, screenY(0), getWidth(), screenY(0), paint);
            canvas.drawLine(screenX(0), 0, screenX(0), getHeight(), paint);
            // A tick at every whole unit on each axis.
            for (int t = (int) -HALF_WIDTH; t <= HALF_WIDTH; t++) {
                canvas.drawLine(screenX(t), screenY(0) - 8, screenX(t), screenY(0) + 8, paint);
            }
            for (int t = (int) -halfHeight; t <= halfHeight; t++) {
                canvas.drawLine(screenX(0) - 8, screenY(t), screenX(0) + 8, screenY(t), paint);
            }
            // Dots come last, 4 pixels in radius, over everything else.
            for (int k = 0; k < curves.size(); k++) {
                Curve curve = curves.get(k);
                paint.setColor(curve.color);
                for (int i = 0; i < curve.points.size(); i++) {
                    PointContainer.Point2 p = curve.points.get(i);
                    canvas.drawCircle(screenX(p.posX), screenY(p.posY), 4, paint);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Info Item
        menu.add(Menu.NONE, 1, Menu.NONE, "Info curva").setTitle("Info").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by its title, which setTitle changed to "Info".
        if (item.getTitle().equals("Info")) {
            Intent intent = new Intent(this, InfoActivity.class);
            intent.putExtra("graphExpression", graphExpression);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Opens MainActivity instead of finishing; the tests show that screen showing the last
        // expression again.
        startActivity(new Intent(this, MainActivity.class));
    }
}
