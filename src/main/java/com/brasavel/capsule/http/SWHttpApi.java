/*
 * Builds the app's server requests. Each static method packs its arguments into a new HashMap of
 * named fields and passes that map to the inherited doRequest, together with an ApiEnum endpoint,
 * the caller's Callback and an optional tag object. Values go into the map as Strings, boxed
 * numbers, Files or JSONArrays, so doRequest decides how each kind is encoded. The tag is often
 * the bean, id or flag that the request concerns. Two methods reach the network without doRequest:
 * getRecord downloads through FileApi, and queryAddressFromGoogle sends a formatted GET URL
 * through getHttp(). The class keeps no fields, so no state is shared between calls.
 */
package com.brasavel.capsule.http;

import android.text.TextUtils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.Curriculum;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.bean.WiFiInfo;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Holds only static request builders on top of BaseApi. Because every method builds its own
 * parameter map, calls can be made in any order and do not affect each other here.
 */
public class SWHttpApi extends BaseApi{


	/**
	 * Converts the member id to a String before it goes into the map. The appId and token fields
	 * are always sent as blank strings, whatever the caller holds.
	 */
	public static void initToken(Callback callback,long memberId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("appId", "");
		params.put("token", "");
		doRequest(ApiEnum.INIT_TOKEN, params, callback, null);
	}

	// 注册
	public static void register(Callback callback,  String userName,  String nickName,  String tel,String password, String code) {
		// The userName argument goes out under the "mobile" key, and tel is sent separately under
		// "tel", so callers must keep the two in the right argument slots.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("nickName", nickName);
		params.put("mobile", userName);
		params.put("tel", tel);
		params.put("password", password);
		params.put("code", code);
		doRequest(ApiEnum.REGISTER, params, callback, null);
	}
	
	/**
	 * Puts memberId into the map as a boxed Long rather than a String, unlike most methods here,
	 * so its conversion depends on doRequest.
	 */
	public static void getUserInfo(Callback callback,long memberId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		doRequest(ApiEnum.GET_USERINFO, params, callback, null);
	}
	
	/**
	 * The caller supplies nickname, phone and an optional avatar file, while gender is fixed at 0
	 * on every call.
	 */
	public static void updateUserInfo(Callback callback, long memberId,String nickName, String phoneNumber,File file) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("nickName", nickName);
		params.put("tel", phoneNumber);
		params.put("gender", 0);
		
		// The file part is added only when a file is given, so a text-only profile update sends no
		// "file" key at all.
		if (file != null) {
			params.put("file", file);
		}
		
