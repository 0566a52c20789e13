/*
 * Runs a started, unbound service that shows the media notification for one audio player and keeps
 * the service in the foreground while that notification is posted. The player UUID comes from the
 * start intent, and a static map from UUID to service lets the static helpers refresh or stop a
 * service by UUID. onStartCommand reads the extras and picks one of two sources. For an ordinary
 * UUID it uses the AudioPlayer registered under that UUID. For the special main-track id it uses
 * the shared ExoPlayer from ExoAudioPlayerManager plus title, description and art strings taken
 * from the intent. It then builds a PlayerNotificationManager and attaches the chosen player;
 * onDestroy detaches it and removes the map entry.
 */
package uk.co.norbenex.me_at.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.activities.MainActivity;
import uk.co.norbenex.me_at.managers.ExoAudioPlayerManager;
import uk.co.norbenex.me_at.managers.LogManager;

public class AudioPlayerService extends Service {
    public static final String TAG = "AudioPlayerService > ";

    public final static String AUDIO_PLAYER_UUID = "playerUUID";
    public final static String AUDIO_PLAYER_IN_AUDIO_PLAYER_ACTIVITY_TITLE = "playerTitle";
    public final static String AUDIO_PLAYER_IN_AUDIO_PLAYER_ACTIVITY_DESCRIPTION = "playerDescription";
    public final static String AUDIO_PLAYER_IN_AUDIO_PLAYER_ACTIVITY_ALBUM_ART = "playerAlbumArt";

    /**
     * Entries are added in onStartCommand and removed in onDestroy and stopAllAudioPlayerServices.
     */
    private static Map<String, AudioPlayerService> sPlayerServicesMap = new HashMap<>();
    /**
     * Given to the builder, and the listener passes the posted id back to startForeground, so both
     * refer to the same notification.
     */
    public static final int PLAYBACK_NOTIFICATION_ID = 1;

    private AudioPlayer mAudioPlayer;
    private String mPlayerUUID;

    private String mNotificationTitleInAudioPlayerActivity;
    private String mNotificationDescriptionInAudioPlayerActivity;
    private String mNotificationAlbumArtInAudioPlayerActivity;

    private PlayerNotificationManager playerNotificationManager;

