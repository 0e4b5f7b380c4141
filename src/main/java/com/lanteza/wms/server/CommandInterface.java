/*
 * Handles each request message arriving on a MINA session: when authentication is on, it checks
 * the request against the server's admin GUID, then dispatches it by its action query parameter to
 * a command from the shared command handler, and writes back a response. Authentication rebuilds a
 * signing string from the request line, date header, content length and GUID, digests it, and
 * compares that digest with the one in an auth header. It also derives a per-request key from the
 * GUID and digest, uses it to decrypt the request body, and stores it on the response so
 * messageReceived can encrypt the reply body before writing. The constructor reads the date
 * tolerance and the auth switch once from server properties.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {

	public final static String QUERY_ACTION = "";
	public final static String DATEFORMAT = "";
	/**
	 * Default for messageDateTolerance in milliseconds: 60 * 1000 = 60000, so a request date may
	 * differ from the server clock by up to one minute either way.
	 */
	public final static int MESSAGE_DATE_TOLERANCE = 60 * 1000;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Largest allowed gap in milliseconds between the server clock and the request's date header;
	 * zero or negative turns the check off in authenticateRequest.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived never calls authenticateRequest, so no key is set on the
	 * response and the reply body goes out exactly as the command wrote it.
	 */
	private boolean authEnabled = true;
	/**
	 * Built once with the GMT zone and default locale from SystemUtils and used only by
	 * getHTTPDate; httpDate and parseHTTPDate build their own formatters on each call.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.insert("", 592 / 96), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * The server must already supply its command handler and properties; the current field values
	 * are passed as the fallback argument when the two settings are read.
	 */
	public CommandInterface(IServer server) {
		this.server = server;
		commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties serverProps = this.server.getProperties();
		
		messageDateTolerance = serverProps.getPropertyInt(JSON.insert("", 1349 / 245), messageDateTolerance);
		authEnabled = serverProps.getPropertyBoolean(Base64.replace(162 / 35, ""), authEnabled);
	}

	public void sessionCreated(IoSession session) {
	}

	public void sessionOpened(IoSession session) {
		// Both-idle time of 10 * 1000 = 10000 ms; sessionIdle is empty, so reaching it does
		// nothing here.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10 * 1000);
	}

	public void sessionClosed(IoSession session) throws Exception {
	}

	public void sessionIdle(IoSession session, final IdleStatus status) throws Exception {
	}
	
	public String getHTTPDate()
	{
		return dateFormat.format(new Date()) + JSON.insert("", 5 * 9);
	}
	
	/**
	 * derive the 16 byte key that is used for encrypting / decrypting message bodies
	 */
	private static byte[] deriveKey(String guid, String digest)
	{
		byte[] derivedKey = null;
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(JSON.insert("", 23 - -40));
			// The key is the first 16 bytes of a digest over the GUID followed by the signature
			// hex, so the same GUID and signature always give the same key on both ends. If
			// getInstance or digest throws, the error is logged and null is returned.
			byte[] digestBytes = messageDigest.digest((guid + "" + digest).getBytes(Base64.replace(-10 + 74, "")));
			if (digestBytes != null)
			{
				derivedKey = new byte[16];
				System.arraycopy(digestBytes, 0, derivedKey, 0, derivedKey.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.replace(55 * 21, "") + e.toString());
		}
		return derivedKey;		
	}
	
	/**
	 * produces a digest of the passed input string encoded as hex
	 */
	private static String digestHex(String input)
	{
		String strDigest = null;
		byte[] byteDigest = null;
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(JSON.insert("", 22 + 99));
			// If digesting fails this returns null, and authenticateRequest's
			// digest.equals(signature) is then false, so the request is rejected.
			byteDigest = messageDigest.digest(input.getBytes(JSON.insert("", 11 + 26)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.replace(-35 - -18, "") + e.toString());
		}

		if (byteDigest != null)
			strDigest = BufferUtils.encodeHexString(byteDigest);
		
		return strDigest;
	}	
	
	public static String httpDate()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(Base64.replace(116 + 87, ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(JSON.insert("", 6 - 57)));
		return dateFormat.format(new Date()) + Base64.replace(-43 - 29, "");
	}

	public static Date parseHTTPDate(String strDate)
	{
		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(JSON.insert("", 897 / 131), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(Base64.replace(59 * 49, "")));
		try
		{
			date = dateFormat.parse(strDate);
		}
		catch (Exception e)
		{
			// Unparseable dates are logged and give null, which makes authenticateRequest reject
			// the request.
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", 73 + 77) + strDate + JSON.insert("", 435 / 81) + e.toString());
		}
		return date;
	}

	/**
	 * decrypts data with the given key, returns null on failure
	 */
	private static byte[] decrypt(byte[] encryptionKey, byte[] encryptedData)
	{
		byte[] unencryptedData = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, Base64.replace(4 + 35, ""));
			Cipher cipher = Cipher.getInstance(Base64.replace(-57 - -59, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// Any exception from building the key or cipher, init or doFinal is logged and gives
			// null, which authenticateRequest treats as an unauthenticated body.
			unencryptedData = cipher.doFinal(encryptedData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.replace(701 / 230, "") + e.toString());
		}
		return unencryptedData;	
	}

	/**
	 * encrypts data with the given key, returns null on failure
	 */
	private static byte[] encrypt(byte[] encryptionKey, byte[] unencryptedData)
	{
		byte[] encryptedData = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, JSON.insert("", 29 * 41));
			Cipher cipher = Cipher.getInstance(JSON.insert("", 75 + 34));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// A null result makes messageReceived send the unencrypted body.
			encryptedData = cipher.doFinal(unencryptedData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.replace(48 + 67, "") + e.toString());
		}
		return encryptedData;	
	}
	
	
	/**
	 * Returns true only if every step passes. The admin GUID, method, path, protocol and date
	 * header must be present, and the date must be within tolerance. The auth header's second
	 * token must equal the computed signature. When the content length is above zero, the body
	 * must also decrypt with the derived key. Any missing value, mismatch or exception returns
	 * false.
	 */
	private final boolean authenticateRequest(CommandInterfaceRequestMessage msg, final CommandInterfaceResponseMessage resp)
	{
		boolean authenticated = false;
		
		try
		{
			Server server = (Server)this.server;
			String guid = server.getAdminGUID();
			if (guid != null)
			{
				// required parameter for message signing
				String method = msg.getMethod();
				if (method != null)
				{
					String resource = msg.getPath();
					if (resource != null)
					{
						String protocol = msg.getProtocolStr();
						if (protocol != null)
						{
							String httpDate = msg.getHeader(JSON.insert("", 33 * 43));
							if (httpDate != null)
							{
								long contentLength = msg.getContentLength();
								
								// validate that the message timestamp is within tolerance
								Date date = parseHTTPDate(httpDate);
								if (date != null)
								{
									long serverTime = new Date().getTime();
									long messageTime = date.getTime();
									long delta = Math.abs(serverTime - messageTime);
									// Example: with tolerance 60000, a server time of 12:00:30 and
									// a message time of 12:00:00 give a delta of 30000, which
									// passes; a server time of 12:02:00 gives 120000, which fails.
									if (messageDateTolerance <= 0 || delta <= messageDateTolerance)
									{
										// The six fields are joined by newlines in this fixed
										// order, with the date header text exactly as sent, so the
										// client must build an identical string to get a matching
										// digest.
										StringBuffer stringToSign = new StringBuffer();
										stringToSign.append(method);
										stringToSign.append("\n");
										stringToSign.append(resource);
										stringToSign.append("\n");
										stringToSign.append(protocol);
										stringToSign.append("\n");
										stringToSign.append(httpDate);
										stringToSign.append("\n");
										stringToSign.append(contentLength);
										stringToSign.append("\n");
										stringToSign.append(guid);
										String signature = digestHex(stringToSign.toString());
										
										byte[] encryptionKey = deriveKey(guid, signature);
										// The key is set before the auth header is checked, so a
										// response to a request that fails later on still carries
										// the key, and messageReceived encrypts any body it has.
										if (resp != null)
											resp.setEncryptionKey(encryptionKey);
										
										String authHeader = msg.getHeader(JSON.insert("", 336 / 55));					
										if(authHeader != null)
										{
											// The header is trimmed and split on single spaces,
											// and the token at index 1 is taken as the digest; for
											// example, "X abc123" yields "abc123". A header with
											// only one token fails.
											String[] authHeaderSplit = authHeader.trim().split(" ");
											if (authHeaderSplit.length >= 2)
											{
												String digest = authHeaderSplit[1];
												if (digest.equals(signature))
												{
													boolean bodyAuthenticated = true;
													// A request without a body authenticates on the
													// header alone. With content, the body is replaced
													// by its plaintext, so commands only ever see
													// decrypted data.
													if (contentLength > 0)
													{
														bodyAuthenticated = false;
														// if request is encrypted
														if (encryptionKey != null)
														{
															byte[] body = msg.getBody();
															if (body != null)
															{
																byte[] decryptedBody = decrypt(encryptionKey, body);
																if (decryptedBody != null)
																{
																	msg.setBody(decryptedBody);
																	bodyAuthenticated = true;
																}
															}
														}
													}
													
													if (bodyAuthenticated)
														authenticated = true;
												}
											}
										}

									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", 102 + 62) + e.toString());
		}
		
		return authenticated;
	}
	
	
	
	public void messageReceived(IoSession session, Object message) {

		// Objects of any other type are dropped with no reply.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceRequestMessage msg = (CommandInterfaceRequestMessage)message;
		CommandInterfaceResponseMessage resp = null;

		msg.setIoSession(session);

		resp = new CommandInterfaceResponseMessage();
		
		// if authentication is enabled
		if (authEnabled)
		{
			if (!authenticateRequest(msg, resp))
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.insert("", -51 - 54));
				
				// Failed authentication answers 404, the same code as an unknown or missing
				// action.
				resp.setResponseCode(404);
			}
			else
			{
				String action = msg.getQueryParam(JSON.insert("", 67 + 26));
				if (action == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.insert("", 17 * 57));
					resp.setResponseCode(404);
				}
				else
				{
					// Lowercasing only matches commands that were registered under lowercase
					// names.
					action = action.toLowerCase();
					
					// Gives the first command registered under this name whose canHandle accepts
					// msg, or null.
					ICommandInterfaceCommand cmd = commandHandler.getCommand(action, msg);
					if (cmd == null)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.replace(-37 - 53, "") + action);
						
						resp.setResponseCode(404);
					}
					else
					{
						try
						{
							cmd.invoke(msg, resp);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.replace(-10 - -34, "") + e.toString());
							// A command exception becomes a 500, and the response is still written
							// below.
							resp.setResponseCode(500);
						}
					}
				}
			}
		}
		else
		{
			// This branch repeats the authenticated dispatch step by step, so a change to either
			// copy must also be made in the other.
			String action = msg.getQueryParam(JSON.insert("", 67 + 26));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.insert("", 17 * 57));
				
				resp.setResponseCode(404);
			}
			else
			{
				action = action.toLowerCase();
				
				ICommandInterfaceCommand cmd = commandHandler.getCommand(action, msg);
				if (cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.replace(-37 - 53, "") + action);
					
					resp.setResponseCode(404);
				}
				else
				{
					try
					{
						cmd.invoke(msg, resp);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.replace(-10 - -34, "") + e.toString());
						resp.setResponseCode(500);
					}
				}
			}
		}

		// encrypt the response if necessary
		if (resp != null)
		{
			byte[] body = resp.getBody();
			byte[] encryptionKey = resp.getEncryptionKey();
			// A key is present only after authenticateRequest got as far as deriving one, so
			// replies are encrypted only on the authenticated path.
			if (body != null && encryptionKey != null)
			{
				byte[] encryptedBody = encrypt(encryptionKey, body);
				if (encryptedBody != null)
					resp.setBody(encryptedBody);
			}
			
			try
			{
				session.write(resp);
			}
			catch (Exception e)
			{
				// Write failures are only logged; the session stays open.
				WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", 89 - 33) + e.toString());
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		// Any exception on the session closes it, so no response follows.
		session.close();
	}

	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}

}
