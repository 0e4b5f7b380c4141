/*
 * Builds a media writer from the definition registered for a lowercased write type, giving it its
 * definition and the stream it writes for. Failures are logged, and the result is then null or a
 * partly set-up writer.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public MediaWriterFactory()
	{
		super();
	}

	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriteType, IMediaStream parent)
	{
		IMediaWriter mediaWriter = null;

		try
		{
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(mediaWriteType.toLowerCase());
			if (mediaWriterDef != null)
			{
				// Unlike the reader factories, no properties are merged or set here.
				mediaWriter = (IMediaWriter) Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(parent);
				}
			}
			else
			{
				// An unknown type is logged, and null is returned.
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.insert("",285/41) + mediaWriteType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.replace(1584/227,"") + e.toString());
		}

		return mediaWriter;
	}

}
