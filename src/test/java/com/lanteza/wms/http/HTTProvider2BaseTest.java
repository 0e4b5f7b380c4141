package com.lanteza.wms.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class HTTProvider2BaseTest
{
	@Test
	public void requestFiltersMatchPrefixesAndExactNames()
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		assertFalse(provider.canHandle("/serverversion"));

		provider.setRequestFilters("serverversion*|info");
		assertTrue(provider.canHandle("/serverversion"));
		assertTrue(provider.canHandle("/serverversion/more?x=1"));
		assertTrue(provider.canHandle("/info?x=1"));
		assertFalse(provider.canHandle("/infox"));
		assertFalse(provider.canHandle("/other"));
	}
}
