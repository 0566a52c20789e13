package uk.co.norbenex.me_at;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.FileUtils;

/**
 * Holds the MediaPlayers of AudioPlayerActivityOld: the practice audio and the announcement clip.
 * Both are created prepared, so callers can ask for the duration and start them at once. The
 * activity starts the service and then reaches it through getInstance().
 */
public class AudioService extends Service {
    private static AudioService sInstance;

    public MediaPlayer meditationMediaPlayer;
    public MediaPlayer announcePlayer;

    /**
     * The activity may ask before the service it started has been created; the players only need
     * the application context, so an instance is made then and kept by the service.
     */
    public static AudioService getInstance() {
        if (sInstance == null) {
            sInstance = new AudioService();
        }
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (sInstance == null) {
            sInstance = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        release(meditationMediaPlayer);
        release(announcePlayer);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces the practice player with one for a URI (with a scheme) or a file path.
     */
    public void createMediaPlayer(String uriOrPath) {
        release(meditationMediaPlayer);
        meditationMediaPlayer = preparedPlayer(uriOrPath);
    }

    /**
     * The clip is looked up by its file name in the bundle's assets directory, like the end clip.
     */
    public void createAnnouncePlayer(String clip) {
        release(announcePlayer);
        String[] pathPieces = clip.split("/");
        announcePlayer = preparedPlayer(FileUtils.resolve(FileUtils.assetsDirectory, pathPieces[pathPieces.length - 1]));
    }

    private MediaPlayer preparedPlayer(String uriOrPath) {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        try {
            Uri uri = Uri.parse(uriOrPath);
            if (uri.getScheme() == null) {
                player.setDataSource(uriOrPath);
            } else {
                player.setDataSource(App.instance, uri);
            }
            player.prepare();
        } catch (IOException | RuntimeException e) {
            LogManager.logError("AudioService: can't prepare " + uriOrPath + ": " + e);
        }
        return player;
    }

    private static void release(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }
}
