/*
 * Keeps the playback service's foreground notification in step with what is playing. A Handler
 * serializes two message kinds. Message 2 runs updateState, which shows a transcoding notification
 * while casting, shows a media notification with transport actions when stop is requested, or
 * tears everything down. Message 1 starts an IconLoader, which downloads the channel logo and
 * reposts the notification. requestUpdate is the entry point; updateState and the loader share the
 * icon, its URL and the running task.
 */
package ru.bellevio.android.iptv.common.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import free.load.dimon.tv.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.icons.IconUrlResolver;
import ru.bellevio.android.iptv.common.player.ui.ViewCompatUtils;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.util.AppHelper;

public class PlaybackNotifier {
    private static final String TAG = PlaybackNotifier.class.getSimpleName();

    private final PlaybackService service;

    /**
     * Large-icon fallback, set to the same bitmap as icon whenever a load finishes, including null
     * on failure.
     */
    private Bitmap defaultIcon;
    private Bitmap icon;
    /**
     * URL of the logo that icon belongs to or is being loaded for; comparing against it decides
     * whether a new load is needed.
     */
    private String lastIconUrl;

    private AsyncTask iconTask;

    /**
     * Created without a Looper argument, so it uses the constructing thread's looper, and that
     * thread must have one.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int action = msg.what;
            switch (action) {
                // Message 1 carries the logo URL as obj and starts a download; message 2 rebuilds
                // or removes the notification.
                case 1:
                    String iconUrl = (String) msg.obj;
                    iconTask = new IconLoader().execute(iconUrl);
                    break;
                case 2:
                    updateState(PlaybackNotifier.this);
                    break;
            }
            return true;
        }
    });

    PlaybackNotifier(PlaybackService service) {

        this.service = service;
    }

    void requestUpdate() {
        // Only one update is queued at a time, so a burst of calls before the handler runs
        // produces a single updateState.
        if (!handler.hasMessages(2)) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Downloads a channel logo off the main thread, then on completion stores it and reposts the
     * playing notification.
     */
    private class IconLoader extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String[] strings) {
            // The icon for this URL is already loaded
            String iconUrl = strings[0];
            // Cache hit: the same URL with a bitmap already present needs no download.
            if (iconUrl.equals(lastIconUrl) && icon != null) {
                return icon;
            }

            // Records the URL and drops the old bitmap before fetching, so a failed fetch leaves
            // no stale icon.
            lastIconUrl = iconUrl;
            icon = null;

            InputStream is = null;
            try {
                IconUrlResolver iconUrlResolver =
                        IconUrlResolver.getInstance(service);
                int iconSize = 480;

                String resolvedIcon = iconUrlResolver.buildIconUrl(iconUrl, iconSize);

                URL url = new URL(resolvedIcon);
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();

                // decodeStream returns null for data it cannot decode, and that null reaches
                // onPostExecute the same way a failure does.
                return BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                // Any error, including network or URL errors, is logged, and the method falls
                // through to return null.
                Log.w(TAG, "Error loading icon", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Both fields take the result, so a failed load leaves the notification with no large
            // icon.
            PlaybackNotifier.this.icon = bitmap;
            PlaybackNotifier.this.defaultIcon = bitmap;

            // Reposting here puts the new icon on the notification even when no other state
            // changed.
            showNotification();
        }
    }

    /**
     * Builds the media-style notification for the current channel, or returns null when there is
     * none, in which case showNotification posts nothing.
     */
    private Notification buildPlayingNotification(NotificationCompat.Builder builder) {
        Bitmap largeIcon;

        PlaybackRequest current = service.getCurrentChannel();

        if (current == null)
            return null;

        if (this.icon != null) {
            largeIcon = this.icon;
        } else {
            largeIcon = defaultIcon;
        }

        final int pausePlayIcon;
        final String pausePlayTitle;
        final PlaybackService.ServiceAction action;
        // The middle button shows pause while playing and play otherwise, and it sends the
        // matching service action.
        if (service.getPlayer().isPlaying()) {
            pausePlayIcon = R.drawable.cast_ic_notification_pause;
            pausePlayTitle = service.getString(R.string.cast_pause);
            action = PlaybackService.ServiceAction.PAUSE;
        } else {
            pausePlayIcon = R.drawable.cast_ic_notification_play;
            pausePlayTitle = service.getString(R.string.cast_play);
            action = PlaybackService.ServiceAction.PLAY;
        }

        // Pause/play
		NotificationCompat.Action pausePlay = buildAction(pausePlayIcon, pausePlayTitle, action);

        // Tapping the notification reopens the app's video activity; SINGLE_TOP with CLEAR_TOP
        // reuses an existing instance instead of stacking a new one.
        Intent castIntent = new Intent(service, ((IptvApplication) service.getApplication()).getVideoActivityClass());
        castIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        castIntent.setAction(Intent.ACTION_VIEW);

        // Request code 2 keeps this PendingIntent apart from the action intents, which use 1;
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent rather than creating
        // another.
        PendingIntent castPendingIntent = PendingIntent.getActivity(
                service, 2, castIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Actions appear in the order previous, play/pause, stop, next; setOngoing stops the user
        // from swiping the notification away.
        Notification notification = builder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(AppHelper.formatChannelName(service, current.getCommand()))
                .setContentIntent(castPendingIntent)
                .setLargeIcon(largeIcon)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle())
                .addAction(buildAction(R.drawable.cast_ic_notification_skip_prev,
                        service.getString(R.string.cast_skip_prev),
                        PlaybackService.ServiceAction.PREV))
                .addAction(pausePlay)
                .addAction(buildAction(R.drawable.cast_ic_notification_disconnect,
                        service.getString(R.string.cast_notification_disconnect),
                        PlaybackService.ServiceAction.STOP))
                .addAction(buildAction(R.drawable.cast_ic_notification_skip_next,
                        service.getString(R.string.cast_skip_next),
                        PlaybackService.ServiceAction.NEXT))
                .setSmallIcon(R.drawable.ic_transcoding)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setDefaults(0)
                .setOngoing(true)
                .build();
        // Also clears the default sound, vibration and light flags on the built object, so
        // repeated posts stay silent.
        notification.defaults = 0;
        return notification;
    }

    /**
     * Decides which notification, if any, the service shows; it runs on the handler's thread
     * through message 2.
     */
    static void updateState(PlaybackNotifier notifier) {
        PlaybackService service = notifier.service;
        final PlaybackRequest current = service.getCurrentChannel();

        if (current != null) {
            // While casting, a fixed transcoding notification replaces the media one and no icon
            // load starts.
            if (service.isCastPlaybackActive()) {
                Notification notification = notifier.buildTranscodingNotification(newBuilder(notifier));
                service.startForeground(CODE_NOTIFICATION, notification);
                return;
            } else if (service.isStopRequested()) {

                // The notification is posted first with whatever icon is cached, and IconLoader
                // reposts it once a new logo arrives.
                notifier.showNotification();

                // Сменим иконку.
                String iconUrl = current.getCommand().getLogo();
                if (iconUrl != null) {
                    // Сменилась иконка?
                    if (!iconUrl.equals(notifier.lastIconUrl) ||
                            notifier.icon == null) {
                        notifier.lastIconUrl = iconUrl;
                        notifier.icon = null;

                        // Skips queuing when a load message carrying this same URL object is
                        // already waiting.
                        if (!notifier.handler.hasMessages(1, iconUrl)) {
                            notifier.handler.sendMessage(
                                    notifier.handler.obtainMessage(1, iconUrl));
                        }
                    }
                } else {
                    // A channel without a logo drops any pending load requests, but a download
                    // already running is not cancelled.
                    notifier.handler.removeMessages(1);
                }

                return;
            }
        }

        // Cancel
        service.stopForeground(true);
        // Also cancel here for the disconnected state.
        NotificationManager notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // This path runs when there is no channel, or when neither casting nor a stop request
        // applies. After leaving the foreground, the notification is also cancelled by id. On
        // Android O and later the channel is deleted, so ensureChannel recreates it the next time.
        if (notificationManager != null) {
            notificationManager.cancel(CODE_NOTIFICATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.deleteNotificationChannel(CHANNEL_ID);
        }
    }

    private static final String CHANNEL_ID = "iptv_playback";
    /**
     * One id serves both startForeground and cancel, so each post replaces the previous
     * notification and teardown removes it.
     */
    private static final int CODE_NOTIFICATION = 101;

    /**
     * On Oreo and later a builder must name a channel, so ensureChannel creates it first; older
     * versions use the constructor without a channel.
     */
    private static NotificationCompat.Builder newBuilder(PlaybackNotifier notifier) {
        if (ViewCompatUtils.isOreoOrLater) {
            return new NotificationCompat.Builder(notifier.service, notifier.ensureChannel());
        } else {
            return new NotificationCompat.Builder(notifier.service);
        }
    }

    /**
     * Minimal silent ongoing notification shown while playback is cast and transcoded; it has no
     * actions and no content intent.
     */
    private Notification buildTranscodingNotification(NotificationCompat.Builder builder) {
        Notification notification = builder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(service.getString(R.string.cast_transcoding))
                .setSmallIcon(R.drawable.ic_transcoding)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setDefaults(0)
                .setOngoing(true).build();
        notification.defaults = 0;
        return notification;
    }

    @NonNull
    @TargetApi(Build.VERSION_CODES.O)
    private String ensureChannel() {
        // check if the channel is created, if not, create it
        NotificationManager mNotificationManager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creates the low-importance channel only if it is absent; if the manager is unavailable,
        // the id is still returned.
        if (mNotificationManager != null &&
                mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Playback channel",
                            NotificationManager.IMPORTANCE_LOW));
        }

        return CHANNEL_ID;
    }

    private NotificationCompat.Action buildAction(
            int icon, String title, PlaybackService.ServiceAction action) {
        Intent intent = new Intent(service, PlaybackService.class);
        intent.setAction(action.name());
        // All actions share request code 1, and their PendingIntents stay distinct because the
        // intent actions differ.
        PendingIntent pending = PendingIntent.getService(service, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(icon, title, pending).build();
    }

    /**
     * Posts the playing notification as the foreground notification, or does nothing when there is
     * no current channel.
     */
    private void showNotification() {
        Notification notification = buildPlayingNotification(newBuilder(this));
        if (notification != null)
            service.startForeground(CODE_NOTIFICATION, notification);
    }

    /**
     * Cancels a running icon download, allowing interruption, and forgets it; it does nothing when
     * no download is running. A cancelled AsyncTask does not reach onPostExecute, so it will not
     * repost the notification.
     */
    public void cancelIconLoad() {
        if (iconTask != null) {
            iconTask.cancel(true);
            iconTask = null;
        }
    }
}
