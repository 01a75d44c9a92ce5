package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView an image sequence shows its frames in; the subclass picks the frame.
 */
public abstract class ImageSequenceBase extends ImageView {

    public ImageSequenceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
