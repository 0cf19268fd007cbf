package eu.dorderex.DordeRexLite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/*
 * Activity that shows a short tutorial on how to use the app.
 */

public class tutorialActivity extends AppCompatActivity {

    // opens the main activity
    void openMainActivity() {
        // The tutorial is not finished here, so Back from MainActivity returns to it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set and show content of screen
        setContentView(R.layout.activity_tutorial);

        // open the main app when the fine button is clicked
        Button fineButton = findViewById(R.id.fineButton);
        fineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        // set tutorial website and make it a clickable link
        TextView textView = findViewById(R.id.site_label);
        textView.setClickable(true);
        // The movement method is what makes the anchor open on tap. Without it the link renders
        // but ignores touches.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String link = "<a href='http://www.mathhelp.example/tutorial'>http://www.mathhelp.example/tutorial</a>";
        textView.setText(Html.fromHtml(link));
    }
}
