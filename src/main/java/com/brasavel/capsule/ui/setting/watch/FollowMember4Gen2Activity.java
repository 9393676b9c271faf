/*
 * Shows the list of family members who follow a holder device, and lets an admin add, edit and
 * swipe-delete them. onCreate reads the user and holder from the intent, picks the avatar set and
 * starts an asynchronous list request under a progress spinner. Every server reply arrives in
 * onApiResult, keyed by ApiEnum, which replaces, updates or removes entries in members and
 * refreshes the adapter. Add and edit screens return through onActivityResult, which sends the
 * returned member to the server. The click handlers store currentSelectedItem and
 * currentSelectedPosition, and onApiResult and the delete dialog read them later.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class FollowMember4Gen2Activity extends BaseActivity implements
		View.OnClickListener {

	private FollowMember4Gen2Activity act;
	private User currentUser;
	/**
	 * Holder id sent with every list, add and update request; copied from currentHolder in
	 * onCreate.
	 */
	private long holdeId = 0;
	/**
	 * Current user's id; the delete request is sent only when it is nonzero, and it is also passed
	 * with updates.
	 */
	private long memberId = 0;
	private HolderBean currentHolder = null;
	/**
	 * Index in members of the row picked for edit or delete; onApiResult uses it after the server
	 * confirms, so members must not have been reordered in between.
	 */
	private int currentSelectedPosition;
	private FollowMemberAdapter mAdapter = null;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;
	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;

	/**
	 * 当前选中的联系人
	 */
	private HolderMembersForBaby2 currentSelectedItem;

	private CustomAlertDialog deleteDialog;

	/**
	 * Replaced as a whole by each list result; the adapter reads this field directly, not a copy.
	 */
	private List<HolderMembersForBaby2> members = new ArrayList<HolderMembersForBaby2>();

	/**
	 * The two request codes let onActivityResult tell an add from an edit.
	 */
	private final int REQUEST_CODE_ADD_FAMILY_MEMBER = 1024;
	private final int REQUEST_CODE_EDIT_FAMILY_MEMBER = 2048;

	/**
	 * Fallback avatars indexed by a member's photoFlag, so valid flags are 0 to 6; onCreate swaps
	 * in a second set of the same size for K7 devices.
	 */
	public int[] HEAD_ICONS = { R.drawable.avatar_1_def, R.drawable.avatar_1_1,
			R.drawable.avatar_1_2, R.drawable.avatar_1_3,
			R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy,
			R.drawable.avatar_1_holder_girl };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		// Without a user the screen goes to login and returns before any layout is set.
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		if (currentUser == null) {
			App.exitToLogin(act);
			return;
		}

		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		if (currentHolder == null) {
			finish();
			return;
		}

		// Only admins get the title bar with a right image, whose click reaches onClick as
		// act_abs_btn_right.
		if (currentHolder.isAdmin()) {
			setContentViewWithRightImg(R.layout.act_setting_list,
					R.string.family_members, R.drawable.bg_add_security_zone,
					this, true);
		} else {
			setContentView(R.layout.act_setting_list,
					R.string.family_members, true);
		}

		// Injection fills the @ViewInject fields, so it must follow setting the content view.
		ViewUtils.inject(this);

		holdeId = currentHolder.getHolderId();
		memberId = currentUser.getId();
		if (App.isBabyK7(currentHolder.getDevicetype())) {
			HEAD_ICONS = new int[] { R.drawable.avatar_2_def,
					R.drawable.avatar_2_1, R.drawable.avatar_2_2,
					R.drawable.avatar_2_3, R.drawable.avatar_2_4,
					R.drawable.avatar_2_holder_boy,
					R.drawable.avatar_2_holder_girl };
		}
		getMemberList();
		initListView();
		tvNoData.setText(getString(R.string.no_cntacts));
	}

	private void initListView() {
		mAdapter = new FollowMemberAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Only view type 1 gets a delete item; rows with origin 1 are type 0, so they
				// cannot be swiped away.
				switch (menu.getViewType()) {
				case 1: // create menu of type 1
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							getApplicationContext());
					deleteItem
							.setBackground(new ColorDrawable(Color.rgb(
									0xF9, 0x3F, 0x25)));
					deleteItem.setWidth(CommonUtils.dip2px(act, 90));
					deleteItem.setTitle(R.string.sos_number_delete);
					deleteItem.setTitleSize(20);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addRightMenuItem(deleteItem);
					break;
				}
			}
		};

		mListView.setAdapter(mAdapter);

		if (currentHolder.isAdmin()) {
			mListView.setMenuCreator(creator);
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, boolean isRightMenu, SwipeMenu menu,
						SwipeMenuItem item) {
					// getItem returns null past the end of the list; the dialog opens only for a
					// real row.
					currentSelectedItem = mAdapter.getItem(position);
					if (currentSelectedItem != null) {
						currentSelectedPosition = position;
						showDeleteDialog();
					}
					return false;
				}
			});
			// Editing by tapping a row is also enabled only for admins.
			mListView.setOnItemClickListener(mAdapter);
		}
	}

	/**
	 * 获取联系人列表
	 */
	private void getMemberList() {
		// The reply comes back asynchronously through onApiResult as GET_FOLLOW_MEMBER_FOR_BABY2.
		SWHttpApi.getFollowMemberForBaby2(this, holdeId);
		ProgressHUD.showProgress(this,
				R.string.member_list_getting);
	}

	private void showDeleteDialog() {

		// The dialog is built once and reused; onRightBtnClick reads currentSelectedItem when it
		// is clicked, so each reuse deletes the current selection.
		if (deleteDialog == null) {
			deleteDialog = new CustomAlertDialog(this) {
				@Override
				public void onRightBtnClick() {
					if (memberId != 0) {
						SWHttpApi.deleteFollowMemberForBaby2(act,
								currentSelectedItem.getFamilyNumberId());
					}
					deleteDialog.dismiss();
					ProgressHUD.showProgress(act, R.string.zzsc);
				}
			};
			deleteDialog.setCusTitle(R.string.member_delete_nofity)
					.setMsg(R.string.member_delete_content)
					.setLeftBtnText(R.string.cancel)
					.setRightBtnText(R.string.ok);

		}

		deleteDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			// Android devices go to a follower-type screen first, and other devices go straight to
			// the member form; both results return under the add request code.
			if(currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype())){
				Intent addintent = new Intent(this, FollowerTypeActivity.class);
				addintent.putExtra("current_holder", currentHolder);
				startActivityForResult(addintent, REQUEST_CODE_ADD_FAMILY_MEMBER);
			}else{
				Intent addintent = new Intent(this, AddAndSetMemberActivity.class);
				addintent.putExtra("current_holder", currentHolder);
				startActivityForResult(addintent, REQUEST_CODE_ADD_FAMILY_MEMBER);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply is handled, and its data must carry "holder_family_member".
		if (resultCode == Activity.RESULT_OK) {
			HolderMembersForBaby2 memberBean;
			switch (requestCode) {
			case REQUEST_CODE_ADD_FAMILY_MEMBER:
				memberBean = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
				// The add reply triggers a full list reload in onApiResult rather than a local
				// insert.
				SWHttpApi.addFollowMemberForBaby2(this, holdeId, memberBean);
				ProgressHUD.showProgress(this, R.string.loading);
				break;

			case REQUEST_CODE_EDIT_FAMILY_MEMBER:
				memberBean = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
				// onApiResult puts the updated member, passed back as tag, at
				// currentSelectedPosition.
				SWHttpApi.updateFollowMemberForBaby2(this, holdeId, memberId, memberBean);
				ProgressHUD.showProgress(this, R.string.loading);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The adapter also serves as the row-click listener, which opens the edit screen.
	 */
	class FollowMemberAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return members != null ? members.size() : 0;
		}

		@Override
		public HolderMembersForBaby2 getItem(int position) {
			// Returns null when position is at or past the end; negative positions are not
			// checked.
			return members != null && position < members.size() ? members.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the swipe menu creator treat rows differently by type.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			HolderMembersForBaby2 item = getItem(position);
			// Example: an item with origin 1 gives type 0, and no delete menu; any other origin,
			// or a missing item, gives type 1.
			return item != null && item.getOrigin() == 1 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(act).inflate(
						R.layout.listitem_follow_member, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.sign = (TextView) convertView
						.findViewById(R.id.item_phone);
				holder.admin = (TextView) convertView
						.findViewById(R.id.tv_admin);
				holder.head = (ImageView) convertView
						.findViewById(R.id.user_head_image);
				holder.location = (ImageView) convertView
						.findViewById(R.id.iv_location_icon);
				holder.chat = (ImageView) convertView
						.findViewById(R.id.iv_chat_icon);
				holder.call = (ImageView) convertView
						.findViewById(R.id.iv_call_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads members directly, so position must be within the list.
			HolderMembersForBaby2 item = members.get(position);

			holder.name.setText(item.getName());
			// Type 1 members show their mobile number; all others show their email passed through
			// respaceJtoA.
			holder.sign.setText(item.getType() == 1 ? item.getMobile()
					: CommonUtils.respaceJtoA(item.getEmail()));

			if (item.getOrigin() == 1) {
				holder.admin.setVisibility(View.VISIBLE);
			} else {
				holder.admin.setVisibility(View.GONE);
			}

			// The photoFlag picks the placeholder avatar; for example, flag 5 gives the holder-boy
			// icon.
			GlideUtil.showImage(act, item.getPhotoUrl(), holder.head,
					HEAD_ICONS[item.getPhotoFlag()]);
			holder.call.setVisibility(View.VISIBLE);

			// The location icon shows only for type 0 members.
			holder.location.setVisibility(item.getType() == 0 ? View.VISIBLE
					: View.GONE);
			// Chat is hidden for every type other than 0, and for type 0 when the device has no
			// chat; it is shown only when currentHolder is null or a type 0 member's device
			// supports chat.
			if(currentHolder != null && (item.getType() == 0 ? !App.hasChat(currentHolder.getDevicetype()) : true)){
				holder.chat.setVisibility(View.GONE);
			}else{
				holder.chat.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			currentSelectedItem = mAdapter.getItem(position);
			if (currentSelectedItem != null) {
				currentSelectedPosition = position;
				if(currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype())){
					Intent intent = new Intent(act,
							AddAndSetMember4AndroidDeviceActivity.class);
					intent.putExtra("holder_family_member", currentSelectedItem);
					intent.putExtra("current_holder", currentHolder);
					startActivityForResult(intent, REQUEST_CODE_EDIT_FAMILY_MEMBER);
				}else{
					Intent intent = new Intent(act,
							AddAndSetMemberActivity.class);
					intent.putExtra("holder_family_member", currentSelectedItem);
					intent.putExtra("current_holder", currentHolder);
					startActivityForResult(intent, REQUEST_CODE_EDIT_FAMILY_MEMBER);
				}
			}
		}

		class ViewHolder {
			public TextView name = null;
			public ImageView head = null;
			public TextView sign = null;
			public TextView admin;
			public ImageView call;
			public ImageView location;
			public ImageView chat;
		}

		@Override
		public void notifyDataSetChanged() {
			// After refreshing, swaps in the empty layout when there are no rows; deleting the
			// last member, for example, leaves a count of 0 and shows noDataLayout.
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

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Replies that arrive after the activity starts finishing are dropped.
		if (isFinishing()) {
			return;
		}

		if (currentHolder == null) {
			return;
		}

		if (success) {
			// The spinner is dismissed before each success case, including the add case, which
			// starts a reload without a spinner.
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_FOLLOW_MEMBER_FOR_BABY2:
				// The whole list is replaced by the server's list, using an unchecked cast.
				members = (List<HolderMembersForBaby2>) result.getObject();
				mAdapter.notifyDataSetChanged();
				break;

			case ADD_FOLLOW_MEMBER_FOR_BABY2:
				SWHttpApi.getFollowMemberForBaby2(this, holdeId);
				break;

			case UPDATE_FOLLOW_MEMBER_FOR_BABY2:
				if (currentSelectedItem != null) {
					// Nothing changes unless a row was selected first.
					members.set(currentSelectedPosition,
							(HolderMembersForBaby2) tag);
					mAdapter.notifyDataSetChanged();
				}
				break;

			case DELETE_FOLLOW_MEMBER_FOR_BABY2:
				if (currentSelectedItem != null) {
					// Removes by the stored index, so it relies on the list being unchanged since
					// the swipe.
					members.remove(currentSelectedPosition);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}

		} else {
			// Failure text depends on the call: a fixed message for delete, the server's message
			// for add, and a generic network error for the rest.
			if (apiInt == ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2) {
				ProgressHUD.dismissProgress(this, false,
						 R.string.scsb);
			} else {
				if (apiInt == ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2) {
					ProgressHUD.dismissProgress(this, false, msg);
				} else {
					ProgressHUD.dismissProgress(this, false,
							R.string.unknown_network_error);
				}
			}
		}
	}
}
