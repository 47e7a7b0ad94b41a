/*
 * Shows read-only details and admin switches for the owl the app currently has selected,
 * rebuilding them on every resume. refreshPreferenceSummaries pulls the owl from the application
 * and fills the summaries for name, serials, Wi-Fi, internet, software and app versions. It also
 * removes preferences or whole groups that the owl's interfaces, pairing or software version do
 * not support. A tap counter held in the fragment decides, at the end of each refresh, whether the
 * cached debug group is attached to the screen.
 */
package com.telteren.meetingowl.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.util.Log;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.Owl;
import com.telteren.meetingowl.models.Owl_12;
import com.telteren.meetingowl.models.Owl_21;
import com.telteren.meetingowl.models.WifiEntry;
import com.telteren.meetingowl.models.interfaces.OwlAdminDisplayModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlAdminPresenterModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlFeatureFlagInterface;
import com.telteren.meetingowl.models.interfaces.OwlPanoShiftInterface;
import com.telteren.meetingowl.models.interfaces.OwlVideoFlipInterface;
import com.telteren.meetingowl.models.types.OwlDisplayMode;
import com.telteren.meetingowl.models.types.OwlFeatureFlag;

public class AboutSettingsFragment extends PreferenceFragment {

    /**
     * Re-read from the application on every resume; the refresh returns early when it is null, so
     * no summary is touched then.
     */
    private Owl currentOwl;
    private static final String TAG = AboutSettingsFragment.class.getSimpleName();
    /**
     * Kept after its first lookup because once the group is removed from the screen,
     * findPreference can no longer reach it, and it could not be added back.
     */
    private PreferenceGroup hiddenPreferences;

    /* Remaining taps before the debug preferences are shown */
    private int tapsToEnableDebugMode = 5;
    public int getTapsToEnableDebugMode() {
        return tapsToEnableDebugMode;
    }
    /**
     * Only the stored count changes here; the debug group is shown or hidden at the next refresh
     * or showHiddenPreferences call, with any value below 1 meaning shown.
     */
    public void setTapsToEnableDebugMode(int taps) {
        tapsToEnableDebugMode = taps;
    }

    /**
     * Each string is passed to findPreference, so it must equal a key declared in the inflated
     * preference XML; a mismatch makes the lookup return null.
     */
    public interface AboutPrefKeys {
        String name = "owl_name";
        String serial = "owl_serial";
        String hardwareSerial = "owl_hardware_serial";
        String software = "owl_software";
        String wifi = "owl_wifi";
        String mac = "owl_wifi_mac";
        String internet = "owl_internet";
        String audio_settings = "owl_audio_settings";
        String tutorial = "owl_tutorial";
        String reset = "owl_reset";
        String passcode = "owl_passcode";
        String app = "app_version";
        String flash_eyes = "owl_flash_eyes";
        String general_group = "general_group";
        String manual_checkin = "manual_checkin";
        String debug_preference_group = "debug_group";
        String admin_default_settings_group = "admin_default_settings_group";
        String shift_pano = "shift_pano";
        String admin_panorama = "admin_panorama";
        String admin_presenter_mode = "admin_presenter_mode";
        String flip_owl_cam = "flip_owl_cam";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated once per fragment instance; the summaries are filled in later, in onResume,
        // once the current owl is known.
        addPreferencesFromResource(R.xml.pref_about);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on each resume so the screen follows whichever owl or owl pair is selected when
        // the user comes back.
        currentOwl = ((OwlApp) getActivity().getApplication()).getCurrentOwlOrPair();
        refreshPreferenceSummaries();
    }

