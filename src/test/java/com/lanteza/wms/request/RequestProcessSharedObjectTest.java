/*
 * Joins a Client to an application instance, then runs one buffer holding two RTMP shared-object
 * messages through ClientWorker.processNextReq. It checks that the "use" event made the client a
 * member of shared object "chat" and that the change event set its property. The IVHost proxy
 * gives the Application a real lock from getApplicationLock and zero, false or null for everything
 * else. message writes each event as a single type-19 chunk in front of the request parser.
 */
package com.lanteza.wms.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

public class RequestProcessSharedObjectTest
{
	// one RTMP chunk of type 19 carrying a shared-object message with one event
	private static void message(DataOutputStream rtmp, String name, int event, byte[] eventBody) throws Exception
	{
		// Body in RTMP shared-object order: the name, then version, flags and a reserved int (all
		// zero here), then one event made of a type byte, a 4-byte length and the event data.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream so = new DataOutputStream(bytes);
		so.writeUTF(name);
		so.writeInt(0);
		so.writeInt(0);
		so.writeInt(0);
		so.writeByte(event);
		so.writeInt(eventBody.length);
		so.write(eventBody);
		// Chunk header: 3 is format 0 on chunk stream 3, then a 3-byte timestamp of 0, a 3-byte
		// length with only its low byte set, type 19 and stream id 0. Only the low length byte is
		// written, so a body must stay under 256 bytes. It must also fit one chunk: the change
		// message is 6+12+5+15 = 38 bytes, under the default chunk size of 128.
		rtmp.write(new byte[]{3, 0, 0, 0, 0, 0, (byte)bytes.size(), 19, 0, 0, 0, 0});
		rtmp.write(bytes.toByteArray());
	}

	@Test
	public void useAndChangeJoinTheClientAndSetTheSlot() throws Exception
	{
		// Array.get on a new one-element array of the return type yields that primitive's default
		// (0, false), which avoids a null unboxing failure for primitive returns.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IVHost.class}, (proxy, method, args) -> {
			if (method.getName().equals("getApplicationLock"))
				return new WMSReentrantReadWriteLock();
			Class<?> type = method.getReturnType();
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		});
		// connect's own setup, past its licence check: the application instance joined to the client
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("");
		Client client = new Client(vhost, 7);
		client.init(appInstance);

		ByteArrayOutputStream change = new ByteArrayOutputStream();
		DataOutputStream changeOut = new DataOutputStream(change);
		changeOut.writeUTF("topic");
		// 2 is the AMF0 string marker. writeUTF's 2-byte length plus ASCII bytes matches the AMF0
		// string body for "hello".
		changeOut.writeByte(2);
		changeOut.writeUTF("hello");
		ByteArrayOutputStream rtmp = new ByteArrayOutputStream();
		// Event 1 (use) comes first so the client has joined before event 3 (change) sets "topic"
		// to "hello". Both events travel in one buffer.
		message(new DataOutputStream(rtmp), "chat", 1, new byte[0]);
		message(new DataOutputStream(rtmp), "chat", 3, change.toByteArray());
		ClientWorker.processNextReq(vhost, client, ByteBuffer.wrap(rtmp.toByteArray()), 0, rtmp.size());

		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("chat");
		assertTrue(so.isClient(client));
		assertEquals("hello", so.getProperty("topic").getValue());
	}
}
