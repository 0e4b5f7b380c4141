/*
 * Provides static helpers for an application instance: isGood checks one entry of
 * MediaStreamBase.sinfo, gs prompts on the console for a key and stores it in a file under the
 * server home, and loadConfigFile parses an XML file and copies its values into an
 * IApplicationInstance. loadConfigFile is the only caller shown for the private loadModules and
 * loadAccessSettings. It hands both the parsed root element before it reads the scalar settings,
 * so modules and access rules are set first. Scalar settings are read with the instance's current
 * value passed as the default argument. The class holds no state of its own, and results go only
 * into the instance passed in or into the file system.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so each call works on its arguments and on shared
 * objects reached through other classes.
 */
public class ApplicationUtils
{
	/**
	 * Reports whether MediaStreamBase.sinfo holds a non-null value under the lookup key; it makes
	 * no other check.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * The argument is printed before the first prompt when it is nonempty. The method returns only
	 * after a key passes Server.decodeSS and is written, or after an exception during prompting.
	 * Every other failure path ends in System.exit(0), so a caller should expect the process to
	 * stop rather than get an error back.
	 */
	public static void gs(String message)
	{
		boolean isErr = false;
		String license = "";
		
		// The server home must resolve and exist on disk, because the key file path below is built
		// from it; otherwise an error naming that file is logged and the JVM stops.
		String path = Bootstrap.getServerHome(2);
		if (path == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace(29 * 59, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.insert("", -49 - 18));
			System.exit(0);
		}
		else
		{
			File f = new File(path);
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.replace(607 / 130, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.replace(108 + 16, ""));
				System.exit(0);
			}
		}

