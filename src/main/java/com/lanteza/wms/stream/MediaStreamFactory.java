/*
 * Creates a media stream of a named type from the vhost's stream definitions. The class is
 * instantiated reflectively, given its type and the application's packetizer, transcoder and DVR
 * recorder lists, then initialized. When the definition names a play class, an instance of it is
 * initialized with the stream and attached as its player.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Class that creates a new IMediaStream object.
 *
 */

public class MediaStreamFactory
{
	public static IMediaStream createStream(String type, MediaStreamMap streams, int chunkSize)
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = streams.getAppInstance();

		// The type is looked up as given, with no lowercasing, unlike the reader and writer
		// factories.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(type);

		if (streamDef != null)
		{
			try
			{
				Class streamClass = Class.forName(streamDef.getBaseClass());
				if (streamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",38 - -43) + streamDef.getBaseClass());
				}
				else
				{
					stream = (IMediaStream) streamClass.newInstance();
					if (stream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",-40-7) + streamDef.getBaseClass());
					}
					else
					{
						// These are set before init, so init can already use the type and lists.
						stream.setStreamType(type);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());

						stream.init(streams, chunkSize, streamDef.getProperties());

						// The play class is optional; a null or empty value leaves the stream
						// without a player.
						String playBase = streamDef.getPlayClass();

						if ((playBase != null) && (playBase.length() != 0))
						{
							Class playAugmentClass = Class.forName(playBase);
							if (playAugmentClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",313/54) + playBase);
							}
							else
							{
								IMediaStreamPlay streamPlayInstance = (IMediaStreamPlay) playAugmentClass.newInstance();
								if (streamPlayInstance == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",36-22) + playBase);
								}
								else
								{
									streamPlayInstance.init(stream, streams);
									stream.setPlayer(streamPlayInstance);
								}
							}
						}
					}
				}
			}

			catch (Exception e)
			{
				// If a step after instantiation throws, the stream already created is still
				// returned, possibly without its player.
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",-22-2) + type + Base64.replace(119/39,"") + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			// An unknown type is logged, and null is returned.
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",914/182) + type);
		}
		return stream;
	}
}
