/*
 * Static constants naming the server and a version prefix, plus the static map sinfo shared by
 * every user of this class.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String p = productName;
	public static final String versionPrefix = "LMS";

	public static final Map sinfo = new HashMap();
}
