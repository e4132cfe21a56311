package B;

import android.app.PictureInPictureParams;

/** API 31 picture-in-picture params used by MainActivity.buildPipParams. */
public final class e_2 {
    private e_2() {
    }

    public static PictureInPictureParams.Builder n(PictureInPictureParams.Builder builder, boolean autoEnter) {
        return builder.setAutoEnterEnabled(autoEnter);
    }

    public static PictureInPictureParams.Builder m(PictureInPictureParams.Builder builder) {
        return builder.setSeamlessResizeEnabled(true);
    }
}
