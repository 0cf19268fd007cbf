/*
 * Stand-in for the support library's activity base class, which the app's screens extend under
 * its shrunk name. The support library is not served by Maven Central, so this keeps only what
 * the app calls: g() hands back the action bar holder, whose a(float) sets the bar's elevation.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

public class d extends Activity {

    public BarHolder g() {
        return new BarHolder(getActionBar());
    }

    public static class BarHolder {
        private final ActionBar bar;

        BarHolder(ActionBar bar) {
            this.bar = bar;
        }

        public void a(float elevation) {
            if (bar != null) {
                bar.setElevation(elevation);
            }
        }
    }
}
