/*
 * Marks a class with a required string name that stays available to reflection at runtime.
 */
package com.solnono.android.mobmon.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 * Represents node in xml
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface Command {
	String value();
}
