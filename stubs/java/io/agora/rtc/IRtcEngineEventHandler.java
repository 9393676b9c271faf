/* Stand-in for Agora's IRtcEngineEventHandler (the RTC SDK is native only, signalling is not served), written from the callers. */
package io.agora.rtc;

/**
 * Engine events; every method does nothing unless overridden. The stand-in engine fires
 * onJoinChannelSuccess, onUserJoined, onFirstRemoteVideoDecoded, onUserOffline and onLeaveChannel.
 */
public abstract class IRtcEngineEventHandler {

    /**
     * Empty here, while the Agora SDK's RtcStats carries call figures such as duration and byte
     * counts.
     */
    public static class RtcStats {
    }

    /**
     * Empty here, unlike the Agora SDK's class, which holds each speaker's uid and volume.
     */
    public static class AudioVolumeInfo {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onWarning(int warn) {
    }

    public void onApiCallExecuted(String api, int error) {
    }

    public void onCameraReady() {
    }

    public void onVideoStopped() {
    }

    public void onAudioQuality(int uid, int quality, short delay, short lost) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onNetworkQuality(int quality, int txQuality, int rxQuality) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onRemoteVideoStat(int uid, int delay, int receivedBitrate, int receivedFrameRate) {
    }

    public void onLocalVideoStat(int sentBitrate, int sentFrameRate) {
    }

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionInterrupted() {
    }
}
