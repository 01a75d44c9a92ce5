package com.allalin.androidreader.UIBase;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.scrollable.ImageSequenceView;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.model.ImageSequence;

/**
 * Places an interactive image sequence on the page.
 */
public class UIImageSequence extends TMBaseUI {

    public static void createImageSequence(final TwixlReaderAndroidActivity activity, final ImageSequence is) {
        final ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);
        RelativeLayout interactiveContainter = getInteractiveContainter();

        //prevent swipes on the page while the user interacts with the image sequence
        scrollview.requestDisallowInterceptTouchEvent(true);

        // Wrapping relative layout
        final RelativeLayout container = new RelativeLayout(activity);
        Drawable d = TMFile.loadImage(is.getFirstImageUrl());
        // Built in code, so no XML attribute set is passed.
        final ImageSequenceView imageSequenceView = new ImageSequenceView(activity, null, is);
        imageSequenceView.setImageDrawable(d);

        //rescale the image to fit inside the wrapping container
        imageSequenceView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Add the ImageView to the wrapping RelativeLayout
        container.addView(imageSequenceView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //keep the scrollview from intercepting touches and let the image sequence handle them
        imageSequenceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollview.requestDisallowInterceptTouchEvent(true);
                // Returning true consumes the event before the view's own handler runs, so it is
                // forwarded here explicitly.
                imageSequenceView.onTouchEvent(event);
                return true;
            }
        });
        // Runs after the first image is set, which stays visible until the sequence renders.
        imageSequenceView.renderImageSequence();
        // Add the RelativeLayout to the page
        interactiveContainter.addView(container, is.getAboveZeroLayoutParams());
    }
}
