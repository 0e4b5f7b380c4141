package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;

/**
 * TEA - Tiny Encryption Algorithm.
 * <p>
 * Encrypts text with TEA and encodes the result as a hex string; {@link #decrypt(String, String)} reverses it.
 * </p>
 */
public class TEA {
	
	/**
	 * Encrypt and convert new String to Hex String.
	 * 
	 * @param t Text to be encrypted
	 * @param n Encryption key
	 * @return Encrypted string in Hex.
	 */
	public static String encrypt (String t, String n){
		int[] v = bytesToInts(stringToBytes(t));
		
		String kS = n.length() > 16 ? n.substring(0, 16) : n;
		int[] k = bytesToInts(stringToBytes(kS));
		
		// copy into a 4 int (16 byte) key, zero padded
		int[] newK = new int[4];
		for (int i = 0; i < newK.length; i++)
		{
			if (i < k.length)
				newK[i] = k[i];
			else
				newK[i] = 0;
		}
		k = newK;

		int n2 = v.length;
		if (n2 == 0) return "";
		// the algorithm needs at least two ints, pad with a zero
		if (n2 == 1) {
			v = new int[] { v[0], 0 };
			n2 = 2;
		}
		
		int z = v[n2 - 1], y = v[0], delta = 0x9E3779B9, sum = 0, e;
		int p, q = (int)Math.floor(6 + 52 / n2);
		while (q-- > 0) {
			sum += delta;
			e = sum >>> 2 & 3;
			
			for (p = 0; p < n2 - 1; p++) {
				y = v[p + 1];
				int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z));
				z = v[p] += mx;
			}
			y = v[0];
			int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z));
			z = v[n2 - 1] += mx;
		}
		
		return bytesToHex(intsToBytes(v));
	}			

	/**
	 * Decrypt Hex String into a new String. 
	 * 
	 * @param t Hex String to be decrypted
	 * @param n Encryption key that was used in {@link #encrypt(String, String)} to encrypt original data.	
	 * @return Original String.
	 */
	public static String decrypt (String t, String n){
		int[] v = bytesToInts(hexToBytes(t));
		
		String kS = (n.length() > 16 ? n.substring(0, 16) : n);
		int[] k = bytesToInts(stringToBytes(kS));
		
		// copy into a 4 int (16 byte) key, zero padded
		int[] newK = new int[4];
		for (int i = 0; i < newK.length; i++)
		{
			if (i < k.length)
				newK[i] = k[i];
			else
				newK[i] = 0;
		}
		k = newK;

		int n2 = v.length;
		if (n2 == 0) return "";
		
		int z = v[n2 - 1], y = v[0], delta = 0x9E3779B9, sum = 0, e;
		int p, q = (int)Math.floor(6 + 52 / n2);
		sum = q * delta;
		while (sum != 0) {
			e = sum >>> 2 & 3;
			for (p = n2 - 1; p > 0; p--) {
				z = v[p - 1];
				int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z));
				y = v[p] -= mx;
			}
			z = v[n2 - 1];
			int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z));
			y = v[0] -= mx;
			sum -= delta;
		}
		return bytesToString(intsToBytes(v));
	}			
	
	private static int[] bytesToInts(byte[] b)
	{
		int n = (int)Math.ceil(b.length/4.0);
		int[] c = new int[n];
		for (int i = 0; i < c.length; i++)
		{
			c[i] = 0;
			if (((i << 2) + 3) < b.length)
				c[i] |= (b[(i << 2) + 3] & 0xFF);
			c[i] <<= 8;
			if (((i << 2) + 2) < b.length)
				c[i] |= (b[(i << 2) + 2] & 0xFF);
			c[i] <<= 8;
			if (((i << 2) + 1) < b.length)
				c[i] |= (b[(i << 2) + 1] & 0xFF);
			c[i] <<= 8;
			c[i] |= (b[(i << 2)] & 0xFF);
		}
		return c;
	}
	
	private static byte[] intsToBytes(int[] c)
	{
		byte[] b = new byte[c.length << 2];
		for (int i = 0; i < c.length; i++)
		{
			b[(i << 2) + 0] = (byte)(c[i] & 0xFF);
			b[(i << 2) + 1] = (byte)((c[i] >> 8) & 0xFF);
			b[(i << 2) + 2] = (byte)((c[i] >> 16) & 0xFF);
			b[(i << 2) + 3] = (byte)((c[i] >> 24) & 0xFF);
		}
		return b;
	}

	/**
	 * Convert bytes to hexadecimal String.
	 * 
	 * @param b bytes array.
	 * @return Hex value of the bytes array
	 */
	private static String bytesToHex(byte[] b)
	{
		String h = "";
		for (int i = 0; i < b.length; i++)
		{
			String s = Integer.toHexString(b[i] & 0xFF);
			if (s.length() < 2)
				s = "0" + s;
			h += s;
		}
		return h;
	}

	/**
	 * Convert Hex String to bytes array.
	 * 
	 * @param s Hex String.
	 * @return bytes array value of the original String.
	 */
	private static byte[] hexToBytes(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < s.length() / 2; i++)
		{
			b[i] = (byte)(Integer.parseInt(s.substring((i << 1), (i << 1) + 2), 16) & 0xFF);
		}
		return b;
	}
	
	/**
	 * Convert bytes to string.
	 * 
	 * @param b bytes array.
	 * @return String value of the passed in bytes array.
	 */
	private static String bytesToString(byte[] b)
	{
		String s = null;
		try
		{
			s = new String(b, Base64.replace(891 / 203, ""));
			s = s.trim();
		}
		catch (Exception e)
		{
		}
		return s;
	}

	/**
	 * Convert String to bytes array.
	 * 
	 * @param s String.
	 * @return bytes array value of the original String.
	 */
	private static byte[] stringToBytes(String s)
	{
		try
		{
			return s.getBytes(Base64.replace(1120 / 165, ""));
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
