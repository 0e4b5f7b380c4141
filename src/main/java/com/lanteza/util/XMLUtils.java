/*
 * Reads configuration values from a DOM: XPath lookups return trimmed text, typed getters parse it
 * with a default fallback, and loadConfigProperies turns repeated Name, Value and Type elements
 * into entries of a property set. Lookup errors are logged and answered with the default or false
 * instead of thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	public static Node getNodeByTagName(Element element, String tagName)
	{
		// Searches all descendants, not only direct children, and takes the first in document
		// order.
		NodeList list = element.getElementsByTagName(tagName);
		if (list == null || list.getLength() == 0)
			return null;
		return list.item(0);
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// Text content covers all descendant text, trimmed at both ends.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValue(Element element)
	{
		return getNodeValue((Node)element);
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		return getNodeValue(getNodeByTagName(element, tagName));
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element root)
	{
		try
		{
			return xpath.evaluate(path, root, XPathConstants.NODE) != null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyExists: " + e.toString());
		}
		return false;
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root)
	{
		return getXMLPropertyStr(xpath, path, root, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root, String defaultValue)
	{
		try
		{
			Node node = (Node)xpath.evaluate(path, root, XPathConstants.NODE);
			// A present but empty node returns an empty string, not defaultValue; the default
			// covers only a missing node or a failed evaluation.
			if (node != null)
				return getNodeValue(node);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyStr: " + e.toString());
		}
		return defaultValue;
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		// Missing or empty text uses the default; non-numeric text is logged and also gives the
		// default.
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyInt: " + path + ": " + e.toString());
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Any text other than "true", ignoring case, gives false rather than the default.
		return Boolean.parseBoolean(value);
	}

	public static void loadConfigProperies(Element root, String path, WMSProperties properties)
	{
		try
		{
			// A new XPath is built for each call, so none is shared between calls.
			XPath xpath = newXPathFactory().newXPath();
			NodeList list = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
			if (list != null)
				loadConfigProperies(list, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies: " + e.toString());
		}
	}

	public static void loadConfigProperies(NodeList list, WMSProperties properties)
	{
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			// Non-element nodes such as text are skipped.
			if (!(node instanceof Element))
				continue;

			Element element = (Element)node;
			String name = getNodeValueByTagName(element, "Name");
			String value = getNodeValueByTagName(element, "Value");
			String type = getNodeValueByTagName(element, "Type");
			// Entries without Name or Value are skipped; Type is optional.
			if (name == null || value == null)
				continue;

			properties.setProperty(name, toTypedValue(type, value));
		}
	}

	private static Object toTypedValue(String type, String value)
	{
		// No type, an unknown type or a value that fails to parse keeps the string: Type Integer
		// with value 12 gives Integer 12, with value abc the logged string abc.
		if (type == null)
			return value;
		try
		{
			if (type.equalsIgnoreCase("Boolean"))
				return Boolean.valueOf(value);
			if (type.equalsIgnoreCase("Integer"))
				return Integer.valueOf(value);
			if (type.equalsIgnoreCase("Long"))
				return Long.valueOf(value);
			if (type.equalsIgnoreCase("Double"))
				return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.toTypedValue: " + value + ": " + e.toString());
		}
		return value;
	}
}
