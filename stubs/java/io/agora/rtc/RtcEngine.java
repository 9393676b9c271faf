/* Stand-in for Agora's RtcEngine (the RTC SDK is native only, signalling is not served), written from the callers. */
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media channels between the engines of this process, through a static in-memory hub. No audio or
 * video flows: joining, meeting the other engines, their first video frame and leaving are reported
 * to the handlers, posted to the main looper (the same queue as the signalling callbacks, so the
 * two keep the order in which they happened). Speaker calls go to the AudioManager.
 */
public class RtcEngine {
    /** joinChannel results: negative error codes */
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_REFUSED = -5;
    /** setup*Video result for a canvas without a view */
    private static final int ERR_INVALID_CANVAS = -2;
    /** onUserOffline reason for a user who left */
    private static final int USER_OFFLINE_QUIT = 0;
    /** No camera here: remote frames are reported at this fixed size. */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private static final Object LOCK = new Object();
    /** channel → joined engines, in join order */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<String, List<RtcEngine>>();
    private static int lastUid;

    private final Context context;
    private final IRtcEngineEventHandler handler;
    private volatile boolean videoEnabled;
    /** null while in no channel; channel, uid and joinedAt change under LOCK */
    private String channel;
    private int uid;
    private long joinedAt;

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Every call makes a new engine, so a test can create the peer's engine beside the app's.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(context, handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Accepted; the stand-in writes no log.
     */
    public int setLogFile(String filePath) {
        return 0;
    }

    /**
     * Other engines in the channel get onFirstRemoteVideoDecoded for this engine only after it
     * has enabled video.
     */
    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        return 0;
    }

    public int monitorHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return local == null || local.view == null ? ERR_INVALID_CANVAS : 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return remote == null || remote.view == null ? ERR_INVALID_CANVAS : 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enabled);
        return 0;
    }

    /**
     * volume 0-255, scaled onto the voice-call stream.
     */
    public int setSpeakerphoneVolume(int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume * max / 255, 0);
        return 0;
    }

    /**
     * uid 0 lets the hub assign one. This engine gets onJoinChannelSuccess; it and each engine
     * already in the channel get onUserJoined and, where the other side has video on,
     * onFirstRemoteVideoDecoded for each other. Returns -2 for no channel name, -5 when this engine
     * is already in a channel.
     */
    public int joinChannel(String token, final String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.length() == 0) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (LOCK) {
            if (channel != null) {
                return ERR_REFUSED;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : ++lastUid;
            joinedAt = SystemClock.elapsedRealtime();
            final int myUid = uid;
            post(this, new Event() {
                @Override
                public void to(IRtcEngineEventHandler h) {
                    h.onJoinChannelSuccess(channelName, myUid, 0);
                }
            });
            List<RtcEngine> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new ArrayList<RtcEngine>();
                CHANNELS.put(channelName, members);
            }
            for (RtcEngine other : members) {
                final int otherUid = other.uid;
                final int otherElapsed = (int) (joinedAt - other.joinedAt);
                post(other, new Event() {
                    @Override
                    public void to(IRtcEngineEventHandler h) {
                        h.onUserJoined(myUid, otherElapsed);
                    }
                });
                if (videoEnabled) {
                    post(other, new Event() {
                        @Override
                        public void to(IRtcEngineEventHandler h) {
                            h.onFirstRemoteVideoDecoded(myUid, FRAME_WIDTH, FRAME_HEIGHT, otherElapsed);
                        }
                    });
                }
                post(this, new Event() {
                    @Override
                    public void to(IRtcEngineEventHandler h) {
                        h.onUserJoined(otherUid, 0);
                    }
                });
                if (other.videoEnabled) {
                    post(this, new Event() {
                        @Override
                        public void to(IRtcEngineEventHandler h) {
                            h.onFirstRemoteVideoDecoded(otherUid, FRAME_WIDTH, FRAME_HEIGHT, 0);
                        }
                    });
                }
            }
            members.add(this);
        }
        return 0;
    }

    /**
     * This engine gets onLeaveChannel, the others in the channel onUserOffline. Out of a channel
     * it does nothing.
     */
    public int leaveChannel() {
        synchronized (LOCK) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            final int myUid = uid;
            for (RtcEngine other : members) {
                post(other, new Event() {
                    @Override
                    public void to(IRtcEngineEventHandler h) {
                        h.onUserOffline(myUid, USER_OFFLINE_QUIT);
                    }
                });
            }
            channel = null;
        }
        post(this, new Event() {
            @Override
            public void to(IRtcEngineEventHandler h) {
                h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        });
        return 0;
    }

    private interface Event {
        void to(IRtcEngineEventHandler h);
    }

    private static void post(final RtcEngine engine, final Event event) {
        if (engine.handler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                event.to(engine.handler);
            }
        });
    }
}
