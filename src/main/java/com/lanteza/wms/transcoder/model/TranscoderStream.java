/*
 * Holds the transcoding model for one incoming stream: a source description, a map of named output
 * destinations, and name groups that are set up and shut down along with the transcoder.
 * Destinations are added, fetched and removed by name. Most access to the map synchronizes on the
 * map itself, so the counting methods and the copying getters each see a consistent set. The four
 * counters walk the destinations and tally the audio or video tracks that pass through or are
 * re-encoded. Callers that need to iterate get copies, so they can loop without holding the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	/**
	 * Bare placeholder names; the constants below wrap each in ${ }, for example
	 * STREAMNAME_PLACEHOLDER becomes ${SourceStreamName}.
	 */
	public static final String STREAMNAME_PLACEHOLDERNAME				= "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME				= "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME				= "SourceVideoBitrate";
	
	public static final String STREAMNAME_PLACEHOLDER					= "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER					= "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER					= "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Sentinel codec values: a destination track whose codec is -1 is treated as pass-through, and
	 * one whose codec is -2 is treated as disabled (see TranscoderStreamDestination).
	 */
	public static final int TRANSCODING_PASSTHROUGH						= -1;
	public static final int TRANSCODING_DISABLE							= -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT				= 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT		= 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC			= 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA			= 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL				= 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2			= 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2			= 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC				= 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264					= 7;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT				= 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC		= 1;
	/**
	 * The auto mode shares the value 1 with plain QuickSync, so the two cannot be told apart once
	 * stored.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO		= DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE	= 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT				= 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT				= 0;


	// frame size fit modes
    public static final int FRAMESIZE_FITMODE_LETTERBOX			= 1;		// letterbox/pillarbox
    public static final int FRAMESIZE_FITMODE_FITWIDTH			= 2;		// reduce the height to fit
    public static final int FRAMESIZE_FITMODE_FITHEIGHT			= 3;		// reduce the width to fit
    public static final int FRAMESIZE_FITMODE_CROP				= 4;		// crop the video to fit
    public static final int FRAMESIZE_FITMODE_STRETCH			= 5;		// stretch the video to fit
    public static final int FRAMESIZE_FITMODE_MATCHSOURCE		= 6;		// use the source height and width
    
	// color format for frame pass through (little-endian FourCC codes)
	public static final int FOURCC_YV12 = 842094169;
	public static final int FOURCC_I420 = 808596553;
	public static final int FOURCC_NV12 = 842094158;
	public static final int FOURCC_ARGB = 1111970369;
	public static final int FOURCC_BGRA = 1095911234;
	public static final int FOURCC_VUYA = 1096373590;
	
	private TranscoderStreamSource source = new TranscoderStreamSource();

	/**
	 * Keyed by destination name; calling putDestination with a name already present replaces the
	 * earlier destination.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	/**
	 * Name groups are initialised only when the transcoder reports type 1, while shutdown passes
	 * through to them in every case.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		if (liveStreamTranscoder.getTranscoderType() == 1)
			nameGroups.init(liveStreamTranscoder, transcoderStream);
	}
	
	public boolean isEmpty()
	{
		if (destinations.size() <= 0)
			return true;
		
		return false;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{

	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Counts destinations whose audio is present and marked pass-through. Destinations with no
	 * audio are skipped, so this count plus getCountOfTrueAudioEncodes can be lower than the
	 * number of destinations.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null && audio.isPassThrough())
					count++;
			}
		}
		
		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null && !audio.isPassThrough())
					count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Works like the audio counters but on video; a destination with no video track adds to
	 * neither video count.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null && video.isPassThrough())
					count++;
			}
		}
		
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null && !video.isPassThrough())
					count++;
			}
		}
		
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * Inserts under the map lock; a null name or destination is stored as given.
	 */
	public void putDestination(String name, TranscoderStreamDestination destination)
	{
		synchronized(destinations)
		{
			destinations.put(name, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}
	
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}

	/**
	 * Returns a fresh set copied under the lock, so later changes to the map do not appear in it
	 * and the caller may iterate without locking.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> streamNames = new HashSet<String>();
		
		synchronized(destinations)
		{
			streamNames.addAll(destinations.keySet());
		}
		
		return streamNames;
	}

	/**
	 * Returns a list copied under the lock; the order follows the HashMap, not the order of
	 * insertion.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();

		synchronized(destinations)
		{
			list.addAll(destinations.values());
		}
		
		return list; 
	}

	/**
	 * Builds the text from the source's toString and then each destination's toString, iterating
	 * over the getDestinations copy so the lock is not held while destinations format themselves.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.replace(943 / 155, ""));
		sb.append(Base64.replace(57 * 31, "") 	+ source.toString() 													+ JSON.insert("%$)", 47 - 40));
		sb.append(Base64.replace(-47 - 19, "")
		);
		
		// i counts destinations already written, so the separator piece goes before every
		// destination except the first.
		int i = 0;
		for(TranscoderStreamDestination destination : getDestinations())
		{
			if (i > 0)
				sb.append(Base64.replace(20 - 30, ""));
			sb.append(destination.toString());
			i++;
		}
		sb.append("}");

		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
