/*
 * Turns the audio and video packets of a live stream into Smooth Streaming fragments and builds an
 * MP4 fragment header for each one. handlePacket can buffer packets through a
 * LiveReceiverPacketSorter before passing them to handlePacketSorted. Codec configuration packets
 * fill mediaInfoAudio and mediaInfoVideo. Media packets are appended to a pending fragment that is
 * also mirrored into the packetizer. When a fragment is closed it is queued. Once more than
 * readAheadSize fragments wait, the oldest gets a moof/mdat header that carries the start times
 * and durations of the fragments after it. Data-track fragments are produced on a timer in the
 * same way. Timecodes come in milliseconds and are multiplied by 10000 into 100-nanosecond units.
 * init must run before startStream, because startStream clears the packetizer's open fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
The SmoothStreamingPacketHandler splits the audio and video packets of a live source stream into Smooth Streaming fragments, builds the MP4 fragment headers for them and hands them to the packetizer. It also inspects the media packets to derive the AAC, MP3, AC-3 and H.264 codec data Smooth Streaming associates with each track, and builds data track fragments.
@see com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming
*/
public class SmoothStreamingPacketHandler
{
	/**
	 * AVCC parts from an in-stream config packet (packet type 0), or fetched from the stream on
	 * the first usable frame; video frames are dropped while this stays null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC, set only from an in-stream config packet; it supplies the frame dimensions and
	 * the NAL length-prefix size used when rewriting frames.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Audio track description built from codec headers; audio packets are fragmented only once its
	 * WaveFormatEx bytes are set.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Divisor used to estimate a per-packet audio duration when timecodes do not advance;
	 * 48000/1024 gives 46.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * Audio and video fragments currently being filled; each is null after a break until the next
	 * accepted packet opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for a header; each stays queued until more than readAheadSize
	 * fragments follow it, because its header records their start times and durations.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * True after a start, so video frames are dropped until the first key frame arrives.
	 */
	protected boolean waitingForKeyFrame = true;
    /**
     * Timecode of the last accepted audio packet in 100-ns units, or -1 before any; a later packet
     * with a smaller timecode is dropped and counted.
     */
    protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * One-shot flags, so each warning is logged once until the next start or reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	
	/**
	 * Consecutive dropped backwards packets per track; more than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	/**
	 * Set by the first video frame; from then on audio breaks follow video key frames when
	 * alignAudioWithVideo is on.
	 */
	protected boolean videoExists = false;
	/**
	 * Set on a video key frame and cleared when an audio fragment breaks, so each key frame allows
	 * at most one aligned audio break.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * How many key frames in a row were skipped as break points because the video fragment was
	 * still shorter than the minimum.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * The first three video fragment durations after a start, logged together once the index
	 * reaches the array length.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Buffers packets per thread id when packet sorting is enabled; it is replaced, not cleared,
	 * on start and reset.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Data fragments waiting for enough later fragments to fill their read-ahead fields.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track callback, or -1 so the first packet triggers
	 * one.
	 */
	protected long lastLiveDataRequestTimecode = -1;

    /**
     * @param packetizer the packetizer
     */
    public void init(LiveStreamPacketizerSmoothStreaming packetizer)
    {
        // clearPendingState and every handler method use this packetizer without a null check, so
        // it has to be set first.
        this.smoothStreamingPacketizer = packetizer;
    }
    
