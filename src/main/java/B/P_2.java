package B;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.taldetra.velox_player.VeloxPlaybackService;

/** Foreground start of the playback service, typed as media playback (API 29+). */
public final class P_2 {
    private P_2() {
    }

    public static void s(VeloxPlaybackService service, Notification notification) {
        service.startForeground(VeloxPlaybackService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
