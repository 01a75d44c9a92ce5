/*
 * Builds a close button as an ImageView for a popup and places it with RelativeLayout left and top
 * margins near the popup's top-left corner, shifted by the application's page offsets.
 * createCloseButton reads the button size from a dimension resource into a static field, which
 * determinePositionOfCloseButotn then reads, so the size must be stored before the position helper
 * runs. Clicks go to the passed activity, which must be the reader activity class because of the
 * cast used to attach the listener.
 */
package com.allalin.androidreader.UIBase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.Resource;

public class CloseableUIView extends TMBaseUI {

    /**
     * Left and top margin used when the popup leaves less than one button of room both across and
     * down, putting the button near the top-left corner.
     */
    private static int FULLSCREEN_MARGIN = 10;

    /**
     * Shared static written on every createCloseButton call and read by
     * determinePositionOfCloseButotn, so it always holds the size from the latest call.
     */
    private static int closeButtonDimension;

    public static ImageView createCloseButton(Activity activity, int popupx, int popupy, int popupw, int popuph) {
        // Must run before the position helper, which compares the free space against this value.
        closeButtonDimension = activity.getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);
        final RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(closeButtonDimension, closeButtonDimension);
        final int webpopupclose = Resource.getDrawableInt(activity, "webpopupclose");
        final Drawable drawable = activity.getResources().getDrawable(webpopupclose);
        final ImageView closeview = new ImageView(activity);
        closeview.setImageDrawable(drawable);
        closeview.setTag("closeview");
        // The cast throws ClassCastException if the activity is not the reader activity class.
        closeview.setOnClickListener((TwixlReaderAndroidActivity) activity);
        //Calculate position of closebutton in relation to page
        final int diffWidth = (int)(ReaderApplication.width-ReaderApplication.offsetX-popupw);
        // Like diffWidth, this depends only on the popup size, not its position: with height 1024,
        // offsetY 0 and popuph 1000 the result is 24, under a 48 pixel button.
        final int diffHeight = (int)(ReaderApplication.height-ReaderApplication.offsetY-popuph);
        determinePositionOfCloseButotn(popupx, popupy, diffWidth, diffHeight, ivlp);
        closeview.setLayoutParams(ivlp);
        return closeview;
    }

    /**
     * Picks one of four margin layouts depending on whether the width room, the height room, both
     * or neither is smaller than the button; right and bottom margins are always zero.
     */
    private static void determinePositionOfCloseButotn(int popupx, int popupy, int diffWidth, int diffHeight, RelativeLayout.LayoutParams ivlp) {
        if(diffWidth < closeButtonDimension && diffHeight  < closeButtonDimension) {
            ivlp.setMargins(FULLSCREEN_MARGIN, FULLSCREEN_MARGIN, 0, 0);
        } else if(diffWidth < closeButtonDimension) {
            // When only width is tight the button sits half a button in from the left edge and one
            // full button above the popup top.
            ivlp.setMargins(closeButtonDimension/2, (int)(popupy+ReaderApplication.offsetY)-(closeButtonDimension), 0, 0);
        } else if(diffHeight  < closeButtonDimension) {
            // When only height is tight the button sits one full button left of the popup and half
            // a button down from the top.
            ivlp.setMargins((int)(popupx+ReaderApplication.offsetX)-(closeButtonDimension), closeButtonDimension/2, 0, 0);
        } else {
            // Centres the button on the popup's top-left corner: popupx 100, offsetX 0 and a 40
            // pixel button give a left margin of 80.
            ivlp.setMargins((int)((popupx+ReaderApplication.offsetX)-(closeButtonDimension/2)), (int)((popupy+ReaderApplication.offsetY)-(closeButtonDimension/2)), 0, 0);
        }
    }

}
