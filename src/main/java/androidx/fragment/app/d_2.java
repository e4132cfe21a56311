package androidx.fragment.app;

import com.taldetra.velox_player.MainActivity;

/** Posted by MainActivity.dispatchOnUiThread: forwards a service command to Dart on the UI thread. */
public final class d_2 implements Runnable {
    private final String action;
    private final Long seekPosition;
    private final MainActivity activity;

    /** kind names the posting site; MainActivity posts only kind 2. */
    public d_2(String action, Long seekPosition, MainActivity activity, int kind) {
        this.action = action;
        this.seekPosition = seekPosition;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.forwardCommand(activity, action, seekPosition);
    }
}
