/*
 * Converts caption text that arrives as stream data events into CEA-608 closed-caption commands
 * and injects them into outgoing H.264 video as SEI messages. At app start the module reads its
 * settings from application properties. Each new stream gets its own ClosedCaptionStreamHandler
 * holding a copy of those settings; the handler is stored in the stream's properties and
 * registered both as a data-event callback and as an H.264 SEI listener. Text enters a locked
 * queue from onCallback or addClosedCaptionText. Each video packet drains that queue into command
 * sets, sends up to a per-frame limit of commands from the oldest set, and once the last set runs
 * out starts a timer that later clears the screen.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	/**
	 * Set in onAppStart; it is not read elsewhere in this class.
	 */
	private IApplicationInstance applicationInstance = null;
	/**
	 * Milliseconds a caption stays on screen after its last commands were sent before a clear is
	 * injected; 0 or less disables the clear. Overridden by an application property in onAppStart.
	 */
	private int maxDisplayTime = 10000;
	/**
	 * Upper bound on caption command pairs placed in one frame's SEI payload; defaults to 31, the
	 * largest count the five-bit count field in buildSeiPayload can hold.
	 */
	private int commandsPerFrame = 31;
	/**
	 * Index into the per-channel control-code tables of ClosedCaptionCEA608Utils.
	 */
	private int channel = 0;
	/**
	 * Row index into COL0_LOWBYTE, which selects the text color bits of each row preamble.
	 */
	private int color = 0;
	private String characterSet = Base64.replace(19 + 66, "");
	private boolean logCaptions = false;
	private boolean allowTranscodeResults = false;
	private boolean stripExistingCaptions = false;
	
	/**
	 * One caption encoded as a queue of 16-bit commands; each short holds two CEA-608 bytes, the
	 * first in the high byte.
	 */
	class CCCommandSet
	{
		public short ccCommands[] = null;
		/**
		 * Index of the next unsent command; advanced by the number of commands placed in each
		 * frame.
		 */
		public int cpos = 0;
		
		public boolean isEmpty()
		{
			// True once every command has been sent, which is when the set is removed from the
			// pending list.
			return cpos >= ccCommands.length;
		}
	}
	
	class CCTextBlock
	{
		public String text = null;
		
		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Per-stream state shared between the data-event thread and the video-packet thread; lock
	 * guards textBlocks and commandSets, while the remaining fields are touched only from the
	 * video path or the setters.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		private List<CCTextBlock> textBlocks = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
		/**
		 * -1 means not yet read; filled lazily from the codec config on the first inter frame that
		 * needs NAL parsing.
		 */
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * Wall-clock time when the last pending command set finished, or -1 while captions are
		 * pending or none have been shown.
		 */
		private long emptySince = -1;
		private int maxDisplayTimeMs = 10000;
		private int commandsPerFrameLimit = 31;
		/**
		 * SEI payload type 4 is registered user data in H.264, the carrier used for these caption
		 * bytes.
		 */
		private int seiPayloadType = 4;
		private int channelNumber = 0;
		/**
		 * A CEA-608 caption row holds 32 characters, so longer text is wrapped in wrapLines.
		 */
		private int maxLineLength = 32;
		private int colorIndex = 0;
		private String characterSetName = JSON.insert("", 82 + 119);
		/**
		 * True until the transcode-skip message has been logged once, then false so it is not
		 * repeated per event.
		 */
		private boolean loggedTranscodeSkip = true;
		
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Transcoder output streams are skipped unless allowTranscodeResults is set, so
			// captions are not injected twice into renditions of a source that already got them.
			if (!stream.isTranscodeResult() || allowTranscodeResults)
			{
				CCTextBlock ccTextBlock = null;
				String captionText = getCaptionText(params);
				if (captionText != null)
					ccTextBlock = new CCTextBlock(captionText);

				if (ccTextBlock != null)
				{
					if (logCaptions)
						getLogger().info(JSON.insert("", 8 - -55) + stream.getContextStr() + Base64.replace(9 * 33, "") + ccTextBlock.text);
					
					synchronized(lock)
					{
						textBlocks.add(ccTextBlock);
					}							
				}
			}
			else if (loggedTranscodeSkip)
			{
				// Logged only on the first skipped event for this stream.
				getLogger().info(JSON.insert("", 601 / 180) + stream.getContextStr() + JSON.insert("", 11 - 33));
				loggedTranscodeSkip = false;
			}
		}

		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages seiMessages)
		{
			// May be null when the stream has no client or vhost; it is passed through to the
			// character encoder unchanged.
			CEACaptionConversionContext ccContext = getConversionContext(stream);
			int videoCodec = FLVUtils.getVideoCodec(videoPacket);
			
			// only H.264 video carries the caption SEI messages
			if (videoCodec != 7)
			{
				synchronized(lock)
				{
					// Queued text is discarded for non-H.264 packets; command sets already built
					// stay pending.
					textBlocks.clear();
				}				
				return;
			}
			
			if (stripExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
			
			// add any new text block to the command set list
			List<CCTextBlock> list = null;
			// Copy and clear under the lock so the slower encoding below runs without blocking
			// callers that add text.
			synchronized(lock)
			{
				if (textBlocks.size() > 0)
				{
					list = new ArrayList<CCTextBlock>();
					list.addAll(textBlocks);
					textBlocks.clear();
				}
			}
			
			if (list != null)
			{
				for(CCTextBlock ccTextBlock : list)
				{
					// Each text block becomes its own command set, so several blocks queued
					// between frames are shown one after another.
					CCCommandSet ccCommandSet = buildCommandSet(ccContext, splitCaptionLines(ccTextBlock.text), characterSetName, channelNumber);
					if (ccCommandSet == null)
						break;
					
					synchronized(lock)
					{
						commandSets.add(ccCommandSet);
					}
				}
			}
			
			// get the current pending command set if we have one
			CCCommandSet ccCommandSet = null;
			synchronized(lock)
			{
				// Only the oldest set is worked on, keeping captions in arrival order.
				if (commandSets.size() > 0)
					ccCommandSet = commandSets.get(0);
			}

			long ts = System.currentTimeMillis();
			
			if (ccCommandSet != null)
			{
				// captions are not attached to B-frames
				if (extractFrameType(stream, videoPacket) != 3)
				{
					emptySince = -1;
					// Example: a 40-command set with a limit of 31 sends 31 now and the remaining
					// 9 on the next non-B frame.
					int numCommands = ccCommandSet.ccCommands.length - ccCommandSet.cpos;
					if (numCommands > commandsPerFrameLimit)
						numCommands = commandsPerFrameLimit;
				
					byte[] captionData = buildSeiPayload(ccCommandSet.ccCommands, ccCommandSet.cpos, numCommands);
					if (captionData != null)
					{
						ccCommandSet.cpos += numCommands;
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, captionData, 0, captionData.length));
					}
				}
				
				// Checked even on skipped B-frames; a set becomes empty only after the last of its
				// commands was placed in a frame.
				if (ccCommandSet.isEmpty())
				{
					synchronized(lock)
					{
						commandSets.remove(ccCommandSet);
						if (commandSets.size() <= 0)
							emptySince = ts;
					}
				}
			}
			
			// Example: with a 10000 ms limit, the clear is sent on the first frame at least 10 s
			// after the last set ran out, and emptySince resets so it is sent just once.
			if (maxDisplayTimeMs > 0 && (emptySince >= 0 && (ts - emptySince) >= maxDisplayTimeMs))
			{
				emptySince = -1;
				// Erasing both non-displayed and displayed memory blanks the screen and leaves
				// nothing to flip back in.
				short[] emptyCaptionCommands = {ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channelNumber], ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channelNumber]};
				byte[] captionData = buildSeiPayload(emptyCaptionCommands, 0, emptyCaptionCommands.length);
				if (captionData != null)
				{
					seiMessages.setModified(true);
					seiMessages.addMessage(new H264SEIMessage(seiPayloadType, captionData, 0, captionData.length));
				}
			}
		}
		
		/**
		 * Walks stream to client to vhost, returning null as soon as any link is missing.
		 */
		private final CEACaptionConversionContext getConversionContext(IMediaStream stream)
		{
			if (stream == null)
				return null;

			IClient client = stream.getClient();
			if (client == null)
				return null;
			
			IVHost vhost = client.getVHost();
			if (vhost == null)
				return null;
			
			return vhost.getCEACaptionConversionContext();
		}

		/**
		 * Queues text directly, bypassing the transcode check and caption-text extraction done in
		 * onCallback.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock textBlock = new CCTextBlock(text);
			getLogger().info(JSON.insert("", 135 / 37) + textBlock.text);
			synchronized (lock)
			{
				textBlocks.add(textBlock);
			}
		}
		
		/**
		 * Layout: start code, a 3 byte, a byte with the two high flag bits set and the command
		 * count in the low five bits, 0xff, then three bytes per command, then a closing 0xff; for
		 * 2 commands the array is SEI_STARTCODE.length + 10 bytes.
		 */
		private final byte[] buildSeiPayload(short[] ccCommands, int cpos, int numCommands)
		{
			byte[] data = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (numCommands * 3) + 1];
			int spos = 0;

			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, data, spos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			spos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			
			data[spos++] = 3;
			data[spos] = (byte) (0x80 | 0x40 | numCommands);
			spos++;
			data[spos++] = (byte) 0xff;

			for (int i = 0; i < numCommands; i++)
			{
				// Each command's two bytes get parity applied separately, as CEA-608 requires odd
				// parity on every byte.
				data[spos++] = (byte) 0xfc;
				data[spos++] = ClosedCaptionCEA608Utils.calcParity((byte) ((ccCommands[cpos + i] >> 8) & 0x00ff));
				data[spos++] = ClosedCaptionCEA608Utils.calcParity((byte) ((ccCommands[cpos + i] & 0x00ff)));
			}

			data[spos++] = (byte) 0xff;
			
			return data;
		}

		/**
		 * Returns the FLV frame type, except that inter frames (type 2) are refined by parsing
		 * their H.264 NAL units so B-frames can be told apart.
		 */
		private final int extractFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int frameType = FLVUtils.getVideoFrameType(videoPacket);
			if (frameType == 2 && videoPacket.getSize() > 5)
			{
				byte[] data = videoPacket.getData();
				// Skips the FLV video header: one byte of frame type and codec, one packet type
				// byte and three composition-time bytes.
				int init = 5;
				
				if (nalUnitLength < 0)
					nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());
				
				frameType = H264Utils.extractFrameType(data, init, data.length - init, nalUnitLength);
			}

			return frameType;
		}

		private final int getNalUnitLength(IMediaStream stream, long ts)
		{
			// Defaults to 4-byte NAL length prefixes when no decodable codec config is available.
			int nalUnitLength = 4;
			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(ts);
			 
			if (videoCodecConfigPacket != null)
			{
				byte[] avcc = videoCodecConfigPacket.getData();
				int avccLen = videoCodecConfigPacket.getSize();
				
				if (avcc != null && avccLen > 5)
				{
					// The AVC decoder configuration record starts after the same 5-byte FLV video
					// header.
					H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avcc, 5);
					if (codecConfigInfo != null)
						nalUnitLength = codecConfigInfo.nalUnitLen;
				}
			}
			
		    return nalUnitLength;
		}
		
		private final String getCaptionText(AMFDataList params)
		{
			String text = null;
			
			// Only an object-typed second argument is read; anything else yields null and the
			// event is ignored.
			if (params.size() >= 2 && (params.getType(1) == 3 || params.getType(1) == 8))
			{
				text = params.getObject(1).getString(Base64.replace(47 * 27, ""));
			}
							
			return text;
		}
		
		private final List<String> splitCaptionLines(String text)
		{
			List<String> lines = new ArrayList<String>();
			
			// Each HTML break starts a new row; markup is stripped before wrapping so tags do not
			// count toward row width.
			for(String line : TimedTextConversionUtils.breakOnHtmlBreaks(text))
				lines.addAll(wrapLines(TimedTextConversionUtils.removeHtml(line), maxLineLength));
			
			return lines;
		}
		
		/**
		 * Example with maxLen 8: "hello world foo" splits at the space at index 5 into "hello",
		 * then "world" and "foo". Text with no whitespace in the first maxLen+1 characters is cut
		 * hard at maxLen; empty input still yields one empty line because the loop body runs once.
		 */
		private final List<String> wrapLines(String s, int maxLen)
		{
			List<String> list = new ArrayList<String>();
			String all = s.trim();
			
			do
			{
				String line = all;
				
				if (all.length() > maxLen)
				{
					boolean bFound = false;
					
					// charAt(maxLen) is in range because this branch runs only when the length
					// exceeds maxLen.
					for(int i = maxLen; i >= 0; i--)
					{
						if (Character.isWhitespace(all.charAt(i)))
						{
							bFound = true;
							line = all.substring(0,i);
							all = all.substring(i+1);
							
							break;
						}
					}
					
					if (!bFound)
					{
						line = all.substring(0, maxLen);
						all = all.substring(maxLen);
					}
				}
				else
					all = "";
				
				list.add(line.trim());
				all = all.trim();
				
			}
			while(all.length() > 0);
			
			return list;
		}
		
		private final byte[] encodeCharToCea608(CEACaptionConversionContext ccContext, String s, int offset, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ccContext, s, offset, characterSet, channel);
		}
		
		/**
		 * Counts the bytes buildCommandSet will write, using the same padding rules so the array
		 * it sizes matches; each line's count comes out even.
		 */
		private final int measureCommandBytes(CEACaptionConversionContext ccContext, List<String> lines, String characterSet, int channel)
		{
			int cbytes = 0;
			for(String line : lines)
			{
				int plen = 0;
				for(int i = 0; i < line.length(); i++)
				{
					byte charBytes[] = encodeCharToCea608(ccContext, line, i, characterSet, channel);
					for(int j = 0; j < charBytes.length; j++)
					{
						if ((charBytes[j] & 0x000000ff) < 0x20 && (plen % 2) > 0)
						{
							// inject a null value if the odd space and control character to ensure an even alignment
							plen++;
						}
					
						plen++;
					}
				}
				
				// add a null value if odd character count
				if ((plen % 2) > 0)
					plen++;
				
				cbytes += plen;
			}
			
			return cbytes;
		}
		
		/**
		 * Command order is ENM, RCL, an initial preamble, then per line a row preamble, a
		 * background attribute and the packed text, and finally EDM and EOC, which swap the loaded
		 * memory onto the screen.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext ccContext, List<String> lines, String characterSet, int channel)
		{
			int numHeaderCommandBytes = 3;
			int numLinePrefixCommandBytes = 2;
			int numLineSuffixCommandBytes = 2;
			
			CCCommandSet ccCommandSet = new CCCommandSet();
			int numCommandBytes = measureCommandBytes(ccContext, lines, characterSet, channel);
			ccCommandSet.ccCommands = new short[
					numHeaderCommandBytes
					+ (numLinePrefixCommandBytes * lines.size())
					+ (numCommandBytes / 2)
					+ numLineSuffixCommandBytes
					];
			
			int cpos = 0;
			
			// ENM - Erase non-displayed memory
			ccCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			// RCL - Resume caption loading
			ccCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
			// set the line and color
			ccCommandSet.ccCommands[cpos++] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] |ClosedCaptionCEA608Utils.COL0_LOWBYTE[colorIndex][0]);
			
			// Bottom-aligns the caption: with 2 lines, lpos is 13 and the lines go on rows 13 and
			// 14 of the 15-row grid.
			int lpos = 15 - lines.size();
			if (lpos < 0) lpos = 0;
				
			// add the text
			for(int i = 0; i < Math.min(lines.size(), 15); i++)
			{
				// set the line and color
				ccCommandSet.ccCommands[cpos++] = (short) (0x0000ffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][lpos + i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[colorIndex][lpos + i]));
				// BAS - Background attribute
				ccCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];

				String s = lines.get(i);
				int cn = 0;
				for(int j = 0; j < s.length(); j++)
				{
					byte charBytes[] = encodeCharToCea608(ccContext, s, j, characterSet, channel);
					for(int k = 0; k < charBytes.length; k++)
					{
						if ((charBytes[k] & 0x000000ff) < 0x20 && (cn % 2) > 0)
						{
							// inject a null value if the odd space and control character to ensure an even alignment
							ccCommandSet.ccCommands[cpos] |= 0x80;
							cn++;
							cpos++;
						}
						
						if ((cn % 2) <= 0)
						{
							ccCommandSet.ccCommands[cpos] =  charBytes[k];
							cn++;
							// The first byte of a pair moves to the high byte; the next byte is
							// ORed into the low byte.
							ccCommandSet.ccCommands[cpos] <<= 8;
						}
						else
						{
							ccCommandSet.ccCommands[cpos] |= charBytes[k];
							cn++;
							cpos++;
						}					
					}
				}
				
				// add a null value if odd character count
				if ((cn % 2) > 0)
				{
					// An odd-length line leaves its last command half filled; the low byte gets
					// the pad value so the next line starts on a new pair.
					ccCommandSet.ccCommands[cpos] |= 0x80;
					cpos++;
				}
			}
			
			// EDM - Erase displayed memory
			ccCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
			// EOC - End of caption
			ccCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
			
			return ccCommandSet;
		}

		public int getMaxDisplayTime()
		{
			return maxDisplayTimeMs;
		}

		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTimeMs = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrameLimit;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrameLimit = commandsPerFrame;
		}

		public int getChannel()
		{
			return channelNumber;
		}

		public void setChannel(int channel)
		{
			this.channelNumber = channel;
		}
		
		public int getColor()
		{
			return colorIndex;
		}
		
		public void setColor(int color)
		{
			this.colorIndex = color;
		}

		public String getCharacterSet()
		{
			return characterSetName;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSetName = characterSet;
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		
		WMSProperties properties = appInstance.getProperties();
		
		// Each setting keeps its field default when the property is absent.
		maxDisplayTime = properties.getPropertyInt(JSON.insert("", 1608 / 245), maxDisplayTime);
		commandsPerFrame = properties.getPropertyInt(JSON.insert("", 28 + 78), commandsPerFrame);
		channel = properties.getPropertyInt(Base64.replace(43 * 59, ""), channel);
		color = properties.getPropertyInt(JSON.insert("", 295 / 43), color);
		characterSet = properties.getPropertyStr(Base64.replace(21 - 4, ""), characterSet);
		logCaptions = properties.getPropertyBoolean(JSON.insert("", 51 * 39), logCaptions);
		allowTranscodeResults = properties.getPropertyBoolean(Base64.replace(93 + 77, ""), allowTranscodeResults);
		stripExistingCaptions = properties.getPropertyBoolean(JSON.insert("", 1113 / 213), stripExistingCaptions);
		
		getLogger().info(Base64.replace(55 + 99, "") + appInstance.getContextStr() + JSON.insert("", 326 / 89) + logCaptions);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("", 41 - -19) + appInstance.getContextStr() + "");
	}

	public void onStreamCreate(IMediaStream stream)
	{
		// Each stream gets a separate handler, so queues, timers and cached NAL length are not
		// shared between streams.
		ClosedCaptionStreamHandler streamHandler = new ClosedCaptionStreamHandler();
		streamHandler.setMaxDisplayTime(maxDisplayTime);
		streamHandler.setCommandsPerFrame(commandsPerFrame);
		streamHandler.setChannel(channel);
		streamHandler.setColor(color);
		streamHandler.setCharacterSet(characterSet);
				
		stream.getProperties().setProperty(JSON.insert("", 625 / 130), streamHandler);
		// Receives the caption data events handled by onCallback, while the SEI listener below
		// receives every H.264 video packet.
		stream.registerCallback(Base64.replace(54 + 53, ""), streamHandler);
		stream.addVideoH264SEIListener(streamHandler);
	}

	/*
	 * Call this method to add closed caption text to live streams.
	 */
	public void addClosedCaptionText(IMediaStream stream, String text)
	{
		Object obj = stream.getProperties().getProperty(Base64.replace(56 - 6, ""));
		if (obj == null)
			getLogger().warn(JSON.insert("", 88 + 45) + stream.getContextStr() + Base64.replace(-59 - -39, ""));
		else if (obj instanceof ClosedCaptionStreamHandler)
		{
			ClosedCaptionStreamHandler streamHandler = (ClosedCaptionStreamHandler)obj;
			streamHandler.addClosedCaptionText(text);
		}
	}
}
