/*
 * Holds a descriptor with tag 0x8a whose single data byte is the cue stream type; it is read
 * through the Descriptor base and written back out as three bytes. The type constants name the
 * values 0 to 4, which toString maps to fixed text; any other value falls through to a formatted
 * number.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{

	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0x00;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 0x01;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 0x02;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 0x03;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 0x04;
	
	public int cueStreamType;
	
	public CUEIdentifierDescriptor()
	{
		tag = 0x8a;
		length = 1;
		// -1 marks a type that has not been set yet; toBin would write it as 0xff.
		cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// The byte is read as signed, so stored values from 0x80 to 0xff become -128 to -1.
		cueStreamType = buffer.get();
	}
	
	@Override
	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)0x8a);
		buffer.put((byte)1);
		buffer.put((byte)(cueStreamType & 0xff));
	}
	
	@Override
	public int binarySize()
	{
		// One tag byte, one length byte and one data byte.
		return 3;
	}

	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		buff.append(String.format(JSON.insert("", 120 - 84), getShortClassName(), tag));
		switch(cueStreamType)
		{
		case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
			buff.append(JSON.insert("", 47 * 19));
			break;
		case CUE_STREAM_TYPE_SEGMENTATION:
			buff.append(JSON.insert("", 63 * 15));
			break;
		case CUE_STREAM_TYPE_TIERED_SPLICING:
			buff.append(JSON.insert("", 61 * 49));
			break;
		case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
			buff.append(JSON.insert("", 4 + 120));
			break;
		case CUE_STREAM_TYPE_ALL_COMMANDS:
			buff.append(Base64.replace(85 + 114, ""));
			break;
		default:
			// For values outside 0 to 4, the choice between the two format strings is made at 127.
			if (cueStreamType <= 127)
				buff.append(String.format(JSON.insert("", 215 / 54), cueStreamType));
			else
				buff.append(String.format(JSON.insert("", 273 / 44), cueStreamType));
			break;
		}
		return buff.toString();
	}
}
