package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Builds one outgoing message and writes it as chunks. A message is raw, meaning its appended
 * bytes are written with no header, until a create, body or setBody call makes it framed.
 * getBodyBytes joins the AMF body, serialized with context 3 for type 17 and 0 otherwise, with any
 * appended bytes. write then sends a format-0 chunk header carrying timecode, length, type and
 * source id, followed by the body split into chunkSize pieces separated by format-3 headers.
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private int type = 20;
	private int src = 0;
	private long timecode = 0;
	/**
	 * Defaults to 3. Ids below 64 fit in a one-byte basic header.
	 */
	private int chunkStreamId = 3;
	private int objectEncoding = 0;
	private boolean forceAMF0 = false;
	/**
	 * Stays true for an instance that only gets addBytes, whose bytes are then written without any
	 * header.
	 */
	private boolean raw = true;
	private AMFDataList body = null;
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public ResponseFunction(IClient client)
	{
		// Object encoding is read only from a Client. Other IClient types get 0, which keeps
		// command messages at type 20.
		this.objectEncoding = client instanceof Client ? ((Client)client).getObjectEncoding() : 0;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		if (amfObj != null)
			this.chunkStreamId = amfObj.getId();
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.objectEncoding = netConnection.getObjectEncoding();
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
	}

	private final AMFDataList ensureBody()
	{
		raw = false;
		if (body == null)
			body = new AMFDataList();
		return body;
	}

	public void createDefaultMessage(String name, double callId)
	{
		// Encoding 3 picks type 17 unless forceAMF0 is set. The body is name, call id as a number,
		// then an empty item.
		type = objectEncoding == 3 && !forceAMF0 ? 17 : 20;
		raw = false;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int callId)
	{
		createDefaultMessage(name, (double)callId);
	}

	public void createPlayStatusMessage(String name)
	{
		type = 18;
		raw = false;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	public void createSOMessage(byte[] data, int objectEncoding)
	{
		// Uses the encoding passed in, not the instance's own: 3 gives type 16 and anything else
		// 19. Bytes are appended, so repeated calls concatenate.
		type = objectEncoding == 3 ? 16 : 19;
		raw = false;
		addBytes(data);
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		// Reads through a duplicate so the caller's buffer position is left unchanged. The message
		// type is not changed.
		byte[] buf = new byte[data.remaining()];
		data.duplicate().get(buf);
		raw = false;
		addBytes(buf);
	}

	public void addBody(AMFData data)
	{
		ensureBody().add(data);
	}

	public void setBody(int index, AMFDataObj data)
	{
		AMFDataList list = ensureBody();
		// Pads with empty items until index is valid, then replaces the item there. Example: an
		// empty body with index 2 adds three items and sets the third.
		while (list.size() <= index)
			list.add(new AMFDataItem());
		list.set(index, data);
	}

	public void addBytes(byte[] data)
	{
		bytes.write(data, 0, data.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
		// Downgrades an already chosen type 17 to 20. A later createDefaultMessage honours the
		// flag as well.
		if (forceAMF0 && type == 17)
			type = 20;
	}

	public void setRetAMFNumber(int chunkStreamId)
	{
		this.chunkStreamId = chunkStreamId;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getBodyBytes()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (body != null)
		{
			// Types 17 and 15 get a leading 0 byte, the same byte RequestFunction skips when
			// parsing these types.
			if (type == 17 || type == 15)
				out.write(0);
			byte[] data = body.serialize(AMFData.createContextSerialize(type == 17 ? 3 : 0));
			out.write(data, 0, data.length);
		}
		byte[] rawBytes = bytes.toByteArray();
		out.write(rawBytes, 0, rawBytes.length);
		return out.toByteArray();
	}

	private final int writeBasicHeader(OutputStream out, int format) throws java.io.IOException
	{
		// Ids 0 to 63 share one byte, with the format in the top 2 bits. Larger ids write 0 there
		// and id-64 in a second byte, covering ids up to 319. Example: id 3 with format 3 gives
		// 0xC3.
		if (chunkStreamId < 64)
		{
			out.write((format << 6) | chunkStreamId);
			return 1;
		}
		out.write(format << 6);
		out.write(chunkStreamId - 64);
		return 2;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	public int write(OutputStream out, boolean fullHeader, int chunkSize)
	{
		int total = 0;
		try
		{
			byte[] data = getBodyBytes();
			if (raw)
			{
				// Raw output has no header and ignores chunkSize.
				out.write(data);
				return data.length;
			}
			// Timecodes of 0xffffff or more put 0xffffff in the 3-byte field and the full value in
			// 4 extra bytes, which are repeated after every continuation header.
			boolean extended = timecode >= 0xffffff;
			long tc = extended ? 0xffffff : timecode;

			total += writeBasicHeader(out, 0);
			// Eleven bytes: 3 timecode, 3 body length (so the body must fit 24 bits), 1 type, then
			// the 4-byte source id with the lowest byte first, unlike the other fields.
			byte[] header = new byte[11];
			header[0] = (byte)(tc >> 16);
			header[1] = (byte)(tc >> 8);
			header[2] = (byte)tc;
			header[3] = (byte)(data.length >> 16);
			header[4] = (byte)(data.length >> 8);
			header[5] = (byte)data.length;
			header[6] = (byte)type;
			header[7] = (byte)src;
			header[8] = (byte)(src >> 8);
			header[9] = (byte)(src >> 16);
			header[10] = (byte)(src >> 24);
			out.write(header);
			total += header.length;

			byte[] extendedBytes = new byte[]{(byte)(timecode >> 24), (byte)(timecode >> 16), (byte)(timecode >> 8), (byte)timecode};
			if (extended)
			{
				out.write(extendedBytes);
				total += 4;
			}

			// A chunk size of zero or less falls back to 128.
			if (chunkSize <= 0)
				chunkSize = 128;
			int pos = 0;
			// At least one piece is written, so an empty body still sends its header, and
			// continuation headers go only between pieces. Example: 300 bytes at 128 give pieces
			// of 128, 128 and 44, for a total of 1 + 11 + 300 + 2 = 314 when the id is below 64.
			while (true)
			{
				int len = Math.min(chunkSize, data.length - pos);
				out.write(data, pos, len);
				total += len;
				pos += len;
				if (pos >= data.length)
					break;
				total += writeBasicHeader(out, 3);
				if (extended)
				{
					out.write(extendedBytes);
					total += 4;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		// After an exception this is only the partial count, and the error is logged, not thrown.
		return total;
	}
}
