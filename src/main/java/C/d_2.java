package C;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.taldetra.velox_player.VeloxPlaybackService;

/** Android calls of MainActivity and VeloxPlaybackService that need API 26 or later. */
public final class d_2 {
    private d_2() {
    }

    public static PictureInPictureParams.Builder f() {
        return new PictureInPictureParams.Builder();
    }

    public static void w(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, VeloxPlaybackService.CHANNEL_ID);
    }

    /** Nothing to prepare: the channel is built by c, q and B. */
    public static void p() {
    }

    public static NotificationChannel c() {
        return new NotificationChannel(VeloxPlaybackService.CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
    }

    public static void q(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void B(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static AudioFocusRequest.Builder j() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static int D(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request);
    }

    public static int u(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request);
    }

    public static Intent x(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
