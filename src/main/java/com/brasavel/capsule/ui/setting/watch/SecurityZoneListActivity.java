/*
 * Lists the security zones of a watch holder and reloads them from the server every time the
 * screen resumes. Without a user in the intent the app exits to login, and without a holder the
 * screen closes. Admin holders get an add button in the title bar, a swipe delete menu and
 * tap-to-edit, where add and edit open the zone setup screen; other users only see the list. Swipe
 * and tap store the chosen zone in shared fields, and the delete dialog later reads that zone when
 * the user confirms. A successful delete triggers a fresh fetch, and the adapter switches between
 * the list and an empty-state view whenever its data changes.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.List;
import java.util.Locale;

/**
 * 幼儿安全区域
 */

public class SecurityZoneListActivity extends BaseActivity implements
		View.OnClickListener {

	private SecurityZoneListActivity act;
	private User currentUser;
	private HolderBean currentHolder;
	private SecurityZoneListAdapter mAdapter;
	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;
	/**
	 * Zone last chosen by the swipe menu or a tap; the delete dialog sends its barrier id.
	 */
	private SecurityZoneBean currentSelectedItem;
	private int currentSeletedItemPosition;// 当前选中的位置
	private DeleteSaveRegionDialog deleteSaveDialog;// 是否删除指定保存位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.act = this;
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		if (currentUser == null) {
			// 跳到登录界面
			App.exitToLogin(this);
		} else {
			currentHolder = (HolderBean) getIntent().getSerializableExtra(
					"current_holder");
			if (currentHolder == null) {
				this.finish();
			} else {
				// Only admins get the add button, whose clicks go to onClick.
				if (currentHolder.isAdmin()) {
					setContentViewWithRightImg(R.layout.act_setting_list,
							R.string.security_setting,
							R.drawable.bg_add_security_zone, this, true);
				} else {
					setContentView(R.layout.act_setting_list,
							R.string.security_setting, true);
				}

				ViewUtils.inject(this);
				mAdapter = new SecurityZoneListAdapter(this);
				// 初始化
				SwipeMenuCreator creator = new SwipeMenuCreator() {

					@Override
					public void create(SwipeMenu menu) {
						// 删除
						SwipeMenuItem deleteItem = new SwipeMenuItem(
								getApplicationContext());
						// Red background, with the width of 90 dp converted to pixels for this
						// screen's density.
						deleteItem.setBackground(new ColorDrawable(Color.rgb(
								0xF9, 0x3F, 0x25)));
						deleteItem.setWidth(CommonUtils.dip2px(act, 90));
						deleteItem.setTitle(R.string.sos_number_delete);
						deleteItem.setTitleSize(20);
						deleteItem.setTitleColor(Color.WHITE);
						menu.addRightMenuItem(deleteItem); // 添加一个按钮到右侧菜单
					}
				};

				mListView.setAdapter(mAdapter);
				// 添加菜单功能
				if (currentHolder.isAdmin()) {
					mListView.setMenuCreator(creator);
					mListView
							.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(int position,
										boolean isRightMenu, SwipeMenu menu,
										SwipeMenuItem item) {
									currentSelectedItem = mAdapter
											.getItem(position);
									// getItem returns null for a position past the list, and then
									// no dialog opens.
									if (currentSelectedItem == null) {
									} else {
										currentSeletedItemPosition = position;

										showDeleteDialog();
									}
									return false;
								}
							});
					mListView.setOnItemClickListener(mAdapter);
				}

				tvNoData.setText(getString(R.string.secourity_add_null));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			Intent intent = new Intent();
			intent.setClass(this, SecurityZoneSetActivity.class);
			intent.putExtra("holder", currentHolder);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching in onResume reloads the list after returning from the setup screen, so new or
		// edited zones appear.
		this.getListData();
	}

	public void getListData() {
		// The progress stays up until onApiResult dismisses it.
		ProgressHUD.showProgress(this, R.string.loading);
		SWHttpApi.getSecurityZone(this, currentHolder.getHolderId(),
				currentUser.getId());
	}

	private void showDeleteDialog() {
		if (currentSelectedItem != null) {
			// The dialog is built once and reused for later deletes; a touch outside cancels it.
			if (deleteSaveDialog == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.softupdate_progress,
						null);
				ProgressBar mProgress = (ProgressBar) view
						.findViewById(R.id.update_progress);
				mProgress.setVisibility(View.GONE);
				deleteSaveDialog = new DeleteSaveRegionDialog(act);
				deleteSaveDialog.setCanceledOnTouchOutside(true);
			}
			deleteSaveDialog.show();
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, final Object tag) {
		if (success) {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_SECURITY_ZONE:
				// The result object is cast unchecked to a zone list for this request.
				List<SecurityZoneBean> lists = (List<SecurityZoneBean>) result
						.getObject();
				mAdapter.updateList(lists);
				break;
			case DELETE_SECURITY_ZONE:
				// 重新获取电子围栏列表
				getListData();
				break;
			default:
				break;
			}
		} else {
			// Shows the server's message when a result came back, otherwise a generic network
			// error.
			if (result != null) {
				ProgressHUD.dismissProgress(this, false, result.getMessage());
			} else {
				ProgressHUD.dismissProgress(this, false,
						R.string.unknown_network_error);
			}
		}

	}

	class ViewHolder {
		TextView name;
		TextView address;
		TextView radius;
		ImageView head;
	}

	private class SecurityZoneListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private List<SecurityZoneBean> list;

		private Context context;

		public SecurityZoneListAdapter(Context context) {
			this.context = context;
		}

		public void updateList(List<SecurityZoneBean> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list, as before the first fetch, counts as empty.
			return list != null ? list.size() : 0;
		}

		@Override
		public SecurityZoneBean getItem(int position) {
			// Null for positions past the end, so callers check the result before use.
			return list != null && position < list.size() ? list.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.listitem_security_zone, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.security_item_address_name);
				holder.address = (TextView) convertView
						.findViewById(R.id.security_item_address_detail);
				holder.radius = (TextView) convertView
						.findViewById(R.id.security_item_radius);
				holder.head = (ImageView) convertView
						.findViewById(R.id.security_user_head_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Positions come from getCount, so the item is present here.
			SecurityZoneBean item = getItem(position);
			holder.name.setText(item.getRailName());
			holder.address.setText(item.getAddress());
			// The radius is truncated to whole units before the unit label is appended; for
			// example, 150.7 shows as 150 followed by the unit string.
			holder.radius.setText(String.format(Locale.getDefault(), "%d%s",
					(int) item.getRadius(), context.getString(R.string.mile)));
			holder.head
					.setImageResource(item.isHome(context) ? R.drawable.icon_sec_zone_1
							: R.drawable.icon_sec_zone_2);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			currentSelectedItem = getItem(position);
			if (currentSelectedItem == null) {
			} else {
				currentSeletedItemPosition = position;
				// Coordinates are scaled to millionths of a degree and truncated, so a value
				// within a millionth of a degree of zero on either axis counts as no position; for
				// example, longitude 0.0000004 becomes 0 and only a toast appears.
				int lon = (int) (currentSelectedItem.getLongitude() * 1E6);
				int lat = (int) (currentSelectedItem.getLatitude() * 1E6);
				if (lon == 0 || lat == 0) {
					ToastUtil.show(act, getResources().getString(
							R.string.coordinate_info));
				} else {
					// Passing the zone along with the holder opens the setup screen on that zone,
					// while the add button passes the holder alone.
					Intent intent = new Intent(SecurityZoneListActivity.this,
							SecurityZoneSetActivity.class);
					intent.putExtra("holder", currentHolder);
					intent.putExtra("zone", currentSelectedItem);
					startActivity(intent);
				}

			}
		}

		@Override
		public void notifyDataSetChanged() {
			// Runs after every data change, including updateList, so an empty or null list hides
			// the list and shows the no-data view.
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

	/**
	 * 删除安全区域确认框
	 */
	private class DeleteSaveRegionDialog extends Dialog implements
			View.OnClickListener {
		public DeleteSaveRegionDialog(Context context) {
			super(context, R.style.SW_Dialog);
			setContentView(R.layout.dialog_delete_security_region);
			findViewById(R.id.btn_alert_left).setOnClickListener(this);
			findViewById(R.id.btn_alert_right).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Cancel only closes the dialog.
			case R.id.btn_alert_left:
				dismiss();
				break;
			case R.id.btn_alert_right:
				// Sends the delete for the zone held in currentSelectedItem; the dialog closes at
				// once and the outcome arrives in onApiResult.
				ProgressHUD.showProgress(act, R.string.loading);
				SWHttpApi.delSecurityZone(act, currentHolder.getHolderId(),
						currentUser.getId(),
						currentSelectedItem.getBarrierId());
				dismiss();
				break;
			}
		}
	}

}
