package com.dalrira.news.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that must be kept as it is.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepClass {
}
