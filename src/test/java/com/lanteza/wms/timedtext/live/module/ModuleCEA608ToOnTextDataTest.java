/*
 * Verifies that creating a stream makes the CEA-608 module give its decoder a caption listener
 * configured from the application's properties. The module starts with a proxied application whose
 * properties hold one value. The decoder factory is overridden so that the registered listener is
 * captured rather than used. The captured handler must report that value as its language ID and,
 * parsed as a number, as its track number.
 */
package com.lanteza.wms.timedtext.live.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class ModuleCEA608ToOnTextDataTest
{
	@Test
	public void streamHandlerTakesTheConfiguredLanguageAndTrack()
	{
		ICEA608CaptionListener[] listener = new ICEA608CaptionListener[1];
		// Overriding createDecoder lets the test catch the listener that the module registers on
		// each new stream's decoder.
		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData()
		{
			protected CEA608LiveDecoder createDecoder(IMediaStream stream)
			{
				return new CEA608LiveDecoder(stream)
				{
					public void addCaptionListener(ICEA608CaptionListener captionListener)
					{
						listener[0] = captionListener;
					}
				};
			}
		};
		// the module's property names are hidden (empty), so one value answers them all
		WMSProperties props = new WMSProperties();
		props.setProperty("", "7");
		// onAppStart runs first so that the properties are in place when the stream is created.
		module.onAppStart((IApplicationInstance)MediaStreamFilePlayTest.proxy(IApplicationInstance.class, Map.of("getProperties", props)));
		module.onStreamCreate((IMediaStream)MediaStreamFilePlayTest.proxy(IMediaStream.class, Map.of()));

		// The cast fails the test if the module registers a listener of any other type.
		ModuleCEA608ToOnTextData.ClosedCaptionStreamHandler handler = (ModuleCEA608ToOnTextData.ClosedCaptionStreamHandler)listener[0];
		assertEquals("7", handler.getLanguageID());
		assertEquals(7, handler.getTrackNumber());
	}
}
