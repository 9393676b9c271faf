/*
 * Shows a holder's photos as a scrolling list of days, each row holding a grid of thumbnails, and
 * lets the user favor a day, load more photos for a day, open one photo, or pick up to nine photos
 * to preview for sharing or to delete. Startup runs initData, then initView, then loadMoreData;
 * page results come back through onApiResult, which appends to pictureBeanList and redraws
 * PictureAdapter, and each row gives its day's photo list to a nested GridViewAdapter. Row-level
 * requests answer to a per-row DataCallBack instead of the activity. The shared STATE field
 * decides how both adapters draw and what a thumbnail tap does, while selectList collects the
 * picked photos until resetSelectState clears them.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.MeasureGridView;
import com.brasavel.widget.MenuBabyPicture;
import com.brasavel.widget.ShareDialog;
import com.brasavel.widget.listview.PullToRefreshBase;
import com.brasavel.widget.listview.PullToRefreshListView;
import com.brasavel.widget.popupmenu.OptionMenu;
import com.brasavel.widget.popupmenu.OptionMenuView;
import com.brasavel.widget.popupmenu.PopupMenuView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity itself is the click listener for the title-bar menu button and the bottom action
 * bar, the scroll-load listener of the list, and the callback passed to the list, delete and share
 * requests.
 */
