/* Stand-in for xUtils 2's Id (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The primary key field of a DbUtils table, stored under its field name. An int or long id is
 * auto-increment: inserts leave it to SQLite.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
