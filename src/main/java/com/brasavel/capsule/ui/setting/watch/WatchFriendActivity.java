/*
 * Lists the friends of one watch holder and, for admins, lets them edit or delete each friend.
 * onCreate checks the user and holder extras, requests the list through SWHttpApi, and sets up the
 * list and the delete dialog. Replies arrive in onApiResult, which fills or changes friendsList
 * and refreshes FriendAdapter. A tap opens AddAndSetMemberActivity and a swipe opens a delete
 * prompt; both record the row in currentSelectedItem and currentSeletedItemPosition, which the
 * later update or delete reply uses to change that row.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.WatchFriendBean;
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

/**
 * 好友列表
 */
public class WatchFriendActivity extends BaseActivity{
	
	/**
	 * Activity reference used inside the anonymous listeners, the dialog and the adapter.
	 */
	private WatchFriendActivity act;
	private HolderBean currentHolder;
	private User currentUser;
	
	/**
	 * Holder and user ids sent with the list request. Both are filled in onCreate once both extras
	 * are present.
	 */
	private long holdeId = 0;
	private long memberId = 0;
	
	private FriendAdapter mAdapter = null;
	/**
	 * The adapter reads this field on every call, so onApiResult may replace it with a new list.
	 */
	private List<WatchFriendBean> friendsList = new ArrayList<WatchFriendBean>();
	
