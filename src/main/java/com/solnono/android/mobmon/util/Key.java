/*
 * Marks a field with a preference key name that reflection can read at runtime.
 */
package com.solnono.android.mobmon.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 * Represents key in preferences
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface Key {
	// When value() still equals this marker, PersistenceUtil uses the field name as the key.
	String DEFAULT = "[##DEFAULT]";
	String value() default DEFAULT;
}