public class BabyPictureActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
	@ViewInject(R.id.button_layout)
	private RelativeLayout buttonLayout;

	@ViewInject(R.id.baby_picture_list)
	private PullToRefreshListView pullListView;

	@ViewInject(R.id.baby_no_picture)
	private ImageView NoPictureIv;
	
	@ViewInject(R.id.ivDelete)
	private ImageView ivDelete;
	
	@ViewInject(R.id.ivShare)
	private ImageView ivShare;
	
	private ListView dataListView;
	private PictureAdapter adapter;
	/**
	 * When true, the next page result replaces pictureBeanList instead of appending to it; it is
	 * set at startup and again after a delete.
	 */
	private boolean isRefresh;
	private boolean hasMoreData;
	/**
	 * Paging cursor: fromDate "0" with viewFlag 0 requests the first page; after any page arrives
	 * viewFlag becomes 1, and fromDate becomes the last day received if the page was not empty.
	 */
	private String fromDate = "0";
	private int viewFlag = 0;

	/**
	 * Index of the day row last touched, written by the row click handlers and read later by
	 * onActivityResult to find the day a deleted photo came from.
	 */
	private int listViewPosition;
	/**
	 * Fallback photo index used when the single-picture screen's result does not carry one.
	 */
	private int clickPosition;

	/**
	 * Side length in pixels of each square thumbnail cell, computed once in initData.
	 */
	private int itemWidth;

	// data about choose photo
	private ArrayList<DayPictureBean> selectList;
	/**
	 * One entry per day, in the order pages arrive; both adapters read it directly, so it must be
	 * changed only on the main thread and followed by a notifyDataSetChanged.
	 */
	private ArrayList<BabyPictureBean> pictureBeanList;

	/**
	 * Current mode; STATE_SHARE and STATE_DELETE make thumbnails selectable, STATE_NONE makes a
	 * tap open the photo.
	 */
	private PagerState STATE = PagerState.STATE_NONE;

	private Context context;
	private HolderBean holderBean;
	private User user;

	private ShareDialog dialog;

	private Typeface typeface;

	private MenuBabyPicture menu;

	private PopupMenuView menuView;
	
	/**
	 * Used both as the request code when opening the single-picture screen and as the result code
	 * that screen returns after a deletion.
	 */
	public static final int DELETE_CODE=1002;
	
	/**
	 * Draws one row per day: date, title with the photo count, load-more link, favor icon and a
	 * photo grid.
	 */
	class PictureAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pictureBeanList != null ? pictureBeanList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listitem_picture_list, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BabyPictureBean pictureBean = pictureBeanList.get(position);
			// The day string is split on dashes, and parts 1 and 2 are shown as month and day, so
			// it needs at least three parts.
			String[] dateArr = pictureBean.getDay().split("-");
			holder.monthTv.setTypeface(typeface);
			holder.dayTv.setTypeface(typeface);
			holder.monthTv.setText(dateArr[1]);
			holder.dayTv.setText(dateArr[2]);
			String uploadFormat = context
					.getString(R.string.baby_picture_upload_format);
			String uploadString = String.format(Locale.CHINA, uploadFormat,
					holderBean.getHolderName(), pictureBean.getDayNum());
			holder.titleTv.setText(uploadString);

			// A day's more flag of 0 means the server has no further photos for it, so the link is
			// hidden.
			holder.loadMoreTv.setVisibility(pictureBean.getDayMoreFlag() == 0 ? View.GONE
					: View.VISIBLE);

			holder.favorIv
					.setBackgroundResource(pictureBean.isUpvote() ? R.drawable.icon_favor_pressed
							: R.drawable.icon_favor_normal);

			// The grid adapter wraps the bean's own file list, not a copy, so selection flags and
			// photos appended by DataCallBack appear once the row is redrawn.
			holder.adapter = new GridViewAdapter(pictureBean.getFileList());
			// The row index sits on the grid's tag because recycled holders move between rows; the
			// click handlers read it back, not a value captured at construction.
			holder.gridView.setTag(position);
			holder.gridView.setAdapter(holder.adapter);

			// Rebuilt on each bind so a reply is applied to the row shown now and to the holder
			// drawing it.
			holder.callBack = new DataCallBack(holder, position);

			return convertView;
		}

		class ViewHolder implements View.OnClickListener, AdapterView.OnItemClickListener {
			TextView monthTv;
			TextView dayTv;
			TextView titleTv;
			MeasureGridView gridView;
			TextView loadMoreTv;
			ImageView favorIv;
			GridViewAdapter adapter;
			DataCallBack callBack;

			public ViewHolder(View view) {
				monthTv = (TextView) view.findViewById(R.id.picture_date_month);
				dayTv = (TextView) view.findViewById(R.id.picture_date_day);
				titleTv = (TextView) view.findViewById(R.id.picture_title);
				gridView = (MeasureGridView) view
						.findViewById(R.id.picture_gridview);
				loadMoreTv = (TextView) view
						.findViewById(R.id.picture_load_more);
				favorIv = (ImageView) view.findViewById(R.id.picture_favor);

				loadMoreTv.setOnClickListener(this);
				favorIv.setOnClickListener(this);
				gridView.setOnItemClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// Publishes the tapped row to the activity field before branching, which later
				// code relies on.
				listViewPosition = (Integer) gridView.getTag();
				switch (v.getId()) {
				case R.id.picture_load_more:
					ArrayList<DayPictureBean> list = pictureBeanList.get(
							listViewPosition).getFileList();
					int dayPictureSize = list.size();
					// The upload time of the last loaded photo is the cursor for the next batch of
					// that day.
					long time = list.get(dayPictureSize - 1).getUploadTime();
					SWHttpApi.getDayMorePicture(callBack, user.getId(),
							holderBean.getHolderId(), time);
					break;
				case R.id.picture_favor:
					boolean isFavor = pictureBeanList.get(listViewPosition)
							.isUpvote();
					// An already-favored day shows a message locally and sends no request.
					if (isFavor) {
						Toast.makeText(context,
								R.string.baby_picture_already_favor,
								Toast.LENGTH_SHORT).show();
						return;
					}
					SWHttpApi.favorDayPicture(callBack, user.getId(),
							holderBean.getHolderId(), pictureBeanList.get(
									listViewPosition).getDay());
					break;
				default:
					break;
				}
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both modes write the tapped row to the activity field first, so onActivityResult
				// knows which day to edit.
				listViewPosition = (Integer) gridView.getTag();
				
				switch (STATE) {
					case STATE_SHARE:
					case STATE_DELETE:
						DayPictureBean bean = pictureBeanList.get(listViewPosition)
								.getFileList().get(position);
						// Tapping a selected photo always deselects it; tapping an unselected one
						// adds it only while fewer than nine are chosen, e.g. with nine picked the
						// tenth tap shows the limit message and changes nothing.
						if (bean.isSelected()) {
							bean.setSelected(false);
							removeFromSelectList(bean);
						} else if (selectList.size() < 9) {
							bean.setSelected(true);
							selectList.add(bean);
						} else {
							Toast.makeText(context, R.string.baby_picture_select_limit,
									Toast.LENGTH_SHORT).show();
						}
						pictureBeanList.get(listViewPosition).getFileList().set(position, bean);
						// Redrawing the outer list rebinds every row with a fresh grid adapter,
						// which redraws the shadow and check marks.
						adapter.notifyDataSetChanged();
						break;
					default:
						// Outside selection mode, a tap opens the single-picture screen on this
						// day's photos at the tapped index and waits for a result.
						ArrayList<DayPictureBean> dayPictureList = pictureBeanList.get(listViewPosition).getFileList();
						listViewPosition = (Integer) gridView.getTag();
						// The photo the single-picture screen opens on; it reports the one it
						// deleted.
						clickPosition = position;
						Intent intent = new Intent();
						intent.setClass(context, BabySinglePictureActivity.class);
						intent.putExtra("dayPictureList", dayPictureList);
						intent.putExtra("position", position);
						startActivityForResult(intent, DELETE_CODE);
						break;
				}
			}
		}

		/**
		 * Its own listViewPosition field is fixed when the row is bound and hides the activity
		 * field of the same name, so a reply updates the day that sent the request.
		 */
		class DataCallBack extends BaseApi.SampleCallback {
			private ViewHolder holder;
			private int listViewPosition;

			public DataCallBack(ViewHolder holder, int listViewPosition) {
				this.holder = holder;
				this.listViewPosition = listViewPosition;
			}

			@Override
			public void onApiResult(boolean success, String msg, ApiEnum apiInt,
					ReturnBean<?> result, Object tag) {
				if (success) {
					switch (apiInt) {
					case GET_BABY_DAY_MORE_PICTURE:
						// Extra photos are appended to the day's existing list, the more flag is
						// replaced, and the title is reformatted with the day's count; only this
						// row's grid is told to redraw.
						BabyPictureBean bean = (BabyPictureBean) result
								.getObject();
						if (bean != null) {
							pictureBeanList.get(listViewPosition).getFileList()
									.addAll(bean.getFileList());
							pictureBeanList.get(listViewPosition)
									.setDayMoreFlag(bean.getDayMoreFlag());
							String uploadFormat = context
									.getString(R.string.baby_picture_upload_format);
							String uploadString = String.format(Locale.CHINA,
									uploadFormat, holderBean.getHolderName(),
									pictureBeanList.get(listViewPosition)
											.getDayNum());
							holder.titleTv.setText(uploadString);
							holder.loadMoreTv
									.setVisibility(bean.getDayMoreFlag() == 0 ? View.GONE
											: View.VISIBLE);
							holder.adapter.notifyDataSetChanged();
						}
						break;
					case FAVOR_DAY_PICTURE:
						// A successful favor is stored on the bean so later binds and taps see it,
						// and the icon is switched at once.
						pictureBeanList.get(listViewPosition).setUpvote(true);
						holder.favorIv
								.setBackgroundResource(R.drawable.icon_favor_pressed);
						break;
					default:
						break;
					}
				} else {
					switch (apiInt) {
					case GET_BABY_DAY_MORE_PICTURE:
						Toast.makeText(context,
								R.string.progress_dialog_msg_failed_default,
								Toast.LENGTH_SHORT).show();
						break;
					case FAVOR_DAY_PICTURE:
						if (result.getCode().equals("40602")) {
							Toast.makeText(context,
									R.string.baby_picture_already_favor,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context,
									R.string.progress_dialog_msg_failed_default,
									Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws one day's thumbnails; getItem and getItemId are not used by the click handling, which
	 * looks photos up by position.
	 */
	class GridViewAdapter extends BaseAdapter {
		private ArrayList<DayPictureBean> dayPictureList;

		public GridViewAdapter(ArrayList<DayPictureBean> dayPictureList) {
			this.dayPictureList = dayPictureList;
		}

		@Override
		public int getCount() {
			return dayPictureList != null ? dayPictureList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Swaps the backing list and redraws in one step.
		 */
		public void refresh(ArrayList<DayPictureBean> dayPictureList) {
			this.dayPictureList = dayPictureList;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listitem_gridview_picture, parent, false);
				holder = new ViewHolder();
				holder.picture = (ImageView) convertView
						.findViewById(R.id.gridView_picture);
				holder.shadow = (TextView) convertView
						.findViewById(R.id.gridView_shadow);
				holder.choose = (ImageView) convertView
						.findViewById(R.id.gridView_choose);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every cell, new or recycled, is forced to the square size computed at startup.
			setLayout(convertView);

			DayPictureBean bean = dayPictureList.get(position);
			GlideUtil.showImage(context, bean.getThumbnailUrl(), holder.picture);

			// In a selection mode each cell shows a check marker, and selected cells also get a
			// shadow and the checked icon; otherwise both are hidden.
			switch (STATE) {
			case STATE_SHARE:
			case STATE_DELETE:
				holder.choose.setVisibility(View.VISIBLE);
				if (bean.isSelected()) {
					holder.shadow.setVisibility(View.VISIBLE);
					holder.choose
							.setBackgroundResource(R.drawable.icon_gridview_item_choose);
				} else {
					holder.shadow.setVisibility(View.GONE);
					holder.choose
							.setBackgroundResource(R.drawable.icon_gridview_item_normal);
				}
				break;
			default:
				holder.shadow.setVisibility(View.GONE);
				holder.choose.setVisibility(View.GONE);
				break;
			}
			return convertView;
		}

		class ViewHolder {
			ImageView picture;
			TextView shadow;
			ImageView choose;
		}
	}

	/**
	 * The order matters: injection fills the annotated views used by initView, context is needed
	 * by initData, and the first request goes out only once the adapter and list exist to take its
	 * result.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightImg(R.layout.act_baby_picture,
				R.string.baby_picture_title, R.drawable.icon_menu, this, true);
		ViewUtils.inject(this);
		context = this;
		initData();
		initView();
		loadMoreData();
	}

	private void initData() {
		isRefresh = true;
		selectList = new ArrayList<DayPictureBean>();
		pictureBeanList = new ArrayList<BabyPictureBean>();
		user = App.getUser(context);
		holderBean = DBAdapter.getCurrentHolder(context);
		String fontPath = "fonts/date_font.ttf";
		typeface = Typeface.createFromAsset(getAssets(), fontPath);

		int screenWidth = ScreenUtils.getScreenWidth(context);
		// three columns after the horizontal paddings are taken off
		itemWidth = (screenWidth - ScreenUtils.dpToPxInt(context, 85)) / 3;
	}

	private void initView() {
		buttonLayout.setVisibility(View.GONE);

		// Only scrolling to the end loads the next page; pulling in either direction does nothing.
		pullListView.setPullLoadEnabled(false);
		pullListView.setScrollLoadEnabled(true);
		pullListView.setPullRefreshEnabled(false);
		dataListView = pullListView.getRefreshableView();
		dataListView.setDivider(getResources()
				.getDrawable(R.drawable.list_divider));
		dataListView.setDividerHeight(1);
		adapter = new PictureAdapter();
		dataListView.setAdapter(adapter);
		pullListView.setOnRefreshListener(this);

		// Admins of the holder get the delete menu; everyone else, and the case with no holder,
		// gets the share menu.
		if(holderBean != null){
			if(holderBean.isAdmin()){
				menuView = new PopupMenuView(this, R.menu.photo_delete,new MenuBuilder(this));
			}else{
				menuView = new PopupMenuView(this, R.menu.photo_share,new MenuBuilder(this));
			}
		}else{
			menuView = new PopupMenuView(this, R.menu.photo_share,new MenuBuilder(this));
		}
		
		menuView.setOrientation(1);
		menuView.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
			
			@Override
			public boolean onOptionMenuClick(int position, OptionMenu menu) {
				// Choosing a menu entry enters that mode and shows the bottom bar with the
				// matching icon; any other entry returns to STATE_NONE.
				switch (menu.getId()) {
				case R.id.menuShare:
					STATE = PagerState.STATE_SHARE;
					buttonLayout.setVisibility(View.VISIBLE);
					ivShare.setVisibility(View.VISIBLE);
					ivDelete.setVisibility(View.GONE);
					break;
				case R.id.menuDelete:
					STATE = PagerState.STATE_DELETE;
					buttonLayout.setVisibility(View.VISIBLE);
					ivShare.setVisibility(View.GONE);
					ivDelete.setVisibility(View.VISIBLE);
					break;

				default:
					STATE = PagerState.STATE_NONE;
					break;
				}
				// Redraws so every grid shows or hides its check markers for the new mode.
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	/**
	 * fromDate "0" with viewFlag 0 asks for the first page. After each page, onApiResult moves
	 * fromDate to the last day received. Nothing is requested when there is no holder.
	 */
	private void loadMoreData() {
		// With no current holder no request is sent, so the list stays empty and no reply arrives.
		if (holderBean == null) {
			return;
		}
		SWHttpApi.getBabyPictureList(this, user.getId(),
				holderBean.getHolderId(), fromDate, viewFlag,7);
	}

	/**
	 * xUtils injection wires both views to this method, in addition to the listener passed for the
	 * title-bar button.
	 */
	@OnClick({ R.id.act_abs_btn_right, R.id.button_layout })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			menuView.show(v);
			break;
		case R.id.button_layout:
			// In share mode the bar opens the preview screen; in delete mode the id string must be
			// built before resetSelectState empties selectList.
			switch (STATE) {
			case STATE_SHARE:
				previewPicture();
				break;
			case STATE_DELETE:
				// 删除
				String fileIds = generateFileArrayString();
				resetSelectState();
				SWHttpApi.deleteBabyPicture(this, user.getId(),
						holderBean.getHolderId(), fileIds);
				break;
			default:
				return;
			}
			break;
		}
	}

	/**
	 * 分享到拍拍
	 */
	private void shareToPaipai() {
		log("已选中" + selectList.size() + "张照片");

		if (dialog == null) {
			dialog = new ShareDialog(context);
		}

		// The ids are fixed when the dialog opens and captured by the listener, so the later reset
		// does not change what is sent.
		final String fileIds = generateFileArrayString();

		dialog.setShareListener(new ShareDialog.OnShareListener() {

			@Override
			public void onConfirmButtonClick(String title, String content) {
				SWHttpApi.shareToPaipai(BabyPictureActivity.this, user.getId(),
						holderBean.getHolderId(), fileIds, title, content);
				resetSelectState();
			}
		});
		dialog.show();
	}

	/**
	 * 生成文件ID的字符型字符串
	 */
	private String generateFileArrayString() {
		// Builds a bracketed, comma-separated list of the selected file ids, e.g. ids 12 and 15
		// give "[12,15]"; no selection gives "[]".
		String fileIds = "[";
		for (int i = 0; i < selectList.size(); i++) {
			if (i != selectList.size() - 1) {
				fileIds += selectList.get(i).getFileId() + ",";
			} else {
				fileIds += selectList.get(i).getFileId();
			}
		}
		fileIds += "]";
		log("选中的文件为：" + fileIds);
		return fileIds;
	}

	/**
	 * 预览照片
	 */
	private void previewPicture() {
		// Only the full-size URLs go to the preview screen, which is started before the selection
		// is reset.
		ArrayList<String> shareList = new ArrayList<String>();
		for (int i = 0; i < selectList.size(); i++) {
			shareList.add(selectList.get(i).getUrl());
		}

		Intent intent = new Intent();
		intent.putStringArrayListExtra("shareList", shareList);
		intent.setClass(this, PreviewPictureActivity.class);
		startActivity(intent);
		resetSelectState();
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if (success) {
			switch (apiInt) {
			case GET_BABY_PICTURE_LIST:
				// A refresh clears the old days only once the new page has arrived, so the list
				// stays filled while waiting.
				if (isRefresh) {
					isRefresh = false;
					pictureBeanList.clear();
				}
				@SuppressWarnings("unchecked")
				ArrayList<BabyPictureBean> list = (ArrayList<BabyPictureBean>) result
						.getObject();
				pictureBeanList.addAll(list);
				viewFlag = 1;
				
				// The cursor and the more-data flag come from the last day of the whole list; an
				// empty page ends paging and leaves fromDate as it was.
				if(list.size()>0){
					hasMoreData = pictureBeanList.get(pictureBeanList.size() - 1)
							.getDayMoreFlag() == 1;
					fromDate = pictureBeanList.get(pictureBeanList.size() - 1)
							.getDay();
				}else{
					hasMoreData=false;
				}
				
				
				// With no days at all, the list and the menu button are hidden and the empty
				// placeholder shown.
				if(pictureBeanList==null||pictureBeanList.size()==0){
					pullListView.setVisibility(View.GONE);
					NoPictureIv.setVisibility(View.VISIBLE);
					this.mRightView.setVisibility(View.INVISIBLE);
				}else{
					pullListView.setVisibility(View.VISIBLE);
					NoPictureIv.setVisibility(View.GONE);
					this.mRightView.setVisibility(View.VISIBLE);
				}
				
				stopRefresh(hasMoreData);
				adapter.notifyDataSetChanged();
				break;
			case SHARE_TO_PAIPAI:
				Toast
						.makeText(context, R.string.share_success,
								Toast.LENGTH_SHORT).show();
				break;
			case DELETE_BABY_PICTURE:
				// After a delete the whole list is reloaded from the first page, not patched in
				// place.
				isRefresh = true;
				fromDate = "0";
				viewFlag = 0;
				loadMoreData();
				break;
			default:
				break;
			}
		} else {
			switch (apiInt) {
			case GET_BABY_PICTURE_LIST:
				// A failed page keeps scroll-loading on so the next scroll to the end retries with
				// the same cursor.
				stopRefresh(true);
				break;
			case SHARE_TO_PAIPAI:
			case DELETE_BABY_PICTURE:
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	private void stopRefresh(boolean isHasMore) {
		// Ends both pull indicators whichever started the load, then sets whether scroll-loading
		// may fire again.
		pullListView.onPullDownRefreshComplete();
		pullListView.onPullUpRefreshComplete();
		pullListView.setHasMoreData(isHasMore);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			// The result code, not the request code, carries DELETE_CODE: it marks that a
			// picture of the day opened from the grid was deleted. That picture is removed by the
			// day saved in onItemClick and the index the screen reports, and days left with no
			// photos are then dropped from the list.
			case DELETE_CODE:
				pictureBeanList.get(listViewPosition).getFileList().remove(data.getIntExtra("position", clickPosition));
				for (int i = 0; i < pictureBeanList.size(); i++) {
					if(pictureBeanList.get(i).getFileList().size()==0){
						pictureBeanList.remove(i);
					}
				}
				// Redraws rows so titles and grids match the edited lists.
				adapter.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Left empty because pull-down refresh is disabled in initView.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Reaching the end of the list asks for the page after fromDate.
		loadMoreData();
	}

	/**
	 * 从选中列表中移除对应的文件
	 */
	private void removeFromSelectList(DayPictureBean bean) {
		// Matches by file id, not object identity, and removes only the first match.
		for (int i = 0; i < selectList.size(); i++) {
			if (selectList.get(i).getFileId().equals(bean.getFileId())) {
				selectList.remove(i);
				break;
			}
		}
	}

	/**
	 * 调整照片墙图片大小
	 */
	private void setLayout(View view) {
		// Changes the existing layout params, so the view must already have them, as inflating
		// with a parent gives.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = this.itemWidth;
		params.width = this.itemWidth;
		view.setLayoutParams(params);
	}

	@Override
	public void onBackPressed() {
		// In a selection mode Back only leaves the mode and clears the picks; otherwise the
		// activity closes as usual.
		switch (STATE) {
		case STATE_SHARE:
		case STATE_DELETE:
			resetSelectState();
			break;
		default:
			super.onBackPressed();
			break;
		}
	}

	/**
	 * 恢复到选中之前的状态
	 */
	private void resetSelectState() {
		// Selection flags live on the beans themselves, so every photo of every day is unflagged,
		// not just those in selectList.
		STATE = PagerState.STATE_NONE;
		buttonLayout.setVisibility(View.GONE);
		selectList.clear();
		for (int i = 0; i < pictureBeanList.size(); i++) {
			for (int j = 0; j < pictureBeanList.get(i).getFileList().size(); j++) {
				pictureBeanList.get(i).getFileList().get(j).setSelected(false);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The int carried by each constant is only reachable through getState; the switches above
	 * compare the constants themselves.
	 */
	enum PagerState {
		STATE_NONE(0), // 默认状态
		STATE_SHARE(1), // 选择待分享的照片状态
		STATE_DELETE(2); // 选择准备删除的照片

		private int state = 0;

		PagerState(int state) {
			this.state = state;
		}

		int getState() {
			return this.state;
		}
	}

	private void log(String info) {
		// Messages are written at error level under the activity's name as tag.
		Log.e("BabyPictureActivity", info);
	}
}
