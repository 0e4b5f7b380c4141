/*
 * Describes one native transcoder setting: its index and data type (from the base class), name,
 * group, description, native type and, for arrays, the required length. It turns a text value into
 * a typed parameter value for that setting.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	public int dataArrLength = 0;

	/**
	 * Returns null when the text cannot be parsed as the setting's type, when the type is none or
	 * unknown, or when an array has the wrong number of elements. The value must be non-null.
	 */
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		try
		{
			// The number cases parse the trimmed text, so an empty string fails parsing and
			// returns null.
			String str = value.trim();
			switch (dataType)
			{
				case DATATYPE_LONG:
					paramValue.longValue = Long.parseLong(str);
					break;
				case DATATYPE_DOUBLE:
					paramValue.doubleValue = Double.parseDouble(str);
					break;
				case DATATYPE_STRING:
					// String settings keep the text as given, with no trimming.
					paramValue.stringValue = value;
					break;
				case DATATYPE_LONGARRAY:
				{
					String[] parts = str.split(",");
					// A dataArrLength of 0 accepts any count. Example: with length 3, "1, 2,3"
					// parses to [1, 2, 3] and "1,2" returns null.
					if (dataArrLength > 0 && parts.length != dataArrLength)
						return null;
					paramValue.longArrayValue = new long[parts.length];
					for (int i = 0; i < parts.length; i++)
						paramValue.longArrayValue[i] = Long.parseLong(parts[i].trim());
					break;
				}
				default:
					return null;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return paramValue;
	}

	public String dataTypeToString()
	{
		switch (dataType)
		{
			case DATATYPE_LONG:
				return "long";
			case DATATYPE_DOUBLE:
				return "double";
			case DATATYPE_STRING:
				return "string";
			case DATATYPE_LONGARRAY:
				// Example: an array setting of length 3 reads "long[3]".
				return "long[" + dataArrLength + "]";
		}
		return "none";
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}
}