	private CustomAlertDialog deleteDialog;
	
	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;

	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting_list,R.string.watch_friend,true);
		ViewUtils.inject(this);
		
		//获得当前用户
		act = this;
		// Without a user the app returns to login, and without a holder the screen closes. In
		// either case nothing else is set up.
		currentUser = (User)this.getIntent().getSerializableExtra("current_user");
		if (currentUser==null)
		{
			App.exitToLogin(this);
			return;
		}
		//获得当前手表
		currentHolder = (HolderBean)this.getIntent().getSerializableExtra("current_holder");
		if (currentHolder == null) {
			finish();
			return;
		}else{
			holdeId = currentHolder.getHolderId();
			memberId = currentUser.getId();
		}
		
		////////////////////K7//////////////////
				if(App.isBabyK7(currentHolder.getDevicetype()))
					HEAD_ICONS= new int[]{
						R.drawable.avatar_2_def,
						R.drawable.avatar_2_1,
						R.drawable.avatar_2_2,
						R.drawable.avatar_2_3,
						R.drawable.avatar_2_4,
						R.drawable.avatar_2_holder_boy,
						R.drawable.avatar_2_holder_girl
						};
		
		
		//获得数据列表
		getWatchFriendList();
		
		// The avatar table is chosen before the list is built, so every row for a K7 device uses
		// the avatar_2 images.
		initListView();
		
		initDialog();

		tvNoData.setText(this.getString(R.string.no_friend));
		
	}
	
	
	
	/**
	 * Builds the adapter. Only for admin holders does it add the swipe-to-delete menu and the
	 * tap-to-edit handler; other users get a read-only list.
	 */
	private void initListView()
	{
		mAdapter = new FriendAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// delete
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// Red delete button, 90 dp wide, on the right side of each row.
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F,0x25)));
				deleteItem.setWidth(CommonUtils.dip2px(act,90));
				deleteItem.setTitle(R.string.sos_number_delete);
				deleteItem.setTitleSize(20);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addRightMenuItem(deleteItem);
			}
		};
		mListView.setAdapter(mAdapter);
		if(currentHolder.isAdmin()){
			// set creator
			mListView.setMenuCreator(creator);
			
			//set event
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				public boolean onMenuItemClick(int position, boolean isRightMenu, SwipeMenu menu, SwipeMenuItem item) {
					// Remembers the swiped row for the delete reply. getItem gives null for a
					// position past the list, and then no dialog opens.
					currentSelectedItem = mAdapter.getItem(position);
					if (currentSelectedItem!=null)
					{
						currentSeletedItemPosition = position;
						deleteDialog.show();
					}
					return false;
				}
			});
			mListView.setOnItemClickListener(mAdapter);
		}
	}
	
	private void getWatchFriendList(){
		// The progress shown here is dismissed in onApiResult, whether the reply succeeds or
		// fails.
		SWHttpApi.getWatchFriendList(this, holdeId, memberId,1);
		ProgressHUD.showProgress(this, R.string.watch_friend_list_getting);
	}
	
	
	/**
	 * Selection shared by the tap, swipe, dialog and reply handlers. The position starts at 0 and
	 * is set back to -1 after an update or delete is applied.
	 */
	private WatchFriendBean currentSelectedItem;
	private int currentSeletedItemPosition;
	
	private void initDialog(){
		// The OK button deletes by the friend's IM user and friend ids. The row itself is removed
		// only when the DETELE_WATCH_FRIEND reply succeeds.
		deleteDialog=new CustomAlertDialog(this){
			@Override
			public void onRightBtnClick() {
				if (currentSelectedItem!=null)
				{
					SWHttpApi.deleteWatchFriend(act, currentSelectedItem.getImUserID(), currentSelectedItem.getImFriendID());
					deleteDialog.dismiss();
					ProgressHUD.showProgress(act, R.string.zzsc);
				}
			}
		};
		
		deleteDialog.setCusTitle(R.string.watch_friend_delete_nofity).setMsg(
				R.string.watch_friend_delete_content).setLeftBtnText(
				R.string.cancel).setRightBtnText( R.string.ok);
	
	}
	
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The same code is passed to startActivityForResult in onItemClick and checked in
	 * onActivityResult.
	 */
	private final int REQUEST_CODE_EDIT_FRIEND = 1024;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled edits are ignored. A saved edit comes back as the "holder_friend" extra and is
		// sent to the server before the list changes.
		if (resultCode ==RESULT_OK)
		{
			switch (requestCode) {
			case REQUEST_CODE_EDIT_FRIEND:
				WatchFriendBean bean = (WatchFriendBean)data.getSerializableExtra("holder_friend");
				SWHttpApi.updateWatchFriend(this, bean);
				ProgressHUD.showProgress(act, R.string.loading);
				break;
			}
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
		// Replies that arrive after the screen closes, or after onCreate exited early, are
		// ignored.
		if(this.isFinishing() || currentHolder == null){
			return;
		}
		if (success) {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_WATCH_FRIEND_LIST:
				// Replaces the whole list. The adapter reads friendsList directly, so no copy is
				// needed.
				friendsList = (List<WatchFriendBean>)result.getObject();
				mAdapter.notifyDataSetChanged();
				break;
			case UPDATE_WATCH_FRIEND:
				if (currentSeletedItemPosition>-1)
				{
					// The updated row is taken from the request tag and put at the position
					// recorded when the row was tapped.
					friendsList.set(currentSeletedItemPosition,(WatchFriendBean)tag);
					mAdapter.notifyDataSetChanged();
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				break;
			case DETELE_WATCH_FRIEND:
				if(currentSeletedItemPosition>-1){
					// Removes the row recorded by the swipe handler. Resetting the position to -1
					// stops a repeated reply from removing another row.
					friendsList.remove(currentSeletedItemPosition);
					mAdapter.notifyDataSetChanged();
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				break;
			}

		} else {
			// A failed delete shows a fixed message; other failures show the server's message.
			if (apiInt==ApiEnum.DETELE_WATCH_FRIEND)
				ProgressHUD.dismissProgress(this, false, R.string.scsb);
			else
				ProgressHUD.dismissProgress(this, false, msg);
		}
	}
	
	
	/**
	 * Avatars indexed by each friend's photo flag, so that flag must lie between 0 and 6. onCreate
	 * swaps in the avatar_2 set for K7 devices.
	 */
	public int [] HEAD_ICONS = new int[] {
			R.drawable.avatar_1_def,
			R.drawable.avatar_1_1,R.drawable.avatar_1_2,
			R.drawable.avatar_1_3,R.drawable.avatar_1_4,
			R.drawable.avatar_1_holder_boy,R.drawable.avatar_1_holder_girl};
	
	/**
	 * Serves rows from friendsList and, for admins, also handles row taps.
	 */
	class FriendAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return friendsList!=null?friendsList.size():0;
		}

		@Override
		public WatchFriendBean getItem(int position) {
			// Returns null rather than throwing for a position past the end.
			return (friendsList!=null && position<friendsList.size())?(friendsList.get(position)):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. The ViewHolder kept in the view tag saves the child lookups on
			// reuse.
			if(convertView==null){
				convertView = LayoutInflater.from(act).inflate(R.layout.listitem_follow_member,parent,false);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			if(holder==null){
				holder=new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.sign = (TextView) convertView.findViewById(R.id.item_phone);
				holder.admin = (TextView) convertView.findViewById(R.id.tv_admin);
				holder.head = (ImageView) convertView.findViewById(R.id.user_head_image);
				holder.location = (ImageView) convertView.findViewById(R.id.iv_location_icon);
				holder.chat = (ImageView) convertView.findViewById(R.id.iv_chat_icon);
				holder.call = (ImageView) convertView.findViewById(R.id.iv_call_icon);
				convertView.setTag(holder);
			}
			WatchFriendBean item = getItem(position);
			holder.name.setText(item.getNick());
			holder.sign.setText(CommonUtils.respaceJtoA(item.getMobile()));
			holder.head.setImageResource(HEAD_ICONS[item.getPhotoFlag()]);
			// Visibility is set on every bind, so a recycled row never keeps a different setting.
			holder.chat.setVisibility(View.VISIBLE);
			holder.call.setVisibility(View.VISIBLE);
			holder.admin.setVisibility(View.GONE);
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(getCount()==0){
				noDataLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}else{
				noDataLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Records the row so the UPDATE_WATCH_FRIEND reply can replace it, then opens the
			// editor with both the friend and the holder.
			currentSelectedItem = mAdapter.getItem(position);
			if (currentSelectedItem!=null)
			{
				currentSeletedItemPosition = position;
				Intent intent = new Intent(act,AddAndSetMemberActivity.class);
				intent.putExtra("holder_friend", currentSelectedItem);
				intent.putExtra("current_holder", currentHolder);
				startActivityForResult(intent, REQUEST_CODE_EDIT_FRIEND);
			}
		}
		
		/**
		 * Child views of one row, cached in that row's tag.
		 */
		class ViewHolder{
			TextView name = null;
			ImageView head = null;
			TextView sign = null;
			TextView admin = null;
			ImageView location = null;
			ImageView chat = null;
			ImageView call = null;
		}
		
	}
	

	
	
}
