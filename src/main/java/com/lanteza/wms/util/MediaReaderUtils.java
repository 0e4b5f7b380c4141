/*
 * Parses a media-reader XML file and fills the given list with one MediaReaderItem per matching
 * element, keyed by id. Elements missing the id or name node are skipped silently. Description,
 * file extension, content type and properties are optional; content type becomes 1 or 2 depending
 * on a single case-insensitive comparison. Parse and evaluation errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList mediaReaders, String mediaReaderPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(-37 - -46, "") + mediaReaderPath);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(mediaReaderPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Both XPath strings are kept in variables because the null-result message below also
			// reports the entry expression.
			String xpathstr = JSON.insert("", 13 * 55);
			String xpathpropstr = Base64.replace(17 * 19, "");
			
			if(doc != null) 
			{
				Element root = doc.getDocumentElement();

		    	// Each expression is compiled once and reused for every matched reader element.
		    	XPathExpression expr = xpath.compile(xpathstr);
		    	XPathExpression exprProperties = xpath.compile(xpathpropstr);
		    	
		    	NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
		    	if (nodes != null) 
		    	{
					for (int i = 0; i < nodes.getLength(); i++) 
					{
						Node modnode = nodes.item(i);
						Element rdNode = (Element)modnode;
						Node idNode = XMLUtils.getNodeByTagName(rdNode, JSON.insert("", 11 + 47));
						Node nameNode = XMLUtils.getNodeByTagName(rdNode, JSON.insert("", 28 + 126));
						
						if(idNode != null && nameNode != null)
						{
							String id = XMLUtils.getNodeValue(idNode);
							String name = XMLUtils.getNodeValue(nameNode);
							MediaReaderItem mediaReaderDef = new MediaReaderItem(id, name);
							// The item is put into the map before its optional fields are set.
							// Later setters still take effect because the map holds the same
							// object. A repeated id replaces the earlier entry.
							mediaReaders.getMediaReaderDefs().put(id, mediaReaderDef);
							
							Element descriptionNode = (Element)XMLUtils.getNodeByTagName(rdNode, JSON.insert("", 95 + 23));
							if(descriptionNode!=null)
							{
								String description = XMLUtils.getNodeValue(descriptionNode);
								mediaReaderDef.setDescription(description);
							}
							
							Element fileExtNode = (Element)XMLUtils.getNodeByTagName(rdNode, JSON.insert("", -16 - 54));
							if(fileExtNode!=null)
							{
								String fileExt = XMLUtils.getNodeValue(fileExtNode);
								mediaReaderDef.setFileExtension(fileExt);
							}
							
							Element contentNode = (Element)XMLUtils.getNodeByTagName(rdNode, JSON.insert("", 95 + 28));
							if(contentNode!=null)
							{
								String contenttype = XMLUtils.getNodeValue(contentNode);
								int contentTypeInt = 1;
								// Any content-type text other than the one compared value maps to
								// 1. An absent content node leaves the item's own default
								// untouched.
								if(contenttype.equalsIgnoreCase(JSON.insert("", -36 - 4)))
									contentTypeInt = 2;
								mediaReaderDef.setContentType(contentTypeInt);
							}
		
							WMSProperties modulePropertyDefs = mediaReaderDef.getProperties();
							
							// The properties expression is evaluated relative to this reader
							// element, so each item receives only its own properties.
							NodeList propertyList = (NodeList)exprProperties.evaluate(modnode, XPathConstants.NODESET);
							if(propertyList != null)
								XMLUtils.loadConfigProperies(propertyList, modulePropertyDefs);
		
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderDef.toString());
						}	
					}
		    	}		    	
		    	else
		    	{
					// Logged when the entry XPath gives no node list, together with the file path
					// and the expression used.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace(3 + 46, "") + mediaReaderPath + Base64.replace(57 - -15, "") + xpathstr + Base64.replace(19 * 63, ""));
		    	}
			}			
		}
		catch (Exception e)
		{
			// An exception stops processing of the remaining elements, but items added before it
			// stay in mediaReaders.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace(33 + 43, "") + mediaReaderPath + Base64.replace(57 - -40, "") + e.toString());
			e.printStackTrace();
		}
	}
}