    /**
     * @param stream the source stream
     */
    public void startStream(IMediaStream stream)
    {
        // A start drops all pending fragments and codec-wait state, then logs with the packetizer
        // context.
        clearPendingState();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.replace(-12 - 7, "") + smoothStreamingPacketizer.getContextStr() + "");
    }
	
    /**
     * @param stream the source stream
     */
    public void resetStream(IMediaStream stream)
    {
		// Unlike clearPendingState, a reset keeps the pending fragments, the key-frame wait and
		// the codec info; it only restarts the timecode tracking and the packet sorter.
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		// Replacing the sorter discards any packets it still held.
		packetSorter = new LiveReceiverPacketSorter();
    }

    /**
     * Returns the handler to its state after init: it waits for a key frame, has empty fragment
     * queues and no open fragment in the packetizer.
     */
    private final void clearPendingState()
	{
    	waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		
		videoExists = false;
		videoHitKeyFrame = false;

		// A fresh array means the next three video fragments start the duration log again.
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		// The packetizer's open fragments are cleared too, so they match the pending fragments
		// nulled above.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * The duration of the SmoothStreamingPendingFragment is calculated from the endTimecode.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		// Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
		// endTimecode, and replaces any negative gap with the previous non-negative one. Example:
		// frames at 0, 400 and 300 with end 700 give 400 + 400 (for the -100 gap) + 400 = 1200. An
		// empty fragment gives 0.
		long duration = 0;
		long ts1=-1;
		long ls1=0;
		for(IMP4MediaPacket frame : (List<IMP4MediaPacket>)pendingFragment.frames)
		{
			long ts0 = frame.getTimecode();
			// The first frame only sets ts1; gaps start from the second frame.
			if (ts1 >= 0)
			{
				long elapsed = ts0-ts1;
				if (elapsed < 0)
					elapsed = ls1;
				else
					ls1=elapsed;
				duration += elapsed;
			}
			ts1 = ts0;
		}
		// ts1 is still -1 only when the fragment has no frames, and then no end gap is added.
		if (ts1 >= 0)
		{
			long elapsed = endTimecode - ts1;
			// A negative end gap falls back to the last good gap; ls1 is still 0 if there was
			// none.
			if (elapsed < 0)
				elapsed = ls1;
			duration += elapsed;
		}
		return duration;
	}
	
	/**
	 * Packet handler, sorts the packets first when packet sorting is enabled
	 * @param stream the source stream
	 * @param packet audio, video or data packet
	 */
	public void handlePacket(long threadId, IMediaStream stream, AMFPacket packet)
	{
		// A packetSortTime of zero or less turns sorting off, and each packet is handled as it
		// arrives.
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(threadId, stream, packet);
		}
		else
		{
			// The sorter keeps packets per thread id and releases those it judges ready for the
			// sort window; a call can release none, one or several.
			packetSorter.addPacket(packet, threadId);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(threadId, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(threadId, stream, sortedPacket);
				}
			}
		}
	}
	
	/**
	 * Packet handler
	 * @param stream the source stream
	 * @param packet audio, video or data packet
	 */
	public void handlePacketSorted(long threadId, IMediaStream stream, AMFPacket packet)
	{
		int ptype = packet.getType();
		int psize = packet.getSize();
		long timecode = packet.getAbsTimecode();
		// Milliseconds to 100-ns units: 1000 ms becomes 10,000,000.
		long targetHNSTimecode = timecode * 10000l;

		// The label lets a too-short MP3 packet leave the try block early and still reach the
		// backwards-timecode check at the end.
		processPacket:
		try
		{
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// The callback runs for whatever packet type arrives first once dataEventFrequency
				// ms have passed. Example: with a frequency of 2000 and a last callback at 10000,
				// the next one runs at the first packet timed 12000 or later.
				if (lastLiveDataRequestTimecode == -1 || timecode >= (lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency))
				{
					performDataTrackCallbacks(timecode);
					lastLiveDataRequestTimecode = timecode;
				}
				
			}
			
			// Type 8 is audio. The first data byte is the FLV audio tag header, and for AAC the
			// second byte is the packet type.
			if (ptype == 8)
			{
				if (psize >= 2)
				{
					byte[] fb = packet.getData();
					
					int ch = fb[0] & 0xff;
					int pt = fb[1] & 0xff;
					int acodec = FLVUtils.getAudioCodec(ch);

					// The branches below treat 10 as AAC, 2 as MP3 and 1 as AC-3; other audio
					// codecs are ignored.
					if (acodec == 10 || acodec == 2 || acodec == 1)
					{
		    			// AAC packets with type 0 are codec configuration and update the track
		    			// info. Other non-1 types are ignored. Neither reaches the fragmenting
		    			// code, which only gets AAC type 1 frames.
		    			if (acodec == 10 && pt != 1)
		    			{
		    				if (pt == 0)
		    				{
			    				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(fb, 2);
			    				if (aacFrame != null)
			    				{
			    					mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
			    					mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
			    					mediaInfoAudio.setAudioBitsPerSample(16);
			    					// Two bytes per channel for 16-bit samples, so stereo gives 4.
			    					mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
			    				}
			    				
			    				mediaInfoAudio.setAudioFourCC(Base64.replace(-27 - 24, ""));
			    				mediaInfoAudio.setAudioTag(JSON.insert("", 5 - 47));
			    				
			    				// The WaveFormatEx is built from the configuration bytes after the
			    				// two-byte header and replaces any earlier one.
			    				byte[] wf = AACUtils.codecConfigToWaveFormatEX(fb, 2, psize-2);
			    				mediaInfoAudio.setAudioWaveFormatEx(wf);
		    				}
		    			}
		    			else
						{
							// MP3 track info is derived only from packets seen while no
							// WaveFormatEx is set yet.
							if (acodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// The packet needs the tag byte plus four bytes of MP3 frame
								// header.
								if (psize < 5)
								    break processPacket;
								
								byte[] mp3Header = new byte[4];
								// Data bytes 1 to 4 hold the MP3 frame header.
								System.arraycopy(fb, 1, mp3Header, 0, mp3Header.length);
								
								byte[] wf = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
								if (wf != null)
									mediaInfoAudio.setAudioWaveFormatEx(wf);
								
								MP3HeaderData header = new MP3HeaderData();
				                // A return of 0 means no frame header was recognised there, so
				                // rate and channels stay unset.
				                int frameSize = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, header);
				                if (frameSize != 0)
				                {
				                	MP3BufferedDecoder.decodeHeader(frameSize, 0, header);
				                	
				                	int frequency = MP3BufferedDecoder.frequency(header);
	    	        				int channelCount = 2;
	    	        				// Mode 3 gives one channel; every other mode gives two.
	    	        				switch(header.h_mode)
	    							{
										case 0:
											channelCount = 2;
											break;
										case 1:
											channelCount = 2;
											break;
										case 2:
											channelCount = 2;
											break;
										case 3:
											channelCount = 1;
											break;
									}

	    	        				mediaInfoAudio.setAudioSamplingRate(frequency);
	    	        				mediaInfoAudio.setAudioChannels(channelCount);
	    	        				mediaInfoAudio.setAudioBitsPerSample(16);
	    	        				mediaInfoAudio.setAudioPacketSize(channelCount<<1);		                	
				                }
				                
			    				mediaInfoAudio.setAudioFourCC(Base64.replace(59 - 46, ""));
			    				mediaInfoAudio.setAudioTag((header.h_layer<3)?JSON.insert("", 16 + 117):Base64.replace(9 * 23, ""));
			    				
			    				// For layers below 3, a warning naming the layer is logged once
			    				// per start.
			    				if (header.h_layer<3)
			    				{
			    					String acname = Base64.replace(43 * 53, "") + MP3Utils.layerToObjectType(header.h_layer);
			    					if (lastAudioCodecWarning)
			    					{
			    						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(9 * 41, "") + stream.getContextStr() + Base64.replace(112 + 29, "") + acname + JSON.insert("", 5 * 63));
			    						lastAudioCodecWarning = false;
			    					}
			    				}
							}
			    			else
			    			{
			    				// AC-3 info is derived only while no WaveFormatEx is set, and only
			    				// from packets longer than 8 bytes.
			    				if (acodec == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null)
								{
			    					if (psize > 8)
			    					{
			    						int dataOffset = 1;
			    						// The frame data starts after the one-byte tag header and
			    						// runs to the end of the array.
			    						int dataSize = fb.length-dataOffset;
			    						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(fb, dataOffset, dataSize);
			    						if (ac3Frame != null)
			    						{
			    							boolean isEAC3 = ac3Frame.isEAC3();
			    							
			    							byte[] playReadyPrivateData = null;
	    									byte[] ac3Box = AC3Utils.ac3FrameToBox(ac3Frame);
	    									// Private data needs the AC-3 box; if either step
	    									// returns null, nothing is set and the next packet
	    									// tries again.
	    									if (ac3Box != null)
	    										playReadyPrivateData = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Box);
	    									
	    									if (playReadyPrivateData != null)
	    									{
				    							mediaInfoAudio.setAudioWaveFormatEx(playReadyPrivateData);
				    							mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
				    							mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
				    	        				mediaInfoAudio.setAudioBitsPerSample(16);
				    	        				mediaInfoAudio.setAudioPacketSize(dataSize);		                	
	    				                
				    							// The FourCC depends on whether the frame is E-AC-3.
				    							mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.replace(15 + 7, "") : JSON.insert("", 629 / 138));
				    							mediaInfoAudio.setAudioTag(Base64.replace(14 - -63, ""));
	    									}
		    							}
			    					}	
								}
			    			}
				    		
				    		// Audio frames are dropped until a codec header has produced a
				    		// WaveFormatEx.
				    		if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				    		{
				    			boolean breakAudioFragment = false;
				    			if (pendingAudioFragment != null)
				    			{
					    			if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
					    			{
					    				// With video present and alignment on, an audio fragment
					    				// that has a start and frames breaks after a video key
					    				// frame. It also breaks when its accumulated duration
					    				// exceeds the maximum audio duration (ms × 10000).
					    				breakAudioFragment = (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)));
					    			}
					    			else
					    			{
					    				// Otherwise the break is time based. Example: a 2000 ms
					    				// target is 20,000,000 units, so a fragment started at 0
					    				// breaks at a packet timed 20,010,000, or at any packet
					    				// timed before its start.
					    				breakAudioFragment = (pendingAudioFragment.startTime >= 0 && (targetHNSTimecode < pendingAudioFragment.startTime || (targetHNSTimecode - pendingAudioFragment.startTime) > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000));
					    			}
					    			if (breakAudioFragment)
					    			{
					    				// Cleared so the next aligned audio break waits for a new
					    				// video key frame.
					    				videoHitKeyFrame=false;
					    				
					    				// The duration runs up to the packet that caused the
					    				// break; a negative value, from a timecode jump back, is
					    				// rebuilt from the frame gaps.
					    				pendingAudioFragment.duration = targetHNSTimecode - pendingAudioFragment.startTime;
					    				if (pendingAudioFragment.duration < 0)
					    					pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, targetHNSTimecode);

					    				// The closed fragment is queued and closed in the
					    				// packetizer. Headers are then built for every queued
					    				// fragment that now has enough fragments after it, and
					    				// passed on keyed by start time.
					    				pendingAudioFragments.add(pendingAudioFragment);
					    				
				    					smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, targetHNSTimecode);
				    					Map<Long, SmoothStreamingFragmentHeader> headers = buildAudioFragmentHeaders(pendingAudioFragments);
				    					Set<Long> keys = headers.keySet();
				    					for (Long key : keys)
				    					{
				    						SmoothStreamingFragmentHeader header = headers.get(key);
				    						smoothStreamingPacketizer.setFragmentAudioHeader(key, header, mediaInfoAudio);
				    					}
				    					headers.clear();
				    					pendingAudioFragment = null;
					    			}
				    			}
				    			
				    			if (pendingAudioFragment == null)
				    			{
				    				// A new fragment starts at the timecode of the packet that
				    				// opens it, so after a break that packet begins the next
				    				// fragment.
				    				pendingAudioFragment = new SmoothStreamingPendingFragment();
				    				
						    		if (pendingAudioFragment.startTime == -1)
						    		{
						    			pendingAudioFragment.startTime = targetHNSTimecode;
						    		}
				    				
				    				smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
				    				
				    				// Sample data is created only when audio encryption is
				    				// configured; encryption results for this fragment are added
				    				// to it.
				    				if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
				    					pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
				    			}

				    			// A packet timed before the last accepted one is dropped and
				    			// counted. The fragment it opened above, if any, stays open.
				    			if (lastAdjAudioTimecode >= 0 && targetHNSTimecode < lastAdjAudioTimecode)
		    					{
		    						if (lastAdjAudioTimecodeWarning)
		    						{
		    							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", -55 - 3) + smoothStreamingPacketizer.getContextStr() + Base64.replace(951 / 154, "") + targetHNSTimecode + "" + (lastAdjAudioTimecode));
		    							lastAdjAudioTimecodeWarning = false;
		    						}
		    						lastAdjAudioTimecodeBackwardsCount++;
		    					}
		    					else
		    					{
		    						// The first accepted packet adds nothing to durationAccum;
		    						// each later one adds its gap from the previous accepted
		    						// packet.
		    						if (lastAdjAudioTimecode >= 0)
		    						{
		    							// estimate the delta from the sampling rate when timecodes do not advance
		    							long delta = targetHNSTimecode - lastAdjAudioTimecode;
		    							if (delta <= 0)
		    							{
		    								int sampleRate = 48000;
		    								if (mediaInfoAudio != null)
		    									sampleRate = mediaInfoAudio.getAudioSamplingRate();
		    								
		    								// Integer division: 48000/1024 = 46 units added per
		    								// packet when the timecode did not move.
		    								delta = sampleRate/audioSamplesPerFrame;
		    							}
		    							
			    						pendingAudioFragment.durationAccum += delta;
		    						}

				    				lastAdjAudioTimecode = targetHNSTimecode;
				    				
				    				lastAdjAudioTimecodeBackwardsCount = 0;
				    				
				    				// AAC frames carry a two-byte header (tag byte and packet
				    				// type); MP3 and AC-3 carry one.
				    				int dataOffset = 1;
				    				if (acodec == 10)
				    					dataOffset++;
				    				
				    				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				    				mediaPacket.setType(8);
				    				mediaPacket.setTimecode(targetHNSTimecode);
				    				
				    				if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
				    				{
				    					// The encrypted fragments replace the packet's fragment
				    					// list, and the result is recorded for the PlayReady box;
				    					// setFragmentList is not called when the result is null.
				    					PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, fb, dataOffset, psize-dataOffset);
				    					
				    					if (encryptionResult != null)
				    					{
				    						mediaPacket.setFragmentList(encryptionResult.getFragments());
				    						pendingAudioFragment.playReadySampleData.add(encryptionResult);
				    					}
				    				}
				    				else
				    					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(fb, dataOffset, psize-dataOffset));

				    				// The packet goes to the packetizer under the fragment's start
				    				// time and is also kept locally for the header build; size
				    				// feeds computeBitrate.
				    				smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
				    				
				    				pendingAudioFragment.frames.add(mediaPacket);
				    				pendingAudioFragment.size += mediaPacket.getSize();
		    					}
				    		}
		    			}
					}
				}
			}
			else if (ptype == 9)
    		{
				// Type 9 is video. Five header bytes come first: the tag byte, the AVC packet type
				// and three bytes of composition time offset.
				if (psize >= 5)
				{
					byte[] fb = packet.getData();
					int dataOffset = 5;
					int frameLength = psize-dataOffset;
					int ch = fb[0] & 0xff;
					int pt = fb[1] & 0xff;
					int vcodec = FLVUtils.getVideoCodec(ch);
					
					// Only codec 7, handled through the H.264 utilities, is processed; other video
					// codecs are ignored.
					if ((vcodec == 7))
					{
						if (vcodec == 7 && pt != 1)
						{
							// AVC packet type 0 is the AVCC configuration. It sets the codec
							// private data and the frame and display sizes.
							if (pt == 0)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(fb, dataOffset, frameLength);
								h264CodecConfigInfo = H264Utils.decodeAVCC(fb, dataOffset);
								if (h264CodecConfigPart != null)
								{
									byte[] playReadyPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(playReadyPrivateData);
								}
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
			    				mediaInfoVideo.setVideoFourCC(JSON.insert("", 7 * 59));
			    			}
						}
						else
						{
							// Frame type 1 is treated as a key frame, both for the key-frame wait
							// and for fragment breaks.
							int vftype = FLVUtils.getFrameType(ch);
							
							videoExists = true;
							
							int videoTimecodeOffset = 0;
							if (vcodec == 7 && psize >= 5)
								videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(fb) * 10000;
				    		
							// Frames before the first key frame after a start are dropped.
							if (!waitingForKeyFrame || vftype == 1)
							{
								if (vftype == 1)
									videoHitKeyFrame = true;

								waitingForKeyFrame = false;

								// Without an in-stream config packet, the stream's stored config
								// packet for this timecode is used; if that is missing too, the
								// frame is dropped.
								if (h264CodecConfigPart == null)
								{
									AMFPacket h264CodecPacket = stream.getVideoCodecConfigPacket(timecode);
									if (h264CodecPacket != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(h264CodecPacket.getData(), 5, h264CodecPacket.getSize()-5);
								}
								if (h264CodecConfigPart != null)
								{
						    		boolean breakFragment = false;
						    		if (pendingVideoFragment != null)
						    		{
							    		if (vftype == 1)
							    		{
							    			// Video fragments break only at key frames, and only
							    			// when the current fragment has frames.
							    			breakFragment = (pendingVideoFragment.frames.size() > 0);
							    			
							    			if (breakFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
							    			{
							    				long actualDuration = targetHNSTimecode - pendingVideoFragment.startTime;
							    				// A key frame reached before the minimum duration is
							    				// skipped as a break point, but only three times in
							    				// a row. Example: with a 1000 ms minimum (10,000,000
							    				// units), key frames at 0.5 s intervals skip three
							    				// breaks, and the fourth breaks anyway.
							    				if (actualDuration > 0 && actualDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)
							    				{
							    					videoMinDurationSkipBreakCount++;
							    					if (videoMinDurationSkipBreakCount < 4)
							    						breakFragment = false;
						    					}
							    			}
							    		}
								    	if (breakFragment)
								    		{
								    			// The duration runs up to the key frame that starts
								    			// the next fragment; negative values are rebuilt
								    			// from frame gaps.
								    			pendingVideoFragment.duration = targetHNSTimecode - pendingVideoFragment.startTime;
								    			if (pendingVideoFragment.duration < 0)
								    				pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, targetHNSTimecode);
	
							    				pendingVideoFragments.add(pendingVideoFragment);
							    				
							    				smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, targetHNSTimecode);
							    				
									    		videoMinDurationSkipBreakCount = 0;
									    		
									    		// Modulo indexing keeps writes inside the three
									    		// slots, while the index keeps growing.
									    		fragmentDurations[(fragmentDurationIndex % fragmentDurations.length)] = pendingVideoFragment.duration;

									    		fragmentDurationIndex++;
									    		// Equality holds only once, when the third fragment
									    		// closes, so the durations are logged only once per
									    		// start.
									    		if (fragmentDurationIndex == fragmentDurations.length)
									    		{
									    			String fdstr = "";
									    			boolean goodDurations = true;
									    			
									    			for(int i=0;i<fragmentDurations.length;i++)
									    			{
									    				if (i > 0)
									    					fdstr+="";
									    				// 100-ns units divided by 1,000,000 with integer
									    				// division, then by 10.0, give seconds cut to
									    				// tenths. Example: 20,000,000 gives 2.0, and
									    				// 41,000,000 gives 4.1.
									    				double fragmentDuration = fragmentDurations[i] / 1000000L / 10.0;
									    				// Any duration of 4.1 s or more turns the summary
									    				// into a warning instead of an info line.
									    				if (fragmentDuration >= 4.1)
									    					goodDurations = false;
									    				fdstr+=fragmentDuration+"";
									    			}
									    			
									    			if (goodDurations)
									    			{
									    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 61 * 29) + smoothStreamingPacketizer.getContextStr() + JSON.insert("", 49 - 61) + fdstr + "");
									    			}
									    			else
									    			{
									    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(41 * 33, "") + smoothStreamingPacketizer.getContextStr() + Base64.replace(25 - 3, "") + fdstr + "");
									    			}
									    		}
									    		
									    		// Headers are built for every queued video fragment
									    		// that now has enough fragments after it, and passed
									    		// to the packetizer keyed by start time.
									    		Map<Long, SmoothStreamingFragmentHeader> headers = buildVideoFragmentHeaders(pendingVideoFragments);
						    					Set<Long> keys = headers.keySet();
						    					for (Long key : keys)
						    					{
						    						SmoothStreamingFragmentHeader header = headers.get(key);
						    						smoothStreamingPacketizer.setFragmentVideoHeader(key, header, mediaInfoVideo);
						    					}
						    					headers.clear();
						    					
						    					pendingVideoFragment = null;
								    		}
						    		}
								    	if (pendingVideoFragment == null)
							    		{
								    		pendingVideoFragment = new SmoothStreamingPendingFragment();
								    		
								    		if (pendingVideoFragment.startTime == -1)
								    		{
								    			// The new video fragment starts at this key frame
								    			// (or the first accepted frame) in 100-ns units.
								    			pendingVideoFragment.startTime = targetHNSTimecode;
								    		}
								    		
								    		smoothStreamingPacketizer.startFragmentVideo(targetHNSTimecode);
								    		
								    		// Sample data is created only with video encryption
								    		// configured; encryption results for this fragment are
								    		// added to it.
								    		if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								    			pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							    		}
								    	
								    	// A frame timed before the last accepted one is dropped
								    	// and counted, like audio.
								    	if (lastAdjVideoTimecode >= 0 && targetHNSTimecode < lastAdjVideoTimecode)
				    					{
				    						if (lastAdjVideoTimecodeWarning)
				    						{
				    							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", 49 + 106) + smoothStreamingPacketizer.getContextStr() + JSON.insert("", 12 + 26) + targetHNSTimecode + "" + (lastAdjVideoTimecode));
				    							lastAdjVideoTimecodeWarning = false;
				    						}
				    						lastAdjVideoTimecodeBackwardsCount++;
				    					}
				    					else
				    					{
				    						lastAdjVideoTimecode = targetHNSTimecode;
				    						
				    						lastAdjVideoTimecodeBackwardsCount = 0;
				    						
				    						// convert NAL units lengths from original size to 4 byte long
				    						int nalUnitLen = 4;
				    						if (h264CodecConfigInfo != null)
				    							nalUnitLen = h264CodecConfigInfo.nalUnitLen;
				    						
				    						// Frames are rewritten to 4-byte length prefixes; if
				    						// the rewrite returns null, the original bytes and
				    						// offsets are kept.
				    						if (nalUnitLen != 4)
				    						{
				    							byte[] fixedFb = H264Utils.fixNALUnitSizeLen(fb, dataOffset, frameLength, nalUnitLen, 4);
				    							if (fixedFb != null)
				    							{
				    								fb = fixedFb;
				    								dataOffset = 0;
				    								frameLength=fb.length;
				    							}
				    						}
				    						
				    						PacketFragmentList pl = null;
					    					// From major version 2, the whole frame is kept as one
					    					// fragment or encrypted leaving
					    					// smoothPlayReadyH264ClearSize bytes clear. Older
					    					// versions split it with
					    					// breakH264PacketIntoDelimitedNALUnits using the
					    					// config parts.
					    					if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
					    					{
					    						if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
					    						{
					    							PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, fb, dataOffset, frameLength, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
					    							if (encryptionResult != null)
					    							{
					    								pl = encryptionResult.getFragments();
					    								pendingVideoFragment.playReadySampleData.add(encryptionResult);
					    							}
					    						}
					    						else
					    						{
					    							pl = new PacketFragmentList();
					        						pl.addPacketFragment(new PacketFragment(fb, dataOffset, frameLength));
					    						}
					    					}
					    					else
					    						pl = H264Utils.breakH264PacketIntoDelimitedNALUnits(fb, dataOffset, frameLength, vftype, h264CodecConfigPart);
				    						// A null list, for example from a failed encryption,
				    						// drops the frame without adding it to the fragment.
				    						if (pl != null)
					    					{
						    					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
						    					mediaPacket.setType(9);
						    					mediaPacket.getFragmentList().addPacketFragments(pl);
						    					
				        						mediaPacket.setTimecode(targetHNSTimecode);
				        						// The composition offset is kept separately from the
				        						// decode timecode for the trun sample entries.
				        						mediaPacket.setCTTS(videoTimecodeOffset);
				        						mediaPacket.setFrameType(vftype);
				        						
				        						smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime,mediaPacket);
				        						
				        						pendingVideoFragment.frames.add(mediaPacket);
				        						pendingVideoFragment.size += pl.size();
					    					}
				    					}
								}
							}
						}
					}
				}
    		}
			else if (ptype == 18 || ptype == 15)
			{
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(packet);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the handling of this packet only; the backwards check below still
			// runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("", -46 - -29) + e.toString());
			e.printStackTrace();
		}
		
		// More than ten consecutive backwards packets on either track clear both counts and reset
		// timing, so the next packet of each track is accepted. Pending fragments are kept.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace(50 - -42, "") + smoothStreamingPacketizer.getContextStr() + JSON.insert("", 1161 / 195) + lastAdjAudioTimecodeBackwardsCount + "" + (lastAdjVideoTimecodeBackwardsCount) + Base64.replace(608 / 116, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
									
			resetStream(stream);
		}
	}
	
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
    {
    	// Bitrate in bits per second over all queued fragments, with durations in 100-ns units.
    	// Example: 250,000 bytes over 20,000,000 units (2 s) gives 250000 × 8 × 10^7 / 2×10^7 =
    	// 1,000,000. It is 0 when the total duration is 0.
    	int bitrate = 0;
    	long duration = 0;
    	long size = 0;
    	
    	Iterator<SmoothStreamingPendingFragment> i = pendingFragments.iterator();
    	while(i.hasNext())
    	{
    		SmoothStreamingPendingFragment pendingFragment = i.next();
    		duration += pendingFragment.duration;
    		size += pendingFragment.size;
    	}

    	if (duration > 0)
    		bitrate = (int)((size*8l*(10000000l))/duration);
    	
    	return bitrate;
    }

	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		// Each loop pass removes the oldest fragment and builds its header while more than
		// readAheadSize fragments are queued. Example: with a readAheadSize of 2 and 3 queued, one
		// header is built and 2 remain for later read-ahead.
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
    	{
			// The bitrate is measured from the whole queue only until a positive value has been
			// stored.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
        	{
        		int bitrate = computeBitrate(pendingFragments);
        		if (bitrate > 0)
        		{
        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.replace(89 + 91, "") + smoothStreamingPacketizer.getContextStr() + Base64.replace(102 + 16, "") + bitrate);
        			mediaInfoVideo.setVideoBitrate(bitrate);
        		}
        	}
			
			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);

			    // After the removal, index 0 is the next fragment; its start time marks where this
			    // fragment's samples end.
			    long lastTimecode = pendingFragments.get(0).startTime;
				
				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = lastTimecode;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				// Sample data is flushed before its size and contents are read for the PlayReady
				// box.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				// capture the read ahead fragment timecodes and durations
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				// The next readAheadSize fragments, still queued, supply the start times and
				// durations written into the fragment's read-ahead box.
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
			
				int fragmentHeaderSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				
				// The buffer is sized by getFragmentSize alone, and mdatSize is only passed to
				// writeStopMDAT, so the samples are not copied into it. They already went to the
				// packetizer through addFragmentVideoMediaPacket.
				byte[] fragmentData = new byte[fragmentHeaderSize];

				int dp = 0;
				// Each writer returns the next free offset. The order nests tfhd, trun, sdtp and
				// the uuid boxes inside traf inside moof, and the mdat header comes after the
				// moof.
				dp =  MP4FragmentWriter.writeStartMOOF(fragmentData, dp, fragmentContext);
				dp =  MP4FragmentWriter.writeAtomMFHD(fragmentData, dp, fragmentContext, media);
				dp =  MP4FragmentWriter.writeStartTRAF(fragmentData, dp, fragmentContext);
				dp =  MP4FragmentWriter.writeAtomTFHD(fragmentData, dp, fragmentContext, media);
                dp =  MP4FragmentWriter.writeAtomTRUN(fragmentData, dp, fragmentContext, media);
                dp =  MP4FragmentWriter.writeAtomSDTP(fragmentData, dp, fragmentContext, media);
                
				// The PlayReady box is written only for encrypted fragments, matching the size
				// getFragmentSize computed from the same media.
				if (media.playReadySampleData != null)
				{
					dp =  MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, dp, fragmentContext, media);
				}
    			
    			dp =  MP4FragmentWriter.writeAtomUUID(fragmentData, dp, fragmentContext, media);
    			dp =  MP4FragmentWriter.writeStopTRAF(fragmentData, dp, fragmentContext);
    			dp =  MP4FragmentWriter.writeStopMOOF(fragmentData, dp, fragmentContext);
    			dp =  MP4FragmentWriter.writeStartMDAT(fragmentData, dp, fragmentContext);
    			dp =  MP4FragmentWriter.writeStopMDAT(fragmentData, dp, fragmentContext, mdatSize);
				
				// save the header
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(fragmentData, 0, fragmentData.length));

    			// Keyed by the fragment's start time in 100-ns units, the same value used with
    			// startFragmentVideo.
    			Long fragmentStartTime = new Long(pendingFragment.startTime);
    			headers.put(fragmentStartTime, header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("", 263 / 75) + e.toString());
				e.printStackTrace();
			}
    	}
    	
		return headers;
	}
	
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
    {
    	// Mirrors buildVideoFragmentHeaders for audio; the bitrate goes to mediaInfoAudio and the
    	// samples were added through addFragmentAudioMediaPacket.
    	Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
    	
    	while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		if (mediaInfoAudio.getAudioBitrate() <= 0)
        	{
        		int bitrate = computeBitrate(pendingFragments);
        		if (bitrate > 0)
        		{
        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.replace(23 - 32, "") + smoothStreamingPacketizer.getContextStr() + Base64.replace(43 * 47, "") + bitrate);
        			mediaInfoAudio.setAudioBitrate(bitrate);
        		}
        	}
			
			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				
			    // The next queued fragment's start marks where this audio fragment's samples end.
			    long lastTimecode = pendingFragments.get(0).startTime;
				
				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = lastTimecode;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				// capture the read ahead fragment timecodes and durations
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				// Read-ahead start times and durations come from the audio fragments still queued
				// after this one.
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
			
				// Only the moof boxes and the mdat header go into this buffer; mdatSize carries
				// the sample byte count.
				int fragmentHeaderSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
					
				byte[] fragmentData = new byte[fragmentHeaderSize];
				
				int dp = 0;
				dp =  MP4FragmentWriter.writeStartMOOF(fragmentData, dp, fragmentContext);
				dp =  MP4FragmentWriter.writeAtomMFHD(fragmentData, dp, fragmentContext, media);
				dp =  MP4FragmentWriter.writeStartTRAF(fragmentData, dp, fragmentContext);
				dp =  MP4FragmentWriter.writeAtomTFHD(fragmentData, dp, fragmentContext, media);
                dp =  MP4FragmentWriter.writeAtomTRUN(fragmentData, dp, fragmentContext, media);
                dp =  MP4FragmentWriter.writeAtomSDTP(fragmentData, dp, fragmentContext, media);
                
				if (media.playReadySampleData != null)
				{
					dp =  MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, dp, fragmentContext, media);
				}
				
    			dp =  MP4FragmentWriter.writeAtomUUID(fragmentData, dp, fragmentContext, media);
    			dp =  MP4FragmentWriter.writeStopTRAF(fragmentData, dp, fragmentContext);
    			dp =  MP4FragmentWriter.writeStopMOOF(fragmentData, dp, fragmentContext);
    			dp =  MP4FragmentWriter.writeStartMDAT(fragmentData, dp, fragmentContext);
    			dp =  MP4FragmentWriter.writeStopMDAT(fragmentData, dp, fragmentContext, mdatSize);

    			// save the header
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(fragmentData, 0, fragmentData.length));

    			// The key matches the start time used with startFragmentAudio.
    			Long fragmentStartTime = new Long(pendingFragment.startTime);
    			headers.put(fragmentStartTime, header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("", 63 * 27) + e.toString());
				e.printStackTrace();
			}
    	}
		return headers;
    }

	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		// Unlike the audio and video builders, these headers carry the payload inside the buffer,
		// after the mdat header.
		byte[] fragmentData = null;
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);

				String dataPayload = pendingFragment.dataPayload;
				// A null payload becomes an empty string, which gives a zero-length mdat.
				if (dataPayload == null)
					dataPayload="";
				
				long startTime = pendingFragment.startTime;
				long duration = pendingFragment.duration;
				
				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

				media.timescaleAdjust = 1;
				media.startTimecode = startTime;
				media.duration = duration;
				
				// capture the read ahead fragment timecodes and durations
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// Read-ahead values come from the data fragments still queued after this one.
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				int payloadLength = dataPayload.length();
				int mdatSize = payloadLength;
				
				// The buffer holds the text-track boxes plus payloadLength extra bytes for the
				// payload.
				fragmentData = new byte[MP4TextTrackFragmentWriter.getFragmentSize(media)+payloadLength];

				int dp = 0;
				dp =  MP4TextTrackFragmentWriter.writeStartMOOF(fragmentData, dp, fragmentContext);
				dp =  MP4TextTrackFragmentWriter.writeAtomMFHD(fragmentData, dp, fragmentContext, media);
				dp =  MP4TextTrackFragmentWriter.writeStartTRAF(fragmentData, dp, fragmentContext);
				dp =  MP4TextTrackFragmentWriter.writeAtomTFHD(fragmentData, dp, fragmentContext, media);
				
                dp =  MP4TextTrackFragmentWriter.writeAtomTRUN(fragmentData, dp, fragmentContext, media);
                dp =  MP4TextTrackFragmentWriter.writeAtomSDTP(fragmentData, dp, fragmentContext, media);
    			
    			dp =  MP4TextTrackFragmentWriter.writeAtomUUID(fragmentData, dp, fragmentContext, media);
    			dp =  MP4TextTrackFragmentWriter.writeStopTRAF(fragmentData, dp, fragmentContext);
    			dp =  MP4TextTrackFragmentWriter.writeStopMOOF(fragmentData, dp, fragmentContext);
    			dp =  MP4TextTrackFragmentWriter.writeStartMDAT(fragmentData, dp, fragmentContext);
    			// Its return value is not stored, so dp stays at the offset that writeStartMDAT
    			// returned, and the payload copy below starts there.
    			MP4TextTrackFragmentWriter.writeStopMDAT(fragmentData, dp, fragmentContext, mdatSize);
    			
    			// the payload follows the mdat header
    			System.arraycopy(dataPayload.getBytes(), 0, fragmentData, dp, dataPayload.length());

				// save the header
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(fragmentData, 0, fragmentData.length));

    			Long fragmentStartTime = new Long(pendingFragment.startTime);
    			// Keyed by start time in 100-ns units; performDataTrackCallbacks passes each key
    			// to addDataFragment.
    			headers.put(fragmentStartTime, header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.insert("", 663 / 124) + e.toString());
				e.printStackTrace();
			}
		}
		return headers;
	}

	public void performDataTrackCallbacks(long timecode)
	{
		// Without a registered track handler, no data fragment is queued.
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;

		// The handler supplies the track text for this millisecond timecode; a null result becomes
		// an empty payload later.
		String dataString = dataTrackHandler.getTrackData(timecode);
		
		// Every data fragment lasts one callback interval. Example: 2000 ms gives 20,000,000
		// units.
		long durationHNS = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();

		// Start time in 100-ns units, matching the audio and video fragment keys.
		pendingFragment.startTime = timecode*10000l;
		pendingFragment.duration = durationHNS;

		pendingFragment.dataPayload = dataString;

		pendingDataFragments.add(pendingFragment);
		
		// Only fragments with enough later fragments are built, so a fragment reaches the
		// packetizer readAheadSize callbacks after it was queued. Each goes with the same interval
		// duration.
		Map<Long, SmoothStreamingFragmentHeader> headers = buildDataFragmentHeaders(pendingDataFragments);
		Set<Long> keys = headers.keySet();
		for (Long key : keys)
		{
			SmoothStreamingFragmentHeader header = headers.get(key);
			smoothStreamingPacketizer.addDataFragment(key, durationHNS, header);
		}
		
		headers.clear();
	}

}
