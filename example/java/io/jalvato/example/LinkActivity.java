package io.jalvato.example;

import android.app.Activity;
import android.os.Bundle;

import io.jalvato.LinkHandler;

/**
 * Receives the app's jalvatoexample:// links and hands them to the SDK.
 */
public class LinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinkHandler.getInstance().handleDeepLink(getIntent().getData(), this);
        finish();
    }
}
