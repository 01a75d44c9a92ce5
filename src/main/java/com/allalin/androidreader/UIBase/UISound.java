package com.allalin.androidreader.UIBase;

import android.media.MediaPlayer;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Sound;

import java.io.IOException;

/**
 * Responsible for all the audio files that are to be played in a publication. 
 * 
 *
 */
public class UISound {
    public static String TAG = "com.allalin.androidreader.UIBase.UISound";

    public static MediaPlayer audiostream;

    /**
     * Creating a sound file on the device. 
     * Stopping other sounds of the mediaplayer when needed.
     * 
     * @param activity : The main activity amongst other for resources needed
     * @param s : The sound object
     */
    public static void createAudio(final TwixlReaderAndroidActivity activity, final Sound s) {
        // Tracks whether this call found a sound already playing; that old sound is stopped,
        // released and the field cleared here.
        boolean audioIsPlaying = false;
        if (audiostream != null && audiostream.isPlaying()) {

            
            audioIsPlaying = true;
            audiostream.stop();
            audiostream.release();
            audiostream = null;
        }
        
        // After the block above the field is null whenever a sound was playing. Otherwise an
        // existing idle or finished player is reset and reused.
        if (audiostream == null) {
            audiostream = new MediaPlayer();
        } else {
            audiostream.reset();
        }

        try {
            // A call made while a sound was playing only stops it and does not start s, so a
            // second tap acts as stop. The player built above for it is not needed.
            if (audioIsPlaying){
                audiostream.release();
                audiostream = null;
                
                UIBackgroundMusic.otherAudioStopped();
            }
            else {

                loadSoundFromStorage(activity, s);
                audiostream.prepare();
                // prepare() is synchronous, so the prepared listener below never fires for it
                audiostream.setLooping(s.isLoop());

                audiostream.start();
                // Background music is told another audio source started. The completion listener
                // reports a stop only for sounds that do not loop.
                UIBackgroundMusic.otherAudioStarted();
                
                trackAnalytics(s);
                
                audiostream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(s.isLoop());
                    }
                });

                audiostream.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if(!mp.isLooping()){
                            UIBackgroundMusic.otherAudioStopped();
                        }
                    }
                });

            }

        } catch (Exception e) {
            TMLog.e(UISound.class, "Error in creating audio stream");
        }
    }

    private static void trackAnalytics(Sound s) {
        String analyticsName = s.getAnalyticsName();
        String soundId = Integer.toString(s.getId());
        // An empty analytics name falls back to the sound id. Example: id 7 with name "" tracks
        // {"sound", "7"}.
        Analytics.trackPageView(false, new String[] {"sound", (!analyticsName.equals("")) ? analyticsName : soundId });
        
    }

    private static void loadSoundFromStorage(final TwixlReaderAndroidActivity activity, final Sound s)
            throws IOException {
    	audiostream.setDataSource(FileLocator.getPathForUrl(s.getUrl()).toString());
    }

}
