/*
 * Places an outgoing video call from the app to the device of one holder record, and keeps this
 * screen open until the call ends. onCreate shows a local camera preview and starts the dialing
 * animation, then gets the call under way: it logs in to signaling first if the app is offline, or
 * sends the HTTP video request straight away. Each successful step starts the next one: the server
 * reply joins the signaling channel as creator, that join starts the media channel join, and the
 * media join invites the peer. The first decoded remote frame marks the call as answered, starts
 * the on-screen clock and moves the local view aside. A failed step is retried a fixed number of
 * times through counter fields, then the screen exits after EXIT_DELAY. Ending an answered call
 * uploads its duration, and the screen waits for both the 2-second ExitCountDown and the upload
 * reply before it exits.
 */
package com.brasavel.capsule.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.widget.ProgressHUD;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each manager callback re-posts its work with runOnUiThread, so all view and flag changes below
 * happen on the main thread.
 */
public class AgoraVideoActivity extends BaseActivity implements View.OnClickListener, MediaManager.MediaCallback,
        SignalManager.SignalCallback {

    /**
     * Used by log(), which writes every trace at error level through Log.e.
     */
    private String TAG = AgoraVideoActivity.class.getSimpleName();

    /**
     * Result codes from a failed SEND_VIDEO_REQUEST, compared with ReturnBean.getCode().
     * CLASS_MODE exits at once with a toast, while OFFLINE and ALERT show a toast and exit after
     * EXIT_DELAY.
     */
    private static final String CLASS_MODE = "40405";
    private static final String OFFLINE = "40406";
    private static final String ALERT = "40107";

    /**
     * The view fields are filled by ViewUtils.inject in onCreate and are null until then.
     */
    @ViewInject(R.id.local_view)
    private FrameLayout localLayout;
    @ViewInject(R.id.remote_view)
    private FrameLayout remoteLayout;
    @ViewInject(R.id.video_user_name)
    private TextView babyName;
    @ViewInject(R.id.log_text)
    private TextView logText;
    @ViewInject(R.id.video_time)
    private TextView time;
    @ViewInject(R.id.video_dial_dot)
    private TextView dot;
    @ViewInject(R.id.video_end_call)
    private ImageView endBtn;

    /**
     * Looked up from the "holderId" intent extra and may be null, so most branches that need the
     * holder id or IMEI check it first.
     */
    private HolderBean holder;
    private User user;

    /**
     * The user's mobile number, used as the signaling login account.
     */
    private String account;
    /**
     * Unique per call, because it is the holder IMEI plus the current time. Every manager event is
     * matched against it in isSameChannel.
     */
    private String channel;
    /**
     * The holder IMEI, used as the invitee and as the peer when leaving the signaling channel.
     */
    private String peer;
    private SignalManager signalManager;
    private MediaManager mediaManager;

    /**
     * The engine shared by MediaManager. It is used for preview, the remote view, the video
     * profile and speaker routing.
     */
    private RtcEngine rtcEngine;
    /**
     * Stays -1 until FIRST_FRAME_DECODED supplies the remote uid.
     */
    private int peerUid = -1;
    /**
     * localView is created once in showSelf and moved between the two layouts. remoteView is
     * created on the first decoded remote frame.
     */
    private SurfaceView localView, remoteView;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private HeadSetReceiver receiver;

    /** 计时标记 */
    private int timeCount = 0;
    /** 计时字符串 */
    private String callTime;
    /** 视频开始时间戳 */
    private long start = 0;
    /**
     * Set when the call is ended in uploadVideoCallTime. The server receives the pair (start, end)
     * in milliseconds.
     */
    private long end = 0;
    /** 是否接听 */
    private boolean isAnswer = false;
    /** 是否已邀请到频道中 */
    private boolean isInvite = false;
    /** 是否结束通话动作完成 */
    private boolean isFinish = false;
    /** 是否退出时间到 */
    private boolean isTimeEnd = false;
    /**
     * When false, setLogText only logs. onCreate turns it off and hides logText.
     */
    private boolean isLogOn = false;
    private static final int countDownTime = 2000;
    /**
     * A one-second step, used as the countdown interval, as the delay before join retries, and
     * times three as the 3000 ms login retry delay.
     */
    private static final int tickTime = 1000;
    /**
     * Gap between the server accepting the video request and joining the signaling channel.
     */
    private static final int JOIN_DELAY = 3000;
    /**
     * Length of ExitCountDown, and also the pause before the delayed exits after a failure.
     */
    private static final int EXIT_DELAY = 2000;
    /**
     * Interval between dialing-dot frames, so one full cycle of four frames takes 2 seconds.
     */
    private static final int ANIM_DELAY = 500;
    /**
     * The dialing animation frame, cycling through 0 to 3.
     */
    private int index = 0;
    /**
     * Created in onCreate but started only by uploadVideoCallTime.
     */
    private ExitCountDown countDownTimer;
    /**
     * Created by setupTime on the first decoded remote frame and cancelled in onDestroy.
     */
    private Timer callTimer;
    Handler dialAnimHandler = new Handler();
    /**
     * Shows 0 to 3 dots and reposts itself every ANIM_DELAY. It stops only when removeCallbacks
     * runs, on the first remote frame or in onDestroy.
     */
    Runnable dialAnimRunnable = new Runnable() {

        @Override
        public void run() {
            switch (index) {
                case 0:
                    dot.setText("");
                    break;
                case 1:
                    dot.setText(".");
                    break;
                case 2:
                    dot.setText("..");
                    break;
                case 3:
                    dot.setText("...");
                    break;
            }
            // For example, after showing "..." at index 3 the index becomes 4 and wraps to 0, so
            // the next frame clears the dots.
            index++;
            if (index > 3) {
                index = 0;
            }

            dialAnimHandler.postDelayed(dialAnimRunnable, ANIM_DELAY);
        }
    };

    Handler hungUpHandler = new Handler();
    /**
     * Posted 60 seconds after onCreate. It closes the screen only if no remote frame has been
     * decoded by then.
     */
    Runnable hungUpRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isAnswer) {
                exitActivity();
            }
            hungUpHandler.removeCallbacks(hungUpRunnable);
        }
    };

    /**
     * Plain log to Logcat, never shown on screen.
     */
    private void log(String text) {
        Log.e(TAG, text);
    }

    /**
     * Logs the text, and also shows it in logText when the on-screen log is enabled.
     */
    private void setLogText(String text) {
        log(text);
        if (isLogOn) {
            logText.setText(text);
        }
    }

    /**
     * The order matters here. Views must be injected before they are used, initVideoData must set
     * account before login, and the managers must exist before showSelf uses rtcEngine.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_call_outgoing);

        // Cleared again in onDestroy.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ViewUtils.inject(this);

        user = App.getUser(this);
        holder = DBAdapter.getHolderById(this, getIntent().getLongExtra("holderId", 0L));

        if (holder != null) {
            babyName.setText(holder.getHolderName());
            ImageUtils.displayImage(this, remoteLayout, holder.getFullAvatar());
        } else {
            babyName.setText("");
        }

        // Paired with App.inVideoCalls(false) in onDestroy.
        App.inVideoCalls(true);
        setLog(false);
        startDialAnimation();
        initVideoData();
        registerReceiver();

        countDownTimer = new ExitCountDown(EXIT_DELAY, tickTime);
        //未接听时60秒后自动挂断
        hungUpHandler.postDelayed(hungUpRunnable, 60 * 1000);
        signalManager = SignalManager.getInstance(App.appContext);
        mediaManager = MediaManager.getInstance(App.appContext);
        rtcEngine = mediaManager.getRtcEngine();

        // The listeners are added before login or the request is sent, so the LOGIN event and
        // later results reach this activity.
        signalManager.addSignalListener(this);
        mediaManager.addMediaListener(this);

        showSelf();

        // When already online, no LOGIN event will arrive, so the video request that the LOGIN
        // handler would send is sent here directly.
        boolean isOnline = signalManager.isOnline();
        if (!isOnline) {
            setLogText("APP\u6b63\u5728\u767b\u5f55\u58f0\u7f51...");
            signalManager.login(account);
        } else {
            setLogText("APP\u5df2\u767b\u5f55\u58f0\u7f51\uff0c\u8df3\u8fc7\u767b\u9646\uff0c\u76f4\u63a5\u5411\u624b\u8868\u53d1\u9001\u89c6\u9891\u901a\u77e5");
            if (holder != null) {
                SWHttpApi.sendVideoRequest(this, holder.getHolderId(), user.getId());
            }
        }
    }

    /**
     * Shows the dialing label in the time view and starts the dot loop at once.
     */
    private void startDialAnimation() {
        String str = getResources().getString(R.string.callDialing);
        time.setText(str);
        dialAnimHandler.post(dialAnimRunnable);
    }

    /**
     * For example, IMEI "123" at currentTimeMillis 5000 gives channel "123_5000" and peer "123".
     * With no holder both stay null.
     */
    private void initVideoData() {
        if (user != null) {
            account = user.getMobile();
        }

        if (holder != null) {
            channel = holder.getImei() + "_" + System.currentTimeMillis();
            peer = holder.getImei();
        }
    }

    /**
     * Listens only for ACTION_HEADSET_PLUG, to reroute audio when a headset is plugged in or
     * removed mid-call.
     */
    private void registerReceiver() {
        receiver = new HeadSetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(receiver, filter);
    }

    /**
     * Switches both the flag read by setLogText and the visibility of logText.
     */
    private void setLog(boolean isOn) {
        isLogOn = isOn;
        if (isLogOn) {
            logText.setVisibility(View.VISIBLE);
        } else {
            logText.setVisibility(View.GONE);
        }
    }

    /**
     * 上传计时数据到后台
     */
    private void uploadVideoCallTime() {
        // Together with start (set on the first remote frame), this gives the call duration sent
        // to the server.
        end = System.currentTimeMillis();

        // The 2-second countdown runs alongside the upload. Exit happens in whichever of onFinish
        // or the SEND_VIDEO_RECORD reply runs second.
        countDownTimer.start();

        if (holder != null && user != null) {
            SWHttpApi.sendVideoCallTime(this, holder.getHolderId(), user.getId(), start, end);
            // The progress dialog is dismissed by whichever of the two exit paths closes the
            // screen.
            ProgressHUD.showProgress(this, R.string.callEnd);
        }
    }

    @Override
    @OnClick({R.id.video_end_call})
    public void onClick(View v) {
        // An answered call leaves both channels now and exits later, after the upload. An
        // unanswered call exits immediately.
        switch (v.getId()) {
            case R.id.video_end_call:
                if (isAnswer) {
                    exitVideo();
                    uploadVideoCallTime();
                } else {
                    exitActivity();
                }
                break;
        }
    }

    /**
     * Preview is stopped and restarted around the view move. Before answer the local view fills
     * remoteLayout, and after answer it goes into localLayout. The caller must detach localView
     * first, because Android's addView throws if the view already has a parent.
     */
    private void showSelf() {
        rtcEngine.stopPreview();
        if (localView == null) {
            // The communication profile is set only on the first call, together with creating the
            // renderer view.
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            localView = RtcEngine.CreateRendererView(getApplicationContext());
        }

        if (isAnswer) {
            localLayout.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            remoteLayout.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        rtcEngine.setupLocalVideo(new VideoCanvas(localView));
        rtcEngine.startPreview();
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        // SEND_VIDEO_REQUEST starts the join chain, and SEND_VIDEO_RECORD is the upload reply that
        // ExitCountDown waits for.
        if (success) {
            switch (apiInt) {
                case SEND_VIDEO_REQUEST:
                    setLogText("Wherecom\u670d\u52a1\u5668\u5df2\u54cd\u5e94\uff0c3\u79d2\u540e\u52a0\u5165\u4fe1\u4ee4\u9891\u9053");
                    // After JOIN_DELAY (3 s) the fixed video profile 22 is applied, headset
                    // monitoring is turned on, and the signaling channel is joined. That join
                    // reports back as the signaling JOIN_CHANNEL event.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            int profileResult = rtcEngine.setVideoProfile(22, false);
                            if (profileResult == 0) {
                                log("\u8bbe\u7f6eVideoProfile\u6210\u529f");
                            } else {
                                log("\u8bbe\u7f6eVideoProfile\u5931\u8d25");
                            }

                            setLogText("APP\u5f00\u59cb\u52a0\u5165\u4fe1\u4ee4\u9891\u9053...");
                            rtcEngine.monitorHeadsetEvent(true);
                            signalManager.joinChannelAsCreator(channel);
                        }
                    }, JOIN_DELAY);
                    break;
                // For example, if the reply comes at 500 ms, isFinish is set and the countdown
                // exits at 2000 ms. If it comes at 3000 ms, the countdown has already set
                // isTimeEnd at 2000 ms, so exit happens here.
                case SEND_VIDEO_RECORD:
                    if (isTimeEnd) {
                        // 退出逻辑
                        ProgressHUD.dismissProgress(this);
                        exitActivity();
                    } else {
                        // 未到2秒，待倒计时后判断是否进入退出逻辑
                        isFinish = true;
                    }
                    break;
            }
        } else {

            // On failure, the request branch chooses how to exit from the server code. The record
            // branch follows the same exit pairing as on success.
            switch (apiInt) {
                case SEND_VIDEO_REQUEST:
                    if (result != null) {
                        String code = result.getCode();
                        switch (code) {
                            case CLASS_MODE:
                                Toast.makeText(this, R.string.callInClassMode, Toast.LENGTH_SHORT).show();
                                exitActivity();
                                break;
                            case OFFLINE:
                                Toast.makeText(this, R.string.callDeviceOffline, Toast.LENGTH_SHORT).show();
                                setLogText("\u5bf9\u65b9\u4e0d\u5728\u7ebf\uff0c\u5373\u5c06\u9000\u51fa");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                                break;
                            case ALERT:
                                Toast.makeText(this, result.getMessage(), Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                                break;
                            default:
                                Toast.makeText(this, R.string.callSendRequestFail, Toast.LENGTH_SHORT).show();
                                exitActivity();
                                break;
                        }
                    } else {
                        Toast.makeText(this, R.string.callSendRequestFail, Toast.LENGTH_SHORT).show();
                        exitActivity();
                    }
                    break;
                // The upload counts as done even when it failed, so the exit still waits only on
                // the countdown.
                case SEND_VIDEO_RECORD:
                    if (isTimeEnd) {
                        // 退出逻辑
                        ProgressHUD.dismissProgress(this);
                        exitActivity();
                    } else {
                        // 未到2秒，待倒计时后判断是否进入退出逻辑
                        isFinish = true;
                    }
                    break;
            }
        }
    }

    /**
     * Each counter holds the current attempt number, starting at 1. Media join, login and
     * signaling join allow 5 attempts in total, and the invite allows 3. Only loginCount is reset,
     * after its last failure.
     */
    private int joinMediaCount = 1;
    private int loginCount = 1;
    private int joinSignalCount = 1;
    private int sendCount = 1;

    @Override
    public void onMediaEvent(final int event, final Object... data) {
        log("onMediaEvent\uff1aevent = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case MediaCode.MediaManager.JOIN_CHANNEL:
                        // This local shadows the field. After isSameChannel passes it equals the
                        // field, and the retry below rejoins with it.
                        final String channel = (String) data[1];
                        if (isSameChannel(channel)) {
                            boolean success = (boolean) data[0];
                            if (success) {
                                String chanID = (String) data[1];
                                int uid = (int) data[2];
                                setLogText("\u52a0\u5165\u5a92\u4f53\u9891\u9053\u6210\u529f\uff0c\u5f00\u59cb\u9080\u8bf7\u624b\u8868[" + peer + "]\u52a0\u5165\u9891\u9053[" + chanID + "]");
                                // The invitation result comes back as signaling events:
                                // PEER_RECEIVED, PEER_ACCEPT, PEER_REJECT, INVITE_FAIL or
                                // INVITE_END.
                                signalManager.getSignal().getUserAttrAll(peer);
                                signalManager.inviteUser(chanID, peer);
                                //将音频输出设置为扩音
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                // Routing follows the headset state at join time, and
                                // HeadSetReceiver handles later plug changes. 0xff is 255, applied
                                // as the speakerphone volume.
                                if (audioManager.isWiredHeadsetOn()) {
                                    rtcEngine.setEnableSpeakerphone(false);
                                } else {
                                    rtcEngine.setEnableSpeakerphone(true);
                                    rtcEngine.setSpeakerphoneVolume(0xff);
                                }
                            } else {
                                // The count is raised inside the delayed retry. For example, a
                                // failure at count 4 retries after one second as attempt 5, and a
                                // failure at count 5 gives up and exits after EXIT_DELAY.
                                if (joinMediaCount < 5) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            joinMediaCount++;
                                            setLogText("\u52a0\u5165\u5a92\u4f53\u9891\u9053\u5931\u8d25\uff0c\u5c1d\u8bd5\u7b2c" + (joinMediaCount) + "\u6b21\u52a0\u5165\u5a92\u4f53\u9891\u9053");
                                            mediaManager.joinChannel(channel);
                                        }
                                    }, tickTime);
                                } else {
                                    log("\u5df2\u5c1d\u8bd5\u52a0\u5165\u5a92\u4f53\u9891\u90535\u6b21\uff0c\u5747\u5931\u8d25\u3002");
                                    setLogText("\u5df2\u5c1d\u8bd5\u52a0\u5165\u5a92\u4f53\u9891\u90535\u6b21\uff0c\u5747\u5931\u8d25\u3002\u5373\u5c06\u9000\u51fa\u3002");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                }
                            }
                        }
                        break;
                    case MediaCode.MediaManager.ERROR:
                        int uid = (int) data[0];
                        break;
                    // The isAnswer guard makes only the first frame start the clock and record
                    // start. Later frames only redo the view setup.
                    case MediaCode.MediaManager.FIRST_FRAME_DECODED:
                        if (!isAnswer) {
                            setupTime();//开始计时
                            start = System.currentTimeMillis();//记录开始时间戳
                        }
                        isAnswer = true;
                        dialAnimHandler.removeCallbacks(dialAnimRunnable);
                        dot.setVisibility(View.GONE);
                        // localView is removed from both layouts because its current parent
                        // depends on the answer state. removeView does nothing for a layout that
                        // is not its parent.
                        remoteLayout.removeView(localView);
                        localLayout.removeView(localView);
                        showSelf();
                        if (remoteView == null) {
                            SurfaceView remoteSurfaceView = RtcEngine.CreateRendererView(getApplicationContext());
                            remoteLayout.addView(remoteSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                            remoteView = remoteSurfaceView;
                        }
                        peerUid = (int) data[0];
                        // A negative return from setupRemoteVideo means the call failed. The same
                        // setup is then retried once, posted to the next main-loop pass with zero
                        // delay.
                        final int success = rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, peerUid));
                        if (success < 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, peerUid));
                                    remoteView.invalidate();
                                }
                            }, 0);
                        }

                        log("onFirstRemoteVideoDecoded " + Arrays.toString(data));
                        break;
                }
            }
        });
    }

    @Override
    public void onSignalEvent(final int event, final Object... data) {
        log("onSignalEvent\uff1aevent = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case MediaCode.SignalManager.LOGIN:
                        boolean success = (boolean) data[0];
                        if (success) {
                            setLogText("\u767b\u5f55\u58f0\u7f51\u6210\u529f\uff0c\u5411\u624b\u8868\u53d1\u9001\u89c6\u9891\u901a\u77e5");
                            if (holder != null) {
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                            }
                        } else {
                            log("\u767b\u9646\u5931\u8d25");
                            // For example, a first failure raises loginCount to 2 and retries
                            // after 3000 ms. A failure at count 5 resets it to 1 and exits after
                            // EXIT_DELAY.
                            if (loginCount < 5) {
                                loginCount++;
                                setLogText("\u767b\u5f55\u58f0\u7f51\u5931\u8d25\uff0c\u5c1d\u8bd5\u7b2c" + (loginCount) + "\u6b21\u767b\u5f55\u58f0\u7f51");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        signalManager.login(account);
                                    }
                                }, 3 * tickTime);
                            } else {
                                loginCount = 1;
                                log("\u5df2\u5c1d\u8bd5\u767b\u5f555\u6b21\uff0c\u5747\u5931\u8d25\u3002");
                                setLogText("\u5df2\u5c1d\u8bd5\u767b\u5f555\u6b21\uff0c\u5747\u5931\u8d25\u3002\u5373\u5c06\u9000\u51fa\u3002");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                            }
                        }
                        break;
                    case MediaCode.SignalManager.JOIN_CHANNEL:
                        // JOIN_CHANNEL data is [success, channel, errorCode], and the error code
                        // is read only on failure.
                        String chanID = (String) data[1];
                        if (isSameChannel(chanID)) {
                            success = (boolean) data[0];
                            if (success) {
                                if (chanID != null) {
                                    LogUtils.e("peer = " + peer);
                                    setLogText("\u52a0\u5165\u4fe1\u4ee4\u9891\u9053\u6210\u529f\uff0c\u5f00\u59cb\u52a0\u5165\u5a92\u4f53\u9891\u9053...");
                                    // Joining media with the same channel id ties the media join
                                    // back to this call in onMediaEvent.
                                    mediaManager.joinChannel(chanID);
                                } else {
                                    setLogText("\u52a0\u5165\u4fe1\u4ee4\u9891\u9053\u6210\u529f\uff0c\u4f46\u9891\u9053ID\u4e3a\u7a7a\uff0c\u5373\u5c06\u9000\u51fa");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                }
                            } else {
                                int ecode = (int) data[2];
                                log("\u52a0\u5165\u4fe1\u4ee4\u9891\u9053\u5931\u8d25\uff0cecode = " + ecode);
                                // Same scheme as the media join, with 5 attempts, one second
                                // apart.
                                if (joinSignalCount < 5) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            joinSignalCount++;
                                            setLogText("\u52a0\u5165\u4fe1\u4ee4\u9891\u9053\u5931\u8d25\uff0c\u5c1d\u8bd5\u7b2c" + (joinSignalCount) + "\u6b21\u52a0\u5165\u4fe1\u4ee4\u9891\u9053");
                                            signalManager.joinChannelAsCreator(channel);
                                        }
                                    }, tickTime);
                                } else {
                                    log("\u5df2\u5c1d\u8bd5\u52a0\u5165\u4fe1\u4ee4\u9891\u90535\u6b21\uff0c\u5747\u5931\u8d25\u3002");
                                    setLogText("\u5df2\u5c1d\u8bd5\u52a0\u5165\u4fe1\u4ee4\u9891\u90535\u6b21\uff0c\u5747\u5931\u8d25\u3002\u5373\u5c06\u9000\u51fa\u3002");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                }
                            }
                        }
                        break;
                    // Ends the call without a channel check. An answered call takes the
                    // upload-then-exit path, and an unanswered one exits now.
                    case MediaCode.SignalManager.PEER_LEAVE:
                        if (isAnswer) {
                            uploadVideoCallTime();
                        } else {
                            exitActivity();
                        }
                        break;
                    // Handled like PEER_LEAVE, but only for this call's channel.
                    case MediaCode.SignalManager.CHANNEL_LEAVE:
                        String channelId = (String) data[0];
                        if (isSameChannel(channelId)) {
                            if (isAnswer) {
                                uploadVideoCallTime();
                            } else {
                                exitActivity();
                            }
                        } else {
                            setLogText("CHANNEL_LEAVE\uff1a\u5ffd\u7565\u72b6\u6001\uff0c\u7ee7\u7eed\u8fdb\u884c\u4e0b\u4e00\u6b65");
                        }
                        break;
                    case MediaCode.SignalManager.INVITE_FAIL:
                        String failedChannel = (String) data[0];
                        if (isSameChannel(failedChannel)) {
                            // A retry leaves the media channel and resends the HTTP request, which
                            // restarts the whole chain on the same channel name. With sendCount
                            // starting at 1, there are 3 sends in total.
                            if (sendCount < 3) {
                                sendCount++;
                                setLogText("\u9080\u8bf7\u5931\u8d25\uff0c\u5c1d\u8bd5\u7b2c" + (sendCount) + "\u6b21\u5411\u624b\u8868\u53d1\u9001\u89c6\u9891\u901a\u77e5");
                                mediaManager.leaveChannel();
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                            } else {
                                log("\u5df2\u5c1d\u8bd5\u9080\u8bf73\u6b21\uff0c\u5747\u5931\u8d25\u3002");
                                setLogText("\u5df2\u5c1d\u8bd5\u9080\u8bf73\u6b21\uff0c\u5747\u5931\u8d25\u3002\u5373\u5c06\u9000\u51fa\u3002");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                            }
                        } else {
                            setLogText("INVITE_FAIL\uff1a\u5ffd\u7565\u72b6\u6001\uff0c\u7ee7\u7eed\u8fdb\u884c\u4e0b\u4e00\u6b65");
                        }
                        break;
                    case MediaCode.SignalManager.INVITE_END:
                        String endedChannel = (String) data[0];
                        if (isSameChannel(endedChannel)) {
                            exitActivity();
                        } else {
                            setLogText("INVITE_END\uff1a\u5ffd\u7565\u72b6\u6001\uff0c\u7ee7\u7eed\u8fdb\u884c\u4e0b\u4e00\u6b65");
                        }
                        break;
                    // Only logged here. The call counts as answered only on the first decoded
                    // remote frame.
                    case MediaCode.SignalManager.PEER_ACCEPT:
                        String acceptedChannel = (String) data[0];
                        if (isSameChannel(acceptedChannel)) {
                            setLogText("\u5bf9\u65b9\u5df2\u63a5\u542c\uff01");
                        } else {
                            setLogText("PEER_ACCEPT\uff1a\u5ffd\u7565\u72b6\u6001\uff0c\u7ee7\u7eed\u8fdb\u884c\u4e0b\u4e00\u6b65");
                        }
                        break;
                    case MediaCode.SignalManager.PEER_REJECT:
                        String rejectedChannel = (String) data[0];
                        if (isSameChannel(rejectedChannel)) {
                            setLogText("\u5bf9\u65b9\u62d2\u7edd\u63a5\u542c\uff0c\u5373\u5c06\u9000\u51fa\u3002");
                            Toast.makeText(AgoraVideoActivity.this, R.string.callBusy, Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    exitActivity();
                                }
                            }, EXIT_DELAY);
                        } else {
                            setLogText("PEER_REJECT\uff1a\u5ffd\u7565\u72b6\u6001\uff0c\u7ee7\u7eed\u8fdb\u884c\u4e0b\u4e00\u6b65");
                        }
                        break;
                    case MediaCode.SignalManager.PEER_RECEIVED:
                        String receivedChannel = (String) data[0];
                        if (isSameChannel(receivedChannel)) {
                            // Records that the peer got the invitation.
                            isInvite = true;
                            setLogText("\u89c6\u9891\u7535\u8bdd\u5df2\u62e8\u901a\uff01\u7b49\u5f85\u5bf9\u65b9\u63a5\u542c...");
                        } else {
                            setLogText("PEER_RECEIVED\uff1a\u5ffd\u7565\u72b6\u6001\uff0c\u7ee7\u7eed\u8fdb\u884c\u4e0b\u4e00\u6b65");
                        }
                        break;
                    case MediaCode.SignalManager.USER_NUM:
                        String countedChannel = (String) data[0];
                        if (isSameChannel(countedChannel)) {
                            // data[2] is the number of users in the channel. Zero sends the video
                            // request, and any other number is treated as busy and exits.
                            int num = (int) data[2];
                            log("\u9891\u9053\u5185\u4eba\u6570\u4e3a\uff1a" + num);
                            if (num == 0) {
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                            } else {
                                Toast.makeText(AgoraVideoActivity.this, R.string.callBusy, Toast.LENGTH_SHORT).show();
                                exitActivity();
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * No pause handling, so the call keeps running while this screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setupTime() {
        // The Timer runs on its own thread, so each tick re-posts to the UI thread before updating
        // timeCount and the view. For example, 125 seconds shows "02:05" and 3725 seconds shows
        // "1:02:05".
        TimerTask T = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        timeCount++;
                        if (timeCount >= 3600) {
                            callTime = String.format(Locale.CHINA, "%d:%02d:%02d", timeCount / 3600, (timeCount % 3600) / 60, (timeCount % 60));
                        } else {
                            callTime = String.format(Locale.CHINA, "%02d:%02d", (timeCount % 3600) / 60, (timeCount % 60));
                        }
                        time.setText(callTime);
                    }
                });
            }
        };
        callTimer = new Timer();
        // The first tick comes one second after the first frame, then one every second.
        callTimer.schedule(T, 1000, 1000);
    }

    /**
     * 判断是否是同一个频道
     *
     * @param chan 频道号
     * @return 是否是同一个频道
     */
    private boolean isSameChannel(String chan) {
        // Returns false for a null channel id, so events with no channel are treated as belonging
        // to another call.
        log("\u5e94\u8be5\u7684channel\u4e3a\uff1a" + channel);
        log("\u5b9e\u9645\u7684channel\u4e3a\uff1a" + chan);
        return chan != null && chan.equals(channel);
    }

    private void exitVideo() {
        // Leaves the signaling channel for this peer, then the media channel. Each leave is
        // followed by passing null to that manager's add-listener call.
        signalManager.leaveChannel(channel, peer);
        signalManager.addSignalListener(null);
        mediaManager.leaveChannel();
        mediaManager.addMediaListener(null);
    }

    private void exitActivity() {
        // Several delayed exits can fire for one call. exitVideo runs on each of them, but the
        // isFinishing check calls finish only once.
        exitVideo();
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Back presses do nothing, so the call can only be ended by the end button, the 60-second
     * hang-up or a call event.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerReceiver in onCreate. The handler and timer cleanup stops the dot loop,
        // the pending hang-up and the call clock from firing after destroy.
        unregisterReceiver(receiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        App.inVideoCalls(false);
        dialAnimHandler.removeCallbacks(dialAnimRunnable);
        hungUpHandler.removeCallbacks(hungUpRunnable);
        if (callTimer != null) {
            callTimer.cancel();
        }
    }

    /**
     * The "state" extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged. A missing
     * extra defaults to 0, and any other value also turns the speakerphone on at 255.
     */
    private class HeadSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case 0:
                        rtcEngine.setEnableSpeakerphone(true);
                        rtcEngine.setSpeakerphoneVolume(0xff);
                        break;
                    case 1:
                        rtcEngine.setEnableSpeakerphone(false);
                        break;
                    default:
                        rtcEngine.setEnableSpeakerphone(true);
                        rtcEngine.setSpeakerphoneVolume(0xff);
                        break;
                }
            }
        }
    }

    /**
     * Runs for EXIT_DELAY with no tick work. When it finishes, it either exits, if the upload
     * reply has already come, or sets isTimeEnd so the reply handler exits instead.
     */
    public class ExitCountDown extends CountDownTimer {

        public ExitCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            if (isFinish) {
                // 退出逻辑
                ProgressHUD.dismissProgress(AgoraVideoActivity.this);
                exitActivity();
            } else {
                // API尚未返回，待收到API请求后判断是否进入退出逻辑
                isTimeEnd = true;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

}
