/*
 * Reads XML definitions of HTTP streamers and registers them on a virtual host. loadConfigFile
 * parses a file into a DOM with external entity and DTD loading switched off. It then passes the
 * root element and a fixed XPath expression to loadHTTPStreamerList, which builds one item per
 * matched element through loadHTTStreamerItem. Each item that is built is stored in the vhost
 * streamer list's definitions under its name, and its name is added to the list's order
 * collection. Every method catches its own exceptions, logs them and prints the stack trace, so
 * callers are never told that a step failed.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	/**
	 * Builds a streamer item from one definition element, or returns null. Null comes back when
	 * either of the two nodes checked below is absent, which also logs an error, or when any step
	 * throws. Optional settings that are missing leave whatever the item's constructor set.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element eConfig)
	{
		HTTPStreamerItem httpStreamerItem = null;
    	
    	try
    	{
    		// Lookups are relative to eConfig; only the two nodes tested in the check below are
    		// mandatory.
    		Node nName = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 125 + 28));
    		Node nDescription = XMLUtils.getNodeByTagName(eConfig, Base64.replace(1049 / 241, "") );
    		Node nBaseClass = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", -10 - 56) );
            Node nApplicationContextClass = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 32 - -36));
    		Node nLiveStreamIdleFrequency = XMLUtils.getNodeByTagName(eConfig, Base64.replace(127 - 84, "") );
    		Node nLiveStreamPacketizer = XMLUtils.getNodeByTagName(eConfig, Base64.replace(-28 - -59, "") );
     		Node nLiveStreamRepeater = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 76 - 34) );
     		Node nRequestFilter = XMLUtils.getNodeByTagName(eConfig, Base64.replace(621 / 134, "") );
     		
    		XPath xPathConfig = XMLUtils.newXPathFactory().newXPath();
    		// Compiled for each element; it is evaluated against eConfig later to collect the
    		// generic property nodes.
    		XPathExpression ePropertyList = xPathConfig.compile(Base64.replace(22 + 115, ""));
    		
    		// Both nodes are needed because they are the only constructor arguments; without them
    		// no item is created and null is returned.
    		if (nName == null || nBaseClass == null)
    		{
    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(59 * 35, ""));
    		}
    		else
    		{
	    		String httpStreamerName = XMLUtils.getNodeValue(nName);
	    		String httpStreamerDescription = XMLUtils.getNodeValue(nDescription);
	    		String httpStreamerBaseClass = XMLUtils.getNodeValue(nBaseClass);
                String httpStreamerContextClass = XMLUtils.getNodeValue(nApplicationContextClass);
	    		String httpStreamerRequestFilter = XMLUtils.getNodeValue(nRequestFilter);	
	    		String httpStreamerLiveStreamPacketizer = XMLUtils.getNodeValue(nLiveStreamPacketizer);	
	    		String httpStreamerLiveStreamRepeater = XMLUtils.getNodeValue(nLiveStreamRepeater);	
	    		String httpStreamerLiveIdleFrequency = XMLUtils.getNodeValue(nLiveStreamIdleFrequency);
	    		
	    		httpStreamerItem = new HTTPStreamerItem(httpStreamerName, httpStreamerBaseClass);
	    		
	    		// Each optional setter runs only for a non-null value, so an absent setting never
	    		// overwrites a default with null.
	    		if (httpStreamerContextClass != null)
	    			httpStreamerItem.setApplicationContextClass(httpStreamerContextClass);
	    		
	    		if (httpStreamerDescription != null)
	    			httpStreamerItem.setDescription(httpStreamerDescription);
	    		
	    		if (httpStreamerRequestFilter != null)
	    			httpStreamerItem.setRequestFilter(httpStreamerRequestFilter);
	    		
	    		if (httpStreamerLiveStreamPacketizer != null)
	    			httpStreamerItem.setLiveStreamPacketizer(httpStreamerLiveStreamPacketizer);
	    		
	    		if (httpStreamerLiveStreamRepeater != null)
	    			httpStreamerItem.setLiveStreamRepeater(httpStreamerLiveStreamRepeater);
	    		
	    		if (httpStreamerLiveIdleFrequency != null)
	    		{
		    		// -1 marks "not parsed", so the setter below is skipped unless the text is a
		    		// positive integer. For example, "250" sets 250, while "0", "-5" or "abc"
		    		// (NumberFormatException swallowed, value stays -1) leave the item's default
		    		// frequency.
		    		int idleFrequency = -1;
		    		try { idleFrequency = Integer.parseInt(httpStreamerLiveIdleFrequency);} catch(Exception e) {}
		    		if (idleFrequency > 0)
		    			httpStreamerItem.setIdleFrequency(idleFrequency);
	    		}
	    		
	    		WMSProperties properties = httpStreamerItem.getProperties();
	    		// Property nodes matched by the compiled expression are loaded into the properties
	    		// object returned by the item.
	    		NodeList propertyList = (NodeList)ePropertyList.evaluate(eConfig, XPathConstants.NODESET);
	    		if (propertyList != null)
	    			XMLUtils.loadConfigProperies(propertyList, properties);
	    		
	    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
    		}
    	}
    	catch (Exception e)
    	{
    		// Any failure, including an invalid XPath or a non-node-set result, ends here with the
    		// exception text appended, and the method returns null.
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(-27 - -14, "")+ e.toString());
    		e.printStackTrace();
    	}
    	
    	return httpStreamerItem;
	}
    /**
     * Evaluates sXPath against eConfig and turns every matched node into a registered streamer
     * definition, in document order. Each match is cast to Element, so a non-element match throws
     * and the catch ends the loop, keeping the items already registered.
     */
    public static void loadHTTPStreamerList(Element eConfig, String sXPath, IVHost vhost)
    {
        try
        {
        	XPath xPathConfig = XMLUtils.newXPathFactory().newXPath();

    		XPathExpression ePropertyList = xPathConfig.compile(sXPath);
    		NodeList propertyList = (NodeList)ePropertyList.evaluate(eConfig, XPathConstants.NODESET);
    		
    		if (propertyList != null)
    		{
    			for(int i = 0; i < propertyList.getLength(); i++)
    			{
    		    	Element element = (Element)propertyList.item(i);
    				
    				HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem(element);
    				// A definition that could not be built is skipped, so one bad entry does not
    				// stop the remaining ones from loading.
    				if (httpStreamerItem == null)
    					continue;
    				// The definitions are keyed by name, and the same name goes into the order
    				// collection in the same step, so both stay in step.
    				vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(),httpStreamerItem);
    				vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());	// maintains insertion order
    			}
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.insert("", 31 * 31)+ e.toString());
        	e.printStackTrace();
        }
    }
    
    /**
     * Parses streamerFile and loads the streamer definitions it contains into vhost. A parse
     * error, such as an unreadable file, is logged together with the file name, and nothing is
     * registered.
     */
    public static void loadConfigFile(IVHost vhost, String streamerFile)
    {
    	try
    	{
    		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    		// external entities and DTDs are not loaded while parsing the configuration file
    		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    		// DocumentBuilder.parse(String) treats its argument as a URI.
    		Document doc = docBuilder.parse(streamerFile);
    		XPath xPath = XMLUtils.newXPathFactory().newXPath();
    		
    		if (doc != null)
    		{
    			// The root element is the context node for the fixed XPath expression that selects
    			// the streamer definitions.
    			loadHTTPStreamerList(doc.getDocumentElement(), Base64.replace(49 - 4, ""),vhost);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.insert("", 715 / 143) + streamerFile + JSON.insert("", 7 * 53)+ e.toString());
    		e.printStackTrace();
    	}
    	
    }

}