    /* ***************************************************************************************************** */

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.log("AudioPlayerService > onCreate is called");
    }

    /**
     * Does nothing when no service is registered for the UUID; otherwise the notification is
     * rebuilt from the description adapter.
     */
    public static void updateNotificationOfPlayer(String playerUUID) {
        AudioPlayerService playerService = sPlayerServicesMap.get(playerUUID);
        if (playerService == null)
            return;
        playerService.updateNotificationInfo();
    }

    public static void stopAllAudioPlayerServices() {
        // iterate over a copy, as entries are removed from the map inside the loop
        Collection<AudioPlayerService> allAudioPlayerServices = new ArrayList<>(sPlayerServicesMap.values());
        for (AudioPlayerService audioPlayerService : allAudioPlayerServices) {
            // For each service, removing the notification, detaching the player and dropping the
            // map entry all happen before stopSelf. Nulling mAudioPlayer makes the later onDestroy
            // skip its stop() call.
            audioPlayerService.stopForeground(true);
            audioPlayerService.playerNotificationManager.setPlayer(null);
            sPlayerServicesMap.remove(audioPlayerService.mPlayerUUID);
            audioPlayerService.mAudioPlayer = null;
            audioPlayerService.stopSelf();
        }
    }

    /**
     * Leaves the map entry in place; onDestroy removes it once the service is destroyed. Any
     * exception is printed and swallowed.
     */
    public static void stopAudioPlayerService(String playerUUID) {
        AudioPlayerService playerService = sPlayerServicesMap.get(playerUUID);
        if (playerService == null)
            return;

        try {
            playerService.stopForeground(true);
            playerService.stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateNotificationInfo() {
        playerNotificationManager.invalidate();
    }

    /**
     * Can run more than once per service instance; onStartCommand detaches the previous manager's
     * player before calling this again.
     */
    private void initializePlayerNotificationManager(final Context context) {
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(context,
                PLAYBACK_NOTIFICATION_ID, getString(R.string.channel_audio_id));
        builder.setChannelNameResourceId(R.string.channel_audio_title);

        setMediaDescriptionAdapter(context, builder);

        builder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            }

            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // Called on every post or update, and the first call promotes the service to the
                // foreground. Nothing handles cancellation, so dismissing the notification does
                // not stop the service.
                AudioPlayerService.this.startForeground(notificationId, notification);
            }
        });

        playerNotificationManager = builder.build();

        playerNotificationManager.setUseNextAction(false);
        playerNotificationManager.setUsePreviousAction(false);
        playerNotificationManager.setUseChronometer(true);
        // Public visibility shows the full notification content on the lock screen.
        playerNotificationManager.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    private void setMediaDescriptionAdapter(final Context context, PlayerNotificationManager.Builder builder) {
        builder.setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {

            @Override
            public CharSequence getCurrentContentTitle(Player playerNotificationManager) {
                // For the main track the title comes from the intent extra, falling back to the
                // app name; otherwise the AudioPlayer supplies it.
                if (isForTheAudioPlayerInAudioPlayerActivity()) {
                    String notificationTitle;
                    if (mNotificationTitleInAudioPlayerActivity != null)
                        notificationTitle = mNotificationTitleInAudioPlayerActivity;
                    else
                        notificationTitle = getString(R.string.app_name);
                    return notificationTitle;
                } else {
                    return mAudioPlayer.getMediaItemTitle();
                }
            }

            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                Intent activityIntent = new Intent(context, MainActivity.class);
                activityIntent.putExtra("tappedOnNotificationItself", true);
                activityIntent.putExtra("audioPlayerNotification", true);

                // The request code is fixed, so with FLAG_UPDATE_CURRENT each call reuses one
                // PendingIntent and replaces its extras. FLAG_IMMUTABLE supplies the mutability
                // flag that newer Android versions require.
                int requestCode = 202;
                int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                return PendingIntent.getActivity(context, requestCode, activityIntent, flag);
            }

            @Nullable
            @Override
            public CharSequence getCurrentContentText(Player playerNotificationManager) {
                // For the main track the text is null when no description extra was given, so the
                // notification shows no content text.
                if (isForTheAudioPlayerInAudioPlayerActivity()) {
                    String notificationDescription;
                    if (mNotificationDescriptionInAudioPlayerActivity != null)
                        notificationDescription = mNotificationDescriptionInAudioPlayerActivity;
                    else
                        notificationDescription = null;
                    return notificationDescription;
                } else {
                    return mAudioPlayer.getMediaItemDescription();
                }
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(Player playerNotificationManager, PlayerNotificationManager.BitmapCallback callback) {
                // The bitmap is returned directly and the callback is not used. For the main track
                // it is built from the album-art string extra.
                if (isForTheAudioPlayerInAudioPlayerActivity()) {
                    return AudioPlayer.getMediaItemBitmapFromAlbumArt(mNotificationAlbumArtInAudioPlayerActivity);
                }

                return mAudioPlayer.getMediaItemBitmap();
            }
        });
    }

    @Override
    public void onDestroy() {
        LogManager.log("AudioPlayerService > onDestroy is called");
        if (playerNotificationManager != null) {
            playerNotificationManager.setPlayer(null);
        }

        // The main track's ExoPlayer is left playing; only the notification is detached from it.
        if (mAudioPlayer != null && !isForTheAudioPlayerInAudioPlayerActivity())
            mAudioPlayer.stop();

        sPlayerServicesMap.remove(mPlayerUUID);
        mAudioPlayer = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogManager.log("AudioPlayerService > onBind is called");
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.log("AudioPlayerService > onStartCommand is called");
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Only the first start that carries extras sets things up for an ordinary player,
            // because mAudioPlayer is then non-null. For the main track mAudioPlayer stays null,
            // so each later start re-reads the extras and rebuilds the notification manager.
            if (extras != null && mAudioPlayer == null) {
                mPlayerUUID = intent.getStringExtra(AUDIO_PLAYER_UUID);
                LogManager.log(TAG + "playerUUID inside service = " + mPlayerUUID);

                boolean isForTheAudioPlayerInAudioPlayerActivity = isForTheAudioPlayerInAudioPlayerActivity();
                if (!isForTheAudioPlayerInAudioPlayerActivity) {
                    mAudioPlayer = AudioPlayer.getAudioPlayerOfUUID(mPlayerUUID);
                } else { // if isForTheAudioPlayerInAudioPlayerActivity
                    mNotificationTitleInAudioPlayerActivity = intent.getStringExtra(AUDIO_PLAYER_IN_AUDIO_PLAYER_ACTIVITY_TITLE);
                    mNotificationDescriptionInAudioPlayerActivity = intent.getStringExtra(AUDIO_PLAYER_IN_AUDIO_PLAYER_ACTIVITY_DESCRIPTION);
                    mNotificationAlbumArtInAudioPlayerActivity = intent.getStringExtra(AUDIO_PLAYER_IN_AUDIO_PLAYER_ACTIVITY_ALBUM_ART);
                }

                // Registered only after the UUID and source fields are set, so the static helpers
                // find a configured service.
                sPlayerServicesMap.put(mPlayerUUID, this);

                if (playerNotificationManager != null)
                    playerNotificationManager.setPlayer(null);
                initializePlayerNotificationManager(getApplicationContext());
                if (!isForTheAudioPlayerInAudioPlayerActivity) {
                    playerNotificationManager.setPlayer(mAudioPlayer.getExoPlayer());
                } else { // mPlayerUUID is the id of the main track in the audio player activity
                    // Looked up with the same special id that
                    // isForTheAudioPlayerInAudioPlayerActivity compares against.
                    ExoPlayer exoPlayerOfMainTrack = ExoAudioPlayerManager.INSTANCE.get("IdOfMainAudioInAudioPlayerActivity");
                    if (exoPlayerOfMainTrack == null) {
                        LogManager.logError("exoPlayer is null of UUID_OF_MAIN_TRACK_IN_AUDIO_PLAYER_ACTIVITY inside the AudioPlayerService!");
                        // With no player attached, no notification is posted and startForeground
                        // is never reached.
                        return START_STICKY;
                    }
                    playerNotificationManager.setPlayer(exoPlayerOfMainTrack);
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above turns into a no-op.
        return START_STICKY;
    }

    private boolean isForTheAudioPlayerInAudioPlayerActivity() {
        if (mPlayerUUID == null) {
            return false;
        }
        // A null UUID, for example before the first start command, counts as an ordinary player.
        return mPlayerUUID.equals("IdOfMainAudioInAudioPlayerActivity");
    }
}
