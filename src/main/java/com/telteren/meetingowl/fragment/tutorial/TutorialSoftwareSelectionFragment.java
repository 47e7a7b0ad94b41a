/*
 * Lets the user tick the conference software used with the current Owl and stores the choice in
 * the default SharedPreferences. onViewCreated reads the saved set for the Owl's serial and
 * preloads it into a SimpleCheckListAdapter. The primary button tracks the choice, saves it
 * through saveSelectedSoftware and then advances the host's setup flow. The button reads Next
 * inside TutorialActivity and Save elsewhere, but it does the same work in both cases.
 */
package com.telteren.meetingowl.fragment.tutorial;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.activity.BaseOwlActivity;
import com.telteren.meetingowl.activity.TutorialActivity;
import com.telteren.meetingowl.adapter.SimpleCheckListAdapter;
import com.telteren.meetingowl.fragment.BaseOwlFragment;
import com.telteren.meetingowl.fragment.SetupFragmentListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TutorialSoftwareSelectionFragment extends BaseOwlFragment {

    private static final String TAG = TutorialSoftwareSelectionFragment.class.getSimpleName();
    /**
     * This is a key prefix, not a whole key: the Owl serial is appended, so each Owl keeps its own
     * selection. With no Owl the key is the bare prefix.
     */
    public static String SAVED_PREFERENCES_VC_SOFTWARE = "com.telteren.meetingowl.SAVED_PREFERENCES_VC_SOFTWARE.";
    private RecyclerView recyclerView;
    private SimpleCheckListAdapter simpleCheckListAdapter;
    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_software_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.list_software_select_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        List<String> options = Arrays.asList(getResources().getStringArray(R.array.tutorial_conference_software_options));
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // currentOwl is inherited from BaseOwlFragment. Falling back to "" keeps the read key the
        // same as the key saveSelectedSoftware writes when no Owl is set.
        String serial = currentOwl != null ? currentOwl.getSerial() : "";
        Set<String> savedSoftwareOptions = new HashSet<>();
        // If nothing has been saved for this serial yet, the empty set passed in comes back, so
        // the list starts with nothing ticked.
        savedSoftwareOptions = sharedPreferences.getStringSet(SAVED_PREFERENCES_VC_SOFTWARE + serial, savedSoftwareOptions);

        simpleCheckListAdapter = new SimpleCheckListAdapter(options);
        // The adapter gets a copy, so its edits never touch the set returned by getStringSet.
        simpleCheckListAdapter.setSelectedOptions(new HashSet<>(savedSoftwareOptions));
        recyclerView.setAdapter(simpleCheckListAdapter);

        final Button primaryButton = view.findViewById(R.id.setup_primary_button);
        // if it is started from TutorialActivity
        if(getActivity() instanceof TutorialActivity){
            primaryButton.setText(R.string.setup_button_next);
        } else {
            primaryButton.setText(R.string.setup_button_save);
        }

        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseOwlActivity)getActivity()).mixpanelTrack("CONFSOFT:Selected:" + simpleCheckListAdapter.getSelectedOptions().toString());
                // Saving happens before the step is completed, so the next screen or a later visit
                // reads the new selection.
                saveSelectedSoftware();
                if(getActivity() instanceof SetupFragmentListener) {
                    ((SetupFragmentListener) getActivity()).onFragmentStepCompleted();
                }
            }
        });
    }

    /**
     * Writes the adapter's current selection under the same serial-suffixed key that onViewCreated
     * reads, again using "" when there is no Owl.
     */
    private void saveSelectedSoftware() {
        String serial = "";
        if (currentOwl != null) {
            serial = currentOwl.getSerial();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clear the stored set before writing the current selection
        editor.remove(SAVED_PREFERENCES_VC_SOFTWARE + serial).apply();
        editor.putStringSet(SAVED_PREFERENCES_VC_SOFTWARE + serial, simpleCheckListAdapter.getSelectedOptions()).apply();
    }
}
