/*
 * Loads a DVR manifest file through a pluggable text reader and turns its XML into a
 * DvrManifestHolder. retrieveManifest reads the whole file into a char array with readFile, then
 * hands the array to parseMainManifest. That method builds a document from the text, parses it
 * with DOM and copies a fixed set of boolean, int and long elements into the holder by tag name.
 * Failures are caught and yield null instead of throwing, so callers must check for null.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Reader implementation name passed to DvrTextReaderFactory; the three-argument constructor
	 * replaces this default.
	 */
	protected String readerClass = Base64.replace(11*51, "");
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		// Without an application instance, contextStr stays empty; it is only used in readFile's
		// warning messages.
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Runs the two-argument setup first, so the custom reader class overwrites the default
		// rather than being overwritten by it.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifest = null;
		try
		{
			// Get Manifest contents ..
			char[] manifestChars = readFile(JSON.insert("", 60 - 2));
			// A null array means readFile found no reader or no file, got a short read or caught
			// an exception. A parse failure instead leaves manifest null without logging here.
			if (manifestChars != null)
				manifest = parseMainManifest(manifestChars);
			else
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(14 - -60, ""), JSON.insert("", 47 * 55)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(53 * 39, ""), Base64.replace(43 * 45, "")), e);
			e.printStackTrace();
		}
		return manifest;
	}

	private final char[] readFile(String fileName)
	{
		IDvrTextReader reader = null;
		char[] manifestBytes = null;

		try
		{
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace(414 / 119, ""), JSON.insert("", 764 / 184), contextStr, readerClass));
				return null;
			}

			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -1 - 19), JSON.insert("", 549 / 127), contextStr, fileName));
				return null;
			}

			reader.open();
			// The buffer is sized to the reader's reported length, cast to int, and is filled by a
			// single read call.
			manifestBytes = new char[(int) reader.length()];

			int charsRead = reader.read(manifestBytes, 0, manifestBytes.length);
			// A short read, for example 900 chars against a reported length of 1000, discards the
			// data and returns null rather than parsing a truncated document.
			if (charsRead != manifestBytes.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -65 - 4), Base64.replace(829 / 198, ""), contextStr, charsRead, manifestBytes.length));
				return null;
			}

			// Close errors are ignored because the content is already in memory.
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 49 - 29), JSON.insert("", 13 + 66), fileName), e);
			e.printStackTrace();
		}
		return manifestBytes;
	}

	protected DvrManifestHolder parseMainManifest(char[] manifestBytes)
	{
		DvrManifestHolder manifest = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		// Do not resolve external entities or DTDs
		try
		{
			// If the parser does not recognise one of these features, setFeature throws, and the
			// exception is swallowed so parsing goes ahead with the factory's defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
		}
		DocumentBuilder db;
		Document doc;
		NodeList rootElList;
		String tagName;
		// The raw manifest text is placed between two fixed strings to form the document that is
		// actually parsed.
		String xmlDoc = Base64.replace(7 * 41, "") + new String(manifestBytes) + Base64.replace(25 * 41, "");

		try
		{
			db = dbf.newDocumentBuilder();
			// getBytes uses the platform default charset, so how non-ASCII text is decoded depends
			// on that setting.
			doc = db.parse(new ByteArrayInputStream(xmlDoc.getBytes()));

			rootElList = doc.getElementsByTagName(JSON.insert("", 27 + 119));
			if (rootElList != null && rootElList.getLength() > 0)
			{
				// Only the first matching root element is read. If it lacks the attribute,
				// getNamedItem returns null, and the resulting NullPointerException is caught
				// below, giving a null manifest.
				tagName = rootElList.item(0).getAttributes().getNamedItem(Base64.replace(55 * 9, "")).getNodeValue();

				manifest = new DvrManifestHolder(tagName);

				// Missing elements are simply not set, except the one handled with a default,
				// which becomes false when absent.
				copyBooleanProperty(doc, manifest, JSON.insert("", 17 - -9));
				copyBooleanProperty(doc, manifest, Base64.replace(1083 / 222, ""));
				copyBooleanPropertyOrDefault(doc, manifest, Base64.replace(30 + 42, ""), false);

				// Non-numeric text in an int or long element throws NumberFormatException, which
				// discards the whole manifest.
				copyIntProperty(doc, manifest, JSON.insert("", 21 * 37));

				copyLongProperty(doc, manifest, Base64.replace(50 + 43, ""));
				copyLongProperty(doc, manifest, JSON.insert("", 67 + 74));
			}
		}
		catch (Exception e)
		{
			manifest = null;
		}

		return manifest;
	}

	/**
	 * Takes the first element with this tag anywhere in the document. Boolean.parseBoolean gives
	 * true only for "true" in any letter case, so "TRUE" yields true and "yes" yields false.
	 */
	private final void copyBooleanProperty(Document doc, DvrManifestHolder manifest, String property)
	{
		NodeList nodeList = doc.getElementsByTagName(property);
		if (nodeList.getLength() > 0)
			manifest.setProperty(property, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
	}

	/**
	 * Unlike copyBooleanProperty, this always sets the property, so the holder never lacks it.
	 */
	private final void copyBooleanPropertyOrDefault(Document doc, DvrManifestHolder manifest, String property, boolean defaultValue)
	{
		NodeList nodeList = doc.getElementsByTagName(property);
		if (nodeList.getLength() < 1)
			manifest.setProperty(property, defaultValue);
		else
			manifest.setProperty(property, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
	}

	private final void copyIntProperty(Document doc, DvrManifestHolder manifest, String property)
	{
		NodeList nodeList = doc.getElementsByTagName(property);
		if (nodeList.getLength() > 0)
			manifest.setProperty(property, Integer.parseInt(nodeList.item(0).getTextContent()));
	}

	/**
	 * Long.parseLong rejects surrounding whitespace, so element text such as " 42 " fails and the
	 * whole manifest is dropped.
	 */
	private final void copyLongProperty(Document doc, DvrManifestHolder manifest, String property)
	{
		NodeList nodeList = doc.getElementsByTagName(property);
		if (nodeList.getLength() > 0)
			manifest.setProperty(property, Long.parseLong(nodeList.item(0).getTextContent()));
	}
}
