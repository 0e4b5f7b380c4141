/*
 * Exercises the MPEG-2 transport stream demultiplexer and its table and descriptor parsers using
 * hand-built packets. Helper methods assemble 188-byte TS packets, PSI sections and PES packets. A
 * Listener records what the demultiplexer reports and, as the PAT and PMT arrive, asks it to
 * follow the announced PMT and stream PIDs, so discovery chains from one table to the next. Tests
 * push split, misaligned or multi-section input through processNewBuffer and check the recorded
 * events, PTS and payload bytes; other tests parse SCTE-35 sections and descriptors directly.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceEvent;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInsertCommand;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MPEG2MPTSTest
{
	/**
	 * Byte 0 is the sync byte 0x47. Byte 1 holds the start indicator 0x40 and the top PID bits,
	 * and byte 2 the low PID byte. Byte 3 is 0x10 (payload only) plus the continuity counter.
	 * Bytes after the payload stay 0xFF; for PID 0x101, bytes 1 and 2 are both 0x01. The payload
	 * must fit in 184 bytes.
	 */
	static byte[] tsPacket(int pid, boolean pusi, int cc, byte[] payload)
	{
		byte[] packet = new byte[188];
		Arrays.fill(packet, (byte)0xFF);
		packet[0] = 0x47;
		packet[1] = (byte)((pusi ? 0x40 : 0) | (pid >> 8));
		packet[2] = (byte)pid;
		packet[3] = (byte)(0x10 | cc);
		System.arraycopy(payload, 0, packet, 4, payload.length);
		return packet;
	}

	/**
	 * Builds a section behind a zero pointer field: table ID, a 12-bit length behind the 0xB0
	 * flags, the extension, version byte 0xC1, section numbers 0 and 0, the body, then four zero
	 * CRC bytes. The length counts the five bytes after it, the body and the CRC, so a 4-byte PAT
	 * body gives 13.
	 */
	static byte[] section(int tableId, int extension, byte[] body)
	{
		int sectionLength = 5 + body.length + 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(tableId);
		out.write(0xB0 | (sectionLength >> 8));
		out.write(sectionLength);
		out.write(extension >> 8);
		out.write(extension);
		out.write(0xC1);
		out.write(0);
		out.write(0);
		out.writeBytes(body);
		out.writeBytes(new byte[4]);
		return out.toByteArray();
	}

	/**
	 * Builds a video PES (stream ID 0xE0) with packet length 0, flags 0x80 0x80 marking a PTS only
	 * and a header length of 5, followed by the 33-bit PTS split over five bytes with marker bits;
	 * 90000 becomes 0x21, 0x00, 0x05, 0xBF, 0x21.
	 */
	static byte[] pes(long pts, byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[]{0, 0, 1, (byte)0xE0, 0, 0, (byte)0x80, (byte)0x80, 5});
		out.write((int)(0x21 | ((pts >> 29) & 0x0E)));
		out.write((int)(pts >> 22));
		out.write((int)(((pts >> 14) & 0xFE) | 1));
		out.write((int)(pts >> 7));
		out.write((int)(((pts << 1) & 0xFE) | 1));
		out.writeBytes(data);
		return out.toByteArray();
	}

	/**
	 * Records the PAT and PMT entries as text and keeps the last PTS, video payload and splice
	 * table; mpts must be set before a PAT or PMT arrives, because those callbacks call back into
	 * it.
	 */
	class Listener implements IMPEG2StreamListener
	{
		MPEG2MPTS mpts;
		List<String> events = new ArrayList<String>();
		long pts = -1;
		byte[] videoData = null;
		SpliceInformationTable sit = null;

		public void patAvailable(ProgramAssociationTable pat)
		{
			for (ProgramAssociationTable.ProgramEntry entry : pat.programs.values())
			{
				events.add("pat " + entry.programNo + " " + entry.pmtPID);
				// Following each announced PMT PID is what lets the demultiplexer parse the PMT
				// packets that come next.
				mpts.startStreamPMT(entry);
			}
		}

		public void pmtAvailable(ProgramMapTable pmt)
		{
			for (ProgramMapTable.StreamInfo stream : pmt.streams.values())
			{
				events.add("pmt " + stream.streamType + " " + stream.PID);
				// Every listed stream is followed as video, whatever its stream type.
				mpts.startStreamVideo(stream.PID, 7);
			}
		}

		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHdr)
		{
			// The PTS is kept only when a PES header arrives with this payload; payloadRead copies
			// payloadLen bytes out of the packet.
			if (pesHdr != null)
				pts = pesHdr.PTS;
			videoData = new byte[payloadLen];
			packet.payloadRead(videoData, 0, payloadLen);
		}

		public void sitAvailable(SpliceInformationTable sit)
		{
			this.sit = sit;
		}

		public void adaptationFieldAvailable(AdaptationField adaptationField) {}
		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHdr) {}
		public boolean logThrottleDoLog() { return false; }
		public void logError(String msg) {}
		public void logWarn(String msg) {}
		public void logInfo(String msg) {}
		public void logDebug(String msg) {}
	}

	@Test
	public void demultiplexesPatPmtAndPes() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		listener.mpts = mpts;
		mpts.listen(listener);
		mpts.startStreamPAT();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Three leading junk bytes put the first sync byte out of alignment.
		stream.writeBytes(new byte[]{1, 2, 3});
		// PAT body: program 1 on PID 0xE100 masked to 13 bits, which gives 0x100, that is 256.
		stream.writeBytes(tsPacket(0, true, 0, section(0, 1, new byte[]{0, 1, (byte)0xE1, 0x00})));
		// PMT body: PCR PID 257, no program info, then one stream of type 0x1B (27) on PID 257
		// with no descriptors.
		stream.writeBytes(tsPacket(0x100, true, 0, section(2, 1, new byte[]{(byte)0xE1, 0x01, (byte)0xF0, 0, 0x1B, (byte)0xE1, 0x01, (byte)0xF0, 0})));
		byte[] nal = new byte[]{0, 0, 0, 1, 0x65, 0x11, 0x22};
		byte[] video = tsPacket(0x101, true, 0, pes(90000, nal));
		stream.writeBytes(video);
		byte[] all = stream.toByteArray();

		// The split at byte 100 falls inside the PAT packet, which spans bytes 3 to 190, so
		// parsing has to carry across both calls.
		mpts.processNewBuffer(all, 0, 100);
		mpts.processNewBuffer(all, 100, all.length - 100);

		assertEquals(Arrays.asList("pat 1 256", "pmt 27 257"), listener.events);
		assertEquals(90000, listener.pts);
		// Only the NAL prefix is compared, because with a PES length of 0 the payload runs on into
		// the packet's 0xFF fill.
		assertArrayEquals(nal, Arrays.copyOf(listener.videoData, nal.length));
	}

	@Test
	public void sectionEndingInTheNextPacketWaitsForItsLastBytes() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		listener.mpts = mpts;
		mpts.listen(listener);
		mpts.startStreamPAT();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(new byte[]{(byte)0xE1, 0x01, (byte)0xF0, 0});
		for (int i = 0; i < 34; i++)
			body.writeBytes(new byte[]{0x1B, (byte)0xE1, (byte)(2 + i), (byte)0xF0, 0});
		// The body is 4 + 34 × 5 = 174 bytes, so the section with pointer field is 1 + 3 + 5 + 174
		// + 4 = 187 bytes, too large for one 184-byte payload.
		byte[] pmt = section(2, 1, body.toByteArray());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.writeBytes(tsPacket(0, true, 0, section(0, 1, new byte[]{0, 1, (byte)0xE1, 0x00})));
		stream.writeBytes(tsPacket(0x100, true, 0, Arrays.copyOf(pmt, 184)));
		// The continuation has no start indicator, uses counter 1 and carries the last 3 bytes.
		stream.writeBytes(tsPacket(0x100, false, 1, Arrays.copyOfRange(pmt, 184, pmt.length)));
		mpts.processNewBuffer(stream.toByteArray(), 0, stream.size());
		// One PAT event plus 34 PMT stream events shows that the section was read with its final
		// bytes.
		assertEquals(35, listener.events.size());
	}

	@Test
	public void pesHeaderStuffingIsNotPayload() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamVideo(0x101, 7);
		// The PES header has no PTS flags but a header length of 2, filled by two 0xFF stuffing
		// bytes; the payload starts right after them.
		byte[] pes = {0, 0, 1, (byte)0xE0, 0, 0, (byte)0x80, 0, 2, (byte)0xFF, (byte)0xFF, 0, 0, 1, 0x65};
		byte[] packet = tsPacket(0x101, true, 0, pes);
		mpts.processNewBuffer(packet, 0, packet.length);
		assertArrayEquals(new byte[]{0, 0, 1, 0x65}, Arrays.copyOf(listener.videoData, 4));
	}

	@Test
	public void patStopKeepsTheStreamForTheOtherListener() throws Exception
	{
		Listener first = new Listener(), second = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		MPEG2PATAssembler assembler = new MPEG2PATAssembler();
		assembler.monitorStart(first, mpts);
		assembler.monitorStart(second, mpts);
		assembler.monitorStop(first);
		byte[] packet = tsPacket(0, true, 0, section(0, 1, new byte[]{0, 1, (byte)0xE1, 0x00}));
		// The second listener gets mpts only here, because its patAvailable calls startStreamPMT
		// on it.
		second.mpts = mpts;
		mpts.processNewBuffer(packet, 0, packet.length);
		assertEquals(Arrays.asList("pat 1 256"), second.events);
		assembler.monitorStop(second);
	}

	@Test
	public void startCodeAfterAnExtraZeroIsFound() throws Exception
	{
		MPEG2PESPacket packet = new MPEG2PESPacket();
		packet.addFragment(new com.lanteza.util.PacketFragment(new byte[]{0, 0, 1, (byte)0xB3, 7, 0, 0, 0, 1, 0, 8, 0, 0, 1, (byte)0xB5, 9, 0, 0, 1, 0, 6}));
		java.util.Map<Integer, java.nio.ByteBuffer> headers = packet.findPESHeaders();
		// Entries are keyed by the byte after each start code; the 0xB3 header runs 6 bytes, and
		// the entry under 0 holds the last start code through to the end.
		assertEquals(Arrays.asList(0xB3, 0), new ArrayList<Integer>(headers.keySet()));
		assertEquals(6, headers.get(0xB3).remaining());
		assertEquals(java.nio.ByteBuffer.wrap(new byte[]{0, 0, 1, 0, 6}), headers.get(0));

		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamVideo(0x101, 7);
		byte[] ts = tsPacket(0x101, true, 0, pes(90000, new byte[]{0, 0, 1, 0x65}));
		// Shifting the payload one byte right and writing a zero at offset 4 makes the PES begin 0
		// 0 0 1; the packet's last byte is lost off the end.
		System.arraycopy(ts, 4, ts, 5, 183);
		ts[4] = 0;
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(90000, listener.pts);
	}

	@Test
	public void spliceInformationSectionReachesTheListener() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamSCTE(0x1F0);
		// Pointer 0, table ID 0xFC, section length 16, protocol 0, encrypted bit clear, then a PTS
		// adjustment of 0x15F90 = 90000 and CW index 0xFF.
		byte[] sit = {0, (byte)0xFC, 0x30, 16, 0, 0, 0, 1, 0x5F, (byte)0x90, (byte)0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		byte[] packet = tsPacket(0x1F0, true, 0, sit);
		mpts.processNewBuffer(packet, 0, packet.length);
		assertNotNull(listener.sit);
		assertEquals(90000, listener.sit.ptsAdjustment);
		assertFalse(listener.sit.encryptedPacket);
	}

	@Test
	public void secondSectionInAPacketIsReadFromItsOwnStart() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamSCTE(0x1F0);
		// The second section follows the first's 16 bytes with no pointer field, and its
		// adjustment is 0x2BF20 = 180000; the listener keeps the last table seen.
		byte[] sits = {0, (byte)0xFC, 0x30, 16, 0, 0, 0, 1, 0x5F, (byte)0x90, (byte)0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			(byte)0xFC, 0x30, 16, 0, 0, 0, 2, (byte)0xBF, 0x20, (byte)0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		byte[] packet = tsPacket(0x1F0, true, 0, sits);
		mpts.processNewBuffer(packet, 0, packet.length);
		assertEquals(180000, listener.sit.ptsAdjustment);
	}

	@Test
	public void spliceInsertCommandAndDescriptorsAreParsed() throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		// Length 38, tier 0xFFF, then a 15-byte command of type 5: event 42, flags 0xCF setting
		// out-of-network and program splice, splice time 90000, program 7, avail 1 of 2. A 6-byte
		// loop follows, holding one descriptor with tag 0 and length 4.
		section.write(new byte[]{(byte)0xFC, 0x30, 38, 0, 0, 0, 0, 0, 0, 0, (byte)0xFF, (byte)0xF0, 15, 5,
			0, 0, 0, 42, 0x7F, (byte)0xCF, (byte)0xFE, 0, 1, 0x5F, (byte)0x90, 0, 7, 1, 2,
			0, 6, 0, 4, 'C', 'U', 'E', 'I', 0, 0, 0, 0});
		SpliceInformationTable sit = new SpliceInformationTable(section);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(42, event.eventID);
		assertTrue(event.outOfNetwork);
		assertEquals(7, event.programID);
		assertEquals(2, event.availsExpected);
		assertEquals(4, sit.spliceDescriptors.get(0).length);
	}

	@Test
	public void dumpWhileWritingKeepsTheSection() throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		// The length field 2 covers the last two bytes, so all five bytes form a whole section.
		section.write(new byte[]{2, (byte)0xB0, 2, 7, 9});
		section.dumpSection("");
		assertEquals(5, section.bytesWritten());
		assertEquals(2, section.read());
	}

	@Test
	public void videoDescriptorWritesTheSizeItClaims()
	{
		VideoStreamDescriptor descriptor = new VideoStreamDescriptor();
		descriptor.frameRateCode = VideoStreamDescriptor.FRAME_RATE_25;
		descriptor.mpeg1ProfileLevel = 0x48;
		// Sizing the buffer from binarySize and finding it exactly full after toBin checks the two
		// against each other; decoding the buffer back checks the profile byte.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(descriptor.binarySize());
		descriptor.toBin(buffer);
		assertFalse(buffer.hasRemaining());
		buffer.flip();
		assertEquals(0x48, ((VideoStreamDescriptor)Descriptor.decodeDescriptor(buffer)).mpeg1ProfileLevel);
	}

	@Test
	public void mpeg1OnlyVideoDescriptorHasOneByte()
	{
		// Tag 2, length 1, then 0x1C, which carries frame rate code 3 and sets the MPEG-1-only
		// bit; the next decode starts at the tag 5 descriptor.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(new byte[]{2, 1, 0x1C, 5, 4, 'C', 'U', 'E', 'I'});
		assertTrue(((VideoStreamDescriptor)Descriptor.decodeDescriptor(buffer)).mpeg1Only);
		assertEquals(5, Descriptor.decodeDescriptor(buffer).tag);
	}

	@Test
	public void decodesRegistrationAndLanguageDescriptors()
	{
		// Registration descriptor "CUEI", then a language descriptor of tag 10 (code "eng", type
		// 0), then an unknown tag 0x7F with one body byte, which makes 3 bytes in all.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(new byte[]{5, 4, 'C', 'U', 'E', 'I', 10, 4, 'e', 'n', 'g', 0, 0x7F, 1, 9});
		RegistrationDescriptor registration = (RegistrationDescriptor)Descriptor.decodeDescriptor(buffer);
		assertEquals(RegistrationDescriptor.REG_IDENTIFICATION_SCTE_SPLICE_FORMAT, registration.formatIdentifier);
		LanguageDescriptor language = (LanguageDescriptor)Descriptor.decodeDescriptor(buffer);
		assertEquals("eng", language.codes.values().iterator().next().code);
		Descriptor other = Descriptor.decodeDescriptor(buffer);
		assertEquals(0x7F, other.tag);
		assertEquals(3, other.binarySize());
		assertFalse(buffer.hasRemaining());
	}
}
