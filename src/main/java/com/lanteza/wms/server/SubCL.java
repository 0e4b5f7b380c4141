/*
 * Checks this server's license against remote activation hosts and reports usage, system details
 * and per-tracker usage counters to them. cs is the entry point: it verifies the buffer it is
 * given, collects MAC addresses and version data, and runs runLicenseCheck. runLicenseCheck tries
 * each configured host through checkServerAddress, which runs authenticateSession,
 * checkKeyExchange and verifySerial in that order on one SubSes and then sends reports through
 * sendLogLines. Reports that cannot be sent are kept RC4-encrypted in a local file by
 * saveDelayedLogLines, and the next successful session sends them first. After a successful cs, pg
 * starts the MR thread whenever checkIntervalMs has passed; lastCheckTime, checkRunning and
 * checkThread are the state shared between pg and that thread, guarded by this object's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * One instance carries the collected system data, proxy settings and scheduling state across
 * checks. Only lastCheckTime, checkRunning and checkThread are read and written under the lock;
 * the other fields are written by whichever thread runs a check.
 */
public class SubCL {
	/**
	 * Lets checkServerAddress report which stage failed as well as the error code. 0 means no
	 * stage failed, 1 to 3 are the three handshake steps and 4 is the report upload;
	 * runLicenseCheck reads it to decide whether every host failed early.
	 */
	class CSIResults {
		int resultCode = 0;
	}

	/**
	 * One report waiting to be sent. timestamp is what gets persisted, as epoch milliseconds;
	 * timeText is only set when a line is loaded back from the file and is sent as the date of a
	 * delayed report.
	 */
	class DelayedLogLine {
		Date timestamp = null;
		String timeText = null;
		String message = null;
	}

	/**
	 * Milliseconds passed to HttpURLConnection.setConnectTimeout for every request, 8000 until sct
	 * changes it.
	 */
	private int connectTimeout = 8000;

	/**
	 * The next five fields are filled by collectSystemInfo and copied into each new SubSes or into
	 * the report text.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * Stays -1 until cs completes a successful check; while it is -1, pg schedules nothing, so
	 * periodic checks start only after a first success.
	 */
	private long lastCheckTime = -1;
	/**
	 * True from the moment pg starts an MR thread until that thread clears it, so at most one
	 * background check runs at a time.
	 */
	private boolean checkRunning = false;
	/**
	 * Sent in every report and incremented by buildReport only when the whole report was built
	 * without an exception.
	 */
	private int reportCount = 0;
	/**
	 * Default is 3,600,000 ms (one hour); cs may replace it with a number of hours read from the
	 * license text.
	 */
	private int checkIntervalMs = 60 * 60 * 1000;

	/**
	 * Built by the constructor from server properties; null means sendHttpRequest connects
	 * directly.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * Background thread that runs one runLicenseCheck for pg. When the check ends it clears the
	 * owner's scheduling state so pg can start the next one.
	 */
	class MR extends Thread {
		SubCL owner = null;

		public MR(SubCL owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			int errorCode = owner.runLicenseCheck();

			// Cleared under the same monitor pg holds when it tests checkRunning, so pg cannot see
			// a half-cleared state.
			synchronized ((Object) owner) {
				owner.checkRunning = false;
				owner.checkThread = null;
			}

			// 7 is the code verifySerial returns when the optional second validation header is
			// present but does not match; the thread logs and ends the JVM with status 1.
			if (errorCode == 7) {
				WMSLoggerFactory.getLogger(null).error((Base64.replace(8 + 79, "")));
				System.exit(1);
			}
		}
	}

	private MR checkThread = null;

