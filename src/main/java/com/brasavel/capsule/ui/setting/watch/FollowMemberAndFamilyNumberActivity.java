/*
 * Lists the follow members of one holder (a HolderBean passed in the "current_holder" extra),
 * loading them with SWHttpApi and handling every server reply in onApiResult. For admin holders
 * the screen also lets the user add a member from the title button, edit one by tapping it, swipe
 * to delete it, and long-press it to pick SOS slot 1 or 2. Tap, long-press and swipe handlers
 * record the chosen row in currentSelectedItem and currentSelectedPosition. The dialogs,
 * onActivityResult and onApiResult read that selection later, so it must be set before each
 * request goes out.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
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
import com.lidroid.xutils.util.LogUtils;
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
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class FollowMemberAndFamilyNumberActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Reference to this activity, used as the Context inside anonymous and inner classes.
	 */
	private FollowMemberAndFamilyNumberActivity act;

	private User currentUser;
	private HolderBean currentHolder = null;
	/**
	 * The current selection: set by the swipe-menu, tap and long-press handlers, read by the SOS
	 * buttons, the delete dialog and the update/delete branches of onApiResult.
	 */
	private HolderMembersForBaby2 currentSelectedItem;
	private int currentSelectedPosition;

	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;

	private MemberAdapter mAdapter = null;
	private List<HolderMembersForBaby2> membersList = new ArrayList<HolderMembersForBaby2>();

	/**
	 * Request codes that let onActivityResult tell a new member apart from an edited one.
	 */
	private final int REQUEST_CODE_ADD_FAMILY_MEMBER = 1024;
	private final int REQUEST_CODE_EDIT_FAMILY_MEMBER = 2048;

	/**
	 * Indexed by a member's getPhotoFlag(), so valid flags are 0 to 6 and 0 is the default avatar;
	 * HeadImageChooseActivity returns its choice in this same numbering.
	 */
	public int[] HEAD_ICONS = { R.drawable.avatar_1_def, R.drawable.avatar_1_1,
			R.drawable.avatar_1_2, R.drawable.avatar_1_3,
			R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy,
			R.drawable.avatar_1_holder_girl, };

	private CustomAlertDialog deleteDialog;
	private Dialog setNumberDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.act = this;
		currentUser = App.getUser(act);
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		// Both the logged-in user and the holder are required by every request below, so the
		// screen closes at once without them.
		if (currentUser == null || currentHolder == null) {
			finish();
			return;
		}

		// Only admins get the title-bar image, with this activity as its listener; its clicks
		// arrive in onClick as act_abs_btn_right.
		if (currentHolder.getIsAdmin() == HolderBean.IS_ADMIN) {
			setContentViewWithRightImg(R.layout.act_setting_list,
					R.string.family_members, R.drawable.bg_add_security_zone,
					this, true);
		} else {
			setContentView(R.layout.act_setting_list, R.string.family_members,
					true);
		}
		ViewUtils.inject(this);

		// The list arrives later through onApiResult, which calls mAdapter, so initListView must
		// have created the adapter by the time the reply is handled.
		getMemberList();
		initListView();

		tvNoData.setText(getString(R.string.no_cntacts));
	}

	private void initListView() {

		// Built once and reused on every long press; both of its buttons are routed to onClick.
		setNumberDialog = new Dialog(this, R.style.dw_dialog);
		setNumberDialog.setContentView(R.layout.dialog_sos_set);
		setNumberDialog.findViewById(R.id.btn_set_sos1).setOnClickListener(
				this);
		setNumberDialog.findViewById(R.id.btn_set_sos2).setOnClickListener(
				this);

		mAdapter = new MemberAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				if (menu.getViewType() == 1) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							getApplicationContext());
					deleteItem.setBackground(new ColorDrawable(Color.rgb(249,
							0x3F, 0x25)));
					deleteItem.setWidth(CommonUtils.dip2px(act, 90));
					deleteItem.setTitle(R.string.sos_number_delete);
					deleteItem.setTitleSize(20);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addRightMenuItem(deleteItem);
				}
			}
		};
		mListView.setAdapter(mAdapter);
		if (currentHolder.getIsAdmin() == HolderBean.IS_ADMIN) {
			mListView.setMenuCreator(creator);
			mListView
					.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(int position,
								boolean isRightMenu, SwipeMenu menu,
								SwipeMenuItem item) {
							// getItem returns null for a position past the end of the list, and
							// then nothing is selected and no dialog opens.
							currentSelectedItem = (HolderMembersForBaby2) mAdapter
									.getItem(position);
							if (currentSelectedItem != null) {
								currentSelectedPosition = position;
								showDeleteDialog();
							}
							return false;
						}
					});
			// These listeners are registered only for admins, so for other users the list is
			// read-only.
			mListView.setOnItemClickListener(mAdapter);
			mListView.setOnItemLongClickListener(mAdapter);
		}
	}

	private void getMemberList() {
		SWHttpApi.getFollowMemberForBaby2(this, currentHolder.getHolderId());
		// The spinner stays up until onApiResult dismisses it, on success or on failure.
		ProgressHUD.showProgress(this, R.string.member_list_getting);
	}

	private void showDeleteDialog() {
		// Created lazily and kept; the OK handler reads currentSelectedPosition when it is
		// clicked, so a reused dialog deletes the row selected most recently.
		if (deleteDialog == null) {
			deleteDialog = new CustomAlertDialog(this) {
				@Override
				public void onRightBtnClick() {
					SWHttpApi.deleteFollowMemberForBaby2(act,
							membersList.get(currentSelectedPosition)
									.getFamilyNumberId());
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
		// Add flow: the new member comes back in onActivityResult under
		// REQUEST_CODE_ADD_FAMILY_MEMBER.
		case R.id.act_abs_btn_right:
			Intent addintent = new Intent(this, AddAndSetMemberActivity.class);
			addintent.putExtra("current_holder", currentHolder);
			startActivityForResult(addintent, REQUEST_CODE_ADD_FAMILY_MEMBER);
			break;
		case R.id.btn_set_sos1:
			// Slot 1 or 2 is sent for the long-pressed member; the SET_SOSNUMBERINDEX reply
			// reloads the list, so the matching badge from getSort() appears.
			SWHttpApi.setSOSNumberIndex(act,
					currentSelectedItem.getFamilyNumberId(), 1, "");
			setNumberDialog.dismiss();
			break;
		case R.id.btn_set_sos2:
			SWHttpApi.setSOSNumberIndex(act,
					currentSelectedItem.getFamilyNumberId(), 2, "");
			setNumberDialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled screens are ignored. An add posts the new member and later reloads the whole
		// list; an edit posts the update and later replaces the row in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_FAMILY_MEMBER:
				HolderMembersForBaby2 memberBean = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
				SWHttpApi.addFollowMemberForBaby2(this,
						currentHolder.getHolderId(), memberBean);
				ProgressHUD.showProgress(this, R.string.loading);
				break;
			case REQUEST_CODE_EDIT_FAMILY_MEMBER:
				memberBean = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
				SWHttpApi.updateFollowMemberForBaby2(this,
						currentHolder.getHolderId(), currentUser.getId(),
						memberBean);
				ProgressHUD.showProgress(this, R.string.loading);
				break;
			}
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Replies that arrive while the activity is closing, or after onCreate bailed out, are
		// dropped.
		if (isFinishing() || currentHolder == null) {
			return;
		}
		if (success) {
			// Every successful reply dismisses the spinner, including the reload triggered by an
			// add or SOS change, which never showed a second one.
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_FOLLOW_MEMBER_FOR_BABY2:
				// Replaces the list reference; the adapter always reads the membersList field, so
				// it picks up the new list.
				membersList = (List<HolderMembersForBaby2>) result.getObject();
				mAdapter.notifyDataSetChanged();
				break;
			case ADD_FOLLOW_MEMBER_FOR_BABY2:
			// These changes are not patched into the local list; the list is fetched again and the
			// GET branch replaces it.
			case SET_SOSNUMBERINDEX:
				SWHttpApi.getFollowMemberForBaby2(this,
						currentHolder.getHolderId());
				break;
			case UPDATE_FOLLOW_MEMBER_FOR_BABY2:
				// The request tag is taken to be the updated member and is written back at the
				// position recorded when the row was tapped.
				membersList.set(currentSelectedPosition,
						(HolderMembersForBaby2) tag);
				mAdapter.notifyDataSetChanged();
				break;
			case DELETE_FOLLOW_MEMBER_FOR_BABY2:
				// Removes the row at the position recorded when the swipe menu was used;
				// notifyDataSetChanged then shows the empty layout if that was the last member.
				membersList.remove(currentSelectedPosition);
				mAdapter.notifyDataSetChanged();
				break;
			}
		} else {
			// A failed delete shows a fixed message, a failed add shows the server's msg, and
			// every other failure shows a generic network error.
			if (apiInt == ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2) {
				ProgressHUD.dismissProgress(this, false, R.string.scsb);
			} else if (apiInt == ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2) {
				ProgressHUD.dismissProgress(this, false, msg);
			} else {
				ProgressHUD.dismissProgress(this, false,
						R.string.unknown_network_error);
			}
		}
	}

	/**
	 * Reads the outer membersList field directly and also handles tap and long-press for the rows.
	 */
	class MemberAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener,
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return membersList != null ? membersList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null instead of throwing past the end, which the click handlers rely on for
			// stale positions.
			return membersList != null && position < membersList.size() ? membersList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			HolderMembersForBaby2 item = (HolderMembersForBaby2) getItem(position);
			// Origin 1 maps to type 0 (no swipe menu) and everything else, including a null item,
			// to type 1; getViewTypeCount must stay 2 to cover both values.
			return item != null && item.getOrigin() == 1 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(act).inflate(
						R.layout.listitem_follow_member, parent, false);
			}
			// The holder is built the first time a row view is used and kept in its tag, so later
			// recycling skips the lookups.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.sign = (TextView) convertView.findViewById(R.id.item_phone);
				holder.admin = (TextView) convertView.findViewById(R.id.tv_admin);
				holder.family = (ImageView) convertView
						.findViewById(R.id.ivSOSContact);
				holder.head = (ImageView) convertView
						.findViewById(R.id.user_head_image);
				holder.location = (ImageView) convertView
						.findViewById(R.id.iv_location_icon);
				holder.chat = (ImageView) convertView.findViewById(R.id.iv_chat_icon);
				holder.call = (ImageView) convertView.findViewById(R.id.iv_call_icon);
				convertView.setTag(holder);
			}

			HolderMembersForBaby2 item = membersList.get(position);
			holder.name.setText(item.getName());
			holder.sign.setText(CommonUtils.respaceJtoA(item.getMobile()));
			if (item.getOrigin() == 1) {
				holder.admin.setVisibility(View.VISIBLE);
			} else {
				holder.admin.setVisibility(View.GONE);
			}
			// Sort "1" or "2" shows the matching SOS badge; any other value, null included, hides
			// it, and comparing against the literal avoids a null dereference.
			if ("1".equals(item.getSort())) {
				holder.family.setVisibility(View.VISIBLE);
				holder.family.setImageResource(R.drawable.bg_family_number1);
			} else if ("2".equals(item.getSort())) {
				holder.family.setVisibility(View.VISIBLE);
				holder.family.setImageResource(R.drawable.bg_family_number2);
			} else {
				holder.family.setVisibility(View.GONE);
			}

			holder.head.setImageResource(HEAD_ICONS[item.getPhotoFlag()]);

			holder.call.setVisibility(View.VISIBLE);
			// Only type-0 members show the location icon; the call icon always shows and chat
			// never does.
			holder.location.setVisibility(item.getType() == 0 ? View.VISIBLE
					: View.GONE);
			holder.chat.setVisibility(View.GONE);

			return convertView;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			LogUtils.e("onItemLongClick->" + position);
			// Returning true consumes the long press, so onItemClick does not also fire for the
			// same touch.
			currentSelectedItem = (HolderMembersForBaby2) getItem(position);
			if (currentSelectedItem != null) {
				currentSelectedPosition = position;
				setNumberDialog.show();
			}
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogUtils.e("onItemClick->" + position);
			currentSelectedItem = membersList.get(position);
			if (currentSelectedItem != null) {
				currentSelectedPosition = position;
				Intent intent = new Intent(act,
						AddAndSetMemberActivity.class);
				intent.putExtra("holder_family_member", currentSelectedItem);
				intent.putExtra("current_holder", currentHolder);
				startActivityForResult(intent, REQUEST_CODE_EDIT_FAMILY_MEMBER);
			}
		}

		/**
		 * Every list change goes through this override, which keeps the empty-state layout and the
		 * list visibility in step with getCount().
		 */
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

		class ViewHolder {
			public TextView name = null;
			public ImageView head = null;
			public TextView sign = null;
			public ImageView family;
			public TextView admin;
			public ImageView location;
			public ImageView chat, call;
		}
	}
}