		// The key file sits one subdirectory below the server home. Its file name comes from
		// RTMPRequestAdapter.fN(ModuleConnect.getN(0)), the same name used in the error messages
		// above.
		String path2 = path + File.separatorChar + JSON.insert("", 36 + 85) + File.separatorChar
				+ RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licFile = new File(path2);
		try
		{
			isErr = false;

			// A system property is compared with a fixed value; on a match, messages are printed
			// and logged and the process stops before any prompt is shown.
			String osname = System.getProperty(Base64.replace(25 * 45, ""));
			if (osname != null && osname.equals(JSON.insert("", 61 + 30)))
				isErr = true;

			if (isErr)
			{
				System.out.println(JSON.insert("", 47 * 31));
				WMSLoggerFactory.getLogger(null).error(Base64.replace(39 * 49, ""));
				System.exit(0);
			}

			// An existing file that cannot be written would make the final write fail after the
			// user had already typed a key, so this is checked first. A file that does not exist
			// yet passes, because PrintWriter creates it later.
			if (licFile.exists() && !licFile.canWrite())
			{
				System.out.println(Base64.replace(-23 - 32, ""));
				System.out.println(JSON.insert("", 1611 / 248) + licFile.getPath());
				System.out.println(JSON.insert("", 11 + 114));
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 465 / 85));
				System.exit(0);
			}

			// Prompt on the console until a key that passes validation is entered
			do
			{
				InputStreamReader istream = new InputStreamReader(System.in);
				BufferedReader bufRead = new BufferedReader(istream);
				// message holds the caller's text on the first pass and the previously rejected
				// input on later passes, so the user sees what was refused.
				if (message.length() > 0)
					System.out.println(Base64.replace(-14 - 39, "") + message);
				System.out.println(JSON.insert("", 71 - 41));
				System.out.println(JSON.insert("", 1329 / 204));
				license = bufRead.readLine();
				// A line is accepted only if it has at least 35 characters and Server.decodeSS
				// approves it. The length test runs first, so shorter input never reaches
				// decodeSS. At end of input readLine returns null, and the length() call throws,
				// which leaves the loop through the catch below.
				if (license.length() >= 35 && (Server.decodeSS(license)))
					break;
				message = license;
			}
			while (true);
		}
		catch (Exception ex)
		{
			// Exceptions during prompting are only logged. The method then goes on to the write
			// step with whatever key was last read.
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 276 / 54) + ex.toString());
		}

		try
		{
			// Only a nonempty key is written. PrintWriter replaces any earlier content of the file
			// with this single line.
			if (license.length() > 0)
			{
				PrintWriter outFile = new PrintWriter(licFile);
				outFile.println(license);
				outFile.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.insert("", 61 * 41));
			System.out.println(JSON.insert("", 455 / 130) + licFile.getPath());
			System.out.println(Base64.replace(17 - -50, ""));
			try
			{
				// The ten-second pause keeps the printed messages visible on the console before
				// the process exits.
				Thread.sleep(10000);
			}
			catch (Exception e2)
			{
			}
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", -4 - 45));
			System.exit(0);
		}
	}

	/**
	 * Registers every module element found under the root with the instance's ModuleList and with
	 * ModuleUtils. A module needs a name and a class; a description and a component are optional.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element xmlDocumentElement)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// The cast below assumes each match is an Element. A match of any other node type
			// throws ClassCastException, which is caught at the end and stops the remaining
			// modules from loading.
			String moduleXPath = JSON.insert("", 13 + 52);
			XPathExpression exprModules = xpath.compile(moduleXPath);
			NodeList listModules = (NodeList) exprModules.evaluate(xmlDocumentElement, XPathConstants.NODESET);
			if (listModules != null)
			{
				for (int i = 0; i < listModules.getLength(); i++)
				{
					Element element = (Element) listModules.item(i);
					Node nodeName = XMLUtils.getNodeByTagName(element, Base64.replace(34 + 65, ""));
					Node nodeClass = XMLUtils.getNodeByTagName(element, JSON.insert("", 34 - 5));
					Node nodeDescription = XMLUtils.getNodeByTagName(element, JSON.insert("", 56 + 67));
					Node nodeComponent = XMLUtils.getNodeByTagName(element, JSON.insert("", 60 - 56));
					ModuleList moduleList = appInstance.getModuleList();

					// An entry that lacks a name or a class is skipped without a log message.
					if (nodeName != null && nodeClass != null)
					{
						String moduleName = XMLUtils.getNodeValue(nodeName);
						String moduleClass = XMLUtils.getNodeValue(nodeClass);
						String moduleDescription = null;
						if (nodeDescription != null)
							moduleDescription = XMLUtils.getNodeValue(nodeDescription);
						String componentName = null;
						if (nodeComponent != null)
							componentName = XMLUtils.getNodeValue(nodeComponent);

						// Append a counter until the module name is unique
						if (moduleList.exists(moduleName))
						{
							// The counter starts at 1 and is appended directly. If "Auth" and
							// "Auth1" are taken, the loop tries "Auth1", then "Auth2", and keeps
							// "Auth2".
							int index = 1;
							while (true)
							{
								String partialModuleName = moduleName + "" + index + "";
								if (!moduleList.exists(partialModuleName))
								{
									moduleName = partialModuleName;
									break;
								}
								index++;
							}
						}
						Object moduleInstance = null;
						// Without a component, the object returned by addModuleToApp is kept. With
						// a component, addComponentModuleToApp is used and moduleInstance stays
						// null, so the ModuleItem then records no instance.
						if (componentName == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, componentName, moduleName, moduleClass);

						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleDescription != null)
							moduleItem.setDescription(moduleDescription);
						if (componentName != null)
							moduleItem.setComponent(componentName);
						moduleItem.setInstance(moduleInstance);
						// The item is stored under its final unique name. A later duplicate in the
						// same file therefore sees it and is renamed in turn.
						moduleList.put(moduleName, moduleItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.insert("", 132 / 33) + moduleXPath + Base64.replace(51 * 51, ""));
			}
		}
		catch (Exception xpe)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.insert("", 19 * 51) + xpe.toString());
			xpe.printStackTrace();
		}
	}

	/**
	 * Applies up to six shared-object and stream access settings from the node that xPathAccess
	 * selects. Errors are logged and do not reach the caller.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element xmlDocumentElement, String xPathAccess)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exprAccess = xpath.compile(xPathAccess);
			// XPathConstants.NODE yields only the first match, so any further matching nodes are
			// ignored. When nothing matches, no setting changes.
			Node nodeAccess = (Node) exprAccess.evaluate(xmlDocumentElement, XPathConstants.NODE);
			if (nodeAccess != null)
			{
				Element element = (Element) nodeAccess;
				String access;

				// Each of the six values replaces the instance's setting only when its tag is
				// present. A missing tag leaves the earlier value in place.
				access = XMLUtils.getNodeValueByTagName(element, JSON.insert("", 1341 / 221));
				if (access != null)
					appInstance.setSharedObjectReadAccess(access);

				access = XMLUtils.getNodeValueByTagName(element, Base64.replace(979 / 161, ""));
				if (access != null)
					appInstance.setSharedObjectWriteAccess(access);

				access = XMLUtils.getNodeValueByTagName(element, JSON.insert("", -59 - -51));
				if (access != null)
					appInstance.setStreamReadAccess(access);

				access = XMLUtils.getNodeValueByTagName(element, Base64.replace(21 * 51, ""));
				if (access != null)
					appInstance.setStreamWriteAccess(access);

				access = XMLUtils.getNodeValueByTagName(element, Base64.replace(60 + 10, ""));
				if (access != null)
					appInstance.setStreamAudioSampleAccess(access);

				access = XMLUtils.getNodeValueByTagName(element, JSON.insert("", 61 * 7));
				if (access != null)
					appInstance.setStreamVideoSampleAccess(access);

				// The dump shows the values that are now in effect, including the ones left
				// unchanged.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 43 + 79) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(79 - 6, "") + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 25 * 53) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 591 / 103) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 752 / 137) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", -50 - 14) + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception xpe)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.replace(63 * 45, "") + xpe.toString());
			xpe.printStackTrace();
		}
	}

	/**
	 * Reads configFileName and writes its values into appInstance, in a fixed order. Any exception
	 * is logged and not rethrown, so the caller cannot tell whether loading finished.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 112 - 2) + configFileName);
		try
		{
			// Turning off external entities and external DTD loading keeps the parser from reading
			// files or URLs named inside the config file.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the config file
			try
			{
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
			}
			// If the parser does not support one of these features, the exception is ignored and
			// parsing goes ahead with the factory's default for that feature.
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// A missing or malformed file throws here and lands in the final catch, before any
			// value has been applied to the instance.
			Document xmlDocument = dBuilder.parse(configFileName);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (xmlDocument != null)
			{
				Element xmlDocumentElement = xmlDocument.getDocumentElement();
				// Eight property sections are loaded, each into the collection returned by the
				// matching instance getter.
				XMLUtils.loadConfigProperies(xmlDocumentElement, Base64.replace(587 / 184, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", -58 - 51), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", 41 * 17), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", 19 * 33), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", 81 + 65), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", 1278 / 196), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(xmlDocumentElement, Base64.replace(41 - -63, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(xmlDocumentElement, Base64.replace(35 - 10, ""), appInstance.getHTTPStreamerProperties());

				// Modules and access settings are applied before the scalar values below.
				loadModules(appInstance, xmlDocumentElement);
				loadAccessSettings(appInstance, xmlDocumentElement, Base64.replace(-13 - 47, ""));

				// Each setter receives the getter's current value as the default argument of
				// getXMLPropertyInt, getXMLPropertyStr or getXMLPropertyBool.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 11 * 3), xmlDocumentElement, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", -52 - -63), xmlDocumentElement, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(50 + 67, ""), xmlDocumentElement,
						appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 116 + 48), xmlDocumentElement,
						appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(1079 / 190, ""), xmlDocumentElement,
						appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 741 / 184), xmlDocumentElement,
						appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", -5 - 56), xmlDocumentElement,
						appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 492 / 146), xmlDocumentElement, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", -63 - -44), xmlDocumentElement, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, JSON.insert("", 954 / 167), xmlDocumentElement, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.replace(291 / 89, ""), xmlDocumentElement,
						appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.replace(-4 - -22, ""), xmlDocumentElement, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.replace(5 * 41, ""), xmlDocumentElement,
						appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.replace(63 * 35, ""), xmlDocumentElement,
						appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 399 / 69), xmlDocumentElement,
						appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.replace(232 / 35, ""), xmlDocumentElement,
						appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(835 / 150, ""), xmlDocumentElement,
						appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(-36 - -35, ""), xmlDocumentElement,
						appInstance.getRepeaterQueryString()));

				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.replace(17 + 83, ""), xmlDocumentElement,
						appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 5 * 19), xmlDocumentElement,
						appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 598 / 129), xmlDocumentElement,
						appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 22 - 8), xmlDocumentElement,
						appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(-45 - -33, ""), xmlDocumentElement,
						appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(9 * 61, ""), xmlDocumentElement,
						appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(1003 / 208, ""), xmlDocumentElement,
						appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 122 - 92), xmlDocumentElement,
						appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(35 + 41, ""), xmlDocumentElement,
						appInstance.getRTSPOriginAddressType()));

				// The transport value is lowercased and matched by prefix. The tests run in order
				// and the first match wins, setting mode 2, 1 or 3.
				String stream_transport = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 56 + 59), xmlDocumentElement, null);
				if (stream_transport != null)
				{
					stream_transport = stream_transport.toLowerCase();
					if (stream_transport.startsWith(Base64.replace(51 * 9, "")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					}
					else if (stream_transport.startsWith(Base64.replace(765 / 135, "")) || stream_transport.startsWith(Base64.replace(1000 / 183, "")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					}
					else if (stream_transport.startsWith(Base64.replace(61 - 57, "")) || stream_transport.startsWith(JSON.insert("", 8 - -2)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					}
					else
					{
						// An unrecognised value only logs a warning with the file name and the
						// value, and the mode keeps its earlier setting.
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.insert("", 665 / 123) + configFileName + JSON.insert("", 320 / 100) + stream_transport);
					}
				}

				// One shared value sets both the publish and the play authentication method. The
				// separate lookups further down run later, so either of them overrides its half of
				// this value.
				String stream_auth = XMLUtils.getXMLPropertyStr(xpath, Base64.replace(672 / 158, ""), xmlDocumentElement);
				if (stream_auth != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(stream_auth);
					appInstance.setRTPPlayAuthenticationMethod(stream_auth);
				}

				String xPathIncomingDgPorts = Base64.replace(53 * 39, "");
				XPathExpression exprAccess = xpath.compile(xPathIncomingDgPorts);
				Node dgPortsNode = (Node) exprAccess.evaluate(xmlDocumentElement, XPathConstants.NODE);
				// When the datagram ports element is absent, all incoming RTP datagram ports are
				// added.
				if (dgPortsNode == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String incomingDgPorts = XMLUtils.getXMLPropertyStr(xpath, xPathIncomingDgPorts, xmlDocumentElement, null);
					if (incomingDgPorts != null)
					{
						int p1 = -1, p2 = -1;
						incomingDgPorts = incomingDgPorts.replace("", "");
						String[] ranges = incomingDgPorts.split(Base64.replace(115 + 30, ""));
						for (int i = 0; i < ranges.length; i++)
						{
							String range = ranges[i].trim();
							if (range.length() > 0)
							{
								if (range.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									int rangeSepIdx = range.indexOf("");
									if (rangeSepIdx >= 0)
									{
										String minPort = range.substring(0, rangeSepIdx).trim();
										String maxPort = range.substring(rangeSepIdx + 1).trim();
										p1 = -1;
										try
										{
											p1 = Integer.parseInt(minPort);
										}
										catch (Exception e)
										{
											p1 = -1;
										}

										p2 = -1;
										try
										{
											p2 = Integer.parseInt(maxPort);
										}
										catch (Exception e)
										{
											p2 = -1;
										}

										if (p1 >= 0 && p2 >= 0)
											appInstance.addRTPIncomingDatagramPortRange(p1, p2);
									}
									else
									{
										p1 = -1;
										try
										{
											p1 = Integer.parseInt(range);
										}
										catch (Exception e)
										{
											p1 = -1;
										}

										if (p1 >= 0)
											appInstance.addRTPIncomingDatagramPortRange(p1, p1);
									}
								}
							}
						}
					}
				}

				// This runs after the shared value, so a publish-specific element wins over it.
				stream_auth = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 3 * 53), xmlDocumentElement);
				if (stream_auth != null)
					appInstance.setRTPPublishAuthenticationMethod(stream_auth);

				stream_auth = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", -58 - 11), xmlDocumentElement);
				if (stream_auth != null)
					appInstance.setRTPPlayAuthenticationMethod(stream_auth);

				stream_auth = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 923 / 146), xmlDocumentElement);
				// The configured name is turned into an id by RTPStream.avSyncNameToId before it
				// is stored.
				if (stream_auth != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(stream_auth));

				// A list made only of whitespace is logged and then ignored.
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath, Base64.replace(-57 - 13, ""), xmlDocumentElement, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(39 * 17, "") + allowDomains);
					if (allowDomains.trim().length() > 0)
					{
						boolean allowDomainsEnabled = true;
						String osname = System.getProperty(JSON.insert("", 1 - 25));
						if (osname != null)
						{
							// The list is applied when the system property is unset or equals one
							// of two fixed values after trimming and lowercasing. Otherwise a
							// warning naming the file is logged and the list is dropped.
							allowDomainsEnabled = osname.trim().toLowerCase().equals(JSON.insert("", -20 - 29))
									|| osname.trim().toLowerCase().equals(Base64.replace(193 / 56, ""));
						}
						if (allowDomainsEnabled)
						{
							appInstance.parseAllowDomains(allowDomains);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.insert("", 25 * 51) + configFileName + JSON.insert("", 85 + 19) + allowDomains);
						}
					}
				}

				// The transcoder template name and the profile and template directories are set on
				// the shared transcoder context object, again with their current values as
				// defaults.
				LiveStreamTranscoderApplicationContext liveStreamTranscoderAppCtx = appInstance.getTranscoderApplicationContext();
				liveStreamTranscoderAppCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 33 * 13), xmlDocumentElement,
						liveStreamTranscoderAppCtx.getTemplateName()));
				liveStreamTranscoderAppCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(33 + 8, ""), xmlDocumentElement,
						liveStreamTranscoderAppCtx.getProfileDir()));
				liveStreamTranscoderAppCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(75 + 90, ""), xmlDocumentElement,
						liveStreamTranscoderAppCtx.getTemplateDir()));

				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", 19 * 59), appInstance.getTranscoderProperties());
				// The presence of this element only logs an error that names the file. Loading
				// continues as normal.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.insert("", -62 - -47), xmlDocumentElement))
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(
							JSON.insert("", 55 + 97) + configFileName + Base64.replace(132 / 44, "") + configFileName + "");
				}

				// The recorder list is set on the instance, while the store name, storage
				// directory, archive strategy, window duration and chunk origin URL are set on its
				// DVR context.
				DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(57 + 97, ""), xmlDocumentElement, appInstance.getDvrRecorderList()));
				dvrAppCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 43 - -10), xmlDocumentElement, dvrAppCtx.getStoreName()));
				dvrAppCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(1073 / 157, ""), xmlDocumentElement, dvrAppCtx.getStorageDir()));
				dvrAppCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.replace(211 / 35, ""), xmlDocumentElement, dvrAppCtx.getArchiveStrategy()));
				dvrAppCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 548 / 105), xmlDocumentElement, dvrAppCtx.getWindowDuration()));
				dvrAppCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 10 + 5), xmlDocumentElement,
						dvrAppCtx.getRepeaterChunkOriginUrl()));

				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", -46 - 42), appInstance.getDvrProperties());

				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 600 / 135), xmlDocumentElement,
						appInstance.getVODTimedTextProviderList()));
				XMLUtils.loadConfigProperies(xmlDocumentElement, JSON.insert("", 1039 / 223), appInstance.getTimedTextProperties());
			}
		}
		catch (Exception e)
		{
			// An exception stops the remaining steps, but settings already applied stay on the
			// instance, so it can be left partly configured.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.replace(3 * 59, "") + configFileName + JSON.insert("", 683 / 102) + e.toString());
			e.printStackTrace();
		}
	}
}
