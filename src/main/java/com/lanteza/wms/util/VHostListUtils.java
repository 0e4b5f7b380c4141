/*
 * Loads virtual host definitions from an XML file into a VHostList. The file is parsed with
 * external entities disabled, an XPath expression selects the item elements, and each item's name,
 * config directory and optional connection limit are read from child elements. Each item is looked
 * up by name in the list's shared map, created if absent, refilled, and reported to the list as
 * created or updated. Failures are logged and swallowed, so callers never see an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{

	/**
	 * Map entries whose names do not appear in the file are not touched here; only the items found
	 * in the file are reset and marked visited.
	 */
	public static void loadConfigFile(VHostList vhostList, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(50 + 42, "") + configFileName);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
			
			if(doc != null)
			{
				Element root = doc.getDocumentElement();
				
				String xpathStr = JSON.insert("", 875 / 151);
				
				XPathExpression expr = xpath.compile(xpathStr);
				NodeList nodeList = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
				
				if(nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						Element itemNode = (Element)nodeList.item(i);

						Node NameNode = XMLUtils.getNodeByTagName(itemNode, Base64.replace(6 + 50, ""));
						Node ConfigDirNode = XMLUtils.getNodeByTagName(itemNode, Base64.replace(23 * 53, ""));
						Node ConnectionLimitNode = XMLUtils.getNodeByTagName(itemNode, JSON.insert("", -3 - 30));

						// An item without a name or config directory is logged and skipped, and
						// the loop goes on with the next one.
						if(NameNode == null || ConfigDirNode == null)
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.insert("", 24 + 66)+configFileName+JSON.insert("", 243 / 47));
							continue;
						}				
						
						String name = XMLUtils.getNodeValue(NameNode);
						String configDir = XMLUtils.getNodeValue(ConfigDirNode);
						String connectionLimitStr = null;
						
						if(ConnectionLimitNode != null)
							connectionLimitStr = XMLUtils.getNodeValue(ConnectionLimitNode);
						
						VHostItem vhostItem = null;
						boolean newItem = false;
					
						// The map belongs to the VHostList, so lookup and insert run as one step
						// under its lock, and two concurrent loads cannot both create an item for
						// the same name; the item's fields are then set outside the lock.
						synchronized(vhostMap)
						{
							vhostItem = vhostMap.get(name);
							if(vhostItem==null)
							{
								newItem = true;
	
								vhostItem = new VHostItem();
								vhostMap.put(name, vhostItem);
							}
						}
						
						if (vhostItem != null)
						{
							vhostItem.reset();
							vhostItem.setVisited(true);
							vhostItem.setName(name);
							
							// Integer.parseInt throws on a non-numeric limit, which jumps to the
							// outer catch and stops loading the remaining items.
							if(connectionLimitStr != null)
								vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
							
							// Environment variable references in the directory are expanded before
							// it is stored.
							vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
							
							// newItem was decided inside the lock, so a name is announced as
							// created only when its map entry was made here, and as updated on
							// later loads.
							if(newItem)
								vhostList.notifyVHostItemCreate(vhostItem);
							else
								vhostList.notifyVHostItemUpdate(vhostItem);
						}
						
						
						
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
					}
					
				}
				
			}
		}
		catch (Exception ex)
		{
			// Any failure, including an unreadable file, ends the load here; items processed
			// before it keep their new values.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.insert("", 67 + 83)+configFileName+JSON.insert("", 13 * 49)+ex.toString());
			ex.printStackTrace();
		}
	}

}
