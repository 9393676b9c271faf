/* Stand-in for Agora's VideoCanvas (the RTC SDK is native only, signalling is not served), written from the callers. */
package io.agora.rtc.video;

import android.view.View;

/**
 * A view bound to the local stream (uid 0) or to one remote uid.
 */
public class VideoCanvas {
    /** Fill the view, cropping the frame; IncomingActivity passes this value as the literal 1. */
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view) {
        this(view, RENDER_MODE_HIDDEN, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
