/*
 * Shows two room setups, a large conference room and a classroom, each as a tappable layout. A tap
 * shows that option's image and checkmark and hides the other option's, then logs the choice to
 * Mixpanel. The options menu adds a help item that opens HelpActivity at a preset help page, and
 * the lifecycle overrides only call super.
 */
package com.telteren.meetingowl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telteren.meetingowl.R;

public class ProConnectGuideActivity extends BaseOwlActivity {
    private static final String TAG = ProConnectGuideActivity.class.getSimpleName();

    /**
     * Tappable rows; their click listeners switch the image and checkmark fields below between
     * GONE and VISIBLE.
     */
    private RelativeLayout largeConfLayout;
    private RelativeLayout classroomLayout;

    private ImageView largeConfImageView;
    private ImageView classroomImageView;

    private ImageView largeConfCheckmark;
    private ImageView classroomCheckmark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_connect_guide);
        this.getActionBar().setTitle(R.string.home_list_item_pro_connect_guide_text);
        this.getActionBar().setBackgroundDrawable(this.getDrawable(R.drawable.actionbar_layer_list));

        largeConfImageView = findViewById(R.id.pro_connect_guide_largeconf_image);
        classroomImageView = findViewById(R.id.pro_connect_guide_classroom_image);

        largeConfCheckmark = findViewById(R.id.pro_connect_guide_largeconf_checkmark);
        classroomCheckmark = findViewById(R.id.pro_connect_guide_classroom_checkmark);

        largeConfLayout = findViewById(R.id.pro_connect_guide_largeconf_layout);
        // The two listeners mirror each other: each hides the other option's checkmark and image
        // before showing its own, so a third option would also need hiding in both.
        largeConfLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classroomCheckmark.setVisibility(View.GONE);
                classroomImageView.setVisibility(View.GONE);
                largeConfCheckmark.setVisibility(View.VISIBLE);
                largeConfImageView.setVisibility(View.VISIBLE);
                mixpanelTrack("PAIRSGUIDE:UserSelectedLargeConferenceRoom");
            }
        });
        classroomLayout = findViewById(R.id.pro_connect_guide_classroom_layout);
        classroomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                largeConfCheckmark.setVisibility(View.GONE);
                largeConfImageView.setVisibility(View.GONE);
                classroomCheckmark.setVisibility(View.VISIBLE);
                classroomImageView.setVisibility(View.VISIBLE);
                mixpanelTrack("PAIRSGUIDE:UserSelectedClassroom");
            }
        });

        // Mixpanel
        mixpanelTrack("PAIRSGUIDE:Start");
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // OPTION MENU
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true after inflating makes the help menu appear in the action bar.
        getMenuInflater().inflate(R.menu.menu_help_link, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the help item is handled here; any other item id goes to the base class.
        if (id == R.id.menu_nearby_help) {
            mixpanelTrack("PAIRSGUIDE:UserSelectedHelpDesk");
            Intent intent = new Intent(this, HelpActivity.class);
            // The help page's URL comes from a string resource and is passed under the
            // HELP_DISPLAY_URL key, which HelpActivity reads.
            intent.putExtra(HelpActivity.HELP_DISPLAY_URL, getString(R.string.web_preset_help_pro_connect_no_owls));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
