/*
 * Demultiplexes a transport stream. Incoming bytes are buffered, cut into 188-byte packets at sync
 * bytes, and each packet is handed to the processor registered for its PID. Packets whose PID has
 * no processor are dropped. The start* methods register processors or table assemblers, which get
 * this object and the current listener. listen() must therefore be called before them, because
 * each keeps the listener it was given. Per-program PMT assemblers are kept by program number so
 * they can be stopped later.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.HashMap;
import java.util.Map;

// MPEG-2 multi program transport stream: splits 188 byte packets and hands each to the processor of its PID
public class MPEG2MPTS
{
	public static final int PACKET_SIZE = 188;
	public static final int SYNC_BYTE = 0x47;

	/**
	 * One processor per PID. Registering a PID again replaces its processor.
	 */
	private Map<Integer, IMPEG2PacketProcessor> processors = new HashMap<Integer, IMPEG2PacketProcessor>();
	private Map<Integer, MPEG2PMTAssembler> pmtAssemblers = new HashMap<Integer, MPEG2PMTAssembler>();
	private MPEG2PATAssembler patAssembler = null;
	private IMPEG2StreamListener listener = null;
	private MPEG2MPTSBuffer buffer = new MPEG2MPTSBuffer();
	private int pcrPID = -1;

	public void listen(IMPEG2StreamListener listener)
	{
		this.listener = listener;
	}

	public void startStream(int pid, IMPEG2PacketProcessor processor)
	{
		processors.put(pid, processor);
	}

	public void stopStream(int pid)
	{
		processors.remove(pid);
	}

	public void startStreamPAT()
	{
		patAssembler = new MPEG2PATAssembler();
		patAssembler.monitorStart(listener, this);
	}

	/**
	 * Reuses the assembler already kept for this program number, so restarting a program does not
	 * create a second one.
	 */
	public void startStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.get(programEntry.programNo);
		if (pmtAssembler == null)
		{
			pmtAssembler = new MPEG2PMTAssembler();
			pmtAssemblers.put(programEntry.programNo, pmtAssembler);
		}
		pmtAssembler.monitorStart(programEntry, listener, this);
	}

	/**
	 * Stops and forgets the program's assembler. An unknown program number does nothing.
	 */
	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(programEntry.programNo);
		if (pmtAssembler != null)
			pmtAssembler.monitorStop();
	}

	public void startStreamVideo(int pid, int codec)
	{
		MPEG2VideoPacketProcessor processor = new MPEG2VideoPacketProcessor(pid, listener);
		processor.setCodec(codec);
		startStream(pid, processor);
	}

	public void startStreamAudio(int pid, int codec)
	{
		// The anonymous subclass forwards each PES payload to audioAvailable, together with the
		// packet it is currently handling.
		MPEG2PESPacketProcessor processor = new MPEG2PESPacketProcessor()
		{
			@Override
			public void handlePESData(int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
			{
				listener.audioAvailable(currentPacket, payloadLen, pesHeader);
			}
		};
		processor.PID = pid;
		processor.listener = listener;
		processor.setCodec(codec);
		startStream(pid, processor);
	}

	public void startStreamSCTE(int pid)
	{
		// This class keeps no reference to the SIT assembler, so stopStream on the PID is the only
		// way to detach it here.
		new SITAssembler().monitorStart(pid, listener, this);
	}

	public void setPCRPid(int pcrPID)
	{
		this.pcrPID = pcrPID;
	}

	public int getPCRPid()
	{
		return pcrPID;
	}

	/**
	 * Handles any number of complete packets in one call. A partial packet at the end waits in the
	 * buffer until the next call. A processor's IOException stops the loop and leaves later
	 * packets buffered.
	 */
	public void processNewBuffer(byte[] data, int offset, int len) throws IOException
	{
		buffer.append(data, offset, len);
		MPEG2MPTSBuffer.MPEG2Packet packet;
		while ((packet = buffer.nextPacket()) != null)
		{
			IMPEG2PacketProcessor processor = processors.get(packet.PID);
			if (processor != null)
				processor.processMpeg2Packet(packet);
		}
	}

	/**
	 * A growable byte window between start and end, with the unread bytes always at
	 * data[start..end).
	 */
	public static class MPEG2MPTSBuffer
	{
		private byte[] data = new byte[PACKET_SIZE * 8];
		private int start = 0;
		private int end = 0;

		public void append(byte[] src, int offset, int len)
		{
			// When the tail has no room, the unread bytes are first moved to the front. The array
			// only grows if they still don't fit. For example, with capacity 1504, start 1400, end
			// 1500 and 200 new bytes, the 100 unread bytes move to 0 and end becomes 300.
			if (end + len > data.length)
			{
				byte[] newData = data;
				// Grows to at least double, or to exactly the needed size if that is larger.
				if (end - start + len > data.length)
					newData = new byte[Math.max(data.length * 2, end - start + len)];
				System.arraycopy(data, start, newData, 0, end - start);
				end -= start;
				start = 0;
				data = newData;
			}
			System.arraycopy(src, offset, data, end, len);
			end += len;
		}

		/**
		 * Any bytes before the next sync byte are discarded for good. The packet is then taken
		 * from that sync byte without checking the following packet's alignment.
		 */
		public MPEG2Packet nextPacket()
		{
			while (start < end && (data[start] & 0xFF) != SYNC_BYTE)
				start++;
			// Fewer than 188 bytes from the sync byte means a partial packet, kept for the next
			// call.
			if (end - start < PACKET_SIZE)
				return null;
			MPEG2Packet packet = new MPEG2Packet(data, start);
			start += PACKET_SIZE;
			return packet;
		}

		/**
		 * One packet, parsed from its 4-byte header, with a read cursor over the rest. The cursor
		 * never moves past 188.
		 */
		public static class MPEG2Packet
		{
			public int PID = -1;
			public boolean PUSI = false;
			public boolean transportError = false;
			public boolean priority = false;
			public int scramblingControl = 0;
			public int adaptationFieldControl = 0;
			public int continuityCounter = -1;

			private byte[] packet = new byte[PACKET_SIZE];
			/**
			 * The cursor starts just after the 4-byte header. mark starts there too, so
			 * payloadReset with no payloadMark returns to the header's end.
			 */
			private int pos = 4;
			private int mark = 4;

			public MPEG2Packet(byte[] data, int offset)
			{
				// The packet is copied, so later compaction or growth of the shared buffer cannot
				// change it.
				System.arraycopy(data, offset, packet, 0, PACKET_SIZE);
				transportError = (packet[1] & 0x80) != 0;
				PUSI = (packet[1] & 0x40) != 0;
				priority = (packet[1] & 0x20) != 0;
				// The PID is 13 bits: the low 5 bits of byte 1 followed by byte 2. For example,
				// 0x41 0x00 gives 0x100.
				PID = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
				scramblingControl = (packet[3] >> 6) & 0x03;
				adaptationFieldControl = (packet[3] >> 4) & 0x03;
				continuityCounter = packet[3] & 0x0F;
			}

			/**
			 * Reads the length byte at the cursor and parses that many following bytes as the
			 * adaptation field. It has to be called while the cursor is at that length byte,
			 * before any payload reads.
			 */
			public AdaptationField adaptationFieldRead()
			{
				int len = payloadRead();
				// A length larger than the packet is capped to the bytes left, so a bad length
				// cannot read past 188.
				len = Math.min(len, payloadAvailable());
				AdaptationField adaptationField = new AdaptationField(packet, pos, len);
				pos += len;
				return adaptationField;
			}

			public int payloadAvailable()
			{
				return PACKET_SIZE - pos;
			}

			/**
			 * Throws BufferUnderflowException at the end of the packet instead of returning a
			 * marker value.
			 */
			public int payloadRead()
			{
				if (pos >= PACKET_SIZE)
					throw new BufferUnderflowException();
				return packet[pos++] & 0xFF;
			}

			/**
			 * Returns how many bytes were actually copied, which is fewer than requested near the
			 * end of the packet.
			 */
			public int payloadRead(byte[] dest, int offset, int len)
			{
				len = Math.min(len, payloadAvailable());
				System.arraycopy(packet, pos, dest, offset, len);
				pos += len;
				return len;
			}

			/**
			 * Reads len bytes big-endian and masks them. For example, len 2 with bytes 0xE1 0x00
			 * and mask 0x1FFF gives 0x0100.
			 */
			public int payloadReadInt(int len, int mask)
			{
				int value = 0;
				for (int i = 0; i < len; i++)
					value = (value << 8) | payloadRead();
				return value & mask;
			}

			/**
			 * Clamps at the packet end instead of throwing.
			 */
			public void payloadSkip(int len)
			{
				pos = Math.min(PACKET_SIZE, pos + len);
			}

			/**
			 * payloadMark and payloadReset let a parser read ahead and then rewind to the marked
			 * spot.
			 */
			public void payloadMark()
			{
				mark = pos;
			}

			public void payloadReset()
			{
				pos = mark;
			}
		}
	}
}
