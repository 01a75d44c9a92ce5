package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.topbar.UITopbar;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * All state is static, so one MediaPlayer and one current playlist serve the whole reader. The
 * playlist follows the background-music tag of the visible article.
 */
public class UIBackgroundMusic {

    /**
     * Stored as the playlist name while no music plays, so a later page with a real tag never
     * counts as the same playlist.
     */
    private static final String NO_PLAYLIST = "NO_PLAYLIST";
    // music files will be found in this folder
    private final static String MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH =
            "MediaResources/BackgroundMusic/";
    private static String currentPlaylistName = "";
    private static File[] currentPlaylist;

    private static int currentSongIndex;
    /**
     * The enum names the icon the button shows, not the player state. PAUSE means music is
     * playing, PLAY means it is paused, and STOPPED means no music.
     */
    private static BUTTON_STATE currentButtonState = BUTTON_STATE.STOPPED;
    /**
     * Snapshot of currentButtonState taken when the activity pauses.
     */
    private static BUTTON_STATE resumeButtonState = BUTTON_STATE.STOPPED;
    /**
     * Snapshot of currentButtonState taken when other audio starts.
     */
    private static BUTTON_STATE otherMediaButtonState = BUTTON_STATE.STOPPED;
    private static MediaPlayer mediaPlayer;
    private static Context currentContext;
    public static boolean hasBackgroundMusic = false;

    public static void setup(Context context, int currentArticle) {
        currentContext = context;
        checkForBackgroundMusic();
        pageChanged(currentArticle);
    }

    /**
     * Becomes true as soon as one article has a non-empty playlist tag, and the scan stops at that
     * first hit. It is set to false only when the article list is null.
     */
    private static void checkForBackgroundMusic() {
        if (TwixlReaderAndroidActivity.articles != null) {
            for (Article article : TwixlReaderAndroidActivity.articles) {
                String playlist = article.getBackgroundMusicPlaylist();
                if (playlist != null && !playlist.isEmpty()) {
                    hasBackgroundMusic = true;
                    return;
                }
            }
        } else {
            hasBackgroundMusic = false;
        }
    }

    /**
     * this will be called when the activity is about to pause, and the music needs to <b>pause</b>
     */
    public static void onActivityPause() {
        // Taken before pauseMusic(), because pauseMusic() overwrites currentButtonState with PLAY.
        resumeButtonState = currentButtonState;
        pauseMusic();
    }

    /**
     * this will be called when the activity is about to resume, and the music needs to <b>resume</b>.
     * this will only happen if the background music was playing before the pause.
     */
    public static void onActivityResume() {
        // Resumes only if music was playing (PAUSE state) when the activity paused, so music the
        // user paused stays paused.
        if (mediaPlayer != null && (resumeButtonState == BUTTON_STATE.PAUSE)) {
            resumeMusic();
        }
    }

