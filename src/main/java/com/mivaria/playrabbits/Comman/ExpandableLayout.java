package com.mivaria.playrabbits.Comman;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds content that starts collapsed; toggleExpansion() shows or hides it.
 */
public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void toggleExpansion() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}
