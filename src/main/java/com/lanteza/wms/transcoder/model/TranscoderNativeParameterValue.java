/*
 * Typed value of a native transcoder setting. The data type selects which of the value fields
 * holds the value, and the others keep their defaults.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_LONG = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_LONGARRAY = 4;

	public int settingIndex = 0;
	public int dataType = DATATYPE_NONE;
	public long longValue = 0;
	public double doubleValue = 0.0;
	public String stringValue = null;
	public long[] longArrayValue = null;

	/**
	 * Returns null for the none or an unknown type, and the stored string, which may itself be
	 * null, for strings. Arrays are joined with commas and no spaces, such as "1,2,3", which the
	 * holder's parser reads back. A null array gives an empty string.
	 */
	public String valueToString()
	{
		switch (dataType)
		{
			case DATATYPE_LONG:
				return Long.toString(longValue);
			case DATATYPE_DOUBLE:
				return Double.toString(doubleValue);
			case DATATYPE_STRING:
				return stringValue;
			case DATATYPE_LONGARRAY:
			{
				StringBuffer sb = new StringBuffer();
				for (int i = 0; longArrayValue != null && i < longArrayValue.length; i++)
					sb.append(i == 0 ? "" : ",").append(longArrayValue[i]);
				return sb.toString();
			}
		}
		return null;
	}
}
