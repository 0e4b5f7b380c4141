/*
 * Builds a media list reader from the definition registered for a read type. The class is
 * instantiated reflectively and given its definition and a merged property set. Failures are
 * logged rather than thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public MediaListReaderFactory()
	{
		super();
	}

	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReadType)
	{
		IMediaListReader mediaReader = null;

		try
		{
			// The type is lowercased before lookup, so definitions must be registered under
			// lowercase names.
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReadType.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReader = (IMediaListReader) Class.forName(mediaReaderDef.getBaseClass()).newInstance();

				if (mediaReader != null)
				{
					WMSProperties properties = new WMSProperties();
					// The definition's properties are copied first and the application's media
					// reader properties after them, into a new object handed to the reader.
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), properties);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), properties);

					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(properties);
				}

			}
			else
			{
				// An unknown type is logged, and null is returned.
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.replace(89-41,"") + mediaReadType);
			}
		}
		catch (Exception e)
		{
			// Returns whatever reader was created before the failure, or null if instantiation
			// itself failed.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.replace(31+5,"") + e.toString());
		}

		return mediaReader;
	}

}