		doRequest(ApiEnum.UPDATE_USERINFO, params, callback, null);
	}
	
	/**
	 * The numeric type is stringified, for example 2 becomes "2". Its meaning is decided by the
	 * server for GET_CHECK_CODE.
	 */
	public static void getCheckCode(Callback callback, String phone, int type) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mobile", phone);
		param.put("type", String.valueOf(type));
		doRequest(ApiEnum.GET_CHECK_CODE, param, callback, null);
	}
	
	/**
	 * Same shape as getCheckCode, but the phone argument goes out under the "email" key and
	 * targets a different endpoint. Callers pass the address through the parameter named phone.
	 */
	public static void getGoogleCheckCode(Callback callback, String phone, int type) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("email", phone);
		param.put("type", String.valueOf(type));
		doRequest(ApiEnum.GET_GOOGLECHECK_CODE, param, callback, null);
	}
	
	/**
	 * Stringifies memberId before sending it to GET_HOLDER_LIST.
	 */
	public static void getHolderList(Callback callback, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_HOLDER_LIST, param, callback, null);
	}
	
	/**
	 * Returns the HttpHandler that doRequest produces, so the caller can keep hold of the position
	 * query. The caller's tag is passed through unchanged, and holderId is stringified while dept
	 * and dest go as given.
	 */
	public static HttpHandler<Object> getHolderPositionList(Callback callback, String mobile, long holderId
			, String dept, String dest, Object tag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mobile", mobile);
		param.put("holderId", String.valueOf(holderId));
		param.put("dept", dept);
		param.put("dest", dest);
		return doRequest(ApiEnum.GET_HOLDER_POSITION, param, callback, tag);
	}
	
	/**
	 * Sends only the device's imei string.
	 */
	public static void getUrl(Callback callback, String imei) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imei", imei);
		doRequest(ApiEnum.GET_URL, param, callback, null);
	}
	
	/**
	 * The new password goes under the lower-case key "newpass", alongside the phone as "mobile"
	 * and the verification code.
	 */
	public static void modifyPassword(Callback callback, String phone, String newPass, String code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", phone);
		params.put("newpass", newPass);
		params.put("code", code);
		doRequest(ApiEnum.MODIFY_PASSWORD, params, callback, null);
	}
	
	/**
	 * Takes holderId as a String and sends it unchanged. The long-based variant below stringifies
	 * it itself.
	 */
	public static void getFollowMember(Callback callback, String holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		doRequest(ApiEnum.GET_FOLLOW_MEMBER, param, callback, null);
	}
	
	
	/**
	 * Uses the long holder id, converted with String.valueOf, and targets the endpoint for this
	 * member list.
	 */
	public static void getFollowMemberForBaby2(Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}
	
	/**
	 * Every field is read from member, so member must not be null. The member bean itself is
	 * passed as the tag of the request.
	 */
	public static void addFollowMemberForBaby2(Callback callback, long holderId, HolderMembersForBaby2 member) {
		Map<String, Object> param = new HashMap<String, Object>();
		
		
		// photoFlag and type are stringified, while mobile, name and email go in exactly as the
		// getters return them, including null.
		param.put("holderId", String.valueOf(holderId));
		param.put("mobile", member.getMobile());
		param.put("name", member.getName());
		param.put("photoFlag", String.valueOf(member.getPhotoFlag()));
		param.put("type", String.valueOf(member.getType()));
		param.put("email", member.getEmail());
		
		// A photo is attached only when the stored path is non-empty. The File is built from that
		// path without checking that it exists, unlike updateHolderDetail.
		if(!StringUtil.isEmpty(member.getPhotoPath())) {
			File file = new File(member.getPhotoPath());
			param.put("file", file);
		}
		
		doRequest(ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, param, callback, member);
	}
	
	/**
	 * Deletion needs only the family number id, stringified.
	 */
	public static void deleteFollowMemberForBaby2(Callback callback, long familyNumberId) {
		Map<String, Object> param = new HashMap<String, Object>();

		param.put("familyNumberId", String.valueOf(familyNumberId));
		doRequest(ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}
	
	/**
	 * Compared with the add call, this sends memberId and the member's familyNumberId but not type
	 * or email. Only these listed fields reach the server.
	 */
	public static void updateFollowMemberForBaby2(Callback callback, long holderId, long memberId, HolderMembersForBaby2 member) {
		Map<String, Object> param = new HashMap<String, Object>();

		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// The family number id comes from the bean, not from a parameter, so the bean must already
		// carry the server-assigned id.
		param.put("familyNumberId", String.valueOf(member.getFamilyNumberId()));
		param.put("name", member.getName());
		param.put("photoFlag", String.valueOf(member.getPhotoFlag()));
		param.put("mobile", member.getMobile());
		
		// Same rule as the add call: a non-empty path attaches a File, and an empty path leaves
		// the stored photo untouched by sending no file.
		if( ! StringUtil.isEmpty(member.getPhotoPath())) {
			File file = new File(member.getPhotoPath());
			param.put("file", file);
		}
		doRequest(ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, param, callback,member);
	}
	
	/**
	 * All three ids and the friend type are stringified. For example, friendType 1 is sent as "1".
	 */
	public static void getWatchFriendList(Callback callback, long holderId, long memberId, int friendType) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		param.put("friendType", String.valueOf(friendType));
		doRequest(ApiEnum.GET_WATCH_FRIEND_LIST, param, callback, null);
	}
	
	/**
	 * The im ids and nick go as given, and photoFlag is stringified. The bean is handed to
	 * doRequest as the tag.
	 */
	public static void updateWatchFriend(Callback callback, WatchFriendBean bean) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imUserID", bean.getImUserID());
		param.put("imFriendID", bean.getImFriendID());
		param.put("nick", bean.getNick());
		param.put("photoFlag", String.valueOf(bean.getPhotoFlag()));
		
		doRequest(ApiEnum.UPDATE_WATCH_FRIEND, param, callback,bean);
	}
	
	/**
	 * Takes both im ids as plain strings and attaches no tag.
	 */
	public static void deleteWatchFriend(Callback callback, String imUserID, String imFriendID) {
		Map<String, Object> param = new HashMap<String, Object>();
		
		param.put("imUserID",imUserID);
		param.put("imFriendID", imFriendID);
		
		doRequest(ApiEnum.DETELE_WATCH_FRIEND, param, callback,null);
		
	}
	
	/**
	 * Builds the same single holderId field and targets the same GET_FOLLOW_MEMBER endpoint as
	 * getFollowMember(Callback, String), so the two send identical requests.
	 */
	public static void sendInvite(Callback callback, String holderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		doRequest(ApiEnum.GET_FOLLOW_MEMBER, params, callback, null);
	}
	
	/**
	 * Every argument is already a String and is put into the map unchanged, so nulls pass straight
	 * through to doRequest.
	 */
	public static void boundDevice(Callback callback, String memberId, String imei, String code, String command, String sim) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("imei", imei);
		params.put("code", code);
		params.put("command", command);
		params.put("sim", sim);
		
		doRequest(ApiEnum.BOUND_DEVICE, params, callback, null);
	}
	
	/**
	 * A null bean sends nothing at all. No request is made and the callback is never handed to
	 * doRequest, so the caller gets no response for it.
	 */
	public static void addHolderInfo(Callback callback, HolderDetailBean bean, File file) {
		if(bean != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("holderId", String.valueOf(bean.getHolderId()));
			// Name, gender, birthday and sim are skipped only when null. An empty string for any
			// of them is still sent.
			if(bean.getName() != null) {
				params.put("name", bean.getName());
			}
			
			if(bean.getGender() != null) {
				params.put("gender", bean.getGender());
			}
			
			if(bean.getBirthday() != null) {
				params.put("birthday", bean.getBirthday());
			}
			
			if(bean.getSim() != null) {
				params.put("sim", bean.getSim());
			}
			
			// Height and weight use TextUtils.isEmpty, so both null and "" are left out, which is
			// stricter than the null checks above.
			if(!TextUtils.isEmpty(bean.getHeight())){
				params.put("height", bean.getHeight());
			}
			
			if(!TextUtils.isEmpty(bean.getWeight())){
				params.put("weight", bean.getWeight());
			}
			
			// Grade is put without a check, so a null grade is still placed in the map under
			// "grade".
			params.put("grade", bean.getGrade());
			if(bean.getRelation() != null) {
				// Relation is stringified only when non-null, which avoids sending the text
				// "null".
				params.put("relation", String.valueOf(bean.getRelation()));
			}
			
			if(file != null) {
				params.put("file", file);
			}
			
			doRequest(ApiEnum.ADD_HOLDER_INFO, params, callback, null);
		}
	}
	
	/**
	 * Joins up to three SOS numbers into one comma-separated "soses" field and skips any that are
	 * null or empty.
	 */
	public static void SOSSet(Callback callback, String monitorId, String memberId, String holderId, String sos1, String sos2, String sos3) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("monitorId", monitorId);
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// The join starts from an empty string. A comma is added only when something is already
		// present, so no leading or doubled commas appear.
		String sos = "";
		
		if(sos1 != null && !sos1.equals("")) {
			sos = sos1;
		}
		// Trace: with sos1 "", sos2 "110" and sos3 "120", sos stays "" after the first step,
		// becomes "110" here, then "110,120" below. If all three are blank, "soses" is sent as "".
		if(sos2 != null && !sos2.equals("")) {
			if(sos.equals("")) {
				sos = sos2;
			} else {
				sos = sos + "," + sos2;
			}
		}
		if(sos3 != null && !sos3.equals("")) {
			if(sos.equals("")) {
				sos = sos3;
			} else {
				sos = sos + "," + sos3;
			}
		}
		
		param.put("soses", sos);
		doRequest(ApiEnum.SOS_SET, param, callback,null);
	}
	
	/**
	 * Unlike SOSSet, this joins all three slots without filtering, so each number keeps its
	 * position. For example, "a", "" and "c" give "a,,c". It shares the SOS_SET endpoint.
	 */
	public static void GoogleSOSSet(Callback callback, String monitorId, String memberId, String holderId, String sos1, String sos2, String sos3) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("monitorId", monitorId);
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		param.put("soses", sos1+","+sos2+","+sos3);
		
		doRequest(ApiEnum.SOS_SET, param, callback,null);
	}
	
	/**
	 * The date string goes as given. The ids are stringified for GET_CARE_LOG.
	 */
	public static void getRecordList(Callback callback, long memberId, long holderId, String date) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("date", date);
		doRequest(ApiEnum.GET_CARE_LOG, param, callback, null);
	}
	
	/**
	 * Skips doRequest entirely. It logs the target path, then lets FileApi.downloadFile fetch the
	 * url into path, and returns that download handler.
	 */
	public static HttpHandler<File> getRecord(Callback callback, String url, String path) {
		LogUtils.e("getRecordFile"+path);
		return FileApi.downloadFile(callback, url, path);
	}
	
	/**
	 * The record id is stringified by concatenating it onto an empty string, so 42 becomes "42".
	 */
	public static void deleteRecord(Callback callback, int recordId) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("recordId", ""+recordId);
		doRequest(ApiEnum.DELETE_RECORD, params, callback, null);
	}
	
	/**
	 * Returns the handler and passes the holder id, boxed as a Long, as the tag, so the response
	 * handling has the holder this list was requested for. day is stringified.
	 */
	public static HttpHandler getSystemMsgList(Callback callback, long memberId
			, long holderId,  int day) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("day", String.valueOf(day));
		
		return doRequest(ApiEnum.GET_ALERT_MSG, param, callback, holderId);
	}
	
	/**
	 * Reads the message id from data, which must not be null, and hands the whole PushMessageData
	 * on as the tag.
	 */
	public static void delSystemMsgList(Callback callback, PushMessageData data) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", String.valueOf(data.getMessageId()));
		doRequest(ApiEnum.DEL_SYSMSG, params, callback, data);
	}
	
	/**
	 * The paging values first and count are stringified, so 0 and 20 become "0" and "20". Like
	 * getSystemMsgList, the holder id rides along as the tag and the handler is returned.
	 */
	public static HttpHandler getPushMessageList(Callback callback, long holderId
			, String dept, String dest
			, int first, int count, String mobile) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("dept", dept);
		params.put("dest", dest);
		params.put("first", String.valueOf(first));
		params.put("count", String.valueOf(count));
		params.put("mobile", mobile);
		
		return doRequest(ApiEnum.GET_PUSH_MESSAGE, params, callback, holderId);
	}
	
	/**
	 * Uses the same pattern as delSystemMsgList but targets DEL_PUSH_MESSAGE: only the message id
	 * is sent, and data is the tag.
	 */
	public static void delPushMessage(Callback callback, PushMessageData data) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", ""+data.getMessageId());
		doRequest(ApiEnum.DEL_PUSH_MESSAGE, params, callback, data);
	}
	
	/**
	 * Both ids are stringified for the zone lookup.
	 */
	public static void getSecurityZone(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		
		doRequest(ApiEnum.GET_SECURITY_ZONE, param, callback, null);
	}
	
	/**
	 * Doubles are stringified by concatenation, so radius 200.0 is sent as "200.0" and never as
	 * "200". The name goes under "railName" and worktime under "weekTime".
	 */
	public static void setSecurityZone(Callback callback,long holderId,long memberId,double latitude,double longitude ,String address,double radius,String name,String worktime,String startHours,String endHours) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", ""+holderId);
		params.put("memberId", ""+memberId);
		params.put("latitude",""+latitude);
		params.put("address", address);
		params.put("radius", ""+radius);
		params.put("longitude", ""+longitude);
		params.put("railName", name);
		params.put("weekTime", worktime);
		params.put("startHours", startHours);
		params.put("endHours", endHours);
		doRequest(ApiEnum.SET_SECURITY_ZONE, params, callback, null);
	}
	
	/**
	 * Sends the same fields as setSecurityZone plus barrierId, which picks the zone to change. The
	 * numbers go through String.valueOf and give the same text as concatenation.
	 */
	public static void editorSecurityZone(Callback callback,long holderId,long memberId,double latitude,double longitude ,String address,double radius,String name,String worktime,String startHours,String endHours ,String barrierId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("barrierId", barrierId);
		params.put("holderId",String.valueOf(holderId));
		params.put("memberId",String.valueOf(memberId));
		params.put("latitude",String.valueOf(latitude));
		params.put("address",address);
		params.put("radius",String.valueOf(radius));
		params.put("longitude",String.valueOf(longitude));
		params.put("railName",name);
		params.put("weekTime", worktime);
		params.put("startHours", startHours);
		params.put("endHours",endHours);
		
		doRequest(ApiEnum.EDITOR_SECURITY_ZONE, params, callback, null);
	}
	
	/**
	 * Sends the local version code as "currentVersion" together with a fixed client_id string and
	 * type "1".
	 */
	public static void checkUpdate(Callback callback, int versionCode) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("currentVersion", String.valueOf(versionCode));
		param.put("client_id", "wherecom_highinnovation_android");
		param.put("type", "1");
		doRequest(ApiEnum.CHECK_UPDATE, param, callback, null);
	}
	
	/**
	 * Both ids are strings already, and only frequency is stringified. The request goes to
	 * LOCATION_FREQ.
	 */
	public static void setFrequency(Callback callback, String holderId,
			String monitorId, int frequency) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("monitorId", monitorId);
		params.put("frequency", String.valueOf(frequency));
		doRequest(ApiEnum.LOCATION_FREQ, params, callback, null);
	}
	
	/**
	 * Checks by imei alone.
	 */
	public static void hasAdmin(Callback callback, String imei) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("imei", imei);
		doRequest(ApiEnum.HAS_ADMIN, params, callback, null);
	}
	
	/**
	 * Both arguments are strings and are sent unchanged.
	 */
	public static void applyFollow(Callback callback, String memberId, String imei) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("imei", imei);
		doRequest(ApiEnum.APPLY_FOLLOW, params, callback, null);
	}
	
	/**
	 * Takes the message id as a String. passApply below reads it from a PushMessageData and uses a
	 * different endpoint.
	 */
	public static void agreeApply(Callback callback, String memberId
			, String imei, String messageId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("imei", imei);
		params.put("messageId", messageId);
		doRequest(ApiEnum.AGREE_APPLY, params, callback, null);
	}
	
	/**
	 * memberId and messageId come from data and are stringified, and imei is sent as given. data
	 * is the tag.
	 */
	public static void passApply(Callback callback, PushMessageData data) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(data.getMemberId()));
		params.put("imei", data.getImei());
		params.put("messageId", String.valueOf(data.getMessageId()));
		doRequest(ApiEnum.PASS_APPLY, params, callback, data);
	}
	
	/**
	 * A refusal needs only the message id, which is stringified by concatenation, and data is
	 * passed as the tag.
	 */
	public static void refuseApply(Callback callback, PushMessageData data) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageId",  "" + data.getMessageId());
		doRequest(ApiEnum.AGREE_REFUSE, params, callback, data);
	}
	
	/**
	 * The accountId argument is sent under the "holderId" key.
	 */
	public static void sosList(Callback callback,String accountId){
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("holderId", accountId);
		doRequest(ApiEnum.SOS_LIST, params, callback, null);
	}
	
	/**
	 * open is an int flag sent as its decimal text, for example 1 becomes "1".
	 */
	public  static void operateSecurityZone(Callback callback, String holderId, String barrierId, int open) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("barrierId", barrierId);
		params.put("open",String.valueOf(open));
		
		doRequest(ApiEnum.OPERATE_SECURITY_ZONE, params, callback, null);
	}
	
	/**
	 * The zone is chosen by barrierId, and both owner ids are stringified.
	 */
	public static void delSecurityZone(Callback callback, long holderId, long memberId, String barrierId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId",String.valueOf(holderId));
		params.put("memberId",String.valueOf(memberId));
		params.put("barrierId", barrierId);
		doRequest(ApiEnum.DELETE_SECURITY_ZONE, params, callback, null); 
	}

	/**
	 * holderId is both a field and the tag, so the response handling can tell which holder was
	 * unfollowed.
	 */
	public static void cancelFollow(Callback callback, String memberId, String holderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("holderId", holderId);
		doRequest(ApiEnum.CANCEL_FOLLOW, params, callback, holderId);
	}
	
	/***
	 * 邀请关注手表
	* @param callback 回调
	* @param mobile 被邀请人手机号
	* @param holderId 手表ID
	* @param msg 邀请消息
	 */
	public static void invitation(Callback callback, String mobile, String holderId, String msg) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("holderId", holderId);
		params.put("msg", msg);
		doRequest(ApiEnum.INVITE_FOLLOW, params, callback, null);
	}
	
	/**
	 * Stringifies memberId for GET_LOCATION_CODE.
	 */
	public static void getLocationCode(Callback callback, long memberId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_LOCATION_CODE, params, callback, null);
	}
	
	/**
	 * Sends only the imei.
	 */
	public static void getRegistCode(Callback callback, String imei) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("imei", imei);
		doRequest(ApiEnum.GET_REGIST_CODE, params, callback, null);
	}
	
	/**
	 * The holder id is stringified, and the imei goes as given.
	 */
	public static void unBoundDevice(Callback callback, long holderId, String imei) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("imei", imei);
		doRequest(ApiEnum.UNBOUND_DEVICE, params, callback, null);
	}
	
	/**
	 * Three argument names differ from their keys: phonesystem goes as "phoneSystem", phoneversion
	 * as "systemVersion" and phonetype as "phoneType".
	 */
	public static void sFeedBack(Callback callback, String mobile, String imei, String suggestType, String suggestContext, 
			String phonesystem, String phoneversion, String phonetype) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("imei", imei);
		params.put("suggestType", suggestType);
		params.put("suggestContext", suggestContext);
		params.put("phoneSystem", phonesystem);
		params.put("systemVersion", phoneversion);
		params.put("phoneType", phonetype);
		
		doRequest(ApiEnum.FEEDBACK, params, callback, null);
	}
	
	/**
	 * The id argument is sent under "memberId", and holderId is stringified next to the mobile.
	 */
	public static void admincancelAttention(Callback callback, long holderId, String mobile, long id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(id));
		
		doRequest(ApiEnum.DEL_ATTENTION, params, callback, null);
	}
	
	/**
	 * Name, holder id and mobile are all strings and go unchanged.
	 */
	public static void addSOSNumber(Callback callback, String holderId, String name, String mobile) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("holderId",holderId);
		params.put("mobile",mobile);
		
		doRequest(ApiEnum.ADD_SOSNUMBER, params, callback, null);
	}
	
	/**
	 * Removes an SOS entry by its family number id string.
	 */
	public static void deleteSOSNumber(Callback callback, String familyNumberId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("familyNumberId", familyNumberId);
		
		doRequest(ApiEnum.DEL_SOSNUMBER, params, callback, null);
	}
	
	/**
	 * familyNumberId goes in as a boxed Long while sort is stringified. message is never a field;
	 * it only travels as the tag.
	 */
	public static void setSOSNumberIndex(Callback callback, long familyNumberId,int sort,String message) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("familyNumberId", familyNumberId);
		params.put("sort",""+sort);
		
		doRequest(ApiEnum.SET_SOSNUMBERINDEX, params, callback, message);
	}
	
	/**
	 * Stringifies holderId for GET_SOSNUMBERLIST.
	 */
	public static void getSOSNumberList(Callback callback , long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_SOSNUMBERLIST, param, callback, null);
	}
	
	/**
	 * The holder id is stringified by concatenation, and moveRemind is sent as the caller's text.
	 */
	public static void setMoveRemind(Callback callback, long holderId, String moveRemind) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", "" + holderId);
		params.put("moveRemind", moveRemind);
		doRequest(ApiEnum.SET_MOVE_REMIND, params, callback, null);
	}
	
	/**
	 * The startHour argument is sent as "startHours", which matches the key used by the
	 * security-zone calls.
	 */
	public static void setStaticOpen(Callback callback, long holderId, String staticOpen, String startHour, String endHours) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", "" + holderId);
		params.put("staticOpen", staticOpen);
		params.put("startHours", startHour);
		params.put("endHours", endHours);
		doRequest(ApiEnum.SET_STATIC_OPEN, params, callback, null);
	}
	
	/**
	 * audioTypes is passed through as one string, with no splitting or checks here.
	 */
	public static void setAudioType(Callback callback , String holderId, String audioTypes) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("audioTypes", audioTypes);
		doRequest(ApiEnum.SET_AUDIO_TYPE, params, callback, null);
	}
	
	/**
	 * The old mobile identifies the entry, and the new name and mobile replace it.
	 */
	public static void editorSOSAdmin(Callback callback , String holderId, String newName,String oldMobile, String newMobile) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("newName", newName);
		params.put("oldMobile", oldMobile);
		params.put("newMobile", newMobile);
		
		doRequest(ApiEnum.EDITOR_SOS_ADMIN, params, callback, null);
	}

	/**
	 * Both ids are stringified by concatenation, and the time zone value goes as given under
	 * "timeZone".
	 */
	public static void setTimeZone(Callback cb, long holderId, long monitorId, String value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", "" +holderId);
		params.put("monitorId", "" + monitorId);
		params.put("timeZone", value);
		
		doRequest(ApiEnum.SET_TIME_ZONE, params, cb, null);
	}

	/**
	 * Both ids are stringified for GET_HOLDER_DETAIL.
	 */
	public static void getHolderDetail(Callback cb, long monitorId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("monitorId", String.valueOf(monitorId));
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_HOLDER_DETAIL, param, cb,null);
	}
	
	/**
	 * Convenience overload that delegates with a null tag.
	 */
	public static void updateHolderDetail(Callback cb, HolderDetailBean request) {
		updateHolderDetail(cb, request, null);
	}
	
	/**
	 * Sends only the fields the request bean has set, so one call can update part of a holder's
	 * details without touching the rest.
	 */
	public static void updateHolderDetail(Callback cb, HolderDetailBean request, Object tag) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		// Text fields are skipped only when null. An empty string is sent and reaches the server
		// as an empty value.
		if(request.getBirthday() != null) {
			params.put("birthday", request.getBirthday());
		}
		
		if(request.getGrade() != null) {
			params.put("grade", request.getGrade());
		}
		
		if(request.getHeight() != null) {
			params.put("height", request.getHeight());
		}
		
		if(request.getWeight() != null) {
			params.put("weight", request.getWeight());
		}
		
		if(request.getName() != null) {
			params.put("name", request.getName());
		}
		
		// An id of 0 counts as unset and is left out. Note that the holder id goes under "id", not
		// "holderId".
		if(request.getHolderId() != 0) {
			params.put("id", String.valueOf(request.getHolderId()));
		}
		
		if(request.getMonitorId() != 0) {
			params.put("monitorId", String.valueOf(request.getMonitorId()));
		}
		
		// Gender and relation are stringified only when non-null, so the text "null" is never sent
		// for them.
		if(request.getGender() != null) {
			params.put("gender", String.valueOf(request.getGender()));
		}
		
		if(request.getRelation() != null) {
			params.put("relation", String.valueOf(request.getRelation()));
		}
		
		if(request.getSim() != null) {
			params.put("sim", request.getSim());
		}
		
		// A negative frequency counts as unset. Zero and above are sent, so 0 goes out as "0".
		if(request.getFrequency() >= 0) {
			params.put("freq", String.valueOf(request.getFrequency()));
		}

		// The avatar path is turned into a File and attached only if that file exists on disk. A
		// stale path is silently dropped instead of failing the upload.
		if(!TextUtils.isEmpty(request.getAvatar())) {
			File file = new File(request.getAvatar());
			
			// When attached, the path itself is also sent as "avatar" next to the file part.
			if(file.exists()) {
				params.put("file", file);
				params.put("avatar",request.getAvatar());
			}
		}
		
		// Goes to UPDATE_HOLDER_INFO with the caller's tag, which is null when the two-argument
		// overload is used.
		doRequest(ApiEnum.UPDATE_HOLDER_INFO, params, cb, tag);
	}
	
	/**
	 * Stringifies both ids for GET_DISCOVER_LIST.
	 */
	public static void getDiscoverList(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_DISCOVER_LIST, param, callback,null);
	}
	
	/**
	 * Skips doRequest. The endpoint's URL from ApiEnum is used as a format template and filled
	 * with lat, lon and language in that order, then sent as a plain GET.
	 */
	public static void queryAddressFromGoogle(Callback callback
			, String language, double lat, double lon) {
		String url = ApiEnum.QUERY_LOCATION_FROM_GOOGLE.getUrl();
		// The template's placeholders must match two doubles followed by a string, otherwise
		// String.format throws before any request is made.
		url = String.format(url, lat, lon, language);
		
		FileLogger.e("queryAddressFromGoogle:" + url);
		// StringCallback wraps the caller's callback with the same enum, so the reply is handled
		// as text for this endpoint.
		getHttp().send(HttpRequest.HttpMethod.GET
				, url
				,  new StringCallback(callback, ApiEnum.QUERY_LOCATION_FROM_GOOGLE));
	}
	
	/**
	 * Stringifies the member id, and the bind code goes as given.
	 */
	public static void bindBabyW2(Callback callback, long memberId, String bindCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("bindCode", bindCode);
		doRequest(ApiEnum.BIND_BABYWEI2, params, callback, null);
	}
	 
	 
	/**
	 * Stringifies the holder id, and the SIM string goes as given.
	 */
	public static void updateSim(Callback callback, long holderId, String sim) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("sim", sim);
		doRequest(ApiEnum.UPDATE_SIM, params, callback, null);
	}
	
	/**
	 * 获取配件二维码信息
	 */
	public static void getDeviceQRCodeInfo(Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_QR_CODE_2, param, callback, null);
	}
	
	/**
	 * msgType and msgTime are stringified, while the from and to values go as the bean returns
	 * them. The holder is addressed through "holderId".
	 */
	public static HttpHandler sendChatMsg(Callback callback, ChatMsgBean bean) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", bean.getFrom());
		params.put("holderId", bean.getTo());
		params.put("msgType", String.valueOf(bean.getMsgType()));
		params.put("msg", bean.getMsg());
		params.put("msgTime", String.valueOf(bean.getMsgTime()));
		return doRequest(ApiEnum.SEND_CHAT_MSG, params, callback, null);
	}
	
	
	/**
	 * Differs from sendChatMsg: the recipient goes as "friendId", msgType and msgTime go in
	 * unconverted, and type is fixed at "0".
	 */
	public static HttpHandler sendChatMsg2(Callback callback, ChatMsgBean bean) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", bean.getFrom());
		params.put("friendId", bean.getTo());
		params.put("msgType", bean.getMsgType());
		params.put("msg", bean.getMsg());
		params.put("type", "0");
		params.put("msgTime",bean.getMsgTime());
		return doRequest(ApiEnum.SEND_CHAT_MSG2, params, callback, null);
	}
	
	/**
	 * msgId is the message id used for paging. rows and dataFlag are stringified for
	 * GET_CHAT_LIST.
	 */
	public static void getChatList(Callback callback, long memberId, long holderId
			, String msgId, int rows, int dataFlag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("messageId", msgId);
		params.put("rows", String.valueOf(rows));
		params.put("dataFlag", String.valueOf(dataFlag));
		doRequest(ApiEnum.GET_CHAT_LIST, params, callback, null);
	}
	
	/**
	 * The holderId argument is sent as "friendId" with type "0", which mirrors sendChatMsg2.
	 */
	public static void getChatList2(Callback callback, long memberId, long holderId, String msgId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("friendId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("type", "0");
		params.put("messageId", msgId);
		doRequest(ApiEnum.GET_CHAT_LIST2, params, callback, null);
	}
	
	/**
	 * repeatFlag is derived from the expression: exactly "0000000" gives "0", and any other value,
	 * including null, gives "1". For example, "1000001" gives "1". The bean is the tag.
	 */
	public static void createHolderAlarm(Callback cb, Long memberId, Long holderId, AlarmInfoBean bean) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("holderId", holderId);
		params.put("alarmName", bean.getAlarmName());
		params.put("alarmTime", bean.getAlarmTime());
		params.put("alarmTimeStr", bean.getAlarmTimeStr());
		params.put("repeatFlag", "0000000".equals(bean.getRepeatExpression()) ? "0" : "1");
		params.put("repeatExpression", bean.getRepeatExpression());
		params.put("status", bean.getStatus());
		doRequest(ApiEnum.HOLDERALARM_CREATE, params, cb, bean);
	}
	
	/**
	 * Same fields as createHolderAlarm plus alarmId, with the same repeatFlag rule, sent to
	 * HOLDERALARM_UPDATE.
	 */
	public static void updateHolderAlarm(Callback cb, Long memberId, Long holderId, AlarmInfoBean bean) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("holderId", holderId);
		params.put("alarmId", bean.getAlarmId());
		params.put("alarmName", bean.getAlarmName());
		params.put("alarmTime", bean.getAlarmTime());
		params.put("alarmTimeStr", bean.getAlarmTimeStr());
		params.put("repeatFlag", "0000000".equals(bean.getRepeatExpression()) ? "0" : "1");
		params.put("repeatExpression", bean.getRepeatExpression());
		params.put("status", bean.getStatus());
		doRequest(ApiEnum.HOLDERALARM_UPDATE, params, cb, bean);
	}
	
	/**
	 * The Long ids go through String.valueOf, so a null id is sent as the text "null".
	 */
	public static void holderAlarmGet(Callback cb, Long memberId, Long holderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));

		doRequest(ApiEnum.HOLDERALARM_GET, params, cb, null);
	}
	
	/**
	 * All three Long ids are stringified the same way, with no tag.
	 */
	public static void holderAlarmDelete(Callback cb, Long memberId, Long holderId, Long alarmId) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("alarmId", String.valueOf(alarmId));

		doRequest(ApiEnum.HOLDERALARM_DELETE, params, cb, null);
	}
	
	/**
	 * status is stringified to "true" or "false", or to "null" if the Boolean is null.
	 */
	public static void holderAlarmUpdateStatus(Callback cb, Long memberId, Long holderId, Long alarmId, Boolean status) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("alarmId", String.valueOf(alarmId));
		params.put("status", String.valueOf(status));
		doRequest(ApiEnum.HOLDERALARM_UPDATESTATUS, params, cb, null);
	}
	
	/**
	 * The holder id goes in as a boxed Long, unconverted.
	 */
	public static void getHolderWiFiList(Callback cb, Long holderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		
		doRequest(ApiEnum.GET_HOLDER_WIFI_LIST, params, cb, null);
		
	}
	
	/**
	 * ssid and password come from info, which is also the tag.
	 */
	public static void addHolderWiFi(Callback cb, Long holderId, WiFiInfo info) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("ssid", info.getSsid());
		params.put("password", info.getPassword());
		doRequest(ApiEnum.ADD_HOLDER_WIFI, params, cb, info);
	}
	
	/**
	 * Adds the info's wifiId so the server can tell which saved network to change.
	 */
	public static void updateHolderWiFi(Callback cb, Long holderId, WiFiInfo info) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("wifiId", info.getWifiId());
		params.put("ssid", info.getSsid());
		params.put("password", info.getPassword());
		doRequest(ApiEnum.UPDATE_HOLDER_WIFI, params, cb, info);
	}

	/**
	 * Deletion sends only the holder and wifi ids, and info is kept as the tag.
	 */
	public static void deleteHolderWiFi(Callback cb, Long holderId, WiFiInfo info) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("wifiId", info.getWifiId());
		doRequest(ApiEnum.DELETE_HOLDER_WIFI, params, cb, info);
	}
	
	/**
	 * The holder id comes straight from the bean's getter, and the bean is the tag.
	 */
	public static void getCurriculum(Callback cb, HolderBean bean) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", bean.getHolderId());
		
		doRequest(ApiEnum.GET_CURRICULUM, params, cb, bean);
	}
	
	/**
	 * Converts each of the five entries w1 to w5 into a JSONArray through JsonUtil.objectToArray.
	 */
	public static void setCurriculum(Callback cb, Curriculum curriculum) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("holderId",curriculum.getHolderId());
		
		// The conversions run in order inside one try block. If, for example, W3 throws, w1 and w2
		// stay in the map while w3, w4 and w5 are missing.
		try {
			JSONArray temp = JsonUtil.objectToArray(curriculum.getW1());
			params.put("w1",temp );
			
			temp = JsonUtil.objectToArray(curriculum.getW2());
			params.put("w2", temp);
			
			temp = JsonUtil.objectToArray(curriculum.getW3());
			params.put("w3", temp);
			
			temp = JsonUtil.objectToArray(curriculum.getW4());
			params.put("w4", temp);
			
			temp = JsonUtil.objectToArray(curriculum.getW5());		
			params.put("w5", temp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The request is sent even after a conversion failure, with whatever entries were added,
		// and the curriculum is the tag.
		doRequest(ApiEnum.SET_CURRICULUM, params,cb,curriculum);
	}
	
	/**
	 * The phoneNum argument goes as "phone", and the ids go as boxed Longs.
	 */
	public static void sendCmdRmon(Callback cb,Long holderId,Long memberId,  String phoneNum, Object tag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("memberId", memberId);
		params.put("phone", phoneNum);
		
		doRequest(ApiEnum.CMD_RMON, params, cb, tag);
	}
	
	/**
	 * Only the two ids go as fields. The caller's tag is passed through.
	 */
	public static void sendCmdTakePic(Callback cb,Long holderId,Long memberId, Object tag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", holderId);
		params.put("memberId", memberId);
		
		doRequest(ApiEnum.CMD_TAKE_PIC, params, cb, tag);
	}
	
	/**
	 * status is sent as "true" or "false" and is also passed, boxed, as the tag. The handler is
	 * returned to the caller.
	 */
	public static HttpHandler setHolderDisbaleInClass(Callback cb, long memberId, long holderId
			, String amSec, String pmSec, String repeatExpression, boolean status) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("amSec", amSec);
		params.put("pmSec", pmSec);
		params.put("repeatExpression", repeatExpression);
		params.put("status", String.valueOf(status));
		return doRequest(ApiEnum.SET_DISABLE_IN_CLASS, params, cb, status);
	}
	
	/**
	 * Fetches the settings saved through setHolderDisbaleInClass. Both ids are stringified.
	 */
	public static HttpHandler getHodlerDisableInClass(Callback cb, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_DISABLE_IN_CLASS, param, cb, null);
	}
	
	/**
	 * Same shape as setHolderDisbaleInClass, plus a stringified frequency. status again serves
	 * both as a field and as the tag.
	 */
	public static HttpHandler setHolderCareTimeRange(Callback cb, long memberId, long holderId
			, String amSec, String pmSec, String repeatExpression, int frequency
			, boolean status) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("amSec", amSec);
		params.put("pmSec", pmSec);
		params.put("repeatExpression", repeatExpression);
		params.put("frequency", String.valueOf(frequency));
		params.put("status", String.valueOf(status));
		return doRequest(ApiEnum.SET_CARE_TIME_RANGE, params, cb, status);
	}
	
	/**
	 * Both ids are stringified, and the handler is returned.
	 */
	public static HttpHandler getHodlerCareTimeRange(Callback cb, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_CARE_TIME_RANGE, param, cb, null);
	}
	
	/**
	 * Stringifies both ids for GET_DEVICE_PARAMS.
	 */
	public static HttpHandler getHolderParams(Callback cb, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_DEVICE_PARAMS, param, cb, null);
	}
	
	/**
	 * Stringifies both ids for GET_TIMEZONE_LIST.
	 */
	public static HttpHandler getTimeZoneList(Callback cb, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_TIMEZONE_LIST, param, cb, null);
	}

	/**
	 * Sets one parameter per call: itemFlag picks it and itemVal gives its boolean, for example 3
	 * and true become "3" and "true".
	 */
	public static HttpHandler setHolderParam(Callback cb,
			long memberId, long holderId, int itemFlag, boolean itemVal,
			Object tag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("itemFlag", String.valueOf(itemFlag));
		params.put("itemVal", String.valueOf(itemVal));
		return doRequest(ApiEnum.SET_DEVICE_PARAM, params, cb, tag);
	}
	
	/**
	 * The date string goes as "currentDate", and the holder id is the tag.
	 */
	public static HttpHandler getBaby2MainData(Callback cb,
			long memberId, long holderId, String curDate) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("currentDate", curDate);
		return doRequest(ApiEnum.BABY2_GET_MAIN, params, cb, holderId);
	}
	
	/**
	 * Like getBaby2MainData, the holder id is the tag and the handler is returned.
	 */
	public static HttpHandler getBaby2LastLoc(Callback cb, long memberId, long holderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.BABY2_GET_LAST_LOC, params, cb, holderId);
	}
	
	/**
	 * grant_type is fixed to "password", which is the OAuth 2.0 resource-owner password grant, so
	 * the user's name and password are sent in this request.
	 */
	public static void oauth2TokenLogin(Callback cb, String client_id, String client_secret,
			String username, String password, String version, String lang, String timezone) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client_id", client_id);
		params.put("client_secret", client_secret);
		params.put("grant_type", "password");
		params.put("username", username);
		params.put("password", password);
		params.put("version", version);
		params.put("lang", lang);
		params.put("timezone", timezone);
		doRequest(ApiEnum.OAUTH2_LOGIN, params, cb, null);
	}
	
	/**
	 * Sends an empty map rather than null, so doRequest always gets a map to read.
	 */
	public static void getQiNiuToken(Callback cb) {
		Map<String, Object> params = new HashMap<String, Object>();
		doRequest(ApiEnum.GET_QINIU_TOKEN, params, cb, null);
	}
	
	/**
	 * The file and the upload token are the only fields, and the token must be supplied by the
	 * caller.
	 */
	public static void sendFile(Callback cb, File file, String upToken) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("file", file);
		params.put("upToken", upToken);
		doRequest(ApiEnum.SEND_CHAT_FILE, params, cb, null);
	}
	
	/**
	 * The ids go as boxed Longs, and fromDate passes through String.valueOf, so a null date
	 * becomes "null".
	 */
	public static void getBabyPictureList(Callback cb, long memberId, long holderId, String fromDate, int viewFlag, int day) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("holderId", holderId);
		params.put("fromDate", String.valueOf(fromDate));
		params.put("viewFlag", String.valueOf(viewFlag));
		params.put("day", String.valueOf(day));
		doRequest(ApiEnum.GET_BABY_PICTURE_LIST, params, cb, null);
	}

	/**
	 * All three values go as boxed Longs, unconverted.
	 */
	public static void getRecommend(Callback cb, long memberId, long holderId, long lastViewTime) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("holderId", holderId);
		params.put("lastViewTime", lastViewTime);
		doRequest(ApiEnum.GET_RECOMMEND, params, cb, null);
	}
	
	/**
	 * memberId is stringified, but holderId and viewFlag go in boxed. page and rows are
	 * stringified.
	 */
	public static void getPaiPaiList(Callback cb, long memberId, long holderId,
			String paipaiId, int viewFlag, int page, int rows) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", ""+memberId);
		// A holderId of 0 means no holder filter, so the key is left out.
		if(holderId != 0) {
			params.put("holderId", holderId);
		}
		params.put("paipaiId", paipaiId);
		params.put("viewFlag", viewFlag);
		params.put("page", "" + page);
		params.put("rows", "" + rows);
		doRequest(ApiEnum.GET_PAIPAI_LIST, params, cb, null);
	}
	
	/**
	 * memberId is boxed here, while page and rows are stringified.
	 */
	public static void getBabyZoneList(Callback cb, long memberId,
			String paipaiId, int page, int rows) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		params.put("paipaiId", paipaiId);
		params.put("page", "" + page);
		params.put("rows", "" + rows);
		
		doRequest(ApiEnum.GET_BABY_ZONE_LIST, params, cb, null);
	}
	
	/**
	 * Sends only the boxed member id.
	 */
	public static void getPaiPaiShowTopList(Callback cb, long memberId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", memberId);
		doRequest(ApiEnum.GET_PAIPAI_SHOW_TOP_LIST, params, cb, null);
	}
	
	/**
	 * The page size is fixed: rows is always "9" for this call.
	 */
	public static void getDayMorePicture(Callback cb,long memberId, long holderId,
			long fromTime) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("fromTime", String.valueOf(fromTime));
		params.put("rows", String.valueOf(9));
		doRequest(ApiEnum.GET_BABY_DAY_MORE_PICTURE, params, cb, null);
	}
	
	/**
	 * fileIds is passed through as one string, and the title and description go as given.
	 */
	public static void shareToPaipai(Callback cb, long memberId, long holderId,
			String fileIds, String shareTitle, String shareDesc) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("fileIds", fileIds);
		params.put("shareTitle", shareTitle);
		params.put("shareDesc", shareDesc);
		doRequest(ApiEnum.SHARE_TO_PAIPAI, params, cb, null);
	}
	
	
	/**
	 * day is passed as the caller's string.
	 */
	public static void favorDayPicture(Callback cb, long memberId, long holderId,
			 String day) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("day", day);
		doRequest(ApiEnum.FAVOR_DAY_PICTURE, params, cb, null);
	}
	
	/**
	 * Removes the pictures named in the fileIds string for this member and holder.
	 */
	public static void deleteBabyPicture(Callback cb, long memberId,
			long holderId,String fileIds) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("fileIds", fileIds);
		doRequest(ApiEnum.DELETE_BABY_PICTURE, params, cb, null);
	}
	
	/**
	 * paipaiId is already a String, so String.valueOf only turns null into "null".
	 */
	public static void viewSinglePicture(Callback cb, long memberId,
			String paipaiId, String fileId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("paipaiId", String.valueOf(paipaiId));
		params.put("fileId", fileId);
		doRequest(ApiEnum.VIEW_SINGLE_PICTURE, params, cb, null);
	}
	
	/**
	 * Both the paipai id and the file id go unchanged.
	 */
	public static void favorShowPicture(Callback cb,long memberId, String paipaiId,
			String fileId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("paipaiId", paipaiId);
		params.put("fileId", fileId);
		doRequest(ApiEnum.FAVOR_SHOW_PICTURE, params, cb, null);
	}
	
	/**
	 * Same three fields as favorShowPicture, sent to BABY_CENTER_TOP.
	 */
	public static void getBabyCenterTop(Callback cb, long memberId
			, String paipaiId, String fileId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("paipaiId", paipaiId);
		params.put("fileId", fileId);
		
		doRequest(ApiEnum.BABY_CENTER_TOP, params, cb, null);
	}
	
	/**
	 * Here paipaiId is a long and is stringified.
	 */
	public static void deletePaiPaiPicture(Callback cb, long memberId, long paipaiId,String fileId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("paipaiId", String.valueOf(paipaiId));
		params.put("fileId", fileId);
		doRequest(ApiEnum.DELETE_PAIPAI_PICTURE, params, cb, null);
	}

	/**
	 * version is fixed at "3" on every video request.
	 */
	public static void sendVideoRequest(Callback cb, long holderId, long memberId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("version", "3");
		doRequest(ApiEnum.SEND_VIDEO_REQUEST, params, cb, null);
	}
	
	/**
	 * Sends the call's start and end times as stringified longs.
	 */
	public static void sendVideoCallTime(Callback cb, long holderId, long memberId, long startTime, long endTime) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("memberId", String.valueOf(memberId));
		params.put("startTime", String.valueOf(startTime));
		params.put("endTime", String.valueOf(endTime));
		doRequest(ApiEnum.SEND_VIDEO_RECORD, params, cb, null);
	}
	
	/**
	 * The date goes under "currentDate".
	 */
	public static void getSportData(Callback cb, long holderId, String date) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("currentDate", date);
		doRequest(ApiEnum.GET_SPORT_DATA, params, cb, null);
	}

	/**
	 * The date goes under "hisDate", together with both ids.
	 */
	public static void getHisSportData(Callback cb, long memberId,
			long holderId, String date) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("hisDate", date);
		doRequest(ApiEnum.GET_HIS_SPORT_DATA, params, cb, null);
	}
	
	/**
	 * Stringifies the holder id for GET_SPORT_GOAL.
	 */
	public static void getSportGoal(Callback cb, long holderId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_SPORT_GOAL, params, cb, null);
	}
	
	/**
	 * prize is always blank, and planValue is both stringified as a field and passed boxed as the
	 * tag.
	 */
	public static void updateSportGoal(Callback cb, long holderId, int planValue) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("holderId", String.valueOf(holderId));
		params.put("planValue", String.valueOf(planValue));
		params.put("prize", "");
		doRequest(ApiEnum.UPDATE_SPORT_GOAL, params, cb, planValue);
	}
	
	/**
	 * type is sent as text and is also the tag. The date range is passed as the caller's strings.
	 */
	public static void sportCount(Callback cb, long memberId, long holderId,
			int type, String fromDate, String toDate) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberId", String.valueOf(memberId));
		params.put("holderId", String.valueOf(holderId));
		params.put("type", String.valueOf(type));
		params.put("fromDate", fromDate);
		params.put("toDate", toDate);
		doRequest(ApiEnum.SPORT_COUNT, params, cb, type);
	}
}
