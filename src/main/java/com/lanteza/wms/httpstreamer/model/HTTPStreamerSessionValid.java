/*
 * A pair of flags, active and validated, both false until set.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerSessionValid
{
	public boolean isActive = false;
	public boolean isValidated = false;
}
