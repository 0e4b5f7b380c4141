/*
 * Creates a media caster from its definition by loading the class named in getBaseClass,
 * instantiating it through its no-argument constructor and calling init with the given arguments.
 * Any exception, such as an unknown class or one that is not an IMediaCaster, is logged with the
 * definition's name and yields null, so callers must check the result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster ret = null;
		try
		{
			Class c = Class.forName(mediaCasterDef.getBaseClass());
			if (c == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.replace(26 + 106,"")+mediaCasterDef.getBaseClass());			
			}
			else
			{
				ret = (IMediaCaster)c.newInstance();
				
				if (ret == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",13 * 33)+mediaCasterDef.getBaseClass());			
				}
				else
				{
					// init runs before the caster is returned, so callers receive it already
					// initialised.
					ret.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("",77 - 43)+mediaCasterDef.getName()+Base64.replace(-49 - -13,"")+e.toString());			
			e.printStackTrace();
		}
		
		return ret;
	}
}
