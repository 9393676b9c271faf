/*
 * Shows the settings tab for the selected holder: a header with avatar and nickname, a grid of
 * feature menus built from the holder's device type and admin flag, and fixed entries for base
 * info, QR, watch settings, adding a device and system settings. The host pushes a new holder
 * through onUpdate. lazyLoad redraws only after onCreateView has injected the views and only while
 * the fragment is visible. Each menu cell is a MenuItem that is its own click listener and passes
 * the holder and user to the activity it opens. With no holder selected, clicks on
 * holder-dependent entries open AddCapsuleActivity instead.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.setting.watch.ClockListActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen1Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.HolderBaseInfoActivity;
import com.brasavel.capsule.ui.setting.watch.HolderQRActivity;
import com.brasavel.capsule.ui.setting.watch.LocationModeActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSettingActivity;
import com.brasavel.capsule.ui.setting.watch.WiFiSettingActivity;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.imageview.CircleImageView;
import com.brasavel.widget.textview.SuperTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingFrag extends LazyFragment implements MainTabActivity.UpdateAble, View.OnClickListener {
    private static final String TAG = SettingFrag.class.getSimpleName();
    public static final int ADD_REQUEST_CODE = 2;


    /**
     * Set at the end of onCreateView, once the injected views and the adapter exist; lazyLoad
     * refuses to touch the views before then.
     */
    public boolean isPrepared;

    private View mRootView;
    private Context mContext;
    @ViewInject(R.id.ivHolderAvatar)
    private CircleImageView holderAvatar;
    @ViewInject(R.id.tvHolderNickname)
    private TextView tvHolderNickname;
    @ViewInject(R.id.stvWatchSetting)
    private SuperTextView stvWatchSetting;
    @ViewInject(R.id.gvMenus)
    private GridView gvMenus;
    @ViewInject(R.id.ivMaskingLayer)
    private View ivMaskingLayer;

    /**
     * Holder whose settings are shown. Null means no device is selected, which switches the menu
     * to placeholders and makes clicks open the add-device screen.
     */
    private HolderBean currentHolder;
    /**
     * Read from the arguments and only passed along in intents; it is never displayed here.
     */
    private User currentUser;

    private MenuAdapter mMenuAdapter;

    public boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public void onUpdate(HolderBean holderBean) {
        currentHolder = holderBean;
        lazyLoad();
    }

    @Override
    public int getTitleRes() {
        return R.string.Setting;
    }

    /**
     * Stores the holder under the same key onCreate reads back. A null holder is allowed and
     * yields the placeholder menu.
     */
    public static SettingFrag newInstance(HolderBean selectHolder) {
        SettingFrag fragment = new SettingFrag();
        Bundle args = new Bundle();
        args.putSerializable("current_holder", selectHolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle bundle = getArguments();
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        // Present only if the caller put it into the arguments; newInstance stores just the
        // holder.
        currentUser = (User) bundle.getSerializable("current_user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching. ViewUtils.inject then fills every @ViewInject field and
        // binds the @OnClick method, so the adapter setup and lazyLoad below can use them.
        mRootView = inflater.inflate(R.layout.frag_setting, container, false);
        ViewUtils.inject(this, mRootView);

        mMenuAdapter = new MenuAdapter();
        gvMenus.setAdapter(mMenuAdapter);

        // Setting the flag before lazyLoad lets a fragment that is already visible draw its
        // content right away.
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void lazyLoad() {
        //延迟加载
        if (!isPrepared || !isVisible) {
            return;
        }

        setViewContent();
    }

    @Override
    public void onDestroyView() {
        // Detaches the root view from any parent that still holds it, so the view tree is not left
        // attached to an old container.
        ViewGroup vg = (ViewGroup) mRootView.getParent();
        if (vg != null) {
            vg.removeView(mRootView);
        }

        super.onDestroyView();
    }

    /**
     * 设置界面值
     */
    private void setViewContent() {
        // These defaults cover the no-holder case: an empty avatar URL and nickname, the generic
        // default avatar, and isAdmin false, which also hides the watch-setting entry.
        String avatarUrl = "";
        String nickname = "";
        boolean isAdmin = false;

        int defAvatarRes = R.drawable.avatar_2_def;
        if (currentHolder != null) {
            avatarUrl = currentHolder.getFullAvatar();
            nickname = currentHolder.getHolderName();
            isAdmin = currentHolder.isAdmin();
            if (currentHolder != null) {
                // Picks the fallback avatar resource handed to GlideUtil. The BabyK7 check wins
                // over gender, a null sex gives the neutral avatar, and otherwise the boy or girl
                // image is used.
                if (App.isBabyK7(currentHolder.getDevicetype())) {
                    defAvatarRes = R.drawable.avatar_2_def;
                } else if (currentHolder.getSex() == null) {
                    defAvatarRes = R.drawable.avatar_1_def;
                } else if (currentHolder.isBoy()) {
                    defAvatarRes = R.drawable.avatar_1_holder_boy;
                } else {
                    defAvatarRes = R.drawable.avatar_1_holder_girl;
                }
            } else {
                defAvatarRes = R.drawable.avatar_2_def;
            }
        }

        GlideUtil.showImage(mContext, avatarUrl, holderAvatar, defAvatarRes);
        tvHolderNickname.setText(nickname);
        // Rebuilds the grid from the same holder, so the menu and the header always reflect the
        // same selection.
        mMenuAdapter.updateMenu(currentHolder);
        // Shown only to an admin of a non-Android device. isAdmin stays false when there is no
        // holder, so the null branch of this condition never makes it visible.
        stvWatchSetting.setVisibility(isAdmin && (currentHolder == null || !App.isAndroidDevice(currentHolder.getDevicetype())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Backs the menu grid with mItemList and pads the count with blank cells; updateMenu fills the
     * list before anything is shown.
     */
    private class MenuAdapter extends BaseAdapter {
        private List<MenuItem> mItemList = new ArrayList<>();
        /**
         * Height of the view at position 0, reused for the blank padding cells so they match the
         * real ones.
         */
        private int itemHeight;

        public MenuAdapter() {

        }

        @Override
        public int getCount() {
            // Rounds up to a multiple of three using blank cells: 7 items give (7+2)/3*3 = 9
            // cells, 6 give 6, and 0 give 0.
            return (mItemList.size() + 2) / 3 * 3;
        }

        @Override
        public MenuItem getItem(int position) {
            // Valid only below mItemList.size(); getView never calls it for padding positions.
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.griditem_set_frag_menu, null);
            }
            TextView menuTV = (TextView) convertView;
            if (position == 0) {
                // Recorded from the first cell so that blank cells further down can copy its
                // height.
                itemHeight = convertView.getMeasuredHeight();
            }
            if (position < mItemList.size()) {
                MenuItem item = getItem(position);

                // The tag holds the string resource id. MenuItem.onClick compares it to tell apart
                // the entries that share WatchSetTimeRangeActivity.
                menuTV.setTag(Integer.valueOf(item.string));
                menuTV.setText(item.string);
                menuTV.setCompoundDrawablesWithIntrinsicBounds(0, item.drawable, 0, 0);
                // Set again here because a recycled view may have been a blank cell with a white
                // background and no click listener.
                menuTV.setBackgroundResource(R.drawable.menu_family_member_items);

                menuTV.setClickable(true);
                menuTV.setOnClickListener(item);
            } else {
                // 填充空数据填充Item，以便显示边框
                menuTV.setText("");
                // A blank cell gets a plain background, no icon, a fixed height and no click
                // handling, which undoes whatever a recycled menu view carried.
                menuTV.setBackgroundColor(0xFFFFFFFF);
                menuTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
                convertView.setLayoutParams(params);

                menuTV.setClickable(false);
                menuTV.setOnClickListener(null);
            }
            return convertView;
        }

        /**
         * 更新设置菜单
         */
        public void updateMenu(HolderBean holderBean) {
            // Clearing first makes repeated calls replace the list instead of appending to it.
            mItemList.clear();

            if (holderBean != null) {
                String deviceType = holderBean.getDevicetype();
                if (App.hasGeofencing(deviceType)) {
                    mItemList.add(new MenuItem(R.string.security_setting, R.drawable.icon_set_frag_safe_area, SecurityZoneListActivity.class));
                }
                // Gen1 or CANDY2C devices, K1_WIFI devices and all other devices each open a
                // different family-member screen, so exactly one family entry is added.
                if (App.isGen1(deviceType) || DeviceType.DEVICE_TYPE_CANDY2C.equals(deviceType)) {
                    mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family, FollowMember4Gen1Activity.class));
                } else {
                    if (DeviceType.DEVICE_TYPE_K1_WIFI.equals(deviceType)) {
                        mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family, FollowMemberAndFamilyNumberActivity.class));
                    } else {
                        mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family, FollowMember4Gen2Activity.class));
                    }
                }

                mItemList.add(new MenuItem(R.string.set_frag_his_location, R.drawable.icon_set_frag_his_location, HistoryLocActivity.class));

                if (App.hasContacts(deviceType)) {
                    mItemList.add(new MenuItem(R.string.sos_set, R.drawable.icon_set_frag_sos_number, FamilyNumberActivity.class));
                }

                if (App.hasTrackingMode(deviceType)) {
                    mItemList.add(new MenuItem(R.string.set_frag_positioning_mode, R.drawable.icon_set_frag_location_mode, LocationModeActivity.class));
                }

                if (App.hasAlarm(deviceType)) {
                    mItemList.add(new MenuItem(R.string.clock_setting, R.drawable.icon_set_frag_clock, ClockListActivity.class));
                }
                // The entries below are added only for admins. The admin flag is read from
                // currentHolder, which setViewContent passes in as holderBean.
                if (currentHolder.isAdmin()) {
                    if (App.hasFriends(deviceType)) {
                        mItemList.add(new MenuItem(R.string.watch_friend, R.drawable.icon_set_frag_find_watch, WatchFriendActivity.class));
                    }
                    if (DeviceType.DEVICE_TYPE_K1_WIFI.equals(deviceType)) {
                        mItemList.add(new MenuItem(R.string.focus_time, R.drawable.icon_set_frag_specialtime, WatchSetTimeRangeActivity.class));
                    }

                    // Class mode also opens WatchSetTimeRangeActivity; its string id is what
                    // onClick uses to send type 0 instead of 1.
                    if (App.hasClassMode(deviceType) && !App.isBabyK5(deviceType)) {
                        mItemList.add(new MenuItem(R.string.disbale_when_in_class, R.drawable.icon_set_frag_class, WatchSetTimeRangeActivity.class));
                    }
                    // K7 adds Wi-Fi and focus time; K8C and the student card add focus time only.
                    // K1_WIFI already got focus time above.
                    if (DeviceType.DEVICE_TYPE_K7.equals(deviceType)) {
                        mItemList.add(new MenuItem(R.string.wifi_setting, R.drawable.icon_set_frag_wifi, WiFiSettingActivity.class));
                        mItemList.add(new MenuItem(R.string.focus_time, R.drawable.icon_set_frag_specialtime, WatchSetTimeRangeActivity.class));
                    } else if (DeviceType.DEVICE_TYPE_K8C.equals(deviceType) || DeviceType.DEVICE_TYPE_STUDENTCARD.equals(deviceType)) {
                        mItemList.add(new MenuItem(R.string.focus_time, R.drawable.icon_set_frag_specialtime, WatchSetTimeRangeActivity.class));
                    }
                }
            } else {// 未选择设备时显示的占位菜单
                // Placeholders have no target, so clicking one only triggers MenuItem.onClick's
                // no-holder redirect.
                mItemList.add(new MenuItem(R.string.security_setting, R.drawable.icon_set_frag_safe_area));
                mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family));
                mItemList.add(new MenuItem(R.string.set_frag_his_location, R.drawable.icon_set_frag_his_location));
                mItemList.add(new MenuItem(R.string.watch_friend, R.drawable.icon_set_frag_find_watch));
                mItemList.add(new MenuItem(R.string.clock_setting, R.drawable.icon_set_frag_clock));
                mItemList.add(new MenuItem(R.string.disbale_when_in_class, R.drawable.icon_set_frag_class));
            }

            // Resizes the grid to fit its children before the data-change notification; the
            // masking layer view is passed to the same helper.
            Utility.setGridViewHeightBasedOnChildren(gvMenus, ivMaskingLayer);
            notifyDataSetChanged();
        }

    }

    /**
     * A menu cell's label, icon and action. A click starts an activity or runs a Runnable; with
     * neither set, nothing happens beyond the holder check.
     */
    private class MenuItem implements View.OnClickListener {
        private int string;
        private int drawable;
        private Class<? extends Activity> activity;
        private Runnable runnable;

        public MenuItem(int string, int drawable, Class<? extends Activity> activity) {
            this.string = string;
            this.drawable = drawable;
            this.activity = activity;
        }

        public MenuItem(int string, int drawable, Runnable runnable) {
            this.string = string;
            this.drawable = drawable;
            this.runnable = runnable;
        }

        public MenuItem(int string, int drawable) {
            this.string = string;
            this.drawable = drawable;
        }

        @Override
        public void onClick(View v) {
            // With no holder, the click opens AddCapsuleActivity and goes no further.
            if (checkHolderNull()) {
                return;
            }

            Context ctx = v.getContext();
            if (activity != null) {
                Intent intent = new Intent(ctx, activity);
                // Several entries open WatchSetTimeRangeActivity. The view's tag selects type 0
                // for class mode or 1 for focus time; any other tag adds no type.
                if (activity == WatchSetTimeRangeActivity.class) {
                    if ((Integer) v.getTag() == R.string.disbale_when_in_class)
                        intent.putExtra("type", 0);
                    else if ((Integer) v.getTag() == R.string.focus_time)
                        intent.putExtra("type", 1);
                }
                // Every screen started here receives the holder and the user under the same keys
                // this fragment reads them from.
                intent.putExtra("current_holder", currentHolder);
                intent.putExtra("current_user", currentUser);
                ctx.startActivity(intent);
            } else if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    @OnClick({R.id.set_frag_base_info, R.id.stvAboutWatch, R.id.stvWatchSetting, R.id.stvAddWatch, R.id.stvSysSetting})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_frag_base_info: {
                if (!checkHolderNull()) {
                    Intent intent = new Intent(mContext, HolderBaseInfoActivity.class);
                    intent.putExtra("current_holder", currentHolder);
                    startActivity(intent);
                }
                break;
            }
            case R.id.stvAboutWatch: {
                if (!checkHolderNull()) {
                    Intent intent = new Intent(mContext, HolderQRActivity.class);
                    intent.putExtra("current_holder", currentHolder);
                    intent.putExtra("current_user", currentUser);
                    startActivity(intent);
                }
                break;
            }
            case R.id.stvWatchSetting:
                if (!checkHolderNull()) {
                    Intent intent = new Intent(mContext, WatchSettingActivity.class);
                    intent.putExtra("current_holder", currentHolder);
                    intent.putExtra("current_user", currentUser);
                    startActivity(intent);
                }
                break;
            case R.id.stvAddWatch: {
                Intent intent = new Intent(mContext, AddCapsuleActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.stvSysSetting:
                Intent intent = new Intent(mContext, SystemSettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns true when no holder is selected, after it has already started AddCapsuleActivity, so
     * callers only need to stop.
     */
    private boolean checkHolderNull() {
        if (currentHolder == null) {
            Intent intent = new Intent(getActivity(), AddCapsuleActivity.class);
            startActivity(intent);
            return true;
        }

        return false;
    }
}
