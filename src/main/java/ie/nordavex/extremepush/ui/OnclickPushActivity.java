package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Started from a tapped notification: starts the activity that the push opens, then finishes.
 */
public class OnclickPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent in the extra wins. The kept static intent is used only when there is none.
        Intent intent = getIntent().getParcelableExtra("mIntent");
        if (intent == null) {
            intent = SharedPrefUtils.getNewIntent();
        }
        if (intent != null) {
            startActivity(intent);
        }
        // Finishes at once, whether or not anything was started.
        finish();
    }
}
