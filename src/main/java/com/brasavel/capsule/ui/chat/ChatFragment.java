/*
 * Runs the chat tab for the selected holder: a message list loaded from a per-user, per-holder
 * ChatDatabase, a press-and-hold voice recorder, a text box, a call button and a paged emoji and
 * sticker panel. The list shows the newest LOAD_SIZE rows; pull-to-refresh, send and receive
 * callbacks resize that window and rebind the adapter through getCursor. Recording is driven by
 * onTouch, a one-second Runnable tick and AmrRecorder state callbacks, which share mState,
 * mVoiceLength and mCurrentFilePath. Finished clips go to AmrManager.uploadAmr. onUpdate swaps the
 * holder at runtime and rebuilds the toolbar, panel and list. Views exist only between
 * onCreateView and onDestroyView.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EmojiFilter;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.listview2.PullToRefreshLayout;
import com.brasavel.widget.listview2.PullableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for nearly every collaborator: tab updates from
 * MainTabActivity, recorder state and mic level, the record button's touches and its own
 * one-second tick (run), list refresh and send/receive events, pull-to-refresh, and emoji and
 * sticker picks.
 */
public class ChatFragment extends LazyFragment implements MainTabActivity.UpdateAble, AmrRecorder.RecordListener,
        View.OnTouchListener, View.OnClickListener, Runnable, ChatListAdapter.UpdateListListener, AmrManager.SendMessageListener,
        PullToRefreshLayout.OnRefreshListener, EmojiGridAdapter.EmojiAdapterOnItemClickListener, StickerGridAdapter.StickerAdapterOnItemClickListener {

    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Upper bound, in run() ticks, on a single clip; at this count the clip is stopped and
     * uploaded automatically.
     */
    private static final int MAX_RECORD_SECONDS = 15;

    /**
     * Delay in milliseconds between recording ticks posted on mRecordRootView.
     */
    private static final int ONE_SECOND = 1000;

    @ViewInject(R.id.AudioRecord_Cancel)
    private View mCancelImg;

    @ViewInject(R.id.AudioRecord_AudioLevel)
    private ImageView mLevelImg;

    @ViewInject(R.id.AudioRecord_Text)
    private TextView mRecordTv;

    @ViewInject(R.id.frag_chat_layout_record)
    private View mRecordRootView;

    @ViewInject(R.id.AudioRecord_Text_Bg)
    private View mTextBg;

    @ViewInject(R.id.ivRecord)
    private ImageView ivRecord;
    @ViewInject(R.id.ivText)
    private ImageView ivText;
    @ViewInject(R.id.ivVoice)
    private ImageView ivVoice;
    @ViewInject(R.id.ivEmoji)
    private ImageView ivEmoji;
    @ViewInject(R.id.ivCall)
    private ImageView ivCall;

    @ViewInject(R.id.emojiFrame)
    private LinearLayout emojiFrame;
    @ViewInject(R.id.etContent)
    private EditText etContent;

    @ViewInject(R.id.emojiViewPager)
    private ViewPager emojiViewPager;

    @ViewInject(R.id.point_container)
    private LinearLayout pointContainer;

    /**
     * Selected holder; may be null, and most setup steps skip their work when it is.
     */
    private HolderBean currentHolder;
    private User currentUser;
    /**
     * Cached string form of currentUser's id, used as the sender id and in the recording file
     * path.
     */
    private String currentUserId;
    private PullableListView msgList;
    private PullToRefreshLayout pullToRefreshLayout;
    private ChatListAdapter mAdapter;
    /**
     * Obtained in onCreate and used by toggleSoftInput to show or hide the keyboard for etContent.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Size of the message window: getCursor returns at most this many of the newest rows; starts
     * at 10 and changes with refresh, send, receive and list updates.
     */
    public int LOAD_SIZE = 10;
    /**
     * Step added to LOAD_SIZE on each pull-to-refresh, e.g. 10 to 20 to 30.
     */
    public int PER_SIZE = 10;

    /**
     * Created lazily by initRecorder on the first touch of the record button; released and nulled
     * when the holder changes or the view is destroyed.
     */
    private AmrRecorder mRecorder;

    /**
     * Seconds recorded so far: -1 when no recording is active, set to 0 on press and raised by one
     * on each run() tick.
     */
    private int mVoiceLength = -1;

    /**
     * Path of the last stopped recording, captured in updateVoiceViews; reset to null once the
     * clip is uploaded or discarded.
     */
    private String mCurrentFilePath;

    /**
     * Created on the main thread in onCreate so that ResultReceiver callbacks from the input
     * method arrive on the UI thread.
     */
    private Handler mHandler;

    private View mRootView;

    /**
     * Current recording phase, shared by onTouch, run, cancelRecording and setRecordViewState;
     * null until the first state change.
     */
    private State mState;

    /**
     * IDLE means not recording, RECORD means recording with the finger on the button, CANCEL means
     * the finger has moved off the button, and LIMIT_ERROR means the recorder reported a failure.
     */
    enum State {
        IDLE, RECORD, CANCEL, LIMIT_ERROR,
    }

    /**
     * Set in onCreateView once views are injected; lazyLoad and onUpdate touch the views only
     * after it is true.
     */
    public boolean isPrepared;

    /**
     * Pages of the emoji ViewPager, rebuilt by getGridViewList and read by MyPagerAdapter.
     */
    private List<View> mGridViewList;
    /**
     * Index of the selected emoji page, updated in onPageSelected.
     */
    private int pageNumber;

    /**
     * False for no holder or for device types K2C and K10; it hides the emoji button and picks the
     * record button's drawable instead of its color.
     */
    private boolean emojiFlag = true;
    /**
     * True when App.isAndroidDevice accepts the holder's device type; such holders get the text
     * toggle, no call button and three page dots.
     */
    private boolean androidDeviceFlag = false;

    public boolean isPrepared() {
        return isPrepared;
    }

    /*
     * (non-Javadoc)
     * @see com.brasavel.capsule.ui.MainTabActivity.UpdateAble#onUpdate(com.brasavel.capsule.bean.HolderBean)
     */
    @Override
    public void onUpdate(HolderBean bean) {

        // Any recorder belongs to the previous holder, because its output path is built from the
        // holder id, so a change of holder (or a null on either side) cancels the recording and
        // drops the recorder; initRecorder will make a new one.
        if (mRecorder != null && (bean == null || currentHolder == null
                || bean.getHolderId() != currentHolder.getHolderId())) {
            cancelRecording();
            mRecorder.release();
            mRecorder = null;
        }
        // The flags are recomputed exactly as in onCreate, because initViewPager and initToolBar
        // below read them.
        currentHolder = bean;
        emojiFlag = currentHolder != null && !DeviceType.DEVICE_TYPE_K2C.equals(currentHolder.getDevicetype())
                && !DeviceType.DEVICE_TYPE_K10.equals(currentHolder.getDevicetype());
        androidDeviceFlag = null!=currentHolder && App.isAndroidDevice(currentHolder.getDevicetype());
        // Before onCreateView the views are not injected, so only the fields are updated;
        // onCreateView builds the UI later from them.
        if(isPrepared){
            initViewPager();
            initToolBar();
            if (isVisible) {
                if (currentUser != null && currentHolder != null) {
                    // Clears the new-message badge for this holder under tab index 2 once the chat
                    // is actually on screen.
                    if (NotificationCenter.isTabNew(getActivity(), 2, currentHolder.getHolderId())) {
                        NotificationCenter.setTabNew(getActivity(), 2, false, currentHolder.getHolderId());
                    }
                    if (mAdapter != null) {
                        mAdapter.refreshUser(getActivity(), String.valueOf(currentUser.getId()),
                                String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(), currentHolder);
                        // Rebinds the adapter to the new holder's messages with the current window
                        // size, then scrolls to the newest row after 100 ms so the list has laid
                        // out first.
                        mAdapter.refreshList(getCursor(LOAD_SIZE));
                        postSetListViewLastSelection(100);
                        mAdapter.release();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public int getTitleRes() {
        // Returns -1 when a holder is selected and the voice_chat string only when there is none.
        return currentHolder != null?-1:R.string.voice_chat;
    }

    /**
     * The holder and user travel as Serializable arguments so they are restored when the system
     * recreates the fragment; onCreate reads them back under the same keys.
     */
    public static ChatFragment newInstance(HolderBean selectHolder, User user) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putSerializable("current_holder", selectHolder);
        args.putSerializable("current_user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Requires the arguments set by newInstance; currentUser must be non-null, since its id is
        // read without a check.
        final Bundle arg = getArguments();
        currentHolder = (HolderBean) arg.getSerializable("current_holder");
        currentUser = (User) arg.getSerializable("current_user");
        currentUserId = String.valueOf(currentUser.getId());
        emojiFlag = currentHolder != null && !DeviceType.DEVICE_TYPE_K2C.equals(currentHolder.getDevicetype())
                && !DeviceType.DEVICE_TYPE_K10.equals(currentHolder.getDevicetype());
        androidDeviceFlag = null != currentHolder && App.isAndroidDevice(currentHolder.getDevicetype());
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Order matters: views are injected before listeners and adapters use them, and isPrepared is
     * set before lazyLoad so that call is not skipped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_chat, container, false);
        ViewUtils.inject(this, mRootView);
        ivRecord.setOnTouchListener(this);
        initViewPager();
        initToolBar();
        initListView(mRootView);
        ((MainTabActivity)getActivity()).updateToolbar();
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see com.brasavel.capsule.base.LazyFragment#lazyLoad()
     */
    @Override
    protected void lazyLoad() {
        // Runs only once the views exist and the fragment is visible. With a user and holder it
        // rebinds and loads the newest LOAD_SIZE rows and clears the tab badge. Otherwise it
        // empties the list with a null cursor. In both cases it then scrolls to the last row.
        if(!isPrepared || !isVisible){
            return;
        }
        if (currentUser != null && currentHolder != null) {
            mAdapter.refreshUser(getActivity(), String.valueOf(currentUser.getId()),
                    String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(), currentHolder);
            mAdapter.refreshList(getCursor(LOAD_SIZE));

            if (NotificationCenter.isTabNew(getActivity(), 2, currentHolder.getHolderId())) {
                NotificationCenter.setTabNew(getActivity(), 2, false, currentHolder.getHolderId());
            }
        } else {
            if (mAdapter == null) {
                return;
            }
            mAdapter.refreshList(null);
        }
        postSetListViewLastSelection(0);
    }

    /**
     * The list, its adapter, the AmrManager send listener and pull-to-refresh are wired only when
     * both user and holder exist. Otherwise msgList, mAdapter and pullToRefreshLayout stay null.
     */
    private void initListView(View rootView) {

        if (currentUser != null && currentHolder != null) {
            msgList = (PullableListView) rootView.findViewById(R.id.msg_list);
            mAdapter = new ChatListAdapter(getActivity(), String.valueOf(currentUser.getId()),
                    String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(), getCursor(LOAD_SIZE), currentHolder);
            mAdapter.setUpdateListListener(this);
            mAdapter.registerListener();
            AmrManager.getManager(getActivity()).setSendMessageListener(this);
            // Touches on the list dismiss the keyboard and emoji panel; see MyTouchListener.
            msgList.setOnTouchListener(new MyTouchListener());
            msgList.setAdapter(mAdapter);

            pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
            pullToRefreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * The page-dot count comes from androidDeviceFlag (3 or 2), while the pages themselves come
     * from getGridViewList by device type; the panel starts hidden.
     */
    private void initViewPager() {
        emojiFrame.setVisibility(View.GONE);
        final MyPagerAdapter mPagerAdapter;
        if(androidDeviceFlag){
            mPagerAdapter = new MyPagerAdapter(3);
        } else {
            mPagerAdapter = new MyPagerAdapter(2);
        }
        getGridViewList();
        emojiViewPager.setAdapter(mPagerAdapter);
        emojiViewPager.setOnPageChangeListener(mPagerAdapter);
    }

    /**
     * Rebuilds the panel pages for the current holder, reusing and clearing the list. Type K8C
     * gets three pages: a 7-column emoji RecyclerView and two 4-column sticker grids. Every other
     * type gets only the two sticker grids. With no holder the list is left as it was.
     */
    private void getGridViewList() {
        if (null != currentHolder) {
            if (mGridViewList == null) {
                mGridViewList = new ArrayList<View>();
            }
            mGridViewList.clear();
            if (DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype())) {
                GridLayoutManager manager = new GridLayoutManager(getContext(),7);
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // In the 7-column grid, position 19 spans two columns: rows hold 0-6 and
                        // 7-13, then 14-18 take five cells and 19 fills the last two, ending the
                        // third row at 21 cells.
                        return position == (21 - 2)? 2 : 1;
                    }
                });
                final RecyclerView mRecyclerView = new RecyclerView(getContext());
                mRecyclerView.setLayoutManager(manager);
                final EmojiGridAdapter emojiGridAdapter = new EmojiGridAdapter(getActivity(),currentUser,currentHolder,etContent);
                mRecyclerView.setAdapter(emojiGridAdapter);
                // The emoji adapter also receives editor actions from etContent, so it can act on
                // the keyboard's action key.
                etContent.setOnEditorActionListener(emojiGridAdapter);
                emojiGridAdapter.setOnItemClickListener(this);
                mGridViewList.add(mRecyclerView);

                final MyGridView mGridPage1 = new MyGridView(getActivity());
                mGridPage1.setNumColumns(4);
                final StickerGridAdapter stickerGridAdapter1 = new StickerGridAdapter(getContext(), currentUser, currentHolder,
                        0, 8);
                mGridPage1.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage1.setAdapter(stickerGridAdapter1);
                mGridPage1.setOnItemClickListener(stickerGridAdapter1);
                stickerGridAdapter1.setOnItemClickListener(this);
                mGridViewList.add(mGridPage1);

                final MyGridView mGridPage2 = new MyGridView(getActivity());
                mGridPage2.setNumColumns(4);
                final StickerGridAdapter stickerGridAdapter2 = new StickerGridAdapter(getContext(), currentUser, currentHolder,
                        1, 8);
                mGridPage2.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage2.setAdapter(stickerGridAdapter2);
                mGridPage2.setOnItemClickListener(stickerGridAdapter2);
                stickerGridAdapter2.setOnItemClickListener(this);
                mGridViewList.add(mGridPage2);

            } else {
                final MyGridView mGridPage1 = new MyGridView(getActivity());
                mGridPage1.setNumColumns(4);
                final StickerGridAdapter stickerGridAdapter1 = new StickerGridAdapter(getContext(), currentUser, currentHolder,
                        0, 8);
                mGridPage1.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage1.setAdapter(stickerGridAdapter1);
                mGridPage1.setOnItemClickListener(stickerGridAdapter1);
                stickerGridAdapter1.setOnItemClickListener(this);
                mGridViewList.add(mGridPage1);

                final MyGridView mGridPage2 = new MyGridView(getActivity());
                mGridPage2.setNumColumns(4);
                final StickerGridAdapter stickerGridAdapter2 = new StickerGridAdapter(getContext(), currentUser, currentHolder,
                        1, 8);
                mGridPage2.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage2.setAdapter(stickerGridAdapter2);
                mGridPage2.setOnItemClickListener(stickerGridAdapter2);
                stickerGridAdapter2.setOnItemClickListener(this);
                mGridViewList.add(mGridPage2);
            }
        }
    }

    /**
     * update the tool bar ui .
     */
    private void initToolBar() {
        // Android holders start in voice mode with a toggle to text and no call button. Other
        // holders always show the call button and never the text toggle, and show the emoji button
        // only when emojiFlag is true. Both paths clear any typed text.
        if(androidDeviceFlag) {
            ivCall.setVisibility(View.GONE);
            ivVoice.setVisibility(View.GONE);
            etContent.setVisibility(View.GONE);
            ivText.setVisibility(View.VISIBLE);
            ivRecord.setVisibility(View.VISIBLE);
            ivEmoji.setVisibility(View.VISIBLE);
            etContent.setText("");
            ivRecord.setBackgroundResource(R.color.login_btn_default);
        } else {
            ivCall.setVisibility(View.VISIBLE);
            ivVoice.setVisibility(View.GONE);
            etContent.setVisibility(View.GONE);
            ivText.setVisibility(View.GONE);
            ivRecord.setVisibility(View.VISIBLE);
            etContent.setText("");
            if (emojiFlag) {
                ivEmoji.setVisibility(View.VISIBLE);
                ivRecord.setBackgroundResource(R.color.login_btn_default);
            } else {
                ivEmoji.setVisibility(View.GONE);
                ivRecord.setBackgroundResource(R.drawable.btn_corner_record_def);
            }
        }
    }

    /**
     * Returns at most loadSize of the newest rows for this user and holder, ordered by _id
     * descending, or null when no database wrapper is returned. Requires currentUser and
     * currentHolder to be non-null.
     */
    private Cursor getCursor(int loadSize) {
        final ChatDatabase db = ChatDbFactory.createDbWrapper(getActivity(), String.valueOf(currentUser.getId()),
                String.valueOf(currentHolder.getHolderId()));
        return (db == null) ? null : db.query(null, null, null, "_id DESC", String.valueOf(loadSize));
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // 下拉刷新操作
        LOAD_SIZE += PER_SIZE;
        // Requeries with the larger window so older messages appear, then ends the refresh at once
        // with result code 0.
        mAdapter.refreshList(getCursor(LOAD_SIZE));
        pullToRefreshLayout.refreshFinish(0);

    }

    /*
     * (non-Javadoc)
     * @see com.brasavel.capsule.ui.chat.ChatListAdapter.UpdateListListener#onUpdateList()
     */
    @Override
    public void onUpdateList() {
        // Shrinks the window by one, never below zero, so the same number of older messages stays
        // in view after the adapter reports a change.
        if (LOAD_SIZE > 0) {
            LOAD_SIZE--;
        }
        if (mAdapter != null) {
            mAdapter.refreshList(getCursor(LOAD_SIZE));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.brasavel.capsule.ui.chat.AmrManager.SendMessageListener#onSendMessage()
     */
    @Override
    public void onSendMessage() {
        // Redraws the list with the same window size and scrolls to the end; the window grows only
        // in onSendMessageSuccess.
        if (mAdapter != null) {
            mAdapter.refreshList(getCursor(LOAD_SIZE));
            postSetListViewLastSelection(0);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.brasavel.capsule.ui.chat.AmrManager.SendMessageListener#onSendMessageSuccess()
     */
    @Override
    public void onSendMessageSuccess() {
        // A sent message adds a row, so the window grows by one to keep the older rows in view;
        // e.g. with 20 rows shown, 21 are queried.
        LOAD_SIZE++;
        if (mAdapter != null) {

            mAdapter.refreshList(getCursor(LOAD_SIZE));
            postSetListViewLastSelection(0);
        }
    }

    @Override
    public void onGetMessage() {
        // An incoming message grows the window by one for the same reason as a successful send.
        LOAD_SIZE++;
        if (mAdapter != null) {
            mAdapter.refreshList(getCursor(LOAD_SIZE));
            postSetListViewLastSelection(0);
        }

    }

    @Override
    protected void onInvisible() {
        LogUtils.e(TAG + "->onInvisible");
        // Any voice playback in the adapter is stopped when the tab leaves view.
        stopPlayer();
        super.onInvisible();
    }

    @Override
    public void onPause() {
        // Discards any clip in progress and resets the button and overlay, so the fragment returns
        // to an idle record button.
        cancelRecording();
        ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default : R.drawable.btn_corner_record_def);
        mState = State.IDLE;
        setRecordViewState(mState);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        stopPlayer();
        // Detaches the cached root from its parent and clears listeners before the recorder and
        // adapter are released. mAdapter becomes null, so later send and receive callbacks skip
        // their refresh.
        ViewGroup vg = (ViewGroup) mRootView.getParent();
        if (vg != null) {
            vg.removeView(mRootView);
            if (mAdapter != null) {
                mAdapter.setUpdateListListener(null);
            }
            if (pullToRefreshLayout != null) {
                pullToRefreshLayout.setOnRefreshListener(null);
            }
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }

        super.onDestroyView();
    }


    /**
     * init the {@link AmrRecorder } instance .
     */
    private void initRecorder() {
        // Does nothing if a recorder already exists or the user or holder is missing; onTouch
        // treats a null recorder as "ignore the touch".
        if (mRecorder == null && currentUser != null && currentHolder != null) {
            mRecorder = new AmrRecorder(ChatDbFactory.generateFilePath(currentUserId,
                    String.valueOf(currentHolder.getHolderId())), this);
        }
    }

    /**
     * Stops a recording in progress and discards its file.
     */
    private void cancelRecording() {
        // Acts only while a recording is in progress: it stops the recorder, deletes the file, and
        // resets length, path and state to their idle values.
        if (mRecorder != null && mState != null && mState != State.IDLE) {
            updateVoiceViews();
            deleteFile(mCurrentFilePath);
            mCurrentFilePath = null;
            mVoiceLength = -1;
            mState = State.IDLE;
            setRecordViewState(mState);
        }
    }

    /**
     * LIMIT_ERROR first cancels the pending one-second tick and then falls through to IDLE to hide
     * the overlay. RECORD shows the level meter and the release-to-send hint. CANCEL shows the
     * cancel icon and hint on a background. The chosen state is always stored in mState.
     */
    private void setRecordViewState(State state) {
        switch (state) {
            case LIMIT_ERROR:
                mRecordRootView.removeCallbacks(this);
            case IDLE:
                mRecordRootView.setVisibility(View.GONE);
                break;
            case RECORD:
                mRecordRootView.setVisibility(View.VISIBLE);
                mLevelImg.setVisibility(View.VISIBLE);
                mCancelImg.setVisibility(View.INVISIBLE);
                mRecordTv.setText(R.string.press_talk_and_release_to_send);
                mRecordTv.setTextColor(getResources().getColor(R.color.black));
                mTextBg.setVisibility(View.GONE);
                break;
            case CANCEL:
                mRecordRootView.setVisibility(View.VISIBLE);
                mLevelImg.setVisibility(View.INVISIBLE);
                mCancelImg.setVisibility(View.VISIBLE);
                mRecordTv.setText(R.string.release_figure_to_canel_send);
                mRecordTv.setTextColor(getResources().getColor(R.color.white));
                mTextBg.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        mState = state;
    }

    @Override
    public void onRecordStateChanged(int oldState, int newState) {
        // Recorder state -1 maps to LIMIT_ERROR and 1 to RECORD; any other value hides the overlay
        // as IDLE.
        if (newState == -1) {
            setRecordViewState(State.LIMIT_ERROR);
        } else if (newState == 1) {
            setRecordViewState(State.RECORD);
        }else {
            setRecordViewState(State.IDLE);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.brasavel.capsule.ui.chat.AmrRecorder.RecordListener#onRecordMicStatusUpdate(int)
     */
    @Override
    public void onRecordMicStatusUpdate(int db) {
        // Integer division by 5 picks a level icon: 0-4 gives icon_vol_1, 12 gives 2 and
        // icon_vol_3, 20-24 gives icon_vol_5, and any result outside 0 to 4 also uses icon_vol_5.
        // Skipped when the fragment is not resumed.
        if (isResumed()) {
            switch (db / 5) {
                case 0:
                    mLevelImg.setImageResource(R.drawable.icon_vol_1);
                    break;
                case 1:
                    mLevelImg.setImageResource(R.drawable.icon_vol_2);
                    break;
                case 2:
                    mLevelImg.setImageResource(R.drawable.icon_vol_3);
                    break;
                case 3:
                    mLevelImg.setImageResource(R.drawable.icon_vol_4);
                    break;
                case 4:
                    mLevelImg.setImageResource(R.drawable.icon_vol_5);
                    break;
                default:
                    mLevelImg.setImageResource(R.drawable.icon_vol_5);
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Playback stops and the recorder is created on every event. DOWN starts a clip with
        // length 0 and schedules the first tick. UP stops it and either reports a failure, drops a
        // clip released before the first tick as too short, drops it if the finger is outside the
        // button, or uploads it. MOVE switches the overlay between RECORD and CANCEL by whether
        // the finger is inside the button bounds.
        boolean handled = false;
        stopPlayer();
        initRecorder();
        if (mRecorder == null) {
            return handled;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mState = State.RECORD;
            mRecorder.reset();
            mRecorder.startRecord();
            mVoiceLength = 0;
            mRecordRootView.postDelayed(this, ONE_SECOND);
            ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_enter : R.drawable.btn_corner_record_pre);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An UP or MOVE after the clip already ended, for example through the 15-second
            // auto-send in run, is ignored.
            if (mState == State.IDLE) {
                return handled;
            }

            updateVoiceViews();

            // A missing path or a recorder error counts as a failed recording; the file is not
            // deleted on this branch.
            if (mCurrentFilePath == null || mState == State.LIMIT_ERROR) {
                ToastUtil.show(getActivity(),
                        getActivity().getResources().getString(R.string.record_failed));
            } else if (mVoiceLength < 1) {
                deleteFile(mCurrentFilePath);
                ToastUtil.show(getActivity(),
                        getActivity().getResources().getString(R.string.record_time_short));
            } else if (event.getX() < 0 || event.getX() > v.getWidth()
                    || event.getY() < 0 || event.getY() > v.getHeight()) {
                deleteFile(mCurrentFilePath);
                ToastUtil.show(getActivity(),
                        getActivity().getResources().getString(R.string.record_cacle_send));
            } else {
                uploadAmr(mCurrentFilePath);
                postSetListViewLastSelection(0);
            }
            // All outcomes end with the same reset so the next DOWN starts clean.
            mCurrentFilePath = null;
            mVoiceLength = -1;
            mState = State.IDLE;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mState == State.IDLE) {
                return handled;
            }
            if (event.getX() < 0 || event.getX() > v.getWidth()
                    || event.getY() < 0 || event.getY() > v.getHeight()) {
                setRecordViewState(State.CANCEL);
            } else {
                setRecordViewState(State.RECORD);
            }
        }
        handled = true;
        return handled;
    }

    /**
     * update the ui of record view.
     */
    private void updateVoiceViews() {
        // Requires a non-null mRecorder. It reads the output path before stopping the recorder and
        // cancels the pending tick, so no further run() fires for this clip.
        ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default : R.drawable.btn_corner_record_def);
        mCurrentFilePath = mRecorder.getRecordPath();
        mRecorder.stopRecord();
        mRecordRootView.removeCallbacks(this);
    }

    /**
     * stop the voice player
     */
    private void stopPlayer() {
        if (mAdapter != null) {
            mAdapter.stopPlayVoice();
        }
    }

    /**
     * Builds an AMR message from the current user to the holder, named from the user's mobile, an
     * underscore, a yyMMddHHmmss timestamp and ".amr", with the length in whole seconds. The
     * second argument to AmrManager.uploadAmr is true only for K8C holders. A null path does
     * nothing.
     */
    private void uploadAmr(String path) {
        if (path != null) {
            if (currentUser != null && currentHolder != null) {
                final long time = System.currentTimeMillis();
                final String msg = currentUser.getMobile() + "_"
                        + CommonUtils.time2Date(time, "yyMMddHHmmss") + ".amr";
                final ChatMsgBean bean = new ChatMsgBean();
                bean.setFrom(currentUserId);
                bean.setTo(String.valueOf(currentHolder.getHolderId()));
                bean.setPath(path);
                bean.setMsg(msg);
                bean.setMsgTime(time);
                bean.setLength(mVoiceLength);
                bean.setMsgType(ChatDatabase.MSG_TYPE_AMR);
                boolean flag = DeviceType.DEVICE_TYPE_K8C.equals(currentHolder.getDevicetype());
                AmrManager.getManager(getActivity()).uploadAmr(bean, flag, false);
            } else {
                LogUtils.e("user:" + currentUser + ",holder:" + currentHolder);
            }
        }
    }

    /**
     * delete the file with the path
     *
     * @param path
     */
    public static void deleteFile(String path) {
        // Null or empty paths and missing files are ignored, and the result of delete is not
        // checked.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Each tick adds one second. At MAX_RECORD_SECONDS the clip is stopped and uploaded
        // without waiting for the finger, e.g. after 15 ticks. If the recorder is gone or reported
        // an error, the overlay resets and ticking stops. Otherwise the next tick is scheduled.
        mVoiceLength++;
        if (mVoiceLength >= MAX_RECORD_SECONDS) {
            if (mRecorder != null) {
                updateVoiceViews();
                if (mCurrentFilePath != null) {
                    uploadAmr(mCurrentFilePath);
                    mCurrentFilePath = null;
                    mVoiceLength = -1;
                    mState = State.IDLE;
                }
            }
        } else if ((mRecorder == null) || (mState == State.LIMIT_ERROR)) {
            mState = State.IDLE;
            setRecordViewState(mState);
            ivRecord.setBackgroundResource(emojiFlag ? R.color.login_btn_default : R.drawable.btn_corner_record_def);
            mRecordRootView.removeCallbacks(this);
        } else {
            mRecordRootView.postDelayed(this, ONE_SECOND);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @OnClick({R.id.ivText, R.id.etContent, R.id.ivEmoji, R.id.ivVoice, R.id.ivCall})
    @Override
    public void onClick(View v) {
        // Click handlers are bound by xUtils from the @OnClick ids rather than by
        // setOnClickListener.
        switch (v.getId()) {
            case R.id.ivText:
                // Switches to text mode, then falls through to the etContent case so the keyboard
                // decision runs as well.
                ivVoice.setVisibility(View.VISIBLE);
                ivText.setVisibility(View.GONE);
                ivRecord.setVisibility(View.GONE);
                etContent.setVisibility(View.VISIBLE);
                postSetListViewLastSelection(0);
            case R.id.etContent:
                judgeShowOrHiddenSoftInput(etContent.getText().toString());
                break;
            case R.id.ivCall:
                // With no holder selected, the call button opens the add-device flow instead of
                // dialing.
                if(currentHolder == null){
                    App.showAddCapsule(getActivity());
                    break;
                }
                final String sim = currentHolder.getSim();
                if(TextUtils.isEmpty(sim)){
                    ToastUtil.show(App.appContext,getString(R.string.home_no_phone));
                }else{
                    // Uses the CALL action with a tel: URI built from the holder's SIM number,
                    // which dials directly rather than opening the dialer.
                    final Intent phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + sim));
                    startActivity(phoneIntent);
                }

                break;
            case R.id.ivVoice:
                // If the keyboard was hidden, the emoji panel is closed in the receiver callback
                // after the hide completes; if no hide was issued, it is closed right away.
                final boolean softInputVisible = toggleSoftInput(false, new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        hideEmojiFrame();
                    }
                });
                if (!softInputVisible) {
                    hideEmojiFrame();
                }
                // Switches back to voice mode: the text box and voice toggle are hidden and the
                // record button is shown.
                ivVoice.setVisibility(View.GONE);
                ivText.setVisibility(View.VISIBLE);
                etContent.setVisibility(View.GONE);
                etContent.requestFocus();
                etContent.setFocusable(true);
                etContent.setFocusableInTouchMode(true);
                ivRecord.setVisibility(View.VISIBLE);
                postSetListViewLastSelection(0);
                break;
            case R.id.ivEmoji:
                judgeShowOrHiddenEmojiPager(etContent.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void onEmojiItemClick() {
        hideEmojiFrame();
        toggleSoftInput(false, null);
        postSetListViewLastSelection(0);
    }

    @Override
    public void onStickerItemClick() {
        // A sticker pick clears any typed text and scrolls to the end.
        etContent.setText("");
        postSetListViewLastSelection(0);
    }

    /**
     * Tapping the message list closes the keyboard and emoji panel on finger lift; returning false
     * lets the list still scroll and handle the touch.
     */
    class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                final boolean softInputVisible = toggleSoftInput(false, new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        hideEmojiFrame();
                    }
                });
                if (!softInputVisible) {
                    hideEmojiFrame();
                }
            }
            return false;
        }
    }

    private boolean isEmojiFrameVisible(){
        return emojiFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Opening the panel on an Android holder also switches to text mode and focuses etContent. The
     * 100 ms delay lets the panel lay out before the list scrolls.
     */
    private void showEmojiFrame(){
        emojiFrame.setVisibility(View.VISIBLE);
        if(androidDeviceFlag){
            ivVoice.setVisibility(View.VISIBLE);
            ivText.setVisibility(View.GONE);
            ivRecord.setVisibility(View.GONE);
            etContent.setVisibility(View.VISIBLE);
            etContent.requestFocus();
            etContent.setFocusable(true);
            etContent.setFocusableInTouchMode(true);
        }
        postSetListViewLastSelection(100);
    }

    private void hideEmojiFrame(){
        emojiFrame.setVisibility(View.GONE);
    }

    /**
     * Returns true only when it issues a call: a hide when the keyboard is up and toggle is false,
     * or a show when it is down and toggle is true. resultReceiver is passed only with the hide,
     * so callers run their follow-up directly when this returns false.
     */
    private boolean toggleSoftInput(boolean toggle,ResultReceiver resultReceiver) {
        boolean result = false;
        if (mInputMethodManager != null) {
            final boolean softInputActive = ScreenUtils.softInputActive(getActivity());
            if (softInputActive) {
                if (!toggle) {
                    mInputMethodManager.hideSoftInputFromWindow(etContent.getWindowToken(),
                            0,resultReceiver);
                    result = true;
                }
            } else {
                if (toggle) {
                    mInputMethodManager.showSoftInput(etContent,
                            InputMethodManager.SHOW_FORCED);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Selects the last row after the given delay in ms. Requires msgList, which initListView sets
     * only when a user and holder exist.
     */
    private void postSetListViewLastSelection(int delay){
        msgList.postDelayed(new Runnable() {
            @Override
            public void run() {
                msgList.requestFocusFromTouch();
                msgList.setSelection(msgList.getCount() - 1);
            }
        }, delay);
    }

    /**
     * 根据软键盘是否弹出来来显示内容
     */
    private void judgeShowOrHiddenSoftInput(String str){
        // Blanks are stripped before the text is tested. The keyboard is requested when
        // EmojiFilter.isWherecomEmoji returns false and dismissed when it returns true. Either way
        // the list scrolls to the end, through the receiver or directly.
        final String temp = StringUtil.replaceBlank(str);
        final boolean flag = EmojiFilter.isWherecomEmoji(temp);
        final boolean softInputVisible = toggleSoftInput(!flag,new ResultReceiver(mHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                postSetListViewLastSelection(0);
            }
        });
        if (!softInputVisible) {
            postSetListViewLastSelection(0);
        }
    }

    /**
     * 切换表情框；内容不为空且软键盘已弹出时不切换
     * @param str
     */
    private void judgeShowOrHiddenEmojiPager(String str){
        // Blanks are stripped before the checks. Empty text with the keyboard up hides the
        // keyboard and then opens the panel. Otherwise, with the keyboard down, an open panel is
        // closed, or a closed one is opened after clearing text that isWherecomEmoji rejects.
        final String temp = StringUtil.replaceBlank(str);
        final boolean state = ScreenUtils.softInputActive(getActivity());
        if(StringUtil.isEmpty(temp) || !state){
            if(StringUtil.isEmpty(temp) && state){
                final boolean softInputVisible = toggleSoftInput(false,new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (!isEmojiFrameVisible()) {
                            showEmojiFrame();
                        }
                    }
                });
                if (!softInputVisible) {
                    if (!isEmojiFrameVisible()) {
                        showEmojiFrame();
                    }
                }
            } else if(isEmojiFrameVisible()){
                hideEmojiFrame();
            } else {
                if(!EmojiFilter.isWherecomEmoji(temp)){
                    etContent.setText("");
                }
                showEmojiFrame();
            }
        }
        postSetListViewLastSelection(0);
    }

    /**
     * Serves the views in mGridViewList as pages and keeps the dot indicators in pointContainer in
     * step with the selected page.
     */
    class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private List<View> pointViews;

        public MyPagerAdapter(int size) {
            createPointView(size);
        }


        /**
         * create the point view
         */
        private void createPointView(int size) {
            // All dots share one LayoutParams object, so the 10 dp left margin set while handling
            // the first dot applies to every dot. The first dot starts blue and the rest gray. The
            // container is emptied first so rebuilding does not stack dots.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dip2px(ChatFragment.this.getContext(), 10), Utility.dip2px(ChatFragment.this.getContext(), 10));
            pointViews = new ArrayList<>(size);
            pointContainer.removeAllViews();
            for (int i = 0; i < size; i++) {
                final View pointView = new View(ChatFragment.this.getContext());
                if (i == 0) {
                    pointView.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_blue));
                    params.setMargins(Utility.dip2px(ChatFragment.this.getContext(), 10), 0, 0, 0);
                } else {
                    pointView.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_gray));
                }
                pointView.setLayoutParams(params);
                pointContainer.addView(pointView);
                pointViews.add(pointView);
            }
        }

        @Override
        public int getCount() {
            // Zero pages before getGridViewList has run, or when it returned early with no holder.
            return mGridViewList == null ? 0 : mGridViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Pages are added to and removed from emojiViewPager, the pager this adapter is
            // attached to, and the view itself is the page key checked in isViewFromObject.
            final int i = position % mGridViewList.size();
            final View gv = mGridViewList.get(i);
            emojiViewPager.addView(gv);
            return gv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final int i = position % mGridViewList.size();
            final View gv = mGridViewList.get(i);
            emojiViewPager.removeView(gv);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Marks the dot matching the selected page blue and all others gray, e.g. page 1 of 3
            // turns the second dot blue.
            pageNumber = position % mGridViewList.size();
            int pointIndex = 0;
            for (View pointView : pointViews) {
                pointView.setBackgroundDrawable(getResources().getDrawable(pageNumber == pointIndex ? R.drawable.point_blue : R.drawable.point_gray));
                pointIndex++;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

}
