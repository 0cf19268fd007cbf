/*
 * Operates MainActivity through its views. A key is found by its label among the activity's
 * buttons, and clicks are followed by draining the main looper. solve waits for the background
 * work by polling the shared progress dialog. Each helper leaves the looper idle, so callers see
 * settled views.
 */
package eu.dorderex.DordeRexLite;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import org.robolectric.Robolectric;

/**
 * Drives MainActivity as a user does: its own keypad buttons, then ">".
 */
final class Keypad {

    private Keypad() {
    }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Button key(MainActivity activity, String label) {
        // The first key with a matching label wins.
        for (Button button : activity.buttons) {
            if (button.getText().toString().equals(label)) {
                return button;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Presses each key in turn; a key is one keypad label. */
    static void press(MainActivity activity, String... labels) {
        for (String label : labels) {
            key(activity, label).performClick();
        }
        // Idled once, after the whole sequence.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(MainActivity activity, String label) {
        key(activity, label).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String field(MainActivity activity) {
        return activity.expressionField.getText().toString();
    }

    static String lastHtml(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static Button solveButton(MainActivity activity) {
        for (int i = 0; i < activity.mainLayout.getChildCount(); i++) {
            // The solve key is the child of mainLayout labelled ">" that is not in buttons, which
            // tells it apart from a keypad key with the same label.
            if (activity.mainLayout.getChildAt(i) instanceof Button
                    && ((Button) activity.mainLayout.getChildAt(i)).getText().toString().equals(">")
                    && !activity.buttons.contains(activity.mainLayout.getChildAt(i))) {
                return (Button) activity.mainLayout.getChildAt(i);
            }
        }
        throw new AssertionError("no solve key");
    }

    /** Presses ">" and waits for the background solve to dismiss its progress dialog. */
    static void solve(MainActivity activity) throws InterruptedException {
        solveButton(activity).performClick();
        // Up to 1500 rounds of 10 ms, about 15 seconds. Idling each round lets results posted from
        // the background thread run and dismiss the dialog.
        for (int i = 0; i < 1500 && MainActivity.progressDialog.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the solve did not finish", MainActivity.progressDialog.isShowing());
    }
}
