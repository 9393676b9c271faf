package com.brasavel.capsule.ui.video;

/**
 * desc   : agora
 */
public class MediaCode {
    /**
     * Codes sent through MediaCallback.onMediaEvent. The data layout for each code is set by the
     * MediaManager callback that posts it.
     */
    public static class MediaManager {
        /**
         * 加入频道成功
         */
        public static final int JOIN_CHANNEL = 1;
        /**
         * 第一个远端视频帧解码，第一个参数是uid，后续跟着远端视频帧的宽，高和紧接着的延时
         */
        public static final int FIRST_FRAME_DECODED = 2;
        public static final int VENDOR_MSG = 3;
        /**
         * 有远端摄像头连入，参数为uid，紧接着参数为延时
         */
        public static final int USER_JOINED = 4;
        /**
         * int
         */
        public static final int ERROR = 5;
        /**
         * callback this method when the peer leave the channel
         * uid – ID of the user who leaves the channel or goes offline.
         * reason – Reason why the user goes offline.
         */
        public static final int OFF_LINE = 6;
        /**
         * callback when peer mute self camera
         * uid - ID of the peer
         * muted - Whether the remote user mutes the video:
         * 1.true: Mute
         * 2.false: Unmute
         */
        public static final int MUTE_VIDEO = 7;
    }

    /**
     * Codes for SignalCallback events. The values overlap with the media set (JOIN_CHANNEL is 1
     * there and 2 here), so a code only has meaning together with the callback it arrived on.
     */
    public static class SignalManager {
        /**
         * 登录
         */
        public static final int LOGIN = 1;
        /**
         * 加入信令频道
         */
        public static final int JOIN_CHANNEL = 2;
        /**
         * 对端接受
         */
        public static final int PEER_ACCEPT = 3;
        /**
         * 对端拒绝
         */
        public static final int PEER_REJECT = 4;
        /**
         * 对等方加入频道
         */
        public static final int PEER_JOIN = 5;
        /**
         * 对等方离开频道
         */
        public static final int PEER_LEAVE = 6;
        /**
         * 邀请结束
         */
        public static final int INVITE_END = 7;
        /**
         * 人数
         */
        public static final int USER_NUM = 8;
        /**
         * 对等收到
         */
        public static final int PEER_RECEIVED = 9;
        /**
         * 邀请失败
         */
        public static final int INVITE_FAIL = 10;
        /**
         * 退出频道
         */
        public static final int CHANNEL_LEAVE = 11;
        /**
         * 登出
         */
        public static final int LOGOUT = 12;
    }
}
