/*
 * Builds the view for an embedded movie, plays it through one MediaPlayer shared by every
 * instance, and drives an overlay bar of playback controls. createdScaleableMovie either toggles
 * the controls of the movie that is already current or returns a new TextureView; once that view's
 * surface texture is available, its callbacks load, prepare and start the shared player.
 * initMovieControls inflates the controls once and wires the play/pause button, the seek bar and a
 * CountDownTimer that refreshes the time labels. The player, timer, controls, seek bar, activity
 * and resource ids are static, so the latest call overwrites them for all instances.
 * initMovieControls reads the control ids that setIds fills in during createdScaleableMovie, so
 * createdScaleableMovie has to run first.
 */
package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Scrollable;

import java.io.IOException;

/**
 * Only the SurfaceTextureListener callbacks are registered, through setSurfaceTextureListener in
 * createdScaleableMovie.
 */
@SuppressWarnings("deprecation")
public class UINestedMovie implements TextureView.SurfaceTextureListener {

    /**
     * Height in pixels of the controls bar. It is also subtracted from the movie height to pin the
     * bar to the movie's bottom edge: scaledY 200 and height 400 give a top margin of 200 + 300 =
     * 500.
     */
    public static final int MOVIE_CONTROLS_HEIGHT = 100;
    public static String nestedmovietag = "nestedmovie";
    /**
     * Both flags are only set back to false, in surfaceDestroyed.
     */
    public static boolean isMoviePlaying = false;
    public static boolean isMovieFullscreen = false;

    /**
     * Created in initMovieControls and null until then, so the movie callbacks check it before
     * use.
     */
    public static CountDownTimer timer;
    public static RelativeLayout globalmoviecontainer;
    public static RelativeLayout videocontrols;
    /**
     * One player shared by all instances, created lazily and reset for each new surface.
     */
    public static MediaPlayer mMediaPlayer;
    /**
     * Compared by reference in createdScaleableMovie to choose between toggling the controls and
     * building a new view. It is replaced by an empty Movie so that the next call for any movie
     * builds a new view.
     */
    public static Movie currentMovie = new Movie();
    public static MediaController ctlr;
    TextureView mTvMovie;
    private Surface mSurface;
    /**
     * Per-instance movie that the player listeners read, so a later change to currentMovie by
     * another view does not alter this view's looping or poster-frame behaviour.
     */
    Movie mMovie = new Movie();
    Util util = new Util();
    private static TwixlReaderAndroidActivity mActivity;

    /**
     * Grey with alpha 60 out of 255, so the video stays visible behind the bar.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
    private static SeekBar seekbar;

    /**
     * Control view ids, looked up by name in setIds.
     */
    protected static int rsbSeekbar;
    protected static int rtvProgressCurrent;
    protected static int rtvProgressLeft;
    protected static int ribPlayPause;
    protected static int ribFullscreen;

