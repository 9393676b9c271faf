/*
 * Stores a time-range alert setting and converts its ranges between 12-hour and 24-hour text. Each
 * range is one string of two times, start and end, joined by a hyphen. Both conversion methods
 * first test the string against a regex and return it unchanged when it does not match. The two
 * patterns overlap for hours 00 to 12, so the caller must choose the direction.
 */
package com.brasavel.capsule.bean;

import com.brasavel.utils.StringUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 上课预警
 */
public class TimeRangeSetting {

	/** 关联家庭成员id **/
	private long memberId;
	/** 关联手表id **/
	private long holderId;
	/** 上午设置时段 **/
	private String amSec = "08:30-11:30"; // HH:mm-HH:mm
	/** 下午设置时段 **/
	private String pmSec = "01:30-05:30"; // HH:mm-HH:mm
	/** 重复时间 **/
	private String repeatExpression = "0111110";
	/**
	 * Starts at 1; the setter accepts any int and toString does not print it.
	 */
	private int frequency = 1;
	/** 是否开启上课预警 **/
	private boolean status = false;

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public long getHolderId() {
		return holderId;
	}

	public void setHolderId(long holderId) {
		this.holderId = holderId;
	}

	public String getAmSec() {
		return amSec;
	}

	public void setAmSec(String amSec) {
		this.amSec = amSec;
	}

	public String getPmSec() {
		return pmSec;
	}

	public void setPmSec(String pmSec) {
		this.pmSec = pmSec;
	}

	public String getRepeatExpression() {
		return repeatExpression;
	}

	public void setRepeatExpression(String repeatExpression) {
		this.repeatExpression = repeatExpression;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	/**
	 * Adds 12 to both hours of a range that matches the 12-hour pattern and keeps the minute text:
	 * "01:30-05:30" becomes "13:30-17:30" and "00:15-01:00" becomes "12:15-13:00". Null, empty or
	 * non-matching input is returned as is.
	 */
	public String convertTo24HourClock(String sec) {
		if (is12HourClock(sec)) {
			StringBuilder sb = new StringBuilder();
			String[] temps = sec.split("-");
			int am = Integer.valueOf(temps[0].split(":")[0]);
			int pm = Integer.valueOf(temps[1].split(":")[0]);
			sb.append(am + 12).append(":").append(temps[0].split(":")[1]);
			sb.append("-");
			sb.append(pm + 12).append(":").append(temps[1].split(":")[1]);
			return sb.toString();
		}

		return sec;
	}

	/**
	 * Each hour drops by 12 and is padded to two digits, so "13:30-17:30" becomes "01:30-05:30"
	 * and an end hour of 24 becomes 12. Null, empty or non-matching input is returned unchanged.
	 */
	public String convertTo12HourClock(String sec) {
		if (is24HourClock(sec)) {
			StringBuilder sb = new StringBuilder();
			String[] temps = sec.split("-");

			int am = Integer.valueOf(temps[0].split(":")[0]);
			int pm = Integer.valueOf(temps[1].split(":")[0]);
			// Guards the subtraction below: "08:30-11:30" also matches the 24-hour pattern, and
			// subtracting 12 would give negative hours, so it comes back unchanged.
			if (am < 12 || pm < 12) {
				return sec;
			}

			if ((am - 12) < 10) {
				sb.append(String.format(Locale.getDefault(), "0%d", am - 12));
			} else {
				sb.append(am - 12);
			}
			sb.append(":").append(temps[0].split(":")[1]);

			sb.append("-");

			if ((pm - 12) < 10) {
				sb.append(String.format(Locale.getDefault(), "0%d", pm - 12));
			} else {
				sb.append(pm - 12);
			}
			sb.append(":").append(temps[1].split(":")[1]);

			return sb.toString();
		}

		return sec;
	}

	private boolean is24HourClock(String sec) {
		if (StringUtil.isEmpty(sec)) {
			return false;
		}

		// Start hours run 00 to 23 and end hours 00 to 24, minutes 00 to 59, each with two digits
		// and no spaces.
		String regex = "^(([0-1][0-9])|2[0-3]):[0-5][0-9]-(([0-1][0-9])|2[0-4]):[0-5][0-9]$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(sec);
		return matcher.matches();
	}

	private boolean is12HourClock(String sec) {
		if (StringUtil.isEmpty(sec)) {
			return false;
		}

		// Accepts hours 00 to 12 on both sides, so some strings match both this and the 24-hour
		// pattern.
		String regex = "^(0[0-9]|1[0-2]):[0-5][0-9]-(0[0-9]|1[0-2]):[0-5][0-9]$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(sec);
		return matcher.matches();
	}

	@Override
	public String toString() {
		return "TimeRangeSetting{" + "memberId=" + memberId + ", holderId="
				+ holderId + ", amSec='" + amSec + '\'' + ", pmSec='" + pmSec
				+ '\'' + ", repeatExpression='" + repeatExpression + '\''
				+ ", status=" + status + '}';
	}
}
