package com.selvanix.music.uikit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a Lego view holder with the bean class it shows, or with the id that a
 * {@link com.selvanix.music.uikit.lego.LegoItem} names. ViewHolderMapper holds the same pairs as
 * tables, which the adapters read at run time.
 */
@Target(ElementType.TYPE)
public @interface LegoViewHolder {
    Class<?> bean() default Object.class;

    String id() default "";
}
