/*
 * Marker annotation with no elements, kept at runtime so reflection can see it, and allowed on
 * types, methods and fields.
 */
package com.lanteza.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
public @interface NoMBean
{
}
