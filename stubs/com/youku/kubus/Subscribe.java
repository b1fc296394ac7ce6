package com.youku.kubus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the player event bus SDK: marks a one-argument method (an Event) that receives the
 * listed event types. A higher priority is called first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    String[] eventType();

    int priority() default 0;

    ThreadMode threadMode() default ThreadMode.POSTING;
}
