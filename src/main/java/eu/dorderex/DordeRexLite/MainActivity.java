/*
 * Drives one screen for typing a math expression on a custom on-screen keypad, previewing it as
 * rendered LaTeX and showing the solving steps. Each key press edits the expression builder and
 * the parallel colors list, which holds one colour per character, and most edits refresh the
 * preview WebView through LatexConverter and MathJax. Solving shows a progress dialog and runs
 * computeSolution on a new thread; that method sends the converted expression to the native
 * calculate method and builds resultHtml. Dismissing the dialog renders that HTML in stepsView and
 * hides the keypad, which overlaps the steps area. openGraph hands the expression to GraphActivity
 * and keeps the text and colours in SolverApplication so onCreate can restore them, while several
 * keys and features only open an upgrade dialog.
 */
package eu.dorderex.DordeRexLite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.TextKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class MainActivity extends AppCompatActivity {

    /**
     * Native entry point in the library loaded below. It returns steps joined by '!', which
     * computeSolution splits. Requests are either a converted expression or "S" + expression + "_"
     * + result for factoring.
     */
    native
    public static String calculate(String request);

    static {
        // Runs once when the class loads, before any call to calculate; without it calls to the
        // native method throw UnsatisfiedLinkError.
        System.loadLibrary("MathProject-lib");
    }

    /**
     * powerButton is created in onCreate and reused by addKey as the coloured strip under the "^"
     * key; topButton is the white background behind the keypad keys.
     */
    Button powerButton, topButton, graphButton;
    /**
     * Static so the worker thread started by solve can write it and the progress dialog's dismiss
     * listener can read it; computeSolution resets it to empty before each build.
     */
    static String resultHtml;
    /**
     * Set by computeSolution and applied to graphButton when the progress dialog is dismissed.
     */
    static boolean graphEnabled;
    EditText expressionField;
    WebView previewView, stepsView;
    DisplayMetrics displayMetrics=new DisplayMetrics();
    Typeface typeface;
    /**
     * Cleared in onCreate and showKeypad, set by formatStep when a schema step appears.
     */
    static boolean schemaUnavailable;
    /**
     * Shared by solve, which shows it, the worker thread, which dismisses it, and the dismiss
     * listener set in onCreate, which renders the result.
     */
    static ProgressDialog progressDialog;
    RelativeLayout mainLayout;
    /**
     * squareMode makes digit keys type exponents, of which only 2 and 3 are accepted; rootMode
     * makes them type red superscripts. Both are cleared on long press, on solve, and when typing
     * moves away from the exponent.
     */
    boolean squareMode=false, rootMode=false;
    AdView adView=null;
    InterstitialAd interstitialAd=null;

    /**
     * Index 0 is topButton, since buildKeypad adds it first, and computeSolution reads its
     * visibility. powerButton is not in this list, so showKeypad and hideKeypad handle it
     * separately.
     */
    ArrayList<Button> buttons = new ArrayList<>();
    ArrayList<TextView> textViews = new ArrayList<>();
    /**
     * Holds one colour per character of expression, at the same indices. Insertions add entries at
     * the cursor, CANC removes one, and long-press CANC clears them all. LatexConverter receives a
     * copy before each conversion.
     */
    ArrayList<Integer> colors = new ArrayList<>();

    static {
        resultHtml="";
        graphEnabled=false;
        schemaUnavailable=false;
    }

    SharedPreferences preferences = null;
    /**
     * Text being edited, with its colour and superscript spans; after each edit expressionField
     * receives it again through setText.
     */
    private SpannableStringBuilder expression = new SpannableStringBuilder();

    /**
     * Requests a new interstitial. It is called once in onCreate and again from onAdClosed, so a
     * fresh ad starts loading after each one is closed.
     */
    private void loadInterstitialAd() {
        AdRequest adReq=new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID").build();
        interstitialAd.loadAd(adReq);
    }

    /**
     * Turns one native step into HTML for MathJax. A leading 'Z', 'X' or 'Y' marks a schema step,
     * which is replaced by a heading and a blue notice that the schema is not in this edition. Any
     * other step is passed through formatLatex and wrapped in $${...}$$ display delimiters. The
     * step must be non-empty, since charAt(0) throws on "".
     */
    public String formatStep(String step) { // aggiusta il formato dello step prima di visualizzarlo su schermo
        String temp;
        if (step.charAt(0)=='Z') {          // se richiesto schema di Ruffini
            if (!schemaUnavailable) {
                schemaUnavailable =true;
            }
            temp="$${"+ LatexConverter.formatLatex("Schema di Ruffini")+"}$$"; // inserisce l'intestazione
            temp+="<p style='font-family: Helvetica; color:#00F;'>Schema di Ruffini non disponibile in Smart Solver Lite. <br/> Se desideri visualizzarlo, passa alla versione completa.</p>"; // aggiunge testo complementare
        }
        else if (step.charAt(0)=='X') {
            if (!schemaUnavailable) {
                schemaUnavailable =true;
            }
            temp="$${"+ LatexConverter.formatLatex("Schema del segno")+"}$$";
            temp+="<p style='font-family: Helvetica; color:#00F;'>Schema del segno non disponibile in Smart Solver Lite. <br/> Se desideri visualizzarlo, passa alla versione completa.</p>";
        }
        else if (step.charAt(0)=='Y') {
            if (!schemaUnavailable) {
                schemaUnavailable =true;
            }
            temp="$${"+ LatexConverter.formatLatex("Schema del sistema")+"}$$";
            temp+="<p style='font-family: Helvetica; color:#00F;'>Schema del sistema non disponibile in Smart Solver Lite. <br/> Se desideri visualizzarlo, passa alla versione completa.</p>";
        }
        else { // se richiesto procedimento normale
            // The whole step, including any '!' joins made in computeSolution, goes to formatLatex
            // as one string.
            temp="$${"+ LatexConverter.formatLatex(step)+"}$$"; // inserisce lo step senza fare nient'altro
        }
        return temp;
    }

    /**
     * Lays out the top area inside the given rectangle. The expression field and the solve button
     * share the first fifth of the height, the preview takes most of the next three fifths, and
     * the graph button takes the last fifth. Example with width 1080 and height 800: the field is
     * 935 wide at x 10, the solve button starts at 945 and is 115 wide, rows are 160 high, the
     * preview starts at y 180 and is 435 high, and the graph button starts at y 645.
     */
    public void buildInputLayout(int x, int y, int width, int height) { // costruisce l'input layout

        RelativeLayout.LayoutParams textFieldLayout = new RelativeLayout.LayoutParams (width/8*7-10, height/5);

        expressionField = new EditText(this);
        expressionField.setSingleLine(true);
        expressionField.setX(x + 10);
        expressionField.setY(y + 10);
        expressionField.setHint("Scrivi la tua espressione");

        // On Honeycomb and later, the field is typed as text without suggestions and made
        // selectable, so the cursor can be placed by touch. Older releases only get the
        // no-suggestions flag and focus.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            expressionField.setRawInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            expressionField.setTextIsSelectable(true);
        }
        else
        {
            expressionField.setRawInputType (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            expressionField.setFocusable(true);
        }
        expressionField.requestFocus();
        // With long clicks off, no selection or clipboard menu appears, and edits go only through
        // the keypad, which keeps expression and colors aligned.
        expressionField.setLongClickable(false);
        expressionField.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

        // Touching the field brings the keypad back after a solve has hidden it.
        expressionField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onExpressionClick();
            }
        });


        mainLayout.addView(expressionField, textFieldLayout); // aggiunta al layout

        // Shows any expression restored in onCreate and moves the cursor forward by its length,
        // past the restored text.
        int selectionStart = expressionField.getSelectionStart();
        expressionField.setText(expression);
        expressionField.setSelection(selectionStart + expression.length());

        RelativeLayout.LayoutParams solveButtonLayout = new RelativeLayout.LayoutParams (width/8-20, height/5);
        Button solveButton = new Button(this);
        solveButton.setX(x + width/8*7);
        solveButton.setY(y + 10);
        solveButton.setText(">");
        solveButton.setTextSize(20);
        solveButton.setTextColor(Color.GRAY);
        // With no background, the solve button appears only as a grey ">" glyph at the right end
        // of the field.
        solveButton.setBackground(null);
        solveButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        solveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solve();
            }
        });

        mainLayout.addView(solveButton, solveButtonLayout); // aggiunta al layout

        RelativeLayout.LayoutParams previewLayout = new RelativeLayout.LayoutParams (width-20, height*3/5-45);
        previewView = new WebView(this);
        stepsView.getSettings().setBuiltInZoomControls(true); // abilita lo zoom
        stepsView.getSettings().setDisplayZoomControls(false); // impedisce di far visualizzare i bottoni di default
        // JavaScript is needed because the preview page loads MathJax from the app assets to
        // typeset the LaTeX.
        previewView.getSettings().setJavaScriptEnabled(true);
        previewView.getSettings().setLoadWithOverviewMode(true);
        previewView.setX(x + 10);
        previewView.setY(height/5+y+20);
        mainLayout.addView(previewView, previewLayout); // aggiunta al layout



        // The button's enabled state is set from graphEnabled each time the progress dialog
        // closes.
        RelativeLayout.LayoutParams graphButtonLayout = new RelativeLayout.LayoutParams (width-20, height/5);
        graphButton = new Button(this);
        graphButton.setX(x + 10);
        graphButton.setY(4*height/5 + y + 5);
        graphButton.setText("Grafico");

        graphButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openGraph();
            }
        });
        mainLayout.addView(graphButton, graphButtonLayout); // aggiunta al layout
    }

    /**
     * Builds the keypad grid inside the given rectangle. Each key is width/columns wide and
     * height/(rows+1) high, and the extra row below the keys holds the banner ad. Example with
     * width 1078, height 1200, 5 rows and 7 columns: keys are 154 by 200, topButton is 1078 by
     * 1000, and the ad sits at the starting y plus 1000. Keys are added after topButton, so they
     * draw above its white background.
     */
    public void buildKeypad(int x, int y, int width, int height, int rows, int columns) { // costruisce la tastiera

        topButton = new Button(this);
        RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams (width, height/(rows+1)*rows);
        topButton.setX(x);
        topButton.setY(y);
        topButton.setBackground(null);
        topButton.setBackgroundColor(Color.WHITE);
        buttons.add(topButton);
        mainLayout.addView(topButton, buttonsParams);

        // Integer division can leave a few pixels unused at the right edge; for example, width
        // 1080 over 7 columns gives 154, covering 1078.
        int internalSquareWidth = width/columns;
        int internalSquareHeight = height/(rows+1);
        // The last argument is the hint drawn in the key's corner. It does not choose the
        // long-press action, which onKeyLongPressed picks from the main label.
        addKey(x, y, internalSquareWidth, internalSquareHeight, "7", "a");
        addKey(x+internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "8", "b");
        addKey(x+2*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "9", "c");
        addKey(x+3*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, ":", "d");
        addKey(x+4*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "/", "()/()");
        // CANC spans the last two columns, so this row, like every other row, fills exactly seven
        // columns.
        addKey(x+5*internalSquareWidth, y, internalSquareWidth*2, internalSquareHeight, "CANC", "");

        y+=internalSquareHeight;
        addKey(x, y, internalSquareWidth, internalSquareHeight, "4", "m");
        addKey(x+internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "5", "n");
        addKey(x+2*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "6", "k");
        addKey(x+3*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "*", "");
        addKey(x+4*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "^", "");
        addKey(x+5*internalSquareWidth, y, 2*internalSquareWidth, internalSquareHeight, "(   )", "");

        y+=internalSquareHeight;
        addKey(x, y, internalSquareWidth, internalSquareHeight, "1", "abs()");
        addKey(x+internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "2", "exp()");
        addKey(x+2*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "3", "log()");
        addKey(x+3*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "-", "ln()");
        addKey(x+4*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "√", "");
        addKey(x+5*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "x", "");
        addKey(x+6*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "y", "z");

        y+=internalSquareHeight;
        addKey(x, y, internalSquareWidth, internalSquareHeight, ".", "sin()");
        addKey(x+internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "0", "cos()");
        addKey(x+2*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "=", "tan()");
        addKey(x+3*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "+", "π");
        addKey(x+4*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "ˣ√", "");
        addKey(x+5*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, "<", "≤");
        addKey(x+6*internalSquareWidth, y, internalSquareWidth, internalSquareHeight, ">", "≥");

        y+=internalSquareHeight;
        // Each arrow key takes 2.5 columns, rounded. With 154-pixel keys that is 385 each, ending
        // at 770, which is exactly where SISTEMI starts at 5 × 154.
        addKey(x, y, (int)Math.round(2.5*internalSquareWidth), internalSquareHeight, "<-", "");
        addKey(x+(int)Math.round(2.5*internalSquareWidth), y, (int)Math.round(2.5*internalSquareWidth), internalSquareHeight, "->", "");
        addKey(x+5*internalSquareWidth, y, internalSquareWidth*2, internalSquareHeight, "SISTEMI", "");

        // The banner gets the full keypad width and one row height, just below the last key row.
        // It is not in buttons, so it stays visible when the keypad is hidden.
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams (internalSquareWidth*columns, internalSquareHeight);
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setX(x);
        adView.setY(y+internalSquareHeight);
        mainLayout.addView(adView, adParams);

        MobileAds.initialize(getApplicationContext(), "YOUR_BANNER_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Creates one w by h key at (x, y). Its background is a bitmap filled light grey with the hint
     * text drawn near the top left, and the main label is the button text. Every key except "^"
     * sends clicks to onKeyPressed and long clicks to onKeyLongPressed with its label, and joins
     * buttons. The "^" key instead toggles square mode and is stacked on powerButton.
     */
    public void addKey(int x, int y, int w, int h, final String key, String superscript) { // metodo utility per aggiungere i tasti

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams (w, h); // imposta le dimensioni del singolo bottone
        // buttonDraw is used only by the "^" key below; every other key gets the bitmap
        // background.
        GradientDrawable buttonDraw = new GradientDrawable();
        buttonDraw.setColor(Color.argb(255, 212, 212, 212)); // imposta il colore esterno del bottone
        buttonDraw.setStroke(1, Color.WHITE); // imposta tipo e colore delle linee di divisione tra i tasti

        Bitmap buttonBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvasBitmap = new Canvas(buttonBitmap);
        Paint paintDraw = new Paint();

        paintDraw.setColor(Color.argb(255, 212, 212, 212));
        paintDraw.setStyle(Paint.Style.FILL); // imposta lo stile di riempimento del paint
        // Filling from 1 to w-2 and h-2 leaves the outer pixels transparent, which shows as thin
        // gaps between adjacent keys.
        canvasBitmap.drawRect(1, 1, w-2, h-2, paintDraw); // disegna la forma sul bitmap

        TextPaint textPaint = new TextPaint();
        // The hint's size and baseline both scale with the key width. For a 154-pixel key the text
        // size is 30, drawn with its baseline at (30, 30); an empty hint draws nothing.
        textPaint.setTextSize(w/5); // imposta la dimensione della scritta
        textPaint.setColor(Color.BLACK); // imposta il colore del testo
        textPaint.setStyle(Paint.Style.FILL); // imposta lo stile di riempimento del paint
        canvasBitmap.drawText(superscript, w/5, w/5, textPaint); // aggiunge il testo sul bitmap

        BitmapDrawable backgroundDraw = new BitmapDrawable(getResources(), buttonBitmap); // crea il drawable dal disegno salvato sul bitmap

        Button buttonTemp = new Button(this);
        buttonTemp.setBackground(backgroundDraw); // aggiunge il drawable al pulsante
        buttonTemp.setX(x);
        buttonTemp.setY(y);
        buttonTemp.setText(key);
        buttonTemp.setAllCaps(false); // evita il font allcaps
        buttonTemp.setTypeface(typeface); // modifica il typeface impostandolo a Helvetica

        // se l' elemento è il quadrato, rendilo differente
        if (!key.equals("^")) { // se non tasto potenze esegui quanto segue
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(key);
                }
            });
            buttonTemp.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    onKeyLongPressed(key);
                    return true;
                }
            });
            mainLayout.addView(buttonTemp, buttonParams);
            buttons.add(buttonTemp);
        }
        else {
            // No long-click listener is set on this key, so holding "^" never reaches
            // onKeyLongPressed.
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleSquareMode();
                }
            });

            GradientDrawable drawTemp = new GradientDrawable();
            drawTemp.setColor(Color.RED); // imposta il colore esterno del bottone
            drawTemp.setStroke(1, Color.WHITE); // imposta tipo e colore delle linee di divisione tra i tasti

            // powerButton sits at the same position with the full height h and a red fill;
            // toggleSquareMode later switches it between green and red.
            powerButton.setBackground(drawTemp);
            powerButton.setX(x);
            powerButton.setY(y);
            powerButton.setText(key);
            powerButton.setAllCaps(false);
            mainLayout.addView(powerButton, buttonParams); // crea un piccolo quadratino rosso più grande sotto al bottone x^2 per far risaltare la cosa
            // The visible "^" key is 5 pixels shorter and is added after powerButton, so it draws
            // on top and leaves a 5-pixel strip of powerButton showing below it as the mode
            // indicator.
            RelativeLayout.LayoutParams shadLayout = new RelativeLayout.LayoutParams (w, h-5);
            buttonDraw.setColor(Color.argb(255, 212, 212, 212)); // imposta il colore esterno del bottone ad un grigio molto chiaro
            buttonTemp.setBackground(buttonDraw); // aggiunge il drawable al pulsante
            mainLayout.addView(buttonTemp, shadLayout);
            buttons.add(buttonTemp);
        }
    }

    /**
     * Inserts str at the cursor in one colour. Colour entries go into colors first, then a
     * SpannableString with a ForegroundColorSpan over str goes into expression, and the field is
     * refreshed. The cursor ends one character after the insertion point, which for templates
     * lands inside the first bracket; callers that need another spot set the selection again.
     * Example: with the cursor at 3, inserting "()" puts the cursor at 4, between the brackets.
     */
    public void insertText(String str, int color) { // utility per aggiornare i colori
        int curPosition = expressionField.getSelectionStart();

        for (int i=0; i<str.length(); i++) { // aggiunge i colori
            colors.add(curPosition+i, color);
        }

        SpannableString s = new SpannableString(str); // aggiunge il carattere da inserire
        s.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // imposta il colore corretto (su SpannableString)
        expression.insert(curPosition, s); // inserisce il carattere altamente colorato (su SpannableStringBuilder)
        expressionField.setText(expression); // visualizza a schermo (Su EditText)
        expressionField.setSelection(curPosition+1); // sposta il cursore di una posizione
        if (color!=Color.RED && !str.equals(" ") && !str.equals("/")) { // aggiorna la preview se il testo non è rosso e non si tratta di uno spazio o di una barra
            updatePreview();
        }
    }

    /**
     * Handles a short press of a key label. It first decides whether square mode ends, then either
     * types an exponent, types a root-mode superscript, or dispatches on the label. Relation and
     * arithmetic signs get their own colours, CANC deletes backwards, the arrows move the cursor
     * with wrap-around, SISTEMI adds the system separator, some labels open upgrade dialogs, and
     * any other label is inserted in blue.
     */
    public void onKeyPressed(String str) { // gestisce la pressione dei pulsanti
        int curPosition = expressionField.getSelectionStart();
        char currentChar = str.charAt(0);

            // disattiva radici e potenze quando si interrompe la scrittura dell'esponente:
            // (quindi quando non si scrivono numeri o si va a scrivere qualcosa in un punto
            // differente da dopo l'esponente)
        if (rootMode && (currentChar < '0' || currentChar > '9' || (curPosition < str.length() && expression.charAt(curPosition) != '√'))) {
            rootMode = false;
        }
        // Square mode ends when the key is not a digit, when the cursor is at 0, or when the
        // character before the cursor is an operator, opening bracket, space, relation sign or
        // root. Example: typing "x", pressing "^", then "+" clears the mode and turns the
        // indicator red before "+" is inserted normally.
        if (squareMode && (currentChar < '0' || currentChar > '9' || curPosition==0 || (curPosition > 0 && (expression.charAt(curPosition-1)=='+' || expression.charAt(curPosition-1)=='-' || expression.charAt(curPosition-1)=='*' || expression.charAt(curPosition-1)==':' || expression.charAt(curPosition-1)=='/' || expression.charAt(curPosition-1)=='(' || expression.charAt(curPosition-1)==' ' || expression.charAt(curPosition-1)=='>' || expression.charAt(curPosition-1)=='<' || expression.charAt(curPosition-1)=='=' || expression.charAt(curPosition-1)=='≥' || expression.charAt(curPosition-1)=='≤' || expression.charAt(curPosition-1)=='√')))) {
            squareMode = false;
            powerButton.setBackgroundColor(Color.RED);
        }
        if (squareMode) { // se attivata la modalità quadrato

            // In square mode only 2 and 3 are typed. Any other digit shows the upgrade dialog,
            // inserts nothing and leaves the mode on.
            if (!str.equals("2") && !str.equals("3")) {
                // mostra un messaggio perché non è consentito
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Passa alla versione completa");
                alert.setMessage("Con l'attuale versione di Smart Solver puoi solo elevare al quadrato ed al cubo. Per poter elevare a qualunque altro esponente devi possedere la versione completa di Smart Solver. Scaricala subito!");

                alert.setCancelable(true);
                alert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The positive button opens the full app's store page through a
                                // view intent; the negative one only closes the dialog.
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                                MainActivity.this.startActivity(intent);
                            }
                        }
                );

                alert.setNegativeButton("Cancella",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

                AlertDialog boxDialog = alert.create();
                boxDialog.show();
            }
            else {
                // The digit becomes a half-size green superscript, and the green entry added to
                // colors keeps the list aligned with it. Square mode stays on, so a following 2 or
                // 3 extends the same exponent.
                SpannableString s = new SpannableString(str); // aggiunge il carattere da visualizzare in modo altamente personalizzato
                s.setSpan(new SuperscriptSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // lo mette in modalità apice...
                s.setSpan(new RelativeSizeSpan(0.5f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // con dimensioni ridotte
                s.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // imposta il colore corretto
                expression.insert(curPosition, s); // inserisce il carattere altamente colorato (su SpannableStringBuilder)
                expressionField.setText(expression); // visualizza a schermo

                for (int i=0; i<str.length(); i++) { // aggiunge il colore
                    colors.add(curPosition+i, Color.GREEN);
                }
                expressionField.setSelection(curPosition + 1); // sposta il cursore di una posizione
                updatePreview();
            }

        }
        else if (rootMode) { // se attivata la modalità radice
            // Works like the exponent case but in red, with no preview refresh.
            SpannableString s = new SpannableString(str); // aggiunge il carattere da visualizzare in modo altamente personalizzato
            s.setSpan(new SuperscriptSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // lo mette in modalità apice...
            s.setSpan(new RelativeSizeSpan(0.5f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // con dimensioni ridotte
            s.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // imposta il colore corretto
            expression.insert(curPosition, s); // inserisce il carattere altamente colorato (su SpannableStringBuilder)
            expressionField.setText(expression); // visualizza a schermo

            for (int i=0; i<str.length(); i++) { // aggiunge il colore
                colors.add(curPosition+i, Color.RED);
            }
            expressionField.setSelection(curPosition + 1); // sposta il cursore di una posizione
        }
        else {

            if (str.equals("=") || str.equals("<") || str.equals(">")) { // se si tratta di un'uguaglianza, disuguaglianza o equazione
                insertText(str, Color.argb(255,255,100,0));
            }
            else if (str.equals("*") && curPosition > 0) { // se si tratta di un prodotto e non si è all'inizio dell'espressione, inserisci un punto come simobolo di moltiplicazione
                // With the cursor at 0, "*" skips this branch and falls to the final else, where
                // it is inserted as a blue "*". Anywhere else it is shown as a purple dot
                // operator.
                insertText("⋅", Color.argb(255,100,0,255));
            }
            else if (str.equals("+") || str.equals("-") || str.equals(":")) { // se si tratta di altri operatori aritmetici senza priorità nell'ordine delle operazioni
                insertText(str, Color.argb(255,100,0,255));
            }
            else if (str.equals("CANC")) { // se il tasto premuto è il CANC

                // Nothing happens with the cursor at 0. Otherwise the character before the cursor
                // and its colour entry are removed at the same index, keeping colors aligned.
                // Example: "12+" with the cursor at 3 loses "+" at index 2, and the cursor moves
                // to 2.
                if (curPosition > 0 && !expression.toString().equals("")) { // se c'è un carattere precedentemente inserito che può essere cancellato
                    expression.delete(curPosition - 1, curPosition); // cancella il precedente carattere
                    colors.remove(curPosition - 1);
                    expressionField.setText(expression); // visualizza a schermo
                    expressionField.setSelection(curPosition - 1); // aggiorna la posizione del cursore
                }
            }
            else if (str.equals("√")) { // se si tratta di una radice semplice
                // insertText leaves the cursor one past the start, just after "√", so this moves
                // it two past the start, between "(" and ")". Example: with the cursor at 4, "√()"
                // fills 4 to 6 and the cursor ends at 6.
                insertText("√()", Color.RED);
                expressionField.setSelection(curPosition + 2);
            }
            else if (str.equals("ˣ√")) { // tasto radici non disponibili nella versione free di Smart Solver
                // mostra un messaggio perché non è consentito
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Passa alla versione completa");
                alert.setMessage("Con l'attuale versione di Smart Solver puoi digitare solo radici quadrate. Per poter scrivere qualunque altro radicale devi possedere la versione completa di Smart Solver. Scaricala subito!");

                alert.setCancelable(true);
                alert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                                MainActivity.this.startActivity(intent);
                            }
                        }
                );

                alert.setNegativeButton("Cancella",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

                AlertDialog boxDialog = alert.create();
                boxDialog.show();
            }
            else if (str.equals("(   )")) { // se si tratta di una parentesi
                // insertText's one-step cursor move lands between the new brackets.
                insertText("()", Color.BLUE);
            }
            else if (str.equals("SISTEMI")) { // se si tratta di un sistema di equazioni/disequazioni

                // A separator is accepted only after a non-space character; an empty expression, a
                // cursor at 0 or a preceding space leave everything unchanged.
                if (expression.length() > 0 && curPosition > 0 && expression.charAt(curPosition-1)!=' ') { // se c'è già qualcosa nell'espressione e il carattere prima del cursore non è uno spazio bianco

                    // A single space separates the two parts of a system. If a space is already
                    // present anywhere, a second one is refused with the upgrade dialog, so this
                    // key allows at most two parts.
                    if (!expression.toString().contains(" ")) { // se non c'è già un sistema
                        // The colour entry is added by hand because this path bypasses insertText;
                        // the preview is not refreshed for the space.
                        colors.add(curPosition, Color.BLUE);
                        SpannableString s = new SpannableString(" "); // aggiunge uno spazio bianco come separatore
                        s.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // imposta il colore corretto (su SpannableString)
                        expression.insert(curPosition, s); // inserisce il carattere altamente colorato (su SpannableStringBuilder)
                        expressionField.setText(expression); // visualizza a schermo (Su EditText)
                        expressionField.setSelection(curPosition+1); // sposta il cursore di una posizione
                    }
                    else { // se esiste già un sistema, non è possibile andare avanti perché si tratta di una versione free di Smart Solver
                        // messaggio che da opzione di andare nella versione completa
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setTitle("Passa alla versione completa");
                        alert.setMessage("Con l'attuale versione di Smart Solver puoi scrivere sistemi di al massimo due espressioni. Per poter scrivere sistemi più grandi devi possedere la versione completa di Smart Solver. Scaricala subito!");

                        alert.setCancelable(true);
                        alert.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                                        MainActivity.this.startActivity(intent);
                                    }
                                }
                        );

                        alert.setNegativeButton("Cancella",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        );

                        AlertDialog boxDialog = alert.create();
                        boxDialog.show();
                    }
                }
            }
            else if (str.equals("<-")) { // se si vuole muovere il cursore a sinistra
                // Moving left from the start wraps to the end; for a 5-character text the cursor
                // goes from 0 to 5.
                if (curPosition == 0) {
                    expressionField.setSelection(curPosition + expression.length());
                } else {
                    expressionField.setSelection(curPosition - 1);
                }
            } else if (str.equals("->")) { // se si vuole muovere il cursore a destra
                // Moving right from the end wraps to the start.
                if (curPosition == expression.length()) {
                    expressionField.setSelection(0);
                } else {
                    expressionField.setSelection(curPosition + 1);
                }
            } else {
                // Digits, the dot, the variable keys and a leading "*" end up here in blue.
                insertText(str, Color.BLUE);
            }
        }
    }

    /**
     * Handles a long press; both input modes are reset first. CANC clears everything, and most
     * other keys insert the letter or function shown as their hint, moving the cursor into the
     * brackets of function templates. "1", "<" and ">" open upgrade dialogs. Labels with no case
     * here change nothing beyond resetting the modes.
     */
    public void onKeyLongPressed(final String str)
    {
        rootMode = false;
        squareMode =false;
        int curPosition = expressionField.getSelectionStart();

        if (str.equals("CANC")) { // se il tasto premuto è il CANC
            // Removes every span before clearing, then empties the field's Editable and its
            // key-listener state, blanks the preview and clears colors, so text and colour list
            // restart empty together.
            expression.removeSpan(Object.class);
            expression.clear();
            expressionField.getText().clear();
            TextKeyListener.clear(expressionField.getText());

            previewView.loadData("", "text/html", "utf-8");
            colors.clear();
        }
        else if (str.equals("/")) { // se si tratta di una frazione
            // insertText puts the cursor inside the first bracket pair; from cursor 0, "()/()"
            // leaves it at 1.
            insertText("()/()", Color.BLUE);
        }
        else if (str.equals(">")) {
            // messaggio che da opzione di andare nella versione completa
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Passa alla versione completa");
            alert.setMessage("Per poter utilizzare i tasti ≥ e ≤ devi possere la versione completa di Smart Solver. Scaricala subito!");

            alert.setCancelable(true);
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                            MainActivity.this.startActivity(intent);
                        }
                    }
            );

            alert.setNegativeButton("Cancella",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Cancelling still types a plain strict ">" in the relation colour, so
                            // the short-press symbol is kept.
                            insertText(">", Color.argb(255,255,100,0));
                        }
                    }
            );

            AlertDialog boxDialog = alert.create();
            boxDialog.show();

        }
        else if (str.equals("<")) {
            // messaggio che da opzione di andare nella versione completa
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Passa alla versione completa");
            alert.setMessage("Per poter utilizzare i tasti ≥ e ≤ devi possere la versione completa di Smart Solver. Scaricala subito!");

            alert.setCancelable(true);
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                            MainActivity.this.startActivity(intent);
                        }
                    }
            );

            alert.setNegativeButton("Cancella",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Cancelling still types a plain strict "<" in the relation colour.
                            insertText("<", Color.argb(255,255,100,0));
                        }
                    }
            );

            AlertDialog boxDialog = alert.create();
            boxDialog.show();

        }
        else if (str.equals("7")) {
            // Long presses on digit and divide keys type the letter drawn as their hint, in the
            // same blue as other operands.
            insertText("a", Color.BLUE);
        }
        else if (str.equals("8")) {
            insertText("b", Color.BLUE);
        }
        else if (str.equals("9")) {
            insertText("c", Color.BLUE);
        }
        else if (str.equals(":")) {
            insertText("d", Color.BLUE);
        }
        else if (str.equals("4")) {
            insertText("m", Color.BLUE);
        }
        else if (str.equals("5")) {
            insertText("n", Color.BLUE);
        }
        else if (str.equals("6")) {
            insertText("k", Color.BLUE);
        }
        else if (str.equals("1")) {
            // mostra un messaggio perché non è consentito
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Passa alla versione completa");
            alert.setMessage("Per poter utilizzare i valori assoluti devi possere la versione completa di Smart Solver. Scaricala subito!");

            alert.setCancelable(true);
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                            MainActivity.this.startActivity(intent);
                        }
                    }
            );

            alert.setNegativeButton("Cancella",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );

            AlertDialog boxDialog = alert.create();
            boxDialog.show();
        }
        else if (str.equals("2")) {
            // curPosition was read before the insert, so adding 4 places the cursor after "exp(",
            // inside the brackets.
            insertText("exp()", Color.RED);
            expressionField.setSelection(curPosition + 4);
        }
        else if (str.equals("3")) {
            insertText("log()", Color.RED);
            expressionField.setSelection(curPosition + 4);
        }
        else if (str.equals("-")) {
            insertText("ln()", Color.RED);
            // "ln(" has three characters, so adding 3 puts the cursor inside the brackets.
            expressionField.setSelection(curPosition + 3);
        }
        else if (str.equals("y")) {
            insertText("z", Color.BLUE);
        }
        else if (str.equals(".")) {
            insertText("sin()", Color.RED);
            expressionField.setSelection(curPosition + 4);
        }
        else if (str.equals("0")) {
            insertText("cos()", Color.RED);
            expressionField.setSelection(curPosition + 4);
        }
        else if (str.equals("=")) {
            insertText("tan()", Color.RED);
            expressionField.setSelection(curPosition + 4);
        }
        else if (str.equals("+")) {
            insertText("π", Color.BLUE);
        }

    }

    /**
     * Places the three areas on the measured screen. stepsView starts at half height and takes two
     * fifths of it, the input area takes the top half, and the keypad starts at four tenths and
     * takes six tenths. The keypad overlaps the steps area and is added later, so it covers the
     * steps until hideKeypad makes its keys invisible. Example with height 1668: the steps start
     * at 834 and are 666 high, and the keypad starts at 664 and is 996 high.
     */
    public void setupLayout() { // imposta i vari layouts

        //risultato
        RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams (displayMetrics.widthPixels, displayMetrics.heightPixels/5*2); // imposta le dimensioni del risultato
        stepsView.setX(0);
        stepsView.setY(displayMetrics.heightPixels/2);
        stepsView.setBackgroundColor(Color.WHITE); // imposta lo sfondo color bianco
        mainLayout.addView(stepsView, viewLayout);

        // imposta input layout
        buildInputLayout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels/2);

        // imposta tastiera
        int keypadRows = 5;
        int keypadColumns = 7;
        buildKeypad(0, displayMetrics.heightPixels/10*4, displayMetrics.widthPixels, displayMetrics.heightPixels/10*6, keypadRows, keypadColumns);
    }

    public void onExpressionClick() {
        // Mostra la tastiera
        showKeypad();
    }

    /**
     * Returns true when an active network is connected or connecting. solve uses it to refuse
     * offline solving in this edition.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Starts a solve for a non-empty expression. Square mode is switched off through
     * toggleSquareMode so the indicator turns red, and root mode is cleared. When online, the ad
     * counter is updated and the progress dialog is shown before computeSolution runs on a new
     * thread that dismisses the dialog. The dismiss listener then renders resultHtml and hides the
     * keypad. When offline, only an upgrade dialog appears.
     */
    public void solve() {
        if (expression.length() != 0) {
            if (squareMode) {
                toggleSquareMode();
            }
            rootMode = false;
            // Calcola la soluzione su un thread separato da quello principale
            if (isOnline()) {
                // The counter is shared through SolverApplication. On an even value
                // interstitialAd.show() is called when interstitialAd.isLoaded() holds; otherwise
                // the decrement cancels the increment below, so the count stays even and the next
                // solve checks again.
                if ((SolverApplication.solveCount%2)==0) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    else {
                        SolverApplication.solveCount--;
                    }
                }
                SolverApplication.solveCount++;
                // The dialog is shown before the thread starts, so the dismiss at the end of the
                // thread closes this dialog and fires the listener set in onCreate.
                progressDialog.show();

                new Thread() {
                    public void run() {
                        computeSolution();
                        progressDialog.dismiss();
                    }
                }.start();
            }
            else {
                // messaggio che da opzione di andare nella versione completa
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle("Passa alla versione completa");
                alert.setMessage("Per poter usare Smart Solver in modalità offline devi possedere la versione completa. Scaricala subito!");

                alert.setCancelable(true);
                alert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex"));
                                MainActivity.this.startActivity(intent);
                            }
                        }
                );

                alert.setNegativeButton("Cancella",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

                AlertDialog boxDialog = alert.create();
                boxDialog.show();

            }
        }
    }

    /**
     * Builds resultHtml for the current expression on the worker thread started by solve. It
     * converts a copy of expression to LaTeX with a copy of colors, decides whether the graph may
     * be offered, and asks the native solver for steps. It then merges continuation steps, formats
     * them, may add factoring steps and notices, and drops consecutive duplicates before
     * concatenating.
     */
    public void computeSolution() { // esegue effettivamente il calcolo
        // buttons.get(0) is topButton, the first view buildKeypad adds. No steps are computed
        // while hideKeypad has hidden the keypad.
        if (buttons.get(0).getVisibility()!=View.INVISIBLE) {

            // The conversion gets copies, so the builder and colour list being edited are not
            // handed to LatexConverter.
            SpannableStringBuilder builder= new SpannableStringBuilder(expression); // imposta il builder da usare come base principale per il calcolo
            LatexConverter.setColorList(new ArrayList<Integer>(colors)); // aggiorna i colori
            String latexExpr= LatexConverter.toLatexExpressions(builder);

            Vector<String> steps = new Vector<String>();
            // Reset so a flag from an earlier solve does not carry over.
            graphEnabled =false;

            String toCalculate;
            // For a simple expression, a trailing 'K' separator is dropped before solving. The
            // graph is then offered only for an equation or inequality with fewer than four
            // variables, no "z", and at most one variable besides x and y. A system must also have
            // no other variable, an equals sign, and no inequality left once "<=" and ">=" are
            // removed.
            if (LatexConverter.isSimpleExpression(latexExpr)) {
                // rimuove il separatore finale
                toCalculate = latexExpr.charAt(latexExpr.length()-1)=='K' ? latexExpr.substring(0, latexExpr.length()-1) : latexExpr;
                if ((ExpressionUtils.hasInequality(latexExpr) || ExpressionUtils.hasEquals(latexExpr)) && ExpressionUtils.extractVariables(latexExpr).size() < 4 && !latexExpr.contains("z")) {
                    // Counts the variables that remain after every x and y is removed from the
                    // text.
                    int otherVariables = ExpressionUtils.extractVariables(ExpressionUtils.replaceText(ExpressionUtils.replaceText(latexExpr, "x", ""), "y", "")).size();
                    if (otherVariables == 0 || otherVariables == 1 && !ExpressionUtils.isSystem(latexExpr)) {
                        if (ExpressionUtils.isSystem(latexExpr) && ExpressionUtils.hasEquals(latexExpr)) {
                            if (!ExpressionUtils.hasInequality(ExpressionUtils.replaceText(ExpressionUtils.replaceText(latexExpr, "<=", ""), ">=", ""))) {
                                graphEnabled =true;
                            }
                        }
                        else {
                            graphEnabled =true;
                        }
                    }
                }
            }
            else {
                toCalculate=latexExpr;
            }

            // The solver's reply is split on '!' into steps.
            String[] stepsArray = calculate(toCalculate).split("!");
            Vector<String> stepList = new Vector<>(Arrays.asList(stepsArray));

            // unisce ogni step con lo step successivo che inizia con '='
            for (int i = 0; i < stepList.size(); i++) {
                // A step that begins with '=' continues the previous one and is joined back to it
                // with '!', and i-- rechecks the same index so chains merge fully. Example: ["a",
                // "=b", "=c", "d"] becomes ["a!=b", "=c", "d"] and then ["a!=b!=c", "d"].
                if (i < stepList.size() - 1 && stepList.get(i + 1).charAt(0) == '=') {
                    stepList.set(i, stepList.get(i) + "!" + stepList.get(i + 1));
                    stepList.remove(i + 1);
                    i--;
                }
            }

            stepsArray = stepList.toArray(new String[stepList.size()]);

            for (int j = 0; j < stepsArray.length; j++) { // per ogni step del procedimento
                // Empty pieces, such as those from two adjacent '!' in the reply, are skipped.
                if (!stepsArray[j].equals("")) { // se lo step non è vuoto
                    steps.add(formatStep(stepsArray[j]));
                }
            }

            // The last piece after merging is taken as the final result and feeds the factoring
            // test below.
            String temp = stepsArray[stepsArray.length - 1]; // salva il risultato nella variabile temp

            if (LatexConverter.isSimpleExpression(latexExpr)) {
                // Factoring is added only for a single simple expression with no relation sign,
                // which is not a system and whose result is a non-numeric valid polynomial with no
                // "@" and no brackets. The request sent is "S", the expression, "_" and the
                // result, and each returned piece is formatted as a step.
                if (!ExpressionUtils.hasInequality(latexExpr) && !ExpressionUtils.hasEquals(latexExpr)
                        && !ExpressionUtils.isNumeric(temp) && ExpressionUtils.isValidPolynomial(temp)
                        && !temp.contains("@") && !temp.contains("(") && !ExpressionUtils.isSystem(latexExpr)) {
                    steps.add("$${" + LatexConverter.formatLatex("Scomposizione:") + "}$$");

                    //esegue la scomposizione
                    String[] scompositionArray = calculate("S" + latexExpr + "_" + temp).split("!");
                    for (String aScompositionArray : scompositionArray) {
                        steps.add(formatStep(aScompositionArray));
                    }
                }
            }
            else if (ExpressionUtils.isSystem(latexExpr)) { // se siamo davanti ad un sistema

                // Splits the system on 'K' into its parts; "x+y=2Kx-y=0" gives "x+y=2" and
                // "x-y=0".
                Vector<String> exprs = new Vector<>();
                String utilExpr = latexExpr;
                while (utilExpr.contains("K")) {
                    exprs.add(utilExpr.substring(0, utilExpr.indexOf("K"))); // aggiunge all'exprs la sottostringa
                    utilExpr = utilExpr.substring(utilExpr.indexOf("K") + 1, utilExpr.length()); // aggiorna la stringa elaborata
                }
                exprs.add(utilExpr); // aggiunge l'ultima parte della stringa

                // A system starts with the graph on. The first part that is not a simple
                // expression and gives a non-numeric function both as written and with x and y
                // swapped sets the flag from hasSingleParameter and ends the scan.
                graphEnabled =true;
                for (int i=0; i<exprs.size(); i++) {
                    // The triple replace swaps x and y through the temporary "X" (x to X, y to x,
                    // X to y), so "y=2x" becomes "x=2y".
                    if (!LatexConverter.isSimpleExpression(exprs.get(i))
                            && !ExpressionUtils.isNumeric(GraphActivity.extractFunction(exprs.get(i)))
                            && !ExpressionUtils.isNumeric(GraphActivity.extractFunction(ExpressionUtils.replaceText(ExpressionUtils.replaceText(ExpressionUtils.replaceText(exprs.get(i), "x", "X"), "y", "x"), "X", "y")))) {
                        graphEnabled = !ExpressionUtils.hasSingleParameter(exprs.get(i));
                        break;
                    }
                }
            }
            else if (ExpressionUtils.isNumeric(GraphActivity.extractFunction(latexExpr))
                    || ExpressionUtils.isNumeric(GraphActivity.extractFunction(ExpressionUtils.replaceText(ExpressionUtils.replaceText(ExpressionUtils.replaceText(latexExpr, "x", "X"), "y", "x"), "X", "y")))) {
                // Reached for a non-simple, non-system expression whose extracted function is
                // numeric in either variable order.
                graphEnabled = !ExpressionUtils.hasSingleParameter(latexExpr);
            }

            // elimina gli step uguali consecutivi
            for (int i = steps.size() - 1; i > 0; i--) {
                // Walking from the end lets a removal happen without shifting indices still to be
                // visited. Example: [A, A, B] keeps B, then drops the second A, leaving [A, B].
                if (steps.get(i).equals(steps.get(i - 1))) {
                    steps.remove(i);
                }
            }


            // Polynomial-division requests get notices appended after the steps: the division
            // notice in each case, plus the Ruffini one when isRatioOfTwoTerms holds.
            if (ExpressionUtils.isParenthesizedRatio(latexExpr)) { // se si richiede la divisione tra polinomi
                String schemaInt = "$${" + LatexConverter.formatLatex("Schema divisione polinomi") + "}$$";
                steps.add(schemaInt + "<p style='font-family: Helvetica; color:#00F;'>Schema divisione polinomi non disponibile in Smart Solver Lite. <br/> Se desideri visualizzarlo, passa alla versione completa.</p>");

                if (ExpressionUtils.isRatioOfTwoTerms(latexExpr)) {
                    schemaInt = "$${" + LatexConverter.formatLatex("Schema di Ruffini") + "}$$";
                    steps.add(schemaInt + "<p style='font-family: Helvetica; color:#00F;'>Schema di Ruffini non disponibile in Smart Solver Lite. <br/> Se desideri visualizzarlo, passa alla versione completa.</p>");
                }
            }

            // Cleared before concatenation so text from an earlier result does not remain.
            resultHtml="";
            for (int j=0; j < steps.size(); j++) {
                resultHtml+=steps.get(j);
            }

            // An empty result is replaced by a message pointing to the graph mode.
            if (resultHtml.equals("")) {
                resultHtml="$${" + LatexConverter.formatLatex("Risoluzione algebrica non ancora disponibile. Provare con la modalità grafica.") + "}$$";
            }
        }
    }

    @Override
    public void onBackPressed() { // chiude l'applicazione
        finish();
        // System.exit after finish ends the whole process, so static fields such as resultHtml and
        // progressDialog start fresh on the next launch.
        System.exit(0);
    }

    /**
     * Sets up preferences, ads, the progress dialog, window flags and screen metrics, then creates
     * powerButton and stepsView, restores a saved expression and builds the layout. The order
     * matters: setupLayout and the keys it builds use stepsView and powerButton, so both must
     * exist before it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("eu.dorderex.DordeRex", Context.MODE_PRIVATE);

        // The flag is written before the tutorial opens, so the tutorial is shown only on the
        // first launch; a missing key counts as the first launch.
        if (preferences.getBoolean("firstLaunch", true)) {
            preferences.edit().putBoolean("firstLaunch", false).apply();
            showTutorial();
        }

        setContentView(R.layout.activity_main);

        getSupportActionBar().setElevation(0);

        // Static state lives as long as the process, so it is reset here for each new activity
        // instance.
        schemaUnavailable =false;
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Loading a new ad when the shown one closes gives solve's next isLoaded check an ad that
        // may be ready.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();

        squareMode =false;
        rootMode =false;
        progressDialog =new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Attendere...");
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the spinner stays until the worker thread dismisses it.
        progressDialog.setCancelable(false);

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { // sistema il risultato sulla WebView

            @Override
            public void onDismiss(DialogInterface dialog) {

                // On each dismiss, wraps resultHtml in a page that loads MathJax from the app
                // assets with the color extension and left alignment. It then enables or disables
                // graphButton from graphEnabled and hides the keypad so the steps underneath
                // become visible.
                stepsView.loadDataWithBaseURL("http://bar", "<html><head>" +
                        "<script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>" +
                        "<script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script>" +
                        "<script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"left\"});</script>" +
                        "<script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script>" +
                        "<script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                        "</head><body style='text-align:left;'><p style='font-family: Helvetica; color:#00F;'>Attendere fin quando i passaggi non avranno caricato...</p><div style='font-size: 120%; text-align:left; color:#FFF'>"
                        + resultHtml +
                        "</div></body></head>", "text/html", "utf-8", "");
                graphButton.setEnabled(graphEnabled);
                hideKeypad();
            }
        });

        // Hardware acceleration is requested on every API level except 15.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The system keyboard stays hidden; all typing goes through the custom keypad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainLayout=findViewById(R.id.main_relative_layout);
        typeface= Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
        // The metrics are filled here, but their width and height are overwritten below with the
        // display size minus one and a half action bar heights. Example: a 1920-pixel height with
        // a 168-pixel action bar leaves 1668 for layout.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); // inizializza le metriche del display

        powerButton=new Button(this);
        stepsView=new WebView(this);
        stepsView.getSettings().setBuiltInZoomControls(true); // Abilita zoom
        stepsView.getSettings().setJavaScriptEnabled(true);
        stepsView.getSettings().setLoadWithOverviewMode(true);

        int actionBarHeight = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayMetrics.widthPixels = size.x;
        displayMetrics.heightPixels = size.y;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            displayMetrics.heightPixels-=actionBarHeight*3/2;
        }

        // Restores the text and colours saved by openGraph. Before setupLayout, so the field is
        // filled when built. colors becomes the same list object as SolverApplication.colors.
        if (SolverApplication.formattedText != null) {
            expression = SolverApplication.formattedText;
            colors = SolverApplication.colors;
        }

        setupLayout();

        // updatePreview reads the text's last character, so it is only called when restored text
        // is present.
        if (expression.length()>0) {
            updatePreview();
        }
    }

    /**
     * Both items are always shown, and their titles become "Acquista" and "Tutorial", which
     * onOptionsItemSelected matches instead of the ids 1 and 2.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Acquista Item
        menu.add(Menu.NONE, 1, Menu.NONE, "Acquista versione completa").setTitle("Acquista").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Tutorial Item
        menu.add(Menu.NONE, 2, Menu.NONE, "Mostra tutorial").setTitle("Tutorial").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getTitle().equals("Tutorial")) {
            showTutorial();
        }
        else if (item.getTitle().equals("Acquista")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=eu.dorderex.DordeRex")));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens GraphActivity with the LaTeX form of a copy of expression under the extra
     * "graphExpression". The live colors list and expression builder themselves, not copies, are
     * stored in SolverApplication, where onCreate picks them up when this activity is created
     * again.
     */
    public void openGraph() { // Mostra il grafico
        Intent intent = new Intent(this, GraphActivity.class);
        SpannableStringBuilder graphText = new SpannableStringBuilder(expression);
        LatexConverter.setColorList(new ArrayList<Integer>(colors));
        intent.putExtra("graphExpression", LatexConverter.toLatexExpressions(graphText));
        SolverApplication.colors =colors;
        SolverApplication.formattedText =expression;
        startActivity(intent);
    }

    /**
     * Flips square mode: green means exponents are being typed, red means normal typing. Each call
     * replaces the background with a new drawable carrying the same 1-pixel white stroke as the
     * other keys.
     */
    public void toggleSquareMode () {
        GradientDrawable temp=new GradientDrawable();
        temp.setStroke(1, Color.WHITE); // riottiene bordo uguale agli altri pulsanti
        if (squareMode) {
            temp.setColor(Color.RED); // sfondo colore rosso
            squareMode =false;
        }
        else {
            temp.setColor(Color.GREEN); // sfondo colore verde
            squareMode =true;
        }
        powerButton.setBackground(temp);
    }

    /**
     * Renders the current expression in the preview when opening and closing brackets balance in
     * total; otherwise the preview is left as it was. A copy of the text gets a blue "?" inside
     * each empty "()" pair. The copy is then converted with toLatex unless it ends in a space or
     * "/", still has "()", or has a root and no "√(". If nothing is converted, the preview is
     * emptied.
     */
    public void updatePreview() {

        ArrayList<Integer> tempColors = new ArrayList<>(colors);
        SpannableStringBuilder previewText = new SpannableStringBuilder(expression);
        String temp= previewText.toString();
        int parText=0, closeParText=0;

        // Brackets of all three kinds are counted together, so "(]" also counts as balanced.
        for (int i=0; i<temp.length(); i++) {
            if (temp.charAt(i)=='(' || temp.charAt(i)=='[' || temp.charAt(i)=='{') {
                parText++;
            }
            else if (temp.charAt(i)==')' || temp.charAt(i)==']' || temp.charAt(i)=='}') {
                closeParText++;
            }
        }

        if (parText==closeParText) {

            // inserisce un segnaposto "?" nelle parentesi vuote
            for (int i=0; i<previewText.toString().length(); i++) {
                if (previewText.toString().charAt(i)=='(' && previewText.toString().charAt(i+1)==')') {
                    SpannableStringBuilder placeholder=new SpannableStringBuilder("?");
                    placeholder.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The "?" goes between the brackets, with its colour entry at the same index,
                    // keeping tempColors aligned with previewText. After i+=2 and the loop
                    // increment, scanning resumes past the ")"; for example, "√()" becomes "√(?)".
                    int placeholderIndex=i+1;
                    tempColors.add(placeholderIndex, Color.BLUE);

                    previewText.insert(placeholderIndex, placeholder);
                    i+=2; // così la skippa subito
                }
            }

            for (int i=0; i<temp.length(); i++) {
                if (temp.charAt(i)=='(' || temp.charAt(i)=='[' || temp.charAt(i)=='{') {
                    parText++;
                }
                else if (temp.charAt(i)==')' || temp.charAt(i)==']' || temp.charAt(i)=='}') {
                    closeParText++;
                }
            }

            // se il numero di parentesi aperte è uguale a quelle chiuse
            if (closeParText==parText) {

                String toDisplay = "";

                // verifica di validità per effettuare controllo preview
                if (!previewText.toString().contains("()") && previewText.toString().charAt(previewText.toString().length() - 1) != ' ' && previewText.toString().charAt(previewText.toString().length() - 1) != '/') {
                    // The colour list passed here includes the placeholder entries, so it matches
                    // previewText index by index.
                    LatexConverter.setColorList(tempColors); // aggiorna i colori
                    if (!previewText.toString().contains("√")) { // se non è presente nessuna radice nel testo
                        toDisplay = LatexConverter.toLatex(previewText);
                    }
                    else if (previewText.toString().contains("√(")) { // solo se la radice è seguita da una parentesi


                        toDisplay = LatexConverter.toLatex(previewText);
                    }
                }

                if (!toDisplay.equals("")) {
                    // The $${...}$$ delimiters make MathJax typeset the LaTeX as display math,
                    // which the page centres at 140% size.
                    toDisplay="$${"+toDisplay+"}$$";
                    previewView.loadDataWithBaseURL("http://bar", "<html><head>" +
                            "<script type=\"text/javascript\" src=\"file:///android_asset/MathJax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>" +
                            "<script type=\"text/x-mathjax-config\">MathJax.Hub.Config({ TeX: { extensions: [\"color.js\"] }});</script>" +
                            "<script type=\"text/x-mathjax-config\">MathJax.Hub.Config({jax: [\"input/TeX\",\"output/HTML-CSS\"],displayAlign: \"left\"});</script>" +
                            "<script>var mathJax = iframe.contentWindow.MathJax;if (mathJax) {var mathJaxCallback = _.once(callback);mathJax.Hub.Queue(mathJaxCallback);window.setTimeout(mathJaxCallback, 8000);} else {callback();}</script>" +
                            "<script>MathJax.Hub.Config({messageStyle: 'none',tex2jax: {preview: 'none'}});</script>" +
                            "</head><body><div style='font-size: 140%; text-align:center; color:#FFF'>"
                            + toDisplay +
                            "</div></body></head>", "text/html", "utf-8", "");
                }
                else {
                    // An empty page replaces any old preview when the text cannot be rendered yet.
                    previewView.loadData("", "text/html", "utf-8");
                }
            }

        }


    }

    /**
     * Clears the steps page, makes every keypad view and the power indicator visible again, and
     * resets schemaUnavailable. computeSolution does its work only while topButton is visible.
     */
    public void showKeypad() {
        stepsView.loadData("", "text/html", "utf-8");

        for (int i=0; i<buttons.size(); i++) {
            buttons.get(i).setVisibility(View.VISIBLE);
        }
        for (int i=0; i<textViews.size(); i++) {
            textViews.get(i).setVisibility(View.VISIBLE);
        }
        powerButton.setVisibility(View.VISIBLE);
        schemaUnavailable =false;

    }

    /**
     * Makes every keypad view and the power indicator invisible, uncovering stepsView while the
     * banner ad stays. While the keypad is hidden, computeSolution returns without computing.
     */
    public void hideKeypad() {
        for (int i=0; i<buttons.size(); i++) {
            buttons.get(i).setVisibility(View.INVISIBLE);
        }
        for (int i=0; i<textViews.size(); i++) {
            textViews.get(i).setVisibility(View.INVISIBLE);
        }
        powerButton.setVisibility(View.INVISIBLE);
    }

    void showTutorial() {
        // Opened on first launch from onCreate and from the Tutorial menu item.
        startActivity(new Intent(this, tutorialActivity.class));
    }
}
