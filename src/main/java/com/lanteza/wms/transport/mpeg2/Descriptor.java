/*
 * Base type for PSI descriptors, with a factory that dispatches on the tag byte. decodeDescriptor
 * peeks at the tag without moving the buffer and lets the chosen subclass read tag, length and
 * body. It then hands a fresh buffer over just the body to decodeDescriptorData, which subclasses
 * override to parse their own fields. toBin writes the descriptor back in the same tag, length,
 * data layout.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;

import java.nio.ByteBuffer;

// A descriptor of a program or elementary stream in the PSI tables: tag, length and data
public class Descriptor
{
	public int tag = -1;
	public int length = 0;
	public byte[] data = null;

	public Descriptor()
	{
	}

	/**
	 * Consumes 2 header bytes plus the body. The body is capped to what remains in the buffer, so
	 * a truncated descriptor keeps fewer bytes than its length field says.
	 */
	public Descriptor(ByteBuffer buffer)
	{
		tag = buffer.get() & 0xFF;
		length = buffer.get() & 0xFF;
		data = new byte[Math.min(length, buffer.remaining())];
		buffer.get(data);
	}

	public static Descriptor decodeDescriptor(ByteBuffer buffer)
	{
		// An absolute get, so the buffer position is unchanged and the subclass constructor reads
		// the tag itself.
		int tag = buffer.get(buffer.position()) & 0xFF;
		Descriptor descriptor;
		switch (tag)
		{
		case 0x02:
			descriptor = new VideoStreamDescriptor(buffer);
			break;
		case 0x05:
			descriptor = new RegistrationDescriptor(buffer);
			break;
		case 0x0A:
			descriptor = new LanguageDescriptor(buffer);
			break;
		case 0x52:
			descriptor = new StreamIdentifierDescriptor(buffer);
			break;
		case 0x8A:
			descriptor = new CUEIdentifierDescriptor(buffer);
			break;
		default:
			descriptor = new Descriptor(buffer);
			break;
		}
		// data must be set by the constructor, since wrapping a null array throws.
		descriptor.decodeDescriptorData(ByteBuffer.wrap(descriptor.data));
		return descriptor;
	}

	public void decodeDescriptorData(ByteBuffer buffer)
	{
	}

	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)tag);
		// The length written is the actual data size, not the stored length field, so a truncated
		// descriptor is written with its shorter length.
		buffer.put((byte)(binarySize() - 2));
		if (data != null)
			buffer.put(data);
	}

	public int binarySize()
	{
		return 2 + (data == null ? 0 : data.length);
	}

	public String getShortClassName()
	{
		return getClass().getSimpleName();
	}

	public String toString()
	{
		return getShortClassName() + " tag=" + tag + " length=" + length;
	}
}
