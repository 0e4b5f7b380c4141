/*
 * Turns the payloads of transport stream packets on one PID into parsed PES headers and runs of
 * payload bytes for a subclass. processMpeg2Packet sets currentPacket and clears it again when it
 * finishes. findPESHeader, processPESHeader and checkContinuity all read currentPacket, so they
 * only work while processMpeg2Packet is running. Each packet has its adaptation field handled
 * first. When the packet starts a unit, the PES header is parsed, and the payload bytes then go to
 * handlePESData with that header, or with null for continuation data.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
    /**
     * Marks PID and continuity counter values that are not yet known.
     */
    public static final int INVALID = -1;
	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;
	protected IMPEG2StreamListener listener = null;
	/**
	 * Holds the codec and is the outer instance that every PESHeader is created from.
	 */
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	private boolean debugEnabled = false;
	private boolean adaptationHeadersEnabled = false;
	/**
	 * Non-null only while processMpeg2Packet runs.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;
	
	public void notifyAdaptationHeaders( boolean enabled )
	{
		adaptationHeadersEnabled = enabled;
	}
	
	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}
	
	public int getCodec()
	{
		return pesPacket.getCodec();
	}
	
	/**
	 * Called with a count of payload bytes waiting next in currentPacket; the header is null for
	 * bytes that precede a start code or that come from a packet without PUSI.
	 */
	public abstract void handlePESData(int pesHeaderLen, MPEG2PESPacket.PESHeader pesHeader);
	
	/**
	 * Needs currentPacket set, so it is only usable from processMpeg2Packet.
	 */
	public void checkContinuity()
	{
		continuityCounter = currentPacket.continuityCounter;
	}
	
	/**
	 * Counts payload bytes read until a 0x000001 start code ends, and returns how many came before
	 * those three bytes; it moves the read position, so callers reset to a mark afterwards. AA 00
	 * 00 01 reads 4 bytes and returns 1, 00 00 01 returns 0, and for 00 00 00 01 the first zero
	 * counts as a leading byte and it returns 1.
	 */
	public int findPESHeader()
	{
		int state = 0;
		int headerLen = 0;
		int val = 0;
		// Look for the three byte start code sequence 0x000001
		while(true)
		{
			val = currentPacket.payloadRead();
			headerLen++;
			if (val == 0)		// May be one of the leading 0x00 bytes
			{
				// state counts consecutive zero bytes.
				state++;
			}
			else if (val == 1)	// Possible end of the sequence
			{
				// Two or more 0x00 bytes ahead of this one complete the start code
				if (state >= 2)
				{
					// Removes the start code's own three bytes from the count.
					headerLen -= 3;
					if (listener.logThrottleDoLog())
					{
					    listener.logDebug(String.format(Base64.replace(175 / 58, ""), currentPacket.PID, headerLen));
					}
					break;
				}
				// A 0x01 after fewer than two zeros breaks the sequence.
				state = 0;
			}
			else				// Not a valid header byte, start state over
			{
				state = 0;
			}
		}
		return headerLen;
	}
	
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet tsPacket) throws IOException
	{
		currentPacket = tsPacket;
		MPEG2PESPacket.PESHeader pesHeader = null;
		
		checkContinuity();
		// handle any adaptation field, either passing it to the listener or skipping it
		if ((currentPacket.adaptationFieldControl & 2) == 2)
		{
			if (adaptationHeadersEnabled)
			{
				AdaptationField adaptationField = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(adaptationField);
			}
			else 
			{
				// When fields are not delivered, the first payload byte is the adaptation field
				// length and that many bytes are skipped; a length of 0 skips nothing.
				int skipAmount = currentPacket.payloadRead();
			  	if (skipAmount > 0)
			  	{
			  		currentPacket.payloadSkip(skipAmount);
			  	}
			}
		}
		// Marks the start of the PES data so that findPESHeader's scan can be undone.
		currentPacket.payloadMark();
		if (currentPacket.PUSI)
		{
			int headerLen = this.findPESHeader();
			// Returns to the mark, so the scanned bytes are delivered next and the start code is
			// read again by processPESHeader.
			currentPacket.payloadReset();
			if (headerLen > 0)
			{
				// Bytes ahead of the start code are delivered without a header.
				this.handlePESData(headerLen, null);
			}
			pesHeader = this.processPESHeader();
		}
		// Delivers whatever processPESHeader left unread, or the whole payload of a packet without
		// PUSI, in which case pesHeader is still null.
		if(currentPacket.payloadAvailable() > 0)
		{
			this.handlePESData(currentPacket.payloadAvailable(), pesHeader);
		}
		currentPacket = null;
	}
	
	/**
	 * Reads a PES header from the current read position. For the stream ids listed below, the
	 * whole packet data is read into packetDataBytes, and padding is skipped. Other ids have their
	 * optional fields parsed, and the position is left at the first payload byte. Needs
	 * currentPacket and listener set.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader pesHeader = pesPacket.new PESHeader();
		pesHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0x00ffffff);
		
		// A prefix other than 1 is only logged; parsing continues from these bytes anyway.
		if (pesHeader.startCodePrefix != 1 && listener.logThrottleDoLog())
		{
		    listener.logWarn(Base64.replace(158 / 33, "")+currentPacket.PID+Base64.replace(386 / 81, "")+pesHeader.startCodePrefix);
		}

		pesHeader.streamId = currentPacket.payloadRead();
		pesHeader.length = currentPacket.payloadReadInt(2, 0xffff);
		if (	pesHeader.streamId == 0xBC ||	// program stream map
				pesHeader.streamId == 0xBF ||	// private stream 2
				pesHeader.streamId == 0xF0 ||	// ECM stream
				pesHeader.streamId == 0xF1 ||	// EMM stream
				pesHeader.streamId == 0xFF ||	// program stream directory
				pesHeader.streamId == 0xF2 ||	// DSMCC stream
				pesHeader.streamId == 0xF8)		// H.222.1 type E stream
		{
			// These stream types carry no optional header fields, so all length bytes are packet
			// data.
			pesHeader.packetDataBytes = new byte[pesHeader.length];

			currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);
		}
		else if (pesHeader.streamId == 0xBE)	// padding stream
		{
			currentPacket.payloadSkip(pesHeader.length);
		}
		else
		{
			int val = currentPacket.payloadRead();
			// First flag byte: two scrambling bits at 0x30, then four single-bit flags below them.
			pesHeader.scramblingControl = (val>>4)&0x03;
			pesHeader.priority		= (val & 0x08) == 0x08;
			pesHeader.dataAlignment = (val & 0x04) == 0x04;
			pesHeader.copyright 	= (val & 0x02) == 0x02;
			pesHeader.originalOrCopy= (val & 0x01) == 0x01;
			
			val = currentPacket.payloadRead();
			// Second flag byte: the PTS/DTS flags in the top two bits, then six single-bit flags.
			pesHeader.PTSDTSFlags 	= (val>>6)&0x03;
			pesHeader.ESCRFlag 		= (val & 0x20) == 0x20;
			pesHeader.ESRateFlag 	= (val & 0x10) == 0x10;
			pesHeader.DSMTrickMode 	= (val & 0x08) == 0x08;
			pesHeader.additionalCopyInfoFlag= (val & 0x04) == 0x04;
			pesHeader.CRCFlag 		= (val & 0x02) == 0x02;
			pesHeader.extFlag 		= (val & 0x01) == 0x01;
			int headerDataLen = currentPacket.payloadRead();
			// Marks the start of the optional fields so the final skip lands on the payload
			// however much was parsed.
			currentPacket.payloadMark();
			// length counted the bytes after the length field, so this removes the two flag bytes,
			// the header-length byte and the header data. For example, 2048 with 5 header bytes
			// leaves 2040, and a result below zero becomes 0.
			pesHeader.length = pesHeader.length-(headerDataLen+3);
			if (pesHeader.length < 0)
				pesHeader.length = 0;
			if (debugEnabled)
			{
			    listener.logInfo(Base64.replace(181 / 58, "")+Integer.toHexString(val));
			    listener.logInfo(Base64.replace(701 / 156, "")+pesHeader.startCodePrefix);
			    listener.logInfo(JSON.insert("",27 + 9)+Integer.toHexString(pesHeader.streamId));
			    listener.logInfo(Base64.replace(17 + 51, "")+pesHeader.length);
				
			    listener.logInfo(JSON.insert("",39 - 36)+pesHeader.scramblingControl);
			    listener.logInfo(JSON.insert("",61 - 51)+pesHeader.priority);
			    listener.logInfo(Base64.replace(108 - 37, "")+pesHeader.dataAlignment);
			    listener.logInfo(Base64.replace(186 / 48, "")+pesHeader.copyright);
			    listener.logInfo(JSON.insert("",-45 - 9)+pesHeader.originalOrCopy);

			    listener.logInfo(JSON.insert("",22 + 102)+pesHeader.PTSDTSFlags);
			    listener.logInfo(JSON.insert("",51 * 57)+pesHeader.ESCRFlag);
			    listener.logInfo(Base64.replace(51 - 22, "")+pesHeader.ESRateFlag);
			    listener.logInfo(Base64.replace(33 * 29, "")+pesHeader.DSMTrickMode);
			    listener.logInfo(Base64.replace(370 / 78, "")+pesHeader.additionalCopyInfoFlag);
			    listener.logInfo(Base64.replace(110 - 50, "")+pesHeader.CRCFlag);
			    listener.logInfo(Base64.replace(34 - 22, "")+pesHeader.extFlag);
			    listener.logInfo(JSON.insert("",53 + 83)+headerDataLen);
			}
			if ((pesHeader.PTSDTSFlags&0x02) == 0x02)
			{
				// Builds 33 bits from five bytes as 3+8+7+8+7, with each >>1 dropping a marker
				// bit; bytes 23 00 01 00 03 give 1<<30 plus 1 = 1073741825.
				pesHeader.PTS = 0;
				pesHeader.PTS += (currentPacket.payloadRead()>>1)&0x07;
				pesHeader.PTS <<= 8;
				pesHeader.PTS += currentPacket.payloadRead()&0xff;
				pesHeader.PTS <<= 7;
				pesHeader.PTS += (currentPacket.payloadRead()>>1)&0x7f;
				pesHeader.PTS <<= 8;
				pesHeader.PTS += currentPacket.payloadRead()&0xff;
				pesHeader.PTS <<= 7;
				pesHeader.PTS += (currentPacket.payloadRead()>>1)&0x7f;

				// A DTS follows only for flags 3; flags 1 reads neither time stamp.
				if((pesHeader.PTSDTSFlags&0x01) == 0x01)
				{
					pesHeader.DTS = 0;
					pesHeader.DTS += (currentPacket.payloadRead()>>1)&0x07;
					pesHeader.DTS <<= 8;
					pesHeader.DTS += currentPacket.payloadRead()&0xff;
					pesHeader.DTS <<= 7;
					pesHeader.DTS += (currentPacket.payloadRead()>>1)&0x7f;
					pesHeader.DTS <<= 8;
					pesHeader.DTS += currentPacket.payloadRead()&0xff;
					pesHeader.DTS <<= 7;
					pesHeader.DTS += (currentPacket.payloadRead()>>1)&0x7f;
				}
			}
			if (debugEnabled)
			{
			    listener.logInfo(Base64.replace(665 / 186, "")+Integer.toHexString(currentPacket.PID)+JSON.insert("",796 / 130)+pesHeader.PTSDTSFlags+Base64.replace(708 / 141, "")+pesHeader.PTS+JSON.insert("",20 + 53)+pesHeader.DTS);
			}
			
			if (pesHeader.ESCRFlag)
			{
				// From six bytes: 2 skipped bits, then 3, 15 and 15 base bits each followed by a
				// marker bit, then a 9-bit extension.
				currentPacket.payloadRead(pesHeader.escrBuf,0,6);
				BitReader bitsReader = new BitReader(pesHeader.escrBuf);
				bitsReader.skip(2);
				pesHeader.ESCRBase += bitsReader.getInt(3);
				pesHeader.ESCRBase <<= 15;
				bitsReader.skip(1);
				pesHeader.ESCRBase += bitsReader.getInt(15);
				pesHeader.ESCRBase <<= 15;
				bitsReader.skip(1);
				pesHeader.ESCRBase += bitsReader.getInt(15);
				bitsReader.skip(1);
				pesHeader.ESCRExt += bitsReader.getInt(9);
			}
			
			if (debugEnabled)
			{			    
			    listener.logInfo(JSON.insert("",51 * 61)+pesHeader.ESCRBase);
			}
			if (pesHeader.ESRateFlag)
			{
				// Three bytes: dropping the trailing marker bit and masking off the leading one
				// leaves the 22-bit rate, so 80 00 03 gives 1.
				pesHeader.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
				pesHeader.ESRate >>= 1;
				pesHeader.ESRate &= 0x003fffff;
			}
			if (debugEnabled)
			{
			    listener.logInfo(Base64.replace(18 - 10, "")+pesHeader.ESRate);
			}
			if (pesHeader.DSMTrickMode)
			{
				// The trick mode and additional copy info fields are one byte each and are only
				// skipped.
				currentPacket.payloadSkip(1);
			}
			if (pesHeader.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1);
			}
			if (pesHeader.CRCFlag)
			{
				pesHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
			}
			if (debugEnabled)
			{
			    listener.logInfo(JSON.insert("",74 - 47)+pesHeader.previousPacketCRC);
			}

			if (pesHeader.extFlag)
			{
				// Each flag set in this byte adds a field, and the fields are read in the order
				// below.
				val = currentPacket.payloadRead();
				pesHeader.privateDataFlag   = (val & 0x80) == 0x80;
				pesHeader.packHeaderFieldFlag           = (val & 0x40) == 0x40;
				pesHeader.programPacketSeqCounterFlag  = (val & 0x20) == 0x20;
				pesHeader.PSTDBufferFlag    = (val & 0x10) == 0x10;
				pesHeader.PES2ExtFlag = (val & 0x01) == 0x01;
				if(pesHeader.privateDataFlag)
				{
					// Private data is a fixed 16 bytes.
					pesHeader.privateData =	new byte[16];
					currentPacket.payloadRead(pesHeader.privateData, 0, 16);
				}
				if(pesHeader.packHeaderFieldFlag)
				{
					// A one-byte length precedes the pack header bytes; a length of 0 gives an
					// empty array.
					int packetHeaderLength = currentPacket.payloadRead();
					pesHeader.packetHeaderBytes = new byte[packetHeaderLength];
					if(packetHeaderLength > 0)
					{
						currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, packetHeaderLength);
					}
				}
				if(pesHeader.programPacketSeqCounterFlag)
				{
					int tmpVal = currentPacket.payloadRead();
					// The counter is the low 7 bits of the first byte, and the original stuffing
					// length is the low 6 bits of the second.
					pesHeader.programPacketSequenceCounter = tmpVal&0x7f;
					tmpVal = currentPacket.payloadRead();
					pesHeader.orginalStuffLen = tmpVal & 0x3f;
				}
				if(pesHeader.PSTDBufferFlag)
				{
                    int tmpVal = currentPacket.payloadRead();
                    // The low 5 bits are scaled by 1024 when bit 0x20 is set and by 128 otherwise,
                    // so 0x25 gives 5120.
                    pesHeader.PSTDBufferSize = tmpVal & 0x1f;
                    if((tmpVal & 0x20) == 0x20)
                    {
                        pesHeader.PSTDBufferSize <<= 10;
                    }
                    else
                    {
                        pesHeader.PSTDBufferSize <<= 7;
                    }
				}
				if(pesHeader.PES2ExtFlag)
				{
				    // A 7-bit length precedes the extension data.
				    int stuffLen = currentPacket.payloadRead() & 0x7f;
                    pesHeader.PESExt2Data = new byte[stuffLen];
				    if(stuffLen > 0)
				    {
                        currentPacket.payloadRead(pesHeader.PESExt2Data, 0, stuffLen);
				    }
				}
			}
			if(debugEnabled)
			{
			    listener.logInfo(JSON.insert("",37 * 21)+pesHeader.privateDataFlag);
			    listener.logInfo(Base64.replace(202 / 39, "")+(pesHeader.privateData == null ? JSON.insert("",17 + 122): ""+pesHeader.privateData.length+Base64.replace(755 / 137, "")+DebugUtils.formatBytesShort(pesHeader.privateData)));
			    listener.logInfo(Base64.replace(7 * 33, "")+pesHeader.packHeaderFieldFlag);
			    listener.logInfo(Base64.replace(29 * 37, "")+(pesHeader.packetHeaderBytes == null ? Base64.replace(5 * 9, "") :""+pesHeader.packetHeaderBytes.length+Base64.replace(46 - 47,"")+ DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes)));
				
			    listener.logInfo(JSON.insert("",1267 / 233)+pesHeader.programPacketSeqCounterFlag);
			    listener.logInfo(JSON.insert("",311 / 89)+pesHeader.programPacketSequenceCounter);
			    listener.logInfo(Base64.replace(63 * 31, "")+pesHeader.orginalStuffLen);
				
			    listener.logInfo(Base64.replace(646 / 108, "")+pesHeader.PSTDBufferFlag);
			    listener.logInfo(Base64.replace(3 * 31, "")+pesHeader.PSTDBufferSize);
			    listener.logInfo(JSON.insert("",764 / 240)+pesHeader.PES2ExtFlag);
			    listener.logInfo(JSON.insert("",231 / 39)+ (pesHeader.PESExt2Data == null ? JSON.insert("",5 * 41) :""+pesHeader.PESExt2Data.length+JSON.insert("",1530 / 234)+DebugUtils.formatBytesShort(pesHeader.PESExt2Data)));
			}
			// the payload starts after the header data, past any stuffing bytes
			currentPacket.payloadReset();
			// headerDataLen counts from the mark taken after the header-length byte, so the result
			// does not depend on which optional fields were read.
			currentPacket.payloadSkip(headerDataLen);
		}

		// Also returned after a bad start code, holding whatever fields were read.
		return pesHeader;
	}

}
