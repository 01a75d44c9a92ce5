/*
 * Turns horizontal drags into a frame index over a numbered image sequence and shows the matching
 * frame. Touch events go first to a GestureDetector, whose listener moves a scroll total and
 * derives the frame index. On each move event the view then loads that frame's file into one
 * reused bitmap, but only when the index has changed.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.ImageSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageSequenceView extends ImageSequenceBase {

    private int image = 0, previousImage = -1;

    private GestureDetector mGestureDetector;
    private final ImageSequence imageSequence;
    /**
     * Static, so every ImageSequenceView instance reads and moves the same scroll total.
     */
    private static double totalX = 0;
    private Bitmap bBitmap;
    private BitmapFactory.Options mBitmapOptions = null;

    private boolean analyticsSend = false;

    public ImageSequenceView(Context context, AttributeSet attribs, ImageSequence imageSequence) {
        super(context, attribs);
        this.imageSequence = imageSequence;
        init();
    }

    private void init() {
        GestureDetector.OnGestureListener mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
        analyticsSend = false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public GestureListener() {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // The cast applies to getW() before the integer division; for example, a width of 1000
            // over 36 images gives 27 pixels per frame and a maximum scroll of 971.
            int mScrollSpeed = (int) imageSequence.getW() / imageSequence.getCount();
            int mMaxScroll = (imageSequence.getCount() * mScrollSpeed) - 1;

            // GestureDetector reports distance as previous minus current position, so negating it
            // makes a rightward drag increase totalX unless the sequence is reversed.
            if (!imageSequence.isReverse()) {
                distanceX = -distanceX;
            }

            // Passing either end wraps around so the sequence loops: with a maximum of 971, going
            // past 971 restarts at 0 and going below 0 jumps to 971.
            if (((totalX + distanceX) > mMaxScroll)) {
                totalX = 0;
            } else if (((totalX + distanceX) < 0)) {
                totalX = mMaxScroll;
            } else {
                totalX = totalX + distanceX;
            }

            // With 27 pixels per frame, a totalX of 540 selects image 20.
            image = (int) (totalX / mScrollSpeed);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector runs first so that image is already updated when the frame is rendered
        // below.
        boolean returnValue = mGestureDetector.onTouchEvent(event);

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:

                // Tracked once per view instance, since init clears the flag.
                if (!analyticsSend) {
                    analyticsSend = true;
                    Analytics.trackPageView(false, new String[]{"imagesequence", imageSequence.getAnalyticsName()});
                }

                renderImageSequence();
                break;
        }
        return returnValue;
    }

    public void renderImageSequence() {

        // previousImage is set before loading, so a frame whose load fails is not retried until
        // the index moves away and back.
        if (image != previousImage) {
            previousImage = image;

            String imagenumber;

            // Pads to three digits: 7 becomes 007 and 42 becomes 042.
            if (image < 10) {
                imagenumber = "00" + image;
            } else if (image < 100) {
                imagenumber = "0" + image;
            } else {
                imagenumber = "" + image;
            }

            try {
                File sd = FileLocator.getPathForUrl(imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat());
                loadImageFromSD(false, sd);

                setImageBitmap(bBitmap);
            } catch (OutOfMemoryError error) {
                ReaderApplication.lowMemoryDevice = true;
            } catch (IOException e) {
            }
        }
    }

    private void loadImageFromSD(boolean newDimension, File f) throws IOException {

        // Later frames decode into the existing bitmap through inBitmap; if the decoder cannot
        // reuse it and throws, the method calls itself with newDimension true to allocate a new
        // one.
        if (mBitmapOptions != null && !newDimension) {
            mBitmapOptions.inBitmap = bBitmap;
            try (FileInputStream in = new FileInputStream(f)) {
                bBitmap = BitmapFactory.decodeStream(in, null, mBitmapOptions);
            } catch (IllegalArgumentException e) {
                loadImageFromSD(true, f);
            }
        } else {
            // The first decode reads only the bounds, then a mutable ARGB_8888 bitmap of that size
            // is allocated and the second decode writes its pixels into bBitmap through inBitmap.
            mBitmapOptions = new BitmapFactory.Options();
            mBitmapOptions.inJustDecodeBounds = true;

            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, mBitmapOptions);
            }

            bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

            mBitmapOptions.inJustDecodeBounds = false;
            mBitmapOptions.inBitmap = bBitmap;
            mBitmapOptions.inSampleSize = 1;
            mBitmapOptions.inScaled = false;
            mBitmapOptions.inPurgeable = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, mBitmapOptions);
            }
        }
    }
}
