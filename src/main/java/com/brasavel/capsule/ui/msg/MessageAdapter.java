/*
 * Renders a list of push and system messages, choosing each row's icon, text, buttons and voice
 * controls from the item's numeric type, and handles that list's clicks. Voice clips play through
 * one shared MediaPlayer: the record icon's click calls playRecord, which plays a cached file or
 * starts a download that ApiCallback.onSuccess then plays. Accept, refuse and delete actions go
 * through SWHttpApi with one ApiCallback, which updates the database and the in-memory list. After
 * a change, the adapter sends an empty message with what 0 to the owner's Handler rather than
 * redrawing itself. updateList must supply the list before any rows appear.
 */
package com.brasavel.capsule.ui.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.LocationFrequenyDialog;
import com.brasavel.widget.ProgressHUD;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the adapter and also as the item click and long-click listener, so the owning list must
 * register this same instance for those events.
 */
public class MessageAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Called after every notifyDataSetChanged call, once the base adapter has told its observers.
	 */
	public interface AdapterDataSetChangedListener {
		void dataSetChanged();
	}

	/**
	 * Position of the row whose clip is loaded in mediaPlayer, or -1 for none; getView compares it
	 * with each position to pick the playing or idle icon, and completion, errors and
	 * resetCurrentPlayFlag set it back to -1.
	 */
	private int currentPlayFlag = -1;

	private Context mContext;

	/**
	 * One player for all rows, so only one clip plays at a time; playRecord resets it before
	 * loading a new clip.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Supplies the holder name for format strings and the photo viewer; getName returns an empty
	 * string while it is null.
	 */
	private HolderBean mHolder;

	private List<PushMessageData> lists;

	private User user;

	/**
	 * Animation of the record icon started most recently; it is stopped before any new playback
	 * and on completion or error, and ToastFileEorrer and playRecord call stop on it without a
	 * null check.
	 */
	private AnimationDrawable adPlaying;

	/**
	 * Path chosen by the latest playRecord call, read by ApiCallback.onSuccess when a download
	 * finishes; each new request overwrites it.
	 */
	private String localPath;

	private BaseApi.Callback mApiCallback;

	private AdapterDataSetChangedListener dataSetChangedListener;

	/**
	 * Owner's handler; each state change here sends what 0 to it so the owner decides how to
	 * redraw.
	 */
	private Handler mHandler;

	/**
	 * The context must be an Activity, because showDeleteDialog casts it to one. The user is read
	 * once here, so later type 4 checks use the account as it was at construction.
	 */
	public MessageAdapter(Context context, Handler mHandler) {
		this.mContext = context;
		mediaPlayer = new MediaPlayer();
		user = App.getUser(context);
		mApiCallback = new ApiCallback();
		this.mHandler = mHandler;
	}

	/**
	 * Keeps the given list by reference and does not refresh; ApiCallback later removes items from
	 * this same list and changes their state.
	 */
	public void updateList(List<PushMessageData> lists, HolderBean holder) {
		this.lists = lists;
		this.mHolder = holder;
	}
 
	public void setAdapterDataSetChangedListener(AdapterDataSetChangedListener listener) {
		this.dataSetChangedListener = listener;
	}

	@Override
	public int getCount() {
		return lists == null ? 0 : lists.size();
	}

	@Override
	public PushMessageData getItem(int position) {
		// Returns null when no list is set or the position is past the end, and getView then
		// returns the row without filling it.
		return (lists != null && (position < lists.size())) ? lists.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are recycled: a new row gets a ViewHolder that binds its child views and click
		// listeners once, and a reused row takes the holder from its tag, so every branch below
		// must reset what it relies on.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_message, null);
			holder = new ViewHolder();
			holder.bindToView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The holder records the position it now shows, so its button clicks act on the current
		// item and not the one the row was first built for.
		holder.postion = position;

		final PushMessageData data = getItem(position);
		if (data == null)
			return convertView;

		// Uses getDate and falls back to getDatatime when that is null or empty; setTextView shows
		// the app name if both are null.
		String times = data.getDate();

		if (TextUtils.isEmpty(times)) {
			times = data.getDatatime();
		}

		setTextView(holder.timeTv, times);
		// setType sets the baseline visibility of arrow, buttons, voice view and text; the
		// branches below set icon and text and may override visibility.
		holder.setType(data.getType());

		// 求救信息
		if (data.getType() == 14) {
			holder.typeImg.setImageResource(R.drawable.message_sos_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 52) {
			holder.typeImg.setImageResource(R.drawable.icon_fun_block_rmon_pic);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 53) {
			holder.typeImg.setImageResource(R.drawable.message_falloff_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 13) {
			// Only the icon is set: setType already hid the text and showed the voice view, so the
			// text view keeps whatever the recycled row held.
			holder.typeImg.setImageResource(R.drawable.message_record_icon);

		} else if (data.getType() == 12) {
			holder.typeImg.setImageResource(R.drawable.message_location_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 25) {
			holder.typeImg.setImageResource(R.drawable.message_call_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 26) {
			holder.typeImg.setImageResource(R.drawable.message_poweroff_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 27) {
			holder.typeImg.setImageResource(R.drawable.message_friend_icon);
			holder.contentTv.setText(checkMsg(data));

		} else if (data.getType() == 17) {
			// 电量低提醒
			holder.typeImg.setImageResource(R.drawable.message_electic_icon);
			// The notice is formatted with the holder name, and a non-null message is shown above
			// it on its own line.
			String electri = mContext.getString(R.string.message_electricity_shortage);
			electri = String.format(Locale.getDefault(), electri, getName());
			holder.contentTv.setText(data.getMsg() != null ? data.getMsg() + "\n" + electri : electri);
		} else if (data.getType() == 15) {
			// 围栏警
			holder.typeImg.setImageResource(R.drawable.message_secrity_icon);
			// Unlike the branch above, the formatted text is used only when getMsg is null; any
			// non-null message, even an empty one, replaces it.
			String fenceWarn = mContext.getResources().getString(R.string.message_Beyond_the_fence);
			fenceWarn = String.format(fenceWarn, getName());

			holder.contentTv.setText(data.getMsg() != null ? data.getMsg() : fenceWarn);
		} else if (data.getType() == 20 || data.getType() == 24) {
			if (data.getType() == 20) {
				holder.typeImg.setImageResource(R.drawable.message_nomove_icon);
			} else {
				holder.typeImg.setImageResource(R.drawable.message_move_icon);
			}
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 21) {
			// 扣费
			holder.typeImg.setImageResource(R.drawable.message_money_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 28) {
			// 重要通知
			holder.typeImg.setImageResource(R.drawable.message_important_notice);
			holder.contentTv.setText(checkMsg(data));
		} else {
			// Types 19 and 1 get the system icon and checkMsg text; every other remaining type
			// hides the arrow and voice view and takes its text from the type 4, type 5 or
			// checkMsg branches.
			if (data.getType() == 19 || data.getType() == 1) {

				holder.typeImg.setImageResource(R.drawable.message_system_icon);
				holder.contentTv.setText(checkMsg(data));
			} else {
				holder.rightImg.setVisibility(View.GONE);
				holder.typeImg.setImageResource(R.drawable.message_system_icon);
				holder.recordView.setVisibility(View.GONE);
				if (data.getType() == 4) {
					// 申请关注
					if (data.getMemberId() == user.getId()) {
						if (!StringUtil.isEmpty(data.getName())){
							String resourse = mContext.getString(R.string.message_apply_attention);
							resourse = String.format(resourse, data.getName());
							holder.contentTv.setText(resourse);
						}else{
							String resourse = mContext.getString(R.string.message_apply_attention);
							resourse = String.format(resourse, data.getImei());
							holder.contentTv.setText(resourse);
						}
						
						switch (data.getState()) {
						case 0:
							holder.btnLayout.setVisibility(View.GONE);
							break;
						case -1:
							holder.btnLayout.setVisibility(View.VISIBLE);
							holder.btnAgree.setVisibility(View.GONE);
							holder.btnRefuse.setVisibility(View.VISIBLE);
							holder.btnRefuse.setText(R.string.has_refuse);

							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);

							break;
						case 1:
							holder.btnLayout.setVisibility(View.VISIBLE);
							holder.btnAgree.setVisibility(View.VISIBLE);
							holder.btnRefuse.setVisibility(View.GONE);
							holder.btnAgree.setText(R.string.has_agreed);

							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);

							break;
						}

					} else {
						// Otherwise the text also carries the member's mobile, passed through
						// CommonUtils.respaceJtoA, and the button row is shown for every state.
						if (!StringUtil.isEmpty(data.getName())){
							String resourse = mContext.getString(R.string.message_apply_attention_byphone);
							resourse = String.format(resourse, CommonUtils.respaceJtoA(data.getMemberMobile()), data.getName());
							holder.contentTv.setText(resourse);
						}else{
							String resourse = mContext.getString(R.string.message_apply_attention_byphone);
							resourse = String.format(resourse, CommonUtils.respaceJtoA(data.getMemberMobile()), data.getImei());
							holder.contentTv.setText(resourse);
						}

						holder.btnLayout.setVisibility(View.VISIBLE);
						switch (data.getState()) {
						case 0:
							if (data.getMemberId() == user.getId()) {
								holder.btnAgree.setVisibility(View.VISIBLE);
								holder.btnRefuse.setVisibility(View.VISIBLE);
								holder.btnAgree.setText(R.string.agree);
								holder.btnRefuse.setText(R.string.refuse);
							} else {
								holder.btnAgree.setVisibility(View.VISIBLE);
								holder.btnRefuse.setVisibility(View.VISIBLE);
								holder.btnAgree.setText(R.string.agree);
								holder.btnRefuse.setText(R.string.refuse);
							}

							// Re-enabling is needed because a recycled row may have disabled both
							// buttons for a request that was already answered.
							holder.btnAgree.setEnabled(true);
							holder.btnRefuse.setEnabled(true);

							break;
						case -1:
							holder.btnAgree.setVisibility(View.GONE);
							holder.btnRefuse.setVisibility(View.VISIBLE);
							holder.btnRefuse.setText(R.string.has_refuse);

							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);

							break;
						case 1:
							holder.btnAgree.setVisibility(View.VISIBLE);
							holder.btnRefuse.setVisibility(View.GONE);
							holder.btnAgree.setText(R.string.has_agreed);

							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);

							// Once agreed, the text switches to the agreed wording, with the same
							// mobile and name-or-IMEI arguments.
							if (!StringUtil.isEmpty(data.getName())) {
								String resourse = mContext.getString(R.string.message_apply_attention_byphone_agree);
								resourse = String.format(resourse, CommonUtils.respaceJtoA(data.getMemberMobile()), data.getName());
								holder.contentTv.setText(resourse);
							} else {
								String resourse = mContext.getString(R.string.message_apply_attention_byphone_agree);
								resourse = String.format(resourse, CommonUtils.respaceJtoA(data.getMemberMobile()), data.getImei());
								holder.contentTv.setText(resourse);
							}
							break;
						}
					}
				} else if (data.getType() == 5) {// 同意关注申请
					String resourse;
					// Compares with a fresh App.getUser rather than the cached user field; when
					// the user is the admin, the text gets both mobiles plus the name or IMEI, and
					// no buttons.
					if (data.getAdminId() == App.getUser(mContext).getId()) {
						resourse = mContext.getString(R.string.message_phone_apply_other_attention);

						String mAdminMobile = CommonUtils.respaceJtoA(data.getAdminMobile());
						String mMemberMobile = CommonUtils.respaceJtoA(data.getMemberMobile());

						resourse = String.format(resourse, mAdminMobile, mMemberMobile,
								!StringUtil.isEmpty(data.getName()) ? data.getName() : data.getImei());
						holder.btnLayout.setVisibility(View.GONE);
					} else {

						String holderName;
						if (!TextUtils.isEmpty(data.getName()))
							holderName = data.getName();
						else
							holderName = data.getImei();
						// Without an admin mobile, the holder name or IMEI fills the first format
						// slot, so the string still gets two arguments.
						String adminMobile = TextUtils.isEmpty(data.getAdminMobile()) ? holderName : CommonUtils
								.respaceJtoA(data.getAdminMobile());

						resourse = mContext.getString(R.string.message_phone_apply_attention);
						resourse = String.format(resourse, adminMobile, holderName);
						holder.btnLayout.setVisibility(View.VISIBLE);

						// Here state 0 hides the button row, while -1 and 1 show a disabled
						// refused or agreed label.
						switch (data.getState()) {
						case 0:
							holder.btnLayout.setVisibility(View.GONE);
							break;
						case -1:
							holder.btnAgree.setVisibility(View.GONE);
							holder.btnRefuse.setVisibility(View.VISIBLE);
							holder.btnRefuse.setText(R.string.has_refuse);

							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							break;
						case 1:
							holder.btnAgree.setVisibility(View.VISIBLE);
							holder.btnRefuse.setVisibility(View.GONE);
							holder.btnAgree.setText(R.string.has_agreed);

							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							break;
						}
					}
					// Both type 5 branches fill resourse, so the text is set once after them.
					holder.contentTv.setText(resourse);
				} else {
					holder.contentTv.setText(checkMsg(data));
				}
			}
		}

		// Only the first row shows the top line; INVISIBLE rather than GONE keeps the line's space
		// in every other row.
		if (position == 0) {
			holder.topLine.setVisibility(View.VISIBLE);
		} else {
			holder.topLine.setVisibility(View.INVISIBLE);
		}
		// The playing row's animation is rebuilt on each bind, because the recycled icon's
		// drawable may belong to another item; it runs only while the player is playing, so after
		// a pause it stays stopped.
		if (currentPlayFlag == position) {
			holder.recordImg.setImageResource(R.drawable.record_play);
			adPlaying = (AnimationDrawable) holder.recordImg.getDrawable();
			if (mediaPlayer.isPlaying()) {
				adPlaying.start();
			} else {
				adPlaying.stop();
			}
		} else {
			holder.recordImg.setImageResource(R.drawable.record_play_normal);
		}

		return convertView;
	}

	@Override
	public synchronized void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (dataSetChangedListener != null)
			dataSetChangedListener.dataSetChanged();
	}

	/**
	 * Holds one row's child views and handles its button and record-icon clicks; as an inner class
	 * it reads the adapter's list, player and playback state directly.
	 */
	public class ViewHolder implements View.OnClickListener {
		View topLine, bottomLine, recordView, btnLayout;
		ImageView typeImg, recordImg, rightImg;
		TextView timeTv;
		TextView contentTv;
		Button btnAgree, btnRefuse;
		int postion;

		public void bindToView(View convertView) {
			topLine = convertView.findViewById(R.id.topLine);
			bottomLine = convertView.findViewById(R.id.bottomLine);
			recordView = convertView.findViewById(R.id.list_msg_layout_sound);
			btnLayout = convertView.findViewById(R.id.list_msg_layout_btn);
			typeImg = (ImageView) convertView.findViewById(R.id.iv_message_type);
			recordImg = (ImageView) convertView.findViewById(R.id.list_msg_iv_record);
			rightImg = (ImageView) convertView.findViewById(R.id.iv_right);
			timeTv = (TextView) convertView.findViewById(R.id.tv_time_one);
			contentTv = (TextView) convertView.findViewById(R.id.tv_content);
			btnAgree = (Button) convertView.findViewById(R.id.list_msg_btn_accept);
			btnRefuse = (Button) convertView.findViewById(R.id.list_msg_btn_refuse);
			btnAgree.setOnClickListener(this);
			btnRefuse.setOnClickListener(this);
			recordImg.setOnClickListener(this);
		}

		/**
		 * The first listed types show the arrow and text, 13 shows only the voice view, and 52
		 * gets the same layout as the default case.
		 */
		public void setType(int type) {
			switch (type) {
			case 25:
			case 15:
			case 12:
			case 14:
			case 26:
			case 17:
			case 24:
			case 20:
				rightImg.setVisibility(View.VISIBLE);
				btnLayout.setVisibility(View.GONE);
				recordView.setVisibility(View.GONE);
				contentTv.setVisibility(View.VISIBLE);
				break;
			case 13:
				rightImg.setVisibility(View.GONE);
				btnLayout.setVisibility(View.GONE);
				recordView.setVisibility(View.VISIBLE);
				contentTv.setVisibility(View.GONE);
				break;
			case 52:
				rightImg.setVisibility(View.GONE);
				btnLayout.setVisibility(View.GONE);
				recordView.setVisibility(View.GONE);
				contentTv.setVisibility(View.VISIBLE);
				break;
			default:
				rightImg.setVisibility(View.GONE);
				btnLayout.setVisibility(View.GONE);
				recordView.setVisibility(View.GONE);
				contentTv.setVisibility(View.VISIBLE);
				break;
			}
		}

		@Override
		public void onClick(View v) {
			// Reads the item at the holder's current position, so the click follows recycling;
			// that position must still exist in lists.
			final PushMessageData data = lists.get(postion);
			switch (v.getId()) {
			// 接受
			case R.id.list_msg_btn_accept:
				LogUtils.e("memberid:" + String.valueOf(data.getMemberId()) + "****imei:" + data.getImei() + "*****messageId"
						+ String.valueOf(data.getMessageId()));
				// Shows a progress overlay that ApiCallback dismisses with the result, and
				// ApiCallback casts its tag back to PushMessageData.
				ProgressHUD.showProgress(mContext, R.string.loading);
				SWHttpApi.passApply(mApiCallback, data);
				break;
			// 拒绝
			case R.id.list_msg_btn_refuse:
				ProgressHUD.showProgress(mContext, R.string.loading);
				SWHttpApi.refuseApply(mApiCallback, data);
				break;
			case R.id.list_msg_iv_record: // 播放
				LogUtils.e("isPlay:" + String.valueOf(adPlaying));
				// Stops whatever animation ran before, so at most one record icon animates.
				if (adPlaying != null) {
					adPlaying.stop();
				}

				// A click on the row already loaded toggles pause and resume, and the flag stays
				// set so the next click resumes; a click on another row makes it current and calls
				// playRecord, which resets the player and loads that clip.
				if (currentPlayFlag == postion) {
					if (mediaPlayer.isPlaying())
						mediaPlayer.pause();
					else {
						mediaPlayer.start();
						recordImg.setImageResource(R.drawable.record_play);
						adPlaying = (AnimationDrawable) recordImg.getDrawable();
						adPlaying.start();

						// The completion listener is replaced at each start; on completion it
						// clears the flag, stops the animation and sends what 0 so the row redraws
						// as idle.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								currentPlayFlag = -1;
								adPlaying.stop();
								mHandler.sendEmptyMessage(0);
							}
						});
					}
				} else {
					currentPlayFlag = postion;
					recordImg.setImageResource(R.drawable.record_play);
					adPlaying = (AnimationDrawable) recordImg.getDrawable();
					adPlaying.start();

					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							currentPlayFlag = -1;
							adPlaying.stop();
							mHandler.sendEmptyMessage(0);
						}
					});
					// playRecord returns false only after catching an exception; the empty-URL
					// case shows its own toast and returns true, so no second toast appears.
					if (!playRecord(data, recordImg)) {
						ToastFileEorrer();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PushMessageData data = getItem(position);
		if (data.getType() == 52) {
			Intent intent = new Intent(mContext, PhotoViewActivity.class);
			intent.putExtra("url", data.getFullTapUrl());
			intent.putExtra("date", data.getDate());
			intent.putExtra("imei", data.getImei());
			intent.putExtra("nickname", mHolder.getHolderName());
			mContext.startActivity(intent);
		} else if (data.hasDetail()) {
			// Coordinates are scaled to whole micro-degrees only to test for zero, and unparsable
			// text becomes 0.0; for example a latitude of 0.0000004 gives 0.4, truncated to 0, and
			// counts as missing.
			int lon = (int) (StringUtil.toDouble(data.getLongitude(), 0.0) * 1e6);
			int lat = (int) (StringUtil.toDouble(data.getLatitude(), 0.0) * 1e6);
			if ((lon != 0) && (lat != 0)) {
				Intent intent = new Intent(mContext, PushMsgDetailMapActivity.class);
				intent.putExtra("messagedata", data);
				mContext.startActivity(intent);
			} else {
				ToastUtil.show(mContext, mContext.getResources().getString(R.string.coordinate_info));
			}
		} else {
			return;
		}
 		// Marks the item read in the database and in memory, then asks the owner to redraw; an
 		// item already read skips this.
 		if (data.getIsRead() == 0) {
			DBAdapter.updateIsRead(mContext, data);
			data.setIsRead(1);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Returning true consumes the long press, so no item click follows it.
		showDeleteDialog(position);
		return true;
	}

	/**
	 * Shared by all requests this adapter starts: onApiResult handles delete and apply results,
	 * and onSuccess handles the voice download.
	 */
	private class ApiCallback extends BaseApi.SampleCallback {

		@Override
		public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {

			LogUtils.e("suc:" + success + ",result:" + result);
			switch (apiInt) {
			// 删除接口
			case DEL_SYSMSG:
			// On success the message is deleted from the database by id and from the list through
			// List.remove(Object), which matches by equals, before the redraw; on failure the
			// server's message is shown when a result exists.
			case DEL_PUSH_MESSAGE:
				if (success) {
					PushMessageData sysData = (PushMessageData) tag;
					DBAdapter.deletePushData(mContext, sysData.getMessageId());
					lists.remove(sysData);
					mHandler.sendEmptyMessage(0);
					ProgressHUD.dismissProgress(mContext);
				} else {
					if (result != null) {
						ProgressHUD.dismissProgress(mContext, false, result.getMessage());
					} else {
						ProgressHUD.dismissProgress(mContext, false, R.string.progress_dialog_msg_failed_default);
					}
				}
				break;
			// PASS_APPLY stores state 1 and AGREE_REFUSE stores -1, in the database and on the
			// item, so after the redraw getView shows the matching disabled label.
			case AGREE_REFUSE:
			case PASS_APPLY:
				PushMessageData applyData = (PushMessageData) tag;
				if (success) {
					ProgressHUD.dismissProgress(mContext, true, R.string.message_operation_success);
					DBAdapter.updatePushDataState(mContext, applyData.getMessageId(), apiInt == ApiEnum.PASS_APPLY ? 1 : -1);
					applyData.setState(apiInt == ApiEnum.PASS_APPLY ? 1 : -1);
					mHandler.sendEmptyMessage(0);
				} else {
					ProgressHUD.dismissProgress(mContext, false, R.string.message_operation_failed);
				}
				break;
			}
		}

		@Override
		public void onSuccess(Object result, ApiEnum apiInt, Object tag) {
			// Plays from localPath, the path the latest playRecord chose, on a player that
			// playRecord already reset; on failure the flag is cleared and the error toast stops
			// the animation.
			if (apiInt == ApiEnum.DOWNLOAD_FILE) {
				try {
					mediaPlayer.setDataSource(localPath);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					currentPlayFlag = -1;
					ToastFileEorrer();
				}
			} else {
				super.onSuccess(result, apiInt, tag);
			}
		}
	}

	/**
	 * Builds the cache path from the URL's last segment, so a URL ending in /123.amr maps to
	 * CommonUtils.getDir(mContext) + "Voice/123.amr"; a cached file plays at once, otherwise the
	 * download starts and ApiCallback.onSuccess plays it. An empty URL shows a toast, resets the
	 * icon and flag, and still returns true.
	 */
	private boolean playRecord(PushMessageData bean, final ImageView image) {
		try {
			String filePath = null;
			String fullURL = bean.getFullTapUrl();
			if (StringUtil.isEmpty(fullURL)) {
				ToastUtil.show(mContext, mContext.getString(R.string.message_download_failed));
				adPlaying.stop();
				image.setImageResource(R.drawable.record_play_normal);
				currentPlayFlag = -1;

				return true;
			}
			String fileName = fullURL.substring(fullURL.lastIndexOf("/") + 1, fullURL.length());
			filePath = CommonUtils.getDir(mContext) + "Voice/" + fileName;
			localPath = filePath;
			mediaPlayer.reset();
			File f = new File(filePath);
			if (f.exists()) {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} else {
				FileApi.downloadFile(mApiCallback, fullURL, filePath);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			image.setImageResource(R.drawable.record_play_normal);
			currentPlayFlag = -1;
			return false;
		}
	}

	/**
	 * Expects a date and a time separated by a space. A CommonUtils.getDay result of 0 shows the
	 * today label, 1 the yesterday label, and anything else shows the month and day parts of a
	 * three-part dashed date, or the whole date part if it has fewer parts.
	 */
	public void setTextView(TextView timeTv, String time) {
		if (time == null) {
			timeTv.setText(mContext.getString(R.string.app_name));
			return;
		}

		String[] times = time.split(" ");
		if (times.length > 1) {
			long day = CommonUtils.getDay(times[0]);
			String hoursecend = "";
			// The time is cut at its last colon only when that colon is past index 1: "08:15:30"
			// gives "08:15", while "8:15", with its colon at index 1, leaves it empty.
			if (times[1].lastIndexOf(":") - 1 > 0) {
				hoursecend = times[1].substring(0, times[1].lastIndexOf(":"));
			}
			if (day == 0) {
				timeTv.setText(" " + mContext.getString(R.string.home_today) + "\r\n" + hoursecend);
			} else if (day == 1) {
				timeTv.setText(" " + mContext.getString(R.string.home_yestoday) + "\r\n" + hoursecend);
			} else {
				String[] dateParts = times[0].split("-");
				if (dateParts.length > 2) {
					timeTv.setText(dateParts[1] + "-" + dateParts[2] + "\r\n" + hoursecend);
				} else {
					timeTv.setText(times[0] + "\r\n" + hoursecend);
				}
			}
		} else {
			// Input without a space shows a single space instead of the raw text.
			timeTv.setText(" ");
		}
	}

	/**
	 * Returns the stored address, or, when it is empty or the literal text "null", starts a
	 * reverse geocode and returns a placeholder; the looked-up address goes only to the database,
	 * not to this call's result.
	 */
	private String checkAddress(PushMessageData data) {
		String address = "";
		if (StringUtil.isEmpty(data.getAddress()) || data.getAddress().equals("null")) {
			queryAddress(mContext, data.getLatitude(), data.getLongitude(), data);
			address = mContext.getString(R.string.message_jiexi_adress);
		} else {
			address = data.getAddress();
		}
		return address;
	}

	/**
	 * Prefers the remark, then the message, treating empty values and the literal text "null" as
	 * absent; returns an empty string when both are absent.
	 */
	private String checkMsg(PushMessageData data) {
		return (StringUtil.isEmpty(data.getRemark()) || data.getRemark().equals("null")) ? ((StringUtil.isEmpty(data
				.getMsg()) || data.getMsg().equals("null")) ? "" : data.getMsg()) : (data.getRemark());
	}

	/**
	 * Unparsable coordinates fall back to 0.0; only a successful lookup is saved through
	 * DBAdapter.updateMessageAdress, and a failed one is dropped.
	 */
	private void queryAddress(final Context ctx, String lat, String lon, final PushMessageData data) {
		MapInterface.AddressCallback callback = new MapInterface.AddressCallback() {

			@Override
			public void onGetAddressStart(double latitude, double longitude) {
			}

			@Override
			public void onGetAddress(double latitude, double longitude, boolean suc, String address) {
				if (suc) {
					DBAdapter.updateMessageAdress(ctx, address, data);
				}
			}
		};
		GoogleMapView.reverseLatLng(ctx, new LatLng(StringUtil.toDouble(lat, 0.0), StringUtil.toDouble(lon, 0.0)),
				callback);
	}

	private String getName() {
		return mHolder != null ? mHolder.getHolderName() : "";
	}

	/**
	 * Stops only a player that is playing and leaves currentPlayFlag as it is, so that row keeps
	 * the record_play drawable, not animating, until resetCurrentPlayFlag and a redraw.
	 */
	public void stopPlay() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	public void resetCurrentPlayFlag() {
		currentPlayFlag = -1;
	}

	/**
	 * Casts mContext to Activity to inflate the dialog. The item is captured when the dialog
	 * opens; confirming checks the position range again but sends the captured item, using the
	 * push or the system delete call according to isPushMsg.
	 */
	private void showDeleteDialog(final int position) {
		View dialogView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_message_delete, null);
		Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);

		final LocationFrequenyDialog dialong = new LocationFrequenyDialog(mContext, R.style.dw_dialog, dialogView);
		final PushMessageData data = lists.get(position);

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialong.dismiss();
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialong.dismiss();
				if (lists != null && lists.size() >= position + 1 && position >= 0) {
					ProgressHUD.showProgress(mContext, R.string.zzsc);
					if (data.isPushMsg()) {
						SWHttpApi.delPushMessage(mApiCallback, data);
					} else {
						SWHttpApi.delSystemMsgList(mApiCallback, data);
					}
				}
			}
		});
		dialong.show();
	}

	/**
	 * Shows the playback error toast and stops adPlaying, which its callers reach only after the
	 * record click has set it.
	 */
	private void ToastFileEorrer() {
		ToastUtil.show(mContext, mContext.getString(R.string.paly_erreor));
		adPlaying.stop();
	}

}
