package com.youku.kubus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the player event bus SDK: marks a class loaded by name, kept by the shrinker.
 */
@Retention(RetentionPolicy.CLASS)
public @interface NoProguard {
}
