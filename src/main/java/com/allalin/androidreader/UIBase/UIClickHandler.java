package com.allalin.androidreader.UIBase;

import android.view.View;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Weblink;

/**
 * this is a generic class that is a Onclicklistener for all kinds of Views that will take
 * a tag of the view, and from that cast it down to the object it is, and choose which action
 * to perform with it.
 */
public class UIClickHandler implements View.OnClickListener {
    /**
     * Set through setPageForAction and passed only when an Action tag is handled.
     */
    Page p;
    TwixlReaderAndroidActivity mActivity;

    public UIClickHandler(TwixlReaderAndroidActivity activity) {
        mActivity = activity;
    }

    public void setPageForAction(Page p) {
        this.p = p;
    }

    @Override
    public void onClick(View v) {
        // Exact class comparison: subclasses do not match, and a tag of any other type is ignored.
        if (v.getTag().getClass() == Pagelink.class) {
            mActivity.doPagelink((Pagelink) v.getTag());
        }

        if (v.getTag().getClass() == Action.class) {
            mActivity.getBuilder();
            // The builder timer is stopped before the action or weblink runs.
            TMBuilder.stopTimer();
            TMBuilder.doAction(mActivity, (Action) v.getTag(), p);
        }

        if (v.getTag().getClass() == Weblink.class) {
            mActivity.getBuilder();
            TMBuilder.stopTimer();
            Weblink wl = (Weblink) v.getTag();
            // The asset load is reported before the link is opened.
            mActivity.sendMessageBack("assetLoad", wl.getUrl());
            UIWeblink.doWeblink(mActivity, wl.getUrl());
        }

        if (v.getTag().getClass() == Sound.class) {
            Sound s = (Sound) v.getTag();
            TMBuilder.createAudio(mActivity, s);
            mActivity.sendMessageBack("assetLoad", s.getUrl());
        }
    }
}
