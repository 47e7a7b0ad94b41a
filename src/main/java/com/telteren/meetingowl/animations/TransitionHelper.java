/*
 * Builds the array of shared-element pairs for an activity transition. It looks up the window's
 * status-bar and navigation-bar background views and adds each one found, paired with its own
 * transition name, then appends the caller's pairs, so missing system bars add no null views.
 */
package com.telteren.meetingowl.animations;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransitionHelper {

    public static Pair<View, String>[] createSafeTransitionParticipants(Activity activity,
                                                                        boolean includeStatusBar, Pair... otherParticipants) {
        View decor = activity.getWindow().getDecorView();
        // The status bar is looked up only on request, but the navigation bar is always looked up.
        View statusBar = includeStatusBar ? decor.findViewById(android.R.id.statusBarBackground) : null;
        View navBar = decor.findViewById(android.R.id.navigationBarBackground);

        // Create pair of transition participants.
        List<Pair> participants = new ArrayList<>(3);
        addNonNullViewToTransitionParticipants(statusBar, participants);
        addNonNullViewToTransitionParticipants(navBar, participants);
        // skip the extra participants when only a single null was passed
        if (otherParticipants != null && !(otherParticipants.length == 1 && otherParticipants[0] == null)) {
            participants.addAll(Arrays.asList(otherParticipants));
        }
        // The result holds zero to two system-bar pairs followed by the caller's pairs, in that
        // order.
        return participants.toArray(new Pair[participants.size()]);
    }

    /**
     * A bar that is absent from the decor view is skipped, so no pair in the result holds a null
     * view.
     */
    private static void addNonNullViewToTransitionParticipants(View view, List<Pair> participants) {
        if (view == null) {
            return;
        }
        participants.add(new Pair<>(view, view.getTransitionName()));
    }

}
