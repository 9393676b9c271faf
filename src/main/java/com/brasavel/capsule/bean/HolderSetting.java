/*
 * Holds one device's settings as a mutable bean: a long holder id, on/off switches, two time-zone
 * strings, an int frequency, a start/end hour pair kept as text, and six int ITEM_FLAG codes that
 * identify single settings items. Every accessor reads or writes its field directly, with no
 * checks, conversion or synchronization. Callers own all validation, and must add their own
 * locking to share an instance across threads.
 */
package com.brasavel.capsule.bean;

public class HolderSetting {

	/**
	 * The codes run from 0 to 5 with no gaps and no duplicates, so a new item needs the next free
	 * value, 6, to stay distinct.
	 */
	public static final int ITEM_FLAG_ANSWER = 0; // 自动接听调整开启关闭
	public static final int ITEM_FLAG_CALL_LOC = 1; // 呼叫定位开关
	public static final int ITEM_FLAG_SAVE_POWER = 2; // 省电保护开关
	public static final int ITEM_FLAG_OFF_LOC = 3; // 关机自动定位
	public static final int ITEM_FLAG_REFUSE_UNKOWN = 4; // 陌生号码拒接
	public static final int ITEM_FLAG_FALLOFF = 5; // 防拆摔报警
	/**
	 * Stays 0 until set; nothing in this class links it to any other identifier.
	 */
	private long holderId;
	private boolean answer;
	private boolean callLocation;
	private boolean electricProtect;
	private boolean powerOffLocation;
	private boolean refusePhone;
	private boolean classTimeProtect;
	private boolean concernTimeProtect;
	private boolean deviceOffAlarm;
	/**
	 * Both time-zone values are plain strings stored as given, with no parsing and no check that
	 * timeZone and timeZoneId agree.
	 */
	private String timeZone;
	/**
	 * Starts at 0, and the setter accepts any int, including negatives.
	 */
	private int frequency;
	private boolean isMoveRemind;
	private boolean staticOpen;
	/**
	 * Start and end hours are free text; no format and no ordering between the two is enforced.
	 */
	private String startHours;
	private String endHours;
	private String timeZoneId;

	public long getHolderId() {
		return holderId;
	}

	public void setHolderId(long holderId) {
		this.holderId = holderId;
	}

	public boolean isAnswer() {
		return answer;
	}

	public void setAnswer(boolean answer) {
		this.answer = answer;
	}

	public boolean isCallLocation() {
		return callLocation;
	}

	public void setCallLocation(boolean callLocation) {
		this.callLocation = callLocation;
	}

	public boolean isElectricProtect() {
		return electricProtect;
	}

	public void setElectricProtect(boolean electricProtect) {
		this.electricProtect = electricProtect;
	}

	public boolean isPowerOffLocation() {
		return powerOffLocation;
	}

	public void setPowerOffLocation(boolean powerOffLocation) {
		this.powerOffLocation = powerOffLocation;
	}

	public boolean isRefusePhone() {
		return refusePhone;
	}

	public void setRefusePhone(boolean refusePhone) {
		this.refusePhone = refusePhone;
	}

	public boolean isClassTimeProtect() {
		return classTimeProtect;
	}

	public void setClassTimeProtect(boolean classTimeProtect) {
		this.classTimeProtect = classTimeProtect;
	}

	public boolean isConcernTimeProtect() {
		return concernTimeProtect;
	}

	public void setConcernTimeProtect(boolean concernTimeProtect) {
		this.concernTimeProtect = concernTimeProtect;
	}

	public boolean isDeviceOffAlarm() {
		return deviceOffAlarm;
	}

	public void setDeviceOffAlarm(boolean deviceOffAlarm) {
		this.deviceOffAlarm = deviceOffAlarm;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public boolean isMoveRemind() {
		return isMoveRemind;
	}

	/**
	 * The setter is named after the field with its Is prefix, so it is setIsMoveRemind while the
	 * getter is isMoveRemind.
	 */
	public void setIsMoveRemind(boolean isMoveRemind) {
		this.isMoveRemind = isMoveRemind;
	}

	public boolean isStaticOpen() {
		return staticOpen;
	}

	public void setStaticOpen(boolean staticOpen) {
		this.staticOpen = staticOpen;
	}

	public String getStartHours() {
		return startHours;
	}

	public void setStartHours(String startHours) {
		this.startHours = startHours;
	}

	public String getEndHours() {
		return endHours;
	}

	public void setEndHours(String endHours) {
		this.endHours = endHours;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
}
