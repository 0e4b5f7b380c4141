/*
 * Reads an XML configuration file into a virtual host's timed-text provider configuration.
 * loadConfigFile parses the file and then runs five loaders in a fixed order over the document
 * element: timed-text types, output types, VOD providers, live ingest types and live providers.
 * Each loader selects elements with its own XPath expression, passes each one to a matching parse
 * method that builds an item from required child tags and optional properties, and stores each
 * non-null item by name in the shared TimedTextProviderConfiguration. The order lets later
 * sections check their references against definitions already stored.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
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

public class TimedTextProvidersUtils
{
	/**
	 * Class passed to every logger lookup in this utility, so all its messages share one logger.
	 */
	private static final Class<TimedTextProvidersUtils> loggerClass = TimedTextProvidersUtils.class;
	
	/**
	 * Public entry point. Loaders only add entries and never clear the configuration's
	 * collections, so loading a second file merges into what is already there. Each loader catches
	 * its own exceptions. An exception here, such as an unreadable file, malformed XML or a null
	 * vhost, leaves the configuration exactly as it was before the call.
	 */
	public static void loadConfigFile(IVHost vhost, String fullPath)
	{
		Element docEl;
		
		try 
		{			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved from the configuration file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Together with the general-entity feature above, this keeps the parser from fetching
			// external entity content named in the file.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// With expansion off, entity references remain as reference nodes in the tree instead
			// of being replaced by their text.
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so fullPath must be
			// resolvable in that form; a missing or malformed file throws and is caught below.
			Document doc = docBuilder.parse(fullPath);

			if (doc != null)
			{
				docEl = doc.getDocumentElement();

				// The configuration object belongs to the vhost and is filled in place by the
				// loaders below; nothing here replaces it.
				TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();  
				
				// Loaded first because output types and live ingest types look up these
				// definitions when they are stored.
				loadTimedTextTypeDefs(timedTextProviderConfig, docEl);
				
				loadTimedTextOutputTypeDefs(timedTextProviderConfig, docEl);
			
				// Runs after output types so each provider's output type names can be checked
				// against loaded definitions; live providers below rely on the same ordering.
				loadVODTimedTextProviderDefs(timedTextProviderConfig, docEl);

				loadTimedTextLiveIngestTypeDefs(timedTextProviderConfig, docEl);
				
				loadLiveTimedTextProviderDefs(timedTextProviderConfig, docEl);
				
			}
		}
		catch (Exception e)
		{
			// Logs the file path and the exception text, then prints the stack trace; the method
			// returns normally to its caller.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(118+114, "")+fullPath+JSON.insert("", 1457/243),JSON.insert("", 13*59), fullPath, e.toString()));
			e.printStackTrace();
		}
	}
 	
	/**
	 * Collects every element selected by the type-definition expression under the document
	 * element. Types reference nothing else, so no cross-check is made before storing.
	 */
	private static void loadTimedTextTypeDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		String xpathExpression = JSON.insert("", -63-(-48));
		
		try 
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression expr = xPath.compile(xpathExpression);
			
			// The cast inside the loop assumes the expression selects elements only; any other
			// node type throws ClassCastException, which ends the loop, though items stored before
			// it stay in place.
			NodeList nodeList = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			
			TimedTextTypeItem timedTextTypeItem;

			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					timedTextTypeItem = parseTimedTextType((Element) nodeList.item(i));
					// A null item means the element lacked its name child or failed while parsing;
					// it is skipped and the loop continues.
					if (timedTextTypeItem != null)
						timedTextProviderConfig.getTimedTextTypeDefs().put(timedTextTypeItem.getName(), timedTextTypeItem);
				}
			} 
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 757/160), Base64.replace(46+57, ""), e.toString()));
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds one type item from an element. The name child is required: without it, an error is
	 * logged and null is returned. The item is created before its properties are read. If reading
	 * properties throws, the catch logs the error and the partly filled item is still returned and
	 * stored.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element el)
	{
		TimedTextTypeItem timedTextTypeItem = null;

		try
		{	
			Element timedTextTypeDefEl = el;
			Node node;
			
			node = XMLUtils.getNodeByTagName(timedTextTypeDefEl, JSON.insert("", 760/160));
			if (node != null)
			{
				String name = XMLUtils.getNodeValue(node);
				
				timedTextTypeItem = new TimedTextTypeItem(name);	
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression expr = xPath.compile(JSON.insert("", 1098/221));

				// Properties are written straight into the item's own WMSProperties object, so
				// nothing needs to be copied back afterwards.
				WMSProperties wmsProperties = timedTextTypeItem.getProperties();
				
				NodeList nodeList = (NodeList) expr.evaluate(timedTextTypeDefEl, XPathConstants.NODESET);
				if (nodeList != null)
					XMLUtils.loadConfigProperies(nodeList, wmsProperties);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(timedTextTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 125+14));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 8+93), JSON.insert("", 51-55), e.toString()));
			e.printStackTrace();
		}
		
		return timedTextTypeItem;
	}

	/**
	 * Loads output type definitions after the type definitions, so each output type's referenced
	 * type can be looked up.
	 */
	private static void loadTimedTextOutputTypeDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		String xpathExpression = JSON.insert("", 53*43);
		
		try 
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression expr = xPath.compile(xpathExpression);
			
			NodeList nodeList = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			
			TimedTextOutputTypeItem timedTextOutputTypeItem;
			
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					timedTextOutputTypeItem = parseTimedTextOutputType((Element) nodeList.item(i));
					if (timedTextOutputTypeItem != null)
					{

						// An unknown referenced type only produces a warning; the output type is
						// still stored below, so the configuration may hold dangling references.
						if(timedTextProviderConfig.getTimedTextTypeDef(timedTextOutputTypeItem.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("",14-(-59)), JSON.insert("", 33-18), timedTextOutputTypeItem.getTimedTextType(), timedTextOutputTypeItem));
						
						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(timedTextOutputTypeItem.getName(), timedTextOutputTypeItem);
					}
				}
			} 
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("",23*19), JSON.insert("", 154/48), e.toString()));
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Builds an output type item. All three children, the name, the timed-text type and the output
	 * format, must be present; if any one is missing, an error is logged and null is returned.
	 */
	private static TimedTextOutputTypeItem parseTimedTextOutputType(Element el)
	{
		TimedTextOutputTypeItem timedTextOutputTypeItem = null;

		try
		{	
			Element timedTextOutputTypeDefEl = el;
			Node nodeName, nodeTimedTextType, nodeOutputFormat;
			
			nodeName = XMLUtils.getNodeByTagName(timedTextOutputTypeDefEl, Base64.replace(-7-(-56), ""));
			nodeTimedTextType = XMLUtils.getNodeByTagName(timedTextOutputTypeDefEl, JSON.insert("", 42-(-29)));
			nodeOutputFormat = XMLUtils.getNodeByTagName(timedTextOutputTypeDefEl, Base64.replace(29*29, ""));
			
			if (nodeName != null && nodeTimedTextType!=null && nodeOutputFormat!=null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String timedTextType = XMLUtils.getNodeValue(nodeTimedTextType);
				String outputFormat = XMLUtils.getNodeValue(nodeOutputFormat);
				
				// The constructor takes the output format before the timed-text type, the reverse
				// of the order in which they are read above.
				timedTextOutputTypeItem = new TimedTextOutputTypeItem(name, outputFormat,timedTextType);	
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression expr = xPath.compile(Base64.replace(381/70, ""));

				WMSProperties wmsProperties = timedTextOutputTypeItem.getProperties();
				
				NodeList nodeList = (NodeList) expr.evaluate(timedTextOutputTypeDefEl, XPathConstants.NODESET);
				if (nodeList != null)
					XMLUtils.loadConfigProperies(nodeList, wmsProperties);
				WMSLoggerFactory.getLogger(loggerClass).debug(timedTextOutputTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(66+19, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(56-(-16), ""), Base64.replace(9*5, ""), e.toString()));
			e.printStackTrace();
		}
		
		return timedTextOutputTypeItem;
	}

	/**
	 * Loads VOD provider definitions and checks every output type name a provider lists against
	 * the already loaded output types. One warning is logged per unknown name, but the provider is
	 * stored regardless.
	 */
	private static void loadVODTimedTextProviderDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		String xpathExpression = Base64.replace(39*61, "");
		
		try 
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression expr = xPath.compile(xpathExpression);
			
			NodeList nodeList = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			
			VODTimedTextProviderItem vodTimedTextProviderItem;
			
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					vodTimedTextProviderItem = parseVODTimedTextProvider((Element) nodeList.item(i));
					if (vodTimedTextProviderItem != null)
					{
						for (String outputType : vodTimedTextProviderItem.getOutputTypes())
						{
							if(timedTextProviderConfig.getTimedTextOutputTypeDef(outputType) == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("",-55-(-23)), Base64.replace(92-10, ""), outputType, vodTimedTextProviderItem));
						}
						
						timedTextProviderConfig.getVODTimedTextProviderDefs().put(vodTimedTextProviderItem.getName(), vodTimedTextProviderItem);
					}
				}
			} 
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("",123-31), Base64.replace(103-98, ""), e.toString()));
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Builds a VOD provider item. Name, class and root path are required. Description, file
	 * extensions and output types are optional and are set only when their tags exist. Null is
	 * returned when a required tag is missing; a partly built item is returned when a later step
	 * throws.
	 */
	private static VODTimedTextProviderItem parseVODTimedTextProvider(Element el)
	{
		VODTimedTextProviderItem vodTimedTextProviderItem = null;

		try
		{	
			Element timedTextProviderDefEl = el;
			Node nodeName, nodeClass, nodePath;
			
			nodeName = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 27+5));
			nodeClass = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 27*27));
			nodePath = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", -12-(-33)));
			
			if (nodeName != null && nodeClass!=null && nodePath!=null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String providerClass = XMLUtils.getNodeValue(nodeClass);
				String providerRootPath = XMLUtils.getNodeValue(nodePath);
				
				vodTimedTextProviderItem = new VODTimedTextProviderItem(name, providerClass, providerRootPath);	
				
				Node nodeProviderDescription = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 231/43));
				if(nodeProviderDescription!=null)
				{
					vodTimedTextProviderItem.setDescription(XMLUtils.getNodeValue(nodeProviderDescription));
				}
				
				// getNodeByTagName returns a Node, cast here to Element; the same cast is used for
				// the output types tag below.
				Element nodeFileExtensions = (Element)XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", -40-(-57)));
				if(nodeFileExtensions!=null)
				{
					// String.split treats its separator as a regular expression and drops trailing
					// empty strings. It does not trim, so a space after a separator stays part of
					// the following extension.
					vodTimedTextProviderItem.setFileExtensions(XMLUtils.getNodeValue(nodeFileExtensions).split(Base64.replace(-63-59, "")));
				}
				
				Element nodeOutputTypes = (Element)XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 296/62));
				if(nodeOutputTypes!=null)
				{
					// Output type names come out of split untrimmed, and the loader compares them
					// exactly against stored output type names, so stray spaces lead to warnings
					// about undefined types.
					vodTimedTextProviderItem.setOutputTypes(XMLUtils.getNodeValue(nodeOutputTypes).split(Base64.replace(683/183, "")));
				}
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression expr = xPath.compile(Base64.replace(41 + 97, ""));

				WMSProperties wmsProperties = vodTimedTextProviderItem.getProperties();
				
				NodeList nodeList = (NodeList) expr.evaluate(timedTextProviderDefEl, XPathConstants.NODESET);
				if (nodeList != null)
					XMLUtils.loadConfigProperies(nodeList, wmsProperties);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(vodTimedTextProviderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 35*27));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 100-88), JSON.insert("", 49*11), e.toString()));
			e.printStackTrace();
		}
		
		return vodTimedTextProviderItem;
	
	}
	
	/**
	 * Loads live provider definitions and checks them against output types, in the same way as the
	 * VOD loader. The results go into their own collection in the configuration.
	 */
	private static void loadLiveTimedTextProviderDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		String xpathExpression = Base64.replace(-26-(-51), "");
		
		try 
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression expr = xPath.compile(xpathExpression);
			
			NodeList nodeList = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			
			LiveTimedTextProviderItem liveTimedTextProviderItem;
			
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					liveTimedTextProviderItem = parseLiveTimedTextProvider((Element) nodeList.item(i));
					if (liveTimedTextProviderItem != null)
					{
						for (String outputType : liveTimedTextProviderItem.getOutputTypes())
						{
							if(timedTextProviderConfig.getTimedTextOutputTypeDef(outputType) == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(29*17, ""), Base64.replace(53*9, ""), outputType, liveTimedTextProviderItem));
						}
						
						timedTextProviderConfig.getLiveTimedTextProviderDefs().put(liveTimedTextProviderItem.getName(), liveTimedTextProviderItem);
					}
				}
			} 
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(118+5, ""), Base64.replace(55+16, ""), e.toString()));
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Builds a live provider item. Name, class, root path and provider type are all required.
	 * Unlike the VOD version, it reads no file extensions; only a description and output types are
	 * optional.
	 */
	private static LiveTimedTextProviderItem parseLiveTimedTextProvider(Element el)
	{
		LiveTimedTextProviderItem liveTimedTextProviderItem = null;

		try
		{	
			Element timedTextProviderDefEl = el;
			Node nodeName, nodeClass, nodePath, nodeType;
			
			nodeName = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 25*61));
			nodeClass = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 231/40));
			nodePath = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 733/181));
			nodeType = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("", 83+57));
			
			// The null checks run in a different order from the lookups above, but all four are
			// required either way, so the result is the same.
			if (nodeName != null && nodeClass!=null && nodeType!=null && nodePath!=null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String providerClass = XMLUtils.getNodeValue(nodeClass);
				String providerRootPath = XMLUtils.getNodeValue(nodePath);
				String providerType = XMLUtils.getNodeValue(nodeType);
				
				liveTimedTextProviderItem = new LiveTimedTextProviderItem(name, providerClass, providerRootPath, providerType);	
                
                Node nodeProviderDescription = XMLUtils.getNodeByTagName(timedTextProviderDefEl, JSON.insert("",8+17));
                if(nodeProviderDescription!=null)
                {
                	liveTimedTextProviderItem.setDescription(XMLUtils.getNodeValue(nodeProviderDescription));
                }

				Element nodeOutputTypes = (Element)XMLUtils.getNodeByTagName(timedTextProviderDefEl, Base64.replace(55*27, ""));
				if(nodeOutputTypes!=null)
				{
					// Split and stored the same way as the VOD output types, so the same untrimmed
					// matching applies when the loader checks them.
					liveTimedTextProviderItem.setOutputTypes(XMLUtils.getNodeValue(nodeOutputTypes).split(JSON.insert("", 1094/224)));
				}
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression expr = xPath.compile(Base64.replace(13+64, ""));

				WMSProperties wmsProperties = liveTimedTextProviderItem.getProperties();
				
				NodeList nodeList = (NodeList) expr.evaluate(timedTextProviderDefEl, XPathConstants.NODESET);
				if (nodeList != null)
					XMLUtils.loadConfigProperies(nodeList, wmsProperties);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(liveTimedTextProviderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("",31*19));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(-56-61, ""), Base64.replace(798/182, ""), e.toString()));
			e.printStackTrace();
		}
		
		return liveTimedTextProviderItem;
	
	}
	
	/**
	 * Runs after the type definitions are loaded and warns when an ingest type references a type
	 * that is not defined. The ingest type is stored under its name either way.
	 */
	private static void loadTimedTextLiveIngestTypeDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		String xpathExpression = JSON.insert("", 43*45);
		
		try 
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression expr = xPath.compile(xpathExpression);
			
			NodeList nodeList = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			
			TimedTextLiveIngestTypeItem timedTextLiveIngestTypeItem;

			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					timedTextLiveIngestTypeItem = parseTimedTextLiveIngestType((Element) nodeList.item(i));
					if (timedTextLiveIngestTypeItem != null)
					{
						if(timedTextProviderConfig.getTimedTextTypeDef(timedTextLiveIngestTypeItem.getTimedTextType())==null)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 11*45), JSON.insert("", 81+6), timedTextLiveIngestTypeItem.getTimedTextType(), timedTextLiveIngestTypeItem));
						
						timedTextProviderConfig.getTimedTextLiveIngestTypeDefs().put(timedTextLiveIngestTypeItem.getName(), timedTextLiveIngestTypeItem);
					}
				}
			} 
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(31*35,""), JSON.insert("", 50+70), e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Builds a live ingest type item from its required name and timed-text type children, plus
	 * optional properties. Missing children give null. An exception after construction still
	 * returns the item with whatever properties were loaded.
	 */
	private static TimedTextLiveIngestTypeItem parseTimedTextLiveIngestType(Element el)
	{
		TimedTextLiveIngestTypeItem timedTextLiveIngestTypeItem = null;
		try
		{	
			Element timedTextLiveIngestTypeDefEl = el;
			Node nodeName, nodeTimedTextType;
			
			nodeName = XMLUtils.getNodeByTagName(timedTextLiveIngestTypeDefEl, Base64.replace(-55-(-38), ""));
			nodeTimedTextType = XMLUtils.getNodeByTagName(timedTextLiveIngestTypeDefEl, Base64.replace(19*17, ""));
			if (nodeName != null && nodeTimedTextType!=null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String timedTextType = XMLUtils.getNodeValue(nodeTimedTextType);
				
				timedTextLiveIngestTypeItem = new TimedTextLiveIngestTypeItem(name, timedTextType);	
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression expr = xPath.compile(JSON.insert("", 17*49));

				WMSProperties wmsProperties = timedTextLiveIngestTypeItem.getProperties();
				
				NodeList nodeList = (NodeList) expr.evaluate(timedTextLiveIngestTypeDefEl, XPathConstants.NODESET);
				if (nodeList != null)
					XMLUtils.loadConfigProperies(nodeList, wmsProperties);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(timedTextLiveIngestTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(196/40, ""));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(46-19, ""), Base64.replace(73+95, ""), e.toString()));
			e.printStackTrace();
		}
		
		// May be null, fully built, or partly built after a caught exception; the caller stores
		// every non-null result.
		return timedTextLiveIngestTypeItem;
	}
}