    /**
     * Returns null when the same Movie instance is already current, and a new tagged TextureView
     * otherwise. Playback only begins once the caller attaches that view and its surface texture
     * becomes available.
     */
    public TextureView createdScaleableMovie(TwixlReaderAndroidActivity activity, Movie movie, MovieLayoutType movieLayoutType, int nestedX, int nestedY) {
        TextureView tvToReturn = null;
        mActivity = activity;
        setIds();

        // Same movie again: toggle the controls instead of creating a new view
        if(currentMovie == movie){
            // Toggling needs the controls enabled and initMovieControls already run. Showing the
            // bar restarts the 5-second timer, and hiding it cancels the timer so onFinish does
            // not fire.
            if(movie.isShowControls() && videocontrols != null && timer!=null){
                if(videocontrols.getVisibility() != View.VISIBLE){
                    videocontrols.setVisibility(View.VISIBLE);
                    timer.start();
                } else {
                    videocontrols.setVisibility(View.INVISIBLE);
                    timer.cancel();
                }
            }
        }else{

            // Let's create a movie
            mTvMovie = new TextureView(activity);
            mMovie = movie;
            currentMovie = movie;
            mTvMovie.setSurfaceTextureListener(this);
            mTvMovie.setTag(nestedmovietag);
            tvToReturn = mTvMovie;
        }
        return tvToReturn;
    }

    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }

    public void surfaceCreated(SurfaceHolder arg0) {
    }

    public static void pauseMovie(){
        if(mMediaPlayer !=null){
            mMediaPlayer.pause();
        }
    }

    /**
     * Clears the shared movie state; with an empty currentMovie, the next createdScaleableMovie
     * call creates a new view even for the same movie.
     */
    public void surfaceDestroyed(SurfaceHolder arg0) {
        currentMovie = new Movie();
        timer.cancel();
        isMoviePlaying = false;
        isMovieFullscreen = false;
        currentMovie = new Movie();
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Reuses the shared media player for this movie and starts playback on the new surface
        Surface s = mSurface = new Surface(surface);
        try {
            if(mMediaPlayer==null){
                mMediaPlayer = new MediaPlayer();
            } else{
                // The shared player may still hold the previous movie, and reset returns it to the
                // idle state so setDataSource is accepted again.
                mMediaPlayer.reset();
            }
            // The movie URL is resolved to a path through FileLocator.
            mMediaPlayer.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl()).toString());
            mMediaPlayer.setSurface(s);
            // Prepares synchronously, because start below needs a prepared player.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (timer != null) {
                        timer.start();
                    }
                }
            });
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // This view's own movie: another view may have become currentMovie meanwhile.
            mMediaPlayer.setLooping(mMovie.isLoop());
            mMediaPlayer.start();
            // When the movie should return to its poster frame, the TextureView is removed from
            // its RelativeLayout parent, which lets onSurfaceTextureDestroyed pause the player and
            // release the surface. currentMovie is then cleared so a later tap creates a new view.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.setLooping(mMovie.isLoop());
                    if(mMovie.isReturnToPosterFrame()){
                        RelativeLayout parent;
                        if(mTvMovie!=null){
                            parent = (RelativeLayout) mTvMovie.getParent();
                            if(parent!=null){
                                parent.removeView(mTvMovie);
                            }
                        }
                        currentMovie = new Movie();
                    }
                    if(mMovie.isReturnToPosterFrame()){
                        if (mp.isPlaying()) {
                            if(mTvMovie != null){
                                UINestedScrollable.removePreviousMovies((RelativeLayout) mTvMovie.getParent());
                            }
                        }
                    }
                }
            });
            // Returning false means Android then invokes the OnCompletionListener after an error.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            // The seek bar range is the duration in milliseconds, matching the positions passed to
            // seekTo.
            if(seekbar!=null && mMediaPlayer!=null){
                seekbar.setMax(mMediaPlayer.getDuration());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (timer != null) {
            timer.cancel();
        }
        // The shared player stops drawing to the dead surface; a new surface starts it again.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (mSurface != null) {
            mSurface.release();
        }
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public enum MovieLayoutType {
        VANILLA, MULTISTATE, SCROLLABLE
    }

    /**
     * The controls view is inflated once and reused, while its size, position and listeners are
     * set again on each call. The currentMovie parameter hides the static field of the same name.
     */
    public RelativeLayout initMovieControls(final TwixlReaderAndroidActivity activity, Movie currentMovie, Scrollable currentScrollable) {
        int movieWidth = currentMovie.getScaledW(), movieHeight = currentMovie.getScaledH();

        if(videocontrols==null){
            videocontrols = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.video, null);
        }
        RelativeLayout.LayoutParams videocontrolslp = new RelativeLayout.LayoutParams(movieWidth, MOVIE_CONTROLS_HEIGHT);
        // Without a scrollable, the scaled movie coordinates are used. Inside a scrollable, the
        // unscaled x/y plus the content offset are used: x 10, contentX 50 gives left 60; y 20,
        // height 400, contentY 0 gives top 20 + 300 + 0 = 320.
        if(currentScrollable==null){
            videocontrolslp.setMargins(currentMovie.getScaledX(), currentMovie.getScaledY() + (movieHeight - UINestedMovie.MOVIE_CONTROLS_HEIGHT), 0, 0);
        }else{ // if currentScrollable is not null
            int videocontrolsX = (int) (currentMovie.getX() + currentScrollable.getContentX());
            int videocontrolsY = (int) (currentMovie.getY() + (movieHeight - UINestedMovie.MOVIE_CONTROLS_HEIGHT) + currentScrollable.getContentY());
            videocontrolslp.setMargins(videocontrolsX, videocontrolsY, 0, 0);
        }
        videocontrols.setLayoutParams(videocontrolslp);
        videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
        videocontrols.setTag("videocontrols");

        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

        RelativeLayout.LayoutParams tvProgressLeft_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // In fullscreen the remaining-time label sits 50 px from the right edge, and otherwise 5
        // px.
        if (currentMovie.isPlayFullscreen()) {
            tvProgressLeft_lp.setMargins(0, 0, 50, 0);
        } else {
            tvProgressLeft_lp.setMargins(0, 0, 5, 0);
        }

        tvProgressLeft_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        tvProgressLeft_lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        tvProgressLeft.setTextColor(Color.WHITE);
        tvProgressLeft.setLayoutParams(tvProgressLeft_lp);

        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);

        // Switches the icon and the player state together and starts or cancels the timer, so the
        // labels only keep updating while the movie plays.
        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mMediaPlayer.isPlaying()) {
                    ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity,"media_pause"));
                    mMediaPlayer.start();
                    timer.start();
                } else {
                    ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity,"media_play"));
                    mMediaPlayer.pause();
                    timer.cancel();
                }
            }
        });

        // Kept in a static field, so onSurfaceTextureAvailable sets the range on the most recently
        // built controls.
        seekbar = (SeekBar)videocontrols.findViewById(Resource.getIdInt(activity, "sbSeekbar"));
        if (mMediaPlayer!=null) {
            seekbar.setMax(mMediaPlayer.getDuration());
        }
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mMediaPlayer.isPlaying())
                    timer.start();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags seek the player. The timer is cancelled so ticks do not overwrite
            // the labels mid-drag, and onStopTrackingTouch restarts it if the movie is playing.
            // Positions are divided by 1000 in integer math: 125400 ms gives 125 s, shown as 2:05,
            // and with a 300000 ms duration the remaining 175 s shows as -2:55.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    timer.cancel();
                    mMediaPlayer.seekTo(progress);

                    double currentSeconds = (mMediaPlayer.getCurrentPosition()/1000);

                    int sec = (int)(currentSeconds % 60);
                    int min = (int)(currentSeconds/60);

                    tvProgressCurrent.setText(min + (sec<10 ? ":0" : ":") + sec);

                    double leftSeconds = (mMediaPlayer.getDuration()/1000 - currentSeconds);
                    sec = (int)(leftSeconds % 60);
                    min = (int)(leftSeconds/60);
                    tvProgressLeft.setText("-" + min + (sec < 10 ? ":0" : ":") + sec);

                }
            }
        });

        // Refreshes the controls every 300 ms; when it runs out the controls are hidden and it restarts
        timer = new CountDownTimer(5000, 300) {
            public void onTick(long millisUntilFinished) {
                TMLog.e(getClass(), "Movie element added");

                double currentSeconds = (mMediaPlayer.getCurrentPosition()/1000);

                int secCurrent = (int)(currentSeconds % 60);
                int minCurrent = (int)(currentSeconds/60);
                tvProgressCurrent.setText(minCurrent + (secCurrent < 10 ? ":0" : ":") + secCurrent);

                double leftSeconds = (mMediaPlayer.getDuration()/1000 - currentSeconds);

                int sec = (int)(leftSeconds % 60);
                int min = (int)(leftSeconds/60);
                tvProgressLeft.setText("-" + min + (sec < 10 ? ":0" : ":") + sec);

                // While the max is still below 1 because the duration was unknown when the bar was
                // set up, each tick retries setting the max instead of moving the progress.
                if(seekbar.getMax()<1){
                    seekbar.setMax(mMediaPlayer.getDuration());
                }else{
                    seekbar.setProgress(mMediaPlayer.getCurrentPosition());
                }

                // The play/pause icon is only refreshed while the bar is shown.
                if( videocontrols.getVisibility() == View.VISIBLE){
                    if(mMediaPlayer.isPlaying()){
                        ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity, "media_pause"));
                    } else {
                        ibPlayPause.setImageResource(Resource.getDrawableInt(mActivity, "media_play"));
                    }
                }

            }

            // Hides the bar after each 5-second run, and cancel followed by start begins the next
            // run.
            public void onFinish() {
               if (videocontrols.getVisibility() == View.VISIBLE) {
                     videocontrols.setVisibility(View.INVISIBLE);
                }
                timer.cancel();
                timer.start();
            }
        };


        ImageButton ibFull = (ImageButton) videocontrols.findViewById(Resource.getIdInt(mActivity, "ibFullscreen"));
        ibFull.invalidate();

        return videocontrols;
    }

    /**
     * Resolves the control ids by name through Resource with mActivity, so it has to run after
     * mActivity is assigned.
     */
    private void setIds() {
        // Control id's
        rsbSeekbar = Resource.getIdInt(mActivity, "sbSeekbar");
        rtvProgressCurrent = Resource.getIdInt(mActivity, "tvProgressCurrent");
        rtvProgressLeft = Resource.getIdInt(mActivity, "tvProgressLeft");
        ribPlayPause = Resource.getIdInt(mActivity, "ibPlayPause");
        ribFullscreen = Resource.getIdInt(mActivity, "ibFullscreen");
    }
}
