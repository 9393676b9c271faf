/*
 * Runs the parent's main screen: a bottom bar that switches four tab fragments, and a sliding menu
 * listing the account's watches, with one of them kept as current. The watch list and current
 * watch come from DBAdapter. Picking a watch, a refresh broadcast, a new intent, a GET_HOLDER_LIST
 * reply or a flagged resume lead to refreshHolders or updateHolder. Those push the watch to each
 * prepared tab, then redraw the toolbar and badges. Switching tabs only shows and hides fragments,
 * the chat tab exists only once there is a watch, and NotificationCenter supplies the unread state
 * per watch and per tab.
 */
package com.brasavel.capsule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseSlidingActivity;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.chat.ChatFragment;
import com.brasavel.capsule.ui.msg.MessageFrag;
import com.brasavel.capsule.ui.setting.SettingFrag;
import com.brasavel.capsule.ui.video.SignalManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：首页、消息、语聊、设置四个标签页，左侧菜单列出当前账号的手表。
 * The tab fragments are added once and only shown or hidden while the activity lives, because
 * MainContentFrag cannot survive losing its view. Tab indices are NotificationCenter's types.
 */
public class MainTabActivity extends BaseSlidingActivity {
    /**
     * The tab arrays are indexed by these constants in the order home, msg, chat, setting (see
     * mTabViews), so the constants must be 0 to 3 in that order, with TAB_COUNT matching.
     */
    private static final int TAB_MAIN = NotificationCenter.TYPE_MAIN;
    private static final int TAB_MSG = NotificationCenter.TYPE_MSG;
    private static final int TAB_CHAT = NotificationCenter.TYPE_CHAT;
    private static final int TAB_SETTING = NotificationCenter.TYPE_SETTING;
    private static final int TAB_COUNT = 4;

    /**
     * Fragment tags are this prefix plus the tab index, e.g. main_tab_2 for chat, which lets
     * initFragments find fragments the FragmentManager restored.
     */
    private static final String FRAG_TAG = "main_tab_";
    /**
     * Bundle key for the tab index that onCreate restores.
     */
    private static final String KEY_CURRENT_TAB = "current_tab";

    /**
     * 标签页实现此接口：切换手表时由主界面回调。
     */
    public interface UpdateAble {
        /**
         * 当前手表变化，holder 可能为 null（没有绑定手表）
         */
        void onUpdate(HolderBean holder);

        /**
         * 标题资源，-1 时标题显示当前手表的名字
         */
        int getTitleRes();

        /**
         * 视图已创建
         */
        boolean isPrepared();
    }

    @ViewInject(R.id.main_tab_home)
    private View tabHome;
    @ViewInject(R.id.main_tab_msg)
    private View tabMsg;
    @ViewInject(R.id.main_tab_chat)
    private View tabChat;
    @ViewInject(R.id.main_tab_setting)
    private View tabSetting;
    @ViewInject(R.id.main_tab_home_new)
    private View tabHomeNew;
    @ViewInject(R.id.main_tab_msg_new)
    private View tabMsgNew;
    @ViewInject(R.id.main_tab_chat_new)
    private View tabChatNew;
    @ViewInject(R.id.main_tab_setting_new)
    private View tabSettingNew;
    @ViewInject(R.id.menu_lv_holders)
    private ListView mHolderListView;

    /**
     * Built in onCreate after injection, in tab-index order, so mTabViews[TAB_MSG] is the message
     * tab button.
     */
    private View[] mTabViews;
    private View[] mTabBadges;
    /** 语聊页只在有手表时创建（ChatFragment 没有手表时建不起聊天列表），其余三页一直存在 */
    private LazyFragment[] mTabFragments = new LazyFragment[TAB_COUNT];
    /**
     * -1 means no tab is shown yet: on the first call, switchTab's same-tab return cannot fire,
     * and updateToolbar does nothing.
     */
    private int mCurrentTab = -1;

    private User mUser;
    private HolderBean mCurrentHolder;
    private List<HolderBean> mHolders = new ArrayList<HolderBean>();
    private HolderAdapter mHolderAdapter;

