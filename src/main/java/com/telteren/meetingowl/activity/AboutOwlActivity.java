/*
 * Shows the owl's About settings screen and binds each preference in AboutSettingsFragment to an
 * action on the current owl. onCreate finds the fragment and attaches the listeners. The listeners
 * read the currentOwl field only when they fire, so the refresh in onResume decides which device
 * they act on. Most actions go through promptUserForPasscode first and run only inside its
 * completion callback when passed is true; they usually launch another activity or open a
 * confirmation dialog. The manual check-in sends TRIGGER_CHECKIN, and its result comes back
 * through onCommandResponse, which reports it in a dialog on the UI thread.
 */
package com.telteren.meetingowl.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.telteren.meetingowl.OwlApp;
import com.telteren.meetingowl.R;
import com.telteren.meetingowl.dialog.AudioSettingsDialog;
import com.telteren.meetingowl.fragment.AboutSettingsFragment;
import com.telteren.meetingowl.fragment.AboutSettingsFragment.AboutPrefKeys;
import com.telteren.meetingowl.fragment.tutorial.TutorialSoftwareSelectionFragment;
import com.telteren.meetingowl.models.interfaces.CompletionHandlerInterface;
import com.telteren.meetingowl.models.interfaces.OwlAdminDisplayModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlAdminPresenterModeInterface;
import com.telteren.meetingowl.models.interfaces.OwlAudioSettingsInterface;
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface;
import com.telteren.meetingowl.models.interfaces.OwlPasscodeSetInterface;
import com.telteren.meetingowl.models.interfaces.OwlSettingsInterface;
import com.telteren.meetingowl.models.interfaces.OwlVideoFlipInterface;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.models.types.OwlDisplayMode;
import com.telteren.meetingowl.models.types.OwlStatus;

/**
 * currentOwl is inherited from BaseOwlActivity and is reassigned here on both create and resume,
 * so every preference action uses whichever owl was current at the last resume.
 */
