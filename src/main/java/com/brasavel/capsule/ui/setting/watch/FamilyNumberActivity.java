/*
 * Shows and manages the list of SOS contact numbers for one holder device. The list is loaded from
 * the server through SWHttpApi and rendered by the inner adapter over the shared sosContactList.
 * Admin users get an add button and swipe menus to edit or delete entries. Except on candy
 * devices, admins can also tap a row to open a dialog that assigns the entry to slot 1 or 2. Every
 * request reports back through onStart and onApiResult, which hide the progress HUD, refresh or
 * trim the list, and switch between the list and the no-data view.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class FamilyNumberActivity extends BaseActivity implements OnClickListener {

    /**
     * Request code for adding a contact; a RESULT_OK reply reloads the list in onActivityResult.
     */
    private final int REQUEST_CODE_ADD_CONTACT = 2;

    /**
     * Request code for editing the swiped entry; its result is handled the same way as an
     * addition.
     */
    private final int REQUEST_CODE_EDIT_CONTACT = 4;

    /**
     * Information-only dialog with its left button hidden, opened from the call tips view.
     */
    private CustomAlertDialog callTipsDialog;

    /**
     * Confirms deletion of entries with origin 0; its right button sends the delete request for
     * currentSelectedItem.
     */
    private CustomAlertDialog deleteDialog;

    /**
     * Confirms removal of entries with origin 2 through admincancelAttention.
     */
    private MessageDialog cancelAttentionDialog;

    /**
     * Slot chooser shown on row tap; its two buttons are enabled or disabled according to the
     * tapped entry's sort.
     */
    private Dialog setNumberDialog;

    @ViewInject(R.id.tvNoData)
    private TextView tvNoData;

    @ViewInject(R.id.listView)
    private SwipeMenuListView contactListView;

    @ViewInject(R.id.noDataLayout)
    private View noDataLayout;

    private SOSAdapter mAdapter;

    /**
     * Device whose numbers are shown, taken from the launching intent; onActivityResult and
     * onApiResult do nothing while it is null.
     */
    private HolderBean currentHolder = null;

    /**
     * Backing list shared by the adapter and the result handlers; update replaces it wholesale and
     * a delete result trims it by index.
     */
    private List<SOSNumberBean> sosContactList = new ArrayList<SOSNumberBean>();

    /**
     * Entry last picked by swipe menu or tap; the dialogs act on it when confirmed.
     */
    private SOSNumberBean currentSelectedItem;

    private FamilyNumberActivity act;

    /**
     * Index of that entry, -1 until one is picked; a delete result removes this index locally
     * instead of reloading.
     */
    private int currentSeletedItemPosition = -1;

    private Button btSetSOSNumber1;

    private Button btSetSOSNumber2;

    /**
     * True for candy device types, which hide slot badges and get no slot dialog.
     */
    private boolean isCandy = false;

    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        // Without a user the screen cannot build its requests, so it returns to login and sets
        // nothing up.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(act);
        } else {
            currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
            // A missing holder sends the user to add a capsule and closes this screen before any
            // layout is set.
            if (currentHolder == null) {
                startActivity(new Intent(this, AddCapsuleActivity.class));
                finish();
                return;
            }
            // Only admins get the right header image, whose click id act_abs_btn_right starts the
            // add flow in onClick.
            if (currentHolder.isAdmin()) {
                setContentViewWithRightImg(R.layout.act_sos_contact, R.string.sos_set,
                        R.drawable.bg_add_security_zone, this, true);
            } else {
                setContentView(R.layout.act_sos_contact, R.string.sos_set, true);
            }
            // Injection must follow setContentView and come before initListView, which uses the
            // injected list view.
            ViewUtils.inject(this);
            isCandy = App.isCandy(currentHolder.getDevicetype());
            initListView();
            initDialog();
            // Initial load; the reply arrives in onApiResult under GET_SOSNUMBERLIST.
            SWHttpApi.getSOSNumberList(this, currentHolder.getHolderId());
        }
    }

    private void initListView() {
        mAdapter = new SOSAdapter();
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // The view type comes from getItemViewType: type 0 rows get an edit item, type 1
                // rows a delete item, and any other type gets no menu.
                switch (menu.getViewType()) {
                case 0:// 左滑item
                    SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                    openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                    openItem.setWidth(CommonUtils.dip2px(act, 100));
                    openItem.setTitle(R.string.edit_member);
                    openItem.setTitleSize(18);
                    openItem.setTitleColor(Color.WHITE);
                    menu.addRightMenuItem(openItem);
                    break;
                case 1:// 左滑item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    deleteItem.setWidth(CommonUtils.dip2px(act, 90));
                    deleteItem.setTitle(R.string.sos_number_delete);
                    deleteItem.setTitleSize(18);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addRightMenuItem(deleteItem);
                    break;
                }
            }
        };
        contactListView.setAdapter(mAdapter);
        // Non-admins get a read-only list with no swipe menus and no tap handling.
        if (currentHolder.isAdmin()) {
            contactListView.setMenuCreator(creator);
            contactListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, boolean isRightMenu, SwipeMenu menu,
                        SwipeMenuItem item) {
                    currentSelectedItem = mAdapter.getItem(position);
                    if (currentSelectedItem != null) {
                        currentSeletedItemPosition = position;
                        // Type 0 rows open the editor prefilled with name and number; the list is
                        // reloaded when it returns RESULT_OK.
                        if (menu.getViewType() == 0) {
                            Intent intent = new Intent(act, AddFamilyNumberActivity.class);
                            intent.putExtra("name", currentSelectedItem.getName());
                            intent.putExtra("phonenumber", currentSelectedItem.getMobile());
                            intent.putExtra("current_holder", currentHolder);
                            startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
                        } else {
                            // Type 1 rows pick the confirmation by origin: 0 asks to delete the
                            // number, 2 asks to cancel the attention, and other origins do
                            // nothing.
                            switch (currentSelectedItem.getOrigin()) {
                            case 0:
                                deleteDialog.show();
                                break;
                            case 2:
                                cancelAttentionDialog.show();
                                break;
                            }

                        }
                    }
                    return false;
                }
            });
            // Candy devices have no slot assignment, so taps on rows are not handled.
            if (!isCandy) {
                contactListView.setOnItemClickListener(mAdapter);
            }
        }
    }

    private void initDialog() {
        initSOSnumberDialog();
        initCancelAttentionDialog();
        deleteDialog = new CustomAlertDialog(this) {
            @Override
            public void onRightBtnClick() {
                // The entry leaves the list only when DEL_SOSNUMBER succeeds in onApiResult.
                if (currentSelectedItem != null)
                    SWHttpApi.deleteSOSNumber(act,
                            String.valueOf(currentSelectedItem.getFamilyNumberId()));
            }
        };
        deleteDialog.setCusTitle(R.string.confirm_Delete)
                .setMsg(R.string.delete_familiarity_number_tips)
                .setLeftBtnText(R.string.cancel).setRightBtnText(R.string.sos_number_delete);

        callTipsDialog = new CustomAlertDialog(this);
        callTipsDialog.setLeftButtonVisible(false);
        callTipsDialog.setCusTitle(R.string.tips)
                .setMsg(R.string.could_not_get_through_watch).setRightBtnText(R.string.i_see);
    }

    private void initSOSnumberDialog() {
        setNumberDialog = new Dialog(this, R.style.dw_dialog);
        setNumberDialog.setContentView(R.layout.dialog_sos_set);
        btSetSOSNumber1 = (Button) setNumberDialog.findViewById(R.id.btn_set_sos1);
        btSetSOSNumber2 = (Button) setNumberDialog.findViewById(R.id.btn_set_sos2);
        btSetSOSNumber1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentSelectedItem != null) {
                    // Builds the text passed with the slot-1 request; for user mobile A and entry
                    // mobile B it reads "A,u_sms_phone,1@B".
                    String message = currentUser.getMobile() + ",u_sms_phone,1@"
                            + currentSelectedItem.getMobile();

                    SWHttpApi.setSOSNumberIndex(act, currentSelectedItem.getFamilyNumberId(), 1,
                            message);

                    setNumberDialog.dismiss();
                }
            }
        });
        btSetSOSNumber2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentSelectedItem != null) {
                    // Same as slot 1 with index 2, giving "A,u_sms_phone,2@B".
                    String message = currentUser.getMobile() + ",u_sms_phone,2@"
                            + currentSelectedItem.getMobile();

                    SWHttpApi.setSOSNumberIndex(act, currentSelectedItem.getFamilyNumberId(), 2,
                            message);
                    setNumberDialog.dismiss();
                }
            }
        });
    }

    private void initCancelAttentionDialog() {
        // Custom layout for the cancel-attention confirmation; its texts are set once here and the
        // dialog is reused for every entry.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_cancel_attention, null);
        Button btCancel = (Button) dialogView.findViewById(R.id.btn_sbgg);
        Button btOk = (Button) dialogView.findViewById(R.id.btn_add);
        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tv_message = (TextView) dialogView.findViewById(R.id.tv_message);
        tv_title.setText(R.string.cancel_focused);
        tv_message.setText(R.string.sos_attention_after);
        cancelAttentionDialog = new MessageDialog(this, R.style.dw_dialog, dialogView);
        btOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Relies on currentSelectedItem being set, which the swipe handler does before
                // showing this dialog.
                SWHttpApi.admincancelAttention(act, currentHolder.getHolderId(),
                        currentSelectedItem.getMobile(), currentUser.getId());
                cancelAttentionDialog.dismiss();
            }
        });
        btCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAttentionDialog.dismiss();
            }
        });
    }

    @Override
    public void onStart(ApiEnum apiInt, Object tag) {
        // Cancelling attention shows a canceling message; all other requests share the loading
        // message.
        switch (apiInt) {
        case DEL_ATTENTION:
            ProgressHUD.showProgress(this, R.string.canceling);
            break;
        default:
            ProgressHUD.showProgress(this, R.string.loading);
            break;
        }

    }

    @Override
    @OnClick(value = { R.id.act_abs_btn_right, R.id.tv_call_tips })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_abs_btn_right:// 添加号码
            // At most 20 numbers: below 20 the editor opens in add mode, and at 20 or more a toast
            // explains the limit.
            if (sosContactList == null || sosContactList.size() < 20) {
                Intent addintent = new Intent(this, AddFamilyNumberActivity.class);
                addintent.putExtra("current_holder", currentHolder);
                startActivityForResult(addintent, REQUEST_CODE_ADD_CONTACT);
            } else {
                ToastUtil.show(this, R.string.sos_list_max);
            }
            break;
        case R.id.tv_call_tips:
            callTipsDialog.show();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored when no holder was loaded, since the reload needs its id.
        if (currentHolder != null) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a confirmed add or edit reloads; a cancelled editor leaves the list as it is.
            if (resultCode == RESULT_OK) {
                if (requestCode == REQUEST_CODE_EDIT_CONTACT
                        || requestCode == REQUEST_CODE_ADD_CONTACT) {
                    SWHttpApi.getSOSNumberList(act, currentHolder.getHolderId());
                }
            }
        }

    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt,
            ReturnBean<?> result, Object tag) {
        // Replies that arrive while the activity is finishing are dropped, so the views of a
        // closing screen are not touched.
        if (!isFinishing() && currentHolder != null) {
            if (success) {
                ProgressHUD.dismissProgress(this);
                switch (apiInt) {
                case DEL_ATTENTION:
                    // After cancelling attention the list is fetched again rather than edited
                    // locally.
                    SWHttpApi.getSOSNumberList(act, currentHolder.getHolderId());
                    break;
                case GET_SOSNUMBERLIST:
                    List<SOSNumberBean> list = (List<SOSNumberBean>) result.getObject();
                    // update refills sosContactList, so the empty check below sees the new data;
                    // an empty or null reply shows the no-data view.
                    mAdapter.update(list);
                    if (sosContactList.size() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        contactListView.setVisibility(View.GONE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        contactListView.setVisibility(View.VISIBLE);
                    }
                    break;
                case SET_SOSNUMBERINDEX:
                    if (tag != null) {
                        // When a tag came back with the result, it is sent as an SMS to the
                        // holder's SIM over its SMS channel, then the list is reloaded to show the
                        // new slot badges.
                        CommonUtils.sendSMS(currentHolder.getSim(), tag.toString(),
                                currentHolder.getChannelSms(),"设置亲情号码");
                    }
                    SWHttpApi.getSOSNumberList(act, currentHolder.getHolderId());
                    break;
                case DEL_SOSNUMBER:
                    // Removes the entry at the saved index and hides the list once the last entry
                    // is gone; no reload is made.
                    if (currentSeletedItemPosition > -1) {
                        sosContactList.remove(currentSeletedItemPosition);
                        mAdapter.notifyDataSetChanged();
                        if (sosContactList.isEmpty()) {
                            noDataLayout.setVisibility(View.VISIBLE);
                            contactListView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            } else {
                // Every failure is reported. A failed list load also shows the no-data view, with
                // the server message when there is one.
                if (apiInt == ApiEnum.GET_SOSNUMBERLIST) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    contactListView.setVisibility(View.GONE);
                    if (result != null) {
                        tvNoData.setText(result.getMessage());
                        ProgressHUD.dismissProgress(this, false, result.getMessage());
                    } else {
                        ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
                    }
                } else if (result != null) {
                    ProgressHUD.dismissProgress(this, false, result.getMessage());
                } else {
                    ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the HUD and the open alert dialogs so they do not outlive the activity's
        // window.
        ProgressHUD.dismissProgress(this);
        if (callTipsDialog != null && callTipsDialog.isShowing()) {
            callTipsDialog.dismiss();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (cancelAttentionDialog != null && cancelAttentionDialog.isShowing()) {
            cancelAttentionDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Adapter over sosContactList that also serves as the row tap listener for admins on non-candy
     * devices.
     */
    private class SOSAdapter extends BaseAdapter implements OnItemClickListener {

        @Override
        public int getCount() {
            return sosContactList.size();
        }

        @Override
        public SOSNumberBean getItem(int position) {
            return sosContactList.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * 0: entry with the edit menu, 1: entry with the delete menu, -1: no swipe menu.
         */
        @Override
        public int getItemViewType(int position) {
            // Worked cases: a K1 device with origin 1 gives 0; origin 0 or 2 gives 1 on any
            // device; origin 1 on other devices gives -1.
            SOSNumberBean item = getItem(position);
            int type = -1;
            int origin = -1;
            if (item != null) {
                origin = item.getOrigin();
            }
            if(DeviceType.DEVICE_TYPE_K1.equals(currentHolder.getDevicetype()))
            {
                if (origin == 1)
                    type = 0;
            }
            if (origin==0||origin==2) {
             type = 1;
            }
            return type;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(act).inflate(R.layout.listitem_sos_number, null);
                h = new ViewHolder();
                h.iv_isnumber = (Button) convertView.findViewById(R.id.iv_isnumber);
                h.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                h.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
                h.tv_admin = convertView.findViewById(R.id.tv_admin);
                h.iv_attention = (ImageView) convertView.findViewById(R.id.iv_attention);
                h.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }
            SOSNumberBean bean = sosContactList.get(position);
            // Sort 1 or 2 shows the matching slot badge; sort 0 or a candy device hides it.
            if (!isCandy && bean.getSort() != 0) {
                h.iv_isnumber.setVisibility(View.VISIBLE);
                h.iv_isnumber.setBackgroundResource(bean.getSort() == 1 ? R.drawable.bg_family_number1 : R.drawable.bg_family_number2);
            } else {
                h.iv_isnumber.setVisibility(View.GONE);
            }
            // Origin 1 shows the admin label, origin 2 the attention icon, and other origins show
            // neither.
            if (bean.getOrigin() == 1) {
                h.iv_attention.setVisibility(View.GONE);
                h.tv_admin.setVisibility(View.VISIBLE);
            } else if (bean.getOrigin() == 2) {
                h.iv_attention.setVisibility(View.VISIBLE);
                h.tv_admin.setVisibility(View.GONE);
            } else {
                h.iv_attention.setVisibility(View.GONE);
                h.tv_admin.setVisibility(View.GONE);
            }
            // Relation is parsed with 4 as the fallback argument; values up to 4 index HEAD_ICONS,
            // and larger ones leave the image that a recycled row already had.
            int relation = StringUtil.toInt(bean.getRelation(), 4);
            if (relation <= 4) {
                h.iv_head.setImageResource(RelationActivity.HEAD_ICONS[relation]);
            }
            h.tv_name.setText(bean.getName());
            h.tv_number.setText(bean.getMobile());

            return convertView;
        }

        class ViewHolder {
            Button iv_isnumber;

            TextView tv_name;

            TextView tv_number;

            View tv_admin;

            ImageView iv_attention;

            ImageView iv_head;
        }

        /**
         * Replaces the whole list; a null or empty reply leaves it empty, which onApiResult turns
         * into the no-data view.
         */
        public void update(List<SOSNumberBean> list) {
            sosContactList.clear();
            if (list != null && !list.isEmpty()) {
                sosContactList.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            currentSelectedItem = getItem(position);
            if (!isCandy && currentSelectedItem != null) {
                currentSeletedItemPosition = position;
                // The button for the entry's current slot is disabled: sort 1 disables slot 1,
                // sort 2 disables slot 2, and sort 0 enables both. Other sort values keep the
                // button states from the previous tap.
                switch (currentSelectedItem.getSort()) {
                case 0:
                    btSetSOSNumber1.setEnabled(true);
                    btSetSOSNumber2.setEnabled(true);
                    break;
                case 1:
                    btSetSOSNumber1.setEnabled(false);
                    btSetSOSNumber2.setEnabled(true);
                    break;
                case 2:
                    btSetSOSNumber1.setEnabled(true);
                    btSetSOSNumber2.setEnabled(false);
                    break;
                }
                setNumberDialog.show();
            }
        }

    }

}
