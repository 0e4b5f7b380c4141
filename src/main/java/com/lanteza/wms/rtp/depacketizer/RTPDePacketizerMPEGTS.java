/*
 * Turns an MPEG-2 transport stream carried over RTP into audio and video packets written to tracks
 * of the owning RTP stream; the stream may sit behind a 12-byte RTP header. handleRTPPacket strips
 * that header and passes the block to an MPEG2MPTS parser. The parser's callbacks (patAvailable,
 * pmtAvailable, videoAvailable, audioAvailable) choose tracks and deliver payload.
 * handleRTPPacketInner instead parses 188-byte packets, PAT, PMT, SCTE-35 and PES headers itself.
 * Both routes feed beginAudioPes/appendAudioData/flushAudioFrames and
 * beginVideoPes/appendVideoData/flushVideoFrame, which share per-instance state: the selected PIDs
 * and codecs, continuity counters, pending PES lengths and rollover timecodes. startup must run
 * before packets arrive so filters, alignment flags and packet defaults are set, and the first PMT
 * that selects a PID creates the audio or video track the flush methods write to.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The fields, declared after the methods, carry parse and frame assembly state from one packet or
 * callback to the next, so the order in which data reaches an instance matters to every method.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	
	/**
	 * Cached stream prefix for log lines; stays null until a track is known so getLogPrefix can
	 * build it later.
	 */
	private String logPrefix = null;
	/**
	 * Parser used by the handleTransportStreamBlock path; created on the first block and then
	 * kept, with this object registered as its listener.
	 */
	private MPEG2MPTS mpegTransport = null;
	/**
	 * Program entry whose PMT is currently followed; patAvailable compares each new choice against
	 * it to decide whether the old PMT stream must be stopped.
	 */
	private ProgramAssociationTable.ProgramEntry program = null;
	/**
	 * Track from the most recent handleTransportStreamBlock call; the listener callbacks receive
	 * no track of their own, so they use this one.
	 */
	private RTPTrack track = null;
	/**
	 * PIDs started with startStreamSCTE together with their descriptors, kept so that a later PMT
	 * or PAT can stop them; iteration follows the order in which PMT streams added them.
	 */
	private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	
	/**
	 * Builds the prefix once from the stream's app name, instance name and stream name plus a
	 * suffix from Base64.replace. While no track is set it returns a blank prefix without caching,
	 * so a real prefix is still built once handleTransportStreamBlock stores a track.
	 */
	private String getLogPrefix()
	{
		if(logPrefix == null)
		{
			if(track == null)
				return "";

			logPrefix = ""+track.getStream().getAppName()+""+track.getStream().getAppInstanceName()+""+track.getStream().getStreamName()+Base64.replace(21 * 23, "");
			
		}
		
		return logPrefix;
	}
	
	/**
	 * Lets callers skip a log line when the throttle says so; used for per-block parse errors that
	 * would otherwise repeat for every incoming block.
	 */
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}

	/**
	 * Splits the message on a separator read from a system property, whose key comes from
	 * Base64.replace, and logs each piece with the stream prefix, so multi-line text such as a
	 * table dump becomes separately prefixed entries. The error, warn, info and debug methods
	 * below follow the same pattern at their own levels. String.split treats the separator as a
	 * regular expression.
	 */
	public void logFatal(String msg)
	{
		String lines[] = msg.split(System.getProperty(Base64.replace(45 * 35, "")));
		for(String line : lines)
			WMSLoggerFactory.getLogger(null).fatal( getLogPrefix()+line);
	}
	
	public void logError(String msg)
	{
		String lines[] = msg.split(System.getProperty(JSON.insert("", 543 / 144)));
		for(String line : lines)
			WMSLoggerFactory.getLogger(null).error(getLogPrefix()+ line);
	}
		
	public void logWarn(String msg)
	{
		String lines[] = msg.split(System.getProperty(Base64.replace(463 / 74, "")));
		for(String line : lines)
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix()+line);
	}
	
	public void logInfo(String msg)
	{
		String lines[] = msg.split(System.getProperty(Base64.replace(3 * 27, "")));
		for(String line : lines)
			WMSLoggerFactory.getLogger(null).info(getLogPrefix()+ line);
	}
		
	public void logDebug(String msg)
	{
		String lines[] = msg.split(System.getProperty(Base64.replace(17 - 48, "")));
		for(String line : lines)
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix()+line);
	}
	
	/**
	 * Chooses which program's PMT to follow. The first entry with a non-zero program number that
	 * passes programNumberFilter wins, in the iteration order of pat.programs; a negative filter
	 * accepts any program, and skipped entries are logged. When nothing qualifies but a program
	 * was being followed, its PMT, video, audio and SCTE PIDs are stopped; otherwise a changed
	 * program has its old PMT stopped and the new one started.
	 */
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(JSON.insert("", 174 / 39));
		logInfo(pat.toString());
		
		ProgramAssociationTable.ProgramEntry p = null;
		
		for(ProgramAssociationTable.ProgramEntry programEntry:pat.programs.values())
		{
			// Program number 0 is passed over; parsePAT treats the same kind of entry as the
			// network PID rather than as a program.
			if(programEntry.programNo == 0)
				continue;
			
			if (this.programNumberFilter < 0 || programEntry.programNo == this.programNumberFilter) {
				p = programEntry;
				break;
			} else
				logInfo(Base64.replace(39 * 35, "")+programEntry.programNo+JSON.insert("", 112 - 63)+this.programNumberFilter);
		}
		
		// The followed program no longer appears or no longer matches the filter. Video and audio
		// PIDs go back to -1 so that a later PMT can select new ones from scratch.
		if (p == null && program != null) {
			logInfo(Base64.replace(20 - -58, ""));
			mpegTransport.stopStreamPMT(program);
			if(videoPid != -1) {
				mpegTransport.stopStream(videoPid);
				videoPid = -1;
			}
			
			if(audioPid != -1) {
				mpegTransport.stopStream(audioPid);
				audioPid = -1;
			}
			
			if(pidDescriptors.size() != 0)
			{
				for(Integer pid : pidDescriptors.keySet()) {
					mpegTransport.stopStream(pid);
				}
			}
		} else {
			// startStreamPMT runs even when the program is unchanged, so a repeated PAT restarts
			// the same PMT stream; only a different program causes the old one to be stopped
			// first.
			if (program != null) {
				if (!program.equals(p))
					mpegTransport.stopStreamPMT(program);
			}
			if (p != null) {
				mpegTransport.startStreamPMT(p);
				program = p;
			}
		}
	}
	
	/**
	 * Selects the elementary streams of the followed program. One pass over pmt.streams accepts
	 * the first supported video stream that passes the PID filter and the first supported audio
	 * stream that passes the language, PID and AC3 checks. On first selection each gets a new
	 * RTPTrack on the stream before its PID is started on mpegTransport. With SCTE-35 enabled and
	 * a matching registration descriptor, descriptors of the remaining streams are gathered and
	 * their PIDs started as SCTE streams. Afterwards any previously selected video, audio or SCTE
	 * PID that this PMT no longer supplies is stopped.
	 */
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(Base64.replace(827 / 249, ""));
		logInfo(pmt.toString());
		
		boolean headerValid = false;
		
		// look for a registration_descriptor (tag 0x05) with the 'CUEI' format identifier
		Map<Integer, ArrayList<Descriptor>> pids = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		// headerValid becomes true when any registration descriptor among the program descriptors
		// carries the format identifier compared below; without one, the SCTE descriptors of this
		// PMT are ignored even though scte35Enabled is set.
		if(scte35Enabled & (pmt.programDescriptors.size() > 0))
		{
			ArrayList<Descriptor> list = pmt.programDescriptors.get(5);
			if(list.size() != 0)
			{
				for(Descriptor d : list)
				{
					RegistrationDescriptor rd = (RegistrationDescriptor)d;
					
					headerValid |= (rd.formatIdentifier == 1129661769);
				}
			}
			
			if(headerValid)
				logInfo(Base64.replace(924 / 136, ""));
		}

		// The PCR PID is handed to the parser on every PMT, before any stream is started, so a
		// changed PCR PID takes effect with this table.
		mpegTransport.setPCRPid(pmt.PCR_PID);

		boolean gotAudio = false;
		boolean gotVideo = false;
		
		// SCTE-35 descriptors are only collected when enabled and announced in the PMT
		boolean skipScte = scte35Enabled && headerValid ? false : true;
		
		for (ProgramMapTable.StreamInfo stream : pmt.streams.values())
		{
			// Only the first video stream whose type maps to a codec in STREAMTYPES_VIDEO and that
			// passes videoPidFilter is used; gotVideo blocks the rest for this PMT. Types that map
			// to -1 fall through to the audio and SCTE checks.
			if(stream.isVideoStreamType() && !gotVideo)
			{
				// extract a supported video codec
				int videoCodecId = RTPDePacketizerMPEGTS.streamTypeToVideoCodec(stream.streamType);
				
				if(videoCodecId >= 0)
				{
					// A set videoPidFilter rejects every other PID; the continue also skips the
					// SCTE collection for that stream.
					if(videoPidFilter != -1 && stream.PID != videoPidFilter)
					{
						logInfo(String.format(JSON.insert("", 54 + 72), stream.PID, videoPidFilter));
						continue;
					}
					
					// A different PID from the one already selected: the old PID is stopped and
					// the new one started, reusing the existing videoTrack and this.videoCodecId
					// instead of creating a new track.
					if(videoPid >= 0 && videoPid != stream.PID)
					{
						if(videoPid >= 0)
							mpegTransport.stopStream(videoPid);
						
						mpegTransport.startStreamVideo(stream.PID, this.videoCodecId);
						
						logInfo(Base64.replace(66 - 32, "") + Integer.toHexString(this.programNumberFilter) + Base64.replace(487 / 70, "") + Integer.toHexString(stream.PID) + Base64.replace(7 * 45, "") + (this.videoPidFilter >= 0?Base64.replace(306 / 74, "") + Integer.toHexString(videoPidFilter):JSON.insert("", 821 / 141)) + Base64.replace(51 - 61, "") + FLVUtils.videoCodecToString(videoCodecId) + ""+stream.streamType);
						track.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = stream.PID;
					}
					else if(videoPid == -1)
					{
						// First selection: record the codec, create the video track on the stream,
						// set the codec on the base track and on videoPacket, copy the base
						// track's info, and only then start the PID, so videoAvailable finds
						// videoTrack ready when data arrives.
						logInfo(Base64.replace(41 + 14, "") + Integer.toHexString(this.programNumberFilter) + JSON.insert("", 112 - 75) + Integer.toHexString(stream.PID) + JSON.insert("", 63 * 39) + (this.videoPidFilter >= 0?Base64.replace(1128 / 176, "") + Integer.toHexString(videoPidFilter):Base64.replace(72 + 100, "")) + JSON.insert("", 10 - -1) + FLVUtils.videoCodecToString(videoCodecId) + ""+stream.streamType);
						
						this.videoCodecId = videoCodecId; // extracts the first video pid found
						track.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = stream.PID;
						this.videoTrack = new RTPTrack(JSON.insert("", 706 / 102));
						this.track.getStream().addTrackInternal(this.videoTrack);
						this.videoTrack.setStream(this.track.getStream());
						this.videoTrack.setTrackType(9);
						setVideoCodecId(this.track, this.videoCodecId);
						this.videoPacket.setCodec(this.videoCodecId);

						// make sure to copy the track info from the base track if it exists.
						RTPTrack copyTrack = this.track.getStream().getTrack(JSON.insert("", 51 * 49));
						if(copyTrack != null)
						{
							for(String key : copyTrack.getTrackInfoKeys())
							{
								String value = copyTrack.getTrackInfo(key);
								this.videoTrack.addTrackInfo(key, value);
							}
							
							// For codec id 7, flushVideoFrame takes a codec config already on
							// videoTrack in preference to extracting one from frame data, so
							// config gained from the copied track info is used from the first
							// frame on.
							this.videoTrack.extractCodecConfigFromTrackInfo();
						}
						
						mpegTransport.startStreamVideo(stream.PID, this.videoCodecId);
					}
					
					// Marking the stream as taken and continuing keeps it out of the audio and
					// SCTE checks.
					gotVideo = true;
					continue;
				}
			}
			// Audio candidates are rejected in this order: language filter, audioPidFilter, then
			// codec id 1 (the AC3 row of STREAMTYPES_AUDIO) when importAC3 is off. A rejected
			// stream does not set gotAudio, so a later stream in the PMT can still be chosen.
			if(stream.isAudioStreamType() && !gotAudio)
			{
				// extract a supported audio codec
				int audioCodecId = RTPDePacketizerMPEGTS.streamTypeToAudioCodec(stream.streamType);
				
				if(audioCodecId >= 0)
				{
					boolean foundLanguageMatch = false;
					
					String mediaLang = null;
					
					// Language descriptors under tag 10 may list several codes; mediaLang joins
					// all of them for logging, while one code equal to audioLanguageFilter,
					// ignoring case, is enough for a match.
					ArrayList<Descriptor> audioLangDescriptiors = stream.descriptors.get(10);
					if(audioLangDescriptiors != null)
					{
						for(Descriptor d : audioLangDescriptiors)
						{
							LanguageDescriptor ld = (LanguageDescriptor)d;
							
							for(LanguageDescriptor.LanguageCode lc : ld.codes.values())
							{
								if(mediaLang == null)
									mediaLang = lc.code;
								else
									mediaLang = mediaLang + "" + lc.code;
								
								if(audioLanguageFilter != null && !lc.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
									continue;
								
								foundLanguageMatch = true;
							}
						}
					}
					
					// Without any language code a fixed label from Base64.replace is logged
					// instead.
					if(audioLangDescriptiors == null || mediaLang == null)
						mediaLang = Base64.replace(109 + 61, "");
					
					if(audioLanguageFilter != null && !foundLanguageMatch)
					{
						logInfo(JSON.insert("", 45 * 39) + stream.PID + JSON.insert("", -32 - 61) + audioLanguageFilter);
						continue;
					}
					
					if(audioPidFilter != -1 && audioPidFilter != stream.PID)
					{
						logInfo(Base64.replace(697 / 112, "") + stream.PID + JSON.insert("", 9 * 61) + audioPidFilter);
						continue;
					}
					
					if(audioCodecId == 1 && !importAC3)
					{
						logInfo(JSON.insert("", -45 + 48) + stream.PID + JSON.insert("", 962 / 249));
						continue;
					}
					
					// Switching audio PIDs stops the old one and starts the new, keeping the
					// existing audioTrack and the previously chosen audioCodec.
					if(audioPid >= 0 && audioPid != stream.PID)
					{
						if(audioPid >= 0)
							mpegTransport.stopStream(audioPid);
						
						mpegTransport.startStreamAudio(stream.PID, audioCodec);
						
						logInfo(Base64.replace(55 * 23, "") + Integer.toHexString(program.programNo) + JSON.insert("", 30 + 124) + Integer.toHexString(stream.PID) + Base64.replace(36 + 59, "") + (this.audioPidFilter >= 0 ? JSON.insert("", 51 * 23) + Integer.toHexString(audioPidFilter) : (this.audioLanguageFilter != null ? JSON.insert("", 13 * 31) + this.audioLanguageFilter : Base64.replace(33 * 55, ""))) + Base64.replace(64 + 52, "") + FLVUtils.audioCodecToString(audioCodecId) + ""+stream.streamType + Base64.replace(-71 + 98, "") + mediaLang);
						track.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = stream.PID;
					}
					else if(audioPid == -1)
					{
						// First selection: store the codec, create the audio track, set its codec
						// on the base track and on audioPacket, copy the base track info, and only
						// then start the PID so that audioAvailable has audioTrack and audioCodec
						// in place.
						logInfo(JSON.insert("", 53 * 55) + Integer.toHexString(program.programNo) + JSON.insert("", 47 - -18) + Integer.toHexString(stream.PID) + JSON.insert("", 41 * 25) + (this.audioPidFilter >= 0 ? JSON.insert("", 31 * 49) + Integer.toHexString(audioPidFilter) : (audioLanguageFilter != null ? Base64.replace(47 * 25, "") + audioLanguageFilter : Base64.replace(1064 / 178, ""))) + Base64.replace(27 * 7, "") + FLVUtils.audioCodecToString(audioCodecId) + ""+stream.streamType + Base64.replace(51 + 83, "") + mediaLang);
						
						audioCodec = audioCodecId;
						track.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = stream.PID;
						this.audioTrack = new RTPTrack(JSON.insert("", 9 * 21));
						this.track.getStream().addTrackInternal(this.audioTrack);
						this.audioTrack.setStream(this.track.getStream());
						this.audioTrack.setTrackType(8);
						setAudioCodecId(this.track, this.audioCodec);
						this.audioPacket.setCodec(this.audioCodec);

						// make sure to copy the track info from the base track if it exists.
						RTPTrack copyTrack = this.track.getStream().getTrack(Base64.replace(1176 / 234, ""));
						if(copyTrack != null)
						{
							for(String key : copyTrack.getTrackInfoKeys())
							{
								String value = copyTrack.getTrackInfo(key);
								this.audioTrack.addTrackInfo(key, value);
							}
							
							this.audioTrack.extractCodecConfigFromTrackInfo();
						}

						mpegTransport.startStreamAudio(stream.PID, audioCodec);
					}
					
					gotAudio = true;
					continue;
				}
			}
			
			// Reached only by streams not taken as audio or video above. Descriptors under tags
			// 138 and 82 are grouped by PID in pids, which starts empty for every PMT; a PID gets
			// startStreamSCTE once at least one such descriptor is found for it.
			if(!skipScte)
			{
				for(Descriptor d : stream.descriptors.get(138))
				{
					ArrayList<Descriptor> list = pids.get(stream.PID);
					
					if(list == null)
						list = new ArrayList<Descriptor>();
					
					list.add(d);
					pids.put(stream.PID, list);
					logInfo(JSON.insert("", 23 * 31) + stream.PID);
				}
				
				for(Descriptor d : stream.descriptors.get(82))
				{
					ArrayList<Descriptor> list = pids.get(stream.PID);
					
					if(list == null)
						list = new ArrayList<Descriptor>();
					
					list.add(d);
					pids.put(stream.PID, list);
				}
				
				if(pids.containsKey(stream.PID))
					mpegTransport.startStreamSCTE(stream.PID);
			}
			
			// With SCTE collection off there is nothing left to gather once both media streams are
			// chosen, so the loop stops early; with collection on, every stream is visited.
			if(gotVideo && gotAudio && skipScte)
				break;
		}
		
		// A previously selected PID that this PMT did not supply is stopped and reset to -1; its
		// track stays on the stream.
		if(!gotVideo && videoPid != -1)
		{
			logInfo(Base64.replace(775 / 210, "") + videoPid + JSON.insert("", 93 + 55));
			mpegTransport.stopStream(videoPid);
			videoPid = -1;
		}
		
		if(!gotAudio && audioPid != -1)
		{
			logInfo(Base64.replace(494 / 118, "") + audioPid + JSON.insert("", 1385 / 200));
			mpegTransport.stopStream(audioPid);
			audioPid = -1;
		}
		
		// putAll followed by the sweep leaves exactly the PIDs of this PMT. For example, old keys
		// {0x101, 0x102} and new {0x102, 0x103} first become {0x101, 0x102, 0x103}, then 0x101 is
		// stopped and removed, and the descriptors of 0x102 are replaced by the new list.
		if(pids.size() > 0)
		{
			pidDescriptors.putAll(pids);
			
			// sweep incoming for removed / updated pids
			Iterator<Integer> pidIterator = pidDescriptors.keySet().iterator();
			while(pidIterator.hasNext())
			{
				int pid = pidIterator.next();
				if(!pids.containsKey(pid))
				{
					mpegTransport.stopStream(pid);
					pidIterator.remove();
				}
			}
			
		} else {
			
			// No SCTE descriptors in this PMT: every tracked SCTE PID is stopped and dropped from
			// the map.
			if(pidDescriptors.size() > 0)
			{
				Iterator<Integer> pidIterator = pidDescriptors.keySet().iterator();
				while(pidIterator.hasNext())
				{
					int pid = pidIterator.next();
					mpegTransport.stopStream(pid);
					pidIterator.remove();
				}
			}
		}
	}

	/**
	 * Splice information tables reported by the parser are only logged; nothing else acts on them
	 * here.
	 */
	public void sitAvailable(SpliceInformationTable sit)
	{
		logInfo(JSON.insert("", 88 - 37)+sit.toString());
	}

	
	/**
	 * Adaptation fields reported by the parser are not used on this path.
	 */
	public void adaptationFieldAvailable(AdaptationField adaptationField)
	{
	}
	
	/**
	 * Listener path for video. pesHdr is null for packets that continue a PES and non-null when a
	 * PES starts in the packet. The logic mirrors the video branch of handleRTPPacketInner:
	 * aligned streams start or extend a frame at each PES start, unaligned streams buffer the
	 * first packets of a PES to look for a start code. Appended data carries the packet's
	 * continuity counter, except bytes from the search buffer, which pass -1 so no continuity
	 * check is made.
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHdr)
	{
		// The payload array is handed to a PacketFragment that stays in videoPacket until
		// flushVideoFrame clears it, so each packet is read into an array of its own.
		byte[] payload = new byte[payloadLen];
		
		packet.payloadRead(payload, 0, payloadLen);

		// Continuation data goes straight to the open frame, where appendVideoFragment checks the
		// continuity counter.
		if(pesHdr == null)
		{
			appendVideoData(this.track, packet.continuityCounter, payload, 0, payloadLen);
		} else {
			// A PES header with stream id 0xB2 leaves its packet's payload unused: nothing is
			// buffered or appended for it.
			if(pesHdr.streamId == 0xB2)
			{
				pesHdr.streamId = 0xB2;
			} else {
				// A negative PTS means the header carried none; videoPts then keeps the last known
				// value, and the start-or-extend test below compares against that.
				if(pesHdr.PTS >= 0)
					this.videoPts = pesHdr.PTS;
				
				if(videoAligned)
				{
					// new video start if more than x seconds since last frame or new audio occurred
					if(packet.PUSI)
					{
						// A new frame starts when the PES PTS differs from the PTS the current
						// frame started with, stored in audioFrameStart, or after more than
						// videoExtensionCountMax merges. Example with the default maximum of 30:
						// three PES headers all carrying PTS 9000 make one frame, begun by the
						// first and extended twice, leaving videoExtensionCount at 2.
						if(this.videoExtensionCount > this.videoExtensionCountMax || this.audioFrameStart != this.videoPts)
						{
							if(hasVideoFrame)
								flushVideoFrame(this.track);
							
							beginVideoPes(this.track, pesHdr.length, pesHdr.PTS, pesHdr.DTS);
							hasVideoFrame = true;
							this.audioFrameStart = this.videoPts;
							this.videoExtensionCount = 0;
						}
						else 
						{
							// Extending adds the PES length to the expected frame size, so the
							// size check in flushVideoFrame still balances against all the bytes
							// appended.
							if(hasVideoFrame)
								addVideoPayloadLength(this.track, pesHdr.length);
							
							this.videoExtensionCount++;
						}
					}
					
					appendVideoData(this.track, packet.continuityCounter, payload, 0, payloadLen);
				} else {
					// need to wait for video frame and search for first h264 nal header
					if(this.pesBuffer != null)
					{
						packet.payloadRead(this.pesBuffer, this.pesBufferLength, payloadLen);
						this.pesBufferLength += payloadLen;
						this.pesPacketCount++;
						
						if(this.pesPacketCount >= 2)
						{
							// find a start code
							int j = 0;
							while(j < this.pesBufferLength-2)
							{
								if(this.pesBuffer[j+0] != 0 ||
								   this.pesBuffer[j+1] != 0 ||
								   this.pesBuffer[j+2] != 1)
								{
									j++;
									continue;
								}
								
								// A zero just before 00 00 01 is taken as part of a four-byte
								// start code, so it is not left at the end of the previous frame.
								if(j > 0 && this.pesBuffer[j-1] == 0)
									j--;

								// Bytes before the start code finish the previous frame, which is
								// then flushed; the new frame begins at the start code with the
								// PTS and DTS saved when buffering began and a frame length of 0,
								// which turns off the size check for it.
								if(j > 0 && hasVideoFrame)
									appendVideoData(this.track, -1, this.pesBuffer, 0, j);
								
								if(hasVideoFrame)
									flushVideoFrame(this.track);
								
								beginVideoPes(this.track, 0, this.pesPts, this.pesDts);
								hasVideoFrame = true;						
								appendVideoData(this.track, -1, this.pesBuffer, j, this.pesBufferLength-j);
								break;
							}
							
							// The search buffer is released after the scan and the next PES start
							// can open a new one.
							this.pesBuffer = null;
							this.pesPacketCount = 0;
							this.pesBufferLength = 0;
						}
					} else {
						// start a new pes frame
						if(packet.PUSI)
						{
							// new video start if more than x seconds since last frame or new audio occurred
							if(this.videoExtensionCount > this.videoExtensionCountMax || this.audioFrameStart != this.videoPts)
							{
								// Rather than starting a frame at once, the PES timestamps are
								// saved and the first packet goes into a fresh search buffer; the
								// frame itself begins once a start code is found.
								this.pesHeaderLength = pesHdr.length;
								this.pesPts = pesHdr.PTS;
								this.pesDts = pesHdr.DTS;
								this.pesBuffer = new byte[1024];
								this.pesPacketCount = 0;
								this.pesBufferLength = 0;
								packet.payloadRead(this.pesBuffer, this.pesBufferLength, payloadLen);
								this.pesBufferLength += payloadLen;
								this.pesPacketCount++;
								this.audioFrameStart = this.videoPts;
								this.videoExtensionCount = 0;
							}
							else 
							{
								// Merging with length 0 leaves the expected size unchanged; only
								// the merge count grows.
								if(hasVideoFrame)
									addVideoPayloadLength(this.track, 0);
								
								this.videoExtensionCount++;
							}
						}
						
						// With no search buffer open, the payload belongs to the current frame.
						if(this.pesBuffer == null)
							appendVideoData(this.track, -1, payload, 0, payloadLen);
					}
				}
			}
		}
	}
	
	/**
	 * Listener path for audio: a PES start first flushes whatever the previous PES collected and
	 * opens the new one with its length and timestamps, before this packet's payload is appended.
	 */
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHdr)
	{
		if(pesHdr != null)
		{
			flushAudioFrames(this.track);
			beginAudioPes(this.track, pesHdr.length, pesHdr.PTS, pesHdr.DTS);
		}
		
		// As on the video side, the payload gets its own array because audio fragments keep a
		// reference to it until the next flush.
		byte[] payload = new byte[payloadLen];
		packet.payloadRead(payload, 0, payloadLen);
		
		appendAudioData(this.track, packet.continuityCounter, payload, 0, payloadLen);
	}

	
	/**
	 * Entry point of the parser path: stores the track for the listener callbacks, creates the
	 * parser on the first block with this object as listener and PAT monitoring started, then
	 * feeds the block. Argument and I/O errors are logged as warnings and any other exception as
	 * an error, all through the throttle, so a malformed block is dropped and the next one is
	 * still parsed.
	 */
	protected void handleTransportStreamBlock(SocketAddress socketAddr, RTPTrack track, byte[] data, int offset,int payLoadLen)
	{
		this.track = track;
		
		if(mpegTransport == null)
		{
			logInfo(Base64.replace(89 + 27, ""));
			
			mpegTransport = new MPEG2MPTS();
			mpegTransport.listen(this);
			mpegTransport.startStreamPAT();
		}
		
		try
		{
			mpegTransport.processNewBuffer(data, offset, payLoadLen);
		} catch (IllegalArgumentException e) {
			if(logThrottleDoLog())
				logWarn(JSON.insert("", 29 * 39)+e.toString());
		} catch (IOException e) {
			if(logThrottleDoLog())
				logWarn(JSON.insert("", 57 * 57)+e.toString());
		} catch (Exception e) {
			if(logThrottleDoLog())
				logError(Base64.replace(19 * 7, "")+e.toString());
		}

	}
		
	/**
	 * Added to every PTS and DTS decoded in handleRTPPacketInner. Being static, a value set
	 * through setDebugTSOffset shifts timestamps for all instances at once; the parser path does
	 * not read it.
	 */
	public static long debugTSOffset = 0;

	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(JSON.insert("", 33 - -54)+debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}
	
	
	/**
	 * Only adds a debug line after the base class initialisation.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem producer)
	{
		super.init(rtpContext, producer);
		
		if(this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -24 - 38));	
	}

	/**
	 * Prepares one track for input. Settings are applied twice, first from the depacketizer
	 * properties and then from the stream's own context, which also supplies the PID, program and
	 * language filters. Packet types and default codecs are set here and replaced once a PMT picks
	 * real codecs, and the RTCP handler gets this object as its timecode provider.
	 */
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
		dePacketizerMPEGTSContext.loadSettings(this.properties);
		applySettings(dePacketizerMPEGTSContext);
		
		// SCTE-35 handling is switched on only through this property; the field's current value,
		// false unless already changed, is the fallback.
		scte35Enabled = properties.getPropertyBoolean(Base64.replace(12 - -51, ""), scte35Enabled);
		
		RTPStream rtpStream = track.getRTPStream();

		// If anything in this block throws, for example when the stream has no MPEG-TS context,
		// the filters are taken straight from the stream instead, replacing any that were already
		// assigned here.
		try {
			dePacketizerMPEGTSContext = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applySettings(dePacketizerMPEGTSContext);
			this.audioPidFilter = dePacketizerMPEGTSContext.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID()).intValue();
			this.videoPidFilter = dePacketizerMPEGTSContext.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID()).intValue();
			this.programNumberFilter = dePacketizerMPEGTSContext.programIDFilter.get(rtpStream.getMPEGTSProgramID()).intValue();
			this.audioLanguageFilter = dePacketizerMPEGTSContext.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		} catch(Exception e) {
			if(rtpStream != null) {
				this.audioPidFilter = rtpStream.getMPEGTSAudioPID();
				this.videoPidFilter = rtpStream.getMPEGTSVideoPID();
				this.programNumberFilter = rtpStream.getMPEGTSProgramID();
				this.audioLanguageFilter = rtpStream.getMPEGTSAudioLanguage();
			}
		}
		
		// Only settings that differ from the field defaults are logged.
		if(this.audioAligned == false)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 514 / 135) + this.audioAligned);
		
		if(this.videoAligned == false)
			WMSLoggerFactory.getLogger(null).info(Base64.replace(313 / 89, "") + this.videoAligned);
		
		if(this.adjustBFrameTimecodes == true)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 39 - -55) + this.adjustBFrameTimecodes);

		if(this.dropIncompleteVideoFrames == true)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 9 * 55));

		if(this.logIncompleteVideoFrames == true)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 5 * 15));

		
		// Defaults until a PMT is parsed: audio codec 10 and video codec 7 are the ids the
		// stream-type tables give to AAC and H.264.
		this.audioPacket.setType(8);
		this.audioPacket.setCodec(10);	// set default codec, but is set in the pmt parser
		this.audioPacket.setFrameType(15);
		this.audioPacket.setDebugLog(this.debugLog);
		
		this.videoPacket.setType(9);
		this.videoPacket.setCodec(7);	// set default codec, is set in the pmt parser
		this.videoPacket.setDebugLog(this.debugLog);
		
		
		// Registers the RTCP event handler with this object as its timecode provider, so
		// getAdjTimecode can be asked for adjusted times.
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventHandler);

		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}
	
	/**
	 * Each context entry is queried with the field's current value as its argument and the result
	 * replaces the field, so the call made with the stream context comes after, and can change,
	 * the values taken from the properties.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext)
	{
		audioAligned = dePacketizerMPEGTSContext.audioIsAligned.get(audioAligned).booleanValue();
		videoAligned = dePacketizerMPEGTSContext.videoIsAligned.get(videoAligned).booleanValue();
		adjustBFrameTimecodes = dePacketizerMPEGTSContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes).booleanValue();
		dropIncompleteVideoFrames = dePacketizerMPEGTSContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames).booleanValue();
		logIncompleteVideoFrames = dePacketizerMPEGTSContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames).booleanValue();
		videoExtensionCountMax = dePacketizerMPEGTSContext.videoExtensionCountMax.get(videoExtensionCountMax).intValue();
		mapTimeToSystemTime = dePacketizerMPEGTSContext.mapTimeToSystemTime.get(mapTimeToSystemTime).booleanValue();
		systemTimeWindow = dePacketizerMPEGTSContext.mapTimeToSystemTimeWindow.get(systemTimeWindow).longValue();
		importAC3 = dePacketizerMPEGTSContext.importAC3.get(importAC3).booleanValue(); 
	}
	
	/**
	 * Nothing is released; parser, tracks and selection state stay on the instance.
	 */
	public void shutdown(RTPTrack track)
	{
		
	}
	
	/**
	 * Linear lookup of a PMT stream type in STREAMTYPES_AUDIO, returning -1 for types without a
	 * row such as STREAMTYPE_PRIVATE_DATA (0x06). For example 0x0F and 0x11 both give 10, 0x81
	 * gives 1.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0; i< STREAMTYPES_AUDIO.length; i++)
		{
			if(streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		
		return -1;
	}

	/**
	 * Same lookup against STREAMTYPES_VIDEO: 0x1B gives 7, 0x02 and 0x80 give 11, 0x10 gives 10,
	 * and anything else -1.
	 */
	public static int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0; i< STREAMTYPES_VIDEO.length; i++)
		{
			if(streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1]; 
		}
		
		return -1;
	}
	
	/**
	 * Accepts a track whose sample type, lowercased, starts with one of two prefixes built by
	 * JSON.insert; a null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		
		if(sampleType != null)
		{
			sampleType = sampleType.toLowerCase();
			
			if(sampleType.startsWith(JSON.insert("", 46 - -29)) || sampleType.startsWith(JSON.insert("", -63 - -61)))
				return true;
		}
		
		return false;
	}

	/**
	 * Returns the time sync timecode converted to the track's timescale once the RTCP handler
	 * reports it ready for this track; otherwise -1, which includes the case where
	 * timeSyncTimecode is still -1.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(this.timeSyncTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.timeSyncTimecode))
			return this.rtcpHandler.convertTimeSyncTimecode(this.timeSyncTimecode, track.getTimescale());
		
		return -1;
	}

	/**
	 * Only forwards to the base class.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] data, int offset, int payLoadLen)
	{
		super.handleRTCPPacket(socketAddr, track, data, offset, payLoadLen);
	}
	
	
	/**
	 * Transport packets are 188 bytes and begin with sync byte 0x47; TS_RTPHEADER is the fixed
	 * 12-byte RTP header that handleRTPPacket strips.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;
	
	/**
	 * Splice command types; handleRTPPacketInner decodes only SPLICECOMMANDTYPE_SPLICEINSERT and
	 * warns about the rest.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;


	/**
	 * Each row maps a PMT stream type to a codec id; streamTypeToVideoCodec returns the second
	 * column of the first matching row.
	 */
	public static final int STREAMTYPE_VIDEO_H264     		  = 0x1B;
	public static final int STREAMTYPE_VIDEO1_MPEG2     	  = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2     	  = 0x80;
	public static final int STREAMTYPE_VIDEO_MPEG4            = 0x10;
	public static final int[][] STREAMTYPES_VIDEO =
	{
		{STREAMTYPE_VIDEO_H264, 7},
		{STREAMTYPE_VIDEO1_MPEG2, 11},
		{STREAMTYPE_VIDEO2_MPEG2, 11},
		{STREAMTYPE_VIDEO_MPEG4, 10},
	};

	/**
	 * Audio rows give the codec ids the audio path branches on: 10 for both AAC types, 2 for both
	 * MP3 types and 1 for AC3. STREAMTYPE_PRIVATE_DATA has no row.
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1          = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2          = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1          = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2          = 0x04;
	public static final int STREAMTYPE_PRIVATE_DATA         = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3 			= 0x81;
	public static final int[][] STREAMTYPES_AUDIO =
	{
		{STREAMTYPE_AUDIO_AAC_1, 10},
		{STREAMTYPE_AUDIO_AAC_2, 10},
		{STREAMTYPE_AUDIO_MP3_1, 2},
		{STREAMTYPE_AUDIO_MP3_2, 2},
		{STREAMTYPE_AUDIO_AC3, 1},
	};


	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;	// milliseconds, converted to 90kHz ticks when used
	/**
	 * 0x1ffffffff keeps the low 33 bits, the width of PES timestamps and of the system ticks
	 * compared with them.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1ffffffffL;
	/**
	 * Selects the bits just above those 33 (bits 33 to 43), which are copied into the rollover
	 * timecodes when system time mapping starts.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xffe00000000L;
	
	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Selected elementary stream PIDs; -1 means none is selected, and the packet routing then
	 * ignores that media type.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * -1 until a time sync timecode is known; getAdjTimecode returns -1 while it is.
	 */
	private long timeSyncTimecode = -1;
	private long lastTimecode = -1;
	private boolean enabled = true;
	
	private int frameCounter = 0;
	
	/**
	 * Filled by parsePAT: the PID of program 0, and the PMT PIDs of the other programs, which
	 * handleRTPPacketInner parses as PMT sections. The shown code only ever adds to pmtPids.
	 */
	private int networkPid = -1;
	private Set<Integer> pmtPids = new HashSet<Integer>();

	/**
	 * -1 for a PID or program filter, or null for the language, means no filter.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;
	private String audioLanguageFilter = null;
	private int programNumberFilter = -1;
	
	private boolean debugPrint = false;
	private boolean dumpEnabled = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * PTS the current video frame started with; the start-or-extend test compares each new PES PTS
	 * against it.
	 */
	private long audioFrameStart = -1;
	
	/**
	 * Most recent PTS seen on the video PID; unchanged by a PES that carries none.
	 */
	private long videoPts = -1;	

	/**
	 * Codec id of the selected audio stream, -1 until a PMT chooses one; it selects the AAC, MP3
	 * or AC3 branches of the audio code.
	 */
	private int audioCodec = -1;
	/**
	 * Byte length of the open audio PES, -1 while none is open; appendAudioData ignores data while
	 * it is negative.
	 */
	private int expectedFrameSize = -1;

	/**
	 * Audio bytes accepted for the open PES; a flush happens when this reaches expectedFrameSize.
	 */
	private int frameBytesCollected = 0;

	/**
	 * Stays true until a flush finds the audio codec is not AAC or the audio track has a codec
	 * config; aligned audio is not written before then.
	 */
	private boolean needsCodecConfig = true;

	/**
	 * Start timestamp of the open audio PES, DTS if present else PTS, in PES timestamp units; the
	 * audio flush derives frame times from it.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);	

	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Bytes still to be skipped at the start of an aligned AAC PES before payload is kept: 7 for
	 * the ADTS header plus 2 when a CRC is present.
	 */
	private int headerSkip = 0;
	/**
	 * Sample rate and channel indexes of the last AAC config built; -1 forces a config on the
	 * first frame.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when a new AAC codec config was built; the next flush writes it to the audio track ahead
	 * of the frames.
	 */
	private boolean codecConfigChanged = false;
	/**
	 * 0 until the first packet of a PES is examined, 1 when the PES holds more than one frame and
	 * must be collected and split, -1 when it holds a single frame built from fragments.
	 */
	private int frameFitState = 0;

	/**
	 * Whether each PES is expected to start on a frame boundary; false switches audio to the
	 * scanning flush and video to the start code search.
	 */
	private boolean audioAligned = true;
	private boolean videoAligned = true;
	/**
	 * Number of PES starts merged into the current video frame; past videoExtensionCountMax
	 * merges, the next PES start opens a new frame whatever its PTS.
	 */
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;


	/**
	 * True once a video frame has been begun, so that a flush has something to close.
	 */
	private boolean hasVideoFrame = false;



	/**
	 * Unaligned video: search buffer holding the first packets of a PES, its fill level and packet
	 * count, and the PES timestamps to use once a start code is found.
	 */
	private byte[] pesBuffer = null;
	private int pesBufferLength = 0;
	private int pesPacketCount = 0;
	private long pesPts = 0;
	private long pesDts = 0;
	private int pesHeaderLength = 0;
	
	/**
	 * Unaligned or multi-frame audio: the collected PES bytes, the tail of the previous PES not
	 * yet framed, and the largest frame size seen, which limits how much of a tail is kept.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioLeftover = null;
	private int maxFrameSize = -1;
	
	/**
	 * Makes the RTP header notice appear once per instance.
	 */
	private boolean loggedRtpHeader = false;
	/**
	 * Next expected audio continuity counter, counted without wrapping and compared modulo 16; -1
	 * until the first packet after a flush.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;
	 
	 class H222Descriptor
	 {
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		  
		@Override
		public String toString() 
		{ 
			return Base64.replace(94 + 54, "")+descriptorTag+JSON.insert("", 391 / 85)+descriptorLen+Base64.replace(-38 - 39, "")+systemId+JSON.insert("", 3 * 3)+Integer.toHexString(pid)+JSON.insert("", 19 - -43)+(data == null?JSON.insert("", -44 - -7):""+data.length+Base64.replace(50 + 117, "")+DebugUtils.formatBytesShort(data));
		}

	 }
	 
	 /**
	  * Next expected video continuity counter, kept like the audio one; a mismatch clears
	  * continuityClean until the frame is flushed.
	  */
	 private int expectedCounter = -1;
	 private boolean continuityClean = true;

	 /**
	  * When set, a frame with a continuity gap is dropped at flush; logging of dropped frames is a
	  * separate switch, off by default.
	  */
	 private boolean dropIncompleteVideoFrames = true;
	 private boolean logIncompleteVideoFrames = false;
	 
	 
	 class PendingFragment
	 {
		 public byte[] bytes = null;
		 public int offset = 0;
		 public int len = 0;
		 public int count = 0;
		 
		 public void clear()
		 {
			 bytes = null;
			 offset = 0;
			 len = 0;
			 count = 0;
		 }
	 }
		

		
	/**
	 * Codec id of the selected video stream: 7, 10 or 11 for the H.264, MPEG-4 and MPEG-2 stream
	 * types of STREAMTYPES_VIDEO.
	 */
	private int videoCodecId = -1;
	/**
	 * Expected byte length of the open video frame from its PES headers, -1 when none; a value of
	 * 0 or less disables the size check at flush.
	 */
	private int pendingFrameLength = -1;
	private int pendingFrameBytes = 0;
	/**
	 * True until a codec config has been written to the video track; frames are not written before
	 * that.
	 */
	private boolean codecConfigMissing = true;
	/**
	 * DTS if present else PTS, the PTS alone and the DTS alone of the open video frame, as set by
	 * beginVideoPes.
	 */
	private RolloverLong videoTimecode = new RolloverLong(33);
	private RolloverLong ptsTimecode = new RolloverLong(33);
	/**
	 * hasDts is set when the frame has a PTS and hasDtsTimecode when it has a DTS; flushVideoFrame
	 * needs both to use DTS with a composition offset.
	 */
	private boolean hasDts = false;
	private RolloverLong dtsTimecode = new RolloverLong(33);
	private boolean hasDtsTimecode = false;
	/**
	 * Fragments of the open video frame; cleared at every frame start and flush.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int fragmentCount = 0;
	
	
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingOffset = 0;
	private boolean pendingFlag = false;
	/**
	 * Elementary PIDs and programs already logged, so repeated PMTs do not log them again.
	 */
	private Set<Integer> reportedEsPids = new HashSet<Integer>();
	private Set<Integer> reportedPmtPids = new HashSet<Integer>();
	
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			super();
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkBytes = 0;

	private ITranscode transcoder = null;	
	
	private int unusedPid = -1;
	private int packetIndex = -1;
	private byte[] packetBuffer = null;
	private int packetBufferOffset = 0;

	private long lastPacketTime = -1;
	private long previousPacketTime = -1;
	/**
	 * For H.264, holds each frame back by one so that a frame followed by an earlier timecode can
	 * have its timecode split.
	 */
	private boolean adjustBFrameTimecodes = false;
	
	/**
	 * pendingBFramePacket is the held-back frame and maxBFrameTimecode the largest timecode
	 * written through that path so far.
	 */
	private RTPPacket pendingBFramePacket = null; 
	private long maxBFrameTimecode = -1;
	
	/**
	 * Off by default; while off neither path selects a SCTE-35 PID.
	 */
	private boolean scte35Enabled = false;
	
	/**
	 * Only receives high bits when system time mapping starts.
	 */
	private RolloverLong mpegTimecode = new RolloverLong(33);
	
	private byte[] scratchBuffer = null;
	private int pidCursor = -1;
	private int debugCounter = 0;
	/**
	 * First PID of a matching program whose stream type is 134 while SCTE-35 is enabled;
	 * handleRTPPacketInner decodes its packets as splice info sections.
	 */
	private int scte35Pid = -1;
	
	/**
	 * Shared throttle for warnings from the packet path, so a broken stream does not log on every
	 * packet.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	/**
	 * Reused MP3 header parser state and the 4-byte window copied into it for each sync attempt.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	
	/**
	 * Partially received PMT sections keyed by PMT PID.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Partially received PAT section, null when none is pending.
	 */
	private PATHolder patHolder = null;
	
	/**
	 * System time mapping: when on, media is discarded until a PES timestamp and the current time
	 * both lie systemTimeWindow milliseconds clear of the 33-bit wrap, then the high bits of the
	 * rollover timecodes are set from the system clock.
	 */
	private boolean mapTimeToSystemTime = false;
	private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean rolloverInitialized = false;
	/**
	 * When false, AC3 streams (codec id 1) are passed over during audio selection.
	 */
	private boolean importAC3 = true;
	
	/**
	 * A PMT section being reassembled across packets: the buffer sized to the section bytes after
	 * the 9 header bytes and without the CRC, the bytes copied so far, the continuity counter the
	 * next packet must carry, and the values parsePMT needs once it is full.
	 */
	class PMTHolder
	{
		private byte[] buffer = null;
		private int filled = 0;
		private int continuity = -1;
		private int programNumber = 0;
		private int programInfoLength = 0;
	}
	
	/**
	 * The same reassembly for the PAT section, without program fields.
	 */
	class PATHolder
	{
		private byte[] buffer = null;
		private int filled = 0;
		private int continuity = -1;
	}
	
	/**
	 * Result of splice_time: whether a time was present, the 33-bit time, and how many bytes were
	 * read.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0;
		int consumedLength = 0;
		
		@Override
		public String toString() 
		{
			return JSON.insert("", 21 * 3)+ptsTime;
		}

	}
	
	/**
	 * Result of splice_descriptor; totalLength is the number of bytes consumed, header included.
	 */
	class SpliceDescriptor 
	{
		int tag = 0;
		int length = 0;
		long identifier = 0;
		byte[] data = null;
		
		int totalLength = 0;
		
		@Override
		public String toString() 
		{
			return JSON.insert("", 11 * 9)+tag+JSON.insert("", 11 * 7)+length+Base64.replace(357 / 86, "")+identifier+Base64.replace(93 + 38, "")+(data == null?Base64.replace(-22 - -34, ""):DebugUtils.formatBytesShort(data));
		}
	}
	
	/**
	 * Reads a splice_time field. With the top bit of the first byte set, the time is bit 0 of that
	 * byte followed by four more bytes, 5 bytes in all; otherwise only the flag byte is consumed.
	 * Example: 81 00 00 00 10 gives ptsTime 0x100000010 and consumedLength 5, while 7F gives
	 * consumedLength 1.
	 */
	protected SpliceTime splice_time(byte packetBuffer[], int packetBufferOffset)
	{
		SpliceTime rc = new SpliceTime();
		
		int offset = 0;
		
		// time_specified_flag
		if((packetBuffer[packetBufferOffset + offset] & 0x80) == 0x80)
		{
			rc.ptsTime = packetBuffer[packetBufferOffset + offset] & 0x1;
			offset++;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += packetBuffer[packetBufferOffset + offset] & 0xff;
			offset++;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += packetBuffer[packetBufferOffset + offset] & 0xff;
			offset++;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += packetBuffer[packetBufferOffset + offset] & 0xff;
			offset++;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += packetBuffer[packetBufferOffset + offset] & 0xff;
			offset++;
		} else
			offset++;

		rc.consumedLength = offset;
		
		return rc;
	}
	
	/**
	 * Reads a tag byte, a length byte and a 4-byte identifier, then length - 4 data bytes when the
	 * length exceeds 4, so totalLength is length + 2, or 6 when the length is 4 or less. Example:
	 * tag 0x02 with length 0x08 reads 4 data bytes and consumes 10.
	 */
	protected SpliceDescriptor splice_descriptor(byte packetBuffer[], int packetBufferOffset)
	{
		SpliceDescriptor rc = new SpliceDescriptor();
		
		int offset = 0;
		rc.tag = packetBuffer[packetBufferOffset + offset] & 0xff;
		offset++;
		rc.length = packetBuffer[packetBufferOffset + offset] & 0xff;
		offset++;
		rc.identifier = packetBuffer[packetBufferOffset + offset] & 0xff;
		offset++;
		rc.identifier = rc.identifier << 8;
		rc.identifier += packetBuffer[packetBufferOffset + offset] & 0xff;
		offset++;
		rc.identifier = rc.identifier << 8;
		rc.identifier += packetBuffer[packetBufferOffset + offset] & 0xff;
		offset++;
		rc.identifier = rc.identifier << 8;
		rc.identifier += packetBuffer[packetBufferOffset + offset] & 0xff;
		offset++;
		
		if(rc.length > 4)
		{
			rc.data = new byte[rc.length-4];
			
			try{
				// A copy that runs past the buffer throws and is ignored; data stays zero-filled
				// and offset still advances by the declared length.
				System.arraycopy(packetBuffer, packetBufferOffset + offset, rc.data, 0, rc.length-4);
			}catch(Exception e){}
			offset += (rc.length-4);
		}
		
		rc.totalLength = offset;
		
		return rc;
	}


	/**
	 * Parses a buffer of back-to-back 188-byte transport packets without MPEG2MPTS. For each
	 * packet it reads the header and adaptation field, reassembles PAT and PMT sections, prints
	 * SCTE-35 splice sections to standard output, and for the selected audio and video PIDs
	 * decodes PES headers and passes payload to the same frame assembly the listener callbacks
	 * use. j is the packet's offset in the buffer and i the position inside the packet, so
	 * TS_PACKETLEN - i is the payload left.
	 */
	protected void handleRTPPacketInner(SocketAddress socketAddr, RTPTrack track, byte[] newPacketBuffer, int newPacketBufferOffset, int newPacketBufferLen)
	{
		int j = 0;
		do
		{
			int i = 0;
		
			int startIdx = i;
	
			packetIndex = j + i;
			packetBuffer = newPacketBuffer;
			packetBufferOffset = newPacketBufferOffset;
			
			// A packet not starting with 0x47 is skipped whole after a throttled warning, and
			// parsing resumes at the next 188-byte boundary.
			int byte1 = newPacketBuffer[newPacketBufferOffset + j + i++];
			
			if (byte1 != TS_SYNCBYTE)
			{
				if(logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.replace(-36 - -50, "") + Integer.toHexString(0xff & byte1));
			} else {
				// The transport error and priority flags are read for debug output only.
				boolean transportError = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x80) == 0x80;
				boolean PUSI = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x40) == 0x40;
				boolean transportPriority = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x20) == 0x20;
				// The PID is the low 5 bits of the second byte followed by the whole third byte.
				// Example: 41 00 gives PUSI set and PID 0x100.
				int PID = newPacketBuffer[newPacketBufferOffset + j + i++] & 0x1f;
				PID <<= 8;
				PID += newPacketBuffer[newPacketBufferOffset + j + i] & 0xff;
				Integer PIDInt = new Integer(PID);
				i++;
				int transportScramblingControl = (newPacketBuffer[newPacketBufferOffset + j + i] >> 6) & 0x3;
				int adaptationFieldControl = (newPacketBuffer[newPacketBufferOffset + j + i] >> 4) & 0x3;
				int continuityCounter = (newPacketBuffer[newPacketBufferOffset + j + i++]) & 0xf;
				
				if(debugPrint)
				{
					System.out.println(Base64.replace(24 + 33, "") + Integer.toHexString(PID));
					System.out.println(JSON.insert("", -63 - -3) + Integer.toHexString(byte1));
					System.out.println(JSON.insert("", 1098 / 172) + transportError);
					System.out.println(JSON.insert("", 35 * 7) + PUSI);
					System.out.println(JSON.insert("", 45 - 29) + transportPriority);
					System.out.println(Base64.replace(-68 + 103, "") + transportScramblingControl);
					System.out.println(Base64.replace(-35 - 21, "") + adaptationFieldControl);
					System.out.println(Base64.replace(10 - 21, "") + continuityCounter);
				}

				int SpliceCommandType = 0;
				int SpliceCommandLength = 0;
				int SpliceCommandVersion = 0;
				int SAPType = 0;
				int SpliceDescriptorLoopLength = 0;
				int PATVersion = 0;
				int PMTVersion = 0;
				int SITVersion = 0;
				long pcrBase = 0;
				long pcrExt = 0;
				long opcrBase = 0;
				long opcrExt = 0;
				
				// check for correct adaptation field control values
				if (adaptationFieldControl == 0 && logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", -59 - -19));
				
				// Bit 1 of adaptation field control means an adaptation field follows; PCR, OPCR,
				// splice countdown and private data are read for debug output only.
				if ((adaptationFieldControl & 2) == 0x2)
				{
					int adaptationLength = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
					if(adaptationLength > 0)
					{
						int startOffset = i;
						
						if(debugPrint)
							System.out.println(Base64.replace(7 * 23, "") + adaptationLength + JSON.insert("", 26 - 19) + DebugUtils.formatBytes(newPacketBuffer, newPacketBufferOffset+j+i, adaptationLength));
						
						int adaptationFlags = newPacketBuffer[newPacketBufferOffset + j + i] & 0xff;
						boolean discontinuityIndicator = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x80) == 0x80;
						boolean randomAccessIndicator = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x40) == 0x40;
						boolean esPriorityIndicator = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x20) == 0x20;
						boolean PCRFlag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x10) == 0x10;
						boolean OPCRFlag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x8) == 0x8;
						boolean splicingPointFlag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x4) == 0x4;
						boolean transportPrivateDataFlag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x2) == 0x2;
						boolean adaptionFieldExtensionFlag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x1) == 0x1;
						long pcr_base_ts = 0;
						long pcr_ext_ts = 0;
						long opcr_base_ts = 0;
						long opcr_ext_ts = 0;
						i++;
						
						if(debugPrint)
						{
							System.out.println(JSON.insert("", 23 + 56) + adaptationLength);
							System.out.println(JSON.insert("", 1009 / 179) + Integer.toHexString(adaptationFlags));
							System.out.println(JSON.insert("", 9 * 19) + discontinuityIndicator);
							System.out.println(JSON.insert("", 59 * 29) + randomAccessIndicator);
							System.out.println(Base64.replace(55 - -42, "") + esPriorityIndicator);
							System.out.println(Base64.replace(590 / 147, "") + PCRFlag);
							System.out.println(Base64.replace(517 / 141, "") + OPCRFlag);
							System.out.println(JSON.insert("", 562 / 182) + splicingPointFlag);
							System.out.println(JSON.insert("", 1068 / 182) + transportPrivateDataFlag);
							System.out.println(Base64.replace(17 + 8, "") + adaptionFieldExtensionFlag);
						}
						
						if(PCRFlag)
						{
							int pcr_ts_pos = newPacketBufferOffset + j + i;
							// The PCR base is the top 33 bits of the next 5 bytes and the
							// extension the low 9 bits of the 2 bytes starting at the fifth; the
							// two reads share one byte, hence 4 + 2 = 6 bytes in all.
							pcr_base_ts = BufferUtils.byteArrayToLong(newPacketBuffer, newPacketBufferOffset + j+i, 5) >> 7;
							i += 4;
							pcr_ext_ts = BufferUtils.byteArrayToLong(newPacketBuffer, newPacketBufferOffset + j+i, 2) & 0x1ff;
							i += 2;
						}
						if(OPCRFlag)
						{
							opcr_base_ts = BufferUtils.byteArrayToLong(newPacketBuffer, newPacketBufferOffset + j+i, 5) >> 7;
							i += 4;
							opcr_ext_ts = BufferUtils.byteArrayToLong(newPacketBuffer, newPacketBufferOffset + j+i, 2) & 0x1ff;
							i += 2;
						}
						
						if(debugPrint)
						{
							System.out.println(JSON.insert("", -65 - 8) + pcr_base_ts);
							System.out.println(JSON.insert("", 402 / 82) + pcr_ext_ts);
							System.out.println(Base64.replace(-1 - -27, "") + opcr_base_ts);
							System.out.println(JSON.insert("", 35 - 58) + opcr_ext_ts);
						}
						int spliceCountdown = 0;
						if(splicingPointFlag)
						{
							spliceCountdown = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						}
						
						if(debugPrint)
							System.out.println(Base64.replace(79 + 16, "") + spliceCountdown);
						
						byte[] privateData = null;
						if(transportPrivateDataFlag)
						{
							//Length of the private_data() field.
							int len = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							privateData = new byte[len];
							try {
								System.arraycopy(newPacketBuffer, newPacketBufferOffset + j + i, privateData, 0, len);
							} catch(Exception e) {}
							i += len;
						}
						
						if(debugPrint && privateData != null)
							System.out.println(JSON.insert("", 709 / 116) + privateData.length+Base64.replace(71 + 39, "")+DebugUtils.formatBytesShort(privateData));

						// Only the extension's length byte is read; the jump to the end of the
						// adaptation field below skips its content.
						if(adaptionFieldExtensionFlag)
						{
							//Length of the adaptation_field_extension() 
							int extensionLength = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							int lengthOffset = i + extensionLength;
						}
						
						// Jumping by the declared length means flags and lengths parsed above
						// cannot shift where the payload starts.
						i = startOffset + adaptationLength; 	// skip to the end of the adaptation field
					}
				}

				// Payload is handled only when bit 0 of adaptation field control is set and the
				// adaptation field left room in the packet.
				if ((adaptationFieldControl & 1) == 0x1 && i < TS_PACKETLEN)
				{
					// PID 0 carries the PAT.
					if(PID == 0)
					{
						if(debugPrint)
							System.out.println(JSON.insert("", -53 - 61));
						
						// Continuation of a PAT section: appended only when the continuity counter
						// equals the expected next value, otherwise the partial section is
						// dropped. Copies are clamped to the space left in the holder, and the
						// section is parsed once the holder is full.
						if(!PUSI)
						{
							// see if we are in a continuation
							if(patHolder != null)
							{
								int len = TS_PACKETLEN - i;
								
								if(len > 0 && patHolder.continuity == continuityCounter)
								{
									// accept partial fragment up to max buffer len
									if(patHolder.filled + len > patHolder.buffer.length)
										len = patHolder.buffer.length - patHolder.filled;

									try {
										System.arraycopy(newPacketBuffer, newPacketBufferOffset + j + i, patHolder.buffer, patHolder.filled, len);
									} catch(Exception e) {}

									patHolder.filled += len;
									patHolder.continuity = (continuityCounter+1) % 16;
									
									if(patHolder.filled >= patHolder.buffer.length)
									{
										parsePAT(track, patHolder.buffer, 0, patHolder.buffer.length);
										patHolder = null;
									}
								} else
									patHolder = null;
							}
							
						} else {
							
							// new PSI section
							int pointerField = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							// The pointer field counts the bytes that precede the section start.
							i += pointerField;
							
							// table_id is read but not checked for the PAT.
							int table_id = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							
							boolean section_syntax_indicator = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x80) == 0x80;
							// section_length is the low 4 bits of this byte followed by the next
							// byte.
							int section_length = (newPacketBuffer[newPacketBufferOffset + j + i++] & 0xf) << 8;
							section_length += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							
							int transportStreamId = BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 2);
							i += 2;
							
							int versionNumber = (newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 0x1f;
							boolean currentNextIndicator = (newPacketBuffer[newPacketBufferOffset + j + i++] & 0x1) == 0x1;
							
							int sectionNumber = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							int lastSectionNumber = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							
							if(debugPrint)
							{
								System.out.println(JSON.insert("", 25 + 66) + table_id);
								System.out.println(Base64.replace(4 + 48, "") + section_syntax_indicator);
								System.out.println(Base64.replace(7 - 20, "") + section_length);
								System.out.println(JSON.insert("", 7 * 21) + transportStreamId);
								System.out.println(Base64.replace(31 * 19, "") + versionNumber);
								System.out.println(Base64.replace(17 - 11, "") + currentNextIndicator);
								System.out.println(JSON.insert("", 3 * 61) + sectionNumber);
								System.out.println(JSON.insert("", 55 * 19) + lastSectionNumber);
							}
							
							// payloadLen removes the 5 header bytes after section_length and the
							// 4-byte CRC. Example: section_length 13 leaves 4 bytes, one program
							// entry. An empty section, one of 5120 bytes or more, or no room left
							// in the packet clears any pending PAT.
							int copyLen = TS_PACKETLEN - i;
							int payloadLen = section_length-9;
							if(copyLen > 0 && payloadLen > 0 && payloadLen < 5120)
							{
								// A section longer than the rest of this packet is buffered, and
								// the next packet must carry this one's continuity counter plus 1,
								// modulo 16.
								if(payloadLen > copyLen)
								{
									this.patHolder = new PATHolder(); 
									this.patHolder.buffer = new byte[payloadLen];
									
									try {
										System.arraycopy(newPacketBuffer, newPacketBufferOffset + j + i, this.patHolder.buffer, this.patHolder.filled, copyLen);
									} catch(Exception e) {}
									this.patHolder.filled += copyLen;
									this.patHolder.continuity =  (continuityCounter+1) % 16;
								} else {
									parsePAT(track, newPacketBuffer, newPacketBufferOffset + j + i, section_length-9);
									this.patHolder = null; 
								}
							} else {
								// incomplete section, skip
								this.patHolder = null;
							}
						}
						
					} 
					else if(pmtPids.contains(PIDInt))
					{
						if(debugPrint)
							System.out.println(JSON.insert("", 610 / 90));
						
						// PMT PID: the same continuation and reassembly scheme as the PAT, keyed
						// by PID in pmtHolders so that several programs' PMTs can be in progress
						// at once.
						if(!PUSI)
						{
							PMTHolder holder = this.pmtHolders.get(PIDInt);
							boolean finished = false; 
							if(holder != null)
							{
								int copyLen = TS_PACKETLEN - i;
								
								if(copyLen > 0 && holder.continuity == continuityCounter)
								{
									if(holder.filled + copyLen > holder.buffer.length)
										copyLen = holder.buffer.length - holder.filled;
									
									try { System.arraycopy(newPacketBuffer, newPacketBufferOffset + j + i, holder.buffer, holder.filled, copyLen); } catch(Exception e) {}
									holder.filled += copyLen;
									holder.continuity =  (continuityCounter+1) % 16;
									
									if(holder.filled >= holder.buffer.length)
									{
										parsePMT(track, holder.programNumber, holder.buffer, 0, holder.buffer.length, holder.programInfoLength);
										finished = true;
									}
								} else
									finished = true;
							} else
								finished = true;
							
							// A failed continuation removes the holder just as completion does.
							if(finished)
								this.pmtHolders.remove(PIDInt);
						}
						else 
						{
							// new psi table
							int pointerField = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							i += pointerField;
							
							int table_id = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							
							boolean section_syntax_indicator = (newPacketBuffer[newPacketBufferOffset + j +i] &0x80) == 0x80;
							int section_length = (newPacketBuffer[newPacketBufferOffset + j + i++] & 0xf) << 8;
							section_length += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							// Keeps only 10 bits of section_length.
							section_length &= 0x03ff;	// max 0x03ff;
							
							int sectionStart = i;
							
							int programNumber =  BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 2);
							i += 2;
							
							int version_number = (newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 0x1f;
							boolean current_next_indicator = (newPacketBuffer[newPacketBufferOffset + j + i++] & 0x1) == 0x1;
							
							int section_number = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							int last_section_number = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;

							int PCR_PID =  BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 2) & 0x1fff;
							i += 2;
							int program_info_length = BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 2) & 0x03ff;
							i += 2;

							if(debugPrint)
							{
								System.out.println(Base64.replace(63 - -17, "") + table_id);
								System.out.println(Base64.replace(39 * 29, "") + section_syntax_indicator);
								System.out.println(Base64.replace(176 / 32, "") + section_length);
								System.out.println(Base64.replace(32 + 27, "") + programNumber);
								System.out.println(JSON.insert("", 13 * 11) + current_next_indicator);
								System.out.println(JSON.insert("", 23 + 4) + section_number);
								System.out.println(Base64.replace(17 * 29, "") + last_section_number);
								System.out.println(Base64.replace(5 * 5, "") + Integer.toHexString(PCR_PID));
								System.out.println(JSON.insert("", 35 + 126) + program_info_length);
							}
							
							// sectionPayloadLen counts the 9 bytes from program number to
							// program_info_length, all of which section_length includes.
							int sectionPayloadLen = (i - sectionStart);
							int PCRPayloadLen =  0;
							int payloadStart = i;
							if(program_info_length > 0)
							{
								int PCRPayloadOffset = i + program_info_length;
							}
							
							// Sections with another table_id on a PMT PID are ignored and leave
							// any pending holder in place.
							if (table_id == 0x02) // make sure we are handling a PMT table
							{
								// sectionLen drops those 9 bytes and the 4-byte CRC; the program
								// descriptors stay in and parsePMT skips them using
								// program_info_length. Example: section_length 23 with
								// program_info_length 0 leaves 10 bytes, two 5-byte stream
								// entries.
								int sectionLen = section_length - sectionPayloadLen - 4;
								int copyLen = TS_PACKETLEN - payloadStart;
								boolean finished = false;
								if (copyLen > 0 && sectionLen > 0 && sectionLen < 5120)
								{
									// When the section runs past this packet, the copy starts at
									// the program descriptors and the holder expects the next
									// continuity counter.
									if (sectionLen > copyLen)
									{
										PMTHolder holder = new PMTHolder();
										holder.buffer = new byte[sectionLen];
										holder.filled = 0;
										holder.continuity = (continuityCounter + 1) % 16;
										holder.programNumber = programNumber;
										holder.programInfoLength = program_info_length;
										try
										{
											System.arraycopy(newPacketBuffer, newPacketBufferOffset + j + payloadStart, holder.buffer, holder.filled, copyLen);
										}
										catch (Exception e)
										{
										}
										holder.filled += copyLen;

										this.pmtHolders.put(PIDInt, holder);
									}
									else
									{
										parsePMT(track, programNumber, newPacketBuffer, newPacketBufferOffset + j + payloadStart, sectionLen, program_info_length);
										finished = true;
									}
								}
								else
								{
									finished = true;
								}
								
								if(finished)
									this.pmtHolders.remove(PIDInt);
							}
						}
					} 
					else if (this.networkPid != -1 && PID == this.networkPid)
					{
						// Packets on the network PID are recognised but not parsed.
						if(debugPrint)
							System.out.println(JSON.insert("", -25 - 46));
					}
					else if(scte35Pid != -1 && PID == scte35Pid)
					{
						// SCTE-35 splice info section: each field is decoded and printed to
						// standard output, and none of it is stored or passed on. Fields are read
						// from this packet only; no reassembly is done for this PID.
						System.out.println(DebugUtils.formatBytes(newPacketBuffer, newPacketBufferOffset + j + i, TS_PACKETLEN-i));
						int pointerLen = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						i += pointerLen;
						
						// parsing a splice info table
						int table_id = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						System.out.println(JSON.insert("", 80 + 65)+Integer.toHexString(0xff&table_id));

						boolean section_syntax_indicator = (newPacketBuffer[newPacketBufferOffset + j + i] &0x80) == 0x80;
						boolean private_indicator = (newPacketBuffer[newPacketBufferOffset + j + i]  &0x40) == 0x40;
						int section_length = (newPacketBuffer[newPacketBufferOffset + j + i] &0xf) << 8;
						i++;
						section_length += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;

						System.out.println(Base64.replace(47 * 47, "")+section_syntax_indicator);
						System.out.println(JSON.insert("", 211 / 40)+private_indicator);
						System.out.println(JSON.insert("", -19 - 57)+section_length);

						int protocol_version = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						System.out.println(JSON.insert("", 387 / 101)+protocol_version);
					
						boolean encrypted_packet = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x80) == 0x80;
						int encryption_algorithm = (newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 0x3f;
						
						System.out.println(Base64.replace(45 + 32, "")+encrypted_packet);
						System.out.println(JSON.insert("", 108 + 103)+encryption_algorithm);

						// pts_adjustment 33 bits
						long pts_adjustment = newPacketBuffer[newPacketBufferOffset + j + i++] & 0x1;
						// pts_adjustment is bit 0 of the first byte followed by four bytes, 33
						// bits in all.
						pts_adjustment <<= 8;
						pts_adjustment += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						pts_adjustment <<= 8;
						pts_adjustment += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						pts_adjustment <<= 8;
						pts_adjustment += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						pts_adjustment <<= 8;
						pts_adjustment += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;

						System.out.println(Base64.replace(19 - 10, "")+pts_adjustment);

						// cw_index, then one byte skipped; splice_command_length is the low 4 bits
						// of the next byte followed by the byte after it.
						int cw_index = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
						System.out.println(Base64.replace(49 * 61, "")+cw_index);
						
						// skip the first tier byte
						i++;
						
						int splice_command_length = (newPacketBuffer[newPacketBufferOffset + j + i++] & 0xf) << 8;
						splice_command_length += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;

						System.out.println(Base64.replace(839 / 156, "")+splice_command_length);
						
						int splice_command_type = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;						
						System.out.println(Base64.replace(221 / 45, "")+splice_command_type);
						
						boolean valid = true;
						// splice_insert: a 4-byte event id and a cancel flag; the remaining fields
						// are present only when the event is not cancelled.
						if(splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long spliceEventId = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							spliceEventId <<= 8;
							spliceEventId += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							spliceEventId <<= 8;
							spliceEventId += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							spliceEventId <<= 8;
							spliceEventId += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;

							System.out.println(Base64.replace(643 / 179, "")+spliceEventId);
							
							int spliceEventCancelled = (newPacketBuffer[newPacketBufferOffset + j + i] >> 7) & 0x1;
							i++;
							System.out.println(JSON.insert("", 41 * 37)+spliceEventCancelled);

							if(spliceEventCancelled == 0)
							{
								boolean outOfNetworkIndicator =  (newPacketBuffer[newPacketBufferOffset + j + i] & 0x80) == 0x80;
								boolean program_splice_flag =  (newPacketBuffer[newPacketBufferOffset + j + i] & 0x40) == 0x40;
								boolean duration_flag =  (newPacketBuffer[newPacketBufferOffset + j + i] & 0x20) == 0x20;
								boolean spliceImmediateFlag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x10) == 0x10;
								// skip 4 reserved
								i++;

								System.out.println(JSON.insert("", 154 / 47)+outOfNetworkIndicator);
								System.out.println(Base64.replace(2 + 30, "")+program_splice_flag);
								System.out.println(JSON.insert("", 946 / 149)+duration_flag);
								System.out.println(JSON.insert("", -27 - -12)+spliceImmediateFlag);

								// A single splice time follows the flags byte only for a program
								// splice that is not immediate; a component splice carries one per
								// component instead.
								if(program_splice_flag && !spliceImmediateFlag)
								{
									SpliceTime st = splice_time(newPacketBuffer, newPacketBufferOffset + j + i);
									i += st.consumedLength;
									
									System.out.println(Base64.replace(31 - 55, "")+st.ptsTime);
								}
								
								if(!program_splice_flag)
								{
									int componentCount = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
									System.out.println(JSON.insert("", 49 * 31)+componentCount);
									
									for(int k=0; k<componentCount; k++)
									{
										int component_tag = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
										System.out.println(JSON.insert("", 17 * 29)+k+JSON.insert("", 116 + 78)+component_tag);
										
										if(!spliceImmediateFlag)
										{
											SpliceTime st = splice_time(newPacketBuffer, newPacketBufferOffset + j + i);
											i += st.consumedLength;
											
											System.out.println(JSON.insert("", 36 + 78)+st.ptsTime);													
										}
									}
								}
						
								// break_duration: auto_return in the top bit and a 33-bit duration
								// made of bit 0 of the first byte and four more bytes.
								if(duration_flag)
								{
									// break_duration()
									boolean auto_return = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x80) == 0x80;
								
									System.out.println(Base64.replace(3 * 31, "")+auto_return);

									long duration = newPacketBuffer[newPacketBufferOffset + j + i++] & 0x1;
									duration <<= 8;
									duration += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
									duration <<= 8;
									duration += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
									duration <<= 8;
									duration += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
									duration <<= 8;
									duration += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
								
									System.out.println(Base64.replace(32 - 51, "")+duration);
								}
								
								int unique_program_id = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
								unique_program_id <<= 8;
								unique_program_id += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
			
								System.out.println(Base64.replace(-48 - 21, "")+unique_program_id);
								
								int availNum = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
								System.out.println(Base64.replace(54 + 120, "")+availNum);

								int availsExpected = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
								System.out.println(JSON.insert("", 55 * 23)+availsExpected);
							}
						}
						else
						{
							// Commands other than splice_insert are warned about and the
							// descriptor loop is not read, since its position depends on the
							// command body.
							WMSLoggerFactory.getLogger(null).warn(Base64.replace(217 / 43, "")+splice_command_type);
							valid = false;
						}
						
						if(valid)
						{
							// descriptors
							int descriptor_loop_length = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							descriptor_loop_length <<= 8;
							descriptor_loop_length += newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							
							System.out.println(JSON.insert("", 3 + 75)+descriptor_loop_length);
							
							int descriptorCount = 0;
							// Descriptors are read while at least a 6-byte header remains; each
							// one subtracts its totalLength from the loop length.
							while(descriptor_loop_length >= 6)
							{
								SpliceDescriptor sd = splice_descriptor(newPacketBuffer, newPacketBufferOffset + j + i);
								System.out.println(JSON.insert("", 31 - -11)+descriptorCount+Base64.replace(21 - 13, "")+sd.toString());
								i += sd.totalLength;
								descriptor_loop_length -= sd.totalLength;
								
								descriptorCount++;
							}
						}
					}
					else if((audioPid != -1 && PID == audioPid) || (videoPid != -1 && PID == videoPid))
					{
						int payloadLen = TS_PACKETLEN - i;
						
						if(debugPrint)
						{
							if(PID == audioPid)
								System.out.println(Base64.replace(12 + 72, ""));
							else if(PID == videoPid)
								System.out.println(JSON.insert("", 29 * 47));
							else if(PID == scte35Pid)
								System.out.println(Base64.replace(15 * 13, ""));
							else
								System.out.println(Base64.replace(11 * 7, ""));
						}
						
						// For packets where a PES starts the header is decoded; continuation
						// packets keep PTS, DTS and PESPayloadLen at -1 and go straight to the
						// payload.
						int PESPayloadLen = -1;
						long PTS = -1;
						long DTS = -1;
						
						if(PUSI)
						{
							// find PES Start Code Prefix
							int searchCount = 0;
							int searchIndex = i;
							// Searches for the 00 00 01 PES start prefix; bytes before it are
							// appended to the current audio or video data as a continuation.
							while ((i < TS_PACKETLEN - 3)
									&& (newPacketBuffer[newPacketBufferOffset + j + i] != 0 || newPacketBuffer[newPacketBufferOffset + j + i + 1] != 0 || newPacketBuffer[newPacketBufferOffset + j + i + 2] != 0x01))
							{
								i++;
								searchCount++;
							}
							
							if(searchCount > 0)
							{
								if(PID == audioPid)
									appendAudioData(track, continuityCounter, newPacketBuffer, newPacketBufferOffset+j+searchIndex, searchCount);
								else if(PID == videoPid)
									appendVideoData(track, continuityCounter, newPacketBuffer, newPacketBufferOffset+j+searchIndex, searchCount);
							}

							int packet_start_code_prefix = BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 3);
							i += 3;
							
							int stream_id = newPacketBuffer[newPacketBufferOffset + j + i++] & 0xff;
							
							// PES_packet_length counts the bytes after this field.
							int PES_packet_length = BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 2);
							i += 2;
							
							int flagsStart = i;
							
							// FLAG BITS		'10'
							int PES_scrambling_control = (newPacketBuffer[newPacketBufferOffset + j + i] >> 4) & 0x3;
							boolean PES_priority = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x8) == 0x8);
							boolean data_alignment_indicator = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x4) == 0x4);
							boolean copyright = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x2) == 0x2);
							boolean original_or_copy = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x1) == 0x1);
							i++;
							
							int PES_flags = newPacketBuffer[newPacketBufferOffset + j + i] & 0xff;
							int PTS_DTS_flags = (newPacketBuffer[newPacketBufferOffset + j + i] >> 6) & 0x3;
							boolean ESCR_flag = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x20) == 0x20);
							boolean ES_rate_flag = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x10) == 0x10);
							boolean DSM_trick_mode_flag = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x8) == 0x8);
							boolean additional_copy_info_flag = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x4) == 0x4);
							boolean PES_CRC_flag = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x2) == 0x2);
							boolean PES_extension_flag = ((newPacketBuffer[newPacketBufferOffset + j + i] & 0x1) == 0x1);
							i++;
							
							int PES_HEADER_DATA_LENGTH = newPacketBuffer[newPacketBufferOffset + j + i] & 0xff;
							i++;
							
							// Position just after PES_HEADER_DATA_LENGTH, from which the optional
							// fields are counted.
							int HEADER_BYTES_REMOVED = i;
							
							// The 3 subtracted are the two flag bytes and the header length byte.
							// Example: PES_packet_length 400 with 5 header data bytes gives 392. A
							// zero length gives a negative value clamped to 0, which for video
							// disables the frame size check.
							PESPayloadLen = PES_packet_length - (PES_HEADER_DATA_LENGTH+3);
							
							if(PESPayloadLen < 0)
								PESPayloadLen = 0;
							
							if(debugPrint)
							{
								System.out.println(Base64.replace(35 * 23, "")+Integer.toHexString(PES_flags));
								System.out.println(Base64.replace(-32 - -15, "")+packet_start_code_prefix);
								System.out.println(JSON.insert("", 32 + 77)+Integer.toHexString(stream_id));
								System.out.println(Base64.replace(-19 + 111, "")+PESPayloadLen);
								System.out.println(Base64.replace(32 - 19, "")+PES_scrambling_control);
								System.out.println(Base64.replace(103 + 72, "")+PES_priority);
								System.out.println(JSON.insert("", 107 - 39)+data_alignment_indicator);
								System.out.println(Base64.replace(386 / 57, "")+copyright);
								System.out.println(Base64.replace(9 * 57, "")+original_or_copy);
								System.out.println(JSON.insert("", 52 + 124)+PTS_DTS_flags);
								System.out.println(JSON.insert("", 859 / 132)+ESCR_flag);
								System.out.println(Base64.replace(55 - -47, "")+ES_rate_flag);
								System.out.println(Base64.replace(97 + 93, "")+DSM_trick_mode_flag);
								System.out.println(Base64.replace(11 * 19, "")+additional_copy_info_flag);
								System.out.println(JSON.insert("", -28 - 36)+PES_CRC_flag);
								System.out.println(JSON.insert("", 7 + 98)+PES_extension_flag);
								System.out.println(Base64.replace(44 + 17, "")+PES_HEADER_DATA_LENGTH);
								
								if(PES_HEADER_DATA_LENGTH > 0)
								{
									byte[] headerData = new byte[PES_HEADER_DATA_LENGTH];
									try { System.arraycopy(newPacketBuffer, newPacketBufferOffset + j + i, headerData, 0, headerData.length); } catch(Exception e) {}
									System.out.println(Base64.replace(5 + 100, "")+DebugUtils.formatBytes(headerData));
								}
							}
							
							// get the optional timestamps (33 bits each)
							if ((PTS_DTS_flags & 0x2) == 0x2)
							{
								int PTS_BASE_OFFSET = newPacketBufferOffset + j + i;
								
								// Each timestamp is 3 + 15 + 15 bits spread over 5 bytes around
								// marker bits. Example: bytes 21 00 05 BF 21 build 0, then 0, then
								// 2, then 703, then 703 × 128 + 16 = 90000.
								long ptsValue = 0 + ((newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 7);
								i++;
								ptsValue = (ptsValue << 8) + (newPacketBuffer[newPacketBufferOffset + j + i] & 0xff);
								i++;
								ptsValue = (ptsValue << 7) + ((newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 0x7f);
								i++;
								ptsValue = (ptsValue << 8) + (newPacketBuffer[newPacketBufferOffset + j + i] & 0xff);
								i++;
								ptsValue = (ptsValue << 7) + ((newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 0x7f);
								i++;
								PTS = ptsValue + RTPDePacketizerMPEGTS.debugTSOffset;
								
								int DTS_BASE_OFFSET = newPacketBufferOffset + j + i;
			
								// DTS is read only when PTS is read too (flag value 3); otherwise
								// DTS stays -1.
								if ((PTS_DTS_flags & 0x1) == 0x1)
								{
									long dtsValue = 0 + ((newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 7);
									i++;
									dtsValue = (dtsValue << 8) + (newPacketBuffer[newPacketBufferOffset + j + i] & 0xff);
									i++;
									dtsValue = (dtsValue << 7) + ((newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 0x7f);
									i++;
									dtsValue = (dtsValue << 8) + (newPacketBuffer[newPacketBufferOffset + j + i] & 0xff);
									i++;
									dtsValue = (dtsValue << 7) + ((newPacketBuffer[newPacketBufferOffset + j + i] >> 1) & 0x7f);
									i++;
									DTS = dtsValue + RTPDePacketizerMPEGTS.debugTSOffset;
								}
							}
							
							if(debugPrint)
								System.out.println(Base64.replace(715 / 115, "")+Integer.toHexString(PID)+Base64.replace(63 + 71, "")+PTS_DTS_flags+Base64.replace(-22 - 50, "")+PTS+Base64.replace(1018 / 158, "")+DTS);
							
							int ESCR_BASE = 0;
							int ESCR_EXT = 0;
							
							// extract escr
							if (ESCR_flag)
							{
								// The ESCR and ES rate are decoded only for debug output.
								byte[] ESCR = new byte[6];
								try{ System.arraycopy(newPacketBuffer, newPacketBufferOffset + j + i, ESCR, 0, ESCR.length); }catch(Exception e) {}
								i += ESCR.length;
								
								BitReader r = new BitReader(ESCR);
								
								r.skip(2);
								int ESCR0 = (ESCR_BASE + r.getInt(3)) << 15;
								r.skip(1);
								int ESCR1 = (ESCR0 + r.getInt(15)) << 15;
								r.skip(1);
								ESCR_BASE = ESCR1 + r.getInt(15);
								r.skip(1);
								int escrExtension = ESCR_EXT + r.getInt(9);
							}
							
							if(debugPrint)
								System.out.println(Base64.replace(698 / 231, "")+ESCR_BASE);
							
							int ES_rate = 0;
							if(ES_rate_flag)
							{
								int temp = BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 3);
								i += 3;
								ES_rate = (temp >> 1) & 0x3fffff;
							}
							
							if(debugPrint)
								System.out.println(Base64.replace(61 - 43, "")+ES_rate);
							
							// skip the trick mode byte
							if(DSM_trick_mode_flag)
								i++;
							
							// skip the additional copy info byte
							if(additional_copy_info_flag)
								i++;
							
							int CRC = 0;
							
							if(PES_CRC_flag)
							{
								CRC  = BufferUtils.byteArrayToInt(newPacketBuffer, newPacketBufferOffset + j + i, 2);
								i += 2;
							}
							
							if(debugPrint)
								System.out.println(Base64.replace(13 * 57, "")+CRC);
							
							boolean PES_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter = false;
							boolean PSTD_buffer_flag = false;
							boolean PES_extension_flag_2 = false;
							byte[] PES_private_data = null;
							byte[] pack_header = null;
							int program_packet_sequence_counter_value = 0;
							int original_stuff_length = 0;
							int PSTD_size = 0;
							byte[] PES_extension_data = null;
							
							// The PES extension fields are parsed to move past them; their values
							// are only printed.
							if(PES_extension_flag)
							{
								PES_private_data_flag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x80) == 0x80;
								pack_header_field_flag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x40) == 0x40;
								program_packet_sequence_counter = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x20) == 0x20;
								PSTD_buffer_flag = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x10) == 0x10;
								PES_extension_flag_2 = (newPacketBuffer[newPacketBufferOffset + j + i] & 0x1) == 0x1;
								i++;
								
								if(PES_private_data_flag)
								{
									// 16 bytes
									PES_private_data = new byte[16];
									try { System.arraycopy(newPacketBuffer, newPacketBufferOffset+j+i, PES_private_data, 0, PES_private_data.length); } catch(Exception e) {}
									i += PES_private_data.length;
								}

								if(pack_header_field_flag)
								{
									int pack_field_length = newPacketBuffer[newPacketBufferOffset + j + i] & 0xff;
									i++;
									
									pack_header = new byte[pack_field_length];
									if(pack_field_length > 0)
									{
										try { System.arraycopy(newPacketBuffer, newPacketBufferOffset+j+i, pack_header, 0, pack_header.length); } catch(Exception e) {}
										i += pack_header.length;
									}
								}
								
								if(program_packet_sequence_counter)
								{
									program_packet_sequence_counter_value = newPacketBuffer[newPacketBufferOffset + j + i] & 0x7f;
									i++;
									original_stuff_length = newPacketBuffer[newPacketBufferOffset + j + i] & 0x3f;
									i++;
								}
								
								if(PSTD_buffer_flag)
								{
									int PSTD_scale = newPacketBuffer[newPacketBufferOffset + j + i] & 0x1f;
									if((newPacketBuffer[newPacketBufferOffset + j + i] & 0x20) == 0x20)
										PSTD_size = PSTD_scale << 10;
									else
										PSTD_size = PSTD_scale << 7;
									i++;
								}
								
								if(PES_extension_flag_2)
								{
									int extension_field_length = newPacketBuffer[newPacketBufferOffset + j + i] & 0x7f;
									i++;
									
									PES_extension_data = new byte[extension_field_length];
									if(extension_field_length > 0)
									{
										try { System.arraycopy(newPacketBuffer, newPacketBufferOffset+j+i, PES_extension_data, 0, PES_extension_data.length); } catch(Exception e) {}
										i += PES_extension_data.length;
									}
								}
							}
							
							if(debugPrint)
							{
								System.out.println(Base64.replace(11 * 5, "")+PES_private_data_flag);
								System.out.println(Base64.replace(912 / 146, "")+(PES_private_data == null?Base64.replace(1200 / 199, ""):""+PES_private_data.length+JSON.insert("", -27 - -49)+DebugUtils.formatBytesShort(PES_private_data)));
								System.out.println(JSON.insert("", 1062 / 171)+pack_header_field_flag);
								System.out.println(JSON.insert("", 71 + 40)+(pack_header == null?JSON.insert("", 53 * 11):""+pack_header.length+Base64.replace(499 / 86, "")+DebugUtils.formatBytesShort(pack_header)));
								System.out.println(Base64.replace(622 / 172, "")+program_packet_sequence_counter);
								System.out.println(Base64.replace(66 - 24, "")+program_packet_sequence_counter_value);
								System.out.println(Base64.replace(3 * 61, "")+original_stuff_length);
								System.out.println(Base64.replace(813 / 190, "")+PSTD_buffer_flag);
								System.out.println(Base64.replace(47 + 45, "")+PSTD_size);
								System.out.println(Base64.replace(617 / 171, "")+PES_extension_flag_2);
								System.out.println(Base64.replace(13 * 23, "")+(PES_extension_data == null?JSON.insert("", 608 / 150):""+PES_extension_data.length+Base64.replace(-47 - -12, "")+DebugUtils.formatBytesShort(PES_extension_data)));
							}
							
							// realign on the declared PES header length
							if(i - HEADER_BYTES_REMOVED != PES_HEADER_DATA_LENGTH)
							{
								// Parsing past the declared header length is warned about; in
								// either direction the position is reset to the declared end, so
								// the payload starts where the header says.
								if(i - HEADER_BYTES_REMOVED > PES_HEADER_DATA_LENGTH && this.logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.replace(-34 - 2, "")+(i - HEADER_BYTES_REMOVED)+""+PES_HEADER_DATA_LENGTH);
								
								i = HEADER_BYTES_REMOVED + PES_HEADER_DATA_LENGTH;
							}
						}
						
						// the payload must start inside this transport packet
						boolean writeAllowed = (i <= TS_PACKETLEN);
						
						// System time mapping: until it is initialised, packets on the media PIDs
						// are discarded. It starts on the first PES start whose timestamp, and the
						// current time in ticks modulo 2^33, both lie at least systemTimeWindow
						// milliseconds away from 0 and from the 33-bit wrap; with the default 2000
						// ms that margin is 180000 ticks.
						if(writeAllowed && this.mapTimeToSystemTime && !this.rolloverInitialized)
						{
							// Milliseconds times 90 gives ticks at 90 per millisecond, the same
							// rate used to turn the window into ticks.
							long systemTime = System.currentTimeMillis() * 90L;
							long systemTicks = systemTime & SYSTEMTIME_ROLLOVERMASK;
							long startTime = DTS >= 0 ? DTS : PTS;
							// Puts the stream timestamp in place of the low 33 bits of the system
							// ticks. Example: systemTicks 5000000 and startTime 5090000 give
							// rollingStartTime = systemTime + 90000.
							long rollingStartTime = systemTime + (startTime - systemTicks);
							long systemTicksRolled = rollingStartTime & SYSTEMTIME_ROLLOVERMASK;
							long systemTimeWindowTicks = this.systemTimeWindow * 90L;
							
							// only initialize when no timestamp is near a rollover
							if(PUSI && (startTime >= 0 && startTime >= systemTimeWindowTicks && startTime <= SYSTEMTIME_ROLLOVERMASK-systemTimeWindowTicks) && systemTicksRolled >= systemTimeWindowTicks && (systemTicksRolled <= SYSTEMTIME_ROLLOVERMASK-systemTimeWindowTicks && systemTicks >= systemTimeWindowTicks && systemTicks <= SYSTEMTIME_ROLLOVERMASK-systemTimeWindowTicks))
							{
								this.rolloverInitialized = true;
								writeAllowed = true;
								
								// The bits above the low 33 of that value become the high bits of
								// every rollover timecode, so later timestamps are extended into
								// the system clock range.
								long highBitsRolled = rollingStartTime & SYSTEMTIME_HIGHMASK;
								
								WMSLoggerFactory.getLogger(null).info(Base64.replace(83 - 41, "")+Long.toHexString(highBitsRolled));
								
								this.videoTimestamp.setHighBits(highBitsRolled);
								this.videoTimecode.setHighBits(highBitsRolled);
								this.ptsTimecode.setHighBits(highBitsRolled);
								this.dtsTimecode.setHighBits(highBitsRolled);
								this.mpegTimecode.setHighBits(highBitsRolled);
							}
							else
								writeAllowed = false;
						}
						
						if(writeAllowed)
						{
							// Audio: a PES start flushes the previous PES and opens the new one,
							// then the rest of the packet is appended.
							if(PID == audioPid)
							{
								if(PUSI)
								{
									flushAudioFrames(track);
									beginAudioPes(track, PESPayloadLen, PTS, DTS);
								}
								
								appendAudioData(track, continuityCounter, newPacketBuffer, newPacketBufferOffset+j+i, TS_PACKETLEN-i);
							} 
							else if(PID == videoPid)
							{
								// Video follows the same start-or-extend and start code search
								// logic as videoAvailable, reading from the packet buffer
								// directly.
								if(PTS >= 0)
									this.videoPts = PTS;
								
								if(this.videoAligned)
								{
									if(PUSI)
									{
										// new video start if more than x seconds since last frame or new audio occurred
										if(this.videoExtensionCount > this.videoExtensionCountMax || this.audioFrameStart != this.videoPts)
										{
											if(hasVideoFrame)
												flushVideoFrame(track);
											
											beginVideoPes(track, PESPayloadLen, PTS, DTS);
											hasVideoFrame = true;
											this.audioFrameStart = this.videoPts;
											this.videoExtensionCount = 0;
										}
										else 
										{
											if(hasVideoFrame)
												addVideoPayloadLength(track, PESPayloadLen);
											
											this.videoExtensionCount++;
										}
									}
		
									appendVideoData(track, continuityCounter, newPacketBuffer, newPacketBufferOffset+j+i, TS_PACKETLEN-i);
								} else {
									
									// have to search for a complete nal header
									if(this.pesBuffer != null)
									{
										// Continuation into the search buffer; from the second
										// packet on, the scan below runs and the buffer is
										// released.
										try { System.arraycopy(newPacketBuffer, newPacketBufferOffset+j+i, this.pesBuffer, this.pesBufferLength, TS_PACKETLEN-i); } catch(Exception e) {}
										this.pesBufferLength += TS_PACKETLEN-i;
										this.pesPacketCount++;
										
										if(this.pesPacketCount >= 2)
										{
											// find a start code
											int k = 0;
											while(k < this.pesBufferLength-2)
											{
												if(this.pesBuffer[k+0] != 0 ||
												   this.pesBuffer[k+1] != 0 ||
												   this.pesBuffer[k+2] != 1)
												{
													k++;
													continue;
												}
												
												if(k > 0 && this.pesBuffer[k-1] == 0)
													k--;
				
												if(k > 0 && hasVideoFrame)
													appendVideoData(track, -1, this.pesBuffer, 0, k);
												
												if(hasVideoFrame)
													flushVideoFrame(track);
												
												beginVideoPes(track, 0, this.pesPts, this.pesDts);
												hasVideoFrame = true;						
												appendVideoData(track, -1, this.pesBuffer, k, this.pesBufferLength-k);
												break;
											}
											
											this.pesBuffer = null;
											this.pesPacketCount = 0;
											this.pesBufferLength = 0;
										}
									} else {
										if(PUSI)
										{
											// new video start if more than x seconds since last frame or new audio occurred
											if(this.videoExtensionCount > this.videoExtensionCountMax || this.audioFrameStart != this.videoPts)
											{
												this.pesHeaderLength = PESPayloadLen;
												this.pesPts = PTS;
												this.pesDts = DTS;
												this.pesBuffer = new byte[1024];		// try to store an entire nal header
												this.pesPacketCount = 0;
												this.pesBufferLength = 0;
												try { System.arraycopy(newPacketBuffer, newPacketBufferOffset+j+i, this.pesBuffer, this.pesBufferLength, TS_PACKETLEN-i); } catch(Exception e) {}
												this.pesBufferLength += TS_PACKETLEN-i;
												this.pesPacketCount++;
												this.audioFrameStart = this.videoPts;
												this.videoExtensionCount = 0;
											}
											else 
											{
												if(hasVideoFrame)
													addVideoPayloadLength(track, 0);
												
												this.videoExtensionCount++;
											}
										}
											
										// frame has been flushed and accounted for, no buffers left
										if(this.pesBuffer == null)
											appendVideoData(track, -1, newPacketBuffer, newPacketBufferOffset+j+i, TS_PACKETLEN-i);
									}
								}
							}
						}
					}
				}
			}
			
			// Moves to the next 188-byte packet; an exact end of buffer returns, and a trailing
			// part shorter than a packet ends the loop with a throttled warning.
			j += TS_PACKETLEN;

			if(j == newPacketBufferLen)
				return;
			
		} while (j+TS_PACKETLEN <= newPacketBufferLen);
		
		if(logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(Base64.replace(20 + 80, "")+(j+TS_PACKETLEN)+""+newPacketBufferLen);
	}
	
	/**
	 * Writes the audio of a completed PES to the audio track and resets per-PES state; nothing is
	 * written unless all expectedFrameSize bytes arrived. Unaligned audio is scanned frame by
	 * frame from audioBuffer, keeping an unframed tail for the next PES; aligned audio is either
	 * split from audioBuffer for a multi-frame PES or written as the single frame already in
	 * audioPacket. Frame timecodes start at the PES timestamp in milliseconds and advance by each
	 * frame's sample count. Exceptions are swallowed and the reset at the end runs in every case.
	 */
	private final void flushAudioFrames(RTPTrack track)
	{
		try{
		
			if(expectedFrameSize > 0 && frameBytesCollected == expectedFrameSize)
			{
				int timescale = track.getTimescale();

				// Milliseconds from PES ticks: with timescale 90000, a timestamp of 180000 gives
				// 2000.
				long timecode = Math.round(videoTimestamp.get() * 1000.0 / timescale);
					
				if(!this.audioAligned && this.audioBuffer != null)
				{
					// The buffer was allocated with room for the leftover in front, so the
					// previous tail is copied to its start and the scan covers both.
					if(this.audioLeftover != null)
					{
						try { System.arraycopy(this.audioLeftover, 0, this.audioBuffer, 0, this.audioLeftover.length); } catch(Exception e){}
						this.audioLeftover = null;
					}
					
					// position marks the end of the last frame written; everything after it
					// becomes the leftover.
					int position = 0;
					long t = videoTimestamp.get();
					
					// AAC: a frame is accepted only when another ADTS sync word follows it, so the
					// last frame of the buffer is kept as leftover for the next PES instead of
					// being written.
					if(this.audioCodec == 10)
					{
						int bufPos = 0;
						int framesProcessed = 0;
					
						while(true)
						{
							int frameOffset = 0;
							AACFrame aacFrame = AACUtils.decodeFrame(this.audioBuffer, bufPos);
							if(aacFrame == null)
							{
								bufPos++;
								continue;
							}
							
							int frameSize = aacFrame.getSize();
							if(frameSize <= 0)
							{
								bufPos++;
								continue;
							}
							
							int nextPos = bufPos + frameSize;
							// Two bytes must remain past the frame to check the next sync word;
							// otherwise the scan stops and the rest becomes leftover.
							if(nextPos + 2 >= this.audioBuffer.length)
								break;
							
							// a valid frame is followed by another ADTS sync word
							if((this.audioBuffer[nextPos+0] & 0xff) == 0xff && (this.audioBuffer[nextPos+1] & 0xf0) == 0xf0)
							{
								// A config is built on the first accepted frame and whenever the
								// sample rate or channel parameters change, and it is written
								// before this frame's data.
								boolean doConfig = true;	

								if(this.lastRateIndex >= 0)
									doConfig = !AACUtils.compareFrameParams(this.audioBuffer, bufPos, lastRateIndex, lastChannelIndex);

								int errorBytes = aacFrame.isErrorBitsAbsent() ? 0 : 2;
								
								if(doConfig)
								{
									this.lastRateIndex = aacFrame.getRateIndex();
									this.lastChannelIndex = aacFrame.getChannelIndex();
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
									this.audioTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									this.codecConfigChanged = true;
								}
								
								timecode = Math.round(t * 1000.0 / timescale);

								if(this.codecConfigChanged)
								{
									if(this.audioCodec == 10)
									{
										byte[] codecConfig = this.audioTrack.getCodecConfig();
										if(this.debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.replace(849 / 139, "") + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(this.audioTrack, timecode, codecConfig);
									}
									this.codecConfigChanged = false;
								}
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(timecode);
								// The fragment skips the 7-byte ADTS header and the 2-byte CRC
								// when present. Example: a 200-byte frame with a CRC yields 191
								// bytes.
								PacketFragment packetFragment = new PacketFragment(this.audioBuffer, bufPos+(7+errorBytes), frameSize-(7+errorBytes));

								this.audioPacket.addFragment(packetFragment);
								this.audioPacket.write(this.audioTrack, timecode);
								
								// Frame time advances by samples × timescale / sampleRate in
								// integer arithmetic: 1024 samples at 48000 Hz with timescale
								// 90000 add 1920, at 44100 Hz they add 2089 after truncation. A
								// zero sample rate adds the raw sample count.
								int sampleRate = aacFrame.getSampleRate();
								if(sampleRate > 0) 
									t += ((aacFrame.getSampleCount()*timescale)/sampleRate);
								else
									t += ((aacFrame.getSampleCount()));

								bufPos += frameSize;
								position = bufPos;
								
								this.maxFrameSize = Math.max(this.maxFrameSize, frameSize);
								framesProcessed++;
							}
							else
								bufPos++;
							
							// Fewer than 7 bytes left cannot hold an ADTS header.
							if(bufPos >= this.audioBuffer.length - 7)
								break;
						}
						
					} else if(this.audioCodec == 2) {
						
						// MP3: each frame is taken as calculateFrameSize + 4 bytes. A frame that
						// does not fit ends the scan once at least one frame was written; before
						// that the scan moves on one byte.
						int bufPos = 0;
						int framesProcessed = 0;						
						
						while(true)
						{
							if(bufPos+4 >= this.audioBuffer.length)
								break;							

							if(this.mp3Header == null)
							{
								this.mp3Header = new MP3HeaderData();
								this.mp3HeaderBytes = new byte[4];
							}
							
							try{ System.arraycopy(this.audioBuffer, bufPos, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length); } catch(Exception e) {}
							
							// A zero result means no frame header at this position, so the scan
							// advances one byte.
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0x00, this.mp3HeaderBytes, this.mp3Header);
							if(syncHeader == 0)
							{
								bufPos++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, this.mp3Header);
							
							int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
							if(mp3FrameSize <= 0)
							{
								bufPos++;
								continue;
							}
							
							// if not enough data left, continue to use the leftover buffer
							if(bufPos+mp3FrameSize+4 > this.audioBuffer.length)
							{
								if(framesProcessed > 0)
									break;
								
								bufPos++;
							}
							else
							{
								timecode = Math.round(t * 1000.0 / timescale);
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(timecode);
								PacketFragment packetFragment = new PacketFragment(this.audioBuffer, bufPos, mp3FrameSize+4);

								this.audioPacket.addFragment(packetFragment);
								this.audioPacket.write(this.audioTrack, timecode);
						
								int sampleRate = MP3BufferedDecoder.frequency(this.mp3Header);
								int samples = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
								if(sampleRate > 0) 
									t += ((samples*timescale)/sampleRate);
								else
									t += ((samples));
								
								bufPos += mp3FrameSize+4;
								position = bufPos;
								this.maxFrameSize = Math.max(this.maxFrameSize, mp3FrameSize);
								framesProcessed++;
							}
						}

					} else if (this.audioCodec == 1) {
						
						// AC3: frames are written while they fit in the buffer, with the same rule
						// as MP3 for a frame that runs past the end.
						int bufPos = 0;
						int framesProcessed = 0;
						while(bufPos+8 < this.audioBuffer.length)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(this.audioBuffer, bufPos, this.audioBuffer.length-bufPos);

							if(ac3Frame == null)
							{
								bufPos++;
								continue;
							}
							
							int frameSize = ac3Frame.getFrameSize();
							if(frameSize <= 0)
							{
								bufPos++;
								continue;
							}
							
							if(bufPos + frameSize > this.audioBuffer.length)
							{
								if(framesProcessed > 0)
									break;
								
								bufPos++;
							}
							else
							{
								timecode = Math.round(t * 1000.0 / timescale);
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(timecode);
								PacketFragment packetFragment = new PacketFragment(this.audioBuffer, bufPos, frameSize);

								this.audioPacket.addFragment(packetFragment);
								this.audioPacket.write(this.audioTrack, timecode);
								
								int sampleRate = ac3Frame.getSampleRate();
								int samples = ac3Frame.getSamplesPerFrame();
								
								if(sampleRate > 0) 
									t += ((samples*timescale)/sampleRate);
								else
									t += ((samples));
								
								bufPos += frameSize;
								position = bufPos;
								this.maxFrameSize = Math.max(this.maxFrameSize, frameSize);
								framesProcessed++;
							}
						}
					}
					
					// keep the unconsumed tail for the next PES
					int leftover = this.audioBuffer.length - position;
					// The tail is kept only when it is at most three times the largest frame seen,
					// or when no frame size is known yet. Example: with maxFrameSize 400, a
					// 1000-byte tail is kept and a 1300-byte tail dropped.
					if(leftover > 0 && (this.maxFrameSize <= 0 || leftover <= this.maxFrameSize * 3))
					{
						this.audioLeftover = new byte[leftover];
						try{ System.arraycopy(this.audioBuffer, position, this.audioLeftover, 0, this.audioLeftover.length); } catch(Exception e){}
					}
					
					this.audioBuffer = null;
				}
				
				// wait for the codec config, don't write anything else
				if(this.needsCodecConfig && (this.audioCodec != 10 || this.audioTrack.isCodecConfig()))
					this.needsCodecConfig = false;
			
				// A config built in appendAudioData for aligned AAC is written here at the PES
				// timecode, ahead of the frames.
				if(this.codecConfigChanged)
				{
					if(this.audioCodec == 10)
					{
						byte[] codecConfig = this.audioTrack.getCodecConfig();
						if(this.debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.replace(347 / 56, "") + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(this.audioTrack, timecode, codecConfig);
					}
					this.codecConfigChanged = false;
				}
				
				// Aligned audio is written only once the codec config requirement is cleared;
				// unaligned audio was handled above.
				if(!this.needsCodecConfig && this.audioAligned)
				{
					// audioBuffer is set on the aligned path only when frameFitState was 1,
					// meaning this PES holds several frames to split.
					if(this.audioBuffer != null)
					{
						long t = videoTimestamp.get();
						int position = 0;
						int mediaLen = frameBytesCollected;
						
						if(this.audioCodec == 10)
						{
							// Splits ADTS frames in sequence: each 7-byte header is stepped over,
							// the frame is written without its CRC bytes, and the loop stops at a
							// position that does not decode or at a frame larger than the bytes
							// left. Example: a 400-byte PES of two 200-byte frames without CRC
							// writes 193 bytes at the PES time and 193 bytes one frame duration
							// later.
							while(mediaLen > 7)
							{
								long frameTimecode = Math.round(t * 1000.0 / timescale);
	
								AACFrame aacFrame = AACUtils.decodeFrame(this.audioBuffer, position);
								if(aacFrame == null)
									break;
								
								mediaLen -= 7;
								position += 7;
								
								// make sure this is a valid frame, but don't create more than one
								int frameSize = aacFrame.getSize();
								if(frameSize <= 7 || mediaLen < (frameSize-7))
									break;
								
								if(this.debugLog)
									WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -62 - -22) + frameTimecode);
								
								int errorBytes = aacFrame.isErrorBitsAbsent()?0:2;
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(frameTimecode);
								PacketFragment packetFragment = new PacketFragment(this.audioBuffer, position+errorBytes, frameSize-7-errorBytes);
	
								this.audioPacket.addFragment(packetFragment);
								this.audioPacket.write(this.audioTrack, frameTimecode);
								
								mediaLen -= frameSize-7;
								position += frameSize-7;
								
								if(mediaLen <= 0)
									break;
								
								int sampleRate = aacFrame.getSampleRate();
								if(sampleRate > 0) 
									t += ((aacFrame.getSampleCount()*timescale)/sampleRate);
								else
									t += ((aacFrame.getSampleCount()));
							}
						} else if(this.audioCodec == 2) {
							
							// MP3 and AC3 splitting follow the same pattern, stopping at the first
							// position without a valid frame or at a frame that runs past the
							// buffer.
							do
							{
								if(position+4 >= this.audioBuffer.length)
									break;							
	
								if(this.mp3Header == null)
								{
									this.mp3Header = new MP3HeaderData();
									this.mp3HeaderBytes = new byte[4];
								}
								
								try{ System.arraycopy(this.audioBuffer, position, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length); } catch(Exception e) {}
								
								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0x00, this.mp3HeaderBytes, this.mp3Header);
								if(syncHeader == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, this.mp3Header);
								int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);

								if(mp3FrameSize <= 0 || position+mp3FrameSize+4 > this.audioBuffer.length)
									break;

								long frameTimecode = Math.round(t * 1000.0 / timescale);
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(frameTimecode);
								PacketFragment packetFragment = new PacketFragment(this.audioBuffer, position, mp3FrameSize+4);

								this.audioPacket.addFragment(packetFragment);
								this.audioPacket.write(this.audioTrack, frameTimecode);
								
								int sampleRate = MP3BufferedDecoder.frequency(this.mp3Header);
								int samples = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
								if(sampleRate > 0) 
									t += ((samples*timescale)/sampleRate);
								else
									t += ((samples));
								
								mediaLen -= mp3FrameSize+4;
								position += mp3FrameSize+4;
							} while(mediaLen > 0);
						
						} else if(this.audioCodec == 1) {
							
							do
							{
								if(position+8 >= this.audioBuffer.length)
									break;							

								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(this.audioBuffer, position, this.audioBuffer.length-position);
								if(ac3Frame == null)
									break;
								
								int frameSize = ac3Frame.getFrameSize();
								if(frameSize <= 0 || position + frameSize > this.audioBuffer.length)
									break;

								long frameTimecode = Math.round(t * 1000.0 / timescale);
								
								this.audioPacket.clearFragments();
								this.audioPacket.setTimecode(frameTimecode);
								PacketFragment packetFragment = new PacketFragment(this.audioBuffer, position, frameSize);

								this.audioPacket.addFragment(packetFragment);
								this.audioPacket.write(this.audioTrack, frameTimecode);
								
								int sampleRate = ac3Frame.getSampleRate();
								int samples = ac3Frame.getSamplesPerFrame();
								if(sampleRate > 0) 
									t += ((samples*timescale)/sampleRate);
								else
									t += ((samples));
								
								mediaLen -= frameSize;
								position += frameSize;
							} while(mediaLen > 0);
						}
					} else {
						// Single-frame PES: its fragments were added as the data arrived, with the
						// header already skipped, so they are written at the PES timecode.
						if(this.debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 47 + 79) + timecode);
						
						this.audioPacket.setTimecode(timecode);
						this.audioPacket.write(this.audioTrack, timecode);
					}
				}
			}
		} catch(Exception e) {
		}
		
		// Closing the PES: expectedFrameSize -1 makes appendAudioData ignore data until the next
		// PES is opened.
		expectedFrameSize = -1;
		frameBytesCollected = 0;
		this.audioPacket.clearFragments();
		this.frameFitState = 0;
		this.audioBuffer = null;
		this.continuityCounter = -1;
		this.continuityOk = true;
	}
	
	/**
	 * Writes the assembled video frame or drops it, then clears frame state. A frame is dropped
	 * when its byte count differs from a positive expected length, or when continuity broke and
	 * dropIncompleteVideoFrames is on. Otherwise the timecode comes from DTS with a PTS-DTS
	 * composition offset when both exist, H.264 start codes become length fields, a codec config
	 * is obtained once, and the packet is written, held back for B-frame adjustment, or formatted
	 * by the MPEG-4 or MPEG-2 helpers. Exceptions are logged through the throttle and the reset
	 * still runs.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{				
		try{
			// size mismatch or lost packets
			if((this.pendingFrameLength > 0 && this.pendingFrameBytes != this.pendingFrameLength) || (this.dropIncompleteVideoFrames && !this.continuityClean))
			{
				if(this.logIncompleteVideoFrames)
					WMSLoggerFactory.getLogger(null).warn(Base64.replace(49 * 27, "")+this.pendingFrameBytes+""+this.pendingFrameLength+""+this.continuityClean+Base64.replace(-17 - -52, "")+videoTimecode.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long compositionOffset = 0;

				// Example: PTS 93600 and DTS 90000 at timescale 90000 give timecode 1000 ms and a
				// composition offset of 40 ms.
				long timecode = Math.round(videoTimecode.get() * 1000.0 / timescale);
				
				// With only a PTS the frame keeps the PTS timecode and no composition offset.
				if(this.hasDts && this.hasDtsTimecode)
				{
					long ptsTimecode = Math.round(this.ptsTimecode.get() * 1000.0 / timescale);
					long dtsTimecode = Math.round(this.dtsTimecode.get() * 1000.0 / timescale);
		
					timecode = dtsTimecode;
					compositionOffset = ptsTimecode - dtsTimecode;
				}				
			
				// The conversion runs before the codec config lookup, which reads SPS and PPS from
				// this packet.
				if(videoCodecId == 7)
					convertStartCodesToLengths(this.videoPacket);
				
				// Until a config exists, each frame is a chance to obtain one: for codec id 7 from
				// the track or from parameter sets in the frame, for codec ids 10 and 11 from the
				// frame bytes. Frames that arrive before the first config are not written.
				if(this.codecConfigMissing)
				{
					byte[] codecConfig = null;
					
					switch(this.videoCodecId)
					{
						case 7:
							codecConfig = this.videoTrack.getCodecConfig();
							if(codecConfig == null)
							{
								RTPPacketCodecConfigInfo configInfo = this.videoPacket.getH264CodecConfigInfo(this.videoTrack);
								if(configInfo != null)
								{
									byte[] profileLevelId = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelId);
									if(this.debugLog) 
										WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 8 + 49)+DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
							
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;

						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
							
						default:
							break;
					}
					
					if(codecConfig != null)
					{
						this.videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodecId, timecode, codecConfig);
						this.codecConfigMissing = false;
					}
				}
				
				// Frames are written only once a config has been set, in this call or an earlier
				// one.
				if(this.codecConfigMissing == false)
				{
					if(this.debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 43 * 49) + timecode);
					
					this.videoPacket.setTimecode(timecode);
					this.videoPacket.setTimeoffset(compositionOffset);				

					// B-frame adjustment applies only to codec id 7; other codecs take the
					// formatter branch.
					if(this.videoCodecId == 7 && this.adjustBFrameTimecodes)
					{
						// hold one packet back so its timecode can be split when the next one is earlier
						if(this.pendingBFramePacket != null)
						{
							long pendingTimecode = this.pendingBFramePacket.getTimecode();
							
							if(timecode < pendingTimecode)
							{
								// Example: maxBFrameTimecode 1000, held frame at 1080 and new
								// frame at 1040: the held frame is rewritten to 1020 with offset
								// 60, so timecode plus offset stays 1080.
								long splitTimecode = (timecode+this.maxBFrameTimecode)/2;
								
								long splitOffset = pendingTimecode-splitTimecode;						
		
								this.pendingBFramePacket.setTimecode(splitTimecode);
								this.pendingBFramePacket.setTimeoffset(splitOffset);
							}

							this.maxBFrameTimecode = Math.max(this.maxBFrameTimecode, this.pendingBFramePacket.getTimecode());
								
							this.pendingBFramePacket.write(this.videoTrack, this.pendingBFramePacket.getTimecode());
						}
						
						// The current frame is cloned because videoPacket's fragments are cleared
						// right after this.
						this.pendingBFramePacket = this.videoPacket.clone();
					} 
					else 
					{
						// The millisecond timecode is stored on the packet; codec id 10 is
						// formatted in place, codec id 11 may be split into several packets, and
						// codec id 7 without B-frame adjustment is written as it is.
						boolean ret = true;
						
						this.videoPacket.setTimecodeMillis(timecode);
						
						List<RTPPacket> splitPackets = null;
						switch(this.videoCodecId)
						{
							case 10:
								ret = MPEG4Utils.formatPacket(videoPacket, null);
								break;

							case 11:
								splitPackets = MPEG2Utils.formatPacket(videoPacket, timecode);
								ret = splitPackets.size() > 0;
								break;
								
							default:
								break;
						}
						
						// A formatter that reports failure, or an MPEG-2 split that yields no
						// packets, drops the frame.
						if(ret)
						{
							if(splitPackets != null)
							{
								for(RTPPacket splitPkt : splitPackets)
								{
									splitPkt.setFixH264WrappingProblems(false);	// disable since packet will write immediately
									splitPkt.write(this.videoTrack, splitPkt.getTimecodeMillis());
								}
							} else {
								this.videoPacket.setFixH264WrappingProblems(false);	// disable since packet will write immediately
								this.videoPacket.write(this.videoTrack, this.videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		} catch(Exception e) {
			if(this.logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.replace(63 * 37, "") + track.getTrackId() + JSON.insert("", 930 / 199) + e.toString());
				e.printStackTrace();
			}
		}
		// Reset for the next frame, including continuity tracking, so a gap affects only the frame
		// in which it occurred.
		this.pendingFrameLength = -1;
		this.pendingFrameBytes = 0;
		this.fragmentCount = 0;
		this.videoPacket.clearFragments();
		this.pendingFragment.clear();
		this.pendingPacketFragment = null;
		this.pendingFlag = false;
		this.pendingOffset = 0;
		this.tempChunks.clear();
		this.tempChunkBytes = 0;
		
		this.expectedCounter = -1;
		this.continuityClean = true;
	}

	/**
	 * Opens an audio PES: frameLength is its payload size, and the timestamp its frames start from
	 * is DTS when present, else PTS.
	 */
	private final void beginAudioPes(RTPTrack track, int frameLength, long ts, long dts) 
	{
		this.expectedFrameSize = frameLength;
		this.frameBytesCollected = 0;
		
		// skip 7 bytes if aac
		this.headerSkip = this.audioCodec == 10?7:0;
		this.audioPacket.clearFragments();
		
		this.videoTimestamp.set(dts >= 0?dts:ts);	// assign the timestamp to the pes start
		this.frameFitState = 0;
		this.audioBuffer = null;
	}

	/**
	 * Grows the expected length of the current frame by the payload size of a merged PES.
	 */
	private final void addVideoPayloadLength(RTPTrack track, int frameLength) 
	{
		this.pendingFrameLength += frameLength;
	}

	/**
	 * Opens a video frame. A frameLength of 0 or -1 disables the size check, and the combined
	 * timecode keeps its last value when the PES has neither PTS nor DTS.
	 */
	private final void beginVideoPes(RTPTrack track, int frameLength, long ts, long dts) 
	{				
		this.pendingFrameLength = frameLength;
		this.pendingFrameBytes = 0;
		
		this.videoPacket.clearFragments();
		this.fragmentCount = 0;

		if(dts >= 0 || ts >= 0)
			this.videoTimecode.set(dts >= 0?dts:ts);
		
		this.hasDts = false;
		if(ts >= 0)
		{
			ptsTimecode.set(ts);
			this.hasDts = true;
		}
		
		this.hasDtsTimecode = false;
		if(dts >= 0)
		{
			dtsTimecode.set(dts);
			this.hasDtsTimecode = true;
		}

		this.pendingFragment.clear();
		this.pendingPacketFragment = null;
		this.pendingFlag = false;
		this.pendingOffset = 0;
		this.tempChunks.clear();
		this.tempChunkBytes = 0;
	}

	/**
	 * Adds audio bytes to the open PES. On aligned audio the first packet is examined to build an
	 * AAC config when parameters change and to decide, through frameFitState, whether the PES
	 * holds one frame, added to audioPacket as fragments after the header is skipped, or several,
	 * collected in audioBuffer for splitting at flush. Unaligned audio is always collected. Bytes
	 * beyond expectedFrameSize are cut, and reaching it flushes.
	 */
	private final void appendAudioData(RTPTrack track, int continuity, byte[] rawPacketEntry, int offset, int len) 
	{
		// Continuity example: a first counter of 14 sets the expectation to 15; then 15 matches,
		// and 0 matches 16 % 16. Callers passing -1 skip the check.
		if(continuity >= 0)
		{
			if(this.continuityCounter >= 0)
			{
				if(this.continuityCounter % 16 != continuity)
					this.continuityOk = false;
				
				this.continuityCounter++;
			} else {
				this.continuityCounter = continuity+1;
				this.continuityOk = true;
			}
		}
		
		if(this.audioTrack != null && this.expectedFrameSize >= 0)
		{
			// Example: expected 500 and collected 400, so a 184-byte payload is cut to 100. A PES
			// length of 0 cuts every payload to nothing.
			if(frameBytesCollected+len > expectedFrameSize)
				len = expectedFrameSize-frameBytesCollected;
			
			int mediaLen = len;
			int offsetLen = offset;
			
			if(this.audioAligned)
			{
				if(this.audioCodec == 10)
				{
					AACFrame aacFrame = null;
					boolean doConfig = false;
	
					// The header is examined only on the PES's first bytes, which must number at
					// least 7 for ADTS.
					if(frameBytesCollected == 0 && mediaLen >= 7)
					{
						aacFrame = AACUtils.decodeFrame(rawPacketEntry, offsetLen);
						
						if(this.lastRateIndex >= 0)
							doConfig = !AACUtils.compareFrameParams(rawPacketEntry, offsetLen, this.lastRateIndex, this.lastChannelIndex);
						else
							doConfig = true;
						
						// skip the ADTS header, plus the CRC when present
						this.headerSkip = 7;
						
						if(aacFrame != null)
							this.headerSkip += aacFrame.isErrorBitsAbsent()?0:2;
					}
					
					// A PES longer than its first frame holds more than one frame and is collected
					// for splitting; otherwise it is treated as one frame.
					if(this.frameFitState == 0 && aacFrame != null)
					{
						// if the PES is larger than a single frame, collect and split it
						if(expectedFrameSize > aacFrame.getSize())
							this.frameFitState = 1;
						else
							this.frameFitState = -1;
					}
	
					if(doConfig && aacFrame != null)
					{
						this.lastRateIndex = aacFrame.getRateIndex();
						this.lastChannelIndex = aacFrame.getChannelIndex();
						
						byte[] codecConfig = new byte[2];
	
						AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
						this.audioTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
	
						this.codecConfigChanged = true;
					}
				} else if(this.audioCodec == 2) {
					
					// MP3 uses the same size test, with the 4 header bytes added to the frame
					// size.
					if(this.frameBytesCollected == 0 && mediaLen >= 4)
					{
						if(this.mp3Header == null)
						{
							this.mp3Header = new MP3HeaderData();
							this.mp3HeaderBytes = new byte[4];
						}
						
						try{ System.arraycopy(rawPacketEntry, offsetLen, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length); } catch(Exception e) {}
						
						int syncHeader = MP3BufferedDecoder.syncHeader((byte)0x00, this.mp3HeaderBytes, this.mp3Header);
						if(syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, this.mp3Header);
							int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
		
							if(expectedFrameSize > mp3FrameSize + 4)
								this.frameFitState = 1;
							else
								this.frameFitState = -1;
						}
					}

				} else if(this.audioCodec == 1) {
					
					if(this.frameBytesCollected == 0 && mediaLen >= 8)
					{
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(rawPacketEntry, offsetLen, (mediaLen-offsetLen));
		
						if(ac3Frame != null)
						{
							int mediaDataLen = ac3Frame.getFrameSize();
							
							if(expectedFrameSize > mediaDataLen)
								this.frameFitState = 1;
							else
								this.frameFitState = -1;
						}
					}
				}
			}
				
			// Collected bytes are placed after room reserved for the leftover, which
			// flushAudioFrames copies in front later.
			if(!this.audioAligned || this.frameFitState > 0)
			{					
				int leftoverLen = 0;
				if(this.audioLeftover != null)
				{
					leftoverLen = this.audioLeftover.length;
				}
				
				if(this.audioBuffer == null)
					this.audioBuffer = new byte[expectedFrameSize+leftoverLen];
				
				try{ System.arraycopy(rawPacketEntry, offset, this.audioBuffer, leftoverLen+frameBytesCollected, len); } catch(Exception e) {}
				
			} else {
				
				// The header skip can span packets. Example: headerSkip 9 with 5 bytes in this
				// packet leaves 4 to skip from the next one.
				if(this.headerSkip > 0)
				{
					if(this.headerSkip <= mediaLen)
					{
						mediaLen -= this.headerSkip;
						offsetLen += this.headerSkip;
						this.headerSkip = 0;
					} else {
						this.headerSkip -= mediaLen;
						offsetLen += mediaLen;
						mediaLen = 0;
					}
				}
				
				if(mediaLen > 0)
				{
					// add the remainder to the rtp packet
					PacketFragment packetFragment = new PacketFragment(rawPacketEntry, offsetLen, mediaLen);
					this.audioPacket.addFragment(packetFragment);
				}
			}
			
			frameBytesCollected += len;
			
			// The flush runs as soon as the last expected byte arrives, so bytes that follow
			// before the next PES is opened are ignored.
			if(frameBytesCollected == expectedFrameSize)
				flushAudioFrames(track);
		}
	}
	
	private final void appendVideoData(RTPTrack track, int continuity, byte[] rawPacketEntry, int offset, int len) 
	{
		appendVideoFragment(track, continuity, rawPacketEntry, offset, len, false);
	}
	
	// rewrites Annex B start codes as 4 byte NAL unit lengths
	private final void convertStartCodesToLengths(RTPPacket packet)
	{
		// Each start code becomes a 4-byte field written by BufferUtils.intToByteArray; a 3-byte
		// code first gets a zero inserted in front, copying its fragment into an array one byte
		// longer. When the next start code, or the end of the packet, is reached, the previous
		// field is overwritten with the number of bytes between it and that point, minus its own 4
		// bytes. Example: one fragment 00 00 00 01 followed by 5 NAL bytes ends with its first
		// four bytes holding 5 and the packet size set to 9.
		int len = 0;
		
		int markupOffset = -1;
		int markupLength = -1;
		int offsetField = -1;
		
		byte[] markerCopy = null;
		
		for(IPacketFragment f:packet.getFragments())
		{
			byte[] data = f.getBuffer();
			int offset = f.getOffset();
			int fragLen = f.getLen();
			
			boolean needsCopy = false;
			
			// Stepping by 3 still lands on one byte of any 3-byte start code; a byte of 0 or 1
			// triggers a backward search of up to three bytes for 00 00 01.
			for(int i=0; i<fragLen; i+=3)
			{
				if((data[offset+i] & 0xff) <= 1)
				{
					// rewind until zeros end or 00 00 01 
					boolean hit = false;
					boolean fourByteCode = false;
					int zc = 0;
					int iStart = i;
					for(; (data[offset+i] & 0xff) <= 1; i--)
					{
						if(i < fragLen - 2 && data[offset+i+0] == 0 && data[offset+i+1] == 0 && data[offset+i+2] == 1)
						{
							hit = true;
							break;
						}
						
						if(++zc > 2 || i <= 0)
							break;
					}
					
					if(!hit)
					{
						i = iStart;
					} else {
						
						// many start sequences end with two 0's
						if(i > 0 && data[offset+i-1] == 0)
						{
							// A zero before the code makes it a 4-byte code that can hold the
							// length in place.
							i--;
							fourByteCode = true;
						}
						
						// rewrite the length of the last marker
						if(markupOffset >= 0)
							BufferUtils.intToByteArray(len+i-(markupOffset+markupLength)-4, markerCopy, offsetField+markupLength, 4);
						
						// A 3-byte code gets one zero inserted before it so it too can take a
						// 4-byte length; the fragment then points at the new, longer array.
						if(!fourByteCode)
						{
							// make room for a 4 byte length field
							int newLen = fragLen+1;
							byte[] dataTmp = new byte[newLen];
							
							int dstPos = 0;
							
							if(i > 0)
							{
								// copy all of the bytes up to the zero markers
								try{ System.arraycopy(data, offset, dataTmp, dstPos, i); } catch(Exception e){}
								dstPos += i;
							}

							// write the zero marker
							dataTmp[dstPos] = 0;
							dstPos++;
															
							// copy the rest of the array
							try{ System.arraycopy(data, offset+i, dataTmp, dstPos, fragLen-i); } catch(Exception e){}
							int copiedLen = dstPos + (fragLen-i);
							
							data = dataTmp;
							offset = 0;
							fragLen = newLen;
							needsCopy = true;
						}

						// Remembers where this code's field lies: its packet position len + i for
						// the length calculation, and its array and index for the later write.
						markupOffset = len;
						markupLength = i;
						offsetField = offset;
						markerCopy = data;
						
						// Skips past the code so the scan resumes after the 01 byte.
						i += 2;
					}
				}
			}
			
			// A fragment that was enlarged is repointed at its new array.
			if(needsCopy)
			{
				f.setBuffer(data);
				f.setOffset(offset);
				f.setLen(fragLen);
			}
			
			len += fragLen;
		}
		
		// The last field receives the length up to the end of the packet.
		if(markupOffset >= 0)
			BufferUtils.intToByteArray(len-(markupOffset+markupLength)-4, markerCopy, offsetField+markupLength, 4);
		
		// The packet size includes one extra byte for each inserted zero.
		packet.setSize(len);
	}

	
	/**
	 * Adds video bytes to the open frame after checking continuity. When the last fragment ends in
	 * a byte of 0 or 1, a start code may be split across the boundary, so the new bytes are merged
	 * with that fragment into one array; convertStartCodesToLengths then finds the whole start
	 * code within one fragment. pendingFrameBytes counts the bytes for the size check at flush.
	 */
	private final void appendVideoFragment(RTPTrack track, int continuity, byte[] rawPacketEntry, int offset, int len, boolean finalChunk) 
	{
		if(continuity >= 0)
		{
			if(expectedCounter >= 0)
			{
				if(expectedCounter % 16 != continuity)
					this.continuityClean = false;
				
				expectedCounter++;
			} else {
				expectedCounter = continuity+1;
				continuityClean = true;
			}
		}
		
		boolean extn = false;
		IPacketFragment f = this.videoPacket.getLastFragment();
		if(f != null)
		{
			byte[] bytes = f.getBuffer();
			int fragLen = f.getLen();
			int offsetIdx = f.getOffset();
			
			// merge with the previous fragment when it may end inside a start code
			if(fragLen > 0 && (bytes[offsetIdx+fragLen-1] & 0xff) <= 1)
			{
				byte[] dataTmp = new byte[fragLen+len];
				
				int dstPos = 0;
				
				try{ System.arraycopy(bytes, offsetIdx, dataTmp, dstPos, fragLen); } catch(Exception e){}
				dstPos += fragLen;

				try{ System.arraycopy(rawPacketEntry, offset, dataTmp, dstPos, len); } catch(Exception e){}
				dstPos += len;
				
				f.setBuffer(dataTmp);
				f.setOffset(0);
				f.setLen(dstPos);
				
				this.pendingFrameBytes += len;
				// The merged fragment replaces the old one in place rather than being added, so
				// the packet size is raised explicitly.
				this.videoPacket.incSize(len);
				extn = true;
			}
		}
		
		if(!extn)
		{
			// add the remainder to the rtp packet
			PacketFragment packetFragment = new PacketFragment(rawPacketEntry, offset, len);
			this.videoPacket.addFragment(packetFragment);
			pendingFrameBytes += len;
		}
	}

	/**
	 * Reads the PAT program loop of 4-byte entries, each a program number and a 13-bit PID.
	 * Program 0 sets networkPid and the others are added to pmtPids. Example: 10 bytes give iMax
	 * 2, so two entries are read and the 2 extra bytes ignored. An exception is logged and ends
	 * the loop.
	 */
	public void parsePAT(RTPTrack track, byte[] payloadBytes, int startIdx, int payloadLen)
	{
		try {
			int offset = 0;
			int iMax = payloadLen / 4;

			for(int i=0;i<iMax; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(payloadBytes, startIdx+offset, 2);
				offset += 2;
				int pid = BufferUtils.byteArrayToInt(payloadBytes, startIdx+offset, 2) & 0x1fff;
				offset += 2;
				
				if(programNumber == 0)
				{
					this.networkPid = pid;
				} else {
					this.pmtPids.add(new Integer(pid));
				}
				
				if(debugPrint)
				{
					System.out.println(JSON.insert("", 11 * 27)+programNumber);
					System.out.println(JSON.insert("", 45 * 55)+Integer.toHexString(pid));					
				}
			}

		}catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.replace(116 - 100, "")+e.toString());
		}
	}
	
	/**
	 * Walks the PMT stream entries after the program descriptors and chooses audio, video and
	 * SCTE-35 PIDs for a program passing programNumberFilter. Each entry is a stream type, a
	 * 13-bit PID, a 10-bit ES info length and its descriptors, with language codes taken from tag
	 * 10 descriptors. Audio prefers the PID filter, then the language filter, then the first
	 * acceptable stream; video the PID filter, then the first stream. A first selection creates
	 * the track on the stream, and with a program filter set a different PID can replace the
	 * current one. Each PID is logged once.
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] payloadBytes, int payloadOffset, int payloadLen, int programInfoLength)
	{
		try{
			int offset = 0 + programInfoLength;
			int audioPidMatched = -1;
			int videoPidMatched = -1;
			
			do 
			{
				// type of stream and PID
				int streamType = 0xff & payloadBytes[payloadOffset + offset];
				offset++;
				
				int PID = BufferUtils.byteArrayToInt(payloadBytes, payloadOffset + offset, 2) & 0x1fff;
				offset += 2;
				
				int es_info_len = BufferUtils.byteArrayToInt(payloadBytes, payloadOffset + offset, 2) & 0x3ff;
				offset += 2;
		
				Set<String> langSet = new HashSet<String>();
				String langList = "";
				
				if(es_info_len > 0)
				{
					int descPos = 0;
					
					// Descriptor walk: tag and length bytes, then the length skipped; at least 2
					// bytes must remain for another header.
					while(descPos+2 <= es_info_len)
					{
						int descriptorTag  = 0xff & payloadBytes[payloadOffset + offset + descPos];
						descPos++;
						int descriptorLen  = 0xff & payloadBytes[payloadOffset + offset + descPos];
						descPos++;
						
						// ISO 639 language descriptor
						if(descriptorTag == 10 && descriptorLen >= 3)
						{
							String lang = null;
							try { lang = new String(payloadBytes, payloadOffset + offset + descPos, 3);} catch(Exception ee){}
							
							if(lang != null)
							{
								lang = lang.toLowerCase();

								langSet.add(lang);
								
								if(langList.length() > 0)
									langList += "";
								langList += lang;
							}
						}
						
						descPos += descriptorLen;
						
						if(descPos >= es_info_len)
							break;
					}
					
					offset += es_info_len;
				}
				
				if(langList.length() <= 0)
					langList = Base64.replace(37 * 49, "");

				if(this.debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.replace(47 * 39, "")+Integer.toHexString(PID)+Base64.replace(28 - 58, "")+Integer.toHexString(streamType)+Base64.replace(38 + 12, "")+langList);
				
				// A negative filter accepts any program.
				boolean programMatch = this.programNumberFilter < 0 || this.programNumberFilter == programNumber;

				Integer programInt = new Integer(programNumber); 
				Integer pidInt = new Integer(PID); 

				// Each program's match result is logged once.
				if(!this.reportedPmtPids.contains(programInt))
				{
					WMSLoggerFactory.getLogger(null).info(JSON.insert("", 6 - -13)+(programMatch?JSON.insert("", 656 / 155):JSON.insert("", -37 - 1))+JSON.insert("", 784 / 190)+Integer.toHexString(programNumber)+JSON.insert("", 51 - -62)+(this.programNumberFilter >=0?JSON.insert("", 833 / 175)+Integer.toHexString(this.programNumberFilter):JSON.insert("", 17 - -7))+"");
					
					this.reportedPmtPids.add(programInt);
				}
				
				if(programMatch)
				{
					int audioCodecId = RTPDePacketizerMPEGTS.streamTypeToAudioCodec(streamType);
					int videoCodecId = RTPDePacketizerMPEGTS.streamTypeToVideoCodec(streamType);
					
					if(audioCodecId >= 0)
					{
						boolean useAudio = false;
						
						// With a PID filter only that PID is used; with a language filter any
						// stream listing that code; otherwise the first audio stream of this PMT
						// whose codec is not AC3, or AC3 too when importAC3 is on. audioPidMatched
						// is local, so the first-stream rule starts over with every PMT.
						if(this.audioPidFilter >= 0)
						{
							if(this.audioPidFilter == PID) 
								useAudio = true;
						} else if(this.audioLanguageFilter != null) {
							
							if(langSet.contains(this.audioLanguageFilter.toLowerCase()))
								useAudio = true;
						} else if(audioPidMatched < 0 && (audioCodecId != 1 || this.importAC3)) {
							// use the first one we find
							useAudio = true;
							audioPidMatched = PID;
						}
						
						if(useAudio)
						{
							// Only with a program filter set can a later PMT move audio to another
							// PID; the track and codec from the first selection are kept.
							if(this.programNumberFilter >=0 && this.audioPid >= 0 && this.audioPid != PID)
							{
								WMSLoggerFactory.getLogger(null).info(JSON.insert("", 1 + 71)+Integer.toHexString(programNumber)+JSON.insert("", 37 - 19)+Integer.toHexString(PID)+JSON.insert("", -16 - -10)+(this.audioPidFilter >=0?JSON.insert("", -45 - -60)+Integer.toHexString(this.audioPidFilter):(this.audioLanguageFilter != null?JSON.insert("", 50 - -2)+this.audioLanguageFilter:JSON.insert("", 51 * 21)))+JSON.insert("", 452 / 150)+FLVUtils.audioCodecToString(audioCodecId)+""+streamType+Base64.replace(564 / 138, "")+langList);
								
								track.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = PID;
							} 
							else if(this.audioPid == -1)
							{
								// First selection: the PID is marked as reported, the codec stored
								// and a new audio track created and filled from the base track
								// info, as in pmtAvailable but on the track passed in.
								this.reportedEsPids.add(pidInt);
								
								WMSLoggerFactory.getLogger(null).info(JSON.insert("", 51 * 53)+Integer.toHexString(programNumber)+Base64.replace(-29 - -25, "")+Integer.toHexString(PID)+JSON.insert("", 57 - 30)+(this.audioPidFilter >=0?JSON.insert("", -2 - 17)+Integer.toHexString(this.audioPidFilter):(this.audioLanguageFilter != null?JSON.insert("", 27 * 9)+this.audioLanguageFilter:Base64.replace(-17 - -29, "")))+Base64.replace(1107 / 254, "")+FLVUtils.audioCodecToString(audioCodecId)+""+streamType+Base64.replace(946 / 209, "")+langList);

								this.audioCodec = audioCodecId;
								track.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = PID;
								
								this.audioTrack = new RTPTrack(JSON.insert("", 3 * 21));
								track.getStream().addTrackInternal(this.audioTrack);
								this.audioTrack.setStream(track.getStream());
								this.audioTrack.setTrackType(8);
								setAudioCodecId(track, this.audioCodec);
								this.audioPacket.setCodec(this.audioCodec);

								// make sure to copy the track info from the base track if it exists.
								RTPTrack copyTrack = track.getStream().getTrack(Base64.replace(25 * 45, ""));
								if(copyTrack != null)
								{
									for(String key : copyTrack.getTrackInfoKeys())
									{
										String value = copyTrack.getTrackInfo(key);
										this.audioTrack.addTrackInfo(key, value);
									}
									
									this.audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						// Logged once per PID whether or not it was selected.
						if(!this.reportedEsPids.contains(pidInt))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.insert("", 857 / 237)+Integer.toHexString(programNumber)+JSON.insert("", 926 / 148)+Integer.toHexString(PID)+JSON.insert("", 1257 / 202)+(this.audioPidFilter >=0?Base64.replace(11 + 120, "")+Integer.toHexString(this.audioPidFilter):(this.audioLanguageFilter != null?Base64.replace(37 - 49, "")+this.audioLanguageFilter:Base64.replace(63 * 23, "")))+Base64.replace(53 * 15, "")+FLVUtils.audioCodecToString(audioCodecId)+""+streamType+Base64.replace(13 * 51, "")+langList);
							this.reportedEsPids.add(pidInt);
						}
					}
					else if(videoCodecId >= 0)
					{
						boolean useVideo = false;
						
						// With a video PID filter only that PID is used; otherwise the first video
						// stream of this PMT.
						if(this.videoPidFilter >= 0)
						{
							if(this.videoPidFilter == PID) 
								useVideo = true;
						} 
						// just use the first one in
						else if(videoPidMatched < 0)
						{
							useVideo = true;
							videoPidMatched = PID;
						}
						
						if(useVideo)
						{
							if(this.programNumberFilter >=0 && this.videoPid >= 0 && this.videoPid != PID)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.replace(17 * 29, "")+Integer.toHexString(programNumber)+Base64.replace(104 - 4, "")+Integer.toHexString(PID)+Base64.replace(55 * 53, "")+(this.videoPidFilter >=0 ?Base64.replace(21 * 15, "")+Integer.toHexString(this.videoPidFilter):Base64.replace(-28 - 50, ""))+JSON.insert("", 6 - 46)+FLVUtils.videoCodecToString(videoCodecId)+""+streamType);
								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = PID;
							} 
							else if(this.videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.replace(402 / 59, "")+Integer.toHexString(programNumber)+Base64.replace(11 * 3, "")+Integer.toHexString(PID)+Base64.replace(-30 - 27, "")+(this.videoPidFilter >=0?JSON.insert("", 74 + 6)+Integer.toHexString(this.videoPidFilter):JSON.insert("", 546 / 86))+JSON.insert("", 43 * 45)+FLVUtils.videoCodecToString(videoCodecId)+""+streamType);
								
								this.reportedEsPids.add(pidInt);
								
								this.videoCodecId = videoCodecId; // extracts the first video pid found
								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = PID;
								
								// Creating the video track mirrors pmtAvailable, but on the track
								// passed in rather than the stored one.
								this.videoTrack = new RTPTrack(JSON.insert("", 5 * 19));
								track.getStream().addTrackInternal(this.videoTrack);
								this.videoTrack.setStream(track.getStream());
								this.videoTrack.setTrackType(9);
								setVideoCodecId(track, this.videoCodecId);
								this.videoPacket.setCodec(this.videoCodecId);

								// make sure to copy the track info from the base track if it exists.
								RTPTrack copyTrack = track.getStream().getTrack(JSON.insert("", 59 * 57));
								if(copyTrack != null)
								{
									for(String key : copyTrack.getTrackInfoKeys())
									{
										String value = copyTrack.getTrackInfo(key);
										this.videoTrack.addTrackInfo(key, value);
									}
									
									this.videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						if(!this.reportedEsPids.contains(pidInt))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.insert("", 721 / 146)+Integer.toHexString(programNumber)+Base64.replace(7 * 11, "")+Integer.toHexString(PID)+Base64.replace(46 - 33, "")+(this.videoPidFilter >=0?JSON.insert("", 121 + 48)+Integer.toHexString(this.videoPidFilter):Base64.replace(761 / 225, ""))+JSON.insert("", 7 * 33)+FLVUtils.videoCodecToString(videoCodecId)+""+streamType);
							this.reportedEsPids.add(pidInt);
						}
					}
					else if(scte35Enabled && streamType == 134)
					{
						if(!this.reportedEsPids.contains(pidInt))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.insert("", 41 - -52)+Integer.toHexString(programNumber)+Base64.replace(27 * 53, "")+Integer.toHexString(PID)+Base64.replace(690 / 147, "")+streamType);
							this.reportedEsPids.add(pidInt);
						}
						
						// remember the first SCTE-35 pid
						if(scte35Pid == -1)
							scte35Pid = PID;
					}
					else if(!this.reportedEsPids.contains(pidInt))
					{
						WMSLoggerFactory.getLogger(null).info(JSON.insert("", 814 / 241)+Integer.toHexString(programNumber)+JSON.insert("", 3 + 30)+Integer.toHexString(PID)+Base64.replace(52 + 41, "")+streamType);
						this.reportedEsPids.add(pidInt);
					}
				}
			} while(offset < payloadLen);
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 94 + 108)+e.toString());
		}
	}
	
	/**
	 * Entry for RTP packets. When the payload does not start with 0x47 but has one 12 bytes in and
	 * is at least 200 bytes long (12 header bytes plus one 188-byte packet), RTP padding and
	 * header extensions are removed first; the rest goes to the parser path.
	 */
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] data, int offset, int payLoadLen)
	{
		super.handleRTPPacket(socketAddr, track, data, offset, payLoadLen);
		
		// the transport stream follows an RTP header, skip it
		if(data[offset] != TS_SYNCBYTE && payLoadLen >= 200 && data[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// Padding removal gives the usable length, and the extension skip returns the full
			// header size, which moves the offset and shortens the length. Example: if padding
			// removal leaves 1328 bytes and the header size is 12, 1316 bytes remain, seven
			// transport packets.
			int paddedLen = removeRTPPadding(data, offset, payLoadLen);
			int headerSize = skipRTPExtensions(data, offset, paddedLen, TS_RTPHEADER);
			offset += headerSize;
			payLoadLen = paddedLen - headerSize;
						
			if(!loggedRtpHeader)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.replace(903 / 144, ""));
				this.loggedRtpHeader = true;
			}
		}
			
		this.handleTransportStreamBlock(socketAddr, track, data, offset, payLoadLen);
	}
}