    /**
     * Created lazily. The completion listener is attached once, when the player is created.
     */
    private static MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            setNextSongListener();
        }
        return mediaPlayer;
    }

    /**
     * this will setup the listener for the MediaPlayer when a song has finished. It will try to
     * play the next song, and if it's at the end, start over again with the first song.
     */
    private static void setNextSongListener() {
        MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // An index past the end is wrapped to 0 by playSong, so the playlist loops.
                playSong(currentSongIndex + 1);
            }
        };
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    /**
     * this will be called when the user turns the page. the background music needs to change if the
     * tag of the new page changed.
     *
     * @param pageindex the index of the current page to check the tag
     */
    public static void pageChanged(int pageindex) {
        String newPlaylist = getPlaylist(pageindex);
        if (newPlaylist == null || newPlaylist.isEmpty()) {
            unknownPlaylist();
            return;
        }

        // now we know we have a playlist, but is it perhaps the same one we were already using?
        if (currentPlaylistName.equalsIgnoreCase(newPlaylist)) {
            return;
        }

        startPlaylist(newPlaylist);
    }

    /**
     * if there is no matching playlist, or if the used tag is nonexistent, stop all music
     */
    private static void unknownPlaylist() {
        currentPlaylist = null;
        currentPlaylistName = NO_PLAYLIST;
        stopMusic();
    }

    private static void startPlaylist(String newPlaylist) {
        // find the playlist-dir
        File[] files = getFile(newPlaylist);
        // listFiles() returns null when the path is not a directory or cannot be read. An empty
        // directory has no music either, so both stop what plays.
        if (files == null || files.length == 0) {
            unknownPlaylist();
            return; // we can't find the dir with the music!!
        }

        // sort the files so they are played in name order
        Arrays.sort(files);

        currentPlaylistName = newPlaylist;
        currentPlaylist = files;
        playSong(0);
    }

    /**
     * this will play the file that's at the index as given by the parameter.
     *
     * @param index the index of the song in the playlist to play
     */
    private static void playSong(int index) {
        // With no songs the button is cleared and the player is left untouched.
        if (currentPlaylist == null || currentPlaylist.length == 0) {
            setMediaButton(BUTTON_STATE.STOPPED);
            return;
        }
        // only accept an index of the playlist
        if (currentPlaylist.length <= index) {
            index = 0;
        }
        currentSongIndex = index;
        File songToPlay = currentPlaylist[currentSongIndex];

        try {
            MediaPlayer player = getMediaPlayer();
            // reset() returns the player to its idle state, which setDataSource requires whatever
            // state the previous song left it in.
            player.reset();
            player.setDataSource(currentContext, Uri.fromFile(songToPlay));
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            player.prepare();
            player.start();
            setMediaButton(BUTTON_STATE.PAUSE);
        } catch (IOException e) {
            e.printStackTrace();
            setMediaButton(BUTTON_STATE.STOPPED);
        }
    }

    private static void stopMusic() {
        setMediaButton(BUTTON_STATE.STOPPED);
        getMediaPlayer().stop();
    }

    public static void pauseMusic() {
        // Only playing music is paused; without it the button and the player stay as they are.
        if (currentButtonState != BUTTON_STATE.PAUSE) return;
        setMediaButton(BUTTON_STATE.PLAY);
        getMediaPlayer().pause();
    }

    public static void resumeMusic() {
        setMediaButton(BUTTON_STATE.PAUSE);
        getMediaPlayer().start();
    }

    /**
     * this will return the playlistname to be played, based on the current pageindex
     *
     * @param currentPageIndex the page index, to get the tag from, so we can identify which music
     *                         should be played
     * @return the name of the playlist, and if there isn't any, null is returned
     */
    private static String getPlaylist(int currentPageIndex) {
        String tag = null;
        // A page index beyond the article list yields null, which stops the music.
        if (TwixlReaderAndroidActivity.articles.size() > currentPageIndex) {
            Article a =
                    TwixlReaderAndroidActivity.articles.get(currentPageIndex);
            tag = a.getBackgroundMusicPlaylist();
        }
        return tag;
    }

    /**
     * this will list the files in the MediaResources/BackgroundMusic folder that matches the
     * playlistname that is passed as parameter
     *
     * @param name the name of the playlist. This should identify the folder with the songs for
     *             the playlist
     * @return the files in the directory of the playlist that is passed,
     * or null if there's no such directory
     */
    private static File[] getFile(String name) {
        return FileLocator
                .getPathForUrl(MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + name).listFiles();
    }

    /**
     * this will swap the icons of the media button in the topbar
     *
     * @param newState the new state of the button
     */
    private static void setMediaButton(BUTTON_STATE newState) {
        // The state is recorded before the topbar check, so the play/pause logic still works while
        // no topbar exists.
        currentButtonState = newState;
        UITopbar topbar = TwixlReaderAndroidActivity.topbar;
        if (topbar == null) {
            return;
        }
        switch (currentButtonState) {
            case PLAY:
                topbar.setBackgroundMediaButton("bg_music_play");
                break;
            case PAUSE:
                topbar.setBackgroundMediaButton("bg_music_pause");
                break;
            case STOPPED:
                topbar.setBackgroundMediaButton("");
                break;
        }
    }

    /**
     * when the user has clicked the mediabutton in the topbar
     */
    public static void mediaButtonClicked() {
        // PAUSE means music is playing, so the click pauses it. Any other state resumes playback
        // and silences other media.
        if (currentButtonState == BUTTON_STATE.PAUSE) {
            pauseMusic();
        } else {
            resumeMusic();
            pauseOtherMedia();
        }
    }

    private static void pauseOtherMedia() {
        if (UISound.audiostream != null) {
            UISound.audiostream.stop();
        }
        UIMovie.pauseMovie(true);
    }

    public static void otherAudioStopped() {
        if (otherMediaButtonState == BUTTON_STATE.PAUSE) {
            resumeMusic();
        }
    }

    /**
     * The snapshot must precede pauseMusic(), which changes currentButtonState.
     * otherAudioStopped() uses it to resume only music that was playing.
     */
    public static void otherAudioStarted() {
        otherMediaButtonState = currentButtonState;
        pauseMusic();
    }

    // enum to support readability in all of music handling
    private enum BUTTON_STATE {PAUSE, STOPPED, PLAY}
}
