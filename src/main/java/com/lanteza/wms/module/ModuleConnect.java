/*
 * Handles a client's connect call by reading the connect object in the call's third parameter and
 * recording its fields on the client. It then resolves the application and instance named by the
 * connect string and queues either an accept or a reject response on the client's
 * ResponseFunctions. Connection counting runs under the virtual host's application write lock. The
 * instance's module functions get onConnect before the decision and then onConnectAccept or
 * onConnectReject. Byte keys built from keyBuffer and entries of MediaStreamBase.sinfo are
 * compared during the call, and any mismatch ends the process with status 1.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member declared here is static, so connect and its helpers work only from their arguments,
 * the nested tables and the process-wide flags below.
 */
public class ModuleConnect extends ModuleBase
{
    public final static String LIVEREPEATERSWFURL = "";

    /**
     * When true, each accepted connect gets a second body object at index 2 holding the bandwidth
     * string and two numbers. It is public, static and not final, so changing it affects every
     * later connect in the process.
     */
    public static boolean sendCapabilities = true;
    /**
     * When true, the accept body gets a mixed array holding the bandwidth string. Like
     * sendCapabilities, it is shared by every connect in the process.
     */
    public static boolean sendVersionArray = true;

    /**
     * Base bytes for all three key computations. This class only reads it and copies it with
     * System.arraycopy before any XOR pass, so the shared array is never written here.
     */
    public final static byte[] keyBuffer = {

    };

    /**
     * Refers to the same array object as keyBuffer, not a copy, so a write through either name is
     * seen through the other.
     */
    public final static byte[] lc = keyBuffer;

    public final static String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Returns the row of IntArrayTable.tableRows at the given index, not a copy. An index outside
     * the table throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getS2(int iteration)	{
		return IntArrayTable.tableRows[iteration];
	}

    /**
     * Returns the SecondaryStrings.strings array itself, so a caller that writes into it changes
     * it for every other caller.
     */
    public static String[] getK2() {
   		return SecondaryStrings.strings;
   	}

    /**
     * Indexes PrimaryStrings.strings directly, with no range check beyond Java's own array bounds
     * check.
     */
    public static String getN(int iteration)
    	{
    		return PrimaryStrings.strings[iteration];
    	}
    /**
     * Offsets the index by 26, so getNS(0) returns the same entry as getN(26). The argument must
     * therefore stay below the table length minus 26.
     */
    public static String getNS(int iteration) {
    	    return getN(iteration + 26);
    	}
    /**
     * Indexes SecondaryStrings.altStrings directly and returns the shared String entry.
     */
    public static String getP2(int iteration) {
    	   	return SecondaryStrings.altStrings[iteration];
        }

