/*
 * Builds and manages one inline video player on an article page: createMovie sizes and places a
 * container, attaches a VideoView to either a remote http(s) URL or a locally resolved file, and
 * can add an inflated control bar with play/pause, a seek bar and a fullscreen toggle. Static
 * fields hold the single active player, its controls, the refresh timer and the playing and
 * fullscreen flags, so building a new movie removes the previous container from the page. A
 * CountDownTimer refreshes the time labels and seek bar every 300 ms, hides the controls at the
 * end of each 5 s run and restarts itself, while touches on the video show or hide the controls.
 * Starting and stopping playback is reported to UIBackgroundMusic so background audio gives way to
 * the movie.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;

import java.io.File;

/**
 * One instance acts as the surface callback, touch listener, prepared and completion listener, and
 * click handler for the close button of the movie it built.
 */
public class UIMovie implements SurfaceHolder.Callback, OnTouchListener, OnPreparedListener, OnCompletionListener, OnClickListener {
    public final String TAG = UIMovie.class.getName();

    /**
     * Static so the player can be paused from other classes through pauseMovie, and so a later
     * createMovie call can tell that a movie is already on the page.
     */
    protected static VideoView videoview;
    public static RelativeLayout videocontrols;

    protected static CountDownTimer timer;
    public static boolean isMoviePlaying;
    public static boolean isMovieFullscreen;
    /**
     * Acts as the marker for the active movie: createMovie compares ids against it, and it is
     * reset to a fresh Movie whenever playback ends or fails, so the same movie can then be built
     * again.
     */
    public static Movie currentMovie = new Movie();

    private TwixlReaderAndroidActivity mActivity;

    private ImageView closeview;

    /**
     * Time of the last touch that was handled; onTouch ignores touches that arrive within 200 ms
     * of it.
     */
    private long previous;

    /**
     * Black at alpha 160 of 255, so the page stays partly visible behind the control bar.
     */
    private final int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(160, 0, 0, 0);

    /**
     * Applied as raw pixels in every layout and never multiplied by ReaderApplication.scale.
     */
    private static final int MOVIE_CONTROLS_HEIGHT = 44;
    protected static MediaController ctlr;

    /**
     * Set by createMovie and read again by goToNormalMovie to put the container back at its
     * original spot after fullscreen.
     */
    private static int movieX;
    private static int movieY;

    public static RelativeLayout globalmoviecontainer;

    private RelativeLayout mRl;

    /**
     * VANILLA positions go through TMBuilder.getRelativeParam, MULTISTATE adds the page and offset
     * margins, and SCROLLABLE uses the nested coordinates unchanged.
     */
    protected enum MovieLayoutType {
        VANILLA, MULTISTATE, SCROLLABLE
    }

    private MovieLayoutType parentType;

    /**
     * Control view ids, looked up by resource name in setIds because the layout is resolved at
     * runtime.
     */
    private static int ribPlayPause;
    private static int ribFullscreen;
    private static int rsbSeekbar;
    private static int rtvProgressCurrent, rtvProgressLeft;
    private Movie mMovie;

