/*
 * Turns chat messages read from a database cursor into list rows and handles what a tap on those
 * rows does. Rows are drawn in reverse list order, and each row's layout depends on the message
 * direction and type. Voice clips play through one shared MediaPlayer, and selectedViewHolder
 * marks the row that is playing. playVoice sets the PLAYING state and prepares the clip
 * asynchronously. onPrepared then starts playback and a 300 ms icon animation, and onCompletion or
 * stopPlayVoice undo both. While a clip plays, the proximity sensor moves audio between speaker
 * and earpiece and holds a screen-off wake lock. Tap handlers mark stalled transfers as failed,
 * retry them, open a map or image viewer, or delete a message.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.imageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatListAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener,
		Runnable, MediaPlayer.OnPreparedListener, SensorEventListener {

	/**
	 * Shared-preferences key under which the computed width factor is cached, so it is calculated
	 * only once.
	 */
	private static final String WIGHT_FACTOR = "wight_factor";
	/**
	 * Pixels per second of voice; the constructor derives the bubble bounds from it as 20 and 55
	 * times this value.
	 */
	private int mWightFactor;
	private int mMinViewWight;
	private int mMaxViewWight;

	/**
	 * Rows are kept in cursor order; getView reads them back to front.
	 */
	private List<ChatMsgBean> chatList;
	private Context mContext;
	private String mUserId;
	private String mFriendId;
	private MediaPlayer mPlayer;
	private PlayerState mPlayState;
	/**
	 * Holder of the row whose clip is playing, or null when nothing plays; run, stopPlayVoice and
	 * onCompletion all reset its voice icon.
	 */
	private ViewHolder selectedViewHolder;
	/**
	 * Bound to the main looper so the icon animation in run() touches views on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Called after a message is deleted; it must be set before a delete is confirmed, because the
	 * dialog calls it without a null check.
	 */
	private UpdateListListener updateListener;
	private String mMobile;
	private HolderBean mHolderbean;
	AudioManager audioManager;
	SensorManager _sensorManager;
	Sensor mProximiny = null;

	/**
	 * Last proximity reading; onSensorChanged compares it with the sensor's maximum range.
	 */
	float f_proximiny;
	PowerManager myPowerManager;
	PowerManager.WakeLock wakeLock;

	/**
	 * Loads the rows, caches the width factor and creates the player, sensor and wake lock up
	 * front. It then asks AmrManager for the friend's messages through one of two calls, chosen by
	 * App.hasMsg on the device type.
	 */
	public ChatListAdapter(Context context, String userId, String friendId,
			String mobile, Cursor cursor, HolderBean holderBean) {
		setChatList(cursor);
		mContext = context;
		mUserId = userId;
		mFriendId = friendId;
		mMobile = mobile;
		mHolderbean = holderBean;
		mWightFactor = getWightFactor();
		mMinViewWight = mWightFactor * 20;
		mMaxViewWight = mWightFactor * 55;
		mHandler = new Handler(Looper.getMainLooper());
		mPlayState = PlayerState.IDLE;
		initPlayer();
		if (App.hasMsg(holderBean.getDevicetype())) {
			AmrManager.getManager(context).getChatMsgList(friendId);
		} else {
			AmrManager.getManager(context).getChatMsgList2(friendId);
		}
	}

	/**
	 * Rebuilds chatList in place from every cursor row; an empty cursor leaves it empty. The
	 * cursor is only read and not closed, so the caller keeps it.
	 */
	private void setChatList(final Cursor cursor) {
		if (chatList == null) {
			chatList = new ArrayList<ChatMsgBean>();
		}
		chatList.clear();
		// Moving to the first row is needed because the caller's cursor may already be positioned
		// elsewhere.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			int direction = cursor.getInt(cursor
					.getColumnIndex("direction"));
			int state = cursor.getInt(cursor
					.getColumnIndex("state"));
			int length = cursor.getInt(cursor
					.getColumnIndex("length"));
			int msgType = cursor.getInt(cursor
					.getColumnIndex("type"));
			long msgTime = cursor.getLong(cursor
					.getColumnIndex("time"));
			String path = cursor.getString(cursor
					.getColumnIndex("path"));
			String msgId = cursor.getString(cursor
					.getColumnIndex("msg_id"));
			String url = cursor.getString(cursor
					.getColumnIndex("url"));
			String msg = cursor.getString(cursor
					.getColumnIndex("msg"));
			double latitude = cursor.getDouble(cursor
					.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor
					.getColumnIndex("longitude"));
			long reportTime = cursor.getLong(cursor
					.getColumnIndex("reportTime"));
			String address = cursor.getString(cursor
					.getColumnIndex("address"));
			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			String content = cursor.getString(cursor
					.getColumnIndex("content"));
			int target = cursor.getInt(cursor
					.getColumnIndex("target"));
			String contentUrl = cursor.getString(cursor
					.getColumnIndex("contentUrl"));
			ChatMsgBean.MessageDetail detail = new ChatMsgBean.MessageDetail();
			detail.setLatitude(latitude);
			detail.setLongitude(longitude);
			detail.setAddress(address);
			detail.setReportTime(reportTime);
			detail.setTitle(title);
			detail.setContent(content);
			// The target column is stored as an integer, and only 1 counts as true.
			detail.setTarget(target == 1);
			detail.setUrl(contentUrl);
			ChatMsgBean bean = new ChatMsgBean();
			bean.setFrom(mUserId);
			bean.setTo(mFriendId);
			bean.setId(id);
			bean.setDirection(direction);
			bean.setState(state);
			bean.setLength(length);
			bean.setMsgType(msgType);
			bean.setMsgTime(msgTime);
			bean.setPath(path);
			// An empty msg_id becomes 0; any other value must parse as a long, or Long.valueOf
			// throws.
			bean.setMessageId(StringUtil.isEmpty(msgId) ? 0l : Long
					.valueOf(msgId));
			bean.setUrl(url);
			bean.setMsg(msg);
			bean.setDetail(detail);

			chatList.add(bean);
			cursor.moveToNext();
		}
	}

	/**
	 * Replaces the conversation identities without reloading the list or touching the player;
	 * later binds and clicks use the new values.
	 */
	public void refreshUser(Context context, String userId, String friendId,
			String mobile, HolderBean holderBean) {
		mContext = context;
		mUserId = userId;
		mFriendId = friendId;
		mMobile = mobile;
		mHolderbean = holderBean;
	}

	/**
	 * 刷新聊天列表
	 * 
	 * @param cursor
	 */
	public void refreshList(Cursor cursor) {
		// The list is rebuilt before the notify, so the views are redrawn from the new data.
		setChatList(cursor);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty list, so the ListView never calls getView with no data.
		return chatList != null && !chatList.isEmpty() ? chatList.size() : 0;
	}

	/**
	 * Rows are looked up by reversed index inside getView, not through getItem or getItemId.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Incoming messages inflate the left layout and outgoing ones the right. The holder stores the
	 * list index rather than the adapter position, so click handlers can index chatList directly.
	 */
	private View getItemView(ChatMsgBean bean, int position) {
		View view = null;
		if (bean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_IN) {
			view = View.inflate(mContext,
					com.brasavel.capsule.R.layout.listitem_chat_left, null);
		} else if (bean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_OUT) {
			view = View.inflate(mContext,
					com.brasavel.capsule.R.layout.listitem_chat_right, null);
		}
		ViewHolder holder = new ViewHolder(view, bean, position);
		view.setTag(holder);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 把position调一下顺序，不然和数据库排序结果相反
		int cursorLength = chatList.size();
		// Example: with 5 messages, adapter position 0 shows chatList[4] and position 4 shows
		// chatList[0].
		int i = cursorLength - position - 1;
		ChatMsgBean bean = chatList.get(i);
		View itemView = getItemView(bean, i);
		final ViewHolder holder = (ViewHolder) itemView.getTag();
		// If this row shows the clip that is playing, the old holder's icon is reset and the
		// selection moves here, so the animation in run() keeps drawing on a visible row.
		if (selectedViewHolder != null && selectedViewHolder.data != null
				&& selectedViewHolder.data.getMessageId()
						.equals(bean.getMessageId())) {
			selectedViewHolder.ivVoice.setImageLevel(1);
			selectedViewHolder = holder;
		}
		switch (bean.getMsgType()) {
		// 纯文字
		case ChatDatabase.MSG_TYPE_TEXT:
		case ChatDatabase.MSG_TYPE_LITTLE_POWER:
		case ChatDatabase.MSG_TYPE_NEW_FOLLOWER:
		case ChatDatabase.MSG_TYPE_WATCH_FRIEND:
			holder.contentFrame.setBackgroundResource(bean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_OUT ? com.brasavel.capsule.R.drawable.bg_item_chat_out
					: com.brasavel.capsule.R.drawable.bg_item_chat_in);
			// Padding is cleared so the text sits flush in the bubble background.
			holder.contentFrame.setPadding(0, 0, 0, 0);
			holder.tvAmrLength.setVisibility(View.GONE);
			holder.ivVoice.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.VISIBLE);
			holder.ivExpre.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);
			holder.tvText.setText(bean.getMsg());
			break;
		// 语音
		case ChatDatabase.MSG_TYPE_AMR:
		case ChatDatabase.MSG_TYPE_SOS_AMR:
			holder.contentFrame.setBackgroundResource(bean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_OUT ? com.brasavel.capsule.R.drawable.bg_item_chat_out
					: com.brasavel.capsule.R.drawable.bg_item_chat_in);
			holder.ivVoice.setImageResource(bean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_OUT ? com.brasavel.capsule.R.drawable.image_level_chat_right
					: com.brasavel.capsule.R.drawable.image_level_chat_left);
			// The bubble width grows with the clip length; see resetMsgLayoutByLength.
			resetMsgLayoutByLength(holder.contentFrame, bean.getLength());
			holder.tvAmrLength.setText(convertAmrLength(bean.getLength()));
			// The seconds label is shown only for unread, downloaded or sent clips, so it stays
			// hidden while a transfer is running or has failed.
			holder.tvAmrLength
					.setVisibility(bean.getState() == ChatDatabase.ChatConstants.STATE_UNREAD
							|| bean.getState() == ChatDatabase.ChatConstants.STATE_DOWNLOAD
							|| bean.getState() == ChatDatabase.ChatConstants.STATE_SENDED ? View.VISIBLE
							: View.GONE);
			// Only incoming rows carry the unread dot; playVoice reads the dot's visibility to
			// decide whether to mark the clip as heard.
			if (bean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_IN) {
				holder.ivUnreadFalg
						.setVisibility(bean.getState() == ChatDatabase.ChatConstants.STATE_UNREAD ? View.VISIBLE
								: View.GONE);
			}
			holder.ivVoice.setVisibility(View.VISIBLE);
			holder.tvText.setVisibility(View.GONE);
			holder.ivExpre.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);
			break;
		// 第一组贴图
		case ChatDatabase.MSG_TYPE_EXPRE:
			holder.contentFrame.setBackgroundResource(com.brasavel.capsule.R.color.transparent);
			// The message text holds a 1-based sticker number, so "1" selects sticker_1_list[0]; a
			// non-numeric text makes parseInt throw.
			int msgNum = Integer.parseInt(bean.getMsg()) - 1;
			holder.tvAmrLength.setVisibility(View.GONE);
			holder.ivVoice.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);
			holder.ivExpre.setVisibility(View.VISIBLE);
			holder.ivExpre.setImageResource(ChatDatabase.sticker_1_list[msgNum]);
			break;
		// 报警消息
		case ChatDatabase.MSG_TYPE_SOS_ADDRESS:
		case ChatDatabase.MSG_TYPE_OUT_SAFE_ZONE:
		case ChatDatabase.MSG_TYPE_POWER_OFF_LOCATION:
			// Alarm rows always use the red incoming bubble and white text, whatever their
			// direction.
			holder.contentFrame.setBackgroundResource(com.brasavel.capsule.R.drawable.bg_item_chat_in_red);
			holder.tvAmrLength.setVisibility(View.GONE);
			holder.ivVoice.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.VISIBLE);
			holder.tvText.setTextColor(mContext.getResources().getColor(
					com.brasavel.capsule.R.color.white));
			holder.ivPic.setVisibility(View.GONE);
			holder.ivExpre.setVisibility(View.GONE);
			// The address is shown with a type-specific icon in front of it.
			holder.tvText
					.setText(spannableString(bean.getMsgType(), bean.getDetail()
							.getAddress()), TextView.BufferType.SPANNABLE);
			break;
		// 第二组贴图
		case ChatDatabase.MSG_TYPE_STICKER:
			holder.contentFrame.setBackgroundResource(com.brasavel.capsule.R.color.transparent);
			// Numbers in the second sticker set start at 201, so "203" selects sticker_2_list[2].
			int msgNum2 = Integer.parseInt(bean.getMsg()) - 201;
			holder.tvAmrLength.setVisibility(View.GONE);
			holder.ivVoice.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);
			holder.ivExpre.setVisibility(View.VISIBLE);
			holder.ivExpre
					.setImageResource(ChatDatabase.sticker_2_list[msgNum2]);
			break;
		// 图片
		case ChatDatabase.MSG_TYPE_STATIC_IMAGE:
			holder.contentFrame.setBackgroundResource(com.brasavel.capsule.R.color.transparent);
			holder.tvAmrLength.setVisibility(View.GONE);
			holder.ivVoice.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.GONE);
			holder.ivExpre.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.VISIBLE);
			// Loads the local image path as a bitmap and shows the failure icon if it cannot load.
			// The callback sets the bitmap on this row's own ImageView.
			GlideUtil.loadImageAsBitmap(mContext, bean.getPath(), holder.ivPic,
					com.brasavel.capsule.R.drawable.icon_image_load_failed,
					new SimpleTarget<Bitmap>() {

						@Override
						public void onResourceReady(Bitmap resource,
								GlideAnimation<? super Bitmap> glideAnimation) {
							holder.ivPic.setImageBitmap(resource);
						}
					});
			break;
		// 带表情的文字
		case ChatDatabase.MSG_TYPE_EMOJI:
			holder.contentFrame.setBackgroundResource(com.brasavel.capsule.R.color.transparent);
			holder.tvAmrLength.setVisibility(View.GONE);
			holder.ivVoice.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.VISIBLE);
			holder.ivExpre.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);
			// Three-digit emoji codes in the text become inline images; see
			// spannableString(String).
			holder.tvText.setText(spannableString(bean.getMsg()),
					TextView.BufferType.SPANNABLE);
			break;
		// 推送消息
		case ChatDatabase.MSG_TYPE_SYSTEM_MSG:
			holder.contentFrame.setBackgroundResource(com.brasavel.capsule.R.drawable.bg_item_chat_in);
			holder.contentFrame.setPadding(0, 0, 0, 0);
			String msg = bean.getMsg();
			String title = bean.getDetail().getTitle();
			String content = bean.getDetail().getContent();
			holder.tvAmrLength.setVisibility(View.GONE);
			holder.ivVoice.setVisibility(View.GONE);
			holder.tvText.setVisibility(View.VISIBLE);
			holder.ivPic.setVisibility(View.GONE);
			holder.ivExpre.setVisibility(View.GONE);
			// The title and content are joined by a newline when both exist. Otherwise content
			// alone is shown, and the raw msg is used as the last fallback.
			if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(content)) {
				holder.tvText.setText(title + "\n" + content);
			} else if (!StringUtil.isEmpty(content)) {
				holder.tvText.setText(content);
			} else {
				holder.tvText.setText(msg);
			}
			break;
		default:
			break;
		}
		// Outgoing rows show the logged-in user's avatar, with a placeholder chosen by device
		// type.
		if (bean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_OUT) {// 我发送的
			int src = com.brasavel.capsule.R.drawable.avatar_2_def;
			if (mHolderbean != null) {
				if (App.isBabyK7(mHolderbean.getDevicetype()))
					src = com.brasavel.capsule.R.drawable.avatar_2_def;
				else
					src = com.brasavel.capsule.R.drawable.avatar_1_def;
			}

			GlideUtil.showImage(mContext,
					App.getUser(mContext).getAvatar(), holder.ivAvatar, src);

			// The spinner shows while sending and the failure icon after a failed send. Any other
			// state leaves both as inflated.
			switch (bean.getState()) {
			case ChatDatabase.ChatConstants.STATE_SENDING:
				holder.ivFailedFlag.setVisibility(View.GONE);
				holder.mProgress.setVisibility(View.VISIBLE);
				break;
			case ChatDatabase.ChatConstants.STATE_SENDED:
				holder.ivFailedFlag.setVisibility(View.GONE);
				holder.mProgress.setVisibility(View.GONE);
				break;
			case ChatDatabase.ChatConstants.STATE_SEND_FAILED:
				holder.ivFailedFlag.setVisibility(View.VISIBLE);
				holder.mProgress.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		} else {// 别人发送的
			// Incoming rows show the device holder's avatar, with a placeholder chosen by device
			// type and then gender.
			int src = com.brasavel.capsule.R.drawable.avatar_2_def;
			if (mHolderbean != null) {
				if (App.isBabyK7(mHolderbean.getDevicetype()))
					src = com.brasavel.capsule.R.drawable.avatar_2_def;
				else if (mHolderbean.isBoy())
					src = com.brasavel.capsule.R.drawable.avatar_1_holder_boy;
				else
					src = com.brasavel.capsule.R.drawable.avatar_1_holder_girl;
			}

			String url = "";
			if(mHolderbean != null){
				url = mHolderbean.getFullAvatar();
			}
			GlideUtil.showImage(mContext, url, holder.ivAvatar, src);
			// For incoming rows, the spinner shows while downloading and the failure icon after a
			// failed download.
			switch (bean.getState()) {
			case ChatDatabase.ChatConstants.STATE_DOWNLOADING:
				holder.ivFailedFlag.setVisibility(View.GONE);
				holder.mProgress.setVisibility(View.VISIBLE);
				break;
			case ChatDatabase.ChatConstants.STATE_DOWNLOAD_FAILED:
				holder.ivFailedFlag.setVisibility(View.VISIBLE);
				holder.mProgress.setVisibility(View.GONE);
				break;
			case ChatDatabase.ChatConstants.STATE_DOWNLOAD:
			case ChatDatabase.ChatConstants.STATE_UNREAD:
				holder.ivFailedFlag.setVisibility(View.GONE);
				holder.mProgress.setVisibility(View.GONE);
				break;
			}
		}
		boolean needTime = false;// 是否显示时间
		// chatList[i+1] is the row drawn just above this one, because the display order is
		// reversed; the last list element has no such row.
		if (i + 1 < chatList.size()) {
			long prevTime = chatList.get(i + 1).getMsgTime();
			needTime = isShowTime(bean.getMsgTime(), prevTime);
		}
		// The timestamp is shown for the row whose id is 1, or when at least two minutes have
		// passed since the row above.
		if (bean.getId() != 1 && !needTime) {// 不是第一条，且与上一条间隔不足
			holder.tvMsgTime.setVisibility(View.GONE);
		} else {
			holder.tvMsgTime.setVisibility(View.VISIBLE);
			holder.tvMsgTime.setText(CommonUtils.formatDate(mContext,
					bean.getMsgTime()));
		}
		return itemView;
	}

	/**
	 * Reports the message direction as the view type; the type count below allows two types.
	 */
	@Override
	public int getItemViewType(int position) {
		return chatList != null && !chatList.isEmpty() ? chatList
				.get(position).getDirection() : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Stops any clip and frees the player. A later playVoice creates a new player through
	 * initPlayer.
	 */
	public void release() {
		stopPlayVoice();
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mPlayState = PlayerState.IDLE;
		mp.reset();
		mHandler.removeCallbacks(this);
		if (selectedViewHolder != null) {
			selectedViewHolder.ivVoice.setImageLevel(1);
			selectedViewHolder = null;
		}
		unRegisterListener();
	}

	/**
	 * Playback begins only here, after prepareAsync finishes, and the first animation frame is
	 * posted straight away.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		mHandler.post(this);
	}

	@Override
	public void run() {
		if (selectedViewHolder != null) {
			int level = selectedViewHolder.ivVoice.getDrawable().getLevel();
			level++;
			if (level > 2) {
				level = 1;
			}
			selectedViewHolder.ivVoice.setImageLevel(level);
		}
		if (mPlayer != null && mPlayer.isPlaying()) {
			mHandler.postDelayed(this, 300);
		}
	}

	/**
	 * Clips over 60 s show minutes and seconds, so 75 gives "1′15″". Clips of 60 s or less show
	 * seconds only, so 60 gives "60″".
	 */
	private String convertAmrLength(int voiceLength) {
		if (voiceLength > 60) {
			return String.format("%s′%s″", (voiceLength / 60),
					(voiceLength % 60));
		} else {
			return String.format("%s″", voiceLength);
		}
	}

	/**
	 * Creates each object lazily and only once, so the constructor and every playVoice can call
	 * this again. The listeners are attached only when the player is created.
	 */
	private void initPlayer() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnPreparedListener(this);
		}

		if (audioManager == null) {
			audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
		}

		if (_sensorManager == null) {
			_sensorManager = (SensorManager) mContext
					.getSystemService(Context.SENSOR_SERVICE);
		}

		if (mProximiny == null) {
			mProximiny = _sensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}

		if (myPowerManager == null) {
			myPowerManager = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
		}

		// This lock type turns the screen off while held and the proximity sensor reads near;
		// onSensorChanged acquires it.
		if (wakeLock == null) {
			wakeLock = myPowerManager.newWakeLock(
					PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG");
		}
	}

	/**
	 * Uses whole minutes by integer division: a 3-minute gap gives true, but 119 999 ms gives 1
	 * and so false.
	 */
	private boolean isShowTime(long currentTime, long preTime) {
		long time = currentTime - preTime;
		return time / 1000 / 60 >= 2;
	}

	/**
	 * Width is 60 dp plus 10 dp for each second over 3, clamped to 60–180 dp, with a fixed height
	 * of 50 dp. Examples: 10 s gives 130 dp, 1 s gives 40 dp (raised to 60), and 20 s gives 230 dp
	 * (cut to 180). This also overwrites mMinViewWight and mMaxViewWight with the fixed dp bounds.
	 */
	private void resetMsgLayoutByLength(View view, int length) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		int wight = CommonUtils.dip2px(mContext, 60 + (length - 3) * 10);
		mMinViewWight = CommonUtils.dip2px(mContext, 60);
		mMaxViewWight = CommonUtils.dip2px(mContext, 180);
		if (wight < mMinViewWight) {
			params.width = mMinViewWight;
		} else if (wight > mMaxViewWight) {
			params.width = mMaxViewWight;
		} else {
			params.width = wight;
		}
		params.height = CommonUtils.dip2px(mContext, 50);
		view.setLayoutParams(params);
	}

	/**
	 * Sets the view to a fixed 100 × 100 dp square.
	 */
	private void resetMsgLayoutByLength(View view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.width = CommonUtils.dip2px(mContext, 100);
		params.height = CommonUtils.dip2px(mContext, 100);
		view.setLayoutParams(params);
	}

	/**
	 * The stored value 0 means "not computed yet". The first call measures the screen and stores
	 * the result, and later calls read it back.
	 */
	private int getWightFactor() {
		int value = App.getSharedPrefs(mContext).getInt(WIGHT_FACTOR, 0);
		if (value == 0) {
			value = calculateWightFactor();
			App.getSharedPrefs(mContext).edit().putInt(WIGHT_FACTOR, value)
					.apply();
		}
		return value;
	}

	/**
	 * Splits the screen width, less a 35 dp margin and a 70 dp avatar area, into 60 steps.
	 * Example: 1080 px at density 3 gives (1080 − 105 − 210) / 60 = 12 px.
	 */
	private int calculateWightFactor() {
		int screenWight = ScreenUtils.getScreenWidth(mContext);
		int space = ScreenUtils.dpToPxInt(mContext, 35);
		int viewWight = ScreenUtils.dpToPxInt(mContext, 70);
		return (screenWight - space - viewWight) / 60;
	}

	public void setUpdateListListener(UpdateListListener l) {
		updateListener = l;
	}

	/**
	 * Does nothing without a selected row or with an empty path. The player is re-created if
	 * release() cleared it, and the sensor is registered before playback.
	 */
	private void playVoice() {
		if (selectedViewHolder == null || selectedViewHolder.data == null
				|| "".equals(selectedViewHolder.data.getPath())) {
			return;
		}
		initPlayer();
		registerListener();
		mPlayer.reset();
		try {
			// An incoming clip whose unread dot is visible is marked heard in the database and in
			// chatList. Its dot is hidden, and an "action_tab_new" broadcast is sent.
			if (selectedViewHolder.data.getDirection() == ChatDatabase.ChatConstants.DIRECTION_IN && selectedViewHolder.ivUnreadFalg.getVisibility() == View.VISIBLE) {// 接收到的信息
				AmrManager.getManager(mContext)
						.updateMessageStateById(mUserId, mFriendId,
								selectedViewHolder.data.getMessageId(),
								ChatDatabase.ChatConstants.STATE_DOWNLOAD);
				chatList.get(selectedViewHolder.position).setState(
						ChatDatabase.ChatConstants.STATE_DOWNLOAD);
				selectedViewHolder.ivUnreadFalg.setVisibility(View.GONE);
				mContext.sendBroadcast(new Intent("action_tab_new")
						.addCategory("com.brasavel.Watch-U"));
			}
			// The state is set before prepareAsync so that stopPlayVoice can stop the clip while
			// it is still preparing.
			mPlayState = PlayerState.PLAYING;
			mPlayer.setDataSource(selectedViewHolder.data.getPath());
			mPlayer.prepareAsync();
		} catch (IOException e) {
			LogUtils.e("play error:" + e.getMessage());
			stopPlayVoice();
		}
	}

	/**
	 * Restarts the selected clip from the start after the sensor reads near. The animation is
	 * stopped here and reposted by onPrepared.
	 */
	private void rePlayVoice() {
		if (selectedViewHolder == null
				|| "".equals(selectedViewHolder.data.getPath())) {
			return;
		}
		mHandler.removeCallbacks(this);
		mPlayer.stop();
		mPlayer.reset();
		try {
			mPlayer.setDataSource(selectedViewHolder.data.getPath());
			mPlayer.prepareAsync();
		} catch (IOException e) {
			LogUtils.e("play error:" + e.getMessage());
			stopPlayVoice();
		}
	}

	/**
	 * Unregisters the sensor and stops the animation in every case. The player and selection are
	 * reset only when the state is PLAYING.
	 */
	public void stopPlayVoice() {
		unRegisterListener();

		mHandler.removeCallbacks(this);
		if (mPlayer != null && mPlayState == PlayerState.PLAYING) {
			mPlayer.stop();
			mPlayer.reset();
			mPlayState = PlayerState.IDLE;
			if (selectedViewHolder != null) {
				selectedViewHolder.ivVoice.setImageLevel(1);
				selectedViewHolder = null;
			}
		}
	}

	/**
	 * Restores normal audio routing through the speaker and frees the wake lock. Switching off
	 * reference counting first lets release() run even when the lock was never acquired.
	 */
	public void unRegisterListener() {
		if (audioManager != null) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
		}
		if (_sensorManager != null) {
			_sensorManager.unregisterListener(this);
		}
		if (wakeLock != null) {
			wakeLock.setReferenceCounted(false);
			wakeLock.release();
		}
	}

	/**
	 * Called from playVoice, so proximity events arrive only during playback.
	 */
	public void registerListener() {
		if (_sensorManager != null) {
			_sensorManager.registerListener(this, mProximiny,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		f_proximiny = event.values[0];

		if (mPlayer != null && mPlayState == PlayerState.PLAYING) {
			if (f_proximiny >= mProximiny.getMaximumRange()) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				LogUtils.e("扬声器播放");
				if (wakeLock.isHeld()) {
					wakeLock.setReferenceCounted(false);
					wakeLock.release();
				}
			} else {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audioManager.setSpeakerphoneOn(false);
				LogUtils.e("听筒播放");
				rePlayVoice();
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * 匹配表情符号
	 * 
	 * @param text
	 * @return
	 */
	private CharSequence spannableString(String text) {
		// A trailing comma is added so the last code also matches the "three digits + comma"
		// pattern.
		if (!text.endsWith(",")) {
			text += ",";
		}
		SpannableString sps = new SpannableString(text);
		String regex = "[0-9]{3},";
		Pattern p = Pattern.compile(regex);
		Matcher mat = p.matcher(text);
		// Each match covers four characters, such as "105,", and is drawn as one image. Codes
		// start at 101, so "105," gives emoji_list[4]. Codes outside the list, or entries below 0,
		// stay as plain text.
		while (mat.find()) {
			String exp = mat.group().replace(",", "");
			int e;
			int index = Integer.valueOf(exp) - 101;

			if (index > -1 && index < ChatDatabase.emoji_list.length)
				e = ChatDatabase.emoji_list[index];
			else
				continue;

			if (e < 0)
				continue;

			Drawable drawable = mContext.getResources().getDrawable(e);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			VerticalImageSpan span = new VerticalImageSpan(drawable);

			int start = mat.start();
			int end = mat.end();
			sps.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
		return sps;
	}

	/**
	 * 追加表情
	 * 
	 * @param text
	 * @return CharSequence
	 */
	private CharSequence spannableString(int type, String text) {
		// Each alarm type maps to its own icon; any other type returns the text unchanged.
		int ed = 0;
		switch (type) {
		case ChatDatabase.MSG_TYPE_SOS_ADDRESS:
			ed = com.brasavel.capsule.R.drawable.chat_sos;
			break;
		case ChatDatabase.MSG_TYPE_OUT_SAFE_ZONE:
			ed = com.brasavel.capsule.R.drawable.chat_out_safe_zone;
			break;
		case ChatDatabase.MSG_TYPE_POWER_OFF_LOCATION:
			ed = com.brasavel.capsule.R.drawable.chat_power_off;
			break;
		default:
			break;
		}

		if (ed == 0)
			return text;
		// A leading space is added and covered by a 30 dp icon span, so the icon replaces that
		// space in front of the address.
		String regex = " ";
		text = regex + text;
		SpannableString sps = new SpannableString(text);
		Drawable drawable = mContext.getResources().getDrawable(ed);
		drawable.setBounds(0, 0, CommonUtils.dip2px(mContext, 30),
				CommonUtils.dip2px(mContext, 30));
		VerticalImageSpan span = new VerticalImageSpan(drawable);
		sps.setSpan(span, 0, regex.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sps;
	}

	/**
	 * IDLE and PLAYING are read by stopPlayVoice and onSensorChanged to decide whether a clip is
	 * active.
	 */
	enum PlayerState {
		IDLE, PLAYING, ERROR
	}

	/**
	 * Binds one row's views to its message and list index, and handles taps on the bubble, the
	 * spinner and the failure icon, plus a long press on the bubble.
	 */
	class ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		ChatMsgBean data;
		int position;

		RelativeLayout contentFrame;
		TextView tvMsgTime;
		CircleImageView ivAvatar;
		TextView tvText;
		ImageView ivVoice;
		TextView tvAmrLength;
		ImageView ivExpre;
		ImageView ivPic;
		ProgressBar mProgress;
		ImageView ivFailedFlag;
		ImageView ivUnreadFalg;

		public ViewHolder(View view, ChatMsgBean data, int position) {
			this.data = data;
			this.position = position;
			contentFrame = (RelativeLayout) view
					.findViewById(com.brasavel.capsule.R.id.msgContent);
			tvMsgTime = (TextView) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_tv_time);
			ivAvatar = (CircleImageView) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_img_head);
			tvText = (TextView) view
					.findViewById(com.brasavel.capsule.R.id.tv_chat_message_text);
			ivVoice = (ImageView) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_img_voice);
			ivExpre = (ImageView) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_img_expre);
			ivPic = (ImageView) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_pic);
			mProgress = (ProgressBar) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_progress);
			tvAmrLength = (TextView) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_tv_amr_length);
			ivFailedFlag = (ImageView) view
					.findViewById(com.brasavel.capsule.R.id.item_chat_fail);
			ivUnreadFalg = (ImageView) view
					.findViewById(com.brasavel.capsule.R.id.ivUnreadFlag);
			mProgress.setOnClickListener(this);

			ivFailedFlag.setOnClickListener(this);
			contentFrame.setOnClickListener(this);

			contentFrame.setOnLongClickListener(this);

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.brasavel.capsule.R.id.msgContent:
				switch (data.getMsgType()) {
				case ChatDatabase.MSG_TYPE_AMR:
				case ChatDatabase.MSG_TYPE_SOS_AMR:
					// Tapping a voice bubble whose transfer is still running marks it failed in
					// the database and in chatList. The sending case passes the local row id, not
					// the message id.
					if (data.getState() == ChatDatabase.ChatConstants.STATE_DOWNLOADING) {
						AmrManager
								.getManager(mContext)
								.updateMessageStateById(mUserId, mFriendId,
										data.getMessageId(),
										ChatDatabase.ChatConstants.STATE_DOWNLOAD_FAILED);
						ChatMsgBean bean = chatList.get(position);
						bean.setState(ChatDatabase.ChatConstants.STATE_DOWNLOAD_FAILED);
						notifyDataSetChanged();
					} else if (data.getState() == ChatDatabase.ChatConstants.STATE_SENDING) {
						AmrManager
								.getManager(mContext)
								.updateMessageStateById(mUserId, mFriendId,
										data.getId(),
										ChatDatabase.ChatConstants.STATE_SEND_FAILED);
						ChatMsgBean bean = chatList.get(position);
						bean.setState(ChatDatabase.ChatConstants.STATE_SEND_FAILED);
						notifyDataSetChanged();
					} else {
						// The toggle is decided before stopping, because stopPlayVoice clears
						// selectedViewHolder. Tapping the playing row only stops it, and tapping
						// another row stops the current clip and plays the new one.
						boolean needPaly = true;
						if (selectedViewHolder != null
								&& selectedViewHolder.data.getMessageId()
										.equals(data.getMessageId())) {
							needPaly = false;
						}
						if (mPlayer != null && mPlayer.isPlaying()) {
							stopPlayVoice();
						}
						if (needPaly) {
							selectedViewHolder = this;
							playVoice();
						}
					}
					break;
				case ChatDatabase.MSG_TYPE_SOS_ADDRESS:
				case ChatDatabase.MSG_TYPE_OUT_SAFE_ZONE:
				case ChatDatabase.MSG_TYPE_POWER_OFF_LOCATION:
					PushMessageData pushMessageData = new PushMessageData();
					// mFriendId must be numeric here, or parseLong throws.
					pushMessageData.setHolderId(Long.parseLong(mFriendId));
					pushMessageData.setLatitude(data.getDetail().getLatitude()
							+ "");
					pushMessageData.setLongitude(data.getDetail()
							.getLongitude() + "");
					pushMessageData.setAddress(data.getDetail().getAddress());
					pushMessageData.setDate(CommonUtils.formatDate(mContext,
							data.getDetail().getReportTime()));
					// Each alarm type sends its own numeric type code to the map screen.
					if (data.getMsgType() == ChatDatabase.MSG_TYPE_SOS_ADDRESS) {
						pushMessageData.setType(14);
					} else if (data.getMsgType() == ChatDatabase.MSG_TYPE_POWER_OFF_LOCATION) {
						pushMessageData.setType(26);
					} else {
						pushMessageData.setType(12);
					}
					Intent intent = new Intent(mContext,
							PushMsgDetailMapActivity.class);
					intent.putExtra("messagedata", pushMessageData);
					mContext.startActivity(intent);
					break;
				case ChatDatabase.MSG_TYPE_STATIC_IMAGE:
					// Opens the local image full screen.
					ViewLagerImage dialog = new ViewLagerImage(mContext,
							com.brasavel.capsule.R.style.Dialog_Fullscreen,
							data.getPath());
					dialog.show();
					break;
				default:
					break;
				}
				break;
			case com.brasavel.capsule.R.id.item_chat_progress:
				// The spinner acts as a cancel button: tapping it marks a running download or send
				// as failed, the same as the bubble branch.
				if (data.getState() == ChatDatabase.ChatConstants.STATE_DOWNLOADING) {
					AmrManager.getManager(mContext)
							.updateMessageStateById(mUserId, mFriendId,
									data.getMessageId(),
									ChatDatabase.ChatConstants.STATE_DOWNLOAD_FAILED);
					ChatMsgBean bean = chatList.get(position);
					bean.setState(ChatDatabase.ChatConstants.STATE_DOWNLOAD_FAILED);
					notifyDataSetChanged();
				} else if (data.getState() == ChatDatabase.ChatConstants.STATE_SENDING) {
					AmrManager
							.getManager(mContext)
							.updateMessageStateById(mUserId, mFriendId,
									data.getId(),
									ChatDatabase.ChatConstants.STATE_SEND_FAILED);
					ChatMsgBean bean = chatList.get(position);
					bean.setState(ChatDatabase.ChatConstants.STATE_SEND_FAILED);
					notifyDataSetChanged();
				}
				break;
			case com.brasavel.capsule.R.id.item_chat_fail:
				// The failure icon asks for confirmation, then downloads incoming messages again
				// and resends outgoing ones.
				if (data.getDirection() == ChatDatabase.ChatConstants.DIRECTION_IN) {// 接收到的信息，重新下载
					redo(v, com.brasavel.capsule.R.string.dialog_download_title,
							com.brasavel.capsule.R.string.dialog_download_message,
							data);
				} else {// 发送出去的信息，重新发送
					redo(v, com.brasavel.capsule.R.string.dialog_send_title,
							com.brasavel.capsule.R.string.dialog_send_message,
							data);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the release does not also click the row.
			showDeleteDialog();
			return true;
		}

		/**
		 * Deletes by message time. On success it also removes the local file and calls
		 * updateListener. chatList is not edited here.
		 */
		private void showDeleteDialog() {
			CustomAlertDialog deleteDialog = new CustomAlertDialog(mContext) {

				@Override
				public void onRightBtnClick() {
					boolean suc = AmrManager
							.getManager(mContext)
							.deleteMessage(mUserId, mFriendId, data.getMsgTime());
					if (suc) {
						deleteFile(data.getPath());
						updateListener.onUpdateList();
						notifyDataSetChanged();
						Toast.makeText(mContext,
								com.brasavel.capsule.R.string.sccg,
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			deleteDialog.setCusTitle(com.brasavel.capsule.R.string.confirm_Delete)
					.setLeftBtnText(com.brasavel.capsule.R.string.cancel)
					.setRightBtnText(com.brasavel.capsule.R.string.sos_number_delete);

			deleteDialog.show();
		}

		/**
		 * Returns false for an empty path or a missing file; otherwise it returns the result of
		 * File.delete.
		 */
		private boolean deleteFile(String path) {
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				if (file.exists()) {
					return file.delete();
				}
			}
			return false;
		}

		private void redo(final View v, int title, int confirmMsg,
				final ChatMsgBean msgBean) {
			CustomAlertDialog confirmDialog = new CustomAlertDialog(mContext) {

				@Override
				public void onRightBtnClick() {
					// mHolderbean must be non-null here. The flag is true only for the K8C device
					// type and is passed to both upload calls.
					boolean flag = DeviceType.DEVICE_TYPE_K8C.equals(mHolderbean.getDevicetype());
					if (msgBean.getDirection() == ChatDatabase.ChatConstants.DIRECTION_IN) {
						// Any queued task for the URL is removed first, so the download starts
						// fresh.
						AmrManager.getManager(mContext).removeDownloadTask(
								msgBean.getUrl());
						AmrManager.getManager(mContext).download(msgBean);
					} else {
						if (msgBean.getMsgType() == ChatDatabase.MSG_TYPE_EXPRE
								|| msgBean.getMsgType() == ChatDatabase.MSG_TYPE_EMOJI
								|| msgBean.getMsgType() == ChatDatabase.MSG_TYPE_STICKER
								|| msgBean.getMsgType() == ChatDatabase.MSG_TYPE_TEXT) {
							AmrManager.getManager(mContext).uploadExpre(
									msgBean, flag, true);
						} else {
							// A voice resend gets a new file name built from the mobile number and
							// the message time, such as "<mobile>_yyMMddHHmmss.amr".
							String msg = mMobile
									+ "_"
									+ CommonUtils.time2Date(data.getMsgTime(),
											"yyMMddHHmmss") + ".amr";
							msgBean.setMsg(msg);

							AmrManager.getManager(mContext).uploadAmr(msgBean,
									flag, true);
						}

					}
					// The spinner is shown and the tapped failure icon hidden right away, without
					// waiting for the retry's result.
					mProgress.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
				}
			};
			confirmDialog.setCusTitle(title)
					.setLeftBtnText(com.brasavel.capsule.R.string.cancel)
					.setRightBtnText(confirmMsg);
			confirmDialog.show();
		}

	}

	/**
	 * Notifies the owner after a message is deleted from the database.
	 */
	public interface UpdateListListener {
		void onUpdateList();

	}

}
