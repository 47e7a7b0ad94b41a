/*
 * Hosts the app info screen in a single container and swaps between AppInfoFragment and web view
 * fragments. showFragment replaces the container and records which fragment is shown. Back
 * navigation from a WebViewFragment returns to the same info fragment instance before the activity
 * itself is left.
 */
package com.telteren.meetingowl.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.AppInfoFragment;
import com.telteren.meetingowl.fragment.WebViewFragment;

public class AppInfoActivity extends Activity {
    private final static String TAG = AppInfoActivity.class.getSimpleName();

    private AppInfoFragment appInfoFragment;
    /**
     * Holds the fragment last passed to showFragment; onBackPressed reads it to decide whether to
     * leave the activity.
     */
    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_container);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setBackgroundDrawable(getDrawable(R.drawable.actionbar_layer_list));

        getActionBar().setTitle(R.string.app_info_activity_title);

        appInfoFragment = new AppInfoFragment();
        showFragment(appInfoFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // From a web page, back shows the same AppInfoFragment instance again and restores the
        // title.
        if(currentFragment instanceof WebViewFragment) {
            showFragment(appInfoFragment);
            getActionBar().setTitle(R.string.app_info_activity_title);
        } else {
            super.onBackPressed();
        }
    }

    public void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        currentFragment = fragment;
    }
}
