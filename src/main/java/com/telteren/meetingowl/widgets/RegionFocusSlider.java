package com.telteren.meetingowl.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The slider that picks an angle or tilt on the region focus and pano shift screens. */
public class RegionFocusSlider extends SeekBar {

    public RegionFocusSlider(Context context) {
        super(context);
    }

    public RegionFocusSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
