/*
 * Static helpers for the app's screens and messaging: date parsing, formatting and
 * "today/yesterday" labels, phone and email checks, SMS sending, package and version lookups, MD5
 * hex digests, and reverse-geocoding of coordinates into addresses. Most date helpers share the
 * static SimpleDateFormat fields declared below, so one pattern change affects every caller. The
 * geocoding helpers start a background thread, fetch QUERYADDRESS through WebUtils.httpPost, and
 * take formatted_address from the first result. They then either set a TextView on the UI thread,
 * or store the address through DBAdapter and notify an adapter or Handler. Parse failures are
 * mostly printed and turned into null, 0 or an empty string rather than thrown.
 */
package com.brasavel.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;

import java.lang.Character.UnicodeBlock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CommonUtils {
    /**
     * Threshold in minutes for getFormatData; 1439, 2878 and 4317 mark its "yesterday", "day
     * before" and plain-date bands.
     */
    static final int DAY = 1439;
    /**
     * Landline check: optional +86 prefix, then either a listed three-digit area code with 8
     * digits or a 0[3-9]xx code with 7–8 digits, each part optionally split by one non-digit, and
     * an optional 1–4 digit extension.
     */
    public static final String TELEPHONE_PATTERN = "^((\\+86)|(\\(\\+86\\)))?\\D?((((010|020|021|022|023|024|025|026|027|028|029|852)|(\\(010\\)|020|\\(021\\)|\\(022\\)|\\(023\\)|\\(024\\)|\\(025\\)|\\(026\\)|\\(027\\)|\\(028\\)|\\(029\\)|\\(852\\)))\\D?\\d{8}|((0[3-9][0-9]{2})|(\\(0[3-9][0-9]{2}\\)))\\D?\\d{7,8}))(\\D?\\d{1,4})?$";
    /**
     * Mobile check: optional +86 prefix, one or more 13x/14x/15x/17x/18x groups, then 8 to 20
     * digits.
     */
    public static final String mobilePattern = "^((\\+86)|(\\(\\+86\\)))?(((13[0-9]{1})|(14[0-9]{1})|(15[0-9]{1})|(17[0-9]{1})|(18[0-9]{1}))+\\d{8,20})$";
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat sDateFormatWithoutYSFIELD = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    public static final SimpleDateFormat sDateAndTimeSecondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat sDateAndTimeMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public static final SimpleDateFormat sTimeMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The only month-first pattern here; getToday alone uses it.
     */
    private static final SimpleDateFormat YearToDayFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    /**
     * Filled by String.format with latitude, longitude and a language code, in that order.
     */
    public static String QUERYADDRESS = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=true&language=%s";
    /**
     * Returned by queryAddressByPoi; the local of the same name inside its thread is a separate
     * variable.
     */
    static String addressResult = null;

    /**
     * 计算给定日期距今天的天数
     *
     * @param oldday yyyy-MM-dd
     */
    public static long getDay(String oldday) {

        Date date = new Date();
        // Formatting and then reparsing today drops the time of day, so both sides of the
        // subtraction are midnights.
        String today = CommonUtils.sDateFormat.format(date);
        Long c = null;

        try {
            c = CommonUtils.sDateFormat.parse(today).getTime() - CommonUtils.sDateFormat.parse(oldday).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Rounding rather than truncating absorbs a one-hour daylight-saving shift, so yesterday
        // gives 1 and today gives 0.
        return Math.round(c / (24.0 * 60 * 60 * 1000));

    }

    /**
     * 格式化日期
     *
     * @return 返回时间类型 yyyy-MM-dd
     */
    public static String getNowDateYMD(Date date) {
        return sDateFormat.format(date);
    }

    public static String getSpecifiedDayBefore(String specifiedDay) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = CommonUtils.sDateFormat.parse(specifiedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        // Calendar is lenient, so day 1 minus one becomes day 0, which rolls to the last day of
        // the previous month.
        c.set(Calendar.DATE, day - 1);

        return CommonUtils.sDateFormat.format(c.getTime());
    }

    public static String getToday() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        // Unlike the other helpers this yields MM/dd/yyyy.
        return YearToDayFormat.format(date);
    }

    public static Date getDate(String date) {
        Date date1 = null;
        try {
            date1 = CommonUtils.sDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

    public static long getDateLong(String date) {
        long time = 0;
        try {
            // Expects yyyy-MM-dd HH:mm:ss; unparsable input leaves the result at 0.
            time = sDateAndTimeSecondFormat.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String getDateByLong(long date) {
        return sDateAndTimeSecondFormat.format(new Date(date));
    }

    /**
     * 获取本地版本号
     */
    public static int getVersionCode(Context context) {
        // Returned as is when context is null or the package lookup fails.
        int versionCode = 100000;
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionCode = packInfo.versionCode;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    /**
     * Returns true once sendTextMessage returns without throwing, so it reports only that the send
     * was requested. With channelSms "1", message "a$b" and houzhui "X", the text sent is
     * ":a@b:【X】"; any other channelSms sends "a@b".
     */
    public static boolean sendSMS(String phoneNumber, String message, String channelSms, String houzhui) {
        boolean result = false;
        try {
            SmsManager sm = SmsManager.getDefault();
            String s = respaceJtoA(message);
            if (channelSms != null && channelSms.equals("1")) {
                sm.sendTextMessage(phoneNumber, null, ":" + s + ":【" + houzhui + "】", null, null);
            } else {
                sm.sendTextMessage(phoneNumber, null, s,
                        null, null);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void sendSmsBySystemApp(Context ctx, String number, String message, String channelSms, String houzhui) {
        // The smsto: URI opens the default messaging app's composer; the body goes in the sms_body
        // extra, and nothing is sent until the user does so.
        Uri uri = Uri.parse("smsto:" + number);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        String s = respaceJtoA(message);
        sendIntent.putExtra("sms_body", channelSms != null && channelSms.equals("1") ? ":" + s + ":【" + houzhui + "】" : s);
        try {
            // A missing handler app is printed and ignored.
            ctx.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void sendSmsAuto(Context ctx, String number, String message, String channelSms, String houzhui) {
        String s = respaceJtoA(message);
        String s1 = channelSms != null && channelSms.equals("1") ? ":" + s + ":【" + houzhui + "】" : s;
        // There is no try block here, so SmsManager exceptions reach the caller.
        SmsManager.getDefault().sendTextMessage(number, null, s1, null, null);
    }

    /**
     * 验证手机号码
     */
    public static boolean isMobile(String number) {
        boolean result = false;
        if (number != null) {
            // Pattern.matches compiles mobilePattern on every call and must match the whole
            // string.
            result = Pattern.matches(mobilePattern, number);
        }
        return result;
    }

    public static boolean isEmail(String email) {
        boolean matches;
        if (email == null || "".equals(email)) {
            matches = false;
        } else {

            // Leading and trailing whitespace are allowed, local-part dots can't repeat, and the
            // domain must end in a letters-only label, e.g. "a.b@x-y.com".
            String strPattern = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
            Pattern p = Pattern.compile(strPattern);
            Matcher m = p.matcher(email);
            matches = m.matches();

        }
        return matches;
    }

    public static boolean isPhoneMute(Context mContext) {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Only the ring stream is checked; a null AudioManager counts as not muted.
        return am != null && am.getStreamVolume(AudioManager.STREAM_RING) == 0;

    }

    public static String getRandomCode() {
        // The value is in [0, 1000000), so its first four characters are usually four digits:
        // 123456.78 gives "1234", while a value below 1000 such as 12.345 gives "12.3".
        Random random = new SecureRandom();
        String result = (random.nextDouble() * 1000000) + "";
        result = (String) result.subSequence(0, 4);
        return result;
    }

    public static void setTextView(TextView tv, String time, Context context) {
        if (time != null) {
            // Input is expected as "date time", e.g. a yyyy-MM-dd date, a space and "14:30:05".
            String[] times = time.split(" ");
            if (times.length > 1) {
                long day = CommonUtils.getDay(times[0]);
                String hoursecend = "";
                // Only a colon past index 1 is used, and the text before the last colon is kept,
                // so "14:30:05" becomes "14:30".
                if ((times[1].lastIndexOf(":") - 1) > 0) {
                    hoursecend = times[1].substring(0, times[1].lastIndexOf(":"));
                }

                // getDay returns 0 for today and 1 for yesterday; older dates keep the date part
                // as written.
                if (day == 0) {
                    tv.setText(context.getString(R.string.home_today) + " " + hoursecend);
                } else if (day == 1) {
                    tv.setText(context.getString(R.string.home_yestoday) + " " + hoursecend);
                } else {
                    tv.setText(times[0] + " " + hoursecend);
                }
            } else {
                // Input without a space shows a single blank.
                tv.setText(" ");
            }
        }
    }

    /**
     * Same logic as setTextView, but the label is returned, and null input gives "".
     */
    public static String getLocationText(String time, Context context) {
        String s;
        if (time == null) {
            s = "";
        } else {
            String[] times = time.split(" ");
            if (times.length > 1) {
                long day = CommonUtils.getDay(times[0]);
                String hoursecend = "";
                if ((times[1].lastIndexOf(":") - 1) > 0) {
                    hoursecend = times[1].substring(0, times[1].lastIndexOf(":"));
                }
                if (day == 0) {
                    s = (context.getString(R.string.home_today) + " " + hoursecend);
                } else if (day == 1) {
                    s = (context.getString(R.string.home_yestoday) + " " + hoursecend);
                } else {
                    s = (times[0] + " " + hoursecend);
                }
            } else {
                s = (" ");
            }
        }
        return s;
    }

    public static boolean isChinese(char c) {
        UnicodeBlock ub = UnicodeBlock.of(c);
        // Besides CJK ideographs this counts general punctuation, CJK symbols and
        // halfwidth/fullwidth forms as Chinese.
        if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == UnicodeBlock.GENERAL_PUNCTUATION
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return true;
        }
        return false;
    }

    public static String getDir(Context context) {
        String dir = "/Capsule/";
        try {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + dir;
        } catch (Exception e) {
            // If reading external storage throws, the app cache directory is used with the same
            // "/Capsule/" suffix.
            dir = context.getCacheDir().getAbsolutePath() + dir;
        }
        return dir;
    }

    public static String getFormatData(String date) {
        String result = "";
        try {
            long callTime = getDateLong(date);
            long newTime = new Date().getTime();

            // Minutes elapsed since the given time. If parsing failed, callTime is 0, so the gap
            // is huge and the input is returned unchanged.
            long duration = (newTime - callTime) / 60000;

            // For example, 45 gives "45分钟前" and 150 gives "2小时前". A gap of 1500 falls in [1439,
            // 2878) and gives "昨天" plus the time part.
            if (duration < 60) {
                result = duration + "分钟前";
            } else if (duration >= 60 && duration < DAY) {
                result = (duration / 60) + "小时前";
            } else if (duration >= DAY && duration < (DAY * 2)) {
                // Index 11 is where the time starts in a yyyy-MM-dd HH:mm:ss string; shorter input
                // throws, is caught, and returns "".
                result = "昨天" + date.substring(11);
            } else if (duration >= (DAY * 2) && duration < (DAY * 3)) {
                result = "前天" + date.substring(11);
            } else if (duration >= (DAY * 3)) {
                result = date;
            } else {
                result = date;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String time2Date(long time, String formart) {
        // Zero is treated as "no time" and yields an empty string.
        if (time == 0) {
            return "";
        }
        Date d = new Date(time);

        // A null or empty pattern falls back to yyyy-MM-dd; any other pattern builds a new
        // formatter.
        SimpleDateFormat sf = TextUtils.isEmpty(formart) ? sDateFormat : new SimpleDateFormat(formart, Locale.getDefault());
        return sf.format(d);
    }

    @SuppressLint("SimpleDateFormat")
    public static String date2String(Date date, String formart) {
        // A null date means now, and an empty pattern means yyyy-MM-dd HH:mm:ss.
        if (date == null) date = new Date();
        SimpleDateFormat sf = TextUtils.isEmpty(formart) ? sDateAndTimeSecondFormat : new SimpleDateFormat(formart, Locale.getDefault());
        return sf.format(date);
    }

    public static int getVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // Same lookup as getVersionCode, but with a null-context check missing and -1 on
            // failure in place of its default.
            return -1;
        }
    }

    private static String queryAddressByPoi(final Context context, final double lat, final double lan, final String language, final TextView view) {
        // The thread is started and the method returns right away, so the address reaches the
        // caller only through the TextView.
        new Thread(new Runnable() {
            public void run() {
                String thislanguage;
                // "CN" is sent as the zh-Hans language tag; any other code is passed through as
                // given.
                if (language.equals("CN"))
                    thislanguage = "zh-Hans";
                else
                    thislanguage = language;
                String addressResult = WebUtils.httpPost(
                        String.format(QUERYADDRESS, lat, lan, thislanguage),
                        40);
                if (addressResult != null && addressResult.length() > 0) {
                    try {
                        JSONObject dataJson = new JSONObject(addressResult);
                        JSONArray array = dataJson.getJSONArray("results");
                        if (array.length() > 0) {
                            final JSONObject jsonObject = array.getJSONObject(0);
                            if (view != null) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setText(jsonObject.optString("formatted_address"));
                                    }
                                });
                            }
                            addressResult = jsonObject.optString("formatted_address");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // Returns the static field's current value, not this lookup's result.
        return addressResult;
    }

    private static String queryPushAddressByPoiInsertoSql(final Context context, final String lat, final String lan, final String language, final BaseAdapter handler, final List<PushMessageData> lists, final int position) {
        new Thread(new Runnable() {
            public void run() {
                String thislanguage;
                if (language.equals("CN"))
                    thislanguage = "zh-Hans";
                else
                    thislanguage = language;
                String addressResult = WebUtils
                        .httpPost(
                                String.format(
                                        QUERYADDRESS,
                                        lat, lan, thislanguage), 40);
                if (addressResult != null && addressResult.length() > 0) {
                    try {
                        JSONObject dataJson = new JSONObject(addressResult);
                        JSONArray array = dataJson.getJSONArray("results");
                        if (array.length() > 0) {
                            JSONObject jsonObject = array.getJSONObject(0);
                            addressResult = jsonObject.optString("formatted_address");
                            // The in-memory item is changed only when the database update reports
                            // a nonzero result.
                            if (DBAdapter.updateMessageAdress(context,
                                    addressResult, lists.get(position)) != 0 && lists.size() > position) {
                                lists.get(position).setAddress(addressResult);
                                Bundle b = new Bundle();
                                b.putInt("position", position);
                                // Redraws the list so the row shows the new address.
                                handler.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        return addressResult;
    }

    /**
     * Variant that also stores the remark: the item's message becomes the given message followed
     * by the address.
     */
    private static String queryPushAddressByPoiInsertoSql(final Context context, final String lat, final String lan, final String language, final BaseAdapter handler, final List<PushMessageData> lists, final int position, final String message) {
        new Thread(new Runnable() {
            public void run() {
                String thislanguage;
                if (language.equals("CN"))
                    thislanguage = "zh-Hans";
                else
                    thislanguage = language;
                String addressResult = WebUtils
                        .httpPost(
                                String.format(
                                        QUERYADDRESS,
                                        lat, lan, thislanguage), 40);
                if (addressResult != null && addressResult.length() > 0) {
                    try {
                        JSONObject dataJson = new JSONObject(addressResult);
                        JSONArray array = dataJson.getJSONArray("results");
                        if (array.length() > 0) {
                            JSONObject jsonObject = array.getJSONObject(0);
                            addressResult = jsonObject.optString("formatted_address");

                            // Writes both the message and the address through DBAdapter before the
                            // list item is touched.
                            if (DBAdapter.updateMessageAdressRemark(context, message,
                                    addressResult, lists.get(position)) != 0) {
                                lists.get(position).setAddress(addressResult);
                                lists.get(position).setMsg(message + addressResult);
                                Message m = new Message();
                                m.what = 1;
                                Bundle b = new Bundle();
                                b.putInt("position", position);
                                m.setData(b);
                                handler.notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        return addressResult;
    }

    /**
     * Variant that reports to a Handler instead of an adapter, for a single message item.
     */
    private static String queryPushAddressByPoiInsertoSql(final Context context,
                                                          final String lat, final String lan, final String language, final Handler handler, final PushMessageData data) {
        new Thread(new Runnable() {
            public void run() {
                String thislanguage;
                if (language.equals("CN"))
                    thislanguage = "zh-Hans";
                else
                    thislanguage = language;
                String addressResult = WebUtils
                        .httpPost(
                                String.format(
                                        QUERYADDRESS,
                                        lat, lan, thislanguage), 40);
                if (addressResult != null && addressResult.length() > 0) {
                    try {
                        JSONObject dataJson = new JSONObject(addressResult);
                        JSONArray array = dataJson.getJSONArray("results");
                        if (array.length() > 0) {
                            JSONObject jsonObject = array.getJSONObject(0);
                            addressResult = jsonObject.optString("formatted_address");

                            long result = DBAdapter.updateMessageAdress(context, addressResult, data);
                            Log.d("MessageAdapter", "更新本地数据" + result);
                            // A nonzero update result sends message what=1 with the address under
                            // "address"; a zero result sends nothing.
                            if (result != 0) {
                                data.setAddress(addressResult);
                                Bundle bundle = new Bundle();
                                bundle.putString("address", addressResult);

                                Message msg = new Message();
                                msg.what = 1;
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                                Log.d("MessageAdapter", "地址为：" + addressResult);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    handler.sendEmptyMessage(0);
            }
        }).start();

        return addressResult;
    }

    public static boolean checkPackage(Context context, String packageName) {
        boolean z = false;
        if (packageName == null || "".equals(packageName))
            return z;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            // A NameNotFoundException leaves the result false, so only a found package returns
            // true.
            if (info != null)
                z = true;
        } catch (NameNotFoundException e) {

        }
        return z;
    }

    /**
     * Both converters map null to ""; sending paths use respaceJtoA to turn "$" back into "@"
     * before the text goes out.
     */
    public static String respaceAtoJ(String achar) {//@-$
        return achar != null ? achar.replace("@", "$") : "";
    }

    public static String respaceJtoA(String jchar) {
        return jchar != null ? jchar.replace("$", "@") : "";
    }

    public static void setEditTextPhoneOrEmail(EditText view, int type) {
        // Type 1 gives numeric input with the phone hint; any other value gives text input with
        // the email hint.
        if (type == 1) { // is Phone
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
            view.setHint(R.string.register_first_step_title);
        } else {
            view.setInputType(InputType.TYPE_CLASS_TEXT);
            view.setHint(R.string.register_third_step_email);
        }
    }


    public static String Md5(String plainText) {
        String s;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes the same only
            // when devices share that charset.
            md.update(plainText.getBytes());
            byte b[] = md.digest();

            int i;

            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed; adding 256 maps -1 to 255 before hex conversion.
                if (i < 0)
                    i += 256;
                // Pads values below 16 to two hex digits, so the result is always 32 lowercase
                // characters.
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            s = buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    public static boolean between(String oneTime, String twoTime) {
        // Strips '-', whitespace and ':' and compares the digits as numbers, e.g. "12:30" vs
        // "09:15" gives 1230 >= 915, so true. Both strings need the same layout for the result to
        // follow time order.
        long olong = Long.valueOf(oneTime.replaceAll("[-\\s:]", ""));// 去掉 - 空格
        // : 号

        long tlong = Long.valueOf(twoTime.replaceAll("[-\\s:]", ""));

        return (olong >= tlong) ? true : false;
    }

    public static String getBeforeDate(String dateString, int beforeDays) throws ParseException {
        Date inputDate = sDateAndTimeSecondFormat.parse(dateString);
        Calendar cal = Calendar.getInstance();
        cal.setTime(inputDate);
        int inputDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        // Lenient Calendar carries a day-of-year below 1 into the previous year, so counts that
        // cross New Year still work.
        cal.set(Calendar.DAY_OF_YEAR, inputDayOfYear - beforeDays);
        return sDateAndTimeSecondFormat.format(cal.getTime());
    }

    public static String formatDate(Context context, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Midnight today; the millisecond field keeps the current value.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        long todayTime = cal.getTimeInMillis();
        // Minutes from the given time to today's midnight; a negative value means the time is
        // later than midnight, i.e. today.
        long timeDifference = (todayTime - time) / 1000 / 60;


        if (timeDifference < 0) {
            return context.getResources().getString(R.string.home_today) + sTimeMinuteFormat.format(new Date(time));
        } else if (timeDifference > 0 && timeDifference < 1440) {
            return context.getResources().getString(R.string.home_yestoday) + sTimeMinuteFormat.format(new Date(time));
        } else {
            return sDateAndTimeMinuteFormat.format(new Date(time));
        }
    }

    /**
     * 判断字符串是否是数字
     */
    public static boolean isNumeric(String str) {
        // The * quantifier lets the empty string count as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static Map<String, Object> getMapForJson(String jsonStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);

            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            // Only top-level keys are copied; nested objects and arrays stay JSONObject and
            // JSONArray values.
            Map<String, Object> valueMap = new HashMap<String, Object>();
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.get(key);
                valueMap.put(key, value);
            }

            return valueMap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the string isn't valid JSON.
        return null;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: at density 2.0, 10.3dp gives 20.6 +
        // 0.5 = 21.1, then 21.
        return (int) (dpValue * scale + 0.5f);
    }
}
