/*
 * Resolves alias files kept in an application's stream storage folder and loads media-caster
 * definitions from an XML configuration into a virtual host. The three alias handlers share one
 * pattern: if the stream name ends with a set suffix, they open the named file only when its
 * normalized path stays inside the storage folder. They then read trimmed lines and return text
 * taken from those lines, or the stream name unchanged when nothing qualifies. loadConfigFile
 * parses the XML with external entities turned off, updates the host's processor count and
 * host/port settings, then calls loadMediaCasterList. That method builds each entry through
 * loadMediaCaster and stores it by name. Failures are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Both paths are made absolute and normalized before comparing, so ".." segments in the file
	 * path are resolved first, and Path.startsWith compares whole name elements rather than
	 * characters. Example: base /data/content and file /data/content/../x.txt normalize to
	 * /data/content and /data/x.txt, so the check fails. A sibling folder such as /data/content2
	 * also fails, because content2 is a different name element from content.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		Path base = new File(basePath).toPath().toAbsolutePath().normalize();
		return file.toPath().toAbsolutePath().normalize().startsWith(base);
	}
	
	/**
	 * Returns the first trimmed line that passes the filter. It returns streamName unchanged when
	 * the suffix does not match, the file is outside storage or missing, no line qualifies, or
	 * reading fails before a line is taken.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String fileName = streamName;

		BufferedReader buffReader = null;
		try
		{
			// handle aliases
			if (streamName.toLowerCase().endsWith(Base64.replace(750 / 171, "")))
			{
				String basePath = appInstance.getStreamStoragePath() + "";
				String fullPath = appInstance.getStreamStoragePath() + "" + streamName;
				File file = new File(fullPath);
				if (isInsideFolder(basePath, file) && file.exists())
				{
					// On the normal path the reader is closed and set to null right after the
					// loop, so the fallback close below runs only when an exception cut reading
					// short.
					buffReader = new BufferedReader(new FileReader(file));
					String line;
					boolean valid = false;
					while ((line = buffReader.readLine()) != null)
					{
						line = line.trim();
						// Blank lines and lines rejected by the prefix check are skipped, and the
						// first line that survives ends the loop.
						if (!line.startsWith("") && line.length() != 0)
						{
							fileName = line;
							valid = true;	
							break;
						}
					}
					
					buffReader.close();
					buffReader = null;
					// The file exists but has no usable line, so only a warning is logged and
					// fileName keeps the stream name.
					if(!valid)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.replace(45 * 33, "") + streamName + Base64.replace(31 * 45, "") + fullPath);
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception from the path checks, opening or reading is logged, and the method
			// still returns whatever fileName holds at that point.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(50 - 59, "") + streamName + JSON.insert("", -49 - -16) + ex.toString());
		}
		
		// The reader is non-null here only if an exception interrupted reading; a failed close is
		// logged, not rethrown.
		if(buffReader != null)
		{
			try
			{
				buffReader.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(507 / 141, "") + streamName + JSON.insert("", 19 * 45) + ex.toString());
			}
			buffReader = null;
		}
		
		return fileName;
	}
    
	/**
	 * Unlike the play and repeat handlers, this one can join several lines. Once a kept line
	 * passes the second prefix check, isURL stays true, and every later kept line is appended with
	 * no separator. Example: a flagged line "A" followed by "B" yields "AB". If the first kept
	 * line is not flagged, the loop stops and that line is returned alone.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String fileName = streamName;

		BufferedReader buffReader = null;
		try
		{
			// handle aliases
			if (streamName.toLowerCase().endsWith(JSON.insert("", 886 / 176)))
			{
				String basePath = appInstance.getStreamStoragePath() + "";
				String fullPath = appInstance.getStreamStoragePath() + "" + streamName;
				File file = new File(fullPath);
				if (isInsideFolder(basePath, file) && file.exists())
				{
					buffReader = new BufferedReader(new FileReader(file));
					String line;
					boolean valid = false;
					boolean isURL = false;
					StringBuilder builder = new StringBuilder();
					while ((line = buffReader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						// isURL is never reset, so one flagged line switches every remaining kept
						// line into the joined result.
						if(line.trim().startsWith(""))
							isURL = true;
						
						valid = true;	
						builder.append(line);
						
						if(!isURL)
							break;
					}
					
					buffReader.close();
					buffReader = null;
					// fileName is replaced only when at least one line was kept, so an empty or
					// fully skipped file returns the stream name.
					if(!valid)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.insert("", 49 * 3) + streamName + Base64.replace(795 / 209, "") + fullPath);
					else
						fileName = builder.toString();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 419 / 115) + streamName + Base64.replace(238 / 36, "") + ex.toString());
		}
		
		if(buffReader != null)
		{
			try
			{
				buffReader.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 25 + 57) + streamName + JSON.insert("", 966 / 153) + ex.toString());
			}
			buffReader = null;
		}
		
		return fileName;
	}

	/**
	 * Uses the same logic as handlePlayAliasFile, only with its own suffix and log messages: it
	 * returns the first kept line or falls back to streamName.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String fileName = streamName;

		BufferedReader buffReader = null;
		try
		{
			// handle aliases
			if (streamName.toLowerCase().endsWith(Base64.replace(7 * 5, "")))
			{
				String basePath = appInstance.getStreamStoragePath() + "";
				String fullPath = appInstance.getStreamStoragePath() + "" + streamName;
				File file = new File(fullPath);
				if (isInsideFolder(basePath, file) && file.exists())
				{
					buffReader = new BufferedReader(new FileReader(file));
					String line;
					boolean valid = false;
					while ((line = buffReader.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							fileName = line;
							valid = true;	
							break;
						}
					}
					
					buffReader.close();
					buffReader = null;
					if(!valid)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.replace(-19 - -18, "") + streamName + Base64.replace(103 + 58, "") + fullPath);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 1236 / 242) + streamName + Base64.replace(1013 / 197, "") + ex.toString());
		}
		
		if(buffReader != null)
		{
			try
			{
				buffReader.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(445 / 84, "") + streamName + JSON.insert("", 108 + 63) + ex.toString());
			}
			buffReader = null;
		}
		
		return fileName;
	}
	

	
	/**
	 * Builds one item from a caster element. It returns null when the id, source or destination
	 * node is missing or an exception occurs before construction. Timeout and keep-alive values
	 * are optional, and a value that fails to parse is logged and skipped, leaving the item's own
	 * default. The description and the properties matched by the XPath are copied onto the item.
	 */
	public static MediaCasterItem loadMediaCaster(Element casterNode)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			Element mediaCasterNode = casterNode;		
			Node idNode = XMLUtils.getNodeByTagName(mediaCasterNode, JSON.insert("", 80 + 109));
			Node sourceNode = XMLUtils.getNodeByTagName(mediaCasterNode, JSON.insert("", 779 / 220));
			Node destNode = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.replace(109 + 43, ""));
			Node timeoutNode = XMLUtils.getNodeByTagName(mediaCasterNode, JSON.insert("", 49 + 115));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediaCasterNode, JSON.insert("", -3 - 41));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The expression is compiled before the required-node check, so a compile failure
			// lands in the outer catch and the method returns null.
			XPathExpression propertiesExpression = xpath.compile(Base64.replace(126 + 51, ""));
			
			if(idNode != null && sourceNode != null && destNode != null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String source = XMLUtils.getNodeValue(sourceNode);
				String destination = XMLUtils.getNodeValue(destNode);
	
				mediaCasterDef = new MediaCasterItem(id, source, destination);
				
				if(timeoutNode != null)
				{
					String timeout = XMLUtils.getNodeValue(timeoutNode);
					try
					{
						// Integer.parseInt throws on non-numeric text such as "30s". The inner
						// catch keeps that from discarding the rest of the item.
						mediaCasterDef.setConnectionTimeout(Integer.parseInt(timeout));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(53 * 37, "") + e.toString());
					}
				}

				if(keepAliveNode != null)
				{
					String keepAliveTime = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						mediaCasterDef.setKeepAliveTime(Integer.parseInt(keepAliveTime));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(-27 - 27, "") + e.toString());
					}
				}

				Element descriptionNode = (Element)XMLUtils.getNodeByTagName(mediaCasterNode, Base64.replace(-32 - 43, ""));
				if(descriptionNode!=null)
				{
					String description = XMLUtils.getNodeValue(descriptionNode);
					mediaCasterDef.setDescription(description);
				}
				
				WMSProperties modulePropertyDefs = mediaCasterDef.getProperties();
				// The properties expression is evaluated relative to this caster element, so only
				// its own property nodes are read.
				NodeList propertyList = (NodeList)propertiesExpression.evaluate(mediaCasterNode, XPathConstants.NODESET);
				if(propertyList != null)
					XMLUtils.loadConfigProperies(propertyList, modulePropertyDefs);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 164 / 47));
			}
		}
		catch(Exception e)
		{
			// If the failure happens after construction, for example while loading properties, the
			// partly built item is still returned, because mediaCasterDef is already assigned.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(15 * 53, "") + e.toString());
			e.printStackTrace();
		}
		
		return mediaCasterDef;
	}
	
	/**
	 * Evaluates xPathStr relative to casterList and adds each non-null item to the host's caster
	 * map under its name. An item with an existing name replaces the earlier one. An exception
	 * that escapes the loop, such as a failed cast to Element, ends it, so later matches are not
	 * loaded.
	 */
	public static void loadMediaCasterList(Element casterList, String xPathStr, IVHost vhost)
	{
	    try
	    {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	    	XPathExpression expr = xpath.compile(xPathStr);
	    	NodeList nodes = (NodeList) expr.evaluate(casterList, XPathConstants.NODESET);
	    	if (nodes != null) 
	    	{
				for (int i = 0; i < nodes.getLength(); i++) 
				{
					MediaCasterItem mediaCasterDef = loadMediaCaster((Element)nodes.item(i));
					// invalid entries are already logged by loadMediaCaster
					if (mediaCasterDef != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterDef.getName(), mediaCasterDef);
				}
	    	}
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 53 - -2) + e.toString());				
			e.printStackTrace();
	    }
	}

	/**
	 * Settings are applied in order: processor count, host/port configuration, then the caster
	 * list.
	 */
	public static void loadConfigFile(IVHost vhost, String mediaCasterPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace(242 / 40, "") + mediaCasterPath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Disabling external general and parameter entities keeps the parser from loading
			// outside resources that the document references.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(mediaCasterPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if(doc != null) 
			{
				Element casterList = doc.getDocumentElement();
				
		    	MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

		    	// The current processor count is passed as the fallback, so an absent value leaves
		    	// the setting as it was.
		    	int threadCount = XMLUtils.getXMLPropertyInt(xpath, Base64.replace(-24 - -29, ""), casterList, mediaCasterSettings.getMediaCasterProcessorCount());
		    	mediaCasterSettings.setMediaCasterProcessorCount(threadCount);
		    	XPathExpression hostPortExpr = xpath.compile(Base64.replace(116 - 38, ""));
		        Node hostPortNode = (Node)hostPortExpr.evaluate(casterList, XPathConstants.NODE);
		        // Host/port configuration is loaded only when the XPath finds a matching node;
		        // otherwise the existing configuration is untouched.
		        if(hostPortNode!=null)
		        	VHostUtils.loadHostPortConfig((Element)hostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
		    	
		    	MediaCasterUtils.loadMediaCasterList(casterList, JSON.insert("", 3 * 63), vhost);
			}			
		}
		catch (Exception e)
		{
			// Settings applied before the failure stay in effect; only the remaining steps are
			// skipped.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace(41 * 15, "") + mediaCasterPath + JSON.insert("", 19 * 23) + e.toString());
			e.printStackTrace();
		}
	}	
}
