/*
 * Keeps app-wide settings (a do-not-disturb flag and its time window, a forced-ring flag, a remark
 * and a history-line flag) as keys in the SharedPreferences from App.getSharedPrefs. saveAppSet
 * writes or clears all five keys in one edit. The single-key getters and setters read and write
 * them one at a time. Every write ends in commit(), which saves synchronously before returning.
 */
package com.brasavel.capsule.database;

import android.content.Context;

import com.brasavel.capsule.base.App;

public class AppSetDB {
	// 免打扰设置
	final static String ISDISTURB = "app_isdisturb";
	// 免打扰时间
	final static String DISTURB_TIME = "app_disturb_time";
	// 声音强制播放
	final static String FORCED_RING = "forced_ring";
	// 备注
	final static String REMARK = "remark";
	//历史轨迹是否连线
	final static String HIS_LINE = "isLine";
	
	/**
	 * Carries settings into saveAppSet. app_isdisturb and forced_ring are strings where only
	 * exactly "1" is saved as true, so "0", "true" or null all become false.
	 */
	public static class AppSetBean {
		private String app_isdisturb;
		private String app_disturb_time;
		private String forced_ring;
		private String remark;
		private boolean isHisLine;

		public String getApp_isdisturb() {
			return app_isdisturb;
		}

		public void setApp_isdisturb(String app_isdisturb) {
			this.app_isdisturb = app_isdisturb;
		}

		public String getApp_disturb_time() {
			return app_disturb_time;
		}

		public void setApp_disturb_time(String app_disturb_time) {
			this.app_disturb_time = app_disturb_time;
		}

		public String getForced_ring() {
			return forced_ring;
		}

		public void setForced_ring(String forced_ring) {
			this.forced_ring = forced_ring;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}
		
		public boolean isHisLine() {
			return isHisLine;
		}

		public void setIsHisLine(boolean isHisLine) {
			this.isHisLine = isHisLine;
		}
	}

	/**
	 * A null bean removes every key, so each getter falls back to its default. Otherwise all five
	 * keys are written in one commit. A null disturb time or remark passed to putString removes
	 * that key instead.
	 */
	public static void saveAppSet(Context context, AppSetBean appset) {
		if(appset == null){
			App.getSharedPrefs(context).edit().remove(ISDISTURB).remove(DISTURB_TIME)
					.remove(FORCED_RING).remove(REMARK).remove(HIS_LINE).commit();
		}else {
			App.getSharedPrefs(context).edit()
			.putBoolean(ISDISTURB, "1".equals(appset.getApp_isdisturb()))
			.putString(DISTURB_TIME, appset.getApp_disturb_time())
			.putBoolean(FORCED_RING, "1".equals(appset.getForced_ring()))
			.putString(REMARK, appset.getRemark())
			.putBoolean(HIS_LINE, appset.isHisLine())
			.commit();
		}
	}
	public static boolean isAppDisturb(Context context){
		return App.getSharedPrefs(context).getBoolean(ISDISTURB, false);
	}
	public static void setAppDisturb(Context context,boolean is){
		App.getSharedPrefs(context).edit().putBoolean(ISDISTURB, is).commit();
	}
	public static String getDisturbTime(Context context){
		// Returns the stored window as saved, or "22:00-06:00" when none is set. The string is not
		// parsed or checked here.
		return App.getSharedPrefs(context).getString(DISTURB_TIME, "22:00-06:00");
	}
	public static void setDisturbTime(Context context,String disturbTime){
		App.getSharedPrefs(context).edit().putString(DISTURB_TIME, disturbTime).commit();
	}
	public static boolean isForeRing(Context context){
		return App.getSharedPrefs(context).getBoolean(FORCED_RING, false);
	}
	public static void setForeRing(Context context,boolean ring){
		App.getSharedPrefs(context).edit().putBoolean(FORCED_RING, ring).commit();
	}
	
	public static boolean isHisLine(Context context){
		return App.getSharedPrefs(context).getBoolean(HIS_LINE, false);
	}
	
	public static void setHisLine(Context context,boolean isHisLine){
		App.getSharedPrefs(context).edit().putBoolean(HIS_LINE, isHisLine).commit();
	}
	
	public static String getRemark(Context context){
		return App.getSharedPrefs(context).getString(REMARK, "");
	}
	public static void setRemark(Context context,String remark){
		// Null clears the key, so getRemark then returns its default empty string.
		if(remark != null){
			App.getSharedPrefs(context).edit().putString(REMARK, remark).commit();
		}else{
			App.getSharedPrefs(context).edit().remove(REMARK).commit();
		}
	}
}
