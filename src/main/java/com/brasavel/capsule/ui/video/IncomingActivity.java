/*
 * Runs the callee side of a video call: it rings, wakes the screen past the keyguard, and lets the
 * user answer or decline the invitation for the channel named in the intent. Answering accepts the
 * invite and joins the signaling channel. A successful signaling join triggers the media join, and
 * the first decoded remote frame attaches a renderer view and starts an elapsed-time clock that
 * replaces the caller's name. The activity is the single listener of both SignalManager and
 * MediaManager, and every way out of the call goes through exitVideo, which leaves both channels
 * and undoes the screen locks before finishing.
 */
package com.brasavel.capsule.ui.video;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.ImageUtils;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingActivity extends BaseActivity implements View.OnClickListener, MediaManager.MediaCallback, SignalManager.SignalCallback {
    private String TAG = IncomingActivity.class.getSimpleName();
    private static final int EXIT_DELAY = 2000;
    private static final int JOIN_DELAY = 1000;
    private String channel;
    private String peer;
    /**
     * Stays -1 until a FIRST_FRAME_DECODED event supplies the remote uid; the delayed
     * setupRemoteVideo retry reads it again when it runs.
     */
    private int peerUid = -1;
    private int peerID;
    @ViewInject(R.id.incoming_video_user_name)
    private TextView babyName;
    @ViewInject(R.id.incoming_video_answer)
    private ImageView answer;
    @ViewInject(R.id.incoming_video_hangup)
    private ImageView hangup;
    @ViewInject(R.id.incoming_remote_view)
    private FrameLayout videoView;
    private SurfaceView remoteView;
    /**
     * Seconds counted by the setupTime timer since the first remote frame; it only grows, one tick
     * per second.
     */
    private int videoTime = 0;
    /**
     * Set only by answer(); it decides whether the hangup button refuses or simply ends the call,
     * and whether the ring timeout still fires.
     */
    private boolean isAnswer = false;
    private Timer timer;
    private MediaPlayer player;
    private HolderBean holder;
    private PowerManager.WakeLock wl;
    private PowerManager pm;
    private KeyguardManager km;
    private KeyguardManager.KeyguardLock kl;
    Handler handler = new Handler();
    /**
     * Ring timeout posted for 60 s in onCreate: if the call is still unanswered it ends locally
     * through hangUp, which sends no refusal; exitVideo removes it on every other exit.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isAnswer){
                hangUp();
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_call_incoming);
        //让窗口常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ViewUtils.inject(this);
        // The "invitee" extra is the peer, used both as the IMEI key for the database lookup and
        // as the target of accept and refuse; inviteeID falls back to 0 when absent.
        channel = getIntent().getStringExtra("channel");
        peer = getIntent().getStringExtra("invitee");
        peerID = getIntent().getIntExtra("inviteeID", 0);
        log("peer=" + peer);
        // Raises the app-wide in-call flag; onDestroy clears it, not exitVideo.
        App.inVideoCalls(true);
        // May return null for an unknown peer; setData handles that case.
        holder = DBAdapter.getHolderByIMEI(this, peer);
        setData();
        lightUpScreen();
        playRingtone();
        handler.postDelayed(runnable, 60 * 1000);

        // Registering before answer() can issue any join makes sure the join results reach this
        // activity; each manager keeps a single listener, so this replaces whatever was set
        // before.
        SignalManager.getInstance(App.appContext).addSignalListener(this);
        MediaManager.getInstance(App.appContext).addMediaListener(this);
                /*设置视频属性*/
        int i = MediaManager.getInstance(App.appContext).getRtcEngine().setVideoProfile(22, false);
                if (i == 0){
                    log("设置VideoProfile成功");
                }else {
                    log("设置VideoProfile失败");
                }
    }

    /**
     * A null holder leaves the name blank and shows no avatar; the avatar is drawn into the video
     * container, and the remote renderer added later sits on top of it.
     */
    private void setData(){
        if (holder != null){
            babyName.setText(holder.getHolderName());
            ImageUtils.displayImage(this,videoView,holder.getFullAvatar());
        }else {
            babyName.setText("");
        }
    }

    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the call arrives, and
     * disabling the keyguard lets the activity show without unlocking; exitVideo undoes both.
     */
    private void lightUpScreen(){
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
        wl.acquire();
        km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("unLock");
        kl.disableKeyguard();
    }

    /**
     * Loops the default ringtone on the ring stream until stopRingtone; any failure is only
     * printed, and the call continues without sound.
     */
    private void playRingtone() {

        try {
            player = new MediaPlayer();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player.setDataSource(this, uri);
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ring and accepts before joining, so the caller learns of the acceptance first;
     * this join is attempt number 1 of the retry count kept in joinSignalCount.
     */
    public void answer() {
        isAnswer = true;
        answer.setVisibility(View.GONE);
        stopRingtone();
        SignalManager.getInstance(App.appContext).getSignal().channelInviteAccept(channel, peer, peerID);
        SignalManager.getInstance(App.appContext).joinChannelAsInvitee(channel);
    }


    public void hangUp() {
        exitVideo();
    }

    /**
     * Tells the caller the invite is declined, with an empty reason, before the local teardown.
     */
    private void refuse() {
        SignalManager.getInstance(App.appContext).getSignal().channelInviteRefuse(channel, peer, peerID, "");
        exitVideo();
    }

    @Override
    @OnClick({R.id.incoming_video_hangup, R.id.incoming_video_answer})
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.incoming_video_answer:
                answer();
                break;
            case R.id.incoming_video_hangup:
                // Before answering, the same button declines the invite; after answering it only
                // ends the call.
                if (isAnswer){
                    hangUp();
                }else {
                    refuse();
                }
                break;
        }
    }

    @Override
    public void onMediaEvent(final int event, final Object... data) {
        log("onMediaEvent：event = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case MediaCode.MediaManager.JOIN_CHANNEL:
                        // MediaManager sends (success, channel, uid, elapsed); an event for
                        // another channel is dropped, and on success audio is routed to the
                        // speaker at volume 255.
                        String chan = (String) data[1];
                        if (!isSameChannel(chan)) {
                            log("忽略状态");
                            return;
                        }
                        boolean suc = (boolean) data[0];
                        if (suc){
                            MediaManager.getInstance(App.appContext).getRtcEngine().setEnableSpeakerphone(true);
                            MediaManager.getInstance(App.appContext).getRtcEngine().setSpeakerphoneVolume(255);
                        }
                        break;
                    case MediaCode.MediaManager.FIRST_FRAME_DECODED:
                        // The timer and renderer are made only on the first FIRST_FRAME_DECODED;
                        // later ones only rebind the existing view to the uid in data[0].
                        if (timer == null) {
                            setupTime();
                        }
                        if (remoteView == null) {
                            FrameLayout video = (FrameLayout) findViewById(R.id.incoming_remote_view);
                            SurfaceView remote = RtcEngine.CreateRendererView(getApplicationContext());
                            video.addView(remote, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                            remoteView = remote;
                        }
                        peerUid = (int) data[0];

                        int result = MediaManager.getInstance(App.appContext).getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView, 1, peerUid));
                        // A negative result means the binding failed; it is tried once more after
                        // 10 ms, reading peerUid and remoteView again at that time.
                        if (result < 0){
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MediaManager.getInstance(App.appContext).getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView, 1, peerUid));
                                    remoteView.invalidate();
                                }
                            },10);
                        }
                        log("onFirstRemoteVideoDecoded " + Arrays.toString(data));
                        break;
                    case MediaCode.MediaManager.ERROR:
                        int err = (int) data[0];
                        break;
                    // The remote user going offline ends the call.
                    case MediaCode.MediaManager.OFF_LINE:
                        exitVideo();
                        break;
                }
            }
        });
    }

    @Override
    public void onSignalEvent(final int event, final Object... data) {
        log("onSignalEvent：event = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case MediaCode.SignalManager.JOIN_CHANNEL:
                        // data[1] is both the channel checked here and the id handed to the media
                        // join, so the media channel has the same name as the signaling channel.
                        String chan = (String) data[1];
                        if (!isSameChannel(chan)) {
                            log("忽略状态");
                            return;
                        }
                        boolean suc = (boolean) data[0];
                        if (suc) {
                            String mediaID = (String) data[1];
                            if (mediaID != null) {
                                log("加入信令频道成功，开始加入媒体频道...");
                                MediaManager.getInstance(App.appContext).joinChannel(mediaID);
                            } else {
                                log("加入信令频道成功，但频道ID为空，即将退出");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitVideo();
                                    }
                                }, EXIT_DELAY);
                            }
                        } else {
                            log("加入频道失败");
                            // The count starts at 1 for the join in answer(); failures at 1, 2, 3
                            // and 4 each retry after 1 s, raising it to 5, so a fifth failure
                            // exits after 2 s.
                            if (joinSignalCount >= 5) {
                                log("已尝试加入信令频道5次，均失败。即将退出。");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitVideo();
                                    }
                                }, EXIT_DELAY);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        joinSignalCount++;
                                        log("加入信令频道失败，尝试第" + joinSignalCount + "次加入信令频道");
                                        SignalManager.getInstance(App.appContext).joinChannelAsInvitee(channel);
                                    }
                                }, JOIN_DELAY);
                            }
                        }
                        break;
                    case MediaCode.SignalManager.PEER_LEAVE:
                        log(peer + " Left");
                        exitVideo();
                        break;
                    case MediaCode.SignalManager.CHANNEL_LEAVE:
                        // This local shadows the field, but isSameChannel still compares against
                        // the field.
                        String channel = (String) data[0];
                        if (!isSameChannel(channel)) {
                            log("忽略状态");
                            return;
                        }
                        exitVideo();
                        break;
                    case MediaCode.SignalManager.PEER_REJECT:
                        String chanReject = (String) data[0];
                        if (!isSameChannel(chanReject)) {
                            log("忽略状态");
                            return;
                        }
                        log(peer + " Refused");
                        exitVideo();
                        break;
                    // Ending the invitation for this channel ends the call.
                    case MediaCode.SignalManager.INVITE_END:
                        String chanEnd = (String) data[0];
                        if (!isSameChannel(chanEnd)) {
                            log("忽略状态");
                            return;
                        }
                        log(peer + " Left");
                        exitVideo();
                        break;
                }
            }
        });
    }

    /**
     * The task runs on the Timer thread every 1 s after a 1 s delay and posts the text change to
     * the UI thread. For example, 125 s shows "02:05" and 3725 s shows "1:02:05".
     */
    private void setupTime() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoTime++;
                        if (videoTime >= 3600) {
                            babyName.setText(String.format(Locale.CHINA, "%d:%02d:%02d", videoTime / 3600, (videoTime % 3600) / 60, videoTime % 60));
                        } else {
                            babyName.setText(String.format(Locale.CHINA, "%02d:%02d", (videoTime % 3600) / 60, videoTime % 60));
                        }
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 1000, 1000);
    }

    private boolean isSameChannel(String chan) {
        // A null channel never matches, so null event data is ignored rather than treated as this
        // call.
        return chan != null && chan.equals(channel);
    }

    /**
     * Shared exit path: it drops the ring timeout, releases the wake lock, restores the keyguard,
     * stops the ring, leaves both channels and detaches from both managers, then finishes.
     */
    private void exitVideo() {
        handler.removeCallbacks(runnable);
        if (pm != null){
            pm = null;
        }
        if (wl != null){
            wl.release();
            wl = null;
        }
        if (kl != null){
            kl.reenableKeyguard();
        }
        stopRingtone();
        SignalManager.getInstance(App.appContext).leaveChannel(channel, peer);
        // Passing null clears the single listener slot, so later events from the shared managers
        // no longer reach this finishing activity.
        SignalManager.getInstance(App.appContext).addSignalListener(null);
        MediaManager.getInstance(App.appContext).leaveChannel();
        MediaManager.getInstance(App.appContext).addMediaListener(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }

    private void stopRingtone() {
        // Acts only while playing; after release the field is nulled, so a second call is a no-op.
        if (player != null && player.isPlaying()) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Retry counter for signaling joins; see the JOIN_CHANNEL failure branch for how it ends.
     */
    private int joinSignalCount = 1;

    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * The call clock is cancelled here, not in exitVideo, so it keeps ticking until the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.inVideoCalls(false);
        if (timer != null) {
            timer.cancel();
        }
    }
    /**
     * Every message is logged at error level under the class name.
     */
    private void log(String log) {
        Log.e(TAG, log);
    }
}
