package com.dalrira.news.anim;

import android.animation.AnimatorListenerAdapter;

/**
 * An AnimatorListener that does nothing; override only the callbacks you need.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
