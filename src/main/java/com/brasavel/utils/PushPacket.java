package com.brasavel.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Push message with notice fields, routing fields and a string-to-string property map.
 */
public class PushPacket implements Parcelable {
	private static final String Subject = "Subject";
	/**
	 * Map keys for subject and thread. Inside this class, this field hides java.lang.Thread, so
	 * Thread.xxx refers to the String.
	 */
	private static final String Thread = "Thread";

	public final static int PACKET_MESSAGE = 0;
	public final static int PACKET_PRESENCE = 1;

	private int packetType;
	private String noticeTitle;
	private String noticeContent;
	private String from;
	private String to;
	private int type;
	private String data;
	private HashMap<String, String> propertys;

	public PushPacket() {
	}

	public PushPacket(int packetType) {
		super();
		this.packetType = packetType;
	}

	public PushPacket(Parcel source) {
		readFromParcel(source);
	}

	public int getPacketType() {
		return packetType;
	}

	public void setPacketType(int packetType) {
		this.packetType = packetType;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}

	public String getNoticeContent() {
		return noticeContent;
	}

	public void setNoticeContent(String noticeContent) {
		this.noticeContent = noticeContent;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the subject of the message.
	 * 
	 * @return returns the subject.
	 */
	public String getSubject() {
		return getProperty(Subject);
	}

	/**
	 * Return the thread ID of the message, which is a unique identifier for a
	 * sequence of message replies.
	 * 
	 * @return returns the thread ID or null if no thread exists.
	 */
	public String getThread() {
		return getProperty(Thread);
	}

	/**
	 * Sets the subject of the message.
	 * 
	 * @param subject
	 *            Subject
	 */
	public String setSubject(String subject) {
		// Returns the previous subject, or null if there was none.
		return getPropertys().put(Subject, subject);
	}

	/**
	 * Sets the thread ID of the message, which is a unique identifier for a
	 * sequence of message replies.
	 * 
	 * @param thread
	 *            thread ID
	 */
	public String setThread(String thread) {
		return getPropertys().put(Thread, thread);
	}

	/**
	 * Returns the names of all the properties that are currently set in the
	 * message.
	 * 
	 * @return the property names.
	 */
	public Collection<String> getPropertyNames() {
		// Live view of the map's keys, so removing a name here removes that property.
		return getPropertys().keySet();
	}

	public String getProperty(String name) {
		return getPropertys().get(name);
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Never returns null; a map set to null is replaced by a new empty one.
	 */
	protected HashMap<String, String> getPropertys() {
		if (propertys == null) {
			propertys = new HashMap<String, String>();
		}
		return propertys;
	}

	public void setPropertys(HashMap<String, String> propertys) {
		this.propertys = propertys;
	}

	/**
	 * Sets the value of a message property. The property will be stored by
	 * calling Object.toString().
	 * 
	 * @param name
	 *            the name of the property.
	 * @param value
	 *            the value of the property.
	 */
	public void setProperty(String name, Object value) {
		// value must not be null, because calling toString on null throws.
		getPropertys().put(name, value.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match readFromParcel exactly. noticeTitle and noticeContent are
		// written right after packetType.
		dest.writeInt(packetType);
		dest.writeString(noticeTitle);
		dest.writeString(noticeContent);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeInt(type);
		dest.writeString(data);
		// Written as Serializable; a map never created is written and read back as null.
		dest.writeSerializable(propertys);
	}

	@Override
	public String toString() {
		return "PushPacket{" + "packetType=" + packetType + ", noticeTitle='"
				+ noticeTitle + '\'' + ", noticeContent='" + noticeContent
				+ '\'' + ", from='" + from + '\'' + ", to='" + to + '\''
				+ ", type=" + type + ", data='" + data + '\'' + ", propertys="
				+ propertys + '}';
	}

	/**
	 * Reads the fields in the same order writeToParcel wrote them.
	 */
	public void readFromParcel(Parcel source) {
		packetType = source.readInt();
		noticeTitle = source.readString();
		noticeContent = source.readString();
		from = source.readString();
		to = source.readString();
		type = source.readInt();
		data = source.readString();
		propertys = (HashMap<String, String>) source.readSerializable();
	}

	public static final Creator<PushPacket> CREATOR = new Creator<PushPacket>() {
		@Override
		public PushPacket createFromParcel(Parcel source) {
			return new PushPacket(source);
		}

		@Override
		public PushPacket[] newArray(int size) {
			return new PushPacket[size];
		}
	};

	/**
	 * bundle must not be null. Each top-level JSON entry in the extra becomes a property through
	 * toString, so a null value there throws.
	 */
	public static PushPacket fromBundle(Bundle bundle) {
		PushPacket pp = new PushPacket();
		pp.setNoticeTitle((String) bundle.get("cn.jpush.android.TITLE"));
		pp.setNoticeContent((String) bundle.get("cn.jpush.android.MESSAGE"));
		pp.setData((String) bundle.get("cn.jpush.android.ALERT"));
		String json = (String) bundle.get("cn.jpush.android.EXTRA");
		// A missing or empty extra leaves the properties unset.
		if (json == null || json.equals("")) {
		} else {
			Map<String, Object> map = CommonUtils.getMapForJson(json);
			for (String key : map.keySet()) {
				pp.setProperty(key, map.get(key));
			}
		}
		return pp;
	}
}
