/*
 * Process-wide wrapper around the Reservoir disk cache. It initialises the cache once with a 2 MiB
 * limit (1024 * 1024 * 2 = 2,097,152 bytes) and forwards put, get, delete and refresh calls,
 * logging errors instead of throwing them. The synchronous methods check contains first. The async
 * variants run a delete and then a put through callbacks.
 */
package com.brasavel.utils;

import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirDeleteCallback;
import com.anupcowkur.reservoir.ReservoirGetCallback;
import com.anupcowkur.reservoir.ReservoirPutCallback;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;

import java.lang.reflect.Type;

public class ReservoirUtils {

	private final static String TAG = "ReservoirUtils";
	private static ReservoirUtils instance;

	private ReservoirUtils() {
		try {
			// Failures during init are swallowed, so later calls hit Reservoir uninitialised and
			// fall into their own catch blocks.
			Reservoir.init(App.appContext, 1024 * 1024 * 2);
		} catch (Exception allExp) {
		}
	}

	/**
	 * The method is synchronized so that concurrent first callers cannot run Reservoir.init twice.
	 */
	public static synchronized ReservoirUtils getInstance() {
		if (instance == null) {
			instance = new ReservoirUtils();
		}
		return instance;
	}

	public void putAsync(final String key, final Object object) {
		// A null object is skipped silently, and no callback fires.
		if (null != object) {
			Reservoir.putAsync(key, object, new ReservoirPutCallback() {
				@Override
				public void onSuccess() {
					Log.i(TAG, "Put success: key=" + key + " object=" + object.getClass());
				}

				@Override
				public void onFailure(Exception e) {
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * Any exception, including an uninitialised cache, is reported as false.
	 */
	public boolean contains(String key) {
		boolean contains = false;
		try {
			contains = Reservoir.contains(key);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return contains;
	}

	public void delete(String key) {
		try {
			if (contains(key))
				Reservoir.delete(key);
		} catch (Exception e) {
			LogUtils.e("删除失败[key:" + key + "],error:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * When the key is absent, the callback is told it succeeded right away, without touching the
	 * cache.
	 */
	public void deleteAsync(String key, ReservoirDeleteCallback callback) {
		if (contains(key))
			Reservoir.deleteAsync(key, callback);
		else if (callback != null)
			callback.onSuccess();
	}

	/**
	 * The put is started only from the delete's success callback. If the delete fails, the old
	 * entry may remain and the new object is never stored.
	 */
	public void refreshAsync(final String key, final Object object) {
		if (contains(key)) {
			Reservoir.deleteAsync(key, new ReservoirDeleteCallback() {
				@Override
				public void onSuccess() {
					putAsync(key, object);
				}

				@Override
				public void onFailure(Exception e) {
					Log.e(TAG, e.getMessage());
				}
			});
		} else {
			putAsync(key, object);
		}
	}

	/**
	 * A blocking version of refreshAsync. An error in either the delete or the put is logged, and
	 * nothing is rethrown.
	 */
	public void refresh(final String key, final Object object) {
		try {
			if (contains(key)) {
				Reservoir.delete(key);
			}
			Reservoir.put(key, object);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("保存失败[key:" + key + ",val:" + object + "] error:" + e);
		}
	}

	/**
	 * Returns null on any error, including a missing key.
	 */
	public <T> T get(String key, Type typeOfT) {
		T value = null;
		try {
			value = Reservoir.get(key, typeOfT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * def is kept when the key is absent or the read fails.
	 */
	public <T> T get(String key, Type typeOfT, T def) {
		try {
			if (contains(key))
				def = Reservoir.get(key, typeOfT);
		} catch (Exception e) {
			LogUtils.e("获取[key:" + key + "]报错：" + e);
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * There is no contains check and no catch here, so missing keys and errors reach the callback.
	 */
	public <T> void get(String key, Type typeOfT, ReservoirGetCallback<T> callback) {
		Reservoir.getAsync(key, typeOfT, callback);
	}

}
