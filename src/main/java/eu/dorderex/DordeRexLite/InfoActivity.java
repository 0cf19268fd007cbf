/*
 * Builds and shows an information page for the curves in a graph expression: the input string is
 * split on 'K' into curves, each curve is classified through ExpressionUtils tests, and a matching
 * row builder fills a list of InfoRow label/value pairs. showRows turns those rows into an HTML
 * table with MathJax formulas, and onCreate or selectCurve loads that HTML into a WebView. Most
 * row builders leave values empty; empty values make showRows open a dialog and print a fixed
 * placeholder text instead of a result. All state lives in static fields, so onCreate resets the
 * vectors before parsing, and each show method must set title and html before the WebView load
 * that follows it.
 */
package eu.dorderex.DordeRexLite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Screen whose static fields hold the parsed curves, the selection and the generated HTML; callers
 * write title, call a builder and showRows, then read html for the WebView.
 */
public class InfoActivity extends AppCompatActivity {

    /**
     * Pair of coordinates kept as expression strings, so symbolic results such as fractions can be
     * shown unchanged.
     */
    static public class Point2 {
        public String xCoord;
        public String yCoord;
    }

    /**
     * One table row: a label, a value string, and optional step strings that showRows renders as
     * formulas before the pieces of the value.
     */
    static public class InfoRow {
        public String label, value;
        public Vector<String> steps;

        public InfoRow() {
            steps = new Vector<String>();
        }
    }

    /**
     * Root layout found in onCreate; addCurveButtons, setupViews and every view added later attach
     * to it.
     */
    static RelativeLayout layout;

    /**
     * Curve selector buttons in index order; highlightButton restyles them by position, so index i
     * is curve i and the last one may be the intersections button.
     */
    static ArrayList<Button> buttons;
    /**
     * Display size filled in onCreate and reduced in height there; every position and size in
     * setupViews derives from it.
     */
    static DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Raw graph expression received from the intent, with curves joined by 'K'; onBackPressed
     * sends it back unchanged, while methods that declare a local expression shadow it.
     */
    static String expression = "";
    /**
     * Curves after parseExpressions, possibly rewritten into a single-side form; indexed by
     * selectedIndex in every builder.
     */
    static Vector<String> expressions = new Vector<String>();
    /**
     * Curve texts exactly as split from the raw input, before any rewriting; parseExpressions
     * appends to it, and onCreate clears it.
     */
    static Vector<String> originalExpressions = new Vector<String>();
    /**
     * Index of the shown curve; a value equal to expressions.size() means the intersections button
     * when there are several curves.
     */
    static int selectedIndex = 0;
    /**
     * Heading written by the show and build methods and read by showRows and showIntersectionInfo
     * when they start the HTML.
     */
    static String title = "";
    /**
     * View created in setupViews; it must exist before onCreate or selectCurve load html into it.
     */
    static WebView webView;
    /**
     * Intersection rows, one per pair of curves; filled once by showIntersectionInfo and cleared
     * only by onCreate.
     */
    static Vector<InfoRow> intersections = new Vector<InfoRow>();

    /**
     * Equation objects parallel to expressions (same index); an empty substitutions list selects
     * the algebraic curve path instead of the function path.
     */
    static Vector<GraphActivity.Equation> graphs = new Vector<GraphActivity.Equation>();

    /**
     * HTML body produced by showRows or showIntersectionInfo and wrapped with the MathJax page by
     * its callers.
     */
    static String html = "";

    public static Point2 makePoint(String x, String y) {
        Point2 point = new Point2();
        point.xCoord = x;
        point.yCoord = y;
        return point;
    }

    /**
     * Copies the step array into a fresh vector, so later edits to the array do not reach the row;
     * a null array would throw.
     */
    public static InfoRow makeInfoRowWithSteps(String label, String value, String s[]) {
        InfoRow row = new InfoRow();
        row.label = label;
        row.value = value;
        Vector<String> vecS = new Vector<String>();
        for (int j = 0; j < s.length; ++j) {
            vecS.add(s[j]);
        }
        row.steps = vecS;
        return row;
    }

    /**
     * Returns a new row with the given label and value and an empty steps vector; builders rely on
     * this copy to reuse one scratch row between calls.
     */
    public static InfoRow makeInfoRow(String label, String value) {
        InfoRow row = new InfoRow();
        row.label = label;
        row.value = value;
        return row;
    }

    /**
     * Rows for an ellipse, all with empty values, so showRows prints the placeholder for each; the
     * title is set by buildConicRows, not here.
     */
    public Vector<InfoRow> buildEllipseRows() {
        String expression = expressions.get(selectedIndex);
        Vector<InfoRow> results = new Vector<InfoRow>();
        // Scratch row only: each makeInfoRow call copies its current label and value, so
        // overwriting them afterwards does not change rows already added.
        InfoRow row = new InfoRow();
        row.label = "Int. asse X";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse Y";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Centro";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        row.label = "Ellisse in forma canonica";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        row.label = "Fuochi";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Semiassi";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Vertici";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Eccentricita";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Perimetro";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Area";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        return results;
    }

