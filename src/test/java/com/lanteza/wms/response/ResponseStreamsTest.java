package com.lanteza.wms.response;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Registers a disconnected MediaStream with a proxied player as a Client play stream. It checks
 * that each getPlayResponse call leaves output pending in the client's ResponseStreams while the
 * stream is registered, and that nothing is pending once the stream is removed. The IVHost proxy
 * returns 0 for every call, and the player proxy answers true to boolean methods and 0 otherwise.
 */
public class ResponseStreamsTest
{
	@Test
	public void stoppedStreamLeavesThePlayResponse()
	{
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IVHost.class}, (proxy, method, args) -> 0);
		IMediaStreamPlay player = (IMediaStreamPlay)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStreamPlay.class},
			(proxy, method, args) -> method.getReturnType() == boolean.class ? (Object)true : (Object)0);
		Client client = new Client(vhost, 1);
		MediaStream stream = new MediaStreamDisconnected();
		stream.setPlayer(player);
		client.addPlayStreams(stream);
		ResponseStreams respStreams = client.getRespStreams();

		// Each round output drains what the previous getPlayResponse queued, so the second
		// isPending check shows a new response was produced rather than an old one left behind.
		client.getPlayResponse();
		assertTrue(respStreams.isPending());
		respStreams.output(new ByteArrayOutputStream(), client);
		client.getPlayResponse();
		assertTrue(respStreams.isPending());
		respStreams.output(new ByteArrayOutputStream(), client);

		// After removal, getPlayResponse has no stream to answer for, so nothing is queued.
		client.removePlayStreams(stream);
		client.getPlayResponse();
		assertFalse(respStreams.isPending());
	}
}
