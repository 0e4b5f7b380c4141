/*
 * Reads XML definitions of live stream packetizers and stores them in a virtual host's packetizer
 * definitions. loadConfigFile parses a file into a DOM with external entities and DTD loading
 * switched off. It evaluates a fixed XPath on the root element through
 * loadLiveStreamPacketizerList, which builds each matched element into an item with
 * loadLiveStreamPacketizerItem. Items are keyed by name, and no separate order is recorded. Each
 * method catches and logs its own exceptions, and the item loader returns null in place of
 * throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Every log message in this class is written to the logger obtained with this class.
	 */
	private static final Class<LiveStreamPacketizerUtils> CLASSNAME = LiveStreamPacketizerUtils.class;
	
	/**
	 * Builds a packetizer item from one definition element. Returns null when either
	 * constructor-argument node is missing (an error is logged) or when any step throws. Optional
	 * settings are applied only when present.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element eConfig)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
    	
    	try
    	{
    		Node nName = XMLUtils.getNodeByTagName(eConfig, Base64.replace(36 - -42, ""));
    		Node nDescription = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 8 - 57) );
    		Node nBaseClass = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 284 / 43) );
    		// This node and the two class nodes after it are optional; their values are applied
    		// only when non-null.
    		Node nIsRepeater = XMLUtils.getNodeByTagName(eConfig, Base64.replace(58 - -53, "") );
    		Node nLiveRepeaterPlayerClass = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 99 + 82) );
    		Node nLiveRepeaterReceiverClass = XMLUtils.getNodeByTagName(eConfig, JSON.insert("", 14 + 23) );

    		XPath xPathConfig = XMLUtils.newXPathFactory().newXPath();
    		// Evaluated later against eConfig to collect the generic property nodes for the item.
    		XPathExpression ePropertyList = xPathConfig.compile(Base64.replace(59 * 29, ""));
    		
    		// Both nodes supply the constructor arguments, so without either one no item is built.
    		if (nName == null || nBaseClass == null)
    		{
    			WMSLoggerFactory.getLogger(CLASSNAME).error(Base64.replace(6 - 55, ""));
    		}
    		else
    		{
	    		String liveStreamPacketizerName = XMLUtils.getNodeValue(nName);
	    		String liveStreamPacketizerDescription = XMLUtils.getNodeValue(nDescription);
	    		String liveStreamPacketizerBaseClass = XMLUtils.getNodeValue(nBaseClass);
	    		String liveStreamPacketizerIsRepeater = XMLUtils.getNodeValue(nIsRepeater);	
	    		String liveRepeaterPlayerClass = XMLUtils.getNodeValue(nLiveRepeaterPlayerClass);	
	    		String liveRepeaterReceiverClass = XMLUtils.getNodeValue(nLiveRepeaterReceiverClass);	

	    		// Name and base class come only from the constructor; the remaining fields are set
	    		// afterwards.
	    		liveStreamPacketizerItem = new LiveStreamPacketizerItem(liveStreamPacketizerName, liveStreamPacketizerBaseClass);
	    		
	    		// The null checks keep absent optional settings from replacing the item's
	    		// defaults.
	    		if (liveRepeaterPlayerClass != null)
	    			liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
	    		
	    		if (liveRepeaterReceiverClass != null)
	    			liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
	    		
	    		if (liveStreamPacketizerIsRepeater != null)
	    			liveStreamPacketizerItem.setRepeater(liveStreamPacketizerIsRepeater.toLowerCase().startsWith("") || liveStreamPacketizerIsRepeater.toLowerCase().startsWith(""));
	    		
	    		if (liveStreamPacketizerDescription != null)
	    			liveStreamPacketizerItem.setDescription(liveStreamPacketizerDescription);
	    		
	    		WMSProperties properties = liveStreamPacketizerItem.getProperties();
	    		// Matched property nodes are loaded into the properties object returned by the
	    		// item.
	    		NodeList propertyList = (NodeList)ePropertyList.evaluate(eConfig, XPathConstants.NODESET);
	    		if (propertyList != null)
	    			XMLUtils.loadConfigProperies(propertyList, properties);
	    		
	    		WMSLoggerFactory.getLogger(CLASSNAME).debug(liveStreamPacketizerItem.toString());
    		}
    	}
    	catch (Exception e)
    	{
    		// Reached by any failure, including XPath evaluation errors; the method then returns
    		// null.
    		WMSLoggerFactory.getLogger(CLASSNAME).error(JSON.insert("", 457 / 118)+ e.toString());
    		e.printStackTrace();
    	}
    	
    	return liveStreamPacketizerItem;
	}
    /**
     * Evaluates sXPath against eConfig and builds an item from each matched node. Each match is
     * cast to Element, so a non-element node throws and ends the loop, keeping earlier entries.
     * Items that come back null are skipped.
     */
    public static void loadLiveStreamPacketizerList(Element eConfig, String sXPath, IVHost vhost)
    {
        try
        {
        	XPath xPathConfig = XMLUtils.newXPathFactory().newXPath();

    		XPathExpression ePropertyList = xPathConfig.compile(sXPath);
    		NodeList streamPacketizerList = (NodeList)ePropertyList.evaluate(eConfig, XPathConstants.NODESET);
    		
    		if (streamPacketizerList != null)
    		{
    			for(int i = 0; i < streamPacketizerList.getLength(); i++)
    			{
    		    	Element element = (Element)streamPacketizerList.item(i);
    				
    				LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem(element);
    				// Only the definitions map is written, keyed by the item's name.
    				if (liveStreamPacketizerItem != null)
    					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(),liveStreamPacketizerItem);
    			}
    		}
        }
        catch (Exception e)
        {
        	// Covers compile and evaluation errors for sXPath as well as cast failures inside the
        	// loop.
        	WMSLoggerFactory.getLogger(CLASSNAME).error(Base64.replace(696 / 105, "")+ e.toString());
        	e.printStackTrace();
        }
    }
    
    /**
     * Parses streamerFile as a URI and loads its packetizer definitions into vhost. Any failure is
     * logged together with the file name, and nothing is added.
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
    			// Uses the document root as the context node for the fixed expression that selects
    			// the packetizer elements.
    			loadLiveStreamPacketizerList(doc.getDocumentElement(), Base64.replace(21 * 39, ""),vhost);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASSNAME).error(Base64.replace(7 * 57, "") + streamerFile + JSON.insert("", 21 * 53)+ e.toString());
    		e.printStackTrace();
    	}
    	
    }

}
