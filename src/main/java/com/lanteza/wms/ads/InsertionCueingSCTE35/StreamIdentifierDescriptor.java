/*
 * Holds a descriptor with tag 0x52 whose single data byte is a component tag. It is read through
 * the Descriptor base and written back as a tag byte, a length byte and a data byte.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{

	public int componentTag;
	
	public StreamIdentifierDescriptor()
	{
		tag = 0x52;
		length = 1;
		componentTag = -1;
	}

	public StreamIdentifierDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// Masking with 0x00ff keeps the tag unsigned, so byte 0xc8 becomes 200 rather than -56.
		componentTag = 0x00ff & ((int)buffer.get());
	}

	@Override
	public void toBin(ByteBuffer buffer)
	{
		// identifier
		buffer.put((byte)0x52);
		// length
		buffer.put((byte)1);
		// data - 1 byte
		buffer.put((byte)(componentTag & 0xff));
	}
	
	@Override
	public int binarySize()
	{
		return 3;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace(180 - 168, ""), getShortClassName(), tag, componentTag);
	}
}