    /**
     * Rows for a hyperbola, all with empty values; buildConicRows chooses the title before calling
     * this.
     */
    public Vector<InfoRow> buildHyperbolaRows() {
        String expression = expressions.get(selectedIndex);
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        row.label = "Int. asse X";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse Y";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Centro";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        row.label = "Iperbole in forma canonica";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Fuochi";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Semiassi";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        row.label = "Vertici";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));
        row.label = "Eccentricita";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        return results;
    }

    /**
     * Builds the rows for the homographic case, which also sets the title, and renders them into
     * html.
     */
    public void showHomographicInfo() {

        showRows(buildHomographicRows());
    }

    /**
     * Sets its own title, unlike the conic builders, and returns eight rows with empty values in a
     * fixed order.
     */
    public Vector<InfoRow> buildHomographicRows() {
        title = "Funzione omografica";
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        results.add(makeInfoRow("Derivata", ""));
        row.label = "Forma canonica";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse X";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse Y";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Centro";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));
        row.label = "Asintoto verticale";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));
        row.label = "Asintoto orizzontale";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));
        row.label = "Vertici omografica";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        return results;
    }

    /**
     * Deletes files in the app files directory whose name contains "jpg" anywhere, not only as an
     * extension; subdirectories and other files stay.
     */
    public void clearImageCache() {
        String path = getFilesDir().toString();
        File file = new File(path, "");

        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; ++i) {
                // A substring test, so a name such as "a.jpg.tmp" is also deleted.
                if (children[i].contains("jpg")) {
                    new File(file, children[i]).delete();
                }
            }
        }
    }

    /**
     * Clears cached images, then shows rows for an explicit function; all values are empty, so
     * showRows always takes the dialog path here.
     */
    public void showFunctionInfo() {
        clearImageCache();
        title = "Funzione";
        String expression = expressions.get(selectedIndex);
        Vector<InfoRow> results = new Vector<InfoRow>();
        results.add(makeInfoRow("Derivata prima", ""));

        // Substring checks, so any name containing these letters, such as "cosh" or "asin", also
        // adds the period row.
        if (expression.contains("sin") || expression.contains("cos") || expression.contains("tan")) {
            results.add(makeInfoRow("Periodo", ""));
        }
        results.add(makeInfoRow("Suggerimenti per tracciare il grafico", ""));

        showRows(results);

    }

    /**
     * Renders the basic function rows built below.
     */
    public void showFunctionBasicInfo() {
        showRows(buildFunctionBasicRows());
    }

    /**
     * Used for curves that ExpressionUtils.isSimpleParabola accepts but earlier tests rejected;
     * returns the two axis intercept rows and a derivative row, all empty.
     */
    public Vector<InfoRow> buildFunctionBasicRows() {

        title = "Funzione";
        String expression = expressions.get(selectedIndex);
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        row.label = "Int. asse X";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse Y";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        results.add(makeInfoRow("Derivata prima", ""));

        return results;
    }

    /**
     * Builds html listing one placeholder row per pair of curves, with title "Intersezioni";
     * selectCurve then loads it.
     */
    public void showIntersectionInfo() {
        title = "Intersezioni";
        // the dialog is prepared but not shown for intersections
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Passa alla versione completa");
        alertDialogBuilder.setMessage("Con la versione completa di Smart Solver potrai accedere a tutti i suggerimenti per tracciare il grafico. Scaricala subito!");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                        startActivity(goToMarket);
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancella",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // The list is built only once after onCreate clears it, so repeated taps on the
        // intersections button reuse the same rows.
        if (intersections.size() == 0) {

            int i;
            InfoRow row = new InfoRow();
            // Each unordered pair i<j once, numbered from 1: three curves give rows 1-2, 1-3 and
            // 2-3, so n curves give n(n-1)/2 rows.
            for (i = 0; i < expressions.size(); ++i) {
                for (int j = i + 1; j < expressions.size(); ++j) {
                    row.label = "Intersezione curve " + Integer.toString(i + 1) + "-" + Integer.toString(j + 1);
                    intersections.add(makeInfoRow(row.label, row.value));
                }
            }

        }
        // Larger heading than showRows uses, and rows here always carry the fixed placeholder
        // text, whatever their value.
        html = "<p style='font-family: Helvetica; color:#00F; text-align:left; font-size:200%;'>" + title + "</p>";
        html += "<table width='100%'>";

        for (int i = 0; i < intersections.size(); ++i) {
            html += "<tr><td style='font-family: Helvetica; color:#00F; text-align:left; vertical-align:text-top'>" + intersections.get(i).label + "</td><td style='font-family: Helvetica; color:#00F; text-align:left; vertical-align:text-top'>Acquista la versione completa <br/><br/></td></tr>";

        }

        html += "</table>";


    }

    /**
     * Adds count buttons side by side, each width/count pixels wide, starting at xOffset; the
     * first is filled as selected and the rest outlined, matching selectedIndex 0.
     */
    public void addCurveButtons(int xOffset, int yOffset, int width, int height, int count) {
        buttons = new ArrayList<Button>();
        // One params object is shared by all buttons; integer division may leave a few pixels
        // unused, for example 670/3 gives 223 per button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / count, height);

        for (int i = 0; i < count; ++i) {
            Button btn = new Button(this);
            GradientDrawable background = new GradientDrawable();

            // A single button gets all corners rounded; with several, only the outer corners of
            // the first and last are rounded and middle buttons stay square.
            if (count == 1) {
                background.setColor(Color.argb(255, 55, 36, 184));
                background.setCornerRadius(10);
                btn.setTextColor(Color.WHITE);
            } else if (i == 0) {
                background.setColor(Color.argb(255, 55, 36, 184));
                // Radii are (x, y) pairs for top-left, top-right, bottom-right and bottom-left.
                // This array rounds only the left corners and the last button's array only the
                // right ones, so the buttons join into one segmented bar.
                float rad[] = {10, 10, 0, 0, 0, 0, 10, 10};
                background.setCornerRadii(rad);
                background.setStroke(1, Color.argb(255, 55, 36, 184));
                btn.setTextColor(Color.WHITE);
            } else if (i == count - 1) {
                background.setColor(Color.WHITE);
                float rad[] = {0, 0, 10, 10, 10, 10, 0, 0};
                background.setCornerRadii(rad);
                background.setStroke(1, Color.argb(255, 55, 36, 184));
                btn.setTextColor(Color.argb(255, 55, 36, 184));
            } else {
                background.setColor(Color.WHITE);
                background.setStroke(1, Color.argb(255, 55, 36, 184));
                btn.setTextColor(Color.argb(255, 55, 36, 184));
            }
            btn.setBackground(background);

            // the last of several buttons opens the intersections
            if (i == 0 || i != count - 1) {
                // For count 3 the texts are "1", "2" and "Intersezioni"; when count is 1 the only
                // button is "1".
                btn.setText(Integer.toString(i + 1));
            } else {
                btn.setText("Intersezioni");
            }

            // Buttons are placed by absolute X, so with xOffset 380 and width 223 they start at
            // 380, 603 and 826.
            btn.setX(params.width * i + xOffset);
            btn.setY(yOffset);

            btn.setTextSize(9);
            // Final copy of the loop index so the click listener keeps the button's own index.
            final int curve = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected button does nothing, so the page is not rebuilt
                    // or reloaded.
                    if (curve != selectedIndex) {
                        selectCurve(curve);
                    }
                }
            });
            // Requires layout to be set, which onCreate does before setupViews calls this.
            layout.addView(btn, params);
            buttons.add(btn);
        }
    }

    /**
     * Shows only a heading: with no rows, showRows opens the dialog and the table stays empty.
     */
    public void showMessage(String message) {
        title = message;
        Vector<InfoRow> v = new Vector<InfoRow>(0);
        showRows(v);
    }

    /**
     * Rebuilds html from title and results; it also mutates the rows, rewriting each non-empty
     * value and adding to its steps, so a row list should be rendered only once.
     */
    public void showRows(Vector<InfoRow> results) {
        html = "<p style='font-family: Helvetica; color:#00F; text-align:left; font-size:150%;'>" + title + "</p>";
        // The dialog appears when there are no rows or the first row's value is empty; otherwise a
        // waiting message is printed. Only the first row decides this.
        if (!(results.size() > 0 && !results.get(0).value.equals(""))) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Passa alla versione completa");
            alertDialogBuilder.setMessage("Con la versione completa di Smart Solver potrai accedere a tutti i suggerimenti per tracciare il grafico. Scaricala subito!");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                            startActivity(goToMarket);
                        }
                    });

            alertDialogBuilder.setNegativeButton("Cancella",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } else {
            html += "<p style='font-family: Helvetica; color:#00F;'>Attendere fin quando i passaggi non avranno caricato...</p>";
        }
        html += "<table width='100%'>";

        // Each row becomes a table line; rows with an empty value get a fixed placeholder text
        // instead of a formula.
        for (int i = 0; i < results.size(); ++i) {

            if (results.get(i).value.equals("")) {
                html += "<tr><td style='font-family: Helvetica; color:#00F; text-align:left; vertical-align:text-top'>" + results.get(i).label + "</td><td style='font-family: Helvetica; color:#00F; text-align:left; vertical-align:text-top'>Acquista la versione completa <br/><br/></td></tr>";
            } else {
                // Intercept, pencil-centre, base-point and homographic rows are passed through
                // ExpressionUtils.formatValue before display; "Int" also matches any label
                // containing it.
                if (results.get(i).label.contains("Int") || results.get(i).label.equals("Centro del fascio") || results.get(i).label.equals("Punti base del fascio") || results.get(i).label.contains("mografica")) {

                    results.get(i).value = ExpressionUtils.formatValue(results.get(i).value);
                }

                // Removes every "+0" substring from the value before it is split or converted.
                results.get(i).value = ExpressionUtils.replaceText(results.get(i).value, "+0", "");

                String latex;
                // A value containing "src" is taken as ready HTML, such as an image tag, and
                // inserted as is without LaTeX conversion.
                if (!results.get(i).value.contains("src")) {
                    // a value listing several results is split on ", " into separate formulas
                    Vector<String> steps = results.get(i).steps;
                    while (results.get(i).value.contains(", ")) {
                        steps.add(results.get(i).value.substring(0, results.get(i).value.indexOf(", ")));
                        results.get(i).value = results.get(i).value.substring(results.get(i).value.indexOf(", ") + 2, results.get(i).value.length());
                    }

                    // The remaining text after the last ", " separator, or the whole value when
                    // there is none, is always the final formula.
                    steps.add(results.get(i).value);

                    latex = "";
                    // Each piece becomes its own display formula by wrapping the LatexConverter
                    // output in $$ delimiters.
                    for (int j = 0; j < steps.size(); ++j) {
                        latex += "$${" + LatexConverter.formatLatex(steps.get(j)) + "}$$";
                    }
                } else {
                    latex = results.get(i).value;
                }

                // The derivative row is left-aligned and all others right-aligned; selectCurve and
                // onCreate also switch MathJax alignment on this label.
                if (!results.get(i).label.equals("Derivata prima")) {
                    html += "<tr><td style='font-family: Helvetica; color:#00F; text-align:left; vertical-align:text-top'>" + results.get(i).label + "</td><td style='text-align: right; color:#FFF'>" + latex + "</td></tr>";
                } else {
                    html += "<tr><td style='font-family: Helvetica; color:#00F; text-align:left; vertical-align:text-top'>" + results.get(i).label + "</td><td style='text-align: left; color:#FFF'>" + latex + "</td></tr>";
                }
            }
        }
        html += "</table>";

    }

    /**
     * Restyles all buttons so only index is filled; it resets corner radii by position, so it
     * assumes the segmented layout of several buttons.
     */
    public void highlightButton(int index) {
        for (int i = 0; i < buttons.size(); ++i) {
            GradientDrawable background = new GradientDrawable();
            if (index == i) {
                background.setColor(Color.argb(255, 55, 36, 184));
                buttons.get(i).setTextColor(Color.WHITE);
            } else {
                background.setColor(Color.WHITE);
                background.setStroke(1, Color.argb(255, 55, 36, 184));
                buttons.get(i).setTextColor(Color.argb(255, 55, 36, 184));
            }

            // Same radii arrays as addCurveButtons: left corners for the first button, right
            // corners for the last, square for the middle.
            if (i == 0) {
                float rad[] = {10, 10, 0, 0, 0, 0, 10, 10};
                background.setCornerRadii(rad);
            } else if (i == buttons.size() - 1) {
                float rad[] = {0, 0, 10, 10, 10, 10, 0, 0};
                background.setCornerRadii(rad);
            }

            buttons.get(i).setBackground(background);
        }
    }

    /**
     * Highlights the button, stores the index, rebuilds html for the curve or for intersections,
     * and reloads the WebView; this order matters because loadCurveInfo reads selectedIndex.
     */
    public void selectCurve(int index) {
        highlightButton(index);
        selectedIndex = index;

        // With two curves there are three buttons, and index 2 equals expressions.size(), so it
        // selects intersections; a single curve never reaches this branch.
        if (index == expressions.size() && expressions.size() > 1) {
            title = "Intersezioni";
            showIntersectionInfo();
            // MathJax display alignment is right unless the html contains a derivative row, in
            // which case formulas are aligned left.
            if (!html.contains("Derivata prima")) {

                webView.loadDataWithBaseURL("http://bar", "<html><head><script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"right\"});</script><script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script><script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                        "</head><body><div style='font-size: 120%; color:#FFF'>" + html + "</div></body></head>", "text/html", "utf-8", "");
            } else {
                webView.loadDataWithBaseURL("http://bar", "<html><head><script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"left\"});</script><script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script><script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                        "</head><body><div style='font-size: 120%; color:#FFF'>" + html + "</div></body></head>", "text/html", "utf-8", "");
            }
        }
        else {
            // Runs the same dispatch that onCreate runs for curve 0, but for the newly selected
            // curve.
            loadCurveInfo();
            if (!html.contains("Derivata prima")) {
                        webView.loadDataWithBaseURL("http://bar", "<html><head><script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"right\"});</script><script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script><script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                                "</head><body><div style='font-size: 120%; color:#FFF'>" + html + "</div></body></head>", "text/html", "utf-8", "");
            } else {
                webView.loadDataWithBaseURL("http://bar", "<html><head><script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"left\"});</script><script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script><script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                        "</head><body><div style='font-size: 120%; color:#FFF'>" + html + "</div></body></head>", "text/html", "utf-8", "");
            }
        }
    }

    /**
     * Adds the header label, the curve buttons and the WebView; it needs layout, metrics and
     * expressions to be set, so onCreate calls it after parseExpressions.
     */
    public void setupViews() {
        TextView infoText = new TextView(this);
        // The label takes the left third of the width and a tenth of the height; the buttons start
        // just right of it.
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(metrics.widthPixels / 3, metrics.heightPixels / 10);

        infoText.setX(30);
        infoText.setY(35);

        infoText.setTextColor(Color.argb(255, 55, 36, 184));
        infoText.setText("Info curva: ");
        infoText.setTextSize(20);

        layout.addView(infoText, labelParams);

        // parseExpressions always adds at least one curve, so one of these two branches runs;
        // several curves get one extra button for intersections.
        if (expressions.size() == 1) {
            // For a 1080-pixel width the buttons span from x=380 over 670 pixels, each
            // heightPixels/18 tall, 30 pixels from the top.
            addCurveButtons(metrics.widthPixels / 3 + 20, 30, metrics.widthPixels * 2 / 3 - 50, metrics.heightPixels / 18, 1);
        } else if (expressions.size() > 1) {
            addCurveButtons(metrics.widthPixels / 3 + 20, 30, metrics.widthPixels * 2 / 3 - 50, metrics.heightPixels / 18, expressions.size() + 1);
        }
        webView = new WebView(this);
        // The WebView fills the rest below the header band, inset by 10 pixels on each side.
        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(metrics.widthPixels - 20, metrics.heightPixels * 9 / 10 - 20);
        webView.setX(10);
        webView.setY(metrics.heightPixels / 10 + 10);
        // JavaScript is needed because the page loads MathJax to typeset the $$ formulas.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        layout.addView(webView, webParams);
    }

    /**
     * Chooses a builder for the selected curve and leaves the result in html; the caller loads it
     * into the WebView.
     */
    public void loadCurveInfo() {

        // The test order matters: a pencil is checked first, then a line, the homographic form, a
        // general quadratic form and finally a simple parabola.
        if (graphs.get(selectedIndex).substitutions.size() == 0) {
            String expression = expressions.get(selectedIndex);
            if (ExpressionUtils.isPencil(expression)) {

                showFascioInfo();
            } else if (ExpressionUtils.isLinearEquation(expression)) {

                showLineInfo();
            }
            else if(ExpressionUtils.isXYHyperbola(expression)) {
                showHomographicInfo();
            } else if (ExpressionUtils.isQuadraticForm(expression)) {
                showConicInfo();

            } else if(ExpressionUtils.isSimpleParabola(expression)){
               showFunctionBasicInfo();
            }
            else {
                showMessage("Info non disponibili");
            }
        } else {
            // Function path: the curve must be an explicit function and, once function names and
            // the letters p, x and y are removed, must contain no other variables.
            if (ExpressionUtils.isExplicitFunction(GraphActivity.calculateEquation(expressions.get(selectedIndex)))) {
                // Example: for "y=a*x" the letter a remains after removal, so extractVariables is
                // not empty and the message is shown.
                String expression = ExpressionUtils.removeFunctionNames(expressions.get(selectedIndex));
                expression = ExpressionUtils.replaceText(expression, "p", "");
                expression = ExpressionUtils.replaceText(expression, "x", "");
                expression = ExpressionUtils.replaceText(expression, "y", "");

                Vector<String> letters = ExpressionUtils.extractVariables(expression);

                if (letters.size() == 0) {

                    showFunctionInfo();
                } else {
                    showMessage("Info non disponibili");
                }
            } else {
                showMessage("Info non disponibili");
            }
        }
    }

    /**
     * Splits the raw expression on 'K' into curves, builds an Equation for each, and rewrites
     * algebraic curves into the form returned by MainActivity.calculate. graphs is appended to, so
     * it must be empty first, as onCreate ensures.
     */
    public void parseExpressions() {
        String s = expression;
        expressions = new Vector<String>();

        // curves are separated by 'K'
        while (s.contains("K")) {
            // Example: "y=x^2K2x+y=0" yields "y=x^2" here and leaves "2x+y=0" for after the loop;
            // an empty piece is kept when K is doubled.
            int separator = s.indexOf("K");
            String e = s.substring(0, separator);
            expressions.add(e);
            originalExpressions.add(e);
            s = s.substring(separator + 1, s.length());
        }

        // The text after the last separator, or the whole input when there is no 'K', is always
        // the final curve.
        expressions.add(s);
        originalExpressions.add(s);

        // Indexes of graphs match those of expressions only because graphs started empty.
        for (int i = 0; i < expressions.size(); ++i) {
            graphs.add(GraphActivity.calculateEquation(expressions.get(i)));
            if (graphs.get(i).substitutions.size() == 0) {
                // Moves everything to one side by sending left-(right) to MainActivity.calculate,
                // so "y=x^2" becomes the calculation of "y-(x^2)".
                String splitZero = MainActivity.calculate(ExpressionUtils.getLeftSide(expressions.get(i)) + "-" + "(" + ExpressionUtils.getRightSide(expressions.get(i)) + ")");
                // The calculation result may hold several '!'-separated parts; only the text after
                // the last '!' is kept.
                String split[] = splitZero.split("!");
                String res = split[split.length - 1];
                // A result opening with '(' keeps only the text between it and the index
                // LatexConverter.findMatchingParen returns for it; other results are stored whole.
                if (res.length() > 0 && res.charAt(0) == '(') {
                    int close = LatexConverter.findMatchingParen(0, res);
                    expressions.set(i, res.substring(1, close));
                } else
                    expressions.set(i, res);
            }
        }

        // The first curve is shown first, matching the highlighted first button.
        selectedIndex = 0;
    }

    /**
     * Dispatches a pencil to the first parameterized-family test that matches, in the order line,
     * parabola, circle, ellipse, hyperbola; otherwise only a heading is shown.
     */
    public void showFascioInfo() {
        String expression = expressions.get(selectedIndex);

        if (ExpressionUtils.isLinearWithParam(expression)) {

            showLineFascioInfo();

        } else if (ExpressionUtils.isParabolaWithParam(expression)) {

            showParabolaFascioInfo();
        } else if (ExpressionUtils.isCircleWithParam(expression)) {

            showCircleFascioInfo();
        } else if (ExpressionUtils.isEllipseWithParam(expression)) {

            showEllipseFascioInfo();
        } else if (ExpressionUtils.isHyperbolaWithParam(expression)) {

            showHyperbolaFascioInfo();
        } else {

            // An unrecognized pencil gets only the heading "Fascio" through showMessage.
            showMessage("Fascio");
        }
    }

    /**
     * Rows for a pencil of lines, all with empty values, rendered right away.
     */
    public void showLineFascioInfo() {
        title = "Fascio di rette";
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        String expression = expressions.get(selectedIndex);
        results.add(makeInfoRow("Generatrici del fascio", ""));

        results.add(makeInfoRow("Centro del fascio", ""));

        row.label = "Coeff. Angolare";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));
        showRows(results);
    }

    @Override
    public void onBackPressed() {
        // Goes back by starting GraphActivity with the unparsed input string held in the static
        // expression field.
        Intent i = new Intent(this, GraphActivity.class);
        i.putExtra("graphExpression", expression);
        startActivity(i);
    }

    /**
     * Sets up the screen, resets shared state, parses the intent's expression, builds the views
     * and shows curve 0. Everything after parseExpressions relies on expressions holding at least
     * one curve.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getSupportActionBar().setElevation(0.0F);

        // Static vectors survive between instances, so they are cleared before parsing; without
        // this, graphs would keep old entries and their indexes would no longer match expressions.
        intersections = new Vector<InfoRow>();
        expressions = new Vector<String>();
        originalExpressions = new Vector<String>();
        graphs = new Vector<GraphActivity.Equation>();
        Bundle extras = getIntent().getExtras();

        // Without extras the static expression keeps its earlier value, which is empty on the
        // first start.
        if (extras != null) {
            expression = extras.getString("graphExpression");
        }

        layout = findViewById(R.id.activity_info);

        layout.setBackgroundColor(Color.WHITE);
        // Fills the shared metrics, then reduces its height by 180 pixels before any layout size
        // is derived from it.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.heightPixels -= 180;
        // Must run before setupViews, which counts expressions to decide how many buttons to add.
        parseExpressions();

        // Creates the WebView that the load below writes to.
        setupViews();
        selectedIndex = 0;
        // Same dispatch as loadCurveInfo, written out for index 0.
        if (graphs.get(0).substitutions.size() == 0) {
            String expression = expressions.get(0);
            if (ExpressionUtils.isPencil(expression)) {

                showFascioInfo();
            } else if (ExpressionUtils.isLinearEquation(expression)) {

                showLineInfo();
            }
            else if(ExpressionUtils.isXYHyperbola(expression)) {
                showHomographicInfo();
            } else if (ExpressionUtils.isQuadraticForm(expression)) {
                showConicInfo();

            } else if(ExpressionUtils.isSimpleParabola(expression)){
                showFunctionBasicInfo();
            }
            else {
                showMessage("Info non disponibili");
            }
        } else {
            if (ExpressionUtils.isExplicitFunction(GraphActivity.calculateEquation(expressions.get(0)))) {
                String expression = ExpressionUtils.removeFunctionNames(expressions.get(0));
                expression = ExpressionUtils.replaceText(expression, "p", "");
                expression = ExpressionUtils.replaceText(expression, "x", "");
                expression = ExpressionUtils.replaceText(expression, "y", "");

                Vector<String> letters = ExpressionUtils.extractVariables(expression);

                if (letters.size() == 0) {

                    showFunctionInfo();
                } else {
                    showMessage("Info non disponibili");
                }
            } else {
                showMessage("Info non disponibili");
            }
        }
        // Same alignment rule as in selectCurve: left when a derivative row is present, right
        // otherwise.
        if (!html.contains("Derivata prima")) {

            webView.loadDataWithBaseURL("http://bar", "<html><head><script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"right\"});</script><script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script><script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                    "</head><body><div style='font-size: 120%; color:#FFF'>" + html + "</div></body></head>", "text/html", "utf-8", "");
        } else {
            webView.loadDataWithBaseURL("http://bar", "<html><head><script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script><script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"left\"});</script><script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script><script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                    "</head><body><div style='font-size: 120%; color:#FFF'>" + html + "</div></body></head>", "text/html", "utf-8", "");
        }

    }

    /**
     * Rows for a pencil of parabolas, all with empty values; the first value is empty, so the
     * dialog opens.
     */
    public void showParabolaFascioInfo() {
        title = "Fascio di parabole";
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        String expression = expressions.get(selectedIndex);
        results.add(makeInfoRow("Generatrici del fascio", ""));

        results.add(makeInfoRow("Punti base del fascio", ""));

        row.label = "Delta (&Delta;)";
        row.value = "";

        results.add(makeInfoRow(row.label, ""));

        row.label = "Vertice";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        row.label = "Fuoco";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Asse di simmetria";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Direttrice";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));

        showRows(results);
    }

    /**
     * Rows for a pencil of circles, all with empty values.
     */
    public void showCircleFascioInfo() {
        title = "Fascio di circonferenze";
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        String expression = expressions.get(selectedIndex);
        results.add(makeInfoRow("Generatrici del fascio", ""));

        results.add(makeInfoRow("Punti base del fascio", ""));
        row.label = "Centro";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));
        row.label = "Raggio";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Circonferenza";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Area";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));

        showRows(results);
    }

    /**
     * Rows for a pencil of ellipses: only the generating curves and base points, both empty.
     */
    public void showEllipseFascioInfo() {
        title = "Fascio di ellissi";
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();

        String expression = expressions.get(selectedIndex);
        results.add(makeInfoRow("Generatrici del fascio", ""));

        results.add(makeInfoRow("Punti base del fascio", ""));

        showRows(results);
    }

    /**
     * Rows for a pencil of hyperbolas: only the generating curves and base points, both empty.
     */
    public void showHyperbolaFascioInfo() {
        title = "Fascio di iperboli";
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();

        String expression = expressions.get(selectedIndex);
        results.add(makeInfoRow("Generatrici del fascio", ""));

        results.add(makeInfoRow("Punti base del fascio", ""));

        showRows(results);
    }

    /**
     * Renders the line rows, which are the only rows here with computed values.
     */
    public void showLineInfo() {

        showRows(buildLineRows());
    }

    /**
     * Computes the slope and both axis intercepts of a line from the curve text, which
     * parseExpressions has put into single-side form.
     */
    public Vector<InfoRow> buildLineRows() {
        title = "Retta";
        String expression = expressions.get(selectedIndex);
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        row.label = "Coeff. Angolare";
        row.value = "0";

        String f;
        String k = "0";

        // Sums the coefficients of terms containing x into row.value and those containing y into
        // k.
        Vector<String> terms = ExpressionUtils.parseTerms(expression);

        // A term is checked for x before y, so a term holding both counts only toward the x sum.
        for (int i = 0; i < terms.size(); ++i) {
            if (terms.get(i).contains("x")) {
                row.value = ExpressionUtils.addTerms(row.value, ExpressionUtils.extractCoefficient(terms.get(i), "x"));
            } else if (terms.get(i).contains("y")) {
                k = ExpressionUtils.addTerms(k, ExpressionUtils.extractCoefficient(terms.get(i), "y"));
            }
        }

        // No y term means a line parallel to the Y axis, with no finite slope; no x term means one
        // parallel to the X axis.
        if (k.equals("0")) {
            row.value = "Retta parallela all'asse delle Y";

        } else if (row.value.equals("0")) {
            row.value = "Retta parallela all'asse delle X";
        } else {
            // Slope is -(x coefficient)/(y coefficient): for "2x+y-3" that is -(2/1) = -2.
            f = ExpressionUtils.divideExpressions(row.value, k);
            row.value = ExpressionUtils.multiplyExpressions(f, "-1");

        }
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Int. asse X";
        // The intercept asks ExpressionUtils.normalizeExpression about the system of the curve set
        // to zero and y=0; the next call uses x=0 for the Y intercept.
        row.value = ExpressionUtils.normalizeExpression(expression + "=0 y=0", false, 200);
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse Y";
        row.value = ExpressionUtils.normalizeExpression(expression + "=0 x=0", false, 200);
        results.add(makeInfoRow(row.label, row.value));
        return results;
    }

    /**
     * Renders the rows of the conic chosen by buildConicRows, which also sets the title.
     */
    public void showConicInfo() {
        showRows(buildConicRows());
    }

    /**
     * Classifies a quadratic curve by the three numbers that ExpressionUtils.parseDoubleList
     * returns for it, sets title, and returns the matching rows or an empty list.
     */
    public Vector<InfoRow> buildConicRows() {
        String expression = expressions.get(selectedIndex);
        // Needs at least three numbers; the checks below use only the first three.
        Vector<Double> coeffs = ExpressionUtils.parseDoubleList(expression);

        double a = coeffs.get(0), b = coeffs.get(1), c = coeffs.get(2);

        // When the third number is 0 the title reports a degenerate conic and no rows are
        // returned, so showRows shows the dialog.
        if (c == 0) {
            title = "Conica degenere";

            return new Vector<InfoRow>();
        }

        // Both branches of the xy test return the hyperbola rows; only the title depends on
        // whether the first number is 0.
        if (b < 0) {
            if(a==0)
                title = "Iperbole equilatera";
            else
                title = "Iperbole";
            if(expression.contains("xy")||expression.contains("yx"))  {
                return buildHyperbolaRows();
            }
            else
                return buildHyperbolaRows();
            }

        else if (b == 0) {
            // With a zero second number, a curve containing an xy product gets the rows with empty
            // values, and otherwise the computed parabola rows.
            title = "Parabola";
            if(expression.contains("xy") || expression.contains("yx"))
                return buildParabolaLabelRows();
            else
                return buildParabolaRows();

        }


            else if (a * c > 0) {
                // When the first and third numbers have the same sign here, the title reports no
                // real solutions and no rows are returned.
                title = "Conica senza soluzioni reali";
                return new Vector<InfoRow>();
            } else {
                // Title stays "Ellisse" unless the circle test succeeds; a curve that neither test
                // accepts returns no rows.
                title = "Ellisse";
                if(expression.contains("xy")||expression.contains("yx"))  {


                    return buildEllipseRows();
                }
                else if (ExpressionUtils.isCircle(expression)) {
                    // The circle test runs before the ellipse test, so a circle gets its own title
                    // and rows.
                    title = "Circonferenza";
                    return buildCircleRows();
                }
                else if(ExpressionUtils.isEllipse(expression))
                    return buildEllipseRows();
                return new Vector<InfoRow>();
            }

    }

    /**
     * Computes the intercepts, the value of b^2-4ac, vertex, focus, axis and directrix of a
     * parabola, either vertical (y in terms of x) or horizontal (x in terms of y). Each result row
     * also carries a formula template and the same formula with the numbers put in.
     */
    public Vector<InfoRow> buildParabolaRows() {
        String expression = expressions.get(selectedIndex);

        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        row.label = "Int. asse X";
        row.value = ExpressionUtils.normalizeExpression(expression + "=0 y=0", false, 200);
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse Y";
        row.value = ExpressionUtils.normalizeExpression(expression + "=0 x=0", false, 200);
        results.add(makeInfoRow(row.label, row.value));
        // A simple parabola has its x^2 term; the else branch handles the mirrored case with the
        // letters swapped.
        if (ExpressionUtils.isSimpleParabola(expression)) {

            String f = "0";
            String a = "0";
            String b = "0";
            String h = "0";
            String delta;
            // Sorts each term by how often x occurs: twice gives h (x^2), once gives b, a single y
            // gives a, and a term without letters adds to the constant f.
            Vector<String> terms = ExpressionUtils.parseTerms(expression);
            for (int i = 0; i < terms.size(); ++i) {
                if (ExpressionUtils.countChar(terms.get(i), 'x') == 2) {
                    h = ExpressionUtils.addTerms(h, ExpressionUtils.extractCoefficient(terms.get(i), "x^2"));
                } else if (ExpressionUtils.countChar(terms.get(i), 'x') == 1) {
                    b = ExpressionUtils.addTerms(b, ExpressionUtils.extractCoefficient(terms.get(i), "x"));
                } else if (ExpressionUtils.countChar(terms.get(i), 'y') == 1) {
                    a = ExpressionUtils.addTerms(a, ExpressionUtils.extractCoefficient(terms.get(i), "y"));
                } else if (!ExpressionUtils.hasLetters(terms.get(i))) {
                    f = ExpressionUtils.addTerms(f, terms.get(i));
                }
            }
            // normalize to y = h*x^2 + b*x + f
            String divisor = ExpressionUtils.multiplyExpressions(a, "-1");
            h = ExpressionUtils.divideExpressions(h, divisor);
            b = ExpressionUtils.divideExpressions(b, divisor);
            f = ExpressionUtils.divideExpressions(f, divisor);

            // Built from b squared and 4·h·f through ExpressionUtils.substituteVariable, matching
            // the b^2-4ac template in its steps; for h=1, b=-2, f=1 this is 4-4 = 0.
            delta = ExpressionUtils.substituteVariable(ExpressionUtils.raiseToPower(b, "2"), ExpressionUtils.scaleExpression("4", ExpressionUtils.multiplyExpressions(h, f)));
            row.label = "Delta (&Delta;)";
            row.value = delta;

            // Leading '+' signs are removed so the step strings read "1" rather than "+1"; this
            // also means each of h, b and f must be non-empty here.
            if (h.charAt(0) == '+')
                h = h.substring(1, h.length());
            if (b.charAt(0) == '+')
                b = b.substring(1, b.length());
            if (f.charAt(0) == '+')
                f = f.substring(1, f.length());
            String steps;
            // b is bracketed before squaring when it is negative or when
            // ExpressionUtils.hasNonZeroRoot accepts it, so b=-2 gives "(-2)^2".
            if (ExpressionUtils.hasNonZeroRoot(b) || b.charAt(0) == '-') {
                steps = "(" + b + ")^2";
            } else
                steps = b + "^2";
            // The -4·h·f term is written differently depending on which of f and h
            // ExpressionUtils.hasNonZeroValue accepts; when both do, the product is computed and
            // gets a sign prefix if it lacks one.
            if (ExpressionUtils.hasNonZeroValue(f) && ExpressionUtils.hasNonZeroValue(h)) {
                String s = ExpressionUtils.multiplyExpressions(f, ExpressionUtils.multiplyExpressions("-4", h));
                steps += (s.charAt(0) == '+' || s.charAt(0) == '-') ? s : ("+" + s);
            } else if (ExpressionUtils.hasNonZeroValue(f)) {
                String s = ExpressionUtils.multiplyExpressions(f, "-4");
                steps += (s.charAt(0) == '+' || s.charAt(0) == '-') ? s : ("+" + s);
                steps += "(" + h + ")";
            } else if (ExpressionUtils.hasNonZeroValue(h)) {
                String s = ExpressionUtils.multiplyExpressions(h, "-4");
                steps += (s.charAt(0) == '+' || s.charAt(0) == '-') ? s : ("+" + s);
                steps += "(" + f + ")";
            } else {
                steps += "-4(" + h + ")(" + f + ")";
            }

            // The templates name h as a and delta as D; showRows shows them before the computed
            // value.
            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"b^2-4ac", steps}));

            // Vertex is (-b/(2h); -delta/(4h)); for h=1, b=-2, delta=0 that is (1; 0).
            Point2 v =makePoint(ExpressionUtils.divideExpressions(ExpressionUtils.multiplyExpressions(b, "-1"), ExpressionUtils.multiplyExpressions(h, "2")), ExpressionUtils.divideExpressions(ExpressionUtils.multiplyExpressions(delta, "-1"), ExpressionUtils.multiplyExpressions(h, "4")));
            row.label = "Vertice";
            row.value = "( " + v.xCoord + "; " + v.yCoord + " )";

            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"(-(b)/(2a); -(D)/(4a))", "(-(" + b + ")/(" + ExpressionUtils.multiplyExpressions("2", h) + "); -(" + delta + ")/(" + ExpressionUtils.multiplyExpressions("4", h) + "))"}));

            // Focus has the vertex x and y = (1-delta)/(4h), so (1; 1/4) in the example.
            Point2 fuoco =makePoint(v.xCoord, ExpressionUtils.divideExpressions(ExpressionUtils.substituteVariable("1", delta), ExpressionUtils.multiplyExpressions(h, "4")));
            row.label = "Fuoco";
            row.value = "( " + fuoco.xCoord + "; " + fuoco.yCoord + " )";
            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"(-(b)/(2a); (1-D)/(4a))", "(-(" + b + ")/(" + ExpressionUtils.multiplyExpressions("2", h) + "); (" + ExpressionUtils.substituteVariable("1", delta) + ")/(" + ExpressionUtils.multiplyExpressions("4", h) + "))"}));

            row.label = "Asse di simmetria";
            // The axis of symmetry is x equal to the vertex x, for example x=1.
            row.value = "x=" + fuoco.xCoord;
            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"x=-(b)/(2a)", "x=-(" + b + ")/(" + ExpressionUtils.multiplyExpressions("2", h) + ")"}));

            row.label = "Direttrice";
            // Directrix is y = (-1-delta)/(4h), giving y = -1/4 in the example.
            row.value = "y=" + ExpressionUtils.divideExpressions((ExpressionUtils.substituteVariable("-1", delta)), (ExpressionUtils.multiplyExpressions(h, "4")));
            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"y=-(1+D)/(4a)", "y=-(" + ExpressionUtils.addTerms("1", delta) + ")/(" + ExpressionUtils.multiplyExpressions("4", h) + ")"}));
        } else {
            // Mirrored case for x = h y^2 + b y + f: y^2 terms give h, single y gives b, single x
            // gives a, and a term without letters adds to f.
            String f = "0";
            String a = "0";
            String b = "0";
            String h = "0";
            String delta;
            Vector<String> terms = ExpressionUtils.parseTerms(expression);
            // A term is tested for y before x, so mixed terms are counted by their y occurrences.
            for (int i = 0; i < terms.size(); ++i) {
                if (ExpressionUtils.countChar(terms.get(i), 'y') == 2) {
                    h = ExpressionUtils.addTerms(h, ExpressionUtils.extractCoefficient(terms.get(i), "y^2"));
                } else if (ExpressionUtils.countChar(terms.get(i), 'y') == 1) {
                    b = ExpressionUtils.addTerms(b, ExpressionUtils.extractCoefficient(terms.get(i), "y"));
                } else if (ExpressionUtils.countChar(terms.get(i), 'x') == 1) {
                    a = ExpressionUtils.addTerms(a, ExpressionUtils.extractCoefficient(terms.get(i), "x"));
                } else if (!ExpressionUtils.hasLetters(terms.get(i))) {
                    f = ExpressionUtils.addTerms(f, terms.get(i));
                }
            }

            // normalize to x = h*y^2 + b*y + f
            String divisor = ExpressionUtils.multiplyExpressions(a, "-1");
            // Dividing by -a gives x = h y^2 + b y + f; the vertex and focus formulas below are
            // the same as in the vertical case.
            h = ExpressionUtils.divideExpressions(h, divisor);
            b = ExpressionUtils.divideExpressions(b, divisor);
            f = ExpressionUtils.divideExpressions(f, divisor);

            // Same expression as in the vertical case, built from this branch's h, b and f.
            delta = ExpressionUtils.substituteVariable(ExpressionUtils.raiseToPower(b, "2"), ExpressionUtils.scaleExpression("4", ExpressionUtils.multiplyExpressions(h, f)));
            row.label = "Delta (&Delta;)";
            row.value = delta;

            if (h.charAt(0) == '+')
                h = h.substring(1, h.length());
            if (b.charAt(0) == '+')
                b = b.substring(1, b.length());
            if (f.charAt(0) == '+')
                f = f.substring(1, f.length());
            String steps;
            if (ExpressionUtils.hasNonZeroRoot(b) || b.charAt(0) == '-') {
                steps = "(" + b + ")^2";
            } else
                steps = b + "^2";
            if (ExpressionUtils.hasNonZeroValue(f) && ExpressionUtils.hasNonZeroValue(h)) {
                String s = ExpressionUtils.multiplyExpressions(f, ExpressionUtils.multiplyExpressions("-4", h));
                steps += (s.charAt(0) == '+' || s.charAt(0) == '-') ? s : ("+" + s);
            } else if (ExpressionUtils.hasNonZeroValue(f)) {
                String s = ExpressionUtils.multiplyExpressions(f, "-4");
                steps += (s.charAt(0) == '+' || s.charAt(0) == '-') ? s : ("+" + s);
                steps += "(" + h + ")";
            } else if (ExpressionUtils.hasNonZeroValue(h)) {
                String s = ExpressionUtils.multiplyExpressions(h, "-4");
                steps += (s.charAt(0) == '+' || s.charAt(0) == '-') ? s : ("+" + s);
                steps += "(" + f + ")";
            } else {
                steps += "-4(" + h + ")(" + f + ")";
            }

            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"b^2-4ac", steps}));

            // The point holds (-b/(2h); -delta/(4h)) in y, x order, so the displayed text swaps
            // its fields.
            Point2 v = makePoint(ExpressionUtils.divideExpressions(ExpressionUtils.multiplyExpressions(b, "-1"), ExpressionUtils.multiplyExpressions(h, "2")), ExpressionUtils.divideExpressions(ExpressionUtils.multiplyExpressions(delta, "-1"), ExpressionUtils.multiplyExpressions(h, "4")));
            row.label = "Vertice";
            // yCoord is printed first, so the pair reads (x; y) for this orientation: the
            // -delta/(4h) part is the x of the vertex.
            row.value = "( " + v.yCoord + "; " + v.xCoord + " )";

            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"(-(D)/(4a); -(b)/(2a))", "(-(" + delta + ")/(" + ExpressionUtils.multiplyExpressions("4", h) + "); -(" + b + ")/(" + ExpressionUtils.multiplyExpressions("2", h) + "))"}));

            // Keeps -b/(2h) as the y of the focus and puts (1-delta)/(4h) as its x, shown swapped
            // below.
            Point2 fuoco =makePoint(v.xCoord, ExpressionUtils.divideExpressions(ExpressionUtils.substituteVariable("1", delta), ExpressionUtils.multiplyExpressions(h, "4")));
            row.label = "Fuoco";
            row.value = "( " + fuoco.yCoord + "; " + fuoco.xCoord + " )";
            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"((1-D)/(4a); -(b)/(2a))", "((" + ExpressionUtils.substituteVariable("1", delta) + ")/(" + ExpressionUtils.multiplyExpressions("4", h) + "); -(" + b + ")/(" + ExpressionUtils.multiplyExpressions("2", h) + "))"}));

            row.label = "Asse di simmetria";
            // For a horizontal parabola the axis is y = -b/(2h), taken from the stored xCoord
            // field.
            row.value = "y=" + fuoco.xCoord;
            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"y=-(b)/(2a)", "y=-(" + b + ")/(" + ExpressionUtils.multiplyExpressions("2", h) + ")"}));

            row.label = "Direttrice";
            // The directrix is vertical: x = (-1-delta)/(4h).
            row.value = "x=" + ExpressionUtils.divideExpressions((ExpressionUtils.substituteVariable("-1", delta)), (ExpressionUtils.multiplyExpressions(h, "4")));
            results.add(makeInfoRowWithSteps(row.label, row.value, new String[]{"x=-(1+D)/(4a)", "x=-(" + ExpressionUtils.addTerms("1", delta) + ")/(" + ExpressionUtils.multiplyExpressions("4", h) + ")"}));
        }
        return results;
    }

    /**
     * Parabola rows for a curve containing an xy product; every value is empty, so only
     * placeholders and the dialog appear.
     */
    public Vector<InfoRow> buildParabolaLabelRows() {
        String expression = expressions.get(selectedIndex);
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        row.label = "Int. asse X";
        row.value ="";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Int. asse Y";
        row.value ="";
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Delta (&Delta;)";
        row.value ="";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Vertice";
        row.value ="";

        results.add(makeInfoRow(row.label, row.value));

        row.label = "Fuoco";
        row.value ="";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Asse di simmetria";
        row.value ="";
        results.add(makeInfoRow(row.label, row.value));
        row.label = "Direttrice";
        row.value ="";

        results.add(makeInfoRow(row.label, row.value));

        return results;
    }

    /**
     * Circle rows chosen when ExpressionUtils.isCircle accepts the curve; all values are empty, so
     * showRows prints placeholders and opens the dialog.
     */
    public Vector<InfoRow> buildCircleRows() {
        String expression = expressions.get(selectedIndex);
        Vector<InfoRow> results = new Vector<InfoRow>();
        InfoRow row = new InfoRow();
        row.label = "Int. asse X";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Int. asse Y";
        row.value ="";
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Centro";
        row.value = "";

        results.add(makeInfoRow(row.label, row.value));

        row.label = "Raggio";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Circonferenza";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));

        row.label = "Area";
        row.value = "";
        results.add(makeInfoRow(row.label, row.value));
        return results;
    }
}
