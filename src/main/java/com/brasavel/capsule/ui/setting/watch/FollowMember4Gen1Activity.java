/*
 * Lists the people following a holder: it fetches them with `SWHttpApi.getFollowMember`, shows
 * them in a swipe list and, when the holder is an admin, lets the user swipe a non-admin row to
 * remove it after a confirmation dialog, or open `InviteFollowActivity` to add one. `members` is
 * the single store behind the adapter, and `currentSelectedItem` with `currentSeletedItemPosition`
 * carry one selection from the swipe, through the dialog, to the `DEL_ATTENTION` reply. Network
 * replies come back through `onStart` and `onApiResult`, and the `DEL_ATTENTION` kind is told
 * apart from the list loads.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener so the title bar's right image button, added only for admin
 * holders, lands in `onClick`.
 */
public class FollowMember4Gen1Activity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Same as `this`; kept so anonymous classes and the inner adapter have a Context without
     * qualifying the outer class.
     */
    private FollowMember4Gen1Activity act;
    private FollowMemberAdapter mAdapter = null;
    @ViewInject(R.id.listView)
    private SwipeMenuListView mListView;

    @ViewInject(R.id.noDataLayout)
    private View noDataLayout;

    @ViewInject(R.id.tvNoData)
    private TextView tvNoData;

    private User currentUser;

    private HolderBean currentHolder;

    /**
     * Set on a swipe-menu click and cleared after a successful delete, so it is non-null only
     * while a removal is pending.
     */
    private HolderMembersDto currentSelectedItem;

    /**
     * Index into `members` that gets removed when the delete succeeds; it is only meaningful while
     * `currentSelectedItem` is non-null.
     */
    private int currentSeletedItemPosition;

    /**
     * Shared by the activity and `FollowMemberAdapter`: the adapter reads it, and both
     * `updateDataSource` and the delete reply change it.
     */
    private List<HolderMembersDto> members = new ArrayList<HolderMembersDto>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        // Without a user extra the activity goes to login, and without a holder it just finishes;
        // in both cases no view is set up and nothing is fetched.
        if (currentUser == null) {
            App.exitToLogin(this.act);
        } else {
            currentHolder = (HolderBean) getIntent().getSerializableExtra(
                    "current_holder");
            if (currentHolder == null) {
                finish();
            } else {
                // Only admin holders get the right-hand add button, and it reports to `onClick`
                // through `this`.
                if (currentHolder.isAdmin())
                    setContentViewWithRightImg(R.layout.act_setting_list,
                            R.string.family_members, R.drawable.bg_add_security_zone, this, true);
                else
                    setContentView(R.layout.act_setting_list,
                            R.string.family_members, true);
                // Must run before `initListView` and the `tvNoData` call, because `mListView`,
                // `noDataLayout` and `tvNoData` are filled in only by this injection.
                ViewUtils.inject(this);
                // The reply is handled in the non-`DEL_ATTENTION` branch of `onApiResult`, which
                // hands the list to `mAdapter.updateDataSource`.
                SWHttpApi.getFollowMember(this,
                        String.valueOf(currentHolder.getHolderId()));
                initListView();
                tvNoData.setText(getString(R.string.no_cntacts));
            }
        }
    }

    private void initListView() {
        mAdapter = new FollowMemberAdapter();
        // Only non-admin rows (view type 1) get a delete menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // View type 1 is what `getItemViewType` returns for a non-admin or missing member,
                // so admin rows never get a delete button.
                if (menu.getViewType() == 1) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                            0x25)));
                    // Converts a width of 90 density-independent pixels to real pixels for this
                    // screen.
                    deleteItem.setWidth(CommonUtils.dip2px(act, 90));
                    deleteItem.setTitle(R.string.sos_number_delete);
                    deleteItem.setTitleSize(20);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addRightMenuItem(deleteItem);
                }
            }
        };
        mListView.setAdapter(mAdapter);
        // The creator and its click handler are attached only when the viewing holder is an admin,
        // so other users get no swipe menu at all.
        if (currentHolder.isAdmin()) {
            // Set Caretor
            mListView.setMenuCreator(creator);
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, boolean isRightMenu,
                        SwipeMenu menu, SwipeMenuItem item) {
                    // `getItem` returns null for a position past the end of `members`, and in that
                    // case no dialog is shown.
                    currentSelectedItem = mAdapter.getItem(position);
                    if (currentSelectedItem != null) {
                        currentSeletedItemPosition = position;
                        showDeleteDialog(currentSelectedItem.getMobile(),
                                currentSelectedItem.getNickName());
                    }
                    return false;
                }
            });
        }
    }

    private CustomAlertDialog deleteDialog;

    private void showDeleteDialog(String user, String nickname) {
        // The dialog is built once and reused, and its right button reads `currentSelectedItem` at
        // click time, so it always acts on the latest swiped member.
        if (deleteDialog == null) {
            deleteDialog = new CustomAlertDialog(this) {

                @Override
                public void onRightBtnClick() {
                    // Sends the holder id, the selected member's mobile and the current user's id;
                    // the list is not changed until `onApiResult` reports success.
                    SWHttpApi.admincancelAttention(FollowMember4Gen1Activity.this,
                            currentHolder.getHolderId(),
                            currentSelectedItem.getMobile(),
                            currentUser.getId());
                    deleteDialog.dismiss();
                }
            };
        }
        // The message string takes two arguments: the member's mobile, reformatted by
        // `respaceJtoA`, and the member's nickname.
        String str = String.format(getString(R.string.member_cancel_attention), CommonUtils.respaceJtoA(user), nickname);
        deleteDialog
                .setCusTitle(R.string.cancel_focused)
                .setMsg(str)
                .setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
        deleteDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                // Request code 2 is the one `onActivityResult` checks before reloading the list.
                startActivityForResult(new Intent(this,
                        InviteFollowActivity.class).putExtra("current_holder", currentHolder), 2);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentHolder != null) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a `RESULT_OK` return from the invite screen, with request code 2, triggers a
            // full re-fetch of the members.
            if (resultCode == RESULT_OK) {
                if (requestCode == 2) {
                    SWHttpApi.getFollowMember(this,
                            String.valueOf(currentHolder.getHolderId()));
                }
            }
        }
    }

    @Override
    public void onStart(ApiEnum apiInt, Object tag) {
        // The progress text depends on the call: a cancelling message for `DEL_ATTENTION` and a
        // generic loading message for everything else.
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
    public void onApiResult(boolean success, String msg, ApiEnum apiInt,
            ReturnBean<?> result, Object tag) {
        // Replies that arrive while the activity is finishing, or when no holder was loaded, are
        // dropped and leave the progress indicator alone.
        if (!isFinishing() && currentHolder != null) {
            if (success) {
                ProgressHUD.dismissProgress(this);
                if (apiInt == ApiEnum.DEL_ATTENTION) {
                    // Removes the row locally at the saved position instead of re-fetching the
                    // list. Clearing `currentSelectedItem` first means a repeated success reply
                    // cannot remove a second row.
                    if (currentSelectedItem != null) {
                        currentSelectedItem = null;
                        members.remove(currentSeletedItemPosition);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Every other successful call is treated as a member-list load, so its result
                    // object is cast to `List<HolderMembersDto>` without a check.
                    mAdapter
                            .updateDataSource((List<HolderMembersDto>) result.getObject());
                }

            } else {
                if (apiInt == ApiEnum.DEL_ATTENTION) {
                    // On failure the indicator is dismissed with a message specific to the call: a
                    // failure text for a delete, a network error text for a load.
                    ProgressHUD.dismissProgress(this, false, R.string.scsb);
                } else {
                    ProgressHUD.dismissProgress(this, false,
                            R.string.unknown_network_error);
                }
            }
        }
    }

    public class FollowMemberAdapter extends BaseAdapter {

        /**
         * Always clears `members` first. A null or empty list swaps the list view for
         * `noDataLayout`; otherwise the list is shown with the new contents.
         */
        public void updateDataSource(List<HolderMembersDto> list) {
            members.clear();
            if (list == null || list.isEmpty()) {
                noDataLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                members.addAll(list);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return members != null ? members.size() : 0;
        }

        @Override
        public HolderMembersDto getItem(int position) {
            // Returns null rather than throwing for a position at or beyond the size, which
            // callers such as the swipe handler check for.
            return members != null && position < members.size() ? members
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the list recycle admin rows (type 0) and non-admin rows (type 1)
            // separately, and let the swipe library build a menu for each type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            HolderMembersDto dto = getItem(position);
            return dto != null && dto.isAdmin() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // Rows are inflated without a parent, and the looked-up child views are cached in
                // a `ViewHolder` stored as the view's tag, so recycled rows skip `findViewById`.
                convertView = LayoutInflater.from(act).inflate(
                        R.layout.listitem_follow_member, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.item_name);
                holder.sign = (TextView) convertView
                        .findViewById(R.id.item_phone);
                holder.relation = (ImageView) convertView
                        .findViewById(R.id.iv_relation_icon);
                holder.head = (ImageView) convertView
                        .findViewById(R.id.user_head_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HolderMembersDto item = members.get(position);
            holder.name.setText(item.getNickName());
            holder.sign.setText(CommonUtils.respaceJtoA(item.getMobile()));
            // The relation icon is set on every bind because recycled rows may show either the
            // admin icon or the attention icon.
            holder.relation.setVisibility(View.VISIBLE);
            if(item.isAdmin()) {
                holder.relation.setImageResource(R.drawable.icon_admin);
            } else {
                holder.relation.setImageResource(R.drawable.sos_attention);
            }
            // `getRelation` is parsed with a default of 4, and anything above 4 is capped: "2"
            // selects index 2, while "7" or an unparsable value both end up at 4.
            int index = StringUtil.toInt(item.getRelation(), 4);
            if(index > 4) {
                index = 4 ;
            }
            // Uses the index computed above to pick from `RelationActivity.HEAD_ICONS`, which
            // needs at least five entries because the index can reach 4.
            holder.head.setImageResource(RelationActivity.HEAD_ICONS[index]);
            return convertView;
        }

        class ViewHolder {
            TextView name = null;
            ImageView head = null;
            ImageView relation = null ;
            TextView sign = null;
        }
    }

}