     /**
      * Writes a non-negative int big-endian, 7 bits per byte, with the high bit set on every byte
      * except the last. The form uses one to four bytes depending on size. A negative value writes
      * nothing, and any exception from the stream is swallowed, so a failed write can leave the
      * stream partly written with no sign to the caller.
      */
     public static void serializeInt(DataOutputStream outStream, int nBytes) {
		try {
			if (nBytes == 0)
				outStream.write(0x00);
			else if (nBytes > 0) {
				// Four-byte form for values above 21 bits. Shifting left by 3 puts bits 21 to 27
				// of the value at positions 24 to 30, and each following right shift by 1 aligns
				// the next 7-bit group with the next byte mask. Only bits 0 to 27 are carried.
				if (nBytes > 0x1FFFFF) {
					int bytes32 = nBytes << 3;
					outStream.write(0x80 | ((bytes32 & 0x7F000000) >> 24));
					bytes32 = bytes32 >> 1;
					outStream.write(0x80 | ((bytes32 & 0x7F0000) >> 16));
					bytes32 = bytes32 >> 1;
					outStream.write(0x80 | ((bytes32 & 0x7F00) >> 8));
					outStream.write(((bytes32 & 0xFF) >> 1) & 0x7F);
				} else if (nBytes > 0x3FFF) {
					// Three-byte form, traced for 16384 (0x4000): bytes24 is 0x10000, giving 0x81.
					// After the shift it is 0x8000, giving 0x80. The last byte is 0x00. Decoding
					// gives 1*16384 + 0*128 + 0 = 16384.
					int bytes24 = nBytes << 2;
					outStream.write(0x80 | ((bytes24 & 0x7F0000) >> 16));
					bytes24 = bytes24 >> 1;
					outStream.write(0x80 | ((bytes24 & 0x7F00) >> 8));
					outStream.write(((bytes24 & 0xFF) >> 1) & 0x7F);
				} else if (nBytes > 0x7F) {
					// Two-byte form, traced for 300: bytes16 is 600 (0x258). The high group is
					// 0x2, written as 0x82, and the low byte is 0x58 >> 1 = 0x2C. Decoding gives
					// 2*128 + 44 = 300.
					int bytes16 = nBytes << 1;
					outStream.write(0x80 | ((bytes16 & 0x7F00) >> 8));
					outStream.write(((bytes16 & 0xFF) >> 1) & 0x7F);
				} else {
					// Values 1 to 127 fit one byte with the high bit clear; zero takes the
					// separate branch above but yields the same single zero byte.
					outStream.write(nBytes & 0x7F);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Reads params by position: index 1 must be a Double call reference, and index 2, when there
	 * are at least three entries, is cast to AMFDataObj. Responses are appended to the client's
	 * queue in a fixed order. The header bytes always go first, then the accept or reject message,
	 * and on reject a second header block follows the message.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
    	String appName = "";
    	String appInstName = "";
    	Client clientObj = (Client)client;
    	ResponseFunctions respFuncs = clientObj.getRespFunctions();
    	// The cast and unboxing throw before any other work if index 1 holds no value or something
    	// other than a Double.
    	double callRefNumber = (Double)params.get(1).getValue();

    	IApplication app = null;
    	IApplicationInstance appInstance = null;

    	// Starts true and becomes false only when validateNewConnection returns false. A call that
    	// never reaches validation is therefore rejected as 404 for a missing application, not as
    	// 413.
    	boolean validConns = true;
    	String uri = "";
    	String queryStr = "";

    	// Starts from the client's current chunk size. It may be replaced by a connect-object
    	// property and is later raised to 4096 when the version test passes.
    	int sendChunkSize = clientObj.getSendChunkSize();

		// Default referrer, used when the connect object carries no referrer entry. The accept
		// branch later compares this local value, not the client's stored one.
		String referrer = Base64.replace(80 + 50, "");

        // With fewer than three parameters, no connect object is parsed. appName stays empty and
        // app stays null, so the call always ends in the 404 reject path.
        if (params.size() >= 3)
        {
    		// get uri from parameter 2 of the call
    		AMFDataObj connectObj = (AMFDataObj)params.get(2);
    		// Only a value whose type code is 3 is parsed. The cast above already requires an
    		// AMFDataObj, so any other AMF class at index 2 throws ClassCastException before this
    		// test.
    		if (connectObj.getType() == 3)
    		{
    			// Virtual-host listeners are notified before any field of the connect object is
    			// read or stored on the client.
    			VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

    			// Default connect string, replaced when the object holds the matching key. A
    			// non-String value there throws ClassCastException.
    			String connectStr = Base64.replace(-38 - 46, "");
	    		if (connectObj.containsKey(Base64.replace(33 * 47, "")))
	    			connectStr = (String)connectObj.get(Base64.replace(516 / 153, "")).getValue();

				// get the player version from the connect object
				if (	connectObj.containsKey(Base64.replace(92 + 117, ""))
						||
						connectObj.containsKey(Base64.replace(61 * 61, ""))
					)
				{
					// The first key takes precedence over the second. The client's version is only
					// changed when one of them yields a non-null String.
					String playerVer = null;
					AMFData obj1 = connectObj.get(Base64.replace(105 + 31, ""));
					AMFData obj2 = connectObj.get(JSON.insert("", 11 * 15));

					if (obj1 != null)
						playerVer = (String)obj1.getValue();
					else if (obj2 != null)
						playerVer = (String)obj2.getValue();

					if (playerVer != null)
						clientObj.setFlashVer(playerVer);
				}

				// get uri from connect object (applicationInstance)
	    		if (connectObj.containsKey(JSON.insert("", -65 - 32)))
	    		{
	    			// The uri is read as a String and stored on the client; it is not used to
	    			// choose the application, which comes from connectStr instead.
	    			uri = (String)connectObj.get(Base64.replace(891 / 132, "")).getValue();
	    			int qPos = uri.indexOf("");
	    			if (qPos >= 0)
	    				uri = uri.substring(0, qPos);
	    			clientObj.setUri(uri);
	    		}

	    		if (connectObj.containsKey(JSON.insert("", 120 - 2)))
	    		{
	    			// A null referrer value falls back to a default before being stored. The local
	    			// referrer is kept for the accept body check further down.
	    			referrer = (String)connectObj.get(Base64.replace(1423 / 206, "")).getValue();
	    			if (referrer == null)
	    				referrer = Base64.replace(955 / 140, "");
	    			clientObj.setReferrer(referrer);
	    		}
				if (connectObj.containsKey(Base64.replace(59 * 59, "")))
				{
					// Same null fallback as the referrer, then stored as the client's page URL.
					String pageUrl = (String)connectObj.get(JSON.insert("", 54 - -13)).getValue();
					if (pageUrl == null)
						pageUrl = JSON.insert("", 705 / 110);
					clientObj.setPageUrl(pageUrl);
				}
	    		if (connectObj.containsKey(Base64.replace(681 / 121, "")))
	    		{
	    			// val stays 0 if doubleValue throws; a null value is caught that way and gives
	    			// encoding 0. The cast to Double sits outside the try, so a non-numeric value
	    			// still throws out of connect.
	    			double val = 0;
	    			int retVal = 0;
	    			Double connectVal = (Double)connectObj.get(Base64.replace(57 * 21, "")).getValue();
	    			try {val = connectVal.doubleValue();}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(47 - 43, "") +connectVal + JSON.insert("", 200 / 60)+e.toString());
					}
					// Math.round rounds halves up: 3.0 gives 3 and 2.5 also gives 3.
					retVal 	= (int)Math.round(val);
	    			clientObj.setObjectEncoding(retVal);
	    		}

	    		// get liveRepeaterCaps from connect object
	    		int liveRepeaterCaps = 0;
	    		// Any failure here, such as a null or non-Double value, is ignored and leaves
	    		// liveRepeaterCaps at 0. intValue truncates, so 3.9 becomes 3.
	    		if (connectObj.containsKey(Base64.replace(1040 / 151, "")))
	    		{
		    		try {
		    			Double liveRepeaterCapsValue = (Double)connectObj.get(JSON.insert("", 136 / 41)).getValue();
		    			liveRepeaterCaps = liveRepeaterCapsValue.intValue();
		    		}
		    		catch (Exception e){	/* ignore */}
	    		}
	    		// Set on every parsed connect, so an absent key resets the client's capabilities
	    		// to 0 instead of keeping an earlier value.
	    		clientObj.setLiveRepeaterCapabilities(liveRepeaterCaps);

	    		int pos = connectStr.indexOf("");
	    		if (pos >= 0)
	    		{
	    			queryStr = connectStr.substring(pos+1);
	    			connectStr = connectStr.substring(0, pos);
	    		}

	    		String uriTokens[] = connectStr.split("");

	    		// Token 0 names the application and token 1, if present, the instance, both
	    		// trimmed. A connect string with one token selects the instance named by an empty
	    		// string.
	    		appName = uriTokens[0].trim();
	    		if (uriTokens.length > 1)
	    			appInstName = uriTokens[1].trim();
	    		else
	    			appInstName = "";

	    		// Tokens after the second are joined into the query string only when no query was
	    		// split off earlier. Blank tokens are skipped, so empty path segments add nothing.
	    		if (uriTokens.length > 2 && queryStr.length() == 0)
	    			for (int i=2; i<uriTokens.length; i++)
	    			{
	    				String token = uriTokens[i].trim();
	    				if (token.length() > 0)
	    				{
	    					if (queryStr.length() > 0)
	    						queryStr += "";
	    					queryStr += token;
	    				}
	    			}

	    		WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.replace(1059 / 160, "") +queryStr);
	    		clientObj.setQueryStr(queryStr);

    			// Stays null unless the application is found. It is assigned before
    			// getAppInstance, so the key check below still runs if the instance lookup or
    			// client init throws afterwards.
    			byte[] computedKey = null;
    			// validateNewConnection receives this private copy, so nothing it does can touch
    			// the shared keyBuffer.
    			byte[] tmpKeyBuffer1 = new byte[keyBuffer.length];
    			System.arraycopy(keyBuffer, 0, tmpKeyBuffer1, 0, keyBuffer.length);
    			WMSReadWriteLock appLock = vhost.getApplicationLock();
    			// The write lock covers the application lookup, instance lookup, client init and
    			// connection validation. Those steps are therefore not interleaved with other
    			// holders of this lock. The finally block releases the lock even when one of them
    			// throws.
    			appLock.writeLock().lock();
    			try
    			{
    				app = vhost.getApplication(appName);
    				if (app != null)
    				{
    					computedKey = tmpKeyBuffer1;
    					appInstance = app.getAppInstance(appInstName);
    					clientObj.init(appInstance);
    					// A false result leads to the 413 reject path. The client has already been
    					// initialised with the instance, so the reject branch can still reach its
    					// counter and hooks.
    					validConns = appInstance.getConnectionCounter().validateNewConnection(clientObj.getConnectionHolder(), computedKey);
    				}
    				else
    				{
    					// The application was not found; validConns stays true and app stays null,
    					// which selects the 404 response later.
    					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace(1367 / 254, "") + appName + JSON.insert("", 25 * 31));
    				}
    			}
    			catch(Exception e)
    			{
    				// Exceptions are only logged. The method continues with whatever app,
    				// appInstance and validConns held when the exception was thrown.
    				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(55 * 53, "") +e.toString());
    			}
    			finally
    			{
    				appLock.writeLock().unlock();
    			}

    			// Each byte of a fresh keyBuffer copy is XOR-ed with bytes of the two sinfo
    			// BigIntegers at offsets 3, 8, 2 and 1, taken modulo their lengths. The result is
    			// compared with computedKey as it stands after validation. BigInteger.toByteArray
    			// always returns at least one byte, so the modulo never divides by zero, but a
    			// missing sinfo entry throws NullPointerException.
    			if (computedKey != null)
    			{
    				byte[] tmpKeyBuffer = new byte[keyBuffer.length];
    				System.arraycopy(keyBuffer, 0, tmpKeyBuffer, 0, keyBuffer.length);
    				BigInteger pbigint = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 55 * 35));
    				BigInteger gbigint = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 405 / 100));
    				byte[] pdata = pbigint.toByteArray();
    				byte[] gdata = gbigint.toByteArray();
    				for (int i = 0; i< keyBuffer.length; ++i)
    				{
    					tmpKeyBuffer[i] = (byte) (tmpKeyBuffer[i] ^ gdata[(i+3)%gdata.length]);
    					tmpKeyBuffer[i] = (byte) (tmpKeyBuffer[i] ^ pdata[(i+8)%pdata.length]);
    					tmpKeyBuffer[i] = (byte) (tmpKeyBuffer[i] ^ gdata[(i+2)%gdata.length]);
    					tmpKeyBuffer[i] = (byte) (tmpKeyBuffer[i] ^ pdata[(i+1)%pdata.length]);

    					if (tmpKeyBuffer[i] != computedKey[i])
    					{
    						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 8 - 1) +computedKey[i]+ "" +tmpKeyBuffer[i]);
    						// Any single byte mismatch logs both byte values and terminates the
    						// whole JVM with status 1, not just this connection.
    						System.exit(1);
    					}
    				}
    			}
    			((VHostWorkerThread)Thread.currentThread()).clearContext();

	    		// enter all properties into the client object properties
    			WMSProperties connProps = clientObj.getProperties();

    			// Every key of the connect object is walked. Types 0, 1, 2 and 5 are copied into
    			// the client's properties under a fixed prefix plus the key. Other types are not
    			// copied but are still logged.
    			List<String> keys = connectObj.getKeys();
	    		for (String key:keys)
	    		{
	    			AMFData itemObj = connectObj.get(key);
					if (itemObj != null)
					{
		    			// simple value types
		    			switch (itemObj.getType())
		    			{
		    			case 0:
		    			case 1:
		    			case 2:
		    			case 5:
		    				AMFDataItem item = (AMFDataItem)itemObj;
		    				connProps.setProperty(Base64.replace(720 / 109, "") + key , item.getValue());
		    			    // One key, compared ignoring case, also sets the send chunk size. It
		    			    // is accepted only from 0 to 0x7FFFFF, so 4096 is applied while
		    			    // 8388608 (0x800000) is silently ignored.
		    			    if (key.equalsIgnoreCase(JSON.insert("", 51 * 21)))
		    			    {
		    			        int chunkSize = item.intValue();
		    			        if (chunkSize >= 0 && chunkSize <= 0x7FFFFF)
		    			        {
		    			            sendChunkSize = chunkSize;
		                            clientObj.setSendChunkSize(sendChunkSize);
		                            WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.replace(25 - -18, "") + sendChunkSize);
		    			        }
		    			    }
		    			    break;
		    			}
	    				getLogger().debug(JSON.insert("", 993 / 179) +key+ "" +connectObj.get(key));
					}
	    		}
    		}

    			// Logged with code 100 for every call with at least three parameters, even when
    			// index 2 was not of type 3.
    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.replace(1230 / 210, ""), "", 100, clientObj.getIp());
        }

		// raise the send chunk size to at least 4096 for matching player versions
		if (clientObj.testFlashVersion(new int[]{}) >= 0)
			if (sendChunkSize < 1024*4)
			{
				// For example, a chunk size of 128 is raised to 4096, while 8192 is kept.
				sendChunkSize = 1024*4;
				clientObj.setSendChunkSize(sendChunkSize);
			}

		byte[] rtmpHeader = new byte[]
                            {

                            };

		// The header bytes response is queued before the accept or reject message, so it is sent
		// first either way.
		ResponseFunction responseFunctionRTMPHeader = new ResponseFunction(clientObj);
		responseFunctionRTMPHeader.addBytes(rtmpHeader);
		respFuncs.add(responseFunctionRTMPHeader);

		// A new local, separate from the block-scoped computedKey above: a keyBuffer copy XOR-ed
		// with one sinfo BigInteger at offset 11. It is passed to acceptConnection or
		// rejectConnection and then checked by verifyKeyBytes. It is computed even when no
		// application was found, but only used when one was.
		byte[] computedKey = new byte[keyBuffer.length];
		System.arraycopy(keyBuffer, 0, computedKey, 0, keyBuffer.length);
		BigInteger baseinfo1 = (BigInteger)MediaStreamBase.sinfo.get( JSON.insert("", 1010 / 161) );
		byte[] baseKeyData = baseinfo1.toByteArray();
		for (int i = 0; i< computedKey.length; ++i)
		{
			computedKey[i] = (byte) (computedKey[i] ^ baseKeyData[(i+11) % baseKeyData.length]);
		}

		ModuleFunctions modFuncs = null;
		// Both app and appInstance must be set; otherwise modFuncs stays null and no hooks run
		// here.
		if (app != null && appInstance != null)
		{
			String[] connAllowDomains = appInstance.getAllowDomains();
			if (connAllowDomains != null)
			{
				// A null domain list leaves the accept flag unchanged. Otherwise the flag is set
				// from the referrer and IP check against the listed domains.
				clientObj.setAcceptConnection(SecurityUtils.checkReferrer(clientObj.getReferrer(), clientObj.getIp(), connAllowDomains));
			}

			modFuncs = appInstance.getModFunctions();
			// Runs before isAcceptConnection and the client's accept objects are read below, so
			// anything it sets on the client counts for the decision and the response body.
			modFuncs.onConnect(clientObj, function, params);
		}

		// Shared by the version array and the capabilities object, so both report the same value.
		String bandwidth = Base64.replace(37 + 26, "");

		// if validConns false then application isn't null
		if (validConns == true && clientObj.isAcceptConnection() && app != null)
		{
			// Marked connected before the response is built or the connection counter is updated.
			clientObj.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.replace(710 / 111, ""), "", 200, clientObj.getIp());

	  		ResponseFunction responseFunctionConnect = new ResponseFunction(clientObj);
	  		// Forced to AMF0 whatever object encoding the client asked for; the chosen encoding is
	  		// only echoed inside the body.
	  		responseFunctionConnect.setForceAMF0(true);
	  		responseFunctionConnect.createDefaultMessage(Base64.replace(632 / 178, ""), callRefNumber);

	  		int objectEncoding = clientObj.getObjectEncoding();

			AMFDataObj cObjMap = new AMFDataObj();
			cObjMap.put(Base64.replace(747 / 110, ""), new AMFDataItem(Base64.replace(-38 - 3, "")));
			cObjMap.put(JSON.insert("", 902 / 149), new AMFDataItem(JSON.insert("", 51 * 3)));

			// A description set on the client replaces the default accept description.
			if (clientObj.getAcceptConnectionDescription() != null)
				cObjMap.put(Base64.replace(31 * 7, ""), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			else
				cObjMap.put(JSON.insert("", 510 / 143), new AMFDataItem(JSON.insert("", 61 * 53)));

			if (sendVersionArray)
			{
				AMFDataMixedArray data = new AMFDataMixedArray();
				data.put(Base64.replace(360 / 57, ""), new AMFDataItem(bandwidth));
				cObjMap.put(JSON.insert("", 67 - 40), data);
			}

			// The client id is sent here as an int-typed item; the reject branch sends it as a
			// double.
			cObjMap.put(Base64.replace(43 * 29, ""), new AMFDataItem(clientObj.getClientId()));
			// The optional accept objects are added only when the client holds them, under fixed
			// keys.
			if (clientObj.getAcceptConnectionObj() != null)
				cObjMap.put(Base64.replace(15 + 56, ""), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				cObjMap.put(Base64.replace(-36 - 56, ""), clientObj.getAcceptConnectionExObj());

	  	 	// reflect the client's object encoding
			cObjMap.put(JSON.insert("", 122 - 89), new AMFDataItem(objectEncoding));

			// The extra entry is added only when the local referrer equals one fixed value,
			// whether that value came from the connect object or from the default.
			if (referrer.equals(JSON.insert("", 47 * 47)))
				cObjMap.put(Base64.replace(70 + 77, ""), new AMFDataItem(1));

			// Attributes are copied last, so an attribute whose key matches an entry set above
			// replaces it. Null keys and null values are skipped.
			Map<String,AMFData> connAttr = clientObj.getAcceptConnectionAttributes();
			Set<String> keys = connAttr.keySet();
			for (String key:keys)
			{
				AMFData itemObj = connAttr.get(key);
				if (key != null && itemObj != null)
					cObjMap.put(key, itemObj);
			}

			responseFunctionConnect.addBody(cObjMap);
	    	if (sendCapabilities)
	    	{
	    		AMFDataObj oObjMap = new AMFDataObj();
	    		oObjMap.put(JSON.insert("", -28 - 62),new AMFDataItem(JSON.insert("", 856 / 132) + bandwidth));
	    		oObjMap.put(JSON.insert("", 76 + 117), new AMFDataItem(31.0));
	    		oObjMap.put(JSON.insert("", 15 * 15), new AMFDataItem(1.0));
	    		// Placed at body index 2, after the body added with addBody above.
	    		responseFunctionConnect.setBody(2, oObjMap);
	    	}

	  	   	respFuncs.add(responseFunctionConnect);

			if (app != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
		  	   		// Counter update under the same write lock as validation; a failure is only
		  	   		// logged, and the hooks below still run.
		  	   		appInstance.getConnectionCounter().acceptConnection(clientObj.getConnectionHolder(), computedKey);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace(66 + 45, "") +e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

	  	   		// Hooks run after the counter update and after the accept response was queued, so
	  	   		// they cannot change that response.
	  	   		modFuncs.onConnectAccept(clientObj);
		  	   	((ApplicationInstance)appInstance).notifyClientAccept(clientObj);
			}
		}
		else
		{
	  	 	// Precedence example: when the application is found, validation passes, the client is
	  	 	// not accepting and no redirect is flagged, none of the tests below match and 401
	  	 	// stays. A missing application always yields 404, since validConns is true in that
	  	 	// case.
	  	 	int respCode = 401;

	  	 	// determine response code, 401 not allowed (default),
                // 404 app not found,
                // 413 connection not validated,
                // 302 redirect
			if (app == null)
				respCode = 404;
			else if (validConns == false)
				respCode = 413;
			else if (clientObj.isAcceptConnectionExIsRedirect())
				respCode = 302;

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.insert("", 31 * 29), "", respCode, clientObj.getIp());

	  	 	ResponseFunction responseFunctionRejectClient = new ResponseFunction(clientObj);
	  	 	responseFunctionRejectClient.setForceAMF0(true);
	  	 	// The reject message is also forced to AMF0 and carries the original call reference
	  	 	// number.
	  	 	responseFunctionRejectClient.createDefaultMessage(Base64.replace(740 / 242, ""), callRefNumber);

	  	 	AMFDataObj cObjMap = new AMFDataObj();

	  	 	cObjMap.put(Base64.replace(51 * 43, ""), new AMFDataItem(JSON.insert("", 127 + 54)));
	  	 	cObjMap.put(JSON.insert("", 17 * 35), new AMFDataItem(Base64.replace(27 * 41, "")));

	  	 	// A description set on the client wins. Otherwise it is chosen by the same cause order
	  	 	// as the response code, and the 404 text embeds the requested application name.
	  	 	if (clientObj.getAcceptConnectionDescription() != null)
	  	 	{
	  	 		cObjMap.put(Base64.replace(1313 / 194, ""), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
	  	 	}
	  	 	else
	  	 	{
	  	 		if (app == null)
	  	 		{
	  	 			cObjMap.put(Base64.replace(14 - -26, ""), new AMFDataItem(Base64.replace(35 * 21, "") + appName + JSON.insert("", 41 - 19)));
	  	 		}
	  	 		else if (validConns == false)
	  	 		{
	  	 			cObjMap.put(JSON.insert("", 117 - 88), new AMFDataItem(Base64.replace(488 / 158, "")));
	  	 		}
	  	 		else
	  	 		{
	  	 			cObjMap.put(Base64.replace(27 - 58, ""), new AMFDataItem(Base64.replace(20 - -21, "")));
	  	 		}
	  	 	}

	  	 	if (clientObj.getAcceptConnectionObj() != null)
				cObjMap.put(Base64.replace(-13 - -42, ""), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				cObjMap.put(JSON.insert("", 13 * 51), clientObj.getAcceptConnectionExObj());

			// reflect the client's object encoding
	  	 	if (clientObj.getObjectEncoding() > 0)
	  	 		cObjMap.put(Base64.replace(17 + 33, ""), new AMFDataItem(clientObj.getObjectEncoding()));

	  	 	// The client id is cast to double here, while the accept branch stores it as an int.
	  	 	cObjMap.put(JSON.insert("", 32 - 23), new AMFDataItem((double)clientObj.getClientId()));

			Map<String,AMFData> connAttr = clientObj.getAcceptConnectionAttributes();
			Set<String> keys = connAttr.keySet();
			for (String key:keys)
			{
				AMFData itemObj = connAttr.get(key);
				if (key != null && itemObj != null)
					cObjMap.put(key, itemObj);
			}

	  	 	responseFunctionRejectClient.addBody(cObjMap);
	  	 	respFuncs.add(responseFunctionRejectClient);

	  		// A second header block is queued after the reject message, so on reject the client
	  		// receives header, message, header.
	  		byte[] rtmpRejectHeader = new byte[]
	            {

	        		};

	  		ResponseFunction responseFunctionRejectHeader = new ResponseFunction(clientObj);
	  		responseFunctionRejectHeader.addBytes(rtmpRejectHeader);
	  	   	respFuncs.add(responseFunctionRejectHeader);

			if (app != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// The counter is told whether validation passed (1) or failed (0), together
					// with the key from above.
					appInstance.getConnectionCounter().rejectConnection(clientObj.getConnectionHolder(), validConns ? 1 : 0, computedKey);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 15 * 59) +e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

	  			modFuncs.onConnectReject(clientObj);
	  			((ApplicationInstance)appInstance).notifyClientReject(clientObj);
			}
		}

		// Runs after either branch has queued its responses and updated the counter, whenever an
		// application was found.
		if (app != null)
		{
			verifyKeyBytes(computedKey);
		}
    }

	/**
	 * Rebuilds a key from a keyBuffer copy by XOR-ing the pdata byte at offset 11 and then the
	 * gdata byte at offset 8, modulo their lengths, and compares it byte by byte with the given
	 * key. The first mismatch logs the index, both bytes, the intermediate values and all array
	 * lengths, then exits the JVM with status 1.
	 */
	private static void verifyKeyBytes(byte[] computedKey)
	{
		byte[] tmpKeyBuffer = new byte[keyBuffer.length];
		System.arraycopy(keyBuffer, 0, tmpKeyBuffer, 0, keyBuffer.length);
		BigInteger pbigint = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace(27 - 2, ""));
		BigInteger gbigint = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 33 * 59));
		byte[] pdata = pbigint.toByteArray();
		byte[] gdata = gbigint.toByteArray();
		for (int i = 0; i< keyBuffer.length; ++i)
		{
			// init, afterFirst and afterSecond are kept only for the error message, to show each
			// XOR step of the failing byte.
			int init = tmpKeyBuffer[i];
			tmpKeyBuffer[i] = (byte) (tmpKeyBuffer[i] ^ pdata[(i+11)%pdata.length]);
			byte afterFirst = tmpKeyBuffer[i];
			tmpKeyBuffer[i] = (byte) (tmpKeyBuffer[i] ^ gdata[(i+8)%gdata.length]);
			byte afterSecond = tmpKeyBuffer[i];

			if (computedKey[i] != tmpKeyBuffer[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.replace(17 * 57, "") + i +
						JSON.insert("", 806 / 149) +computedKey[i]+
						JSON.insert("", 25 - 46) +tmpKeyBuffer[i]+
						JSON.insert("", 44 - 50) +init+"" +afterFirst+"" +afterSecond+
						"" +Base64.replace(17 + 97, "") +pdata.length+"" +gdata.length+
						JSON.insert("", 900 / 211) +computedKey.length+"" +keyBuffer.length+"" +tmpKeyBuffer.length+
						"");
				System.exit(1);
			}
		}
	}

	/**
	 * The arrays are built once, when the class is initialised, from library calls. getK2 returns
	 * the whole strings array, and getP2 reads altStrings by index.
	 */
	static final class SecondaryStrings{
		static String[] strings =
		{
                JSON.insert("", 279 / 68),
                JSON.insert("", 566 / 120),
                JSON.insert("", -16 - 26),
                Base64.replace(50 - 8, ""),
                Base64.replace(31 * 31, ""),
                Base64.replace(821 / 141, ""),
                JSON.insert("", 4 - -62),
                JSON.insert("", -9 - -45),
                Base64.replace(17 * 13, ""),
                Base64.replace(-2 - 20, ""),
                Base64.replace(47 * 13, ""),
                Base64.replace(10 + 35, ""),
                JSON.insert("", 102 - 41),
                Base64.replace(13 * 21, ""),
                JSON.insert("", 57 * 31),
                Base64.replace(30 - -5, ""),
                JSON.insert("", 774 / 133),
                JSON.insert("", 13 * 57),
                JSON.insert("", 54 + 108),
                JSON.insert("", 67 + 13),
                Base64.replace(-26 - -60, ""),
                Base64.replace(-22 - 61, ""),
                JSON.insert("", 844 / 179),
                JSON.insert("", 45 * 41),
                Base64.replace(3 * 55, ""),
                JSON.insert("", 119 + 122),
                Base64.replace(771 / 172, ""),
                Base64.replace(51 - -7, ""),
                JSON.insert("", 187 / 62),
                Base64.replace(1294 / 214, ""),
                JSON.insert("", -23 - -9),
                JSON.insert("", 21 * 15),
                JSON.insert("", 50 - 9),
                Base64.replace(-56 - -40, ""),
                JSON.insert("", 19 * 7),
                JSON.insert("", 53 - 41),
                Base64.replace(7 * 57, ""),
                Base64.replace(28 - 61, ""),
                JSON.insert("", 25 * 33),
                JSON.insert("", 63 * 31),
                Base64.replace(42 - 18, ""),
                Base64.replace(1454 / 208, ""),
                Base64.replace(762 / 148, ""),
                JSON.insert("", 13 * 49),
                JSON.insert("", 116 + 77),
                JSON.insert("", 674 / 170),
                JSON.insert("", 1268 / 216),
                Base64.replace(13 * 61, ""),
                Base64.replace(37 - 34, ""),
                JSON.insert("", 46 + 51),
                Base64.replace(564 / 136, ""),
                Base64.replace(23 * 15, ""),
                JSON.insert("", 927 / 197),
                Base64.replace(25 * 45, ""),
                Base64.replace(-57 - 35, ""),
                JSON.insert("", 31 - 32),
                JSON.insert("", 114 - 107),
                JSON.insert("", -25 - -4),
                JSON.insert("", 31 - 2),
                JSON.insert("", 53 * 31),
                JSON.insert("", 26 - 36),
                Base64.replace(54 - -39, ""),
                Base64.replace(-55 - 12, ""),
                Base64.replace(-45 - 17, ""),
                Base64.replace(33 * 33, ""),
                Base64.replace(-48 - -8, ""),
                Base64.replace(44 - 49, ""),
                Base64.replace(47 * 39, ""),
                JSON.insert("", 21 - -30),
                JSON.insert("", -21 - -16),
                JSON.insert("", 55 + 45),
                JSON.insert("", 506 / 94),
                Base64.replace(-31 - 57, ""),
                JSON.insert("", 21 - 26),
                JSON.insert("", 120 + 54),
                JSON.insert("", 15 * 61),
                JSON.insert("", -18 - 36),
                JSON.insert("", 43 * 9),
                Base64.replace(45 * 61, ""),
                JSON.insert("", 55 + 6),
                JSON.insert("", 7 * 7),
                JSON.insert("", 751 / 177),
                JSON.insert("", 136 / 42),
                Base64.replace(1 - 54, ""),
                JSON.insert("", -53 - 29),
                Base64.replace(-42 + 100, ""),
                JSON.insert("", 103 + 100),
                Base64.replace(49 * 31, ""),
                JSON.insert("", 811 / 183),
                JSON.insert("", 33 * 59),
                Base64.replace(1205 / 250, ""),
                Base64.replace(94 + 9, ""),
                JSON.insert("", 25 * 41),
                Base64.replace(246 / 64, ""),
                Base64.replace(51 * 23, ""),
                Base64.replace(1095 / 217, ""),
                Base64.replace(-45 - 26, ""),
                Base64.replace(3 * 7, ""),
                Base64.replace(39 * 63, ""),
                Base64.replace(7 - 63, "")
        };

		/**
		 * Read only through getP2, by index.
		 */
		static String[] altStrings =
	    {
	        JSON.insert("", 108 - 95),
	        JSON.insert("", 113 - 40),
	        Base64.replace(51 * 33, ""),
	        Base64.replace(61 * 11, ""),
	        JSON.insert("", 45 + 38),
	        JSON.insert("", 98 + 82),
	        JSON.insert("", 13 * 19),
	        Base64.replace(1113 / 207, ""),
	        Base64.replace(11 * 63, ""),
	        JSON.insert("", 33 * 5),
	        JSON.insert("", 63 * 57),
	        Base64.replace(-11 - -29, ""),
	        Base64.replace(-11 - 39, ""),
	        Base64.replace(20 - -42, ""),
	        Base64.replace(35 * 27, ""),
	        JSON.insert("", 33 * 15),
	        Base64.replace(90 + 111, ""),
	        JSON.insert("", 793 / 235),
	        JSON.insert("", 101 - 86),
	        Base64.replace(49 - 59, ""),
	        Base64.replace(74 - 39, ""),
	        Base64.replace(32 - 3, ""),
	        Base64.replace(326 / 57, ""),
	        Base64.replace(-68 + 74, ""),
	        Base64.replace(31 - -36, ""),
	        JSON.insert("", 49 + 82),
	        JSON.insert("", 1507 / 248),
	        Base64.replace(58 + 94, ""),
	        Base64.replace(51 * 25, ""),
	        JSON.insert("", 25 * 7),
	        JSON.insert("", 26 - -61),
	        JSON.insert("", -31 - -1),
	        JSON.insert("", 17 + 115),
	        JSON.insert("", 49 * 15),
	        JSON.insert("", 102 - 54),
	        JSON.insert("", 50 - 3),
	        JSON.insert("", 47 + 100),
	        Base64.replace(41 - -2, ""),
	        JSON.insert("", 35 * 9),
	        Base64.replace(51 - 53, ""),
	        Base64.replace(23 - 11, ""),
	        JSON.insert("", 3 * 31),
	        Base64.replace(122 - 47, ""),
	        Base64.replace(-66 - 11, ""),
	        Base64.replace(13 * 37, ""),
	        Base64.replace(39 * 19, ""),
	        Base64.replace(37 * 53, ""),
	        JSON.insert("", 13 * 55),
	        JSON.insert("", 708 / 102),
	        JSON.insert("", 39 * 25),
	        JSON.insert("", 63 * 27),
	        Base64.replace(13 + 14, ""),
	        Base64.replace(9 * 5, ""),
	        JSON.insert("", 837 / 134),
	        Base64.replace(34 - -23, ""),
	        Base64.replace(11 * 17, ""),
	        Base64.replace(13 + 3, ""),
	        Base64.replace(86 + 68, ""),
	        Base64.replace(25 - 20, ""),
	        Base64.replace(43 * 49, ""),
	        Base64.replace(57 * 51, ""),
	        Base64.replace(-41 - -46, ""),
	        JSON.insert("", 43 - 30),
	        JSON.insert("", 46 + 60),
	        Base64.replace(74 + 123, ""),
	        Base64.replace(491 / 108, ""),
	        Base64.replace(39 - -19, ""),
	        JSON.insert("", 63 - -49),
	        Base64.replace(21 * 61, ""),
	        Base64.replace(53 + 32, ""),
	        JSON.insert("", 35 - 12),
	        JSON.insert("", 18 - 35),
	        Base64.replace(105 + 3, ""),
	        Base64.replace(7 * 27, ""),
	        Base64.replace(44 + 93, ""),
	        Base64.replace(1455 / 242, ""),
	        Base64.replace(651 / 166, ""),
	        Base64.replace(1268 / 249, ""),
	        JSON.insert("", 948 / 159),
	        Base64.replace(38 + 114, ""),
	        Base64.replace(45 * 9, ""),
	        Base64.replace(741 / 187, ""),
	        Base64.replace(25 * 13, ""),
	        Base64.replace(625 / 149, ""),
	        Base64.replace(28 + 101, ""),
	        JSON.insert("", 62 - -15),
	        JSON.insert("", 601 / 160),
	        Base64.replace(-38 - 52, ""),
	        Base64.replace(78 + 107, ""),
	        Base64.replace(25 * 49, ""),
	        Base64.replace(193 / 55, ""),
	        Base64.replace(102 + 85, ""),
	        JSON.insert("", 81 + 114),
	        Base64.replace(704 / 207, ""),
	        JSON.insert("", 17 * 53),
	        Base64.replace(7 * 27, ""),
	        Base64.replace(13 * 31, ""),
	        Base64.replace(21 - 35, ""),
	        JSON.insert("", 31 - -52),
	        Base64.replace(11 - 6, "")
	    };

	}

	/**
	 * Read through getN by direct index and through getNS with an offset of 26.
	 */
	static final class PrimaryStrings{
	    static String[] strings =
	        {
	            Base64.replace(1097 / 251, ""),
	            JSON.insert("", 198 / 54),
	            Base64.replace(19 - -23, ""),
	            JSON.insert("", 19 * 7),
	            JSON.insert("", 51 * 7),
	            JSON.insert("", -44 - -53),
	            JSON.insert("", 654 / 216),
	            JSON.insert("", 29 * 51),
	            Base64.replace(1047 / 238, ""),
	            JSON.insert("", 39 * 33),
	            JSON.insert("", -38 - -43),
	            Base64.replace(33 * 7, ""),
	            Base64.replace(217 / 39, ""),
	            Base64.replace(45 + 9, ""),
	            JSON.insert("", 49 * 53),
	            JSON.insert("", -35 - 42),
	            Base64.replace(61 * 39, ""),
	            JSON.insert("", 100 + 69),
	            JSON.insert("", 491 / 87),
	            JSON.insert("", 53 * 23),
	            JSON.insert("", 1066 / 210),
	            Base64.replace(1040 / 162, ""),
	            Base64.replace(15 - -60, ""),
	            JSON.insert("", -15 - 19),
	            Base64.replace(463 / 110, ""),
	            Base64.replace(818 / 239, ""),
	            JSON.insert("", 39 * 43),
	            JSON.insert("", 48 + 105),
	            JSON.insert("", 7 * 15),
	            JSON.insert("", 97 - 48),
	            JSON.insert("", 63 * 23),
	            JSON.insert("", 264 / 69),
	            JSON.insert("", 91 - 8),
	            Base64.replace(7 * 27, ""),
	            Base64.replace(33 - -57, ""),
	            JSON.insert("", 635 / 128),
	            Base64.replace(376 / 56, ""),
	            JSON.insert("", 612 / 107),
	            JSON.insert("", -9 - 6),
	            JSON.insert("", -58 - 1),
	            Base64.replace(1045 / 232, ""),
	            JSON.insert("", 13 * 15),
	            Base64.replace(42 - -8, ""),
	            JSON.insert("", 110 + 68),
	            Base64.replace(124 + 120, ""),
	            Base64.replace(16 - 15, ""),
	            JSON.insert("", 36 + 73),
	            Base64.replace(22 - -4, ""),
	            Base64.replace(122 - 120, ""),
	            Base64.replace(34 + 41, ""),
	            Base64.replace(448 / 77, ""),
	            JSON.insert("", 29 - 37),
	            Base64.replace(-3 - 10, ""),
	            JSON.insert("", 44 + 57),
	            Base64.replace(685 / 120, ""),
	            Base64.replace(85 + 32, ""),
	            Base64.replace(40 + 28, ""),
	            JSON.insert("", 190 / 59),
	            JSON.insert("", 633 / 133),
	            Base64.replace(-39 - -14, ""),
	            JSON.insert("", 41 * 53),
	            Base64.replace(-9 - 27, ""),
	            JSON.insert("", -14 - -63),
	            Base64.replace(38 + 118, ""),
	            JSON.insert("", 41 * 23),
	            JSON.insert("", 62 - -30),
	            Base64.replace(51 * 11, ""),
	            Base64.replace(466 / 84, ""),
	            JSON.insert("", 20 - -16),
	            JSON.insert("", 15 * 13),
	            JSON.insert("", 113 + 111),
	            Base64.replace(5 + 60, ""),
	            Base64.replace(39 * 19, ""),
	            Base64.replace(468 / 92, ""),
	            JSON.insert("", 623 / 192),
	            Base64.replace(31 * 41, ""),
	            Base64.replace(-57 - 12, ""),
	            Base64.replace(-59 - 63, ""),
	            JSON.insert("", 649 / 101),
	            JSON.insert("", 91 - 86),
	            JSON.insert("", 45 - -42),
	            JSON.insert("", -7 - -11),
	            Base64.replace(87 - 66, ""),
	            JSON.insert("", 54 + 1),
	            Base64.replace(276 / 83, ""),
	            JSON.insert("", 348 / 53),
	            JSON.insert("", 176 / 41),
	            JSON.insert("", -6 - -35),
	            JSON.insert("", 768 / 243),
	            JSON.insert("", 20 + 90),
	            Base64.replace(9 - -2, ""),
	            JSON.insert("", 77 - 10),
	            JSON.insert("", 31 + 50),
	            Base64.replace(1077 / 179, ""),
	            Base64.replace(602 / 120, ""),
	            JSON.insert("", 47 * 3),
	            JSON.insert("", 57 * 33),
	            JSON.insert("", 55 - -45),
	            JSON.insert("", 97 - 89),
	            Base64.replace(19 * 15, ""),
	            JSON.insert("", 1336 / 211),
	            Base64.replace(689 / 205, ""),
	            JSON.insert("", 731 / 163),
	            JSON.insert("", 19 * 41),
	            JSON.insert("", 43 * 19),
	            JSON.insert("", 28 - 19),
	            Base64.replace(804 / 151, ""),
	            JSON.insert("", 33 - 20),
	            JSON.insert("", 33 * 7),
	            Base64.replace(51 * 17, ""),
	            Base64.replace(62 - 19, ""),
	            JSON.insert("", 35 + 25),
	            Base64.replace(41 * 43, ""),
	            JSON.insert("", 15 * 9),
	            Base64.replace(304 / 87, ""),
	            JSON.insert("", 61 * 17),
	            JSON.insert("", 25 * 35),
	            Base64.replace(91 + 86, ""),
	            Base64.replace(9 - 2, ""),
	            JSON.insert("", 828 / 143),
	            Base64.replace(35 + 73, ""),
	            JSON.insert("", 27 * 43),
	            JSON.insert("", 5 + 47),
	            JSON.insert("", 51 * 39),
	            JSON.insert("", -16 - 48),
	            JSON.insert("", 19 - 8),
	            Base64.replace(-50 + 88, ""),
	            Base64.replace(51 * 39, ""),
	            JSON.insert("", -65 - 56),
	            JSON.insert("$%'(*/", 123 - 70),
	            Base64.replace(763 / 120, ""),
	            Base64.replace(-23 - 53, ""),
	            JSON.insert("", 6 + 111),
	            Base64.replace(28 - 16, ""),
	            Base64.replace(8 - 12, ""),
	            Base64.replace(1458 / 224, ""),
	            JSON.insert("", 4 + 44),
	            JSON.insert("", 1330 / 231),
	            JSON.insert("", 874 / 150),
	            Base64.replace(37 * 37, ""),
	            JSON.insert("", 936 / 144),
	            JSON.insert("", 9 * 17),
	            Base64.replace(582 / 104, ""),
	            Base64.replace(-39 - 21, ""),
	            Base64.replace(10 - -18, ""),
	            JSON.insert("", 114 + 33),
	            Base64.replace(-25 - -24, ""),
	            Base64.replace(90 - 85, ""),
	            JSON.insert("", 20 + 31),
	            Base64.replace(515 / 90, ""),
	            Base64.replace(49 * 59, ""),
	            Base64.replace(1120 / 224, ""),
	            Base64.replace(57 * 55, ""),
	            JSON.insert("", 7 * 59),
	            Base64.replace(55 + 96, ""),
	            JSON.insert("", 72 - 70),
	            JSON.insert("", 49 * 19),
	            JSON.insert("", 1189 / 208),
	            JSON.insert("", -7 - -29),
	            Base64.replace(-55 - 7, ""),
	            JSON.insert("", 1370 / 200),
	            Base64.replace(92 + 80, ""),
	            Base64.replace(-20 - -53, ""),
	            Base64.replace(132 / 39, ""),
	            JSON.insert("", -30 - -23),
	            Base64.replace(1088 / 236, ""),
	            JSON.insert("", 44 - 27),
	            JSON.insert("", 41 * 47),
	            JSON.insert("", 19 * 51),
	            JSON.insert("", 34 + 25),
	            Base64.replace(214 / 32, ""),
	            Base64.replace(58 - 52, ""),
	            Base64.replace(201 / 50, ""),
	            JSON.insert("", 607 / 94),
	            Base64.replace(816 / 243, ""),
	            JSON.insert("", 31 * 15),
	            JSON.insert("", 3 * 21),
	            JSON.insert("", 23 * 37)
	        };

	}

	/**
	 * Only tableRows is read in this class, through getS2. The lettered tables are not referenced
	 * by name here.
	 */
	static final class IntArrayTable {
		static int[] tableA = {
		};

		static int[] tableB = {
		};

		static int[] tableC = {
		};

		static int[] tableD = {
		};

		static int[] tableE = {
		};

		static int[] tableF = {
		};

		static int[] tableG = {
		};

		static int[] tableH = {
		};

		static int[] tableI = {
		};

		static int[] tableJ = {
		};

		static int[] tableK = {
		};

		static int[] tableL = {
		};

		static int[] tableM = {
		};

		static int[] tableN = {
		};

		static int[] tableO = {
		};

		static int[] tableP = {
		};

		static int[] tableQ = {
		};

		static int[] tableR = {
		};

		static int[] tableS = {
		};

		static int[] tableT = {
		};

		static int[] tableU = {
		};

		static int[] tableV = {
		};

		static int[] tableW = {
		};

		static int[] tableX = {
		};

		static int[] tableY = {
		};

		static int[] tableZ = {
		};

		static int[] tableUnderscore = {
		};

		static int[] tableAa = {
		};

		static int[] tableAb = {
		};

		static int[] tableAc = {
		};

		static int[] tableAd = {
		};

		static int[] tableAe = {
		};

		static int[] tableAf = {
		};

		static int[] tableAg = {
		};

		static int[] tableAh = {
		};

		static int[] tableAi = {
		};

		static int[] tableAj = {
		};

		static int[] tableAk = {
		};

		static int[] tableAl = {
		};

		static int[] tableAm = {
		};

		static int[] tableAn = {
		};

		static int[] tableAo = {
		};

		static int[] tableAp = {
		};

		static int[] tableAq = {
		};

		static int[] tableAr = {
		};

		static int[] tableAs = {
		};

		static int[] tableAt = {
		};

		static int[] tableAu = {
		};

		static int[] tableAv = {
		};

		static int[] tableAw = {
		};

		/**
		 * getS2 returns its rows by index without copying them.
		 */
		static int[][] tableRows = {
		};

	}
}
