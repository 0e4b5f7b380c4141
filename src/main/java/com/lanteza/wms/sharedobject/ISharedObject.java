/*
 * Contract for one named shared object that holds named slots of AMF values, a list of subscribed
 * clients and an object-wide version number. Values arrive either through typed setProperty
 * overloads or through client-attributed setSlotValue calls. Messages go out through send and
 * sendInternal. Storage directory, flush and load cover persistence. setParent links the object
 * back to the ISharedObjects collection that holds it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();
	public void clear();
	/**
	 * Each entry is a SharedObjectClient, which pairs the IClient with its own version; that
	 * version starts at -1 until setVersion is called.
	 */
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void acquire();
	public void release();
	public boolean isPersistent();
	public int getVersion();
	public void setVersion(int version);
	public void deleteSlot(String slotName);
	public void deleteSlot(IClient client, String slotname);
	/**
	 * Returns the slot value as AMFData; the setProperty overloads below accept plain Java values
	 * or AMFData for the same slot names.
	 */
	public AMFData getProperty(String slotName);
	public void setProperty(String slotname, boolean value);
	public void setProperty(String slotname, Date value);
	public void setProperty(String slotname, double value);
	public void setProperty(String slotname, long value);
	public void setProperty(String slotname, int value);
	public void setProperty(String slotname, String value);
	public void setProperty(String slotname, AMFData data);
	/**
	 * The overloads take the value either already decoded as AMFData or as serialized bytes,
	 * optionally with both forms, and optionally with an AMFDataContextDeserialize context for
	 * decoding the bytes.
	 */
	public void setSlotValue(IClient client, String slotname, AMFData data);
	public void setSlotValue(IClient client, String slotname, byte[] bytes);
	public void setSlotValue(IClient client, String slotname, byte[] bytes, AMFDataContextDeserialize deserializeOther);
	public void setSlotValue(IClient client, String slotname, byte[] bytes, AMFData data);
	public void setSlotValue(IClient client, String slotname, byte[] bytes, AMFData data, AMFDataContextDeserialize deserializeOther);
	/**
	 * Both error writers target one client and take a resync flag plus an error message; the
	 * set-value form also names a client method.
	 */
	public void writeSetValueError(IClient client, String name, boolean resync, String clientMethod, String errorMsg);
	public void writeDeleteError(IClient client, String name, boolean resync, String slotName, String errorMsg);
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	public void send(String handler, Object ... parameters);
	public void send(String handler);
	public void sendInternal(String handler, AMFData[] params);
	/**
	 * The encoded variants take parameters already serialized as bytes for one client, while the
	 * AMFData[] form has no client argument.
	 */
	public void sendInternal(IClient client, String handler, byte[] paramsEncoded);
	public void sendInternal(IClient client, String handler, byte[] paramsEncoded, AMFDataContextDeserialize deserializeOther);
	public String getStorageDir();
	public void setStorageDir(String d);
	public void flush();
	public void load();
	public void close();
	public void lock();
	public void unlock();
	public void setParent(ISharedObjects parent);
	public ISharedObjects getParent();
}

