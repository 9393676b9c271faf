/* Stand-in for xUtils 2's OnCompoundButtonCheckedChange (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method m(CompoundButton, boolean) that ViewUtils.inject sets as the checked-change
 * listener of every CompoundButton id listed.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnCompoundButtonCheckedChange {
    int[] value();
}