    /**
     * True only between onResume and onPause; isChatFragmentVisibale depends on it.
     */
    private boolean mResumed;
    /**
     * Skips the refresh on the first onResume, because onCreate has just read the watches from the
     * database.
     */
    private boolean mFirstResume = true;
    /**
     * Set only after the receiver is registered, so an early finish in onCreate leaves it false;
     * onDestroy and onApiResult both check it.
     */
    private boolean mReceiverRegistered;

    /**
     * Registered in onCreate for four actions and removed in onDestroy. Each action leads to a
     * different update, from a server fetch to a badge redraw.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Extras.ACTION_REFRESH_DEVICE_LIST.equals(action)) {
                requestHolderList();
            } else if (NotificationCenter.ACTION_TAB_NEW_CHANGED.equals(action)) {
                refreshBadges();
            } else if (Extras.ACTION_REFRESH_POSITION.equals(action)) {
                // 手表上报了新位置，首页重新取该手表的位置
                HolderBean holder = (HolderBean) intent.getSerializableExtra(Extras.EXTRAS_HOLDER);
                // The home slot is cast to MainContentFrag. The broadcast is ignored if it has no
                // holder extra, and isPrepared keeps getLocation from running before the home view
                // exists.
                MainContentFrag home = (MainContentFrag) mTabFragments[TAB_MAIN];
                if (holder != null && home.isPrepared()) {
                    home.getLocation(holder.getDevicetype(), holder.getHolderId());
                }
            } else if (Extras.ACTION_REFRESH_HOLDER.equals(action)) {
                refreshHolders();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = App.getUser(this);
        // Without a logged-in user, nothing else is set up: the screen exits to login before any
        // views or the receiver exist, which keeps mReceiverRegistered false.
        if (mUser == null) {
            App.exitToLogin(this);
            finish();
            return;
        }
        // 登录声网信令，手表才能向当前用户发起视频通话(IncomingActivity)
        SignalManager.getInstance(App.appContext).login(mUser.getMobile());
        // The head image starts as the default avatar until updateToolbar shows the current
        // watch's; its click calls toggle().
        setContentViewWithHead(R.layout.act_main_tab, 0, R.drawable.avatar_2_def, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        hideLeftBtn();
        setBehindContentView(R.layout.menu_holder_list);
        // Injection runs after both the main layout and the menu layout are set, so fields from
        // each, such as mHolderListView, resolve. The arrays below need the injected views.
        ViewUtils.inject(this);
        mTabViews = new View[]{tabHome, tabMsg, tabChat, tabSetting};
        mTabBadges = new View[]{tabHomeNew, tabMsgNew, tabChatNew, tabSettingNew};

        mHolderAdapter = new HolderAdapter();
        mHolderListView.setAdapter(mHolderAdapter);
        mHolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HolderBean holder = mHolders.get(position);
                // Choosing the current watch again only closes the menu; a different watch is
                // saved as current before updateHolder pushes it to the tabs.
                if (mCurrentHolder == null || holder.getHolderId() != mCurrentHolder.getHolderId()) {
                    DBAdapter.setCurrentHolder(MainTabActivity.this, holder);
                    updateHolder(holder);
                }
                showContent();
            }
        });

        // 通知带来的手表先设为当前手表，各页面按它创建
        selectHolderFromIntent(getIntent());
        mHolders.addAll(DBAdapter.getHolders(this));
        mCurrentHolder = DBAdapter.getCurrentHolder(this);
        // initFragments reads mCurrentHolder and mUser, so both must be set before it runs.
        initFragments();

        // A saved tab takes precedence over the intent's cmd, which only applies on a fresh start.
        int tab = savedInstanceState != null ? savedInstanceState.getInt(KEY_CURRENT_TAB, TAB_MAIN)
                : getTabForCmd(getIntent(), TAB_MAIN);
        if (mTabFragments[tab] == null) {
            // 没有手表时没有语聊页
            tab = TAB_MAIN;
        }
        switchTab(tab);
        refreshBadges();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Extras.ACTION_REFRESH_DEVICE_LIST);
        filter.addAction(NotificationCenter.ACTION_TAB_NEW_CHANGED);
        filter.addAction(Extras.ACTION_REFRESH_POSITION);
        filter.addAction(Extras.ACTION_REFRESH_HOLDER);
        // 发送方都带这个类别
        filter.addCategory(Extras.MAIN_CATEGORY);
        // From API 33, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        mReceiverRegistered = true;

        // This boolean extra, keyed by the action name, asks for a fresh list from the server on
        // top of the database copy already shown.
        if (getIntent().getBooleanExtra(Extras.ACTION_REFRESH_DEVICE_LIST, false)) {
            requestHolderList();
        }
    }

    /**
     * Adds the tabs in one transaction, or takes back the ones the FragmentManager restored.
     * SettingFrag.newInstance leaves out "current_user", so it is put into the arguments here.
     */
    private void initFragments() {
        // commitNow attaches the tabs synchronously, so the switchTab call that follows in
        // onCreate can use mTabFragments. Restored fragments keep the arguments they were created
        // with, and every tab starts hidden.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_COUNT; i++) {
            LazyFragment fragment = (LazyFragment) fm.findFragmentByTag(FRAG_TAG + i);
            if (fragment == null) {
                fragment = newTabFragment(i);
                // Only the chat tab can come back null here, when there is no watch; its slot
                // stays null until updateHolder adds it.
                if (fragment == null) {
                    continue;
                }
                ft.add(R.id.main_tab_content, fragment, FRAG_TAG + i);
            }
            ft.hide(fragment);
            mTabFragments[i] = fragment;
        }
        ft.commitNow();
    }

    private LazyFragment newTabFragment(int index) {
        switch (index) {
            case TAB_MAIN:
                return MainContentFrag.newInstance(mCurrentHolder, mUser);
            case TAB_MSG:
                return MessageFrag.newInstance(mCurrentHolder);
            case TAB_CHAT:
                // Returns null without a watch, the case that initFragments and switchTab check
                // for.
                return mCurrentHolder != null ? ChatFragment.newInstance(mCurrentHolder, mUser) : null;
            case TAB_SETTING:
                SettingFrag settingFrag = SettingFrag.newInstance(mCurrentHolder);
                // The user is put into the existing arguments Bundle before the fragment is added.
                settingFrag.getArguments().putSerializable(Extras.EXTRAS_USER, mUser);
                return settingFrag;
        }
        return null;
    }

    @OnClick({R.id.main_tab_home, R.id.main_tab_msg, R.id.main_tab_chat, R.id.main_tab_setting})
    public void onTabClick(View v) {
        switch (v.getId()) {
            case R.id.main_tab_home:
                switchTab(TAB_MAIN);
                break;
            case R.id.main_tab_msg:
                switchTab(TAB_MSG);
                break;
            case R.id.main_tab_chat:
                switchTab(TAB_CHAT);
                break;
            case R.id.main_tab_setting:
                switchTab(TAB_SETTING);
                break;
        }
    }

    /**
     * 显示 index 页，隐藏其他页。没有手表时语聊页打开添加手表。
     */
    private void switchTab(int index) {
        // This check comes before the same-tab test, so tapping chat with no watch always opens
        // the add-watch screen and leaves the current tab as it was.
        if (index == TAB_CHAT && mCurrentHolder == null) {
            App.showAddCapsule(this);
            return;
        }
        if (index == mCurrentTab) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Null slots, such as chat before any watch exists, are skipped.
        for (int i = 0; i < TAB_COUNT; i++) {
            if (mTabFragments[i] == null) {
                continue;
            }
            if (i == index) {
                ft.show(mTabFragments[i]);
            } else {
                ft.hide(mTabFragments[i]);
            }
        }
        // 通知点击可能在界面保存状态之后到来
        ft.commitNowAllowingStateLoss();

        // After the transaction, the tab buttons mark the selection and the visibility hint moves
        // from the old tab to the new one. On the first switch oldTab is -1, so that step is
        // skipped.
        int oldTab = mCurrentTab;
        mCurrentTab = index;
        for (int i = 0; i < TAB_COUNT; i++) {
            mTabViews[i].setSelected(i == index);
        }
        if (oldTab >= 0 && mTabFragments[oldTab] != null) {
            mTabFragments[oldTab].setViewVisibleHint(false);
        }
        mTabFragments[index].setViewVisibleHint(true);
        updateToolbar();
    }

    /**
     * 标题：当前页的标题，或当前手表的名字；右上角为当前手表头像。
     */
    public void updateToolbar() {
        if (mCurrentTab < 0) {
            return;
        }
        // Each tab fragment must implement UpdateAble, or this cast fails. A title of -1 falls
        // back to the watch name, then to an empty title.
        int titleRes = ((UpdateAble) mTabFragments[mCurrentTab]).getTitleRes();
        if (titleRes != -1) {
            setTitle(titleRes);
        } else if (mCurrentHolder != null) {
            setTitle(mCurrentHolder.getHolderName());
        } else {
            setTitle("");
        }
        if (mCurrentHolder != null) {
            mCurrentHolder.showHeadOnImageView(this, mHeadImg);
        } else {
            mHeadImg.setImageResource(R.drawable.avatar_2_def);
        }
    }

    public HolderBean getmCurrentHolder() {
        return mCurrentHolder;
    }

    /**
     * 语聊页正显示在前台
     */
    public boolean isChatFragmentVisibale() {
        // False while paused, even when the chat tab is selected.
        return mResumed && mCurrentTab == TAB_CHAT;
    }

    /**
     * 重新读取手表列表和当前手表，并通知各页
     */
    private void refreshHolders() {
        // Clears and refills from DBAdapter, then reads the stored current watch, so both come
        // from the database.
        mHolders.clear();
        mHolders.addAll(DBAdapter.getHolders(this));
        updateHolder(DBAdapter.getCurrentHolder(this));
    }

    private void updateHolder(HolderBean holder) {
        mCurrentHolder = holder;
        // The first time a watch is present, the chat tab is added hidden so switchTab can show it
        // later. Once added, it is kept even if the watch goes away.
        if (mCurrentHolder != null && mTabFragments[TAB_CHAT] == null) {
            LazyFragment chat = newTabFragment(TAB_CHAT);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_tab_content, chat, FRAG_TAG + TAB_CHAT)
                    .hide(chat)
                    .commitNowAllowingStateLoss();
            mTabFragments[TAB_CHAT] = chat;
        }
        // Losing the watch while on chat moves to home before the tabs are notified.
        if (mCurrentHolder == null && mCurrentTab == TAB_CHAT) {
            switchTab(TAB_MAIN);
        }
        // Only prepared fragments get onUpdate here; the rest are skipped.
        for (LazyFragment fragment : mTabFragments) {
            if (fragment != null && ((UpdateAble) fragment).isPrepared()) {
                ((UpdateAble) fragment).onUpdate(mCurrentHolder);
            }
        }
        updateToolbar();
        refreshBadges();
    }

    /**
     * 标签页角标，以及其他手表有新消息时头像上的未读标记
     */
    private void refreshBadges() {
        // Tab badges are for the current watch only; with no watch, every badge is hidden.
        for (int i = 0; i < TAB_COUNT; i++) {
            boolean isNew = mCurrentHolder != null
                    && NotificationCenter.isTabNew(this, i, mCurrentHolder.getHolderId());
            mTabBadges[i].setVisibility(isNew ? View.VISIBLE : View.GONE);
        }
        // otherNew shows the head flag when any other watch has message or chat news. For example,
        // if current watch A has nothing new but watch B has a new chat, the flag appears.
        boolean otherNew = false;
        for (HolderBean holder : mHolders) {
            if ((mCurrentHolder == null || holder.getHolderId() != mCurrentHolder.getHolderId())
                    && hasNewMessage(holder.getHolderId())) {
                otherNew = true;
            }
        }
        mUnreadFlag.setVisibility(otherNew ? View.VISIBLE : View.GONE);
        // Redraws the menu rows so their unread dots and the activated current row match.
        mHolderAdapter.notifyDataSetChanged();
    }

    /**
     * Only the message and chat types count as news for a watch; home and setting do not.
     */
    private boolean hasNewMessage(long holderId) {
        return NotificationCenter.isTabNew(this, NotificationCenter.TYPE_MSG, holderId)
                || NotificationCenter.isTabNew(this, NotificationCenter.TYPE_CHAT, holderId);
    }

    private void requestHolderList() {
        // Asynchronous: the list arrives later in onApiResult as GET_HOLDER_LIST.
        SWHttpApi.getHolderList(this, mUser.getId());
    }

    /**
     * 通知或其他界面指定的手表设为当前手表
     */
    private void selectHolderFromIntent(Intent intent) {
        // A missing extra gives 0. An id of 0 or less, or one not in the database, leaves the
        // stored current watch unchanged.
        long holderId = intent.getLongExtra("holderId", 0);
        if (holderId > 0) {
            HolderBean holder = DBAdapter.getHolderById(this, holderId);
            if (holder != null) {
                DBAdapter.setCurrentHolder(this, holder);
            }
        }
    }

    /**
     * cmd 2 (语聊) 打开语聊页，保存到消息列表的推送打开消息页
     */
    private int getTabForCmd(Intent intent, int defTab) {
        // Without a cmd extra, the default is kept: home in onCreate, the current tab in
        // onNewIntent. cmd 2 is checked before the saved-message test, and any other cmd also
        // keeps the default.
        if (!intent.hasExtra(Extras.EXTRAS_CMD)) {
            return defTab;
        }
        int cmd = intent.getIntExtra(Extras.EXTRAS_CMD, 0);
        if (cmd == 2) {
            return TAB_CHAT;
        } else if (PushMessageData.isSaveMsg(cmd)) {
            return TAB_MSG;
        }
        return defTab;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. The watch is selected and
        // reloaded before the switch, so a chat request can reach a chat tab created for a newly
        // set watch.
        setIntent(intent);
        selectHolderFromIntent(intent);
        refreshHolders();
        if (intent.getBooleanExtra(Extras.ACTION_REFRESH_DEVICE_LIST, false)) {
            requestHolderList();
        }
        switchTab(getTabForCmd(intent, mCurrentTab));
        // Closes the side menu if it is open.
        showContent();
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        // 界面销毁（接收器已注销）后到达的结果不再处理，标签页的视图已不在
        if (success && apiInt == ApiEnum.GET_HOLDER_LIST && mReceiverRegistered) {
            // The unchecked cast relies on GET_HOLDER_LIST's TypeToken, a list of HolderBean. The
            // list goes to App, then the screen reloads from the database.
            App.processHolderList(this, (List<HolderBean>) result.getObject());
            refreshHolders();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // 消息详情、看图等界面把 NEED_REFRESH 置为 false，从它们返回时不刷新
        if (Extras.NEED_REFRESH && !mFirstResume) {
            refreshHolders();
        }
        Extras.NEED_REFRESH = true;
        mFirstResume = false;
    }

    @Override
    protected void onPause() {
        // Cleared before super, so isChatFragmentVisibale is already false while pausing.
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab index is saved; the FragmentManager restores the fragments under their
        // tags.
        outState.putInt(KEY_CURRENT_TAB, mCurrentTab);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the side menu, and only then behaves as usual.
        if (getSlidingMenu().isMenuShowing()) {
            showContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because onCreate can finish before registering. Clearing the flag also makes
        // onApiResult ignore later replies.
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * 侧滑菜单中的手表列表
     */
    private class HolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads mHolders directly, so changes to that list appear after notifyDataSetChanged,
            // which refreshBadges calls.
            return mHolders.size();
        }

        @Override
        public HolderBean getItem(int position) {
            return mHolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so row ids are not tied to holderId.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused: a new row gets its views injected into a ViewHolder stored as its
            // tag, and a recycled row takes that ViewHolder back.
            if (convertView == null) {
                convertView = LayoutInflater.from(MainTabActivity.this)
                        .inflate(R.layout.listitem_menu_holder, parent, false);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HolderBean bean = getItem(position);
            bean.showHeadOnImageView(MainTabActivity.this, holder.avatar);
            holder.name.setText(bean.getHolderName());
            // Each bind sets both the unread dot and the activated state, so a recycled row does
            // not keep another watch's marks.
            holder.unread.setVisibility(hasNewMessage(bean.getHolderId()) ? View.VISIBLE : View.GONE);
            convertView.setActivated(mCurrentHolder != null && bean.getHolderId() == mCurrentHolder.getHolderId());
            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the activity; ViewUtils.inject fills its fields.
     */
    private static class ViewHolder {
        @ViewInject(R.id.menu_holder_avatar)
        ImageView avatar;
        @ViewInject(R.id.menu_holder_name)
        TextView name;
        @ViewInject(R.id.menu_holder_unread)
        View unread;
    }
}
