/*
 * Builds a media reader from the definition registered for a lowercased read type. It copies in
 * the definition's and then the application's properties, and tells the application instance about
 * the new reader. Any failure is logged, and the result is then null or a partly set-up reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public MediaReaderFactory()
	{
		super();
	}

	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReadType)
	{
		IMediaReader mediaReader = null;

		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReadType.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReader = (IMediaReader) Class.forName(mediaReaderDef.getBaseClass()).newInstance();

				if (mediaReader != null)
				{
					WMSProperties properties = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), properties);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), properties);

					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(properties);
					// The application is notified only after the definition and properties are
					// set, so listeners see a configured reader.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.replace(45*31,"") + mediaReadType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.replace(39*31,"") + e.toString());
		}

		return mediaReader;
	}

}
