/*
 * Subclass of FastIntBuffer that adds nothing and inherits all its behavior.
 */
package com.lanteza.util;

public class FastIntDirect extends FastIntBuffer
{
}
