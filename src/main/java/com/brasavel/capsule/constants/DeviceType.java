/*
 * Lists device-model codes as decimal strings and checks whether a given code is among the
 * supported ones.
 */
package com.brasavel.capsule.constants;

public class DeviceType {

	/**
	 * Codes are compared as text, so "09" or " 9" would not equal "9".
	 */
	public static final String DEVICE_TYPE_CANDY2C = "9";
	public static final String DEVICE_TYPE_CANDY1 = "1";
	public static final String DEVICE_TYPE_CANDY2 = "3";
	public static final String DEVICE_TYPE_K2 = "4";
	public static final String DEVICE_TYPE_K2C = "6";
	public static final String DEVICE_TYPE_K1_WIFI = "8";
	public static final String DEVICE_TYPE_K5 = "15";
	public static final String DEVICE_TYPE_Q50 = "16";// Q50
	public static final String DEVICE_TYPE_K6 = "17";// K6
	public static final String DEVICE_TYPE_K7 = "18";
	public static final String DEVICE_TYPE_K5S = "19"; //K5S
	public static final String DEVICE_TYPE_K10 = "23";// K10
	public static final String DEVICE_TYPE_K1 = "2"; //K1
	
	public final static String DEVICE_TYPE_K8C = "21"; // K8C
	public final static String DEVICE_TYPE_STUDENTCARD = "11"; // 学生卡

	// 设备型号目前支持类型
	public static boolean isSupportDevice(String devType) {
		// Builds ",1,2,3,4,6,8,9,11,15,16,17,18,21,23," and searches it for the code wrapped in
		// commas, so "1" matches and "5" does not. A null code becomes ",null," and an empty one
		// ",,", so both return false. K5S's code 19 is not appended, so it returns false.
		StringBuilder deviceTypes = new StringBuilder();
		// 前导逗号，保证只匹配完整的型号
		deviceTypes.append(",");
		deviceTypes.append(DEVICE_TYPE_CANDY1).append(",");
		deviceTypes.append(DEVICE_TYPE_K1).append(",");
		deviceTypes.append(DEVICE_TYPE_CANDY2).append(",");
		deviceTypes.append(DEVICE_TYPE_K2).append(",");
		deviceTypes.append(DEVICE_TYPE_K2C).append(",");
		deviceTypes.append(DEVICE_TYPE_K1_WIFI).append(",");
		deviceTypes.append(DEVICE_TYPE_CANDY2C).append(",");
		deviceTypes.append(DEVICE_TYPE_STUDENTCARD).append(",");
		deviceTypes.append(DEVICE_TYPE_K5).append(",");
		deviceTypes.append(DEVICE_TYPE_Q50).append(",");
		deviceTypes.append(DEVICE_TYPE_K6).append(",");
		deviceTypes.append(DEVICE_TYPE_K7).append(",");
		deviceTypes.append(DEVICE_TYPE_K8C).append(",");
		deviceTypes.append(DEVICE_TYPE_K10).append(",");
		return deviceTypes.indexOf("," + devType + ",") >= 0;
	}
}
