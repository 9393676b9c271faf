/*
 * A holder's timetable with one list of lesson names per weekday.
 */
package com.brasavel.capsule.bean;

import java.util.List;

/**
 * 课程表，w1~w5 为周一到周五每天的课程
 */
public class Curriculum {
    private long holderId;
    /**
     * A weekday that is absent from the server data stays null, not empty.
     */
    private List<String> w1;
    private List<String> w2;
    private List<String> w3;
    private List<String> w4;
    private List<String> w5;

    public long getHolderId() {
        return holderId;
    }

    public List<String> getW1() {
        return w1;
    }

    public List<String> getW2() {
        return w2;
    }

    public List<String> getW3() {
        return w3;
    }

    public List<String> getW4() {
        return w4;
    }

    public List<String> getW5() {
        return w5;
    }
}