    private void refreshPreferenceSummaries() {

        if (currentOwl == null) {
            Log.d(TAG, "Unexpected Owl null");
            return;
        }

        PreferenceGroup generalPreferenceGroup = (PreferenceGroup) findPreference(AboutPrefKeys.general_group);

        Preference owlNamePref = findPreference(AboutPrefKeys.name);
        owlNamePref.setSummary(currentOwl.getName());

        Preference serialPref = findPreference(AboutPrefKeys.serial);
        serialPref.setSummary(currentOwl.getSerial());

        // An owl that reports no hardware serial gets a placeholder text instead of an empty
        // summary.
        String hardwareSerialSummary = currentOwl.getHardwareSerial();
        if (currentOwl.getHardwareSerial() == null)
            hardwareSerialSummary = "(Requires Owl Update)";

        Preference hardwareSerialPref = findPreference(AboutPrefKeys.hardwareSerial);
        if (hardwareSerialPref != null)
            hardwareSerialPref.setSummary(hardwareSerialSummary);
        // The hardware serial row is dropped for OWL version 1 below Owl_12.API_VERSION or OWL
        // version 2 below Owl_21.API_VERSION; any other OWL version keeps it.
        if (((currentOwl.getOWLVersion() == 1 && currentOwl.getAPIVersion() < Owl_12.API_VERSION) || ((currentOwl.getOWLVersion() == 2 && currentOwl.getAPIVersion() < Owl_21.API_VERSION)))){
            if (hardwareSerialPref != null && generalPreferenceGroup != null) {
                generalPreferenceGroup.removePreference(hardwareSerialPref);
            }
        }

        Preference tutorialPref = findPreference(AboutPrefKeys.tutorial);
        if (tutorialPref != null) {
            // The tutorial row is removed when the selected owl is itself a pair.
            if (currentOwl.getIsOwlPair()) {
                generalPreferenceGroup.removePreference(tutorialPref);
            }
        }

        PreferenceGroup adminPreferenceGroup = (PreferenceGroup) findPreference(AboutPrefKeys.admin_default_settings_group);

        Preference shiftPanoPref = findPreference(AboutPrefKeys.shift_pano);
        if (shiftPanoPref != null) {
            if (adminPreferenceGroup != null) {
                // Shift-pano stays only for an owl with the pano shift interface that is neither
                // paired nor a pair; otherwise the row is removed and the whole admin group is
                // detached. The switches below belong to this group, so detaching it takes them
                // off the screen too.
                if (currentOwl instanceof OwlPanoShiftInterface) {
                    if (currentOwl.getOwlPair() != null || currentOwl.getIsOwlPair()) {
                        adminPreferenceGroup.removePreference(shiftPanoPref);
                        if (adminPreferenceGroup != null) {
                            getPreferenceScreen().removePreference(adminPreferenceGroup);
                        }
                    }
                } else {
                    adminPreferenceGroup.removePreference(shiftPanoPref);
                    if (adminPreferenceGroup != null){
                        getPreferenceScreen().removePreference(adminPreferenceGroup);
                    }
                }
            }
        }

        SwitchPreference flipOwlCamPref = (SwitchPreference) findPreference(AboutPrefKeys.flip_owl_cam);
        if (flipOwlCamPref != null) {
            if (adminPreferenceGroup != null) {
                // The flip switch needs the video flip interface and a software number of at least
                // 1070000; a pair then loses the switch, while a single owl gets it checked to
                // match isVideoFlipped.
                if (currentOwl instanceof OwlVideoFlipInterface && currentOwl.getSoftwareVersionInt() >= 1070000) {
                    if (currentOwl.getIsOwlPair()) {
                        adminPreferenceGroup.removePreference(flipOwlCamPref);
                    } else if (currentOwl instanceof OwlVideoFlipInterface && currentOwl.getSoftwareVersionInt() >= 1070000) {
                        if (((OwlVideoFlipInterface) currentOwl).isVideoFlipped())
                            flipOwlCamPref.setChecked(true);
                        else
                            flipOwlCamPref.setChecked(false);
                    }
                } else {
                    adminPreferenceGroup.removePreference(flipOwlCamPref);
                }
            }
        }

        SwitchPreference panoramaPref = (SwitchPreference) findPreference(AboutPrefKeys.admin_panorama);
        if (panoramaPref != null) {
            OwlDisplayMode currentDisplayMode;
            // This version window is shared with the presenter switch below: 2500000 passes
            // afterCropRelease, 99500000 passes neither test, and 100030000 passes betterAPC.
            boolean afterCropRelease = currentOwl.getSoftwareVersionInt() >= 2020000 && currentOwl.getSoftwareVersionInt() < 99000000;
            boolean betterAPC = currentOwl.getSoftwareVersionInt() > 100020000;
            if (currentOwl instanceof OwlAdminDisplayModeInterface && (afterCropRelease || betterAPC)) {
                currentDisplayMode = ((OwlAdminDisplayModeInterface) currentOwl).getDisplayModeAdmin();
                // Only an admin display mode of NO_PANO leaves the switch off; a null mode or any
                // other mode turns it on.
                if (currentDisplayMode != null && currentDisplayMode.equals(OwlDisplayMode.NO_PANO))
                    panoramaPref.setChecked(false);
                else
                    panoramaPref.setChecked(true);
            } else {
                adminPreferenceGroup.removePreference(panoramaPref);
            }
        }

        SwitchPreference presenterModePref = (SwitchPreference) findPreference(AboutPrefKeys.admin_presenter_mode);
        if (presenterModePref != null) {
            // The presenter switch stays only when the owl supports admin presenter mode, has the
            // PRESENTER_MODE flag enabled and falls inside the same version window; its checked
            // state then mirrors isPresentingAdmin.
            boolean presenterModeFlagSet = currentOwl instanceof OwlFeatureFlagInterface && ((OwlFeatureFlagInterface) currentOwl).isFeatureFlagEnabled(OwlFeatureFlag.PRESENTER_MODE);
            boolean afterCropRelease = currentOwl.getSoftwareVersionInt() >= 2020000 && currentOwl.getSoftwareVersionInt() < 99000000;
            boolean betterAPC = currentOwl.getSoftwareVersionInt() > 100020000;
            if (currentOwl instanceof OwlAdminPresenterModeInterface && presenterModeFlagSet && (afterCropRelease || betterAPC)) {
                if (!((OwlAdminPresenterModeInterface) currentOwl).isPresentingAdmin())
                    presenterModePref.setChecked(false);
                else
                    presenterModePref.setChecked(true);
            } else {
                adminPreferenceGroup.removePreference(presenterModePref);
            }
        }

        Preference macPref = findPreference(AboutPrefKeys.mac);
        macPref.setSummary(currentOwl.getWifiMACAddress());

        Preference wifiPref = findPreference(AboutPrefKeys.wifi);
        WifiEntry.WiFiState wifiState = currentOwl.getCurrentWiFiNetwork().getState();
        String wifiSummary;

        // INTERNET_UNAVAILABLE still counts as connected, so the summary is the connected text, a
        // space and the SSID; every other state shows the disconnected text.
        if (wifiState == WifiEntry.WiFiState.WIFI_CONNECTED || wifiState == WifiEntry.WiFiState.INTERNET_AVAILABLE || wifiState == WifiEntry.WiFiState.INTERNET_UNAVAILABLE) {
            wifiSummary = getString(R.string.about_summary_wifi_connected) + " ";
            wifiSummary += currentOwl.getCurrentWiFiNetwork().getSsid();
        } else {
            wifiSummary = getString(R.string.about_summary_wifi_disconnected);
        }
        wifiPref.setSummary(wifiSummary);

        Preference internetPref = findPreference(AboutPrefKeys.internet);

        String internetSummary;
        // Only INTERNET_AVAILABLE reports internet; both connected-without-internet and
        // disconnected show unavailable.
        if (wifiState == WifiEntry.WiFiState.INTERNET_AVAILABLE) {
            internetSummary = getString(R.string.about_summary_internet_available);
        } else {
            internetSummary = getString(R.string.about_summary_internet_unavailable);
        }
        internetPref.setSummary(internetSummary);

        Preference softwarePref = findPreference(AboutPrefKeys.software);

        // A version string that is not a plain integer leaves this at 0, which formats as
        // v0.0.0.0.
        int softwareVersion = 0;
        try {
            softwareVersion = Integer.parseInt(currentOwl.getSoftwareVersion());
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        // Each field takes two decimal digits, counting from the right, with major taking up to
        // three digits above the sixth: 2020105 gives revision 5, build 1, minor 2 and major 2,
        // shown as v2.2.1.5.
        int revision = softwareVersion % 100;
        int build = (softwareVersion % 10000) / 100;
        int minor = (softwareVersion % 1000000) / 10000;
        int major = (softwareVersion % 1000000000) / 1000000;

        String softwareVersionSummary = String.format("v%d.%d.%d.%d",
                major, minor, build, revision);

        softwarePref.setSummary(softwareVersionSummary);

        Preference appPref = findPreference(AboutPrefKeys.app);
        // Stays empty if the package lookup throws, so the row then shows a blank summary.
        String appVersion = "";

        try {
            appVersion = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d(TAG, "Could not get app package version");
        }

        appPref.setSummary(appVersion);

        // Looked up only on the first refresh, while the group is still attached; later refreshes
        // may find it already off the screen.
        if (hiddenPreferences == null) {
            hiddenPreferences =
                    (PreferenceGroup) findPreference(AboutPrefKeys.debug_preference_group);
        }

        // With the default of 5, the debug group stays hidden until the counter has dropped to 0
        // or below.
        showHiddenPreferences(tapsToEnableDebugMode < 1);

    }

    /**
     * Attaches or detaches the cached debug group; does nothing if the group was never found.
     */
    public void showHiddenPreferences(boolean show) {
        if (hiddenPreferences != null) {
           if (show) {
               getPreferenceScreen().addPreference(hiddenPreferences);
           } else {
               getPreferenceScreen().removePreference(hiddenPreferences);
           }
        }
    }
}
