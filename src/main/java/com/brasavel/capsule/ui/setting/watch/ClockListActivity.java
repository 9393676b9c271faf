/*
 * Lists a holder device's alarms and lets an admin add, edit, delete and switch them on or off.
 * onCreate needs the "current_user" and "current_holder" extras and then fetches the list from the
 * server. Adds and edits go through ClockSettingActivity, and a returned alarm id of -1 selects
 * create over update. Every server reply in onApiResult patches alarmList in place, re-sorts it
 * and refreshes the adapter. currentSelectedItem and currentSeletedItemPosition are shared by the
 * swipe delete, the row click, the checkbox toggle and the later replies, which remove the entry
 * at that stored position.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.AlarmId;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ClockListActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.listView)
    private SwipeMenuListView mListView;

    @ViewInject(R.id.noDataLayout)
    private View noDataLayout;

    @ViewInject(R.id.tvNoData)
    private TextView tvNoData;

    /**
     * REQUEST_CODE is sent to ClockSettingActivity; RESULT_CODE is the result code expected back
     * when an alarm was saved.
     */
    public static final int REQUEST_CODE = 101;
    public static final int RESULT_CODE = 102;
    /**
     * Replaced as a whole by the HOLDERALARM_GET reply; create, update and delete replies then
     * change it in place.
     */
    private List<AlarmInfoBean> alarmList = new ArrayList<AlarmInfoBean>();
    private ClockAdapter mAdapter;
    /**
     * Reference to this activity for the anonymous and inner classes, which pass it to the API,
     * dialog and layout helpers.
     */
    private ClockListActivity act;
    private CustomAlertDialog deleteDialog;

    /**
     * memberId and holderId are sent with every alarm request; a holderId of 0 makes onApiResult
     * ignore replies.
     */
    private long memberId;
    private long holderId;

    private HolderBean currentHolder;
    private User currentUser;

    /**
     * 最多5个
     */
    private int MAX_LIST_NUMBER = 5;

    // 当前选中的闹钟
    private AlarmInfoBean currentSelectedItem;
    // 当前选中的闹钟位置
    private int currentSeletedItemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        act = this;

        currentUser = (User) getIntent().getSerializableExtra("current_user");
        // Without a user, the app returns to login and onCreate stops before any layout is set.
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }

        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }
        memberId = currentUser.getId();
        holderId = currentHolder.getHolderId();

        // Only admins get the right image button used to add alarms, which onClick handles as
        // act_abs_btn_right.
        if (currentHolder.isAdmin()) {
            setContentViewWithRightImg(R.layout.act_setting_list, R.string.clock_list,
                    R.drawable.bg_add_security_zone, this, true);
        } else {
            setContentView(R.layout.act_setting_list, R.string.clock_list, true);
        }
        ViewUtils.inject(this);

        getClockListData();

        initListView();
        initDialog();

        // Text shown by the empty layout when the adapter has no rows.
        tvNoData.setText(getString(R.string.no_clock));
    }

    /**
     * Builds the adapter; the swipe delete menu and the row click for editing are attached only
     * for admins.
     */
    private void initListView() {
        mAdapter = new ClockAdapter();
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());

                // Each row's right swipe reveals one red delete item, 90dp wide.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.setWidth(CommonUtils.dip2px(act, 90));
                deleteItem.setTitle(R.string.sos_number_delete);
                deleteItem.setTitleSize(20);
                deleteItem.setTitleColor(Color.WHITE);

                menu.addRightMenuItem(deleteItem);
            }
        };

        mListView.setAdapter(mAdapter);
        if (currentHolder.isAdmin()) {
            mListView.setMenuCreator(creator);
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, boolean isRightMenu, SwipeMenu menu, SwipeMenuItem item) {
                    // Stores the swiped row and its position so the dialog and the delete reply
                    // act on the same entry.
                    currentSelectedItem = mAdapter.getItem(position);
                    if (currentSelectedItem != null) {
                        currentSeletedItemPosition = position;
                        deleteDialog.show();
                    }
                    return false;
                }
            });
            mListView.setOnItemClickListener(mAdapter);
        }
    }

    /**
     * Confirming in the dialog sends the delete for currentSelectedItem; the list is changed only
     * when the server reply arrives.
     */
    private void initDialog() {
        deleteDialog = new CustomAlertDialog(this) {
            @Override
            public void onRightBtnClick() {
                deleteDialog.dismiss();
                if (currentSelectedItem != null) {
                    SWHttpApi.holderAlarmDelete(act, memberId, holderId, currentSelectedItem.getAlarmId());
                    ProgressHUD.showProgress(act, R.string.zzsc);
                }
            }
        };
        deleteDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }

    /**
     * Get the clock list
     */
    private void getClockListData() {
        SWHttpApi.holderAlarmGet(this, memberId, holderId);
        ProgressHUD.showProgress(this, R.string.clock_getlist);
    }

    /**
     * Returns {"HH:mm", label} in the device's default time zone; hours 12 to 23 get the afternoon
     * label and 0 to 11 the morning one, e.g. 13:05 gives {"13:05", afternoon}.
     */
    private String[] stamp2time(long stamp) {
        String[] arr = new String[2];
        Date mData = new Date(stamp);
        SimpleDateFormat sf_hour = new SimpleDateFormat("HH");
        String hourStr = sf_hour.format(mData);
        int hourInt = Integer.parseInt(hourStr);
        String am_pm;
        if (hourInt > 12) {// after 12
            am_pm = getResources().getString(R.string.afternoon);
        } else if (hourInt == 12) {
            am_pm = getResources().getString(R.string.afternoon);
        } else if (hourInt == 0) {// before 12
            am_pm = getResources().getString(R.string.beforenoon);
        } else {
            am_pm = getResources().getString(R.string.beforenoon);
        }
        SimpleDateFormat sf_minute = new SimpleDateFormat("mm");
        String minuteStr = sf_minute.format(mData);
        arr[0] = hourStr + ":" + minuteStr;
        arr[1] = am_pm;

        return arr;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_left:// back button
                finish();
                break;
            case R.id.act_abs_btn_right:// add btn
                Intent intent = new Intent(this, ClockSettingActivity.class);
                // New alarm defaults: id -1 marks it as unsaved, the current time, no repeat days
                // ("0000000"), and enabled.
                AlarmInfoBean newAlarm = new AlarmInfoBean();
                newAlarm.setAlarmId(-1);
                newAlarm.setAlarmName(getResources().getString(R.string.clock_setting));
                newAlarm.setAlarmTime(System.currentTimeMillis());
                newAlarm.setRepeatExpression("0000000");
                newAlarm.setStatus(true);
                intent.putExtra("holder_alarm", newAlarm);
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            // Result code 0 is RESULT_CANCELED, so nothing was saved; the request code is not
            // checked.
            case 0:// 没修改
                break;
            case RESULT_CODE:
                AlarmInfoBean bean = (AlarmInfoBean) data.getSerializableExtra("holder_alarm");
                // An id of -1 means the alarm came from the add button, so it is created; any
                // other id is an edit. The replies read the alarm back from tags.
                if (bean.getAlarmId() == -1) {
                    // createAlarm
                    SWHttpApi.createHolderAlarm(this, memberId, holderId, bean);
                } else {
                    // editor
                    SWHttpApi.updateHolderAlarm(this, memberId, holderId, bean);
                }
                ProgressHUD.showProgress(this, R.string.sos_seting);
                break;
        }

    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tags) {
        // Replies are ignored once the screen is finishing or if holderId was never set.
        if (isFinishing() || holderId == 0) {
            return;
        }

        if (success) {
            switch (apiEnum) {
                case HOLDERALARM_GET:
                    // The server list replaces the local one, and the add button is hidden if the
                    // limit is already reached.
                    alarmList = (List<AlarmInfoBean>) result.getObject();
                    setAddIconVisibility();
                    ProgressHUD.dismissProgress(this);
                    mAdapter.notifyDataSetChanged();
                    break;

                case HOLDERALARM_CREATE:
                    // The server-assigned id is written into the alarm from tags, which is then
                    // appended and placed by AlarmInfoBean's own ordering.
                    AlarmId id = (AlarmId) result.getObject();
                    AlarmInfoBean new_infoBean = (AlarmInfoBean) tags;
                    new_infoBean.setAlarmId(id.getAlarmId());
                    alarmList.add(new_infoBean);

                    Collections.sort(alarmList);
                    mAdapter.notifyDataSetChanged();
                    setAddIconVisibility();
                    ProgressHUD.dismissProgress(this);
                    break;

                case HOLDERALARM_UPDATE:
                    AlarmInfoBean editBean = (AlarmInfoBean) tags;
                    // Removes the old entry at the position saved by onItemClick, then appends the
                    // edited alarm and re-sorts; the position must still point at the edited row.
                    if (currentSelectedItem != null) {
                        alarmList.remove(currentSeletedItemPosition);
                        currentSelectedItem = null;
                        currentSeletedItemPosition = -1;
                    }
                    alarmList.add(editBean);

                    Collections.sort(alarmList);
                    mAdapter.notifyDataSetChanged();

                    ProgressHUD.dismissProgress(this);
                    break;
                case HOLDERALARM_DELETE:
                    // Removes the entry at the position saved when the swipe menu was opened, then
                    // clears the selection.
                    if (currentSelectedItem != null) {
                        alarmList.remove(currentSeletedItemPosition);
                        currentSelectedItem = null;
                        currentSeletedItemPosition = -1;
                    }
                    setAddIconVisibility();
                    ProgressHUD.dismissProgress(this);
                    mAdapter.notifyDataSetChanged();
                    break;

                case HOLDERALARM_UPDATESTATUS:
                    // The status was already changed locally in onCheckedChanged, so only the view
                    // needs refreshing.
                    ProgressHUD.dismissProgress(this);
                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        } else {
            ProgressHUD.dismissProgress(this);
            // A failed list fetch shows the server message, or, with no reply at all, hides the
            // add button and shows a network error; other failed calls show msg as a toast.
            if (ApiEnum.HOLDERALARM_GET == apiEnum) {
                if (result != null) {
                    ProgressHUD.dismissProgress(this, false, result.getMessage());
                } else {
                    mRightView.setVisibility(View.INVISIBLE);
                    ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
                }
            } else {
                ToastUtil.show(this, msg);
            }
        }
    }

    /**
     * The add button is hidden once five alarms exist and shown again below that.
     */
    private void setAddIconVisibility() {
        if (alarmList.size() >= MAX_LIST_NUMBER) {
            mRightView.setVisibility(View.INVISIBLE);
        } else {
            mRightView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads a seven-character day mask where index i maps to week_days_short[i]; three masks have
     * preset labels, and others list the chosen days, e.g. "0101000" gives entries 1 and 3, each
     * followed by a space.
     */
    private String repeatExpression2text(String repeatExp) {
        String text = "";
        if ("0111110".equals(repeatExp)) {
            text = getResources().getString(R.string.clock_weekday);
        } else if ("1111111".equals(repeatExp)) {
            text = getResources().getString(R.string.clock_everyday);
        } else if ("1000001".equals(repeatExp)) {
            text = getResources().getString(R.string.clock_weekend);
        } else {
            String[] array = getResources().getStringArray(R.array.week_days_short);
            StringBuffer sb = new StringBuffer();
            char[] arr = repeatExp.toCharArray();
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == '1') {
                    sb.append(array[i] + " ");
                }
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * One holder per inflated row, reused when the row is recycled; pos is reset on each bind so a
     * toggle targets the row now shown.
     */
    class ViewHolder implements CompoundButton.OnCheckedChangeListener {

        TextView timeTv;
        TextView detailTv;
        CheckBox chk;

        View root;

        int pos;

        ViewHolder(View v) {
            timeTv = (TextView) v.findViewById(R.id.clock_list_tv_time);
            detailTv = (TextView) v.findViewById(R.id.clock_list_tv_detail);
            chk = (CheckBox) v.findViewById(R.id.clock_list_chk_onoff);
            chk.setOnCheckedChangeListener(this);
            root = v;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A toggle selects the row, recolors it, changes the alarm's status locally and sends
            // the new status to the server.
            currentSelectedItem = mAdapter.getItem(pos);
            if (currentSelectedItem != null) {
                currentSeletedItemPosition = pos;
                root.setBackgroundColor(getResources().getColor(isChecked ? R.color.white : R.color.gray_white));
                currentSelectedItem.setStatus(isChecked);
                // 同步到服务器
                SWHttpApi.holderAlarmUpdateStatus(act, memberId, holderId, currentSelectedItem.getAlarmId(), isChecked);
                ProgressHUD.showProgress(act, R.string.sos_seting);
            }
        }

    }

    class ClockAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            // Count is 0 when the list is null, which makes notifyDataSetChanged show the empty
            // layout.
            return alarmList != null ? alarmList.size() : 0;
        }

        @Override
        public AlarmInfoBean getItem(int position) {
            // Returns null for a position past the end, and callers check for null before acting.
            return alarmList != null && position < alarmList.size() ? alarmList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.listitem_clock_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.pos = position;
            AlarmInfoBean item = alarmList.get(position);
            // 时间戳转成时间格式
            String[] timeArr = stamp2time(item.getAlarmTime());
            holder.timeTv.setText(timeArr[0]);
            // The repeat days are appended to the name only when the repeat flag is 1.
            if (item.getRepeatFlag() == 1)
                holder.detailTv.setText(item.getAlarmName() + " , " + repeatExpression2text(item.getRepeatExpression()));
            else
                holder.detailTv.setText(item.getAlarmName());
            // 先把onCheckList置为空，否则有可能在设置chk时会导致服务器更新状态
            holder.chk.setOnCheckedChangeListener(null);
            holder.chk.setChecked(item.getStatus());
            // Non-admin rows get an unclickable checkbox with no listener attached again, so their
            // status can only be viewed.
            if (currentHolder.isAdmin()) {
                holder.chk.setClickable(true);
                holder.chk.setOnCheckedChangeListener(holder);
            } else {
                holder.chk.setClickable(false);
            }
            // White background for enabled alarms and gray_white for disabled ones, the same rule
            // onCheckedChanged applies.
            holder.root.setBackgroundColor(getResources().getColor(item.getStatus() ? R.color.white : R.color.gray_white));
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opening a row saves it as the selection; a saved result comes back with its real id
            // and goes down the update path.
            currentSelectedItem = getItem(position);
            if (currentSelectedItem != null) {
                currentSeletedItemPosition = position;
                Intent intent = new Intent(act, ClockSettingActivity.class);
                intent.putExtra("holder_alarm", currentSelectedItem);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (getCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
