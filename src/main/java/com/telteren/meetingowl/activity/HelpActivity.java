/*
 * Shows a help web page in a WebViewFragment: the page given in the HELP_DISPLAY_URL extra, or the
 * main help page when there is none. Back and the action-bar home button step back through the web
 * view's history before leaving the activity.
 */
package com.telteren.meetingowl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.WebViewFragment;

public class HelpActivity extends Activity {

    private static final String TAG = "HelpActivity";
    public static final String HELP_DISPLAY_URL = "com.telteren.meetingowl.HELP_DISPLAY_URL";

    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_container);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(getDrawable(R.drawable.actionbar_layer_list));

        // CameraControlsActivity passes the start-meeting help page here; without the extra the
        // main help page loads.
        String url = getIntent().getStringExtra(HELP_DISPLAY_URL);
        if (url != null) {
            webViewFragment = WebViewFragment.fromURL(url);
        } else {
            webViewFragment = WebViewFragment.fromURL(getString(R.string.web_preset_help_main));
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.container, webViewFragment)
                .commit();

        getActionBar().setTitle(R.string.help_activity_title);
    }

    @Override
    public void onBackPressed() {
        // getWebView() is called on each back press, so it relies on the fragment having created
        // its web view by then.
        if (webViewFragment.getWebView().canGoBack()) {
            webViewFragment.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home reuses onBackPressed, so it also goes back in web history first.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_help_info:
                Intent intent = new Intent(this, AppInfoActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
