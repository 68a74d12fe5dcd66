package com.dalrira.powermaster.annimation;

/**
 * The line y = k * x + b.
 */
public class Line {
    public float k;
    public float b;
}
