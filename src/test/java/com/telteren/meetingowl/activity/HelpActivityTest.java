/*
 * Tests the Help screen and the app info screen, which both show pages in a web view fragment. The
 * webView helper takes the fragment currently shown by an activity and returns its WebView. The
 * first test checks the default and requested help pages, back navigation through web history, and
 * the info menu item. The second test opens each info page from its preference and goes back to
 * the list.
 */
package com.telteren.meetingowl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.telteren.meetingowl.Phone;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.fragment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static WebView webView(Activity activity) {
        // Throws ClassCastException if the shown fragment is not a WebViewFragment, for example
        // while the app info list is showing.
        return ((WebViewFragment) SetupFlowTest.shown(activity)).getWebView();
    }

    @Test
    public void helpOpensItsPageOrTheGivenAddressAndWalksBackThroughHistory() {
        Activity main = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(Phone.text(R.string.web_preset_help_main), shadowOf(webView(main)).getLastLoadedUrl());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra(HelpActivity.HELP_DISPLAY_URL, Phone.text(R.string.web_preset_help_start_meeting));
        Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = webView(help);
        assertEquals(Phone.text(R.string.web_preset_help_start_meeting), shadowOf(web).getLastLoadedUrl());

        // The reader follows a link; back returns to the first page before leaving Help.
        shadowOf(web).pushEntryToHistory(Phone.text(R.string.web_preset_help_start_meeting));
        shadowOf(web).pushEntryToHistory(Phone.text(R.string.web_preset_help_no_owls));
        help.onBackPressed();
        assertFalse(help.isFinishing());
        assertEquals(Phone.text(R.string.web_preset_help_start_meeting), web.copyBackForwardList().getCurrentItem().getUrl());
        help.onBackPressed();
        assertTrue(help.isFinishing());

        // The menu item still starts the info screen after the activity is finishing.
        shadowOf(help).clickMenuItem(R.id.menu_help_info);
        assertEquals(AppInfoActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appInfoListsItsPagesAndOpensEach() {
        Activity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // Each row pairs a preference key with the page address it must load.
        String[][] pages = {
                {"owl_app_info_eula", Phone.text(R.string.web_preset_info_end_user_license)},
                {"owl_app_info_terms", Phone.text(R.string.web_preset_info_terms_of_service)},
                {"owl_app_info_privacy", Phone.text(R.string.web_preset_info_privacy_policy)},
                {"owl_app_info_licenses", Phone.text(R.string.web_preset_info_software_licenses)}};
        for (String[] page : pages) {
            PreferenceFragment list = (PreferenceFragment) SetupFlowTest.shown(info);
            // The version summary is checked on every pass, so returning with back must restore
            // the list fragment.
            assertEquals("2.5.0 (3)", list.findPreference("owl_app_info_version").getSummary().toString());
            Preference preference = list.findPreference(page[0]);
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            assertEquals(page[1], shadowOf(webView(info)).getLastLoadedUrl());
            // The action bar title follows the opened preference's title.
            assertEquals(preference.getTitle(), info.getActionBar().getTitle());
            // Back pops the web page and shows the preference list again for the next row.
            info.onBackPressed();
        }
        assertTrue(SetupFlowTest.shown(info) instanceof PreferenceFragment);
    }
}
