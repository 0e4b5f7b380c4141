/*
 * Builds DVR recorder and DVR store definitions from XML and registers them on a virtual host.
 * loadConfigFile parses the file with external entities turned off, then calls loadDvrRecorderList
 * and then loadDVRStoreList, each with its own XPath expression. Each list loader evaluates its
 * expression against the root element, turns every matched element into an item through the
 * matching single-item loader, and puts non-null items into the host's definitions under the
 * item's name. Item loaders return null when a required child element is missing or an exception
 * occurs, and every error is logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	/**
	 * Used as the logger key for every message in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Needs a name child element, otherwise it logs an error and returns null. The description is
	 * read whether or not its node was found, and it is set only when the value is non-null.
	 * Property nodes are selected relative to this element, so each store gets only its own
	 * properties.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element element)
	{
		DvrStoreItem item = null;

		try
		{
			Element documentElement = element;
			
			Node nameNode = XMLUtils.getNodeByTagName(documentElement, Base64.replace(41 * 11, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(documentElement, JSON.insert("", 51 - 30));

			// load properties
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String propsTag = Base64.replace(-19 - -28, "");
			XPathExpression propsExpression = xPath.compile(propsTag);

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);

				item = new DvrStoreItem(name);

				if (description != null)
					item.setDescription(description);

				WMSProperties props = item.getProperties();

				NodeList propNodes = (NodeList) propsExpression.evaluate(documentElement, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 45 * 25));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(117 - 115, "") + e.toString());
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Works like loadDvrStoreItem but also needs a store-name child. The recorder records only
	 * that store's name as a string, so the named store is not looked up or checked here.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element element)
	{
		DvrRecorderItem item = null;

		try
		{
			Element documentElement = element;
			
			Node nameNode = XMLUtils.getNodeByTagName(documentElement, Base64.replace(17 * 15, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(documentElement, Base64.replace(-52 - -60, ""));
			Node storeNameNode = XMLUtils.getNodeByTagName(documentElement, JSON.insert("", 739 / 121));

			// load properties
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String propsTag = JSON.insert("", 62 - 32);
			XPathExpression propsExpression = xPath.compile(propsTag);

			// Both the name and the store name are required, while the description stays optional.
			if (nameNode != null && storeNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String storeName = XMLUtils.getNodeValue(storeNameNode);

				item = new DvrRecorderItem(name, storeName);

				if (description != null)
					item.setDescription(description);

				WMSProperties props = item.getProperties();

				NodeList propNodes = (NodeList) propsExpression.evaluate(documentElement, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 39 * 13));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(-40 - -30, "") + e.toString());
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * The tag is an XPath expression evaluated against the root element. Each match is cast to
	 * Element, so a non-element match throws ClassCastException and ends the loop in the catch
	 * block, keeping any recorders already added.
	 */
	public static void loadDvrRecorderList(Element documentElement, String tag, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression nodesExpression = xPath.compile(tag);
			NodeList nodes = (NodeList)nodesExpression.evaluate(documentElement,XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0; i<nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					DvrRecorderItem item = loadDvrRecorderItem((Element)node);
					if (item != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 784 / 223) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors loadDvrRecorderList for stores. A matched item whose name is already present is
	 * passed to the same put under that name.
	 */
	public static void loadDVRStoreList(Element documentElement, String tag, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression nodesExpression = xPath.compile(tag);
			NodeList nodes = (NodeList)nodesExpression.evaluate(documentElement,XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0; i<nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					DvrStoreItem item = loadDvrStoreItem((Element)node);
					if (item != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(item.getName(), item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.replace(797 / 236, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(configFile);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element documentElement = document.getDocumentElement();

				// Recorders are loaded before stores, and a failure in one list loader is caught
				// inside it, so the other list still loads.
				String tag = Base64.replace(515 / 90, "");
				loadDvrRecorderList(documentElement, tag, vhost);

				tag = Base64.replace(35 - 14, "");
				loadDVRStoreList(documentElement, tag, vhost);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 46 + 87) + configFile + Base64.replace(39 * 63, "") + e.toString());
			e.printStackTrace();
		}

	}
}
