package com.taldetra.velox_player;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Routes method calls to {@link MainActivity}: kind 0 is the {@code os_media} channel,
 * any other kind the {@code app_updater} channel.
 */
public final class ChannelCallHandler implements MethodChannel.MethodCallHandler {
    public final int kind;

    /**
     * This handler holds the activity strongly. MainActivity.onDestroy detaches the handler from
     * its channel.
     */
    public final MainActivity activity;

    public ChannelCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (this.kind == 0) {
            MainActivity.handleMediaCall(this.activity, call, result);
        } else {
            MainActivity.handleUpdaterCall(this.activity, call, result);
        }
    }
}
