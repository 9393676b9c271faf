/*
 * Holds one Agora RtcEngine for the app and acts as its event handler. Selected engine callbacks
 * are turned into MediaCode.MediaManager event codes and passed with their raw arguments to one
 * MediaCallback listener; the rest are only logged. Callers join and leave the media channel here
 * and reach the engine directly through getRtcEngine for view binding and audio settings.
 */
package com.brasavel.capsule.ui.video;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * desc   : agora
 */
public class MediaManager extends IRtcEngineEventHandler {
    private String TAG = MediaManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and never replaced.
     */
    private static MediaManager instance;
    /**
     * 引擎
     */
    private RtcEngine rtcEngine;
    /**
     * 引擎回调
     */
    private volatile MediaCallback callback;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 频道ID
     */
    private String channelID;

    /**
     * The engine is created as soon as the instance exists, so it is ready on the first
     * getInstance.
     */
    private MediaManager(Context context) {
        this.context = context;
        init();
    }

    /**
     * Double-checked creation; the context is used only on the first call and ignored afterwards,
     * and the activity always passes the application context.
     */
    public static MediaManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaManager.class) {
                if (instance == null) {
                    instance = new MediaManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Registers this object as the engine's event handler, writes the engine log to a file on
     * external storage, and turns on video before any join. A second call would create a new
     * engine and replace the reference.
     */
    public void init() {
        rtcEngine = RtcEngine.create(context, "YOUR_AGORA_APP_ID", this);
        rtcEngine.setLogFile(Environment.getExternalStorageDirectory() + "/AgoraLog.txt");
        rtcEngine.enableVideo();
    }

    /**
     * Single slot: a new listener replaces the old one, and null stops all forwarding.
     */
    public void addMediaListener(MediaCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the listener once, so a listener set to null meanwhile on another thread is not called.
     */
    private void fire(int event, Object... data) {
        MediaCallback callback = this.callback;
        if (callback != null) callback.onMediaEvent(event, data);
    }

    public void joinChannel(String channelID) {
        // A null token and uid 0 let the SDK assign this side's uid. The result codes are only
        // logged, and the outcome reaches the listener later through onJoinChannelSuccess.
        final int result = rtcEngine.joinChannel(null, channelID, null, 0);
        switch (result) {
            case 0:
                log("joinChannel成功");
                break;
            case -2:
                log("joinChannel失败,传递的参数无效");
                break;
            case -3:
                log("joinChannel失败,没有成功初始化");
                break;
            case -5:
                log("joinChannel失败,SDK不能发起通话，可能是因为处于另一个通话中，或者创建频道失败。");
                break;
        }
        // The id is stored whatever the result was; leaveChannel clears it.
        this.channelID = channelID;
    }

    public void leaveChannel() {
        rtcEngine.leaveChannel();
        channelID = null;
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
        log("onFirstRemoteVideoDecoded：uid = " + uid + ", width = " + width + ", height = " + height + ", elapsed = "
                + elapsed);
        // The forwarded data is (uid, width, height, elapsed), and the activity reads data[0] as
        // the remote uid.
        fire(MediaCode.MediaManager.FIRST_FRAME_DECODED, uid, width, height, elapsed);
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        log("onUserJoined：uid = " + uid + ", elapsed = " + elapsed);
        fire(MediaCode.MediaManager.USER_JOINED, uid, elapsed);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        log("onUserOffline：uid = " + uid + ", reason = " + reason);
        // Forwarded as (uid, reason); the activity ends the call on any such event.
        fire(MediaCode.MediaManager.OFF_LINE, uid, reason);
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        log("onUserMuteVideo：uid = " + uid + ", muted = " + muted);
        fire(MediaCode.MediaManager.MUTE_VIDEO, uid, muted);
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        // This and the other callbacks that do not call fire are only logged and never reach the
        // listener.
        log("onRtcStats：stats = " + stats);
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        log("onLeaveChannel：stats = " + stats);
    }

    @Override
    public void onError(int err) {
        log("onError：err = " + err);
        // Forwarded with the error code alone in data[0].
        fire(MediaCode.MediaManager.ERROR, err);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        log("onJoinChannelSuccess：channel = " + channel + ", uid = " + uid + ", elapsed = " + elapsed);
        // Always sent with true first, then channel, uid and elapsed; the listener reads data[0]
        // as success and data[1] as the channel.
        fire(MediaCode.MediaManager.JOIN_CHANNEL, true, channel, uid, elapsed);
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        log("onRejoinChannelSuccess：channel = " + channel + ", uid = " + uid + ", elapsed = " + elapsed);
    }

    @Override
    public void onWarning(int warn) {
        log("onWarning：warn = " + warn);
    }

    @Override
    public void onApiCallExecuted(String api, int error) {
        log("onApiCallExecuted：api = " + api + ", error = " + error);
    }

    @Override
    public void onCameraReady() {
        log("onCameraReady");
    }

    @Override
    public void onVideoStopped() {
        log("onVideoStopped");
    }

    @Override
    public void onAudioQuality(int uid, int quality, short delay, short lost) {
        log("onAudioQuality：uid = " + uid + ", quality = " + quality + ", delay = " + delay + ", lost = " + lost);
    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
        log("onAudioVolumeIndication：speakers = " + speakers + ", totalVolume = " + totalVolume);
    }

    @Override
    public void onNetworkQuality(int quality, int txQuality, int rxQuality) {
        log("onNetworkQuality：quality = " + quality + ", txQuality=" + txQuality + ", rxQuality=" + rxQuality);
    }
    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        log("onUserMuteAudio：uid = " + uid + ", muted = " + muted);
    }

    @Override
    public void onRemoteVideoStat(int uid, int delay, int receivedBitrate, int receivedFrameRate) {
        log("onRemoteVideoStat：uid = " + uid + ", delay = " + delay + ", receivedBitrate = " + receivedBitrate + ", receivedFrameRate = " + receivedFrameRate);
    }

    @Override
    public void onLocalVideoStat(int sentBitrate, int sentFrameRate) {
        log("onLocalVideoStat：sentBitrate = " + sentBitrate + ", sentFrameRate = " + sentFrameRate);
    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        log("onFirstRemoteVideoFrame：uid = " + uid + ", width = " + width + ", height = " + height + ", elapsed = " + elapsed);
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        log("onFirstLocalVideoFrame：width = " + width + ", height = " + height + ", elapsed = " + elapsed);
    }

    /**
     * 引擎回调接口
     */
    public interface MediaCallback {
        /**
         * 媒体事件
         *
         * @param event 事件
         * @param data  数据
         */
        void onMediaEvent(int event, Object... data);
    }

    @Override
    public void onConnectionLost() {
        log("onConnectionLost");
    }

    @Override
    public void onConnectionInterrupted() {
        log("onConnectionInterrupted");
    }

    private void log(String text) {
        Log.e(TAG, text);
    }

    /**
     * Gives callers the engine for calls this class does not wrap, such as speakerphone, video
     * profile and remote view setup.
     */
    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }
}
