/*
 * Shadows MediaSession so PlaybackTest can read the latest metadata and playback state from static
 * fields and call the service's session callback directly.
 */
package com.taldetra.velox_player;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/** Keeps what the service gives its media session, which Robolectric's session service drops. */
@Implements(MediaSession.class)
public class RecordingMediaSession extends ShadowMediaSession {
    /**
     * Each static field holds only the latest value set.
     */
    static MediaSession.Callback callback;
    static MediaMetadata metadata;
    static PlaybackState state;

    @Implementation
    protected void setCallback(MediaSession.Callback sessionCallback, Handler handler) {
        callback = sessionCallback;
    }

    @Implementation
    protected void setMetadata(MediaMetadata sessionMetadata) {
        metadata = sessionMetadata;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState sessionState) {
        state = sessionState;
    }
}
