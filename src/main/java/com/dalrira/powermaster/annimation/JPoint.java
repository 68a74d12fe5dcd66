package com.dalrira.powermaster.annimation;

/**
 * A point on the ring around the heat source: where it starts and the ratios by which it moves
 * along its ray from the center.
 */
public class JPoint {
    public float x;
    public float y;
    public float startx;
    public float starty;
    public float startRatio;
    public float endRatio;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
