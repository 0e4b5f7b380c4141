/*
 * Mutable long box that lets a callee hand a long value back through a parameter.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;
}
