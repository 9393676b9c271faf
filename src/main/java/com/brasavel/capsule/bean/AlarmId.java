/*
 * Result holder for the id of a newly created alarm.
 */
package com.brasavel.capsule.bean;

/**
 * 新建闹钟返回的闹钟id
 */
public class AlarmId {
    /**
     * There is no setter, so the value is only filled by reflection-based parsing.
     */
    private long alarmId;

    public long getAlarmId() {
        return alarmId;
    }
}