    /**
     * Returns the new container for the caller to add, or null when a movie with the same id is
     * already current or the local file does not exist.
     */
    protected RelativeLayout createMovie(final TwixlReaderAndroidActivity activity, Movie m, final MovieLayoutType layouttype, int nestedX, int nestedY) {
        mActivity = activity;
        mMovie = m;
        parentType = layouttype;
        // Ids must be resolved before initMovieControls looks up the control views.
        setIds();
        // A second tap on the movie that is already playing builds nothing and returns null.
        if (currentMovie.getId() != m.getId()) {
            ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);
            mRl = (RelativeLayout) scrollview.getChildAt(0);
            // Only one movie container is kept on the page, so the previous one is detached before
            // the new one is built.
            if (videoview != null) {
                mRl.removeView(globalmoviecontainer);
            }
            // Nested positions add the parent offset without scaling; for example, with scale 2
            // and x 100, a vanilla movie lands at 200, while a nested one with nestedX 50 lands at
            // 150.
            boolean isNested = layouttype == MovieLayoutType.MULTISTATE || layouttype == MovieLayoutType.SCROLLABLE;
            movieX = (int) Math.round(isNested ? m.getX() + nestedX : ReaderApplication.scale * m.getX());
            movieY = (int) Math.round(isNested ? m.getY() + nestedY : ReaderApplication.scale * m.getY());

            int moview = (int) Math.round(ReaderApplication.scale * m.getW());
            int movieh = (int) Math.round(ReaderApplication.scale * m.getH());
            // Set before the file check; showUnableToPlayDialog resets it if the clip cannot be
            // played.
            currentMovie = m;
            LayoutParams containerparams;

            globalmoviecontainer = new RelativeLayout(activity);
            globalmoviecontainer.setTag(m);

            // Fullscreen fills the screen on the current page; for example, page position 3 and
            // height 1024 give a top margin of 3072.
            if (m.isPlayFullscreen()) {
                isMovieFullscreen = true;
                containerparams = new LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
                containerparams.setMargins(0, (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height), 0, 0);
                globalmoviecontainer.setBackgroundColor(Color.BLACK);
            } else if (layouttype == MovieLayoutType.MULTISTATE) {
                isMovieFullscreen = false;
                containerparams = new LayoutParams(moview, movieh);
                containerparams.setMargins((int) (movieX + ReaderApplication.offsetX),
                        (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + (movieY + ReaderApplication.offsetY)), 0, 0);
            } else if (layouttype == MovieLayoutType.SCROLLABLE) {
                isMovieFullscreen = false;
                containerparams = new LayoutParams(moview, movieh);
                containerparams.setMargins(movieX, movieY, 0, 0);
            } else {
                isMovieFullscreen = false;
                // The scroll content view must carry a tag, because it is compared with "default"
                // to pick the parameters for the default page.
                boolean defaultPage = mRl.getTag().equals("default");
                containerparams = TMBuilder.getRelativeParam(movieX, movieY, moview, movieh, defaultPage);
            }

            boolean isUrl = false;
            File clip;
            // Remote URLs are wrapped in a File only to fill the variable; for them, exists() is
            // never relied on, because isUrl bypasses it.
            if (m.getUrl().startsWith("http://") || m.getUrl().startsWith("https://")) {
                clip = new File(m.getUrl());
                isUrl = true;
            } else {
                clip = FileLocator.getPathForUrl(m.getUrl());
            }
            if (clip.exists() || isUrl) {
                videoview = new VideoView(activity);
                if (isUrl) {
                    videoview.setVideoPath(m.getUrl());
                } else {
                    videoview.setVideoPath(clip.getAbsolutePath());
                }
                videoview.setTag(m.getId());
                isMoviePlaying = true;
                // The MediaController starts hidden, and the surface callback is registered only
                // in this branch, so surfaceDestroyed resets the shared state only for movies with
                // controls.
                if (m.isShowControls()) {
                    ctlr = new MediaController(activity);
                    videoview.setMediaController(ctlr);
                    ctlr.setVisibility(View.INVISIBLE);
                    videoview.getHolder().addCallback(this);
                }
                // With no analytics name set, the page view is tracked by the movie id alone.
                if ("".equals(m.getAnalyticsName())) {
                    Analytics.trackPageView(false, new String[]{String.valueOf(m.getId())});
                } else {
                    Analytics.trackPageView(false, new String[]{"movie", m.getAnalyticsName()});
                }
                videoview.requestFocus();
                startMovie();
                videoview.setOnPreparedListener(this);
                videoview.setOnCompletionListener(this);

                LayoutParams centerlp;
                if (m.isPlayFullscreen()) {
                    centerlp = new LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
                } else {
                    centerlp = new LayoutParams(moview, movieh);
                }
                // Centering keeps the video in the middle of the black container when it is larger
                // than the movie, as in fullscreen.
                centerlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                centerlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                globalmoviecontainer.addView(videoview, centerlp);

                if (m.isShowControls()) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    int video = Resource.getLayoutInt(activity, "video");
                    videocontrols = (RelativeLayout) inflater.inflate(video, null);
                    videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
                    videocontrols.setTag("videocontrols");
                    videocontrols.setVisibility(View.VISIBLE);

                    LayoutParams lpcontrols;

                    if (m.isPlayFullscreen()) {
                        // The bar sits on the bottom edge; for example, with a screen height of
                        // 768 its top margin is 768 - 44 = 724.
                        lpcontrols = new LayoutParams((int) ReaderApplication.width, MOVIE_CONTROLS_HEIGHT);
                        lpcontrols.setMargins(0, (int) (ReaderApplication.height - MOVIE_CONTROLS_HEIGHT), 0, 0);
                    } else {
                        lpcontrols = new LayoutParams(moview, MOVIE_CONTROLS_HEIGHT);
                        lpcontrols.setMargins(0, movieh - MOVIE_CONTROLS_HEIGHT, 0, 0);
                    }

                    // Receives the screen size rather than the movie size, because the fullscreen
                    // toggle resizes the container to the whole screen.
                    initMovieControls(videocontrols, (int) ReaderApplication.width, (int) ReaderApplication.height, m);

                    videoview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TMLog.d(getClass(), "Videoview clicked");
                        }
                    });

                    // Seeding the timestamp means a touch within 200 ms of building the movie is
                    // ignored.
                    previous = System.currentTimeMillis(); // for touch event on videoview

                    videoview.setOnTouchListener(this);

                    globalmoviecontainer.addView(videocontrols, lpcontrols);
                    globalmoviecontainer.setBackgroundColor(Color.BLACK);

                    // The close button is added only when the movie does not return to its poster
                    // frame on completion.
                    if (!m.isReturnToPosterFrame()) {
                        addCloseButton();
                    }
                }
                globalmoviecontainer.setLayoutParams(containerparams);
                return globalmoviecontainer;
            } else {
                showUnableToPlayDialog(activity);
            }
        }

        return null;
    }

    /**
     * Resets currentMovie so that tapping the same movie again retries instead of being treated as
     * already playing.
     */
    private void showUnableToPlayDialog(TwixlReaderAndroidActivity activity) {
        Resources res = activity.getResources();
        int UnablePlayVideo = Resource.getStringInt(activity, "UnablePlayVideo");
        Toast.makeText(activity, res.getString(UnablePlayVideo), Toast.LENGTH_SHORT).show();
        currentMovie = new Movie();
    }

    /**
     * Wires the control bar to the shared videoview and creates the shared timer that onPrepared
     * and onTouch later start.
     */
    private void initMovieControls(final RelativeLayout videocontrols, final int width, final int height, final Movie m) {
        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);
        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);
        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing cancels the timer, so the controls stay visible and the time labels stop
                // updating.
                if (videoview.isPlaying()) {
                    ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity, "media_play"));
                    pauseMovie(false);
                    timer.cancel();
                } else {
                    ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity,
                            "media_pause"));
                    // For movies set to play fullscreen, resuming lays the container out
                    // fullscreen again before playback restarts.
                    if (m.isPlayFullscreen()) {
                        ((ImageButton) videocontrols.findViewById(ribFullscreen)).setTag("fullscreen");
                        goToFullscreenMovie(width, height, globalmoviecontainer, (RelativeLayout) globalmoviecontainer.findViewWithTag("videocontrols"));
                    }
                    startMovie();
                    timer.start();
                }
            }
        });

        final SeekBar seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);
        // The duration may not be known before the player is prepared; the timer sets the maximum
        // later once it is above zero.
        seekbar.setMax(videoview.getDuration());

        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag, the refresh timer is restarted only if the video is still playing.
                if (videoview.isPlaying()) {
                    timer.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the timer's own setProgress calls pass false and are
                // ignored here.
                if (fromUser) {
                    timer.cancel();
                    videoview.seekTo(progress);
                    // Whole seconds come from integer division; for example, 125500 ms gives 125,
                    // which shows as 2 minutes and 5 seconds, "2:05".
                    double currentSeconds = videoview.getCurrentPosition() / 1000;
                    int currentMinutes = (int) (currentSeconds / 60);
                    int currentRemainder = (int) (currentSeconds % 60);
                    tvProgressCurrent.setText(currentMinutes + (currentRemainder < 10 ? ":0" : ":") + currentRemainder);

                    // For a duration of 200500 ms, 200 - 125 = 75 seconds remain, which shows as
                    // "-1:15".
                    double leftSeconds = ((videoview.getDuration() / 1000) - currentSeconds);
                    int leftMinutes = (int) (leftSeconds / 60);
                    int leftRemainder = (int) (leftSeconds % 60);
                    tvProgressLeft.setText("-" + leftMinutes + (leftRemainder < 10 ? ":0" : ":") + leftRemainder);
                }
            }
        });

        ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
        if (m.isPlayFullscreen()) {
            ibFullscreen.setTag("fullscreen");
        }
        ibFullscreen.setEnabled(true);
        ibFullscreen.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickFullscreen(width, height, v);
            }
        });

        // Runs for 5 s, ticking every 300 ms.
        timer = new CountDownTimer(5000, 300) {
            @Override
            public void onTick(long millisUntilFinished) {
                double currentSeconds = videoview.getCurrentPosition() / 1000;
                int currentMinutes = (int) (currentSeconds / 60);
                int currentRemainder = (int) (currentSeconds % 60);
                tvProgressCurrent.setText(currentMinutes + (currentRemainder < 10 ? ":0" : ":") + currentRemainder);

                double leftSeconds = ((videoview.getDuration() / 1000) - currentSeconds);
                int leftMinutes = (int) (leftSeconds / 60);
                int leftRemainder = (int) (leftSeconds % 60);
                tvProgressLeft.setText("-" + leftMinutes + (leftRemainder < 10 ? ":0" : ":") + leftRemainder);
                // A maximum below 1 means the duration was not known when the seek bar was set up.
                if (seekbar.getMax() < 1) {// not yet loaded
                    seekbar.setMax(videoview.getDuration());
                } else {
                    seekbar.setProgress(videoview.getCurrentPosition());
                }
                // The icon is kept in sync only while the bar is shown.
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    if (videoview.isPlaying()) {
                        ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity, "media_pause"));
                    } else {
                        ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity, "media_play"));
                    }
                }
            }

            @Override
            public void onFinish() {
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                }
                timer.cancel();
                timer.start();
            }
        };
    }

    /**
     * Background music is told first so it can step aside before the video starts.
     */
    private void startMovie() {
        UIBackgroundMusic.otherAudioStarted();
        videoview.start();
    }

    /**
     * The button tag must be non-null; "normal" switches to fullscreen, and any other value
     * switches back to the normal size.
     */
    private void clickFullscreen(int width, int height, View v) {
        final ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
        RelativeLayout parent = (RelativeLayout) videoview.getParent();
        RelativeLayout controls = (RelativeLayout) parent.findViewWithTag("videocontrols");
        if (v.getTag().equals("normal")) {
            v.setTag("fullscreen");
            goToFullscreenMovie(width, height, parent, controls);
            ibFullscreen.setImageResource(Resource.getDrawableInt(mActivity,
                    "media_fullscreen_back"));
        } else {
            v.setTag("normal");
            goToNormalMovie(parent);
            ibFullscreen.setImageResource(Resource.getDrawableInt(mActivity,
                    "media_fullscreen"));
        }
    }

    /**
     * Resizes the container to width by height at the top of the current page, centers the video
     * in it and pins the controls to the bottom.
     */
    private static void goToFullscreenMovie(int width, int height, RelativeLayout parent, RelativeLayout controls) {
        isMovieFullscreen = true;
        LayoutParams parentlp = new LayoutParams(width, height);
        parentlp.setMargins(0, (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height), 0, 0);
        parent.setBackgroundColor(Color.BLACK);
        parent.setLayoutParams(parentlp);
        LayoutParams videoviewlp = new LayoutParams(width, height);
        videoviewlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        videoviewlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoview.setLayoutParams(videoviewlp);

        LayoutParams controlslp = new LayoutParams(width, MOVIE_CONTROLS_HEIGHT);
        controlslp.setMargins(0, height - MOVIE_CONTROLS_HEIGHT, 0, 0);
        videoview.invalidate();
        controls.setLayoutParams(controlslp);
        controls.invalidate();
    }

    /**
     * For SCROLLABLE movies, UINestedScrollable gets the first chance to restore the layout; only
     * when it returns false is the container resized here.
     */
    private void goToNormalMovie(RelativeLayout parent) {
        isMovieFullscreen = false;
        if (parentType != null && parentType == MovieLayoutType.SCROLLABLE && UINestedScrollable.removeFullScreenVideo()) {
            return; // UINestedScrollable has handled this
        }
        // Uses the scaled size of the active movie, not the sizes computed in createMovie.
        LayoutParams containerparams = new LayoutParams(currentMovie.getScaledW(), currentMovie.getScaledH());
        // Restores the container to its original spot from the movieX/movieY saved in createMovie
        // plus the page offsets, on the current page.
        containerparams.setMargins(movieX + (int) ReaderApplication.offsetX, (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height) + movieY + (int) ReaderApplication.offsetY, 0, 0);
        parent.setLayoutParams(containerparams);

        parent.setBackgroundColor(Color.BLACK);

        // The bar spans the movie width and sits on its bottom edge inside the restored container.
        LayoutParams lpcontrols = new LayoutParams(currentMovie.getScaledW(), MOVIE_CONTROLS_HEIGHT);
        lpcontrols.setMargins(0, currentMovie.getScaledH() - MOVIE_CONTROLS_HEIGHT, 0, 0);

        videocontrols.setLayoutParams(lpcontrols);
        videocontrols.invalidate();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Called when the video surface goes away, such as when the container is removed; clears the
     * active movie and flags and stops the timer.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        currentMovie = new Movie();
        timer.cancel();
        isMoviePlaying = false;
        isMovieFullscreen = false;
    }

    /**
     * @param fromBackgroundMusicUtil pausing the movie via UIBackgroundMusic, should not set 'audio stopped'
     *                                as background music will start after this
     */
    protected static void pauseMovie(boolean fromBackgroundMusicUtil) {
        // Guards against being called before any movie has been created.
        if (videoview != null) {
            videoview.pause();
        }
        if (!fromBackgroundMusicUtil) {
            UIBackgroundMusic.otherAudioStopped();
        }
    }

    /**
     * Looks up the ids by name through Resource.getIdInt, using mActivity, which createMovie must
     * set first.
     */
    private void setIds() {
        rsbSeekbar = Resource.getIdInt(mActivity, "sbSeekbar");
        rtvProgressCurrent = Resource.getIdInt(mActivity, "tvProgressCurrent");
        rtvProgressLeft = Resource.getIdInt(mActivity, "tvProgressLeft");
        ribPlayPause = Resource.getIdInt(mActivity, "ibPlayPause");
        ribFullscreen = Resource.getIdInt(mActivity, "ibFullscreen");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Debounces touches; with one handled at 1000 ms, a touch at 1150 ms is ignored and one at
        // 1250 ms is handled.
        if ((System.currentTimeMillis() - previous) > 200) {
            previous = System.currentTimeMillis();

            // The controls are hidden by touch only when a close button exists; otherwise a touch
            // can only show them.
            if (videocontrols != null && videocontrols.getVisibility() == View.VISIBLE && closeview != null) {
                videocontrols.setVisibility(View.INVISIBLE);
            } else if (videocontrols != null) {
                videocontrols.setVisibility(View.VISIBLE);
            }
            // Restarting the timer gives the controls a fresh 5 s before they hide again.
            timer.cancel();
            timer.start();
        }

        // Returning false lets the VideoView and its click listener still receive the touch.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Movies that return to their poster frame are removed from the page when playback ends.
        if (mMovie != null && mMovie.isReturnToPosterFrame()) {
            stopMovie();
        }
        if (mMovie != null && !mMovie.isLoop()) { // Otherwise: already scheduled for looping
            UIBackgroundMusic.otherAudioStopped();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Looping comes from the movie model, and the timer is started only when controls were
        // built, since only initMovieControls creates it.
        mp.setLooping(mMovie.isLoop());
        if (mMovie.isShowControls()) {
            timer.start();
        }
    }

    private void addCloseButton() {
        Resources res = mActivity.getResources();
        int webpopupclose = Resource.getDrawableInt(mActivity, "webpopupclose");
        Drawable drawable = res.getDrawable(webpopupclose);
        closeview = new ImageView(mActivity);
        closeview.setImageDrawable(drawable);
        closeview.setTag("closeview");

        // The close button is a 30 by 30 pixel view placed 5 pixels from the container's top-left
        // corner.
        LayoutParams closeview_lp = new LayoutParams(30, 30);
        closeview_lp.setMargins(5, 5, 0, 0);
        closeview.setOnClickListener(this);
        globalmoviecontainer.addView(closeview, closeview_lp);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; the controls and video use their own listeners.
        if (v.getTag() != null && v.getTag().equals("closeview")) {
            // In fullscreen, the first close tap shrinks the movie back and pauses it; a tap at
            // normal size removes the movie.
            if (isMovieFullscreen) {
                goToNormalMovieAndPause();
            } else {
                stopMovie();
            }

        }
    }

    /**
     * mRl is set only when createMovie built a container, so nothing is removed otherwise, but the
     * shared state is still reset.
     */
    private void stopMovie() {
        if (mRl != null) {
            mRl.removeView(globalmoviecontainer);
        }
        currentMovie = new Movie();
        UIBackgroundMusic.otherAudioStopped();
    }

    /**
     * Public entry point for other screens to leave fullscreen and pause in one call.
     */
    public void goToNormalMovieAndPause() {
        goToNormalMovie(globalmoviecontainer);
        pauseMovie(false);
    }

    /**
     * Only hides the control bar; the player, timer and flags are left as they are.
     */
    public static void movieCleanup() {
        if (videocontrols != null) {
            videocontrols.setVisibility(View.INVISIBLE);
        }
    }
}
