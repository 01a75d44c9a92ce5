/*
 * Root layout that runs a configured inactivity action when no touch has reached it for a set
 * time. init reads the timeout and the action, and starts a countdown only when both are set.
 * Touches seen by onInterceptTouchEvent and calls to onResume restart the countdown, and onPause
 * stops it. When it runs out, the action string is passed to TpLinkUtil along with the activity.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.TpLinkUtil;

public class PublicationRootView extends RelativeLayout {

    private TwixlReaderAndroidActivity twixlReaderAndroidActivity;

    private String inactivityAction;
    /**
     * Null when the feature is off, which makes stopTimer and startTimer do nothing.
     */
    private CountDownTimer timer;

    public PublicationRootView(Context context) {
        super(context);
    }

    public PublicationRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublicationRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(TwixlReaderAndroidActivity twixlReaderAndroidActivity) {
        this.twixlReaderAndroidActivity = twixlReaderAndroidActivity;

        // Converts seconds to milliseconds, so 90 gives 90000.
        int inactivtyTimeout = PlistProperties.getInactivityTimeoutInSeconds() * 1000;
        inactivityAction = PlistProperties.getInactivityAction();

        if ((inactivtyTimeout > 0) && (inactivityAction != null) && (!inactivityAction.isEmpty())) {
            // The tick interval equals the whole timeout, so onTick has no work and only onFinish
            // matters.
            timer = new CountDownTimer(inactivtyTimeout, inactivtyTimeout) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // After this, the countdown stays stopped until the next touch or onResume
                    // restarts it.
                    executeInactivityAction();
                }
            }.start();
        }
    }

    private void executeInactivityAction() {
        TMLog.i(getClass(), "Execute inactivity action : " + inactivityAction);
        TpLinkUtil.tpLinkDetect(twixlReaderAndroidActivity, inactivityAction);
    }

    public void onPause() {
        stopTimer();
    }

    public void onResume() {
        reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Restarts the countdown before passing the event on, so each intercepted touch delays the
        // action by a full timeout.
        reset();
        return super.onInterceptTouchEvent(ev);
    }

    private void reset() {
        stopTimer();
        startTimer();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void startTimer() {
        if (timer != null) {
            timer.start();
        }
    }

}
