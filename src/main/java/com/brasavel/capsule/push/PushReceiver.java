/*
 * Receives broadcasts from the JPush SDK and turns any that carry an extras payload into system
 * notifications, app broadcasts, activity launches and stored messages. onReceive hands the bundle
 * to handleNotifyMessage, which parses it into a PushPacket, finds the holder, and picks one of
 * three paths: a holder whose device type App.hasMsg rejects, the cmd 2 chat message, or all other
 * commands keyed by cmd. Each path goes through a notifyToStartMain overload that builds a
 * MainTabActivity intent and calls showNotification with an id taken from holder and cmd. Some
 * commands also play a tone through playVoice, which checks the quiet-hours window and ring
 * settings before playSOS plays sound on its own thread; the static sSoundPool is shared between
 * calls and guarded by the class lock.
 */
package com.brasavel.capsule.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.SOSDialogNoAddressActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.PushPacket;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.Utility;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = PushReceiver.class.getSimpleName();
	/**
	 * Base offset added to holderId and cmd in createNotifyId; because it is public and not final,
	 * changing it shifts every id created afterwards.
	 */
	public static int notifyId = 10;

	private NotificationManager nm;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (nm == null) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// The extras check runs before the action dispatch, so the message is handled for whatever
		// action carries the extras key.
		Bundle bundle = intent.getExtras();
		if(bundle.get("cn.jpush.android.EXTRA") != null){
			handleNotifyMessage(context,bundle);
		}
		// These branches only log; all the real work has already happened in handleNotifyMessage
		// above.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.i(TAG, "JPush用户注册成功");

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.i(TAG, "接受到推送下来的自定义消息");
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.i(TAG, "接受到推送下来的通知");

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.i(TAG, "用户点击打开了通知");

		} else {
			Log.i(TAG, "Unhandled intent - " + intent.getAction());
		}

	}

	private void handleNotifyMessage(Context ctx, Bundle bundle) {
		PushPacket data = PushPacket.fromBundle(bundle);
		// cmd uses 0 as the fallback passed to StringUtil.toInt; 0 has no case in any switch here.
		int cmd = StringUtil.toInt(data.getProperty("cmd"), 0);
		FileLogger.e("推送cmd:" + cmd + ",data:" + data);
	    // The holder id comes from "holderId", and only when that yields 0 from "from"; if both
	    // yield 0 the lookup uses id 0.
	    long holderId = StringUtil.toLong(data.getProperty("holderId"),0);
	    if(holderId == 0){
	    	holderId = StringUtil.toLong(data.getProperty("from"),0);
	    }
	    // mCurrentHolder may be null; then the device path below is skipped, and the name comes
	    // only from the pushed "name".
	    HolderBean mCurrentHolder = DBAdapter.getHolderById(ctx,holderId);
		String holderName = data.getProperty("name");
	    if(TextUtils.isEmpty(holderName) && mCurrentHolder != null){
	    	holderName = mCurrentHolder.getHolderName();
	    }
		String content ;
		// Device path: the title and text come straight from the packet's notice fields rather
		// than from string resources, and this path returns without calling savePushPacket.
		if(mCurrentHolder != null && !App.hasMsg(mCurrentHolder.getDevicetype())){
			LogUtils.e("智能设备推送消息处理");
			String title = data.getNoticeTitle();
			content = data.getNoticeContent();
			switch (cmd) {
			case 12:

				// Passes 0 as cmd, so the notification id is notifyId + holderId (10 + 7 = 17 for
				// holder 7), and a tap delivers cmd 0 to MainTabActivity.
				notifyToStartMain(ctx, 0, getNotifyTitle(ctx, cmd),
						getNotifyContent(ctx, cmd, holderName), holderId);
				// 发广播
				Intent intentlocate = new Intent();
				intentlocate.addCategory("com.brasavel.Watch-U");
				intentlocate.setAction("refresh_position");
				intentlocate.putExtra(
						"current_holder", mCurrentHolder);
				ctx.sendBroadcast(intentlocate);

				break;
				// No notification here: it broadcasts the holder's position refresh, plays the
				// tone, opens the no-address SOS dialog as a new task, then refreshes the latest
				// chat message.
				case 14:
				Intent intentlocate2 = new Intent();
				intentlocate2.addCategory("com.brasavel.Watch-U");
				intentlocate2.setAction("refresh_position");
				intentlocate2.putExtra(
						"current_holder", mCurrentHolder);

				ctx.sendBroadcast(intentlocate2);
				playVoice(ctx);
				Intent sosintent = new Intent(ctx,
						SOSDialogNoAddressActivity.class);
				sosintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sosintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				sosintent.putExtra("holderId",holderId);
				ctx.startActivity(sosintent);
				AmrManager.getManager(ctx).getChatMsgList2(String.valueOf(holderId));
				break;
            // These three commands only refresh the device list and show no notification.
            case 19:
            case 29:
            case 35:
            	sendBroadcast2RefreshDeviceList(ctx);
            	break;
			default:
				AmrManager.getManager(ctx).getChatMsgList2(String.valueOf(holderId));//缓存最近的一条消息
				// Passes cmd 2, so for the same holder it uses the same id as a cmd 2 chat
				// notification (10 + holderId + 2) and replaces it.
				notifyToStartMain(ctx, 2, title, content, holderId);
				MainTabActivity activity= (MainTabActivity)App.getActivity(MainTabActivity.class);
				
				// 当前正在查看该设备的聊天界面时不标记新消息
				if(activity!=null){
					if(activity.getmCurrentHolder() !=null){
						if(activity.isChatFragmentVisibale()){
							if(activity.getmCurrentHolder().getHolderId()==holderId){
								break;
							}
						}
					}
				}
				NotificationCenter.setTabNew(ctx, 2, true,holderId);
				break;
			}
			// Returning here keeps device pushes out of the saved-message table and the tab 1
			// badge below.
			return;
		}else if(cmd == 2){//消息推送优先处理
			// Chat message: both title and text come from resources, with holderName filled into
			// the chat notice format.
			notifyToStartMain(ctx, cmd,holderId,holderName);
            MainTabActivity activity= (MainTabActivity)App.getActivity(MainTabActivity.class);
				
				// The same rule as the nested checks in the device path, written as its negation:
				// the badge is set unless the chat screen is open for this holder.
				if(activity==null || activity.getmCurrentHolder() ==null
						|| !activity.isChatFragmentVisibale()
						|| activity.getmCurrentHolder().getHolderId()!=holderId){
					NotificationCenter.setTabNew(ctx, 2, true,holderId);
				}
			AmrManager.getManager(ctx).getChatMsgList(String.valueOf(holderId));//缓存最近的一条消息
		}else{
			 // Starts from the resource text for cmd; several cases below replace it with a packet
			 // field.
			 content = getNotifyContent(ctx, cmd, holderName);
			switch (cmd) {
			// Text comes from the packet's "msg"; getNotifyTitle has no case for 1 or 28, so the
			// title is its default string.
			case 1:
			case 28:
				content = data.getProperty("msg");
				notifyToStartMain(ctx, cmd, content,  holderId);
				break;
			case 4:
				// Fills the pushed "frmobile" and holderName into the format string; the text from
				// getNotifyContent is not used here.
				content = String.format(ctx.getString(R.string.message_apply_attention_you),
						data.getProperty("frmobile"), holderName);
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 5:
				notifyToStartMain(ctx, cmd, content, holderId);
				// May bring MainTabActivity to the front when it is not already the running
				// activity.
				sendBroadcast2RefreshDeviceList(ctx);
		
				break;
			case 12:
				notifyToStartMain(ctx, cmd, content,  holderId);
				// 发广播
				Intent intentlocate = new Intent();
				intentlocate.addCategory("com.brasavel.Watch-U");
				intentlocate.setAction("refresh_position");
				intentlocate.putExtra(
						"current_holder", mCurrentHolder);
				ctx.sendBroadcast(intentlocate);
				break;
			case 13:
				// 刷新录音列表
				notifyToStartMain(ctx, cmd, content, holderId);
				ctx.sendBroadcast(new Intent("refresh_record").addCategory("com.brasavel.Watch-U"));
				break;
            // Unlike the device path, no notification is shown; handleSos opens the full SOS
            // dialog built from the packet's fields.
            case 14:
				Intent intentlocate2 = new Intent();
				intentlocate2.addCategory("com.brasavel.Watch-U");
				intentlocate2.setAction("refresh_position");
				intentlocate2.putExtra(
						"current_holder", mCurrentHolder);
				ctx.sendBroadcast(intentlocate2);
				handleSos(ctx, data);
            	break;
			case 15:
				playVoice(ctx);
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 17:
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 19:
				// holderId -1 gives id notifyId - 1 + 19 = 28 for every such push, so each one
				// replaces the last, and a tap delivers holderId -1.
				notifyToStartMain(ctx, cmd, content,  -1);

				sendBroadcast2RefreshDeviceList(ctx);

				break;
			case 20:
			case 24:
				// Both commands show the pushed "address" as the text.
				content = data.getProperty("address");
				notifyToStartMain(ctx, cmd, content,  holderId);
				break;
			case 21:
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 22:
				FileLogger.e("收到推送：管理员同意关注,"+cmd);

				notifyToStartMain(ctx, cmd, content, holderId);
				sendBroadcast2RefreshDeviceList(ctx);
				break;
			case 23:

				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 25:
				content = data.getProperty("msg");
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 26:
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 27:
				content = data.getProperty("msg");
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 52:
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			case 53:
				notifyToStartMain(ctx, cmd, content, holderId);
				break;
			// Unknown commands show nothing, but they can still be saved below when
			// PushMessageData.isSaveMsg accepts them.
			default:

				break;
			}
			// Runs after the switch for every command on this path; savePushPacket skips rows
			// DBAdapter already has, and tab 1 gets the new-message badge.
			if (PushMessageData.isSaveMsg(cmd)) {
				savePushPacket(ctx, cmd,data);// 标准的推送消息保存到数据库

				NotificationCenter.setTabNew(ctx, 1, true,holderId);
			}
			return;
		}

	}

	/**
	 * When MainTabActivity is the running activity only the broadcast is sent; otherwise the
	 * activity is first started with flags that reuse an existing instance, then the same
	 * broadcast is sent.
	 */
	private void sendBroadcast2RefreshDeviceList(Context ctx){
		if(MainTabActivity.class.getName().equals(Utility.getRunningActivityName(ctx))){
			ctx.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST").addCategory("com.brasavel.Watch-U"));
		}else{
			Intent mainIntent = new Intent(ctx, MainTabActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK
					|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			ctx.startActivity(mainIntent);

			ctx.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST").addCategory("com.brasavel.Watch-U"));
		}
	}

	/**
	 * Copies the packet's name, address, time and coordinates into a type-14 PushMessageData;
	 * "datatime" fills both date fields. holderId is read only from "holderId", without the "from"
	 * fallback.
	 */
	private static void handleSos(Context ctx, PushPacket data) {

		playVoice(ctx);
		Intent intent = new Intent(ctx,
				SOSDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		PushMessageData ms = new PushMessageData();
		ms.setType(14);
		ms.setName(data.getProperty("name"));
		ms.setAddress(data.getProperty("address"));
		ms.setDatatime(data.getProperty("datatime"));
		ms.setDate(data.getProperty("datatime"));
		ms.setLatitude(data.getProperty("latitude"));
		ms.setMessageId(StringUtil.toLong(data.getProperty("logMessageId"),0));
		ms.setLongitude(data.getProperty("longitude"));
		long holderId = StringUtil.toLong(data.getProperty("holderId"),0);
		ms.setHolderId(holderId);
		bundle.putSerializable("messagedata", ms);
		intent.putExtras(bundle);
		ctx.startActivity(intent);
	}

	/**
	 * The title comes from the resource for cmd, and the caller supplies the text.
	 */
	private void notifyToStartMain(Context ctx, int cmd, String content,
			long holderId) {
		Intent mainIntent = new Intent(ctx, MainTabActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// setFlags replaces the flags added on the line before, so the intent ends up with
		// FLAG_ACTIVITY_SINGLE_TOP only; the same holds in the two overloads below.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainIntent.putExtra("holderId", holderId);
		mainIntent.putExtra("cmd", cmd);
						
		showNotification(ctx, createNotifyId(holderId, cmd),
				getNotifyTitle(ctx, cmd), content, 0,
				mainIntent);
	}

	/**
	 * The caller supplies the title; the parameter named address is shown as the body text.
	 */
	private void notifyToStartMain(Context ctx, int cmd, String title,
			String address, long holderId) {
		Intent mainIntent = new Intent(ctx, MainTabActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainIntent.putExtra("holderId", holderId);
		mainIntent.putExtra("cmd", cmd);
		showNotification(ctx, createNotifyId(holderId, cmd),title ,
				address, 0, mainIntent);
	}

	/**
	 * Both title and text come from resources, with holderName filled into the text.
	 */
	private void notifyToStartMain(Context ctx, int cmd, long holderId,
			String holderName) {
		Intent mainIntent = new Intent(ctx, MainTabActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainIntent.putExtra("holderId", holderId);
		mainIntent.putExtra("cmd", cmd);
		showNotification(ctx, createNotifyId(holderId, cmd), getNotifyTitle(ctx, cmd),
				getNotifyContent(ctx, cmd, holderName), 0, mainIntent);
	}

	/**
	 * Adds the base, the holder and the command, then casts to int; for holder 1005 and cmd 12
	 * that is 10 + 1005 + 12 = 1027. Pairs with equal sums, such as holder 3 with cmd 14 and
	 * holder 5 with cmd 12, share one id.
	 */
	private int createNotifyId(long holderId,int cmd) {
		return (int) (notifyId + holderId + cmd);
	}

	/**
	 * Lists each bundle key on its own line: the notification id as an int, the connection change
	 * as a boolean, and the JSON extras expanded one key per line; every other key is read as a
	 * string.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {

			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (TextUtils.isEmpty(bundle
						.getString(JPushInterface.EXTRA_EXTRA))) {
					Log.i(TAG, "This message has no Extra data");
					// An empty extras string is logged and skipped; malformed JSON is logged
					// below, and the loop goes on with the remaining keys.
					continue;
				}

				try {
					JSONObject json = new JSONObject(
							bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" + myKey
								+ " - " + json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the title, alert and extras from the bundle and only logs them.
	 */
	private void receivingNotification(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		Log.i(TAG, " title : " + title);
		String message = bundle.getString(JPushInterface.EXTRA_ALERT);
		Log.i(TAG, "message : " + message);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.i(TAG, "extras : " + extras);
	}

	/**
	 * Parses the extras as JSON and reads "myKey"; any parse failure, including a null string, is
	 * caught and logged.
	 */
	private  void openNotification(Context context, Bundle bundle){
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			JSONObject extrasJson = new JSONObject(extras);
			extrasJson.optString("myKey");
		} catch (Exception e) {
			Log.i(TAG, "Unexpected: extras is not a valid json", e);
		}
	}

	/**
	 * 显示通知栏
	 *
	 * @param context
	 * @param title
	 * @param address
	 * 
	 */
	private static void showNotification(Context context, int notifyId,
			String title, String address,int playFlag,
			Intent mainIntent) {
		final Notification.Builder mBuilder =
				new Notification.Builder(context);
		mBuilder.setSmallIcon(R.drawable.logo_notification);
		mBuilder.setTicker(title);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(address);
		mBuilder.setWhen(System.currentTimeMillis());
		// DEFAULT_ALL asks for the default sound, vibration and lights. Auto-cancel clears the
		// notification on tap, and only-alert-once keeps a reposted notification with the same id
		// from alerting again.
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setAutoCancel(true);
		mBuilder.setOnlyAlertOnce(true);
        mBuilder.setLights(Color.RED, 1, 1);    		
		// The notification id doubles as the request code, so each id keeps its own PendingIntent,
		// and FLAG_UPDATE_CURRENT swaps in the newest extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, notifyId, mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(pendingIntent);
		Notification notify = null;
		// build() exists from Jelly Bean on; older versions use getNotification().
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        notify = mBuilder.build();
		else
        notify = mBuilder.getNotification();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is already shown replaces that notification.
		nm.notify(notifyId, notify);
	}

	/**
	 * 保存推送的消息
	 * @param context
	 * @param type
	 * @param data
	 *            通知消息推送的信息,都是保存到数据库
	 */

	private static void savePushPacket(Context context, int type,
			PushPacket data) {
		PushMessageData msgData = new PushMessageData();
		msgData.setAddress(data.getProperty("address"));
		String startDate = data.getProperty("datatime");
		// With no pushed "datatime", the display date is the current time formatted; the datatime
		// field below keeps the raw, possibly empty, value.
		if(TextUtils.isEmpty(startDate))
			msgData.setDate(StringUtil.getFormatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
		else
			msgData.setDate(startDate);
		msgData.setDatatime(startDate);
		msgData.setLatitude((data.getProperty("latitude")));
		msgData.setLongitude((data.getProperty("longitude")));
		msgData.setName(data.getProperty("name"));
		msgData.setSim(data.getProperty("sim"));
		msgData.setAdminMobile(data.getProperty("frmobile"));
		msgData.setMemberMobile(data.getProperty("tomobile"));
		// Like handleSos, reads only "holderId" and not the "from" fallback used by
		// handleNotifyMessage.
		msgData.setHolderId(StringUtil.toLong(data.getProperty("holderId"), 0));
		msgData.setMessageId(StringUtil.toLong(data.getProperty("logMessageId"),0));
		msgData.setTapeurl(data.getProperty("tapeurl"));
		msgData.setFullTapUrl(data.getProperty("fullTtapUrl"));
		msgData.setIspush(1);
		msgData.setIsRead(0);
		msgData.setType(type);
		msgData.setMsg(data.getData());
		// A row is written only when DBAdapter reports no matching one, so a repeated push adds no
		// duplicate.
		if(!DBAdapter.isHasPushMessage(context, msgData))
			DBAdapter.savePushData(context, msgData);
	}

	// 免打扰设置
	private static  boolean isNotPlayVoice(Context context) {
		
		// Returns true when quiet hours are on and the current time falls in the stored
		// "HH:mm-HH:mm" window; any malformed setting returns false, so the tone plays.
		boolean flag = false;
		if (AppSetDB.isAppDisturb(context)) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 1);
			String disturbTime = AppSetDB.getDisturbTime(context);
			String[] times = disturbTime.split("-");
			if (times.length == 2) {
				int[] disturbStart = createTimeArray(times[0]);
				int[] disturbEnd = createTimeArray(times[1]);
				if (disturbStart == null || disturbEnd == null)
					return flag;
				
				// A start equal to the end makes the window cover the whole day.
				if (intEquals(disturbStart, disturbEnd))
					return true;
				
				int[] currentDate = new int[] { calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE) };
				// A start at or after the end means the window crosses midnight: for 22:00-07:00,
				// 23:30 is at or after 22:00 and 06:00 is at or before 07:00, so both are quiet,
				// while 12:00 is neither.
				boolean isToNextDay = compareTimeArray(disturbStart, disturbEnd);
				if (isToNextDay) {
					if ((compareTimeArray(currentDate, disturbStart)||compareTimeArray(disturbEnd, currentDate)))
						flag = true;
				} else {
					// Same-day window, both ends inclusive: for 12:00-14:00, 13:15 passes both
					// checks, while 14:01 fails the second one.
					if (compareTimeArray(currentDate, disturbStart)) {
						if ( compareTimeArray(disturbEnd, currentDate)) {
							flag = true;
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * True for the same reference, or for equal lengths with every element equal.
	 */
	public static boolean intEquals(int[] start, int[] end) {
		if (start == end)
			return true;

		if (start.length != end.length)
			return false;

		for (int i = 0; i < start.length; i++) {
			if (start[i] != end[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits "08:30" into [8, 30], dropping one leading zero before parsing ("00" becomes "0",
	 * which gives 0); any text without exactly one colon gives null.
	 */
	public static int[] createTimeArray(String time) {
		String[] args = time.split(":");
		int[] timeArray = null;
		if (args.length != 2)
			return timeArray;
		timeArray = new int[2];
		if (args[0].startsWith("0")) {
			timeArray[0] = StringUtil.toInt(
					args[0].substring(1, args[0].length()), 0);
		} else {
			timeArray[0] = StringUtil.toInt(args[0], 0);
		}

		if (args[1].startsWith("0")) {
			timeArray[1] = StringUtil.toInt(
					args[1].substring(1, args[1].length()), 0);
		} else {
			timeArray[1] = StringUtil.toInt(args[1], 0);
		}
		return timeArray;
	}

	/**
	 * True when start is at or after end, comparing hours first and then minutes, so [7, 0]
	 * against [7, 0] is true; null on either side gives false.
	 */
	public static boolean compareTimeArray(int[] start, int[] end) {
		if (start == null || end == null) {
			return false;
		}
		if (start[0] > end[0])
			return true;
		if (start[0] == end[0]) {
			if (start[1] >= end[1])
				return true;
		}
		return false;
	}

	private static boolean isVoice(Context context) {
		return AppSetDB.isForeRing(context);
	}

	/**
	 * Reads the ring stream; when its volume is 0, sets the music stream, which playSOS plays on,
	 * to the ring stream's maximum with no UI flags.
	 */
	private static void setVoice(Context context) {
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int musicMaxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_RING);

		int musicCurrentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_RING);

		LogUtils.d("当前声音：" + musicCurrentVolume + "最大声音：" + musicMaxVolume);

		if (musicCurrentVolume == 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					musicMaxVolume, 0);
		}
	}

	/**
	 * Holds the newest tone's pool between calls; it is read and replaced only under the
	 * PushReceiver class lock.
	 */
	private static SoundPool sSoundPool;

	private static void playSOS(final Context context) {
		// Runs on a new thread because it sleeps while the sound loads.
		new Thread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void run() {
				@SuppressWarnings("deprecation")
				SoundPool soundPool= new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
				// Only the newest tone's pool is kept; the one before it is released.
				synchronized (PushReceiver.class) {
					if (sSoundPool != null) {
						sSoundPool.release();
					}
					sSoundPool = soundPool;
				}
				soundPool.load(context, R.raw.sos, 1);
				// 等待音频加载完成后再播放
				try {
					// The fixed 500 ms pause is the only wait between load and play.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Full volume on both channels at normal rate; loop 2 repeats the sound twice
				// after the first play, so it sounds three times.
				soundPool.play(1, 1, 1, 1, 2, 1);
			}
		}).start();
	}

	/**
	 * Strips dashes, whitespace and colons and compares the digits as longs, ends inclusive:
	 * "12:30" becomes 1230, which lies between "08:00" (800) and "18:00" (1800). Any other
	 * leftover character makes Long.valueOf throw NumberFormatException.
	 */
	public static boolean between(String curentTime, String startTime,
			String endTime) {
		long current_long = Long.valueOf(curentTime.replaceAll("[-\\s:]", ""));

		long startime_long = Long.valueOf(startTime.replaceAll("[-\\s:]", ""));
		long endDate_long = Long.valueOf(endTime.replaceAll("[-\\s:]", ""));

		return current_long >= startime_long && endDate_long >= current_long;
	}

	/**
	 * Clears every notification this app has posted, whatever its id.
	 */
	public static void cancelAll(Context ctx) {
		NotificationManager notification = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.cancelAll();
	}

	private static String getNotifyTitle(Context context, int pushType) {
		String title = "";
		switch (pushType) {
			case 2:
				title = context.getString(R.string.voice_chat);
				break;
			case 4:
				title = context.getString(R.string.message_type_apply_attention);
				break;
			case 5:
				title = context.getString(R.string.invite_focused);
				break;
			case 12:
				title = context.getString(R.string.message_track_locaiton);
				break;
			case 13:
				title = context.getString(R.string.message_record);
				break;
			case 14:
				title = context.getString(R.string.message_type_sos);
				break;
			case 15:
				title = context.getString(R.string.message_type_fence);
				break;
			case 17:
				title = context.getString(R.string.message_type_elect);
				break;
			case 52:
				title = context.getString(R.string.message_type_pic_uploaded);
				break;
			case 53:
				title = context.getString(R.string.message_type_fallen_off);
				break;
			// Commands with no case here, such as 1, 19 or 28, get this default title.
			default:
				title = context.getString(R.string.notification_move_switch);
				break;
		}
		return title;
	}

	private static String getNotifyContent(Context context, int pushType,
			String name) {
		String content = "";
		switch (pushType) {
		case 2:
			content = String.format(context.getString(R.string.chat_message_notice),name);
			break;
		case 5:
			content = String.format(
					context.getString(R.string.message_apply_you), name);
			break;
		case 12:
			content = String.format(context.getString(R.string.message_location), name);
			break;
		case 13:
			content = String.format(context.getString(R.string.message_record_message), name);
			break;
		case 14:
			content = String.format(context.getString(R.string.message_send_sos), name);
			break;
		case 15:
			content = context.getString(R.string.message_dence);
			break;
		case 17:
			content = String.format(context.getString(R.string.message_electricity_shortage), name);
			break;
		case 19:
			content = String.format(context.getString(R.string.message_frie_attention), name);
			break;
		case 21:
			content = context.getResources().getString(R.string.message_phone_money);
			break;
		case 22:
			content = context.getResources().getString(R.string.message_admin_agree);
			break;
		case 23:
			content = context.getResources().getString(R.string.message_admin_refuse);
			break;
		case 25:
			content = context.getResources().getString(R.string.message_call_location);
			break;
		case 26:
			content = String.format(context.getString(R.string.message_no_power), name );
			break;
		case 52:
			content = String.format(context.getString(R.string.message_pic_upload), name);
			break;
		case 53:
			content = String.format(context.getString(R.string.message_fall_off), name);
			break;
		// Unlisted commands return the name itself, which may be null.
		default:
			content = name;
			break;
		}
		return content;
	}

	private static void playVoice(Context ctx){
		// Inside the quiet window nothing plays. With the ring setting on, volume is raised and
		// the tone plays even on a muted phone; otherwise it plays only when the phone is not
		// muted.
		if (!isNotPlayVoice(ctx)) {
			if (isVoice(ctx)) {
				LogUtils.d("静音播放SOS通知音");
				setVoice(ctx);
				playSOS(ctx);
			} else {
				LogUtils.d("播放SOS通知音");
				if(!CommonUtils.isPhoneMute(ctx)){
					playSOS(ctx);}
			}
		}
	}

}
