/*
 * Each helper posts its work with runOnUiThread, which runs it at once when already on the UI
 * thread and queues it otherwise. Only the two keyboard helpers return early for a null activity.
 * The screen-on and touch helpers each toggle one window flag, so that state lasts until the
 * matching call.
 */
package com.telteren.meetingowl.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Window and keyboard helpers. Owl callbacks call them from the Bluetooth thread, so each one runs
 * its work on the activity's UI thread.
 */
public class AndroidHelpers {

    public static void hideKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // When nothing has focus, the decor view's window token still identifies the window,
            // so the keyboard can be hidden either way.
            View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        });
    }

    public static void showKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // showSoftInput needs a focused view to type into; with none, the call is skipped and
            // nothing is shown.
            if (activity.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void keepScreenOn(final Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    public static void clearKeepScreenOn(final Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /** Touches reach the window again. */
    public static void enableUserInteraction(final Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
    }

    /** No touch reaches the window until enableUserInteraction. */
    public static void disableUserInteraction(final Activity activity) {
        // Passing the flag as both value and mask turns on FLAG_NOT_TOUCHABLE and leaves every
        // other window flag as it was.
        activity.runOnUiThread(() -> activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
    }
}
