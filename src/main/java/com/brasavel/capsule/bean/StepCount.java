/*
 * Read-only step summary from the sport count endpoint. It pairs the step count with its goal,
 * distance and calories.
 */
package com.brasavel.capsule.bean;

/**
 * 计步统计
 */
public class StepCount {
    private int stepValue;//步数
    private int planValue;//目标步数
    private int distance;//距离(米)
    private double calory;//卡路里

    public int getStepValue() {
        return stepValue;
    }

    public int getPlanValue() {
        return planValue;
    }

    public int getDistance() {
        return distance;
    }

    public double getCalory() {
        return calory;
    }
}
