// Stands in for the network library's CharsetUtil (org.apache.mina.util.CharsetUtil).
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
