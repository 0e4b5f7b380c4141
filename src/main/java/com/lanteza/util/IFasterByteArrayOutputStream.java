/*
 * Abstract OutputStream base for segmented byte collectors, carrying a protocol number and a
 * session reference alongside the bytes. The static accessors take any OutputStream: for other
 * stream types the getters return 0 or null and the setters do nothing, so callers need not check
 * the type first.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * 0 until set through setProtocol.
	 */
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	public static int getProtocol(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).protocol;
		return 0;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).wowzSession;
		return null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	public abstract int write(byte[] buf, int off, int len, int streamOffset, int chunkBreak, int debugLevel);

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();
}
