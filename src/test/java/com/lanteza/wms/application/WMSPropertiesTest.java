/*
 * Checks that the typed getters convert string and object values, fall back to defaults on missing
 * or unparsable entries, and that cloneProperties overwrites existing keys.
 */
package com.lanteza.wms.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class WMSPropertiesTest
{
	@Test
	public void typedGettersReadStringsAndObjectsAndFallBackToDefaults()
	{
		WMSProperties props = new WMSProperties();
		// Boolean parsing ignores case.
		props.setProperty("b1", "TRUE");
		props.setProperty("b2", Boolean.FALSE);
		// Text that is not a boolean returns the default, true here.
		props.setProperty("b3", "maybe");
		// The surrounding spaces are trimmed before the int is parsed.
		props.setProperty("i1", " 42 ");
		// A Long object is read directly as a number.
		props.setProperty("i2", new Long(7));
		props.setProperty("i3", "x");

		assertTrue(props.getPropertyBoolean("b1", false));
		assertFalse(props.getPropertyBoolean("b2", true));
		assertTrue(props.getPropertyBoolean("b3", true));
		assertTrue(props.getPropertyBoolean("none", true));
		assertEquals(42, props.getPropertyInt("i1", 0));
		assertEquals(7L, props.getPropertyLong("i2", 0));
		assertEquals(5, props.getPropertyInt("i3", 5));
		assertEquals("42", props.getPropertyStr("i2x", "42"));
		assertNull(props.getPropertyStr("none"));

		WMSProperties copy = new WMSProperties();
		copy.setProperty("i1", "1");
		// Copies from props into copy, replacing the existing i1 value of 1 with 42.
		WMSProperties.cloneProperties(props, copy);
		assertEquals(42, copy.getPropertyInt("i1", 0));
	}
}
