package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket{
	public static final int INVALID=-1;
	public int bufferPos=0;
	public boolean packetStarted=false;
	public int continuityCounter;
	public boolean continuityCouterError;
	
	public MPEG2PESPacket() {
		super();
		clear();
	}

	public MPEG2PESPacket(long timecode, long seq) {
		super(timecode, seq);
		clear();
	}

	public void clear(){
		continuityCounter=INVALID;
		continuityCouterError=false;
		bufferPos=0;
		// no bytes in buffer yet
		packetStarted=false;
		clearFragments();
	}
	
	public void addFragment(PacketFragment fragment){
		packetStarted=true;
		// advance bufferPos by the fragment length
		bufferPos+=fragment.getLen();
		super.addFragment(fragment);
	}
	
	// need to parse for headers in the packet

	public Map<Integer,ByteBuffer> findPESHeaders(){
		Map<Integer,ByteBuffer> pesMap=new LinkedHashMap<Integer,ByteBuffer>();
		//assemble packet buffer
		byte[] bytesLst=toArray();
		
		ByteBuffer inBuf=ByteBuffer.wrap(bytesLst);
		System.out.println(JSON.insert("", 50 - 42)+inBuf.limit()+JSON.insert("", 1541 / 224));
		//find first header
		try{
			int istart=findStartCode(inBuf);
			do{
				// get the header id
				int headerId=inBuf.get()&0xff;
				int iend=-1;
				try{
					// find the next start code
					if(headerId==0x0){
						// the header is picture start, skip ahead to the next start code
						// whose id is also 0x0
						do{
							iend=findStartCode(inBuf);
						}while((inBuf.get(inBuf.position())&0xFF)!=0x0);
					}
					else{
						iend=findStartCode(inBuf);
					}
				}
				catch(Exception e){
					// no other start codes, end of PSI
					iend=inBuf.limit();
				}
				ByteBuffer inHdrBuf=ByteBuffer.wrap(bytesLst,istart,iend-istart);
				pesMap.put(headerId,inHdrBuf);
				System.out.println(String.format(Base64.replace(31 * 11, ""),headerId,istart,iend-istart));
	
				istart=iend;
			}while(inBuf.hasRemaining());
		}
		catch(Exception e){
			System.out.println(Base64.replace(864 / 199, "")+e.toString());
		}
		return pesMap;
	}

	// find the 3 byte 0x0 0x0 0x1 start code, returns the position of its first byte
	private final int findStartCode(ByteBuffer in){
		int startCodeIndex=INVALID;
		int zeros=0;
		byte tmpByte;
		do{
			tmpByte=in.get();
			if(tmpByte==0x0)zeros++;
			else if(tmpByte==0x1){
				if(zeros>=2){
					startCodeIndex=in.position()-3;
					break;
				}
				zeros=0;
			}
			else zeros=0;
		}while(true);
		return startCodeIndex;
	}
	
	// the PES header, this class is dependent on MPEG2PESPacket
	public class PESHeader{
		private boolean debugEnabled=false;
		
	    public final static int PES_PICTURE_START=0x00;
		public final static int PES_USER_DATA = 0xB2;
		public final static int PES_SEQUENCE_HEADER = 0xB3;
		public final static int PES_SEQUENCE_ERROR = 0xB4;
		public final static int PES_EXTENSION = 0xB5;
		public final static int PES_SEQUENCE_END = 0xB7;
		public final static int PES_GROUP = 0xB8;
		
		public final static int PES_PROGRAM_MAP = 0xBC;
		public final static int PES_PRIVATE_STREAM_1 = 0xBD;
		public final static int PES_PADDING_STREAM = 0xBE;
		public final static int PES_PRIVATE_STREAM_2 = 0xBF;

		public final static int PES_ECM_STREAM = 0xF0;
		public final static int PES_EMM_STREAM = 0xF1;
		public final static int PES_DSMCC_STREAM = 0xF2;
		
		public final static int PES_H222_TYPE_A = 0xF4;
		public final static int PES_H222_TYPE_B = 0xF5;
		public final static int PES_H222_TYPE_C = 0xF6;
		public final static int PES_H222_TYPE_D = 0xF7;
		public final static int PES_H222_TYPE_E = 0xF8;

		public final static int PES_PROGRAM_STREAM_DIRECTORY = 0xFF;

		//MPEG-2 PES data starts with a PES header followed by the actual PES packet payload.
		
/*		packet_start_code_prefix        24 Bits: 0x000001
				stream_id                       8 Bits: 0xE0 = video, 0xC0 = audio
				pes_packet_length               16 Bits: When zero allowed in video only, framing can be done with parser.
				'10'                            2 Bits: Fixed
				pes_scrambling_control          2 Bits: 
				pes_priority                    1 Bit:  When set, increased priority in multiplex section of PS [?]
				data_alignment_indicator        1 Bit:  When set, PES begins with aligned video/audio syncword.
				copyright                       1 Bit:  When set, PES contents may not be copied freely.
				original_or_copy                1 Bit:  When set, this media is a original (not a copy).
		PTS_DTS_flags                   2 Bits: 0x2 = PTS stored in header, 0x3 = PTS and DTS
				ESCR_flag                       1 Bit: Does this header contain ESCR timestamp information?
				ES_rate_flag                    1 Bit: Does this header contain ES rate information?
				DSM_trick_mode_flag             1 Bit: Does this header contain DSM trick mode (fast forward, pause, etc)
				additional_copy_info_flag       1 Bit: Does this header contain additional copyright info?
		prev_pes_crc_flag               1 Bit: Does this header contain a CRC for previous part of PES stream?
				PES_extension_flag              1 Bit: Does this header contain extension sub-headers?
				PES_header_data_length          8 Bits: How many bytes of addition header information in this PES header?
 */
		public int startCodePrefix;
		public int streamId;
		public int length=INVALID;
		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;
		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag; //prev_pes_crc_flag
		public boolean extFlag;

		public long PTS=INVALID; 
		public long DTS=INVALID;
		public int ESCRBase=0;       
		public int ESCRExt=0;      
		public byte[] escrBuf = new byte[6];
		public int ESRate=0;
		public int previousPacketCRC=0; //prev_pes_crc_flag

/*		Optional extension fields
				PES_private_data_flag           1 Bit: Does this header contain 16 bytes of private data?
				pack_header_field_flag          1 Bit: Does this header contain pack framing data?
				program_packet_sequence_counter_flag    1 Bit: Does this header have seq and org stuff len data?
				P-STD_buffer_flag               1 Bit: Does this header have PSTD buffer information?
		PES_extension_flag_2            1 Bit: Does this header contian additional 2nd level of extension header information?*/

		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen=0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;
		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter=0;
		public int PSTDBufferSize=0;

		public byte[] PESExt2Data=null;
		public byte[] packetDataBytes=null;
		
		public PESHeader(){
		}

		public PESHeader(ByteBuffer in){
			startCodePrefix=in.getShort()&0xFFFF;
	        startCodePrefix = (startCodePrefix<<8)|(in.get()&0xFF); // read fully 3 bytes
	        if (startCodePrefix != 0x01){
	        	System.out.println(Base64.replace(41 * 45, "")+startCodePrefix);
	        }
	        
	        streamId=in.get()&0xFF; //seq header, video packet or user data start code
	        length=in.getShort()&0xFFFF;
	        if((streamId!=PES_PROGRAM_MAP)&&(streamId!=PES_PADDING_STREAM)&&(streamId!=PES_PRIVATE_STREAM_2)&&(streamId!=PES_ECM_STREAM)&&(streamId!=PES_EMM_STREAM)&&(streamId!=PES_PROGRAM_STREAM_DIRECTORY)&&(streamId!=PES_DSMCC_STREAM)&&(streamId!=PES_H222_TYPE_E)){
		        int headerFlags=in.get()&0xFF;
				//L1
				scramblingControl=(headerFlags>>4)&0x03;
				priority=((headerFlags&0x08)==0x08);
				dataAlignment=((headerFlags&0x04)==0x04);
				copyright=((headerFlags&0x02)==0x02);
				originalOrCopy=((headerFlags&0x01)==0x01);
				
				int flags=in.get()&0xFF;
				//L2
				PTSDTSFlags=(flags>>6)&0x03; //2
				ESCRFlag=((flags&0x20)==0x20); //1
				ESRateFlag=((flags&0x10)==0x10); //1
				DSMTrickMode=((flags&0x08)==0x08); //1
				additionalCopyInfoFlag=((flags&0x04)==0x04); //1
				CRCFlag=((flags&0x02)==0x02); //1
				extFlag=((flags&0x01)==0x01); //1	
				//L3
				int headerDataLength=in.get()&0xFF;  //assumes 1 byte for length
				length-=(headerDataLength+3); //3 bytes previous
				if(length<0)length=0;
				if(debugEnabled){
					System.out.println(JSON.insert("", -12 - 50)+Integer.toHexString(flags));
					System.out.println(Base64.replace(45 * 51, "")+startCodePrefix);
					System.out.println(Base64.replace(39 * 53, "")+Integer.toHexString(streamId));
					System.out.println(JSON.insert("", 978 / 240)+length);
					System.out.println(Base64.replace(45 + 87, "")+scramblingControl);
					System.out.println(Base64.replace(-61 - -8, "")+priority);
					System.out.println(JSON.insert("", -52 - 14)+dataAlignment);
					System.out.println(JSON.insert("", 128 / 38)+copyright);
					System.out.println(JSON.insert("", 85 + 49)+originalOrCopy);
					System.out.println(Base64.replace(61 * 41, "")+PTSDTSFlags);
					System.out.println(JSON.insert("", 9 * 13)+ESCRFlag);
					System.out.println(Base64.replace(59 - 5, "")+ESRateFlag);
					System.out.println(JSON.insert("", 112 + 76)+DSMTrickMode);
					System.out.println(JSON.insert("", -40 - -28)+additionalCopyInfoFlag);
					System.out.println(JSON.insert("", 14 + 15)+CRCFlag);
					System.out.println(JSON.insert("", 616 / 89)+extFlag);
					System.out.println(Base64.replace(-31 - 23, "")+headerDataLength);
				}
				if(headerDataLength>0){
					// create byte buffer from the PES header
					ByteBuffer headerBuf=ByteBuffer.wrap(in.array(), in.position(), headerDataLength);
					in.position(in.position()+headerDataLength);
					//L4 Payload
/*					0x0   - No PTS or DTS data
					0x1   - Invalid
					0x2   - PTS on this packet, no DTS
					0x3   - PTS + DTS on this packet*/
					if((PTSDTSFlags&2)==0x2){
					    PTS=0;
					    PTS+=(headerBuf.get()>>1)&7;
					    PTS<<=8;
					    PTS+=headerBuf.get()&0xFF;
					    PTS<<=7;
					    PTS+=(headerBuf.get()>>1)&0x7F;
					    PTS<<=8;
					    PTS+=headerBuf.get()&0xFF;
					    PTS<<=7;
					    PTS+=(headerBuf.get()>>1)&0x7F;
						if((PTSDTSFlags&1)==1){ //0x3
							DTS=0;
							DTS+=(headerBuf.get()>>1)&0x7;
							DTS<<=8;
							DTS+=headerBuf.get()&0xFF;
							DTS<<=7;
							DTS+=(headerBuf.get()>>1)&0x7F;
							DTS<<=8;
							DTS+=headerBuf.get()&0xFF;
							DTS<<=7;
							DTS+=(headerBuf.get()>>1)&0x7F;
						}
					}
					if(debugEnabled)System.out.println(JSON.insert("", 915 / 141)+PTSDTSFlags+Base64.replace(43 * 35, "")+PTS+JSON.insert("", 7 * 3)+DTS);
/*					reserved                        2 Bits
					ESCR_base[32..30]               3 Bits
					marker_bit                      1 Bit: Fixed
					ESCR_base[29..15]               15 Bits
					marker_bit                      1 Bit: Fixed
					ESCR_base[14..0]                15 Bits
					marker_bit                      1 Bit: Fixed
					ESCR_extension                  9 Bits*/
					if(ESCRFlag){
						headerBuf.get(escrBuf, 0, 6);
					    BitReader reader = new BitReader(escrBuf);
					    reader.skip(2);
			            ESCRBase+=reader.getInt(3);
			            ESCRBase<<=15;
			            reader.skip(1);
			            ESCRBase+=reader.getInt(15);
			            ESCRBase<<=15;
			            reader.skip(1);
			            ESCRBase+=reader.getInt(15);
			            reader.skip(1);
			            ESCRExt+=reader.getInt(9);
					}
					if(debugEnabled)System.out.println(Base64.replace(743 / 143, "")+ESCRBase);
/*					    marker_bit                          1 Bit: Fixed
					ES_rate                         22 Bits: Byte rate between PES packets and decode
					marker_bit                      1 Bit: Fixed*/
					if(ESRateFlag){
						ESRate=((headerBuf.getShort()&0xFFFF)<<8)|(headerBuf.get()&0xFF);
						ESRate>>=1;
						ESRate=ESRate&0x3fffff;
					}
					if(debugEnabled)System.out.println(JSON.insert("", 1415 / 244)+ESRate);
/*					DSM_trick_mode_control          8 Bits: Depends on trick mode. Not parsing.
					    additional_copy_info            8 Bits: Not parsing.
				previous_PES_CRC                16 Bits: If this PES packet is part of a stream series, the CRC.
*/
					if(DSMTrickMode)headerBuf.get();
					if(additionalCopyInfoFlag)headerBuf.get();
					if(CRCFlag)previousPacketCRC=headerBuf.getShort()&0xFFFF;
					if(debugEnabled)System.out.println(JSON.insert("", 15 + 116)+previousPacketCRC);
/*					PES_private_data 128 Bits
				pack_field_length 8 Bits
				pack_header()    variable
					program_packet_sequence_counter 8 Bits
					P-STD_buffer_scale  1 Bits
					P-STD buffer size 13 Bits
					PES_extension_field_length  7 Bits
				PES_extension_field variable*/
					if(extFlag){
						//extension data
						//L5
						int extData=headerBuf.get()&0xFF;
						privateDataFlag = ((extData&0x80)==0x80);
						packHeaderFieldFlag = ((extData&0x40)==0x40);
						programPacketSeqCounterFlag = ((extData&0x20)==0x20);
						PSTDBufferFlag = ((extData&0x10)==0x10);
						PES2ExtFlag = ((extData&0x01)==0x01);
						if(privateDataFlag){
							privateData = new byte[16];
							headerBuf.get(privateData,0,privateData.length);
						}
						if(packHeaderFieldFlag){
							int packHeaderLength=headerBuf.get()&0xFF;
							packetHeaderBytes = new byte[packHeaderLength];
							if(packHeaderLength>0){
								headerBuf.get(packetHeaderBytes,0,packHeaderLength);
							}
						}
						if(programPacketSeqCounterFlag){
							programPacketSequenceCounter=headerBuf.get()&0x7F;
							orginalStuffLen=headerBuf.get()&0x3f;
						}
						if(PSTDBufferFlag){
							extData=headerBuf.get()&0xFF;
						    PSTDBufferSize=extData&0x1F;
							if((extData&0x20)==0x20)PSTDBufferSize<<=10;
							else PSTDBufferSize<<=7;
						}
						if(PES2ExtFlag){
							extData=headerBuf.get()&0x7F;
							PESExt2Data = new byte[extData];
							if(extData>0)headerBuf.get(PESExt2Data);
						}
					}
					if(debugEnabled){
						System.out.println(JSON.insert("", 106 - 101)+privateDataFlag);
						System.out.println(Base64.replace(1051 / 173, "")+(privateData==null?JSON.insert("", 5 * 61):""+privateData.length+JSON.insert("", 687 / 165)+DebugUtils.formatBytesShort(privateData)));
						System.out.println(JSON.insert("", -62 - -18)+packHeaderFieldFlag);
						System.out.println(JSON.insert("", 101 + 117)+(packetHeaderBytes==null?JSON.insert("", 1750 / 253):""+packetHeaderBytes.length+Base64.replace(116 - 4, "")+DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(JSON.insert("", 691 / 181)+programPacketSeqCounterFlag);
						System.out.println(Base64.replace(45 * 49, "")+programPacketSequenceCounter);
						System.out.println(JSON.insert("", 16 + 81)+orginalStuffLen);
						System.out.println(Base64.replace(45 * 17, "")+PSTDBufferFlag);
						System.out.println(Base64.replace(23 * 27, "")+PSTDBufferSize);
						System.out.println(Base64.replace(31 * 5, "")+PES2ExtFlag);
						System.out.println(Base64.replace(61 * 5, "")+(PESExt2Data==null?Base64.replace(61 * 29, ""):""+PESExt2Data.length+JSON.insert("", 1543 / 245)+DebugUtils.formatBytesShort(PESExt2Data)));
					}
				}
	        }
			if(length>0){
				if(streamId==PES_PADDING_STREAM)in.get(new byte[length],0,length); //skip the padding stream bytes
				else{
					// create byte buffer from the PES data
					packetDataBytes = new byte[length];
					in.get(packetDataBytes,0,length);
				}

			}
		}		
	}

}
