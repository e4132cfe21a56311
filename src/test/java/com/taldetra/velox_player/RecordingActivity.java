/*
 * Registered through @Config(shadows = RecordingActivity.class) in MainActivityTest, it writes one
 * static field on both setting and entering, so tests read the params of whichever came last.
 */
package com.taldetra.velox_player;

import android.app.Activity;
import android.app.PictureInPictureParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Keeps the picture-in-picture params an activity last set or entered with, which Robolectric drops. */
@Implements(Activity.class)
public class RecordingActivity extends ShadowActivity {
    static PictureInPictureParams params;

    @Implementation
    protected void setPictureInPictureParams(PictureInPictureParams pipParams) {
        params = pipParams;
    }

    @Implementation
    @Override
    protected boolean enterPictureInPictureMode(PictureInPictureParams pipParams) {
        params = pipParams;
        // Calling super still lets Robolectric enter PiP mode, which isInPictureInPictureMode then
        // reports.
        return super.enterPictureInPictureMode(pipParams);
    }
}
