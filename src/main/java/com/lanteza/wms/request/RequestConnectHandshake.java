/*
 * Builds and checks 1536-byte RTMP handshake blocks. A block carries a 32-byte HMAC-SHA256 digest
 * at a position derived from four of its own bytes. calculateDigest MACs every byte except that
 * slot, and isDigestValid recomputes it to find which of two layouts the peer used. The static
 * client blocks are built once at class load, while a server reply is keyed by the digest found in
 * the client's block. WOWZ variants carry a marker and version instead of a digest.
 */
package com.lanteza.wms.request;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	private static final byte[] CLIENT_KEY = BufferUtils.decodeHexString("47656e75696e652041646f626520466c61736820506c6179657220303031f0eec24a8068bee82e00d0d1029e7e576eec5d2d29806fab93b8e636cfeb31ae");
	private static final byte[] SERVER_KEY = BufferUtils.decodeHexString("47656e75696e652041646f626520466c617368204d656469612053657276657220303031f0eec24a8068bee82e00d0d1029e7e576eec5d2d29806fab93b8e636cfeb31ae");
	/**
	 * Only the first 30 or 36 key bytes key the digest written into or checked in a block. The
	 * full SERVER_KEY keys the server reply derivation.
	 */
	private static final int CLIENT_KEY_SHORT = 30;
	private static final int SERVER_KEY_SHORT = 36;

	public static Object rtmpTransportSecureHandshakeProvider = null;

	/**
	 * Built once with random content, so every connection using one of these constants sends the
	 * same block.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_SHORT, 0);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createHandshake(new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_SHORT, 1);
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(new byte[]{10, 0, 32, 18}, CLIENT_KEY, CLIENT_KEY_SHORT, 0);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createHandshake(new byte[]{10, 0, 32, 18}, CLIENT_KEY, CLIENT_KEY_SHORT, 1);

	private static final byte[] createHandshake(byte[] version, byte[] key, int keyLen, int wowzVersion)
	{
		byte[] handshake = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(handshake);
		// The first 4 bytes are zeroed, and bytes 4 to 7 take the given version bytes.
		Arrays.fill(handshake, 0, 4, (byte)0);
		System.arraycopy(version, 0, handshake, 4, 4);
		// A WOWZ block gets the marker and version at 8 to 12 and no digest.
		if (wowzVersion > 0)
		{
			WOWZUtils.setWOWZVersion(handshake, 0, wowzVersion);
			return handshake;
		}
		int digestPos = getDigestOffset(handshake, 0, 1);
		byte[] digest = calculateDigest(handshake, 0, digestPos, key, keyLen);
		System.arraycopy(digest, 0, handshake, digestPos, DIGEST_SIZE);
		return handshake;
	}

	private static final int getDigestOffset(byte[] buf, int offset, int scheme)
	{
		// Scheme 1 sums the bytes at 8 to 11, and any other scheme sums those at 772 to 775. The
		// digest then starts at base + 4 + sum % 728, which falls in 12 to 739 or 776 to 1503, so
		// the 32 bytes always fit. Example: bytes 1, 2, 3, 4 at base 8 give 10 + 12 = 22.
		int base = scheme == 1 ? 8 : 772;
		int sum = (buf[offset + base] & 0xff) + (buf[offset + base + 1] & 0xff) + (buf[offset + base + 2] & 0xff) + (buf[offset + base + 3] & 0xff);
		return (sum % 728) + base + 4;
	}

	/**
	 * After logging, 32 zero bytes are returned if the MAC cannot be created, so callers always
	 * get a digest-sized array.
	 */
	private static final byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmacSHA256: " + e.toString());
		}
		return new byte[DIGEST_SIZE];
	}

	/**
	 * Joins the bytes before and after the 32-byte digest slot into one 1504-byte message and MACs
	 * it, so the digest never covers itself.
	 */
	private static final byte[] calculateDigest(byte[] buf, int offset, int digestPos, byte[] key, int keyLen)
	{
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(buf, offset, message, 0, digestPos);
		System.arraycopy(buf, offset + digestPos + DIGEST_SIZE, message, digestPos, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
		return hmacSHA256(key, keyLen, message, 0, message.length);
	}

	/**
	 * Recomputes the digest with the short client key at the position the scheme gives, and
	 * compares it byte by byte with what the block holds.
	 */
	private static final boolean isDigestValid(byte[] buf, int offset, int scheme)
	{
		int digestPos = getDigestOffset(buf, offset, scheme);
		byte[] digest = calculateDigest(buf, offset, digestPos, CLIENT_KEY, CLIENT_KEY_SHORT);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != buf[offset + digestPos + i])
				return false;
		}
		return true;
	}

	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		// Type 6 is echoed back. Every other type gets 3.
		return clientHandshakeType == 6 ? (byte)6 : (byte)3;
	}

	/**
	 * Tries scheme 1 first, then scheme 2. Returns 0 when neither digest matches.
	 */
	public static int getClientHandshakeLocation(byte[] buf, int offset)
	{
		if (isDigestValid(buf, offset, 1))
			return 1;
		if (isDigestValid(buf, offset, 2))
			return 2;
		return 0;
	}

	public static byte[] generateServerHandshake(byte[] buf, int offset, int clientHandshakeLocation, boolean encrypted)
	{
		// With no valid digest, the client's block is sent back unchanged.
		if (clientHandshakeLocation == 0)
			return Arrays.copyOfRange(buf, offset, offset + HANDSHAKE_SIZE);

		int digestPos = getDigestOffset(buf, offset, clientHandshakeLocation);
		// The reply key is the HMAC of the client's 32-byte digest under the full server key. The
		// reply is random bytes whose last 32 are the HMAC of the first 1504 under that key.
		byte[] key = hmacSHA256(SERVER_KEY, SERVER_KEY.length, buf, offset + digestPos, DIGEST_SIZE);

		byte[] handshake = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(handshake);
		byte[] digest = hmacSHA256(key, key.length, handshake, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, handshake, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return handshake;
	}

	public static byte[] generateServerHandshake(Client client, byte[] buf, int offset, int clientHandshakeLocation, boolean encrypted)
	{
		// Builds a new digest-bearing block from fixed version bytes and the short server key. The
		// client, buffer and flags passed in do not affect it.
		return createHandshake(new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_SHORT, 0);
	}

	public static byte[] generateClientHandshake(byte[] buf, int offset)
	{
		// Copies the 1536 bytes at offset unchanged.
		return Arrays.copyOfRange(buf, offset, offset + HANDSHAKE_SIZE);
	}

	public static byte[] generateWOWZClientHandshake(byte[] buf, int offset)
	{
		// Copies the 1536 bytes at offset unchanged.
		return Arrays.copyOfRange(buf, offset, offset + HANDSHAKE_SIZE);
	}
}
