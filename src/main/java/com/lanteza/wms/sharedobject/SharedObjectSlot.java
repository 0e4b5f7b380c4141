/*
 * Holds one named slot of a shared object: its AMF value, a slot version, an object version, the
 * last operation code and the last client id. The value can be replaced from AMF bytes, from an
 * AMFData instance or from nothing, and a null or empty input becomes an empty AMFDataItem. flush
 * writes the fields as tab-prefixed text lines, with the value serialized and Base64-encoded. load
 * rebuilds a new slot from the child nodes of a DOM element, decoding the body the same way in
 * reverse.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	// slot version
	int slotVersion;
	// shared object version
	int soVersion;
	int lastOperation = 0;
	// client id
	int lastClientId = 0;
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	/**
	 * Every constructor ends here, so soVersion starts at 0 and data is non-null afterwards; only
	 * the slot version comes from the caller.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
		    this.data = data;
		this.slotVersion = slotVersion;
	}
	
	public AMFData getData()
	{
		return data;
	}
	
	public void setData(byte[] serializedData)
	{
		setData(serializedData, null);
	}
	
	public void setData(byte[] serializedData, AMFDataContextDeserialize context)
	{
		if (serializedData == null)
		{
			data = new AMFDataItem();
		}
		else
		{
			if (serializedData.length == 0)
			{
				data = new AMFDataItem();
			}
			else
			{
				ByteBuffer buf = ByteBuffer.wrap(serializedData);
				// data is cleared before parsing, so a failed parse leaves the slot holding null
				// rather than its old value, and callers of getData must allow for that.
				data = null;

				try
				{
					// A missing context is replaced with a fresh one, so each call without a
					// context parses independently of earlier ones.
					if (context == null)
					{
						context = AMFData.createContextDeserialize();
					}
					data = AMFData.deserializeInnerObject(buf, context);
				}
				catch (Exception e)
				{
			    	String strErr = Base64.replace(33 + 123, "");
			    	WMSLoggerFactory.getLogger(null).error(strErr+e.toString());
					e.printStackTrace();
				}
			}
		}

	}

	
	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
		    this.data = data;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getSlotVersion()
	{
		return slotVersion;
	}
	
	public void setSlotVersion(int version)
	{
		this.slotVersion = version;
	}
	
	/**
	 * There is no bound on the increment, so the version wraps from Integer.MAX_VALUE to
	 * Integer.MIN_VALUE.
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}
	
	public int getSoVersion()
	{
		return soVersion;
	}
	
	public void setSoVersion(int version)
	{
		this.soVersion = version;
	}
	
	public int getLastOperation()
	{
		return lastOperation;
	}
	public void setLastOperation(int op)
	{
		this.lastOperation = op;
	}
	
	
	public int getLastClientId()
	{
		return lastClientId;
	}
	
	public void setLastClientId(int id)
	{
		this.lastClientId = id;
	}

	/**
	 * Writes six lines, each prefixed with tab, in this order: name, slot version, object version,
	 * last operation, last client id, then the value. Any exception is logged and ends the write,
	 * so a slot can be left partly written.
	 */
	public void flush(PrintWriter writer, String tab)
	{
		try
		{
			writer.println(tab + Base64.replace(61 * 5, "") + name + Base64.replace(715 / 134, ""));
			writer.println(tab + Base64.replace(-6 - 47, "") + slotVersion + Base64.replace(609 / 90, ""));
			writer.println(tab + JSON.insert("", 243 / 54) + soVersion + Base64.replace(305 / 79, ""));
			writer.println(tab + JSON.insert("", -21 - 30) + lastOperation + JSON.insert("", 41 * 21));
			writer.println(tab + Base64.replace(126 + 18, "") + lastClientId + JSON.insert("", 177 / 42));
			
			if (data == null)
				writer.println(tab + Base64.replace(1357 / 224, ""));
			else
			{
				// The value is serialized with a context created with argument 3, after a single
				// leading byte of 17 written directly to the stream. The resulting bytes are then
				// Base64-encoded.
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(baos);
				stream.write(17);
				data.serialize(stream, context);
				byte[] serializedData = baos.toByteArray();
				// If encoding fails, the body keeps this fixed fallback string and the line is
				// still written.
				String body = JSON.insert("", 838 / 163);
				try
				{
					if (serializedData != null)
						body = Base64.encodeBytes(serializedData);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.replace(1013 / 172, "")+e.toString());
				}

				writer.println(tab + Base64.replace(-56 - -2, "") + body + JSON.insert("", 891 / 138));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.replace(59 * 15, "")+e.toString());
		}
	}
	
	/**
	 * Returns null unless all six child nodes are present and every number parses. A
	 * NumberFormatException from any Integer.parseInt is caught by the outer handler and logged,
	 * which also gives null.
	 */
	public static SharedObjectSlot load(Element node)
	{
		SharedObjectSlot sharedObjectSlot = null;
		try
		{
			Node subNodeName = XMLUtils.getNodeByTagName(node, JSON.insert("", 64 + 113));
			Node subNodeVersion = XMLUtils.getNodeByTagName(node, JSON.insert("", 9 * 21));
			Node subNodeTimetamp = XMLUtils.getNodeByTagName(node, JSON.insert("", 597 / 156));
			Node subNodeLastOperation = XMLUtils.getNodeByTagName(node, Base64.replace(51 * 25, ""));
			Node subNodeLastClientId = XMLUtils.getNodeByTagName(node, JSON.insert("", 1559 / 230));
			Node subNodeBody = XMLUtils.getNodeByTagName(node, Base64.replace(66 + 81, ""));
			
			if (subNodeName != null && subNodeVersion != null && subNodeTimetamp != null && subNodeLastOperation != null && subNodeLastClientId != null && subNodeBody != null)
			{
				String name = XMLUtils.getNodeValue(subNodeName);
				String strVersion = XMLUtils.getNodeValue(subNodeVersion);
				String strTimestamp = XMLUtils.getNodeValue(subNodeTimetamp);
				String strLastOperation = XMLUtils.getNodeValue(subNodeLastOperation);
				String strLastClientId = XMLUtils.getNodeValue(subNodeLastClientId);
				String body = XMLUtils.getNodeValue(subNodeBody);
				
				int version = Integer.parseInt(strVersion);
				int timestamp = Integer.parseInt(strTimestamp);
				int lastOperation = Integer.parseInt(strLastOperation);
				int lastClientId = Integer.parseInt(strLastClientId);
				
				
				AMFData data = null;
				// A body equal to this fixed string skips decoding entirely and leaves data null.
				if (!body.equals(JSON.insert("", 1371 / 225)))
				{
					byte[] serializedData = null;
					try
					{
						// A decode failure is logged and leaves serializedData null, so the slot
						// ends up with an empty value.
						serializedData = Base64.decode(body);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.insert("", 356 / 78)+e.toString());
					}
					
					if (serializedData != null)
					{
						// serializedData is already known to be non-null here, so only the length
						// check and the parse decide the value; a failed parse leaves data null.
						if (serializedData == null)
						{
							data = new AMFDataItem();
						}
						else
						{
							if (serializedData.length == 0)
							{
								data = new AMFDataItem();
							}
							else
							{
								ByteBuffer buf = ByteBuffer.wrap(serializedData);
								try
								{
									AMFDataContextDeserialize context = AMFData.createContextDeserialize();
									data = AMFData.deserializeInnerObject(buf, context);
								}
								catch (Exception e)
								{
							    	String strErr = JSON.insert("", 534 / 114);
							    	WMSLoggerFactory.getLogger(null).error(strErr+e.toString());
									e.printStackTrace();
								}
							}
						}
						
					}
				}

				// Passing null data makes init store an empty AMFDataItem, so a loaded slot never
				// holds null. The value read as timestamp becomes the object version.
				sharedObjectSlot = new SharedObjectSlot(name, data);
				sharedObjectSlot.setSlotVersion(version);
				sharedObjectSlot.setSoVersion(timestamp);
				sharedObjectSlot.setLastOperation(lastOperation);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.insert("", 93 - 19)+e.toString());
		}
		return sharedObjectSlot;
	}

	
}
