/*
 * Holds one alarm's id, name, time, on/off status and weekly repeat pattern, and orders alarms by
 * hour and minute of day so a list of them can be sorted. Setting the repeat expression also sets
 * the repeat flag. compareTo reads only alarmTimeStr, never the alarmTime millis.
 */
package com.brasavel.capsule.bean;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;

public class AlarmInfoBean implements Serializable, Comparable<AlarmInfoBean> {
    private long alarmId;
    private String alarmName;
    private long alarmTime;
    private String alarmTimeStr;
    private int repeatFlag;
    private String repeatExpression;
    private boolean status;

    public long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getAlarmTimeStr() {
        return alarmTimeStr;
    }

    public void setAlarmTimeStr(String alarmTimeStr) {
        this.alarmTimeStr = alarmTimeStr;
    }

    public int getRepeatFlag() {
        return repeatFlag;
    }

    public void setRepeatFlag(int repeatFlag) {
        this.repeatFlag = repeatFlag;
    }


    public String getRepeatExpression() {
        return repeatExpression;
    }

    /**
     * repeatFlag is derived here, so any value set earlier through setRepeatFlag is overwritten.
     * Only the exact string "0000000" gives 0; null, an empty string or any other text gives 1.
     */
    public void setRepeatExpression(String repeatExpression) {
        this.repeatExpression = repeatExpression;
        // no weekday selected means a one-time alarm
        if ("0000000".equals(this.repeatExpression)) {
            setRepeatFlag(0);
        } else {
            setRepeatFlag(1);
        }

    }


    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Both times are set on one Calendar, which keeps today's date and the current seconds and
     * milliseconds, so only hours and minutes differ. For example, "07:30" against "18:05"
     * compares 7:30 with 18:05 and gives a negative result. alarmTimeStr on both beans must be
     * "hour:minute" with a colon: null, a missing colon or non-digits throw. A null argument
     * returns 0.
     */
    @Override
    public int compareTo(@NonNull AlarmInfoBean another) {
        int result = 0;
        if (another != null) {

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(getAlarmTimeStr().split(":")[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(getAlarmTimeStr().split(":")[1]));
            long temp1 = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(another.getAlarmTimeStr().split(":")[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(another.getAlarmTimeStr().split(":")[1]));
            long temp2 = calendar.getTimeInMillis();
            result = Long.valueOf(temp1).compareTo(temp2);
        }
        return result;
    }

    @Override
    public String toString() {
        return "AlarmInfoBean{" +
                "alarmId=" + alarmId +
                ", alarmName='" + alarmName + '\'' +
                ", alarmTime=" + alarmTime +
                ", alarmTimeStr='" + alarmTimeStr + '\'' +
                ", repeatFlag=" + repeatFlag +
                ", repeatExpression='" + repeatExpression + '\'' +
                ", status=" + status +
                '}';
    }
}
