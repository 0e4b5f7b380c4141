/*
 * Indexes a Smooth Streaming presentation from a media list rather than a single file. The list's
 * first segment supplies the renditions. Each rendition becomes an index entry with its resolved
 * name, bitrate and play window, and goes to the video or audio set through the inherited add
 * methods. The base indexFile runs after that. With no renditions, reloadMediaList is set and
 * indexing stops there.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			MediaListSegment segment = mediaList == null ? null : mediaList.getFirstSegment();
			List<MediaListRendition> renditions = segment == null ? null : segment.getRenditions();
			// A null list, a null segment or an empty rendition list all take this path, and the
			// return skips super.indexFile().
			if (renditions == null || renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn("HTTPStreamerSmoothStreamerIndexPlaylist.indexFile: no renditions: " + contextStr);
				return;
			}
			reloadMediaList = false;

			HTTPStreamerSmoothStreamerIndexEntry firstVideo = null;
			boolean hasAudio = false;
			for (MediaListRendition rendition : renditions)
			{
				// The total bitrate as text, so 800000 becomes "800000". It is passed both to the
				// entry and to the add method.
				String bitrate = rendition.getBitrateTotal() + "";
				// The session's adapter is cast to HTTPStreamerAdapterBase to resolve the
				// rendition name; a failed cast lands in the catch below.
				HTTPStreamerStreamNameParts nameParts = ((HTTPStreamerAdapterBase)httpStreamerSession.getHTTPStreamerAdapter()).resolveStreamName(httpStreamerSession, appInstance, false, rendition.getName());
				HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(nameParts.resolvedName, nameParts.streamExt, bitrate);
				entry.setPlayStart(rendition.getPlayStart());
				entry.setPlayDuration(rendition.getPlayDuration());
				entry.setVODTranscodeNGRP(vodTranscodeNGRP);
				// Type 9 renditions without the audio-only flag are video, and type 8 or
				// audio-only ones are audio. Any other type is skipped. Only the first video entry
				// is remembered.
				if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
				{
					addVideoEntry(bitrate, entry);
					if (firstVideo == null)
						firstVideo = entry;
				}
				else if (rendition.getType() == 8 || rendition.isWowzaAudioOnly())
				{
					addAudioEntry(bitrate, entry);
					hasAudio = true;
				}
			}

			// without an audio rendition the audio comes from the first video rendition's file
			if (!hasAudio && firstVideo != null)
			{
				HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(firstVideo.getStreamName(), firstVideo.getStreamExt(), firstVideo.getBitrate());
				audioEntry.setPlayStart(firstVideo.getPlayStart());
				audioEntry.setPlayDuration(firstVideo.getPlayDuration());
				audioEntry.setVODTranscodeNGRP(vodTranscodeNGRP);
				addAudioEntry(firstVideo.getBitrate(), audioEntry);
			}
		}
		catch (Exception e)
		{
			// The error is logged, and the base indexFile still runs with whatever entries were
			// added.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error("HTTPStreamerSmoothStreamerIndexPlaylist.indexFile: " + contextStr + ": " + e.toString());
		}

		super.indexFile();
	}
}
