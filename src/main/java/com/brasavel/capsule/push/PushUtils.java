/*
 * Registers the user's alias with the JPush SDK through one shared instance, and routes every
 * request through a handler message instead of calling the SDK directly. setAlias records whether
 * someone is logged in and which alias is current, drops any queued request and queues a new one.
 * The handler passes that alias to JPushInterface.setAliasAndTags with null tags and the shared
 * callback. The callback logs the result and, on code 6002, queues the same alias again after 60 s
 * if it still passes the login and current-alias check.
 */
package com.brasavel.capsule.push;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.utils.StringUtil;

import java.util.Set;

public class PushUtils {

	private static final String TAG = PushUtils.class.getSimpleName();
	private static final int MSG_SET_ALIAS = 1001;
	/**
	 * Volatile so the double-checked locking in getInstance cannot hand out a reference before the
	 * constructor has finished.
	 */
	private static volatile PushUtils instance;
	private boolean isLogin = false;
	/**
	 * The callback reads this and compares it with the alias the SDK reports, to decide whether a
	 * timed-out request is still worth retrying.
	 */
	private volatile String mAlias;

	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				// Retry only while logged in and only for the alias currently set, so a logout
				// (empty alias) or an earlier user's alias that times out is not re-sent 60 s later.
				if (isLogin && alias != null && alias.equals(mAlias)) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							1000 * 60);
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
			}
			LogUtils.d(TAG + "->" + logs);
		}
	};

	private PushUtils() {

	}

	public static PushUtils getInstance() {
		if (null == instance) {
			synchronized (PushUtils.class) {
				if (null == instance) {
					instance = new PushUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * Built with no looper argument, so messages run on the looper of the thread that first calls
	 * getInstance.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				LogUtils.d(TAG + "->Set alias :" + msg.obj);
				JPushInterface.setAliasAndTags(App.appContext,
						(String) msg.obj, null, mAliasCallback);
				break;
			default:

			}
		}
	};

	public void setAlias(String alias) {
		// An empty alias counts as logged out, so a timeout on that request is not retried.
		isLogin = !StringUtil.isEmpty(alias);
		mAlias = alias;
		// Clearing queued MSG_SET_ALIAS messages, including a pending 60 s retry, stops an older
		// alias from being sent after this newer one.
		mHandler.removeMessages(MSG_SET_ALIAS);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
	}

	/**
	 * Unbinds the device by sending an empty alias, which also clears isLogin.
	 */
	public void stopPush() {
		setAlias("");
	}

}
