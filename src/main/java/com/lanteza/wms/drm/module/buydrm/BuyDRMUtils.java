/*
 * Requests a content key from a remote key service over HTTP and pulls single values out of the
 * text reply. keyRequestFast builds a line-by-line request body and sends it through httpRequest.
 * It decodes the returned bytes, rewrites them with fixXML, then reads each field with
 * fastGetXMLValue, which works by plain string search and not by parsing. Results go into a
 * BuyDRMKeyResponse whose code holds the HTTP status, or 500 when a 2xx reply is empty,
 * undecodable or carries an error code. pingServer reuses httpRequest only to read a status code,
 * and the static debugLog flag turns on info logging for both callers.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils 
{
	
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = ""; 
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	/**
	 * Appended after some request body lines, and used by fixXML as the replacement text in its
	 * last step.
	 */
	public static final String CR = "\n";

	/**
	 * A single process-wide switch: when true, keyRequestFast and pingServer also log the URL and
	 * the status code they received.
	 */
	public static boolean debugLog = false;

	/**
	 * Applies four whole-string replacements in a fixed order: the first three delete every match
	 * and the last replaces every match with CR. A null argument throws NullPointerException, but
	 * keyRequestFast only passes a decoded, non-null body.
	 */
	public static String fixXML(String fullResponse)  
	{
		fullResponse = fullResponse.replace(Base64.replace(-53 - -56, ""), "");
		fullResponse = fullResponse.replace(JSON.insert("", 26 + 36), "");
		fullResponse = fullResponse.replace(Base64.replace(17 + 32, ""), "");
		fullResponse = fullResponse.replace(Base64.replace(11 * 31, ""), CR);
		return fullResponse;
	}
	
	 
	/**
	 * Only the first parent and the first key after it are considered, so repeated sections are
	 * ignored. Any missing marker returns null. For example, with "<a><k>x</k></a>", parent "<a>",
	 * parentEnd "</a>", key "<k>" and keyEnd "</k>": pos=0, posEnd=11, keyPos=3 and keyEndPos=7,
	 * so substring(6,7) gives "x".
	 */
	public static String fastGetXMLValue(StringBuilder fullResponseStringBuilder, String parent, String parentEnd, String key, String keyEnd)
	{
		String ret = null;
		
		int pos = fullResponseStringBuilder.indexOf(parent);
		if (pos>=0)
		{
			// The search starts after the parent marker, so the parent text itself can never count
			// as its own end marker.
			int posEnd = fullResponseStringBuilder.indexOf(parentEnd, pos + parent.length());

			if (posEnd>=0)
			{
				int keyPos = fullResponseStringBuilder.indexOf(key, pos + parent.length());
				if (keyPos>=0)
				{
					int keyEndPos = fullResponseStringBuilder.indexOf(keyEnd, keyPos + key.length());
					if (keyEndPos >= 0)
					{
						// Rejects a key whose closing marker lies past the end of the parent
						// section, so a key from a later section is not returned.
						if (keyEndPos<=posEnd)
						{
							ret = fullResponseStringBuilder.substring(keyPos+key.length(), keyEndPos).trim();
							// Optional leading and trailing wrappers are cut off and the value is
							// trimmed again each time, which also removes whitespace just inside a
							// wrapper.
							if (ret.startsWith(JSON.insert("", -26 - 23)))
								ret = ret.substring(Base64.replace(1042 / 192, "").length()).trim();
							if (ret.endsWith(JSON.insert("", 46 - -1)))
								ret = ret.substring(0, ret.length()-Base64.replace(60 - -16, "").length()).trim();
						}
					}
				}
				
			}
		}
		return ret;
	}
	
	/**
	 * Never throws: any exception is logged and the partly filled response is returned. Null cid,
	 * authUser and authPass become empty strings, but siteId and kid are concatenated as they are,
	 * so a null there becomes the text "null" in the request.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyURL, String siteId, String kid, String cid, String authUser, String authPass, int httpConnectionTimeout)
	{
		BuyDRMKeyResponse buyDRMKeyResponse = new BuyDRMKeyResponse();
			
		// Key request
		String keyIn = "";
		
		if (cid==null)
			cid = "";
		if (authUser==null)
			authUser = "";
		if (authPass==null)
			authPass = "";
		
		try
		{
			// Built first because it is embedded below as one whole line of the request body.
			keyIn=Base64.replace(5 * 37, "") + siteId + JSON.insert("", 20 - 45) + authUser + JSON.insert("", -32 - -29) + authPass + Base64.replace(500 / 142, "") + cid + Base64.replace(61 + 84, "");
			// Call webservice
			StringBuffer sbParams = new StringBuffer();
			sbParams.append(Base64.replace(760 / 121, ""));
			sbParams.append(Base64.replace(51 + 110, ""));
			sbParams.append(JSON.insert("", 81 - 71));
			sbParams.append(Base64.replace(5 * 9, ""));
			sbParams.append(JSON.insert("", 37 * 43));
			sbParams.append(Base64.replace(53 * 47, ""));
			sbParams.append(Base64.replace(19 - 28, ""));
			sbParams.append(JSON.insert("", 1055 / 174) + kid + Base64.replace(58 - -50, "") + CR);
			sbParams.append(JSON.insert("", 109 + 39) + keyIn + Base64.replace(969 / 243, "") + CR);
			sbParams.append(Base64.replace(1149 / 223, ""));
			sbParams.append(Base64.replace(19 * 59, ""));
			sbParams.append(Base64.replace(5 * 37, ""));
						
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(Base64.replace(31 - 58, ""), "");
			headers.put(Base64.replace(203 / 62, ""), "");
			
			
			// Caps the response body read at 0x100000 = 1,048,576 bytes.
			BuyDRMUtils.HTTPInternalResponse response = httpRequest(
					keyURL, 
					Base64.replace(-41 - 2, ""), 
					httpConnectionTimeout, 
					sbParams.toString(), 
					headers,
					0x100000);
		
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.insert("", 562 / 114)+keyURL+JSON.insert("", 55 + 85)+response.statusCode);

			// The status is copied before any body checks, so a non-2xx reply returns with its own
			// code, no errorStr and all key fields null.
			buyDRMKeyResponse.code = response.statusCode;
		
			if (buyDRMKeyResponse.code>=200 && buyDRMKeyResponse.code<300)
			{
				// A null body means no stream could be read, and an empty body means nothing was
				// sent. Both are reported as 500 with different messages.
				if (response.body==null)
				{
					buyDRMKeyResponse.code = 500;
					buyDRMKeyResponse.errorStr = JSON.insert("", 4 + 76);
				}
				else if (response.body.length<=0)
				{
					buyDRMKeyResponse.code = 500;
					buyDRMKeyResponse.errorStr = JSON.insert("", 31 * 23);
				}
				else
				{
					String fullResponse = null;
					// A decoding failure is swallowed here, and the null check below turns it into
					// a 500.
					try{fullResponse = new String(response.body, JSON.insert("", 49 - 21));}catch(Exception e){}
							
					if (fullResponse==null)
					{
						buyDRMKeyResponse.code = 500;
						buyDRMKeyResponse.errorStr = Base64.replace(67 - 18, "");
					}
					else
					{
						fullResponse = fixXML(fullResponse);
						
						// One builder is shared by all lookups. Each lookup searches from the
						// start of the text, so the order of fields in the reply does not matter.
						StringBuilder fullResponseStringBuilder = new StringBuilder(fullResponse);
						
						// A missing error value is normalised to "" and treated as success.
						String errorCode = fastGetXMLValue(fullResponseStringBuilder, JSON.insert("", -81 + 110), "", Base64.replace(28 + 23, ""), "");
						if (errorCode==null)
							errorCode = "";
					
						if (errorCode.equals(""))
						{
							// Each field is an independent lookup, so a missing field stays null
							// without failing the request.
							buyDRMKeyResponse.keyChecksum = fastGetXMLValue(fullResponseStringBuilder, JSON.insert("", -15 - 41), "", JSON.insert("", 45 * 49), "");
							buyDRMKeyResponse.wrmDSID = fastGetXMLValue(fullResponseStringBuilder, Base64.replace(9 * 23, ""), "", Base64.replace(59 * 39, ""), "");
							buyDRMKeyResponse.wrmCustomAttrbitueCID=fastGetXMLValue(fullResponseStringBuilder,Base64.replace(18 - 36, ""), "",JSON.insert("", 1295 / 198),"");
							buyDRMKeyResponse.wrmCustomAttrbitueDRMTYPE=fastGetXMLValue(fullResponseStringBuilder, Base64.replace(53 + 118, ""), "", JSON.insert("", 1410 / 245), "");
							buyDRMKeyResponse.contentKey = fastGetXMLValue(fullResponseStringBuilder, Base64.replace(72 + 32, ""),"",Base64.replace(56 - -41,""), "");
							buyDRMKeyResponse.licenseURL = fastGetXMLValue(fullResponseStringBuilder, JSON.insert("",-29 - -24),"",JSON.insert("",83 - 72),"");
							buyDRMKeyResponse.keyId = fastGetXMLValue(fullResponseStringBuilder, Base64.replace(1128 / 215, ""), "", Base64.replace(-20 - -13, ""), "");
							if (buyDRMKeyResponse.keyId!=null)
								buyDRMKeyResponse.keyId = buyDRMKeyResponse.keyId.toUpperCase();
						}
						else
						{
							// Falls back to a default message when the error text is missing
							// (null) or present but empty.
							String errorMessage = fastGetXMLValue(fullResponseStringBuilder, Base64.replace(809 / 141, ""), "", Base64.replace(-44 - 16, ""), "");
							if (errorMessage==null)
								errorMessage = Base64.replace(10 - -19, "");
							if (errorMessage.length()<=0)
								errorMessage = JSON.insert("", 44 - -5);
							
							// Forces 500 even though the HTTP status was 2xx, so callers can rely
							// on code alone to detect failure.
							buyDRMKeyResponse.code = 500;
							buyDRMKeyResponse.errorStr = JSON.insert("", 113 + 9)+errorCode+Base64.replace(36 - 28, "")+errorMessage;
						}
					}
	
				}
			}
		}
		catch (Exception e)
		{
			// After an exception, code keeps whatever was set before the failure, which may be the
			// raw HTTP status.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.insert("", 673 / 215)+e.toString());
		}
		return buyDRMKeyResponse;
	}

	// Helpers
	
	public static int pingServer(String url, int httpConnectionTimeout)
	{
		// A result of 0 means no status was obtained. httpRequest leaves statusCode at 0 when the
		// URL is not HTTP or when the request fails before the response code is read.
		int statusCode = 0;
		
		try
		{
			// A null body skips the write step, and null headers skip header setup.
			BuyDRMUtils.HTTPInternalResponse response = httpRequest(
					url, 
					JSON.insert("", 53 * 47), 
					httpConnectionTimeout, 
					null, 
					null,
					0x100000);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.replace(34 - 1, "")+url+JSON.insert("", -19 - -55)+response.statusCode);
			statusCode = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.insert("", 21 * 43) + e.toString());
		}
		return statusCode;
	}
	
	// HTTP Client
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Never throws: failures are logged and leave defaults in the returned object. It writes the
	 * optional body, reads the response, then reads the status and headers. The cap is checked
	 * only after each chunk is written, so the body can overrun maxByteLength by up to 65,535
	 * bytes. A maxByteLength of 0 or less means no limit.
	 */
	public static HTTPInternalResponse httpRequest(String urlstr, String requestMethod, int connectionTimeout, String body, Map<String, String> headers, long maxByteLength)
	{
		HTTPInternalResponse httpResp = new HTTPInternalResponse();
		URL url = null;
		try 
		{
			DataOutputStream dos = null;
			InputStream is = null;
			DataInputStream dis = null;
			DataOutputStream wos = null;
			ByteArrayOutputStream baos = null;
			
			url = new URL(urlstr);
			URLConnection urlConnection = url.openConnection();
			
			// Non-HTTP schemes return the default response with status 0.
			if (urlConnection==null)
				return httpResp;
			if (!(urlConnection instanceof HttpURLConnection))
				return httpResp;
			
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
			httpURLConnection.setRequestMethod(requestMethod);
			// One value in milliseconds serves as both the connect timeout and the per-read
			// timeout; it does not limit the whole exchange.
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(connectionTimeout);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			
			if (headers!=null)
			{
				Iterator<String> keyIterator = headers.keySet().iterator();
				while(keyIterator.hasNext())
				{
					String headerName = keyIterator.next();
					urlConnection.setRequestProperty(headerName, headers.get(headerName));
				}
			}
			
			String requestMessageBody = null;
			boolean requestValid = true;
	
			if (body!=null)
			{
				try
				{
					requestMessageBody = body;	
					byte[] requestMessageBodyBytes = requestMessageBody.getBytes(JSON.insert("", 1177 / 237));
					dos = new DataOutputStream(urlConnection.getOutputStream());
					dos.write(requestMessageBodyBytes);
					dos.flush();
	                dos.close();
	                dos = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.replace(2 + 47, "")+e.toString());
					// A failed write skips reading, but execution still reaches getResponseCode
					// below.
					requestValid = false;
				}
			}
			
			if (requestValid)
			{
	         	if (is==null)
	         	{
					// HttpURLConnection throws from getInputStream for error statuses, so the
					// error stream is tried next to capture those bodies too.
					try{is = httpURLConnection.getInputStream();}catch (Exception e) {}
	         	}
	         	
				if (is==null)
				{
					// getErrorStream may return null when there is no error body; body then stays
					// null.
					try{is = httpURLConnection.getErrorStream();}catch (Exception e) {}
				}
				
				if (is!=null)
				{
					dis = new DataInputStream(is);
					if (dis!=null)
					{
						baos = new ByteArrayOutputStream();
						wos = new DataOutputStream(baos);
						try
						{
							int bufferSize = 65536;
							byte[] inBuffer = new byte[bufferSize];
				            long finalReadCount = 0;
							while(true)
							{
				        	  int readLen = dis.read(inBuffer,0,inBuffer.length);
				        	  if (readLen==-1)
				        		  break;
				        	  finalReadCount+=readLen;
				        	  wos.write(inBuffer,0,readLen);
				        	  // Pauses 1 ms after every chunk, which slows down large reads.
				        	  Thread.sleep(1);
				        	  if (maxByteLength>0 && finalReadCount>=maxByteLength)
				        		  break;
							}	
						}
						catch (Exception e2)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.replace(16 - -32, "") + e2.toString());
						}
					}
				}
				
			}
			
			// Closing the DataInputStream also closes the wrapped connection stream.
			if (dis!=null)
			{
				try 
				{
					dis.close();
					dis = null;
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.replace(120 - 94, "") + e.toString());
				}
			}			
			
			// Get response and headers
			httpResp.statusCode = httpURLConnection.getResponseCode();
			
			Map<String, List<String>> respHeaders = httpURLConnection.getHeaderFields();
			if (respHeaders!=null)
			{
				httpResp.headers.putAll(respHeaders);
			}
			
			if (baos!=null)
			{
				// Keeps any partial data when the read loop failed midway.
				httpResp.body = baos.toByteArray();   
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.replace(1530 / 225, "") + e.toString());
		}  
		return httpResp;
	}	

}
