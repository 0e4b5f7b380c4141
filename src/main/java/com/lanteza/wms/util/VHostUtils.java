/*
 * Reads XML configuration for a virtual host and applies it to live objects: host ports with their
 * socket, SSL and HTTP provider settings, UDP datagram settings, HTTP streamer adapters, startup
 * streams, CEA caption character maps and MP3 tag maps. loadConfigFile is the main entry point; it
 * parses one file and drives the element loaders in a fixed order. loadHostPortList calls
 * loadHostPort once per parsed port, and loadHostPort in turn calls loadHostPortSSLConfig,
 * loadHostPortConfig and loadHTTPProvider. Each loader catches and logs its own exceptions and
 * returns whatever it has built so far, so one bad element does not stop its caller. No state is
 * kept between calls; each method builds its own XPath through XMLUtils.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields and every method is static, so calls from different threads share no state inside
 * this class.
 */
public class VHostUtils
{
	/**
	 * Public no-argument constructor; an instance holds nothing because every member is static.
	 */
	public VHostUtils()
	{
	}
	
	/**
	 * Clears the logging context of the current thread if it is a vhost worker thread
	 */
    public static void clearLoggingContext()
    {
    	// Only VHostWorkerThread instances carry a logging context to clear; instanceof is false
    	// for any other thread, so those threads are left untouched.
    	Thread t = Thread.currentThread();
    	if (t != null && t instanceof VHostWorkerThread)
    	{
    		((VHostWorkerThread)Thread.currentThread()).clear();
    	}
    }

