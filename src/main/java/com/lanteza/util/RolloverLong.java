/*
 * Extends a counter that wraps at a given bit width into a long that keeps growing across wraps.
 */
package com.lanteza.util;

public class RolloverLong
{
	private int bits = 32;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		// bits 32 gives 0xFFFFFFFF.
		this.mask = (1L << bits) - 1;
	}

	public void set(long newValue)
	{
		newValue &= mask;
		if (!isSet)
		{
			value = newValue;
			isSet = true;
			return;
		}

		long high = value & ~mask;
		long low = value & mask;
		long half = 1L << (bits - 1);

		// A drop of more than half the range counts as a forward wrap: with bits 32, value
		// 0xFFFFFFF0 then set(0x10) adds 2^32, giving 0x100000010; an equally large rise steps
		// back one wrap once one has been counted.
		if (newValue < low && (low - newValue) > half)
			high += (1L << bits);
		else if (newValue > low && (newValue - low) > half && high > 0)
			high -= (1L << bits);

		value = high | newValue;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		this.value = (highBits & ~mask) | (value & mask);
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