	/**
	 * Reads proxy settings from the server's properties. Any exception is swallowed and leaves the
	 * proxy fields as they were, so requests then go out without a proxy.
	 */
	public SubCL() {
		try {
			IServer server = Server.getInstance();
			if (server != null) {
				// The default is null, so a proxy object is created only when this property is
				// set; its port falls back to 8080.
				String proxyHost = server.getProperties().getPropertyStr(JSON.insert("", (-35 - -47)), null);
				if (proxyHost != null) {
					int proxyPort = server.getProperties().getPropertyInt(Base64.replace((-54 - 9), ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}

				// The current field values are used as defaults, so missing properties leave user
				// and password null.
				proxyUser = server.getProperties().getPropertyStr(JSON.insert("", (-23 - 21)), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(JSON.insert("", (606 / 87)), proxyPassword);
			}
		} catch (Exception ex) {
		}
	}

	public int gct() {
		return connectTimeout;
	}

	public void sct(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins every map entry as name, separator, value, with a delimiter between entries, giving
	 * one string that is sent as a single request header. Entries come out in HashMap iteration
	 * order, not insertion order. For two entries a=1 and b=2 the result is a, separator, 1,
	 * delimiter, b, separator, 2, in whichever order the map yields the keys.
	 */
	private final String encodeParams(Map<String, String> map) {
		Iterator<String> keyList = map.keySet().iterator();
		StringBuffer content = new StringBuffer();
		while (keyList.hasNext()) {
			String name = keyList.next();
			String value = (String) map.get(name);
			// A delimiter is added only before the second and later entries, so an empty map gives
			// an empty string.
			if (content.length() > 0)
				content.append(Base64.replace((1276 / 223), ""));
			content.append(name + JSON.insert("", (-33 - 19)) + value + "");
		}
		return content.toString();
	}

	/**
	 * Sends one HTTP request and returns the whole response body as bytes. Response headers are
	 * copied into returnHeaders after the body has been read, and callers check the status through
	 * SubSes.processHeaders on those headers. Every exception propagates; each caller turns a
	 * failure here into error code 4.
	 */
	private final byte[] sendHttpRequest(String httpUrl, String method, byte[] write, Map<String, String> headers,
			Map<String, List<String>> returnHeaders) throws Exception {
		byte[] read = null;
		DataInputStream in = null;
		DataOutputStream out = null;

		HttpURLConnection conn = null;

		URL url = new URL(httpUrl);
		if (proxy != null) {
			conn = (HttpURLConnection) url.openConnection(proxy);

			// When both proxy credentials are set, the proxy authorization header carries the
			// Base64 of user and password joined together.
			if (proxyUser != null & proxyPassword != null) {
				conn.setRequestProperty(JSON.insert("", (906 / 151)), JSON.insert("", (28 + 8)) + Base64.encodeBytes(
						new String(proxyUser + "" + proxyPassword).getBytes()));
			}
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		conn.setConnectTimeout(gct());
		// With no method given, HttpURLConnection keeps its default of GET, which is what the
		// three handshake steps use since they send no body.
		if (method != null)
			conn.setRequestMethod(method);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		// This property is set on every request; a length property is added only when there is a
		// body.
		conn.setRequestProperty(JSON.insert("", (512 / 137)), "");
		if (write != null) {
			conn.setRequestProperty(JSON.insert("", (117 / 34)), write.length + "");
		}

		// Caller headers are applied after the defaults, and setRequestProperty replaces an
		// earlier value, so a caller header with the same name wins.
		if (headers != null) {
			Iterator<String> entries = headers.keySet().iterator();
			while (entries.hasNext()) {
				String name = entries.next();
				conn.setRequestProperty(name, (String) headers.get(name));
			}
		}

		// The body must be written before getInputStream, which is the call that completes the
		// request and reads the response.
		if (write != null) {
			OutputStream os = conn.getOutputStream();
			os.write(write);
			os.flush();
		}

		in = new DataInputStream(conn.getInputStream());
		int size = 0;
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		out = new DataOutputStream(byteout);
		// Reads in 64 KiB chunks until read returns -1; a 200 KiB body takes at least four reads.
		int bufSize = (64 * 1024);
		byte[] buffer = new byte[bufSize];
		while (true) {
			size = in.read(buffer, 0, bufSize);
			if (size == -1)
				break;
			out.write(buffer, 0, size);

			// Pauses one millisecond after each read that returned data, so a long body is drained
			// slowly rather than in a tight loop.
			Thread.sleep(1);
		}
		if (returnHeaders != null)
			returnHeaders.putAll(conn.getHeaderFields());

		in.close();

		read = byteout.toByteArray();

		return read;
	}

	/**
	 * First handshake step: sends fixed parameters plus a client nonce from
	 * subSession.generateNonce and checks the server's challenge response with
	 * subSession.authorize. On success it stores the server nonce and realm in subSession, which
	 * checkKeyExchange needs next. It returns 0 on success, 2 for a missing or rejected challenge,
	 * nonce or realm, 4 when the request fails, 5 for an unexpected status and 1 when anything
	 * else throws.
	 */
	private final int authenticateSession(String url, SubSes subSession) {
		int errorCode = 1;
		try {
			Map<String, String> params = null;
			Map<String, String> headers = null;
			Map<String, List<String>> returnHeaders = new HashMap<String, List<String>>();
			headers = new HashMap<String, String>();
			params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSession.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			// All parameters travel as one encoded request header next to the session cookie
			// header; no body is sent.
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());

			try {
				sendHttpRequest(url, null, null, headers, returnHeaders);
			} catch (Exception ex) {
				return 4;
			}

			Map<String, String> rheaders = subSession.processHeaders(returnHeaders);
			// If the status header is missing, statusCode is null and equals throws; the outer
			// catch then leaves the result at 1.
			String statusCode = (String) rheaders.get(JSON.insert("", (-38 - 17)));

			if (!statusCode.equals(JSON.insert("", (63 * 59)))) {
				errorCode = 5;
			} else {

				String challangeResp = (String) rheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (challangeResp == null) {
					errorCode = 2;
				} else {
					if (!subSession.authorize(challangeResp, RTMPRequestAdapter.fN(ModuleConnect.getNS(26)))) {
						errorCode = 2;
					} else {
						String serverNonce = (String) rheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored before the null test, so a missing nonce is also
						// stored as null, and checkKeyExchange then leaves the authorize parameter
						// out.
						subSession.setServerNonce(serverNonce);
						if (serverNonce == null) {
							errorCode = 2;
						} else {
							String serverRealm = (String) rheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							subSession.setServerRealm(serverRealm);
							if (serverRealm == null) {
								errorCode = 2;
							} else {
								errorCode = 0;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return errorCode;
	}

	/**
	 * Second handshake step: sends an authorize response built from the stored server nonce and
	 * realm together with subSession's DH key, then takes the encryption key header from the
	 * reply. subSession.calculateEncryptionKey derives the session key from it. Returns 0 on
	 * success, 6 when the header is missing or no key results, and 4, 5 or 1 as
	 * authenticateSession does.
	 */
	private final int checkKeyExchange(String url, SubSes subSession) {
		int errorCode = 1;
		try {
			Map<String, String> params = null;
			Map<String, String> headers = null;
			Map<String, List<String>> returnHeaders = new HashMap<String, List<String>>();
			headers = new HashMap<String, String>();
			params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			// The authorize parameter is sent only when both nonce and realm were stored by
			// authenticateSession.
			String serverNonce = subSession.getServerNonce();
			if (serverNonce != null) {
				String serverRealm = subSession.getServerRealm();
				if (serverRealm != null) {
					String auhtorizeResponse = subSession.getAuhtorizeResponse(serverNonce, serverRealm);
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), auhtorizeResponse);
				}
			}

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSession.getDHKey());
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());

			try {
				sendHttpRequest(url, null, null, headers, returnHeaders);
			} catch (Exception ex) {
				return 4;
			}

			Map<String, String> rheaders = subSession.processHeaders(returnHeaders);
			String statusCode = (String) rheaders.get(JSON.insert("", (126 / 38)));

			if (!statusCode.equals(Base64.replace((110 + 68), ""))) {
				errorCode = 5;
			} else {

				String encKey = (String) rheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (encKey == null) {
					errorCode = 6;
				} else {

					// The derived key is read back through getEncKey, and a null result is treated
					// like a missing header.
					subSession.calculateEncryptionKey(encKey);
					if (subSession.getEncKey() == null) {
						errorCode = 6;
					} else {
						errorCode = 0;
					}
				}
			}
		} catch (Exception ex) {
		}
		return errorCode;
	}

	/**
	 * Third handshake step: sends the serial number passed through subSession.encodeToStr and
	 * checks the server's license response against subSession.getValidateResponse for the same
	 * serial. Returns 0 when it matches, 3 when the response is missing or different, 7 when the
	 * optional second response is present but different, and 4, 5 or 1 as the other steps do.
	 */
	private final int verifySerial(String url, SubSes subSession) {
		int errorCode = 1;
		try {
			Map<String, String> params = null;
			Map<String, String> headers = null;
			Map<String, List<String>> returnHeaders = new HashMap<String, List<String>>();
			headers = new HashMap<String, String>();
			params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			byte[] snArray = subSession.getSerialNumber().getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), (String) subSession.encodeToStr(snArray, 0,
					snArray.length));
			// A default value is put first; the block below replaces it only when the license text
			// contains a certain marker.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)),
					RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			// Any failure reading or decoding license data is ignored and the default value stays.
			try {
				String key0 = (String) MediaStreamBase.sinfo.get("");
				byte[] license = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				String scramble = RTMPRequestAdapter.fS(license, key0);
				if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0) {
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)),
							RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			} catch (Exception ex) {
			}

			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());

			try {
				sendHttpRequest(url, null, null, headers, returnHeaders);
			} catch (Exception ex) {
				return 4;
			}

			Map<String, String> rheaders = subSession.processHeaders(returnHeaders);
			String statusCode = (String) rheaders.get(JSON.insert("", (23 + 75)));

			if (!statusCode.equals(JSON.insert("", (26 + 72)))) {
				errorCode = 5;
			} else {

				String licenseResponse = (String) rheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(
						21)));

				if (licenseResponse == null)
					errorCode = 3;
				else {

					if (!licenseResponse.equals(subSession.getValidateResponse(subSession.getSerialNumber(),
							RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						errorCode = 3;
					else {

						String tempLicenseResponse = (String) rheaders.get(RTMPRequestAdapter.fN(ModuleConnect
								.getN(170)));

						// A missing second response is accepted; only a present and different one
						// gives 7, which makes MR end the JVM.
						if (tempLicenseResponse != null
								&& !tempLicenseResponse.equals(subSession.getValidateResponse(subSession.getSerialNumber(),
										RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
							errorCode = 7;
						else
							errorCode = 0;
					}
				}
			}
		} catch (Exception ex) {
		}
		return errorCode;
	}

	/**
	 * Builds the report text as lines of label and value: version, MAC, serial, report count,
	 * server and session GUIDs, several system properties, the processor count, the add-on names
	 * and the license summary. Each property is read in its own try so a failure puts a fallback
	 * value in its place. Any other exception stops the remaining lines and returns what was built
	 * so far, and then reportCount is not incremented.
	 */
	private final StringBuffer buildReport(SubSes subSession) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + ""
					+ RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSession.getWowzaProVersion() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSession.getMacAddress() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSession.getSerialNumber() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			// The first value is only kept if getProperty throws; a missing property returns null
			// and is appended as the text null.
			String temp = JSON.insert("", (863 / 218));
			try {
				temp = System.getProperty(JSON.insert("", (1155 / 247)));
			} catch (Exception ex) {
				temp = JSON.insert("", (33 - -28));
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + temp + "\n");
			temp = Base64.replace((758 / 114), "");
			try {
				temp = System.getProperty(Base64.replace((38 + 12), ""));
			} catch (Exception ex) {
				temp = Base64.replace((61 + 88), "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + temp + "\n");
			temp = Base64.replace((322 / 75), "");
			try {
				temp = System.getProperty(JSON.insert("", (39 - 34)));
			} catch (Exception ex) {
				temp = JSON.insert("", (53 * 55));
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + temp + "\n");
			temp = JSON.insert("", (-17 - -32));
			try {
				temp = Runtime.getRuntime().availableProcessors() + "";
			} catch (Exception ex) {
				temp = Base64.replace((43 * 29), "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + temp + "\n");
			temp = Base64.replace((53 * 7), "");
			try {
				temp = System.getProperty(Base64.replace((42 + 18), ""));
			} catch (Exception ex) {
				temp = Base64.replace((624 / 91), "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + temp + "\n");
			temp = JSON.insert("", (50 - -42));
			try {
				temp = System.getProperty(JSON.insert("", (279 / 56)));
			} catch (Exception ex) {
				temp = JSON.insert("", (672 / 105));
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + temp + "\n");
			temp = Base64.replace((109 + 29), "");
			try {
				temp = System.getProperty(Base64.replace((39 * 3), ""));
			} catch (Exception ex) {
				temp = JSON.insert("", (62 - 57));
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + temp + "\n");
			temp = JSON.insert("", (30 - 17));
			try {
				temp = System.getProperty(Base64.replace((3 * 31), ""));
			} catch (Exception ex) {
				temp = JSON.insert("", (61 * 33));
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + temp + "\n");

			// If sinfo has no list under this key, the iterator call throws and the rest of the
			// report, including the summary, is skipped.
			List<String> addonList = (List<String>) MediaStreamBase.sinfo.get(JSON.insert("", (739 / 135)));
			Iterator<String> iter = null;
			temp = "";
			iter = addonList.iterator();
			while (iter.hasNext()) {
				// Only the first field of each split add-on entry is added to the line.
				String[] addon = iter.next().split(JSON.insert("", (34 + 71)));
				if (addon.length >= 1) {
					if (temp.length() > 0)
						temp = temp + "";
					temp = temp + addon[0];
				}
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + temp + "\n");
			// The summary line is added only when collectLicenseSummary returns a non-empty
			// string.
			temp = collectLicenseSummary();
			if (temp.length() > 0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + temp + "\n");
			reportCount++;

		} catch (Exception ex) {
		}

		return sb;
	}

	/**
	 * Builds the usage summary appended to reports, or returns an empty string when the license
	 * text lacks a certain marker or when anything throws. It counts feature markers in the
	 * license text, reads a version number from it, and reads the result of getAndClear from many
	 * license session trackers and the protocol usage tracker. Each tracker call is checked with
	 * the key buffers described below, and a mismatch logs and ends the JVM. The result joins four
	 * parts: tier and per-tracker counts, two flag sections and the protocol usage row.
	 */
	private final String collectLicenseSummary() {
		String encryptedLicenseString = "";

		try {
			String license0 = (String) MediaStreamBase.sinfo.get("");
			byte[] license0Bytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String license = RTMPRequestAdapter.fS(license0Bytes, license0);
			int pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168)));
			if (pos1 >= 0) {
				int encProCount = 0;
				int encPremCount = 0;
				int encEntCount = 0;
				int encExprCount = 0;
				int licenseStringVer = 0;
				String[] lines = null;
				{
					// Each tier has two markers; a count reaches 2 only when both are found. The
					// test is pos1 > 0, so a marker at index 0 is not counted.
					pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134)));
					if (pos1 > 0)
						encProCount++;
					pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140)));
					if (pos1 > 0)
						encProCount++;
					pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136)));
					if (pos1 > 0)
						encPremCount++;
					pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142)));
					if (pos1 > 0)
						encPremCount++;
					pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138)));
					if (pos1 > 0)
						encEntCount++;
					pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144)));
					if (pos1 > 0)
						encEntCount++;
					pos1 = license.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148)));
					if (pos1 > 0)
						encExprCount++;
					// If several lines carry the version key, the last one wins; an unparsable
					// number throws, and the outer catch then returns an empty string for the
					// whole summary.
					lines = license.split(JSON.insert("", (61 * 35)));
					for (int i = 0; i < lines.length; i++) {
						String values[] = lines[i].split(JSON.insert("", (21 * 55)));
						if (values.length == 2) {
							if (values[0].equals("")) {
								licenseStringVer = Integer.parseInt(values[1]);
							}
						}
					}
				}

				Server server = Server.getInstance();
				byte[] license1 = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", (23 + 35)))).toByteArray();
				byte[] license2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.replace((1495 / 218), ""))).toByteArray();
				int i = 0;

				// keyBuffer[i] is lc[i] XOR license1[(i + 11) % len1] XOR license2[(i + 6) %
				// len2]. With len1 = 20 and len2 = 8, i = 12 uses license1[3] and license2[2].
				byte[] keyBuffer = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keyBuffer, 0, ModuleConnect.lc.length);
				while (i < ModuleConnect.lc.length) {
					keyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
					keyBuffer[i] ^= (byte) license2[(i + 6) % (license2.length)];
					i++;
				}

				boolean[][] protocolUsageArray = null;
				Server.ProtocolUsageSessionTracker protocolUsageSessionTracker = server.getProtocolUsageTracker();

				i = 0;
				// testKeyBuffer starts as lc XOR license1 only, without the license2 term. It
				// equals keyBuffer afterwards only where getAndClear has changed it, or where the
				// license2 byte is zero.
				byte[] testKeyBuffer = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
				while (i < ModuleConnect.lc.length) {
					testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
					i++;
				}
				protocolUsageArray = protocolUsageSessionTracker.getAndClear(testKeyBuffer);
				i = 0;
				while (i < ModuleConnect.lc.length) {
					// Every byte must match after the call; the first mismatch logs both byte
					// values and exits with status 1.
					if (testKeyBuffer[i] != keyBuffer[i]) {
						WMSLoggerFactory.getLogger(null)
								.error((JSON.insert("", (-48 - 38)) + testKeyBuffer[i] + "" + keyBuffer[i]));
						System.exit(1);
					}
					i++;
				}

				long[] tracker11Usage = null;
				{
					// The blocks for the other trackers repeat the same steps: fresh
					// testKeyBuffer, getAndClear, then the byte-by-byte compare. The ids are 11 to
					// 19, 1 to 7, 9 and 10, and each result is kept in its own variable for the
					// text below.
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(11);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker11Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null)
									.error(Base64.replace((-36 - 9), "") + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker12Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(12);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker12Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(JSON.insert("", (312 / 82)) + testKeyBuffer[i] + "" + keyBuffer[i]));
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker14Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(14);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker14Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(JSON.insert("", (96 - 25)) + testKeyBuffer[i] + "" + keyBuffer[i]));
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker15Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(15);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker15Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(JSON.insert("", (687 / 214))) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker16Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(16);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker16Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null)
									.error((Base64.replace((70 + 13), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker17Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(17);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker17Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((-6 - 2), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker18Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(18);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker18Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(JSON.insert("", (55 * 7))) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker19Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(19);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker19Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(JSON.insert("", (35 - 54))) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker13Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(13);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker13Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((170 / 38), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker1Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(1);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker1Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((77 + 47), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker2Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(2);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker2Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((504 / 88), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				StringBuffer sb = new StringBuffer();
				sb.append("");

				sb.append(JSON.insert("", (517 / 78)));

				// The enterprise flag depends on both enterprise markers being found, and the next
				// flag on any expression marker.
				sb.append(Base64.replace((15 * 59), "") + (encEntCount >= 2 ? JSON.insert("", (-31 - 59))
						: Base64.replace((132 / 31), "")) + "");

				sb.append(JSON.insert("", (19 * 5)) + licenseStringVer + "");

				sb.append(Base64.replace((59 * 15), "") + (encExprCount > 0 ? JSON.insert("", (5 * 43))
						: JSON.insert("", (67 + 88))) + "");

				// Trackers that returned null are left out; the others contribute entries 0, 1 and
				// 2 of their long array.
				if (tracker1Usage != null) {
					sb.append(JSON.insert("", (1577 / 239)) + tracker1Usage[0] + "");
					sb.append(Base64.replace((-55 + 113), "") + tracker1Usage[1] + "");
					sb.append(Base64.replace((35 * 51), "") + tracker1Usage[2] + "");
				}
				if (tracker2Usage != null) {
					sb.append(JSON.insert("", (-60 - -3)) + tracker2Usage[0] + "");
					sb.append(JSON.insert("", (59 * 13)) + tracker2Usage[1] + "");
					sb.append(Base64.replace((43 * 33), "") + tracker2Usage[2] + "");
				}
				if (tracker11Usage != null) {
					sb.append(JSON.insert("", (59 - -17)) + tracker11Usage[0] + "");
					sb.append(JSON.insert("", (708 / 124)) + tracker11Usage[1] + "");
					sb.append(Base64.replace((28 - -9), "") + tracker11Usage[2] + "");
				}
				if (tracker12Usage != null) {
					sb.append(Base64.replace((9 - 3), "") + tracker12Usage[0] + "");
					sb.append(JSON.insert("", (8 - -42)) + tracker12Usage[1] + "");
					sb.append(JSON.insert("", (28 + 29)) + tracker12Usage[2] + "");
				}
				if (tracker13Usage != null) {
					sb.append(Base64.replace((35 - 38), "") + tracker13Usage[0] + "");
					sb.append(Base64.replace((77 + 108), "") + tracker13Usage[1] + "");
					sb.append(JSON.insert("", (-25 - 33)) + tracker13Usage[2] + "");
				}
				if (tracker14Usage != null) {
					sb.append(JSON.insert("", (1208 / 226)) + tracker14Usage[0] + "");
					sb.append(Base64.replace((659 / 182), "") + tracker14Usage[1] + "");
					sb.append(JSON.insert("", (39 * 5)) + tracker14Usage[2] + "");
				}
				if (tracker15Usage != null) {
					sb.append(Base64.replace((23 - 13), "") + tracker15Usage[0] + "");
					sb.append(Base64.replace((830 / 204), "") + tracker15Usage[1]
							+ "");
					sb.append(Base64.replace((1073 / 180), "") + tracker15Usage[2] + "");
				}
				if (tracker16Usage != null) {
					sb.append(JSON.insert("", (812 / 128)) + tracker16Usage[0] + "");
					sb.append(Base64.replace((225 / 73), "") + tracker16Usage[1] + "");
					sb.append(JSON.insert("", (214 / 49)) + tracker16Usage[2] + "");
				}
				if (tracker17Usage != null) {
					sb.append(Base64.replace((410 / 93), "") + tracker17Usage[0] + "");
					sb.append(Base64.replace((1182 / 202), "") + tracker17Usage[1] + "");
					sb.append(JSON.insert("", (86 + 38)) + tracker17Usage[2] + "");
				}
				if (tracker18Usage != null) {
					sb.append(JSON.insert("", (14 - 48)) + tracker18Usage[0] + "");
					sb.append(Base64.replace((-34 - -5), "") + tracker18Usage[1] + "");
					sb.append(JSON.insert("", (-66 - 41)) + tracker18Usage[2] + "");
				}
				if (tracker19Usage != null) {
					sb.append(Base64.replace((18 - 2), "") + tracker19Usage[0] + "");
					sb.append(JSON.insert("", (801 / 231)) + tracker19Usage[1] + "");
					sb.append(JSON.insert("", (25 * 51)) + tracker19Usage[2] + "");
				}

				// Drops the last character of the buffer, trimming the last item appended. It runs
				// even when no tracker data was added, and then trims the last version or flag
				// item instead.
				sb.setLength(sb.length() - 1);

				sb.append("");

				// Tracker 3 is read only now, after the first section is finished, and feeds the
				// premium section.
				long[] tracker3Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(3);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker3Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((12 + 19), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				StringBuffer sb2 = new StringBuffer();
				sb2.append("");
				sb2.append(JSON.insert("", (54 - -59)));
				sb2.append(Base64.replace((36 + 94), "") + (encPremCount >= 2 ? Base64.replace((-38 - 34), "")
						: JSON.insert("", (267 / 74))) + "");
				if (tracker3Usage != null) {
					// In this section and the next, only whether entry 1 of a tracker is above
					// zero is reported, not the counts.
					sb2.append(Base64.replace((8 + 37), "") + (tracker3Usage[1] > 0
							? Base64.replace((32 - 34), "") : Base64.replace((83 + 84), "")) + "");
				}
				sb2.setLength(sb2.length() - 1);

				sb2.append("");

				long[] tracker4Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(4);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker4Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((1333 / 207), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker9Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(9);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker9Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((-30 - -19), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker5Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(5);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker5Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((38 - 8), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker10Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(10);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker10Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(JSON.insert("", (59 - -46))) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker6Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(6);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker6Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(JSON.insert("", (23 * 25))) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				long[] tracker7Usage = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(7);

					i = 0;
					testKeyBuffer = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, testKeyBuffer, 0, ModuleConnect.lc.length);
					while (i < ModuleConnect.lc.length) {
						testKeyBuffer[i] ^= (byte) license1[(i + 11) % (license1.length)];
						i++;
					}
					tracker7Usage = sessionTracker.getAndClear(testKeyBuffer);

					i = 0;
					while (i < ModuleConnect.lc.length) {
						if (testKeyBuffer[i] != keyBuffer[i]) {
							WMSLoggerFactory.getLogger(null).error(
									(Base64.replace((57 * 39), "")) + testKeyBuffer[i] + "" + keyBuffer[i]);
							System.exit(1);
						}
						i++;
					}
				}

				StringBuffer sb3 = new StringBuffer();
				sb3.append("");
				sb3.append(JSON.insert("", (3 - -63)));
				sb3.append(JSON.insert("", (626 / 171)) + (encProCount >= 2 ? Base64.replace((101 - 43), "")
						: Base64.replace((-34 - -2), "")) + "");
				// Trackers 4, 5, 6, 7, 9 and 10 each add one flag when non-null; the section is
				// trimmed by one character even when none were added.
				if (tracker4Usage != null) {
					sb3.append(JSON.insert("", (19 * 5)) + (tracker4Usage[1] > 0
							? Base64.replace((-26 - 28), "") : Base64.replace((-39 - -15), "")) + "");
				}
				if (tracker5Usage != null) {
					sb3.append(Base64.replace((-52 - -8), "") + (tracker5Usage[1] > 0
							? JSON.insert("", (502 / 76)) : JSON.insert("", (57 * 9))) + "");
				}
				if (tracker6Usage != null) {
					sb3.append(Base64.replace((24 - 20), "") + (tracker6Usage[1] > 0
							? Base64.replace((3 + 92), "") : Base64.replace((868 / 250), "")) + "");
				}
				if (tracker7Usage != null) {
					sb3.append(Base64.replace((978 / 171), "") + (tracker7Usage[1] > 0
							? JSON.insert("", (29 * 17)) : JSON.insert("", (81 + 7))) + "");
				}
				if (tracker9Usage != null) {
					sb3.append(Base64.replace((-16 - 36), "") + (tracker9Usage[1] > 0
							? JSON.insert("", (526 / 81)) : Base64.replace((46 - -24), "")) + "");
				}
				if (tracker10Usage != null) {
					sb3.append(JSON.insert("", (50 - -51)) + (tracker10Usage[1] > 0
							? Base64.replace((740 / 108), "") : Base64.replace((1489 / 238), "")) + "");
				}
				sb3.setLength(sb3.length() - 1);

				sb3.append("");

				StringBuffer sb4 = new StringBuffer();
				sb4.append("");

				sb4.append(JSON.insert("", (-57 - 21)));
				// Row 1 of the protocol usage array is reported; entry 11 comes before entry 10 in
				// the output. The trailing character is trimmed only inside this branch.
				if (protocolUsageArray != null) {
					sb4.append(JSON.insert("", (-24 + 67)) + protocolUsageArray[1][0] + "");
					sb4.append(JSON.insert("", (409 / 65)) + protocolUsageArray[1][1] + "");
					sb4.append(JSON.insert("", (310 / 91)) + protocolUsageArray[1][2] + "");
					sb4.append(Base64.replace((302 / 85), "") + protocolUsageArray[1][3] + "");
					sb4.append(JSON.insert("", (77 + 123)) + protocolUsageArray[1][4] + "");
					sb4.append(JSON.insert("", (-31 - 18)) + protocolUsageArray[1][5] + "");
					sb4.append(JSON.insert("", (-2 - -63)) + protocolUsageArray[1][6] + "");
					sb4.append(JSON.insert("", (55 * 35)) + protocolUsageArray[1][7] + "");
					sb4.append(Base64.replace((1174 / 191), "") + protocolUsageArray[1][8] + "");
					sb4.append(JSON.insert("", (13 + 78)) + protocolUsageArray[1][9] + "");
					sb4.append(Base64.replace((-53 - 52), "") + protocolUsageArray[1][11] + "");
					sb4.append(Base64.replace((767 / 176), "") + protocolUsageArray[1][10] + "");
					sb4.append(JSON.insert("", (498 / 109)) + protocolUsageArray[1][12] + "");
					sb4.append(JSON.insert("", (1060 / 181)) + protocolUsageArray[1][13] + "");
					sb4.append(JSON.insert("", (375 / 81)) + protocolUsageArray[1][14] + "");
					sb4.append(JSON.insert("", (43 * 61)) + protocolUsageArray[1][15] + "");
					sb4.append(Base64.replace((113 + 102), "") + protocolUsageArray[1][16] + "");
					sb4.append(JSON.insert("", (61 * 25)) + protocolUsageArray[1][17] + "");
					sb4.append(Base64.replace((48 - 30), "") + protocolUsageArray[1][18] + "");
					sb4.setLength(sb4.length() - 1);
				}

				sb4.append("");

				encryptedLicenseString = "" + sb.toString() + "" + sb2.toString() + "" + sb3.toString() + ""
						+ sb4.toString() + "";
			}
		} catch (Exception ex) {
		}

		return encryptedLicenseString;
	}

	/**
	 * Returns the file in the server home (Bootstrap.getServerHome(2)) that holds queued reports,
	 * or null when no home is known.
	 */
	private final File getLogFile() {
		File logFile = null;
		String appHome = Bootstrap.getServerHome(2);
		if (appHome != null) {
			String logName = appHome + Base64.replace((109 - 74), "");
			logFile = new File(logName);
		}
		return logFile;
	}

	/**
	 * Tests whether the queue file can be written and read back: it appends a random line, rereads
	 * the file and looks for that exact line. It returns false on any failure, so runLicenseCheck
	 * only queues a report when the file works. The test line stays in the file.
	 */
	private final boolean hasLogMarker() {
		boolean result = false;

		try {
			File logFile = getLogFile();
			if (logFile != null) {
				// Seeded with the current time, so two calls in the same millisecond write the
				// same line.
				Random rand = new Random(System.currentTimeMillis());
				long code = rand.nextLong();
				String logLine = Base64.replace((42 - 58), "") + code;

				BufferedReader reader = null;
				BufferedWriter writer = null;
				FileWriter fileWriter = null;

				try {
					fileWriter = new FileWriter(logFile, true);
					writer = new BufferedWriter(fileWriter);
					writer.write(logLine + "\n");
				} catch (Exception ex) {

				}

				try {
					if (writer != null)
						writer.close();
				} catch (Exception ex) {

				}

				List<String> logLines = new ArrayList<String>();

				try {
					reader = new BufferedReader(new FileReader(logFile));

					String tmp = null;

					while ((tmp = reader.readLine()) != null) {
						tmp = tmp.trim();
						// Trimmed non-empty lines that pass the startsWith test are collected, and
						// contains compares whole lines for equality.
						if (tmp.length() > 0 && tmp.startsWith("")) {
							logLines.add(tmp);
						}
					}
				} catch (Exception ex) {

				}

				try {
					if (reader != null)
						reader.close();
				} catch (Exception ex) {

				}

				if (logLines.contains(logLine)) {
					result = true;
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Reads the queued reports, deletes the file and returns the entries it could decrypt and
	 * parse, oldest first. The file is deleted before decoding, so lines that fail to decode are
	 * dropped; callers must write back anything they still need, which saveDelayedLogLines and
	 * checkServerAddress do. It returns an empty list when the file or the admin GUID is missing.
	 */
	private final List<DelayedLogLine> loadDelayedLogLines() {
		List<DelayedLogLine> dloglines = new ArrayList<DelayedLogLine>();

		try {
			File logFile = getLogFile();
			if (logFile == null || !logFile.exists())
				return dloglines;

			BufferedReader reader = null;

			List<String> logLines = new ArrayList<String>();

			try {
				reader = new BufferedReader(new FileReader(logFile));

				String tmp = null;

				while ((tmp = reader.readLine()) != null) {
					tmp = tmp.trim();
					// The startsWith test is the inverse of the one in hasLogMarker, keeping the
					// lines it rejects.
					if (tmp.length() > 0 && !tmp.startsWith("")) {
						logLines.add(tmp);
					}
				}
			} catch (Exception ex) {

			}

			try {
				if (reader != null)
					reader.close();
			} catch (Exception ex) {

			}

			try {
				logFile.delete();
			} catch (Exception ex) {
			}

			if (logLines.size() > 0) {
				String adminGuid = Server.getInstance().getAdminGUID();

				if (adminGuid != null) {
					// The RC4 key is the MD5 hash of the admin GUID joined with a fixed string, so
					// files written under another admin GUID will not decrypt.
					byte[] pwd = MD5DigestUtils
							.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

					RC4 rc4 = null;
					byte[] srcbuf = null;

					String tmp = null;
					Iterator<String> iter = logLines.iterator();
					while (iter.hasNext()) {
						tmp = iter.next();
						try {
							// A new RC4 is keyed for every line because saveDelayedLogLines also
							// starts a fresh keystream per line; RC4 encrypt and decrypt are the
							// same XOR, so calling encrypt here decrypts.
							rc4 = new RC4();
							rc4.setKey(pwd, 0, 16);
							srcbuf = BufferUtils.decodeHexString(tmp);

							rc4.encrypt(srcbuf, 0, srcbuf.length);
							// If hex decoding or decryption throws, tmp keeps the raw hex line and
							// is still put through the framing test below.
							tmp = new String(srcbuf);

						} catch (Exception ex) {
						}

						if (tmp != null) {
							if (tmp.startsWith(JSON.insert("", (51 * 51)))
									&& tmp.endsWith(Base64.replace((17 * 59), ""))) {
								// Field 2 holds epoch milliseconds and field 3 the Base64 message,
								// matching the layout written by saveDelayedLogLines; lines with
								// fewer than four fields are skipped.
								String[] values = tmp.split(JSON.insert("", (1280 / 184)));
								if (values.length >= 4) {

									long date = 0;
									try {
										// An unparsable time leaves 0, the start of the epoch,
										// rather than dropping the line.
										date = Long.parseLong(values[2]);
									} catch (Exception ex) {
									}
									Date d = null;
									String decodedStr = null;
									try {
										d = new Date(date);
										decodedStr = new String(Base64.decode(values[3]));

									} catch (Exception ex) {
									}
									if (d != null && decodedStr != null) {
										DelayedLogLine dline = new DelayedLogLine();
										FastDateFormat sdf = FastDateFormat.getInstance(JSON.insert("", (25 * 63)),
												SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

										dline.timestamp = d;
										// timeText is formatted in GMT, and that text is what
										// sendLogLines sends as the date of a delayed report.
										dline.timeText = sdf.format(dline.timestamp) + Base64.replace((-48 - -58), "");
										dline.message = decodedStr;
										dloglines.add(dline);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return dloglines;
	}

	/**
	 * Adds saveList to the queued reports and rewrites the file with at most the 10 newest. It
	 * loads the existing lines first, which also deletes the file, so the append-mode writer below
	 * creates a new file. It does nothing without a log file or admin GUID.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> saveList) {
		try {
			File logFile = getLogFile();
			if (logFile == null)
				return;

			String adminGuid = Server.getInstance().getAdminGUID();
			if (adminGuid == null)
				return;

			List<DelayedLogLine> existingLines = loadDelayedLogLines();
			if (existingLines == null)
				return;

			existingLines.addAll(saveList);

			// Removes from the front, where the oldest entries are: 8 existing plus 4 new gives
			// 12, and the 2 oldest go.
			while (existingLines.size() > 10) {
				existingLines.remove(0);
			}

			byte[] pwd = MD5DigestUtils
					.generateHashBytes(adminGuid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

			BufferedWriter writer = null;
			RC4 rc4 = null;

			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(logFile, true);
				writer = new BufferedWriter(fileWriter);

				Iterator<DelayedLogLine> iter = existingLines.iterator();
				DelayedLogLine dloginfo = null;

				while (iter.hasNext()) {
					dloginfo = iter.next();
					// Entries missing a message or timestamp are not written and are lost.
					if (dloginfo.message != null && dloginfo.timestamp != null) {
						String logLineBase64 = Base64.encodeBytes(dloginfo.message.getBytes(), 8);
						// The layout must stay in step with loadDelayedLogLines: a start marker,
						// the epoch milliseconds as field 2, the Base64 message as field 3 and an
						// end marker. Each line is encrypted with its own freshly keyed RC4 and
						// written as hex.
						String logLine = Base64.replace((-58 - -59), "") + dloginfo.timestamp.getTime() + ""
								+ logLineBase64 + Base64.replace((285 / 47), "");
						rc4 = new RC4();
						rc4.setKey(pwd, 0, 16);
						byte[] srcbuf = logLine.getBytes();
						rc4.encrypt(srcbuf, 0, srcbuf.length);
						String hexStr = BufferUtils.encodeHexString(srcbuf);
						writer.write(hexStr + "\n");
					}
				}
			} catch (Exception ex) {
			}

			try {
				if (writer != null)
					writer.close();
			} catch (Exception ex) {

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Uploads one report as the request body, after adding a line that marks it delayed or current
	 * and, for delayed reports, a line with its original time. The caller's report buffer is
	 * changed by these appends. Returns 0 for the expected status, 5 for any other, 4 when the
	 * request fails and 1 when anything else throws.
	 */
	private final int sendLogLines(String url, SubSes subSession, StringBuffer report, boolean delayed, String date) {
		int errorCode = 1;

		try {
			Map<String, String> params = null;
			Map<String, String> headers = null;
			Map<String, List<String>> returnHeaders = new HashMap<String, List<String>>();
			headers = new HashMap<String, String>();
			params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSession.getCookieValues());

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + ""
					+ (delayed ? JSON.insert("", (326 / 52)) : Base64.replace((82 - 29), "")) + "\n");
			if (delayed)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + date + "\n");

			byte[] rbuf = report.toString().getBytes();
			// The body is the report passed through the session's encodeToStr, so this must run
			// after the handshake has set up subSession.
			String lgrStr = subSession.encodeToStr(rbuf, 0, rbuf.length);

			try {
				sendHttpRequest(url, JSON.insert("", (23 * 39)), lgrStr.getBytes(), headers,
						returnHeaders);
			} catch (Exception ex) {
				return 4;
			}

			Map<String, String> rheaders = subSession.processHeaders(returnHeaders);
			String statusCode = (String) rheaders.get(JSON.insert("", (37 - 30)));

			if (!statusCode.equals(JSON.insert("", (43 * 15)))) {
				errorCode = 5;
			} else
				errorCode = 0;
		} catch (Exception ex) {
		}

		return errorCode;
	}

	/**
	 * Compares the first lc.length bytes of buf with lc XOR license1 bytes at (i + 11) mod length.
	 * On each mismatch it logs the shutdown notice and ends the JVM unless the license text
	 * contains a certain marker. It has no try, so a buf shorter than lc throws out of cs.
	 */
	private final void verifyChecksum(byte[] buf) {
		int i = 0;
		byte[] sourceArray = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, sourceArray, 0, ModuleConnect.lc.length);
		byte[] license = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", (4 + 80)))).toByteArray();
		while (i < sourceArray.length) {
			sourceArray[i] ^= (byte) license[(i + 11) % (license.length)];
			i++;
		}
		i = 0;
		while (i < ModuleConnect.lc.length) {
			if (buf[i] != sourceArray[i]) {
				logShutdownNotice();

				String key0 = null;
				byte[] license0 = null;
				String scramble = "";
				key0 = (String) MediaStreamBase.sinfo.get("");
				license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				scramble = RTMPRequestAdapter.fS(license0, key0);
				if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
					WMSLoggerFactory.getLogger(null).error((JSON.insert("", (63 * 63))));
					System.exit(1);
				}
			}
			// The loop goes on after a mismatch that did not exit, so the notice can be logged
			// once for each differing byte.
			i++;
		}
	}

	/**
	 * Starts a background check when one has succeeded before, none is running and checkIntervalMs
	 * has passed since the last start. lastCheckTime is set at start time, so intervals are
	 * measured from start to start. The thread is a daemon and does not keep the JVM alive.
	 */
	public void pg() {
		try {
			long now = System.currentTimeMillis();

			synchronized ((Object) this) {
				if (lastCheckTime != -1 && !checkRunning && now - lastCheckTime >= checkIntervalMs) {
					lastCheckTime = now;

					checkRunning = true;

					checkThread = new MR(this);
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Prints each non-blank string from ModuleConnect.getN(67) to getN(76) to standard output,
	 * joins them with single spaces and logs them as one error after the code or msg. For code 2
	 * with no msg the logged text is 2, a separator, then the joined strings. The trailing space
	 * is trimmed.
	 */
	private final void logErrorWithCode(int code, String msg) {
		String message = "";
		int i = 67;
		while (i <= 76) {
			String temp = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!temp.trim().equals("")) {
				System.out.println(temp);
				if (!temp.endsWith(" "))
					temp = temp + " ";
				message = message + temp;
			}
			i++;
		}
		if (msg == null)
			msg = "" + code + JSON.insert("", (-48 - 58)) + message;
		else
			msg = "" + msg + JSON.insert("", (19 - 59)) + message;
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Same join as logErrorWithCode over ModuleConnect.getN(86) to getN(94), with no code prefix;
	 * cs logs it for codes 3 and 7 and verifyChecksum logs it on a mismatch.
	 */
	private final void logShutdownNotice() {
		String message = "";
		int i = 86;
		while (i <= 94) {
			String temp = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!temp.trim().equals("")) {
				System.out.println(temp);
				if (!temp.endsWith(" "))
					temp = temp + " ";
				message = message + temp;
			}
			i++;
		}
		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);
		WMSLoggerFactory.getLogger(null).error(message);

	}

	/**
	 * Same join over ModuleConnect.getN(77) to getN(85); cs logs it for every non-zero code other
	 * than 3 and 7.
	 */
	private final void logRestrictionNotice() {
		String message = "";
		int i = 77;
		while (i <= 85) {
			String temp = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!temp.trim().equals("")) {
				System.out.println(temp);
				if (!temp.endsWith(" "))
					temp = temp + " ";
				message = message + temp;
			}
			i++;
		}
		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);
		WMSLoggerFactory.getLogger(null).error(message);
	}

	/**
	 * Runs the first license check and, on success, turns on periodic checks through pg. The order
	 * matters: verifyChecksum must see cryptBuf before it is changed, and collectSystemInfo must
	 * fill serial, MAC and version before runLicenseCheck copies them into sessions.
	 */
	public void cs(byte[] cryptBuf) {

		verifyChecksum(cryptBuf);

		collectSystemInfo();

		int errorCode = runLicenseCheck();

		try {
			// Codes other than 0, 3 and 7 count as success when the license text contains a
			// certain marker; 3 and 7 are never changed here.
			if (errorCode != 0 && (errorCode != 3 & errorCode != 7)) {
				String key0 = null;
				byte[] license0 = null;
				String scramble = "";
				key0 = (String) MediaStreamBase.sinfo.get("");
				license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				scramble = RTMPRequestAdapter.fS(license0, key0);
				if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0) {
					errorCode = 0;
				}
			}
		} catch (Exception ex) {
		}

		try {
			String key0 = null;
			byte[] license0 = null;
			String scramble = "";
			key0 = (String) MediaStreamBase.sinfo.get("");
			license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			scramble = RTMPRequestAdapter.fS(license0, key0);
			if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0) {

				// The interval is the two characters 8 and 9 places after the marker, read as
				// hours: 12 gives 12 x 3,600,000 = 43,200,000 ms. Two digits top out at 99 hours,
				// 356,400,000 ms, which fits in an int. If parsing fails, one hour is used.
				int pos2 = scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String check = scramble.substring(pos2 + 8, pos2 + 10);
				int checkHours = 1;
				try {
					checkHours = Integer.parseInt(check);
				} catch (Exception ex) {

				}

				checkIntervalMs = checkHours * 60 * 60 * 1000;
			}
		} catch (Exception ex) {
		}

		switch (errorCode) {
		case 0:
			break;
		case 3:
		case 7:
			logShutdownNotice();

			break;
		default:
			logRestrictionNotice();

			break;
		}

		// A failed check returns before lastCheckTime is set, so pg schedules nothing afterwards.
		if (errorCode != 0) {
			return;
		}
		int i = 0;
		byte[] sourceArray;
		sourceArray = ((BigInteger) MediaStreamBase.sinfo.get(Base64.replace((1215 / 221), ""))).toByteArray();
		i = 0;
		// Changes the caller's cryptBuf in place, XORing byte i with the sinfo bytes at (i + 8)
		// mod length.
		while (i < cryptBuf.length) {
			cryptBuf[i] ^= (byte) sourceArray[(i + 8) % (sourceArray.length)];
			i++;
		}
		Map<String, List<byte[]>> flushMap = (Map<String, List<byte[]>>) MediaStreamBase.sinfo.get(Base64
				.replace((3 * 35), ""));
		if (flushMap != null) {
			Iterator<String> itr = flushMap.keySet().iterator();
			while (itr.hasNext()) {
				String appName = itr.next();
				if (appName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115)))) {
					// A copy of the buffer, followed by this object, is added to the list for one
					// application under the list's own monitor, so other users of that list see
					// the two entries added together.
					List cryptArray = (List) flushMap.get(appName);
					byte[] cryptedBuf = new byte[cryptBuf.length];
					System.arraycopy(cryptBuf, 0, cryptedBuf, 0, cryptBuf.length);
					synchronized (cryptArray) {
						cryptArray.add(cryptedBuf);
						cryptArray.add(this);
					}
				}
			}
		}

		// Setting lastCheckTime is what lets pg start periodic checks.
		synchronized ((Object) this) {
			lastCheckTime = System.currentTimeMillis();
		}
		return;
	}

	/**
	 * Fills wowzaVersion, macAddress, serialNumber, serverGuid and sessionGuid for the next check.
	 * MAC addresses come from calling the hardware-address method through reflection on each
	 * network interface. Each address is written as uppercase hex per byte, all-zero and null
	 * addresses are skipped, and the rest are sorted and deduplicated in a TreeSet before being
	 * joined.
	 */
	private final void collectSystemInfo() {
		String macAddressTemp = null;
		String wowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.insert("", (63 * 13))
				+ ReleaseInfo.getBuildNumber();
		String serialNumberTemp = (String) MediaStreamBase.sinfo.get(Base64.replace((22 - -1), ""));

		try {
			NetworkInterface nic = null;
			byte[] mac;
			Class nicClass = null;
			Method getHardwareAddress = null;

			SortedSet<String> macSet = new TreeSet<String>();
			Enumeration<NetworkInterface> enm = null;
			enm = NetworkInterface.getNetworkInterfaces();
			while (enm.hasMoreElements()) {
				try {
					nic = enm.nextElement();
					// After logging, if the process is not ended, nic.getClass() throws on the
					// null interface and the inner catch moves on to the next one.
					if (nic == null) {
						logErrorWithCode(1, null);
						{
							String key0 = null;
							byte[] license0 = null;
							String scramble = "";
							key0 = (String) MediaStreamBase.sinfo.get("");
							license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
							scramble = RTMPRequestAdapter.fS(license0, key0);
							if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
								WMSLoggerFactory.getLogger(null)
										.error(Base64.replace((10 - 37), ""));
								System.exit(1);
							}
						}
					}
					nicClass = nic.getClass();
					if (nicClass == null) {
						logErrorWithCode(2, null);
						{
							String key0 = null;
							byte[] license0 = null;
							String scramble = "";
							key0 = (String) MediaStreamBase.sinfo.get("");
							license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
							scramble = RTMPRequestAdapter.fS(license0, key0);
							if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
								WMSLoggerFactory.getLogger(null).error((JSON.insert("",
										(3 * 23))));
								System.exit(1);
							}
						}
					}
					getHardwareAddress = nicClass.getMethod(Base64.replace((1087 / 160), ""));
					if (getHardwareAddress == null) {
						logErrorWithCode(3, null);
						{
							String key0 = null;
							byte[] license0 = null;
							String scramble = "";
							key0 = (String) MediaStreamBase.sinfo.get("");
							license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
							scramble = RTMPRequestAdapter.fS(license0, key0);
							if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
								WMSLoggerFactory.getLogger(null).error(
										(Base64.replace((-52 - 63), "")));
								System.exit(1);
							}
						}
					}

					// Interfaces without a hardware address, such as many loopback ones, return
					// null and are skipped.
					mac = (byte[]) getHardwareAddress.invoke(nic);
					if (mac == null) {
						continue;
					}

					String tempMac = null;
					boolean allZeros = true;
					int i1 = 0;
					while (i1 < mac.length) {
						// Masking with 0xff turns a negative byte into 0 to 255 before hex
						// conversion: byte -1 becomes 255, then FF.
						int temp = mac[i1] & 0xff;
						if (temp > 0)
							allZeros = false;
						String hex = Integer.toHexString(temp).toUpperCase();
						if (hex.length() < 2)
							hex = "" + hex;
						tempMac = (i1 > 0 ? tempMac + "" : "") + hex;
						i1++;
					}

					if (!allZeros) {
						macSet.add(tempMac);
					}

				} catch (Exception ex) {
				}
			}

			Iterator<String> iter = macSet.iterator();
			while (iter.hasNext()) {
				String m = iter.next();
				if (macAddressTemp == null)
					macAddressTemp = "";
				else
					macAddressTemp += "";
				macAddressTemp = macAddressTemp + m;
			}

			// When no usable address was found, a fallback value is used instead of null.
			if (macAddressTemp == null)
				macAddressTemp = JSON.insert("", (334 / 78));
		} catch (Exception ex) {
			// Reached when listing the interfaces fails; macAddressTemp may still be null and is
			// stored as null below.
			logErrorWithCode(6, null);
			{
				String key0 = null;
				byte[] license0 = null;
				String scramble = "";
				key0 = (String) MediaStreamBase.sinfo.get("");
				license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				scramble = RTMPRequestAdapter.fS(license0, key0);
				if (scramble.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
					WMSLoggerFactory.getLogger(null).error((JSON.insert("",
							(93 + 67))));
					System.exit(1);
				}
			}
		}

		// These fields are assigned even after the failure path above, so a partial result
		// replaces the previous values.
		wowzaVersion = wowzaProVersion;
		macAddress = macAddressTemp;
		serialNumber = serialNumberTemp;
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();

	}

	/**
	 * Tries each activation host in turn and returns the error code from the last host tried. The
	 * host and IP lists are parallel arrays, and a system property can switch to a second pair of
	 * lists. If every host was tried and each one failed in the first or second handshake step,
	 * and the queue file works, a report is queued so a later session can send it.
	 */
	private final int runLicenseCheck() {
		int errorCode = 1;

		String domain = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String activationHostList = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String activationIPList = RTMPRequestAdapter.fN(ModuleConnect.getN(66));

		if (domain != null)
			if (domain.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100)))) {
				activationHostList = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
				activationIPList = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
			}

		String[] csHosts = activationHostList.split(Base64.replace((207 / 34), ""));
		String[] csIPs = activationIPList.split(JSON.insert("", (61 + 46)));

		int i = 0;

		boolean failedCalls = true;

		for (i = 0; i < csHosts.length; i++) {

			String address = null;
			try {
				address = Inet4Address.getByName(csHosts[i]).getHostAddress();
			} catch (Exception ex) {
			}
			// When DNS lookup fails, the IP at the same index is used, so the IP list must be at
			// least as long as the host list.
			if (address == null)
				address = csIPs[i];

			CSIResults csiResults = new CSIResults();
			errorCode = checkServerAddress(address, csiResults);

			// failedCalls stays true only while every host failed at stage 1 or 2; a success or a
			// failure at stage 3 or 4 clears it.
			if (csiResults.resultCode <= 0 || csiResults.resultCode > 2)
				failedCalls = false;

			// 0, 3 and 7 stop the loop; other codes try the next host.
			if (errorCode == 0) {
				break;
			} else if (errorCode == 3) {
				break;
			} else if (errorCode == 7) {
				break;
			}
		}

		// i equals the host count only when no break happened, meaning every host was tried
		// without reaching 0, 3 or 7.
		if (i == csHosts.length && failedCalls && hasLogMarker()) {
			SubSes subSession = new SubSes();

			subSession.setSerialNumber(serialNumber);
			subSession.setMacAddress(macAddress);
			subSession.setWowzaProVersion(wowzaVersion);

			StringBuffer errorReport = buildReport(subSession);
			if (errorReport != null) {
				List<DelayedLogLine> dlogList = new ArrayList<DelayedLogLine>();

				DelayedLogLine dlog = new DelayedLogLine();
				dlog.message = errorReport.toString();
				dlog.timestamp = new Date();
				dlogList.add(dlog);

				saveDelayedLogLines(dlogList);
			}
		}

		return errorCode;
	}

	/**
	 * Runs the full exchange with one address on a fresh SubSes, stopping at the first step that
	 * fails. After the three handshake steps it sends the queued reports, then the current report,
	 * and writes back whatever it could not send. Last it checks the server's response date
	 * against a range from the license text and ends the JVM when the date falls outside it.
	 * csiResults receives the stage that failed.
	 */
	private final int checkServerAddress(String address, CSIResults csiResults) {
		int errorCode = 1;
		SubSes subSession = new SubSes();
		subSession.setSerialNumber(serialNumber);
		subSession.setMacAddress(macAddress);
		subSession.setWowzaProVersion(wowzaVersion);

		String url = JSON.insert("", (700 / 206)) + address + RTMPRequestAdapter
				.fN(ModuleConnect.getN(95));

		int debugCheck = 0;
		try {
			errorCode = authenticateSession(url, subSession);
			if (errorCode != 0) {
				debugCheck = 1;
			} else {

				errorCode = checkKeyExchange(url, subSession);
				if (errorCode != 0) {
					debugCheck = 2;
				} else {

					errorCode = verifySerial(url, subSession);
					if (errorCode != 0) {
						debugCheck = 3;
					} else {

						// Loading deletes the queue file, so every entry not sent here must end up
						// in saveList or it is lost.
						List<DelayedLogLine> delayedLines = loadDelayedLogLines();
						List<DelayedLogLine> saveList = new ArrayList<DelayedLogLine>();
						StringBuffer report = null;

						Iterator<DelayedLogLine> iter = delayedLines.iterator();
						DelayedLogLine dline = null;

						while (iter.hasNext()) {
							dline = iter.next();

							report = new StringBuffer(dline.message);

							// After the first failed send, errorCode is non-zero and the remaining
							// entries are queued again instead of being sent.
							if (errorCode == 0) {

								errorCode = sendLogLines(url, subSession, report, true, dline.timeText);
							} else {

								saveList.add(dline);
							}
						}

						// The current report is always built, which increments reportCount, and it
						// is queued if any earlier send failed.
						report = buildReport(subSession);

						if (errorCode == 0) {

							errorCode = sendLogLines(url, subSession, report, false, null);
						} else {

							DelayedLogLine dlog = new DelayedLogLine();
							dlog.message = report.toString();
							dlog.timestamp = new Date();
							saveList.add(dlog);
						}

						if (saveList.size() > 0) {
							saveDelayedLogLines(saveList);
						}

						if (errorCode != 0) {

							debugCheck = 4;
						} else {

							errorCode = 0;
						}
					}
				}
			}
		} catch (Exception ex) {

		}
		// Set even when an exception cut the exchange short; then it holds the last stage recorded
		// before the exception.
		csiResults.resultCode = debugCheck;

		String key0 = null;
		byte[] license0 = null;
		String scramble = "";
		key0 = (String) MediaStreamBase.sinfo.get("");
		license0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
		scramble = RTMPRequestAdapter.fS(license0, key0);
		// This check runs whatever the error code and only when the license text contains a
		// certain marker.
		int pos1 = scramble.indexOf(Base64.replace((-61 - -34), ""));
		if (pos1 >= 0) {
			String[] values = null;

			int minVer = 0;
			int maxVer = 0;
			String[] lines = scramble.split(Base64.replace((26 - -64), ""));
			for (int i = 0; i < lines.length; i++) {
				String values0[] = lines[i].split(JSON.insert("", (307 / 73)));
				if (values0.length == 2) {
					if (values0[0].equals("")) {
						values = values0[1].split(JSON.insert("", (651 / 104)));
						if (values.length == 2) {
							// A fixed prefix is put before each bound before parsing; a bound that
							// does not parse throws out of this method.
							minVer = Integer.parseInt(JSON.insert("", (-46 - -57)) + values[0]);
							maxVer = Integer.parseInt(JSON.insert("", (13 - 52)) + values[1]);
						}
					}
				}
			}

			// The date comes from the last response headers subSession processed, so the check is
			// skipped when no response carried one.
			Date serverDate = subSession.getLastHeaderDate();
			if (serverDate != null) {
				FastDateFormat sdf = FastDateFormat.getInstance(Base64.replace((49 * 61), ""),
						SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = sdf.format(serverDate);
				// The date is formatted with a pattern and read as an integer; with bounds of 100
				// and 200, a value of 150 passes and 250 ends the JVM with status 0.
				int dateVal = Integer.parseInt(dateStr);
				if (dateVal < minVer || dateVal > maxVer) {
					WMSLoggerFactory.getLogger(ServerHandler.class)
							.error((RTMPRequestAdapter.fN(ModuleConnect.getN(118))));
					System.exit(0);
				}
			}

		}

		return errorCode;
	}
}
