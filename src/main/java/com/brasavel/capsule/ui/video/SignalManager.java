/*
 * Wraps an Agora signaling client in one process-wide instance. The constructor registers that
 * instance as the client's callback receiver, so every SDK event arrives in one of the overridden
 * methods below. Outgoing calls such as login, channel join and leave, invites and user-count
 * queries go straight to the signaling object, and their results come back later through those
 * callbacks. Most callbacks log the event and pass it to a single SignalCallback as an int code
 * plus varargs; the argument order and types depend on the code. Incoming invites are handled here
 * instead: they are refused during an ongoing call, or else an IncomingActivity is opened.
 */
package com.brasavel.capsule.ui.video;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brasavel.capsule.base.App;

import io.agora.AgoraAPIOnlySignal;
import io.agora.IAgoraAPI;

public class SignalManager implements IAgoraAPI.ICallBack {

    /**
     * Tag for every message written by log.
     */
    private String TAG = SignalManager.class.getSimpleName();

    private AgoraAPIOnlySignal signal;

    private Context context;

    private static SignalManager instance;
    /**
     * Volatile so that a listener set on one thread is seen by fire when it runs on another.
     */
    private volatile SignalCallback callback;

    /**
     * Private, so getInstance is the only way to create the instance.
     */
    private SignalManager(Context context) {
        this.context = context;

        init();
    }

