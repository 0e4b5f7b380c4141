/*
 * Reads XML definitions of live stream transcoders into a virtual host's transcoder list.
 * loadConfigFile parses a file with external entity and DTD loading switched off and passes the
 * root element to loadLiveStreamTranscoderList. That method first applies a concurrent-transcode
 * limit read from the same element. It then builds one item per element matched by the given
 * XPath, using loadLiveStreamTranscoderItem, and stores each item by name. Every method catches
 * and logs its own exceptions, and the item loader signals failure by returning null.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds a transcoder item from one definition element. Only name, description, base class and
	 * the generic properties are applied to the item. Returns null when a constructor-argument
	 * node is missing or any step throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element eConfig)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
    	
    	try
    	{
    		Node nName = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", -11 - 45));
    		Node nDescription = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 649 / 183) );
    		Node nBaseClass = XMLUtils.getNodeByTagName(eConfig, Base64.replace(651 / 112, "") );
            Node nSourceStreamFilter = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", -7 - -15));
            Node nStreamNamePrefix = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 47 * 21));

    		XPath xPathConfig = XMLUtils.newXPathFactory().newXPath();
    		// Evaluated against eConfig once the item exists, to collect its property nodes.
    		XPathExpression ePropertyList = xPathConfig.compile(JSON.insert("", 48 - 29));
    		
    		// Both nodes are required because they are the constructor arguments; otherwise an
    		// error is logged and null is returned.
    		if (nName == null || nBaseClass == null)
    		{
    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(512 / 132, ""));
    		}
    		else
    		{
	    		String liveStreamTranscoderName = XMLUtils.getNodeValue(nName);
	    		String liveStreamTranscoderDescription = XMLUtils.getNodeValue(nDescription);
	    		String liveStreamTranscoderBaseClass = XMLUtils.getNodeValue(nBaseClass);
	    		
	    		liveStreamTranscoderItem = new LiveStreamTranscoderItem(liveStreamTranscoderName, liveStreamTranscoderBaseClass);
	    		
	    		// Description is optional and is set only when present.
	    		if (liveStreamTranscoderDescription != null)
	    			liveStreamTranscoderItem.setDescription(liveStreamTranscoderDescription);
	    		
	    		WMSProperties properties = liveStreamTranscoderItem.getProperties();
	    		// Property nodes are loaded into the properties object returned by the new item.
	    		NodeList propertyList = (NodeList)ePropertyList.evaluate(eConfig, XPathConstants.NODESET);
	    		if (propertyList != null)
	    			XMLUtils.loadConfigProperies(propertyList, properties);
	    		
	    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
    		}
    	}
    	catch (Exception e)
    	{
    		// Any exception, such as an XPath evaluation error, ends here and null is returned.
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(59 * 7, "")+ e.toString());
    		e.printStackTrace();
    	}
    	
    	return liveStreamTranscoderItem;
	}
    /**
     * Sets the list's concurrent-transcode limit, then registers a transcoder definition for every
     * element matched by sXPath. If sXPath fails to compile, the catch is reached before the limit
     * or any item is applied.
     */
    public static void loadLiveStreamTranscoderList(Element eConfig, String sXPath, IVHost vhost)
    {
        try
        {
        	XPath xPathConfig = XMLUtils.newXPathFactory().newXPath();

    		XPathExpression ePropertyList = xPathConfig.compile(sXPath);
    		
    		// The same list object receives both the limit and the definitions.
    		LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
    		
            // The list's current maximum is passed as the fallback argument, and the result is
            // written back before any items are loaded.
            int maximumConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xPathConfig, JSON.insert("", 25 - 31), eConfig, liveStreamTranscoderList.getMaximumConcurrentTranscodes());
            liveStreamTranscoderList.setMaximumConcurrentTranscodes(maximumConcurrentTranscodes);

    		NodeList propertyList = (NodeList)ePropertyList.evaluate(eConfig, XPathConstants.NODESET);
    		
    		if (propertyList != null)
    		{
    			for(int i = 0; i < propertyList.getLength(); i++)
    			{
    		    	// Each matched node is cast to Element; a non-element match throws and ends
    		    	// the loop, leaving earlier definitions in place.
    		    	Element element = (Element)propertyList.item(i);
    				
                    LiveStreamTranscoderItem httpStreamerItem = loadLiveStreamTranscoderItem(vhost,element);
    				// Null items are skipped; every other item is stored under its name.
    				if (httpStreamerItem != null)
    					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(httpStreamerItem.getName(),httpStreamerItem);
    			}
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.replace(45 * 33, "")+ e.toString());
        	e.printStackTrace();
        }
    }
    
    /**
     * Parses streamerFile as a URI and loads its transcoder settings into vhost. A failure is
     * logged together with the file name, and the list is left unchanged.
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
    		Document doc = docBuilder.parse(streamerFile);
    		XPath xPath = XMLUtils.newXPathFactory().newXPath();
    		
    		if (doc != null)
    		{
    			// The document root is the context for the fixed expression that selects the
    			// transcoder elements, and also for the limit lookup.
    			loadLiveStreamTranscoderList(doc.getDocumentElement(), Base64.replace(45 * 7, ""),vhost);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.insert("", -38 - 36) + streamerFile + Base64.replace(19 * 35, "")+ e.toString());
    		e.printStackTrace();
    	}
    	
    }

}
