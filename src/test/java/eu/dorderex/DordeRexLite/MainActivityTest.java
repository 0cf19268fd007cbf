/*
 * Robolectric tests drive MainActivity through the Keypad helpers, pressing and long-pressing keys
 * by their label. They then check the expression field's text and cursor, the per-character colour
 * list, the preview and steps pages, and the upgrade dialog that locked features open. The shared
 * helper assertFullVersionDialogOpensStore checks the newest alert dialog, clicks its positive
 * button, runs the main looper and expects a VIEW intent for the store page. The first launch in
 * each test also starts the tutorial, so some tests read that intent before checking the intents
 * that come after it.
 */
package eu.dorderex.DordeRexLite;

import static eu.dorderex.DordeRexLite.Keypad.field;
import static eu.dorderex.DordeRexLite.Keypad.key;
import static eu.dorderex.DordeRexLite.Keypad.lastHtml;
import static eu.dorderex.DordeRexLite.Keypad.launch;
import static eu.dorderex.DordeRexLite.Keypad.longPress;
import static eu.dorderex.DordeRexLite.Keypad.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both the upgrade dialog's positive button and the purchase menu item must open this store
     * address.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex";

    /**
     * Reads only the most recent alert dialog, so it must be called right after the action that
     * should have opened it; an earlier dialog would otherwise be checked by mistake.
     */
    static void assertFullVersionDialogOpensStore(MainActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Passa alla versione completa", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is posted to the main looper, so it has to run before the
        // started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    @Test
    public void startShowsTheScreenAndOpensTheTutorialOnlyOnTheFirstLaunch() {
        MainActivity first = launch();
        // On the first launch the tutorial activity is started before any key is pressed.
        assertEquals(tutorialActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Scrivi la tua espressione", first.expressionField.getHint().toString());
        assertEquals("Grafico", first.graphButton.getText().toString());
        assertNotNull(first.previewView);
        assertNotNull(first.adView);
        assertEquals(first.mainLayout, first.adView.getParent());
        // the white keypad background, then 5 rows of 6, 6, 7, 7 and 3 keys
        assertEquals(1 + 6 + 6 + 7 + 7 + 3, first.buttons.size());
        // "(   )" with its inner spaces is the exact label of the parenthesis key, and key() looks
        // keys up by label.
        for (String label : Arrays.asList("7", "CANC", "^", "(   )", "√", "y", "ˣ√", ">", "<-", "->", "SISTEMI")) {
            assertEquals(View.VISIBLE, key(first, label).getVisibility());
        }

        // A second launch in the same test starts nothing, so the first-launch record outlives the
        // first activity instance.
        MainActivity second = launch();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void tutorialLinksTheSiteAndOpensTheMainScreen() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // findViewById.
        tutorialActivity tutorial = Robolectric.buildActivity(tutorialActivity.class).setup().get();
        TextView site = tutorial.findViewById(R.id.site_label);
        assertTrue(site.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) site.getText()).getSpans(0, site.getText().length(), URLSpan.class);
        assertEquals("http://www.mathhelp.example/tutorial", links[0].getURL());

        Button fine = tutorial.findViewById(R.id.fineButton);
        // The button needs a visible label; clicking it must go back to the main screen.
        assertFalse(fine.getText().toString().isEmpty());
        fine.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialMenuItemOpensTheTutorial() {
        MainActivity activity = launch();
        // Reads off the intent started at launch, so the next read sees only the one that the menu
        // item starts.
        shadowOf(activity).getNextStartedActivity();
        // Item id 2 is handled as the tutorial entry; id 1 is the purchase entry, as checked at
        // the end of freeEditionKeysShowTheFullVersionDialog.
        activity.onOptionsItemSelected(new RoboMenuItem(2).setTitle("Tutorial"));
        assertEquals(tutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keysInsertTheirSymbolInItsColourAtTheCursor() {
        MainActivity activity = launch();
        // "*" is shown as "⋅", and "(   )" inserts "()" with the cursor between them: "7⋅x+(" is 5
        // characters, so the cursor sits at 5 in a 6-character text.
        press(activity, "7", "*", "x", "+", "(   )");
        assertEquals("7⋅x+()", field(activity));
        assertEquals(5, activity.expressionField.getSelectionStart());
        int purple = Color.argb(255, 100, 0, 255);
        // colors holds one colour per character of the field: digits, letters and brackets are
        // blue, and operators are purple.
        assertEquals(Arrays.asList(Color.BLUE, purple, Color.BLUE, purple, Color.BLUE, Color.BLUE), activity.colors);
        // Index 1 to 2 is the "⋅", so the text's spans must match the entries in colors.
        ForegroundColorSpan[] spans = activity.expressionField.getText().getSpans(1, 2, ForegroundColorSpan.class);
        assertEquals(purple, spans[0].getForegroundColor());

        // Inserted at 5, "√" brings its own "()", and the cursor lands inside them: "7⋅x+(√(" is 7
        // characters.
        press(activity, "√");
        assertEquals("7⋅x+(√())", field(activity));
        assertEquals(7, activity.expressionField.getSelectionStart());
        // "=" is inserted at index 7, so colors.get(7) is its entry, which is orange.
        press(activity, "=");
        assertEquals(Color.argb(255, 255, 100, 0), (int) activity.colors.get(7));
    }

    @Test
    public void cancDeletesOneCharacterAndArrowsMoveAndWrap() {
        MainActivity activity = launch();
        // CANC removes the character before the cursor, and its entry in colors goes with it.
        press(activity, "1", "2", "3", "CANC");
        assertEquals("12", field(activity));
        assertEquals(2, activity.colors.size());
        // "->" from the end of the text wraps round to position 0.
        press(activity, "->");
        assertEquals(0, activity.expressionField.getSelectionStart());
        // With the cursor at 0 there is no character before it, so CANC changes nothing.
        press(activity, "CANC");
        assertEquals("12", field(activity));
        // "<-" from 0 wraps round to the end, which is 2 for "12".
        press(activity, "<-");
        assertEquals(2, activity.expressionField.getSelectionStart());
        // The cursor moves to 1, so CANC deletes the "1".
        press(activity, "<-", "CANC");
        assertEquals("2", field(activity));
        // a leading "*" stays a plain star
        press(activity, "*");
        assertEquals("*2", field(activity));
    }

    @Test
    public void longPressesInsertLettersFunctionsAndFractions() {
        MainActivity activity = launch();
        // Long presses in this order give: 7→a, 8→b, 9→c, :→d, 4→m, 5→n, 6→k, y→z, +→π.
        for (String key : Arrays.asList("7", "8", "9", ":", "4", "5", "6", "y", "+")) {
            longPress(activity, key);
        }
        assertEquals("abcdmnkzπ", field(activity));
        // A long press on CANC clears both the text and the colour list.
        longPress(activity, "CANC");
        assertEquals("", field(activity));
        assertEquals(0, activity.colors.size());

        // Each function is inserted with its closing parenthesis, and the cursor is placed before
        // that ")", so its position equals the length of the name plus "(".
        String[][] functions = {{"2", "exp("}, {"3", "log("}, {"-", "ln("}, {".", "sin("}, {"0", "cos("}, {"=", "tan("}};
        for (String[] function : functions) {
            longPress(activity, "CANC");
            longPress(activity, function[0]);
            assertEquals(function[1] + ")", field(activity));
            assertEquals(function[1].length(), activity.expressionField.getSelectionStart());
            // Only index 0 is checked, and the function name starts there in red.
            assertEquals(Color.RED, (int) activity.colors.get(0));
        }
        longPress(activity, "CANC");
        // A long press on "/" inserts an empty fraction template.
        longPress(activity, "/");
        assertEquals("()/()", field(activity));
    }

    @Test
    public void powerModeWritesTwoAndThreeAsExponentsOnly() {
        MainActivity activity = launch();
        // "^" switches on power mode, and the power key's background turns green.
        press(activity, "x", "^");
        assertTrue(activity.squareMode);
        assertEquals(Color.GREEN, ((GradientDrawable) activity.powerButton.getBackground()).getColor().getDefaultColor());
        // In power mode "2" becomes a green superscript character, not a plain digit.
        press(activity, "2");
        assertEquals("x2", field(activity));
        assertEquals(Color.GREEN, (int) activity.colors.get(1));
        assertEquals(1, activity.expressionField.getText().getSpans(1, 2, SuperscriptSpan.class).length);

        // Any exponent other than 2 or 3 is refused in power mode: the text stays "x2" and the
        // upgrade dialog opens.
        press(activity, "5");
        assertEquals("x2", field(activity));
        assertFullVersionDialogOpensStore(activity);

        // A second "^" switches the mode off, and the key turns back to red.
        press(activity, "^");
        assertFalse(activity.squareMode);
        assertEquals(Color.RED, ((GradientDrawable) activity.powerButton.getBackground()).getColor().getDefaultColor());
        // With the mode off, "3" is an ordinary blue digit after the exponent.
        press(activity, "3");
        assertEquals("x23", field(activity));
        assertEquals(Color.BLUE, (int) activity.colors.get(2));
    }

    @Test
    public void freeEditionKeysShowTheFullVersionDialog() {
        MainActivity activity = launch();
        shadowOf(activity).getNextStartedActivity();
        // The nth-root key and a long press on "1" are locked features that open the upgrade
        // dialog.
        press(activity, "ˣ√");
        assertFullVersionDialogOpensStore(activity);
        longPress(activity, "1");
        assertFullVersionDialogOpensStore(activity);

        // Only one SISTEMI separator (a space) is added; later presses add nothing, and the last
        // one leaves the upgrade dialog showing.
        press(activity, "x", "SISTEMI", "y", "SISTEMI");
        assertEquals("x y", field(activity));
        press(activity, "2", "SISTEMI");
        assertEquals("x y2", field(activity));
        assertFullVersionDialogOpensStore(activity);

        // A long press on ">" is locked, while the dialog opened by a long press on "<" still
        // inserts a plain "<" when its negative button is clicked.
        longPress(activity, ">");
        assertFullVersionDialogOpensStore(activity);
        longPress(activity, "<");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x y2<", field(activity));

        // The purchase menu item opens the store page directly, without a dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(1).setTitle("Acquista"));
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void solvingOfflineShowsTheFullVersionDialog() {
        MainActivity activity = launch();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, solving opens the upgrade dialog; the static progress dialog
        // must not be left showing.
        shadowOf(cm).setActiveNetworkInfo(null);
        press(activity, "1", "+", "1");
        Keypad.solveButton(activity).performClick();
        assertFalse(MainActivity.progressDialog.isShowing());
        assertFullVersionDialogOpensStore(activity);
    }

    @Test
    public void previewShowsTheLatexAfterEachInsertion() throws Exception {
        MainActivity activity = launch();
        press(activity, "2");
        // Each character is wrapped in its colour and a font style inside $$ display delimiters.
        assertTrue(lastHtml(activity.previewView).contains("$${\\color{blue}{\\style{font-family:Helvetica}{2}}}$$"));
        press(activity, "+", "x");
        String html = lastHtml(activity.previewView);
        assertTrue(html, html.contains("\\color{purple}{+}\\color{blue}{\\style{font-family:Helvetica}{x}}"));
        // a fraction whose parts are still empty shows "?" in both
        longPress(activity, "/");
        html = lastHtml(activity.previewView);
        assertTrue(html, html.contains("\\frac{\\color{blue}{\\style{font-family:Helvetica}{?}}}{\\color{blue}{\\style{font-family:Helvetica}{?}}}"));
        // the page loads MathJax from the app's assets, which the build packs in
        assertTrue(html, html.contains("file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML"));
        // Each bundled MathJax file must exist and hold at least one byte (read() returns -1 on an
        // empty stream).
        for (String asset : new String[] {"MathJax/MathJax.js", "MathJax/config/TeX-AMS-MML_HTMLorMML.js"}) {
            try (InputStream in = activity.getAssets().open(asset)) {
                assertTrue(asset, in.read() >= 0);
            }
        }
        // a slash with no numerator yet still shows what follows it
        longPress(activity, "CANC");
        press(activity, "/", "2");
        html = lastHtml(activity.previewView);
        assertTrue(html, html.contains("{\\style{font-family:Helvetica}{2}}") && !html.contains("{x}"));
    }

    @Test
    public void tappingTheFieldShowsTheKeypadAndClearsTheSteps() throws Exception {
        MainActivity activity = launch();
        press(activity, "1", "+", "2");
        Keypad.solve(activity);
        // After solving, the keypad is hidden; tapping the field brings back the keys and the
        // power key and loads an empty steps page.
        assertEquals(View.INVISIBLE, key(activity, "7").getVisibility());
        activity.expressionField.performClick();
        assertEquals(View.VISIBLE, key(activity, "7").getVisibility());
        assertEquals(View.VISIBLE, activity.powerButton.getVisibility());
        assertEquals("", shadowOf(activity.stepsView).getLastLoadData().data);
    }
}