    /**
     * Only the first call's context is kept. Later calls ignore their argument and return the
     * existing instance.
     */
    public static SignalManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SignalManager.class) {
                if (instance == null) {
                    instance = new SignalManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs once, from the constructor. Registering this object with callbackSet is what sends
     * every SDK event to the overrides below.
     */
    private void init() {
        signal = AgoraAPIOnlySignal.getInstance(context,
                "YOUR_AGORA_APP_ID");
        signal.callbackSet(this);
    }

    public AgoraAPIOnlySignal getSignal() {
        return signal;
    }

    /**
     * Holds a single listener, so each call replaces the previous one. Passing null stops event
     * delivery.
     */
    public void addSignalListener(SignalCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the listener once, so a listener set to null meanwhile on another thread is not called.
     */
    private void fire(int what, Object... args) {
        SignalCallback callback = this.callback;
        if (callback != null) callback.onSignalEvent(what, args);
    }

    /**
     * The number is used as the login account. The outcome is not returned here; it arrives later
     * through onLoginSuccess or onLoginFailed.
     */
    public void login(String number) {
        signal.login("YOUR_AGORA_APP_ID", number, null, 0, null);
    }

    public void logout() {
        // Guards against a missing signal object, unlike the other outgoing methods.
        if (signal != null) {
            signal.logout();
        }
    }

    public boolean isOnline() {
        int a = signal.isOnline();
        // Maps the SDK's int status to a boolean: 1 gives true, and any other value, such as 0,
        // gives false.
        return a == 1 ? true : false;
    }

    public void joinChannelAsCreator(String channelId) {
        signal.channelJoin(channelId);
    }


    /**
     * Makes the same call as joinChannelAsCreator; the two differ only in name.
     */
    public void joinChannelAsInvitee(String channelId) {
        signal.channelJoin(channelId);
    }

    /**
     * Leaves the channel first, then ends the invite identified by inviteId.
     */
    public void leaveChannel(String channelId, String inviteId) {
        signal.channelLeave(channelId);
        signal.channelInviteEnd(channelId, inviteId, 0);
    }

    public void inviteUser(String channelId, String account) {
        signal.channelInviteUser(channelId, account, 0);
    }

    /**
     * The count is not returned here. It arrives through onChannelQueryUserNumResult as a USER_NUM
     * event carrying channelID, ecode and num.
     */
    public void queryUserNum(String channel) {
        signal.channelQueryUserNum(channel);
    }

    @Override
    public void onLog(String txt) {

    }

    @Override
    public void onLoginSuccess(int uid, int fd) {
        log("登陆成功：uid = " + uid + ", fd = " + fd);
        // On success the LOGIN payload is (true, uid, fd); on failure it is (false, ecode).
        // Listeners must check the first argument before reading the rest.
        fire(MediaCode.SignalManager.LOGIN, true, uid, fd);
    }

    @Override
    public void onLoginFailed(int ecode) {
        log("登录失败："+ "ecode = " + ecode);
        fire(MediaCode.SignalManager.LOGIN, false, ecode);

    }

    @Override
    public void onReconnecting(int nretry) {

    }

    @Override
    public void onReconnected(int fd) {

    }

    @Override
    public void onLogout(int ecode) {
        log("登出："+ "ecode = " + ecode);
        // LOGOUT carries no arguments; the ecode is only logged.
        fire(MediaCode.SignalManager.LOGOUT);
    }

    @Override
    public void onChannelJoined(String chanID) {
        log("加入频道成功：房间号 = " + chanID);
        fire(MediaCode.SignalManager.JOIN_CHANNEL, true, chanID);
    }

    @Override
    public void onChannelJoinFailed(String chanID, int ecode) {
        log("加入channel失败：channelID = " + chanID + ", ecode = " + ecode);
        fire(MediaCode.SignalManager.JOIN_CHANNEL, false, chanID, ecode);
    }

    @Override
    public void onChannelLeaved(String channelID, int ecode) {
        log("onChannelLeaved：channelID = " + channelID + ", ecode = " + ecode);
        // Unlike JOIN_CHANNEL, this payload has no success flag, only channelID and ecode.
        fire(MediaCode.SignalManager.CHANNEL_LEAVE, channelID, ecode);
    }

    @Override
    public void onChannelUserJoined(String account, int uid) {
        log("频道内有用户加入：account = " + account + ", uid = " + uid);
        fire(MediaCode.SignalManager.PEER_JOIN, account, uid);
    }

    @Override
    public void onChannelUserLeaved(String account, int uid) {
        log("频道内有用户离开：account = " + account + ", uid = " + uid);
        fire(MediaCode.SignalManager.PEER_LEAVE, account, uid);
    }

    @Override
    public void onChannelUserList(String[] accounts, int[] uids) {
        log("Channel user list：");
        // Pairs accounts[i] with uids[i] by index. The list is only logged and no event is fired.
        for (int i = 0; i < accounts.length; i++) {
            log(accounts[i] + "：" + uids[i]);
        }

    }

    @Override
    public void onChannelQueryUserNumResult(String channelID, int ecode, int num) {
        log("onChannelQueryUserNumResult：channelID = " + channelID + ", ecode = " + ecode + ", num = " + num);
        fire(MediaCode.SignalManager.USER_NUM, channelID, ecode, num);
    }

    @Override
    public void onChannelAttrUpdated(String s, String s1, String s2, String s3) {

    }

    @Override
    public void onInviteReceived(String channelID, String account, int uid, String extra) {
        log("收到邀请：channelID = " + channelID + ", account = " + account + ", uid = " + uid);

        // A video call is checked before a voice call. Both cases refuse with the same arguments
        // and pass back the caller's extra unchanged.
        if (App.isInVideoCalls()) {
            log("收到视频邀请,正在视频通话中.");
            /**
             * 拒绝邀请
             */
            signal.channelInviteRefuse(channelID, account, uid, extra);
        } else if (App.isInVoiceCalls()) {
            log("收到视频邀请,正在普通通话中.");
            signal.channelInviteRefuse(channelID, account, uid, extra);
        } else {

            // With no call in progress, the invite's channel, account and uid are passed as extras
            // to the incoming-call screen.
            Intent intent = new Intent();
            intent.setClass(context, IncomingActivity.class);
            intent.putExtra("channel", channelID);
            intent.putExtra("invitee", account);
            intent.putExtra("inviteeID", uid);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }

    }

    @Override
    public void onInviteReceivedByPeer(String channelID, String account, int uid) {
        log("onInviteReceivedByPeer：Invitation received by " + account + "：" + uid);
        fire(MediaCode.SignalManager.PEER_RECEIVED, channelID, account, uid);
    }

    @Override
    public void onInviteAcceptedByPeer(String channelID, String account, int uid, String extra) {
        log("onInviteAcceptedByPeer：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        fire(MediaCode.SignalManager.PEER_ACCEPT, channelID, account, uid);
    }

    @Override
    public void onInviteRefusedByPeer(String channelID, String account, int uid, String extra) {
        log("onInviteRefusedByPeer：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        fire(MediaCode.SignalManager.PEER_REJECT, channelID, account, uid);
    }

    @Override
    public void onInviteFailed(String channelID, String account, int uid, int ecode, String extra) {
        log("邀请失败：channelID = " + channelID + ", account = " + account + ", uid = " + uid + ", ecode = " + ecode
                + ", s(未知参数) = " + extra);
        // The extra string is logged but left out of the INVITE_FAIL payload.
        fire(MediaCode.SignalManager.INVITE_FAIL, channelID, account, uid, ecode);
    }

    @Override
    public void onInviteEndByPeer(String channelID, String account, int uid, String extra) {
        log("onInviteEndByPeer：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        fire(MediaCode.SignalManager.INVITE_END, channelID, account, uid);
    }

    @Override
    public void onInviteEndByMyself(String channelID, String account, int uid) {
        log("onInviteEndByMyself：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        // Uses the same code and payload as onInviteEndByPeer, so a listener cannot tell which
        // side ended the invite.
        fire(MediaCode.SignalManager.INVITE_END, channelID, account, uid);
    }

    @Override
    public void onMessageSendError(String messageID, int ecode) {
        // The message callbacks from here on only log and never reach the listener.
        log("onMessageSendError：messageID = " + messageID + ", ecode = " + ecode);
    }

    @Override
    public void onMessageSendSuccess(String messageID) {
        log("onMessageSendSuccess：messageID = " + messageID);
    }

    @Override
    public void onMessageAppReceived(String msg) {
        log("onMessageAppReceived：msg = " + msg);
    }

    @Override
    public void onMessageInstantReceive(String account, int uid, String msg) {
        log("onMessageInstantReceive：account = " + account + ", uid = " + uid + ", msg = " + msg);
    }

    @Override
    public void onInviteMsg(String s, String s1, int i, String s2, String s3, String s4) {

    }

    @Override
    public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
        log("onMessageChannelReceive：channelID = " + channelID + ", account = " + account + ", uid = " + uid
                + ", msg = " + msg);
    }

    @Override
    public void onUserAttrResult(String account, String name, String value) {
        log("获取用户属性成功：account = " + account + ", name = " + name + ", value = " + value);
    }

    @Override
    public void onUserAttrAllResult(String account, String value) {
        log("获取用户信息成功：account = " + account + ", value = " + value);
    }

    @Override
    public void onInvokeRet(String name, int ofu, String reason, String resp) {
        log("onInvokeRet：name = " + name + ", ofu = " + ofu + ", reason = " + reason + ", resp = " + resp);
    }

    @Override
    public void onMsg(String from, String t, String msg) {
        log("onMsg：from = " + from + ", t = " + t + ", msg = " + msg);
    }

    @Override
    public void onError(String s, int i, String s1) {

    }

    @Override
    public void onQueryUserStatusResult(String s, String s1) {
        log("onQueryUserStatusResult：name = " + s + ", s1 = " + s1);
    }

    @Override
    public void onDbg(String s, String s1) {
        log("onDbg：name = " + s + ", s1 = " + s1);
    }

    private void log(String log) {
        // Every message goes out at error level, whatever its severity.
        Log.e(TAG, log);
    }

    /**
     * Package-private. The args layout for each code is set by the fire calls above, for example
     * PEER_JOIN carries (account, uid).
     */
    interface SignalCallback {
        void onSignalEvent(int what, Object... args);
    }
}
