/*
 * Builds a tappable image for a TMButton model and places it in the interactive container above
 * the page content. The model is stored as the view's tag, so the click listener reads it back,
 * swaps the image between the normal and click states, and then runs the button's actions against
 * the page the activity shows at that moment.
 */
package com.allalin.androidreader.UIBase;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.TMButton;

public class UIButton extends TMBaseUI {
    /**
     * This field is static, so each createButton call replaces it, and doActions uses the activity
     * of the last button built.
     */
    static TwixlReaderAndroidActivity mActivity;

    public static void createButton(final TwixlReaderAndroidActivity activity, final TMButton b) {
        mActivity = activity;
        b.reset();
        RelativeLayout interactiveContainter = getInteractiveContainter();
        ImageView iv_button = new ImageView(activity);
        iv_button.setImageDrawable(TMFile.loadImage(b.getNormal()));
        iv_button.setTag(b);
        iv_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TMButton clicked_button = (TMButton) v.getTag();
                toggle((ImageView) v, clicked_button);
                doActions(clicked_button);
            }
        });

        interactiveContainter.addView(iv_button, b.getAboveZeroLayoutParams());
    }

    private static void toggle(ImageView iv_button, TMButton button) {
        // An empty click image means the button has no second state, so both the image and the
        // model's toggle flag are left as they are.
        if (!button.getClick().equals("")) {
            if (button.normalIsVisible()) {
                iv_button.setImageDrawable(TMFile.loadImage(button.getClick()));
            } else {
                iv_button.setImageDrawable(TMFile.loadImage(button.getNormal()));
            }
            button.toggle();
        }
    }

    private static void doActions(TMButton button_clicked) {
        for (Action action : button_clicked.getActions()) {

            Page currentPageObject = mActivity.getCurrentPageObject();
            if (currentPageObject != null) {
                UIAction.doAction(mActivity, action, currentPageObject);
            }
        }
    }

}
