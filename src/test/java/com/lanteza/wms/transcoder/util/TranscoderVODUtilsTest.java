/*
 * Checks that TranscoderVODUtils.createTranscoderVODSession returns null, not a session or an
 * exception, when the availability check fails.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class TranscoderVODUtilsTest
{
	@Test
	public void noVODSessionWhenTheAvailabilityCheckFails()
	{
		LiveStreamTranscoderApplicationContext context = new LiveStreamTranscoderApplicationContext(null);
		context.setTemplateName("transrate.xml");
		// Answers only getTranscoderApplicationContext, with the context set to transrate.xml;
		// every other method returns null.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (p, m, args) -> m.getName().equals("getTranscoderApplicationContext") ? context : null);
		assertNull(TranscoderVODUtils.createTranscoderVODSession(appInstance, null));
	}
}
