/*
 * Shows a full-screen error message passed in by another activity, under a top bar colored from
 * the navigation bar settings. start() builds the intent, puts the message in the private extra,
 * launches the screen as a fresh task and closes the caller when it is one of the two main reader
 * activities.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allalin.androidreader.extra.PlistProperties;

public class ErrorActivity extends Activity {
    /**
     * Private, so start() is the only way to supply the message shown by onCreate.
     */
    private static final String EXTRA_MESSAGE = "extraErrorMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_layout);


        TextView errorMessageTxt = (TextView) findViewById(R.id.errorLayoutMessage);

        Intent intent = getIntent();
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        errorMessageTxt.setText(message);

        initTopbar();
    }

    private void initTopbar(){
        String bgcolor = PlistProperties.getNavigationBarBackgroundColor();
        String fgcolor = PlistProperties.getNavigationBarForegroundColor();

        int bgcolorcode = Util.getColorFromStringWithOpacity(bgcolor, 1.0);
        int fgcolorcode = Util.getColorFromStringWithOpacity(fgcolor, 1.0);

        View topbarLayout = findViewById(R.id.errorTopbar);
        topbarLayout.setBackgroundColor(bgcolorcode);

        TextView topbarApptext = (TextView) findViewById(R.id.errorTopbarAppName);
        topbarApptext.setTextColor(fgcolorcode);
    }

    /**
     * Start error message
     * @param currentActivity from which activity you start ErrorActivity
     * @param extraMessage error message
     */
    public static void start(Activity currentActivity, String extraMessage) {
        Intent intent = new Intent(currentActivity, ErrorActivity.class);
        intent.putExtra(EXTRA_MESSAGE, extraMessage);
        //clear the existing Activities on the Task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        currentActivity.startActivity(intent);
        // Only these two activity types are finished explicitly here; other callers stay open
        // unless the new task replaces them.
        if (currentActivity instanceof LandingActivity || currentActivity instanceof TwixlReaderAndroidActivity) {
            // close current activity
            currentActivity.finish();
        }
    }
}
