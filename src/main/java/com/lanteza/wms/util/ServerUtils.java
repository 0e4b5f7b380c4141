/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.lanteza.wms.util;

public class ServerUtils
{
}
