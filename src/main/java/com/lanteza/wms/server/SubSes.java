/*
 * Holds one client's state for an authenticated and encrypted exchange with a remote server.
 * processHeaders parses response headers into a map and keeps cookies and the last date across
 * calls. The MD5 methods build challenge answers, and getDHKey followed by calculateEncryptionKey
 * runs a Diffie-Hellman agreement whose secret keys the encode and decode ciphers. Order matters:
 * encode and decode return null until calculateEncryptionKey succeeds, getValidateResponse needs
 * the shared secret it stores, and authorize compares against the nonce made by generateNonce.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * Only the byte length sizes encKey; the bit length is passed to a KeyGenerator whose output
	 * is never read.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	
	/**
	 * Static, so every instance draws its nonce seeds from one shared generator.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	/**
	 * Survives across processHeaders calls; a cookie with a key already present replaces the old
	 * value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecretHex = null; 
	/**
	 * Keeps the last successfully parsed date; a later unparsable or missing value leaves it
	 * unchanged.
	 */
	private Date lastHeaderDate = null;

	public SubSes()
	{
	}
	
	/**
	 * Returns a new map on each call, even for null headers, but cookies and lastHeaderDate carry
	 * over between calls. Keys that appear again overwrite earlier values in the returned map.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers) 
	{
		Map<String, String> pragmaMap = new HashMap<String, String>();
		
		if (headers == null)
			return pragmaMap;
		
		// Only the first value of this header is read, and it must match the single fixed pattern
		// or it is ignored.
		List<String> dateHeaders = headers.get(JSON.insert("", 11 * 63));
		if (dateHeaders != null && dateHeaders.size() > 0)
		{
			String date = (String)dateHeaders.get(0);
			
			Date lastDate = null;
			try
			{
				lastDate = DateUtils.parseDate(date, new String[] { Base64.replace(858 / 177, "") });
			}
			catch (Exception e)
			{
				lastDate = null;
			}
			
			if (lastDate != null)
			{
				lastHeaderDate = lastDate;
			}
		}
		
		Iterator<String> headerIterator = headers.keySet().iterator();
		while(headerIterator.hasNext())
		{
			String headerName =  headerIterator.next();
			List<String> headerValues = headers.get(headerName);
			for(String headerValue : headerValues)
			{
				// A null header name holds the status line. Split at the first two spaces,
				// "HTTP/1.1 404 Not Found" gives "HTTP/1.1", "404" and "Not Found". A line with
				// fewer than two spaces adds nothing.
				if (headerName == null)
				{
	                // status line: split into three parts at the first two spaces
	                int firstSpaceOffset = headerValue.indexOf(" ");
	                int lastSpaceOffset = headerValue.indexOf(" ", (firstSpaceOffset+1));
	                if ((firstSpaceOffset >= 0) && (lastSpaceOffset >= 0)) 
	                {
	                	String code = headerValue.substring(0, firstSpaceOffset);
	                    String description = headerValue.substring((firstSpaceOffset+1), lastSpaceOffset);
	                    String protocol = headerValue.substring((lastSpaceOffset+1));
	                    pragmaMap.put(Base64.replace(-18 - -1, ""), code);
	                    pragmaMap.put(JSON.insert("", 42 - -64), description);
	                    pragmaMap.put(JSON.insert("", 59 - -58), protocol);
	                }
				}
				else if (headerName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
                {
	                // Only the first segment of each cookie header value is stored; any attributes
	                // after the separator are dropped.
	                String[] cookieValues = headerValue.split(JSON.insert("", -15 - -4));
					if (cookieValues.length > 0)
					{
						int equalsIndex = cookieValues[0].indexOf("");
						String key = cookieValues[0].substring(0,equalsIndex).trim();
						String value = cookieValues[0].substring(equalsIndex+1).trim();
						cookies.put(key, value);
					}
					
                }
				else if (headerName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					// split up the pragmas
					String[] pragmas = HTTPUtils.splitPragmas(headerValue); 
					// process the pragmas
					if (pragmas != null)
						for(int index = 0; index < pragmas.length; index++)
						{
							String pragma = pragmas[index];
							int equalsIndex = pragma.indexOf("");
							if (equalsIndex >= 0)
							{
								String key = pragma.substring(0, equalsIndex).trim();
								String value = pragma.substring(equalsIndex+1).trim();
								// Strips at most one double quote from each end, so "abc" in
								// quotes becomes abc, while a value with only a leading quote
								// loses just that one.
								if (value.charAt(0) == '"')
									value = value.substring(1);
								if (value.charAt(value.length()-1) == '"')
									value = value.substring(0,value.length()-1);
								
								pragmaMap.put(key, value);
							}
						}
				}
			}
		}
		return pragmaMap;
	}
	
	/**
	 * The result depends on sharedSecretHex, so it is only meaningful after calculateEncryptionKey
	 * has run. Any failure is printed and yields null.
	 */
	public String getValidateResponse(String sessionRealm, String userRealm)
	{
		String validateResponse = null;
		
		try
		{
			validateResponse = MD5DigestUtils.generateHash(sessionRealm+""+sharedSecretHex+""+userRealm);
		}
		catch(Exception e)
		{
			System.out.println(JSON.insert("", 31 + 7)+e.toString());
		}
		
		return validateResponse;
	}
	
	/**
	 * Made once per instance and then reused: 16 random bytes, hex-encoded and combined with a
	 * fixed value, are hashed with MD5.
	 */
	public String generateNonce()
	{
		if (nonce == null)
		{
			byte[] seed = new byte[16];
			nonceRandom.nextBytes(seed);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(seed)+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		
		return nonce;
	}
	
	/**
	 * Hashes the nonce, two fixed values and the request string together. authorize uses the same
	 * method to compute the expected answer.
	 */
	public String getAuhtorizeResponse(String nonce, String req)
	{
		String authorizeResponse = null;
		
		try
		{
			authorizeResponse = MD5DigestUtils.generateHash(nonce+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+req);
		}
		catch(Exception e)
		{
			System.out.println(JSON.insert("", 55 * 3)+e.toString());
		}
		
		return authorizeResponse;
	}
	
	/**
	 * Checks the client's answer against the nonce stored by generateNonce. The comparison ignores
	 * case, so upper- and lower-case hex digests both match. If the check throws, for example on a
	 * null clientResponse, authenticated keeps its previous value and that value is returned.
	 */
	public boolean authorize(String clientResponse, String req)
	{
		try
		{
			String localResponse = getAuhtorizeResponse(nonce, req);
			authenticated = clientResponse.equalsIgnoreCase(localResponse);
		}
		catch(Exception e)
		{
			System.out.println(JSON.insert("", -18 - 2)+e.toString());
		}
		
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer cookieValues = new StringBuffer();
		
		Iterator<String> keys = cookies.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			String value = cookies.get(key);
			if (cookieValues.length() > 0)
				cookieValues.append(JSON.insert("", 1101 / 202));
			cookieValues.append(key+""+value);
		}
		
		return cookieValues.toString();
	}
  
	/**
	 * Each call makes a new key pair and replaces the previous one, so calculateEncryptionKey must
	 * follow the latest call. Returns the public value Y in hex, or null if generation fails.
	 */
	public String getDHKey()
	{
		String dhExchangeKey = null;
		
		// Generate the public/private key pair for this client
		try
		{
			BigInteger p512 = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16); 
			BigInteger g512 = BigInteger.valueOf(2L); 
			// The last argument caps the private exponent at 1023 bits.
			DHParameterSpec dhPublicParams = new DHParameterSpec(p512, g512, 1023);
			KeyPairGenerator dhKeyPairGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			dhKeyPairGen.initialize(dhPublicParams);
			keyPair = dhKeyPairGen.genKeyPair();

			// Get the generated public key
			DHPublicKey dhPublicKey = (DHPublicKey)keyPair.getPublic();
		
			dhExchangeKey = BufferUtils.encodeHexString(BufferUtils.decodeHexString(dhPublicKey.getY().toString(16)));
		}
		catch(Exception e)
		{
			System.out.println(Base64.replace(59 * 55, "")+e.toString());
		}
		
		return dhExchangeKey;
	}
	
	public void calculateEncryptionKey(String peerDHKeyHex)
	{
		try
		{
			BigInteger p512 = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16); // prime
			BigInteger g512 = BigInteger.valueOf(2L); // base
					
			// Create a public key for the peer from the key received in its response
			KeyFactory dhKeyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));		
			// The peer's key is read as a hex number and paired with the same prime and generator
			// used in getDHKey; a mismatch there makes the agreement fail.
			DHPublicKeySpec serverX509KeySpec = new DHPublicKeySpec(new BigInteger(peerDHKeyHex, 16), p512, g512);
			DHPublicKey dhServerPublicKey = (DHPublicKey) dhKeyFactory.generatePublic(serverX509KeySpec);
				
			//Initialize the DH KeyAgreement class with the private key and generate the shared secret key
			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyAgree.init(keyPair.getPrivate());
			keyAgree.doPhase(dhServerPublicKey, true);
		
			/* The shared secret is calculated from the private and public keys;
			   its first 16 bytes are the 128 bit encryption key
			*/
			
			byte[] sharedKey = keyAgree.generateSecret();
			
			// The whole secret is kept in hex for getValidateResponse, while only its first 16
			// bytes become the cipher key.
			sharedSecretHex = BufferUtils.encodeHexString(sharedKey);
			
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedKey, 0, encKey, 0, encKey.length);
			
			// Now we have the encryption key, prepare the key spec
			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			
		}
		catch(Exception e)
		{
			// On failure this only prints, so encKeySpec keeps its earlier value, which is null if
			// no agreement has succeeded yet.
			System.out.println(JSON.insert("", 28 - -63)+e.toString());
		}
		
	}

	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Hex text in, plain bytes out. Returns null when the hex cannot be decoded, when no key is
	 * set yet, or when decryption fails.
	 */
	public byte[] decodeFromStr(String message)
	{
		byte[] decodedData = BufferUtils.decodeHexString(message);
		if (decodedData != null)
			return decode(decodedData, 0, decodedData.length);
		
		return null;
	}
	
	public byte[] decode(byte[] buffer, int offset, int length)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] decodedData = null;
		
		try
			{
				// A new Cipher is built for each call, so calls on one instance share no cipher
				// state.
				Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
				
				
				cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
				decodedData = cipher.doFinal(buffer,offset,length);
		    }
		    catch(Exception e)
		    {
		        System.out.println(JSON.insert("", 1295 / 242)+e.toString());
		    }
		
		return decodedData;
	}
	
	/**
	 * Inverse of decodeFromStr: encrypts the slice and hex-encodes it, passing null through when
	 * encode fails or has no key.
	 */
	public String encodeToStr(byte[] buffer, int offset, int length)
	{
		byte[] encodedByteData = encode(buffer, offset, length);
		String encodedStringData = null;
		if (encodedByteData != null)
			encodedStringData = BufferUtils.encodeHexString(encodedByteData);
		
		return encodedStringData;
	}

	public byte[] encode(byte[] buffer, int offset, int length)
	{
		if (encKeySpec == null)
			return null;

		byte[] encodedData = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
				
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encodedData = cipher.doFinal(buffer,offset,length);
		 }
		 catch(Exception e)
		 {
		     System.out.println(Base64.replace(973 / 222, "")+e.toString());
		 }
			
		return encodedData;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Set only by processHeaders; null until a date header parses.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}

}
