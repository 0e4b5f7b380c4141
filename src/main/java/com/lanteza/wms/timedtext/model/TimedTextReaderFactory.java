/*
 * Builds timed text readers by reflection from a media reader definition. The name-based
 * getInstance looks up the definition on the application's vhost and passes it to the item-based
 * getInstance, which calls createReader and then gives the new reader a disconnected media stream
 * and calls init. createReader loads the item's base class, instantiates it through its
 * no-argument constructor, and sets the media reader item and a combined property set before init
 * runs, an order that TimedTextReaderBase needs since its init reads the item. Failures are logged
 * and mostly end in a null result.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> ownerClass = TimedTextReaderFactory.class;

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath, String mediaName, String mediaReadType)
	{
		ITimedTextReader timedTextReader = null;

		// A null application instance or item returns null without logging.
		if (appInstance == null || mediaReaderItem == null)
			return timedTextReader;

		timedTextReader = createReader(appInstance, mediaReaderItem);

		if (timedTextReader != null)
		{
			MediaStreamMap streams = appInstance.getStreams();

			// A stream with no connection, named after the media and read type, gives the reader a
			// stream object; in TimedTextReaderBase it also becomes the lock for open and close.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(mediaName, null, mediaReadType, null, 0.0, -1.0, 1);
			timedTextReader.init(appInstance, stream, mediaReadType, basePath, mediaName);
		}

		return timedTextReader;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String mediaReadType)
	{
		
		ITimedTextReader timedTextReader = null;

		if (appInstance == null)
			return timedTextReader;

		IVHost vhost = appInstance.getVHost();

		if (vhost == null)
			return timedTextReader;
		
		// If this lookup gives null, the other overload returns null for the missing item.
		MediaReaderItem mediaReaderItem =  vhost.getMediaReaders().getMediaReaderDef(mediaReadType);
		return getInstance(appInstance, mediaReaderItem, basePath, mediaName, mediaReadType);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		
		ITimedTextReader timedTextReader = null;
		try
		{
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.replace(-18 - -32, "") + mediaReaderItem);
				return timedTextReader;
			}

			String baseClassName = mediaReaderItem.getBaseClass();

			// Class.forName throws if the class cannot be found and the cast throws if it does not
			// implement ITimedTextReader; both end in the catch below with the reader still null.
			Class<?> baseClass = Class.forName(baseClassName);
			timedTextReader = (ITimedTextReader) baseClass.newInstance();
			if (timedTextReader != null)
			{
				if (!(timedTextReader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(ownerClass).error(Base64.replace(9 - 32, "") + baseClass + JSON.insert("", 166 / 33));
					return null;
				}

				// Properties from the item are copied first, then the application instance's media
				// reader properties, into one new set, so neither source object is handed to the
				// reader.
				WMSProperties combinedProps = new WMSProperties();
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), combinedProps);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), combinedProps);

				timedTextReader.setMediaReaderItem(mediaReaderItem);		
				timedTextReader.setProperties(combinedProps);
			
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.replace(99 - 29, "") + baseClass + Base64.replace(194 / 31, ""));
			}
		}
		catch (Exception e)
		{
			// Returns whatever reader was assigned before the exception, which is null when
			// loading, instantiation or the cast failed.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.replace(-45 - -49, "") + e.toString());
		}

		return timedTextReader;
	}
}
