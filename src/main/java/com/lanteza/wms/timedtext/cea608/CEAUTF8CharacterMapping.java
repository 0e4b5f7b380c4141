/*
 * An immutable pair; charUTF8ToCAE608 matches on the UTF-8 value and emits the device value, as
 * two bytes when it exceeds 0xFF.
 */
package com.lanteza.wms.timedtext.cea608;

// a character of the caption device (a byte, or a byte pair for special characters) and the UTF-8 character it shows
public class CEAUTF8CharacterMapping
{
	private Character deviceValue = null;
	private Character utf8Value = null;

	public CEAUTF8CharacterMapping(Character deviceValue, Character utf8Value)
	{
		this.deviceValue = deviceValue;
		this.utf8Value = utf8Value;
	}

	public Character getDeviceValue()
	{
		return deviceValue;
	}

	public Character getUTF8Value()
	{
		return utf8Value;
	}

	@Override
	public String toString()
	{
		// Both values must be non-null here, or unboxing throws.
		return String.format("CEAUTF8CharacterMapping[device:0x%04x utf8:0x%04x]", (int)deviceValue.charValue(), (int)utf8Value.charValue());
	}
}
