package com.dalrira.news.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member whose name must stay as written (public SDK surface).
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepSource {
}
