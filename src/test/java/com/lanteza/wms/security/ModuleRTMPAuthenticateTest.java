/*
 * Sets the module's private token key by reflection, then plays with a client whose properties
 * hold no token state, and expects the module to mark that client for shutdown.
 */
package com.lanteza.wms.security;

import static com.lanteza.wms.stream.file.MediaStreamFilePlayTest.proxy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ModuleRTMPAuthenticateTest
{
	@Test
	public void playWithoutATokenCheckIsRefused() throws Exception
	{
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		Field key = ModuleRTMPAuthenticate.class.getDeclaredField("secureTokenKey");
		key.setAccessible(true);
		key.set(module, "key");
		// a client that came in by the digest path: no token state in its properties
		Client client = new Client((IVHost)proxy(IVHost.class, Map.of()), 1);

		module.play(client, null, null);
		assertTrue(client.isShutdownClient());
	}
}
