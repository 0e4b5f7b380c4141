/*
 * Parses one splice event from a command buffer, in stream byte order, for both insert and
 * schedule commands. isInsert chooses between a flagged splice time and a plain 4-byte time.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceEvent
{
	public int eventID = 0;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime;
	public Map<Integer, ComponentSpliceTime> componentSplices = new HashMap<Integer, ComponentSpliceTime>();

	public class ComponentSpliceTime
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;
		
		public ComponentSpliceTime(ByteBuffer buffer, boolean isInsert)
		{
			componentTag = buffer.get();
			if (isInsert)
				spliceTime = new SpliceTime(buffer);
			else
				spliceTime = new SpliceTime(buffer.getInt());
		}
	};

	public class BreakDuration
	{
		boolean autoReturn = false;
		long duration = 0;
		
		public BreakDuration(ByteBuffer buffer)
		{
			byte flags = buffer.get();
			// The top bit is auto-return and bit 0 is bit 32 of the duration. For example, flags
			// 0x81 followed by 0x00000010 give autoReturn true and duration 4294967312.
			autoReturn = (flags & 0x80) == 0x80;
			duration = ((long)(flags & 0x01)) << 32;
			duration += ((long)buffer.getInt());
		}
	};

	
	public BreakDuration breakDuration = null;
	public int programID = -1;
	public int availNum = 0;
	public int availsExpected = 0;
	
	
	public SpliceEvent(ByteBuffer buffer, boolean isInsert)
	{
		eventID = buffer.getInt();
		cancel = (buffer.get() & 0x80) == 0x80;
		// A cancelled event reads no more bytes and keeps every other field at its default.
		if (!cancel)
		{
			byte flags = buffer.get();
			outOfNetwork = (flags & 0x80) == 0x80;
			programSplice = (flags & 0x40) == 0x40;
			durationFlag = (flags & 0x20) == 0x20;
			
			if (isInsert)
			{
				this.spliceImmediate = (flags & 0x10) == 0x10;
				// An immediate splice carries no time, and a component splice keeps its times per
				// component.
				if (this.programSplice && !this.spliceImmediate)
					this.spliceTime = new SpliceTime(buffer);
			} else
			{
				if (this.programSplice)
					this.spliceTime = new SpliceTime(buffer.getInt());				
			}

			if (!this.programSplice)
			{
				int componentCount = buffer.get();
				for(int i=0; i<componentCount; i++)
				{
					ComponentSpliceTime comp = new ComponentSpliceTime(buffer, isInsert);
					// Keyed by component tag, so a repeated tag replaces the earlier entry.
					this.componentSplices.put(comp.componentTag, comp);
				}
			}
			
			if (durationFlag)
				this.breakDuration = new BreakDuration(buffer);

			this.programID = (int) buffer.getShort();
			this.availNum = (int)buffer.get();
			this.availsExpected = (int)buffer.get();
		}
	}
}
