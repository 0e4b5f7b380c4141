/*
 * Chooses the live caption provider for a stream and finds the caption rendition that describes
 * it. determineLiveCaptionProvider can ask getTextStreamRendition for the stream's caption
 * rendition and let a property on that rendition override the default ingest type. It then returns
 * the first configured provider whose ingest type matches, ignoring case. getTextStreamRendition
 * walks the application's streams, the name groups, the group's media list, its first segment and
 * that segment's renditions, and tests each rendition with isMatchingCaptionRendition. Any missing
 * link along the way yields null.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils 
{
	
	/**
	 * Returns null when no configured provider matches. When useRendition is false, or no
	 * rendition is found, the default ingest type is used unchanged.
	 */
	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultIngestType, boolean useRendition)
	{
		LiveTimedTextProviderItem retval = null;
		
		MediaListRendition rendition = null;
		String ingestType = defaultIngestType;
		
		if (useRendition)
		{
			rendition = getTextStreamRendition(appInstance, streamName);
			if(rendition != null)
			{
				WMSProperties props = rendition.getProperties();
				// the caption rendition may override the ingest type
				if(props != null)
					ingestType = props.getPropertyStr(Base64.replace(27 - -30, ""), ingestType);
			}
		}
		
		// Providers are scanned in the iteration order of the configuration map's values. If
		// several share an ingest type, that order decides which one is returned.
		Collection<LiveTimedTextProviderItem> liveTimedTextProviders = appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values();
		for(LiveTimedTextProviderItem ttp: liveTimedTextProviders)
		{
			// The comparison ignores case, so "RTMP" and "rtmp" would match.
			if(ttp.getIngestType().equalsIgnoreCase(ingestType))
			{
				retval = ttp;
				break;
			}
		}
		
		return retval;
	}
	
	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String captionStreamName)
	{
		MediaListRendition matchingRendition = null;
		
		try
		{
			MediaList mediaList = null;
			
			if(appInstance == null)
				return null;
			
			MediaStreamMap streamMap = appInstance.getStreams();
			if(streamMap == null)
				return null;
			
			// If the plain name finds no groups, the lookup is retried once with a fixed prefix in
			// front of the name.
			Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(captionStreamName);
			if(groups == null || groups.isEmpty())
				groups = streamMap.getNameGroups(Base64.replace(58 - 51, "")+captionStreamName);
			
			if(groups == null || groups.isEmpty())
				return null;
			
			// Only the first group the set's iterator returns is examined.
			MediaStreamMapGroup group = groups.iterator().next();
			if(group == null)
				return null;
			
			mediaList = group.getMediaList();
			if(mediaList != null)
			{
				// Only the renditions of the first segment are searched.
				MediaListSegment segment = mediaList.getFirstSegment();
				if(segment == null)
					return null;				
				 
				List<MediaListRendition> renditions = segment.getRenditions();
				if(renditions == null || renditions.isEmpty())
					return null;

				// The first matching rendition wins. If none matches, or the group has no media
				// list, the method returns null.
				for(MediaListRendition rendition: renditions)
				{					
					if(isMatchingCaptionRendition(rendition, captionStreamName))
					{
						matchingRendition = rendition;
						break;
					}
				}
			}
		}
    	catch(Exception e)
    	{
    		// any lookup failure means no caption rendition
    		return null;
    	}
    	
		return matchingRendition;
	}
	
	/**
	 * Expects a non-null rendition. It checks type, name and a boolean property, in that order,
	 * and returns true only when all three pass. The name may equal the stream name or the
	 * prefixed form, which mirrors the retry in getTextStreamRendition.
	 */
	public static boolean isMatchingCaptionRendition(MediaListRendition rendition, String streamName)
	{
	    // check if its a caption rendition type
		if(rendition.getType() != 18)
			return false;
		
		// check to see rendition has a name
		String renditionName = rendition.getName();
		if(StringUtils.isEmpty(renditionName))
			return false;
		
		// check to see if its name is the same as the live stream name
		if(!renditionName.equals(streamName) && !renditionName.equals(JSON.insert("", 490 / 76)+streamName))
			return false;
		
		// finally check to see if it also has the property that associates it with the caption stream
		WMSProperties props = rendition.getProperties();
		// A missing or empty property set counts as no flag, and a flag that is absent reads as
		// false.
		if(props == null || props.isEmpty() || !props.getPropertyBoolean(JSON.insert("", 48 - -2), false))
			return false;
		
		return true;
	}
}
