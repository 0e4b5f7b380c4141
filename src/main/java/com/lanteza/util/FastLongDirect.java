/*
 * Subclass of FastLongBuffer that adds nothing and inherits all its behavior.
 */
package com.lanteza.util;

public class FastLongDirect extends FastLongBuffer
{
}
