package com.solnono.android.mobmon.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 * Represents attribute in xml, 
 * but if it not defined in xml, it can be used as default value
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface Attr {
	// Marker meaning no name was given; code reading the annotation compares value() against it.
	String DEFAULT = "[##DEFAULT]";
	String value() default DEFAULT;
}