	/**
	 * Creates a document builder factory that does not resolve external entities or DTDs
	 */
	private static DocumentBuilderFactory newSecureDocumentBuilderFactory()
	{
		// Each parsing method gets a fresh factory from this helper, so feature settings on one
		// factory never affect another parse.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// The three features are set in order inside one try, so if the parser rejects one,
			// the settings after it are not applied and the parser keeps its defaults for them.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Entity references stay in the tree as reference nodes instead of being replaced by
			// their replacement text.
			factory.setExpandEntityReferences(false);
		}
		catch (Exception e)
		{
			// parser does not support these features, keep its defaults
		}
		// The factory is returned even when a feature was rejected; callers cannot tell which
		// settings took effect.
		return factory;
	}

	/**
	 * Builds one HTTP provider from a provider element and registers it on the given host port.
	 * The order is: instantiate by class name, apply optional properties, set request filters and
	 * authentication method for IHTTPProvider2, add to the port, and then call init. init
	 * therefore runs after the provider is attached and fully configured. The vhost argument is
	 * not read.
	 */
	public static void loadHTTPProvider(Element httpProviderE, IVHost vhost, HostPort inst)
	{
		try
		{
			// This XPath is used only by the two IHTTPProvider2 property lookups further down.
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			// The class name comes from a single child element; if it is missing, null, or blank
			// after trimming, the method returns without creating anything and without logging.
			Node node = XMLUtils.getNodeByTagName(httpProviderE, Base64.replace(-33-23, ""));
			if (node != null)
			{
				String className = XMLUtils.getNodeValue(node);
				if (className != null)
				{
					className = className.trim();
					if (className.length() > 0)
					{
						// A class that cannot be found makes forName throw, which lands in the
						// outer catch and is logged there. newInstance needs an accessible
						// no-argument constructor, and the cast throws ClassCastException if the
						// class does not implement IHTTPProvider.
						Class<?> c = Class.forName(className);
						if (c != null)
						{
							IHTTPProvider provider = (IHTTPProvider)c.newInstance();
							if (provider != null)
							{
								
								// Property loading has its own catch, so a bad property block is
								// logged and the provider is still registered, keeping its own
								// defaults.
								try
								{
									// load provider config if available
									
									String providerConfigKey = Base64.replace(59*25, "");
									// A fresh WMSProperties is filled from the provider element
									// and handed to the provider; it is set even when nothing was
									// loaded into it.
									WMSProperties httpProviderProperties = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProviderE, providerConfigKey, httpProviderProperties);
									provider.setProperties(httpProviderProperties);
								}
								catch(Exception p)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",40+68)+p.toString());
									p.printStackTrace();
								}
								
								// Each lookup passes the provider's current value as the fallback,
								// so an absent element leaves the provider's own request filters
								// or authentication method in place.
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)provider).setRequestFilters(XMLUtils.getXMLPropertyStr(xp, JSON.insert("",37*39), httpProviderE, ((IHTTPProvider2) provider).getRequestFilters()));
									((IHTTPProvider2)provider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xp, JSON.insert("",-98+112), httpProviderE, ((IHTTPProvider2) provider).getAuthenticationMethod()));
								}

								// The provider is added before init is called. If init throws, the
								// provider remains registered on the port and the error is logged
								// by the outer catch.
								inst.addHttpProvider(provider);
								
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)provider).init();
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("",-56-(-40))+className+Base64.replace(-67+119, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("",-51-(-64))+className+JSON.insert("",60-36));
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",628/167)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies optional UDP socket settings from child elements onto the given datagram config. All
	 * eight nodes are looked up first, and then each one that is present is parsed in its own try.
	 * A parse failure logs the raw value and leaves that field unchanged, and the remaining
	 * settings still apply. Absent elements keep the config's existing values.
	 */
	public static void loadDatagramConfig(Element configE, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			Node n;

			n = XMLUtils.getNodeByTagName(configE, Base64.replace(66+55, ""));
			Node N_MULTICAST_BIND_TO_ADDRESS = XMLUtils.getNodeByTagName(configE, Base64.replace(37+16, ""));
			Node N_MULTICAST_INTERFACE_ADDRESS = XMLUtils.getNodeByTagName(configE, Base64.replace(19*27, ""));
			Node N_RECEIVE_BUFFER_SIZE = XMLUtils.getNodeByTagName(configE, Base64.replace(57-21, ""));
			Node N_SEND_BUFFER_SIZE = XMLUtils.getNodeByTagName(configE, JSON.insert("",57*39));
			Node N_TRAFFIC_CLASS = XMLUtils.getNodeByTagName(configE, JSON.insert("",-47-(-23)));
			Node N_MULTICAST_TIMEOUT = XMLUtils.getNodeByTagName(configE, Base64.replace(29*9, ""));
			Node N_DATAGRAM_MAXIMUM_PACKET_SIZE = XMLUtils.getNodeByTagName(configE, JSON.insert("",53*41));

			if (n != null)
			{
				String value = XMLUtils.getNodeValue(n);
				try
				{
					// Boolean.parseBoolean never throws: any text other than "true" in any case,
					// including null, gives false. This catch therefore only guards the setter.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",22-(-13))+value+Base64.replace(103+107, "")+e.toString());
				}
			}

			if (N_MULTICAST_BIND_TO_ADDRESS != null)
			{
				String value = XMLUtils.getNodeValue(N_MULTICAST_BIND_TO_ADDRESS);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(85+55, "")+value+Base64.replace(1695/248, "")+e.toString());
				}
			}

			if (N_MULTICAST_INTERFACE_ADDRESS != null)
			{
				String value = XMLUtils.getNodeValue(N_MULTICAST_INTERFACE_ADDRESS);
				// Only non-blank text is applied, and it is trimmed first; empty or
				// whitespace-only text leaves the previous interface address.
				if (value != null && value.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(value.trim());
			}

			if (N_RECEIVE_BUFFER_SIZE != null)
			{
				String value = XMLUtils.getNodeValue(N_RECEIVE_BUFFER_SIZE);
				try
				{
					// Integer.parseInt does not trim and rejects null, blank, unit-suffixed or
					// out-of-range text, for example " 8192" or "64k". The catch then logs the
					// value and keeps the previous size.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(37*23, "")+value+JSON.insert("",35*35)+e.toString());
				}
			}

			if (N_SEND_BUFFER_SIZE != null)
			{
				String value = XMLUtils.getNodeValue(N_SEND_BUFFER_SIZE);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(9-(-14), "")+value+Base64.replace(43*47, "")+e.toString());
				}
			}

			if (N_TRAFFIC_CLASS != null)
			{
				String value = XMLUtils.getNodeValue(N_TRAFFIC_CLASS);
				try
				{
					// Parsed as a plain decimal int with no range check here; whatever number
					// parses is handed straight to the setter.
					datagramConfig.setTrafficClass(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",41-23)+value+JSON.insert("",420/117)+e.toString());
				}
			}

			if (N_MULTICAST_TIMEOUT != null)
			{
				String value = XMLUtils.getNodeValue(N_MULTICAST_TIMEOUT);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(88-1, "")+value+Base64.replace(60-(-34), "")+e.toString());
				}
			}

			if (N_DATAGRAM_MAXIMUM_PACKET_SIZE != null)
			{
				String value = XMLUtils.getNodeValue(N_DATAGRAM_MAXIMUM_PACKET_SIZE);
				try
				{
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",105/34)+value+JSON.insert("",17*19)+e.toString());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",57*57)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies optional TCP socket options from an extended config element onto an existing
	 * HostPortConfig, using the same pattern as the datagram loader. It looks up eleven nodes,
	 * then parses each present one in its own try, so one bad value only skips that option.
	 * Missing elements keep the config's current values. The vhost argument is not read.
	 */
	public static void loadHostPortConfig(Element configE, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node reuseAddress = XMLUtils.getNodeByTagName(configE, JSON.insert("",123+66));
			Node receiveBufferSize = XMLUtils.getNodeByTagName(configE, JSON.insert("",323/73));
			Node readBufferSize = XMLUtils.getNodeByTagName(configE, Base64.replace(78+93, ""));
			Node sendBufferSize = XMLUtils.getNodeByTagName(configE, Base64.replace(1580/235, ""));

			Node trafficClass = XMLUtils.getNodeByTagName(configE, JSON.insert("",-45-(-6)));
			Node keepAlive = XMLUtils.getNodeByTagName(configE, JSON.insert("",120-58));
			Node oobInline = XMLUtils.getNodeByTagName(configE, JSON.insert("",62-33));
			Node soLinger = XMLUtils.getNodeByTagName(configE, JSON.insert("",505/78));
			Node tcpNoDelay = XMLUtils.getNodeByTagName(configE, JSON.insert("",319/61));
			Node acceptorMaxPending = XMLUtils.getNodeByTagName(configE, JSON.insert("",483/113));
			Node conTimeout = XMLUtils.getNodeByTagName(configE, Base64.replace(348/75, ""));

			// The backlog is applied first and the rest follow in lookup order. No option here
			// depends on another, so the order only affects the order of log lines.
			if (acceptorMaxPending != null)
			{
				String value = XMLUtils.getNodeValue(acceptorMaxPending);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(19*9, "")+value+Base64.replace(29*5, "")+e.toString());
				}
			}

			if (reuseAddress != null)
			{
				String value = XMLUtils.getNodeValue(reuseAddress);
				try
				{
					// The same parseBoolean rule applies to all the boolean options in this
					// method: anything but "true" in any case turns the option off rather than
					// failing.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",236/69)+value+Base64.replace(195/32, "")+e.toString());
				}
			}

			if (receiveBufferSize != null)
			{
				String value = XMLUtils.getNodeValue(receiveBufferSize);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(-62+97, "")+value+JSON.insert("",159/32)+e.toString());
				}
			}

			if (readBufferSize != null)
			{
				String value = XMLUtils.getNodeValue(readBufferSize);
				try
				{
					hostPortConfig.setReadBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(64+25, "")+value+Base64.replace(27*53, "")+e.toString());
				}
			}

			if (sendBufferSize != null)
			{
				String value = XMLUtils.getNodeValue(sendBufferSize);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(113+10, "")+value+Base64.replace(112+93, "")+e.toString());
				}
			}

			if (trafficClass != null)
			{
				String value = XMLUtils.getNodeValue(trafficClass);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(201/52, "")+value+Base64.replace(31*11, "")+e.toString());
				}
			}

			if (keepAlive != null)
			{
				String value = XMLUtils.getNodeValue(keepAlive);
				try
				{
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(43*21, "")+value+JSON.insert("",5+80)+e.toString());
				}
			}

			if (oobInline != null)
			{
				String value = XMLUtils.getNodeValue(oobInline);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(128/35, "")+value+JSON.insert("",129/31)+e.toString());
				}
			}

			if (soLinger != null)
			{
				String value = XMLUtils.getNodeValue(soLinger);
				try
				{
					// Parsed as a plain int and passed through as written, including zero and
					// negative values.
					hostPortConfig.setSoLinger(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(1456/220, "")+value+JSON.insert("",962/152)+e.toString());
				}
			}

			if (tcpNoDelay != null)
			{
				String value = XMLUtils.getNodeValue(tcpNoDelay);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(117+71, "")+value+JSON.insert("",45*27)+e.toString());
				}
			}
			
			if (conTimeout != null)
			{
				String value = XMLUtils.getNodeValue(conTimeout);
				try
				{
					hostPortConfig.setConnectionTimeout(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",916/197)+value+JSON.insert("",25*35)+e.toString());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",-16-(-60))+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns an SSL config only when both the key store path node and the key store password node
	 * exist. Otherwise it returns null, which loadHostPort treats as no SSL. The optional type,
	 * protocol, algorithm, cipher suite list and protocol list are applied only when their
	 * elements are present. The vhost argument and the XPath are not used.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element parentE, IVHost vhost)
	{
		HostPortSSLConfig config = null;

		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			Node n;
			
			n = XMLUtils.getNodeByTagName(parentE, JSON.insert("",985/144));
			Node N_KEYSTOREPASS = XMLUtils.getNodeByTagName(parentE, Base64.replace(90-49, ""));
			Node N_KEYSTORETYPE = XMLUtils.getNodeByTagName(parentE, JSON.insert("",34-51));
			Node N_PROTOCOL = XMLUtils.getNodeByTagName(parentE, JSON.insert("",25-(-45)));
			Node N_ALGORITHM = XMLUtils.getNodeByTagName(parentE, Base64.replace(-36-(-62), ""));
			Node N_CIPHERSUITES = XMLUtils.getNodeByTagName(parentE, JSON.insert("",8-23));
			Node N_PROTOCOLS = XMLUtils.getNodeByTagName(parentE, JSON.insert("",35*23));

			// Both required values are copied as read, with no trimming and no environment
			// variable expansion.
			if (n != null && N_KEYSTOREPASS != null)
			{
				config = new HostPortSSLConfig();

				String keyStorePath = XMLUtils.getNodeValue(n);
				String keyStorePass = XMLUtils.getNodeValue(N_KEYSTOREPASS);

				config.setKeyStorePath(keyStorePath);
				config.setKeyStorePass(keyStorePass);

				if (N_KEYSTORETYPE != null)
					config.setKeyStoreType(XMLUtils.getNodeValue(N_KEYSTORETYPE));

				if (N_PROTOCOL != null)
					config.setSSLProtocol(XMLUtils.getNodeValue(N_PROTOCOL));

				if (N_ALGORITHM != null)
					config.setAlgorithm(XMLUtils.getNodeValue(N_ALGORITHM));

				if (N_CIPHERSUITES != null)
				{
					String cipherSuitesNames = XMLUtils.getNodeValue(N_CIPHERSUITES);
					// The node value is dereferenced directly, so if it is null this throws. The
					// outer catch logs the error and the partly filled config is still returned.
					if (cipherSuitesNames.length() > 0)
					{
						String[] cipherSuitesNamesParts = cipherSuitesNames.split("");
						List<String> cipherSuitesList = new ArrayList<String>();
						for(int i=0; i<cipherSuitesNamesParts.length; i++)
						{
							// Entries are trimmed and blank ones dropped. The array is set only if
							// at least one entry remains, so an all-blank list leaves the config's
							// existing cipher suites.
							String cipherSuiteName = cipherSuitesNamesParts[i].trim();
							if (cipherSuiteName.length() > 0)
							{
								cipherSuitesList.add(cipherSuiteName);
							}
						}
						if (cipherSuitesList.size() > 0)
						{
							config.setCipherSuites(cipherSuitesList.toArray(new String[cipherSuitesList.size()]));
						}
					}
				}

				if (N_PROTOCOLS != null)
				{
					String protocolNames = XMLUtils.getNodeValue(N_PROTOCOLS);
					if (protocolNames.length() > 0)
					{
						String[] protocolNamesParts = protocolNames.split("");
						List<String> protocolsList = new ArrayList<String>();
						for(int i=0; i<protocolNamesParts.length; i++)
						{
							// Same filtering as for cipher suites: blank entries are dropped, and
							// an empty result leaves the config's protocol list untouched.
							String protocolName = protocolNamesParts[i].trim();
							if (protocolName.length() > 0)
							{
								protocolsList.add(protocolName);
							}
						}
						if (protocolsList.size() > 0)
						{
							config.setProtocols(protocolsList.toArray(new String[protocolsList.size()]));
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",1030/225)+e.toString());
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * Builds a HostPort from a host port element. A domain name or IP address element, plus a port
	 * element, are required; otherwise it logs and returns null. A connectPort of zero or more
	 * overrides the element's port, and a negative value uses the element's own port text. After
	 * the address and port it loads, in this order, the SSL factory class, SSL config, processor
	 * count, extended socket config, two HTTP ident responses and every HTTP provider.
	 */
	public static HostPort loadHostPort(Element parentE, IVHost vhost, int connectPort)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			Node N_DOMAINNAME = XMLUtils.getNodeByTagName(parentE, Base64.replace(27*35, ""));
			Node N_IPADDRESS = XMLUtils.getNodeByTagName(parentE, Base64.replace(13-(-49), ""));
			Node N_PORT = XMLUtils.getNodeByTagName(parentE, JSON.insert("",-57-4));
			Node N_SSL_FACTORY_CLASS = XMLUtils.getNodeByTagName(parentE, Base64.replace(51*9, ""));
			Node N_SSL_CONFIG = XMLUtils.getNodeByTagName(parentE, JSON.insert("",381/67));
			Node N_PROCESSOR_COUNT = XMLUtils.getNodeByTagName(parentE, Base64.replace(55-(-25), ""));
			Node N_HTTPSTREAMER_ADAPTER_IDS = XMLUtils.getNodeByTagName(parentE, Base64.replace(38-(-11), ""));

			// For example, an IP address with a port passes, a domain name without a port fails,
			// and a port with neither address fails.
			if (!((N_DOMAINNAME != null || N_IPADDRESS != null) && N_PORT != null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(41-6, ""));
			}
			else
			{
				// All values are read up front. The optional ones may be null and are checked
				// below, or passed through as they are.
				String domainName = XMLUtils.getNodeValue(N_DOMAINNAME);
				String ipAddress = XMLUtils.getNodeValue(N_IPADDRESS);
				String port = XMLUtils.getNodeValue(N_PORT);
				String sslFactoryClass = XMLUtils.getNodeValue(N_SSL_FACTORY_CLASS);
				String processorCount = XMLUtils.getNodeValue(N_PROCESSOR_COUNT);
				String httpStreamerAdapterIDs = XMLUtils.getNodeValue(N_HTTPSTREAMER_ADAPTER_IDS);

				hostPort = new HostPort();
				
				// When both address kinds are present the IP address wins and the domain name is
				// not set. Environment variable references are expanded before the value is
				// stored.
				if (N_IPADDRESS != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPort.setIpAddress(ipAddress);
				}
				else if (N_DOMAINNAME != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPort.setDomainName(domainName);
				}
				
				if (httpStreamerAdapterIDs != null)
				{
					httpStreamerAdapterIDs = httpStreamerAdapterIDs.replace("", "").replace("", "");
					String[] httpStreamerIDParts = httpStreamerAdapterIDs.split(JSON.insert("",762/137));
					// Each part is trimmed and empty parts are skipped, so repeated or trailing
					// separators add no blank adapter IDs.
					for(int i=0; i<httpStreamerIDParts.length; i++)
					{
						String adapterID = httpStreamerIDParts[i].trim();
						if (adapterID.length() > 0)
						{
							hostPort.addHTTPStreamerAdapterID(adapterID);
						}
					}
				}

				// For example, loadHostPortList passes 8080 and that value is used whatever the
				// element's port text says. The XPath overload passes -1, so the element's port
				// text must itself parse as one int, or parseInt throws and the partly built
				// HostPort is returned.
				if (connectPort >= 0)
					hostPort.setPort(connectPort);
				else
					hostPort.setPort(Integer.parseInt(port));

				hostPort.setSslFactoryClass(sslFactoryClass);

				if (N_SSL_CONFIG != null)
				{
					// If the SSL element exists but lacks the key store entries, null comes back
					// and the port stays without an SSL config.
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element) N_SSL_CONFIG, vhost);
					if (sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}

				// A missing or empty processor count keeps the HostPort default. Non-numeric text
				// throws and ends loading of this port at this step, so providers are not loaded.
				if (processorCount != null && processorCount.length() > 0)
				{
					hostPort.setProcessorCount(Integer.parseInt(processorCount));
				}

				// load extended config
				Element extendedConfigE = (Element) XMLUtils.getNodeByTagName(parentE, Base64.replace(455/117, ""));
				
				// The extended settings are written into the HostPort's own config object, so they
				// are applied only if the HostPort returns one.
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				
				if (extendedConfigE != null && hostPortConfig != null)
				{
					loadHostPortConfig(extendedConfigE, vhost, hostPortConfig);
				}
				
				Element N_HTTPIDENT_RESPONSE_E = (Element) XMLUtils.getNodeByTagName(parentE, JSON.insert("",59*49));
				if (N_HTTPIDENT_RESPONSE_E != null)
				{
					hostPort.setHTTPIdentResponse(XMLUtils.getNodeValue(N_HTTPIDENT_RESPONSE_E));
				}
				
				Element N_HTTPIDENT2_RESPONSE_E = (Element) XMLUtils.getNodeByTagName(parentE, Base64.replace(17-(-2), ""));
				if (N_HTTPIDENT2_RESPONSE_E != null)
				{
					hostPort.setHTTPIdent2Response(XMLUtils.getNodeValue(N_HTTPIDENT2_RESPONSE_E));
				}

				// Providers are loaded last, after the port's address, SSL and socket settings are
				// in place. Each matching element is added to this HostPort in document order.
				NodeList providerNodeList = (NodeList) xp.compile(Base64.replace(1316/235, "")).evaluate(parentE, XPathConstants.NODESET);
				if (providerNodeList != null)
				{
					for(int i=0; i<providerNodeList.getLength(); i++)
					{
						Element providerE = (Element) providerNodeList.item(i);
						loadHTTPProvider(providerE, vhost, hostPort);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",56-17)+e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}

	/**
	 * Takes the first node matching the query under parentE and builds a HostPort from it with a
	 * null vhost and the element's own port (connectPort -1). Returns null if nothing matches or
	 * the query fails.
	 */
	public static HostPort loadHostPort(Element parentE, IVHost vhost, String xpathQuery)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			Node n = (Node) xp.compile(xpathQuery).evaluate(parentE, XPathConstants.NODE);
			if (n != null)
				hostPort = loadHostPort((Element) n, null, -1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",686/142)+e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}

	/**
	 * Evaluates the query to a list of host port elements and appends HostPorts to the vhost's
	 * list. Each part of an element's port text that parses as a non-negative int produces its own
	 * HostPort built from that same element, so one element can yield several entries that share
	 * all other settings. Parts that fail to parse are skipped silently.
	 */
	public static void loadHostPortList(Element configE, String xpathQuery, IVHost vhost)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			NodeList nodeList = (NodeList) xp.compile(xpathQuery).evaluate(configE, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
				{
					HostPort hostPort = null;
					
					Element el = (Element) nodeList.item(i);
					Node N_PORT = XMLUtils.getNodeByTagName(el, JSON.insert("",19*13));
					if (N_PORT != null)
					{
						String strPort = XMLUtils.getNodeValue(N_PORT);
						String[] portStrings = strPort.split("");
						int port = -1;
						for(int j=0; j<portStrings.length; j++)
						{
							String portNumberStr = portStrings[j].trim();
							if (portNumberStr.length() > 0)
							{
								// port is reset before each parse, so a failed parse leaves -1 and
								// that part is skipped instead of reusing the previous part's
								// port.
								port = -1;
								try
								{
									port = Integer.parseInt(portNumberStr);
								}
								catch (Exception e) { }
								hostPort = null;
								if (port >= 0)
								{
									hostPort = loadHostPort(el, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",35*35)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file at path and returns a boolean property read from its root element.
	 * Returns false if the property is absent, the file cannot be parsed, or any step throws.
	 */
	public static boolean doesApplicationExist(String path)
	{
		boolean result = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(18+111, "")+path);

		try
		{
			DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats path as a URI. A failure jumps to the catch,
			// and result stays false.
			Document document = builder.parse(path);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
		
			if(document != null)
			{
				Element docElem = document.getDocumentElement();
				result = XMLUtils.getXMLPropertyBool(xp, Base64.replace(-59-(-29), ""), docElem, false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(704/185, "")+path+JSON.insert("",21+73)+e.toString());
			e.printStackTrace();
		}


		return result;
	}

	/**
	 * Returns the text of every node in the file at path that matches a fixed query, in document
	 * order. Duplicates and empty values are kept as read. On failure it returns the entries
	 * collected so far, which is an empty list if parsing itself failed.
	 */
	public static List<String> getApplicationFolders(String path)
	{
		List<String> applicationFolders = new ArrayList<String>();

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("",13-46)+path);

		try
		{
			DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(path);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
		
			if(document != null)
			{
				Element docElem = document.getDocumentElement();
				String xpathStr = JSON.insert("",33*31);
				NodeList nodeList = (NodeList) xp.compile(xpathStr).evaluate(docElem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i = 0; i < nodeList.getLength(); i++)
					{
						String nodeValue = XMLUtils.getNodeValue(nodeList.item(i));
						applicationFolders.add(nodeValue);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(55*5, "")+path+Base64.replace(-44-40, "")+e.toString());
			e.printStackTrace();
		}

		return applicationFolders;
	}
	
	/**
	 * Creates one streamer adapter for an element that names an ID and an adapter definition. The
	 * definition is looked up by name on the vhost's streamer list, and its base class is
	 * instantiated by reflection. The ID, definition, vhost and properties are then set on the
	 * instance. Returns null when either element is missing, the name is unknown, or the class
	 * cannot be created.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element configE, IVHost vhost)
	{
		IHTTPStreamerAdapter adapterInstance = null;

		try
		{
			Node n;
			
			n = XMLUtils.getNodeByTagName(configE, JSON.insert("",70+22));
			Node N_ADAPTER_NAME = XMLUtils.getNodeByTagName(configE, Base64.replace(852/135, ""));

			if (n != null && N_ADAPTER_NAME != null)
			{
				String id = XMLUtils.getNodeValue(n);
				String adapterName = XMLUtils.getNodeValue(N_ADAPTER_NAME);

				HTTPStreamerItem adapterDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(adapterName);
				if (adapterDef != null)
				{
					String baseClass = adapterDef.getBaseClass();
					// Instantiation errors are caught here so the class name is logged and the
					// method returns null instead of reaching the generic handler.
					try
					{
						Class<?> cls = Class.forName(baseClass);
						if (cls != null)
						{
							adapterInstance = (IHTTPStreamerAdapter)cls.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",25*57)+baseClass);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",29-(-50))+baseClass+JSON.insert("",87-15)+e.toString());
					}

					if (adapterInstance != null)
					{
						// Instance properties are read from the adapter element itself, not from
						// the shared definition.
						String configKey =Base64.replace(9*27, "");
						WMSProperties instanceConfig = new WMSProperties();
						XMLUtils.loadConfigProperies(configE, configKey, instanceConfig);
						
						adapterInstance.setID(id);
						adapterInstance.setHTTPStreamerItem(adapterDef);
						adapterInstance.setVHost(vhost);
						// The definition's properties are passed first and the element's own
						// properties second, so instance settings come after the shared defaults.
						adapterInstance.setProperties(adapterDef.getProperties());
						adapterInstance.setProperties(instanceConfig);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(20+21, "")+adapterName);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",59*47));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",41*39)+e.toString());
			e.printStackTrace();
		}
		return adapterInstance;
	}

	/**
	 * Registers an adapter on the vhost for each element the query matches, keyed by the adapter's
	 * ID. Elements that fail to load are skipped. If two elements share an ID, both are passed to
	 * putHTTPStreamerAdapter, so the vhost decides what happens to duplicates.
	 */
	public static void loadHTTPStreamerAdapters(Element configE, String xpathQuery, IVHost vhost)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			NodeList nodeList = (NodeList) xp.compile(xpathQuery).evaluate(configE, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0; i<nodeList.getLength(); i++)
				{
					IHTTPStreamerAdapter adapterInstance = null;
					
					Element el = (Element) nodeList.item(i);
					adapterInstance = loadHTTPStreamerAdapter(el, vhost);
					if (adapterInstance != null)
					{
						String id = adapterInstance.getID();
						vhost.putHTTPStreamerAdapter(id, adapterInstance);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(112+94, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream only when the application name, media caster type and stream name
	 * elements are all present; the values are copied without trimming. Otherwise it logs and
	 * returns null. The vhost argument is not read.
	 */
	public static StartupStream loadStartupStream(Element streamConfigE, IVHost vhost)
	{
		StartupStream startupStream = null;
				
		try
		{
			Node nodeAppName = XMLUtils.getNodeByTagName(streamConfigE, JSON.insert("",174/50));
			Node nodeMediaCasterType = XMLUtils.getNodeByTagName(streamConfigE, JSON.insert("",31*51));
			Node nodeStreamName = XMLUtils.getNodeByTagName(streamConfigE, Base64.replace(89+106, ""));

			if (nodeAppName != null && nodeMediaCasterType != null && nodeStreamName != null)
			{
				String appName = XMLUtils.getNodeValue(nodeAppName);
				String mediaCasterType = XMLUtils.getNodeValue(nodeMediaCasterType);
				String streamName = XMLUtils.getNodeValue(nodeStreamName);

				startupStream = new StartupStream();
				startupStream.setApplicationName(appName);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("",-21-44));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(-21-(-16), "")+e.toString());
			e.printStackTrace();
		}
				
		return startupStream;
	}

	/**
	 * Parses the file at path and adds a StartupStream to the vhost for each matching element, in
	 * document order. Incomplete elements are skipped because loadStartupStream returns null for
	 * them. A parse failure logs the path and adds nothing.
	 */
	public static void loadStartupStreams(IVHost vhost, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(-13-38, "")+path);

		try
		{
			DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(path);

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			if(document != null)
			{
				Element docElem = document.getDocumentElement();
				String xpathStr = JSON.insert("",3-32);
				NodeList nodeList = (NodeList) xp.compile(xpathStr).evaluate(docElem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i = 0; i < nodeList.getLength(); i++)
					{
						Element streamConfigE = (Element) nodeList.item(i);
						StartupStream startupStream = loadStartupStream(streamConfigE, vhost);
						if (startupStream != null)
						{
							vhost.addStartupStream(startupStream);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(-34-33, "")+path+JSON.insert("",2+80)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Main vhost loader. It parses the file and applies these sections in order: generic
	 * properties, host port list, admin interface, streamer adapters, RTP datagram configs, net
	 * connection settings, thread pools, timeouts, pending byte limits, the startup stream flag,
	 * and UDP processor counts. Most scalar settings pass the vhost's current value as the
	 * fallback, so missing elements keep earlier values. An exception stops loading at that point,
	 * and the sections already applied stay applied.
	 */
	public static void loadConfigFile(IVHost vhost, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("",44+32)+path);

		try
		{
			DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(path);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
		
			if(document != null)
			{
				Element docElem = document.getDocumentElement();

				// load vhost properties
				String configKey = JSON.insert("",-23-(-50));
				XMLUtils.loadConfigProperies(docElem, configKey, vhost.getProperties());

				// Host ports are appended to the vhost's existing list, so loading twice into the
				// same vhost adds them again.
				loadHostPortList(docElem, Base64.replace(41*33, ""), vhost);

				// The admin interface is set even when it is null, which is the result when no
				// element matches the query.
				HostPort adminInterface = loadHostPort(docElem, vhost, Base64.replace(54-1, ""));
				vhost.setAdminInterfaceHostPort(adminInterface);

				loadHTTPStreamerAdapters(docElem, JSON.insert("",1397/201), vhost);
				
				vhost.getRTPContext();

				// Incoming and outgoing datagram settings come from separate elements. Either may
				// be absent, which leaves that config object as it was.
				Node n = (Node)xp.compile(JSON.insert("",101+102)).evaluate(docElem, XPathConstants.NODE);
				if (n != null)
				{
					Element el = (Element)n;
					loadDatagramConfig(el, vhost.getRTPDatagramConfigIncoming());
				}

				n = (Node)xp.compile(Base64.replace(720/143, "")).evaluate(docElem, XPathConstants.NODE);
				if (n != null)
				{
					Element el = (Element)n;
					loadDatagramConfig(el, vhost.getRTPDatagramConfigOutgoing());
				}
				
                vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",24+65), docElem, vhost.getNetConnectionProcessorCount()));
                vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",554/137), docElem, vhost.getNetConnectionIdleFrequency()));
				
				n = (Node)xp.compile(JSON.insert("",-50-21)).evaluate(docElem, XPathConstants.NODE);
				if (n != null)
				{
					Element el = (Element)n;
					loadHostPortConfig(el, vhost, vhost.getNetConnectionHostPortConfig());
				}
				
				// This setting has no fallback. The cast to VHost throws ClassCastException for
				// any other IVHost implementation, and that ends the load before the remaining
				// settings.
				String byteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xp, Base64.replace(11*49, ""), docElem);
				if (byteArrayOutputStreamBaseClass != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClass);
				}

				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",538/136), docElem, vhost.getKeepAliveTimeout()));

				// When the combined pool size element exists, its value is split between the
				// handler and transport pools by integer division, for example 9 gives 4 and 4.
				// The separate pool elements are then ignored, and the fallback passed for the
				// combined value is 0.
				if (XMLUtils.getXMLPropertyExists(xp, JSON.insert("",4-2), docElem))
				{
					int threadPoolSize = XMLUtils.getXMLPropertyInt(xp, Base64.replace(111+82, ""), docElem, 0);
					vhost.setCoreHandlerPoolSize(threadPoolSize/2);
					vhost.setCoreTransportPoolSize(threadPoolSize/2);
				}
				else
				{
					// Otherwise each pool reads its own element and keeps its current size when
					// that element is absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",54-7), docElem, vhost.getCoreTransportPoolSize()));					
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xp, Base64.replace(492/113, ""), docElem, vhost.getCoreHandlerPoolSize()));					
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",19*45), docElem, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",-65-59), docElem, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xp, Base64.replace(73-72, ""), docElem, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xp, Base64.replace(17*21, ""), docElem, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",30-11), docElem, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",11*25), docElem, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xp, Base64.replace(17*17, ""), docElem, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",15*3), docElem, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",29*21), docElem, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xp, Base64.replace(394/87, ""), docElem, vhost.getValidationFrequency()));
				
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",3*9), docElem, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xp, Base64.replace(71+109, ""), docElem, vhost.getMaximumPendingReadBytes()));

				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",12-(-9)), docElem, vhost.getMaximumSetBufferTime()));

				// Start Stream on startup
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xp, Base64.replace(55*25, ""), docElem, vhost.isStartStarupStreams()));
				
				// The UDP manager is fetched once, and its four processor counts are set on it,
				// each falling back to its current value.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xp, Base64.replace(59*13, ""), docElem, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xp, Base64.replace(127-27, ""), docElem, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xp, Base64.replace(45*11, ""), docElem, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xp, JSON.insert("",53*33), docElem, udpTransportManager.getMulticastOutgoingProcessorCount()));

	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(9*45 , "") + path +JSON.insert("",17*47)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file at path and passes each matching element to loadCEAConversionContext. All
	 * elements write into the same context's character map, so an earlier element takes priority
	 * for a repeated device character.
	 */
	public static void loadCEAConversionContexts(CEACaptionConversionContext cContext, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(59*15, "") + path);

		try
		{
			DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(path);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			
			String xpathStr = JSON.insert("",110-68);

			if(document != null)
			{
				Element docElem = document.getDocumentElement();

				NodeList nodeList = (NodeList) xp.compile(xpathStr).evaluate(docElem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i = 0; i < nodeList.getLength(); i++)
					{
						Element captionConversionMappingE = (Element) nodeList.item(i);
						
						loadCEAConversionContext(captionConversionMappingE, cContext);
					}
				}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace(47-43, "")+path+JSON.insert("",-59-15)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds device-to-UTF-8 character pairs from one mapping element to the context's map; each
	 * pair needs both child nodes. Values are read with Integer.decode, so decimal, hex (0x or #)
	 * and octal (leading 0) forms are accepted, then cast to char, which keeps the low 16 bits. A
	 * device character already in the map keeps its first mapping. Numbers that cannot be decoded
	 * are printed and skipped without stopping the loop.
	 */
	public static void loadCEAConversionContext(Element captionConversionMappingE, CEACaptionConversionContext cContext)
	{
		try
		{
			XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(captionConversionMappingE, Base64.replace(44-(-26), "")));

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();

			NodeList mappingList = (NodeList) xp.compile(Base64.replace(118-22, "")).evaluate(captionConversionMappingE, XPathConstants.NODESET);
			if (mappingList != null)
			{
				for(int i=0; i<mappingList.getLength(); i++)
				{
					Element utf8MappingE = (Element) mappingList.item(i);

					Node deviceN = XMLUtils.getNodeByTagName(utf8MappingE, Base64.replace(18+23, ""));
					Node utf8N = XMLUtils.getNodeByTagName(utf8MappingE, Base64.replace(-21-(-36), ""));
					
					if (deviceN != null && utf8N != null)
					{
						String deviceValueStr = XMLUtils.getNodeValue(deviceN);
						String utf8ValueStr = XMLUtils.getNodeValue(utf8N);
						
						try
						{
							// For example, "0x41" decodes to 65 and is stored as 'A', while 70000
							// wraps to 4464 through the char cast.
							Character deviceValue = Character.valueOf((char)Integer.decode(deviceValueStr).intValue());
							Character utf8Value = Character.valueOf((char)Integer.decode(utf8ValueStr).intValue());
							
							Map<Character, CEAUTF8CharacterMapping> characterMapping = cContext.getCharacterMapping();
							
							// The first mapping wins. A later duplicate, from this element or
							// another, is ignored without a log line.
							if (!characterMapping.containsKey(deviceValue))
							{
								CEAUTF8CharacterMapping utf8Mapping = new CEAUTF8CharacterMapping(deviceValue, utf8Value);
								characterMapping.put(deviceValue, utf8Mapping);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(Base64.replace(640/144, ""), utf8Mapping));
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.insert("",15-16)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads tag-to-property pairs from the file at path into audioParams, keyed by the property
	 * text. Each value is a two-key map holding the tag and the property. The first mapping for a
	 * property wins, later ones are skipped, and entries already present in audioParams are never
	 * replaced.
	 */
	public static void loadMP3TagMap(Map<String, Map<String, String>> audioParams, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("",1176/175)+path);

		try
		{
			DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(path);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			
			String xpathStr = JSON.insert("",280/83);

			if(document != null)
			{
				Element docElem = document.getDocumentElement();

				NodeList nodeList = (NodeList) xp.compile(xpathStr).evaluate(docElem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int i = 0; i < nodeList.getLength(); i++)
					{
						Element mp3TagMappingE = (Element) nodeList.item(i);

						Node mp3TagN = XMLUtils.getNodeByTagName(mp3TagMappingE, JSON.insert("",118-38));
						Node amfPropN = XMLUtils.getNodeByTagName(mp3TagMappingE, Base64.replace(31*41, ""));

						if (mp3TagN != null && amfPropN != null)
						{
							String mp3TagStr = XMLUtils.getNodeValue(mp3TagN);
							String amfPropStr = XMLUtils.getNodeValue(amfPropN);

							// A new inner map is created for each pair, so no two entries share
							// one.
							Map<String,String> mp3tagInfo = new HashMap<String,String>();
							mp3tagInfo.put(Base64.replace(51-(-10), ""), mp3TagStr);
							mp3tagInfo.put(JSON.insert("",23*15), amfPropStr);
							
							if (!audioParams.containsKey(amfPropStr))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.insert("",648/97) + mp3TagStr + "" + amfPropStr);
								audioParams.put(amfPropStr, mp3tagInfo);
							}
						}
					}
				}
				else
				{
					// Logged only when the XPath result itself is null; a query that matches
					// nothing adds nothing and logs nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace(35*23, "") + path + Base64.replace(5*51, "") + xpathStr + Base64.replace(31*33, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("",1178/225) + path + JSON.insert("",19*53)+e.toString());
			e.printStackTrace();
		}
	}

}
