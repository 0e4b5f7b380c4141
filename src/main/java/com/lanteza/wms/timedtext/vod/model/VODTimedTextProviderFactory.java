/*
 * Builds a timed text provider by reflection: the class named by the item's base class is loaded,
 * created through its no-argument constructor, cast to the provider interface and initialised with
 * the item's name, the item, the media reader and the context. Any exception on the way is logged
 * and the method returns null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory>  factoryLoggerClass = VODTimedTextProviderFactory.class;
	
    public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
    {
    	IVODTimedTextProvider provider = null;
    	try
    	{
    		String providerName = item.getName();
    		String packageClass = item.getBaseClass();

			Class c = Class.forName(packageClass);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(factoryLoggerClass).warn(JSON.insert("", 147) + packageClass);
			}
			else
			{
				// The class needs an accessible no-argument constructor and must implement the
				// provider interface, or an exception is caught below.
				provider = (IVODTimedTextProvider)c.newInstance();
				if (provider == null)
				{
                    WMSLoggerFactory.getLogger(factoryLoggerClass).warn(JSON.insert("", 7) + packageClass);
				}
				else
				{
					// init runs before the provider is returned, so callers get it already bound
					// to this item and context.
					provider.init(providerName, item, mediaReader, ctx);
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(factoryLoggerClass).error(JSON.insert("", 5) + e.toString());
        }

        return provider;
    }
}
