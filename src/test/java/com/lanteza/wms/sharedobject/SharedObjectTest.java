/*
 * Covers a shared object with no parent: acquiring it counts one reference, and the set-value and
 * delete refusals written to a client each carry the length of the event they write.
 */
package com.lanteza.wms.sharedobject;

import static com.lanteza.wms.stream.file.MediaStreamFilePlayTest.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SharedObjectTest
{
	@Test
	public void objectWithoutAParentCountsItsReferences()
	{
		SharedObject so = new SharedObject("chat", false, null);
		so.acquire();
		assertEquals(1, so.getRefCount());
	}

	@Test
	public void refusalsGiveTheLengthOfTheSlotEventTheyWrite()
	{
		SharedObject so = new SharedObject("chat", false, null);
		so.setProperty("x", "hi");
		Client client = new Client((IVHost)proxy(IVHost.class, Map.of()), 1);
		so.writeSetValueError(client, "chat", false, "x", "denied");
		so.writeDeleteError(client, "chat", false, "x", "denied");

		// name, version, flags and a zero word, then the event's type and length
		assertEquals(3, ByteBuffer.wrap(client.getRespFunctions().get(0).getBodyBytes()).getInt(19));
		assertEquals(3 + 5, ByteBuffer.wrap(client.getRespFunctions().get(1).getBodyBytes()).getInt(19));
	}
}
