/*
 * Checks that the typed XPath getters return parsed values or fall back to defaults, and that the
 * tag-name helpers search nested elements.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	@Test
	public void propertiesFallBackToDefaults() throws Exception
	{
		String xml = "<Root><Port> 1935 </Port><Bad>x1</Bad><Flag>true</Flag><Name><First>a</First></Name></Root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		// Surrounding whitespace is trimmed before the number is parsed.
		assertEquals(1935, XMLUtils.getXMLPropertyInt(xpath, "/Root/Port", root, 80));
		// Text that is not numeric gives the default rather than an error.
		assertEquals(80, XMLUtils.getXMLPropertyInt(xpath, "/Root/Bad", root, 80));
		// A path that matches nothing also gives the default.
		assertEquals(80, XMLUtils.getXMLPropertyInt(xpath, "/Root/Missing", root, 80));
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/Flag", root, false));
		assertEquals("dflt", XMLUtils.getXMLPropertyStr(xpath, "/Root/Missing", root, "dflt"));
		assertTrue(XMLUtils.getXMLPropertyExists(xpath, "/Root/Name", root));
		assertFalse(XMLUtils.getXMLPropertyExists(xpath, "", root));

		// Searches descendants at any depth, so First is found inside Name.
		assertEquals("a", XMLUtils.getNodeValueByTagName(root, "First"));
		// Returns null rather than throwing when no element matches.
		assertNull(XMLUtils.getNodeByTagName(root, "Missing"));
	}
}
