/*
 * Application subclass holding process-wide static fields: formatted text, a color list and a
 * solve counter.
 */
package eu.dorderex.DordeRexLite;

import android.app.Application;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public class SolverApplication extends Application {

	public static SpannableStringBuilder formattedText = null;
	public static ArrayList <Integer> colors = null;
	public static int solveCount = 0;

}
