/*
 * Lists push and system messages for the selected holder in a pull-to-refresh list, loading only
 * once the view exists and the fragment is visible. A pull-down refresh clears msgList and starts
 * two requests at once: push messages for the last day and system messages over SYSTEM_DAY days.
 * Each request is tracked by its own HttpHandler field. The shared ApiCallback saves each reply to
 * the database, adds it to msgList while it still matches the current holder, and clears that
 * request's field; once both fields are null, it ends the refresh and hands msgList to the
 * adapter. Touches on the list are consumed while a refresh runs, and showing the list cancels
 * matching notifications and clears unread marks.
 */
package com.brasavel.capsule.ui.msg;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.push.PushReceiver;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.listview.PullToRefreshBase;
import com.brasavel.widget.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageFrag extends LazyFragment implements MainTabActivity.UpdateAble, PullToRefreshBase.OnRefreshListener<ListView>, MessageAdapter.AdapterDataSetChangedListener, View.OnTouchListener {
    private static final String TAG = MessageFrag.class.getSimpleName();
    private Context mContext;
    public static final int SYSTEM_DAY = 7;//系统消息请求的天数
    /**
     * 消息变更广播
     */
    public static final String INTENT_UPDATE_MESSAGE = "android.brasavel.message.change";
    public static final String EXTRA_MESSAGE_DATA = "messagedata";
    /**
     * 刷新回调
     */
    private ApiCallback mCallback;
    /**
     * Each handler is non-null while its request is running; when both are null, no refresh is in
     * progress, and the pull-down, callback and view teardown all rely on this.
     */
    private HttpHandler mLoadingSysHandler;
    private HttpHandler mLoadingPushHandler;
    @ViewInject(R.id.msgPullListView)
    private PullToRefreshListView mPullListView;
    private ListView mMessageListView;
    private MessageAdapter mAdapter;
    private User currentUser;
    private boolean mInterceptEventEnable;
    /*当前选中的手环*/
    private HolderBean currentHolder;
    private View mRootView;
    /*在没有数据时，展示的空布局界面*/
    @ViewInject(R.id.noDataLayout)
    private LinearLayout noDataLayout;
    /**
     * 子线程更新主线程数据
     */
    private Handler mHandler = new Handler() {

        // The adapter posts message 0 through this handler, which it receives at construction.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 刷新当前界面，但是存在内存泄漏
                    if (MessageFrag.this.isVisible) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Collects the replies of both requests for the current holder; it is cleared on a holder
     * switch, at each pull-down and when a running refresh is dropped.
     */
    private List<PushMessageData> msgList=new ArrayList<>();

    /*初始化标签*/
    public boolean isPrepared;

    /**
     * Set true in onCreateView once the views are bound; lazyLoad does nothing before that.
     */
    public boolean isPrepared() {
        return isPrepared;
    }

    private boolean isInterceptTouchEventEnabled() {
        return mInterceptEventEnable;
    }

    /**
     * onTouch reads this flag; while it is true, touches on the list are consumed.
     */
    public void setmInterceptEventEnable(boolean mInterceptEventEnable) {
        this.mInterceptEventEnable = mInterceptEventEnable;
    }

    // 切换手环时的回调
    @Override
    public void onUpdate(HolderBean bean) {
        // Clears the list when the selection is removed or changes to another holder id, for
        // example from 5 to 7; reselecting id 5 keeps the list, so lazyLoad does not fetch again.
        if(bean == null||(bean != null&&currentHolder!=null&&bean.getHolderId()!=currentHolder.getHolderId())){
            msgList.clear();
            mAdapter.notifyDataSetChanged();
        }
        this.currentHolder = bean;
        lazyLoad();
    }

    @Override
    public int getTitleRes() {
        // Returns -1 while a holder is selected and the Message title otherwise.
        return currentHolder != null ? -1 : R.string.Message;
    }

    public static MessageFrag newInstance(HolderBean selectHolder) {
        MessageFrag fragment = new MessageFrag();
        Bundle args = new Bundle();
        // The holder travels in the fragment arguments, and onCreate reads it back under the same
        // key.
        args.putSerializable("current_holder", selectHolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        currentUser = App.getUser(mContext);
        mCallback = new ApiCallback();
        currentHolder = (HolderBean) getArguments().getSerializable("current_holder");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_message, container, false);
        ViewUtils.inject(this, mRootView);
        initView();
        // The flag is raised before lazyLoad so that this first call can load if the fragment is
        // already visible.
        isPrepared=true;
        lazyLoad();
        return mRootView;
    }

    private void initView() {
        // Loading on pull-up and on scroll is turned off, so only pull-down starts a refresh from
        // the list.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(this);
        mAdapter = new MessageAdapter(mContext, mHandler);
        mAdapter.setAdapterDataSetChangedListener(this);
        mMessageListView = mPullListView.getRefreshableView();
        mMessageListView.setDivider(null);
        // The adapter handles item clicks and long clicks itself.
        mMessageListView.setOnItemClickListener(mAdapter);
        mMessageListView.setOnItemLongClickListener(mAdapter);
        mMessageListView.setAdapter(mAdapter);
        mMessageListView.setOnTouchListener(this);
    }

    @Override
    protected void lazyLoad() {
        if(!isPrepared||!isVisible){
            return;
        }
        ((MainTabActivity) getActivity()).updateToolbar();
        // A refresh is started only when the list is empty, so returning to a filled tab does not
        // fetch again.
        if(currentUser!=null && currentHolder!=null)
            if(msgList.isEmpty())
            mPullListView.doPullRefreshing(true, 100);
        // Runs over the current list, so it cancels nothing until some messages have been loaded.
        cancelNotification();
        resetUnreadFlag();
    }


    @Override
    public void onDestroyView() {
        // A refresh that is still running is dropped, and its partial list is cleared.
        if (null != mLoadingSysHandler || null != mLoadingPushHandler) {
            // An unfinished refresh is dropped, so lazyLoad fetches again once the view is back.
            mLoadingSysHandler = null;
            mLoadingPushHandler = null;
            msgList.clear();
        }
        // Also clears the touch interception, which would otherwise block the list.
        stopRefresh(false);
        ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        mAdapter.stopPlay();
        mAdapter.resetCurrentPlayFlag();
        // Removes pending messages so that the handler does not refresh the adapter after the view
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void setLastUpdateTime() {
        String text = CommonUtils.time2Date(System.currentTimeMillis(), "MM-dd HH:mm");
        mPullListView.setLastUpdatedLabel(text);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A second pull-down is ignored while either request is still running.
        if (null != mLoadingSysHandler || null != mLoadingPushHandler)
            return;
        /*拦截事件为真，在下拉刷新的时候，不允许滚动列表*/
        setmInterceptEventEnable(true);
        if (currentHolder != null) {
            msgList.clear();
            mAdapter.notifyDataSetChanged();
            // With isAfter true and no start date, the push window runs from one day ago to now.
            requestPushDataFromServer(currentUser.getMobile(), currentHolder.getHolderId(), null, true);
            requestSystemMsgList(currentUser.getId(), currentHolder.getHolderId(), SYSTEM_DAY);
        } else {
            // Without a holder there is nothing to load, so the pull state is ended at once.
            stopRefresh(false);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (currentHolder != null) {
            // The list is not cleared here, so this reply is appended to what is already shown.
            requestPushDataFromServer(currentUser.getMobile(), currentHolder.getHolderId(), null, false);
        }
    }

    /**
     * Ends both pull states, sets whether more data exists, stamps the update label and clears
     * unread marks.
     */
    private void stopRefresh(boolean isHasMore) {
        setmInterceptEventEnable(false);
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
        mPullListView.setHasMoreData(isHasMore);
        setLastUpdateTime();
        resetUnreadFlag();
    }


    @Override
    public void dataSetChanged() {
        // Called back by the adapter; the empty layout is shown whenever msgList has no entries.
        LogUtils.e(MessageFrag.TAG + "->dataSetChanged->count[" + msgList.size() + "]");
        {
            if (msgList != null && !msgList.isEmpty()) {
                noDataLayout.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void cancelNotification() {
        if (currentHolder != null) {
            if (msgList != null && !msgList.isEmpty()) {
                for (PushMessageData msg : msgList) {
                    NotificationManager mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id is notifyId plus holder id plus message type, cast to int; for holder
                    // 7 and type 14, notifyId + 21 is cancelled, and repeated types cancel the
                    // same id again.
                    mNotificationManager.cancel((int)(PushReceiver.notifyId + currentHolder.getHolderId() + msg.getType()));
                }
            }

        }
    }

    private void resetUnreadFlag() {
        if (currentHolder != null) {
            // Tab index 1 is the flag that this screen clears for the holder; stored push rows are
            // marked read only when some exist.
            if (NotificationCenter.isTabNew(mContext, 1, currentHolder.getHolderId())) {
                NotificationCenter.setTabNew(mContext, 1, false, currentHolder.getHolderId());
            }
            if (DBAdapter.countAllPushData(mContext, currentHolder.getHolderId()) > 0) {
                DBAdapter.updatePushDataToRead(mContext, currentHolder.getHolderId());
            }
        }

    }

    /*
     * 根据用户手机号码,手环ID，时间请求推送消息列表
     */
    private void requestPushDataFromServer(String userMobile, long holderId, Date startDate, boolean isAfter) {
        // With isAfter true, the window runs from startDate, or one day ago, up to now; otherwise
        // it ends at startDate, or now, and starts one day earlier, for example from 10:00 the day
        // before to 10:00.
        String startTime;
        String endTime;
        if(isAfter){
            if (startDate == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -1);
                startDate = calendar.getTime();
            }
            startTime = CommonUtils.date2String(startDate, "yyyy-MM-dd HH:mm:ss");
            endTime = CommonUtils.date2String(new Date(), "yyyy-MM-dd HH:mm:ss");
        }else{
            if (startDate == null) {
                startDate = new Date();
            }
            endTime = CommonUtils.date2String(startDate, "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            cal.add(Calendar.DAY_OF_MONTH,-1);
            startTime = CommonUtils.date2String(cal.getTime(),"yyyy-MM-dd HH:mm:ss");
        }
        // Requests the first page with up to 100 entries; the handler is stored so that the
        // refresh counts as running until the callback clears it.
        mLoadingPushHandler = SWHttpApi.getPushMessageList(mCallback, holderId,
                startTime, endTime, 0, 100,userMobile);
    }

    /*
     * 根据id 时间请求系统消息列表
     */
    private void requestSystemMsgList(long userId, long holderId, int days) {
        // The days argument is SYSTEM_DAY, which is 7, at the call site.
        mLoadingSysHandler = SWHttpApi.getSystemMsgList(mCallback, userId, holderId, days);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LogUtils.e(MessageFrag.TAG + "->onTouch->拦截事件" + mInterceptEventEnable);
        // Returning true consumes the event, so the list cannot be scrolled during a pull-down
        // refresh.
        return isInterceptTouchEventEnabled();
    }
    class ApiCallback extends BaseApi.SampleCallback {
        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiInt,
                                ReturnBean<?> result, Object tag) {
            // Once the view is gone, the reply is dropped; onDestroyView has already cleared both
            // handler fields.
            if (getView() == null) {
                return;
            }
            if (success) {
                // The tag is read as the id of the holder that the request was made for.
                long holderId= (Long)tag;
                List<PushMessageData> datas = (List<PushMessageData>) result.getObject();
                LogUtils.e("datas:"+(datas == null ? 0 : datas.size())+",tag:"+tag+",holder:"+holderId);
                if (datas != null) {
                    // Replies are stored for their own holder even if the user has since switched
                    // to another one.
                    DBAdapter.savePushDataList(mContext, datas, holderId);
                }
                // Only replies for the holder still selected reach the visible list.
                if(currentHolder!=null&&currentHolder.getHolderId()==holderId){
                    if(datas!=null&& !datas.isEmpty()){
                        msgList.addAll(datas);
                        mAdapter.notifyDataSetChanged();
                    }
                }

            } else {
                if (result != null) {
                    // Code 40102 means the token is no longer accepted; the user is told and sent
                    // back to login.
                    if ("40102".equals(result.getCode())) {
                        ToastUtil.show(getActivity(),
                                getResources().getString(R.string.invalid_token));
                        App.exitToLogin(getActivity());
                    } else {
                        ToastUtil.show(mContext, result.getMessage());
                    }
                } else {
                    ToastUtil.show(mContext, R.string.timeout);
                }
            }
            if (null != mContext) {
                // GET_ALERT_MSG marks the system-message request; any other API is treated as the
                // push request.
                if (apiInt == ApiEnum.GET_ALERT_MSG) {
                    mLoadingSysHandler = null;
                } else {
                    mLoadingPushHandler = null;
                }
                if (null == mLoadingSysHandler && null == mLoadingPushHandler) {
                    // 更新列表
                    stopRefresh(false);
                    // The adapter receives the merged list only once, after both replies.
                    if (currentHolder != null) {
                        mAdapter.updateList(msgList,currentHolder);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
