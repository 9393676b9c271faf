/*
 * Drives the home screen for the selected holder: it picks which frames and tile icons to show for
 * each device type, polls the server for location and recommended pictures while visible, and
 * routes taps on pictures, tiles and maps to the matching screens or remote commands. Server
 * replies come through mCallback into onApiResult, which updates the in-memory HolderCache for the
 * current holder or writes straight to the stored cache of any other holder. View work and polls
 * are queued on mHandler, so they run on the thread that created it and can all be dropped at
 * once. lazyLoad starts work only after onCreateView has set isPrepared and the fragment is
 * visible. onUpdate swaps holders by saving the old cache, loading the new one and calling
 * lazyLoad again.
 */
package com.brasavel.capsule.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderCache;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.RecommendInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.MapFragment;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.picture.BabyPictureActivity;
import com.brasavel.capsule.ui.setting.watch.ClockListActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen1Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.LocationModeActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ReservoirUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.RemindDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements UpdateAble so the hosting tab activity can push a newly selected holder, and
 * MapOnClickListener so taps on either embedded map open the location screen.
 */
public class MainContentFrag extends LazyFragment implements View.OnClickListener, MainTabActivity.UpdateAble,
        MapInterface.MapOnClickListener {
    private static final String TAG = MainContentFrag.class.getSimpleName();
    /**
     * Message codes handled by mHandler; the handler switch has no action for MSG_INIT_VIEW_STEP.
     */
    private static final int MSG_INIT_VIEW = 0;
    private static final int MSG_INIT_VIEW_PIC = 1;
    private static final int MSG_INIT_VIEW_STEP = 2;
    private static final int MSG_ONVISIBLE = 3;
    private static final int MSG_ONINVISIBLE = 4;
    // 120 seconds刷新一次
    private static final long REFRESH_INTERVAL_MILLIS = 1000L * 120;

    private LinearLayout mRootView;

    /**
     * Badge over the picture strip that shows the count of new files from the last recommendation
     * reply.
     */
    @ViewInject(R.id.tvFileUpdateNum)
    private TextView tvFileUpdateNum;
    /**
     * Four picture slots filled by initPicLayout from the cached recommend list, with a fixed
     * placeholder drawable for each slot.
     */
    @ViewInject(R.id.main_page_picture_1)
    private ImageView picure1;
    @ViewInject(R.id.main_page_picture_2)
    private ImageView picure2;
    @ViewInject(R.id.main_page_picture_3)
    private ImageView picure3;
    @ViewInject(R.id.main_page_picture_4)
    private ImageView picure4;
    /**
     * A 2x2 grid of function tiles whose icons setViewVisibility picks by device type; onClick
     * follows the same branches to decide what each tile opens.
     */
    @ViewInject(R.id.ivRow1Cloumn1)
    private ImageView ivRow1Cloumn1;
    @ViewInject(R.id.ivRow1Cloumn2)
    private ImageView ivRow1Cloumn2;
    @ViewInject(R.id.ivRow2Cloumn1)
    private ImageView ivRow2Cloumn1;
    @ViewInject(R.id.ivRow2Cloumn2)
    private ImageView ivRow2Cloumn2;
    /**
     * Spinners on the two bottom tiles, shown while a remote-listen or take-picture command is
     * pending.
     */
    @ViewInject(R.id.pbRow2Cloumn1)
    private ProgressBar pbRow2Cloumn1;
    @ViewInject(R.id.pbRow2Cloumn2)
    private ProgressBar pbRow2Cloumn2;

    /**
     * funFrame is injected but not read in this class. picFrame is shown together with
     * smallMapFrame; otherwise only mapFrame is shown.
     */
    @ViewInject(R.id.funFrame)
    private View funFrame;
    @ViewInject(R.id.mapFrame)
    private RelativeLayout mapFrame;
    @ViewInject(R.id.smallMapFrame)
    private RelativeLayout smallMapFrame;
    @ViewInject(R.id.picFrame)
    private View picFrame;

    /**
     * Set to the host activity in onCreate and used as the Context for intents, toasts and
     * DBAdapter calls.
     */
    private Context mContext;
    private RemindDialog remindDialog;
    private User currentUser;
    /**
     * Per-holder state (last location time, last view time, new-file count, picture list, steps)
     * held in memory and saved under "key_cache_" plus the holder id.
     */
    private HolderCache holderCache;
    /**
     * Null means no device is bound yet; most taps then open App.showAddCapsule instead of a
     * feature screen.
     */
    private HolderBean currentHolder;
    /**
     * Two map children live side by side; which one shows results depends on the visibility of its
     * frame.
     */
    private MapFragment mapFrag;
    private MapFragment smallMapFrag;

    /**
     * Forwards every SWHttpApi reply to onApiResult; the tag argument carries the holder id or
     * HolderBean that the request was sent with.
     */
    private BaseApi.SampleCallback mCallback;
    /**
     * Created with no Looper argument in onCreate, so it binds to the thread that runs onCreate;
     * all polls, delayed redraws and dialog dismissal go through it.
     */
    private Handler mHandler;

    /**
     * Set by onUpdate when the layout must be rebuilt for a different device type; lazyLoad calls
     * setViewVisibility only while it is true.
     */
    private boolean adjustViewFlag = false;

    private volatile int stepValue = 0;
    private volatile int stepRank = 0;
    private volatile long lastLocaTime = 0;
    private volatile long lastViewTime = 0;
    private volatile int fileUpdateNum = 0;

    private volatile List<String> fileList;

    /**
     * True only between the end of onCreateView and onDestroyView; lazyLoad, the picture redraw
     * and HiddenProcessBarRunnable check it before touching views.
     */
    public boolean isPrepared;

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Declares callbacks for pushing a new position or holder into a view; MapFragment offers
     * methods with the same names, which this class calls.
     */
    public interface IRefresh {
        void refreshPosition(HolderPositionDto position);

        void refreshHolderInfo(HolderBean holder);
    }

    /**
     * Switches the screen to another holder. The old cache must be saved before currentHolder is
     * replaced, because saveHolderCache keys it by the current holder id; polls for the old holder
     * are cancelled first so they cannot write into the new holder's cache.
     */
    @Override
    public void onUpdate(HolderBean holder) {
        adjustViewFlag = false;
        // A relayout is needed when the device type changes or when the first holder arrives after
        // none was bound.
        if (currentHolder != null && holder != null && currentHolder.getDevicetype() != holder.getDevicetype()) {
            adjustViewFlag = true;
        } else if (currentHolder == null && holder != null) {
            adjustViewFlag = true;
        }
        mHandler.removeCallbacks(refreshRecommend);
        mHandler.removeCallbacks(refreshLocRunnable);
        saveHolderCache();
        currentHolder = holder;
        initHolderCache();
        if (mapFrame != null) {
            mapFrag.refreshHolderInfo(currentHolder);
        }
        if (smallMapFrame != null) {
            smallMapFrag.refreshHolderInfo(currentHolder);
        }
        // Restarts the view refresh and polls for the new holder, but only if the view is prepared
        // and visible.
        lazyLoad();
    }

    @Override
    public int getTitleRes() {
        // Returns -1 when a holder is set and the Home string resource when none is.
        return currentHolder != null ? -1 : R.string.Home;
    }

    /**
     * The holder and user are stored as Serializable arguments and read back in onCreate under the
     * same keys.
     */
    public static MainContentFrag newInstance(HolderBean holderBean, User user) {
        MainContentFrag fragment = new MainContentFrag();
        Bundle args = new Bundle();
        args.putSerializable("current_holder", holderBean);
        args.putSerializable("current_user", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the handler and callback before anything can post to them, reads the arguments,
     * clears the stored command flags, then loads the cache for the starting holder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_INIT_VIEW) {
                    initView();
                } else if (msg.what == MSG_INIT_VIEW_PIC) {
                    // A result that arrives after the view is gone has nothing to draw on.
                    if (isPrepared)
                        initPicLayout();
                } else if (msg.what == MSG_INIT_VIEW_STEP) {
                } else if (msg.what == MSG_ONVISIBLE) {
                    // Tells both maps whether the page is on screen; each map is skipped while it
                    // is still null.
                    if (mapFrag != null)
                        mapFrag.setViewVisibleHint(true);
                    if (smallMapFrag != null)
                        smallMapFrag.setViewVisibleHint(true);
                } else if (msg.what == MSG_ONINVISIBLE) {
                    if (mapFrag != null)
                        mapFrag.setViewVisibleHint(false);
                    if (smallMapFrag != null)
                        smallMapFrag.setViewVisibleHint(false);
                }
            }
        };

        mCallback = new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
                MainContentFrag.this.onApiResult(success, msg, apiInt, result, tag);
            }
        };

        remindDialog = new RemindDialog(getActivity());
        Bundle bundle = getArguments();
        // Either value may be null; most later uses of currentHolder check for null first.
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        currentUser = (User) bundle.getSerializable("current_user");

        // 清除遥控拍照状态
        List<HolderBean> holderList = DBAdapter.getHolders(mContext);
        if (holderList != null && !holderList.isEmpty()) {
            for (HolderBean holderBean : holderList) {
                ReservoirUtils.getInstance().delete("rmon_cmd_sended_" + holderBean.getHolderId());
                ReservoirUtils.getInstance().delete("take_pic_cmd_sended_" + holderBean.getHolderId());
                ReservoirUtils.getInstance().delete("last_location_time_" + holderBean.getHolderId());
            }
        }
        // Must run after currentHolder is read, since the cache key depends on the holder id.
        initHolderCache();
    }

    /**
     * Inflates the layout, injects views and click handlers, attaches the two maps and sets frame
     * visibility, then marks the view prepared and tries lazyLoad.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (LinearLayout) inflater.inflate(R.layout.act_main_content, container, false);
        ViewUtils.inject(this, mRootView);

        // Both maps are always attached; setViewVisibility decides which frame is shown, and
        // results are routed by frame visibility.
        // Maps restored after a recreate are taken back instead of stacking new ones on them.
        mapFrag = (MapFragment) getChildFragmentManager().findFragmentById(R.id.mapFrame);
        smallMapFrag = (MapFragment) getChildFragmentManager().findFragmentById(R.id.smallMapFrame);
        // If either map is missing, both are created again, so the two frames always hold a
        // matching pair. commit is asynchronous, but the fields are set at once so the listeners
        // below attach right away.
        if (mapFrag == null || smallMapFrag == null) {
            mapFrag = MapFragment.newInstance(currentHolder, currentUser, true);
            smallMapFrag = MapFragment.newInstance(currentHolder, currentUser, true);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.smallMapFrame, smallMapFrag);
            transaction.add(R.id.mapFrame, mapFrag);
            transaction.commit();
        }
        mapFrag.setMapOnClickListener(this);
        smallMapFrag.setMapOnClickListener(this);

        // Chooses frames and icons for the initial holder; this also inverts adjustViewFlag.
        setViewVisibility();

        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    /**
     * Loads the shared "key_cache" entry, then replaces it with the holder's own entry when a
     * holder is set. If that lookup returns null, a fresh HolderCache is used and the shared entry
     * is not kept, so holderCache is never null afterwards.
     */
    private void initHolderCache() {
        holderCache = ReservoirUtils.getInstance().get("key_cache", HolderCache.class);
        if (currentHolder != null) {
            holderCache = ReservoirUtils.getInstance().get("key_cache_" + currentHolder.getHolderId(),
                    HolderCache.class);
        }
        if (holderCache == null) {
            holderCache = new HolderCache();
        }
    }

    /**
     * Does nothing without a holder, so the in-memory cache for the no-holder state is never
     * stored.
     */
    private void saveHolderCache() {
        if (currentHolder != null) {
            ReservoirUtils.getInstance().refresh("key_cache_" + currentHolder.getHolderId(), holderCache);
        }
    }

    /**
     * Full redraw run from MSG_INIT_VIEW: the pictures and badge first, then the enabled state of
     * the two command tiles.
     */
    private void initView() {
        initPicLayout();
        initRmonLayout();
        initTakePicLayout();
    }

    /**
     * Loads the four remote pictures only when the cached list has exactly four entries; a list of
     * three, or no list at all, shows all four placeholders.
     */
    private void initPicLayout() {
        if (holderCache.getRecommendPicList() != null && holderCache.getRecommendPicList().length == 4) {
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[0], picure1, R.drawable.pic_1);
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[1], picure2, R.drawable.pic_2);
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[2], picure3, R.drawable.pic_3);
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[3], picure4, R.drawable.pic_4);
        } else {
            picure1.setImageResource(R.drawable.pic_1);
            picure2.setImageResource(R.drawable.pic_2);
            picure3.setImageResource(R.drawable.pic_3);
            picure4.setImageResource(R.drawable.pic_4);
        }

        // Counts above 99 display as "99+"; zero or less hides the badge.
        if (holderCache.getFileUpdateNum() > 0) {
            tvFileUpdateNum.setText(holderCache.getFileUpdateNum() > 99 ? "99+" : ("" + holderCache.getFileUpdateNum()));
            tvFileUpdateNum.setVisibility(View.VISIBLE);
        } else {
            tvFileUpdateNum.setVisibility(View.GONE);
        }
    }

    /**
     * No holder, K7 and K8C show the picture strip with the small map; every other type shows only
     * the large map. The tile icons come from the same type checks that onClick uses, so a change
     * here needs the same change there.
     */
    private void setViewVisibility() {
        if (currentHolder == null || App.isBabyK7(currentHolder.getDevicetype())
                || DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())) {
            picFrame.setVisibility(View.VISIBLE);
            mapFrame.setVisibility(View.GONE);
            smallMapFrame.setVisibility(View.VISIBLE);
        } else {
            picFrame.setVisibility(View.GONE);
            mapFrame.setVisibility(View.VISIBLE);
            smallMapFrame.setVisibility(View.GONE);
        }

        // No holder and K7 share one icon set: call, steps, remote listen and remote picture.
        if (currentHolder == null || App.isBabyK7(currentHolder.getDevicetype())) {
            ivRow1Cloumn1.setImageResource(R.drawable.icon_fun_block_call);
            ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_step_counts);
            ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_rmon);
            ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_rmon_pic);
        } else {
            if (DeviceType.DEVICE_TYPE_CANDY1.equals(currentHolder.getDevicetype())) {
                ivRow1Cloumn1.setImageResource(R.drawable.icon_fun_block_family);
            } else {
                ivRow1Cloumn1.setImageResource(R.drawable.icon_fun_block_call);
            }

            // Step-counting types that are not Candy get the steps icon. Candy and K1 get safe
            // area for CANDY1 and SOS contacts otherwise. The rest get the clock icon for K5 and
            // safe area otherwise.
            if (App.hasStepCount(currentHolder.getDevicetype()) && !App.isCandy(currentHolder.getDevicetype())) {
                ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_step_counts);
            } else if (App.isCandy(currentHolder.getDevicetype()) || DeviceType.DEVICE_TYPE_K1.equals(currentHolder.getDevicetype())) {
                if (DeviceType.DEVICE_TYPE_CANDY1.equals(currentHolder.getDevicetype())) {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_safe_area);
                } else {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_sos_contact);
                }
            } else {
                if (App.isBabyK5(currentHolder.getDevicetype())) {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_clock);
                } else {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_safe_area);
                }
            }
            if (DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())) {
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_rmon);
            } else if (DeviceType.DEVICE_TYPE_CANDY1.equals(currentHolder.getDevicetype())) {
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_frequency);
            } else {
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_family);
            }
            if (App.isGen1(currentHolder.getDevicetype()) || App.isCandy(currentHolder.getDevicetype())
                    || DeviceType.DEVICE_TYPE_K1_WIFI.equals(currentHolder.getDevicetype())) {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_his_position);
            } else if (DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())) {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_video_call);
            } else {
                // Non-admin users get the position history icon instead of the admin-only
                // time-range tile.
                if (currentHolder.isAdmin()) {
                    if (App.isBabyK5(currentHolder.getDevicetype()) || App.isBabyK6(currentHolder.getDevicetype())
                            || DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())
                            || DeviceType.DEVICE_TYPE_Q50.equals(currentHolder.getDevicetype())) {
                        ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_class_banned);
                    } else {
                        ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_specialtime);
                    }
                } else {
                    ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_his_position);
                }
            }
        }
        // Inverts the flag. After onUpdate sets it true, this call clears it, so later lazyLoad
        // calls skip the relayout until the holder type changes again.
        adjustViewFlag = adjustViewFlag ? false : true;
    }

    /**
     * Reads the stored remote-listen flag (0 when absent). At 0 the tile can be tapped and the
     * spinner is hidden; at 1 the tile cannot be tapped and the spinner shows.
     */
    private void initRmonLayout() {
        int visibleFlag = 0;
        if (currentHolder != null) {
            visibleFlag = ReservoirUtils.getInstance().get("rmon_cmd_sended_" + currentHolder.getHolderId(), int.class, 0);
        }
        ivRow2Cloumn1.setClickable(visibleFlag == 0);
        pbRow2Cloumn1.setVisibility(visibleFlag == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Same rule as initRmonLayout, applied to the take-picture flag and the second bottom tile.
     */
    private void initTakePicLayout() {
        int visibleFlag = 0;
        if (currentHolder != null) {
            visibleFlag = ReservoirUtils.getInstance().get("take_pic_cmd_sended_" + currentHolder.getHolderId(), int.class, 0);
        }
        ivRow2Cloumn2.setClickable(visibleFlag == 0);
        pbRow2Cloumn2.setVisibility(visibleFlag == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs only when the view exists and the fragment is visible. Work is staggered: the view
     * redraw after 200 ms, recommend polling after 300 ms for K7 and K8C (the types that show the
     * picture strip), and location polling after 600 ms.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }

        if (currentHolder != null) {
            if (adjustViewFlag) {
                setViewVisibility();
            }
            if (App.isBabyK7(currentHolder.getDevicetype()) || DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())) {
                // 更新精彩推荐
                mHandler.postDelayed(refreshRecommend, 300);
            }
            mHandler.postDelayed(refreshLocRunnable, 600);
            mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW, 200);
        }
    }

    /**
     * Marks the maps hidden at once and stops both polls; lazyLoad starts them again on the next
     * visible pass.
     */
    @Override
    protected void onInvisible() {
        super.onInvisible();
        mHandler.sendEmptyMessage(MSG_ONINVISIBLE);
        mHandler.removeCallbacks(refreshRecommend);
        mHandler.removeCallbacks(refreshLocRunnable);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Tells the maps they are visible only after a 500 ms delay.
        mHandler.sendEmptyMessageDelayed(MSG_ONVISIBLE, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current holder's cache so new-file counts and timestamps survive a process
        // restart.
        saveHolderCache();
    }

    /**
     * Drops every queued poll and message so nothing touches the destroyed views. The handler and
     * runnables are kept so a recreated view can start them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
        // Keeps lazyLoad and the posted runnables from touching views until onCreateView runs
        // again.
        isPrepared = false;
    }

    /**
     * One handler for the four pictures and the four tiles; each tile's outer layout and its image
     * are bound, so either can be tapped. Without a holder every branch opens the add-device
     * prompt.
     */
    @Override
    @OnClick({R.id.main_page_picture_1, R.id.main_page_picture_2, R.id.main_page_picture_3, R.id.main_page_picture_4,
            R.id.row1Cloumn1Layout, R.id.row1Cloumn2Layout, R.id.row2Cloumn1Layout, R.id.row2Cloumn2Layout,
            R.id.ivRow2Cloumn1, R.id.ivRow2Cloumn2})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_page_picture_1:
            case R.id.main_page_picture_2:
            case R.id.main_page_picture_3:
            case R.id.main_page_picture_4:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                } else {
                    startActivity(new Intent(mContext, BabyPictureActivity.class));
                    // Viewing pictures clears the badge count and sets the view time, which also
                    // holds off the next recommend poll for 5 seconds.
                    holderCache.setFileUpdateNum(0);
                    holderCache.setLastViewTime(System.currentTimeMillis());
                }
                break;
            case R.id.row1Cloumn1Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                } else {
                    // 亲友通讯录
                    if (DeviceType.DEVICE_TYPE_CANDY1.equals(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, FollowMember4Gen1Activity.class)
                                .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    } else {
                        // Other types place a phone call to the device's SIM number; with no
                        // number a toast is shown and nothing else happens.
                        String sim = currentHolder.getSim();
                        if (TextUtils.isEmpty(sim)) {
                            ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
                            return;
                        }
                        Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + sim));
                        startActivity(phoneIntent);
                    }
                }
                break;
            case R.id.row1Cloumn2Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                } else {
                    // Follows the same type checks as the row 1, column 2 icon in
                    // setViewVisibility: steps, safe area, SOS contacts, clock or safe area.
                    if (App.hasStepCount(currentHolder.getDevicetype()) && !App.isCandy(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, SportActivity.class)
                                .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                    } else if (App.isCandy(currentHolder.getDevicetype()) || DeviceType.DEVICE_TYPE_K1.equals(currentHolder.getDevicetype())) {
                        if (DeviceType.DEVICE_TYPE_CANDY1.equals(currentHolder.getDevicetype())) {
                            startActivity(new Intent(mContext, SecurityZoneListActivity.class)
                                    .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                        } else {
                            startActivity(new Intent(mContext, FamilyNumberActivity.class)
                                    .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                        }
                    } else {
                        if (App.isBabyK5(currentHolder.getDevicetype())) {
                            startActivity(new Intent(mContext, ClockListActivity.class)
                                    .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                        } else {
                            startActivity(new Intent(mContext, SecurityZoneListActivity.class)
                                    .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                        }
                    }
                }
                break;
            case R.id.ivRow2Cloumn1:
            case R.id.row2Cloumn1Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                } else {
                    if (App.isBabyK7(currentHolder.getDevicetype())
                            || DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())) {
                        // 远程监听，手表回拨当前用户号码
                        currentUser = App.getUser(mContext);
                        if (currentUser != null && !StringUtil.isEmpty(currentUser.getTel())) {
                            // The tile is locked and the spinner shown before the request; the
                            // stored flag 1 lets initRmonLayout keep this state after a redraw
                            // until a reply or failure clears it.
                            ivRow2Cloumn1.setClickable(false);
                            pbRow2Cloumn1.setVisibility(View.VISIBLE);
                            SWHttpApi.sendCmdRmon(mCallback, currentHolder.getHolderId(), currentUser.getId(),
                                    currentUser.getTel(), currentHolder);
                            ReservoirUtils.getInstance().refreshAsync("rmon_cmd_sended_" + currentHolder.getHolderId(), 1);
                        }

                    } else {
                        if (DeviceType.DEVICE_TYPE_CANDY1.equals(currentHolder.getDevicetype())) {
                            // 监听频率
                            startActivity(new Intent(mContext, LocationModeActivity.class)
                                    .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                        } else {
                            // Gen1 and Candy types open the Gen1 member list, K1_WIFI the combined
                            // member and family number screen, and other types the Gen2 member
                            // list.
                            if (App.isGen1(currentHolder.getDevicetype()) || App.isCandy(currentHolder.getDevicetype())) {
                                startActivity(new Intent(mContext, FollowMember4Gen1Activity.class)
                                        .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                            } else if (DeviceType.DEVICE_TYPE_K1_WIFI.equals(currentHolder.getDevicetype())) {
                                startActivity(new Intent(mContext, FollowMemberAndFamilyNumberActivity.class)
                                        .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                            } else {
                                startActivity(new Intent(mContext, FollowMember4Gen2Activity.class)
                                        .putExtra("current_holder", currentHolder).putExtra("current_user", currentUser));
                            }
                        }
                    }
                }
                break;
            case R.id.ivRow2Cloumn2:
            case R.id.row2Cloumn2Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                } else {
                    // K7 sends a take-picture command. The spinner and stored flag are cleared by
                    // HiddenProcessBarRunnable after 30 seconds, or earlier by a failure reply.
                    if (App.isBabyK7(currentHolder.getDevicetype())) {
                        ivRow2Cloumn2.setClickable(false);
                        pbRow2Cloumn2.setVisibility(View.VISIBLE);
                        SWHttpApi.sendCmdTakePic(mCallback, currentHolder.getHolderId(), currentUser.getId(), currentHolder);
                        ReservoirUtils.getInstance().refreshAsync("take_pic_cmd_sended_" + currentHolder.getHolderId(), 1);
                        mHandler.postDelayed(
                                new HiddenProcessBarRunnable("take_pic_cmd_sended_" + currentHolder.getHolderId()), 30 * 1000);
                    } else {
                        if (DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())) {
                            // 视频通话
                            startActivity(new Intent(mContext, AgoraVideoActivity.class)
                                    .putExtra("holderId", currentHolder.getHolderId()));
                        } else {
                            // Gen1, Candy and K1_WIFI open position history. Admins open the
                            // time-range screen with type 0 for K5, K6, K8C and Q50, and type 1
                            // otherwise. Other users open position history.
                            if (App.isGen1(currentHolder.getDevicetype()) || App.isCandy(currentHolder.getDevicetype())
                                    || DeviceType.DEVICE_TYPE_K1_WIFI.equals(currentHolder.getDevicetype())) {
                                startActivity(
                                        new Intent(mContext, HistoryLocActivity.class).putExtra("current_holder", currentHolder));
                            } else if (currentHolder.isAdmin()) {
                                if (App.isBabyK5(currentHolder.getDevicetype()) || App.isBabyK6(currentHolder.getDevicetype())
                                        || DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())
                                        || DeviceType.DEVICE_TYPE_Q50.equals(currentHolder.getDevicetype())) {
                                    Intent intent = new Intent(mContext, WatchSetTimeRangeActivity.class);
                                    intent.putExtra("current_holder", currentHolder);
                                    intent.putExtra("type", 0);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mContext, WatchSetTimeRangeActivity.class);
                                    intent.putExtra("current_holder", currentHolder);
                                    intent.putExtra("type", 1);
                                    startActivity(intent);
                                }
                            } else {
                                startActivity(
                                        new Intent(mContext, HistoryLocActivity.class).putExtra("current_holder", currentHolder));
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onMapClick() {
        if (currentHolder == null) {
            App.showAddCapsule(getActivity());
        } else {
            Intent intent = new Intent(mContext, LocationActivity.class);
            intent.putExtra("current_user", currentUser);
            intent.putExtra("current_holder", currentHolder);
            startActivity(intent);
        }
    }

    /**
     * Polls only if the last location is at least 120 s old. With the last location at t and a
     * call at t + 90 s, 90000 < 120000, so it returns without a request.
     */
    private void refreshLocation() {
        if (currentHolder != null) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - holderCache.getLastLocationTime()) < REFRESH_INTERVAL_MILLIS) {
                // 距上次定位不足两分钟则不刷新
                return;
            }
            queryLocationFromServer(currentHolder.getDevicetype(), currentHolder.getHolderId());
        }
    }

    /**
     * Public entry that skips the 120 s throttle; an empty device type or an id of zero or less is
     * ignored.
     */
    public void getLocation(String devicetype, long holderid) {
        if (!StringUtil.isEmpty(devicetype) && holderid > 0) {
            queryLocationFromServer(devicetype, holderid);
        }
    }

    /**
     * Gen1 types fetch today's full position list; all other types fetch the combined main data
     * (steps, rank, position) as of the current time.
     */
    private void queryLocationFromServer(String devicetype, long holderid) {
        if (App.isGen1(devicetype)) {
            queryTodayPositionsByHolderFromServer(holderid);
        } else {
            SWHttpApi.getBaby2MainData(mCallback, currentUser.getId(), holderid,
                    StringUtil.getFormatDate("yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Repeats every 120 s while posted. Removing itself before posting again collapses duplicates
     * from repeated lazyLoad calls into one pending copy.
     */
    private Runnable refreshLocRunnable = new Runnable() {

        @Override
        public void run() {
            refreshLocation();
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, REFRESH_INTERVAL_MILLIS);
        }
    };

    /**
     * Requests positions from local midnight today up to midnight tomorrow; the holder id is also
     * passed as the tag, which onApiResult casts back to Long.
     */
    private void queryTodayPositionsByHolderFromServer(long holderID) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        String start = CommonUtils.time2Date(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
        cal.add(Calendar.DAY_OF_YEAR, 1);
        String end = CommonUtils.time2Date(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
        SWHttpApi.getHolderPositionList(mCallback, currentUser.getMobile(), holderID, start, end, holderID);
    }

    /**
     * Skips the request when pictures were viewed less than 5 s ago, for example 3000 ms after a
     * picture tap. The last view time is sent so the server can count files added since then.
     */
    private void refreshRecommend() {
        if (currentHolder != null) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - holderCache.getLastViewTime()) < 1000 * 5) {
                // 距上次查看不足五秒则不刷新
                return;
            }
            SWHttpApi.getRecommend(mCallback, currentUser.getId(), currentHolder.getHolderId(),
                    holderCache.getLastViewTime());
        }
    }

    /**
     * The field shares its name with the method above; removeCallbacks(refreshRecommend) elsewhere
     * refers to this Runnable. It repeats every 10 s.
     */
    private Runnable refreshRecommend = new Runnable() {
        @Override
        public void run() {
            refreshRecommend();
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 1000 * 10);
        }
    };

    /**
     * Routes each reply by API. Data for the current holder updates holderCache and the views;
     * data for any other holder is merged into that holder's stored cache, so a switch during a
     * request does not lose or misplace the result.
     */
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (success) {
            switch (apiInt) {
                case BABY2_GET_MAIN:
                    Log.e(TAG, "" + (result.getObject() == null));
                    if (result.getObject() != null) {
                        Baby2MainData data = (Baby2MainData) result.getObject();
                        // The holder id is compared because onUpdate may have switched holders
                        // while the request was in flight.
                        if (currentHolder != null && currentHolder.getHolderId() == data.getHolderId()) {
                            holderCache.setTodayStepValue(data.getStepValue());
                            holderCache.setStepRank(data.getRank());
                            holderCache.setLastLocationTime(System.currentTimeMillis());
                            // The position is stored in the database and sent only to the map
                            // whose frame is visible.
                            HolderPositionDto holderPosition = data.convertToHolderPosition();
                            DBAdapter.addHolderPosition(mContext, holderPosition);
                            if (mapFrame.getVisibility() == View.VISIBLE) {
                                mapFrag.refreshPosition(holderPosition);
                            } else if (smallMapFrame.getVisibility() == View.VISIBLE) {
                                smallMapFrag.refreshPosition(holderPosition);
                            }
                            // Redraws the pictures at once and queues a step message 200 ms later.
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW_PIC, 0);
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW_STEP, 200);
                        } else {
                            HolderCache temp = ReservoirUtils.getInstance().get("key_cache_" + data.getHolderId(),
                                    HolderCache.class);
                            if (temp == null) {
                                temp = new HolderCache();
                            }
                            temp.setTodayStepValue(data.getStepValue());
                            temp.setStepRank(data.getRank());
                            temp.setLastLocationTime(System.currentTimeMillis());
                            ReservoirUtils.getInstance().refresh("key_cache_" + data.getHolderId(), temp);
                        }
                    }
                    break;
                case GET_RECOMMEND:
                    final RecommendInfo recommendInfo = (RecommendInfo) result.getObject();
                    if (currentHolder != null && recommendInfo != null
                            && currentHolder.getHolderId() == recommendInfo.getHolderId()) {
                        // The view time is set only when none exists, so the first reply starts
                        // the window used by the next refreshRecommend call.
                        if (holderCache.getLastViewTime() == 0) {
                            holderCache.setLastViewTime(System.currentTimeMillis());
                        }
                        holderCache.setFileUpdateNum(recommendInfo.getFileUpdateNum());
                        holderCache.setRecommendPicList(recommendInfo.getFileList());
                        mHandler.sendEmptyMessage(MSG_INIT_VIEW_PIC);
                    } else {
                        if (recommendInfo != null && recommendInfo.getHolderId() > 0) {
                            HolderCache temp = ReservoirUtils.getInstance().get(
                                    "key_cache_" + recommendInfo.getHolderId(), HolderCache.class);
                            if (temp == null) {
                                temp = new HolderCache();
                            }
                            // For a non-current holder the stored view time is set only if none
                            // exists, as for the current holder.
                            if (temp.getLastViewTime() == 0) {
                                temp.setLastViewTime(System.currentTimeMillis());
                            }
                            temp.setFileUpdateNum(recommendInfo.getFileUpdateNum());
                            temp.setRecommendPicList(recommendInfo.getFileList());
                            ReservoirUtils.getInstance().refresh("key_cache_" + recommendInfo.getHolderId(), temp);
                        }
                    }
                    break;
                case GET_HOLDER_POSITION:
                    // The tag is the holder id that queryTodayPositionsByHolderFromServer passed
                    // in.
                    long holderId = (Long) tag;
                    List<HolderPositionDto> holderLocList = (List<HolderPositionDto>) result.getObject();
                    if (holderId > 0 && holderLocList != null && !holderLocList.isEmpty()) {
                        // The last list entry is the position sent to the map; every entry is
                        // stamped with the holder id before being stored.
                        final HolderPositionDto positionDto = holderLocList.get(holderLocList.size() - 1);

                        for (HolderPositionDto loc : holderLocList)
                            loc.setHolderID(holderId);
                        DBAdapter.addPositions(mContext, holderLocList);

                        if (currentHolder != null && holderId == currentHolder.getHolderId()) {
                            holderCache.setLastLocationTime(System.currentTimeMillis());
                            // Only the large map is refreshed from this reply, and only while its
                            // frame is visible.
                            if (mapFrag != null && mapFrame.getVisibility() == View.VISIBLE) {
                                mapFrag.refreshPosition(positionDto);
                            }
                        } else {
                            HolderCache temp = ReservoirUtils.getInstance().get("key_cache_" + holderId,
                                    HolderCache.class);
                            if (temp == null) {
                                temp = new HolderCache();
                            }
                            temp.setLastLocationTime(System.currentTimeMillis());
                            ReservoirUtils.getInstance().refresh("key_cache_" + holderId, temp);
                        }
                    }
                    break;
                case CMD_RMON:
                    // Shows a notice with the user's number and closes it after 5 s; the stored
                    // flag is cleared and the tile re-enabled through HiddenProcessBarRunnable.
                    remindDialog.show(String.format(getString(R.string.remote_call_tip), currentUser.getTel()));
                    HolderBean sentHolder = (HolderBean) tag;
                    if (sentHolder != null) {
                        mHandler.post(new HiddenProcessBarRunnable("rmon_cmd_sended_" + sentHolder.getHolderId()));
                    }
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            remindDialog.dismiss();
                        }
                    }, 5 * 1000);
                    break;
            }
        } else {
            // On failure the pending flag for the command's holder is deleted and the tile is
            // redrawn so it can be tapped again; a toast then shows the server message or a
            // generic network error.
            switch (apiInt) {
                case CMD_RMON:
                    HolderBean bean = (HolderBean) tag;
                    if (bean != null) {
                        ReservoirUtils.getInstance().delete("rmon_cmd_sended_" + bean.getHolderId());
                        initRmonLayout();
                    }
                    break;
                case CMD_TAKE_PIC:
                    bean = (HolderBean) tag;
                    if (bean != null) {
                        ReservoirUtils.getInstance().delete("take_pic_cmd_sended_" + bean.getHolderId());
                        initTakePicLayout();
                    }
                    break;
            }
            if (result != null && !StringUtil.isEmpty(result.getMessage())) {
                ToastUtil.show(mContext, result.getMessage());
            } else {
                ToastUtil.show(mContext, getResources().getString(R.string.unknown_network_error));
            }
        }
    }

    /**
     * Clears a stored command flag and, if the view is prepared and visible, redraws the matching
     * tile. The flag is cleared even when the view is gone, so the next initView shows the tile
     * enabled.
     */
    private class HiddenProcessBarRunnable implements Runnable {
        private String key;

        public HiddenProcessBarRunnable(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            if (ReservoirUtils.getInstance().get(key, int.class, 0) != 0) {
                ReservoirUtils.getInstance().delete(key);
            }
            if (!isPrepared || !isVisible) {
                return;
            }
            // The key prefix picks the tile, so a key must contain one of the two prefixes used
            // when the commands are sent.
            if (key.indexOf("rmon_cmd_sended") > -1) {
                initRmonLayout();
            }
            if (key.indexOf("take_pic_cmd_sended") > -1) {
                initTakePicLayout();
            }
        }
    }
}
