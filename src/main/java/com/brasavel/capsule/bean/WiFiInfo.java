/*
 * Represents one scanned Wi-Fi network, filled either from an Android ScanResult or from explicit
 * values. Instances sort strongest signal first and compare equal by SSID alone, so a list can be
 * ordered and deduplicated by network name. info() turns the bean into a JSONObject.
 */
package com.brasavel.capsule.bean;

import android.net.wifi.ScanResult;

import com.brasavel.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Wifi信息
 */
public class WiFiInfo implements Serializable, Comparable<WiFiInfo> {

	private static final long serialVersionUID = 3285610389356325520L;
	/**
	 * 加密认证方式
	 */
	public static final String WIFI_AUTH_OPEN = "";
	/**
	 * These are the only capability strings that mark a network as open; any other value makes it
	 * secured.
	 */
	public static final String WIFI_AUTH_ROAM = "[ESS]";

	/**
	 * Wi-Fi ID
	 */
	private long wifiId;

	/**
	 * WIFI 名称
	 */
	private String ssid;

	/**
	 * WIFI物理地址
	 */
	private String mac;
	/**
	 * 信号强度
	 */
	private int signalLevel;
	/**
	 * 密码
	 */
	private String password;
	/**
	 * 是否开放型
	 */
	private boolean open = true;

	public WiFiInfo() {
	}

	/**
	 * Marked open only when the trimmed capabilities string is empty or exactly "[ESS]"; a value
	 * such as "[WPA2-PSK-CCMP][ESS]" is marked not open.
	 */
	public WiFiInfo(ScanResult result) {
		this.mac = result.BSSID;
		this.signalLevel = result.level;
		this.ssid = result.SSID;
		String capabilities = result.capabilities.trim();
		if (capabilities != null
				&& (capabilities.equals(WIFI_AUTH_OPEN) || capabilities
						.equals(WIFI_AUTH_ROAM))) {
			open = true;
		} else {
			open = false;
		}
	}

	public WiFiInfo(String mac, int signalLevel, String ssid, boolean isOpen) {
		this.mac = mac;
		this.signalLevel = signalLevel;
		this.ssid = ssid;
		this.open = isOpen;
	}

	public long getWifiId() {
		return wifiId;
	}

	public void setWifiId(long wifiId) {
		this.wifiId = wifiId;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public void setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
	}

	@Override
	public int compareTo(WiFiInfo another) {
		// Sorts by descending level: comparing an entry at -40 with one at -70 gives -70 - (-40) =
		// -30, so the -40 entry comes first.
		return another.signalLevel - this.signalLevel;
	}

	@Override
	public boolean equals(Object obj) {
		// 如果传入的是当前Wi-Fi类的实例，直接作返回
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj instanceof WiFiInfo) {
			WiFiInfo tmpWifi = (WiFiInfo) obj;
			String targetSSID = tmpWifi.getSsid();
			// Only the SSID is compared; BSSID and signal level are ignored, so two access points
			// that share a name are equal.
			result = (targetSSID.equals(getSsid()));
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Derived from the SSID only, matching equals, so changing the SSID after insertion moves the
		// object in hashed collections.
		return this.ssid == null ? 0 : this.ssid.hashCode();
	}

	/**
	 * Any exception from the conversion yields an empty JSONObject instead of propagating.
	 */
	public JSONObject info() {
		JSONObject result = new JSONObject();
		try {
			result = JsonUtil.fromObject(this);
		} catch (Exception e) {
			
		}
		return result;
	}
}