public class AboutOwlActivity extends BaseOwlActivity {
    private final static String TAG = AboutOwlActivity.class.getSimpleName();
    /**
     * Taken from the layout in onCreate; every listener below looks up its preference through it,
     * so the layout must contain this fragment id before setupPreferenceActions runs.
     */
    private AboutSettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_owl);
        getActionBar().setTitle(R.string.about_activity_title);

        // The fragment is declared in the layout, so it exists once setContentView has run.
        // Listeners are attached before currentOwl is assigned, which works because each listener
        // reads currentOwl only at click time.
        settingsFragment = (AboutSettingsFragment) getFragmentManager().findFragmentById(R.id.about_settings_fragment);
        setupPreferenceActions();

        // Picks the owl the app exposes through getCurrentOwlOrPair; the pair choice behind it is
        // logged below.
        currentOwl = ((OwlApp)getApplication()).getCurrentOwlOrPair();

        mixpanelTrack("ABOUTOWL:Start");
        Log.d(TAG,"ABOUTOWL getUsePairInstead: "+((OwlApp)getApplication()).getUsePairInstead());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume because the app's current owl may have changed while another
        // screen launched from here was in front.
        currentOwl = ((OwlApp)getApplication()).getCurrentOwlOrPair();

        // isPasscodeUnlocked is called before the instanceof test, so currentOwl must be non-null
        // here. Only a locked owl that implements OwlPasscodeSetInterface is asked for its
        // passcode.
        if(!currentOwl.isPasscodeUnlocked() && (currentOwl instanceof OwlPasscodeSetInterface)) {
            Log.d(TAG, "requesting owl passcode!!!");
            ((OwlPasscodeSetInterface) currentOwl).requestPasscode();
        }
    }

    /**
     * Set up the actions under each user preference.
     * Most actions prompt the passcode dialog before they are executed.
     */
    private void setupPreferenceActions() {
        // Set up the action for SET DEVICE NAME
        settingsFragment.findPreference(AboutPrefKeys.name).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The name screen opens later, inside this callback, and only if the passcode
                // check passed.
                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed) return;

                        Intent intent = new Intent(AboutOwlActivity.this, NameOwlActivity.class);
                        startActivity(intent);
                    }
                });
                // Returning false leaves the click unconsumed; the real action waits for the
                // passcode callback above.
                return false;
            }
        });

        // Check for debug mode
        settingsFragment.findPreference(AboutPrefKeys.serial).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed) return;

                        // The counter is read, decremented and stored, but the test below uses the
                        // value read before the decrement. Starting from 2, passed taps read 2,
                        // then 1, then 0, so only the third tap shows the toast and the hidden
                        // preferences. The stored count is then -1, and later taps never match 0
                        // again.
                        int tapsToEnableDebugMode = settingsFragment.getTapsToEnableDebugMode();
                        settingsFragment.setTapsToEnableDebugMode(tapsToEnableDebugMode - 1);

                        if (tapsToEnableDebugMode == 0) {
                            // Message the user
                            Toast.makeText(AboutOwlActivity.this, getString(R.string.about_debug_enabled), Toast.LENGTH_SHORT).show();
                            // Show all the hidden preferences
                            settingsFragment.showHiddenPreferences(true);
                        }
                    }
                });
                return false;
            }
        });

        // Set up the action for Owl Wifi setup button
        settingsFragment.findPreference(AboutPrefKeys.wifi).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed) return;

                        Intent intent = new Intent(AboutOwlActivity.this, WifiSetupActivity.class);
                        startActivity(intent);
                    }
                });
                return false;
            }
        });

        settingsFragment.findPreference(AboutPrefKeys.manual_checkin).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Tracked on every tap, before the passcode result is known and whatever it turns
                // out to be.
                mixpanelTrack("ABOUTOWL:ManualOtaCheck");

                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed) return;

                        // The busy check uses getOnlyCurrentOwl, not currentOwl. If that owl is
                        // null, the warning is skipped and the code falls through to sending the
                        // command. If it is BUSY, the user only sees an explanation and nothing is
                        // sent. The command goes only to owls implementing OwlBLEInterface, and
                        // its outcome arrives in onCommandResponse.
                        if (((OwlApp) getApplication()).getOnlyCurrentOwl() != null
                                && ((OwlApp) getApplication()).getOnlyCurrentOwl().getStatus() == OwlStatus.BUSY) {

                            new AlertDialog.Builder(AboutOwlActivity.this)
                                    .setTitle(R.string.prompt_dialog_manual_ota_in_meeting_title)
                                    .setCancelable(false)
                                    .setMessage(R.string.prompt_dialog_manual_ota_in_meeting_body)
                                    .setNegativeButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else if (currentOwl instanceof OwlBLEInterface) {
                            ((OwlBLEInterface) currentOwl).send(OwlCommand.TRIGGER_CHECKIN, null);
                        }
                    }
                });
                return false;
            }
        });

        // Set up the action for Shift Panorama.
        settingsFragment.findPreference(AboutPrefKeys.shift_pano).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed) return;

                        Intent intent = new Intent(AboutOwlActivity.this, PanoShiftActivity.class);
                        startActivity(intent);
                    }
                });

                return false;
            }
        });

        // The dialog shown depends on the owl's current isVideoFlipped state, not on newValue. The
        // switch itself is only changed from the Yes handlers.
        settingsFragment.findPreference(AboutPrefKeys.flip_owl_cam).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed) return;


                        // Owls without OwlVideoFlipInterface get no dialog and no change.
                        if (currentOwl instanceof OwlVideoFlipInterface) {
                            // If the video is flipped now, the dialog offers to turn flipping off;
                            // otherwise it offers to turn it on.
                            if (((OwlVideoFlipInterface) currentOwl).isVideoFlipped()) {
                                new AlertDialog.Builder(AboutOwlActivity.this)
                                        .setTitle(R.string.prompt_dialog_title_flip_owl_cam)
                                        .setCancelable(false)
                                        .setMessage(R.string.prompt_dialog_sub_flip_owl_cam_off)
                                        .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Sends the new flip state to the owl, then sets the
                                                // switch by hand, because the change listener
                                                // returned false and the framework left the switch
                                                // as it was.
                                                mixpanelTrack("ABOUTOWL:UserFlippedVideo:Off");

                                                ((OwlVideoFlipInterface) currentOwl).setFlipVideo(false);
                                                ((SwitchPreference) settingsFragment.findPreference(AboutPrefKeys.flip_owl_cam)).setChecked(false);
                                            }
                                        }).create().show();
                            } else {
                                new AlertDialog.Builder(AboutOwlActivity.this)
                                        .setTitle(R.string.prompt_dialog_title_flip_owl_cam)
                                        .setCancelable(false)
                                        .setMessage(R.string.prompt_dialog_sub_flip_owl_cam_on)
                                        .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mixpanelTrack("ABOUTOWL:UserFlippedVideo:On");

                                                ((OwlVideoFlipInterface) currentOwl).setFlipVideo(true);
                                                ((SwitchPreference) settingsFragment.findPreference(AboutPrefKeys.flip_owl_cam)).setChecked(true);
                                            }
                                        }).create().show();
                            }
                        }
                    }
                });

                // Returning false rejects the framework's own toggle. The switch moves only when a
                // Yes handler calls setChecked, so cancelling or failing the passcode leaves it
                // unchanged.
                return false;
            }
        });

        settingsFragment.findPreference(AboutPrefKeys.admin_panorama).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed || !(currentOwl instanceof OwlAdminDisplayModeInterface)) return;

                        // Toggles from the owl's reported admin mode: NO_PANO becomes DEFAULT with
                        // the switch on, and any other mode becomes NO_PANO with the switch off.
                        if (((OwlAdminDisplayModeInterface) currentOwl).getDisplayModeAdmin().equals(OwlDisplayMode.NO_PANO)) {
                            mixpanelTrack("ABOUTOWL:UserToggledAdminPano360:On");

                            ((OwlAdminDisplayModeInterface) currentOwl).setDisplayModeAdmin(OwlDisplayMode.DEFAULT);
                            ((SwitchPreference) settingsFragment.findPreference(AboutPrefKeys.admin_panorama)).setChecked(true);
                        } else {
                            mixpanelTrack("ABOUTOWL:UserToggledAdminPano360:Off");

                            ((OwlAdminDisplayModeInterface) currentOwl).setDisplayModeAdmin(OwlDisplayMode.NO_PANO);
                            ((SwitchPreference) settingsFragment.findPreference(AboutPrefKeys.admin_panorama)).setChecked(false);
                        }
                    }
                });
                // As with the flip switch, the framework's own change is rejected and the
                // completion callback sets the switch state.
                return false;
            }
        });

        settingsFragment.findPreference(AboutPrefKeys.admin_presenter_mode).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed || !(currentOwl instanceof OwlAdminPresenterModeInterface)) return;

                        // Inverts the owl's reported admin presenter state and copies the new
                        // state onto the switch, the same pattern as the panorama toggle above.
                        if(!((OwlAdminPresenterModeInterface) currentOwl).isPresentingAdmin()){
                            mixpanelTrack("ABOUTOWL:UserToggledAdminPresenterMode:On");

                            ((OwlAdminPresenterModeInterface) currentOwl).setPresenterModeAdmin(true);
                            ((SwitchPreference) settingsFragment.findPreference(AboutPrefKeys.admin_presenter_mode)).setChecked(true);
                        } else {
                            mixpanelTrack("ABOUTOWL:UserToggledAdminPresenterMode:Off");

                            ((OwlAdminPresenterModeInterface) currentOwl).setPresenterModeAdmin(false);
                            ((SwitchPreference) settingsFragment.findPreference(AboutPrefKeys.admin_presenter_mode)).setChecked(false);
                        }
                    }
                });
                return false;
            }
        });

        settingsFragment.findPreference(AboutPrefKeys.passcode).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Owls that can't set a passcode get an explanation at once, with no passcode
                // prompt. All other owls must pass the current passcode before PasscodeSetActivity
                // opens.
                if (!(currentOwl instanceof OwlPasscodeSetInterface)) {
                    new AlertDialog.Builder(AboutOwlActivity.this)
                            .setTitle(R.string.prompt_dialog_title_passcode_not_supported)
                            .setCancelable(false)
                            .setMessage(R.string.prompt_dialog_sub_passcode_not_supported)
                            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                } else {
                    promptUserForPasscode(new CompletionHandlerInterface() {
                        @Override
                        public void completion(boolean passed) {
                            if (!passed) return;

                            Intent intent = new Intent(AboutOwlActivity.this, PasscodeSetActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                return false;
            }
        });

        settingsFragment.findPreference(AboutPrefKeys.reset).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Tracked on the tap itself, even if the passcode or the confirmation is then
                // refused.
                mixpanelTrack("ABOUTOWL:APPINFO:ResetUserSettings");

                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if (!passed) return;

                        // Confirm if the user is sure to reset all owl settings
                        new AlertDialog.Builder(AboutOwlActivity.this).setTitle(R.string.prompt_dialog_title_reset)
                                .setCancelable(false)
                                .setMessage(R.string.prompt_dialog_sub_reset)
                                .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With no current owl the serial is empty, so the key is
                                        // just the bare prefix. Otherwise the saved VC software
                                        // choice is keyed per serial, so only this owl's entry is
                                        // removed.
                                        final String serial = (currentOwl != null) ? currentOwl.getSerial() : "";
                                        final String savedVCKey = TutorialSoftwareSelectionFragment.SAVED_PREFERENCES_VC_SOFTWARE + serial;
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AboutOwlActivity.this);
                                        // apply writes asynchronously, so the owl reset below is
                                        // requested without waiting for the removal to reach disk.
                                        sp.edit().remove(savedVCKey).apply();

                                        // Owls without OwlSettingsInterface only lose the local
                                        // preference entry.
                                        if (currentOwl instanceof OwlSettingsInterface) {
                                            ((OwlSettingsInterface) currentOwl).resetUserSettings();
                                        }

                                        // after 1 second, go back to nearby activity
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                backToNearbyActivity();
                                            }
                                        }, 1000);

                                        // The dialog is dismissed at once. The return to the
                                        // nearby screen follows 1000 ms later, through the Handler
                                        // posted above; that Handler is bound to this UI thread's
                                        // looper, so the callback runs on the UI thread.
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.dialog_no_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                });

                return false;
            }
        });

        // The tutorial opens with no passcode prompt.
        settingsFragment.findPreference(AboutPrefKeys.tutorial).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(AboutOwlActivity.this, TutorialActivity.class);
                startActivity(intent);

                return false;
            }
        });

        settingsFragment.findPreference(AboutPrefKeys.audio_settings).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Tracked on the tap itself, before the passcode result is known.
                mixpanelTrack("ABOUTOWL:AudioSettingsDialog");

                promptUserForPasscode(new CompletionHandlerInterface() {
                    @Override
                    public void completion(boolean passed) {
                        if(!passed) return;

                        // Owls with OwlAudioSettingsInterface get the audio dialog bound to
                        // currentOwl; any other owl gets the outdated-owl error dialog.
                        if (currentOwl instanceof OwlAudioSettingsInterface) {
                            AudioSettingsDialog dialog = new AudioSettingsDialog(AboutOwlActivity.this);
                            dialog.setCurrentOwl(currentOwl);
                            dialog.show();
                            // Set after show, so the back key and taps outside the dialog don't
                            // dismiss it.
                            dialog.setCancelable(false);
                        } else {
                            new AlertDialog.Builder(AboutOwlActivity.this)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setTitle(R.string.alert_dialog_title_error)
                                    .setMessage(R.string.alert_dialog_outdated_owl)
                                    .create().show();
                        }
                    }
                });

                return false;
            }
        });

        // Flashing the eyes needs no passcode, and owls without OwlSettingsInterface ignore the
        // tap.
        settingsFragment.findPreference(AboutPrefKeys.flash_eyes).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(currentOwl instanceof OwlSettingsInterface) {
                    ((OwlSettingsInterface) currentOwl).flashOwlEyes();
                }

                return false;
            }
        });
    }

    @Override
    public void onCommandResponse(final OwlCommand command, final boolean success) {
        // The base class handles the response first. This override only adds a result dialog for
        // TRIGGER_CHECKIN, posted through runOnUiThread so it is built on the UI thread whatever
        // thread delivered the response.
        super.onCommandResponse(command, success);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(command) {
                    case TRIGGER_CHECKIN:
                        // Skipped once the activity is finishing, since a dialog can't be shown on
                        // a window that is going away.
                        if(isFinishing()) return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(AboutOwlActivity.this)
                                .setCancelable(false)
                                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        // A failed command or an owl without internet both get the error text. A
                        // successful check-in chooses between the mandatory-update text and the
                        // normal success text.
                        if(!success || !currentOwl.hasInternet()) {
                            builder.setTitle(R.string.alert_dialog_title_error)
                                    .setMessage(R.string.alert_dialog_manual_checkin_error_body);
                        } else {
                            // The mandatory-update text appears only when getOWLVersion is 2 and
                            // the numeric software version is below 1070000. For example, 1069999
                            // on version 2 gets it, while 1070000, or any other owl version, gets
                            // the normal success text.
                            if(currentOwl.getOWLVersion() == 2 && currentOwl.getSoftwareVersionInt() < 1070000) {
                                builder.setTitle(R.string.alert_dialog_title_success)
                                        .setMessage(R.string.alert_dialog_manual_checkin_success_mandatory_update_body);
                            } else {
                                builder.setTitle(R.string.alert_dialog_title_success)
                                        .setMessage(R.string.alert_dialog_manual_checkin_success_body);
                            }
                        }

                        builder.create().show();
                        break;
                    // All other commands rely only on the base class handling above.
                    default:
                }
            }
        });
    }

}
