package com.taldetra.velox_player;

import android.media.AudioManager;

/** Passes audio focus changes on to {@link VeloxPlaybackService}. */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
        // This listener holds no state, and every focus-change code is forwarded exactly as
        // received.
        VeloxPlaybackService.handleAudioFocusChange(focusChange);
    }
}
