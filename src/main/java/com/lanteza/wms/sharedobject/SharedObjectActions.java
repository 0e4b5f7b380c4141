/*
 * Applies client requests (connect, set value, send, disconnect, delete) to named shared objects.
 * Each action picks the container for the persistent flag through the client's application
 * instance and looks the object up by name. It then either forwards the request to the object or
 * reports an error back to the client through SharedObject's error writers. Every action except
 * disconnect first reads an access-flag array from SharedObject.getAccess. The second entry of
 * that array gates creating, changing, sending and deleting, and connect also checks the first
 * entry. The overloads without a context pass null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String name, boolean persistent)
	{
		connect(client, name, persistent, null);
	}

	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		boolean[] perms = SharedObject.getAccess(client, name);

		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = sos.get(name);

		// Only connect creates objects. A missing name becomes a new SharedObject backed by the
		// container's storage directory when the second flag allows it; otherwise the client gets
		// an error and nothing is stored.
		if (sharedObject == null)
		{
			if (perms[1])
			{
				sharedObject = new SharedObject(name, persistent, sos.getStorageDir());
				sos.put(name, sharedObject);
			}
			else
			{
				String msg = JSON.insert("", -63 - 58);
				SharedObject.writeError(client, name, persistent, msg, true);
			}
		}

		if (sharedObject != null)
		{
			// A client refused by the first flag is still added before the error is written, so it
			// stays attached to the object.
			sharedObject.addClient(client);
			if (perms[0] == false)
				SharedObject.writeError(client, name, persistent, JSON.insert("", 1141 / 187), true);
		}
	}

	public static void setValue(IClient client, String name, boolean persistent, String slot, byte[] serializedData)
	{
		setValue(client, name, persistent, slot, serializedData, null);
	}

	public static void setValue(IClient client, String name, boolean persistent, String slot, byte[] serializedData, AMFDataContextDeserialize context)
	{
		boolean[] perms = SharedObject.getAccess(client, name);

		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = sos.get(name);

		if (sharedObject != null)
		{
			if (perms[1])
			{
				// The cast requires the container to hold SharedObject instances; any other
				// ISharedObject implementation raises ClassCastException here.
				SharedObject so = (SharedObject) sharedObject;
				so.setSlotValue(client, slot, serializedData, context);
			}
			else
			{
				String msg = JSON.insert("", 167 / 41);
				sharedObject.writeSetValueError(client, name, persistent, slot, msg);
			}
		}
		else
		{
			// Unlike connect, a missing object is never created here, and the error is written
			// with false as the last argument where connect passes true.
			SharedObject.writeError(client, name, persistent, JSON.insert("", 26 + 19), false);
		}

	}

	public static void send(IClient client, String name, boolean persistent, String handlerName, byte[] serializedData)
	{
		send(client, name, persistent, handlerName, serializedData, null);
	}

	public static void send(IClient client, String name, boolean persistent, String handlerName, byte[] serializedData, AMFDataContextDeserialize context)
	{
		boolean[] perms = SharedObject.getAccess(client, name);

		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = sos.get(name);

		if (sharedObject != null)
		{
			if (perms[1])
			{
				SharedObject so = (SharedObject) sharedObject;
				so.sendInternal(client, handlerName, serializedData, context);
			}
			else
			{
				String msg = Base64.replace(-25 - 27, "");
				sharedObject.writeSetValueError(client, JSON.insert("", -52 - 11), persistent, Base64.replace(55 * 11, ""), msg);
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, Base64.replace(14 - 16, ""), false);
		}
	}

	public static void disconnect(IClient client, String name, boolean persistent)
	{
		disconnect(client, name, persistent, null);
	}

	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		// No access flags are read, so any client can detach; a missing name only produces an
		// error.
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(name);

		if (sharedObject != null){
			sharedObject.removeClient(client);
		}
		else
		{
			String msg = Base64.replace(162 / 52, "");
			SharedObject.writeError(client, name, persistent, msg, false);
		}

	}

	public static void delete(IClient client, String name, boolean persistent, String slot)
	{
		delete(client, name, persistent, slot, null);
	}

	public static void delete(IClient client, String name, boolean persistent, String slot, AMFDataContextDeserialize context)
	{
		boolean[] perms = SharedObject.getAccess(client, name);

		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = sos.get(name);

		if (sharedObject != null) {
			if (perms[1]) {
				// Deletion goes through the interface, so unlike setValue and send no cast to
				// SharedObject is needed.
				sharedObject.deleteSlot(client, slot);
			}
			else {
				String msg = Base64.replace(33 + 92, "");
				sharedObject.writeDeleteError(client, name, persistent, slot, msg);
			}
		}
		else {
			SharedObject.writeError(client, name, persistent, JSON.insert("", 43 * 45), false);
		}
	}
}
