/*
 * Holds the state shared while writing one AMF stream: the current and target encodings, plus
 * tables that turn repeated objects and strings into back-references.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity, so only the same instance becomes a reference; equal but distinct objects
	 * are written in full.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * The first call for an object records it at the next index and returns -1, so callers call it
	 * once and then write the full body.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream dos, String str) throws IOException
	{
		// Empty strings go out as 0x01 and are never tabled, which matches the reader.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(dos);
			return;
		}

		Integer ref = strings.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(dos, ref.intValue() << 1);
			return;
		}

		strings.put(str, Integer.valueOf(strings.size()));
		byte[] strBytes = str.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not chars; a two-char string of three bytes gets (3 << 1)
		// | 0x01 = 7.
		AMF3Utils.serializeInt(dos, (strBytes.length << 1) | 0x01);
		dos.write(strBytes);
	}
}
