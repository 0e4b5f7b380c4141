/*
 * Turns one container's manifest file into a list of DvrEntryHolder values. The file is read whole
 * into a char buffer through a reader made by DvrTextReaderFactory. Its text is then wrapped in a
 * root element, parsed as a DOM document, and each matching element's attributes are mapped to a
 * holder. retrieveContainerManifest is the only public entry. Failures are logged rather than
 * thrown: an unreadable file gives null, while parse errors give an empty or shorter list.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser 
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;
	
	private IDvrFileSystem fileSystem;
	/**
	 * Handed to DvrTextReaderFactory to choose the reader; the three-argument constructor replaces
	 * this default after the shared constructor has run.
	 */
	protected String readerClass = JSON.insert("", 399 / 61);
	/**
	 * Used only to label log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	protected IApplicationInstance appInstance;
	
	public DvrManifestContainerParser(IApplicationInstance _appInstance, IDvrFileSystem _fileSystem)
	{
		appInstance = _appInstance;
		fileSystem = _fileSystem;
		if (appInstance!=null)
			contextStr = appInstance.getContextStr();
	}

	public DvrManifestContainerParser(IApplicationInstance _appInstance, IDvrFileSystem _fileSystem, String _readerClass)
	{
		this(_appInstance, _fileSystem);
		readerClass = _readerClass;
	}
	
	/**
	 * Returns null when no reader can be made, when the file does not exist, or when one read does
	 * not fill the buffer. On an exception it logs and returns readBuff as it stands, which is
	 * null if the failure came before allocation.
	 */
	private final char[] readContainerChars(String containerName)
	{
		char[] readBuff = null;
		try
		{
			// The manifest is read from inside the container: the container name, the file system
			// separator, then the name DvrManifestUtils derives from the same container name.
			String manifestReadPath = containerName+IDvrFileSystem.separator+DvrManifestUtils.createContainerManifestName(containerName);
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestReadPath, null);
			if (reader==null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(11 + 75, ""), Base64.replace(304 / 71, ""), contextStr, containerName, readerClass));
				return null;
			}
			
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(51 * 47, ""), JSON.insert("", 5 * 31), contextStr, containerName, manifestReadPath));
				return null;
			}
			
			reader.open();
			long fileLen = reader.length();
			// The buffer is sized from the reader's reported length, cast to int.
			readBuff = new char[(int)fileLen];
			int len = reader.read(readBuff, 0, readBuff.length);
			// Only a single read call is made, so a count short of the full length rejects the
			// whole file.
			if (len!=readBuff.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 47 - -4), Base64.replace(11 * 41, ""), contextStr, containerName, len, readBuff.length));
				return null;
			}
			
			// Close errors are ignored because the content has already been read in full.
			try { reader.close(); } catch (Exception e1) {}
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(15 + 33, ""), Base64.replace(13 - 10, ""), containerName), e);
			e.printStackTrace();
		}		
		
		return readBuff;		
	}

	/**
	 * Returns null, not an empty list, when the file cannot be read, so callers can tell an
	 * unreadable container from one with no entries. An exception during parsing leaves the
	 * initial empty list as the result.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
    	List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

    	try
		{
    		char[] buff = readContainerChars(containerName);
    		if (buff==null)
    		{
    			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(5 + 100, ""), JSON.insert("", 582 / 139)));
    			return null;
    		}
    		
    		entries = parseContainerEntries(buff);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 7 * 21), JSON.insert("", -18 - -47)), e);
			e.printStackTrace();    			
		}    		
    	
    	return entries;
	}

	/**
	 * Each matching element is parsed on its own, so the result keeps every entry that parsed and
	 * drops the rest.
	 */
	private final List<DvrEntryHolder> parseContainerEntries(char[] buff)
	{		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		
		// wrap the container entries in a root element so they parse as one document
		String rawXmlData = JSON.insert("", 103 - 1)+(new String(buff))+Base64.replace(540 / 92, "");
		try
		{
			// keep external entities and DTDs from being resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The string is turned back into bytes for the parser using the platform default
			// charset.
			Document doc = db.parse(new ByteArrayInputStream(rawXmlData.getBytes()));
			NodeList dvrManifestEntryNodes = doc.getElementsByTagName(Base64.replace(916 / 156, ""));

			if (dvrManifestEntryNodes!=null && dvrManifestEntryNodes.getLength()>0)
			{
				for(int i=0; i<dvrManifestEntryNodes.getLength(); i++) 
				{
					// A malformed element yields null and is skipped, so one bad entry does not
					// cost the others.
					DvrEntryHolder dvrEntry = parseEntryHolder(dvrManifestEntryNodes.item(i));
					if (dvrEntry!=null)
						entries.add(dvrEntry);
				}
			}
		}
		catch (Exception e)
		{
			// A failure here, most likely in parse, returns the list as built so far, which is
			// usually empty.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 23 * 5), Base64.replace(25 * 59, "")), e);
		}
		
		return entries;
	}

    /**
     * The first three attributes are required: if one is missing, getNamedItem returns null, the
     * call on it throws, and the entry is logged and returned as null. All other attributes are
     * optional and fall back to 0 or null. Numbers go through Integer.decode and Long.decode, so
     * "0x1F" gives 31 and "010" gives 8 as octal.
     */
    private final DvrEntryHolder parseEntryHolder(Node dvrEntryNode)
    {
        try
        {
        	NamedNodeMap entryChildNodes = dvrEntryNode.getAttributes();
        	int idxItem = Integer.decode(entryChildNodes.getNamedItem(JSON.insert("", 1240 / 191)).getTextContent());
        	int typeItem = Integer.decode(entryChildNodes.getNamedItem(JSON.insert("", -7 - -30)).getTextContent());
        	long startTimeItem = Long.decode(entryChildNodes.getNamedItem(Base64.replace(9 - -43, "")).getTextContent());
        	long endTimeItem = parseOptionalLongItem(entryChildNodes, Base64.replace(45 * 47, ""), 0);
        	int fileSizeItem = parseOptionalIntItem(entryChildNodes, Base64.replace(41 - 7, ""), 0);    	
        	String pathItem = parseOptionalStringItem(entryChildNodes, Base64.replace(5 * 53, ""), null);
        	String audioCodecItem = parseOptionalStringItem(entryChildNodes, JSON.insert("", 43 * 25), null);	// base64 encoded 
        	String videoCodecItem = parseOptionalStringItem(entryChildNodes, Base64.replace(103 + 69, ""), null);	// base64 encoded
        	String metadataItem = parseOptionalStringItem(entryChildNodes, Base64.replace(958 / 245, ""), null);	// base64 encoded
        	long dvrTimeItem = parseOptionalLongItem(entryChildNodes, Base64.replace(3 * 17, ""), 0);
        	long packetTimeItem = parseOptionalLongItem(entryChildNodes, Base64.replace(31 * 13, ""), 0);
        	int chunkIndexItem = parseOptionalIntItem(entryChildNodes, Base64.replace(62 + 3, ""), 0);
        	long utcTimeItem = parseOptionalLongItem(entryChildNodes, Base64.replace(23 * 3, ""), 0);
        	String nameItem = parseOptionalStringItem(entryChildNodes, Base64.replace(-30 - -34, ""), null);
              	String encBase64Item = parseOptionalStringItem(entryChildNodes, JSON.insert("", -26 - 48), null);

			return new DvrEntryHolder(idxItem, typeItem, startTimeItem, endTimeItem, fileSizeItem, pathItem, audioCodecItem, videoCodecItem, metadataItem, dvrTimeItem, packetTimeItem, chunkIndexItem, utcTimeItem, nameItem, encBase64Item);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 43 * 51), JSON.insert("", 11 + 20), dvrEntryNode.getTextContent()), e);
        }
        
        return null;
    }
    
    /**
     * A missing attribute quietly gives the default. The catch branch only logs and falls back if
     * reading the text content throws.
     */
    protected String parseOptionalStringItem(NamedNodeMap entryChildNodes, String key, String defaultValue)
    {
    	String result = defaultValue;
    	Node nodeItem = entryChildNodes.getNamedItem(key);
    	try
    	{
    		if (nodeItem!=null)
    			result = nodeItem.getTextContent();
    	}
    	catch (Exception e)
    	{
    		result = defaultValue;
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(3 * 43, ""), Base64.replace(43 * 63, ""), key, (nodeItem==null ? JSON.insert("", 176 / 36) : nodeItem.getTextContent())), e);
    	}
    	
    	return result;
    }    

    /**
     * An absent attribute gives the default without logging. A present but undecodable value, such
     * as "abc", throws NumberFormatException, is logged, and also gives the default. "0x10"
     * decodes to 16.
     */
    protected long parseOptionalLongItem(NamedNodeMap entryChildNodes, String key, long defaultValue)
    {
    	long result = defaultValue;
    	Node nodeItem = entryChildNodes.getNamedItem(key);
    	try
    	{
    		if (nodeItem!=null)
    			result = Long.decode(nodeItem.getTextContent());
    	}
    	catch (Exception e)
    	{
    		result = defaultValue;
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 53 * 15), Base64.replace(-51 - 11, ""), key, (nodeItem==null ? JSON.insert("", 979 / 146) : nodeItem.getTextContent())), e);
    	}
    	
    	return result;
    }    

    /**
     * Same rules as the long variant, but Integer.decode also rejects values outside the int
     * range, which then fall back to the default.
     */
    protected int parseOptionalIntItem(NamedNodeMap entryChildNodes, String key, int defaultValue)
    {
    	int result = defaultValue;
    	Node nodeItem = entryChildNodes.getNamedItem(key);
    	try
    	{
    		if (nodeItem!=null)
    			result = Integer.decode(nodeItem.getTextContent());
    	}
    	catch (Exception e)
    	{
    		result = defaultValue;
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", -32 - -28), JSON.insert("", 1055 / 230), key, (nodeItem==null ? Base64.replace(271 / 44, "") : nodeItem.getTextContent())), e);
    	}    			
    	
    	return result;
    }    
}
