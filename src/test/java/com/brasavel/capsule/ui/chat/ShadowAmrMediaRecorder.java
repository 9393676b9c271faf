package com.brasavel.capsule.ui.chat;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * MediaRecorder as Robolectric shadows it, plus the file a recording leaves on stop: AMR-NB with its "#!AMR"
 * header and one 20 ms frame (12.2 kbit/s, silence) for each 20 ms between start and stop.
 */
@Implements(MediaRecorder.class)
public class ShadowAmrMediaRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
            for (long t = startedAt; t + 20 <= SystemClock.uptimeMillis(); t += 20) {
                out.write(0x3C);
                out.write(new byte[31]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
