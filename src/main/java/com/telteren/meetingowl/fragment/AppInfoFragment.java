/*
 * Lists app information: the installed version plus four entries that open legal and license
 * pages. After the preference XML is inflated, a click listener is attached to each entry, and on
 * each resume the version summary is refreshed from the package manager. A click only navigates
 * when the host is an AppInfoActivity, which then shows a WebViewFragment for a URL read from
 * string resources and retitles the action bar.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.AppInfoActivity;

public class AppInfoFragment extends PreferenceFragment {

    private static final String TAG =
            AppInfoFragment.class.getSimpleName();

    /**
     * Keys passed to findPreference; each must match a key declared in the app info preference
     * XML.
     */
    public interface AppInfoPrefKeys {
        String version = "owl_app_info_version";
        String terms = "owl_app_info_terms";
        String eula = "owl_app_info_eula";
        String privacy = "owl_app_info_privacy";
        String licenses = "owl_app_info_licenses";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_app_info);
        // Must run after inflation, since it looks the entries up by key.
        setupPreferenceActions();

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPreferenceSummaries();
    }

    private void setupPreferenceActions() {

        final Preference eulaPref = findPreference(AppInfoPrefKeys.eula);
        eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Navigation only happens inside AppInfoActivity; hosted anywhere else, the click
                // changes nothing here.
                if (getActivity() instanceof AppInfoActivity) {
                    // The action bar takes the tapped entry's title so the web page is labelled by
                    // it; the three listeners below repeat this with their own URL resources.
                    getActivity().getActionBar().setTitle(preference.getTitle());
                    ((AppInfoActivity) getActivity()).showFragment(WebViewFragment.fromURL(
                            getString(R.string.web_preset_info_end_user_license)));
                }
                // Returning false leaves the click unmarked as handled, so the framework's default
                // handling of the preference still runs after the navigation.
                return false;
            }
        });

        final Preference tosPref = findPreference(AppInfoPrefKeys.terms);
        tosPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() instanceof AppInfoActivity) {
                    getActivity().getActionBar().setTitle(preference.getTitle());
                    ((AppInfoActivity) getActivity()).showFragment(WebViewFragment.fromURL(
                            getString(R.string.web_preset_info_terms_of_service)));
                }
                return false;
            }
        });

        final Preference privacyPref = findPreference(AppInfoPrefKeys.privacy);
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() instanceof AppInfoActivity) {
                    getActivity().getActionBar().setTitle(preference.getTitle());
                    ((AppInfoActivity) getActivity()).showFragment(WebViewFragment.fromURL(
                            getString(R.string.web_preset_info_privacy_policy)));
                }
                return false;
            }
        });


        final Preference licensePref = findPreference(AppInfoPrefKeys.licenses);
        licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() instanceof AppInfoActivity) {
                    getActivity().getActionBar().setTitle(preference.getTitle());
                    ((AppInfoActivity) getActivity()).showFragment(WebViewFragment.fromURL(
                            getString(R.string.web_preset_info_software_licenses)));
                }
                return false;
            }
        });

    }

    private void refreshPreferenceSummaries() {
        String appVersion = "";
        try {
            // Reads the versionName of this app's own package; if the lookup throws, the summary
            // is left empty.
            appVersion += getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d(TAG, "Could not get app package version");
        }
        Preference versionPref = findPreference(AppInfoPrefKeys.version);
        versionPref.setSummary(appVersion);
    }
}
